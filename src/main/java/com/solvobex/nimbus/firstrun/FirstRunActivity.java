/*
 * Starts the first-run setup flow. It refuses a non-https server URL and decides from login and
 * account state whether to go straight to HomeActivity. Otherwise it wipes data if asked and shows
 * TitleFragment as the first step. Step fragments store their answers as strings in a shared
 * Bundle through putStringSetting and read them back with getStringSetting or getIntSetting.
 * saveProfileAsync writes those answers into a new Weight record and ProfileSettings on a
 * background thread, then finishes the activity.
 */
package com.solvobex.nimbus.firstrun;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.NimbusConfig;
import com.solvobex.nimbus.card.models.Weight;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.notifications.ReminderScheduler;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusPermissionActivity;
import com.solvobex.nimbus.sync.ThreadedSyncManager;
import com.solvobex.nimbus.util.GlucoseUnits;

import java.util.Calendar;
import java.util.TimeZone;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;

public class FirstRunActivity extends NimbusPermissionActivity {

    /**
     * When true, onCreate goes home even if checkSessionState returns false.
     */
    private static boolean skipSetup = false;

    /**
     * Holds each step's answer as a string under keys such as "gender", "birth_year", "weight",
     * "height" and "country".
     */
    private final Bundle answers = new Bundle();
    private int sdkVersion = Build.VERSION.SDK_INT;

    private void checkOSVersion() {
        // The warning appears for SDK levels below 28 or above 34, e.g. 27 or 35, and not for 28
        // through 34; ProfileSettings must also report isSupported.
        if ((sdkVersion > 34) || (sdkVersion < 28)) {
            if (ProfileSettings.instance.isSupported()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.untested_configuration_warning, Build.VERSION.RELEASE));
                builder.setTitle(R.string.warning);
                // Not cancelable, so OK is the only way out, and it also stores the warning flag as false.
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    ProfileSettings.instance.setUntestedOsWarning(false);
                    dialog.dismiss();
                });

                builder.show();
            }
        }
    }

    private void clearUserData() {
        // Resets sign-in state, API clients and scheduled reminders before the stored databases
        // are removed.
        ThreadedSyncManager.INSTANCE.restartIfTerminated();
        ProfileSettings.instance.setLoggedIn(false);
        ProfileSettings.instance.resetNotifications();
        ApiClients.initialize();
        ReminderScheduler.getInstance().cancelAll();

        NimbusDatabaseHelper nimbusInstance = NimbusDatabaseHelper.getInstance();
        nimbusInstance.deleteDatabase(Nimbus.getInstance());
        ModulesDatabaseHelper modulesInstance = ModulesDatabaseHelper.getInstance();
        modulesInstance.deleteDatabase(Nimbus.getInstance());
        // The helpers are released only after deleteDatabase, since both deletions go through the
        // held instances.
        NimbusDatabaseHelper.releaseInstance();
        ModulesDatabaseHelper.releaseInstance();
    }

    /**
     * Returns true when the user can go straight to home. With a single account that is always
     * true; otherwise false if the user was logged in (data is wiped first), or else whatever the
     * first-run branch set.
     */
    private boolean checkSessionState() {
        // Stays false unless first run is already complete; the branch for a user without a single
        // account returns it when the user is not logged in.
        boolean logout = false;

        if (!ProfileSettings.instance.isFirstRunComplete()) {
            AccountManager am = AccountManager.get(getBaseContext());
            // Only the first account of this type is removed, and login state, notifications and
            // API clients are reset with it.
            Account[] accountsByType = am.getAccountsByType("com.solvobex.nimbus");
            if (accountsByType.length > 0) {
                Account account = accountsByType[0];
                am.removeAccount(account, null, null, null);

                ProfileSettings.instance.setLoggedIn(false);
                ProfileSettings.instance.resetNotifications();
                ApiClients.initialize();
            }
        } else {
            logout = true;
        }

        // A user with a single account goes home right away, whatever happened above.
        if (!(ProfileSettings.instance.hasSingleAccount(getBaseContext()))) {
            if (ProfileSettings.instance.isLoggedIn()) {
                clearUserData();
                return false;
            }
            return logout;
        } else return true;
    }

    private void goToHome() {
        Intent goToHome = new Intent(FirstRunActivity.this, HomeActivity.class);
        startActivity(goToHome);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_run);

        // A non-https URL shows a toast, calls finish and returns, so the steps below do not
        // run.
        if (!NimbusConfig.getInstance().getUrl().startsWith("https")) {
            Toast insecureAlert = Toast.makeText(getBaseContext(), getString(R.string.unsecure_message), Toast.LENGTH_LONG);
            insecureAlert.show();
            finish();
            return;
        }

        // Runs on every start past the URL check, before deciding whether to show setup.
        ProfileSettings.instance.resetMealTimes();
        ReminderScheduler.createNotificationChannels();

        // Example: with first run incomplete, no single account and no login, checkSessionState
        // returns false, so setup runs; a logged-in user in the same case is wiped first and also
        // gets setup.
        if (!checkSessionState() && !skipSetup) {
            ProfileSettings.instance.setCurrentTimeZone(TimeZone.getDefault().getID());

            Intent intent = getIntent();
            // Callers can pass "wipe_data" to clear local data before setup starts; it defaults to
            // false.
            boolean wipeData = intent.getBooleanExtra("wipe_data", false);
            if (wipeData) {
                clearUserData();
            }

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            // No back-stack entry, so TitleFragment is the root step of the flow.
            transaction.replace(R.id.content_frame_first_run, new TitleFragment());
            transaction.commit();

            // The OS warning dialog is shown only on the setup path, on top of the first step.
            checkOSVersion();
        } else {
            goToHome();
        }
    }

    public int getIntSetting(String key, int defaultValue) {
        // The default is formatted to a string and parsed back, so getIntSetting("birth_year", -1)
        // with no answer returns -1; a stored non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(answers.getString(key, String.valueOf(defaultValue)));
    }

    public String getStringSetting(String key, String defaultValue) {
        return answers.getString(key, defaultValue);
    }

    public final void putStringSetting(String key, String value) {
        answers.putString(key, value);
    }

    private class WeightSaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Needs a "weight" answer, since Float.parseFloat throws on a null or non-numeric
            // string.
            float valueKg = Float.parseFloat(answers.getString("weight"));
            Calendar calendar = Calendar.getInstance();
            String timeZoneId = calendar.getTimeZone().getID();
            // The new reading is stamped with the current time and the default time zone's ID.
            Weight weightObject = new Weight(valueKg, System.currentTimeMillis(), timeZoneId, "");
            weightObject.saveNewAndSyncChanges();

            Weight.forceUpdateGlobalMinMax(false);

            ProfileSettings.instance.setCountry(answers.getString("country"));
            ProfileSettings.instance.setCurrentWeight(valueKg);
            ProfileSettings.instance.setGender(answers.getString("gender"), false);
            ProfileSettings.instance.setBirthYear(answers.getString("birth_year"), false);

            // Height is parsed through GlucoseUnits.parseNumber and passed on as a float.
            float valueCm = GlucoseUnits.parseNumber(answers.getString("height")).floatValue();
            ProfileSettings.instance.setHeightInUnits(valueCm, false);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // finish runs on the main thread once every setting above has been written.
            finish();
        }
    }

    public final void saveProfileAsync() {
        // Each call starts a new task, and the activity closes when that task completes.
        new WeightSaveTask().execute();
    }
}
