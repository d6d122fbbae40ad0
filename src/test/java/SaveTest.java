/*
 * Changes each kind of saved value, calls saveProgress, and checks that a newly started MIDlet
 * reads every one of them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: what saveProgress writes to the record store "HoverTest" is back after a restart. */
public class SaveTest {

	@Test
	public void bestResultsNamesUnlocksAndKeysSurviveARestart() {
		Emulator e = Emulator.atMenu();
		HoverTestMIDlet m = e.midlet;
		m.unlockFlags = (byte) (8 | 16 | 4);
		m.bestScores[7] = 12345;
		m.levelScores[1] = 4600;
		m.playerNames[8] = 'Z';
		m.playerInitials[0] = 'Q';
		// Key codes are held on the canvas, yet saveProgress must write them as well.
		e.canvas.keyCodes[3] = 2;
		m.saveProgress();

		// Emulator.start() builds a new MIDlet, so the equal values show that they came back from
		// the save.
		HoverTestMIDlet r = Emulator.start().midlet;
		assertEquals(8 | 16 | 4, r.unlockFlags);
		assertArrayEquals(m.bestScores, r.bestScores);
		assertArrayEquals(m.levelScores, r.levelScores);
		assertArrayEquals(m.playerNames, r.playerNames);
		assertArrayEquals(m.playerInitials, r.playerInitials);
		assertArrayEquals(e.canvas.keyCodes, r.gameCanvas.keyCodes);
	}
}
