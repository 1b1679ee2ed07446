/*
 * Stand-in for the Automatic Android SDK (not served by any registry here), not the SDK itself:
 * only what AutomaticBluetooth calls, enough for it to run. See Automatic.java.
 */
package com.automatic.net.events;

public class BaseEvent {
}
