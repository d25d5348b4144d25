/*
 * Tests RfidManager against ShadowRfid's port-2 reader holding a MIFARE card with UID and BLOCK_4
 * in block 4. Each request reports one code (1 card serial, 2 read, 3 write, or the code given to
 * requestRfid), which await checks and clears, and getRfidData gives the result by request, 0 then
 * a failure code when it fails. A request made while another runs is dropped, though the listener
 * may start the next one.
 */
package com.ixsano.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixsano.device.ShadowRfid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RfidManagerTest {

    private static final int[] UID = {0x12, 0x34, 0x56, 0x78};
    private static final int[] BLOCK_4 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final int[] WRONG_KEY = {0, 0, 0, 0, 0, 0};

    private final List<Integer> heard = new ArrayList<>();
    private RfidManager reader;

    @Before
    public void setUp() {
        ShadowRfid.card = new ShadowRfid.Card(UID);
        // A copy, so writes into the card's block cannot alter the BLOCK_4 that asserts compare
        // with.
        ShadowRfid.card.blocks[4] = BLOCK_4.clone();
        reader = new RfidManager(RuntimeEnvironment.getApplication());
        reader.setOnRfidDataListener(heard::add);
    }

    /** Waits until the listener hears something, checks that it heard just code, and clears it. */
    private void await(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // Idling the main looper each pass runs work posted there, such as the listener call.
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(code), heard);
        heard.clear();
    }

    @Test
    public void cardSerialIsTheUidOrActivateFailure() throws InterruptedException {
        reader.requestCardSN();
        await(1);
        assertArrayEquals(UID, reader.getRfidData(Constant.REQUEST_CARDSN));

        ShadowRfid.card = null;
        reader.requestCardSN();
        await(1);
        assertArrayEquals(new int[]{0, Constant.ACTIVATE_FAIL_CODE}, reader.getRfidData(Constant.REQUEST_CARDSN));
    }

    @Test
    public void readGivesTheBlockWithKeyAAndFailsWithAWrongKey() throws InterruptedException {
        // Block 4 lies in sector 1, trailer block 7; for 0x60 ShadowRfid compares the key with the
        // trailer's first six values, for 0x61 with the six from index 10, and Card fills both
        // with the same values.
        reader.requestRead(4, 0x60, Constant.defaultKey);
        await(2);
        assertArrayEquals(BLOCK_4, reader.getRfidData(Constant.REQUEST_READ));

        reader.requestRead(4, 0x60, WRONG_KEY);
        await(2);
        assertArrayEquals(new int[]{0, Constant.READ_FAIL_CODE}, reader.getRfidData(Constant.REQUEST_READ));
    }

    @Test
    public void writeStoresTheValuesAndFailsWithAWrongKey() throws InterruptedException {
        int[] values = {0xA0, 0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0xAA, 0xAB, 0xAC, 0xAD, 0xAE, 0xAF};
        // ShadowRfid writes a block only while its sector is the last one authenticated, so the
        // failed authentication makes the write fail.
        reader.requestWrite(5, 0x60, WRONG_KEY, values);
        await(3);
        assertArrayEquals(new int[]{0, Constant.WRITE_FAIL_CODE}, reader.getRfidData(Constant.REQUEST_WRITE));

        reader.requestWrite(5, 0x60, Constant.defaultKey, values);
        await(3);
        assertArrayEquals(new int[]{0xFF}, reader.getRfidData(Constant.REQUEST_WRITE));

        reader.requestRead(5, 0x61, Constant.defaultKey);
        await(2);
        assertArrayEquals(values, reader.getRfidData(Constant.REQUEST_READ));
    }

    /** A caller's frame: the values given, then their XOR. */
    private static int[] frame(int... values) {
        // For READ_4: 0x50 ^ 0x00 ^ 0x01 ^ 0x17 ^ 0x04 = 0x42, and its length value 1 plus 5
        // matches its six values, as ShadowRfid checks.
        int[] frame = Arrays.copyOf(values, values.length + 1);
        for (int value : values) frame[values.length] ^= value;
        return frame;
    }

    private static final int[] READ_4 = frame(0x50, 0x00, 0x01, 0x17, 4);

    @Test
    public void requestRfidRunsACallersReadAndAuthFrames() throws InterruptedException {
        reader.requestRfid(READ_4, Constant.REQUEST_READ, 4, 0x60, Constant.defaultKey);
        await(2);
        assertArrayEquals(BLOCK_4, reader.getRfidData(Constant.REQUEST_READ));

        // Twelve data values, key type, block, four UID values and six key values, so 0x0C + 5
        // gives the frame's 17 values.
        int[] auth = frame(0x50, 0x00, 0x0C, 0x16, 0x60, 4, 0x12, 0x34, 0x56, 0x78, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        reader.requestRfid(auth, Constant.PICCAUTHKEY, 4, 0x60, Constant.defaultKey);
        // The card serial request after it shows the reader takes a new request once the frame has
        // reported.
        await(Constant.PICCAUTHKEY);
        reader.requestCardSN();
        await(1);
        assertArrayEquals(UID, reader.getRfidData(Constant.REQUEST_CARDSN));
    }

    @Test
    public void requestWhileAnotherRunsIsIgnored() throws InterruptedException {
        reader.requestCardSN();
        reader.requestRead(4, 0x60, Constant.defaultKey);
        reader.requestRfid(READ_4, Constant.REQUEST_READ, 4, 0x60, Constant.defaultKey);
        await(1);
        // The wait and extra idle give a dropped request time to report; none does.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertArrayEquals(UID, reader.getRfidData(Constant.REQUEST_CARDSN));

        reader.requestRfid(READ_4, Constant.REQUEST_READ, 4, 0x60, Constant.defaultKey);
        reader.requestCardSN();
        await(2);
        assertArrayEquals(BLOCK_4, reader.getRfidData(Constant.REQUEST_READ));
    }

    @Test
    public void listenerCanStartTheNextRequest() throws InterruptedException {
        reader.setOnRfidDataListener(what -> {
            heard.add(what);
            if (what == 1) reader.requestRead(4, 0x60, Constant.defaultKey);
        });
        reader.requestCardSN();
        await(1);
        await(2);
        assertArrayEquals(BLOCK_4, reader.getRfidData(Constant.REQUEST_READ));
    }
}
