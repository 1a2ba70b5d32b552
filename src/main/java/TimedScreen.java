/**
 * Shows a popup and moves to resultCode only once timeoutMs has passed, at least two frames are
 * drawn and display.pendingCommand is 0.
 */
final class TimedScreen extends Screen
{
   private ScreenState callback;
   private long timeoutMs;
   private int resultCode;
   private long startTime;
   /**
    * Counts paints; the screen cannot finish before the second one.
    */
   private int tickCount;
   private PopupMenu ticker;
   private Loader loader = new Loader();
   
   public TimedScreen(gs60cpd game, ScreenState callback, String title,
           long timeoutMs, int resultCode)
   {
      super(game);
      this.callback = callback;
      this.timeoutMs = timeoutMs;
      this.resultCode = resultCode;
      this.startTime = 0L;
      this.tickCount = 0;
      this.ticker = new PopupMenu(game, title, 0x2BADBABA, false, 0L);
      
      if(game.fontMain.isSystemFont)
      {
         loader.loadSystemFont(game, game.fontMain.font);
         ticker.painter = loader;
      }
   }
   
   public final void paint()
   {
      // On the second paint, the callback's current state is posted as the display's pending
      // command, and the screen then waits for that command to be cleared.
      if(this.tickCount++ == 1)
      {
         this.display.pendingCommand = this.callback.state;
      }
      this.ticker.paint();
      // The timeout starts at the first paint, not at construction.
      if(this.startTime == 0L)
      {
         this.startTime = System.currentTimeMillis();
      }
      if(System.currentTimeMillis() - this.startTime > this.timeoutMs && this.tickCount >= 2 && this.display.pendingCommand == 0)
      {
         this.callback.setState(this.resultCode);
      }
      else
      {
         // Keeps repainting every 200 ms until all three conditions hold.
         this.display.scheduleFrame(200L, true);
      }
   }
}
