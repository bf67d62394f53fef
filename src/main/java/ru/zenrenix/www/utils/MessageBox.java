package ru.zenrenix.www.utils;

import java.util.ArrayList;

/**
 * Cache of sent messages that the server has not confirmed yet. Each message is kept as a copy
 * with the id it was sent under, so it can be sent again after a reconnect and dropped when the
 * server confirms that id.
 */
public class MessageBox {

	public static class CacheMessage {
		public byte[] body;
		public int id;
	}

	/**
	 * Kept in sending order; every method is synchronized, so the list is only touched under this
	 * object's lock.
	 */
	private final ArrayList<CacheMessage> messages = new ArrayList<CacheMessage>();

	/**
	 * Stores a copy of the first len bytes of buf, since the caller reuses its buffer.
	 */
	public synchronized void push(byte[] buf, int id, int len) {
		CacheMessage cmsg = new CacheMessage();
		cmsg.body = new byte[len];
		// len must not exceed buf.length, or arraycopy throws.
		System.arraycopy(buf, 0, cmsg.body, 0, len);
		cmsg.id = id;
		messages.add(cmsg);
	}

	public synchronized boolean isEmpty() {
		return messages.isEmpty();
	}

	public synchronized int getSize() {
		return messages.size();
	}

	/**
	 * Returns the message at index in sending order; the message stays in the cache.
	 */
	public synchronized CacheMessage get(int index) {
		return messages.get(index);
	}

	/**
	 * Drops every cached message sent under id.
	 */
	public synchronized void removeMsg(int id) {
		// Walks backwards so a removal does not shift the indexes still to visit; several messages
		// can share an id.
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).id == id)
				messages.remove(i);
		}
	}
}
