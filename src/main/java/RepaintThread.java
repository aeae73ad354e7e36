/**
 * Loops while CGame.running is true and stopRequested is unset. Each pass repaints CGame.canvas,
 * blocks in serviceRepaints until painting ends, then idles just over 100 ms in 20 ms sleeps.
 * Exceptions are ignored so the loop survives.
 */
final class RepaintThread extends Thread {
    volatile boolean stopRequested;

    public RepaintThread() {
        this.stopRequested = false;
    }

    public final void run() {
        while (CGame.running) {
            if (this.stopRequested) {
                return;
            }
            try {
                CGame.canvas.repaint();
                CGame.canvas.serviceRepaints();
                final long end = System.currentTimeMillis() + 100L;
                while (System.currentTimeMillis() <= end) {
                    Thread.yield();
                    Thread.sleep(20L);
                }
            }
            catch (Exception ex) {}
        }
    }
}
