/*
 * Declares callbacks that draw a view's back, header, body, item area, item boxes, scroll
 * indicator and slot text on a Graphics, plus the painter's width and height.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Paints a view.
 */
public interface Painter
{
	public void drawBack(Graphics g,int x,int y, int width, int height,int style);
	public void drawHeader(Graphics g,int x,int y, int width, int height,int style);
	public void drawBody(Graphics g,int x,int y, int width, int height,int style);
	
	public void drawItemArea(Graphics g,int x,int y, int width, int height,int style);
	public void drawScrollIndicator(Graphics g,int x,int y, int slot, int style);
	
	public void drawItemBox(Graphics g,int x,int y, int width, int height,boolean selected,int style);
	
	public int getWidth();
	public int getHeight();
	
	public void drawText(Graphics g,int slot,String text);
}
