/*
 * Reports whether a time update finished, or failed with an int error code.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface SolvoBexTimeListener {

	void onSolvoBexTimeUpdated();
	void onSolvoBexTimeUpdatedError(int errorType);

}
