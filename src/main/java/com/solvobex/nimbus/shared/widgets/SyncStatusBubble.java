/*
 * Shows a floating bubble with the last sync time and a sync button whose icon and spin reflect
 * the state passed to setStatus. The three-argument constructor runs the one-argument constructor
 * first, which inflates the layout and binds the views, and then fills in the date and status.
 * show() fades the bubble in. hide() stops any spin, fades the bubble out, then hides and empties
 * it, so a hidden bubble is not shown again.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.util.DateUtils;

public class SyncStatusBubble extends LinearLayout {

    private ImageButton syncButton;
    private TextView lastSyncTimeView;
    private int anchorViewId;

    public SyncStatusBubble(Context context, int status, int buttonViewId) {
        this(context);
        setLastSyncDate(ProfileSettings.instance.getLastDateSynced());
        setStatus(status);
        anchorViewId = buttonViewId;
    }

    private void bindViews() {
        // Starts invisible until show() is called.
        setVisibility(View.INVISIBLE);
        syncButton = findViewById(R.id.btnStatusSync);
        lastSyncTimeView = findViewById(R.id.txtLastSyncTime);
    }

    private boolean isAnimationEnabled() {
        boolean isAnimationEnabled = true;
        // Don't show the animation if it has been disabled
        try {
            // The scale is truncated to an int before the comparison, so any scale below 1, such
            // as 0.5, also counts as disabled. When the setting is missing, the default of true is
            // kept.
            isAnimationEnabled = (int) Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE) > 0;
        } catch (Settings.SettingNotFoundException e) {
            Log.w("Nimbus", "Failed trying to lookup setting, settings are added lazily, skipping.");
        }
        return isAnimationEnabled;
    }

    private void showSyncActive() {
        syncButton.setImageResource(R.drawable.icon_sync_active_sm);
        if (isAnimationEnabled()) {
            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.sync_animation);
            syncButton.startAnimation(rotation);
        }
    }

    private void stopSyncAnimation() {
        // Cancels and resets any running spin before detaching it from the button.
        if (syncButton.getAnimation() != null) {
            syncButton.getAnimation().cancel();
            syncButton.getAnimation().reset();
        }
        syncButton.clearAnimation();
    }

    public final void hide() {
        // Stops the spin before the fade so the icon stays still during it; the end listener stops
        // it again.
        stopSyncAnimation();

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stopSyncAnimation();

                SyncStatusBubble.this.setVisibility(View.GONE);
                SyncStatusBubble.this.removeAllViewsInLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    public SyncStatusBubble(Context context) {
        super(context);
        addView(LinearLayout.inflate(context, R.layout.widget_status_bubble, null));
        bindViews();
    }

    public final void show() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        startAnimation(animation);
        setVisibility(View.VISIBLE);
    }

    public final int getAnchorViewId() {
        return anchorViewId;
    }

    public void setLastSyncDate(long date) {
        String dateText = DateUtils.formatRelativeDate(date);
        lastSyncTimeView.setText(dateText);
    }

    /**
     * States follow StatusBar's values: 2 spins the icon, 3 and 1 stop the spin and show the error
     * or sync icon, and 0 only stops the spin. Any other value, such as 4, hides the bubble.
     */
    public void setStatus(int state) {
        switch (state) {
            case 2: // syncing
                showSyncActive();
                break;
            case 3: // error
                stopSyncAnimation();
                syncButton.setImageResource(R.drawable.icon_sync_error_2x);
                break;
            case 1: // waiting
                stopSyncAnimation();
                syncButton.setImageResource(R.drawable.icon_sync_2x);
                break;
            case 0: // inactive
                stopSyncAnimation();
                break;
            default:
                hide();
                break;
        }
    }

    public void setSyncClickListener(OnClickListener listener) {
        // Only the button gets the listener; the date text is not clickable, unlike in the meter
        // bubble.
        syncButton.setOnClickListener(listener);
    }
}
