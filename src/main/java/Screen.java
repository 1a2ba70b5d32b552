/**
 * Reusable UI screen with lifecycle hooks
 * and input callbacks.
 */
class Screen
{
  /** Back-reference to the game engine */
  public gs60cpd display;

  /**
   * The private no-argument constructor makes every subclass bind a display.
   */
  private Screen()
  {
  }

  /**
   * Creates a screen bound to the game.
   */
  public Screen(gs60cpd display)
  {
    this.display = display;
  }

  public void onShow(int mode)
  {
  }

  public void onHide(int mode)
  {
  }

  /**
   * Draws full screen content.
   */
  public void paint()
  {
  }

  /**
   * Handles key input.
   */
  public void onKey(int key)
  {
  }

  public void onKeyUp(int code)
  {
  }

  /**
   * Handles drag/scroll gesture.
   */
  public void onDrag(int phase)
  {
  }
}
