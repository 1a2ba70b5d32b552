final class LoopRunnable implements Runnable {

	private final gs60cpd game;

	LoopRunnable( gs60cpd game ) {
		this.game = game;
	}

	@Override
	public final void run() {
		while ( !game.loopStop ) {
			final long t = System.currentTimeMillis();
			long delay;
			// A repaint runs only when its due time has passed, the game is not paused and a
			// canvas is attached. Otherwise the thread sleeps until the due time, at most 10 ms,
			// so a frame asked for while it sleeps comes on time.
			if ( ( delay = ( game.nextFrameDeadline - t ) ) < 1 && !gs60cpd.isPaused( game ) && game.canvas != null ) {
				synchronized ( game ) {
					gs60cpd.setLastFrameTime( game , System.currentTimeMillis() );
					// Push the next paint out of reach until a new one is requested
					game.nextFrameDeadline = t + Long.MAX_VALUE;
					game.canvas.repaint();
				}
			} else {
				// Poll at least every 10 ms
				if ( delay > 10 ) {
					delay = 10;
				}
				if ( delay < 1 ) {
					delay = 1;
				}
				try {
					Thread.sleep( delay );
				} catch ( final Exception iex ) {
				}
			}
		} // while

	}

}
