/**
 * A thread that, once started, calls target.execute with the index fixed at construction.
 */
final class CallRunner extends Thread {
    private int index;
    private IndexedAction target;
    
    public CallRunner(int idx, IndexedAction target) {
        this.index = idx;
        this.target = target;
    }
    
    public final void run() {
        this.target.execute(this.index);
    }
}
