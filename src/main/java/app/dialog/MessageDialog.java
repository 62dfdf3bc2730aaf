/*
 * Variant of the base dialog with a string message, a negative button hidden unless
 * setNegativeVisible(true), and an optional title from a resource id.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.solvobex.nimbus.R;

public class MessageDialog extends NimbusDialogFragment {

    private boolean negativeVisible = false;
    private String message;

    private int titleResId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (titleResId == 0) {
            Window window = dialog.getWindow();
            window.clearFlags(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setters may run before the views exist, so the stored visibility is applied here; the
        // setter also updates the button once it has been found.
        negativeButton.setVisibility(negativeVisible ? View.VISIBLE : View.GONE);
        positiveButton.setTextColor(getResources().getColor(R.color.action_bar_blue));
        // A button text of 0 falls back to OK here.
        positiveButton.setText(buttonTextRes == 0 ? R.string.ok:buttonTextRes);
        // Applied after the base class sets messageRes, so a string message wins over a resource.
        if (message != null) {
            messageView.setText(message);
        }
        // Runs only when a title resource was set.
        if (titleResId != 0) {
            getDialog().setTitle(titleResId);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNegativeVisible(boolean visible) {
        negativeVisible = visible;
        if (negativeButton != null) {
            negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    public void setTitleResId(int titleId) {
        // Turns on the base title, so the base onCreateDialog does not request a no-title window.
        this.setTitleEnabled(true);
        this.titleResId = titleId;
    }
}
