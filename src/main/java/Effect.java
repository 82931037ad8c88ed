/*
 * Holds the spec of each unit kind and the ability tables that all kinds share, and moves both
 * through a DataSerializer. Every transfer call passes the field's current value and assigns the
 * result back, so the same two methods serve reading the game data and writing it at build time.
 * The order and type of the calls are the data format: moving, adding or retyping one changes the
 * bytes, and the build program and the game must then change together. transferTables covers the
 * static tables, while transfer covers one instance.
 */
import java.io.IOException;

/**
 * The spec of one kind of unit, and the ability tables shared by all kinds. Both are read from the
 * game data, and written into it at build time, by the transfer methods.
 */
public final class Effect {

    // One entry per ability type 0..31.
    public static boolean[] abilityIgnored;
    /**
     * Indexed by ability type: the most targets an ability takes, the targets it needs, and the
     * gap range from rangeMin to rangeMax in 16.16 units.
     */
    public static int[] maxPerAbility;
    public static int[] requiredCount;
    public static int[] rangeMin;
    public static int[] rangeMax;
    /**
     * Pauses per type, held as short so at most 32767; the build program gives them in
     * milliseconds.
     */
    public static short[] selfPause;
    public static short[] targetPause;
    // Pairs of (ability, required ability): for the unit itself, and for each target.
    public static byte[] selfRequirements;
    public static byte[] targetRequirements;
    // Ability masks tried on fire and after a move.
    public static int fireAbilities;
    public static int moveAbilities;

    public int kind;
    /**
     * Shots carry their power here in the build data.
     */
    public short startValue;
    public short maxHealth;
    public short minHealth;
    public int startFlags;
    public int startFuel;
    public int startCooldown;
    public int updateOrder;
    public int behavior;
    public int featureMask;
    public int reviveCode;
    /**
     * radius and maxRange are 16.16 map units; the player's radius, U * 3 / 10, is 19660.
     */
    public int radius;
    public int maxRange;
    public int scale;
    public int frameScale;
    public int turnRateBase;
    public int speedBase;
    public int defaultSpeed;
    public int spread;
    public int arcScale;
    public int blinkPeriod;
    public int hitRadiusX;
    public int lifeLimit;
    public int spawnRange;
    public int spawnRange2;
    public int stepSize;
    public int spacing;
    public int abilityArg;
    public int abilityBits;
    public int statusBits;
    public int projectileId;
    public int spawnEffect;
    public int speedStat;
    public int otherStat;
    /**
     * Index into BaseCanvas.spriteSets. barFrame and labelFrame are frame numbers within that set,
     * and the build data puts -1 where none is set.
     */
    public byte spriteSet;
    public byte barFrame;
    public byte labelFrame;
    public byte abilityId;
    /**
     * dropId and spawnKind hold kind ids, stored as bytes, so they fit ids only up to 127.
     */
    public byte dropId;
    public byte spawnKind;
    public byte[] barFrames;
    public byte[] labelFrames;
    /**
     * spriteTable[state] holds that state's rows of frame numbers.
     */
    public byte[][][] spriteTable;
    /**
     * Per state flag masks and durations; the offsets say where each table starts.
     */
    public int[] animTable;
    /**
     * Offsets into animTable, where each table has one entry per state. For n states the build
     * program puts them at 0, n, 2n, 3n and 4n.
     */
    public int enterOffset;
    public int exitOffset;
    public int durationOffset;
    public int startFlagOffset;
    public int endFlagOffset;
    public int[] statValues;

    /**
     * Fields are read or written in exactly this order, and the data must follow it.
     */
    public static void transferTables(DataSerializer s) throws IOException {
        abilityIgnored = s.transferBooleanArray(abilityIgnored);
        maxPerAbility = s.transferIntArray(maxPerAbility);
        requiredCount = s.transferIntArray(requiredCount);
        rangeMin = s.transferIntArray(rangeMin);
        rangeMax = s.transferIntArray(rangeMax);
        selfPause = s.transferShortArray(selfPause);
        targetPause = s.transferShortArray(targetPause);
        selfRequirements = s.transferByteArray(selfRequirements);
        targetRequirements = s.transferByteArray(targetRequirements);
        fireAbilities = s.transferInt(fireAbilities);
        moveAbilities = s.transferInt(moveAbilities);
    }

    public final void transfer(DataSerializer s) throws IOException {
        kind = s.transferInt(kind);
        startValue = s.transferShort(startValue);
        maxHealth = s.transferShort(maxHealth);
        minHealth = s.transferShort(minHealth);
        startFlags = s.transferInt(startFlags);
        startFuel = s.transferInt(startFuel);
        startCooldown = s.transferInt(startCooldown);
        updateOrder = s.transferInt(updateOrder);
        behavior = s.transferInt(behavior);
        featureMask = s.transferInt(featureMask);
        reviveCode = s.transferInt(reviveCode);
        radius = s.transferInt(radius);
        maxRange = s.transferInt(maxRange);
        scale = s.transferInt(scale);
        frameScale = s.transferInt(frameScale);
        turnRateBase = s.transferInt(turnRateBase);
        speedBase = s.transferInt(speedBase);
        defaultSpeed = s.transferInt(defaultSpeed);
        spread = s.transferInt(spread);
        arcScale = s.transferInt(arcScale);
        blinkPeriod = s.transferInt(blinkPeriod);
        hitRadiusX = s.transferInt(hitRadiusX);
        lifeLimit = s.transferInt(lifeLimit);
        spawnRange = s.transferInt(spawnRange);
        spawnRange2 = s.transferInt(spawnRange2);
        stepSize = s.transferInt(stepSize);
        spacing = s.transferInt(spacing);
        abilityArg = s.transferInt(abilityArg);
        abilityBits = s.transferInt(abilityBits);
        statusBits = s.transferInt(statusBits);
        projectileId = s.transferInt(projectileId);
        spawnEffect = s.transferInt(spawnEffect);
        speedStat = s.transferInt(speedStat);
        otherStat = s.transferInt(otherStat);
        spriteSet = s.transferByte(spriteSet);
        barFrame = s.transferByte(barFrame);
        labelFrame = s.transferByte(labelFrame);
        abilityId = s.transferByte(abilityId);
        dropId = s.transferByte(dropId);
        spawnKind = s.transferByte(spawnKind);
        barFrames = s.transferByteArray(barFrames);
        labelFrames = s.transferByteArray(labelFrames);
        // spriteTable has three levels of arrays, so it goes through transferByteCube.
        spriteTable = s.transferByteCube(spriteTable);
        animTable = s.transferIntArray(animTable);
        enterOffset = s.transferInt(enterOffset);
        exitOffset = s.transferInt(exitOffset);
        durationOffset = s.transferInt(durationOffset);
        startFlagOffset = s.transferInt(startFlagOffset);
        endFlagOffset = s.transferInt(endFlagOffset);
        statValues = s.transferIntArray(statValues);
    }

}
