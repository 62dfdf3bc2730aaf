/*
 * Hosts the sign-in and account screens in one activity and writes their outcome into the Android
 * AccountManager and the app's profile settings. onCreate picks the first fragment from the
 * launching intent. Fragments then call back through the AuthNavigator methods, which add or
 * update the account, store its tokens, set the authenticator result and close the task. A
 * progress dialog shown by showMessage is dismissed by finishActivity, either directly or when a
 * sync-complete message reaches ActivityHandler. Permission state saved in the instance bundle
 * lets a recreated activity notice a permission change and finish instead of building its UI.
 */
package com.solvobex.nimbus.authentication.views;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;
import com.google.gson.JsonObject;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.AuthNavigator;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.authentication.models.UserBody;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.NimbusLog;

/**
 * This is the primary activity responsible for handling authentication
 */
public class NimbusAccountAuthenticatorActivity extends AppCompatAuthActivity implements AuthNavigator {
    private AccountManager accountManager;
    /**
     * Token type under which the main auth token is stored. It falls back to AuthToken when the
     * intent gives no AUTH_TYPE.
     */
    private String authType;
    /**
     * Set to true only when no fragment was requested and the sign-in fragment was chosen. It
     * decides whether the sign-in paths start HomeActivity.
     */
    private boolean isNewAccount = false;
    /**
     * Assigned by showMessage on the UI thread and dismissed by finishActivity. It stays null
     * until a message has been shown.
     */
    private ProgressDialog progressDialog;
    private Handler syncHandler;

    /**
     * Creates the account from the intent extras together with its password. It then stores the
     * auth token under authType and the refresh token under the fixed RefreshAuthToken type. The
     * account type is taken from the intent, unlike the update methods below, which use the fixed
     * com.solvobex.nimbus type.
     */
    private void addAccountFromIntent(Intent intent) {
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String password = intent.getStringExtra("USER_PASS");
        Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String refreshToken = intent.getStringExtra("RefreshAuthToken");
        this.accountManager.addAccountExplicitly(account, password, null);
        this.accountManager.setAuthToken(account, this.authType, authToken);
        this.accountManager.setAuthToken(account, "RefreshAuthToken", refreshToken);
    }

    private void initAccountManager() {
        this.accountManager = AccountManager.get(getBaseContext());
        this.authType = getIntent().getStringExtra("AUTH_TYPE");
        if (this.authType == null) {
            this.authType = "AuthToken";
        }
    }

    private void showInitialFragment() {
        String fragmentName;
        // The extra holds a fragment class name. Without it the activity runs the new-account
        // sign-in flow, which is refused with a toast and task removal when ProfileSettings
        // reports that an account already exists.
        String requestedFragment = getIntent().getStringExtra("ACCOUNT_FRAGMENT");
        if (requestedFragment == null) {
            if (ProfileSettings.instance.hasSingleAccount(this)) {
                Toast.makeText(this, "An Examplecorp account already exists on this device.", Toast.LENGTH_LONG).show();
                finishAndRemoveTask();
                return;
            }
            fragmentName = SignInFragment.class.getName();
            this.isNewAccount = true;
        } else {
            fragmentName = requestedFragment;
        }
        // The launching intent's extras become the fragment's arguments. The first fragment is not
        // put on the back stack, so pressing Back from it leaves the activity.
        replaceFragment(Fragment.instantiate(this, fragmentName), fragmentName, getIntent().getExtras(), false);
        // The handler is registered only when a fragment is shown. The early return above
        // registers none.
        this.syncHandler = new ActivityHandler(this);
        SyncMessage.SyncComplete.addHandler(this.syncHandler);
    }

    private void setCurrentAccount(Intent intent) {
        ProfileSettings.instance.setEmail(intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), false);
    }

    private void updateAccountTokens(Intent intent) {
        // Takes the first account of the app's type, so at least one must exist or the [0] index
        // throws. The old auth token is invalidated before the new one is stored. The account name
        // from the intent is kept as user data and does not rename the account.
        Account account = this.accountManager.getAccountsByType("com.solvobex.nimbus")[0];
        String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String refreshToken = intent.getStringExtra("RefreshAuthToken");
        this.accountManager.invalidateAuthToken("com.solvobex.nimbus", this.accountManager.peekAuthToken(account, this.authType));
        this.accountManager.setUserData(account, AccountManager.KEY_ACCOUNT_NAME, accountName);
        this.accountManager.setAuthToken(account, this.authType, authToken);
        this.accountManager.setAuthToken(account, "RefreshAuthToken", refreshToken);
    }

    /**
     * Does the same token replacement as updateAccountTokens, but stores the new password instead
     * of the account name.
     */
    private void updatePasswordAndTokens(Intent intent) {
        String password = intent.getStringExtra("USER_PASS");
        Account account = this.accountManager.getAccountsByType("com.solvobex.nimbus")[0];
        String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
        String refreshToken = intent.getStringExtra("RefreshAuthToken");
        this.accountManager.invalidateAuthToken("com.solvobex.nimbus", this.accountManager.peekAuthToken(account, this.authType));
        this.accountManager.setPassword(account, password);
        this.accountManager.setAuthToken(account, this.authType, authToken);
        this.accountManager.setAuthToken(account, "RefreshAuthToken", refreshToken);
    }

    @Override
    public void addAccountAndSignIn(Intent intent) {
        addAccountFromIntent(intent);
        setCurrentAccount(intent);
        // The result extras go both to the authenticator response and to setResult, so either kind
        // of caller receives them before the task is removed.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        Analytics.logEvent("Stratus", "registered");
        ProfileSettings.instance.setLoggedIn(true);
        Nimbus.getInstance().sendBroadcast(new Intent("com.solvobex.nimbus.ACTION_LOG_IN_STRATUS"));
        SyncManager.getInstance().startAutomaticSync(true);
        // FROM_PROFILE_LANDING defaults to true, so HomeActivity starts unless the caller passes
        // false and this is not a new account. For example, false with isNewAccount false skips
        // the start; false with isNewAccount true still starts it.
        if (intent.getBooleanExtra("FROM_PROFILE_LANDING", true) || this.isNewAccount) {
            ProfileSettings.instance.setFirstRunComplete(true);
            startActivity(new Intent(this, HomeActivity.class));
        }
        // Dismisses any progress dialog before the task is removed.
        finishActivity();
        NimbusLog.logWarning("Nimbus","finishing NimbusAccountAuthenticatorActivity");
        finishAndRemoveTask();
    }

    @Override
    public void finishActivity() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public void startSignIn(Intent intent) {
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        SyncManager.getInstance().startAutomaticSync(true);
        Analytics.logEvent("Stratus", "registered");
        ProfileSettings.instance.setLoggedIn(true);
        Nimbus.getInstance().sendBroadcast(new Intent("com.solvobex.nimbus.ACTION_LOG_IN_STRATUS"));
        // Unlike addAccountAndSignIn, this method creates or updates no account. HomeActivity
        // starts only for a new account.
        if (this.isNewAccount) {
            ProfileSettings.instance.setFirstRunComplete(true);
            startActivity(new Intent(this, HomeActivity.class));
        }
        finishActivity();
        NimbusLog.logWarning("Nimbus","finishing NimbusAccountAuthenticatorActivity");
        finishAndRemoveTask();
    }

    @Override
    public void showMessage(final String message, final Activity activity) {
        // Dialog work is posted to the UI thread, so callers on other threads can use this method.
        // The user cannot cancel the dialog; it stays until finishActivity dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NimbusAccountAuthenticatorActivity.this.progressDialog = new ProgressDialog(activity);
                NimbusAccountAuthenticatorActivity.this.progressDialog.setMessage(message);
                NimbusAccountAuthenticatorActivity.this.progressDialog.setIndeterminate(true);
                NimbusAccountAuthenticatorActivity.this.progressDialog.setCancelable(false);
                NimbusAccountAuthenticatorActivity.this.progressDialog.show();
            }
        });
    }

    @Override
    public void startHome(Intent intent) {
        setAccountAuthenticatorResult(intent.getExtras());
        // Replaces the stored password and tokens on the existing account, records its name as the
        // current email, then closes the task.
        updatePasswordAndTokens(intent);
        setCurrentAccount(intent);
        setResult(RESULT_OK, intent);
        getFragmentManager().popBackStack();
        finishAndRemoveTask();
    }

    @Override
    public void startRegistration(Intent intent) {
        setAccountAuthenticatorResult(intent.getExtras());
        // Updates the tokens and the account-name user data on the existing account instead of
        // creating a new one.
        updateAccountTokens(intent);
        setCurrentAccount(intent);
        setResult(RESULT_OK, intent);
        getFragmentManager().popBackStack();
        finishAndRemoveTask();
    }

    @Override
    public void validateCredentials(String authToken) throws StratusException {
        // The unsynced-changes flag is cleared before the user is fetched with the given token. If
        // getUser throws StratusException, sync is not resumed and the profile is not updated, but
        // the flag stays cleared.
        ProfileSettings.instance.setUnsyncedProfileChanges(false);
        JsonObject user = ApiClients.createApi(authToken, false).getUser();
        Nimbus.getInstance().resumeSync();
        // The JSON user is mapped onto UserBody with Gson and copied into ProfileSettings.
        UserBody updateFromBody = new com.google.gson.Gson().fromJson(user, UserBody.class);
        ProfileSettings.instance.updateFromBody(updateFromBody);
    }

    @Override
    public String getAccountType() {
        // Returns the token type resolved in initAccountManager.
        return this.authType;
    }

    @Override
    public AccountManager getAccountManager() {
        return this.accountManager;
    }

    @Override
    public void onBackPressed() {
        // When the agree button is visible, Back acts as a click on it and is consumed. When the
        // accept button is visible, the activity finishes and Back still reaches the superclass.
        Button agreeButton = findViewById(R.id.button_agree);
        if (agreeButton != null && agreeButton.getVisibility() == View.VISIBLE) {
            agreeButton.callOnClick();
            return;
        }
        Button acceptButton = findViewById(R.id.button_accept);
        if (acceptButton != null && acceptButton.getVisibility() == View.VISIBLE) {
            finish();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The bundle is non-null only on recreation, and it carries what onSaveInstanceState
        // stored through putPermissionState. When permissionsChanged reports a change, the
        // activity finishes before any layout is set.
        if (bundle != null && Nimbus.getInstance().permissionsChanged(bundle)) {
            Log.e("Nimbus", "NimbusAccountAuthenticatorActivity -> Determined system permission change, restarting the app");
            Nimbus.idlingEnabled = true;
            finish();
            return;
        }
        setContentView(R.layout.activity_sync);
        NimbusLog.logWarning("Nimbus","onCreate() NimbusAccountAuthenticatorActivity");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Runs before initAccountManager, so accountManager and authType are assigned only after
        // the first fragment is committed.
        showInitialFragment();
        initAccountManager();
    }

    @Override
    public void onDestroy() {
        NimbusLog.logWarning("Nimbus","onDestroy() NimbusAccountAuthenticatorActivity");
        // Unregisters the handler added in showInitialFragment, so sync-complete messages no
        // longer reach this activity once it is destroyed.
        SyncMessage.SyncComplete.removeHandler(this.syncHandler);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NimbusLog.logWarning("Nimbus","onPause() NimbusAccountAuthenticatorActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        NimbusLog.logWarning("Nimbus","onResume() NimbusAccountAuthenticatorActivity");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Permission state goes into the bundle so that onCreate can check it when the activity is
        // recreated.
        Nimbus.getInstance().putPermissionState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NimbusLog.logWarning("Nimbus","onStart() NimbusAccountAuthenticatorActivity");
        // Passes false here, while the sign-in paths pass true.
        SyncManager.getInstance().startAutomaticSync(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NimbusLog.logWarning("Nimbus","onStop() NimbusAccountAuthenticatorActivity: " + isFinishing());
    }

    /**
     * A null fragment is ignored. Arguments are set before the fade-animated transaction replaces
     * the contents of the sync root container. The tag names both the fragment and, when
     * requested, its back-stack entry.
     */
    public void replaceFragment(Fragment fragment, String tag, Bundle arguments, boolean addToBackStack) {
        if (fragment != null) {
            fragment.setArguments(arguments);
            FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getSupportFragmentManager(), 0, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.replace(R.id.sync_root_container, fragment, tag);
            transaction.commit();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Static, holding the activity in an explicit field. Only SyncComplete messages act, and they
     * dismiss the progress dialog through finishActivity.
     */
    private static class ActivityHandler extends Handler {
        private final NimbusAccountAuthenticatorActivity activity;

        public ActivityHandler(Activity activity) {
            // The cast throws ClassCastException for any other activity type.
            this.activity = (NimbusAccountAuthenticatorActivity) activity;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == SyncMessage.SyncComplete.code) {
                this.activity.finishActivity();
            }
        }
    }
}
