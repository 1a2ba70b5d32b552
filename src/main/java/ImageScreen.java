import javax.microedition.lcdui.Image;

/**
 * Splash screen showing an image or an animation. Keys work after duration, and the screen moves
 * on by itself after endTime.
 */
final class ImageScreen extends Scene {

	private MenuListener listener;

	/** Stores the animation for the splash screen. */
	private AnimatedImage animation = new AnimatedImage();
	private int backgroundColor;

	/** Time after which the screen reacts to keys. */
	private long duration;

	/** Time after which the screen passes to the next action by itself. */
	private long endTime;
	private int actionId;
	private int nextAction;
	private int exitAction;

	/** Name of the image containing the splash screen. */
	private String imagePath;

	/** Image used to draw the screen. */
	private Image image;

	/** True if the image used by the screen is stored inside an "AnimatedImage" class. */
	private boolean useSprite;
	private int flags;

	/** Time when the screen was first painted. */
	private long startTime;
	private long elapsed;

	/** Set when a key is pressed */
	private boolean resumed;
	private boolean waitingForFrame;
	private int frameCount;
	private boolean started;
	private int imageX;
	private int imageY;

	@Override
	public final void setup( int phase ) {
		// With flag 0x10000 the listener paints, so nothing is loaded.
		if ( phase == 1 && ( ( flags & 0x10000 ) == 0 ) ) {
			final int width;
			final int height;
			// PNG images are loaded directly, falling back to a JPG with the same name
			if ( imagePath.endsWith( ".png" ) ) {
				try {
					image = Image.createImage( imagePath );
				} catch ( final Exception e ) {
				}
				// Either the PNG or the JPG must load, since the size is read from image next. For
				// example, "logo.png" falls back to "logo.jpg".
				if ( image == null ) {
					try {
						image = Image.createImage( new StringBuffer( imagePath.substring( 0 , imagePath.length() - 4 ) ).append( ".jpg" ).toString() );
					} catch ( final Exception e ) {
					}
				}
				width = image.getWidth();
				height = image.getHeight();
				// useSprite starts true, so only ".png" paths draw a plain image.
				useSprite = false;
			} else {
				final int mode = ( ( flags & 0x100 ) != 0 ) ? 1 : 3;
				animation.loadFrames( canvas , imagePath , mode , 64 , 64 );
				width = animation.width;
				height = animation.height;
			}

			// Center the image; with flag 0x100 an image taller than the screen is aligned to the top
			imageX = ( ( 128 - width ) >> 1 );
			if ( ( flags & 0x100 ) != 0 && 128 < height ) {
				imageY = 0;
				return;
			}
			imageY = ( ( 128 - height ) >> 1 );
		}
	}

	/**
	 * Any nonzero visibility drops the image or releases the animation frames. Phase-1 setup loads
	 * them again.
	 */
	@Override
	public final void onVisibility( int visibility ) {
		if ( visibility != 0 ) {
			if ( !useSprite ) {
				image = null;
				return;
			}
			animation.release();
		}
	}

	@Override
	public final void handleKey( int key ) {
		resumed = true;
		// Keys count only after duration has passed, the screen has started and the canvas is not
		// busy.
		final boolean imagePainted = ( ( ( ( System.currentTimeMillis() - startTime ) > duration ) ) && started && ( canvas.busyState == 0 ) );

		if ( key == 2 ) {
			// An action id of -1 lets back act before the screen is ready.
			if ( imagePainted || ( actionId == -1 ) ) {
				listener.cancelled = true;
				listener.onAction( actionId );
			}
		} else if ( key == 1 ) {
			if ( imagePainted ) {
				canvas.sound.play( canvas.selectSound , 50 , 0 );
				listener.onAction( nextAction );
			}
		} else {
			if ( imagePainted ) {
				canvas.sound.play( canvas.selectSound , 50 , 0 );
				listener.onAction( exitAction );
			}
		}
	} //handle key

	@Override
	public final void paint() {
		// After a key press, skip the remaining display time
		if ( resumed ) {
			if ( elapsed >= duration ) {
				// Moves the start back by endTime, so the next check passes endTime and the screen
				// goes to nextAction.
				startTime -= endTime;
				resumed = false;
			}
		}

		boolean imagePainted;
		if ( ( flags & 0x200 ) != 0 ) {
			// With flag 0x200 the screen starts only after endTime. Otherwise it starts on the
			// second paint, when frameCount goes from 1 to 2.
			imagePainted = elapsed > endTime;
		} else {
			imagePainted = frameCount++ == 1;
		}
		waitingForFrame = true;

		if ( imagePainted ) {
			if ( !started && waitingForFrame ) {
				canvas.busyState = listener.state;
				started = true;
			}
		}

		// With flag 0x10000 the listener paints the screen
		if ( ( flags & 0x10000 ) != 0 ) {
			listener.onPaint();
		} else {
			canvas.setColor( backgroundColor );
			canvas.fillRect( 0 , 0 , 128 , 128 );

			if ( !useSprite ) {
				canvas.drawImage( image , imageX , imageY );
			} else {
				animation.drawFrames( canvas , imageX , imageY );
			}
		}

		// Timing starts after the first frame is drawn.
		if ( startTime == 0 ) {
			startTime = System.currentTimeMillis();
		}

		elapsed = ( System.currentTimeMillis() - startTime );

		// Checks the time to see if you should go to the next action
		if ( ( ( elapsed ) > endTime ) && started && ( canvas.busyState == 0 ) ) {
			listener.onAction( nextAction );
		} else {
			int delay = 200;
			if ( ( flags & 0x10000 ) != 0 ) {
				// Listener-painted screens repaint every 16 ms, images every 200 ms.
				delay = 16;
			}
			canvas.requestPaint( delay , true );
		}
	}

	/** Constructor of a new splash screen.
	    @param mcanvas canvas where the screen will be painted
	    @param listener1 Listener that is notified when an action occurs
	    @param bgColor Background color of the screen
	    @param showTime Time after which the screen reacts to keys
	    @param idleTime Time after which the screen passes to "actionFire" by itself
	    @param actionFire Action sent when the screen finishes or the fire key is pressed
	    @param actionOther Action sent when any other key is pressed
	    @param imageName Name of the resource containing the image
	    @param flags1 Display options */
	public ImageScreen( gs60cpd mcanvas , MenuListener listener1 , int bgColor , long showTime , long idleTime , int actionBack , int actionFire , int actionOther , String imageName , int flags1 ) {
		super( mcanvas );

		listener = listener1;

		backgroundColor = bgColor;
		duration = showTime;
		endTime = idleTime;
		actionId = actionBack;
		nextAction = actionFire;
		exitAction = actionOther;
		imagePath = imageName;

		useSprite = true;
		flags = flags1;
		startTime = 0;
		elapsed = 0;
		resumed = false;
		waitingForFrame = false;
		frameCount = 0;
		started = false;

	}

}
