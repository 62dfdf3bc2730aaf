package com.solvobex.nimbus.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.material.navigation.NavigationView;

import com.solvobex.nimbus.R;
import com.solvobex.nimbus.shared.Nimbus;

import java.util.HashMap;
import java.util.Map;

/**
 * Navigation view that keeps track of the icons set on its menu items.
 */
public class NimbusNavigationView extends NavigationView {

    private Map<Integer, Integer> iconMap = new HashMap<>();

    public NimbusNavigationView(Context context) {

        super(context);
        init();
    }

    /**
     * Clears the icon tint of the view and of the two menu items so they display as intended.
     */
    private void init() {

        // Null tint lets icons show their own colours instead of the view's tint.
        setItemIconTintList( null);

        getMenu().findItem(R.id.item_drawer_inbox).getIcon().setTintList( null);
        getMenu().findItem(R.id.item_drawer_sharing).getIcon().setTintList( null);

        // Icons are only tracked when analytics is disabled; otherwise iconMap stays empty.
        if (Nimbus.isAnalyticsDisabled()) {
            iconMap.put(R.id.item_drawer_inbox, R.drawable.ic_inbox_24x24);
            iconMap.put(R.id.item_drawer_sharing, R.drawable.ic_sharing_24x24);
        }
    }

    public int getCurrentBadge(int itemId) {

        // Returns 0 if no icon was recorded for the id, which happens whenever analytics is
        // enabled or the id was never set.
        Integer icon = iconMap.get(itemId);
        return icon != null ? icon : 0;
    }

    /**
     * Updates a menu item icon resource
     * @param itemId The id of the menu item
     * @param resourceId The id of the resource for the menu item icon
     */
    public void updateMenuIcon( int itemId, final int resourceId) {

        //Main thread is necessary for UI changes
        Handler mainThread = new Handler( Looper.getMainLooper());

        // Posted to the main looper so callers on any thread can update the menu.
        mainThread.post(() -> {
            try  {
                getMenu().findItem( itemId).setIcon(resourceId);

                if (Nimbus.isAnalyticsDisabled()) {
                    iconMap.put(itemId, resourceId);
                }
            } catch(Exception e) {
                Log.e("Nimbus", "Unable to update the menu item icon resource: " + e.getMessage());
            }
        });
    }

    public NimbusNavigationView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public NimbusNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init();
    }
}
