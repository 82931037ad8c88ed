/**
 * Per-layer uniform grid mapping each cell to the item indices whose boxes touch it, for quick
 * candidate lookups.
 */
public final class SpatialGrid
{
    public int cellWidth;
    public int cellHeight;
    public int[] bounds;
    public int[] cellCounts;
    public short[][] cellStarts;
    public short[][] cellItems;
    public static int[] scratchBox = new int[5];
    public static int[] scratchBounds = new int[4];

    /**
     * bounds holds four ints per layer; cellCounts holds the column and row counts.
     */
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
        // Layer i owns items from layerOffsets[i] up to but not including layerOffsets[i + 1].
        int j = map.layerOffsets[i];
        int k = map.layerOffsets[i + 1];
        scratchBounds[0] = 0;
        scratchBounds[1] = 0;
        scratchBounds[2] = 0;
        scratchBounds[3] = 0;
        for(int i1 = j; i1 < k; i1++) {
            map.tileBox(i1, scratchBox);
            BaseCanvas.expandBounds(scratchBounds, scratchBox);
        }

        bounds[i * 4 + 0] = scratchBounds[0];
        bounds[i * 4 + 1] = scratchBounds[1];
        bounds[i * 4 + 2] = scratchBounds[2];
        bounds[i * 4 + 3] = scratchBounds[3];
        int l = scratchBounds[0];
        int j1 = scratchBounds[1];
        int k1 = scratchBounds[2] - l;
        int l1 = scratchBounds[3] - j1;
        // Rounds up so a partial last cell counts: width 100 with 32-wide cells gives 4 columns.
        int i2 = (k1 + cellWidth - 1) / cellWidth;
        int j2 = (l1 + cellHeight - 1) / cellHeight;
        cellCounts[i * 2 + 0] = i2;
        cellCounts[i * 2 + 1] = j2;
        IntSortedList cellLists[] = new IntSortedList[i2 * j2];
        int l2;
        for(l2 = 0; l2 < cellLists.length; l2++) {
            cellLists[l2] = new IntSortedList();
        }

        int i3 = 0;
        for(int j3 = j; j3 < k; j3++) {
            map.tileBox(j3, scratchBox);
            scratchBox[0] -= l;
            scratchBox[1] -= j1;
            scratchBox[2] -= l;
            scratchBox[3] -= j1;
            // Boxes are shifted to the layer origin. Right and bottom edges are exclusive, so a
            // box from 0 to 32 with 32-wide cells lands in column 0 only. An item touching several
            // cells is listed in each.
            int k3 = scratchBox[0] / cellWidth;
            for(; k3 <= (scratchBox[2] - 1) / cellWidth; k3++) {
                int l3 = scratchBox[1] / cellHeight;
                for(; l3 <= (scratchBox[3] - 1) / cellHeight; l3++) {
                    cellLists[k3 + l3 * i2].add(j3);
                    i3++;
                }

            }

        }

        // One extra start entry, so cell c's items run from start[c] up to start[c + 1]. Both
        // arrays are shorts, so totals and item indices must stay below 32768.
        cellStarts[i] = new short[i2 * j2 + 1];
        cellItems[i] = new short[i3];
        int cell = 0;
        l2 = 0;
        for(; cell < cellLists.length; cell++) {
            cellStarts[i][cell] = (short)l2;
            // An empty list has null values.
            if(cellLists[cell].values != null) {
                for(int k2 = 0; k2 < cellLists[cell].size; k2++) {
                    cellItems[i][l2++] = (short)cellLists[cell].values[k2];
                }

            }
        }

        cellStarts[i][cell] = (short)l2;
    }

    /**
     * Marks every item listed in the cells the rectangle touches, with x2 and y2 exclusive. This
     * gives coarse candidates, not an exact overlap test. flags is indexed by item index, and the
     * cell range is clamped to the grid.
     */
    public final void markOverlaps(int layer, int x1, int y1, int x2, int y2, boolean[] flags)
    {
        int ax = BaseCanvas.cellIndex(x1 - bounds[layer * 4 + 0], cellWidth);
        int bx = BaseCanvas.cellIndex(x2 - 1 - bounds[layer * 4 + 0], cellWidth) + 1;
        int ay = BaseCanvas.cellIndex(y1 - bounds[layer * 4 + 1], cellHeight);
        int by = BaseCanvas.cellIndex(y2 - 1 - bounds[layer * 4 + 1], cellHeight) + 1;
        int w = cellCounts[layer * 2 + 0];
        int h = cellCounts[layer * 2 + 1];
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
                short j = cellStarts[layer][iy * w + ix];
                short k = cellStarts[layer][iy * w + ix + 1];
                for(short l = j; l < k; l++) {
                    flags[cellItems[layer][l]] = true;
                }

            }

        }

    }
}
