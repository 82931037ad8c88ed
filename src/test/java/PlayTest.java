/*
 * Plays the level through the real GameScreen while its thread is paused, pressing keys on the
 * canvas and stepping time with Emulator.ticks. Each test starts with Emulator.level, so units,
 * health, lives and bonus are fresh, and most call Emulator.alone to clear out the level's other
 * units. still sets flag 256 and clears ALWAYS_MOVING to freeze a unit. Headings move in steps of
 * 51472 per eighth turn, as the asserts show: 102944 is two eighths, 154416 three, 257360 five and
 * 360304 seven.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The level as a player meets it: steering, firing, fighting, pickups, the other units'
 * behaviours, the end of the level.
 */
class PlayTest {

    static final int U = Emulator.U;
    /**
     * Bit 29 of the flags.
     */
    static final int ALWAYS_MOVING = 536870912;
    static GameScreen screen;

    @BeforeAll
    static void start() throws Exception {
        Emulator.start();
    }

    // A unit that neither moves nor acts.
    static Unit still(Unit u) {
        u.flags = (u.flags | 256) & ~ALWAYS_MOVING;
        return u;
    }

    @Test
    void arrowsSteerInTwoEighthTurnsAndThePlayerMovesThatWay() {
        screen = Emulator.level();
        Emulator.alone();
        Unit p = screen.player;
        int[] before = new int[3];
        p.getPosition(before, 4);
        screen.keyPressed(-2);
        Emulator.ticks(1);
        // Holding the key moves the target one eighth a tick, from 102944 after the first tick to
        // 154416 after the second.
        assertEquals(102944, p.targetHeading);
        Emulator.ticks(1);
        assertEquals(154416, p.targetHeading);
        screen.keyReleased(-2);
        Emulator.ticks(10);
        // Ten more ticks let the heading reach its target.
        assertEquals(154416, p.heading);
        int[] after = new int[3];
        p.getPosition(after, 4);
        assertTrue(after[1] > before[1] + 10, "moved down the screen");
    }

    @Test
    void numberKeysAimTheWayTheyPointOnScreen() {
        screen = Emulator.level();
        screen.keyPressed(50);
        assertEquals(360304, screen.heldAimAngle());
        // clearState drops the held key before the tap test.
        screen.clearState();
        screen.keyPressed(51);
        screen.keyReleased(51);
        // A press and release counts as a tap for one tick, not as a held key.
        assertEquals(0, screen.tappedAimAngle());
        assertEquals(Integer.MIN_VALUE, screen.heldAimAngle());
        Emulator.ticks(1);
        assertEquals(0, screen.player.targetHeading, "a tap of 3 heads up-right");
    }

    @Test
    void wallsStopThePlayerAtTheirEdge() {
        screen = Emulator.level();
        Emulator.alone();
        Unit p = screen.player;
        p.setHeading(257360, (byte) 3);
        Emulator.ticks(100);
        assertFalse(screen.collidesWithSprite(p));
        assertTrue(p.screenX < 2 * U && p.screenY < 2 * U, "in the corner by walls (0, y) and (x, 0)");
        // It stops at least its radius past the inner edge of the wall cells.
        assertTrue(p.screenX >= U + p.spec.radius && p.screenY >= U + p.spec.radius);
    }

    @Test
    void moreGamesIsOfferedOnlyWithAUrl() throws Exception {
        // This class's JAD has no MIDlet-GAMES_URL line, so the command is missing here.
        assertNull(GameStartTest.command(GameScreen.instance, "More games"));
        assertNotNull(GameStartTest.command(GameScreen.instance, "Help"));
    }

    @Test
    void fireShootsThreeSideShotsThatHitAndLeaveAnExplosion() {
        screen = Emulator.level();
        // Right of heading 1/8 turn is the quarter turn beyond it, (-1, 1).
        Unit enemy = still(Emulator.spawn(71, 1.5, 5.5));
        Emulator.alone(enemy);
        // Key 53 held for one tick fires a volley of three kind-20 shots.
        screen.keyPressed(53);
        Emulator.ticks(1);
        screen.keyReleased(53);
        assertEquals(3, Emulator.count(20));
        Emulator.ticks(1);
        assertEquals(3, Emulator.count(20), "reloading: no second volley");
        int explosions = 0;
        // Up to 30 ticks until every shot is gone, recording the highest number of kind-30 units
        // seen at once.
        for(int i = 0; i < 30 && Emulator.count(20) > 0; i++) {
            Emulator.ticks(1);
            explosions = Math.max(explosions, Emulator.count(30));
        }
        assertEquals(0, Emulator.count(20));
        assertTrue(explosions > 0);
        assertTrue(enemy.health <= 60 - 20, "health " + enemy.health);
    }

    @Test
    void starSwitchesManualSteeringWithItsMessage() {
        screen = Emulator.level();
        Emulator.alone();
        Unit p = screen.player;
        // Held for two ticks, star switches steering on.
        screen.keyPressed(42);
        Emulator.ticks(2);
        screen.keyReleased(42);
        assertTrue(screen.manualSteering);
        assertEquals(1, Emulator.count(64));
        assertFalse(screen.isIdle());
        screen.keyPressed(54);
        Emulator.ticks(1);
        screen.keyReleased(54);
        // Three ticks after the press the turn is complete.
        Emulator.ticks(3);
        assertEquals(102944, p.heading, "6 turns right by 1/8");
        screen.keyPressed(52);
        Emulator.ticks(1);
        screen.keyReleased(52);
        Emulator.ticks(3);
        assertEquals(51472, p.heading, "4 turns left by 1/8");
        // 30 ticks, one and a half seconds, outlast the message.
        Emulator.ticks(30);
        assertTrue(screen.isIdle(), "the message is gone");
        screen.keyPressed(42);
        Emulator.ticks(1);
        screen.keyReleased(42);
        assertFalse(screen.manualSteering);
        assertEquals(1, Emulator.count(65));
    }

    @Test
    void aDeadPlayerRevivesWhileLivesLastThenTheLevelStartsAgain() {
        screen = Emulator.level();
        Emulator.alone();
        Unit p = still(screen.player);
        // With 256 cleared again, only the cleared ALWAYS_MOVING remains of still's changes.
        p.flags &= ~256;
        p.health = 5;
        Unit shot = Emulator.spawn(21, 3.5, 3.5);
        // The shot is moved one unit in x before the first tick.
        shot.moveByDelta(U, 0, 0);
        Emulator.ticks(1);
        assertEquals(2, p.state, "dying");
        Emulator.ticks(12);
        // The level starts with 2 lives, as the assert after the restart shows, so one was used
        // here.
        assertEquals(1, screen.lives);
        assertEquals(100, p.health);
        assertEquals(0, p.flags & 8388608);
        assertTrue((p.flags & 128) != 0, "no damage just after a revive");
        // Forty ticks, two seconds, later the flag 128 protection has worn off.
        Emulator.ticks(40);
        assertEquals(0, p.flags & 128);
        screen.lives = 0;
        p.takeDamage(100, 0);
        for(int i = 0; i < 20 && !screen.isLevelEnding(); i++) {
            Emulator.ticks(1);
        }
        assertTrue(screen.isLevelEnding(), "removed with no life left");
        // The removal set restart; this tick reloads the level, with a new player and lives back
        // at 2.
        Emulator.ticks(1);
        assertNotSame(p, screen.player);
        assertEquals(2, screen.lives);
        assertFalse(screen.isLevelEnding());
    }

    @Test
    void pickupsHealAndCountTowardAnExtraLife() {
        screen = Emulator.level();
        Unit heal = Emulator.spawn(40, 3.5, 3.5);
        Emulator.alone(heal);
        Emulator.ticks(2);
        assertEquals(1, Emulator.count(40), "no heal at full health");
        screen.player.health = 50;
        Emulator.ticks(1);
        // One heal adds 40, taking health from 50 to 90.
        assertEquals(90, screen.player.health);
        assertEquals(0, Emulator.count(40));
        int[] at = new int[3];
        screen.player.getPosition(at, 3);
        screen.spawnAt(41, false, 0, at);
        Emulator.ticks(1);
        // 100 bonus equals Layout.bonusPerLife, so one life is added and a kind-62 message
        // appears.
        assertEquals(100, screen.bonus);
        assertEquals(3, screen.lives);
        assertEquals(1, Emulator.count(62));
    }

    @Test
    void theAllyFollowsThePlayerRoundAWall() {
        screen = Emulator.level();
        Unit p = still(screen.player);
        // The wall cells (7, 3) and (7, 4) stand between them.
        Unit ally = Emulator.spawn(61, 9.5, 3.9);
        Emulator.alone(ally);
        p.teleport(5 * U, 4 * U, 0);
        // At most 200 ticks, ten seconds, for the ally to come within two units.
        for(int i = 0; i < 200 && Emulator.distance(ally, p) > 2 * U; i++) {
            Emulator.ticks(1);
        }
        assertTrue(Emulator.distance(ally, p) <= 2 * U);
    }

    @Test
    void theRedShipClosesInCirclesFiresAndAtLowHealthRamsToEndTheLevel() {
        screen = Emulator.level();
        Unit p = still(screen.player);
        Unit enemy = Emulator.spawn(71, 12, 12);
        enemy.setHeading(257360, (byte) 3);
        Emulator.alone(enemy);
        int start = Emulator.distance(enemy, p);
        for(int i = 0; i < 200 && enemy.phase == 0; i++) {
            Emulator.ticks(1);
        }
        assertEquals(1, enemy.phase);
        // By phase 1 the enemy is less than half its starting distance away.
        assertTrue(Emulator.distance(enemy, p) < start / 2);
        int shots = 0;
        for(int i = 0; i < 200 && shots == 0; i++) {
            Emulator.ticks(1);
            shots = Emulator.count(21);
        }
        assertTrue(shots > 0, "fires when the player is beside it");
        enemy.health = 10;
        Emulator.ticks(1);
        // At health 10 the enemy's next tick already sets debug.
        assertTrue(screen.debug);
        for(int i = 0; i < 200 && !screen.isLevelEnding(); i++) {
            Emulator.ticks(1);
        }
        assertTrue(screen.isLevelEnding(), "rammed");
        assertFalse(screen.debug);
    }

    @Test
    void theFlyerBombsSendsEscortsTakesOffAndLandsNearThePlayer() {
        screen = Emulator.level();
        Unit p = still(screen.player);
        p.teleport(9 * U, 9 * U, 0);
        Unit flyer = Emulator.spawn(12, 12, 4);
        flyer.setHeading(257360, (byte) 3);
        Emulator.alone(flyer);
        Emulator.ticks(1);
        assertEquals(1, Emulator.count(22), "a bomb at the player");
        Emulator.ticks(20);
        assertEquals(2, Emulator.count(73));
        Unit escort = Emulator.find(73);
        for(int i = 0; i < 40 && escort.mode != 0; i++) {
            Emulator.ticks(1);
        }
        assertEquals(0, escort.mode, "escorts landed");
        // Behaviour 5: the escort keeps its place beside its leader.
        flyer.teleport(flyer.baseX + U, flyer.baseY, 0);
        Emulator.ticks(1);
        assertEquals(flyer.screenX + escort.offsetX, escort.screenX);
        for(int i = 0; i < 200 && flyer.mode != 3; i++) {
            Emulator.ticks(1);
        }
        assertEquals(3, flyer.mode, "away");
        assertEquals(0, Emulator.count(73), "escorts released");
        // Up to 400 ticks, twenty seconds, for the flyer to come back down.
        for(int i = 0; i < 400 && flyer.mode != 0; i++) {
            Emulator.ticks(1);
        }
        assertEquals(0, flyer.mode, "landed");
        assertTrue(Emulator.distance(flyer, p) <= 6 * U, "near the player");
        flyer.health = 1;
        // Zero damage at one health is enough to beat it and end the level.
        flyer.takeDamage(0, 0);
        Emulator.ticks(1);
        assertTrue(screen.isLevelEnding(), "beaten");
    }

    @Test
    void actionsArriveAfterTheirDelay() {
        screen = Emulator.level();
        Emulator.alone();
        Unit p = screen.player;
        screen.sendAction((byte) 2, p, 100, 16, 0, 0);
        assertTrue(screen.hasCommands());
        // Due 100 ms after sending: the first 50 ms tick leaves flag 16 unset, and the second
        // reaches the due time and sets it.
        Emulator.ticks(1);
        assertEquals(0, p.flags & 16);
        Emulator.ticks(1);
        assertEquals(16, p.flags & 16);
        assertFalse(screen.hasCommands());
    }
}
