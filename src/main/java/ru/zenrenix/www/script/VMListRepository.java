package ru.zenrenix.www.script;

import java.util.ArrayList;
import java.util.HashMap;

import ru.zenrenix.www.utils.Utils;

/**
 * The named lists of the tariff script, kept in a file so that a restored trip finds them again.
 */
public class VMListRepository {
	private static final String FILE_NAME = "VMLists.dat";

	private HashMap<String, ArrayList<String>> lists = new HashMap<String, ArrayList<String>>();

	/**
	 * Clears the lists in memory only; the file changes on the next save.
	 */
	public void clearAllLists() {
		lists.clear();
	}

	public void save() {
		// Writes the whole map, replacing what the file held.
		Utils.saveFileBySerializable(FILE_NAME, lists);
	}

	@SuppressWarnings("unchecked")
	public void load() {
		Object saved = Utils.loadFileBySerializable(FILE_NAME);
		// A missing or unreadable file, or any object that is not a HashMap, gives empty lists.
		// The entry types inside the map are not checked.
		lists = saved instanceof HashMap ? (HashMap<String, ArrayList<String>>) saved : new HashMap<String, ArrayList<String>>();
	}
}
