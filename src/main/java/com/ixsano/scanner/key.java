/*
 * Native methods to open, close, read two keys and start or stop scanning.
 */
package com.ixsano.scanner;

public class key {

	public native int Open();
	public native int Close();
	public native int ReadScanKey();
	public native int ReadRfidKey();
	public native int StartScan();
	public native int StopScan();
}
