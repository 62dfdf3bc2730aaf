package com.solvobex.nimbus.sharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.views.SignInFragment;
import com.solvobex.nimbus.authentication.views.SignUpFragment;
import com.solvobex.nimbus.connectedpartners.ConnectedPartnersFragment;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.settings.AccountActivityLauncher;
import com.solvobex.nimbus.util.DebouncedClickListener;

public class StratusRequiredFragment extends Fragment
{
	private static final String TITLE_RES_ID = "titleResId";
	/**
	 * Static, so one sign-in broadcast is shared by every instance and cleared by whichever
	 * resumes first.
	 */
	private static volatile boolean mReturningFromLogin = false;

	private AccountActivityLauncher mAccountActivityLauncher;

	/**
	 * Notes that the user has signed in, so the next resume can switch to the requested screen.
	 */
	private final BroadcastReceiver mLogInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mReturningFromLogin = true;
		}
	};

	private void initializeActionBar()
	{
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setIcon(R.color.nimbus_transparent);
		actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_centered_title);

		// Set up open/close buttons for the drawer
		ImageView mButtonNav = (ImageView) getActivity().findViewById(R.id.btn_nav_menu);
		mButtonNav.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebounceClick(View v)
			{
				((HomeActivity) getActivity()).toggle();
			}
		});

		TextView actionBarTitle = (TextView) getActivity().findViewById(R.id.text_actionbar_title);
		// Requires the fragment to be built through newInstance; otherwise getArguments() is null.
		actionBarTitle.setText(getArguments().getInt(TITLE_RES_ID));
	}

	/**
	 * Creates a new StratusRequiredFragment that displays buttons for sign up and log in appropriate
	 * for corresponding resource, given by the titleResId.
	 *
	 * @param titleResId The resource id of the title to display based on the fragment
	 * @return The new StratusRequiredFragment instance
	 */
	public static StratusRequiredFragment newInstance(int titleResId) {
		StratusRequiredFragment fragment = new StratusRequiredFragment();
		Bundle arguments = new Bundle();
		arguments.putInt(TITLE_RES_ID, titleResId);
		fragment.setArguments(arguments);
		return fragment;
	}

	private void onSignInCompleted() {
		// The user should return to the main fragment corresponding to the menu item that was
		// clicked from the left navigation drawer.
		int titleResId = getArguments().getInt(TITLE_RES_ID);
		Fragment fragment;
		String fragmentTag;

		// Only these three titles have a destination screen; any other title pops the back stack
		// instead.
		if (titleResId == R.string.connected_partners_title) {
			fragment = ConnectedPartnersFragment.newInstance();
			fragmentTag = ConnectedPartnersFragment.TAG;
		}
		else if (titleResId == R.string.sharing) {
			fragment = SharingFragment.newInstance();
			fragmentTag = SharingFragment.TAG;
		}
		else if (titleResId == R.string.inbox) {
			fragment = SharingInboxFragment.newInstance();
			fragmentTag = SharingInboxFragment.TAG;
		}
		else {
			// Any other title has no main fragment to show, so just go back
			getActivity().getSupportFragmentManager().popBackStack();
			return;
		}

		// Remove this fragment and insert a new one instead
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The removal and the add share one transaction, so the new screen replaces this one in
		// the same container.
		transaction.remove(this);
		transaction.add(R.id.home_root_container, fragment, fragmentTag);
		transaction.commit();
	}

	private void openAccountFragment(String className) {
		mAccountActivityLauncher.launchAccountActivity(className);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stratus_required, container, false);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onViewCreated; if the view was never created,
		// unregistering throws.
		getActivity().unregisterReceiver(mLogInReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Switching needs both a sign-in broadcast and a signed-in account; the flag is cleared
		// either way so a stale broadcast cannot switch later.
		if (mReturningFromLogin && ProfileSettings.instance.hasSingleAccount(getActivity())) {
			// The user signed in while this screen was in the background; show the screen they came for.
			onSignInCompleted();
		}
		mReturningFromLogin = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The activity must support launching account management-related activities
		mAccountActivityLauncher = ((HomeActivity) getActivity());

		// These are shown if the user is not logged in
		Button btnLogin = (Button) view.findViewById(R.id.btn_login);
		Button btnSignUp = (Button) view.findViewById(R.id.btn_signup);

		initializeActionBar();

		btnLogin.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebounceClick (View v) {
				openAccountFragment(SignInFragment.class.getName());
			}
		});
		btnSignUp.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			public void onDebounceClick (View v)
			{
				openAccountFragment(SignUpFragment.class.getName());
			}
		});

		// The user may sign in from another screen
		IntentFilter filter = new IntentFilter("com.solvobex.nimbus.ACTION_LOG_IN_STRATUS");
		// Registered against the activity, so broadcasts arrive while this fragment is in the
		// background too. The app sends it itself, so it needs no export (which API 34 asks for).
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(mLogInReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mLogInReceiver, filter);
		}
	}
}
