import javax.microedition.lcdui.Image;

abstract class ScreenState {

   protected gs60cpd game;

   public int state;

   public boolean pendingSound;

   public Image icon;

   public ScreenState(gs60cpd owner) {
      super();
      this.game = owner;
      this.pendingSound = false;
   }

   /**
    * State -1 drops any pending sound and asks for an immediate turbo frame. State 0 keeps the
    * current screen. Any other state switches to its screen before the pending sound plays.
    */
   public final void setState(int newState) {
      this.state = newState;
      if(newState == -1) {
         this.pendingSound = false;
         gs60cpd target;
         (target = this.game).quitting = true;
         gs60cpd current = target;
         target.scheduleFrame(0L, true);
      } else {
         Screen screen;
         if(newState != 0 && (screen = this.createScreen(newState)) != null) {
            this.game.setScreen(screen);
         }
      }

      if(this.pendingSound) {
         this.pendingSound = false;
         this.game.sounds.play(this.game.throwSound, 50, 0L);
      }

   }

   protected abstract Screen createScreen(int state);

   public abstract void onTouch(int type, int x, int y);

   public abstract void paint(MenuItem item, int x, int y);

   public abstract void formatValue(int id, StringBuffer buffer);

   public abstract void handleCommand(int command);

   public abstract void update();
}
