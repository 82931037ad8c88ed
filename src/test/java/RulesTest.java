/*
 * Pins down the rules the jobs depend on: byte-for-byte round trips through DataSerializer, the
 * sorted key set, fixed-point angle and vector helpers, and unit range, requirement, state and
 * timing behaviour. Most tests first call Emulator.level() for a fresh level and then act on the
 * shared static screen. Some of what they touch is static and shared, such as BaseCanvas vector
 * fields and Effect.selfRequirements, so a test that changes it must put it back.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: the data format, the sorted key set, fixed-point geometry, and the
 * unit rules for ranges, requirements, state masks and animation timing.
 */
class RulesTest {

    static final int U = Emulator.U;
    static GameScreen screen;

    @BeforeAll
    static void start() throws Exception {
        screen = Emulator.start();
    }

    /**
     * The serializer is closed before the buffer is read, so everything it wrote is in the
     * returned bytes.
     */
    static byte[] written(Effect e) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataSerializer s = new DataSerializer(new DataOutputStream(b));
        e.transfer(s);
        s.close();
        return b.toByteArray();
    }

    static DataSerializer reader(byte[] data) {
        return new DataSerializer(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    void aKindReadBackFromItsBytesWritesTheSameBytes() throws Exception {
        byte[] data = written(GameScreen.effects[0]);
        Effect copy = new Effect();
        copy.transfer(reader(data));
        assertArrayEquals(data, written(copy));
        // Reading must restore every field exactly, since writing the copy has to reproduce the
        // original bytes.
        assertEquals(2053, copy.featureMask);
        assertNull(copy.barFrames, "an empty array reads back as null");
    }

    @Test
    void readStringsGainTheVersionOrElseTheJoystick() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataSerializer w = new DataSerializer(new DataOutputStream(b));
        String[] texts = {"v1.0.0 d-pad", "d-pad"};
        w.transferStringArray(texts);
        w.transferStringArray(texts);
        DataSerializer r = reader(b.toByteArray());
        // The first array is read and dropped. Only the second read is checked, so both copies
        // must be read in order.
        r.transferStringArray(null);
        String[] read = r.transferStringArray(null);
        // The writer must leave the caller's array unchanged; only the reading side alters the
        // strings.
        assertArrayEquals(new String[] {"v1.0.0 d-pad", "d-pad"}, texts, "writing leaves the texts");
        assertArrayEquals(new String[] {"v1.0.0 d-pad", "d-pad/joystick"}, read, "saved twice, patched once");
    }

    @Test
    void theKeySetStaysSortedWithoutDuplicates() {
        IntSortedList keys = new IntSortedList();
        for(int k : new int[] {53, -4, 42, 53, -1}) {
            // The second 53 is ignored, so five adds leave four sorted entries.
            keys.addSorted(k);
        }
        assertEquals(4, keys.size);
        assertArrayEquals(new int[] {-4, -1, 42, 53}, java.util.Arrays.copyOf(keys.values, 4));
        assertTrue(keys.remove(42));
        assertFalse(keys.remove(42));
        // After 42 is removed the keys are -4, -1, 53, so 53 sits at index 2.
        assertEquals(2, keys.indexOf(53));
        // Opening 30 slots at index 1 raises the size from 3 to 33, grows capacity to 40, and
        // moves 53 from index 2 to 32, which the copy must keep.
        keys.insertGap(30, 1);
        assertEquals(33, keys.size);
        assertEquals(40, keys.capacity);
        assertEquals(53, new IntSortedList(keys).values[32]);
    }

    @Test
    void fixedPointGeometry() {
        assertEquals(144179, Config.escortDistance, "2.2");
        assertEquals(5 * U, Config.landingDistance);
        assertEquals(51472, BaseCanvas.vectorAngle(U, U));
        assertEquals(205888, BaseCanvas.vectorAngle(-U, 0));
        // Only the sign of the vector matters here: (0, -3) gives the same angle as any other
        // straight-down vector.
        assertEquals(308832, BaseCanvas.vectorAngle(0, -3));
        BaseCanvas.setVector(3 * U, -4 * U);
        assertEquals(5 * U, BaseCanvas.vecLength);
        // The angle from the 3-4-5 vector, stretched to length 10U, doubles both parts to (6U,
        // -8U), within a tolerance of 8.
        BaseCanvas.setDirection(BaseCanvas.vecAngle, 10 * U);
        assertEquals(6 * U, BaseCanvas.vecX, 8);
        assertEquals(-8 * U, BaseCanvas.vecY, 8);
        // Coordinates are floored rather than truncated: -1 falls in cell -1, not cell 0.
        assertEquals(-1, BaseCanvas.cellIndex(-1, 10));
        assertEquals(-1, BaseCanvas.cellIndex(-10, 10));
        // 205889 is one past the half turn of 205888, so it comes back as the negative angle
        // -205887.
        assertEquals(-205887, BaseCanvas.signedAngle(205889));
        assertTrue(BaseCanvas.inRange(10, 411000, 500), "the arc wraps past 0");
        assertFalse(BaseCanvas.inRange(600, 411000, 500));
        // canReach leaves its roots in largerRoot and smallerRoot; coefficients (U, 0, -U) give U
        // and -U, and with the last sign flipped there is no root.
        assertTrue(BaseCanvas.canReach(U, 0, -U));
        assertEquals(U, BaseCanvas.largerRoot);
        assertEquals(-U, BaseCanvas.smallerRoot);
        assertFalse(BaseCanvas.canReach(U, 0, U));
        assertEquals(7, BaseCanvas.lerp(7, 9, 3, 3, 5));
        // 1 << 29 would overflow an int if squared, yet the distance is still exact.
        assertEquals(1 << 29, BaseCanvas.distance(1 << 29, 0));
    }

    @Test
    void rangeIsTheLargerAxisGapLessBothRadii() {
        Emulator.level();
        Unit a = Emulator.spawn(0, 3, 3);
        Unit b = Emulator.spawn(71, 3, 3);
        // The side shot reaches a gap of 5 units.
        int far = 5 * U + a.spec.radius + b.spec.radius;
        // The x gap of 2U is smaller than the y gap, so only the y gap counts toward range.
        b.teleport(a.baseX + 2 * U, a.baseY + far, 0);
        assertTrue(Unit.isInRange(a, b, (byte) 0));
        b.teleport(a.baseX + 2 * U, a.baseY + far + 1, 0);
        assertFalse(Unit.isInRange(a, b, (byte) 0));
        // Kind 28 fails even though the same spot is in range for kind 0.
        assertFalse(Unit.isInRange(a, b, (byte) 28), "a hit needs touching");
    }

    @Test
    void anAbilityWithARequirementCommitsTheRequirementToo() {
        screen = Emulator.level();
        Unit enemy = PlayTest.still(Emulator.spawn(71, 1.5, 5.5));
        Emulator.alone(enemy);
        // A static requirement set for the test; the finally block clears it and releases the key
        // so later tests start clean.
        Effect.selfRequirements = new byte[] {0, 20};
        try {
            screen.player.health = 50;
            screen.keyPressed(53);
            Emulator.ticks(1);
            assertEquals(0, Emulator.count(20), "no pickup: the shot is refused");
            // A pickup of kind 40 is dropped on the player's position so the next tick can meet
            // the requirement.
            screen.spawnAt(40, false, 0, new int[] {screen.player.screenX, screen.player.screenY, 0});
            Emulator.ticks(1);
            assertEquals(3, Emulator.count(20));
            // Controls run before the pick-up after a move: the requirement took the heal.
            assertEquals(0, Emulator.count(40));
            // Health started at 50, so the pickup has been used up on the player.
            assertTrue(screen.player.health >= 90);
        } finally {
            Effect.selfRequirements = null;
            screen.keyReleased(53);
        }
    }

    @Test
    void stateMasksApplyOnLeavingAndEntering() {
        Emulator.level();
        Unit p = screen.player;
        // Sets a bit by hand that no state sets, to show that leaving a state clears it as well.
        p.flags |= 8388608;
        p.setState((byte) 2);
        assertEquals(2 | 4096 | 8192, p.flags & (2 | 4096 | 8192));
        p.setState((byte) 0);
        assertEquals(0, p.flags & (2 | 4096 | 8192 | 8388608));
        p.setState((byte) 7);
        // The player stays in state 0 from the previous call.
        assertEquals(0, p.state, "a state with no animation is not entered");
    }

    @Test
    void aTimedUnitFinishesOnceWhenItsCooldownRunsOutExactly() {
        Emulator.level();
        Unit p = screen.player;
        int lives = screen.lives;
        p.flags |= 1073741824;
        p.cooldown = 100;
        // The two steps bring the cooldown of 100 down to exactly zero.
        p.update(50);
        p.update(50);
        assertEquals(2, p.state);
        p.update(50);
        assertEquals(2, p.state, "no second finish revives it");
        // The unit reaches state 2 without the player losing a life.
        assertEquals(lives, screen.lives);
    }

    @Test
    void animationStepsOneFrameACallAndFinishesAtTheCycleEnd() {
        Emulator.level();
        Unit blast = Emulator.spawn(30, 3, 3);
        // 149 ms is one short of the 150 ms frame time, so the step stays at 0.
        blast.advanceAnim(149);
        assertEquals(0, blast.animStep);
        blast.advanceAnim(1);
        assertEquals(1, blast.animStep);
        assertEquals(150, blast.moveTimer);
        // 400 ms more runs past the end of the cycle: the step wraps to 0 and the unit is marked
        // finished.
        blast.advanceAnim(400);
        assertEquals(0, blast.animStep);
        assertEquals(65536, blast.flags & 65536, "finished, to be removed");
    }
}
