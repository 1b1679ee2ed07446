/*
 * Tests BluetoothLowEnergy against an ObdiiAdapter on Robolectric's Bluetooth shadows. Because the
 * GATT connection is reported through the main looper, each opening runs OpenPort, then idles the
 * looper, then calls WaitForConnection. That call is true only once the service, the TX
 * notification and the MODE write are set up. The tests cover the scan-based device list, failed
 * setups that close the GATT, chunked writes echoed back as notifications, reads bounded by count
 * and timeout, and closing.
 */
package com.zallevel.pdataport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import obdii.ObdiiAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLowEnergyTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final String
		RX = BluetoothLowEnergy.CHARACTERISTIC_RX_UUID,
		TX = BluetoothLowEnergy.CHARACTERISTIC_TX_UUID,
		MODE = BluetoothLowEnergy.CHARACTERISTIC_MODE_UUID;

	private final AndroidAccessoryDataport m_dataport = AndroidAccessoryDataport.CreateAndroidAccessoryDataport(
		AndroidAccessoryDataport.DATAPORT_TYPE_BLE, RuntimeEnvironment.getApplication());

	/* Switches Bluetooth on, puts a stand-in adapter with these characteristics in reach and opens the port to it. */
	private ObdiiAdapter OpenPort(String... characteristicUuids) throws IOException {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final ObdiiAdapter adapter = new ObdiiAdapter(ADDRESS, characteristicUuids);
		m_dataport.OpenPort(ADDRESS);
		// Runs the connection report that ObdiiAdapter.Connect posted to the main looper from
		// inside connectGatt.
		shadowOf(Looper.getMainLooper()).idle();
		return adapter;
	}

	private BluetoothGatt Gatt(ObdiiAdapter adapter) {
		return shadowOf(adapter.GetDevice()).getBluetoothGatts().get(0);
	}

	@Test
	public void GetDeviceListFindsTheKiwi3InReach() throws IOException {
		// With Bluetooth off and no scan yet in the process, the list is empty. This must stay the
		// only scan of the test run.
		assertEquals(0, m_dataport.GetDeviceList().length);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final ObdiiAdapter adapter = new ObdiiAdapter(ADDRESS, RX, TX, MODE);
		// With Bluetooth on, Kiwi3Advertiser answers the LE scan because its filter holds the
		// adapter's service UUID, so the list is exactly that device.
		assertArrayEquals(new BluetoothDevice[] { adapter.GetDevice() }, m_dataport.GetDeviceList());
	}

	@Test
	public void WaitForConnectionIsTrueAfterTheSetupChain() throws IOException {
		final ObdiiAdapter adapter = OpenPort(RX, TX, MODE);
		assertTrue(m_dataport.WaitForConnection());
		// After the setup chain, the MODE characteristic holds STREAM_MODE as a string, the value
		// the dataport wrote to it.
		final BluetoothGattService service = Gatt(adapter).getService(UUID.fromString(BluetoothLowEnergy.SERVICE_KIWI3_UUID));
		assertEquals(BluetoothLowEnergy.STREAM_MODE, service.getCharacteristic(UUID.fromString(MODE)).getStringValue(0));
		// Notifications are enabled in the device's own descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, service.getCharacteristic(UUID.fromString(TX))
			.getDescriptor(BluetoothLowEnergy.CLIENT_CHAR_CONFIG_UUID).getValue());
	}

	@Test
	public void WaitForConnectionIsFalseWithBluetoothOffOrWithoutTheServiceOrACharacteristic() throws IOException {
		// Bluetooth is still off in this test and no adapter exists yet, so this opening fails.
		m_dataport.OpenPort(ADDRESS);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m_dataport.WaitForConnection());

		// Without MODE the setup cannot complete, and the dataport closes the GATT it opened.
		final ObdiiAdapter adapter = OpenPort(RX, TX);
		assertFalse(m_dataport.WaitForConnection());
		assertTrue(shadowOf(Gatt(adapter)).isClosed());

		// An adapter with the characteristics in another service.
		final String otherAddress = "00:11:22:33:44:66";
		// The same characteristics sit under SERVICE_TRUCONNECT_UUID, so the SERVICE_KIWI3_UUID
		// service is absent and the GATT is closed again; the new address gives a device whose
		// first GATT is this one.
		final ObdiiAdapter other = new ObdiiAdapter(otherAddress, UUID.fromString(BluetoothLowEnergy.SERVICE_TRUCONNECT_UUID), RX, TX, MODE);
		m_dataport.OpenPort(otherAddress);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m_dataport.WaitForConnection());
		assertTrue(shadowOf(Gatt(other)).isClosed());
	}

	@Test
	public void WriteBufferSendsChunksOfTwentyThatComeBackInOrder() throws IOException {
		final ByteBuffer request = ByteBuffer.allocate(45);
		// Each byte equals its index, so the equality check below also proves that the three
		// chunks arrived in order.
		for (int i = 0; i < 45; i++) {
			request.put(i, (byte)i);
		}
		assertFalse(m_dataport.WriteBuffer(request, 45));

		final ObdiiAdapter adapter = OpenPort(RX, TX, MODE);
		assertTrue(m_dataport.WaitForConnection());
		assertTrue(m_dataport.WriteBuffer(request, 45));
		final ByteBuffer answer = ByteBuffer.allocate(45);
		assertEquals(45, m_dataport.ReadBuffer(answer, 45, 1000));
		// ByteBuffer.equals compares the bytes remaining from each position, so this also requires
		// ReadBuffer to leave answer at position 0, as request is, whose puts were absolute.
		assertEquals(request, answer);
		// The 45 bytes go out as writes of 20, 20 and 5, and all three arrive even though
		// Kiwi3Gatt refuses a write made while the previous one is in flight.
		assertEquals(3, adapter.GetReceivedWrites().size());
		assertEquals(20, adapter.GetReceivedWrites().get(0).length);
		assertEquals(20, adapter.GetReceivedWrites().get(1).length);
		assertEquals(5, adapter.GetReceivedWrites().get(2).length);

		m_dataport.ClosePort();
		assertFalse(m_dataport.WriteBuffer(request, 45));
	}

	@Test
	public void ReadBufferReadsUpToDataCountOrUntilTheTimeout() throws IOException {
		OpenPort(RX, TX, MODE);
		assertTrue(m_dataport.WaitForConnection());
		m_dataport.WriteBuffer(ByteBuffer.wrap("010C\r".getBytes()), 5);

		final ByteBuffer answer = ByteBuffer.allocate(5);
		// Of the five echoed bytes, a count of 3 takes just 010. The next call asks for 5 but
		// finds only C and \r left, so it returns 2 once its 200 ms are up, writing them again
		// from index 0.
		assertEquals(3, m_dataport.ReadBuffer(answer, 3, 1000));
		assertEquals("010", new String(answer.array(), 0, 3));
		assertEquals(2, m_dataport.ReadBuffer(answer, 5, 200));
		assertEquals("C\r", new String(answer.array(), 0, 2));
	}

	@Test
	public void ClosePortClosesTheGattConnection() throws IOException {
		final ObdiiAdapter adapter = OpenPort(RX, TX, MODE);
		assertTrue(m_dataport.WaitForConnection());
		m_dataport.ClosePort();
		assertTrue(shadowOf(Gatt(adapter)).isClosed());
	}
}
