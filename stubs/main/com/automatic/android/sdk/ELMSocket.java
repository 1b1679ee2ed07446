/*
 * Stand-in for the Automatic Android SDK (not served by any registry here), not the SDK itself:
 * only what AutomaticBluetooth calls, enough for it to run. See Automatic.java.
 */
package com.automatic.android.sdk;

import android.bluetooth.BluetoothSocket;

/** An ELM stream to an adapter: the RFCOMM socket that carries it. */
public class ELMSocket {
	private final BluetoothSocket m_socket;

	ELMSocket(BluetoothSocket socket) {
		m_socket = socket;
	}

	public BluetoothSocket getSocket() {
		return m_socket;
	}

	public interface ElmSocketCallback {
		void onSocketAuthenticated(ELMSocket elmSocket);
		void onFailure(SdkError error);
		void onDisconnected(SdkError error);
	}
}
