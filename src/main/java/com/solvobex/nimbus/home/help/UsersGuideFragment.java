/*
 * Shows the fixed user's guide text in the shared help text layout. Its back link is always titled
 * Help and hands the press to the activity's back handling instead of popping a back stack.
 */
package com.solvobex.nimbus.home.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

/**
 * The user's guide, shown over the help screen; back goes through HomeActivity, which removes it.
 */
public class UsersGuideFragment extends NimbusBaseFragment {
    public static final String TAG = UsersGuideFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.text_help_title)).setText(R.string.users_guide);
        ((TextView) view.findViewById(R.id.text_help_body)).setText(R.string.users_guide_text);
        // The back link and the system back key take the same path, so both remove the guide in
        // the same way.
        setBackNavActionBar(getString(R.string.help), v -> getActivity().onBackPressed());
    }
}
