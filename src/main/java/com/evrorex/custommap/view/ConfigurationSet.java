/*
 * The tile geometry of one level is fixed at construction, while the screen factor can change.
 * Column and row counts round up, so a partly covered last tile is still loaded.
 */
package com.evrorex.custommap.view;

/**
 * One zoom level of a tiled map: the file pattern of its tiles, the tile size and the size of the
 * whole map at this level, all in tile pixels. The screen factor scales those pixels to the screen.
 */
public class ConfigurationSet {

	private String filePattern;
	private int tileWidth;
	private int tileHeight;
	private int mapWidth;
	private int mapHeight;
	/**
	 * A factor of 1 means tile pixels equal screen pixels until another factor is set.
	 */
	private float screenFactor = 1.0f;

	public ConfigurationSet(String filePattern, int tileWidth, int tileHeight, int mapWidth, int mapHeight) {
		this.filePattern = filePattern;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
	}

	public String getFilePattern() {
		return filePattern;
	}

	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	/**
	 * Number of tile columns; a partly covered last column counts as one.
	 */
	public int getColumns() {
		// Ceiling division: a 1000-pixel map of 256-pixel tiles gives (1000 + 255) / 256 = 4
		// columns. A tile width of zero or less gives 0 instead of dividing by zero.
		return tileWidth <= 0 ? 0 : (mapWidth + tileWidth - 1) / tileWidth;
	}

	public int getRows() {
		return tileHeight <= 0 ? 0 : (mapHeight + tileHeight - 1) / tileHeight;
	}

	public float getScreenFactor() {
		return screenFactor;
	}

	public void setScreenFactor(float screenFactor) {
		this.screenFactor = screenFactor;
	}
}
