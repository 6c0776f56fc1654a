/*
 * Renders the shared MapManager state onto a canvas under a pan offset and a zoom scale. init and
 * onSizeChanged derive the base scale from the view size, the tile grid and the zoom steps. The
 * gesture listeners then change offsetX, offsetY and scale and call invalidate. onDraw translates
 * by the offset in screen pixels and then scales, so tiles and hexes are laid out in map pixels.
 * hexPath is rebuilt for every hex and shared by its fill and its outline.
 */
package com.evrorex.mapv2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evrorex.custommap.map.MapUtil;
import com.evrorex.custommap.map.TileMapper;
import com.evrorex.mapv2.hex.MapConfiguration;
import com.evrorex.mapv2.hex.MapManager;

/**
 * Draws the hex map that MapManager holds: the background tiles of the chosen map, then each hex
 * filled with its owner's colour (territory), its outline (grid), and marks for facilities (layer
 * 1) and resources (layers 2 to 4). Drag to pan, pinch to zoom up to the maximum zoom.
 */
public class TileMapView extends View {

	/**
	 * The array is indexed by the resource value itself; indices 0 and 1 are transparent fillers,
	 * so values 2 to 4 map straight to their opaque ARGB colours.
	 */
	private static final int[] RESOURCE_COLORS = { Color.TRANSPARENT, Color.TRANSPARENT, 0xFF2E7D32, 0xFF1565C0, 0xFFF9A825 };

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path hexPath = new Path();
	/**
	 * baseScale is the lowest scale a pinch may reach; scale is the current one, and maxZoom is
	 * the factor above baseScale that it may not pass.
	 */
	private float baseScale = 1f;
	private float scale = 1f;
	private float maxZoom = 1f;
	private float offsetX;
	private float offsetY;
	private int zoomSteps;
	private boolean fit;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public TileMapView(Context context) {
		super(context);
		setup(context);
	}

	public TileMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event is needed for GestureDetector to go on
				// reporting scrolls for that touch.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distance is the previous position minus the current one, so subtracting it
				// moves the map along with the finger.
				offsetX -= distanceX;
				offsetY -= distanceY;
				invalidate();
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the new scale to between baseScale and baseScale*maxZoom; e.g. baseScale
				// 1, maxZoom 4, scale 3 and factor 2 give 4, not 6.
				float next = Math.max(baseScale, Math.min(baseScale * maxZoom, scale * detector.getScaleFactor()));
				float f = next / scale;
				// Keeps the map point under the focus fixed. Going from scale 2 to 4 (f = 2) with
				// focus 100 and offsetX 20, map point (100-20)/2 = 40 stays under 100 as offsetX
				// becomes 100-80*2 = -60.
				offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * f;
				offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * f;
				scale = next;
				invalidate();
				return true;
			}
		});
	}

	/**
	 * Starts zoomSteps doublings in from the base scale; with fit the base scale shows the whole
	 * map in the view, else one map pixel is one screen pixel.
	 */
	public void init(int zoomSteps, boolean fit) {
		this.zoomSteps = zoomSteps;
		this.fit = fit;
		offsetX = 0;
		offsetY = 0;
		applyBaseScale();
	}

	public void setMaxZoom(float maxZoom) {
		// Values below 1 become 1, so the upper bound is never below baseScale.
		this.maxZoom = Math.max(1f, maxZoom);
	}

	public float getScale() {
		return scale;
	}

	private void applyBaseScale() {
		MapConfiguration config = MapManager.getInstance().getConfiguration();
		baseScale = 1f;
		// Before layout the width and height are 0, so fit falls back to a base scale of 1;
		// onSizeChanged calls this again once the size is known.
		if (fit && config != null && getWidth() > 0 && getHeight() > 0) {
			float w = config.getColumns() * config.getTileSize();
			float h = config.getRows() * config.getTileSize();
			if (w > 0 && h > 0) {
				// The smaller ratio makes the whole grid fit. A 1080x1920 view with 4x3 tiles of
				// 256 (1024x768 map pixels) gives min(1.055, 2.5) = 1.055.
				baseScale = Math.min(getWidth() / w, getHeight() / h);
			}
		}
		// Each zoom step doubles the scale, so zoomSteps 2 gives four times baseScale. This resets
		// any pinch zoom but keeps the offset.
		scale = baseScale * (float) Math.pow(2, zoomSteps);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyBaseScale();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event. While a pinch runs, the pan detector is skipped so
		// that two fingers do not also scroll the map.
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// Always consuming the event keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		MapManager manager = MapManager.getInstance();
		MapConfiguration config = manager.getConfiguration();
		if (config == null) {
			return;
		}
		canvas.save();
		// Translating before scaling keeps offsetX and offsetY in screen pixels while everything
		// below is drawn in map pixels.
		canvas.translate(offsetX, offsetY);
		canvas.scale(scale, scale);

		String pattern = config.getTilePattern(manager.getMapIndex());
		int size = config.getTileSize();
		for (int x = 0; x < config.getColumns(); x++) {
			for (int y = 0; y < config.getRows(); y++) {
				// A missing tile is skipped, which leaves that square blank.
				Bitmap tile = TileMapper.getInstance().getBitmap(pattern, x, y);
				if (tile != null) {
					canvas.drawBitmap(tile, x * size, y * size, null);
				}
			}
		}

		MappingData data = manager.getMappingData();
		if (data != null && data.getHexes() != null) {
			float r = config.getHexSize();
			for (MappingData.Hex hex : data.getHexes()) {
				// Converts axial coordinates to pixels for pointy-top hexes: hexSize 32, q 1, r 2
				// give cx = 32*1.732*(1+1) ≈ 110.9 and cy = 32*1.5*2 = 96.
				float cx = (float) (r * Math.sqrt(3) * (hex.getQ() + hex.getR() / 2f));
				float cy = r * 1.5f * hex.getR();
				// hexPath must be rebuilt here, before the fill and outline below use it.
				buildHex(cx, cy, r);
				if (manager.isTerritoryVisible() && hex.getOwner() != null) {
					// An owner missing from owners, or no owners map at all, leaves the colour
					// null, and MapUtil.parseColor is given gray as its fallback.
					String color = data.getOwners() == null ? null : data.getOwners().get(hex.getOwner());
					paint.setStyle(Paint.Style.FILL);
					// Keeps the RGB and forces alpha to 0x80 so the tiles show through the
					// territory fill.
					paint.setColor((MapUtil.parseColor(color, Color.GRAY) & 0x00FFFFFF) | 0x80000000);
					canvas.drawPath(hexPath, paint);
				}
				if (manager.isGridVisible()) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1f);
					paint.setColor(Color.BLACK);
					canvas.drawPath(hexPath, paint);
				}
				// Marks are drawn after the fill and outline so they stay on top; any facility
				// above 0 gets a white dot with a third of the radius.
				if (hex.getFacility() > 0 && manager.isLayerVisible(1)) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.WHITE);
					canvas.drawCircle(cx, cy, r / 3, paint);
				}
				int res = hex.getResource();
				// Resource values outside 2 to 4 are skipped, which also keeps the RESOURCE_COLORS
				// index in range.
				if (res >= 2 && res <= 4 && manager.isLayerVisible(res)) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(RESOURCE_COLORS[res]);
					canvas.drawRect(cx - r / 5, cy + r / 3, cx + r / 5, cy + r * 0.7f, paint);
				}
			}
		}
		// Undoes the translate and scale so the view's canvas is left as it was.
		canvas.restore();
	}

	/**
	 * A pointy-top hexagon of radius r around (cx, cy).
	 */
	private void buildHex(float cx, float cy, float r) {
		hexPath.reset();
		for (int i = 0; i < 6; i++) {
			// Vertices start at -30 degrees and step by 60, which puts points at 90 and 270
			// (bottom and top on screen) and flat sides at left and right.
			double a = Math.toRadians(60 * i - 30);
			float x = cx + (float) (r * Math.cos(a));
			float y = cy + (float) (r * Math.sin(a));
			if (i == 0) {
				hexPath.moveTo(x, y);
			} else {
				hexPath.lineTo(x, y);
			}
		}
		hexPath.close();
	}
}
