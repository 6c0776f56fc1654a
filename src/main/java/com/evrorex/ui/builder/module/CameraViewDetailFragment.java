/*
 * Detail fragment whose content comes from CameraViewBuilder: populate runs the builder against
 * the host activity, and each configuration change tries to show the toolbar again. Both steps
 * cast the activity to BaseActivity.
 */
package com.evrorex.ui.builder.module;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.BaseActivity;

public final class CameraViewDetailFragment extends GenericDetailFragment {

    @TargetApi(11)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CameraViewBuilder.attemptToDisplayToolbar((BaseActivity) getActivity());
    }

    @TargetApi(11)
    @Override
    public void populate(Bundle savedInstanceState) throws ABSystemException {
        CameraViewBuilder.executeCameraViewBuilder((BaseActivity) getActivity());
    }

}
