/*
 * Hosts the dashboard screen: a column of module views rebuilt from the visible module list, a
 * status bar showing sync state, and child fragments (cards, the module editor, the layout editor)
 * kept on the child back stack. Module views call back through RecentEntriesCallback to open a
 * card or the editor, and opening one makes this fragment the activity's back handler. When the
 * child back stack empties, onBackStackChanged restores the action bar, rebuilds the modules and
 * refreshes sync status. Two broadcast receivers are registered in onViewCreated and unregistered
 * in onDestroy: one refreshes the modules on a new reading, the other updates the meter button
 * when the meter count changes.
 */
package com.solvobex.nimbus.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.CardPickerDialog;
import app.profile.settings.Analytics;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.card.CardMessage;
import com.solvobex.nimbus.card.views.base.CardScrollFragment;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.dashboard.database.DashboardModuleList;
import com.solvobex.nimbus.dashboard.database.Module;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.widgets.StatusBar;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.timeline.TimelineFragment;
import com.solvobex.nimbus.util.DebouncedClickListener;
import com.solvobex.nimbus.util.NimbusLog;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends NimbusBaseFragment implements
        FragmentManager.OnBackStackChangedListener, RecentEntriesModule.RecentEntriesCallback, HomeActivity.OnBackPressedListener {

    public static final String CLASS_NAME = DashboardFragment.class.getName();

    /**
     * Used both as the card's fragment tag and as its back stack name, so isCardShowing and
     * onBackPressed can find the card.
     */
    private static final String CARD_TAG = CardScrollFragment.class.getSimpleName();

    private StatusBar statusBar;
    /**
     * Created in onCreateView, added to CARD_DELETED only once a card appears, and removed and set
     * to null in onDestroy.
     */
    private Handler cardHandler;
    /**
     * Replaced on each add-data tap; it holds only the last picker shown.
     */
    private CardPickerDialog addDatumDialog;

    /**
     * The module_section layout. Its last child stays when modules are rebuilt and every module is
     * inserted just before it, so loops over it stop at getChildCount() - 1.
     */
    private LinearLayout moduleContainer;
    /**
     * Module views made by the latest reloadModules call, in display order; cleared on rebuild and
     * in onDestroy.
     */
    private List<TimeRangeModuleView> modules;

    /**
     * Sets up the support action bar again each time the dashboard returns to the top: a centered
     * custom title, the drawer toggle and an add-data button. Assumes the host is an
     * AppCompatActivity, and a HomeActivity for the menu button.
     */
    private void initializeActionBar() {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(R.color.nimbus_transparent);
        actionBar.setHomeAsUpIndicator(R.color.nimbus_transparent);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(getString(R.string.dashboard));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_centered_title);
        // customView is the actionbar_centered_title layout set on the line above; the title text
        // and the add-datum button are both looked up inside it.
        final View customView = actionBar.getCustomView(); // get custom view
        ((TextView) customView.findViewById(R.id.text_actionbar_title)).setText(R.string.dashboard);


        // The menu button belongs to the activity's layout, not the custom view, so it is found
        // through getActivity().
        ImageView menuButton = getActivity().findViewById(R.id.btn_nav_menu);
        menuButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                ((HomeActivity) getActivity()).toggle();
            }
        });


        ImageView addDataButton = customView.findViewById(R.id.add_datum_button);
        addDataButton.setVisibility(View.VISIBLE);
        addDataButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View v) {
                // Taps are ignored while a card, a timestamped card or its editor is open, so the
                // picker cannot open over them.
                if (isCardShowing()) {
                    return;
                }
                // The picker gets the inner container id and is shown as a child dialog with no
                // tag.
                addDatumDialog = CardPickerDialog.createForRoot(R.id.dashboard_inner_container);
                addDatumDialog.show(getChildFragmentManager(),
                        null);
            }
        });

    }

    /**
     * Builds one label per entry of Module.mCustomDateRanges, in the same order, and uses the
     * singular format only for exactly one day. For example, an entry of 7 gives String.format of
     * the ndays string with 7, while 1 uses the nday string.
     */
    public static String[] formatDayRanges(Context context) {
        String[] result = new String[Module.mCustomDateRanges.length];
        for (int i = 0; i < Module.mCustomDateRanges.length; i++) {
            int ndays = Module.mCustomDateRanges[i];
            final String dayText = ndays == 1 ? context.getResources().getString(R.string.nday) : context.getResources().getString(R.string.ndays);
            result[i] = String.format(dayText, ndays);
        }
        return result;
    }

    /**
     * Helper method that returns true if card is showing
     */
    private boolean isCardShowing() {
        // A card counts as showing if any one of three tags is found in the child manager: the
        // dashboard card, a timestamped card, or the timestamp edit fragment.
        final FragmentManager manager = getChildFragmentManager();
        return (manager.findFragmentByTag(CARD_TAG) != null ||
                manager.findFragmentByTag(TimestampedCard.CLASS_NAME) != null ||
                manager.findFragmentByTag(TimestampCardEditFragment.FRAGMENT_TAG) != null);
    }

    private void popFragment() {
        // Pops nothing once the fragment has left its manager or is being removed. Otherwise
        // popBackStackImmediate acts on the parent manager, which removes the dashboard itself.
        if (isAdded() && !isRemoving()) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    /**
     * Throws away the current module views and recreates them, in list order, from the visible
     * modules of DashboardModuleList. Does nothing before onViewCreated has set moduleContainer or
     * while the fragment is not attached.
     */
    private void reloadModules() {
        if (moduleContainer == null || !isAdded()) {
            return;
        }
        if (modules != null) {
            modules.clear();
        } else {
            modules = new ArrayList<TimeRangeModuleView>();
        }
        // Removes every child except the last. For example, with 4 children, indices 0 to 2 are
        // removed and the trailing view stays.
        moduleContainer.removeViews(0, moduleContainer.getChildCount() - 1);
        final List<DashboardModule> dashboardModuleList = DashboardModuleList.newInstance().getVisibleModules();
        // With no visible modules, a single EmptyModuleView takes index 0 and modules stays empty.
        if (dashboardModuleList.isEmpty()) {
            EmptyModuleView emptyModuleView = new EmptyModuleView(getActivity());
            moduleContainer.addView(emptyModuleView, 0);
        } else {
            for (final DashboardModule dashboardModule : dashboardModuleList) {
                switch (dashboardModule.getType()) {
                    case GLUCOSE_AVERAGES:
                        final GlucoseAveragesModule averagesModule =
                                new GlucoseAveragesModule(getContext(), dashboardModule);
                        // Inserting at getChildCount() - 1 places each module just before the
                        // trailing view, so modules appear above it in list order.
                        moduleContainer.addView(averagesModule, moduleContainer.getChildCount() - 1);
                        modules.add(averagesModule);
                        break;
                    case PERCENT_IN_TARGET:
                        PercentInTargetView targetModule =
                                new PercentInTargetView(getContext(), dashboardModule);
                        moduleContainer.addView(targetModule, moduleContainer.getChildCount() - 1);
                        modules.add(targetModule);
                        break;
                    case RECENT_ENTRIES:
                        RecentEntriesModule recentEntriesModule =
                                new RecentEntriesModule(getContext(), this, dashboardModule);
                        moduleContainer.addView(recentEntriesModule, moduleContainer.getChildCount() - 1);
                        modules.add(recentEntriesModule);
                        break;
                    // An unknown type is logged and skipped, and no view is added for it.
                    default:
                        Log.e("Nimbus", "Unknown DashboardModule Type  --> " + dashboardModule.getModuleName());
                }
            }
        }
    }

    /**
     * Adds the fragment over dashboard_root with slide animations and records it on the child back
     * stack under its tag, so Back pops it and onBackStackChanged runs. It also makes this
     * fragment the activity's back handler.
     */
    private void pushFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = Nimbus.getInstance()
                .beginAnimatedTransaction(
                        getChildFragmentManager(),
                        R.animator.slide_in_from_right, R.animator.slide_out_to_right,
                        0, R.animator.slide_out_to_right);
        transaction.add(R.id.dashboard_root, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
        HomeActivity.setOnBackPressedListener(this);
    }

    private void updateSyncStatus() {
        // Skipped until onViewCreated has bound the status bar, and whenever the fragment is not
        // attached.
        if (statusBar == null || !isAdded() || isDetached()) {
            return;
        }

        final ProfileSettings profSettings = ProfileSettings.instance;
        final boolean singleAccount =
                profSettings.hasSingleAccount(getActivity());

        final int syncStatus;

        // Sets the status code passed to the status bar. With one account, a sync error
        // takes priority over active sync. Without one account the code is always 0.
        if (singleAccount) {
            if (profSettings.hasSyncError()) {
                syncStatus = 3;
            } else if (SyncManager.isSyncActive()) {
                syncStatus = 2;
            } else {
                syncStatus = 1;
            }
        } else {
            syncStatus = 0;
        }

        statusBar.setSyncStateAndRefresh(syncStatus);
    }

    @Override
    public void onCardRequested(CardScrollFragment cardFragment) {
        if (!isCardShowing()) {
            FragmentTransaction transaction = Nimbus.getInstance()
                    .beginAnimatedTransaction(
                            getChildFragmentManager(),
                            R.animator.slide_in_from_right, R.animator.slide_out_to_right,
                            0, R.animator.slide_out_to_right);
            transaction.add(R.id.dashboard_card_container, cardFragment, CARD_TAG);
            transaction.addToBackStack(CARD_TAG);
            transaction.commit();
            // Registered so the activity's Back press closes the card.
            HomeActivity.setOnBackPressedListener(this);
        } else {
            getChildFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onModuleEditRequested(DashboardModule module) {
        if (isCardShowing()) {
            getChildFragmentManager().popBackStackImmediate();
        } else {
            if (getChildFragmentManager().findFragmentByTag(ModuleEditFragment.MODULE_EDIT_TAG) == null) {
                ModuleEditFragment newModuleEditFragment = ModuleEditFragment.newInstance();
                newModuleEditFragment.setModule(module);
                pushFragment(newModuleEditFragment, ModuleEditFragment.MODULE_EDIT_TAG);
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(CARD_TAG) != null ||
                fm.findFragmentByTag(TimestampCardEditFragment.FRAGMENT_TAG) != null ||
                fm.findFragmentByTag(TimestampedCard.CLASS_NAME) != null
                || fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            //Pop actual fragment
            popFragment();
        }
    }

    @Override
    public void onBackStackChanged() {
        final FragmentManager fm = getChildFragmentManager();
        // An empty back stack means the dashboard is on top again, so the action bar, modules and
        // sync status are restored and Back handling goes back to the activity.
        if (fm.getBackStackEntryCount() == 0 && !isDetached() && !isRemoving()) {
            initializeActionBar();
            reloadModules();
            updateSyncStatus();
            HomeActivity.setOnBackPressedListener(null);
        }

        // A card on top needs Back handling and a deletion handler; a CARD_DELETED message sent to
        // that handler pops the card.
        if (isCardShowing()) {
            HomeActivity.setOnBackPressedListener(DashboardFragment.this);
            CardMessage.CARD_DELETED.addHandler(cardHandler);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Default modules are loaded only when the preference asks for them and analytics are not
        // disabled.
        if (AppPreferences.isLoadDefaultModules()) {
            if (!Nimbus.isAnalyticsDisabled()) {
                DashboardModule.loadDefaultModules();
            }
        }
        getActivity();


        View root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Created here, but it joins CARD_DELETED only in onBackStackChanged.
        cardHandler = new CardDeletedHandler(DashboardFragment.this);
        return root;
    }

    @Override
    public void onDestroy() {
        CardMessage.CARD_DELETED.removeHandler(cardHandler);
        // Pairs with the two registerReceiver calls in onViewCreated; unregisterReceiver throws
        // for a receiver that was never registered.
        getActivity().unregisterReceiver(this.newReadingReceiver);
        getActivity().unregisterReceiver(this.meterCountReceiver);
        cardHandler = null;
        if (modules != null) {
            modules.clear();
        }
        // Walks every child except the trailing view and closes any dialogs that each module view
        // holds.
        if (moduleContainer != null && moduleContainer.getChildCount() > 1) {
            for (int i = 0; i < moduleContainer.getChildCount() - 1; i++) {
                if (moduleContainer.getChildAt(i) instanceof TimeRangeModuleView) {
                    ((TimeRangeModuleView) moduleContainer.getChildAt(i)).dismissDialogs();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // statusBar is set in onViewCreated, so this needs the view to have been created.
        statusBar.dispose();
        HomeActivity.setOnBackPressedListener(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Modules and sync status are rebuilt on every resume, so the screen reflects the current
        // module list and sync state.
        super.onResume();
        reloadModules();
        updateSyncStatus();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable root consumes touches, so taps do not pass through to views underneath.
        view.setClickable(true);

        statusBar = view.findViewById(R.id.dashboard_status_bar);
        // Binds the status bar to the activity, the inner container id and the DASHBOARD drawer
        // item.
        statusBar.bind((AppCompatActivity) getActivity(),
                R.id.dashboard_inner_container,
                HomeActivity.DrawerItem.DASHBOARD);

        initializeActionBar();

        Button editLayoutButton = (Button) getView(R.id.edit_layout_button);
        editLayoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view) {
                // Opens the layout editor on the child back stack, so closing it triggers
                // onBackStackChanged.
                pushFragment(DashboardModulesFragment.newInstance(1), DashboardModulesFragment.DASHBOARD_MODULES_TAG);
            }
        });
        moduleContainer = (LinearLayout) view.findViewById(R.id.module_section);
        statusBar.setShareButtonClickListener(new DebouncedClickListener() {
            @Override
            public void onDebounceClick(View view) {
                TimelineFragment.ShareDialogFragment.newInstance().
                        show(getChildFragmentManager(), getString(R.string.share));
            }
        });

        // Listening here lets onBackStackChanged restore the dashboard when a child screen closes.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        IntentFilter meterCountIntentFilter = new IntentFilter("com.solvobex.nimbus.meter_count_updated");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to these receivers.
        getActivity().registerReceiver(this.meterCountReceiver,
                meterCountIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter newReadingIntentFilter = new IntentFilter("com.solvobex.nimbus.new_meter_reading");
        getActivity().registerReceiver(this.newReadingReceiver,
                newReadingIntentFilter, Context.RECEIVER_NOT_EXPORTED);


    }

    /**
     * Inner (non-static) handler. On a CARD_DELETED message it pops the top child entry, closing
     * the deleted card. It uses the enclosing fragment's child manager and checks the stored field
     * only against null.
     */
    private class CardDeletedHandler extends Handler {

        DashboardFragment fragment;

        public CardDeletedHandler(DashboardFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message inputMessage) {
            // Messages with any other code are ignored.
            if (inputMessage.what == CardMessage.CARD_DELETED.code) {
                if (fragment != null) {
                    NimbusLog.log("Nimbus", "Dashboard: Card deleted, updating..");
                    getChildFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    /**
     * Updates the meter button and logs the number of bonded meters as a KronosCount analytics
     * event.
     */
    private final BroadcastReceiver meterCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statusBar.updateMeterButton();
            Analytics.logEvent("KronosCount", String.valueOf(Meter.getAllBondedMeters().size()));
        }
    };

    private final BroadcastReceiver newReadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Needs at least one view besides the trailing one; then each TimeRangeModuleView in
            // front of it reloads its data.
            if (moduleContainer == null || moduleContainer.getChildCount() <= 1) {
                return;
            }
            for (int i = 0; i < moduleContainer.getChildCount() - 1; i++) {
                if (moduleContainer.getChildAt(i) instanceof TimeRangeModuleView) {
                    ((TimeRangeModuleView) moduleContainer.getChildAt(i)).refresh();
                }
            }
        }
    };

}
