/*
 * Runs a screen where a signed-in user changes their account email by entering the new address
 * twice and confirming with their current password. onViewCreated sets up the action bar, then
 * initializeUI, then initializeListeners; the order matters because the listeners use the views
 * that initializeUI assigns. Every edit in the three fields runs afterTextChanged, which calls
 * validateUserInput to update the status icons and enable or disable save, while focus changes run
 * callbacks that can also show warning text. Save calls submitChanges, which can start
 * ChangeEmailTask to update the email and fetch new tokens off the main thread. On success the
 * task passes the account data to the authenticator activity; on failure handleError shows a
 * dialog, kept in alertDialog so onDestroy can dismiss it.
 */
package com.solvobex.nimbus.authentication.views;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.FocusCallbackListener;

/**
 * Fragment for changing email address
 */
public class ChangeEmailFragment extends NimbusBaseFragment implements TextWatcher {

    private EditText newEmailField;
    private EditText confirmEmailField;
    private EditText passwordField;
    private TextView showPasswordButton;
    private TextView forgotPasswordText;
    private RelativeLayout saveButton;
    private ProgressBar progressBar;
    /**
     * Set in onViewCreated from the hosting activity; ChangeEmailTask reads the account type from
     * it and hands it the result, so a task must not start before this is set.
     */
    private AuthNavigator authActivity;
    /**
     * Holds the most recent error dialog from handleError so onDestroy can dismiss it if it is
     * still showing.
     */
    private AlertDialog alertDialog;

    /**
     * Status views next to each field: a green checkmark background with empty text means the
     * entry passed, and text with no background is a warning.
     */
    private TextView emailStatus;
    private TextView confirmEmailStatus;
    private TextView passwordStatus;

    /**
     * Created in the constructor so they exist before initializeUI attaches a callback to each and
     * registers them on the matching field.
     */
    private FocusCallbackListener emailFocusListener;
    private FocusCallbackListener confirmEmailFocusListener;
    private FocusCallbackListener passwordFocusListener;

    public ChangeEmailFragment() {
        // Required empty public constructor
        emailFocusListener = new FocusCallbackListener();
        confirmEmailFocusListener = new FocusCallbackListener();
        passwordFocusListener = new FocusCallbackListener();
    }

    /**
     * Only checks for at least one character; the password is never trimmed, so a single space
     * counts as text.
     */
    private boolean hasText(String password) {
        return password.length() > 0;
    }

    /**
     * Records a network error event for the user update call, then picks a dialog by error code.
     * NO_CONNECTIVITY and the default case use the same title and message, so any code not listed
     * falls back to the cannot-sync dialog.
     */
    private void handleError(StratusErrorCode errMsg ) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialogs need a live activity window, so nothing is shown once the activity
                // is finishing or the fragment is detached.
                if (getActivity().isFinishing() || isDetached()) {
                    return;
                }
                Analytics.trackEvent("Network Error", "/user", "PUT",
                        Integer.toString(errMsg.getHttpCode()), errMsg.name());
                switch (errMsg) {
                    case GENERAL_UNAUTHORIZED:
                        AlertDialog.Builder authbuilder = new AlertDialog.Builder(getActivity());
                        authbuilder.setTitle(R.string.update_application)
                                .setMessage(R.string.not_authorized)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        // Each case stores its dialog in alertDialog, replacing any earlier
                        // reference, so onDestroy only dismisses the most recent one.
                        alertDialog = authbuilder.create();
                        alertDialog.show();
                        break;
                    case USER_EMAIL_IN_USE:
                        AlertDialog.Builder accountbuilder = new AlertDialog.Builder(getActivity());
                        accountbuilder.setTitle(R.string.account_already_exists)
                                .setMessage(R.string.new_email_address_in_use)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog = accountbuilder.create();
                        alertDialog.show();
                        break;
                    case USER_OLD_PASSWORD_INCORRECT:
                    // A wrong old password and an invalid resource owner reply both show the same
                    // incorrect-password dialog.
                    case INVALID_RESOURCE_OWNER:
                        AlertDialog.Builder changePasswordBuilder = new AlertDialog.Builder(getActivity());
                        changePasswordBuilder.setTitle(R.string.incorrect_password)
                                .setMessage(R.string.change_email_password_incorrect)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog = changePasswordBuilder.create();
                        alertDialog.show();
                        break;
                    case NO_CONNECTIVITY:
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.errmessage_cannot_sync)
                                .setMessage(R.string.unable_reach_server)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog = builder.create();
                        alertDialog.show();
                        break;
                    default:
                        AlertDialog.Builder builderDefault = new AlertDialog.Builder(getActivity());
                        builderDefault.setTitle(R.string.errmessage_cannot_sync)
                                .setMessage(R.string.unable_reach_server)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialog = builderDefault.create();
                        alertDialog.show();
                }
            }
        });
    }
    
    /**
     * Replaces the standard title, icon and up arrow with the custom action bar layout. The cast
     * assumes the host activity is an AppCompatAuthActivity.
     */
    private void initializeActionBar() {
        ActionBar actionBar = ((AppCompatAuthActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom layout is installed before the id lookups below, which expect its cancel,
        // back and title views.
        actionBar.setCustomView(R.layout.actionbar_sync);

        TextView textCancel = (TextView) getView(R.id.ab_text_cancel);
        // Cancel is hidden and a back label reading the profile string is shown, so the only way
        // out of this screen from the bar is a normal back press.
        textCancel.setVisibility(View.GONE);
        TextView textBack = (TextView) getView(R.id.ab_text_back_button);
        textBack.setText(getString(R.string.profile));
        textBack.setVisibility(View.VISIBLE);
        textBack.setOnClickListener(v -> getActivity().onBackPressed());

        TextView title = (TextView) getView(R.id.text_actionbar_title);
        title.setText(getString(R.string.change_email_title));
    }

    /**
     * Must run after initializeUI, because every view it touches is assigned there; calling it
     * earlier would hit null fields.
     */
    private void initializeListeners() {
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordUtils.togglePasswordVisibility(passwordField, showPasswordButton, "Change-Current");
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset email fields
                newEmailField.setText("");
                confirmEmailField.setText("");
                passwordField.setText("");
                ResetPasswordFragment authFragment = new ResetPasswordFragment();
                // Swap in the reset password fragment
                ((NimbusAccountAuthenticatorActivity) getActivity()).replaceFragment(authFragment, ResetPasswordFragment.class.getName(), getArguments(), true);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always passes true, so a tap on save never takes the branch in submitChanges
                // that locks the form without running the task.
                submitChanges(true);
            }
        });

        // The password keyboard shows no action key, so the only way to submit is the save button.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_NONE);
    }

    /**
     * Reuses one verifiable-text layout for both email fields, so each field and its status view
     * are found inside their own widget container rather than by unique ids. The text watcher is
     * added to all three fields, so any edit revalidates the whole form.
     */
    private void initializeUI(View rootView) {
        final TextView currentEmail = (TextView) rootView.findViewById(R.id.text_current_email);
        currentEmail.setText(ProfileSettings.instance.getEmail());
        View newEmailWidget = rootView.findViewById(R.id.email_verifiable_text);
        View confirmNewEmailWidget = rootView.findViewById(R.id.confirm_email_verifiable_text);
        View passwordWidget = rootView.findViewById(R.id.password_widget);
        
        newEmailField = (EditText) newEmailWidget.findViewById(R.id.verifiable_edittext);
        newEmailField.setHint(R.string.new_email_hint);
        newEmailField.setContentDescription(getString(R.string.new_email_hint));
        newEmailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        newEmailField.addTextChangedListener(this);
        newEmailField.setOnFocusChangeListener(emailFocusListener);

        confirmEmailField = (EditText) confirmNewEmailWidget.findViewById(R.id.verifiable_edittext);
        confirmEmailField.setHint(R.string.confirm_new_email_hint);
        confirmEmailField.setContentDescription(getString(R.string.confirm_new_email_hint));
        confirmEmailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        confirmEmailField.addTextChangedListener(this);
        confirmEmailField.setOnFocusChangeListener(confirmEmailFocusListener);

        passwordField = (EditText) passwordWidget.findViewById(R.id.password_edittext);
        passwordField.setHint(R.string.password);
        passwordField.setContentDescription(getString(R.string.password));
        passwordField.addTextChangedListener(this);
        passwordField.setOnFocusChangeListener(passwordFocusListener);

        showPasswordButton = (TextView) passwordWidget.findViewById(R.id.view_eye);
        showPasswordButton.setContentDescription(getString(R.string.desc_button_show_current_password));

        forgotPasswordText = (TextView) rootView.findViewById(R.id.text_forgot_pw);

        saveButton = (RelativeLayout) rootView.findViewById(R.id.save_changed_email_button);
        // Save starts disabled and only becomes enabled when afterTextChanged finds valid input.
        setSaveEnabled(false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_save);
        progressBar.setVisibility(View.INVISIBLE);

        emailStatus = (TextView) newEmailWidget.findViewById(R.id.verifiable_status);
        // Runs on focus change of the new email field. A valid address shows a checkmark, a
        // non-empty invalid one such as "user@" shows the warning text, and an empty field leaves
        // the status as it was. It then reruns the confirm check so that changing the first
        // address updates the match state.
        emailFocusListener.setCallback(() -> {
            String newEmail = newEmailField.getText().toString().trim();

            if (isValidEmail(newEmail)) {
                emailStatus.setVisibility(View.VISIBLE);
                emailStatus.setText("");
                emailStatus.setBackground(
                        getResources().getDrawable(R.drawable.icon_checkmark_green, null));
            } else if (newEmail.length() > 0 && !isValidEmail(newEmail)) {
                emailStatus.setVisibility(View.VISIBLE);
                emailStatus.setText(getResources().getString(R.string.invalid_email_warning));
                emailStatus.setBackground(null);
            }
            confirmEmailFocusListener.invokeCallback();
        });

        confirmEmailStatus = (TextView) confirmNewEmailWidget.findViewById(R.id.verifiable_status);
        confirmEmailFocusListener.setCallback(() -> {
            String newEmail = newEmailField.getText().toString().trim();
            String newConfirmEmail = confirmEmailField.getText().toString().trim();

            if (newConfirmEmail.length() > 0 && newEmail.equals(newConfirmEmail)) {
                confirmEmailStatus.setVisibility(View.VISIBLE);
                confirmEmailStatus.setText("");
                confirmEmailStatus.setBackground(
                        getResources().getDrawable(R.drawable.icon_checkmark_green, null));
            } else if (newConfirmEmail.length() > 0 && !newEmail.equals(newConfirmEmail)) {
                confirmEmailStatus.setVisibility(View.VISIBLE);
                confirmEmailStatus.setText(getResources().getString(R.string.non_matching_email_warning));
                confirmEmailStatus.setBackground(null);
            }
        });

        passwordStatus = (TextView) passwordWidget.findViewById(R.id.password_status);
        // Only ever shows the checkmark; there is no warning for an empty password, and an
        // existing checkmark is not removed here.
        passwordFocusListener.setCallback(() -> {
            String password = passwordField.getText().toString();

            if (hasText(password)) {
                passwordStatus.setVisibility(View.VISIBLE);
                passwordStatus.setText("");
                passwordStatus.setBackground(
                        getResources().getDrawable(R.drawable.icon_checkmark_green, null));
            }
        });
    }

    /**
     * Runs the email change with the password and new email captured when it was built, so later
     * edits to the fields do not affect a request already started. The execute parameters are
     * ignored.
     */
    private class ChangeEmailTask extends AsyncTask<String, Void, Intent> {
        private final String password;
        private final String email;

        public ChangeEmailTask(String password, String email) {
            this.password = password;
            this.email = email;
        }

        @Override
        protected Intent doInBackground(String ... params) {
            Bundle bundle = new Bundle();
            final Intent res = new Intent();
            try {
                // The email change comes first; the token request then signs in with the new
                // address and the same password. If the change throws, the token request is
                // skipped.
                ApiClients.getInstance().requestChangeEmail(password, email);
                // Token request for the new access token
                JsonObject data = ApiClients.getInstance().requestAuthToken(email, password, authActivity.getAccountType());

                // The new access and refresh tokens come from the token reply under "access_token"
                // and "refresh_token".
                String newAccessToken = data.get("access_token").getAsString();
                String refreshAccessToken = data.get("refresh_token").getAsString();

                // On success the Intent carries the new account name, the fixed account type, both
                // tokens and the password for startRegistration in onPostExecute.
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.solvobex.nimbus");
                bundle.putString(AccountManager.KEY_AUTHTOKEN, newAccessToken);
                bundle.putString("RefreshAuthToken", refreshAccessToken);
                bundle.putString("USER_PASS", password);
                res.putExtras(bundle);
            } catch (StratusException e) {
                // On failure only the error code is stored, under "ERR_MSG", which onPostExecute
                // checks to pick the error path.
                bundle.putSerializable("ERR_MSG", e.getStratusErrorCode());
                res.putExtras(bundle);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Intent results) {
            // Undoes every change made in onPreExecute and re-enables save whatever the outcome,
            // so the user can retry after an error dialog.
            progressBar.setVisibility(View.INVISIBLE);
            newEmailField.setEnabled(true);
            confirmEmailField.setEnabled(true);
            passwordField.setEnabled(true);
            forgotPasswordText.setEnabled(true);
            setSaveEnabled(true);
            if (results.hasExtra("ERR_MSG")) {
                handleError( (StratusErrorCode)results.getSerializableExtra("ERR_MSG"));
            } else {
                // No "ERR_MSG" extra means both server calls succeeded, so the full account bundle
                // goes to the authenticator activity.
                authActivity.startRegistration(results);
            }
        }

        @Override
        protected void onPreExecute() {
            // Locks save, all three fields and the forgot-password link while the request runs, so
            // the inputs cannot change and a second tap cannot start another task.
            setSaveEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            newEmailField.setEnabled(false);
            confirmEmailField.setEnabled(false);
            passwordField.setEnabled(false);
            forgotPasswordText.setEnabled(false);
        }
    }

    private boolean validateUserInput() {
        boolean canSubmit = false;

        String newEmail = newEmailField.getText().toString().trim();
        String newConfirmEmail = confirmEmailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // An invalid but non-empty email leaves the status unchanged here; only the focus callback
        // shows the invalid warning, and only an empty field hides the status.
        if (isValidEmail(newEmail)) {
            emailStatus.setVisibility(View.VISIBLE);
            emailStatus.setText("");
            emailStatus.setBackground(
                    getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if (newEmail.length() == 0) {
            emailStatus.setVisibility(View.INVISIBLE);
        }

        // A mismatched non-empty confirm value also leaves its status as is, so a checkmark shown
        // earlier can stay visible until focus changes.
        if (newConfirmEmail.length() > 0 && newEmail.equals(newConfirmEmail)) {
            confirmEmailStatus.setVisibility(View.VISIBLE);
            confirmEmailStatus.setText("");
            confirmEmailStatus.setBackground(
                    getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if (newConfirmEmail.length() == 0) {
            confirmEmailStatus.setVisibility(View.INVISIBLE);
        }

        if (hasText(password)) {
            passwordStatus.setVisibility(View.VISIBLE);
            passwordStatus.setText("");
            passwordStatus.setBackground(
                    getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if (password.length() == 0) {
            passwordStatus.setVisibility(View.INVISIBLE);
        }

        if (isValidEmail(newEmail) && newEmail.equals(newConfirmEmail) && hasText(password)) {
            canSubmit = true;
        }

        return canSubmit;
    }

    private boolean isValidEmail(String email) {
        boolean isValid = PasswordUtils.isValidEmail(email);

        return isValid;
    }

    /**
     * The new email is trimmed and the password is not, matching how validateUserInput checks
     * them. The task runs unless analytics is disabled and the flag is false; in that case the
     * form is locked the same way as onPreExecute but no request is sent.
     */
    public void submitChanges(boolean isAnalyticsEnabledOptIn) {
        AsyncTask<String, Void, Intent> changeEmailTask = new ChangeEmailTask(passwordField.getText().toString(), newEmailField.getText().toString().trim());
        if (Nimbus.isAnalyticsDisabled()) {
            if (isAnalyticsEnabledOptIn) {
                changeEmailTask.execute();
            } else {
                // Disable save button and text fields
                setSaveEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                newEmailField.setEnabled(false);
                confirmEmailField.setEnabled(false);
                passwordField.setEnabled(false);
                forgotPasswordText.setEnabled(false);
            }
        } else {
            changeEmailTask.execute();
        }
    }

    /**
     * The button's children are toggled along with it, so they always match its enabled state.
     */
    public void setSaveEnabled(boolean isEnabled) {
        saveButton.setEnabled(isEnabled);
        for (int i = 0; i < saveButton.getChildCount(); i++) {
            saveButton.getChildAt(i).setEnabled(isEnabled);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Rechecks the whole form after any of the three fields changes, since the text watcher
        // does not tell which field it was.
        if (validateUserInput()) {
            setSaveEnabled(true);
        } else {
            setSaveEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_change_email, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog that may still be showing, so it does not outlive the fragment, and
        // clears the reference.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records the screen view, then takes the host activity as the authenticator before any
        // setup that depends on it.
        Analytics.trackScreen("Stratus Change Email");
        authActivity = (NimbusAccountAuthenticatorActivity) getActivity();
        initializeActionBar();
        // Views must be assigned before initializeListeners attaches click handlers to them.
        initializeUI(view);
        initializeListeners();
    }
}
