/*
 * Stand-in for the audio-jack card reader SDK (package unnamed): the thread that reports a crash
 * caught by com.symevan.CrashHandler. The SDK's report server is not here; the report goes to the
 * device log.
 */
package unnamed;

import android.util.Log;

import com.symevan.CrashHandler;

public class CrashReportThread extends Thread {

    private final String report;

    public CrashReportThread(CrashHandler handler, String report) {
        super("CrashReport");
        this.report = report;
    }

    @Override
    public void run() {
        Log.e("CrashReport", report);
    }
}
