/*
 * Stand-in for the Automatic Android SDK (not served by any registry here), not the SDK itself.
 * The real SDK signs a user in to the Automatic service and bridges to the Automatic app; neither
 * is rebuilt. This stand-in has only the members that AutomaticBluetooth calls: its sign-in always
 * succeeds, and its ELM streaming opens a real RFCOMM socket to the adapter.
 */
package com.automatic.android.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.RemoteException;

import com.automatic.android.sdk.events.AutomaticCoreAppQueryListener;
import com.automatic.net.Scope;
import com.automatic.net.events.ConnectedAdapterInfo;

import java.io.IOException;
import java.util.UUID;

public class Automatic {
	/* The serial port profile, on which an adapter takes ELM commands. */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static Automatic s_instance;

	private final Context m_context;
	private AutomaticLoginCallbacks m_loginListener;
	private boolean m_isLoginPending = false;
	private volatile boolean m_isLoggedIn = false;
	private boolean m_isServiceBound = false;
	private AutomaticCoreAppQueryListener m_queryListener;
	/* The adapter's MAC while an ELM stream to it is open, else null. */
	private String m_elmMac = null;

	private Automatic(Context context) {
		m_context = context;
	}

	public static class Builder {
		private final Context m_context;

		public Builder(Context context) {
			m_context = context;
		}

		public Builder addScopes(Scope[] scopes) {
			return this;
		}

		public Builder useServiceBinding() {
			return this;
		}

		public Builder logLevel(LogLevel logLevel) {
			return this;
		}

		public Builder autoLogIn(boolean autoLogIn) {
			return this;
		}
	}

	public static void initialize(Builder builder) {
		s_instance = new Automatic(builder.m_context);
	}

	public static Automatic get() {
		return s_instance;
	}

	public synchronized void loginWithAutomatic(Activity activity) {
		m_isLoginPending = true;
		DeliverLogin();
	}

	public synchronized void setLoginCallbackListener(AutomaticLoginCallbacks listener) {
		m_loginListener = listener;
		DeliverLogin();
	}

	/* The sign-in's result reaches the listener on another thread, once both are there. */
	private void DeliverLogin() {
		if (!m_isLoginPending || m_loginListener == null) {
			return;
		}
		m_isLoginPending = false;
		final AutomaticLoginCallbacks listener = m_loginListener;
		new Thread(() -> {
			m_isLoggedIn = true;
			listener.onLoginSuccess();
		}).start();
	}

	public boolean isLoggedIn() {
		return m_isLoggedIn;
	}

	public void bindService() {
		m_isServiceBound = true;
	}

	public boolean isServiceBound() {
		return m_isServiceBound;
	}

	public void setAutomaticCoreAppQueryListener(AutomaticCoreAppQueryListener listener) {
		m_queryListener = listener;
	}

	public void queryConnectedAdapterInfo() throws RemoteException {
		if (!m_isServiceBound) {
			throw new RemoteException("Automatic service not bound");
		}
		final ConnectedAdapterInfo info = new ConnectedAdapterInfo();
		info.connected = m_elmMac != null;
		info.mac = m_elmMac;
		m_queryListener.onResponse(info);
	}

	/* Opens an RFCOMM socket to the adapter; the stand-in ignores option. */
	public void connectElmStreaming(String mac, ELMSocket.ElmSocketCallback callback, boolean option) {
		try {
			final BluetoothSocket socket = ((BluetoothManager)m_context.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
			m_elmMac = mac;
			callback.onSocketAuthenticated(new ELMSocket(socket));
		} catch (IOException e) {
			callback.onFailure(new SdkError());
		}
	}

	public boolean isElmStreamingConnected() {
		return m_elmMac != null;
	}

	public void disconnectElm() {
		m_elmMac = null;
	}
}
