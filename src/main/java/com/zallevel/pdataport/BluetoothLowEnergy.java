package com.zallevel.pdataport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * android.os.Build.VERSION.SDK_INT >= 18
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLowEnergy extends AndroidAccessoryDataport {
	/**
	 * The service UUID both filters the scan and selects the service after discovery.
	 * Characteristic UUIDs are compared case-insensitively as strings.
	 */
	public static final String
	SERVICE_KIWI3_UUID = "e47c8027-cca1-4e3b-981f-bdc47abeb5b5", //Kiwi3 service UUID.
	SERVICE_TRUCONNECT_UUID = "175f8f23-a570-49bd-9627-815a6a27de2a",

	CHARACTERISTIC_RX_UUID = "1cce1ea8-bd34-4813-a00a-c76e028fadcb",
	CHARACTERISTIC_TX_UUID = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26",
	CHARACTERISTIC_MODE_UUID = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";

	/* Client characteristic configuration descriptor UUID. */
	public static final UUID CLIENT_CHAR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Mode values are written to the mode characteristic as strings. Only STREAM_MODE is written,
	 * during service discovery.
	 */
	public static final String
		STREAM_MODE = "1",
		LOCAL_COMMAND_MODE = "2",
		REMOTE_COMMAND_MODE = "3";
	
	public static final int
		CONNECTION_STATUS_SUCCESS = 1,
		CONNECTION_STATUS_FAIL = 2,
		CONNECTION_STATUS_WAIT = 3;
		
	//Scanning time in milliseconds
	private static final int SCAN_TIME_MS = 4000;

	/* Our handler for running items on the main thread. */
	private Handler m_mainHandler;
	/**
	 * OpenPort hands the connect to this handler, so connectGatt always runs on the main looper.
	 */
	private class MainThreadHandler extends Handler {
		public static final int
		MESSAGE_OPEN_PORT = 1;

		public MainThreadHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_OPEN_PORT:
				OpenPortImpl((String)msg.obj);
				break;
			}
		}
	};

	private BluetoothAdapter mBluetoothAdapter;
	private Context m_context;
	private BluetoothLowEnergyGattCallback m_gattCallback;
	private BluetoothGatt m_bluetoothGatt;
	private BluetoothGattCharacteristic m_rxChar;
	private BluetoothGattCharacteristic m_txChar;
	private BluetoothGattCharacteristic m_modeChar;
	private BluetoothGattService m_gattService;

	// the read buffer
	private ArrayList<Byte> m_readBuffer;
	private int m_connectionStatus;
	
	private boolean m_isScanning;

	/* Set while a chunk written to m_rxChar waits for onCharacteristicWrite. */
	private volatile boolean m_rxWritePending;
	
	/**
	 * Static and shared by all instances. Each scan replaces it with a new list.
	 * Before the first scan it is empty.
	 */
	private static ArrayList<BluetoothDevice> s_deviceList = new ArrayList<BluetoothDevice>();
	
	public BluetoothLowEnergy(Context context) {
		m_context = context;
		m_mainHandler = new MainThreadHandler(Looper.getMainLooper());
		m_lock = new ReentrantLock();
		m_isScanning = false;
		
		final BluetoothManager bluetoothManager = (BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE);
    	if (bluetoothManager != null) {
	       	mBluetoothAdapter = bluetoothManager.getAdapter();
    	}
	}
	
	public int GetErrorCode() {
		return 0;
	}
	
	/* Stops scanning after the given time. */
	@SuppressWarnings("deprecation")
	private void ScanForDevices(final int scanTimeMillis) {
		// When the scan is skipped, s_deviceList keeps the previous scan's devices, or stays empty
		// if no scan has run.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			s_deviceList = new ArrayList<BluetoothDevice>();

			// The timed stop is posted before the scan starts and acts only while m_isScanning is
			// set.
			m_mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (m_isScanning) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}
			}, scanTimeMillis);

			mBluetoothAdapter.startLeScan(new UUID[] { UUID.fromString(BluetoothLowEnergy.SERVICE_KIWI3_UUID) }, mLeScanCallback);
			m_isScanning = true;
		}
	}

	/* LeScanCallback is called when the system scans for devices. */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
		new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte [] scanRecord) {
			s_deviceList.add(device);
			// The scan stops at the first matching device, so the list normally holds a single
			// device.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}; 
	
	@Override
	public BluetoothDevice[] GetDeviceList() {
		ScanForDevices(SCAN_TIME_MS);
		// The caller always waits the full SCAN_TIME_MS (4000 ms), even if the scan stopped early.
		try { Thread.sleep(SCAN_TIME_MS); } catch (InterruptedException e) { e.printStackTrace(); }
		return s_deviceList.toArray(new BluetoothDevice[s_deviceList.size()]);
	}

	@Override
	public String GetDisplayName() {
		return "Android Bluetooth Low Energy";
	}

	@Override
	public void OpenPort(String deviceAddress) {
		// WAIT is reset before the open is posted, so WaitForConnection never sees the result of
		// an earlier connection.
		m_connectionStatus = CONNECTION_STATUS_WAIT;
		Message msg = m_mainHandler.obtainMessage(MainThreadHandler.MESSAGE_OPEN_PORT);
		msg.obj = deviceAddress;
		m_mainHandler.sendMessage(msg);
	}
	
	@Override
	public boolean WriteBuffer(ByteBuffer DataBuffer, int DataCount) {
		byte[] buffer;
		
		int CurrentData = 0;
		if (m_bluetoothGatt == null) {
			return false;
		}
		
		// The data is sent in chunks of at most 20 bytes. Example: 45 bytes go out as 20, 20 and
		// 5. Each chunk waits until the stack has reported the previous write, as it takes one
		// at a time. A refused chunk returns false after the earlier chunks are already written. A
		// DataCount of 0 sends nothing and returns true.
		while(DataCount - CurrentData > 0) {
			while (m_rxWritePending && m_bluetoothGatt != null) {
				Thread.yield();
			}
			if (m_bluetoothGatt == null) {
				return false;
			}

			// if we have more than 20 bytes to send
			// only send 20 because of BLE limit
			if (DataCount - CurrentData > 20) {
				// populate the buffer
				buffer = new byte[20];
				for (int i = 0; i < 20; i++) {
					buffer[i] = DataBuffer.get(CurrentData + i);
				}

				// set the value and check if failed
				if (!m_rxChar.setValue(buffer)) {
					return false;
				}
				
				// write and check if failed
				m_rxWritePending = true;
				if (!m_bluetoothGatt.writeCharacteristic(m_rxChar)) {
					m_rxWritePending = false;
					return false;
				}
				
				// mark as sent so far and loop
				CurrentData += 20;
			} else {
				// send the rest
				buffer = new byte[DataCount - CurrentData];
				for (int i = 0; i < DataCount - CurrentData; i++) {
					buffer[i] = DataBuffer.get(CurrentData + i);
				}

				if (!m_rxChar.setValue(buffer)) {
					return false;
				}
				
				m_rxWritePending = true;
				if (!m_bluetoothGatt.writeCharacteristic(m_rxChar)) {
					m_rxWritePending = false;
					return false;
				}

				CurrentData += DataCount - CurrentData;
									
			}
		}
		
		
		// return true as we have finished successfully
		return true;
	}
	
	/**
	 * Guards m_readBuffer, which the GATT callback thread fills and ReadBuffer drains.
	 */
	private ReentrantLock m_lock;
	
	@Override
	public int ReadBuffer(ByteBuffer dataBuffer, int dataCount, int timeout) {
		
		// finish when timeout has expired
		final long endTimeMillis = System.currentTimeMillis() + timeout;
		int dataRead = 0;
		// Moves one byte per locked pass, writing it at absolute index dataRead in dataBuffer.
		// Returns once dataCount bytes are read or the timeout expires.
		while(System.currentTimeMillis() < endTimeMillis && dataRead < dataCount) {
			// if we have something in the buffer
			m_lock.lock();
			if (m_readBuffer.size() > 0) {
				// read it in to the buffer
				dataBuffer.put(dataRead, m_readBuffer.get(0));
				m_readBuffer.remove(0);
				dataRead++;
			}
			
			m_lock.unlock();
			
			// yield to other threads
			Thread.yield();
		}
		
		// return the number of bytes read
		return dataRead;
	}

	@Override
	public boolean WaitForConnection() {
		// Polls every 50 ms for up to 4000 ms.
		final long endTimeMillis = System.currentTimeMillis() + 4000;
		while(System.currentTimeMillis() < endTimeMillis) {
			// check the connection status
			if(m_connectionStatus == CONNECTION_STATUS_SUCCESS) {
				return true;
			} else if(m_connectionStatus == CONNECTION_STATUS_FAIL) {
				return false;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	
		// timeout has expired and the call hasn't succeeded
		return false;
	}

	@Override
	public void ClosePort() {
		// Clearing m_bluetoothGatt makes later WriteBuffer calls return false. m_readBuffer keeps
		// any unread bytes until the next open.
		if (m_bluetoothGatt != null) {
			m_bluetoothGatt.disconnect();
			m_bluetoothGatt.close();
			m_rxWritePending = false;
			m_gattCallback = null;
			m_bluetoothGatt = null;
		}
	}
	
	/* Callbacks for services and connections. */
	private class BluetoothLowEnergyGattCallback extends BluetoothGattCallback {
		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// A notification's bytes are appended under one lock, so ReadBuffer never sees only
			// part of it.
			m_lock.lock();
			for (int i = 0; i < characteristic.getValue().length; i++) {
				m_readBuffer.add(characteristic.getValue()[i]);
			}
			m_lock.unlock();
		}
		
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			
		}
		
		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (characteristic == m_rxChar) {
				m_rxWritePending = false;
			}
			// Setup chain: services discovered, STREAM_MODE written, notifications enabled on TX
			// when this write completes, then the CCCD write completes in onDescriptorWrite. The
			// WAIT check stops the chain from running again after setup has finished.
			if (status == BluetoothGatt.GATT_SUCCESS && m_connectionStatus == CONNECTION_STATUS_WAIT) {
				if (characteristic == m_modeChar) {
					if (!m_bluetoothGatt.setCharacteristicNotification(m_txChar, true)) {
						m_txChar = null;
						m_connectionStatus = CONNECTION_STATUS_FAIL;
					} else {
						// The device's CCCD descriptor of m_txChar is written.
						// onDescriptorWrite matches it only by UUID.
						final BluetoothGattDescriptor descriptor = m_txChar.getDescriptor(CLIENT_CHAR_CONFIG_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						if (!m_bluetoothGatt.writeDescriptor(descriptor)) {
							m_connectionStatus = CONNECTION_STATUS_FAIL;
						}
					}
				}
			}
		}
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				// A disconnect does not change m_connectionStatus, so a pending WaitForConnection
				// times out and returns false.
				BluetoothLowEnergy.this.ClosePort();
			}
		}
		
		@Override
		public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			
		}
		
		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			if (descriptor.getUuid().equals(CLIENT_CHAR_CONFIG_UUID)) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					BluetoothLowEnergy.this.m_connectionStatus = CONNECTION_STATUS_SUCCESS;
				} else {
					BluetoothLowEnergy.this.m_connectionStatus = CONNECTION_STATUS_FAIL;
				}
			}
		}
		
		@Override
		public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
			
		}
		
		@Override
		public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
			
		}
		
		@Override
		public void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
			
		}
		
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			final BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_KIWI3_UUID));
			m_gattService = service;
			final List<BluetoothGattCharacteristic> gattCharacteristics = service != null ? service.getCharacteristics() : new ArrayList<BluetoothGattCharacteristic>();
			for (int c = 0; c < gattCharacteristics.size(); c++) {
				final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(c);
				
				if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_RX_UUID)) {
					m_rxChar = characteristic;
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_TX_UUID)) {
					m_txChar = characteristic;
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(CHARACTERISTIC_MODE_UUID)) {
					m_modeChar = characteristic;
					// This write's completion in onCharacteristicWrite continues the setup chain.
					m_modeChar.setValue(STREAM_MODE);
					if (!m_bluetoothGatt.writeCharacteristic(m_modeChar)) {
						m_modeChar = null;
					}
				}
			}
			
			// A missing service or characteristic, or a mode write that was refused, fails the
			// connection and closes the port.
			if (m_rxChar == null || m_txChar == null || m_modeChar == null) {
				m_connectionStatus = CONNECTION_STATUS_FAIL;
				ClosePort();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void OpenPortImpl(String deviceAddress) {
		BluetoothDevice device = null;
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
		}
		
		if (device == null) {
			m_connectionStatus = CONNECTION_STATUS_FAIL;
			return;
		}
		
		// Each open gets a fresh callback, an empty read buffer, which discards unread bytes, and
		// no characteristics until its services are discovered.
		// autoConnect is false, so this is a direct connection attempt.
		m_gattCallback = new BluetoothLowEnergyGattCallback();
		m_readBuffer = new ArrayList<Byte>();
		m_rxChar = null;
		m_txChar = null;
		m_modeChar = null;
		m_bluetoothGatt = device.connectGatt(m_context, false, m_gattCallback);
	}
}
