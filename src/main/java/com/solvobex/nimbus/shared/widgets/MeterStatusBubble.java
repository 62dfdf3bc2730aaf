/*
 * Shows a floating bubble with the time of the latest meter sync, fading it in on show() and out
 * on hide(). The two-argument constructor first runs the one-argument constructor, which inflates
 * the layout and binds the child views, so the text view exists before the sync time is written
 * into it. The anchor id records which button opened the bubble. One click listener is shared by
 * the label, the time text and the sync button.
 */
package com.solvobex.nimbus.shared.widgets;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.util.DateUtils;

public class MeterStatusBubble extends LinearLayout {

    private ImageButton syncButton;
    private int anchorViewId;
    private TextView lastUpdatedLabel;
    private TextView lastSyncTimeView;

    public MeterStatusBubble(Context context, int buttonViewId) {
        this(context);
        setLastSyncDate(getLatestSyncTime());
        anchorViewId = buttonViewId;
    }

    private void bindViews() {
        // The bubble starts invisible and only becomes visible when show() starts its fade-in.
        setVisibility(View.INVISIBLE);
        lastUpdatedLabel = findViewById(R.id.lblMeterLastUpdated);
        syncButton = findViewById(R.id.btnMeterStatusSync);
        lastSyncTimeView = findViewById(R.id.txtMeterLastSyncTime);
    }

    private long getLatestSyncTime() {
        return Meter.getLatestMeterSync();
    }

    private void setLastSyncDate(long date) {
        String dateText = DateUtils.formatRelativeDate(date);
        lastSyncTimeView.setText(dateText);
    }

    public final void hide() {

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        // setFillAfter keeps the faded-out look on screen until the end listener sets the view to
        // GONE.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fade the bubble is hidden and emptied of its children, so a hidden
                // bubble cannot be shown again; a new one has to be created.
                MeterStatusBubble.this.setVisibility(View.GONE);
                MeterStatusBubble.this.removeAllViewsInLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animation);
    }

    public MeterStatusBubble(Context context) {
        super(context);
        addView(LinearLayout.inflate(context, R.layout.widget_meter_status_bubble, null));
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

    public void setSyncClickListener(OnClickListener listener) {
        lastUpdatedLabel.setOnClickListener(listener);
        lastSyncTimeView.setOnClickListener(listener);
        syncButton.setOnClickListener(listener);
    }
}
