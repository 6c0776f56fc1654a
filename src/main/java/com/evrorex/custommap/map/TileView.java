/*
 * Draws one map tile as an ImageView, taking its bitmap from TileMapper and scaling it by the
 * configuration set's screen factor. A tile without a file gets a shared 1x1 placeholder.
 */
package com.evrorex.custommap.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import com.evrorex.custommap.view.ConfigurationSet;
import com.evrorex.custommap.view.Tile;

import java.io.IOException;

public class TileView extends ImageView {

	private static Paint paint;
	private static Bitmap EMPTY;
	static {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(10f);
		paint.setAntiAlias(true);
		EMPTY = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8); 
	}
	
	private float scale = 1.0f;

	private Bitmap bm = null;
	private ConfigurationSet set = null;
	private Tile tile;
	
	
	public TileView(Context context) {
		super(context);
	}

	
	/**
	 * The tile's x and y are passed as the row and column of the file pattern. Size limits follow
	 * the scaled bitmap, so a 256 pixel tile at factor 1.5 gets ceil(384) = 384.
	 */
	public TileView(Context context, ConfigurationSet set, Tile tile) throws IOException {
		super(context);
		this.tile = tile;
		this.scale = set.getScreenFactor();

		setBackgroundColor(Color.WHITE);
		this.set = set;
		this.bm = TileMapper.getInstance().getBitmap(set.getFilePattern(), tile.getX(), tile.getY());
		if (this.bm == null) {
			this.bm = EMPTY;
		} else {
			setMinimumWidth((int) Math.ceil(bm.getWidth() * set.getScreenFactor()));
			setMinimumHeight((int) Math.ceil(bm.getHeight() * set.getScreenFactor()));
			setMaxWidth((int) Math.ceil(bm.getWidth() * set.getScreenFactor()));
			setMaxHeight((int) Math.ceil(bm.getHeight() * set.getScreenFactor()));
		}


		setTag(tile);
		setPadding(0, 0, 0, 0);
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Matching the bitmap density to the canvas keeps drawBitmap from rescaling by density, so
		// only the screen factor applies.
		bm.setDensity(canvas.getDensity());
		canvas.save();
		canvas.scale(scale, scale);
		canvas.drawBitmap(bm, 0, 0, paint);
		canvas.restore();
	}

	public void setMatrix(Matrix matrix) {
		this.setImageMatrix(matrix);
	}
	
	
	public Tile getTile() {
		return tile;
	}

	/**
	 * Works only on views made with the three-argument constructor, since the other leaves set and
	 * tile null. Removing the cache entry first keeps later lookups from returning the recycled
	 * bitmap.
	 */
	public void recycle() {
		TileMapper.getInstance().remove(set.getFilePattern(), tile.getX(), tile.getY());
		// The shared placeholder stays usable for the next tile without a file.
		if (bm != EMPTY) {
			bm.recycle();
		}
		bm = null;
	}

}
