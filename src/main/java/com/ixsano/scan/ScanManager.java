/*
 * Runs one scan at a time over a serial port and reports the collected values to a listener.
 * requestScan drains the port, calls the key device's StopScan then StartScan, and schedules a
 * Timer task that calls ReadScannerCode every 100 ms on the timer thread. Each tick appends
 * incoming values to ScannerCodeBuf. The scan ends on the third tick counting the first one that
 * returned data, or times out on tick 31. Either way scanData is replaced and REQUEST_SCAN is
 * posted to the Handler. getScanData then returns the result, and IsReceiving makes requestScan
 * ignore calls while a scan is running.
 */
package com.ixsano.scan;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixsano.scanner.key;
import com.ixsano.scanner.serial;
import com.ixsano.utils.Constant;
import com.ixsano.utils.RfidDataListener;

import java.util.Timer;
import java.util.TimerTask;

public class ScanManager {

    static {
        System.loadLibrary("uart");
        System.loadLibrary("key");
    }

    private static final String TAG = "ScanManager";
    private serial scanDataPort;
    private key Key;
    private RfidDataListener listener;
    private int TimeOut = 0;
    /**
     * When false, timer ticks return without reading the port.
     */
    private boolean EnReadCom = false;
    /**
     * Set by requestScan and cleared when a scan completes or times out; while it is set,
     * requestScan returns at once.
     */
    private boolean IsReceiving = false;
    private String rxIdCode = "";
    private int ScannerCodeBuf[] = new int[256];
    private int Len = 0;
    /**
     * Counts ticks from the first tick that returned data, including later empty ones; at 3 the
     * scan completes.
     */
    private int ReadTimes = 0;
    private int[] scanData;
    private boolean isLog = false;
    private Context context;
    private void log(Object msg) {
        if (isLog) {
            if (msg instanceof String)
                Log.d(TAG, (String) msg);
            else if (msg instanceof Integer)
                Log.d(TAG, msg + "");
        }
    }
    private Timer scannerTimer = null;
    private TimerTask scannerTask = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds ScanManager, so
     * onDataReady runs there rather than on the timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The timer is stopped before every notification, so each requestScan, the listener's
            // too, schedules a fresh task.
            stopScanner();
            if (listener != null) listener.onDataReady(msg.what);
        }
    };

    public ScanManager(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        scanDataPort = new serial();
        scanDataPort.Open(3, 9600);
        Key = new key();
        Key.Open();
    }

    public void requestScan() {
        if (IsReceiving == true) return;
        // Discards up to four pending reads so values left from an earlier scan are not collected.
        Key.StopScan();
        scanDataPort.Read();
        scanDataPort.Read();
        scanDataPort.Read();
        scanDataPort.Read();
        Len = 0;
        ReadTimes = 0;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Key.StartScan();
        TimeOut = 0;
        EnReadCom = true;
        IsReceiving = true;
        startScanner();
    }

    public int[] getScanData() {
        if (scanData == null) {
            this.scanData = new int[1];
            this.scanData[0] = 0;
        }
        return scanData;
    }

    public void setOnRfidDataListener(RfidDataListener listener) {
        this.listener = listener;
    }

    private void stopScanner() {
        if ( scannerTimer != null ) {
            scannerTimer.cancel();
            scannerTimer = null;
        }
        if ( scannerTask != null ) {
            scannerTask.cancel();
            scannerTask = null;
        }
    }

    private void startScanner() {
        if ( scannerTimer == null ) scannerTimer = new Timer();
        if ( scannerTask == null ) {
            scannerTask = new TimerTask() {
                @Override
                public void run() {
                    if (EnReadCom == false) return;
                    ReadScannerCode();
                }
            };
        }
        // The first tick comes after 100 ms, then one every 100 ms, so 31 ticks make the timeout
        // of roughly 3.1 s.
        if (scannerTimer != null && scannerTask != null ) scannerTimer.schedule(scannerTask, 100, 100);
    }

    private void ReadScannerCode() {
        int RX[];
        TimeOut++;

        if (TimeOut > 30) {
            TimeOut = 0;
            EnReadCom = false;
            Key.StopScan();
            Log.d(TAG, "Scaner Scan TimeOut");
            IsReceiving = false;
            stopScanner();

            scanData = new int[1];
            scanData[0] = 0;

            Message smsg = new Message();
            smsg.what = Constant.REQUEST_SCAN;
            handler.sendMessage(smsg);
            return;
        }

        RX = scanDataPort.Read();

        // Empty ticks before any data arrives do not count toward the three reads.
        if (RX == null && ReadTimes == 0) {
            return;
        }
        ReadTimes++;

        if (RX != null) {
            IsReceiving = true;
            int count = Math.min(RX.length, ScannerCodeBuf.length - Len);
            if (count > 0) {
                System.arraycopy(RX, 0, ScannerCodeBuf, Len, count);
                Len += count;
            }
        }

        if (ReadTimes >= 3) {
            String hex="";
            Log.d(TAG,"RX ID CODE");
            scanData = new int[Len];
            for (int i = 0; i < Len; i++) {
                // OR-ing with 0x1000 guarantees four hex digits; for 0x3A the string is 103a,
                // rxIdCode gains a, and scanData stores 0x103A.
                hex = Integer.toHexString(0x1000 | ScannerCodeBuf[i]);
                rxIdCode += hex.substring(hex.length() - 1);
                scanData[i] = (0x1000 | ScannerCodeBuf[i]);
            }
            rxIdCode += "\r\n";

            Message smsg = new Message();
            smsg.what = Constant.REQUEST_SCAN;
            handler.sendMessage(smsg);

            Key.StopScan();
            EnReadCom = false;
            ReadTimes = 0;
            TimeOut = 0;
            Len = 0;
            IsReceiving = false;
        }
    }
}
