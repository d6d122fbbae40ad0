/*
 * Checks the code box with the MIDlet driven tick by tick through Emulator. Pressing # in a race
 * sets cheatMode, which freezes the craft's position and the clock. Each typed code then changes
 * ammo, damage, power-up, time or unlock flags, and # again lets the craft move. Pausing the
 * MIDlet through MIDletBridge also opens the box, which holds after startApp until # closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 10 and 11: the code box pauses the race and takes the codes; pausing the MIDlet shows it. */
public class CodeTest {

	static void type(Emulator e, String digits) {
		// Each digit becomes 0..9, which Emulator.code maps to a KEY_NUM key; every press also
		// runs two ticks.
		for (char d : digits.toCharArray()) {
			e.press(d - '0');
		}
	}

	@Test
	public void theCodeBoxPausesTheRaceAndEachCodeTakesEffect() {
		Emulator e = Emulator.atMenu();
		e.race(2);
		HoverGameCanvas c = e.canvas;
		e.press(Canvas.KEY_POUND);
		assertTrue(c.cheatMode);
		int y = c.objY[0], time = c.timeRemaining;
		e.ticks(10);
		assertEquals(y, c.objY[0]);
		assertEquals(time, c.timeRemaining);

		int ammo = c.ammo;
		type(e, "66673");
		assertEquals(ammo + 12, c.ammo);
		assertEquals(1, c.cheatUsed);
		// Damage is set above zero so that the repair code shows as a reset to 0.
		c.objDamage[0] = 300;
		type(e, "2666379");
		assertEquals(0, c.objDamage[0]);
		type(e, "2767626");
		assertEquals(9, c.powerupType);
		assertEquals(5 * 12, c.powerupTimer);
		type(e, "5293629");
		assertEquals(time + 30 * 12, c.timeRemaining);
		type(e, "325866");
		assertEquals(12, c.powerupType);
		type(e, "4666");
		assertEquals(7, c.powerupType);
		assertEquals(-1, c.powerupTimer);
		type(e, "86323663");
		// 56 is 8 | 16 | 32, the same challenge unlock bits that ChallengeTest.unlocked sets.
		assertEquals(56, e.midlet.unlockFlags & 56);
		assertEquals(0, e.midlet.levelScores[2]);

		e.press(Canvas.KEY_POUND);
		e.ticks(4);
		assertTrue(c.objY[0] != y);
	}

	@Test
	public void pausingTheMIDletInARaceShowsTheCodeBox() {
		Emulator e = Emulator.atMenu();
		e.race(0);
		MIDletBridge.getMIDletAccess(e.midlet).pauseApp();
		assertTrue(e.canvas.cheatMode);
		e.midlet.startApp();
		int y = e.canvas.objY[0];
		e.ticks(5);
		assertEquals(y, e.canvas.objY[0]);
		e.press(Canvas.KEY_POUND);
		e.ticks(4);
		assertTrue(e.canvas.objY[0] != y);
	}
}
