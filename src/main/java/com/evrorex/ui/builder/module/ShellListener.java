/*
 * Handles taps on shell items by mapping the tapped position to a submodule, then either shows a
 * localized "insufficient access" toast or requests navigation to that submodule.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.widget.AdapterView;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.helper.ConfigHelper;
import com.evrorex.ui.helper.NotificationHelper;

public class ShellListener implements AdapterView.OnItemClickListener {

    private BaseActivity baseActivity;
    private Modules modules;

    public ShellListener(BaseActivity baseActivity, Modules modules) {
        this.baseActivity = baseActivity;
        this.modules = modules;
    }

    public void onItemClick(AdapterView<?> parant, View v, final int index, long id) {
        // Positions at or past the submodule count are ignored.
        if (index < modules.getSubModules().size()) {
            final Modules module = (Modules) modules.getSubModules().get(index);

            if (!AuthHelper.isAuthorized(module)) {
                String message = ConfigHelper.localize("insufficient_access_level_message");
                NotificationHelper.longToast(message);
            } else {
                RequestProcessor.getInstance().request(baseActivity, new RequestInfo(module, SLNavigationLocation.unknown));
            }


        }
    }
}
