/*
 * Base class for app fragments. It adds child fragments with slide animations through Nimbus,
 * looks views up in the host activity, and sets up two action bar layouts. onResume tints the
 * action bar when exactly one meter is bonded and it is of the brand checked there. onViewCreated
 * caches the activity's fragment manager in mFragmentManager for subclasses. The action bar
 * helpers need the host to be an AppCompatActivity.
 */
package com.solvobex.nimbus.shared;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.views.AppCompatAuthActivity;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.kronos.Meter;

import java.util.List;

public class NimbusBaseFragment extends Fragment {
    /**
     * Null until onViewCreated runs with an attached activity.
     */
    protected FragmentManager mFragmentManager;
    protected static final String NO_VALUE = "---";
    protected static final String BACK_TEXT_KEY = "BACK_TEXT";

    protected void addFragment(Fragment fragment, String tag, int id) {
        // Uses the child fragment manager, so the added fragment lives inside this fragment.
        // Popping slides the fragment out to the right, with no pop-enter animation.
        FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(),
                R.animator.slide_in_from_right, R.animator.slide_out_to_right,
                0, R.animator.slide_out_to_right);
        transaction.add(id, fragment, tag);
        // The tag doubles as the back-stack entry name.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    protected int getColor(int resId) {
        return getResources().getColor(resId);
    }

    // Looks the view up in the host activity rather than in this fragment's own view.
    protected View getView(int id) {
        return getActivity().findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!Nimbus.isAnalyticsDisabled()) {
            List<Meter> bondedMeters = Meter.getAllBondedMeters();
            // With zero or several bonded meters, the bar keeps its current background.
            if (bondedMeters.size() == 1) {
                Meter meter = bondedMeters.get(0);
                if (meter.getMeterBrand() == Meter.MeterBrand.AMAZON) {
                    androidx.appcompat.app.ActionBar actionBar = null;
                    if (getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
                        actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
                    } else if (getActivity() instanceof AppCompatAuthActivity) {
                        actionBar = ((AppCompatAuthActivity) getActivity()).getSupportActionBar();

                    }

                    // Activities without a support action bar are left untouched.
                    if (actionBar != null) {
                        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.amazon_orange)));
                    }
                }
            }
        }
    }

    public void onNimbusRequestPermissionResult(boolean granted) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            Object fragManObj = getActivity().getSupportFragmentManager();
            mFragmentManager = ((FragmentManager) fragManObj);
        }
    }

    // The home screens' bar: the title centered, with the button that opens the navigation menu.
    protected void setCenteredTitleActionBar(int titleId) {
        // The casts require the host to be an AppCompatActivity; the menu button click further
        // requires it to be a HomeActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view must be set first, because the two lookups below find its views through
        // the activity's hierarchy.
        actionBar.setCustomView(R.layout.actionbar_centered_title);
        ((ImageView) getView(R.id.btn_nav_menu)).setOnClickListener(view -> ((HomeActivity) getActivity()).toggle());
        ((TextView) getView(R.id.text_actionbar_title)).setText(titleId);
    }

    // A bar with only a back link, showing the given text.
    protected void setBackNavActionBar(CharSequence text, View.OnClickListener onBack) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_back_nav);
        TextView txtUpNavigation = (TextView) getView(R.id.txt_up_navigation);
        txtUpNavigation.setText(text);
        txtUpNavigation.setOnClickListener(onBack);
    }

    protected void popParentBackstack() {
         Fragment parentFrag = getParentFragment();
         if (parentFrag != null) {
             // Pops the parent's child back stack, removing this fragment's entry when it was
             // added by addFragment; top-level fragments do nothing.
             parentFrag.getChildFragmentManager().popBackStack();
         }
    }
}
