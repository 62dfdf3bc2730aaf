/*
 * Receives completion of a settings update, the full settings read, one setting byte per record,
 * or an int error code.
 */
package com.solvobex.ambtsdk.lib.callbacks;

import com.solvobex.ambtsdk.lib.model.RecordListener;

public interface SettingsListener {

	void onSettingsUpdateComplete();
	void onSettingsReadComplete(RecordListener settings);
	void onSettingsRead(int record, byte settingValue);
	void onSettingsError(int errorType);

}
