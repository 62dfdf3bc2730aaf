/*
 * Dialog fragment with its own layout of a message and positive and negative buttons. Setters only
 * store the texts, listener and title choice; onCreateDialog and onViewCreated apply them, so
 * calls made after those have no effect. A button with no listener closes the dialog through a
 * debounced dismiss listener.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.util.DebouncedClickListener;

public class NimbusDialogFragment extends DialogFragment {
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private boolean titleEnabled = false;
    /**
     * Defaults to the OK string; 0 keeps the text from the layout.
     */
    protected int buttonTextRes = R.string.ok;
    private int messageRes = 0;
    TextView messageView;
    Button positiveButton;
    Button negativeButton;
    public void setButtonTextRes(int buttonResId) {
        this.buttonTextRes = buttonResId;
    }
    public void setPositiveListener(DebouncedClickListener listener) {
        this.positiveListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!titleEnabled ) {
            Window window = dialog.getWindow();
            // requestFeature must come before content is set on the window, which is why it runs
            // as soon as the dialog exists.
            window.requestFeature(Window.FEATURE_NO_TITLE);

        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nimbus_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageView = view.findViewById(R.id.txt_dialog_message);
        positiveButton = view.findViewById(R.id.btn_positive);
        negativeButton = view.findViewById(R.id.btn_negative);
        if(buttonTextRes != 0) {
            positiveButton.setText(buttonTextRes);
        }
        if (messageRes != 0) {
            messageView.setText(messageRes);
        }
        // Null listeners fall back to dismissListener, so either button closes the dialog by
        // default.
        negativeButton.setOnClickListener(negativeListener == null ? dismissListener : negativeListener);
        positiveButton.setOnClickListener(positiveListener == null ? dismissListener : positiveListener);
    }

    /**
     * The field initializer runs at construction, so the listener exists before onViewCreated
     * reads it.
     */
    private final DebouncedClickListener dismissListener = new DebouncedClickListener() {
        @Override
        public void onDebounceClick(View v) {
            dismiss();
        }
    };
    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public void setTitleEnabled(boolean enabled) {
        this.titleEnabled = enabled;
    }
}
