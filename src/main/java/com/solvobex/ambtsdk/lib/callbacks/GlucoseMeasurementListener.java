/*
 * Receives a batch of GlucoseReading objects, the number of readings available, or a list of
 * integer error codes.
 */
package com.solvobex.ambtsdk.lib.callbacks;

import com.solvobex.ambtsdk.lib.model.GlucoseReading;

import java.util.ArrayList;
import java.util.List;

public interface GlucoseMeasurementListener {

	void onGlucoseMeasurementsAvailable(ArrayList<GlucoseReading> glucoseReadings);
	void onGlucoseMeasurementsCountAvailable(int numberOfReadings);
	void onGlucoseMeasurementErrors(List<Integer> errors);

}
