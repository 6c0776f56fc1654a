/*
 * Maps each Tile of the current set to the TileView that shows it. update works out the tile range
 * around the viewport and recycles views outside it. It then adds views for missing tiles, placed
 * by margins in the layer. The map holds the tiles of one set only, which is why changing the set
 * clears it.
 */
package com.evrorex.custommap.view;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.evrorex.custommap.map.TileView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the tile views of one zoom level in a layer: the tiles that cover the visible part of the
 * map (plus one tile around it) are added, the others are recycled.
 */
public class TiledScrollViewWorker {

	/**
	 * Zoom levels from the coarsest (DEFAULT, 1/8 of the full map) to the full map (LEVEL_3).
	 */
	public enum ZoomLevel {
		DEFAULT, LEVEL_1, LEVEL_2, LEVEL_3
	}

	private Context context;
	private FrameLayout layer;
	private ConfigurationSet set;
	private HashMap<Tile, TileView> tiles = new HashMap<Tile, TileView>();

	public TiledScrollViewWorker(Context context, FrameLayout layer) {
		this.context = context;
		this.layer = layer;
	}

	/**
	 * Switches to another zoom level; the tiles of the old one are dropped.
	 */
	public void setConfigurationSet(ConfigurationSet set) {
		// Identity check: passing the same set again keeps the loaded tiles.
		if (this.set != set) {
			clear();
			this.set = set;
		}
	}

	public ConfigurationSet getConfigurationSet() {
		return set;
	}

	/**
	 * Loads the tiles under the viewport given in screen pixels of the scaled map.
	 */
	public void update(int left, int top, int width, int height) {
		if (set == null || set.getTileWidth() <= 0 || set.getTileHeight() <= 0) {
			return;
		}
		float tileW = set.getTileWidth() * set.getScreenFactor();
		float tileH = set.getTileHeight() * set.getScreenFactor();
		// One extra tile is taken on each side, clamped to the grid. E.g. tiles 256 wide at factor
		// 2 are 512 on screen. Left 1000 and width 1080 give columns 0 to 5, or fewer if the map
		// has fewer.
		int firstX = Math.max(0, (int) Math.floor(left / tileW) - 1);
		int firstY = Math.max(0, (int) Math.floor(top / tileH) - 1);
		// With zero columns or rows the last index is -1, so the loops below add nothing.
		int lastX = Math.min(set.getColumns() - 1, (int) Math.floor((left + width) / tileW) + 1);
		int lastY = Math.min(set.getRows() - 1, (int) Math.floor((top + height) / tileH) + 1);

		Iterator<Map.Entry<Tile, TileView>> it = tiles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Tile, TileView> e = it.next();
			Tile t = e.getKey();
			if (t.getX() < firstX || t.getX() > lastX || t.getY() < firstY || t.getY() > lastY) {
				layer.removeView(e.getValue());
				e.getValue().recycle();
				it.remove();
			}
		}

		for (int x = firstX; x <= lastX; x++) {
			for (int y = firstY; y <= lastY; y++) {
				Tile tile = new Tile(x, y);
				if (!tiles.containsKey(tile)) {
					try {
						TileView view = new TileView(context, set, tile);
						// Sizes round up while margins round to nearest, so adjacent tiles meet or
						// overlap slightly rather than leave gaps.
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) Math.ceil(tileW), (int) Math.ceil(tileH));
						lp.leftMargin = Math.round(x * tileW);
						lp.topMargin = Math.round(y * tileH);
						layer.addView(view, lp);
						tiles.put(tile, view);
					} catch (Exception e) {
						Log.e("TiledScrollViewWorker", "tile " + x + "," + y + ": " + e.getMessage());
					}
				}
			}
		}
	}

	public int getTileCount() {
		return tiles.size();
	}

	public void clear() {
		for (TileView view : tiles.values()) {
			layer.removeView(view);
			view.recycle();
		}
		tiles.clear();
	}
}
