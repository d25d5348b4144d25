/*
 * Native methods to open a port at a baud rate, read, write and close.
 */
package com.ixsano.scanner;

public class rfid{
	public native int Open(int port,int baudrate);
	public native int Close();
	public native int[] Read();
	public native int Write(int[] data, int length);
}
