/*
 * Drives a reader module on a native rfid port by sending command frames and parsing the replies
 * synchronously on the caller's thread. Most requests build a frame and append an XOR check value
 * from getLrc or makeBuf; requestEPC sends Constant.INVENTORY as it is. Each frame goes out
 * through sendData, and rxFromUart then collects about 250 ms of reply values into rxBuffer.
 * handleRxFromUart or readUHFEpc check the first value against 0xA0 and the status value against
 * UHF_OPERATE_SUCCESS, copy the payload into the matching result field, and post the request code
 * to a Handler that calls the listener's onDataReady. All requests share rxBuffer and len, so each
 * reply is parsed before the next request overwrites them.
 */
package com.ixsano.uhf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixsano.scanner.rfid;
import com.ixsano.utils.Constant;
import com.ixsano.utils.RfidDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class UHF915Manager {

    static {
        System.loadLibrary("rfid");
    }

    private static final String TAG = "UHFManager";

    private rfid rfidDataPort  ;
    /**
     * Refilled by each requestEPC; getEPC hands out this same list, so its contents change on the
     * next inventory.
     */
    private List<int []> EPCList = new ArrayList<>();
    /**
     * Tag count from the last inventory reply that passed the checks.
     */
    private int tagAmount;
    /**
     * Number of valid values in rxBuffer after the latest rxFromUart; 0 means nothing arrived.
     */
    private int len = 0;
    private String rxIdCode="";

    private Timer timer;

    private RfidDataListener listener;

    private Context context;

    private boolean isLog = false;
    private void log(Object msg) {
        if (isLog) {
            if (msg instanceof String)
                Log.d(TAG, (String) msg);
            else if (msg instanceof Integer)
                Log.d(TAG, msg + "");
        }
    }

    private boolean writeResult = false;

    /**
     * Result fields stay null until their request gets a non-empty reply; rxBuffer gets 256 slots
     * in init.
     */
    private int[] killPasswordBuf,accessPasswordBuf,readBuf,writeBuf,rxBuffer;

    /**
     * Bound to the constructing thread's Looper; every listed code notifies the listener the same
     * way, and unlisted codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.REQUEST_UHF_EPC:
                    if (listener != null) listener.onDataReady(msg.what);
                    break;
                case Constant.REQUEST_UHF_KILLPASSWORD:
                    if (listener != null) listener.onDataReady(msg.what);
                    break;
                case Constant.REQUEST_UHF_ACCESSPASSWORD:
                    if (listener != null) listener.onDataReady(msg.what);
                    break;

                case Constant.REQUEST_UHF_READ:
                    if (listener != null) listener.onDataReady(msg.what);
                    break;

                case Constant.REQUEST_UHF_WRITE:
                    if (listener != null) listener.onDataReady(msg.what);
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the port and sends a first command before returning, so construction blocks for about
     * 250 ms.
     */
    public UHF915Manager(Context context) {
        this.context = context;
        init();
    }

    /**
     * Entries are 12-value arrays copied from the reply, or one-element zero arrays for an
     * inventory or batch that failed the checks.
     */
    public List<int []> getEPC() {
        return EPCList;
    }

    public int getTagAmount() {
        return tagAmount;
    }

    public void requestEPC() {
        sendData(Constant.INVENTORY);
        readUHFEpc();
    }

    public void requestKillPassword() {

        // Same frame as requestRead(0, 0, 2); only the result field and the notification code
        // differ.
        int[] writeData = {0x50, 0xff, 0x05, 0x85, 0x00, 0x00, 0x02};
        int[] frame = new int[writeData.length + 1];
        for (int i = 0; i < writeData.length; i++) {
            frame[i] = writeData[i];
        }
        frame[writeData.length] = getLrc(writeData);
        sendData(frame);
        handleRxFromUart(Constant.REQUEST_UHF_KILLPASSWORD);
    }

    public void requestAccessPassword() {
        // Identical to requestRead(0, 2, 2) except that the payload goes to accessPasswordBuf.
        int[] writeData = {0x50, 0xff, 0x05, 0x85, 0x00, 0x02, 0x02};
        int[] frame = new int[writeData.length + 1];
        for (int i = 0; i < writeData.length; i++) {
            frame[i] = writeData[i];
        }
        frame[writeData.length] = getLrc(writeData);
        sendData(frame);
        handleRxFromUart(Constant.REQUEST_UHF_ACCESSPASSWORD);
    }

    public void requestRead(int area, int address, int len) {
        // area, address and len are placed in the frame unchanged, each as a single value.
        int[] writeData = {0x50, 0xff, 0x05, 0x85, area, address, len};
        int[] frame = new int[writeData.length + 1];
        for (int i = 0; i < writeData.length; i++) {
            frame[i] = writeData[i];
        }
        frame[writeData.length] = getLrc(writeData);
        sendData(frame);
        handleRxFromUart(Constant.REQUEST_UHF_READ);
    }

    /**
     * Only exactly two data values are sent; any other length returns without sending or
     * notifying, leaving writeResult as it was.
     */
    public void requestWrite(int area, int address, int[] data) {
        if (data.length == 2) {
            int[] writeData = {0x50, 0xff, 0x06, 0x86, area, address, data[0], data[1]};
            int[] frame = new int[writeData.length + 1];
            for (int i = 0; i < writeData.length; i++) {
                frame[i] = writeData[i];
            }
            frame[writeData.length] = getLrc(writeData);
            sendData(frame);
        } else {
            return;
        }
        handleRxFromUart(Constant.REQUEST_UHF_WRITE);
    }


    public int[] getKillPassword() {
        return killPasswordBuf;
    }

    public int[] getAccessPassword() {
        return accessPasswordBuf;
    }

    public int[] getReadData() {
        return readBuf;
    }

    public boolean getWriteResult() {
        return writeResult;
    }

    public void setOnRfidDataListener(RfidDataListener listener) {
        this.listener = listener;
    }

    /**
     * rxBuffer must exist before handleRxFromUart runs, since rxFromUart copies into it; the reply
     * to this frame, the same as requestKillPassword's, is read but neither stored nor reported.
     */
    private void init() {
        rfidDataPort = new rfid();
        rfidDataPort.Open(4, 9600);

        rxBuffer = new int[256];
        int[] writeData = {0x50, 0xff, 0x05, 0x85, 0x00, 0x00, 0x02};
        int[] frame = new int[writeData.length + 1];
        for (int i = 0; i < writeData.length; i++) {
            frame[i] = writeData[i];
        }
        frame[writeData.length] = getLrc(writeData);
        sendData(frame);
        handleRxFromUart(Constant.REQUEST_UHF_NO);
    }

    /**
     * XOR of every value; for {0x50, 0xff} it returns 0xaf, and for an empty array it returns 0.
     */
    private int getLrc(int[] buf) {
        int lrc = 0x00;
        for (int i = 0; i < buf.length; i++) {
            lrc = lrc ^ buf[i];
        }
        return lrc;
    }

    /**
     * Returns header, then amount, then the XOR of both; a 4-value header yields 6 values.
     */
    private int[] makeBuf(int[] header, int amount) {
        int len = header.length + 1;
        int[] buf = new int[len];
        for (int i = 0; i < header.length; i++) {
            buf[i] = header[i];
        }
        buf[len - 1] = amount;

        int[] newBuf = new int[len + 1];
        for (int i = 0; i < buf.length; i++) {
            newBuf[i] = buf[i];
        }
        newBuf[len] = getLrc(buf);
        return newBuf;
    }

    /**
     * Clears EPCList, reads the inventory reply, then fetches tag records in batches of at most
     * UHF_MAX_TAGS_FROM_BUFF, one request and reply per batch.
     */
    private void readUHFEpc() {
        EPCList.clear();
        rxFromUart();
        // A silent module returns here without notifying the listener, leaving EPCList empty.
        if (len == 0) {
            log("Can't receive msg form module!!");
            return;
        }
        for (int i = 0; i < len; i++) {
            log(Integer.toHexString(rxBuffer[i]));
        }
        if (rxBuffer[Constant.UHF_RETURN_BUFF_STATUS_LOC] == Constant.UHF_OPERATE_SUCCESS && rxBuffer[0] == 0xA0) {
            tagAmount = rxBuffer[Constant.UHF_RETURN_BUFF_TAG_AMOUNT_LOC];
            // Ceiling division: with a batch size of 8 and 19 tags, readCount is 3 and the batches
            // request 8, 8 and 3; 0 tags make no batches.
            int readCount = tagAmount / Constant.UHF_MAX_TAGS_FROM_BUFF + (tagAmount % Constant.UHF_MAX_TAGS_FROM_BUFF == 0 ? 0 : 1);
            boolean hasRemainder = tagAmount % Constant.UHF_MAX_TAGS_FROM_BUFF != 0;
            for (int j = 0; j < readCount; j++) {
                int[] getId;
                if (hasRemainder) {
                    if (j == readCount - 1) {
                        getId = makeBuf(Constant.GET_ID_HEADER, tagAmount % Constant.UHF_MAX_TAGS_FROM_BUFF);
                    } else {
                        getId = makeBuf(Constant.GET_ID_HEADER, Constant.UHF_MAX_TAGS_FROM_BUFF);
                    }
                } else {
                    getId = makeBuf(Constant.GET_ID_HEADER, Constant.UHF_MAX_TAGS_FROM_BUFF);
                }
                rfidDataPort.Write(getId, 6);
                // Waits 100 ms, then rxFromUart listens about 250 ms more for the batch reply.
                delayMs(100);
                rxFromUart();
                // An empty batch reply ends the read with no notification, keeping the entries
                // added so far.
                if (len == 0) return;
                if (rxBuffer[Constant.UHF_RETURN_BUFF_STATUS_LOC] == Constant.UHF_OPERATE_SUCCESS && rxBuffer[0] == 0xA0) {
                    for (int k = 0; k < tagAmount; k++) {
                        // Records lie 14 values apart with their 12 values at offsets 7 to 18, so
                        // record k needs len of at least 19 + 14k; k = 1 copies rxBuffer[21..32].
                        if (19 + k * 14 > len) break;
                        int[] buf = new int[12];
                        for (int kk = 7 + k * 14; kk < 19 + k * 14; kk++) {
                            buf[kk - 7 - k * 14] = rxBuffer[kk];
                        }
                        EPCList.add(buf);
                    }
                } else {
                    int[] buf = new int[1];
                    EPCList.add(buf);
                }
            }
        } else {
            int[] buf = new int[1];
            EPCList.add(buf);
        }
        // Posted after any non-empty inventory reply, including one that failed the checks.
        Message msg = new Message();
        msg.what = Constant.REQUEST_UHF_EPC;
        handler.sendMessage(msg);
    }

    private void gen2Read() {
        // Same frame as requestRead(1, 2, 6), but the reply is only logged.
        int[] writeData = {0x50, 0xff, 0x05, 0x85, 1, 2, 0x06};
        int[] frame = new int[writeData.length + 1];
        for (int i = 0; i < writeData.length; i++) {
            frame[i] = writeData[i];
        }
        frame[writeData.length] = getLrc(writeData);
        sendData(frame);
        rxFromUart();
        if (len == 0) {
            log("Can't receive msg form module!!");
            return;
        }
        for (int i = 0; i < len; i++) {
            log(Integer.toHexString(rxBuffer[i]));
        }
    }

    private void gen2Write() {
        // Same frame as requestWrite(3, 1, {0x38, 0x38}); the reply is only logged.
        int[] writeData = {0x50, 0xff, 0x06, 0x86, 3, 1, 0x38, 0x38};
        int[] frame = new int[writeData.length + 1];
        for (int i = 0; i < writeData.length; i++) {
            frame[i] = writeData[i];
        }
        frame[writeData.length] = getLrc(writeData);
        sendData(frame);
        rxFromUart();
        if (len == 0) {
            log("Can't receive msg form module!!");
            return;
        }
        for (int i = 0; i < len; i++) {
            log(Integer.toHexString(rxBuffer[i]));
        }
    }

    private void sendData(int[] buf) {
        // A Read before writing drops one pending chunk so leftovers from an earlier reply do not
        // precede the new one in rxBuffer.
        rfidDataPort.Read();
        rfidDataPort.Write(buf, buf.length);
    }

    /**
     * Polls five times, 50 ms apart, about 250 ms in all, appending whatever arrives; len restarts
     * at 0 and values beyond 256 are dropped.
     */
    private void rxFromUart() {
        len = 0;
        for (int i = 0; i < 5; i++) {
            int[] RX  = rfidDataPort.Read();
            if (RX != null) {
                int count = Math.min(RX.length, rxBuffer.length - len);
                if (count > 0) {
                    System.arraycopy(RX, 0, rxBuffer, len, count);
                    len += count;
                }
            }
            delayMs(50);
        }
    }

    private boolean hasPayload() {
        // The third value minus 3 is the payload size, starting at index 5; rxBuffer[2] = 7 gives
        // 4 values at 5 to 8 and needs len of 9 or more, while values below 3 fail.
        int n = rxBuffer[2] - 3;
        return n >= 0 && 5 + n <= len;
    }

    // action: 1 kill password, 2 access password, 4 read, 5 write, 6 no listener notification
    private void handleRxFromUart(int action) {
        // An empty reply returns before the post, so the listener is not told and the previous
        // result field stays; only writes first reset writeResult to false.
        rxFromUart();
        switch (action) {
            case Constant.REQUEST_UHF_WRITE:
                writeResult = false;
                if (len == 0) {
                    log("Can't receive msg form module!!");
                    return;
                }
                if (rxBuffer[Constant.UHF_RETURN_BUFF_STATUS_LOC] == Constant.UHF_OPERATE_SUCCESS && rxBuffer[0] == 0xA0) writeResult = true;
                else writeResult = false;
                break;
            case Constant.REQUEST_UHF_KILLPASSWORD:
                if (len == 0) {
                    log("Can't receive msg form module!!");
                    return;
                }
                if (rxBuffer[Constant.UHF_RETURN_BUFF_STATUS_LOC] == Constant.UHF_OPERATE_SUCCESS && rxBuffer[0] == 0xA0 && hasPayload()) {
                    killPasswordBuf = new int[rxBuffer[2]-3];
                    for (int i =0; i < killPasswordBuf.length; i ++) {
                        killPasswordBuf[i] = rxBuffer[5+i];
                    }
                }
                else {
                    killPasswordBuf = new int[1];
                    killPasswordBuf[0] = 0;
                }
                break;
            case Constant.REQUEST_UHF_ACCESSPASSWORD:
                if (len == 0) {
                    log("Can't receive msg form module!!");
                    return;
                }
                if (rxBuffer[Constant.UHF_RETURN_BUFF_STATUS_LOC] == Constant.UHF_OPERATE_SUCCESS && rxBuffer[0] == 0xA0 && hasPayload()) {
                    accessPasswordBuf = new int[rxBuffer[2]-3];
                    for (int i =0; i < accessPasswordBuf.length; i ++) {
                        accessPasswordBuf[i] = rxBuffer[5+i];
                    }
                } else {
                    accessPasswordBuf = new int[1];
                    accessPasswordBuf[0] = 0;
                }
                break;
            case Constant.REQUEST_UHF_READ:
                if (len == 0) {
                    log("Can't receive msg form module!!");
                    return;
                }
                if (rxBuffer[Constant.UHF_RETURN_BUFF_STATUS_LOC] == Constant.UHF_OPERATE_SUCCESS && rxBuffer[0] == 0xA0 && hasPayload()) {
                    readBuf = new int[rxBuffer[2]-3];
                    for (int i =0; i < readBuf.length; i ++) {
                        readBuf[i] = rxBuffer[5+i];
                    }
                } else {
                    readBuf = new int[1];
                    readBuf[0] = 0;
                }
                break;
            case Constant.REQUEST_UHF_NO:
                break;
        }
        // REQUEST_UHF_NO, used by init, is the only action that never reaches the listener.
        if (action != Constant.REQUEST_UHF_NO) {
            Message msg = new Message();
            msg.what = action;
            handler.sendMessage(msg);
        }
    }

    /**
     * Blocks the calling thread; an interrupt cuts the wait short and is only printed.
     */
    void delayMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
