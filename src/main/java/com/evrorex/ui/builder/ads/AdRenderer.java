/*
 * One implementation per ad kind: it fills the container itself and reports the outcome to the
 * delegate, possibly after render returns.
 */
package com.evrorex.ui.builder.ads;

import android.view.ViewGroup;

import com.evrorex.service.config.transfer.AdUnit;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.ui.framework.BaseActivity;

/**
 * Shows one ad unit of a zone in a container. The delegate may be null, in which case no events
 * are reported.
 */
public interface AdRenderer {

	void render(BaseActivity baseActivity, ViewGroup container, AdZone adZone, AdUnit adUnit, AdEventDelegate delegate);
}
