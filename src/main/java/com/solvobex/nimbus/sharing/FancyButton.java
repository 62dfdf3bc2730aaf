/*
 * A horizontal layout that inflates an inner layout holding a label, an icon and an indeterminate
 * spinner, with methods that show or hide each part. The icon and spinner take turns: showing one
 * hides the other. Enabled state, background and click listener set on the button are copied onto
 * the inner parent layout so it behaves like the outer view.
 */
package com.solvobex.nimbus.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvobex.nimbus.R;

/**
 * This button has text, icon(s), and a progress spinner. You can show any of
 * them via methods in the class.
 *
 */
public class FancyButton extends LinearLayout {

    private TextView mTextView;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private LinearLayout mParent;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public FancyButton(Context context) {
        super(context);
        initializeViews(context);
    }

    /**
     * Inflates the views in the layout.
     *
     * @param context
     *            the current context
     */
    private void initializeViews(Context context) {
        // Inflating with this as the root attaches the layout's children to this button and
        // returns this, so the lookups below search the attached views; every other method relies
        // on these four fields being set here.
        View view = inflate(context, R.layout.widget_fancy_button, this);
        mParent = (LinearLayout) view.findViewById(R.id.fancy_button_parent);
        mImageView = (ImageView) view.findViewById(R.id.btnImageView);
        mTextView = (TextView) view.findViewById(R.id.btnText);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fancy_button_progress_indicator);
    }

    public void hideImageView() {
        mImageView.setVisibility(View.GONE);
    }

    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        mParent.setBackgroundResource(resid);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the outer view, the inner layout and the label follow the flag; the icon and
        // spinner keep their own enabled state.
        super.setEnabled(enabled);
        mParent.setEnabled(enabled);
        mTextView.setEnabled(enabled);
    }

    public void setIcon(int iconResId) {
        // Resource ids are positive, so 0 or a negative value hides the image; a valid id also
        // hides the spinner through showImageView.
        if (0 < iconResId) {
            mImageView.setImageResource(iconResId);
            showImageView();
        } else {
            hideImageView();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Set the listener on this view and on the inner parent layout
        super.setOnClickListener(l);

        // setOnClickListener also makes mParent clickable, so a tap it takes runs the same
        // listener as a tap on the outer view.
        mParent.setOnClickListener(l);
    }

    public void setText(int stringResId) {
        // A non-positive id hides the label; otherwise the text also becomes the content
        // description, so accessibility services read the same words.
        if (0 < stringResId) {
            String text = getContext().getString(stringResId);
            mTextView.setText(text);
            mTextView.setContentDescription(text);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

    public void setTextColor(int colorResId) {
        // The argument is a color resource id resolved here, not a packed color value.
        mTextView.setTextColor(getResources().getColor(colorResId));
    }

    public void showImageView() {
        hideProgress();
        mImageView.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        hideImageView();
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
    }
}
