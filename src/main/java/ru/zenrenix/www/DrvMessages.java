/*
 * Keeps the driver's message history and message templates as static in-memory lists, saves both
 * to private XML files, and refreshes whichever message screens have registered themselves.
 * Incoming messages enter through addIncomingMessage and outgoing ones through send; both append
 * to messagesArray and refresh the chain and personal screens, and incoming ones also record the
 * sender in newOpponents and may queue a popup. Screens read derived views: getMessageChains
 * groups messages by opponent and sorts the groups newest first, and getPersonalMessages filters
 * by one opponent. Message saving is delayed through a Handler so a burst of changes ends in one
 * write, and loadMessages and loadTemplates rebuild the lists from disk.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.consts.IBroadcast;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.MessageChainsAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.broadcast.Action;

public class DrvMessages implements IBroadcast {


	/**
	 * All stored messages in the order they were added; getMessageChains and messageDelivered
	 * treat later entries as newer.
	 */
	private static ArrayList<OneDrvMessage> messagesArray = new ArrayList<OneDrvMessage>();
	/**
	 * Queue of messages waiting to be shown in the popup screen; showNewMessage fills it and
	 * dropNewMessages empties it.
	 */
	private static ArrayList<NewMessage> newMessages = new ArrayList<NewMessage>();

	/**
	 * setTemplates replaces server templates as a whole, while customTemplates is edited one entry
	 * at a time; saveTemplates writes both lists into the same file.
	 */
	private static ArrayList<String> serverTemplates = new ArrayList<String>();
	private static ArrayList<String> customTemplates = new ArrayList<String>();
	/**
	 * Written as the version attribute of the templates file and read back by loadTemplates.
	 */
	private static int versionTemplates;

	/**
	 * Screens register themselves here; a null field means that screen gets no updates, and every
	 * update helper checks for null first.
	 */
	private static PersonalMessagesAct personalMessagesActivity = null;
	private static MessageChainsAct messageChainsActivity = null;
	private static IncomingMessageAct incomingMessageAct = null;

	public static void setPersonalMessagesActivity(PersonalMessagesAct act) {
		personalMessagesActivity = act;
	}

	public static void setIncomingMessageAct(IncomingMessageAct act) {
		incomingMessageAct = act;
	}

	public static void setMessageChainsActivity(MessageChainsAct act) {
		messageChainsActivity = act;
	}


	/**
	 * Builds one chain per opponent with count, last text and last time, and stores the result in
	 * the static chainList because sort works on that field. Example: messages A at 100, B at 200,
	 * A at 300 give chain A (count 1), then B inserted before it, then A updated to count 2 and
	 * time 300; sorting yields A(300), B(200).
	 */
	public static ArrayList<MessageChain> getMessageChains() {
		chainList = new ArrayList<DrvMessages.MessageChain>();
		for (int i = 0; i < messagesArray.size(); i++) {
			OneDrvMessage m = messagesArray.get(i);
			boolean found = false;
			for (int j = 0; j < chainList.size(); j++) {
				if (chainList.get(j).opponent.equals(m.opponent)) {
					chainList.get(j).count++;
					// hasNew is reset here and set again from newOpponents below, so it shows
					// unread state rather than anything in the messages.
					chainList.get(j).hasNew = false;
					chainList.get(j).lastText = m.text;
					chainList.get(j).lastTimeStr = Utils.time2Text(m.timeSec);
					chainList.get(j).lastTimeSec = m.timeSec;
					found = true;
				}
			}
			if (!found) {
				MessageChain item = new MessageChain();
				item.opponent = m.opponent;
				item.count = 1;
				item.hasNew = false;
				item.lastText = m.text;
				item.lastTimeStr = Utils.time2Text(m.timeSec);
				item.lastTimeSec = m.timeSec;
				// New chains go to the front, but the final order comes from sort.
				chainList.add(0, item); // Добавляем в самое начало листа
			}
		}
		// Проходимся по массиву новых оппонентов и расставляем флажок hasNew
		for (int i = 0; i < chainList.size(); i++) {
			for (int j = 0; j < newOpponents.size(); j++) {
				if (newOpponents.get(j).equals(chainList.get(i).opponent)) {
					chainList.get(i).hasNew = true;
					break;
				}
			}
		}

		// отсортировать
		if (chainList.size() > 1) {
			sort(0, chainList.size() - 1);
		}

		return chainList;
	}

	/**
	 * Returns fresh PersonalMessage objects in stored order, with del starting as false and time
	 * formatted from the seconds value.
	 */
	public static ArrayList<PersonalMessage> getPersonalMessages(String opponent) {
		ArrayList<PersonalMessage> list = new ArrayList<DrvMessages.PersonalMessage>();
		for (int i = 0; i < messagesArray.size(); i++) {
			OneDrvMessage m = messagesArray.get(i);
			if (m.opponent.equals(opponent)) {
				PersonalMessage item = new PersonalMessage();
				item.incoming = m.incoming;
				item.delivered = m.delivered;
				item.text = m.text;
				item.time = Utils.time2Text(m.timeSec);
				item.ltime = m.timeSec;
				item.del = false;
				list.add(item);
			}
		}
		return list;
	}

	public static int getVersionTemplates() {
		return versionTemplates;
	}

	/**
	 * The incoming list is copied, so later changes to the caller's list do not reach
	 * serverTemplates; the file is rewritten at once together with the custom templates.
	 */
	public static void setTemplates(ArrayList<String> templates, int version) {
		serverTemplates = new ArrayList<String>(templates);
		versionTemplates = version;
		saveTemplates();

	}

	public static ArrayList<NewMessage> getNewMessages() {
		return newMessages;
	}

	/**
	 * Server templates come first, marked System, followed by custom templates marked User.
	 */
	public static ArrayList<TMDriverClasses.Template> getAllTemplates() {
		ArrayList<TMDriverClasses.Template> result = new ArrayList<TMDriverClasses.Template>();
		addTemplateInList(result, serverTemplates, false);
		addTemplateInList(result,customTemplates, true);	
		return result;
	}

	private static void addTemplateInList(ArrayList<TMDriverClasses.Template> list,ArrayList<String> templateList, boolean isCustomer) {

		for (String serverTemplate : templateList) {
			list.add(new TMDriverClasses.Template(serverTemplate, isCustomer ? Enums.TemplateType.User : Enums.TemplateType.System));
		}
	}

	/**
	 * ArrayList.remove(Object) removes only the first equal entry.
	 */
	public static void delCustomerTemplate(String text) {
		customTemplates.remove(text);
		saveTemplates();
	}
	
	/**
	 * Chooses the action from which texts are empty: both empty does nothing and skips saving,
	 * only oldText removes it, only newText appends it, and both replace oldText at its current
	 * position so the order is kept.
	 */
	public static void addEditOrDelCustomerTemplate(String oldText, String newText){
		// Если оба текста пусты, ничего не делаем
		if(Utils.isEmpty(oldText) && Utils.isEmpty(newText)){
			return;
		}else if (!Utils.isEmpty(oldText) && Utils.isEmpty(newText)){
			// Если удаление
			customTemplates.remove(oldText);
		}else if (Utils.isEmpty(oldText) && !Utils.isEmpty(newText)){
			// Если добавление
			customTemplates.add(newText);
		}else{
			// Если изменение
			customTemplates.set(customTemplates.indexOf(oldText), newText);
		}
		saveTemplates();
	}

	/**
	 * True only when the list exists and holds at least one message.
	 */
	public static boolean isNotNullMessages() {
		return DrvMessages.messagesArray != null && !DrvMessages.messagesArray.isEmpty() ? true : false;
	}

	/**
	 * Removes only the first message matching all four fields, even when duplicates exist; it
	 * neither refreshes screens nor saves.
	 */
	public static void deleteMsgs(String opponent, boolean pIncoming, String pText, long pTime) {
		for (int i = 0; i < messagesArray.size(); i++) {
			OneDrvMessage m = messagesArray.get(i);
			if (m.opponent.equals(opponent) && m.incoming == pIncoming && m.text.equals(pText) && m.timeSec == pTime) {
				messagesArray.remove(i);
				break;
			}
		}
	}

	/**
	 * The cutoff is hourCount times 3600 seconds, e.g. 24 hours gives 86400; a message strictly
	 * older than that is removed.
	 */
	public static void autoDeleteMsgsByTime(long hourCount) {
		long sec = hourCount * 60 * 60;
		try {
			for (int i = 0; i < messagesArray.size(); i++) {
				OneDrvMessage message = messagesArray.get(i);
				// Stored times are in seconds, so the current time is converted from milliseconds
				// before subtracting.
				if (((System.currentTimeMillis() / 1000) - message.timeSec) > sec) {
					messagesArray.remove(i);
					// Stepping back keeps the index on the element that shifted into the removed
					// slot, so no message is skipped.
					i--;
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Called by both saveMessages and loadMessages, so pruning happens before every write and
	 * after every read.
	 */
	public static void autoDeleteMsgsBySettings() {
		if (Preferences.isUseAutoDeleteMessageTime()) {
			autoDeleteMsgsByTime(Preferences.getAutoDeleteMessageTime());
		}
	}

	/**
	 * The message is recorded locally as undelivered with the local time before it is handed to
	 * the network; messageDelivered later marks it delivered.
	 */
	public static void send(String recipient, String text) {
		OneDrvMessage m = new OneDrvMessage();
		m.opponent = recipient;
		m.incoming = false;
		m.delivered = false;
		m.text = text;
		m.timeSec = System.currentTimeMillis() / 1000;
		messagesArray.add(m);
		DrvMessages.updateMessages();
		Network.getInstance().sendMessage(recipient, text);
	}

	/**
	 * REORDER_TO_FRONT brings an existing chains screen forward instead of opening a second one;
	 * with no main activity nothing is shown.
	 */
	public static void showMessageChains() {
		if (Core.getMainActivity() != null) {
			Intent i = new Intent(Core.getMainActivity(), MessageChainsAct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Core.getMainActivity().startActivity(i);
		}
	}

	public static void showPersonalMessages(String opponent) {
		PersonalMessagesAct.show(Core.getMainActivity(), opponent);
	}

	/**
	 * Rewrites the whole file each time: server entries as template elements and custom ones as
	 * customer_template, with text escaped through Utils.textToXml. Errors are logged and not
	 * passed on.
	 */
	private static void saveTemplates() {
		try {
			OutputStreamWriter out = new OutputStreamWriter(Core.getApplication().openFileOutput("msg_templates.xml", Context.MODE_PRIVATE));
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			sb.append("<templatesList version=\"");
			sb.append(DrvMessages.versionTemplates);
			sb.append("\">");
			for (String template : serverTemplates) {
				sb.append("<template name=\"");
				sb.append(Utils.textToXml(template));
				sb.append("\" />");
			}
			for (String template : customTemplates) {
				sb.append("<customer_template name=\"");
				sb.append(Utils.textToXml(template));
				sb.append("\" />");
			}
			sb.append("</templatesList>");
			out.write(sb.toString());
			out.close();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Both lists are reset first, so a missing file leaves them empty; versionTemplates keeps its
	 * old value when the attribute is missing or not a number.
	 */
	public static void loadTemplates() {
		DrvMessages.serverTemplates = new ArrayList<String>();
		DrvMessages.customTemplates = new ArrayList<String>();
		try {
			FileInputStream fis = Core.getApplication().openFileInput("msg_templates.xml");
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(fis, null);
				try {
					DrvMessages.versionTemplates = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
				} catch (NumberFormatException e) {
					Logger.error(e);
				}
				// Tag names are matched exactly, so template and customer_template elements fill
				// separate lists.
				NodeList list = doc.getElementsByTagName("template");
				for (int i = 0; i < list.getLength(); i++) {
					Element elem = (Element) list.item(i);
					DrvMessages.serverTemplates.add(elem.getAttribute("name"));
				}
				
				list = doc.getElementsByTagName("customer_template");
				for (int i = 0; i < list.getLength(); i++) {
					Element elem = (Element) list.item(i);
					DrvMessages.customTemplates.add(elem.getAttribute("name"));
				}
				
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			// Ничего не делаем
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * The time argument is in milliseconds and is stored in seconds, e.g. 1500 becomes 1; incoming
	 * messages count as delivered from the start.
	 */
	public static void addIncomingMessage(String sender, String text, long time) {
		OneDrvMessage m = new OneDrvMessage();
		m.opponent = sender;
		m.incoming = true;
		m.delivered = true;
		m.text = text;
		m.timeSec = time / 1000;
		messagesArray.add(m);

		// Проверим, это первое непрочитанное сообщение от этого оппонента или
		// нет
		boolean found = false;
		// This check keeps each sender in newOpponents at most once.
		for (int i = 0; i < newOpponents.size(); i++) {
			if (newOpponents.get(i).equals(sender)) {
				found = true;
				break;
			}
		}
		if (!found) {
			newOpponents.add(sender);
		}

		DrvMessages.updateMessages();

		// Saving is delayed so several messages arriving close together cause a single write.
		DrvMessages.delaySave();

		// The popup is skipped when the chain list has focus, or when the personal screen has
		// focus and shows this sender; the sound below plays in every case.
		if (!((messageChainsActivity != null && messageChainsActivity.hasWindowFocus()) || (personalMessagesActivity != null && personalMessagesActivity.hasWindowFocus() && personalMessagesActivity.getOpponent().equals(
				sender)))) {
			showNewMessage(sender, text);
		}

		// проиграть звук
		SoundWrapper.getInstance().playEvent(SoundEvents.Message);
	}

	public static void updateMessages() {
		updateMessageChains();
		updatePersonalMessages();
	}

	private static void updateMessageChains() {
		if (messageChainsActivity != null) {
			messageChainsActivity.update();
		}
	}

	private static void updatePersonalMessages() {
		if (personalMessagesActivity != null) {
			personalMessagesActivity.update();
		}
	}

	private static void updateIncomingMessageAct() {
		if (incomingMessageAct != null) {
			incomingMessageAct.update();
		}
	}

	/**
	 * Scans from the newest message and marks only the latest outgoing message that is still
	 * undelivered. The save and the broadcast happen even when no such message is found.
	 */
	public static void messageDelivered() {
		for (int i = messagesArray.size() - 1; i >= 0; i--) {
			if (!messagesArray.get(i).incoming && !messagesArray.get(i).delivered) {
				messagesArray.get(i).delivered = true;
				updatePersonalMessages();
				break;
			}
		}
		DrvMessages.delaySave();
		notifyMsgDelivered(Core.getApplication());
	}

	private static void notifyMsgDelivered(Context ctx) {
		ctx.sendBroadcast(new Intent(Action.MESSAGE_IS_DELIVERED));
	}

	/**
	 * Removes every occurrence of the opponent and refreshes the chain screen only if something
	 * was removed.
	 */
	public static void removeUnreadedMessages(String opponent) {
		boolean wasAction = false;
		for (int i = 0; i < newOpponents.size();) {
			if (newOpponents.get(i).equals(opponent)) {
				newOpponents.remove(i);
				wasAction = true;
				continue;
			}
			i++;
		}

		if (wasAction)
			updateMessageChains();
	}

	/**
	 * Old messages are pruned first so they are not written. Incoming messages get a sender
	 * attribute and outgoing ones get recipient plus delivered; loadMessages uses the sender
	 * attribute to tell the two kinds apart.
	 */
	public static void saveMessages() {
		try {
			autoDeleteMsgsBySettings();
			OutputStreamWriter out = new OutputStreamWriter(Core.getApplication().openFileOutput("messages.xml", Context.MODE_PRIVATE));
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			sb.append("<messages>");
			for (int i = 0; i < messagesArray.size(); i++) {
				OneDrvMessage m = messagesArray.get(i);
				if (m.incoming) {
					sb.append("<message sender=\"");
					sb.append(Utils.textToXml(m.opponent));
					sb.append("\" text=\"");
					sb.append(Utils.textToXml(m.text));
					sb.append("\" timeSec=\"");
					sb.append(m.timeSec);
					sb.append("\" />");
				} else {
					sb.append("<message recipient=\"");
					sb.append(Utils.textToXml(m.opponent));
					sb.append("\" text=\"");
					sb.append(Utils.textToXml(m.text));
					sb.append("\" timeSec=\"");
					sb.append(m.timeSec);
					sb.append("\" delivered=\"");
					sb.append(Boolean.toString(m.delivered));
					sb.append("\" />");
				}
			}
			sb.append("</messages>");
			out.write(sb.toString());
			out.close();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * An existing list is cleared in place rather than replaced.
	 */
	public static void loadMessages() {
		if (messagesArray == null)
			messagesArray = new ArrayList<DrvMessages.OneDrvMessage>();
		else
			messagesArray.clear();

		try {
			InputStream fis = Core.getApplication().openFileInput("messages.xml");
			try {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(fis, null);
				NodeList list = doc.getElementsByTagName("message");
				for (int i = 0; i < list.getLength(); i++) {
					Element elem = (Element) list.item(i);
					OneDrvMessage m = new OneDrvMessage();
					String s = elem.getAttribute("sender");
					// getAttribute returns an empty string for a missing attribute, so a message
					// with no sender is read as outgoing.
					if (s.equals("")) {
						m.opponent = elem.getAttribute("recipient");
						m.incoming = false;
						m.delivered = Boolean.parseBoolean(elem.getAttribute("delivered"));
					} else {
						m.opponent = s;
						m.incoming = true;
						m.delivered = true;
					}
					m.text = elem.getAttribute("text");
					// If timeSec cannot be parsed, the message is still added and keeps the
					// default time of 0.
					try {
						m.timeSec = Long.parseLong(elem.getAttribute("timeSec"));
					} catch (NumberFormatException e) {
						Logger.error(e);
					}
					messagesArray.add(m);
				}
			} finally {
				fis.close();
			}
			autoDeleteMsgsBySettings();
		} catch (FileNotFoundException e) {
			// Ничего не делаем
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// -----------------------------------------------------------------
	// Сортировка списка цепочек (список всегда в оперативной памяти)
	// -----------------------------------------------------------------
	private static ArrayList<MessageChain> chainList;

	/**
	 * Quicksort over chainList between l and r inclusive, with the middle element as pivot. It
	 * recurses on the left part and loops on the right part by moving l to i.
	 */
	private static void sort(int l, int r) {
		do {
			int i = l, j = r;
			MessageChain p = chainList.get((l + r) / 2);
			do {
				while (sortCompare(chainList.get(i), p) < 0)
					i++;
				while (sortCompare(chainList.get(j), p) > 0)
					j--;
				if (i <= j) {
					// set(i, x) returns the element that was at i, which then goes to j; this
					// swaps the two entries in one statement.
					chainList.set(j, chainList.set(i, chainList.get(j)));
					i++;
					j--;
				}
			} while (i <= j);
			if (l < j)
				sort(l, j);
			l = i;
		} while (l < r);
	}

	/**
	 * Sorts by time in descending order: the later chain compares as smaller, e.g. 300 against 200
	 * gives -1, so the newest chain comes first.
	 */
	private static int sortCompare(MessageChain a, MessageChain b) {
		if (a.lastTimeSec > b.lastTimeSec) {
			return -1;
		}
		if (a.lastTimeSec < b.lastTimeSec) {
			return 1;
		}
		return 0;
	}

	// -----------------------------------------------------------------
	// Задержка перед таким сохранением
	// -----------------------------------------------------------------
	private static int lastDelaySaveWhat = 0;

	/**
	 * Saves only when the message's what matches the latest counter, so earlier delayed requests
	 * are ignored.
	 */
	private static Handler delaySaveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (lastDelaySaveWhat == msg.what) {
				saveMessages();
			}
		}
	};

	/**
	 * Example: calls at 0 s (what 1) and 2 s (what 2) post messages due at 5 s and 7 s; the first
	 * no longer matches the counter and is skipped, and only the second saves.
	 */
	private static void delaySave() {
		lastDelaySaveWhat++;
		delaySaveHandler.sendEmptyMessageDelayed(lastDelaySaveWhat, 5000);
	}

	// -----------------------------------------------------------------
	// Мини-класс
	// -----------------------------------------------------------------

	public static class MessageChain {
		public String opponent;
		public boolean hasNew;
		public int count;
		public String lastText;
		public String lastTimeStr;
		public long lastTimeSec;

		@Override
		public String toString() {
			// Example: opponent A with count 2 shows as "A (2)"; a single message shows just "A".
			return opponent + (count > 1 ? " (" + count + ")" : "");
		}
	}

	public static class PersonalMessage {
		public boolean incoming;
		public boolean delivered;
		public String text;
		public String time;
		/**
		 * ltime holds the raw seconds value, while time holds the same moment as formatted text.
		 */
		public long ltime;
		public boolean del;
	}

	public static class OneDrvMessage {
		public String opponent;
		public boolean incoming;
		public boolean delivered;
		public String text;
		public long timeSec;
	}

	/**
	 * Senders with unread incoming messages; addIncomingMessage adds them and
	 * removeUnreadedMessages clears them per opponent.
	 */
	private static ArrayList<String> newOpponents = new ArrayList<String>();

	/**
	 * If the incoming screen is registered it is refreshed; otherwise it is opened from the main
	 * activity when one exists, and if not the message simply stays queued.
	 */
	private static void showNewMessage(String sender, String text) {
		NewMessage m = new NewMessage();
		m.sender = sender;
		m.text = text;
		newMessages.add(m);
		if (incomingMessageAct != null) {
			updateIncomingMessageAct();
		} else {
			if (Core.getMainActivity() != null) {
				IncomingMessageAct.show(Core.getMainActivity());
			}
		}
	}

	/**
	 * Empties the popup queue; already marked unread senders in newOpponents are not affected.
	 */
	public static void dropNewMessages() {
		newMessages.clear();
	}

	public static class NewMessage {
		public String sender;
		public String text;
	}

}
