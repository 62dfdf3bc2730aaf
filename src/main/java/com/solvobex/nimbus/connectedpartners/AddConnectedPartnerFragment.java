/*
 * Lets the user type a partner activation code and enroll it. Every text change re-validates the
 * code and enables or disables Activate. A click starts an EnrollTask, which calls
 * ConnectedPartner.enroll off the main thread and hands any StratusException back in a Bundle. On
 * success, or on an error code that is not singled out, the parent ConnectedPartnersFragment is
 * refreshed and this screen is popped after a delay. Recognised errors show a StratusErrorDialog,
 * and dismissing it resets the button. The fragment claims HomeActivity's back-press listener
 * while resumed and when its own child back stack empties, and clears it on destroy.
 */
package com.solvobex.nimbus.connectedpartners;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.help.TroubleshootingFragment;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.sharing.FancyButton;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.KeyboardHideFocusListener;
import com.solvobex.nimbus.util.NimbusLog;

import app.profile.settings.Analytics;
import app.dialog.StratusErrorDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddConnectedPartnerFragment extends NimbusBaseFragment implements TextWatcher, HomeActivity.OnBackPressedListener, FragmentManager.OnBackStackChangedListener, ActionBarHost {
    public static final String TAG = AddConnectedPartnerFragment.class.getName();

    private FancyButton activateButton;
    private EditText activationCodeInput;
    private TextView needHelpText;
    private StratusErrorDialog errorDialog;


    /**
     * Captured on the main thread at click time and read by EnrollTask on its background thread.
     */
    private String activationCode = "";
    /**
     * Kept so that onDestroy can cancel an enrollment that is still running.
     */
    EnrollTask enrollTask = null;

    /**
     * The four codes for no connectivity, unauthorized, code not found and bad format show a plain
     * error dialog. A provider-in-use conflict builds a ConnectedPartner from the exception's
     * conflict object and names it in the message. Any other code goes the same way as success.
     */
    private void handleStratusError(StratusException exception, StratusErrorCode error) {
        if (error == StratusErrorCode.NO_CONNECTIVITY || error == StratusErrorCode.GENERAL_UNAUTHORIZED
                || error == StratusErrorCode.CARE_ENROLLMENT_ENROLLMENT_CODE_NOT_FOUND || error == StratusErrorCode.CARE_ENROLLMENT_ENROLLMENT_CODE_INVALID_FORMAT) {
            showStratusErrorDialog(error);
        } else if (error == StratusErrorCode.CARE_ENROLLMENT_CARE_PROVIDER_IN_USE) {
            JsonObject conflictMember = exception.getConflictObject();
            ConnectedPartner existingConnectedPartner = new ConnectedPartner(conflictMember);
            errorDialog = getNewStratusErrorDialog(error);
            String previouslyEnrolledText = existingConnectedPartner.isActive() ? getString(R.string.already_enrolled_and_active_message, existingConnectedPartner.getName()) :
                    getString(R.string.previously_enrolled_message, existingConnectedPartner.getName());

            // Replaces every ".." in the formatted text, for example where an inserted name ending
            // in a period meets a period in the message.
            previouslyEnrolledText = previouslyEnrolledText.replace("..", ".");

            errorDialog.setMessage(previouslyEnrolledText);
            errorDialog.show();
            // Only an inactive earlier enrollment gets the "previously enrolled" title; an active
            // one keeps the dialog's own title.
            if (!existingConnectedPartner.isActive())
                errorDialog.setTitle(R.string.previously_enrolled);

        } else {
            popFragmentDelayed();
        }
    }

    private void hideKeyboard() {
        // Without an activity there is no window to hide the keyboard from, so this does nothing
        // once the fragment is detached.
        if (getActivity() != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(activationCodeInput.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        // Runs 500 ms later on the input's handler; the activity check inside covers the fragment
        // being detached during that wait.
        this.activationCodeInput.postDelayed(new Runnable() {
            public void run() {
                activationCodeInput.requestFocusFromTouch();
                if (getActivity() == null) {
                    return;
                }
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(activationCodeInput, 1);
            }
        }, 500L);
    }

    /**
     * The \A and \z anchors require the whole trimmed text to match. For example, "AB12CD" and "
     * AB12CD " pass, while "ab12cd" (lowercase) and "AB12C" (five characters) fail.
     */
    private boolean isCodeValid() {
        // Must be six or more UPPERCASE alphanumeric characters
        String enteredCode = activationCodeInput.getText().toString().trim();
        Pattern r = Pattern.compile("\\A[A-Z0-9]{6,}\\z");
        Matcher m = r.matcher(enteredCode);
        return m.matches() && enteredCode.length() >= 6;
    }
    public static AddConnectedPartnerFragment newInstance() {
        return new AddConnectedPartnerFragment();
    }


    private void popFragmentDelayed() {
        // After 1.5 s, refreshes and pops only if the parent is still attached. The parent must be
        // a ConnectedPartnersFragment, or the cast throws.
        activateButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() != null && getParentFragment().isAdded()) {

                    ((ConnectedPartnersFragment) getParentFragment()).refreshFromParent();
                    getParentFragment().getChildFragmentManager().popBackStack();
                }
            }
        }, 1500L);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, so clearing or mistyping the code disables Activate again.
        if (isCodeValid())
            activateButton.setEnabled(true);
        else
            activateButton.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    StratusErrorDialog getNewStratusErrorDialog(StratusErrorCode error) {
        // While a dialog is showing it is returned unchanged, still holding its earlier error
        // code. Otherwise any stale dialog is cancelled and a fresh one is built for this error.
        if (errorDialog == null || !errorDialog.isShowing()) {
            if (errorDialog != null)
                errorDialog.cancel();

            errorDialog = new StratusErrorDialog(getActivity(), error);
            // Dismissing the dialog undoes the button state that onPostExecute set (text cleared,
            // image shown).
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activateButton.setText(R.string.activate);
                    activateButton.hideProgress();
                    activateButton.hideImageView();
                }
            });
        }
        return errorDialog;
    }

    void initializeActionBar() {
        // The host must be an AppCompatActivity with a support action bar, or this throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_sync);
        TextView cancelText = (TextView) getView(R.id.ab_text_cancel);
        TextView backText = (TextView) getView(R.id.ab_text_back_button);
        TextView actionBarTitle = (TextView) getView(R.id.text_actionbar_title);
        // The shared custom bar shows Back and hides Cancel for this screen.
        cancelText.setVisibility(View.GONE);
        backText.setVisibility(View.VISIBLE);
        actionBarTitle.setText(getString(R.string.new_partner_title));
        backText.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onDebounceClick(View v) {
                hideKeyboard();
                // Pops one entry from the parent's child back stack, the same step onBackPressed
                // takes.
                getParentFragment().getChildFragmentManager().popBackStack();
            }
        });
    }

    void startEnrollment() {
        enrollTask = new EnrollTask();
        enrollTask.execute();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    @Override
    public void onBackStackChanged() {
        // The only child transaction this fragment adds is the troubleshooting screen. A count of
        // 0 means that screen has been popped, so the action bar and back handling return to this
        // fragment.
        int count = getChildFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            if (isAdded()) {
                initializeActionBar();
                // The back listener is claimed only while resumed, so a hidden fragment does not
                // take back presses.
                if (isResumed()) {
                    HomeActivity.setOnBackPressedListener(this);

                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_connected_partner, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background call, and AsyncTask then skips onPostExecute,
        // so no views are touched after destroy.
        if (enrollTask != null && !enrollTask.isCancelled()) {
            enrollTask.cancel(true);
        }
        // Clears the static listener so HomeActivity keeps no reference to this destroyed
        // fragment.
        HomeActivity.setOnBackPressedListener(null);

    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity.setOnBackPressedListener(this);

        showKeyboard();

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Analytics.trackScreen("Add Connected Partner");
        activateButton = (FancyButton) view.findViewById(R.id.btn_activate);

        activateButton.setText(R.string.activate);

        activationCodeInput = (EditText) view.findViewById(R.id.input_activation_code);
        activationCodeInput.addTextChangedListener(this);
        activationCodeInput.setOnFocusChangeListener(new KeyboardHideFocusListener());


        activationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done clicks Activate only when the code is already valid. Both Done and Next
                // return true, so the IME does no further action of its own.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (activateButton.isEnabled())
                        activateButton.performClick();
                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        activateButton.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onDebounceClick(View view) {
                // The trimmed code is stored before the task starts, so the background call sees
                // the exact value that was validated.
                activationCode = activationCodeInput.getText().toString().trim();
                hideKeyboard();
                activateButton.setEnabled(false);
                startEnrollment();
            }
        });

        // Starts disabled, because the empty input cannot pass isCodeValid.
        activateButton.setEnabled(false);

        initializeActionBar();
        needHelpText = (TextView) view.findViewById(R.id.text_add_connected_partners_need_help);
        needHelpText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view) {
                DateUtils.markRefreshTime();
                hideKeyboard();
                TroubleshootingFragment fragment = TroubleshootingFragment.newInstance(getString(R.string.connected_partners_title));
                // The transaction is added on this fragment's own child manager, whose back stack
                // onBackStackChanged watches.
                FragmentTransaction fragmentTransaction = Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(), R.animator.slide_in_from_right, R.animator.slide_out_to_right, 0, R.animator.slide_out_to_right);
                fragmentTransaction.add(R.id.add_connected_partner_root, fragment, TroubleshootingFragment.TAG);
                fragmentTransaction.addToBackStack(TroubleshootingFragment.TAG);
                fragmentTransaction.commit();
                Analytics.trackScreen("Troubleshooting");
            }
        });


    }

    @Override
    public void setActionBarContent() {
        initializeActionBar();
        HomeActivity.setOnBackPressedListener(this);
    }

    void showStratusErrorDialog(StratusErrorCode error) {
        // May reuse a dialog that is already showing rather than create one for this error.
        errorDialog = getNewStratusErrorDialog(error);
        errorDialog.show();
    }

    private class EnrollTask extends AsyncTask<Void, Void, Bundle> {
        @Override
        protected Bundle doInBackground(Void... params) {
            // Null means the enrollment succeeded; otherwise the Bundle carries both the exception
            // and its error code.
            Bundle bundleErrorObj = null;
            try {
                ConnectedPartner.enroll(getActivity(), activationCode);
            } catch (StratusException e) {
                NimbusLog.log("Nimbus", "Stratus Error for Connected Partners Request: " + e.getStratusErrorCode().name());
                bundleErrorObj = new Bundle();
                bundleErrorObj.putSerializable("Stratus_Exception", e);
                bundleErrorObj.putSerializable("error", e.getStratusErrorCode());
            }
            return bundleErrorObj;
        }

        @Override
        protected void onPostExecute(Bundle bundleErrorObj) {
            super.onPostExecute(bundleErrorObj);
            // The task can finish after the fragment has left its activity, so the views are
            // touched only while it is added.
            if (AddConnectedPartnerFragment.this.isAdded()) {
                activateButton.setText(0);
                activateButton.showImageView();
                if (bundleErrorObj != null && bundleErrorObj.containsKey("Stratus_Exception")) {
                    StratusException e = (StratusException) bundleErrorObj.get("Stratus_Exception");
                    StratusErrorCode error = (StratusErrorCode) bundleErrorObj.get("error");
                    // A missing code becomes NONE. NONE matches no branch in handleStratusError,
                    // so it ends in popFragmentDelayed just like success.
                    if (error == null)
                        error = StratusErrorCode.NONE;
                    handleStratusError(e, error);
                    // Re-enables what onPreExecute disabled so the user can retry; the button is
                    // enabled even before the text is checked again.
                    activateButton.setEnabled(true);
                    activationCodeInput.setEnabled(true);
                    needHelpText.setEnabled(true);
                } else {
                    // Call method delayed
                    popFragmentDelayed();
                }
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Locks the button, the input and the help link for the whole request, so no second
            // enrollment or navigation can start meanwhile.
            activateButton.setEnabled(false);
            activateButton.setText(R.string.activating);
            activateButton.showProgress();
            activationCodeInput.setEnabled(false);
            needHelpText.setEnabled(false);
        }

    }

}
