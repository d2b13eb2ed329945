/*
 * Draws text, whole images and image regions on a MIDP Graphics. Each draw method first turns an
 * anchor combination into a top-left position, then draws with TOP|LEFT. Text width and line
 * spacing come from GameCanvas, and the font from ImageLoader.defaultFont. drawRegionAligned hands
 * its shifted position to drawTransformedRegion, which maps the transform, sets the clip and
 * draws. Anchor combinations not listed in a switch leave the position unchanged.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil
{
	private static int clipWidth, clipHeight; 

	public static final byte[] frameSequence = {0, 1, 2, 3, 4, 3, 2, 1};
	private static int lastX = 0;
	private static int lastY = 0;


	
	
	/**
	 * HCENTER shifts x left by half the text width, and RIGHT by the full width, so text 40 wide
	 * at x 100 with HCENTER|TOP starts at 80. VCENTER moves y up half a line, BOTTOM moves it down
	 * one line, and TOP|LEFT draws at x,y as given.
	 */
	public static void drawAligned(final String data, final Graphics g, int x, int y, final int color, final int anchor) {
		switch (anchor) {
			case Graphics.HCENTER | Graphics.TOP		: x -= GameCanvas.textWidth(data) / 2; break;
			case Graphics.HCENTER | Graphics.VCENTER	: x -= GameCanvas.textWidth(data) / 2; y -= GameCanvas.getLineSpacing() / 2; break;
			case Graphics.RIGHT | Graphics.TOP			: x -= GameCanvas.textWidth(data); break;

			case Graphics.BOTTOM | Graphics.HCENTER		: x -= GameCanvas.textWidth(data) / 2; y += GameCanvas.getLineSpacing(); break;
			case Graphics.BOTTOM | Graphics.RIGHT		: x -= GameCanvas.textWidth(data);  y += GameCanvas.getLineSpacing(); break;
			case Graphics.BOTTOM | Graphics.LEFT		: y += GameCanvas.getLineSpacing(); break;
		}
		g.setColor(color);
		g.setFont(ImageLoader.defaultFont);
		g.drawString(data, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Gives only the horizontal shift drawAligned would apply, with 0 for anchors it does not
	 * list.
	 */
	public static int alignOffsetX(final String data, final int anchor) {
		int x = 0;
		switch (anchor) {
			case Graphics.HCENTER | Graphics.TOP		: x -= GameCanvas.textWidth(data) / 2; break;
			case Graphics.HCENTER | Graphics.VCENTER	: x -= GameCanvas.textWidth(data) / 2; break;
			case Graphics.RIGHT | Graphics.TOP			: x -= GameCanvas.textWidth(data); break;

			case Graphics.BOTTOM | Graphics.HCENTER		: x -= GameCanvas.textWidth(data) / 2; break;
			case Graphics.BOTTOM | Graphics.RIGHT		: x -= GameCanvas.textWidth(data); break;
		}
		return x;
	}

	/**
	 * Gives only the vertical shift drawAligned would apply, with 0 for any other anchor.
	 */
	public static int alignOffsetY(final int anchor) {
		int y = 0;
		switch (anchor) {
			case Graphics.HCENTER | Graphics.VCENTER	: y -= GameCanvas.getLineSpacing() / 2; break;

			case Graphics.BOTTOM | Graphics.HCENTER		: y += GameCanvas.getLineSpacing(); break;
			case Graphics.BOTTOM | Graphics.RIGHT		: y += GameCanvas.getLineSpacing(); break;
			case Graphics.BOTTOM | Graphics.LEFT		: y += GameCanvas.getLineSpacing(); break;
		}
		return y;
	}

	
	
	/**
	 * Only HCENTER|TOP and RIGHT|TOP move x; y is never changed.
	 */
	public static void drawImageAligned(final Image image, final Graphics g, int x, int y, final int anchor) {
		switch (anchor) {
			case Graphics.HCENTER | Graphics.TOP		: x -= image.getWidth() / 2; break;
			case Graphics.RIGHT | Graphics.TOP			: x -= image.getWidth(); break;
		}
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	

	/**
	 * Width and height size the box on screen. For example, a 16x8 region with BOTTOM|HCENTER at
	 * (50,40) gets its top-left at (42,32).
	 */
	public static void drawRegionAligned(int x, int y, final int width, final int height, final int srcX, final int srcY, final Image image, final Graphics g, final int transform, final int anchor) {
		switch (anchor) {
			case Graphics.HCENTER | Graphics.TOP			: x -= width / 2; break;
			case Graphics.RIGHT | Graphics.TOP				: x -= width; break;
			case Graphics.HCENTER | Graphics.VCENTER		: x -= width / 2; y -= height / 2; break;
			case Graphics.LEFT | Graphics.VCENTER			: y -= height / 2; break;
			case Graphics.RIGHT | Graphics.VCENTER			: x -= width; y -= height / 2; break;
			case Graphics.BOTTOM | Graphics.HCENTER			: y -= height; x -= width / 2; break;
			case Graphics.BOTTOM | Graphics.LEFT			: y -= height; break;
			case Graphics.BOTTOM | Graphics.RIGHT			: y -= height; x -= width; break;
		}
		drawTransformedRegion(x, y, width, height, srcX, srcY, image, g, transform);
	}
	
	/**
	 * Draws nothing when w or h is negative. Flags 8, 16, 32 and 64 are quarter turns, so the clip
	 * box swaps width and height.
	 */
	public static void drawTransformedRegion(int x, int y, int w, int h, int sx, int sy, Image i, Graphics g, int rotation) {
		if (w >= 0 && h >= 0) {
			clipWidth = w;
			clipHeight = h;
			// map the transform flags to MIDP transforms; quarter turns swap the clip size
			switch (rotation) {
				case 1 : rotation = 2; break;
				case 2 : rotation = 1; break;
				case 4 : rotation = 3; break;
				case 8 : clipWidth = h; clipHeight = w; rotation = 5; break;
				case 16 : clipWidth = h; clipHeight = w; rotation = 6; break;
				case 32 : clipWidth = h; clipHeight = w; rotation = 4; break;
				case 64 : clipWidth = h; clipHeight = w; rotation = 7; break;
			}

			// The clip stays set on g after the call.
			g.setClip(x, y, clipWidth, clipHeight);

			// With no transform, the whole image is drawn shifted by (sx,sy) and the clip shows
			// only the region. For example, sx 32 at x 10 draws the image at x -22.
			if (rotation == 0) {
				g.drawImage(i, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawRegion(i, sx, sy, w, h, rotation, x, y, Graphics.TOP | Graphics.LEFT);
			}

			return;
		}
	}
	
	
	
	/**
	 * Leaves the colour set on g for later draws.
	 */
	public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color){
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
}
