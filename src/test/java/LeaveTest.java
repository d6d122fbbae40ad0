import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 4 and 13: the quit key saves the race; Play offers to continue it, also after a restart. */
public class LeaveTest {

	@Test
	public void aLeftRaceIsOfferedAndContinuesWhereItWasAlsoAfterARestart() {
		Emulator e = Emulator.atMenu();
		e.race(1);
		e.ticks(30);
		HoverGameCanvas c = e.canvas;
		e.press(Canvas.KEY_STAR);
		e.until(6, 10);
		// the menu reloads the race that the quit key saved
		int x = c.objX[0], y = c.objY[0], score = c.score, time = c.timeRemaining;
		// Cloned so that later changes to the canvas's array cannot alter what is compared.
		byte[] tiles = c.tileTypes.clone();

		e.pick(1);
		e.until(7, 10);
		assertEquals("Difficulty: Normal", e.text(2));
		assertEquals("Score: " + score, e.text(3));
		e.pick(5);
		e.until(9, 10);
		assertEquals(x, c.objX[0]);
		assertEquals(y, c.objY[0]);
		assertEquals(time, c.timeRemaining);
		org.junit.Assert.assertArrayEquals(tiles, c.tileTypes);
		// The race runs on again before the second quit, so what is saved this time differs from
		// the first.
		e.until(10, 40);
		e.press(Canvas.KEY_STAR);
		e.until(6, 10);
		x = c.objX[0];
		score = c.score;
		tiles = c.tileTypes.clone();

		// A new emulator stands for a restart: the race must come back from the record store.
		e = Emulator.start().toMenu();
		e.pick(1);
		e.until(7, 10);
		e.pick(5);
		e.until(9, 10);
		// Difficulty 1 was never chosen after the restart, so it too comes from what was saved.
		assertEquals(1, e.canvas.difficulty);
		assertEquals(score, e.canvas.score);
		assertEquals(x, e.canvas.objX[0]);
		org.junit.Assert.assertArrayEquals(tiles, e.canvas.tileTypes);
		e.until(10, 40);

		// a new race drops the one in progress
		e.press(Canvas.KEY_STAR);
		e.until(6, 10);
		e.pick(1);
		e.until(7, 10);
		e.pick(6);
		e.until(8, 10);
		assertEquals(null, e.canvas.tileTypes);
	}
}
