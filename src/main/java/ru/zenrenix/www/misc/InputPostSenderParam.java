/*
 * Carries one HTTP request for the background sender: base URL, appended path, query or body text,
 * method and handler.
 */
package ru.zenrenix.www.misc;

import android.os.Handler;

public class InputPostSenderParam {
	public Handler handler;
	public String  url;
	public String  nameRequests;
	public String  textRequests;
	/**
	 * The sender matches this ignoring case and returns an error text for anything else.
	 */
	public String  typeSender; // "GET" or "POST" 
	
	public InputPostSenderParam(String url, String nameRequests, String textRequests, Handler handler, String typeSender) {
		this.url           = url;
		this.nameRequests  = nameRequests;
		this.textRequests  = textRequests;
		this.handler       = handler;
		this.typeSender    = typeSender;
	}
}
