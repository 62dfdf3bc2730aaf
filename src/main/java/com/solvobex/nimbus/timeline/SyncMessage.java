/*
 * Each constant keeps its own synchronized list of Handlers, and send posts a separate Message
 * carrying the constant's code and an optional Bundle to every handler registered at that moment.
 * clearAllHandlers empties the lists of all constants.
 */
package com.solvobex.nimbus.timeline;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum SyncMessage
{
    UserSigningOut(11),
    SyncComplete(12),
    SyncError(13),
    SyncSuccess(15);

    public final int code;
    private final List<Handler> handlers;


    SyncMessage(int code)
    {
        this.code = code;
        handlers = Collections.synchronizedList(new ArrayList<Handler>());
    }

    public void addHandler(final android.os.Handler handler)
    {
        synchronized(handlers)
        {
            handlers.add(handler);
        }
    }

    public void removeHandler(final android.os.Handler handler)
    {
        synchronized (handlers)
        {
            handlers.remove(handler);
        }
    }

    public void send(final Bundle data)
    {
        // Iterating a synchronizedList needs its lock held by hand; without it, a concurrent add
        // or remove could throw ConcurrentModificationException.
        synchronized (handlers)
        {
            for (android.os.Handler handle : handlers)
             {
                 android.os.Message msg = android.os.Message.obtain(handle, code);
                 // When several handlers are registered, they all receive the same Bundle
                 // instance.
                 if (data != null)
                    msg.setData(data);
                msg.sendToTarget();
            }
        }
    }

    public static void clearAllHandlers()
    {
        for (SyncMessage msg : values())
        {
            synchronized (msg.handlers)
            {
                msg.handlers.clear();
            }
        }
    }

}
