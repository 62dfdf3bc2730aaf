/*
 * Shows the error dialog for a refused sign-in and checks that its title and its message come from
 * two different strings.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The error dialog of the account screens explains each error code with its own message.
 */
@RunWith(RobolectricTestRunner.class)
public class StratusErrorDialogTest {

    @Test
    public void aRefusedSignInShowsItsMessageNotItsTitleTwice() {
        Context context = RuntimeEnvironment.getApplication();
        // The dialog is built on the application context, so that context is given the app theme
        // first.
        context.setTheme(R.style.AppTheme);
        StratusErrorDialog dialog = new StratusErrorDialog(context, StratusErrorCode.INVALID_RESOURCE_OWNER);
        dialog.show();
        assertEquals(context.getString(R.string.sharing_error_unauthorized), shadowOf(dialog).getTitle().toString());
        // Matching the separate message string guards against the title being shown again as the
        // message.
        assertEquals(context.getString(R.string.sharing_error_unauthorized_message), shadowOf(dialog).getMessage().toString());
    }
}
