/*
 * Creates the management screen for one contact the current user actively shares with.
 * SharingFragment opens it from the Sharing section, and the binding travels in the arguments
 * under SharingFragment.KEY_SHARE_BINDING.
 */
package com.solvobex.nimbus.sharing;

import android.os.Bundle;
import android.view.View;

import app.profile.settings.Analytics;

public class StopSharingFragment extends SharingContactBaseFragment {

    public static StopSharingFragment newInstance(ShareBinding shareBinding) {
        StopSharingFragment fragment = new StopSharingFragment();
        Bundle args = new Bundle();
        args.putParcelable(SharingFragment.KEY_SHARE_BINDING, shareBinding);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mark current screen for analytics
        Analytics.trackScreen("Sharing Contact Manager");
        // Sets the STOP_SHARING task after the base class has finished its view setup.
        setTask(SharingTask.STOP_SHARING);
    }

}
