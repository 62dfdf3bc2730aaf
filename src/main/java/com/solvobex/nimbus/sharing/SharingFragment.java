/*
 * Shows two lists of share bindings: those the current user shares and those they watch. Child
 * screens manage each entry. populateSharingContacts rebuilds both lists from the stored bindings
 * and tags every card with its section and binding, and the click listeners read those tags to
 * choose the next screen. onRefresh starts a background ShareBindingFetcher that updates bindings
 * from the cloud and then, on the UI thread, either shows an error dialog or repopulates the
 * lists. Refreshes come from a swipe, from child callbacks, from a delay after resume and from
 * sync-complete messages while the fragment is started.
 */
package com.solvobex.nimbus.sharing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.StratusErrorDialog;
import app.profile.settings.Analytics;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;
import com.solvobex.nimbus.authentication.errorhandler.StratusException;
import com.solvobex.nimbus.card.models.SharedGlucose;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.List;

public class SharingFragment extends NimbusBaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        FragmentManager.OnBackStackChangedListener {

    public static final String KEY_SHARE_BINDING = "share_binding";
    public static final String TAG = SharingFragment.class.getName();

    private static final String SHARING_TAG = "Sharing";
    private static final String WATCHING_TAG = "Watching";
    /**
     * Reuses the sharing_list resource id only as a view-tag key, because View.setTag(int, Object)
     * requires an application resource id as its key.
     */
    private static final int KEY_TAG_SECTION = R.id.sharing_list;
    /**
     * Static, so it holds the handler of the most recently started instance. It is created and
     * registered in onStart, then unregistered and nulled in onStop.
     */
    private static SyncCompleteHandler mBackgroundSyncHandler;

    private SwipeRefreshLayout mRefresher;
    private LinearLayout      mSharingList;
    private LinearLayout      mWatchingList;
    private ShareBindingFetcher mShareBindingFetcher;
    /**
     * Set by onInvitationAccepted, then read and cleared on the fetcher's background thread, so
     * only the next fetch also syncs shared glucose values.
     */
    private boolean           mAcceptedInvite;

    /**
     * Card for an active binding where the current user is the sharer, showing the watcher. Each
     * card is inserted at index 0, so cards appear in reverse of the binding list order.
     */
    private void addSharingContact(ShareBinding shareBinding) {
        LinearLayout card = new SharingContactCardView(getActivity(),
                shareBinding.getWatcherFullName(), shareBinding.getWatcherEmail());
        card.setTag(KEY_TAG_SECTION, SHARING_TAG);
        card.setTag(shareBinding);
        card.setOnClickListener(onContactClickedListener);
        mSharingList.addView(card, 0);
    }

    /**
     * A pending outgoing invite shows only the watcher's email and routes taps to the invite
     * listener instead of the contact listener.
     */
    private void addSharingInvite(ShareBinding shareBinding) {
        LinearLayout card = new InvitationCardView(getActivity(), shareBinding.getWatcherEmail());
        card.setTag(KEY_TAG_SECTION, SHARING_TAG);
        card.setTag(shareBinding);
        card.setOnClickListener(onInviteClickedListener);
        mSharingList.addView(card, 0);
    }

    /**
     * Watching cards show the sharer's name and email, because here the other party is the one
     * sharing.
     */
    private void addWatchingContact(ShareBinding shareBinding) {
        SharingContactCardView card = new SharingContactCardView(getActivity(),
                shareBinding.getSharerFullName(),
                shareBinding.getSharerEmail());
        card.setTag(KEY_TAG_SECTION, WATCHING_TAG);
        card.setTag(shareBinding);
        card.setOnClickListener(onContactClickedListener);
        card.showAsInvitation(false);
        mWatchingList.addView(card, 0);
    }

    /**
     * Same card type as an active watching contact, but showAsInvitation(true) marks it as
     * pending, and taps go to the invite listener.
     */
    private void addWatchingInvite(ShareBinding shareBinding) {
        SharingContactCardView card = new SharingContactCardView(getActivity(),
                shareBinding.getSharerFullName(),
                shareBinding.getSharerEmail());
        card.setTag(KEY_TAG_SECTION, WATCHING_TAG);
        card.setTag(shareBinding);
        card.showAsInvitation(true);
        card.setOnClickListener(onInviteClickedListener);
        mWatchingList.addView(card, 0);
    }

    /**
     * Only NO_CONNECTIVITY and GENERAL_NOT_FOUND produce a dialog; other codes show nothing,
     * though onPostExecute still stops the spinner.
     */
    private void handleStratusError(StratusErrorCode stratusErrorCode) {

        switch (stratusErrorCode) {
            case NO_CONNECTIVITY:
            case GENERAL_NOT_FOUND:
                new StratusErrorDialog(getActivity(), stratusErrorCode)
                        .show();
                break;
        }

    }

    /**
     * Replaces the standard title and home icon with a centered custom layout. The cast requires
     * the host activity to be an AppCompatActivity. It runs on attach and again whenever the child
     * back stack empties, so this screen's bar setup is applied again after the last child screen
     * is popped.
     */
    private void initializeActionBar() {

        // configure ActionBar
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // centered title layout
        actionBar.setCustomView(R.layout.actionbar_centered_title);

        View customView = actionBar.getCustomView();

        ImageView iconNav = (ImageView) customView.findViewById(R.id.btn_nav_menu);
        iconNav.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // getActivity() is null once the fragment is detached, so in that case a toast on
                // the application instance is the only feedback.
                if (getActivity() != null) {
                    ((HomeActivity) getActivity()).toggle();
                } else {
                    Toast.makeText(Nimbus.getInstance(),
                            "We hit a snag! please press back until you exit the app, then try again.",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        TextView title = (TextView) customView.findViewById(R.id.text_actionbar_title);
        title.setText(R.string.sharing);
    }

    /**
     * Sets an empty arguments bundle; this screen reads no arguments of its own.
     */
    public static SharingFragment newInstance() {

        SharingFragment fragment = new SharingFragment();
        fragment.setArguments(new Bundle());

        return fragment;

    }

    /**
     * A Sharing-section card opens StopSharingFragment, and any other card opens
     * DeleteContactFragment. The noChildFragmentsExist guard keeps two child screens from stacking
     * when taps arrive before the first one closes.
     */
    private final View.OnClickListener onContactClickedListener = new DebouncedClickListener() {
        @Override
        public void onDebounceClick(View v) {

            if (noChildFragmentsExist()) {
                boolean isSharingContact = v.getTag(KEY_TAG_SECTION).equals(SHARING_TAG);
                SharingContactBaseFragment fragment = isSharingContact ? StopSharingFragment
                        .newInstance((ShareBinding) v.getTag()) :
                        DeleteContactFragment.newInstance((ShareBinding) v.getTag());

                FragmentTransaction fragmentTransaction =
                        Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(),
                                R.animator.slide_in_from_right,
                                R.animator.slide_out_to_right,
                                0,
                                R.animator.slide_out_to_right);
                // The child is laid over sharing_fragment_root and pushed on the child back stack,
                // so Back pops it and fires onBackStackChanged.
                fragmentTransaction.add(R.id.sharing_fragment_root,
                        fragment,
                        SharingContactBaseFragment.class.getName());
                fragmentTransaction.addToBackStack(SharingContactBaseFragment.TAG);
                fragmentTransaction.commit();
            }
        }
    };

    /**
     * For pending invites, a Sharing-section card opens InvitationOptionsFragment and a
     * Watching-section card opens InvitationResponseFragment. The same single-child rule and
     * back-stack push apply.
     */
    private final View.OnClickListener onInviteClickedListener = new DebouncedClickListener() {
        @Override
        public void onDebounceClick(View v) {

            if (noChildFragmentsExist()) {
                boolean isSharingContact = v.getTag(KEY_TAG_SECTION).equals(SHARING_TAG);
                SharingContactBaseFragment fragment = isSharingContact ? InvitationOptionsFragment
                        .newInstance((ShareBinding) v.getTag()) :
                        InvitationResponseFragment.newInstance((ShareBinding) v
                                .getTag());

                FragmentTransaction fragmentTransaction =
                        Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(),
                                R.animator.slide_in_from_right,
                                R.animator.slide_out_to_right,
                                0,
                                R.animator.slide_out_to_right);
                fragmentTransaction.add(R.id.sharing_fragment_root,
                        fragment,
                        SharingContactBaseFragment.class.getName());
                fragmentTransaction.addToBackStack(SharingContactBaseFragment.TAG);
                fragmentTransaction.commit();
            }
        }
    };

    /**
     * An empty child back stack means no child screen is currently open over the lists.
     */
    private boolean noChildFragmentsExist() {
        return getChildFragmentManager().getBackStackEntryCount() == 0;
    }

    /**
     * Works from the bindings already stored, not from the network. Both lists are cleared first,
     * so repeated calls never duplicate cards.
     */
    private void populateSharingContacts() {

        List<ShareBinding> shareBindings = ShareBinding.getShareBindings();
        mSharingList.removeAllViews();
        mWatchingList.removeAllViews();

        for (ShareBinding shareBinding : shareBindings) {

            // If this is a sharing situation
            if (shareBinding.getSharerGuid().equals(ProfileSettings.instance.getGuid())) {

                // If it's an active contact
                if (shareBinding.isStateSharing()) {
                    addSharingContact(shareBinding);
                }
                // Else it's an invitation not yet accepted by the other party
                else {
                    addSharingInvite(shareBinding);
                }
            }
            // If this is a watching situation
            else if (shareBinding.getWatcherGuid()
                            .isEmpty() || shareBinding.getWatcherGuid()
                            .equals(ProfileSettings.instance.getGuid())) {

                // If it's an active contact
                if (shareBinding.isStateSharing()) {
                    addWatchingContact(shareBinding);
                }
                // Else it's an invitation not yet accepted by the other party
                else {
                    addWatchingInvite(shareBinding);
                }
            }
            else {
                // This case is unhandled
                NimbusLog.logInfo("Share Binding is neither watcher nor Sharer");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeActionBar();
    }

    @Override
    public void onBackStackChanged() {
        // Re-applies the action bar only when the last child is gone and this fragment is not
        // being detached or removed, which avoids touching the activity's bar during teardown.
        if (getChildFragmentManager().getBackStackEntryCount() == 0 && !isDetached() && !isRemoving()) {
            initializeActionBar();
        }
    }

    /**
     * This callback and the invitation ones below ignore the guid and simply refresh the whole
     * list.
     */
    public void onContactRemoved(String guid) {
        onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sharing, container, false);
    }

    @Override
    public void onDestroy() {

        // on destroy, always clean up the async task
        if ((mShareBindingFetcher != null) && (!mShareBindingFetcher.isCancelled()) && (mShareBindingFetcher.getStatus() != AsyncTask.Status.FINISHED)) {
            mShareBindingFetcher.cancel(true);
        }

        // Pairs with the registration in onViewCreated.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clears any back-pressed listener on HomeActivity so it does not outlive this fragment.
        HomeActivity.setOnBackPressedListener(null);
        super.onDetach();
    }

    public void onErrorHandled() {
        onRefresh();
    }

    public void onInvitationAccepted(String guid) {
        // The flag is set before refreshing. If a fetch is already running, onRefresh starts none,
        // and whichever fetch next reaches the flag check does the glucose sync.
        mAcceptedInvite = true;
        onRefresh();
    }

    public void onInvitationCancelled(String guid) {
        onRefresh();
    }

    public void onInvitationDeclined(String guid) {
        onRefresh();
    }

    public void onInvitationSent(String guid) {
        onRefresh();
    }

    @Override
    public void onRefresh() {

        // Starts a new fetch only if none exists or the last one was cancelled or finished. A
        // request that arrives while a fetch is pending or running is dropped.
        if ((mShareBindingFetcher == null) || (mShareBindingFetcher.isCancelled()) || (mShareBindingFetcher.getStatus() == AsyncTask.Status.FINISHED)) {
            mShareBindingFetcher = new ShareBindingFetcher();
            mShareBindingFetcher.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the sharing contacts 3 seconds after resuming
        mRefresher.postDelayed(new Runnable() {
            public void run() {
                onRefresh();
            }
        }, 3000);
    }

    @Override
    public void onStart() {
        super.onStart();

        // create handler
        mBackgroundSyncHandler = new SyncCompleteHandler(this);

        // add handler
        SyncMessage.SyncComplete.addHandler(mBackgroundSyncHandler);
    }

    @Override
    public void onStop() {
        super.onStop();

        // remove handle
        SyncMessage.SyncComplete.removeHandler(mBackgroundSyncHandler);

        // kill handler
        mBackgroundSyncHandler = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Finds the lists and the refresher and registers for child back-stack changes. The lists
        // are filled at once from the stored bindings, before any fetch.
        super.onViewCreated(view, savedInstanceState);

        // mark current screen for analytics
        Analytics.trackScreen("Sharing");

        LinearLayout addButton = (LinearLayout) view.findViewById(R.id.add_new_contact);
        mSharingList = (LinearLayout) view.findViewById(R.id.sharing_list);
        mWatchingList = (LinearLayout) view.findViewById(R.id.watching_list);

        mRefresher = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mRefresher.setColorSchemeResources(R.color.glucose_hypo, R.color.glucose_normal, R.color.insulin_premix);
        mRefresher.setOnRefreshListener(this);

        getChildFragmentManager().addOnBackStackChangedListener(this);

        populateSharingContacts();

        // Opens NewInviteFragment under the same single-child rule as the card listeners.
        addButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                if (noChildFragmentsExist()) {
                    FragmentTransaction fragmentTransaction =
                            Nimbus.getInstance().beginAnimatedTransaction(getChildFragmentManager(),
                                    R.animator.slide_in_from_right,
                                    R.animator.slide_out_to_right,
                                    0,
                                    R.animator.slide_out_to_right);

                    fragmentTransaction.add(R.id.sharing_fragment_root,
                            NewInviteFragment.newInstance(),
                            NewInviteFragment.class.getName());
                    fragmentTransaction.addToBackStack(NewInviteFragment.TAG);
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Returns null on success, or a bundle holding the StratusErrorCode under "ERR_MSG" when the
     * cloud update throws StratusException. Other exceptions are not caught here.
     */
    private class ShareBindingFetcher extends AsyncTask<Void, Void,
            Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {

            // fetch sharing contacts
            try {
                // Attempt get all the active share bindings
                SharingManager.getInstance()
                        .updateShareBindingsFromCloud(Nimbus.getInstance());

                // The glucose sync runs only after an accepted invite, and the flag is cleared
                // only if both calls succeed. After an exception it stays set for the next fetch.
                if (mAcceptedInvite) {
                    // Get latest shared glucose values
                    SharedGlucose.syncAllSharedDatums(Nimbus.getInstance()
                            .getApplicationContext());
                    mAcceptedInvite = false;
                }
                return null;
            }
            catch (StratusException e) {

                NimbusLog.log("Nimbus", "Stratus Error for Sharing bindings request: " + e.getStratusErrorCode()
                                                                                           .name());

                // return error bundle
                Bundle bundle = new Bundle();
                bundle.putSerializable("ERR_MSG", e.getStratusErrorCode());
                return bundle;
            }
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);

            // manage UI/UX
            if (isAdded() && isResumed() && !isCancelled()) {

                // check for Stratus Error?
                if ((result != null) && result.containsKey("ERR_MSG")) {
                    StratusErrorCode errorCode = (StratusErrorCode) result.getSerializable("ERR_MSG");
                    handleStratusError(errorCode);
                }

                // update UI
                else {
                    populateSharingContacts();
                    Nimbus.getInstance().checkUnreadNotifications(true);
                }

                // always stop refreshing!
                mRefresher.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // start refreshing UI
            if (!mRefresher.isRefreshing()) {
                mRefresher.setRefreshing(true);
            }
        }

    }

    /**
     * Static nested class that holds a strong reference to one fragment. It refreshes only for the
     * SyncComplete message code while that fragment is added and resumed.
     */
    private static class SyncCompleteHandler extends Handler {

        private final SharingFragment mSharingFragment;

        public SyncCompleteHandler(SharingFragment sharingFragment) {
            super();
            this.mSharingFragment = sharingFragment;
        }

        @Override
        public void handleMessage(Message msg) {

            if (mSharingFragment.isAdded() && mSharingFragment.isResumed() && (msg.what == SyncMessage.SyncComplete.code)) {
                this.mSharingFragment.onRefresh();
            }
        }

    }

}
