/*
 * Stacks a tile layer and, when booths are set, a CustomMapView inside a MapScrollView, both sized
 * to the map at the current level. Scrolls, zooms and centring all end in MapScrollView.moveTo. It
 * clamps the offset and has the TiledScrollViewWorker load the tiles for the viewport. Sets must
 * be added before setConfig picks a level, and the worker must exist before applyZoomLevel runs,
 * or it gets no set until the next level change.
 */
package com.evrorex.custommap.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.evrorex.custommap.map.CustomMapView;
import com.evrorex.custommap.map.ExhibitionConfig;
import com.evrorex.custommap.map.Exhibitor;
import com.evrorex.custommap.view.TiledScrollViewWorker.ZoomLevel;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * Pannable tiled map with the booths drawn over the tiles. Each zoom level has its own tile set;
 * a double tap or a pinch moves between them, a tap on a booth is handed to the
 * OnExhibitorClickListener. Booth coordinates are in the pixels of the DEFAULT level.
 */
public class TiledScrollView extends FrameLayout {

	/**
	 * Told about a tap on a booth.
	 */
	public interface OnExhibitorClickListener {
		void onExhibitorClick(Exhibitor exhibitor);
	}

	/**
	 * One tile set per level; zoom skips levels without a set and setConfig refuses them.
	 */
	private EnumMap<ZoomLevel, ConfigurationSet> sets = new EnumMap<ZoomLevel, ConfigurationSet>(ZoomLevel.class);
	private ZoomLevel zoomLevel = ZoomLevel.DEFAULT;
	private ExhibitionConfig config;
	private TiledScrollViewWorker worker;
	private MapScrollView scrollView;
	private FrameLayout tileLayer;
	private CustomMapView mapView;
	private OnExhibitorClickListener exhibitorClickListener;
	private ArrayList<Runnable> whenSized = new ArrayList<Runnable>();
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private float pinch = 1f;

	public TiledScrollView(Context context) {
		super(context);
		init(context);
	}

	public TiledScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scrollView = new MapScrollView(context);
		tileLayer = new FrameLayout(context);
		scrollView.addView(tileLayer, new FrameLayout.LayoutParams(0, 0));
		addView(scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true claims the gesture, so the later scroll and tap events reach this
				// listener.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX and distanceY are the previous position minus the current one, so
				// adding them moves the map with the finger.
				scrollView.moveTo(scrollView.getScrollX() + Math.round(distanceX), scrollView.getScrollY() + Math.round(distanceY));
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoom(1, e.getX(), e.getY());
				return true;
			}

			// Fires only once no second tap follows, so a double tap zooms without also selecting
			// a booth.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Exhibitor exhibitor = getExhibitorAt(e.getX(), e.getY());
				if (exhibitor != null && exhibitorClickListener != null) {
					exhibitorClickListener.onExhibitorClick(exhibitor);
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				pinch = 1f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				pinch *= detector.getScaleFactor();
				// The threshold is about 1.5 either way. Factors 1.2 then 1.3 give 1.56, one level
				// in, and counting starts over for the next step.
				if (pinch > 1.5f || pinch < 0.67f) {
					zoom(pinch > 1 ? 1 : -1, detector.getFocusX(), detector.getFocusY());
					pinch = 1f;
				}
				return true;
			}
		});
	}

	public void addConfigurationSet(ZoomLevel level, ConfigurationSet set) {
		sets.put(level, set);
	}

	/**
	 * Sets the booths (null: tiles only) and the zoom level to show.
	 */
	public void setConfig(ExhibitionConfig config, ZoomLevel level) {
		this.config = config;
		// An unregistered level is ignored and the current one kept, so sets must be added first.
		if (sets.containsKey(level)) {
			this.zoomLevel = level;
		}
		if (mapView != null) {
			scrollView.removeView(mapView);
			mapView = null;
		}
		if (config != null) {
			// Added after the tile layer so the booths draw on top; it stays zero-sized until
			// applyZoomLevel runs.
			mapView = new CustomMapView(getContext(), config, 1);
			scrollView.addView(mapView, new FrameLayout.LayoutParams(0, 0));
		}
	}

	public void initWorker() {
		if (worker != null) {
			// Removes the old worker's tiles from the shared layer before a new worker takes it
			// over. The new one loads nothing until applyZoomLevel gives it a set.
			worker.clear();
		}
		worker = new TiledScrollViewWorker(getContext(), tileLayer);
	}

	/**
	 * Scales every level so that the DEFAULT one fills the width of the view.
	 */
	public void calculateDefaultScreenFactor() {
		runWhenSized(new Runnable() {
			@Override
			public void run() {
				ConfigurationSet base = sets.get(ZoomLevel.DEFAULT);
				float factor = 1f;
				if (base != null && base.getMapWidth() > 0 && getWidth() > 0) {
					// E.g. a 1080-pixel view and a DEFAULT map 540 wide give a factor of 2;
					// without a DEFAULT set the factor stays 1.
					factor = getWidth() / (float) base.getMapWidth();
				}
				for (ConfigurationSet set : sets.values()) {
					set.setScreenFactor(factor);
				}
				applyZoomLevel();
			}
		});
	}

	/**
	 * Marks the booth selected and scrolls it to the middle of the view; null centres the map.
	 */
	public void centerExhibitor(final Exhibitor exhibitor) {
		runWhenSized(new Runnable() {
			@Override
			public void run() {
				if (config != null) {
					for (Exhibitor e : config.getExhibitors()) {
						e.setSelected(e == exhibitor);
					}
				}
				ConfigurationSet set = getConfigurationSet();
				if (set == null) {
					return;
				}
				if (exhibitor == null) {
					// When the map is smaller than the view, the negative offsets clamp to 0.
					scrollView.moveTo((getContentWidth() - getWidth()) / 2, (getContentHeight() - getHeight()) / 2);
				} else {
					RectF b = exhibitor.getBounds();
					float scale = getBoothScale();
					// Booth bounds are in DEFAULT-level units, so the centre is scaled to screen
					// pixels before half the view is subtracted.
					scrollView.moveTo(Math.round(b.centerX() * scale) - getWidth() / 2, Math.round(b.centerY() * scale) - getHeight() / 2);
				}
				if (mapView != null) {
					mapView.redraw();
				}
			}
		});
	}

	public MapScrollView getScrollView() {
		return scrollView;
	}

	public ZoomLevel getZoomLevel() {
		return zoomLevel;
	}

	public ConfigurationSet getConfigurationSet() {
		return sets.get(zoomLevel);
	}

	public CustomMapView getMapView() {
		return mapView;
	}

	public TiledScrollViewWorker getWorker() {
		return worker;
	}

	public void setOnExhibitorClickListener(OnExhibitorClickListener listener) {
		this.exhibitorClickListener = listener;
	}

	/**
	 * The booth under a point of this view, or null.
	 */
	public Exhibitor getExhibitorAt(float x, float y) {
		if (config == null) {
			return null;
		}
		float scale = getBoothScale();
		// The view point plus the scroll gives content pixels, and dividing by the booth scale
		// gives booth units. E.g. scale 2, scroll (100, 0) and a tap at (50, 20) give (75, 10).
		return config.findExhibitorAt((x + scrollView.getScrollX()) / scale, (y + scrollView.getScrollY()) / scale);
	}

	/**
	 * Moves |steps| levels in or out, keeping the map point under (focusX, focusY) in place.
	 */
	public void zoom(int steps, float focusX, float focusY) {
		// Clamped to the enum range; a step past either end, or to a level without a set, does
		// nothing.
		int target = Math.max(0, Math.min(ZoomLevel.values().length - 1, zoomLevel.ordinal() + steps));
		ZoomLevel level = ZoomLevel.values()[target];
		if (level == zoomLevel || !sets.containsKey(level)) {
			return;
		}
		int oldWidth = getContentWidth();
		float mapX = scrollView.getScrollX() + focusX;
		float mapY = scrollView.getScrollY() + focusY;
		zoomLevel = level;
		applyZoomLevel();
		// Both axes use the width ratio. E.g. content 1000 wide grows to 2000, with scroll 0 and
		// focus x 300. The map point at 300 moves to 600, and scrolling to 300 keeps it under the
		// finger.
		float ratio = oldWidth == 0 ? 1f : getContentWidth() / (float) oldWidth;
		scrollView.moveTo(Math.round(mapX * ratio - focusX), Math.round(mapY * ratio - focusY));
	}

	/**
	 * Scale from booth coordinates (DEFAULT level pixels) to screen pixels at the current level.
	 */
	public float getBoothScale() {
		ConfigurationSet base = sets.get(ZoomLevel.DEFAULT);
		ConfigurationSet set = getConfigurationSet();
		if (set == null) {
			return 1f;
		}
		// E.g. a level map 4320 wide over a DEFAULT map 540 wide gives 8; times a screen factor of
		// 2, that is 16.
		float level = (base == null || base.getMapWidth() <= 0) ? 1f : set.getMapWidth() / (float) base.getMapWidth();
		return level * set.getScreenFactor();
	}

	private int getContentWidth() {
		ConfigurationSet set = getConfigurationSet();
		return set == null ? 0 : Math.round(set.getMapWidth() * set.getScreenFactor());
	}

	private int getContentHeight() {
		ConfigurationSet set = getConfigurationSet();
		return set == null ? 0 : Math.round(set.getMapHeight() * set.getScreenFactor());
	}

	private void applyZoomLevel() {
		int w = getContentWidth();
		int h = getContentHeight();
		tileLayer.setLayoutParams(new FrameLayout.LayoutParams(w, h));
		if (mapView != null) {
			mapView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
			mapView.setScale(getBoothScale());
		}
		if (worker != null) {
			// Set before the moveTo below, so a changed set drops the old tiles before the new
			// level's tiles are loaded.
			worker.setConfigurationSet(getConfigurationSet());
		}
		// Moving to the current offset re-clamps it to the new content size and loads the tiles.
		scrollView.moveTo(scrollView.getScrollX(), scrollView.getScrollY());
	}

	private void loadTiles() {
		if (worker != null) {
			worker.update(scrollView.getScrollX(), scrollView.getScrollY(), getWidth(), getHeight());
		}
	}

	private void runWhenSized(Runnable r) {
		if (getWidth() > 0 && getHeight() > 0) {
			r.run();
		} else {
			whenSized.add(r);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0 && !whenSized.isEmpty()) {
			// Copied and cleared first, so a runnable that queues more work does not change the
			// list being run. Posting runs the runnables later on the UI thread, once this size
			// change has been handled.
			final ArrayList<Runnable> pending = new ArrayList<Runnable>(whenSized);
			whenSized.clear();
			post(new Runnable() {
				@Override
				public void run() {
					for (Runnable r : pending) {
						r.run();
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event. The gesture detector is left out during a pinch, so
		// two fingers do not also scroll.
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * The scrolled content: the tile layer and the booth view, both as large as the map at the
	 * current zoom level.
	 */
	public class MapScrollView extends FrameLayout {

		public MapScrollView(Context context) {
			super(context);
		}

		/**
		 * Scrolls within the map bounds and loads the tiles that come into view.
		 */
		public void moveTo(int x, int y) {
			// The limits are the content size minus the view size; content 2000 wide in a
			// 1080-pixel view allows x from 0 to 920.
			int maxX = Math.max(0, getContentWidth() - TiledScrollView.this.getWidth());
			int maxY = Math.max(0, getContentHeight() - TiledScrollView.this.getHeight());
			scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
			loadTiles();
		}

		/**
		 * Back to the top left corner with no tiles loaded. Safe to call from any thread: the work
		 * runs on the view's thread.
		 */
		public void reset() {
			post(new Runnable() {
				@Override
				public void run() {
					// The clear drops every tile; loadTiles then loads the tiles around the top
					// left again.
					if (worker != null) {
						worker.clear();
					}
					scrollTo(0, 0);
					loadTiles();
				}
			});
		}
	}
}
