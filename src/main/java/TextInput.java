/**
 * Multi-tap text entry. Each digit key, then '*' and '#', owns one group of charMap. Every group,
 * the last included, must end with the separator.
 */
final class TextInput extends Scene {

	private MenuListener listener;

	/** Title of the input menu */
	private MenuItem titleItem;
	private int flags;
	private StringBuffer input;
	private int exitAction;
	private int submitAction;

	/** Label of the left soft key */
	private int backColor;

	/** Label of the right soft key */
	private int fontStyle;
	private int maxLength;

	/** String containing all the characters that can be written, one group per key */
	private String charMap;

	/** Character used as separator between the key groups in "charMap" */
	private char separator;

	/** Index in "charMap" where the group of the last pressed key starts */
	private int charIndex;
	private boolean cursorVisible;
	private int boxTop;
	private int boxLeft;
	private int boxWidth;

	/** Last numeric key pressed */
	private int lastKey;

	/** Time when the last key was pressed, using the "System.currentTimeMillis()" method.
	    Pressing the same key again within 1200 ms replaces the last character with
	    the next one of the same group. */
	private long lastKeyTime;

	/** Position of the cursor and height of the character */
	private int caretX;
	private int caretY;
	private int caretHeight;

	/** Constructor for TextInput.
	    @param mcanvas canvas where the input will be displayed
	    @param listener1 Listener that is notified of the actions
	    @param message Title of the input panel
	    @param init_val_txt Initial text
	    @param exitColBottomBar Action sent when back is pressed on an empty text; 0 disables it
	    @param forwardTime Action sent after the text is confirmed
	    @param maxSizeLength Maximum number of characters
	    @param char_map Characters reachable through the numeric keys
	    @param textStyle Style flags of the title */
	public TextInput( gs60cpd mcanvas , MenuListener listener1 , String message , final String init_val_txt , int exitColBottomBar , int idleTime , int forwardTime , int actionId , int maxSizeLength , String char_map , char charSep , int textStyle ) {
		super( mcanvas );

		flags = textStyle;
		listener = listener1;
		titleItem = new MenuItem( null , message , 0 , 0 , 0 , flags | 0x1000 );
		input = new StringBuffer( maxSizeLength );
		input.append( init_val_txt );
		exitAction = exitColBottomBar;
		backColor = 5;
		submitAction = forwardTime;
		fontStyle = 3;
		maxLength = maxSizeLength;
		charMap = char_map;
		separator = charSep;
		// Setting the time 1201 ms in the past means the first press never counts as a repeat.
		lastKeyTime = System.currentTimeMillis() - 1200 - 1;

		cursorVisible = false;
		boxTop = Integer.MAX_VALUE;
		boxWidth = 0;
	}

	@Override
	public final void setup( final int flags ) {
	}

	@Override
	public final void handleKey( int key ) {
		final long t;
		cursorVisible = false;

		// Left deletes while there is text
		if ( ( key == 12 ) && ( input.length() > 0 ) ) {
			// Left deletes only while there is text. On empty text it is ignored as a non-writing
			// key.
			key = 2;
		}
		if ( ( key == 2 ) || ( key == 3 ) ) {
			// Delete last character
			if ( input.length() > 0 ) {
				input.deleteCharAt( input.length() - 1 );
				// Cancel the pending key so that the next press starts a new character
				lastKeyTime = System.currentTimeMillis() - 1200 - 1;
				return;
			}

			// Back on empty text does nothing when exitAction is 0.
			if ( exitAction == 0 ) {
				return;
			}
			listener.cancelled = true;
			listener.onAction( exitAction );
			return;
		}

		if ( ( key == 1 ) || ( key == 4 ) ) {
			// The text is passed to the listener before the submit action is sent.
			listener.onTextEntered( listener.state , input );
			listener.onAction( submitAction );
			canvas.sound.play( canvas.selectSound , 50 , 0 );
			return;
		}

		// Only digits, '*' and '#' write characters
		if ( ( key < 48 ) || ( key > 57 ) ) {
			if ( key != 42
					&& key != 35 ) {
				return; // Do nothing
			}
		}
		// '*' and '#' follow '9' in the character map
		if ( key == 42 ) {
			// 58 - 48 = 10 and 59 - 48 = 11 select the 11th and 12th groups.
			key = 58;
		} else if ( key == 35 ) {
			key = 59;
		}

		// If the same key was pressed recently, move to the next character of its group
		t = System.currentTimeMillis();
		if ( ( key == lastKey ) && ( ( t - lastKeyTime ) < 1200 ) ) {
			int index = charIndex;

			// Find the last character in the group
			while ( charMap.charAt( index ) != input.charAt( input.length() - 1 ) ) {
				index++;
			}

			// Pass the next character
			index++;

			// If it's the separator, we must return to the beginning of the group
			if ( charMap.charAt( index ) == separator ) {
				index = charIndex;
			}

			// Delete the last character, as we will replace it now
			input.deleteCharAt( input.length() - 1 );

			input.append( charMap.charAt( index ) );
			lastKeyTime = t;
		} // if
		else {
			lastKeyTime = t - 1200 - 1;

			// Skip the groups of the lower keys
			charIndex = 0;
			// Skips key - 48 separators. For example, '2' starts at the third group.
			for ( int i = 0; i < key - 48; i++ ) {
				while ( charMap.charAt( charIndex++ ) != separator )
					;
			} // for

			// Only add the character if you do not exceed the maximum size
			if ( ( input.length() < maxLength ) && ( charMap.charAt( charIndex ) != separator ) ) {
				input.append( charMap.charAt( charIndex ) );
				// Groups with a single character do not wait for another press
				if ( charMap.charAt( charIndex + 1 ) != separator ) {
					// A single-character group keeps lastKeyTime expired, so the same key appends
					// a new character.
					lastKeyTime = t;
				}
			} // if

		} // else
		lastKey = key;
	} // handleKey

	/**
	 * Repaints every 100 ms. The caret toggles on each paint and uses the position measured by the
	 * previous paint.
	 */
	@Override
	public final void paint() {
		int y = 0;
		int h = 0;

		// Show the title
		canvas.drawTitle( titleItem , titleItem.flags );

		canvas.resetClip();
		if ( cursorVisible && ( caretY > 0 ) ) {
			canvas.setColor( 0x947d29 );
			canvas.fillRect( caretX , caretY , 1 , caretHeight );
		}
		cursorVisible = !cursorVisible;

		canvas.painter.setColors( 0 , 0xffffff );
		if ( boxTop == Integer.MAX_VALUE ) {
			boxTop = 3 + 23;
		}

		if ( boxWidth == 0 ) {
			boxLeft = 2 + 8;
			boxWidth = ( 128 - 22 );

			char charRef = ' ';
			int charWidth = 0;

			// Find the widest character of the character map
			for ( int i = 0; i < charMap.length(); i++ ) {
				final int width2 = canvas.substringWidth( charMap , i , 1 );
				if ( width2 > charWidth ) {
					charWidth = width2;
					charRef = charMap.charAt( i );
				}
			}

			final StringBuffer s = new StringBuffer( 2 );
			s.append( charRef );

			final int singleWidth = canvas.stringWidth( s.toString() );

			s.append( charRef );
			final int doubleWidth = canvas.stringWidth( s.toString() );

			// Width of a text of maximum length made of the widest character
			final int textWidth = ( doubleWidth - singleWidth ) * ( maxLength - 1 ) + singleWidth;
			// If it is smaller, center the text box horizontally
			if ( boxWidth > textWidth ) {
				boxLeft += ( boxWidth - textWidth ) >> 1;
				boxWidth = textWidth;
			}

		} // if

		// Measure the text first, then draw it centered vertically
		for ( int pass = 1; pass >= 0; pass-- ) {
			final int size = canvas.formatText( pass == 0 , input.toString() , boxLeft , 32 , boxWidth , pass == 0 ? 80 : 5000 , 32 - boxTop , 0 , 4 , 0 , 20 , -1 );
			if ( size > 80 ) {
				boxTop = ( 32 + 80 ) - size;
				y = 32 - 3;
				h = 86;
			} else {
				boxTop = ( 32 + ( ( 80 - size ) >> 1 ) );
				y = boxTop - 2 - 1;
				h = size + 2 * 3;
			}
		}
		caretX = canvas.caretX;
		// While a key can still change the last character, the cursor stays before it
		if ( System.currentTimeMillis() < ( lastKeyTime + 1200 ) ) {
			caretX -= canvas.lastCharWidth;
		} // if
		caretY = canvas.caretY;
		caretHeight = canvas.caretHeight;

		drawBox( boxLeft - 3 - 2 , y , boxWidth - 1 + 12 , h , 2 , 0x947d29 , 0x4a3810 );

		canvas.drawTitle( titleItem , titleItem.flags | 0x4000 );

		// Draw the labels of soft keys
		int cc = backColor;
		// The left label is hidden when back would do nothing.
		if ( input.length() == 0 && exitAction == 0 ) {
			cc = -1;
		}
		canvas.drawSoftKeys( 0 , cc , fontStyle , 0 );

		canvas.requestPaint( 100 , true );
	}

	/**
	 * Two-pixel bevel: top and left edges in colorDark, bottom and right edges in the second
	 * color.
	 */
	private void drawBox( final int x , final int y , final int w , final int h , final int rectangle_rounding_by_pixel , final int colorDark , final int uglyRainbowColorINVEGetAlphaCompleteInvst77 ) {
		for ( int i = 0; i < 2; i++ ) {
			canvas.setColor( colorDark );
			canvas.fillRect( x , ( y + i ) , ( w - i ) , 1 );
			canvas.fillRect( ( x + i ) , y , 1 , ( h - i - 1 ) );

			canvas.setColor( uglyRainbowColorINVEGetAlphaCompleteInvst77 );
			canvas.fillRect( ( x + i ) , y + h - i - 1 , w - i - 1 , 1 );
			canvas.fillRect( ( x + w - i - 1 ) , y + i , 1 , h - i );
		}
	}

}
