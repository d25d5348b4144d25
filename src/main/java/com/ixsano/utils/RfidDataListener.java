/*
 * Callback through which RfidManager reports a finished request by its request id.
 */
package com.ixsano.utils;

import java.util.EventListener;

public interface RfidDataListener extends EventListener
{
    void onDataReady(int dataReady);
}
