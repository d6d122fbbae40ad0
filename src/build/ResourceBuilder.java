import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's resources /r0, /r1, /r2, /r3, /r4 and /text from the readable sources in
 * src/main/data and the tables below. Run by the build:
 * java ResourceBuilder.java <data folder> <output folder>.
 * The art is a blank placeholder: every image is a flat fill of the size its drawing code
 * expects, and the two tunes are silent MIDI files.
 */
public class ResourceBuilder {

	// Textures: index into colorTable (friction, particle colour, map colour)
	static final int ROAD = 0, WALL = 1, GRAVEL = 2, HOLE = 3, KERB = 4;
	/**
	 * Each table is indexed by the texture constants above, so ROAD..KERB must stay 0..4 in this
	 * order; colorTable copies them as three runs of five.
	 */
	static final int[] FRICTION = { 0, 256, 192, 0, 128 };
	static final int[] PARTICLE = { 0xb8b8b8, 0xff00ff, 0xc8a060, 0xff00ff, 0xff00ff };
	static final int[] MAP_COLOUR = { 0x686868, 0x206020, 0xa08040, 0x000000, 0xc02020 };

	/** Quarter turn (clockwise on screen) of the 12 ramp directions of updateGroundHeights. */
	static final int[] RAMP_TURN = { 1, 2, 3, 0, 7, 4, 5, 6, 11, 8, 9, 10 };

	/** One address space: the bytes of a resource file and the address of its first byte. */
	static class Space {
		final byte[] data;
		final int base;
		int free;
		final Map<String, Integer> shared = new HashMap<>();

		/**
		 * Addresses are absolute: address a lives at data[a - base]. free is the first address
		 * add() may hand out; with free equal to size and base 0, as for r0, add() has no room and
		 * throws on any non-empty block.
		 */
		Space(int size, int base, int free) {
			data = new byte[size];
			this.base = base;
			this.free = free;
		}

		/**
		 * Only the slot is checked, not the array bounds: a block shorter than its slot leaves the
		 * rest zero, and an address outside the file fails in arraycopy.
		 */
		void put(int address, byte[] bytes, int slot) {
			if (bytes.length > slot) {
				throw new IllegalStateException(bytes.length + " bytes do not fit the slot of " + slot + " at " + address);
			}
			System.arraycopy(bytes, 0, data, address - base, bytes.length);
		}

		/** Places bytes in the free area, once for identical blocks, and returns their address. */
		int add(byte[] bytes) {
			// Keyed by content, so equal blocks, such as two pieces with the same overlay, share
			// one address. The slot is everything left in the file, e.g. 28999 + 12803 - 19112 =
			// 22690 bytes at r1's first free address.
			String key = Arrays.toString(bytes);
			Integer at = shared.get(key);
			if (at == null) {
				at = free;
				put(at, bytes, data.length + base - at);
				free += bytes.length;
				shared.put(key, at);
			}
			return at;
		}
	}

	public static void main(String[] args) throws IOException {
		File data = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		// r1's base 12803 is r0's size, so the two files form one address range 0..41801; r1's
		// fixed tables end at 19112 and add() fills from there.
		Space r0 = new Space(12803, 0, 12803), r1 = new Space(28999, 12803, 19112);

		// Placeholder images of /r0
		r0.put(0, png(120, 56, 0x802010, 755), 755);
		// The images run back to back: 0 + 755 = 755, 755 + 3190 = 3945, and so on up to 6656,
		// which is 0x1a00 where the sprite sheets start.
		r0.put(755, png(136, 64, 0x30a030, 3190), 3190);
		r0.put(3945, png(7 * 23, 2 * 37, 0x40c0ff, 967), 967);
		r0.put(4912, png(120, 56, 0x102080, 523), 523);
		r0.put(5435, png(80, 61, 0x40a040, 1221), 1221);

		// The 13 entity kinds: box width, box height, columns, rows, frame size, colour
		int[][] kinds = {
			{ 192, 192, 1, 1, 12, 0xa06020 }, // 0 crate, frees a pickup when shot
			{ 160, 160, 1, 1, 10, 0x808080 }, // 1 debris
			{ 192, 192, 1, 1, 12, 0xe0e000 }, // 2 target
			{ 160, 160, 4, 1, 10, 0xff2020 }, // 3 mine, four frames
			{ 224, 224, 1, 1, 14, 0xff6000 }, // 4 big mine
			{ 0, 0, 7, 2, 24, 0xffa000 }, // 5 blast: one column of two frames is drawn
			{ 0, 0, 7, 2, 20, 0xffe060 }, // 6 blast
			{ 192, 192, 1, 1, 12, 0x00ffff }, // 7 power
			{ 192, 192, 1, 1, 12, 0xffffff }, // 8 ammo
			{ 192, 192, 1, 1, 12, 0x4040ff }, // 9 shield
			{ 192, 192, 1, 1, 12, 0x00ff00 }, // 10 repair
			{ 192, 192, 1, 1, 12, 0xff80ff }, // 11 time
			{ 192, 192, 1, 1, 12, 0xff0000 }, // 12 blast
		};
		int[] spriteStats = new int[65];
		int address = 0x1a00;
		for (int k = 0; k < 13; k++) {
			// Kinds 5 and 6 keep 7 columns in spriteStats, but their sheet holds 7 - 6 = 1 column:
			// 24 x 48 pixels for kind 5.
			int columns = k == 5 || k == 6 ? kinds[k][2] - 6 : kinds[k][2];
			// Unpadded, so each sheet takes its own length; the slot 11002 - address keeps the
			// whole run below colorTable at 11002.
			byte[] sheet = png(kinds[k][4] * columns, kinds[k][4] * kinds[k][3], kinds[k][5], 0);
			r0.put(address, sheet, 11002 - address);
			address += sheet.length;
			// Five ints per kind: 13 x 5 = 65 ints, 260 bytes at 12051. The recorded sheet sizes
			// let a reader step from 0x1a00 through the sheets.
			System.arraycopy(new int[] { kinds[k][0], kinds[k][1], kinds[k][2], kinds[k][3], sheet.length }, 0, spriteStats, k * 5, 5);
		}

		// Friction at 0..4, particle colour at 5..9, map colour at 10..14: 15 ints, 60 bytes. The
		// fixed tables that follow run back to back up to 12803, the end of r0.
		int[] colorTable = new int[15];
		for (int t = 0; t < 5; t++) {
			colorTable[t] = FRICTION[t];
			colorTable[t + 5] = PARTICLE[t];
			colorTable[t + 10] = MAP_COLOUR[t];
		}
		r0.put(11002, ints(colorTable), 60);
		byte[] transitions = tileTransitions();
		r0.put(11062, transitions, 925);

		// The two craft: width, length, mass, byte size of the /r2 sheet
		byte[][] craft = { png(64, 64, 0x3070ff, 0), png(64, 64, 0xff8020, 0) };
		// Eight ints per craft, the last four always zero; index 3 must match the /r2 sheet
		// written later from the same array.
		r0.put(11987, ints(new int[] { 160, 256, 128, craft[0].length, 0, 0, 0, 0, 192, 288, 192, craft[1].length, 0, 0, 0, 0 }), 64);
		r0.put(12051, ints(spriteStats), 260);

		// Default best results: difficulties 0..2, then stages 1..3 (stages 1 and 2 count time
		// down from 65536, 12 ticks a second)
		int[] best = new int[30];
		// Each pair is a top value and a step, giving five descending entries: 20000, 17000 ...
		// 8000 for difficulty 0, and 65536 - 1200 = 64336 (100 s) down in 180-tick (15 s) steps
		// for stage 1.
		int[][] tops = { { 20000, 3000 }, { 25000, 4000 }, { 35000, 5000 }, { 65536 - 100 * 12, 15 * 12 }, { 65536 - 150 * 12, 20 * 12 }, { 8000, 1500 } };
		for (int t = 0; t < 6; t++) {
			for (int i = 0; i < 5; i++) {
				best[t * 5 + i] = tops[t][0] - i * tops[t][1];
			}
		}
		r0.put(12311, ints(best), 120);
		// 17 names of exactly 8 characters, 136 bytes; a longer list fails the slot, a shorter one
		// leaves zero bytes at the end.
		String names = "ACE     BLAZE   COMET   DASH    EDDY    FLASH   GLIDE   HALO    ION     JET     KITE    LYNX    MACH    NOVA    ORBIT   PULSE   QUARK   ";
		r0.put(12431, names.getBytes(StandardCharsets.US_ASCII), 136);

		// Edge tables of carveTrack: per neighbour mask (bit 0 north, 1 south, 2 west, 3 east in
		// the family) the overlay and the diagonal half-tile (-1 none), then the 4 inner corners.
		r0.put(12567, edges(3, 25, new int[] { 11, 10, 12, 13 }), 30);
		r0.put(12597, new byte[] { 4, 4, 4, 4 }, 4);
		// Each edges() table is 15 masks x 2 bytes; mask 15, all four neighbours, has no entry.
		r0.put(12601, edges(102, 101, new int[] { 100, 100, 100, 100 }), 30);
		r0.put(12631, new byte[] { 103, 103, 103, 103 }, 4);
		r0.put(12635, edges(80, 94, null), 30);
		r0.put(12665, new byte[] { 81, 81, 81, 81 }, 4);

		// Ramps of carveTrack: shape k is ramp direction k; masks of the old ground's edge and
		// diagonal neighbours, for the level going up (even) and going down (odd entries).
		byte[] offsets = new byte[12], masksA = new byte[24], masksB = new byte[24];
		// Masks use the bit order above: up direction 0 has its old ground to the south (2), up
		// direction 8 to the north and east (9).
		int[] upEdge = { 2, 4, 1, 8, 0, 0, 0, 0, 9, 5, 6, 10 }, downEdge = { 1, 8, 2, 4, 9, 5, 6, 10, 0, 0, 0, 0 };
		int[] upDiagonal = { 0, 0, 0, 0, 4, 8, 2, 1, 0, 0, 0, 0 }, downDiagonal = { 0, 0, 0, 0, 0, 0, 0, 0, 4, 8, 2, 1 };
		for (int k = 0; k < 12; k++) {
			// Identity map: shape k is drawn as ramp direction k.
			offsets[k] = (byte) k;
			masksA[k * 2] = (byte) upEdge[k];
			masksA[k * 2 + 1] = (byte) downEdge[k];
			masksB[k * 2] = (byte) upDiagonal[k];
			masksB[k * 2 + 1] = (byte) downDiagonal[k];
		}
		r0.put(12669, offsets, 12);
		r0.put(12681, masksA, 24);
		r0.put(12705, masksB, 24);

		// Quarter turn of the meta values: levels and walls stay, ramps and half-tiles turn
		byte[] metaTurn = new byte[58];
		for (int m = 0; m < 58; m++) {
			// Meta 0..5 map to themselves. 6..41 are three groups of 12 ramp directions, turned
			// inside their group by RAMP_TURN: 6 becomes 7, 9 becomes 6. 42..57 are four levels of
			// four half walls; the rotation in the low two bits steps by one and wraps: 42 becomes
			// 43, 45 becomes 42.
			metaTurn[m] = (byte) (m < 6 ? m : m < 42 ? 6 + (m - 6) / 12 * 12 + RAMP_TURN[(m - 6) % 12] : 42 + (m - 42 & ~3) + (m - 41 & 3));
		}
		r0.put(12729, metaTurn, 58);
		// The last 16 bytes of /r0, ending at address 12803 where /r1 begins.
		r0.put(12787, new byte[] { 10, 50, 24, 40, 38, 44, 52, 30, 66, 34, 80, 20, 94, 24, 108, 10 }, 16);

		// Placeholder images of /r1
		r1.put(12803, png(70, 30, 0xffffff, 352), 352);
		// The /r1 images run back to back from its base 12803 to 16658.
		r1.put(13155, png(55, 14, 0x00c000, 288), 288);
		// Address and slot pairs; each slot ends where the next address starts.
		int[] fly = { 13443, 194, 13637, 193, 13830, 196, 14026, 194, 14220, 202 };
		for (int i = 0; i < 10; i += 2) {
			r1.put(fly[i], png(10, 10, 0xffd040, fly[i + 1]), fly[i + 1]);
		}
		r1.put(14422, png(120, 64, 0x305070, 1032), 1032);
		r1.put(15454, png(128, 64, 0x703050, 1204), 1204);

		// Default keys: action -> key index (left 4 and Left, right 6 and Right, fire 5 and Fire,
		// brake 8 and Down, quit *, code #)
		r1.put(18418, new byte[] { 4, 14, 6, 15, 5, 16, 8, 13, 11, 10 }, 10);

		// Address and length come from menus.txt; menus() has already checked each length, and
		// put() checks only the slot, not overlap with other tables.
		for (String[] menu : menus(new File(data, "menus.txt"))) {
			r1.put(Integer.parseInt(menu[1]), shorts(menu[3]), Integer.parseInt(menu[2]));
		}

		// The level pieces, their layers, scripts and paths
		int[] pieceTable = new int[27 * 16];
		int[] scriptTable = new int[6];
		// Must run before r1 is written, since it adds the pieces' blocks to r1's free area.
		Pieces.read(new File(data, "pieces.txt"), r1, pieceTable, scriptTable);
		r1.put(16690, ints(pieceTable), 1728);
		r1.put(0x4a90, ints(scriptTable), 24);

		Files.write(new File(out, "r0").toPath(), r0.data);
		Files.write(new File(out, "r1").toPath(), r1.data);

		// /r2: 16 sizes, the tile sheets, then the two craft sheets
		ByteArrayOutputStream r2 = new ByteArrayOutputStream();
		// Only 12 sheets are built: 12 x 16 = 192 tiles cover the 185 transitions. Sizes 12..15
		// are written as 0, and no bytes follow for them.
		byte[][] sheets = new byte[16][];
		for (int s = 0; s < 12; s++) {
			sheets[s] = tileSheet(transitions, s);
		}
		for (int s = 0; s < 16; s++) {
			r2.write(ints(new int[] { sheets[s] == null ? 0 : sheets[s].length }));
		}
		for (int s = 0; s < 12; s++) {
			r2.write(sheets[s]);
		}
		r2.write(craft[0]);
		r2.write(craft[1]);
		Files.write(new File(out, "r2").toPath(), r2.toByteArray());

		Files.write(new File(out, "r3").toPath(), silentMidi(8));
		Files.write(new File(out, "r4").toPath(), silentMidi(4));

		// /text: 89 strings written by writeUTF
		String[] text = new String[89];
		// Indices missing from text.txt are written as empty strings, two zero bytes each, so the
		// file always holds 89 entries.
		Arrays.fill(text, "");
		for (String line : Files.readAllLines(new File(data, "text.txt").toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				// A line is "<index> <text>"; a line without a space or with an index outside
				// 0..88 throws, and a repeated index keeps the last text.
				int space = line.indexOf(' ');
				text[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
			}
		}
		ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
		DataOutputStream textOut = new DataOutputStream(textBytes);
		int chars = 0;
		for (String s : text) {
			textOut.writeUTF(s);
			// Counts the UTF-16 chars of the texts, not the bytes writeUTF writes.
			chars += s.length();
		}
		if (chars > 5000) {
			throw new IllegalStateException("text holds " + chars + " chars, more than 5000");
		}
		Files.write(new File(out, "text").toPath(), textBytes.toByteArray());
		// 41802 = 12803 + 28999, the first address past /r1.
		System.out.println("ResourceBuilder: /r1 free area used up to " + r1.free + " of 41802, " + chars + " chars of text");
	}

	/**
	 * 185 records of 5 bytes: diagonal split, texture A, texture B (-1: the ground's), draw the
	 * ground under it, quarter-turn successor.
	 */
	static byte[] tileTransitions() {
		byte[] t = new byte[925];
		// Textures by range: 0..29 wall, 72..98 and 122..127 gravel, 99 hole, 100..104 kerb, the
		// rest road.
		for (int v = 0; v < 185; v++) {
			int texture = ROAD;
			if (v <= 29) {
				texture = WALL;
			} else if (v >= 72 && v <= 98 || v >= 122 && v <= 127) {
				texture = GRAVEL;
			} else if (v == 99) {
				texture = HOLE;
			} else if (v >= 100 && v <= 104) {
				texture = KERB;
			}
			int turn = v;
			// Ramp transitions 36..71 turn like the ramp metas, in three groups of 12: 36 becomes
			// 37. Every other value turns to itself.
			if (v >= 36 && v <= 71) {
				turn = 36 + (v - 36) / 12 * 12 + RAMP_TURN[(v - 36) % 12];
			}
			byte[] record = { 0, (byte) texture, (byte) texture, 0, (byte) turn };
			if (v >= 10 && v <= 13) {
				// Half walls: south-west, north-west, north-east, south-east
				boolean wallOnA = v <= 11;
				// Split 1 for 10 and 12, split 2 for 11 and 13; the half walls turn in the cycle
				// 10, 11, 12, 13, 10, the order of cell()'s "LrnJ".
				record = new byte[] { (byte) (v % 2 == 0 ? 1 : 2), (byte) (wallOnA ? WALL : -1), (byte) (wallOnA ? -1 : WALL), 1, (byte) (v == 13 ? 10 : v + 1) };
			}
			System.arraycopy(record, 0, t, v * 5, 5);
		}
		return t;
	}

	/** One edge table: a full edge tile, the isolated tile and the four half tiles. */
	static byte[] edges(int full, int isolated, int[] half) {
		byte[] e = new byte[30];
		// Mask 0 gets the isolated tile, masks 1..14 the full one, none with a diagonal.
		for (int mask = 0; mask < 15; mask++) {
			e[mask * 2] = (byte) (mask == 0 ? isolated : full);
			e[mask * 2 + 1] = -1;
		}
		if (half != null) {
			// North+west, south+west, north+east, south+east: the wall takes that corner's half
			int[] masks = { 5, 6, 9, 10 }, rotation = { 1, 0, 2, 3 };
			for (int i = 0; i < 4; i++) {
				e[masks[i] * 2] = (byte) half[i];
				e[masks[i] * 2 + 1] = (byte) rotation[i];
			}
		}
		return e;
	}

	/** A 64x64 sheet of 16 tiles, each filled with the map colour of its texture. */
	static byte[] tileSheet(byte[] transitions, int sheet) {
		int[] argb = new int[64 * 64];
		for (int i = 0; i < 16; i++) {
			// Sheet s holds transitions s*16 .. s*16+15; tiles past 184 stay transparent, as do
			// halves with texture -1.
			int v = sheet * 16 + i;
			if (v >= 185) {
				continue;
			}
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					int split = transitions[v * 5], side = 1;
					// Split 1 gives B the upper-right triangle (x > y), split 2 the lower-right
					// one (x > 15 - y); pixels on the diagonal stay A.
					if (split == 1 && x > y || split == 2 && x > 15 - y) {
						side = 2;
					}
					int texture = transitions[v * 5 + side];
					if (texture != -1) {
						// Tile i sits at column i & 3, row i >> 2: tile 5 starts at pixel (16,
						// 16).
						argb[((i >> 2) * 16 + y) * 64 + (i & 3) * 16 + x] = 0xff000000 | MAP_COLOUR[texture];
					}
				}
			}
		}
		return png(64, 64, argb, 0);
	}

	static byte[] png(int w, int h, int rgb, int length) {
		int[] argb = new int[w * h];
		Arrays.fill(argb, 0xff000000 | rgb);
		return png(w, h, argb, length);
	}

	/**
	 * An RGBA PNG of w x h pixels. With a length, a tEXt chunk pads it to exactly that many
	 * bytes, the slot that the code reads.
	 */
	static byte[] png(int w, int h, int[] argb, int length) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				// Filter type 0 starts each row; pixels go out as R, G, B, A from the ARGB int.
				raw.write(0);
				for (int x = 0; x < w; x++) {
					int c = argb[y * w + x];
					raw.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) (c >>> 24) });
				}
			}
			Deflater deflater = new Deflater(9);
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			byte[] buffer = new byte[65536];
			int packed = deflater.deflate(buffer);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			// Bit depth 8, colour type 6 (RGBA), default compression and filter, no interlace.
			chunk(png, "IHDR", concat(ints(new int[] { w, h }), new byte[] { 8, 6, 0, 0, 0 }));
			chunk(png, "IDAT", Arrays.copyOf(buffer, packed));
			if (length > 0) {
				// Every chunk adds 12 bytes (length, type, CRC), here for tEXt and IEND. A
				// 755-byte slot with 700 bytes so far leaves 755 - 700 - 24 = 31 bytes of text.
				int pad = length - png.size() - 12 - 12;
				// Eight bytes are the least that holds the keyword "Comment" and its zero
				// separator.
				if (pad < 8) {
					throw new IllegalStateException("a " + w + "x" + h + " image does not fit " + length + " bytes");
				}
				byte[] text = new byte[pad];
				Arrays.fill(text, (byte) ' ');
				System.arraycopy("Comment\0".getBytes(StandardCharsets.US_ASCII), 0, text, 0, 8);
				chunk(png, "tEXt", text);
			}
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		byte[] typeAndBody = concat(type.getBytes(StandardCharsets.US_ASCII), body);
		CRC32 crc = new CRC32();
		crc.update(typeAndBody);
		out.write(ints(new int[] { body.length }));
		out.write(typeAndBody);
		// The CRC covers type and body, not the length field; all values are big-endian.
		out.write(ints(new int[] { (int) crc.getValue() }));
	}

	/** A MIDI file of one track that only rests for the given number of bars. */
	static byte[] silentMidi(int bars) {
		// 96 ticks per quarter note (the header's division), four to a bar: 8 bars give 3072
		// ticks.
		int ticks = bars * 4 * 96;
		// The rest is a two-byte variable-length delta, so ticks must stay below 16384 (at most 42
		// bars): 3072 is written 0x98 0x00. The tempo event sets 0x07a120 = 500000 microseconds
		// per quarter note.
		byte[] track = { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, (byte) (0x80 | ticks >> 7), (byte) (ticks & 0x7f), (byte) 0xff, 0x2f, 0 };
		// Format 0 with one track; the track length counts the 12 event bytes.
		return concat(concat("MThd".getBytes(StandardCharsets.US_ASCII), new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }),
			concat(concat("MTrk".getBytes(StandardCharsets.US_ASCII), ints(new int[] { track.length })), track));
	}

	/** The menus: screen, address, length and the entries as "text target mode" triples. */
	static List<String[]> menus(File file) throws IOException {
		List<String[]> menus = new ArrayList<>();
		String[] menu = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			// Only a '#' in the first column marks a comment. An entry line before the first
			// "menu" line throws.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (f[0].equals("menu")) {
				menu = new String[] { f[1], f[2], f[3], "" };
				menus.add(menu);
			} else {
				String mode = f[2];
				// A trailing L adds 0x10 to the mode and R adds 0x20: "3L" is written as 19.
				int flags = mode.endsWith("L") ? 0x10 : mode.endsWith("R") ? 0x20 : 0;
				menu[3] += f[0] + " " + f[1] + " " + (Integer.parseInt(mode.replaceAll("[LR]", "")) | flags) + " ";
			}
		}
		for (String[] m : menus) {
			// Each entry is three 16-bit values, so a menu of n entries must declare 6n bytes; a
			// menu with no entries fails in shorts().
			if (shorts(m[3]).length != Integer.parseInt(m[2])) {
				throw new IllegalStateException("menu " + m[0] + " has " + shorts(m[3]).length + " bytes, not " + m[2]);
			}
		}
		return menus;
	}

	static byte[] shorts(String values) {
		String[] v = values.trim().split("\\s+");
		byte[] b = new byte[v.length * 2];
		for (int i = 0; i < v.length; i++) {
			// Big-endian, keeping the low 16 bits: 65537 is written as 1.
			int s = Integer.parseInt(v[i]);
			b[i * 2] = (byte) (s >> 8);
			b[i * 2 + 1] = (byte) s;
		}
		return b;
	}

	static byte[] ints(int[] values) {
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			for (int j = 0; j < 4; j++) {
				// Big-endian: 0x4a90 becomes 00 00 4a 90.
				b[i * 4 + j] = (byte) (values[i] >> 24 - j * 8);
			}
		}
		return b;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	/**
	 * The level pieces of pieces.txt. A piece is a header line, a grid of one character per cell
	 * (see LEGEND), then its script and path:
	 * piece <index> <width> <height> pivotx <x> pivoty <y> base <rotation> level <l> tiles <0|1>
	 *   then lap <least lap> (pieces 16..26) or x <tile x> y <tile y> (pieces 2..15, 0 for 0 and 1)
	 * player <x> <y> <heading> | opponent <slot> <state> <x> <y> <heading> | entity <slot> <kind> <x> <y>
	 * path <x> <y> <half-width> <ground> <level> <left overlay> <right overlay>
	 * Positions are in tiles from the piece's top-left corner, half-widths in 1/256 tiles.
	 */
	static class Pieces {

		static void read(File file, Space r1, int[] pieceTable, int[] scriptTable) throws IOException {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			for (int n = 0; n < lines.size(); n++) {
				String[] f = lines.get(n).trim().split("\\s+");
				// Lines outside a piece or stage block are skipped, including anything before the
				// first header.
				if (!f[0].equals("piece") && !f[0].equals("stage")) {
					continue;
				}
				if (f[0].equals("stage")) {
					// stage <s>: the script of piece 1 for that stage follows
					ByteArrayOutputStream script = new ByteArrayOutputStream();
					n = script(lines, n + 1, script, null);
					int s = Integer.parseInt(f[1]);
					// Stage s fills entries (s - 1) * 2 and (s - 1) * 2 + 1, so s must be 1..3. A
					// path line in a stage block throws, since no path stream is given.
					scriptTable[s * 2 - 2] = r1.add(script.toByteArray());
					scriptTable[s * 2 - 1] = script.size();
					// script() returns the next header's line; stepping back keeps the loop's n++
					// from skipping it.
					n--;
					continue;
				}
				Map<String, Integer> header = new HashMap<>();
				// Header pairs start after the size. level, tiles, pivotx, pivoty, base and either
				// lap or x and y must be present, or unboxing a missing value throws.
				for (int i = 4; i + 1 < f.length; i += 2) {
					header.put(f[i], Integer.parseInt(f[i + 1]));
				}
				int index = Integer.parseInt(f[1]), w = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
				int level = header.get("level");
				byte[] tiles = new byte[w * h], overlay = new byte[w * h], meta = new byte[w * h];
				for (int y = 0; y < h; y++) {
					// Grid rows follow the header untrimmed: leading spaces count as cells, and
					// each row needs at least w characters.
					String row = lines.get(n + 1 + y);
					for (int x = 0; x < w; x++) {
						int[] cell = cell(row.charAt(x), level);
						tiles[y * w + x] = (byte) cell[0];
						overlay[y * w + x] = (byte) cell[1];
						meta[y * w + x] = (byte) cell[2];
					}
				}
				ByteArrayOutputStream script = new ByteArrayOutputStream(), path = new ByteArrayOutputStream();
				n = script(lines, n + 1 + h, script, path);
				n--;
				int o = index * 16;
				boolean withTiles = header.get("tiles") == 1;
				// With "tiles 0" the piece records address 0 and length -1 for its tiles.
				pieceTable[o] = withTiles ? r1.add(tiles) : 0;
				pieceTable[o + 1] = withTiles ? tiles.length : -1;
				pieceTable[o + 2] = r1.add(overlay);
				pieceTable[o + 3] = overlay.length;
				pieceTable[o + 4] = r1.add(meta);
				pieceTable[o + 5] = meta.length;
				pieceTable[o + 6] = w;
				pieceTable[o + 7] = h;
				pieceTable[o + 8] = header.get("pivotx");
				pieceTable[o + 9] = header.get("pivoty");
				// Only a script with at least one record past its 6-byte header is stored;
				// otherwise -1 with size 0.
				pieceTable[o + 10] = script.size() > 6 ? r1.add(script.toByteArray()) : -1;
				pieceTable[o + 11] = script.size() > 6 ? script.size() : 0;
				// An empty path records r1's base as its address and length 0.
				pieceTable[o + 12] = path.size() > 0 ? r1.add(path.toByteArray()) : r1.base;
				pieceTable[o + 13] = path.size();
				// x in the low byte, y in the next: x 5, y 3 gives 773.
				pieceTable[o + 14] = header.containsKey("lap") ? header.get("lap") : header.get("x") | header.get("y") << 8;
				pieceTable[o + 15] = header.get("base");
			}
		}

		/**
		 * Reads script and path lines up to the next piece; returns the line after them. A script
		 * block is a 4-byte header, a u16 record count and the records.
		 */
		static int script(List<String> lines, int n, ByteArrayOutputStream script, ByteArrayOutputStream path) throws IOException {
			ByteArrayOutputStream records = new ByteArrayOutputStream();
			DataOutputStream r = new DataOutputStream(records), p = path == null ? null : new DataOutputStream(path);
			int count = 0;
			for (; n < lines.size(); n++) {
				String[] f = lines.get(n).trim().split("\\s+");
				// Stops at the next header without consuming it; blank and unknown lines are
				// skipped.
				if (f[0].equals("piece") || f[0].equals("stage")) {
					break;
				}
				if (f[0].equals("player")) {
					// Records take 7 bytes for a player, 10 for an opponent, 7 for an entity. Path
					// points are 14 bytes each and do not add to the count.
					r.writeByte(0);
					r.writeShort(units(f[1]));
					r.writeShort(units(f[2]));
					r.writeShort(Integer.parseInt(f[3]));
				} else if (f[0].equals("opponent")) {
					r.writeByte(1);
					r.writeByte(Integer.parseInt(f[1]));
					r.writeByte(Integer.parseInt(f[2]));
					r.writeShort(units(f[3]));
					r.writeShort(units(f[4]));
					r.writeShort(Integer.parseInt(f[5]));
					r.writeByte(0);
				} else if (f[0].equals("entity")) {
					r.writeByte(2);
					r.writeByte(Integer.parseInt(f[1]));
					r.writeByte(Integer.parseInt(f[2]));
					r.writeShort(units(f[3]));
					r.writeShort(units(f[4]));
				} else if (f[0].equals("path")) {
					p.writeShort(units(f[1]));
					p.writeShort(units(f[2]));
					for (int i = 3; i < 8; i++) {
						p.writeShort(Integer.parseInt(f[i]));
					}
					continue;
				} else {
					continue;
				}
				count++;
			}
			// Four zero bytes, then the record count as a big-endian u16.
			script.write(new byte[] { 0, 0, 0, 0, (byte) (count >> 8), (byte) count });
			script.write(records.toByteArray());
			return n;
		}

		static int units(String tiles) {
			// 1.5 tiles give 384 units. writeShort keeps 16 bits, so positions must stay below 256
			// tiles.
			return (int) Math.round(Double.parseDouble(tiles) * 256);
		}

		/**
		 * The legend of the grids: tile, overlay (-1 none) and meta of one cell.
		 * '#' wall, '.' road at the piece's level, '1'..'4' road at that level, 'o' hole,
		 * 'k' kerb, 'A' 'B' 'C' ramps rising north from level 1, 2, 3 to the next, 'a' 'b' 'c'
		 * the same rising south, 'r' 'n' 'L' 'J' walls in the north-west, north-east,
		 * south-west and south-east half of a cell at the piece's level.
		 */
		static int[] cell(char c, int level) {
			if (c >= '1' && c <= '4') {
				level = c - '0';
				c = '.';
			}
			// Level 1..4 ground tiles are 35..32.
			int ground = 36 - level;
			switch (c) {
				case '#':
					return new int[] { 33, 0, 5 };
				case '.':
					return new int[] { ground, -1, level };
				case 'o':
					return new int[] { ground, 99, 0 };
				case 'k':
					return new int[] { 33, 104, 5 };
				case 'r':
				case 'n':
				case 'L':
				case 'J':
				{
					int rotation = "LrnJ".indexOf(c);
					// Levels 1..4 keep the meta in 42..57: 'n' at level 2 is 48.
					return new int[] { ground, 10 + rotation, 42 + (level - 1) * 4 + rotation };
				}
				default:
				{
					// low is computed before the check but used only after it. 'A' (low 1,
					// direction 0) gives tile 60 and meta 6; 'c' gives tile 38 and meta 32.
					int low = "ABCabc".indexOf(c) % 3 + 1, direction = "ABCabc".indexOf(c) < 3 ? 0 : 2;
					if ("ABCabc".indexOf(c) < 0) {
						throw new IllegalStateException("no cell '" + c + "'");
					}
					return new int[] { 36 + (3 - low) * 12 + direction, -1, 6 + (low - 1) * 12 + direction };
				}
			}
		}
	}
}
