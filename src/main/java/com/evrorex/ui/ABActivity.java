/*
 * Serves as the main screen: it fills its layout through ModuleBuilder, routes incoming "link"
 * extras and offers app updates. onStart clears the populated flag, and onResume or onRestart then
 * call populate, which builds the module once and applies the header typeface to every text view.
 * A link goes straight to ActionHandler once the config is loaded and ImageStatic holds images.
 * Otherwise it goes to SplashActivity, which relaunches the task. Every resume also sends an
 * update request. The callback may post a delayed snackbar whose action either downloads a file or
 * opens a page.
 */
package com.evrorex.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrorex.NotificationHelper;
import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.update.UpdateService;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.UpdateChecker;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.builder.module.ModuleBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The home screen: builds the current module (ModuleBuilder), hands on the links it is opened with
 * and offers app updates.
 */
public class ABActivity extends BaseActivity {

	/**
	 * Shortest time between two update offers.
	 */
	private static final long UPDATE_OFFER_INTERVAL_MILLIS = 24 * 60 * 60 * 1000L;

	/**
	 * Cached header typeface.
	 */
	private static Typeface headerTypeface;

	/**
	 * True once populate has built the module in the current start cycle. onStart resets it to
	 * false.
	 */
	private boolean populated = false;

	/**
     * Checks for app updates and displays a snackbar if an update is available.
     * The UpdateCallback is called with the appropriate response.
     */
    private void checkForAppUpdate() {
        final PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        final UpdateChecker.UpdateRequest updateRequest = new UpdateChecker.UpdateRequest();

        String packageName = getPackageName();
        final String currentVersion = pInfo.versionName;
        // The SDK level is sent as a decimal string; for example, API 21 becomes "21".
        final String osVersion = Build.VERSION.SDK_INT + "";
        final String appId = ConfigService.getAppId();

        updateRequest.setBaseUrl(getString(R.string.global_api_base));
        updateRequest.setBundleId(packageName);
        updateRequest.setVersion2(currentVersion);
        updateRequest.setPlatform("android");
        updateRequest.setType("appstore");
        updateRequest.setOsVersion(osVersion);
        updateRequest.setAppId(appId);

        UpdateChecker.checkForUpdate(updateRequest, new UpdateChecker.UpdateCallback() {
            // Nothing is shown when no update exists.
            @Override
            public void onNoUpdate() {
            }

            /**
             * If: user's current version < update version then display snackbar with action
             *
             * @param response the response
             */
            @Override
            public void onUpdateFound(final UpdateChecker.UpdateCheckResponse response) {
                int res = UpdateChecker.compareVersions(currentVersion, response.getVersion());

                if(res < 0) {
                    // show the update snackbar again only once the minimum interval since it was last shown has passed.
	                String lastShown = IOHelper.getSharedPreferences("app_update_last_shown_time", "0");
                    // The default "0" turns the difference into the current epoch time, which
                    // always exceeds the interval, so the first offer is shown. If it was last
                    // shown at 1,000,000 ms and the time is now 50,000,000 ms, the 49,000,000 ms
                    // gap is under 86,400,000, so the offer is skipped.
                    if (System.currentTimeMillis() - Long.parseLong(lastShown) < UPDATE_OFFER_INTERVAL_MILLIS) {
                        return;
                    }
                	// The time is stored before the snackbar is built or shown, so the next offer
                	// waits a full interval even if this one never appears.
                	IOHelper.writeSharedPreferences("app_update_last_shown_time", System.currentTimeMillis() + "");

                	final Snackbar snackbar = Snackbar.make(findViewById(R.id.content_view),
                            ConfigHelper.localize("app_update_available"), Snackbar.LENGTH_LONG);
                	// The six-second duration replaces the LENGTH_LONG given to make.
                	snackbar.setDuration(6000);
                    snackbar.setAction(ConfigHelper.localize("app_update_action"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String whatsNewUrl = response.getUrl();
                            // The response URL is passed through NotificationHelper before it is
                            // checked.
                            whatsNewUrl = NotificationHelper.resolveUrl(whatsNewUrl);

                            // A URL ending in "apk" goes to UpdateService as a download, any other
                            // non-empty URL opens with ACTION_VIEW, and an empty one does nothing.
                            if (!ConvertHelper.isEmpty(whatsNewUrl) && whatsNewUrl.endsWith("apk")) {
                                Intent intent = new Intent(ABActivity.this, UpdateService.class);
                                intent.putExtra(UpdateService.URL_EXTRA, whatsNewUrl);
                                startService(intent);
                                Toast.makeText(ABActivity.this, "Download started.", Toast.LENGTH_LONG).show();
                            } else if (!ConvertHelper.isEmpty(whatsNewUrl)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(whatsNewUrl));
                                startActivity(intent);
                            }
                        }
                    });
                	// The snackbar is shown three seconds later on the handler. The runnable
                	// captures the same snackbar instance that the action was attached to.
                	handler.postDelayed(new Runnable() {
                        @Override public void run() {
                        	snackbar.show();
                        }
                    }, 3000);
                }


            }
        });
    }

	/**
	 * Returns the navigation header font.
	 *
	 * @return {@link android.graphics.Typeface} navigation header font
	 */
	public static Typeface getTypeFace() {
		try {
			// Only on exactly API level 21 is null returned, so setTypeFace leaves the default
			// fonts there.
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
				return null;
			}
			// When the globalHeaderFontName setting exists, the font is read from the external
			// directory as that name plus ".ttf"; "Header" becomes "Header.ttf". If the file is
			// missing, the cache stays null and the next call tries again. Without the setting,
			// the bundled Helvetica asset is used.
			if (Session.getInstance().getConfig().getSettings().getExtraSettings().containsKey("globalHeaderFontName")) {
				// The static cache is never cleared in this class, so a font loaded once is kept
				// for the life of the process.
				if (headerTypeface == null) {
					File d = new File(IOHelper.getExternalDirectory());
					File f = new File(d, Session.getInstance().getConfig().getSettings().getExtraSettings().get("globalHeaderFontName") + ".ttf");
					if (f.exists()) {
						headerTypeface = Typeface.createFromFile(f.getAbsolutePath());
					}
				}
			} else {
				if (headerTypeface == null) {
					headerTypeface = Typeface.createFromAsset(Session.getInstance().getApplicationContext().getAssets(), "fonts/Helvetica Neue Interface.ttf");
				}
			}
		} catch (RuntimeException e) {
			// Runtime failures, such as a missing asset, are only logged, and whatever is cached,
			// possibly null, is returned.
			Log.e("ABActivity", e.getMessage(), e);
		}
		return headerTypeface;
	}

	/**
	 * Sets the header font on every text below the group.
	 */
	public void setTypeFace(ViewGroup group) {
		Typeface tf = getTypeFace();
		if (tf != null) {
			applyTypeface(group, tf);
		}
	}

	/**
	 * Walks the view tree depth-first and sets the typeface on every TextView, including
	 * subclasses such as buttons. Groups are recursed into child by child.
	 */
	public void applyTypeface (View v, Typeface typeface) {
		if (v instanceof TextView)
		{
			((TextView)v).setTypeface(typeface);
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0 ; i< ((ViewGroup)v).getChildCount() ; i++)
			{
				applyTypeface(((ViewGroup)v).getChildAt(i), typeface);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the update snackbar (support design) reads the AppCompat attributes the Holo theme lacks
		getTheme().applyStyle(R.style.Theme_AppCompat_Light_DarkActionBar, false);
		
		setContentView(R.layout.dualpane);
		// Registers this instance with ABApplication as the main activity.
		ABApplication.setMainActivity(this);
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	
	@Override
	protected void onDestroy() {
		// Before super.onDestroy, while the view can still be found, loading is stopped and
		// WebView.onPause is called by reflection. Lookup or invocation failures are only logged.
		WebView web = (WebView)findViewById(R.id.webview);
		
		if (web != null) {
			web.stopLoading();
			
			try{
				Class<?> c = Class.forName("android.webkit.WebView");
				Method m = c.getMethod("onPause", (Class<?>[]) null);
				m.invoke(web, (Object[])null);
			}catch (ClassNotFoundException e) {
				Log.e("ABActivity", e.getMessage(), e);
			}catch (NoSuchMethodException e) {
				Log.e("ABActivity", e.getMessage(), e);
			}catch (InvocationTargetException e) {
				Log.e("ABActivity", e.getMessage(), e);
			}catch (IllegalAccessException e) {
				Log.e("ABActivity", e.getMessage(), e);
			}
		}
		
		super.onDestroy();

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String link = null;
		Bundle bun = intent.getExtras();
		if (bun != null) {
			link = bun.getString("link");
		}
		if (link != null) {
			// The activity intent is cleared so that onResume, which follows onNewIntent, does not
			// handle the same link a second time.
			setIntent(null);
			// Links are handled in place only when the config is loaded and images are present.
			// Otherwise SplashActivity starts with NEW_TASK and CLEAR_TOP, receives the link, and
			// this activity finishes.
			if (Session.getInstance().isConfigAlreadyLoaded() && ImageStatic.getInstance().getImageCount() != 0) {
				ActionHandler.getInstance().handleAction(this, null, link);
			} else {
				Intent i = new Intent(getApplicationContext(), SplashActivity.class);
				i.putExtra("link", link);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// If user is trying to get back into an app but his page selection is empty
		if (Session.getInstance().getCurrentModule() == null) {
			// With no current module, the default intent is started and this screen is closed.
			startActivity(IntentFactory.getDefaultIntent());
			finish();
		} else if ("notes".equalsIgnoreCase(Session.getInstance().getCurrentModule().getModuleType())) {
			populate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkForAppUpdate();


		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// The module is built only when no navigation fragment is attached to this activity yet.
		if (ActionBarBuilder.getInstance().getNavigationFragment(this) == null) {
			populate();
		}

		String link = null;
		Intent i = getIntent();
		if (i != null) {
			// The intent is consumed here, so later resumes see null and the link is acted on
			// once.
			setIntent(null);
			Bundle b = i.getExtras();
			String intentUri = null;
			if (b != null) {
				intentUri = b.getString("INTENT_URI");
			}
			// a link is only handled here when no INTENT_URI extra is present
			if (intentUri == null && b != null) {
				link = b.getString("link");
			}
			if (link != null) {
				// Routes the link the same way onNewIntent does.
				if (Session.getInstance().isConfigAlreadyLoaded() && ImageStatic.getInstance().getImageCount() != 0) {
					ActionHandler.getInstance().handleAction(this, null, link);
				} else {
					Intent itent2 = new Intent(getApplicationContext(), SplashActivity.class);
					itent2.putExtra("link", link);
					itent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(itent2);
					finish();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset on every start so the next populate call builds the module again.
		populated = false;
		
		// reload the webview when it comes back into view.
		WebView web = (WebView) findViewById(R.id.webview);
		if (web != null) {
			web.reload();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		ABApplication application = (ABApplication) getApplication();
		// Playing media held by ABApplication is paused whenever the screen stops.
		if (application.isMediaPlaying()) {
			application.pauseMedia();
		}
	}

	@Override
	public void setContentView(int layoutResourceId) {
		super.setContentView(layoutResourceId);

	}
	


	public void populate() {
		// never load content if config is not present.
		if (Session.getInstance().isConfigAlreadyLoaded() == false) {
			Log.e("ABActivity", "CONFIG_NOT_LOADED_ON_POPULATE : " + ABActivity.class.getName());
			// The process is ended, so nothing below runs without a loaded config.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
		if (populated) {
			return;
		}
		// The flag is set before building, so a failed build that throws ABSystemException is not
		// retried until the next onStart.
		populated = true;
		try {
			ModuleBuilder.getInstance().build(this, false);
		} catch (ABSystemException e) {
			Log.e("ABActivity", e.getMessage(), e);
		}
		// The typeface is applied after building, so the views the module just created are
		// covered.
		setTypeFace((ViewGroup) this.getWindow().findViewById(android.R.id.content));
	}
}
