/*
 * Draws sprite frames assembled from rectangular regions of a loaded image, using tables passed to
 * setData. Each frame lists parts as a region index plus an offset. drawPart clips to the region's
 * size at the target point, draws the whole image shifted so the region lands there, then restores
 * the caller's clip. Per-animation frame, tick and offset arrays are created and zeroed whenever
 * setData receives animation data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{
	public int[][] frameRects;
	public int[][][] frameParts;
	public int[][][] animations;
	public String[] imagePaths;
	public Image[] images = null;
	public int[] currentFrame;
	public int[] frameTick;
	public int[] offsetX;
	public int[] offsetY;

	public int imageIndex = 0;

	public SpriteRenderer()
	{
		// Holds up to 16 images indexed like imagePaths. loadImage must fill the entry at
		// imageIndex before anything is drawn.
		images = new Image[16];
	}

	public final void setData(int[][] frameRects, int[][][] frameParts, int[][][] animations, String[] imagePaths)
	{
		this.frameRects = frameRects;
		this.frameParts = frameParts;
		this.animations = animations;
		this.imagePaths = imagePaths;
		initState();
	}

	private void initState()
	{
		// Without animation data the state arrays keep whatever they held before.
		if (animations != null) {
			currentFrame = new int[animations.length];
			frameTick = new int[animations.length];
			offsetX = new int[animations.length];
			offsetY = new int[animations.length];
			resetFrames();
			resetOffsets();
		}
	}

	public final void loadImage(int index)
	{
		try {
			images[index] = Image.createImage(imagePaths[index]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void drawFrame(Graphics g, int frameIndex, int x, int y)
	{
		for (int i = 0; i < frameParts[frameIndex].length; i++) {
			// Each part row holds a region index, then x and y offsets added to the frame
			// position.
			drawPart(g, frameParts[frameIndex][i][0], x + frameParts[frameIndex][i][1], y + frameParts[frameIndex][i][2]);
		}
	}

	private void drawPart(Graphics g, int partIndex, int x, int y)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int offX = frameRects[partIndex][0];
		int offY = frameRects[partIndex][1];
		// Example: region {10, 20, 8, 8} drawn at (50, 60) clips to (50, 60, 8, 8) and draws the
		// image at (40, 40), so its pixel (10, 20) lands at (50, 60).
		g.setClip(x, y, frameRects[partIndex][2], frameRects[partIndex][3]);
		// The image is always images[imageIndex], whichever part is drawn.
		g.drawImage(images[imageIndex], x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void resetFrames()
	{
		if (currentFrame != null) {
			for (int i = 0; i < currentFrame.length; i++) {
				currentFrame[i] = 0;
				frameTick[i] = 0;
			}
		}
	}

	private void resetOffsets()
	{
		if (offsetX != null) {
			// Loops over currentFrame.length, which initState makes equal to the offset arrays'
			// length.
			for (int i = 0; i < currentFrame.length; i++) {
				offsetX[i] = 0;
				offsetY[i] = 0;
			}
		}
	}
}
