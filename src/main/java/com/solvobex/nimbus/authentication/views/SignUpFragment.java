/*
 * Runs the sign-up screen: it collects first name, last name, email and password, and re-validates
 * all four fields after every edit so the sign-up button is enabled only while each one passes.
 * Tapping the button saves the two update-preference checkboxes and opens an InputDialog so the
 * user can confirm the email. Confirming writes the email back and starts doRegistration, which
 * calls createUser on a background AsyncTask. On success, finishRegistration adds the Android
 * account, stores the profile names and hands the result Intent to the host's startSignIn; on a
 * StratusException, handleError maps the error code to an alert dialog. The host must be a
 * NimbusAccountAuthenticatorActivity, and the fragment arguments must carry ACCOUNT_TYPE.
 */
package com.solvobex.nimbus.authentication.views;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.InputDialog;
import app.dialog.InputDialogListener;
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
import com.solvobex.nimbus.util.StringUtils;

/**
 * One instance is registered as the TextWatcher on all four input fields, so any edit runs the
 * full validation. As InputDialogListener it receives the result of the email confirmation dialog.
 */
public class SignUpFragment extends NimbusBaseFragment implements TextWatcher, InputDialogListener {
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView firstNameStatus;
    private TextView lastNameStatus;
    private TextView emailStatus;
    private TextView passwordStatus;
    private TextView eyeView;
    private Button signUpButton;
    private CheckBox appUpdatesCheckBox;
    private CheckBox solvobexUpdatesCheckBox;
    /**
     * The host activity, cast in onCreateView. It shows and dismisses the progress message,
     * supplies the AccountManager and receives startSignIn. It is null until onCreateView has run.
     */
    private AuthNavigator callback;
    /**
     * Each handler is installed as one field's focus-change listener, and initializeUI gives it a
     * callback that refreshes only that field's status view.
     */
    private FocusCallbackListener firstNameHandler = new FocusCallbackListener();
    private FocusCallbackListener lastNameHandler = new FocusCallbackListener();
    private FocusCallbackListener emailHandler = new FocusCallbackListener();
    private FocusCallbackListener passwordHandler = new FocusCallbackListener();
    /**
     * Holds the most recent dialog built by handleError so onDestroy can dismiss it. Each new
     * error overwrites the reference, so only the last dialog is tracked.
     */
    private AlertDialog alertDialog;

    /**
     * Callers pass the untrimmed text, so a name typed with a trailing space is rejected here even
     * though saveNames later trims it. An empty string fails the length test before StringUtils is
     * consulted.
     */
    private boolean isNameValid(String name) {
        return name.length() > 0 && !StringUtils.hasLeadingOrTrailingSpace(name);
    }

    /**
     * The password is trimmed before the check, and doRegistration sends the same trimmed value,
     * so surrounding spaces affect neither validity nor what reaches the server.
     */
    private boolean isPasswordValid() {
        return PasswordUtils.isValidPassword(passwordEditText.getText().toString().trim());
    }

    /**
     * Runs only from finishRegistration, after the device account is added. It stores the trimmed
     * field values and logs one analytics event for each name.
     */
    private void saveNames() {
        ProfileSettings.instance.setEmail(emailEditText.getText().toString().trim(), false);
        ProfileSettings.instance.setFirstName(firstNameEditText.getText().toString().trim(), false);
        ProfileSettings.instance.setLastName(lastNameEditText.getText().toString().trim(), false);

        Analytics.logEvent("Profile", "element", "First Name");
        Analytics.logEvent("Profile", "element", "Last Name");
    }

    /**
     * The field values are read into final locals on the UI thread because doInBackground runs off
     * that thread and can use only captured values. getArguments() must be non-null here and
     * should hold ACCOUNT_TYPE.
     */
    private void doRegistration() {
        final String firstName = Nimbus.isAnalyticsDisabled() ? firstNameEditText.getText().toString() : firstNameEditText.getText().toString().trim();
        final String lastName = lastNameEditText.getText().toString().trim();
        final String email = emailEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        // The account type is passed through the result Intent and becomes the type of the Account
        // built in saveAccount.
        final String accountType = getArguments().getString("ACCOUNT_TYPE");

        // Perform registration on the server.
        new AsyncTask<String, Void, Intent>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the network call. On the error path,
                // callback.finishActivity clears this message.
                callback.showMessage(getString(R.string.signing_in), getActivity());
            }

            @Override
            protected Intent doInBackground(String... params) {
                // If createUser throws StratusException, none of the account extras are written,
                // so the bundle holds either the account fields or ERR_MSG, never both.
                final Bundle data = new Bundle();
                try {
                    JsonObject response = ApiClients.getInstance().createUser(firstName,lastName,email,password);

                    // The server's "id" field is stored as the user id before the account
                    // exists on the device, so it is already saved if the later steps fail.
                    ProfileSettings.instance.setUserId(response.get("id").getAsString());

                    // The guid is optional in the response. When it is absent, the stored guid is
                    // left as it was.
                    if (response.has("guid")) {
                        ProfileSettings.instance.setGuid(response.get("guid").getAsString());
                    }

                    data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    // Read back under the same key by saveAccount, which stores it as the account
                    // password.
                    data.putString("USER_PASS", password);

                } catch (StratusException e) {
                    // Only StratusException is caught. Any other exception escapes doInBackground,
                    // and onPostExecute never runs.
                    data.putSerializable("ERR_MSG", e.getStratusErrorCode());
                }

                // An Intent is returned on both paths, so onPostExecute can test hasExtra without
                // a null check.
                final Intent res = new Intent();
                res.putExtras(data);
                return res;
            }
            @Override
            protected void onPostExecute(Intent intent) {
                // On an error, handleError posts its dialog and finishActivity only dismisses the
                // progress dialog, so the user stays on this screen to correct the input.
                if (intent.hasExtra("ERR_MSG")) {
                    // Error occurred during registration.
                    handleError((StratusErrorCode) intent.getSerializableExtra("ERR_MSG"));
                    callback.finishActivity();
                }
                else {
                    finishRegistration(intent);
                }
            }
        }.execute();
    }

    private boolean isEmailValid(){
        return PasswordUtils.isValidEmail(emailEditText.getText().toString().trim());
    }

    /**
     * Returns without effect once the fragment has no activity. Inside the posted block, both
     * logging and the dialog are skipped if the activity is finishing or the fragment is detached.
     * Because it is called from onPostExecute, which is already on the UI thread, runOnUiThread
     * runs the block immediately.
     */
    private void handleError(StratusErrorCode code) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            if (!getActivity().isFinishing() && !isDetached()) {

                // Logged for every code that reaches this point, including codes that fall to
                // default and show no dialog.
                Analytics.logNetworkError("Network Error","/user",
                            "POST",Integer.toString(code.getHttpCode()), code.name());

                // Each handled code builds a one-button alert whose OK only dismisses it, and
                // stores that alert in alertDialog. Unlisted codes show nothing, so the user sees
                // only the progress message disappear.
                switch (code) {
                    case GENERAL_UNAUTHORIZED:
                        AlertDialog.Builder authBuilder = new AlertDialog.Builder(getActivity());
                        authBuilder.setTitle(R.string.update_application)
                                .setMessage(R.string.not_authorized)
                                .setPositiveButton(R.string.ok, ((dialog1, which) -> dialog1.dismiss()));
                        alertDialog = authBuilder.create();
                        alertDialog.show();
                        break;
                    case NO_CONNECTIVITY:
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
                        errorBuilder.setTitle(R.string.errmessage_cannot_sync)
                                .setMessage(R.string.unable_reach_server)
                                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                        alertDialog = errorBuilder.create();
                        alertDialog.show();
                        break;
                    case USER_EMAIL_IN_USE:
                        AlertDialog.Builder emailInUseBuilder = new AlertDialog.Builder(getActivity());
                        emailInUseBuilder.setTitle(R.string.account_already_exists)
                                .setMessage(R.string.email_address_in_use)
                                .setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
                        alertDialog = emailInUseBuilder.create();
                        alertDialog.show();
                        break;
                    // A server rejection of either name's format shows the same dialog.
                    case USER_FIRST_NAME_INVALID_FORMAT:
                    case USER_LAST_NAME_INVALID_FORMAT:
                        AlertDialog.Builder nameBuilder= new AlertDialog.Builder(getActivity());
                        nameBuilder.setTitle(R.string.update_application)
                                .setMessage(R.string.internal_error_occurred)
                                .setPositiveButton(R.string.ok, ((dialog1, which) -> dialog1.dismiss()));
                        alertDialog = nameBuilder.create();
                        alertDialog.show();
                        break;
                    case USER_EMAIL_INVALID_FORMAT:
                        AlertDialog.Builder invalidEmailBuilder = new AlertDialog.Builder(getActivity());
                        invalidEmailBuilder.setTitle(R.string.email_not_valid)
                                .setMessage(R.string.email_not_valid_message)
                                .setPositiveButton(R.string.ok,  (dialog1, which) -> dialog1.dismiss());
                        alertDialog = invalidEmailBuilder.create();
                        alertDialog.show();
                        break;
                    // A length rejection and a format rejection of the password share one dialog.
                    case USER_PASSWORD_INVALID_LENGTH:
                    case USER_PASSWORD_INVALID_FORMAT:
                        AlertDialog.Builder invalidPasswordBuilder = new AlertDialog.Builder(getActivity());
                        invalidPasswordBuilder.setTitle(R.string.password_not_valid)
                                .setMessage(R.string.password_not_valid_message)
                                .setPositiveButton(R.string.ok,  (dialog, i) -> dialog.dismiss());
                        alertDialog = invalidPasswordBuilder.create();
                        alertDialog.show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Replaces the standard title and home icon with the custom actionbar_sync layout. The cancel
     * and title views are looked up only after setCustomView has run. Cancel finishes the whole
     * activity rather than popping this fragment.
     */
    private void initializeActionBar() {
        androidx.appcompat.app.ActionBar actionBar = ((AppCompatAuthActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_sync);
        TextView cancelTextView = (TextView) getView(R.id.ab_text_cancel);
        cancelTextView.setOnClickListener(view -> getActivity().finish());

        TextView titleTextView = (TextView) getView(R.id.text_actionbar_title);
        titleTextView.setText(getString(R.string.register));
    }

    /**
     * The name and email fields come from repeated "verifiable" layouts that share the ids
     * verifiable_edittext and verifiable_status. Each lookup is therefore scoped to its own
     * container, while the password views have their own ids on the root view.
     */
    private void initializeUI(View view) {
        View firstNameView = view.findViewById(R.id.first_name_verifiable_text);
        View lastNameView = view.findViewById(R.id.last_name_verifiable_text);
        View emailView = view.findViewById(R.id.user_name_verifiable_text);

        emailEditText = emailView.findViewById(R.id.verifiable_edittext);
        emailEditText.addTextChangedListener(this);
        emailEditText.setOnFocusChangeListener(emailHandler);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setContentDescription(getResources().getString(R.string.desc_editor_email));
        emailEditText.setHint(R.string.email_hint);

        passwordEditText = (EditText) view.findViewById(R.id.password_edittext);
        passwordEditText.addTextChangedListener(this);
        passwordEditText.setOnFocusChangeListener(passwordHandler);

        firstNameEditText = firstNameView.findViewById(R.id.verifiable_edittext);
        firstNameEditText.addTextChangedListener(this);
        firstNameEditText.setOnFocusChangeListener(firstNameHandler);
        firstNameEditText.setHint(R.string.first_name);
        firstNameEditText.setContentDescription(getResources().getString(R.string.first_name));
        firstNameEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        lastNameEditText = lastNameView.findViewById(R.id.verifiable_edittext);
        lastNameEditText.addTextChangedListener(this);
        lastNameEditText.setOnFocusChangeListener(lastNameHandler);
        lastNameEditText.setHint(R.string.last_name);
        lastNameEditText.setContentDescription(getResources().getString(R.string.last_name));
        lastNameEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        eyeView = view.findViewById(R.id.view_eye);
        // Each tap switches whether the password text is shown; "Register" is passed as the screen
        // label.
        eyeView.setOnClickListener(v -> PasswordUtils.togglePasswordVisibility(passwordEditText, eyeView,"Register"));

        signUpButton = view.findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new SignUpClickListener());
        // The button starts disabled and stays that way until afterTextChanged finds all four
        // fields valid.
        signUpButton.setEnabled(false);

        TextView alreadyRegistered = view.findViewById(R.id.text_already_member);
        // Swaps in SignInFragment with FROM_PROFILE_LANDING set to false and passes this
        // fragment's arguments along, ACCOUNT_TYPE included. The null check ignores a click that
        // arrives after the fragment is detached.
        alreadyRegistered.setOnClickListener(view1 -> {
            Fragment signInFragment = new SignInFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("FROM_PROFILE_LANDING",false);
            signInFragment.setArguments(bundle);

            if (getActivity() != null) {
                NimbusAccountAuthenticatorActivity activity = (NimbusAccountAuthenticatorActivity)getActivity();
                activity.replaceFragment(signInFragment,SignInFragment.class.getName(),getArguments(),false);
            }
        });

        // The Done key acts like the button, but only while it is enabled. Done is always consumed
        // (returns true), and other IME actions return false so default handling still applies.
        passwordEditText.setOnEditorActionListener((view1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if(signUpButton.isEnabled()) {
                    signUpButton.performClick();
                }
                return true;
            }
            return false;
        });

        // When focus changes, a valid email shows the green checkmark with no text. A non-empty
        // invalid email shows the warning text without the icon. An empty field leaves the status
        // as it was.
        emailStatus = emailView.findViewById(R.id.verifiable_status);
        emailHandler.setCallback(() -> {
            if(isEmailValid()) {
                emailStatus.setVisibility(View.VISIBLE);
                emailStatus.setText("");
                emailStatus.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_checkmark_green, null));
            } else if(emailEditText.getText().toString().trim().length() > 0 && !isEmailValid()) {
                emailStatus.setVisibility(View.VISIBLE);
                emailStatus.setText(getResources().getString(R.string.invalid_email_warning));
                emailStatus.setBackground(null);
            }
        });

        // Follows the same three cases as the email callback, using password_length_warning as the
        // warning text.
        passwordStatus = view.findViewById(R.id.password_status);
        passwordHandler.setCallback(() -> {
            if(isPasswordValid()) {
                passwordStatus.setVisibility(View.VISIBLE);
                passwordStatus.setText("");
                passwordStatus.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_checkmark_green, null));
            } else if(passwordEditText.getText().toString().trim().length() > 0 && !isPasswordValid()) {
                passwordStatus.setVisibility(View.VISIBLE);
                passwordStatus.setText(getResources().getString(R.string.password_length_warning));
                passwordStatus.setBackground(null);
            }
        });

        // The name status views get the checkmark background once, here. After that, both the
        // focus callbacks and validateUserInput only toggle visibility, and INVISIBLE keeps the
        // space in the layout.
        firstNameStatus = firstNameView.findViewById(R.id.verifiable_status);
        firstNameStatus.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_checkmark_green, null));
        firstNameHandler.setCallback(() -> {
            if(isNameValid(firstNameEditText.getText().toString())) {
                firstNameStatus.setVisibility(View.VISIBLE);
            } else {
                firstNameStatus.setVisibility(View.INVISIBLE);
            }
        });

        lastNameStatus = lastNameView.findViewById(R.id.verifiable_status);
        lastNameStatus.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_checkmark_green, null));
        lastNameHandler.setCallback(() -> {
            if(isNameValid(lastNameEditText.getText().toString())) {
                lastNameStatus.setVisibility(View.VISIBLE);
            } else {
                lastNameStatus.setVisibility(View.INVISIBLE);
            }
        });

        // These checkboxes are read only when the sign-up button is clicked.
        appUpdatesCheckBox = (CheckBox) view.findViewById(R.id.checkbox_app_updates);
        solvobexUpdatesCheckBox = (CheckBox) view.findViewById(R.id.checkbox_solvobex_updates);
    }

    /**
     * Rebuilds the Account from the extras written in doInBackground and passes null user data.
     * The boolean result of addAccountExplicitly is not checked, so finishRegistration carries on
     * either way.
     */
    private void saveAccount(Intent accountIntent) {
        final String accountName = accountIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        final String accountPassword = accountIntent.getStringExtra("USER_PASS");
        final Account account = new Account(accountName, accountIntent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

        // Creating the account on the device
        callback.getAccountManager().addAccountExplicitly(account, accountPassword, null);
    }

    /**
     * The steps run in this order: add the device account, store the names, then hand the same
     * Intent to the host.
     */
    private void finishRegistration(Intent intent) {
        // Save the account created on the server to the Android account manager
        saveAccount(intent);

        // Save user's name and email information on app
        saveNames();

        // Notify the authenticator activity.
        callback.startSignIn(intent);
    }

    /**
     * Runs on every edit to any field and refreshes all four status views, not only the edited
     * one. For email and password, valid shows the checkmark and empty hides the status. A
     * non-empty invalid value leaves the status unchanged, so warnings appear only from the focus
     * callbacks; for example, clearing the email hides its status, while a half-typed address
     * keeps whatever was shown before.
     */
    private boolean validateUserInput() {
        boolean firstNameValid = isNameValid(firstNameEditText.getText().toString());
        boolean lastNameValid = isNameValid(lastNameEditText.getText().toString());

        if(firstNameValid) {
            firstNameStatus.setVisibility(View.VISIBLE);
        } else {
            firstNameStatus.setVisibility(View.INVISIBLE);
        }

        if(lastNameValid) {
            lastNameStatus.setVisibility(View.VISIBLE);
        } else {
            lastNameStatus.setVisibility(View.INVISIBLE);
        }

        if(isEmailValid()){
            emailStatus.setVisibility(View.VISIBLE);
            emailStatus.setText("");
            emailStatus.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_checkmark_green, null));
        } else if (emailEditText.getText().toString().trim().length() == 0){
            emailStatus.setVisibility(View.INVISIBLE);
        }

        if(isPasswordValid()) {
            passwordStatus.setVisibility(View.VISIBLE);
            passwordStatus.setText("");
            passwordStatus.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_checkmark_green, null));
        } else if (passwordEditText.getText().toString().trim().length() == 0) {
            passwordStatus.setVisibility(View.INVISIBLE);
        }

        // The email and password checks run again here rather than reusing the results computed
        // above.
        return firstNameValid && lastNameValid && isEmailValid() && isPasswordValid();
    }

    /**
     * Looks up the PrivacyPolicyFragment that onCreateView added, using its TAG, and removes it
     * from the child fragment manager.
     */
    public void clearChildFragment() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        Fragment fragment = getChildFragmentManager().findFragmentByTag(PrivacyPolicyFragment.TAG);
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    /**
     * Uses the same null guard as the sign-in link, so a call after detach does nothing.
     */
    public void closeActivity() {
        if (getActivity() != null) getActivity().finish();
    }

    /**
     * Every keystroke in any of the four fields re-runs the full validation and sets the button
     * state from the combined result.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        if (validateUserInput())
        {
            signUpButton.setEnabled(true);
        }
        else
        {
            signUpButton.setEnabled(false);
        }
    }

    /**
     * The dialog is cast to InputDialog. Writing the edited address into the email field fires
     * afterTextChanged, which re-validates and may disable the button. Registration then starts
     * regardless of that result and reads the email field again.
     */
    @Override
    public void onConfirmed(DialogFragment dialog) {
        InputDialog inputDialog = (InputDialog) dialog;

        emailEditText.setText(inputDialog.getInputText());
        doRegistration();
    }

    @Override
    public void onCancelled(DialogFragment dialog) {
        //Dialog listener requires implementation, but not used by this fragment
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Text watcher requires implementation, but not used by this fragment
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Text onTextChanged requires implementation, but not used by this fragment
    }

    /**
     * callback is assigned before initializeUI and before any click can reach doRegistration.
     * initializeActionBar uses the activity's action bar, so it does not depend on fragmentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logScreen("Stratus Registration");

        // Throws ClassCastException if the host is any other activity.
        callback = (NimbusAccountAuthenticatorActivity) getActivity();

        View fragmentView = inflater.inflate(R.layout.fragment_sign_up, container, false);

        initializeActionBar();
        initializeUI(fragmentView);

        // Add the Privacy Fragment
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(), R.animator.fade_in,R.animator.fade_out,R.animator.fade_in,R.animator.fade_out);

        Fragment privacyFragment = PrivacyPolicyFragment.newInstance();
        fragmentTransaction.add(R.id.sign_up_root, privacyFragment,PrivacyPolicyFragment.TAG);
        fragmentTransaction.commit();

        // Runs the add synchronously, so the privacy fragment can be found by its TAG, for example
        // by clearChildFragment, as soon as onCreateView returns.
        getChildFragmentManager().executePendingTransactions();

        return fragmentView;
    }

    /**
     * Dismisses the last error dialog so it does not outlive the fragment. The field is cleared so
     * a second call does nothing.
     */
    @Override
    public void onDestroy() {
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the checkbox assigned in initializeUI, so it is valid only after onCreateView.
     */
    public boolean isSolvobexUpdatesChecked() {
        return solvobexUpdatesCheckBox.isChecked();
    }

    public boolean isAppUpdatesChecked() {
        return appUpdatesCheckBox.isChecked();
    }

    /**
     * The update preferences are saved before the confirmation dialog opens. Cancelling the dialog
     * does nothing (onCancelled is empty), so the saved preferences stay.
     */
    private class SignUpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Save the update preferences, then ask the user to confirm the email address
            ProfileSettings.instance.setAppUpdatesAccepted(isAppUpdatesChecked());
            ProfileSettings.instance.setSolvobexUpdatesAccepted(isSolvobexUpdatesChecked());

            // The dialog is prefilled with the trimmed email and reports back to this fragment
            // through onConfirmed.
            InputDialog confirmationDialog = new InputDialog(getActivity(), emailEditText.getText().toString().trim(),
                    SignUpFragment.this, R.string.is_this_correct, R.string.just_double_checking, R.string.yes, R.string.cancel, true);
            confirmationDialog.show(getActivity().getSupportFragmentManager(), null);
        }
    }
}
