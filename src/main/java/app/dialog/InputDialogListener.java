/*
 * Callbacks InputDialog makes on a negative or positive button tap, each given the dialog.
 */
package app.dialog;

import androidx.fragment.app.DialogFragment;

public interface InputDialogListener {
    void onCancelled(DialogFragment dialogFragment);
    void onConfirmed(DialogFragment dialogFragment);
}
