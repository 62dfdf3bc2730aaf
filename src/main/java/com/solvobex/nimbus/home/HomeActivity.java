/*
 * Hosts the app's main screen, where a navigation drawer swaps one container between section
 * fragments. The dashboard and timeline are detached and reattached rather than removed, so one
 * instance of each is reused. onCreate wires up the drawer, the sign-out handler, the OS-version
 * check, reminder scheduling, sync-service binding and three broadcast receivers, and onDestroy
 * tears those pieces down again. Back presses pass through a chain that closes the drawer, pops
 * top-level or child fragments, and then falls back to the landing screen before leaving the app.
 * Permission requests keep one pending id, justification and fragment in fields until
 * onRequestPermissionsResult routes the outcome back to the requester.
 */
package com.solvobex.nimbus.home;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.database.ModulesDatabaseHelper;
import app.database.NimbusDatabaseHelper;
import app.logbook.LogbookFragment;
import app.profile.settings.Analytics;
import app.profile.settings.AppPreferences;
import app.profile.settings.ProfileSettings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.views.ReAuthFragment;
import com.solvobex.nimbus.authentication.views.SignUpFragment;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.views.base.TimestampCardEditFragment;
import com.solvobex.nimbus.card.views.base.BaseCardEditFragment;
import com.solvobex.nimbus.card.views.base.TimestampedCard;
import com.solvobex.nimbus.card.views.glucose.GlucoseCardFragment;
import com.solvobex.nimbus.comms.KronosSyncService;
import com.solvobex.nimbus.connectedpartners.ConnectedPartnersFragment;
import com.solvobex.nimbus.dashboard.DashboardFragment;
import com.solvobex.nimbus.dashboard.database.DashboardModule;
import com.solvobex.nimbus.firstrun.FirstRunActivity;
import com.solvobex.nimbus.firstrun.CountryPickerFragment;
import com.solvobex.nimbus.home.about.AboutFragment;
import com.solvobex.nimbus.home.help.HelpFragment;
import com.solvobex.nimbus.home.help.UsersGuideFragment;
import com.solvobex.nimbus.home.meter.AddMeterFragment;
import com.solvobex.nimbus.home.meter.MeterFragment;
import com.solvobex.nimbus.home.profile.ProfileFragment;
import com.solvobex.nimbus.home.settings.AccountActivityLauncher;
import com.solvobex.nimbus.home.settings.SettingsFragment;
import com.solvobex.nimbus.home.settings.reminders.ExactAlarmReceiver;
import com.solvobex.nimbus.kronos.Meter;
import com.solvobex.nimbus.notifications.NotificationType;
import com.solvobex.nimbus.notifications.ReminderManager;
import com.solvobex.nimbus.notifications.ReminderScheduler;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.shared.NimbusBaseFragment;
import com.solvobex.nimbus.shared.WhatsNewDialogFragment;
import com.solvobex.nimbus.sharing.ShareBinding;
import com.solvobex.nimbus.sharing.SharingFragment;
import com.solvobex.nimbus.sharing.SharingInboxFragment;
import com.solvobex.nimbus.sharing.StratusRequiredFragment;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.timeline.SyncMessage;
import com.solvobex.nimbus.timeline.TimelineFragment;
import com.solvobex.nimbus.util.BuildConfigProperties;
import com.solvobex.nimbus.util.GlucoseUnits;
import com.solvobex.nimbus.util.NimbusLog;
import com.solvobex.nimbus.util.NimbusPermission;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Main activity for Nimbus
 *
 */
public class HomeActivity extends AppCompatActivity implements BaseCardEditFragment.CardCreatedListener, AccountActivityLauncher
{
    /**
     * Argument key for the date shown by the timeline
     */
    public static final String TIMELINE_LOGBOOK_DISPLAY_DATE = "display_date";
    /**
     * Request code for opening account activity
     */
    public static final int REQUEST_OPEN_ACCOUNT_MANAGER = 6;
    /**
     * Current selected item in the drawer
     */
    public static DrawerItem mCurrentMenuItem = DrawerItem.DASHBOARD;
    /**
     * Static, so it is shared by every instance and stays set until setOnBackPressedListener
     * replaces it. onBackPressed consults it in two places: when the back stack holds more than
     * one entry, and on the landing path before the orientation checks.
     */
    private static OnBackPressedListener mOnBackPressedListener;
    private DrawerLayout mDrawerLayout;
    private NimbusNavigationView mNavigationView;
    /**
     * Whichever fragment currently receives new cards and supplies the date bookmark. It is the
     * logbook after handleLandscape, the timeline after the timeline is selected, and null once
     * the dashboard is selected or the activity is destroyed.
     */
    private NimbusUpdater mNimbusUpdater;
    /**
     * Captured once when the activity object is built; checkOSVersion compares it against the
     * tested SDK range.
     */
    private int mOSversion = Build.VERSION.SDK_INT;
    /**
     * Keeps the last "almost finished" toast so that a repeated back press during a database
     * upgrade cancels it before showing a new one, instead of queueing several long toasts.
     */
    private Toast mToasty;

    /**
     * Volatile because setIsScanning and isScanning only store and read the flag and may be
     * reached from threads other than the main one.
     */
    private volatile boolean mIsScanning = false;

    private ImageView mBackgroundView;
    /**
     * Registered in onCreate and unregistered in onDestroy under the same SDK-level-S check, so
     * both sides must keep that condition identical or unregisterReceiver will meet a receiver
     * that was never registered.
     */
    private ExactAlarmReceiver mExactAlarmReceiver = new ExactAlarmReceiver();

    /**
     * Added through addLoadingListener in initializeNavigationMenu and removed in onDestroy before
     * the field is nulled. It casts the observable to ObservableBoolean, so it only works for
     * boolean properties.
     */
    private Observable.OnPropertyChangedCallback sharingEventCallback = new Observable.OnPropertyChangedCallback()
    {

        @Override
        public void onPropertyChanged(Observable observable, int propertyId)
        {
            ObservableBoolean eventChanged = (ObservableBoolean) observable;
            boolean isOn = eventChanged.get();
            // A true value shows the badged sharing icon and false shows the plain one. The drawer
            // item itself is not changed, only its icon.
            mNavigationView.updateMenuIcon(R.id.item_drawer_sharing, isOn ? R.drawable.ic_sharing_with_badge_24x24
                    : R.drawable.ic_sharing_24x24);
        }
    };
    /**
     * Paired with addNotificationListener and removeNotificationListener. Like the sharing
     * callback, it reads the boolean and swaps the inbox drawer icon between its badged and plain
     * versions.
     */
    private Observable.OnPropertyChangedCallback inboxEventCallback = new Observable.OnPropertyChangedCallback()
    {

        @Override
        public void onPropertyChanged(Observable observable, int propertyId)
        {
            ObservableBoolean eventChanged = (ObservableBoolean) observable;
            boolean isOn = eventChanged.get();

            mNavigationView.updateMenuIcon(R.id.item_drawer_inbox,
                    isOn ? R.drawable.ic_inbox_with_badge_24x24 : R.drawable.ic_inbox_24x24);
        }

    };
    /**
     * These three fields describe the single permission request in flight. requestNimbusPermission
     * and showPostNotificationsPermission fill them, and onRequestPermissionsResult reads them and
     * then clears them. A second request made before the first answer arrives overwrites the
     * earlier one.
     */
    private Integer mPendingPermissionId = null;
    private String mPendingPermissionJustification = null;
    private NimbusBaseFragment mPendingPermissionFragment = null;
    /**
     * Set only when a request is denied. onStop dismisses it so the dialog does not stay attached
     * to a stopped activity.
     */
    private AlertDialog mJustificationDialog = null;

    // Receives time and date changed broadcasts and restarts app on language changes
    private BroadcastReceiver mChangeReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Besides the actions handled below, the registration in onCreate also covers
            // power-save-mode changes, which match no branch and are ignored.
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_LOCALE_CHANGED) || action.equals("com.solvobex.nimbus.ACTION_RESTART_HOME"))
            {
                // This guard keeps a broadcast that arrives while the activity is already closing
                // from calling finish a second time.
                if (!isDestroyed() && !isFinishing())
                {
                    Log.w("Nimbus", "Finishing!");
                    finish();
                }
            }
            else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED))
            {
                // The notification goes out before the new zone id is stored. Storing the id means
                // the comparison in onCreate will not see this same zone as a change on the next
                // launch.
                handleTimeChangeNotification();

                ProfileSettings.instance.setCurrentTimeZone(TimeZone.getDefault().getID());
            }
        }
    };

    /**
     * Registered as not exported in onCreate. Each meter-count broadcast recomputes the branding,
     * which can change the action bar, the stored logo and the wallpaper.
     */
    private BroadcastReceiver mMeterCountReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any other action is ignored, although the filter only lets this one action through.
            if (action.equals("com.solvobex.nimbus.meter_count_updated"))
            {
                determineBranding();
            }
        }
    };

    /**
     * Created in initializeIPC and registered for sign-out messages. onDestroy clears all sync
     * handlers before nulling this reference.
     */
    private HomeHandler mHandler;
    /**
     * Only logs its callbacks. The binding in startAndBindCommService uses BIND_AUTO_CREATE, so
     * the connection mainly keeps the sync service bound for as long as the activity lives.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.v(HomeActivity.class.getSimpleName(), "onServiceConnected");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            Log.v(HomeActivity.class.getSimpleName(), "onServiceDisconnected");
        }
    };
    /**
     * Dismissed and cleared in onDestroy whenever it is set.
     */
    private AlertDialog mMeterDialog;

    /**
     * Adds the logbook fragment on landscape mode
     *
     * @param newFragment the logbook fragment to add
     */
    private void addLogbookFragment(Fragment newFragment)
    {
        if (newFragment != null)
        {
            // Fades in the new content and fades out whatever leaves, for both forward and popped
            // transitions.
            FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getSupportFragmentManager(), 0,
                    R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
            // Adds rather than replaces, so the logbook sits over the current content. The
            // LogbookFragment.TAG tag lets the timeline branch of onMenuItemSelected find and
            // remove it, and lets handleLogbookBackStack find its children.
            transaction.add(R.id.home_root_container, newFragment, LogbookFragment.TAG);
            // commitAllowingStateLoss lets the transaction go through even after the state has
            // been saved, at the cost of losing the change if the activity is recreated.
            transaction.commitAllowingStateLoss();
        }
        // The drawer is closed even when newFragment is null.
        closeNavigationMenuIfOpen();
    }

    /**
     * Closes the navigation drawer if open
     *
     * @return true if closed, false if not open already
     */
    private boolean closeNavigationMenuIfOpen()
    {
        // close the navigation menu
        if ((mDrawerLayout != null) && (mNavigationView != null))
        {
            // Returns true only when it actually closed the drawer. If either view is still null,
            // for example before initializeNavigationMenu has run, it does nothing and returns
            // false.
            if (mDrawerLayout.isDrawerOpen(mNavigationView))
            {
                mDrawerLayout.closeDrawer(mNavigationView);
                return true;
            }
        }
        return false;
    }

    /**
     * Decides the logo and action bar from the bonded meters. Branding applies only when exactly
     * one meter is bonded and its brand is one of the two brand constants checked below. For
     * example, two bonded meters, or one meter of any other brand, both take the default branch.
     */
    private void determineBranding()
    {
        // get all bonded meters
        List<Meter> bondedMeters = Meter.getAllBondedMeters();

        // determine if there is only one meter, and if so then check the brand
        final boolean singleMeter = bondedMeters.size() == 1;
        // Starts out true only for a single meter; the loop below can only turn it false.
        boolean brandedMeter = singleMeter;
        Meter.MeterBrand brand = Meter.MeterBrand.UNKNOWN;
        if (singleMeter)
        {
            // The list has exactly one entry here, so the loop runs once and leaves brand holding
            // that meter's brand for the branches below.
            for (Meter meter : bondedMeters)
            {
                brand = meter.getMeterBrand();
                if ((brand != Meter.MeterBrand.MEIJER) && (brand != Meter.MeterBrand.AMAZON))
                {
                    brandedMeter = false;
                    break;
                }
            }
        }

        // Of the two brands, the one tested first gets the bg0meijer drawable as its logo and the
        // other gets navy_bg.
        if (brandedMeter)
        {
            // build a new URI into your drawables already present in your apk
            StringBuilder uri = new StringBuilder()
                    .append(getResources().getResourceName(
                            brand == Meter.MeterBrand.MEIJER ? R.drawable.bg0meijer : R.drawable.navy_bg).replace(":", "/"));

            // The brand that maps to navy_bg also recolours the action bar; the other brand leaves
            // the bar as it is.
            if ((brand == Meter.MeterBrand.AMAZON) && (getSupportActionBar() != null))
            {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.amazon_orange)));
            }

            uri.insert(0, ContentResolver.SCHEME_ANDROID_RESOURCE + "://");
            Uri newLogoUri = Uri.parse(uri.toString());
            // Only the paths are compared, so the settings write and the wallpaper reload happen
            // only when the logo actually changes, not on every meter-count broadcast. A null
            // stored logo URI would fail here.
            if (!ProfileSettings.instance.getLogoUri().getPath().equals(newLogoUri.getPath()))
            {
                ProfileSettings.instance.setLogoUri(newLogoUri);

                // Only a wallpaper set to the logo follows the new logo; every other wallpaper
                // choice is left untouched.
                if (ProfileSettings.instance.getWallpaperId() == 1) // Wallpaper was "Logo" selection
                {
                    ProfileSettings.instance.setWallpaper(1, newLogoUri);
                    updateWallpaper();
                }
            }
        }
        else
        {
            // reset the logo to defaults, no single branded meter is in use

            // reset the action bar to default
            if (getSupportActionBar() != null)
            {
                // The action bar is reset on every pass through this branch, even when the stored
                // logo is already the default.
                getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.action_bar_background));
            }

            // build a new URI into your drawables already present in your apk
            StringBuilder uri = new StringBuilder().append(getResources().getResourceName(R.drawable.bg0)
                    .replace(":", "/"));

            // Builds the same kind of android.resource URI as the branded path, here for bg0.
            uri.insert(0, ContentResolver.SCHEME_ANDROID_RESOURCE + "://");
            Uri newLogoUri = Uri.parse(uri.toString());
            // As in the branded branch, the settings and wallpaper are rewritten only when the
            // default logo path differs from the stored one.
            if (!ProfileSettings.instance.getLogoUri().getPath().equals(newLogoUri.getPath()))
            {
                ProfileSettings.instance.setLogoUri(newLogoUri);
                if (ProfileSettings.instance.getWallpaperId() == 1) // Wallpaper was "Logo"
                // selection
                {
                    ProfileSettings.instance.setWallpaper(1, newLogoUri);
                    updateWallpaper();
                }
            }
        }
    }

    // Gets the resources value for the sharing notification setting, for logging
    private String getSharingNotificationAttribute()
    {
        int notificationMode = ProfileSettings.instance.getSharingNotifications();
        // The default value survives only for modes outside 0 to 4. For example, mode 7 yields
        // "error7" and also logs an error.
        String notificationSetting = "error" + notificationMode;

        switch (notificationMode)
        {
        case 0: // ALL
            notificationSetting = "All";
            break;
        case 1: // HYPO_HYPER
            notificationSetting = "HypoHyper";
            break;
        case 2: // HYPO
            notificationSetting = "Hypo";
            break;
        case 3: // HYPER
            notificationSetting = "Hyper";
            break;
        case 4: // NONE
            notificationSetting = "None";
            break;
        default:
            Log.e("Nimbus", "could not resolve sharing notification setting: "
                    + notificationMode + " to attribute");
            break;
        }
        return notificationSetting;
    }

    private long getTimeFrameMillis()
    {
        // The bookmark of the current updater, or the current time when there is none. This lets a
        // newly created timeline or logbook open at the date the previous view was showing.
        return mNimbusUpdater != null ? mNimbusUpdater.getDateBookmark() : Calendar.getInstance().getTimeInMillis();
    }

    // need to handle portrait mode single pane style so back button use is similar
    // to two pane mode in landscape
    private boolean handleChildFragmentsOnBackStack(String fragmentTag, String[] childFragmentTags)
    {
        // Returns false when the parent fragment is absent or none of the child tags is found.
        boolean handled = false;
        Fragment parentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if (parentFragment != null)
        {
            // Child tags are checked in array order. Only the first child found is removed, so
            // each back press drops one child.
            for (int i = 0; i < childFragmentTags.length; i++)
            {
                Fragment childFragment = parentFragment.getChildFragmentManager().findFragmentByTag(childFragmentTags[i]);

                // only act on this fragment if its currently visible
                if (childFragment != null)
                {
                    // The child is removed from the parent's own child manager, not from the
                    // activity's back stack, so nothing is popped here.
                    FragmentTransaction fragmentTransaction = Nimbus.getInstance().beginTransaction(
                            parentFragment.getChildFragmentManager(), 0, R.animator.fade_out);
                    fragmentTransaction.remove(childFragment);
                    fragmentTransaction.commit();
                    handled = true;
                    break;
                }
            }
        }

        return handled;
    }

    /**
     * Removes 'on-top' fragments from the backstack.
     *
     * @return true if something was on top and is now removed, false if to back button did
     *         not matter
     */
    private boolean handleFragmentsOnBackStack()
    {
        // Returns true after one popBackStack call when either the timestamp edit fragment or the
        // timestamped card is found by tag at activity level; otherwise it returns false and pops
        // nothing.
        boolean handled = false;
        final String[] visibleFragmentsTags = {
                TimestampedCard.class.getName(),
                TimestampCardEditFragment.class.getName()
        };
        // The condition inside does not use i, so the first pass already decides the result.
        for (int i = 0; i < visibleFragmentsTags.length; i++)
        {
            if ((getSupportFragmentManager().findFragmentByTag(TimestampCardEditFragment.FRAGMENT_TAG) != null)
                    || (getSupportFragmentManager().findFragmentByTag(TimestampedCard.CLASS_NAME) != null))
            {
                // popBackStack is asynchronous, so the fragment is still present until the manager
                // processes the pop.
                getSupportFragmentManager().popBackStack();
                handled = true;
                break;
            }
        }
        return handled;
    }

    private boolean handleHelpBackStack()
    {
        boolean handled = false;
        // Returns true only after it has removed the users-guide child from HelpFragment and
        // restored the help action bar.
        Fragment parentFragment = getSupportFragmentManager().findFragmentByTag(HelpFragment.TAG);
        if (parentFragment != null)
        {
            Fragment childFragment = parentFragment.getChildFragmentManager().findFragmentByTag(UsersGuideFragment.TAG);

            // only act on this fragment if its currently visible
            if ((childFragment != null) && !childFragment.isRemoving())
            {
                FragmentTransaction fragmentTransaction = Nimbus.getInstance().beginTransaction(
                        parentFragment.getChildFragmentManager(), 0, R.animator.fade_out);
                fragmentTransaction.remove(childFragment);
                fragmentTransaction.commit();
                ((HelpFragment) parentFragment).setActionBarContent();
                // The transaction commits asynchronously, but the action bar is reset straight
                // away.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Handles loading the landscape mode
     */
    private void handleLandscape()
    {
        // only show this if the country is already selected
        if ((ProfileSettings.instance.getCountryName() != null) && // need to select a
                // COUNTRY!!
                (getSupportFragmentManager().findFragmentByTag(CountryPickerFragment.class.getName()) == null)) // if the
        // country
        // selection screen is
        // up
        {
            // Landscape needs a chosen country and no open country picker. It hides the action
            // bar, closes any open timeline period dialog, and adds a fresh logbook at the current
            // date bookmark, which then becomes the updater. Each call creates a new logbook
            // instance.
            getSupportActionBar().hide();

            // New Timeline Fragment
            TimelineFragment timelineFragment = (TimelineFragment) getSupportFragmentManager().findFragmentByTag(
                    TimelineFragment.TAG);

            if (timelineFragment != null)
            {
                // dismiss the time selection picker if its up, this is actually the
                // Timeline fragment
                timelineFragment.dismissPeriodDialog();
            }

            // Read before mNimbusUpdater is replaced, so the new logbook opens at the date of the
            // view it covers. For example, a timeline bookmark at noon gives the logbook a noon
            // bookmark.
            long timeframeMillis = getTimeFrameMillis();

            LogbookFragment logbookFragment = LogbookFragment.newInstance();
            // The logbook now receives cards added through onActivityResult and supplies the
            // bookmark for the next view.
            mNimbusUpdater = logbookFragment;
            logbookFragment.setDateBookmark(timeframeMillis);

            addLogbookFragment(logbookFragment);
        }
    }

    // need to handle the various states possible in portrait mode.
    private boolean handleLogbookBackStack()
    {
        // The timestamped card, the edit fragment and the glucose card are each searched for as
        // children of the logbook; the first one found is removed.
        final String[] visibleLogbookFragments = {
                TimestampedCard.class.getName(),
                TimestampCardEditFragment.class.getName(),
                GlucoseCardFragment.CLASS_NAME
        };

        return handleChildFragmentsOnBackStack(LogbookFragment.TAG, visibleLogbookFragments);
    }

    // need to handle the various states possible in portrait mode.
    private boolean handleMeterBackStack()
    {
        // Same flow as the help handler: it removes a visible AddMeterFragment child from
        // MeterFragment and restores the meter action bar.
        boolean handled = false;
        Fragment parentFragment = getSupportFragmentManager().findFragmentByTag(MeterFragment.TAG);
        if (parentFragment != null)
        {
            Fragment childFragment = parentFragment.getChildFragmentManager().findFragmentByTag(AddMeterFragment.TAG);

            // only act on this fragment if its currently visible
            if ((childFragment != null) && !childFragment.isRemoving())
            {
                FragmentTransaction fragmentTransaction = Nimbus.getInstance().beginTransaction(
                        parentFragment.getChildFragmentManager(), 0, R.animator.fade_out);
                fragmentTransaction.remove(childFragment);
                fragmentTransaction.commit();
                ((MeterFragment) parentFragment).setActionBarContent();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Handles loading the portrait mode
     */
    private void handlePortrait()
    {
        // The action bar hidden by handleLandscape comes back before the content is reselected.
        getSupportActionBar().show();

        // Reselects the timeline if its drawer item is checked, and otherwise the dashboard. Both
        // go through onMenuItemSelected, whose timeline branch takes down a landscape logbook.
        if (mNavigationView.getMenu().findItem(R.id.item_drawer_timeline).isChecked())
        {
            showTimeline();
        }
        else
        {
            showDashboard();
        }
    }

    private void handleTimeChangeNotification()
    {
        List<Meter> meters = Meter.getAllBondedMeters();
        // The notification is sent only when at least one meter is bonded; a null or empty list
        // sends nothing.
        if ((meters != null) && (meters.size() > 0))
        {
            ReminderScheduler.getInstance().sendNotification(NotificationType.SIGNIFICANT_TIME_CHANGE);
        }
    }

    /**
     * Handles all IPC events being sent by Nimbus
     */
    private void initializeIPC()
    {
        // Built with the no-argument Handler constructor inside onCreate, so messages are handled
        // on the main thread's looper.
        mHandler = new HomeHandler(this);
        // Only the sign-out message is subscribed. HomeHandler responds by starting the first-run
        // flow and finishing this activity.
        SyncMessage.UserSigningOut.addHandler(mHandler);
    }

    /**
     * Creates the Navigation Menu Drawer
     */
    private void initializeNavigationMenu()
    {
        // initialize the navigation bar
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Must run after setContentView, because these lookups and the toolbar below come from the
        // inflated layout. It ends with goToHomeScreen, which needs the drawer menu.
        mNavigationView = (NimbusNavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(item -> {
            // Tapping the already-checked item does not switch content again, but the drawer still
            // closes. Returning true marks the item as selected.
            if (!item.isChecked())
            {
                onMenuItemSelected(item);
            }

            mDrawerLayout.closeDrawers();
            return true;
        });

        // add the callbacks for sharing
        Nimbus.getInstance().addLoadingListener(sharingEventCallback);
        // Both listeners are removed in onDestroy; adding them without that pairing would keep the
        // activity referenced.
        Nimbus.getInstance().addNotificationListener(inboxEventCallback);

        // set the toolbar to the action bar and remove the app name
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hiding the title relies on the toolbar just installed by setSupportActionBar, so the two
        // calls must stay in this order.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getDrawable(R.drawable.action_bar_background));

        // Locked closed, the drawer cannot be swiped open; only openDrawer calls open it.
        // onDrawerOpened unlocks it so it can be swiped shut, and onDrawerClosed locks it again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {

            @Override
            public void onDrawerClosed(
                    View drawerView)
            {
                // Sensor rotation comes back on close only when the timeline is checked; every
                // other section stays locked to its orientation.
                if (mNavigationView.getMenu().findItem(R.id.item_drawer_timeline).isChecked())
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerOpened(
                    View arg0)
            {
                // log the opening of the menu
                Analytics.tagScreen("Main Menu");
                // when the drawer menu appears on screen we need to stop sensor rotation,
                // even if the timeline switch is on. Once the drawer
                // closes we can reset the landscape status
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                // Unlocking while the drawer is open lets the user swipe it closed.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        });
        goToHomeScreen();
    }

    /**
     * Only these two sections are detached when left and reattached when chosen again, so a single
     * instance of each is reused. Every other section is removed and rebuilt.
     */
    private boolean isDashBoardOrTimeline(DrawerItem menuItem)
    {
        return menuItem.equals(DrawerItem.DASHBOARD) || menuItem.equals(DrawerItem.TIMELINE);
    }

    private void loadScrollingTimelineFragment(Fragment newFragment)
    {
        // Replaces whatever is in the container with the given fragment under the timeline tag,
        // then closes the drawer. A null fragment only closes the drawer.
        if (newFragment != null)
        {
            FragmentTransaction transaction = Nimbus.getInstance().beginAnimatedTransaction(getSupportFragmentManager(), 0,
                    R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
            transaction.replace(R.id.home_root_container, newFragment, TimelineFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
        closeNavigationMenuIfOpen();
    }

    // Switches the main content to the fragment of the selected drawer item
    private void onMenuItemSelected(MenuItem menuItem)
    {
        // nextMenuItem starts as the current item, so the drawer-toggle case, which chooses no
        // fragment, leaves the current section unchanged.
        DrawerItem nextMenuItem = mCurrentMenuItem;
        boolean isTimeLineSelection = false;
        Fragment fragment = null;
        // The fragment for the current section is looked up by the static current item's tag. It
        // may be detached, which is why the early-return check below also tests isDetached.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(HomeActivity.mCurrentMenuItem.getTag());
        // Choosing the item that is already current and showing does nothing, so a fragment is
        // never added twice.
        if ((menuItem.getItemId() == HomeActivity.mCurrentMenuItem.menuItemId) && (currentFragment != null)
                && !currentFragment.isDetached())
        {
            return;
        }

        switch (menuItem.getItemId())
        {
        case R.id.item_drawer_dashboard:
            DashboardFragment dashboardFragment = (DashboardFragment) getSupportFragmentManager().findFragmentByTag(
                    DrawerItem.DASHBOARD.getTag());
            // An existing dashboard is reused and told its back stack changed instead of being
            // rebuilt. Clearing the updater means card results are ignored while the dashboard is
            // shown.
            if (dashboardFragment == null)
            {
                dashboardFragment = DashboardFragment.newInstance();
            }
            else
            {
                dashboardFragment.onBackStackChanged();
            }
            mNimbusUpdater = null;
            nextMenuItem = DrawerItem.DASHBOARD;
            fragment = dashboardFragment;
            break;
        case R.id.item_drawer_timeline:
            isTimeLineSelection = true;
            nextMenuItem = DrawerItem.TIMELINE;
            long timeframeMillis = getTimeFrameMillis();
            TimelineFragment timelineFragment = (TimelineFragment) getSupportFragmentManager()
                    .findFragmentByTag(TimelineFragment.TAG);
            if (timelineFragment == null)
            {
                // Only a newly created timeline receives the display date, taken from the previous
                // updater's bookmark or the current time. An existing timeline keeps its own date.
                timelineFragment = TimelineFragment.newInstance();
                Bundle args = new Bundle();
                args.putLong(HomeActivity.TIMELINE_LOGBOOK_DISPLAY_DATE, timeframeMillis);
                timelineFragment.setArguments(args);
            }
            else
            {
                timelineFragment.onBackStackChanged();
            }
            fragment = timelineFragment;
            // The timeline becomes the updater, so newly created cards are forwarded to it.
            mNimbusUpdater = timelineFragment;

            Fragment loadedFragment = getSupportFragmentManager().findFragmentByTag(LogbookFragment.TAG);
            // A logbook that handleLandscape added over the content is removed here, so it does
            // not stay on top of the timeline.
            if (loadedFragment != null)
            {

                // Take down the logbook fragment
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(loadedFragment);
                transaction.commitAllowingStateLoss();
            }

            break;
        case R.id.item_drawer_meter:
            nextMenuItem = DrawerItem.METER;
            // Meter, profile, settings, help and about are rebuilt on every visit, because leaving
            // them removes them.
            fragment = new MeterFragment();
            break;
        case R.id.item_drawer_profile:
            nextMenuItem = DrawerItem.PROFILE;
            fragment = new ProfileFragment();
            break;
        case R.id.item_drawer_settings:
            nextMenuItem = DrawerItem.SETTINGS;
            fragment = new SettingsFragment();
            break;
        case R.id.item_drawer_help:
            nextMenuItem = DrawerItem.HELP;
            fragment = new HelpFragment();
            break;
        case R.id.item_drawer_about:
            nextMenuItem = DrawerItem.ABOUT;
            fragment = new AboutFragment();
            break;
        case R.id.item_drawer_sharing:
            nextMenuItem = DrawerItem.SHARING;
            // Without a single account, sharing, inbox and connected partners each show
            // StratusRequiredFragment built with the section's title string instead of the real
            // screen.
            fragment = (ProfileSettings.instance.hasSingleAccount(this)) ? new SharingFragment()
                    : StratusRequiredFragment.newInstance(R.string.sharing);
            break;
        case R.id.item_drawer_inbox:
            nextMenuItem = DrawerItem.INBOX;
            fragment = (ProfileSettings.instance.hasSingleAccount(this)) ? new SharingInboxFragment()
                    : StratusRequiredFragment.newInstance(R.string.inbox);
            break;
        case R.id.item_drawer_connected_partners:
            nextMenuItem = DrawerItem.CONNECTED_PARTNERS;
            fragment = (ProfileSettings.instance.hasSingleAccount(this)) ?
                    new ConnectedPartnersFragment() :
                    StratusRequiredFragment.newInstance(R.string.connected_partners_title);
            break;
        case android.R.id.home:
            // the action menu item we want to handle for all Nimbus screens
            // actually the logic for this is being handled by the close drawer
            // event on the drawer layout.
            if (!mDrawerLayout.isDrawerOpen(mNavigationView))
            {
                // Opening the drawer here also stops rotation, mirroring onDrawerOpened. No
                // fragment is chosen, so the transaction below commits with nothing to add.
                mDrawerLayout.openDrawer(GravityCompat.START);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            }
            break;
        // wildcard to eliminate unselectable menu items
        default:
            // Unknown ids return before the orientation, the transaction or the current item are
            // touched.
            return;
        }
        // Only the timeline allows sensor rotation; every other section is fixed.
        setRequestedOrientation(isTimeLineSelection ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // The section being left is detached if it is the dashboard or timeline, which keeps it in
        // the manager and findable by tag. Any other section is removed.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null)
        {
            if (isDashBoardOrTimeline(mCurrentMenuItem))
            {
                transaction.detach(currentFragment);
            }
            else
            {
                transaction.remove(currentFragment);
            }
        }

        if (fragment != null)
        {
            // if its the dashboard/timeline and its already added, we
            // just use attach
            if (isDashBoardOrTimeline(nextMenuItem)
                    && (getSupportFragmentManager().findFragmentByTag(nextMenuItem.getTag()) != null))
            {
                // Second and later visits to the dashboard or timeline find their tag and reattach
                // the existing instance.
                transaction.attach(fragment);
            }

            else if (getSupportFragmentManager().findFragmentByTag(nextMenuItem.getTag()) == null)// its
            // not
            // added yet
            {
                // A fragment not yet in the manager is added under its section tag.
                transaction.add(R.id.home_root_container, fragment, nextMenuItem.getTag());
                // only put it on the back stack once something is already there
                if ((getSupportFragmentManager().getBackStackEntryCount() > 0))
                {
                    // The very first section added is not put on the back stack, because the count
                    // is still zero then. Later additions are, so they can be popped.
                    transaction.addToBackStack(nextMenuItem.getTag());
                }
            }
            else
            // its already added
            {
                transaction.attach(fragment);
            }
        }
        // commit runs asynchronously, but the current item and the checked state are updated
        // straight away, so lookups made later in the same call still see the old fragments.
        transaction.commit();
        mCurrentMenuItem = nextMenuItem;
        menuItem.setChecked(true);
    }

    /**
     * The sharing_data extra maps share-binding GUIDs to notification bookmarks. Each binding
     * whose GUID is a key stores that bookmark and writes it to the database; bindings without a
     * matching key are left unchanged.
     */
    private void onSharingNotificationClicked(Intent intent)
    {
        // checking if extra from notification is not null
        if (intent.getSerializableExtra("sharing_data") != null)
        {
            // Only an extra that is not a HashMap makes this cast throw. The failure is printed
            // and no bindings are updated.
            try
            {
                // setting the local variables to what came from notification
                Map<String, Long> sharingExtra = (HashMap<String, Long>) intent
                        .getSerializableExtra("sharing_data");
                for (ShareBinding shareBinding : ShareBinding.getShareBindings())
                {
                    if ((sharingExtra != null) && sharingExtra.containsKey(shareBinding.getGuid()))
                    {
                        shareBinding.setFirstNotificationBookmark(sharingExtra.get(shareBinding.getGuid()));
                        shareBinding.commitToDatabase();
                    }
                }
            }
            catch (ClassCastException cce)
            {
                cce.printStackTrace();
            }
        }
    }

    /**
     * Sets the listener called when the user presses the back key, the listener will be
     * called when HomeActivity has processed the event itself.
     *
     * @param onBackPressed the listener instance
     */
    public static void setOnBackPressedListener(
            OnBackPressedListener onBackPressed)
    {
        mOnBackPressedListener = onBackPressed;
    }

    private void showCountrySelectionScreen()
    {
        // The picker is tagged with its class name, so this check and handleLandscape can tell
        // whether it is already showing; at most one is added.
        if (getSupportFragmentManager().findFragmentByTag(CountryPickerFragment.class.getName()) == null) // if
        // the
        // country
        // selection
        // screen is
        // not up
        {
            // Create new fragment and transaction
            Fragment newFragment = CountryPickerFragment.newInstance(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Add this fragment to the container view
            // and add the transaction to the back stack
            transaction.add(R.id.home_root_container, newFragment, CountryPickerFragment.class.getName());
            // Being on the back stack lets a back press pop the picker like any other top
            // fragment.
            transaction.addToBackStack(CountryPickerFragment.class.getName());

            // Commit the transaction
            transaction.commit();
            closeNavigationMenuIfOpen();
        }
    }

    private void showDashboard()
    {
        // Goes through onMenuItemSelected, so the same detach and attach rules apply as for a tap
        // in the drawer.
        onMenuItemSelected(mNavigationView.getMenu().findItem(R.id.item_drawer_dashboard));
    }

    private void startAndBindCommService()
    {
        // Start and bind to the sync service
        Intent bindIntent = new Intent(Nimbus.getInstance(), KronosSyncService.class);
        // The service is started as well as bound, so it keeps running after the binding ends
        // until it is stopped.
        startService(bindIntent);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the connection made in startAndBindCommService and drops it; onDestroy is the only
     * caller.
     */
    private void unBindCommService()
    {
        // Unbind from service
        unbindService(mConnection);
        mConnection = null;
    }

    /**
     * Reloads the wallpaper into the timeline, the navigation view and the background view. It
     * depends on mBackgroundView, which is set at the end of onCreate, so it only runs from
     * onResume or later.
     */
    private void updateWallpaper()
    {
        TimelineFragment timelineFragment = (TimelineFragment) getSupportFragmentManager().findFragmentByTag(
                TimelineFragment.TAG);
        if (timelineFragment != null)
        {
            timelineFragment.loadWallpaper();
        }
        try
        {
            InputStream inputStream = getContentResolver().openInputStream(
                    ProfileSettings.instance.getWallpaperUri());

            Drawable drawable = Drawable.createFromStream(inputStream, ProfileSettings.instance
                    .getWallpaperUri().toString());
            // The navigation view takes the drawable from the settings, while the background view
            // gets the image decoded from the stream above.
            mNavigationView.setBackground(ProfileSettings.instance.getWallpaper());
            mBackgroundView.setImageDrawable(drawable);
        }
        catch (FileNotFoundException e)
        {
            // When the wallpaper URI cannot be opened, the error is logged and the navigation view
            // and background keep their previous images, but the timeline reload above has already
            // run.
            Log.e("Nimbus", "Error loading the selected image for wallpaper", e);
        }
    }

    // Prompts the user to grant the 'exact alarm' permission in the system settings
    public void askForExactAlarmsPermission()
    {
        // Below SDK level S nothing is shown, since canExactAlarmsBeScheduled already reports true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.grant_exact_alarms));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    getString(R.string.grant_in_settings),
                    (dialog, id) ->
                    {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                        // The package URI makes the system settings screen open for this app's
                        // exact-alarm permission.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
            );

            builder.show();
        }
    }

    /**
     * Below SDK level S exact alarms need no grant, so the answer is always true there.
     */
    public boolean canExactAlarmsBeScheduled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return ((AlarmManager)Nimbus.getInstance().getSystemService(Context.ALARM_SERVICE))
                    .canScheduleExactAlarms();
        }
        return true;

    }

    /**
     * Creates a dialog showing warning that the current version of the operating system is not
     * supported at the moment and also shows what's new if necessary.
     */
    public final void checkOSVersion()
    {
        // The untested-version warning is shown for any SDK level outside 28 to 34 inclusive; for
        // example, level 35 shows it. Pressing OK stores the warning flag as false. The what's-new dialog is
        // only reached when this warning is not shown.
        if (((mOSversion > 34) || (mOSversion < 28)) && ProfileSettings.instance.isSupported())
        {
            // The dialog cannot be cancelled, so only OK closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.untested_configuration_warning, Build.VERSION.RELEASE));
            builder.setTitle(R.string.warning);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            ProfileSettings.instance.setUntestedOsWarning(false);
                            dialog.dismiss();
                        }
                    });

            // WCAG
            // set content description for dialog after create
            AlertDialog alert = builder.show();
            // The positive button exists only after show has created the dialog, so its content
            // description has to be set afterwards.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).
                    setContentDescription(getString(R.string.desc_untested_config_dialog));
        }
        else if (ProfileSettings.instance.isLegacyAccount())
        {
            // display the what's new dialog
            WhatsNewDialogFragment newDFrag = new WhatsNewDialogFragment();
            // Legacy accounts get the what's-new dialog, but only on launches where the OS warning
            // is not shown.
            newDFrag.show(getSupportFragmentManager(), WhatsNewDialogFragment.FRAGMENT_TAG);
        }
    }

    /**
     * Returns the current item displayed on the navigation menu
     *
     * @param item resource id of the item
     * @return resource id of the icon for that item
     */
    public int getCurrentBadge(int item)
    {
        // Delegates to the navigation view, which holds the badge state set by the sharing and
        // inbox callbacks.
        return mNavigationView.getCurrentBadge(item);
    }

    /**
     * Returns the drawable of the current background
     *
     * @return the drawable
     */

    public Drawable getCurrentWallpaper()
    {
        // The drawable last set by updateWallpaper, or whatever the layout supplies before then.
        return mBackgroundView.getDrawable();
    }

    /**
     * Loads the home page of Nimbus based on if the user is in landscape mode or portrait
     */
    public void goToHomeScreen()
    {
        // A landing screen of 1 means the timeline. In landscape it adds a logbook over the
        // content, and in portrait it selects the timeline; any other value selects the dashboard.
        // For example, landscape with landing value 0 still shows the dashboard.
        int landingScreen = ProfileSettings.instance.getHomeScreen();
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                && (landingScreen == 1))
        {
            handleLandscape();
        }
        else if (landingScreen == 1)
        {
            showTimeline();
        }
        else
        {
            showDashboard();
        }
    }

    /**
     * Every permission string must be granted. A permission with no strings counts as granted, and
     * the && stops checking after the first denial.
     */
    public final boolean haveNimbusPermission(NimbusPermission permission)
    {
        boolean haveAllPermissions = true;

        for (String permissionString : permission.getPermissionStrings())
        {
            haveAllPermissions = haveAllPermissions && (checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED);
        }

        return haveAllPermissions;
    }

    /**
     * Gets whether a scan is currently in progress
     *
     * @return true if scanning
     */
    public boolean isScanning()
    {
        // Only mirrors what setIsScanning last stored; nothing in this class sets it itself.
        return mIsScanning;
    }

    @Override
    public void launchAccountActivity(String accountFragmentName)
    {
        // addAccount is called with no activity and no callback, so the returned future carries
        // the authenticator's launch intent instead of starting the activity itself.
        AccountManager accountManager = AccountManager.get(getBaseContext());
        Bundle options = new Bundle();
        options.putString("ACCOUNT_FRAGMENT", accountFragmentName);

        final AccountManagerFuture<Bundle> future = accountManager.addAccount("com.solvobex.nimbus",
                "AuthToken", null, options, null, null, null);

        // future.getResult blocks until the authenticator answers, so it is read on a background
        // thread.
        AsyncTask.execute(new Runnable()
        {
            public void run()
            {
                Bundle bnd = null;
                Intent accountActivityIntent = null;
                try
                {
                    bnd = future.getResult();
                    // A null bundle and a thrown exception both leave the intent null, so either
                    // failure is logged twice: once for its cause and once below.
                    if (bnd == null)
                    {
                        Log.e("Nimbus", "Failed to add account - AccountManagerFuture contained a null bundle");
                    }
                    else
                    {
                        accountActivityIntent = (Intent) bnd.get(AccountManager.KEY_INTENT);
                    }
                }
                catch (OperationCanceledException | IOException | AuthenticatorException e)
                {
                    Log.e("Nimbus", "Failed to add account", e);
                }

                if (accountActivityIntent == null)
                {
                    Log.e("Nimbus", "Failed to add account - AccountManagerFuture contained a null intent");
                }
                else
                {
                    // The account screen is started for a result under
                    // REQUEST_OPEN_ACCOUNT_MANAGER; onActivityResult does not act on that code.
                    startActivityForResult(accountActivityIntent, REQUEST_OPEN_ACCOUNT_MANAGER);
                }
            }
        });
    }

    /**
     * Loads the MeterFragment with sensor rotation turned off.
     */
    public void launchMeterScreen()
    {
        // Rotation is fixed before switching, and onMenuItemSelected sets it to non-sensor again
        // for the meter section.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        onMenuItemSelected(mNavigationView.getMenu().findItem(R.id.item_drawer_meter));
    }

    /**
     * Launches the sign up screen in the account activity.
     */
    public void launchSignUpScreen()
    {
        launchAccountActivity(SignUpFragment.class.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only successful results are acted on. Request code 2000 carries a new card to the
        // current updater and is also what onCardCreated uses; request code 5 refreshes the
        // wallpaper. The superclass always receives the result so fragments can handle their own
        // codes.
        if (resultCode == AppCompatActivity.RESULT_OK)
        {
            if ((requestCode == 2000) && (mNimbusUpdater != null))
            {
                mNimbusUpdater.newCardAdded(data);
            }
            else if (requestCode == 5)
            {
                updateWallpaper();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {

        // if the Android DB is upgrading wait for that to finish before pressing
        // back.
        if (NimbusDatabaseHelper.isUpgrading())
        {
            // While the database upgrades, back presses are absorbed and only refresh the toast.
            if (mToasty != null)
            {
                mToasty.cancel();
            }
            mToasty = Toast.makeText(this, "We're almost finished!\nThanks for your patience...",
                    Toast.LENGTH_LONG);
            mToasty.show();
        }
        else
        {
            // drawer menu is open, so if back button is pressed we close it
            if (mDrawerLayout.isDrawerOpen(mNavigationView) || mDrawerLayout.isDrawerVisible(mNavigationView))
            {
                // An open or still-visible drawer is closed first, and nothing else happens on
                // that press.
                mDrawerLayout.closeDrawer(mNavigationView, true);
            }
            else if ((mDrawerLayout != null) && (mNavigationView != null)
                    && (mDrawerLayout.isDrawerOpen(mNavigationView) || mDrawerLayout.isDrawerVisible(mNavigationView)))
            {
                mDrawerLayout.closeDrawer(mNavigationView);
            }
            else if (!handleFragmentsOnBackStack()
                    && !handleLogbookBackStack()
                    && !handleHelpBackStack()
                    && !handleMeterBackStack())
            {
                // if its not the landing dashboard or timeline screen we pop off the
                // backstack
                if ((getSupportFragmentManager().getBackStackEntryCount() > 1))
                {
                    // With more than one back-stack entry, the registered listener takes priority.
                    // Without one, the current section is popped unless it is the dashboard or
                    // timeline, which are never popped this way.
                    if (mOnBackPressedListener != null)
                    {
                        mOnBackPressedListener.onBackPressed();
                    }
                    else if (!isDashBoardOrTimeline(mCurrentMenuItem))
                    {
                        getSupportFragmentManager().popBackStack();
                    }
                }
                else
                {

                    // let the larger layers track if they have any backstack
                    // functionality first
                    if (null != findViewById(R.id.button_accept))
                    {
                        // Any view with the accept-button id in the current hierarchy is clicked
                        // instead, letting that screen apply its own back behaviour.
                        findViewById(R.id.button_accept).callOnClick();
                    }
                    else if (null != mOnBackPressedListener)
                    {
                        mOnBackPressedListener.onBackPressed();
                    }
                    // in landscape mode the default back handling applies
                    else if (Nimbus.getInstance().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        // Landscape skips the landing-page redirect and uses the default back
                        // handling.
                        super.onBackPressed();
                    }
                    else
                    {
                        // Portrait leaves the app only from the landing page. For example, with
                        // landing value 0 and SETTINGS showing, back returns to the dashboard, and
                        // a second press on the dashboard leaves.
                        DrawerItem landingPage = ProfileSettings.instance.getHomeScreen() == 0 ? DrawerItem.DASHBOARD
                                : DrawerItem.TIMELINE;
                        if (mCurrentMenuItem != landingPage)
                        {
                            goToHomeScreen();
                        }
                        else
                        // we're on home screen
                        {
                            super.onBackPressed();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCardCreated(Intent dataIntent)
    {
        // Routes card creation from fragments through the same path as results from activities,
        // using request code 2000 so the card reaches the current updater.
        onActivityResult(2000, Activity.RESULT_OK, dataIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        // Checks the orientation of the screen
        super.onConfigurationChanged(newConfig);
        // Landscape adds a new logbook over the content and portrait restores the action bar and
        // section; any other orientation value is ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            handleLandscape();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            handlePortrait();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // When idling is enabled, or the saved permission state differs from the current one, the
        // saved state is discarded so no fragments are restored, and the idling flag is reset.
        if (Nimbus.idlingEnabled || ((savedInstanceState != null) && Nimbus.getInstance().permissionsChanged(savedInstanceState)))
        {
            Log.e("Nimbus",
                    "System permissions have been changed outside of the application, starting a clean HomeActivity");
            Nimbus.idlingEnabled = false;
            savedInstanceState = null;
        }
        // Meal times are reset before super.onCreate, which is what restores fragments from any
        // saved state.
        ProfileSettings.instance.resetMealTimes();
        super.onCreate(savedInstanceState);
        NimbusLog.logWarning("Nimbus", "onCreate() HomeActivity");

        List<Meter> meters = Meter.getAllBondedMeters();
        // A single bonded meter of the brand that determineBranding pairs with the orange action
        // bar gets a navy window background before the layout is set.
        if (meters.size() == 1 && meters.get(0).getMeterBrand() == Meter.MeterBrand.AMAZON)
        {
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.amazon_navy)));
        }

        // Must come before initializeNavigationMenu, whose findViewById calls need this layout.
        setContentView(R.layout.activity_home);

        // Need to request "Post Notifications" permission on Android 13 or greater
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Starts a pending permission request with no fragment attached. Its result reaches
            // onNimbusRequestPermissionResult, which does nothing in this class.
            showPostNotificationsPermission();
        }

        ReminderScheduler.createNotificationChannels();

        // The drawer is built before checkOSVersion, so a what's-new dialog can be shown over the
        // home content.
        initializeNavigationMenu();
        initializeIPC();
        checkOSVersion();

        // Listen for changes to the exact alarm permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // The receiver hears only this app's exact-alarm permission changes, and being not
            // exported it cannot receive broadcasts from other apps.
            IntentFilter exactAlarmIntentFilter = new IntentFilter(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
            registerReceiver(mExactAlarmReceiver, exactAlarmIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        // Reminders are only scheduled when exact alarms are allowed. Otherwise the user is asked
        // for the permission, but only when there are active reminders.
        if(canExactAlarmsBeScheduled())
        {
            // Reminders are started or cancelled only once exact alarms are allowed.
            ReminderManager.getInstance().startOrCancelAll(true);
        }
        else if(ProfileSettings.instance.hasActiveNotifications())
        {
            askForExactAlarmsPermission();
        }

        // The sync service is bound here and unbound in onDestroy, so exactly one binding exists
        // per activity lifetime.
        startAndBindCommService();

        setLocalyticsProfileAtts();
        // Listens for the meter-count broadcast so branding can follow meter bonding while the
        // activity is alive.
        IntentFilter meterCountFilter = new IntentFilter("com.solvobex.nimbus.meter_count_updated");
        registerReceiver(mMeterCountReceiver, meterCountFilter, Context.RECEIVER_NOT_EXPORTED);

        // Register the broadcast receiver for time changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction("com.solvobex.nimbus.ACTION_RESTART_HOME");
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // The same receiver handles time zone, locale, restart and power save broadcasts. Only a
        // time zone change goes into its time-change branch.
        registerReceiver(mChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Send a notification if the Time Zone has changed
        if (!ProfileSettings.instance.getCurrentTimeZone().equalsIgnoreCase(TimeZone.getDefault().getID()) && !Nimbus.isAnalyticsDisabled())
        {
            // Runs when the stored zone differs from the device's zone, ignoring case, unless
            // analytics is disabled. Storing the new id afterwards keeps the next launch from
            // repeating the notification.
            handleTimeChangeNotification();
            ProfileSettings.instance.setCurrentTimeZone(TimeZone.getDefault().getID());
        }

        // if user clicks notification we get here with a bundle
        if (getIntent().hasExtra("sharing_data"))
        {
            // A notification that launches the activity with sharing_data stores each binding's
            // bookmark before any sharing screen is shown.
            onSharingNotificationClicked(getIntent());
        }

        // Set the background image
        mBackgroundView = findViewById(R.id.home_root_container_background);
    }

    @Override
    public void onDestroy()
    {
        // The meter dialog is dismissed before teardown so no dialog stays attached to a destroyed
        // window.
        if (null != mMeterDialog)
        {
            mMeterDialog.dismiss();
            mMeterDialog = null;
        }

        // Unregister the broadcast receiver
        unregisterReceiver(mMeterCountReceiver);
        // Each of these receivers was registered in onCreate; both are unregistered
        // unconditionally.
        unregisterReceiver(mChangeReceiver);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            unregisterReceiver(mExactAlarmReceiver);
        }

        // remove callbacks for sharing
        Nimbus.getInstance().removeLoadingListener(sharingEventCallback);
        Nimbus.getInstance().removeNotificationListener(inboxEventCallback);

        // Nulling the receivers and callbacks after unregistering drops the last references this
        // activity holds to them.
        mMeterCountReceiver = null;
        mChangeReceiver = null;
        sharingEventCallback = null;
        inboxEventCallback = null;

        // This clears every sync-message handler, not only this activity's own mHandler.
        SyncMessage.clearAllHandlers();
        unBindCommService();

        // Any sync in progress is cancelled when the activity is destroyed.
        SyncManager.getInstance().cancelSync(false);

        // release the database helpers
        NimbusDatabaseHelper.releaseInstance();
        // Both database helpers are released here, so later database access must obtain them
        // again.
        ModulesDatabaseHelper.releaseInstance();

        mHandler = null;

        mNimbusUpdater = null;
        super.onDestroy();

        NimbusLog.logWarning("Nimbus", "onDestroy() HomeActivity");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Handles a sharing notification tapped while the activity is already running, the same
        // way onCreate does at launch.
        if (intent.hasExtra("sharing_data"))
        {
            onSharingNotificationClicked(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        NimbusLog.logWarning("Nimbus", "onPause() HomeActivity");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results for any other request code are ignored; the Integer is unboxed for the
        // comparison.
        if ((mPendingPermissionId != null) && (mPendingPermissionId == requestCode))
        {
            // All results must be granted. An empty results array leaves granted true.
            boolean granted = true;
            for (int result : grantResults)
            {
                granted = granted && (result == PackageManager.PERMISSION_GRANTED);
            }

            String justification = mPendingPermissionJustification;
            NimbusBaseFragment fragment = mPendingPermissionFragment;

            // The pending state is cleared before any callback, so a callback that requests again
            // starts from empty fields.
            mPendingPermissionId = null;
            mPendingPermissionJustification = null;
            mPendingPermissionFragment = null;

            if (granted)
            {
                // The outcome goes to the requesting fragment only while it is resumed; otherwise
                // the activity's own hook receives it.
                if ((fragment != null) && fragment.isResumed())
                {
                    fragment.onNimbusRequestPermissionResult(true);
                }
                else
                {
                    onNimbusRequestPermissionResult(true);
                }
            }
            else
            {
                // A denial shows the justification. Cancel or back reports false, while the
                // settings button opens the app's details screen without reporting any result.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(justification)
                        .setCancelable(true)
                        .setNegativeButton(
                                getString(R.string.cancel),
                                (dialog, id) ->
                                {
                                    dialog.dismiss();
                                    if ((fragment != null) && fragment.isResumed())
                                    {
                                        fragment.onNimbusRequestPermissionResult(false);
                                    }
                                    else
                                    {
                                        onNimbusRequestPermissionResult(false);
                                    }
                                }
                        )
                        .setOnCancelListener(
                                dialog ->
                                {
                                    dialog.dismiss();
                                    if ((fragment != null) && fragment.isResumed())
                                    {
                                        fragment.onNimbusRequestPermissionResult(false);
                                    }
                                    else
                                    {
                                        onNimbusRequestPermissionResult(false);
                                    }
                                }
                        )
                        .setPositiveButton(
                                getString(R.string.grant_in_settings),
                                (dialog, id) ->
                                {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                }
                        );
                // Kept in a field so onStop can dismiss it. Dismissing does not trigger the cancel
                // listener, so no false result is reported then.
                mJustificationDialog = builder.create();
                mJustificationDialog.show();
            }
        }
    }

    @Override
    protected void onResume()
    {
        NimbusLog.logWarning("Nimbus", "onResume() HomeActivity");

        super.onResume();

        // Runs after super.onResume, when mBackgroundView has already been set by onCreate.
        updateWallpaper();

        // When flagged, the target ceiling and glucose minimum go back to their defaults, the
        // global limits are recomputed, and the flag is cleared so this happens once.
        if (AppPreferences.isNeedsGlucoseMinMaxUpdate())
        {
            // Reset the stored glucose limits to the defaults
            ProfileSettings.instance.setTargetCeiling(GlucoseUnits.getDefaultTargetCeiling(), true);
            ProfileSettings.instance.setGlucoseMin(GlucoseUnits.getDefaultGlucoseMin(), true);

            Glucose.forceUpdateGlobalMinMax(true);

            AppPreferences.clearNeedsGlucoseMinMaxUpdate();
        }

        // make sure a country selection has been made
        if (ProfileSettings.instance.getCountryName() == null)
        {
            // only show the country dialog if the configuration has multiple options
            if (BuildConfigProperties.getInstance().getSupportedCountryCodes().length > 1)
            {
                // Several supported countries mean the user must pick one, so the picker is shown.
                showCountrySelectionScreen();
            }
            else
            {
                // With one supported country, that country is stored without asking.
                ProfileSettings.instance.setCountry(BuildConfigProperties.getInstance().getSupportedCountryCodes()[0]);
            }
        }

        updateWallpaper();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the current permission state so onCreate can detect permissions changed outside
        // the app and discard the stale saved state.
        Nimbus.getInstance().putPermissionState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Show the upgrade screen while the database upgrades, otherwise load the default
        // dashboard modules if they are needed
        if (NimbusDatabaseHelper.isUpgrading())
        {
            // During a database upgrade, the upgrade screen is added on top and placed on the back
            // stack.
            Fragment databaseUpgradingFragment = DatabaseUpgradingFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.home_root_container, databaseUpgradingFragment,
                    DatabaseUpgradingFragment.class.getName());
            transaction.addToBackStack(DatabaseUpgradingFragment.class.getName());
            transaction.commit();

        }
        else if (AppPreferences.isLoadDefaultModules())
        {
            // Default dashboard modules are loaded only when no upgrade is running and the
            // preference asks for them.
            DashboardModule.loadDefaultModules();
        }

        closeNavigationMenuIfOpen();

        NimbusLog.logWarning("Nimbus", "onStart() HomeActivity");

        // Automatic sync starts on every onStart.
        SyncManager.getInstance().startAutomaticSync(false);
    }

    @Override
    protected void onStop()
    {
        NimbusLog.logWarning("Nimbus", "onStop() HomeActivity");

        // The justification dialog is dropped when the activity stops; onRequestPermissionsResult
        // creates a new one on the next denial.
        if (mJustificationDialog != null)
        {
            mJustificationDialog.dismiss();
            mJustificationDialog = null;
        }
        super.onStop();
    }

    /**
     * Opens the navigation drawer
     */
    public void openDrawer()
    {
        // Opens the drawer directly, even though it is locked closed; onDrawerOpened then unlocks
        // it.
        mDrawerLayout.openDrawer(mNavigationView);
    }

    public final void requestNimbusPermission(NimbusPermission permission, String justification,
            NimbusBaseFragment fromFragment)
    {
        // When the permission is already held, no request is made and true is reported at once, to
        // the fragment if it is resumed and otherwise to the activity.
        if (haveNimbusPermission(permission))
        {
            if ((fromFragment != null) && fromFragment.isResumed())
            {
                fromFragment.onNimbusRequestPermissionResult(true);
            }
            else
            {
                onNimbusRequestPermissionResult(true);
            }
        }
        else
        {
            // Saves the justification, id and requesting fragment for onRequestPermissionsResult,
            // which clears them when the answer arrives.
            mPendingPermissionJustification = justification;
            mPendingPermissionId = permission.getPermissionId();
            mPendingPermissionFragment = fromFragment;

            // On SDK level S and above, a connect request also asks for scan permission, taking
            // the first string of each, so both are granted or denied together.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && permission == NimbusPermission.BLE_CONNECT) {
                requestPermissions(new String[]{NimbusPermission.BLE_SCAN.getPermissionStrings().get(0),
                        permission.getPermissionStrings().get(0)}, mPendingPermissionId);
            } else {
                // Otherwise every string of the permission is requested under its id.
                String[] permissions = new String[permission.getPermissionStrings().size()];
                permission.getPermissionStrings().toArray(permissions);

                requestPermissions(permissions, mPendingPermissionId);
            }
        }
    }

    /**
     * Callback for when permissions are granted or denied after a call to request permission
     * @param grantedOrDenied True if permissions were granted
     */
    protected void onNimbusRequestPermissionResult(boolean grantedOrDenied)
    {
        // Abstract functionality
    }

    /**
     * Set whether a scan is currently in progress
     *
     * @param updating true if scanning
     */
    public void setIsScanning(boolean updating)
    {
        // Only stores the flag read by isScanning.
        mIsScanning = updating;
    }

    /**
     * Sets the locale, birth year, sharing notification setting and gender in the analytics profile.
     */
    public final void setLocalyticsProfileAtts()
    {
        Locale locale = Locale.getDefault();

        // On SDK level N and above, the first entry of the configuration's locale list replaces
        // the default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // get the list of all languages that the device knows about
            LocaleList locales = getResources().getConfiguration().getLocales();
            // get the first language in the list, which is the user's primary preference
            locale = locales.get(0);
        }

        // store the user's preferences
        Analytics.setProfileAttribute("Language", locale.getLanguage());
        Analytics.setProfileAttribute("Country", locale.getCountry());
        Analytics.setProfileAttribute("Year", ProfileSettings.instance.getBirthYear());
        // The sharing label comes from getSharingNotificationAttribute, so an unknown mode is
        // recorded as "error" followed by its number.
        Analytics.setProfileAttribute("SharingNotifications", getSharingNotificationAttribute());
        Analytics.setProfileAttribute("Gender", ProfileSettings.instance.getGender());
    }

    public void showPostNotificationsPermission()
    {
        // If already granted, the activity hook gets true straight away. Otherwise a request
        // starts without setting the pending fragment, so the result goes to whatever fragment a
        // previous request left there, or to the activity.
        if(haveNimbusPermission(NimbusPermission.POST_NOTIFICATIONS))
        {
            onNimbusRequestPermissionResult(true);
        }
        else
        {
            mPendingPermissionJustification = getString(R.string.post_notifications_justification);
            mPendingPermissionId = NimbusPermission.POST_NOTIFICATIONS.getPermissionId();

            String[] permissions = new String[NimbusPermission.POST_NOTIFICATIONS.getPermissionStrings().size()];
            NimbusPermission.POST_NOTIFICATIONS.getPermissionStrings().toArray(permissions);

            requestPermissions(permissions, mPendingPermissionId);
        }
    }

    public void showReAuthScreen()
    {
        // Opens the account flow on the re-authentication fragment by passing its class name.
        launchAccountActivity(ReAuthFragment.class.getName());
    }

    /**
     * Loads the TimelineFragment
     */
    public void showTimeline()
    {
        // Goes through onMenuItemSelected, which reuses an existing timeline or creates one at the
        // current bookmark.
        onMenuItemSelected(mNavigationView.getMenu().findItem(R.id.item_drawer_timeline));
    }

    /**
     * Toggles the navigation menu being opened or closed
     */
    public void toggle()
    {
        // Opens or closes the drawer depending on its current state.
        if (mDrawerLayout.isDrawerOpen(mNavigationView))
        {
            mDrawerLayout.closeDrawer(mNavigationView);
        }
        else
        {
            mDrawerLayout.openDrawer(mNavigationView);
        }
    }

    /**
     * Enum for all menu items located in the navigation menu
     *
     */
    public enum DrawerItem
    {
        /**
         * Each item pairs a fragment-manager tag with a drawer menu id. The tag finds, adds,
         * attaches and detaches the section's fragment, and the id is compared in
         * onMenuItemSelected's early return.
         */
        DASHBOARD(DashboardFragment.CLASS_NAME, R.id.item_drawer_dashboard), TIMELINE(TimelineFragment.TAG,
                R.id.item_drawer_timeline), PROFILE(ProfileFragment.TAG, R.id.item_drawer_profile), SETTINGS(
                        SettingsFragment.TAG, R.id.item_drawer_settings), HELP(HelpFragment.TAG,
                                R.id.item_drawer_help), ABOUT(AboutFragment.TAG, R.id.item_drawer_about), METER(
                                        MeterFragment.TAG, R.id.item_drawer_meter), SHARING(SharingFragment.TAG,
                                                R.id.item_drawer_sharing), INBOX(SharingInboxFragment.TAG,
                                                R.id.item_drawer_inbox), CONNECTED_PARTNERS(ConnectedPartnersFragment.TAG,
                                                R.id.item_drawer_connected_partners);

        String mTag = "";
        int menuItemId;

        DrawerItem(
                String tag,
                int menuItemId)
        {
            // Both the tag and the menu item ID are stored.
            mTag = tag;
            this.menuItemId = menuItemId;
        }

        /**
         * Used as the tag in onMenuItemSelected and onBackPressed, so two items with the same tag
         * would share one fragment slot.
         */
        public String getTag()
        {
            return mTag;
        }
    }

    /**
     * Registered through setOnBackPressedListener; onBackPressed calls it only once its own drawer
     * and child-fragment handling has not consumed the press.
     */
    public interface OnBackPressedListener
    {
        /**
         * Called when the back button is pressed.
         */
        void onBackPressed();
    }

    /**
     * A {@link Handler} that hands off to FirstRunActivity when the user signs out
     *
     */
    private static class HomeHandler extends Handler
    {
        /**
         * Holds the activity strongly, so the handler must stay registered only while the activity
         * lives; onDestroy clears every sync handler.
         */
        private final HomeActivity activity;

        public HomeHandler(
                HomeActivity activity)
        {
            this.activity = activity;
        }

        @Override
        /**
         * The {@link Handler} handles the user signing out
         */
        public void handleMessage(Message msg)
        {
            // Only the sign-out message is handled; any other message is ignored.
            if (msg.what == SyncMessage.UserSigningOut.code)
            {
                // user signing out, we need to shut down syncing clients and handlers, and hand off to FirstRunActivity for
                // data wipe
                SyncMessage.clearAllHandlers();
                // Handlers are cleared and clients shut down before the first-run activity starts,
                // so nothing syncs while the data is being wiped.
                Nimbus.getInstance().shutdownClients();

                Intent data = new Intent(activity, FirstRunActivity.class);
                // The wipe_data extra asks FirstRunActivity to wipe the data, and finishing this
                // activity removes the home screen from the task.
                data.putExtra("wipe_data", true);
                activity.startActivity(data);
                activity.finish();
            }
        }
    }
}
