/*
 * Shows the help screen with two links, each recording an analytics screen event when tapped. The
 * user's guide slides in over the help layout inside this fragment's own child fragments.
 * Troubleshooting is added into the same container. Once the view exists, the action bar gets the
 * centered Help title.
 */
package com.solvobex.nimbus.home.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

/**
 * Help screen of the drawer: opens the user's guide and the troubleshooting page.
 */
public class HelpFragment extends NimbusBaseFragment implements ActionBarHost {
    public static final String TAG = HelpFragment.class.getName();

    /**
     * The guide is added without a back stack entry; HomeActivity removes it on back and calls
     * setActionBarContent.
     */
    private void showUsersGuide() {
        // The transaction comes from the child fragment manager, so the guide lives inside
        // help_root and goes away together with this fragment.
        FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(),
                R.animator.slide_in_from_right, R.animator.slide_out_to_right, 0, R.animator.slide_out_to_right);
        transaction.add(R.id.help_root, new UsersGuideFragment(), UsersGuideFragment.TAG);
        transaction.commit();
        Analytics.trackScreen("User's Guide");
    }

    private void showTroubleshooting() {
        // Passing the Help title makes the troubleshooting back link read Help. Its goBack then
        // calls setActionBarContent here, because this fragment is an ActionBarHost, and that
        // restores the title.
        addFragment(TroubleshootingFragment.newInstance(getString(R.string.help)), TroubleshootingFragment.TAG, R.id.help_root);
        Analytics.trackScreen("Troubleshooting");
    }

    @Override
    public void setActionBarContent() {
        setCenteredTitleActionBar(R.string.help);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.logScreen("Help");
        view.findViewById(R.id.text_users_guide).setOnClickListener(v -> showUsersGuide());
        view.findViewById(R.id.text_troubleshooting).setOnClickListener(v -> showTroubleshooting());
        // This runs each time the view is created, so a recreated view gets its title again. It is
        // also the hook that child screens call to put the Help title back.
        setActionBarContent();
    }
}
