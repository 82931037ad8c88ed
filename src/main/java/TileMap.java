/*
 * load reads a map resource in a fixed order, flags which of the 30 sprite sets its tiles use,
 * loads those sets, and then builds the spatial index that drawing uses. drawLayer paints one of
 * three tile layers within the graphics clip. Under layer 0 it first repeats a ground sprite, and
 * it skips any tile whose mask bit is set. collides tests a square around a point against a cell
 * bitmask. That bitmask is built lazily from the active shapes and dropped whenever a shape's
 * state changes. unload releases the sprite sets that load flagged.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Map data from one resource: positioned tiles in three layers, the sprite sets they use, and
 * collision shapes over a columns x rows cell grid.
 */
public final class TileMap {

    public static int[] scratch = new int[5];

    public byte groundSet;
    public byte groundFrame;
    public int tileCount;
    public short[] positions;
    public byte[] tileIds;
    public boolean[] usedSets;
    /**
     * Per-layer switch: drawLayer paints a layer only while its state is 0. load resets every
     * state to 0.
     */
    public byte[] layerStates;
    /**
     * Running totals of the per-layer tile counts. Layer i owns tiles layerOffsets[i] up to
     * layerOffsets[i + 1] - 1, so counts 5, 3 and 2 give 0, 5, 8 and 10, and tileCount ends as 10.
     */
    public int[] layerOffsets;
    /**
     * Working flags that are refilled from visibleDefault on every drawLayer call, before the
     * spatial index marks them.
     */
    public boolean[] visible;
    public boolean[] visibleDefault;
    public SpatialGrid visibilityMap;
    public short columns;
    public short rows;
    public int cellWidth;
    public int cellHeight;
    /**
     * Two bytes per shape: its type (1 for a whole-grid bitmask, 2 for a rectangle) and a state.
     * Only state 0 counts toward collision.
     */
    public byte[] blockInfo;
    public Vector shapes;
    /**
     * One bit per grid cell, most significant bit first within each byte. It stays null until
     * collides needs it.
     */
    public byte[] collisionMask;
    public boolean tiled;
    public short tileWidth;
    public short tileHeight;
    /**
     * One bit per tile, least significant bit first. A set bit keeps that tile from being drawn.
     */
    public byte[] bitmask;

    public final void load(int resourceId) {
        // One flag per sprite set 0..29. Ids outside that range are read but never flagged, so
        // their sets are not loaded.
        usedSets = new boolean[30];
        AppResources.setReadResource(resourceId);
        groundSet = AppResources.readByte();
        groundFrame = AppResources.readByte();
        if(groundSet >= 0 && groundSet < 30) {
            usedSets[groundSet] = true;
        }
        layerOffsets = new int[4];
        layerStates = new byte[3];
        int i = 0;
        while(i < 3) {
            tileCount = layerOffsets[i] + AppResources.readShort();
            layerOffsets[i + 1] = tileCount;
            layerStates[i] = 0;
            i++;
        }
        // Each tile uses two slots in positions (x, y) and two in tileIds (set, frame).
        positions = new short[tileCount * 2];
        tileIds = new byte[tileCount * 2];
        // One bit per tile, rounded up to whole bytes: 10 tiles need (10 + 7) >> 3 = 2 bytes.
        bitmask = new byte[(tileCount + 7) >> 3];
        int tile = 0;
        while(tile < tileCount) {
            int idx = tile * 2;
            positions[idx + 0] = AppResources.readShort();
            positions[idx + 1] = AppResources.readShort();
            tileIds[idx + 0] = AppResources.readByte();
            tileIds[idx + 1] = AppResources.readByte();
            if(tileIds[idx + 0] >= 0 && tileIds[idx + 0] < 30) {
                usedSets[tileIds[idx + 0]] = true;
            }
            tile++;
        }
        columns = AppResources.readShort();
        rows = AppResources.readShort();
        cellWidth = AppResources.readInt();
        cellHeight = AppResources.readInt();
        byte shapeCount = AppResources.readByte();
        if(shapeCount > 0) {
            blockInfo = new byte[shapeCount * 2];
            shapes = new Vector(shapeCount);
            int s = 0;
            while(s < shapeCount) {
                int dst = s * 2;
                blockInfo[dst + 0] = AppResources.readByte();
                blockInfo[dst + 1] = 0;
                // A type 1 shape reads a bitmask covering the whole grid, sized like
                // collisionMask. With an empty grid nothing is read for it.
                if(blockInfo[dst + 0] == 1 && columns > 0 && rows > 0) {
                    byte[] mask = new byte[((columns * rows) + 7) >> 3];
                    AppResources.readBytes(mask);
                    shapes.addElement(mask);
                }
                if(blockInfo[dst + 0] == 2) {
                    short[] rect = new short[4];
                    rect[0] = AppResources.readShort();
                    rect[1] = AppResources.readShort();
                    // Width and height are stored, then turned into exclusive right and bottom
                    // edges. For example, x 2 with width 3 gives columns 2, 3 and 4.
                    rect[2] = (short) (AppResources.readShort() + rect[0]);
                    rect[3] = (short) (AppResources.readShort() + rect[1]);
                    shapes.addElement(rect);
                }
                s++;
            }
        }
        AppResources.clearReadBuffer();
        int t = 0;
        // Each flagged set is loaded once, in ascending order, and unload releases exactly these
        // sets.
        while(t < 30) {
            if(usedSets[t]) {
                GameScreen.instance.loadSpriteSet(t);
            }
            t++;
        }
        System.gc();
        visibilityMap = new SpatialGrid();
        visibilityMap.build(this, 3, 40, 40);
        visible = new boolean[tileCount];
        visibleDefault = new boolean[tileCount];
        // A ground frame of -1 means no background tile fill.
        if(groundFrame != -1) {
            tiled = true;
            tileWidth = GameScreen.instance.tileWidthOf(groundSet, groundFrame);
            tileHeight = GameScreen.instance.spriteHeight(groundSet, groundFrame);
        }
        GameScreen.instance.cellWidth = cellWidth;
        GameScreen.instance.cellHeight = cellHeight;
    }

    /**
     * usedSets is created in load, so unload needs a prior load.
     */
    public final void unload() {
        int i = 0;
        while(i < 30) {
            if(usedSets[i]) {
                GameScreen.instance.unloadSpriteSet(i);
            }
            i++;
        }
    }

    public final void tileBox(int index, int[] data) {
        GameScreen.instance.fillSprite(
            tileIds[(index * 2) + 0],
            tileIds[(index * 2) + 1],
            positions[(index * 2) + 0],
            positions[(index * 2) + 1],
            0,
            data
        );
    }

    public final void drawLayer(Graphics g, byte layer) {
        // Maps the caller's layer code to a stored layer: codes 0, 3 and 4 select layers 0, 1 and
        // 2. Any other code leaves the value at 3 and draws nothing.
        int targetLayer = 3;
        if(layer == 0) targetLayer = 0;
        if(layer == 3) targetLayer = 1;
        if(layer == 4) targetLayer = 2;
        if(targetLayer != 3 && getLayerState(targetLayer) == 0) {
            int clipLeft = g.getClipX();
            int clipTop = g.getClipY();
            int clipRight = clipLeft + g.getClipWidth();
            int clipBottom = clipTop + g.getClipHeight();
            if(targetLayer == 0 && tiled) {
                // Ground tiles start at a multiple of tileWidth and tileHeight, so they stay on a
                // fixed grid however the clip moves. They repeat until they pass the clip's right
                // and bottom edges.
                int x = BaseCanvas.cellIndex(clipLeft, tileWidth) * tileWidth;
                while(x < clipRight) {
                    int y = BaseCanvas.cellIndex(clipTop, tileHeight) * tileHeight;
                    while(y < clipBottom) {
                        GameScreen.instance.drawSpriteFrame(g, groundSet, groundFrame, x, y, y);
                        y += tileHeight;
                    }
                    x += tileWidth;
                }
            }
            int layerStart = layerOffsets[targetLayer];
            int layerEnd = layerOffsets[targetLayer + 1];
            // visible is restored from visibleDefault before the index marks tiles that overlap
            // the clip, so flags from an earlier call or layer do not carry over.
            System.arraycopy(visibleDefault, 0, visible, 0, tileCount);
            visibilityMap.markOverlaps(targetLayer, clipLeft, clipTop, clipRight, clipBottom, visible);
            int i = layerStart;
            while(i < layerEnd) {
                // A tile is drawn only if it is flagged visible and its mask bit is clear. Tiles
                // within the layer draw in index order.
                if(visible[i] && getMaskBit(i) == 0) {
                    GameScreen.instance.drawSpriteFrame(
                        g,
                        tileIds[(i * 2) + 0],
                        tileIds[(i * 2) + 1],
                        positions[(i * 2) + 0],
                        positions[(i * 2) + 1],
                        positions[(i * 2) + 1]
                    );
                }
                i++;
            }
        }
    }

    /**
     * Checks every grid cell touched by the square spanning posX - radius to posX + radius and
     * posY - radius to posY + radius, clamped to the grid. Returns true at the first solid cell.
     * With no shapes the answer is always false.
     */
    public final boolean collides(int posX, int posY, int radius) {
        // The mask is rebuilt here on the first call after load, or after any setState.
        if(shapes != null && !hasCollisionMask()) {
            buildCollisionMask();
        }
        if(shapes != null) {
            int startCol = BaseCanvas.cellIndex(posX - radius, cellWidth);
            int endCol = BaseCanvas.cellIndex(posX + radius, cellWidth);
            int startRow = BaseCanvas.cellIndex(posY - radius, cellHeight);
            int endRow = BaseCanvas.cellIndex(posY + radius, cellHeight);
            if(startCol < 0) startCol = 0;
            if(endCol > columns - 1) endCol = columns - 1;
            if(startRow < 0) startRow = 0;
            if(endRow > rows - 1) endRow = rows - 1;
            int x = startCol;
            while(x <= endCol) {
                int y = startRow;
                while(y <= endRow) {
                    if(isCollisionCell(x, y)) {
                        return true;
                    }
                    y++;
                }
                x++;
            }
        }
        return false;
    }

    /**
     * A state change drops the cached mask, so the next collides call rebuilds it from the new set
     * of active shapes.
     */
    public final void setState(int index, byte state) {
        blockInfo[(index * 2) + 1] = state;
        invalidateCollision();
    }

    private byte getState(int index) {
        return blockInfo[(index * 2) + 1];
    }

    public final void setLayerState(int index, byte state) {
        layerStates[index] = state;
    }

    private byte getLayerState(int index) {
        return layerStates[index];
    }

    /**
     * Bits are stored least significant first: index 10 is bit 0x04 of byte 1. Values other than 0
     * and 1 change nothing.
     */
    public final void setMaskBit(int index, byte value) {
        if(value == 1) {
            bitmask[index >> 3] |= 1 << (index & 7);
        }
        if(value == 0) {
            bitmask[index >> 3] &= ~(1 << (index & 7));
        }
    }

    private byte getMaskBit(int index) {
        if(((bitmask[index >> 3] >> (index & 7)) & 1) == 1) {
            return 1;
        }
        return 0;
    }

    private void invalidateCollision() {
        collisionMask = null;
    }

    private boolean hasCollisionMask() {
        if(collisionMask != null) {
            return true;
        }
        return false;
    }

    /**
     * Starts from a copy of the first active type 1 shape only, then ORs in the cells of every
     * active rectangle one by one.
     */
    private void buildCollisionMask() {
        int maskSize = ((columns * rows) + 7) >> 3;
        collisionMask = new byte[maskSize];
        int i = 0;
        while(i < shapes.size()) {
            if(getState(i) == 0 && blockInfo[(i * 2) + 0] == 1) {
                byte[] shapeMask = (byte[]) shapes.elementAt(i);
                System.arraycopy(shapeMask, 0, collisionMask, 0, maskSize);
                break;
            }
            i++;
        }
        int j = 0;
        while(j < shapes.size()) {
            if(getState(j) == 0 && blockInfo[(j * 2) + 0] == 2) {
                short[] rect = (short[]) shapes.elementAt(j);
                int x = rect[0];
                while(x < rect[2]) {
                    int y = rect[1];
                    while(y < rect[3]) {
                        int idx = x + (y * columns);
                        // Cells are stored most significant bit first: cell 10 sets 0x20 in byte
                        // 1, the opposite order from the tile bitmask.
                        collisionMask[idx >> 3] = (byte) (collisionMask[idx >> 3] | (1 << (7 - (idx & 7))));
                        y++;
                    }
                    x++;
                }
            }
            j++;
        }
    }

    private boolean isCollisionCell(int col, int row) {
        int idx = col + (row * columns);
        // Shifting left by idx & 7 brings the cell's bit to 0x80, matching the order
        // buildCollisionMask writes. col and row must already lie inside the grid.
        if(((collisionMask[idx >> 3] << (idx & 7)) & 128) == 128) {
            return true;
        }
        return false;
    }

}
