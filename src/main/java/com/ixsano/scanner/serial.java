/*
 * Native port methods: open with port and baud rate, read, write, close.
 */
package com.ixsano.scanner;

public class serial {

	public native int Open(int port,int baudrate);
	public native int Close();
	public native int[] Read();
	public native int Write(int[] data,int len);
}
