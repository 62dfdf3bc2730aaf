/*
 * Receives data and new-card intents, and stores and returns a long date bookmark.
 */
package com.solvobex.nimbus.home;

import android.content.Intent;

public
interface NimbusUpdater
{
    void updateData(Intent intent);
    void newCardAdded(Intent intent);

    public void setDateBookmark(long selectedDateBookmark);
    public long getDateBookmark();
}
