/*
 * Handles any uncaught exception by restoring audio settings, turning the exception and its cause
 * chain into stack-trace text, and handing that text to a CrashReportThread. It then waits and
 * ends the process.
 */
package com.symevan;

import android.content.Context;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import unnamed.AudioSettings;
import unnamed.CrashReportThread;

/**
 * Reports uncaught exceptions and then kills the process.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Override
	public final void uncaughtException(final Thread thread, final Throwable ex) {
		AudioSettings.restore(null);

		handleException(ex);
		
		try {
			// Gives the report thread started in handleException up to 25 seconds before the
			// process is killed; an interrupt only ends the wait early.
			Thread.sleep(25000);
		} catch (InterruptedException e) {
		}
		Process.killProcess(Process.myPid());
		System.exit(10);
	}
	
	/**
	 * Collects the stack traces of the exception and its causes and reports them on a separate thread.
	 */
	private void handleException(final Throwable ex){
		if(ex != null){
			StringWriter sw = new StringWriter();
			PrintWriter printWriter = new PrintWriter(sw);
			ex.printStackTrace(printWriter);
			Throwable cause = ex.getCause();
			// Walks the cause chain until getCause returns null, appending each cause's trace to
			// the same writer.
			while(cause != null){
				cause.printStackTrace(printWriter);  
				cause = cause.getCause();
			}
			final String error = sw.toString();
			printWriter.close();
			
			new CrashReportThread(this, error).start();
		}
	}

    public static Context getContext(CrashHandler handler) {
        return null;
    }
	
}
