package com.zallevel.pdataport;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.nio.ByteBuffer;

/**
 * Common interface for Bluetooth dataports. The expected call order is GetDeviceList, OpenPort,
 * WaitForConnection, then reads and writes, and finally ClosePort.
 */
public abstract class AndroidAccessoryDataport {

	/**
	 * Pass one of these as dataportType to CreateAndroidAccessoryDataport.
	 */
	public static final int DATAPORT_TYPE_BLE = 1;
	public static final int DATAPORT_TYPE_AUTOMATIC = 2;
	
	/**
	 * 决定从接入层的哪个子类中创建对象。
	 * Decides which subclass from the interface layer should be instantiated.
	 * @param dataportType Indicates a bluetooth dataport.
	 * @param context For getting system resources.
	 * @return New dataport object.
	 */
	public static AndroidAccessoryDataport CreateAndroidAccessoryDataport(int dataportType, Context context) {
		// Only DATAPORT_TYPE_AUTOMATIC selects AutomaticBluetooth. DATAPORT_TYPE_BLE and any
		// unrecognised value fall through to default and create a BluetoothLowEnergy dataport.
		switch (dataportType) {
			case DATAPORT_TYPE_AUTOMATIC:
				return new AutomaticBluetooth(context);
			default:
				return new BluetoothLowEnergy(context);
		}
	}
	
	/**
     * Attempts to scan for bluetooth devices (if applicable) and returns an array of BluetoothDevices.
     * @return An array containing the desired devices.
     */
	public abstract BluetoothDevice[] GetDeviceList();
	
	/**
     * Display name of the dataport type.
     * @return Name, i.e. "Android Bluetooth Low Energy".
     */
	public abstract String GetDisplayName();
	
	/**
     * Error code of the last failure of the dataport.
     * @return Error code (0 = none)
     */
	public abstract int GetErrorCode();

	/**
     * Attempts to open a dataport with specified device.
     * @param deviceAddress The string identifier of the given device (MAC address)
     **/
	public abstract void OpenPort(String deviceAddress);

	/**
     * Central method for reading from the dataport, which returns dataCount bytes from device into given dataBuffer.
     * The individual dataports are responsible for implementing the buffering of received bytes.
     * @param dataBuffer Destination for received bytes.
     * @param dataCount The amount of bytes to read (size of the dataBuffer).
     * @param timeout Period in milliseconds to wait for the data.
     * @return Actual number of bytes read when timeout period expires.
     **/
	public abstract int ReadBuffer(ByteBuffer dataBuffer, int dataCount, int timeout);

	/**
     * Method for writing from the dataport, which tries to place dataCount bytes from dataBuffer.
     * @param dataBuffer Bytes that are to be written
     * @param dataCount The amount of bytes to write (size of the dataBuffer).
     * @return <b>true</b> if no errors, else <b>false</b>.
     **/
	public abstract boolean WriteBuffer(ByteBuffer dataBuffer, int dataCount);

	/**
     * Waits (up to 4s) for the connection to the OBDII interface. This should be called right
     * after a port is opened.
     * @return <b>true</b> if connection is successfully established, else <b>false</b>.
     **/
	public abstract boolean WaitForConnection();

	/**
     * Closes and releases a dataport that has been opened with its OpenPort method.
     **/
	public abstract void ClosePort();
}
