import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.vodafone.v10.system.device.DeviceControl;

/** Job 12: the blasts of the fly-in pulse the vibration through DeviceControl, unless it is off. */
public class VibrationTest {

	/**
	 * The default control is one shared instance, so this array reflects every call the MIDlet
	 * makes.
	 */
	static boolean[] device = DeviceControl.getDefaultDeviceControl().active;

	/** From the main menu to the fly-in of an easy race, up to its first blast at tick 60. */
	static void flyIn(Emulator e) {
		e.pick(1);
		e.pick(2);
		e.until(20, 10);
		e.pick(3);
		e.until(24, 10);
		// Stops at tick 59, so the first tick of each test loop is tick 60.
		while (e.midlet.ticker.ticks < 59) {
			e.tick();
		}
	}

	@Test
	public void eachBlastSwitchesTheVibrationOnForFourFrames() {
		Emulator e = Emulator.atMenu();
		flyIn(e);
		assertFalse(device[4]);
		// blasts at ticks 60, 64, 66 and 72, each restarting the pulse
		String pulse = "";
		for (int t = 60; t <= 76; t++) {
			e.tick();
			pulse += device[4] ? '#' : '.';
		}
		// The pulses from 60, 64 and 66 join into ten frames on; off at 70 and 71, then on from 72
		// for four frames.
		assertEquals("##########..####.", pulse);
	}

	@Test
	public void noVibrationWhenItIsSwitchedOff() {
		Emulator e = Emulator.atMenu();
		// Options, the vibration toggle, then Back: vibration is off before the fly-in.
		e.pick(3);
		e.pick(3);
		e.pick(6);
		e.until(6, 10);
		flyIn(e);
		e.tick();
		assertFalse(device[4]);
	}
}
