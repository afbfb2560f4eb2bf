import com.nokia.mid.ui.DeviceControl;

/**
 * Static helpers for the device's lights and vibration.
 */
public class DeviceEffects {
	private static boolean vibrationEnabled = true;

	public static void turnLightsOn() {
		// Light 0 at full brightness.
		DeviceControl.setLights(0, 100);
	}

	public static void turnLightsOff() {
		DeviceControl.setLights(0, 0);
	}

	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	/**
	 * just a thin wrapper around nokia vibration API; vibration gets
	 * disabled when the device refuses it
	 */
	public static void vibrate(int intensity, int duration) {
		try {
			if (vibrationEnabled) {
				DeviceControl.startVibra(intensity, duration);
			}
		} catch (IllegalStateException e1) {
			vibrationEnabled = false;
		}
	}

	public static void stopVibration() {
		// Stops vibration whether or not it is enabled.
		DeviceControl.stopVibra();
	}
}
