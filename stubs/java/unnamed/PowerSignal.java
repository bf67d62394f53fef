/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the tone that powers the reader
 * through one side of the jack. SwipeHandler starts it (running, then a PowerSignalTask) and stops
 * it (running false, then waits for stopped). The stand-in plays no sound: track stays null and
 * the reader counts as powered while the task runs.
 */
package unnamed;

import android.media.AudioTrack;

public class PowerSignal {

    public volatile boolean running;
    public volatile boolean stopped;
    public AudioTrack track;

    final int frequency;
    final int sampleRate;
    final int channel;

    public PowerSignal(int frequency, int sampleRate, int channel) {
        this.frequency = frequency;
        this.sampleRate = sampleRate;
        this.channel = channel;
    }
}
