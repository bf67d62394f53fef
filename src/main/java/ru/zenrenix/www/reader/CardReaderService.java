/*
 * Runs the swipe reader as a bound service. On bind, it creates a SwipeHandler whose listener
 * forwards reader events as single-key Bundles through the Messenger the client passed in the
 * "MESSENGER" extra. Powering the reader on happens on a connect event or a "start" intent, and
 * powering it off happens on a "stop" intent, each on a short-lived thread. On unbind, the reader
 * is powered down and the handler is destroyed, and isUnbind keeps createSwipe from building a new
 * one afterwards.
 */
package ru.zenrenix.www.reader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.symevan.SwipeEvent;
import com.symevan.SwipeHandler;
import com.symevan.SwipeListener;

import ru.zenrenix.www.utils.Logger;

public class CardReaderService extends IntentService{

	/**
	 * Set in onBind; it is the only path by which reader events reach the client.
	 */
	private Messenger outMessenger;
	private SwipeHandler handler;

	private boolean isUnbind;

	public CardReaderService(){

		super("ReaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle bundle = intent.getExtras();

		// "stop" is checked before "start", so an intent carrying both keys only stops the reader.
		if(bundle.containsKey("stop")){

			stop();

		}else if(bundle.containsKey("start")){

			start();
		}
	}

	/**
	 * создает хендлер.
	 */
	private void createSwipe(){

		// Only one handler exists per binding, and none is created after an unbind.
		if(handler == null && !isUnbind) {
			handler = new SwipeHandler(this);

			handler.addSwipeListener(new SwipeListener() {
				
				@Override
				public void onReadData(SwipeEvent event) {
					
					try {
						// The keys sent here match the ones handlerService checks.
						outMessenger.send(getMessage("read", event.getValue()));
					} catch (RemoteException e) {
						
					}
					
				}

				@Override
				public void onParseData(SwipeEvent event) {

					String result = event.getValue();
		            Logger.append(event.getValue());
		            
		            // Parsed values shorter than 100 characters are not forwarded; longer ones are
		            // sent as "track".
		            if(result.length()>=100){
		            	
	 					try {
	 						outMessenger.send(getMessage("track", result.replace(" ", ""))); // убрали пробелы, которые берет в треке
	 					} catch (RemoteException e) {
	 						Logger.error("sending error: "+e.toString()+" loc "+e.getLocalizedMessage());
	 					}
		            }
		            
					
				}

				@Override
				public void onDisconnected(SwipeEvent event) {
					
					try {
						outMessenger.send(getMessage("disconnected", ""));
					} catch (RemoteException e) {

					}

				}

				@Override
				public void onConnected(SwipeEvent event) {

					// A newly connected reader is powered on straight away through start.
					start();

				}

				@Override
				public void onStopped(SwipeEvent event) {

				}

				@Override
				public void onStarted(SwipeEvent event) {
					
					try {
						outMessenger.send(getMessage("started", ""));
					} catch (RemoteException e) {

					}
				}
			});
		}
	}

	/**
	 * Запускаем считывание данных с устройства.
	 */
	private void start() {

		new Thread(new Runnable() {

			public void run() {

				// Powers on only a connected reader that is not yet on. If it is not readable,
				// test runs once and readability is checked again before powering on.
				if (handler != null && handler.isConnected() && !handler.isPowerOn()) {
					
					if (handler.isReadable()) {

						handler.powerOn();

					} else {
						
						if (handler.test() && handler.isReadable()) {
							
							handler.powerOn();
							
						}
					}
					
				}

			}
		}).start();
	}

	/**
	 * Останавливаем считывание данных с устройства.
	 */
	private void stop(){


		if(handler!=null){
			
			new Thread(new Runnable(){

				@Override
				public void run() {

					if(handler!=null){
						
						if (handler.isConnected() && handler.isPowerOn()) {
							
							handler.powerOff();
							
						}
					}

				}

			}).start();
		}
	}

	/**
	 * Привязка к сервису: получаем мессенджер для ответов активити.
	 */
	@Override
	public IBinder onBind(Intent intent) {

		isUnbind = false;
		createSwipe();

		Bundle extras = intent.getExtras();

		if (extras != null) 
			outMessenger = (Messenger)extras.get("MESSENGER");

		// Returns the client's own messenger binder, which conn in CardReaderData stores.
		return outMessenger.getBinder();
	}

	/**
	 * Останавливает все.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		isUnbind = true;
		
		if (handler.isConnected() && handler.isPowerOn()) {
			
			handler.powerOff();
			
		}
		
		handler.clearEnvironment();
		handler.onDestroy();
		handler = null;
		
		return super.onUnbind(intent);
	}

	/**
	 * Each message carries exactly one key, and handlerService picks its action by that key.
	 */
	public static Message getMessage(String key, String value){

		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		message.setData(bundle);

		return message;
	}
}
