/*
 * Drives a card payment through a local HTTP service in stages: device activation, card
 * confirmation from a swiped track, payment authorization, signature upload and an SMS receipt.
 * Each send method checks its preconditions, builds QueryParams and passes them to
 * sendMessage2Can; the matching static Handler parses the JSON reply, fills currentPI or
 * twoCanProperty and moves pageStatus forward, which refreshes the registered CardReaderAct. All
 * of these methods share the static fields, so the device id and hash must be loaded by loadTwoCan
 * or received from activation before any payment request goes out. A bound CardReaderService
 * reports reader events to handlerService, and its "track" message starts the confirmation step.
 * openLifePay instead hands the amount to another app through a URI.
 */
package ru.zenrenix.www.reader;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.SoundManager;
import ru.zenrenix.www.misc.InputSenderParam;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.QueryParams;
import ru.zenrenix.www.utils.HTTPSender;
import ru.zenrenix.www.utils.JSONParser;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class CardReaderData {

	/**
	 * Filled in step by step: the track by sendConfirmCard, card type and last digits by the
	 * confirm handler, the sum by sendAuth, and the payment id and auth code by the auth handler;
	 * clearInfo resets it.
	 */
	public static PaymentInfo currentPI = new PaymentInfo(); 
	/**
	 * Device credentials, taken from the activation reply or the saved file; isIdAndHash gates
	 * every payment request on them.
	 */
	private static TwoCanReaderProperty twoCanProperty = new TwoCanReaderProperty();
	/**
	 * Starts as None; setPageStatus changes it and refreshes the screen, while handlerService and
	 * openCardReaderAct also read or write it directly.
	 */
	private static PageStatus pageStatus = PageStatus.None;
	/**
	 * Set by the activity; while it is null, setPageStatus changes the status without a refresh,
	 * showSignAct does nothing, and startService or stopService throw inside their try and only
	 * log.
	 */
	private static CardReaderAct cardReaderAct;
	
	/**
	 * Starts a fresh payment, links it to the current order when one exists, loads stored
	 * credentials and asks for activation only if the id or hash is missing, then opens the reader
	 * screen.
	 */
	public static void openCardReaderAct(Context context) {
		
		SoundManager.setIsPlay(false);
		// a payment left unfinished (declined, or the screen closed by back) is not carried over
		clearInfo();
		// Assigned directly because clearInfo has just dropped the activity reference, so there is
		// nothing to refresh yet.
		pageStatus = PageStatus.WaitCard;
		if (Orders.getCurrentOrder() != null ){
			currentPI.setId(Orders.getCurrentOrder().id);
		}
		loadTwoCan();
		// The activation reply arrives later through reqActivate; the reader screen opens without
		// waiting for it.
		if (!twoCanProperty.isIdAndHash()) sendActivate(Preferences.getAccountId(), Preferences.getActivateCode());
		context.startActivity(new Intent(context, CardReaderAct.class));
	}
	
	public static boolean openLifePay(Context context, String appId, Float amount) {
		// Uses the same resource description that sendAuth sends with the payment.
		return openLifePay(context, appId, amount, Core.getMainContext().getResources().getString(R.string.s_card_read_description));
	}

	/**
	 * As above with the given description; a null one is left out of the request.
	 */
	public static boolean openLifePay(Context context, String appId, Float amount, String description) {
		
		SoundManager.setIsPlay(false);
		// decimals sets how the amount is rounded; currencyIso goes into the request as the
		// currency field.
		int currencyIso = 643, decimals = 2;
		boolean result = false;
		
		// Amounts below 0.01, including zero and negatives, get a toast and false before any
		// rounding; for example 0.004 stops here.
		if (amount < 0.01) {
			
			Core.showToast(R.string.warn_summ_not_null);
			return result;
		}
		
		// The rounded value is both checked against the upper bound and sent as the amount.
		Float roundSumm = Utils.RoundSumm(amount, decimals);
		
		// These cases return false with no message: an empty description or one longer than 255
		// characters, a rounded sum above 9.9999999999E08, or an empty appId. A null description
		// passes and is simply left out.
		if ((description != null && (description.equals("")  || description.length() > 255)) || roundSumm > 9.9999999999E08 || appId.equals("")){
		
			return result;
		}
		
			try{
				// Parameters are added in the order description (only when not null), amount,
				// currency, app_id; the text that toString produces follows the "?" of the URI.
				QueryParams q =	(description == null ? new QueryParams() : new QueryParams().add("description", description)).add("amount", roundSumm).add("currency", currencyIso).add("app_id", appId);
				
				try {
					
					Intent intent = new Intent();
					// The intent has only data, so the activity that starts is chosen by the URI
					// scheme; if none can be started, the exception is printed and false is
					// returned.
					intent.setData(Uri.parse("lifepay://?" + q.toString()));
					context.startActivity(intent);
					// True means only that another activity was started; this method gets no
					// payment result back.
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}catch (Exception e) {
				Logger.error("openLifePay: " + e.toString());
			}
		
		return result;
	}

	/**
	 * Opens the signature screen from the reader screen so it appears on top of it; without a
	 * registered activity the call does nothing.
	 */
	public static void showSignAct() {
		if (cardReaderAct != null) {
			Intent intent = new Intent(cardReaderAct, SignPaintAct.class);
			cardReaderAct.startActivity(intent);
		}
	}
	
	public static void setCardReaderAct(CardReaderAct pCardReaderAct) {
		cardReaderAct = pCardReaderAct;
	}	
	
	public static PageStatus getPageStatus() {
		
		return pageStatus;
	}
	
	/**
	 * Every status change made through here also calls update, so the screen shows the new stage.
	 */
	public static void setPageStatus(PageStatus pPageStatus) {
		
		pageStatus =	pPageStatus;
		if ( cardReaderAct != null ) {
			cardReaderAct.update();
		}
	}

	/**
	 * A null handler drops the request without any message. Replies come back to the handler as
	 * text in msg.obj, which each handler parses as JSON.
	 */
	private static void sendMessage2Can(String nameRequests, QueryParams requests, String fileName, Handler handler) {
		
		if (handler == null ) return;
		
		HTTPSender sender = new HTTPSender();
		
		Logger.debug( "nameRequests " + nameRequests);
		
		// The base URL is read from the "twoCanUrl" preference on every call, defaulting to the
		// local port shown. Requests are sent as POST, and fileName names a file to send with the
		// request; only sendSign passes a non-empty one.
		InputSenderParam isp = new InputSenderParam(Preferences.getString("twoCanUrl", "http://127.0.0.1:8090"), nameRequests, requests, handler, "post", fileName);
		sender.execute(isp);
	}	
	
	/**
	 * Активация нового устройства
	 */
	public static void sendActivate(String id, String code){
		
		// The id and code arguments are not read; the account and activation code come from
		// Preferences, which are the same values openCardReaderAct passes in. If the feature is
		// off or either value is empty, a service message is shown and nothing is sent.
		if ( !Preferences.getUseTwoCan()  ||  Preferences.getAccountId().equals("") || Preferences.getActivateCode().equals("")) {
		
			Core.showServiceMessage( R.string.two_can_error_pref);			
			return;
		}
	
		try {
			// The device model and Android release come from android.os.Build.
			QueryParams q =	new QueryParams().add("Account", Preferences.getAccountId()).
						 add("ActivationCode", Preferences.getActivateCode()).add("DeviceModel", android.os.Build.DEVICE).
						 add("AndroidVersion", android.os.Build.VERSION.RELEASE).add("DeviceId", "android_id");
			
			sendMessage2Can("/activate/android", q, "", reqActivate);
						
			// This toast reports only that the request was sent; the outcome arrives in
			// reqActivate.
			Core.showToast(R.string.two_can_send_act);
			
		}catch (Exception e) {
			Logger.error("sendActivate: " + e.toString());;
		}
	}
	
	/**
	 * Хендлер, для отработки запроса Activate 
	 */
	public static Handler reqActivate = new Handler() {

		// On a "Success" status, the Model fields are copied into twoCanProperty and saved. Any
		// other status shows the Errors text, or "Unknow" when it is absent. A reply that cannot
		// be parsed shows a toast, and any exception, such as a null msg.obj, is logged.
		public void handleMessage(Message msg) {
			
			try {
			
				String resultRequest = msg.obj.toString();
				JSONParser resultJSONParser=new JSONParser();
				
				if (resultJSONParser.parse(resultRequest)) {
						
						if ( resultJSONParser.getString("Status", "").equals("Success") ) {
								
								// Missing fields fall back to 0 and "", so a success reply without
								// a Model still leaves isIdAndHash false.
								twoCanProperty.deviceId =  resultJSONParser.getInt("Model", "Id", 0);
								twoCanProperty.deviceHash =  resultJSONParser.getString("Model", "Hash", "");
								twoCanProperty.merchant =  resultJSONParser.getInt("Model", "Merchant", 0);
								twoCanProperty.company =  resultJSONParser.getString("Model", "Company", "");
								
								Core.showServiceMessage(String.format(Core.getMainContext().getString(R.string.device_activate), twoCanProperty.company, twoCanProperty.merchant));
								
								// Saved at once, so that later loadTwoCan calls find the
								// credentials and openCardReaderAct skips activation.
								saveTwoCan();
								}
						else{
								Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_device_not_activated) + resultJSONParser.getString("Errors", "Unknow"));
								}
					}
				else{
					
					Core.showToast(R.string.two_can_unknow_req);			
					}				
			} catch (Exception e) {
				Logger.error("reqActivate: " + e.toString());
			}
		}
	};	

	/**
	 * Подтверждение считанной карты по треку.
	 */
	public static void sendConfirmCard(String confirmTrack) {
		
		// Fed by handlerService with each track the reader sends. It returns without a request if
		// the feature is off, the track is empty or the credentials are missing; isIdAndHash also
		// shows a toast when both the id and the hash are missing.
		if( !Preferences.getUseTwoCan() || confirmTrack.equals("") || !twoCanProperty.isIdAndHash() ) {
			
			Logger.error("Not send\u0421onfirm\u0421ard: Not Actual params");
			return;
		}
		
		try {
			
			// The track is stored before the request, so sendAuth can reuse it even if
			// confirmation fails.
			currentPI.setConfirmTrack(confirmTrack);
			
			// The track is read back from currentPI, so this request and sendAuth send the same
			// value.
			QueryParams q = new QueryParams().add("Device", twoCanProperty.deviceId).add("DeviceHash", twoCanProperty.deviceHash).add("Track", currentPI.getConfirmTrack());
			
			sendMessage2Can("/payments/confirmcard", q, "", reqConfirmCard);
			
		} catch (Exception e) {
			
			Logger.error("send\u0421onfirmcard: " + e.toString());
		}
	}
	
	/**
	 * Хендлер, для отработки запроса sendConfirmCard 
	 */
	public static Handler reqConfirmCard = new Handler() {

		public void handleMessage(Message msg) {
			
			try {
				String resultRequest = msg.obj.toString();
				JSONParser resultJSONParser=new JSONParser();
				
				if (resultJSONParser.parse(resultRequest)) {
					
					if ( resultJSONParser.getString("Status", "").equals("Success") ) {
						
						// CardType defaults to 100 when the reply has none.
						currentPI.setCardType(resultJSONParser.getInt("Model", "CardType", 100));
						currentPI.setCardInfo(resultJSONParser.getString("Model", "LastFourDigits", ""));
						
						// Only a successful confirmation moves to ConfirmCard; on failure the
						// status stays as it was and the next track triggers a new request.
						setPageStatus(PageStatus.ConfirmCard);
						
					}else{
						
						Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_card_not_readed) + resultJSONParser.getString("Errors", "Unknow"));
					}
				}
				else{
					
					Core.showToast(R.string.two_can_unknow_req);			
					}				
			} catch (Exception e) {
				Logger.error("req\u0421onfirm\u0421ard: " + e.toString());
			}
		}
	};	
	
	
	/**
	 * Запрос авторизации платежа
	 */
	public static void sendAuth(int amount) {
		
		// Needs a track stored by sendConfirmCard and a positive amount, in addition to the
		// feature flag and credentials; otherwise it returns silently.
		if( !Preferences.getUseTwoCan() || currentPI.getConfirmTrack().equals("") || amount <= 0 || !twoCanProperty.isIdAndHash()) {
			
			return;
		}
		
		try {
			
			QueryParams q = new QueryParams().add("Device", twoCanProperty.deviceId).add("DeviceHash", twoCanProperty.deviceHash).add("Track", currentPI.getConfirmTrack()).
						 add("Amount", amount).add("Description", Core.getMainContext().getResources().getString(R.string.s_card_read_description));
			
			// The sum is recorded when the request is sent, so it stays in currentPI even if
			// authorization is declined.
			currentPI.setCashLessSum(amount);
			
			sendMessage2Can("/payments/auth", q, "", reqAuth);
			
		} catch (Exception e) {
			
			Logger.error("send\u0410uth: " + e.toString());
		}
	}
	
	/**
	 * Хендлер, для отработки запроса Auth 
	 */
	public static Handler reqAuth = new Handler() {

		public void handleMessage(Message msg) {
			
			try {
				String resultRequest = msg.obj.toString();
				JSONParser resultJSONParser=new JSONParser();
				
				if (resultJSONParser.parse(resultRequest)) {
					
					if ( resultJSONParser.getString("Status", "").equals("Success") ) {
						
						// The payment id and auth code stored here are what sendSign and
						// sendReceipt send later.
						currentPI.setPayment(resultJSONParser.getString("Model", "Id", ""));
						currentPI.setAuthCode(resultJSONParser.getString("Model", "AuthCode", ""));
						
						// The signature screen is opened before the status changes to Sign.
						showSignAct();
						setPageStatus(PageStatus.Sign);
					}else{
						
						Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_not_pay) + resultJSONParser.getString("Errors", "Unknow"));
					}							
				}
				else{
					
					Core.showToast(R.string.two_can_unknow_req);										
				}
				
			} catch (Exception e) {
				Logger.error("req\u0410uth: " + e.toString());
			}
		}
	};
	
	
	/**
	 * Запрос отправки подписи
	 */
	public static void sendSign(String pictureFullName) {
		
		// pictureFullName goes to sendMessage2Can as the file to send, so an empty name stops the
		// request.
		if( !Preferences.getUseTwoCan() || pictureFullName.equals("") || !twoCanProperty.isIdAndHash()) {
			return;
		}
		
		try {
			
			// The Sign field is sent empty; the signature image goes as the attached file.
			QueryParams q = new QueryParams().add("Payment", currentPI.getPayment()).add("Device", twoCanProperty.deviceId).add("AuthCode", currentPI.getAuthCode()).add("Sign", "");
			
			sendMessage2Can("/payments/sign", q, pictureFullName, reqSign);
				 		
			// Set right after the request is handed off; reqSign sets it back to false when the
			// reply is a failure or cannot be parsed.
			currentPI.setSendSign(true);
			
		} catch (Exception e) {
			
			Logger.error("sendSign: "+ e.toString());
		}
	}
	
	
	/**
	 * Хендлер, для отработки запроса Sign 
	 */
	public static Handler reqSign = new Handler() {

		public void handleMessage(Message msg) {
			
			try {
				String resultRequest = msg.obj.toString();
				JSONParser resultJSONParser=new JSONParser();
				
				if (resultJSONParser.parse(resultRequest)) {
					
					if ( resultJSONParser.getString("Status", "").equals("Success") ) {
						
						// On success the status moves to Bill first, and then this payment is
						// added to the taximeter data.
						setPageStatus(PageStatus.Bill);
						Core.getTaximeterData().addPaymentInfo(currentPI);
						
					}else{
						
						// A rejected signature is marked as not sent so that the flag reflects the
						// server's answer.
						currentPI.setSendSign(false);
						Core.showServiceMessage(Core.getMainContext().getString(R.string.warn_sign_not_send) + resultJSONParser.getString("Errors", "Unknow"));
					}							
				}
				else{
					
					currentPI.setSendSign(false);
					
					Core.showToast(R.string.two_can_unknow_req);										
				}
				
			} catch (Exception e) {
				Logger.error("reqSign: " + e.toString());
			}
		}
	};

	
	/**
	 * Запрос отправки чека покупателю
	 */
	public static void sendReceipt(String endpoint) {
		
		// endpoint is the receipt address, sent with Method "SMS"; an empty one, a disabled
		// feature or missing credentials stops the request.
		if(!Preferences.getUseTwoCan() || endpoint.equals("") || !twoCanProperty.isIdAndHash()) return;
		
		try {
			QueryParams q = new QueryParams().add("Payment", currentPI.getPayment()).
						add("Device", twoCanProperty.deviceId).add("DeviceHash", twoCanProperty.deviceHash).
						add("Method", "SMS").add("Endpoint", endpoint);
			
			// Kept for the success message, because the handler sees only the reply.
			phoneClient = endpoint;
	        sendMessage2Can("/payments/receipt", q, "", reqReceipt);
			        								
		} catch (Exception e) {
			Logger.error("sendReceipt: "+ e.toString());
		}
	}
	
	/**
	 * Holds the endpoint of the receipt request still waiting for a reply; a second sendReceipt
	 * before that reply overwrites it.
	 */
	private static String phoneClient = "";
	
	/**
	 * Хендлер, для отработки запроса Receipt 
	 */
	public static Handler reqReceipt = new Handler() {

		public void handleMessage(Message msg) {
			
			try {
				String resultRequest = msg.obj.toString();
				JSONParser resultJSONParser=new JSONParser();
				
				if (resultJSONParser.parse(resultRequest)) {
					
					if ( resultJSONParser.getString("Status", "").equals("Success") ) {
						
						// The success message is formatted with the remembered endpoint.
						Core.showServiceMessage(String.format(Core.getMainContext().getString(R.string.s_final), phoneClient) );
			
					}else{
						
						Core.showToast(Core.getMainContext().getString(R.string.warn_bill_not_send) + resultJSONParser.getString("Errors", "Unknow"));
					}							
				}
				else{
					
					Core.showToast(R.string.two_can_unknow_req);										
				}
				// Cleared after any reply that was handled without an exception, whether it
				// succeeded or not.
				phoneClient = "";
				
			} catch (Exception e) {
				Logger.error("reqReceipt: " + e.toString());
			}
		}
	};
	
	/** 
	 * Сохранение информации о 2can в файл. 
	 * */
	public static void saveTwoCan() {
		
		// Writes one TwoCan element with the four fields as attributes to the private file
		// "2can.dat", replacing its contents. The string fields go through escapeXml, and the int
		// fields are written as they are.
		if (twoCanProperty != null){
			
			try {
				
				String xmlBody="<TMDriverAndroid><TwoCan "+
							"deviceId=\""+ twoCanProperty.deviceId +"\" "+
							"deviceHash=\""+ escapeXml(twoCanProperty.deviceHash) +"\" "+
							"company=\""+ escapeXml(twoCanProperty.company) +"\" "+
							"merchant=\""+ twoCanProperty.merchant +"\" "+
							"/></TMDriverAndroid>";
				
				OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("2can.dat", Context.MODE_PRIVATE));
				// The XML declaration is added before the XOR step. loadTwoCan reverses the
				// content with the same key, so the key must stay the same in both places.
				out.write(Utils.XorString("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + xmlBody, "jWEWewdLNbadjbUYGUFweWE"));
	            out.close();
				
			} catch (Exception e) {
				Logger.error("SaveTwoCan: "+e.toString());
			}
		}
	}	
	
	/**
	 * Экранирование значения для XML-атрибута
	 */
	private static String escapeXml(String value) {
		// A null value becomes an empty attribute. The ampersand is replaced first so the entities
		// added afterwards are not escaped again; for example a"b&c becomes a&quot;b&amp;c.
		if (value == null) return "";
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Загрузка настроек 2can из файла 
	 */
	public static void loadTwoCan() {

		// A missing file is logged and leaves the current values as they were.
		if (twoCanProperty == null) twoCanProperty = new TwoCanReaderProperty();
		InputStream streamReader = null;
		
		try {
			streamReader = Core.getMainContext().openFileInput("2can.dat");
		} catch (Exception e) {
			Logger.error("loadTwoCan: " + e.toString());
		}
		
		if (streamReader != null) {
		
			try {
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    	DocumentBuilder db = dbf.newDocumentBuilder();
				
				// The text is decoded with the same key that saveTwoCan used, and only then parsed
				// as XML.
				String xml = Utils.XorString(Utils.convertStreamToString(streamReader), "jWEWewdLNbadjbUYGUFweWE");
		    	
		    	// getBytes uses the platform default charset to turn the decoded text back into
		    	// bytes for the parser.
		    	Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
		    	
		    	if (doc != null) {
		    	
			    	Element docEle = doc.getDocumentElement();
			    	NodeList list;
			    	
			    	list = docEle.getElementsByTagName("TwoCan");		
			    	
					// Only the first TwoCan element is read. A missing attribute comes back from
					// getAttribute as "", which str2Int turns into 0 here.
					if (list.getLength() > 0) {
						
						Element foundElem = (Element) list.item(0);
						twoCanProperty.deviceId = Utils.str2Int(foundElem.getAttribute("deviceId"), 0);
						twoCanProperty.deviceHash = foundElem.getAttribute("deviceHash");
						twoCanProperty.company = foundElem.getAttribute("company");
						twoCanProperty.merchant = Utils.str2Int(foundElem.getAttribute("merchant"), 0);
					}
		    	}			
		    	
			} catch (Exception e) {
				
				Logger.error("LoadTwoCan: " + e.toString());
				
			} finally {
					// The stream is closed whether or not parsing succeeded.
					if (streamReader != null) {
						try {
							streamReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
			}
		}
	}
	
	/**
	 * Очистка
	 */
	public static void clearInfo() {
		try{
			
		// Replies that arrive later write into this new object, not the old one.
		currentPI = new PaymentInfo();
	    
		// The activity reference is dropped before the status is set, so this reset to WaitCard
		// does not call update.
		cardReaderAct = null;
		setPageStatus(PageStatus.WaitCard);
		
		} catch (Exception e) {
			Logger.error("clearInfo: "+ e.toString());
		}
	}	
	
	/**
	 * Nested in CardReaderData, so the outer class reads and writes these private fields directly.
	 */
	public static class TwoCanReaderProperty{
		
		private int deviceId = 0;
		private String deviceHash = "";
		private int merchant = 0;
		private String company = "";
		
		/**
		 * Проверяем, что нам пришли deviceId и deviceHash 
		 */
		boolean isIdAndHash(){
			
			// The toast appears only when both values are missing. True requires a non-zero id and
			// a non-empty hash; for example id 5 with hash "" returns false with no toast.
			if (deviceId == 0  &&  deviceHash.equals("")) Core.showToast(R.string.warn_not_param);
			return deviceId != 0 &&  !deviceHash.equalsIgnoreCase("");
		}
	}
	
	
	/** Сервис */
	private static ServiceConnection conn = new ServiceConnection() {
		// messenger holds the binder from the service while it is connected and is set back to
		// null when it disconnects.
		public void onServiceConnected(ComponentName className, IBinder binder) {
			messenger = new Messenger(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			messenger = null;
		}
	};
	static Messenger messenger = null;
	
	@SuppressLint("HandlerLeak")
	private static final Handler handlerService = new Handler() {

		// Only the first matching key is acted on; "started", "disconnected", "stopped" and "read" change the
		// state only while waiting for a card or a reader, so a later step is never pushed back.
		public void handleMessage(Message message) {
			
			Bundle bundle = message.getData();
			
			// A message without data is ignored.
			if(bundle == null) return;
			
			// A track is sent for confirmation whatever the current page status is.
			if(bundle.containsKey("track")){
				
				CardReaderData.sendConfirmCard(bundle.getString("track"));
				
			}else if(bundle.containsKey("started")){
				
				if (pageStatus == PageStatus.WaitCard || pageStatus == PageStatus.WaitCardReader){
					setPageStatus(PageStatus.WaitCard);
				}
				
		    }else if(bundle.containsKey("disconnected")){
		    	
		    	if (pageStatus == PageStatus.WaitCard || pageStatus == PageStatus.WaitCardReader){
		    		setPageStatus(PageStatus.WaitCardReader);
		    	}
		    }else if(bundle.containsKey("stopped")){
		    	
		    	if (pageStatus == PageStatus.WaitCard || pageStatus == PageStatus.WaitCardReader){
		    		setPageStatus(PageStatus.WaitCardReader);
		    	}
		    }else if(bundle.containsKey("read")){
		    	if (pageStatus == PageStatus.WaitCard || pageStatus == PageStatus.WaitCardReader){
		    		setPageStatus(PageStatus.WaitCard);
		    	}
		    }
			
			return;
		}
	};	

	private static HeadsetStateReceiver dongleListener;
	
	/**
	 * Needs cardReaderAct to be set. The service is bound with BIND_AUTO_CREATE, so it is created
	 * if needed, and it gets a Messenger for handlerService in the "MESSENGER" extra to send
	 * reader events back. A headset plug receiver tied to the activity is registered as well.
	 */
	public static void startService(){
		
		try {
			Intent intent = new Intent(cardReaderAct, CardReaderService.class);
			
			// This local Messenger is separate from the static messenger field, which gets the
			// service's binder through conn.
			Messenger messenger = new Messenger(handlerService);
			intent.putExtra("MESSENGER", messenger );
			cardReaderAct.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			dongleListener = new HeadsetStateReceiver(cardReaderAct);
			cardReaderAct.registerReceiver(dongleListener, intentFilter);
			
		} catch (Exception e) {
			Logger.error("startService: " + e.toString());
		}
	}
	
	/**
	 * Works through cardReaderAct, so it must run while the activity is still registered; with a
	 * null activity the exception is logged and nothing is unregistered or unbound.
	 */
	public static void stopService(){
		
		try {
			if (dongleListener != null){
				cardReaderAct.unregisterReceiver(dongleListener);
			}
			
			if (conn != null){
				cardReaderAct.unbindService(conn);
			}
		} catch (Exception e) {
			
			Logger.error("stopService: " + e.toString());
		}
	}	
	
}
