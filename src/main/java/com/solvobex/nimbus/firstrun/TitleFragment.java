/*
 * Shows the first-run title screen and sends its continue button to the next step: the country
 * picker when more than one country is supported, otherwise the gender picker. When the build
 * supports the log-in service, a log-in link starts the account manager's add-account flow on a
 * background thread. A receiver registered in initializeListeners finishes the hosting activity
 * when the log-in broadcast arrives, and onDestroy unregisters it.
 */
package com.solvobex.nimbus.firstrun;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.views.SignInFragment;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.BuildConfigProperties;

import java.io.IOException;

public class TitleFragment extends NimbusBaseFragment
{
    private Button continueButton;
    /**
     * Finishes the hosting activity on the log-in broadcast; the null check skips this when the
     * fragment is no longer attached.
     */
    private final BroadcastReceiver logInReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (TitleFragment.this.getActivity() != null)
            {
                TitleFragment.this.getActivity().finish();
            }
        }
    };

    private void initializeListeners()
    {
        this.continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TitleFragment.this.onContinue();
            }
        });
        IntentFilter intentFilter = new IntentFilter("com.solvobex.nimbus.ACTION_LOG_IN_STRATUS");
        // Registered on the activity with RECEIVER_NOT_EXPORTED, so broadcasts from other apps are
        // not delivered; onDestroy must unregister it.
        getActivity().registerReceiver(this.logInReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void initializeUI(View view)
    {
        RelativeLayout loginLayout = (RelativeLayout) view.findViewById(R.id.layout_login);
        TextView loginText = (TextView) loginLayout.findViewById(R.id.text_login);
        this.continueButton = (Button) view.findViewById(R.id.button_first_run_continue);
        // Only this branch attaches the click handler, and the early return keeps the log-in row
        // shown.
        if (BuildConfigProperties.getInstance().isStratusSupported())
        {
            loginText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    TitleFragment.this.startAddAccount();
                }
            });
            return;
        }
        // The log-in row is hidden when that service is not supported.
        loginLayout.setVisibility(View.GONE);
    }

    private void showCountryPicker()
    {
        CountryPickerFragment fragment = CountryPickerFragment.newInstance(true);
        // Uses a plain commit, unlike showGenderPicker, which allows state loss. Both replace into
        // the first-run frame and add to the back stack, so back returns to the title.
        Nimbus.getInstance().beginAnimatedTransaction(getActivity().getSupportFragmentManager(), R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).replace(R.id.content_frame_first_run, fragment, CountryPickerFragment.class.getName()).addToBackStack(null).commit();
    }

    private void showGenderPicker()
    {
        GenderPickerFragment fragment = new GenderPickerFragment();
        Nimbus.getInstance().beginAnimatedTransaction(getActivity().getSupportFragmentManager(), R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_left, R.animator.slide_out_to_right).replace(R.id.content_frame_first_run, fragment, GenderPickerFragment.class.getName()).addToBackStack(null).commitAllowingStateLoss();
    }

    private void onContinue()
    {
        boolean notSetCountry = true;
        String[] supportedCountries = BuildConfigProperties.getInstance().getSupportedCountries();
        // With no list or only one country there is nothing to choose, so the country step is
        // skipped. For example, one supported country goes straight to the gender picker.
        if (supportedCountries == null || supportedCountries.length <= 1)
        {
            notSetCountry = false;
        }
        if (notSetCountry)
        {
            showCountryPicker();
        }
        else
        {
            showGenderPicker();
        }
    }

    private void startAddAccount()
    {
        AccountManager accountManager = AccountManager.get(getActivity().getBaseContext());
        Bundle options = new Bundle();
        options.putString("ACCOUNT_FRAGMENT", SignInFragment.class.getName());
        options.putBoolean("FROM_PROFILE_LANDING", true);
        // No activity is passed, so the account manager does not open the sign-in screen itself;
        // the result bundle carries an intent to start instead. The options name the sign-in
        // fragment and set FROM_PROFILE_LANDING.
        final AccountManagerFuture<Bundle> future = accountManager.addAccount("com.solvobex.nimbus", "AuthToken", null, options, null, null, null);
        // getResult blocks until the account manager answers, so it runs off the main thread.
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = null;
                try
                {
                    Bundle result = (Bundle) future.getResult();
                    if (result == null)
                    {
                        Log.e("Nimbus", "Failed to add account - AccountManagerFuture contained a null bundle");
                    }
                    else
                    {
                        intent = (Intent) result.get("intent");
                    }
                }
                catch (OperationCanceledException | IOException | AuthenticatorException e)
                {
                    // Cancellation and authenticator or I/O failures are only logged. The intent
                    // stays null, which is logged again below, and nothing starts.
                    Log.e("Nimbus", "Failed to add account", e);
                }
                if (intent == null)
                {
                    Log.e("Nimbus", "Failed to add account - AccountManagerFuture contained a null intent");
                }
                else
                {
                    // This runs on a background thread, so the activity is read once and the start
                    // is skipped if the fragment has already detached.
                    Activity activity = TitleFragment.this.getActivity();
                    if (activity != null)
                    {
                        activity.startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_first_run_title, container, false);
    }

    @Override
    public void onDestroy()
    {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when the view was never created; that case is ignored.
        try
        {
            getActivity().unregisterReceiver(this.logInReceiver);
        }
        catch (IllegalArgumentException e) {}
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initializeUI(view);
        initializeListeners();
    }
}
