/**
 * Screen and rule constants.
 */
public final class Layout {

    // The loading bar, in pixels.
    public static final int barWidth = 200;
    /**
     * Thickness of the loading bar, in the same pixels as barWidth.
     */
    public static final int barHeight = 6;
    // Each this much bonus gives one more life.
    public static final int bonusPerLife = 100;

}
