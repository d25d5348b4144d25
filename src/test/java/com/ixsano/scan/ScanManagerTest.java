/*
 * Tests ScanManager with ShadowKey and ShadowSerial behind it: a test sets ShadowKey.barcode,
 * calls requestScan, waits for the listener set in setUp to report, then turns getScanData back
 * into text. The waiting helper never clears heard, so a test that waits twice clears it in
 * between.
 */
package com.ixsano.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixsano.device.ShadowKey;
import com.ixsano.utils.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanManagerTest {

    private final List<Integer> heard = new ArrayList<>();
    private ScanManager scanner;

    @Before
    public void setUp() {
        scanner = new ScanManager(RuntimeEnvironment.getApplication());
        scanner.setOnRfidDataListener(heard::add);
    }

    /**
     * Polls every 20 ms until deadlineMs, idling the main looper each pass so work posted there,
     * such as the listener call, runs; then exactly one REQUEST_SCAN report must have arrived.
     */
    private void awaitScanResult(long deadlineMs) throws InterruptedException {
        long end = System.currentTimeMillis() + deadlineMs;
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(Constant.REQUEST_SCAN), heard);
    }

    private static String text(int[] scanData) {
        StringBuilder text = new StringBuilder();
        // Only the low 12 bits of each value become a character, so 0x34 gives '4'.
        for (int value : scanData) text.append((char) (value & 0xFFF));
        return text.toString();
    }

    @Test
    public void scanReturnsTheBarcode() throws InterruptedException {
        ShadowKey.barcode = "4006381333931";
        scanner.requestScan();
        awaitScanResult(2000);
        assertEquals("4006381333931", text(scanner.getScanData()));
    }

    @Test
    public void scanWithNoBarcodeTimesOutWithZero() throws InterruptedException {
        long start = System.currentTimeMillis();
        // barcode is still null, so ShadowKey sends nothing and only the timeout can end the scan,
        // which must take at least 2900 ms.
        scanner.requestScan();
        awaitScanResult(6000);
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertArrayEquals(new int[]{0}, scanner.getScanData());
    }

    @Test
    public void requestWhileScanningIsIgnored() throws InterruptedException {
        ShadowKey.barcode = "FIRST";
        scanner.requestScan();
        ShadowKey.barcode = "SECOND";
        // Had this started a scan, ShadowKey would have joined SECOND onto what waits on port 3,
        // so reading FIRST alone shows the request was dropped.
        scanner.requestScan();
        awaitScanResult(2000);
        assertEquals("FIRST", text(scanner.getScanData()));
    }

    @Test
    public void listenerCanStartTheNextScan() throws InterruptedException {
        List<String> texts = new ArrayList<>();
        scanner.setOnRfidDataListener(what -> {
            heard.add(what);
            texts.add(text(scanner.getScanData()));
            if (texts.size() == 1) {
                ShadowKey.barcode = "SECOND";
                scanner.requestScan();
            }
        });
        ShadowKey.barcode = "FIRST";
        scanner.requestScan();
        awaitScanResult(2000);
        heard.clear();
        awaitScanResult(2000);
        assertEquals(List.of("FIRST", "SECOND"), texts);
    }
}
