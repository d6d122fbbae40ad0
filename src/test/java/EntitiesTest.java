/*
 * Tests that track entities act on the craft and on its shots. ahead() starts a difficulty 0 race
 * and puts one entity into slot 0 of entities, where each slot takes seven ints. Each test then
 * ticks the emulator and checks ammo, score, damage, or the slots that the entity clears or fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: pickups, mines and crates on the track act on the craft and on its shots. */
public class EntitiesTest {

	/** A race just started, with one entity of the kind placed in slot 0, tiles ahead. */
	static Emulator ahead(int kind, int tiles) {
		Emulator e = Emulator.atMenu();
		e.race(0);
		HoverGameCanvas c = e.canvas;
		c.entities[0] = kind;
		c.entities[1] = c.objX[0];
		// There are 256 units to a tile and ahead means a smaller Y, so tiles = 2 places the
		// entity 512 units before the craft, on its X.
		c.entities[2] = c.objY[0] - tiles * 256;
		c.entities[3] = 0;
		c.entities[6] = 8;
		return e;
	}

	@Test
	public void anAmmunitionPickupIsCollected() {
		Emulator e = ahead(8, 2);
		HoverGameCanvas c = e.canvas;
		int ammo = c.ammo, score = c.score;
		e.ticks(20);
		// The pickup must add exactly 6 ammo and at least 100 score, and set its kind to -1 to
		// free the slot.
		assertEquals(ammo + 6, c.ammo);
		assertTrue(c.score >= score + 100);
		assertEquals(-1, c.entities[0]);
	}

	@Test
	public void aMineBlowsUpWhenTouched() {
		Emulator e = ahead(3, 2);
		HoverGameCanvas c = e.canvas;
		// Stops ticking as soon as the mine's kind changes, after at most 20 ticks.
		for (int i = 0; i < 20 && c.entities[0] == 3; i++) {
			e.tick();
		}
		assertEquals(-1, c.entities[0]);
		int blast = c.entities[(c.spawnIndex + 24) * 7];
		assertTrue(blast == 5 || blast == 6);
		e.ticks(6);
		assertTrue(c.objDamage[0] > 0);
	}

	@Test
	public void aShotCrateFreesAPickup() {
		Emulator e = ahead(0, 5);
		HoverGameCanvas c = e.canvas;
		// Fire only counts once aim has locked on the crate five tiles ahead.
		for (int i = 0; i < 12 && !c.aimLocked; i++) {
			e.tick();
		}
		assertTrue(c.aimLocked);
		// The crate's position is read before firing, because the shot clears its slot.
		int x = c.entities[1], y = c.entities[2];
		e.press(Emulator.FIRE);
		assertEquals(-1, c.entities[0]);
		boolean freed = false;
		// Freed pickups go into slots 8 to 15, and one of them must have kind 7 or more at the
		// crate's exact X and Y.
		for (int slot = 8; slot < 16; slot++) {
			freed |= c.entities[slot * 7] >= 7 && c.entities[slot * 7 + 1] == x && c.entities[slot * 7 + 2] == y;
		}
		assertTrue(freed);
	}
}
