/*
 * Serves as Retrofit's log sink: each message goes to NimbusLog and is also appended, prefixed
 * with a timestamp, as one line to stratus_status.txt in a stratus folder under the java.io.tmpdir
 * directory. The file is opened afresh in append mode on every call, so lines accumulate across
 * calls and nothing here trims it.
 */
package com.solvobex.nimbus.authentication.errorhandler;

import android.util.Log;

import com.solvobex.nimbus.shared.Nimbus;
import com.solvobex.nimbus.util.NimbusLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import retrofit.RestAdapter;

public class StratusLogger implements RestAdapter.Log {
    public static final String STRATUS_LOG_DIR = System.getProperty("java.io.tmpdir") + "/stratus";
    public static final String STRATUS_FILE = "stratus_status.txt";

    private static final SimpleDateFormat STRATUS_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd:mm:ss.S", Locale.US);

    @Override
    public void log(String message) {
        NimbusLog.log("Nimbus", "Retrofit message: " + message);

        File directory = new File(STRATUS_LOG_DIR);
        // The result of mkdir is ignored, so a folder that already exists does not stop the file
        // from being opened below.
        directory.mkdir();
        File file = new File(directory, STRATUS_FILE);
        String timeStamp = STRATUS_TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime());
        String outputMsg = timeStamp + " " + message + "\n";

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            PrintWriter writer = new PrintWriter(fileOutputStream);

            writer.append(outputMsg);
            writer.flush();
            writer.close();

            fileOutputStream.close();
        } catch (FileNotFoundException ex) {
            // A missing or unopenable file is logged only when Nimbus.isAnalyticsDisabled()
            // returns true; otherwise it passes silently.
            if (Nimbus.isAnalyticsDisabled()) {
                Log.e("Nimbus", "Stratus Log file not found", ex);
            }
        } catch (IOException e) {
            Log.e("Nimbus", "Stratus Log file IO exception", e);
        }
    }

}
