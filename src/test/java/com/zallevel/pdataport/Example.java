/*
 * Runs one session through each dataport type in turn against the same echoing adapter, which is
 * bonded for the Automatic dataport's list and advertised for the BLE scan. Each session lists
 * devices, opens the first, waits for the connection, sends 010C\r, reads up to five bytes, prints
 * the error code and closes.
 */
package com.zallevel.pdataport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;

import obdii.ObdiiAdapter;

/**
 * The README's example, not a test: it asserts nothing and is not in the default test run. It
 * calls both dataports as an app does, under Robolectric with the OBDII adapter stand-in from
 * stubs/ at the other end. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void Run() throws IOException {
		// The host's part: Bluetooth on, the adapter in reach and bonded, an Activity.
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		final ObdiiAdapter adapter = new ObdiiAdapter("00:11:22:33:44:55", BluetoothLowEnergy.CHARACTERISTIC_RX_UUID,
			BluetoothLowEnergy.CHARACTERISTIC_TX_UUID, BluetoothLowEnergy.CHARACTERISTIC_MODE_UUID);
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(adapter.GetDevice()));
		final Activity activity = Robolectric.buildActivity(Activity.class).get();

		for (int dataportType : new int[] { AndroidAccessoryDataport.DATAPORT_TYPE_BLE, AndroidAccessoryDataport.DATAPORT_TYPE_AUTOMATIC }) {
			final AndroidAccessoryDataport dataport = AndroidAccessoryDataport.CreateAndroidAccessoryDataport(dataportType, activity);
			System.out.println(dataport.GetDisplayName());
			final BluetoothDevice[] devices = dataport.GetDeviceList();
			// An empty list makes devices[0] throw, which ends the run.
			System.out.println("  devices found: " + devices.length + ", the first: " + devices[0].getAddress());

			dataport.OpenPort(devices[0].getAddress());
			shadowOf(Looper.getMainLooper()).idle(); // the host's main loop runs what OpenPort posted
			System.out.println("  connected: " + dataport.WaitForConnection());

			final ByteBuffer request = ByteBuffer.wrap("010C\r".getBytes());
			System.out.println("  wrote 010C\\r: " + dataport.WriteBuffer(request, 5));
			final ByteBuffer answer = ByteBuffer.allocate(5);
			// count may fall short of 5 if the echo is late; the printed string is cut to count
			// bytes, so a short read shows only what came back.
			final int count = dataport.ReadBuffer(answer, 5, 3000);
			System.out.println("  read " + count + " bytes: " + new String(answer.array(), 0, count).replace("\r", "\\r"));
			System.out.println("  error code: " + dataport.GetErrorCode());
			// Each session closes before the next type opens a port to the same adapter.
			dataport.ClosePort();
		}
	}
}
