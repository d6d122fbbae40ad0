import com.vodafone.v10.system.device.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The Hover Test MIDlet
 */
public class HoverTestMIDlet extends MIDlet {

	/**
	 * Flag indicating if the game is paused
	 */
	public boolean paused = true;
	
	/**
	 * Flags indicating keys that have been pressed since the last call to takeKeyPress
	 */
	public boolean[] keyPressed;
		
	/**
	 * Option and unlock bits; bit 2 set disables vibration
	 */
	public byte unlockFlags;
	
	/**
	 * Fonts to use
	 */
	public Font[] fonts;
	
	/**
	 * Current screen ID
	 */
	public byte screenState = -1;
	
	/**
	 * UI widgets
	 */
	public ItemWidget[] widgets = new ItemWidget[24];
	public SpriteImage[] sprites = new SpriteImage[5];
	public ItemWidget tipLabel;
	public boolean savePending;
	public int animCounter;
	
	/**
	 * Vibration timer
	 */
	public int vibrateTicks = -1;
	
	/**
	 * Game logic
	 */
	public GameTickTask ticker;
	
	/**
	 * MIDlet display
	 */
	public Display display;
	
	/**
	 * Rendering canvas
	 */
	public HoverGameCanvas gameCanvas;
	
	/**
	 * Main timer
	 */
	public Timer timer;
	
	/**
	 * Scores
	 */
	public int[] bestScores = new int[30];
	public int[] levelScores = new int[3];
	public byte[] playerNames = new byte[240];
	public byte[] playerInitials = new byte[8];
	public int[] pendingValues = new int[2];
	
	/**
	 * Resources
	 */
	public byte[][] resources = new byte[3][];
	
	/**
	 * Menu frame image
	 */
	public Image tileImage;
	
	/**
	 * Level pieces read from the resources, 16 ints each
	 */
	public int[] pieceTable;

	/**
	 * Text resource
	 */
	public char[] textChars;
	public short[] textOffsets;
	
	/**
	 * Screen outline
	 */
	public byte[] outlinePoints;
	
	/**
	 * MIDlet constructor
	 */
	public HoverTestMIDlet() {
		// Read resources and allocate buffers
		System.gc();
		resources[0] = new byte[28999];
		keyPressed = new boolean[19];		
		fonts = new Font[1];
	    fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		try {
			System.gc();
			InputStream fs = getClass().getResourceAsStream("/r1");
			// readFully fills the whole 28999-byte buffer, however the stream splits its reads.
			new DataInputStream(fs).readFully(resources[0]);
			fs.close();
			System.gc();
			loadMapResource();
			// 1728 bytes at 16690 give 432 ints.
			pieceTable = readInts(16690, 1728);
		} catch (Exception e) {}
		gameCanvas = new HoverGameCanvas(this);
		gameCanvas.keyCodes = readBytes(0x47f2, 10);
		tileImage = loadImage(0x153b, 1221);	
		display = Display.getDisplay(this);
		
		if (!loadProgress()) {
			// Read default high scores and player names from main file
			bestScores = readInts(12311, 120);
			// Defaults are 8, 6, 4.
			for (int i = 0; i < 3; i++)
				levelScores[i] = 8 - (i << 1);
			// 136 bytes hold 17 names of 8 bytes each.
			byte[] names = readBytes(12431, 136);
			byte[] namePerm = new byte[names.length / 8];
			for (int i = 0; i < names.length / 8; i++) // Identity order before shuffling
				namePerm[i] = (byte)i;
			for (int i = 0; i < 8; i++) // Initialise player initials register
				playerInitials[i] = i == 0 ? (byte)'A' : (byte)' ';
			// 6 tables of 5 names of 8 bytes fill all 240 bytes of playerNames. The shuffle is
			// redone per table so tables differ.
			for (int i = 0; i < 6; i++) { // Fill 6 score tables with shuffled names
				for (int j = 0; j < names.length / 8; j++) { // Randomly shuffle names
					int swp = HoverGameCanvas.randomInt(names.length / 8);
					byte tmp = namePerm[swp];
					namePerm[swp] = namePerm[j];
					namePerm[j] = tmp;
				}
				for (int j = 0; j < 5; j++) // Paste 5 player names
					for (int k = 0; k < 8; k++)
						playerNames[(i * 5 + j) * 8 + k] = names[namePerm[j] * 8 + k];
			}
		}
				
		for (int i = 0; i < 24; i++) // Initialise widgets
			widgets[i] = new ItemWidget(this, 0, 0);
				
		// Create game ticker
		ticker = new GameTickTask(this);
		
		System.gc();
		
		// Load text resources
		try {
			// 5000 chars is the total capacity for all 89 strings; longer text fails the arraycopy
			// and the catch leaves the remaining offsets at 0.
			if (textChars == null) {
				textChars = new char[5000];
				textOffsets = new short[90];
			}
			InputStream fs = getClass().getResourceAsStream("/text");
			DataInputStream dis = new DataInputStream(fs);
			// Read 89 strings and build offset array
			for (int i = 0; i < 89; i++) {
				char[] buffer = dis.readUTF().toCharArray();
				// String i occupies textChars[textOffsets[i] .. textOffsets[i+1]), so 89 strings
				// need 90 offsets. textOffsets[0] stays 0 from allocation.
				System.arraycopy(buffer, 0, textChars, textOffsets[i], buffer.length);
				textOffsets[i + 1] = (short)(textOffsets[i] + buffer.length);
			}
			fs.close();
		} catch (Exception e) {}
		System.gc();
		
		// Set starting screen
		setScreen(0);
		
		// Initialise timer
		timer = new Timer();
		timer.schedule(ticker, 0L, 83L);
		
		// Initialise the loading label
		loadingLabel = new ItemWidget(this, 0, 0);
		loadingLabel.copyFrom(createResourceLabel(0x34, 0, 176, 0xa000, 1));
		outlinePoints = readBytes(0x31f3, 16);
	}
	
	/**
	 * Loads the /r0 resource
	 */
	public final void loadMapResource() {
		try {
			System.gc();
			resources[2] = new byte[12803];
			InputStream fs = getClass().getResourceAsStream("/r0");
			new DataInputStream(fs).readFully(resources[2]);
			fs.close();
			System.gc();
		} catch (Exception e) {}
	}
	
	/**
	 * Loads progress from record store
	 * @return true if a valid record exists, false if not
	 */
	public final boolean loadProgress() {
		boolean ret = false;
		try {
			RecordStore inRs = RecordStore.openRecordStore("HoverTest", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(inRs.getRecord(1));
			inRs.closeRecordStore();
			// Version byte 2. The fields below must be read in the same order saveProgress writes
			// them; any other first byte leaves all fields at their defaults and returns false.
			if (bais.read() == 2) {
				unlockFlags = (byte)bais.read();
				bais.read(gameCanvas.keyCodes);
				bais.read(playerNames);
				bais.read(playerInitials);
				levelScores = gameCanvas.readIntArray(bais);
				bestScores = gameCanvas.readIntArray(bais);
				gameCanvas.loadState(bais);
				ret = true;
			}
			bais.close();
		} catch (Exception e) {}
		// Zeroing lastTickTime after a possibly slow store access; ticker is still null when
		// called from the constructor.
		if (ticker != null)
			ticker.lastTickTime = 0;
		return ret;
	}
	
	/**
	 * Saves progress to record store
	 */
	public final void saveProgress() {
		try {
			// The store is deleted and recreated so record 1 is always the only record, which
			// loadProgress reads.
			RecordStore.deleteRecordStore("HoverTest"); // Fail silently
		}
		catch (Exception e) {}
		System.gc();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Layout must match loadProgress field for field.
			baos.write(2); // Write version number
			baos.write(unlockFlags);
			baos.write(gameCanvas.keyCodes);
			baos.write(playerNames);
			baos.write(playerInitials);
			gameCanvas.writeIntArray(baos, levelScores);
			gameCanvas.writeIntArray(baos, bestScores);
			gameCanvas.saveState(baos);
			baos.close();
			byte[] buffer = baos.toByteArray();
			RecordStore outRs = RecordStore.openRecordStore("HoverTest", true);
			outRs.addRecord(buffer, 0, buffer.length);
			outRs.closeRecordStore();
		} catch (Exception e) {}
		ticker.lastTickTime = 0;		
	}
	
	/**
	 * Gets the most recent keypress
	 * @return keypress index, or -1 if no keypresses since last call
	 */
	public final int takeKeyPress() {
		// Returns the highest pressed index when several keys were pressed, and clears all flags
		// in either case.
		int ret = -1;
		for (int i = 0; i < 19; i++) {
			if (keyPressed[i])
				ret = i;
			keyPressed[i] = false;
		}
		return ret;
	}
	
	/**
	 * MIDlet lifecycle method
	 */
	public final void startApp() {
		display.setCurrent(gameCanvas);
		paused = false;
	}
	
	/**
	 * MIDlet lifecycle method
	 */
	public final void pauseApp() {
		paused = true;
		// Screen 10 is the in-game screen; leaving the app there sets cheatMode on the canvas.
		if (screenState == 10)
			gameCanvas.cheatMode = true;
		ticker.lastTickTime = 0;
	}
	
	/**
	 * MIDlet lifecycle method
	 * @param abs absolute unconditional cleanup flag (ignored)
	 */
	public final void destroyApp(boolean abs) {
		// Stage 0 is the only stage whose progress is saved on exit.
		if (gameCanvas.stage == 0) // Save progress
			saveProgress();
		pauseApp();
		timer.cancel();
		notifyDestroyed();
	}
	
	/**
	 * Sets the active game screen
	 * @param id game state ID to set
	 */
	public final void setScreen(int id) {
		byte oldScreen = screenState;
		// While pendingValues[1] is set, any screen except 22, 25 and 26 is replaced by 23, which
		// clears the flag.
		if (pendingValues[1] != 0 && id != 22 && id != 25 && id != 26)
			id = 23;
		// Mode 7 marks a widget as unused; scrollbar widgets 0 and 1 only become visible if
		// layoutMenu sets modes 9 and 10.
		for (int i = 0; i < 24; i++) {
			widgets[i].mode = 7;
			widgets[i].image = null;
			widgets[i].text = null;
			widgets[i].lineWidths = null;
			widgets[i].lineFonts = null;
		}
		for (int i = 0; i < 5; i++)
			sprites[i] = null;
		tipLabel = null;
		animCounter = 0;
		System.gc();
		
		// Discards keys pressed before the switch, except when leaving screen 9.
		if (screenState != 9)
			takeKeyPress();
		// Settings changed on screen 12 are written only once the user leaves it.
		if (savePending && id != 12 && screenState == 12) { // Leaving screen 12 saves pending progress
			saveProgress();
			savePending = false;
		}
		// A tileTypes array of any size other than 64*64 is replaced by reloading the saved state.
		if (id == 6 && gameCanvas.tileTypes != null && gameCanvas.tileTypes.length != 64 * 64) // Reload state
			loadProgress();
		
		// Reset tick counter
		ticker.ticks = 0;
		ticker.lastTickTime = 0;
		
		// Reset canvas globals
		screenState = -1;
		// Impossible previous camera and offset values force the canvas to redraw everything on
		// the next frame.
		gameCanvas.prevCamX = -1000;
		gameCanvas.prevCamY = -1000;
		gameCanvas.lastOffsetX = -32000;
		gameCanvas.lastOffsetY = -32000;
		
		// Initialise elements
		switch (id) {
			case 0:
				if (resources[2] == null)
					loadMapResource();
				sprites[0] = new SpriteImage(this, 0xf69, 0x3c7);
				break;
			case 1:
				widgets[0].setImage(loadImage(0, 755));			
				break;
			case 2:
				widgets[0].setImage(loadImage(4912, 523));			
				break;
			case 3:
				widgets[0].copyFrom(createResourceLabel(0x58, 0, 176 - 4, 0xa000, 1));
				widgets[0].mode = 0;
				break;
			case 4:
				widgets[0].setImage(loadImage(755, 3190));	
				break;
			case 5:
				menuLayout = new short[6];
				for (int i = 0; i < 6; i++)
					menuLayout[i] = -1;
				menuLayout[2] = 0;
				menuLayout[5] = 3;
				widgets[2].copyFrom(makeText(new char[] { ' ' }, 0, 1, 176, 0x0000, 2));
				widgets[3].setImage(loadImage(755, 3190));	
				layoutMenu();
				frameOpening = true;
				break;
			case 6:
				gameCanvas.playMusic(null);
				gameCanvas.clearLevelResources();
				resources[2] = null;
				// Reload saved state
				if (gameCanvas.stage != 0 || gameCanvas.difficulty == -1)
					loadProgress();
				menuLayout = readShorts(18428, 36);
				layoutMenu();
				break;
			case 7:
				menuLayout = readShorts(19016, 48);
				// Text ids 44 upward are chosen by difficulty.
				int unlockTextId = 44 + gameCanvas.difficulty;
				char[] raw = new char[textOffsets[unlockTextId + 1] - textOffsets[unlockTextId]];
				System.arraycopy(textChars, textOffsets[unlockTextId], raw, 0, raw.length);
				// Strings 0x49 and 0x4a each contain a %N placeholder that receives the inserted
				// text.
				char[] parsed = replacePlaceholder(textChars, textOffsets[0x49], textOffsets[0x4a], raw);
				widgets[4].copyFrom(
					createLabel(
					parsed,
					0,
					176 - 12 - 12 - 16,
					0xa000,
					1
				));
				parsed = replacePlaceholderNumber(textChars, textOffsets[0x4a], textOffsets[0x4b], gameCanvas.score);
				widgets[5].copyFrom(
					createLabel(
					parsed,
					0,
					176 - 12 - 12 - 16,
					0xa000,
					1
				));
				layoutMenu();
				
				break;
			case 8:
				gameCanvas.tileTypes = null;
				menuLayout = readShorts(18884, 36);
				layoutMenu();
				break;
			case 11:
				menuLayout = readShorts(18464, 0x2a);
				// Bit 1 of unlockFlags picks string 0x29 or 0x28 as the value inserted into the
				// option line.
				int textId = (unlockFlags & 0x02) != 0 ? 0x29 : 0x28;
				char[] txt = new char[textOffsets[textId + 1] - textOffsets[textId]];
				System.arraycopy(textChars, textOffsets[textId], txt, 0, txt.length);
				txt = replacePlaceholder(textChars, textOffsets[0x32], textOffsets[0x33], txt);
				widgets[4].copyFrom(makeText(txt, 0, txt.length, 176 - 12 - 12 - 16, 0xa000, 0));
				// Bit 2 is the vibration-off flag, shown the same way.
				textId = (unlockFlags & 0x04) != 0 ? 0x29 : 0x28;
				txt = new char[textOffsets[textId + 1] - textOffsets[textId]];
				System.arraycopy(textChars, textOffsets[textId], txt, 0, txt.length);
				txt = replacePlaceholder(textChars, textOffsets[0x33], textOffsets[0x34], txt);
				widgets[5].copyFrom(makeText(txt, 0, txt.length, 176 - 12 - 12 - 16, 0xa000, 0));
				layoutMenu();
				break;
			case 12:
				menuLayout = readShorts(18506, 0x72);
				// Targets 4,5,7,8,10,11,13,14: two half-width values per row, skipping each third
				// slot.
				for (int i = 0; i < 8; i++)
					widgets[4 + i + (i >> 1)].copyFrom(makeNumberText(gameCanvas.keyCodes[i], 16));
				// Keys 8 and 9 go to widgets 16 and 18 at full width.
				for (int i = 8; i < 10; i++)
					widgets[i << 1].copyFrom(makeNumberText(gameCanvas.keyCodes[i], 0));
				layoutMenu();
				break;
			case 13:
				gameCanvas.clearLevelResources();
				menuLayout = readShorts(18620, 30);
				// Bits 3 to 5 mark levels as unlocked; otherwise the item mode becomes 2 below 100
				// points and 6 from 100 upward.
				if ((unlockFlags & (1 << 3)) == 0)
					menuLayout[5] = (short)(levelScores[0] < 100 ? 2 : 6);
				if ((unlockFlags & (1 << 4)) == 0)
					menuLayout[8] = (short)(levelScores[1] < 100 ? 2 : 6);
				if ((unlockFlags & (1 << 5)) == 0)
					menuLayout[11] = (short)(levelScores[2] < 100 ? 2 : 6);
				layoutMenu();
				break;
			case 14:
				menuLayout = readShorts(18650, 0x2a);
				layoutMenu();
				break;
			case 15:
				menuLayout = readShorts(18692, 0x24);
				layoutMenu();
				break;
			case 16:
				menuLayout = readShorts(18728, 0x42);
				layoutMenu();
				break;
			case 17: {
				menuLayout = readShorts(18794, 0x42);
				widgets[4].createImage(gameCanvas.objectSprites[2].width, gameCanvas.objectSprites[2].height, 0);
				Graphics g0 = widgets[4].getGraphics();
				gameCanvas.objectSprites[2].drawClipped(g0, 0, 0, 0, 0, gameCanvas.objectSprites[2].width,
					gameCanvas.objectSprites[2].height, 0, 0);
				// Copies one quarter of the sprite strip, starting at its middle.
				widgets[6].createImage(gameCanvas.objectSprites[3].width >> 2, gameCanvas.objectSprites[3].height, 0);
				Graphics g1 = widgets[6].getGraphics();
				gameCanvas.objectSprites[3].drawClipped(g1, 0, 0, gameCanvas.objectSprites[3].width >> 1, 0,
					gameCanvas.objectSprites[3].width >> 2, gameCanvas.objectSprites[3].height, 0, 0);
				widgets[8].createImage(48, 32, 0);
				Graphics g2 = widgets[8].getGraphics();
				// Six sprites in a 3x2 grid of 16 pixel cells
				for (int i = 0; i < 6; i++)
					gameCanvas.objectSprites[7 + i].drawClipped(g2,
						8 + (i % 3 << 4) - (gameCanvas.objectSprites[7 + i].width >> 1),
						8 + (i / 3 << 4) - (gameCanvas.objectSprites[7 + i].height >> 1),
						0, 0, gameCanvas.objectSprites[7 + i].width, gameCanvas.objectSprites[7 + i].height, 0, 0);
				layoutMenu();
				break;
			}
			case 18:
				menuLayout = readShorts(18860, 0x18);
				layoutMenu();
				break;
			case 19:
				menuLayout = readShorts(18920, 0x12);
				if (levelScores[gameCanvas.stage - 1] > 100) {
					txt = replacePlaceholderNumber(
						textChars,
						textOffsets[0x3a + gameCanvas.stage],
						textOffsets[0x3b + gameCanvas.stage],
						levelScores[gameCanvas.stage - 1]
					);
					widgets[3].copyFrom(
						createLabel(
						txt,
						0,
						176 - 12 - 12 - 16,
						0xa000,
						1
					));
				} else
					menuLayout[3] = (short)(0x37 + gameCanvas.stage);
				// Slot 7 stores the previous screen id.
				menuLayout[7] = oldScreen;
				layoutMenu();
				break;
			case 20:
				menuLayout = readShorts(18938, 0x1e);
				gameCanvas.startLevel();
				if (gameCanvas.stage != 0) {
					widgets[3].createImage(gameCanvas.mapWidth + 4, gameCanvas.mapHeight + 4, 0);
					Graphics g = widgets[3].getGraphics();
					g.setColor(0x00a000);
					g.drawRect(0, 0, gameCanvas.mapWidth + 3, gameCanvas.mapHeight + 3);
					// Draws the progress screen at 0 before the slow preview loop.
					waitFrame(0);
					// Draw the map preview one row at a time, merging runs of equal color into lines
					int z = 0;
					for (int y = 0; y < gameCanvas.mapHeight; y++) {
						int avgCol = 0, px = 0, lastCol = -1;
						for (int x = 0; x < gameCanvas.mapWidth; x++, z++) {
							if ((gameCanvas.tileMeta[z] & 0xff) == 0)
								avgCol = 0x000000;
							else {
								int tileId = gameCanvas.tileTypes[z] & 0xff;
								int oid = gameCanvas.tileOverlay[z] & 0xff;
								// Masking with 0xfefefe clears each channel's low bit, so the sum
								// shifted right by 1 averages each channel without carrying into
								// the next. For example, 0x0000ff + 0x000001 gives 0x000080.
								avgCol = (gameCanvas.colorTable[gameCanvas.tileTransition[tileId * 5 + 1] + 10] & 0xfefefe) +
								         (gameCanvas.colorTable[gameCanvas.tileTransition[tileId * 5 + 2] + 10] & 0xfefefe) >> 1;
								// A transition value of -1 means that side has no color; the
								// overlay then blends with the base color instead.
								if (oid != 0xff)
									if (gameCanvas.tileTransition[oid * 5 + 2] == -1)
										avgCol = (avgCol & 0xfefefe) + (gameCanvas.colorTable[gameCanvas.tileTransition[oid * 5 + 1] + 10] & 0xfefefe) >> 1;
									else if (gameCanvas.tileTransition[oid * 5 + 1] == -1)
										avgCol = (avgCol & 0xfefefe) + (gameCanvas.colorTable[gameCanvas.tileTransition[oid * 5 + 2] + 10] & 0xfefefe) >> 1;
									else
										avgCol = (gameCanvas.colorTable[gameCanvas.tileTransition[oid * 5 + 1] + 10] & 0xfefefe) +
												 (gameCanvas.colorTable[gameCanvas.tileTransition[oid * 5 + 2] + 10] & 0xfefefe) >> 1;
							}
							// Runs of the same color are drawn as one line. px counts the run
							// length, and the final run is drawn after the loop.
							if (x == 0)
								lastCol = avgCol;
							if (avgCol != lastCol) {
								g.setColor(lastCol);
								g.drawLine(x + 2 - px, y + 2, x + 1, y + 2);
								px = 1;
								lastCol = avgCol;
							} else
								px++;
						}
						g.setColor(avgCol);
						g.drawLine(gameCanvas.mapWidth + 2 - px, y + 2, gameCanvas.mapWidth + 1, y + 2);
						// Progress runs from 0 to 1024 across the rows.
						waitFrame((y << 10) / gameCanvas.mapHeight);
					}
					waitFrame(1024);
					
					menuLayout[0] = (short)(0x3f + gameCanvas.stage);
					menuLayout[6] = (short)(0x4d + gameCanvas.stage);
					menuLayout[9 + 4] = 0x0d;
				} else {
					menuLayout[0] = 0x04;
					menuLayout[3] = 0x30;
					menuLayout[6] = 0x31;
					menuLayout[9 + 4] = 0x08;
				}
				layoutMenu();
				break;
			case 22:
				menuLayout = readShorts(18986, 0x1e);
				menuLayout[3] = gameCanvas.stage == 1 || gameCanvas.stage == 2 ? (short)0x44 : (short)0x43;
				int rank = 99;
				// Each table has 5 entries: difficulties first, then 2 + stage.
				int offset = (gameCanvas.stage == 0 ? gameCanvas.difficulty : 2 + gameCanvas.stage) * 5;
				// Scanning down leaves rank as the best slot the pending score beats or equals; it
				// stays 99 if none.
				for (int i = 4; i >= 0; i--)
					if (bestScores[offset + i] <= pendingValues[0])
						rank = i + 1;
				txt = replacePlaceholderNumber(
					textChars,
					textOffsets[0x45],
					textOffsets[0x46],
					rank
				);
				widgets[4].copyFrom(
					createLabel(
					txt,
					0,
					176 - 12 - 12 - 16,
					0xa000,
					1
				));
				layoutMenu();
				break;
			case 23:
				menuLayout = readShorts(18968, 0x12);
				menuLayout[3] = pendingValues[1] == 1 ? (short)0x3f : (short)0x3e;
				menuLayout[7] = gameCanvas.stage == 0 ? (short)0x06 : (short)0x0d;
				pendingValues[1] = 0;
				layoutMenu();
				break;
			case 24:
				widgets[0].setImage(loadImage(14422, 1032));
				sprites[0] = new SpriteImage(this, 13443, 194);
				sprites[1] = new SpriteImage(this, 13637, 193);
				sprites[2] = new SpriteImage(this, 13830, 196);
				sprites[3] = new SpriteImage(this, 14026, 194);
				sprites[4] = new SpriteImage(this, 14220, 202);
				break;
			case 25:
				gameCanvas.playMusic(new int[] { 1 });
				widgets[0].setImage(loadImage(15454, 1204));
				break;
			case 26:
				menuLayout = readShorts(19064, 0x18);
				// The last entry of the difficulty table decides whether the new score qualifies.
				menuLayout[9 + 1] = pendingValues[0] > bestScores[gameCanvas.difficulty * 5 + 5 - 1] ?
				                    (short)0x16 : (short)0x06;
				layoutMenu();
				frameOpening = true;
				// Shifts the list down by 64 pixels after layout.
				scrollY += 64;
				scrollTarget += 64;
				break;
			default:
				break;
		}
		
		screenState = (byte)id;
	}
	
	/**
	 * Layouts a linear menu
	 */
	public final void layoutMenu() {
		// Each triple is (text id, unused here, mode and flags). Item key uses widgets[key + 2]
		// because 0 and 1 are the scrollbar.
		int screenHeight = 183;
		int key = 0;
		for (int i = 0; i < menuLayout.length; i += 3) {
			if (menuLayout[i] != -1)
				switch (menuLayout[i + 2] & 0x0f) {
					case 0:
						widgets[key + 2].copyFrom(makeResourceText(menuLayout[i], 176, 0x0000, 2));
						break;
					case 1:
						// Flag bits 0xf0 select full or half width
						widgets[key + 2].copyFrom(makeResourceText(
							menuLayout[i],
							(menuLayout[i + 2] & 0xf0) == 0 ?
							176 - 12 - 12 - 16 :
							176 - 12 - 12 - 16 - 4 >> 1,
							0xa000,
							0
						));
						break;
					case 2:
						widgets[key + 2].copyFrom(makeResourceText(
							menuLayout[i],
							176 - 12 - 12 - 16,
							0x5000,
							0
						));
						break;
					case 3:
						widgets[key + 2].copyFrom(createResourceLabel(
							menuLayout[i],
							0,
							176 - 12 - 12 - 16,
							0xa000,
							1
						));
						break;
					case 4:
						widgets[key + 2].copyFrom(createResourceLabel(
							menuLayout[i],
							0,
							176 - 12 - 12 - 16 - 4,
							0xa000,
							1
						));
						break;
					case 5:
						widgets[key + 2].copyFrom(makeResourceText(
							menuLayout[i],
							176 - 12 - 12 - 16,
							0xa000,
							0
						));
						widgets[key + 2].loaded = 0;
						break;
					case 6:
						widgets[key + 2].copyFrom(makeResourceText(
							menuLayout[i],
							176 - 12 - 12 - 16,
							0x7800,
							0
						));
						break;
					default:
						break;
				}
			// Mode 8 set by a widget is kept.
			if (widgets[key + 2].mode != 8)
				widgets[key + 2].mode = menuLayout[i + 2] & 0x0f;
			key++;
		}
		// Starts at -4 so n items with 4-pixel gaps total their heights plus 4*(n-1). Flag 0x10
		// items share a row and add no height.
		contentHeight = -4;
		key = 0;
		for (int i = 0; i < menuLayout.length; i += 3, key++)
			if ((menuLayout[i + 2] & 0x0f) != 0 && (menuLayout[i + 2] & 0xf0) != 0x10)
				contentHeight += widgets[key + 2].getItemHeight() + 4;
		// 183 - 51 - 20 - 2 = 110 pixels of visible list area.
		if (contentHeight > 183 - 51 - 20 - 2) { // Off-screen; enable scrollbar
			widgets[0].mode = 9;
			widgets[1].mode = 10;
		}
		scrollY = 0;
		scrollTarget = 0;
		selectedIndex = -1;
		editing = 0;
		openFade = 16;
		closeFade = 0;
		leftColumn = false;
		frameClosing = false;
		frameOpening = false;
	}
	
	// Menu items as triples; the low nibble of the third value is the item mode,
	// flag 0x20 marks half-width items
	public short[] menuLayout;
	
	/**
	 * Creates a justified text object
	 * @param str the string to create an image of
	 * @param start string start index
	 * @param end string end index (exclusive)
	 * @param width the width
	 * @param color the color
	 * @param justify justification value stored on the label
	 * @return label The justified text label
	 */
	public final ItemWidget makeText(char[] str, int start, int end, int width, int color, int justify) {
		// Wrap width is 4 pixels narrower than the given width.
		ItemWidget ret = createWrappedLabel(str, start, end, 0, width - 4, color, 1);
		ret.mode = 1;
		ret.justify = justify;
		return ret;
	}
	
	/**
	 * Creates a justified text object from a string resource
	 * @param id the string resource ID to create an image of
	 * @param width the width
	 * @param color the color
	 * @param justify justification value stored on the label
	 * @return label The justified text label
	 */
	public final ItemWidget makeResourceText(int id, int width, int color, int justify) {
		return makeText(textChars, textOffsets[id], textOffsets[id + 1], width, color, justify);
	}
	
	/**
	 * Creates a text object for a key setting value
	 * @param x the value; below 10 shown as a digit, below 19 as a string resource, otherwise blank
	 * @param justify 0 for full width, otherwise half width
	 * @return label The justified text label
	 */
	public final ItemWidget makeNumberText(int x, int justify) {
		int width = justify == 0 ?
		            176 - 12 - 12 - 16 :
		            176 - 12 - 12 - 16 - 4 >> 1;
		// Values 10 to 18 map to string resources 0x0c to 0x14; 19 and up show a blank.
		if (x < 10)
			return makeText(String.valueOf(x).toCharArray(), 0, 1, width, 0xa000, 0);
		if (x < 19)
			return makeText(textChars, textOffsets[0x0c + x - 10], textOffsets[0x0c + x - 9], width, 0xa000, 0);
		return makeText(new char[] { ' ' }, 0, 1, width, 0xa000, 0);
	}
	
	// Menu scrolling and selection state
	public boolean frameOpening, leftColumn, frameClosing;
	public int selectedIndex, scrollTarget, openFade, editing, selectedY;
	public int contentHeight, scrollY, closeFade;
	
	/**
	 * Draws a rounded burst shape
	 * @param g graphics context
	 * @param color color to draw with
	 * @param x center x
	 * @param y center y
	 * @param radius scale in 1/256 units
	 */
	public final void drawStarburst(Graphics g, int color, int x, int y, int radius) {
		// Pairs of half-width and half-height at radius 256. Scaling by radius/256 with radius 128
		// halves every value.
		int[] afp = {5, 30, 9, 29, 12, 28, 14, 27, 16, 26, 18, 25, 19, 24, 20, 23, 21, 22};
		for (int i = 0; i < afp.length; i++)
			afp[i] = afp[i] * radius >> 8;
		g.setColor(color);
		for (int i = 0; i < afp.length >> 1; i++) {
			g.drawLine(x - afp[i << 1], y - afp[(i << 1) + 1], x + afp[i << 1], y - afp[(i << 1) + 1]);
			g.drawLine(x - afp[i << 1], y + afp[(i << 1) + 1], x + afp[i << 1], y + afp[(i << 1) + 1]);
			g.drawLine(x - afp[(i << 1) + 1], y - afp[i << 1], x - afp[(i << 1) + 1], y + afp[i << 1]);
			g.drawLine(x + afp[(i << 1) + 1], y - afp[i << 1], x + afp[(i << 1) + 1], y + afp[i << 1]);
		}
		// The centre is filled with the innermost rectangle.
		g.fillRect(x - afp[afp.length - 2], y - afp[afp.length - 1],
			(afp[afp.length - 2] << 1) + 1, (afp[afp.length - 1] << 1) + 1);
	}

	/**
	 * Label of the progress screen
	 */
	public ItemWidget loadingLabel;
	
	/**
	 * Progress shown by the progress screen, in 1/1024 units
	 */
	public volatile int progressTarget;
	public int lastProgress;
	
	/**
	 * Shows the progress screen and waits until it has been painted
	 */
	public final void waitFrame(int progress) {
		// Jumps larger than 32/1024 are split into 32-step frames, so the animation shows each
		// step.
		if (progress > lastProgress + 32)
			waitFrame(progress - 32);
		byte id = screenState;
		progressTarget = progress;
		lastProgress = progress;
		// Temporarily shows screen 21 and unlocks painting. The busy wait ends when paintScreen
		// sets progressTarget to -1.
		screenState = 21;
		renderLocked = false;
		gameCanvas.repaint();
		while (progressTarget == progress) {}
		renderLocked = true;
		screenState = id;
	}
	
	/**
	 * Render lock flags
	 */
	public volatile boolean renderLocked, painting;

	/**
	 * Paints the display
	 * @param g The graphics context
	 */
	public final void paintScreen(Graphics g) {
		if (paused)
			return;
		// Spins while waitFrame holds the lock or another paint is running, then takes the paint
		// flag in the same step under this monitor, as the ticker does.
		while (true) {
			synchronized (this) {
				if (!renderLocked && !painting) {
					painting = true;
					break;
				}
			}
		}
		g.setClip(0, 0, 176, 183);
		// Advances the shared random sequence once per frame.
		HoverGameCanvas.randomInt(2);
		switch (screenState) {
			case 0:
				// Intro sequence
				if (ticker.ticks >= 8)
					gameCanvas.playMusic(new int[] { 0 });
				if (takeKeyPress() != -1) {
					// A key press jumps ticks past every threshold, skipping the intro.
					ticker.ticks = 2400;
					gameCanvas.playMusic(null);
				}
				if (ticker.ticks < 120) { // Black out screen
					g.setColor(0x000000);
					g.fillRect(0, 0, 176, 183);
					if (ticker.ticks < 60) {
						drawStarburst(g, 0xffffff, (ticker.ticks - 24) * ((176 >> 1) + 48) / 36 - 16, (183 >> 1) - 8, 80);
						drawStarburst(g, 0xffffff, ((ticker.ticks - 24 - 4 >> 3 << 3) + 4) * ((176 >> 1) + 48) / 36 - 16,
							(183 >> 1) - 8, 80);					
					} else if (ticker.ticks < 72) {
						drawStarburst(g, 0xffffff, (176 >> 1) + 24 + (72 - ticker.ticks << 3) / 12,
							(183 >> 1) - (72 - ticker.ticks << 3) / 12, 256 - (72 - ticker.ticks) * 176 / 12);
					} else if (ticker.ticks < 108)
						drawStarburst(g, 0xffffff, (176 >> 1) + (ticker.ticks < 84 ? 24 : 108 - ticker.ticks),
							183 >> 1, 256);
					else
						drawStarburst(g, 0xffffff, 176 >> 1, 183 >> 1, 256);
					if (ticker.ticks > 64) {
						int sprx = ticker.ticks < 108 ? 108 - ticker.ticks : 0;
						int img;
						if (ticker.ticks >= 108) {
							img = 10 + (ticker.ticks - 108 >> 1);
							if (img > 13)
								img = 13;
						} else
							img = (ticker.ticks - 4 >> 1) % 10;
						sprites[0].drawClipped(g, (176 >> 1) + sprx - 11,
						                            (183 >> 1) - 18, img % 7 * 23, img / 7 * 37, 23, 37, 0, 0);
					}
				}
				if (ticker.ticks > 120) {
					// perc reaches 256 at tick 144; for example, tick 132 gives (12 << 7) / 12 =
					// 128.
					int perc = ticker.ticks > 144 ? 256 : (ticker.ticks - 120 << 7) / 12; 
					g.setColor(0xdd2211);
					g.fillRect(0, (183 >> 1) - (176 * 80 >> 8), 176, 176 * 80 * perc >> 15);
					if (ticker.ticks > 144)
						setScreen(screenState + 1);
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				if (takeKeyPress() != -1) {
					ticker.ticks = 2400;
					gameCanvas.playMusic(null);
				}
				g.setColor(screenState >= 3 ? 0x000000 : 0xdd2211);
				g.fillRect(0, (183 >> 1) - (176 * 80 >> 8), 176, 176 * 80 >> 7);
				widgets[0].paint(g, 176 - widgets[0].getItemWidth() >> 1, 183 - widgets[0].getItemHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				if (ticker.ticks > 36)
					setScreen(screenState + 1);
				break;
			case 5:
				// Screen 5 shows the menu until tick 18, then switches to 6.
				if (ticker.ticks > 18)
					setScreen(6);
				// Falls through to menu rendering
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 22:
			case 23:
			case 26: {
				// Render background
				int fin = frameOpening ? 16 - openFade : frameClosing ? 16 - closeFade : 16;
				if (scrollY < 0)
					scrollY = 0;
				else if (scrollY >= contentHeight)
					scrollY = contentHeight - 1;
				int contentLeft = (widgets[0].mode != 7 ? 0 : 8) + 12;
				int heightTop = 51 * fin >> 4, heightBottom = 20 * fin >> 4;
				int y = heightTop + 1;
				if (contentHeight > 183 - heightTop - heightBottom - 2) { // Overflowed, scrollbar
					int overflow = contentHeight - (183 - heightTop - heightBottom - 2);
					// Maps scrollY onto 0..overflow. The divisor excludes the last item's height
					// and padding.
					int scrt = scrollY * overflow / (contentHeight -
					                                 widgets[(menuLayout.length / 3) + 1].getItemHeight() -
					                                 4 * 2 - 3);
					if (scrt > overflow)
						scrt = overflow;
					y -= scrt;
				} else // Not overflowed, just center vertically
					y += (183 - heightTop - heightBottom - 2 - contentHeight >> 1);
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 183);
				g.setClip(0, 0, 32, 43 * fin >> 4);
				g.drawImage(tileImage, 0, -43 + (43 * fin >> 4), Graphics.TOP | Graphics.LEFT);
				for (int x = 32; x < 176 - 32; x += 16) {
					g.setClip(x, 0, 16, 43 * fin >> 4);
					g.drawImage(tileImage, x - 32, -43 + (43 * fin >> 4), Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(176 - 32, 0, 32, 43 * fin >> 4);
				g.drawImage(tileImage, 176 - 32 - 48, -43 + (43 * fin >> 4), Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 183);
				g.setColor(0x000000);
				g.drawLine(25, (43 * fin >> 4) - 1, 176 - 26, (43 * fin >> 4) - 1);
				g.setColor(0x005000);				
				g.drawLine(25, 43 * fin >> 4, 176 - 26, 43 * fin >> 4);					
				g.setClip(0, 183 - 18 + (18 * (16 - fin) >> 4), 26, 18);
				g.drawImage(tileImage, 0, 183 - 18 - 43 + (18 * (16 - fin) >> 4), Graphics.TOP | Graphics.LEFT);
				for (int x = 26; x < 176 - 26; x += 16) {
					g.setClip(x, 183 - 18 + (18 * (16 - fin) >> 4), 16, 18);
					g.drawImage(tileImage, x - 26, 183 - 18 - 43 + (18 * (16 - fin) >> 4), Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(176 - 26, 183 - 18 + (18 * (16 - fin) >> 4), 26, 18);
				g.drawImage(tileImage, 176 - 26 - 54, 183 - 18 - 43 + (18 * (16 - fin) >> 4), Graphics.TOP | Graphics.LEFT);
				if (fin == 16) {
					g.setColor(0x005000);					
					g.setClip(0, 0, 176, 183);
					g.drawLine(0, 43, 0, 183 - 18);
					g.drawLine(176 - 1, 43, 176 - 1, 183 - 18);
					g.setColor(0x005000);
					g.drawLine(30, 183 - 18 + 5, 176 - 26 - 5, 183 - 18 + 5);
					for (int i = 0; i < 4; i++) {
						// sinFixed appears to return 0..1024. The result is the inset of 4 moving
						// ticks, staggered by 22 steps in a 90-step cycle.
						int reg = 1024 - gameCanvas.sinFixed(((ticker.ticks << 1) + i * 22) % 90) >> 5;
						g.drawLine(30 + reg, 183 - 18 + 5, 30 + reg, 183 - 18 + 3);
						g.drawLine(176 - 26 - 5 - reg, 183 - 18 + 5, 176 - 26 - 5 - reg, 183 - 18 + 3);
					}
				}
				// Render header
				if ((menuLayout[2] & 0x0f) == 0)
					widgets[2].paint(g, 0, -37 + (43 * fin >> 4), Graphics.TOP | Graphics.LEFT);
				if ((screenState == 8 || screenState == 13 || screenState == 20) &&
					gameCanvas.stage != -1 && gameCanvas.difficulty != -1 &&
					selectedIndex != -1 && menuLayout[selectedIndex * 3 + 2] == 1) {
					// The tip scrolls across every 120 steps. animCounter advances by 3 per frame
					// and selects the next of 5 entries.
					if (tipLabel == null ||
						(animCounter += 3) % 120 == 0) {
						int grade = gameCanvas.stage == 0 ? gameCanvas.difficulty : 2 + gameCanvas.stage;
						int tipScore = (animCounter >> 1) / 120 % 5;
						// Formats the score into the canvas text buffer
						gameCanvas.formatTime(bestScores[grade * 5 + tipScore]);
						char[] str = new char[11 + gameCanvas.textLength];
						str[0] = (char)('1' + tipScore);
						str[1] = ' ';
						for (int i = 0; i < 8; i++)
							str[2 + i] = (char)playerNames[(grade * 5 + tipScore) * 8 + i];
						str[10] = ' ';
						for (int i = 0; i < gameCanvas.textLength; i++)
							str[11 + i] = gameCanvas.textBuffer[i];
						// Label text is "<rank> <8-byte name> <time>".
						tipLabel = createLabel(str, 0, 120, 203011 * (8 - tipScore), 4);				
					}
					g.setClip(29, -16 + (43 * fin >> 4), 119, 17);
					tipLabel.paint(g, 148 - ((animCounter >> 1) % 120 << 1), -16 + (43 * fin >> 4), Graphics.TOP | Graphics.LEFT);
				}
				// Render elements
				g.setClip(0, heightTop - 1, 176, 183 - heightTop - heightBottom + 2);
				int lastSel = selectedIndex;
				// Selection is recomputed each frame: the last selectable item whose top is at or
				// above scrollY wins.
				selectedIndex = -1;
				int key = 0;
				int acc = 0;
				for (int i = 0; i < menuLayout.length; i += 3) {
					int mode = menuLayout[i + 2] & 0x0f;
					if (mode != 0) {
						int ax;
						if ((menuLayout[i + 2] & 0xf0) == 0x20)
							ax = (176 - 12 - 12 - 16 - 4 >> 1) + 4;
						else if ((menuLayout[i + 2] & 0xf0) == 0x10 ||
						         widgets[key + 2].getItemWidth() == 176 - 12 - 12 - 16)
							ax = 0;
						else
							ax = 176 - 12 - 12 - 16 - widgets[key + 2].getItemWidth() >> 1;
						// Only selectable modes can take the selection
						if ((scrollY >= acc || selectedIndex == -1) &&
						    (mode == 1 || mode == 2 || mode == 6 || mode == 5)) {
							int half = menuLayout[i + 2] & 0xf0;
							// leftColumn chooses whether left-half (0x10) or right-half (0x20) items
							// can take the selection.
							if (leftColumn && half != 0x20 || !leftColumn && half != 0x10) {
								selectedIndex = key;
								selectedY = acc;
							}
						}
						// highlight is 8 on the selected item and fades out after deselection.
						if (lastSel == key)
							widgets[key + 2].highlight = 8;
						else if (widgets[key + 2].highlight > 6)
							widgets[key + 2].highlight = 6;
						else if (widgets[key + 2].highlight != 0)
							widgets[key + 2].highlight--;
						widgets[key + 2].paint(g, contentLeft + ax, acc + y, Graphics.TOP | Graphics.LEFT);
						if ((menuLayout[i + 2] & 0xf0) != 0x10)
							acc += widgets[key + 2].getItemHeight() + 4;
					}
					key++;
				}
				
				// Render scrollbar
				if (widgets[0].mode != 7) {
					widgets[0].paint(g, 176 - 16 + 1, 52, Graphics.TOP | Graphics.LEFT);
					// Travel of the scrollbar thumb in pixels: 183 - 51 - 20 - 13 - 11 - 7 = 81.
					int os = 183 - 51 - 20 - 13 - 11 - 7;
					int scrt = scrollY * os / (contentHeight -
					                           widgets[(menuLayout.length / 3) + 1].getItemHeight() -
					                           4 * 2 - 3);
					if (scrt > os)
						scrt = os;
					widgets[1].paint(g, 176 - 16, 60 + scrt, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case 9: {
				gameCanvas.renderFrame(g);
				int anim = 3 - ticker.ticks / 12;
				int acc = ticker.ticks % 12 * 255 / 12;
				drawStarburst(g, 0x000000, 176 >> 1, 183 >> 1, 140 + (acc >> 2));
				drawStarburst(g, 0x800000 + 0xffff0200 * (acc >> 2), 176 >> 1, 183 >> 1, 128 + (acc >> 2));
				gameCanvas.digitSprite.drawClipped(g, (176 >> 1) - 7 - (anim == 1 ? 3 : 0), (183 >> 1) - 8, anim * 14, 0, 14, 15, 0, 0);
				break;
			}
			case 10: {
				gameCanvas.renderFrame(g);
				if (gameCanvas.stage == 0 && gameCanvas.idleTicks > 24) {
					// The fade closes in over 24 idle ticks after a 24-tick delay; perc is clamped
					// at 256.
					int perc = (gameCanvas.idleTicks - 24 << 8) / 24;
					int x = gameCanvas.objX[0] - gameCanvas.camX + (176 >> 1 << 4) >> 4;
					int y = gameCanvas.objY[0] - gameCanvas.camY + (183 >> 1 << 4) >> 4;
					int z = gameCanvas.objState[0] == -1 ? 0 : 16;
					if (perc > 256)
						perc = 256;
					g.setColor(0x000000);
					if ((y - z) * perc >> 8 > 0)
						g.fillRect(0, 0, 176, (y - z) * perc >> 8);
					if ((x - z) * perc >> 8 > 0)
						g.fillRect(0, 0, (x - z) * perc >> 8, 183);
					if ((183 - z - y) * perc >> 8 > 0)
						g.fillRect(0, 183 - ((183 - z - y) * perc >> 8), 176, (183 - z - y) * perc >> 8);
					if ((176 - z - x) * perc >> 8 > 0)
						g.fillRect(176 - ((176 - z - x) * perc >> 8), 0, (176 - z - x) * perc >> 8, 183);
				}
				break;
			}
			case 21: {
				// Progress screen
				g.setColor(0x000000);
				g.fillRect(1, 51, 176 - 2, 183 - 51 - 20);
				closeFade = 0;
				loadingLabel.paint(g, 0, (183 >> 1) + 16, Graphics.TOP | Graphics.LEFT);
				int acc = 16 + ((176 - 32) * progressTarget >> 10);
				drawStarburst(g, 0xffffff, acc, (183 >> 1) - 16, 80);
				if (progressTarget != 1024)
					drawStarburst(g, 0xffffff, (acc + 8) / 24 * 24 - 8, (183 >> 1) - 16, 80);
				// -1 signals waitFrame that this progress value has been painted.
				progressTarget = -1;
				ticker.lastTickTime = 0;
				break;
			}
			case 24:
				gameCanvas.camX = gameCanvas.objX[0] - 272;
				gameCanvas.camY = gameCanvas.objY[0] - 480;
				gameCanvas.renderFrame(g);
				if (ticker.ticks > 24 && ticker.ticks <= 54) {
					int left = 176 - widgets[0].getItemWidth() >> 1;
					int top = 183 - widgets[0].getItemHeight() >> 1;
					g.setColor(0x000000);
					g.drawRect(left - 1, top - 1, widgets[0].getItemWidth() + 1, widgets[0].getItemHeight() + 1);
					widgets[0].paint(g, left, top, Graphics.TOP | Graphics.LEFT);
					if (ticker.ticks > 36) {
						g.setColor(0xff0000);
						// The outline appears over 12 ticks, one point pair per step.
						for (int i = 0; i < (ticker.ticks - 36) * (outlinePoints.length >> 1) / 12 && i < outlinePoints.length >> 1; i++)
							g.drawLine(left + outlinePoints[i << 1], top + outlinePoints[(i << 1) + 1],
								left + outlinePoints[i << 1], top + outlinePoints[(i << 1) + 1]);
					}
					if (takeKeyPress() != -1)
						ticker.ticks = 54;
				} else if (ticker.ticks <= 24) {
					sprites[0].draw(g, (176 >> 1) - 5, (183 >> 1) + 14);
					sprites[1].draw(g, (176 >> 1) - 30, (183 >> 1) - 24);
					sprites[2].draw(g, (176 >> 1) - 5, (183 >> 1) - 29);
					sprites[3].draw(g, (176 >> 1) + 22, (183 >> 1) + 10);
					sprites[4].draw(g, (176 >> 1) - 7, (183 >> 1) - 5);
					if (takeKeyPress() != -1)
						ticker.ticks = 24;
				}
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 16);
				g.fillRect(0, 183 - 16, 176, 16);
				if (ticker.ticks > 84)
					setScreen(9);
				break;
			case 25:
				if (takeKeyPress() != -1) {
					ticker.ticks = 2400;
					gameCanvas.playMusic(null);
				}
				g.setColor(0x000000);
				g.fillRect(0, 0, 176, 183);
				widgets[0].paint(g, 176 - widgets[0].getItemWidth() >> 1, 183 - widgets[0].getItemHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				if (ticker.ticks > 48)
					setScreen(26);
				break;
			default:
				break;
		}
		// Vibration pulse
		if ((unlockFlags & 0x04) == 0 && vibrateTicks != -1)
			if (vibrateTicks++ == 0)
				DeviceControl.getDefaultDeviceControl().setDeviceActive(4, true);
			else if (vibrateTicks > 4) {
				DeviceControl.getDefaultDeviceControl().setDeviceActive(4, false);
				vibrateTicks = -1;
			}
		painting = false;
	}
	
	/**
	 * Gets an image resource
	 * @param offset byte offset
	 * @param length byte length of image data
	 */
	public final Image loadImage(int offset, int length) {
		byte[] buf;
		int bufOfs;
		// Resources form one address space. Offsets below 12803 (the size of /r0) read from
		// resources[2]. Offsets from 12803 up to 0xa34a read from resources[0], and 0xa34a - 12803
		// = 28999, the size of /r1. Higher offsets read from resources[1].
		if (offset < 12803) {
			buf = resources[2];
			bufOfs = offset;
		} else if (offset < 0xa34a) {
			buf = resources[0];
			bufOfs = offset - 12803;
		} else {
			buf = resources[1];
			bufOfs = offset - 0xa34a;
		}
		byte[] buff = new byte[length];		
		System.arraycopy(buf, bufOfs, buff, 0, length);
		return Image.createImage(buff, 0, length);
	}
	
	/**
	 * Gets a byte array resource
	 * @param offset byte offset
	 * @param length byte length of data
	 */
	public final byte[] readBytes(int offset, int length) {
		byte[] buf;
		int bufOfs;
		byte[] buff = new byte[length];
		// Same offset ranges as loadImage, so an offset such as 12311 becomes index 12311 - 12803
		// < 0 only if it was meant for /r0; every offset must fall inside the range of its buffer.
		if (offset < 12803) {
			buf = resources[2];
			bufOfs = offset;
			System.arraycopy(buf, bufOfs, buff, 0, length);
		} else if (offset < 0xa34a) {
			buf = resources[0];
			bufOfs = offset - 12803;
			System.arraycopy(buf, bufOfs, buff, 0, length);
		} else {
			buf = resources[1];
			bufOfs = offset - 0xa34a;
			System.arraycopy(buf, bufOfs, buff, 0, length);
		}
		return buff;
	}

	/**
	 * Gets a short array resource
	 * @param offset byte offset
	 * @param length byte length of data
	 */
	public final short[] readShorts(int offset, int length) {
		byte[] buff = readBytes(offset, length);
		short[] buf = new short[length >> 1];
		for (int i = 0; i < length; i += 2)
			buf[i >> 1] = (short)(((buff[i] & 0xff) << 8) + (buff[i + 1] & 0xff));
		return buf;
	}
	
	/**
	 * Gets an int array resource
	 * @param offset byte offset
	 * @param length byte length of data
	 */
	public final int[] readInts(int offset, int length) {
		byte[] buff = readBytes(offset, length);
		int[] buf = new int[length >> 2];
		for (int i = 0; i < length; i += 4)
			buf[i >> 2] = ((buff[i] & 0xff) << 24) + ((buff[i + 1] & 0xff) << 16) +
			              ((buff[i + 2] & 0xff) << 8) + (buff[i + 3] & 0xff);
		return buf;
	}
	
	/**
	 * Creates a wrapped label with the needed fonts
	 * @param text full text source
	 * @param start text start position
	 * @param end text end position (non-inclusive)
	 * @param fontIndex index of the font to use
	 * @param wrapWidth the wrap width
	 * @param color foreground RGB color
	 * @param halign alignment value stored on the label
	 * @return a ItemWidget containing the wrapped text
	 */
	public final ItemWidget createWrappedLabel(char[] text, int start, int end, int fontIndex, int wrapWidth, int color, int halign) {
		Font font = fonts[fontIndex];
		int length = end - start;
		char[] chars = new char[length];
		int width = 0;
		for (int i = 0; i < chars.length; i++)
			width += font.charWidth(chars[i] = text[start + i]);
		ItemWidget ret;
		if (width > wrapWidth) {
			int cnt = -1;
			int ew = font.charWidth(' ');
			// Line count estimate. Three times the width ratio plus 3 leaves room for words that
			// do not fill a line.
			int[] lineStarts = new int[(width * 3 / wrapWidth) + 3];
			int[] lineWidths = new int[lineStarts.length - 1];
			// lineStarts[k] and lineStarts[k+1] bound line k. The first line starts at -1
			// because later lines start at a space.
			lineStarts[0] = -1;
			int widthAcc = 0;
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] != ' ')
					widthAcc += font.charWidth(chars[i]);
				if (i == chars.length - 1 ||
				    chars[i] == ' ') {
					// cnt is -1 before the first word. A word starts a new line when adding it and
					// a space would exceed wrapWidth.
					if (cnt == -1 || lineWidths[cnt] + widthAcc + ew > wrapWidth)
						cnt++;
					else
						lineWidths[cnt] += ew;
					lineWidths[cnt] += widthAcc;
					lineStarts[cnt + 1] = i == chars.length - 1 ? i + 1 : i;
					widthAcc = 0;
				}
			}
			byte[] lineFonts = new byte[cnt + 1];
			for (int i = 0; i <= cnt; i++)
				lineFonts[i] = (byte)fontIndex;
			ret = new ItemWidget(this, 0, 0);
			ret.contentWidth = wrapWidth;
			ret.text = new char[length];
			System.arraycopy(chars, 0, ret.text, 0, length);
			ret.lineStarts = lineStarts;
			ret.lineWidths = lineWidths;
			ret.lineFonts = lineFonts;
			ret.mode = 3;
			ret.highlight = 0;
			ret.color = color;
			ret.align = halign;
			return ret;
		}
		// Text that fits is one line covering the whole length.
		int[] lineStarts = { -1, length };
		byte[] lineFonts = { (byte)fontIndex };
		int[] lineWidths = new int[] { width };
		ret = new ItemWidget(this, 0, 0);
		ret.contentWidth = wrapWidth;
		ret.text = new char[length];
		System.arraycopy(chars, 0, ret.text, 0, length);
		ret.lineStarts = lineStarts;
		ret.lineWidths = lineWidths;
		ret.lineFonts = lineFonts;
		ret.mode = 3;
		ret.highlight = 0;
		ret.color = color;
		ret.align = halign;
		return ret;
	}
	
	/**
	 * Creates a label with the needed fonts
	 * @param text full text source
	 * @param fontIndex index of the font to use
	 * @param wrapWidth the wrap width
	 * @param color foreground RGB color
	 * @param halign alignment value stored on the label
	 * @return a ItemWidget containing the wrapped text
	 */
	public final ItemWidget createLabel(char[] text, int fontIndex, int wrapWidth, int color, int halign) {
		return createWrappedLabel(text, 0, text.length, fontIndex, wrapWidth, color, halign);
	}
	
	/**
	 * Creates a label with the needed fonts
	 * @param id text resource ID
	 * @param fontIndex index of the font to use
	 * @param wrapWidth the wrap width
	 * @param color foreground RGB color
	 * @param halign alignment value stored on the label
	 * @return a ItemWidget containing the wrapped text
	 */
	public final ItemWidget createResourceLabel(int id, int fontIndex, int wrapWidth, int color, int halign) {
		return createWrappedLabel(textChars, textOffsets[id], textOffsets[id + 1], fontIndex, wrapWidth, color, halign);
	}
	
	/**
	 * Creates a filled image
	 * @param width image width
	 * @param height image height
	 * @param color fill color
	 * @return a filled image
	 */
	public final Image createBlankImage(int width, int height, int color) {
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		System.gc();
		return img;
	}
	
	/**
	 * Copies a text range, replacing "%N" with the given characters
	 */
	public final char[] replacePlaceholder(char[] src, int start, int end, char[] substr) {
		int length = end - start;
		// Sized for exactly one "%N" in the range. For example, a 10-char range with substr "12"
		// yields 10 chars.
		char[] replaced = new char[length - 2 + substr.length];
		int m = 0;
		for (int i = 0; i < length; i++)
			if (i != length - 1 && src[start + i] == '%' && src[start + i + 1] == 'N') {
				System.arraycopy(substr, 0, replaced, m, substr.length);
				m += substr.length;
				i++;
			} else
				replaced[m++] = src[start + i];
		return replaced;
	}
	
	public final char[] replacePlaceholderNumber(char[] src, int start, int end, int n) {
		return replacePlaceholder(src, start, end, String.valueOf(n).toCharArray());
	}
}
