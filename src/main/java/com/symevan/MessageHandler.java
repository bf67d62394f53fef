package com.symevan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * To set some text into the App view.
 */
public final class MessageHandler extends Handler{
	
	private static DateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
	private StringBuffer buffer = new StringBuffer();
	private TextView textView;
	
	/**
	 * Construct method
	 * @param textView
	 */
	public MessageHandler(TextView textView){
		// Binds to the calling thread's looper, so the handler must be built on a thread that has
		// one, normally the UI thread, because handleMessage touches the TextView.
		super(Looper.myLooper());
		this.textView = textView;
	}
	
	/**
	 * To send a message.
	 * @param     $obj The content of being set into the TextView of the App view.
	 */
	public final void sendMessage(String obj){
		Message msg = Message.obtain();
		msg.obj = obj;
		sendMessage(msg);
	}
	
	/**
	 * The method that will be handler when a Message object has been sent.
	 */
    public final void handleMessage(Message msg){
    	// The new line goes before the existing text, so the newest message is always shown at the
    	// top.
    	Date date = new Date();
    	buffer.append(dateFormat.format(date)).append(":");
		buffer.append(msg.obj).append("\r\n");
    	buffer.append(textView.getText());
    	textView.setText(buffer.toString());  //to set the content of the TextView of the App view
    	// The buffer is reused across messages and must be emptied after each one, or old text
    	// would be added twice.
    	buffer.setLength(0);
    }
    
}
