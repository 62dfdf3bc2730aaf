/*
 * Tests sharing between two users: one signed in on this device through AndroidHost.signIn, the
 * other created and signed in by otherUser, whose API calls stand for a second phone. show puts a
 * sharing fragment into a bare AppCompatActivity. child finds the child fragments that clicks
 * open, and waitFor polls for the results, such as mails and share bindings on the server or rows
 * in the lists. onlyBinding reads the other user's single binding to check invitation states, and
 * SharingManager.updateShareBindingsFromCloud pulls them onto this device. The server is started
 * before each test and stopped after it.
 */
package com.solvobex.nimbus.sharing;

import static com.solvobex.nimbus.authentication.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.profile.settings.ProfileSettings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.AndroidHost;
import com.solvobex.nimbus.authentication.ApiClients;
import com.solvobex.nimbus.authentication.ShadowSyncHost;
import com.solvobex.nimbus.card.models.Glucose;
import com.solvobex.nimbus.card.models.MealPeriod;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.home.HomeScreens;
import com.solvobex.nimbus.home.NimbusNavigationView;
import com.solvobex.nimbus.host.StratusServer;
import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.sync.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/** Sharing between two users of the stand-in server: one on this phone, one through the API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncHost.class)
public class SharingJobsTest {

    /**
     * The activity that hosts the most recently shown fragment; each call to show replaces it.
     */
    private AppCompatActivity home;

    @Before
    public void startServer() {
        AndroidHost.start();
    }

    @After
    public void stopServer() {
        StratusServer.stop();
    }

    /** The other user's phone: registered on the stand-in and signed in through the API. */
    private static API otherUser(String email) throws Exception {
        // The other user always gets the names Sam Other and the password "otherpass1", so only
        // the email varies.
        ApiClients.getInstance().createUser("Sam", "Other", email, "otherpass1");
        // The access_token field of the sign-in response becomes the API's credential.
        return ApiClients.createApi(ApiClients.getInstance().requestAuthToken(email, "otherpass1", "AuthToken")
                .get("access_token").getAsString(), true);
    }

    private <T extends Fragment> T show(T fragment) {
        home = Robolectric.setupActivity(AppCompatActivity.class);
        // commitNow attaches the fragment at once, so its view exists when show returns.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Returns the first child fragment of the given type, or null. waitFor can therefore poll both
     * for a fragment to appear and for it to go away.
     */
    private static Fragment child(Fragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /** Presses OK on the screen's message dialog. */
    private static void confirm(Fragment screen, String dialogTag) {
        // The dialog is added asynchronously, so the test polls for its tag before pressing OK.
        waitFor(() -> screen.getChildFragmentManager().findFragmentByTag(dialogTag) != null);
        screen.getChildFragmentManager().findFragmentByTag(dialogTag).getView().findViewById(R.id.btn_positive).performClick();
    }

    /**
     * Gives null unless exactly one binding exists, for 0 as for 2. Chaining get onto that null
     * throws, which onlyBindingOrEmpty turns into "".
     */
    private static JsonObject onlyBinding(API api) throws Exception {
        JsonArray bindings = api.getShareBindings();
        return bindings.size() == 1 ? bindings.get(0).getAsJsonObject() : null;
    }

    @Test
    public void inviteAContactAndResendTheInvitation() throws Exception {
        API watcher = otherUser("wes@example.com");
        signIn("sal@example.com", "salspass1");
        SharingFragment sharing = show(new SharingFragment());

        sharing.getView().findViewById(R.id.add_new_contact).performClick();
        waitFor(() -> child(sharing, NewInviteFragment.class) != null);
        View invite = child(sharing, NewInviteFragment.class).getView();
        // The button of a new invite must read "Invite".
        assertEquals("Invite", ((TextView) invite.findViewById(R.id.btnText)).getText().toString());
        ((EditText) invite.findViewById(R.id.invite_destination_email)).setText("wes@example.com");
        invite.findViewById(R.id.btn_invite).performClick();
        // One mail to the invitee shows that the invitation went out.
        waitFor(() -> StratusServer.mailsTo("wes@example.com").size() == 1);
        // The invitee sees the binding in the "invited" state before any answer.
        assertEquals("invited", onlyBinding(watcher).get("state").getAsString());
        confirm(child(sharing, NewInviteFragment.class), "InvitationSentDialog");

        ViewGroup pending = sharing.getView().findViewById(R.id.sharing_list);
        // The invitation fills the sharing list once the fragment has reloaded, which takes a
        // wait.
        waitFor(() -> pending.getChildCount() == 1);
        pending.getChildAt(0).performClick();
        waitFor(() -> child(sharing, InvitationOptionsFragment.class) != null);
        Fragment options = child(sharing, InvitationOptionsFragment.class);
        // Resending from the options fragment must send a second mail, raising the count from 1 to
        // 2.
        options.getView().findViewById(R.id.fancy_button_parent).performClick();
        waitFor(() -> StratusServer.mailsTo("wes@example.com").size() == 2);
        confirm(options, "InvitationSentDialog");
        // Confirming the sent dialog also closes the options fragment.
        waitFor(() -> child(sharing, InvitationOptionsFragment.class) == null);
    }

    @Test
    public void acceptAnInvitationAndSeeTheSharedReadings() throws Exception {
        API sharer = otherUser("sue@example.com");
        // The invitation and a 140 reading from an hour ago (3,600,000 ms) exist before viv signs
        // in on this device.
        sharer.sendInvite("viv@example.com");
        sharer.createDatum(new Glucose(140, System.currentTimeMillis() - 3600000, TimeZone.getDefault().getID(),
                MealPeriod.NO_TAG, "", "", false).createDatumBody());
        signIn("viv@example.com", "vivspass1");
        SharingFragment sharing = show(new SharingFragment());

        // A refresh is started directly instead of waiting for one.
        sharing.onRefresh();
        ViewGroup watching = sharing.getView().findViewById(R.id.watching_list);
        waitFor(() -> watching.getChildCount() == 1);
        // An invitation not yet answered shows the pending marker in the watching list.
        assertTrue(watching.getChildAt(0).findViewById(R.id.txtPending).isShown());
        watching.getChildAt(0).performClick();
        waitFor(() -> child(sharing, InvitationResponseFragment.class) != null);
        // the accept button as a whole, as accessibility services click it
        child(sharing, InvitationResponseFragment.class).getView().findViewById(R.id.btn_positive).performClick();
        // Polls the sharer's side until the binding reads "sharing". An exception while polling
        // counts as "not yet".
        waitFor(() -> "sharing".equals(onlyBindingOrEmpty(sharer)));

        SharingInboxFragment inbox = show(new SharingInboxFragment());
        inbox.onRefresh();
        ListView readings = inbox.getView().findViewById(R.id.inbox_listview);
        // The inbox lists the single reading the sharer created.
        waitFor(() -> readings.getAdapter() != null && readings.getAdapter().getCount() == 1);
    }

    @Test
    public void anAcceptedInvitationBecomesAnEventForTheSharer() throws Exception {
        API watcher = otherUser("abe@example.com");
        signIn("bea@example.com", "beaspass1");
        ShareBinding.sendInvitation(Nimbus.getInstance(), "abe@example.com");
        SharingManager.getInstance().updateShareBindingsFromCloud(Nimbus.getInstance());
        // The watcher accepts by the binding's guid with an empty JSON body.
        watcher.acceptInvitation(onlyBinding(watcher).get("guid").getAsString(), new JsonObject());

        SharingManager.getInstance().updateShareBindingsFromCloud(Nimbus.getInstance());
        // The acceptance found by the second pull is recorded as a new event to notify about.
        assertTrue(SharingEvent.hasNewEventsForNotification());
        ViewGroup contacts = show(new SharingFragment()).getView().findViewById(R.id.sharing_list);
        waitFor(() -> contacts.getChildCount() == 1);
        assertFalse("an accepted contact is not pending", contacts.getChildAt(0).findViewById(R.id.txtPending).isShown());
    }

    @Test
    public void aWithdrawnInvitationTakesTheBadgeOffSharing() throws Exception {
        API sharer = otherUser("una@example.com");
        String invitation = sharer.sendInvite("ray@example.com").get("guid").getAsString();
        signIn("ray@example.com", "rayspass1");
        ProfileSettings.instance.setCountry("US");
        HomeActivity home = HomeScreens.startHome();
        MenuItem sharing = ((NimbusNavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.item_drawer_sharing);
        SharingManager.getInstance().updateShareBindingsFromCloud(Nimbus.getInstance());
        // Idling the main looper lets queued UI work run before the icon is read.
        shadowOf(Looper.getMainLooper()).idle();
        // An open invitation gives the sharing menu item the badged icon.
        assertEquals(R.drawable.ic_sharing_with_badge_24x24, shadowOf(sharing.getIcon()).getCreatedFromResId());

        sharer.deleteInvitation(invitation);
        SharingManager.getInstance().updateShareBindingsFromCloud(Nimbus.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the invitation is deleted and pulled again, the plain icon returns.
        assertEquals(R.drawable.ic_sharing_24x24, shadowOf(sharing.getIcon()).getCreatedFromResId());
    }

    /**
     * Returns the state of the only binding, or "" on any exception, including the one thrown when
     * onlyBinding gives null.
     */
    private static String onlyBindingOrEmpty(API api) {
        try {
            return onlyBinding(api).get("state").getAsString();
        } catch (Exception e) {
            return "";
        }
    }
}
