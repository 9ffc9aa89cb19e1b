/*
 * Fixed-point angle math and collision checks for moving walkers, held in static fields of the
 * game canvas. The angle helpers count 4096 units per full turn. sin reads a quarter-wave table,
 * atan2 reads an octant table, and normalizeAngle wraps angles. The collision helpers test a
 * walker's square box against layers, a 5×6 tile grid, a boss rectangle, grouped blocks, queued
 * effects and one-way or sloped tiles. They share static scratch arrays (sampleX, sampleY,
 * offsets, hitFlags, projection), and each call overwrites them. A caller must read one check's
 * results before starting the next, and calls must not interleave.
 */
import javax.microedition.lcdui.Canvas;

public class GameState extends Canvas implements Runnable, LifecycleListener {
    static int levelIndex;
    static int difficulty = 0;
    /**
     * Up to four layers tested by layerMask; bit i of its result stands for layers[i].
     */
    static Actor[] layers = new Actor[4];
    static boolean ready = false;
    static int unitWidth = 0;
    static boolean tilesReady = false;
    static long startTime;
    static Walker[] walkers;
    static Walker[] effects;
    static int effectCount;
    static boolean dirty;
    static byte phase;
    static byte subPhase;
    static boolean storeReady = true;
    static long lastTickTime = 0L;
    static long frameTime = 0L;
    static int tileShift = 16;

    // Sine table for a quarter turn, used by sin and cos.
    static short[] charWidths;
    /**
     * Read as unsigned bytes by atan2 and doubled, so each entry spans 0..510 angle units within
     * one octant.
     */
    public static byte[] arcTable;

    // Set when a one-way block lets the walker through.
    static boolean oneWayPassed = false;
    /**
     * Corner bits shared as an output: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right.
     * overlapsTile and sampleHits rewrite it, and effectHits clears it for each effect it scans.
     */
    static int hitFlags;
    static int slotsUsed;
    /**
     * Per corner (same order as the hit bits), the params[0] of the last effect found there, or
     * -1.
     */
    static int[] effectSlots = { 0, 0, 0, 0 };
    static int blockCount;
    /**
     * Per corner, the blocks index of the last block found there, or -1.
     */
    static int[] blockSlots = { 0, 0, 0, 0 };
    static int collideCount;
    /**
     * Indexed like effects, so effectCount may not exceed 10.
     */
    static boolean[] nearbyFlags = new boolean[10];
    static boolean bossAreaHit;
    /**
     * Indexed y*6+x over the 5×6 grid in collectTileHits, so it needs at least 30 entries.
     */
    static boolean[] tileHits = null;
    static boolean[] specialTileHits = null;
    static int[] tileSlots = { 0, 0, 0, 0 };
    static int[] sampleTiles = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * The 3×3 sample grid, index y*3+x. sampleHits leaves these in tile units rather than world
     * units.
     */
    static int[] sampleX = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static int[] sampleY = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Sample points checked for the top-left, top-right, bottom-left and bottom-right hit flags.
    static byte[] leftSampleIdx = { 0, 1, 3, 3 };
    static byte[] topSampleIdx = { 2, 1, 5, 5 };
    static byte[] rightSampleIdx = { 6, 7, 3, 3 };
    static byte[] bottomSampleIdx = { 8, 5, 7, 7 };

    /**
     * Column and row offsets of the sample grid: a fixed 256 inset, then halfSize and diameter,
     * set on each call.
     */
    static int[] offsets = { 256, 0, 0 };
    /**
     * Output of projectPoint: the point on the line nearest to p.
     */
    static int[] projection = new int[3];
    static Effect[] effectQueue;
    static int effectCount3;
    static Block[] blocks;
    static Effect[] blockGroups = null;
    static Effect[][] tileRows = null;
    static int bossX;
    static boolean bossAreaActive;

    // size of arcTable buffer
    private static final int ARC_TABLE_SIZE = 512;
    /**
     * Angle units: 4096 is a full turn, 2048 a half turn and 1024 a quarter turn.
     */
    private static final int _2PI_FIXED = 4096;
    private static final int _PI_FIXED = 2048;


    /**
     * Bit-by-bit integer square root that returns floor(sqrt(n)). Each pass tries adding 2^i to
     * root; (root+2^i)^2 - root^2 equals (2*root + 2^i) << i. For n=10: i=1 gives tmp=4, so root=2
     * and n=6; i=0 gives tmp=5, so root=3 and n=1; result 3.
     */
    public static final int isqrt( int n )
    {
        int root = 0;

        int i = 15;
        int r2 = 1 << i;

    do {

        int tmp = root + root + r2;

        tmp <<= i;

        if ( n >= tmp ) {
            root += r2;

            n -= tmp;
        }

        r2 >>= 1;
    } while ( --i >= 0 );

        return root;
    }

   /**
    * Shifts the angle back by a quarter turn (1024 units) before the sine lookup.
    */
   public static final int cos(int angle)
    { return sin(angle - (_PI_FIXED >> 1)); }


    public static final int sin(int angle)
    {
        // Masking with 4095 wraps any int, negatives included, into 0..4095 before the quadrant
        // choice.
        angle &= _2PI_FIXED-1;

        if ( angle < 0 ) angle += _2PI_FIXED;

        // Each quadrant mirrors or negates the 0..1024 table, so charWidths needs 1025 entries.
        if ( angle <= (_PI_FIXED >> 1) )   return charWidths[angle];

        if ( angle <= _PI_FIXED )          return -charWidths[_PI_FIXED - angle];

        if ( angle <= (_PI_FIXED + (_PI_FIXED >> 1)) ) return -charWidths[angle - _PI_FIXED];

        if ( angle <= _2PI_FIXED ) return charWidths[_2PI_FIXED - angle];

        return 0;
    }
    /**
     * Returns an angle in 0..4096 units. When |x| >= |y| the table index is |y|*512/|x|; otherwise
     * the ratio is inverted and reflected about the nearest quarter turn. For x=100, y=50 the
     * index is 256 and the result is arcTable[256]*2. x=0 gives 1024 for y >= 0 and 3072
     * otherwise.
     */
    public final static int atan2(int x, int y)
    {
        if ( x == 0 )
            return (y >= 0 ? (_PI_FIXED/2) : (3*_PI_FIXED/2));

        if ( x > 0 )
        {
            if ( y >= 0 )
            {
                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);

                    return (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_PI_FIXED/2) - (((arcTable[i]&0xFF)) << 1);
                }
            }
            else /* (y < 0) */
            {
                y = -y;

                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);

                    return _2PI_FIXED - (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_PI_FIXED + (_PI_FIXED/2)) + (((arcTable[i]&0xFF)) << 1);
                }
            }
        }
        else /* (x < 0) */
        {
            x = -x;

            if ( y >= 0 )
            {
                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);

                    return _PI_FIXED - (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_PI_FIXED/2) + (((arcTable[i]&0xFF)) << 1);
                }
            }
            else /* (y < 0) */
            {
                y = -y;

                if ( x >= y )
                {
                    int i = (y*ARC_TABLE_SIZE / x);
                    return _PI_FIXED + (((arcTable[i]&0xFF)) << 1);
                }
                else
                {
                    int i = (x*ARC_TABLE_SIZE / y);

                    return (_2PI_FIXED - (_PI_FIXED/2)) - (((arcTable[i]&0xFF)) << 1);
                }
            }
        }
    }

   /**
    * Adds or subtracts whole turns until the magnitude is at most a half turn; 3000 becomes -1096
    * and -2049 becomes 2047.
    */
   private static final int normalizeAngle(int angle)
    {
        while ( (angle < 0 ? -angle : angle) > _PI_FIXED )
            angle += (-1)*(angle < 0 ? -1 : 1)*_2PI_FIXED;

        return angle;

    }

    // Adds two angles and returns the sum minimised in range -PI..PI
    static final int addAngle(int a1, int a2)
    { return normalizeAngle(a1 + a2); }

    // Subtracts two angles and returns the difference minimised in range -PI..PI
    static final int subtractAngle(int a1, int a2)
    { return normalizeAngle(a1 - a2); }

    // Returns the angle distance between two angles
    static final int angleDistance(int a1, int a2)
    {
        // The result keeps its sign, so angleDistance(0, 100) is -100.
        int a = normalizeAngle(a1 - a2);

        if (a > _PI_FIXED) a = _2PI_FIXED - a;

        return a;
    }


    // Return true if the two rectangles intersect.
    static final boolean rectsOverlap(int x1a, int y1a, int w1, int h1,
                                      int x2a, int y2a, int w2, int h2)
    {
        // Overlap is the larger start not passing the smaller end on both axes. Because the test
        // is strict, rectangles that only share an edge count as overlapping: (0,0,10,10) and
        // (10,0,5,5) returns true.
        if ( (x1a < x2a ? x2a : x1a) >
        (x1a+w1 < x2a+w2 ? x1a+w1 : x2a+w2) )
    return false;
    if ( (y1a < y2a ? y2a : y1a) >
        (y1a+h1 < y2a+h2 ? y1a+h1 : y2a+h2) )
      return false;
    return true;
  }


 // Returns a bit per layer the walker overlaps while moving towards it.
 private final static int layerMask(Walker lj) {
    // Dead walkers and walkers without a collider never report a layer.
    if ((lj.collider == null) || lj.dead) return 0;

    int result = 0;

    int dir = lj.velY;

    for (int i = 0; i < 4; i++) {
      if (layers[i] == null) continue;

      // Layers 0 and 1 count only when velY <= 0 if their isPlayer is set, else only when velY >=
      // 0. Layers 2 and 3 count only when velY <= 0; velY 0 passes every test.
      if (!(i < 2 ? (layers[i].isPlayer ? dir <= 0 : dir >= 0) : dir <= 0))
                continue;

      if (lj.overlaps(layers[i]))
        result |= (1 << i);
    }

    return result;
  }
    /**
     * Returns the OR of corner bits from the boss rectangle and the normal grid tiles the walker
     * overlaps. Returns 0 when tileHits is null.
     */
    private final static int collectTileHits(Walker lj) {
        int m = 0;
    int c = -1;


        if (tileHits == null) return 0;

        bossAreaHit = false;


    // The boss rectangle is 5120 wide, centred on bossX, starting at y 14592.
    if (bossAreaActive && overlapsTile(lj, bossX - 2560, 14592, 5120, 5120)) {

        m |= hitFlags;
        bossAreaHit = true;
    }


    for (int y = 0; y < 5; y++) {

        for (int x = 0; x < 6; x++) {
            c++;
            // Every cell is cleared first, so tileHits afterwards marks exactly this call's
            // overlaps.
            tileHits[c] = false;

            if (tileRows[y][x] == null) continue;

            if (overlapsTile(lj, tileRows[y][x].posX, tileRows[y][x].posY, 5120, 2560)) {
                // Tiles with params[2] == 2 only set specialTileHits, which this method never
                // clears, and add no corner bits.
                if (tileRows[y][x].params[2] == 2) specialTileHits[c] = true;
                else m |= hitFlags;

                tileHits[c] = true;
            }
        }
    }
        return m;
    }

    // Marks the walkers that collide with the given one.
    private final static void updateNearby(Walker lj, int j, int jj) {
    // Parameters j and jj are not read. collideCount counts the marked entries.
    int c = -1;

    collideCount = 0;
        // With no effects, nearbyFlags keeps its previous contents.
        if (effectCount <= 0) return;

        // A kind-2 walker sits in effects at targetIndex. Its own slot and lower slots are cleared
        // without testing, and its partner is counted without a collision test. Only later entries
        // are tested for collision.
        if (lj.kind == 2) {
            nearbyFlags[lj.targetIndex] = false;

            for (int i = 0; i < lj.targetIndex; i++) {
                nearbyFlags[i] = false;
            }

            if (lj.partnerIndex >= 0) {

                collideCount++;
                nearbyFlags[lj.partnerIndex] = true;
            }

            for (int i = lj.targetIndex + 1; i < effectCount; i++) {
                nearbyFlags[i] = false;

                if (lj.collidesWith(effects[i])) {
                    nearbyFlags[i] = true;
                    collideCount++;

                }
            }
        } else {

                for (int i = 0; i < effectCount; i++) {
                    nearbyFlags[i] = false;

                    if (lj.collidesWith(effects[i])) {
                        nearbyFlags[i] = true;
                        collideCount++;
                    }
                }
        }
  }



    // Checks the walker's sample points against the blocks of every group.
    // 0 - top-left, 1 - top-right, 2 - bottom-left, 3 - bottom-right
    private final static int blockHits(Walker lj, int j, int jj) {
        // Returns 0 with every slot at -1 when blockGroups is null.
        int c = -1;
        blockCount = 0;

        for (int i = 0; i < 4; i++) {
            blockSlots[i] = -1;
        }

        if (blockGroups == null) return blockCount;

        offsets[1] = lj.halfSize;
        offsets[2] = lj.diameter;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                c++;
                sampleX[c] = j + offsets[x];
                sampleY[c] = jj + offsets[y];
            }
        }

        // The four corner samples are replaced by midpoints of their two edge neighbours, which
        // pulls them inward diagonally. With j=0, halfSize=512, diameter=1024, sample 0 moves from
        // 256 to (512+256)>>1 = 384 on both axes.
        sampleX[0] = (sampleX[1] + sampleX[3]) >> 1;
        sampleY[0] = (sampleY[1] + sampleY[3]) >> 1;

        sampleX[2] = (sampleX[1] + sampleX[5]) >> 1;
        sampleY[2] = (sampleY[1] + sampleY[5]) >> 1;

        sampleX[6] = (sampleX[3] + sampleX[7]) >> 1;
        sampleY[6] = (sampleY[3] + sampleY[7]) >> 1;

        sampleX[8] = (sampleX[5] + sampleX[7]) >> 1;
        sampleY[8] = (sampleY[5] + sampleY[7]) >> 1;

        byte i0 = 0;
        byte i1 = 0;
        byte i2 = 0;
        byte i3 = 0;
        int i;

        for (int ii = 0; ii < blockGroups.length; ii++) {

            if (blockGroups[ii] == null) continue;
            if (blockGroups[ii].ids == null) continue;

            for (int k = 0; k < blockGroups[ii].ids.length; k++) {
                // Negative ids and empty blocks entries are skipped, so groups may contain gaps.
                if (blockGroups[ii].ids[k] < 0) continue;
                if (blocks[blockGroups[ii].ids[k]] == null) continue;

                i = blockGroups[ii].ids[k];

                // A cheap square overlap test runs before the four point loops.
                if (!blocks[i].overlapsSquare(j, jj, lj.diameter))
                    continue;

                // Each corner group checks up to four samples (a corner, two edge midpoints, the
                // last repeated) and stops at the first one inside the block. A later block
                // overwrites the slot.
                for (int x = 0; x < 4; x++) {
                    i0 = leftSampleIdx[x];
                    if (blocks[i].containsPoint(sampleX[i0], sampleY[i0])) {
                        blockSlots[0] = i;
                        blockCount |= 8;
                        break;
                    }
                }

                for (int x = 0; x < 4; x++) {
                    i1 = topSampleIdx[x];
                    if (blocks[i].containsPoint(sampleX[i1], sampleY[i1])) {
                        blockSlots[1] = i;
                        blockCount |= 4;
                        break;
                    }
                }

                for (int x = 0; x < 4; x++) {
                    i2 = rightSampleIdx[x];
                    if (blocks[i].containsPoint(sampleX[i2], sampleY[i2])) {
                        blockSlots[2] = i;
                        blockCount |= 2;
                        break;
                    }
                }

                for (int x = 0; x < 4; x++) {
                    i3 = bottomSampleIdx[x];
                    if (blocks[i].containsPoint(sampleX[i3], sampleY[i3])) {
                        blockSlots[3] = i;
                        blockCount |= 1;
                        break;
                    }
                }
            }
        }

        return blockCount;
    }

    // 0 - top-left, 1 - top-right, 2 - bottom-left, 3 - bottom-right
    private final static int effectHits(Walker lj, int j, int jj) {
        int c = -1;
        int cc = -1;
        slotsUsed = 0;

        for (int i = 0; i < 4; i++) {
            effectSlots[i] = -1;
        }

        // With an empty queue the slots stay -1 and 0 is returned.
        if (effectCount3 <= 0) return slotsUsed;

        offsets[1] = lj.halfSize;
        offsets[2] = lj.diameter;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                cc++;
                sampleX[cc] = j + offsets[x];
                sampleY[cc] = jj + offsets[y];
            }
        }

        sampleX[0] = (sampleX[1] + sampleX[3]) >> 1;
        sampleY[0] = (sampleY[1] + sampleY[3]) >> 1;

        sampleX[2] = (sampleX[1] + sampleX[5]) >> 1;
        sampleY[2] = (sampleY[1] + sampleY[5]) >> 1;

        sampleX[6] = (sampleX[3] + sampleX[7]) >> 1;
        sampleY[6] = (sampleY[3] + sampleY[7]) >> 1;

        sampleX[8] = (sampleX[5] + sampleX[7]) >> 1;
        sampleY[8] = (sampleY[5] + sampleY[7]) >> 1;

        byte i0 = 0;
        byte i1 = 0;
        byte i2 = 0;
        byte i3 = 0;

        for (int i = 0; i < effectCount3; i++) {

            hitFlags = 0;
            if (!effectQueue[i].overlapsSquare(j, jj, lj.diameter))
                continue;

            int bID = effectQueue[i].params[0];

           for (int x  = 0; x < 4; x++) {
                i0 = leftSampleIdx[x];
                if (effectQueue[i].containsPoint(sampleX[i0], sampleY[i0])) {
                   effectSlots[0] = bID;
                    slotsUsed |= 8;
                    break;
                }
           }

            for (int x  = 0; x < 4; x++) {
                i1 = topSampleIdx[x];
                if (effectQueue[i].containsPoint(sampleX[i1], sampleY[i1])) {
                    effectSlots[1] = bID;
                    slotsUsed |= 4;
                    break;
                }
            }

            for (int x  = 0; x < 4; x++) {
                i2 = rightSampleIdx[x];
                if (effectQueue[i].containsPoint(sampleX[i2], sampleY[i2])) {
                    effectSlots[2] = bID;
                    slotsUsed |= 2;
                    break;
                }
            }

            for (int x  = 0; x < 4; x++) {
                i3 = bottomSampleIdx[x];
                if (effectQueue[i].containsPoint(sampleX[i3], sampleY[i3])) {
                    effectSlots[3] = bID;
                    slotsUsed |= 1;
                    break;
                }
            }
        }

        return slotsUsed;
    }


    /**
     * Tests the nine samples against tile ids from al, using 1792 world units per tile. Sets
     * hitFlags and tileSlots, and returns hitFlags.
     */
    private final static int sampleHits (Walker lj, int j, int jj, short[][] al) {

        int c = -1;
        int cc = -1;
        hitFlags = 0;

        offsets[1] = lj.halfSize;
        offsets[2] = lj.diameter;

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                cc++;
                sampleX[cc] = j + offsets[x];
                sampleY[cc] = jj + offsets[y];
            }
        }

        sampleX[0] = (sampleX[1] + sampleX[3]) >> 1;
        sampleY[0] = (sampleY[1] + sampleY[3]) >> 1;

        sampleX[2] = (sampleX[1] + sampleX[5]) >> 1;
        sampleY[2] = (sampleY[1] + sampleY[5]) >> 1;

        sampleX[6] = (sampleX[3] + sampleX[7]) >> 1;
        sampleY[6] = (sampleY[3] + sampleY[7]) >> 1;

        sampleX[8] = (sampleX[5] + sampleX[7]) >> 1;
        sampleY[8] = (sampleY[5] + sampleY[7]) >> 1;

        boolean c2 = false;

        for (int i = 0; i < 9; i++) {
            // sample points are turned into tile coordinates
            sampleX[i] /= 1792;
            sampleY[i] /= 1792;

            // sampleTiles keeps the tile id for each sample point; negative means empty.
            sampleTiles[i] = tileAt(sampleX[i], sampleY[i], al);

            int id = sampleTiles[i];

            // one-way and sloped blocks may let the walker through
            if (id >= 0 && 4 <= blocks[id].shape[0] && blocks[id].shape[0] <= 9
                    && checkBlock(lj, j + lj.halfSize, jj + lj.halfSize, lj.halfSize, id) == 0) {
                sampleTiles[i] = -1;
            }

            if (sampleTiles[i] >= 0) c2 = true;
        }

        // When every sample is empty, tileSlots keeps its old values.
        if (!c2) return hitFlags;

        for (int i = 0; i < 4; i++) {
            c = leftSampleIdx[i];

            // The slot is assigned before the test, so a corner with no solid sample is left
            // holding its last checked id, a negative value.
            if ((tileSlots[0] = sampleTiles[c]) >= 0) {
                hitFlags = 8;
                break;
            }
        }

        for (int i = 0; i < 4; i++) {
            c = topSampleIdx[i];
            if ((tileSlots[1] = sampleTiles[c]) >= 0) {
                hitFlags |= 4;
                break;
            }
        }

        for (int i = 0; i < 4; i++) {
            c = rightSampleIdx[i];
            if ((tileSlots[2] = sampleTiles[c]) >= 0) {
                hitFlags |= 2;
                break;
            }
        }

        for (int i = 0; i < 4; i++) {
            c = bottomSampleIdx[i];
            if ((tileSlots[3] = sampleTiles[c]) >= 0) {
                hitFlags |= 1;
                break;
            }
        }

        return hitFlags;
    }

// Returns 0 when the walker may pass the block, 1 when the block stays solid
// and 2 when the walker touches the block's slope.
    private final static int checkBlock (Walker lj, int j, int jj, int j2, int id) {
        int x, y, w, h, x1, y1, x2, y2;


        Block block = blocks[id];

        // Block coordinates are in tiles; multiplying by 1792 converts them to world units.
        x = block.x * 1792;
        y = block.y * 1792;
        w = block.width * 1792;
        h = block.height * 1792;

        switch (block.shape[0]) {
            case 4:
                // Shape 4 lets the walker through only while velY < 0, shape 5 only while velY >
                // 0. oneWayPassed is only ever set true here.
                if (lj.velY < 0) {
                    oneWayPassed = true;
                    return 0;
                }
                return 1;

            case 5:
                if (lj.velY > 0) {
                    oneWayPassed = true;
                    return 0;
                }
                return 1;

            // Shapes 6 to 9 pick the diagonal from (x1,y1) to (x2,y2): 6 top-left to bottom-right,
            // 7 top-right to bottom-left, 8 bottom-right to top-left, 9 bottom-left to top-right.
            case 6: {
                x1 = x;
                y1 = y;

                int cornerX = x;
                int cornerY = y + h;

                x2 = x + w;
                y2 = y + h;

                break;
            }

            case 7: {
                x1 = x + w;
                y1 = y;

                int cornerX = x + w;
                int cornerY = y + h;

                x2 = x;
                y2 = y + h;

                break;
            }

            case 8: {
                x1 = x + w;
                y1 = y + h;

                int cornerX = x + w;
                int cornerY = y;

                x2 = x;
                y2 = y;

                break;
            }

            case 9: {
                x1 = x;
                y1 = y + h;

                int cornerX = x;
                int cornerY = y;

                x2 = x + w;
                y2 = y;

                break;
            }

            default: return 1;
        }

        // hit is cleared on every slope check and set only on contact, so it reflects the latest
        // call.
        block.hit = false;

        if (block.overlapsAt(id, j, jj)) {
            // Coordinates and the radius are both divided by 256 before projecting, so the
            // comparison uses one scale. A radius of 512 gives a contact threshold below 3.
            int distance = projectPoint(x1 >> 8, y1 >> 8, 0, x2 >> 8, y2 >> 8, 0, j >> 8, jj >> 8, 0);

           if (Math.abs(distance) < (j2 >> 8) + 1) {
                block.hit = true;
               return 2;
           }
            return 0;
        }
        return 1;
   }

  // Distance from point p to the line through a and b; the projected point is left in projection.
  public final static int projectPoint(int ax, int ay, int az, int bx, int by, int bz, int px, int py, int pz) {
      int dx = bx - ax;
      int dy = by - ay;
      int dz = bz - az;
      int mag = 0;

      // mag is the integer length of b - a; the projection divides by its square.
      mag = isqrt(((dx*dx) + (dy*dy) + (dz*dz)));

      long t = (long)((px - ax) * (bx - ax) + (py - ay) * (by - ay) + (pz - az) * (bz - az)) / (mag * mag);

      projection[0] = (int) (ax + (t * (bx-ax)));
      projection[1] = (int) (ay + (t * (by-ay)));
      projection[2] = (int) (az + (t * (bz-az)));

      dx = px - projection[0];
      dy = py - projection[1];
      dz = pz - projection[2];

      // Returned as the integer length of p minus the projected point.
      return isqrt(dx*dx + dy*dy + dz*dz);
  }

  // Sets hitFlags to the walker's corners that lie inside the rectangle.
  private final static boolean overlapsTile(Walker lj, int j, int jj, int j2, int j3) {
    int xl;
    int yt;
    int xr;
    int yb;

    hitFlags = 0;
      // posX and posY are the walker centre, so its box runs from centre minus halfSize over
      // diameter units.
      xl = lj.posX - lj.halfSize;
      yt = lj.posY - lj.halfSize;
      xr = xl + lj.diameter;
      yb = yt + lj.diameter;


      // The pre-test shrinks the rectangle by one unit on every side, so merely touching an edge
      // is not an overlap.
      if (rectsOverlap(xl, yt, lj.diameter, lj.diameter, j + 1, jj + 1, j2 - 2, j3 - 2) == false) return false;

      // The corner tests use the unshrunk rectangle, edges inclusive. For rectangle
      // (0,0,5120,2560) and a walker box at 5000,100 with diameter 512, the top-left (8) and
      // bottom-left (2) corners lie inside, so hitFlags is 10.
      hitFlags = (xl >= j && xl <= j + j2 && yt >= jj && yt <= jj + j3) ? 8 : 0;
      hitFlags |= (xr >= j && xr <= j + j2 && yt >= jj && yt <= jj + j3) ? 4 : 0;
      hitFlags |= (xl >= j && xl <= j + j2 && yb >= jj && yb <= jj + j3) ? 2 : 0;
      hitFlags |= (xr >= j && xr <= j + j2 && yb >= jj && yb <= jj + j3) ? 1 : 0;

    // A walker that overlaps but has no corner inside, such as one wider than the rectangle,
    // returns false.
    if (hitFlags == 0) return false;


    return true;
  }

}
