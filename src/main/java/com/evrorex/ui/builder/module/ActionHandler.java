package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ActionItemInfo;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CalendarHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FeedSliderHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.NoteBuilder;
import com.evrorex.service.util.PollHelper;
import com.evrorex.service.util.PresetHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.editor.StoryEditorBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.HomeRouter;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.PromptOptionAdapter;
import com.evrorex.ui.helper.SurveyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Process-wide singleton holding two lookup tables, each filled lazily on its first use. Every
 * public entry point funnels action strings into handleAction.
 */
public class ActionHandler {

	/**
	 * Each value is looked up by its name in lower case with the underscores removed, for example
	 * "pushmodule" for PUSH_MODULE. UNKNOWN is the result for blank or unmatched names.
	 */
	public enum GenericAction {
		UNKNOWN ,
		ADD_CALENDAR_EVENT,
		ALERT,
		AUDIO_PLAY_PAUSE,
		AUDIO_STOP ,
		CREATE_NEW_MODULE,
		CREATE_NOTE,
		DELETE_NOTE,
		DOWNLOAD_DOC_AND_OPEN_EXTERNALLY,
		EMAIL_PDF,
		EXECUTE_JAVASCRIPT ,
		EXECUTE_URL ,
		FIND_ME ,
		JUMP_TO_MAPITEM ,
		LAUNCH_EXTERNAL_BROWSER ,
		LAUNCH_FEED_SLIDER_CONFIG,
		LAUNCH_FORM ,
		LAUNCH_MODAL_MODULE ,
		LAUNCH_POLL ,
		LAUNCH_REVIEW_PROMPT ,
		LAUNCH_STORY_CREATOR ,
		LAUNCH_STORY_EDITOR ,
		LAUNCH_SURVEY ,
		LAUNCH_TUTORIAL ,
		LAUNCH_UPDATE_PROMPT ,
		NEW_NOTE ,
		NEW_TWEET ,
		NEXT_ITEM ,
		NEXT_NOTE ,
		PLAY_ANDROID_VIDEO ,	
		PLAY_AUDIO,
		PLAY_AUDIO_FOR_UIACTION,
		PLAY_MEDIA,	
		PREVIOUS_ITEM ,
		PREVIOUS_NOTE,
		POP_OVER_MODULE,
		POP_STACK,
		PRINT_PDF ,
		PROMPT_OPTIONS,
		PULL_FROM_MODULE,
		PUSH_DETAIL,
		PUSH_MODULE,
		REMOTE_BOOKMARK_SYNC,
		SAVE_STORY_TO_GLOBAL_DICTIONARY,
		SAVE_VALUE_TO_GLOBAL_DICTIONARY,
		SEND_NOTE_AS_ATTACHMENT ,
		SEND_NOTE_AS_INLINE_TEXT ,
		SHARE_ARTICLE ,
		SHOW_LIST,
		SWITCH_TO_DETAIL,
		SWITCH_TO_MAP,
		SWITCH_TO_MODULE ,
		TOAST,
		TOGGLE_BOOKMARK ,
		TOGGLEGRID,
		TOGGLEFACILITIES,
		TOGGLERESOURCE2,
		TOGGLERESOURCE3,
		TOGGLERESOURCE4,
		TOGGLETERRAIN,
		TOGGLETERRITORY,
		TWEET_MESSAGE_WITH_PROMPT,
		TWITTER_FOLLOW,
		TWITTER_REPLY,
		TWITTER_RETWEET,
		VIEW_COMMENTS

	}
	
	/**
	 * Only the lower-case entries placed in the protocol table can be produced by a lookup, so
	 * Safari is never returned.
	 */
	public enum GenericActionProtocol {
		UNKNOWN,
		EVROREX,
		MODULE ,
		HTTP,
		HTTPS,
		FTP ,
		MAILTO,
		Safari,
		TEL
	}
	
	/**
	 * isSupported reports any action in this list as unsupported, even though it has a name-table
	 * entry.
	 */
	private static final GenericAction[] UNSUPPORTED_ACTIONS = { GenericAction.PRINT_PDF};
	/**
	 * Both tables start null and belong to the singleton, so every caller shares them once they
	 * are built.
	 */
	private HashMap<String, GenericAction> _genericActions;
	private HashMap<String, GenericActionProtocol> _genericActionProtocols;
	
	/**
	 * Looks the scheme up trimmed and in lower case, so " HTTPS " gives HTTPS. Null or empty input
	 * gives UNKNOWN.
	 */
	public GenericActionProtocol genericActionProtocolFromString(String value) {
		if (_genericActionProtocols == null) {
			_genericActionProtocols = new HashMap<String, GenericActionProtocol>();
			_genericActionProtocols.put("unknown", GenericActionProtocol.UNKNOWN);
			_genericActionProtocols.put("evrorex", GenericActionProtocol.EVROREX);
			_genericActionProtocols.put("module", GenericActionProtocol.MODULE);
			_genericActionProtocols.put("http", GenericActionProtocol.HTTP);
			_genericActionProtocols.put("https", GenericActionProtocol.HTTPS);
			_genericActionProtocols.put("ftp", GenericActionProtocol.FTP);
			_genericActionProtocols.put("mailto", GenericActionProtocol.MAILTO);
			_genericActionProtocols.put("tel", GenericActionProtocol.TEL);
		}
		GenericActionProtocol protocol = GenericActionProtocol.UNKNOWN;
		
		if (value != null && value.length() >= 1 ) {
			if (_genericActionProtocols.containsKey(value.trim().toLowerCase())) {
				protocol = _genericActionProtocols.get(value.trim().toLowerCase());
			}
			// Fallback for text that does not exactly equal "mailto" or "tel". handleAction passes
			// "tel:555" whole when there is no "://", and its prefix maps it to TEL. Any value
			// beginning with those letters matches the same way.
			if (protocol == GenericActionProtocol.UNKNOWN) {
				if (value.toLowerCase().startsWith("mailto")) {
					protocol = GenericActionProtocol.MAILTO;
				}
				else if (value.toLowerCase().startsWith("tel")) {
					protocol = GenericActionProtocol.TEL;
				}

			}
		}
		return protocol;
	}
	
	public GenericActionProtocol ProtocolFromActionString(String actionString) {
		GenericActionProtocol protocol = GenericActionProtocol.UNKNOWN;
		if (actionString != null && actionString.length() >= 1) {
			String firstToken =  actionString.split(":")[0];
			protocol = genericActionProtocolFromString(firstToken);
		}
		return protocol;
	}
	
	/**
	 * Case-insensitive, whitespace-tolerant lookup. Null, empty and unknown names all give
	 * UNKNOWN, never null.
	 */
	public GenericAction genericActionFromString(String value) {
		if (_genericActions == null) {
			_genericActions = new HashMap<String, GenericAction>();
			_genericActions.put("addcalendarevent", GenericAction.ADD_CALENDAR_EVENT);
			_genericActions.put("alert", GenericAction.ALERT);
			_genericActions.put("audioplaypause", GenericAction.AUDIO_PLAY_PAUSE);
			_genericActions.put("audiostop", GenericAction.AUDIO_STOP);
			_genericActions.put("createnewmodule", GenericAction.CREATE_NEW_MODULE);
			_genericActions.put("createnote", GenericAction.CREATE_NOTE);
			_genericActions.put("deletenote", GenericAction.DELETE_NOTE);
			_genericActions.put("downloaddocandopenexternally", GenericAction.DOWNLOAD_DOC_AND_OPEN_EXTERNALLY);
			_genericActions.put("emailpdf", GenericAction.EMAIL_PDF);
			_genericActions.put("executejavascript", GenericAction.EXECUTE_JAVASCRIPT);
			_genericActions.put("executeurl", GenericAction.EXECUTE_URL);
			_genericActions.put("findme", GenericAction.FIND_ME);
			_genericActions.put("jumptomapitem", GenericAction.JUMP_TO_MAPITEM);
			_genericActions.put("launchexternalbrowser", GenericAction.LAUNCH_EXTERNAL_BROWSER);
			_genericActions.put("launchfeedsliderconfig", GenericAction.LAUNCH_FEED_SLIDER_CONFIG);
			_genericActions.put("launchform", GenericAction.LAUNCH_FORM);
			_genericActions.put("launchmodalmodule", GenericAction.LAUNCH_MODAL_MODULE);
			_genericActions.put("launchpoll", GenericAction.LAUNCH_POLL);
			_genericActions.put("launchreviewprompt", GenericAction.LAUNCH_REVIEW_PROMPT);
			_genericActions.put("launchstorycreator", GenericAction.LAUNCH_STORY_CREATOR);
			_genericActions.put("launchstoryeditor", GenericAction.LAUNCH_STORY_EDITOR);
			_genericActions.put("launchsurvey", GenericAction.LAUNCH_SURVEY);
			_genericActions.put("launchtutorial", GenericAction.LAUNCH_TUTORIAL);
			_genericActions.put("launchupdateprompt", GenericAction.LAUNCH_UPDATE_PROMPT);
			_genericActions.put("newnote", GenericAction.NEW_NOTE);
			_genericActions.put("newtweet", GenericAction.NEW_TWEET);
			_genericActions.put("nextitem", GenericAction.NEXT_ITEM);
			_genericActions.put("nextnote", GenericAction.NEXT_NOTE);
			_genericActions.put("playandroidvideo", GenericAction.PLAY_ANDROID_VIDEO);
			_genericActions.put("playaudio", GenericAction.PLAY_AUDIO);
			_genericActions.put("playaudioforuiaction", GenericAction.PLAY_AUDIO_FOR_UIACTION);
			_genericActions.put("playmedia", GenericAction.PLAY_MEDIA);
			_genericActions.put("previousitem", GenericAction.PREVIOUS_ITEM);
			_genericActions.put("previousnote", GenericAction.PREVIOUS_NOTE);
			_genericActions.put("popovermodule", GenericAction.POP_OVER_MODULE);
			_genericActions.put("popstack", GenericAction.POP_STACK);
			_genericActions.put("printpdf", GenericAction.PRINT_PDF);
			_genericActions.put("promptoptions", GenericAction.PROMPT_OPTIONS);
			_genericActions.put("pullfrommodule", GenericAction.PULL_FROM_MODULE);
			_genericActions.put("pushdetail", GenericAction.PUSH_DETAIL);
			_genericActions.put("pushmodule", GenericAction.PUSH_MODULE);
			_genericActions.put("remotebookmarksync", GenericAction.REMOTE_BOOKMARK_SYNC);
			_genericActions.put("savestorytoglobaldictionary", GenericAction.SAVE_STORY_TO_GLOBAL_DICTIONARY);
			_genericActions.put("savevaluetoglobaldictionary", GenericAction.SAVE_VALUE_TO_GLOBAL_DICTIONARY);
			_genericActions.put("sendnoteasattachment", GenericAction.SEND_NOTE_AS_ATTACHMENT);
			_genericActions.put("sendnoteasinlinetext", GenericAction.SEND_NOTE_AS_INLINE_TEXT);
			_genericActions.put("sharearticle", GenericAction.SHARE_ARTICLE);
			_genericActions.put("showlist", GenericAction.SHOW_LIST);
			_genericActions.put("switchtodetail", GenericAction.SWITCH_TO_DETAIL);
			_genericActions.put("switchtomap", GenericAction.SWITCH_TO_MAP);
			_genericActions.put("switchtomodule", GenericAction.SWITCH_TO_MODULE);
			_genericActions.put("toast", GenericAction.TOAST);
			_genericActions.put("togglebookmark", GenericAction.TOGGLE_BOOKMARK);
			_genericActions.put("togglegrid", GenericAction.TOGGLEGRID);
			_genericActions.put("togglefacilities", GenericAction.TOGGLEFACILITIES);
			_genericActions.put("toggleresource2", GenericAction.TOGGLERESOURCE2);
			_genericActions.put("toggleresource3", GenericAction.TOGGLERESOURCE3);
			_genericActions.put("toggleresource4", GenericAction.TOGGLERESOURCE4);
			_genericActions.put("toggleterrain", GenericAction.TOGGLETERRAIN);
			_genericActions.put("toggleterritory", GenericAction.TOGGLETERRITORY);
			_genericActions.put("tweetmessagewithprompt", GenericAction.TWEET_MESSAGE_WITH_PROMPT);
			_genericActions.put("twitterfollow", GenericAction.TWITTER_FOLLOW);
			_genericActions.put("twitterreply", GenericAction.TWITTER_REPLY);
			_genericActions.put("twitterretweet", GenericAction.TWITTER_RETWEET);
			_genericActions.put("viewcomments", GenericAction.VIEW_COMMENTS);
		}
		
		GenericAction action = GenericAction.UNKNOWN;
		if (value != null && value.length() >= 1 ) {
			if (_genericActions.containsKey(value.trim().toLowerCase())) {
				action = _genericActions.get(value.trim().toLowerCase());
			}
		}
		
		return action;
	}
	
	public GenericAction actionFromActionString(String actionString) {
		GenericAction action = GenericAction.UNKNOWN;
		
		if (actionString == null || actionString.trim().length() < 1) {
			return GenericAction.UNKNOWN;
		}
		
		String actionNameToken = "";
		String[] tokens = actionString.split("://");
		// a string without "://" is a bare action name, as handleAction reads it
		actionNameToken = tokens.length < 2 ? tokens[0] : tokens[1];
		// Everything after the first "/" is a parameter and does not affect which action is
		// chosen.
		String[] actionNameTokens = actionNameToken.split("/");
		actionString = actionNameTokens[0];
		
		action = genericActionFromString(actionString);
		
		return action;
	}
	
	/**
	 * Prebuilt action strings that other code passes to handleAction. Each is parsed like any
	 * configured string, so only names present in the action table do anything. "refreshFeed" has
	 * no entry there and is handled as UNKNOWN. CUSTOMMAP is compared against a module type, not
	 * parsed as an action.
	 */
	public static final String EVROREX_CREATE_NOTE_NOTES = "evrorex://createNote/notes";
	public static final String EVROREX_PUSHMODULE = "evrorex://pushModule";
	public static final String EVROREX_SELECT_CHARACTER = "evrorex://selectCharacter/";
	public static final String EVROREX_SHAREARTICLE = "evrorex://sharearticle";
	public static final String EVROREX_TCTMD_COMMENT = "evrorex://viewComments/tctmdCommentProvider";
	public static final String EVROREX_TOGGLE_BOOKMARK = "evrorex://toggleBookmark";
	public static final String CUSTOMMAP = "custommap";
	public static final String MODULE_AUDIO_PLAY_PAUSE = "module://audioplaypause";
	public static final String MODULE_LAUCH_FEED_SLIDER_CONFIG = "module://launchFeedSliderConfig";
	public static final String MODULE_NEW_NOTE = "module://newNote";
	public static final String MODULE_NEXT_ITEM = "module://nextItem";
	public static final String MODULE_NEXT_NOTE = "module://nextNote";
	public static final String MODULE_PREVIOUS_ITEM = "module://previousItem";
	public static final String MODULE_PREVIOUS_NOTE = "module://previousNote";
	public static final String MODULE_REMOTE_BOOKMARK_SYNC = "module://remoteBookmarkSync";
	public static final String MODULE_TCTMD_COMMENT = "module://viewComments/tctmdCommentProvider";
	public static final String MODULE_TOGGLE_BOOKMARK = "module://toggleBookmark";
	public static final String REFRESH_FEED = "module://refreshFeed";

	/**
	 * Created eagerly when the class loads. Together with the private constructor, this guarantees
	 * a single instance.
	 */
	private static ActionHandler instance = new ActionHandler();
	public static ActionHandler getInstance() {
		return instance;
	}
	
	/**
	 * Runs the module's "doInitialActionOnlyOnFirstLoad" action at most once per module id, using
	 * a shared-preferences flag.
	 */
	public void handleFirstLoadActionForModule(BaseActivity baseActivity, Modules module) {
		if (module != null) {
			// For module id 7 the key is "MODULE_7_FIRST_LOAD_ACTION_EXECUTED". The stored value
			// defaults to "false" until the action has run.
			String ack_key = "MODULE_" + module.getModuleId()  + "_FIRST_LOAD_ACTION_EXECUTED";
			String ack = IOHelper.getSharedPreferences(ack_key, "false");
			if (ack.equalsIgnoreCase("false") &&
					module.getGenericDictionary() != null && module.getGenericDictionary().get("doInitialActionOnlyOnFirstLoad") != null) {
				String action = (String) module.getGenericDictionary().get("doInitialActionOnlyOnFirstLoad");
				if (action != null && action.trim().length() != 0) {
					handleAction(baseActivity, module, action);
					// The flag is written only after handleAction returns and only for a non-blank
					// action. A blank action therefore leaves the module eligible on later loads.
					IOHelper.writeSharedPreferences(ack_key, "true");
				}
			}
		}
	}

	/**
	 * Central dispatcher. It parses once, then exactly one branch runs: the EVROREX/MODULE switch,
	 * a mail intent, or a dial intent. Every other protocol, such as http, is ignored silently.
	 */
	@TargetApi(11)
	public void handleAction(final BaseActivity baseActivity, final Modules modules, String actionString) {
		if (actionString == null || actionString.trim().length() == 0) {
			return;
		}
		
		String[] tokens = actionString.split("://");
		String[] tmpTokens = null;
		GenericActionProtocol protocol = genericActionProtocolFromString(tokens[0]);
		
		// A string with no "://" and no recognised scheme, such as "toast/Hello", is treated as an
		// EVROREX action whose name is the first "/" segment.
		if (tokens.length < 2 && protocol == GenericActionProtocol.UNKNOWN) {
			protocol = GenericActionProtocol.EVROREX;
			tmpTokens =  tokens[0].split("/");
		}
		else if (tokens.length >= 2) tmpTokens =  tokens[1].split("/");
		else tmpTokens =  tokens[0].split("/");
		
		// In the pushModule example, params becomes ["news","x","fade"] and paramToken becomes
		// "news/x/fade". params are still encoded, segment by segment.
		String[] params = Arrays.copyOfRange(tmpTokens, 1, tmpTokens.length);
		String paramToken = StringUtils.join(params, "/");
		// The joined parameters are decoded as one string. Slashes that were encoded inside a
		// segment therefore turn into real separators for the cases that re-split
		// decodedParamToken.
		final String decodedParamToken = ABUrlEncoder.decode(paramToken);
		
		// Falls back to the session's current module when the caller passes none. Cases that use
		// `modules` instead still receive the caller's possibly null argument.
		Modules currentModule = modules;
		if (currentModule == null) {
			currentModule = Session.getInstance().getCurrentModule();
		}
		
		int index;
		// The current story is read once here. Cases that move to another story replace this local
		// copy, not the session.
		FeedStoryModel story = Session.getInstance().getCurrentStory();
		
		if (protocol == GenericActionProtocol.EVROREX || protocol == GenericActionProtocol.MODULE) {
			// The name is parsed again from the full string. For a bare "toast/Hello" it takes
			// tokens[0], which matches the EVROREX fallback above.
			GenericAction action = actionFromActionString(actionString);
			switch (action) {
				case ADD_CALENDAR_EVENT:
					addCalendarEvent(baseActivity, paramToken);
					break;
				case AUDIO_PLAY_PAUSE:
					// The story's "link" is either a plain string URL or a map whose "value" entry
					// holds it. If media is already playing, the link is ignored and playback
					// pauses.
					if (story != null) {
						Map<String, Object> hm = story.getData();
						if (hm.containsKey("link") && hm.get("link") != null) {
							ABApplication application = (ABApplication) baseActivity.getApplication();
							if ( application.isMediaPlaying() ) {
								application.pauseMedia();
							}
							else {
								String url = "";
								if (hm.get("link") instanceof String ) {
									url += hm.get("link");
								}
								else if (hm.get("link") instanceof Map ) {
									url += ((Map)hm.get("link")).get("value");
								}
								application.playPauseMedia(url);
							}
						}
					}
					break;
				case AUDIO_STOP:
					ABApplication application = (ABApplication) baseActivity.getApplication();
					application.stopMedia();
					break;
				// Expected layout is moduleType/feedUrl
				// segments.../title/subHeading/cacheTime/feedFormat/templateId. More than six
				// segments guarantees at least one URL segment.
				case CREATE_NEW_MODULE:
					if (params != null ) {
						if (params.length > 6) {	
							StringBuilder sbFeedUrl = new StringBuilder();
							// With 8 params ["list","a.com","feed","T","S","60","json","3"], the
							// loop runs for i=1..2 and rebuilds "a.com/feed". Indices 3 to 7
							// supply the last five arguments.
							for (int i = 1; i < params.length - 5; i++) {
								if (i>1) sbFeedUrl.append("/");
								sbFeedUrl.append(params[i]);
							}
							// Every space in the decoded feed URL is turned into '+' before the
							// module is created.
							createNewModule(baseActivity, params[0], ABUrlEncoder.decode(sbFeedUrl.toString()).replace(' ', '+'), params[params.length-5], params[params.length-4],  params[params.length-3],  params[params.length-2],  params[params.length-1]);
						}
					}
					break;

				case CREATE_NOTE:
					RequestInfo bReq = new RequestInfo();
					bReq.setModule(currentModule);
					NoteBuilder.buildNote(baseActivity, bReq, story);
					break;
				case DELETE_NOTE:
					handleNoteRemove(baseActivity, currentModule, story);
					break;
				case DOWNLOAD_DOC_AND_OPEN_EXTERNALLY:
					// Layout is url/extension/filename, each decoded on its own. filename only has
					// to be non-empty to proceed.
					if (params.length > 2) {	
						final String url = ABUrlEncoder.decode(params[0]);
						final String extension = ABUrlEncoder.decode(params[1]);
						final String filename = ABUrlEncoder.decode(params[2]); 
						
						if (url.length() < 1 || extension.length() < 1 || filename.length() < 1) {
							break;	
						}
						// Prefers the MIME type implied by the URL's own extension. If there is
						// none, it uses the given extension with dots removed, so ".PDF" becomes
						// "pdf".
						String urlMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
						final String mimeType = urlMimeType != null ? urlMimeType : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.replace(".", "").toLowerCase());
						// Without a known MIME type the viewer intent could not be typed, so
						// nothing is downloaded.
						if (mimeType != null && mimeType.length() >= 1) {
							FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(baseActivity, url,extension,new OnEndProgressCallBackListener() {
								public void onProgressEnd() {
									String path = ShareHelper.getDownloadedPath(baseActivity, url, extension);
									// Runs after the download task finishes. The viewer opens only
									// if the expected local copy exists and is current.
									if (ShareHelper.fileExistsAndCurrent(path))    {
				    					final Uri uri = ShareHelper.getFileProviderPath(baseActivity, url, extension);
				    					baseActivity.grantUriPermission(".*", uri,  Intent.FLAG_GRANT_READ_URI_PERMISSION );
				    					Intent intent = new Intent(Intent.ACTION_VIEW);
				    					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										
										intent.setDataAndType(uri,mimeType);

								        // ClipData is how the platform attaches a URI read grant
								        // to an intent from API 16 on, so the app picked in the
								        // chooser can read the provider URI.
								        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
											ClipData clip = ClipData.newUri(baseActivity.getContentResolver(), "", uri);
											intent.setClipData(clip);
			    						}
								        
										baseActivity.startActivity(Intent.createChooser(intent,
						                        ConfigHelper.localize("open_using_message")));
		    						}
		    	        		}
			    	        });
							fileDownloadAsyncTask.execute();
						}    					
					}
					break;
				// Both names share one attachment share of the current story as ".pdf". PRINT_PDF
				// still runs here when dispatched directly, although isSupported reports it as
				// unsupported.
				case EMAIL_PDF:
				case PRINT_PDF:
					ShareHelper shareHelper = new ShareHelper(baseActivity, modules, false);
					shareHelper.doShareAttachment(baseActivity, modules, story, ".pdf");
					break;
				case EXECUTE_JAVASCRIPT:
					// The HTML cache is cleared before the script is injected into the activity's
					// webview, whenever one exists.
					IOHelper.clearHtmlCache(baseActivity);
					WebView wv = (WebView)baseActivity.findViewById(R.id.webview);
					// Only params[0] is run, undecoded, so script text stops at its first "/".
					if (wv != null && params.length > 0) {
						wv.loadUrl("javascript:" + params[0]);
					}
					break;
				case EXECUTE_URL:
					executeUrl(baseActivity, params);
					break;
				case FIND_ME:
					if (ActionBarBuilder.getInstance().isHolo()) {
						// The detail fragment is tagged with the route id when the module has one, so look it up by its container.
						Fragment custListFragmentTabs = EarthmapBuilder.getMapDetailFragment(baseActivity);
						if (custListFragmentTabs != null ) {
						
							if (custListFragmentTabs instanceof EarthmapBuilder.EarthmapFragment) {
								((EarthmapBuilder.EarthmapFragment) custListFragmentTabs).findMe();
							}
						}
					}
					break;
				case JUMP_TO_MAPITEM:
					if (params.length > 0) {
						String localParamToken = ABUrlEncoder.decode(params[0]);
						Modules targetModule = Session.getInstance().getModuleByRouteId(localParamToken);
						if ( targetModule != null) {
							RequestProcessor.getInstance().request(baseActivity,new RequestInfo(targetModule, SLNavigationLocation.unknown));
						}
						else {
							NotificationHelper.longToast("Module " + localParamToken + " is not defined.");
						}
					}
					break;
				case LAUNCH_TUTORIAL:
					if (decodedParamToken !=  null && decodedParamToken.trim().length() > 0) {
						launchTutorial(baseActivity, decodedParamToken);
					}
					break;
				case LAUNCH_EXTERNAL_BROWSER:
					if (params.length > 0) {	
						launchExternalBrowser(baseActivity, params[0]);
					}
					break;
				// Receives the raw, undecoded parameter text. launchForm splits it itself.
				case LAUNCH_FORM:
					launchForm(baseActivity, currentModule, paramToken);
					break;
				case LAUNCH_MODAL_MODULE:
					if (params.length > 0) {
						BaseActivity.modalModule(baseActivity, params[0]);
					}
					break;
				case LAUNCH_POLL:
					if (params.length > 0) {
						PollHelper.getInstance().buildPoll(baseActivity, params[0]);
					}
					break;
				case LAUNCH_FEED_SLIDER_CONFIG:
					FeedSliderHelper.showDialog(baseActivity);
					break;
				// Unlike forms, surveys receive the already decoded parameter text.
				case LAUNCH_SURVEY:
					if (decodedParamToken !=  null && decodedParamToken.trim().length() > 0) {
						launchSurvey(baseActivity, decodedParamToken);
					}
					break;
				case LAUNCH_REVIEW_PROMPT:
				case LAUNCH_UPDATE_PROMPT:
					launchReviewPrompt(baseActivity);
					break;
				// A null story with position 0 asks the editor to create a new story rather than
				// edit one.
				case LAUNCH_STORY_CREATOR:
					StoryEditorBuilder.getInstance().build(baseActivity, modules, null, 0);
					break;
				case LAUNCH_STORY_EDITOR:
					StoryEditorBuilder.getInstance().build(baseActivity, modules, story, Session.getInstance().getStoryPosition());
					break;
				case NEW_NOTE:
					RequestInfo bReq0 = new RequestInfo();
					bReq0.setModule(currentModule);
					NoteBuilder.buildNote(baseActivity, bReq0, null);
					break;
				// Bounds check: with 5 stories at position 4 nothing happens. The session's feed
				// info must be non-null here.
				case NEXT_ITEM:
					index = Session.getInstance().getStoryPosition();
					FeedInfo feedInfo = Session.getInstance().getFeedInfo();
					if ((index) < feedInfo.getStories().size() - 1) {
						index++;
						showStory(baseActivity, modules, index, feedInfo);
					}
					break;
				// Same bounds as NEXT_ITEM. The neighbouring story opens in the note builder
				// instead of the detail view.
				case NEXT_NOTE:
					index = Session.getInstance().getStoryPosition();
					feedInfo = Session.getInstance().getFeedInfo();
					if ((index) < feedInfo.getStories().size() - 1) {
						index++;
						story = feedInfo.getStory(index);
						RequestInfo bReq1 = new RequestInfo();
						bReq1.setModule(currentModule);
						NoteBuilder.buildNote(baseActivity, bReq1, story);
					}
					break;
				// These names are recognised, so isSupported accepts them, but they perform
				// nothing.
				case NEW_TWEET:
				case TWEET_MESSAGE_WITH_PROMPT:
					break;
				// The raw parameter text is passed on, and playAndroidVideo decodes only its first
				// segment.
				case PLAY_ANDROID_VIDEO:
					if (!ConvertHelper.isEmpty(paramToken)) {
						playAndroidVideo(baseActivity, paramToken);
					}
					break;
				// The decoded text is used as a key for the application's context media.
				case PLAY_AUDIO_FOR_UIACTION:
					if (!ConvertHelper.isEmpty(decodedParamToken)) {
						((ABApplication) baseActivity.getApplication()).playContextMedia(decodedParamToken);
					}
					break;
				case POP_STACK:
					// Posted to the UI thread so that Back is simulated there even when
					// handleAction is called from another thread.
					baseActivity.runOnUiThread(new Runnable() {
						public void run() {
							baseActivity.onBackPressed();
						}
					});
					break;
				case PLAY_AUDIO:
				case PLAY_MEDIA:
					if (!ConvertHelper.isEmpty(paramToken)) {
						playMedia(baseActivity, paramToken);
					}
					break;
				// params[1] is passed along as the element argument, which popoverModule does not
				// read.
				case POP_OVER_MODULE:
					if (params.length >= 2) {
						popoverModule(baseActivity, params[0], params[1]);
					}
					break;
				case PREVIOUS_ITEM:
					index = Session.getInstance().getStoryPosition();
					feedInfo = Session.getInstance().getFeedInfo();
					if ((index) > 0) {
						index--;
						showStory(baseActivity, modules, index, feedInfo);
					}
					break;
				case PREVIOUS_NOTE:
					index = Session.getInstance().getStoryPosition();
					feedInfo = Session.getInstance().getFeedInfo();
					if ((index) > 0) {
						index--;
						story = feedInfo.getStory(index);
						RequestInfo bReq2 = new RequestInfo();
						bReq2.setModule(currentModule);
						NoteBuilder.buildNote(baseActivity, bReq2, story);
					}
					break;
				// The decoded text is title/option/option..., and each option is decoded again
				// later.
				case PROMPT_OPTIONS:
					if (decodedParamToken !=  null && decodedParamToken.trim().length() > 0) {
						promptOptions(baseActivity, decodedParamToken);
					}
					break;
				case PULL_FROM_MODULE:
				case PUSH_DETAIL:
				   	// Both names share one path. The decoded
				   	// moduleRouteId/positionToken/value/transition text is processed on the UI
				   	// thread.
				   	if (decodedParamToken !=  null && decodedParamToken.trim().length() > 0) {
				   		baseActivity.runOnUiThread(new Runnable() {
				   			public void run() {
				   				pullFromModule(baseActivity, decodedParamToken);
				   			}
				   		});
				   	}
					break;
				case PUSH_MODULE:
					if (params.length > 0) {
				       	// Copied into a final local so the Runnable can capture it.
				       	final String[] pushParams = params;
				       	baseActivity.runOnUiThread(new Runnable() {
				       		public void run() {
				       			pushModule(baseActivity, pushParams);
				       		}
				       	});
			       	}
					break;
				// Sync needs a session. When logged out, the original action string is handed to
				// the login flow together with a prompt.
				case REMOTE_BOOKMARK_SYNC:
					if (!AuthHelper.isLoggedIn()) {
						NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
						AuthHelper.showAuth(baseActivity, "login", actionString);
					}
					else {
						BookmarkHelper.syncBookmarks(baseActivity);
					}
					break;
				// Stores the current story's whole data map under params[0] in the config's global
				// dictionary. A current story must exist.
				case SAVE_STORY_TO_GLOBAL_DICTIONARY:
					if (params.length > 0) {
						Session.getInstance().getConfig().getSettings().getGenericDictionary().put(params[0], Session.getInstance().getCurrentStory().getData());
					}
					break;
				case SAVE_VALUE_TO_GLOBAL_DICTIONARY:
					// Raw, undecoded key and value segments are added as a preset.
					if (params.length >= 2) {
						PresetHelper.getInstance().addPreset(params[0], params[1]);
					}
					break;
				case SEND_NOTE_AS_ATTACHMENT:
					NoteBuilder.shareNoteAttachment(baseActivity, currentModule, story);
					break;
				case SEND_NOTE_AS_INLINE_TEXT:
					NoteBuilder.shareNote(baseActivity, currentModule, story);
					break;
				case SHARE_ARTICLE:
					ShareHelper sh = new ShareHelper(baseActivity, modules, false);
					sh.doShare();
					break;
				case SHOW_LIST:
					if (ActionBarBuilder.getInstance().isHolo()) {
						ActionBarBuilder.getInstance().addDetailFragment(baseActivity, new EmptyDetailFragment());
					}
					break;
				case SWITCH_TO_DETAIL:
					break;
				case SWITCH_TO_MAP:
					Modules m = Session.getInstance().getCurrentModule();
					if (CUSTOMMAP.equalsIgnoreCase(m.getModuleType())  ) {
						Intent intent = IntentFactory.getMapActivity();
						intent.putExtra("requestInfo", new RequestInfo(m, SLNavigationLocation.detail));
						baseActivity.startActivity(intent);
					}
					break;
				case SWITCH_TO_MODULE:
					if (params.length > 0) {
						String localParamToken = ABUrlEncoder.decode(params[0]);
						Modules targetModule = null;
						if ("welcome".equalsIgnoreCase(localParamToken) ) {
							if (Session.getInstance().getConfig().getModules().size() > 0) {
								targetModule= Session.getInstance().getConfig().getModules().get(0);
							}
						}
						else {
							targetModule = Session.getInstance().getModuleByRouteId(localParamToken);
						}
						
						if ( targetModule != null) {
							RequestProcessor.getInstance().request(baseActivity,new RequestInfo(targetModule, SLNavigationLocation.unknown));
						}
						else {
							NotificationHelper.longToast("Module " + localParamToken + " is not defined.");
						}
					}
					break;
				case TOAST:
					if (params.length > 0) {	
						NotificationHelper.longToast(ABUrlEncoder.decode(params[0]));
					}
					break;
				// Flips the bookmark state of the current story for this module, telling the user
				// which way it went.
				case TOGGLE_BOOKMARK:
					if (BookmarkHelper.isBookmarked(baseActivity, story, currentModule, BookmarkType.bookmark)) {
						NotificationHelper.shortToast(ConfigHelper.localize("removing_a_bookmark_message"));
						BookmarkHelper.removeBookmark(baseActivity, story, currentModule, BookmarkType.bookmark);
					}
					else {
						NotificationHelper.shortToast(ConfigHelper.localize("adding_a_bookmark_message"));
						BookmarkHelper.addBookmark(baseActivity, story, currentModule,BookmarkType.bookmark);
					}
					// After the change, the toolbar is rebuilt for the detail bar locations or the
					// action-bar menu is refreshed, so buttons reflect the new bookmark state. The
					// toolbar rebuild is skipped when no module was passed in.
					if (!ActionBarBuilder.getInstance().isHolo()) {
						try {
							LinearLayout toolbarLinearLayout = (LinearLayout)baseActivity.findViewById(R.id.toolbar_container);
							HashSet<String> buttonTypes = new HashSet<String>();
							buttonTypes.add(ButtonInfo.ButtonLocation.detailNavBar.toString().toLowerCase());
							buttonTypes.add(ButtonInfo.ButtonLocation.detailToolBar.toString().toLowerCase());
							if (modules != null) {
								ToolbarBuilder.getInstance().build(baseActivity, toolbarLinearLayout, buttonTypes, modules.getButtonSetId(), Session.getInstance().getCurrentStory(), new CompactMap<String, Object>());
							}
						}
						catch(Throwable t) {
							t.printStackTrace();
						}
					}
					else {
					    ActionBarBuilder.getInstance().refreshMenu(baseActivity);
					}
					break;
				// Each toggle passes a fixed layer index: 1 here, and 2, 3 and 4 for the resource
				// toggles below.
				case TOGGLEFACILITIES:
					PS2MapBuilder.getInstance().toggle(baseActivity, 1); 
					break;
				case TOGGLEGRID:
					PS2MapBuilder.getInstance().toggleGrid(baseActivity);
					break;
				case TOGGLERESOURCE2: 
					PS2MapBuilder.getInstance().toggle(baseActivity, 2);
					break;
				case TOGGLERESOURCE3:
					PS2MapBuilder.getInstance().toggle(baseActivity, 3); 
					break;
				case TOGGLERESOURCE4:
					PS2MapBuilder.getInstance().toggle(baseActivity, 4); 
					break;
				case TOGGLETERRAIN:
					if (ActionBarBuilder.getInstance().isHolo()) {
						// The detail fragment is tagged with the route id when the module has one, so look it up by its container.
						Fragment custListFragmentTabs = EarthmapBuilder.getMapDetailFragment(baseActivity);
						if (custListFragmentTabs != null ) {
							if (custListFragmentTabs instanceof EarthmapBuilder.EarthmapFragment) {
								((EarthmapBuilder.EarthmapFragment) custListFragmentTabs).toggleTerrain();
							}
						}
					}
					break;
				case TOGGLETERRITORY:
					PS2MapBuilder.getInstance().toggleControl(baseActivity);
					break;
				// The parameter only has to be non-empty. The message text comes from the current
				// story.
				case TWITTER_FOLLOW:
					twitterFollow(baseActivity, paramToken);
					break;
				case TWITTER_REPLY:
					twitterReply(baseActivity, paramToken);
					break;
				case TWITTER_RETWEET:
					twitterRetweet(baseActivity, paramToken);
					break;
				// Recognised but inert names end here without doing anything.
				case VIEW_COMMENTS:
					break;
				case ALERT:
				case UNKNOWN:
					break;
			}
		}
		else if (protocol == GenericActionProtocol.MAILTO) {
			MailHelper.getInstance().sendMailFromMailTo(baseActivity, actionString);			
		}
		else if (protocol == GenericActionProtocol.TEL) {
			// ACTION_DIAL only opens the dialer with the number filled in; it does not place the
			// call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(actionString));
			baseActivity.startActivity(callIntent);
		}		
	}
	
	/**
	 * Builds a throwaway module (id -1, cache id "tempmodule") from action parameters, replaces
	 * any earlier temp module, and navigates to it.
	 */
	public static void createNewModule(BaseActivity activity, String sModuleType, String sFeedUrl, String sFeedTitle, String sSubHeading,
			String sCacheTime, String sFeedFormatString, String sTemplateId) {
		
		String decodedSubHeading = ABUrlEncoder.decode(sSubHeading);
		// The feed URL is templated with the current module's dictionary, so a current module must
		// exist. The title is used undecoded, while the sub-heading is decoded.
		String feedUrl = TemplateParser.getInstance().parse(sFeedUrl, Session.getInstance().getCurrentModule().getGenericDictionary());
		int cacheTime = ConvertHelper.stringToInt(sCacheTime, 0);
		// JSON is the default when the format text matches no enum name. Matching ignores case, so
		// "json" or "Json" both work. Cache time and template id default to 0 when they are not
		// numbers.
		SLFeedFormat feedFormat = SLFeedFormat.JSON;

		List<SLFeedFormat> list = EnumUtils.getEnumList(SLFeedFormat.class);

		for (SLFeedFormat item : list  ) {
			if ( item.toString().equalsIgnoreCase(sFeedFormatString) ) {
				feedFormat = item;
				break;
			}
		}
		
		int templateId = ConvertHelper.stringToInt(sTemplateId, 0);
		
		Modules module = new Modules();
		module.setModuleId(-1);
		module.setCacheId("tempmodule");
		module.setModuleType(sModuleType);
		module.setFeedUrl(feedUrl);
		module.setFeedTitle(sFeedTitle);
		module.setFeedFormat(feedFormat);
		module.setCacheTime(cacheTime);
		module.setSubHeading(decodedSubHeading);
		module.setTemplateId(templateId);
		//clean up other temp setups.
		for (Modules mod: Session.getInstance().getConfig().getModules()) {
			if ( module.getCacheId().equals(mod.getCacheId())) {
				Session.getInstance().getConfig().getModules().remove(mod);
				break;
			}
		}
		// Registered in the config before the request, so later lookups through the config find
		// it.
		Session.getInstance().getConfig().getModules().add(module);
		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
		RequestProcessor.getInstance().request(activity,requestInfo);
	}

	/**
	 * Layout is surveyId/ignored/urlSuffix/uuid, and at least two segments are required. The id is
	 * lower-cased to match config keys. An id with no matching survey does nothing.
	 */
	public static void launchSurvey(BaseActivity baseActivity, String paramToken) {
    	String uuid = "";
    	String urlSuffix = "";
    	String surveyId = "";
    	if (paramToken != null && paramToken.trim().length() > 0) {
	    	String[] params = paramToken.split("/");
	    	if (params.length > 1) {   		
	    		surveyId = params[0].toLowerCase().trim();
	    		if (params.length > 3) {  
	    			uuid = ABUrlEncoder.decode(params[3].trim());
	    		}
	    		
	    		if (params.length > 2) {  
	    			urlSuffix = params[2].trim();
	    		}
	 		
	    		if (Session.getInstance().getConfig().getSurveys().containsKey(surveyId)) {
	    			SLSurveyModel survey = Session.getInstance().getConfig().getSurveys().get(surveyId);
	   				SurveyHelper.buildSurvey(baseActivity, survey, uuid, urlSuffix);
	    		}
	    	}
    	}
	}
	
	/**
	 * Only the first segment is used, decoded, as the video URL for the current module.
	 */
	public static void playAndroidVideo(BaseActivity baseActivity, String paramToken) {
	    if (paramToken != null && paramToken.trim().length() > 0) {
			String[] params = paramToken.split("/");
			if (params.length > 0) {
				String videoUrl = ABUrlEncoder.decode(params[0].trim());
				VideoDetailBuilder.getInstance().routeTo(baseActivity, Session.getInstance().getCurrentModule(), videoUrl);
			}
		}
	}

	/**
	 * Needs a title plus at least one option segment. The title is taken trimmed, with no further
	 * decoding.
	 */
	private void promptOptions(BaseActivity baseActivity, String paramToken) {
		if (paramToken !=  null && paramToken.trim().length() > 0) {
	    	String[] params = paramToken.split("/");
	    	if (params.length > 1) {
	    		String title = params[0].trim();
	    		ArrayList<String> options = new ArrayList<String>();
	    		for (int i = 1; i < params.length; i++) {
	    			options.add(params[i]);
	    		}
	    		buildOptions(baseActivity, title, options);
	    	}
		}
	}
	
	/**
	 * Options that do not split into exactly three fields are dropped silently. An empty list
	 * still opens a dialog that has only Cancel.
	 */
	public static void buildOptions(BaseActivity baseActivity, String title, ArrayList<String> options) {
		ArrayList<ActionItemInfo> promptOptions = new ArrayList<ActionItemInfo>();
			for (String s : options) {
				String st = ABUrlEncoder.decode(s);
				// The "|" is escaped because split takes a regular expression, in which a bare "|"
				// would match the empty string. "A|B|C" yields three fields, while "A|B" is
				// skipped.
				String[] option = st.split("\\|");
				// Each field is decoded once more. An action stored in an option therefore needs
				// its "/" characters to stay encoded through the earlier token decode and "/"
				// split.
				if (option.length == 3) {
					promptOptions.add(new ActionItemInfo(ABUrlEncoder.decode(option[0]), ABUrlEncoder.decode(option[1]), ABUrlEncoder.decode(option[2])));
				}
			}
			promptOptions(baseActivity, title, promptOptions);
	}
	
	/**
	 * Uses the session's current module as the context for whichever option is chosen.
	 */
	public static void promptOptions(final BaseActivity baseActivity, final String promptTitle, final List<ActionItemInfo> items) {
		promptOptions(baseActivity, Session.getInstance().getCurrentModule(), promptTitle, items);
	}	
		
	/**
	 * Shows a list dialog. Tapping an item dismisses the dialog and feeds that item's action back
	 * into handleAction with the same module.
	 */
	public static void promptOptions(final BaseActivity baseActivity, final Modules module, final String promptTitle, final List<ActionItemInfo> items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity)
					.setNegativeButton(ConfigHelper.localize("button_cancel_message"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ABApplication application = (ABApplication) baseActivity.getApplication();
									application.playContextMedia("UI_MENU_BACK");
									dialog.dismiss();
								}
							});

		PromptOptionAdapter adapter = new PromptOptionAdapter(baseActivity,
				items);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// `which` is used as an index into items, the same list handed to the adapter.
				ActionItemInfo option = items.get(which);
				dialog.dismiss();
				ActionHandler.getInstance().handleAction(baseActivity,  module, option.getAction());
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(promptTitle);
		alertDialog.show();
    }
    
	/**
	 * Navigates to the module named by route id params[0]. params[1] is never read, and params[2],
	 * if present, carries transition options. An unknown route id still sends a request with a
	 * null module.
	 */
	public static void pushModule(final BaseActivity baseActivity, final String[] params) {
		if (params.length >= 1) {
    		ABApplication application = (ABApplication) baseActivity.getApplication();
    		application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");

    		final String moduleRouteId = params[0];
    		final Modules module = Session.getInstance().getModuleByRouteId(moduleRouteId);
    		final RequestInfo requestInfo = new RequestInfo();
    		requestInfo.setModule(module);
    		requestInfo.setNavLocation(SLNavigationLocation.unknown);
			
    		if (params.length > 2) {
    			requestInfo.addTransitionOptionsFromString(params[2]);
    		}

			// The background step does no work. The task shows a spinner in onPreExecute, then
			// makes the request in onPostExecute and dismisses the spinner.
			new InlineAsyncTask() {
				private ProgressDialog progressDialog;


				@Override
				protected Object doInBackground(Void... arg0) {
					boolean ret = true;
					return ret;
				}

				@Override
				protected void onPostExecute(Object result) {

					// doInBackground always returns true, so this request is always made.
					if (result != null) {
						RequestProcessor.getInstance().request(baseActivity,
								requestInfo);
					}
					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
						} catch (Throwable t) {
						}
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Failures while showing the spinner, for example when the activity is already
					// gone, are swallowed so navigation can still continue.
					try {
						if (progressDialog == null) {
							if (ActionBarBuilder.getInstance().isHolo()) {
								progressDialog = new ProgressDialog(baseActivity);
							} else {
								progressDialog = new ProgressDialog(baseActivity,
										R.style.ProgressDialogStyle);
							}
							progressDialog.setMessage(ConfigHelper
									.localize("retrieving_information_message"));
							progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							progressDialog.setCancelable(false);
							progressDialog.getWindow().setGravity(Gravity.CENTER);
						}
						progressDialog.show();
					} catch (Throwable t) {
					}
				}

			}.execute();
		}
	}
    
	/**
	 * Finds one story inside another module's feed by matching a field value, makes it the current
	 * story, and opens it in detail view.
	 */
	public static void pullFromModule(final BaseActivity baseActivity, final String request) {
		final ABApplication application = (ABApplication) baseActivity.getApplication();
		application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
		// evrorex://pullFromModule/{moduleRouteId}/{positionToken}/{value}/{transitionOption}
		String[] tokens = request.split("/");
		// A layout of only moduleRouteId/positionToken stops here with a log. The transition
		// option in the fourth slot is optional.
		if (tokens.length < 3) {
			Log.e(LogHelper.getLog(), "Not enough parameters to pull from module");
			return;
		} 
		final String moduleRouteId = tokens[0];
		final String positionToken = tokens[1];
		final String value = tokens[2];
		final String transitionOptions = tokens.length > 3 ? tokens[3] : "";
		final Modules module = Session.getInstance().getModuleByRouteId(moduleRouteId);
		if (module == null) {
			Log.e(LogHelper.getLog(), "Module to pull from not found.");
			return;
		}
		final CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());

		
		new InlineAsyncTask() {
			private int storyPos;
			private ProgressDialog progressDialog;

			@Override
			protected Object doInBackground(Void... arg0) {
				FeedStoryModel story = null;
				FeedInfo feedInfo = new FeedInfo();

				// An offloaded feed is searched through the database helper by value alone, so
				// positionToken is not used on this path and the story index is never set.
				SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(module.getCacheId());
				if (feed != null && feed.isOffloaded()) {
					Map<String, Object> storyData = CrudeJsonParser.DatabaseHelper.getInstance().lookup(feed,  value);
					if (storyData != null) {
						story =  new FeedStoryModel();
						story.setData(storyData);
						StoryParser.addAdditionalFieldsFromTemplate(story, Session.getInstance().getConfig().getTemplates().get(module.getTemplateId()));
					}
				}
				else {
					// Fetch failures are only logged. feedInfo then stays an empty FeedInfo, so no
					// story matches and nothing opens.
					try {
						feedInfo = ConfigService.getInstance().getFeed( baseActivity, module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(), cacheSettings, false, module.getFeedElementPath(), feed);
					} catch (Throwable t) {
						Log.e(LogHelper.getLog(), t.getMessage());
					}
	
					storyPos = 0;
					int pos = 0;
					// the last matching story wins
					for (FeedStoryModel s : feedInfo.getStories()) {
						Map<String, Object> map = s.getData();
						String name = positionToken;
						// Values are compared as text, ignoring case. With positionToken "id" and
						// value "42", a story whose id is the number 42 matches. A story without
						// the field yields the text "null".
						String val = "" + map.get(name);
						if (val.equalsIgnoreCase(value)) {
							story = s;
							storyPos = pos;
							story.setIndex(pos);
						}
						pos++;
					}
					
					if (story != null) {    			
						StoryParser.addAdditionalFieldsFromTemplate(story, Session.getInstance().getConfig().getTemplates().get(module.getTemplateId()));
						// If the full story cannot be fetched, the error is ignored and the
						// matched feed entry is used as it is.
						try {
							story = ConfigService.getInstance().getFeedStory( baseActivity, story, storyPos, module );
						} catch ( ABSystemException e ) {
						}
					}
				}
				return story;
			}

			@Override
			protected void onPostExecute(Object result) {

				// The story is stored in the Session before the request, so the detail screen
				// built from it sees the same current story.
				if (result != null) {
					FeedStoryModel story = (FeedStoryModel) result;
					Session.getInstance().setCurrentStory(story.getIndex(), story);
					// Need to reset
					ABWebViewClient.saveOffset(ABWebViewClient.getStoryKey(), 0);
					// Index and story travel in the request as well as in the session, together
					// with the optional transition options.
					RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.detail, story.getIndex(), story);
					requestInfo.setNavLocation(SLNavigationLocation.detail);
					requestInfo.addTransitionOptionsFromString(transitionOptions);
					RequestProcessor.getInstance().request(baseActivity, requestInfo);
				}
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Throwable t) {
					}
				}

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					if (progressDialog == null) {
						if (ActionBarBuilder.getInstance().isHolo()) {
							progressDialog = new ProgressDialog(baseActivity);
						} else {
							progressDialog = new ProgressDialog(baseActivity, R.style.ProgressDialogStyle);
						}
						progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.getWindow().setGravity(Gravity.CENTER);
					}
					progressDialog.show();
				} catch (Throwable t) {
				}
			}

		}.execute();
	}
	
	/**
	 * Private so that getInstance is the only way to obtain the handler.
	 */
	private ActionHandler() {
		
	}
    
	/**
	 * Entry point for module requests. A module of type "genericaction" only runs its configured
	 * action and is never shown. Any other module is sent on to the request processor.
	 */
	public void handle(BaseActivity baseActivity, RequestInfo requestInfo) {
		Modules module = requestInfo.getModule();
		if ("genericaction".equalsIgnoreCase(module.getModuleType())  ) {
			if (module.getGenericDictionary().containsKey("genericAction")) {
				String action = (String) module.getGenericDictionary().get("genericAction");
				// The "genericAction" string is templated against the module's own dictionary
				// before dispatch, so its placeholders are filled from module settings.
				action = TemplateParser.getInstance().parse(action, module.getGenericDictionary());
				if (action != null && action.trim().length() > 0) {
					handleAction(baseActivity, module, action);
				}
			}
			// requesting the module again would come back here
			return;
		}
		// Every other module is re-requested with an unknown navigation location.
		requestInfo.setNavLocation(SLNavigationLocation.unknown);
		RequestProcessor.getInstance().request(baseActivity, requestInfo);
	}
	
    private void launchTutorial(BaseActivity baseActivity, String tutorialId) {
    	HomeRouter.routeToTutorial(baseActivity, null, tutorialId);
    }

	/**
	 * The argument is decoded here, so callers pass the still-encoded segment.
	 */
	private void launchExternalBrowser(BaseActivity baseActivity, String finalAction) {
		finalAction = ABUrlEncoder.decode(finalAction);
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalAction));
    	baseActivity.startActivity(browserIntent);
	}

	/**
	 * Asks for confirmation before deleting a note. Only OK actually removes anything.
	 */
	private void handleNoteRemove(final BaseActivity baseActivity, final Modules modules, final FeedStoryModel story) {

        AlertDialog ad = new AlertDialog.Builder(baseActivity).create();
        // Not cancelable, so only the OK or Cancel buttons close the dialog.
        ad.setCancelable(false);
        ad.setMessage(ConfigHelper.localize("prompt_remove_note_message"));
		ad.setButton(AlertDialog.BUTTON_POSITIVE,
				ConfigHelper.localize("button_ok_message"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ABApplication application = (ABApplication) baseActivity.getApplication();
						application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
						// the note's editors on top of the back stack leave first, so Back cannot store it again
						baseActivity.getSupportFragmentManager().popBackStackImmediate(modules.getRouteId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
						// The note bookmark is removed only after the back stack has been popped.
						BookmarkHelper.removeBookmark(baseActivity, story, modules, BookmarkType.note);
						dialog.dismiss();
						// The note list is rebuilt after removal, so it no longer contains the
						// deleted note. Build errors are ignored.
						try {
							RequestInfo requestInfo = new RequestInfo();
							requestInfo.setModule(modules);
							requestInfo.setNavLocation(SLNavigationLocation.unknown);
							BookmarkFeedListBuilder.getInstance().build(baseActivity, requestInfo, BookmarkType.note);
						} catch (ABSystemException e) {
						}
					}
				});
		ad.setButton(AlertDialog.BUTTON_NEGATIVE,
				ConfigHelper.localize("button_cancel_message"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ABApplication application = (ABApplication) baseActivity.getApplication();
						application.playContextMedia("UI_MENU_BACK");
						dialog.dismiss();
					}
				});
    	ad.show();
	}
    
	public boolean isSupported(String actionString) {
    	boolean supported = false;
		
		if (actionString == null || actionString.trim().length() == 0) {
			return false;
		}
		GenericAction action = actionFromActionString(actionString);
		// Any name in the unsupported list returns false, even though it is known.
		for (GenericAction i : UNSUPPORTED_ACTIONS) {
			if (i == action) return supported;
		}
		supported = (action != GenericAction.UNKNOWN);
		
		return supported;
	}

	/**
	 * Loads the full story at index (falling back to the feed entry if that fails), stores it with
	 * its position in the Session, then requests detail view. The request itself carries no story,
	 * so it relies on the Session.
	 */
	private void showStory(BaseActivity baseActivity, Modules modules, int index, FeedInfo feedInfo) {

		FeedStoryModel story = feedInfo.getStory(index);
		try {
			story = ConfigService.getInstance().getFeedStory( baseActivity, story, index, modules);
		} catch (ABSystemException e) {
		}
		Session.getInstance().setCurrentStory(index, story);
		RequestProcessor.getInstance().request(baseActivity,new RequestInfo(modules, SLNavigationLocation.detail));
	}
    
	/**
	 * Layout is formId/uuid/urlSuffix, a different order from surveys. At least two segments are
	 * required, and the uuid is decoded. An unknown form id does nothing.
	 */
	public static void launchForm(BaseActivity baseActivity, Modules module, String paramToken) {
    	String urlSuffix = "";
    	String formId = "";
    	String uuid = "";
    	if (paramToken != null && paramToken.trim().length() > 0) {
        	String[] params = paramToken.split("/");
        	if (params.length > 1) {   		
        		formId = params[0].toLowerCase().trim();
        		if (params.length > 1) {   
        			uuid = ABUrlEncoder.decode(params[1].trim());
        		}
        		
        		if (params.length > 2) {   		
        			urlSuffix = params[2].trim();
        		}
        		
        		if (Session.getInstance().getConfig().getForms().containsKey(formId)) {
        			SLFormModel survey = Session.getInstance().getConfig().getForms().get(formId);
           			SurveyHelper.buildForm(baseActivity, module, survey, uuid, urlSuffix, false);
        		}
        	}
    	}
	}
	
	/**
	 * Builds the module directly with a popover location, bypassing the request processor. An
	 * unknown route id does nothing, and build errors are only logged.
	 */
	public static void popoverModule(BaseActivity baseActivity, String moduleRouteId, String element) {
		//module://popoverModule/moduleRouteId/{element}
   		Modules module = Session.getInstance().getModuleByRouteId(moduleRouteId);
		if (module != null) {
			RequestInfo requestInfo = new RequestInfo();
			requestInfo.setModule(module);
			requestInfo.setNavLocation(SLNavigationLocation.popover);
			try {
				ModuleBuilder.getInstance().build(baseActivity, requestInfo);
			} catch (ABSystemException e) {
				Log.e("actionHandler.popoverModule", e.getMessage(), e);
			}
		}
	}
	
    /**
     * Rewrites anchors that point at in-app actions so a tap goes through the page's
     * evrorex.performAction bridge. Null or empty input is returned as it is.
     */
    public static String updateHTMLEvents(String html) {
    	if (html != null && html.length() >= 1) {
    		// Jsoup.parse wraps a fragment in a full document, so the returned text includes html,
    		// head and body wrappers.
    		Document doc = Jsoup.parse(html);
        	Elements links = doc.select("a");
        	for (Element link : links) {
	    		if (link.hasAttr("href")) {
	    			String attr = link.attr("href").trim();
	    			// indexOf(...) == 0 acts as a case-insensitive prefix test for the two app
	    			// schemes. Other links are left alone.
	    			if (attr.toLowerCase().indexOf("evrorex://") == 0 || attr.toLowerCase().indexOf("module://") == 0) {
	    				attr = attr.replace("\"", "\\\"");
	    				attr = "javascript:evrorex.performAction(\"" +ABUrlEncoder.encode(attr) + "\")";
	    				link.attr("href", attr );
					}
	    		}
    		}
    		// A plain text replace across the whole output, so every "javascript:confirm(" call is
    		// redirected to evrorex.confirm.
    		html = doc.html().replace("javascript:confirm(","javascript:evrorex.confirm(");
    	}
    	
    	return html;
    }
    
	/**
	 * The parameter only gates the call. The text is "RT @" plus the current story's
	 * user.screen_name and its first search field, so a current story must exist.
	 */
	public static void twitterRetweet(BaseActivity baseActivity, String paramToken) {
	    if (paramToken != null && paramToken.trim().length() > 0) {

			FeedStoryModel story = Session.getInstance().getCurrentStory();
    		String usetName = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
    		String text =  story.getSearchField1();
    		twitterFunction(baseActivity, "RT @" + usetName + " " + text);
	    }
	}
    
	/**
	 * Returns a plain-text ACTION_SEND intent pinned to the first installed client from a fixed
	 * list of package prefixes, or null if none is installed.
	 */
	public static Intent findTwitterClient(BaseActivity baseActivity) {
        final String[] twitterApps = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"
        };
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");

        final PackageManager packageManager = baseActivity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The outer loop over the preference list means list order decides the winner, not the
        // order the package manager returns.
        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
    }
    
	/**
	 * Parses its argument as a URI and views it. A missing handler is caught and reported with a
	 * toast.
	 */
	public static void intentMarket(BaseActivity baseActivity, String packageName) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(packageName);
        i.setData(u);

        try {
                baseActivity.startActivity(i);
        } catch (ActivityNotFoundException e) {
                NotificationHelper.longToast(ConfigHelper.localize("cannot_launch_google_play_message"));
        }
	}
    
    /**
     * With no matching client, a dialog offers a store search instead. OK plays a sound and opens
     * that search.
     */
    public static void twitterFunction(final BaseActivity baseActivity, String text) {  
        Intent intentTwitter = findTwitterClient(baseActivity);
        if(intentTwitter != null) {
                intentTwitter.putExtra(Intent.EXTRA_TEXT,text);
                baseActivity.startActivity(intentTwitter);
        }  
        else {
                Log.d("twitter", "Catch exception");
                new AlertDialog.Builder(baseActivity).setTitle("Twitter client")
                        .setMessage(ConfigHelper.localize("no_twitter_client_installed_message"))
                        .setNegativeButton(ConfigHelper.localize("button_cancel_message"), null)
                        .setPositiveButton(ConfigHelper.localize("button_ok_message"),  new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
                            ABApplication application = (ABApplication) baseActivity.getApplication();
                            application.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
                            intentMarket(baseActivity, "market://search?q=twitter");
                          }
                        }).show();
        }
    }  
    
	public static void twitterReply(BaseActivity baseActivity, String paramToken) {
	    if (paramToken != null && paramToken.trim().length() > 0) {
			FeedStoryModel story = Session.getInstance().getCurrentStory();
    		String usetName = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
    		String text =  story.getSearchField1();
    		twitterFunction(baseActivity, "@" + usetName + " " + text);
	    }
	}
    
	public static void twitterFollow(BaseActivity baseActivity, String paramToken) {
	    if (paramToken != null && paramToken.trim().length() > 0) {
			FeedStoryModel story = Session.getInstance().getCurrentStory();
    		String usetName = TemplateParser.getInstance().parse("{{user.screen_name}}", story.getData());
    		twitterFunction(baseActivity, "follow @" + usetName);
	    }
	}
    
	/**
	 * The token is passed as-is to the application's play/pause toggle, with no decoding.
	 */
	public static void playMedia(BaseActivity baseActivity, String paramToken) {
	    if (paramToken != null && paramToken.trim().length() > 0) {
			ABApplication application = (ABApplication) baseActivity.getApplication();
			application.playPauseMedia(paramToken);
	    }
	}
    
	/**
	 * Layout is url/startMessage/successMessage/errorMessage, each decoded, with empty text
	 * meaning no toast. The response body is only logged.
	 */
	public static void executeUrl(BaseActivity baseActivity, String[] params) {
		if (params.length >= 1) {
			final String url = ABUrlEncoder.decode(params[0]);
			final String initMessage = params.length > 1 ? ABUrlEncoder.decode(params[1]) : "";
			final String sentMessage = params.length > 2 ? ABUrlEncoder.decode(params[2]) : "";
			final String errorParam = params.length > 3 ? ABUrlEncoder.decode(params[3]) : "";
			final String initText = initMessage;
			final String sentText = sentMessage;
			final String errorMessage = errorParam;
			
			new InlineAsyncTask() {
				@Override
				protected Object doInBackground(Void... arg0) {
					// Order is start toast, then the blocking fetch, then the success toast. Only
					// ABSystemException is caught, and it triggers the error toast.
					try {
						if (initText.length() > 0) {
							NotificationHelper.shortToast(initText); 
						}
						String content = HttpClientHelper.getInstance().getDataAsString(url);
						if (sentText.length() > 0) {
							NotificationHelper.shortToast(sentText);
						}
						Log.d("executeUrl", url + "->" + content);
					} catch (ABSystemException e) {
						if (errorMessage.length() > 0) {
							NotificationHelper.shortToast(errorMessage);
						}
						Log.e("handleAction", e.getMessage(), e);
					}
					return null;		
				}
	
				@Override
				protected void onPostExecute(Object result) {
				}
				
			}.execute();
		}
	}
	/**
	 * Opens the store details page for this app's own package. Both the review and the update
	 * prompt actions come here.
	 */
	public static void launchReviewPrompt(BaseActivity baseActivity) {
    	baseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + baseActivity.getPackageName())));
	}
	/**
	 * The toast is shown first, then the raw undecoded parameter text goes to the calendar helper.
	 */
	public static void addCalendarEvent(BaseActivity baseActivity, String paramToken) {
		NotificationHelper.shortToast(ConfigHelper.localize("adding_to_calendar_message"));
		CalendarHelper.addCalendarEvent(baseActivity, paramToken);
	}
}
