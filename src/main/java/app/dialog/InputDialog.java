/*
 * Dialog fragment with one text field typed for email addresses, whose positive button is enabled
 * only while PasswordUtils.isValidEmail accepts the text. The full constructor resolves all
 * strings and builds the EditText from a Context; the fragment is itself both the button listener
 * and the text watcher. Taps go to InputDialogListener, which can read the value through
 * getInputText. alertDialog is set in onCreateDialog and then used by afterTextChanged and
 * onResume to reach the positive button.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.authentication.PasswordUtils;

public class InputDialog extends DialogFragment implements DialogInterface.OnClickListener,
                                                            TextWatcher {
    private InputDialogListener listener;

    /**
     * Starts as the caller's choice, then follows validation; onResume reapplies it after the
     * dialog is shown again.
     */
    private boolean positiveEnabled;
    private EditText inputField;

    private String titleText;
    private String messageText;
    private String positiveButtonText;
    private String negativeButtonText;

    private AlertDialog alertDialog = null;

    /**
     * No-arg constructor for framework recreation. It sets no fields, so a recreated dialog has a
     * null listener and field, and onCreate closes it.
     */
    public InputDialog() {
    }

    public InputDialog(Context context, String text, InputDialogListener listener, int titleRes, int messageRes, int positiveResId, int negativeResId, boolean enablePositive) {
        this.listener = listener;
        this.positiveEnabled = enablePositive;
        this.inputField = new EditText(context);
        // Combines the text class with the email variation, which shapes the keyboard offered.
        this.inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // On focus the cursor moves to the end of the text, past any prefilled value.
        this.inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    inputField.setSelection(inputField.getText().length());
                }
            }
        });
        // Text is set before the watcher is added, so the prefill does not call afterTextChanged
        // while alertDialog is still null.
        this.inputField.setText(text);
        this.inputField.addTextChangedListener(this);
        this.inputField.setBackgroundResource(R.drawable.square_edittext);
        this.titleText = context.getString(titleRes);
        this.positiveButtonText = context.getString(positiveResId);
        this.negativeButtonText = context.getString(negativeResId);
        this.messageText = context.getString(messageRes);
    }

    //--------------------------------------------------------------------------
    // Implementation of TextWatcher
    //--------------------------------------------------------------------------

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        boolean isValidEmail = PasswordUtils.isValidEmail(text);
        // Stores and applies the result in one step so onResume can restore it. Example: with
        // positiveEnabled false, typing text that isValidEmail accepts enables the button and sets
        // the field true; deleting back to invalid text disables both.
        this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(this.positiveEnabled = isValidEmail);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int after, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Reads the field at call time, so it returns whatever text is there.
     */
    public String getInputText() {
        return this.inputField.getText().toString();
    }

    //--------------------------------------------------------------------------
    // Implementation of DialogInterface.OnClickListener
    //--------------------------------------------------------------------------

    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
        if (id == DialogInterface.BUTTON_POSITIVE) {
            // A positive tap only notifies; the listener reads the value through the dialog passed
            // in.
            InputDialog.this.listener.onConfirmed(InputDialog.this);
        } else {
            InputDialog.this.listener.onCancelled(InputDialog.this);
            dialogInterface.dismiss();
        }
    }

    //--------------------------------------------------------------------------
    // Overrides for DialogFragment
    //--------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the framework, the dialog has no texts, field or listener; it closes, and the
        // user asks again from the screen that opened it.
        if (this.listener == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.NimbusDialogTheme);

        builder.setTitle(this.titleText);
        builder.setMessage(this.messageText);
        builder.setView(this.inputField);
        builder.setPositiveButton(this.positiveButtonText, this);
        builder.setNegativeButton(this.negativeButtonText, this);

        // Kept so text changes and onResume can reach the positive button.
        return (this.alertDialog = builder.create());
    }

    /**
     * DialogFragment shows its dialog in onStart, before onResume, so getButton already returns
     * the created button here.
     */
    @Override
    public void onResume() {
        // Reapply the last known enabled state of the positive button.
        this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(this.positiveEnabled);

        super.onResume();
    }
}
