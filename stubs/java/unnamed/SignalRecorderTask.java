/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the thread body of a
 * SignalRecorder, with the simulated reader that SignalRecorder describes. Marks the recorder
 * started, listens until running is cleared, then marks it stopped.
 */
package unnamed;

import com.symevan.SwipeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SignalRecorderTask implements Runnable {

    /** The simulated reader's firmware version, its answer to CipherCodes.VERSION. */
    private static final String READER_VERSION = "SR-1.0";

    private final SignalRecorder recorder;

    public SignalRecorderTask(SignalRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        SwipeHandler handler = recorder.handler;
        recorder.started = true;
        try {
            while (recorder.running) {
                boolean powered = handler.isConnected() && handler.isPowerOn();
                if (powered && !handler.isReadable())
                    handler.setReadable(true);
                String code;
                while ((code = SignalRecorder.LINE.poll()) != null) {
                    if (powered && code.equals(CipherCodes.VERSION)) {
                        handler.setReaderVersion(READER_VERSION);
                        handler.setWritable(true);
                    }
                }
                File swipe = SignalRecorder.swipeFile();
                if (powered && handler.isReadable() && swipe.isFile())
                    readSwipe(handler, swipe);
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
        } finally {
            recorder.stopped = true;
        }
    }

    private void readSwipe(SwipeHandler handler, File swipe) {
        StringBuilder read = new StringBuilder();
        StringBuilder parsed = new StringBuilder();
        try {
            recorder.decoder = new BufferedReader(new InputStreamReader(new FileInputStream(swipe), "UTF-8"));
            String line;
            while ((line = recorder.decoder.readLine()) != null) {
                if (read.length() > 0)
                    read.append('\n');
                read.append(line);
                parsed.append(line.trim());
            }
            recorder.decoder.close();
        } catch (IOException e) {
            return;
        } finally {
            recorder.decoder = null;
        }
        swipe.delete();
        if (parsed.length() == 0)
            return;
        handler.onReadData(read.toString());
        handler.onParseData(parsed.toString());
    }
}
