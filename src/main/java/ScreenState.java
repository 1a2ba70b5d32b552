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
    * State -1 drops any pending sound, sets quitting and asks for an immediate frame. State 0 keeps
    * the current screen. Any other state switches to its screen before the pending sound plays.
    */
   public final void setState(int newState) {
      this.state = newState;
      if(newState == -1) {
         this.pendingSound = false;
         this.game.quitting = true;
         this.game.scheduleFrame(0L, true);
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

   public abstract void chooseItem(int value, int type, int flag);

   public abstract void adjustItem(MenuItem item, int action, int delta);

   public abstract void acceptText(int id, StringBuffer buffer);

   public abstract void handleCommand(int command);

   public abstract void update();
}
