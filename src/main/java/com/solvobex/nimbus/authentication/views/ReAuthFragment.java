/*
 * Shows a password-only sign-in for the email already held in ProfileSettings. onCreateView sets
 * up the action bar, then the widgets, then the listeners. Each edit of the password field enables
 * or greys out the login button. Submitting runs an AsyncTask that requests tokens off the UI
 * thread and returns an Intent whose extras carry either the account data or an error code under
 * "ERR_MSG". onPostExecute sends that Intent to startHome, or passes the code to handleError,
 * whose AlertDialog stays in errorDialog until onDestroy dismisses it.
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
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.util.KeyboardHideFocusListener;
import com.solvobex.nimbus.util.NimbusLog;

public class ReAuthFragment extends NimbusBaseFragment implements TextWatcher
{
    /**
     * Set in onCreateView from the hosting activity, cast to NimbusAccountAuthenticatorActivity.
     * The background task and onPostExecute use it for the progress message, the credential check
     * and navigation.
     */
    private AuthNavigator authHelper;
    private TextView showPasswordButton;
    private TextView forgotPasswordView;
    private EditText passwordEdit;
    private Button   loginButton;

    /**
     * Holds only the most recently shown error dialog, so onDestroy can dismiss it; each new error
     * replaces the reference.
     */
    private AlertDialog errorDialog;

    /**
     * Maps a failure code to one of three dialogs. A code other than NO_CONNECTIVITY,
     * INVALID_RESOURCE_OWNER or GENERAL_UNAUTHORIZED matches no case and shows nothing.
     */
    private void handleError(final StratusErrorCode errorCode)
    {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again inside the Runnable because the fragment can be detached, or the
                // activity can start finishing, between posting and running; a dialog is only
                // built for a live activity.
                if (getActivity() == null || getActivity().isFinishing() || isDetached())
                    return;
                switch (errorCode)
                {
                    case NO_CONNECTIVITY:
                        AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
                        dialog1.setTitle(R.string.errmessage_cannot_sync)
                               .setMessage(R.string.unable_reach_server)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                               {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                       dialog.dismiss();
                                   }
                               });
                        errorDialog = dialog1.create();
                        errorDialog.show();
                        break;
                    // Wrong email or password; the try-again button only dismisses, leaving the
                    // password field in place for another attempt.
                    case INVALID_RESOURCE_OWNER:
                        AlertDialog.Builder dialog2 = new AlertDialog.Builder(getActivity());
                        dialog2.setTitle(R.string.login_failed)
                               .setMessage(R.string.login_fail_message)
                               .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener()
                               {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                       dialog.dismiss();
                                   }
                               });
                        errorDialog = dialog2.create();
                        errorDialog.show();
                        break;
                    case GENERAL_UNAUTHORIZED:
                        AlertDialog.Builder dialog3 = new AlertDialog.Builder(getActivity());
                        dialog3.setTitle(R.string.update_application)
                               .setMessage(R.string.not_authorized)
                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                               {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which)
                                   {
                                       dialog.dismiss();
                                   }
                               });
                        errorDialog = dialog3.create();
                        errorDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * Replaces the standard action bar content with the actionbar_sync custom view. Cancel
     * finishes the whole hosting activity, not just this fragment.
     */
    private void initializeActionBar()
    {
        ActionBar actionBar = ((AppCompatAuthActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_sync);

        TextView cancel = (TextView) getView(R.id.ab_text_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(View v)
                                      {
                                          getActivity().finish();
                                      }
                                  }
                                 );
        TextView title = (TextView) getView(R.id.text_actionbar_title);
        title.setText(getString(R.string.password));
    }

    private void initializeListeners()
    {
        showPasswordButton.setOnClickListener(new View.OnClickListener()
                                              {
                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      PasswordUtils.togglePasswordVisibility(passwordEdit, showPasswordButton, "ReAuth");
                                                  }
                                              }
                                             );

        // Hands this fragment's own arguments, which include ACCOUNT_TYPE, to
        // ResetPasswordFragment so it works from the same bundle.
        forgotPasswordView.setOnClickListener((v) ->
                                             {
                                                 ResetPasswordFragment fragment = new ResetPasswordFragment();
                                                 ((NimbusAccountAuthenticatorActivity) getActivity()).replaceFragment(fragment,
                                                                                                                      ResetPasswordFragment.class.getName(),
                                                                                                                      getArguments(),
                                                                                                                      true);
                                             }
                                            );

        loginButton.setOnClickListener((v)->  submitCredentials());

        // Pressing Done acts like tapping login only while the button is enabled. Done is reported
        // as handled (true) even when the field is empty, so it is consumed either way; other
        // actions return false and get default handling.
        passwordEdit.setOnEditorActionListener((v, actionId, event) ->
                                               {
                                                   if (actionId == EditorInfo.IME_ACTION_DONE)
                                                   {
                                                       if (loginButton.isEnabled())
                                                       {
                                                           loginButton.performClick();
                                                       }
                                                       return true;
                                                   }
                                                   return false;
                                               }
                                              );
    }

    private void initializeUI(View view)
    {
        // Initialize password widget
        View     passwordWidget = view.findViewById(R.id.password_widget);

        passwordEdit = (EditText) passwordWidget.findViewById(R.id.password_edittext);
        passwordEdit.setHint(R.string.password);
        passwordEdit.setContentDescription(getString(R.string.password));
        // Registers this fragment as the field's TextWatcher, so afterTextChanged re-evaluates the
        // login button after every edit.
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setOnFocusChangeListener(new KeyboardHideFocusListener());

        showPasswordButton = (TextView) passwordWidget.findViewById(R.id.view_eye);
        showPasswordButton.setContentDescription(getString(R.string.desc_button_show_password));

        forgotPasswordView = (TextView) view.findViewById(R.id.text_reauth_forgot_pw);

        TextView reAuthMsg = ((TextView) view.findViewById(R.id.text_reauth_message));
        // The message is formatted with the stored profile email, the same address
        // submitCredentials sends, so the user only has to supply the password.
        reAuthMsg.setText( getString(R.string.reauth_message, ProfileSettings.instance.getEmail()) );
        
        loginButton = (Button) view.findViewById(R.id.reauth_login_button);
        // Starts disabled because the field starts empty and afterTextChanged only runs once the
        // text changes.
        loginButton.setEnabled(false);
    }

    /**
     * Untrimmed length check: a password made of a single space counts as filled.
     */
    private boolean validateUserInput()
    {
        return ((passwordEdit.getText().toString().length()) > 0);
    }

    /**
     * Email, password and the ACCOUNT_TYPE argument are read on the UI thread before the task
     * starts, so the background work uses final copies instead of reading views.
     */
    private void submitCredentials()
    {
        final String email    = ProfileSettings.instance.getEmail();
        final String password = passwordEdit.getText().toString();
        final String accountType = getArguments().getString("ACCOUNT_TYPE");

        new AsyncTask<String, Void, Intent>()
        {
            @Override
            protected Intent doInBackground(String... params)
            {
                authHelper.showMessage(getString(R.string.signing_in), getActivity());

                Bundle bundle = new Bundle();
                // The request uses authHelper.getAccountType(), while the KEY_ACCOUNT_TYPE stored
                // in the bundle comes from the ACCOUNT_TYPE argument.
                try
                {
                    // Perform reauth
                    JsonObject response = ApiClients.getInstance().requestAuthToken(email,
                                                                           password,
                                                                           authHelper.getAccountType());
                    final String authToken = response.get("access_token").getAsString();
                    final String refreshAuthToken = response.get("refresh_token").getAsString();

                    // On success the bundle carries the account name, account type, both tokens
                    // and the password, all of which reach startHome inside the Intent.
                    bundle.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                    bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    bundle.putString(AccountManager.KEY_AUTHTOKEN  , authToken);
                    bundle.putString("USER_PASS"                   , password);
                    bundle.putString("RefreshAuthToken", refreshAuthToken);

                    // Runs after the bundle is filled. If it throws StratusException, the Intent
                    // holds both the tokens and ERR_MSG, and onPostExecute treats that case as a
                    // failure because it checks ERR_MSG first.
                    authHelper.validateCredentials(authToken);
                } catch (StratusException err)
                {
                    // When the token request itself fails, only the error code is stored and none
                    // of the account keys are present.
                    bundle.putSerializable("ERR_MSG", err.getStratusErrorCode());
                }

                Intent intent = new Intent();
                intent.putExtras(bundle);
                return intent;
            }

            @Override
            protected void onPostExecute(Intent intent)
            {
                // Success or failure is decided by the presence of ERR_MSG alone, not by whether
                // tokens were returned.
                if (intent.hasExtra("ERR_MSG"))
                {
                    handleError((StratusErrorCode) intent.getSerializableExtra("ERR_MSG"));
                    // finishActivity only dismisses the progress dialog; the screen stays for a
                    // retry.
                    authHelper.finishActivity();
                } else authHelper.startHome(intent); // login succeeds
            }
        }.execute();
    }

    @Override   
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s)
    {
        // Example: typing "a" gives length 1, so the button is enabled with the auth_button
        // background; deleting back to "" disables it and paints it grey.
        if( validateUserInput() )
        {
            loginButton.setEnabled(true);
            loginButton.setBackgroundResource(R.drawable.auth_button);
        } else
        {
            loginButton.setEnabled(false);
            loginButton.setBackgroundResource(R.color.grey);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.trackScreen("Stratus Reauth");

        authHelper = (NimbusAccountAuthenticatorActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_reauth, container, false);

        // initializeUI must run before initializeListeners, because the listeners attach to the
        // widget fields that initializeUI looks up; the reverse order would hit null fields.
        initializeActionBar();
        initializeUI(view);
        initializeListeners();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The dialog is dismissed before the reference is dropped, so a dialog still on screen
        // does not outlive the fragment.
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, not only on first display, so any sync in progress is cancelled
        // each time this screen comes back to the foreground.
        SyncManager.getInstance().cancelSync((false));
        NimbusLog.logWarning("Nimbus", "onResume() ReAuthFragment");
    }
}
