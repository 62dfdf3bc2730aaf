/*
 * Generic callback that receives an untyped result object, or an int error code.
 */
package com.solvobex.ambtsdk.lib.callbacks;

public interface ResultListener {

	void onResult(Object result);
    void onError(int errorType);

}
