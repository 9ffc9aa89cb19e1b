/*
 * Loads a packed binary resource of image pieces ("modules"), frames that place modules or nested
 * frames at offsets with flip bits, and animations that list frames with durations and offsets. It
 * also decodes palette-indexed pixel data into ARGB images and draws modules, frames, animation
 * frames and text through one static Graphics. loadData must run before anything else. Drawing
 * passes from drawAnimFrame to drawFrameModules and drawFrameModule, which recurses into nested
 * frames, and ends in drawModuleClipped. Text treats frame 0 as the character set: a character
 * code picks a part of frame 0 and that part's module is the glyph. Measuring reuses the drawing
 * path with boundsMode set to 1, so module rectangles are collected instead of painted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Font
{
    // **************************************************
    // DRAWING
    static Graphics graphics;
    /**
     * Maps the 3 flag bits (1 horizontal flip, 2 vertical flip, 4 rotate) to the MIDP Sprite
     * transform codes that drawRegion takes, so flags 1 becomes 2 (TRANS_MIRROR) and flags 3
     * becomes 3 (TRANS_ROT180).
     */
    static final int[] transformOrder = { 0, 2, 1, 3, 5, 7, 4, 6 };
    /**
     * When true, drawModuleClipped stores each module it decodes in imageCache, so later draws
     * reuse the Image; when false, every draw decodes the module again and paints it with drawRGB.
     */
    public boolean cacheImages = false;

    // **************************************************
    // TEXT
    // size of a text string in pixels (after measureText() call)
    static int textWidth, textHeight;
    // text wrapping parameters
    static byte[] charMap;
    /**
     * Extra pixels added after each glyph, though not after spaces, by wrapText, measureText and
     * drawTextFlags.
     */
    static byte charSpacing = 0;
    /**
     * Extra pixels between text lines, added to the height of module 0 to give the line step.
     */
    private byte lineSpacing = 0;
    /**
     * Shared result buffer of wrapText: entry 0 is the line count, then each line has a pair of
     * end byte index and pixel width, so line k ends at [1+2k] and its width is at [2+2k]. With
     * 100 entries there is room for 49 lines.
     */
    static short[] lineBreaks = new short[100];
    /**
     * Byte range that measureText and drawTextFlags read, with -1 meaning the start or end of the
     * array; drawLinesWithLimit sets the range for each wrapped line and resets it to -1
     * afterwards.
     */
    static int wrapStart = -1;
    static int wrapEnd = -1;
    /**
     * Palette that palette code 0xFF in the text returns to, and that is restored after a text
     * draw.
     */
    int savedPalette;
    /**
     * Read by drawTextFlags as "called while output was already active": only then does it back up
     * and restore the palette itself. drawLinesWithLimit clears it before each line, so palette
     * switches carry over from one wrapped line to the next and are undone once at the end.
     */
    boolean outputActive;

    // **************************************************
    // FONT DATA
    // n modules; each one is a chunk of memory (byte array), placed in pixelData[] after concatenating all of them 
    int moduleCount;
    /**
     * Per-module size; callers mask with 0xFF, and modules with zero width or height are never
     * drawn.
     */
    short[] moduleWidths;
    short[] moduleHeights;
    /**
     * When non-null, buildImages skips every module whose entry is 0.
     */
    byte[] moduleVisible;
    // module placement used when constructing characters from modules + offsets
    byte[] frameModuleCounts;
    short[] frameModuleStarts;
    /**
     * Low 8 bits of the id each part refers to; bits 0xC0 of moduleFlags, shifted left by 2, add
     * bits 8 and 9, so index 5 with flags 0x40 gives id 0x100 | 5 = 261.
     */
    byte[] moduleIndex;
    /**
     * Signed per-part offsets in pixels. For text, offsetX[0] also acts as the font-wide gap after
     * every glyph and space.
     */
    byte[] offsetX, offsetY;
    /**
     * The low nibble is XORed into the caller's flags, so a flipped part inside a flipped frame
     * draws unflipped.
     */
    byte[] moduleFlags; // transform bits, 0x10 = nested frame, 0xC0 = index high bits
    // frames: module count per frame and module references
    byte[] animFrameCounts;
    short[] animFrameStarts;
    byte[] animFrameIds;
    byte[] animFrameDurations;
    byte[] animFrameOffsetX;
    byte[] animFrameOffsetY;
    byte[] animFrameFlags;
    // **************************************************
    // IMAGE DATA
    int imageFlags;
    /**
     * One ARGB array per palette; 21 slots are allocated and only the first paletteCount are
     * filled.
     */
    int[][] palettes;
    int paletteCount, paletteSize;
    /**
     * Selects the palette that decodeImage uses and the imageCache row that is looked up; text
     * palette codes and setPalette change it.
     */
    private int currentPalette;
    /**
     * Set when any palette entry is not fully opaque; used as the alpha argument for cached images
     * and for drawRGB.
     */
    boolean hasTransparency;
    // encoding of this chunk
    short pixelFormat;
    /**
     * For format 0x64F0 only: indexMask picks the palette index from the low bits of a byte, and
     * indexShift moves the run length down from the high bits.
     */
    int indexMask, indexShift;
    /**
     * Encoded pixels of all modules back to back; dataOffsets[m] is where module m starts. Once
     * freePixelData nulls them, decodeImage returns null and only modules already cached can still
     * be drawn.
     */
    byte[] pixelData;
    int[] dataOffsets;
    // scratch buffer for frame bounds
    static int[] boundsBuffer = new int[4];
    /**
     * Indexed [palette][module]; a row can be shared with another palette by buildImages.
     */
    Image[][] imageCache;
    /**
     * 1 makes drawModuleClipped extend the bounds fields and return without drawing; 0 draws
     * normally.
     */
    static int boundsMode = 0;
    static int boundsLeft, boundsTop, boundsRight, boundsBottom;

	final void loadData(byte[] d, int ofs)
	{
        // Every count and 16-bit field below is little-endian with the low byte first, so bytes
        // 0x2C 0x01 read as 300; ofs only moves forward, so the blocks must appear in exactly this
        // order.
        int x;
        //
		ofs++; // SKIP MAGIC#
		// **************************************************
		// READ MODULES
		moduleCount = (d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8);
		if (moduleCount > 0) {
			moduleWidths = new short[moduleCount];
			moduleHeights = new short[moduleCount];
			// All widths come first and then all heights; they are not interleaved.
			for (int m = 0; m < moduleCount; m++) {
				x = (d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8);
				moduleWidths[m] = (short) x;
			}
			for (int m = 0; m < moduleCount; m++) {
				x = (d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8);
				moduleHeights[m] = (short) x;
			}
		}

		// **************************************************
		// READ CHARACTEROFFSETS (modules placement)
		int idLen = (d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8);
		// Part data is stored column by column: idLen module indices, then idLen x offsets, idLen
		// y offsets and idLen flag bytes.
		if (idLen > 0) {
			moduleIndex = new byte[idLen];
			offsetX = new byte[idLen];
			offsetY = new byte[idLen];
			moduleFlags = new byte[idLen];
			System.arraycopy(d, ofs, moduleIndex, 0, idLen);
			ofs += idLen;
			System.arraycopy(d, ofs, offsetX, 0, idLen);
			ofs += idLen;
			System.arraycopy(d, ofs, offsetY, 0, idLen);
			ofs += idLen;
			System.arraycopy(d, ofs, moduleFlags, 0, idLen);
			ofs += idLen;
		}

		// **************************************************
		// READ CHARACTERS
		// character module counts
		int frameCount = (d[ofs++] & 0xFF)
				+ ((d[ofs++] & 0xFF) << 8);
		if (frameCount > 0) {
			frameModuleCounts = new byte[frameCount];
			frameModuleStarts = new short[frameCount];
			System.arraycopy(d, ofs, frameModuleCounts, 0, frameCount);
			ofs += frameCount;
			// unpack character info
			short sum = 0;
			// Prefix sums turn counts into start indices, so counts 3, 2, 4 give starts 0, 3, 5.
			for (int k = 0; k < frameCount; k++) {
				frameModuleStarts[k] = sum;
				sum += (frameModuleCounts[k] & 0xFF);
			}
		}

		// characters
		idLen = (d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8);
		// Animation entries use the same column layout: ids, durations, x offsets, y offsets,
		// flags.
		if (idLen > 0) {
			animFrameIds = new byte[idLen];
			animFrameDurations = new byte[idLen];
			animFrameOffsetX = new byte[idLen];
			animFrameOffsetY = new byte[idLen];
			animFrameFlags = new byte[idLen];
			System.arraycopy(d, ofs, animFrameIds, 0, idLen);
			ofs += idLen;
			System.arraycopy(d, ofs, animFrameDurations, 0, idLen);
			ofs += idLen;
			System.arraycopy(d, ofs, animFrameOffsetX, 0, idLen);
			ofs += idLen;
			System.arraycopy(d, ofs, animFrameOffsetY, 0, idLen);
			ofs += idLen;
			System.arraycopy(d, ofs, animFrameFlags, 0, idLen);
			ofs += idLen;
		}

		// **************************************************
		// READ TEXT
		// character widths
		idLen = (d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8);
		// Despite the heading above, this block fills the per-animation entry counts and their
		// prefix-sum starts, which drawAnimFrame and getModuleOffset index by animation.
		if (idLen > 0) {
			animFrameCounts = new byte[idLen];
			animFrameStarts = new short[idLen];
			System.arraycopy(d, ofs, animFrameCounts, 0, idLen);
			ofs += idLen;
			// unpack character info
			short sum = 0;
			for (int k = 0; k < idLen; k++) {
				animFrameStarts[k] = sum;
				sum += (animFrameCounts[k] & 0xFF);
			}
		}

		// **************************************************
		// READ IMAGES (palette + pixel data)
		if (moduleCount <= 0) {
			System.out.println("WARNING: sprite with num modules = "
					+ moduleCount);
			System.gc();
			return;
		}

		// MAGIC
		short magic = (short) ((d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8));

		// IMAGE FLAGS
		imageFlags = (d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8) + ((d[ofs++] & 0xFF) << 16)
				+ ((d[ofs++] & 0xFF) << 24);
		// When this bit is clear no palette or pixels are read, and drawModuleClipped then paints
		// nothing.
		if ((imageFlags & 0x01000000) != 0) { // HAS PIXEL DATA?
			// PALETTE TYPE
			short palMagic = (short) ((d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8));
			// PALETTE COUNT
			paletteCount = (d[ofs++] & 0xFF);
			// PALETTE SIZE
			paletteSize = (d[ofs++] & 0xFF);
			// One byte cannot hold 256, so a stored size of 0 stands for 256.
			if (paletteSize == 0)
				paletteSize = 256;
			// PALETTE ARRAY
			palettes = new int [21][];
			int color;
			for (int p = 0; p < paletteCount; p++) {
				palettes[p] = new int[paletteSize];
				// Each 4-bit channel is widened to 8 bits by repeating the nibble, with alpha in
				// the top nibble: 0xF80C becomes 0xFF8800CC.
				if (palMagic == 0x4444) {
					for (int c = 0; c < paletteSize; c++) {
						color = (d[ofs++] & 0xFF)
								+ ((d[ofs++] & 0xFF) << 8);
						if ((color & 0xF000) != 0xF000)
							hasTransparency = true;
						palettes[p][c] = (color & 0xF000) << 16 | (color & 0xF000) << 12
								| (color & 0xF00) << 12 | (color & 0xF00) << 8
								| (color & 0xF0) << 8 | (color & 0xF0) << 4
								| (color & 0xF) << 4 | (color & 0xF);
					}
				} else if (palMagic == 0x6505) {
					// Colors are 5-6-5 bits widened by shifting with full alpha, so 0x07E0 becomes
					// 0xFF00FC00; the key color 0xF81F becomes fully transparent. Any other
					// palette type leaves the array zero-filled, which means transparent black.
					for (int c = 0; c < paletteSize; c++) {
						color = (d[ofs++] & 0xFF)
								+ ((d[ofs++] & 0xFF) << 8);
						int alpha = 255 << 24;
						if (color == 0xF81F) // magic alpha color
						{
							alpha = 0; // transparent
							hasTransparency = true;
						}
						palettes[p][c] = alpha | ((color & 0xF800) << 8)
								| ((color & 0x07E0) << 5)
								| ((color & 0x001F) << 3);
					}
				}
			}

			// PIXELFORMAT
			pixelFormat = (short) ((d[ofs++] & 0xFF) + ((d[ofs++] & 0xFF) << 8));
			// Counts the bits needed for index paletteSize - 1. A size of 16 loops 4 times, giving
			// mask 15 and shift 4, so each byte holds a 4-bit index and a 4-bit run. A size of 256
			// gives shift 8, which leaves no run bits.
			if (pixelFormat == 0x64F0) {
				int indexRange = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;
				while (indexRange != 0) {
					indexRange >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}

			// PIXELS
			if (moduleCount > 0) {
				dataOffsets = new int[moduleCount];
				// BUILD PIXELDATA ARRAY
				int dataLen = 0;
				// First pass walks only the length prefixes to size pixelData and record each
				// module's start; the second pass copies the bytes. Lengths 10 and 6 give offsets
				// 0 and 10 and 16 bytes in total.
				int pos = ofs;
				for (int m = 0; m < moduleCount; m++) {
					// length
					int len = (d[pos++] & 0xFF)
							+ ((d[pos++] & 0xFF) << 8);
					dataOffsets[m] = dataLen;
					pos += len;
					dataLen += len;
				}
				// fill pixeldata array
				pixelData = new byte[dataLen];
				for (int m = 0; m < moduleCount; m++) {
					// length
					int len = (d[ofs++] & 0xFF)
							+ ((d[ofs++] & 0xFF) << 8);
					System.arraycopy(d, ofs, pixelData, dataOffsets[m],
							len);
					ofs += len;
				}
			}
		}

		// CLEANUP
		System.gc();
	}

    /**
     * Builds every module for palette n; last = -1 means up to the final module and masterPal = -1
     * forces a real decode.
     */
    final void buildPaletteImages( int n ) { buildModuleImages( n, 0, -1, -1 ); }
    /**
     * Runs the build once for each palette; with masterPal >= 0 every palette's row takes the
     * Image objects of masterPal instead of decoding its own.
     */
    final void buildAllPaletteImages( int first, int last, int masterPal ) { for ( int i = 0; i < paletteCount; i ++ ) buildModuleImages( i, first, last, masterPal ); }
    final void buildModuleImages( int pal, int first, int last, int masterPal ) { buildImages( pal, first, last, masterPal, null ); }
    /**
     * last is an inclusive module index; -1 means the last module.
     */
    private final void buildImages( int pal, int start, int last, int masterPal, byte[] alphaData ) 
	{
		// Fills imageCache[pal] for modules start to last. It switches currentPalette to pal so
		// that decodeImage reads that palette, then puts the caller's palette back.
		if ( moduleCount == 0 )
			return;
		
		if ( last == -1 )
			last = moduleCount - 1;

		if ( imageCache == null )
			imageCache = new Image [ paletteCount ] [];
			
        // has pixel data?
        if ( ( imageFlags & 0x01000000) != 0 )
        {
            if ( imageCache[ pal ] == null )
                imageCache[ pal ] = new Image [ moduleCount ];			
			// Copies references only, so both rows share the same Images; masterPal's row must
			// already exist.
			if ( masterPal >= 0 ) 
			{
				for ( int i = start; i <= last; i ++ )
					imageCache[ pal ][ i ] = imageCache[ masterPal ][ i ];
			}
			else
			{
				// Saved so that building for another palette does not change the palette that
				// later draws use.
				int lastPal = currentPalette;
				//
				int[] argbData = null;

				// DECODE AND CACHE
				int totalPixelsAllocated = 0;
				int totalBytesAllocated = 0;
				// make room
				currentPalette = pal;
				System.gc();
				long freeMemory = Runtime.getRuntime().freeMemory();

				for ( int j = start; j <= last; j ++ )
				{
					if ( moduleVisible != null )
					{
                        if ( moduleVisible[ j ] == 0 ) {
							continue;
                        }
					}
					// CHECK MODULE SIZE 
					int w = moduleWidths[ j ] & 0xFF;
					int h = moduleHeights[ j ] & 0xFF;
					if ( w > 0 && h > 0 )
					{
						// DECODE THIS IMAGE 
						int[] rgbData = decodeImage(j, 0);

						if (rgbData != null) {
                            // alphaData holds one alpha byte per pixel for all modules back to
                            // back. Module j's alpha starts after the w*h of every earlier module,
                            // so earlier modules of 4x4 and 2x3 give offset 22. Each byte replaces
                            // the top 8 bits of a pixel.
                            if ( alphaData != null ) 
							{
								int o = 0, m = 0, n = 0;
								argbData = rgbData;
								// rebuild image with alpha
								// get alpha offset
								for ( int k = 0; k < j; k++)
									o += (moduleWidths[ k ] & 0xFF) * (moduleHeights[ k ] & 0xFF);
								// add alpha
								m = n + o;
								while (n < w * h) {
									argbData[n] = (argbData[n] & 0xFFFFFF)
											| (alphaData[m] << 24);
									m++;
									n++;
								}
								rgbData = argbData;
							}
							// DETECT IF IMAGE HAS ALPHA CHANNEL
                            int px = w * h;
							// Stops at the first pixel whose alpha is not 0xFF; the Image is
							// created with alpha processing only if such a pixel exists.
							boolean alpha = false;
							int m = 0;
							while (m < px) {
								if ((rgbData[m] & 0xFF000000) != 0xFF000000) {
									alpha = true;
									break;
								}
								m++;
							}

							totalPixelsAllocated += px;
							totalBytesAllocated += px * 2;
                            
							Image newImage = Image.createRGBImage(rgbData, w, h, alpha);
							rgbData = null;
							imageCache[ pal ][ j ] = newImage;
						}
					}
				}
			
                // Restores the palette saved before the build.
                System.gc();
				currentPalette = lastPal;
			}
		}
		System.gc();
	}

    /**
     * After this, modules that are not cached print "DecodeImage() FAILED !" and are skipped when
     * drawn.
     */
    final void freePixelData()
	{
		pixelData = null;
		dataOffsets = null;
		System.gc();
	}

    /**
     * The first argument selects an animation through animFrameStarts, and index is the entry
     * within it; the byte is read as 0 to 255.
     */
    final int getFrameDuration( int frame, int index ) { return animFrameDurations[ animFrameStarts[ frame ] + index ] & 0xFF; }
    final int getAnimFrameCount(int frame ) { return animFrameCounts[ frame ] & 0xFF; }
	private final int getFrameModuleCount( int frame) { return frameModuleCounts[ frame ] & 0xFF; }
	final int getModuleWidth( int module) { return moduleWidths[ module ]; }
    /**
     * Measures with a dry-run draw at the origin with no flags. A frame with no drawable module
     * leaves the sentinels in place, so the width comes out as -(50 << 20).
     */
    final int getFrameWidth( int fr) { measureFrame( boundsBuffer, fr, 0, 0, 0 ); return boundsBuffer[ 2 ] - boundsBuffer[ 0 ]; }    
    final int getFrameHeight( int frame) { measureFrame( boundsBuffer, frame, 0, 0, 0 ); return boundsBuffer[ 3 ] - boundsBuffer[ 1 ]; }
    private final int getOffsetX( int fr, int off ) { return ( int ) offsetX[ frameModuleStarts[ fr ] + off ]; }
    private final int getOffsetY( int fr, int off ) { return ( int ) offsetY[ frameModuleStarts[ fr ] + off ]; }
    /**
     * Rebuilds the part's 10-bit id in the same way as drawFrameModule and compares it with
     * moduleId.
     */
    private final boolean hasModuleId( int frame, int part, int moduleId ) { part = frameModuleStarts[ frame ] + part; int flags = ( int ) moduleFlags[ part ] & 0xFF; return ( ( ( int ) moduleIndex[ part ] & 0x00FF ) | ( ( flags & 0xC0 ) << 2 ) ) == moduleId; }

    // result[ 0/1 ]: x/y offset
	final boolean getModuleOffset( int[] result, int anim, int animFrame, int part, int x, int y, int flags, int excludedFrame, int moduleId )
    {
    	// init result
		result[ 0 ] = result[ 1 ] = 0;
    
        // Writes into result where one part of an animation entry sits relative to the animation
        // origin: the entry offset plus the part offset, each negated on a flipped axis. Unlike
        // drawFrameModule, this neither swaps axes for bit 4 nor subtracts the module size on a
        // flip. It returns false, with only the entry offset in result, when the frame equals
        // excludedFrame or when the part's id differs from moduleId; a moduleId of -1 skips that
        // check.
        int entry = animFrameStarts[ anim ] + animFrame;
        int frameId = ( int ) animFrameIds[ entry ] & 0xFF;
        // Bits 0xC0 of the entry flags give bits 8 and 9 of the frame id, as in drawAnimFrame.
        frameId |= ( ( animFrameFlags[ entry ] & 0xC0 ) << 2 );
        //
		if ( ( flags & 4 ) != 0 )
		{
			if ( ( flags & 1 ) != 0 )
				result[ 0 ] -= ( int ) animFrameOffsetX[ entry ];
			else
				result[ 0 ] += ( int ) animFrameOffsetX[ entry ];

			if ( ( flags & 2 ) != 0 )
				result[ 1 ] -= ( int ) animFrameOffsetY[ entry ];
			else
				result[ 1 ] += ( int ) animFrameOffsetY[ entry ];
		}
		else
		{
			if ( ( flags & 1 ) != 0 )
				result[ 0 ] -= ( int ) animFrameOffsetX[ entry ];
			else
				result[ 0 ] += ( int ) animFrameOffsetX[ entry ];

			if ( ( flags & 2 ) != 0 )
				result[ 1 ] -= ( int ) animFrameOffsetY[ entry ];
			else
				result[ 1 ] += ( int ) animFrameOffsetY[ entry ];
		}
        
        // Nested flips combine by XOR, as in drawFrameModule.
        flags ^= animFrameFlags[ entry ] & 0xF;
        // This check comes after the entry offset is added, so result still holds that offset when
        // false is returned.
        if ( frameId == excludedFrame )
         	return false;
 
        if ( moduleId != -1 ) {
			if ( !hasModuleId( frameId, part, moduleId )) {
				return false;
            }
		}

		if ( ( flags & 1 ) != 0)
			result[ 0 ] -= getOffsetX( frameId, part );
		else
			result[ 0 ] += getOffsetX( frameId, part );

		if ((flags & 2) != 0)
			result[ 1 ] -= getOffsetY( frameId, part );
		else
			result[ 1 ] += getOffsetY( frameId,part );
      
        return true;
    }

	/**
	 * Starts left and top at a large positive value and right and bottom at a large negative one,
	 * so the first module replaces all four. boundsMode 1 sends every module, nested frames
	 * included, to the bounds branch of drawModuleClipped, which never touches graphics. region
	 * receives left, top, right and bottom.
	 */
	final void measureFrame(int[] region, int frame, int x, int y, int flags) 
	{
		boundsLeft = boundsTop = (25 << 20);
		boundsRight = boundsBottom = -(25 << 20);
		boundsMode = 1;
		drawFrameModules(frame, x, y, flags);
		boundsMode = 0;
		region[0] = boundsLeft;
		region[1] = boundsTop;
		region[2] = boundsRight;
		region[3] = boundsBottom;
	}

	static final void setGraphics(Graphics g) 
	{
        // Static, so one Graphics is shared by every instance; each public draw method sets it
        // before drawing.
        graphics = g;
	}

    static final Graphics getGraphics() { return graphics; }

    final void drawString( Graphics g,  String s, int x, int y, int anchor)
    {
        setGraphics(g);
        drawUtf8String(s, x, y, anchor);
    }

    final void drawBytes( Graphics g,  byte[] data, int x, int y, int anchor)
    {
        setGraphics(g);
        drawText(data, x, y, anchor);
    }

    final void drawWrapped(Graphics g, byte[] data, short[] off, int x, int y, int start, int count, int anchor)
    {
        setGraphics(g);
        drawLines(data, off, x, y, start, count, anchor);
    }

    final void drawFrame( Graphics g, int anim, int frame, int x, int y, int flags, int reserved, int option)
    {
        setGraphics(g);
        drawAnimFrame(anim, frame, x, y, flags);
    }

    final void drawFrameAt( Graphics g, int frame, int x, int y, int flags)
    {
        setGraphics(g);
        drawFrameModules(frame, x, y, flags);
    }

    final void drawModuleAt(Graphics g, int module, int x, int y, int flags)
    {
        setGraphics(g);
        drawModule(module, x, y, flags);
    }

    /**
     * Resolves an animation entry to its frame id and shifts the position by the entry offset,
     * negated on flipped axes. The entry's flip nibble is XORed into the flags, so a flipped entry
     * inside a flipped draw cancels out; both branches of bit 4 apply the same rules.
     */
    private final void drawAnimFrame( int anim, int frame, int x, int y, int flags) 
    {
		int off = animFrameStarts[ anim ] + frame;
		int frameId = animFrameIds[ off ] & 0xFF;
		frameId |= ( ( ( int ) animFrameFlags[ off ] & 0xC0 ) << 2 );
		//
		int xx, yy;
		if ( ( flags & 4 ) != 0 )
		{
			if ( ( flags & 1 ) != 0 )
				xx = x - ( int ) animFrameOffsetX[ off ];
			else
				xx = x + ( int ) animFrameOffsetX[ off ];

			if ( ( flags & 2 ) != 0 )
				yy = y - ( int ) animFrameOffsetY[ off ];
			else
				yy = y + ( int ) animFrameOffsetY[ off ];
		}
		else
		{
			if ( ( flags & 1 ) != 0 )
				xx = x - ( int ) animFrameOffsetX[ off ];
			else
				xx = x + ( int ) animFrameOffsetX[ off ];

			if ( ( flags & 2 ) != 0 )
				yy = y - ( int ) animFrameOffsetY[ off ];
			else
				yy = y + ( int ) animFrameOffsetY[ off ];
		}

		drawFrameModules( frameId, xx, yy, flags ^ ( ( int ) animFrameFlags[ off ] & 0xF ) );
    }

    /**
     * Draws the parts in stored order, so later parts paint over earlier ones.
     */
    final void drawFrameModules( int frame, int x, int y, int flags)
	{
		int count = frameModuleCounts[frame] & 0xFF;
		for (int m = 0; m < count; m++) {
			drawFrameModule(frame, m, x, y, flags);
		}
	}

    /**
     * Positions one part and draws it. For a plain module under a horizontal flip the part is
     * mirrored about x: with offset 3, width 10 and x 100, the unflipped module covers 103 to 113
     * and the flipped one covers 87 to 97. Nested frames (bit 0x10) only have their offset
     * negated, since they mirror their own parts. Under bit 4, offsets swap axes and the
     * cross-axis size is subtracted.
     */
    private final void drawFrameModule( int frameIndex, int partIndex, int x, int y, int flags)
	{
		int part = frameModuleStarts[frameIndex] + partIndex;
		int partFlags = moduleFlags[part] & 0xFF;
		int moduleId = moduleIndex[part] & 0xFF;
		moduleId |= ( ( partFlags & 0xC0 ) << 2 );
		//
		int xx, yy;
		if ((flags & 4) != 0) {
			// rotated: x offset applies to y, y offset applies to x
			if ((partFlags & 0x10) != 0) {
				if ((flags & 1) != 0)
					yy = y - ((int) offsetX[part]);
				else
					yy = y + ((int) offsetX[part]);
				if ((flags & 2) != 0)
					xx = x - ((int) offsetY[part]);
				else
					xx = x + ((int) offsetY[part]);
			} else {
				if ((flags & 1) != 0)
					yy = y - ((int) offsetX[part] + (moduleWidths[moduleId] & 0xFF));
				else
					yy = y + ((int) offsetX[part]);

				if ((flags & 2) != 0)
					xx = x - ((int) offsetY[part] + (moduleHeights[moduleId] & 0xFF));
				else
					xx = x + ((int) offsetY[part]);
			}
		} else {
			if ((partFlags & 0x10) != 0) {
				if ((flags & 1) != 0)
					xx = x - ((int) offsetX[part]);
				else
					xx = x + ((int) offsetX[part]);
				if ((flags & 2) != 0)
					yy = y - ((int) offsetY[part]);
				else
					yy = y + ((int) offsetY[part]);
			} else {
				if ((flags & 1) != 0)
					xx = x - ((int) offsetX[part] + (moduleWidths[moduleId] & 0xFF));
				else
					xx = x + ((int) offsetX[part]);

				if ((flags & 2) != 0)
					yy = y - ((int) offsetY[part] + (moduleHeights[moduleId] & 0xFF));
				else
					yy = y + ((int) offsetY[part]);
			}
		}

		// A nested frame id goes back into drawFrameModules, so nesting can go to any depth; the
		// part's flip nibble is XORed into the flags before the next level.
		if ((partFlags & 0x10) != 0)
			drawFrameModules(moduleId, xx, yy, flags ^ (partFlags & 0xF));
		else
			drawModule(moduleId, xx, yy, flags ^ (partFlags & 0xF));
	}

    private final void drawModule( int moduleId, int x, int y, int flags)
    {
		// -1 for both sizes means the module is drawn at its own size.
		drawModuleClipped( moduleId, x, y, flags, -1, -1);
    }

	/**
	 * Draws one module at x, y with flip and rotate bits, or records its rectangle when boundsMode
	 * is 1. mw and mh ask for a different output size.
	 */
	private final void drawModuleClipped( int mId, int x, int y, int flags, int mw, int mh)
    {
		int w = moduleWidths[mId] & 0xFF;
		int h = moduleHeights[mId] & 0xFF;
		if ( w > 0 && h > 0 )
		{
			// bounds mode
			if ( boundsMode == 1 )
			{
				// Bounds use the given top-left corner; under bit 4 width and height swap, so a
				// 10x4 module adds 4 to the right and 10 to the bottom.
				if ( x < boundsLeft )
					boundsLeft = x;
				if ( y < boundsTop )
					boundsTop = y;
				if ( ( flags & 4 ) != 0 )
				{
					if ( x + h > boundsRight )
						boundsRight = x + h;
					if ( y + w > boundsBottom )
						boundsBottom = y + w;
				}
				else
				{
					if ( x + w > boundsRight )
						boundsRight = x + w;
					if ( y + h > boundsBottom )
						boundsBottom = y + h;
				}
				return;
			}
        
	        // Modules that lie fully outside the clip rectangle are skipped before any decoding.
	        int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
            // don't draw if the module can't be visible
			if ( !( x + w >= clipX && y + h >= clipY && x < clipX + clipWidth && y < clipY
					+ clipHeight ) )
				return;
			Image im = null;

			// **********************************
			// IMAGES BUILT FROM PIXEL DATA
			if ( ( imageFlags & 0x01000000) != 0 )
            {
				// Cache lookup for the current palette; a miss falls through to decoding.
				if ( imageCache != null && imageCache[ currentPalette ] != null)
					im = imageCache[ currentPalette ][ mId ];
				//
				if (im == null)// decode image
				{
					int[] rgbData = decodeImage( mId, flags);
					if ( rgbData == null)
					{
						System.out.println( "DecodeImage() FAILED !" );
						return;
					}
					// DRAW & CACHE
					else
					{
						// Caches the module in its stored orientation, so the same Image serves
						// every flip; the transform is applied by drawRegion when drawing. When a
						// target size is given, the scaled image is what gets stored.
						if ( cacheImages )
						{
							if ( imageCache == null )
								imageCache = new Image[ paletteCount ][];
							if ( imageCache[ currentPalette ] == null )
								imageCache[ currentPalette ] = new Image[ moduleCount ];

							Image cachedImage = Image.createRGBImage( rgbData, w, h, hasTransparency);

							if ( mw != -1 && mh != 1 )
							{
								cachedImage = GameState.scaleImage( cachedImage, mw, mh);
								w = mw;
								h = mh;
							}

							imageCache[ currentPalette ][ mId ] = cachedImage;

							// DRAW THIS IMAGE DIRECTLY WITHOUT TRANSFORMS
							if ( ( flags & 0x7 ) == 0 )
								graphics.drawImage( cachedImage, x, y, 0);
							else
							{
								// With flags 1, transformOrder[1] gives 2, so drawRegion mirrors
								// horizontally.
								graphics.drawRegion( cachedImage, 0, 0, w, h, transformOrder[ flags & 0x7 ], x, y, 0);
							}
						// DON'T CACHE, DRAW RGB
						}
						else
						{
							// Without a cache the flips are done in software on a copy of the
							// pixels, which is then drawn with drawRGB; case 0 uses the decoded
							// array as it is.
							int i_0 = 0;
							int[] temp = new int[ w * h ];
							switch ( flags & 0x7 ) {
							case 0:
								temp = rgbData;
								break;
							// Reverses each row: with w = 3, row 0 reads source indices 2, 1, 0.
							case 1: {
								for (int j = 0; j < h; j++) {
									int k = (j + 1) * w;
									for (int i = 0; i < w; i++) {
										k--;
										temp[i_0++] = rgbData[k];
									}
								}
							}
								break;
							// Copies whole rows from the last one upward, which flips vertically.
							case 2: {
								int j = (h - 1) * w;
								for (int i = 0; i < h; i++) {
									System.arraycopy(rgbData, j, temp, i_0, w);
									j -= w;
									i_0 += w;
								}
							}
								break;
							// Reads the whole array backwards, which gives a 180-degree turn, the
							// same as both flips together.
							case 3: {
								int k = w * h;
								for (int j = 0; j < h; j++) {
									for (int i = 0; i < w; i++) {
										k--;
										temp[i_0++] = rgbData[k];
									}
								}
							}
								break;
							case 4: {
								for (int j = 0; j < h; j++) {
									for (int i = 0; i < w; i++) {
										temp[i_0++] = rgbData[(w - 1 - i) * h + j];
									}
								}
							}
								break;
							case 5: {
								for (int j = 0; j < h; j++) {
									for (int i = 0; i < w; i++) {
										temp[i_0++] = rgbData[(w - 1 - i) * h + (h - 1 - j)];
									}
								}
							}
								break;
							case 6: {
								for (int j = 0; j < h; j++) {
									for (int i = 0; i < w; i++) {
										temp[i_0++] = rgbData[i * h + j];
									}
								}
							}
								break;
							case 7: {
								for (int j = 0; j < h; j++) {
									for (int i = 0; i < w; i++) {
										temp[i_0++] = rgbData[i * h + (h - 1 - j)];
									}
								}
							}
								break;
							}

							if ( mw != -1 && mh != 1 )
							{
								temp = GameState.resampleArgb( temp, w, h, mw, mh);
								w = mw;
								h = mh;
							}
                            // The transparency flag belongs to the whole palette set, not to the
                            // single module.
                            if (hasTransparency)
                            {
                                graphics.drawRGB( temp, 0, w, x, y, w, h, true );
                            }
                            else
                                graphics.drawRGB( temp, 0, w, x, y, w, h, false );
							
							temp = null;
						}
						rgbData = null;
					}
				}
				else
				{
					switch ( boundsMode )
					{
                    // drawing
					case 0:
						// resize if necessary
						if ( mw != -1 && mh != 1 )
						{
							im = GameState.scaleImage( im, mw, mh);
							w = mw;
							h = mh;
						}

						// With no transform bits the image is drawn directly; otherwise drawRegion
						// applies the mapped transform.
						if ( ( flags & 0x7 ) == 0 )
							graphics.drawImage( im, x, y, 0);
						else
						{
							graphics.drawRegion( im, 0, 0, w, h, transformOrder[ flags & 0x7 ], x, y, 0);
						}
						im = null;
						break;				
					}
				}
			}
		}        
    }

    /**
     * Expands one module into a w*h ARGB array using the current palette. It returns null when
     * pixel data has been freed or the palette slot is empty. The 7 spare slots absorb formats
     * that write several pixels per byte: a 3x3 module in format 0x0200 writes 16 entries, which
     * is exactly 9 + 7. An unknown format returns an all-zero buffer.
     */
    private final int[] decodeImage(int moduleId, int flags)
	{
		int w, h;

		if (pixelData == null || dataOffsets == null)
			return null;

		byte[] data = pixelData;
		int dataOffset = dataOffsets[moduleId];
		w = moduleWidths[moduleId] & 0xFF;
		h = moduleHeights[moduleId] & 0xFF;
		int len = w * h;

		// buffer
		int[] argbData = new int[w * h + 7];

		// PALETTE
		int color;
		int[] pal = palettes[currentPalette];
		if (pal == null)
			return null;

		// DECODE PIXELS
		int j, k = 0, m;
		// **********************************************
		// PALETTE INDEX + RUN LENGTH IN ONE BYTE
		// **********************************************
		if (pixelFormat == 0x64F0) {
			// The run length m is the byte's high bits and the loop writes m + 1 pixels: with
			// shift 4, byte 0x35 gives 4 pixels of palette entry 5.
			while (k < len) {
				color = data[dataOffset++] & 0xFF;
				j = pal[color & indexMask];
				m = color >> indexShift;
				while (m-- >= 0) {
					argbData[k++] = j;
				}
			}
		}
		// **********************************************
		// RLE
		// **********************************************
		else if (pixelFormat == 0x27F1) {
			// A byte above 127 starts a run of (byte - 128) pixels, whose palette index is in the
			// next byte, so 0x83 0x07 gives three pixels of entry 7. A lower byte is a single
			// palette index from 0 to 127.
			while (k < len) {
				color = data[dataOffset++] & 0xFF;
				if (color > 127) {
					j = pal[data[dataOffset++] & 0xFF];
					m = color - 128;
					while (m-- > 0) {
						argbData[k++] = j;
					}
				} else {
					color = pal[color];
					argbData[k++] = color;
				}
			}
		}
		// **********************************************
		// HALF 2
		// **********************************************
		else if (pixelFormat == 0x1600) {
			// Two 4-bit indices per byte, high nibble first.
			while (k < len) {
				argbData[k++] = pal[((data[dataOffset] >> 4) & 0xF)];
				argbData[k++] = pal[((data[dataOffset]) & 0xF)];
				dataOffset++;
			}
		}
		// **********************************************
		// HALF 4
		// **********************************************
		else if (pixelFormat == 0x0400) {
			// Four 2-bit indices per byte, from the highest bits down.
			while (k < len) {
				argbData[k++] = pal[((data[dataOffset] >> 6) & 3)];
				argbData[k++] = pal[((data[dataOffset] >> 4) & 3)];
				argbData[k++] = pal[((data[dataOffset] >> 2) & 3)];
				argbData[k++] = pal[((data[dataOffset]) & 3)];
				dataOffset++;
			}
		}
		// **********************************************
		// HALF 8
		// **********************************************
		else if (pixelFormat == 0x0200) {
			// Eight 1-bit indices per byte, from the most significant bit down.
			while (k < len) {
				argbData[k++] = pal[((data[dataOffset] >> 7) & 1)];
				argbData[k++] = pal[((data[dataOffset] >> 6) & 1)];
				argbData[k++] = pal[((data[dataOffset] >> 5) & 1)];
				argbData[k++] = pal[((data[dataOffset] >> 4) & 1)];
				argbData[k++] = pal[((data[dataOffset] >> 3) & 1)];
				argbData[k++] = pal[((data[dataOffset] >> 2) & 1)];
				argbData[k++] = pal[((data[dataOffset] >> 1) & 1)];
				argbData[k++] = pal[((data[dataOffset]) & 1)];
				dataOffset++;
			}
		}
		// **********************************************
		// NO COMPRESSION
		// **********************************************
		else if (pixelFormat == 0x5602) {
			// One palette index byte per pixel.
			while (k < len) {
				color = pal[(data[dataOffset++] & 0xFF)];
				argbData[k++] = color;
			}
		}
		return argbData;
	}

    // **************************************************
    // TEXT
    final int getLineSpacing() { return lineSpacing; }
    final void setLineSpacing(int sp) { lineSpacing = ( byte ) sp; }
    /**
     * Sets the line gap to half the line height: 12 pixels gives 6.
     */
    final void computeLineSpacing() { lineSpacing = ( byte ) ( ( moduleHeights[ 0 ] & 0xFF ) >> 1 ); }
    /**
     * Line height is the height of module 0, the font's reference glyph.
     */
    final int getLineHeight() { return moduleHeights[ 0 ] & 0xFF; }
	/**
	 * Breaks text into lines no wider than w pixels, filling the shared lineBreaks buffer. Widths
	 * are summed in one pass and the last space is remembered; when a line overflows, the loop
	 * rewinds to that space and the next line starts after it. Newlines always end a line, and a
	 * word with no space before it on the line is never split.
	 */
	final short[] wrapText( byte[] data, int w, int masterPal) {
		int len = data.length;
		int tempLen = (len * (moduleWidths[1] & 0xFF)) / w;
		short charWidth = 0, spaceStart = 0, lineLength = 0, entryCount = 1, wordWidth = 0;
		boolean hasSpace = false;
		int newlineCount = 0, k;
		// count end of lines
		for (int i = 0; i < len; i++)
			if (data[i] == 10)
				newlineCount++;
		// measure characters and break lines at spaces
		for (int i = 0; i < len; i++) {
			// Two-byte UTF-8 sequences decode to one code, and the second byte is skipped at the
			// end of the loop.
			int c = decodeChar( data, i);
			// space width
			if (c == 32) {
				// sum widths and track latest space symbol (restore position
				// when too long word is being wrapped)
				lineLength += ((moduleWidths[0] & 0xFF) + offsetX[0]);
				spaceStart = (short) i;
				wordWidth = 0;
				hasSpace = true;
				// A space that overflows the line ends it at the next non-space byte, and the run
				// of spaces is dropped from both lines.
				if (lineLength > w) {
					hasSpace = false;
					// strip spaces if line end
					k = spaceStart;
					while (k >= 0 && (data[k] & 0xFF) == 32) {
						k--;
						lineLength -= ((moduleWidths[0] & 0xFF) + offsetX[0]);
					}
					k = spaceStart;
					// strip word separators if beginning of new line
					while (k < len && (data[k] & 0xFF) == 32) {
						k++;
					}
					// i = k - 1, so the loop's i++ lands on the first non-space byte.
					i = k - 1;
					// record line end and width
					lineBreaks[entryCount++] = (short) (i + 1);
					lineBreaks[entryCount++] = (short) (lineLength - wordWidth);
					lineLength = 0;
				}
				continue;
			}
			// new line?
			if (c == 0xA) { // NEW LINE
				// record line end and width
				lineBreaks[entryCount++] = (short) i;
				lineBreaks[entryCount++] = (short) lineLength;
				lineLength = 0;
				wordWidth = 0;
				hasSpace = false; // a space of the line before is no break point (going back to it looped for ever)
				continue;
			}
			// special chars?
			if (c < 32) { // SPECIAL COMMANDS
				// Code 1 is followed by a palette byte and has no width; code 2 takes the next
				// byte as a raw part index in frame 0, bypassing charMap; other codes below 32 are
				// ignored.
				if (c == 1) { // PALETTE SWITCH
					i++;
					continue;
				} else if (c == 2) // CHAR SERIES
				{
					i++;
					c = (int) data[i] & 0xFF;
				} else
					continue;
			} else // NORMAL CHARS
			{
				// charMap turns a character code into a part index of frame 0.
				c = (int) charMap[c] & 0xFF;
			}
			// new character module, measure module
			if (c >= getFrameModuleCount(0)) {
				// Codes past the parts of frame 0 fall back to part 0, so the text still advances
				// by a default width.
				System.out.println("Character not available: c = " + c);
				c = 0;
			}
			// module index of this char on the charmap frame
			int mId = moduleIndex[c] & 0xFF;
			// Only the low byte of the part's module index is used here, without the 0xC0 high
			// bits.
			if (mId >= moduleCount) {
				System.out.println("Character module not available: c = " + c
						+ "  m = " + (mId >> 1));
				mId = 0;
				c = 0;
			}
			// measure
			charWidth = 0;
			// measure from font module
			if (mId == 0)
				charWidth = (short) ((moduleWidths[0] & 0xFF) + offsetX[0] + charSpacing) ;
			// module from separate sprite, special char spacing
			else {
				// The width is the module width plus the part's x offset, the font gap offsetX[0]
				// and charSpacing: a module 7 wide with both offsets 1 and spacing 0 advances 9.
				// Part 0 uses only the font gap.
				charWidth = (short) ((moduleWidths[mId] & 0xFF) + offsetX[c]
						+ offsetX[0] + charSpacing) ;
			}
			// width of the word since the last space
			wordWidth += charWidth;
			// extend line by this character
			lineLength += charWidth;
			// Breaks only if a space has been seen on this line since the last break.
			if (lineLength > w && hasSpace) {
				hasSpace = false;
				k = spaceStart;
				// strip spaces if line end
				while (k >= 0 && (data[k] & 0xFF) == 32) {
					k--;
					lineLength -= ((moduleWidths[0] & 0xFF) + offsetX[0]);
				}
				lineBreaks[entryCount++] = (short) (spaceStart + 1);
				// wordWidth already holds the overflowing word including this character, so
				// subtracting it leaves the width up to the last space.
				lineBreaks[entryCount++] = (short) (lineLength - wordWidth);
				lineLength = 0;
				// Restarts from the last space; the loop's i++ resumes at the overflowing word so
				// it begins the next line. With no space on the line (hasSpace false), a long word
				// is never broken and the line overflows w.
				i = spaceStart;
			}
			// skip second byte of a two-byte UTF-8 sequence
			i += codeLength( data, i);
		}
		// add remains of the last line
		if (lineLength != 0) {
			// The last line ends at the end of the data; an empty text leaves a count of 0.
			lineBreaks[entryCount++] = (short) len;
			lineBreaks[entryCount++] = (short) lineLength;
		}
		// entryCount is always odd (1 + 2 per line), so halving gives the line count, e.g. 5 / 2
		// = 2.
		lineBreaks[0] = (short) (entryCount / 2);
		return lineBreaks;
	}

    final void drawLines( byte[] data, short[] breaks, int x, int y, int start, int count, int anchor)
    {
		drawLinesWithLimit( data, breaks, x, y, start, count, anchor, -1);
    }
    
    /**
     * Draws wrapped lines f onward, using breaks from wrapText. A negative or too large lineCount
     * is clamped to the lines left, so a count of 5 with f = 2 and a request for 10 draws 3 lines.
     * maxChars is passed through to cut text off at a byte position.
     */
    final void drawLinesWithLimit( byte[] data, short[] breaks, int x, int y, int f, int lineCount, int anchor, int maxChars)
    {
		if ( lineCount < 0 || lineCount > breaks[ 0 ] - f )
			lineCount = breaks[ 0 ] - f;

		// Vertical anchors move the whole block: 3 lines of height 12 with gap 6 move up 36 for
		// BOTTOM and 18 for VCENTER.
		int lineHeight = ( moduleHeights[ 0 ] & 0xFF ) + getLineSpacing();
		if ( ( anchor & Graphics.BOTTOM ) != 0 )
			y -= ( lineHeight * ( lineCount - 1 ) );
		else if ( ( anchor & Graphics.VCENTER ) != 0 )
			y -= ( lineHeight * ( lineCount - 1 ) >> 1 );

		savedPalette = currentPalette;
		
		int i;
		for ( i = 0; i < lineCount; i ++, f ++ ) 
		{
			int xx = x, yy = y + i * lineHeight;
			
			// Line f runs from the end of line f - 1, or from 0 for the first line, to its own
			// recorded end.
			if ( f > 0 )
				wrapStart = breaks[ ( ( f - 1 ) * 2 ) + 1 ];
			else
				wrapStart = 0;
			wrapEnd = breaks[ ( f * 2 ) + 1 ];

			// strip lf
			if ( data[ wrapStart ] == 10 )
				wrapStart ++;

			// 0x2B covers HCENTER, VCENTER, RIGHT and BOTTOM. Horizontal alignment uses the stored
			// width of the line, so drawTextFlags gets anchor 0 and does not measure again.
			if ( ( anchor & 0x2B ) != 0)
			{
				if ( ( anchor & Graphics.RIGHT) != 0)
					xx -= breaks[ ( ( f + 1 ) * 2 ) + 0];
				else if ( ( anchor & Graphics.HCENTER) != 0)
					xx -= breaks[ ( ( f + 1 ) * 2 ) + 0] >> 1;

				if ( ( anchor & Graphics.BOTTOM) != 0)
					yy -= moduleHeights[ 1 ] & 0xFF;
				else if ((anchor & Graphics.VCENTER) != 0)
					yy -= ( moduleHeights[ 1 ] & 0xFF ) >> 1;
			}

    		// Cleared for each line so that palette switches carry over between lines; the palette
    		// is restored once after the loop.
    		outputActive = false;
			drawTextFlags( data, xx, yy, 0, maxChars);
		}
		// reset line
		wrapStart = -1;
		wrapEnd = -1;

		// Undoes any palette codes met in the drawn lines.
		currentPalette = savedPalette;		
    }

	/**
	 * Encoding failures are ignored, so textWidth keeps its previous value.
	 */
	private final void measureUtf8(String text) {
		try {
			byte[] data = text.getBytes("UTF-8");
			measureText(data);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores in the static textWidth and textHeight the widest line and one line height plus
	 * (lineSpacing + height) for each newline, within wrapStart to wrapEnd. The trailing font gap
	 * is removed: two 8-pixel glyphs with offsetX[0] = 1 and spacing 0 sum to 18 and give a width
	 * of 17.
	 */
	final void measureText(byte[] data) 
	{
		int len;
		textWidth = 0;
		textHeight = moduleHeights[0] & 0xFF;
		len = data.length;
		int lineRight = 0, pos;
		int start = wrapStart >= 0 ? wrapStart : 0;
		int end = wrapEnd >= 0 ? wrapEnd : len;
		for (pos = start; pos < end; pos++) {
			int c = decodeChar(data, pos);
			if (c > 32)
				c = (int) charMap[c] & 0xFF;
			else if (c == 32) {
				lineRight += ((moduleWidths[0] & 0xFF) + offsetX[0]);
				continue;
			} else if (c == 0xA) {
				if (lineRight > textWidth)
					textWidth = lineRight;
				lineRight = 0;
				textHeight += (lineSpacing + (moduleHeights[0] & 0xFF));
				continue;
			} else if (c == 1) {
				pos++;
				continue;
			} else if (c == 2) {
				pos++;
				c = (int) data[pos] & 0xFF;
			} else
				continue;
			if (c >= getFrameModuleCount(0)) {
				System.out.println("Character not available: c = " + c);
				c = 0;
			}
			int m = moduleIndex[c] & 0xFF;
			if (m >= moduleCount) {
				System.out.println("Character module not available: c = " + c + "  m = " + m);
				m = 0;
				c = 0;
			}
			if (m == 0)
				lineRight += ((moduleWidths[0] & 0xFF) + offsetX[0] + charSpacing);
			else {
				lineRight += ((moduleWidths[m] & 0xFF) + offsetX[c] + offsetX[0] + charSpacing);
			}
			pos += codeLength(data, pos);
		}
		if (lineRight > textWidth)
			textWidth = lineRight;
		if (textWidth > 0)
			textWidth -= offsetX[0];
	}

    /**
     * A conversion error prints a message and nothing is drawn.
     */
    final void drawUtf8String( String text, int x, int y, int anchor)
    {
    	try
    	{
	    	byte[] data = text.getBytes( "UTF-8" );
	        drawText( data, x, y, anchor );
    	}
    	catch (Exception ex) {
    		System.out.println("String conversion exception!");
    	}
    }

    final void drawText( byte[] data, int x, int y, int anchor)
    {
 	    drawTextFlags( data, x, y, anchor, -1);
    }

    /**
     * A lead byte of the form 110xxxxx is joined with the following byte: 0xD0 0x90 gives 0x410.
     * Any other byte, including parts of longer sequences, is returned as it stands.
     */
    private static final int readCodePoint( byte[] data, int pos)
    {
        int c;
        if ( ( data[pos] & 0xE0) == 0xC0 ) // two-byte UTF-8 sequence
            c = ( ( data[ pos ] & 0x1F ) << 6 ) | ( data[ pos + 1 ] & 0x3F );
        else
        c = data[pos] & 0xFF;
        return c;
    }

    /**
     * Number of extra bytes the caller must skip: 1 after a two-byte lead, otherwise 0.
     */
    private static final int codeLength( byte[] data, int pos)
    {
        if ( ( data[pos] & 0xE0) == 0xC0 ) // two-byte UTF-8 sequence
            return 1;
        return 0;
    }    

    private final int decodeChar( byte[] data, int i) {
		// For example, 0x410 becomes 0xE0 through the shift below.
		int c = readCodePoint(data, i);

		// map Cyrillic letters into the font's 0xE0+ range
		if (c >= 0x410)
			c -= 0x330;
		// map Yo to 0xDF
		if (c == 0x401)
			c = 0xDF;

		return c;
	}

	/**
	 * Draws text by drawing part ch of frame 0 for each glyph, so glyph placement comes from the
	 * part offsets; starting at y - offsetY[0] lines the text up with part 0. Only anchors that
	 * need a size trigger measureText. Drawing stops once the byte position passes maxChars; -1
	 * means no limit.
	 */
	private final void drawTextFlags( byte[] data, int x, int y, int anchor, int maxChars)
    {
		int xx, ch;
		int wasActive;
		int end;
		int start;
		int m;
		int pal;

		wasActive = outputActive ?  1 : 0;
		outputActive = true;

		xx = x;
		int yy = y;
		yy -= offsetY[0];

		// measure dimensions
		if ((anchor & 0x2B) != 0) {
			// Measures the same wrap range that is drawn, so alignment matches the visible part.
			measureText(data);
			// positioning
			if ((anchor & Graphics.RIGHT) != 0)
				xx -= textWidth;
			else if ((anchor & Graphics.HCENTER) != 0)
				xx -= (textWidth >> 1);
			if ((anchor & Graphics.BOTTOM) != 0)
				yy -= textHeight;
			else if ((anchor & Graphics.VCENTER) != 0)
				yy -= (textHeight >> 1);
		}
		// starting pos
		int tx = xx, ty = yy;
		// backup palette
		if (wasActive != 0)
			savedPalette = currentPalette;
		// output text
		start = wrapStart >= 0 ? wrapStart : 0;
		end = wrapEnd >= 0 ? wrapEnd : data.length;
		for (int i = start; i < end; i++) {
			// maxChars is compared with the absolute byte position, not with a count of glyphs
			// drawn.
			if (maxChars >= 0 && i > maxChars)
				break;
			// UTF8 2-char series instruction?
			ch = decodeChar(data, i);
			if (ch > 32)
				ch = (int) charMap[ch] & 0xFF;
			// special character handling
			else if (ch == 32) { // DEFAULT SYMBOL SPACING (for spaces only,
									// not for chars from frame 0)
				tx += ((moduleWidths[0] & 0xFF) + offsetX[0]);
				continue;
			} else if (ch == 0xA) { // RETURN/NEW LINE
				tx = xx;
				ty += (lineSpacing + (moduleHeights[0] & 0xFF));
				continue;
			} else if (ch == 1) { // PALETTE SWITCH
				i++;
				pal = (int) data[i] & 0xFF;
				// 0xFF returns to the saved palette; indices of paletteCount or more are ignored.
				if (pal == 0xFF) // REVERT FROM CONTEXT
				{
					currentPalette = savedPalette;
				}
				// switch?
				else if (pal < paletteCount)
					currentPalette = pal;
				continue;
			} else if (ch == 2) // CHAR SERIES
			{
				i++;
				ch = (int) data[i] & 0xFF;
			} else // other control codes are skipped
				continue;

			// new character module, measure module
			if (ch >= getFrameModuleCount(0)) {
				System.out
						.println("Character not available: c = " + ch);
				ch = 0;
			}

			// module index of this char on the charmap frame
			m = moduleIndex[ch] & 0xFF;
			if (m >= moduleCount) {
				System.out.println("Character module not available: c = " + ch
						+ "  m = " + m);
				m = 0;
				ch = 0;
			}

			// reference this module on the sprite font
			drawFrameModule(0, ch, tx, ty, 0);

			// measure from font module
			if (m == 0)
				tx += ((moduleWidths[0] & 0xFF) + offsetX[0] + charSpacing);
			// module from separate sprite, special char spacing
			else
				tx += ((moduleWidths[m] & 0xFF) + offsetX[ch] + offsetX[0] + charSpacing);

			// Skips the second byte of a two-byte character.
			i += codeLength(data, i);
		}
		if (wasActive != 0) {
			// restore palette backup
			currentPalette = savedPalette;
		}
    }

    /**
     * Measures the whole string unless a wrap range is active; the result is also left in the
     * static textWidth.
     */
    public final int getTextWidth(String str)
    { 
		measureUtf8( str);
		return textWidth;
    }
    
    final void setPalette(int p)
    {
        // Out-of-range palette numbers are ignored.
        if (p< paletteCount) currentPalette = p; 
    }

	final int getPalette()
    {
    	return currentPalette;
    }
}
