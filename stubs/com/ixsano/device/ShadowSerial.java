package com.ixsano.device;

import com.ixsano.scanner.serial;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;

/**
 * Stand-in for the handheld's native library "uart" (its serial ports), as a Robolectric shadow.
 * Only port 3 has a device behind it, the scan engine: what the engine sends waits there until the
 * next Read of that port.
 */
@Implements(serial.class)
public class ShadowSerial {

    private static final Object lock = new Object();
    /** Values sent by the scan engine and not read yet; null while nothing waits. */
    private static int[] waiting;

    private int port;

    /** The scan engine sends values on port 3; they join what already waits there. */
    static void send(int[] values) {
        synchronized (lock) {
            if (waiting == null) {
                waiting = values.clone();
            } else {
                int[] joined = Arrays.copyOf(waiting, waiting.length + values.length);
                System.arraycopy(values, 0, joined, waiting.length, values.length);
                waiting = joined;
            }
        }
    }

    @Implementation
    protected int Open(int port, int baudrate) {
        this.port = port;
        return 0;
    }

    /** Runs on ScanManager's timer thread. */
    @Implementation
    protected int[] Read() {
        if (port != 3) return null;
        synchronized (lock) {
            int[] values = waiting;
            waiting = null;
            return values;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (lock) {
            waiting = null;
        }
    }
}
