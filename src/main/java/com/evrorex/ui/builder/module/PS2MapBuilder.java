/*
 * Drives the map screen in two steps. buildMapSelector sets MapManager's map index, then build
 * swaps in the ps2map layout, builds the chrome and downloads the map data in the background. The
 * selected map, the visible layers, the grid and the territory colours all live in MapManager. The
 * toggle methods flip that shared state and only invalidate the map view so it redraws from it.
 */
package com.evrorex.ui.builder.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.evrorex.R;
import com.evrorex.mapv2.MappingData;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the hex map screen of a ps2map module. The map feed URL is a template over the data of
 * the story the request came from; its JSON (MappingData) is handed to BaseActivity.callBack
 * under TAG_PS2_MAP, which shows it in the TileMapView.
 */
public class PS2MapBuilder {

	private static PS2MapBuilder instance = new PS2MapBuilder();

	private PS2MapBuilder() {
	}

	public static PS2MapBuilder getInstance() {
		return instance;
	}

	/**
	 * Lets the user choose one of the module's maps, then builds it. A module with at most one
	 * map builds it at once.
	 */
	public void buildMapSelector(final BaseActivity baseActivity, final Modules module, final Map<String, Object> data) {
		String[] names = MapManager.getInstance().getMapConfiguration(module).getMapNames();
		// Zero or one map name skips the dialog and uses index 0. With several, the index is set
		// only when the user picks one, and closing the dialog without a pick builds nothing.
		if (names.length <= 1) {
			MapManager.getInstance().setMapIndex(0);
			build(baseActivity, module, data);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
		builder.setTitle(module.getTabTitle());
		builder.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MapManager.getInstance().setMapIndex(which);
				build(baseActivity, module, data);
			}
		});
		builder.show();
	}

	public void build(final BaseActivity baseActivity, final Modules module, Map<String, Object> data) {
		baseActivity.setContentView(R.layout.ps2map);
		ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, module.getTabTitle());
		View map = baseActivity.findViewById(R.id.map);
		// INVISIBLE rather than GONE keeps the map view's layout space while the data loads.
		map.setVisibility(View.INVISIBLE);

		// The feed URL's placeholders are filled from the story data. A null data map is replaced
		// by an empty one, so parsing still runs.
		final String url = TemplateParser.getInstance().parse(module.getFeedUrl(), data == null ? new HashMap<String, Object>() : data);
		new InlineAsyncTask() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					// Any download or JSON mapping error is logged and turned into null, which
					// onPostExecute reports with the technical-difficulties toast.
					return ParserHelper.getObjectMapper().readValue(IOHelper.download(url, null), MappingData.class);
				} catch (Exception e) {
					Log.e("PS2MapBuilder", "Cannot load " + url + ": " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// A null result fails instanceof, so only parsed MappingData reaches the activity.
				if (result instanceof MappingData) {
					baseActivity.callBack(BaseActivity.TAG_PS2_MAP, module, result, null);
				} else {
					NotificationHelper.shortToast(ConfigHelper.localize("technical_difficulties_message"));
				}
			}
		}.execute();
	}

	/**
	 * Shows or hides layer 1 (facilities) or 2 to 4 (resources).
	 */
	public void toggle(BaseActivity baseActivity, int layer) {
		MapManager.getInstance().toggleLayer(layer);
		refresh(baseActivity);
	}

	public void toggleGrid(BaseActivity baseActivity) {
		MapManager.getInstance().toggleGrid();
		refresh(baseActivity);
	}

	/**
	 * Shows or hides the owners' colours.
	 */
	public void toggleControl(BaseActivity baseActivity) {
		MapManager.getInstance().toggleTerritory();
		refresh(baseActivity);
	}

	private void refresh(BaseActivity baseActivity) {
		View map = baseActivity.findViewById(R.id.map);
		if (map != null) {
			// A missing map view skips the redraw, but the toggled state has already changed in
			// MapManager.
			map.invalidate();
		}
	}
}
