package ru.zenrenix.www.misc;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Ping statistics: the time each message was sent is kept until its answer arrives, and the delay
 * between the two is added to the totals.
 */
public class DelayCounter {

	private static class SentMsg {
		int id;
		long time;
	}

	// messages sent and not answered yet, oldest first
	private final ArrayList<SentMsg> sentList = new ArrayList<SentMsg>();
	private int totalCount = 0;
	private long totalDelay = 0;

	/**
	 * Duplicate ids are all kept, and each confirm takes the oldest of them.
	 */
	public synchronized void addMsg(int id) {
		SentMsg sm = new SentMsg();
		sm.id = id;
		// uptimeMillis does not jump when the wall clock is changed, so a measured delay is never
		// negative.
		sm.time = SystemClock.uptimeMillis();
		sentList.add(sm);
	}

	/**
	 * The answer belongs to the oldest unanswered message with this id; an answer with no such
	 * message is ignored.
	 */
	public synchronized void confirmMsg(int id) {
		for (int i = 0; i < sentList.size(); i++) {
			if (sentList.get(i).id == id) {
				// remove(i) returns the entry, so its send time is read and it leaves the list in
				// one step.
				totalDelay += SystemClock.uptimeMillis() - sentList.remove(i).time;
				totalCount++;
				return;
			}
		}
	}

	public synchronized int getTotalCount() {
		return totalCount;
	}

	/**
	 * Average delay in milliseconds, 0 while nothing has been measured.
	 */
	public synchronized int getTotalAVG() {
		// Integer division: e.g. 3 answers totalling 250 ms give 83.
		return totalCount > 0 ? (int) (totalDelay / totalCount) : 0;
	}

	/**
	 * Starts new totals; unanswered messages are still waited for.
	 */
	public synchronized void clearCounters() {
		totalCount = 0;
		totalDelay = 0;
	}

	/**
	 * Forgets the unanswered messages as well as the totals.
	 */
	public synchronized void clearList() {
		sentList.clear();
		clearCounters();
	}
}
