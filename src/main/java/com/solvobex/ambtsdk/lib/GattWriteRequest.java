package com.solvobex.ambtsdk.lib;

import java.util.UUID;

/**
 * GattEndpoint Request Class
 */
class GattWriteRequest extends GattEndpoint
{
    /**
     * Upper bound of an unsigned byte; nothing in this class reads it.
     */
    public final int maxValue = 255;
    /** Callback from Gatt client when responding to this request  */
    private Listener listener;
    /** Flag set to TRUE when complete */
    private boolean done;
    /** Data of the request */
    private byte[] data;
    /** Response status code */
    private int flags;


    /**
     * Request Class
     *
     * @param serviceUuid        Service UUID
     * @param characteristicUuid Characteristic UUID
     * @param data               Request data
     * @param listener           Gatt client callback
     */
    GattWriteRequest(UUID serviceUuid,
             UUID characteristicUuid,
             byte[] data,
             Listener listener)
    {
        // Type 1 marks this endpoint as a request, and it starts out not done. Nothing in this
        // class sets done or flags after construction.
        this.type = 1;
        this.listener = listener;
        this.data = data;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.done = false;

    }

    /** @return Gatt client callback */
    GattWriteRequest.Listener getListener()
    {
        // May be null; the constructor stores whatever it is given.
        return listener;
    }

    /** @return Response status code  */
    int getFlags()
    {
        return flags;
    }

    /** @return Data of the request */
    byte[] getData()
    {
        // Returns the array given to the constructor, not a copy, so writes to it change the
        // request's data.
        return data;
    }

    /** @return TRUE if in complete state */
    boolean isDone()
    {
        return done;
    }


    /** Callback to receive responses */
    interface Listener
    {

        /**
         * Status callback
         * @param req Origin
         * @param errorCode Return status
         */
        void onStatus(GattWriteRequest req, int errorCode);

        /**
         * OK response data callback
         * @param req Origin
         * @param data Bytes received
         */
        void onData(GattWriteRequest req, byte[] data);

    }

}
