/*
 * Each callback gets the screen and a string map describing the unit, so a listener can tell which
 * unit fired without state of its own; onLoad also says whether the ad draws its own close button.
 */
package com.evrorex.ui.builder.ads;

import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.framework.BaseActivity;

/**
 * What the caller of AdHelper.build hears about the ad shown in its container. The extras hold the
 * zone, provider, providerId, title and unitId of the unit, and on an action its action URL.
 */
public interface AdEventListener {

	void onLoad(BaseActivity baseActivity, CompactMap<String, String> extras, boolean closeButtonShown);

	void onFailure(BaseActivity baseActivity, CompactMap<String, String> extras);

	void onClose(BaseActivity baseActivity, CompactMap<String, String> extras);

	void onAction(BaseActivity baseActivity, CompactMap<String, String> extras);
}
