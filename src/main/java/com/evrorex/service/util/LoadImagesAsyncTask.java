/*
 * Fetches one bitmap off the UI thread and shows it in an ImageView. doInBackground takes a single
 * string and passes it to getImage. A string that is not a URL is treated as a name in the
 * ImageStatic registry; a URL is looked up in ABImageCache or downloaded through HttpClientHelper,
 * falling back to a default drawable resource. onPostExecute then sets the bitmap, or hides the
 * view when there is none. getRoundedBitmap is a static helper that crops an image to a centred
 * square with rounded corners.
 */
package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.evrorex.ui.framework.BaseActivity;

/**
 * Class that the loads images and sets into the imageview.
 */
public class LoadImagesAsyncTask extends AsyncTask<String, Integer, Bitmap> {

	private ImageView imView;
	private int defaultImageResource;
	private boolean largeImages;
	private BaseActivity activity;
	/**
	 * Corner radius in pixels; 0 or less leaves downloaded images unrounded.
	 */
	private int cornerRadius = 0;

	/*
	 * Constructor
	 */

	public LoadImagesAsyncTask(BaseActivity baseActivity, ImageView imView,
			int defaultImageResource, int cornerRadius, boolean largeImages) {
		this.imView = imView;
		this.defaultImageResource = defaultImageResource;
		this.largeImages = largeImages;
		this.activity = baseActivity;
		this.cornerRadius = cornerRadius;
	}

	@Override
	protected void onPreExecute() {
	}

	/* using cache to get images. */

	/**
	 * Synchronized to reduce simultaneous calls to fetch image
	 * 
	 * @param messageBody
	 * @return bitmap
	 */
	public synchronized Bitmap getImage(String messageBody) {
		Bitmap bm = null;
		if (messageBody != null) {
			if (!URLUtil.isValidUrl(messageBody)) {
				try {
					bm = ImageStatic.getInstance().getImage(messageBody, activity);
				} catch (Exception e) {

				}
			} else {
				bm = null;
				try {
					try {
						bm = ABImageCache.getInstance().get(messageBody);
						if (bm == null) {
							bm = HttpClientHelper.getInstance().getImage(messageBody);

							// The default resource is used only when its id is positive. It is
							// never cached, so each failed URL download decodes it again.
							if (bm == null) {
								if (this.defaultImageResource > 0) {
									bm = BitmapFactory.decodeResource(imView.getResources(), defaultImageResource);
								}
							} else {
								// Rounding happens before caching, so the cache holds the rounded
								// copy and later hits need no more work.
								if (cornerRadius > 0 ) {
									bm = getRoundedBitmap(bm, cornerRadius, 0xFF424242);
								}
								ABImageCache.getInstance().put(bm, messageBody, !largeImages);
							}
						}

					} catch (Exception e) {
						// Any exception in the cache lookup or the download also falls back to the
						// default resource. If decoding that resource fails too, the outer handler
						// logs its id.
						if (this.defaultImageResource > 0) {
							bm = BitmapFactory.decodeResource(imView.getResources(), defaultImageResource);
						}
					}
				} catch (Exception e) {
					Log.e(LogHelper.getLog(), "Default Image not found:" + this.defaultImageResource);
				}
			}
		}
		return bm;
	}

	public static Bitmap getRoundedBitmap(Bitmap bitmap, int pixels, int color) { 
		Bitmap inpBitmap = bitmap;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The output side is the shorter side of the input, so a 200x100 image gives a 100x100
		// output.
		if (width > height) {
			width = height;
		} else {
			height = width; 
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect inSrcRect = null; 
		// inSrcRect is the centred square of the input: (50, 0, 150, 100) for a 200x100 image, and
		// (0, 50, 100, 150) for a 100x200 image.
		if (inpBitmap.getWidth() <=inpBitmap.getHeight()) {
			inSrcRect = new Rect(0, inpBitmap.getHeight() / 2 - inpBitmap.getWidth() / 2, 0 + inpBitmap.getWidth(), inpBitmap.getHeight()/2 - inpBitmap.getWidth() / 2 + inpBitmap.getWidth()); 
		}
		else {
			inSrcRect = new Rect(inpBitmap.getWidth() / 2 - inpBitmap.getHeight() / 2, 0, inpBitmap.getWidth()/2 - inpBitmap.getHeight() / 2 + inpBitmap.getHeight(), 0 + inpBitmap.getHeight()); 
		}
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The rounded rectangle is drawn in an opaque colour first. With SRC_IN, the bitmap is
		// then kept only where that shape has alpha, so the corners stay transparent and the
		// colour itself does not show.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(inpBitmap, inSrcRect, rect, paint);
		return output;
	}

	/**
	 * Return image after getting from cache
	 */
	@Override
	protected Bitmap doInBackground(String... args) {
		// Exactly one argument is expected; any other count is logged and yields null.
		if (args.length != 1) {
			Log.e(LogHelper.getLog(), "Only ImageURL required");
			return null;
		}
		return getImage(args[0]);
	}

	/**
	 * After getting image from cache and then set that to imageview
	 */
	@Override
	protected void onPostExecute(final Bitmap bm) {
		try {
			// A missing or recycled bitmap hides the view instead of leaving an old image visible;
			// exceptions here are dropped.
			if (bm == null || imView == null || bm.isRecycled()) {
				imView.setVisibility(View.INVISIBLE);
			} else {
				imView.setImageBitmap(bm);

			}
		} catch (Exception e) {
		}
	}
}
