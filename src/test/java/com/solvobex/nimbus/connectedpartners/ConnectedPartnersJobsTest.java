/*
 * Drives one flow through the connected partners screen: a signed-in user opens it from the home
 * drawer, adds a partner by code, opens its details, dials its number and removes it. Before each
 * test the host starts and StratusServer gets one care provider with code CARE42, and after each
 * test the server stops. The helper child finds a shown child fragment of the partners screen, so
 * each step can wait until the next screen is really there.
 */
package com.solvobex.nimbus.connectedpartners;

import static com.solvobex.nimbus.authentication.AndroidHost.*;
import static com.solvobex.nimbus.home.HomeScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.AndroidHost;
import com.solvobex.nimbus.authentication.ShadowSyncHost;
import com.solvobex.nimbus.home.HomeActivity;
import com.solvobex.nimbus.host.StratusServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connected partners: list, add by code, details and removal, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncHost.class)
public class ConnectedPartnersJobsTest {

    @Before
    public void startServer() {
        AndroidHost.start();
        // The code CARE42, the name Clinic One and the phone 5550100 registered here are what the
        // test types in, reads back and dials later.
        StratusServer.addCareProvider("CARE42", "clinic", "Clinic One", "Diabetes care", "clinic.example",
                "5550100", "care@clinic.example");
    }

    @After
    public void stopServer() {
        // As an @After method this runs after every test, whether it passed or failed.
        StratusServer.stop();
    }

    /**
     * Returns the first child fragment of the given type that already has a view, or null. A
     * fragment that is added but has no view yet counts as absent, so waitFor keeps polling until
     * it is shown.
     */
    private static Fragment child(Fragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void addAPartnerByCodeSeeItAndRemoveIt() throws Exception {
        signIn("pat@example.com", "patspass1");
        HomeActivity home = startHome();
        pick(home, R.id.item_drawer_connected_partners);
        Fragment partners = home.getSupportFragmentManager().findFragmentByTag(ConnectedPartnersFragment.TAG);
        ViewGroup list = partners.getView().findViewById(R.id.connected_partners_list_parent);

        partners.getView().findViewById(R.id.btn_add_connected_partner).performClick();
        // The add form is a child of the partners fragment, not of the activity, so the wait goes
        // through child().
        waitFor(() -> child(partners, AddConnectedPartnerFragment.class) != null);
        View add = child(partners, AddConnectedPartnerFragment.class).getView();
        assertEquals("Code", ((EditText) add.findViewById(R.id.input_activation_code)).getHint().toString());
        ((EditText) add.findViewById(R.id.input_activation_code)).setText("CARE42");
        add.findViewById(R.id.fancy_button_parent).performClick();
        // The list gains its row only once the add by code has gone through, so the test waits for
        // exactly one child.
        waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        waitFor(() -> child(partners, ConnectedPartnerDetailsFragment.class) != null);
        View details = child(partners, ConnectedPartnerDetailsFragment.class).getView();
        assertEquals("Clinic One", ((TextView) details.findViewById(R.id.care_provider_name)).getText().toString());
        // Clearing earlier started activities makes the next started activity checked below the
        // one started by the phone tap.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(home).clearNextStartedActivities();
        details.findViewById(R.id.care_provider_phone_number).performClick();
        // The phone tap first shows a confirmation dialog, and its positive button starts the tel:
        // intent for 5550100.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("tel:5550100", shadowOf(home).getNextStartedActivity().getDataString());
        details.findViewById(R.id.btn_deactivate).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is checked both on screen and in the stored ConnectedPartner records, so a row
        // that was only hidden from the list would not pass.
        waitFor(() -> list.getChildCount() == 0 && ConnectedPartner.getActiveConnectedPartners().isEmpty());
    }
}
