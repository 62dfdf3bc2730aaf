/*
 * Lets a user request a password reset code by e-mail, then set a new password with that code and
 * sign in. Text changes in the code and password fields run validation that toggles the save
 * button and status icons, while focus callbacks show warnings for invalid input. The e-mail
 * address is asked for through an InputDialog whose tag selects which AsyncTask onConfirmed
 * starts; the address is then kept in the email field so later saves skip the prompt. Both tasks
 * report progress and results through the host's AuthNavigator, and a failed call's
 * StratusErrorCode travels back in an Intent extra to handleError.
 */
package com.solvobex.nimbus.authentication.views;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import app.profile.settings.Analytics;
import app.dialog.InputDialog;
import app.dialog.InputDialogListener;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.AuthNavigator;
import com.solvobex.nimbus.authentication.PasswordUtils;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.CompletionListener;
import com.solvobex.nimbus.util.FocusCallbackListener;

public class ResetPasswordFragment extends NimbusBaseFragment implements TextWatcher, InputDialogListener {
    /**
     * Starts as "" in onCreateView and is set from every confirmed InputDialog; the save button
     * prompts for an address only while it is still empty.
     */
    private String email;
    private TextView showPasswordIcon;
    private EditText codeEdit;
    private EditText passwordEdit;
    private Button savePasswordButton;
    private Button getCodeButton;
    /**
     * Captured on each save click so onConfirmed can build a ResetPasswordTask from them after the
     * e-mail prompt closes.
     */
    private String resetCode;
    private String password;
    private TextView codeStatus;
    private TextView passwordStatus;
    /**
     * initializeUI attaches these as the focus listeners of the password and code fields;
     * setUpListeners gives them the callbacks that update the status views.
     */
    private FocusCallbackListener passwordFocusListener = new FocusCallbackListener();
    private FocusCallbackListener codeFocusListener = new FocusCallbackListener();
    /**
     * Read from the arguments in onCreateView and copied into the success Intent by
     * ResetPasswordTask.
     */
    private boolean fromProfileLanding;

    private AuthNavigator authCallback;
    private AlertDialog alertDialog;

    /**
     * Must run after initializeUI, since every view used here is looked up by that method.
     */
    private void setUpListeners(){

        showPasswordIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PasswordUtils.togglePasswordVisibility(passwordEdit, showPasswordIcon, "Reset");
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputDialog dialog = new InputDialog(
                        getActivity(),
                        "",
                        ResetPasswordFragment.this,
                        R.string.get_a_reset_code,
                        R.string.enter_email_address,
                        R.string.send_code,
                        R.string.cancel,
                        false);
                // The tag is SendResetCodeTask's class name; onConfirmed compares tags only
                // against ResetPasswordTask's name, so this dialog starts a SendResetCodeTask.
                dialog.show(getActivity().getSupportFragmentManager(), SendResetCodeTask.class.getName());
            }
        });


        savePasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored in fields rather than only passed on, because the e-mail prompt branch
                // needs them later in onConfirmed.
                resetCode = codeEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();

                if("".equals(email)) {
                    //Email string is empty so we have to prompt user for email address
                    InputDialog dialog = new InputDialog(
                            getActivity(),
                            "",
                            ResetPasswordFragment.this,
                            R.string.enter_email_address_short,
                            R.string.empty_string,
                            R.string.save,
                            R.string.cancel,
                            false);
                    // Tagging with ResetPasswordTask's name makes onConfirmed run the reset with
                    // the stored code and password once an address is entered.
                    dialog.show(getActivity().getSupportFragmentManager(), ResetPasswordTask.class.getName());
                }else {
                    new ResetPasswordTask(email, resetCode, password).execute();
                }
            }
        });

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits only when validation has already enabled the save button, and the
                // action is consumed either way so the keyboard does not act on it further.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    if (savePasswordButton.isEnabled())
                    {
                        InputMethodManager imm = (InputMethodManager) Nimbus.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the click so it does not cover the dialogs
                        // the reset may show.
                        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                        savePasswordButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });


        passwordFocusListener.setCallback(new CompletionListener()
        {

            @Override
            public void onComplete()
            {

                // A valid password shows a green check with the text cleared; a non-empty invalid
                // one shows the length warning with no background; an empty field leaves the
                // status unchanged.
                if (isPasswordValid())
                {
                    passwordStatus.setVisibility(View.VISIBLE);
                    passwordStatus.setText("");
                    passwordStatus.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
                } else if (passwordEdit.getText().toString().trim().length() > 0 && !isPasswordValid())
                {
                    passwordStatus.setVisibility(View.VISIBLE);
                    passwordStatus.setBackground(null);
                    passwordStatus.setText(getResources().getString(R.string.password_length_warning));
                }
            }
        });

        codeFocusListener.setCallback(new CompletionListener()
        {
            @Override
            public void onComplete()
            {
                // Same pattern for the code: a green check at six or more characters, a red cross
                // for shorter non-empty input, no change when empty.
                if (isCodeValid())
                {
                    codeStatus.setVisibility(View.VISIBLE);
                    codeStatus.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
                } else if (codeEdit.getText().toString().trim().length() > 0 && !isCodeValid())
                {
                    codeStatus.setVisibility(View.VISIBLE);
                    codeStatus.setBackground(getResources().getDrawable(R.drawable.icon_x_red, null));
                }
            }
        });
    }

    private boolean isPasswordValid()
    {
        String pwText = passwordEdit.getText().toString().trim();
        return PasswordUtils.isValidPassword(pwText);
    }

    private boolean isCodeValid()
    {
        // With the six-character LengthFilter set in initializeUI, this holds only for exactly six
        // characters: "12345" fails, "123456" passes.
        return codeEdit.getText().toString().trim().length() >= 6;
    }

    private void handleError(final StratusErrorCode error)
    {

        // Returns early when the fragment has no activity, since there is nothing to post the
        // dialog to.
        if (getActivity() == null)
        {
            return;
        }
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Checked again inside the Runnable because the activity may be finishing or the
                // fragment detached by the time it runs on the UI thread.
                if (getActivity() != null && !getActivity().isFinishing() && !isDetached())
                {

                    // Each error that reaches this point is logged, including codes that end up
                    // showing no dialog.
                    Analytics.logError("Network Error", "/user", "POST", Integer.toString(error.getHttpCode()), error.name());
                    AlertDialog.Builder dialogBuilder;
                    // Password format and length codes, unauthorized and no connectivity get their
                    // own dialogs; every other code falls back to its HTTP status.
                    switch (error)
                    {
                        case USER_PASSWORD_INVALID_LENGTH:
                        case USER_PASSWORD_INVALID_FORMAT:
                            dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(R.string.password_not_valid)
                                    .setMessage(R.string.password_not_valid_message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                            // alertDialog keeps the most recent dialog so onDestroy can dismiss
                            // it.
                            alertDialog = dialogBuilder.create();
                            alertDialog.show();
                            break;
                        case GENERAL_UNAUTHORIZED:
                            dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(R.string.update_application)
                                    .setMessage(R.string.not_authorized)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog = dialogBuilder.create();
                            alertDialog.show();
                            break;
                        case NO_CONNECTIVITY:
                            dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(R.string.errmessage_cannot_sync)
                                    .setMessage(R.string.unable_reach_server)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog = dialogBuilder.create();
                            alertDialog.show();
                            break;
                        default:
                            // Only HTTP 400 is shown, as an invalid reset code dialog; a code with
                            // status 500, for example, is logged above but shows nothing.
                            switch (error.getHttpCode())
                            {
                                case 400:
                                    dialogBuilder = new AlertDialog.Builder(getActivity());
                                    dialogBuilder.setTitle(R.string.reset_code_not_valid)
                                            .setMessage(R.string.reset_code_not_valid_message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog = dialogBuilder.create();
                                    alertDialog.show();
                                    break;
                                default:
                                    break;
                            }
                    }
                }
            }
        });
    }

    private void initializeActionBar()
    {
        // The host activity must be an AppCompatAuthActivity, or this cast throws
        // ClassCastException.
        ActionBar bar = ((AppCompatAuthActivity) getActivity()).getSupportActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setIcon(R.color.nimbus_transparent);
        bar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(R.layout.actionbar_sync);
        TextView cancelText = (TextView) getView(R.id.ab_text_cancel);
        cancelText.setVisibility(View.GONE);
        TextView backButton = (TextView) getView(R.id.ab_text_back_button);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The back button defers to the activity's own back handling rather than managing
                // fragments here.
                getActivity().onBackPressed();
            }
        });
        TextView titleTextView = (TextView) getView(R.id.text_actionbar_title);

        titleTextView.setText(getString(R.string.password_reset));
    }

    private void initializeUI(View v){
        View codeVerifyLayout = v.findViewById(R.id.code_verifiable_text);

        passwordEdit = (EditText) v.findViewById(R.id.password_edittext);
        passwordEdit.setContentDescription(getString(R.string.desc_new_password));
        passwordEdit.setHint(R.string.new_password);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setOnFocusChangeListener(passwordFocusListener);
        // This one-element filter caps input at six characters; it is applied to codeEdit below,
        // not to the password field.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(6);

        codeEdit = (EditText) codeVerifyLayout.findViewById(R.id.verifiable_edittext);
        codeEdit.addTextChangedListener(this);
        codeEdit.setOnFocusChangeListener(codeFocusListener);
        codeEdit.setHint(R.string.code);
        // TYPE_CLASS_NUMBER brings up a numeric keyboard for the code.
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setFilters(FilterArray);


        showPasswordIcon = (TextView) v.findViewById(R.id.view_eye);

        savePasswordButton = (Button) v.findViewById(R.id.save_new_password_button);
        // Stays disabled until afterTextChanged finds both fields valid.
        savePasswordButton.setEnabled(false);

        getCodeButton = (Button) v.findViewById(R.id.get_reset_code_button);
        codeStatus = (TextView) codeVerifyLayout.findViewById(R.id.verifiable_status);
        passwordStatus = (TextView) v.findViewById(R.id.password_status);
    }

    /**
     * Only shows checks for valid fields and hides the status of empty ones; a non-empty invalid
     * field keeps whatever status it had, so a red cross or warning from the focus callbacks
     * remains until the input becomes valid or empty.
     */
    private boolean validateUserInput(){
        boolean validatePassed = false;

        if(isCodeValid()){
            codeStatus.setVisibility(View.VISIBLE);
            codeStatus.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if(codeEdit.getText().toString().trim().length() == 0){
            codeStatus.setVisibility(View.INVISIBLE);
        }

        if(isPasswordValid()){
            passwordStatus.setVisibility(View.VISIBLE);
            passwordStatus.setText("");
            passwordStatus.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        }else if(passwordEdit.getText().toString().trim().length() == 0){
            passwordStatus.setVisibility(View.INVISIBLE);
        }

        // Both checks are re-run here, so the result always reflects the current field text.
        if(isCodeValid() && isPasswordValid()){
            validatePassed = true;
        }

        return validatePassed;
    }

    //////////////////Override methods//////////////////
    @Override
    public void beforeTextChanged(CharSequence s, int start, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Both fields share this watcher, so an edit in either re-validates both and sets the save
        // button's enabled state.
        if(validateUserInput()){
            savePasswordButton.setEnabled(true);
        }else{
            savePasswordButton.setEnabled(false);
        }
    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        AsyncTask<String, Void, Intent> task;

        // The entered text becomes the fragment's email even when it came from the get-code
        // dialog, so later save clicks use it without prompting unless it was empty.
        String inputText = ((InputDialog) dialog).getInputText();
        email = inputText;

        // The dialog tag tells which task requested the e-mail address
        if (ResetPasswordTask.class.getName().equals(dialog.getTag()))
            task = new ResetPasswordTask(inputText, resetCode, password);
        else
            task = new SendResetCodeTask(inputText);

        // Neither task reads its execute parameters; inputs come from the constructors, so no
        // arguments are passed.
        task.execute();
    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }
    ////////////////End Override methods////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.logScreenView("Stratus Reset Password");
        // The host must be a NimbusAccountAuthenticatorActivity; it serves as the AuthNavigator
        // for progress, errors and sign-in.
        authCallback = (NimbusAccountAuthenticatorActivity) getActivity();
        final View view = inflater.inflate(R.layout.fragment_password_reset, container, false);
        // Reset on each view creation, so the first save after that asks for the address again.
        email = "";
        // getArguments must not be null here; a missing key yields false.
        fromProfileLanding = getArguments().getBoolean("FROM_PROFILE_LANDING", false);
        // The order matters: setUpListeners uses the views that initializeUI finds.
        initializeActionBar();
        initializeUI(view);
        setUpListeners();


        return view;
    }

    @Override
    public void onDestroy()
    {
        // Dismisses any dialog still showing so it does not outlive the fragment, and clears the
        // reference so it is not dismissed twice.
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onDestroy();
    }

    private class SendResetCodeTask extends AsyncTask<String, Void, Intent>
    {
        /**
         * The task's own copy of the address, fixed at construction, so later changes to the
         * fragment's email field do not affect this request.
         */
        private final String email;

        public SendResetCodeTask(String email)
        {
            this.email = email;
        }

        @Override
        protected Intent doInBackground(String... params)
        {
            // This runs on the background thread, so showMessage must cope with being called off
            // the UI thread.
            authCallback.showMessage(getString(R.string.sending_request), getActivity());

            Bundle data = new Bundle();
            try
            {
                // If the request throws, the analytics event is skipped and only the error code
                // goes into the bundle.
                ApiClients.getInstance().requestResetPasswordCode(email);
                Analytics.logEvent("Reset Code");
            }
            catch (StratusException e)
            {
                data.putSerializable("ERR_MSG", e.getStratusErrorCode());
            }
            // The Intent only carries the bundle; onPostExecute picks error or success by whether
            // ERR_MSG is present.
            final Intent res = new Intent();
            res.putExtras(data);
            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent)
        {
            // Called before branching, so the progress message shown in doInBackground is cleared
            // on both success and error here.
            authCallback.finishActivity();
            if (intent.hasExtra("ERR_MSG"))
            {
                handleError((StratusErrorCode)intent.getSerializableExtra("ERR_MSG"));
            }else {
                final String tempEmail = email;
                String title = getString(R.string.reset_code_sent) + " " + tempEmail;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(title)
                        .setMessage(R.string.check_email_reset_code)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });
                alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, Intent>
    {
        /**
         * Captured at construction so the request uses the values from the moment of the click or
         * dialog confirmation.
         */
        private final String email,  resetCode, password;

        public ResetPasswordTask(String email, String resetCode, String password)
        {
            this.email = email;
            this.resetCode = resetCode;
            this.password = password;
        }

        private Intent performReset(){
            // The ACCOUNT_TYPE argument is stored as KEY_ACCOUNT_TYPE, while the token request
            // below uses authCallback.getAccountType().
            String action = getArguments().getString("ACCOUNT_TYPE");
            Bundle data = new Bundle();
            try
            {
                // The reset must succeed before the token request, which logs in with the new
                // password; if either call throws, none of the account fields below reach the
                // bundle.
                ApiClients.getInstance().requestResetPasswordCodeWithClient(email, resetCode, password);
                JsonObject authResponse = ApiClients.getInstance().requestAuthToken(email, password,authCallback.getAccountType());
                // The token response must contain both access_token and refresh_token strings for
                // the bundle to be filled.
                String authToken = authResponse.get("access_token").getAsString();
                String refreshAuthToken = authResponse.get("refresh_token").getAsString();
                data.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                data.putString(AccountManager.KEY_ACCOUNT_TYPE, action);
                data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                data.putString("RefreshAuthToken",  refreshAuthToken);
                // The plain password is put in the result bundle under USER_PASS for
                // addAccountAndSignIn.
                data.putString("USER_PASS", password);
                // Runs with the new token before onPostExecute passes the bundle to
                // addAccountAndSignIn.
                authCallback.validateCredentials(authToken);
            }
            catch (StratusException e)
            {
                data.putSerializable("ERR_MSG", e.getStratusErrorCode());
            }
            final Intent res = new Intent();
            res.putExtras(data);
            return res;
        }

        @Override
        protected Intent doInBackground(String... params)
        {
            // The progress message is shown before the network calls in performReset start.
            authCallback.showMessage(getString(R.string.resetting_password), getActivity());
            final Intent res = performReset();
            return res;
        }

        @Override
        protected void onPostExecute(final Intent intent)
        {
            // The presence of ERR_MSG alone selects the error path over sign-in.
            if (intent.hasExtra("ERR_MSG"))
            {
                handleError((StratusErrorCode)intent.getSerializableExtra("ERR_MSG"));
                // Progress is hidden only on the error path. On success addAccountAndSignIn takes over
                // the screen.
                authCallback.finishActivity();

            }else {
                // The flag is added to the same Intent that carries the account bundle, so
                // addAccountAndSignIn receives both together.
                intent.putExtra("FROM_PROFILE_LANDING", fromProfileLanding);
                authCallback.addAccountAndSignIn(intent);
            }
        }
    }
}
