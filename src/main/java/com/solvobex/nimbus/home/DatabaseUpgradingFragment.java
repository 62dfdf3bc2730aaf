/*
 * Full-screen waiting screen shown while the database is upgraded. It hides the action bar on
 * attach and registers with NimbusDatabaseHelper as an observer once its view exists. It waits for
 * a Boolean "upgrading" flag to become false. At that point it unregisters, loads the default
 * dashboard modules if the preference asks for them, shows the action bar again and pops itself
 * off the back stack. onDestroy also unregisters and restores the action bar, which covers leaving
 * this screen before the upgrade finishes.
 */
package com.solvobex.nimbus.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.database.NimbusDatabaseHelper;
import app.profile.settings.AppPreferences;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.dashboard.database.DashboardModule;

import java.util.Observable;
import java.util.Observer;

public class DatabaseUpgradingFragment extends Fragment implements Observer {

    public static DatabaseUpgradingFragment newInstance() {
        return new DatabaseUpgradingFragment();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if( getActivity() != null) {
            // The cast requires the host activity to be an AppCompatActivity.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if( ab != null) {
                ab.hide();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_upgrading_database, container, false);
        return v;
    }

    @Override
    public void onDestroy() {

        // Removing the observer again covers the case where the fragment is destroyed before the
        // upgrade completes.
        NimbusDatabaseHelper.getInstance().removeObserver(this);

        // The Action Bar was hidden in onAttach, show it again now
        if( getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // The action bar is shown only if it is still hidden, which it is not when update
                // already showed it.
                if( ab.isShowing() == false) {
                    ab.show();
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Registers only after the view exists, so notifications arrive once the screen is in
        // place.
        NimbusDatabaseHelper.getInstance().addObserver( this);
    }

    @Override
    public void update(Observable observable, Object o) {

        // The notification object must be a Boolean meaning "upgrading"; any other type makes this
        // cast throw. A true value means the fragment keeps waiting.
        boolean upgradeFinished = !( (Boolean) o).booleanValue(); // The flag is "upgrading"
        if (upgradeFinished) {
            // We stop observing as soon as the database upgrade has completed.
            NimbusDatabaseHelper.getInstance().removeObserver(this);
            if( getActivity() != null) {
                // Default modules are loaded before the fragment pops itself.
                if( AppPreferences.isLoadDefaultModules()) {
                    DashboardModule.loadDefaultModules();
                }

                ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
                if( ab != null) {
                    ab.show();
                    // The pop is inside the action bar check, so it runs only when the activity
                    // has a support action bar.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }
    }
}
