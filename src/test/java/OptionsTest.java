/*
 * Picking options entries 2 and 3 flips bits 2 and 4 of unlockFlags and relabels the entries. A
 * fresh start must read back the saved flags.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: options toggle music and vibration, show and save them; the intro can be replayed. */
public class OptionsTest {

	@Test
	public void musicAndVibrationToggleAreShownAndKeptAfterARestart() {
		Emulator e = Emulator.atMenu();
		e.pick(3);
		e.until(11, 10);
		assertEquals("Music: On", e.text(2));
		assertEquals("Vibration: On", e.text(3));
		e.pick(2);
		// Mask 6 keeps only the music bit 2 and the vibration bit 4, and a set bit means Off.
		assertEquals(2, e.midlet.unlockFlags & 6);
		assertEquals("Music: Off", e.text(2));
		e.pick(3);
		assertEquals(6, e.midlet.unlockFlags & 6);
		assertEquals("Vibration: Off", e.text(3));
		e.pick(2);
		assertEquals("Music: On", e.text(2));

		Emulator again = Emulator.start();
		// Music was turned back on, so only the vibration bit 4 is left after the restart.
		assertEquals(4, again.midlet.unlockFlags & 6);
	}

	@Test
	public void replayIntroStartsTheIntroAgain() {
		Emulator e = Emulator.atMenu();
		e.pick(3);
		// Entry 5 replays the intro, which starts again at screen 0.
		e.pick(5);
		e.until(0, 10);
	}
}
