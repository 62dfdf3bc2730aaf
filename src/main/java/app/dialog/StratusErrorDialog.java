/*
 * AlertDialog that sets its title, message and one positive button from a StratusErrorCode while
 * it is constructed, so callers only need to show it. Every branch attaches the same listener,
 * which only dismisses, and every branch except INVALID_RESOURCE_OWNER labels the button with the
 * OK string.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.errorhandler.StratusErrorCode;

public class StratusErrorDialog extends AlertDialog {
    private StratusErrorCode errorCode;

    /**
     * Builds the content immediately; the switch needs a non-null code.
     */
    public StratusErrorDialog(Context context, StratusErrorCode errorCode) {
        super(context);
        this.errorCode = errorCode;
        // Runs inside the constructor; dismissClickListener is already set because field
        // initializers run right after super().
        showErrorMessage();
    }

    private void showErrorMessage() {
        final Resources resources = getContext().getResources();
        // Fetched once because most branches share it.
        String okButtonLabel = resources.getString(R.string.ok);
        switch (errorCode) {
            case GENERAL_UNAUTHORIZED:
                setTitle(R.string.update_application);
                setMessage(resources.getString(R.string.not_authorized));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            // Shares title and message with SHARE_BINDING_NOT_A_MEMBER; only the try-again button
            // label differs.
            case INVALID_RESOURCE_OWNER:
                setTitle(R.string.sharing_error_unauthorized);
                setMessage(resources.getString(R.string.sharing_error_unauthorized_message));
                setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.try_again), dismissClickListener);
                break;
            // Uses the same message as the default branch, but under a network-error title.
            case NO_CONNECTIVITY:
                setTitle(R.string.network_error);
                setMessage(resources.getString(R.string.network_error_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            case SHARE_BINDING_WATCHER_EMAIL_INVALID_FORMAT:
                setTitle(R.string.email_not_valid);
                setMessage(resources.getString(R.string.email_not_valid_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            case SHARE_BINDING_IN_USE:
                setTitle(R.string.dialog_title_oops);
                setMessage(resources.getString(R.string.binding_in_use_error_already_sharing));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            case SHARE_BINDING_SELF_REFERENCE:
                setTitle(R.string.sharing_error_self_reference);
                setMessage(resources.getString(R.string.sharing_error_self_reference_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            case SHARE_BINDING_NOT_A_MEMBER:
                setTitle(R.string.sharing_error_unauthorized);
                setMessage(resources.getString(R.string.sharing_error_unauthorized_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            // Both enrollment code errors fall through to one invalid-code message.
            case CARE_ENROLLMENT_ENROLLMENT_CODE_NOT_FOUND:
            case CARE_ENROLLMENT_ENROLLMENT_CODE_INVALID_FORMAT:
                setTitle(R.string.invalid_code);
                setMessage(resources.getString(R.string.invalid_enrollment_code_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            case CARE_ENROLLMENT_CARE_PROVIDER_IN_USE:
                setTitle(R.string.already_enrolled);
                setMessage(resources.getString(R.string.previously_enrolled_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            // Reuses the sharing unauthorized message under a not-found title.
            case GENERAL_NOT_FOUND:
                setTitle(R.string.error_not_found_title);
                setMessage(resources.getString(R.string.sharing_error_unauthorized_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
            // Any other code gets a sharing-error title with the network error message.
            default:
                setTitle(R.string.sharing_error);
                setMessage(resources.getString(R.string.network_error_message));
                setButton(DialogInterface.BUTTON_POSITIVE, okButtonLabel, dismissClickListener);
                break;
        }
    }

    /**
     * Closes through the DialogInterface passed in, which is this dialog.
     */
    private final OnClickListener dismissClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
}
