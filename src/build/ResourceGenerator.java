/*
 * Generates the game's resource files at build time. Each step fills the game's static tables:
 * Effect's ability arrays, GameScreen.effects, BaseCanvas.spriteSets and the level rows. Only
 * after that does GameScreen.transferData run through a DataSerializer into a byte buffer, so
 * abilities(), kinds(), sprites() and level() must all finish before the data resource is written.
 * sprites() also writes the PNG images and the palette resource as it builds each set, map() turns
 * the walls strings into the tile and wall-mask resource, and midi() makes the tunes. Every
 * resource goes through write(), which prefixes its length and names the file by resource id
 * inside the folder held in out.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Build-time program: writes every resource the game reads (/N: a 4-byte big-endian length, then
 * the payload) into the folder named by its argument. The game data goes through the game's own
 * GameScreen.transferData, so it is written by the same calls that read it. Art is placeholder:
 * plain single-colour frames; music is a few generated notes.
 */
public class ResourceGenerator {

    /**
     * One unit in 16.16 fixed point. Integer division makes U * 3 / 10 equal 196608 / 10 = 19660.
     */
    static final int U = 65536;
    static final int DATA = 1;
    static final int MAP = 2;
    static final int PALETTE = 3;
    // Sprite set n's image is resource 10 + n.
    static final int IMAGES = 10;

    // Flag bits of Unit.
    static final int FINISH_AT_END = 2;
    static final int FINISH_WHEN_STOPPED = 4;
    static final int NO_ABILITIES = 4096;
    static final int NO_STATUS = 8192;
    static final int FINISHED = 8388608;
    static final int SLIDE = 268435456;
    static final int ALWAYS_MOVING = 536870912;

    // Ability types.
    static final int SHOT_RIGHT = 0, SHOT_LEFT = 1, ENEMY_SHOT_RIGHT = 2, ENEMY_SHOT_LEFT = 3;
    static final int FOLLOW_GAP = 14, PICK_UP = 20, HIT_PLAYER_SIDE = 27, HIT_ENEMY_SIDE = 28;

    /**
     * Output folder from args[0]. write() builds every path from it, and sprites() already writes
     * files, so main assigns it before anything else.
     */
    static String out;

    public static void main(String[] args) throws IOException {
        out = args[0];
        // These four calls fill static tables; sprites() also writes its images and palette. All
        // of them must be done before transferData below serializes those tables. kinds() replaces
        // GameScreen.effects with a fresh 74-entry array, so anything stored there earlier is
        // lost.
        abilities();
        kinds();
        sprites();
        level();
        GameScreen.helpTexts = new String[] {
            "Version v1.0.0",
            "Steer with the arrows or the d-pad, or aim with the number keys.",
            "5 or select fires side shots at an enemy beside you.",
            "* switches manual steering on and off: then 4 and 6 turn by 1/8.",
            "Green heals, yellow is bonus: every 100 bonus is one more life.",
            "Beat the red ship or the gold flyer to win the level."
        };
        // The serializer wraps a DataOutputStream over the buffer. s is closed before the bytes
        // are taken so that anything still held by the streams reaches the buffer.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataSerializer s = new DataSerializer(new DataOutputStream(data));
        GameScreen.transferData(s);
        s.close();
        write(DATA, data.toByteArray());
        write(MAP, map());
        // Tunes are the fourteen resources 101 through 114; midi(105) is the long one.
        for(int i = 101; i <= 114; i++) {
            write(i, midi(i));
        }
    }

    /**
     * Sizes every table to 32 so that an ability type can be any bit 0..31 of the int masks built
     * by bits(). Types not passed to ability() keep zero counts and ranges. targetPause and
     * abilityIgnored stay all zero and false because ability() never sets them.
     */
    static void abilities() {
        Effect.abilityIgnored = new boolean[32];
        Effect.maxPerAbility = new int[32];
        Effect.requiredCount = new int[32];
        Effect.rangeMin = new int[32];
        Effect.rangeMax = new int[32];
        Effect.selfPause = new short[32];
        Effect.targetPause = new short[32];
        // type, targets at most, targets needed, gap from, gap to, self pause ms
        ability(SHOT_RIGHT, 1, 1, Integer.MIN_VALUE, 5 * U, 1200);
        // Integer.MIN_VALUE as the lower gap leaves no lower bound in practice. 5 * U is five map
        // cells, since map() makes cells U wide.
        ability(SHOT_LEFT, 1, 1, Integer.MIN_VALUE, 5 * U, 1200);
        ability(ENEMY_SHOT_RIGHT, 1, 1, Integer.MIN_VALUE, 5 * U, 1500);
        ability(ENEMY_SHOT_LEFT, 1, 1, Integer.MIN_VALUE, 5 * U, 1500);
        ability(FOLLOW_GAP, 0, 0, 0, U, 0);
        ability(PICK_UP, 1, 1, Integer.MIN_VALUE, 0, 0);
        ability(HIT_PLAYER_SIDE, 1, 1, Integer.MIN_VALUE, 0, 0);
        ability(HIT_ENEMY_SIDE, 1, 1, Integer.MIN_VALUE, 0, 0);
        // The fire mask comes out as bits 0..3, which is 15. The move mask is 1 << 20 | 1 << 27 |
        // 1 << 28.
        Effect.fireAbilities = bits(new int[] {SHOT_RIGHT, SHOT_LEFT, ENEMY_SHOT_RIGHT, ENEMY_SHOT_LEFT});
        Effect.moveAbilities = bits(new int[] {PICK_UP, HIT_PLAYER_SIDE, HIT_ENEMY_SIDE});
    }

    /**
     * Stores one row of the shared tables for a type. type must be 0..31 or the array store
     * throws. pause is narrowed to short, so values above 32767 would wrap.
     */
    static void ability(int type, int max, int required, int min, int range, int pause) {
        Effect.maxPerAbility[type] = max;
        Effect.requiredCount[type] = required;
        Effect.rangeMin[type] = min;
        Effect.rangeMax[type] = range;
        Effect.selfPause[type] = (short) pause;
    }

    /**
     * ORs in one bit per type: bits({0, 1}) is 3, and bits({2, 3, 27}) is 12 | 134217728. Java
     * uses only the low five bits of a shift count, so a type of 32 would set bit 0 like type 0.
     * Duplicates just set the same bit again.
     */
    static int bits(int[] types) {
        int mask = 0;
        for(int i = 0; i < types.length; i++) {
            mask |= 1 << types[i];
        }
        return mask;
    }

    /**
     * Fills GameScreen.effects, indexed by kind id, so ids must stay below 74; the escort's 73 is
     * the largest. side and enemySide are fire abilities a unit uses. playerSide and enemyTeam are
     * the bits a unit lists in statusBits. An enemy shot carries HIT_PLAYER_SIDE, which playerSide
     * holds, and a player shot carries HIT_ENEMY_SIDE, which enemyTeam holds.
     */
    static void kinds() {
        GameScreen.effects = new Effect[74];
        int side = bits(new int[] {SHOT_RIGHT, SHOT_LEFT});
        int enemySide = bits(new int[] {ENEMY_SHOT_RIGHT, ENEMY_SHOT_LEFT});
        int playerSide = bits(new int[] {ENEMY_SHOT_RIGHT, ENEMY_SHOT_LEFT, HIT_PLAYER_SIDE});
        int enemyTeam = bits(new int[] {SHOT_RIGHT, SHOT_LEFT, HIT_ENEMY_SIDE});

        // The player: steered by keys, always under way, slides along walls, revives while lives
        // last. Speed, turn rate and power come from the level (featureMask bits 0 and 2).
        Effect e = kind(0, 1, 1, 100, U * 3 / 10);
        // The player also holds PICK_UP, matching the statusBits of both pickup kinds.
        e.abilityBits = side | (1 << PICK_UP);
        e.statusBits = playerSide;
        e.startFlags = ALWAYS_MOVING | SLIDE;
        e.featureMask = 1 | 4 | 2048;
        e.scale = 8;
        e.spread = 2;
        e.reviveCode = 2000;
        e.blinkPeriod = 100;
        // Kind 20 is the player's shot, made by shot(20, ...) below.
        e.projectileId = 20;
        e.hitRadiusX = 51472;
        dying(e, new int[] {0, 0, 1});

        // The ally follows the player round walls and fires at what is beside it; under way, it
        // looks one second ahead for walls.
        e = kind(61, 2, 2, 80, U * 3 / 10);
        e.abilityBits = side;
        e.statusBits = playerSide;
        e.startFlags = ALWAYS_MOVING | SLIDE;
        e.scale = 8;
        e.spread = 2;
        // 2.25 units in 16.16, which is 147456.
        e.speedBase = U * 9 / 4;
        e.turnRateBase = Integer.MAX_VALUE;
        e.startValue = 24;
        e.projectileId = 20;
        e.hitRadiusX = 51472;
        dying(e, new int[] {0, 0, 1});

        // The red ship closes in, circles and fires; at low health it rams the player.
        e = kind(71, 3, 3, 60, U * 4 / 10);
        e.minHealth = 10;
        e.abilityBits = enemySide;
        e.statusBits = enemyTeam;
        e.startFlags = ALWAYS_MOVING | SLIDE;
        e.scale = 16;
        e.spread = 2;
        e.maxRange = 6 * U;
        e.speedBase = U * 3 / 2;
        e.turnRateBase = 411776;
        e.startValue = 24;
        e.projectileId = 21;
        e.hitRadiusX = 25736;
        dying(e, new int[] {0, 0, 1});

        // The gold flyer lands, bombs the player, sends out escorts, takes off and comes down
        // near the player again.
        e = kind(12, 4, 4, 120, U / 2);
        // Overrides the updateOrder of 1 that kind() gives every other kind.
        e.minHealth = 1;
        e.updateOrder = 2;
        e.statusBits = enemyTeam;
        e.scale = 411776;
        e.speedBase = 3 * U;
        e.defaultSpeed = 2 * U;
        e.turnRateBase = Integer.MAX_VALUE;
        e.projectileId = 22;
        // 0.6 units, 39321 in 16.16.
        e.spawnRange2 = U * 6 / 10;
        dying(e, new int[] {0, 0, 1});
        // Must come after dying(), which sets labelFrame to 2. Frame 3 of set 4 is the landing
        // mark.
        e.labelFrame = 3;

        // Escorts keep their place beside the flyer; their set is the flyer's image recoloured.
        e = kind(73, 5, 5, 20, U * 3 / 10);
        e.statusBits = enemyTeam;
        e.scale = 411776;
        e.defaultSpeed = 2 * U;
        dying(e, new int[] {0, 0, 1});

        // Shots fly to their point or until they hit, and leave an explosion.
        shot(20, 0, HIT_ENEMY_SIDE, 6 * U, 10);
        shot(21, 1, HIT_PLAYER_SIDE, 6 * U, 8);
        shot(22, 2, HIT_PLAYER_SIDE, 3 * U, 15);
        // Kind 30 is the explosion that shot() names as every shot's dropId. Its single state
        // lists both explosion frames, lasts 300 and finishes at its end.
        e = kind(30, 0, 7, 1, 0);
        states(e, new byte[][] {{0, 1}}, new int[] {300}, new int[] {FINISH_AT_END}, new int[1], new int[1]);

        // Pickups: tryAbility type 0 heals, type 1 is bonus.
        e = kind(40, 0, 8, 1, U / 4);
        // Both pickups list only PICK_UP in statusBits, and the player is the kind given that
        // ability. The heal kind uses the default abilityId 0 with argument 40.
        e.statusBits = 1 << PICK_UP;
        e.abilityArg = 40;
        still(e, 0);
        e = kind(41, 0, 8, 1, U / 4);
        e.statusBits = 1 << PICK_UP;
        e.abilityId = 1;
        e.abilityArg = 100;
        still(e, 1);

        // Messages: one more life, manual steering on, off.
        for(int i = 0; i < 3; i++) {
            // Message kinds 62, 64 and 65 take frames 0, 1 and 2 of set 9, in that order.
            e = kind(new int[] {62, 64, 65}[i], 0, 9, 1, 0);
            states(e, new byte[][] {{(byte) i}}, new int[] {1200}, new int[] {FINISH_AT_END}, new int[1], new int[1]);
        }
    }

    /**
     * Creates a kind, stores it in GameScreen.effects and sets the defaults every kind shares. The
     * set is narrowed to byte, health to short, -1 goes into the id, frame and stat fields, and
     * scale is 411776. Callers then change fields on the returned object; since the table holds
     * that same object, no second store is needed.
     */
    static Effect kind(int id, int behavior, int set, int health, int radius) {
        Effect e = new Effect();
        GameScreen.effects[id] = e;
        e.kind = id;
        e.behavior = behavior;
        e.updateOrder = 1;
        e.spriteSet = (byte) set;
        e.maxHealth = (short) health;
        e.radius = radius;
        e.scale = 411776;
        e.barFrame = -1;
        e.labelFrame = -1;
        e.dropId = -1;
        e.spawnKind = -1;
        e.projectileId = -1;
        e.spawnEffect = -1;
        e.speedStat = -1;
        e.otherStat = -1;
        return e;
    }

    /**
     * States 0 and 1 show the body, state 2 is the death: abilities and status off, finished at
     * its end. Entering state 0 clears the finished bit again, for a revive.
     */
    static void dying(Effect e, int[] frames) {
        // State 2 gets this mask as both its start entry and its exit entry.
        int dead = FINISH_AT_END | NO_ABILITIES | NO_STATUS;
        byte[][] table = new byte[3][];
        for(int i = 0; i < 3; i++) {
            table[i] = new byte[] {(byte) frames[i]};
        }
        // Parameter order is durations, start, end, exit. So the durations are 400, 400 and 600,
        // FINISHED goes to state 0's end entry, and dead goes to state 2's start and exit entries.
        states(e, table, new int[] {400, 400, 600}, new int[] {0, 0, dead}, new int[] {FINISHED, 0, 0}, new int[] {0, 0, dead});
        // Frame 2 of the body sets is the shadow. A kind that wants another label frame must set
        // it after this call.
        e.labelFrame = 2;
    }

    static void still(Effect e, int frame) {
        // One state with the given frame, duration 400 and no flags in any table.
        states(e, new byte[][] {{(byte) frame}}, new int[] {400}, new int[1], new int[1], new int[1]);
    }

    static void shot(int id, int frame, int hit, int speed, int power) {
        // Every shot uses set 6, health 1 and radius U / 10 = 6553; frame picks the player's, red
        // ship's or bomb image.
        Effect e = kind(id, 0, 6, 1, U / 10);
        e.abilityBits = 1 << hit;
        e.startFlags = FINISH_WHEN_STOPPED;
        e.speedBase = speed;
        e.turnRateBase = Integer.MAX_VALUE;
        e.maxRange = 4 * U;
        e.startValue = (short) power;
        // Names kind 30, the explosion.
        e.dropId = 30;
        still(e, frame);
    }

    /**
     * One row of sprite frames a state (one frame index); animTable holds the enter, exit,
     * duration, start and end tables, one entry a state each.
     */
    static void states(Effect e, byte[][] frames, int[] durations, int[] start, int[] end, int[] exit) {
        // n is the state count. Each state's sprite row is wrapped so that spriteTable[state][0]
        // is the given frame list.
        int n = frames.length;
        e.spriteTable = new byte[n][][];
        for(int i = 0; i < n; i++) {
            e.spriteTable[i] = new byte[][] {frames[i]};
        }
        // Five tables of n entries share one array. For n = 3, enter sits at 0..2, exit at 3..5,
        // durations at 6..8, start flags at 9..11 and end flags at 12..14. The enter entries are
        // never written here and stay 0.
        e.animTable = new int[5 * n];
        e.enterOffset = 0;
        e.exitOffset = n;
        e.durationOffset = 2 * n;
        e.startFlagOffset = 3 * n;
        e.endFlagOffset = 4 * n;
        for(int i = 0; i < n; i++) {
            e.animTable[n + i] = exit[i];
            e.animTable[2 * n + i] = durations[i];
            e.animTable[3 * n + i] = start[i];
            e.animTable[4 * n + i] = end[i];
        }
    }

    /**
     * Each set is one image of single-colour frames side by side: colour, width, height, anchor
     * x, anchor y a frame.
     */
    static void sprites() throws IOException {
        // Each set's position in this array becomes its spriteSets index and its image resource
        // IMAGES + index.
        int[][][] sets = {
            // 0 map: ground, wall, floor patch, overhang
            {{0x2E5A2E, 32, 16, 0, 0}, {0x8A8A8A, 32, 24, 16, 16}, {0x3C7A3C, 24, 12, 12, 6}, {0x6A4A2A, 32, 8, 16, 28}},
            // 1 player, 2 ally, 3 red ship, 4 flyer: body, dying, shadow (, landing mark)
            {{0x3070FF, 12, 14, 6, 13}, {0x102060, 12, 6, 6, 5}, {0x202020, 12, 4, 6, 2}},
            {{0x30C0C0, 10, 12, 5, 11}, {0x105050, 10, 6, 5, 5}, {0x202020, 10, 4, 5, 2}},
            {{0xE03030, 14, 14, 7, 13}, {0x601010, 14, 6, 7, 5}, {0x202020, 14, 4, 7, 2}},
            {{0xE0A020, 18, 12, 9, 11}, {0x604010, 18, 6, 9, 5}, {0x202020, 18, 4, 9, 2}, {0xFF4040, 6, 6, 3, 3}},
            // 5 escorts: set 4's image, recoloured by the palette resource
            {{0xA040E0, 18, 12, 9, 11}, {0x402060, 18, 6, 9, 5}, {0x202020, 18, 4, 9, 2}, {0xFF40FF, 6, 6, 3, 3}},
            // 6 shots: player's, red ship's, flyer's bomb
            {{0xFFFFFF, 4, 4, 2, 4}, {0xFF8080, 4, 4, 2, 4}, {0xFFD040, 6, 6, 3, 6}},
            // 7 explosion
            {{0xFF6000, 10, 10, 5, 8}, {0xFFC000, 14, 14, 7, 10}},
            // 8 pickups: heal, bonus
            {{0x40FF40, 8, 8, 4, 8}, {0xFFFF00, 8, 8, 4, 8}},
            // 9 messages: one more life, manual steering on, off
            {{0xFFFFFF, 30, 5, 15, 30}, {0x00FFFF, 30, 5, 15, 30}, {0xFF00FF, 30, 5, 15, 30}}
        };
        // Thirty slots. Only 0..9 are filled here; the rest stay null, and loadSpriteSet skips
        // null entries.
        BaseCanvas.spriteSets = new int[30][];
        for(int n = 0; n < sets.length; n++) {
            int[][] f = sets[n];
            // Frames sit left to right at y = 0. For set 6, widths 4, 4 and 6 give x 0, 4 and 8,
            // and an image 14 wide and 6 high, the tallest frame's height.
            int[] row = new int[2 + 6 * f.length];
            row[0] = IMAGES + n;
            row[1] = -1;
            int x = 0;
            int height = 0;
            int[] colours = new int[f.length];
            for(int i = 0; i < f.length; i++) {
                colours[i] = f[i][0];
                row[2 + 6 * i] = x;
                row[3 + 6 * i] = 0;
                row[4 + 6 * i] = f[i][1];
                row[5 + 6 * i] = f[i][2];
                row[6 + 6 * i] = f[i][3];
                row[7 + 6 * i] = f[i][4];
                x += f[i][1];
                height = Math.max(height, f[i][2]);
            }
            BaseCanvas.spriteSets[n] = row;
            // Set 5 keeps its own frame boxes, which match set 4's, but points at image 14 with
            // PALETTE as its palette id. Only its colours are written, as the palette resource; no
            // PNG of its own is made. Palette entry i is still frame i's colour, lining up with
            // set 4's four frames.
            if(n == 5) {
                row[0] = IMAGES + 4;
                row[1] = PALETTE;
                write(PALETTE, chunk("PLTE", palette(colours), true));
            } else {
                write(IMAGES + n, png(row, x, height, colours));
            }
        }
    }

    /**
     * Packs each 0xRRGGBB colour into three bytes and drops anything above bit 23. For example,
     * 0x3070FF gives 0x30, 0x70 and 0xFF.
     */
    static byte[] palette(int[] colours) {
        byte[] p = new byte[3 * colours.length];
        for(int i = 0; i < colours.length; i++) {
            p[3 * i] = (byte) (colours[i] >> 16);
            p[3 * i + 1] = (byte) (colours[i] >> 8);
            p[3 * i + 2] = (byte) colours[i];
        }
        return p;
    }

    /**
     * An indexed PNG in which frame i is filled with palette colour i.
     */
    static byte[] png(int[] row, int width, int height, int[] colours) throws IOException {
        // Pixel data as the zlib stream that DeflaterOutputStream writes by default, which is what
        // a PNG's IDAT holds. Each scanline starts with filter type 0, followed by one palette
        // index byte per pixel.
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        for(int y = 0; y < height; y++) {
            z.write(0);
            for(int x = 0, i = 0; x < width; x++) {
                // i moves to the next frame once x reaches the current frame's right edge, x + w.
                // In set 6, columns 0..3 get index 0, 4..7 index 1 and 8..13 index 2. Only columns
                // are checked, so rows below a shorter frame still carry its index.
                if(x >= row[2 + 6 * i] + row[4 + 6 * i]) {
                    i++;
                }
                z.write(i);
            }
        }
        z.close();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The standard eight-byte PNG signature.
        d.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        // Bit depth 8 and colour type 3 (indexed), then compression 0, filter 0 and no interlace,
        // in the PNG header layout.
        h.write(new byte[] {8, 3, 0, 0, 0});
        d.write(chunk("IHDR", header.toByteArray(), false));
        // PNG requires the order IHDR, PLTE, IDAT, IEND. The palette has one entry per frame,
        // matching the indices written above.
        d.write(chunk("PLTE", palette(colours), false));
        d.write(chunk("IDAT", pixels.toByteArray(), false));
        d.write(chunk("IEND", new byte[0], false));
        return b.toByteArray();
    }

    /**
     * A PNG chunk: length, type, data, CRC; the palette resource leaves out length and type.
     */
    static byte[] chunk(String type, byte[] data, boolean dataAndCrcOnly) throws IOException {
        CRC32 crc = new CRC32();
        // PNG's CRC covers the type name and the data but not the length. Here it covers the type
        // even when the type is not written, so the palette resource carries the CRC that a full
        // PLTE chunk with the same data would have.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        if(!dataAndCrcOnly) {
            d.writeInt(data.length);
            d.writeBytes(type);
        }
        d.write(data);
        // The cast keeps the low 32 bits of the CRC, which writeInt stores big-endian.
        d.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    /**
     * The level: unit rows (kind, player, x, y, z, heading), speed, turn rate and power for the
     * player, enemy and ally health percentages and the lives.
     */
    static void level() {
        // Positions are 16.16 map units, so U * 7 / 2 is the centre of cell (3, 3). Heading 51472
        // is 1/8 of BaseCanvas's full turn of 411776, and 257360 is 5/8, the opposite direction.
        // Only the first row has 1 in the player column.
        GameScreen.levelRows = new int[][] {
            {0, 1, U * 7 / 2, U * 7 / 2, 0, 51472},
            {61, 0, U * 5 / 2, U * 7 / 2, 0, 51472},
            {71, 0, 12 * U, 12 * U, 0, 257360},
            {12, 0, 12 * U, U * 7 / 2, 0, 257360},
            {40, 0, U * 13 / 2, U * 19 / 2, 0, 0},
            {41, 0, U * 19 / 2, U * 13 / 2, 0, 0}
        };
        // Player speed 2 units, turn rate Integer.MAX_VALUE and power 30 units.
        GameScreen.levelValues = new int[] {2 * U, Integer.MAX_VALUE, 30 * U};
        // Enemy and ally health at 100 and 100 per cent, then 2 lives.
        GameScreen.levelScale = new int[] {100, 100, 2};
    }

    // The map: 16 x 16 cells of one unit; # is a wall cell, = the rectangle shape.
    static final String[] walls = {
        "################",
        "#..............#",
        "#..............#",
        "#......#.......#",
        "#......#.......#",
        "#..............#",
        "#..........##..#",
        "#..............#",
        "#...##.........#",
        "#..............#",
        "#..........==..#",
        "#..............#",
        "#..............#",
        "#.....#........#",
        "#.....#........#",
        "################"
    };

    /**
     * TileMap.load's format: ground set and frame, three layer counts, the tiles (x, y, set,
     * frame), columns, rows, cell width and height, then the shapes: a mask of the walls and the
     * rectangle.
     */
    static byte[] map() throws IOException {
        // Tiles go to their own buffer because the layer counts written ahead of them are only
        // known once the walls are counted. Tile order must match those counts: patches, then
        // walls, then overhangs.
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tiles);
        // Pairs of cell x and y for the floor patches, frame 2: (3,5), (9,2), (12,8) and (5,12).
        int[] patches = {3, 5, 9, 2, 12, 8, 5, 12};
        for(int i = 0; i < patches.length; i += 2) {
            tile(t, patches[i], patches[i + 1], 2);
        }
        // Counts '#' and '=' cells alike. This map has 60 border cells, 8 inner walls and 2 '='
        // cells, which gives 70.
        int walled = 0;
        byte[] mask = new byte[32];
        for(int y = 0; y < 16; y++) {
            for(int x = 0; x < 16; x++) {
                char c = walls[y].charAt(x);
                if(c != '.') {
                    tile(t, x, y, 1);
                    walled++;
                }
                // Only '#' cells go into the mask; the '=' cells are covered by the rectangle
                // written last.
                if(c == '#') {
                    int cell = x + y * 16;
                    // One bit per cell in row-major order, most significant bit first. Cell (1, 0)
                    // is cell 1: byte 0, bit value 64. Cell (0, 1) is cell 16: byte 2, bit value
                    // 128. The 256 cells fill exactly 32 bytes.
                    mask[cell >> 3] |= 1 << (7 - (cell & 7));
                }
            }
        }
        // Overhangs with frame 3, placed on the inner wall cells (7, 3) and (6, 13), written after
        // the walls as the third layer.
        tile(t, 7, 3, 3);
        tile(t, 6, 13, 3);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Ground set 0, frame 0.
        d.writeByte(0);
        d.writeByte(0);
        // Layer counts: 4 patches, the walled count, then the 2 overhangs.
        d.writeShort(patches.length / 2);
        d.writeShort(walled);
        d.writeShort(2);
        d.write(tiles.toByteArray());
        d.writeShort(16);
        d.writeShort(16);
        // Cell width and height, one unit each in 16.16.
        d.writeInt(U);
        d.writeInt(U);
        d.writeByte(2);
        d.writeByte(1);
        d.write(mask);
        d.writeByte(2);
        // 11, 10, 2, 1 matches the '=' cells: column 11, row 10, two cells wide and one high.
        d.writeShort(11);
        d.writeShort(10);
        d.writeShort(2);
        d.writeShort(1);
        return b.toByteArray();
    }

    // A map tile at the centre of cell (x, y), in map pixels (GameScreen.screenXOf, screenYOf).
    static void tile(DataOutputStream t, int x, int y, int frame) throws IOException {
        // Maps the cell centre (x + 0.5, y + 0.5) to 16 pixels per unit along x + y and 8 along y
        // - x. Cell (0, 0) gives (16, 0), and cell (1, 0) gives (32, -8).
        t.writeShort((2 * x + 2 * y + 2) * 8);
        t.writeShort((y - x) * 8);
        // Set 0, the map set, then the given frame.
        t.writeByte(0);
        t.writeByte(frame);
    }

    /**
     * A format-0 MIDI file of a few notes; 105, the level's tune, is the longest.
     */
    static byte[] midi(int id) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int notes = id == 105 ? 16 : 3;
        // Delta 0, then a program change on channel 0 to instrument id % 8; id 101 gets instrument
        // 5.
        track.write(new byte[] {0, (byte) 0xC0, (byte) (id % 8)});
        for(int i = 0; i < notes; i++) {
            // Notes fall in 48..71. For id 101 the first is 48 + 707 % 24 = 59, and each next note
            // steps 5 further, modulo 24.
            int note = 48 + (id * 7 + i * 5) % 24;
            // Note on with velocity 96 at delta 0, then note off with velocity 0 after 48 ticks,
            // an eighth note at 96 ticks per quarter. Every event carries its own status byte.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 96, 48, (byte) 0x80, (byte) note, 0});
        }
        // End-of-track meta event, which closes a MIDI track.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        // Header length 6, format 0, one track, 96 ticks per quarter note.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        // The track length comes from the finished buffer, so changing the events above needs no
        // change here.
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return b.toByteArray();
    }

    /**
     * Each resource is the file out/id: a 4-byte big-endian length, then the bytes.
     * FileOutputStream replaces any existing file.
     */
    static void write(int id, byte[] payload) throws IOException {
        DataOutputStream d = new DataOutputStream(new FileOutputStream(out + "/" + id));
        d.writeInt(payload.length);
        d.write(payload);
        d.close();
    }
}
