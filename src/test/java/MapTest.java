/*
 * Builds a small map file as resource 900, loads it with TileMap and checks the cell size, layer
 * offsets, collision and per-layer drawing against it. The data is written as the class comment
 * describes, preceded by its byte count as an int. Tests that switch a rectangle, a mask bit or a
 * layer state switch it back before they end, so they pass in any order. The last two tests use
 * the running level and resources rather than this map.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A map of 4 x 4 cells, one unit wide and half a unit high: a mask wall at cell (1, 1), a
 * rectangle over cells (3, 0) and (3, 1), a floor patch in layer 0 and two walls in layer 1.
 */
class MapTest {

    static final int U = Emulator.U;
    static final int WALL = 0x8A8A8A;
    static TileMap map;

    @BeforeAll
    static void start() throws Exception {
        Emulator.start();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {0, -1, 0, 1, 0, 2, 0, 0});
        short[][] tiles = {{60, 40, 2}, {20, 20, 1}, {100, 20, 1}};
        for(short[] t : tiles) {
            d.writeShort(t[0]);
            d.writeShort(t[1]);
            d.write(new byte[] {0, (byte) t[2]});
        }
        d.write(new byte[] {0, 4, 0, 4});
        d.writeInt(U);
        d.writeInt(U / 2);
        d.write(new byte[] {2, 1, 0x04, 0, 2, 0, 3, 0, 0, 0, 1, 0, 2});
        DataOutputStream file = new DataOutputStream(new FileOutputStream("target/test-classes/900"));
        file.writeInt(b.size());
        b.writeTo(file);
        file.close();
        map = new TileMap();
        map.load(900);
    }

    static int pixel(byte layer, int x, int y) {
        Image image = Image.createImage(160, 80);
        map.drawLayer(image.getGraphics(), layer);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so only the colour is compared.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    void loadReadsTheLayersAndTheCellSize() {
        assertEquals(U, GameScreen.instance.cellWidth);
        assertEquals(U / 2, GameScreen.instance.cellHeight);
        assertEquals(3, map.tileCount);
        assertArrayEquals(new int[] {0, 1, 3, 3}, map.layerOffsets);
    }

    @Test
    void wallsCollideByMaskAndByRectangleUntilTheRectangleIsSwitchedOff() {
        // With cells U wide and U / 2 high, (3U/2, 3U/4) is the centre of cell (1, 1) and (U/2,
        // U/4) that of cell (0, 0).
        assertTrue(map.collides(U * 3 / 2, U * 3 / 4, U / 10), "mask cell (1, 1)");
        assertFalse(map.collides(U / 2, U / 4, U / 10));
        assertTrue(map.collides(U * 7 / 2, U * 3 / 4, U / 10), "rectangle cell (3, 1)");
        // (7U/2, 5U/4) lies in cell (3, 2), below the rectangle.
        assertFalse(map.collides(U * 7 / 2, U * 5 / 4, U / 10), "below the rectangle");
        map.setState(1, (byte) 1);
        // Switching state 1 frees the rectangle but leaves the mask wall at (1, 1) in place.
        assertFalse(map.collides(U * 7 / 2, U * 3 / 4, U / 10));
        assertTrue(map.collides(U * 3 / 2, U * 3 / 4, U / 10));
        map.setState(1, (byte) 0);
        assertTrue(map.collides(U * 7 / 2, U / 4, U / 10));
    }

    @Test
    void layersDrawTheirTilesButNotHiddenOnesNorAnOffLayer() {
        assertEquals(0x3C7A3C, pixel((byte) 0, 60, 40));
        assertEquals(WALL, pixel((byte) 3, 20, 20));
        assertEquals(WALL, pixel((byte) 3, 100, 20));
        assertNotEquals(WALL, pixel((byte) 1, 100, 20), "layer 1 holds no tiles");
        // A mask bit hides only the tile at (20, 20); a layer state then hides the tile at (100,
        // 20) as well.
        map.setMaskBit(1, (byte) 1);
        assertNotEquals(WALL, pixel((byte) 3, 20, 20));
        assertEquals(WALL, pixel((byte) 3, 100, 20));
        map.setMaskBit(1, (byte) 0);
        map.setLayerState(1, (byte) 1);
        assertNotEquals(WALL, pixel((byte) 3, 100, 20));
        map.setLayerState(1, (byte) 0);
    }

    @Test
    void aPathShotChecksTheLevelCellsOnItsWay() {
        // The level's walls (7, 3) and (7, 4) stand between a and behindWall.
        Unit a = Emulator.spawn(0, 5.5, 3.5);
        // clear, two cells up and to the left of a, has no wall between them.
        Unit clear = Emulator.spawn(0, 2.5, 2.5);
        Unit behindWall = Emulator.spawn(0, 9.5, 4);
        assertTrue(Unit.checkSpecial(a, clear, 23));
        assertFalse(Unit.checkSpecial(a, behindWall, 27));
    }

    @Test
    void aPaletteOfTheRightSizeRecoloursTheImage() {
        int[] rgb = new int[1];
        AppResources.loadPatchedImage(14, 3).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xA040E0, rgb[0] & 0xFFFFFF);
        AppResources.loadPatchedImage(14, 101).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xE0A020, rgb[0] & 0xFFFFFF, "a patch of another size is not used");
    }
}
