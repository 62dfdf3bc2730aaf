package com.solvobex.nimbus.shared;

/**
 * Implemented by screens that set their own ActionBar content.
 */
public interface ActionBarHost {
    /**
     * Sets the ActionBar content.
     */
    void setActionBarContent();
}
