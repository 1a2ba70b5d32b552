/*
 * Runs the play screen of a dart game. It holds the session, loads the HUD art and each location's
 * sprite layout and hit zones, and drives play through a state machine. Each paint() call clamps
 * the clock, runs every pending change from state to nextState, lets updateFrame move the camera,
 * panels and message bar, and then draws the world, board, pins, power meter, HUD and popup.
 * onKey, onKeyUp and onDrag only change nextState, keyMask or the charge; they do not draw.
 * loadState and saveState mirror one little-endian byte layout, kept either in the quick-play
 * buffer or in a profile's scratch array, while writeState and readState stream the records and
 * per-level progress. loadImages must run before onShow(1) and paint, because it binds the game
 * and fills the size fields and tables they read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Fields named cam, target, goal, saved, pos, msgY, bottomY and panelPos hold Q14 fixed point,
 * which is the pixel value shifted left by 14. They are turned back into pixels with (v + 8192) >>
 * 14, which rounds to the nearest pixel. The screen is 360 by 640 pixels, and the camera point is
 * drawn at the screen centre.
 */
final class GameScreen extends Screen
{
	/**
	 * Rules and board object. loadImages binds it, paint draws it inside the view rectangle, and
	 * loadState and saveState copy its fields one by one.
	 */
	public DartGame game = new DartGame();
	/**
	 * Four save profiles. saveState picks a profile's store by finding the profile whose scratch
	 * array is the current data, and writes that profile's name and eighteen stats with it.
	 */
	public StatTable[] slots = new StatTable[4];
	/**
	 * Quick-play session bytes, the same 2065 length that readState copies back. Zeroing it in the
	 * constructor leaves byte 0 at 0, which loadState reads as having no session section.
	 */
	public byte[] buffer = new byte[2065];
	/**
	 * Session array last handed to loadState. saveState encodes back into this same array, so the
	 * array must be long enough for the whole encoded session, including the variable-length
	 * texts.
	 */
	public byte[] data;
	/**
	 * Set by endTurn when a match is over. While it is true, resetLevel keeps the current board
	 * and loadState skips game.reset.
	 */
	public boolean finished;
	/**
	 * Set when a throw or a finished turn reports flag bit 2. updateScore consumes it to book the
	 * result and then saves.
	 */
	private boolean pendingSave;
	/**
	 * State to return to when the menu popup of state 131 is dismissed.
	 */
	private int savedState;
	/**
	 * Set by resetLevel and cleared by the first touch press, which opens the menu popup of state
	 * 131.
	 */
	private boolean menuOpen;
	/**
	 * Index into slots, or -1 for no profile. Only whether it is non-negative is saved, so
	 * loadState can clear it but never restores an index.
	 */
	public int selectedSlot;
	public int location;
	public int upgradeLevel;
	public int difficulty;
	public int gameMode;
	public int selectedItem;
	/**
	 * Chooses the flight frame offsets in drawPins. onShow reloads the frames when it differs from
	 * currentTheme.
	 */
	public int theme;
	private int animFrameCount;
	private int currentTheme;
	private int spareByte;
	private int spareInt;
	/**
	 * 0 while idle, 1 while the shot is charging and the meter swings, 2 once the shot is
	 * released.
	 */
	private int chargeState;
	/**
	 * Meter size drawn on the previous frame. A partial redraw repaints only the strips between it
	 * and the new size.
	 */
	private int lastMeterSize;
	/**
	 * False only for the partial redraw of a charging frame. drawSprites and drawTiled then paint
	 * just the dirty rectangles.
	 */
	private boolean redrawAll;
	/**
	 * Five screen rectangles stored as left, top, right and bottom edges. drawTiled draws only
	 * inside them, and drawSprites collapses each one to zero width when it finishes, so a
	 * rectangle covers a single redraw.
	 */
	private int[] dirtyLeft = new int[5];
	private int[] dirtyTop = new int[5];
	private int[] dirtyRight = new int[5];
	private int[] dirtyBottom = new int[5];
	/**
	 * Makes state 60 play the time-up sound once after a classic turn runs out of time.
	 */
	private boolean timeUpPending;
	/**
	 * Set while onShow replays keys, so that saveState fills the session bytes but writes no
	 * store. paint clears it again.
	 */
	private boolean saveSuppressed;
	/**
	 * Location whose sprites and zones are loaded, or -1 for none. resetScreen reloads only when
	 * location differs from it.
	 */
	private int currentLevel;
	private int spriteCount;
	/**
	 * Tile cache of up to 30 images, keyed by group and image id. A tileId of 0 marks a free
	 * entry, which resetScreen restores for all entries on a location change.
	 */
	private Image[] tileImages = new Image[30];
	private int[] tileGroup = new int[30];
	private int[] tileId = new int[30];
	private int[] tileWidth = new int[30];
	private int[] tileHeight = new int[30];
	/**
	 * Up to 50 placed sprites. After loadSprites, spriteCols and spriteRows hold how many times
	 * the tile repeats across and down, and resetScreen derives the right and bottom edges from
	 * those counts.
	 */
	private int[] spriteX = new int[50];
	private int[] spriteY = new int[50];
	private int[] spriteRight = new int[50];
	private int[] spriteBottom = new int[50];
	private int[] spriteTile = new int[50];
	private int[] spriteCols = new int[50];
	private int[] spriteRows = new int[50];
	/**
	 * Level number whose zones are loaded; it indexes the per-level progress arrays below.
	 */
	private int zoneLevel;
	private int zoneCount;
	/**
	 * Number of 't' zones in the level. A level is complete when all of these bits are set in
	 * collected.
	 */
	private int toggleCount;
	/**
	 * State to enter once the popup of state 45 is dismissed.
	 */
	private int pendingAction;
	/**
	 * Action or message number picked by a zone hit, or -1 when no zone was hit.
	 */
	private int hitAction;
	/**
	 * Per level 0..3: collected has one bit per toggle zone hit, strikes counts returns to the
	 * level without a reward, and firstVisit and rewarded record the first message and the
	 * completion reward. writeState saves all of these except needPrompt.
	 */
	private int[] collected = new int[4];
	private int[] strikes = new int[4];
	private boolean[] needPrompt = new boolean[4];
	private boolean[] firstVisit = new boolean[4];
	private boolean[] rewarded = new boolean[4];
	/**
	 * Hit zones of the current level from loadLevel, up to 64, in world pixels. zoneTarget holds
	 * the toggle index for zones flagged 't', or -1, and zoneFlag holds the action or string
	 * number.
	 */
	private int[] zoneX = new int[64];
	private int[] zoneY = new int[64];
	private int[] zoneW = new int[64];
	private int[] zoneH = new int[64];
	private int[] zoneTarget = new int[64];
	private int[] zoneFlag = new int[64];
	/**
	 * Pin sprite strip of five frames side by side; pinFrame picks the frame.
	 */
	private Image[][] pinImages = new Image[1][1];
	/**
	 * Three flight frames drawn in state 40, loaded by onShow for the current theme.
	 */
	private Image[] aniFrames = new Image[3];
	public Image markImage;
	private Image meterVert;
	private Image meterHoriz;
	private Image reticle;
	private Image target;
	private Image tabLeft;
	private Image tabRight;
	private Image tabBottom;
	private Image dart;
	private Image popup;
	private Image caddy;
	private Image shoot;
	/**
	 * Width of one icon in the hud icon strip, which is split into ten frames; panelState picks
	 * the frame.
	 */
	private int barSegment;
	private int tabLeftWidth;
	private int tabRightWidth;
	private int tabBottomWidth;
	private int dartFrameWidth;
	private int barWidth;
	private int popupWidth;
	private int caddyWidth;
	private int shootWidth;
	private int barHeight;
	private int tabLeftHeight;
	private int tabRightHeight;
	private int tabBottomHeight;
	private int dartHeight;
	private int barImageHeight;
	private int popupHeight;
	private int caddyHeight;
	private int shootHeight;
	/**
	 * Height the message bar slides by, taken from the right tab image.
	 */
	private int messageBarHeight;
	/**
	 * Left edge of the dart icons on the right tab.
	 */
	private int rightTabX;
	private int dartSpacing;
	private Image locationImage;
	private int currentLocImg;
	/**
	 * Width of the tile loaded with heap limit 1. classifyHit uses it as the board size bound.
	 */
	private int baseWidth;
	/**
	 * Board area in world pixels. game.draw renders here, and moveCursor can hold the camera over
	 * it.
	 */
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int worldWidth;
	private int worldHeight;
	/**
	 * Camera centre in Q14 world coordinates.
	 */
	private int camX;
	private int camY;
	/**
	 * Board centre in Q14, which is 1236 and 558 pixels. Scoring distances are measured from this
	 * point.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Camera position that resetLevel returns to; loadImages copies it from the board centre.
	 */
	private int startX;
	private int startY;
	/**
	 * Game clock in milliseconds, which is wall time plus timeOffset. paint and the key handlers
	 * set it, lastTime is the previous frame, and frameDelta is the step between the two.
	 */
	private long now;
	private long lastTime;
	private int frameDelta;
	/**
	 * Negative shift that removes pauses and long frame stalls from the game clock.
	 */
	private long timeOffset;
	private long pausedAt;
	/**
	 * Count of onHide calls without a matching onShow; the game clock runs only while it is 0. It
	 * starts at 1 because the screen is hidden until the first onShow.
	 */
	private int pauseCount;
	private int frameCounter;
	private int maxSpeed;
	/**
	 * Nine-patch layout shared by image ids 110 and 313: the piece size and grid counts that
	 * loadSprites sets when imgKind is 1.
	 */
	private int pieceW;
	private int pieceH;
	private int gridRows;
	private int gridCols;
	/**
	 * How ids 110 and 313 are drawn: 0 as a plain image, 1 as a stretched nine-patch, and 2 as a
	 * filled, framed box.
	 */
	private byte imgKind;
	/**
	 * Q14 point that moveTowards steers the camera to in states 7, 8 and 9.
	 */
	private int goalX;
	private int goalY;
	/**
	 * True when the camera should stay over the board area; moveCursor then clamps it to the view
	 * rectangle.
	 */
	private boolean tappedView;
	/**
	 * Camera spot remembered when state 9 moves to the board, and restored as the goal for state
	 * 8.
	 */
	private int savedX;
	private int savedY;
	/**
	 * Direction keys held or tapped, as bit pairs from setKeyMask. The bits in 0xaaaa move one
	 * pixel once, and the bits in 0x5555 keep moving until onKeyUp clears them.
	 */
	private int keyMask;
	/**
	 * Time of the last direction press, which starts the acceleration ramp in moveCursor.
	 */
	private long keyPressTime;
	/**
	 * Start of the current meter swing.
	 */
	private long chargeStart;
	/**
	 * Scatter radius in Q14. It is the meter value while charging, or the computed spread for a
	 * computer throw; state 40 offsets the pin by speed minus one pixel.
	 */
	private int speed;
	/**
	 * Peak meter value, 140 pixels in Q14.
	 */
	private int baseSpeed;
	/**
	 * True for one frame after the meter value changes sign; paint then shrinks the meter circle
	 * to 1.
	 */
	private boolean meterWrapped;
	private boolean oldNegative;
	/**
	 * Per difficulty 0..3: the meter speed multiplier and a Q14 scale.
	 */
	private int[] speedFactorTable = new int[4];
	private int[] speedScaleTable = new int[4];
	/**
	 * True when no panel, message bar or tab moved this frame. States 12 and 14 wait on it, and
	 * the turn timer runs only while it holds.
	 */
	private boolean settled;
	/**
	 * Top of the message bar in Q14 screen pixels, and the wrapped hint height that drawHud
	 * measures for the next layout.
	 */
	private int msgY;
	private int hintHeight;
	/**
	 * titleShown is false while a new hint waits to be copied from pendingHint; msgShown is false
	 * while the title differs from pendingTitle.
	 */
	private boolean titleShown;
	private boolean msgShown;
	/**
	 * Top of the bottom tab in Q14; bottomDown slides the tab into view.
	 */
	private int bottomY;
	private boolean bottomDown;
	/**
	 * Time of the last throw result. It starts the blink of the next dart icon in drawHud.
	 */
	private long popupTime;
	/**
	 * Two soft buttons, index 0 on the right and 1 on the left. panelPos is the Q14 top,
	 * panelState the icon shown (-1 hides it), panelTarget the icon wanted, and panelAnim the
	 * state entered on a press.
	 */
	private int[] panelPos = new int[2];
	private int[] panelState = new int[2];
	private int[] panelTarget = new int[2];
	private int[] panelAnim = new int[2];
	/**
	 * Shown and pending text for the message bar and the hint. updateFrame copies each pending
	 * value across while the bar is off screen.
	 */
	private StringBuffer titleText = new StringBuffer(3);
	private StringBuffer pendingTitle = new StringBuffer(3);
	private StringBuffer hintText = new StringBuffer(127);
	private StringBuffer pendingHint = new StringBuffer(127);
	private int dialogHeight;
	/**
	 * Popup title and body for drawDialog; an empty body means no popup.
	 */
	private StringBuffer popupTitle = new StringBuffer(8);
	private StringBuffer popupBody = new StringBuffer(511);
	/**
	 * Page start offsets into popupBody as returned by wrapText; popupIndex is the page shown.
	 */
	private short[] popupChoices = new short[16];
	private int popupIndex;
	/**
	 * Shared text buffer for building messages. paint clears it each frame, and several states
	 * refill it.
	 */
	private StringBuffer scratch = new StringBuffer(511);
	/**
	 * Bit n is set once hint prompt 272 + n has been shown, so tryShowHint shows each of those
	 * prompts once; writeState saves it.
	 */
	public int score;
	/**
	 * Prompt shown by state 95: promptId is the body string, promptSlot the title string, and
	 * promptAction the state entered when it is dismissed.
	 */
	private int promptId;
	private int promptSlot;
	private int promptAction;
	/**
	 * Result of classifyHit: the number hit and a region code.
	 */
	private int hitNumber;
	private int hitMultiplier;
	/**
	 * Result bits from game.handleHit and game.finishTurn. Bit 2 sets pendingSave, bit 8 sends
	 * state 55 to 60 or 5 instead of 80, bit 0x10 picks 5 and hides the bottom tab, and the higher
	 * bits only select hints.
	 */
	private int flags;
	/**
	 * Current state. paint enters nextState whenever the two differ, so setNextState only
	 * schedules a change.
	 */
	private int state;
	private int nextState;
	private long stateStart;
	/**
	 * Up to four thrown pins in Q14 world coordinates, with each pin's sprite frame and whether it
	 * is drawn.
	 */
	private int[] posX = new int[4];
	private int[] posY = new int[4];
	private int[] pinFrame = new int[4];
	/**
	 * Draw order of the pins, produced by the sort in drawPins.
	 */
	private int[] order = new int[4];
	private boolean[] active = new boolean[4];
	/**
	 * Seat whose turn is shown.
	 */
	private int selected;
	/**
	 * Number of pins thrown in the current turn.
	 */
	private int shotCount;
	public StringBuffer[] names = new StringBuffer[4];
	/**
	 * Opponent index 0..17 for each seat, or -1 for a human seat; resetLevel sets ranks[1] from
	 * selectedItem.
	 */
	public int[] ranks;
	public int[] scores;
	private int[] opponentSkill;
	private int[] opponentLevels;
	private int[] opponentSpread;
	public int[] stakes;
	/**
	 * Eight tables of four rows of five entries; getRecordScore shows the index formula.
	 */
	private int[] recordScore;
	public StringBuffer[] recordName;
	public boolean[] recordNew;
	private int[] recordRank;
	public int[] prizeAmounts;
	public int[] prizeCounts;
	/**
	 * winsA counts the human's game wins and winsB the opponent's within a series that ends at two
	 * wins; rounds counts finished series.
	 */
	public int winsA;
	public int winsB;
	public int rounds;
	/**
	 * deck holds the seven opponents drawn for a series, and rankOrder the three chosen, one per
	 * round.
	 */
	private int[] deck;
	private int[] rankOrder;
	public StringBuffer statusText;

	public GameScreen(gs60cpd display)
	{
		super(display);
		for (int i = 0; i < 4; i++)
		{
			names[i] = new StringBuffer();
		}
		ranks = new int[4];
		scores = new int[4];
		opponentSkill = new int[18];
		opponentLevels = new int[18];
		opponentSpread = new int[18];
		stakes = new int[18];
		recordScore = new int[160];
		recordName = new StringBuffer[160];
		for (int i = 0; i < 160; i++)
		{
			recordName[i] = new StringBuffer();
		}
		recordNew = new boolean[160];
		recordRank = new int[160];
		prizeAmounts = new int[9];
		prizeCounts = new int[9];
		deck = new int[7];
		rankOrder = new int[3];
		statusText = new StringBuffer(511);
		for (int i = 0; i < 4; i++)
		{
			slots[i] = new StatTable();
		}
		location = 0;
		difficulty = 0;
		for (int i = 0; i < 2065; i++)
		{
			buffer[i] = 0;
		}
		// -1 makes the first drawLocation load its image and the first onShow(1) load the theme
		// frames.
		currentLocImg = -1;
		currentTheme = -1;
		finished = false;
		pendingSave = false;
		pauseCount = 1;
	}

	public final void loadImages()
	{
		// Binds the game to the display and this screen before anything reads it.
		game.bind(display, this);

		// Each image is tried as PNG and then as JPG; if both fail, the field stays null.
		try
		{
			this.meterVert = Image.createImage("/h_meter_vert.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.meterVert)
		{
			try
			{
				this.meterVert = Image.createImage("/h_meter_vert.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.meterHoriz = Image.createImage("/h_meter_horiz.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.meterHoriz)
		{
			try
			{
				this.meterHoriz = Image.createImage("/h_meter_horiz.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.target = Image.createImage("/h_target.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.target)
		{
			try
			{
				this.target = Image.createImage("/h_target.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.reticle = Image.createImage("/h_reticle.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.reticle)
		{
			try
			{
				this.reticle = Image.createImage("/h_reticle.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.tabLeft = Image.createImage("/h_ltab.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.tabLeft)
		{
			try
			{
				this.tabLeft = Image.createImage("/h_ltab.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.tabRight = Image.createImage("/h_rtab.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.tabRight)
		{
			try
			{
				this.tabRight = Image.createImage("/h_rtab.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.tabBottom = Image.createImage("/h_btab.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.tabBottom)
		{
			try
			{
				this.tabBottom = Image.createImage("/h_btab.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.dart = Image.createImage("/h_dart.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.dart)
		{
			try
			{
				this.dart = Image.createImage("/h_dart.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.popup = Image.createImage("/h_popup.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.popup)
		{
			try
			{
				this.popup = Image.createImage("/h_popup.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.caddy = Image.createImage("/h_caddypng.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.caddy)
		{
			try
			{
				this.caddy = Image.createImage("/h_caddypng.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.shoot = Image.createImage("/h_shoot.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.shoot)
		{
			try
			{
				this.shoot = Image.createImage("/h_shoot.jpg");
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			this.pinImages[0][0] = Image.createImage("/g_dart.png");
		}
		catch (Exception e)
		{
		}
		if (null == this.pinImages[0][0])
		{
			try
			{
				this.pinImages[0][0] = Image.createImage("/g_dart.jpg");
			}
			catch (Exception e)
			{
			}
		}

		// The tab, dart, caddy, shoot and popup images must have loaded, because their sizes are
		// read here.
		this.tabLeftWidth = this.tabLeft.getWidth();
		this.tabLeftHeight = this.tabLeft.getHeight();
		this.tabRightWidth = this.tabRight.getWidth();
		this.tabRightHeight = this.tabRight.getHeight();
		this.messageBarHeight = this.tabRightHeight;
		this.tabBottomWidth = this.tabBottom.getWidth();
		this.tabBottomHeight = this.tabBottom.getHeight();
		// The dart image is a strip of three icons (free, used and blinking), which drawHud picks
		// by offset.
		this.dartFrameWidth = this.dart.getWidth() / 3;
		this.dartHeight = this.dart.getHeight();
		this.caddyWidth = this.caddy.getWidth();
		this.caddyHeight = this.caddy.getHeight();
		this.shootWidth = this.shoot.getWidth();
		this.shootHeight = this.shoot.getHeight();
		this.barWidth = display.hud.icon.getWidth();
		this.barImageHeight = display.hud.icon.getHeight();
		// The hud icon strip holds ten equal frames.
		this.barSegment = this.barWidth / 10;
		this.barHeight = this.barImageHeight;
		this.popupWidth = this.popup.getWidth();
		this.popupHeight = this.popup.getHeight();
		this.dartSpacing = this.dartFrameWidth + 3;
		// Places the dart icons near the right edge of the 360-pixel screen.
		this.rightTabX = 360 - this.tabRightWidth + 62;

		// -1 makes the next resetScreen reload the location's sprites.
		currentLevel = -1;
		// These tables are indexed by computer opponent 0..17; ranks[] and selectedItem hold these
		// indices. stakes is what a single game adds to or takes from slot stat 8. Bits 24..30 of
		// opponentSkill are the exponent used in updateFrame state 30, and opponentSpread is the
		// Q14 scale applied there. opponentLevels has bit n set when the opponent can be drawn at
		// upgradeLevel n.
		stakes[0] = 15;
		// Each upgrade level 0..8 is set in exactly seven opponentLevels entries, which exactly
		// fills deck[7] in resetLevel. A level with more than seven opponents overruns the deck,
		// and one with fewer leaves stale entries in it.
		opponentSkill[0] = 111169536;
		opponentSpread[0] = 1122304;
		opponentLevels[0] = 1;
		stakes[1] = 25;
		opponentSkill[1] = 127934482;
		opponentSpread[1] = 1122304;
		opponentLevels[1] = 3;
		stakes[2] = 40;
		opponentSkill[2] = 144724005;
		opponentSpread[2] = 1122304;
		opponentLevels[2] = 7;
		stakes[3] = 60;
		opponentSkill[3] = 144723970;
		opponentSpread[3] = 1010073;
		opponentLevels[3] = 15;
		stakes[4] = 80;
		opponentSkill[4] = 106471445;
		opponentSpread[4] = 561152;
		opponentLevels[4] = 31;
		stakes[5] = 100;
		opponentSkill[5] = 161501216;
		opponentSpread[5] = 1122304;
		opponentLevels[5] = 31;
		stakes[6] = 150;
		opponentSkill[6] = 178278468;
		opponentSpread[6] = 897843;
		opponentLevels[6] = 63;
		stakes[7] = 250;
		opponentSkill[7] = 159404137;
		opponentSpread[7] = 1010073;
		opponentLevels[7] = 126;
		stakes[8] = 400;
		opponentSkill[8] = 195039250;
		opponentSpread[8] = 1346764;
		opponentLevels[8] = 124;
		stakes[9] = 600;
		opponentSkill[9] = 174592037;
		opponentSpread[9] = 673382;
		opponentLevels[9] = 248;
		stakes[10] = 800;
		opponentSkill[10] = 178286610;
		opponentSpread[10] = 897843;
		opponentLevels[10] = 240;
		stakes[11] = 1000;
		opponentSkill[11] = 178266112;
		opponentSpread[11] = 785612;
		opponentLevels[11] = 480;
		stakes[12] = 1500;
		opponentSkill[12] = 211832868;
		opponentSpread[12] = 1122304;
		opponentLevels[12] = 480;
		stakes[13] = 2500;
		opponentSkill[13] = 195084290;
		opponentSpread[13] = 729497;
		opponentLevels[13] = 448;
		stakes[14] = 4000;
		opponentSkill[14] = 228610049;
		opponentSpread[14] = 1122304;
		opponentLevels[14] = 384;
		stakes[15] = 6000;
		opponentSkill[15] = 211845206;
		opponentSpread[15] = 673382;
		opponentLevels[15] = 384;
		stakes[16] = 8000;
		opponentSkill[16] = 211832834;
		opponentSpread[16] = 617267;
		opponentLevels[16] = 256;
		stakes[17] = 10000;
		opponentSkill[17] = 211812354;
		opponentSpread[17] = 561152;
		opponentLevels[17] = 256;

		// Indexed by upgradeLevel 0..8. endTurn charges the amount as an entry fee, and
		// updateScore pays six times it for a series win or twice it for a loss; for example,
		// level 2 pays 6000 or 2000.
		this.prizeAmounts[0] = 250;
		this.prizeCounts[0] = 2;
		this.prizeAmounts[1] = 500;
		this.prizeCounts[1] = 3;
		this.prizeAmounts[2] = 1000;
		this.prizeCounts[2] = 1;
		this.prizeAmounts[3] = 2500;
		this.prizeCounts[3] = 2;
		this.prizeAmounts[4] = 5000;
		this.prizeCounts[4] = 1;
		this.prizeAmounts[5] = 10000;
		this.prizeCounts[5] = 3;
		this.prizeAmounts[6] = 25000;
		this.prizeCounts[6] = 1;
		this.prizeAmounts[7] = 50000;
		this.prizeCounts[7] = 2;
		this.prizeAmounts[8] = 100000;
		this.prizeCounts[8] = 3;

		// World size in pixels; moveCursor keeps the camera inside it.
		this.worldWidth = 2511;
		this.worldHeight = 1066;
		this.targetX = 20250624;
		this.targetY = 9142272;
		this.viewX = 1690;
		this.viewY = 330;
		// These sizes feed game.layout, and the 25-pixel band above the board is left for labels.
		this.viewWidth = 333;
		this.viewHeight = 415;
		startX = this.targetX;
		startY = this.targetY;
		// Peak meter value, 140 pixels in Q14.
		this.baseSpeed = 2293760;

		// Meter phase gain per millisecond. With 8192 as the release point in updateSpeed,
		// difficulty 0 auto-releases after about 1366 ms and difficulty 3 after about 547 ms.
		speedFactorTable[0] = 6;
		speedFactorTable[1] = 8;
		speedFactorTable[2] = 12;
		speedFactorTable[3] = 15;

		// Q14 scales of 0.8, 1.0, 1.25 and 1.5625 per difficulty.
		speedScaleTable[0] = 13107;
		speedScaleTable[1] = 16384;
		speedScaleTable[2] = 20480;
		speedScaleTable[3] = 25600;

		maxSpeed = 8;

		// Seeds the default record tables if they are empty, and clears the new flags.
		this.initRecords();

		for (int i = 0; i < 4; i++)
		{
			needPrompt[i] = false;
		}
		display.repaintRequested = true;
	}

	/**
	 * Plays the sound at the given volume with no delay. The callers ignore the result.
	 */
	private boolean startPlayer(Player player, int volume)
	{
		display.sounds.play(player, volume, 0L);
		return true;
	}

	/** Parses the hit zones of a level from its text resource. */
	private void loadLevel(int index)
	{
		// zoneLevel also selects which progress entry the zone hits update.
		zoneLevel = index;
		zoneCount = 0;
		toggleCount = 0;
		// Reads string 17 + index of table 1. A null string, or one starting with a space, gives a
		// level with no zones.
		String content = display.strings.readString(1, 17 + zoneLevel);
		if (null == content || ' ' == content.charAt(0))
		{
			return;
		}
		// Each record is a leading character, then decimal x, y, width and height, a flag
		// character, and an action number, with each number ended by one non-digit. For example
		// "#12,34,56,78,t,9;" gives a zone at 12,34 sized 56 by 78 whose toggle index is the next
		// free one and whose action is 9.
		int i = 0;
		do
		{
			i++;
			char c;
			zoneX[zoneCount] = 0;
			while ((c = content.charAt(i++)) <= '9' && c >= '0')
			{
				zoneX[zoneCount] = zoneX[zoneCount] * 10 + c - '0';
			}
			zoneY[zoneCount] = 0;
			while ((c = content.charAt(i++)) <= '9' && c >= '0')
			{
				zoneY[zoneCount] = zoneY[zoneCount] * 10 + c - '0';
			}
			zoneW[zoneCount] = 0;
			while ((c = content.charAt(i++)) <= '9' && c >= '0')
			{
				zoneW[zoneCount] = zoneW[zoneCount] * 10 + c - '0';
			}
			zoneH[zoneCount] = 0;
			while ((c = content.charAt(i++)) <= '9' && c >= '0')
			{
				zoneH[zoneCount] = zoneH[zoneCount] * 10 + c - '0';
			}
			char flag = content.charAt(i);
			i++;
			i++;
			// Only 't' or 'T' zones count toward level completion, each taking the next bit index.
			if (flag != 't' && flag != 'T')
			{
				zoneTarget[zoneCount] = -1;
			}
			else
			{
				zoneTarget[zoneCount] = toggleCount++;
			}
			zoneFlag[zoneCount] = 0;
			while ((c = content.charAt(i++)) <= '9' && c >= '0')
			{
				zoneFlag[zoneCount] = zoneFlag[zoneCount] * 10 + c - '0';
			}
			zoneCount++;
			// The text must end right after a record's terminator; otherwise two more separator
			// characters are skipped before the next record.
			if (i >= content.length())
			{
				return;
			}
			i++;
		}
		while (true);
	}

	/** Parses the sprite layout of a level and loads the tiles that fit into the heap. */
	private void loadSprites(int index)
	{
		// Reads layout string index of table 1; a null string adds no sprites.
		String content = display.strings.readString(1, index);
		int maxHeap;
		// The heap size comes from the PROJ_Heap application property as a decimal number. A
		// missing value, or one with any non-digit, counts as 10,000,000.
		String heapProperty = display.getAppProperty("PROJ_Heap");
		parse:
		{
			if (heapProperty != null)
			{
				int value = 0;
				for (int i = 0; i < heapProperty.length(); i++)
				{
					char c = heapProperty.charAt(i);
					if (c < '0' || c > '9')
					{
						maxHeap = 10000000;
						break parse;
					}
					value = value * 10 + c - '0';
				}
				maxHeap = value;
			}
			else
			{
				maxHeap = 10000000;
			}
		}
		// Each record is a leading character, a one-digit group, a separator, then decimal image
		// id, x, y, width and height, an optional '<' or '>' marker, a heap limit in kilobytes and
		// one more number, which is skipped.
		if (null != content)
		{
			int j = 0;
			do
			{
				j++;
				int group = content.charAt(j++) - '0';
				j++;
				char c;
				int imageId = 0;
				while ((c = content.charAt(j++)) <= '9' && c >= '0')
				{
					imageId = imageId * 10 + c - '0';
				}
				spriteX[spriteCount] = 0;
				while ((c = content.charAt(j++)) <= '9' && c >= '0')
				{
					spriteX[spriteCount] = spriteX[spriteCount] * 10 + c - '0';
				}
				spriteY[spriteCount] = 0;
				while ((c = content.charAt(j++)) <= '9' && c >= '0')
				{
					spriteY[spriteCount] = spriteY[spriteCount] * 10 + c - '0';
				}
				spriteCols[spriteCount] = 0;
				while ((c = content.charAt(j++)) <= '9' && c >= '0')
				{
					spriteCols[spriteCount] = spriteCols[spriteCount] * 10 + c - '0';
				}
				spriteRows[spriteCount] = 0;
				while ((c = content.charAt(j++)) <= '9' && c >= '0')
				{
					spriteRows[spriteCount] = spriteRows[spriteCount] * 10 + c - '0';
				}
				// Layout values are authored at two thirds scale, so x 100 becomes 150.
				spriteX[spriteCount] = spriteX[spriteCount] * 3 / 2;
				spriteY[spriteCount] = spriteY[spriteCount] * 3 / 2;
				// Ids 307 and 303 keep their authored span, so only their position scales.
				if (imageId != 307 && imageId != 303)
				{
					spriteCols[spriteCount] = spriteCols[spriteCount] * 3 / 2;
					spriteRows[spriteCount] = spriteRows[spriteCount] * 3 / 2;
				}
				if (imageId == 113 || imageId == 115 || imageId == 116)
				{
					spriteY[spriteCount] = spriteY[spriteCount] + 5;
				}
				if (imageId == 317 || imageId == 318)
				{
					spriteY[spriteCount] = spriteY[spriteCount] - 3;
				}
				// Without a marker, or with '>', the sprite is kept when the heap exceeds the
				// limit; '<' keeps it only when the heap is at most the limit.
				c = content.charAt(j);
				boolean above = true;
				if (c == '<' || c == '>')
				{
					j++;
					if (c == '<')
					{
						above = false;
					}
				}
				int heapLimit = 0;
				while ((c = content.charAt(j++)) <= '9' && c >= '0')
				{
					heapLimit = heapLimit * 10 + c - '0';
				}
				while ((c = content.charAt(j++)) <= '9' && c >= '0')
				{
				}
				// For example a limit of 2000 is 2,048,000 bytes, so with the default heap of
				// 10,000,000 a '>' record loads and a '<' record is skipped.
				int limitBytes = heapLimit << 10;
				boolean fits = above ? maxHeap > limitBytes : maxHeap <= limitBytes;
				// Ids 110 and 313 are accepted without an image, because drawSprites can draw them
				// as boxes.
				if ((display.imageExists("/i_" + imageId + ".png") || imageId == 110 || imageId == 313) && fits)
				{
					// Finds the cache entry with this group and id, or claims the first free entry
					// and loads it there. An entry holding another id is passed over.
					int tile = 0;
					while (tile < 30 && (tileGroup[tile] != group || tileId[tile] != imageId))
					{
						if (tileId[tile] != 0)
						{
							tile++;
							continue;
						}
						tileGroup[tile] = group;
						tileId[tile] = imageId;
						if (display.imageExists("/i_" + imageId + ".png"))
						{
							try
							{
								this.tileImages[tile] = Image.createImage("/i_" + imageId + ".png");
							}
							catch (Exception e)
							{
							}
							if (null == this.tileImages[tile])
							{
								try
								{
									this.tileImages[tile] = Image.createImage("/i_" + imageId + ".jpg");
								}
								catch (Exception e)
								{
								}
							}
						}
						// A heap limit of exactly 1 marks the tile whose width becomes baseWidth,
						// the board scale that classifyHit uses.
						if (heapLimit == 1)
						{
							baseWidth = tileImages[tile].getWidth();
						}
						// Ordinary tiles take their size from the image. Ids 110 and 313 are sized
						// to fixed panel dimensions when the image is absent or small.
						if (imageId != 110 && imageId != 313)
						{
							tileWidth[tile] = tileImages[tile].getWidth();
							tileHeight[tile] = tileImages[tile].getHeight();
						}
						else
						{
							imgKind = 0;
							if (!display.imageExists("/i_" + imageId + ".png"))
							{
								imgKind = 2;
								if (imageId == 110)
								{
									tileWidth[tile] = 222;
									tileHeight[tile] = 277;
								}
								else
								{
									tileWidth[tile] = 256;
									tileHeight[tile] = 315;
								}
							}
							else
							{
								tileWidth[tile] = tileImages[tile].getWidth();
								tileHeight[tile] = tileImages[tile].getHeight();
								// An image under 10 pixels wide is treated as absent and drawn as
								// a box.
								if (tileWidth[tile] < 10)
								{
									imgKind = 2;
								}
								else if (tileWidth[tile] < 81)
								{
									// small image: drawn as a 3x3 nine-patch stretched to the full size
									imgKind = 1;
									pieceW = tileWidth[tile] / 3;
									pieceH = tileHeight[tile] / 3;
									if (imageId == 110)
									{
										tileWidth[tile] = 222;
										tileHeight[tile] = 277;
									}
									else
									{
										tileWidth[tile] = 256;
										tileHeight[tile] = 315;
									}
									// The nine-patch grid is rounded up to whole pieces. A 60 by
									// 60 image has 20-pixel pieces, so a 222-pixel span needs 12
									// columns and becomes 240 wide, and the sprite is shifted by
									// half the difference.
									gridCols = (tileWidth[tile] - 1) / pieceW + 1;
									gridRows = (tileHeight[tile] - 1) / pieceH + 1;
									final int newWidth = gridCols * pieceW;
									final int newHeight = gridRows * pieceH;
									spriteX[spriteCount] -= tileWidth[tile] - newWidth >> 1;
									spriteY[spriteCount] -= tileHeight[tile] - newHeight >> 1;
									tileWidth[tile] = newWidth;
									tileHeight[tile] = newHeight;
								}
							}
						}
						break;
					}
					// Turns the pixel span into a repeat count, rounded up. A 300-pixel span of a
					// 64-pixel tile gives (300 + 63) / 64 = 5 copies.
					spriteCols[spriteCount] = (spriteCols[spriteCount] + tileWidth[tile] - 1) / tileWidth[tile];
					spriteRows[spriteCount] = (spriteRows[spriteCount] + tileHeight[tile] - 1) / tileHeight[tile];
					spriteTile[spriteCount] = tile;
					spriteCount++;
				}
				if (j >= content.length())
				{
					return;
				}
				j++;
			}
			while (true);
		}
	}

	private void resetScreen()
	{
		// All loading is skipped while the location is unchanged, but the sprite edges below are
		// recomputed on every call.
		if (currentLevel != location)
		{
			game.backColor = 5007196;
			game.inkColor = 16777215;

			display.cachedImageA = null;
			display.cachedImageB = null;
			// Drops the whole tile cache so that loadSprites starts from free entries.
			for (int i = 0; i < 30; ++i)
			{
				tileImages[i] = null;
				tileGroup[i] = 0;
				tileId[i] = 0;
			}
			currentLevel = -1;
			markImage = null;

			currentLevel = location;
			spriteCount = 0;
			// Location 0 uses layout 0 and zones 0, location 1 stacks layouts 1 and 3 over zones
			// 1, and any other location uses layout 4 with zones 2 and dark ink on a light
			// background.
			if (0 == location)
			{
				loadSprites(0);
				loadLevel(0);
			}
			else if (1 == location)
			{
				loadSprites(1);
				loadSprites(3);
				loadLevel(1);
			}
			else
			{
				loadSprites(4);
				loadLevel(2);
				game.backColor = 10526880;
				game.inkColor = 0;
			}
			// The mark image is decoded in the current back and ink colours, so it is rebuilt
			// whenever the location changes them.
			byte[] resource = display.loadResource("/g_x.rle", 0);
			IndexedImage packedImage = new IndexedImage();

			int index = 1;
			// The width is one byte, or a 0 byte followed by a big-endian 16-bit value; the height
			// follows the same rule. For example the bytes 0, 1, 44 give a width of 300.
			int width = resource[index++] & 0xff;
			if (0 == width)
			{
				width = (resource[index++] & 0xff) << 8;
				width |= resource[index++] & 0xff;
			}
			int height = resource[index++] & 0xff;
			if (0 == height)
			{
				height = (resource[index++] & 0xff) << 8 | resource[index] & 0xff;
			}

			packedImage.setSize(width, height);
			// Clears the image to the key colour before decoding, so pixels the frame does not set
			// are left as that colour.
			packedImage.clearPixels(16711935);
			BitReader reader = new BitReader();
			reader.setSource(resource);
			packedImage.decodeFrame(reader, 0, 0, game.backColor, game.inkColor, 33);
			markImage = packedImage.toImage(markImage, true);
		}
		for (int i = 0; i < spriteCount; ++i)
		{
			spriteRight[i] = spriteX[i] + tileWidth[spriteTile[i]] * spriteCols[i];
			spriteBottom[i] = spriteY[i] + tileHeight[spriteTile[i]] * spriteRows[i];
		}
	}

	private static int max(int a, int b)
	{
		return a >= b ? a : b;
	}

	private static int min(int a, int b)
	{
		return a >= b ? b : a;
	}

	/** Draws an image only inside the dirty rectangles. */
	private void drawTiled(Image img, int x, int y, int width, int height)
	{
		for (int i = 0; i < 5; ++i)
		{
			// Intersects the image rectangle with each dirty rectangle and draws only the overlap,
			// with the image still anchored at x, y.
			final int l = max(dirtyLeft[i], x);
			final int t = max(dirtyTop[i], y);
			final int r = min(dirtyRight[i], x + width);
			final int b = min(dirtyBottom[i], y + height);
			if (l < r && t < b)
			{
				display.drawImageClipped(img, l, t, r - l, b - t, x, y);
			}
		}
	}

	private void drawSprites(int left, int top)
	{
		// Screen rectangle in world pixels; sprites that lie wholly outside it are skipped.
		int right = left + 360;
		int bottom = top + 640;
		for (int i = 0; i < spriteCount; i++)
		{
			if (spriteX[i] <= right && spriteY[i] <= bottom && spriteRight[i] >= left && spriteBottom[i] >= top)
			{
				int cols = spriteCols[i];
				int rows = spriteRows[i];
				int x = spriteX[i] - left;
				int y = spriteY[i] - top;
				int tile = spriteTile[i];
				if (cols == 1 && rows == 1)
				{
					// Plain images, and ids 110 and 313 when imgKind is 0, draw directly or
					// through the dirty rectangles.
					if (tileId[tile] != 110 && tileId[tile] != 313 || imgKind == 0)
					{
						if (!redrawAll)
						{
							drawTiled(tileImages[tile], x, y, tileWidth[tile], tileHeight[tile]);
						}
						else
						{
							display.drawImageAt(tileImages[tile], x, y);
						}
					}
					else if (imgKind == 1)
					{
						// Nine-patch: interior cells reuse the middle third of the image, the
						// first and last rows and columns use the outer thirds, and each cell is
						// clipped to pieceW by pieceH.
						for (int row = 0; row < gridRows; row++)
						{
							int imageY;
							if (row == 0)
							{
								imageY = y;
							}
							else if (row == gridRows - 1)
							{
								imageY = y + tileHeight[tile] - tileImages[tile].getHeight();
							}
							else
							{
								imageY = y + (row - 1) * pieceH;
							}
							for (int col = 0; col < gridCols; col++)
							{
								int imageX;
								if (col == 0)
								{
									imageX = x;
								}
								else if (col == gridCols - 1)
								{
									imageX = x + tileWidth[tile] - tileImages[tile].getWidth();
								}
								else
								{
									imageX = x + (col - 1) * pieceW;
								}
								display.drawImageClipped(tileImages[tile], x + col * pieceW, y + row * pieceH, pieceW,
										pieceH, imageX, imageY);
							}
						}
					}
					else
					{
						// Fallback box with the location's background colour, a frame, and for id
						// 110 four dots inset from the corners of a 333 by 415 panel.
						if (tileId[tile] == 110)
						{
							display.setColor(5007196);
						}
						else
						{
							display.setColor(10526880);
						}
						display.fillRect(x, y, tileWidth[tile], tileHeight[tile]);
						display.setColor(5586973);
						display.drawFrame(x, y, tileWidth[tile], tileHeight[tile]);
						if (tileId[tile] == 110)
						{
							display.drawCircle(x + 11, y + 11, 5, 16777215, 16777215, true);
							display.drawCircle(x + 333 - 11 - 5, y + 11, 5, 16777215, 16777215, true);
							display.drawCircle(x + 11, y + 415 - 11 - 5, 5, 16777215, 16777215, true);
							display.drawCircle(x + 333 - 11 - 5, y + 415 - 11 - 5, 5, 16777215, 16777215, true);
						}
					}
				}
				else
				{
					int tileW = tileWidth[tile];
					int tileH = tileHeight[tile];
					int spanW = tileWidth[tile] * spriteCols[i];
					int spanH = tileHeight[tile] * spriteRows[i];
					// Skips whole columns and rows that lie left of or above the screen, and drops
					// those past the right or bottom edge, so only visible repeats are drawn.
					while (x + tileW <= 0)
					{
						cols--;
						x += tileW;
						spanW -= tileW;
					}
					while (y + tileH <= 0)
					{
						rows--;
						y += tileH;
						spanH -= tileH;
					}
					while (x + spanW >= tileW + 360)
					{
						spanW -= tileW;
						cols--;
					}
					while (y + spanH >= tileH + 640)
					{
						spanH -= tileH;
						rows--;
					}
					for (int row = 0; row < rows; row++)
					{
						int drawX = x;
						for (int col = 0; col < cols; col++)
						{
							if (!redrawAll)
							{
								drawTiled(tileImages[tile], drawX, y, tileW, tileH);
							}
							else
							{
								display.drawImageAt(tileImages[tile], drawX, y);
							}
							drawX += tileW;
						}
						y += tileH;
					}
				}
			}
		}
		// Collapses every dirty rectangle to zero width, so later drawTiled calls paint nothing
		// until paint sets new ones.
		for (int i = 0; i < 5; i++)
		{
			dirtyLeft[i] = dirtyRight[i];
		}
	}

	public final void loadState(byte[] state)
	{
		this.data = state;
		// Byte 0 is non-zero when the session section (camera, pins, texts and timers) follows the
		// game section.
		boolean hasSession = this.data[0] != 0;
		int i = 1;
		char ch;

		// Characters are stored as two bytes, low byte first. The 63-character text is fixed
		// length, and zero characters are dropped wherever they occur.
		game.text.setLength(0);
		for (int e = 0; e < 63; ++e)
		{
			if ((ch = (char) ((data[i++] & 0xff) + (data[i++] << 8))) != '\0')
			{
				game.text.append(ch);
			}
		}
		game.mode = data[i++];
		game.cursor = data[i++];
		game.leader = data[i++];
		game.playerCount = data[i++];
		game.attempts = data[i++];
		game.revealing = data[i++] != 0;
		// A 16-bit value masks its low byte but keeps the sign of its high byte, so the bytes
		// 0xFE, 0xFF read back as 254 - 256 = -2.
		game.baseline = data[i++] & 0xff;
		game.baseline += data[i++] << 8;
		game.round = data[i++] & 0xff;
		game.round += data[i++] << 8;
		game.chosen = data[i++];
		for (int p = 0; p < 2; ++p)
		{
			game.scores[p] = data[i++] & 0xff;
			game.scores[p] += data[i++] << 8;
			game.turns[p] = data[i++] & 0xff;
			game.turns[p] += data[i++] << 8;
			game.active[p] = data[i++] != 0;
			game.eliminatedAt[p] = data[i++] & 0xff;
			game.eliminatedAt[p] += data[i++] << 8;
			// 32-bit values are rebuilt from four little-endian bytes, and only the top byte keeps
			// its sign.
			game.ranks[p] = data[i++] & 0xff;
			game.ranks[p] += (data[i++] & 0xff) << 8;
			game.ranks[p] += (data[i++] & 0xff) << 16;
			game.ranks[p] += data[i++] << 24;
			game.order[p] = data[i++];
			for (int e = 0; e < 7; ++e)
			{
				game.marks[p][e] = data[i++];
			}
			for (int e = 0; e < 25; ++e)
			{
				game.history[p][e] = (short) (data[i++] & 0xff);
				game.history[p][e] += (short) data[i++] << 8;
			}
		}
		game.targetScore = data[i++] & 0xff;
		game.targetScore += data[i++] << 8;
		game.cycleLength = data[i++];
		game.hitX = data[i++] & 0xff;
		game.hitX += (data[i++] & 0xff) << 8;
		game.hitX += (data[i++] & 0xff) << 16;
		game.hitX += data[i++] << 24;
		game.hitY = data[i++] & 0xff;
		game.hitY += (data[i++] & 0xff) << 8;
		game.hitY += (data[i++] & 0xff) << 16;
		game.hitY += data[i++] << 24;
		game.timeLeft = data[i++] & 0xff;
		game.timeLeft += (long) ((data[i++] & 0xff) << 8);
		game.timeLeft += (long) ((data[i++] & 0xff) << 16);
		game.timeLeft += (long) (data[i++] << 24);
		game.randomState = data[i++] & 0xff;
		game.randomState += (data[i++] & 0xff) << 8;
		game.randomState += (data[i++] & 0xff) << 16;
		game.randomState += data[i++] << 24;
		game.timeSeed = data[i++] & 0xff;
		game.timeSeed += (data[i++] & 0xff) << 8;
		game.timeSeed += (data[i++] & 0xff) << 16;
		game.timeSeed += data[i++] << 24;
		game.anchorX = data[i++] & 0xff;
		game.anchorX += (data[i++] & 0xff) << 8;
		game.anchorX += (data[i++] & 0xff) << 16;
		game.anchorX += data[i++] << 24;
		game.anchorY = data[i++] & 0xff;
		game.anchorY += (data[i++] & 0xff) << 8;
		game.anchorY += (data[i++] & 0xff) << 16;
		game.anchorY += data[i++] << 24;
		game.targetX = data[i++] & 0xff;
		game.targetX += (data[i++] & 0xff) << 8;
		game.targetX += (data[i++] & 0xff) << 16;
		game.targetX += data[i++] << 24;
		game.targetY = data[i++] & 0xff;
		game.targetY += (data[i++] & 0xff) << 8;
		game.targetY += (data[i++] & 0xff) << 16;
		game.targetY += data[i++] << 24;
		game.nearby = data[i++] != 0;
		game.touched = data[i++] != 0;

		// These two flags are read whether or not a session section follows.
		finished = this.data[i++] != 0;
		pendingSave = this.data[i++] != 0;

		if (hasSession)
		{
			tappedView = this.data[i++] != 0;
			// A zero flag clears the profile. A non-zero flag leaves selectedSlot as it was,
			// because the index itself is not stored.
			if (this.data[i++] == 0)
			{
				selectedSlot = -1;
			}
			location = this.data[i++];
			upgradeLevel = this.data[i++];
			difficulty = this.data[i++];
			gameMode = this.data[i++];
			selectedItem = this.data[i++];
			camX = this.data[i++] & 0xff;
			camX += (this.data[i++] & 0xff) << 8;
			camX += (this.data[i++] & 0xff) << 16;
			camX += this.data[i++] << 24;
			camY = this.data[i++] & 0xff;
			camY += (this.data[i++] & 0xff) << 8;
			camY += (this.data[i++] & 0xff) << 16;
			camY += this.data[i++] << 24;
			savedX = this.data[i++] & 0xff;
			savedX += (this.data[i++] & 0xff) << 8;
			savedX += (this.data[i++] & 0xff) << 16;
			savedX += this.data[i++] << 24;
			savedY = this.data[i++] & 0xff;
			savedY += (this.data[i++] & 0xff) << 8;
			savedY += (this.data[i++] & 0xff) << 16;
			savedY += this.data[i++] << 24;
			hitNumber = this.data[i++] & 0xff;
			hitNumber += this.data[i++] << 8;
			hitMultiplier = this.data[i++] & 0xff;
			hitMultiplier += this.data[i++] << 8;
			flags = this.data[i++] & 0xff;
			flags += this.data[i++] << 8;
			this.state = this.data[i++];
			spareByte = this.data[i++] & 0xff;
			spareInt = this.data[i++] & 0xff;
			spareInt += (this.data[i++] & 0xff) << 8;
			spareInt += (this.data[i++] & 0xff) << 16;
			spareInt += this.data[i++] << 24;
			nextState = this.data[i++];
			for (int e = 0; e < 4; ++e)
			{
				posX[e] = this.data[i++] & 0xff;
				posX[e] += (this.data[i++] & 0xff) << 8;
				posX[e] += (this.data[i++] & 0xff) << 16;
				posX[e] += this.data[i++] << 24;
				posY[e] = this.data[i++] & 0xff;
				posY[e] += (this.data[i++] & 0xff) << 8;
				posY[e] += (this.data[i++] & 0xff) << 16;
				posY[e] += this.data[i++] << 24;
				pinFrame[e] = this.data[i++];
				active[e] = this.data[i++] != 0;
			}
			selected = this.data[i++];
			shotCount = this.data[i++];
			for (int e = 0; e < 4; ++e)
			{
				game.counts[e] = this.data[i++];
				ranks[e] = this.data[i++];
				scores[e] = this.data[i++];
				names[e].setLength(0);
				for (int c = 0; c < 3; ++c)
				{
					if ((ch = (char) ((this.data[i++] & 0xff) + (this.data[i++] << 8))) != '\0')
					{
						names[e].append(ch);
					}
				}
			}
			winsA = this.data[i++];
			winsB = this.data[i++];
			rounds = this.data[i++];
			for (int e = 0; e < 3; ++e)
			{
				rankOrder[e] = this.data[i++];
			}
			msgY = this.data[i++] & 0xff;
			msgY += (this.data[i++] & 0xff) << 8;
			msgY += (this.data[i++] & 0xff) << 16;
			msgY += this.data[i++] << 24;
			hintHeight = this.data[i++] & 0xff;
			hintHeight += (this.data[i++] & 0xff) << 8;
			hintHeight += (this.data[i++] & 0xff) << 16;
			hintHeight += this.data[i++] << 24;
			titleShown = this.data[i++] != 0;
			msgShown = this.data[i++] != 0;
			bottomY = this.data[i++] & 0xff;
			bottomY += (this.data[i++] & 0xff) << 8;
			bottomY += (this.data[i++] & 0xff) << 16;
			bottomY += this.data[i++] << 24;
			bottomDown = this.data[i++] != 0;
			for (int p = 0; p < 2; ++p)
			{
				panelPos[p] = this.data[i++] & 0xff;
				panelPos[p] += (this.data[i++] & 0xff) << 8;
				panelPos[p] += (this.data[i++] & 0xff) << 16;
				panelPos[p] += this.data[i++] << 24;
				panelState[p] = this.data[i++];
				panelTarget[p] = this.data[i++];
				panelAnim[p] = this.data[i++];
			}
			titleText.setLength(0);
			for (int c = 0; c < 3; ++c)
			{
				if ((ch = (char) ((this.data[i++] & 0xff) + (this.data[i++] << 8))) != '\0')
				{
					titleText.append(ch);
				}
			}
			pendingTitle.setLength(0);
			for (int c = 0; c < 3; ++c)
			{
				if ((ch = (char) ((this.data[i++] & 0xff) + (this.data[i++] << 8))) != '\0')
				{
					pendingTitle.append(ch);
				}
			}
			hintText.setLength(0);
			// The hint, pending hint and popup body are variable length and end with a zero
			// character, unlike the fixed three- and eight-character fields.
			while ((ch = (char) ((this.data[i++] & 0xff) + (this.data[i++] << 8))) != '\0')
			{
				hintText.append(ch);
			}
			pendingHint.setLength(0);
			while ((ch = (char) ((this.data[i++] & 0xff) + (this.data[i++] << 8))) != '\0')
			{
				pendingHint.append(ch);
			}
			popupTitle.setLength(0);
			for (int c = 0; c < 8; ++c)
			{
				if ((ch = (char) ((this.data[i++] & 0xff) + (this.data[i++] << 8))) != '\0')
				{
					popupTitle.append(ch);
				}
			}
			popupBody.setLength(0);
			while ((ch = (char) ((this.data[i++] & 0xff) + (this.data[i++] << 8))) != '\0')
			{
				popupBody.append(ch);
			}
			dialogHeight = this.data[i++] & 0xff;
			dialogHeight += this.data[i++] << 8;
			popupIndex = this.data[i++];
			for (int e = 0; e < 16; ++e)
			{
				popupChoices[e] = (short) (this.data[i++] & 0xff);
				popupChoices[e] += (short) this.data[i++] << 8;
			}
			// Time already spent in the saved state. Backdating stateStart by it lets timed states
			// resume where they stopped.
			int elapsed = (this.data[i++] & 0xff) + ((this.data[i++] & 0xff) << 8)
					+ ((this.data[i++] & 0xff) << 16) + (this.data[i] << 24);
			// The clock restarts at the current time with no offset, and pausedAt is set so that
			// the next onShow adds no pause time.
			lastTime = System.currentTimeMillis();
			timeOffset = 0L;
			pausedAt = lastTime;
			stateStart = lastTime - elapsed;
			// Books any result that was pending when the session was saved.
			updateScore();
		}
		if (!finished)
		{
			game.reset();
		}
	}

	public final void saveState()
	{
		// Ends as the number of encoded bytes; the store writers copy that many bytes.
		int size = 0;
		if (this.data != null)
		{
			// Marks that a session section is present, which loadState checks in byte 0.
			data[0] = 1;
			int i = 1;
			char ch;

			for (int e = 0; e < 63; ++e)
			{
				ch = '\0';
				if (e < game.text.length())
				{
					ch = game.text.charAt(e);
				}
				// Each character is written low byte first. The field order here must match
				// loadState exactly, since neither side stores lengths or tags.
				data[i++] = (byte) ch;
				data[i++] = (byte) (ch >> 8);
			}
			data[i++] = (byte) game.mode;
			data[i++] = (byte) game.cursor;
			data[i++] = (byte) game.leader;
			data[i++] = (byte) game.playerCount;
			data[i++] = (byte) game.attempts;
			data[i++] = (byte) (game.revealing ? 1 : 0);
			data[i++] = (byte) game.baseline;
			data[i++] = (byte) (game.baseline >> 8);
			data[i++] = (byte) game.round;
			data[i++] = (byte) (game.round >> 8);
			data[i++] = (byte) game.chosen;
			for (int p = 0; p < 2; ++p)
			{
				data[i++] = (byte) game.scores[p];
				data[i++] = (byte) (game.scores[p] >> 8);
				data[i++] = (byte) game.turns[p];
				data[i++] = (byte) (game.turns[p] >> 8);
				data[i++] = (byte) (game.active[p] ? 1 : 0);
				data[i++] = (byte) game.eliminatedAt[p];
				data[i++] = (byte) (game.eliminatedAt[p] >> 8);
				data[i++] = (byte) game.ranks[p];
				data[i++] = (byte) (game.ranks[p] >> 8);
				data[i++] = (byte) (game.ranks[p] >> 16);
				data[i++] = (byte) (game.ranks[p] >> 24);
				data[i++] = (byte) game.order[p];
				for (int e = 0; e < 7; ++e)
				{
					data[i++] = (byte) game.marks[p][e];
				}
				for (int e = 0; e < 25; ++e)
				{
					data[i++] = (byte) game.history[p][e];
					data[i++] = (byte) (game.history[p][e] >> 8);
				}
			}
			data[i++] = (byte) game.targetScore;
			data[i++] = (byte) (game.targetScore >> 8);
			data[i++] = (byte) game.cycleLength;
			data[i++] = (byte) game.hitX;
			data[i++] = (byte) (game.hitX >> 8);
			data[i++] = (byte) (game.hitX >> 16);
			data[i++] = (byte) (game.hitX >> 24);
			data[i++] = (byte) game.hitY;
			data[i++] = (byte) (game.hitY >> 8);
			data[i++] = (byte) (game.hitY >> 16);
			data[i++] = (byte) (game.hitY >> 24);
			data[i++] = (byte) (int) game.timeLeft;
			data[i++] = (byte) (int) (game.timeLeft >> 8);
			data[i++] = (byte) (int) (game.timeLeft >> 16);
			data[i++] = (byte) (int) (game.timeLeft >> 24);
			data[i++] = (byte) game.randomState;
			data[i++] = (byte) (game.randomState >> 8);
			data[i++] = (byte) (game.randomState >> 16);
			data[i++] = (byte) (game.randomState >> 24);
			data[i++] = (byte) game.timeSeed;
			data[i++] = (byte) (game.timeSeed >> 8);
			data[i++] = (byte) (game.timeSeed >> 16);
			data[i++] = (byte) (game.timeSeed >> 24);
			data[i++] = (byte) game.anchorX;
			data[i++] = (byte) (game.anchorX >> 8);
			data[i++] = (byte) (game.anchorX >> 16);
			data[i++] = (byte) (game.anchorX >> 24);
			data[i++] = (byte) game.anchorY;
			data[i++] = (byte) (game.anchorY >> 8);
			data[i++] = (byte) (game.anchorY >> 16);
			data[i++] = (byte) (game.anchorY >> 24);
			data[i++] = (byte) game.targetX;
			data[i++] = (byte) (game.targetX >> 8);
			data[i++] = (byte) (game.targetX >> 16);
			data[i++] = (byte) (game.targetX >> 24);
			data[i++] = (byte) game.targetY;
			data[i++] = (byte) (game.targetY >> 8);
			data[i++] = (byte) (game.targetY >> 16);
			data[i++] = (byte) (game.targetY >> 24);
			data[i++] = (byte) (game.nearby ? 1 : 0);
			data[i++] = (byte) (game.touched ? 1 : 0);

			data[i++] = (byte) (finished ? 1 : 0);
			data[i++] = (byte) (pendingSave ? 1 : 0);
			data[i++] = (byte) (tappedView ? 1 : 0);
			// Only whether a profile is selected is stored, not its index.
			data[i++] = (byte) (selectedSlot >= 0 ? 1 : 0);
			data[i++] = (byte) location;
			data[i++] = (byte) upgradeLevel;
			data[i++] = (byte) difficulty;
			data[i++] = (byte) gameMode;
			data[i++] = (byte) selectedItem;
			data[i++] = (byte) camX;
			data[i++] = (byte) (camX >> 8);
			data[i++] = (byte) (camX >> 16);
			data[i++] = (byte) (camX >> 24);
			data[i++] = (byte) camY;
			data[i++] = (byte) (camY >> 8);
			data[i++] = (byte) (camY >> 16);
			data[i++] = (byte) (camY >> 24);
			data[i++] = (byte) savedX;
			data[i++] = (byte) (savedX >> 8);
			data[i++] = (byte) (savedX >> 16);
			data[i++] = (byte) (savedX >> 24);
			data[i++] = (byte) savedY;
			data[i++] = (byte) (savedY >> 8);
			data[i++] = (byte) (savedY >> 16);
			data[i++] = (byte) (savedY >> 24);
			data[i++] = (byte) hitNumber;
			data[i++] = (byte) (hitNumber >> 8);
			data[i++] = (byte) hitMultiplier;
			data[i++] = (byte) (hitMultiplier >> 8);
			data[i++] = (byte) flags;
			data[i++] = (byte) (flags >> 8);
			data[i++] = (byte) state;
			data[i++] = (byte) spareByte;
			data[i++] = (byte) spareInt;
			data[i++] = (byte) (spareInt >> 8);
			data[i++] = (byte) (spareInt >> 16);
			data[i++] = (byte) (spareInt >> 24);
			data[i++] = (byte) nextState;
			for (int e = 0; e < 4; ++e)
			{
				data[i++] = (byte) posX[e];
				data[i++] = (byte) (posX[e] >> 8);
				data[i++] = (byte) (posX[e] >> 16);
				data[i++] = (byte) (posX[e] >> 24);
				data[i++] = (byte) posY[e];
				data[i++] = (byte) (posY[e] >> 8);
				data[i++] = (byte) (posY[e] >> 16);
				data[i++] = (byte) (posY[e] >> 24);
				data[i++] = (byte) pinFrame[e];
				data[i++] = (byte) (active[e] ? 1 : 0);
			}
			data[i++] = (byte) selected;
			data[i++] = (byte) shotCount;
			for (int e = 0; e < 4; ++e)
			{
				data[i++] = (byte) game.counts[e];
				data[i++] = (byte) ranks[e];
				data[i++] = (byte) scores[e];
				for (int c = 0; c < 3; ++c)
				{
					ch = '\0';
					if (c < names[e].length())
					{
						ch = names[e].charAt(c);
					}
					data[i++] = (byte) ch;
					data[i++] = (byte) (ch >> 8);
				}
			}
			data[i++] = (byte) winsA;
			data[i++] = (byte) winsB;
			data[i++] = (byte) rounds;
			for (int e = 0; e < 3; ++e)
			{
				data[i++] = (byte) rankOrder[e];
			}
			data[i++] = (byte) msgY;
			data[i++] = (byte) (msgY >> 8);
			data[i++] = (byte) (msgY >> 16);
			data[i++] = (byte) (msgY >> 24);
			data[i++] = (byte) hintHeight;
			data[i++] = (byte) (hintHeight >> 8);
			data[i++] = (byte) (hintHeight >> 16);
			data[i++] = (byte) (hintHeight >> 24);
			data[i++] = (byte) (titleShown ? 1 : 0);
			data[i++] = (byte) (msgShown ? 1 : 0);
			data[i++] = (byte) bottomY;
			data[i++] = (byte) (bottomY >> 8);
			data[i++] = (byte) (bottomY >> 16);
			data[i++] = (byte) (bottomY >> 24);
			data[i++] = (byte) (bottomDown ? 1 : 0);
			for (int p = 0; p < 2; ++p)
			{
				data[i++] = (byte) panelPos[p];
				data[i++] = (byte) (panelPos[p] >> 8);
				data[i++] = (byte) (panelPos[p] >> 16);
				data[i++] = (byte) (panelPos[p] >> 24);
				data[i++] = (byte) panelState[p];
				data[i++] = (byte) panelTarget[p];
				data[i++] = (byte) panelAnim[p];
			}
			for (int c = 0; c < 3; ++c)
			{
				ch = '\0';
				if (c < titleText.length())
				{
					ch = titleText.charAt(c);
				}
				data[i++] = (byte) ch;
				data[i++] = (byte) (ch >> 8);
			}
			for (int c = 0; c < 3; ++c)
			{
				ch = '\0';
				if (c < pendingTitle.length())
				{
					ch = pendingTitle.charAt(c);
				}
				data[i++] = (byte) ch;
				data[i++] = (byte) (ch >> 8);
			}
			// Variable-length texts end with two zero bytes, which loadState reads as the end
			// marker.
			int length = hintText.length();
			for (int c = 0; c < length; ++c)
			{
				ch = hintText.charAt(c);
				data[i++] = (byte) ch;
				data[i++] = (byte) (ch >> 8);
			}
			data[i++] = 0;
			data[i++] = 0;
			length = pendingHint.length();
			for (int c = 0; c < length; ++c)
			{
				ch = pendingHint.charAt(c);
				data[i++] = (byte) ch;
				data[i++] = (byte) (ch >> 8);
			}
			data[i++] = 0;
			data[i++] = 0;
			for (int c = 0; c < 8; ++c)
			{
				ch = '\0';
				if (c < popupTitle.length())
				{
					ch = popupTitle.charAt(c);
				}
				data[i++] = (byte) ch;
				data[i++] = (byte) (ch >> 8);
			}
			length = popupBody.length();
			for (int c = 0; c < length; ++c)
			{
				ch = popupBody.charAt(c);
				data[i++] = (byte) ch;
				data[i++] = (byte) (ch >> 8);
			}
			data[i++] = 0;
			data[i++] = 0;
			data[i++] = (byte) dialogHeight;
			data[i++] = (byte) (dialogHeight >> 8);
			data[i++] = (byte) popupIndex;
			for (int e = 0; e < 16; ++e)
			{
				data[i++] = (byte) popupChoices[e];
				data[i++] = (byte) (popupChoices[e] >> 8);
			}
			int elapsed;
			// While paused, the time in state is measured up to pausedAt in game time, so the
			// pause itself is not counted.
			if (pauseCount != 0)
			{
				elapsed = (int) (pausedAt + timeOffset - stateStart);
			}
			else
			{
				elapsed = (int) (now - stateStart);
			}
			data[i++] = (byte) elapsed;
			data[i++] = (byte) (elapsed >> 8);
			data[i++] = (byte) (elapsed >> 16);
			data[i++] = (byte) (elapsed >> 24);
			size = i;
		}

		// When saveSuppressed is set the session bytes are still filled, but no store is written.
		if (!saveSuppressed)
		{
			display.saveGame(true);

			if (this.data != null)
			{
				// Data that is not the quick-play buffer is written only if it is a profile's
				// scratch array; any other array writes no store.
				if (this.data != buffer)
				{
					for (int slot = 0; slot < 4; ++slot)
					{
						if (this.data == slots[slot].scratch)
						{
							// A profile store holds a version byte of 20, the three-character name
							// as 16-bit values, eighteen stats as ints, and then the session
							// bytes.
							String storeName = "cpdc" + slot;
							ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(byteStream);
							try
							{
								out.writeByte(20);
							}
							catch (Exception e2)
							{
							}
							try
							{
								for (int e = 0; e < 3; ++e)
								{
									char c = '\0';
									if (e < slots[slot].text.length())
									{
										c = slots[slot].text.charAt(e);
									}
									out.writeShort(c);
								}
								for (int e = 0; e < 18; ++e)
								{
									out.writeInt(slots[slot].get(e));
								}
								out.write(slots[slot].scratch, 0, size);
							}
							catch (Exception e2)
							{
							}
							try
							{
								try
								{
									// Deleting and recreating the store leaves it with a single
									// record, which readState fetches as record 1.
									RecordStore.deleteRecordStore(storeName);
								}
								catch (Exception e)
								{
								}
								RecordStore rmmsStore = RecordStore.openRecordStore(storeName, true);
								byte[] dataArray = byteStream.toByteArray();
								try
								{
									rmmsStore.addRecord(dataArray, 0, dataArray.length);
								}
								catch (Exception e2)
								{
								}
								rmmsStore.closeRecordStore();
							}
							catch (Exception e)
							{
							}
							try
							{
								out.close();
								return;
							}
							catch (Exception e)
							{
								return;
							}
						}
					}
					return;
				}

				// The quick-play store holds a version byte of 20 followed by the session bytes.
				String storeName = "cpdqp";
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteStream);
				try
				{
					out.writeByte(20);
				}
				catch (Exception e2)
				{
				}
				try
				{
					out.write(buffer, 0, size);
				}
				catch (Exception e2)
				{
				}
				try
				{
					try
					{
						RecordStore.deleteRecordStore(storeName);
					}
					catch (Exception e)
					{
					}
					RecordStore rmmsStore = RecordStore.openRecordStore(storeName, true);
					byte[] dataArray = byteStream.toByteArray();
					try
					{
						rmmsStore.addRecord(dataArray, 0, dataArray.length);
					}
					catch (Exception e2)
					{
					}
					rmmsStore.closeRecordStore();
				}
				catch (Exception e)
				{
				}
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					return;
				}
			}
		}
	}

	public final void writeState(DataOutputStream out) throws IOException
	{
		// Writes score, then per level 0..3 two ints and two booleans, then 160 records of a
		// 16-bit score and three 16-bit characters. readState reads the same sequence.
		out.writeInt(score);
		for (int e = 0; e < 4; ++e)
		{
			out.writeInt(collected[e]);
			out.writeInt(strikes[e]);
			out.writeBoolean(firstVisit[e]);
			out.writeBoolean(rewarded[e]);
		}
		for (int r = 0; r < 160; ++r)
		{
			out.writeShort(recordScore[r]);
			for (int e = 0; e < 3; ++e)
			{
				char c = '\0';
				if (e < recordName[r].length())
				{
					c = recordName[r].charAt(e);
				}
				out.writeShort(c);
			}
		}
	}

	public final void readState(DataInputStream in)
	{
		// Reads in writeState order. The slot and quick-play stores are loaded in the middle,
		// which does not disturb the stream in because they use their own streams.
		score = gs60cpd.readIntSafe(in);
		for (int e = 0; e < 4; ++e)
		{
			collected[e] = gs60cpd.readIntSafe(in);
			strikes[e] = gs60cpd.readIntSafe(in);
			firstVisit[e] = gs60cpd.readBooleanSafe(in);
			rewarded[e] = gs60cpd.readBooleanSafe(in);
		}

		// Loads each profile store. A missing store or a version byte other than 20 leaves
		// recordIn null before the reads below.
		for (int i = 0; i < 4; ++i)
		{
			DataInputStream recordIn = null;
			try
			{
				RecordStore rmmsStore = RecordStore.openRecordStore("cpdc" + i, false);
				byte[] record = rmmsStore.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
				recordIn = new DataInputStream(byteStream);
				rmmsStore.closeRecordStore();
				if (gs60cpd.readUnsignedByte(recordIn) != 20)
				{
					try
					{
						recordIn.close();
					}
					catch (Exception q)
					{
					}
					recordIn = null;
				}
			}
			catch (Exception e)
			{
				try
				{
					if (recordIn != null)
					{
						recordIn.close();
						recordIn = null;
					}
				}
				catch (Exception e2)
				{
					recordIn = null;
				}
			}
			try
			{
				// The profile name is three 16-bit characters, with zero characters dropped.
				slots[i].text.setLength(0);
				for (int e = 0; e < 3; ++e)
				{
					char ch = (char) gs60cpd.readUnsignedShort(recordIn);
					if (ch != '\0')
					{
						slots[i].text.append(ch);
					}
				}
				for (int e = 0; e < 18; ++e)
				{
					int v = gs60cpd.readIntSafe(recordIn);
					slots[i].set(e, v);
				}
				// The session bytes go into the profile's scratch array, which saveState later
				// matches by identity.
				gs60cpd.readBytes(recordIn, slots[i].scratch, 2065);
			}
			catch (Exception e)
			{
			}
			if (recordIn != null)
			{
				try
				{
					recordIn.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		// Loads the quick-play store into buffer under the same version check.
		DataInputStream recordIn = null;
		try
		{
			RecordStore rmmsStore = RecordStore.openRecordStore("cpdqp", false);
			byte[] record = rmmsStore.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
			recordIn = new DataInputStream(byteStream);
			rmmsStore.closeRecordStore();
			if (gs60cpd.readUnsignedByte(recordIn) != 20)
			{
				try
				{
					recordIn.close();
				}
				catch (Exception q)
				{
				}
				recordIn = null;
			}
		}
		catch (Exception e)
		{
			try
			{
				if (recordIn != null)
				{
					recordIn.close();
					recordIn = null;
				}
			}
			catch (Exception e2)
			{
				recordIn = null;
			}
		}
		try
		{
			gs60cpd.readBytes(recordIn, buffer, 2065);
		}
		catch (Exception e)
		{
		}
		if (recordIn != null)
		{
			try
			{
				recordIn.close();
			}
			catch (Exception e)
			{
			}
		}

		// Record names are three 16-bit characters; zero characters are dropped, so shorter names
		// round-trip.
		for (int r = 0; r < 160; ++r)
		{
			recordScore[r] = gs60cpd.readShortSafe(in);
			recordName[r].setLength(0);
			for (int e = 0; e < 3; ++e)
			{
				char c = (char) gs60cpd.readUnsignedShort(in);
				if (c != '\0')
				{
					recordName[r].append(c);
				}
			}
		}
	}

	public final void updateScore()
	{
		// Runs once per pending result. Both flags are cleared first, so a repeated call does
		// nothing.
		if (pendingSave)
		{
			pendingSave = false;
			finished = false;
			statusText.setLength(0);

			// Modes other than 2 and 3 book nothing and just restart the board.
			if (gameMode != 3 && gameMode != 2)
			{
				resetLevel(false);
			}
			else
			{
				// The player won if the chosen seat is human. winningRank is the opponent index
				// from whichever of seats 0 and 1 holds an opponent.
				boolean isWin = ranks[game.chosen] < 0;
				int winningRank = ranks[0] >= 0 ? ranks[0] : ranks[1];

				// Stat 10 counts games played and stat 11 counts games won.
				slots[selectedSlot].add(10, 1);
				if (isWin)
				{
					slots[selectedSlot].add(11, 1);
				}

				// Mode 3 is a series ended by the first side to two game wins. After the third
				// series the prize is paid, and stat 16 gets bit upgradeLevel.
				if (3 == gameMode)
				{
					boolean resetWins = false;
					if (isWin)
					{
						++winsA;
					}
					else
					{
						++winsB;
					}
					boolean isFinalWinner = false;
					// Neither side has two wins yet, so the series goes on with a win or loss
					// message.
					if (winsA != 2 && winsB != 2)
					{
						if (isWin)
						{
							display.strings.readStringInto(statusText, 0, 230);
						}
						else
						{
							display.strings.readStringInto(statusText, 0, 231);
						}
					}
					else
					{
						isFinalWinner = true;
						++rounds;
						int prize = 0;
						// In the third series a win pays six times the level's amount and a loss
						// twice it; the message lists both amounts.
						if (3 == rounds)
						{
							if (isWin)
							{
								prize = prizeAmounts[upgradeLevel] * 6;
								display.strings.readStringInto(statusText, 0, 227);
							}
							else
							{
								prize = prizeAmounts[upgradeLevel] << 1;
								display.strings.readStringInto(statusText, 0, 228);
							}
							statusText.append("\\   ");
							statusText.append(names[game.chosen].toString());
							statusText.append(": ");
							gs60cpd.appendMoney(statusText, prizeAmounts[upgradeLevel] * 6);
							statusText.append("\\   ");
							statusText.append(names[1 - game.chosen].toString());
							statusText.append(": ");
							gs60cpd.appendMoney(statusText, prizeAmounts[upgradeLevel] << 1);
						}
						else if (isWin)
						{
							isFinalWinner = false;
							display.strings.readStringInto(statusText, 0, 232);
						}
						else
						{
							display.strings.readStringInto(statusText, 0, 233);
						}

						if (isFinalWinner)
						{
							slots[selectedSlot].add(8, prize);
							slots[selectedSlot].add(9, prize);
							slots[selectedSlot].add(12, 1);
							if (isWin)
							{
								slots[selectedSlot].add(13, 1);
							}
							final int won = slots[selectedSlot].get(16);
							slots[selectedSlot].set(16, won | 1 << upgradeLevel);
						}
						resetWins = true;
					}

					// Outside the third series, appends each seat's tally: winsA for the human
					// seat and winsB for the opponent.
					if (3 != rounds)
					{
						for (int p = 0; p < 2; ++p)
						{
							statusText.append("\\   ");
							statusText.append(names[p].toString());
							statusText.append(": ");
							if (ranks[p] < 0)
							{
								statusText.append(winsA);
							}
							else
							{
								statusText.append(winsB);
							}
						}
					}

					// A finished series sets upgradeLevel to -1. Otherwise the next game is set up
					// and endTurn marks it finished.
					if (isFinalWinner)
					{
						upgradeLevel = -1;
					}
					else
					{
						resetLevel(false);
						endTurn();
					}

					if (resetWins)
					{
						winsA = 0;
						winsB = 0;
					}
				}
				else
				{
					// Mode 2 is a single game for the opponent's stake. For example opponent 3
					// adds 60 to stats 8 and 9 on a win, or takes 60 from stat 8 on a loss.
					final int stake = stakes[winningRank];
					if (isWin)
					{
						slots[selectedSlot].add(8, stake);
						slots[selectedSlot].add(9, stake);
					}
					else
					{
						slots[selectedSlot].add(8, -stake);
					}
				}
			}
			// Saves even when the screen is restarted, so the booked stats and the cleared
			// pendingSave are stored together.
			saveState();
		}
	}

	public final void seedRandom()
	{
		// Picks one of four opponents in the difficulty's band. Difficulty 2 yields 8..11, using
		// the linear congruential step masked to 31 bits, with the low 8 bits dropped.
		selectedItem = difficulty << 2;
		display.randomSeed = display.randomSeed * 1664525 + 1013904223 & 0x7fffffff;
		selectedItem += (display.randomSeed >> 8) % 4;
	}

	public final void resetLevel(boolean newMatch)
	{
		chargeState = 0;
		menuOpen = true;
		// A finished match keeps its board and seats; only the layout and camera goal below are
		// refreshed.
		if (!finished)
		{
			for (int i = 0; i < 4; ++i)
			{
				game.counts[i] = 0;
			}
			shotCount = 0;
			camX = startX;
			camY = startY;

			titleText.setLength(0);
			pendingTitle.setLength(0);
			hintText.setLength(0);
			pendingHint.setLength(0);
			popupTitle.setLength(0);
			popupBody.setLength(0);

			settled = true;
			// 660 pixels in Q14, just below the 640-pixel screen, so the message bar, tab and
			// panels start hidden and slide in.
			msgY = 10813440;
			hintHeight = 0;
			titleShown = true;
			msgShown = true;
			bottomY = 10813440;
			bottomDown = false;
			game.reset();
			for (int i = 0; i < 2; ++i)
			{
				panelPos[i] = 10813440;
				// -1 hides both soft buttons until a state sets targets with setButtons.
				panelState[i] = -1;
				panelTarget[i] = -1;
			}

			if (newMatch)
			{
				winsA = 0;
				winsB = 0;
				rounds = 0;
				int count = 0;
				// upgradeLevel must be 0..8 here, because it indexes opponentLevels bits and
				// prizeAmounts.
				int upgradeFlag = 1 << upgradeLevel;
				// Collects, from index 17 down to 0, the opponents whose level mask has the
				// upgrade bit.
				for (int i = 17; i >= 0; --i)
				{
					if ((opponentLevels[i] & upgradeFlag) != 0)
					{
						deck[count++] = i;
					}
				}
				// shuffle the opponents
				for (int i = 7; i >= 2; --i)
				{
					display.randomSeed = display.randomSeed * 1664525 + 1013904223 & 0x7fffffff;
					final int dest = (display.randomSeed >> 8) % i;
					final int t = deck[dest];
					deck[dest] = deck[i - 1];
					deck[i - 1] = t;
				}
				// Each pick takes deck[0] and removes it. Then, for the next three positions, it
				// keeps either that entry or its neighbour, favouring the larger opponent index.
				// At a difference of 0 the odds are about even; at a difference of 5 the chance
				// falls to 12022, the threshold is 12554, and the smaller index is kept in about
				// 23% of draws.
				for (int i = 0; i < 3; ++i)
				{
					int first = deck[0];
					for (int j = 0; j < 3; ++j)
					{
						for (int k = j; k < 6; ++k)
						{
							deck[k] = deck[k + 1];
						}
						int diff = deck[j] - deck[j + 1];
						int lower = j;
						int upper = j + 1;
						if (diff < 0)
						{
							diff = -diff;
							lower = j + 1;
							upper = j;
						}
						int chance = 16384;
						while (diff-- > 0)
						{
							chance = (int) (chance * 15401L >> 14);
						}
						int threshold = 24576 - chance;
						display.randomSeed = display.randomSeed * 1664525 + 1013904223 & 0x7fffffff;
						if ((display.randomSeed >> 8) % 16384 > threshold)
						{
							deck[j] = deck[upper];
						}
						else
						{
							deck[j] = deck[lower];
						}
					}
					rankOrder[i] = first;
				}
			}

			// Mode 0 seats "P1" with no opponent, mode 2 seats the profile name against
			// selectedItem, mode 3 takes this series' opponent from rankOrder, and other modes
			// have no opponent.
			switch (gameMode)
			{
				case 0:
					names[0].setLength(0);
					names[0].append("P1");
					break;

				case 2:
					names[0].setLength(0);
					names[0].append((Object) slots[selectedSlot].text);
					break;

				case 3:
					selectedItem = rankOrder[rounds];
					names[0].setLength(0);
					names[0].append(slots[selectedSlot].text.toString());
					break;

				default:
					selectedItem = -1;
					break;
			}

			for (int i = 3; i >= 0; --i)
			{
				ranks[i] = -1;
			}

			ranks[1] = selectedItem;
			if (selectedItem >= 0)
			{
				names[1].setLength(0);
				// Opponent names are strings 175..192 of table 0, one per opponent index.
				display.strings.readStringInto(names[1], 0, 175 + selectedItem);
			}

			// -1 differs from every real state, so paint runs the entry of state 7 on the next
			// frame.
			state = -1;
			setNextState(7);
		}
		// The board is laid out 25 pixels shorter than the view; paint draws it 25 pixels lower to
		// match.
		game.layout(viewWidth, viewHeight - 25);

		if (7 == state || 8 == state || 9 == state)
		{
			updateCameraGoal();
		}
	}

	public final void endTurn()
	{
		if (!finished)
		{
			// The first game of a mode 3 series charges the level's entry fee from stat 8, for
			// example 250 at level 0.
			if (3 == gameMode && 0 == winsA && 0 == winsB && 0 == rounds)
			{
				slots[selectedSlot].add(8, -prizeAmounts[upgradeLevel]);
			}
			finished = true;
		}
	}

	/** Shows a one-time hint popup for the human player; prompts 272..294 are shown once. */
	private boolean tryShowHint(int slot, int prompt, int next)
	{
		// Only a human seat sees hints. Prompts outside 272..294 pass every time.
		if (ranks[selected] < 0)
		{
			boolean pass;
			if (prompt >= 272 && prompt <= 294)
			{
				// For example prompt 277 uses bit 5; once set, that prompt is skipped for good.
				int b = 1 << prompt - 272;
				pass = 0 == (score & b);
				score |= b;
			}
			else
			{
				pass = true;
			}

			if (pass)
			{
				// State 95 shows promptId with promptSlot as its title, and its left button enters
				// next.
				setNextState(95);
				promptAction = next;
				promptSlot = slot;
				promptId = prompt;
				return true;
			}
		}
		return false;
	}

	private void setNextState(int nextState)
	{
		display.repaintRequested = true;
		this.nextState = nextState;
	}

	private void updateCameraGoal()
	{
		if (7 == state)
		{
			// State 7 starts the camera at the left or right world edge, chosen by a bit of the
			// clock that flips every 1024 ms, and pans to the board centre.
			if (((int) System.currentTimeMillis() & 0x400) == 0)
			{
				camX = 2949120;
			}
			else
			{
				camX = 38191104;
			}
			camY = 9142272;
			goalX = 20250624;
			goalY = 9142272;
			return;
		}
		if (9 == state)
		{
			// State 9 heads for the board view: x is viewX plus half of viewWidth, 1856 pixels,
			// and y is 650 pixels. The camera spot is remembered for state 8.
			goalX = 30408704;
			goalY = 10649600;
			savedX = camX;
			savedY = camY;
			return;
		}
		goalX = savedX;
		goalY = savedY;
	}

	/** Classifies a board position into a scoring sector and ring. */
	private void classifyHit(int x, int y)
	{
		// The offset from the board centre is in Q14. Points more than baseWidth away on either
		// axis skip the square root and count as baseWidth.
		int rx = x - targetX;
		int ry = y - targetY;
		int dist;
		if ((rx < 0 ? -rx : rx) < baseWidth << 14 && (ry < 0 ? -ry : ry) < baseWidth << 14)
		{
			dist = gs60cpd.isqrt((int) ((long) rx * rx >> 14) + (int) ((long) ry * ry >> 14));
		}
		else
		{
			dist = baseWidth << 14;
		}
		// Number 0 with region code 64 means no scoring region.
		hitNumber = 0;
		hitMultiplier = 64;
		// Ring thresholds in pixels: 89784 = 5.48 and 179568 = 10.96 (number 25 with multiplier 16
		// or 32), 1279426 = 78.1, 1391656 = 84.9, 2109931 = 128.8 and 2244608 = 137. The default
		// result is number 0 with multiplier 64.
		if (dist < 89784)
		{
			hitNumber = 25;
			hitMultiplier = 16;
			return;
		}
		if (dist < 89784)
		{
			return;
		}
		if (dist < 179568)
		{
			hitNumber = 25;
			hitMultiplier = 32;
			return;
		}
		if (dist < 179568)
		{
			return;
		}
		// Past half of baseWidth the throw is off the board (code 128); between 137 pixels and
		// that point it gets code 256.
		if (dist > (baseWidth << 14) / 2)
		{
			hitMultiplier = 128;
			return;
		}
		if (dist > 2244608)
		{
			hitMultiplier = 256;
			return;
		}
		if (dist > 2244608)
		{
			return;
		}
		// Rings inward from 137 pixels: beyond 128.8 gives code 4, beyond 84.9 code 2, beyond 78.1
		// code 8, and inside that code 1.
		if (dist > 2109931)
		{
			hitMultiplier = 4;
		}
		else
		{
			if (dist > 2109931)
			{
				return;
			}
			if (dist > 1391656)
			{
				hitMultiplier = 2;
			}
			else
			{
				if (dist > 1391656)
				{
					return;
				}
				if (dist > 1279426)
				{
					hitMultiplier = 8;
				}
				else
				{
					if (dist > 1279426)
					{
						return;
					}
					hitMultiplier = 1;
				}
			}
		}

		int sectorA;
		int sectorB;
		int sectorC;
		// Folds the offset into one octant by sign and by which axis is larger, swapping so rx
		// holds the larger part. Each branch lists the three numbers met going from the axis
		// toward the diagonal.
		if (rx > 0)
		{
			if (ry > 0)
			{
				if (rx > ry)
				{
					sectorA = 6;
					sectorB = 10;
					sectorC = 15;
				}
				else
				{
					int t = rx;
					rx = ry;
					ry = t;
					sectorA = 3;
					sectorB = 17;
					sectorC = 2;
				}
			}
			else
			{
				ry = -ry;
				if (rx > ry)
				{
					sectorA = 6;
					sectorB = 13;
					sectorC = 4;
				}
				else
				{
					int t = rx;
					rx = ry;
					ry = t;
					sectorA = 20;
					sectorB = 1;
					sectorC = 18;
				}
			}
		}
		else
		{
			rx = -rx;
			if (ry > 0)
			{
				if (rx > ry)
				{
					sectorA = 11;
					sectorB = 8;
					sectorC = 16;
				}
				else
				{
					int t = rx;
					rx = ry;
					ry = t;
					sectorA = 3;
					sectorB = 19;
					sectorC = 7;
				}
			}
			else
			{
				ry = -ry;
				if (rx > ry)
				{
					sectorA = 11;
					sectorB = 14;
					sectorC = 9;
				}
				else
				{
					int t = rx;
					rx = ry;
					ry = t;
					sectorA = 20;
					sectorB = 5;
					sectorC = 12;
				}
			}
		}

		int side;
		// The coefficients are sin and cos of 9, 27 and 45 degrees in Q14, so a positive side
		// means the point lies within that many degrees of the axis. Sectors are 18 degrees wide,
		// centred on the axes.
		if ((side = (int) (rx * 2562L >> 14) + (int) (ry * -16182L >> 14)) > 0 && side < 0)
		{
			hitMultiplier = 64;
			return;
		}
		if (side > 0)
		{
			hitNumber = sectorA;
			return;
		}
		if ((side = (int) (rx * 7438L >> 14) + (int) (ry * -14598L >> 14)) > 0 && side < 0)
		{
			hitMultiplier = 64;
			return;
		}
		if (side > 0)
		{
			hitNumber = sectorB;
			return;
		}
		if ((side = (int) (rx * 11585L >> 14) + (int) (ry * -11585L >> 14)) > 0 && side < 0)
		{
			hitMultiplier = 64;
			return;
		}
		hitNumber = sectorC;
	}

	private boolean moveTowards(int fixedX, int fixedY, int speedFactor, int elapsed)
	{
		int dx = fixedX - camX;
		int dy = fixedY - camY;
		// Returns true only when the camera already sits on the target. The frame that snaps onto
		// the target returns false, so callers see arrival one call later.
		if (dx == 0 && dy == 0)
		{
			return true;
		}

		// speedFactor is a Q14 multiplier of 137 px/s (2244608 >> 14 = 137), so 49152 moves 411 px/s.
		// elapsed * 2244608 is int arithmetic and stays below 2^31 only because paint caps
		// frameDelta at 400 (400 * 2244608 = 897,843,200).
		int step = (int) ((long) (elapsed * 2244608) * speedFactor >> 14) / 1000;
		// Scaling the squares down by 2^24 and the root up by 2^5 keeps the sums inside int while
		// giving a Q14 distance.
		int distance = gs60cpd.isqrt((int) ((long) dx * dx >> 24) + (int) ((long) dy * dy >> 24)) << 5;
		if (distance < step)
		{
			camX = fixedX;
			camY = fixedY;
		}
		else
		{
			// Moves along the straight line by step, split between the axes in proportion to dx
			// and dy.
			camX += (int) ((long) dx * step / distance);
			camY += (int) ((long) dy * step / distance);
		}

		return false;
	}

	private void setMessage(StringBuffer message)
	{
		pendingTitle.setLength(0);
		if (null != message)
		{
			pendingTitle.append(message.toString());
		}
		// The bar swaps its text only when the new title differs. An equal title keeps msgShown
		// true and leaves the bar where it is.
		msgShown = gs60cpd.compareStrings(pendingTitle, titleText) == 0;
		settled = false;
	}

	private void setHint(String message)
	{
		// Marks the hint as waiting, so updateFrame slides the bar out before replacing hintText.
		titleShown = false;
		pendingHint.setLength(0);
		if (null != message)
		{
			pendingHint.append(message);
		}
		settled = false;
	}

	private void setPopup(StringBuffer title, String message)
	{
		popupTitle.setLength(0);
		popupBody.setLength(0);
		if (null != title)
		{
			popupTitle.append(title.toString());
		}
		if (null != message)
		{
			popupBody.append(message);
		}
		// A zero first page start and a zero height make drawDialog measure the new body and start
		// at page 0.
		popupChoices[0] = 0;
		dialogHeight = 0;
		popupIndex = 0;
	}

	private void setButtons(int leftIcon, int leftAction, int rightIcon, int rightAction)
	{
		// Icons are hud strip frames (-1 hides the button). The actions are states that onKey
		// enters on a press, with 0 doing nothing; a right action of 1 makes key 3 open the hud
		// menu.
		panelTarget[0] = leftIcon;
		panelTarget[1] = rightIcon;
		panelAnim[0] = leftAction;
		panelAnim[1] = rightAction;
	}

	private void updateFrame()
	{
		// While the board's marker is moving, moveTowards is reused on its anchor by swapping it
		// into camX and camY, at 24576 (about 205 px/s).
		if (0 == game.mode && state != 50 && game.touched)
		{
			int elapsed = frameDelta;
			int bx = camX;
			int by = camY;
			camX = game.anchorX;
			camY = game.anchorY;
			boolean arrived = moveTowards(game.targetX, game.targetY, 24576, elapsed);
			game.anchorX = camX;
			game.anchorY = camY;
			camX = bx;
			camY = by;
			if (arrived)
			{
				game.touched = false;
			}
		}

		switch (state)
		{
		case 7:
		case 8:
		case 9:
			if (moveTowards(goalX, goalY, 49152, frameDelta))
			{
				// Panning ends by entering 2 after state 7, 10 after state 9 and 20 after state 8.
				setNextState(state == 7 ? 2 : state == 9 ? 10 : 20);
			}
			break;
		case 20:
			// In the classic mode, running out of time while idle ends the turn. If play has
			// returned to seat 0 the game is over, and its result is booked.
			if (game.isClassic() && game.timeLeft <= 0L && chargeState == 0)
			{
				timeUpPending = true;
				game.nextPlayer();
				flags = 8;
				if (game.cursor == 0)
				{
					pendingSave = true;
					flags |= 2;
				}
				setNextState(60);
			}
			// State 20 classifies the aim point every frame and then falls through to share the
			// cursor and meter updates.
			classifyHit(camX, camY);
		case 10:
		case 70:
			moveCursor();
			if (chargeState == 1)
			{
				updateSpeed(0);
			}
			break;
		case 12:
			if (settled)
			{
				if (game.revealing)
				{
					setNextState(14);
					break;
				}
				// A human in state 12 can steer only while the camera is held over the board.
				if (tappedView)
				{
					moveCursor();
				}
			}
			break;
		case 13:
			shotCount = 0;
			if (moveTowards(targetX, targetY, 49152, frameDelta))
			{
				setNextState(14);
			}
			break;
		case 14:
			if (settled)
			{
				setNextState(15);
			}
			break;
		case 29:
			if (now - stateStart > 500L)
			{
				setNextState(30);
			}
			break;
		case 30:
			// The computer's reticle crawls to its chosen point at 13107, about 110 px/s, before
			// its scatter is drawn.
			if (moveTowards(game.hitX, game.hitY, 13107, frameDelta))
			{
				display.randomSeed = display.randomSeed * 1664525 + 1013904223 & 0x7fffffff;
				speed = display.randomSeed >> 8;
				speed %= 16384;
				int r = speed;
				for (int i = 3; i > 0; --i)
				{
					r = gs60cpd.isqrt(r);
				}
				int base = r;
				// Three square roots of a random 0..16383, then a power by the exponent from
				// opponentSkill bits 24..30. The loop multiplies exponent - 1 times, and the result
				// is scaled by opponentSpread.
				int exponent = opponentSkill[ranks[selected]] >> 24 & 0x7f;
				while (--exponent > 0)
				{
					r = (int) ((long) base * r >> 14);
				}
				speed = (int) ((long) r * opponentSpread[ranks[selected]] >> 14);
				setNextState(31);
			}
			break;
		case 31:
			if (now - stateStart > 500L)
			{
				setNextState(40);
			}
			break;
		case 35:
			if (now - stateStart > 800L)
			{
				setNextState(40);
			}
			break;
		case 50:
		{
			// Tests the last pin, rounded to pixels, against each zone's half-open rectangle; the
			// first zone that contains it wins.
			int hitX = posX[shotCount - 1] + 8192 >> 14;
			int hitY = posY[shotCount - 1] + 8192 >> 14;
			hitAction = -1;
			for (int i = 0; i < zoneCount; i++)
			{
				if (hitX < zoneX[i] || hitY < zoneY[i] || hitX >= zoneX[i] + zoneW[i] || hitY >= zoneY[i] + zoneH[i])
				{
					continue;
				}
				if (zoneTarget[i] >= 0)
				{
					collected[zoneLevel] |= 1 << zoneTarget[i];
				}
				hitAction = zoneFlag[i];
				break;
			}
			if (hitAction >= 0)
			{
				pendingAction = 46;
				setNextState(45);
				break;
			}
			// With no zone hit, the result label stays up for 1600 ms before state 55.
			if (now - stateStart > 1600L)
			{
				setNextState(55);
			}
			break;
		}
		case 60:
			if (game.isClassic() && timeUpPending)
			{
				startPlayer(display.targetClickSound, 95);
				timeUpPending = false;
			}
			if (!game.revealing)
			{
				int goal;
				// The camera returns to the middle of the board view, or 320 pixels below its top
				// if the view is taller than the screen.
				if (viewHeight < 640)
				{
					goal = viewY + (viewHeight >> 1) << 14;
				}
				else
				{
					goal = viewY + 320 << 14;
				}
				if (!moveTowards(viewX + (viewWidth >> 1) << 14, goal, 49152, frameDelta))
				{
					break;
				}
				// Saves once the camera has arrived, and before the end-of-game sounds and state
				// change.
				saveState();
				if ((flags & 2) != 0)
				{
					if (upgradeLevel >= 0)
					{
						startPlayer(display.targetHitSound, 50);
					}
					else
					{
						startPlayer(display.targetMissSound, 50);
					}
					setNextState(70);
					break;
				}
				if ((flags & 0x10) != 0)
				{
					setNextState(6);
					break;
				}
			}
			// Otherwise the next seat's turn begins in state 11.
			setNextState(11);
			break;
		default:
			break;
		}

		// Starts true, and every slide below that has not reached its end clears it.
		settled = true;
		for (int i = 0; i < 2; ++i)
		{
			if (panelState[i] != panelTarget[i])
			{
				// 3495 Q14 per millisecond is about 0.21 pixels, so a 20 ms frame slides 4.3
				// pixels.
				panelPos[i] += frameDelta * 3495;
				if (panelPos[i] > 10813440)
				{
					panelState[i] = panelTarget[i];
					panelPos[i] = 10813440;
				}
				else
				{
					settled = false;
				}
			}
			else if (panelState[i] >= 0 && panelState[1 - i] == panelTarget[1 - i])
			{
				panelPos[i] -= frameDelta * 3495;
				if (panelPos[i] < 640 - barHeight << 14)
				{
					panelPos[i] = 640 - barHeight << 14;
				}
				else
				{
					settled = false;
				}
			}
		}
		if (bottomDown)
		{
			bottomY -= frameDelta * 3495;
			if (bottomY < 640 - tabRightHeight << 14)
			{
				bottomY = 640 - tabRightHeight << 14;
			}
			else
			{
				settled = false;
			}
		}
		else
		{
			bottomY += frameDelta * 3495;
			if (bottomY > 10813440)
			{
				bottomY = 10813440;
			}
			else
			{
				settled = false;
			}
		}
		int targetY;
		// The bar rises above the hint and the bottom tab when both texts are set, sits one bar
		// height above the bottom for a title alone, and otherwise hides at 660 pixels.
		if (msgShown && pendingTitle.length() != 0)
		{
			if (titleShown && hintText.length() != 0)
			{
				int bottomGap = 640 - (bottomY >> 14);
				if (bottomGap < barHeight)
				{
					bottomGap = barHeight;
				}
				targetY = 640 - messageBarHeight - hintHeight - bottomGap << 14;
			}
			else
			{
				targetY = 640 - messageBarHeight << 14;
			}
		}
		else
		{
			targetY = 10813440;
		}

		if (msgY > targetY)
		{
			msgY -= frameDelta * 3495;
			if (msgY < targetY)
			{
				msgY = targetY;
			}
			else
			{
				settled = false;
			}
		}
		else
		{
			msgY += frameDelta * 3495;
			if (msgY > targetY)
			{
				msgY = targetY;
			}
			else
			{
				settled = false;
			}
		}

		// Text changes only while the bar rests at or below its lowest visible spot, so a new hint
		// appears first and a title swap waits until the bar is hidden.
		if (msgY == targetY && msgY >= 640 - messageBarHeight << 14)
		{
			if (!titleShown)
			{
				hintText.setLength(0);
				hintText.append(pendingHint.toString());
				titleShown = true;
				settled = false;
			}
			if (targetY == 10813440 && !msgShown)
			{
				titleText.setLength(0);
				titleText.append(pendingTitle.toString());
				msgShown = true;
				settled = false;
			}
		}

		// The turn timer runs only while everything is still and no hint or popup is up, and
		// frames of a second or more are ignored.
		if (frameDelta > 0 && frameDelta < 1000 && settled && hintText.length() == 0 && popupBody.length() == 0)
		{
			game.timeLeft -= frameDelta;
			if (game.timeLeft < 0L)
			{
				game.timeLeft = 0L;
			}
		}
		if (!settled)
		{
			display.repaintRequested = true;
		}
	}

	/** Advances the power meter while the shot is being charged. */
	private void updateSpeed(int unused)
	{
		// For example at difficulty 0 the phase reaches 8192 after about 1366 ms, which releases
		// the shot through state 35.
		int phase = (int) ((now - chargeStart) * speedFactorTable[difficulty]);
		if (phase / 8192 >= 1 && chargeState == 1)
		{
			chargeState = 2;
			updateSpeed(0);
			setNextState(35);
		}
		// Takes the meter value from the display's sine of the phase shifted by 4096, scaled to
		// baseSpeed. The sign flip is recorded and the magnitude kept.
		speed = (int) ((long) display.sin(phase + 4096) * baseSpeed >> 14);
		meterWrapped = speed < 0 != oldNegative;
		oldNegative = speed < 0;
		speed = speed < 0 ? -speed : speed;
	}

	private void initRecords()
	{
		// Seeds only when the first entry is empty, so stored records are not overwritten.
		if (recordScore[0] == 0)
		{
			for (int i = 0; i < 160; ++i)
			{
				recordScore[i] = 0;
				recordNew[i] = false;
				recordName[i].setLength(0);
			}
			new StringBuffer(3);
			// Defaults fill the first entry of each of the 32 rows with an opponent name from
			// strings 175..192; recordRank keeps that opponent index.
			display.strings.readStringInto(recordName[0], 0, 175);
			recordScore[0] = 10;
			recordRank[0] = 0;
			display.strings.readStringInto(recordName[5], 0, 176);
			recordScore[5] = 9;
			recordRank[5] = 1;
			display.strings.readStringInto(recordName[10], 0, 177);
			recordScore[10] = 8;
			recordRank[10] = 2;
			display.strings.readStringInto(recordName[15], 0, 178);
			recordScore[15] = 7;
			recordRank[15] = 3;
			display.strings.readStringInto(recordName[20], 0, 179);
			recordScore[20] = 52;
			recordRank[20] = 4;
			display.strings.readStringInto(recordName[25], 0, 180);
			recordScore[25] = 51;
			recordRank[25] = 5;
			display.strings.readStringInto(recordName[30], 0, 181);
			recordScore[30] = 50;
			recordRank[30] = 6;
			display.strings.readStringInto(recordName[35], 0, 182);
			recordScore[35] = 49;
			recordRank[35] = 7;
			display.strings.readStringInto(recordName[40], 0, 183);
			recordScore[40] = 32;
			recordRank[40] = 8;
			display.strings.readStringInto(recordName[45], 0, 184);
			recordScore[45] = 31;
			recordRank[45] = 9;
			display.strings.readStringInto(recordName[50], 0, 185);
			recordScore[50] = 30;
			recordRank[50] = 10;
			display.strings.readStringInto(recordName[55], 0, 186);
			recordScore[55] = 29;
			recordRank[55] = 11;
			display.strings.readStringInto(recordName[60], 0, 187);
			recordScore[60] = 42;
			recordRank[60] = 12;
			display.strings.readStringInto(recordName[65], 0, 188);
			recordScore[65] = 41;
			recordRank[65] = 13;
			display.strings.readStringInto(recordName[70], 0, 189);
			recordScore[70] = 40;
			recordRank[70] = 14;
			display.strings.readStringInto(recordName[75], 0, 190);
			recordScore[75] = 39;
			recordRank[75] = 15;
			display.strings.readStringInto(recordName[80], 0, 191);
			recordScore[80] = 12;
			recordRank[80] = 16;
			display.strings.readStringInto(recordName[85], 0, 192);
			recordScore[85] = 11;
			recordRank[85] = 17;
			display.strings.readStringInto(recordName[90], 0, 175);
			recordScore[90] = 10;
			recordRank[90] = 0;
			display.strings.readStringInto(recordName[95], 0, 176);
			recordScore[95] = 9;
			recordRank[95] = 1;
			display.strings.readStringInto(recordName[100], 0, 177);
			recordScore[100] = 22;
			recordRank[100] = 2;
			display.strings.readStringInto(recordName[105], 0, 178);
			recordScore[105] = 21;
			recordRank[105] = 3;
			display.strings.readStringInto(recordName[110], 0, 179);
			recordScore[110] = 20;
			recordRank[110] = 4;
			display.strings.readStringInto(recordName[115], 0, 180);
			recordScore[115] = 19;
			recordRank[115] = 5;
			display.strings.readStringInto(recordName[120], 0, 181);
			recordScore[120] = 32;
			recordRank[120] = 6;
			display.strings.readStringInto(recordName[125], 0, 182);
			recordScore[125] = 31;
			recordRank[125] = 7;
			display.strings.readStringInto(recordName[130], 0, 183);
			recordScore[130] = 30;
			recordRank[130] = 8;
			display.strings.readStringInto(recordName[135], 0, 184);
			recordScore[135] = 29;
			recordRank[135] = 9;
			display.strings.readStringInto(recordName[140], 0, 185);
			recordScore[140] = 37;
			recordRank[140] = 10;
			display.strings.readStringInto(recordName[145], 0, 186);
			recordScore[145] = 36;
			recordRank[145] = 11;
			display.strings.readStringInto(recordName[150], 0, 187);
			recordScore[150] = 35;
			recordRank[150] = 12;
			display.strings.readStringInto(recordName[155], 0, 188);
			recordScore[155] = 34;
			recordRank[155] = 13;
		}
		// Clears every new flag, including after stored records are kept.
		clearFlags();
	}

	public final int getRecordScore(int table, int row, int column)
	{
		// Five entries per row and four rows per table: table 1, row 2, column 3 is 3 + 5 * 6 =
		// 33.
		return recordScore[column + 5 * (row + 4 * table)];
	}

	public final boolean canQualify(int value, int table, int row)
	{
		// Table 4 ranks higher values first, and other tables rank lower values first by comparing
		// against 134217727 minus the value. An empty last entry always qualifies.
		if ((table == 4 ? value : 134217727 - value)
				<= (table == 4 ? recordScore[4 + 5 * (row + 4 * table)]
						: 134217727 - recordScore[4 + 5 * (row + 4 * table)])
				&& recordScore[4 + 5 * (row + 4 * table)] != 0)
		{
			return false;
		}
		return true;
	}

	public final void insertRecord(int value, StringBuffer name, int rank, int table, int row)
	{
		int last = 4 + 5 * (row + 4 * table);
		int first = 0 + 5 * (row + 4 * table);
		int index;
		// Walks up from the last entry, skipping empty ones and shifting worse ones down, until an
		// entry at least as good is found. The new value goes just below that entry.
		for (index = last; index >= first; index--)
		{
			if (recordScore[index] != 0)
			{
				if ((table == 4 ? value : 134217727 - value)
						<= (table == 4 ? recordScore[index] : 134217727 - recordScore[index]))
				{
					break;
				}
				if (index != last)
				{
					recordScore[index + 1] = recordScore[index];
					recordRank[index + 1] = recordRank[index];
					recordName[index + 1].setLength(0);
					recordName[index + 1].append(recordName[index].toString());
				}
			}
		}
		// For example table 4 with [50, 40, 0, 0, 0] and value 45 moves 40 down and gives [50, 45,
		// 40, 0, 0]. A value no better than the last entry is dropped.
		if (index != last)
		{
			recordScore[index + 1] = value;
			recordRank[index + 1] = rank;
			recordName[index + 1].setLength(0);
			recordName[index + 1].append(name.toString());
			recordNew[index + 1] = true;
		}
	}

	public final void clearFlags()
	{
		for (int j = 0; j < 160; ++j)
		{
			recordNew[j] = false;
		}
	}

	public final int drawLocation(int x, int y)
	{
		// Loads the image once per location. If no PNG exists, 0 is returned and nothing is drawn.
		if (location != currentLocImg)
		{
			if (!display.imageExists("/m_loc" + (1 + location) + ".png"))
			{
				return 0;
			}
			locationImage = null;
			try
			{
				locationImage = Image.createImage("/m_loc" + (1 + location) + ".png");
			}
			catch (Exception e)
			{
			}
			if (locationImage == null)
			{
				try
				{
					locationImage = Image.createImage("/m_loc" + (1 + location) + ".jpg");
				}
				catch (Exception e)
				{
				}
			}
			currentLocImg = location;
		}
		// Centres the image on x and returns its height, so callers can lay out below it.
		display.drawImageAt(locationImage, x - (locationImage.getWidth() >> 1), y);
		return locationImage.getHeight();
	}

	private void drawPins(int left, int top)
	{
		for (int i = 0; i < shotCount; ++i)
		{
			order[i] = i;
		}
		// sort the pins back to front
		boolean swapped = true;
		while (swapped)
		{
			swapped = false;
			for (int i = 1; i < shotCount; ++i)
			{
				// Sorts by posY minus posX, so pins are drawn in order of that value, smallest
				// first. At most four pins are sorted.
				int previous = (int) (posX[order[i - 1]] * -16384L >> 14) + (int) ((long) posY[order[i - 1]] << 14 >> 14);
				int current = (int) (posX[order[i]] * -16384L >> 14) + (int) ((long) posY[order[i]] << 14 >> 14);
				if (current < previous)
				{
					int temp = order[i - 1];
					order[i - 1] = order[i];
					order[i] = temp;
					swapped = true;
				}
			}
		}

		for (int i = 0; i < shotCount; ++i)
		{
			int pin = order[i];
			if (active[pin])
			{
				// Each frame has its own anchor offset, so the tip stays on the pin's point.
				int x = (posX[pin] + 8192 >> 14) - left - 1;
				int y = (posY[pin] + 8192 >> 14) - top - 1;
				int frame = pinFrame[pin];
				final int height = pinImages[0][0].getHeight();
				final int frameWidth = pinImages[0][0].getWidth() / 5;
				switch (frame)
				{
				case 0:
					y -= 47;
					break;
				case 1:
					x -= 6;
					y -= 24;
					break;
				case 2:
					x -= 23;
					y -= 39;
					break;
				case 3:
					x -= 24;
					y -= 48;
					break;
				default:
					x -= 18;
					y -= 48;
					break;
				}
				display.drawImageClipped(pinImages[0][0], x, y, frameWidth, height, x - frame * frameWidth, y);
			}
		}
		// The pin in flight is drawn from the flight frames at one frame per 100 ms; after 300 ms
		// drawing itself schedules state 50.
		if (state == 40)
		{
			int x = (posX[shotCount] + 8192 >> 14) - left - 1;
			int y = (posY[shotCount] + 8192 >> 14) - top - 1;
			int frame = (int) (now - stateStart) / 100;
			if (frame >= 3)
			{
				frame = 2;
				setNextState(50);
			}
			if (aniFrames[frame] != null)
			{
				int drawX = x - (aniFrames[frame].getWidth() >> 1);
				int drawY = y - (aniFrames[frame].getHeight() >> 1);
				switch (theme)
				{
				case 0:
					drawX += frame == 0 ? 297 : frame == 1 ? 134 : 42;
					drawY += frame == 0 ? -38 : frame == 1 ? -99 : -53;
					break;
				default:
					break;
				}
				display.drawImageAt(aniFrames[frame], drawX, drawY);
			}
		}
	}

	private void drawDialog()
	{
		if (popupBody.length() > 0)
		{
			display.fontMain.setColorIndex(0, 16777215);
			int left = 360 - popupWidth >> 1;
			// The body height is measured once per popup and capped at 440 pixels.
			if (dialogHeight == 0)
			{
				display.needsFlush = true;
				dialogHeight = display.wrapText(false, popupBody.toString(), 180, 0, popupWidth - 20, 440, 0, 0,
						display.font.ascent >> 1, 0, 17, -1);
				if (dialogHeight > 440)
				{
					dialogHeight = 440;
				}
			}
			// first pass measures the page, second pass draws it
			for (int pass = popupChoices[popupIndex] > 0 ? 1 : 0; pass <= 1; ++pass)
			{
				final boolean draw = pass == 1;
				// Centres the popup in the space above the bottom tab. A 40-pixel header, a
				// 200-pixel body and a 50-pixel tab give (590 - 254) / 2 = 168.
				int top = 640 - tabRightHeight - (popupHeight + dialogHeight + 4 + 10) >> 1;
				if (draw)
				{
					display.drawImageAt(popup, left, top);
				}
				int bodyTop = top + popupHeight;
				if (draw)
				{
					display.setColor(0);
					display.fillRect(left, bodyTop, popupWidth, dialogHeight + 4 + 10 - 1);
					display.fillRect(left + 1, bodyTop + dialogHeight + 4 + 10 - 1, popupWidth - 2, 1);
					display.setColor(4013373);
					display.fillRect(left + 2, bodyTop + dialogHeight + 4 + 10 - 2, popupWidth - 4, 1);
					display.fillRect(left + 1, bodyTop, 1, dialogHeight + 4 + 10 - 2);
					display.fillRect(left + popupWidth - 2, bodyTop, 1, dialogHeight + 4 + 10 - 2);
					display.drawStringAt(popupTitle.toString(), left + 60 + popupTitle.length() * 5,
							bodyTop - popupHeight + 12, 732805818);
				}
				display.needsFlush = true;
				// Stores where the next page starts. onKey advances on a non-negative value and
				// stops at 0, and a negative value lets select fall through to the left button.
				popupChoices[popupIndex + 1] = (short) display.wrapText(draw, popupBody.toString(), 180, bodyTop + 4,
						popupWidth - 20, dialogHeight, 0, 0, display.font.ascent >> 1, 0, 17, popupChoices[popupIndex]);
			}
			display.addHitArea(60, 12, popupWidth, 452, 1, 24);
		}
	}

	private void drawHud()
	{
		display.drawImageAt(caddy, 0, 640 - (tabLeftHeight + caddyHeight));
		display.addHitArea(0, 640 - (tabLeftHeight + caddyHeight), caddyWidth, caddyHeight, 35, 24);
		display.drawImageAt(shoot, 360 - tabBottomWidth - caddyWidth, 640 - (tabLeftHeight + shootHeight));
		// Tiles the bottom tab leftward from the right edge until the whole width is covered.
		for (int x = 360 - tabBottomWidth; x > -tabBottomWidth; x -= tabBottomWidth)
		{
			display.drawImageAt(tabBottom, x, 640 - tabBottomHeight);
		}

		int lineY = msgY >> 14;
		display.drawImageAt(tabLeft, 0, lineY);
		int x = tabLeftWidth;
		// Stretches the bar across the screen by repeating a 14-pixel slice of the tab image.
		do
		{
			display.drawImageClipped(tabLeft, x, lineY, 14, tabLeftHeight, x - tabLeftWidth + 14, lineY);
			x += 14;
		}
		while (x < 360);

		display.fontMain.setColorIndex(0, 16777215);
		display.drawStringAt(titleText.toString(), 110, lineY + 10, 17);

		int below = lineY + tabLeftHeight;
		if (tabLeftHeight < 640)
		{
			display.setColor(0);
			display.fillRect(0, below, 360, 640 - below);
		}

		int hintTop = below + (messageBarHeight - tabLeftHeight);
		if (hintText.length() == 0)
		{
			hintHeight = 0;
		}
		else
		{
			// Records the wrapped hint height for updateFrame to place the bar on the next frame.
			hintHeight = display.wrapText(true, hintText.toString(), 180, hintTop, 337, 1000, 0, 0,
					display.font.ascent >> 1, 0, 17, -1);
		}

		int top = bottomY >> 14;
		int left = 360 - tabRightWidth - 10;
		display.drawImageAt(tabRight, left, top);
		while (left > 0)
		{
			left -= 14;
			display.drawImageClipped(tabRight, left, top, 14, tabRightHeight, left, top);
		}

		if (game.isClassic())
		{
			StringBuffer timer = new StringBuffer(8);
			// Rounds seconds up, so 4001 ms shows ":05".
			int seconds = (int) (game.timeLeft + 999L) / 1000;
			timer.append(':');
			if (seconds < 0)
			{
				seconds = 0;
			}
			if (seconds < 10)
			{
				timer.append('0');
			}
			timer.append(seconds);
			display.drawStringAt(timer.toString(), 350 - (tabRightWidth >> 1) - 10, top + 10, 20);
		}
		else
		{
			final int dartY = top + (tabRightHeight - dartHeight);
			int dartX = rightTabX - 5;
			for (int i = 0; i < 3; ++i)
			{
				// Darts already thrown use the used icon. The next dart blinks for about two
				// seconds, starting 500 ms after the last result, lit 300 ms of every 500.
				int frameOffset = shotCount <= i ? 0 : dartFrameWidth;
				if (!game.revealing && (flags & 0x10) == 0)
				{
					int blink;
					if (i == shotCount && (blink = (int) (now - popupTime - 500L)) >= 0 && blink < 1990
							&& blink % 500 < 300)
					{
						frameOffset = 2 * dartFrameWidth;
					}
				}
				else
				{
					frameOffset = shotCount <= selected ? 0 : dartFrameWidth;
					if (i < 2)
					{
						frameOffset = dartFrameWidth;
					}
				}
				// After a throw that ends the turn without ending the game, all icons show used.
				if (!game.revealing && shotCount > 0 && (flags & 8) != 0 && (flags & 2) == 0)
				{
					frameOffset = dartFrameWidth;
				}
				display.drawImageClipped(dart, dartX, dartY, dartFrameWidth, dartHeight, dartX - frameOffset, dartY);
				dartX += dartSpacing;
			}
		}

		for (int dir = 0; dir < 2; ++dir)
		{
			if (panelState[dir] >= 0)
			{
				// Hit codes 4 and 3 match the keys that onKey routes to panelAnim[0] and
				// panelAnim[1].
				final int panelX = dir == 0 ? 371 - barSegment : -11;
				final int panelY = panelPos[dir] >> 14;
				display.drawImageClipped(display.hud.icon, panelX, panelY, barSegment, barHeight,
						panelX - panelState[dir] * barSegment, panelY);
				display.addHitArea(panelX, panelY, barSegment, barHeight, dir == 0 ? 4 : 3, 24);
			}
		}
	}

	public final void paint()
	{
		now = System.currentTimeMillis() + timeOffset;
		frameDelta = (int) (now - lastTime);
		// A stall counts as at most 400 ms, and the excess is taken out of timeOffset. A 1000 ms
		// stall yields frameDelta 400 and moves timeOffset back by 600.
		if (frameDelta > 400)
		{
			timeOffset -= (long) (frameDelta - 400);
			now = lastTime + 400L;
			frameDelta = 400;
		}
		lastTime = now;

		// Only a charging frame in state 20 with no repaint request uses the partial redraw.
		redrawAll = display.repaintRequested || state != 20 || chargeState != 1;
		display.repaintRequested = false;
		saveSuppressed = false;
		frameCounter++;
		scratch.setLength(0);

		// Chained transitions all resolve within one frame. A case that ends with continue skips
		// updateCameraGoal. The camera states 7..10 break, so their goals are set by updateCameraGoal.
		while (state != nextState)
		{
			tappedView = false;
			state = nextState;
			stateStart = now;
			// Each entered state starts with no popup or hint, a hidden left button and the right
			// button set to open the menu.
			setPopup(null, null);
			setHint((String) null);
			setButtons(-1, 0, 1, 1);
			switch (state)
			{
			case 2:
			{
				int messageId = 0;
				// The first visit shows message 5 + zoneLevel. needPrompt then blocks the strike
				// count until a later visit that does not set it.
				if (!firstVisit[zoneLevel])
				{
					firstVisit[zoneLevel] = true;
					needPrompt[zoneLevel] = true;
					messageId = 5 + zoneLevel;
				}
				else if (!needPrompt[zoneLevel] && !rewarded[zoneLevel])
				{
					needPrompt[zoneLevel] = true;
					if (++strikes[zoneLevel] >= 3)
					{
						strikes[zoneLevel] = 0;
						// Every third return to a level without its reward repeats the level
						// message 9 + zoneLevel.
						messageId = 9 + zoneLevel;
					}
				}
				if (messageId != 0)
				{
					scratch.setLength(0);
					display.strings.readStringInto(scratch, 1, messageId);
					// A message string starting with a space counts as empty and is skipped.
					if (scratch.length() != 0 && scratch.charAt(0) == ' ')
					{
						messageId = 0;
					}
				}
				if (messageId != 0)
				{
					pendingAction = 4;
					hitAction = messageId;
					setNextState(45);
					continue;
				}
				setNextState(4);
				continue;
			}
			case 4:
				// While revealing, a popup explains the phase and its button goes on to state 11.
				if (game.revealing)
				{
					flags = 0;
					display.strings.readStringInto(scratch, 0, game.isSimpleMode() ? 158 : 159);
					setPopup(null, scratch.toString());
					setButtons(3, 11, 1, 1);
					continue;
				}
				setNextState(6);
				continue;
			case 5:
			{
				// Seat k takes the player game.order[k], who throws k-th: each cycle of the
				// order is walked from its first seat, swapping the next player in.
				for (int i = 0; i < game.playerCount - 1; ++i)
				{
					int seat = i;
					while (game.order[seat] != i)
					{
						int other = game.order[seat];
						game.order[seat] = seat;
						int rank = ranks[seat];
						ranks[seat] = ranks[other];
						ranks[other] = rank;
						scratch.setLength(0);
						scratch.append(names[seat].toString());
						names[seat].setLength(0);
						names[seat].append(names[other].toString());
						names[other].setLength(0);
						names[other].append(scratch.toString());
						seat = other;
					}
					game.order[seat] = seat;
				}
				scratch.setLength(0);
				display.strings.readStringInto(scratch, 0, 161);
				for (int i = 0; i < game.playerCount; ++i)
				{
					scratch.append("\\");
					scratch.append(names[i].toString());
				}
				setPopup(null, scratch.toString());
				setButtons(3, 60, 1, 1);
				setMessage((StringBuffer) null);
				continue;
			}
			case 6:
			{
				int messageId;
				// Picks the rules popup for the game mode.
				switch (game.mode)
				{
				case 0:
					messageId = 271;
					break;
				case 1:
					messageId = 269;
					break;
				case 2:
				case 3:
					messageId = 266;
					break;
				case 4:
					messageId = 268;
					break;
				case 5:
				case 6:
					messageId = 270;
					break;
				default:
					messageId = 267;
					break;
				}
				display.strings.readStringInto(scratch, 0, messageId);
				setPopup(null, scratch.toString());
				setButtons(3, 11, 1, 1);
				continue;
			}
			case 7:
			case 8:
			case 9:
				break;
			case 10:
				setButtons(5, 0, 1, 1);
				break;
			case 11:
				if (game.revealing)
				{
					selected = game.attempts;
					if (ranks[selected] >= 0)
					{
						setNextState(12);
					}
					else
					{
						display.strings.readStringInto(scratch, 0, 160);
						setPopup(names[selected], scratch.toString());
						setButtons(3, 12, 1, 1);
					}
				}
				else
				{
					selected = game.cursor;
					setNextState(12);
				}
				setMessage((StringBuffer) null);
				continue;
			case 12:
				// The camera counts as over the board only when it is strictly inside the view
				// rectangle.
				if (camX > viewX << 14 && camY > viewY << 14 && camX < viewX + viewWidth << 14
						&& camY < viewY + viewHeight << 14)
				{
					tappedView = true;
				}
				game.resetRound();
				setMessage(names[selected]);
				if (!game.revealing)
				{
					// Modes 4, 5 and 6 prefix the hint with round information; modes 5 and 6 cycle
					// through 9 or 18.
					if (game.mode == 4)
					{
						display.strings.readStringInto(scratch, 0, 162);
						scratch.append(game.round + 1);
						display.strings.readStringInto(scratch, 0, 164);
						if (game.round < 9)
						{
							scratch.append(game.round + 1);
						}
						else
						{
							display.strings.readStringInto(scratch, 0, 125);
						}
						scratch.append(".\\");
					}
					if (game.mode == 5 || game.mode == 6)
					{
						display.strings.readStringInto(scratch, 0, 163);
						scratch.append(1 + game.round % (game.mode == 5 ? 9 : 18));
						display.strings.readStringInto(scratch, 0, 164);
						scratch.append(1 + game.round % (game.mode == 5 ? 9 : 18));
						scratch.append(".\\");
					}
					display.strings.readStringInto(scratch, 0, 165);
					setHint(scratch.toString());
					setButtons(3, 13, 1, 1);
				}
				continue;
			case 14:
				flags = 0;
				bottomDown = true;
				settled = false;
				continue;
			case 15:
				// The throw counter restarts from the game's own count for this seat.
				shotCount = game.attempts;
				if (ranks[selected] >= 0)
				{
					setNextState(29);
					continue;
				}
				// Offers the one-time hints in order until one is shown. Hint 274 is tried last,
				// only in modes 2 and 3 with the seat's score under 180.
				if (!game.revealing && !tryShowHint(262, 277, 20) && !tryShowHint(262, 278, 20)
						&& !tryShowHint(262, 279, 20) && !tryShowHint(262, 280, 20) && !tryShowHint(262, 281, 20)
						&& (game.mode != 0 || !tryShowHint(262, 294, 20))
						&& (game.mode != 5 && game.mode != 6 || !tryShowHint(262, 292, 20))
						&& (game.mode != 4 || !tryShowHint(262, 282, 20))
						&& (game.mode != 1 || !tryShowHint(262, 285, 20))
						&& (game.mode != 4 && game.mode != 5 && game.mode != 6 && game.mode != 7
								|| !tryShowHint(262, 283, 20))
						&& (game.mode != 2 && game.mode != 3 || !tryShowHint(262, 273, 20))
						&& (game.mode == 2 || game.mode == 3) && game.scores[selected] < 180)
				{
					tryShowHint(262, 274, 20);
				}
				if (nextState != 95)
				{
					setNextState(20);
				}
				continue;
			case 20:
				chargeState = 0;
				oldNegative = false;
				setButtons(9, 0, 1, 1);
				chargeStart = now;
				keyMask = 0;
				continue;
			case 30:
				// When the computer finds no target the turn ends without a throw.
				if (!game.pickTarget(opponentSkill[ranks[selected]], targetX, targetY))
				{
					flags = game.finishTurn(flags);
					if ((flags & 2) != 0)
					{
						pendingSave = true;
					}
					setNextState(60);
				}
				continue;
			case 35:
				setButtons(-1, 0, 1, 1);
				continue;
			case 40:
			{
				startPlayer(display.throwSound, 20);
				if (ranks[selected] < 0)
				{
					setButtons(-1, 0, 1, 1);
				}
				classifyHit(camX, camY);
				display.randomSeed = display.randomSeed * 1664525 + 1013904223 & 0x7fffffff;
				pinFrame[game.attempts] = display.randomSeed >> 8;
				pinFrame[game.attempts] %= animFrameCount;
				// An aim off the board leaves the pin at the aim point, hidden, with no scatter.
				if (hitMultiplier == 128)
				{
					posX[game.attempts] = camX;
					posY[game.attempts] = camY;
					active[game.attempts] = false;
					continue;
				}
				display.randomSeed = display.randomSeed * 1664525 + 1013904223 & 0x7fffffff;
				int angle = display.randomSeed >> 8;
				// Scatter is speed minus one pixel in a random direction; for example a 5-pixel
				// meter moves the pin 4 pixels.
				int spread = speed - 16384;
				if (spread < 0)
				{
					spread = 0;
				}
				posX[game.attempts] = camX + (int) ((long) spread * display.sin(angle + 4096) >> 14);
				posY[game.attempts] = camY + (int) ((long) spread * display.sin(angle) >> 14);
				classifyHit(posX[game.attempts], posY[game.attempts]);
				// A pin is drawn if it lands in a scoring region, or always while revealing.
				active[game.attempts] = hitMultiplier != 128 && hitMultiplier != 64 || game.revealing;
				continue;
			}
			case 45:
			{
				scratch.setLength(0);
				int messageId = hitAction;
				// Zones of zero size point to rule strings of the form kind, action, an unused
				// number, message and reference. A kind 1 rule matching hitAction replaces the
				// message, and setting i to zoneCount ends the scan.
				for (int i = 0; i < zoneCount; ++i)
				{
					String entry;
					if (zoneW[i] == 0 && zoneH[i] == 0 && (entry = display.strings.readString(1, zoneFlag[i])) != null)
					{
						int pos = 0;
						char c;
						int kind = 0;
						while ((c = entry.charAt(pos++)) <= '9' && c >= '0')
						{
							kind = kind * 10 + c - '0';
						}
						int action = 0;
						while ((c = entry.charAt(pos++)) <= '9' && c >= '0')
						{
							action = action * 10 + c - '0';
						}
						if (action == hitAction && kind == 1)
						{
							while ((c = entry.charAt(pos++)) <= '9' && c >= '0')
							{
							}
							messageId = 0;
							while ((c = entry.charAt(pos++)) <= '9' && c >= '0')
							{
								messageId = messageId * 10 + c - '0';
							}
							int reference = 0;
							while ((c = entry.charAt(pos++)) <= '9' && c >= '0')
							{
								reference = reference * 10 + c - '0';
							}
							display.strings.readString(1, reference);
							i = zoneCount;
						}
					}
				}
				display.strings.readStringInto(scratch, 1, messageId);
				setPopup(null, scratch.toString());
				setButtons(3, pendingAction, 1, 1);
				continue;
			}
			case 46:
			{
				boolean show = false;
				// The level is complete when every toggle bit is set; with three toggles collected
				// must equal 7. Completion clears the bits and marks the reward.
				if (collected[zoneLevel] == (1 << toggleCount) - 1)
				{
					collected[zoneLevel] = 0;
					rewarded[zoneLevel] = true;
					scratch.setLength(0);
					display.strings.readStringInto(scratch, 1, 13 + zoneLevel);
					if (scratch.length() != 0)
					{
						show = scratch.charAt(0) != ' ';
					}
					else
					{
						show = false;
					}
				}
				if (show)
				{
					pendingAction = 55;
					hitAction = 13 + zoneLevel;
					setNextState(45);
					continue;
				}
				setNextState(55);
				continue;
			}
			case 50:
			{
				if (ranks[selected] < 0)
				{
					setButtons(-1, 0, 1, 1);
				}
				int adx = targetX - posX[game.attempts] < 0 ? -(targetX - posX[game.attempts])
						: targetX - posX[game.attempts];
				int ady = targetY - posY[game.attempts] < 0 ? -(targetY - posY[game.attempts])
						: targetY - posY[game.attempts];
				// fast distance estimate, refined near the centre
				int dist = adx > ady
						? adx - (adx >> 5) - (adx >> 7) + ((ady + (ady >> 1) >> 2) + (ady + (ady >> 1) >> 6))
						: ady - (ady >> 5) - (ady >> 7) + ((adx + (adx >> 1) >> 2) + (adx + (adx >> 1) >> 6));
				if (dist < 4489216)
				{
					dist = gs60cpd.isqrt((int) ((long) (posX[game.attempts] - targetX)
							* (posX[game.attempts] - targetX) >> 14)
							+ (int) ((long) (posY[game.attempts] - targetY) * (posY[game.attempts] - targetY) >> 14));
				}
				flags = game.handleHit(hitNumber, hitMultiplier, dist, posX[game.attempts] - targetX,
						posY[game.attempts] - targetY);
				if ((flags & 2) != 0)
				{
					pendingSave = true;
				}
				shotCount++;
				popupTime = now;
				// The bottom tab hides after the third dart, while revealing, or when bit 0x10 is
				// set.
				if (shotCount >= 3 || game.revealing || (flags & 0x10) != 0)
				{
					bottomDown = false;
				}
				if (game.mode == 0)
				{
					if ((flags & 1) != 0)
					{
						startPlayer(display.hitSound, 90);
						continue;
					}
					startPlayer(display.missSound, 90);
					continue;
				}
				if ((hitMultiplier & 0x80) != 0)
				{
					startPlayer(display.clapLargeSound, 90);
					continue;
				}
				startPlayer(display.clapSmallSound, 90);
				continue;
			}
			case 55:
			{
				int next;
				// Bit 8 ends the turn: bit 0x10 then goes to state 5 and otherwise to 60. Without
				// bit 8 the seat may throw again via 80.
				if ((flags & 8) != 0)
				{
					if ((flags & 0x10) != 0)
					{
						next = 5;
					}
					else
					{
						next = 60;
					}
				}
				else
				{
					next = 80;
				}
				if (!game.revealing)
				{
					if ((flags & 0x20) != 0)
					{
						if (!tryShowHint(264, 276, next))
						{
							tryShowHint(264, 265, next);
						}
					}
					else if ((game.mode != 2 && game.mode != 3 || game.targetScore == game.scores[selected]
							|| !tryShowHint(264, 272, next))
							&& (game.mode != 2 && game.mode != 3 || game.targetScore != game.scores[selected]
									|| !tryShowHint(264, 275, next))
							&& (game.mode != 5 && game.mode != 6 || (flags & 0x40) != 0 || (flags & 0x80) != 0
									|| !tryShowHint(264, 291, next))
							&& (game.mode != 5 && game.mode != 6 || (flags & 0x40) == 0 || !tryShowHint(264, 293, next))
							&& (game.mode != 5 && game.mode != 6 || (flags & 8) == 0 || !tryShowHint(264, 290, next))
							&& (game.mode != 1 || (flags & 0x200) == 0 || !tryShowHint(264, 286, next))
							&& (game.mode != 1 || (flags & 0x400) == 0 || !tryShowHint(264, 287, next))
							&& (game.mode != 1 || (flags & 0x100) == 0 || (flags & 2) != 0
									|| !tryShowHint(264, 284, next))
							&& (game.mode != 1 || game.playerCount <= 1 || (flags & 0x1000) == 0
									|| !tryShowHint(264, 289, next))
							&& game.mode == 1 && game.playerCount > 1 && (flags & 0x800) != 0)
					{
						tryShowHint(264, 288, next);
					}
				}
				// A shown hint has already scheduled state 95, which continues to next when
				// dismissed.
				if (nextState != 95)
				{
					setNextState(next);
				}
				continue;
			}
			case 70:
				tappedView = true;
				if (game.mode == 0)
				{
					game.breakTie(true);
				}
				if (game.chosen < 0)
				{
					display.strings.readStringInto(scratch, 0, 170);
					setMessage(scratch);
					scratch.setLength(0);
					display.strings.readStringInto(scratch, 0, 171);
				}
				else
				{
					setMessage(names[game.chosen]);
					scratch.append(names[game.chosen].toString());
					if (game.mode != 0)
					{
						display.strings.readStringInto(scratch, 0, 167);
						scratch.append(game.counts[game.chosen]);
						display.strings.readStringInto(scratch, 0, 168);
					}
					else
					{
						display.strings.readStringInto(scratch, 0, 169);
					}
				}
				setHint(scratch.toString());
				setButtons(3, 0, 1, 0);
				continue;
			case 80:
			{
				final int turns = game.scores[game.cursor] - game.baseline;
				// Only a human in modes 5 and 6 is asked whether to stop, and only while fewer
				// than five turns have passed since baseline.
				if (game.mode != 5 && game.mode != 6 || ranks[selected] >= 0 || turns == 5)
				{
					setNextState(15);
					continue;
				}
				display.strings.readStringInto(scratch, 0, 166);
				setHint(scratch.toString());
				setButtons(2, 81, 0, 82);
				continue;
			}
			case 81:
				flags = game.finishTurn(flags);
				if ((flags & 2) != 0)
				{
					pendingSave = true;
				}
				setNextState(60);
				continue;
			case 82:
				setNextState(15);
				continue;
			case 90:
				scratch.setLength(0);
				// The help popup suggests a target worked out with opponent 16's skill, labelled
				// with the mode's preferred region unless the suggestion is the bull.
				display.strings.readStringInto(scratch, 0, 172);
				if (game.mode == 0)
				{
					display.strings.readStringInto(scratch, 0, 173);
				}
				else
				{
					// 211832834 is the same value as opponentSkill[16].
					game.pickTarget(211832834, targetX, targetY);
					classifyHit(game.hitX, game.hitY);
					if (hitMultiplier != 16 && hitMultiplier != 32)
					{
						switch (game.mode)
						{
						case 4:
							hitMultiplier = 8;
							break;
						case 5:
						case 6:
						case 7:
							hitMultiplier = 2;
							break;
						default:
							break;
						}
					}
					else
					{
						hitMultiplier = 32;
					}
					game.appendLabel(scratch, hitNumber, hitMultiplier);
				}
				display.strings.readStringInto(scratch, 0, 174);
				setHint(scratch.toString());
				setButtons(3, 20, -1, 0);
				continue;
			case 95:
			{
				StringBuffer objectName = new StringBuffer(31);
				scratch.setLength(0);
				// The prompt body and its title are both strings of table 0.
				display.strings.readStringInto(scratch, 0, promptId);
				display.strings.readStringInto(objectName, 0, promptSlot);
				setPopup(objectName, scratch.toString());
				setButtons(3, promptAction, 1, 1);
				continue;
			}
			case 131:
				display.strings.readStringInto(scratch, 0, 263);
				setPopup(null, scratch.toString());
				setButtons(3, savedState, 1, 1);
				continue;
			default:
				continue;
			}
			updateCameraGoal();
		}

		updateFrame();

		// Screen origin in world pixels, centred on the rounded camera point.
		int viewLeft = (camX + 8192 >> 14) - 180;
		int viewTop = (camY + 8192 >> 14) - 320;
		if (redrawAll)
		{
			drawSprites(viewLeft, viewTop);
		}
		// The board is drawn only when the view rectangle overlaps the screen.
		if (viewLeft + 360 >= viewX && viewTop + 640 >= viewY && viewLeft <= viewX + viewWidth
				&& viewTop <= viewY + viewHeight)
		{
			game.draw(viewX - viewLeft, viewY - viewTop + 25);
		}
		drawTarget(viewLeft, viewTop);
		drawPins(viewLeft, viewTop);

		// The meter circle shows while charging, and during the flight of a human throw.
		boolean showCircle = state == 35 || state == 40 && ranks[selected] < 0;
		boolean aiming = state == 20 || state == 35 || state == 29 || state == 30 || state == 31;
		boolean hideMeter = state != 20 && state != 35 && state != 40;
		if (hitMultiplier == 128)
		{
			hideMeter = true;
		}
		if (chargeState == 0)
		{
			hideMeter = true;
		}
		int meterSize = (speed >> 14) + 1;
		if (meterWrapped)
		{
			meterWrapped = false;
			meterSize = 1;
		}
		if (showCircle && !hideMeter)
		{
			display.drawCircle(179, 319, meterSize, (now & 0x7fffffffL) % 300L > 150L ? 8421376 : 16776960, 0, false);
		}
		if (aiming)
		{
			int left = (camX + 8192 >> 14) - 180;
			int top = (camY + 8192 >> 14) - 320;
			display.drawImageAt(reticle, 179 - (reticle.getWidth() >> 1), 319 - (reticle.getHeight() >> 1));
			if (!hideMeter)
			{
				int meterLength = meterVert.getHeight();
				int meterThickness = meterVert.getWidth() >> 1;
				int meterX = 360 - meterThickness >> 1;
				// On a partial redraw the four dirty rectangles cover the newly exposed meter
				// strips, and the scene is repainted into them before the meter is drawn.
				if (!redrawAll && lastMeterSize < meterSize)
				{
					// redraw only the strips uncovered by the growing meter
					dirtyLeft[0] = meterX;
					dirtyTop[0] = 319 + lastMeterSize;
					dirtyRight[0] = meterX + meterThickness;
					dirtyBottom[0] = meterSize + 328;
					dirtyLeft[1] = meterX;
					dirtyTop[1] = 319 - meterSize - 9;
					dirtyRight[1] = meterX + meterThickness;
					dirtyBottom[1] = 319 - lastMeterSize + 1;
					int stripY = 640 - meterThickness >> 1;
					dirtyLeft[2] = 179 - meterSize - 9 + 1;
					dirtyTop[2] = stripY;
					dirtyRight[2] = 180 - lastMeterSize;
					dirtyBottom[2] = stripY + meterThickness;
					dirtyLeft[3] = 179 + lastMeterSize;
					dirtyTop[3] = stripY;
					dirtyRight[3] = meterSize + 188;
					dirtyBottom[3] = stripY + meterThickness;
					drawSprites(left, top);
					drawTarget(left, top);
					drawPins(left, top);
					display.drawImageAt(reticle, 179 - (reticle.getWidth() >> 1), 319 - (reticle.getHeight() >> 1));
				}
				lastMeterSize = meterSize;
				int visible = meterLength;
				if (320 - meterSize < visible)
				{
					visible = 320 - meterSize;
				}
				// The meter is drawn as four arms from the centre, each starting meterSize pixels
				// out and clipped at the screen half.
				display.drawImageClipped(meterVert, meterX, meterSize + 319, meterThickness, visible, meterX,
						meterSize + 319);
				display.drawImageClipped(meterVert, meterX, 319 - meterSize - visible + 1, meterThickness, visible,
						meterX - meterThickness, 319 - meterSize - meterLength + 1);
				int meterY = 640 - meterThickness >> 1;
				int horizLength = 181 - meterSize;
				display.drawImageClipped(meterHoriz, 179 - meterSize - horizLength + 1, meterY, horizLength,
						meterThickness, 179 - meterSize - meterLength + 1, meterY);
				display.drawImageClipped(meterHoriz, meterSize + 179, meterY, horizLength, meterThickness,
						meterSize + 179, meterY - meterThickness);
				if (meterSize == 0)
				{
					display.setColor(16777215);
					display.fillRect(179, 318, 1, 3);
				}
			}
		}

		if (state == 50 && game.text.length() != 0)
		{
			boolean showText = false;
			String label = game.text.toString();
			display.fontMain.setColorIndex(0, 16777215);
			int boxWidth = display.measureString(label);
			int boxHeight = display.font.ascent;
			boxWidth += 8;
			if (boxWidth < boxHeight)
			{
				boxWidth = boxHeight;
			}
			int boxX;
			// The label box sits up and to the left of the last pin, at least 3 pixels from the
			// left edge.
			if ((boxX = (posX[shotCount - 1] + 8192 >> 14) - viewLeft - 1 - (boxWidth + 5)) < 3)
			{
				boxX = 3;
			}
			int boxY = (posY[shotCount - 1] + 8192 >> 14) - viewTop - 1 - 15 - boxHeight;
			int elapsed = (int) (now - stateStart);
			// Scale is in 1/1024 units: it grows to 1200 in 200 ms, settles to 1024 by 300 ms,
			// shows text until 1300 ms and shrinks to 0 by 1500. At 100 ms it is 600, about 59%.
			int scale = 1024;
			if (elapsed < 200)
			{
				scale = elapsed * 1200 / 200;
			}
			else if (elapsed < 300)
			{
				elapsed -= 200;
				scale = 1200 - elapsed * 176 / 100;
			}
			else if (elapsed < 1300)
			{
				showText = true;
			}
			else if (elapsed < 1500)
			{
				elapsed -= 1300;
				scale = 1024 * (200 - elapsed) / 200;
			}
			else
			{
				scale = 0;
			}
			if (scale != 0)
			{
				int w = boxWidth * scale / 1024;
				int h = boxHeight * scale / 1024;
				int wx = boxX + (boxWidth - w >> 1);
				int wy = boxY + (boxHeight - h >> 1);
				display.setColor(0);
				display.fillRect(wx, wy, w, h);
				if (showText)
				{
					display.drawStringAt(label, wx + (w >> 1), wy, 17);
				}
				display.setColor(4013373);
				display.fillRect(wx + 1, wy - 1, w - 2, 1);
				display.fillRect(wx + 1, wy + h, w - 2, 1);
				display.fillRect(wx - 1, wy + 1, 1, h - 2);
				display.fillRect(wx + w, wy + 1, 1, h - 2);
				display.fillRect(wx, wy, 1, 1);
				display.fillRect(wx + w - 1, wy, 1, 1);
				display.fillRect(wx, wy + h - 1, 1, 1);
				display.fillRect(wx + w - 1, wy + h - 1, 1, 1);
			}
		}

		drawHud();
		drawDialog();
		// An open popup menu is drawn over everything.
		if (display.events.size() != 0)
		{
			((PopupMenu) display.events.firstElement()).paint();
		}
		display.fontMain.setColorIndex(0, 16777215);
		// Play animates every frame, so the next one is asked for at once.
		display.scheduleFrame(0L, false);
	}

	private void drawTarget(int left, int top)
	{
		if (game.mode == 0)
		{
			final int cellSize = target.getHeight();
			// The marker is drawn at the board centre plus the game's anchor, centred on one cell
			// of the target strip.
			final int destX = (game.anchorX + targetX + 8192 >> 14) - (cellSize >> 1) - left - 1;
			final int destY = (game.anchorY + targetY + 8192 >> 14) - (cellSize >> 1) - top - 1;
			int offset;
			// The cell shows the marker's state while it moves; otherwise it reflects the meter:
			// above 105 pixels, below 16.5 pixels, or between.
			if (game.touched)
			{
				offset = (game.nearby ? 3 : 4) * cellSize;
			}
			else if (speed > 1720320)
			{
				offset = 0;
			}
			else if (speed < 270336)
			{
				offset = cellSize << 1;
			}
			else
			{
				offset = cellSize;
			}
			display.drawImageClipped(target, destX, destY, cellSize, cellSize, destX - offset, destY);
		}
	}

	public final void onShow(int reason)
	{
		timeUpPending = false;
		display.repaintRequested = true;
		// Reason 0 replays back key presses, up to 19 of them, until a next screen is chosen. Each
		// open popup menu is aged by 101 ms first, and saves are held back meanwhile.
		if (reason == 0)
		{
			saveSuppressed = true;
			int tries = 20;
			while (display.nextScreen == null && --tries > 0)
			{
				if (display.events.size() != 0)
				{
					((PopupMenu) display.events.firstElement()).startTime = System.currentTimeMillis() - 101L;
				}
				onKey(2);
			}
		}
		keyMask = 0;
		// Reason 1 reloads the location and, when the theme changed, its flight frames.
		if (reason == 1)
		{
			resetScreen();
			if (theme != currentTheme)
			{
				currentTheme = -1;
				for (int e = 0; e < 3; ++e)
				{
					aniFrames[e] = null;
				}
				currentTheme = theme;
				String prefix = "/g_dart_ani";
				animFrameCount = 4;
				for (int e = 0; e < 3; ++e)
				{
					try
					{
						aniFrames[e] = Image.createImage(prefix + (e + 1) + ".png");
					}
					catch (Exception e1)
					{
					}
					if (null == aniFrames[e])
					{
						try
						{
							aniFrames[e] = Image.createImage(prefix + (e + 1) + ".jpg");
						}
						catch (Exception e1)
						{
						}
					}
				}
			}
		}
		// When the last pause ends, the paused span is taken out of the clock. Resuming 5000 ms
		// later moves timeOffset back by 5000.
		if (--pauseCount == 0)
		{
			timeOffset += pausedAt - System.currentTimeMillis();
			lastTime = System.currentTimeMillis() + timeOffset;
		}
		now = System.currentTimeMillis() + timeOffset;
		chargeStart = now;
		stateStart = now;
	}

	public final void onHide(int reason)
	{
		display.repaintRequested = true;
		chargeState = 0;
		// Only the first of nested hides records the pause time and saves.
		if (pauseCount++ == 0)
		{
			pausedAt = System.currentTimeMillis();
			saveState();
		}
	}

	public final void onKey(int key)
	{
		// The clock is capped to 400 ms past the last frame, as in paint.
		now = System.currentTimeMillis() + timeOffset;
		if ((int) (now - lastTime) > 400)
		{
			now = lastTime + 400L;
		}
		// Key 4 while not charging in state 20 moves to the board view. This happens before any
		// popup menu sees the key.
		if (key == 4 && state == 20 && chargeState != 1)
		{
			setNextState(9);
		}
		// An open popup menu takes every key.
		if (display.events.size() != 0)
		{
			if (((PopupMenu) display.events.firstElement()).handleKey(key) != 0)
			{
				display.repaintRequested = true;
			}
			return;
		}
		handled:
		{
			switch (state)
			{
			case 7:
			case 8:
			case 9:
				// During a pan, select jumps to the goal, and back opens the hud menu.
				if (key != 1 && key != 4 && key != Canvas.KEY_NUM5)
				{
					if (key == 2 || key == 3 && panelAnim[1] == 1)
					{
						display.hud.setState(10);
					}
					return;
				}
				camX = goalX;
				camY = goalY;
				return;
			case 10:
				if (key != 1 && key != 4 && key != Canvas.KEY_NUM5)
				{
					if (key != 10 && key != 11 && key != 12 && key != 13 && key != Canvas.KEY_NUM1
							&& key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4
							&& key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8
							&& key != Canvas.KEY_NUM9)
					{
						if (key == 2 || key == 3 && panelAnim[1] == 1)
						{
							display.hud.setState(10);
						}
						return;
					}
					// In the view state, direction keys steer and select returns via state 8.
					setKeyMask(key);
					return;
				}
				setNextState(8);
				return;
			case 12:
				if (key != 10 && key != 11 && key != 12 && key != 13 && key != Canvas.KEY_NUM1
						&& key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM4
						&& key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM8
						&& key != Canvas.KEY_NUM9)
				{
					break handled;
				}
				setKeyMask(key);
				break handled;
			case 13:
				if (key != 1 && key != 4 && key != Canvas.KEY_NUM5)
				{
					break handled;
				}
				camX = targetX;
				camY = targetY;
				break handled;
			case 20:
				break;
			case 50:
				// Backdating the state start ends the label animation and the 1600 ms wait on the
				// next frame.
				stateStart = now - 1000000L;
				break handled;
			case 60:
				if (key != 1 && key != 4 && key != Canvas.KEY_NUM5)
				{
					break handled;
				}
				// Select snaps the camera to the board view's centre, one pixel left of it.
				camX = viewX + (viewWidth >> 1) - 1 << 14;
				if (viewHeight < 640)
				{
					camY = viewY + (viewHeight >> 1) << 14;
					break handled;
				}
				camY = viewY + 320 << 14;
				break handled;
			case 70:
			{
				if (key != 4 && key != 3 && key != 1 && key != 2 && key != Canvas.KEY_NUM5)
				{
					break;
				}
				int nextScreenId;
				// Any confirm key after the result leaves for the screen picked by gameMode.
				switch (gameMode)
				{
				case 0:
					nextScreenId = 95;
					break;
				case 1:
					nextScreenId = 96;
					break;
				default:
					nextScreenId = 98;
					break;
				}
				display.hud.setState(nextScreenId);
				return;
			}
			case 90:
				// '#' acts as select here, which triggers the help popup's left button action.
				if (key == Canvas.KEY_POUND)
				{
					key = 1;
				}
				break handled;
			default:
				break handled;
			}
			// Only reached from state 20. Aiming keys steer, '#' opens help, and select starts
			// charging from the peak meter value.
			if (chargeState != 1)
			{
				if (key == 10 || key == 11 || key == 12 || key == 13 || key == Canvas.KEY_NUM1
						|| key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM4
						|| key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM8
						|| key == Canvas.KEY_NUM9)
				{
					setKeyMask(key);
				}
				if (key == Canvas.KEY_POUND)
				{
					setNextState(90);
				}
				if (key == 1 || key == Canvas.KEY_NUM5)
				{
					chargeState = 1;
					chargeStart = now;
					keyMask = 0;
					speed = baseSpeed;
					oldNegative = false;
				}
			}
		}
		// Back, or key 3 while the right action is 1, opens the hud menu.
		if (key != 2 && (key != 3 || panelAnim[1] != 1))
		{
			// Select, key 4, or down outside states 12 and 70 pages the popup forward; up pages
			// back; key 3 runs the right action.
			if (key != 1 && key != 4 && key != Canvas.KEY_NUM5
					&& (key != Canvas.KEY_NUM8 && key != 11 || state == 12 || state == 70))
			{
				if (key != Canvas.KEY_NUM2 && key != 10 || popupBody.length() == 0)
				{
					if (key == 3)
					{
						if (panelAnim[1] != 0)
						{
							setNextState(panelAnim[1]);
						}
						return;
					}
					return;
				}
				if (popupIndex > 0)
				{
					popupIndex--;
				}
				return;
			}
			// If the popup has further pages, select advances instead of acting.
			if (popupBody.length() != 0 && popupChoices[popupIndex + 1] >= 0)
			{
				if (popupChoices[popupIndex + 1] != 0)
				{
					popupIndex++;
					popupChoices[popupIndex + 1] = 0;
				}
				return;
			}
			if (panelAnim[0] != 0)
			{
				setNextState(panelAnim[0]);
			}
			return;
		}
		display.hud.setState(10);
	}

	private void moveCursor()
	{
		int dx = 0;
		int dy = 0;
		// The one-shot bits move one pixel now, and are cleared below after this frame.
		if ((keyMask & 0x20) != 0 || (keyMask & 0x200) != 0 || (keyMask & 0x800) != 0)
		{
			dy -= 16384;
		}
		if ((keyMask & 0x80) != 0 || (keyMask & 0x8000) != 0 || (keyMask & 0x2000) != 0)
		{
			dy += 16384;
		}
		if ((keyMask & 2) != 0 || (keyMask & 0x200) != 0 || (keyMask & 0x8000) != 0)
		{
			dx -= 16384;
		}
		if ((keyMask & 8) != 0 || (keyMask & 0x800) != 0 || (keyMask & 0x2000) != 0)
		{
			dx += 16384;
		}
		// held keys accelerate after a short delay
		int rate;
		// Held keys wait 100 ms, then ramp linearly to 2621 per ms at 1200 ms. At 650 ms the rate
		// is 1310, or 1.6 pixels per 20 ms frame.
		if (now - keyPressTime < 100L)
		{
			rate = 0;
		}
		else if (now - keyPressTime > 1200L)
		{
			rate = 2621;
		}
		else
		{
			rate = (int) ((now - keyPressTime - 100L) * 2621L / 1100L);
		}
		int step = rate * frameDelta;
		// Diagonals scale the held step by about 0.707, so diagonal speed matches straight speed.
		if ((keyMask & 0x400) != 0 || (keyMask & 0x100) != 0 || (keyMask & 0x1000) != 0 || (keyMask & 0x4000) != 0)
		{
			step = (int) (step * 11583L >> 14);
		}
		if ((keyMask & 0x10) != 0 || (keyMask & 0x400) != 0 || (keyMask & 0x100) != 0)
		{
			dy -= step;
		}
		if ((keyMask & 0x40) != 0 || (keyMask & 0x1000) != 0 || (keyMask & 0x4000) != 0)
		{
			dy += step;
		}
		if ((keyMask & 1) != 0 || (keyMask & 0x100) != 0 || (keyMask & 0x4000) != 0)
		{
			dx -= step;
		}
		if ((keyMask & 4) != 0 || (keyMask & 0x400) != 0 || (keyMask & 0x1000) != 0)
		{
			dx += step;
		}
		keyMask &= ~0xaaaa;
		camX += dx;
		camY += dy;
		if (tappedView)
		{
			// A board narrower than 336 pixels locks x to its centre, which is 1856 pixels for the
			// 333-pixel view. Wider boards may scroll within 12 pixels of their edges.
			if (viewWidth + 24 < 360)
			{
				camX = viewX + (viewWidth >> 1) << 14;
			}
			else
			{
				if (camX < viewX + 180 - 12 << 14)
				{
					camX = viewX + 180 - 12 << 14;
				}
				if (camX > viewX + viewWidth - 180 + 12 << 14)
				{
					camX = viewX + viewWidth - 180 + 12 << 14;
				}
			}
			if (camY < viewY + 320 - 56 << 14)
			{
				camY = viewY + 320 - 56 << 14;
			}
			if (camY > viewY + viewHeight - 320 + tabRightHeight + 48 << 14)
			{
				camY = viewY + viewHeight - 320 + tabRightHeight + 48 << 14;
			}
		}
		// World limits: x from 181 pixels to worldWidth - 180, and y from 321 pixels to
		// worldHeight - 320 plus the bottom tab height.
		if (camX < 2965504)
		{
			camX = 2965504;
		}
		if (camY < 5259264)
		{
			camY = 5259264;
		}
		if (camX > worldWidth - 180 << 14)
		{
			camX = worldWidth - 180 << 14;
		}
		if (camY > tabBottomHeight + worldHeight - 320 << 14)
		{
			camY = tabBottomHeight + worldHeight - 320 << 14;
		}
		if (dx != 0 || dy != 0)
		{
			redrawAll = true;
		}
		if (state == 10)
		{
			tappedView = true;
		}
	}

	private void setKeyMask(int key)
	{
		// Each direction sets a one-shot bit and a held bit. A new press replaces the previous
		// direction and restarts the acceleration.
		keyMask = 0;
		if (key == 10 || key == Canvas.KEY_NUM2)
		{
			keyMask = 48;
			keyPressTime = now;
		}
		if (key == 11 || key == Canvas.KEY_NUM8)
		{
			keyMask = 192;
			keyPressTime = now;
		}
		if (key == 12 || key == Canvas.KEY_NUM4)
		{
			keyMask = 3;
			keyPressTime = now;
		}
		if (key == 13 || key == Canvas.KEY_NUM6)
		{
			keyMask = 12;
			keyPressTime = now;
		}
		if (key == Canvas.KEY_NUM1)
		{
			keyMask = 768;
			keyPressTime = now;
		}
		if (key == Canvas.KEY_NUM3)
		{
			keyMask = 3072;
			keyPressTime = now;
		}
		if (key == Canvas.KEY_NUM7)
		{
			keyMask = 49152;
			keyPressTime = now;
		}
		if (key == Canvas.KEY_NUM9)
		{
			keyMask = 12288;
			keyPressTime = now;
		}
	}

	public final void onKeyUp(int key)
	{
		now = System.currentTimeMillis() + timeOffset;
		if ((int) (now - lastTime) > 400)
		{
			now = lastTime + 400L;
		}
		// Key 4 restarts the meter swing from its start.
		if (key == 4)
		{
			chargeStart = now;
			oldNegative = false;
		}
		if (key == 10 || key == 11 || key == 12 || key == 13 || key == Canvas.KEY_NUM1
				|| key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM4
				|| key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM8
				|| key == Canvas.KEY_NUM9)
		{
			// Releasing any direction clears all held bits but keeps the one-shot ones.
			keyMask &= ~0x5555;
		}
		// Releasing select while charging fires, through the 800 ms wait of state 35.
		if (state == 20 && (key == 1 || key == Canvas.KEY_NUM5) && chargeState == 1)
		{
			setNextState(35);
			chargeState = 2;
		}
	}

	public final void onDrag(int event)
	{
		if (state == 10 || state == 20 || state == 12)
		{
			// The touch pad is a 3 by 3 grid of 120-pixel columns over the play area, mapped to
			// keys '1'..'9' (codes 49..57). With a 60-pixel tab and 80-pixel shoot image, rows
			// split at 220, 360 and 500, and the shoot strip runs to 580.
			final int padHeight = 640 - (tabLeftHeight + shootHeight + shootHeight);
			if (event == 2)
			{
				// Lifting a finger over the shoot button reports a release of '5'; lifting
				// elsewhere stops held movement.
				if (display.touchX > 360 - tabBottomWidth - shootWidth && display.touchX < 360
						&& display.touchY > 640 - (tabLeftHeight + shootHeight)
						&& display.touchY < 640 - tabLeftHeight)
				{
					display.notifyRelease(53);
					return;
				}
				keyMask &= ~0x5555;
				return;
			}
			if (event == 0 || event == 1)
			{
				// The first press after resetLevel opens the menu popup and remembers the current
				// state for its return.
				if (event == 1 && menuOpen)
				{
					menuOpen = false;
					savedState = state;
					setNextState(131);
				}
				if (display.touchY > 0 && display.touchY < padHeight / 3 + shootHeight)
				{
					// The top corners ignore touches above the shoot image height.
					if (display.touchX > 0 && display.touchY > shootHeight && display.touchX < 120)
					{
						onKey(49);
						return;
					}
					if (display.touchX > 120 && display.touchX < 240)
					{
						onKey(50);
						return;
					}
					if (display.touchX > 240 && display.touchY > shootHeight && display.touchX < 360)
					{
						onKey(51);
						return;
					}
				}
				else if (display.touchY > padHeight / 3 + shootHeight
						&& display.touchY < (padHeight << 1) / 3 + shootHeight)
				{
					if (display.touchX > 0 && display.touchX < 120)
					{
						onKey(52);
						return;
					}
					if (display.touchX > 240 && display.touchX < 360)
					{
						onKey(54);
						return;
					}
				}
				else if (display.touchY > (padHeight << 1) / 3 + shootHeight
						&& display.touchY < padHeight + shootHeight)
				{
					if (display.touchX > 0 && display.touchX < 120)
					{
						onKey(55);
						return;
					}
					if (display.touchX > 120 && display.touchX < 240)
					{
						onKey(56);
						return;
					}
					if (display.touchX > 240 && display.touchX < 360)
					{
						onKey(57);
						return;
					}
				}
				else if (display.touchY > padHeight + shootHeight && display.touchY < 640 - tabLeftHeight)
				{
					if (display.touchX > 360 - tabBottomWidth - shootWidth && display.touchX < 360)
					{
						onKey(53);
						return;
					}
					if (display.touchX > 120 && display.touchX < 240)
					{
						onKey(56);
					}
				}
			}
		}
	}
}
