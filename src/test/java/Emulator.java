/*
 * Runs the real MIDlet headless in MicroEmulator and gives the tests static helpers over the one
 * GameScreen it creates. start writes a JAD, launches the MIDlet, waits for the screen to become
 * current and pauses it, so the game thread keeps looping but no longer ticks. From then on, ticks
 * calls tick and paint itself in 50 ms steps. alone, spawn, count and find all work on the live
 * vector that unitList returns, so their changes are what the next tick sees.
 */
import java.io.FileWriter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GMIDlet in MicroEmulator inside the test JVM (one per test class) and drives its game.
 */
final class Emulator {

    /**
     * One world unit in fixed point; the shipped level's cells are this wide.
     */
    static final int U = 65536;

    /**
     * Starts the MIDlet with a JAD holding these extra lines, waits for the game screen, then
     * stops the game thread's ticks so that the test drives them.
     */
    static GameScreen start(String... lines) throws Exception {
        String jad = "target/test.jad";
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: GMIDlet\nMIDlet-Vendor: test\nMIDlet-1: GMIDlet, , GMIDlet\n");
        for(String line : lines) {
            w.write(line + "\n");
        }
        w.close();
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GMIDlet", "--propertiesjad", jad});
        GameScreen screen = GameScreen.instance;
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits at most 100 times 50 ms, five seconds, for the canvas.
        for(int i = 0; i < 100 && display.getCurrent() != screen; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        screen.onPause();
        // Lets a tick that began before paused was set finish before the test starts.
        Thread.sleep(200);
        return screen;
    }

    /**
     * A fresh level, as the game starts it.
     */
    static GameScreen level() {
        GameScreen screen = GameScreen.instance;
        screen.enterMode(17, null);
        return screen;
    }

    /**
     * Game ticks of 50 ms, each painted as the game thread does (drawing clears a flyer's
     * arrived flag).
     */
    static void ticks(int count) {
        // One image serves every frame; its size does not set the view, which paint takes from the
        // canvas's getWidth and getHeight.
        Image frame = Image.createImage(176, 208);
        for(int i = 0; i < count; i++) {
            GameScreen.instance.tick(50);
            GameScreen.instance.paint(frame.getGraphics());
        }
    }

    /**
     * Leaves the player alone in the level, with these units.
     */
    static void alone(Unit... others) {
        java.util.Vector units = GameScreen.instance.unitList(0);
        units.removeAllElements();
        units.addElement(GameScreen.instance.player);
        for(Unit u : others) {
            units.addElement(u);
        }
    }

    static Unit spawn(int kind, double x, double y) {
        // Coordinates are given in units of U and truncated; the unit gets an automatic slot and z
        // 0.
        return GameScreen.instance.spawnUnit(kind, false, 0, (int) (x * U), (int) (y * U), 0);
    }

    static int distance(Unit a, Unit b) {
        return BaseCanvas.distance(a.screenX - b.screenX, a.screenY - b.screenY);
    }

    static int count(int kind) {
        int n = 0;
        for(int i = 0; i < GameScreen.instance.unitList(0).size(); i++) {
            if(((Unit) GameScreen.instance.unitList(0).elementAt(i)).spec.kind == kind) {
                n++;
            }
        }
        return n;
    }

    static Unit find(int kind) {
        for(int i = 0; i < GameScreen.instance.unitList(0).size(); i++) {
            Unit u = (Unit) GameScreen.instance.unitList(0).elementAt(i);
            if(u.spec.kind == kind) {
                return u;
            }
        }
        return null;
    }
}
