import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class GameStartTest {

    static GameScreen screen;

    @BeforeAll
    static void start() throws Exception {
        screen = Emulator.start("MIDlet-Version: 2.3.4", "MIDlet-GAMES_URL: http://localhost/games");
    }

    @Test
    void startShowsTheLevel() {
        assertSame(screen, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertNull(GMIDlet.loadingScreen);
        assertEquals(17, screen.mode);
        assertEquals(0, screen.player.spec.kind);
        assertEquals(Emulator.U, screen.cellWidth);
        assertEquals(Emulator.U, screen.cellHeight);
    }
}
