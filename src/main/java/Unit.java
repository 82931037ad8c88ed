/*
 * Represents one game entity that GameScreen updates every tick and draws by layer. Each update
 * reads keys or runs a behavior routine, which leaves an aim in static fields for setCourse. The
 * unit then moves along a base-to-current segment or steps in its heading with collision checks,
 * and drives sprite states from the spec's tables. Abilities are tried against unit lists from
 * GameScreen: checkSpecial tests a pair and leaves results in static arrays, and applyEffect then
 * consumes them, so the two calls must stay back to back. Delayed changes go out through
 * GameScreen.sendAction, and handleCommand takes numbered commands back in. All units share the
 * static scratch arrays and aim fields, and each call that uses them overwrites them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Per-kind configuration read by nearly every method. attach sets it, and most code assumes it
     * is non-null.
     */
    public Effect spec;
    public int slot = -1;
    public int ownerSlot = -1;
    /**
     * base is where the current segment starts and curr is where it ends. screen is the point
     * interpolated between them by updateScreenPos. draw is screen, or screen snapped to a column
     * or row centre when bit 25 is set. All of them start at the value attach restores.
     */
    public int baseX = -1073741824;
    public int baseY = -1073741824;
    public int baseZ = -1073741824;
    public int currX = -1073741824;
    public int currY = -1073741824;
    public int currZ = -1073741824;
    public int drawX = -1073741824;
    public int drawY = -1073741824;
    public int drawZ = -1073741824;
    public int screenX = -1073741824;
    public int screenY = -1073741824;
    public int screenZ = -1073741824;
    /**
     * Slot of a unit whose position followOther copies into curr on every tick. -1 means no one is
     * followed.
     */
    public int followSlot = -1;
    /**
     * Offset to the leader from setLeaderOffset, or a screen point stored by effect code 9. With
     * bit 24 set, getPosition modes 4 to 7 return this pair directly.
     */
    public int offsetX;
    public int offsetY;
    /**
     * getSpeed uses this field only while bit 29 is clear. With bit 29 set it uses the spec or
     * level value instead.
     */
    public int speed;
    /**
     * pathLength limits travel. travelled is how far the unit has gone on the current path.
     * totalDistance is the segment length, and 0 there selects direction mode in advanceAlongPath.
     */
    public int pathLength;
    public int travelled;
    public int totalDistance;
    /**
     * heading is the current wrapped angle and targetHeading is where stepTowardHeading turns it.
     * lastHeading and turnDir remember which side the last detour in advanceAlongPath used.
     * MIN_VALUE means unset.
     */
    public int heading = Integer.MIN_VALUE;
    public int targetHeading = Integer.MIN_VALUE;
    public int lastHeading = Integer.MIN_VALUE;
    public byte turnDir = 0;
    /**
     * Eight-way index that adjustSteer keeps, where index k matches heading (k+1)/8 turn. -1 means
     * it has not yet been derived from heading.
     */
    public int turnStep = -1;
    /**
     * Index into spec.spriteTable. It stays -1 until setState first succeeds, which also skips the
     * table flag updates for the old state.
     */
    public byte state = -1;
    /**
     * frameIndex is the direction column chosen by setHeading. animStep is the step within that
     * column, and frameCount is the column length; 0 means nothing animates or draws.
     */
    public byte frameIndex;
    public byte animStep;
    public byte frameCount;
    /**
     * moveTimer times the animation steps and moveElapsed counts time spent in the state.
     * moveDuration comes from the spec table, and Integer.MAX_VALUE freezes the animation.
     */
    public int moveTimer;
    public int moveDuration;
    public int moveElapsed;
    public int age;
    public int totalTime;
    /**
     * fuel counts down while bit 31 is set and controls blinking in draw. cooldown counts down
     * while bit 30 is set, and reaching zero calls finish.
     */
    public int fuel;
    public int cooldown;
    public int flags;
    /**
     * Per-unit enable bits, ANDed with the spec's abilityBits and statusBits. -1 leaves every spec
     * bit in effect, and the pause logic in tryApplyAbility clears single bits.
     */
    public int abilityMask = -1;
    public int statusMask = -1;
    public short health;
    public short power;
    /**
     * pendingKind is a kind for spawnPending to spawn; 0 or -1 means none is queued. hits and
     * kills are counters used and spent by effect codes 58/59 and 22.
     */
    public byte pendingCommand;
    public byte pendingKind;
    public byte hits;
    public byte kills;
    /**
     * Half extents of the box that checkSpecial code 15 tests. applyEffect code 15 also uses them
     * to place the other unit at this unit's edge.
     */
    public int rangeX;
    public int rangeY;
    /**
     * Screen point fixed when take-off or landing starts. drawLabel draws there, and isBelowLimit
     * measures from cacheY.
     */
    public int cacheX;
    public int cacheY;
    /**
     * Flight mode: takeOff moves 0 to 1, advanceFlight moves 1 to 3, land moves 0 or 3 to 2, and
     * advanceFlight returns 2 to 0 once movement stops.
     */
    public byte mode = 0;
    public boolean arrived;
    /**
     * Step counter for the behavior state machines in updateFormation and followTarget. 100 is a
     * special entry set by takeDamage and applyEffect.
     */
    public byte phase;
    /**
     * lastAim is the filtered angle that followTarget uses. aimTarget is the last angle
     * findFreeSpot chose, and MIN_VALUE makes findFreeSpot start from heading instead.
     */
    public int lastAim;
    public int aimTarget = Integer.MIN_VALUE;
    /**
     * Shared scratch buffers for all units. tmpPosA and tmpPosB hold the pair cached by
     * cacheTargetPositions and must survive from checkSpecial to applyEffect.
     */
    public static int[] tmpPosA = new int[3];
    public static int[] tmpPosB = new int[3];
    public static int[] tmpPos = new int[3];
    public static int[] scratchPos = new int[3];
    public static int[] scratchPos2 = new int[3];
    public static int[] tmpPosC = new int[3];
    public static int[] startPos = new int[3];
    public static int[] endPos = new int[3];
    public static int[] midPos = new int[3];
    public static int[] deltaPos = new int[3];
    public static int[] lastPos = new int[3];
    public static int[] prevPos = new int[3];
    /**
     * Filled by GameScreen.fillSprite and passed to BaseCanvas.drawFrameData in drawLabel.
     */
    public static int[] spriteRect = new int[5];
    /**
     * Outputs of the behavior routines. applyFire tests hasFire, and applyOrder calls setCourse
     * with pendingAim and pendingDist only when aimDirty is set. Each routine starts by clearing
     * its flag.
     */
    private static boolean aimDirty = false;
    private static boolean hasFire = false;
    private static int pendingAim;
    private static int pendingDist;
    private static int aimKey = 0;
    /**
     * Escorts created by updateFormation. They are set to null once they finish or are released in
     * phase 5.
     */
    public Unit leftUnit;
    public Unit rightUnit;
    /**
     * shotAngle and shotRange hold the aim angle and distance that checkSpecial leaves for
     * applyEffect.
     */
    public static int shotAngle = 0;
    public static int shotRange = 0;

    /**
     * Clears every field before reading the spec, so an object given a new slot keeps nothing from
     * earlier use. Health then comes from the spec: kind 0 keeps maxHealth, kind 64 is scaled
     * down, and every other kind is scaled up. The closing setState(0) always takes effect when
     * state 0 has a sprite row, because state was just reset to -1.
     */
    public final void attach(Effect spec, int slot) {
        this.spec = null;
        this.slot = -1;
        this.ownerSlot = -1;
        this.baseX = -1073741824;
        this.baseY = -1073741824;
        this.baseZ = -1073741824;
        this.currX = -1073741824;
        this.currY = -1073741824;
        this.currZ = -1073741824;
        this.drawX = -1073741824;
        this.drawY = -1073741824;
        this.drawZ = -1073741824;
        this.screenX = -1073741824;
        this.screenY = -1073741824;
        this.screenZ = -1073741824;
        this.followSlot = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.speed = 0;
        this.pathLength = 0;
        this.travelled = 0;
        this.totalDistance = 0;
        this.heading = Integer.MIN_VALUE;
        this.targetHeading = Integer.MIN_VALUE;
        this.lastHeading = Integer.MIN_VALUE;
        this.turnDir = 0;
        this.turnStep = -1;
        this.state = -1;
        this.frameIndex = 0;
        this.animStep = 0;
        this.frameCount = 0;
        this.moveTimer = 0;
        this.moveDuration = 0;
        this.moveElapsed = 0;
        this.age = 0;
        this.totalTime = 0;
        this.fuel = 0;
        this.cooldown = 0;
        this.flags = 0;
        this.abilityMask = -1;
        this.statusMask = -1;
        this.health = 0;
        this.power = 0;
        this.pendingCommand = 0;
        this.pendingKind = 0;
        this.hits = 0;
        this.kills = 0;
        this.rangeX = 0;
        this.rangeY = 0;
        this.cacheX = 0;
        this.cacheY = 0;
        this.mode = 0;
        this.arrived = false;
        this.phase = 0;
        this.lastAim = 0;
        this.aimTarget = Integer.MIN_VALUE;
        this.leftUnit = null;
        this.rightUnit = null;
        this.spec = spec;
        this.power = this.spec.startValue;
        this.slot = slot;
        this.flags = this.spec.startFlags;
        this.health = this.spec.maxHealth;
        if (spec.kind == 0 || spec.kind == 64) {
            if (spec.kind == 64) {
                this.health = (short) GameScreen.instance.scaleDown(this.health);
            }
        } else {
            this.health = (short) GameScreen.instance.scaleUp(this.health);
        }
        this.fuel = this.spec.startFuel;
        this.cooldown = this.spec.startCooldown;
        setState((byte) 0);
    }

    /**
     * Both key helpers only delegate to GameScreen's held and tapped checks.
     */
    private static boolean isKeyDown(int i) {
        return GameScreen.instance.keyHeld(i);
    }

    private static boolean isKeyTapped(int i) {
        return GameScreen.instance.keyTapped(i);
    }

    /**
     * The first call plays the kind's sound (kinds 0 and 61) and sets bit 23, which other code
     * reads as finished. It then picks one outcome. With bit 3 it turns off abilities and status
     * (bits 12 and 13) and takes off. Otherwise it enters state 2 when that animation exists, or
     * sets bit 16. If feature bit 11 allows it and GameScreen grants a life, it revives instead.
     */
    public final void finish() {
        int music = -1;
        if ((this.flags & 8388608) == 0) {
            switch (this.spec.kind) {
                case 0:
                    music = 111;
                    break;
                case 61:
                    music = 112;
                    break;
            }
            if (music != -1) {
                AppResources.playMusic(music);
            }
            this.flags |= 8388608;
        } else {
            this.flags |= 8388608;
        }
        // Bit 3 takes priority over the other outcomes, so a unit with bit 3 never plays state 2
        // here.
        if ((this.flags & 8) != 0) {
            this.flags |= 12288;
            takeOff();
        } else if (this.state != 2 && hasAnim((byte) 2)) {
            setState((byte) 2);
            // Bit 16 is set at once only when the cooldown is already spent and cooldown counting
            // (bit 30) is on. Otherwise state 2 plays first.
            if (this.cooldown == 0 && 0 != (this.flags & 1073741824)) {
                this.flags |= 65536;
            }
        } else if ((this.spec.featureMask & 2048) == 0 || !GameScreen.instance.useLife()) {
            this.flags |= 65536;
        } else {
            this.health = this.spec.maxHealth;
            this.age = 0;
            this.totalTime = 0;
            setFlags(this.spec.reviveCode, -2147483520, true);
            setState((byte) 0);
        }
        // Any queued pendingKind spawns at the unit's screen position, whatever outcome was chosen
        // above.
        spawnPending();
    }

    /**
     * 0 lets computeAim read aim input on every call. Any other value makes it wait for that key.
     */
    public static void setAimKey(int code) {
        aimKey = code;
    }

    /**
     * hadInput is taken before either step runs, so firing that drops the unit into state 2 or 3
     * does not change the result. updateOrder 1 fires before ordering and 2 orders before firing;
     * other values do neither. Leader following for behavior 5 runs on every call either way.
     */
    private boolean applyControls() {
        boolean hadInput = canAct() && (canFire() || canIssueOrder());
        if (this.spec.updateOrder == 1) {
            if (canAct() && canFire()) {
                applyFire();
            }
            if (canAct() && canIssueOrder()) {
                applyOrder();
            }
        } else if (this.spec.updateOrder == 2) {
            if (canAct() && canIssueOrder()) {
                applyOrder();
            }
            if (canAct() && canFire()) {
                applyFire();
            }
        }
        if (this.spec.behavior == 5) {
            followLeader();
        }
        return hadInput;
    }

    /**
     * The behavior chooses whether fire input exists. Behavior 1 reads keys, 2 and 3 always fire
     * and 4 never does. Only then are fireAbilities tried.
     */
    private void applyFire() {
        hasFire = false;
        switch (this.spec.behavior) {
            case 1:
                checkFireKeys();
                break;
            case 2:
                setFireFlag();
                break;
            case 3:
                setFireFlagAlt();
                break;
            case 4:
                clearFireFlag();
                break;
        }
        if (hasFire) {
            tryAbilities(Effect.fireAbilities);
        }
        // If firing left a behavior 2 unit unable to act, its remembered findFreeSpot angle is
        // dropped. The next search then starts from heading.
        if (this.spec.behavior == 2 && !canAct()) {
            this.aimTarget = Integer.MIN_VALUE;
        }
    }

    /**
     * The behavior routines only write pendingAim and pendingDist. A single setCourse here applies
     * them, and it is skipped when nothing set aimDirty.
     */
    private void applyOrder() {
        aimDirty = false;
        switch (this.spec.behavior) {
            case 1:
                computeAim();
                break;
            case 2:
                aimAtAlly();
                break;
            case 3:
                followTarget();
                break;
            case 4:
                updateFormation(true);
                break;
        }
        if (aimDirty) {
            setCourse(pendingAim, pendingDist);
        }
    }

    private static void checkFireKeys() {
        // Either of two key codes counts as fire while held.
        if (GameScreen.instance.keyHeld(-5) || GameScreen.instance.keyHeld(Canvas.KEY_NUM5)) {
            hasFire = true;
        }
    }

    /**
     * The * key (with featureMask bit 2 and an idle screen) toggles bit 21 and manualSteering together
     * and shows item 64 or 65. With bit 21 set, the listed keys turn by ±1/8 turn, using a path
     * length of 0.
     */
    private void computeAim() {
        if ((this.spec.featureMask & 4) != 0 && isKeyDown(Canvas.KEY_STAR) && GameScreen.instance.isIdle()) {
            this.flags ^= 2097152;
            GameScreen.instance.manualSteering = !GameScreen.instance.manualSteering;
            GameScreen.instance.clearMessages();
            GameScreen.instance.addUnit(GameScreen.instance.createItem((this.flags & 2097152) != 0 ? 64 : 65));
        }
        // An aimKey value of 0 means any input counts. Otherwise aiming waits for that key to be
        // held or tapped.
        if (aimKey == 0 || isKeyDown(aimKey) || isKeyTapped(aimKey)) {
            // Step-turn mode: a left-side key turns one eighth counter to heading and a right-side
            // key one eighth the other way. With range 0, advanceAlongPath stops after one placed
            // step unless bit 29 is set, since travelled >= 0 right away.
            if ((this.flags & 2097152) != 0) {
                int offset = 0;
                if (isKeyTapped(Canvas.KEY_NUM1) || isKeyTapped(Canvas.KEY_NUM7) || isKeyTapped(Canvas.KEY_NUM4) || isKeyTapped(-3)) {
                    offset = -51472;
                } else if (isKeyTapped(Canvas.KEY_NUM3) || isKeyTapped(Canvas.KEY_NUM9) || isKeyTapped(Canvas.KEY_NUM6) || isKeyTapped(-4)) {
                    offset = 51472;
                }
                aimDirty = true;
                pendingAim = this.heading + offset;
                pendingDist = 0;
            } else if (!adjustSteer()) {
                if ((this.flags & 536870912) == 0) {
                    pendingAim = GameScreen.instance.heldAimAngle();
                } else {
                    pendingAim = GameScreen.instance.tappedAimAngle();
                }
                pendingDist = 0;
                if (pendingAim != Integer.MIN_VALUE) {
                    aimDirty = true;
                }
            }
        }
    }

    /**
     * Staged routine for behavior 4, advanced one phase per call while the player exists and
     * neither unit has finished. At or below minHealth it ends the level instead. Phases 0 and 2
     * start a timed wait with requestMove, and phases 1 and 3 continue only once bit 18 has been
     * cleared again.
     */
    private void updateFormation(boolean allowRes) {
        if ((this.flags & 8388608) != 0) {
            return;
        }
        if (this.health <= this.spec.minHealth) {
            GameScreen.instance.endLevel(true);
            return;
        }
        Unit owner = GameScreen.instance.player;
        if (owner == null || (owner.flags & 8388608) != 0) {
            return;
        }
        // startPos is this unit and endPos the player. faceToward with flag 2 changes only
        // targetHeading, so the unit turns gradually.
        getPosition(startPos, 3);
        owner.getPosition(endPos, 3);
        faceToward(endPos, (byte) 2);
        // Escorts that have finished (bit 23) are dropped, so the later phases act only on live
        // ones.
        if (this.leftUnit != null && (this.leftUnit.flags & 8388608) != 0) {
            this.leftUnit = null;
        }
        if (this.rightUnit != null && (this.rightUnit.flags & 8388608) != 0) {
            this.rightUnit = null;
        }
        switch (this.phase) {
            case 0:
                if (this.mode == 0) {
                    // Clearing bits 12 and 13 turns abilities and status back on before the
                    // projectile is fired toward the player.
                    this.flags &= -4097;
                    this.flags &= -8193;
                    spawnProjectile(this, null, startPos, endPos, -1, true);
                    requestMove(1000);
                    this.phase++;
                    return;
                }
                return;
            case 1:
                if ((this.flags & 262144) == 0) {
                    // Each escort lands right away. spawnEscort leaves it in mode 3, and land acts
                    // only from mode 0 or 3.
                    this.leftUnit = spawnEscort(startPos, 1);
                    this.leftUnit.land();
                    if (allowRes) {
                        this.rightUnit = spawnEscort(startPos, -1);
                        this.rightUnit.land();
                    }
                    this.phase++;
                    return;
                }
                return;
            case 2:
                // A null escort counts as landed, so a phase without escorts moves on at once.
                boolean escortsLanded = (this.leftUnit == null || this.leftUnit.mode == 0) && (this.rightUnit == null || this.rightUnit.mode == 0);
                if (escortsLanded) {
                    if (this.leftUnit != null) {
                        this.leftUnit.flags &= -4097;
                        this.leftUnit.getPosition(midPos, 3);
                        // Each escort's target keeps its offset from this unit, applied at the
                        // player's position. For example, an escort at (10,5) from this unit at
                        // (0,0), with the player at (100,100), is sent to (110,105).
                        BaseCanvas.sub(deltaPos, midPos, startPos);
                        BaseCanvas.add(deltaPos, endPos, deltaPos);
                        this.leftUnit.setDestinationFromArray(deltaPos);
                    }
                    if (this.rightUnit != null) {
                        this.rightUnit.flags &= -4097;
                        this.rightUnit.getPosition(midPos, 3);
                        BaseCanvas.sub(deltaPos, midPos, startPos);
                        BaseCanvas.add(deltaPos, endPos, deltaPos);
                        this.rightUnit.setDestinationFromArray(deltaPos);
                    }
                    requestMove(4000);
                    this.phase++;
                    return;
                }
                return;
            case 3:
                // Clears bit 18 and moves on once the timed wait ends. It also moves on with no
                // escorts when allowRes is false.
                if ((this.flags & 262144) == 0 || (this.leftUnit == null && !allowRes && this.rightUnit == null)) {
                    this.flags &= -262145;
                    this.phase++;
                    return;
                }
                return;
            case 4:
                takeOff();
                if (this.leftUnit != null) {
                    this.leftUnit.stopMovement();
                    this.leftUnit.takeOff();
                }
                if (this.rightUnit != null) {
                    this.rightUnit.stopMovement();
                    this.rightUnit.takeOff();
                }
                this.phase++;
                return;
            case 5:
                // The unit waits for mode 3, which advanceFlight sets after take-off. It then turns
                // off its own abilities and status, sets bit 4 on the player and releases its
                // escorts with bit 16. Finally it heads to a random point around the player at its
                // current height.
                if (this.mode == 3) {
                    this.flags |= 4096;
                    this.flags |= 8192;
                    owner.flags |= 16;
                    computeSpawnPos(endPos, startPos[2], startPos);
                    if (this.leftUnit != null) {
                        this.leftUnit.flags |= 65536;
                        this.leftUnit = null;
                    }
                    if (this.rightUnit != null) {
                        this.rightUnit.flags |= 65536;
                        this.rightUnit = null;
                    }
                    setDestinationFromArray(startPos);
                    this.phase++;
                    return;
                }
                return;
            case 6:
                // The loop closes here: after the final move the unit lands and phase 0 can start
                // again.
                if (!isMoving()) {
                    land();
                    this.phase = 0;
                    return;
                }
                return;
            case 100:
                // Entered from takeDamage or applyEffect. It waits until flight mode is 0 or 3,
                // drops the pending wait bit and resumes at take-off (4) or departure (5).
                if (this.mode == 0 || this.mode == 3) {
                    this.flags &= -262145;
                    if (this.mode == 0) {
                        this.phase = 4;
                        return;
                    } else {
                        this.phase = 5;
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Escorts spawn 34314 (about 1/12 turn) to either side of the heading, at escortDistance,
     * as kind 73 at z -196608. They keep their offset to this unit in offsetX/offsetY
     * and start with abilities off (bit 12).
     */
    private Unit spawnEscort(int[] baseAt, int side) {
        // setDirection leaves the offset vector in BaseCanvas.vecX/vecY, which the spawn call adds
        // to baseAt.
        BaseCanvas.setDirection(this.heading + (34314 * side), Config.escortDistance);
        Unit escort = GameScreen.instance.spawnUnit(73, false, 0, baseAt[0] + BaseCanvas.vecX, baseAt[1] + BaseCanvas.vecY, -196608);
        escort.setHeading(this.heading, (byte) 3);
        escort.pendingCommand = 0;
        // Mode 3 lets the caller's land() start a descent, since land acts only from modes 0 and
        // 3. setLeaderOffset then records the offset that followLeader keeps.
        escort.mode = 3;
        escort.setLeaderOffset(this);
        escort.setState((byte) 0);
        escort.flags |= 4096;
        return escort;
    }

    private static void computeSpawnPos(int[] dest, int z, int[] result) {
        // The direction is a random multiple of 1/8 turn at landingDistance, and z is
        // taken as given.
        BaseCanvas.setDirection(BaseCanvas.randomInt(8) * 51472, Config.landingDistance);
        // dest is read but not changed. For example, randomInt(8) returning 2 gives angle 102944
        // (a quarter turn), so result is dest moved landingDistance that way at height z.
        result[0] = dest[0] + BaseCanvas.vecX;
        result[1] = dest[1] + BaseCanvas.vecY;
        result[2] = z;
    }

    private static void clearFireFlag() {
        hasFire = false;
    }

    /**
     * The four arrow keys map to the even eight-way indices 4, 0, 6 and 2. It returns false when
     * none is held, so computeAim can fall back to the aim angle.
     */
    private boolean adjustSteer() {
        int dir = -1;
        if (isKeyDown(-3)) {
            dir = 4;
        } else if (isKeyDown(-4)) {
            dir = 0;
        } else if (isKeyDown(-1)) {
            dir = 6;
        } else if (isKeyDown(-2)) {
            dir = 2;
        }
        if (dir == -1) {
            return false;
        }
        if (this.turnStep == -1) {
            // Rounds the heading to the nearest index k where heading = (k+1)/8 turn. For example,
            // heading 102944 gives (102944-51472)/51472 + 0.5 = 1.5, truncated to 1, and
            // 51472*(1+1) gives 102944 back.
            this.turnStep = BaseCanvas.fixToInt(BaseCanvas.divFix(BaseCanvas.wrapAngle(this.heading - 51472), 51472) + 32768);
        }
        // A press two steps away stops on the diagonal between. For example, turnStep 4 with key
        // index 6 gives 5, and 6 against 0 gives 7 across the wrap. Other gaps jump straight to
        // the pressed index.
        switch (Math.abs(dir - this.turnStep)) {
            case 1:
            case 3:
            case 4:
            case 5:
                this.turnStep = dir;
                break;
            case 2:
                this.turnStep = (dir + this.turnStep) / 2;
                break;
            case 6:
                this.turnStep = 7;
                break;
            case 7:
                this.turnStep = 0;
                break;
        }
        // Flag 2 sets only targetHeading, so stepTowardHeading turns toward the new direction at
        // the unit's turn rate.
        setHeading(51472 * (this.turnStep + 1), (byte) 2);
        return true;
    }

    private static void setFireFlag() {
        hasFire = true;
    }

    private void aimAtAlly() {
        Unit other = GameScreen.instance.player;
        if (other != null) {
            // findFreeSpot acts only when the player's destination lies outside a square of
            // half-size pad around this unit's destination: both radii plus rangeMax[14].
            int pad = this.spec.radius + other.spec.radius + Effect.rangeMax[14];
            other.getPosition(scratchPos, 1);
            findFreeSpot(scratchPos[0], scratchPos[1], pad, pad);
        }
    }

    private static void setFireFlagAlt() {
        hasFire = true;
    }

    /**
     * Behavior 3 routine. It orbits the player by distance band and, once health is low, heads
     * straight in until contact ends the level. A negative phase means it has finished. Every run
     * sets an unlimited course toward pendingAim.
     */
    private void followTarget() {
        if (this.phase < 0) {
            return;
        }
        Unit target = GameScreen.instance.player;
        if (target == null) {
            return;
        }
        target.getPosition(scratchPos, 3);
        getPosition(scratchPos2, 3);
        BaseCanvas.setVector(scratchPos[0] - scratchPos2[0], scratchPos[1] - scratchPos2[1]);
        int desired = BaseCanvas.vecAngle;
        // The aim follows the player's bearing only once it has moved at least 1/16 turn (25736)
        // from the last kept value, which filters small jitter.
        if (Math.abs(desired - this.lastAim) >= 25736) {
            this.lastAim = desired;
        } else {
            desired = this.lastAim;
        }
        // The low-health phase also sets bit 8 on the player, which makes canAct false for the
        // player.
        if (this.spec.minHealth > 0 && this.health <= this.spec.minHealth && this.phase != 3) {
            this.phase = 3;
            GameScreen.instance.debug = true;
            target.flags |= 256;
        }
        switch (this.phase) {
            case 0:
                // For example, with maxRange 400 the unit keeps approaching until it is within
                // 300, then switches to orbiting.
                if (BaseCanvas.vecLength < (this.spec.maxRange * 3) / 4) {
                    this.phase = 1;
                    break;
                }
                pendingAim = desired;
                break;
            case 1:
                if (BaseCanvas.vecLength < this.spec.radius * 3) {
                    this.phase = 2;
                    break;
                }
                if (BaseCanvas.vecLength > this.spec.maxRange) {
                    this.phase = 0;
                    break;
                }
                // Orbiting aims a quarter turn off the bearing: clockwise for bearings up to a
                // half turn, otherwise the other way. Phase 2 aims straight away from the player
                // until it is back beyond 3/4 of maxRange.
                if (desired <= 205888) {
                    pendingAim = desired - 102944;
                    break;
                }
                pendingAim = desired + 102944;
                break;
            case 2:
                if (BaseCanvas.vecLength > (this.spec.maxRange * 3) / 4) {
                    this.phase = 1;
                    break;
                }
                pendingAim = desired + 205888;
                break;
            case 3:
                getPosition(startPos, 3);
                target.getPosition(startPos, 3);
                // Contact is inside this unit's radius plus 1.25 times the player's radius. The
                // key press and endLevel then run once, because phase -1 stops further calls.
                if (isNear(startPos[0], startPos[1], target.spec.radius + (target.spec.radius / 4))) {
                    this.phase = -1;
                    GameScreen.instance.debug = false;
                    GameScreen.instance.pressKey(Canvas.KEY_NUM5, true);
                    GameScreen.instance.endLevel(true);
                    break;
                }
                pendingAim = desired;
                break;
            default:
                break;
        }
        pendingDist = Integer.MAX_VALUE;
        aimDirty = true;
    }

    /**
     * Acts only when the point lies outside the rxMax by ryMax box around the current destination.
     * It tries the base angle and up to two steps to either side, probing one speed step ahead for
     * collisions. The chosen angle is kept in aimTarget for the next call.
     */
    private void findFreeSpot(int rx, int ry, int rxMax, int ryMax) {
        if (Math.abs(rx - this.currX) > rxMax || Math.abs(ry - this.currY) > ryMax) {
            BaseCanvas.setVector(rx - this.currX, ry - this.currY);
            int directAim = BaseCanvas.vecAngle;
            // The search starts from the last chosen angle, or from heading, snapped to the spec's
            // direction count.
            int base = fromDisplay(this.aimTarget == Integer.MIN_VALUE ? this.heading : this.aimTarget);
            // If every probe collides this stays as a half turn from base, so a blocked unit
            // reverses.
            int bestAngle = base + 205888;
            int bestPerp = 0;
            int bestDelta = 0;
            boolean found = false;
            for (int i = 0; i < 5; i++) {
                int candidate = base;
                switch (i) {
                    case 1:
                        candidate = nextStepForward(candidate, 1);
                        break;
                    case 2:
                        candidate = nextStepBack(candidate, 1);
                        break;
                    case 3:
                        candidate = nextStepForward(candidate, 2);
                        break;
                    case 4:
                        candidate = nextStepBack(candidate, 2);
                        break;
                }
                BaseCanvas.setDirection(candidate, getSpeed());
                if (!GameScreen.instance.collidesAtSprite(this.currX + BaseCanvas.vecX, this.currY + BaseCanvas.vecY, this)) {
                    // perp is how far the candidate points from the target, and delta is how far
                    // it turns from base.
                    int perp = Math.abs(BaseCanvas.angleDiff(candidate, directAim));
                    int delta = Math.abs(BaseCanvas.angleDiff(candidate, base));
                    boolean better = !found;
                    if (found) {
                        int cand = perp + delta;
                        // The smaller perp usually wins. On a tied sum above a half turn the
                        // smaller turn wins. For example, perp 0 and delta 2 steps beats perp 1
                        // step and delta 1 step only under the first rule.
                        if (cand != bestPerp + bestDelta) {
                            if (perp < bestPerp) {
                                better = true;
                            }
                        } else if (cand <= 205888) {
                            if (perp < bestPerp) {
                                better = true;
                            }
                        } else if (delta < bestDelta) {
                            better = true;
                        }
                    }
                    if (better) {
                        found = true;
                        bestAngle = candidate;
                        bestPerp = perp;
                        bestDelta = delta;
                    }
                }
            }
            this.aimTarget = bestAngle;
            aimDirty = true;
            pendingAim = bestAngle;
            // The course length is one raw speed step, so the search repeats on later calls
            // instead of committing to a long path.
            pendingDist = getSpeedRaw();
        }
    }

    /**
     * Behavior 5 units copy the leader's screen position plus their stored offset each call, at
     * the leader's base height. They also mirror its take-off (mode 1) and landing (mode 2).
     * teleport zeroes speed, so the follower never runs its own path.
     */
    private void followLeader() {
        Unit leader = GameScreen.instance.findUnit(this.ownerSlot);
        if (null == leader) {
            return;
        }
        if (0 != this.mode && 3 != this.mode) {
            return;
        }
        leader.getPosition(scratchPos, 3);
        teleport(scratchPos[0] + this.offsetX, scratchPos[1] + this.offsetY, leader.baseZ);
        if (1 == leader.mode) {
            takeOff();
            return;
        }
        if (2 == leader.mode) {
            land();
        }
    }

    /**
     * Uses base positions, so both units must already be placed. The leader is found again later
     * through its slot.
     */
    public final void setLeaderOffset(Unit o) {
        this.ownerSlot = o.slot;
        this.offsetX = this.baseX - o.baseX;
        this.offsetY = this.baseY - o.baseY;
    }

    /**
     * Behavior 5 units finish as soon as their leader's slot is empty or the leader has finished.
     * Bit 23 keeps this from running twice.
     */
    private void finishWithoutLeader() {
        Unit leader;
        if (this.spec.behavior == 5 && (this.flags & 8388608) == 0 && ((leader = GameScreen.instance.findUnit(this.ownerSlot)) == null || (leader.flags & 8388608) != 0)) {
            finish();
        }
    }

    /**
     * Runs one tick of dt milliseconds. The order matters: flight and timers first, then controls,
     * then animation, following, turning and movement. Positions are compared afterwards to switch
     * between states 0 and 1, and move abilities run last.
     */
    public final void update(int dt) {
        finishWithoutLeader();
        if (this.mode != 0) {
            advanceFlight();
        }
        // age counts ticks and totalTime counts milliseconds.
        this.age++;
        this.totalTime += dt;
        if ((this.flags & Integer.MIN_VALUE) != 0) {
            this.fuel -= dt;
        }
        // Once the cooldown reaches zero it stays there or below. The > 0 test makes this fire
        // only once; for example, 50 with dt 60 gives -10, and 100 with two dt of 50 gives 0,
        // each with a single call to finish.
        if ((this.flags & 1073741824) != 0 && this.cooldown > 0) {
            this.cooldown -= dt;
            if (this.cooldown <= 0) {
                if ((this.spec.featureMask & 2) != 0) {
                    GameScreen.instance.endLevel(false);
                }
                finish();
            }
        }
        // If the first pass found no action possible, controls are tried again after movement,
        // when the unit may have stopped and become free to act.
        boolean acted = applyControls();
        getPosition(lastPos, 3);
        advanceAnim(dt);
        followOther();
        stepTowardHeading(dt);
        advanceTime(dt);
        getPosition(prevPos, 3);
        // Screen positions are compared from just before animation to just after advanceTime. Any
        // axis change counts as movement.
        boolean moved = lastPos[0] != prevPos[0] || lastPos[1] != prevPos[1] || lastPos[2] != prevPos[2];
        if (moved) {
            // Only states -1, 0 and 1 change here. Stun (3), finishing (2) and effect states keep
            // running until their own animation ends.
            if (this.state == 0 || this.state == -1) {
                setState((byte) 1);
            }
        } else if (this.state == 1 || this.state == -1) {
            setState((byte) 0);
        }
        if (!acted) {
            applyControls();
        }
        // Abilities in the moveAbilities mask are tried after any move, or every tick with bit 9 set,
        // unless bit 15 blocks it or bit 11 blocks it while moving.
        if ((moved || (this.flags & 512) != 0) && canMove()) {
            tryAbilities(Effect.moveAbilities);
        }
    }

    /**
     * Three layers are used: 1 for the bit-20 ring, bar and label sprites, and 3 or 5 for the
     * body. For example, with blinkPeriod 100, fuel in (-100,0] hides the unit, (-200,-100] shows
     * it, and so on.
     */
    public final void draw(Graphics g, byte layer) {
        // Blink while the timed flag is set and fuel has run out
        if ((this.flags & Integer.MIN_VALUE) != 0 && this.fuel <= 0 && 0 != this.spec.blinkPeriod && (this.fuel / this.spec.blinkPeriod & 1) == 0) {
            return;
        }
        if (layer == 1) {
            if ((this.flags & 1048576) != 0) {
                // The ring is an ellipse half as tall as wide, centred on the ground-level screen
                // point (mode 6).
                int radius = this.spec.radius >> 12;
                int halfH = radius >> 1;
                getPosition(scratchPos, 6);
                g.setColor(65280);
                g.drawArc(scratchPos[0] - radius, scratchPos[1] - halfH, 2 * radius, 2 * halfH, 0, 360);
            }
            if (this.mode != 3) {
                byte barFrame = this.spec.barFrame;
                if (this.spec.barFrames != null) {
                    barFrame = this.spec.barFrames[this.frameIndex];
                }
                drawSprite(g, barFrame, (byte) 7, false);
            }
            byte labelFrame = this.spec.labelFrame;
            if (this.spec.labelFrames != null) {
                labelFrame = this.spec.labelFrames[this.frameIndex];
            }
            drawSprite(g, labelFrame, (byte) 6, false);
        }
        int drawLayer = 3;
        // A raised unit with bit 27 set draws its body on layer 5 instead of 3.
        if ((this.flags & 134217728) != 0 && this.screenZ > 0) {
            drawLayer = 5;
        }
        // The body is hidden while airborne in mode 3 and when the state's frame column is empty.
        if (layer == drawLayer && this.frameCount != 0 && this.mode != 3) {
            drawSprite(g, this.spec.spriteTable[this.state][this.frameIndex][this.animStep], (byte) 5, true);
        }
    }

    /**
     * The caller's clip is saved and restored around both sprite calls, because the frame drawing
     * can change it. frameId -1 draws nothing.
     */
    private void drawSprite(Graphics g, byte frameId, byte posMode, boolean clampMode) {
        if (frameId != -1) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            drawLabel(g, this.spec.spriteSet, frameId);
            // posMode chooses the anchor point. The mode-4 ground point's y is passed separately.
            getPosition(scratchPos, posMode);
            getPosition(scratchPos2, 4);
            GameScreen.instance.drawSpriteFrame(g, this.spec.spriteSet, frameId, scratchPos[0], scratchPos[1], scratchPos2[1]);
            // This is the only place arrived is cleared: once the body is drawn at least a sprite
            // height away from cacheY. advanceFlight needs that to move mode 1 on to mode 3, so the
            // transition depends on draw running.
            if (clampMode && !isBelowLimit(this.spec.spriteSet, frameId, scratchPos[1])) {
                this.arrived = false;
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Sets bit 18, which updateFormation waits to see cleared, and queues action 0 with dur.
     */
    private void requestMove(int dur) {
        this.flags |= 262144;
        GameScreen.instance.sendAction((byte) 0, this, dur, 0, 0, 0);
    }

    /**
     * Both helpers always queue the change through sendAction with d. applyLocal true also applies
     * it to flags at once; applyEffect passes false so that only the queued action acts.
     */
    private void clearFlags(int d, int f, boolean applyLocal) {
        if (applyLocal) {
            this.flags &= ~f;
        }
        GameScreen.instance.sendAction((byte) 2, this, d, f, 0, 0);
    }

    private void setFlags(int d, int f, boolean applyLocal) {
        if (applyLocal) {
            this.flags |= f;
        }
        GameScreen.instance.sendAction((byte) 3, this, d, f, 0, 0);
    }

    private void sendCommand(int d, int[] v) {
        sendPosition(d, v[0], v[1], v[2]);
    }

    private void sendPosition(int d, int x, int y, int z) {
        GameScreen.instance.sendAction((byte) 8, this, d, x, y, z);
    }

    private void sendValue(int d, int v) {
        GameScreen.instance.sendAction((byte) 9, this, d, v, 0, 0);
    }

    /**
     * Command 8 stops the current move first, because setDestination is ignored while the unit is
     * moving without bit 29.
     */
    public final void handleCommand(byte cmd, int d1, int d2, int d3) {
        switch (cmd) {
            case 0:
                // Clears bit 18, ending a requestMove wait.
                this.flags &= -262145;
                return;
            case 1:
                finish();
                return;
            case 2:
                // Cases 2 and 3 take a bit mask in d1. Cases 4 to 7 take a bit index.
                this.flags |= d1;
                return;
            case 3:
                this.flags &= ~d1;
                return;
            case 4:
                enableAbility(d1);
                return;
            case 5:
                disableAbility(d1);
                return;
            case 6:
                enableStatus(d1);
                return;
            case 7:
                disableStatus(d1);
                return;
            case 8:
                stopMovement();
                setDestination(d1, d2, d3);
                return;
            case 9:
                this.speed = d1;
                return;
            default:
                return;
        }
    }

    /**
     * The attacker's power is the damage, and its spec spacing is the stun time.
     */
    private void takeHitFrom(Unit other) {
        takeDamage(other.power, other.spec.spacing);
    }

    /**
     * Bit 7 blocks the damage and stun, but behavior 4 still resets to phase 100. Health is
     * clamped at minHealth, so finish runs here only when minHealth <= 0. For example, minHealth
     * 5, health 8 and amount 10 give -2, clamped to 5, and no finish.
     */
    public final void takeDamage(int amount, int stunDuration) {
        if ((this.flags & 128) == 0) {
            this.health = (short) (this.health - amount);
            if (this.health < this.spec.minHealth) {
                this.health = this.spec.minHealth;
            }
            // Stun restarts the animation timer with stunDuration as the length. A unit already in
            // state 3 keeps its current stun.
            if (stunDuration > 0 && this.state != 3) {
                setState((byte) 3);
                this.moveTimer = 0;
                this.moveDuration = stunDuration;
            }
            if (this.health <= 0) {
                finish();
            }
            if (this.spec.kind == 0) {
                AppResources.vibrate(100);
            }
            if (this.spec.kind == 71) {
                AppResources.playMusic(104);
            }
        }
        // Any hit on a live behavior 4 unit sends its state machine to phase 100, which takes off
        // or leaves.
        if ((this.flags & 8388608) == 0) {
            switch (this.spec.behavior) {
                case 4:
                    this.phase = 100;
                    return;
                default:
                    return;
            }
        }
    }

    private boolean takePickup(Unit target) {
        // The pickup's spec supplies both the ability type and its argument.
        return tryAbility(target.spec.abilityId, target.spec.abilityArg);
    }

    /**
     * Type 0 heals up to maxHealth and is refused at full health. Type 1 adds one life per
     * bonusPerLife of bonus, at most once per call. For example, with step 100 and livesEarned 2,
     * bonus 310 gives livesEarned 3.
     */
    private boolean tryAbility(byte type, int val) {
        switch (type) {
            case 0:
                if (this.health >= this.spec.maxHealth) {
                    return false;
                }
                this.health = (short) Math.min(this.health + val, this.spec.maxHealth);
                AppResources.playMusic(101);
                break;
            case 1:
                GameScreen gs = GameScreen.instance;
                gs.bonus += val;
                // For example, with bonusPerLife 100, livesEarned 2 and bonus 310, 310-200 = 110
                // >= 100 gives a life. A bonus of 450 still gives only one.
                if (gs.bonus - (gs.livesEarned * Layout.bonusPerLife) >= Layout.bonusPerLife) {
                    gs.lives++;
                    gs.livesEarned++;
                    gs.addUnit(gs.createItem(62));
                }
                AppResources.playMusic(102);
                break;
            case 2:
                this.kills = (byte) (this.kills + 1);
                break;
            case 4:
                this.hits = (byte) (this.hits + 1);
                break;
        }
        return true;
    }

    /**
     * A pendingKind of 0 or -1 means nothing is queued. The kind is reset to -1 after spawning, so
     * the spawn happens only once.
     */
    private void spawnPending() {
        if (this.pendingKind == -1 || this.pendingKind == 0) {
            return;
        }
        // The spawn uses the screen position, so a moving unit spawns where it is drawn.
        getPosition(tmpPosC, 3);
        GameScreen.instance.spawnAt(this.pendingKind, false, 0, tmpPosC);
        this.pendingKind = -1;
    }

    /**
     * Bits are tried from 0 upward. A dry run (commit false) must pass first unless abilityIgnored
     * skips it. The first committed success returns, so at most one ability fires per call.
     */
    public final boolean tryAbilities(int mask) {
        for (byte i = 0; i < 32; i++) {
            if ((mask & (1 << i)) != 0 && (Effect.abilityIgnored[i] || tryApplyAbility(i, false))) {
                if (tryApplyAbility(i, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs the ability bit in this unit's mask and every self requirement. Each matching target
     * adds to count; with commit true it also gets the effect and, when targetPause is set, its
     * status bit paused. The self effect follows when count reaches requiredCount. Target code is
     * 2*type+1 and self code 2*type, so type 7 gives 15 and 14.
     */
    private boolean tryApplyAbility(byte type, boolean commit) {
        if ((getAbilityMask() & (1 << type)) == 0 || !checkRequired(this, type, Effect.selfRequirements, commit)) {
            return false;
        }
        int count = 0;
        Vector group;
        if ((group = GameScreen.instance.unitList(type)) != null) {
            int j = group.size() - 1;
            // The group is scanned from its end, up to maxPerAbility hits. The spawner
            // (ownerSlot) is skipped, so a projectile spawned with ownerSlot set is never
            // applied to the unit that fired it.
            while (count < Effect.maxPerAbility[type] && j >= 0) {
                Unit ally = (Unit) group.elementAt(j);
                j--;
                if (this != ally && this.ownerSlot != ally.slot && (ally.getStatusMask() & (1 << type)) != 0 && isInRange(this, ally, type) && checkRequired(ally, type, Effect.targetRequirements, commit)) {
                    int code = (type * 2) + 1;
                    if (checkSpecial(this, ally, code)) {
                        if (commit) {
                            applyEffect(this, ally, code);
                            short duration;
                            if ((duration = Effect.targetPause[type]) > 0) {
                                // The target's status bit is turned off now, and action 6 with
                                // duration and type is queued.
                                ally.disableStatus(type);
                                GameScreen.instance.sendAction((byte) 6, ally, duration, type, 0, 0);
                            }
                        }
                        count++;
                    }
                }
            }
        }
        // With requiredCount 0 the self effect can run with no target at all. ub is then null, and
        // only codes that read ub need a target.
        if (count >= Effect.requiredCount[type]) {
            int code = (type * 2) + 0;
            if (checkSpecial(this, null, code)) {
                if (commit) {
                    applyEffect(this, null, code);
                    short duration;
                    if ((duration = Effect.selfPause[type]) > 0) {
                        // The self pause mirrors the target pause, using the ability mask and
                        // action 4.
                        disableAbility(type);
                        GameScreen.instance.sendAction((byte) 4, this, duration, type, 0, 0);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null unit leaves its array holding the previous values.
     */
    private static void cacheTargetPositions(Unit ua, Unit ub) {
        if (ua != null) {
            ua.getPosition(tmpPosA, 3);
        }
        if (ub != null) {
            ub.getPosition(tmpPosB, 3);
        }
    }

    /**
     * The gap is the larger axis distance minus both radii. For example, positions (0,0) and
     * (30,-50) with radii 10 and 5 give 50-15 = 35. A rangeMax of Integer.MAX_VALUE skips the
     * distance test and delegates to isInView.
     */
    public static boolean isInRange(Unit ua, Unit ub, byte idx) {
        if (Effect.rangeMax[idx] == Integer.MAX_VALUE) {
            return GameScreen.instance.isInView(ub);
        }
        cacheTargetPositions(ua, ub);
        int dist = Math.max(Math.abs(tmpPosA[0] - tmpPosB[0]), Math.abs(tmpPosA[1] - tmpPosB[1])) - ua.spec.radius - ub.spec.radius;
        if (dist < Effect.rangeMin[idx] || dist > Effect.rangeMax[idx]) {
            return false;
        }
        return true;
    }

    /**
     * arr holds pairs (index, needed ability). Every pair whose first entry is idx also requires u
     * to pass the second ability, checked recursively. With commit true, that ability is applied
     * too.
     */
    private static boolean checkRequired(Unit u, byte idx, byte[] arr, boolean commit) {
        if (arr == null) {
            return true;
        }
        for (int i = 0; i < arr.length; i += 2) {
            if (idx == arr[i] && !u.tryApplyAbility(arr[i + 1], commit)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result is returned through tmpPosA/tmpPosB and, for the side-shot codes, through
     * shotAngle/shotRange. applyEffect reads those statics, so nothing may call checkSpecial or
     * cacheTargetPositions between the check and the matching applyEffect.
     */
    public static boolean checkSpecial(Unit ua, Unit ub, int code) {
        cacheTargetPositions(ua, ub);
        if (code == 23 || code == 27) {
            // Codes 23 and 27 need a clear straight line from A to B, sampled at the smaller cell
            // side.
            return isPathClear(tmpPosA, tmpPosB, ub.spec.radius, Math.min(GameScreen.instance.cellWidth, GameScreen.instance.cellHeight));
        }
        if (code == 22) {
            if (ua.kills > 0) {
                return true;
            }
            return false;
        } else if (code == 5 || code == 7 || code == 1 || code == 3) {
            Effect sourceSpec = ua.spec;
            Effect projectileSpec = GameScreen.instance.effectFor(sourceSpec.projectileId);
            // Codes 5 and 1 need the target on the side a quarter turn past heading (dot >= 0).
            // Codes 7 and 3 need it on the other side.
            boolean frontSide = code == 5 || code == 1;
            int offX = tmpPosB[0] - tmpPosA[0];
            int offY = tmpPosB[1] - tmpPosA[1];
            BaseCanvas.setDirection(ua.heading + 102944, 65536);
            int dot = BaseCanvas.mulFix(BaseCanvas.vecX, offX) + BaseCanvas.mulFix(BaseCanvas.vecY, offY);
            if ((frontSide && dot >= 0 || !frontSide && dot < 0) && projectileSpec != null) {
                int aimAngle = ua.heading + (frontSide ? 102944 : -102944);
                int targetSpeed = ub.getSpeed();
                BaseCanvas.setDirection(ub.heading, targetSpeed);
                int ux = BaseCanvas.vecX;
                int uy = BaseCanvas.vecY;
                // Solve for the time at which a shot can meet the moving target
                int qA = BaseCanvas.mulFix(targetSpeed, targetSpeed)
                        - BaseCanvas.mulFix(projectileSpec.speedBase, projectileSpec.speedBase);
                int qB = 2 * (BaseCanvas.mulFix(offX, ux) + BaseCanvas.mulFix(offY, uy));
                int qC = BaseCanvas.mulFix(offX, offX) + BaseCanvas.mulFix(offY, offY);
                if (BaseCanvas.canReach(qA, qB, qC)) {
                    int maxT = Math.max(BaseCanvas.largerRoot, BaseCanvas.smallerRoot);
                    int lo = aimAngle - sourceSpec.hitRadiusX;
                    int hi = aimAngle + sourceSpec.hitRadiusX;
                    BaseCanvas.setVector(offX + BaseCanvas.mulFix(maxT, ux), offY + BaseCanvas.mulFix(maxT, uy));
                    int hitAngle = BaseCanvas.vecAngle;
                    int hitDist = BaseCanvas.vecLength;
                    // The predicted meeting point must lie within hitRadiusX of the side
                    // direction. Its angle and distance then become the shot.
                    if (BaseCanvas.inRange(hitAngle, lo, hi)) {
                        shotAngle = hitAngle;
                        shotRange = hitDist;
                        return true;
                    }
                }
                // Codes 1 and 3 still shoot straight sideways at the projectile's maxRange when no
                // intercept fits. Codes 5 and 7 fail instead.
                if (code == 1 || code == 3) {
                    shotAngle = BaseCanvas.wrapAngle(aimAngle);
                    shotRange = projectileSpec.maxRange;
                    return true;
                }
            }
            return false;
        } else if (code == 49) {
            // Code 49 needs bit 19 on the target and the target's time in its state no greater
            // than lifeLimit.
            if ((ub.flags & 524288) != 0 && ub.moveElapsed <= ub.spec.lifeLimit) {
                return true;
            }
            return false;
        } else if (code == 58) {
            if (ua.hits > 0) {
                return true;
            }
            return false;
        } else if (code == 15) {
            // Code 15 tests A against a box of ±rangeX by ±rangeY around B, closed on the low
            // edges and open on the high ones.
            if (tmpPosA[0] >= tmpPosB[0] - ub.rangeX && tmpPosA[0] < tmpPosB[0] + ub.rangeX && tmpPosA[1] >= tmpPosB[1] - ub.rangeY && tmpPosA[1] < tmpPosB[1] + ub.rangeY) {
                return true;
            }
            return false;
        } else if (code == 43 && Math.abs(BaseCanvas.angleDiff(BaseCanvas.vectorAngle(tmpPosA[0] - tmpPosB[0], tmpPosA[1] - tmpPosB[1]), ub.heading)) < 102944) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Two passes run on the same code. The first deals damage (codes 11, 25, 29, 39, 51, 53, 55,
     * 57), removes the source (50, 54, 56) or puts the target in state 11 (49). The second runs
     * the code's animation, projectile, movement or counter change. tmpPosA and tmpPosB are taken
     * again here and changed by several branches.
     */
    private static void applyEffect(Unit ua, Unit ub, int code) {
        cacheTargetPositions(ua, ub);
        if (!(code == 11 || code == 25 || code == 39 || code == 29 || code == 51 || code == 53 || code == 57 || code == 55)) {
            if (code == 50 || code == 56 || code == 54) {
                // A behavior 4 source is not finished. It turns off abilities and status and goes
                // to phase 100, which makes it leave.
                if (ua.spec.behavior == 4) {
                    ua.flags |= 4096;
                    ua.flags |= 8192;
                    ua.phase = 100;
                } else {
                    ua.finish();
                }
                byte dropKind = ua.spec.dropId;
                if (-1 != dropKind) {
                    GameScreen.instance.spawnAt(dropKind, false, 0, tmpPosA);
                }
            } else if (code == 49) {
                ub.setState((byte) 11);
            }
        } else {
            ub.takeHitFrom(ua);
        }
        if (code == 39 || code == 29) {
            ua.setState((byte) 5);
            ua.faceToward(tmpPosB, (byte) 3);
            AppResources.playMusic(code == 39 ? 110 : 114);
        } else if (code == 23 || code == 27) {
            ua.setState((byte) 6);
            ua.faceToward(tmpPosB, (byte) 3);
            spawnProjectile(ua, null, tmpPosA, tmpPosB, -1, true);
            // Several branches raise GameScreen's health counter by one.
            GameScreen.instance.health++;
            AppResources.playMusic(108);
        } else if (code == 22) {
            ua.kills = (byte) (ua.kills - 1);
        } else if (code == 5 || code == 7 || code == 1 || code == 3) {
            // Three shots at one third power are spawned side by side. Start and aim point are
            // first pulled back by radius/3 along heading, then stepped forward by the same
            // vector, so shots sit at -r/3, 0 and +r/3.
            Effect s = GameScreen.instance.effectFor(ua.spec.projectileId);
            if (s != null) {
                BaseCanvas.setDirection(shotAngle, shotRange);
                scratchPos[0] = tmpPosA[0] + BaseCanvas.vecX;
                scratchPos[1] = tmpPosA[1] + BaseCanvas.vecY;
                scratchPos[2] = tmpPosA[2];
                BaseCanvas.setDirection(ua.heading, ua.spec.radius / 3);
                tmpPosA[0] -= BaseCanvas.vecX;
                tmpPosA[1] -= BaseCanvas.vecY;
                scratchPos[0] -= BaseCanvas.vecX;
                scratchPos[1] -= BaseCanvas.vecY;
                int angleStep = BaseCanvas.vecX * 2 / 2;
                int angleStepY = BaseCanvas.vecY * 2 / 2;
                short shotPower;
                // Shot power is a third of level value 2 (a fixed-point value, converted with
                // fixToInt) when level values apply, or a third of startValue otherwise.
                if (ua.usesLevelValues()) {
                    shotPower = (short) BaseCanvas.fixToInt(GameScreen.instance.getCurrentValue(2) / 3);
                } else {
                    shotPower = (short) (ua.spec.startValue / 3);
                }
                // Three shots side by side
                for (int i = 0; i < 3; i++) {
                    spawnProjectile(ua, null, tmpPosA, scratchPos, shotPower, false);
                    tmpPosA[0] += angleStep;
                    tmpPosA[1] += angleStepY;
                    scratchPos[0] += angleStep;
                    scratchPos[1] += angleStepY;
                }
                AppResources.playMusic(107);
            }
        } else if (code == 9) {
            ub.getPosition(scratchPos, 5);
            // Stores the target's mode-5 screen point in offsetX/offsetY, where getPosition
            // returns it when bit 24 is set.
            ua.offsetX = scratchPos[0];
            ua.offsetY = scratchPos[1];
            ua.setState((byte) 9);
            GameScreen.instance.health++;
        } else if (code == 24) {
            ua.setState((byte) 7);
            GameScreen.instance.health++;
        } else if (code == 17 || code == 61) {
            ua.setState((byte) 8);
            ua.faceToward(tmpPosB, (byte) 3);
            ub.spawnPending();
            GameScreen.instance.health++;
            AppResources.playMusic(113);
        } else if (code == 31 || code == 35 || code == 13) {
            ua.setState((byte) 8);
            ua.faceToward(tmpPosB, (byte) 3);
            GameScreen.instance.health++;
        } else if (code == 19) {
            ua.setFollowSlot(ub.slot);
        } else if (code == 33 || code == 37 || code == 45) {
            // Unlike the side shots, these aim at the target with its spec's height stat and
            // travel to a fixed destination.
            spawnProjectile(ua, ub, tmpPosA, tmpPosB, -1, false);
        } else if (code == 47) {
            // Code 47 places A one tile offset from B. Both then run unlimited courses on B's
            // heading, and A matches B's speed.
            tmpPosB[0] += GameScreen.tileToScreenX(0, 1);
            tmpPosB[1] += GameScreen.tileToScreenY(0, 1);
            ua.setPosition(tmpPosB);
            ua.setCourse(ub.heading, Integer.MAX_VALUE);
            ub.setCourse(ub.heading, Integer.MAX_VALUE);
            ua.setState((byte) 10);
            ua.speed = ub.getSpeed();
        }
        if (code == 15) {
            AppResources.playMusic(113);
            ua.pendingKind = 0;
            // B's heading selects how A is moved. Value 1 sends A up by maxRange. The other cases
            // are the four quarter turns 0, 102944, 205888 and 308832.
            if (ub.heading == 1) {
                tmpPosB[2] += ub.spec.maxRange;
                ua.setState((byte) 4);
                ua.stopMovement();
                ua.setDestinationFromArray(tmpPosB);
                ua.speed = ua.spec.defaultSpeed;
                // 67108876 sets bits 26, 3 and 2. Bit 26 turns on the parabolic arc in
                // updateScreenPos. Bit 2 makes stopMovement call finish, and bit 3 then
                // makes finish call takeOff.
                ua.flags |= 67108876;
            } else {
                switch (ub.heading) {
                    case 0:
                        // A first moves to B's edge on the chosen side, keeping its own coordinate
                        // on the other axis.
                        tmpPosB[0] += ub.rangeX;
                        tmpPosB[1] = tmpPosA[1];
                        break;
                    case 102944:
                        tmpPosB[0] = tmpPosA[0];
                        tmpPosB[1] += ub.rangeY;
                        break;
                    case 205888:
                        tmpPosB[0] -= ub.rangeX;
                        tmpPosB[1] = tmpPosA[1];
                        break;
                    case 308832:
                        tmpPosB[0] = tmpPosA[0];
                        tmpPosB[1] -= ub.rangeY;
                        break;
                }
                ua.setState((byte) 4);
                ua.stopMovement();
                ua.setDestinationFromArray(tmpPosB);
                ua.speed = ua.spec.defaultSpeed;
                if (ua.spec.kind == 2) {
                    ua.cooldown = 0;
                }
                // applyTime is the arrival time in ms. For example, totalDistance 200 at speed 100
                // gives divFix 2.0, times 1000, giving 2000.
                int applyTime = BaseCanvas.fixToInt(1000 * BaseCanvas.divFix(ua.totalDistance, ua.getSpeed()));
                switch (ub.heading) {
                    case 0:
                        tmpPosB[0] += ub.spec.spawnRange;
                        break;
                    case 102944:
                        tmpPosB[1] += ub.spec.spawnRange;
                        break;
                    case 205888:
                        tmpPosB[0] -= ub.spec.spawnRange;
                        // Kind 2 moving a half turn goes twice as far past the edge.
                        if (ua.spec.kind == 2) {
                            tmpPosB[0] -= ub.spec.spawnRange;
                        }
                        break;
                    case 308832:
                        tmpPosB[1] -= ub.spec.spawnRange;
                        break;
                }
                // At arrival the arc bit 26 is cleared, speed is reset and A moves spawnRange
                // further. sendCommand copies the coordinates, so lowering z afterwards affects
                // only the second move.
                ua.clearFlags(applyTime, 67108864, false);
                ua.sendValue(applyTime, ua.spec.defaultSpeed);
                ua.sendCommand(applyTime, tmpPosB);
                // At returnTime, one spawnRange at current speed later, bit 2 is cleared, the arc
                // is turned on again and A moves to the lowered point.
                int returnTime = BaseCanvas.fixToInt(1000 * BaseCanvas.divFix(ub.spec.spawnRange, ua.getSpeed())) + applyTime;
                tmpPosB[2] -= ub.spec.stepSize;
                ua.clearFlags(returnTime, 4, false);
                ua.setFlags(returnTime, 67108864, false);
                ua.sendValue(returnTime, ua.spec.defaultSpeed);
                ua.sendCommand(returnTime, tmpPosB);
            }
        }
        if (code == 61) {
            // Pushes B by maxRange along A's heading. Bit 2 makes B finish when stopMovement next
            // runs for it.
            BaseCanvas.setDirection(ua.heading, ub.spec.maxRange);
            scratchPos[0] = BaseCanvas.vecX;
            scratchPos[1] = BaseCanvas.vecY;
            scratchPos[2] = 0;
            ub.moveByOffset(scratchPos);
            ub.flags |= 4;
            return;
        }
        if (code == 62) {
            ua.setState((byte) 5);
            return;
        }
        if (code == 41) {
            // A pickup stays when tryAbility refuses it, for example a heal at full health.
            // Otherwise it may spawn an item between its position and a point high above it, and
            // then finishes.
            if (ua.takePickup(ub)) {
                byte spawnKind = ub.spec.spawnKind;
                if (-1 != spawnKind && !GameScreen.instance.hasCommands() && !GameScreen.instance.isLevelEnding()) {
                    System.arraycopy(tmpPosA, 0, scratchPos, 0, 3);
                    scratchPos[2] = 536870911;
                    GameScreen.instance.spawnBetween(spawnKind, false, 0, tmpPosA, scratchPos);
                }
                ub.finish();
                return;
            }
        } else if (code == 59) {
            ua.hits = (byte) (ua.hits - 1);
            // Spends one hit and sets bit 30 on the target, which starts its cooldown countdown in
            // update. Kind 120 spawns at the target.
            ub.flags |= 1073741824;
            GameScreen.instance.spawnAt(120, false, 0, tmpPosB);
        }
    }

    /**
     * Bit 12 turns off every ability and bit 13 every status, whatever the masks say.
     */
    private int getAbilityMask() {
        if ((this.flags & 4096) == 0) {
            return this.spec.abilityBits & this.abilityMask;
        }
        return 0;
    }

    private int getStatusMask() {
        if ((this.flags & 8192) == 0) {
            return this.spec.statusBits & this.statusMask;
        }
        return 0;
    }

    private void enableAbility(int abilityId) {
        this.abilityMask |= 1 << abilityId;
    }

    private void disableAbility(int abilityId) {
        this.abilityMask &= ~(1 << abilityId);
    }

    private void enableStatus(int s) {
        this.statusMask |= 1 << s;
    }

    private void disableStatus(int s) {
        this.statusMask &= ~(1 << s);
    }

    /**
     * Both z values are raised by the spawner's height stats for the spawn and then restored, so
     * callers' arrays come back unchanged. ownerSlot makes tryApplyAbility skip the spawner. The
     * projectile is then advanced spawnRange2 so it starts ahead of the source. power -1 keeps the
     * projectile's own startValue.
     */
    private static void spawnProjectile(Unit spawner, Unit target, int[] sourcePos, int[] targetPos, int power, boolean followMode) {
        Effect spec = spawner.spec;
        int sStat = getSpeedStat(spec);
        int tStat = sStat;
        if (target != null) {
            tStat = getOtherStat(spec, target.spec);
        }
        sourcePos[2] += sStat;
        targetPos[2] += tStat;
        Unit projectile = GameScreen.instance.spawnAt(spec.projectileId, false, 0, sourcePos);
        if (projectile != null) {
            if (followMode) {
                // followMode gives an unlimited course along the initial direction. Otherwise the
                // projectile flies to the fixed point.
                projectile.setCourseToward(targetPos, Integer.MAX_VALUE);
            } else {
                projectile.setDestinationFromArray(targetPos);
            }
            projectile.ownerSlot = spawner.slot;
            // With dt 0 this only snaps heading to targetHeading when the turn rate is
            // Integer.MAX_VALUE.
            projectile.stepTowardHeading(0);
            projectile.advanceAlongPath(spec.spawnRange2);
            if (power >= 0) {
                projectile.power = (short) power;
            }
            GameScreen.instance.spawnOnUnit(spec.spawnEffect, false, 0, projectile);
        }
        sourcePos[2] -= sStat;
        targetPos[2] -= tStat;
    }

    /**
     * A missing table, negative index or index past the end gives 0.
     */
    private static int getLevelValue(Effect s, int lvl) {
        if (s.statValues == null || lvl < 0) {
            return 0;
        }
        if (lvl < s.statValues.length) {
            return s.statValues[lvl];
        }
        return 0;
    }

    private static int getSpeedStat(Effect s) {
        return getLevelValue(s, s.speedStat);
    }

    private static int getOtherStat(Effect s, Effect other) {
        return getLevelValue(other, s.otherStat);
    }

    /**
     * Bit 6 makes the unit never count as near. Otherwise the test is a strict distance check from
     * its screen position against its radius plus dist.
     */
    public final boolean isNear(int x, int y, int dist) {
        if ((this.flags & 64) != 0) {
            return false;
        }
        getPosition(scratchPos, 3);
        if (BaseCanvas.distance(x - scratchPos[0], y - scratchPos[1]) < this.spec.radius + dist) {
            return true;
        }
        return false;
    }

    private static boolean isPathClear(int[] a, int[] b, int headroom, int stepSize) {
        int dist = BaseCanvas.distance(b[0] - a[0], b[1] - a[1]);
        // The path is sampled totalSteps+1 times, ends included. For example, dist 25 with
        // stepSize 10 gives 34/10 = 3 steps, at 0, 1/3, 2/3 and 1 of the way.
        int samples = (dist + stepSize) - 1;
        int totalSteps = samples / stepSize;
        for (int t = 0; t <= totalSteps; t++) {
            if (GameScreen.instance.checkCollision(BaseCanvas.lerp(a[0], b[0], 0, totalSteps, t), BaseCanvas.lerp(a[1], b[1], 0, totalSteps, t), headroom, true, false, null)) {
                return false;
            }
        }
        return true;
    }

    // 411776 is a full turn in 16.16 fixed point
    private static int scaleToDisplay(int logicalAngle, int scaleFactor) {
        // scaleFactor is the number of directions. Index k maps to k*411776/scale. For example,
        // scale 8 and k 3 give 154416.
        if (scaleFactor == 411776) {
            return logicalAngle;
        }
        return BaseCanvas.wrapIndex(logicalAngle, scaleFactor) * 411776 / scaleFactor;
    }

    private static int roundScale(int internalAngle, int scaleFactor) {
        if (scaleFactor == 411776) {
            return internalAngle;
        }
        int lim = BaseCanvas.wrapAngle(internalAngle);
        // Rounds to the nearest of scaleFactor directions. For example, scale 8 and angle 60000
        // give (480000+205888)/411776 = 1, so 51472.
        return scaleToDisplay((lim * scaleFactor + 205888) / 411776, scaleFactor);
    }

    private int toDisplay(int angle) {
        return scaleToDisplay(angle, this.spec.scale);
    }

    private int fromDisplay(int angle) {
        return roundScale(angle, this.spec.scale);
    }

    /**
     * Moves step directions forward from the nearest direction index. If that index already lies
     * ahead of angle, it counts as one step. For example, scale 8 and angle 45000 round to index 1
     * (51472), which is ahead, so step 1 returns 51472 itself. At full scale it adds raw angle
     * units instead.
     */
    private int nextStepForward(int angle, int step) {
        if (this.spec.scale == 411776) {
            return BaseCanvas.wrapAngle(angle + step);
        }
        int idx = BaseCanvas.wrapAngle(angle);
        int k = (idx * this.spec.scale + 205888) / 411776;
        if (BaseCanvas.signedAngle(toDisplay(k) - idx) > 0) {
            step--;
        }
        return toDisplay(k + step);
    }

    /**
     * Mirror of nextStepForward: an index that lies behind angle counts as the first step back.
     */
    private int nextStepBack(int angle, int step) {
        if (this.spec.scale == 411776) {
            return BaseCanvas.wrapAngle(angle - step);
        }
        int idx = BaseCanvas.wrapAngle(angle);
        int k = (idx * this.spec.scale + 205888) / 411776;
        if (BaseCanvas.signedAngle(toDisplay(k) - idx) < 0) {
            step--;
        }
        return toDisplay(k - step);
    }

    /**
     * Both versions measure from the base position, not the drawn one.
     */
    private void faceToward(int[] pos, byte updateFlags) {
        BaseCanvas.setVector(pos[0] - this.baseX, pos[1] - this.baseY);
        setHeading(BaseCanvas.vecAngle, updateFlags);
    }

    public final void faceToward(int worldX, int worldY, byte h) {
        BaseCanvas.setVector(worldX - this.baseX, worldY - this.baseY);
        setHeading(BaseCanvas.vecAngle, h);
    }

    /**
     * Bit 1 of h sets targetHeading and bit 0 sets heading, so 3 sets both. Setting heading also
     * picks frameIndex: rounded mod frameScale, or floored with feature bit 12. For example,
     * frameScale 8 and angle 400000 give 0 rounded or 7 floored.
     */
    public final void setHeading(int angle, byte h) {
        if (angle != Integer.MIN_VALUE) {
            int wrapped = BaseCanvas.wrapAngle(angle);
            if ((h & 2) != 0) {
                this.targetHeading = wrapped;
            }
            if ((h & 1) != 0) {
                this.heading = wrapped;
                if (this.spec.frameScale != 0) {
                    if ((this.spec.featureMask & 4096) != 0) {
                        this.frameIndex = (byte) ((wrapped * this.spec.frameScale) / 411776);
                        return;
                    }
                    this.frameIndex = (byte) (((wrapped * this.spec.frameScale) + 205888) / 411776 % this.spec.frameScale);
                }
            }
        }
    }

    /**
     * rate is angle units per second, and Integer.MAX_VALUE snaps. For example, rate 205888 with
     * dt 50 allows 10294 per tick along the shorter way, clamped so it never overshoots.
     */
    private void stepTowardHeading(int dt) {
        int rate = getTurnRate();
        if (rate != 0 && this.heading != this.targetHeading) {
            if (rate == Integer.MAX_VALUE) {
                setHeading(this.targetHeading, (byte) 1);
                return;
            }
            int maxDelta = (rate * dt) / 1000;
            int d = BaseCanvas.signedAngle(this.targetHeading - this.heading);
            if (d < 0) {
                maxDelta = -maxDelta;
            }
            if ((d > 0 && maxDelta > d) || (d < 0 && maxDelta < d)) {
                maxDelta = d;
            }
            setHeading(this.heading + maxDelta, (byte) 1);
        }
    }

    /**
     * With bit 29 clear the stored speed wins. That includes 0, which makes isMoving false.
     */
    private int getSpeed() {
        int r = this.spec.speedBase;
        if (usesLevelValues()) {
            r = GameScreen.instance.getCurrentValue(0);
        }
        if ((this.flags & 536870912) == 0) {
            r = this.speed;
        }
        return r;
    }

    /**
     * Same source as getSpeed but ignoring bit 29 and this.speed.
     */
    private int getSpeedRaw() {
        int r = this.spec.speedBase;
        if (usesLevelValues()) {
            r = GameScreen.instance.getCurrentValue(0);
        }
        return r;
    }

    private int getTurnRate() {
        if (!usesLevelValues()) {
            return this.spec.turnRateBase;
        }
        return GameScreen.instance.getCurrentValue(1);
    }

    /**
     * Modes 0 to 3 return base, curr, draw and screen. Modes 4 to 7 project the screen position to
     * screen coordinates with z zeroed (4, 6), kept (5) or negated (7). With bit 24 they return
     * the offset pair instead. Modes 4 to 7 write only out[0] and out[1].
     */
    public final void getPosition(int[] out, int posMode) {
        switch (posMode) {
            case 0:
                out[0] = this.baseX;
                out[1] = this.baseY;
                out[2] = this.baseZ;
                return;
            case 1:
                out[0] = this.currX;
                out[1] = this.currY;
                out[2] = this.currZ;
                return;
            case 2:
                out[0] = this.drawX;
                out[1] = this.drawY;
                out[2] = this.drawZ;
                return;
            case 3:
                out[0] = this.screenX;
                out[1] = this.screenY;
                out[2] = this.screenZ;
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                if ((this.flags & 16777216) != 0) {
                    out[0] = this.offsetX;
                    out[1] = this.offsetY;
                    return;
                }
                getPosition(tmpPos, 3);
                if (posMode == 4) {
                    tmpPos[2] = 0;
                } else if (posMode == 6) {
                    tmpPos[2] = 0;
                } else if (posMode == 7) {
                    tmpPos[2] = -tmpPos[2];
                }
                out[0] = GameScreen.screenXOf(tmpPos);
                out[1] = GameScreen.screenYOf(tmpPos);
                return;
            default:
                return;
        }
    }

    public final void setPosition(int[] p) {
        teleport(p[0], p[1], p[2]);
    }

    /**
     * Places the unit with base and curr equal and speed 0, which also drops any follow target and
     * ends movement.
     */
    public final void teleport(int x, int y, int z) {
        this.currX = x;
        this.baseX = x;
        this.currY = y;
        this.baseY = y;
        this.currZ = z;
        this.baseZ = z;
        this.followSlot = -1;
        this.travelled = 0;
        this.totalDistance = 0;
        this.speed = 0;
        updateScreenPos();
    }

    private void moveByOffset(int[] offset) {
        moveByDelta(offset[0], offset[1], offset[2]);
    }

    public final void moveByDelta(int dx, int dy, int dz) {
        setDestination(this.baseX + dx, this.baseY + dy, this.baseZ + dz);
    }

    public final void setDestinationFromArray(int[] dest) {
        setDestination(dest[0], dest[1], dest[2]);
    }

    /**
     * Refused while the unit is moving without bit 29. The segment starts at base, so callers stop
     * movement first to start from the drawn point, as handleCommand 8 does. Length is the 3D
     * distance, taken as planar distance combined with the z difference.
     */
    public final void setDestination(int worldX, int worldY, int z) {
        if (canIssueOrder()) {
            int dist = BaseCanvas.distance(BaseCanvas.distance(worldX - this.baseX, worldY - this.baseY), z - this.baseZ);
            faceToward(worldX, worldY, (byte) 2);
            this.speed = this.spec.speedBase;
            this.pathLength = dist;
            this.travelled = 0;
            this.totalDistance = dist;
            this.currX = worldX;
            this.currY = worldY;
            this.currZ = z;
        }
    }

    private void setCourseToward(int[] dir, int range) {
        BaseCanvas.setVector(dir[0] - this.baseX, dir[1] - this.baseY);
        setCourse(BaseCanvas.vecAngle, range);
    }

    /**
     * The first argument is a heading. totalDistance 0 selects direction mode in advanceAlongPath,
     * and range becomes the path limit.
     */
    private void setCourse(int angle, int range) {
        if (canIssueOrder()) {
            setHeading(angle, (byte) 2);
            this.speed = this.spec.speedBase;
            this.pathLength = range;
            this.travelled = 0;
            this.totalDistance = 0;
        }
    }

    private void setFollowSlot(int otherSlot) {
        if (canIssueOrder()) {
            this.speed = this.spec.speedBase;
            this.followSlot = otherSlot;
            this.travelled = 0;
        }
    }

    /**
     * Freezes the unit at its drawn point. With bit 2 set it then finishes, which some effects use
     * to remove a unit at the end of its move.
     */
    public final void stopMovement() {
        if (isMoving()) {
            getPosition(scratchPos, 3);
            setPosition(scratchPos);
            if ((this.flags & 4) != 0) {
                finish();
            }
        }
    }

    /**
     * Each tick the followed unit's screen point becomes the destination. travelled is kept, so
     * interpolation continues along the moved segment.
     */
    private void followOther() {
        Unit other;
        if (this.followSlot != -1 && (other = GameScreen.instance.findUnit(this.followSlot)) != null) {
            other.getPosition(scratchPos, 3);
            this.currX = scratchPos[0];
            this.currY = scratchPos[1];
            this.currZ = scratchPos[2];
            int dist = BaseCanvas.distance(this.currX - this.baseX, this.currY - this.baseY);
            faceToward(this.currX, this.currY, (byte) 2);
            this.pathLength = dist;
            this.totalDistance = dist;
        }
    }

    public final void advanceTime(int dt) {
        if (isMoving()) {
            // The speed step is speed times dt over 1000. Kind 27 also carries the player one tile
            // offset from its own point.
            advanceAlongPath((getSpeed() * dt) / 1000);
            if (this.spec.kind == 27) {
                getPosition(scratchPos, 3);
                scratchPos[0] += GameScreen.tileToScreenX(0, 1);
                scratchPos[1] += GameScreen.tileToScreenY(0, 1);
                GameScreen.instance.player.setPosition(scratchPos);
            }
        }
    }

    private void addTravel(int duration) {
        this.travelled += duration;
        updateScreenPos();
    }

    /**
     * Moves both ends of the segment, as direction mode needs.
     */
    private void shiftBy(int delta, int dx, int dy) {
        this.baseX += dx;
        this.baseY += dy;
        this.currX += dx;
        this.currY += dy;
        this.travelled += delta;
        updateScreenPos();
    }

    /**
     * A totalDistance of 0 means direction mode, set by setCourse. It takes single
     * collision-checked steps and may try neighbouring directions. Otherwise the unit interpolates
     * along the base-to-current segment, clamped to range.
     */
    private void advanceAlongPath(int dist) {
        if (dist != 0) {
            int aimAngle = fromDisplay(this.heading);
            int range = this.pathLength;
            if ((this.flags & 536870912) != 0) {
                range = Integer.MAX_VALUE;
            }
            if (this.totalDistance == 0) {
                byte lastDir = this.lastHeading == aimAngle ? this.turnDir : 0;
                int spread = (this.flags & 268435456) != 0 ? this.spec.spread : 0;
                boolean placed = false;
                // Try the aimed direction first, then neighbouring steps
                for (int i = 0; i < 1 + (spread * 2); i++) {
                    int deviation = aimAngle;
                    if (i != 0) {
                        if (lastDir == 0) {
                            if ((i & 1) == 1) {
                                deviation = nextStepForward(deviation, (i + 1) / 2);
                            } else {
                                deviation = nextStepBack(deviation, (i + 1) / 2);
                            }
                        } else if (lastDir == 1) {
                            if (i < this.spec.spread + 1) {
                                deviation = nextStepForward(deviation, i);
                            } else {
                                deviation = nextStepBack(deviation, i - this.spec.spread);
                            }
                        } else if (lastDir == 2) {
                            if (i < this.spec.spread + 1) {
                                deviation = nextStepBack(deviation, i);
                            } else {
                                deviation = nextStepForward(deviation, i - this.spec.spread);
                            }
                        }
                    }
                    // Kind 0 steps are capped at 9/10 of a cell's diagonal, keeping each
                    // collision-checked step shorter than one cell.
                    if (this.spec.kind == 0) {
                        int distW = BaseCanvas.distance(GameScreen.instance.cellWidth, GameScreen.instance.cellHeight);
                        if (dist > (distW * 9) / 10) {
                            dist = (distW * 9) / 10;
                        }
                    }
                    BaseCanvas.setDirection(deviation, dist);
                    shiftBy(dist, BaseCanvas.vecX, BaseCanvas.vecY);
                    // A colliding step is undone and the next direction tried. A placed step
                    // records which way it bent, so the next tick tries that side first.
                    if (GameScreen.instance.collidesWithSprite(this)) {
                        shiftBy(-dist, -BaseCanvas.vecX, -BaseCanvas.vecY);
                    } else {
                        this.lastHeading = aimAngle;
                        int turn = BaseCanvas.signedAngle(deviation - aimAngle);
                        this.turnDir = 0;
                        if (turn > 0) {
                            this.turnDir = 1;
                        }
                        if (turn < 0) {
                            this.turnDir = 2;
                        }
                        if (range != Integer.MAX_VALUE && this.travelled >= range) {
                            stopMovement();
                        }
                        placed = true;
                    }
                    if (placed) {
                        return;
                    }
                }
                // If every direction is blocked the unit stops and returns to state 0.
                if (!placed) {
                    stopMovement();
                    setState((byte) 0);
                }
                return;
            }
            // The step is clamped to what remains of range. For example, range 100, travelled 90
            // and dist 25 move only 10, then stop.
            if (range != Integer.MAX_VALUE && this.travelled + dist > range) {
                dist = range - this.travelled;
            }
            addTravel(dist);
            if (GameScreen.instance.collidesWithSprite(this)) {
                addTravel(-dist);
                stopMovement();
            } else if (range != Integer.MAX_VALUE && this.travelled >= range) {
                stopMovement();
            }
        }
    }

    private void updateScreenPos() {
        this.screenX = BaseCanvas.lerp(this.baseX, this.currX, 0, this.totalDistance, this.travelled);
        this.screenY = BaseCanvas.lerp(this.baseY, this.currY, 0, this.totalDistance, this.travelled);
        this.screenZ = BaseCanvas.lerp(this.baseZ, this.currZ, 0, this.totalDistance, this.travelled);
        // With bit 26 set, a horizontal segment adds an arc that is zero at both ends and largest
        // midway. For example, arcScale 4, total 100 and travelled 50 add 50*4/2*50/100 = 50. The
        // long cast keeps the product from overflowing.
        if ((this.flags & 67108864) != 0 && this.totalDistance != 0 && (this.baseX != this.currX || this.baseY != this.currY)) {
            // Parabolic arc for lobbed movement
            this.screenZ += (int) ((long) (this.travelled * this.spec.arcScale / 2) * (this.totalDistance - this.travelled) / this.totalDistance);
        }
        boolean projected = (this.flags & 33554432) == 0;
        this.drawX = projected ? this.screenX : GameScreen.instance.columnCenterX(this.screenX);
        this.drawY = projected ? this.screenY : GameScreen.instance.rowCenterY(this.screenY);
        this.drawZ = this.screenZ;
    }

    /**
     * A state can be entered only when its sprite row exists.
     */
    private boolean hasAnim(byte s) {
        if (this.spec.spriteTable == null || s < 0 || s >= this.spec.spriteTable.length || this.spec.spriteTable[s] == null) {
            return false;
        }
        return true;
    }

    /**
     * Leaving the old state and entering the new one each OR and clear flag masks from
     * spec.animTable. The new state also resets the step, sets frameCount for the current
     * direction and takes its duration from the table.
     */
    public final void setState(byte s) {
        if (this.state != s && hasAnim(s)) {
            int[] ids = this.spec.animTable;
            if (this.state >= 0 && this.state < this.spec.spriteTable.length) {
                this.flags |= ids[this.spec.enterOffset + this.state];
                this.flags &= ~ids[this.spec.exitOffset + this.state];
            }
            this.state = s;
            this.animStep = 0;
            this.frameCount = (byte) this.spec.spriteTable[this.state][this.frameIndex].length;
            this.moveTimer = 0;
            this.moveDuration = ids[this.spec.durationOffset + this.state];
            this.moveElapsed = 0;
            if (this.state >= 0 && this.state < this.spec.spriteTable.length) {
                this.flags |= ids[this.spec.startFlagOffset + this.state];
                this.flags &= ~ids[this.spec.endFlagOffset + this.state];
            }
        }
    }

    /**
     * Step n ends when the timer reaches duration*(n+1)/count. For example, duration 300 with 3
     * frames steps at 100, 200 and 300. When the animation wraps to step 0, bit 0 returns the unit
     * to state 0 and bit 1 finishes it.
     */
    public final void advanceAnim(int dt) {
        if (this.frameCount != 0 && this.moveDuration != Integer.MAX_VALUE) {
            this.moveTimer += dt;
            this.moveElapsed += dt;
            if (this.moveTimer >= (this.moveDuration * (this.animStep + 1)) / this.frameCount) {
                this.animStep = (byte) ((this.animStep + 1) % this.frameCount);
                this.moveTimer = (this.moveDuration * this.animStep) / this.frameCount;
                if (this.animStep == 0) {
                    if ((this.flags & 1) != 0) {
                        setState((byte) 0);
                    }
                    if ((this.flags & 2) != 0) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * States 2 and 3 block movement, orders and actions.
     */
    private boolean isActive() {
        return (this.state == 2 || this.state == 3) ? false : true;
    }

    public final boolean isIdle() {
        return isActive() && getSpeed() == 0;
    }

    private boolean isMoving() {
        return isActive() && getSpeed() != 0;
    }

    /**
     * Bit 29 allows new orders while moving.
     */
    private boolean canIssueOrder() {
        return (this.flags & 536870912) != 0 || !isMoving();
    }

    private boolean canAct() {
        return isActive() && this.spec.behavior != 0 && (this.flags & 256) == 0;
    }

    /**
     * Bit 14 blocks firing, and bit 10 blocks it while moving. canMove uses bits 15 and 11 the
     * same way.
     */
    private boolean canFire() {
        return (this.flags & 16384) == 0 && ((this.flags & 1024) == 0 || !isMoving());
    }

    private boolean canMove() {
        return (this.flags & 32768) == 0 && ((this.flags & 2048) == 0 || !isMoving());
    }

    /**
     * Level values apply only when feature bits 0 and 2 are both set.
     */
    private boolean usesLevelValues() {
        return (this.spec.featureMask & 5) == 5;
    }

    public final boolean isWaiting() {
        return this.mode == 1;
    }

    /**
     * From mode 2 it reverses upward from the current point. From mode 0 it snaps heading to one
     * of four view-relative directions, caches the screen point and rises to a fixed height.
     * Clearing bits 17 and 29 makes getSpeed use the default speed set here.
     */
    public final void takeOff() {
        switch (this.mode) {
            case 1:
            case 3:
                return;
            case 2:
                getPosition(scratchPos, 3);
                setDestination(scratchPos[0], scratchPos[1], scratchPos[2] - 16777216);
                this.mode = 1;
                return;
            default:
                setHeading(roundScale(this.heading + GameScreen.instance.viewAngle, 4) - GameScreen.instance.viewAngle, (byte) 3);
                this.arrived = true;
                this.mode = 1;
                getPosition(scratchPos, 3);
                this.cacheX = GameScreen.screenXOf(scratchPos);
                this.cacheY = GameScreen.screenYOf(scratchPos);
                scratchPos[2] = -16777216;
                setDestinationFromArray(scratchPos);
                this.speed = this.spec.defaultSpeed;
                this.flags &= -131073;
                this.flags &= -536870913;
                return;
        }
    }

    /**
     * Works only from mode 0 or 3. It descends to z 0 at the same ground point, with the same
     * speed and flag changes as takeOff.
     */
    public final void land() {
        if (this.mode == 0 || this.mode == 3) {
            this.mode = 2;
            getPosition(scratchPos, 3);
            scratchPos[2] = 0;
            this.cacheX = GameScreen.screenXOf(scratchPos);
            this.cacheY = GameScreen.screenYOf(scratchPos);
            setDestinationFromArray(scratchPos);
            this.speed = this.spec.defaultSpeed;
            this.flags &= -131073;
            this.flags &= -536870913;
        }
    }

    /**
     * Mode 1 becomes 3 once drawSprite clears arrived. A finished unit then gets bit 16. Mode 2
     * becomes 0 when movement ends.
     */
    private void advanceFlight() {
        switch (this.mode) {
            case 1:
                if (!this.arrived) {
                    this.mode = 3;
                    stopMovement();
                    if ((this.flags & 8388608) != 0) {
                        this.flags |= 65536;
                        return;
                    }
                }
                return;
            case 2:
                if (!isMoving()) {
                    this.mode = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * During take-off and landing this extra frame is drawn at the cached start point.
     */
    private void drawLabel(Graphics g, byte set, byte frame) {
        if (this.mode == 1 || this.mode == 2) {
            GameScreen.instance.fillSprite(set, frame, this.cacheX, this.cacheY, 0, spriteRect);
            BaseCanvas.drawFrameData(g, spriteRect);
        }
    }

    /**
     * Outside flight modes it always returns true. Otherwise it stays true while y is within one
     * sprite height of cacheY, which keeps arrived set until the unit has moved that far.
     */
    private boolean isBelowLimit(byte set, byte frame, int y) {
        if (this.mode != 1 && this.mode != 2 && this.mode != 3) {
            return true;
        }
        if (Math.abs(this.cacheY - y) < GameScreen.instance.spriteHeight(set, frame)) {
            return true;
        }
        return false;
    }
}
