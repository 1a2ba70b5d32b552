/*
 * Shows an image centred on the 360×640 screen. onShow loads it either as a PNG, falling back to a
 * JPEG of the same base name, or as a frame set through ImageSprite, and onHide frees it again.
 * paint redraws it, sets display.pendingCommand once the screen counts as shown, and reschedules
 * itself every 200 ms until it can call owner.setState. onKey picks the next state according to
 * the key and can shorten the wait. With flag 65536 nothing is loaded, and owner.update() draws
 * each frame at 16 ms intervals.
 */
import javax.microedition.lcdui.Image;

/**
 * Full-screen image or frame set. It moves to nextAction once shown, pauseMs has passed and
 * display.pendingCommand is 0.
 */
final class SplashScreen extends Screen {

   private ScreenState owner;

   private ImageSprite drawer = new ImageSprite();

   private int flags;

   private int bgColor;

   /**
    * Minimum time before a key may leave the screen.
    */
   private long holdMs;

   /**
    * Time after which the screen advances by itself; also how far a key press moves startTime
    * back.
    */
   private long pauseMs;

   /**
    * State for key 2. A value of -1 makes setState quit, and it is honoured before holdMs has
    * passed.
    */
   private int selectedAction;

   private int nextAction;

   private int cancelAction;

   private String imagePath;

   private Image image;

   /**
    * True until a PNG or JPEG is loaded; decides whether paint and onHide use image or drawer.
    */
   private boolean useDrawer;

   private long startTime;

   private long elapsed;

   private int frameCount;

   private boolean shown;

   private boolean exiting;

   private boolean ready;

   private int imageX;

   private int imageY;

   public final void onShow(int reason) {
      // Only reason 1 loads anything. Flag 256 selects frame mode 1 and lets an image taller than
      // the screen align to the top.
      if(reason == 1 && (this.flags & 65536) == 0) {
         int width;
         int height;
         if(!this.imagePath.endsWith(".png")) {
            byte mode = 3;
            if((this.flags & 256) != 0) {
               mode = 1;
            }

            this.drawer.loadFrames(this.display, this.imagePath, mode, 180, 320);
            width = this.drawer.width;
            height = this.drawer.height;
         } else {
            // Load failures are swallowed; if both attempts fail, image stays null and getWidth
            // throws a NullPointerException.
            try {
               this.image = Image.createImage(this.imagePath);
            } catch (Exception ignored) {
            }

            // Fall back to a JPEG with the same base name.
            if(this.image == null) {
               try {
                  this.image = Image.createImage(this.imagePath.substring(0, this.imagePath.length() - 4) + ".jpg");
               } catch (Exception ignored) {
               }
            }

            width = this.image.getWidth();
            height = this.image.getHeight();
            this.useDrawer = false;
         }

         // Centres horizontally, e.g. width 240 gives x 60; the shift applies after the
         // subtraction.
         this.imageX = 360 - width >> 1;
         if((this.flags & 256) != 0 && 640 < height) {
            this.imageY = 0;
         } else {
            this.imageY = 640 - height >> 1;
         }
      }
   }

   public final void onHide(int reason) {
      // Any nonzero reason frees whichever of image or frames was loaded.
      if(reason != 0) {
         if(!this.useDrawer) {
            this.image = null;
         } else {
            this.drawer.release();
         }
      }
   }

   public final void onKey(int key) {
      // Any key sets exiting, which lets the next paint shorten the wait even when no state change
      // happens now.
      this.exiting = true;
      boolean canLeave = System.currentTimeMillis() - this.startTime > this.holdMs && this.shown && this.display.pendingCommand == 0;
      if(key == 2) {
         if(canLeave || this.selectedAction == -1) {
            // pendingSound makes setState play the throw sound after switching screens.
            this.owner.pendingSound = true;
            this.owner.setState(this.selectedAction);
         }

      } else if(key == 1) {
         if(canLeave) {
            this.display.sounds.play(this.display.hitSound, 50, 0L);
            this.owner.setState(this.nextAction);
         }

      } else {
         if(canLeave) {
            this.display.sounds.play(this.display.hitSound, 50, 0L);
            this.owner.setState(this.cancelAction);
         }

      }
   }

   public final void paint() {
      // Once holdMs has passed after a key, startTime moves back by pauseMs so that elapsed
      // overtakes pauseMs. With hold 1000 and pause 3000, a key at 1500 gives elapsed 4500 on the
      // next paint.
      if(this.exiting && this.elapsed >= this.holdMs) {
         this.startTime -= this.pauseMs;
         this.exiting = false;
      }

      boolean done;
      // Flag 512 marks the screen as shown once pauseMs has passed; otherwise it is marked on the
      // second paint, when frameCount goes from 1 to 2.
      if((this.flags & 512) != 0) {
         done = this.elapsed > this.pauseMs;
      } else {
         done = this.frameCount++ == 1;
      }
      this.ready = true;

      if(done && !this.shown && this.ready) {
         // Advancing now waits until pendingCommand is back to 0.
         this.display.pendingCommand = this.owner.state;
         this.shown = true;
      }

      if((this.flags & 65536) != 0) {
         this.owner.update();
      } else {
         this.display.setColor(this.bgColor);
         this.display.fillRect(0, 0, 360, 640);
         if(!this.useDrawer) {
            this.display.drawImageAt(this.image, this.imageX, this.imageY);
         } else {
            this.drawer.drawFrames(this.display, this.imageX, this.imageY);
         }
      }

      this.display.addHitArea(0, 0, 360, 640, 1, 24);
      if(this.startTime == 0L) {
         this.startTime = System.currentTimeMillis();
      }

      this.elapsed = System.currentTimeMillis() - this.startTime;
      if(this.elapsed > this.pauseMs && this.shown && this.display.pendingCommand == 0) {
         this.owner.setState(this.nextAction);
      } else {
         // Frames repeat every 200 ms while waiting, or every 16 ms when the owner draws.
         int delay = 200;
         if((this.flags & 65536) != 0) {
            delay = 16;
         }

         this.display.scheduleFrame(delay, true);
      }
   }

   public SplashScreen(gs60cpd game, ScreenState parent, int background, long hold, long pause, int selected, int next, int cancel, String path, int options) {
      super(game);
      this.owner = parent;
      this.bgColor = background;
      this.holdMs = hold;
      this.pauseMs = pause;
      this.selectedAction = selected;
      this.nextAction = next;
      this.cancelAction = cancel;
      this.imagePath = path;
      this.useDrawer = true;
      this.flags = options;
      this.startTime = 0L;
      this.elapsed = 0L;
      this.frameCount = 0;
      this.ready = false;
      this.shown = false;
      this.exiting = false;
   }
}
