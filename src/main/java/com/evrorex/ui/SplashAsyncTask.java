/*
 * Shows a splash image over the splash activity while configuration loads, then sends the user on.
 * onPreExecute refreshes config and shows the bundled default splash. After the opt-out check it
 * starts a ConfigAsyncTask, whose status messages reach the screen through publishProgress with
 * the MARKER array. doInBackground polls once a second and, once config and packages are loaded,
 * publishes each configured splash screen in turn for its display time; onProgressUpdate decodes,
 * caches and fits those images. When the sequence and the config task are both done, onPostExecute
 * recycles bitmaps and shows an error dialog, the login screen or the interstitial route.
 */
package com.evrorex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.SplashScreens;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.feedoptout.OptOutAction;
import com.evrorex.ui.feedoptout.OptOutHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.framework.SessionConfigHelper;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.HomeRouter;
import com.evrorex.ui.helper.NotificationDelegate;
import com.evrorex.ui.helper.NotificationHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SplashAsyncTask extends AsyncTask<String, SplashScreens, Integer> {
	/**
	 * Published when the config lists no splash screens; its zero length sends onProgressUpdate to
	 * the default splash.
	 */
	private static final SplashScreens[] NONE = new SplashScreens[0];
	// passed by reference to signal a status text update only
	private static SplashScreens[] MARKER = new SplashScreens[0];
	private ImageView splashLayout;
	// activity that contains the splash screen
	private BaseActivity activity;
	
	/**
	 * Status text for the progress indicator; it starts as the localized loading message and is
	 * replaced by each config notification.
	 */
	private String currentState = "";
	
	/**
	 * Every decoded splash bitmap, kept so onPostExecute can recycle them.
	 */
	private HashSet<Bitmap> bitmaps = new HashSet<Bitmap>();
	
	private static final String PORTRAIT="portrait";
	private static final String LANDSCAPE="landscape";
	
	/**
	 * Stays null until the opt-out callback runs runSplashSequence; doInBackground can only return
	 * through its finished branch once this is set and loaded.
	 */
	private ConfigAsyncTask configAsyncTask = null;

	private Uri intentUri = null;
	/**
	 * Splash last shown from config; null means the default splash is up, which handleOrientation
	 * relies on.
	 */
	private SplashScreens currentSplash=null;
	
	/**
	 * Decoded splash images keyed by file name, then by PORTRAIT or LANDSCAPE; a file with no
	 * images still gets an empty inner map, so it is not decoded again.
	 */
	private HashMap<String, HashMap<String, BitmapDrawable>> drawables = 
			new HashMap<String, HashMap<String, BitmapDrawable>>();
	
	public SplashAsyncTask(BaseActivity activity, Uri intentUri) {
		this.activity = activity;
		currentState = ConfigHelper.localize("loading_message");
		this.intentUri = intentUri;
	}
	
	public BaseActivity getActivity() {
		return activity;
	}
	
	/**
	 * The splash view must be looked up before showDefaultSplash, which sets its image and matrix.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		
		// because it requires a context, it must be done on the UI thread
		splashLayout = (ImageView)getActivity().findViewById(R.id.splash_layout);
		
		
		try {
			SessionConfigHelper.updateConfig(getActivity(), false, null, null);
		} catch (ABSystemException e1) {
			Log.e("updateConfig", e1.getMessage(), e1);
		}

		showDefaultSplash();
		
		// The config task starts only from this callback, so the polling in doInBackground keeps
		// waiting until the opt-out answer arrives.
		OptOutHelper.verifyOptOut(getActivity(), new OptOutAction() {
			
			@Override
			public void execute(boolean optOut) {
				runSplashSequence(optOut);	
				
			}
		}); 	

	}
	
	/**
	 * Shows the current status text and starts the config task; each of its notifications stores
	 * the message and publishes MARKER, so onProgressUpdate only refreshes the text.
	 */
	public void runSplashSequence(boolean optOut) {
		// because it requires a context, it must be done on the UI thread
		TextView progressIndicator = (TextView) getActivity().findViewById(R.id.progress_indicator);	
		if(progressIndicator != null) {
			progressIndicator.setText(currentState);
		}
		
		configAsyncTask = new ConfigAsyncTask(getActivity(), false, optOut, new NotificationDelegate() {

			@Override
			public void notify(String message) {
				updateStatus(message);
				publishProgress(MARKER);
			}
			
		});
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the config task would
		// queue behind this task, which waits on it; the thread pool lets both run together.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			configAsyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, new String[] {});
		else 
			configAsyncTask.execute(new String[] {});
		
	}
	
	/**
	 * Returns only after config and packages are loaded, the config task has finished and every
	 * splash has had its time. Each screen is published once, when the index changes, and the
	 * index advances once more than getSecondsToDisplay seconds have passed. With two 3-second
	 * screens, screen 0 shows, screen 1 follows on the first tick past 3000 ms, then shown becomes
	 * true and a later tick returns. An interrupted sleep is logged and the loop goes on.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		int splashIndex = 0;
		
		int currentSplashIndex = -1;
		long millis = 0;
		boolean shown = false;
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Log.e("SplashAsyncTask", ex.getMessage(), ex);
			}
			if(Session.getInstance().isConfigAlreadyLoaded()
					&& Session.getInstance().isPackagesLoaded() 
					&& (configAsyncTask==null || configAsyncTask.isLoaded())) {				
				if(configAsyncTask != null && configAsyncTask.isLoaded() && shown) {
					//Start new activity
					return null;
				} else {
					List<SplashScreens> splashScreens = Session.getInstance().getConfig().getSettings().getSplashScreens();					
					// With no configured screens, NONE is published so the default splash shows,
					// and the task ends on this tick.
					if(splashScreens.size() == 0) {
						publishProgress(NONE);
						return null;
					}
					if(splashIndex != -1 && splashIndex < splashScreens.size()) {
						SplashScreens splashScreen = splashScreens.get(splashIndex);
						
						if(currentSplashIndex != splashIndex) {
							millis = System.currentTimeMillis();
							publishProgress(splashScreen);	
							currentSplashIndex = splashIndex;
						}
						if((System.currentTimeMillis() - millis) > (splashScreen.getSecondsToDisplay() * 1000)) {
							splashIndex++;
							if(splashIndex >= splashScreens.size()) {
								shown = true;
							}
						}
					}					
				}				
			}
		}
	}
	
	/**
	 * Runs on the UI thread. A MARKER call skips the image work, and an empty or null array shows
	 * the default splash. Otherwise the first screen's images are loaded once, the landscape image
	 * is used when ABApplication reports landscape and one exists, and the image is fitted and
	 * shown. The status text is refreshed in every case.
	 */
	@Override
	protected void onProgressUpdate(SplashScreens... splashScreen) {
		super.onProgressUpdate(splashScreen);

		if (MARKER != splashScreen) {
			if (splashScreen != null && splashScreen.length != 0) {
				String fileName = splashScreen[0].getFileName();
				HashMap<String, BitmapDrawable> drawableMap = null;
				if(!drawables.containsKey(fileName)) {
					Bitmap bm = ImageStatic.getInstance().getImage(fileName, getActivity());
					drawableMap = new HashMap<String, BitmapDrawable>();
					if(bm != null) {
						drawableMap.put(PORTRAIT, new BitmapDrawable(null, bm));
						bitmaps.add(bm);
					}					
					// The landscape name replaces every dot, so "splash.png" becomes
					// "splash_landscape.png".
					bm = ImageStatic.getInstance().getImage(fileName.replace(".", "_landscape."), getActivity());
					if(bm != null) {
						drawableMap.put(LANDSCAPE, new BitmapDrawable( null, bm));
						bitmaps.add(bm);
					}
					
					drawables.put(fileName, drawableMap);
				} else {
					drawableMap = drawables.get(fileName);
				}
				Drawable drawable = null;
				if(drawableMap != null && drawableMap.size() > 0) {					
					if(drawable == null) {
						drawable = drawableMap.get(PORTRAIT);
						
						if(ABApplication.isLandscape() && drawableMap.containsKey(LANDSCAPE)) {
							drawable = drawableMap.get(LANDSCAPE);
						} 
						
						if(drawable != null) {
							currentSplash = splashScreen[0];
							calculateMatrix(drawable);
							splashLayout.setImageDrawable(drawable);
						}
					}
				}
			} else {
				showDefaultSplash();
			}
		}

		TextView progressIndicator = (TextView) getActivity().findViewById(R.id.progress_indicator);	
		if (progressIndicator != null) {
			progressIndicator.setText(currentState);
		}
	}
	
	/**
	 * Scales the image to fit the display's pixel size, keeping its aspect ratio and centring it.
	 * For a 1000x500 image on a 1080x1920 display the scale is min(1.08, 3.84) = 1.08, giving
	 * 1080x540 placed 690 pixels down. Any failure is only logged.
	 */
	private void calculateMatrix(Drawable d) {
		try {
			Display display = getActivity().getWindowManager().getDefaultDisplay();
	    	DisplayMetrics outMetrics = new DisplayMetrics();
	    	display.getMetrics(outMetrics);
			int width = outMetrics.widthPixels;
			int height = outMetrics.heightPixels;
			Matrix m = splashLayout.getImageMatrix();
	        RectF drawableRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	        RectF viewRect = new RectF(0, 0, width,height);
	        m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
	        
    	  
	        splashLayout.setImageMatrix(m);
	        d.setBounds(0, 0, width, height);	
		} catch(Throwable t) {
			Log.e("SplashAsyncTask", t.getMessage(), t);
		}
		
		
        
	}
	
	/**
	 * Reapplies the image after a rotation, reading orientation from the application resources.
	 * The default splash is reselected when no configured splash has been shown; a configured one
	 * stays portrait when it has no landscape image.
	 */
	public void handleOrientation() {
		if(currentSplash == null) {
			this.showDefaultSplash();
		} else if(splashLayout != null) {
			Drawable drawable = null;
			HashMap<String, BitmapDrawable> drawableMap = drawables.get(currentSplash.getFileName());
			if(drawableMap != null && drawableMap.size() > 0) {
				drawable = drawableMap.get(PORTRAIT);
				if(Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					Drawable landscape = drawableMap.get(LANDSCAPE);
					if(landscape != null) {
						drawable = landscape;
					}					
				}
				if(drawable != null) {
					splashLayout.setImageDrawable(drawable);
					calculateMatrix(drawable);
				}
			}
		}
	}
	
	private void showDefaultSplash() {
		int resourceId = this.getResourceId();
		Drawable drawable = getActivity().getResources().getDrawable(resourceId);
		
		calculateMatrix(drawable);		
		splashLayout.setImageDrawable(drawable);
		
	}

	/**
	 * getIdentifier returns 0 for a missing resource, so the landscape drawable is used only when
	 * it exists, with the portrait one as fallback.
	 */
	private int getResourceId() {
		String packageName = Session.getInstance().getApplicationContext().getPackageName();
		int portraitId = Session.getInstance().getApplicationContext().getResources().getIdentifier
				("defaultsplash", "drawable", packageName);
		int landscapeId = Session.getInstance().getApplicationContext().getResources().getIdentifier
				("defaultsplash_landscape", "drawable", packageName);
		int resourceId = portraitId;
		if(Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(landscapeId > 0) {
				resourceId = landscapeId;
			}
		}
		
		return resourceId;
	}
	
	protected void updateStatus(String statusText) {	
		currentState = statusText;
	}

	/**
	 * Order matters: bitmaps are recycled first, then one of three exits is taken, then the task
	 * held by SplashActivity is cleared.
	 */
	@Override
	protected void onPostExecute(Integer test) {
		super.onPostExecute(test);
		
		// Bitmaps are recycled only when the action bar is not Holo and no error dialog is shown over the splash.
		if(!ActionBarBuilder.getInstance().isHolo()
				&& !(configAsyncTask != null && configAsyncTask.isCatastrope())) {
			for(Bitmap bitmap : bitmaps) {
				bitmap.recycle();
			}
		}
		
		//check to see if loading config file worked otherwise close the app
		if (configAsyncTask != null && configAsyncTask.isCatastrope()) {
			AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
			ad.setCancelable(false);
			ad.setMessage(ConfigHelper.localize("application_network_error")); 
			ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper
					.localize("button_ok_message"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					Process.killProcess(Process.myPid());
					System.exit(0);

					
				}
			});
			ad.show();
			
		} else if (Session.getInstance().getConfig().getSettings().getRequiresAuth() != null
				&& Session.getInstance().getConfig().getSettings().getRequiresAuth() 
				&& AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()) {
			// getRequiresAuth returns a Boolean that is null-checked before unboxing; login is
			// forced only when a login action exists and the user is not logged in.
			NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
			AuthHelper.showAuth(getActivity(), "login", "route:");			
		} else {
			// In all other cases the launch intent's Uri is handed on for routing.
			HomeRouter.routeToInterstitial(getActivity(), intentUri);
		}
		
		SplashActivity.setSplashTask(null);
	}
}
