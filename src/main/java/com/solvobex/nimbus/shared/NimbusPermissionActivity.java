/*
 * Base activity that wraps runtime permission requests. requestNimbusPermission reports success at
 * once if every permission string is granted. Otherwise it stores a pending id and justification
 * and asks the system. onRequestPermissionsResult matches that id and reports success, or on
 * denial shows the justification with a cancel option and a link to app settings. Subclasses
 * receive the outcome through onNimbusRequestPermissionResult. Each instance also finishes itself
 * on a locale change or on the restart broadcast from Nimbus, and starts automatic sync on every
 * onStart.
 */
package com.solvobex.nimbus.shared;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.sync.SyncManager;
import com.solvobex.nimbus.util.NimbusLog;
import com.solvobex.nimbus.util.NimbusPermission;

@SuppressLint("Registered")
public class NimbusPermissionActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Null when no request is outstanding; a second request overwrites the first, so only one is
     * tracked at a time.
     */
    private Integer mPendingPermissionId = null;
    private String mPendingPermissionJustification = null;
    private AlertDialog mJustificationDialog = null;

    protected void onNimbusRequestPermissionResult(boolean granted) {
        // no implementation required for base activity
    }

    public final boolean haveNimbusPermission(NimbusPermission permission) {
        // Every permission string must be granted; an empty list yields true.
        boolean haveThem = true;
        for (String permSpec : permission.getPermissionStrings()) {
            haveThem = haveThem && (checkCallingOrSelfPermission(permSpec) == PackageManager.PERMISSION_GRANTED);
        }
        return haveThem;
    }

    private final BroadcastReceiver mChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_LOCALE_CHANGED) || action.equals("com.solvobex.nimbus.ACTION_RESTART_HOME")) {
                // The guard avoids finishing an activity that is already on its way out.
                if (!isDestroyed() && !isFinishing()) finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction("com.solvobex.nimbus.ACTION_RESTART_HOME");
        registerReceiver(mChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; the receiver lives for the whole activity
        // lifetime.
        unregisterReceiver(mChangeReceiver);
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int permId, String[] permList, int[] grantResults) {
        // Results for any other request code are ignored, and so are results that arrive after the
        // pending state was cleared.
        if (mPendingPermissionId != null && mPendingPermissionId == permId) {
            boolean granted = true;
            for (int grantResult : grantResults) {
                granted = granted && (grantResult == PackageManager.PERMISSION_GRANTED);
            }

            // The pending state is cleared before any callback, so a callback can start a new
            // request.
            String justification = mPendingPermissionJustification;
            mPendingPermissionId = null;
            mPendingPermissionJustification = null;

            if (granted) {
                onNimbusRequestPermissionResult(true);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(justification)
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        onNimbusRequestPermissionResult(false);
                                    }
                                }).setOnCancelListener( new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        onNimbusRequestPermissionResult(false);
                                    }})
                        .setPositiveButton(getString(R.string.grant_in_settings),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);
                                    }
                                });
                // Kept so that onStop can dismiss it.
                mJustificationDialog = builder.create();
                mJustificationDialog.show();
            }
        }
    }

    /**
     * Called when the Activity becomes visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        NimbusLog.logWarning("Nimbus", "onStart() NimbusActivity");
        SyncManager.getInstance().startAutomaticSync(false);
    }

    /**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        NimbusLog.logWarning("Nimbus", "onStop() NimbusActivity");
        // dismiss does not run the cancel listener, so a dialog closed here reports no result to
        // the subclass.
        if (mJustificationDialog != null) {
            mJustificationDialog.dismiss();
            mJustificationDialog = null;
        }
        super.onStop();
    }

    public final void requestNimbusPermission(NimbusPermission permission, String message) {
        if (haveNimbusPermission(permission)) {
            onNimbusRequestPermissionResult(true);
        } else {
            mPendingPermissionJustification = message;
            mPendingPermissionId = permission.getPermissionId();
            // Converts the permission list into the array form that requestPermissions takes,
            // using the id as the request code.
            String permissions[] = new String[permission.getPermissionStrings().size()];
            permission.getPermissionStrings().toArray(permissions);
            requestPermissions(permissions, mPendingPermissionId);
        }
    }

}
