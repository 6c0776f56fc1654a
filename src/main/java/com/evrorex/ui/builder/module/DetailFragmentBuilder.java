/*
 * Routes a detail module to its fragment builder by module type. The genericfeed, youtube,
 * twitter, blog and news types all go to GenericFeedDetailBuilder, and other types build nothing.
 * The class also declares the OnDataReady callback.
 */
package com.evrorex.ui.builder.module;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;

public class DetailFragmentBuilder {
    private static DetailFragmentBuilder instance = new DetailFragmentBuilder();

    public static DetailFragmentBuilder getInstance() {
        return instance;
    }

    private DetailFragmentBuilder() {
    }

    public void build(BaseActivity baseActivity, Modules detailModule) {
        SLModuleType slModuleType = ConvertHelper.getModuleType(detailModule);

        // If ConvertHelper returns null, switching on it throws NullPointerException.
        switch (slModuleType) {
        case genericfeed:
        case youtube:
        case twitter:
        case blog:
        case news:
            GenericFeedDetailBuilder.getInstance().buildDetailFragment(baseActivity, detailModule);
        }

    }

    public static interface OnDataReady {
        public void ready(Object data);
    }
}
