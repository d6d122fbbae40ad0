/*
 * Opens the objects help page from the menu and checks its picture widgets against the canvas
 * sprites, then checks the page's first label.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the help pages, the objects page with the pictures of the entities. */
public class HelpTest {

	@Test
	public void theObjectsPageShowsATargetAMineAndTheSixPickups() {
		Emulator e = Emulator.atMenu();
		e.pick(4);
		e.pick(4);
		e.until(17, 10);
		ItemWidget target = e.midlet.widgets[4], mine = e.midlet.widgets[6], pickups = e.midlet.widgets[8];
		assertEquals(8, target.mode);
		assertEquals(e.canvas.objectSprites[2].width, target.width);
		assertEquals(8, mine.mode);
		// The mine's picture is a quarter of its sprite's width, so a sprite 64 wide gives a
		// widget 16 wide.
		assertEquals(e.canvas.objectSprites[3].width / 4, mine.width);
		assertEquals(8, pickups.mode);
		assertEquals(48, pickups.width);
		assertEquals(32, pickups.height);
		assertEquals("Targets burst when shot.", e.text(1));
		// Entry 10 leads back to screen 14.
		e.pick(10);
		e.until(14, 10);
	}
}
