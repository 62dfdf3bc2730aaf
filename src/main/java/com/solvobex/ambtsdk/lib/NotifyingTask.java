package com.solvobex.ambtsdk.lib;

/**
 * Responding to request for communication with a peripheral implies the
 * presence of a listener object
 */
class NotifyingTask extends AuthorizationTask
{
    /** Callback for responses */
    GattWriteRequest.Listener listener;

    /**
     * Constructor
     * @param client Parent client
     * @param task Task to run
     * @param listener Callback to attach to Request
     */
    public NotifyingTask(GlucoseMeterClient client, Runnable task, GattWriteRequest.Listener listener)
    {
        super(client, task);
        this.listener = listener;
    }

    /**
     * Override the super to run abort notification on the callback listener
     * @param errorCode Reason for abort
     */
    @Override
    protected void abort(int errorCode)
    {
        super.abort(errorCode);

        // The request argument is null because the abort does not come from a specific GattWriteRequest.
        // The listener must not be null, or this throws after super.abort has run.
        listener.onStatus(null, errorCode);
    }
}
