package ru.zenrenix.www.misc;

import android.os.Handler;

/**
 * A file body to be saved under fileName; handler is told when it has been written.
 */
public class SaveFileParam {
	public int id;
	public String fileName;
	public Handler handler;
	public byte[] body;

	/**
	 * The body array is kept as passed, not copied.
	 */
	public SaveFileParam(int id, String fileName, Handler handler, byte[] body) {
		this.id = id;
		this.fileName = fileName;
		this.handler = handler;
		this.body = body;
	}
}
