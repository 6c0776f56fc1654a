/*
 * Custom view that paints a floor map of exhibitor booths from an ExhibitionConfig. The
 * constructor builds one fill paint for each entry of the config's normal colour array, plus a
 * lighter and a darker shade of it. Each draw converts the view's position into map units by
 * dividing by scale. It then fills and outlines every booth path that intersects that area,
 * scaling the path by the matrix, and centres a fitted label and an optional mark on it. Paints,
 * rects, matrix and path are fields reused across booths and frames, and setScale and setConfig
 * trigger a redraw through invalidate.
 */
package com.evrorex.custommap.map;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;

import com.evrorex.compat.ViewUtil;

import java.util.ArrayList;

/**
 * Used to draw map layout to screen
 */
@SuppressLint("ViewConstructor")
public class CustomMapView extends View {

	/**
	 * Static, so every instance shares this one transparent background drawable.
	 */
	private static ColorDrawable backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);

	private float scale = 1;
	/**
	 * Empty placeholder config that the constructor replaces.
	 */
	private ExhibitionConfig config = new ExhibitionConfig(new ArrayList<Exhibitor>(), 1, new Point(0, 0));
	private Paint borderPaint = new Paint();
	private Paint selectedPaint = new Paint();
	private TextPaint textPaint = new TextPaint();
	private TextPaint markPaint = new TextPaint();
	private ArrayList<Paint> paints = new ArrayList<Paint>();
	/**
	 * These two arrays run parallel to paints and are indexed by colour id minus one.
	 */
	private int[] lighterColor;
	private int[] darkerColor;
	boolean drawing = false;
	private Rect bounds = new Rect();
	private Rect textBounds = new Rect();
	private Rect markBounds = new Rect();
	private Matrix matrix = new Matrix();
	private Path path = new Path();
	private RectF boundsF = new RectF();

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CustomMapView(Context context, ExhibitionConfig config, int scale) {
		super(context);

		this.scale = scale;

		this.config = config;
		// setLayerType exists only from API 11, so older devices keep their default layer type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		ViewUtil.setBackgroundDrawable(this, backgroundDrawable);

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(config.getBoxColor());

		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setARGB(120, 255, 0, 0);
		selectedPaint.setStrokeWidth(6);
		// Anti-aliasing is turned on only from API 16.
		selectedPaint.setAntiAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

		textPaint.setColor(config.getTextColor());
		textPaint.setAntiAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

		// Marks are drawn in black at alpha 0x44, so the booth shows through them.
		markPaint.setColor(0x44000000);
		markPaint.setTextSize(100);

		lighterColor = new int[config.getNormalColor1().length];
		darkerColor = new int[config.getNormalColor1().length];

		// For colour i, the lighter shade is the colour times 2 and the darker one the colour
		// times 0.5, both computed by shade.
		for (int i = 0; i < config.getNormalColor1().length; i++) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			int color = config.getNormalColor1()[i];
			paint.setColor(color);
			paint.setDither(true);
			paints.add(paint);
			lighterColor[i] = shade(config.getNormalColor1()[i], 2f);
			darkerColor[i] = shade(config.getNormalColor1()[i], .5f);
		}

	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
		redraw();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawExhibitors(canvas);

	}

	/**
	 * Measures text at the paint's current size and returns 0.9 times the smaller of
	 * boxWidth/textWidth and boxHeight/textHeight, the factor that fits the text with a 10%
	 * margin; e.g. a 200×50 box and 400×40 text give min(0.5, 1.25)·0.9 = 0.45. It returns 0 when
	 * the text measures empty.
	 */
	private float getExpansionRatio(String text, TextPaint paint, int left, int top, int right, int bottom,
			boolean vertical, Rect bounds) {
		paint.getTextBounds(text, 0, text.length(), bounds);
		float height = bottom - top;
		float width = right - left;
		float textWidth = bounds.width();
		float textHeight = bounds.height();
		float expand = 0;

		// For rotated text the box's width and height are swapped, so the text's length is matched
		// against the box's height.
		if (vertical) {
			width = bottom - top;
			height = right - left;
			textWidth = bounds.width();
			textHeight = bounds.height();
		}

		if (textWidth > 0 && textHeight > 0) {
			expand = 0.9f * Math.min(width / textWidth, height / textHeight);
		}

		return expand;
	}

	/**
	 * Draw exhibitors with labels
	 * 
	 * @param canvas
	 */
	private void drawExhibitors(Canvas canvas) {
		if (canvas != null) {
			final int paddingOffsetX = 0;
			final int paddingOffsetY = 0;
			// Visible area in unscaled map units; e.g. at scale 2, a view spanning 0–1080 covers
			// map x 0–540.
			int left = Math.round((getLeft() + paddingOffsetX) / scale);
			int right = Math.round((getRight() + paddingOffsetX) / scale);
			int top = Math.round((getTop() + paddingOffsetY) / scale);
			int bottom = Math.round((getBottom() + paddingOffsetY) / scale);
			RectF view = new RectF(left, top, right, bottom);

			textPaint.setTypeface(Typeface.DEFAULT);
			markPaint.setTypeface(Typeface.DEFAULT_BOLD);

			// Scales the booth paths from map units into screen pixels.
			matrix.setScale(scale, scale);

			// for all exhibitors in list
			for (Exhibitor exhibitor : config.getExhibitors()) {
				// An error in one booth skips only that booth; the rest of the frame still draws.
				try {
					drawExhibitorPoly(canvas, exhibitor, view);
				} catch (Throwable ex) {
				}
			}
		}
	}

	private void drawExhibitorPoly(Canvas canvas, Exhibitor exhibitor, RectF view) {
		exhibitor.getPath().computeBounds(boundsF, true);

		// The test compares unscaled path bounds with the unscaled visible area, so booths off
		// screen cost no drawing.
		if (RectF.intersects(boundsF, view)) {

			exhibitor.getPath().transform(matrix, path);

			// Bounds in screen pixels, used for the gradient and for placing text.
			bounds.left = Math.round(boundsF.left * scale);
			bounds.top = Math.round(boundsF.top * scale);
			bounds.right = Math.round(boundsF.right * scale);
			bounds.bottom = Math.round(boundsF.bottom * scale);

			boolean vertical = false;

			// Colour ids are 1-based and later flags win: featured takes id length-2, bookmarked
			// length-1, visited length; e.g. with 5 colours these are 3, 4 and 5.
			int colorID = exhibitor.getBoothType();

			if (exhibitor.isFeatured()) {
				colorID = config.getNormalColor1().length - 1 - 1;
			}

			if (exhibitor.isBookmarked()) {
				colorID = config.getNormalColor1().length - 1;
			}

			if (exhibitor.isVisited()) {
				colorID = config.getNormalColor1().length;
			}

			// Booth types of 0 or below, or above the colour count, fall back to the first colour.
			if (colorID < 1 || colorID > config.getNormalColor1().length) {
				colorID = 1;
			}

			Paint paint = paints.get(colorID - 1);

			if (paint != null) {
				int color1 = config.getNormalColor1()[colorID - 1];
				paint.setColor(color1);

				// A new gradient runs from the lighter shade at the booth's top-left to the darker
				// shade at its bottom-right.
				paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, lighterColor[colorID
						- 1], darkerColor[colorID - 1], Shader.TileMode.MIRROR));

				canvas.drawPath(path, paint);

				// Selected booths get a 6 px translucent red outline in place of the normal
				// border.
				if (exhibitor.isSelected()) {
					canvas.drawPath(path, selectedPaint);
				} else {
					canvas.drawPath(path, borderPaint);
				}

				// Measuring at size 100 makes expand·100 the text size that would fit.
				textPaint.setTextSize(100);
				String text = exhibitor.getCompany();
				float expand = getExpansionRatio(text, textPaint, bounds.left, bounds.top, bounds.right, bounds.bottom,
						vertical, textBounds);

				// company name too small to read: fall back to the booth label
				if (expand > 0 && expand * 100 < 10) {
					// A fitted size below 10, e.g. expand 0.05 giving 5, switches the label to the
					// booth name in bold.
					text = exhibitor.getBooth();
					textPaint.setTypeface(Typeface.DEFAULT_BOLD);
					float expand2 = getExpansionRatio(text, textPaint, bounds.left, bounds.top, bounds.right, bounds.bottom,
							vertical, textBounds);

					// If the booth name cannot be measured, the company name's ratio is kept.
					if (expand2 > 0) {
						expand = expand2;
					}
				}

				if (expand > 0) {

					// Exhibitors with an empty points list get text at 90·expand and marks at
					// 180·expand, others half that; e.g. expand 0.45 gives 40.5 or 20.25.
					if (exhibitor.getPoints().size() == 0) {
						textPaint.setTextSize(90 * expand);
						markPaint.setTextSize(180 * expand);
					} else {
						textPaint.setTextSize(45 * expand);
						markPaint.setTextSize(90 * expand);
					}

					// A bookmark star takes precedence over the visited tick.
					if (exhibitor.isBookmarked()) {
						drawMark(canvas, markPaint, bounds, markBounds, "\u2605");
					} else if (exhibitor.isVisited()) {
						drawMark(canvas, markPaint, bounds, markBounds, "\u2713");
					}

					textPaint.getTextBounds(text, 0, text.length(), textBounds);

					int width = textBounds.width();
					int height = textBounds.height();
					// Centring example: a 200×50 box at (100,300) with 120×20 text gives x =
					// 100+40 = 140 and baseline y = 300+35 = 335.
					int centerX = ((bounds.right - bounds.left) - width) / 2;
					int centerY = ((bounds.bottom - bounds.top) + height) / 2;
					int x = bounds.left + centerX;
					int y = bounds.top + centerY;

					// The label is skipped when its start point is not positive or when the text
					// is no larger than 9 px in both directions.
					if (x > 0 && y > 0 && (width > 9 || height > 9)) {

						if (vertical) {
							canvas.save();
							canvas.rotate(-90, bounds.left + (bounds.right - bounds.left) / 2, bounds.top
									+ (bounds.bottom - bounds.top) / 2);
						}

						canvas.drawText(text, x, y, textPaint);

						if (vertical) {
							canvas.restore();
						}

					}
				}

			}
		}
	}

	/**
	 * Measures the mark with markPaint and centres it in bounds the same way the label is centred,
	 * then draws it with the given paint.
	 */
	public void drawMark(Canvas canvas, Paint paint, Rect bounds, Rect tmp, String text) {
		markPaint.getTextBounds(text, 0, text.length(), tmp);

		int width = tmp.width();
		int height = tmp.height();
		int centerX = ((bounds.right - bounds.left) - width) / 2;
		int centerY = ((bounds.bottom - bounds.top) + height) / 2;
		int x = bounds.left + centerX;
		int y = bounds.top + centerY;

		canvas.drawText(text, x, y, paint);
	}

	public void setConfig(ExhibitionConfig config) {
		this.config = config;
		redraw();
	}

	public void redraw() {
		invalidate();
	}

	/**
	 * Scales each RGB channel by light and caps it at 255, always returning an opaque colour; e.g.
	 * a channel of 128 becomes 255 at 2 and 64 at 0.5.
	 */
	public int shade(int color, float light) {

		float red = Color.red(color) / (255 * 1f);
		float green = Color.green(color) / (255 * 1f);
		float blue = Color.blue(color) / (255 * 1f);

		red *= light;
		green *= light;
		blue *= light;

		int redc = Math.round(red * 255);
		int greenc = Math.round(green * 255);
		int bluec = Math.round(blue * 255);

		redc = Math.min(redc, 255);
		greenc = Math.min(greenc, 255);
		bluec = Math.min(bluec, 255);

		return Color.argb(255, redc, greenc, bluec);
	}

}
