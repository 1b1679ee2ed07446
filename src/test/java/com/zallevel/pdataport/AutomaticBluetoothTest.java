/*
 * Tests AutomaticBluetooth, built through the factory, against the Automatic SDK classes and an
 * ObdiiAdapter whose RFCOMM socket returns every byte written to it. SetUp gives each test a fresh
 * dataport with an Activity, Bluetooth on and the static initialization flag cleared. Connect is
 * the shared opening step, an OpenPort followed by a WaitForConnection that must succeed. The
 * tests cover device listing, a failed socket connection, the echo and closing.
 */
package com.zallevel.pdataport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.automatic.android.sdk.Automatic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import obdii.ObdiiAdapter;

@RunWith(RobolectricTestRunner.class)
public class AutomaticBluetoothTest {
	private static final String ADDRESS = "00:11:22:33:44:55";

	private final BluetoothAdapter m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private ObdiiAdapter m_adapter;
	private BluetoothSocket m_socket;
	private AndroidAccessoryDataport m_dataport;

	/* A new process, with Bluetooth on and the stand-in adapter in reach. */
	@Before
	public void SetUp() throws Exception {
		// Cleared before the factory call below, so that this test's dataport runs the
		// initialization with its own Activity instead of finding the flag left set by an earlier
		// test.
		ForgetInitialization();
		shadowOf(m_bluetoothAdapter).setEnabled(true);
		m_adapter = new ObdiiAdapter(ADDRESS);
		// The tests rely on this socket being the one the dataport connects later: closing it
		// first makes the connection fail, and ClosePort is seen through its isConnected.
		m_socket = m_adapter.GetDevice().createRfcommSocketToServiceRecord(ObdiiAdapter.SERIAL_PORT_UUID);
		m_dataport = AndroidAccessoryDataport.CreateAndroidAccessoryDataport(
			AndroidAccessoryDataport.DATAPORT_TYPE_AUTOMATIC, Robolectric.buildActivity(Activity.class).get());
	}

	/* s_initialized is static: it keeps its value through a test run, as through a process. */
	private static void ForgetInitialization() throws Exception {
		final Field initialized = AutomaticBluetooth.class.getDeclaredField("s_initialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
	}

	private void Connect() {
		m_dataport.OpenPort(ADDRESS);
		assertTrue(m_dataport.WaitForConnection());
	}

	@Test
	public void ConstructionWithNoContextFailsToInitialize() throws Exception {
		// SetUp's construction may already have set the flag, so it is cleared again; the
		// construction with a null context then attempts initialization and reports
		// ERROR_INITIALIZATION_FAILED.
		ForgetInitialization();
		assertEquals(AutomaticBluetooth.ERROR_INITIALIZATION_FAILED, AndroidAccessoryDataport
			.CreateAndroidAccessoryDataport(AndroidAccessoryDataport.DATAPORT_TYPE_AUTOMATIC, null).GetErrorCode());
	}

	@Test
	public void GetDeviceListGivesTheConnectedAdapterOrEveryBondedDevice() {
		final BluetoothDevice other = m_bluetoothAdapter.getRemoteDevice("66:77:88:99:AA:BB");
		final Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(Arrays.asList(m_adapter.GetDevice(), other));
		shadowOf(m_bluetoothAdapter).setBondedDevices(bonded);
		// Before any connection, the list holds every bonded device, here the adapter and an
		// unrelated one; both sides are compared as sets so that the order of the returned array
		// does not matter.
		assertEquals(bonded, new HashSet<BluetoothDevice>(Arrays.asList(m_dataport.GetDeviceList())));
		// Automatic delivers the sign-in success on a thread of its own, so this checks that it
		// has landed by the time GetDeviceList has returned.
		assertTrue(Automatic.get().isLoggedIn());

		Connect();
		assertArrayEquals(new BluetoothDevice[] { m_adapter.GetDevice() }, m_dataport.GetDeviceList());

		// Switching Bluetooth off after connecting still empties the list and sets
		// ERROR_BLUETOOTH_DISABLED, so being disabled wins over being connected.
		shadowOf(m_bluetoothAdapter).setEnabled(false);
		assertEquals(0, m_dataport.GetDeviceList().length);
		assertEquals(AutomaticBluetooth.ERROR_BLUETOOTH_DISABLED, m_dataport.GetErrorCode());
	}

	@Test
	public void WaitForConnectionFailsWhenTheSocketCannotConnect() throws IOException {
		// Once the socket is closed, its connect throws IOException inside connectElmStreaming,
		// whose onFailure callback the dataport reports as ELM_SOCKET_CALLBACK_FAILURE.
		m_socket.close();
		m_dataport.OpenPort(ADDRESS);
		assertFalse(m_dataport.WaitForConnection());
		assertEquals(AutomaticBluetooth.ELM_SOCKET_CALLBACK_FAILURE, m_dataport.GetErrorCode());
	}

	@Test
	public void WrittenBytesComeBackThroughTheEcho() {
		final ByteBuffer request = ByteBuffer.wrap("010C\r".getBytes());
		assertFalse(m_dataport.WriteBuffer(request, 5));

		Connect();
		assertTrue(m_dataport.WriteBuffer(request, 5));
		// The shadow's pipe wakes the echo within a second; ReadBuffer waits out its timeout.
		final ByteBuffer answer = ByteBuffer.allocate(10);
		// The read asks for 10 bytes while only the 5 echoed ones exist, so it returns 5 and the
		// first five bytes of answer hold the request.
		assertEquals(5, m_dataport.ReadBuffer(answer, 10, 3000));
		assertEquals("010C\r", new String(answer.array(), 0, 5));
	}

	@Test
	public void ClosePortEndsTheElmStreamAndClosesTheSocket() {
		Connect();
		m_dataport.ClosePort();
		// ClosePort must both end the ELM stream, which Automatic tracks by the MAC that
		// disconnectElm clears, and close the socket itself.
		assertFalse(Automatic.get().isElmStreamingConnected());
		assertFalse(m_socket.isConnected());
	}
}
