/*
 * Helpers for the sign-in forms: a pattern check for email addresses, a minimum-length check for
 * passwords, and a toggle that switches a password field between hidden and shown, swaps the eye
 * icon on a companion TextView, and logs each switch to Analytics.
 */
package com.solvobex.nimbus.authentication;

import android.graphics.Typeface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;

import java.util.regex.Pattern;

public class PasswordUtils {

    /**
     * Email validator
     *
     * Validates email address
     */
    public static boolean isValidEmail(String target) {
        return Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(target).matches();
    }

    /**
     * Password validator
     *
     * Validates password length
     */
    public static boolean isValidPassword(String target) {
        // Only the length is checked: "abcdefgh" (8 characters) passes, "abcdefg" (7) fails, and
        // no particular character classes are required.
        return target.length() >= 8;
    }

    /**
     * Toggle Password Visibility
     */
    public static void togglePasswordVisibility(EditText editText, TextView textView, String screenName) {
        // The input type is compared exactly against two values, so any other input type,
        // including one with extra flags, leaves the field unchanged.
        if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) { // Hide Password
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTypeface(Typeface.DEFAULT);
            editText.setTransformationMethod(new PasswordTransformationMethod());
            // Moves the cursor back to the end of the text after the input type changes.
            editText.setSelection(editText.getText().length());
            // The gray eye marks the hidden state and the blue eye the shown state; it is set as
            // the right-hand compound drawable.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_eye_gray, 0);
            Analytics.trackEvent("Password Visibility", screenName, "Hide");
        } else if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) { // Show Password
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText.setTypeface(Typeface.DEFAULT);
            editText.setTransformationMethod(null);
            editText.setSelection(editText.getText().length());
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_eye_blue, 0);
            Analytics.trackEvent("Password Visibility", screenName, "Show");
        }
    }
}
