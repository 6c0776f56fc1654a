/*
 * Immutable tile coordinates with value equality, used as hash map keys.
 */
package com.evrorex.custommap.view;

/**
 * Position of one tile in its zoom level: x is the column (left to right), y the row (top to
 * bottom). Tile files are named with x first, as TileView and the cache warm-up ask for them.
 */
public class Tile {

	private final int x;
	private final int y;

	public Tile(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tile)) {
			return false;
		}
		Tile t = (Tile) o;
		return t.x == x && t.y == y;
	}

	@Override
	public int hashCode() {
		// E.g. (1, 2) hashes to 33. Colliding tiles such as (1, 0) and (0, 31) are still told
		// apart by equals.
		return x * 31 + y;
	}
}
