/*
 * Shows one invitation card: a linear layout that inflates the invitation_card layout into itself
 * and holds a text field for an email address. Every constructor inflates first and calls
 * initViews only after, because the field lookup needs the inflated children.
 */
package com.solvobex.nimbus.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.widgets.NimbusLinearLayout;

public class InvitationCardView extends NimbusLinearLayout {
    private TextView txtEmail;

    private void initViews() {
        // findViewById
        txtEmail = (TextView) findViewById(R.id.txtEmail);
    }

    public InvitationCardView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.invitation_card, this, true);
        initViews();
    }

    public InvitationCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.invitation_card, this, true);
        initViews();
    }

    /**
     * Chains to the single-context constructor, so txtEmail is already looked up before the email
     * is set on it.
     */
    public InvitationCardView(Context context, String email) {
        this(context);
        txtEmail.setText(email);
    }
}
