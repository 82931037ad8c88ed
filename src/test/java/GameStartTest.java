/*
 * Starts the MIDlet once with a version and a games URL in its JAD, then checks the first screen,
 * the menu commands, the pause hooks and exit. All tests share the one emulator and screen, so
 * each test that resumes the game thread pauses it again before it ends. Exit runs last by order
 * because the MIDlet is gone afterwards. moves watches the player across 400 ms of the running
 * game thread, so it reports whether ticks are happening.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's life: start, app properties, menu, pause and resume, exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameStartTest {

    static GameScreen screen;
    static Display display;

    @BeforeAll
    static void start() throws Exception {
        screen = Emulator.start("MIDlet-Version: 2.3.4", "MIDlet-GAMES_URL: http://localhost/games");
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    static Command command(Displayable screen, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(screen);
        for(int i = 0; i < commands.size(); i++) {
            if(((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return (Command) commands.elementAt(i);
            }
        }
        return null;
    }

    static boolean moves() throws InterruptedException {
        int x = screen.player.screenX;
        int y = screen.player.screenY;
        Thread.sleep(400);
        return x != screen.player.screenX || y != screen.player.screenY;
    }


    @Test
    void startShowsTheLevelAfterTheLoadingBar() {
        assertSame(screen, display.getCurrent());
        assertNull(GMIDlet.loadingScreen);
        assertEquals(17, screen.mode);
        assertEquals(0, screen.player.spec.kind);
        assertEquals(Emulator.U, screen.cellWidth);
        assertEquals(Emulator.U, screen.cellHeight);
    }

    @Test
    void helpShowsTheTextsWithTheVersionAndTheJoystick() throws Exception {
        assertNotNull(command(screen, "More games"), "shown with MIDlet-GAMES_URL");
        screen.commandAction(command(screen, "Help"), screen);
        // The alert is shown through callSerially, so the test polls for up to two seconds.
        for(int i = 0; i < 40 && !(display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        String text = ((Alert) display.getCurrent()).getString();
        // The version comes from the JAD line given at start.
        assertTrue(text.contains("v2.3.4"));
        assertFalse(text.contains("1.0.0"));
        assertTrue(text.contains("d-pad/joystick"));
        // Showing the canvas again runs showNotify, which resumes the game; the test then pauses
        // it.
        display.setCurrent(screen);
        Thread.sleep(500);
        assertTrue(screen.isShown());
        screen.onPause();
    }

    @Test
    void pausingTheMidletStopsTicksAndMusicAndShowingTheCanvasGoesOn() throws Exception {
        // Alone, no shot's sound takes the place of the level's tune.
        Emulator.level();
        Emulator.alone();
        screen.onResume();
        assertTrue(moves());
        ((GMIDlet) MIDletBridge.getCurrentMIDlet()).pauseApp();
        Thread.sleep(200);
        assertFalse(moves());
        assertFalse(AppResources.isPlaying(105));
        screen.showNotify();
        assertTrue(moves());
        assertTrue(AppResources.isPlaying(105));
        screen.onPause();
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void exitStopsTheGameAndForgetsTheKeys() throws Exception {
        screen.onResume();
        // A key is held down first so the test can see exit forget it.
        screen.keyPressed(-4);
        screen.commandAction(command(screen, "Exit"), screen);
        assertFalse(screen.keyHeld(-4));
        assertFalse(moves());
    }
}
