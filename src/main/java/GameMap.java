/*
 * Loads one stage of a tile-based map from bundled resources and draws it into a 176x208 view.
 * loadStage reads the stage's tile table and item layouts and picks the stage's object type table.
 * It then reads the tile layer and the overlay layer, turning object cells into monsters or panels
 * registered in GameScreen.entities. paint clamps the view around a centre point and redraws tiles
 * into an offscreen buffer, either fully when dirty or by shifting the last frame through
 * scrollRedraw, then draws items and entities on top. The map arrays, scroll origin and stage id
 * are static, so one loaded stage is shared by all instances.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap implements UiFonts {

    // ---- Static map data ----
    public static short[] tileTable;                // two entries per tile id; the first is a sprite frame index
    public static short[][][] itemLayouts;         // item sprites: [item][0] holds (frame, dx, dy) triples
    public static short[] attributes;              // per-stage object type table, indexed by -id - 4
    public static byte[][] tileMap;                // [row][col] = tile id (0 = empty)
    /**
     * Values from the file can be replaced by ones GameScreen.accessVar returns, and the spawn
     * methods write object ids back into it.
     */
    public static byte[][] overlayMap;             // [row][col] = item id (> 0), object id (< 0, -1 = player), 0 = empty
    public static int pixelWidth;                  // total map width in pixels (tilesWide * 16)
    public static int pixelHeight;                 // total map height in pixels (tilesHigh * 16)
    public static int tilesWide;                   // map width in tiles
    public static int tilesHigh;                   // map height in tiles

    // ---- Viewport ----
    public static int viewTilesWide;               // 11 tiles visible horizontally
    public static int viewTilesHigh;               // 13 tiles visible vertically
    private static byte stage;                     // current stage id
    public int viewColsAhead;                      // viewTilesWide + 1 (extra column for scrolling)
    public int viewRowsAhead;                      // viewTilesHigh + 1 (extra row for scrolling)
    /**
     * Filled by loadHeader: stage n's width is at 2n and its height at 2n+1, and its length also
     * decides where the map layers start in the file.
     */
    public byte[] header;                          // per stage: [width, height] pairs as bytes

    /** Countdown and animation state of the three stage 12 effects. */
    private int[] hitCounts;
    /**
     * Holds the value drawSprite returned for each effect, passed back in on the next draw.
     */
    private int[] hitTimers;

    // ---- Offscreen buffer ----
    private Image backImage;                       // 176x208 buffer the tiles are drawn into
    /**
     * scrollRedraw reads it as the previous frame to shift, so it must hold what was last shown.
     */
    private Image mapImage;                        // copy of the last finished frame
    /**
     * When true, the next paint redraws every visible tile; only a paint with direct false clears
     * it, so a direct paint leaves the full redraw pending.
     */
    public boolean dirty;
    /**
     * Draws into backImage, the frame being built, not onto the screen.
     */
    public Graphics screenGraphics;
    /**
     * Draws into mapImage; paint copies backImage through it after each buffered draw.
     */
    public Graphics mapGraphics;

    // ---- Scroll state ----
    public static int scrollX = 0;
    /**
     * Top-left pixel of the view from the last paint; scrollRedraw subtracts it from the new
     * origin to find how far the view moved.
     */
    public static int scrollY = 0;

    /**
     * loadHeader must fill header before any stage can be sized, and createBuffers must run before
     * loadStage because loadStage clears the buffer through screenGraphics.
     */
    public GameMap() {
        this.header = null;
        this.hitCounts = new int[]{300, 300, 300};
        this.hitTimers = new int[]{0, 0, 0};
        this.dirty = true;

        this.loadHeader();
        GameMap.viewTilesWide = 11;
        GameMap.viewTilesHigh = 13;
        this.viewColsAhead = GameMap.viewTilesWide + 1;
        this.viewRowsAhead = GameMap.viewTilesHigh + 1;
        this.markDirty();
        this.createBuffers();
    }

    /**
     * Any failure during loading is swallowed, which can leave the stage partly loaded. The stage
     * id is stored before the map is read because the overlay pass and spawnPanel read
     * GameMap.stage. Item data is loaded first because spawnObject reads the attributes table.
     */
    public final void loadStage(final int stageId, final boolean skipObjects) {
        // The back buffer is cleared to black first; for stage 3 loadMapData fills it with colour
        // 255 (blue) again, matching the background scrollRedraw uses there.
        try {
            this.dirty = true;
            this.screenGraphics.setColor(0x0);
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            GameMap.stage = (byte)stageId;
            loadItemData(stageId);
            loadMapData(stageId, skipObjects);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Both layers are width*height bytes read row by row from the .map resource, after the header
     * block. Each overlay byte may be replaced by a stored value, and cells holding ids from -4 to
     * -127 are either cleared or spawn an entity. GameScreen.entities is replaced with a new
     * table, so entities from the previous stage are dropped.
     */
    private void loadMapData(final int stageId, final boolean skipObjects) throws Exception {
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/res/mapdata.map");
        GameMap.tilesWide = this.header[stageId << 1];
        GameMap.tilesHigh = this.header[2 * stageId + 1];
        GameMap.pixelWidth = GameMap.tilesWide * 16;
        GameMap.pixelHeight = GameMap.tilesHigh * 16;
        // Arrays are indexed [row][col], so the height is the first dimension.
        GameMap.tileMap = new byte[GameMap.tilesHigh][GameMap.tilesWide];
        GameMap.overlayMap = new byte[GameMap.tilesHigh][GameMap.tilesWide];
        // each earlier stage stores a tile layer and an overlay layer
        int offset = 0;
        // Example: header {10, 12, 20, 15} and stageId 1 give offset = 2*10*12 = 240, so the skip
        // below is 240 + 1 + 4 = 245 bytes.
        for (int i = 1; i <= stageId; ++i) {
            offset += 2 * this.header[2 * (i - 1)] * this.header[2 * (i - 1) + 1];
        }
        // The extra 1 is the leading count byte that loadHeader read.
        resourceAsStream.skip(offset + 1 + this.header.length);
        for (int row = 0; row < GameMap.tileMap.length; ++row) {
            for (int col = 0; col < GameMap.tileMap[0].length; ++col) {
                GameMap.tileMap[row][col] = (byte)resourceAsStream.read();
            }
        }
        // The new table must exist before the overlay pass, because spawnObject puts entities into
        // it.
        GameScreen.entities = new Hashtable<>();
        for (int row = 0; row < GameMap.overlayMap.length; ++row) {
            for (int col = 0; col < GameMap.overlayMap[0].length; ++col) {
                GameMap.overlayMap[row][col] = (byte)resourceAsStream.read();
                final byte stored;
                // Any result other than -1 is a stored value for this cell and replaces the file
                // byte.
                if ((stored = GameScreen.accessVar(1, stage, col, row, (byte)0)) != -1) {
                    GameMap.overlayMap[row][col] = stored;
                }
                // Only ids -4 to -127 are objects to spawn; -1 to -3 and -128 stay in the cell as
                // they are.
                if (GameMap.overlayMap[row][col] <= -4 && GameMap.overlayMap[row][col] > Byte.MIN_VALUE) {
                    // skipObjects, or a flagOp result of 1 for this id, clears the cell so nothing
                    // is spawned for it.
                    if (skipObjects || GameScreen.flagOp(1, stageId, overlayMap[row][col]) == 1) {
                        GameMap.overlayMap[row][col] = 0;
                    }
                    else {
                        this.spawnObject(stageId, GameMap.overlayMap[row][col], col, row, false);
                    }
                }
            }
        }
        resourceAsStream.close();
        // Fills the back buffer with colour 255, the same background scrollRedraw uses on stage 3.
        if (stageId == 3) {
            this.screenGraphics.setColor(255);
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Reads this stage's block: a count followed by that many shorts for tileTable, then layouts
     * nested as count-prefixed arrays of count-prefixed short arrays.
     */
    private static void loadItemData(final int stageId) throws Exception {
        // Only odd entries of itemDataOffsets are used: stage 2 skips itemDataOffsets[5] bytes
        // before its block.
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/res/mapdata.item.bin");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        dataInputStream.skip(GameData.itemDataOffsets[(stageId << 1) + 1]);
        GameMap.tileTable = new short[dataInputStream.readShort()];
        for (int i = 0; i < GameMap.tileTable.length; ++i) {
            GameMap.tileTable[i] = dataInputStream.readShort();
        }
        GameMap.itemLayouts = new short[dataInputStream.readShort()][][];
        for (int j = 0; j < GameMap.itemLayouts.length; ++j) {
            GameMap.itemLayouts[j] = new short[dataInputStream.readShort()][];
            for (int k = 0; k < GameMap.itemLayouts[j].length; ++k) {
                GameMap.itemLayouts[j][k] = new short[dataInputStream.readShort()];
                for (int l = 0; l < GameMap.itemLayouts[j][k].length; ++l) {
                    GameMap.itemLayouts[j][k][l] = dataInputStream.readShort();
                }
            }
        }
        resourceAsStream.close();
        // Stage ids outside 0 to 20 keep whatever attributes table an earlier stage set.
        switch (stageId) {
            default: {
                return;
            }
            case 0: {
                GameMap.attributes = GameData.stageAttributes0;
                return;
            }
            case 1: {
                GameMap.attributes = GameData.stageAttributes1;
                return;
            }
            case 2: {
                GameMap.attributes = GameData.stageAttributes2;
                return;
            }
            case 3: {
                GameMap.attributes = GameData.stageAttributes3;
                return;
            }
            case 4: {
                GameMap.attributes = GameData.stageAttributes4;
                return;
            }
            case 5: {
                GameMap.attributes = GameData.stageAttributes5;
                return;
            }
            case 6: {
                GameMap.attributes = GameData.stageAttributes6;
                return;
            }
            case 7: {
                GameMap.attributes = GameData.stageAttributes7;
                return;
            }
            case 8: {
                GameMap.attributes = GameData.stageAttributes8;
                return;
            }
            case 9: {
                GameMap.attributes = GameData.stageAttributes9;
                return;
            }
            case 10: {
                GameMap.attributes = GameData.stageAttributes10;
                return;
            }
            case 11: {
                GameMap.attributes = GameData.stageAttributes11;
                return;
            }
            case 12: {
                GameMap.attributes = GameData.stageAttributes12;
                return;
            }
            case 13: {
                GameMap.attributes = GameData.stageAttributes13;
                return;
            }
            case 14: {
                GameMap.attributes = GameData.stageAttributes14;
                return;
            }
            case 15: {
                GameMap.attributes = GameData.stageAttributes15;
                return;
            }
            case 16: {
                GameMap.attributes = GameData.stageAttributes16;
                return;
            }
            case 17: {
                GameMap.attributes = GameData.stageAttributes17;
                return;
            }
            case 18: {
                GameMap.attributes = GameData.stageAttributes18;
                return;
            }
            case 19: {
                GameMap.attributes = GameData.stageAttributes19;
                return;
            }
            case 20: {
                GameMap.attributes = GameData.stageAttributes20;
            }
        }
    }

    /**
     * The .map resource starts with a stage count byte followed by a width byte and a height byte
     * per stage. A read failure is swallowed and header may stay null, in which case the exception
     * loadMapData then throws is absorbed by loadStage's catch.
     */
    private void loadHeader() {
        final InputStream resourceAsStream = "".getClass().getResourceAsStream("/res/mapdata.map");
        byte count = 0;
        try {
            count = (byte)resourceAsStream.read();
            this.header = new byte[count * 2];
            for (int i = 0; i < count; ++i) {
                this.header[2 * i] = (byte)resourceAsStream.read();
                this.header[2 * i + 1] = (byte)resourceAsStream.read();
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Clamps the centre so the 176x208 view stays inside the map, then derives the first visible
     * tile and the sub-tile offset. With direct true, tiles go straight onto the given graphics
     * with two extra rows and columns and entities are skipped; otherwise tiles go through the
     * back buffer. Example: centreX 40 becomes 88, so viewLeft is 0; viewTop 37 gives firstRow 2
     * and offsetY 5, so row 2 is drawn at y = -5.
     */
    public final void paint(final Graphics graphics, int centerX, int centerY, final boolean direct) {
        // Nothing is drawn until GameScreen has loaded its images, since every tile frame indexes
        // that array.
        if (GameScreen.images == null) {
            return;
        }
        if (centerY < 104) {
            centerY = 104;
        }
        if (centerY > GameMap.pixelHeight - 104) {
            centerY = GameMap.pixelHeight - 104;
        }
        if (centerX < 88) {
            centerX = 88;
        }
        if (centerX > GameMap.pixelWidth - 88) {
            centerX = GameMap.pixelWidth - 88;
        }
        // A map no wider than 88 pixels is centred on half its width, overriding the clamps above;
        // the height is handled the same way below.
        if (GameMap.pixelWidth <= 88) {
            centerX = GameMap.pixelWidth >>> 1;
        }
        if (GameMap.pixelHeight <= 88) {
            centerY = GameMap.pixelHeight >>> 1;
        }
        final int viewTop = centerY - 104;
        final int viewLeft = centerX - 88;
        final int firstRow = viewTop / 16;
        final int firstCol = viewLeft / 16;
        final int offsetY = viewTop % 16;
        final int offsetX = viewLeft % 16;
        // 12 columns and 14 rows cover the 11x13 tile view plus the partial tile that a non-zero
        // offset exposes.
        int endCol = firstCol + this.viewColsAhead;
        int endRow = firstRow + this.viewRowsAhead;
        if (this.dirty) {
            if (direct) {
                endCol += 2;
                endRow += 2;
            }
            // Both loops also stop at the map edge, so a small map never indexes past its arrays.
            for (int row = firstRow; row < endRow && row < GameMap.tilesHigh; ++row) {
                for (int col = firstCol; col < endCol && col < GameMap.tilesWide; ++col) {
                    final int drawX = (col - firstCol << 4) - offsetX;
                    final int drawY = (row - firstRow << 4) - offsetY;
                    if (GameMap.tileMap[row][col] != 0) {
                        final byte tile = GameMap.tileMap[row][col];
                        // Tile ids start at 1 and tileTable holds two shorts per tile, so tile 3
                        // reads its frame from entry 4.
                        final short frame = GameMap.tileTable[tile - 1 << 1];
                        short transform = 0;
                        // Entry 0 of a frame row picks the image in GameScreen.images, entries 1
                        // and 2 go to drawFrame with a 16x16 size, and a sixth entry, when
                        // present, is the transform.
                        if (GameData.frames[frame].length == 6) {
                            transform = GameData.frames[frame][5];
                        }
                        if (direct) {
                            GameData.drawFrame(graphics, GameScreen.images[GameData.frames[frame][0]], GameData.frames[frame][1], GameData.frames[frame][2], 16, 16, drawX, drawY, 0, transform);
                        }
                        else {
                            GameData.drawFrame(this.screenGraphics, GameScreen.images[GameData.frames[frame][0]], GameData.frames[frame][1], GameData.frames[frame][2], 16, 16, drawX, drawY, 0, transform);
                        }
                    }
                }
            }
            // Only a buffered draw clears dirty: backImage is copied into mapImage, which is shown
            // and also kept as the previous frame for scrollRedraw.
            if (!direct) {
                this.dirty = false;
                this.mapGraphics.drawImage(this.backImage, 0, 0, 0);
                graphics.drawImage(this.mapImage, 0, 0, 0);
            }
        }
        else {
            // Otherwise scrollRedraw shifts the previous frame and redraws only the strips the
            // move uncovered.
            this.scrollRedraw(viewLeft, viewTop, firstCol, firstRow, offsetX, offsetY, GameScreen.images);
            this.mapGraphics.drawImage(this.backImage, 0, 0, 0);
            graphics.drawImage(this.mapImage, 0, 0, 0);
        }
        // Recorded after drawing, so the next scrollRedraw measures the move from this frame.
        this.setScroll(viewLeft, viewTop);
        endCol += 10;
        endRow += 10;
        // items and objects are drawn with a margin of 10 tiles around the view
        for (int row = firstRow - 10; row < endRow; ++row) {
            // Cells outside the map are skipped; past the last row or column the loops end.
            if (row >= 0) {
                if (row >= GameMap.tilesHigh) {
                    break;
                }
                for (int col = firstCol - 10; col < endCol; ++col) {
                    if (col >= 0) {
                        if (col >= GameMap.tilesWide) {
                            break;
                        }
                        int drawX = 0;
                        // Only the margin's first column, col = firstCol - 10, takes the first
                        // branch and is placed a further ten tiles left; every other cell is
                        // placed relative to firstCol. The +8 moves to the tile centre, since item
                        // sprites are drawn centred.
                        if (col <= firstCol - 10) {
                            drawX = (col - firstCol - 10 << 4) - offsetX + 8;
                        }
                        else {
                            drawX = (col - firstCol << 4) - offsetX + 8;
                        }
                        int drawY = 0;
                        if (row <= firstRow - 10) {
                            drawY = (row - firstRow - 10 << 4) - offsetY + 8;
                        }
                        else {
                            drawY = (row - firstRow << 4) - offsetY + 8;
                        }
                        // Positive values are items; their layout index is the value minus 1.
                        if (GameMap.overlayMap[row][col] > 0) {
                            drawItemSprite(graphics, drawX, drawY, GameMap.overlayMap[row][col] - 1);
                            // On stage 12, item 10 shows one of three effects chosen by column
                            // band: 28 and up, 13 to 27, or below 13. Each band counts down from
                            // 300 once per drawn cell and clears its flag when it drops below
                            // zero. This class never resets the counts; the game screen makes a new
                            // GameMap on each entry to stage 12.
                            if (GameMap.stage == 12 && GameMap.overlayMap[row][col] == 10) {
                                // All three effects share this frame; each drawSprite call returns
                                // a timer that is stored back for that effect's next draw.
                                final int effectFrame = GameData.spriteFrame(0, 15, 2, GameData.frameCount(0) - 1);
                                if (GameData.flags[3] && 28 <= col) {
                                    this.hitTimers[0] = GameData.drawSprite(graphics, 0, effectFrame, drawX, drawY, this.hitTimers[0]);
                                    --this.hitCounts[0];
                                    if (this.hitCounts[0] < 0) {
                                        GameData.flags[3] = false;
                                    }
                                }
                                if (GameData.flags[4] && 13 <= col && col < 28) {
                                    this.hitTimers[1] = GameData.drawSprite(graphics, 0, effectFrame, drawX, drawY, this.hitTimers[1]);
                                    --this.hitCounts[1];
                                    if (this.hitCounts[1] < 0) {
                                        GameData.flags[4] = false;
                                    }
                                }
                                if (GameData.flags[5] && col < 13) {
                                    this.hitTimers[2] = GameData.drawSprite(graphics, 0, effectFrame, drawX, drawY, this.hitTimers[2]);
                                    --this.hitCounts[2];
                                    if (this.hitCounts[2] < 0) {
                                        GameData.flags[5] = false;
                                    }
                                }
                            }
                        }
                        else if (!direct && GameMap.overlayMap[row][col] != 0) {
                            // -1 marks the player, drawn from GameScreen.world.
                            if (GameMap.overlayMap[row][col] == -1) {
                                final int playerX = GameScreen.world.dynState[1] - viewLeft;
                                final int playerY = GameScreen.world.dynState[2] - viewTop;
                                GameScreen.world.draw(graphics, playerX, playerY);
                            }
                            else if (GameMap.overlayMap[row][col] != -128) {
                                final String key = String.valueOf(GameMap.overlayMap[row][col]);
                                final Combatant combatant;
                                if ((combatant = (Combatant) GameScreen.entities.get(key)) != null) {
                                    combatant.draw(graphics, combatant.dynState[1] - viewLeft, combatant.dynState[2] - viewTop);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every (frame, dx, dy) triple of layout [index][0], centring each frame on (x + dx, y +
     * dy). Example: a 20x10 frame with dx 2 and dy -3 at (100, 50) is drawn at (92, 42).
     */
    private static void drawItemSprite(final Graphics graphics, final int x, final int y, final int index) {
        int parts = GameMap.itemLayouts[index][0].length / 3;
        if (parts == 0) {
            parts = 1;
        }
        for (int i = 0; i < parts; ++i) {
            final short frame = GameMap.itemLayouts[index][0][i * 3];
            final short dx = GameMap.itemLayouts[index][0][i * 3 + 1];
            final short dy = GameMap.itemLayouts[index][0][i * 3 + 2];
            short transform = 0;
            if (GameData.frames[frame].length == 6) {
                transform = GameData.frames[frame][5];
            }
            GameData.drawFrame(graphics, GameScreen.images[GameData.frames[frame][0]], GameData.frames[frame][1], GameData.frames[frame][2], GameData.frames[frame][3], GameData.frames[frame][4], x + dx - (GameData.frames[frame][3] >> 1), y + dy - (GameData.frames[frame][4] >> 1), 0, transform);
        }
    }

    /**
     * Forces the next paint to redraw every tile instead of shifting the previous frame.
     */
    public final void markDirty() {
        this.dirty = true;
    }

    /**
     * Turns an overlay object id into a panel or monster at its cell, placed 4 pixels into it.
     * Types listed in GameData.panelTypes become panels with zero parameters; others are looked up
     * in the stage's spawn table, where 3 parameter bytes mean a panel and 4 a monster. An id
     * found in neither stays in the overlay with no entity. override exempts the call from the
     * stage 15 rules below.
     */
    public final void spawnObject(final int stageId, final byte id, final int col, final int row, final boolean override) {
        final int x = col * 16 + 4;
        final int y = row * 16 + 4;
        // Example: id -7 reads attributes[3], and a stored 5 gives type 4.
        final byte type = (byte)(GameMap.attributes[-id - 4] - 1);
        byte[] params = new byte[3];
        boolean asPanel = true;
        boolean found = false;
        for (int i = 0; i < GameData.panelTypes.length; ++i) {
            if (type == GameData.panelTypes[i]) {
                params = new byte[] { 0, 0, 0 };
                // Type 33 gets params[2] = 1 when flagOp reports 2 for this id.
                if (type == 33 && GameScreen.flagOp(1, stageId, id) == 2) {
                    params[2] = 1;
                }
                found = true;
                asPanel = true;
                break;
            }
        }
        if (!found) {
            // the stage's spawn table: entry[0] ids follow, then 3 or 4 parameter bytes
            for (int j = 0; j < GameData.spawnTables[stageId].length; ++j) {
                // Example entry {2, 5, 6, 1, 0, 0}: count 2, ids 5 and 6 (object ids -5 and -6),
                // then 6 - 2 - 1 = 3 parameter bytes {1, 0, 0}, so it spawns a panel. Any other
                // count leaves asPanel true.
                for (int k = 0; k < GameData.spawnTables[stageId][j][0]; ++k) {
                    if (-id == GameData.spawnTables[stageId][j][k + 1]) {
                        found = true;
                        final int paramCount = GameData.spawnTables[stageId][j].length - GameData.spawnTables[stageId][j][0] - 1;
                        if (paramCount == 3) {
                            asPanel = true;
                        }
                        else if (paramCount == 4) {
                            asPanel = false;
                        }
                        params = new byte[paramCount];
                        System.arraycopy(GameData.spawnTables[stageId][j], GameData.spawnTables[stageId][j].length - paramCount, params, 0, paramCount);
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        if (found) {
            if (asPanel) {
                // On stage 15 with flags 7 and 8 set, panels other than the listed ids are removed
                // from the overlay instead of spawned.
                if (stageId == 15 && GameData.flags[7] && GameData.flags[8] && !override && id != -9 && id != -10 && id != -13 && id != -14 && id != -23 && id != -25 && id != -30 && id != -31 && id != -41 && id != -42) {
                    GameMap.overlayMap[y / 16][x / 16] = 0;
                }
                else {
                    spawnPanel(type, id, x, y, params);
                }
            }
            else {
                if (stageId == 15 && GameData.flags[7] && !override) {
                    // params is a fresh copy from the spawn table, so writing -4 into it leaves
                    // the table unchanged.
                    params[3] = -4;
                }
                spawnMonster(type, id, x, y, params);
            }
        }
    }

    /**
     * params[0] selects a GameData.monsterPresets row whose seven bytes fill the stats array;
     * params[1] and params[2] go into the dynamic state and params[3] into stats[1], so four
     * parameter bytes are needed. The monster is stored under its id string, replacing any entity
     * with the same id, and the id is written back into its cell.
     */
    private void spawnMonster(final byte type, final byte id, final int x, final int y, final byte[] params) {
        final byte preset = params[0];
        final byte stat0 = GameData.monsterPresets[preset][0];
        final byte stat1 = GameData.monsterPresets[preset][1];
        final byte stat2 = GameData.monsterPresets[preset][2];
        final byte stat3 = GameData.monsterPresets[preset][3];
        final byte stat4 = GameData.monsterPresets[preset][4];
        final byte stat5 = GameData.monsterPresets[preset][5];
        final byte stat6 = GameData.monsterPresets[preset][6];
        final byte param1 = params[1];
        final byte param2 = params[2];
        final byte param3 = params[3];
        // Entries 1-2 and 3-4 both start as the spawn position; paint reads dynState[1] and [2] as
        // the draw position.
        final int[] dynamic = { type, x, y, x, y, param1, param2, 0 };
        final int[] stats = { id, param3, 1, stat6, stat0, stat1, stat2, stat3, stat4, stat5, 0, 0, 0, 5, 0, 1, 0, 0, 0 };
        final Monster monster = new Monster();
        monster.setDynamic(dynamic);
        monster.setStats(stats);
        GameScreen.entities.put(String.valueOf(id), monster);
        // x/16 and y/16 give back the original cell, since the +4 offset stays inside the 16-pixel
        // tile.
        setTile(monster.dynState[1], monster.dynState[2], id);
    }

    /**
     * The quest list is chosen by GameMap.stage rather than by the caller's stage id, so the stage
     * must already be set. questIds stays null when no pair matches.
     */
    private void spawnPanel(final byte type, final byte id, final int x, final int y, final byte[] params) {
        // params[0] selects a panelPresets row of which only the first byte is kept; typeValues is
        // indexed by the object type.
        final byte preset = GameData.panelPresets[params[0]][0];
        final byte param1 = params[1];
        final byte param2 = params[2];
        final byte typeValue = GameData.typeValues[type];
        final int[] dynamic = { type, x, y, x, y, param1, param2, 0 };
        final int[] stats = { id, typeValue, 0, preset };
        final CursorPanel cursorPanel = new CursorPanel();
        cursorPanel.setDynamic(dynamic);
        cursorPanel.setStats(stats);
        cursorPanel.questIds = null;
        final Vector questIds = new Vector<String>();
        // stage quest list: pairs of (object id, quest id)
        for (int i = 0; i < GameData.stageQuests[GameMap.stage].length; i += 2) {
            // Each matching pair adds its quest id as a string, so an object listed several times
            // gets several quests.
            if (GameData.stageQuests[GameMap.stage][i] == id) {
                questIds.addElement(String.valueOf(GameData.stageQuests[GameMap.stage][i + 1]));
            }
        }
        if (!questIds.isEmpty()) {
            cursorPanel.questIds = questIds;
        }
        GameScreen.entities.put(String.valueOf(id), cursorPanel);
        setTile(cursorPanel.dynState[1], cursorPanel.dynState[2], id);
    }

    /**
     * Converts pixel coordinates to a cell: (68, 36) writes row 2, column 4.
     */
    public static void setTile(final int x, final int y, final byte id) {
        GameMap.overlayMap[y / 16][x / 16] = id;
    }

    /**
     * Takes cell coordinates directly, unlike setTile.
     */
    public static void setOverlay(final int col, final int row, final byte id) {
        GameMap.overlayMap[row][col] = id;
    }

    private static void setScroll(final int scrollX, final int scrollY) {
        GameMap.scrollX = scrollX;
        GameMap.scrollY = scrollY;
    }

    /**
     * Both buffers start black. backImage is the frame being built and mapImage the last finished
     * frame; paint copies one into the other.
     */
    private void createBuffers() {
        this.backImage = Image.createImage(176, 208);
        this.screenGraphics = this.backImage.getGraphics();
        this.screenGraphics.setColor(0x0);
        this.screenGraphics.fillRect(0, 0, 176, 208);
        this.mapImage = Image.createImage(176, 208);
        this.mapGraphics = this.mapImage.getGraphics();
        this.mapGraphics.setColor(0x0);
        this.mapGraphics.fillRect(0, 0, 176, 208);
    }

    // Shifts the previous frame by the scroll delta and redraws only the uncovered tiles.
    private void scrollRedraw(final int viewLeft, final int viewTop, final int firstCol, final int firstRow, final int offsetX, final int offsetY, final Image[] images) {
        // How far the view origin moved since the last paint; positive means right or down.
        final int dx = viewLeft - GameMap.scrollX;
        final int dy = viewTop - GameMap.scrollY;
        // The whole buffer is cleared first, blue on stage 3 and black elsewhere, so anything the
        // shifted frame does not cover shows the background.
        this.screenGraphics.setColor((GameMap.stage == 3) ? 255 : 0);
        this.screenGraphics.setClip(0, 0, 176, 208);
        this.screenGraphics.fillRect(0, 0, 176, 208);
        if (dx != 0 || dy != 0) {
            // Moving right redraws the last two of the 12 columns and moving left the first two;
            // vertical moves do the same with the last or first two of 14 rows, and both may run
            // in one call.
            if (dx > 0) {
                for (int row = firstRow; row < firstRow + this.viewRowsAhead && row < GameMap.tilesHigh; ++row) {
                    for (int col = firstCol + 10; col < firstCol + this.viewColsAhead && col < GameMap.tilesWide; ++col) {
                        final int drawX = (col - firstCol << 4) - offsetX;
                        final int drawY = (row - firstRow << 4) - offsetY;
                        if (GameMap.tileMap[row][col] != 0) {
                            drawTile(this.screenGraphics, GameMap.tileMap[row][col], drawX, drawY);
                        }
                        else {
                            this.screenGraphics.setColor((GameMap.stage == 3) ? 255 : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            }
            else if (dx < 0) {
                for (int row = firstRow; row < firstRow + this.viewRowsAhead && row < GameMap.tilesHigh; ++row) {
                    for (int col = firstCol; col < firstCol + this.viewColsAhead - 10 && col < GameMap.tilesWide; ++col) {
                        final int drawX = (col - firstCol << 4) - offsetX;
                        final int drawY = (row - firstRow << 4) - offsetY;
                        if (GameMap.tileMap[row][col] != 0) {
                            drawTile(this.screenGraphics, GameMap.tileMap[row][col], drawX, drawY);
                        }
                        else {
                            this.screenGraphics.setColor((GameMap.stage == 3) ? 255 : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            }
            if (dy > 0) {
                for (int row = firstRow + 12; row < firstRow + this.viewRowsAhead && row < GameMap.tilesHigh; ++row) {
                    for (int col = firstCol; col < firstCol + this.viewColsAhead && col < GameMap.tilesWide; ++col) {
                        final int drawX = (col - firstCol << 4) - offsetX;
                        final int drawY = (row - firstRow << 4) - offsetY;
                        if (GameMap.tileMap[row][col] != 0) {
                            drawTile(this.screenGraphics, GameMap.tileMap[row][col], drawX, drawY);
                        }
                        else {
                            this.screenGraphics.setColor((GameMap.stage == 3) ? 255 : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            }
            else if (dy < 0) {
                for (int row = firstRow; row < firstRow + this.viewRowsAhead - 12 && row < GameMap.tilesHigh; ++row) {
                    for (int col = firstCol; col < firstCol + this.viewColsAhead && col < GameMap.tilesWide; ++col) {
                        final int drawX = (col - firstCol << 4) - offsetX;
                        final int drawY = (row - firstRow << 4) - offsetY;
                        if (GameMap.tileMap[row][col] != 0) {
                            drawTile(this.screenGraphics, GameMap.tileMap[row][col], drawX, drawY);
                        }
                        else {
                            this.screenGraphics.setColor((GameMap.stage == 3) ? 255 : 0);
                            this.screenGraphics.fillRect(drawX, drawY, 16, 16);
                        }
                    }
                }
            }
        }
        this.screenGraphics.setClip(0, 0, 176, 208);
        // The old frame is drawn last and is opaque, so fresh tiles survive only where it does not
        // reach. Example: dx 4 draws it at x = -4, covering 0 to 171, so only x 172 to 175 comes
        // from the new column.
        this.screenGraphics.drawImage(this.mapImage, -dx, -dy, 0);
    }

    /**
     * Same frame lookup as in paint: tile ids start at 1 and tileTable has two shorts per tile.
     */
    private static void drawTile(final Graphics graphics, final int tile, final int x, final int y) {
        final short frame = GameMap.tileTable[(tile - 1) * 2];
        short transform = 0;
        if (GameData.frames[frame].length == 6) {
            transform = GameData.frames[frame][5];
        }
        GameData.drawFrame(graphics, GameScreen.images[GameData.frames[frame][0]], GameData.frames[frame][1], GameData.frames[frame][2], 16, 16, x, y, 0, transform);
    }
}
