import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 9: a race ends in its result, a new best takes initials and its rank in the table. */
public class ResultTest {

	/** Runs out the race's time with the given score and waits for screen 26. */
	static Emulator finish(Emulator e, int score) {
		e.canvas.score = score;
		// Leaving one tick of time ends the race almost at once with this score.
		e.canvas.timeRemaining = 1;
		// Screen 25 may take up to 100 ticks to come; screen 26 follows it.
		e.until(25, 100);
		e.until(26, 60);
		return e;
	}

	@Test
	public void timeRunningOutEndsTheRaceThroughItsResultScreensToTheMenu() {
		Emulator e = Emulator.atMenu();
		e.race(0);
		finish(e, 100);
		assertEquals(100, e.midlet.pendingValues[0]);
		assertEquals(null, e.canvas.tileTypes);
		// menuLayout rows are three ints wide; entry 3 of this screen leads to screen 6.
		assertEquals(6, e.midlet.menuLayout[3 * 3 + 1]);
		e.pick(3);
		e.until(6, 10);
	}

	@Test
	public void theCraftDestroyedEndsTheRaceToo() {
		Emulator e = Emulator.atMenu();
		e.race(0);
		// each hit is capped at the craft's whole strength; the second one destroys it
		e.canvas.applyDamage(0, 2048, 0);
		assertEquals(0, e.canvas.objState[0]);
		e.canvas.applyDamage(0, 1, 0);
		assertEquals(-1, e.canvas.objState[0]);
		e.until(25, 100);
	}

	@Test
	public void aNewBestIsEnteredWithInitialsAtItsRank() {
		Emulator e = Emulator.atMenu();
		e.race(1);
		finish(e, 22000);
		// rivals and checkpoints may still add to the score while the race winds down
		int score = e.midlet.pendingValues[0];
		// Below 25000 and above 21000, the score must rank second.
		assertTrue(score >= 22000 && score < 25000);
		e.pick(3);
		e.until(22, 10);
		assertEquals("You take place 2 in the table.", e.text(2));
		e.ticks(8);
		assertEquals(3, e.midlet.selectedIndex);
		// the editor starts from the stored initials "A"; up turns the letter to B
		e.press(Emulator.FIRE);
		assertEquals(1, e.midlet.editing);
		// Up turns A to B, Right moves on, and two Ups turn the space after it into '"'.
		e.press(Emulator.UP);
		e.press(Emulator.RIGHT);
		e.press(Emulator.UP);
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		assertEquals(0, e.midlet.editing);
		e.pick(4);
		e.until(6, 10);
		int[] best = e.midlet.bestScores;
		// Difficulty 1 owns indices 5 to 9; the new entry takes 6 and pushes 21000 down to 7.
		assertEquals(25000, best[5]);
		assertEquals(score, best[6]);
		assertEquals(21000, best[7]);
		// Names are 8 bytes a row; row 6 holds the new initials padded with spaces.
		assertEquals("B\"      ", new String(e.midlet.playerNames, 6 * 8, 8));
		assertEquals('B', e.midlet.playerInitials[0]);
		assertEquals(score, Emulator.start().midlet.bestScores[6]);
	}

	@Test
	public void finishedRacesCountDownToATargetThatUnlocksAChallenge() {
		Emulator e = Emulator.atMenu();
		// With levelScores[0] at 1, finishing this race must set the target.
		e.midlet.levelScores[0] = 1;
		e.race(0);
		finish(e, 500);
		// 115% of the best easy score, 20000, kept to two digits
		assertEquals(23000, e.midlet.levelScores[0]);
		e.pick(3);
		e.until(23, 10);
		assertEquals("A target is set. Beat it in a race to unlock a challenge.", e.text(1));
		e.pick(2);
		e.until(6, 10);

		e.race(0);
		finish(e, 23500);
		// 23500 beats the target of 23000, which sets bit 8 of unlockFlags.
		assertEquals(8, e.midlet.unlockFlags & 8);
		e.pick(3);
		e.until(22, 10);
		e.pick(4);
		e.until(23, 10);
		assertEquals("A new challenge is unlocked!", e.text(1));
		assertTrue(Emulator.start().midlet.unlockFlags >= 8);
	}
}
