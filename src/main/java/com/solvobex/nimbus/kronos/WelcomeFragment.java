/*
 * Shows a brand-specific welcome screen after a meter is added, picking image, name, colors and
 * button style from the brand string passed to newInstance. In onViewCreated the fragment
 * registers itself as HomeActivity's static back-press listener; onBackPressed and onDestroy both
 * clear that listener and re-show the action bar. The continue button and the back key both pop
 * the back stack of the parent fragment's child manager, so this fragment has to be hosted as a
 * child fragment.
 */
package com.solvobex.nimbus.kronos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;

public class WelcomeFragment extends NimbusBaseFragment implements HomeActivity.OnBackPressedListener {

    private TextView mWelcomeMessage;
    private ImageButton mBtnContinue;
    private ImageView mMeterImage;
    private TextView mTitle;

    /**
     * The same key is written by newInstance and read in onViewCreated; both must use it.
     */
    private static final String BRAND_KEY = "meterBrand";

    @Override
    public void onBackPressed() {
        // The listener is cleared before popping, so the static slot in HomeActivity does not keep
        // pointing at a fragment that is leaving.
        HomeActivity.setOnBackPressedListener(null);
        showActionBar();
        // Removal goes through the parent's child manager, which is the one holding this fragment;
        // calling this when there is no parent fragment would fail.
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_meter_welcome_screen, container,false);
    }

    @Override
    public void onDestroy() {
        // onBackPressed does the same cleanup, but repeating it here also covers removal by routes
        // other than the back key.
        HomeActivity.setOnBackPressedListener(null);
        showActionBar();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration happens per view creation, so a recreated view registers again and replaces
        // whatever listener was set before.
        HomeActivity.setOnBackPressedListener(this);
        mBtnContinue = view.findViewById(R.id.btn_continue);
        mMeterImage = view.findViewById(R.id.img_meter);
        mWelcomeMessage = view.findViewById(R.id.txt_welcome_message);
        mTitle = view.findViewById(R.id.txt_welcome_title);

        mBtnContinue.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Same exit path as onBackPressed except the back-press listener is left for
                // onDestroy to clear.
                showActionBar();
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });
        // Generic meter name, used only in the non-Meijer branch when no other brand matches.
        int meterNameId = R.string.Meter;
        // Missing key falls back to "SolvoBex"; getArguments() must be non-null, so create this
        // fragment through newInstance.
        String brand =  getArguments().getString(BRAND_KEY, "SolvoBex");
        // Matching uses contains, so any brand string embedding Meijer's display name takes this
        // branch. Checks run in order and the first match wins.
        if(brand.contains(Meter.MeterBrand.MEIJER.displayName)){
            // Meijer sets its message directly from its own name string, so meterNameId is not
            // read in this branch.
            mMeterImage.setImageResource(R.drawable.meter_welcome_screen_meijer);
            mWelcomeMessage.setText(getString(R.string.new_meter_welcome_message, getString(R.string.meijer_meter_name)));
            mBtnContinue.setBackgroundResource(R.drawable.ic_right_arrow_circle_red);
            mTitle.setTextColor(getColor(R.color.red));
        } else {
            // Blue title and the SolvoBex image are the defaults; the brand checks below may
            // override them.
            mTitle.setTextColor(getColor(R.color.action_bar_blue));
            int imageResource = R.drawable.meter_welcome_screen_solvobex;

            if (brand.contains(Meter.MeterBrand.SANOFI.displayName)) {
                imageResource = R.drawable.meter_welcome_screen_sanofi;
                meterNameId = R.string.sanofi_meter_name;
            } else if (brand.contains(Meter.MeterBrand.CVS.displayName)){
                imageResource = R.drawable.meter_welcome_screen_cvs;
                meterNameId = R.string.cvs_meter_name;
            } else if (brand.contains(Meter.MeterBrand.AMAZON.displayName)){
                imageResource = R.drawable.meter_welcome_screen_amazon_choice;
                meterNameId = R.string.amazon_meter_name;
                // This overrides the blue title color set at the top of the else branch, so it
                // must run after that line.
                mTitle.setTextColor(getColor(R.color.amazon_orange));
                mBtnContinue.setBackgroundResource(R.drawable.ic_right_arrow_circle_50x50);
                mBtnContinue.setColorFilter(getColor(R.color.amazon_orange));
            }
            // The message is built after the brand checks so it uses whichever name id they chose.
            mWelcomeMessage.setText(getString(R.string.new_meter_welcome_message, getString(meterNameId)));
            mMeterImage.setImageResource(imageResource);
        }

    }

    private void showActionBar() {
        // The cast requires the host activity to be an AppCompatActivity; getSupportActionBar may
        // still return null, which the check below handles.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        // Only call show() when isShowing() is false, so an action bar that is already in the wanted state is
        // left alone.
        if (actionBar != null && !actionBar.isShowing()) {
            actionBar.show();
        }
    }

    /**
     * Use this to create the fragment, because onViewCreated reads the brand from the arguments
     * Bundle it sets.
     */
    public static WelcomeFragment newInstance(String meterBrand) {
        Bundle args = new Bundle();
        args.putString(BRAND_KEY, meterBrand);
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
