/*
 * Shows a full-screen splash image, then on each resume checks Play services and asks an update
 * endpoint whether this build may run before loading starts. The update callback either blocks
 * with a dialog (device OS too old, or a mandatory update) or calls the Continuation, which starts
 * a SplashAsyncTask seeded with an incoming link. The running task is held in a static weak
 * reference so that configuration changes can forward orientation handling to it and onStop can
 * cancel it. A later onResume starts a fresh task when the held one is gone or cancelled.
 */
package com.evrorex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrorex.NotificationHelper;
import com.evrorex.R;
import com.evrorex.service.play.GooglePlayHelper;
import com.evrorex.service.update.UpdateService;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.UpdateChecker;
import com.evrorex.service.util.UpdateChecker.UpdateCallback;
import com.evrorex.service.util.UpdateChecker.UpdateCheckResponse;
import com.evrorex.service.util.UpdateChecker.UpdateRequest;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.ConfigHelper;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity
{
	private ImageView splashView;
	
	/**
	 * Static so it is shared across activity instances; being weak, get() may return null once the
	 * task is collected, so every reader checks it.
	 */
	private static WeakReference<SplashAsyncTask> loadTaskRef;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(loadTaskRef != null && loadTaskRef.get() != null)
		{
			// Forwards the rotation to the running task; with no live task, nothing happens.
			loadTaskRef.get().handleOrientation();
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		
		splashView = (ImageView) findViewById(R.id.splash_layout);

		// Finishes the previously registered main activity so that the splash is the only one left
		// running.
		Activity last = ABApplication.getMainActivity();
		if(last != null)
		{
			last.finish();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Each view is cleared in its own try block, so a missing splash image does not stop the
		// container from being emptied.
		try
		{
			ImageView imageView = (ImageView) findViewById(R.id.splash_layout);
			imageView.setImageBitmap(null);
		}
		catch(NullPointerException npe)
		{
			String npeMessage = "SplashContainer null pointer exception | ERROR : " + npe.getMessage();
		}
		try
		{
			LinearLayout mainContainer = (LinearLayout) findViewById(R.id.splash_container);
			mainContainer.removeAllViews();
		}
		catch(NullPointerException npe)
		{
			String npeMessage = "SplashContainer null pointer exception | ERROR : " + npe.getMessage();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// shows Play services' own error dialog when they are missing
		GooglePlayHelper.getInstance().checkPlayServices(this);
		
		// Loading waits for the update check; since onResume repeats on every return to the
		// activity, the check repeats too, and startLoadTask guards against a second task.
		checkForUpdate(new Continuation() {
			@Override
			public void onContinue()
			{
				startLoadTask();
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		applySplashImage();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// After this cancel, the isCancelled test in startLoadTask lets the next onResume start a
		// new task.
		cancelLoadTask();
	}

	private void checkForUpdate(final Continuation continuation)
	{
		PackageInfo packageInfo;
		
		try
		{
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			// Without package info the update check is skipped and loading goes ahead.
			continuation.onContinue();
			return;
		}

		String bundleId = getPackageName();
		String version = packageInfo.versionName;
		String platform = "android";
		String type = "appstore";
		String osVersion = Build.VERSION.SDK_INT + "";
		String appId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		UpdateRequest req = new UpdateRequest();
		req.setBaseUrl(getString(R.string.global_api_base));
		req.setBundleId(bundleId);
		req.setVersion2(version);
		req.setPlatform(platform);
		req.setType(type);
		req.setOsVersion(osVersion);
		req.setAppId(appId);
		
		UpdateChecker.checkForUpdate(
			req,
			new UpdateCallback() {

				@Override
				public void onNoUpdate()
				{
					continuation.onContinue();
				}

				@Override
				public void onUpdateFound(final UpdateCheckResponse response)
				{
					int myVer = Build.VERSION.SDK_INT;
					// An empty minimum leaves 0, so every device passes; for example a minimum of
					// "21" on SDK 19 gives 19 < 21 and shows the OS dialog.
					int minOSVer = 0;
					if(!ConvertHelper.isEmpty(response.getMinOsVersion()))
						minOSVer = Integer.parseInt(response.getMinOsVersion());

					// The OS check comes first, so a device that is too old is never offered the
					// download.
					if (myVer < minOSVer)
					{
						Dialog dialog = new AlertDialog.Builder(SplashActivity.this)
						.setMessage(ConfigHelper.localize("os_update_required"))
						.setCancelable(false)
						.setPositiveButton(ConfigHelper.localize("alert_ok"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int w) 
							{
								// Finishes without calling the continuation, so nothing is loaded.
								finish();		
							}

						}).create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
					}
					else if(response.isMandatory())
					{
						Dialog dialog = new AlertDialog.Builder(SplashActivity.this)
						.setMessage(ConfigHelper.localize("app_version_required"))
						.setCancelable(false)
						.setPositiveButton(ConfigHelper.localize("alert_ok"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int w) 
							{
								String DownloadUrl = NotificationHelper.resolveUrl(response.getUrl());
								
								if(ConvertHelper.isEmpty(DownloadUrl) || (!DownloadUrl.endsWith(".apk")))
								{
									// Not an APK link, open it with a viewer
									if(!ConvertHelper.isEmpty(DownloadUrl))
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DownloadUrl));
										startActivity(intent);
										// Returns without finishing, so the splash stays behind
										// the viewer; on coming back, onResume runs the check
										// again and the dialog reappears.
										return;
									}
									finish();
								}
								else
								{
									// Valid URL, go ahead and auto-download
									Intent intent = new Intent(SplashActivity.this, UpdateService.class);
									intent.putExtra(UpdateService.URL_EXTRA, DownloadUrl);
									startService(intent);
									Toast.makeText(SplashActivity.this, "Download started.", Toast.LENGTH_LONG).show();
									finish();
								}
							}

						}).create();
						dialog.setCanceledOnTouchOutside(false);
						applySplashImage();
						dialog.show();
					}
					else /* not mandatory */
					{
						// A non-mandatory update is treated like no update: no prompt is shown.
						continuation.onContinue();
					}
				}
			});
	}

	private void applySplashImage()
	{
		int id = getSplashImageResId();
		Drawable background = getResources().getDrawable(id);

		splashView.setImageDrawable(background);
	}
	
	private void startLoadTask()
	{
		Uri initialUri = Uri.parse("");
		if(getIntent() != null)
		{
			// Sources are tried in order, intent data, then the "link" extra, then the pending
			// link, each only while the result is still null.
			initialUri = getIntent().getData();
			if(initialUri == null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("link"))
			{
				String link = getIntent().getStringExtra("link");
				initialUri = Uri.parse(link);
			}
			if(initialUri == null && ABApplication.getPendingLink() != null && ABApplication.getPendingLink().trim().length() > 0)
			{
				initialUri = Uri.parse(ABApplication.getPendingLink());
			}
		}
		
		// The pending link is consumed here; the blank check above ignores the reset value on the
		// next start.
		ABApplication.setPendingLink("");

		// Prevents a duplicate task when onResume runs again while one is still running.
		if (loadTaskRef == null || loadTaskRef.get() == null || loadTaskRef.get().isCancelled())
		{
			SplashAsyncTask loadTaskNew = new SplashAsyncTask(this, initialUri);
			setSplashTask(loadTaskNew);
			
			// The thread pool executor keeps the task from queuing behind other AsyncTasks on the
			// default serial executor.
			loadTaskNew.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}

	/**
	 * Keeps the running splash task for orientation changes; null once it has routed on.
	 */
	public static void setSplashTask(SplashAsyncTask task)
	{
		loadTaskRef = task == null ? null : new WeakReference<SplashAsyncTask>(task);
	}
	
	public int getSplashImageResId()
	{
		String packageName = getPackageName();
		// getIdentifier returns 0 when no drawable has that name.
		int resId_portrait = getResources().getIdentifier("defaultsplash", "drawable", packageName);
		int resId_landscape = getResources().getIdentifier("defaultsplash_landscape", "drawable", packageName);
		
		// The landscape image is used only when it exists; otherwise the portrait image is shown
		// in every orientation.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && resId_landscape != 0) return resId_landscape;
		
		return resId_portrait;
	}

	public void cancelLoadTask()
	{
		if(loadTaskRef != null && loadTaskRef.get() != null)
		{
			SplashAsyncTask task = loadTaskRef.get();
			// true interrupts the worker thread if the task is already running.
			task.cancel(true);
		}
	}
	
	/**
	 * Lets checkForUpdate resume the splash flow from the asynchronous callback, or from its own
	 * early exit.
	 */
	private interface Continuation {
		public void onContinue();
	}
}
