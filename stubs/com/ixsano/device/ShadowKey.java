package com.ixsano.device;

import com.ixsano.scanner.key;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the handheld's native library "key" (the scan trigger), as a Robolectric shadow.
 * Starting a scan makes the engine read {@link #barcode} and send its characters on serial port 3.
 */
@Implements(key.class)
public class ShadowKey {

    /** What lies in front of the scan engine; null is nothing. */
    public static String barcode;

    @Implementation
    protected int Open() {
        return 0;
    }

    @Implementation
    protected int StartScan() {
        String seen = barcode;
        if (seen != null) {
            ShadowSerial.send(seen.chars().toArray());
        }
        return 0;
    }

    @Implementation
    protected int StopScan() {
        return 0;
    }

    @Resetter
    public static void reset() {
        barcode = null;
    }
}
