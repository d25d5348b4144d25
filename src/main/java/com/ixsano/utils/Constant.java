/*
 * Holds the shared protocol values for the card reader: command bytes, the ready-made activate
 * frame, frame headers, result codes, the request ids reported to listeners, and UHF values. In
 * the frames and headers, index 3 carries the command byte. RfidManager switches on that byte and
 * completes each header with makeBuf.
 */
package com.ixsano.utils;

public class Constant
{
	public static final int PICCAUTHKEY = 0x16; 		// 密码认证
	public static final int PICCREAD_A = 0x17;            // 读块
	public static final int PICCWRITE_A = 0x18;           // 写块

	public static final int PICCACTIVATE = 0x22;
	/**
	 * Sent first in every card exchange; a reply whose index 3 equals PICCACTIVATE is parsed for
	 * the card serial.
	 */
	public static final int[] ACTIVATE_DATA = new int[]{0x50, 0x00, 0x02, 0x22, 0x10, 0x52, 0x32};
	public static final int[] AUTH_SUCCESS_RETURN_DATA = new int[]{0x50, 0x00, 0x00, 0x16, 0x46};
	public static final int[] WIRTE_CARD_SUCCESS_RETURN_DATA = new int[]{0x50, 0x00, 0x00, 0x18, 0x48};



	public static final int OPERATE_SUCCESS = 0x00;
	public static final int ACTIVATE_FAIL_CODE = 0x01;
	public static final int AUTH_FAIL_CODE = 0x02;
	public static final int WRITE_FAIL_CODE = 0x03;
	public static final int READ_FAIL_CODE = 0x04;

	public static final int SEND_DATA_FINISH = 0x00;

	/**
	 * Headers carry no payload or check value: makeBuf appends the block number and data, then the
	 * XOR of all values.
	 */
	public static final int[] readHeader = new int[]{0x50, 0x00, 0x01, 0x17};
	public static final int[] writeHeader = new int[]{0x50, 0x00, 0x11, 0x18};
	public static final int[] authHeader = new int[]{0x50, 0x00, 0x0C, 0x16};
	public static final int[] defaultKey = new int[]{0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};


	/**
	 * These ids double as Message.what values and as the number passed to onDataReady; PICCAUTHKEY
	 * is used the same way when an auth request ends.
	 */
	public static final int REQUEST_NO = 0x00;
	public static final int REQUEST_CARDSN = 0x01;
	public static final int REQUEST_READ = 0x02;
	public static final int REQUEST_WRITE = 0x03;


	public static final int[] INVENTORY = new int[]{0x50, 0xFF, 0x02, 0x80, 0x2D};
	public static final int[] GET_ID_HEADER = new int[]{0x50, 0xFF, 0x03, 0x40};

	public static final int UHF_MAX_TAGS_FROM_BUFF = 0x08;
	public static final int UHF_RETURN_BUFF_TAG_AMOUNT_LOC = 0x04;
	public static final int UHF_RETURN_BUFF_STATUS_LOC = 0x03;
	public static final int UHF_OPERATE_SUCCESS = 0x00;

	public static final int REQUEST_UHF_EPC = 0x00;
	public static final int REQUEST_UHF_KILLPASSWORD = 0x01;
	public static final int REQUEST_UHF_ACCESSPASSWORD = 0x02;
	public static final int REQUEST_UHF_TID = 0x03;
	public static final int REQUEST_UHF_READ = 0x04;
	public static final int REQUEST_UHF_WRITE = 0x05;
	public static final int REQUEST_UHF_NO = 0x06;

	public static final int REQUEST_SCAN = 0x1E;
	public static final int REQUEST_SCAN_ERROR = 0x1F;

}
