/*
 * Holds one menu item and draws it: an image (mode 8), two shapes built from lines (modes 9 and
 * 10), or text lines described by lineStarts, lineWidths and lineFonts. Text items other than
 * modes 0 and 3 get a 2-pixel inset and a frame, and their brightness follows the MIDlet's
 * openFade and closeFade. getItemWidth and getItemHeight report the same padded size that paint
 * fills, and paint also runs the mode 5 initials editor from key presses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemWidget {

	public HoverTestMIDlet midlet;

	public int mode;
	/**
	 * highlight scales the frame's blend toward 0x33ff33 and at 8 adds the inner lines and moving
	 * marks; loaded and cursor drive the mode 5 editor.
	 */
	public byte highlight, loaded, cursor;
	public Image image;
	public int width, height, contentWidth, color, align, justify;
	public char[] text;
	public int[] lineStarts, lineWidths;
	public byte[] lineFonts;

	/**
	 * mode stays 0 until setImage, createImage or copyFrom sets it; a zero width or height leaves
	 * image null.
	 */
	public ItemWidget( HoverTestMIDlet m, int w, int h ) {
		midlet = m;
		if( w* h != 0 ) {
			image = midlet.createBlankImage( w, h, 0 );
		}
	}

	/**
	 * Copies the text arrays by reference, so both widgets share one text, lineStarts, lineWidths
	 * and lineFonts. width, height, loaded and cursor are not copied.
	 */
	public final void copyFrom( ItemWidget w ) {
		mode = w.mode;
		highlight = w.highlight;
		contentWidth = w.contentWidth;
		text = w.text;
		lineStarts = w.lineStarts;
		lineWidths = w.lineWidths;
		lineFonts = w.lineFonts;
		color = w.color;
		align = w.align;
		justify = w.justify;
		// A source without an image leaves this widget's old image in place while its mode is
		// still copied.
		if( w.image != null ) {
			setImage( w.image );
		}
	}

	public final void setImage( Image i ) {
		mode = 8;
		width = i.getWidth();
		height = i.getHeight();
		image = i;
	}

	public final void createImage( int w, int h, int i ) {
		mode = 8;
		width = w;
		height = h;
		image = midlet.createBlankImage( w, h, i );
	}

	public final void paint( Graphics g, int x, int y, int anchor ) {
		// The clip is saved here and restored at the end because modes 8 and 3 narrow it with
		// clipRect.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

		switch( mode ) {
			case 8:
				g.clipRect( x, y, width, height );
				g.drawImage( image, x, y, anchor );
				break;

			case 9:
			{
				int h = getItemHeight();

				// 1280 is 0x500, so with no fade the colour is 0x5000 and darkens toward 0 as the
				// fades rise; mode 10 uses 2560 to reach 0xa000.
				g.setColor( 1280 * ( 16 - midlet.openFade - midlet.closeFade ) );
				g.drawRect( x, y, 10, h - 1 );
				g.drawLine( x, y + 5 + 2, x + 11 - 1, y + 5 + 2 );
				g.drawLine( x, y + h - 5 - 3, x + 11 - 1, y + h - 5 - 3 );

				for( int i = 0; i < 5; i++ ) {
					g.drawLine( x, y + 1 + i, x + 5 - 1 - i, y + 1 + i );
					g.drawLine( x + 5 + 1 + i, y + 1 + i, x + 11 - 1, y + 1 + i );

					g.drawLine( x, y + h - 2 - i, x + 5 - 1 - i, y + h - 2 - i );
					g.drawLine( x + 5 + 1 + i, y + h - 2 - i, x + 11 - 1, y + h - 2 - i );
				}
			}
			break;

			case 10:
			{
				g.setColor( 0 );
				g.fillRect( x - 1, y, 15, 13 );

				g.setColor( 2560 * ( 16 - midlet.openFade - midlet.closeFade ) );
				g.drawRect( x, y + 1, 12, 10 );

				for( int i = 3; i < 10; i += 2 ) {
					g.drawLine( x + 2, y + i, x + 13 - 3, y + i );
				}
			}
			break;

			default:
			{
				int w = getItemWidth(), h = getItemHeight(), lineCount = lineFonts.length, color = this.color;

				if( mode != 0 ) {
					// Scales each colour channel to sixteenths by the fade step. For example 0xf0
					// >> 4 = 0x0f, and 0x0f * 16 = 0xf0 when closeFade is 0.
					color = ( ( color & 0xf0f0f0 ) >> 4 ) * ( 16 - midlet.closeFade );
				} else {
					// Mode 0 text has no frame and is drawn 3 pixels higher.
					y -= 3;
				}

				// A highlighted mode-5 item is the initials editor. While editing is 1, keys
				// move the cursor or change the character under it.
				if( mode == 5 && highlight == 8 ) {
					if( midlet.editing == 1 ) {
						if( midlet.keyPressed[5] || midlet.keyPressed[16] ) {
							midlet.editing = 0;
							midlet.scrollY = midlet.scrollTarget = midlet.contentHeight;
							midlet.takeKeyPress();
						} else if( midlet.keyPressed[4] || midlet.keyPressed[14] ) {
							// Left and right wrap around: from cursor 0, left goes to text.length
							// - 1.
							cursor = (byte)( ( cursor + text.length - 1 ) % text.length );
							midlet.takeKeyPress();
						} else if( midlet.keyPressed[6] || midlet.keyPressed[15] ) {
							cursor = (byte)( ( cursor + 1 ) % text.length );
							midlet.takeKeyPress();
						} else {
							int dir = ( ( midlet.keyPressed[2] || midlet.keyPressed[12] ) ? 1 : 0 )
								- ( ( midlet.keyPressed[8] || midlet.keyPressed[13] ) ? 1 : 0 );

							if( dir != 0 ) {
								if( ( ( text[cursor] == 'N' ) && ( dir == 1 ) )
									|| ( ( text[cursor] == 'O' ) && ( dir == -1 ) ) ) {
									text[cursor] = '\u00d1';
								} else if( ( text[cursor] == '\u00d1' ) && ( dir == 1 ) ) {
									text[cursor] = 'O';
								} else if( ( text[cursor] == '\u00d1' ) && ( dir == -1 ) ) {
									text[cursor] = 'N';
								} else {
									// Other characters cycle through codes 32 to 90, 59 in all; a
									// space with down gives (0 - 1 + 59) % 59 = 58, code 90. The
									// cases above slot U+00D1 between N and O.
									text[cursor] = (char)( 32 + ( ( text[cursor] - 32 + dir + 59 ) % 59 ) );
								}
							}
						}
					} else if( midlet.keyPressed[5] || midlet.keyPressed[16] ) {
						// The first activation copies eight initials from playerInitials and sets
						// loaded, so later activations keep the edited text.
						midlet.editing = 1;
						if( loaded == 0 ) {
							text = new char[8];
							for( int i = 0; i < 8; i++ ) {
								text[i] = (char)midlet.playerInitials[i];
							}
							loaded = 1;
							cursor = 0;
						}
						midlet.takeKeyPress();
					}
				}

				if( ( mode != 3 ) && ( mode != 0 ) ) {
					int cut = h;

					if( midlet.openFade != 0 ) {
						// The frame height grows in eighths with 16 - openFade, lagging by (y -
						// 51) * 8 / 112 for lower items; h 20, openFade 10 and y 51 give 20 * 6 >>
						// 3 = 15. Short of full height, c is at least 3 and no text is drawn.
						int c = h * ( 16 - midlet.openFade - ( y - 51 << 3 ) / ( 183 - 51 - 20 ) ) >> 3;

						if( c >= h ) {
							c = h;
						} else {
							if( c < 3 ) {
								c = 3;
							}
							lineCount = 0;
						}
						cut = c;
					}

					if( ( mode == 1 ) || ( mode == 2 ) || ( mode == 6 ) || ( mode == 5 ) ) {
						int boxColor = color;

						if( highlight != 0 ) {
							// Subtraction binds before the mask, so the difference to 0x33ff33 is
							// masked per channel, divided by 8 and scaled by highlight, moving the
							// colour that many eighths toward it.
							boxColor += ( ( 0x33ff33 - boxColor & 0xf8f8f8 ) >> 3 ) * highlight;
						}

						g.setColor( boxColor = ( ( boxColor & 0xf0f0f0 ) >> 4 ) * ( 16 - midlet.closeFade ) );

						// The top and bottom edges are full lines and the sides are 3-pixel stubs
						// at each corner, with the cut height centred in h.
						int px = x, py = y + ( h - cut >> 1 ), pw = w, ph = cut;
						g.drawLine( px, py, px, py + 2 );
						g.drawLine( px, py, px + pw - 1, py );
						g.drawLine( px + pw - 1, py, px + pw- 1, py + 2 );

						g.drawLine( px, py + ph- 1, px, py + ph- 3 );
						g.drawLine( px, py + ph - 1, px + pw - 1, py + ph - 1 );
						g.drawLine( px + pw - 1, py + ph - 1, px + pw - 1, py + ph - 3 );

						if( highlight == 8 ) {
							// Masking with 0xfefefe before the shift halves each channel without
							// bits crossing into the next.
							g.setColor( ( boxColor & 0xfefefe ) >> 1 );
							g.drawLine( x + 1, y + ( h - cut >> 1 ) + 1, x + w - 2, y + ( h - cut >> 1 ) + 1 );
							g.drawLine( x + 1, y + ( h - cut >> 1 ) + cut - 2, x + w - 2, y + ( h - cut >> 1 ) + cut - 2 );

							g.setColor( boxColor );
						}

						y = py - ( h - cut >> 1 );

						if( ( highlight == 8 ) && ( midlet.openFade == 0 ) && ( midlet.closeFade == 0 ) ) {
							// Four dots slide along the sides with ticker.ticks, and the top and
							// bottom marks show only during the first of every six widths of
							// travel; screenState offsets their phase.
							int ty = ( h - 7 >> 1 ) - 1 - ( ( midlet.ticker.ticks * 3 >> 2 ) % ( h - 7 >> 1 ) );

							g.drawLine( x, y + 4 + ty, x, y + 4 + ty );
							g.drawLine( x + w - 1, y + 4 + ty, x + w - 1, y + 4 + ty );
							g.drawLine( x, y + h - 5 - ty, x, y + h - 5 - ty );
							g.drawLine( x + w - 1, y + h - 5 - ty, x + w - 1, y + h - 5 - ty );

							int tx = ( ( midlet.ticker.ticks << 2 ) + ( w >> 1 ) * midlet.screenState ) % ( w * 6 );

							if( tx < w ) {
								g.drawLine( x + tx, y - 1, x + tx, y - 2 );
								g.drawLine( x + w - 1 - tx, y + h, x + w - 1 - tx, y + h + 1 );
							}
						}

					} else if( mode == 4 ) {
						g.setColor( color );
						g.drawRect( x, y + ( h - cut >> 1 ), w - 1, cut - 1 );
					}

					// This inset matches the 4 pixels added in getItemWidth and getItemHeight.
					x += 2;
					y += 2;
				} else if( ( mode == 3 ) && ( midlet.openFade != 0 ) ) {
					// Mode 3 reveals its width from the left by the same staggered fraction used
					// for framed heights.
					int c = w * ( 16 - midlet.openFade - ( y - 51 << 3 ) / ( 183 - 51 - 20 ) ) >> 3;

					if( c > w ) {
						c = w;
					}

					g.clipRect( x, y, c, h );
				}

				g.setColor( color );

				if( ( mode == 5 ) && ( loaded == 1 ) ) {
					for( int i = 0; i < text.length; i++ ) {
						// Each character is centred in a 10-pixel cell, and the row of cells is
						// centred in contentWidth.
						g.drawChars( text, i, 1, x + ( contentWidth >> 1 ) - ( ( text.length* 10 ) >> 1 ) + i * 10 + 5 - 1, y + 2 - 1, Graphics.TOP | Graphics.HCENTER );
					}

					if( midlet.editing == 1 ) {
						g.setColor( 0x007800 );
						for( int i = 0; i < 8; i++ ) {
							g.drawRect( x + ( contentWidth >> 1 ) - ( ( text.length* 10 ) >> 1 ) + i * 10 - 1, y, 10, h - 5 );
						}

						g.setColor( 0x33ff33 );
						g.drawRect( x + ( contentWidth >> 1 ) - ( ( text.length* 10 ) >> 1 ) + cursor * 10 - 1, y, 10, h - 5 );
					}
				} else {
					for( int i = 0; i < lineCount; i++ ) {
						if( ( y > cy - midlet.fonts[lineFonts[i]].getHeight() ) && ( y < cy + ch ) ) {
							// The slack contentWidth - lineWidths[i] is multiplied by 0, 1 or 2
							// for left, centre or other alignment and halved; a 60-pixel centred
							// line in 100 starts 20 pixels in. Lines outside the clip are skipped,
							// but y still advances.
							g.setFont( midlet.fonts[lineFonts[i]] );
							// lineStarts[i] is the separator before line i, so the line starts at
							// +1 and excludes the separator. There must be lineCount+1 offsets.
							g.drawChars( text, lineStarts[i] + 1, lineStarts[i + 1] - lineStarts[i] - 1,
									x + ( ( contentWidth - lineWidths[i] ) * ( align == Graphics.LEFT ? 0 : ( align == Graphics.HCENTER ? 1 : 2 ) ) >> 1 ),
									y,
									Graphics.TOP | Graphics.LEFT );
						}
						y += midlet.fonts[lineFonts[i]].getHeight();
					}
				}
			}
			break;
		}

		g.setClip( cx, cy, cw, ch );
	}

	public final int getItemHeight() {
		int height = 0;

		switch( mode ) {
			case 8:
				height = this.height;
				break;

			case 9:
				// 183 - 51 - 20 - 2 is 110 pixels.
				height = 183 - 51 - 20 - 2;
				break;

			case 10:
				height = 13;
				break;

			default:
			{
				// Modes other than 0 and 3 add the 4 pixels of frame inset to the summed font
				// heights.
				height += ( ( mode != 3 ) && ( mode != 0 ) ) ? 4 : 0;
				for( int i = 0; i < lineFonts.length; i++ ) {
					height += midlet.fonts[lineFonts[i]].getHeight();
				}
			}
			break;
		}

		return height;
	}

	public final int getItemWidth() {
		int width = 0;

		switch( mode ) {
			case 8:
				width = this.width;
				break;

			case 9:
				width = 11;
				break;

			case 10:
				width = 13;
				break;

			default:
				width += contentWidth + ( ( ( mode != 3 ) && ( mode != 0 ) ) ? 4 : 0 );
				break;
		}

		return width;
	}

	public final Graphics getGraphics() {
		return image.getGraphics();
	}

}
