/*
 * Receives records one at a time, or as a batch with its error codes and total count, or the
 * record count, with separate int error codes for record reads and count reads.
 */
package com.solvobex.ambtsdk.lib.callbacks;

import com.solvobex.ambtsdk.lib.model.RecordParser;

import java.util.ArrayList;
import java.util.List;

public interface RecordsListener {

	void onRecordsCountAvailable(int count);
	void onRecordAvailable(RecordParser record);
	void onRecordsAvailable(ArrayList<RecordParser> parsedRecords, List<Integer> errors, int recordsCount);
	void onRecordError(int errorType);
	void onRecordsCountError(int errorType);

}
