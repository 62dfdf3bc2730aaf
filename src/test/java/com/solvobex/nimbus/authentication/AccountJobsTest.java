/*
 * Drives the account screens and the authenticator end to end under Robolectric, with the server
 * started by AndroidHost.start before each test and stopped through StratusServer.stop after it. A
 * test either opens NimbusAccountAuthenticatorActivity on a chosen fragment and types into its
 * fields, or signs in through the AndroidHost helper. It then polls with waitFor until the
 * background work shows up in AccountManager, ProfileSettings or the server. Most tests finish by
 * signing in directly through ApiClients, which proves what the server now accepts.
 * StratusServer.passTime moves the server's clock forward so that token expiry can be reached at
 * once.
 */
package com.solvobex.nimbus.authentication;

import static com.solvobex.nimbus.authentication.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.authentication.views.ChangeEmailFragment;
import com.solvobex.nimbus.authentication.views.ChangePasswordFragment;
import com.solvobex.nimbus.authentication.views.NimbusAccountAuthenticatorActivity;
import com.solvobex.nimbus.authentication.views.ReAuthFragment;
import com.solvobex.nimbus.authentication.views.ResetPasswordFragment;
import com.solvobex.nimbus.authentication.views.SignUpFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.host.StratusServer;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.timeline.SyncMessage;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs of issue 7, run against the stand-in of the app's server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncHost.class)
public class AccountJobsTest {

    /**
     * The device's AccountManager, read back after each job for the account name, the stored
     * password and the cached access and refresh tokens the app keeps.
     */
    private final AccountManager accounts = AccountManager.get(Nimbus.getInstance());

    @Before
    public void startServer() {
        // Every test uses its own email (ann, bo, cy and so on), so accounts made in one test
        // never meet the sign-ups of another.
        AndroidHost.start();
    }

    @After
    public void stopServer() {
        StratusServer.stop();
    }

    private static NimbusAccountAuthenticatorActivity open(Class<?> fragment) throws Exception {
        return addAccount(extras("ACCOUNT_FRAGMENT", fragment.getName())).get();
    }

    /**
     * Signs in against the server alone, bypassing the screens and AccountManager. A refused
     * password surfaces as a StratusException, which is how the tests tell which password the
     * server holds.
     */
    private static void login(String email, String password) throws StratusException {
        ApiClients.getInstance().requestAuthToken(email, password, "AuthToken");
    }

    @Test
    public void signUpCreatesTheAccountAndStartsAFullSync() throws Exception {
        NimbusAccountAuthenticatorActivity activity = open(SignUpFragment.class);
        activity.findViewById(R.id.button_accept).performClick();
        type(activity, R.id.first_name_verifiable_text, R.id.verifiable_edittext, "Ann");
        type(activity, R.id.last_name_verifiable_text, R.id.verifiable_edittext, "Lee");
        type(activity, R.id.user_name_verifiable_text, R.id.verifiable_edittext, "ann@example.com");
        // "short12" has seven characters and must leave Sign up disabled, while the nine-character
        // "longer123" below is accepted, so the minimum length lies between the two.
        type(activity, 0, R.id.password_edittext, "short12");
        Button signUp = activity.findViewById(R.id.sign_up_button);
        assertFalse("a short password is refused", signUp.isEnabled());
        type(activity, 0, R.id.password_edittext, "longer123");
        // The password is valid by now, so only the email without a dot in its domain,
        // "ann@example", can be what disables the button again.
        type(activity, R.id.user_name_verifiable_text, R.id.verifiable_edittext, "ann@example");
        assertFalse("a bad email is refused", signUp.isEnabled());
        type(activity, R.id.user_name_verifiable_text, R.id.verifiable_edittext, "ann@example.com");
        signUp.performClick();
        // A null confirms the dialog that follows Sign up without typing anything into it.
        confirmInputDialog(activity, null);

        // Sign-up runs off the main thread, so the test polls until the account exists and the
        // screen is closing.
        waitFor(() -> account() != null && activity.isFinishing());
        Account account = account();
        assertEquals("ann@example.com", account.name);
        assertEquals("longer123", accounts.getPassword(account));
        // The sync started for the new account must be a full one, not an incremental one.
        waitFor(() -> fullSync(requestedSync(account)));
        // the first sync's token comes from the authenticator, which signs in with the stored password
        assertNotNull(fetchAuthToken(account, "AuthToken"));
        // Throws if the server does not accept the password the form sent.
        login("ann@example.com", "longer123");
    }

    @Test
    public void signInStoresTheTokensAndOpensHome() throws Exception {
        Account account = signIn("bo@example.com", "secret123");
        assertEquals("bo@example.com", account.name);
        // Both the access token and the refresh token must be cached on the account after signing
        // in.
        assertNotNull(accounts.peekAuthToken(account, "AuthToken"));
        assertNotNull(accounts.peekAuthToken(account, "RefreshAuthToken"));
        assertEquals("bo@example.com", ProfileSettings.instance.getEmail());
        assertTrue(fullSync(requestedSync(account)));
        // The next activity the application started must be HomeActivity.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(Nimbus.getInstance()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersRefusal() throws Exception {
        // The user exists on the server, so the only fault in this sign-in is the password.
        ApiClients.getInstance().createUser("Cy", "Ng", "cy@example.com", "secret123");
        NimbusAccountAuthenticatorActivity activity = addAccount(new Bundle()).get();
        type(activity, R.id.user_name_verifiable_text, R.id.verifiable_edittext, "cy@example.com");
        type(activity, R.id.user_pass_verifiable_text, R.id.password_edittext, "wrong-one");
        activity.findViewById(R.id.button_signin_sign_in).performClick();

        // The refusal arrives after a network round trip, so the test polls for the dialog before
        // reading its title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_failed), shadowOf(dialog).getTitle().toString());
        // A refused sign-in must leave no account behind in AccountManager.
        assertNull(account());
        View cancel = activity.findViewById(R.id.ab_text_cancel);
        // Layout check: the title's left edge must not start before Cancel's right edge, so the
        // two never overlap.
        assertTrue("the title stands clear of Cancel", activity.findViewById(R.id.text_actionbar_title).getLeft() >= cancel.getRight());
    }

    @Test
    public void resetPasswordWithTheMailedCode() throws Exception {
        ApiClients.getInstance().createUser("Di", "Ho", "di@example.com", "forgotten1");
        ActivityController<NimbusAccountAuthenticatorActivity> screen = addAccount(extras("ACCOUNT_FRAGMENT", ResetPasswordFragment.class.getName()));
        screen.get().findViewById(R.id.get_reset_code_button).performClick();
        // turned while the prompt is up: the screen is built again and the prompt is asked for again
        screen.recreate();
        NimbusAccountAuthenticatorActivity activity = screen.get();
        // The old activity is gone, so the button is pressed on the rebuilt one.
        activity.findViewById(R.id.get_reset_code_button).performClick();
        // Types the email into the prompt and confirms it, which asks the server to mail a reset
        // code.
        confirmInputDialog(activity, "di@example.com");
        // The code exists only once the server has mailed it, so the test polls before reading it
        // back.
        waitFor(() -> StratusServer.resetCode("di@example.com") != null);

        // The mailed code is typed as it is, with no need to know its value.
        type(activity, R.id.code_verifiable_text, R.id.verifiable_edittext, StratusServer.resetCode("di@example.com"));
        type(activity, 0, R.id.password_edittext, "remembered2");
        activity.findViewById(R.id.save_new_password_button).performClick();

        waitFor(() -> account() != null && activity.isFinishing());
        // Resetting the password also stores an account that holds the new password.
        assertEquals("remembered2", accounts.getPassword(account()));
        login("di@example.com", "remembered2");
    }

    @Test
    public void changePasswordFromTheProfile() throws Exception {
        Account account = signIn("ed@example.com", "firstpass1");
        NimbusAccountAuthenticatorActivity activity = open(ChangePasswordFragment.class);
        type(activity, R.id.current_password_widget, R.id.password_edittext, "firstpass1");
        type(activity, R.id.new_password_widget, R.id.password_edittext, "secondpass2");
        // The save button on the password screen carries the id save_changed_email_button.
        activity.findViewById(R.id.save_changed_email_button).performClick();

        // The password stored in AccountManager changes only after the server has answered, hence
        // the poll.
        waitFor(() -> "secondpass2".equals(accounts.getPassword(account)));
        login("ed@example.com", "secondpass2");
        try {
            login("ed@example.com", "firstpass1");
            fail("the old password still works");
        } catch (StratusException expected) {
            assertEquals(StratusErrorCode.INVALID_RESOURCE_OWNER, expected.getStratusErrorCode());
        }
    }

    @Test
    public void changeEmailFromTheProfile() throws Exception {
        Account account = signIn("fay@example.com", "fayspass1");
        // The token from before the change is kept so that a new one can be detected afterwards.
        String oldToken = accounts.peekAuthToken(account, "AuthToken");
        NimbusAccountAuthenticatorActivity activity = open(ChangeEmailFragment.class);
        type(activity, R.id.email_verifiable_text, R.id.verifiable_edittext, "fay@example.org");
        type(activity, R.id.confirm_email_verifiable_text, R.id.verifiable_edittext, "fay@example.org");
        type(activity, R.id.password_widget, R.id.password_edittext, "fayspass1");
        activity.findViewById(R.id.save_changed_email_button).performClick();

        waitFor(() -> "fay@example.org".equals(ProfileSettings.instance.getEmail()));
        // Changing the email must leave a different access token cached on the same account.
        assertNotEquals(oldToken, accounts.peekAuthToken(account, "AuthToken"));
        login("fay@example.org", "fayspass1");

        activity = open(ChangePasswordFragment.class); // the account keeps its first name
        type(activity, R.id.current_password_widget, R.id.password_edittext, "fayspass1");
        type(activity, R.id.new_password_widget, R.id.password_edittext, "faysnew2");
        activity.findViewById(R.id.save_changed_email_button).performClick();
        // The account object from signIn still names the old email, yet it receives the new
        // password.
        waitFor(() -> "faysnew2".equals(accounts.getPassword(account)));
        // 31 days is 31 × 24 × 3,600,000 = 2,678,400,000 ms.
        StratusServer.passTime(31L * 24 * 3600_000L); // both tokens expire: the sync signs in
        performSync(account, extras());
        // Sync stays unpaused only if signing in with the changed email and the stored new
        // password succeeded.
        assertFalse(Nimbus.getInstance().isSyncPaused());
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        Account account = signIn("hal@example.com", "halspass1");
        String expired = accounts.peekAuthToken(account, "AuthToken");
        // Two hours (7,200,000 ms) puts the access token past expiry. getUser still answering,
        // with a different token cached afterwards, shows that the refresh token was used.
        StratusServer.passTime(2 * 3600_000L);
        assertEquals("hal@example.com", ApiClients.createApiForContext(Nimbus.getInstance(), false).getUser().get("email").getAsString());
        assertNotEquals(expired, accounts.peekAuthToken(account, "AuthToken"));
    }

    @Test
    public void aPasswordChangedElsewhereAsksToSignInAgain() throws Exception {
        Account account = signIn("ivy@example.com", "ivyspass1");
        // The server's password changes while AccountManager still holds "ivyspass1".
        ApiClients.createApiForContext(Nimbus.getInstance(), false).requestChangePassword("ivyspass1", "ivysnew2"); // another phone
        // Once both tokens have expired, the sync has to sign in with the outdated stored password
        // and is refused.
        StratusServer.passTime(31L * 24 * 3600_000L);
        AtomicReference<Object> error = new AtomicReference<>();
        // The handler runs on the main looper and keeps the ERR_MSG payload of the SyncError
        // message. An AtomicReference lets the anonymous class write a value that the test reads.
        SyncMessage.SyncError.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                error.set(message.getData().getSerializable("ERR_MSG"));
            }
        });
        performSync(account, extras());
        // The error is an enum constant, so comparing it with == is enough.
        waitFor(() -> error.get() == StratusErrorCode.INVALID_RESOURCE_OWNER);
        // The refused sign-in pauses sync until the user signs in again.
        assertTrue(Nimbus.getInstance().isSyncPaused());

        // The re-auth screen asks only for the password of the existing account.
        NimbusAccountAuthenticatorActivity activity = open(ReAuthFragment.class);
        type(activity, R.id.password_widget, R.id.password_edittext, "ivysnew2");
        activity.findViewById(R.id.reauth_login_button).performClick();
        waitFor(() -> "ivysnew2".equals(accounts.getPassword(account)));
        // A successful re-auth both stores the new password and lifts the pause.
        assertFalse(Nimbus.getInstance().isSyncPaused());
    }

    @Test
    public void removingTheAccountSignsOut() throws Exception {
        Account account = signIn("jo@example.com", "jospass12");
        AtomicReference<Object> signingOut = new AtomicReference<>();
        SyncMessage.UserSigningOut.addHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                signingOut.set(message);
            }
        });
        // The account is removed behind the app's back, as a user would do from the system
        // settings.
        accounts.removeAccountExplicitly(account); // from Android's account settings
        // Starting automatic sync is what the test relies on to make the app notice that the
        // account is gone and sign out.
        SyncManager.getInstance().startAutomaticSync(false);
        waitFor(() -> signingOut.get() != null);
        assertFalse(ProfileSettings.instance.isLoggedIn());
    }

    @Test
    public void theAuthenticatorAnswersARefreshTokenForTheRefreshType() throws Exception {
        ApiClients.getInstance().createUser("Gil", "Ma", "gil@example.com", "gilspass1");
        // TYPE comes from the AndroidHost static import, so the account belongs to the app's
        // authenticator.
        Account account = new Account("gil@example.com", TYPE);
        // The account gets a password but no tokens, so each fetchAuthToken below has to go
        // through the authenticator's own sign-in.
        accounts.addAccountExplicitly(account, "gilspass1", null);
        String access = fetchAuthToken(account, "AuthToken");
        String refresh = fetchAuthToken(account, "RefreshAuthToken");
        // Each token type yields its own token, and the refresh one must be accepted by
        // refreshTokens.
        assertNotEquals(access, refresh);
        assertNotNull(ApiClients.getInstance().refreshTokens(refresh));
    }
}
