/*
 * Reads the hex map settings once from a module's dictionary through MapUtil and fills in
 * defaults: png, 256-pixel tiles, a 1x1 grid and 32-pixel hexes. It also builds the tile path
 * pattern that TileMapView passes to TileMapper for the chosen map.
 */
package com.evrorex.mapv2.hex;

import com.evrorex.custommap.map.MapUtil;
import com.evrorex.service.config.transfer.Modules;

/**
 * How a hex map module draws: the names of its maps (dictionary "maps", comma separated), the
 * background tiles of each under the cache directory ("mapDirectory"/<map name>/tile_%row%_%col%.
 * "tileExtension", %row% the column and %col% the row as for the booth map), the tile size, the
 * grid size in tiles ("mapColumns" x "mapRows") and the hex radius in map pixels ("hexSize").
 */
public class MapConfiguration {

	private String[] mapNames;
	private String mapDirectory;
	private String tileExtension;
	private int tileSize;
	private int columns;
	private int rows;
	private float hexSize;

	public MapConfiguration(Modules module) {
		String maps = MapUtil.getString(module, "maps");
		// An empty value gives no map names; otherwise spaces around the commas are dropped, so
		// "North , South" gives two names.
		mapNames = maps.length() == 0 ? new String[0] : maps.split("\\s*,\\s*");
		mapDirectory = MapUtil.getString(module, "mapDirectory");
		tileExtension = MapUtil.getString(module, "tileExtension");
		if (tileExtension.length() == 0) {
			tileExtension = "png";
		}
		tileSize = MapUtil.getInt(module, "tileSize", 256);
		columns = MapUtil.getInt(module, "mapColumns", 1);
		rows = MapUtil.getInt(module, "mapRows", 1);
		hexSize = MapUtil.getFloat(module, "hexSize", 32f);
	}

	public String[] getMapNames() {
		return mapNames;
	}

	/**
	 * The tile file pattern of the map at index, for TileMapper.
	 */
	public String getTilePattern(int index) {
		// An index out of range, such as the -1 that MapManager keeps before a choice, gives an
		// empty name, so the path gets an empty folder part.
		String name = index >= 0 && index < mapNames.length ? mapNames[index] : "";
		// E.g. mapDirectory "maps", name "North" and no extension set give
		// "maps/North/tile_%row%_%col%.png".
		return mapDirectory + "/" + name + "/tile_%row%_%col%." + tileExtension;
	}

	public int getTileSize() {
		return tileSize;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	public float getHexSize() {
		return hexSize;
	}
}
