/*
 * Shows a unit as a single tappable ImageView. A remote unitId is downloaded and decoded in a
 * background task and shown from its post-execute step; any other value is read at once as a
 * static image. Both paths end in show, which reports failure for a missing bitmap or container
 * and success otherwise.
 */
package com.evrorex.ui.builder.ads.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.ui.builder.ads.AdEventDelegate;
import com.evrorex.ui.builder.ads.AdRenderer;
import com.evrorex.ui.builder.module.ActionHandler;
import com.evrorex.ui.framework.BaseActivity;

/**
 * The app's own image ad: the unit's unitId names a config image, or is an http(s) URL of one. A
 * tap reports a click, closes the ad and runs the unit's actionUrl. In an interstitial zone the
 * app's close button is asked for.
 */
public class ImageRenderer implements AdRenderer {

	@Override
	public void render(final BaseActivity baseActivity, final ViewGroup container, final AdZone adZone, final AdUnit adUnit, final AdEventDelegate delegate) {
		final String source = adUnit == null ? null : adUnit.getUnitId();
		// A null unit or a blank unitId fails at once without touching the container.
		if (source == null || source.trim().length() == 0) {
			fail(delegate);
			return;
		}

		if (source.startsWith("http://") || source.startsWith("https://")) {
			new InlineAsyncTask() {
				@Override
				protected Object doInBackground(Void... params) {
					try {
						byte[] data = IOHelper.download(source, null);
						return BitmapFactory.decodeByteArray(data, 0, data.length);
					} catch (Exception e) {
						// Download or decode errors become a null bitmap, which show turns into a
						// failure.
						return null;
					}
				}

				@Override
				protected void onPostExecute(Object result) {
					show(baseActivity, container, adZone, adUnit, (Bitmap) result, delegate);
				}
			}.execute();
		} else {
			show(baseActivity, container, adZone, adUnit, ImageStatic.getInstance().getOptimizedImage(source, baseActivity), delegate);
		}
	}

	protected void show(final BaseActivity baseActivity, ViewGroup container, AdZone adZone, final AdUnit adUnit, Bitmap bitmap, final AdEventDelegate delegate) {
		if (bitmap == null || container == null) {
			fail(delegate);
			return;
		}

		ImageView imageView = new ImageView(baseActivity);
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		imageView.setContentDescription(adUnit.getTitle());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				isInterstitial(adZone) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					// The ad reports click and dismiss before its action runs.
					delegate.click();
					delegate.dismiss();
				}
				ActionHandler.getInstance().handleAction(baseActivity, null, toAction(adUnit.getActionUrl()));
			}
		});

		// Earlier content of the container is replaced.
		container.removeAllViews();
		container.addView(imageView);
		if (delegate != null) {
			delegate.success(isInterstitial(adZone));
		}
	}

	/**
	 * A plain http(s) link opens in the browser; any other action runs as it is.
	 */
	static String toAction(String url) {
		// An http or https link in any letter case is wrapped as the launchExternalBrowser action
		// with the link URL-encoded; null and other schemes pass through unchanged.
		return url != null && url.matches("(?i)https?://.*") ? "evrorex://launchExternalBrowser/" + ABUrlEncoder.encode(url) : url;
	}

	static boolean isInterstitial(AdZone adZone) {
		// A zone key ending in "interstitial" in any case, such as "launchInterstitial", counts; a
		// null zone or key does not.
		return adZone != null && adZone.getZoneKey() != null && adZone.getZoneKey().toLowerCase().endsWith("interstitial");
	}

	private static void fail(AdEventDelegate delegate) {
		if (delegate != null) {
			delegate.failure();
		}
	}
}
