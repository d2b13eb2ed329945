/*
 * Plays a startup splash: a logo screen, then a text prompt with two soft keys, then a
 * frame-by-frame logo animation over a centred background. render advances stage once per call up
 * to 24, where it stays, redrawing the prompt until setMusicState moves it to 25. From then on
 * each render draws the row at frameIndex and steps it. After the last row it stops and closes any
 * music player, drops the images and enqueues action 1001. Images, font and frameIndex are static,
 * so every instance shares them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen
{
	private final int whiteColor = 0x00ffffff;
	/**
	 * Shared with the static drawSoftKeys and set only by the constructor, so an instance must
	 * exist before soft keys are drawn.
	 */
	public static Font font = null;
	/**
	 * Slots line up with imageNames: render uses 7 and 2 for the first logo, and drawFrame uses 6
	 * as background, 2 to 5 as column images and 8 and 9 as variants of 5.
	 */
	public  static Image[] images = new Image[10];
	public static final String imageNames[] =
	{
		"logo0",
		"logo1",
		"logo2",
		"logo3",
		"logo4",
		"logo5",
		"lbg",
		"gsyzlogo",
		"logo51",
		"logo52",
	};

	/**
	 * 0 to 24 is the logo and prompt phase and 25 or more is the animation; only setMusicState
	 * moves it past 24.
	 */
	public int stage;
	
	/**
	 * Horizontal centre of each of the three columns, measured from the background's left edge.
	 */
	public int xOffsets[] = {35, 88, 140};
	/**
	 * Offsets added to the background top plus 100 to place ordinary column images vertically.
	 */
	public int yOffsets[] = {16, 14, 5, 1, -3, -2, 2};
	public int stepOffsets[] = {16, 12, 2, -8, -12};
	/**
	 * For image 5 these values pick a drawing rather than a position: 18 draws images[8] at
	 * background top plus 73, 15 draws images[5] centred at plus 100, -2 draws images[9] at plus
	 * 72, and 0 draws nothing.
	 */
	public int spacings[] =
	{
		18, 15, -2, 0
	};

	public int baseY = 72;
	// Each frame: three (image index, y offset) pairs, one per column (-1 leaves the column empty), then the frame time
	public  int[][] sequence = 
	{
		{2,yOffsets[6],0,yOffsets[6],1,yOffsets[6],500},
		
	    {2,yOffsets[2],0,yOffsets[2],1,yOffsets[2],frameDelay},
	    {2,yOffsets[1],0,yOffsets[1],1,yOffsets[1],frameDelay},
	    {2,yOffsets[0],0,yOffsets[0],1,yOffsets[0],frameDelay,2},
	    {-1,spacings[0],-1,spacings[0],-1,spacings[0],frameDelay},
	    {-1,spacings[0],5,spacings[0],-1,spacings[0],frameDelay},
	    {-1,spacings[0],5,spacings[1],-1,spacings[0],frameDelay},
	    {-1,spacings[0],5,spacings[2],-1,spacings[0],frameDelay},
	    {-1,spacings[0],5,spacings[3],-1,spacings[0],frameDelay},
	    {-1,spacings[0],5,spacings[0],-1,spacings[0],frameDelay},
	    {-1,spacings[0],5,spacings[1],5,spacings[0],frameDelay,1},
	    {-1,spacings[0],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],5,spacings[1],5,spacings[0],frameDelay},
	    {5,spacings[3],5,spacings[2],5,spacings[1],frameDelay},
	    {5,spacings[0],5,spacings[3],5,spacings[2],frameDelay},
	    {5,spacings[1],5,spacings[0],5,spacings[3],frameDelay},
	    {5,spacings[2],2,yOffsets[0],5,spacings[0],frameDelay},
	    {5,spacings[3],2,yOffsets[1],5,spacings[1],frameDelay},
	    {5,spacings[0],2,yOffsets[2],5,spacings[2],frameDelay},
	    {5,spacings[1],2,yOffsets[3],5,spacings[3],frameDelay},
	    {5,spacings[2],2,yOffsets[4],5,spacings[0],frameDelay},
	    {3,yOffsets[0],2,yOffsets[6],5,spacings[2],frameDelay},
	    {3,yOffsets[1],2,yOffsets[6],5,spacings[3],frameDelay},
	    {3,yOffsets[2],2,yOffsets[6],5,spacings[0],frameDelay},
	    {3,yOffsets[3],2,yOffsets[6],5,spacings[1],frameDelay},
	    {3,yOffsets[4],2,yOffsets[6],5,spacings[2],frameDelay},
	    {3,yOffsets[5],2,yOffsets[6],5,spacings[3],frameDelay},
	    {4,yOffsets[0],2,yOffsets[6],3,yOffsets[6],frameDelay},
	    {4,yOffsets[1],2,yOffsets[6],3,yOffsets[6],frameDelay},
	    {4,yOffsets[2],2,yOffsets[6],3,yOffsets[6],frameDelay},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	    {4,yOffsets[6],2,yOffsets[6],3,yOffsets[6],1000},
	};

	/**
	 * Static, so it carries over between instances; render resets it to 0 after the last row so
	 * the next run starts from the first.
	 */
	public static int frameIndex = 0;
	/**
	 * Static fields are set before any instance initializer runs, so the sequence rows read 40
	 * here rather than 0.
	 */
	public static int frameDelay = 40;
	/**
	 * Created only when music is turned on, and stopped and closed when the animation ends.
	 */
	private MidiPlayer midPlayer = null;


	public SplashScreen()
	{
		loadImages();
		stage = 0;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	/**
	 * Skips slots already filled, and builds the array again after an earlier splash released it.
	 * The first failing image stops the loop, so any later slots stay null.
	 */
	private void loadImages()
	{
		int i = 0;
		if (images == null)
			images = new Image[imageNames.length];
		try
		{
			for( i = 0; i < images.length; i++ )
			{
				if( images[i] == null )
				{
					images[i] = Image.createImage( "/" + imageNames[i] + ".png");
				}
			}
		}
		catch (Exception ex)
		{
			// Prints the index of the image that failed to load.
			System.out.println("IMG_PATH[i] == " + i);
			ex.printStackTrace();
		}
	}
	public void render(Graphics g)
	{
		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();
		
		if(stage < 25)
		{   
			g.setColor(0x00000000);
			g.fillRect(0, 0, w, h);
			// The first logo ends just above the screen centre and images[2] starts 20 pixels
			// below it.
			g.drawImage(images[7], w >> 1, h >> 1, Graphics.HCENTER | Graphics.BOTTOM);	
			g.drawImage(images[2], w >> 1, (h >> 1)+20, Graphics.HCENTER | Graphics.TOP);
			
			// The stage stops at 24, and the prompt is redrawn on each call until setMusicState
			// moves it on.
			if(stage != 24)
				stage++;
			else
			{
				g.setFont(font);
				g.setColor(whiteColor);
				String s = "是否开启音乐";
				int w2 = font.stringWidth(s);
				// Example with h = 208 and a 14-pixel font: the text sits at 165 and the four
				// separator lines at 184 to 187, just above the soft-key boxes, whose tops are at
				// 208 - 14 - 6 = 188.
				int lineY = h - (font.getHeight() * 2) - 15;
				g.drawString(s, (w - w2) >> 1, lineY, Graphics.TOP | Graphics.LEFT);
			

				lineY += (font.getHeight() + 5);
				g.setColor(0x00b9cdcd);
				g.drawLine(0, lineY, w, lineY);
				g.setColor(0x000588c0);
				g.drawLine(0, lineY + 1, w, lineY + 1);
				g.setColor(0x0011405f);
				g.drawLine(0, lineY + 2, w, lineY + 2);
				g.setColor(0x000b2233);
				g.drawLine(0, lineY + 3, w, lineY + 3);
				SplashScreen.drawSoftKeys(g, "是", "否");
			}			
		}
		else
		{
			drawFrame(g);
			// Stepping after drawing means the last row is shown once before the wrap-around ends
			// the splash.
			frameIndex++;
			if(frameIndex >= sequence.length){
				frameIndex = 0;
				// Do not leak the midi player
				if (null != midPlayer) {
					midPlayer.stopPlaying();
					midPlayer.close();
					midPlayer = null;
					System.gc();
				}
				
				// release memory
				releaseImages();
				
				// Queued only once per run, at the wrap-around, after the player and images are
				// already gone.
				GameCanvas.enqueueAction(1001);		
			}
		}
	}
	/**
	 * Command 1 turns music on and, if no player exists yet, plays /logo.mid once; command 2 turns
	 * it off. Both jump stage to 25 to start the animation, and any other value changes nothing,
	 * leaving the prompt on screen.
	 */
	public void setMusicState(int cmd)
	{
		switch(cmd)
		{
		case 1:
			Sound.musicEnabled = true;
			// Stops a second player from being made if command 1 arrives again.
			if (midPlayer == null) {
				midPlayer = new MidiPlayer("/logo.mid");
				midPlayer.playLooped(1);
			}
			stage = 25;
			break;
		case 2:
			Sound.musicEnabled = false;
			stage = 25;
			break;
		}
	}
	/**
	 * Clears each slot and then the array itself, so loadImages has to build a fresh array next
	 * time.
	 */
	private void releaseImages() {
		if (null != images) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
		}
		images = null;
		System.gc();
	}
	/**
	 * Draws a square of side font height plus 6 in the bottom-left corner for leftKey and the
	 * bottom-right for rightKey. Each square has three layers, each inset one pixel more, and its
	 * label starts 3 pixels in from the corner. A null key skips its square.
	 */
	private static void drawSoftKeys(Graphics g, String leftKey, String rightKey)
	{
		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();
		int fontHeight = font.getHeight();

		// Resets any clip left by earlier drawing so the corner squares are not cut off.
		g.setClip(0, 0, w, h);
		g.setColor(0x00ffffff);
		g.setFont(font);

		if (leftKey != null) {
		    g.setColor(0x00b9cdcc);
		    g.fillRoundRect(0, h - fontHeight - 6, fontHeight + 6, fontHeight + 6, 2, 2);
		    g.setColor(0x000e6390);
		    g.fillRoundRect(1, h - fontHeight - 5, fontHeight + 4, fontHeight + 4, 1, 1);
		    g.setColor(0x0012334b);
		    g.fillRect(2, h - fontHeight - 4, fontHeight + 2, fontHeight + 2);
		    g.setColor(0x00ffffff);
		    g.drawString(leftKey, 3, h - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
		}
		if (rightKey != null) {
		    g.setColor(0x00b9cdcc);
		    g.fillRoundRect(w - fontHeight - 6, h - fontHeight - 6, fontHeight + 6, fontHeight + 6, 2, 2);
		    g.setColor(0x000e6390);
		    g.fillRoundRect(w - fontHeight - 5, h - fontHeight - 5, fontHeight + 4, fontHeight + 4, 1, 1);
		    g.setColor(0x0012334b);
		    g.fillRect(w - fontHeight - 4, h - fontHeight - 4, fontHeight + 2, fontHeight + 2);
		    g.setColor(0x00ffffff);
		    g.drawString(rightKey, w - fontHeight - 3, h - fontHeight - 3, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Centres the background on the screen, then draws up to three column images for the current
	 * row.
	 */
	private void drawFrame(Graphics g)
	{
		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();
		
		int dx = (w - images[6].getWidth())>>1;
	    int dy = (h - images[6].getHeight())>>1;
	    
		g.setClip(0, 0, w, h);
		g.setColor(0x00000000);
		g.fillRect(0, 0, w, h);

		g.drawImage(images[6], dx, dy, Graphics.TOP | Graphics.LEFT);

		// Column i reads its image index at 2i and its offset at 2i+1.
		for(int i = 0;i < 3;i++)
		{
			if(sequence[frameIndex][(i*2)] != -1)
			{
		        int dxx = xOffsets[i];
		        // Images 3 and 4 are pinned to the first and last column positions, whichever
		        // column holds them.
		        if(sequence[frameIndex][(i*2)] == 3)
		        	dxx = xOffsets[0];
		        else if(sequence[frameIndex][(i*2)] == 4)
		        	dxx = xOffsets[2];
		        
		        if(sequence[frameIndex][(i*2)] == 5)
		        {
		        	// n nudges the variant images one pixel left in the second and third columns.
		        	int[] n = {0,-1,-1};
		    		if(sequence[frameIndex][(i*2)+1] == spacings[0])
		    		{
		    			g.drawImage(images[8], dx+dxx+n[i], dy+73, Graphics.HCENTER | Graphics.TOP);
		    		}
		    		else if(sequence[frameIndex][(i*2)+1] == spacings[1])
		    		{
		    			g.drawImage(images[sequence[frameIndex][(i*2)]], dx+dxx, dy+100, Graphics.HCENTER | Graphics.VCENTER);
		    		}
		    		else if(sequence[frameIndex][(i*2)+1] == spacings[2])
		    		{
		    			g.drawImage(images[9], dx+dxx+n[i], dy+72, Graphics.HCENTER | Graphics.TOP);
		    		}
		        }
		        else
		        {
			        // Example: image 2 with offset 2 in column 1 is centred at dx + 88, dy + 102.
			        g.drawImage(images[sequence[frameIndex][(i*2)]], dx+dxx, dy+sequence[frameIndex][(i*2)+1]+100, Graphics.HCENTER | Graphics.VCENTER);         
		        }
			}
		}
	}
}
