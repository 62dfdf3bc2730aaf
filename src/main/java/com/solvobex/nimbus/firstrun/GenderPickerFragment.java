/*
 * Shows the first-run gender step as four rows, of which at most one is active and marked with a
 * check. The choice is kept as a Gender value and written to FirstRunActivity's answers under
 * "gender" as a fixed string. restoreSelection maps that string back when the step is shown again.
 * Continue saves, reports the choice to Analytics and opens BirthYearFragment; Previous saves
 * without reporting and goes back.
 */
package com.solvobex.nimbus.firstrun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;

public class GenderPickerFragment extends NimbusBaseFragment {

    private ImageView continueButton;
    private ImageView previousButton;

    private View femaleLayout;
    private View maleLayout;
    private View otherLayout;
    private View preferNotLayout;

    private View femaleCheck;
    private View maleCheck;
    private View otherCheck;
    private View preferNotCheck;

    /**
     * Null until a row is chosen or a stored answer maps to a known value; continue stays disabled
     * while null.
     */
    private Gender selectedGender;

    private void initializeListeners() {

        femaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection(Gender.FEMALE);
            }
        });
        maleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection(Gender.MALE);
            }
        });
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection(Gender.OTHER);
            }
        });
        preferNotLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection(Gender.PREFER_NOT);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only with a selection, since updateSelection disables the button
                // otherwise.
                saveGender(true);
                goToBirthYear();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saved on the way back too, so the choice is restored if the user returns to this
                // step.
                saveGender(false);
                getActivity().onBackPressed();
            }
        });

    }

    private void restoreSelection() {

        FirstRunActivity activity = (FirstRunActivity) getActivity();
        String gender = activity.getStringSetting("gender", null);
        if (gender != null) {
            // An unrecognised stored string maps to null, leaving nothing selected.
            selectedGender = Gender.getEnumValue(gender);
        }

        // Called even when nothing was stored, so every row and the continue button start from the
        // same state as the selection.
        updateSelection(selectedGender);

    }

    private void goToBirthYear() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        BirthYearFragment birthYearFragment = new BirthYearFragment();

        FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(fragmentManager, R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right);
        transaction.replace(R.id.content_frame_first_run,
                birthYearFragment,
                BirthYearFragment.class.getName());
        // The back-stack entry lets BirthYearFragment's back button return to this step.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Activates and checks only the row matching gender; null clears all four rows and disables
     * continue.
     */
    private void updateSelection(Gender gender) {

        selectedGender = gender;

        femaleLayout.setActivated(gender == Gender.FEMALE);
        maleLayout.setActivated(gender == Gender.MALE);
        otherLayout.setActivated(gender == Gender.OTHER);
        preferNotLayout.setActivated(gender == Gender.PREFER_NOT);

        // INVISIBLE keeps each check's space, so rows do not shift when the selection changes.
        femaleCheck.setVisibility(gender == Gender.FEMALE ? View.VISIBLE : View.INVISIBLE);
        maleCheck.setVisibility(gender == Gender.MALE ? View.VISIBLE : View.INVISIBLE);
        otherCheck.setVisibility(gender == Gender.OTHER ? View.VISIBLE : View.INVISIBLE);
        preferNotCheck.setVisibility(gender == Gender.PREFER_NOT ? View.VISIBLE : View.INVISIBLE);

        setContinueEnabled(selectedGender != null);
    }

    private void saveGender(boolean logGender) {
        String value = Gender.getStringValue(selectedGender);
        // With no selection nothing is written, so an earlier answer stays in the activity.
        if (value != null) {
            FirstRunActivity activity = (FirstRunActivity) getActivity();
            activity.putStringSetting("gender", value);

            if (logGender) {
                Analytics.logEvent("Profile", "element", "Gender");
                Analytics.setUserProperty("Gender", value);
            }
        }
    }

    private void setContinueEnabled(boolean enabled) {
        continueButton.setAlpha(enabled ? 1.0f : 0.25f);
        continueButton.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_run_gender, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        continueButton = view.findViewById(R.id.button_gender_continue);
        previousButton = view.findViewById(R.id.button_gender_previous);
        previousButton.setColorFilter(getResources().getColor(R.color.white));

        femaleLayout = view.findViewById(R.id.layout_gender_female);
        maleLayout = view.findViewById(R.id.layout_gender_male);
        otherLayout = view.findViewById(R.id.layout_gender_other);
        preferNotLayout = view.findViewById(R.id.layout_gender_prefer_not);

        // Each row uses the same child ids, so lookups are scoped to the row layout to get that
        // row's own check and label.
        femaleCheck = femaleLayout.findViewById(R.id.image_selection_checked);
        maleCheck = maleLayout.findViewById(R.id.image_selection_checked);
        otherCheck = otherLayout.findViewById(R.id.image_selection_checked);
        preferNotCheck = preferNotLayout.findViewById(R.id.image_selection_checked);

        ((TextView) femaleLayout.findViewById(R.id.text_selection_name)).setText(getString(R.string.female));
        ((TextView) maleLayout.findViewById(R.id.text_selection_name)).setText(getString(R.string.male));
        ((TextView) otherLayout.findViewById(R.id.text_selection_name)).setText(getString(R.string.other));
        ((TextView) preferNotLayout.findViewById(R.id.text_selection_name)).setText(getString(R.string.prefer_not_to_answer));

        // Views must be bound first, because restoreSelection calls updateSelection on them.
        restoreSelection();
        initializeListeners();
    }

    /**
     * Maps each choice to and from the string stored in the answers. The two switches must stay
     * inverse, e.g. PREFER_NOT and "PreferNotToAnswer".
     */
    private enum Gender {
        FEMALE,
        MALE,
        OTHER,
        PREFER_NOT;

        /**
         * Null or any unknown string returns null; matching is case-sensitive, so "female" is
         * unknown.
         */
        public static Gender getEnumValue(String s) {
            if (s == null) {
                return null;
            }
            return switch (s) {
                case "Female" -> FEMALE;
                case "Male" -> MALE;
                case "Other" -> OTHER;
                case "PreferNotToAnswer" -> PREFER_NOT;
                default -> null;
            };
        }

        public static String getStringValue(Gender gender) {
            if (gender == null) {
                return null;
            }
            return switch (gender) {
                case FEMALE -> "Female";
                case MALE -> "Male";
                case OTHER -> "Other";
                case PREFER_NOT -> "PreferNotToAnswer";
            };
        }
    }
}
