/*
 * Custom row view that inflates the new-meter layout into itself and shows a serial number and
 * company name; getSerialNumber reads the serial back from the displayed text.
 */
package com.solvobex.nimbus.home.meter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.widgets.NimbusLinearLayout;

public class NewMeterView extends NimbusLinearLayout {

	private TextView serial;
	private TextView company;


	/**
	 * The attributes are not applied; inflation runs as in the one-argument constructor.
	 */
	public NewMeterView(Context context, AttributeSet attrs) {
		this(context);
	}

	public NewMeterView(Context context) {
		super(context);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout lets initViews find both text views, so it must run after
		// inflation.
		inflater.inflate(R.layout.new_meter_list_item, this, true);
		initViews();
	}

	public NewMeterView(Context context, String serialNumber, String companyName) {
		this(context);
		serial.setText(serialNumber);
		company.setText(companyName);
	}

	private void initViews() {
		serial = (TextView) findViewById(R.id.txt_serial_number);
		company = (TextView) findViewById(R.id.txt_company_name);
	}


	public String getSerialNumber() {
		return serial.getText().toString();
	}
}
