import static org.junit.Assert.assertEquals;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/** Job 9: the best results of the highlighted table scroll as a ticker over the menu frame. */
public class TickerTest {

	@Test
	public void theHighlightedDifficultyShowsItsFiveBestResultsInTurn() {
		Emulator e = Emulator.atMenu();
		e.pick(1);
		e.until(8, 10);
		e.ticks(8);
		e.press(Emulator.DOWN);
		// Down moves to index 3, whose table the ticker must show.
		e.ticks(4);
		assertEquals(3, e.midlet.selectedIndex);
		Set<String> shown = new LinkedHashSet<>();
		// 420 ticks cover all five entries; the set keeps each once, in the order first shown.
		for (int i = 0; i < 420; i++) {
			e.tick();
			String s = new String(e.midlet.tipLabel.text);
			// The first char is the place and the text from index 10 on is the score; the chars
			// between are dropped.
			shown.add(s.charAt(0) + s.substring(10));
		}
		assertEquals("[1 25000, 2 21000, 3 17000, 4 13000, 5 9000]", shown.toString());
	}
}
