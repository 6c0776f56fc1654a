/*
 * Stand-in for the DFP (DoubleClick for Publishers) ad network renderer: the network's SDK is an outside ad service that is
 * not rebuilt here. It shows nothing and reports no fill, so the ad engine falls back to the
 * zone's next unit or tier.
 */
package com.evrorex.ui.builder.ads.renderer;

import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.builder.ads.AdEventDelegate;
import com.evrorex.ui.builder.ads.AdRenderer;
import com.evrorex.ui.framework.BaseActivity;

public class DFPRenderer implements AdRenderer {

	@Override
	public void render(BaseActivity baseActivity, ViewGroup container, AdZone adZone, AdUnit adUnit, final AdEventDelegate delegate) {
		if (delegate != null) {
			// a network answers asynchronously; no fill
			baseActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					delegate.failure();
				}
			});
		}
	}
}
