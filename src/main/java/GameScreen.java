/*
 * Holds the game in one canvas: it reads the shared game data once from a resource, builds the
 * level's units from levelRows, and then advances and draws them from its own thread. begin shows
 * the canvas and starts run, which every 50 ms calls tick under the instance lock and then
 * repaints. paint takes the same lock, so a frame never sees half a tick. tick fires due actions,
 * updates every unit, drops units marked for removal and reloads the level once endLevel has set
 * restart. Actions reach units by slot numbers handed out through lastSlot.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: the level, its units and queued actions, the game thread and the menu.
 */
public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {

    /**
     * Set by the constructor; the static tile helpers read the cell sizes through it.
     */
    public static GameScreen instance;
    /**
     * Read only when the screen is built: null leaves More games off the menu.
     */
    public static String gamesUrl;
    public static MIDlet midlet;
    // The game data: unit kinds by id, the level and the help texts.
    public static Effect[] effects;
    /**
     * One row a unit: kind, 1 for the player, x, y, z, heading.
     */
    public static int[][] levelRows;
    // Speed, turn rate and power for the units that take them from the level.
    public static int[] levelValues;
    // Enemy and ally percentages, then the lives.
    public static int[] levelScale;
    public static String[] helpTexts;
    private static final int dataId = 1;
    private static final int mapId = 2;

    public int mode;
    public Unit player;
    public int cellWidth;
    public int cellHeight;
    public int health;
    public int bonus;
    public int livesEarned;
    public int lives;
    public boolean manualSteering;
    public boolean debug;
    private Display display;
    private TileMap map;
    private Vector units = new Vector();
    private Vector messages = new Vector();
    /**
     * Each entry: due time, unit slot, command and its three arguments.
     */
    private Vector actions = new Vector();
    /**
     * Highest slot handed out; spawnUnit and createItem pre-increment it, so automatic slots start
     * at 1 and 0 can mean pick one.
     */
    private int lastSlot;
    /**
     * Milliseconds summed from each tick's dt; enterMode never resets it, and action due times are
     * stamped from it.
     */
    private int time;
    private boolean paused;
    private boolean restart;
    /**
     * Starts at the loading bar's current value so that setProgress only moves the bar forward.
     */
    private int shownProgress = 50;
    private int viewX;
    private int viewY;
    /**
     * Scratch buffer shared by every getPosition call below; its contents last only until the next
     * such call.
     */
    private int[] pos = new int[3];
    private int[] box = new int[5];
    private Command sound = new Command("Sound", Command.SCREEN, 1);
    private Command vibration = new Command("Vibration", Command.SCREEN, 2);
    private Command more = new Command("More games", Command.SCREEN, 3);
    private Command help = new Command("Help", Command.HELP, 4);
    private Command exit = new Command("Exit", Command.EXIT, 5);

    public GameScreen() {
        instance = this;
        addCommand(sound);
        addCommand(vibration);
        if(gamesUrl != null) {
            addCommand(more);
        }
        addCommand(help);
        addCommand(exit);
        setCommandListener(this);
    }

    /**
     * The game data, in the order the build writes it and the game reads it.
     */
    public static void transferData(DataSerializer s) throws IOException {
        // Reading and writing run this same sequence, so the order of these calls is the data
        // layout for both.
        Effect.transferTables(s);
        // The argument is what a writer stores and the result is what a reader gets; here that is
        // the number of effect slots.
        short count = s.transferShort((short) (effects == null ? 0 : effects.length));
        if(s.isReading()) {
            effects = new Effect[count];
        }
        for(int i = 0; i < count; i++) {
            // A flag per slot says whether an effect follows, so ids may have gaps.
            if(s.transferBoolean(effects[i] != null)) {
                if(effects[i] == null) {
                    effects[i] = new Effect();
                }
                effects[i].transfer(s);
            }
        }
        spriteSets = s.transferIntRows(spriteSets);
        levelRows = s.transferIntRows(levelRows);
        levelValues = s.transferIntArray(levelValues);
        levelScale = s.transferIntArray(levelScale);
        helpTexts = s.transferStringArray(helpTexts);
    }

    public final void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * Mode 17 is play: the level starts from its beginning.
     */
    public final void enterMode(int m, int[] args) {
        mode = m;
        // Loaded on the first entry only; restarts reuse the filled static arrays.
        if(effects == null) {
            try {
                DataSerializer s = new DataSerializer(new DataInputStream(AppResources.openResourceStream(dataId)));
                transferData(s);
                s.close();
            }
            catch(IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        AppResources.prefetchPlayers(this);
        if(map != null) {
            map.unload();
        }
        units.removeAllElements();
        messages.removeAllElements();
        actions.removeAllElements();
        player = null;
        lastSlot = 0;
        health = 0;
        bonus = 0;
        livesEarned = 0;
        lives = levelScale[2];
        manualSteering = false;
        debug = false;
        restart = false;
        clearState();
        map = new TileMap();
        map.load(mapId);
        setProgress(140);
        for(int i = 0; i < levelRows.length; i++) {
            int[] r = levelRows[i];
            // Row fields are kind, player flag, x, y, z and heading. Slot 0 lets spawnUnit pick,
            // so slots follow row order from 1.
            spawnUnit(r[0], r[1] != 0, 0, r[2], r[3], r[4]).setHeading(r[5], (byte) 3);
        }
        setProgress(150);
        AppResources.playMusic(105);
    }

    /**
     * p runs from 0 to 150; the loading bar moves on from the 50 that startApp showed.
     */
    public final void setProgress(int p) {
        // Maps 0..150 onto 50..1000: p = 75 gives 50 + 475 = 525, and p = 140 gives 936.
        int value = 50 + (p * 950) / 150;
        if(GMIDlet.loadingScreen != null && value > shownProgress) {
            shownProgress = value;
            GMIDlet.loadingScreen.setProgress(value);
        }
    }

    public final void begin() {
        display.setCurrent(this);
        new Thread(this).start();
    }

    public final void run() {
        long last = AppResources.currentTimeMillis();
        while(true) {
            long now = AppResources.currentTimeMillis();
            // While paused the loop still moves last on, so resuming never hands tick the paused
            // time as one dt.
            if(!paused) {
                synchronized(this) {
                    tick((int) (now - last));
                }
                repaint();
            }
            last = now;
            try {
                Thread.sleep(50);
            }
            catch(InterruptedException e) {
            }
        }
    }

    final void tick(int dt) {
        // A restart asked for during the previous tick happens before anything else here.
        if(restart) {
            enterMode(mode, null);
        }
        time += dt;
        // The index moves on only when nothing was removed, since removeElementAt shifts later
        // entries down; an action that a handler queues is appended and may fire in this same
        // pass.
        for(int i = 0; i < actions.size();) {
            int[] a = (int[]) actions.elementAt(i);
            if(a[0] <= time) {
                actions.removeElementAt(i);
                Unit u = findUnit(a[1]);
                // An action whose unit is gone by its due time is dropped.
                if(u != null) {
                    u.handleCommand((byte) a[2], a[3], a[4], a[5]);
                }
            } else {
                i++;
            }
        }
        for(int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).update(dt);
        }
        // Going backwards keeps the indices not yet visited valid during removal.
        for(int i = units.size() - 1; i >= 0; i--) {
            Unit u = (Unit) units.elementAt(i);
            if((u.flags & 65536) != 0) {
                units.removeElementAt(i);
                // A removed message leaves that list too, so isIdle can turn true.
                messages.removeElement(u);
                if(u == player) {
                    endLevel(false);
                }
            }
        }
        // Taps count for one tick only.
        tapped.clear();
    }

    protected final void paint(Graphics g) {
        synchronized(this) {
            int w = getWidth();
            int h = getHeight();
            if(player != null) {
                // Mode 4 is the position that isInView also compares with the view. On a 176 x 208
                // canvas with the player at (300, 400), the view corner becomes (212, 296).
                player.getPosition(pos, 4);
                viewX = pos[0] - w / 2;
                viewY = pos[1] - h / 2;
            }
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.translate(-viewX, -viewY);
            // Per layer the map draws first and then the units, so a unit sits above its layer's
            // tiles and below those of later layers.
            for(byte layer = 0; layer < 6; layer++) {
                // The clip is set again before each pass, so a clip left by the previous pass
                // cannot cut off the next.
                g.setClip(viewX, viewY, w, h);
                map.drawLayer(g, layer);
                g.setClip(viewX, viewY, w, h);
                for(int i = 0; i < units.size(); i++) {
                    ((Unit) units.elementAt(i)).draw(g, layer);
                }
            }
            // The status line uses screen coordinates, so the offset is undone first.
            g.translate(viewX, viewY);
            g.setClip(0, 0, w, h);
            if(!debug) {
                g.setColor(0xFFFFFF);
                g.drawString("Bonus " + bonus + "  Lives " + lives + "  Health " + (player != null ? player.health : 0), 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Showing and hiding the canvas resume and pause both the ticks and the music.
     */
    protected final void showNotify() {
        onResume();
    }

    protected final void hideNotify() {
        onPause();
    }

    public final void onPause() {
        paused = true;
        AppResources.setMusicPaused(true);
    }

    public final void onResume() {
        paused = false;
        AppResources.setMusicPaused(false);
    }

    public final void commandAction(Command c, Displayable d) {
        if(c == sound) {
            AppResources.toggleSound();
        } else if(c == vibration) {
            AppResources.toggleVibration();
        } else if(c == more) {
            try {
                midlet.platformRequest(gamesUrl);
            }
            catch(ConnectionNotFoundException e) {
            }
        } else if(c == help) {
            StringBuffer text = new StringBuffer();
            for(int i = 0; i < helpTexts.length; i++) {
                text.append(helpTexts[i]).append('\n');
            }
            final Alert alert = new Alert("Help", text.toString(), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            // After the menu that ran this command has put this canvas back.
            display.callSerially(new Runnable() {
                public void run() {
                    display.setCurrent(alert, GameScreen.this);
                }
            });
        } else if(c == exit) {
            ((GMIDlet) midlet).destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    public final Unit findUnit(int slot) {
        for(int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            if(u.slot == slot) {
                return u;
            }
        }
        return null;
    }

    /**
     * The units that ability type may reach: every unit.
     */
    public final Vector unitList(int type) {
        return units;
    }

    public final void addUnit(Unit u) {
        units.addElement(u);
    }

    public final Effect effectFor(int id) {
        return id >= 0 && id < effects.length ? effects[id] : null;
    }

    /**
     * Slot 0 takes the next free slot. Null when the kind has no data.
     */
    public final Unit spawnUnit(int kind, boolean isPlayer, int slot, int x, int y, int z) {
        Effect e = effectFor(kind);
        if(e == null) {
            return null;
        }
        Unit u = new Unit();
        // A nonzero slot is kept as given; findUnit returns whichever unit holding it was listed
        // first.
        u.attach(e, slot != 0 ? slot : ++lastSlot);
        u.teleport(x, y, z);
        loadSpriteSet(e.spriteSet);
        units.addElement(u);
        if(isPlayer) {
            // If several spawns claim the player, the last one wins.
            player = u;
        }
        return u;
    }

    public final Unit spawnAt(int kind, boolean isPlayer, int slot, int[] p) {
        return spawnUnit(kind, isPlayer, slot, p[0], p[1], p[2]);
    }

    public final void spawnOnUnit(int kind, boolean isPlayer, int slot, Unit u) {
        // Mode 3 gives the world x, y and z that spawnAt passes on to teleport.
        u.getPosition(pos, 3);
        spawnAt(kind, isPlayer, slot, pos);
    }

    public final void spawnBetween(int kind, boolean isPlayer, int slot, int[] from, int[] to) {
        Unit u = spawnAt(kind, isPlayer, slot, from);
        if(u != null) {
            u.setDestinationFromArray(to);
        }
    }

    /**
     * A message of kind id over the player; the caller lists it with addUnit.
     */
    public final Unit createItem(int id) {
        Unit u = new Unit();
        u.attach(effectFor(id), ++lastSlot);
        player.getPosition(pos, 3);
        u.setPosition(pos);
        loadSpriteSet(u.spec.spriteSet);
        // It joins only the messages list here; tick and clearMessages take it out of both lists.
        messages.addElement(u);
        return u;
    }

    public final void clearMessages() {
        for(int i = 0; i < messages.size(); i++) {
            units.removeElement(messages.elementAt(i));
        }
        messages.removeAllElements();
    }

    /**
     * No message is showing.
     */
    public final boolean isIdle() {
        return messages.isEmpty();
    }

    public final void sendAction(byte cmd, Unit unit, int delayMs, int a, int b, int c) {
        // Due time is relative to the game clock: at time 1000 a 100 ms delay falls due at 1100,
        // which two 50 ms ticks reach.
        actions.addElement(new int[] {
                time + delayMs, unit.slot, cmd, a, b, c
            });
    }

    public final boolean hasCommands() {
        return !actions.isEmpty();
    }

    public final int columnCenterX(int x) {
        return cellIndex(x, cellWidth) * cellWidth + cellWidth / 2;
    }

    public final int rowCenterY(int y) {
        return cellIndex(y, cellHeight) * cellHeight + cellHeight / 2;
    }

    /**
     * The world offset of that many cells.
     */
    public static int tileToScreenX(int col, int row) {
        return col * instance.cellWidth;
    }

    public static int tileToScreenY(int col, int row) {
        return row * instance.cellHeight;
    }

    /**
     * Isometric 2:1, 16 map pixels a world unit: heading 1/8 turn goes right on screen.
     */
    public static int screenXOf(int[] p) {
        // The shift makes 65536 world units 16 pixels: p = (65536, 0, 0) gives x = 16 and y = -8.
        return (p[0] + p[1]) >> 12;
    }

    public static int screenYOf(int[] p) {
        return ((p[1] - p[0]) / 2 + p[2]) >> 12;
    }

    /**
     * Whether the circle meets a collision cell of the map; no caller asks for units.
     */
    public final boolean checkCollision(int x, int y, int r, boolean withMap, boolean withUnits, Unit except) {
        // With withMap false the answer is false; r shares the units of x and y.
        return withMap && map.collides(x, y, r);
    }

    public final boolean collidesWithSprite(Unit u) {
        u.getPosition(pos, 3);
        return collidesAtSprite(pos[0], pos[1], u);
    }

    public final boolean collidesAtSprite(int x, int y, Unit u) {
        return checkCollision(x, y, u.spec.radius, true, false, u);
    }

    /**
     * The unit is inside the view.
     */
    public final boolean isInView(Unit u) {
        u.getPosition(pos, 4);
        // Half-open ranges: a unit on the right or bottom edge counts as outside.
        return pos[0] >= viewX && pos[0] < viewX + getWidth() && pos[1] >= viewY && pos[1] < viewY + getHeight();
    }

    /**
     * Draws the frame at once; depth, the ground y, is not needed for that.
     */
    public final void drawSpriteFrame(Graphics g, int set, int frame, int x, int y, int depth) {
        fillSprite(set, frame, x, y, 0, box);
        drawFrameData(g, box);
    }

    /**
     * Uses up one life; false when none is left.
     */
    public final boolean useLife() {
        if(lives > 0) {
            lives--;
            return true;
        }
        return false;
    }

    public final int scaleUp(int v) {
        // A percentage from levelScale[0]: with 150, v = 40 gives 60, and v = 33 gives 49 after
        // truncation.
        return (v * levelScale[0]) / 100;
    }

    public final int scaleDown(int v) {
        return (v * levelScale[1]) / 100;
    }

    public final int getCurrentValue(int i) {
        return levelValues[i];
    }

    /**
     * The level ends, won or lost, and starts again on the next tick.
     */
    public final void endLevel(boolean won) {
        // won is not read; enterMode runs at the start of the next tick, ahead of that tick's
        // actions and updates.
        restart = true;
    }

    public final boolean isLevelEnding() {
        return restart;
    }

    public final void pressKey(int key, boolean pressed) {
        if(pressed) {
            keyPressed(key);
        } else {
            keyReleased(key);
        }
    }

}
