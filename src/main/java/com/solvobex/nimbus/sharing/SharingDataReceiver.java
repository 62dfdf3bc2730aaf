/*
 * Broadcast receiver that copies first-notification bookmarks from an intent extra into the stored
 * share bindings. The KEY_SHARING_DATA extra is read as a HashMap from binding GUID to Long. Each
 * stored binding whose GUID is a key gets that value and is written back to the database; the
 * others are left unchanged.
 */
package com.solvobex.nimbus.sharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharingDataReceiver extends BroadcastReceiver
{
    public static final String KEY_SHARING_DATA = "sharing_data";
    
    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        
        if (extras != null && extras.containsKey(KEY_SHARING_DATA))
        {
            try
            {
                // A serializable of any other type fails the cast and is only logged, so nothing
                // is updated.
                Map<String, Long> data = (HashMap<String, Long>) extras.getSerializable(KEY_SHARING_DATA);
                List<ShareBinding> shareBindings = ShareBinding.getShareBindings();
                
                for(ShareBinding shareBinding : shareBindings)
                {
                    if(data != null && data.containsKey(shareBinding.getGuid()))
                    {
                        shareBinding.setFirstNotificationBookmark(data.get(shareBinding.getGuid()));
                        shareBinding.commitToDatabase();
                    }
                }
            }
            catch (ClassCastException exception)
            {
                exception.printStackTrace();
            }
        }
    }
}
