/*
 * Drives a card reader over a native serial port as a small state machine. Each request builds an
 * ordered list of frames that starts with the activate frame, and sends the first one. A 100 ms
 * timer polls the port, gathers reply bytes and parses them by the command byte at index 3.
 * Activate and auth replies post SEND_DATA_FINISH to receiveHandler, which inserts an auth frame
 * built from the card serial and writes the next frame. The final reply posts to handler, which
 * stops polling, clears the request state and notifies the listener, and the listener then fetches
 * the result with getRfidData.
 */
package com.ixsano.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ixsano.scanner.rfid;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RfidManager
{
    private static final String TAG = "RfidManager";

    /**
     * Loads the native library named rfid when the class is first used, before init can create the
     * port.
     */
    static
    {
        System.loadLibrary("rfid");
    }
    private RfidDataListener listener;
    private Context context;
    /**
     * The one port, opened by init; every frame write and every reply read goes through it.
     */
    private rfid rfidDataPort;

    // ************** activate ****************
    private int[] cardSN = null;
    /**
     * Holds the leading bytes of the activate reply: byte 2 plus 5 values, clipped to RfidBuffer.
     */
    private int[] activateBuf;
    /**
     * Timers and tasks are rebuilt on every start, because a cancelled Timer or TimerTask can't be
     * scheduled again.
     */
    private Timer scannerTimer = null;
    private TimerTask scannerTask = null;
    private Timer sendTimer = null;
    private TimerTask sendTask = null;
    /**
     * Counts polling ticks from the first non-null read; the reply is parsed on the second tick.
     */
    private int RfidCounter = 0;
	/**
	 * Gathers reply bytes across ticks into 30 slots, with RfidRxCount as the fill level;
	 * boundedLength keeps every copy and every index inside it.
	 */
	private int[] RfidBuffer = new int[30];
	private int RfidRxCount = 0;
    private String rxIdCode = "";

    // *************** auth *****************
    private int[] authBuf;

    // *************** read ****************
    private int[] readBuf;

    // *************** write *****************
    private int[] writeBuf;


    /**
     * Frames of the running request in send order; sendCounter indexes the frame written last.
     * After activation, an auth frame is inserted at index 1.
     */
    private List<int[]> bufList = new ArrayList<int[]>();
    private int sendCounter = 0;
    private int currentBlock;
    private int currentKeyMode;
    private int[] currentKeyBuf;

    /**
     * Decides whether a parsed reply ends the request through handler.
     */
    private int currentRequest = Constant.REQUEST_NO;

    /**
     * Set while a request runs; the request methods do nothing while it is true, and only handler
     * clears it.
     */
    private boolean isWorking = false;

    public RfidManager(Context context)
    {
        this.context = context;
        init();
    }

    /**
     * Delivers results on the thread that built this manager, away from the timer thread. It ends
     * the request first, so a new one is accepted, from the listener too.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Constant.REQUEST_CARDSN:
                    stopScanner();
                    currentRequest = Constant.REQUEST_NO;
                    sendCounter = 0;
                    isWorking = false;
                    if (listener != null)
                    {
                        listener.onDataReady(Constant.REQUEST_CARDSN);
                    }
                    break;
                case Constant.REQUEST_READ:
                    stopScanner();
                    currentRequest = Constant.REQUEST_NO;
                    sendCounter = 0;
                    isWorking = false;
                    if (listener != null)
                    {
                        listener.onDataReady(Constant.REQUEST_READ);
                    }
                    break;
                case Constant.REQUEST_WRITE:
                    stopScanner();
                    currentRequest = Constant.REQUEST_NO;
                    sendCounter = 0;
                    isWorking = false;
                    if (listener != null)
                    {
                        listener.onDataReady(Constant.REQUEST_WRITE);
                    }
                    break;
                // Reached only from an auth reply that is parsed while sendCounter is above 1,
                // which ends a requestRfid auth request.
                case Constant.PICCAUTHKEY:
                    stopScanner();
                    currentRequest = Constant.REQUEST_NO;
                    sendCounter = 0;
                    isWorking = false;
                    if (listener != null)
                    {
                        listener.onDataReady(Constant.PICCAUTHKEY);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void setOnRfidDataListener(RfidDataListener listener)
    {
        this.listener = listener;
    }

    /**
     * Picks the action from the command byte at index 3 of buf. whichAction is kept as the current
     * request, and the block, key mode and key for the auth frame that getAuthBuf builds.
     */
    public void requestRfid(int[] buf, int whichAction, int whichBlock, int whichKeyMode, int[] keyBuf)
    {
        // Here isWorking is set later, by sendData. A byte at index 3 that matches no case sends
        // nothing, but still overwrites the current fields.
        if (isWorking == true) return;
        currentRequest = whichAction;
        currentBlock = whichBlock;
        currentKeyMode = whichKeyMode;
        currentKeyBuf = keyBuf;
        switch (buf[3])
        {
            case Constant.PICCAUTHKEY:
                authKey(buf);
                break;
            case Constant.PICCREAD_A:
                read(buf);
                break;
            case Constant.PICCWRITE_A:
                write(buf);
                break;
            case Constant.PICCACTIVATE:
                activate();
                break;
        }
    }

    public void requestCardSN()
    {
        if(isWorking == false)
        {
            isWorking = true;
            currentRequest = Constant.REQUEST_CARDSN;
            bufList.clear();
            // A single frame, so receiveHandler never advances; the activate reply alone ends this
            // request.
            bufList.add(Constant.ACTIVATE_DATA);
            sendData();
        }
    }

    public void requestRead(int whichBlock, int whichKeyMode, int[] keyBuf)
    {
        if(isWorking == false)
        {
            isWorking = true;
            currentRequest = Constant.REQUEST_READ;
            currentBlock = whichBlock;
            currentKeyMode = whichKeyMode;
            currentKeyBuf = keyBuf;
            // For block 4 the read frame is {0x50,0x00,0x01,0x17,0x04,0x42}. The auth frame is
            // added later, once the serial is known.
            int[] blockBuf = {whichBlock};
            bufList.clear();
            bufList.add(Constant.ACTIVATE_DATA);
            bufList.add(makeBuf(Constant.readHeader, blockBuf));
            sendData();
        }
    }

    public void requestWrite(int whichBlock, int whichKeyMode, int[] keyBuf, int[] dataBuf)
    {

        if(isWorking == false)
        {
            isWorking = true;
            currentRequest = Constant.REQUEST_WRITE;
            currentBlock = whichBlock;
            currentKeyMode = whichKeyMode;
            currentKeyBuf = keyBuf;
            // The payload is the block followed by dataBuf; 16 data values give 17 here, and
            // makeBuf turns them into a 22-value frame.
            int[] buf = new int[1 + dataBuf.length];
            buf[0] = whichBlock;
            for (int i = 0; i < dataBuf.length; i++) {
                buf[i + 1] = dataBuf[i];
            }
            bufList.clear();
            bufList.add(Constant.ACTIVATE_DATA);
            bufList.add(makeBuf(Constant.writeHeader, buf));
            sendData();
        }
    }


    /**
     * Returns the array filled by the last parsed reply for that action, or null if no such reply
     * has arrived yet; any other action yields {0xFF}.
     */
    public int[] getRfidData(int whichAction)
    {
        switch (whichAction)
        {
            case Constant.REQUEST_CARDSN:
                return cardSN;
            case Constant.REQUEST_READ:
                return readBuf;
            case Constant.REQUEST_WRITE:
                return writeBuf;
        }
        return new int[]{0xFF};
    }

    private void init()
    {
        rfidDataPort = new rfid();
        rfidDataPort.Open(2, 115200);
    }

    /**
     * Copies the header, then the data, and puts getLrc of the whole array in the last slot; that
     * slot is still 0 while the XOR runs, so it doesn't change the result.
     */
    private int[] makeBuf(int[] header, int[] data)
    {
        int len = header.length + data.length + 1;
        int[] buf = new int[len];
        for (int i = 0; i < header.length; i++)
        {
            buf[i] = header[i];
        }
        for (int i = 0; i < data.length; i++)
        {
            buf[header.length + i] = data[i];
        }
        buf[len - 1] = getLrc(buf, len);
        return buf;
    }

    /**
     * XORs every element of buf together; for example, {0x50,0x01} gives 0x51.
     */
    private int getLrc(int[] buf, int length)
    {
        int lrc = 0;
        for (int i = 0; i < buf.length; i++)
        {
            lrc ^= buf[i];
        }
        return lrc;
    }

    private int[] getCardSN()
    {
        return cardSN;
    }

    /**
     * Sends the caller's finished frame after activation; the built auth frame is still inserted
     * ahead of it once the activate reply arrives.
     */
    private void read(int[] buf)
    {
        bufList.clear();
        bufList.add(Constant.ACTIVATE_DATA);
        bufList.add(buf);
        sendData();
    }

    private void write(int[] buf)
    {
        bufList.clear();
        bufList.add(Constant.ACTIVATE_DATA);
        bufList.add(buf);
        sendData();
    }

    /**
     * A single frame; the reply ends the request only when currentRequest is REQUEST_CARDSN.
     */
    private void activate()
    {
        bufList.clear();
        bufList.add(Constant.ACTIVATE_DATA);
        sendData();
    }

    /**
     * The caller's frame ends up third, after activate and the built auth frame, so two auth
     * replies come back.
     */
    private void authKey(int[] buf)
    {
        bufList.clear();
        bufList.add(Constant.ACTIVATE_DATA);
        bufList.add(buf);
        sendData();
    }

    /**
     * Lays out key mode, block, card serial and key in that order. cardSN must already be set by
     * an activate reply and the key must be non-null, or this throws NullPointerException. A
     * 4-value serial with defaultKey gives 12 values.
     */
    private int[] getAuthBuf()
    {
        int len = 2 + cardSN.length + currentKeyBuf.length;
        int[] buf = new int[len];
        buf[0] = currentKeyMode;
        buf[1] = currentBlock;
        for (int i = 0; i < cardSN.length; i++)
        {
            buf[2 + i] = cardSN[i];
        }
        for (int i = 0; i < currentKeyBuf.length; i++)
        {
            buf[2 + cardSN.length + i] = currentKeyBuf[i];
        }
        return buf;
    }

    /**
     * Polls on the timer's own thread, every 100 ms after a 100 ms delay. stopScanner must run
     * between two starts, since scheduling an already scheduled task throws IllegalStateException.
     */
    private void startScanner()
    {
        if (scannerTimer == null)
        {
            scannerTimer = new Timer();
        }
        if (scannerTask == null)
        {
            scannerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    readRfidReply();
                }
            };
        }
        if ((scannerTimer != null) && (scannerTask != null))
        {
            scannerTimer.schedule(scannerTask, 100, 100);
        }
    }

    /**
     * Cancels and drops both objects so that the next startScanner builds fresh ones.
     */
    private void stopScanner()
    {
        if (scannerTimer != null)
        {
            scannerTimer.cancel();
            scannerTimer = null;
        }
        if (scannerTask != null)
        {
            scannerTask.cancel();
            scannerTask = null;
        }
    }

    /**
     * Rewrites the frame at sendCounter every 50 ms after a 100 ms delay, until stopSendData
     * cancels it.
     */
    private void startSendData()
    {
        if (sendTimer == null)
        {
            sendTimer = new Timer();
        }
        if (sendTask == null)
        {
            sendTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    rfidDataPort.Write(bufList.get(sendCounter), bufList.get(sendCounter).length);
                }
            };
        }
        if ((sendTimer != null) && (sendTask != null))
        {
            sendTimer.schedule(sendTask, 100, 50);
        }
    }

    private void stopSendData()
    {
        if (sendTimer != null)
        {
            sendTimer.cancel();
            sendTimer = null;
        }
        if (sendTask != null)
        {
            sendTask.cancel();
            sendTask = null;
        }
    }

    /**
     * Reads twice and discards the results, so that bytes already waiting on the port aren't
     * gathered as the reply to the new frame.
     */
    private void cleanRfidData()
    {
        rfidDataPort.Read();
        rfidDataPort.Read();
    }

    /**
     * Advances multi-frame requests. For a read: after the activate reply, sendCounter becomes 1,
     * and the auth frame is inserted at index 1 and written; after the auth reply, sendCounter
     * becomes 2 and the read frame is written. Single-frame lists are left alone.
     */
    private Handler receiveHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case Constant.SEND_DATA_FINISH:

                    if(bufList.size() > 1)       // 读写
                    {
                            sendCounter++;
                            // after activation, insert the key authentication frame before the read/write frame
                            if(sendCounter == 1)
                            {
                                bufList.add(sendCounter, makeBuf(Constant.authHeader, getAuthBuf()));
                            }

                            // Stops at the end of the list: for an auth request, the third reply
                            // takes sendCounter to 3, equal to the size, so nothing more is
                            // written.
                            if(sendCounter < bufList.size())
                            {
                                rfidDataPort.Write(bufList.get(sendCounter), bufList.get(sendCounter).length);
                            }
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Expects sendCounter at 0, as handler leaves it, so the activate frame goes out first. The
     * port is drained before polling starts.
     */
    private void sendData()
    {
        isWorking = true;
        cleanRfidData();
        startScanner();
        if(bufList.size() > 0)
        {
            rfidDataPort.Write(bufList.get(sendCounter), bufList.get(sendCounter).length);
        }

    }

    /**
     * Does nothing until a read returns data; from then on each tick counts, and the gathered
     * bytes are parsed on the second. Example: tick one copies a 10-byte reply into slots 0-9,
     * tick two reads null, RfidCounter reaches 2 and parsing starts.
     */
    private void readRfidReply()
    {
     	int[] RX = rfidDataPort.Read();
     	if ((RX == null) && (RfidCounter == 0)) return;
		if (RX != null)
		{
				// Copies only what fits: with 25 bytes held, a 10-byte read copies 5.
				int copyLen = boundedLength(RX.length, RfidRxCount);
				System.arraycopy(RX, 0, RfidBuffer, RfidRxCount, copyLen);
				RfidRxCount += copyLen;
		}
		RfidCounter++;
     	if (RfidCounter >= 2) {
              // 串口接收数据缓冲完成，分析数据 ********************************
			  Message smsg = new Message();
              Message receive_msg = new Message();
              // The reply's command byte sits at index 3, the same position as in the frames sent.
              switch(RfidBuffer[3])
                {
                    case Constant.PICCACTIVATE:
                    {
                        if(RfidBuffer[0] != 0xF0)
                        {
							// The serial length comes from byte 7 and the serial starts at byte 8;
							// the cap of 22 keeps j + 8 within the 30 slots.
							int idLength = boundedLength(RfidBuffer[7], 8);
                            int activateDataLen = RfidBuffer[2];
                            cardSN = new int[idLength];
                            activateBuf = new int[boundedLength(activateDataLen + 5, 0)];
                            for(int j = 0; j < idLength; j++)
                            {
                                cardSN[j] = RfidBuffer[j + 8];
                            }
                            for(int j = 0; j < activateBuf.length; j++)
                            {
                                activateBuf[j] = RfidBuffer[j];
                            }
                        }
						else
						{
							// When byte 0 is 0xF0 the result is two values, OPERATE_SUCCESS and
							// byte 4; the read and auth cases build the same pair.
							cardSN = new int[2];
							cardSN[0] = Constant.OPERATE_SUCCESS;
							cardSN[1] = RfidBuffer[4];
						}
                        if(currentRequest == Constant.REQUEST_CARDSN)
                        {
                            smsg.what = Constant.REQUEST_CARDSN;
                            handler.sendMessage(smsg);
                        }
                        // Posted for a serial-only request as well; receiveHandler ignores it when
                        // bufList holds one frame.
                        receive_msg.what = Constant.SEND_DATA_FINISH;
                        receiveHandler.sendMessage(receive_msg);
                        break;
                    }
                    case Constant.PICCREAD_A:
                        if(RfidBuffer[0] != 0xF0)
                        {
                            // Data starts at byte 4 and its length comes from byte 2, capped at 26
                            // so that j + 4 stays in range.
                            int readDataLen = boundedLength(RfidBuffer[2], 4);
                            readBuf = new int[readDataLen];
                            for(int j = 0; j < readDataLen; j++)
                            {
                                readBuf[j] = RfidBuffer[j + 4];
                            }
                        }
                        else
                        {
                            readBuf = new int[2];
                            readBuf[0] = 0;
                            readBuf[1] = RfidBuffer[4];
                        }
                        if(currentRequest == Constant.REQUEST_READ)
                        {
                            smsg.what = Constant.REQUEST_READ;
                            handler.sendMessage(smsg);
                        }
                        break;
                    case Constant.PICCWRITE_A:
                        // A reply starting with 0xF0 gives {0, byte 4}; any other reply gives
                        // {0xFF}. No SEND_DATA_FINISH follows, because the write frame is last in
                        // the list.
                        if(RfidBuffer[0] == 0xF0)
                        {
                            writeBuf = new int[2];
                            writeBuf[0] = 0;
                            writeBuf[1] = RfidBuffer[4];
                        }
                        else
                        {
                            writeBuf = new int[1];
							writeBuf[0] = 0xFF;
                        }
                        if(currentRequest == Constant.REQUEST_WRITE)
                        {
                            smsg.what = Constant.REQUEST_WRITE;
                            handler.sendMessage(smsg);
                        }
                        break;
                    case Constant.PICCAUTHKEY:
                        if(RfidBuffer[0] != 0xF0)
                        {
                            int authDataLen = RfidBuffer[2];
                            authBuf = new int[boundedLength(authDataLen + 5, 0)];
                            for(int j = 0; j < authBuf.length; j++)
                            {
                                authBuf[j] = RfidBuffer[j];
                            }
                        }
						else
						{
							authBuf = new int[2];
							authBuf[0] = 0;
							authBuf[1] = RfidBuffer[4];
						}
                        // Moves on to the next frame, which is the read or write frame, or the
                        // caller's own auth frame.
                        receive_msg.what = Constant.SEND_DATA_FINISH;
                        receiveHandler.sendMessage(receive_msg);
                        // An auth request ends with the reply to its own frame, after the built one.
                        if((currentRequest == Constant.PICCAUTHKEY) && (sendCounter > 1))
                        {
                            smsg.what = Constant.PICCAUTHKEY;
                            handler.sendMessage(smsg);
                        }
                        break;
                }
				// Resets the counters so the next reply fills RfidBuffer from slot 0 and again
				// waits two ticks.
				RfidCounter = 0;
				RfidRxCount = 0;
          }
    }

    /**
     * Clamps len to the slots left after offset, never going below 0. With offset 8: 4 stays 4, 40
     * becomes 22, and -3 becomes 0.
     */
    private int boundedLength(int len, int offset)
    {
        return Math.max(0, Math.min(len, RfidBuffer.length - offset));
    }
}
