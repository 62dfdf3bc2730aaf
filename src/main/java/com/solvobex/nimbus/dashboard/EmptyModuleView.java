package com.solvobex.nimbus.dashboard;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.solvobex.nimbus.R;

/**
 * Shown in place of the module list when no dashboard module is visible.
 */
public class EmptyModuleView extends TextView {

    public EmptyModuleView(Context context) {
        super(context);
        // Centred so the message sits in the middle of the space the module list would take.
        setGravity(Gravity.CENTER);
        setText(R.string.empty_dashboard_database_name);
    }
}
