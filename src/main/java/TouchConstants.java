// Touch device graphic data: paths, source rects, and frame definitions
public interface TouchConstants {

    /**
     * Fixed graphic tables for one touch-effect image; interface fields are implicitly public,
     * static and final, though array contents stay writable.
     */
    static String[] touchEffectPaths = {
        "/touch_effect.png",
    };

    /**
     * Rectangles stack vertically: each y plus height gives the next y, e.g. 21 + 102 = 123.
     */
    static int[][] touchEffectRects = {
        {9, 21, 118, 102},
        {9, 123, 118, 103},
        {9, 226, 118, 105},
        {9, 331, 118, 105},
    };

    static int[][][] touchEffectFrames = {
        {{0, -55, -52}},
        {{1, -55, -52}},
        {{2, -55, -55}},
        {{3, -55, -52}},
    };

    static int[][][] touchEffectSlots = new int[0][0][0];
}
