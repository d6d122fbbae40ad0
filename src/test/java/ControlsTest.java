import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: each action can be bound to a key, a taken key is swapped, defaults come back. */
public class ControlsTest {

	/**
	 * The same bytes ResourceBuilder writes as the default keys at /r1 address 18418.
	 */
	static final byte[] DEFAULTS = { 4, 14, 6, 15, 5, 16, 8, 13, 11, 10 };

	@Test
	public void aKeyIsBoundSwappedWithItsOldActionRestoredAndSavedOnLeaving() {
		Emulator e = Emulator.atMenu();
		e.pick(3);
		e.pick(4);
		e.until(12, 10);
		e.ticks(8);
		assertArrayEquals(DEFAULTS, e.canvas.keyCodes);
		assertEquals("4", e.text(2));

		// turn left (action 0) onto key 9: the widget waits blank for the key
		e.press(Emulator.LEFT);
		assertEquals(2, e.midlet.selectedIndex);
		e.press(Emulator.FIRE);
		assertEquals("", e.text(2));
		e.press(9);
		assertEquals(9, e.canvas.keyCodes[0]);
		assertEquals("9", e.text(2));

		// action 1 takes key 9 too: action 0 gets action 1's old key, the Left arrow
		e.press(Emulator.RIGHT);
		e.press(Emulator.FIRE);
		e.press(9);
		assertEquals(9, e.canvas.keyCodes[1]);
		// 14 is action 1's old key, the Left arrow.
		assertEquals(14, e.canvas.keyCodes[0]);
		assertEquals("Left", e.text(2));

		// the code key (action 9, a full row) onto the star key: the quit key (action 8) gets #
		e.pick(16);
		e.press(Canvas.KEY_STAR);
		// Star is key index 11 and # is 10: the two actions trade keys.
		assertEquals(11, e.canvas.keyCodes[9]);
		assertEquals(10, e.canvas.keyCodes[8]);
		assertEquals("#", e.text(14));

		e.pick(18);
		e.until(11, 10);
		// Cloned so the comparison is against the keys as they were left, not the live array.
		byte[] bound = e.canvas.keyCodes.clone();
		// start() keeps the record store, so the bindings come back from what was saved on
		// leaving.
		assertArrayEquals(bound, Emulator.start().canvas.keyCodes);

		// start().toMenu() rather than atMenu(), which would delete the store.
		e = Emulator.start().toMenu();
		e.pick(3);
		e.pick(4);
		e.until(12, 10);
		e.pick(17);
		assertArrayEquals(DEFAULTS, e.canvas.keyCodes);
		assertEquals("4", e.text(2));
		e.pick(18);
		e.until(11, 10);
		assertArrayEquals(DEFAULTS, Emulator.start().canvas.keyCodes);
	}
}
