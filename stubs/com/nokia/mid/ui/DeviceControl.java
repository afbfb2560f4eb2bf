package com.nokia.mid.ui;

/**
 * Stand-in for the phone's lights and vibra motor, which the emulator does not have. Each call
 * prints one line of what the device would do.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: light " + num + " at " + level + "%");
	}

	/**
	 * Out-of-range values never throw here, unlike Nokia's API.
	 */
	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibra at " + freq + "% for " + duration + " ms");
	}

	public static void stopVibra() {
		System.out.println("DeviceControl: vibra off");
	}
}
