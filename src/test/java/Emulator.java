import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs HoverTestMIDlet in MicroEmulator's headless mode (system class loader, memory record
 * store) and drives it tick by tick: the MIDlet's own timer is stopped, and each tick runs the
 * ticker once and waits for the paint it asks for.
 */
public class Emulator {

	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static boolean booted;

	public HoverTestMIDlet midlet;
	public HoverGameCanvas canvas;

	/** Starts the MIDlet as the emulator does; the record store keeps what was saved before. */
	public static Emulator start() {
		// Headless.main boots the emulator only once per JVM; later MIDlets start through its
		// initMIDlet.
		if (!booted) {
			booted = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--usesystemclassloader", "HoverTestMIDlet" });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Emulator e = new Emulator();
		e.midlet = (HoverTestMIDlet) MIDletBridge.getCurrentMIDlet();
		// With the MIDlet's timer cancelled, only tick() advances the game.
		e.midlet.timer.cancel();
		e.canvas = e.midlet.gameCanvas;
		e.canvas.serviceRepaints();
		return e;
	}

	/** Ends the running MIDlet and starts a new one on an empty record store. */
	public static Emulator fresh() {
		if (booted) {
			Emulator old = new Emulator();
			old.midlet = (HoverTestMIDlet) MIDletBridge.getCurrentMIDlet();
			old.midlet.timer.cancel();
			old.midlet.gameCanvas.stage = -1;
		}
		try {
			// The store may not exist yet, e.g. on the first run, so a failed delete is ignored.
			MIDletBridge.getRecordStoreManager().deleteRecordStore("HoverTest");
		} catch (Exception e) {
		}
		return start();
	}

	/** Starts a fresh MIDlet and skips the intro to the main menu. */
	public static Emulator atMenu() {
		return fresh().toMenu();
	}

	/** Skips the intro with a key on each screen, then lets the main menu open. */
	public Emulator toMenu() {
		while (midlet.screenState != 6) {
			press(FIRE);
		}
		ticks(10);
		return this;
	}

	public void tick() {
		// Cleared before each run so a tick behaves the same whatever real time has passed since
		// the last one.
		midlet.ticker.lastTickTime = 0;
		midlet.ticker.run();
		// A MIDlet replaced by a later start() is no longer current and is not repainted.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			canvas.serviceRepaints();
		}
	}

	public void ticks(int n) {
		for (int i = 0; i < n; i++) {
			tick();
		}
	}

	/** A key goes down, through the emulator's display as the window sends it. */
	public void down(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code(keyCode));
		handled();
	}

	public void up(int keyCode) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code(keyCode));
		handled();
	}

	/** Waits until the display's event thread has handled what was sent to it so far. */
	private void handled() {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so returning means the key has been
		// handled.
		Display.getDisplay(midlet).callSerially(done::countDown);
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses and releases a key between two ticks. */
	public void press(int keyCode) {
		down(keyCode);
		up(keyCode);
		tick();
		tick();
	}

	/** Ticks until the screen is shown, failing after max ticks. */
	public void until(int screen, int max) {
		// A screen already shown returns at once; after max ticks it fails, naming the screen
		// actually shown.
		for (int i = 0; midlet.screenState != screen; i++) {
			if (i == max) {
				throw new AssertionError("screen " + midlet.screenState + " instead of " + screen);
			}
			tick();
		}
	}

	/** Moves the selection to the menu entry and picks it, then waits out the close fade. */
	public void pick(int entry) {
		// Waits up to 30 ticks for any fade to end before moving the selection.
		for (int i = 0; i < 30 && (midlet.openFade != 0 || midlet.closeFade != 0); i++) {
			tick();
		}
		// At most 40 steps, each a press plus two ticks; an entry that cannot be reached ends in
		// the AssertionError below.
		for (int i = 0; i < 40 && midlet.selectedIndex != entry; i++) {
			press(midlet.selectedIndex < entry ? DOWN : UP);
			ticks(2);
		}
		if (midlet.selectedIndex != entry) {
			throw new AssertionError("entry " + entry + " cannot be selected on screen " + midlet.screenState);
		}
		press(FIRE);
		ticks(8);
	}

	/** From the main menu through the briefing, fly-in and countdown into a race. */
	public void race(int difficulty) {
		pick(1);
		until(8, 10);
		pick(2 + difficulty);
		until(20, 10);
		pick(3);
		until(24, 10);
		until(9, 100);
		until(10, 40);
	}

	/** From the main menu through a challenge's briefing and countdown into it. */
	public void challenge(int stage) {
		pick(2);
		until(13, 10);
		pick(stage);
		until(20, 10);
		pick(3);
		until(9, 10);
		until(10, 40);
	}

	private boolean left, right;

	/** Holds left or right for one tick, as a player steering at the track two checkpoints ahead. */
	public void drive() {
		// Track points are 8 ints apart and 64 to a lap, so the index wraps: checkpoint 63 aims at
		// point 1, index 8.
		int k = (canvas.nextCheckpoint + 2) % 64 * 8;
		// Differences wrap modulo 16384 into -8192..8191: a raw 16000 becomes -384.
		int dx = (canvas.trackPath[0][k] - canvas.objX[0] + 8192 & 0x3fff) - 8192;
		int dy = (canvas.trackPath[0][k + 1] - canvas.objY[0] + 8192 & 0x3fff) - 8192;
		// atan2(dx, -dy) is 0 degrees to the north (negative y) and grows clockwise; turn falls in
		// -180..179 for headings 0..359.
		int turn = ((int) Math.toDegrees(Math.atan2(dx, -dy)) - canvas.objHeading[0] + 540) % 360 - 180;
		// A key is sent only when the wanted state changes, with a dead zone of 10 degrees either
		// side.
		if (left != turn < -10) {
			left = !left;
			if (left) {
				down(LEFT);
			} else {
				up(LEFT);
			}
		}
		if (right != turn > 10) {
			right = !right;
			if (right) {
				down(RIGHT);
			} else {
				up(RIGHT);
			}
		}
		tick();
	}

	/** The key code of a digit or of a game action (UP, DOWN, LEFT, RIGHT, FIRE). */
	public int code(int key) {
		// The action constants are negative, so they cannot clash with digits; other codes such as
		// KEY_STAR pass through unchanged.
		if (key >= 0 && key <= 9) {
			return Canvas.KEY_NUM0 + key;
		}
		switch (key) {
			case UP:
				return canvas.getKeyCode(Canvas.UP);
			case DOWN:
				return canvas.getKeyCode(Canvas.DOWN);
			case LEFT:
				return canvas.getKeyCode(Canvas.LEFT);
			case RIGHT:
				return canvas.getKeyCode(Canvas.RIGHT);
			case FIRE:
				return canvas.getKeyCode(Canvas.FIRE);
			default:
				return key;
		}
	}

	/** The text of a menu entry's widget. */
	public String text(int entry) {
		// Entry n is widget n + 2.
		ItemWidget w = midlet.widgets[entry + 2];
		return w.text == null ? null : new String(w.text).trim();
	}
}
