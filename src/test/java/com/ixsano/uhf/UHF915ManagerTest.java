/*
 * Tests UHF915Manager against ShadowRfid's port-4 reader: each test fills ShadowRfid.tags, makes
 * requests, idles the main looper, then checks the codes heard (0 EPC, 1 and 2 passwords, 4 read,
 * 5 write) and the getters. ShadowRfid reads and writes only the first tag in the list.
 */
package com.ixsano.uhf;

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
public class UHF915ManagerTest {

    private final List<Integer> heard = new ArrayList<>();
    private UHF915Manager reader;

    @Before
    public void setUp() {
        reader = new UHF915Manager(RuntimeEnvironment.getApplication());
        reader.setOnRfidDataListener(heard::add);
    }

    /**
     * Twelve values ending in n; Tag stores them after two CRC and two PC values in bank 1, and
     * each 0x40 reply carries the PC and these twelve, 14 values a tag.
     */
    private static int[] epc(int n) {
        return new int[]{0xE2, 0x80, 0x11, 0x60, 0, 0, 0, 0, 0, 0, 0x12, n};
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void epcListsEveryTagInTwoGroups() {
        for (int n = 0; n < 10; n++) ShadowRfid.tags.add(new ShadowRfid.Tag(epc(n)));
        reader.requestEPC();
        idle();
        assertEquals(List.of(0), heard);
        assertEquals(10, reader.getTagAmount());
        assertEquals(10, reader.getEPC().size());
        for (int n = 0; n < 10; n++) assertArrayEquals(epc(n), reader.getEPC().get(n));
    }

    @Test
    public void epcWithNoTagIsOneZero() {
        // With no tags ShadowRfid fails the 0x80 command, and the result is a one-entry list
        // holding {0}.
        reader.requestEPC();
        idle();
        assertEquals(List.of(0), heard);
        assertEquals(1, reader.getEPC().size());
        assertArrayEquals(new int[]{0}, reader.getEPC().get(0));
    }

    @Test
    public void passwordsAreTheFirstTagsReservedBank() {
        ShadowRfid.Tag tag = new ShadowRfid.Tag(epc(1));
        tag.banks[0] = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        ShadowRfid.tags.add(tag);
        reader.requestKillPassword();
        // Both requests go in before the looper runs, and both report, in request order.
        reader.requestAccessPassword();
        idle();
        assertEquals(List.of(1, 2), heard);
        assertArrayEquals(new int[]{1, 2, 3, 4}, reader.getKillPassword());
        assertArrayEquals(new int[]{5, 6, 7, 8}, reader.getAccessPassword());
    }

    @Test
    public void readGivesTheUserBankOrZeroWithNoTag() {
        // Area 3 is the user bank; with no tag ShadowRfid answers 0x85 with status 1.
        reader.requestRead(3, 0, 2);
        idle();
        assertArrayEquals(new int[]{0}, reader.getReadData());

        ShadowRfid.Tag tag = new ShadowRfid.Tag(epc(1));
        tag.banks[3][0] = 0x11;
        tag.banks[3][3] = 0x44;
        ShadowRfid.tags.add(tag);
        // Two words from address 0 are values 0 to 3 of the user bank, so 0x11 and 0x44 come back
        // with two zeros between; heard still holds the first read's code.
        reader.requestRead(3, 0, 2);
        idle();
        assertEquals(List.of(4, 4), heard);
        assertArrayEquals(new int[]{0x11, 0, 0, 0x44}, reader.getReadData());
    }

    @Test
    public void writeStoresTwoValuesAndIgnoresThree() {
        ShadowRfid.tags.add(new ShadowRfid.Tag(epc(1)));
        // 0x86 stores one word, its two values going to bank indexes address * 2 and address * 2 +
        // 1, which the one-word read below returns.
        reader.requestWrite(3, 0, new int[]{0xAB, 0xCD});
        idle();
        assertEquals(List.of(5), heard);
        assertTrue(reader.getWriteResult());
        reader.requestRead(3, 0, 1);
        idle();
        assertArrayEquals(new int[]{0xAB, 0xCD}, reader.getReadData());

        heard.clear();
        reader.requestWrite(3, 0, new int[]{1, 2, 3});
        idle();
        assertTrue(heard.isEmpty());
        assertArrayEquals(new int[]{0xAB, 0xCD}, Arrays.copyOf(ShadowRfid.tags.get(0).banks[3], 2));
    }
}
