/*
 * Lists the user's active connected partners and hosts the add-partner, partner-detail and
 * troubleshooting screens as child fragments in the same container. The list is drawn from
 * ConnectedPartner.getActiveConnectedPartners, and a LoadPartnersTask first syncs with the server
 * when the fragment resumes, when the user swipes to refresh, or when a child screen asks through
 * refreshFromParent. A static SyncHandler, registered between onStart and onStop, redraws the list
 * whenever a SyncComplete message arrives. Child screens are pushed onto the child back stack, and
 * onBackStackChanged restores this screen's action bar once that stack is empty again.
 */
package com.solvobex.nimbus.connectedpartners;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.help.TroubleshootingFragment;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.ActionBarHost;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.DateUtils;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;
import app.dialog.StratusErrorDialog;
import app.profile.settings.Analytics;

import java.util.ArrayList;

/**
 * Fragment for showing and controlling the Connected Partners feature
 */
public class ConnectedPartnersFragment extends NimbusBaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, FragmentManager.OnBackStackChangedListener, ActionBarHost {
	public static final String TAG = ConnectedPartnersFragment.class.getName();

	private SwipeRefreshLayout swipeRefresh;
	private TextView noPartnersLabel;
	private LinearLayout partnersList;
	private ArrayList<ConnectedPartner> partners;
	private LoadPartnersTask loadTask;

	/**
	 * Static so SyncMessage holds a handler reference that is replaced in onStart and removed and
	 * nulled in onStop, which bounds how long it points at this fragment.
	 */
	private static SyncHandler syncHandler;

	private static class SyncHandler extends Handler {

		/**
		 * Each handler is bound to the fragment that was started when it was created.
		 */
		private final ConnectedPartnersFragment fragment;

		public SyncHandler(ConnectedPartnersFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message message) {
			// Redraws only while the fragment is attached and in the foreground, and only for the
			// SyncComplete code.
			if (fragment.isAdded() && fragment.isResumed()
					&& message.what == SyncMessage.SyncComplete.code) {
				fragment.reloadPartners();
			}
		}
	}

	public static ConnectedPartnersFragment newInstance() {
		ConnectedPartnersFragment fragment = new ConnectedPartnersFragment();
		Bundle b = new Bundle();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_connected_partners,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Analytics.trackScreen("Connected Partners");

		partnersList = (LinearLayout) view
				.findViewById(R.id.connected_partners_list_parent);
		swipeRefresh = (SwipeRefreshLayout) view
				.findViewById(R.id.swiperefresh);
		Button addPartnerButton = (Button) view
				.findViewById(R.id.btn_add_connected_partner);
		noPartnersLabel = (TextView) view
				.findViewById(R.id.lbl_no_connected_partners);

		swipeRefresh.setColorSchemeResources(R.color.glucose_hypo,
				R.color.glucose_normal, R.color.insulin_premix);
		swipeRefresh.setOnRefreshListener(this);

		// Added here and removed in onDestroy; the listener restores the action bar after a child
		// screen is popped.
		getChildFragmentManager().addOnBackStackChangedListener(this);
		// Draws the locally stored partners at once, before any server sync has finished.
		reloadPartners();

		addPartnerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebounceClick(View v) {
				// A tap is ignored while any child screen is on the back stack, which keeps rapid
				// taps from stacking several screens.
				if (noChildFragmentsExist()) {
					FragmentTransaction manager = Nimbus
							.getInstance()
							.beginAnimatedTransaction(getChildFragmentManager(),
									R.animator.slide_in_from_right,
									R.animator.slide_out_to_right, 0,
									R.animator.slide_out_to_right);

					manager.add(R.id.connected_partners_root,
							AddConnectedPartnerFragment.newInstance(),
							AddConnectedPartnerFragment.TAG);
					manager.addToBackStack(AddConnectedPartnerFragment.TAG);
					manager.commit();
				}
			}
		});

		TextView needHelpLabel = (TextView) view
				.findViewById(R.id.text_connected_partners_need_help);

		needHelpLabel.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebounceClick(View v) {
				DateUtils.markRefreshTime();
				TroubleshootingFragment fragment = TroubleshootingFragment
						.newInstance(getString(R.string.connected_partners_title));
				FragmentTransaction manager = Nimbus
						.getInstance()
						.beginAnimatedTransaction(getChildFragmentManager(),
								R.animator.slide_in_from_right,
								R.animator.slide_out_to_right, 0,
								R.animator.slide_out_to_right);

				manager.add(R.id.connected_partners_root, fragment,
						TroubleshootingFragment.TAG);
				manager.addToBackStack(TroubleshootingFragment.TAG);
				manager.commit();
				Analytics.trackScreen("Troubleshooting");
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initializeActionBar();
	}

	@Override
	public void setActionBarContent() {
		initializeActionBar();
	}

	@Override
	public void onDestroy() {
		// A task still running when the fragment is destroyed is cancelled, and its onPostExecute
		// then returns early because isCancelled is true.
		if (loadTask != null && !loadTask.isCancelled()
				&& loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		getChildFragmentManager().removeOnBackStackChangedListener(this);
		super.onDestroy();
	}

	/**
	 * Called by ConnectedPartnerDetailsFragment after a successful deactivation so the list picks
	 * up the server's new state.
	 */
	public void refreshFromParent() {
		onRefresh();
	}

	public void refreshOnResume() {
		onRefresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshOnResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		syncHandler = new SyncHandler(this);
		SyncMessage.SyncComplete.addHandler(syncHandler);
	}

	@Override
	public void onStop() {
		super.onStop();

		SyncMessage.SyncComplete.removeHandler(syncHandler);
		syncHandler = null;
	}

	private void reloadPartners() {
		// Starts from an empty container so that repeated reloads do not duplicate rows.
		partnersList.removeAllViews();
		partners = ConnectedPartner.getActiveConnectedPartners();
		if (partners != null && !partners.isEmpty()) {
			noPartnersLabel.setVisibility(View.GONE);
			// Only partners reporting isActive get a row; each is inserted at index 0, so a list
			// A, B, C is shown as C, B, A.
			for (ConnectedPartner partner : partners) {
				if (partner.isActive()) {
					addPartnerView(partner);
				}
			}
		} else {
			noPartnersLabel.setVisibility(View.VISIBLE);
		}
	}

	private class LoadPartnersTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Turns the spinner on for refreshes started in code; a swipe has already turned it
			// on.
			if (!swipeRefresh.isRefreshing()) {
				swipeRefresh.setRefreshing(true);
			}
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle errBundle = null;
			try {
				// The sync result is read later by reloadPartners from ConnectedPartner's local
				// list; only the failure code travels back in the Bundle.
				ConnectedPartner.syncConnectedPartners(getActivity());
			} catch (StratusException se) {
				NimbusLog
						.log("Nimbus", "Stratus Error for Connected Partners request: "
								+ se.getStratusErrorCode().name());
				errBundle = new Bundle();
				errBundle.putSerializable("ERR_MSG", se.getStratusErrorCode());
			}

			return errBundle;
		}

		@Override
		protected void onPostExecute(Bundle errorBundle) {
			super.onPostExecute(errorBundle);

			// A result that arrives after the fragment is detached, paused or cancelled is dropped
			// without touching any views.
			if (!isAdded() || !isResumed() || isCancelled()) {
				return;
			}

			if (errorBundle != null && errorBundle.containsKey("ERR_MSG")) {
				handleStratusError((StratusErrorCode) errorBundle
						.getSerializable("ERR_MSG"));
			} else {
				reloadPartners();
			}
			swipeRefresh.setRefreshing(false);
		}
	}

	private void handleStratusError(StratusErrorCode errorCode) {
		// Only connectivity and not-found errors show a dialog to the user; every other code is
		// logged in doInBackground and then ignored.
		switch (errorCode) {
		case NO_CONNECTIVITY: {
			StratusErrorDialog dialog = new StratusErrorDialog(getActivity(),
					errorCode);
			dialog.show();
			return;
		}
		case GENERAL_NOT_FOUND:
			StratusErrorDialog dialog = new StratusErrorDialog(getActivity(),
					errorCode);
			dialog.show();
			break;
		default:
			// We are not showing anything for other errors
			break;
		}
	}

	/**
	 * Resets every action bar setting that a child screen may have changed, including the up
	 * indicator, and installs the centered-title layout with the menu button.
	 */
	private void initializeActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setIcon(R.color.nimbus_transparent);
		actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setCustomView(R.layout.actionbar_centered_title);
		((ImageView) getActivity().findViewById(R.id.btn_nav_menu))
				.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onDebounceClick(View v) {
						// After detachment getActivity returns null, so the click shows a toast
						// instead of toggling the menu.
						if (getActivity() != null) {
							((HomeActivity) getActivity()).toggle();
						} else {
							Toast.makeText(
									Nimbus.getInstance(),
									"We hit a snag! please press back until you exit the app, then try again.",
									Toast.LENGTH_LONG).show();
						}
					}
				});
		((TextView) getView(R.id.text_actionbar_title))
				.setText(R.string.connected_partners_title);
	}

	@Override
	public void onBackStackChanged() {
		// Runs only when the last child screen has been popped and this fragment is in the
		// foreground, because a child screen sets its own action bar.
		if (getChildFragmentManager().getBackStackEntryCount() == 0 && isResumed()) {
			initializeActionBar();
		}
	}

	private void addPartnerView(ConnectedPartner partner) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View partnerView = inflater.inflate(R.layout.connected_partner_view,
				null);
		TextView partnerName = (TextView) partnerView
				.findViewById(R.id.lbl_connected_partner);
		partnerName.setText(partner.getName());
		// The tag carries the partner to partnerClickListener, which reads it back to build the
		// details screen.
		partnerView.setTag(partner);
		partnerView.setOnClickListener(partnerClickListener);
		partnersList.addView(partnerView, 0);
	}

	@Override
	public void onRefresh() {
		// Starts a sync only when no task exists or the last one has finished or been cancelled; a
		// refresh request while a sync is running is dropped.
		if (loadTask == null || loadTask.isCancelled()
				|| loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			loadTask = new LoadPartnersTask();
			loadTask.execute();
		}
	}

	private boolean noChildFragmentsExist() {
		return getChildFragmentManager().getBackStackEntryCount() == 0;
	}

	/**
	 * Opens the details of the tapped row, subject to the same one-child-at-a-time guard as the
	 * add button.
	 */
	private final View.OnClickListener partnerClickListener = new DebouncedClickListener() {
		@Override
		public void onDebounceClick(View v) {
			if (noChildFragmentsExist()) {
				FragmentTransaction manager = Nimbus
						.getInstance()
						.beginAnimatedTransaction(getChildFragmentManager(),
								R.animator.slide_in_from_right,
								R.animator.slide_out_to_right, 0,
								R.animator.slide_out_to_right);

				ConnectedPartner tag = (ConnectedPartner) v.getTag();
				manager.add(R.id.connected_partners_root,
						ConnectedPartnerDetailsFragment.newInstance(tag),
						ConnectedPartnerDetailsFragment.TAG);
				manager.addToBackStack(ConnectedPartnerDetailsFragment.TAG);
				manager.commit();
			}
		}
	};
}
