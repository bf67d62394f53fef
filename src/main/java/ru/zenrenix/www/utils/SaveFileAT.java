package ru.zenrenix.www.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import java.io.FileOutputStream;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.SaveFileParam;

/**
 * Writes a file body received from the server into the application's files directory and then
 * tells the handler of the parameter: what is FILE_SAVED or FILE_NOT_SAVED, arg1 is the id and
 * obj the file name.
 */
public class SaveFileAT extends AsyncTask<SaveFileParam, Void, Boolean> {

	public static final int FILE_NOT_SAVED = 0;
	public static final int FILE_SAVED = 1;

	/**
	 * Kept for onPostExecute, which runs on the main thread after doInBackground.
	 */
	private SaveFileParam param;

	@Override
	protected Boolean doInBackground(SaveFileParam... params) {
		param = params[0];
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces an existing file of that name.
			fos = Core.getMainContext().openFileOutput(param.fileName, Context.MODE_PRIVATE);
			fos.write(param.body);
			return true;
		} catch (Exception e) {
			Logger.error(e);
			return false;
		} finally {
			if (fos != null) {
				try {
					// A close failure is only logged and does not change the result returned
					// above.
					fos.close();
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		if (param.handler != null)
			Message.obtain(param.handler, saved ? FILE_SAVED : FILE_NOT_SAVED, param.id, 0, param.fileName).sendToTarget();
	}
}
