package com.ixsano.device;

import com.ixsano.scanner.rfid;
import com.ixsano.utils.Constant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the handheld's native library "rfid" (the serial ports of its reader modules), as a
 * Robolectric shadow. The port given to Open picks the module: 2 is the HF MIFARE reader with
 * {@link #card} in its field, 4 the UHF reader with {@link #tags} in its field, any other port
 * nothing. Write works out the module's reply to a frame; the next Read returns it, then null.
 */
@Implements(rfid.class)
public class ShadowRfid {

    /** The MIFARE Classic 1K card in the HF reader's field; null is none. */
    public static Card card;
    /** The tags in the UHF reader's field. */
    public static List<Tag> tags = new ArrayList<>();

    private int port;
    private int[] reply;
    /** HF: the sector that the last authentication opened, -1 for none. */
    private int openSector = -1;
    /** UHF: the next tag that the 0x40 command hands out. */
    private int nextTag;

    public static class Card {
        public final int[] uid;
        public int[][] blocks = new int[64][16];

        public Card(int... uid) {
            this.uid = uid;
            int[] trailer = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x07, 0x80, 0x69,
                    0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
            for (int block = 3; block < 64; block += 4) {
                blocks[block] = trailer.clone();
            }
        }
    }

    public static class Tag {
        /** Gen2 banks, one value a byte: reserved, EPC, TID, user. */
        public int[][] banks = new int[4][];

        public Tag(int... epc) {
            banks[0] = new int[8];
            // CRC (left 0: nothing reads it), PC 30 00, then the EPC.
            banks[1] = new int[4 + epc.length];
            banks[1][2] = 0x30;
            System.arraycopy(epc, 0, banks[1], 4, epc.length);
            banks[2] = new int[]{0xE2, 0x00, 0x00, 0x00};
            banks[3] = new int[16];
        }
    }

    @Implementation
    protected int Open(int port, int baudrate) {
        this.port = port;
        return 0;
    }

    /** Runs on the caller's thread: the main thread for RfidManager. */
    @Implementation
    protected synchronized int Write(int[] data, int length) {
        int[] frame = Arrays.copyOf(data, length);
        if (port == 2) reply = hfReply(frame);
        else if (port == 4) reply = uhfReply(frame);
        return length;
    }

    /** Runs on RfidManager's timer thread. */
    @Implementation
    protected synchronized int[] Read() {
        int[] values = reply;
        reply = null;
        return values;
    }

    @Resetter
    public static void reset() {
        card = null;
        tags = new ArrayList<>();
    }

    private static int xor(int[] values, int count) {
        int check = 0;
        for (int i = 0; i < count; i++) check ^= values[i];
        return check;
    }

    /** Ends a frame with the XOR of all its other values. */
    private static int[] withCheck(int[] frame) {
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    /** The length at index 2 plus extra is the frame's size, and its check byte is right. */
    private static boolean valid(int[] frame, int extra) {
        return frame.length >= 5 && frame[2] + extra == frame.length
                && xor(frame, frame.length - 1) == frame[frame.length - 1];
    }

    // ************** HF reader: 50 00 length command data check ****************

    private int[] hfReply(int[] frame) {
        int command = frame.length > 3 ? frame[3] : 0;
        if (!valid(frame, 5)) return hfFailure(command);
        int[] data = Arrays.copyOfRange(frame, 4, frame.length - 1);
        switch (command) {
            case Constant.PICCACTIVATE:
                openSector = -1;
                if (card == null) break;
                int[] answer = new int[4 + card.uid.length];
                answer[0] = 0x04;
                answer[2] = 0x08;
                answer[3] = card.uid.length;
                System.arraycopy(card.uid, 0, answer, 4, card.uid.length);
                return hfFrame(command, answer);
            case Constant.PICCAUTHKEY:
                if (card == null || data.length != 8 + card.uid.length || data[1] >= 64) break;
                if (!Arrays.equals(Arrays.copyOfRange(data, 2, 2 + card.uid.length), card.uid)) break;
                int[] trailer = card.blocks[data[1] / 4 * 4 + 3];
                int keyAt = data[0] == 0x60 ? 0 : data[0] == 0x61 ? 10 : -1;
                if (keyAt < 0 || !Arrays.equals(Arrays.copyOfRange(data, data.length - 6, data.length),
                        Arrays.copyOfRange(trailer, keyAt, keyAt + 6))) break;
                openSector = data[1] / 4;
                return Constant.AUTH_SUCCESS_RETURN_DATA.clone();
            case Constant.PICCREAD_A:
                if (!isOpen(data, 1)) break;
                return hfFrame(command, card.blocks[data[0]].clone());
            case Constant.PICCWRITE_A:
                if (!isOpen(data, 17)) break;
                System.arraycopy(data, 1, card.blocks[data[0]], 0, 16);
                return Constant.WIRTE_CARD_SUCCESS_RETURN_DATA.clone();
        }
        return hfFailure(command);
    }

    /** The block at data[0] lies in the sector that the last authentication opened. */
    private boolean isOpen(int[] data, int length) {
        return card != null && data.length == length && data[0] < 64 && data[0] / 4 == openSector;
    }

    private static int[] hfFrame(int command, int[] data) {
        int[] frame = new int[5 + data.length];
        frame[0] = 0x50;
        frame[2] = data.length;
        frame[3] = command;
        System.arraycopy(data, 0, frame, 4, data.length);
        return withCheck(frame);
    }

    private static int[] hfFailure(int command) {
        int status;
        switch (command) {
            case Constant.PICCAUTHKEY: status = Constant.AUTH_FAIL_CODE; break;
            case Constant.PICCREAD_A: status = Constant.READ_FAIL_CODE; break;
            case Constant.PICCWRITE_A: status = Constant.WRITE_FAIL_CODE; break;
            default: status = Constant.ACTIVATE_FAIL_CODE;
        }
        return withCheck(new int[]{0xF0, 0x00, 0x01, command, status, 0});
    }

    // ************** UHF reader: 50 FF count command data check ****************

    private int[] uhfReply(int[] frame) {
        int command = frame.length > 3 ? frame[3] : 0;
        if (!valid(frame, 3)) return uhfFrame(1, command, new int[0]);
        int[] data = Arrays.copyOfRange(frame, 4, frame.length - 1);
        Tag first = tags.isEmpty() ? null : tags.get(0);
        switch (command) {
            case 0x80:
                nextTag = 0;
                if (tags.isEmpty() || data.length != 0) break;
                return uhfFrame(0, tags.size(), new int[0]);
            case 0x40:
                if (data.length != 1) break;
                int count = Math.max(0, Math.min(data[0], tags.size() - nextTag));
                int[] records = new int[count * 14];
                for (int i = 0; i < count; i++) {
                    int[] epcBank = tags.get(nextTag++).banks[1];
                    System.arraycopy(epcBank, 2, records, i * 14, 14);
                }
                return uhfFrame(0, count, records);
            case 0x85:
                if (first == null || data.length != 3 || !fits(first, data[0], data[1], data[2])) break;
                int[] bank = first.banks[data[0]];
                return uhfFrame(0, command, Arrays.copyOfRange(bank, data[1] * 2, (data[1] + data[2]) * 2));
            case 0x86:
                if (first == null || data.length != 4 || !fits(first, data[0], data[1], 1)) break;
                first.banks[data[0]][data[1] * 2] = data[2];
                first.banks[data[0]][data[1] * 2 + 1] = data[3];
                return uhfFrame(0, command, new int[0]);
        }
        return uhfFrame(1, command, new int[0]);
    }

    /** The words from address lie inside the tag's bank. */
    private static boolean fits(Tag tag, int area, int address, int words) {
        return area < tag.banks.length && (address + words) * 2 <= tag.banks[area].length;
    }

    private static int[] uhfFrame(int status, int fourth, int[] payload) {
        int[] frame = new int[6 + payload.length];
        frame[0] = 0xA0;
        frame[1] = 0xFF;
        frame[2] = 3 + payload.length;
        frame[3] = status;
        frame[4] = fourth;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        return withCheck(frame);
    }
}
