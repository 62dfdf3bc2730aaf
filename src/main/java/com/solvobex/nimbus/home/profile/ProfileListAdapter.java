/*
 * Builds the rows of the profile settings screen and renders them as an Android list adapter.
 * refreshProfileList reads ProfileSettings and fills one flat, ordered list of row models: section
 * headers, read-only value rows, editable name rows, a password row and centered action rows. The
 * value rows are also kept in fields so the update methods can change only their right-hand text
 * and call notifyDataSetChanged. getView picks a layout from each model's runtime type and wires
 * up focus, editing and keyboard handling, while isEnabled turns headers off. Every update method
 * relies on refreshProfileList having built those fields first, and the constructor does that.
 */
package com.solvobex.nimbus.home.profile;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.NimbusConfig;
import com.solvobex.nimbus.home.models.BaseListItem;
import com.solvobex.nimbus.home.models.ListEditItem;
import com.solvobex.nimbus.home.models.ListHeader;
import com.solvobex.nimbus.home.models.ListItem;
import com.solvobex.nimbus.home.models.ListItemCenteredText;
import com.solvobex.nimbus.home.models.ListPasswordItem;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.StringUtils;
import com.solvobex.nimbus.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

class ProfileListAdapter extends BaseAdapter {
    /**
     * References to the value rows that are also placed in list. The update methods change these
     * objects in place, and each refreshProfileList call replaces all of them.
     */
    private ListItem mGenderItem;
    private ListItem mBirthYearItem;
    private ListItem mHeightItem;
    private ListItem mHyperLimitItem;
    private ListItem mTargetRangeItem;
    private ListItem mHypoLimitItem;
    private ListItem mGlucoseTestingItem;
    private ListItem mGoalWeightItem;
    private final Context mContext;
    /**
     * Display order of the rows. getCount, getItem, getView and isEnabled all index straight into
     * this list by position.
     */
    private final List<BaseListItem> list = new ArrayList<BaseListItem>();
    /**
     * Color ints resolved once from resources. They are handed to centered-text rows, and getView
     * applies them directly as the text color.
     */
    private final int BLUE;
    private final int RED;

    /**
     * Tags carried by the rows as identifiers. Each row built in refreshProfileList gets one of
     * these values, and headers get NO_TAG.
     */
    public static final int SIGN_IN_TAG = 1;
    public static final int SIGN_UP_TAG = 2;
    private static final int NO_TAG = 0;
    public static final int GENDER_TAG = 3;
    public static final int YEAR_TAG = 4;
    public static final int HEIGHT_TAG = 5;
    private static final int FIRST_NAME = 6;
    private static final int LAST_NAME = 7;
    public static final int USER_NAME = 8;
    public static final int PASSWORD = 9;
    public static final int SIGN_OUT = 10;
    public static final int HYPER_LIMIT = 11;
    public static final int TARGET_RANGE = 12;
    public static final int HYPO_LIMIT = 13;
    public static final int GLUCOSE_TESTING = 14;
    public static final int GOAL_WEIGHT = 15;
    public static final int WALLPAPER = 17;

    /**
     * Title for the header placed just before the log-out row, so that header shows as an untitled
     * spacer.
     */
    private static final String BLANK = "";

    /**
     * BLUE and RED must be assigned before refreshProfileList runs, because the refresh passes
     * them into the sign-in, sign-up and log-out rows.
     */
    public ProfileListAdapter(final Context context) {
        super();
        BLUE = context.getResources().getColor(R.color.action_bar_blue);
        RED = context.getResources().getColor(R.color.red);
        this.mContext = context;
        refreshProfileList();
    }

    /**
     * Builds the editable first-name row, seeded from the stored first name. Its editor-action
     * listener saves a non-blank, whitespace-trimmed entry and writes the stored value back into
     * both the row and the field. A blank entry restores the previously stored name instead.
     */
    private ListEditItem getFirstNameItem() {
        final ListEditItem first = new ListEditItem(
                FIRST_NAME,
                mContext.getString(R.string.first_name),
                ProfileSettings.instance.getFirstName(),
                mContext.getString(R.string.first_name)
        );
        // getView calls this only when the field gains focus while it already contains text. The
        // tag argument is ignored here.
        first.setOnFocusGainedListener(tag -> {
            Analytics.logEvent("Profile", "element", "First Name");
        });
        first.setActionListener((v, actionId, event) -> {
            // For example, " Ann " is saved as "Ann", while "   " trims to length 0, so the field
            // reverts to the stored name.
            if (StringUtils.trimWhitespace(v.getText().toString()).length() > 0) {
                ProfileSettings.instance.setFirstName(StringUtils.trimWhitespace(v.getText().toString()), true);
                first.setRightText(ProfileSettings.instance.getFirstName());
                v.setText(first.getRightText());
            } else {
                v.setText(ProfileSettings.instance.getFirstName());
            }
            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling for that action still happens.
            return false;
        });

        return first;
    }

    /**
     * Combines the weight, or the empty-setting placeholder when the weight is invalid, with the
     * unit label. For example, a valid weight of 150 becomes "150 " followed by the label, and an
     * invalid weight becomes the placeholder followed by a space and the label.
     */
    private String getFormattedGoalWeight() {
        String displayText =
                ProfileSettings.instance.isWeightValid() ?
                        Integer.toString(ProfileSettings.instance.getWeight()) :
                        mContext.getString(R.string.empty_setting);
        displayText += " " + ProfileSettings.instance.getWeightUnitLabel();
        return displayText;
    }

    /**
     * Converts the stored testing frequency into display text. Non-numeric input is reset to "1"
     * in settings and shown as one test, and 0 is shown as None. A value of 1 uses the singular
     * format, and any other number, negatives included, uses the plural format with the count
     * filled in.
     */
    private String getGlucoseTestingText() {
        final int testing;

        try {
            testing = Integer.parseInt(ProfileSettings.instance.getTestingFrequency());
        } catch (NumberFormatException e) {
            // fall back to one test when the stored value is not a number
            ProfileSettings.instance.setTestingFrequency(String.valueOf(1), true);
            return mContext.getString(R.string.glucose_test_units, 1);
        }

        if (testing == 0) {
            return mContext.getString(R.string.None);
        }

        return mContext.getString((testing == 1) ?
                R.string.glucose_test_units : R.string.glucose_test_units_plural, testing);
    }

    /**
     * Same behaviour as the first-name row, applied to the stored last name.
     */
    private ListEditItem getLastNameItem() {
        final ListEditItem last = new ListEditItem(
                LAST_NAME,
                mContext.getString(R.string.last_name),
                ProfileSettings.instance.getLastName(),
                mContext.getString(R.string.last_name)
        );
        last.setOnFocusGainedListener(tag -> {
            Analytics.logEvent("Profile", "element", "Last Name");
        });
        last.setActionListener((v, actionId, event) -> {
            if (StringUtils.trimWhitespace(v.getText().toString()).length() > 0) {
                ProfileSettings.instance.setLastName(StringUtils.trimWhitespace(v.getText().toString()), true);
                last.setRightText(ProfileSettings.instance.getLastName());
                v.setText(last.getRightText());
            } else {
                v.setText(ProfileSettings.instance.getLastName());
            }
            return false;
        });

        return last;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Every row reports id 0, so ids can't tell rows apart. Callers identify rows by position or
     * by the model's tag.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a new view on every call and chooses the layout by testing the row model's type.
     * The branches are checked in order, and the first type that matches decides how the row is
     * built.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        final LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (list.get(position) instanceof ListHeader) {
            final ListHeader item = (ListHeader) list.get(position);
            view = inflator.inflate(R.layout.list_header, parent, false);

            TextView leftText = (TextView) view.findViewById(R.id.text_header);
            leftText.setText(item.getHeader());
            // Touching a header hides the soft keyboard, so the keyboard is dismissed when the
            // user taps away from an editable row. Returning false lets the touch carry on as
            // normal.
            leftText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    InputMethodManager inputManager = (InputMethodManager)
                            Nimbus.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return false;
                }
            });

        } else if (list.get(position) instanceof ListEditItem) {
            final ListEditItem item = (ListEditItem) list.get(position);
            view = inflator.inflate(R.layout.list_item, parent, false);

            TextView leftTextView = (TextView) view.findViewById(R.id.text_item_left);
            TextView rightTextView = (TextView) view.findViewById(R.id.text_item_right);
            // Editable rows reuse the plain row layout, hiding its static right-hand text and
            // showing the EditText in its place.
            rightTextView.setVisibility(View.GONE);
            final EditText rightEditText = (EditText) view.findViewById(R.id.edittext_item_right);
            rightEditText.setVisibility(View.VISIBLE);
            rightEditText.setOnEditorActionListener(item.getActionListener());
            leftTextView.setText(item.getLeftText());
            rightEditText.setText(item.getRightText());
            rightEditText.setContentDescription(item.getContentDescription());
            // When the field gains focus while it has text, the cursor moves to the end and the
            // row's focus callback receives its tag. An empty field gets neither.
            rightEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && rightEditText.length() > 0) {
                    rightEditText.setSelection(rightEditText.getText().length());
                    if (item.getOnFocusGainedListener() != null) {
                        item.getOnFocusGainedListener().onFocusGained(item.getTag());
                    }
                }
            });
            view.setBackgroundColor(ResourcesCompat.getColor(
                    Nimbus.getInstance().getResources(), R.color.white, null));

            // Tapping anywhere on the row moves focus into the editor. The keyboard is requested
            // only if requestFocus reports that focus was actually given.
            view.setOnClickListener((View v) -> {
                if (rightEditText.requestFocus()){
                    InputMethodManager imm = (InputMethodManager) Nimbus.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(rightEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            rightEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // add whitespace back onto the end if it was accidentally deleted
                    if (editable.length() == 0) {
                        // The appended space sets the length to 1, so the watcher runs again
                        // without appending anything more. As a result the field is never left
                        // empty.
                        rightEditText.append(" ");
                    }
                }
            });
        } else if (list.get(position) instanceof ListItem) {
            final ListItem item = (ListItem) list.get(position);
            view = inflator.inflate(R.layout.list_item, parent, false);
            // For plain value rows, the content description goes on the whole row view rather than
            // on one of its text views.
            view.setContentDescription(item.getContentDescription());
            TextView leftTextView = (TextView) view.findViewById(R.id.text_item_left);
            TextView rightTextView = (TextView) view.findViewById(R.id.text_item_right);
            leftTextView.setText(item.getLeftText());
            rightTextView.setText(item.getRightText());

        } else if (list.get(position) instanceof ListPasswordItem) {
            final ListPasswordItem item = (ListPasswordItem) list.get(position);
            view = inflator.inflate(R.layout.list_item, parent, false);

            TextView leftTextView = (TextView) view.findViewById(R.id.text_item_left);
            TextView rightTextView = (TextView) view.findViewById(R.id.text_item_right);
            // The password row shows its value in the right-hand TextView with a password input
            // type and a fixed spoken description.
            rightTextView.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
            rightTextView.setContentDescription(Nimbus.getInstance().getString(R.string.password));
            leftTextView.setText(item.getLeftText());
            rightTextView.setText(item.getRightText());

        } else if (list.get(position) instanceof ListItemCenteredText) {
            final ListItemCenteredText item = (ListItemCenteredText) list.get(position);
            view = inflator.inflate(R.layout.list_item_centered_text, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.text_item_centered);
            textView.setText(item.getCenteredText());
            // getColorResource returns the color value given when the row was built. For the rows
            // built here that is BLUE or RED, so it can be passed straight to setTextColor.
            textView.setTextColor(item.getColorResource());
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are disabled so they can't be clicked or selected. Every other row type stays
        // enabled.
        return !(list.get(position) instanceof ListHeader);
    }

    /**
     * Clears the list and rebuilds all rows from the current settings. The order is: an optional
     * account section, then profile, glucose and goals, then an optional log-out row at the end.
     */
    public void refreshProfileList() {
        list.clear();
        mGenderItem = new ListItem(GENDER_TAG, mContext.getString(R.string.Gender), ProfileSettings.instance.getGenderLabel(), "Gender");
        mBirthYearItem = new ListItem(YEAR_TAG, mContext.getString(R.string.year), ProfileSettings.instance.getBirthYear(), mContext.getString(R.string.birth_year));
        // The stored height is cast to an int before it is used as a display number or an array
        // offset.
        int height = (int) ProfileSettings.instance.getHeight();

        // For example, a low value of "70", a high value of "180" and unit label U produce "70-180
        // U" once the unit is added.
        final String target_range = ProfileSettings.instance.getTargetLowDisplay() + "-" + ProfileSettings.instance.getTargetHighDisplay();
        final String unit = GlucoseUnits.getUnitLabel();
        mHyperLimitItem = new ListItem(HYPER_LIMIT, mContext.getString(R.string.hyper_limit), ProfileSettings.instance.getHyperLimitDisplay() + " " + unit, mContext.getString(R.string.hyper_limit));
        mTargetRangeItem = new ListItem(TARGET_RANGE, mContext.getString(R.string.target_range), target_range + " " + unit, mContext.getString(R.string.target_range));
        mHypoLimitItem = new ListItem(HYPO_LIMIT, mContext.getString(R.string.hypo_limit),
                ProfileSettings.instance.getHypoLimitDisplay() + " " + unit,
                mContext.getString(R.string.hypo_limit));
        mGlucoseTestingItem = new ListItem(GLUCOSE_TESTING, mContext.getString(R.string.glucose_testing),
                getGlucoseTestingText(),
                mContext.getString(R.string.glucose_testing));
        mGoalWeightItem = new ListItem(GOAL_WEIGHT, mContext.getString(R.string.goal_weight),
                getFormattedGoalWeight(),
                mContext.getString(R.string.goal_weight));

        // Sign-in state decides between the sign-in/sign-up rows and the email/password rows, and
        // whether the name rows appear.
        boolean loggedIntoAccount = ProfileSettings.instance.hasSingleAccount(mContext);
        final String[] heightValues = mContext.getResources().getStringArray(R.array.picker_height_display_values);
        // In inches mode the height is used as an index into the display array, offset by
        // getDistancePanelHeight. If that offset were 48, a height of 60 would give index 12. Any
        // index outside the array shows empty_value. In centimetre mode the number and the cm
        // label are shown directly.
        final int heightOffset = height - UnitConverter.getDistancePanelHeight();
        final String heightDisplay = ProfileSettings.instance.isHeightInches() ?
                ((heightOffset >= 0 && heightOffset < heightValues.length) ?
                        heightValues[heightOffset] : mContext.getString(R.string.empty_value)) :
                (height + " " + Nimbus.getResourceString(R.string.cm));

        mHeightItem = new ListItem(HEIGHT_TAG,
                mContext.getString(R.string.height),
                heightDisplay,
                mContext.getString(R.string.height)
        );

        mHyperLimitItem = new ListItem(HYPER_LIMIT, mContext.getString(R.string.hyper_limit),
                ProfileSettings.instance.getHyperLimitDisplay() + " " + unit,
                mContext.getString(R.string.hyper_limit));

        // The account section is added only when the build property allows it. A signed-out user
        // gets two blue centered action rows, and a signed-in user gets the email row and a
        // password row filled from the stored password.
        if (BuildConfigProperties.getInstance().isStratusSupported()) {
            list.add(new ListHeader(NO_TAG, mContext.getString(R.string.account_profile_header)));
            if (!loggedIntoAccount) {
                list.add(new ListItemCenteredText(SIGN_IN_TAG, mContext.getString(R.string.already_member_log_in), BLUE));
                list.add(new ListItemCenteredText(SIGN_UP_TAG, mContext.getString(R.string.sign_up_free_account), BLUE));
            } else {
                list.add(new ListItem(USER_NAME, mContext.getString(R.string.email), ProfileSettings.instance.getEmail(), mContext.getString(R.string.email)));
                String password = NimbusConfig.getStoredPassword(mContext);
                list.add(new ListPasswordItem(PASSWORD, mContext.getString(R.string.password), password));
            }
        }

        // The profile section title is the profile string converted to upper case.
        list.add(new ListHeader(NO_TAG, Nimbus.getResourceString(R.string.profile).toUpperCase()));
        // The first-name and last-name edit rows exist only for a signed-in account.
        if (loggedIntoAccount) {
            list.add(getFirstNameItem());
            list.add(getLastNameItem());
        }
        list.add(mGenderItem);

        list.add(mBirthYearItem);
        list.add(mHeightItem);

        list.add(new ListHeader(NO_TAG, mContext.getString(R.string.glucose_capital)));
        list.add(mHyperLimitItem);
        list.add(mTargetRangeItem);
        list.add(mHypoLimitItem);

        list.add(new ListHeader(NO_TAG, mContext.getString(R.string.goals_capital)));
        list.add(mGlucoseTestingItem);
        list.add(mGoalWeightItem);

        // When an account is present, an untitled header followed by a red log-out row is added as
        // the last entry.
        if (ProfileSettings.instance.hasSingleAccount(mContext)) {
            list.add(new ListHeader(NO_TAG, BLANK));
            list.add(new ListItemCenteredText(SIGN_OUT, mContext.getString(R.string.log_out), RED));
        }
    }

    /**
     * Like the other update methods, this changes the existing row object and then notifies the
     * adapter, so getView rebuilds the visible rows with the new text.
     */
    public void updateBirthYearItem() {
        mBirthYearItem.setRightText(ProfileSettings.instance.getBirthYear());
        notifyDataSetChanged();
    }

    public void updateGenderItem() {
        mGenderItem.setRightText(ProfileSettings.instance.getGenderLabel());
        notifyDataSetChanged();
    }

    public void updateGlucoseTesting() {
        mGlucoseTestingItem.setRightText(getGlucoseTestingText());
        notifyDataSetChanged();
    }

    public void updateGoalWeight() {
        mGoalWeightItem.setRightText(getFormattedGoalWeight());
        notifyDataSetChanged();
    }

    /**
     * Uses the height passed in, not the stored one, and maps it the same way refreshProfileList
     * does. An inches value with no matching display entry shows empty_value and logs an error
     * that includes the value.
     */
    public void updateHeightItem(final int heightItem) {
        if (ProfileSettings.instance.isHeightInches()) {
            final String[] displayValuesArray = mContext.getResources().getStringArray(R.array.picker_height_display_values);
            final int offset = heightItem - UnitConverter.getDistancePanelHeight();
            if (offset >= 0 && offset < displayValuesArray.length) {
                mHeightItem.setRightText(displayValuesArray[offset]);
            } else {
                mHeightItem.setRightText(mContext.getString(R.string.empty_value));
                Log.e("Nimbus", "INVALID HEIGHT on update ---> " + heightItem);
            }
        } else {
            mHeightItem.setRightText(heightItem + " " + Nimbus.getResourceString(R.string.cm));
        }
        notifyDataSetChanged();
    }

    /**
     * Re-reads the unit label, so the row reflects a change of units as well as a change of the
     * limit.
     */
    public void updateHyperLimit() {
        mHyperLimitItem.setRightText(ProfileSettings.instance.getHyperLimitDisplay() + " " + GlucoseUnits.getUnitLabel());
        notifyDataSetChanged();
    }

    public void updateHypoLimit() {
        mHypoLimitItem.setRightText(ProfileSettings.instance.getHypoLimitDisplay() + " " + GlucoseUnits.getUnitLabel());
        notifyDataSetChanged();
    }

    /**
     * Builds the same "low-high unit" text as refreshProfileList, using the current settings.
     */
    public void updateTargetRange() {
        String range = ProfileSettings.instance.getTargetLowDisplay() + "-" +
                ProfileSettings.instance.getTargetHighDisplay() +
                " " + GlucoseUnits.getUnitLabel();
        mTargetRangeItem.setRightText(range);
        notifyDataSetChanged();
    }

}
