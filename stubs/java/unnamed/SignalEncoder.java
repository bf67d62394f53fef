/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): sends command codes (CipherCodes)
 * to the reader through the side of the jack that the power tone does not use. write queues a
 * code; a SignalEncoderTask sends the queue while running is set. The stand-in plays no sound
 * (track stays null): the codes go straight to the simulated reader behind SignalRecorder.
 */
package unnamed;

import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SignalEncoder {

    public volatile boolean running;
    public volatile boolean stopped;
    public AudioTrack track;
    public final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<String>();

    final int frequency;
    final int sampleRate;
    final int channel;
    final short defaultSignal;
    final short otherSignal;

    public SignalEncoder(int frequency, int sampleRate, int channel, short defaultSignal, short otherSignal) {
        this.frequency = frequency;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.defaultSignal = defaultSignal;
        this.otherSignal = otherSignal;
    }

    public void write(String code) {
        queue.add(code);
    }

    /** Back to the state before the first start. */
    public void reset() {
        running = false;
        stopped = false;
    }
}
