import javax.microedition.lcdui.Graphics;

/**
 * Paints a view.
 */
public interface Painter
{
	public void drawBack(Graphics g,int x,int y, int width, int height,int style);
	public void drawFront(Graphics g,int x,int y, int width, int height,int style);
	public void drawSprite(Graphics g,int x,int y, int width, int height,int style);
	
	public void drawOverlay(Graphics g,int x,int y, int width, int height,int style);
	public void drawOutline(Graphics g,int x,int y, int slot, int style);
	
	public void drawSpriteFlipped(Graphics g,int x,int y, int width, int height,boolean selected,int style);
	
	public int getWidth();
	public int getHeight();
	
	public void drawText(Graphics g,int slot,String text);
}
