package com.solvobex.nimbus.home.settings;

/**
 * Opens the account activity on the given account screen.
 */
public interface AccountActivityLauncher {
    /**
     * @param accountFragmentName class name of the account fragment to show
     */
    void launchAccountActivity(String accountFragmentName);
}
