/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the thread body that keeps a
 * PowerSignal going until SwipeHandler clears its running flag, then marks it stopped.
 */
package unnamed;

public class PowerSignalTask implements Runnable {

    private final PowerSignal signal;

    public PowerSignalTask(PowerSignal signal) {
        this.signal = signal;
    }

    @Override
    public void run() {
        try {
            while (signal.running)
                Thread.sleep(20);
        } catch (InterruptedException e) {
        } finally {
            signal.stopped = true;
        }
    }
}
