package ru.zenrenix.www.utils;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.InputSenderParam;

/**
 * Sends one request of InputSenderParam to url + nameRequests and hands the reply text to its
 * handler as msg.obj, also when the server answers with an error status. "post" sends the
 * parameters as a form; with a fileName the form is multipart and carries that file of the app's
 * files (as SignPaintAct saves it) in the part "file". Any other type sends a GET with the
 * parameters in the query. When no reply comes the handler gets the error text.
 */
public class HTTPSender extends AsyncTask<InputSenderParam, Void, String> {

	/**
	 * Kept from doInBackground for onPostExecute, which runs after it on the main thread.
	 */
	private InputSenderParam param;

	@Override
	protected String doInBackground(InputSenderParam... params) {
		param = params[0];
		HttpURLConnection conn = null;
		try {
			// The text of requests is the query: added to the URL for GET, sent as the body for a
			// plain POST.
			String query = param.requests == null ? "" : param.requests.toString();
			boolean post = "post".equalsIgnoreCase(param.typeSender);
			String address = param.url + param.nameRequests;
			if (!post && !query.equals(""))
				address += "?" + query;

			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setDoOutput(true);
				byte[] body;
				if (param.fileName == null || param.fileName.equals("")) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = query.getBytes("UTF-8");
				} else {
					// The boundary is the current time in ms; it must not occur inside the parts'
					// text.
					String boundary = "----" + System.currentTimeMillis();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(boundary);
				}
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}

			// Error statuses read their body from the error stream, so the handler gets the
			// server's error text.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return in == null ? "" : new String(readAll(in), "UTF-8");
		} catch (Exception e) {
			Logger.error("HTTPSender " + param.nameRequests + ": " + e.toString());
			// The handler gets the exception's text in place of a reply.
			return e.toString();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the main thread; msg.what is always 0.
		if (param.handler != null)
			param.handler.sendMessage(param.handler.obtainMessage(0, result));
	}

	private byte[] multipart(String boundary) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (param.requests != null) {
			for (Map.Entry<String, String> p : param.requests.getParams().entrySet()) {
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
						+ p.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		// A missing file throws here, and the request fails before anything is sent.
		InputStream file = Core.getMainContext().openFileInput(param.fileName);
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + param.fileName
				+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		body.write(readAll(file));
		// The closing boundary ends with "--" after the last part.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// Reads to the end of the stream, then closes it.
		while ((read = in.read(buffer)) > 0)
			bytes.write(buffer, 0, read);
		in.close();
		return bytes.toByteArray();
	}
}
