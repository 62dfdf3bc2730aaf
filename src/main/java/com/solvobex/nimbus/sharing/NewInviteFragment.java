/*
 * Screen for inviting someone by email. The invite button is enabled only while
 * PasswordUtils.isValidEmail accepts the field text, and a press stores the trimmed address and
 * runs the base class's task to send the invitation. While the request runs, the button shows
 * progress and the field is locked; both are restored when it completes. Success shows a
 * non-cancelable message dialog whose single button reports the address to the parent
 * SharingFragment and navigates back. Errors pick a dialog by code, and SHARE_BINDING_IN_USE is
 * worded from the conflict payload's state. The keyboard opens on resume and is hidden on cancel,
 * back and invite.
 */
package com.solvobex.nimbus.sharing;

import android.app.AlertDialog;
import android.content.Context;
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

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.PasswordUtils;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.KeyboardHideFocusListener;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import app.dialog.MessageDialog;
import app.profile.settings.Analytics;

public class NewInviteFragment extends InvitationBaseFragment implements TextWatcher
{
    public static final String TAG = NewInviteFragment.class.getName();
    
    /**
     * Trimmed address captured at the invite click. The request and the success and error messages
     * use it, so later edits to the field don't change them.
     */
    private String mRecipientEmail = "";
    private FancyButton mBtnInvite;
    private EditText mInputEmail;

    
    /**
     * Hides the soft keyboard for the email field's window; does nothing once the fragment has no
     * activity.
     */
    private void hideKeyboard ()
    {
        if (getActivity() != null)
        {
            InputMethodManager inputMethodManager = 
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mInputEmail.getWindowToken(), 0);
        }
    }
    
    public static NewInviteFragment newInstance()
    {
        return new NewInviteFragment();
    }
    
    /**
     * After 500 ms, focuses the email field and requests the keyboard with SHOW_IMPLICIT. If the
     * fragment lost its activity during the delay, only the focus request happens.
     */
    private void showKeyboard ()
    {
        mInputEmail.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                mInputEmail.requestFocusFromTouch();
                if (getActivity() == null)
                {
                    return;
                }
                InputMethodManager lInputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                lInputMethodManager.showSoftInput(mInputEmail, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }
    
    /**
     * Checks the raw field text; the address actually sent is trimmed later, in the click handler.
     */
    private boolean validateUserInput ()
    {
        String email = mInputEmail.getText().toString();
        
        return PasswordUtils.isValidEmail(email);
    }

    /**
     * Runs after every edit, so the button's enabled state follows the current text; typing the
     * last character of a valid address enables it.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        if (validateUserInput())
        {
            mBtnInvite.setEnabled(true);
        }
        else
        {
            mBtnInvite.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Chooses the dialog from the error code. A null code would throw at the switch, which the
     * base task prevents by substituting NONE.
     */
    @Override
    protected void handleStratusError(StratusException stratusException, StratusErrorCode errorCode)
    {
        switch (errorCode)
        {
            case NO_CONNECTIVITY:
            case SHARE_BINDING_WATCHER_EMAIL_INVALID_FORMAT:
            case SHARE_BINDING_SELF_REFERENCE:
            {
                showStratusErrorDialog(errorCode);
                break;
            }
            case SHARE_BINDING_IN_USE:
            {
                boolean alreadyInvolved = false;
                
                // The conflict payload's "state" decides the wording: "sharing", in any letter
                // case, picks the already-sharing message. A missing, JSON-null or other state
                // picks the already-invited message.
                JsonObject payload = stratusException.getConflictObject();
                if (payload.has("state") 
                        && payload.get("state") != JsonNull.INSTANCE)
                {
                    String state = payload.get("state").getAsString();
                    alreadyInvolved = state.equalsIgnoreCase("sharing");
                }
                
                int msgResId = alreadyInvolved ? R.string.binding_in_use_error_already_sharing : R.string.binding_in_use_error_already_invited;
                
                AlertDialog dialog = getNewStratusErrorDialog(errorCode);
                // Both in-use messages are formatted with the trimmed recipient address.
                dialog.setMessage(getResources().getString(msgResId, mRecipientEmail));
                dialog.show();
                break;
            }
            // Every other error code is shown to the user as an error.
            default:
            {
                showStratusErrorDialog(errorCode);
                break;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    /**
     * Overrides the base action bar with the sync layout, whose title is set to the share string
     * and whose cancel text hides the keyboard before popping back to sharing.
     */
    @Override
    void initializeActionBar()
    {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);        
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_sync);

        TextView txtCancel = (TextView) getView(R.id.ab_text_cancel);
        ((TextView)getView(R.id.text_actionbar_title)).setText(getString(R.string.share));
        
        txtCancel.setOnClickListener(new DebouncedClickListener() {
              @Override
            public void onDebounceClick(View v)
              {
                  hideKeyboard();
                  navigateBackToSharing();
              }        
        });
    }
    
    /**
     * Hides the keyboard first, then lets the base class pop the sharing back stack.
     */
    @Override
    public void onBackPressed()
    {
        hideKeyboard();
        super.onBackPressed();
    }
    
    /**
     * Restores the button and field after every run, success or failure, so the user can retry;
     * the error or success hook runs after this one.
     */
    @Override
    protected void onBackgroundTaskCompleted()
    {
        mBtnInvite.setText(0);
        mBtnInvite.hideProgress();
        mBtnInvite.showImageView();
        mBtnInvite.setEnabled(true);
        mInputEmail.setEnabled(true);
    }

    /**
     * Disables the button and field before the request so no second invite can start while one is
     * running.
     */
    @Override
    protected void onBackgroundTaskStart()
    {
        mBtnInvite.setEnabled(false);
        mBtnInvite.setText(R.string.sending_invite);
        mBtnInvite.showProgress();
        mInputEmail.setEnabled(false);
    }

    /**
     * Uses a non-cancelable dialog with only a positive button, so the user has to confirm before
     * leaving this screen.
     */
    @Override
    protected void onBackgroundTaskSucceeded()
    {
        MessageDialog dialog = new MessageDialog();
        dialog.setMessage(getResources().getString(
                R.string.invitation_sent_message, mRecipientEmail));
        dialog.setTitleEnabled(true);
        dialog.setTitleResId(R.string.invitation_sent_title);
        dialog.setCancelable(false);
        dialog.setNegativeVisible(false);

        dialog.setPositiveListener(new DebouncedClickListener()
        {
            @Override
            public void onDebounceClick(View v)
            {
                if (mSharingFragment != null)
                {
                    // Reports the field's current, untrimmed text rather than mRecipientEmail.
                    mSharingFragment.onInvitationSent(mInputEmail.getText().toString());
                }

                navigateBackToSharing();
            }
        });

        // Shown through the child fragment manager, so the dialog belongs to this fragment.
        dialog.show(getChildFragmentManager(), "InvitationSentDialog");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_new_invite, container, false);
    }

    @Override
    protected void onDoInBackground() throws StratusException
    {
        // Runs on the AsyncTask worker thread and sends to the address captured at click time.
        ShareBinding.sendInvitation(getActivity(), mRecipientEmail);
    }
    
    @Override
    protected void onErrorDialogDismissed()
    {
        // Resets the button label after an error dialog closes; onBackgroundTaskCompleted has
        // already re-enabled the button.
        mBtnInvite.setText(R.string.invite);
        mBtnInvite.hideImageView();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        showKeyboard();
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) 
    {
    	super.onViewCreated(view, savedInstanceState);
    	
        Analytics.trackScreen("New Invitation");
        
        mBtnInvite = (FancyButton) view.findViewById(R.id.btn_invite);
        mInputEmail = (EditText) view.findViewById(R.id.invite_destination_email);
        // Registers this fragment as the text watcher, so afterTextChanged re-validates on each
        // edit.
        mInputEmail.addTextChangedListener(this);
        mInputEmail.setOnFocusChangeListener(new KeyboardHideFocusListener());
        mInputEmail.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard's Done acts like pressing Invite, but only when the current text
                // has enabled the button; Done is consumed either way.
                if (actionId == EditorInfo.IME_ACTION_DONE)     
                {
                    if (mBtnInvite.isEnabled())
                    {
                        mBtnInvite.performClick();
                    }
                    return true;
                }
                else if (actionId == EditorInfo.IME_ACTION_NEXT)
                {
                    // Next only hides the keyboard and is consumed.
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        mBtnInvite.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onDebounceClick(View view) {
                // Address is trimmed and captured before the task starts, so the background work
                // and the messages all use this value.
                mRecipientEmail = mInputEmail.getText().toString().trim();
                hideKeyboard();
                Analytics.trackEvent("Sharing", "action", "Invite");
                runBackgroundTask();
            }
        });
        // Button starts disabled until a valid address is typed; the action bar is set up last,
        // after the views are bound.
        mBtnInvite.setText(R.string.invite);
        mBtnInvite.setEnabled(false);
        initializeActionBar();
    }
}
