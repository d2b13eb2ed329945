import javax.microedition.lcdui.Graphics;

/**
 * Paints a view.
 */
public interface Painter
{
	public void drawBack(Graphics g,int i,int j, int k, int p,int o);
	public void drawFront(Graphics g,int i,int j, int k, int p,int o);
	public void drawSprite(Graphics g,int i,int j, int k, int p,int o);
	
	public void drawOverlay(Graphics g,int i,int j, int k, int p,int o);
	public void drawOutline(Graphics g,int i,int j, int k, int p);
	
	public void drawSpriteFlipped(Graphics g,int i,int j, int k, int p,boolean f,int o);
	
	public int getWidth();
	public int getHeight();
	
	public void drawText(Graphics g,int i,String text);
}
