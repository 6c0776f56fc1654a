package com.evrorex.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrorex.NotificationHelper;
import com.evrorex.iCamViewer.R;
import com.evrorex.platform.device.DeviceInfo;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.BookmarkInfo;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SyncBookmarkList;
import com.evrorex.service.mediaplayer.MediaPlayerManager;
import com.evrorex.service.update.UpdateService;
import com.evrorex.service.util.BitmapCache;
import com.evrorex.service.util.BookmarkStore;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ErrorLogger;
import com.evrorex.service.util.JsonMapper;
import com.evrorex.service.util.PreferenceUtils;
import com.evrorex.service.util.StringUtils;
import com.evrorex.service.util.UpdateChecker;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.FragmentNavigator;
import com.evrorex.ui.builders.tabs.ModuleUtils;
import com.evrorex.ui.fragments.ListFragment;
import com.evrorex.ui.fragments.ModuleFragment;
import com.evrorex.ui.fragments.NavigationFragment;
import com.evrorex.ui.fragments.PageFragment;
import com.evrorex.ui.framework.AppContext;
import com.evrorex.ui.framework.HomeIntentFactory;
import com.evrorex.ui.framework.NavigationListener;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ActivityHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.FragmentUtils;
import com.evrorex.ui.helpers.MessageUtils;
import com.evrorex.ui.helpers.OptOutCallback;
import com.evrorex.ui.helpers.OptOutHelper;
import com.evrorex.ui.navigation.ModuleNavigation;
import com.evrorex.ui.views.ViewHelper;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fasterxml.jackson.core.type.TypeReference;
import common.util.text.ListJoiner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ABActivity extends BaseActivity implements NavigationListener {

	/**
	 * Cached header typeface.
	 */
	private static Typeface headerTypeface;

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
        final String osVersion = Build.VERSION.SDK_INT + "";
        final String appId = DeviceInfo.getAppId();

        updateRequest.setBaseUrl(getString(R.string.global_api_base));
        updateRequest.setBundleId(packageName);
        updateRequest.setVersion2(currentVersion);
        updateRequest.setPlatform("android");
        updateRequest.setType("appstore");
        updateRequest.setOsVersion(osVersion);
        updateRequest.setAppId(appId);

        UpdateChecker.checkForUpdate(updateRequest, new UpdateChecker.UpdateCallback() {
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
	                String lastShown = PreferenceUtils.getString("app_update_last_shown_time", "0");
                    if (System.currentTimeMillis() - Long.parseLong(lastShown) < com.barteksc.pdfviewer.util.a_2.e) {
                        return;
                    }
                	PreferenceUtils.putString("app_update_last_shown_time", System.currentTimeMillis() + "");

                	final Snackbar snackbar = Snackbar.make(findViewById(R.id.content_view),
                            ConfigHelper.localize("app_update_available"), Snackbar.LENGTH_LONG);
                	snackbar.d(6000);
                    snackbar.setAction(ConfigHelper.localize("app_update_action"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String whatsNewUrl = response.getUrl();
                            whatsNewUrl = NotificationHelper.resolveUrl(whatsNewUrl);

                            if (!ListJoiner.isEmpty(whatsNewUrl) && whatsNewUrl.endsWith("apk")) {
                                Intent intent = new Intent(ABActivity.this, UpdateService.class);
                                intent.putExtra(UpdateService.URL_EXTRA, whatsNewUrl);
                                startService(intent);
                                Toast.makeText(ABActivity.this, "Download started.", Toast.LENGTH_LONG).show();
                            } else if (!ListJoiner.isEmpty(whatsNewUrl)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(whatsNewUrl));
                                startActivity(intent);
                            }
                        }
                    });
                	handler.postDelayed(new Runnable() {
                        @Override public void run() {
                        	snackbar.j();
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
	public static Typeface getHeaderTypeface() {
		try {
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
				return null;
			}
			if (AppContext.getInstance().getConfig().getSettings().getExtraSettings().containsKey("globalHeaderFontName")) {
				if (headerTypeface == null) {
					File d = new File(PreferenceUtils.getFilesPath());
					File f = new File(d, AppContext.getInstance().getConfig().getSettings().getExtraSettings().get("globalHeaderFontName") + ".ttf");
					if (f.exists()) {
						headerTypeface = Typeface.createFromFile(f.getAbsolutePath());
					}
				}
			} else {
				if (headerTypeface == null) {
					headerTypeface = Typeface.createFromAsset(AppContext.getInstance().getContext().getAssets(), "fonts/Helvetica Neue Interface.ttf");
				}
			}
		} catch (RuntimeException e) {
			ErrorLogger.logException(e);
		}
		return headerTypeface;
	}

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
	public boolean onEvent(String action, com.evrorex.service.config.transfer.Module module, Object model, String extraId) {
		boolean isConsumed = super.onEvent(action, module, model, extraId);

		if ("sync_bookmarks".equals(action)) {
			MessageUtils.showMessage(ConfigHelper.localize("merging_bookmarks_message"));
			ArrayList<Bookmark> localTemps = new ArrayList<Bookmark>();
			localTemps.addAll(BookmarkStore.getBookmarks());
			SyncBookmarkList result = null;
			try {
				result = JsonMapper.getMapper().readValue((String) model, new TypeReference<SyncBookmarkList>() {});
			} catch (IOException e) {
				Log.e("ABActivity", e.getMessage(), e);
			}

			// syncing server temps with local
			if (result != null && result.isSuccess()) {
				ArrayList<Bookmark> syncedList = new ArrayList<Bookmark>();
				for (BookmarkInfo srv : result.getBookmarks()) {
					syncedList.add(Bookmark.fromBookmarkInfo(srv));
				}
				for (Bookmark b : localTemps) {
					if (!b.getType().equals(BookmarkType.bookmark)) {
						syncedList.add(b);
					}
				}
				// pick up the feed id's from config, based on the content type of the server bookmarks.
				for (Bookmark b : syncedList) {
					if (b.getType().equals(BookmarkType.bookmark)) {
						for (SLFeedModel f : AppContext.getInstance().getConfig().getFeeds().values()) {
							String c = b.getContentType();
							String ct = f.getContentTypeString();
							if (!StringUtils.isNullOrEmpty(c) && c.equalsIgnoreCase(ct)) {
								b.setFeedId(f.getFeedId());
								break;
							}
						}
					}
				}
				BookmarkStore.saveBookmarks(syncedList);

				// refresh the current page
				FragmentNavigator.render(this, getNavigationFragment());
			}
		}

		return isConsumed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		ArrayList<com.evrorex.service.config.transfer.Module> modules = ModuleUtils.getTabModules(AppContext.getInstance().getConfig());
		int shownModules = 5;
		if (modules.size() <= shownModules) {
			shownModules = modules.size();
		}

		ModuleFragment fragment = getNavigationFragment();
		com.evrorex.service.config.transfer.Module m = null;
		if (fragment != null) {
			m = fragment.getModule();
		}
		while (m != null && m.getParent() != null) {
			m = m.getParent();
		}
		ModuleNavigation.selectModule(this, m);

		if (shownModules < 2) {
			return;
		}
		AHBottomNavigation b = (AHBottomNavigation)findViewById(R.id.bottom_navigation);
		for (int i = 0; i < shownModules; i++) {
			if (modules.get(i).equals(m)) {
				b.setCurrentItem(i, false);
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		findViewById(R.id.ad_container).setVisibility(View.GONE);

		ABApplication.refreshMetrics();

		if(AppContext.getInstance().getCurrentModule()!=null && "myPulse".equalsIgnoreCase(AppContext.getInstance().getCurrentModule().getRouteId())){

			populate();
		}
		
		Fragment fragment = FragmentUtils.getCurrentFragment(this);
		if (fragment instanceof PageFragment) {
			((PageFragment) fragment).refreshLayout(null);
		}

		View bgView = findViewById(R.id.background);
		if (bgView != null) {
			FragmentNavigator.applyBackground(bgView, this);
		}

		ViewHelper.applyScale(ViewHelper.getScale(), 0);

		FragmentUtils.applyPaneState(this, FragmentUtils.getPaneState(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ABApplication.refreshMetrics();
		c(1);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dualpane);
		
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	
	@Override
	protected void onDestroy() {
		WebView web = (WebView)findViewById(R.id.webview);
		
		if (web != null) {
			web.stopLoading();
			
			try{
				Class<?> c = Class.forName("android.webkit.WebView");
				Method m = c.getMethod("onPause", (Class<?>[]) null);
				m.invoke(web, (Object[])null);
			}catch (ClassNotFoundException e) {
				ErrorLogger.logFailure();
				e.getMessage();
			}catch (NoSuchMethodException e) {
				ErrorLogger.logFailure();
				e.getMessage();
			}catch (InvocationTargetException e) {
				ErrorLogger.logFailure();
				e.getMessage();
			}catch (IllegalAccessException e) {
				ErrorLogger.logFailure();
				e.getMessage();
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
			setIntent(null);
			if (AppContext.getInstance().isConfigLoaded() && BitmapCache.getInstance().size() != 0) {
				ActionHandler.getInstance().handleActionString(this, null, link);
			} else {
				Intent i = new Intent(getApplicationContext(), SplashActivity.class);
				i.putExtra("INTENT_URI", link);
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
		if (AppContext.getInstance().getCurrentModule() == null) {
			startActivity(HomeIntentFactory.createHomeIntent());
			finish();
		} else if ("notes".equalsIgnoreCase(AppContext.getInstance().getCurrentModule().getModuleType())) {
			populate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkForAppUpdate();


		if (!ABActivity.class.getName().toLowerCase().contains("authactivity")) {
			ABApplication.setCurrentActivity(this);
		}

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		if (FragmentUtils.getCurrentFragment(this) == null) {
			populate();
		}

		if (!(getNavigationFragment() instanceof ListFragment)) {
			ActivityHelper.onActivityResumed(this);
		}

		OptOutHelper.checkOptOut(this, new OptOutCallback() {
			@Override
			public void onResult(boolean optOut) {
				String val = "OptOut: " + optOut;
			}
		});

		String link = null;
		Intent i = getIntent();
		if (i != null) {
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
				if (AppContext.getInstance().isConfigLoaded() && BitmapCache.getInstance().size() != 0) {
					ActionHandler.getInstance().handleActionString(this, null, link);
				} else {
					Intent itent2 = new Intent(getApplicationContext(), SplashActivity.class);
					itent2.putExtra("INTENT_URI", link);
					itent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(itent2);
					finish();
				}
			}
		}
	}

	@Override
	public void onStart() {
		FragmentUtils.isInForeground = true;
		super.onStart();
		populated = false;
		
		// reload the webview when it comes back into view.
		WebView web = (WebView) findViewById(R.id.webview);
		if (web != null) {
			web.reload();
		}
		if (MediaPlayerManager.hasInstance()) {
			MediaPlayerManager.getInstance().restore();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (MediaPlayerManager.getInstance().isPlaying()) {
			MediaPlayerManager.getInstance().pause();
		}
	}

	@Override
	public void setContentView(int layoutResourceId) {
		super.setContentView(layoutResourceId);

	}
	


	public NavigationFragment getNavigationFragment() {
		FragmentManager fm = d();
		int count = fm.b();
		Fragment fragment = null;
		if (count < 1) {
			fragment = fm.findFragmentByTag("navigation_fragment");
		} else {
			String s = fm.b(count - 1).a();
			fragment = d().findFragmentByTag(s);
		}
		return (NavigationFragment)fragment;
	}

	public void populate() {
		// never load content if config is not present.
		if (AppContext.getInstance().isConfigLoaded() == false) {
			Log.e("ABActivity", "CONFIG_NOT_LOADED_ON_POPULATE : " + ABActivity.class.getName());
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
		if (populated) {
			return;
		}
		populated = true;
		FragmentNavigator.render(this, getNavigationFragment());
		Typeface tf = getHeaderTypeface();
		if (tf != null) {
			applyTypeface(this.getWindow().findViewById(android.R.id.content), tf);
		}
	}
}
