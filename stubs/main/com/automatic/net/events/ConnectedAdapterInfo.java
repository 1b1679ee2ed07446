/*
 * Stand-in for the Automatic Android SDK (not served by any registry here), not the SDK itself:
 * only what AutomaticBluetooth calls, enough for it to run. See Automatic.java.
 */
package com.automatic.net.events;

/** Answer to a query for the adapter that the Automatic app is connected to. */
public class ConnectedAdapterInfo extends BaseEvent {
	public boolean connected;
	public String mac;
}
