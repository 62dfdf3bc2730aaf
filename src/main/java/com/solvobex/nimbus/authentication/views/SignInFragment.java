/*
 * Collects an email and a password, checks both as the user types, and signs in through the token
 * request. Every edit of either field runs validateUserInput through afterTextChanged. That
 * updates the status view beside each field and enables the sign-in button only when the trimmed
 * email passes PasswordUtils.isValidEmail and the password is non-empty; focus-listener callbacks
 * add a warning for a non-empty invalid email. signIn runs an AsyncTask that requests tokens,
 * saves a returned guid to ProfileSettings and builds an Intent. onPostExecute passes that Intent
 * to handleError or, tagged with FROM_PROFILE_LANDING, to addAccountAndSignIn. The fragment's
 * arguments supply ACCOUNT_NAME, ACCOUNT_TYPE and FROM_PROFILE_LANDING.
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

public class SignInFragment extends NimbusBaseFragment implements TextWatcher
{
    /**
     * These status views sit inside the email and password widgets. Each shows either a green
     * checkmark with empty text or, for the email only, the invalid-email warning text.
     */
    private TextView emailStatusView;
    private TextView passwordStatusView;
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button   signInButton;

    /**
     * Set in onCreateView from the hosting activity, cast to NimbusAccountAuthenticatorActivity.
     * It is used both from the background task and from onPostExecute.
     */
    private AuthNavigator authHelper;
    /**
     * Holds only the latest error dialog, which onDestroy dismisses; each new error replaces it.
     */
    private AlertDialog   errorDialog;
    private TextView      showPasswordButton;
    private TextView      forgotPasswordView;
    /**
     * Read from the arguments in onCreateView before initializeListeners, which uses it to hide
     * the create-account link. signIn also copies it into the success Intent.
     */
    private boolean       fromProfileLanding;

    /**
     * Created along with the fragment, so initializeUI can both attach them to the fields and give
     * them their CompletionListener callbacks.
     */
    private FocusCallbackListener emailFocusListener    = new FocusCallbackListener();
    private FocusCallbackListener passwordFocusListener = new FocusCallbackListener();

    /**
     * Runs after initializeUI because it needs emailEdit. setText fires the TextWatcher registered
     * there, so a prefilled valid email already shows its checkmark, while the button stays
     * disabled until a password is typed.
     */
    private void prefillAccountName()
    {
        String accountName = getArguments().getString("ACCOUNT_NAME");
        if (accountName != null)
        {
            emailEdit.setText(accountName);
        }
    }

    /**
     * No trim: a password made of spaces counts as filled, whereas the email is always trimmed
     * before it is checked.
     */
    private boolean isPasswordFilled()
    {
        return ((passwordEdit.getText().toString().length()) > 0);
    }

    /**
     * Leading and trailing spaces around the email are dropped before it is sent; the password is
     * sent exactly as typed.
     */
    private void signIn()
    {
        final String email       = emailEdit.getText().toString().trim();
        final String password    = passwordEdit.getText().toString();
        final String accountType = getArguments().getString("ACCOUNT_TYPE");

        new AsyncTask<String, Void, Intent>()
        {
            @Override
            protected Intent doInBackground(String... params)
            {
                authHelper.showMessage(getString(R.string.signing_in), getActivity());

                Bundle bundle = new Bundle();
                // The request uses authHelper.getAccountType(), while the KEY_ACCOUNT_TYPE put in
                // the bundle comes from the ACCOUNT_TYPE argument.
                try
                {
                    // Perform sign in
                    JsonObject response = ApiClients.getInstance().requestAuthToken(email,
                                                                           password,
                                                                           authHelper.getAccountType());
                    String authToken   = response.get("access_token").getAsString();
                    String refreshAuth = response.get("refresh_token").getAsString();
                    // The guid is optional in the response. When present, it is written to
                    // ProfileSettings right away, before validateCredentials runs, so it stays set
                    // even if that check then fails.
                    if( response.has("guid"))
                    {
                        ProfileSettings.instance.setGuid(response.get("guid").getAsString());
                    }

                    // On success the bundle carries the account name, account type, both tokens
                    // and the password into the Intent handed to addAccountAndSignIn.
                    bundle.putString(AccountManager.KEY_ACCOUNT_NAME, email);
                    bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    bundle.putString("USER_PASS", password);
                    bundle.putString("RefreshAuthToken", refreshAuth);

                    // Runs after the bundle is filled. If it throws StratusException, the Intent
                    // holds both the tokens and ERR_MSG, and onPostExecute still takes the failure
                    // branch.
                    authHelper.validateCredentials(authToken);
                } catch (StratusException err)
                {
                    // When the token request fails, only the error code is stored and the account
                    // keys are absent.
                    bundle.putSerializable("ERR_MSG", err.getStratusErrorCode());
                }

                Intent i = new Intent();
                i.putExtras(bundle);
                return i;
            }

            @Override
            protected void onPostExecute(Intent intent)
            {
                // Success or failure is decided only by whether ERR_MSG is present.
                if (intent.hasExtra("ERR_MSG"))
                {
                    handleError((StratusErrorCode) intent.getSerializableExtra("ERR_MSG"));
                    // finishActivity only dismisses the progress dialog; the user stays on this
                    // screen to retry.
                    authHelper.finishActivity();
                }
                // login succeeds
                else
                {
                    // The flag is added on success only, so addAccountAndSignIn can tell where the
                    // sign-in started.
                    intent.putExtra("FROM_PROFILE_LANDING", fromProfileLanding);
                    authHelper.addAccountAndSignIn(intent);
                }
            }
        }.execute();
    }

    /**
     * Trims first, so stray spaces around an otherwise valid address do not fail the check; signIn
     * sends the same trimmed text.
     */
    private boolean isEmailValid()
    {
        return PasswordUtils.isValidEmail(emailEdit.getText().toString().trim());
    }

    /**
     * Maps a failure code to one of three dialogs; any other code matches no case and shows
     * nothing.
     */
    private void handleError(final StratusErrorCode errorCode)
    {
        // The activity is checked before posting. Inside the Runnable, the finishing and detached
        // checks keep a dialog from being shown on a closing screen.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity().isFinishing() || isDetached())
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
                        // Wrong email or password; the try-again button only dismisses, so both
                        // fields keep their text for a retry.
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
    }

    /**
     * Replaces the standard action bar content with the actionbar_sync custom view and a welcome
     * title. Cancel finishes the whole hosting activity.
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
        title.setText(getString(R.string.welcome_back));
    }

    private void initializeListeners(View view)
    {
        // Passes this fragment's own arguments, including ACCOUNT_TYPE and ACCOUNT_NAME when
        // present, on to ResetPasswordFragment.
        forgotPasswordView.setOnClickListener(new View.OnClickListener()
                                              {
                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      ResetPasswordFragment fragment = new ResetPasswordFragment();
                                                      ((NimbusAccountAuthenticatorActivity) getActivity()).replaceFragment(fragment,
                                                                                                                           ResetPasswordFragment.class.getName(),
                                                                                                                           getArguments(),
                                                                                                                           true);
                                                  }
                                              }
                                             );

        signInButton.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                signIn();
                                            }
                                        }
                                       );

        TextView view1 = (TextView) view.findViewById(R.id.text_signin_create_account);
        // When fromProfileLanding is true, the link is blanked and set GONE so it takes no layout
        // space, and no click listener is attached. Otherwise a tap swaps in SignUpFragment with
        // the same arguments.
        if ( !fromProfileLanding )
        {
            view1.setOnClickListener((v)->
                                     {
                                         SignUpFragment signUpFragment = new SignUpFragment();
                                         ((NimbusAccountAuthenticatorActivity) getActivity()).replaceFragment(signUpFragment,
                                                                                                              SignUpFragment.class.getName(),
                                                                                                              getArguments(),
                                                                                                              false);
                                     }
                                    );
        }
        else
        {
            view1.setText("");
            view1.setVisibility(View.GONE);
        }

        showPasswordButton.setOnClickListener(new View.OnClickListener()
                                              {
                                                  @Override
                                                  public void onClick(View v)
                                                  {
                                                      PasswordUtils.togglePasswordVisibility(passwordEdit,
                                                                                             showPasswordButton, "Login");
                                                  }
                                              }
                                             );

        // Done triggers sign-in only while the button is enabled. Done is reported as handled
        // (true) even when the inputs are invalid; other actions return false for default
        // handling.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                               {
                                                   @Override
                                                   public boolean onEditorAction(TextView v,
                                                                                 int actionId,
                                                                                 KeyEvent event)
                                                   {
                                                       if (actionId == EditorInfo.IME_ACTION_DONE)
                                                       {
                                                           if (signInButton.isEnabled())
                                                           {
                                                               signInButton.performClick();
                                                           }
                                                           return true;
                                                       }
                                                       return false;
                                                   }
                                               }
                                              );
    }

    private void initializeUI(View view)
    {
        // Each field, and its status view, is looked up inside its own widget rather than the
        // whole layout, so the two widgets' children are found in the right container.
        View emailWidget = view.findViewById(R.id.user_name_verifiable_text);
        View passwordWidget = view.findViewById(R.id.user_pass_verifiable_text);

        // Set hint text
        emailEdit = (EditText) emailWidget.findViewById(R.id.verifiable_edittext);
        emailEdit.addTextChangedListener(this);
        emailEdit.setOnFocusChangeListener(emailFocusListener);
        // Combines the text class with the email-address variation so the keyboard offers an email
        // layout.
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setHint(getResources().getString(R.string.email_hint));
        emailEdit.setContentDescription(getResources().getString(R.string.email));

        // Initialize other UI fields
        // =============================================================================================================
        passwordEdit = (EditText) passwordWidget.findViewById(R.id.password_edittext);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setOnFocusChangeListener(passwordFocusListener);

        signInButton = (Button) view.findViewById(R.id.button_signin_sign_in);
        // Starts disabled because both fields start empty; prefillAccountName runs later and only
        // fills the email.
        signInButton.setEnabled(false);

        showPasswordButton = (TextView) passwordWidget.findViewById(R.id.view_eye);

        forgotPasswordView = (TextView) view.findViewById(R.id.text_forgot_password);

        emailStatusView = (TextView) emailWidget.findViewById(R.id.verifiable_status);
        // Email callback: a valid address shows the checkmark; a non-empty invalid one shows the
        // warning text and removes the background; an empty field leaves the status view as it
        // was. Example: "abc" gets the warning.
        emailFocusListener.setCallback(new CompletionListener()
        {
            @Override
            public void onComplete()
            {
                if (isEmailValid())
                {
                    emailStatusView.setVisibility(View.VISIBLE);
                    emailStatusView.setText("");
                    emailStatusView.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
                }
                else if(emailEdit.getText().toString().trim().length() > 0 && !isEmailValid() )
                {
                    emailStatusView.setVisibility(View.VISIBLE);
                    emailStatusView.setText(getResources().getString(R.string.invalid_email_warning));
                    emailStatusView.setBackground(null);
                }
            }
        });

        passwordStatusView = (TextView) passwordWidget.findViewById(R.id.password_status);
        // The password callback only ever shows the checkmark and never hides it; hiding on an
        // empty field is left to validateUserInput.
        passwordFocusListener.setCallback(new CompletionListener()
        {
            @Override
            public void onComplete()
            {
                if (isPasswordFilled())
                {
                    passwordStatusView.setVisibility(View.VISIBLE);
                    passwordStatusView.setText("");
                    passwordStatusView.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
                }
            }
        });
    }

    /**
     * Runs after every edit of either field, because both share this watcher. Example: a valid
     * email with an empty password shows the email checkmark, hides the password status and
     * returns false. A non-empty invalid email leaves its status view untouched, so a warning set
     * by the focus callback stays until the address becomes valid or the field is emptied.
     */
    private boolean validateUserInput()
    {
        boolean isValid = false;

        if( isEmailValid() )
        {
            emailStatusView.setVisibility(View.VISIBLE);
            emailStatusView.setText("");
            emailStatusView.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if( emailEdit.getText().toString().trim().length() == 0)
        {
            emailStatusView.setVisibility(View.INVISIBLE);
        }

        if( isPasswordFilled() )
        {
            passwordStatusView.setVisibility(View.VISIBLE);
            passwordStatusView.setText("");
            passwordStatusView.setBackground(getResources().getDrawable(R.drawable.icon_checkmark_green, null));
        } else if( passwordEdit.getText().toString().length() == 0 )
        {
            passwordStatusView.setVisibility(View.INVISIBLE);
        }

        // Both checks are evaluated again rather than reusing the branches above; the result is
        // true only when the email is valid and the password is non-empty.
        isValid = isEmailValid() && isPasswordFilled();
        return isValid;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Only the enabled state changes here; unlike the re-auth screen, the button background is
        // not swapped.
        if (validateUserInput())
        {
            signInButton.setEnabled(true);
        } else
        {
            signInButton.setEnabled(false);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.trackScreen("Stratus Login");

        authHelper = (NimbusAccountAuthenticatorActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        // Read before initializeListeners runs, so the create-account link is hidden or wired
        // according to the caller's flag.
        fromProfileLanding = getArguments().getBoolean("FROM_PROFILE_LANDING", false);

        // Order matters: initializeUI creates the fields, prefillAccountName writes into
        // emailEdit, and initializeListeners reads fromProfileLanding and the widgets set up
        // before it.
        initializeActionBar();
        initializeUI(view);
        prefillAccountName();
        initializeListeners(view);

        return view;
    }

    public void onDestroy()
    {
        // The dialog is dismissed before super.onDestroy, so a dialog still on screen does not
        // outlive the fragment.
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onDestroy();
    }
}
