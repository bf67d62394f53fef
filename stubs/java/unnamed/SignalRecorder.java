/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): listens to the reader on the
 * microphone side of the jack and hands what it decodes to com.symevan.SwipeHandler. SwipeHandler
 * starts it (running, then a SignalRecorderTask), waits for started, and stops it (running false,
 * then waits for stopped, then releases record and closes decoder).
 *
 * The stand-in records no sound (record stays null). Behind it sits a simulated reader:
 * - it answers as soon as it is plugged in and powered, so the handler becomes readable;
 * - it answers the VERSION code sent through SignalEncoder with its version, so the handler
 *   becomes writable;
 * - a card swipe is the text of a file, the card's magnetic tracks as the reader decodes them
 *   (e.g. "%B4111111111111111^NAME/CARD^2512...?" and ";4111111111111111=2512...?" on two lines):
 *   the file named by the system property unnamed.swipe.file, else card-swipe.txt in
 *   java.io.tmpdir. While the reader is powered and readable the recorder reads the file (decoder),
 *   deletes it, and passes the text to SwipeHandler.onReadData as read and to onParseData with
 *   its lines trimmed and joined. Write the file whole (write another name, then rename it).
 */
package unnamed;

import android.media.AudioRecord;

import com.symevan.SwipeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SignalRecorder {

    /** Codes sent to the reader through the encoder's side of the jack, not yet answered. */
    static final ConcurrentLinkedQueue<String> LINE = new ConcurrentLinkedQueue<String>();

    public volatile boolean running;
    public volatile boolean started;
    public volatile boolean stopped;
    public AudioRecord record;
    public BufferedReader decoder;

    final SwipeHandler handler;
    final int sampleRate;
    final short filterSignal;
    /** Kept as SwipeHandler gives them; the stand-in does not use them. */
    final String name;
    final int count;

    public SignalRecorder(SwipeHandler handler, int sampleRate, short filterSignal, String name, int count) {
        this.handler = handler;
        this.sampleRate = sampleRate;
        this.filterSignal = filterSignal;
        this.name = name;
        this.count = count;
    }

    static File swipeFile() {
        String path = System.getProperty("unnamed.swipe.file");
        return path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "card-swipe.txt");
    }
}
