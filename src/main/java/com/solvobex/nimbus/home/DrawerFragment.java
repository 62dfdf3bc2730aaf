/*
 * Home drawer fragment created through newInstance that also receives property-change events. As
 * written, onCreateView returns null and the remaining methods do nothing beyond calling the
 * superclass.
 */
package com.solvobex.nimbus.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvobex.nimbus.shared.NimbusBaseFragment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DrawerFragment
    extends NimbusBaseFragment
        implements PropertyChangeListener
{
    public enum DrawerItem
    {
        ;
    }

    public final void highlightItem(View view)
    {
    }

    private void clearHighlights()
    {
    }

    public static DrawerFragment newInstance( HomeActivity activity)
    {
        DrawerFragment instance = new DrawerFragment();
        return instance;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but before any saved state has been restored in to the view
    @Override
    public void onViewCreated( View view, Bundle savedInstanceState)
    {
        super.onViewCreated( view, savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // When null is returned the fragment has no view, and the fragment manager does not call
        // onViewCreated for it.
        return null;
    }

    private void onMenuItemSelected( DrawerItem drawerItem)
    {
    }

    public final void returnToTimeline()
    {
    }

    public void setBackground()
    {
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

}
