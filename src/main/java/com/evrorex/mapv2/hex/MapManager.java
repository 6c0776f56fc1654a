/*
 * Keeps the hex map state in one eagerly created instance shared by the screens and TileMapView.
 * init stores the configuration, module and data, and the toggles change what onDraw shows.
 * resetMap clears the map choice, the data and the toggles but keeps the configuration and module.
 */
package com.evrorex.mapv2.hex;

import com.evrorex.mapv2.MappingData;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.framework.BaseActivity;

import java.util.HashSet;

/**
 * The hex map shown now: which of the module's maps was chosen, its data and the layers that are
 * switched on. resetMap forgets the choice, so the next visit starts at the map selector.
 */
public class MapManager {

	private static MapManager instance = new MapManager();

	/**
	 * -1 means no map has been chosen yet.
	 */
	private int mapIndex = -1;
	private MapConfiguration configuration;
	private Modules module;
	private MappingData mappingData;
	/**
	 * Stores the hidden layers rather than the shown ones, so any layer that was never toggled
	 * counts as visible.
	 */
	private HashSet<Integer> hiddenLayers = new HashSet<Integer>();
	private boolean gridVisible = true;
	private boolean territoryVisible = true;

	private MapManager() {
	}

	public static MapManager getInstance() {
		return instance;
	}

	public void resetMap() {
		mapIndex = -1;
		mappingData = null;
		hiddenLayers.clear();
		gridVisible = true;
		territoryVisible = true;
	}

	public int getMapIndex() {
		return mapIndex;
	}

	public void setMapIndex(int mapIndex) {
		this.mapIndex = mapIndex;
	}

	public MapConfiguration getMapConfiguration(Modules module) {
		// Compares the module by reference, so a different Modules object rebuilds the
		// configuration even when it holds the same settings.
		if (configuration == null || this.module != module) {
			configuration = new MapConfiguration(module);
			this.module = module;
		}
		return configuration;
	}

	public void init(BaseActivity baseActivity, MapConfiguration configuration, Modules module, MappingData mappingData) {
		this.configuration = configuration;
		this.module = module;
		this.mappingData = mappingData;
	}

	public MapConfiguration getConfiguration() {
		return configuration;
	}

	public MappingData getMappingData() {
		return mappingData;
	}

	/**
	 * Layer 1 is the facilities, 2 to 4 the resources of that type.
	 */
	public void toggleLayer(int layer) {
		// remove returns true when the layer was hidden, which shows it; otherwise the layer is
		// added and so hidden.
		if (!hiddenLayers.remove(layer)) {
			hiddenLayers.add(layer);
		}
	}

	public boolean isLayerVisible(int layer) {
		return !hiddenLayers.contains(layer);
	}

	public void toggleGrid() {
		gridVisible = !gridVisible;
	}

	public boolean isGridVisible() {
		return gridVisible;
	}

	public void toggleTerritory() {
		territoryVisible = !territoryVisible;
	}

	public boolean isTerritoryVisible() {
		return territoryVisible;
	}
}
