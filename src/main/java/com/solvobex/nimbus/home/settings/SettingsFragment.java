/*
 * Shows the settings screen with three rows. Wallpaper opens the wallpaper activity for a result,
 * and reminders adds the reminder screen inside this fragment's child fragments. The
 * landing-screen row flips a setting between two values and redraws its label. The fragment
 * listens to its child back stack from onViewCreated until onDestroy, so the Settings title comes
 * back once the last child screen is popped.
 */
package com.solvobex.nimbus.home.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.settings.reminders.BaseReminderFragment;
import com.solvobex.nimbus.home.settings.wallpaper.WallpaperActivity;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

/**
 * Settings screen of the drawer: the wallpaper picker, the reminder screens and the landing
 * screen (dashboard or timeline).
 */
public class SettingsFragment extends NimbusBaseFragment implements ActionBarHost, FragmentManager.OnBackStackChangedListener {
    public static final String TAG = SettingsFragment.class.getName();
    private TextView mHomeScreenText;

    /**
     * Started from the activity so that HomeActivity receives the result under
     * REQUEST_SET_WALLPAPER and reloads the wallpaper.
     */
    private void showWallpaperPicker() {
        getActivity().startActivityForResult(new Intent(getActivity(), WallpaperActivity.class),
                WallpaperActivity.REQUEST_SET_WALLPAPER);
    }

    private void showReminders() {
        addFragment(BaseReminderFragment.newInstance(), BaseReminderFragment.TAG, R.id.settings_root);
    }

    private void toggleHomeScreen() {
        // The value flips between 1 and 0; for example, 0 becomes 1 and the label then reads
        // Timeline. Any value other than 1 also becomes 1.
        ProfileSettings.instance.setHomeScreen(ProfileSettings.instance.getHomeScreen() == 1 ? 0 : 1);
        updateHomeScreenText();
    }

    private void updateHomeScreenText() {
        // A value of 1 means timeline; every other value is shown as dashboard.
        mHomeScreenText.setText(ProfileSettings.instance.getHomeScreen() == 1 ? R.string.timeline : R.string.dashboard);
    }

    @Override
    public void onBackStackChanged() {
        // This acts only when the last child screen is popped, and only while this fragment is
        // attached and not being removed, so leaving Settings does not put its title over the next
        // screen.
        if (getChildFragmentManager().getBackStackEntryCount() == 0 && isAdded() && !isRemoving()) {
            setActionBarContent();
        }
    }

    @Override
    public void setActionBarContent() {
        setCenteredTitleActionBar(R.string.settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onViewCreated, so the child manager stops calling back
        // into this fragment.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.logScreen("Settings");
        mHomeScreenText = view.findViewById(R.id.text_settings_home_screen_value);
        view.findViewById(R.id.text_settings_wallpaper).setOnClickListener(v -> showWallpaperPicker());
        view.findViewById(R.id.text_settings_reminders).setOnClickListener(v -> showReminders());
        view.findViewById(R.id.layout_settings_home_screen).setOnClickListener(v -> toggleHomeScreen());
        getChildFragmentManager().addOnBackStackChangedListener(this);
        updateHomeScreenText();
        setActionBarContent();
    }
}
