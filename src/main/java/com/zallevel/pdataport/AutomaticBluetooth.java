/*
 * Provides a Bluetooth dataport that gets its socket through the Automatic SDK rather than opening
 * one directly. The constructor initialises the SDK once per process. GetDeviceList and OpenPort
 * each log in first, blocking until a login callback clears a flag. OpenPort asks the SDK for ELM
 * streaming, and the socket callback later supplies the BluetoothSocket and sets the status that
 * WaitForConnection polls. ReadBuffer, WriteBuffer and ClosePort then use that socket directly.
 */
package com.zallevel.pdataport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.automatic.android.sdk.Automatic;
import com.automatic.android.sdk.AutomaticLoginCallbacks;
import com.automatic.android.sdk.ELMSocket;
import com.automatic.android.sdk.LogLevel;
import com.automatic.android.sdk.SdkError;
import com.automatic.android.sdk.events.AutomaticCoreAppQueryListener;
import com.automatic.net.Scope;
import com.automatic.net.events.BaseEvent;
import com.automatic.net.events.ConnectedAdapterInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * android.os.Build.VERSION.SDK_INT >= 18
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AutomaticBluetooth extends AndroidAccessoryDataport implements AutomaticLoginCallbacks {
	/**
	 * Values of m_connectionStatus, which WaitForConnection polls while the socket callback or
	 * OpenPortImpl sets it.
	 */
	public static final int
		CONNECTION_STATUS_SUCCESS = 1,
		CONNECTION_STATUS_FAIL = 2,
		CONNECTION_STATUS_WAIT = 3;
	private Context m_context;
	private int m_connectionStatus;
	private String m_deviceAddress = null;
	private BluetoothSocket m_bluetoothSocket = null;
	/**
	 * Static so the SDK is initialised once for all instances; a later constructor skips
	 * Initialize once this is true.
	 */
	private static boolean s_initialized = false;
	/**
	 * Static and shared by all instances: it is set before the login request and cleared only by
	 * onLoginSuccess or onLoginFailure.
	 */
	private static boolean s_isLoggingIn = false;
	public static final int
		ERROR_INITIALIZATION_FAILED = 1,
		ERROR_NO_BLUETOOTH = 2,
		ERROR_BLUETOOTH_DISABLED = 3,
		DEVICE_NOT_PAIRED = 4,
		ELM_SOCKET_CALLBACK_FAILURE = 5;
	/**
	 * Holds the last error recorded and is never reset, so GetErrorCode can report a code from an
	 * earlier call.
	 */
	private int m_error = 0;
	
	public AutomaticBluetooth(Context context) {
		m_context = context;
		if (s_initialized == false) {
			// A null context makes Initialize return false, so this instance reports
			// ERROR_INITIALIZATION_FAILED, and the next constructor tries again.
			s_initialized |= Initialize();
		}
		if (s_initialized == false) {
			m_error = ERROR_INITIALIZATION_FAILED;
		}
	}

	//Try to get the bluetooth adapter.
	//If the bluetooth adapter cannot be obtained, return null.
	private BluetoothAdapter GetBluetoothAdapter() {
		BluetoothManager bluetoothManager = (BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
    		m_error = ERROR_NO_BLUETOOTH;
    		return null;
    	}
        
    	BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
		// A missing adapter and a disabled adapter both give ERROR_BLUETOOTH_DISABLED.
		if (btAdapter == null || !btAdapter.isEnabled()) {
    		m_error = ERROR_BLUETOOTH_DISABLED;
    		return null;
    	}
		return btAdapter;
	}
	
	private boolean Initialize() {
		final Scope[] scopes = new Scope[] { Scope.Public, Scope.Trips, Scope.VehicleEvents, Scope.VehicleProfile,
		                                     Scope.UserProfile, Scope.Behavior, Scope.AdapterBasic };
		if (m_context == null) {
			return false;
		}
		// autoLogIn(false) leaves login to LoginWithAutomatic, which starts it on demand.
		final Automatic.Builder builder = new Automatic.Builder(m_context)
		    .addScopes(scopes).useServiceBinding().logLevel(LogLevel.None).autoLogIn(false);
		Automatic.initialize(builder);
		return true;
		
	}

	//Try to log in with Automatic.
	//Returns true if login is successful.
	private boolean LoginWithAutomatic() {
		if (s_initialized == false) {
			return false;
		}
		
		if (Automatic.get().isLoggedIn()) {
			return true;
		}
		
		// A second caller arriving while a login is in progress gets false at once instead of
		// waiting for that login.
		if (s_isLoggingIn) {
			return false;
		}
		s_isLoggingIn = true;
		
		// The context must be an Activity here, or the cast throws ClassCastException.
		Automatic.get().loginWithAutomatic((Activity)m_context);
		Automatic.get().setLoginCallbackListener(this);
		
		//Wait until the onLoginSuccess or onLoginFailure callbacks are received.
		while (s_isLoggingIn) {
			Thread.yield();
		}
		
		return Automatic.get().isLoggedIn();
	}
	
	/**
	 * Written by mAutomaticCoreAppQueryListener and read by GetDeviceList; it stays null when no
	 * connected adapter is reported.
	 */
	private String m_connectedAdapterMac = null;
	//Create the BluetoothDevice list from all bonded devices.
	//If the connected adapter is among them, only that device is returned.
	@SuppressWarnings("deprecation")
	public BluetoothDevice[] GetDeviceList() {
		//Empty array returned when no bluetooth adapter is available.
		BluetoothDevice[] retBtDevices = new BluetoothDevice[0];
		
		// If login fails, the query is skipped and m_connectedAdapterMac stays null, so every
		// bonded device is returned.
		if (LoginWithAutomatic()) {
			Automatic.get().bindService();

			//Try to read the connected adapter info from the sdk (waits up to 4s)
			int retryTimeout = 4000;
			long retryTimeMillis = System.currentTimeMillis() + retryTimeout;
			m_connectedAdapterMac = null;
			boolean awaitingResponse = false;
			while (System.currentTimeMillis() < retryTimeMillis && m_connectedAdapterMac == null) {
				// awaitingResponse makes the query go out only once per call, after the service is
				// bound; the loop then spins until the listener sets the MAC or 4000 ms pass.
				if (awaitingResponse == false && Automatic.get().isServiceBound()) {
					awaitingResponse = true;

					try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
					Automatic.get().setAutomaticCoreAppQueryListener(mAutomaticCoreAppQueryListener);
					// A RemoteException ends the wait early, which leaves the MAC null.
					try { Automatic.get().queryConnectedAdapterInfo(); }
					catch (RemoteException e) { break; }
				}
				
				Thread.yield();
			}
		}

		final BluetoothAdapter btAdapter = GetBluetoothAdapter();
		if (btAdapter == null) {
			return retBtDevices;
		}
		
		//Get a list of all the currently bonded(paired) devices.
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		// Example: with bonded devices A, B and C where B has the connected adapter's MAC, A is
		// stored first, then B matches and a one-element array holding only B replaces the array.
		// With no match, all three are returned.
		BluetoothDevice[] allBtDevices = new BluetoothDevice[pairedDevices.size()];
		
		int i = 0;
		for (BluetoothDevice device : pairedDevices) {
			final String address = device.getAddress();
			if (m_connectedAdapterMac != null && m_connectedAdapterMac.equals(address)) {
				allBtDevices = new BluetoothDevice[1];
				allBtDevices[0] = device;
				break;
			}
			allBtDevices[i++] = device;
		}
		
		return allBtDevices;
	}

	@Override
	public String GetDisplayName() {
		return "Automatic Adapter";
	}

	@Override
	public void OpenPort(String deviceAddress) {
		// Reset to WAIT first so that WaitForConnection never sees a status from an earlier open;
		// if login fails it stays WAIT and WaitForConnection returns false after 4 s.
		m_connectionStatus = CONNECTION_STATUS_WAIT;
		if (LoginWithAutomatic()) {
			m_deviceAddress = deviceAddress;
			OpenPortImpl();
		}
	}

	@Override
	public boolean WriteBuffer(ByteBuffer DataBuffer, int DataCount) {
		// Copies with absolute get(i), so bytes 0 to DataCount-1 are sent whatever the buffer's
		// position is, and the position is left unchanged.
		byte[] buffer = new byte[DataCount];
		for (int i = 0; i < DataCount; i++) {
			buffer[i] = DataBuffer.get(i);
		}
		
		try {
			m_bluetoothSocket.getOutputStream().write(buffer);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	@Override
	public int ReadBuffer(ByteBuffer dataBuffer, int dataCount, int timeout) {
		int dataRead = 0;
		byte[] data = new byte[dataCount];
		
		final long endTimeMillis = System.currentTimeMillis() + timeout;
		try {
			while(System.currentTimeMillis() < endTimeMillis && dataRead < dataCount) {
				int read = 0;
				// Reads only what available() reports, so the loop does not block inside read and
				// the timeout is checked between attempts.
				if (m_bluetoothSocket.getInputStream().available() != 0) {
					read = m_bluetoothSocket.getInputStream().read(data, dataRead, dataCount - dataRead);
					dataRead += read;
				}
				
				// Copies only the bytes read on this pass: read stays 0 when nothing was
				// available, which leaves the range empty.
				for (int i = dataRead - read; i < dataRead; i++) {
					dataBuffer.put(i, data[i]);
				}
				
				Thread.yield();
			}
		} catch (IOException e) {
			// An IOException returns 0 even if bytes were already placed into dataBuffer.
			return 0;
		}
		
		return dataRead;
	}

	@Override
	public boolean WaitForConnection() {
		final long endTimeMillis = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < endTimeMillis) {
			if (m_connectionStatus == CONNECTION_STATUS_SUCCESS) {
				return true;
			} else if (m_connectionStatus == CONNECTION_STATUS_FAIL) {
				return false;
			}
			Thread.yield();
		}
		return false;
	}

	@Override
	public int GetErrorCode() {
		return m_error;
	}

	@Override
	public void ClosePort() {
		// Both the socket close and disconnectElm run only while the SDK reports an ELM streaming
		// connection.
		if (s_initialized && Automatic.get().isElmStreamingConnected()) {
			Automatic.get().disconnectElm();
			try { m_bluetoothSocket.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
	
	private void OpenPortImpl() {
		final BluetoothAdapter btAdapter = GetBluetoothAdapter();
		BluetoothDevice device = null;
		if (btAdapter != null) {
			device = btAdapter.getRemoteDevice(m_deviceAddress);
		}
        // device is null only when no adapter was obtained; the error GetBluetoothAdapter recorded
        // is then overwritten with DEVICE_NOT_PAIRED.
        if(device == null) {
        	m_error = DEVICE_NOT_PAIRED;
        	m_connectionStatus = CONNECTION_STATUS_FAIL;
        } else {
        	final String macAddress = device.getAddress();
			// Returns before the connection exists; the result arrives later through
			// mElmSocketCallback.
			Automatic.get().connectElmStreaming(macAddress, mElmSocketCallback, true);
        }
	}

	@Override
	public void onLoginFailure(SdkError error) {
		// Clearing the flag releases the wait loop in LoginWithAutomatic, which then checks
		// isLoggedIn for the result.
		s_isLoggingIn = false;
	}

	@Override
	public void onLoginSuccess() {
		s_isLoggingIn = false;
	}

	private ELMSocket.ElmSocketCallback mElmSocketCallback = new ELMSocket.ElmSocketCallback() {
		public void onSocketAuthenticated(ELMSocket elmSocket) {
			// The socket is stored before the status becomes SUCCESS, so a caller that sees
			// WaitForConnection return true can already use m_bluetoothSocket.
			m_bluetoothSocket = elmSocket.getSocket();
			m_connectionStatus = CONNECTION_STATUS_SUCCESS;
		}
		public void onFailure(SdkError error) {
			m_connectionStatus = CONNECTION_STATUS_FAIL;
			m_error = ELM_SOCKET_CALLBACK_FAILURE;
		}
		public void onDisconnected(SdkError error) {}
	};
	
	private AutomaticCoreAppQueryListener mAutomaticCoreAppQueryListener = new AutomaticCoreAppQueryListener() {
        @Override
        public void onResponse(BaseEvent baseEvent) {
            if (baseEvent instanceof ConnectedAdapterInfo) {
                final ConnectedAdapterInfo info = (ConnectedAdapterInfo)baseEvent;
                // Only a connected adapter with a non-empty MAC is recorded; any other response
                // leaves the field null and GetDeviceList keeps waiting until its timeout.
                if (info.connected) {
                	if (info.mac != null && !info.mac.isEmpty()) {
                		m_connectedAdapterMac = info.mac;
                	}
                }
            }
        }
    };
}
