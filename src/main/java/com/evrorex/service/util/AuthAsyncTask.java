/*
 * Runs a login request in the background and hands the raw response to the calling activity.
 * doInBackground rewrites the constructor's parameter list by filling template placeholders,
 * folding dotted names into JSON-valued parameters and, for Joomla, injecting a fetched token. It
 * then picks a transport from the AuthAction: a websocket connection polled until user preferences
 * arrive for CAS, a CAS cookie post, a plain post, or a GET that can collapse credentials into one
 * request parameter. Any throwable becomes a serialized AuthStats failure. onPostExecute passes
 * the response and the user name captured from the parameters to the activity's callBack under the
 * caller's tag.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.BaseHttpAsyncTask;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthStats;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.JoomlaHelper;
import com.evrorex.websocket.WebSocketClient;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AuthAsyncTask extends BaseHttpAsyncTask {
	private AuthAction authSettings;
	private List<NameValuePair> params = null;
	/**
	 * Starts empty so the length check in doInBackground keeps only the first matching parameter
	 * value; it is passed to callBack even when no parameter matched.
	 */
	private String userName = "";
	private String tag = "";

	public AuthAsyncTask(BaseActivity baseActivity, AuthAction authSettings, List<NameValuePair> params, String tag) {
		super(baseActivity);
		this.params = params;
		this.authSettings = authSettings;
		this.tag = tag;
	}

	@Override
	public String getStatusMessage() {
		// This is what you'll see when the task runs.
		return ConfigHelper.localize("loading_message");
	}


	/**
	 * Works only on the parameter list given to the constructor; the varargs argument is never
	 * read. The returned string is the endpoint's raw answer, or AuthStats JSON for the CAS path
	 * and for any failure.
	 */
	@Override
    protected String doInBackground(Object... params2) {
        String result = "";
        
        try {
            
        	CompactMap<String, CompactMap<String, String>> mappers = new CompactMap<String, CompactMap<String,String>>();
        	List<NameValuePair> obfuscateParams = new ArrayList<NameValuePair>();
        	ArrayList<String> userIdKeysToMatch = AuthHelper.getUserIdKeys(authSettings);
            for (NameValuePair p : this.params) {
            	
            	String v = p.getValue();
            	
            	// Fill in template placeholders in the parameter values.
            	
            	v = TemplateParser.getInstance().parse(v, Session.getInstance().getConfig().getSettings().getGenericDictionary());
            	// The filled-in value replaces the pair, so the user name capture and mapper
            	// grouping below both see substituted values.
            	p = new BasicNameValuePair(p.getName(), v);
            	
            	// Take the user name from the first parameter whose name matches a user id key.
            	for (String currentKeyToMatch: userIdKeysToMatch) {
	            	// Parameters form the outer loop, so the first parameter whose name contains
	            	// any key wins, not the highest-ranked key: with "user_email" listed before
	            	// "username", the value of "user_email" is kept. Matching is a
	            	// case-insensitive substring test.
	            	if (userName.length() < 1 && p.getName().toLowerCase().contains(currentKeyToMatch.toLowerCase())) {
	            		userName = p.getValue();
	            		userName = userName.trim();
	            	}
            	}

        		// Extract the mapper properties and create a special parameter here. 
            	if (p.getName().indexOf(".") != -1) {
            		// A name such as "profile.age" with value "30" goes into mapper "profile" as
            		// {"age":"30"} instead of being sent on its own; only the first two segments
            		// are used, so "a.b.c" files the value under key "b".
            		String[] pathParts = p.getName().split("\\.");
            		if (!mappers.containsKey(pathParts[0])) {
            			mappers.put(pathParts[0], new CompactMap<String, String>()); 	
            		}
            		
            		mappers.get(pathParts[0]).put(pathParts[1], p.getValue());
            	} else {
            		obfuscateParams.add(p);
            	}
            }
            
            // Serialize each mapper to JSON and add it as a parameter.
            for (String mapperKey : mappers.keySet()) {
            	// Each mapper becomes one parameter named by its prefix whose value is the JSON
            	// object, appended after all plain parameters, e.g. profile={"age":"30"}.
            	String mapperData = ParserHelper.getObjectMapper().writeValueAsString(mappers.get(mapperKey));        	
            	obfuscateParams.add(new BasicNameValuePair(mapperKey, mapperData));
            }
            
            
            if (JoomlaHelper.isJoomla()) {
            	CompactMap<String, Object> authActionExtraSettings = Session.getInstance().getConfig().getSettings().getAuthActionSettings().getExtraSettings();
            	if (authActionExtraSettings != null && authActionExtraSettings.containsKey("tokenFetchUrl")) {
            		// Fetches the configured tokenFetchUrl with no parameters and looks for a name
            		// attribute holding exactly 32 letters or digits, ignoring case.
            		String authCall = HttpClientHelper.getInstance().getDataAsString((String)authActionExtraSettings.get("tokenFetchUrl"), new ArrayList<NameValuePair>());
            		String match = "name=\\\"([a-zA-Z0-9]{32})\\\"";
            		Pattern pattern = Pattern.compile(match, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNIX_LINES);
            		Matcher matcher = pattern.matcher(authCall);

			        if (matcher.find()) {
			        	if (matcher.group(1)!= null && matcher.group(1).trim().length() > 0) {
			        		String joomlaToken = matcher.group(1);
			        		// Stored in the generic dictionary so later template parsing and
			        		// AuthHelper.isLoggedIn both see the token.
			        		Session.getInstance().getConfig().getSettings().getGenericDictionary().add("joomlatoken", joomlaToken);
			        		HashMap<String, String> data = new HashMap<String, String>();
			        		data.put("joomlatoken", joomlaToken);
			        		ArrayList<NameValuePair> updatedObfuscateParams = new ArrayList<NameValuePair>();
			        		
			        		for (NameValuePair p2 : obfuscateParams) {
			        			
			            		String pname = p2.getName();
			            		String pvalue = p2.getValue();
			            		
			            		// Fill in the joomla token placeholders.
			            		pname = TemplateParser.getInstance().parse(pname, data);
			            		// This second pass uses a dictionary holding only the fetched
			            		// token and fills names as well as values, so a parameter's name
			            		// can also carry the token.
			            		pvalue = TemplateParser.getInstance().parse(pvalue, data);
			            		p2 = new BasicNameValuePair(pname, pvalue);
			                	updatedObfuscateParams.add(p2);
			        		}
			        		
			        		obfuscateParams = updatedObfuscateParams;
			        	}

			        }
            	}	            	

            }
            
            if (authSettings.getAuthType() != null && authSettings.getAuthType().equalsIgnoreCase("CAS")) {
            	AuthStats authStats = new AuthStats();
            	// The connection result alone decides success; the client's token is copied
            	// whatever the outcome.
            	boolean isConnected = WebSocketClient.getInstance().connect(authSettings.getUrl(), obfuscateParams);
            	authStats.setSuccess(isConnected);
            	authStats.setToken(WebSocketClient.getInstance().getToken());
            	
            	if (authStats.isSuccess()) {
            		String webSocketCharIdsKey = (String)Session.getInstance().getConfig().getSettings().getExtraSettings().get(AuthHelper.WEBSOCKETCHARIDSKEY);
            		boolean done = false;
            		long startTime = System.currentTimeMillis();
            		// 30 000 ms; the loop below rereads the clock on every pass, with no pause
            		// between checks.
            		long waitTime = 1000 * 30;

            		while (!done && authStats.isSuccess()) {
            			// Check for stats
            			Map<String, Object> charIds = UserHelper.getUserPreferences();
            			// Completion is signalled by the user preferences gaining the key named by
            			// webSocketCharIdsKey in the settings; if that entry is an empty string
            			// the login still counts as failed.
            			if (charIds.containsKey(webSocketCharIdsKey)) {
            				done = true;
            				if ("".equals(charIds.get(webSocketCharIdsKey))) {
            					Log.e("AuthAsyncTask", "Got an empty list back.");
                            	authStats.setSuccess(false);
                            	authStats.setMessage(ConfigHelper.localize("unable_to_log_in_message"));
            				}
            			} else if (System.currentTimeMillis() - startTime > waitTime) {
            				Log.e("AuthAsyncTask", "Timeout.");
                        	authStats.setSuccess(false);
                        	authStats.setMessage(ConfigHelper.localize("unable_to_log_in_message"));
            			}
            		}
            	} else {
                	Log.e("AuthAsyncTask", "Failed to connect.");
            		authStats.setMessage(ConfigHelper.localize("unable_to_log_in_message"));
            	}
            	
            	// For CAS the caller always receives AuthStats JSON, with a localized message set
            	// only on failure.
            	result = ParserHelper.getObjectMapper().writeValueAsString(authStats);            	
            } else if (authSettings.getAuthType() != null && authSettings.getAuthType().equalsIgnoreCase("CASCookie")) {
            	result = HttpClientHelper.getInstance().getDataAsStringPostCAS(this.authSettings.getUrl(), obfuscateParams);
            } else if ("httppost".equalsIgnoreCase(this.authSettings.getMethodType())) {
            	result = HttpClientHelper.getInstance().getDataAsStringPost(this.authSettings.getUrl(), obfuscateParams);
            } else {
            	// Only a dictionary value whose text is "true", in any case, turns this mode on.
            	if (Session.getInstance().getConfig().getSettings().getGenericDictionary()!=null
            			&& Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("acronisLogin") && "true".equalsIgnoreCase(Session.getInstance().getConfig().getSettings().getGenericDictionary().get("acronisLogin").toString()))
    			{
            		String loginParamValue = "";
            		String passwordParamValue = "";
            		String requestParamValue = "";
            		for (int i=0; i < obfuscateParams.size();i++)
            		{
            			// Names are compared ignoring case; if a name appears more than once, its
            			// last value wins.
            			if (obfuscateParams.get(i).getName().equalsIgnoreCase("login"))
            			{
            				loginParamValue = obfuscateParams.get(i).getValue().toString();
            			}
            			
            			if (obfuscateParams.get(i).getName().equalsIgnoreCase("password"))
            			{
            				passwordParamValue = obfuscateParams.get(i).getValue().toString();
            			}
            			
            			if (obfuscateParams.get(i).getName().equalsIgnoreCase("request"))
            			{
            				requestParamValue = obfuscateParams.get(i).getValue().toString();
            			}
            		}

            		// All three values must be non-empty; otherwise the parameters are sent
            		// unchanged.
            		if (loginParamValue.length() > 0 && passwordParamValue.length() > 0 && requestParamValue.length() > 0)
            		{
            			// quoteReplacement keeps '$' and '\' in the login or password literal. For
            			// request "u=[[login]]&p=[[password]]" with login "bob" and password
            			// "a$1", the only parameter sent is request=u=bob&p=a$1; the separate
            			// login and password parameters are dropped.
            			String decodedReq = requestParamValue.replaceAll("\\[\\[login\\]\\]", Matcher.quoteReplacement(loginParamValue)).replaceAll("\\[\\[password\\]\\]", Matcher.quoteReplacement(passwordParamValue));
            			obfuscateParams = new ArrayList<NameValuePair>();
            			NameValuePair decodedReqParam = new BasicNameValuePair("request", decodedReq);
            			obfuscateParams.add(decodedReqParam);
            		}
    			}
            	
            	result = HttpClientHelper.getInstance().getDataAsString(this.authSettings.getUrl(), obfuscateParams);
            }
            
        } catch (Throwable ex) {
            Log.e("AuthAsyncTask", "Login failed.", ex);
            AuthStats authStats = new AuthStats();
    		authStats.setSuccess(false);
    		authStats.setMessage(ConfigHelper.localize("critical_error_message"));
    		// Reset first so that, if serializing the failure also throws, an empty string is
    		// returned.
    		result = "";
    		try {
    			result = ParserHelper.getObjectMapper().writeValueAsString(authStats);
    		} catch (JsonProcessingException e) {
    		}
        }

        return result;
    }

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute();
		
    	// The module is read from the session at delivery time, not when the task started.
    	this.getBaseActivity().callBack(this.tag, Session.getInstance().getCurrentModule(), result, this.userName);
	}
}
