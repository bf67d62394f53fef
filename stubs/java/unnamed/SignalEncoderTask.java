/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the thread body of a SignalEncoder:
 * sends each queued code to the reader until running is cleared, then marks the encoder stopped.
 */
package unnamed;

public class SignalEncoderTask implements Runnable {

    private final SignalEncoder encoder;

    public SignalEncoderTask(SignalEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void run() {
        try {
            while (encoder.running) {
                String code = encoder.queue.poll();
                if (code != null)
                    SignalRecorder.LINE.add(code);
                else
                    Thread.sleep(20);
            }
        } catch (InterruptedException e) {
        } finally {
            encoder.stopped = true;
        }
    }
}
