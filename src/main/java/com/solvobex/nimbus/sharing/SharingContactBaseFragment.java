package com.solvobex.nimbus.sharing;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.NimbusDialogFragment;
import app.profile.settings.Analytics;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.util.DebouncedClickListener;

/**
 * Base screen that shows a sharing contact or an invitation together with the actions
 * available for it, such as stopping the share or removing the contact.
 */
public class SharingContactBaseFragment extends InvitationBaseFragment
{
	/**
	 * Tag built from the fully qualified class name, so it is unique per class.
	 */
	public static final String TAG = SharingContactBaseFragment.class.getName();

	// Binding objects for updating their DB entries
	ShareBinding mShareBinding;

	// Layout resources that are handled by the inheriting classes
	Button mNegativeBtn;
	FancyButton mPositiveBtn;
	TextView mEmailTxt;

	/** The text to display while an async task is executing. */
	private int mInProgressText = 0;

	/**
	 * Set by the confirmation dialog's positive button and reset only when an error dialog is
	 * dismissed, so a second tap while a task runs is ignored.
	 */
	boolean mSelectionAlreadyMade = false;

	// Used to know if the displayed contact should be removed from the local DB
	private boolean mContactDeleted;

	/** The type of invitation to display. */
    protected enum SharingTask { INVITATION_OPTIONS, INVITATION_RESPONSE, STOP_SHARING, DELETE_CONTACT }
	/**
	 * Set only through setTask; the confirmation dialog, analytics and error recovery all branch
	 * on it, so it must be set before the negative button can be pressed.
	 */
	private SharingTask mSharingTask;

	/** Various UI elements and associated values. */
	private TextView mNameTxt;
	private TextView mDefinitionTxt;
	private TextView mInvitationStatusTxt;

	/**
	 * Listens for the "cancel contact" button and shows a confirmation dialog.
	 */
	private final DebouncedClickListener stopSharingClickListener = new DebouncedClickListener()
	{
		@Override
		public void onDebounceClick (View v)
		{
			// The chosen action only runs after the user confirms in the dialog, never straight
			// from this click.
			showConfirmationDialog();
		}
	};

	/**
	 * Sets the appropriate layout for sharers.
	 */
	private void configureForSharingContact()
	{
		// Shared contacts will never show the verify text or start button
		// and they will need the name included with the email address
		mPositiveBtn.setVisibility(View.GONE);
		// Order matters only in that this runs after the case has set texts; it hides views that
		// INVITATION_OPTIONS would otherwise show.
		mInvitationStatusTxt.setVisibility(View.GONE);
		mNameTxt.setVisibility(View.VISIBLE);
		mEmailTxt.setVisibility(View.VISIBLE);

		// getView() is null before onCreateView returns or after the view is destroyed, so the
		// divider lookup is skipped then.
		if (getView() != null) {
			getView().findViewById(R.id.divider).setVisibility(View.GONE);
		}
	}

	/**
	 * This function sets the definition string so that its leading words appear bold.
	 *
	 * @param definition The definition string to format and set
	 */
	private void setCustomDefinitionText(final int definition)
	{
		// The bold span covers a fixed number of characters (6 for delete, 12 otherwise), so
		// changing the wording of either string resource means updating these counts. A string
		// shorter than the count makes setSpan throw.
		int spanTo = definition == R.string.delete_sharing_definition ? 6 : 12;
		SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(definition));
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, spanTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mDefinitionTxt.setText(builder);
	}

	/**
	 * Shows a dialog that the user can use to confirm their stop sharing or removal action. If the
	 * user so chooses, the selected action is taken. Otherwise, the dialog is dismissed.
	 */
	private void showConfirmationDialog()
	{
		final NimbusDialogFragment dialog = new NimbusDialogFragment();
		// INVITATION_RESPONSE falls to the last branch and sets no button text, so the dialog
		// keeps its default positive text in that case.
		if (mSharingTask == SharingTask.DELETE_CONTACT)
		{
			dialog.setButtonTextRes(R.string.delete);
		}
		else if (mSharingTask == SharingTask.STOP_SHARING)
		{
			dialog.setButtonTextRes(R.string.stop_sharing);
            Analytics.logEvent("Sharing", "action", "Stop Sharing");
		}
		else if (mSharingTask == SharingTask.INVITATION_OPTIONS)
		{
			dialog.setButtonTextRes(R.string.stop_sharing);
			Analytics.logEvent("Sharing", "action", "Revoke");
            Analytics.logEvent("Sharing", "action", "Stop Sharing");
		}
        else
        {
            Analytics.logEvent("Sharing", "action", "Decline");
            Analytics.logEvent("Sharing", "action", "Stop Sharing");
        }

		// Each dialog gets its own listener, but the guard flag lives on the fragment, so it also
		// blocks taps from any dialog shown later until it is reset.
		dialog.setPositiveListener(new DebouncedClickListener() {
			@Override
			public void onDebounceClick(View v) {
				// Only accept one selection to prevent messing up the state machine
				if (mSelectionAlreadyMade) {
					return;
				}
				mSelectionAlreadyMade = true;
				dialog.dismiss();
				// Every confirmed action except revoking an invitation sets this, so
				// onDoInBackground takes the stopSharing branch for those.
				mContactDeleted = mSharingTask != SharingTask.INVITATION_OPTIONS;
				// Runs after the dialog events above, so a confirmed STOP_SHARING logs "Stop
				// Sharing" twice: once when shown, once when confirmed.
				tagAnalyticsEvent();
				runBackgroundTask();
			}
		});

		dialog.show(getFragmentManager(), "ConfirmationDialog");
	}

	/**
	 * Tags the appropriate analytics event based on the current task.
	 */
	private void tagAnalyticsEvent()
	{
		if (mSharingTask == SharingTask.DELETE_CONTACT)
		{
			Analytics.logEvent("Sharing", "action", "Stop Watching");
		}
		else if (mSharingTask == SharingTask.STOP_SHARING)
		{
			Analytics.logEvent("Sharing", "action", "Stop Sharing");
		}
		else if (mSharingTask == SharingTask.INVITATION_OPTIONS)
		{
			Analytics.logEvent("Sharing", "action", "Revoke");
		}
	}

	/**
	 * For deleting a sharing relationship, NO_CONNECTIVITY should remain as the handled error. All
	 * else can be ignored since the end result is the same.
	 */
	@Override
	protected void handleStratusError(StratusException exception, StratusErrorCode errorCode)
	{
		// Only a lost connection keeps the user on this screen; any other server error is treated
		// as success, so the contact is removed locally anyway.
		if (errorCode == StratusErrorCode.NO_CONNECTIVITY)
		{
			showStratusErrorDialog(errorCode);
			// Preserve the current state
			setTask(mSharingTask);
		}
		else
		{
			// Delete the object as if it succeeded
			onBackgroundTaskSucceeded();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		initializeActionBar();
	}

	@Override
	protected void onBackgroundTaskSucceeded() {
		// If the fragment has been detached, the user probably no longer cares about the result.
		// Also, it's hard to do anything about the result object with the Fragment state lost.
		if (mSharingFragment != null) {
			// Chooses by the flag set at confirmation: removal is reported by guid, a cancelled
			// invitation by the watcher's email.
			if (mContactDeleted) {
				// Either we deleted the sharer contact...
				mSharingFragment.onContactRemoved(mShareBinding.getGuid());
			} else {
				// ...or we cancelled the invitation
				mSharingFragment.onInvitationCancelled(mShareBinding.getWatcherEmail());
			}
		}

		// Navigation happens even when mSharingFragment is null, so a detached screen still
		// leaves.
		navigateBackToSharing();
	}

	@Override
	protected void onBackgroundTaskStart() {
		// The UI is managed in other methods
	}

	@Override
	protected void onBackgroundTaskCompleted() {
		// The UI is managed in other methods
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sharing_contact_options, container, false);
	}

	/**
	 * Stops the sharing relationship or deletes the invitation which displays this contact.
	 */
	@Override
	protected void onDoInBackground () throws StratusException
	{
		// The same flag picks the server call as in onBackgroundTaskSucceeded, so both must agree.
		if (mContactDeleted)
		{
			mShareBinding.stopSharing(getActivity());
		}
		else
		{
			mShareBinding.deleteInvitation(getActivity());
		}
	}

	@Override
	protected void onErrorDialogDismissed()
	{
		// Return to the contact screen
		setTask(mSharingTask);
		// Resetting both flags lets the user confirm again after an error; without this the
		// positive button would stay ignored.
		mContactDeleted = false;
		mSelectionAlreadyMade = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Get the objects and set some bindings
		mShareBinding = (ShareBinding) getArguments().get("share_binding");
		// These views must exist before setTask is called, since setTask dereferences them without
		// checks.
		mPositiveBtn = (FancyButton) view.findViewById(R.id.btn_positive);
		mNegativeBtn = (Button) view.findViewById(R.id.btn_negative);
		mNameTxt = (TextView) view.findViewById(R.id.txt_contact_name);
		mEmailTxt = (TextView) view.findViewById(R.id.txt_contact_email);
		mDefinitionTxt = (TextView) view.findViewById(R.id.stop_sharing_definition);
		mInvitationStatusTxt = (TextView) view.findViewById(R.id.txt_invitation_status);

		// DON'T CHANGE THESE
		mPositiveBtn.setBackgroundResource(R.drawable.button_generic_light);
		// FancyButton.setTextColor takes a colour resource id and resolves it itself.
		mPositiveBtn.setTextColor(R.color.action_bar_blue);
		mPositiveBtn.setIcon(R.drawable.icon_checkmark_small_blue);
	}

	void setTask(SharingTask task)
	{
		mSharingTask = task;
		// Any checkmark left from a previous showProgressComplete is hidden whenever the task
		// changes.
		mPositiveBtn.hideImageView();

		switch (task)
		{
			case INVITATION_OPTIONS:
				mNegativeBtn.setOnClickListener(stopSharingClickListener);
				mNegativeBtn.setText(R.string.stop_sharing);
				mPositiveBtn.setText(R.string.resend_invitation);
				mInProgressText = R.string.sending_invite;
				mEmailTxt.setText(mShareBinding.getWatcherEmail());
				setCustomDefinitionText(R.string.stop_sharing_definition);

				// If there is an invitation with which the watcher has no associated name
				mInvitationStatusTxt.setVisibility(View.VISIBLE);
				mNameTxt.setVisibility(View.GONE);
				break;

			case INVITATION_RESPONSE:
				// INVITATION_RESPONSE sets no negative-button listener here, so the stop-sharing
				// listener from an earlier task stays attached.
				mDefinitionTxt.setText("");
				mNegativeBtn.setText(R.string.decline_invitation);
				mPositiveBtn.setText(R.string.accept_invitation);
				mInProgressText = R.string.accepting_invite;
				mEmailTxt.setText(mShareBinding.getSharerEmail());
				mNameTxt.setText(mShareBinding.getSharerFullName());

				// If there is an invitation with which the sharer has an associated name
				mInvitationStatusTxt.setVisibility(View.GONE);
				mNameTxt.setVisibility(View.VISIBLE);
				break;

			case STOP_SHARING:
				mNegativeBtn.setOnClickListener(stopSharingClickListener);
				mNegativeBtn.setText(R.string.stop_sharing);
				mEmailTxt.setText(mShareBinding.getWatcherEmail());
				mNameTxt.setText(mShareBinding.getWatcherFullName());
				setCustomDefinitionText(R.string.stop_sharing_definition);
				configureForSharingContact();
				break;

			case DELETE_CONTACT:
				mNegativeBtn.setOnClickListener(stopSharingClickListener);
				mNegativeBtn.setText(R.string.delete);
				mEmailTxt.setText(mShareBinding.getSharerEmail());
				mNameTxt.setText(mShareBinding.getSharerFullName());
				setCustomDefinitionText(R.string.delete_sharing_definition);
				configureForSharingContact();
				break;

			default:
				break;
		}

		// Selection is set so a long name can scroll as marquee text if the layout enables it.
		mNameTxt.setSelected(true);
	}

	void showProgressComplete()
	{
		// Text id 0 clears the label so only the checkmark shows.
		mPositiveBtn.setText(0);
		mPositiveBtn.showImageView();
	}

	void showProgressText()
	{
		mPositiveBtn.setText(mInProgressText);
	}
}
