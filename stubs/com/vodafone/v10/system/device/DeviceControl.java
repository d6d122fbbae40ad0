package com.vodafone.v10.system.device;

/**
 * Stand-in for the Vodafone device control API (vibration), which no registry serves. It drives
 * no hardware: it records the state that the MIDlet asks for in `active` and prints each change.
 */
public class DeviceControl {

	private static final DeviceControl defaultControl = new DeviceControl();

	public final boolean[] active = new boolean[16];

	public static DeviceControl getDefaultDeviceControl() {
		return defaultControl;
	}

	public boolean setDeviceActive(int device, boolean on) {
		active[device] = on;
		System.out.println("DeviceControl: device " + device + (on ? " on" : " off"));
		return true;
	}
}
