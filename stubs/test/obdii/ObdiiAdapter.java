/*
 * Stand-in for an OBDII adapter, not a real device: test code on Robolectric's Bluetooth shadows,
 * shared by the tests and the README example, and not part of the library. It answers as a Kiwi3
 * over GATT and as an adapter on an RFCOMM socket, and echoes as an ELM327 does by default: every
 * byte that it is sent comes back. Its two shadows are named in robolectric.properties.
 */
package obdii;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.zallevel.pdataport.BluetoothLowEnergy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ObdiiAdapter {
	public static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID
		SERVICE_UUID = UUID.fromString(BluetoothLowEnergy.SERVICE_KIWI3_UUID),
		RX_UUID = UUID.fromString(BluetoothLowEnergy.CHARACTERISTIC_RX_UUID),
		TX_UUID = UUID.fromString(BluetoothLowEnergy.CHARACTERISTIC_TX_UUID);

	private final BluetoothDevice m_device;
	private final BluetoothGattService m_service;
	private BluetoothGatt m_gatt;
	private final List<byte[]> m_receivedWrites = new ArrayList<byte[]>();

	/**
	 * Puts an adapter with this address in reach of the default Bluetooth adapter. Its Kiwi3
	 * service offers the characteristics with these UUIDs, in this order: the mode write may be
	 * reported before the discovery has seen later characteristics, so TX must come before it.
	 */
	public ObdiiAdapter(String address, String... characteristicUuids) throws IOException {
		this(address, SERVICE_UUID, characteristicUuids);
	}

	/* The same, with its characteristics in another service. Each has a CCCD descriptor. */
	public ObdiiAdapter(String address, UUID serviceUuid, String... characteristicUuids) throws IOException {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		m_device = adapter.getRemoteDevice(address);
		m_service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String uuid : characteristicUuids) {
			final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
			characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLowEnergy.CLIENT_CHAR_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
			m_service.addCharacteristic(characteristic);
		}
		((Kiwi3Advertiser)Shadow.extract(adapter)).m_adapterInReach = this;
		shadowOf(m_device).setGattConnectionInterceptor(this::Connect);
		Echo(shadowOf(m_device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)));
	}

	public BluetoothDevice GetDevice() {
		return m_device;
	}

	/* Each value written to RX over GATT, in order. */
	public List<byte[]> GetReceivedWrites() {
		return m_receivedWrites;
	}

	/* Inside connectGatt: offers the service, and reports the connection once connectGatt has returned. */
	private void Connect(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		shadowGatt.addDiscoverableService(m_service);
		shadowGatt.allowCharacteristicNotification(m_service.getCharacteristic(TX_UUID));
		((Kiwi3Gatt)shadowGatt).m_adapter = this;
		m_gatt = gatt;
		// Every connection attempt reports success in this stub, whereas a real device may report
		// a failed status or a disconnect instead.
		new Handler(Looper.getMainLooper()).post(() -> shadowGatt.getGattCallback()
			.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
	}

	/* A value written to RX comes back as a notification on TX. */
	private void Receive(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (!characteristic.getUuid().equals(RX_UUID)) {
			return;
		}
		m_receivedWrites.add(value);
		final BluetoothGattCharacteristic tx = m_service.getCharacteristic(TX_UUID);
		tx.setValue(value);
		shadowOf(m_gatt).getGattCallback().onCharacteristicChanged(m_gatt, tx);
	}

	/* Sends every byte written to the RFCOMM socket back into the socket's input. */
	private static void Echo(final ShadowBluetoothSocket socket) {
		final Thread echo = new Thread(() -> {
			final byte[] buffer = new byte[256];
			try {
				final InputStream sent = socket.getOutputStreamSink();
				final OutputStream received = socket.getInputStreamFeeder();
				for (int count; (count = sent.read(buffer)) != -1; ) {
					received.write(buffer, 0, count);
					received.flush();
				}
			} catch (IOException e) {
				// The socket's other end has gone: the adapter falls silent.
			}
		});
		echo.setDaemon(true);
		echo.start();
	}

	/* Reports the adapter in reach to an LE scan whose filter holds the Kiwi3 service. */
	@Implements(BluetoothAdapter.class)
	public static class Kiwi3Advertiser extends ShadowBluetoothAdapter {
		private ObdiiAdapter m_adapterInReach;

		@Implementation
		@Override
		protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
			final boolean started = super.startLeScan(serviceUuids, callback);
			if (started && m_adapterInReach != null && Arrays.asList(serviceUuids).contains(m_adapterInReach.m_service.getUuid())) {
				// The scan result always carries an RSSI of -60 and an empty scan record in this
				// stub, whereas a real LE scan gives the measured signal strength and the
				// advertisement's bytes.
				new Thread(() -> callback.onLeScan(m_adapterInReach.m_device, -60, new byte[0])).start();
			}
			return started;
		}
	}

	/*
	 * Hands every write to the adapter, which Robolectric's own shadow keeps only the latest of.
	 * As a real stack does, it refuses a write while the previous one is in flight, and reports
	 * each write later, on another thread, where Robolectric's own shadow reports it at once.
	 */
	@Implements(BluetoothGatt.class)
	public static class Kiwi3Gatt extends ShadowBluetoothGatt {
		private ObdiiAdapter m_adapter;
		private volatile boolean m_writing;

		@Implementation
		@Override
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (m_writing) {
				return false;
			}
			m_writing = true;
			final byte[] value = characteristic.getValue();
			new Thread(() -> {
				m_adapter.Receive(characteristic, value);
				m_writing = false;
				super.writeCharacteristic(characteristic);
			}).start();
			return true;
		}
	}
}
