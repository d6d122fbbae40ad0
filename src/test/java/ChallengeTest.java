import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the challenges, locked until the races unlock them, and each stage to its result. */
public class ChallengeTest {

	static Emulator unlocked() {
		Emulator e = Emulator.atMenu();
		// Bits 8, 16 and 32, the same 56 that the code 86323663 sets in CodeTest.
		e.midlet.unlockFlags |= 8 | 16 | 32;
		return e;
	}

	@Test
	public void aLockedChallengeSaysWhatUnlocksIt() {
		Emulator e = Emulator.atMenu();
		e.pick(2);
		e.until(13, 10);
		assertEquals(2, e.midlet.menuLayout[5]);
		e.pick(1);
		e.until(19, 10);
		assertEquals("Finish more Easy races to earn a target that unlocks this challenge.", e.text(1));
		e.pick(2);
		e.until(13, 10);

		// once the races set a target, the challenge shows it
		e.midlet.levelScores[1] = 28000;
		e.pick(4);
		e.until(6, 10);
		e.pick(2);
		e.until(13, 10);
		assertEquals(6, e.midlet.menuLayout[8]);
		e.pick(2);
		e.until(19, 10);
		assertEquals("Score 28000 in a Normal race to unlock this challenge.", e.text(1));
	}

	@Test
	public void anUnlockedChallengeBriefsWithItsMapPreview() {
		Emulator e = unlocked();
		e.pick(2);
		e.until(13, 10);
		e.pick(2);
		e.until(20, 10);
		assertEquals(2, e.canvas.stage);
		assertEquals("Targets", e.text(0));
		ItemWidget map = e.midlet.widgets[3];
		assertEquals(8, map.mode);
		assertEquals(96 + 4, map.width);
		assertEquals(64 + 4, map.height);
		// the progress screen was shown to the end of the preview
		assertEquals(-1, e.midlet.progressTarget);
		assertEquals(1024, e.midlet.lastProgress);
	}

	@Test
	public void stageOneIsThreeLapsRoundTheCircuit() {
		Emulator e = unlocked();
		e.challenge(1);
		HoverGameCanvas c = e.canvas;
		// a rival hit beside the player leaves the clock, which the score holds here, alone
		int score = c.score;
		c.objState[1] = 0;
		// 512 units is two tiles east of the player, positions being in 1/256 tiles.
		c.objX[1] = c.objX[0] + 512;
		c.objY[1] = c.objY[0];
		c.applyDamage(1, 9999, 8);
		assertEquals(score, c.score);
		// -1 takes the rival out so it cannot disturb the laps below.
		c.objState[1] = -1;
		// each lap passes the south-east, then the north-west of the map centre
		int[][] corners = { { 80, 50 }, { 8, 30 } };
		// Six half-laps make three laps; the sixth finishes the race, so its count is not checked.
		for (int lap = 0; lap < 6; lap++) {
			c.objX[0] = corners[lap & 1][0] * 256;
			c.objY[0] = corners[lap & 1][1] * 256;
			e.tick();
			if (lap < 5) {
				assertEquals(lap + 1, c.checkpointCount);
			}
		}
		e.until(22, 10);
		// The clock counts down from 65536 at 12 ticks a second, so this is under 60 ticks, five
		// seconds.
		assertTrue(e.midlet.pendingValues[0] > 65536 - 60);
		assertEquals("A new best time!", e.text(1));
		e.pick(4);
		e.until(13, 10);
		// Index 15 is stage 1's first entry; three groups of five difficulty entries come before
		// it.
		assertEquals(e.midlet.pendingValues[0], e.midlet.bestScores[15]);
	}

	@Test
	public void stageOneFailsWhenTheCraftIsDestroyed() {
		Emulator e = unlocked();
		e.challenge(1);
		e.canvas.applyDamage(0, 9999, 0);
		e.canvas.applyDamage(0, 1, 0);
		e.until(13, 60);
	}

	@Test
	public void stageTwoCountsTheTargetsDownToASuccess() {
		Emulator e = unlocked();
		e.challenge(2);
		HoverGameCanvas c = e.canvas;
		// Stage 2 keeps the targets left in powerupTimer: 99 at the start, one less per target.
		assertEquals(2, c.powerupType);
		assertEquals(99, c.powerupTimer);
		shootATarget(e);
		assertEquals(98, c.powerupTimer);
		// the last target destroyed ends the stage before its time
		c.powerupTimer = 1;
		shootATarget(e);
		e.until(22, 10);
	}

	static void shootATarget(Emulator e) {
		HoverGameCanvas c = e.canvas;
		c.entities[0] = 2;
		// Kind 2 is the target; it is placed 5/4 of the heading vector ahead of the craft.
		c.entities[1] = c.objX[0] + (c.objSin[0] * 5 >> 2);
		c.entities[2] = c.objY[0] - (c.objCos[0] * 5 >> 2);
		c.entities[3] = 0;
		// Fires once the aim locks, or after 12 ticks anyway.
		for (int i = 0; i < 12 && !c.aimLocked; i++) {
			e.tick();
		}
		e.press(Emulator.FIRE);
	}

	@Test
	public void stageTwoFailsWhenTheTimeRunsOut() {
		Emulator e = unlocked();
		e.challenge(2);
		// The time runs out on the next tick; -1 in pendingValues[0] marks no result.
		e.canvas.timeRemaining = 1;
		e.until(13, 60);
		assertEquals(-1, e.midlet.pendingValues[0]);
	}

	@Test
	public void stageThreeIsATimedBattleAgainstFourRivals() {
		Emulator e = unlocked();
		e.challenge(3);
		HoverGameCanvas c = e.canvas;
		for (int o = 1; o < 5; o++) {
			assertTrue(c.objState[o] != -1);
		}
		// Over 80 seconds at 12 ticks a second.
		assertTrue(c.timeRemaining > 80 * 12);
		c.score = 9000;
		c.timeRemaining = 1;
		e.until(22, 60);
		assertEquals("A new best score!", e.text(1));
	}
}
