/*
 * Checks that CreateAndroidAccessoryDataport picks the dataport class from its type argument
 * alone, AutomaticBluetooth for DATAPORT_TYPE_AUTOMATIC and BluetoothLowEnergy otherwise, and that
 * each reports its own display name.
 */
package com.zallevel.pdataport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidAccessoryDataportTest {
	@Test
	public void CreateAndroidAccessoryDataportPicksTheDataportByType() {
		// Robolectric's application context is enough here, because only construction and
		// GetDisplayName are exercised and no port is opened.
		final Context context = RuntimeEnvironment.getApplication();
		final AndroidAccessoryDataport automatic =
			AndroidAccessoryDataport.CreateAndroidAccessoryDataport(AndroidAccessoryDataport.DATAPORT_TYPE_AUTOMATIC, context);
		assertTrue(automatic instanceof AutomaticBluetooth);
		assertEquals("Automatic Adapter", automatic.GetDisplayName());

		// DATAPORT_TYPE_BLE and any other value give the BLE dataport.
		for (int dataportType : new int[] { AndroidAccessoryDataport.DATAPORT_TYPE_BLE, 0 }) {
			final AndroidAccessoryDataport ble = AndroidAccessoryDataport.CreateAndroidAccessoryDataport(dataportType, context);
			assertTrue(ble instanceof BluetoothLowEnergy);
			assertEquals("Android Bluetooth Low Energy", ble.GetDisplayName());
		}
	}
}
