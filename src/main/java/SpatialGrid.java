/**
 * Builds, for each layer of a TileMap, a uniform grid of cellWidth by cellHeight cells over the
 * bounding box of that layer's items, then finds the items whose cells meet a given rectangle.
 * build must run before markOverlaps. Each layer's cells are flattened into cellStarts offsets and
 * a cellItems list, and markOverlaps walks the cells under the rectangle and sets a flag for each
 * item found. The static scratch arrays are shared by every instance, so only one grid can be
 * built at a time.
 */
public final class SpatialGrid
{
    public int cellWidth;
    public int cellHeight;
    /**
     * Four ints per layer: left, top, right, bottom.
     */
    public int[] bounds;
    /**
     * Columns then rows, two ints per layer.
     */
    public int[] cellCounts;
    /**
     * Per layer, the items of cell c sit at cellItems[cellStarts[c]] up to
     * cellItems[cellStarts[c+1]]; each array has one more entry than there are cells.
     */
    public short[][] cellStarts;
    /**
     * Item ids are stored as shorts, so they must fit in that range.
     */
    public short[][] cellItems;
    public static int[] scratchBox = new int[5];
    public static int[] scratchBounds = new int[4];

    public final void build(TileMap map, int layerCount, int width, int height)
    {
        this.cellWidth = width;
        this.cellHeight = height;
        bounds = new int[4 * layerCount];
        cellCounts = new int[2 * layerCount];
        cellStarts = new short[layerCount][];
        cellItems = new short[layerCount][];
        for(int i = 0; i < layerCount; i++) {
            buildLayer(map, i);
        }

    }

    private void buildLayer(TileMap map, int i)
    {
        int first = map.layerOffsets[i];
        int end = map.layerOffsets[i + 1];
        // Reset for each layer because the array is static and shared.
        scratchBounds[0] = 0;
        scratchBounds[1] = 0;
        scratchBounds[2] = 0;
        scratchBounds[3] = 0;
        for(int item = first; item < end; item++) {
            map.tileBox(item, scratchBox);
            BaseCanvas.expandBounds(scratchBounds, scratchBox);
        }

        bounds[i * 4 + 0] = scratchBounds[0];
        bounds[i * 4 + 1] = scratchBounds[1];
        bounds[i * 4 + 2] = scratchBounds[2];
        bounds[i * 4 + 3] = scratchBounds[3];
        int left = scratchBounds[0];
        int top = scratchBounds[1];
        int width = scratchBounds[2] - left;
        int height = scratchBounds[3] - top;
        // Ceiling division; a width of 100 with cells 32 wide needs 4 columns.
        int columns = (width + cellWidth - 1) / cellWidth;
        int rows = (height + cellHeight - 1) / cellHeight;
        cellCounts[i * 2 + 0] = columns;
        cellCounts[i * 2 + 1] = rows;
        IntSortedList cellLists[] = new IntSortedList[columns * rows];
        int at;
        for(at = 0; at < cellLists.length; at++) {
            cellLists[at] = new IntSortedList();
        }

        int total = 0;
        for(int item = first; item < end; item++) {
            map.tileBox(item, scratchBox);
            // Moves the box into coordinates relative to the grid origin.
            scratchBox[0] -= left;
            scratchBox[1] -= top;
            scratchBox[2] -= left;
            scratchBox[3] -= top;
            int column = scratchBox[0] / cellWidth;
            // Right and bottom edges are exclusive: a box from 0 to 32 with cells 32 wide covers
            // column 0 only, while a box from 0 to 33 also covers column 1.
            for(; column <= (scratchBox[2] - 1) / cellWidth; column++) {
                int row = scratchBox[1] / cellHeight;
                for(; row <= (scratchBox[3] - 1) / cellHeight; row++) {
                    cellLists[column + row * columns].add(item);
                    // Counts one entry per covered cell, so an item spanning four cells adds 4.
                    total++;
                }

            }

        }

        cellStarts[i] = new short[columns * rows + 1];
        cellItems[i] = new short[total];
        int cell = 0;
        at = 0;
        for(; cell < cellLists.length; cell++) {
            cellStarts[i][cell] = (short)at;
            // A cell whose list has no values array adds no items, and its start equals the next
            // cell's start.
            if(cellLists[cell].values != null) {
                for(int k = 0; k < cellLists[cell].size; k++) {
                    cellItems[i][at++] = (short)cellLists[cell].values[k];
                }

            }
        }

        // The final end offset lets the last cell be read the same way as the others.
        cellStarts[i][cell] = (short)at;
    }

    public final void markOverlaps(int layer, int x1, int y1, int x2, int y2, boolean[] flags)
    {
        int ax = BaseCanvas.cellIndex(x1 - bounds[layer * 4 + 0], cellWidth);
        // Subtracting 1 treats x2 as exclusive, and adding 1 makes bx an exclusive cell bound.
        int bx = BaseCanvas.cellIndex(x2 - 1 - bounds[layer * 4 + 0], cellWidth) + 1;
        int ay = BaseCanvas.cellIndex(y1 - bounds[layer * 4 + 1], cellHeight);
        int by = BaseCanvas.cellIndex(y2 - 1 - bounds[layer * 4 + 1], cellHeight) + 1;
        int w = cellCounts[layer * 2 + 0];
        int h = cellCounts[layer * 2 + 1];
        // Clamping to the grid means a rectangle partly or fully outside the layer visits only the
        // cells that exist.
        if(ax < 0) {
            ax = 0;
        }
        if(bx >= w) {
            bx = w;
        }
        if(ay < 0) {
            ay = 0;
        }
        if(by >= h) {
            by = h;
        }
        for(int ix = ax; ix < bx; ix++) {
            for(int iy = ay; iy < by; iy++) {
                short start = cellStarts[layer][iy * w + ix];
                short end = cellStarts[layer][iy * w + ix + 1];
                for(short n = start; n < end; n++) {
                    // Flags are only ever set here, so the caller must clear them, and the array
                    // must be long enough for every item id.
                    flags[cellItems[layer][n]] = true;
                }

            }

        }

    }
}
