import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/** Job 1: the intro runs through screens 0 to 5 into the main menu, and any key skips a screen. */
public class StartTest {

	@Test
	public void introPlaysThroughItsScreensIntoTheMainMenu() {
		Emulator e = Emulator.fresh();
		List<Integer> seen = new ArrayList<>();
		// At most 800 ticks are allowed for the whole intro; the loop stops on reaching the menu.
		for (int i = 0; i < 800 && e.midlet.screenState != 6; i++) {
			// Only changes of screen are recorded, so screens run in order appear once each.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != e.midlet.screenState) {
				seen.add((int) e.midlet.screenState);
			}
			e.tick();
		}
		seen.add((int) e.midlet.screenState);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6), seen);
		assertEquals("Play", e.text(1));
	}

	@Test
	public void anyKeySkipsTheIntroScreenByScreen() throws Exception {
		Emulator e = Emulator.fresh();
		for (int screen = 1; screen <= 5; screen++) {
			// Any key would do; each press must advance exactly one screen, with no tick in
			// between.
			e.press(7);
			assertEquals(screen, e.midlet.screenState);
		}
		e.until(6, 20);
		// playMusic reads the intro tune as "r3", relative to the MIDlet's package
		assertTrue(MidiSystem.getSequence(HoverGameCanvas.class.getResourceAsStream("r3")).getTracks().length > 0);
	}
}
