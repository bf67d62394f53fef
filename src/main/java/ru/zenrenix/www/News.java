/*
 * Keeps the news list in static fields, mirrors it to the private file news.xml as XML attributes,
 * and loads that file lazily the first time the list is needed, guarded by the loaded flag.
 * setNewsList reconciles the stored list with a full incoming list. setNewsItem inserts or
 * replaces one item, re-sorts by change time and opens it. Every change rewrites the whole file
 * through save and then calls update on the list screen registered with setNewsListActivity, if
 * one is set.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class News {
	
	public static class NewsItem {
		public int id = -1;
		public int version = -1;
		public boolean isNew = true;
		public String header = "";
		public String body = "";
		public long createTimeSec = 0;
		public long changeTimeSec = 0;
	}

	private static NewsListAct newsListActivity;
	/**
	 * List-wide version, written as the root version attribute of news.xml. setNewsList replaces
	 * it with the caller's value, and getVersion can read it from the file without parsing the
	 * items.
	 */
	private static int version = -1;
	private static boolean versionLoaded = false;
	private static ArrayList<NewsItem> fullNewsArray = new ArrayList<NewsItem>();
	private static boolean loaded = false;
	
	public static void setNewsList(ArrayList<NewsItem> in_newsArray, int version) {
		try {
			if (fullNewsArray == null) fullNewsArray = new ArrayList<NewsItem>();
			// The stored list must be read before merging. Otherwise every incoming item would
			// count as added, and save would overwrite the stored isNew flags with the incoming
			// ones.
			if (!loaded) load();
			News.version = version;
			boolean added = false;
			// First pass drops stored items whose id is absent from the incoming list. i advances
			// only when nothing was removed, because remove shifts the next item into slot i.
			// Example: stored ids 1, 2, 3 with incoming 2, 3, 4 removes 1 and leaves 2, 3.
			for (int i = 0; i < fullNewsArray.size();) {
				boolean find = false;
				for (int j = 0; j < in_newsArray.size(); j++) {
					if (in_newsArray.get(j).id == fullNewsArray.get(i).id) {
						find = true;
						break;
					}
				}
				if (!find) {
					fullNewsArray.remove(i);
					continue;
				}
				i++;
			}
			// Second pass handles each incoming id. A matching id with the same version keeps the
			// stored object and its isNew flag, a different version replaces it with the incoming
			// object, and an unknown id is appended. Continuing the example with 3 arriving at a
			// higher version: 2 stays, 3 is replaced, 4 is appended, and added becomes true. The
			// merged list is not sorted here.
			for (int i = 0; i < in_newsArray.size(); i++) {
				boolean find = false;
				for (int j = 0; j < fullNewsArray.size(); j++) {
					if (fullNewsArray.get(j).id == in_newsArray.get(i).id) {
						find = true;
						if (fullNewsArray.get(j).version == in_newsArray.get(i).version) break;
						fullNewsArray.set(j, in_newsArray.get(i));
						added = true;
						break;
					}
				}
				if (!find) {
					added = true;
					fullNewsArray.add(in_newsArray.get(i));
				}
			}
			save();
			if (newsListActivity != null) newsListActivity.update();
			// sayCheckNews runs only when something was replaced or appended, not when items were
			// only removed.
			if (added) Core.getInstance().sayCheckNews();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	public static ArrayList<NewsItem> getNewsList() {
		if (!loaded) load();
		return fullNewsArray;
	}
	
	public static int getVersion() {
		if (!versionLoaded) loadOnlyVersion();
		return version;
	}

	private static void save() {
		try {
			// Builds the whole document in memory. Header and body go through Utils.textToXml
			// before being placed in attributes, and the other fields are written as their plain
			// string form.
			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			xml.append("<newsList version=\"" + version + "\">");
			for (int i = 0; i < fullNewsArray.size(); i++) {
				NewsItem n = fullNewsArray.get(i);
				xml.append("<news id=\"" + n.id + "\" version=\"" + n.version 
						+ "\" changeTimeSec=\"" + n.changeTimeSec + "\" head=\"" + Utils.textToXml(n.header) 
						+ "\" body=\"" + Utils.textToXml(n.body) + "\" isNew=\"" + n.isNew + "\" />");
			}
			xml.append("</newsList>");
			// MODE_PRIVATE replaces any existing file, so each save is a full snapshot of
			// fullNewsArray.
			OutputStreamWriter out = new OutputStreamWriter(
					Core.getMainContext().openFileOutput("news.xml", Context.MODE_PRIVATE));
			out.write(xml.toString());
			out.close();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	private static void loadOnlyVersion() {
		// Parses the whole file but keeps only the root version attribute. A missing file leaves
		// version unchanged.
		InputStream fis = null;
		try {
			try {
				fis = Core.getMainContext().openFileInput("news.xml");
			} catch (FileNotFoundException ex) { }
			if (fis != null) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis, null);
				version = Utils.str2Int(doc.getDocumentElement().getAttribute("version"), -1);
				fis.close();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	private static void load() {
		// Cleared first so that a repeated load does not duplicate items; if the file is missing,
		// the list stays empty.
		fullNewsArray.clear();
		InputStream fis = null;
		try {
			try {
				fis = Core.getMainContext().openFileInput("news.xml");
			} catch (FileNotFoundException ex) { }
			if (fis != null) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis, null);
				try {
					version = Integer.parseInt(doc.getDocumentElement().getAttribute("version"));
				} catch (NumberFormatException ex) { }
				NodeList list = doc.getElementsByTagName("news");
				for (int i = 0; i < list.getLength(); i++) {
					Element elem = (Element)list.item(i);
					NewsItem item = new NewsItem();
					// Each numeric attribute is parsed on its own, so a missing or non-numeric one
					// only leaves that field at its NewsItem default, such as id -1. A missing
					// attribute reaches the parser as an empty string.
					try {
						item.id = Integer.parseInt(elem.getAttribute("id"));
					} catch (NumberFormatException ex) { }
					try {
						item.version = Integer.parseInt(elem.getAttribute("version"));
					} catch (NumberFormatException ex) { }
					try {
						item.changeTimeSec = Long.parseLong(elem.getAttribute("changeTimeSec"));
					} catch (NumberFormatException ex) { }
					item.header = elem.getAttribute("head");
					item.body = elem.getAttribute("body");
					try {
						// Boolean.parseBoolean yields true only for "true" in any letter case, so
						// an absent isNew attribute loads as false.
						item.isNew = Boolean.parseBoolean(elem.getAttribute("isNew"));
					} catch (Exception ex) { }
					fullNewsArray.add(item);
				}
				fis.close();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
		// Set even after a parse error, so a failed load is not retried and the list keeps
		// whatever items were read before the error.
		loaded = true;
	}
	
	//добавляет в список новость
	public static void setNewsItem(int id, int version, int createTime, int changeTime, String head, String body) {
		if (!loaded) load();
		boolean find = false;
		NewsItem ni = new NewsItem();
		ni.id = id;
		ni.version = version;
		ni.isNew = true;
		ni.createTimeSec = Utils.unixTime2LocalSec(createTime);
		ni.changeTimeSec = Utils.unixTime2LocalSec(changeTime);
		ni.header = head;
		ni.body = body;
		// An existing id is replaced in place. isNew is true for an unseen id or a changed version
		// and false otherwise. Example: stored id 5 at version 2 receiving version 2 again gives
		// false, while version 3 gives true.
		for (int i = 0; i < fullNewsArray.size(); i++) {
			if (fullNewsArray.get(i).id == id) {
				find = true;
				ni.isNew = (fullNewsArray.get(i).version != ni.version);
				fullNewsArray.set(i, ni);
				break;
			}
		}
		if (!find) fullNewsArray.add(ni);
		if (fullNewsArray.size() > 1) {
			sort(0, fullNewsArray.size() - 1);
		}
		save();
		if (newsListActivity != null) newsListActivity.update();
		// The item is opened even when it was already known and unchanged.
		showNews(ni);
	}
	
	// быстрая сортировка: сначала новости с более поздним временем изменения
	private static void sort(int begin, int end) {	
		// Hoare-style quicksort over the inclusive range begin..end, using the middle item as
		// pivot; the pivot stops both scans, so i and j stay inside the range. Trace for change
		// times [10, 30, 20]: pivot 30 swaps the first two to [30, 10, 20], then sort(1, 2) with
		// pivot 10 swaps to [30, 20, 10].
		int i = begin, j = end;
		NewsItem p = fullNewsArray.get((begin + end) / 2);
		
		do {
			while (sortCompare(fullNewsArray.get(i), p) < 0) i++;
			while (sortCompare(fullNewsArray.get(j), p) > 0) j--;
			
			if (i <= j) {
				NewsItem tmp = fullNewsArray.get(i);
				fullNewsArray.set(i, fullNewsArray.get(j));
				fullNewsArray.set(j, tmp);
				i++; j--;
			}
		}
		while (i <= j);
			
		if (begin < j) sort(begin, j);
		if (i < end) sort(i, end);
	}
	
	/**
	 * Reversed order: a later changeTimeSec compares as smaller, so it sorts first. Equal times
	 * return 0 and keep no fixed order.
	 */
	private static int sortCompare(NewsItem a, NewsItem b) {
		if (a.changeTimeSec > b.changeTimeSec) return -1;
		else return a.changeTimeSec < b.changeTimeSec ? 1 : 0; 
	}

	public static void showNewsList() {
		Core.getMainContext().startActivity(new Intent(Core.getMainContext(), NewsListAct.class));
	}
	
	public static void showNews(NewsItem ni) {
		if (ni != null) {
			Intent intent = new Intent(Core.getMainContext(), NewsAct.class);
			// REORDER_TO_FRONT brings an existing NewsAct instance forward instead of stacking a
			// new one; head and body travel as extras.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("head", ni.header);
			intent.putExtra("body", ni.body);
			Core.getMainContext().startActivity(intent);
		}
	}

	/**
	 * The registered screen receives update after every change; passing null stops the refreshes.
	 */
	public static void setNewsListActivity(NewsListAct a) {
		newsListActivity = a;
	}

	public static void setIsReaded(int id) {
		// Clears isNew on every item with this id, then saves and refreshes like the other
		// mutators.
		for (int i = 0; i < fullNewsArray.size(); i++) {
			if (fullNewsArray.get(i).id == id) fullNewsArray.get(i).isNew = false; 
		}
		save();
		if (newsListActivity != null) newsListActivity.update();
	}

}
