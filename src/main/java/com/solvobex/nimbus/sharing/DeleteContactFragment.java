/*
 * Creates the management screen for one contact the current user watches. SharingFragment opens it
 * when an active card in the Watching section is tapped, and the binding travels in the arguments
 * under SharingFragment.KEY_SHARE_BINDING.
 */
package com.solvobex.nimbus.sharing;

import android.os.Bundle;
import android.view.View;

import app.profile.settings.Analytics;

public class DeleteContactFragment extends SharingContactBaseFragment {

    public static final String TAG = DeleteContactFragment.class.getName();

    public static DeleteContactFragment newInstance(ShareBinding shareBinding) {
        DeleteContactFragment fragment = new DeleteContactFragment();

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
        // Sets the DELETE_CONTACT task after the base class has finished its view setup.
        setTask(SharingTask.DELETE_CONTACT);
    }

}
