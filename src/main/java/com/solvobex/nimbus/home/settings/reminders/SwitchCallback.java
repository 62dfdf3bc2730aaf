/*
 * Lets the list's host react to switch toggles and supply click listeners by position.
 */
package com.solvobex.nimbus.home.settings.reminders;

import android.view.View;

public interface SwitchCallback {

	void handleReminderSwitch(boolean isChecked, int groupPosition);
	
	View.OnClickListener getItemClickListener(int position);
}
