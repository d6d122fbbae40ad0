import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the menus, their selection, scrolling and frame animation, and where each entry leads. */
public class MenuTest {

	@Test
	public void upAndDownMoveTheSelectionAndFirePicksAfterTheCloseFade() {
		Emulator e = Emulator.atMenu();
		assertEquals(1, e.midlet.selectedIndex);
		e.press(Emulator.DOWN);
		e.ticks(3);
		assertEquals(2, e.midlet.selectedIndex);
		// Key codes 8 and 2 move the selection like Down and Up.
		e.press(8);
		e.ticks(3);
		assertEquals(3, e.midlet.selectedIndex);
		e.press(2);
		e.ticks(3);
		assertEquals(2, e.midlet.selectedIndex);
		e.press(Emulator.FIRE);
		// the frame fades out in steps of 3 before the target screen is set
		assertEquals(3, e.midlet.closeFade);
		// The menu is still shown four ticks after Fire; the fifth tick switches to screen 13.
		e.ticks(4);
		assertEquals(6, e.midlet.screenState);
		e.tick();
		assertEquals(13, e.midlet.screenState);
		// the new frame opens over 8 ticks and ignores keys meanwhile
		assertEquals(16, e.midlet.openFade);
		// Down pressed while openFade is nonzero is dropped, so the selection stays 1 after the
		// fade.
		e.press(Emulator.DOWN);
		e.ticks(6);
		assertEquals(0, e.midlet.openFade);
		assertEquals(1, e.midlet.selectedIndex);
	}

	@Test
	public void everyEntryLeadsWhereItsTargetSays() {
		Emulator e = Emulator.atMenu();
		int[][] walk = {
			// { entry to pick, screen it leads to }
			{ 2, 13 }, { 4, 6 }, { 3, 11 }, { 4, 12 }, { 18, 11 }, { 6, 6 }, { 4, 14 }, { 2, 15 }, { 5, 14 },
			{ 3, 16 }, { 10, 14 }, { 4, 17 }, { 10, 14 }, { 5, 18 }, { 3, 14 }, { 6, 6 }, { 1, 8 }, { 5, 6 },
			{ 1, 8 }, { 2, 20 }, { 4, 8 }, { 5, 6 }, { 2, 13 }, { 1, 19 }, { 2, 13 }, { 4, 6 } };
		// Each step waits at most 10 ticks for its screen, so the walk fails at the first wrong
		// target.
		for (int[] step : walk) {
			e.pick(step[0]);
			e.until(step[1], 10);
		}
	}

	@Test
	public void aPageLongerThanTheListAreaScrollsWithItsBar() {
		Emulator e = Emulator.atMenu();
		e.pick(4);
		e.pick(3);
		e.until(16, 10);
		assertEquals(9, e.midlet.widgets[0].mode);
		assertEquals(10, e.midlet.widgets[1].mode);
		// 183 - 51 - 20 - 2 is 110 pixels; the page must be taller to need scrolling.
		assertTrue(e.midlet.contentHeight > 183 - 51 - 20 - 2);
		// only Back is selectable: Down scrolls the labels by 8 pixels a tick until it shows
		e.ticks(8);
		assertEquals(10, e.midlet.selectedIndex);
		e.down(Emulator.DOWN);
		e.ticks(2);
		// After two ticks of holding, each further tick adds 8 to scrollY.
		int y = e.midlet.scrollY;
		e.tick();
		assertEquals(y + 8, e.midlet.scrollY);
		e.ticks(45);
		e.up(Emulator.DOWN);
		// However long Down is held, scrolling stops at contentHeight - 1.
		assertEquals(e.midlet.contentHeight - 1, e.midlet.scrollY);
		e.press(Emulator.FIRE);
		e.until(14, 10);
	}

	@Test
	public void leftAndRightChooseTheHalfOfASharedRow() {
		Emulator e = Emulator.atMenu();
		e.pick(3);
		e.pick(4);
		e.until(12, 10);
		e.ticks(10);
		// Index 3 is the right half of a shared row, index 2 its left half.
		assertEquals(3, e.midlet.selectedIndex);
		e.press(Emulator.LEFT);
		e.ticks(2);
		assertEquals(2, e.midlet.selectedIndex);
		e.press(Emulator.RIGHT);
		e.ticks(2);
		assertEquals(3, e.midlet.selectedIndex);
		// down goes to the next row, on the side chosen
		e.press(Emulator.DOWN);
		e.ticks(8);
		assertEquals(6, e.midlet.selectedIndex);
	}
}
