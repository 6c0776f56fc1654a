/*
 * Forwards analytics events and page views from the app to the Flurry SDK. Every event call
 * funnels into the six-argument logEvent, which filters the caller's parameters to a fixed set of
 * keys and sends the event from a background task. startSession must run before events are logged
 * so that the agent is initialised; endSession clears the flag that guards initialisation.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FlurryProvider implements AnalyticsProvider {
	private Boolean flurryInitated = false;
	/**
	 * Guards init so it runs once per session; it is reset only by endSession.
	 */
	private Boolean sessionStarted = false;
	private String apiKey = "";

	public FlurryProvider(String apiKey, Context ctx){
		this.apiKey = apiKey;
	}

	public String getApiKey(){
		return apiKey;
	}

	@Override
	public void logEvent(Context ctx, String eventCategory, final String eventAction, final Map<String,String> parameters){
		logEvent(ctx, eventCategory, eventAction, null, null, parameters);
	}

	@Override
	public void logEvent(Context ctx, String eventCategory, final String eventAction, final String eventName, final Map<String,String> parameters){
		logEvent(ctx, eventCategory, eventAction, eventName, null, parameters);
	}

	/**
	 * The event name is the category, with " - " and the action appended when the action is
	 * non-empty, so category "News" with action "Share" becomes "News - Share". An empty category
	 * drops the event.
	 */
	@Override
	public void logEvent(Context ctx, String eventCategory, final String eventAction, final String eventName, final Integer eventValue, final Map<String,String> parameters){
		if (ConvertHelper.isEmpty(eventCategory))
			return;

		final Map<String, String> flurryParameters = new HashMap<String, String>();
		if(!ConvertHelper.isEmpty(eventName)){
			// The optional eventName travels as the "Title" parameter, not as part of the event
			// name.
			flurryParameters.put("Title", eventName);
		}

		final String eventCategoryLocal = eventCategory;

		// parameters is iterated without a check, so callers must pass a map, even an empty one.
		Iterator<Map.Entry<String,String>> parameterIter = parameters.entrySet().iterator();
		while(parameterIter.hasNext()){
			Map.Entry<String,String> pair = parameterIter.next();
			// Entries with empty values are dropped, even for whitelisted keys.
			if(ConvertHelper.isEmpty(pair.getValue())){
				continue;
			}

			// Only known dimension keys are forwarded to Flurry
			switch(pair.getKey()){
			case "Module Title":
			case "Feed Title":
			case "Item Title":
			case "UniverseId":
			case "WebId":
			case "ModuleId":
			case "FeedId":
			case "ItemId":
			case "ContentTypeId":
				flurryParameters.put(pair.getKey(), pair.getValue());
				break;
			}
		}

		try {
			// Sending happens off the calling thread, and errors both inside the task and when
			// starting it are only logged, so callers never receive an exception.
			new InlineAsyncTask(){
				protected Object doInBackground(Void... arg0) {
					try{
						String event = eventCategoryLocal;
						if(eventAction != null && !eventAction.isEmpty())
							event += " - " + eventAction;
						
						FlurryAgent.logEvent(event, flurryParameters);
					}
					catch(Throwable t)
					{
						Log.e("logEvent", t.getMessage(), t);
					}
					return null;
				}
				protected void onPostExecute(Object result){
				}
			}.execute();
		}catch(Throwable t ) {
			Log.e("logEvent", t.getMessage(), t);
		}
	}

	@Override
	public void logDetailViewEvent(Context ctx, String moduleId, Map<String,String> parameters){
		// The module id is the category and there is no action, so the Flurry event name is just
		// the id.
		logEvent(ctx, moduleId, null, parameters);
	}

	@Override
	public void logModuleViewEvent(Context ctx, String moduleId, Map<String,String> parameters){
		logEvent(ctx, moduleId, null, parameters);
	}

	@Override
	public void logDownload(Context ctx, String url ,Map<String,String> parameters){

	}

	@Override
	public void logPageViewedEvent(){
		pageViewEvent();
	}

	private void pageViewEvent(){
		try {
			new InlineAsyncTask(){
				protected Object doInBackground(Void... arg0) {
					try{
						FlurryAgent.onPageView();
					}
					catch(Throwable t)
					{
						Log.e("logEvent", t.getMessage(), t);
					}
					return null;
				}
				protected void onPostExecute(Object result){
				}
			}.execute();
		}catch(Throwable t ) {
			Log.e("logEvent", t.getMessage(), t);
		}
	}

	@Override
	public void startSession(Context ctx){
		try {
			// These logging settings are applied on every call, even when the session is already
			// running.
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.setLogEvents(true);
			FlurryAgent.setLogLevel(Log.VERBOSE);

			// A null key skips init and leaves the session unstarted.
			if (apiKey != null && !sessionStarted) {
				FlurryAgent.init(ctx, apiKey);
				FlurryAgent.onStartSession(ctx, apiKey);
				sessionStarted = true;
				flurryInitated=true;
			}
		} catch (Exception ex) {
			Log.e("Flurry.startSession", ex.getMessage(), ex);
		}
	}

	@Override
	public void endSession(Context ctx) {
		// Clearing the flag lets the next startSession call init and start a new session.
		sessionStarted = false;
		FlurryAgent.onEndSession(ctx);
	}

	@Override
	public void setUserId(String userId){
		FlurryAgent.setUserId(userId);
	}

	@Override
	public void setIpAddress(String ipAddress){

	}

	@Override
	public void setDeviceMetrics(int width, int height){
	}

	@Override
	public void setUserAgent(String userAgent){
	}

	@Override
	public void setUserCoordinates(String latitude, String longitude){

	}
	@Override
	public void setUserCountry(String countryName){

	}
	@Override
	public void setUserCity(String city){

	}
}
