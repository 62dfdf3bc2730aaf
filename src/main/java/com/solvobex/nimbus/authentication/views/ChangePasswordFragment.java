/*
 * Lets a signed-in user replace their password: edits in either field rerun validation that
 * enables the save button, and saving runs a background task that changes the password on the
 * server and then requests fresh tokens with the new one. On success the task hands an Intent with
 * the account name, type, tokens and new password to the host's startHome. On failure the error
 * code travels in the same kind of Intent and becomes an alert dialog. onCreateView must run
 * action bar setup, view lookup and listener wiring in that order, because the listeners use
 * fields that initializeUI assigns.
 */
package com.solvobex.nimbus.authentication.views;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.AuthNavigator;
import com.solvobex.nimbus.authentication.PasswordUtils;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.CompletionListener;
import com.solvobex.nimbus.util.FocusCallbackListener;
import com.solvobex.nimbus.util.KeyboardHideFocusListener;

/**
 * Registered as the TextWatcher of both password fields, so any edit in either one reaches
 * afterTextChanged and recomputes whether saving is allowed.
 */
public class ChangePasswordFragment extends NimbusBaseFragment implements TextWatcher {

    private Button                  saveButton;
    private TextView                forgotPasswordLink;
    private TextView                currentPasswordEye;
    private EditText                currentPasswordField;
    private TextView                newPasswordEye;
    private EditText                newPasswordField;
    private TextView                newPasswordStatus;
    private TextView                currentPasswordStatus;
    /**
     * Attached to the new password field as its focus listener; the callback set in initializeUI
     * decides whether to show a checkmark or the length warning.
     */
    private FocusCallbackListener   newPasswordValidation = new FocusCallbackListener();
    private FocusCallbackListener   currentPasswordValidation = new FocusCallbackListener();
    /**
     * Holds the most recently shown error dialog; each new error overwrites it, and onDestroy
     * dismisses whatever it still points to.
     */
    private AlertDialog             errorDialog;

    /**
     * Set from the host activity in onCreateView; the task uses it for the progress message, the
     * account type and navigation, so it must be set before save can be pressed.
     */
    private AuthNavigator authFlow;

    /**
     * Swaps the bar's standard content for a custom layout with a back label that acts like the
     * system back button; the cast requires the host to be an AppCompatAuthActivity.
     */
    private void initializeActionBar() {
        ActionBar actionBar = ((AppCompatAuthActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_sync);
        // These ids belong to the custom view, so they are looked up only after setCustomView has
        // installed it.
        TextView doneButton = (TextView) getView(R.id.ab_text_cancel);
        doneButton.setVisibility(View.GONE);
        TextView backButton = (TextView) getView(R.id.ab_text_back_button);
        backButton.setText(getString(R.string.profile));
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        TextView title = (TextView) getView(R.id.text_actionbar_title);
        title.setText(getString(R.string.edit_password));
    }

    private void initializeListeners() {
        // Each eye button toggles masking of its own field and passes a distinct tag string to
        // PasswordUtils.
        currentPasswordEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordUtils.togglePasswordVisibility(currentPasswordField, currentPasswordEye, "Change-Current");
            }
        });
        newPasswordEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordUtils.togglePasswordVisibility(newPasswordField, newPasswordEye, "Change-New");
            }
        });
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing both fields fires afterTextChanged, which disables the save button
                // before the reset screen replaces this one.
                currentPasswordField.setText("");
                newPasswordField.setText("");
                // The reset screen receives this fragment's own arguments, so it starts from the
                // same inputs.
                ResetPasswordFragment fragment = new ResetPasswordFragment();
                ((NimbusAccountAuthenticatorActivity) getActivity()).replaceFragment(fragment,
                        ResetPasswordFragment.class.getName(), getArguments(), true);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current password is sent exactly as typed, while the new one is trimmed,
                // which matches the trimmed text that isNewPasswordValid checked.
                new ChangePasswordTask(currentPasswordField.getText().toString(), newPasswordField.getText().toString().trim()).execute();
            }
        });
        // The current field offers no editor action; only the new field reacts to Done.
        currentPasswordField.setImeOptions(EditorInfo.IME_ACTION_NONE);
        newPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only when the save button is already enabled, yet the event is
                // consumed either way, and any other action falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (saveButton.isEnabled()) {
                        saveButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Both password widgets share a layout, so each inner view is found inside its own widget
     * container; searching the whole view would return the same child twice.
     */
    private void initializeUI(View view) {
        View currentPasswordWidget = view.findViewById(R.id.current_password_widget);
        View newPasswordWidget = view.findViewById(R.id.new_password_widget);
        currentPasswordField = (EditText) currentPasswordWidget.findViewById(R.id.password_edittext);
        currentPasswordField.setHint(R.string.current_password);
        currentPasswordField.setContentDescription(getString(R.string.current_password));
        currentPasswordField.addTextChangedListener(this);
        // The current field only hides the keyboard on focus change, while the new field gets the
        // validating focus listener.
        currentPasswordField.setOnFocusChangeListener(new KeyboardHideFocusListener());
        newPasswordField = (EditText) newPasswordWidget.findViewById(R.id.password_edittext);
        newPasswordField.setHint(R.string.new_password);
        newPasswordField.setContentDescription(getString(R.string.new_password));
        newPasswordField.addTextChangedListener(this);
        newPasswordField.setOnFocusChangeListener(newPasswordValidation);
        currentPasswordEye = (TextView) currentPasswordWidget.findViewById(R.id.view_eye);
        currentPasswordEye.setContentDescription(getString(R.string.desc_button_show_current_password));
        newPasswordEye = (TextView) newPasswordWidget.findViewById(R.id.view_eye);
        newPasswordEye.setContentDescription(getString(R.string.desc_button_show_new_password));
        forgotPasswordLink = (TextView) view.findViewById(R.id.text_forgot_pw);
        saveButton = (Button) view.findViewById(R.id.save_changed_email_button);
        // Save stays disabled until afterTextChanged sees a filled current password and a valid
        // new one.
        saveButton.setEnabled(false);
        newPasswordStatus = (TextView) newPasswordWidget.findViewById(R.id.password_status);
        newPasswordValidation.setCallback(new CompletionListener() {
            @Override
            public void onComplete() {
                // A valid new password gets a green checkmark; a non-empty invalid one drops the
                // background and shows the length warning text; an empty field leaves the status
                // as it was.
                if (isNewPasswordValid()) {
                    newPasswordStatus.setVisibility(View.VISIBLE);
                    newPasswordStatus.setText("");
                    newPasswordStatus
                            .setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
                } else if (newPasswordField.getText().toString().trim().length() > 0
                        && !isNewPasswordValid()) {
                    newPasswordStatus.setVisibility(View.VISIBLE);
                    newPasswordStatus.setBackground(null);
                    newPasswordStatus.setText(getResources().getString(R.string.password_length_warning));
                }
            }
        });
        currentPasswordStatus = (TextView) currentPasswordWidget.findViewById(R.id.password_status);
        currentPasswordValidation.setCallback(new CompletionListener() {
            @Override
            public void onComplete() {
                // For the current password only a filled field is marked; there is no warning
                // branch.
                if (isCurrentPasswordFilled()) {
                    currentPasswordStatus.setVisibility(View.VISIBLE);
                    currentPasswordStatus.setText("");
                    currentPasswordStatus
                            .setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
                }
            }
        });
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the screen view each time the view is created.
        Analytics.logScreenView("Stratus Change Password");
        // The cast assumes the host activity is a NimbusAccountAuthenticatorActivity, which also
        // provides replaceFragment for the forgot link.
        authFlow = (NimbusAccountAuthenticatorActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        initializeActionBar();
        initializeUI(view);
        initializeListeners();
        return view;
    }

    /**
     * Returns early once the fragment has no activity; otherwise runOnUiThread runs the body at
     * once when already on the UI thread, as it is from onPostExecute.
     */
    private void handleError(final StratusErrorCode errCode) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable so no dialog is built for a finishing activity
                // or a detached fragment.
                if (!getActivity().isFinishing() && !isDetached()) {
                    String errorCode = Integer.toString(errCode.getHttpCode());
                    String errorName = errCode.name();
                    // Every error is logged as a network error on the user update call with its
                    // HTTP code and enum name, including codes that get no dialog.
                    Analytics.logNetworkError("Network Error", "/user", "PUT", errorCode, errorName);
                    // Four dialogs exist: wrong old password, not authorized, invalid password,
                    // where two codes share one dialog, and no connectivity; any other code is
                    // only logged.
                    switch (errCode) {
                        case USER_OLD_PASSWORD_INCORRECT:
                            // Each dialog has a single OK button that just dismisses it; the
                            // fields keep their text for another try.
                            AlertDialog.Builder wrongPasswordBuilder = new AlertDialog.Builder(getActivity());
                            wrongPasswordBuilder.setTitle(R.string.incorrect_password);
                            wrongPasswordBuilder.setMessage(R.string.incorrect_password_message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            errorDialog = wrongPasswordBuilder.create();
                            errorDialog.show();
                            break;
                        case GENERAL_UNAUTHORIZED:
                            AlertDialog.Builder unableToAuthBuilder = new AlertDialog.Builder(getActivity());
                            unableToAuthBuilder.setTitle(R.string.update_application).setMessage(
                                            R.string.not_authorized)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            errorDialog = unableToAuthBuilder.create();
                            errorDialog.show();
                            break;
                        case USER_PASSWORD_INVALID_LENGTH:
                        case USER_PASSWORD_INVALID_FORMAT:
                            AlertDialog.Builder unableToReachBuilder = new AlertDialog.Builder(getActivity());
                            unableToReachBuilder.setTitle(R.string.password_not_valid).setMessage(
                                            R.string.password_not_valid_message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            errorDialog = unableToReachBuilder.create();
                            errorDialog.show();
                            break;
                        case NO_CONNECTIVITY:
                            AlertDialog.Builder unableToConnectDialog = new AlertDialog.Builder(getActivity());
                            unableToConnectDialog.setTitle(R.string.errmessage_cannot_sync)
                                    .setMessage(R.string.unable_reach_server)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            errorDialog = unableToConnectDialog.create();
                            errorDialog.show();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Delegates the rule to PasswordUtils on the trimmed text, so a new password made only of
     * spaces is judged as empty.
     */
    private boolean isNewPasswordValid() {
        return PasswordUtils.isValidPassword(newPasswordField.getText().toString().trim());
    }

    /**
     * Not trimmed, unlike the new password, so a single space counts as a filled current password.
     */
    private boolean isCurrentPasswordFilled() {
        return currentPasswordField.getText().toString().length() > 0;
    }

    /**
     * Refreshes both status marks and returns true only when both checks pass, for example current
     * "a" with an accepted new password.
     */
    private boolean validateUserInput() {
        boolean valid = false;
        if (isNewPasswordValid()) {
            // An invalid non-empty new password changes nothing here, so any length warning shown
            // by the focus callback stays visible while typing.
            newPasswordStatus.setVisibility(View.VISIBLE);
            newPasswordStatus.setText("");
            newPasswordStatus
                    .setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if (newPasswordField.getText().toString().trim().length() == 0) {
            newPasswordStatus.setVisibility(View.INVISIBLE);
        }
        if (isCurrentPasswordFilled()) {
            currentPasswordStatus.setVisibility(View.VISIBLE);
            currentPasswordStatus.setText("");
            currentPasswordStatus
                    .setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if (currentPasswordField.getText().toString().length() == 0) {
            currentPasswordStatus.setVisibility(View.INVISIBLE);
        }
        // Both checks are re-evaluated instead of reusing the branches above, keeping the result
        // independent of which marks were shown.
        if (isCurrentPasswordFilled() && isNewPasswordValid()) {
            valid = true;
        }
        return valid;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Leave Blank
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Leave Blank
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit in either field, so the button state always follows the latest
        // input.
        if (validateUserInput()) {
            saveButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
        }
    }

    /**
     * Captures both passwords at click time and turns the outcome into an Intent that carries
     * either account extras or an error code under ERR_MSG.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, Intent> {
        private final String currentPassword;
        private final String newPassword;

        public ChangePasswordTask(String currentPassword, String newPassword) {
            this.currentPassword = currentPassword;
            this.newPassword = newPassword;
        }

        @Override
        protected Intent doInBackground(String... params) {
            // Shows the changing-password progress message that the error path in onPostExecute
            // later dismisses through finishActivity.
            authFlow.showMessage(getString(R.string.changing_password), getActivity());
            // The profile's stored email serves both as the login for the token request and as the
            // account name returned to the host.
            final String authAccount = ProfileSettings.instance.getEmail();
            Bundle data = new Bundle();
            try {
                ApiClients.getInstance().requestChangePassword(currentPassword, newPassword);
                // The token request uses the new password, so it only succeeds after
                // requestChangePassword has returned. If it throws, the password has already
                // changed on the server, but the user still sees the error path.
                JsonObject json = ApiClients.getInstance().requestAuthToken(authAccount, newPassword, authFlow.getAccountType());
                // Both token keys are read without checks, so the token response is expected to
                // contain them.
                String authtoken = json.get("access_token").getAsString();
                String refreshToken = json.get("refresh_token").getAsString();
                // All extras are written only after both requests have returned, so a failure
                // leaves the bundle holding just ERR_MSG.
                data.putString(AccountManager.KEY_ACCOUNT_NAME, authAccount);
                // The account type extra is a fixed literal, while the token request above uses
                // the type reported by authFlow.
                data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.solvobex.nimbus");
                data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
                data.putString("RefreshAuthToken", refreshToken);
                data.putString("USER_PASS", newPassword);
            } catch (StratusException exception) {
                // Only StratusException is handled here; its error code is stored as a
                // Serializable extra for onPostExecute to read back.
                StratusErrorCode errorCode = exception.getStratusErrorCode();
                data.putSerializable("ERR_MSG", errorCode);
            }
            // One Intent shape carries both outcomes, and onPostExecute tells them apart by the
            // ERR_MSG extra alone.
            final Intent res = new Intent();
            res.putExtras(data);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent) {
            // Any error extra takes this path. finishActivity only dismisses the progress dialog,
            // so the screen stays for the error dialog and another try.
            if (intent.hasExtra("ERR_MSG")) {
                authFlow.finishActivity();
                handleError((StratusErrorCode) intent.getSerializableExtra("ERR_MSG"));
            } else {
                // On success the Intent with account name, type, tokens and new password goes to
                // startHome.
                authFlow.startHome(intent);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Dismisses any open error dialog so it does not outlive the fragment, then drops the
        // reference.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onDestroy();
    }

}
