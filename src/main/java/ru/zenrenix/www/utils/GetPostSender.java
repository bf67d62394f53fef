/*
 * Runs one GET or POST request off the main thread and returns the response body or an error text
 * as a string. doInBackground reads only the first parameter and keeps its handler. onPostExecute
 * then sends empty message 0 to that handler, without passing the result string.
 */
package ru.zenrenix.www.utils;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import ru.zenrenix.www.misc.InputPostSenderParam;

public class GetPostSender extends AsyncTask<InputPostSenderParam, Integer, String> {
	
	/**
	 * Set in doInBackground and read afterwards in onPostExecute.
	 */
	private Handler handler;
	
	@Override
	protected String doInBackground(InputPostSenderParam... inputParam) {
		try {
			if (inputParam == null ) { return "Not inputParam";}
			if (inputParam.length <= 0) { return "Not inputParam";}
			if (inputParam[0].handler != null) {
				handler = inputParam[0].handler;
			} else {
				return "Handler not found";
			}
            
			// Joined with no separator, so base "/a/" and name "b" give "/a/b".
			String pathURL = inputParam[0].url
			    + inputParam[0].nameRequests;
			
			Logger.error("URLConnection: ");
			InputStream in = null;
			URLConnection urlConn = null;
			if (inputParam[0].typeSender.equalsIgnoreCase("get")) {
				// An empty query skips the "?" so no bare question mark is sent.
				if (!"".equals(inputParam[0].textRequests)){
					urlConn = new URL(pathURL+"?"+inputParam[0].textRequests).openConnection();
				}
				else {
					urlConn = new URL(pathURL).openConnection();
				}
			}
			else
			if (inputParam[0].typeSender.equalsIgnoreCase("post")) {
				urlConn = new URL(pathURL).openConnection();
				// set to POST mode
				urlConn.setDoOutput(true);
				OutputStreamWriter out =
				new OutputStreamWriter( urlConn.getOutputStream(), "ASCII" );
				out.write(inputParam[0].textRequests);
				// The body goes out ASCII-encoded and ends with CRLF.
				out.write("\r\n");
				out.flush();
				out.close();
			} else {
				// Error
				return "Unknow method \""+inputParam[0].typeSender+"\"";
			}
			
			StringBuffer b = new StringBuffer();
			
		    in = urlConn.getInputStream();
		    
		    InputStreamReader r = new InputStreamReader(in, "UTF-8");
		    int c;
		    // Reads the response one UTF-8 character at a time until end of stream.
		    while ((c = r.read()) != -1) {
		    	b.append((char) c);
		    }
			return b.toString();
			
		}catch(Exception e) {
			Logger.error("doInBackground: "+e.toString());
			return "Exception: "+e.toString();
		}
	}

	@Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

}
