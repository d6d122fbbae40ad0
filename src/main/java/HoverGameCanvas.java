/*
 * Runs a tile-based hover game on a wrapping map. startLevel builds the map from stored level
 * pieces, and on stage 0 also an endlessly extended track ring. Each updateGame call then advances
 * one tick of input, opponent steering, physics, pickups, blasts and track generation, and
 * renderFrame draws the scrolled map, sprites, effects and heads-up display. All state sits in
 * public fields shared by these methods, with world positions in 1/256 of a tile and one tile 16
 * pixels wide on screen. startLevel must run before the first updateGame or renderFrame, since it
 * sizes the map, tile layers and buffers and loads the images. Key events are latched by
 * setKeyState and handed to midlet.keyPressed by flushKeys, which then requests a repaint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class HoverGameCanvas extends Canvas {

    /**
     * One generator shared by every caller of randomInt. Because it is static, all canvases draw
     * from the same sequence.
     */
    public static Random random = new Random();
    public HoverTestMIDlet midlet;
    /**
     * The level mode that startLevel and most of updateGame branch on (0 to 3). -1 is the value
     * clearLevelResources leaves behind. Stage 0 uses a 64x64 map with the procedural track, and
     * the other stages use 96x64.
     */
    public int stage = -1;
    /**
     * Map size in tiles. World coordinates are in 1/256 tile, so the world wraps at mapWidth << 8
     * and mapHeight << 8, and every distance test in this class folds differences into half of
     * that.
     */
    public int mapWidth, mapHeight;
    /**
     * The off-screen copy of the visible tiles, 192x208 pixels, which is 12 columns by 13 rows of
     * 16-pixel tiles. renderFrame swaps it with prevMapImage whenever the view crosses a tile
     * boundary.
     */
    public Image mapImage;
    public Image prevMapImage;
    /**
     * One byte per tile of the map buffer (12 x 13 = 156), row-major with 12 per row. A value of 1
     * means the cell still has to be drawn from the tile layers.
     */
    public byte[] dirtyFlags;
    /**
     * Five frames per object kind, indexed kind * 5 + frame, where frame is the tilt picked in
     * renderFrame. startLevel decodes only frame 0 for each kind and stores that same object in
     * frames 1 to 4.
     */
    public SpriteImage[] spriteFrames = new SpriteImage[10];
    /**
     * One sheet per entity kind, also indexed by powerupType for the power-up icon and by 8 for
     * the ammo icon. Sheet layout (columns, rows) comes from spriteStats.
     */
    public SpriteImage[] objectSprites = new SpriteImage[13];
    public SpriteImage digitSprite;
    public Image digitImage;
    /**
     * While true, updateCamera and the aim update jump straight to their targets instead of
     * easing. startLevel sets it and updateGame clears it at the end of each tick.
     */
    public boolean firstFrame;
    /**
     * Camera position at the previous renderFrame, used to detect tile-boundary crossings. A
     * prevCamX of -1000 makes renderFrame mark the whole buffer dirty instead of reusing the old
     * one.
     */
    public int prevCamX, prevCamY;
    /**
     * Camera centre in world units. It eases toward a point ahead of the player and is shifted
     * together with the player when the player wraps across the map edge.
     */
    public int camX, camY;
    /**
     * View origin, in world units, of the previous buffer rebuild. It is compared per cell to skip
     * redrawing unchanged tiles, and -32000 disables that comparison.
     */
    public int lastOffsetX, lastOffsetY;
    /**
     * Sixteen tile sheets. A tile byte selects sheet byte >> 4 and, inside it, a 16-pixel cell at
     * column byte & 3 and row (byte & 15) >> 2.
     */
    public Image[] tileImages = new Image[16];
    /**
     * Two rings of 64 track segments with 8 ints each: x, y, half width, ground tile type, level,
     * the overlay types for the two sides, and heading in degrees. Ring 1 holds the branch while a
     * fork is active.
     */
    public int[][] trackPath;
    /**
     * Object positions in world units (1/256 tile). Slot 0 is the player and slots 1 to 4 are
     * opponents.
     */
    public int[] objX = new int[5];
    public int[] objY = new int[5];
    /**
     * Velocities in a finer scale. Each tick adds velocity * 7 >> 13 to the position, so a
     * velocity of 8192 moves 7 world units.
     */
    public int[] objVelX = new int[5];
    public int[] objVelY = new int[5];
    /**
     * Vertical speed of an airborne object, added to every corner height each tick and reduced by
     * 2 each tick as gravity.
     */
    public int[] objVelZ = new int[5];
    /**
     * 36 entity records of 7 ints: kind (-1 empty), x, y, age (0 means resting), x and y velocity,
     * and a countdown or blast size. Slots 8 to 15 hold spawned items, 16 to 23 the markers kept
     * near the player, and 24 to 35 the explosion effects.
     */
    public int[] entities = new int[252];
    /**
     * Heading in degrees. updateGame keeps it in -180..180, and movement uses (sin, -cos) as the
     * forward direction.
     */
    public short[] objHeading = new short[5];
    /**
     * Accumulated damage. applyDamage destroys the object once this passes its mass-scaled cap.
     */
    public short[] objDamage = new short[5];
    /**
     * Four values per object, indexed c + (obj << 2). Bit 1 of c picks the front or back end and
     * bit 0 picks the side. The same layout is used by objGroundHeight, objContact and objTexture.
     */
    public short[] objCornerHeight = new short[20];
    /**
     * For each stage 0 map cell, the value of tick when the track generator or placePiece last
     * stamped it. A cell is only restamped after more than 12 ticks, which stops a new segment
     * from overwriting fresh road.
     */
    public short[] tileStamps;
    /**
     * -1 marks an empty slot. The low nibble is the object kind, which indexes objectStats by 8
     * and spriteFrames by 5. The bits above it are passed on to drawClipped.
     */
    public byte[] objState = new byte[5];
    /**
     * 1 while the object is in the air. Airborne objects turn slower, use fixed friction and
     * follow objVelZ instead of the ground.
     */
    public byte[] objAirborne = new byte[5];
    /**
     * Three map layers of mapWidth * mapHeight bytes. tileTypes is the base tile, tileOverlay is
     * drawn over it (-1 means none), and tileMeta is the height code read by updateGroundHeights.
     */
    public byte[] tileTypes, tileOverlay, tileMeta;
    /**
     * Maps control slots to indexes into midlet.keyPressed. 0 and 1 steer left, 2 and 3 steer
     * right, 4 and 5 fire, 6 and 7 brake, and 9 toggles cheat entry.
     */
    public byte[] keyCodes;
    /**
     * Points on stages 0 and 3. Stages 1 and 2 start it at 65536 and take one off each tick, and
     * formatTime turns that into elapsed minutes and seconds.
     */
    public int score;
    /**
     * Where the player is put back after falling off the map. On stage 1 it is fixed each tick,
     * and on other stages it is sampled while the player stands steadily.
     */
    public int checkpointX, checkpointY;
    /**
     * Ticks since the last track level change or piece placement. Level changes need it above 3
     * and piece placement above 6. A placed piece sets it negative to add a delay.
     */
    public int spawnTimer;
    /**
     * Count of track segments generated. Lap boundaries are defined on it as (lap + 1) * 40 + lap
     * * lap - 32, so lap 0 ends at 8, lap 1 at 49 and lap 2 at 92.
     */
    public short tick;
    /**
     * The tick at which the current fork began, or -1 when there is no fork. While it is set, both
     * trackPath rings are extended and checkpoint tests consider both.
     */
    public short forkStartTick;
    public short lapCount;
    /**
     * Clock in ticks at 12 per second. The display divides by 12 and rounds up, and most pulsing
     * colours and blinks derive their phase from it.
     */
    public short timeRemaining;
    public byte ammo;
    /**
     * Active power-up kind. renderFrame and updateGame test kinds 7, 9 and 12, and stage 2 uses
     * kind 2 as a counter that never runs down on its own.
     */
    public byte powerupType;
    /**
     * Power-up ticks left, counted down once per tick unless powerupType is 2. While it is
     * non-zero the power-up kind is in effect.
     */
    public byte powerupTimer;
    /**
     * Ring index of the segment the player must cross next on stage 0. The generator keeps
     * trackIndex about 8 segments ahead of it.
     */
    public byte nextCheckpoint;
    /**
     * trackIndex is the newest generated segment in the ring, difficulty runs 0 to 2, and
     * spawnIndex cycles 0 to 11 over the effect slots 24 to 35.
     */
    public byte trackIndex, difficulty, spawnIndex;
    /**
     * Set to 1 once any cheat code is accepted. renderFrame then hides the best-score line on
     * stage 0.
     */
    public byte cheatUsed;
    /**
     * Cached sinFixed and cosFixed of each heading, where 1024 stands for 1.0. They must be
     * refreshed whenever objHeading changes, because movement, corners and aiming all read them.
     */
    public int[] objSin = new int[5];
    public int[] objCos = new int[5];
    /**
     * Per-corner wall push, 128 when the ground under the corner is more than 128 above it.
     * checkCollision can raise it with a force value, and the push is applied to velocity and
     * heading later in the tick.
     */
    public int[] objContact = new int[20];
    /**
     * Ground height under each corner from updateGroundHeights. Height levels are 256 apart, holes
     * are -1024 and blocking ground is 2048.
     */
    public short[] objGroundHeight = new short[20];
    /**
     * Per-corner surface index into colorTable. colorTable[t] adds to friction and colorTable[t +
     * 5] is the thruster particle colour.
     */
    public byte[] objTexture = new byte[20];
    /**
     * Per-object controls set each tick, each 0 or 1. Brake 1 means no thrust and a faster turn
     * rate.
     */
    public byte[] objSteerLeft = new byte[5];
    public byte[] objSteerRight = new byte[5];
    public byte[] objBrake = new byte[5];
    /**
     * Candidate aim point and its score for the current tick. checkTarget keeps the lowest score,
     * and bestDist starts at 16777215 so the first candidate in range wins.
     */
    public int targetX, targetY, bestDist;
    /**
     * The eased aim point used for firing and for the cursor.
     */
    public int aimX, aimY;
    /**
     * The last digits typed during cheat entry, kept to at most nine digits.
     */
    public int cheatBuffer;
    /**
     * hasTarget is true when checkTarget found a candidate this tick. aimLocked is true when the
     * eased aim is within one tile of it on both axes.
     */
    public boolean hasTarget, aimLocked;
    /**
     * lockedPiece is the piece the generator is steering toward (-1 for none). The other three are
     * the heading, half width and level the track must reach before that piece is placed.
     */
    public int lockedPiece, pieceHeading, pieceWidth, pieceLevel;
    /**
     * Half laps on stage 1, raised each time the player enters the opposite map quadrant. Odd
     * values show the line drawn at the quadrant border.
     */
    public int checkpointCount;
    /**
     * Ticks spent with the player destroyed or out of time.
     */
    public int idleTicks;
    public Player musicPlayer;
    public boolean cheatMode;
    /**
     * 60 ints. Entry t is a surface friction term and entry t + 5 a particle colour, where
     * 16711935 means no particles.
     */
    public int[] colorTable;
    /**
     * Five bytes per tile type: a triangle split mode, two surface indexes for the halves, a flag
     * that the base tile must be drawn under this overlay, and the type after a quarter turn.
     */
    public byte[] tileTransition;
    /**
     * The meta code after a quarter turn, used to rotate height codes when a piece is turned.
     */
    public byte[] tileSuccessor;
    /**
     * objectStats holds eight ints per object kind: half width, half length, mass, and the byte
     * size of the kind's frame-0 sprite. spriteStats holds five per entity kind: collision width
     * and height, sheet columns and rows, and sheet byte size.
     */
    public int[] objectStats, spriteStats;
    /**
     * Edge tables for the three overlay families carveTrack smooths. The A tables hold two bytes
     * per neighbour mask, an overlay tile and a diagonal height index or -1. The B tables hold one
     * overlay tile per diagonal corner.
     */
    public byte[] roadEdgeA, roadEdgeB;
    public byte[] kerbEdgeA, kerbEdgeB;
    public byte[] gravelEdgeA, gravelEdgeB;
    /**
     * Ramp pieces for level changes. cornerMasksA and cornerMasksB hold, per shape and per rising
     * or falling side, the neighbour pattern to match, and cornerOffsets holds the ramp direction
     * for that shape.
     */
    public byte[] cornerOffsets;
    public byte[] cornerMasksA, cornerMasksB;
    /**
     * Read cursor into scriptData, advanced by the readScript methods.
     */
    public int scriptPos;
    public byte[] scriptData;
    /**
     * formatTime writes its characters into textBuffer and the count into textLength.
     */
    public int textLength;
    public char[] textBuffer = new char[10];
    /**
     * Per-key state for the 19 control indexes. keyUp is true after a release, and keyPressedEdge
     * latches a press until flushKeys consumes it.
     */
    public boolean[] keyUp, keyPressedEdge;

    /**
     * Little-endian: the low byte goes first. ByteArrayOutputStream.write(int) keeps only the low
     * 8 bits, so no masking is needed.
     */
    public final void writeShort(ByteArrayOutputStream stream, int value) {
        stream.write(value);
        stream.write(value >> 8);
    }

    /**
     * Four bytes, low 16 bits first, matching readInt.
     */
    public final void writeInt(ByteArrayOutputStream stream, int value) {
        writeShort(stream, value);
        writeShort(stream, value >> 16);
    }

    /**
     * Length prefix as a 4-byte int, then each element, which is the layout readShortArray
     * expects.
     */
    public final void writeShortArray(ByteArrayOutputStream stream, short[] values) {
        writeInt(stream, values.length);
        for (int i = 0; i < values.length; i++) {
            writeShort(stream, values[i]);
        }
    }

    public final void writeIntArray(ByteArrayOutputStream stream, int[] values) {
        writeInt(stream, values.length);
        for (int i = 0; i < values.length; i++) {
            writeInt(stream, values[i]);
        }
    }

    /**
     * The write order here is the format loadState reads back, so any field added or moved must
     * change both methods identically. Any exception stops writing and leaves the stream partly
     * filled.
     */
    public final void saveState(ByteArrayOutputStream stream) {
        try {
            writeIntArray(stream, trackPath[0]);
            writeIntArray(stream, trackPath[1]);

            writeIntArray(stream, objX);
            writeIntArray(stream, objY);
            writeIntArray(stream, objVelX);
            writeIntArray(stream, objVelY);
            writeIntArray(stream, objVelZ);
            writeIntArray(stream, entities);
            writeShortArray(stream, objHeading);
            writeShortArray(stream, objDamage);
            writeShortArray(stream, objCornerHeight);
            writeShortArray(stream, tileStamps);
            stream.write(objState);
            stream.write(objAirborne);

            // A flag byte tells loadState whether the three 4096-byte layers follow. Only a 64x64
            // map (stage 0) is stored, and other stages write 0.
            if (tileTypes == null || tileTypes.length != 64 * 64) {
                stream.write(0);
            } else {
                stream.write(1);
                stream.write(tileTypes);
                stream.write(tileOverlay);
                stream.write(tileMeta);
            }

            writeInt(stream, score);
            writeInt(stream, checkpointX);
            writeInt(stream, checkpointY);
            writeInt(stream, spawnTimer);
            writeShort(stream, tick);
            writeShort(stream, forkStartTick);
            writeShort(stream, lapCount);
            writeShort(stream, timeRemaining);
            stream.write(ammo);
            stream.write(powerupType);
            stream.write(powerupTimer);
            stream.write(nextCheckpoint);
            stream.write(trackIndex);
            stream.write(difficulty);
            stream.write(spawnIndex);
        } catch (Exception exception) {
        }
    }

    /**
     * ByteArrayInputStream.read returns -1 at the end of the stream, which the mask turns into
     * 255. A truncated stream therefore gives 0xFFFF values instead of failing.
     */
    public final short readShort(ByteArrayInputStream stream) {
        return (short) ((stream.read() & 0xff) | ((stream.read() & 0xff) << 8));
    }

    /**
     * Each half is masked to 16 bits so the sign of the low short cannot spread into the high
     * half.
     */
    public final int readInt(ByteArrayInputStream stream) {
        return (readShort(stream) & 0xffff) | ((readShort(stream) & 0xffff) << 16);
    }

    public final short[] readShortArray(ByteArrayInputStream stream) {
        // The array is sized from the stored length prefix. A negative length throws here and is
        // swallowed by loadState's catch.
        short[] values = new short[readInt(stream)];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort(stream);
        }
        return values;
    }

    public final int[] readIntArray(ByteArrayInputStream stream) {
        int[] values = new int[readInt(stream)];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt(stream);
        }
        return values;
    }

    /**
     * Replaces the object and track arrays with new ones of the stored sizes. objState and
     * objAirborne are filled in place, and the map layers are replaced only when the flag byte is
     * 1. Any exception stops reading, leaving later fields as they were.
     */
    public final void loadState(ByteArrayInputStream stream) {
        try {
            trackPath[0] = readIntArray(stream);
            trackPath[1] = readIntArray(stream);

            objX = readIntArray(stream);
            objY = readIntArray(stream);
            objVelX = readIntArray(stream);
            objVelY = readIntArray(stream);
            objVelZ = readIntArray(stream);
            entities = readIntArray(stream);
            objHeading = readShortArray(stream);
            objDamage = readShortArray(stream);
            objCornerHeight = readShortArray(stream);
            tileStamps = readShortArray(stream);
            stream.read(objState);
            stream.read(objAirborne);

            // With flag 0 the existing tile layers stay, so startLevel keeps whatever map is in
            // memory.
            if (stream.read() == 1) {
                tileTypes = new byte[64 * 64];
                stream.read(tileTypes);
                tileOverlay = new byte[64 * 64];
                stream.read(tileOverlay);
                tileMeta = new byte[64 * 64];
                stream.read(tileMeta);
            }

            score = readInt(stream);
            checkpointX = readInt(stream);
            checkpointY = readInt(stream);
            spawnTimer = readInt(stream);
            tick = readShort(stream);
            forkStartTick = readShort(stream);
            lapCount = readShort(stream);
            timeRemaining = readShort(stream);
            ammo = (byte) stream.read();
            powerupType = (byte) stream.read();
            powerupTimer = (byte) stream.read();
            nextCheckpoint = (byte) stream.read();
            trackIndex = (byte) stream.read();
            difficulty = (byte) stream.read();
            spawnIndex = (byte) stream.read();
        } catch (Exception exception) {
        }
    }

    /**
     * Loads the fixed data tables from the midlet's resource block by offset and length, then the
     * object sprite sheets. The trackPath rings and tileStamps are sized for a 64x64 map of 64
     * segments.
     */
    public HoverGameCanvas(HoverTestMIDlet midlet) {
        this.midlet = midlet;
        // 19 slots, covering the 17 indexes setKeyState assigns.
        keyUp = new boolean[19];
        keyPressedEdge = new boolean[19];

        trackPath = new int[2][];
        // 64 segments of 8 ints per ring, the ring size updateGame wraps indexes by.
        trackPath[0] = new int[64 * 8];
        trackPath[1] = new int[64 * 8];
        tileStamps = new short[64 * 64];

        colorTable = midlet.readInts(11002, 60);
        tileTransition = midlet.readBytes(11062, 925);
        tileSuccessor = midlet.readBytes(12729, 58);
        objectStats = midlet.readInts(11987, 64);
        spriteStats = midlet.readInts(12051, 260);
        roadEdgeA = midlet.readBytes(12567, 30);
        roadEdgeB = midlet.readBytes(12597, 4);
        kerbEdgeA = midlet.readBytes(12601, 30);
        kerbEdgeB = midlet.readBytes(12631, 4);
        gravelEdgeA = midlet.readBytes(12635, 30);
        gravelEdgeB = midlet.readBytes(12665, 4);
        cornerOffsets = midlet.readBytes(12669, 12);
        cornerMasksA = midlet.readBytes(12681, 24);
        cornerMasksB = midlet.readBytes(12705, 24);

        // The object sprite sheets lie back to back from this offset. Each is as long as its
        // spriteStats[kind * 5 + 4], so the offset advances by each sheet's size in turn.
        int rid = 0x1A00;
        for (int i = 0; i < objectSprites.length; i++) {
            objectSprites[i] = new SpriteImage(midlet, rid, spriteStats[i * 5 + 4]);
            rid += spriteStats[i * 5 + 4];
        }
    }

    /**
     * Turns a tile type count quarter turns by following the rotation entry in tileTransition. -1
     * (no overlay) stays -1. Example: count 2 follows the chain twice, and count 0 returns the
     * type unchanged.
     */
    public final byte advanceTile(byte type, int count) {
        while (true) {
            if (count == 0 || type == -1) return type;
            type = tileTransition[(type & 255) * 5 + 4];
            --count;
        }
    }

    /**
     * Turns a height code count quarter turns through tileSuccessor. Unlike advanceTile there is
     * no -1 stop, so callers must skip -1 codes themselves, as placePiece does.
     */
    public final byte advanceTileSuccessor(byte type, int count) {
        while (true) {
            if (count == 0) return type;
            type = tileSuccessor[type & 255];
            --count;
        }
    }

    /**
     * Stamps level piece `index` into the three tile layers at tile (startX, startY), turned by
     * `rotation` quarter turns. It then runs the piece's placement script and, on stage 0, appends
     * the piece's path points to trackPath[0]. A pieceTable record is 16 ints per piece.
     */
    public final void placePiece(int index, int startX, int startY, int rotation) {
        // Piece size in tiles. Each stored layer holds outWidth * outHeight bytes, row-major.
        int outWidth = midlet.pieceTable[index * 16 + 6];
        int outHeight = midlet.pieceTable[index * 16 + 7];
        // Total quarter turns: the requested rotation plus the piece's own base rotation, wrapped
        // to 0..3 (the + binds before the &).
        int step = rotation + midlet.pieceTable[index * 16 + 15] & 3;
        // Unit steps for the turn. Step 0 gives (0, -1), 1 gives (1, 0), 2 gives (0, 1) and 3
        // gives (-1, 0). Every rotated coordinate below is built from these two values.
        int stepX = (step & 1) * (1 - (step & 2));
        int stepY = (1 - (step & 1)) * ((step & 2) - 1);
        // The piece's anchor offset (fields 8 and 9) is rotated and added. Adding mapWidth and
        // mapHeight keeps the later % results non-negative for cells to the left of or above the
        // origin.
        startX += mapWidth + midlet.pieceTable[index * 16 + 8] * stepY + midlet.pieceTable[index * 16 + 9] * stepX;
        startY += mapHeight + midlet.pieceTable[index * 16 + 9] * stepY - midlet.pieceTable[index * 16 + 8] * stepX;
        byte[] layer;
        // Field 1 of -1 means the piece has no base layer, so the tile types already on the map
        // stay.
        if (midlet.pieceTable[index * 16 + 1] != -1) {
            layer = midlet.readBytes(midlet.pieceTable[index * 16 + 0], midlet.pieceTable[index * 16 + 1]);
            for (int y = 0; y < outHeight; y++) {
                for (int x = 0; x < outWidth; x++) {
                    byte val = layer[x + y * outWidth];
                    // Stored types 136 to 138 are rerolled uniformly within that range, the same
                    // range the track stamper uses.
                    if ((val & 255) >= 136 && (val & 255) <= 138) {
                        val = (byte) (136 + randomInt(3));
                    }
                    // Local cell (x, y) lands at row startY + x*stepX - y*stepY and column startX
                    // - y*stepX - x*stepY. With step 0 that is (startY + y, startX + x), so an
                    // unturned piece is copied as stored.
                    tileTypes[(startY + x * stepX - y * stepY) % mapHeight * mapWidth + (startX - y * stepX - x * stepY) % mapWidth] = advanceTile(val, step);
                }
            }
        }
        layer = midlet.readBytes(midlet.pieceTable[index * 16 + 2], midlet.pieceTable[index * 16 + 3]);
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                byte val = layer[x + y * outWidth];
                // Overlay values 0 to 2 are rerolled within 0..2. The lower bound always holds
                // after & 255.
                if ((val & 255) >= 0 && (val & 255) <= 2) {
                    val = (byte) randomInt(3);
                }
                tileOverlay[(startY + x * stepX - y * stepY) % mapHeight * mapWidth + (startX - y * stepX - x * stepY) % mapWidth] = advanceTile(val, step);
            }
        }
        layer = midlet.readBytes(midlet.pieceTable[index * 16 + 4], midlet.pieceTable[index * 16 + 5]);
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                // -1 in the height layer leaves the map's existing height code.
                if (layer[x + y * outWidth] != -1) {
                    tileMeta[(startY + x * stepX - y * stepY) % mapHeight * mapWidth + (startX - y * stepX - x * stepY) % mapWidth] = advanceTileSuccessor(layer[x + y * outWidth], step);
                }
            }
        }
        // A piece runs a script when field 10 is not -1. Piece 1 instead takes its script from a
        // 24-int offset table by stage, at pair (stage * 2 - 2, stage * 2 - 1). startLevel places
        // piece 1 only when stage is not 0, so that index stays in range.
        if (midlet.pieceTable[index * 16 + 10] != -1 || index == 1) {
            if (index == 1) {
                int[] offsets = midlet.readInts(0x4A90, 24);
                // The 4-byte offset and length adjustments skip the first four bytes of the script
                // data.
                scriptData = midlet.readBytes(offsets[(stage << 1) - 2] + 4, offsets[(stage << 1) - 1] - 4);
            } else {
                scriptData = midlet.readBytes(midlet.pieceTable[index * 16 + 10] + 4, midlet.pieceTable[index * 16 + 11] - 4);
            }
            // Script records are big-endian: a count, then one record per entry starting with a
            // signed kind byte.
            scriptPos = 0;
            int count = readScriptShort();
            for (int i = 0; i < count; i++) {
                byte kind = readScriptSignedByte();
                // Kind 0 places the player and also sets the respawn point there. Its kind is 1 on
                // stage 0 at difficulty 2 and on stage 2, and 0 otherwise.
                if (kind == 0) {
                    short x = readScriptSignedShort();
                    short y = readScriptSignedShort();
                    // Script offsets are in world units, turned like the tiles and added to the
                    // anchor in world units, then wrapped by the world size.
                    objX[0] = (startX * 256 - y * stepX - x * stepY) % (mapWidth * 256);
                    objY[0] = (startY * 256 + x * stepX - y * stepY) % (mapHeight * 256);
                    checkpointX = objX[0];
                    checkpointY = objY[0];
                    // Headings gain 90 degrees per quarter turn so they stay aligned with the
                    // turned tiles.
                    objHeading[0] = (short) (readScriptSignedShort() + 90 * step);
                    objState[0] = (byte) ((stage == 0 && difficulty == 2 || stage == 2 ? 1 : 0) | randomInt(1) << 4);
                    continue;
                }
                // Kind 1 places an opponent in the given slot. On stage 0, slots above the
                // difficulty are skipped by jumping over the record's remaining 8 bytes (state, x,
                // y, heading and one trailing byte), so difficulty 0 keeps only slot 0 of these
                // records.
                if (kind == 1) {
                    int slot = readScriptByte();
                    if (stage == 0 && slot > difficulty) {
                        scriptPos += 8;
                        continue;
                    }
                    objState[slot] = (byte) (readScriptByte() | randomInt(1) << 4);
                    short x = readScriptSignedShort();
                    short y = readScriptSignedShort();
                    objX[slot] = (startX * 256 - y * stepX - x * stepY) % (mapWidth * 256);
                    objY[slot] = (startY * 256 + x * stepX - y * stepY) % (mapHeight * 256);
                    objHeading[slot] = (short) (readScriptSignedShort() + 90 * step);
                    // The trailing byte is read only to advance the cursor.
                    readScriptSignedByte();
                    continue;
                }
                // Any other kind fills an entity record. The slot byte is 1-based, so 1 means
                // entity slot 0.
                int slot = readScriptByte() - 1;
                entities[slot * 7 + 0] = readScriptByte();
                short x = readScriptSignedShort();
                short y = readScriptSignedShort();
                entities[slot * 7 + 1] = (startX * 256 - y * stepX - x * stepY) % (mapWidth * 256);
                entities[slot * 7 + 2] = (startY * 256 + x * stepX - y * stepY) % (mapHeight * 256);
            }
        }
        // Only stage 0 keeps a track ring and tile stamps, so other stages stop after the script.
        if (stage != 0) {
            return;
        }
        // Path points are 7 shorts, 14 bytes each, and field 13 is their total byte length.
        int numPoints = midlet.pieceTable[index * 16 + 13] / 14;
        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {
                // Stamping the current tick shields the piece's cells from the track stamper for
                // the next 12 ticks.
                tileStamps[(startY + x * stepX - y * stepY) % mapHeight * mapWidth + (startX - y * stepX - x * stepY) % mapWidth] = tick;
            }
        }
        // The heading recorded in the ring is the requested rotation without the piece's base
        // rotation. The +4 keeps the subtraction non-negative before & 3.
        int adjustedStep = step + 4 - midlet.pieceTable[index * 16 + 15] & 3;
        short[] points = midlet.readShorts(midlet.pieceTable[index * 16 + 12], midlet.pieceTable[index * 16 + 13]);
        for (int p = 0; p < numPoints; p++) {
            // The first point overwrites the current segment, and each later point opens a new
            // ring slot and advances tick, keeping tick and trackIndex in step.
            if (p != 0) {
                ++tick;
                trackIndex = (byte) ((trackIndex + 1) % 64);
            }
            short x = points[p * 7 + 0];
            short y = points[p * 7 + 1];
            // Point offsets are turned and wrapped like the script positions. Fields 2 to 6 (half
            // width, ground type, level and the two overlays) are copied unchanged.
            trackPath[0][trackIndex * 8 + 0] = (startX * 256 - y * stepX - x * stepY) % (mapWidth * 256);
            trackPath[0][trackIndex * 8 + 1] = (startY * 256 + x * stepX - y * stepY) % (mapHeight * 256);
            trackPath[0][trackIndex * 8 + 2] = points[p * 7 + 2];
            trackPath[0][trackIndex * 8 + 3] = points[p * 7 + 3];
            trackPath[0][trackIndex * 8 + 4] = points[p * 7 + 4];
            trackPath[0][trackIndex * 8 + 5] = points[p * 7 + 5];
            trackPath[0][trackIndex * 8 + 6] = points[p * 7 + 6];
            trackPath[0][trackIndex * 8 + 7] = adjustedStep * 90;
        }
    }

    /**
     * Unsigned byte from the script. There is no bounds check, so a record count larger than the
     * data throws ArrayIndexOutOfBoundsException.
     */
    public final int readScriptByte() {
        return scriptData[scriptPos++] & 255;
    }

    public final byte readScriptSignedByte() {
        return (byte) readScriptByte();
    }

    /**
     * Big-endian, high byte first. This differs from the little-endian save format above.
     */
    public final int readScriptShort() {
        return (scriptData[scriptPos++] & 255) << 8 | scriptData[scriptPos++] & 255;
    }

    public final short readScriptSignedShort() {
        return (short) readScriptShort();
    }

    /**
     * Builds or resumes a level for the current stage, resets per-level state, positions the
     * camera, and on the first start loads every image. The midlet.waitFrame calls with rising
     * arguments run only while the tile images are still missing.
     */
    public final void startLevel() {
        int freshMap = 0;
        if (tileImages[0] == null) {
            midlet.waitFrame(0);
        }

        if (stage == 0) {
            mapWidth = 64;
            mapHeight = 64;
        } else {
            mapWidth = 96;
            mapHeight = 64;
        }

        // On stage 0 an existing map (for example one restored by loadState) is kept. Every other
        // stage always gets a fresh map.
        if (tileTypes == null || stage != 0) {
            freshMap = 1;
            if (stage == 0) {
                // A fresh stage 0 map starts with no fork and with the player's first checkpoint
                // at segment 0.
                forkStartTick = -1;
                nextCheckpoint = 0;
            }

            tileTypes = new byte[mapWidth * mapHeight];
            tileOverlay = new byte[mapWidth * mapHeight];
            tileMeta = new byte[mapWidth * mapHeight];

            // Blank ground everywhere: base type 33, a random overlay 0 to 2, and height code 5.
            // Code 5 gives ground height 2048, above every level height, so the track has to be
            // stamped before anything can drive there.
            for (int t = 0; t < mapWidth * mapHeight; ++t) {
                tileTypes[t] = (byte) (33 + randomInt(1));
                tileOverlay[t] = (byte) randomInt(3);
                tileMeta[t] = 5;

                if (stage == 0) {
                    // -16 lets cells pass the more-than-12-ticks stamp test from tick 0.
                    tileStamps[t] = -16;
                }
            }

            int e;
            // Clears all 36 entity slots and sets their age to 0.
            for (e = 0; e < 36; ++e) {
                entities[e * 7 + 0] = -1;
                entities[e * 7 + 3] = 0;
            }

            for (e = 0; e < 5; ++e) {
                objDamage[e] = 0;
                objVelX[e] = 0;
                objVelY[e] = 0;
                objAirborne[e] = 0;
                // -1 marks an object slot as empty. The script run by placePiece fills the slots
                // it uses.
                objState[e] = -1;
            }

            // The ring restarts at slot 0, and placePiece appends the first piece's points from
            // there.
            trackIndex = 0;
            tick = 0;
            // Piece 0 starts stage 0 and piece 1 starts every other stage, both at the map origin
            // without turning.
            placePiece(stage == 0 ? 0 : 1, 0, 0, 0);
            if (tileImages[0] == null) {
                midlet.waitFrame(10);
            }

            powerupTimer = 0;
            lapCount = 0;
            switch (stage) {
                case 0:
                    // 13 seconds plus 5 more per step below difficulty 2. Difficulty 0 gives 156 +
                    // 120 = 276 ticks, which is 23 seconds.
                    timeRemaining = (short) (13 * 12 + (2 - difficulty) * 5 * 12);
                    // 24 shots at difficulty 0, 20 at 1 and 16 at 2.
                    ammo = (byte) (24 - 4 * difficulty);
                    cheatUsed = 0;
                    score = 0;
                    spawnTimer = 0;
                    break;
                case 1:
                    // Stage 1 has no time limit, and its score counts down from 65536 as an
                    // elapsed-time clock.
                    timeRemaining = Short.MAX_VALUE;
                    checkpointCount = 0;
                    ammo = 12;
                    score = 65536;

                    int i;
                    for (i = 0; i < 5; ++i) {
                        // Five random pieces from 2 to 11, each at the tile packed into its field
                        // 14 (low byte x, high byte y). Repeats are possible and simply stamp the
                        // same spot again.
                        int spot = 2 + randomInt(10);
                        placePiece(spot, midlet.pieceTable[spot * 16 + 14] & 255, midlet.pieceTable[spot * 16 + 14] >> 8, 0);
                    }
                    break;
                case 2:
                    timeRemaining = 360;
                    powerupType = 2;
                    powerupTimer = 99;
                    ammo = 48;
                    score = 65536;

                    for (i = 0; i < 2; ++i) {
                        int spot = 2 + randomInt(10);
                        placePiece(spot, midlet.pieceTable[spot * 16 + 14] & 255, midlet.pieceTable[spot * 16 + 14] >> 8, 0);
                    }

                    // Pieces 12 to 15 are always added on stage 2, after two random ones.
                    for (i = 12; i <= 15; ++i) {
                        placePiece(i, midlet.pieceTable[i * 16 + 14] & 255, midlet.pieceTable[i * 16 + 14] >> 8, 0);
                    }
                    break;
                case 3:
                    // 90 seconds of ticks on stage 3.
                    timeRemaining = 90 * 12;
                    ammo = 36;
                    score = 0;
                    break;
            }

        }

        // Rebuilds cached trigonometry and the per-corner heights for every live object, and snaps
        // each corner to its ground height so nothing starts airborne or sliding.
        for (int o = 0; o < 5; o++) {
            if (objState[o] != -1) {
                objSin[o] = sinFixed(objHeading[o]);
                objCos[o] = cosFixed(objHeading[o]);

                updateGroundHeights(o);

                for (int g = 0; g < 4; g++) {
                    objCornerHeight[g + (o << 2)] = objGroundHeight[g + (o << 2)];
                }
            }
        }

        cheatMode = false;
        firstFrame = true;
        lockedPiece = -1;
        idleTicks = 0;
        if (tileImages[0] == null) {
            midlet.waitFrame(40);
        }

        // firstFrame is still true here, so the camera snaps to its lead point.
        updateCamera();
        if (tileImages[0] == null) {
            midlet.waitFrame(60);
        }

        // The two map buffers are made once and kept across levels. Only clearLevelResources
        // releases them.
        if (mapImage == null) {
            mapImage = midlet.createBlankImage(192, 208, 0);
            prevMapImage = midlet.createBlankImage(192, 208, 0);
            System.gc();
        }

        if (tileImages[0] == null) {
            midlet.waitFrame(80);

            try {
                // The /r2 resource starts with 16 big-endian sizes. Each non-zero size is followed
                // by one tile sheet's bytes. Each sheet's bytes are put in midlet.resources[1]
                // before the loadImage or SpriteImage call that uses them.
                DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream("/r2"));
                midlet.waitFrame(300);
                int[] sizes = new int[16];

                int i;
                for (i = 0; i < 16; ++i) {
                    sizes[i] = ((inputStream.read() & 255) << 24) + ((inputStream.read() & 255) << 16) + ((inputStream.read() & 255) << 8) + (inputStream.read() & 255);
                }

                for (i = 0; i < 16; ++i) {
                    midlet.waitFrame(330 + i * 20);
                    if (sizes[i] != 0) {
                        midlet.resources[1] = new byte[sizes[i]];
                        inputStream.readFully(midlet.resources[1]);
                        tileImages[i] = midlet.loadImage(41802, midlet.resources[1].length);
                    }
                }

                // Two object kinds are read. Only frame 0 comes from the stream, and its byte
                // count is objectStats[kind * 8 + 3].
                for (i = 0; i < 2; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        midlet.waitFrame(650 + (i * 5 + j) * 250 / 10);
                        if (j != 0) {
                            spriteFrames[i * 5 + j] = spriteFrames[i * 5];
                        } else {
                            midlet.resources[1] = new byte[objectStats[i * 8 + 3 + j]];
                            inputStream.readFully(midlet.resources[1]);
                            spriteFrames[i * 5 + j] = new SpriteImage(midlet, 41802, midlet.resources[1].length);
                        }
                    }
                }

                midlet.waitFrame(900);
                midlet.waitFrame(930);
                midlet.resources[1] = null;
                midlet.waitFrame(980);
                inputStream.close();
            } catch (Exception exception) {
            }

            // Allocated here with no flags set. renderFrame marks cells itself on the first
            // rebuild.
            dirtyFlags = new byte[156];
            digitSprite = new SpriteImage(midlet, 12803, 352);
            digitImage = midlet.loadImage(13155, 288);
            System.gc();
            // For a new stage 0 map, one update runs at once. It snaps the aim and fills the ring
            // ahead of the player before the first frame is drawn.
            if (stage == 0 && freshMap != 0) {
                updateGame();
            }

            midlet.waitFrame(1024);
        }
    }

    /**
     * Drops the images and buffers so the next startLevel reloads everything. The tile layers and
     * object state stay, which lets a stage 0 map resume.
     */
    public final void clearLevelResources() {
        for (int i = 0; i < 16; ++i) {
            tileImages[i] = null;
        }
        mapImage = null;
        prevMapImage = null;
        for (int i = 0; i < spriteFrames.length; ++i) {
            spriteFrames[i] = null;
        }
        dirtyFlags = null;
        digitSprite = null;
        stage = -1;
    }

    /**
     * Fills textBuffer for the score display. Stages 0 and 3 get plain decimal digits with no
     * padding, and a value of 0 still gives "0" because the digit count loop runs at least once.
     * Other stages get mm:ss of elapsed time.
     */
    public final void formatTime(int time) {
        if (stage == 0 || stage == 3) {
            int digits = 0;
            // Counts decimal digits. Example: 305 gives 3.
            for (int i = time; digits == 0 || i != 0; i /= 10) {
                ++digits;
            }
            textLength = 0;
            while (digits != 0) {
                --digits;
                textBuffer[digits] = (char) (time % 10 + 48);
                time /= 10;
                ++textLength;
            }
            return;
        }

        textLength = 5;
        // The score counts down from 65535, so the elapsed seconds are the difference divided by
        // 12. Example: time 64815 gives 60 seconds, shown as "01:00". Only the last digit of
        // minutes above 9 shows, because of the % 10.
        int t = (65535 - time) / 12;
        textBuffer[0] = (char) (t / 600 % 10 + 48);
        textBuffer[1] = (char) (t / 60 % 10 + 48);
        textBuffer[2] = ':';
        textBuffer[3] = (char) (t / 10 % 6 + 48);
        textBuffer[4] = (char) (t % 10 + 48);
    }

    /**
     * Moves the camera toward a point ahead of the player, nearer for longer object kinds.
     * Example: heading 0 and half length 0 gives 512 * 23424 >> 13 = 1464 world units, about 5.7
     * tiles up the screen.
     */
    public final void updateCamera() {
        int kind = objState[0] == -1 ? 0 : objState[0] & 15;

        int x = objX[0] + ((objSin[0] >> 1) * (22528 - objectStats[kind * 8 + 1] * 12) >> 9 >> 4);
        int y = objY[0] - ((objCos[0] >> 1) * (23424 - objectStats[kind * 8 + 1] * 12) >> 9 >> 4);

        if (firstFrame) {
            camX = x;
            camY = y;
        } else {
            // Eases 6/16 of the way to the lead point each call, in integer arithmetic.
            camX = camX * 10 + x * 6 >> 4;
            camY = camY * 10 + y * 6 >> 4;
        }
    }

    /**
     * Passing null, or having bit 1 of midlet.unlockFlags set, stops and releases any player.
     * Otherwise a player is created only when none exists, so repeated calls do not restart the
     * music.
     */
    public final void playMusic(int[] location) {
        if (location == null || (midlet.unlockFlags & 2) != 0) {
            try {
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                }

                musicPlayer = null;
            } catch (Exception exception) {
            }
            return;
        }

        if (musicPlayer == null) {
            try {
                // location[0] of 0 picks resource r3 and anything else picks r4. Any failure is
                // swallowed, possibly leaving a player that never started.
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(location[0] == 0 ? "r3" : "r4"), "audio/midi");
                musicPlayer.prefetch();
                musicPlayer.start();
                VolumeControl volume = (VolumeControl) musicPlayer.getControl("VolumeControl");
                volume.setLevel(100);
            } catch (Exception exception) {
            }

        }
    }

    /**
     * Draws one frame: the tile buffer shifted by the sub-tile offset, then entities, the lap
     * line, thruster particles, stage 3 arrows, shadows and objects, and finally the heads-up
     * display. In cheat mode it draws only a boxed text line.
     */
    public final void renderFrame(Graphics graphics) {
        if (cheatMode) {
            graphics.setFont(midlet.fonts[0]);
            graphics.setColor(3407667);
            graphics.drawRect(8, (183 - midlet.fonts[0].getHeight() >> 1) - 2, 159, midlet.fonts[0].getHeight() + 1);
            graphics.setColor(0);
            graphics.fillRect(9, (183 - midlet.fonts[0].getHeight() >> 1) - 1, 158, midlet.fonts[0].getHeight());
            graphics.setColor(0xA000);
            // Shows midlet text entry 38 centred in the box: the range from textOffsets[38] to
            // textOffsets[39].
            graphics.drawChars(midlet.textChars, midlet.textOffsets[38], midlet.textOffsets[39] - midlet.textOffsets[38], 88, 183 - midlet.fonts[0].getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Top-left of the view in world units. 1408 is 88 pixels and 1456 is 91 pixels, half of
        // the 176x183 screen area, so the camera sits at the screen centre.
        int viewX = camX - 1408;
        int viewY = camY - 1456;
        int prevViewX = prevCamX - 1408;
        int prevViewY = prevCamY - 1456;
        // The buffer is rebuilt only when the view's tile column or row changes. Sub-tile motion
        // is handled by the offset at drawImage below.
        if (viewX >> 8 != prevViewX >> 8 || viewY >> 8 != prevViewY >> 8) {
            Image temp = prevMapImage;
            prevMapImage = mapImage;
            mapImage = temp;

            Graphics mapGraphics = mapImage.getGraphics();
            // With a previous view, the old buffer is copied shifted by whole tiles and only the
            // rows and columns the copy cannot cover are marked.
            if (prevCamX != -1000) {
                int camTileX = viewX >> 8;
                int camTileY = viewY >> 8;
                int prevTileX = prevViewX >> 8;
                int prevTileY = prevViewY >> 8;

                // reuse the previous buffer and only mark the newly exposed rows and columns
                mapGraphics.drawImage(prevMapImage, prevTileX - camTileX << 4, prevTileY - camTileY << 4, Graphics.TOP | Graphics.LEFT);
                int ty;
                int tx;
                int index;

                // Buffer rows whose map row lay inside the previous 13-row view were supplied by
                // the copy and are skipped.
                for (ty = 0; ty < 13; ++ty) {
                    if (camTileY + ty >= prevTileY && camTileY + ty < prevTileY + 13) {
                        continue;
                    }

                    tx = 0;
                    index = ty * 12;
                    while (tx < 12) {
                        dirtyFlags[index] = 1;
                        ++tx;
                        ++index;
                    }
                }

                // The same test for columns against the previous 12-column view.
                for (tx = 0; tx < 12; ++tx) {
                    if (camTileX + tx >= prevTileX && camTileX + tx < prevTileX + 12) {
                        continue;
                    }

                    ty = 0;
                    index = tx;
                    while (ty < 13) {
                        dirtyFlags[index] = 1;
                        ++ty;
                        index += 12;
                    }
                }
            } else {
                // No usable previous view, so every cell is redrawn.
                for (int k = 0; k < 156; ++k) {
                    dirtyFlags[k] = 1;
                }
            }

            int ty = 0;
            int index = 0;
            int tileY = viewY >> 8;
            while (ty < 13) {
                int tx = 0;
                int tileX = viewX >> 8;
                while (tx < 12) {
                    if (dirtyFlags[index] == 1) {
                        // Wraps the view's tile coordinates onto the map. Adding the map size once
                        // covers views that start up to one map width to the left of or above the
                        // origin.
                        int mapIndex = (tileY + mapHeight) % mapHeight * mapWidth + (tileX + mapWidth) % mapWidth;
                        int tileType = tileTypes[mapIndex] & 255;
                        int overlay = tileOverlay[mapIndex] & 255;
                        boolean changed = true;

                        // A cell whose layers equal those at the same buffer position in the view
                        // stored in lastOffsetX/Y is not drawn, and its dirty flag stays set.
                        if (lastOffsetX != -32000) {
                            int oldIndex = ((lastOffsetY >> 8) + ty + mapHeight) % mapHeight * mapWidth + ((lastOffsetX >> 8) + tx + mapWidth) % mapWidth;
                            if ((tileTypes[oldIndex] & 255) == tileType && (tileOverlay[oldIndex] & 255) == overlay) {
                                changed = false;
                            }
                        }

                        if (changed) {
                            mapGraphics.setClip(tx << 4, ty << 4, 16, 16);
                            // The base tile is drawn when there is no overlay or when the
                            // overlay's tileTransition flag asks for a base under it.
                            if (overlay == 255 || tileTransition[overlay * 5 + 3] == 1) {
                                // The clip limits drawing to this cell. The sheet is shifted so
                                // the chosen 16-pixel cell lands on it. Example: tile 37 uses
                                // sheet 2, column 1, row 1.
                                mapGraphics.drawImage(tileImages[tileType >> 4], tx - (tileType & 3) << 4, ty - ((tileType & 15) >> 2) << 4, Graphics.TOP | Graphics.LEFT);
                            }

                            if (overlay != 255) {
                                mapGraphics.drawImage(tileImages[overlay >> 4], tx - (overlay & 3) << 4, ty - ((overlay & 15) >> 2) << 4, Graphics.TOP | Graphics.LEFT);
                            }

                            dirtyFlags[index] = 0;
                        }
                    }
                    ++tx;
                    ++index;
                    ++tileX;
                }
                ++ty;
                ++tileY;
            }

            mapGraphics.setClip(0, 0, 192, 208);
            // The view this rebuild started from, used by the unchanged-cell test next time.
            lastOffsetX = prevViewX;
            lastOffsetY = prevViewY;
        }

        prevCamX = camX;
        prevCamY = camY;
        graphics.setClip(0, 0, 176, 183);
        // The buffer begins at a whole tile, so it is shifted left and up by the view's fraction
        // of a tile converted to pixels.
        graphics.drawImage(mapImage, -((viewX & 255) << 4 >> 8), -((viewY & 255) << 4 >> 8), Graphics.TOP | Graphics.LEFT);

        // View origin in pixels. World units become pixels through << 4 >> 8, which divides by 16.
        int screenX = viewX << 4 >> 8;
        int screenY = viewY << 4 >> 8;
        for (int i = 0, o = 0; i < 36; ++i, o += 7) {
            int kind = entities[o + 0];
            if (kind != -1) {
                if (kind == 3) {
                    // Kind 3 animates from its slot number plus the clock, wrapped to four frames
                    // ((i + timeRemaining) & 3).
                    drawSprite(graphics, screenX, screenY, entities[o + 0], entities[o + 1], entities[o + 2], i + timeRemaining & 3);
                } else {
                    drawSprite(graphics, screenX, screenY, entities[o + 0], entities[o + 1], entities[o + 2], entities[o + 3]);
                }
            }
        }

        if (stage == 0) {
            // The tick at which the current lap ends. tick runs about 8 segments ahead of the
            // player's checkpoint, so tick - 8 reaching this value means the player has arrived.
            int lapEnd = (lapCount + 1) * 40 + lapCount * lapCount - 32;
            if (lapEnd <= tick - 8) {
                // Lap bonus: 500, plus 125 times the lap squared, plus 100 per second left.
                // Example: lap 0 with 120 ticks left gives 500 + 1000 = 1500 points.
                score += 500 + lapCount * lapCount * 125 + timeRemaining * 100 / 12;
                // Adds 25 seconds plus one more per two laps completed, capped at 99 seconds.
                timeRemaining += (25 + (lapCount >> 1)) * 12;
                ++lapCount;
                idleTicks = 0;
                if (timeRemaining > 99 * 12) {
                    timeRemaining = 99 * 12;
                }
            } else if (lapEnd < tick) {
                // finish line across the segment that ends the lap
                int pulse = timeRemaining & 15;
                graphics.setColor(16777215 - 2039583 * (pulse > 8 ? 16 - pulse : pulse));
                // Ring slot of the lap's final segment.
                int seg = (lapEnd - 1) % 64 * 8;
                int cos = cosFixed(trackPath[0][seg + 7]);
                int sin = sinFixed(trackPath[0][seg + 7]);
                // Both ends of the line lie half width plus 128 to either side of the segment
                // point, along (cos, sin), which is square to the segment heading.
                int x1 = (trackPath[0][seg + 0] + ((trackPath[0][seg + 2] + 128) * cos >> 10) << 4 >> 8) - screenX;
                int y1 = (trackPath[0][seg + 1] + ((trackPath[0][seg + 2] + 128) * sin >> 10) << 4 >> 8) - screenY;
                int x2 = (trackPath[0][seg + 0] - ((trackPath[0][seg + 2] + 128) * cos >> 10) << 4 >> 8) - screenX;
                int y2 = (trackPath[0][seg + 1] - ((trackPath[0][seg + 2] + 128) * sin >> 10) << 4 >> 8) - screenY;

                // Moves the line by one map width in pixels when it lies far outside the view, so
                // it is drawn at the copy nearest the screen.
                if (x1 >= -128 && x2 >= -128) {
                    if (x1 > 304 || x2 > 304) {
                        x1 -= mapWidth << 4;
                        x2 -= mapWidth << 4;
                    }
                } else {
                    x1 += mapWidth << 4;
                    x2 += mapWidth << 4;
                }

                if (y1 >= -128 && y2 >= -128) {
                    if (y1 > 311 || y2 > 311) {
                        y1 -= mapHeight << 4;
                        y2 -= mapHeight << 4;
                    }
                } else {
                    y1 += mapHeight << 4;
                    y2 += mapHeight << 4;
                }

                graphics.drawLine(x1, y1, x2, y2);
                graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
                graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
            }
        } else if (stage == 1 && (checkpointCount & 1) == 1) {
            int pulse = timeRemaining & 15;
            graphics.setColor(16777215 - 2039583 * (pulse > 8 ? 16 - pulse : pulse));
            // Fixed horizontal line at world pixel row 544 from x 80 to 192, shown while
            // checkpointCount is odd.
            graphics.drawLine(80 - screenX, 544 - screenY, 192 - screenX, 544 - screenY);
            graphics.drawLine(80 - screenX, 544 - screenY + 1, 192 - screenX, 544 - screenY + 1);
        }

        // thruster particles
        for (int obj = 0; obj < 5; ++obj) {
            // Particles are drawn only while midlet.screenState is 10.
            if (objState[obj] != -1 && midlet.screenState == 10) {
                int baseX = (objX[obj] << 4 >> 8) - screenX;
                int baseY = (objY[obj] << 4 >> 8) - screenY;
                // Jets sit at three quarters of the object's half length behind its centre.
                int halfLength = objectStats[1 + (objState[obj] & 15) * 8] * 3 >> 2;
                // Particle count grows with speed, plus thrust when not braking. Example:
                // thrusting from rest gives 20000 >> 14 = 1, and braking at 16384 on both axes
                // gives 2.
                int particles = (objVelX[obj] > 0 ? objVelX[obj] : -objVelX[obj]) + (objVelY[obj] > 0 ? objVelY[obj] : -objVelY[obj]) + (1 - objBrake[obj]) * 20000 >> 14;

                // Corners 2 and 3 are the rear pair, since (c >> 1) * 2 - 1 is +1 there and
                // multiplies the backward vector (-sin, cos).
                for (int corner = 2; corner < 4; ++corner) {
                    if (colorTable[objTexture[corner + (obj << 2)] + 5] != 16711935) {
                        int halfWidth = objectStats[0 + 8 * (objState[obj] & 15)];
                        int jetX = baseX + (-objSin[obj] * halfLength * ((corner >> 1) * 2 - 1) + objCos[obj] * halfWidth * ((corner & 1) * 2 - 1) >> 15);
                        int jetY = baseY + (objCos[obj] * halfLength * ((corner >> 1) * 2 - 1) + objSin[obj] * halfWidth * ((corner & 1) * 2 - 1) >> 15);
                        graphics.setColor(colorTable[objTexture[corner + (obj << 2)] + 5]);

                        for (int p = particles; p != 0; --p) {
                            // One random 16-bit value supplies four 4-bit fields: sideways spread,
                            // velocity drift, offset across the jet, and distance behind it.
                            int bits = randomInt(65536);
                            int spread = bits & 15;
                            int drift = bits >> 4 & 15;
                            int offset = bits >> 8 & 15;
                            int distance = bits >> 12;
                            int px = jetX + (distance * -objSin[obj] * (1 - objBrake[obj]) + ((spread - 7) * distance * objCos[obj] >> 3) - (objVelX[obj] * drift * 3 >> 7) >> 11) - (objCos[obj] * offset * halfWidth * ((corner & 1) * 2 - 1) >> 18);
                            int py = jetY + (distance * objCos[obj] * (1 - objBrake[obj]) + ((spread - 7) * distance * objSin[obj] >> 3) - (objVelY[obj] * drift * 3 >> 7) >> 11) - (objSin[obj] * offset * halfWidth * ((corner & 1) * 2 - 1) >> 18);
                            graphics.drawLine(px, py, px, py);
                        }
                    }
                }
            }
        }

        if (stage == 3) {
            // arrows at the screen edge pointing at off-screen opponents
            int pulse = timeRemaining & 15;
            if (pulse > 8) {
                pulse = 15 - pulse;
            }
            graphics.setColor(32768 + 3840 * pulse);

            for (int o = 1; o < 5; ++o) {
                if (objState[o] != -1) {
                    int x1 = (objX[o] << 4 >> 8) - screenX - 88;
                    int y1 = (objY[o] << 4 >> 8) - screenY - 91;
                    // Only opponents more than about 92 pixels across or 95 down from the screen
                    // centre (88, 91) get an arrow.
                    if (x1 < -92 || y1 < -95 || x1 > 92 || y1 > 95) {
                        int arrowX = x1;
                        int arrowY = y1;
                        // Each clamp slides the point along its ray from the centre to the screen
                        // edge, and sets a 6-pixel direction vector that shapes the arrowhead.
                        if (x1 < -80) {
                            y1 = y1 * -80 / x1;
                            x1 = -80;
                            arrowY = -6 * y1 / x1;
                            arrowX = -6;
                        }

                        if (x1 > 80) {
                            y1 = y1 * 80 / x1;
                            x1 = 80;
                            arrowY = 6 * y1 / x1;
                            arrowX = 6;
                        }

                        if (y1 < -72) {
                            x1 = x1 * -72 / y1;
                            y1 = -75;
                            arrowX = -6 * x1 / y1;
                            arrowY = -6;
                        }

                        if (y1 > 79) {
                            x1 = x1 * 79 / y1;
                            y1 = 79;
                            arrowX = 6 * x1 / y1;
                            arrowY = 6;
                        }

                        // The tip is at the clamped point. The two sides use the direction turned
                        // 45 degrees each way at half length, and the third line closes the
                        // triangle.
                        graphics.drawLine(88 + x1, 91 + y1, 88 + x1 - (arrowX - arrowY >> 1), 91 + y1 - (arrowY + arrowX >> 1));
                        graphics.drawLine(88 + x1, 91 + y1, 88 + x1 - (arrowX + arrowY >> 1), 91 + y1 - (arrowY - arrowX >> 1));
                        graphics.drawLine(88 + x1 - (arrowX - arrowY >> 1), 91 + y1 - (arrowY + arrowX >> 1), 88 + x1 - (arrowX + arrowY >> 1), 91 + y1 - (arrowY - arrowX >> 1));
                    }
                }
            }
        }

        for (int obj = 0; obj < 5; ++obj) {
            if (objState[obj] == -1) {
                continue;
            }

            // With power-up 9 active, the player is hidden for ticks where timeRemaining & 7 is 4
            // or more, so it blinks at four ticks on and four off.
            if (objAirborne[obj] != 0 && (obj != 0 || powerupType != 9 || powerupTimer == 0 || (timeRemaining & 7) < 4 || timeRemaining <= 0)) {
                // shadow, offset by how far the object is lifted
                int lift = 0;
                // Shadow size comes from the width and length stats. The lift term pushes it down
                // and right by how far each corner is above its ground height.
                int size = objectStats[0 + 8 * (objState[obj] & 15)] * 3 + objectStats[1 + 8 * (objState[obj] & 15)] << 4 >> 10;
                for (int c = 0; c < 4; ++c) {
                    if (objCornerHeight[c + (obj << 2)] > objGroundHeight[c + (obj << 2)]) {
                        // Each corner adds a quarter of its height above ground. The total shifts
                        // the shadow by lift >> 6 pixels.
                        lift += objCornerHeight[c + (obj << 2)] - objGroundHeight[c + (obj << 2)] >> 2;
                    }
                }

                graphics.setColor(4465169);
                graphics.fillRect((objX[obj] << 4 >> 8) - screenX - (size >> 1) + (lift >> 6), (objY[obj] << 4 >> 8) - screenY - (size >> 1) + (lift >> 6), size, size);
            }

            // The same blink test as the shadow, applied to the object sprite.
            if (obj != 0 || powerupType != 9 || powerupTimer == 0 || (timeRemaining & 7) < 4 || timeRemaining <= 0) {
                int frame = 0;
                // Height differences larger than 128 between the two sides or the two ends pick a
                // tilted frame. The sides also turn the heading by one degree and the ends scale
                // speed by 250/256 or 264/256. This changes game state during drawing, except
                // while screenState is 9.
                if (objCornerHeight[0 + (obj << 2)] + objCornerHeight[2 + (obj << 2)] > objCornerHeight[1 + (obj << 2)] + objCornerHeight[3 + (obj << 2)] + 128) {
                    frame = 4;
                    if (objAirborne[obj] == 0 && midlet.screenState != 9) {
                        objHeading[obj] += 1;
                        objSin[obj] = sinFixed(objHeading[obj]);
                        objCos[obj] = cosFixed(objHeading[obj]);
                    }
                } else if (objCornerHeight[1 + (obj << 2)] + objCornerHeight[3 + (obj << 2)] > objCornerHeight[0 + (obj << 2)] + objCornerHeight[2 + (obj << 2)] + 128) {
                    frame = 3;
                    if (objAirborne[obj] == 0 && midlet.screenState != 9) {
                        objHeading[obj] -= 1;
                        objSin[obj] = sinFixed(objHeading[obj]);
                        objCos[obj] = cosFixed(objHeading[obj]);
                    }
                } else if (objCornerHeight[0 + (obj << 2)] + objCornerHeight[1 + (obj << 2)] > objCornerHeight[2 + (obj << 2)] + objCornerHeight[3 + (obj << 2)] + 128) {
                    frame = 1;
                    if (midlet.screenState != 9) {
                        objVelX[obj] = objVelX[obj] * 250 >> 8;
                        objVelY[obj] = objVelY[obj] * 250 >> 8;
                    }
                } else if (objCornerHeight[2 + (obj << 2)] + objCornerHeight[3 + (obj << 2)] > objCornerHeight[0 + (obj << 2)] + objCornerHeight[1 + (obj << 2)] + 128) {
                    frame = 2;
                    if (midlet.screenState != 9) {
                        objVelX[obj] = objVelX[obj] * 264 >> 8;
                        objVelY[obj] = objVelY[obj] * 264 >> 8;
                    }
                }

                // frame 0 is level, 1 and 2 are tilted front and back, and 3 and 4 tilted
                // sideways, picking spriteFrames[kind * 5 + frame].
                drawObjectSprite(graphics, screenX, screenY, objState[obj], frame, objX[obj], objY[obj], objHeading[obj]);
            }
        }

        if (midlet.screenState == 10 || midlet.screenState == 9) {
            if (ammo > 0) {
                // aiming cursor
                int pulse = timeRemaining & 15;
                if (pulse > 8) {
                    pulse = 15 - pulse;
                }

                // A locked aim shows a smaller red cursor, and a free one a larger grey cursor.
                int size;
                if (aimLocked) {
                    graphics.setColor(16711680 + pulse * 7936);
                    size = 4 + (pulse >> 2);
                } else {
                    graphics.setColor(pulse * 2039583);
                    size = 6 + (pulse >> 2);
                }

                int cursorX = (aimX << 4 >> 8) - screenX;
                int cursorY = (aimY << 4 >> 8) - screenY;
                // Eight 6x2 and 2x6 bars form four corner brackets around a square of half size
                // size.
                graphics.fillRect(cursorX - size - 1, cursorY - size - 1, 6, 2);
                graphics.fillRect(cursorX - size - 1, cursorY - size - 1, 2, 6);
                graphics.fillRect(cursorX + size - 4, cursorY - size - 1, 6, 2);
                graphics.fillRect(cursorX + size, cursorY - size - 1, 2, 6);
                graphics.fillRect(cursorX - size - 1, cursorY + size, 6, 2);
                graphics.fillRect(cursorX - size - 1, cursorY + size - 4, 2, 6);
                graphics.fillRect(cursorX + size - 4, cursorY + size, 6, 2);
                graphics.fillRect(cursorX + size, cursorY + size - 4, 2, 6);
            }

            // The damage bar blinks while the player slot is empty. It is then shown full at 50.
            if (objState[0] != -1 || (midlet.ticker.ticks & 4) == 0) {
                int damageBar = 50;
                if (objState[0] != -1) {
                    // Damage as a share of the cap applyDamage uses, scaled to 0..50 pixels.
                    // Example: damage at half the cap gives 25.
                    damageBar = objDamage[0] * 50 * objectStats[2] / (1024 * objectStats[(objState[0] & 15) * 8 + 2]);
                }

                graphics.setColor(65280);
                graphics.fillRect(1, 175, 50, 6);
                graphics.setColor(16711680);
                graphics.fillRect(51 - damageBar, 175, damageBar, 6);
                graphics.setColor(0);
                graphics.drawRect(1, 175, 50, 6);
                graphics.drawLine(51 - damageBar, 175, 51 - damageBar, 181);
            }

            // Shows the clock while time remains, blinks it at zero, and on stage 1 shows the
            // half-lap number instead.
            if (timeRemaining > 0 || (midlet.ticker.ticks & 4) == 0 || stage == 1) {
                int digits;
                if (stage == 1) {
                    digits = 1 + (checkpointCount >> 1);
                } else {
                    // Seconds rounded up. Example: 13 ticks shows 2.
                    digits = (timeRemaining + 12 - 1) / 12;
                }

                // Start and end ticks of the current lap. barTop moves from 19 up to 2 as tick - 8
                // advances between them. Example: lap 0, start 1, end 8, tick - 8 = 4 gives 19 -
                // 68 / 7 = 10.
                int lapStart = lapCount == 0 ? 1 : lapCount * 40 + (lapCount - 1) * (lapCount - 1) - 32;
                int lapEnd = (lapCount + 1) * 40 + lapCount * lapCount - 32;
                int barTop = 19 - 17 * (tick - 8 + 1 - lapStart) / (lapEnd - lapStart);

                graphics.setColor(0);
                graphics.fillRect(146, 2, 28, 18);
                graphics.setColor(16711680);
                graphics.fillRect(146, barTop, 28, 20 - barTop);
                graphics.setColor(0);
                graphics.drawRect(145, 1, 29, 18);

                for (int i = 0; i < 2; ++i) {
                    int digit = digits % 10;
                    // Two digits from the 5-column grid of 14x15 glyphs, ones at x 159 and tens at
                    // 147.
                    digitSprite.drawClipped(graphics, 159 - i * 12, 3, digit % 5 * 14, digit / 5 * 15, 14, 15, 0, 0);
                    digits /= 10;
                }
            }

            graphics.setColor(0);
            // The ammo count blinks once 2 or fewer shots are left.
            if (ammo > 2 || (midlet.ticker.ticks & 2) == 0) {
                int digits = ammo;
                int startX = 158;

                // Counts digits to size the black backing box, 6 pixels each. startX must move at
                // least once, so 0 still gets one digit.
                while (digits != 0 || startX == 158) {
                    digits /= 10;
                    startX -= 6;
                }

                graphics.fillRect(startX, 171, 176 - startX - 1, 11);
                objectSprites[8].drawClipped(graphics, 176 - objectSprites[8].width - 1, 183 - objectSprites[8].height - 1, 0, 0, objectSprites[8].width, objectSprites[8].height, 0, 0);
                digits = ammo;
                startX = 154;
                while (digits != 0 || startX == 154) {
                    graphics.setClip(startX, 173, 5, 7);
                    // digitImage is a strip of 5-pixel glyphs. The 5x7 clip shows one glyph,
                    // chosen by shifting the strip left by digit * 5.
                    graphics.drawImage(digitImage, startX - digits % 10 * 5, 173, Graphics.TOP | Graphics.LEFT);
                    digits /= 10;
                    startX -= 6;
                }
                graphics.setClip(0, 0, 176, 183);
            }

            if (powerupTimer != 0) {
                // Power-up time in seconds rounded up. On stage 2 the raw counter is shown
                // instead, because there it counts the blasts applyBlastImpact takes off.
                int digits = stage == 2 ? powerupTimer : ((powerupTimer & 255) + 12 - 1) / 12;
                int startX = 158;
                while (digits != 0 || startX == 158) {
                    digits /= 10;
                    startX -= 6;
                }

                graphics.fillRect(startX, 159, 176 - startX - 1, 11);
                objectSprites[powerupType].drawClipped(graphics, 176 - objectSprites[powerupType].width - 1, 183 - objectSprites[powerupType].height - 13, 0, 0, objectSprites[powerupType].width, objectSprites[powerupType].height, 0, 0);
                digits = stage == 2 ? powerupTimer : ((powerupTimer & 255) + 12 - 1) / 12;
                startX = 154;
                while (digits != 0 || startX == 154) {
                    graphics.setClip(startX, 161, 5, 7);
                    graphics.drawImage(digitImage, startX - digits % 10 * 5, 154, Graphics.TOP | Graphics.LEFT);
                    digits /= 10;
                    startX -= 6;
                }

                graphics.setClip(0, 0, 176, 183);
            }

            // bestScores slot: difficulty * 5 on stage 0 and (2 + stage) * 5 on other stages.
            int scoreSlot = (stage == 0 ? difficulty : 2 + stage) * 5;
            formatTime(score);
            int digitCount = textLength;
            // The top line shows the best score, or the current score once it beats the best on
            // stages 0 and 3. Both lines are padded to the wider of the two texts.
            formatTime(stage != 0 && stage != 3 || score <= midlet.bestScores[scoreSlot] ? midlet.bestScores[scoreSlot] : score);
            if (textLength > digitCount) {
                digitCount = textLength;
            }

            graphics.fillRect(1, 1, 6 * digitCount + 1, 9);
            graphics.fillRect(1, 11, 6 * digitCount + 1, 9);
            // A new best blinks with ticker bit 1, and on stage 0 the top line is hidden after a
            // cheat.
            if ((stage != 0 && stage != 3 || score <= midlet.bestScores[scoreSlot] || (midlet.ticker.ticks & 2) != 0) && (stage != 0 || cheatUsed != 1)) {
                int startX = 2;
                int padding = digitCount - textLength;
                int k = 0;

                while (k < digitCount) {
                    graphics.setClip(startX, 2, 5, 7);
                    char digit = k < padding ? '0' : textBuffer[k - padding];
                    // ':' uses glyph 10. Drawing at y -5 inside a clip starting at y 2 shows glyph
                    // rows 7 and below of digitImage, while the line below shows rows 0 to 6.
                    graphics.drawImage(digitImage, startX - (digit == ':' ? 10 : digit - 48) * 5, -5, Graphics.TOP | Graphics.LEFT);
                    ++k;
                    startX += 6;
                }
            }

            formatTime(score);
            int startX = 2;
            int padding = digitCount - textLength;
            int k = 0;

            while (k < digitCount) {
                graphics.setClip(startX, 12, 5, 7);
                char digit = k < padding ? '0' : textBuffer[k - padding];
                graphics.drawImage(digitImage, startX - (digit == ':' ? 10 : digit - 48) * 5, 12, Graphics.TOP | Graphics.LEFT);
                ++k;
                startX += 6;
            }

            graphics.setClip(0, 0, 176, 183);
        }
    }

    /**
     * Draws an object's frame for its heading, centred on its position. The offset from the camera
     * is folded into -half..+half of the map in pixels, so an object across the wrap seam draws
     * next to the player. Example: a 64-tile map folds into -512..511.
     */
    public final void drawObjectSprite(Graphics graphics, int camX, int camY, int state, int frame, int x, int y, int heading) {
        x = ((x << 4 >> 8) - camX + (3 * (mapWidth << 4) >> 1)) % (mapWidth << 4) - (mapWidth << 4 >> 1);
        y = ((y << 4 >> 8) - camY + (3 * (mapHeight << 4) >> 1)) % (mapHeight << 4) - (mapHeight << 4 >> 1);
        // Skips sprites entirely outside the screen plus a 32-pixel margin.
        if (x <= -32 || y <= -32 || x >= 208 || y >= 215) {
            return;
        }

        int card = (state & 15) * 5;
        // Each frame sheet holds 4 x 4 headings, so one frame is a quarter of the sheet's width
        // and height.
        int frameWidth = spriteFrames[card + 0].width >> 2;
        int frameHeight = spriteFrames[card + 0].height >> 2;

        // Brings the heading into -11..348 so that adding 11 gives 0..359 before the sector
        // division.
        while (heading < -11) {
            heading += 360;
        }

        while (heading >= 349) {
            heading -= 360;
        }

        // 16 headings laid out 4 by 4 in the sprite sheet
        heading = heading + 11 << 1;
        // (heading + 11) * 2 / 45 gives 16 sectors of 22.5 degrees. Example: heading 90 gives 202
        // / 45 = 4, which is column 0 of row 1.
        heading = heading / 45;
        int subCol = heading & 3;
        int subRow = heading >> 2;
        spriteFrames[card + frame].drawClipped(graphics, x - (frameWidth >> 1), y - (frameHeight >> 1), frameWidth * subCol, frameHeight * subRow, frameWidth, frameHeight, 0, state >> 4);
    }

    /**
     * Draws one frame of an entity's sprite sheet centred on its position, folded across the wrap
     * seam like drawObjectSprite. variant is normally the entity's age.
     */
    public final void drawSprite(Graphics graphics, int camX, int camY, int kind, int x, int y, int variant) {
        x = ((x << 4 >> 8) - camX + (3 * (mapWidth << 4) >> 1)) % (mapWidth << 4) - (mapWidth << 4 >> 1);
        y = ((y << 4 >> 8) - camY + (3 * (mapHeight << 4) >> 1)) % (mapHeight << 4) - (mapHeight << 4 >> 1);
        if (x <= -32 || y <= -32 || x >= 208 || y >= 215) {
            return;
        }

        int card = kind * 5;
        int columns = spriteStats[card + 2];

        // Kinds 5 and 6, the blast effects, step at half the age rate, use six fewer columns of
        // their sheet and are drawn 12 pixels higher.
        if (kind == 5) {
            variant >>= 1;
            columns -= 6;
            y -= 12;
        } else if (kind == 6) {
            variant >>= 1;
            columns -= 6;
            y -= 12;
        }

        int frameWidth = objectSprites[kind].width / columns;
        int frameHeight = objectSprites[kind].height / spriteStats[card + 3];
        // Past the last cell, the frame index drops back by one less than the cell count, so later
        // loops skip frame 0. Example: 4 cells and variant 5 gives 2. A single-cell sheet always
        // draws frame 0.
        if (spriteStats[card + 2] * spriteStats[card + 3] > 1) {
            while (variant >= columns * spriteStats[card + 3]) {
                variant -= columns * spriteStats[card + 3] - 1;
            }
        } else {
            variant = 0;
        }

        objectSprites[kind].drawClipped(graphics, x - (frameWidth >> 1), y - (frameHeight >> 1), frameWidth * (variant % columns), frameHeight * (variant / columns), frameWidth, frameHeight, 0, 0);
    }

    /**
     * Tests obj against a rectangle of width by height centred at the target and turned by
     * heading, on the wrapping map. Returns true on overlap. It also raises objContact on each
     * corner of obj inside the rectangle when force exceeds that corner's current contact.
     */
    public final boolean checkCollision(int obj, int targetX, int targetY, int heading, int width, int height, int force, int forceScale) {
        // Wrapped difference folded into -half..+half of the world. The object's own extent always
        // comes from object kind 0's stats, objectStats[0] and [1].
        int distX = (objX[obj] - targetX + (3 * mapWidth << 7)) % (mapWidth << 8) - (mapWidth << 7);
        int distY = (objY[obj] - targetY + (3 * mapHeight << 7)) % (mapHeight << 8) - (mapHeight << 7);
        // A quick reject when the centres are farther apart than a quarter of the combined squared
        // extents allows.
        if (distX * distX + distY * distY > (width + objectStats[0]) * (width + objectStats[0]) + (height + objectStats[1]) * (height + objectStats[1]) >> 2) {
            return false;
        }

        // Zero-area targets never collide, though they pass the distance test.
        if (width * height == 0) {
            return false;
        }

        int cos1 = cosFixed(heading);
        int sin1 = sinFixed(heading);
        int cos2 = cosFixed(objHeading[obj] - heading);
        int sin2 = sinFixed(objHeading[obj] - heading);
        // The offset in the target's own frame. Fixed-point 1024 products are shifted back by 10.
        int localX1 = (distX * cos1 + distY * sin1) >> 10;
        int localY1 = (-distY * cos1 + distX * sin1) >> 10;
        // The object's half extents projected onto the target's axes. Stats times 1024 shifted by
        // 11 gives half the stat.
        int spanX = objectStats[0] * (cos2 > 0 ? cos2 : -cos2) + objectStats[1] * (sin2 > 0 ? sin2 : -sin2) >> 11;
        int spanY = objectStats[1] * (cos2 > 0 ? cos2 : -cos2) + objectStats[0] * (sin2 > 0 ? sin2 : -sin2) >> 11;
        if (localY1 < -((height >> 1) + spanY) || localY1 > (height >> 1) + spanY || localX1 < -((width >> 1) + spanX) || localX1 > (width >> 1) + spanX) {
            return false;
        }

        // Corner contact keeps the larger value. Example: force 200 with forceScale 0 stores 128.
        // Force 0, used for entities, never beats a contact of 0 or more.
        for (int c = 0; c < 4; ++c) {
            if (force <= objContact[c + (obj << 2)]) {
                continue;
            }

            int dx = objX[obj] + (-objSin[obj] * objectStats[1] * ((c >> 1) * 2 - 1) + objCos[obj] * objectStats[0] * ((c & 1) * 2 - 1) >> 11) - targetX;
            int dy = objY[obj] + (objCos[obj] * objectStats[1] * ((c >> 1) * 2 - 1) + objSin[obj] * objectStats[0] * ((c & 1) * 2 - 1) >> 11) - targetY;
            int localX2 = (dx * cos1 + dy * sin1) >> 10;
            int localY2 = (-dy * cos1 + dx * sin1) >> 10;
            if (localY2 > -(height >> 1) && localY2 < height >> 1 && localX2 > -(width >> 1) && localX2 < width >> 1) {
                // Contact is force scaled by forceScale / 1024, plus the force capped at 128.
                objContact[c + (obj << 2)] = (force * forceScale >> 10) + (force > 128 ? 128 : force);
            }
        }

        return true;
    }

    /**
     * Map cell index for a world position. The shift by 8 gives tiles, and adding the map size
     * once wraps negatives. Example: x -10 is tile -1, which wraps to column mapWidth - 1.
     */
    public final int tileIndexAt(int pixelX, int pixelY) {
        int tileX = pixelX >> 8;
        int tileY = pixelY >> 8;
        int wrappedX = (tileX + mapWidth) % mapWidth;
        return (tileY + mapHeight) % mapHeight * mapWidth + wrappedX;
    }

    /**
     * Sets each corner's ground height (objGroundHeight) from the meta byte under it, and its
     * surface texture. Meta 0 is a hole (-1024). Meta 1..4 are flat levels at 256 each. Meta 5 is
     * flat at 2048. Meta 6..41 are ramps, 12 shapes per level. Meta 42 and up are diagonal
     * half-tiles of 4 per level.
     */
    public final void updateGroundHeights(int obj) {
        // Corners 0 and 1 are at the front and 2 and 3 at the rear. Odd corners are on the +cos
        // side. Offsets use object kind 0's half width and half length.
        for (int c = 0; c < 4; ++c) {
            int wx = objX[obj] + (-objSin[obj] * objectStats[1] * ((c >> 1) * 2 - 1) + objCos[obj] * objectStats[0] * ((c & 1) * 2 - 1) >> 11);
            int wy = objY[obj] + (objCos[obj] * objectStats[1] * ((c >> 1) * 2 - 1) + objSin[obj] * objectStats[0] * ((c & 1) * 2 - 1) >> 11);
            int idx = tileIndexAt(wx, wy);
            int type = tileTypes[idx] & 255;
            int variant = tileOverlay[idx] & 255;
            byte meta = tileMeta[idx];
            // Position inside the tile, 0 to 255 on each axis.
            int fx = wx & 255;
            int fy = wy & 255;

            if (meta == 0) {
                objGroundHeight[c + (obj << 2)] = -1024;
            } else if (meta < 5) {
                objGroundHeight[c + (obj << 2)] = (short) (meta << 8);
            } else if (meta == 5) {
                objGroundHeight[c + (obj << 2)] = 2048;
            } else if (meta > 41) {
                int a = fx;
                int b = fy;
                // Diagonal half-tiles: the low two bits pick one of four orientations and the rest
                // the level. Example: meta 46 gives base (1 + 1) * 256 = 512. Points where the
                // mirrored a is below b read 2048, and the rest read the base.
                int rot = meta - 42 & 3;
                int base = (((meta - 42) >> 2) + 1) * 256;
                // Orientations 2 and 3 become 9 and 8, mirroring x. The odd results, 1 and 9, also
                // mirror y.
                if (rot > 1) {
                    rot = 11 - rot;
                    a = 255 - a;
                }
                if ((rot & 1) == 1) {
                    b = 255 - b;
                }
                objGroundHeight[c + (obj << 2)] = a < b ? 2048 : (short) base;
            } else {
                // Ramps: the level block picks the base and the shape adds up to 255 across the
                // tile. Example: meta 7 is base 256 plus fx. Shapes 0 to 3 are straight slopes, 4
                // to 7 take the larger of two slopes and 8 to 11 the smaller.
                int base = ((meta - 6) / 12 + 1) * 256;
                int dir = (meta - 6) % 12;
                int v;
                if (dir == 0) v = base + (255 - fy);
                else if (dir == 1) v = base + fx;
                else if (dir == 2) v = base + fy;
                else if (dir == 3) v = base + (255 - fx);
                else if (dir == 4) v = base + (fx > 255 - fy ? fx : 255 - fy);
                else if (dir == 5) v = base + ((255 - fx > 255 - fy) ? (255 - fx) : (255 - fy));
                else if (dir == 6) v = base + ((255 - fx > fy) ? (255 - fx) : fy);
                else if (dir == 7) v = base + ((fx > fy) ? fx : fy);
                else if (dir == 8) v = base + ((255 - fx < fy) ? (255 - fx) : fy);
                else if (dir == 9) v = base + ((fx < fy) ? fx : fy);
                else if (dir == 10) v = base + ((fx < 255 - fy) ? fx : (255 - fy));
                else v = base + ((255 - fx < 255 - fy) ? (255 - fx) : (255 - fy));
                objGroundHeight[c + (obj << 2)] = (short) v;
            }

            // The surface comes from the overlay unless there is none. Split mode 1 or 2 picks the
            // triangle half by fx > fy or fx > 256 - fy. A -1 surface repeats the lookup on the
            // base tile.
            int tex = variant == 255 ? type : variant;
            do {
                int idx2 = 1;
                if (tileTransition[tex * 5 + 0] != 0) {
                    if (tileTransition[tex * 5 + 0] == 1) {
                        if (fx > fy) idx2 = 2;
                    } else if (fx > 256 - fy) idx2 = 2;
                }
                objTexture[c + (obj << 2)] = tileTransition[tex * 5 + idx2];
                tex = type;
            } while (objTexture[c + (obj << 2)] == -1);
        }
    }

    /**
     * Starts a blast effect in the next of slots 24 to 35, overwriting the oldest. amount is
     * stored in field 6, and updateGame applies a blast of half of it when the effect reaches age
     * 4.
     */
    public final void spawnEffect(int x, int y, int amount) {
        spawnIndex = (byte) ((spawnIndex + 1) % 12);
        int i = (spawnIndex + 24) * 7;
        // Kind 5 or 6 at random, starting at age 1 or 2 so effects do not animate in lockstep.
        entities[i + 0] = randomInt(2) == 0 ? 5 : 6;
        entities[i + 3] = randomInt(2) + 1;
        entities[i + 1] = x;
        entities[i + 2] = y;
        entities[i + 6] = amount;
        midlet.vibrateTicks = 0;
    }

    /**
     * Pushes, damages and lifts every object within one tile plus twice the radius, and knocks
     * away or destroys entities in slots 0 to 23. Example: radius 8 reaches 272 world units.
     */
    public final void applyBlastImpact(int x, int y, int radius) {
        int reach2 = (256 + (radius << 1)) * (256 + (radius << 1));

        for (int obj = 0; obj < 5; ++obj) {
            if (objState[obj] != -1) {
                int dx = (objX[obj] - x + (3 * mapWidth << 7)) % (mapWidth << 8) - (mapWidth << 7);
                int dy = (objY[obj] - y + (3 * mapHeight << 7)) % (mapHeight << 8) - (mapHeight << 7);
                if (dx * dx + dy * dy < reach2) {
                    // The push is the offset from the centre scaled up, so objects farther out get
                    // a larger kick.
                    objVelX[obj] += dx << 7;
                    objVelY[obj] += dy << 7;
                    // falloff runs from 0 at the centre to about 255 at the edge. Damage is radius
                    // / 2 plus up to radius / 2 more by falloff, with score factor 5.
                    int falloff = (dx * dx + dy * dy << 8) / reach2;
                    applyDamage(obj, (falloff * (radius >> 1) >> 8) + (radius >> 1), 5);
                    objAirborne[obj] = 1;
                    objVelZ[obj] += falloff * radius >> 11;
                }
            }
        }

        for (int i = 0, e = 0; i < 24; ++i, e += 7) {
            if (entities[e + 0] == -1) {
                continue;
            }

            int dx = (entities[e + 1] - x + (3 * mapWidth << 7)) % (mapWidth << 8) - (mapWidth << 7);
            int dy = (entities[e + 2] - y + (3 * mapHeight << 7)) % (mapHeight << 8) - (mapHeight << 7);
            if (dx * dx + dy * dy < reach2) {
                // Kinds 2, 3 and 4 are destroyed and explode in turn, with a large effect of 256.
                // Kind 0 leaves a random pickup. Others are knocked away, except pickups still
                // counting down, and pickups on stage 0 at difficulty 0.
                if (entities[e + 0] != 2 && entities[e + 0] != 3 && entities[e + 0] != 4) {
                    if (entities[e + 0] == 0) {
                        entities[e + 0] = -1;
                        spawnEffect(entities[e + 1], entities[e + 2], 8);
                        spawnEntity(-1, -1, entities[e + 1], entities[e + 2]);
                    } else if ((entities[e + 0] < 7 || entities[e + 6] == 0) && (stage != 0 || difficulty != 0 || entities[e + 0] < 7)) {
                        entities[e + 3] = 1;
                        entities[e + 4] = dx >> 3;
                        entities[e + 5] = dy >> 3;
                    }
                } else {
                    entities[e + 0] = -1;
                    spawnEffect(entities[e + 1], entities[e + 2], 256);
                    // On stage 2 each destroyed target takes one from powerupTimer, while stages 0
                    // and 3 add 10 points.
                    if (stage == 2 && powerupTimer > 0) {
                        --powerupTimer;
                    } else if (stage == 0 || stage == 3) {
                        score += 10;
                    }
                }
            }
        }
    }

    /**
     * Fills an entity slot. Slot -1 picks the highest free slot among 8 to 15, since the loop
     * keeps the last match, and returns quietly when all are taken. Kind -1 picks a random pickup
     * kind from 7 to 12 allowed on this stage.
     */
    public final void spawnEntity(int slot, int kind, int x, int y) {
        if (slot == -1) {
            for (int i = 0; i < 8; ++i) {
                if (entities[(8 + i) * 7 + 0] == -1) {
                    slot = 8 + i;
                }
            }

            if (slot == -1) {
                return;
            }
        }

        while (kind == -1) {
            kind = 7 + randomInt(6);
            if ((stage == 1 || stage == 3) && kind == 11) {
                kind = -1;
            } else if (stage == 2 && (kind == 12 || kind == 7 || kind == 9)) {
                kind = -1;
            }
        }

        // On stage 2 half of all spawns become kind 11 (3 in 5) or kind 8, whatever kind was asked
        // for.
        if (stage == 2 && randomInt(2) == 0) {
            kind = randomInt(5) < 3 ? 11 : 8;
        }

        entities[slot * 7 + 0] = kind;
        entities[slot * 7 + 1] = x;
        entities[slot * 7 + 2] = y;
        // Age 0 means resting, and field 6 starts an 8-tick countdown. Blasts do not knock pickups
        // of kind 7 and up until it reaches 0.
        entities[slot * 7 + 3] = 0;
        entities[slot * 7 + 6] = 8;
    }

    /**
     * Adds damage to obj, capped per hit. The cap scales with the object's mass relative to object
     * type 0, and is a quarter for opponents on stage 0 or a half elsewhere. Hits on opponents
     * within 12 tiles of the player add amount * scoreFactor to the score on stages 0 and 3 (on
     * stages 1 and 2 the score is the clock). Power-up 9 makes the player immune.
     */
    public final void applyDamage(int obj, int amount, int scoreFactor) {
        if (objState[obj] == -1 || obj == 0 && powerupType == 9 && powerupTimer != 0) {
            return;
        }

        // Cap is 1024 scaled by this kind's mass over kind 0's. Example: equal mass gives 1024,
        // and an opponent on stage 0 gets 256.
        int maxDamage = 1024 * objectStats[(objState[obj] & 15) * 8 + 2] / objectStats[2];
        if (obj != 0) {
            maxDamage >>= stage == 0 ? 2 : 1;
        }

        if (amount > maxDamage) {
            amount = maxDamage;
        }

        if (obj != 0 && (stage == 0 || stage == 3)) {
            int dx = objX[obj] - objX[0];
            int dy = objY[obj] - objY[0];
            if (dx > -3072 && dx < 3072 && dy > -3072 && dy < 3072) {
                score += amount * scoreFactor;
            }
        }

        // The cap limits one hit, not the total. The object is destroyed only once the total
        // passes the cap.
        objDamage[obj] += amount;
        // Exceeding the cap destroys the object. A destroyed opponent is replaced by a random
        // pickup at its position.
        if (objDamage[obj] > maxDamage) {
            int mass = objectStats[(objState[obj] & 15) * 8 + 2];
            objState[obj] = -1;
            spawnEffect(objX[obj], objY[obj], mass);
            if (obj != 0) {
                int dx = objX[obj] - objX[0];
                int dy = objY[obj] - objY[0];
                if ((stage == 0 || stage == 3) && dx > -3072 && dx < 3072 && dy > -3072 && dy < 3072) {
                    score += maxDamage * scoreFactor;
                }

                spawnEntity(-1, -1, objX[obj], objY[obj]);
            }
        }
    }

    /**
     * Advances the game by one tick. Order: cheat entry or player and opponent input and firing,
     * power-up and respawn upkeep, physics and collisions per object, entity ageing and blasts,
     * aiming, marker refills, track checkpoints and generation on stage 0, random spawns, clocks,
     * camera. While cheat mode is on, the tick ends after reading digits.
     */
    public final void updateGame() {
        if (objState[0] != -1 && timeRemaining > 0) {
            // Only while the player lives and time remains. The toggle clears its key so holding
            // it does not flip cheat mode every tick.
            if (midlet.keyPressed[keyCodes[9]]) {
                cheatMode = !cheatMode;
                midlet.keyPressed[keyCodes[9]] = false;
            }

            if (cheatMode) {
                int digit = midlet.takeKeyPress();
                if (digit >= 0 && digit <= 9 && stage == 0) {
                    // Keeps the last eight digits and appends the new one. Each code below is
                    // matched against a fixed number of trailing digits.
                    cheatBuffer = cheatBuffer % 100000000 * 10 + digit;
                    boolean accepted = false;

                    if (cheatBuffer % 100000 == 66673) {
                        ammo += 12;
                        if (ammo > 99) {
                            ammo = 99;
                        }

                        accepted = true;
                    } else if (cheatBuffer % 10000000 == 2666379) {
                        objDamage[0] = 0;
                        accepted = true;
                    } else if (cheatBuffer % 10000000 == 2767626) {
                        powerupType = 9;
                        powerupTimer = (byte) ((15 - 5 * difficulty) * 12);
                        accepted = true;
                    } else if (cheatBuffer % 10000000 == 5293629) {
                        timeRemaining += 30 * 12;
                        if (timeRemaining > 99 * 12) {
                            timeRemaining = 99 * 12;
                        }

                        accepted = true;
                    } else if (cheatBuffer % 1000000 == 325866) {
                        powerupType = 12;
                        powerupTimer = (byte) ((15 - 5 * difficulty) * 12);
                        accepted = true;
                    } else if (cheatBuffer % 100000000 == 86323663) {
                        midlet.unlockFlags |= 56;
                        for (int level = 0; level < 3; ++level) {
                            midlet.levelScores[level] = 0;
                        }

                        accepted = true;
                    } else if (cheatBuffer % 10000 == 4666) {
                        powerupType = 7;
                        // -1 as a byte keeps the timer non-zero for about 255 ticks of countdown.
                        powerupTimer = -1;
                        accepted = true;
                    }

                    // Any accepted code sets cheatUsed, which hides the best score line on stage
                    // 0.
                    if (accepted) {
                        cheatUsed = 1;
                    }
                }

                return;
            }

            // Outside screenState 10 every object coasts with brakes on and no steering.
            if (midlet.screenState != 10) {
                for (int o = 0; o < 5; ++o) {
                    objBrake[o] = 1;
                    objSteerLeft[o] = 0;
                    objSteerRight[o] = 0;
                }
            } else {
                // Either of two keys per control. Brake is 1 when one is held, which cuts thrust
                // in the physics step below.
                objBrake[0] = !midlet.keyPressed[keyCodes[6]] && !midlet.keyPressed[keyCodes[7]] ? (byte) 0 : (byte) 1;
                objSteerLeft[0] = !midlet.keyPressed[keyCodes[0]] && !midlet.keyPressed[keyCodes[1]] ? (byte) 0 : (byte) 1;
                objSteerRight[0] = !midlet.keyPressed[keyCodes[2]] && !midlet.keyPressed[keyCodes[3]] ? (byte) 0 : (byte) 1;

                if (stage == 0) {
                    // steer the player back when it has left the track
                    int onTrack = 0;
                    int nearest = 0;
                    int nearestDist = 99999999;

                    // Checks the main ring, and the fork ring too once the player is at or past
                    // the fork's first segment.
                    for (int path = 0; path < (this.forkStartTick != -1 && tick - 8 >= this.forkStartTick ? 2 : 1); ++path) {
                        int cos = cosFixed(trackPath[path][nextCheckpoint * 8 + 7]);
                        int sin = sinFixed(trackPath[path][nextCheckpoint * 8 + 7]);
                        // The stage 0 world is 64 tiles, which is 16384 units. & 0x3fff folds the
                        // offset into -8192..8191.
                        int dx = (objX[0] - trackPath[path][nextCheckpoint * 8 + 0] + 8192 & 0x3fff) - 8192;
                        int dy = (objY[0] - trackPath[path][nextCheckpoint * 8 + 1] + 8192 & 0x3fff) - 8192;
                        int reach = trackPath[path][nextCheckpoint * 8 + 2] + 512;
                        int dist = dx * dx + dy * dy;
                        // The player counts as on the track when no more than 2048 units behind
                        // the checkpoint line and within its half width plus 512.
                        if (dx * sin - dy * cos > -2097152 && dist < reach * reach) {
                            onTrack = 1;
                        }

                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = path;
                        }
                    }

                    if (onTrack == 0) {
                        int cos = cosFixed(trackPath[nearest][nextCheckpoint * 8 + 7]);
                        int sin = sinFixed(trackPath[nearest][nextCheckpoint * 8 + 7]);
                        // When the player faces away from the nearest segment's heading, steering
                        // is forced toward it, on the side given by the cross product sign.
                        if (sin * objSin[0] + cos * objCos[0] < 0) {
                            objSteerRight[0] = sin * objCos[0] - cos * objSin[0] < 0 ? (byte) 0 : (byte) 1;
                            objSteerLeft[0] = (byte) (1 - objSteerRight[0]);
                        }
                    }
                } else if (stage == 1) {
                    int onTrack = 0;
                    // Offset from the map centre. (-dy, dx) is square to it, so this forces the
                    // player to keep circling the centre one way.
                    int dx = objX[0] - (mapWidth << 7);
                    int dy = objY[0] - (mapHeight << 7);
                    if (objSin[0] * -dy - objCos[0] * dx < 0) {
                        objSteerRight[0] = objCos[0] * -dy + objSin[0] * dx < 0 ? (byte) 0 : (byte) 1;
                        objSteerLeft[0] = (byte) (1 - objSteerRight[0]);
                    }

                    // Alternates between the far quadrant (beyond tile 48 in x and 34 in y) and
                    // the near one. Each switch counts one half lap.
                    if ((checkpointCount & 1) == 0 && objX[0] > 12288 && objY[0] > 8704 || (checkpointCount & 1) == 1 && objX[0] < 12288 && objY[0] < 8704) {
                        ++checkpointCount;
                    }
                }

                for (int o = 1; o < 5; ++o) {
                    if (objState[o] == -1) {
                        continue;
                    }

                    int tx = 0;
                    int ty = 0;
                    int chase = 0;
                    if (stage == 0) {
                        // On stage 0 an opponent chases the player one tick in three, unless
                        // power-up 9 is active.
                        if (randomInt(3) == 0 && (powerupType != 9 || powerupTimer == 0)) {
                            tx = objX[0];
                            ty = objY[0];
                            chase = 1;
                        }
                    } else if (randomInt(3) == 0 && objDamage[o] > 256) {
                        int best = 16777216;

                        for (int other = 0; other < 5; ++other) {
                            if (objState[other] != -1 && other != o && (other != 0 || powerupType != 9 || powerupTimer == 0)) {
                                int dx = objX[other] - objX[o];
                                int dy = objY[other] - objY[o];
                                if (dx * dx + dy * dy < best) {
                                    tx = objX[other];
                                    ty = objY[other];
                                    chase = 1;
                                    best = dx * dx + dy * dy;
                                }
                            }
                        }
                    }

                    if (chase != 0) {
                        int dx = (tx - objX[o] + (3 * mapWidth << 7)) % (mapWidth << 8) - (mapWidth << 7);
                        int dy = (ty - objY[o] + (3 * mapHeight << 7)) % (mapHeight << 8) - (mapHeight << 7);
                        // side is the target offset projected on the object's right vector, so
                        // positive steers right. Brake is set when the target lies behind.
                        int side = dx * objCos[o] + dy * objSin[o];
                        objSteerLeft[o] = side > 0 ? (byte) 0 : (byte) 1;
                        objSteerRight[o] = side > 0 ? (byte) 1 : (byte) 0;
                        objBrake[o] = dx * objSin[o] - dy * objCos[o] < 0 ? (byte) 1 : (byte) 0;
                    } else {
                        objBrake[o] = (byte) randomInt(2);
                        objSteerLeft[o] = (byte) randomInt(2);
                        objSteerRight[o] = (byte) randomInt(2);
                    }

                    // An opponent may set off a marker in slots 16 to 23 lying 2 to 8 tiles away,
                    // on a coin flip. The chance per tick is 1 in 30 at stage 0 difficulty 0 and 1
                    // in 18 on other stages.
                    if (randomInt(12 * (stage == 0 ? 5 - difficulty : 3) >> 1) == 0 && (powerupType != 9 || powerupTimer == 0)) {
                        int slot = randomInt(8) + 16;
                        if (entities[slot * 7 + 0] != -1) {
                            int dx = entities[slot * 7 + 1] - objX[o];
                            int dy = entities[slot * 7 + 2] - objY[o];
                            int dist = dx * dx + dy * dy;
                            if (dist < 4194304 && dist > 262144 && randomInt(2) == 1) {
                                applyBlastImpact(entities[slot * 7 + 1], entities[slot * 7 + 2], 8);
                            }
                        }
                    }
                }

                // One shot per press: both fire keys are cleared. The blast has radius 8, or 256
                // with power-up 12.
                if ((midlet.keyPressed[keyCodes[4]] || midlet.keyPressed[keyCodes[5]]) && ammo > 0) {
                    --ammo;
                    midlet.keyPressed[keyCodes[4]] = false;
                    midlet.keyPressed[keyCodes[5]] = false;
                    applyBlastImpact(aimX, aimY, powerupType == 12 && powerupTimer != 0 ? 256 : 8);
                }
            }
        } else {
            // With the player gone or out of time, it brakes and idleTicks counts up.
            ++idleTicks;
            objBrake[0] = 1;
            objSteerLeft[0] = 0;
            objSteerRight[0] = 0;
        }

        // Type 2 is left alone, so stage 2's counter changes only through blasts.
        if (powerupTimer != 0 && powerupType != 2) {
            --powerupTimer;
        }

        // Stage 1 always respawns at tile (52, 56). Elsewhere the point is taken every 16 ticks
        // while the player is grounded, touching no wall and averaging above 256 in corner height.
        if (stage == 1) {
            checkpointX = 13312;
            checkpointY = 14336;
        } else if (objAirborne[0] == 0 && (timeRemaining & 15) == 0 && objContact[0] + objContact[1] + objContact[2] + objContact[3] == 0 && objCornerHeight[0] + objCornerHeight[1] + objCornerHeight[2] + objCornerHeight[3] > 1024) {
            checkpointX = objX[0];
            checkpointY = objY[0];
        }

        int initialVelX = objVelX[0];
        int initialVelY = objVelY[0];
        // Objects marked here return to their pre-move position at the end of their update.
        boolean[] hit = new boolean[5];

        for (int obj = 0; obj < 5; ++obj) {
            if (objState[obj] == -1) {
                continue;
            }

            int x = objX[obj];
            int y = objY[obj];
            // Thrust of 4 * sin per tick when not braking, doubled while steering. Example:
            // heading 90 adds 4096 to x velocity, or 8192 while steering.
            objVelX[obj] += objSin[obj] * (1 - objBrake[obj] << 2) * (objSteerLeft[obj] + objSteerRight[obj] != 0 ? 2 : 1);
            objVelY[obj] -= objCos[obj] * (1 - objBrake[obj] << 2) * (objSteerLeft[obj] + objSteerRight[obj] != 0 ? 2 : 1);
            // Turn rate 5 degrees grounded or 2 airborne, times 2, or times 3 while braking.
            // Example: grounded, braking and steering right gives 15 degrees.
            objHeading[obj] += (5 - objAirborne[obj] * 3) * (objSteerRight[obj] - objSteerLeft[obj]) * (2 + objBrake[obj]);
            // Grounded friction subtracts a share of the four corner surface terms. With all terms
            // 0 it is 1024 - 24 = 1000, keeping about 97.7% of velocity per tick.
            int friction = objAirborne[obj] == 1 ? 976 : 1024 - (64 * (colorTable[objTexture[0 + (obj << 2)] + 0] + colorTable[objTexture[1 + (obj << 2)] + 0] + colorTable[objTexture[2 + (obj << 2)] + 0] + colorTable[objTexture[3 + (obj << 2)] + 0] + 768) >> 11);
            if (obj == 0 && powerupType == 7 && powerupTimer != 0) {
                // Power-up 7 halves the loss toward 1024, and stage 1 cuts it to three quarters.
                friction = friction + 1024 >> 1;
            } else if (stage == 1) {
                friction = 3 * friction + 1024 >> 2;
            }

            objVelX[obj] = objVelX[obj] * friction >> 10;
            objVelY[obj] = objVelY[obj] * friction >> 10;

            if (objHeading[obj] > 180) {
                objHeading[obj] -= 360;
            } else if (objHeading[obj] < -180) {
                objHeading[obj] += 360;
            }

            objSin[obj] = sinFixed(objHeading[obj]);
            objCos[obj] = cosFixed(objHeading[obj]);
            objX[obj] += objVelX[obj] * 7 >> 13;
            objY[obj] += objVelY[obj] * 7 >> 13;
            if (obj == 0) {
                // The aim moves with the player, at half speed while locked on.
                aimX += objVelX[obj] * 7 >> (aimLocked ? 14 : 13);
                aimY += objVelY[obj] * 7 >> (aimLocked ? 14 : 13);
            }

            // Wrapping also shifts the pre-move copy, the camera, prevCamX and the aim by the same
            // amount, so the wrap shows no jump and the buffer keeps its reuse.
            while (objX[obj] < 0) {
                objX[obj] += mapWidth << 8;
                x += mapWidth << 8;
                if (obj == 0) {
                    prevCamX += mapWidth << 8;
                    camX += mapWidth << 8;
                    aimX += mapWidth << 8;
                }
            }

            while (objX[obj] >= mapWidth << 8) {
                objX[obj] -= mapWidth << 8;
                x -= mapWidth << 8;
                if (obj == 0) {
                    prevCamX -= mapWidth << 8;
                    camX -= mapWidth << 8;
                    aimX -= mapWidth << 8;
                }
            }

            while (objY[obj] < 0) {
                objY[obj] += mapHeight << 8;
                y += mapHeight << 8;
                if (obj == 0) {
                    prevCamY += mapHeight << 8;
                    camY += mapHeight << 8;
                    aimY += mapHeight << 8;
                }
            }

            while (objY[obj] >= mapHeight << 8) {
                objY[obj] -= mapHeight << 8;
                y -= mapHeight << 8;
                if (obj == 0) {
                    prevCamY -= mapHeight << 8;
                    camY -= mapHeight << 8;
                    aimY -= mapHeight << 8;
                }
            }

            updateGroundHeights(obj);

            for (int c = 0; c < 4; ++c) {
                // Contact starts each tick at 128 for corners facing ground more than 128 above
                // them, a step too high to climb.
                objContact[c + (obj << 2)] = objGroundHeight[c + (obj << 2)] > objCornerHeight[c + (obj << 2)] + 128 ? 128 : 0;
            }

            // Collisions are tested when grounded, or when the corner heights sum to less than
            // 1024 above the ground sum.
            if (objAirborne[obj] == 0 || objCornerHeight[0 + (obj << 2)] + objCornerHeight[1 + (obj << 2)] + objCornerHeight[2 + (obj << 2)] + objCornerHeight[3 + (obj << 2)] < objGroundHeight[0 + (obj << 2)] + objGroundHeight[1 + (obj << 2)] + objGroundHeight[2 + (obj << 2)] + objGroundHeight[3 + (obj << 2)] + 1024) {
                int sum = objCornerHeight[0 + (obj << 2)] + objCornerHeight[1 + (obj << 2)] + objCornerHeight[2 + (obj << 2)] + objCornerHeight[3 + (obj << 2)];

                // Each pair is tested once, from the lower slot. The two must have corner height
                // sums within 256 of each other.
                for (int other = obj + 1; other < 5; ++other) {
                    int otherSum = objCornerHeight[0 + (other << 2)] + objCornerHeight[1 + (other << 2)] + objCornerHeight[2 + (other << 2)] + objCornerHeight[3 + (other << 2)];
                    if (other != obj && objState[other] != -1 && otherSum > sum - 256 && otherSum < sum + 256) {
                        int otherStats = (objState[other] & 15) * 8;
                        // forceScale 0 sets touching corners to the other's mass capped at 128.
                        if (checkCollision(obj, objX[other], objY[other], objHeading[other], objectStats[otherStats + 0], objectStats[otherStats + 1], objectStats[otherStats + 2], 0)) {
                            int velX = objVelX[obj];
                            int velY = objVelY[obj];
                            int otherVelX = objVelX[other];
                            int otherVelY = objVelY[other];
                            int ownStats = (objState[obj] & 15) * 8;
                            // Each receives a quarter of the other's velocity scaled by mass
                            // ratio, but only if the other was moving toward it.
                            if ((objX[obj] - objX[other]) * otherVelX + (objY[obj] - objY[other]) * otherVelY > 0) {
                                objVelX[obj] += otherVelX * objectStats[otherStats + 2] / objectStats[ownStats + 2] >> 2;
                                objVelY[obj] += otherVelY * objectStats[otherStats + 2] / objectStats[ownStats + 2] >> 2;
                            }

                            if ((objX[other] - objX[obj]) * velX + (objY[other] - objY[obj]) * velY > 0) {
                                objVelX[other] += velX * objectStats[ownStats + 2] / objectStats[otherStats + 2] >> 2;
                                objVelY[other] += velY * objectStats[ownStats + 2] / objectStats[otherStats + 2] >> 2;
                            }

                            int impactX = (objVelX[obj] > 0 ? objVelX[obj] : -objVelX[obj]) + (objVelX[other] > 0 ? objVelX[other] : -objVelX[other]);
                            int impactY = (objVelY[obj] > 0 ? objVelY[obj] : -objVelY[obj]) + (objVelY[other] > 0 ? objVelY[other] : -objVelY[other]);
                            // Impact strength is the larger axis sum plus half the smaller,
                            // shifted down and scaled by the other's mass. Both sides take damage
                            // with score factor 8.
                            applyDamage(obj, ((impactX > impactY ? impactX + (impactY >> 1) : impactY + (impactX >> 1)) >> 8) * objectStats[otherStats + 2] >> 12, 8);
                            applyDamage(other, ((impactX > impactY ? impactX + (impactY >> 1) : impactY + (impactX >> 1)) >> 8) * objectStats[ownStats + 2] >> 12, 8);
                            hit[obj] = true;
                            hit[other] = true;
                            // A destroyed object ends its pair loop by pushing other past the last
                            // slot.
                            if (objState[obj] == -1) {
                                other = 5;
                            }
                        }
                    }
                }

                if (objState[obj] != -1) {
                    for (int i = 0, ed = 0; i < 24; ++i, ed += 7) {
                        int type = entities[ed + 0];
                        if (type == -1) {
                            continue;
                        }

                        int stats = type * 5;
                        // Only resting entities in slots 0 to 23 are hit. Force 0 means they add
                        // no wall contact.
                        if (entities[ed + 3] != 0 || !checkCollision(obj, entities[ed + 1], entities[ed + 2], 0, spriteStats[stats + 0], spriteStats[stats + 1], 0, 0)) {
                            continue;
                        }

                        // Kinds 3 and 4 explode on contact with a size-256 effect.
                        if (type == 4 || type == 3) {
                            entities[ed + 0] = -1;
                            spawnEffect(entities[ed + 1], entities[ed + 2], 256);
                            continue;
                        }

                        entities[ed + 3] = 1;
                        // Other kinds fly off with the offset from the object plus a third of its
                        // velocity. The non-zero age then stops them being hit again.
                        entities[ed + 4] = ((entities[ed + 1] - objX[obj] + (3 * mapWidth << 7)) % (mapWidth << 8) - (mapWidth << 7) << 5) + objVelX[obj] / 3 >> 9;
                        entities[ed + 5] = ((entities[ed + 2] - objY[obj] + (3 * mapHeight << 7)) % (mapHeight << 8) - (mapHeight << 7) << 5) + objVelY[obj] / 3 >> 9;
                        // Kinds 7 and up are pickups. Kind 10 repairs 1024 / (6 + difficulty) for
                        // any object, and the others act only for the player. Example: difficulty
                        // 0 power-ups last 180 ticks, and kind 7 on stage 0 lasts 240 - 180 = 60.
                        if (type >= 7) {
                            if (type == 10) {
                                objDamage[obj] -= 1024 / (6 + difficulty);
                                if (objDamage[obj] < 0) {
                                    objDamage[obj] = 0;
                                }
                            } else if (obj == 0) {
                                if (type == 8) {
                                    ammo += 6;
                                    if (ammo > 99) {
                                        ammo = 99;
                                    }
                                } else if (type == 11) {
                                    timeRemaining += (stage == 2 ? 30 : 5) * 12;
                                    if (timeRemaining > 99 * 12) {
                                        timeRemaining = 99 * 12;
                                    }
                                } else {
                                    powerupType = (byte) type;
                                    powerupTimer = (byte) ((15 - difficulty * 5) * 12);
                                    if (type == 7 && stage == 0) {
                                        powerupTimer = (byte) (240 - powerupTimer);
                                    }
                                }
                            }

                            if (obj == 0 && (stage == 0 || stage == 3)) {
                                score += 100;
                            }
                        }
                    }
                }
            }

            if (objState[obj] == -1) {
                continue;
            }

            // Each touching corner pushes the object from that corner toward its centre (9 parts
            // along, 6 across), turns it by contact / 16 degrees, pulls it halfway back, and
            // damages it with factor 2.
            int contacts = 0;
            for (int c = 0; c < 4; ++c) {
                if (objContact[c + (obj << 2)] != 0) {
                    objVelX[obj] += objSin[obj] * (c != 2 && c != 3 ? -1 : 1) * objContact[c + (obj << 2)] * 9 + objCos[obj] * (c != 0 && c != 2 ? -1 : 1) * objContact[c + (obj << 2)] * 6 >> 6;
                    objVelY[obj] += -(objCos[obj] * (c != 2 && c != 3 ? -1 : 1) * objContact[c + (obj << 2)] * 9) + objSin[obj] * (c != 0 && c != 2 ? -1 : 1) * objContact[c + (obj << 2)] * 6 >> 6;
                    objHeading[obj] += (objContact[c + (obj << 2)] >> 4) * (c != 1 && c != 2 ? 1 : -1);
                    objX[obj] = objX[obj] + x >> 1;
                    objY[obj] = objY[obj] + y >> 1;
                    int speedX = objVelX[obj] > 0 ? objVelX[obj] : -objVelX[obj];
                    int speedY = objVelY[obj] > 0 ? objVelY[obj] : -objVelY[obj];
                    applyDamage(obj, ((speedX > speedY ? speedX + (speedY >> 1) : speedY + (speedX >> 1)) >> 8) * objContact[c + (obj << 2)] >> 15, 2);
                    ++contacts;
                }
            }

            // A wall contact may have destroyed the object; it is not landed or damaged again.
            if (objState[obj] == -1) {
                continue;
            }

            // Two or more wall contacts count as a collision, so the object returns fully to where
            // it was before this tick's move.
            hit[obj] |= contacts > 1;
            if (contacts != 0) {
                objSin[obj] = sinFixed(objHeading[obj]);
                objCos[obj] = cosFixed(objHeading[obj]);
            }

            if (hit[obj]) {
                objX[obj] = x;
                objY[obj] = y;
            }

            // Grounded corners within 128 of the ground snap to it. Corners higher than that are
            // marked lifted, and lower ones keep climbing.
            if (objAirborne[obj] == 0) {
                int lifted = 0;
                for (int c = 0; c < 4; ++c) {
                    if (objGroundHeight[c + (obj << 2)] < objCornerHeight[c + (obj << 2)] + 128 && objGroundHeight[c + (obj << 2)] > objCornerHeight[c + (obj << 2)] - 128) {
                        objCornerHeight[c + (obj << 2)] = objGroundHeight[c + (obj << 2)];
                    } else if (objCornerHeight[c + (obj << 2)] > objGroundHeight[c + (obj << 2)]) {
                        lifted |= 1 << c;
                    }
                }

                // Unless both front corners (bits 0 and 1) or both rear corners (bits 2 and 3) are
                // lifted, corners move 64 toward the ground when they are on the far side of the
                // average.
                if ((lifted & 3) != 3 && (lifted & 12) != 12) {
                    int average = 0;
                    for (int c = 0; c < 4; ++c) {
                        average += objCornerHeight[c + (obj << 2)] >> 2;
                    }

                    for (int c = 0; c < 4; ++c) {
                        if (objCornerHeight[c + (obj << 2)] > objGroundHeight[c + (obj << 2)] && objCornerHeight[c + (obj << 2)] > average) {
                            objCornerHeight[c + (obj << 2)] -= 64;
                        } else if (objCornerHeight[c + (obj << 2)] < objGroundHeight[c + (obj << 2)] && objCornerHeight[c + (obj << 2)] < average) {
                            objCornerHeight[c + (obj << 2)] += 64;
                        }
                    }
                } else {
                    objAirborne[obj] = 1;
                    // Launch speed from the front-minus-rear height over half length. Example: 512
                    // over 128 gives 1024 * 20000 >> 19 = 39.
                    objVelZ[obj] = (objCornerHeight[0 + (obj << 2)] + objCornerHeight[1 + (obj << 2)] - objCornerHeight[2 + (obj << 2)] - objCornerHeight[3 + (obj << 2)] << 8) / objectStats[1] * 4000 * 5 >> 19;
                    if (obj == 0 && (stage == 0 || stage == 3)) {
                        score += 100;
                    }
                }
            } else {
                for (int c = 0; c < 4; ++c) {
                    // Each airborne corner moves by objVelZ, and the front pair drops 4 more, so
                    // the nose dips during flight.
                    objCornerHeight[c + (obj << 2)] += objVelZ[obj] - (1 - (c >> 1) << 2);
                }

                int below = 0;
                for (int c = 0; c < 4; ++c) {
                    if (objCornerHeight[c + (obj << 2)] < objGroundHeight[c + (obj << 2)]) {
                        ++below;
                        // A corner less than 128 below the ground is lifted onto it. Deeper
                        // corners count toward the landing test.
                        if (objCornerHeight[c + (obj << 2)] > objGroundHeight[c + (obj << 2)] - 128) {
                            objCornerHeight[c + (obj << 2)] = objGroundHeight[c + (obj << 2)];
                        }
                    }
                }

                // A corner height sum under 768 (average below 192), as over holes at -1024,
                // counts as a fall.
                if (objCornerHeight[0 + (obj << 2)] + objCornerHeight[1 + (obj << 2)] + objCornerHeight[2 + (obj << 2)] + objCornerHeight[3 + (obj << 2)] < 768) {
                    // fell off the map
                    if (obj == 0) {
                        // The player takes an eighth of its cap, then if still alive restarts at
                        // the checkpoint with 36 ticks of power-up 9. The camera shifts with it,
                        // and screenState is set to 9.
                        applyDamage(0, 1024 * objectStats[(objState[0] & 15) * 8 + 2] / objectStats[2] >> 3, 0);
                        if (objState[0] != -1) {
                            powerupType = 9;
                            powerupTimer = 36;
                            camX += checkpointX - objX[0];
                            camY += checkpointY - objY[0];
                            objX[0] = checkpointX;
                            objY[0] = checkpointY;
                            objVelX[0] = 0;
                            objVelY[0] = 0;
                            objAirborne[0] = 0;
                            updateGroundHeights(0);

                            for (int c = 0; c < 4; ++c) {
                                objCornerHeight[c] = objGroundHeight[c];
                            }

                            if (stage == 1) {
                                timeRemaining -= (difficulty + 1) * 12;
                            }

                            midlet.screenState = 9;
                            midlet.ticker.ticks = 0;
                        }
                    } else {
                        // Opponents take 16384 damage before the per-hit cap.
                        applyDamage(obj, 16384, 8);
                    }
                } else if (below > 2) {
                    if (objVelZ[obj] < 0) {
                        applyDamage(obj, (objVelZ[obj] * objVelZ[obj] * 6 >> 7) * objectStats[(objState[obj] & 15) * 8 + 2] / objectStats[2], 2);
                        if (obj == 0) {
                            midlet.vibrateTicks = 0;
                        }
                    }

                    objAirborne[obj] = 0;
                    objVelZ[obj] = 0;
                } else {
                    // Gravity: 2 per tick.
                    objVelZ[obj] -= 2;
                }
            }
        }

        for (int i = 0, ed = 0; i < 36; ++i, ed += 7) {
            if (entities[ed + 0] == -1) {
                continue;
            }

            int stats = entities[ed + 0] * 5;
            // Moving entities and every effect slot 24 to 35 move and age. The lifetime is twice
            // the sheet's frame count, halved for kinds 5 and 6.
            if (entities[ed + 3] != 0 || i >= 24) {
                entities[ed + 1] += entities[ed + 4];
                entities[ed + 2] += entities[ed + 5];
                int lifetime = spriteStats[stats + 2] * spriteStats[stats + 3] << 1;
                if (entities[ed + 0] == 5 || entities[ed + 0] == 6) {
                    lifetime >>= 1;
                }

                ++entities[ed + 3];
                if (entities[ed + 3] >= lifetime) {
                    entities[ed + 0] = -1;
                } else if ((entities[ed + 0] == 5 || entities[ed + 0] == 6) && entities[ed + 3] == 4) {
                    // Effects blast once at age 4 with half their stored amount, which can chain
                    // into further explosions.
                    applyBlastImpact(entities[ed + 1], entities[ed + 2], entities[ed + 6] >> 1);
                }
            } else if (entities[ed + 0] >= 7 && entities[ed + 6] > 0) {
                // Resting pickups run their field 6 countdown toward 0.
                --entities[ed + 6];
            }
        }

        // Default aim about 8.25 tiles ahead: a sin of 1024 gives 16 * 132 = 2112 units.
        targetX = objX[0] + 132 * (objSin[0] >> 4 >> 2);
        targetY = objY[0] - 132 * (objCos[0] >> 4 >> 2);
        bestDist = 16777215;
        hasTarget = false;

        for (int o = 1; o < 5; ++o) {
            if (objState[o] != -1) {
                checkTarget(objX[o], objY[o], true);
            }
        }

        // Opponents first, then entity kinds 0, 2, 3 and 4 in slots 0 to 23.
        for (int i = 0, k = 0; i < 24; ++i, k += 7) {
            if (entities[k + 0] == 2 || entities[k + 0] == 3 || entities[k + 0] == 0 || entities[k + 0] == 4) {
                checkTarget(entities[k + 1], entities[k + 2], false);
            }
        }

        // keep a mine or crate slot filled somewhere ahead of the player
        int markerSlot = (timeRemaining % 8 + 16) * 7;
        // Each tick checks one marker slot, 16 + timeRemaining % 8. It refills the slot when empty
        // or more than about 22.9 tiles away (523 is about 22.9 squared).
        int respawn = entities[markerSlot + 0] == -1 ? 1 : 0;
        if (respawn == 0) {
            int dx = ((entities[markerSlot + 1] - objX[0] >> 8) + (3 * mapWidth >> 1)) % mapWidth - (mapWidth >> 1);
            int dy = ((entities[markerSlot + 2] - objY[0] >> 8) + (3 * mapHeight >> 1)) % mapHeight - (mapHeight >> 1);
            respawn = dx * dx + dy * dy > 523 ? 1 : 0;
        }

        if (respawn != 0) {
            // Within 45 degrees of the player's heading and 3696 units ahead (1024 * 231 >> 6),
            // about 14.4 tiles.
            int angle = objHeading[0] + randomInt(90) - 45;
            int spawnX = objX[0] + (sinFixed(angle) * 231 >> 4 >> 2);
            int spawnY = objY[0] - (cosFixed(angle) * 231 >> 4 >> 2);
            int cell = tileIndexAt(spawnX, spawnY);
            // Only on cells with no overlay and a height code other than 5 or 0. Otherwise the
            // slot stays empty.
            if (tileOverlay[cell] == -1 && tileMeta[cell] != 5 && tileMeta[cell] != 0) {
                // Kind 3 with chance (lapCount + 4 * difficulty + stage + 1) / 128, else kind 2.
                entities[markerSlot + 0] = randomInt(128) <= lapCount + (difficulty << 2) + stage ? 3 : 2;
                entities[markerSlot + 1] = spawnX;
                entities[markerSlot + 2] = spawnY;
                entities[markerSlot + 3] = 0;
            } else {
                entities[markerSlot + 0] = -1;
            }
        }

        if (firstFrame) {
            aimX = targetX;
            aimY = targetY;
        } else if (hasTarget) {
            // Eases a quarter of the way when a target exists and an eighth otherwise.
            aimX = aimX * 3 + targetX >> 2;
            aimY = aimY * 3 + targetY >> 2;
        } else {
            aimX = aimX * 7 + targetX >> 3;
            aimY = aimY * 7 + targetY >> 3;
        }

        aimLocked = hasTarget && aimX > targetX - 256 && aimX < targetX + 256 && aimY > targetY - 256 && aimY < targetY + 256;

        if (stage == 0) {
            for (int path = 0; path < (this.forkStartTick != -1 && tick - 8 >= this.forkStartTick ? 2 : 1); ++path) {
                int cos = cosFixed(trackPath[path][nextCheckpoint * 8 + 7]);
                int sin = sinFixed(trackPath[path][nextCheckpoint * 8 + 7]);
                int dx = (objX[0] - trackPath[path][nextCheckpoint * 8 + 0] + 8192 & 0x3fff) - 8192;
                int dy = (objY[0] - trackPath[path][nextCheckpoint * 8 + 1] + 8192 & 0x3fff) - 8192;
                int reach = trackPath[path][nextCheckpoint * 8 + 2] + 512;
                // Crossing is being past the segment line in its forward direction and within half
                // width plus 512. Each crossing scores 10 + 5 * (lap + 2 * difficulty).
                if (dx * sin - dy * cos > 0 && dx * dx + dy * dy < reach * reach) {
                    score += 10 + 5 * (lapCount + (difficulty << 1));
                    nextCheckpoint = (byte) ((nextCheckpoint + 1) % 64);
                    // Once the player is 12 ticks past the fork start, the fork ends. If the
                    // crossing was on ring 1, the fork's segments replace ring 0's from
                    // forkStartTick to tick.
                    if (this.forkStartTick != -1 && tick > this.forkStartTick + 8 + 4) {
                        if (path == 1) {
                            // the player took the fork, so it becomes the main track
                            for (int t = this.forkStartTick; t <= tick; ++t) {
                                for (int k = 0; k < 8; ++k) {
                                    trackPath[0][t % 64 * 8 + k] = trackPath[1][t % 64 * 8 + k];
                                }
                            }
                        }

                        this.forkStartTick = -1;
                    }

                    for (int o = 1; o < 5; ++o) {
                        if (objState[o] != -1) {
                            // Opponents and entities in slots 0 to 15 more than about 22.9 tiles
                            // from the player are removed. & 0x3f folds tile offsets for the
                            // 64-tile map.
                            int ox = ((objX[o] - objX[0] >> 8) + 32 & 0x3f) - 32;
                            int oy = ((objY[o] - objY[0] >> 8) + 32 & 0x3f) - 32;
                            if (ox * ox + oy * oy > 523) {
                                objState[o] = -1;
                            }
                        }
                    }

                    for (int k = 0, e = 0; k < 16; ++k, e += 7) {
                        if (entities[e + 0] != -1) {
                            int ex = ((entities[e + 1] - objX[0] >> 8) + 32 & 0x3f) - 32;
                            int ey = ((entities[e + 2] - objY[0] >> 8) + 32 & 0x3f) - 32;
                            if (ex * ex + ey * ey > 523) {
                                entities[e + 0] = -1;
                            }
                        }
                    }
                }
            }

            // Runs on ticks that will generate a segment. A new piece is picked with chance
            // (lapCount + 1) / 128 when there is no fork, and a locked piece is always pursued.
            if ((trackIndex + 64 - nextCheckpoint) % 64 < 8 && (this.forkStartTick == -1 && randomInt(128) <= lapCount || this.lockedPiece != -1)) {
                int chosen = this.lockedPiece;
                if (chosen == -1) {
                    int matches = 0;

                    // Pieces 16 to 26 qualify when their first path point matches the current
                    // segment's ground type and both overlays and the lap reaches field 14.
                    // Keeping each match with chance 1 / matches picks uniformly among them.
                    for (int piece = 16; piece <= 26; ++piece) {
                        short[] header = midlet.readShorts(midlet.pieceTable[piece * 16 + 12], 14);
                        if (trackPath[0][trackIndex * 8 + 3] == header[3] && trackPath[0][trackIndex * 8 + 5] == header[5] && trackPath[0][trackIndex * 8 + 6] == header[6] && lapCount >= midlet.pieceTable[piece * 16 + 14]) {
                            ++matches;
                            if (randomInt(matches) == 0) {
                                chosen = piece;
                            }
                        }
                    }
                }

                if (chosen != -1) {
                    // Folds the heading into -45..314 so dividing by 90 rounds to the nearest
                    // quarter turn. Example: -30 stays -30, giving 0, and 200 gives 180.
                    int angle = (trackPath[0][trackIndex * 8 + 7] + 405) % 360 - 45;
                    // The piece is placed only when the track already matches its level, its width
                    // within 192 and its heading within 8 degrees. Otherwise it is locked in and
                    // the generator steers toward those values.
                    if (spawnTimer > 6 && this.pieceLevel == trackPath[0][trackIndex * 8 + 4] && this.pieceWidth > trackPath[0][trackIndex * 8 + 2] - 192 && this.pieceWidth < trackPath[0][trackIndex * 8 + 2] + 192 && pieceHeading > angle - 8 && pieceHeading < angle + 8) {
                        this.lockedPiece = -1;
                        int segment = trackIndex;
                        placePiece(chosen, trackPath[0][trackIndex * 8 + 0] >> 8, trackPath[0][trackIndex * 8 + 1] >> 8, pieceHeading / 90);
                        // Negative by half the piece height, so further changes wait until the
                        // track is past the piece.
                        spawnTimer = -(midlet.pieceTable[chosen * 16 + 7] >> 1);

                        // Re-smooths the area around every ring segment after the piece is
                        // stamped.
                        do {
                            int next = (segment + 1) % 64;
                            carveTrack(0, next, 0, segment);
                            segment = next;
                        } while (segment != trackIndex);
                    } else if (this.lockedPiece == -1) {
                        short[] header = midlet.readShorts(midlet.pieceTable[chosen * 16 + 12], 14);
                        this.lockedPiece = chosen;
                        pieceHeading = angle / 90 * 90;
                        this.pieceLevel = header[4];
                        this.pieceWidth = header[2];
                    }
                }
            }

            // Generates segments until the ring is 8 ahead of the player's checkpoint.
            while ((trackIndex + 64 - nextCheckpoint) % 64 < 8) {
                byte prev = trackIndex;
                trackIndex = (byte) ((trackIndex + 1) % 64);

                ++tick;
                ++spawnTimer;
                // A fork may start only with no fork or locked piece, equal side overlays other
                // than 104, and more than 16 ticks to the lap end. The chance is (lapCount + 1) /
                // 512.
                if (this.forkStartTick == -1 && this.lockedPiece == -1 && trackPath[0][prev * 8 + 5] == trackPath[0][prev * 8 + 6] && trackPath[0][prev * 8 + 5] != 104 && (lapCount + 1) * 40 + lapCount * lapCount - 32 > tick + 16 && randomInt(512) <= lapCount) {
                    this.forkStartTick = tick;
                }

                for (int path = 0; path < (this.forkStartTick == -1 ? 1 : 2); ++path) {
                    // At the fork's first tick, ring 1 branches from ring 0's last segment. After
                    // that each ring continues from itself.
                    int source = path != 0 && tick != this.forkStartTick ? 1 : 0;
                    int cos = cosFixed(trackPath[source][prev * 8 + 7]);
                    int sin = sinFixed(trackPath[source][prev * 8 + 7]);
                    // Each segment sits half a unit step ahead, 512 units or 2 tiles, wrapped to
                    // 64 tiles.
                    trackPath[path][trackIndex * 8 + 0] = trackPath[source][prev * 8 + 0] + (sin >> 1) & 0x3fff;
                    trackPath[path][trackIndex * 8 + 1] = trackPath[source][prev * 8 + 1] - (cos >> 1) & 0x3fff;
                    trackPath[path][trackIndex * 8 + 7] = trackPath[source][prev * 8 + 7];
                    if (this.lockedPiece != -1) {
                        // A locked piece turns the track 8 degrees per segment until it is within
                        // 4 degrees of the piece heading.
                        int turn = (pieceHeading - trackPath[0][trackIndex * 8 + 7] + 540) % 360 - 180;
                        if (turn < -4) {
                            trackPath[path][trackIndex * 8 + 7] -= 8;
                        } else if (turn > 4) {
                            trackPath[path][trackIndex * 8 + 7] += 8;
                        }
                    } else {
                        // Normal segments turn -16..16 degrees at random. During a fork the rings
                        // drift -1 and +1. At the fork start both get (tick & 31) + 16 and ring 1
                        // loses 64. Example: tick & 31 = 10 gives +25 and -37.
                        trackPath[path][trackIndex * 8 + 7] += (this.forkStartTick == -1 ? randomInt(33) - 16 : (path << 1) - 1) + (tick == this.forkStartTick ? (tick & 31) + 16 - (path << 6) : 0);
                    }

                    while (trackPath[path][trackIndex * 8 + 7] < -180) {
                        trackPath[path][trackIndex * 8 + 7] += 360;
                    }

                    while (trackPath[path][trackIndex * 8 + 7] > 180) {
                        trackPath[path][trackIndex * 8 + 7] -= 360;
                    }

                    trackPath[path][trackIndex * 8 + 2] = trackPath[source][prev * 8 + 2];
                    if (this.lockedPiece != -1) {
                        if (trackPath[path][trackIndex * 8 + 2] > this.pieceWidth + 128) {
                            trackPath[path][trackIndex * 8 + 2] -= 256;
                        } else if (trackPath[path][trackIndex * 8 + 2] < this.pieceWidth - 128) {
                            trackPath[path][trackIndex * 8 + 2] += 256;
                        }
                    } else {
                        // Random width change of -256..255, clamped to 768..1024 less 16 per lap.
                        // Example: lap 4 gives 704..960.
                        trackPath[path][trackIndex * 8 + 2] += randomInt(512) - 256;
                        if (trackPath[path][trackIndex * 8 + 2] < 768 - (lapCount << 4)) {
                            trackPath[path][trackIndex * 8 + 2] = 768 - (lapCount << 4);
                        } else if (trackPath[path][trackIndex * 8 + 2] > 1024 - (lapCount << 4)) {
                            trackPath[path][trackIndex * 8 + 2] = 1024 - (lapCount << 4);
                        }
                    }

                    trackPath[path][trackIndex * 8 + 4] = trackPath[source][prev * 8 + 4];
                    // Level changes need spawnTimer over 3 and no fork. On ground type 35 the
                    // level steps by ±1 within 1..4, with chance 1 in 4, or 1 in 16 at levels 2
                    // and 3.
                    if (spawnTimer > 3 && this.forkStartTick == -1) {
                        if (this.lockedPiece != -1) {
                            if (this.pieceLevel > trackPath[path][trackIndex * 8 + 4]) {
                                ++trackPath[path][trackIndex * 8 + 4];
                            } else if (this.pieceLevel < trackPath[path][trackIndex * 8 + 4]) {
                                --trackPath[path][trackIndex * 8 + 4];
                            }
                        } else if (trackPath[source][prev * 8 + 3] == 35 && randomInt(trackPath[path][trackIndex * 8 + 4] != 2 && trackPath[path][trackIndex * 8 + 4] != 3 ? 4 : 16) == 0) {
                            int level;
                            do {
                                level = trackPath[path][trackIndex * 8 + 4] + (randomInt(2) << 1) - 1;
                            } while (level < 1 || level > 4);

                            trackPath[path][trackIndex * 8 + 4] = (byte) level;
                        }

                        if (trackPath[path][trackIndex * 8 + 4] != trackPath[source][prev * 8 + 4]) {
                            spawnTimer = 0;
                        }
                    }

                    trackPath[path][trackIndex * 8 + 5] = trackPath[source][prev * 8 + 5];
                    trackPath[path][trackIndex * 8 + 6] = trackPath[source][prev * 8 + 6];
                    trackPath[path][trackIndex * 8 + 3] = trackPath[source][prev * 8 + 3];
                    // Cells considered: half width plus 9 tiles across and 10 down, or 2 more when
                    // an overlay is 99.
                    int minX = (trackPath[path][trackIndex * 8 + 0] - trackPath[path][trackIndex * 8 + 2] >> 8) - 9;
                    int maxX = (trackPath[path][trackIndex * 8 + 0] + trackPath[path][trackIndex * 8 + 2] >> 8) + 9;
                    int minY = (trackPath[path][trackIndex * 8 + 1] - trackPath[path][trackIndex * 8 + 2] >> 8) - 10;
                    int maxY = (trackPath[path][trackIndex * 8 + 1] + trackPath[path][trackIndex * 8 + 2] >> 8) + 10;
                    if (trackPath[path][trackIndex * 8 + 5] == 99 || trackPath[path][trackIndex * 8 + 6] == 99) {
                        minX -= 2;
                        minY -= 2;
                        maxX += 2;
                        maxY += 2;
                    }

                    int radius2 = trackPath[path][trackIndex * 8 + 2] * trackPath[path][trackIndex * 8 + 2];
                    byte ground = (byte) trackPath[path][trackIndex * 8 + 3];
                    if (ground == 35) {
                        // Type 35 ground is per level: level 1 uses 35, level 2 uses 34, and so
                        // on.
                        ground = (byte) (ground - trackPath[path][trackIndex * 8 + 4] + 1);
                    }

                    // stamp the new segment into the tile map
                    int dy = (minY << 8) + 128 - trackPath[path][trackIndex * 8 + 1];
                    int row = minY;
                    while (row <= maxY) {
                        int dx = (minX << 8) + 128 - trackPath[path][trackIndex * 8 + 0];
                        int col = minX;
                        while (col <= maxX) {
                            int ahead = dx * sin - dy * cos;
                            if (ahead > -1310720) {
                                int cell = ((row & 0x3f) << 6) + (col & 0x3f);
                                if (ahead < 262144) {
                                    int dist = dx * dx + dy * dy;
                                    // Cells stamped within the last 12 ticks only lose their
                                    // overlay when inside 7/8 of the radius squared.
                                    if (tick - tileStamps[cell] > 12) {
                                        tileStamps[cell] = tick;
                                        tileTypes[cell] = ground;
                                        if (ground == 122) {
                                            if (randomInt(32) == 0) {
                                                tileTypes[cell] = randomInt(2) == 0 ? (byte) 123 : (byte) 126;
                                            }
                                        } else if (ground == -120) {
                                            tileTypes[cell] = (byte) (136 + randomInt(3));
                                        }

                                        // Cells beyond 7/8 of the radius squared, and beyond 5/4
                                        // or a random edge, get the side overlay chosen by the
                                        // lateral sign. Overlay 99 gets height code 0 and the
                                        // others code 5. Inner cells become road at the segment
                                        // level.
                                        if (dist >= radius2 * 7 >> 3 && (dist >= radius2 * 5 >> 2 || dist + (randomInt(17) - 8) * (radius2 >> 3) >= radius2)) {
                                            tileOverlay[cell] = (byte) trackPath[path][trackIndex * 8 + (dx * cos + dy * sin > 0 ? 6 : 5)];
                                            if (tileOverlay[cell] == 0) {
                                                tileOverlay[cell] = (byte) randomInt(3);
                                            }

                                            tileMeta[cell] = tileOverlay[cell] == 99 ? (byte) 0 : (byte) 5;
                                        } else {
                                            tileOverlay[cell] = -1;
                                            tileMeta[cell] = (byte) trackPath[path][trackIndex * 8 + 4];
                                        }
                                    } else if (dist < radius2 * 7 >> 3 && tileOverlay[cell] != -1) {
                                        tileOverlay[cell] = -1;
                                        tileMeta[cell] = (byte) trackPath[path][trackIndex * 8 + 4];
                                    }
                                } else if (ahead > 0) {
                                    // Cells further ahead get only the ground type, leaving
                                    // overlay and height for later segments.
                                    tileTypes[cell] = ground;
                                }
                            }
                            ++col;
                            dx += 256;
                        }
                        ++row;
                        dy += 256;
                    }

                    // Smooths edges and adds ramps around the previous segment now that this one
                    // is stamped.
                    carveTrack(path, trackIndex, source, prev);
                }
            }
        }

        // Random entity spawn chance per tick rises with lap and stage and falls with difficulty.
        // The spawn is ahead of the player on plain road.
        if (randomInt(128) < 4 + lapCount - (difficulty << 1) + (stage + (stage == 2 ? 2 : 0) << 1)) {
            // Chance per tick (4 + lap - 2 * difficulty + 2 * stage, plus 4 more on stage 2) /
            // 128. Example: stage 0, lap 0, difficulty 0 gives 4/128. A random slot from 8 to 15
            // is used only when empty.
            int slot = randomInt(8) + 8;
            if (entities[slot * 7 + 0] == -1) {
                int angle = objHeading[0] + randomInt(90) - 45;
                int spawnX = objX[0] + (sinFixed(angle) * 231 >> 4 >> 2);
                int spawnY = objY[0] - (cosFixed(angle) * 231 >> 4 >> 2);
                if (tileOverlay[tileIndexAt(spawnX, spawnY)] == -1) {
                    int kind = -1;
                    // Kind 0 with chance (lap + 4 * difficulty + 2 * stage + 1) / 128. Kind 4 only
                    // on stage 0 once lap + 2 * difficulty passes 8. Kind 1 rarely off stage 0.
                    // Otherwise a random pickup.
                    if (randomInt(128) <= lapCount + (difficulty << 2) + (stage << 1)) {
                        kind = 0;
                    } else if (stage == 0 && lapCount + (difficulty << 1) > 8 && randomInt(128) <= lapCount + (difficulty << 1) - 4) {
                        kind = 4;
                    } else if (stage != 0 && randomInt(128) < 2) {
                        kind = 1;
                    }

                    spawnEntity(slot, kind, spawnX, spawnY);
                }
            }
        }

        // On stage 0 an empty opponent slot 1 to 4 is filled with chance (lap + 2 * difficulty) /
        // 128, at the same kind of point ahead on plain ground.
        if (stage == 0 && randomInt(128) < lapCount + (difficulty << 1)) {
            int slot = randomInt(4) + 1;
            if (objState[slot] == -1) {
                int angle = objHeading[0] + randomInt(90) - 45;
                int spawnX = objX[0] + (sinFixed(angle) * 231 >> 4 >> 2);
                int spawnY = objY[0] - (cosFixed(angle) * 231 >> 4 >> 2);
                if (tileOverlay[tileIndexAt(spawnX, spawnY)] == -1) {
                    // randomInt(3) >> 1 is 1 only for 2, so kind 1 comes two times in three and
                    // kind 0 otherwise.
                    objState[slot] = (byte) (1 - (randomInt(3) >> 1) | randomInt(1) << 4);
                    objX[slot] = spawnX;
                    objY[slot] = spawnY;
                    objHeading[slot] = (short) (objHeading[0] + randomInt(60) - 30 + randomInt(1) * 180);
                    objDamage[slot] = 0;
                    objVelX[slot] = 0;
                    objVelY[slot] = 0;
                    objAirborne[slot] = 0;
                    objSin[slot] = sinFixed(objHeading[slot]);
                    objCos[slot] = cosFixed(objHeading[slot]);
                    updateGroundHeights(slot);

                    for (int c = 0; c < 4; ++c) {
                        objCornerHeight[c + (slot << 2)] = objGroundHeight[c + (slot << 2)];
                    }
                }
            }
        }

        // The clock stops at -1 and freezes while the player is gone.
        if (timeRemaining >= 0 && objState[0] != -1) {
            --timeRemaining;
        }

        // The elapsed-time clock for stages 1 and 2, shown by formatTime.
        if (stage == 1 || stage == 2) {
            --score;
        }

        updateCamera();
        firstFrame = false;
    }

    /**
     * Smooths overlay edges and builds ramps within the previous segment's half width plus a
     * margin. The margin is 2 tiles when both overlays continue unchanged and none is 104, and 9
     * tiles otherwise.
     */
    public final void carveTrack(int path, int segment, int prevPath, int prevSegment) {
        int margin = trackPath[prevPath][prevSegment * 8 + 5] != 104 && trackPath[prevPath][prevSegment * 8 + 6] != 104 && trackPath[prevPath][prevSegment * 8 + 5] == trackPath[path][segment * 8 + 5] && trackPath[prevPath][prevSegment * 8 + 6] == trackPath[path][segment * 8 + 6] ? 512 : 2304;
        int minX = (trackPath[prevPath][prevSegment * 8 + 0] - trackPath[prevPath][prevSegment * 8 + 2] >> 8) - (margin >> 8);
        int maxX = (trackPath[prevPath][prevSegment * 8 + 0] + trackPath[prevPath][prevSegment * 8 + 2] >> 8) + (margin >> 8);
        int minY = (trackPath[prevPath][prevSegment * 8 + 1] - trackPath[prevPath][prevSegment * 8 + 2] >> 8) - (margin >> 8);
        int maxY = (trackPath[prevPath][prevSegment * 8 + 1] + trackPath[prevPath][prevSegment * 8 + 2] >> 8) + (margin >> 8);
        int r2 = (trackPath[prevPath][prevSegment * 8 + 2] + margin) * (trackPath[prevPath][prevSegment * 8 + 2] + margin);

        int dy = (minY << 8) + 128 - trackPath[prevPath][prevSegment * 8 + 1];
        int row = minY;
        while (row <= maxY) {
            int dx = (minX << 8) + 128 - trackPath[prevPath][prevSegment * 8 + 0];
            int col = minX;
            while (col <= maxX) {
                if (dx * dx + dy * dy < r2) {
                    int cell = ((row & 0x3f) << 6) + (col & 0x3f);
                    if (tileOverlay[cell] != -1) {
                        // smooth the edges of road, gravel and kerb overlays
                        int matched = 0;
                        int low = 0;
                        int high = 0;
                        int innerLow = 0;
                        int innerHigh = 0;
                        int isolatedLow = 0;
                        int isolatedHigh = 0;
                        byte[] edges = null;
                        byte[] corners = null;

                        // Three overlay families, each with its own range, inner fill tiles,
                        // lone-tile tiles and edge and corner tables. Overlays outside them are
                        // left as they are.
                        if ((tileOverlay[cell] & 255) >= 0 && (tileOverlay[cell] & 255) <= 29) {
                            low = 0;
                            high = 29;
                            innerLow = 0;
                            innerHigh = 2;
                            isolatedLow = 25;
                            isolatedHigh = 29;
                            edges = roadEdgeA;
                            corners = roadEdgeB;
                            matched = 1;
                        } else if ((tileOverlay[cell] & 255) >= 72 && (tileOverlay[cell] & 255) <= 99) {
                            low = 72;
                            high = 99;
                            innerLow = 99;
                            innerHigh = 99;
                            isolatedLow = 94;
                            isolatedHigh = 98;
                            edges = gravelEdgeA;
                            corners = gravelEdgeB;
                            matched = 1;
                        } else if ((tileOverlay[cell] & 255) >= 100 && (tileOverlay[cell] & 255) <= 104) {
                            low = 100;
                            high = 104;
                            isolatedLow = 101;
                            isolatedHigh = 101;
                            innerLow = 104;
                            innerHigh = 104;
                            edges = kerbEdgeA;
                            corners = kerbEdgeB;
                            matched = 1;
                        }

                        if (matched != 0) {
                            int edgeMask = 0;
                            for (int k = 0; k < 4; ++k) {
                                // Bits 0 to 3 are set for neighbours above, below, left and right
                                // that belong to the same family.
                                int neighbour = tileOverlay[((row + (2 - (k & 2) >> 1) * (((k & 1) << 1) - 1) & 0x3f) << 6) + (col + ((k & 2) >> 1) * (((k & 1) << 1) - 1) & 0x3f)] & 0xff;
                                if (neighbour >= low && neighbour <= high) {
                                    edgeMask |= 1 << k;
                                }
                            }

                            // Fully surrounded cells check the four diagonals. Exactly one outside
                            // diagonal takes that corner's tile, and any other count gets a random
                            // inner fill.
                            if (edgeMask == 15) {
                                int outside = 0;
                                for (int k = 0; k < 4; ++k) {
                                    int neighbour = tileOverlay[((row + (k & 2) - 1 & 0x3f) << 6) + (col + ((k & 1) << 1) - 1 & 0x3f)] & 0xff;
                                    if (neighbour < low || neighbour > high) {
                                        tileOverlay[cell] = corners[k];
                                        ++outside;
                                    }
                                }

                                if (outside != 1) {
                                    tileOverlay[cell] = (byte) (innerLow + randomInt(innerHigh - innerLow + 1));
                                }
                            } else {
                                // A cell with no family neighbours gets a lone-tile variant.
                                // Otherwise its tile comes from the edge table by mask.
                                if (edgeMask == 0) {
                                    tileOverlay[cell] = (byte) (isolatedLow + randomInt(isolatedHigh - isolatedLow + 1));
                                } else {
                                    tileOverlay[cell] = edges[edgeMask * 2];
                                }

                                // The second edge byte, when not -1, sets a diagonal half-tile
                                // height code at this segment's level, laid out as
                                // updateGroundHeights reads codes 42 and up. The 72..99 family is
                                // skipped.
                                if (edges[(edgeMask << 1) + 1] != -1 && low != 72) {
                                    tileMeta[cell] = (byte) (42 + (trackPath[path][segment * 8 + 4] - 1) * 4 + edges[(edgeMask << 1) + 1]);
                                }
                            }

                            // The 72..99 family keeps the segment level as height, except on tile
                            // 99.
                            if (low == 72 && tileOverlay[cell] != 99) {
                                tileMeta[cell] = (byte) trackPath[path][segment * 8 + 4];
                            }
                        }
                    }

                    // Runs only where the level changed and the cell holds this segment's ground
                    // type. Neighbours holding the previous segment's ground form the mask matched
                    // against the ramp shapes.
                    if (trackPath[path][segment * 8 + 4] != trackPath[prevPath][prevSegment * 8 + 4] && tileTypes[cell] == (byte) (trackPath[path][segment * 8 + 3] - trackPath[path][segment * 8 + 4] + 1)) {
                        // slope tiles where the ground level changes
                        int upper = trackPath[path][segment * 8 + 4] > trackPath[prevPath][prevSegment * 8 + 4] ? 0 : 1;
                        int k = 0;
                        int levelMask = 0;
                        for (; k < 4; ++k) {
                            if (tileTypes[((row + (2 - (k & 2) >> 1) * (((k & 1) << 1) - 1) & 0x3f) << 6) + (col + ((k & 2) >> 1) * (((k & 1) << 1) - 1) & 0x3f)] == (byte) (trackPath[prevPath][prevSegment * 8 + 3] - trackPath[prevPath][prevSegment * 8 + 4] + 1)) {
                                levelMask |= 1 << k;
                            }
                        }

                        if (levelMask != 0) {
                            for (k = 0; k < 12; ++k) {
                                if (levelMask == cornerMasksA[(k << 1) + upper]) {
                                    // The ramp tile and height code. With level L and upper u, the
                                    // code lands in the ramp block whose base is (L + u - 1) *
                                    // 256.
                                    tileTypes[cell] = (byte) (36 + (4 - upper - trackPath[path][segment * 8 + 4]) * 12 + k);
                                    tileMeta[cell] = (byte) ((trackPath[path][segment * 8 + 4] + upper) * 12 - 18 + cornerOffsets[k]);
                                    // Setting k to 100 ends the search and tells the diagonal test
                                    // below a shape was found.
                                    k = 100;
                                }
                            }
                        }

                        if (k < 100) {
                            // No straight match, so diagonal neighbours are tried against the
                            // second shape table.
                            int diagonalMask = 0;
                            for (int n = 0; n < 4; ++n) {
                                if (tileTypes[((row + (n & 2) - 1 & 0x3f) << 6) + (col + ((n & 1) << 1) - 1 & 0x3f)] == (byte) (trackPath[prevPath][prevSegment * 8 + 3] - trackPath[prevPath][prevSegment * 8 + 4] + 1)) {
                                    diagonalMask |= 1 << n;
                                }
                            }

                            if (diagonalMask != 0) {
                                for (int n = 0; n < 12; ++n) {
                                    if (diagonalMask == cornerMasksB[(n << 1) + upper]) {
                                        tileTypes[cell] = (byte) (36 + (4 - upper - trackPath[path][segment * 8 + 4]) * 12 + n);
                                        tileMeta[cell] = (byte) ((trackPath[path][segment * 8 + 4] + upper) * 12 - 18 + cornerOffsets[n]);
                                    }
                                }
                            }
                        }
                    }
                }
                ++col;
                dx += 256;
            }
            ++row;
            dy += 256;
        }
    }

    /**
     * Offers a point as the aim target. It must be ahead of the player within 9856 of the scaled
     * forward value, about 9.6 tiles. The score is forward distance plus twice the sideways
     * offset, and the lowest score wins. Non-objects score three quarters but must exceed 3072, so
     * very close ones are ignored.
     */
    public final void checkTarget(int x, int y, boolean isObject) {
        int dx = (x - objX[0] + (3 * mapWidth << 7)) % (mapWidth << 8) - (mapWidth << 7);
        int dy = (y - objY[0] + (3 * mapHeight << 7)) % (mapHeight << 8) - (mapHeight << 7);
        // Each factor is shifted by 4, so the product is the projection times 4. Example: a point
        // 100 units straight ahead gives 400.
        int forward = (dx >> 4) * (objSin[0] >> 4) - (dy >> 4) * (objCos[0] >> 4);
        if (forward <= 0 || forward >= 9856) {
            return;
        }

        int lateral = (dx >> 4) * (objCos[0] >> 4) + (dy >> 4) * (objSin[0] >> 4);
        int total = forward + ((lateral > 0 ? lateral : -lateral) << 1);
        if (!isObject) {
            total = total * 3 >> 2;
        }

        if ((!isObject && total <= 3072) || total >= bestDist || total >= 11264) {
            return;
        }

        targetX = dx + objX[0];
        targetY = dy + objY[0];
        bestDist = total;
        hasTarget = true;
    }

    /**
     * Sine of an angle in degrees, scaled so 1024 is 1.0. Angles are folded into -45..45 through
     * symmetry and cosFixed, then a short series is applied. Example: 30 degrees gives 536 for the
     * scaled angle and 512 as the result.
     */
    public final int sinFixed(int angle) {
        while (angle > 180) {
            angle -= 360;
        }
        while (angle < -180) {
            angle += 360;
        }

        if (angle > 135) {
            return sinFixed(180 - angle);
        }
        if (angle > 45) {
            return cosFixed(angle - 90);
        }
        if (angle < -135) {
            return -sinFixed(angle + 180);
        }
        if (angle < -45) {
            return -cosFixed(angle + 90);
        }

        // Taylor series with the angle scaled so that 1024 is one radian
        int x = angle * 143 >> 3;
        int term = x;
        int result = term;
        term = (term * x >> 11) * x / 3 >> 10;
        result -= term;
        term = (term * x >> 12) * x / 5 >> 10;
        return result + term - ((term * x / 6 >> 10) * x / 7 >> 10);
    }

    /**
     * Cosine in the same scale, folded the same way. Example: 0 gives 1024 and 45 gives 725.
     */
    public final int cosFixed(int angle) {
        while (angle > 180) {
            angle -= 360;
        }
        while (angle < -180) {
            angle += 360;
        }

        if (angle > 135) {
            return -cosFixed(180 - angle);
        }
        if (angle > 45) {
            return sinFixed(90 - angle);
        }
        if (angle < -135) {
            return -cosFixed(angle + 180);
        }
        if (angle < -45) {
            return sinFixed(90 + angle);
        }

        // Taylor series with the angle scaled so that 1024 is one radian
        int x = angle * 143 >> 3;
        int term = x * x >> 11;
        int result = 1024 - term;
        term = (term * x / 3 >> 10) * x >> 12;
        return result + term - ((term * x / 5 >> 10) * x / 6 >> 10);
    }

    /**
     * Uniform-ish integer in 0..bound-1 from the low 24 bits, which are never negative. A bound of
     * 1 always yields 0, and a bound of 0 throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return (random.nextInt() & 16777215) % bound;
    }

    /**
     * All drawing goes through midlet.paintScreen.
     */
    public final void paint(Graphics graphics) {
        midlet.paintScreen(graphics);
    }

    /**
     * Copies latched presses into midlet.keyPressed once, so a press registers even if released
     * within one tick. A key marked up is then cleared.
     */
    public final void flushKeys() {
        for (int i = 0; i < 19; ++i) {
            if (keyPressedEdge[i]) {
                keyPressedEdge[i] = false;
                midlet.keyPressed[i] = true;
            } else if (keyUp[i]) {
                midlet.keyPressed[i] = false;
            }
        }

        repaint();
    }

    /**
     * Maps keypad and game-action keys to indexes 0..16. keyUp becomes the inverse of the second
     * argument, and a true argument also latches keyPressedEdge.
     */
    public final void setKeyState(int keyCode, boolean pressed) {
        int key = -1;
        if (keyCode == Canvas.KEY_NUM0) {
            key = 0;
        } else if (keyCode == Canvas.KEY_NUM1) {
            key = 1;
        } else if (keyCode == Canvas.KEY_NUM2) {
            key = 2;
        } else if (keyCode == Canvas.KEY_NUM3) {
            key = 3;
        } else if (keyCode == Canvas.KEY_NUM4) {
            key = 4;
        } else if (keyCode == Canvas.KEY_NUM5) {
            key = 5;
        } else if (keyCode == Canvas.KEY_NUM6) {
            key = 6;
        } else if (keyCode == Canvas.KEY_NUM7) {
            key = 7;
        } else if (keyCode == Canvas.KEY_NUM8) {
            key = 8;
        } else if (keyCode == Canvas.KEY_NUM9) {
            key = 9;
        } else if (keyCode == Canvas.KEY_STAR) {
            key = 11;
        } else if (keyCode == Canvas.KEY_POUND) {
            key = 10;
        } else {
            int action = getGameAction(keyCode);
            if (action == Canvas.UP) {
                key = 12;
            } else if (action == Canvas.LEFT) {
                key = 14;
            } else if (action == Canvas.RIGHT) {
                key = 15;
            } else if (action == Canvas.DOWN) {
                key = 13;
            } else if (action == Canvas.FIRE) {
                key = 16;
            }
        }

        if (key != -1) {
            keyUp[key] = !pressed;
            if (pressed) {
                keyPressedEdge[key] = true;
            }
        }
    }

    /**
     * Both Canvas key callbacks only record state. The game sees it on the next flushKeys.
     */
    public final void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }
}
