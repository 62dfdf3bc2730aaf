/*
 * Plays the part of Android's account and sync services for Robolectric tests. bind resolves the
 * service the manifest declares for an action and clears that class's static non-final reference
 * fields. It then creates the service and returns its binder, which the other helpers call as the
 * system would. Authenticator answers arrive through a response stub in an AtomicReference that is
 * read right after the call, so the authenticator must answer before its method returns. Sync
 * requests the app makes are read back from ShadowContentResolver's status and run through the
 * bound sync adapter, while waitFor drives the main looper until an asynchronous result appears.
 */
package com.solvobex.nimbus.authentication;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.database.NimbusDatabaseHelper;
import app.dialog.InputDialog;
import app.profile.settings.AppPreferences;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;

import com.solvobex.nimbus.authentication.views.NimbusAccountAuthenticatorActivity;
import com.solvobex.nimbus.host.StratusServer;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.SyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android's account and sync services do for the app and Robolectric
 * doesn't: binds the services the manifest declares and calls them as Android does.
 */
public final class AndroidHost {
    /**
     * Account type passed to every authenticator call and used to look the app's account up in
     * AccountManager.
     */
    public static final String TYPE = "com.solvobex.nimbus";
    /**
     * Authority under which sync requests are looked up and under which performSync starts the
     * adapter.
     */
    public static final String AUTHORITY = "com.solvobex.nimbus.provider";

    /** A fresh start of the app's process state, and the stand-in server. */
    public static void start() {
        NimbusDatabaseHelper.releaseInstance();
        AppPreferences.clear();
        AppPreferences.loadSettings();
        // Any sync the SyncManager singleton still runs from an earlier test is cancelled before
        // the server starts, so the next test does not begin with work already in flight.
        SyncManager.getInstance().cancelSync(false);
        StratusServer.start();
    }

    /** Runs the main looper, its clock going as fast as the real one, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds, each moving the looper clock 25 ms and sleeping 25 ms of real time,
        // so the wait gives up after about 10 s on both clocks. The condition is checked before
        // each round, so a condition that is already true costs nothing. The real sleep lets
        // background threads move on while posted main-thread work comes due.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a silently shortened wait.
                throw new AssertionError(e);
            }
        }
        // One last idle runs tasks already due, so callbacks posted during the final round are
        // handled before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Binds the service that the manifest declares for the action, in a fresh process state. */
    private static IBinder bind(String action) throws Exception {
        // setPackage limits resolution to services of the app under test.
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(intent, 0);
        // The first matching service is used. If the manifest declares none, get(0) throws
        // IndexOutOfBoundsException.
        Class<?> cls = Class.forName(services.get(0).serviceInfo.name);
        // Only fields declared on the service class itself are cleared, not fields of its
        // superclasses. Primitives and finals are skipped, since setting them to null is
        // impossible or would fail.
        for (Field field : cls.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                    && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // create() runs onCreate before onBind, as the system does before handing out the binder.
        Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
        return service.onBind(intent);
    }

    private static IAccountAuthenticator authenticator() throws Exception {
        // The framework's AbstractAccountAuthenticator checks that the caller holds
        // ACCOUNT_MANAGER before serving a call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        return IAccountAuthenticator.Stub.asInterface(bind(AccountManager.ACTION_AUTHENTICATOR_INTENT));
    }

    /**
     * onError stores an empty Bundle, so callers always find a non-null result whose lookups
     * return null instead of a missing answer.
     */
    private static IAccountAuthenticatorResponse response(AtomicReference<Bundle> result) {
        return new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle bundle) { result.set(bundle); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { result.set(new Bundle()); }
        };
    }

    /** AccountManager.addAccount: asks the authenticator and starts the activity it returns. */
    public static ActivityController<NimbusAccountAuthenticatorActivity> addAccount(Bundle options) throws Exception {
        AtomicReference<Bundle> result = new AtomicReference<>();
        authenticator().addAccount(response(result), TYPE, "AuthToken", null, options);
        // The authenticator is expected to answer addAccount with an Intent under KEY_INTENT; an
        // error leaves an empty bundle and so a null intent here.
        Intent intent = result.get().getParcelable(AccountManager.KEY_INTENT);
        // setup() takes the activity through create, start and resume, so its views are ready for
        // typing.
        return Robolectric.buildActivity(NimbusAccountAuthenticatorActivity.class, intent).setup();
    }

    /** AccountManager.getAuthToken for a token the app hasn't cached: asks the authenticator, caches its answer. */
    public static String fetchAuthToken(Account account, String tokenType) throws Exception {
        AtomicReference<Bundle> result = new AtomicReference<>();
        authenticator().getAuthToken(response(result), account, tokenType, new Bundle());
        String token = result.get().getString(AccountManager.KEY_AUTHTOKEN);
        // Storing the token lets later reads of the cached token find it, as AccountManager does
        // with a token the authenticator returns.
        AccountManager.get(Nimbus.getInstance()).setAuthToken(account, tokenType, token);
        return token;
    }

    public static Account account() {
        Account[] accounts = AccountManager.get(Nimbus.getInstance()).getAccountsByType(TYPE);
        // Returns null both when there is no account of this type and when there is more than one.
        return accounts.length == 1 ? accounts[0] : null;
    }

    /** The extras of the last sync the app asked for, or null. */
    public static Bundle requestedSync(Account account) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        // syncExtras holds the extras of the most recent request, and syncRequests counts the
        // requests.
        return status == null || status.syncRequests == 0 ? null : status.syncExtras;
    }

    /** The sync manager's part: binds the declared sync adapter and runs one sync to its end. */
    public static void performSync(Account account, Bundle extras) throws Exception {
        AtomicReference<SyncResult> finished = new AtomicReference<>();
        // The calling uid is set to SYSTEM_UID only for startSync and restored right after, so
        // later binder calls see the app's own uid again.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter serves the system only
        ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { finished.set(result); }
        }, AUTHORITY, account, extras);
        ShadowBinder.setCallingUid(Process.myUid());
        // startSync returns before the sync ends; onFinished on the context stub signals
        // completion.
        waitFor(() -> finished.get() != null);
        assertFalse("sync failed", finished.get().hasError());
    }

    /** Runs the sync the app asked for last. */
    public static void performRequestedSync(Account account) throws Exception {
        waitFor(() -> requestedSync(account) != null);
        // The extras are copied before reset() clears the status, because after the reset
        // requestedSync returns null.
        Bundle extras = requestedSync(account);
        // Clearing the status makes ShadowSyncHost.isSyncPending report false from here on, so the
        // app sees its request as taken up.
        ShadowContentResolver.reset();
        performSync(account, extras);
    }

    /**
     * Arguments alternate key and value, so extras("a", "1") gives a Bundle with "a" mapped to
     * "1". An odd count throws ArrayIndexOutOfBoundsException when the last key has no value.
     */
    public static Bundle extras(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** Types into the edit text of a field widget (or of the whole screen when widget is 0). */
    public static void type(Activity activity, int widget, int edit, String text) {
        // Searching inside the widget lets the same edit id, repeated in several field widgets,
        // resolve to the right field.
        View root = widget == 0 ? activity.getWindow().getDecorView() : activity.findViewById(widget);
        ((EditText) root.findViewById(edit)).setText(text);
    }

    /** The app's InputDialog on screen: types the text and presses its positive button. */
    public static void confirmInputDialog(FragmentActivity activity, String text) {
        // The dialog may be shown only after posted work runs, so the looper is driven until the
        // fragment's dialog exists.
        waitFor(() -> inputDialog(activity) != null);
        AlertDialog dialog = (AlertDialog) inputDialog(activity).getDialog();
        // A null text leaves what the dialog already holds and only confirms it.
        if (text != null) {
            editIn(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first InputDialog fragment whose dialog has been created, or null.
     */
    private static DialogFragment inputDialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InputDialog && ((DialogFragment) f).getDialog() != null) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private static EditText editIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs in through the sign-in screen as a user of the stand-in server (registered first when new). */
    public static Account signIn(String email, String password) throws Exception {
        try {
            // Any StratusException from registration is ignored, so a user who already exists on
            // the server goes straight to sign-in.
            ApiClients.getInstance().createUser("Ann", "Lee", email, password);
        } catch (StratusException alreadyThere) {
        }
        NimbusAccountAuthenticatorActivity activity = addAccount(new Bundle()).get();
        type(activity, R.id.user_name_verifiable_text, R.id.verifiable_edittext, email);
        type(activity, R.id.user_pass_verifiable_text, R.id.password_edittext, password);
        activity.findViewById(R.id.button_signin_sign_in).performClick();
        // Done when exactly one account of the type exists and the sign-in activity has begun
        // finishing.
        waitFor(() -> account() != null && activity.isFinishing());
        return account();
    }

    public static boolean fullSync(Bundle extras) {
        // True only when extras are present and both FULL_SYNC and SYNC_EXTRAS_MANUAL are set to
        // true.
        return extras != null && extras.getBoolean("FULL_SYNC", false) && extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
    }
}
