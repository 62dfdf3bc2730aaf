/*
 * Maps each permission the app asks for to a fixed request code and to the Android permission
 * names it needs on the running version. The version check against Build.VERSION.SDK_INT is made
 * each time the list is built.
 */
package com.solvobex.nimbus.util;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions the app asks for. Each holds the Android permissions it needs on this
 * device's version (none where the version grants it without asking) and the request code used
 * when asking for it.
 */
public enum NimbusPermission
{
    /**
     * The codes 1 to 8 are distinct, so a permission result can be matched back to the constant
     * that asked for it.
     */
    COARSE_LOCATION_ID(1),
    BACKGROUND_LOCATION_ID(2),
    CALL_PHONE_ID(3),
    USE_EXTERNAL_STORAGE(4),
    MEDIA_PERMISSION(5),
    BLE_SCAN(6),
    BLE_CONNECT(7),
    POST_NOTIFICATIONS(8);

    private final int permissionId;

    NimbusPermission(int permissionId)
    {
        this.permissionId = permissionId;
    }

    public int getPermissionId()
    {
        return permissionId;
    }

    /**
     * Builds a new list on each call. An empty list means nothing has to be asked for on this
     * version, e.g. BLE_SCAN below Android 12 (S) or POST_NOTIFICATIONS below 13 (TIRAMISU).
     */
    public List<String> getPermissionStrings()
    {
        List<String> permissions = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        switch (this) {
            case COARSE_LOCATION_ID:
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case BACKGROUND_LOCATION_ID:
                if (sdk >= Build.VERSION_CODES.Q) permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                break;
            case CALL_PHONE_ID:
                permissions.add(Manifest.permission.CALL_PHONE);
                break;
            case USE_EXTERNAL_STORAGE:
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case MEDIA_PERMISSION:
                // From Android 13, image access asks for READ_MEDIA_IMAGES. Older versions fall
                // back to READ_EXTERNAL_STORAGE, the same name that USE_EXTERNAL_STORAGE asks for
                // on every version.
                permissions.add(sdk >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
            case BLE_SCAN:
                if (sdk >= Build.VERSION_CODES.S) permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                break;
            case BLE_CONNECT:
                if (sdk >= Build.VERSION_CODES.S) permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                break;
            case POST_NOTIFICATIONS:
                if (sdk >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                break;
        }
        return permissions;
    }
}
