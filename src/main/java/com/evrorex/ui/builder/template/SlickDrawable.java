/*
 * Paints its current bounds on each draw with one reused anti-aliased Paint, choosing gradient or
 * flat fill by the section type fixed at construction. setAlpha and setColorFilter act on that
 * same Paint, so they carry into every later draw.
 */
package com.evrorex.ui.builder.template;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A row background in one colour with a soft sheen: section headers get a gradient from a
 * lighter shade down to the colour, detail items the plain colour over a darker bottom line.
 */
public class SlickDrawable extends Drawable {

	public enum SectionType {
		sectionheader,
		detailitem
	}

	private final int color;
	private final SectionType sectionType;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 is the Drawable convention for no intrinsic size, so until rebase the drawable takes
	 * whatever bounds its view gives it.
	 */
	private int width = -1;
	private int height = -1;

	public SlickDrawable(int color, SectionType sectionType) {
		this.color = color;
		this.sectionType = sectionType;
	}

	/**
	 * Sets the size the drawable reports as its own; 0 or less keeps the bounds' size.
	 */
	public void rebase(int width, int height) {
		this.width = (width > 0) ? width : -1;
		this.height = (height > 0) ? height : -1;
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Clears the shader on the reused Paint, since a set shader would override setColor.
		paint.setShader(null);
		if (SectionType.sectionheader.equals(sectionType)) {
			// The gradient runs vertically from the lightened colour at the top edge to the plain
			// colour at the bottom edge.
			paint.setShader(new LinearGradient(0, b.top, 0, b.bottom, shade(color, 1.3f), color, Shader.TileMode.CLAMP));
			canvas.drawRect(b, paint);
		} else {
			paint.setColor(color);
			canvas.drawRect(b, paint);
			paint.setColor(shade(color, 0.7f));
			// A one-pixel strip along the bottom edge in the darkened colour, drawn over the fill.
			canvas.drawRect(b.left, b.bottom - 1, b.right, b.bottom, paint);
		}
	}

	private static int shade(int color, float factor) {
		// Scales each colour channel, truncating to int and capping at 255, and keeps alpha: at
		// 1.3 a channel of 240 would be 312 and is capped to 255, and at 0.7 a channel of 100
		// becomes 70.
		return Color.argb(Color.alpha(color), Math.min(255, (int) (Color.red(color) * factor)), Math.min(255, (int) (Color.green(color) * factor)), Math.min(255, (int) (Color.blue(color) * factor)));
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Opacity follows only the alpha of the colour given to the constructor.
		return (Color.alpha(color) == 255) ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}
}
