import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: Exit in the main menu ends the MIDlet, with what it saved kept for the next start. */
public class ExitTest {

	@Test
	public void exitEndsTheMIDletAndWhatWasSavedStays() {
		Emulator e = Emulator.atMenu();
		e.pick(3);
		// Switching vibration off sets bit 4, which the fresh start at the end must read back.
		e.pick(3);
		e.pick(6);
		e.until(6, 10);
		e.pick(5);
		assertNotSame(e.midlet, MIDletBridge.getCurrentMIDlet());
		assertEquals(4, Emulator.start().midlet.unlockFlags & 4);
	}
}
