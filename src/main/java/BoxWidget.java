/**
 * Message box that splits its text into pages. The owner's boxes vector holds it, and index 0 is
 * the box being handled.
 */
final class BoxWidget {

	private gs60cpd owner;
	private String label;
	private boolean consumed;
	private long timeoutMs;
	private int style;
	public Painter graphics;
	public long startTime;
	private boolean upPressed;
	private boolean downPressed;
	/**
	 * itemYs[p] is the text offset where page p starts. A negative itemYs[p + 1] marks page p as
	 * the last one. The array holds at most 63 pages.
	 */
	private int[] itemYs = new int[ 64 ];
	private int itemCount;
	private int totalHeight;
	private int count;
	private int selected;
	private boolean multiColumn;
	private int labelX;
	private int labelY;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int frameColor;
	private int shadowColor;
	private int lightColor;
	private int darkColor;
	private int textColor;
	private int highlightColor;
	private int bgColor;
	private int fillColor;
	private int delayCount;

	public BoxWidget( gs60cpd gcanvas , String msg , int textStyle , boolean msgNoAck , long timeToClose ) {
		owner = gcanvas;
		label = msg;
		consumed = msgNoAck;
		timeoutMs = timeToClose;
		startTime = 0;
		itemYs[ 0 ] = 0;
		selected = -1;
		upPressed = false;
		downPressed = false;
		style = textStyle;
		delayCount = 0;

		frameColor = 0xffffff;
		shadowColor = 0x505050;
		lightColor = 0x181818;
		darkColor = 0x323232;
		highlightColor = 0xb4b4b4;
		textColor = 0xffffff;
		fillColor = 0xffffff; // scrollbar color
		bgColor = 0xb4b4b4;
		graphics = owner.painter;
	}

	// Returns the number of boxes closed by the key
	public final int handleKeyPress( int key ) {
		// Keys are ignored before the first render and for 100 ms after it.
		int cntr = 0;
		if ( startTime == 0
				|| ( System.currentTimeMillis() - startTime ) < 100 ) {
			return cntr;
		}

		if ( key == 53 ) { // 5 acts as fire
			key = 1;
		}

		if ( key == 56 ) { // 8 is down
			key = 11;
		}

		if ( key == 50 ) { // 2 is up
			key = 10;
		}

		// Down acts like fire, so it pages forward and closes the box on the last page.
		if ( key == 11 ) { // down acts as fire
			key = 1;
		}

		// Up goes back a page; fire goes to the next page until the last one
		if ( key == 10 ) {
			upPressed = true;
		} else if ( ( selected < ( count - 1 ) ) && ( ( key == 1 ) || ( key == 4 ) ) ) {
			downPressed = true;
		} else // Check if it is a key that closes the box
		if ( ( !consumed )
				&& ( ( key == 1 ) || ( key == 2 )
				|| ( key == 4 ) || ( key == 3 ) ) ) {
			final gs60cpd canvas = owner;
			// Always removes element 0, so this box must be the first one in owner.boxes. The
			// method returns 0 or 1.
			canvas.boxes.removeElementAt( 0 );
			cntr++;
			if ( ( ( key == 2 ) || ( key == 3 ) )
					&& ( canvas.boxes.size() != 0 ) ) {
				canvas.boxes.firstElement();
			}
		}
		return cntr;
	}

	/**
	 * Formats one page starting at itemYs[self] and stores where the next page starts. Style 17
	 * anchors the text in the middle of the width.
	 */
	private void drawItem( final int self , boolean selected1 , boolean bLastChoice ) {
		int fwidth = boxWidth - 6;
		if ( multiColumn ) {
			fwidth -= 6;
		}
		owner.boxTextMode = true;
		int n = owner.formatText(
				selected1 , label , ( boxX + 3 ) + ( style == 17 ? ( fwidth >> 1 ) : 0 ) , boxY + 3 , fwidth , boxHeight - 6 , 0 , 0 , 4 , 0 , style , bLastChoice ? -1 : itemYs[ self ] );
		itemYs[ self + 1 ] = n;
	}

	/**
	 * Formats pages until formatText reports no more text. count becomes the page count, itemCount
	 * sums overflow and totalHeight sums lines.
	 */
	private void layoutItems() {
		count = itemCount = totalHeight = 0;
		for ( ; ; ) {
			drawItem( count++ , false , false );
			// Save computed line size
			itemCount += ( owner.overflowCount );
			totalHeight += ( owner.lineCount );

			if ( itemYs[ count ] >= 0 ) {
				continue;
			}
			break;
		}
	}

	public final void render() {
		int h;

		graphics.setColors( darkColor , frameColor );
		final gs60cpd tmpCanvas = owner;

		if ( selected < 0 ) {
			startTime = System.currentTimeMillis();
			multiColumn = false;
			selected = 0;
			tmpCanvas.textAnchor = 4;
			boxX = 4;
			boxY = 8;
			boxWidth = 120;
			boxHeight = 112;
			// Check how many pages must be displayed
			layoutItems();
			// If some text did not fit, widen the box
			if ( itemCount > 0 ) {
				boxX = 3;
				boxWidth = 122;
				layoutItems();
			}

			// If there is more than one page, leave room for a scrollbar
			if ( count > 1 ) {
				multiColumn = true;
				labelX = boxY + 2;
				labelY = boxHeight - 4;
				layoutItems();
			} else { // Otherwise fit the box height to the text and center it
				drawItem( 0 , false , true );
				// One page: the box fits the text and is centered. For example, 40 pixels of text
				// give a height of 46 and boxY (128 - 46) >> 1 = 41.
				boxHeight = itemYs[ 1 ] + 6;
				boxY = ( 128 - boxHeight ) >> 1;
			}

			// Auto choose style
			if ( style == 732805818 ) {
				// More than 3 lines are left justified and shorter text is centered.
				style = ( ( totalHeight > 3 ) ? 20 : 17 ); // 20 = left justified, 17 = centered
			}
		} else {
			// Check the key
			if ( upPressed ) {
				if ( selected > 0 ) {
					selected--;
				}
				upPressed = false;
			}
			if ( downPressed ) {
				if ( selected < ( count - 1 ) ) {
					selected++;
				}
				downPressed = false;
			}
		}

		if ( System.currentTimeMillis() - startTime >= 0 ) {
			tmpCanvas.setColor( 0 );
			for ( h = 0; h < 2; h++ ) {
				// Two-pixel black drop shadow along the right and bottom edges.
				tmpCanvas.fillRect(
						( boxX + boxWidth ) + h , ( boxY + 1 ) + h , 1 , boxHeight );
				tmpCanvas.fillRect(
						( boxX + 1 ) + h , ( boxY + boxHeight ) + h , boxWidth , 1 );
			}
			tmpCanvas.setColor( darkColor );
			tmpCanvas.fillRect( boxX , boxY , boxWidth , boxHeight );

			tmpCanvas.setColor( shadowColor );
			for ( h = 0; h < 2; h++ ) {
				tmpCanvas.fillRect( ( boxX + h ) , ( boxY + h ) , boxWidth - ( h << 1 ) , 1 );
				tmpCanvas.fillRect( ( boxX + h ) , ( boxY + h ) , 1 , boxHeight - ( h << 1 ) );
			}
			tmpCanvas.setColor( lightColor );
			for ( h = 0; h < 2; h++ ) {
				tmpCanvas.fillRect( ( boxX + 1 + h ) , ( ( boxY + boxHeight ) - 1 - h ) , ( boxWidth - 1 ) - ( h << 1 ) , 1 );
				tmpCanvas.fillRect( ( boxX + boxWidth ) - 1 - h , ( boxY + 1 + h ) , 1 , ( boxHeight - 1 ) - ( h << 1 ) );

			}
			graphics.setColors( darkColor , frameColor );
			drawItem( selected , true , false );
			tmpCanvas.drawScrollbar( count , selected , 1 , 64 , labelX , labelY , fillColor , 0 );

			// Close the box when its time is over
			if ( timeoutMs != 0 ) {
				// A timeout of 0 keeps the box until a key closes it.
				if ( ( ( System.currentTimeMillis() - startTime ) > timeoutMs ) ) {
					tmpCanvas.boxes.removeElementAt( 0 );
				}
			}
		}
	}

}
