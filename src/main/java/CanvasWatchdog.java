/*
 * Wakes about once a second. A sleep that lasted over two seconds turns sound off. A sleep over
 * three seconds, or a canvas no longer shown, makes it pause the game, wait one more second and
 * then resume it.
 */
import javax.microedition.lcdui.Canvas;

final class CanvasWatchdog extends Thread {
    private Canvas canvas;
    
    public CanvasWatchdog(Canvas canvas) {
        this.canvas = canvas;
    }
    
    public final void run() {
        long before;
        long after;
        while (true) {
            before = System.currentTimeMillis();
            try {
                Thread.sleep(1000L);
                // The one second sleep took much longer than asked
                if ((after = System.currentTimeMillis()) > before + 2000L) {
                    CGame.setSoundEnabled(false);
                }
                if (after <= before + 3000L && this.canvas.isShown()) {
                    continue;
                }
                CGame.pause();
                Thread.sleep(1000L);
                CGame.resume();
            }
            catch (InterruptedException ex) {}
        }
    }
}
