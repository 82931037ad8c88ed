/*
 * Supplies the shared math and input layer for the game canvas: 16.16 fixed-point, angle and
 * vector helpers, a quadratic solver, key state and sprite-set drawing. setDirection, setVector
 * and canReach return their results through static fields, so callers must read them right after
 * the call, before another call overwrites them. Key callbacks fill the held and tapped lists
 * under the object's lock, and aim angles read those lists relative to viewAngle. Drawing takes
 * two steps: fillSprite computes a frame's box into an int array, then drawFrameData clips to it
 * and draws the set image that loadSpriteSet loaded lazily.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas's base: 16.16 fixed-point and vector helpers, key state and the sprite sets.
 * Angles are 16.16 radians, a full turn is 411776.
 */
public abstract class BaseCanvas extends Canvas {

    /**
     * Outputs of setDirection (vecX, vecY) and setVector (vecAngle, vecLength).
     */
    public static int vecX;
    public static int vecY;
    public static int vecAngle;
    public static int vecLength;
    /**
     * Roots from canReach, in 16.16.
     */
    public static int largerRoot;
    public static int smallerRoot;
    private static final Random random = new Random();
    /**
     * Per sprite set: image id, palette id (-1 for none), then six ints a frame: x, y, w, h,
     * anchor x, anchor y.
     */
    public static int[][] spriteSets = new int[30][];
    /**
     * One image per set: null until loadSpriteSet runs, and null again after unloadSpriteSet.
     */
    private static Image[] setImages = new Image[30];
    // Number keys in screen order from right, turning clockwise one 1/8 turn each.
    private static final int[] aimKeys = {
            KEY_NUM6, KEY_NUM9, KEY_NUM8, KEY_NUM7, KEY_NUM4, KEY_NUM1, KEY_NUM2, KEY_NUM3
        };

    /**
     * The view's rotation: the screen axes are the world's diagonals.
     */
    public int viewAngle = 51472;
    /**
     * Sorted key codes that are down now. keyReleased removes codes only from held, so a press
     * shorter than a tick still shows in tapped.
     */
    private IntSortedList held = new IntSortedList();
    IntSortedList tapped = new IntSortedList();

    public static void setDirection(int angle, int length) {
        // Converts the angle to radians by 2π / 411776, then rounds by adding 0.5 and flooring.
        // Angle 102944, a quarter turn, with length U gives vecX 0 and vecY 65536.
        double a = wrapAngle(angle) * (2 * Math.PI / 411776);
        vecX = (int) Math.floor(length * Math.cos(a) + 0.5);
        vecY = (int) Math.floor(length * Math.sin(a) + 0.5);
    }

    public static void setVector(int dx, int dy) {
        vecAngle = vectorAngle(dx, dy);
        vecLength = distance(dx, dy);
    }

    /**
     * CLDC has no atan: the argument is halved twice (atan z = 2 atan(z / (1 + sqrt(1 + z*z))))
     * and the series then needs four terms.
     */
    public static int vectorAngle(int dx, int dy) {
        // Works on absolute values in the first quadrant, then mirrors the result into place.
        double x = Math.abs((double) dx);
        double y = Math.abs((double) dy);
        if(x == 0 && y == 0) {
            return 0;
        }
        // Takes the smaller component over the larger, so z ≤ 1 and the angle lies in 0..π/4.
        double z = x >= y ? y / x : x / y;
        for(int i = 0; i < 2; i++) {
            // Each pass halves the angle. After two passes z ≤ tan(π/16), about 0.2, where the
            // short series is close.
            z = z / (1 + Math.sqrt(1 + z * z));
        }
        double z2 = z * z;
        // Nested form of z − z³/3 + z⁵/5 − z⁷/7, multiplied by 4 to undo the two halvings. dx = dy
        // gives z = 1, then a = π/4, and finally 51472.
        double a = 4 * z * (1 - z2 * (1.0 / 3 - z2 * (1.0 / 5 - z2 / 7)));
        // Mirrors the angle: across π/4 when |dy| > |dx|, into the left half for negative dx, and
        // below the axis for negative dy.
        if(x < y) {
            a = Math.PI / 2 - a;
        }
        if(dx < 0) {
            a = Math.PI - a;
        }
        if(dy < 0) {
            a = -a;
        }
        // Converts radians back to 411776 per turn, rounds, then wraps, so -π/2 comes out as
        // 308832.
        return wrapAngle((int) Math.floor(a * (411776 / (2 * Math.PI)) + 0.5));
    }

    public static int distance(int dx, int dy) {
        // Squares in long so that int components cannot overflow. The root is truncated toward
        // zero.
        return (int) Math.sqrt((long) dx * dx + (long) dy * dy);
    }

    public static int wrapAngle(int a) {
        return wrapIndex(a, 411776);
    }

    public static int signedAngle(int a) {
        a = wrapAngle(a);
        // The result lies in -205887..205888; for example, 300000 becomes -111776.
        return a > 205888 ? a - 411776 : a;
    }

    public static int angleDiff(int a, int b) {
        return signedAngle(a - b);
    }

    /**
     * Whether the angle lies on the arc that runs from lo up to hi.
     */
    public static boolean inRange(int angle, int lo, int hi) {
        // Both offsets are measured forward from lo, so the arc may cross 0. With lo 400000, hi
        // 10000 and angle 0, the test is 11776 ≤ 21776, which is true.
        return wrapAngle(angle - lo) <= wrapAngle(hi - lo);
    }

    public static int mulFix(int a, int b) {
        // Multiplies in long, then shifts back: mulFix(98304, 131072) is 196608, that is 1.5 × 2 =
        // 3.0.
        return (int) (((long) a * b) >> 16);
    }

    public static int divFix(int a, int b) {
        // a is widened before the shift so its high bits survive. b of 0 throws
        // ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static int fixToInt(int f) {
        return f >> 16;
    }

    public static int wrapIndex(int i, int n) {
        // Maps any i into 0..n-1 for positive n: wrapIndex(-1, 8) is 7.
        return ((i % n) + n) % n;
    }

    public static int cellIndex(int v, int size) {
        int q = v / size;
        // Floor division. Plain / truncates, so -1 / 65536 is 0, but this returns -1.
        return (v % size != 0 && v < 0) ? q - 1 : q;
    }

    public static int lerp(int a, int b, int t0, int t1, int t) {
        // An empty interval returns a and avoids dividing by zero. A t outside t0..t1
        // extrapolates, since nothing clamps it.
        if(t1 == t0) {
            return a;
        }
        // long keeps b - a and t - t0 from overflowing before they are multiplied.
        return (int) (a + ((long) b - a) * ((long) t - t0) / ((long) t1 - t0));
    }

    /**
     * Solves a*t*t + b*t + c = 0 in 16.16; the roots go to largerRoot and smallerRoot.
     */
    public static boolean canReach(int a, int b, int c) {
        double qa = a / 65536.0;
        double qb = b / 65536.0;
        double qc = c / 65536.0;
        if(qa == 0) {
            if(qb == 0) {
                return false;
            }
            // With a of 0, b*t + c = 0 has one root, stored in both fields. With b also 0 there is
            // no root.
            largerRoot = smallerRoot = (int) (-qc / qb * 65536);
            return true;
        }
        // A negative discriminant returns false and leaves both root fields unchanged.
        double d = qb * qb - 4 * qa * qc;
        if(d < 0) {
            return false;
        }
        // Max and min are taken because a negative a reverses the order of the two formulas.
        double r1 = (-qb + Math.sqrt(d)) / (2 * qa);
        double r2 = (-qb - Math.sqrt(d)) / (2 * qa);
        largerRoot = (int) (Math.max(r1, r2) * 65536);
        smallerRoot = (int) (Math.min(r1, r2) * 65536);
        return true;
    }

    /**
     * Three-component vectors. out may be a or b, since each element is read before it is written.
     */
    public static void add(int[] out, int[] a, int[] b) {
        for(int i = 0; i < 3; i++) {
            out[i] = a[i] + b[i];
        }
    }

    public static void sub(int[] out, int[] a, int[] b) {
        for(int i = 0; i < 3; i++) {
            out[i] = a[i] - b[i];
        }
    }

    /**
     * Boxes are minX, minY, maxX, maxY; bounds grows to cover box.
     */
    public static void expandBounds(int[] bounds, int[] box) {
        bounds[0] = Math.min(bounds[0], box[0]);
        bounds[1] = Math.min(bounds[1], box[1]);
        bounds[2] = Math.max(bounds[2], box[2]);
        bounds[3] = Math.max(bounds[3], box[3]);
    }

    /**
     * whole + part/base as 16.16: pack(2, 2, 10) is 2.2.
     */
    public static int pack(int whole, int part, int base) {
        // pack(2, 2, 10) is 131072 + 13107 = 144179, with the fraction truncated.
        return (whole << 16) + (part << 16) / base;
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * data is what fillSprite wrote: the box, then set and frame in data[4].
     */
    public static void drawFrameData(Graphics g, int[] data) {
        int set = data[4] >> 8;
        // The low byte of data[4] is the frame and the rest is the set; o points at that frame's x
        // in the set's row.
        int o = 2 + (data[4] & 255) * 6;
        g.setClip(data[0], data[1], data[2] - data[0], data[3] - data[1]);
        if(setImages[set] != null) {
            // The clip limits drawing to the frame's box, and the image is shifted so the frame's
            // source x and y land at the box's top-left. Nothing is drawn if the set's image is
            // not loaded.
            g.drawImage(setImages[set], data[0] - spriteSets[set][o], data[1] - spriteSets[set][o + 1], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean keyHeld(int code) {
        return held.indexOf(code) != -1;
    }

    /**
     * Pressed since the last game tick.
     */
    public final boolean keyTapped(int code) {
        return tapped.indexOf(code) != -1;
    }

    protected final synchronized void keyPressed(int code) {
        held.addSorted(code);
        tapped.addSorted(code);
    }

    protected final synchronized void keyReleased(int code) {
        held.remove(code);
    }

    public final int heldAimAngle() {
        return aimAngle(held);
    }

    public final int tappedAimAngle() {
        return aimAngle(tapped);
    }

    // The heading of the first number key in keys, Integer.MIN_VALUE for none.
    private int aimAngle(IntSortedList keys) {
        // Index i in aimKeys gives viewAngle plus i eighths of a turn. The first match in array
        // order wins, so with 6 and 9 both held, 6 decides. Key 9 alone, with the default
        // viewAngle, gives 102944.
        for(int i = 0; i < 8; i++) {
            if(keys.indexOf(aimKeys[i]) != -1) {
                return wrapAngle(viewAngle + i * 51472);
            }
        }
        return Integer.MIN_VALUE;
    }

    public final void loadSpriteSet(int set) {
        // Loads each set once. The spec's image id and palette id go to
        // AppResources.loadPatchedImage, and sets without a spec are skipped.
        if(setImages[set] == null && spriteSets[set] != null) {
            setImages[set] = AppResources.loadPatchedImage(spriteSets[set][0], spriteSets[set][1]);
        }
    }

    public final void unloadSpriteSet(int set) {
        setImages[set] = null;
    }

    /**
     * out[0..3] is the frame's box with its anchor at (x, y + z), out[4] names set and frame.
     */
    public final void fillSprite(int set, int frame, int x, int y, int z, int[] out) {
        int[] s = spriteSets[set];
        int o = 2 + frame * 6;
        // Subtracts the anchor so that it lands at (x, y + z). For example, anchor (6, 13) drawn
        // at x 100, y 50, z 0 starts the box at (94, 37).
        out[0] = x - s[o + 4];
        out[1] = y + z - s[o + 5];
        out[2] = out[0] + s[o + 2];
        out[3] = out[1] + s[o + 3];
        // The set goes above the frame byte, the format that drawFrameData splits again, so frame
        // numbers must stay below 256.
        out[4] = (set << 8) | frame;
    }

    public final short spriteHeight(int set, int frame) {
        // Offset 3 within a frame's six ints is its height; tileWidthOf reads offset 2, the width.
        return (short) spriteSets[set][2 + frame * 6 + 3];
    }

    public final short tileWidthOf(int set, int frame) {
        return (short) spriteSets[set][2 + frame * 6 + 2];
    }

    /**
     * Empties both key lists under the same lock as the key callbacks.
     */
    public final synchronized void clearState() {
        held.clear();
        tapped.clear();
    }

}
