/*
 * Shows one connected partner's name, description and contact links, and lets the user call,
 * email, visit the website or deactivate the partner. newInstance packs the partner's fields into
 * the arguments Bundle, and onViewCreated unpacks them into fields that the click handlers read
 * later. A phone tap goes through a runtime permission check and a confirmation dialog before
 * dialling. Deactivation runs through a confirmation dialog, then a background DeactivateTask,
 * whose result either refreshes the parent list and closes this screen or shows an error dialog.
 * The screen closes by popping the parent fragment's child back stack, so it must be hosted as a
 * child of ConnectedPartnersFragment.
 */
package com.solvobex.nimbus.connectedpartners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;
import com.solvobex.nimbus.util.NimbusPermission;
import app.dialog.StratusErrorDialog;
import app.profile.settings.Analytics;

public class ConnectedPartnerDetailsFragment extends NimbusBaseFragment implements
		HomeActivity.OnBackPressedListener {

	public static final String TAG = ConnectedPartnerDetailsFragment.class
			.getName();

	/**
	 * Argument keys shared by newInstance and onViewCreated; the two must use the same key for
	 * each field or the value reads back as null.
	 */
	private static final String CONNECTED_PARTNER_NAME_KEY = "Partner_name";
	private static final String CONNECTED_PARTNER_DESCRIPTION_KEY = "Partner_description";
	private static final String CONNECTED_PARTNER_PHONE_KEY = "Partner_phone";
	private static final String CONNECTED_PARTNER_EMAIL_KEY = "partner_email";
	private static final String CONNECTED_PARTNER_WEBSITE_KEY = "partner_website";
	private static final String CONNECTED_PARTNER_CODE_KEY = "code";

	/**
	 * Copied from the arguments in onViewCreated and read later by click handlers and
	 * DeactivateTask.
	 */
	private String partnerName = "";
	private String partnerDescription = "";
	private String partnerPhone = "";
	private String partnerEmail = "";
	private String partnerWebsite = "";
	private String enrollmentCode = "";

	/**
	 * Held so onDestroy can cancel a deactivation that is still running.
	 */
	DeactivateTask deactivateTask = null;
	private Button deactivateButton;
	private StratusErrorDialog stratusErrorDialog;
	private AlertDialog confirmDialog;

	/**
	 * Set when the user confirms deactivation and cleared in DeactivateTask.onPostExecute, so
	 * repeated presses start at most one task.
	 */
	private boolean deactivating;

	/**
	 * The argument Bundle holds only strings, so the fragment never keeps a reference to the
	 * ConnectedPartner object itself.
	 */
	public static ConnectedPartnerDetailsFragment newInstance(
			ConnectedPartner partner) {
		Bundle parameters = new Bundle();
		parameters.putString(CONNECTED_PARTNER_NAME_KEY, partner.getName());
		parameters.putString(CONNECTED_PARTNER_CODE_KEY,
				partner.getEnrollmentCode());
		parameters.putString(CONNECTED_PARTNER_DESCRIPTION_KEY,
				partner.getDescription());
		parameters.putString(CONNECTED_PARTNER_PHONE_KEY, partner.getPhone());
		parameters.putString(CONNECTED_PARTNER_WEBSITE_KEY,
				partner.getWebsite());
		parameters.putString(CONNECTED_PARTNER_EMAIL_KEY, partner.getEmail());

		ConnectedPartnerDetailsFragment fragment = new ConnectedPartnerDetailsFragment();
		fragment.setArguments(parameters);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_connected_partner_details,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		partnerName = args.getString(CONNECTED_PARTNER_NAME_KEY);
		enrollmentCode = args.getString(CONNECTED_PARTNER_CODE_KEY);
		partnerDescription = args
				.getString(CONNECTED_PARTNER_DESCRIPTION_KEY);
		partnerPhone = args.getString(CONNECTED_PARTNER_PHONE_KEY);
		partnerWebsite = args.getString(CONNECTED_PARTNER_WEBSITE_KEY);
		partnerEmail = args.getString(CONNECTED_PARTNER_EMAIL_KEY);

		Analytics.trackScreen("Connected Partner Details");

		TextView name = (TextView) view.findViewById(R.id.care_provider_name);
		TextView location = (TextView) view
				.findViewById(R.id.care_provider_location);
		TextView phoneNumber = (TextView) view
				.findViewById(R.id.care_provider_phone_number);
		TextView email = (TextView) view.findViewById(R.id.care_provider_email);
		TextView website = (TextView) view
				.findViewById(R.id.care_provider_website);

		name.setText(partnerName);
		location.setText(partnerDescription);

		// Each contact row is shown and made clickable only when its value is non-empty; an empty
		// string hides the row entirely.
		if (partnerPhone.length() > 0) {
			phoneNumber.setText(partnerPhone);
			phoneNumber.setVisibility(View.VISIBLE);
			phoneNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmCallRequest();
				}
			});
		} else {
			phoneNumber.setVisibility(View.GONE);
		}

		if (partnerEmail.length() > 0) {
			email.setText(partnerEmail);
			email.setVisibility(View.VISIBLE);

			email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendEmail(partnerEmail);
				}
			});
		} else {
			email.setVisibility(View.GONE);
		}

		if (partnerWebsite.length() > 0) {
			website.setText(partnerWebsite);
			website.setVisibility(View.VISIBLE);
			website.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openWebsite(partnerWebsite);
				}
			});
		} else {
			website.setVisibility(View.GONE);
		}

		deactivateButton = (Button) view.findViewById(R.id.btn_deactivate);
		deactivateButton.setText(R.string.deactivate);
		deactivateButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebounceClick(View v) {
				showConfirmationDialog();
			}
		});
		deactivateButton.setEnabled(true);

		// Runs after the views are bound so the custom action bar replaces whatever the parent
		// list screen had set.
		initializeActionBar();
	}

	private void sendEmail(String email) {

		HomeActivity homeActivity = (HomeActivity) getActivity();
		// The message/rfc822 type limits the chooser to apps that handle mail, and EXTRA_EMAIL
		// takes an array even for a single recipient.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { email });

		try {
			startActivity(Intent.createChooser(emailIntent,
					getString(R.string.email_partner)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(homeActivity, getString(R.string.no_email_clients),
					Toast.LENGTH_LONG).show();
		}
	}

	private void openWebsite(String website) {

		HomeActivity homeActivity = (HomeActivity) getActivity();
		String url = withHttpScheme(website);

		Uri uri = Uri.parse(url);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);

		try {
			startActivity(Intent.createChooser(webIntent,
					getString(R.string.view_connected_partner_website)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(homeActivity, getString(R.string.no_web_clients),
					Toast.LENGTH_LONG).show();
		}
	}

	private void callCustomerService() {
		// The number dialled is partnerPhone, the one shown in the confirmation dialog.
		String url = "tel:" + partnerPhone;
		// ACTION_CALL dials right away without opening the dialer, which is why confirmCallRequest
		// checks the CALL_PHONE permission and asks for confirmation first.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException context) {
			context.printStackTrace();
			Toast.makeText(getActivity(), "No phone services found",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * When the permission is missing, the request passes this fragment as the callback;
	 * onNimbusRequestPermissionResult then calls this method again, so the dialog appears once the
	 * permission is granted.
	 */
	private void confirmCallRequest() {
		HomeActivity homeActivity = (HomeActivity) getActivity();
		if (homeActivity
				.haveNimbusPermission(NimbusPermission.CALL_PHONE_ID)) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View title = inflater.inflate(
					R.layout.dialog_call_connected_partner, null);
			TextView name = (TextView) title
					.findViewById(R.id.text_connected_partner);
			name.setText(partnerName);

			TextView number = (TextView) title
					.findViewById(R.id.text_connected_partner_number);
			number.setText(partnerPhone);

			// Dismissing before the call starts keeps the dialog from lingering over the fragment
			// when the phone app comes to the front.
			final DialogInterface.OnClickListener call = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					callCustomerService();
				}
			};

			final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCustomTitle(null);
			builder.setCancelable(true);
			builder.setView(title);

			builder.setPositiveButton(R.string.call, call);
			builder.setNegativeButton(R.string.cancel, cancel);

			confirmDialog = builder.create();
			confirmDialog.show();
		} else {
			homeActivity.requestNimbusPermission(
					NimbusPermission.CALL_PHONE_ID,
					getString(R.string.partner_call_justification), this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment with HomeActivity's static listener on each resume, so hardware
		// BACK closes this screen instead of the activity.
		HomeActivity.setOnBackPressedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detach the BACK listener
		HomeActivity.setOnBackPressedListener(null);
		if (deactivateTask != null && !deactivateTask.isCancelled()) {
			deactivateTask.cancel(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Popping the parent's child stack removes this fragment, and the parent's
		// onBackStackChanged then restores the parent's action bar.
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * Installs a custom action bar with a "back" text whose click does the same pop as
	 * onBackPressed; the title view is hidden.
	 */
	void initializeActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setIcon(R.color.nimbus_transparent);
		actionBar.setHomeAsUpIndicator(R.drawable.ic_up_navigation);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setCustomView(R.layout.actionbar_back_nav);

		TextView leftNavText = (TextView) getView(R.id.txt_up_navigation);
		TextView textActionBar = (TextView) getView(R.id.text_actionbar_title);

		textActionBar.setVisibility(View.GONE);
		leftNavText.setText(R.string.back);

		// set the back action
		leftNavText.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebounceClick(View v) {
				getParentFragment().getChildFragmentManager()
						.popBackStack();
			}
		});
	}

	@Override
	public void onNimbusRequestPermissionResult(boolean granted) {
		// A denied permission does nothing, so the phone row stays as it is with no dialog.
		if (granted) {
			confirmCallRequest();
		}
	}

	/**
	 * Runs the deactivation request off the main thread and hands any failure back to the main
	 * thread as a Bundle; a null result means success.
	 */
	private class DeactivateTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle errorBundle = null;

			try {
				// The partner is identified to the server only by the enrollmentCode taken from
				// the arguments.
				ConnectedPartner.deactivateConnectedPartner(getActivity(),
						enrollmentCode);
			} catch (StratusException se) {
				NimbusLog.log("Nimbus",
						"Stratus Error for Connected Partners Request: "
								+ se.getStratusErrorCode().name());

				// Both the exception and its error code are stored so onPostExecute can pass both
				// to handleStratusError.
				errorBundle = new Bundle();
				errorBundle.putSerializable("Stratus_Exception", se);
				errorBundle.putSerializable("error", se.getStratusErrorCode());
			}

			return errorBundle;
		}

		@Override
		protected void onPostExecute(Bundle value) {
			super.onPostExecute(value);

			// Cleared before the isAdded check so the flag is reset even when the fragment has
			// since been detached.
			deactivating = false;
			if (!isAdded()) {
				return;
			}

			if (value != null && value.containsKey("Stratus_Exception")) {
				StratusException exception = (StratusException) value
						.get("Stratus_Exception");
				StratusErrorCode errorCode = (StratusErrorCode) value
						.get("error");
				// Switching on a null enum throws NullPointerException, so a missing code is
				// replaced with NONE, which falls to the default branch of handleStratusError.
				if (errorCode == null) {
					errorCode = StratusErrorCode.NONE;
				}

				handleStratusError(exception, errorCode);
			} else {
				((ConnectedPartnersFragment) getParentFragment())
						.refreshFromParent();
				getParentFragment().getChildFragmentManager()
						.popBackStack();
			}
		}
	}

	private void handleStratusError(StratusException exception,
			StratusErrorCode errorCode) {

		// Only connectivity and authorization failures keep the user on this screen with a dialog;
		// any other code closes the screen silently, just as success does.
		switch (errorCode) {
		case NO_CONNECTIVITY:
			showStratusErrorDialog(errorCode);
			break;
		case GENERAL_UNAUTHORIZED:
			showStratusErrorDialog(errorCode);
			break;
		default:
			getParentFragment().getChildFragmentManager()
					.popBackStack();
			break;
		}
	}

	private void showConfirmationDialog() {

		// The positive button guards with the deactivating flag, because a quick double tap can
		// fire the listener twice before the dialog goes away.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.deactivate_question_mark);
		builder.setMessage(R.string.confirm_deactivate_message);

		// Initialize the buttons to be shown by the dialog.
		final DialogInterface.OnClickListener doNotDeactiveStartingOverOnClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		final DialogInterface.OnClickListener onDeactivateStartOverOnClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (deactivating) {
					// The user has already pressed deactivate. Just ignore this
					// press.
					return;
				}
				// We have a deactivation in progress. Swallow future button
				// presses.
				Analytics.trackEvent("Connected Partners", "action", "Deactivate");
				deactivating = true;
				dialog.dismiss();
				startDeactivation();
			}
		};

		builder.setNegativeButton(R.string.cancel,
				doNotDeactiveStartingOverOnClick);
		builder.setPositiveButton(R.string.deactivate,
				onDeactivateStartOverOnClick);

		// Create the dialog and show it
		AlertDialog errorDialog = builder.create();

		errorDialog.show();
	}

	/**
	 * Check to see if a URL has http or https at the start of the string. If
	 * not, return the URL with http:// preceding it. Otherwise, return the URL.
	 * 
	 * @param url the address to check
	 * @return String within the http scheme
	 */
	private String withHttpScheme(String url) {
		boolean hasAlreadyHasHttpScheme = url.startsWith("http://")
				|| url.startsWith("https://");
		String scheme = "";
		if (!hasAlreadyHasHttpScheme) {
			scheme = "http://" + url;
			return scheme;
		}
		return url;
	}

	/**
	 * Start the deactivation progress async task to deactivate a partner.
	 */
	void startDeactivation() {
		// A new task is created on each call because an AsyncTask instance can be executed only
		// once.
		deactivateTask = new DeactivateTask();
		deactivateTask.execute();
	}

	StratusErrorDialog getNewStratusErrorDialog(StratusErrorCode errorCode) {
		// While a dialog is showing it is reused, so a second error does not stack another dialog
		// on top; the code passed in is then ignored. A dialog that is not showing is cancelled
		// and replaced so that it shows the current code.
		if (stratusErrorDialog == null || !stratusErrorDialog.isShowing()) {
			if (stratusErrorDialog != null) {
				stratusErrorDialog.cancel();
			}
			stratusErrorDialog = new StratusErrorDialog(getActivity(),
					errorCode);
			stratusErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Restores the button label when the error dialog closes, so the button reads
					// "deactivate" again.
					deactivateButton.setText(R.string.deactivate);
				}
				
			});
		}
		return stratusErrorDialog;
	}

	void showStratusErrorDialog(StratusErrorCode errorCode) {
		stratusErrorDialog = getNewStratusErrorDialog(errorCode);
		stratusErrorDialog.show();
	}
}
