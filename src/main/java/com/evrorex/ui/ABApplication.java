package com.evrorex.ui;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * The app's process: hands its context to Session at start and holds the state that outlives a
 * screen (the home activity, the launch interstitial flag, the link waiting for the home screen).
 */
public class ABApplication extends Application {

	private static ABApplication instance;
	private static BaseActivity mainActivity;
	private static boolean showInterstitial = false;
	private static String pendingLink = "";

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Session.getInstance().setApplicationContext(this);
	}

	public static ABApplication getInstance() {
		return instance;
	}

	public static BaseActivity getMainActivity() {
		return mainActivity;
	}

	/** The home activity registers itself here when it is created. */
	public static void setMainActivity(BaseActivity activity) {
		mainActivity = activity;
	}

	public static boolean isShowInterstitial() {
		return showInterstitial;
	}

	public static void setShowInterstitial(boolean show) {
		showInterstitial = show;
	}

	public static String getPendingLink() {
		return pendingLink;
	}

	public static void setPendingLink(String link) {
		pendingLink = link;
	}

	public static boolean isLandscape() {
		return instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isPortrait() {
		return instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The diagonal of the screen in inches.
	 */
	public static double getScreenSize() {
		DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
		double width = metrics.widthPixels / metrics.xdpi;
		double height = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(width * width + height * height);
	}

	/**
	 * The side paddings of a module's content on wide screens, from its genericDictionary
	 * "leftPadding" and "rightPadding": x is the left one, y the right one.
	 */
	public static Point getPaddings(Modules module) {
		int left = 0;
		int right = 0;
		if (module != null && module.getGenericDictionary() != null) {
			left = ConvertHelper.stringToInt("" + module.getGenericDictionary().get("leftPadding"), 0);
			right = ConvertHelper.stringToInt("" + module.getGenericDictionary().get("rightPadding"), 0);
		}
		return new Point(left, right);
	}
}
