final class RepaintThread implements Runnable {

	private final gs60cpd canvas;

	RepaintThread( gs60cpd canvas1 ) {
		canvas = canvas1;
	}

	@Override
	public final void run() {
		while ( !canvas.stopped ) {
			final long t = System.currentTimeMillis();
			long delay;
			// A repaint runs only when its due time has passed, no paint is in progress and a
			// display is attached. Otherwise the thread sleeps 120 ms.
			if ( ( delay = ( canvas.nextPaintTime - t ) ) < 1 && !gs60cpd.isPainting( canvas ) && canvas.display != null ) {
				synchronized ( gs60cpd.getPaintLock( canvas ) ) {
					gs60cpd.setLastPaintTime( canvas , System.currentTimeMillis() );
					// Push the next paint out of reach until a new one is requested
					canvas.nextPaintTime = t + Long.MAX_VALUE;
					canvas.display.repaint();
				}
			} else {
				// Poll every 120 ms
				if ( delay > 120 ) {
					delay = 120;
				}
				if ( delay < 120 ) {
					delay = 120;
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
