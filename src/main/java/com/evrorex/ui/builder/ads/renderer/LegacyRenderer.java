/*
 * Each call has one of two outcomes. A unit whose provider is "Image", in any case, is drawn by
 * ImageRenderer. Any other unit, including a null one, empties and hides the container.
 */
package com.evrorex.ui.builder.ads.renderer;

import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.builder.ads.AdEventDelegate;
import com.evrorex.ui.framework.BaseActivity;

/**
 * The default banner: used when the config has no bottomBanner zone (no unit) and when a zone has
 * run out of units. An own image unit is still shown; otherwise the container collapses so no
 * empty ad bar stays on screen.
 */
public class LegacyRenderer extends ImageRenderer {

	@Override
	public void render(BaseActivity baseActivity, ViewGroup container, AdZone adZone, AdUnit adUnit, AdEventDelegate delegate) {
		// The null check comes first so getProvider is never called on a null unit, and the
		// constant on the left keeps a null provider from throwing.
		if (adUnit != null && "Image".equalsIgnoreCase(adUnit.getProvider())) {
			super.render(baseActivity, container, adZone, adUnit, delegate);
		} else if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}
}
