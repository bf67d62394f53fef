/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): watches a started reader while its
 * power tone runs, and powers it off when the reader is no longer connected.
 */
package unnamed;

import com.symevan.SwipeHandler;

public class PowerMonitor extends Thread {

    private final SwipeHandler handler;
    private final PowerSignal signal;

    public PowerMonitor(SwipeHandler handler, PowerSignal signal) {
        super("PowerMonitor");
        this.handler = handler;
        this.signal = signal;
    }

    @Override
    public void run() {
        try {
            while (signal != null && signal.running) {
                if (!handler.isConnected()) {
                    handler.powerOff();
                    return;
                }
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
        }
    }
}
