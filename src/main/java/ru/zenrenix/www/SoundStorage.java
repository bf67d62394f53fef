package ru.zenrenix.www;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.utils.SaveFileAT;

/**
 * Sounds and sound play rules from the server. A sound is saved as the file "<id>.s" in the
 * application's files directory; the server names each sound with a hash, and a sound whose file
 * is missing or whose hash has changed is asked for again.
 */
public class SoundStorage {

	public static class Sound {
		public int id;
		public String hash;
	}

	public static class SoundPlayRule {
		public int id;
		public String name;
		public byte[] exec;
	}

	private static int versionSound = 0;
	private static int versionSoundPlayRule = 0;
	// sounds saved as files, with the hash they were sent with
	private static ArrayList<Sound> savedSounds = new ArrayList<Sound>();
	// sounds asked for and not saved yet
	private static ArrayList<Sound> requestedSounds = new ArrayList<Sound>();
	private static ArrayList<SoundPlayRule> soundPlayRules = new ArrayList<SoundPlayRule>();
	private static Handler handler;

	public static synchronized int getVersionSound() {
		return versionSound;
	}

	public static synchronized void setVersionSound(int version) {
		versionSound = version;
	}

	/**
	 * Compares the server's list with the saved sounds and asks the server for the ones that are
	 * missing or changed.
	 */
	public static synchronized void checkSoundsList(ArrayList<Sound> serverSounds) {
		ArrayList<Sound> needed = new ArrayList<Sound>();
		for (Sound s : serverSounds) {
			Sound saved = findSound(savedSounds, s.id);
			// A sound is needed when it is unknown, its hash differs, or its "<id>.s" file is
			// gone.
			if (saved == null || !saved.hash.equals(s.hash)
					|| !Core.getMainContext().getFileStreamPath(s.id + ".s").exists()) {
				// The requested list holds its own Sound objects, apart from the caller's list.
				Sound n = new Sound();
				n.id = s.id;
				n.hash = s.hash;
				needed.add(n);
			}
		}
		// The list is replaced, not merged, so a save for an id left out of the newest request is
		// ignored.
		requestedSounds = needed;
		if (!needed.isEmpty())
			Network.getInstance().sendReqSounds(needed);
	}

	/**
	 * Receives the results of SaveFileAT: a saved sound is counted as saved with the hash it was
	 * asked for with.
	 */
	public static synchronized Handler getHandler() {
		if (handler == null) {
			// Runs on the main thread; soundSaved takes the class lock, so it is ordered with
			// checkSoundsList from other threads.
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == SaveFileAT.FILE_SAVED)
						soundSaved(msg.arg1);
				}
			};
		}
		return handler;
	}

	/**
	 * Only an id still requested is recorded, and its new entry replaces the old one, so each id
	 * appears once in savedSounds.
	 */
	private static synchronized void soundSaved(int id) {
		Sound s = findSound(requestedSounds, id);
		if (s != null) {
			requestedSounds.remove(s);
			Sound old = findSound(savedSounds, id);
			if (old != null)
				savedSounds.remove(old);
			savedSounds.add(s);
		}
	}

	/**
	 * Not synchronized itself; every caller already holds the class lock.
	 */
	private static Sound findSound(ArrayList<Sound> list, int id) {
		for (Sound s : list) {
			if (s.id == id)
				return s;
		}
		return null;
	}

	/**
	 * The list is copied, since the caller fills the same list again with the next message.
	 */
	public static synchronized void setSoundPlayRuleList(int version, ArrayList<SoundPlayRule> list) {
		soundPlayRules = new ArrayList<SoundPlayRule>(list);
		versionSoundPlayRule = version;
	}

	public static synchronized int getVersionSoundPlayRule() {
		return versionSoundPlayRule;
	}

	public static synchronized SoundPlayRule getSoundPlayRuleById(int id) {
		for (SoundPlayRule rule : soundPlayRules) {
			if (rule.id == id)
				return rule;
		}
		return null;
	}
}
