package com.solvobex.nimbus.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.widgets.NimbusLinearLayout;

/**
 * Widget to display a sharing contact, an invitation, and optionally whether a contact is pending.
 */
public class SharingContactCardView extends NimbusLinearLayout
{
	private TextView txtName;
	private TextView txtEmail;
	private TextView lblPending;

	public SharingContactCardView(Context context)
	{
		super(context);

		// Inflate
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sharing_contact_card, this, true);

		initViews();
	}

	public SharingContactCardView(Context context, AttributeSet attrs)
	{
		// The attributes are ignored; XML-inflated cards are built the same as ones made in code.
		this(context);
	}

	/**
	 * A convenience constructor for when the object needs to be populated at the time of creation.
	 *
	 * @param context the context
	 * @param name the full name of the contact
	 * @param email the email address of the contact
	 */
	public SharingContactCardView(Context context, String name, String email)
	{
		this(context);

		// Views are only found after the inflation in the base constructor, so this must follow
		// this(context).
		txtEmail.setText(email);
		txtName.setText(name);
	}

	private void initViews()
	{
		txtName = (TextView) findViewById(R.id.txtContactName);
		txtEmail = (TextView) findViewById(R.id.txtEmail);
		lblPending = (TextView) findViewById(R.id.txtPending);
	}

	/**
	 * Indicates if the view item represents an invitation.  False is set for when the view item represents
	 * a sharer contact.
	 *
	 * @param show True to display the "pending" label, false otherwise
	 */
	public void showAsInvitation(boolean show)
	{
		// GONE frees the label's space so sharer cards lay out without the gap.
		lblPending.setVisibility(show ? VISIBLE : GONE);
	}
}
