/*
 * Base screen behaviour for the app's activities, tying Android lifecycle callbacks to shared
 * singletons such as Session, ActionBarBuilder, ActiveActivitiyTracker and the analytics helper.
 * On creation it picks a theme and reads a serialized RequestInfo from the intent. On resume it
 * limits how often the server is asked for config updates. On pause it releases the view trees of
 * other registered activities. callBack dispatches tagged results to map display, story reload,
 * bookmark merge or sign-in, and the sign-in path stores the returned token, then follows the
 * request's postauthaction to the next screen. Much of the styling and view-release work is chosen
 * by whether ActionBarBuilder reports holo mode.
 */
package com.evrorex.ui.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evrorex.R;
import com.evrorex.mapv2.MappingData;
import com.evrorex.mapv2.TileMapView;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthStats;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageInfo;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.ConfigAsyncTask;
import com.evrorex.ui.SplashActivity;
import com.evrorex.ui.auth.AuthActivity;
import com.evrorex.ui.builder.module.ModuleBuilder;
import com.evrorex.ui.builder.module.ShellBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.builder.template.SearchBuilder;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.helper.AdHelper;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.JoomlaHelper;
import com.evrorex.ui.helper.NotificationDelegate;
import com.evrorex.ui.helper.NotificationHelper;
import com.evrorex.ui.helper.VivoxHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.radaee.pdf.Global;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity implements IntentExtraCodes {
	/**
	 * These tags are compared with itemClicked in callBack to choose the branch it runs.
	 */
	public final static String TAG_PS2_MAP = "ps2map";
	public final static String TAG_SYNC_BOOKMARKS = "sync_bookmarks";
	public final static String TAG_LOGIN_REGISTER = "login_register";
	public final static String EDIT = "edit";
	public final static int SYNC_BOOKMARKS = 100;
	public final static int PICK_CONTACT = 101;
	/**
	 * Static, so it is shared by every activity: at most one "updates available" alert is open at
	 * a time, and either alert button resets it.
	 */
	private static boolean updateAlertDisplayed = false;

	/**
	 * Used as the key into the configured auth actions in loginOrRegister. Only the value "login"
	 * lets the JSON sign-in path report success.
	 */
	private String authMode = "login";
	/**
	 * Per-activity map that is only handed out through getBitmaps; nothing in this class adds to
	 * it.
	 */
	private CompactMap<String, Bitmap> bitmaps = new CompactMap<String, Bitmap>();
	private boolean modal = false;
	private boolean detail = false;
	private boolean hasMenu = false;
	public Handler handler = new Handler();
	private boolean showActionBar = true;
	/**
	 * Activities whose views the next purgeContexts call will release. Each purge empties the list
	 * and leaves only the pausing activity in it, so that activity is released when a different
	 * one pauses later. Entries stay strongly referenced until then.
	 */
	private static ArrayList<BaseActivity> purgedContexts = new ArrayList<BaseActivity>();
	/**
	 * Set in onStop and cleared in onResume. onActivityResult reads it to tell whether this
	 * activity was stopped while a share or mail app was in front.
	 */
	private boolean userLeftActivity = false;
	private View backgroundView = null;
	private ProgressDialog progressDialog;
	/**
	 * Its notify does nothing, so messages from the ConfigAsyncTask that receives it are dropped.
	 */
	private static final NotificationDelegate notificationDelegate = new NotificationDelegate () {
		@Override
		public void notify(String message) { 
		}
	};

	public String getAuthMode() {
		return authMode;
	}

	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	/**
	 * Registers this activity so that the next purgeContexts call made by another activity unbinds
	 * its views.
	 */
	public void addPurgedContext() {
		purgedContexts.add(this);
	}

	private void purgeContexts() {
		// Every registered activity other than the caller has the drawables of its content root
		// unbound. Errors are swallowed, so an activity whose views are already gone does not stop
		// the loop.
		for(BaseActivity context:purgedContexts) {
			if(context != null && context != this) {
				try {
					context.unbindDrawables(context.findViewById(android.R.id.content));
				} catch(Throwable ignore) { }
			}
		}
		Runtime.getRuntime().gc();		
		// Clearing and then re-adding the caller makes it the only candidate for the next purge.
		purgedContexts.clear();
		purgedContexts.add(this);
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	@Override
	public void invalidateOptionsMenu() {
		// The action bar is recoloured first, with the extra true flag, and only then is the menu
		// rebuilt by the framework.
		ActionBarBuilder.getInstance().colorizeActionBar(this, true);
		super.invalidateOptionsMenu();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The session start and the "Opened" event are logged only when activityStarted returns
		// true. The matching "Closed" event, session end and ad stop in onStop happen only when
		// activityStopped returns true.
		if(ActiveActivitiyTracker.activityStarted()) {
			AnalyticsHelper.startSession(this);
			AnalyticsHelper.logEvent(this, "App", "Opened", ConfigService.getFullVersion());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		userLeftActivity = true;
		if(ActiveActivitiyTracker.activityStopped()) {
			AnalyticsHelper.logEvent(this, "App", "Closed", ConfigService.getFullVersion());
			AnalyticsHelper.endSession(this);
			AdHelper.stopAds();
		}
		// In non-holo mode the image cache is cleared on every stop of any activity.
		if(!ActionBarBuilder.getInstance().isHolo()) {
			ImageInfo.clearCache(this);
		}
	}

	@TargetApi(14)
	public int getHoloTheme() {
		// Returns the light Holo theme every time, whatever the config says.
		int themeId = android.R.style.Theme_Holo_Light;
		return themeId;
	}

	@TargetApi(14)
	public int getDynamicHoloTheme() {
		int themeId = android.R.style.Theme_Holo_Light_DarkActionBar;
		Settings settings = Session.getInstance().getConfig().getSettings();
		if(settings != null) {
			// An explicit androidActionBarTheme entry wins. Only the value "light", in any case,
			// switches to the light theme; any other value keeps the dark action bar.
			if(settings.getGenericDictionary() != null && settings.getGenericDictionary().containsKey("androidActionBarTheme")){
				// String concatenation turns any stored object, even null, into text before the
				// comparison.
				String theme = "" + settings.getGenericDictionary().get("androidActionBarTheme");
				if("light".equalsIgnoreCase(theme)) {
					themeId = android.R.style.Theme_Holo_Light;
				}
			} else {
				// Without that entry, the brightness of the logo bar colour decides. For example,
				// 202020 has HSV value 32/255 ≈ 0.13, below 0.6, so the action bar is dark. FFCC00
				// has value 1.0, so the light theme is used.
				int color = ConvertHelper.hexToDecimal(settings.getLogoBarColor());
				// RGBToHSV fills only indices 0 to 2. Index 2 is the value component, in the range
				// 0 to 1.
				float[] hsv = new float[4];
				Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
				float brightness = hsv[2];
				if(brightness < 0.6) {
					themeId = android.R.style.Theme_Holo_Light_DarkActionBar;
				} else {
					themeId = android.R.style.Theme_Holo_Light;
				}
			}
		}
		return themeId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that the views inflate with it.
		// Non-holo mode locks the screen to portrait instead.
		if(ActionBarBuilder.getInstance().isHolo()) {
			setTheme(getDynamicHoloTheme());
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default uncaught-exception handler each time an activity is
		// created, so the most recently created activity's handler is the one in effect.
		Thread.setDefaultUncaughtExceptionHandler(new ABExceptionHandler(this));
		if(getIntent() != null && getIntent().getExtras() != null) {
			try {
				// The request travels as the serializable extra "requestInfo". If it fails to
				// deserialize or cast, the whole process is killed rather than left
				// half-initialised.
				RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().getSerializable("requestInfo");
				if(requestInfo != null) {
					modal = requestInfo.isModal();
					if(modal) {
						// Modal requests widen the window to the full parent width.
						getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
					}
				}
			} catch(Throwable t) {
				Process.killProcess(Process.myPid());			
			}
		}
		try {
			// If Global.Init fails, the error is logged and creation continues.
			Global.Init(this);			
		} catch (Throwable t) {
			Log.e("Global.Init", t.getMessage(), t);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent runs first so that every later getIntent call, including the one in
		// loginOrRegister, sees the new intent. Unlike onCreate, this path also sends the request
		// on to RequestProcessor.
		setIntent(intent);
		if(getIntent() != null && getIntent().getExtras() != null) {
			try {
				RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().getSerializable("requestInfo");
				if(requestInfo != null) {
					modal = requestInfo.isModal();
					if(modal) {
						getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
					}
					RequestProcessor.getInstance().request(this, requestInfo);
				}
			} catch(Throwable t) {
				Process.killProcess(Process.myPid());			
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The background is drawn again after a configuration change such as rotation.
		if(backgroundView != null) {
			ModuleBuilder.drawBackground(backgroundView, this);
		}
		if(ActionBarBuilder.getInstance().isHolo()) {
			// In holo mode the module comes from the navigation fragment; otherwise it is the
			// session's current module. In both cases the shell background is reapplied only for
			// shell grid view modules.
			if(ActionBarBuilder.getInstance().getNavigationFragment(this) != null && ((GenericFragment)ActionBarBuilder.getInstance().getNavigationFragment(this)).getModule() != null && ((GenericFragment)ActionBarBuilder.getInstance().getNavigationFragment(this)).getModule().isShellGridView()) {
				ShellBuilder.getInstance().applyBackground(this, ((GenericFragment)ActionBarBuilder.getInstance().getNavigationFragment(this)).getModule());
			}
		} else {
			if(Session.getInstance().getCurrentModule() != null && Session.getInstance().getCurrentModule().isShellGridView()) {
				ShellBuilder.getInstance().applyBackground(this, Session.getInstance().getCurrentModule());
			}
		}
		refreshActionBar();
	}

	@Override
	@TargetApi(11)
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if(ActionBarBuilder.getInstance().isHolo()) {
			switch (item.getItemId()) {
			// Home in holo mode: an open detail pane is replaced by an empty detail fragment.
			// Otherwise, the navigation module's parent, if there is one, is rebuilt with a forced
			// refresh. If neither applies, nothing happens. Errors are logged.
			case android.R.id.home:
				try {
					GenericNavigationFragment navFragment = (GenericNavigationFragment) ActionBarBuilder.getInstance().getNavigationFragment(this);
					if(ActionBarBuilder.getInstance().isDetail(this)) {
						ActionBarBuilder.getInstance().addDetailFragment(BaseActivity.this, new EmptyDetailFragment());
					} else if(navFragment != null && navFragment.getModule() != null && navFragment.getModule().getParent() != null) {
						Modules module = navFragment.getModule().getParent();
						RequestInfo requestInfo = new RequestInfo();
						requestInfo.setModule(module);
						requestInfo.setForceRefresh(true);
						requestInfo.setNavLocation(SLNavigationLocation.unknown);
						try {
							ModuleBuilder.getInstance().build(this, requestInfo);
						} catch (ABSystemException e) {
							Log.e("onOptionsItemSelected.build", e.getMessage(), e);
						}
					}
				} catch(Exception e) {
					Log.e("onOptionsItemSelected", e.getMessage(), e);
				}
				break;
	
			default:
				break;
			}
			// The result of super is returned in both modes, so the home handling above does not
			// by itself mark the item as handled.
			handled = super.onOptionsItemSelected(item);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean returnVal = false;
		// Only holo mode builds the overflow menu and hides the custom toolbar. Returning false in
		// the other mode means no options menu is shown.
		if (ActionBarBuilder.getInstance().isHolo()) {
			ActionBarBuilder.getInstance().buildOverflowMenu(this, menu);
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbar_container);
			if(toolbarLayout != null) {
				toolbarLayout.setVisibility(View.GONE);
			}
			returnVal = true;
		}
		return returnVal;
	}

	@Override
	public void startActivity(Intent intent) {
		// Any failure to launch, such as no activity matching the intent, is logged and shown as a
		// localized "feature not supported" toast instead of being thrown.
		try {
			super.startActivity(intent);
		} catch(Throwable t) {
			Log.e("startActivity", t.getMessage(), t);
			NotificationHelper.shortToast(ConfigHelper.localize("feature_not_supported_message"));
		}
	}

	/**
	 * The splash activity is excluded because it loads the config itself; the server is asked at
	 * most once per server_config_check_seconds.
	 */
	public void updateConfigCheck() {
		// keepAlive runs on every call, even when no server check follows.
		Session.getInstance().keepAlive();
		if(!SplashActivity.class.isInstance(this) && Session.getInstance().shouldCheckServerForConfigUpdate(this, getResources())) {
			//We need to check for any needed config updates
			new InlineAsyncTask() {
				@Override
				protected Object doInBackground(Void... arg0) {
					ConfigHelper.ConfigStatus hasUpdates;
					try {
						hasUpdates = ConfigHelper.isUpdateAvailable(BaseActivity.this);
					} catch (Throwable t) {
						hasUpdates = ConfigHelper.ConfigStatus.NO_UPDATE;					
					}
					return hasUpdates;
				}
				protected void onPostExecute(Object result) {
					ConfigHelper.ConfigStatus updateStatus = (ConfigHelper.ConfigStatus) result;
					// A necessary update reloads the config at once through ConfigAsyncTask. An
					// available update only asks the user first.
					if(updateStatus == ConfigHelper.ConfigStatus.UPDATE_NECESSARY) {
						new ConfigAsyncTask(BaseActivity.this, true, false, notificationDelegate).execute(new String[0]);
					} else if(updateStatus == ConfigHelper.ConfigStatus.UPDATE_AVAILABLE) {
						// The static flag stops alerts from stacking when several activities
						// resume while an alert is still open.
						if(updateAlertDisplayed == false) {
							updateAlertDisplayed = true;
							AlertDialog ad = new AlertDialog.Builder(BaseActivity.this).create();
							ad.setCancelable(false);
							ad.setMessage(ConfigHelper.localize("updates_are_available_would_message"));
							ad.setButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((ABApplication)getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
									dialog.dismiss();
									updateAlertDisplayed = false;
									// OK clears the config cache and schedules SplashActivity 100
									// ms later through AlarmManager, then finishes this activity,
									// so the app comes back through the splash screen and reloads
									// its config. FLAG_CANCEL_CURRENT replaces any pending intent
									// that uses the same request code.
									ConfigService.getInstance().clearCache();
									Intent i = new Intent(BaseActivity.this, SplashActivity.class);
									int intentID = 299456;
									PendingIntent pendingIntent = PendingIntent.getActivity(BaseActivity.this, intentID, i, PendingIntent.FLAG_CANCEL_CURRENT);
									AlarmManager mgr = (AlarmManager)BaseActivity.this.getSystemService(Context.ALARM_SERVICE);
									mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
									finish();
								}
							});
							ad.setButton2(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((ABApplication)getApplication()).playContextMedia("UI_MENU_BACK");
									dialog.dismiss();
									updateAlertDisplayed = false;
								}
							});
							try {
								// A failure to show the dialog is ignored.
								ad.show();
							} catch(Throwable t) { }
						}
					}
				};
			}.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here and set again in onStop; see onActivityResult for how it is used.
		userLeftActivity = false;
		try {
			updateConfigCheck();
			((ABApplication)getApplication()).addMediaPlaybackListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(mp != null) {
						updateToolbar("module://audioplaypause", mp.isPlaying());
						((ABApplication)getApplication()).updateSleepFunction(mp.isPlaying());
					}
				}
			});
			// VivoxHelper.quit is called on every resume while isInChat is false.
			if(!VivoxHelper.getInstance().isInChat()) {
				VivoxHelper.getInstance().quit();			
			}
		} catch (Throwable t) {
			// Any failure in this block is only logged, so the state listener below still runs.
			Log.e("onResume", t.getMessage(), t);
		}

		// The optional listener is told about the resume after this class's own work. It sits
		// outside the try, so its errors are not caught here.
		if (onActivityStateChange != null)
			onActivityStateChange.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing is what releases the views of the other registered activities.
		purgeContexts();
		if(onActivityStateChange != null)
			onActivityStateChange.pause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	public void toggleSearch() {
		// Expects a current module. A feedsearch module opens the search prompt, a genericfeed
		// module opens the filter prompt, and any other type does nothing.
		Modules module = Session.getInstance().getCurrentModule();
		if (module.getModuleType().equalsIgnoreCase(SLModuleType.feedsearch.toString())) {
			SearchBuilder.getInstance().buildPrompt(this, module);
		} else if(module.getModuleType().equalsIgnoreCase(SLModuleType.genericfeed.toString())){
			SearchBuilder.getInstance().buildFilterPrompt(this, module);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled;
		switch (keyCode) {

		// The search key is always consumed here.
		case KeyEvent.KEYCODE_SEARCH:
			toggleSearch();
			handled = true;
			break;

		case KeyEvent.KEYCODE_BACK:
			// Back resets the map and then falls through to the default case, so the platform
			// still handles the key.
			MapManager.getInstance().resetMap();

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("activity note", "destroying activity");
		// Releases this activity's own view tree, then asks for a garbage collection.
		unbindDrawables(findViewById(android.R.id.content));
		System.gc();
	}

	/**
	 * Does anything only in non-holo mode. Each background's callback is detached and the
	 * background is replaced by an empty BitmapDrawable, so the old drawable no longer refers to
	 * the view.
	 */
	public void unbindDrawables(View view) {
		if (!ActionBarBuilder.getInstance().isHolo()) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
				view.setBackgroundDrawable(new BitmapDrawable(getResources()));
			}
			if (view instanceof ViewGroup) {
				// Children are released before removeAllViews, while they can still be reached.
				// removeAllViews throws on AdapterView subclasses such as ListView, which is why
				// errors there are ignored.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				try {
					((ViewGroup) view).removeAllViews();
				} catch(Throwable t) { }
			}
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// OK results dispatch bookmark sync, share completion or mail completion by request code.
		// Other codes, including PickContact, are ignored.
		Session.getInstance().keepAlive();
		if(resultCode == Activity.RESULT_OK) {
			switch(reqCode) {
			case IntentRequestCode.SyncBookmarks: 
				BookmarkHelper.syncBookmarks(this);
				break;
			case IntentRequestCode.ShareArticle: 
				ShareHelper.intentCompleted(this);
				break;
			case IntentRequestCode.MailTo: 
				MailHelper.getInstance().intentCompleted(this);
				break;
			}
		} else if(resultCode == Activity.RESULT_CANCELED){
			switch(reqCode) {
			case IntentRequestCode.ShareArticle: 
				// A cancelled share or mail result counts as completed if this activity was
				// stopped while the other app ran, and as cancelled otherwise.
				if(this.userLeftActivity) {
					ShareHelper.intentCompleted(this);
				} else {
					ShareHelper.intentCancelled(this);
				}
				break;
			case IntentRequestCode.MailTo: 
				if(this.userLeftActivity) {
					MailHelper.getInstance().intentCompleted(this);
				} else {
					MailHelper.getInstance().intentCancelled(this);
				}
				break;
			}
		}
	}

	public void updateToolbar(String action, boolean state) {
		// Nothing happens unless there is a toolbar view, a current module with a non-blank button
		// set id, and that id, trimmed, is a key in the configured button sets.
		LinearLayout toolbarLayout =  (LinearLayout) findViewById(R.id.toolbar_container);
		if(toolbarLayout != null) {
			Settings settings = Session.getInstance().getConfig().getSettings();
			Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();
			Modules currentModule = Session.getInstance().getCurrentModule();
			if(currentModule != null && currentModule.getButtonSetId() != null && currentModule.getButtonSetId().trim().length() > 0 && buttonSettings != null && buttonSettings.containsKey(currentModule.getButtonSetId().trim())){
				ButtonSet buttonSet = buttonSettings.get(currentModule.getButtonSetId().trim());
				if(buttonSet != null) {
					ButtonInfo buttonInfo = null;
					// Takes the first button whose action matches, ignoring case, and that has a
					// non-blank toggled image. Buttons without a toggled image are never redrawn.
					for(ButtonInfo button:buttonSet.getButtonConfiguration()) {
						if(button.getAction() != null && button.getAction().equalsIgnoreCase(action) && button.getToggledImageName() != null && button.getToggledImageName().trim().length() > 0) {
							buttonInfo = button;
							break;
						}
					}
					if(buttonInfo != null) {
						for(int x = 0;x<toolbarLayout.getChildCount();x++) {
							View buttonLayout = toolbarLayout.getChildAt(x);
							if(buttonLayout.getTag() != null && buttonLayout.getTag().toString().equalsIgnoreCase(action) && buttonInfo.getToggledImageName() != null && buttonInfo.getToggledImageName().trim().length() > 0) {
								ImageButton btn = (ImageButton) buttonLayout.findViewById(R.id.toolbar_button_imagebutton);
								if(state) {
									drawButton(btn,buttonInfo.getToggledImageName());
								} else {
									drawButton(btn,buttonInfo.getNormalImageName());
								}
								break;
							}
						}
					}
				}
			}
		}
	}

	public void drawButton(ImageButton btn, String fileName) {
		// Null resources means the drawable applies no density scaling to the bitmap. The button
		// must already have layout params, because its size is set to 50 by 55 dp converted to
		// pixels.
		BitmapDrawable d = new BitmapDrawable(null,ImageStatic.getInstance().getOptimizedImage(fileName, this));
		btn.setImageDrawable(d);
		btn.setScaleType(ScaleType.CENTER_INSIDE);
		btn.getLayoutParams().height = ConvertHelper.pixelsFromDip(50, this);
		btn.getLayoutParams().width = ConvertHelper.pixelsFromDip(55, this);	
	}

	public boolean callBack(String itemClicked, Modules module, Object obj, String usernameUsedToLogin) {
		Session.getInstance().keepAlive();
		boolean handled;
		// Sign-in results finish SplashActivity first and return whatever loginOrRegister returns.
		// Every other tag returns true, including tags that match no branch.
		if(TAG_LOGIN_REGISTER.equals(itemClicked)) {
			if(this instanceof SplashActivity) {
				finish();
			}
			handled = loginOrRegister(obj, usernameUsedToLogin);
		} else {
			if(TAG_PS2_MAP.equals(itemClicked)) {
				displayPs2Map(module, (MappingData) obj);
			} else if (EDIT.equals(itemClicked)) {
				reloadStory(obj);
			} else if (TAG_SYNC_BOOKMARKS.equals(itemClicked)) {
				BookmarkHelper.mergeBookmarks(this, obj);
			}
			handled = true;
		}
		return handled;
	}

	private void reloadStory(Object obj) {
		FeedStoryModel currentStory = Session.getInstance().getCurrentStory();

		try {
			// Parsed fields are merged into the current story's data. A parse failure leaves the
			// story unchanged, but the detail pane is still reloaded.
			Map<String, Object> objMapOfData = ParserHelper.getObjectMapper().readValue((String)obj, new TypeReference<CompactMap<String, Object>>(){});
			currentStory.getData().putAll(objMapOfData);
		} catch(Exception e) {
			Log.e("reloadStory", e.getMessage(), e);
		}
		ActionBarBuilder.getInstance().reloadDetailFragment(BaseActivity.this);
	}

	private void displayPs2Map(Modules module, MappingData mappingData) {
		// The manager is set up with the module's own map configuration before the map view is
		// initialised. The view, if it is in the layout, then gets a maximum zoom of 5, is made
		// visible and is redrawn.
		MapManager.getInstance().init(this, MapManager.getInstance().getMapConfiguration(module), module, mappingData);
		TileMapView map = (TileMapView) findViewById(R.id.map);
		if(map != null) {
			map.init(0, true);
			map.setMaxZoom(5.0f);
			map.setVisibility(View.VISIBLE);
			map.invalidate();
		}
	}

	public boolean loginOrRegister(Object obj, String usernameUsedToLogin) {		
		boolean success = false;
		String postData = (String) obj;
		// Collects server messages, one per line. On failure they become the toast text, or the
		// localized bad-credentials message when nothing was collected.
		StringBuffer sb = new StringBuffer();
		String userName = usernameUsedToLogin == null?"":usernameUsedToLogin.trim();
		Settings settings = Session.getInstance().getConfig().getSettings();
		// Always the "login" action, whatever authMode is. Its user id keys, auth type and success
		// action are used below.
		AuthAction actionSettings = settings.getAuthActionSettings().getAuthActions().get("login");
		ArrayList<String> userIdKeys = AuthHelper.getUserIdKeys(actionSettings);

		// In this mode, sign-in succeeds when the response text contains the configured
		// loggedInStringToFindOnPage marker. Otherwise the stored auth_token is blanked.
		if (JoomlaHelper.isJoomla()) {
			CompactMap<String, Object> extraSettings = Session.getInstance().getConfig().getSettings().getAuthActionSettings().getExtraSettings();
			if(extraSettings != null && extraSettings.containsKey("loggedInStringToFindOnPage") && ((String)obj).contains((String)(extraSettings.get("loggedInStringToFindOnPage")))){
				IOHelper.writeSharedPreferences("user_name", usernameUsedToLogin==null?"":usernameUsedToLogin.trim());
				success = true;
			} else {
				IOHelper.writeSharedPreferences("auth_token", "");
			}
		} else if(postData != null && postData.trim().length() > 0){
			try {
				AuthStats stats = ParserHelper.getObjectMapper().readValue(postData, AuthStats.class);
				if(stats.getMessage() != null && stats.getMessage().trim().length() > 0) {
					sb.append(stats.getMessage()).append("\n");
				}
				AuthAction authSettings = settings.getAuthActionSettings().getAuthActions().get(authMode);
				// For a successful CASCookie action, a blank token is replaced by a placeholder so
				// that the token checks below pass.
				if(stats.isSuccess() && "CASCookie".equalsIgnoreCase(authSettings.getAuthType())) {
					if(stats.getToken() == null || stats.getToken().trim().length() == 0) {
						stats.setToken("(dummy token)");
					}
				}
				// First success case: the server reports success, the mode is "login", there are
				// no error messages or user errors, and the token is non-blank. Token, roles and
				// user name are stored, and populateTokens is called.
				if (stats.isSuccess() && "login".equalsIgnoreCase(authMode) && stats.getErrors().getMessages().size() == 0 && stats.getErrors().getUser().size() == 0 && stats.getToken() != null && stats.getToken().trim().length() > 0) {
					success = stats.isSuccess();				
					IOHelper.writeSharedPreferences("auth_token", stats.getToken());
					IOHelper.writeSharedPreferences("auth_roles", stats.getRoles());
					IOHelper.writeSharedPreferences("user_name", usernameUsedToLogin==null?"":usernameUsedToLogin.trim());
					AuthHelper.populateTokens();	
				} else if (stats.getToken() != null && stats.getToken().length()>0 && "login".equalsIgnoreCase(authMode) && stats.getErrors().getMessages().size() == 0 && stats.getErrors().getUser().size() == 0 && stats.getToken() != null && stats.getToken().trim().length() > 0) {
					success = true;
					IOHelper.writeSharedPreferences("auth_token", stats.getToken());
					IOHelper.writeSharedPreferences("auth_roles", stats.getRoles());
					IOHelper.writeSharedPreferences("user_name", usernameUsedToLogin==null?"":usernameUsedToLogin.trim());
					//fall back username if user id cannot be extracted
					JSONObject dataObject = new JSONObject(postData);
					Boolean foundUserId = false;
					// The first configured user id key with a non-blank value replaces userName.
					// For example, keys [userId, id] and a response of {"id":"42"} give "42".
					for(int x = 0;x<userIdKeys.size();x++) {
						if(dataObject.has(userIdKeys.get(x))) {
							String userId = dataObject.getString(userIdKeys.get(x));
							if(userId != null && userId.trim().length() > 0) {
								userName = userId.trim();
								foundUserId = true;
								break;
							}
						}
					}					
				} else {
					success = false;
				}

				// Error messages are added after either branch, so they reach the failure toast.
				if (stats.getErrors().getMessages().size() > 0) {
					for (String m : stats.getErrors().getMessages()) {
						sb.append(m).append("\n");
					}
				}
			} catch (Throwable t) {}
		}

		if (success) {
			// The original request comes from the current intent extras. Its postauthaction extra
			// picks the next step; null or empty becomes "", which falls to the final else.
			RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().get("requestInfo");
			String postAuthAction = (String) requestInfo.getExtras().get("postauthaction");
			postAuthAction = ConvertHelper.isEmpty(postAuthAction)?"":postAuthAction;
			Intent intent = getIntent();			
			// Analytics get the trimmed login name, unless a user id was found in the response
			// above.
			IOHelper.writeSharedPreferences("analytic_user_id", userName);
			AnalyticsHelper.setUserId();
			AnalyticsHelper.logEvent(this, "User", "Login", userName);
			// The home rows are drawn again for the new sign-in state (the auth row's title, the
			// rows' listeners), also when the module the sign-in led to is refused below.
			ListView shellList = ABApplication.getMainActivity() == null ? null : (ListView) ABApplication.getMainActivity().findViewById(R.id.shell_ListView);
			if (shellList != null) {
				shellList.invalidateViews();
			}

			// In isPs2App, a CAS or CASCookie login action finishes and returns true here, so
			// postauthaction is never read. CAS runs the success action only when the user
			// preferences hold a non-empty entry under the configured webSocketCharIdsKey.
			if (Session.getInstance().isPs2App()) {
				if(actionSettings.getAuthType() != null && actionSettings.getAuthType().trim().equalsIgnoreCase("CAS")){
					Map<String, Object> hm = UserHelper.getUserPreferences();
					String charKey = (String)Session.getInstance().getConfig().getSettings().getExtraSettings().get("webSocketCharIdsKey");
					if(hm.containsKey(charKey) && (""+hm.get(charKey)).length() > 0) {
						BaseActivity activity = BaseActivity.this;
						// In holo mode the main activity, when present, receives the success
						// action, so the next screen opens there.
						if(ActionBarBuilder.getInstance().isHolo() && ABApplication.getMainActivity() != null) {
							activity = ABApplication.getMainActivity();
						}
						handleSuccessUrl(actionSettings.getSuccessAction(), activity);
					} else {
						NotificationHelper.longToast(ConfigHelper.localize("no_characters_found_message"));
					}
					finish();
					return true;
				} else if(actionSettings.getAuthType() != null && actionSettings.getAuthType().trim().equalsIgnoreCase("CASCookie")){
					BaseActivity activity = BaseActivity.this;
					if(ActionBarBuilder.getInstance().isHolo() && ABApplication.getMainActivity() != null) {
						activity = ABApplication.getMainActivity();
					}
					handleSuccessUrl(actionSettings.getSuccessAction(), activity);
					// CASCookie always runs the success action and marks the session as signed in.
					Session.getInstance().setLoggedId(true);
					finish();
					return true;
				}
			}

			// The original request is sent again, but only if the user is authorized for its
			// module.
			if (postAuthAction.equalsIgnoreCase("passRequestInfo")) {
				Context context = this;
				if(ActionBarBuilder.getInstance().isHolo() && ABApplication.getMainActivity() != null) {
					context = ABApplication.getMainActivity();
				}
				if(AuthHelper.isAuthorized(requestInfo.getModule())){
					RequestProcessor.getInstance().request(context, requestInfo);
				} else {
					NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
				}
			} else if (postAuthAction.toLowerCase().endsWith("://remotebookmarksync")) {
				// Reports RESULT_OK back to the activity that started this one.
				setResult(RESULT_OK, intent);

			} else if (postAuthAction.indexOf("module:") > -1) {				
				// The text after the first colon must be a decimal module id: "module:12" gives
				// 12. Any other text makes parseInt throw.
				int modID = Integer.parseInt(postAuthAction.split(":")[1]);
				Modules module = Session.getInstance().getModuleById(modID);
				if(AuthHelper.isAuthorized(module)){
					Context context = BaseActivity.this;
					if(ActionBarBuilder.getInstance().isHolo() && ABApplication.getMainActivity() != null) {
						context = ABApplication.getMainActivity();
					}
					RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
					RequestProcessor.getInstance().request(context, reqInfo);
				} else {
					NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));					
				}
			} else if (postAuthAction.indexOf("route:") > -1) {				
				// The format is route:routeId, optionally followed by :keyName:keyValue. "route:"
				// splits to a single piece, since trailing empty strings are dropped, and restarts
				// with the default intent. "route:news:category:5" opens route "news" with key
				// category=5. Three pieces ignore the third one.
				String[] pieces = postAuthAction.split(":");
				if(pieces.length == 1) {
					Intent restart = IntentFactory.getDefaultIntent();
					finish();
					startActivity(restart);					
				} else {
					Modules module = Session.getInstance().getModuleByRouteId(pieces[1]);
					if(AuthHelper.isAuthorized(module)){
						Context context = BaseActivity.this;
						if(ActionBarBuilder.getInstance().isHolo() && ABApplication.getMainActivity() != null) {
							context = ABApplication.getMainActivity();
						}

						RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
						if(pieces.length == 4) {
							reqInfo.setKeyName(pieces[2]);
							reqInfo.setKeyValue(pieces[3]);
						}
						RequestProcessor.getInstance().request(context, reqInfo);	
					} else {
						NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));					
					}
				}
			} else if (postAuthAction.indexOf("universe:") > -1) {
				// Same format and rules as route:, but the module is looked up by web id.
				String[] pieces = postAuthAction.split(":");
				if(pieces.length == 1) {
					Intent restart = IntentFactory.getDefaultIntent();
					finish();
					startActivity(restart);					
				} else {
					Modules module = Session.getInstance().getModuleByWebId(pieces[1]);
					if(AuthHelper.isAuthorized(module)){
						Context context = BaseActivity.this;
						if(ActionBarBuilder.getInstance().isHolo() && ABApplication.getMainActivity() != null) {
							context = ABApplication.getMainActivity();
						}
						RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
						if(pieces.length == 4) {
							reqInfo.setKeyName(pieces[2]);
							reqInfo.setKeyValue(pieces[3]);
						}
						RequestProcessor.getInstance().request(context, reqInfo);	
					} else {
						NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));					
					}
				}
			} else {
				// Any other postauthaction reports RESULT_CANCELED.
				setResult(RESULT_CANCELED, intent);
			}
			// Every postauthaction case ends by finishing this activity.
			finish();
		} else {
			// On failure, an AuthActivity shows its login prompt again before the error toast
			// appears.
			if(this instanceof AuthActivity) {
				((AuthActivity)this).showLoginPrompt();
			}
			NotificationHelper.longToast(sb.length()==0?ConfigHelper.localize("bad_credentials_message"):sb.toString());
			success = false;
		}
		return success;
	}

	public static void handleSuccessUrl(String successUrl, BaseActivity activity) {
		// Removes the app's URL scheme prefix. Either of the two character-selection action names,
		// in any case, opens character selection; other actions are ignored.
		String plain = successUrl.replace("evrorex://", "");
		if(plain.equalsIgnoreCase("soeSocketLoginAndSelectCharacter") || plain.equalsIgnoreCase("soeLoginAndSelectCharacter")){
			selectCharacter(activity);
		}
	}

	/**
	 * Opens the "selectCharacter" route in the unknown navigation location, with the third
	 * RequestInfo argument set to true. It does this only in isPs2App and only when that route
	 * exists.
	 */
	public static void selectCharacter(BaseActivity activity) {		
		if (Session.getInstance().isPs2App()) {
			String rId = "selectCharacter";
			Modules module = Session.getInstance().getModuleByRouteId(rId);
			if(module != null) {
				RequestProcessor.getInstance().request(activity, new RequestInfo(module, SLNavigationLocation.unknown, true));
			}
		}
	}

	/**
	 * Same as selectCharacter, but the module opens in the detail location.
	 */
	public static void finalizeSelectCharacter(BaseActivity activity) {		
		if (Session.getInstance().isPs2App()) {
			String rId = "selectCharacter";
			Modules module = Session.getInstance().getModuleByRouteId(rId);
			if(module != null) {
				RequestProcessor.getInstance().request(activity, new RequestInfo(module, SLNavigationLocation.detail, true));
			}
		}
	}

	/**
	 * Like selectCharacter, but for any route id the caller passes.
	 */
	public static void modalModule(BaseActivity activity, String mId) {		
		if (Session.getInstance().isPs2App()) {
			Modules module = Session.getInstance().getModuleByRouteId(mId);
			if(module != null) {
				RequestProcessor.getInstance().request(activity, new RequestInfo(module, SLNavigationLocation.unknown, true));
			}
		}
	}

	/**
	 * Returns the first module, in the iteration order of the route-id map, whose feed title
	 * equals the fixed title ignoring case, or null if none matches.
	 */
	private static Modules getCharacterModule() {
		Modules subModule = null;
		for(Modules module:Session.getInstance().getModulesByRouteId().values()) {
			if("azureMyCharacters".equalsIgnoreCase(module.getFeedTitle())) {
				subModule = module;
				break;
			}
		}
		return subModule;
	}

	/**
	 * Shows a spinner that cannot be cancelled while the character feed loads in the background.
	 * Only a story matching the stored character id opens the module in detail. Otherwise the
	 * spinner is simply dismissed.
	 */
	public static void selectCurrentCharacter(final BaseActivity activity) {		
		if (Session.getInstance().isPs2App()) {
			final Modules subModule = getCharacterModule();
			if(subModule != null) {
				Session.getInstance().keepAlive();
				new InlineAsyncTask() {
					// This dialog belongs to the task and is separate from the activity's
					// progressDialog field.
					private ProgressDialog progressDialog;
					@Override
					protected void onPreExecute() {
						super.onPreExecute();						
						try {
							if(progressDialog == null) {
								if(ActionBarBuilder.getInstance().isHolo()) {
									progressDialog = new ProgressDialog(activity);
								} else {
									progressDialog = new ProgressDialog(activity, R.style.ProgressDialogStyle);
								}
								progressDialog.setMessage(ConfigHelper.localize("loading_message"));
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								progressDialog.setCancelable(false);
								progressDialog.getWindow().setGravity(Gravity.CENTER);
							}
							progressDialog.show();
						} catch(Throwable t) { }
					}	
					@Override
					protected void onPostExecute(Object result) {
						if(progressDialog != null) {
							try {
								progressDialog.dismiss();
							} catch(Throwable t) { }
						}
						if (result != null) {
							RequestProcessor.getInstance().request(activity, new RequestInfo(subModule, SLNavigationLocation.detail));
						}
						Session.getInstance().keepAlive();						
					};
					@Override
					protected Object doInBackground(Void... arg0) {
						Object obj = null;
						try {
							Map<String, Object> userData = UserHelper.getUserPreferences();
							Map<String, Object> charData = UserHelper.getCharSettings();
							// The first argument is the characterIds preference converted to text,
							// paired with the module's cache time.
							CacheSettings charCacheSettings = new CacheSettings(""+userData.get("characterIds"),subModule.getCacheTime());
							FeedInfo feedInfo = ConfigService.getInstance().getFeed(activity, subModule.getFeedUrl(), subModule.getCacheId(),  subModule.getFeedFormat(), charCacheSettings, false, subModule.getFeedElementPath(), null);
							if(charData != null && charData.containsKey("id")) {
								int x = 0;
								for(FeedStoryModel model:feedInfo.getStories()) {
									Map<String, Object> hm = model.getData();
									// The ids are compared with equals, so they must match in type
									// as well as value: Integer 7 does not equal String "7".
									if(charData.get("id").equals(hm.get("id"))){
										// x counts the stories checked so far, so the stored index
										// is the match's position in the feed.
										Session.getInstance().setCurrentStory(x, model);
										obj = model;
										break;
									}
									x++;
								}
							}
						} catch(Throwable t) {
							Log.e("selectCurrentCharacter", t.getMessage(), t);							
						}
						return obj;
					}
				}.execute();
			}
		}
	}

	public View getBackgroundView() {
		return backgroundView;
	}

	public void setBackgroundView(View backgroundView) {
		this.backgroundView = backgroundView;
	}

	public boolean isModal() {
		return modal;
	}

	public CompactMap<String, Bitmap> getBitmaps() {
		return bitmaps;
	}

	public boolean isDetail() {
		return detail;
	}

	public void setDetail(boolean detail) {
		this.detail = detail;
	}

	/**
	 * Optional listener, called at the end of onResume and onPause.
	 */
	private OnActivityStateChange onActivityStateChange;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);		
	}		

	public OnActivityStateChange getOnActivityStateChange() {
		return onActivityStateChange;
	}

	public void setOnActivityStateChange(OnActivityStateChange onActivityStateChange) {
		this.onActivityStateChange = onActivityStateChange;
	}

	public boolean hasMenu() {
		return hasMenu;
	}

	public void setHasMenu(boolean hasMenu) {
		this.hasMenu = hasMenu;
	}

	public Handler getHandler() {
		return handler;
	}

	public static interface OnCreateMenuListener {
		public boolean create(Menu menu);
	}

	@TargetApi(11)
	public void refreshActionBar() {
		try {
			if(ActionBarBuilder.getInstance().isHolo()) {
				ActionBarBuilder.getInstance().colorizeActionBar(this);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActionBarBuilder.getInstance().colorizeActionBar(BaseActivity.this);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								ActionBarBuilder.getInstance().colorizeActionBar(BaseActivity.this);
							}
						}, 300);
					}
				}, 800);
			}
		} catch(Throwable t) { }
	}

	public boolean isShowActionBar() {
		return showActionBar;
	}

	public void setShowActionBar(boolean showActionBar) {
		this.showActionBar = showActionBar;
	}

	public View getDecorView() {
		return getWindow().getDecorView();
	}

	/**
	 * The default click handler only shows a short "Click" toast.
	 */
	public void onClick(View v) {
		Toast.makeText(this, "Click", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Request codes matched in onActivityResult. SyncBookmarks and PickContact have the same
	 * values as the SYNC_BOOKMARKS and PICK_CONTACT constants above.
	 */
	public static class IntentRequestCode {
		public static final int SyncBookmarks = 100;
		public static final int PickContact = 101;
		public static final int ShareArticle = 102;
		public static final int MailTo = 103;
	}
}
