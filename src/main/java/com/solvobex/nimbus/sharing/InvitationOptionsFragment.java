/*
 * Runs the options screen for a pending sharing invitation, on top of the base contact-sharing
 * fragment whose binding, buttons, flags and task hooks it uses. A tap on the positive button
 * marks the choice as made, sets the resend flag and starts the background task. The background
 * step then resends the invitation, or deletes it when the flag is false. On success the same flag
 * picks the outcome: a confirmation dialog for a resend, or a cancel callback and a return to the
 * sharing screen for a delete. A not-found error gets its own dialog that also leads back to
 * sharing.
 */
package com.solvobex.nimbus.sharing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.profile.settings.Analytics;
import app.dialog.MessageDialog;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.util.DebouncedClickListener;

public class InvitationOptionsFragment extends SharingContactBaseFragment {
    /**
     * True once the user chose to resend; false selects the delete path in both the background and
     * success hooks. It is cleared only when an error dialog is dismissed.
     */
    private boolean mInvitationResent;

    @Override
    protected void handleStratusError(final StratusException stratusException, StratusErrorCode errCode) {
        // A not-found error is shown with the already-declined message instead of the base
        // handling, and dismissing that dialog leaves this screen.
        if (errCode == StratusErrorCode.GENERAL_NOT_FOUND) {
            if (mSharingFragment != null) {
                mSharingFragment.onErrorHandled();
            }
            setTask(SharingTask.INVITATION_OPTIONS);
            AlertDialog stratusErrorDialog = getNewStratusErrorDialog(errCode);
            stratusErrorDialog.setMessage(getResources().getString(R.string.invitiation_already_declined_message));
            stratusErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    navigateBackToSharing();
                }
            });
            stratusErrorDialog.show();
        } else {
            super.handleStratusError(stratusException, errCode);
        }
    }

    @Override
    protected void onBackgroundTaskStart() {
        super.onBackgroundTaskStart();

        // Progress text is shown only for a resend; a delete runs without it.
        if (mInvitationResent) {
            showProgressText();
        }
    }

    @Override
    protected void onBackgroundTaskSucceeded() {
        // Returns early once the parent sharing fragment or the activity is gone, so neither
        // branch touches a detached screen.
        if (mSharingFragment == null || getActivity() == null) {
            return;
        }

        if (mInvitationResent) {
            showProgressComplete();
            MessageDialog dialog = new MessageDialog();
            // The email is trimmed for the message text, while the callback below receives the
            // field text as typed.
            String email = mEmailTxt.getText().toString().trim();
            dialog.setMessage(getResources().getString(R.string.invitation_sent_message, email));
            dialog.setTitleResId(R.string.invitation_sent_title);
            // Not cancelable, so the only way out is the positive button, which reports the sent
            // invitation and goes back to sharing.
            dialog.setCancelable(false);
            dialog.setPositiveListener(new DebouncedClickListener() {
                @Override
                public void onDebounceClick(View v) {
                    if (mSharingFragment != null) {
                       mSharingFragment.onInvitationSent(mEmailTxt.getText().toString());
                    }
                    InvitationOptionsFragment.this.navigateBackToSharing();
                }
            });
            dialog.show(getChildFragmentManager(), "InvitationSentDialog");
        } else {
            mSharingFragment.onInvitationCancelled(mShareBinding.getWatcherEmail());
            navigateBackToSharing();
        }
    }

    @Override
    protected void onDoInBackground() throws StratusException {
        // With no activity attached, neither the resend nor the delete call is made.
        if (getActivity() != null) {
            if (mInvitationResent) {
                mShareBinding.resendInvitation(getActivity(), mShareBinding.getGuid());
            } else {
                mShareBinding.deleteInvitation(getActivity());
            }
        }
    }

    @Override
    protected void onErrorDialogDismissed() {
        // Clears both flags so a new tap can start another resend after a failed attempt.
        mSelectionAlreadyMade = false;
        mInvitationResent = false;
        setTask(SharingTask.INVITATION_OPTIONS);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.logScreen("Invitation Options");

        setTask(SharingTask.INVITATION_OPTIONS);

        DebouncedClickListener clickListener = new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // mSelectionAlreadyMade blocks further taps from starting a second task; it is
                // cleared again only in onErrorDialogDismissed.
                if (mShareBinding != null && !mSelectionAlreadyMade) {
                    mSelectionAlreadyMade = true;
                    mInvitationResent = true;
                    Analytics.logEvent("Sharing", "action", "Resend");
                    runBackgroundTask();
                }
            }
        };

        mPositiveBtn.setOnClickListener(clickListener);
    }

    /**
     * The binding is stored under share_binding in the arguments bundle, so it is restored along
     * with the fragment if the system re-creates it.
     */
    public static InvitationOptionsFragment newInstance(ShareBinding binding) {
        InvitationOptionsFragment optionsFrag = new InvitationOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("share_binding", binding);
        optionsFrag.setArguments(bundle);
        return optionsFrag;
    }
}
