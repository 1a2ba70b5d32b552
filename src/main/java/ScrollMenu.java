import java.util.Vector;

/**
 * Vertical list of MenuItem rows inside the panel. It can show radio marks, value arrows, a
 * scrollbar and soft key labels.
 */
final class ScrollMenu extends Scene {

	private MenuListener listener;

	/** Vector containing MenuItem objects with items for this menu */
	private Vector items = new Vector();

	/** Menu action to perform when 'back' is pressed. If zero, back is not enabled. */
	private int backKey;

	// Constants defining menu style. You can combine styles with the "|" operator.
	private int flags = 0 | 8;

	private MenuItem titleItem;

	/** Index of the checked item, or -1 if no item has the requested id */
	private int focusIndex;

	/** Index of the item that gets the focus when the menu is set up */
	private int topIndex;

	/** Type of menu display: 1 draws a radio mark beside each item */
	private int layoutMode;

	/** Total number of items in the menu */
	private int itemCount;
	private boolean highlighted;

	/** Horizontal position in pixels of the item text, or -1 before the first paint */
	private int rowY;

	/** Vertical position in pixels of the first visible row */
	private int columnX;

	/** Height in pixels of each row */
	private int rowHeight;

	/** Number of elements visible on the screen */
	private int visibleCount;

	private int offsetTop;

	private int extraOffset;

	/** Row height before the spare space was spread between rows; used as highlight height */
	private int prevRowHeight;

	/** Index of the element that appears at the top of the visible menu area, or -1 before setup */
	private int firstVisible;

	/** Vertical offset of the text inside a row */
	private int scrollPad;

	private int innerPad;
	private int shiftX;
	private int minClipWidth;
	private int titleHeight;

	/** Time when the focus last moved. The focused item starts scrolling
	    500 ms later so that its entire text becomes visible. */
	private long lastFocusTime;

	/** True if the menu uses a scrollbar. Set in the "setup" method. */
	private boolean hasScrollbar;

	/** Index of the focused item */
	private int selectedIndex;

	@Override
	public void onVisibility( int type ) {
	}

	/** Constructor of a scrolling menu. */
	public ScrollMenu( final gs60cpd mcanvas , final MenuListener listener1 , final String title , final int backAction , final int type , final int titleButtonAction ) {
		super( mcanvas );

		listener = listener1;
		backKey = backAction;
		layoutMode = type;

		focusIndex = 0;
		topIndex = 0;
		firstVisible = -1;
		titleItem = new MenuItem( null , title , 0 , 0 , 0 , flags | 0x1000 );

		minClipWidth = 64;
	}

	/**
	 * Phase 1 lays out the rows. Every phase sets the alternative back label flag when backKey is
	 * -1, and that flag is never cleared.
	 */
	@Override
	public final void setup( final int phase ) {
		final long currentTime = System.currentTimeMillis();
		final int initWidth;

		if ( phase == 1 ) {
			itemCount = this.items.size();

			canvas.drawTitle( this.titleItem , this.titleItem.flags );
			titleHeight = canvas.drawPanel( 3 , 26 , 122 , 92 );
			// Height left for rows. For example, a titleHeight of 8 gives 128 - 12 - 28 - 8 = 80
			// pixels.
			initWidth = ( 128 - 12 - 28 - titleHeight );

			rowHeight = canvas.painter.height + 2;	// fontHeight + padding
			innerPad = rowHeight - 2;
			scrollPad = 0;
			extraOffset = 0;
			offsetTop = 0;

			if ( offsetTop > ( rowHeight - 2 ) ) {
				scrollPad = ( ( offsetTop - rowHeight ) >> 1 ) + 1;
				rowHeight = offsetTop + 2;
				innerPad = offsetTop;
			}

			if ( extraOffset != 0 ) {
				extraOffset += 3;
			}

			// Number of rows that fit, for example 80 / 12 = 6. It is capped at itemCount, so
			// short menus get no scrollbar.
			visibleCount = ( initWidth / rowHeight );
			hasScrollbar = true;

			if ( visibleCount >= itemCount ) {
				visibleCount = itemCount;
				hasScrollbar = false;
			}

			prevRowHeight = rowHeight;

			// Spread the spare space evenly between the rows
			if ( visibleCount < itemCount ) {
				// Worked example: with 80 pixels, rows of 12 and 6 visible rows, 8 spare pixels /
				// 7 gaps = 1, so rows become 13. prevRowHeight keeps 12.
				rowHeight += ( ( ( initWidth ) - ( visibleCount * rowHeight ) ) / ( visibleCount + 1 ) );
			}

			// Top y of the first row, with leftover space split above and below. For example 28 +
			// ((80 - 6 * 13) >> 1) = 29.
			columnX = 28 + ( ( ( initWidth ) - ( visibleCount * rowHeight ) ) >> 1 );
			// Leave room for the header panel
			columnX += ( titleHeight );

			// A negative value makes the next paint measure every item again.
			rowY = -1;

			// Move the focus to the first enabled item
			selectedIndex = topIndex;
			// At least one item must lack flag 0x20000, otherwise this loop never ends. An empty
			// menu fails in elementAt.
			while ( ( ( ( MenuItem ) items.elementAt( selectedIndex ) ).flags & 0x20000 ) != 0 ) {
				selectedIndex = ( selectedIndex + 1 ) % itemCount;
			}

			// Only the first setup picks the scroll position. Later setups keep it.
			if ( firstVisible < 0 ) {
				// Puts the focused item in the middle of the window, then pulls the window back so
				// the last page is full. For example, 10 items, 6 visible, focus 9: 9 - 2 = 7,
				// reduced to 4.
				firstVisible = selectedIndex - ( ( visibleCount - 1 ) >> 1 );
				while ( ( firstVisible + visibleCount ) > itemCount ) {
					firstVisible--;
				}
				if ( firstVisible < 0 ) {
					firstVisible = 0;
				}
			}

			lastFocusTime = currentTime;
		}

		// A back action of -1 uses the alternative back label
		if ( backKey == -1 ) {
			flags |= 0x80000;
		}

	}

	/**
	 * Keys 48 to 57 are the character codes of '0' to '9' and are mapped to the arrow and fire
	 * codes.
	 */
	@Override
	public final void handleKey( int key ) {
		final long currentTime = System.currentTimeMillis();
		final MenuItem item;

		// Map the numeric keys: 8 down, 2 up, 5 fire, 4 left, 6 right
		if ( key == 56 ) {
			key = 11;
		}

		if ( key == 50 ) {
			key = 10;
		}

		if ( key == 53 ) {
			key = 1;
		}

		if ( key == 52 ) {
			key = 12;
		}

		if ( key == 54 ) {
			key = 13;
		}

		item = ( MenuItem ) items.elementAt( selectedIndex );

		// Every key press asks for an immediate repaint.
		canvas.requestPaint( 0 , true );
		if ( ( key == 1 ) || ( key == 4 ) ) {
			// Activate the focused item
			if ( item.enabled ) {
				listener.onItemSelected( selectedIndex , item.value , item.id );
				if ( item.action != 0 ) {
					listener.onAction( item.action );
				}
				canvas.sound.play( canvas.selectSound , 50 , 0 );
			}
		} else if ( ( key == 12 || key == 13 ) && ( item.flags & 0x40000 ) != 0 && item.enabled ) {
			// Change the value of an item with left and right arrows
			listener.onItemChanged( item , item.value , key == 12 ? -1 : key == 13 ? 1 : 0 );
			canvas.sound.play( canvas.selectSound , 50 , 0 );
		} else if ( backKey != 0 &&
				( key == 2 || key == 3 ) ) {
			listener.cancelled = true;
			listener.onAction( backKey );
		} else if ( ( key == 12 )
				&& ( titleItem.leftAction != 0 ) ) {
			listener.onAction( titleItem.leftAction );
			canvas.sound.play( canvas.selectSound , 50 , 0 );
		} else if ( ( key == 13 )
				&& ( titleItem.rightAction != 0 ) ) {
			listener.onAction( titleItem.rightAction );
			canvas.sound.play( canvas.selectSound , 50 , 0 );
		} else if ( ( key == 10 ) || ( key == 11 ) ) {
			// Moves at least one row and skips items with flag 0x20000. Wrapping at either end
			// jumps the window to the last or the first page.
			do {
				if ( key == 10 ) { // up
					selectedIndex--;
					if ( selectedIndex < 0 ) {
						selectedIndex = itemCount - 1;
						// Shows the last full page. For example, 10 items with 6 visible start the
						// window at 4.
						firstVisible = ( itemCount - visibleCount );
					} else if ( selectedIndex < firstVisible ) {
						// The window scrolls one row at a time, and only when the focus leaves it.
						firstVisible--;
					}
				} else { // down
					selectedIndex++;

					if ( selectedIndex >= itemCount ) {
						selectedIndex = 0;
						firstVisible = 0;
					} else if ( selectedIndex >= ( firstVisible + visibleCount ) ) {
						firstVisible++;
					}
				}
			} while ( ( ( ( MenuItem ) items.elementAt( selectedIndex ) ).flags & 0x20000 ) != 0 );

			// Reset the "lastFocusTime" variable so that the current item
			// remains fixed for at least 500ms.
			lastFocusTime = currentTime;
			( ( MenuItem ) items.elementAt( selectedIndex ) ).scrollStart = 0;

		}
	} //handleKey

	/**
	 * Draws the visible rows and asks for another paint in 50 ms, which keeps the focused text
	 * scrolling.
	 */
	@Override
	public final void paint() {
		final long currentTime = System.currentTimeMillis();
		int width;
		int y;
		int textWidth;
		MenuItem item;

		canvas.painter.setColors( 0 , 0xffffff );

		// Width of the radio mark
		if ( layoutMode == 1 ) {
			width = ( canvas.smallPainter.height - 2 );
		} else {
			width = 0;
		}

		canvas.resetClip();

		// On the first paint, measure the items and place the text column
		if ( rowY < 0 ) {
			int maxWidth = 0;

			shiftX = 0;

			for ( int i = 0; i < itemCount; ++i ) {
				item = ( MenuItem ) this.items.elementAt( i );
				final int textSize = canvas.stringWidth( item.text );
				if ( textSize > maxWidth ) {
					maxWidth = textSize;
				}
				final int altSize = canvas.stringWidth( item.altText );
				if ( altSize > maxWidth ) {
					maxWidth = altSize;
				}
				// The wider of text and altText. It is used both to place the text column and to
				// place the value arrows.
				item.width = ( altSize > textSize ? altSize : textSize );
			}

			if ( layoutMode == 1 ) {
				// Centers the widest text together with the radio mark. For example, maxWidth 80
				// and width 8 give (122 - 80 + 14) >> 1 = 28. The minimum keeps the mark inside
				// the panel.
				this.rowY = ( 122 - maxWidth + 6 + width + extraOffset ) >> 1;
				if ( rowY < ( width + 6 + extraOffset ) ) {
					rowY = ( width + 6 + extraOffset );
				}
			} else {
				this.rowY = 3;
			}
			this.columnX = this.columnX;
			this.rowY += 3;

		}

		canvas.drawPanel( 3 , 26 , 122 , 92 );
		canvas.painter.setColors( 0 , 0xffffff );

		y = columnX;
		int checkFill = 0;
		int checkOutline = 0;

		if ( layoutMode != 1 ) {
			textWidth = 116;
		} else {
			// The text column shrinks by the space used for the radio mark.
			textWidth = 119 - ( rowY - 3 );
		}

		// Draw all the visible items of the list
		for ( int index = firstVisible; index < firstVisible + visibleCount; index++ ) {
			item = ( MenuItem ) this.items.elementAt( index );
			// Items measured with a negative width, such as ones added after the first paint, are
			// measured here.
			if ( item.width < 0 ) {
				final int textSize = canvas.stringWidth( item.text );
				final int altSize = canvas.stringWidth( item.altText );
				item.width = ( altSize > textSize ? altSize : textSize );
			}
			// These are MIDP anchors: 17 is HCENTER | TOP and 20 is LEFT | TOP.
			int anchor = 17;
			int x = rowY;
			int itemWidth = textWidth;
			if ( layoutMode != 1 ) {
				// Center of the text column. With rowY at 6 this gives 6 + 58 = 64, the screen
				// center.
				x += textWidth >> 1;
			}
			highlighted = true;
			if ( selectedIndex == index && highlighted ) {
				canvas.setColor( 0xc60202 );
				// The highlight uses the row height from before spreading, so spare pixels stay
				// between highlights.
				canvas.fillRect( 3 , y , 122 , prevRowHeight );
			}
			if ( layoutMode != 1 ) {
				int left = x - ( item.width >> 1 ) - extraOffset;
				if ( ( item.flags & 0x20 ) != 0 ) {
					left = 8;
				}
				// Left aligned item
				if ( ( item.flags & 0x20 ) != 0 ) {
					anchor = 20;
					itemWidth = 114;
					x = left + 2;
				}
			}
			if ( selectedIndex == index && highlighted ) {
				if ( layoutMode != 0 ) {
					// The checked item gets a filled mark. A fill of -1 draws only the outline.
					if ( focusIndex == index ) {
						checkFill = 0xffffff;
						checkOutline = 0xffffff;
					} else {
						checkFill = -1;
						checkOutline = 0xffffff;
					}
				}
				canvas.painter.setColors( item.outlineColor , item.focusColor );
				// Focused text starts scrolling 500 ms after the focus moved. scrollStart is set
				// once, so scrolling begins at offset 0.
				if ( currentTime - lastFocusTime > 500 ) {
					if ( item.scrollStart == 0 ) {
						item.scrollStart = currentTime;
						item.scrollOffset = 0;
					}
					if ( layoutMode != 1 ) {
						canvas.drawScrollingItem( item , x , y + 1 + scrollPad , itemWidth , anchor );
					} else {
						canvas.drawScrollingItem( item , rowY , y + 1 + scrollPad , textWidth , 20 );
					}
				} else if ( layoutMode != 1 ) {
					canvas.drawText( item.text , x , y + 1 + scrollPad , itemWidth , anchor );
				} else {
					canvas.drawText( item.text , rowY , y + 1 + scrollPad , textWidth , 20 );
				}
			} else {
				if ( focusIndex == index ) {
					checkFill = 0xffffff;
					checkOutline = 0xffffff;
				} else {
					checkFill = -1;
					checkOutline = 0xffffff;
				}
				canvas.painter.setColors( 0 , item.color );
				if ( layoutMode != 1 ) {
					canvas.drawText( item.text , x , y + 1 + scrollPad , itemWidth , anchor );
				} else {
					canvas.drawText( item.text , rowY , y + 1 + scrollPad , textWidth , 20 );
				}
			}
			if ( layoutMode == 1 ) {
				final int markX = rowY - 3 - ( width >> 1 ) - extraOffset;
				final int markY = y + ( prevRowHeight >> 1 );
				canvas.drawRadio( markX , markY , ( width >> 1 ) - 1 , checkOutline , checkFill , checkFill != -1 );
			}
			// Arrows beside items whose value changes with left and right
			if ( ( item.flags & 0x40000 ) != 0 && ( item.flags & 0x80000 ) == 0 ) {
				int color = item.color;
				if ( selectedIndex == index ) {
					final int mixed = gs60cpd.blendColor( 0xc60202 , item.focusColor , 3 , 4 );
					color = gs60cpd.blendColor( item.focusColor , mixed , canvas.pulse , 400 );
				}
				canvas.setColor( color );
				int arrowSpan = item.width;
				if ( arrowSpan > itemWidth ) {
					arrowSpan = itemWidth;
				}
				// Arrow span is clamped between the text width and minClipWidth. For example, a
				// span of 64 puts the triangles at x 26 to 29 and 99 to 102.
				if ( arrowSpan < minClipWidth ) {
					arrowSpan = minClipWidth;
				}
				if ( ( item.flags & 0x400000 ) == 0 ) {
					// Each step draws a column of height 7, 5, 3 or 1, so the triangles point away
					// from the text.
					for ( int i = 0; i < 4; i++ ) {
						canvas.fillRect( 64 - ( arrowSpan >> 1 ) - 2 - 1 - i , y + ( prevRowHeight >> 1 ) - ( 3 - i ) , 1 , ( ( 4 - i ) << 1 ) - 1 );
						canvas.fillRect( 64 + ( arrowSpan >> 1 ) + 2 + 1 + i , y + ( prevRowHeight >> 1 ) - ( 3 - i ) , 1 , ( ( 4 - i ) << 1 ) - 1 );
					}
				}
			}
			y += rowHeight;
		} //for

		// Draw soft keys labels
		int labLeft = -1;
		int labRight = -1;

		// If "backAction" is defined, we add a back label to the left softkey
		if ( backKey != 0 ) {
			// 6 is the alternative back label and 5 the normal one.
			labLeft = ( ( flags & 0x80000 ) != 0 ) ? 6 : 5;
		}

		// If the currently selected item has an action, we add a label to the right softkey.
		if ( ( ( MenuItem ) this.items.elementAt( selectedIndex ) ).action != 0 ) {
			labRight = 3;
		}

		// Flag 0x10 shows the right label even when the item has no action.
		if ( ( flags & 0x10 ) != 0 ) {
			labRight = 3;
		}

		canvas.drawSoftKeys( 0 , labLeft , labRight , 0 );

		// Paint the title
		canvas.drawTitle( titleItem , titleItem.flags | 0x4000 );

		// If the menu has more items than visible, we paint a scrollbar
		if ( hasScrollbar ) {
			canvas.drawScrollbar( itemCount , firstVisible , visibleCount , 64 , 27 + titleHeight , 90 - titleHeight , 0xe5bb30 , 0x2d2400 );
		}

		// Request a new paint in 50ms
		canvas.requestPaint( 50 , true );
	}

	/** Disables the last item of the menu and paints it grey. */
	public final void clearLastItem() {
		// The menu must not be empty: Vector.lastElement throws on an empty vector.
		int index = ( items.size() - 1 );
		final MenuItem item;

		( ( MenuItem ) items.lastElement() ).enabled = false;
		int color = 0x646464;
		int focusColor = 0x646464;
		item = ( MenuItem ) this.items.elementAt( index );
		item.focusColor = focusColor;
		item.color = color;
	}

	/** Marks the item with the given identifier as checked. */
	public final void selectItemById( final int ident ) {
		MenuItem item;
		// Leaves focusIndex at the first item with this id, or at -1 if none has it.
		focusIndex = 0;
		while ( focusIndex < items.size() ) {
			item = ( MenuItem ) items.elementAt( focusIndex );
			if ( item.id == ident ) {
				return;
			}
			focusIndex++;
		}
		focusIndex = -1; // Not found
	}

	/** Adds a new item to the menu. */
	public final void addItem( final MenuItem item ) {
		items.addElement( item );
	}

	/** Sets the item that gets the focus when the menu is set up. */
	public final void setTopIndex( final int i ) {
		// This takes effect only at the next phase-1 setup and must be a valid item index.
		this.topIndex = i;
	}

}
