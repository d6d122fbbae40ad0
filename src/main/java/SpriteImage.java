/*
 * Loads one image through the MIDlet and draws it, whole or as a sub-rectangle, at a screen
 * position; each draw leaves the clip at the fixed 176 by 183 rectangle at the origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage {

	public HoverTestMIDlet midlet;
	public Image image;

	public int width, height;

	public SpriteImage( HoverTestMIDlet m, int i, int num ) {
		midlet = m;
		image = midlet.loadImage( i, num );
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * Clips to the w by h box at x, y and shifts the image by sx, sy, so the part starting at (sx,
	 * sy) shows.
	 */
	public final void drawClipped( Graphics g, int x, int y, int sx, int sy, int w, int h, int cx, int cy ) {
		g.setClip( x, y, w, h );
		g.drawImage( image, x - sx, y - sy, Graphics.LEFT | Graphics.TOP );
		g.setClip( 0, 0, 176, 183 );
	}

	public final void draw( Graphics g, int x, int y ) {
		drawClipped( g, x, y, 0, 0, width, height, 0, 0 );
	}

}
