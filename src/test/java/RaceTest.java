import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Job 3: the stage 0 race, from Play through its briefing to the race and what happens in it. */
public class RaceTest {

	@Test
	public void eachDifficultyStartsItsRaceWithItsTimeAmmunitionAndRivals() {
		for (int d = 0; d < 3; d++) {
			Emulator e = Emulator.atMenu();
			e.race(d);
			HoverGameCanvas c = e.canvas;
			assertEquals(0, c.stage);
			assertEquals(d, c.difficulty);
			// Ammunition is 24, 20 or 16 for difficulty 0, 1 and 2.
			assertEquals(24 - 4 * d, c.ammo);
			// The cap is 23 * 12 = 276 on Easy and 13 * 12 = 156 on Hard.
			assertTrue(c.timeRemaining > 0 && c.timeRemaining <= (13 + (2 - d) * 5) * 12);
			// The low four bits of the craft's state are 1 only on Hard.
			assertEquals(d == 2 ? 1 : 0, c.objState[0] & 15);
			// the start piece places a rival per difficulty step; none race on Easy
			for (int o = 1; o < 5; o++) {
				// On Normal slot 1 must race, on Hard slots 1 and 2; higher slots are not checked.
				assertTrue(d == 0 ? c.objState[o] == -1 : o > d || c.objState[o] != -1);
			}
			// the start piece seeds the track, and the generator keeps it 8 segments ahead
			assertEquals(8, (c.trackIndex + 64 - c.nextCheckpoint) % 64);
		}
	}

	@Test
	public void theCraftThrustsTurnsBrakesAndFires() {
		Emulator e = Emulator.atMenu();
		e.race(0);
		HoverGameCanvas c = e.canvas;
		int y = c.objY[0];
		e.ticks(6);
		assertTrue(c.objVelY[0] < 0);
		assertTrue(c.objY[0] < y);

		int heading = c.objHeading[0];
		e.down(Emulator.LEFT);
		e.ticks(3);
		e.up(Emulator.LEFT);
		assertTrue(c.objHeading[0] < heading);

		e.down(Emulator.RIGHT);
		e.ticks(3);
		e.up(Emulator.RIGHT);
		e.ticks(2);
		// Forward speed is the negated y velocity, taken after the turn has settled.
		int speed = -c.objVelY[0];
		e.down(Emulator.DOWN);
		e.ticks(6);
		e.up(Emulator.DOWN);
		assertTrue(-c.objVelY[0] < speed);

		int ammo = c.ammo;
		e.press(Emulator.FIRE);
		assertEquals(ammo - 1, c.ammo);
	}

	@Test
	public void wallsStopTheCraft() {
		Emulator e = Emulator.atMenu();
		e.race(0);
		HoverGameCanvas c = e.canvas;
		// Within 40 ticks at heading 90 the craft must touch a wall and stay below x = 12 * 256 =
		// 3072.
		c.objHeading[0] = 90;
		boolean contact = false;
		for (int i = 0; i < 40; i++) {
			e.tick();
			contact |= c.objContact[0] + c.objContact[1] + c.objContact[2] + c.objContact[3] != 0;
		}
		assertTrue(contact);
		// the start piece is walled from tile 12 on
		assertTrue(c.objX[0] < 12 * 256);
	}

	@Test
	public void lapsEndAtTheirLineAndAddTimeAndScore() {
		Emulator e = Emulator.atMenu();
		// A fixed seed makes the track, and with it the tick at which each lap ends, repeatable.
		HoverGameCanvas.random = new Random(5);
		e.race(0);
		HoverGameCanvas c = e.canvas;
		for (int lap = 0; lap < 2; lap++) {
			int score = c.score, time = c.timeRemaining;
			for (int i = 0; i < 2000 && c.lapCount == lap; i++) {
				// Score and time keep their values from the tick before the lap ended, so the
				// bonus is measured from them.
				score = c.score;
				time = c.timeRemaining;
				e.drive();
			}
			assertEquals(lap + 1, c.lapCount);
			// the lap ends 8 segments before the generator reaches its end
			assertEquals((lap + 1) * 40 + lap * lap - 32 + 8, c.tick);
			// The bonus is at least 500 on lap 0 and 625 on lap 1, plus time * 100 / 12.
			assertTrue(c.score >= score + 500 + lap * lap * 125 + time * 100 / 12);
			// Laps 0 and 1 each add at least 25 * 12 = 300 ticks, less the tick just spent and one
			// more.
			assertTrue(c.timeRemaining >= time - 1 + (25 + (lap >> 1)) * 12 - 1);
		}
	}

	@Test
	public void theGeneratorInsertsAPieceIntoTheTrack() {
		Emulator e = Emulator.atMenu();
		HoverGameCanvas.random = new Random(20);
		e.race(0);
		HoverGameCanvas c = e.canvas;
		int inserted = -1;
		// Driving stops once screenState drops below 9, that is when the race is over.
		for (int i = 0; i < 3000 && inserted == -1 && e.midlet.screenState >= 9; i++) {
			int locked = c.lockedPiece;
			e.drive();
			if (locked != -1 && c.lockedPiece == -1) {
				inserted = locked;
			}
		}
		assertTrue(inserted >= 16 && inserted <= 26);
		// the piece's last path point continues the ring, heading where the piece leads
		assertEquals(c.pieceHeading, c.trackPath[0][c.trackIndex * 8 + 7]);
	}

	@Test
	public void aHoleCostsDamageAndPutsTheCraftBackAtTheCheckpoint() {
		Emulator e = Emulator.atMenu();
		e.race(0);
		HoverGameCanvas c = e.canvas;
		e.ticks(3);
		int x = c.checkpointX, y = c.checkpointY;
		for (int dy = -3; dy <= 1; dy++) {
			for (int dx = -2; dx <= 2; dx++) {
				// A 5 by 5 block around and ahead of the craft is set to 0, leaving it no road to
				// stand on.
				c.tileMeta[c.tileIndexAt(c.objX[0] + dx * 256, c.objY[0] + dy * 256)] = 0;
			}
		}
		e.until(9, 40);
		// 1024 >> 3 = 128 damage for falling into the hole.
		assertEquals(1024 >> 3, c.objDamage[0]);
		assertEquals(x, c.objX[0]);
		assertEquals(y, c.objY[0]);
		assertEquals(9, c.powerupType);
		e.until(10, 40);
	}

	@Test
	public void aRampLiftsTheCraftOverAHoleAndAHardLandingHurtsAndVibrates() {
		Emulator e = Emulator.atMenu();
		e.race(0);
		HoverGameCanvas c = e.canvas;
		e.ticks(8);
		// ahead of the craft: two rows of ramps from level 2 to 4, two rows of hole, then road
		int row = (c.objY[0] >> 8) - 3;
		for (int x = 4; x < 12; x++) {
			// row - 1 & 63 parses as (row - 1) & 63, wrapping the row on the 64-row map of 64
			// tiles each.
			c.tileMeta[(row & 63) * 64 + x] = 6 + 12;
			c.tileMeta[(row - 1 & 63) * 64 + x] = 6 + 24;
			c.tileMeta[(row - 2 & 63) * 64 + x] = 0;
			c.tileMeta[(row - 3 & 63) * 64 + x] = 0;
		}
		boolean flew = false;
		for (int i = 0; i < 100 && !(flew && c.objAirborne[0] == 0); i++) {
			e.tick();
			flew |= c.objAirborne[0] != 0;
		}
		assertTrue(flew);
		assertEquals(0, c.objAirborne[0]);
		// Landing above row - 3 shows the craft cleared both hole rows.
		assertTrue(c.objY[0] >> 8 < row - 3);
		assertNotEquals(0, c.objDamage[0]);
		assertTrue(e.midlet.vibrateTicks >= 0 && e.midlet.vibrateTicks < 4);
	}

	@Test
	public void aRivalThatAWallDestroysAsItLandsLeavesAPickup() {
		Emulator e = Emulator.atMenu();
		e.race(1);
		HoverGameCanvas c = e.canvas;
		// eight rows ahead of the player: two rows of wall, then road on level 2
		int tx = c.objX[0] >> 8, ty = (c.objY[0] >> 8) - 8;
		for (int y = ty - 2; y <= ty + 2; y++) {
			for (int x = tx - 4; x <= tx + 4; x++) {
				c.tileMeta[c.tileIndexAt(x * 256, y * 256)] = (byte) (y < ty ? 5 : 2);
			}
		}
		// the rival comes down fast and sideways on the road, its nose in the wall, one hit short of its cap
		c.objX[1] = tx * 256 + 128;
		c.objY[1] = ty * 256 + 100;
		c.objHeading[1] = 0;
		c.objVelX[1] = 131072;
		c.objVelY[1] = 0;
		c.objAirborne[1] = 1;
		c.objVelZ[1] = -8;
		for (int k = 4; k < 8; k++) {
			// Indices 4 to 7 are object 1's four corners.
			c.objCornerHeight[k] = 516;
		}
		// >> binds looser than * and /, so this is (1024 * a / b) >> 2; equal stats give 256.
		c.objDamage[1] = (short) (1024 * c.objectStats[(c.objState[1] & 15) * 8 + 2] / c.objectStats[2] >> 2);
		e.tick();
		assertEquals(-1, c.objState[1]);
		// the pickup stands where the hit was, within a tile of the wreck
		boolean pickup = false;
		for (int slot = 8; slot < 16; slot++) {
			// Within 256 either way, that is within a tile of the wreck.
			pickup |= c.entities[slot * 7] >= 7 && Math.abs(c.entities[slot * 7 + 1] - c.objX[1]) < 256 && Math.abs(c.entities[slot * 7 + 2] - c.objY[1]) < 256;
		}
		assertTrue(pickup);
	}
}
