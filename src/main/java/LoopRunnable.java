final class LoopRunnable implements Runnable {

	private final gs60cpd canvas;

	LoopRunnable( gs60cpd canvas1 ) {
		canvas = canvas1;
	}

	@Override
	public final void run() {
		while ( !canvas.loopStop ) {
			final long t = System.currentTimeMillis();
			long delay;
			// A repaint runs only when its due time has passed, the game is not paused and a
			// canvas is attached. Otherwise the thread sleeps until the due time, at most 10 ms,
			// so a frame asked for while it sleeps comes on time.
			if ( ( delay = ( canvas.nextFrameDeadline - t ) ) < 1 && !gs60cpd.isPaused( canvas ) && canvas.canvas != null ) {
				synchronized ( canvas ) {
					gs60cpd.setLastFrameTime( canvas , System.currentTimeMillis() );
					// Push the next paint out of reach until a new one is requested
					canvas.nextFrameDeadline = t + Long.MAX_VALUE;
					canvas.canvas.repaint();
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
					Thread.currentThread();
					Thread.sleep( delay );
				} catch ( final Exception iex ) {
				}
			}
		} // while

	}

}
