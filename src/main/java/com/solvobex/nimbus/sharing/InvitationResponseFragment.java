/*
 * Screen where the user answers a received sharing invitation. Accept and decline share one click
 * handler that records the choice and runs the base class's task, which either accepts or deletes
 * the invitation. On success the parent SharingFragment is told which answer was given; a decline
 * navigates back at once, and an accept shows completed progress and returns after one second.
 * GENERAL_NOT_FOUND gets its own dialog that returns to sharing on dismissal, while other codes go
 * to the superclass handler. Dismissing the normal error dialog resets the selection so the user
 * can choose again.
 */
package com.solvobex.nimbus.sharing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.util.DebouncedClickListener;

import app.profile.settings.Analytics;

public class InvitationResponseFragment extends SharingContactBaseFragment
{
   
    /**
     * True when the last click came from any button other than the negative one; the start,
     * background and success hooks read it to choose accept or decline.
     */
    private boolean mAcceptedInvite;
    
    /**
     * Posts through the positive button so the navigation runs on the UI thread 1000 ms later.
     */
    private void navigateBackAfterDelay ()
    {
        mPositiveBtn.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                navigateBackToSharing();
            }
        }, 1000);
        
    }
    
    /**
     * Stores the binding in the fragment arguments under the "share_binding" key.
     */
    public static InvitationResponseFragment newInstance(ShareBinding shareBinding)
    {
        InvitationResponseFragment fragment = new InvitationResponseFragment();
        Bundle args = new Bundle();
        args.putParcelable("share_binding", shareBinding);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void handleStratusError(StratusException stratusException, StratusErrorCode errorCode)
    {
        if (errorCode == StratusErrorCode.GENERAL_NOT_FOUND)
        {
            if (mSharingFragment != null)
            {
                mSharingFragment.onErrorHandled();
            }

            // Reuses the shared dialog but replaces its dismiss listener, so dismissing navigates
            // back to sharing instead of calling onErrorDialogDismissed.
            AlertDialog dialog = getNewStratusErrorDialog(errorCode);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    navigateBackToSharing();                    
                }
            });
            dialog.setMessage(getResources().getString(R.string.invitiation_already_cancelled_message));
            dialog.setTitle(R.string.sharing_error);
            dialog.show();
            
            // The task is reset here because onErrorDialogDismissed will not run for this dialog.
            setTask(SharingContactBaseFragment.SharingTask.INVITATION_RESPONSE);
        }
        else
        {
            // Any other code is handled by SharingContactBaseFragment.
            super.handleStratusError(stratusException, errorCode);
        }
    }

    @Override
    protected void onBackgroundTaskStart()
    {
        super.onBackgroundTaskStart();
        // Progress text appears only for an accept; a decline gets just the superclass's start
        // handling.
        if (mAcceptedInvite)
        {
            showProgressText();
        }
    }
    
    @Override
    protected void onBackgroundTaskSucceeded()
    {
        // With no parent fragment, nothing is reported and the screen stays where it is.
        if (mSharingFragment != null)
        {
            if (mAcceptedInvite)
            {
                mSharingFragment.onInvitationAccepted(mShareBinding.getGuid());
                showProgressComplete();
                navigateBackAfterDelay();
            }
            else
            {
                mSharingFragment.onInvitationDeclined(mShareBinding.getGuid());
                navigateBackToSharing();
            }
        }
    }

    @Override
    protected void onDoInBackground() throws StratusException
    {
        // A detached fragment has no activity, so the request is skipped and the run ends without
        // an error.
        if (getActivity() != null)
        {
            if (mAcceptedInvite)
            {
                mShareBinding.acceptInvitation(getActivity());
            }
            else
            {
                mShareBinding.deleteInvitation(getActivity());
            }
         
        }        
    }

    @Override
    protected void onErrorDialogDismissed()
    {
        // Clears the selection lock so the buttons start a request again after a failed one.
        mSelectionAlreadyMade = false;
        mAcceptedInvite = false;
        setTask(SharingContactBaseFragment.SharingTask.INVITATION_RESPONSE);
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        Analytics.trackScreen("Invitation Response");
        setTask(SharingContactBaseFragment.SharingTask.INVITATION_RESPONSE);
        
        DebouncedClickListener acceptDeclineClick = new DebouncedClickListener() {

            @Override
            public void onDebounceClick(View view)
            {
                // Only the first press starts a request; the lock stays set until
                // onErrorDialogDismissed clears it.
                if (!mSelectionAlreadyMade)
                {
                    if (mShareBinding != null)
                    {
                        mSelectionAlreadyMade = true;
                        // Any clicked view other than btn_negative counts as accept: the positive
                        // button gives true and the negative one false.
                        mAcceptedInvite = (view.getId() != R.id.btn_negative);
                        Analytics.trackEvent("Sharing", "action", mAcceptedInvite ? "Accept" : "Decline");
                        
                        runBackgroundTask();
                    }
                }
            }
        };
        
        mPositiveBtn.setOnClickListener(acceptDeclineClick);
        mNegativeBtn.setOnClickListener(acceptDeclineClick);
    }
}
