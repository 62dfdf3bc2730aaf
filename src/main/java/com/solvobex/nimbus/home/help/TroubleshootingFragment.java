/*
 * Shows a troubleshooting text page whose back link is built from a title passed in at creation.
 * Going back pops the host's back stack and, when the parent can restore its own action bar, asks
 * it to. The title and body are fixed string resources shown in the shared help text layout.
 */
package com.solvobex.nimbus.home.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

/**
 * Troubleshooting page, opened on a back stack by the help, meter and connected-partner screens;
 * its back link carries the title of the screen it returns to.
 */
public class TroubleshootingFragment extends NimbusBaseFragment {
    public static final String TAG = TroubleshootingFragment.class.getName();

    public static TroubleshootingFragment newInstance(String title) {
        TroubleshootingFragment fragment = new TroubleshootingFragment();
        Bundle args = new Bundle();
        // The title is kept in the arguments rather than in a field, so it survives the system
        // recreating the fragment and is read again in onViewCreated.
        args.putString(BACK_TEXT_KEY, title);
        fragment.setArguments(args);
        return fragment;
    }

    private void goBack() {
        getFragmentManager().popBackStack();
        // Popping alone would leave this page's back-link bar in place. A parent such as
        // HelpFragment resets its title, while a parent that is not an ActionBarHost is left as it
        // is.
        if (getParentFragment() instanceof ActionBarHost) {
            ((ActionBarHost) getParentFragment()).setActionBarContent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.text_help_title)).setText(R.string.troubleshooting);
        ((TextView) view.findViewById(R.id.text_help_body)).setText(R.string.troubleshooting_text);
        setBackNavActionBar(getArguments().getString(BACK_TEXT_KEY), v -> goBack());
    }
}
