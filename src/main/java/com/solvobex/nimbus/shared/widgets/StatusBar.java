/*
 * Runs the app's status bar: a sync button whose icon and spin follow the sync state, a meter
 * button shown only while a meter is bonded, and a share button. Sync success and error messages
 * reach it through two Handler subclasses that are registered on construction and removed in
 * dispose(); each one moves the state through setSyncStateAndRefresh. bind() must come before any
 * bubble or error dialog, because those use the bound activity, its container view id and the
 * drawer item. Tapping a button toggles a floating bubble added to that container, and losing
 * focus hides it again.
 */
package com.solvobex.nimbus.shared.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.NimbusLog;

public class StatusBar extends NimbusRelativeLayout implements
        View.OnFocusChangeListener {

    // Sync states: 0 inactive, 1 waiting, 2 syncing, 3 error
    private int syncState = 4;

    private SyncStatusBubble statusBubble = null;
    private MeterStatusBubble meterBubble = null;

    private AppCompatActivity activity;
    private int anchorViewId;
    private HomeActivity.DrawerItem drawerItem;
    private ImageButton shareButton;
    private ImageButton meterSyncButton;
    private AlertDialog errorDialog;
    private ImageButton syncButton;
    private SyncSuccessHandler successHandler;
    private SyncErrorHandler errorHandler;

    /**
     * Manual sync is offered only from the waiting or error state; taps while inactive or syncing
     * do nothing.
     */
    private final View.OnClickListener statusClickListener = v -> {
        if (syncState == 1 || syncState == 3) {
            requestManualSync();
        }
    };

    private final View.OnClickListener meterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Hides the bubble before switching screens. The cast below requires the bound
            // activity to be a HomeActivity.
            if (meterBubble != null && meterBubble.isShown()) {
                meterBubble.hide();
            }

            ((HomeActivity)activity).launchMeterScreen();
        }
    };

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated before initViews because that method looks up the buttons.
        RelativeLayout.inflate(context, R.layout.widget_status_bar, this);
        initViews();
    }

    /**
     * Applies the icon, spin and visibility for a state and then records it. Values other than 0
     * to 3 change no views but are still stored. The waiting and error states also refresh the
     * time shown in an open status bubble.
     */
    private void setSyncState(int syncState) {
        switch(syncState) {
            case 0: // inactive
                if (statusBubble != null && statusBubble.isShown()) {
                    statusBubble.hide();
                    // The reference is dropped only when the bubble was showing; a bubble that is
                    // already hidden stays referenced.
                    statusBubble = null;
                }
                stopSyncAnimation();
                hideViews(syncButton);
                break;
            case 1: // waiting
                showViews(syncButton);
                stopSyncAnimation();
                if (statusBubble != null && statusBubble.isShown()) {
                    statusBubble.setLastSyncDate(ProfileSettings.instance.getLastDateSynced());
                }
                syncButton.setImageResource(R.drawable.ic_cloud_done_24dp);
                break;
            case 2: // syncing
                showViews(syncButton);
                showSyncActive();
                break;
            case 3: // error
                showViews(syncButton);
                stopSyncAnimation();
                if (statusBubble != null && statusBubble.isShown()) {
                    statusBubble.setLastSyncDate(ProfileSettings.instance.getLastDateSynced());
                }
                syncButton.setImageResource(R.drawable.icon_cloud_error_2x);
                break;
        }

        this.syncState = syncState;
    }

    private void showSyncError(final StratusErrorCode error) {

        // The dialog work is posted to the UI thread, where views and dialogs must be touched.
        activity.runOnUiThread(() -> {

            // Dialogs appear only while the activity is alive and this bar's drawer item is the
            // current menu item, so bars belonging to other screens stay silent.
            if (!activity.isFinishing() && drawerItem == HomeActivity.mCurrentMenuItem) {

                // Code 400 shows an internal-error dialog. Code 401 opens re-authentication for
                // INVALID_RESOURCE_OWNER and otherwise shows a not-authorized dialog. Any other
                // code shows a dialog only for NO_CONNECTIVITY and is otherwise dropped.
                switch (error.getHttpCode()) {
                    case 400:
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.update_application)
                                .setMessage(R.string.internal_error_occurred)
                                .setPositiveButton(R.string.ok,
                                        (dialog, id) -> dialog.dismiss());
                        // Kept in a field so dispose() can dismiss it; a later dialog replaces the
                        // reference.
                        errorDialog = builder.create();
                        errorDialog.show();
                        break;
                    case 401:
                        if (error.equals(StratusErrorCode.INVALID_RESOURCE_OWNER)) {
                            ((HomeActivity)activity).showReAuthScreen();
                        } else {
                            AlertDialog.Builder ab =
                                    new AlertDialog.Builder(activity);
                            ab.setTitle(R.string.update_application)
                                    .setMessage(R.string.not_authorized)
                                    .setPositiveButton(R.string.ok,
                                            (dialog, id) -> dialog.dismiss());
                            errorDialog = ab.create();
                            errorDialog.show();
                        }
                        break;
                    default:
                        if (StratusErrorCode.NO_CONNECTIVITY.equals(error)) {
                                AlertDialog.Builder b = new AlertDialog.Builder(
                                        activity);
                                b.setTitle(R.string.errmessage_cannot_sync)
                                        .setMessage(R.string.unable_reach_server).setPositiveButton(R.string.ok,
                                        (dialog, id) -> {
                                            dialog.dismiss();
                                        });
                                errorDialog = b.create();
                                errorDialog.show();
                        }
                }
            } else {
                // If the activity is finishing or another menu item is current,
                // simply log the error and continue.
                Log.w("Nimbus", "Ignoring error, application closing. Error code: " + error);
            }
        });
    }

    private void hideViews(View... views) {
        for(View v : views) {
            // Skips views that are already GONE, so no needless visibility change is made.
            if(v.getVisibility() != View.GONE) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void initViews() {

        // Handlers built with the no-argument constructor use the Looper of the thread creating
        // this view, so their messages run on that thread. dispose() must remove them.
        successHandler = new SyncSuccessHandler();
        errorHandler = new SyncErrorHandler();

        SyncMessage.SyncSuccess.addHandler(successHandler);
        SyncMessage.SyncError.addHandler(errorHandler);

        shareButton = findViewById(R.id.btnShare);

        meterSyncButton = findViewById(R.id.btnSyncMeter);
        syncButton = findViewById(R.id.btnSync);

        // Without Stratus support the sync button is hidden and gets neither the spin nor a click
        // listener.
        if (BuildConfigProperties.getInstance().isStratusSupported()) {
            startSyncSpin();
        } else {
            syncButton.setVisibility(View.GONE);
        }

        meterSyncButton.setOnClickListener(view -> toggleMeterBubble(view));
    }

    private void startSyncSpin() {

        // One full turn about the button's centre each second. It repeats once when analytics is
        // disabled and endlessly otherwise.
        Animation rotateAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(1000);
        if (Nimbus.isAnalyticsDisabled()) {
            rotateAnimation.setRepeatCount(1);
        } else {
            rotateAnimation.setRepeatCount(Animation.INFINITE);
        }
        rotateAnimation.setInterpolator(new LinearInterpolator());

        syncButton.setAnimation(rotateAnimation);
        syncButton.setOnClickListener(view -> {
            toggleStatusBubble(view);

            Analytics.logEvent("Stratus Status");
        });
    }

    private MeterStatusBubble showMeterBubble(int[] buttonLoc, View anchorView) {
        MeterStatusBubble tipView = new MeterStatusBubble(activity, anchorView.getId());
        // The bound container must be a RelativeLayout, since its layout params are cast to
        // RelativeLayout.LayoutParams below.
        RelativeLayout container = activity.findViewById(anchorViewId);
        container.addView(tipView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
        // The right margin puts the bubble's right edge a quarter of a button width past the
        // button's right edge, assuming the bar starts at screen x 0. Example: a bar 1080 wide
        // with a button at x 900 that is 100 wide gives 1080 - 900 - 100 - 25 = 55. The bottom
        // margin lifts the bubble above the bar, e.g. 120 for a 150 px bar.
        params.setMargins(0, 0, getWidth() - buttonLoc[0] - anchorView.getWidth() - anchorView.getWidth() / 4, (int) (getHeight() / 1.25));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tipView.setLayoutParams(params);
        tipView.setSyncClickListener(meterClickListener);
        tipView.setFocusable(true);
        tipView.show();

        if (Nimbus.isAnalyticsDisabled()) {
            // Focus is requested from touch only when analytics is disabled. Once the bubble has
            // focus, losing it hides the bubble through onFocusChange.
            tipView.requestFocusFromTouch();
        }

        tipView.setOnFocusChangeListener(this);
        return tipView;
    }

    private SyncStatusBubble showStatusBubble(View buttonView) {
        SyncStatusBubble tipView = new SyncStatusBubble(activity, syncState, buttonView.getId());
        RelativeLayout container = activity.findViewById(anchorViewId);
        container.addView(tipView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
        // Unlike the meter bubble, this one sits flush against the container's right edge.
        params.setMargins(0, 0, 0, (int) (getHeight() / 1.25));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tipView.setLayoutParams(params);
        tipView.setSyncClickListener(statusClickListener);
        tipView.setFocusable(true);
        tipView.show();

        if (Nimbus.isAnalyticsDisabled()) {
            tipView.requestFocusFromTouch();
        }

        tipView.setOnFocusChangeListener(this);
        return tipView;
    }

    /**
     * Reached only from the status bubble's click listener, so statusBubble is set here. The flags
     * ask for a full sync and mark it as manual; the error handler reads MANUAL_REQ to decide
     * whether to show a dialog.
     */
    private void requestManualSync() {
        NimbusLog.logWarning("Nimbus", "Manual Sync Request");
        Analytics.logEvent("Stratus Sync");
        Bundle params = new Bundle();
        params.putBoolean("FULL_SYNC", true);
        params.putBoolean("MANUAL_REQ", true);
        Nimbus.getInstance().resumeSync();
        SyncManager.getInstance().startSync(params);
        // The state goes to syncing at once, before any result arrives, and the bubble shows the
        // same state while it fades out.
        setSyncStateAndRefresh(2);
        statusBubble.setStatus(2);
        statusBubble.hide();
    }

    private void showViews(View... views) {
        for(View v : views) {
            // The sync button is never shown when Stratus is unsupported, whatever state is
            // applied.
            if(!(v == syncButton && !BuildConfigProperties.getInstance().isStratusSupported())) {
                if(v.getVisibility() != View.VISIBLE) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void toggleMeterBubble(View anchorView) {
        // A tap on a visible bubble hides it. Otherwise a new bubble is created and placed at the
        // button's screen position.
        if (meterBubble != null && meterBubble.isShown()) {
            meterBubble.hide();
        } else {
            int[] syncLocation = new int[2];
            anchorView.getLocationOnScreen(syncLocation);

            if (meterBubble != null && meterBubble.getAnchorViewId() != anchorView.getId() && meterBubble.isShown()) {
                meterBubble.hide();
            }

            // Each opening builds a new bubble; the previous one, emptied when it faded out, is
            // not reused.
            meterBubble = null;
            meterBubble = showMeterBubble(syncLocation, anchorView);
        }
    }

    private void toggleStatusBubble(View anchorView) {
        if (statusBubble != null && statusBubble.isShown()) {
            statusBubble.hide();
        } else {
            int[] syncLocation = new int[2];
            anchorView.getLocationOnScreen(syncLocation);

            if (statusBubble != null && statusBubble.getAnchorViewId() != anchorView.getId() && statusBubble.isShown()) {
                statusBubble.hide();
            }

            statusBubble = null;
            statusBubble = showStatusBubble(anchorView);
        }
    }

    /**
     * Function to start sync animation
     */
    private void showSyncActive() {
        syncButton.setImageResource(R.drawable.icon_sync_active_sm);
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.sync_animation);
        // Loads the spin from an animation resource, unlike the rotation that startSyncSpin builds
        // in code.
        syncButton.startAnimation(rotation);
    }

    private void stopSyncAnimation() {
        syncButton.clearAnimation();
    }

    public void updateMeterButton() {
        // The button is shown when at least one bonded meter exists.
        boolean bondedMeter = Meter.getAllBondedMeters().size() > 0;

        if (bondedMeter) {
            showViews(meterSyncButton);
        } else {
            hideViews(meterSyncButton);
        }
    }

    /**
     * Binds Activity to statusbar so sync messages can be delivered to
     * UI thread.
     */
    public final void bind(final AppCompatActivity activity, int anchorViewId, HomeActivity.DrawerItem item) {
        drawerItem = item;
        this.activity = activity;
        // Applying state 0 hides the sync button and stops any spin, so the bar stays inactive
        // until a sync message arrives.
        syncState = 0;
        this.anchorViewId = anchorViewId;
        setSyncState(0);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus in either bubble hides both bubbles.
        if (!hasFocus) {
            if (statusBubble != null && statusBubble.isShown()) {
                statusBubble.hide();
            }

            if (meterBubble != null && meterBubble.isShown()) {
                meterBubble.hide();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private class SyncSuccessHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // A successful sync moves the bar to the waiting state.
            setSyncStateAndRefresh(1);
        }
    }

    @SuppressLint("HandlerLeak")
    private class SyncErrorHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            setSyncStateAndRefresh(3);

            // Only syncs marked as manual get an error dialog; the error is read from ERR_MSG as a
            // StratusErrorCode.
            if (data.getBoolean("MANUAL_REQ", false)) {
                showSyncError((StratusErrorCode) data.getSerializable("ERR_MSG"));
            }
        }
    }

    /**
     * Dismisses any open error dialog and unregisters both handlers; call it when the bar's screen
     * goes away.
     */
    public void dispose() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        SyncMessage.SyncSuccess.removeHandler(successHandler);
        SyncMessage.SyncError.removeHandler(errorHandler);
    }

    public final void setShareButtonClickListener(View.OnClickListener clickListener) {
        shareButton.setOnClickListener(clickListener);
    }

    public final void setSyncStateAndRefresh(int syncState) {
        updateMeterButton();
        // The meter button is refreshed on every call, but a state is applied only when it
        // changes. For example, two success messages in a row apply the waiting state once.
        if (syncState != this.syncState) {
            setSyncState(syncState);
        }
    }
}
