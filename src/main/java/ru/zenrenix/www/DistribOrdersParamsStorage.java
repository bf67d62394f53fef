/*
 * Keeps the driver's order-distribution collections in one static list, tracks the selected one
 * through Preferences, saves the list as XML and reports the selection to the server through
 * Network. Index 0 is the off entry and index 1 the dispatcher (Auto) entry;
 * createDefaultDistribOrdersCollection keeps both in place. Later indexes hold user collections
 * and server-supplied Default-type collections. Changes go through setCurrentIndex, then save
 * writes the list to Distribs1.dat and sendCurrentDistribCollection pushes the in-use flags and
 * parameters. load first tries to migrate the legacy serialized Distribs.dat, otherwise parses the
 * XML file, and then sends the current selection.
 */
package ru.zenrenix.www;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.CityCountryOrderEnum;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribCollection;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribOrdersParam;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.DistribOrdersParamCollection;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc.UserDistribsOrdersParamsCollection;
import ru.zenrenix.www.misc.Enums.CollectionType;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.misc.TMDriverClasses.Zone;
import ru.zenrenix.www.ui.DistribOrdersParamsAct;
import ru.zenrenix.www.ui.DistribOrdersParamsListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class DistribOrdersParamsStorage {
	
	/**
	 * Public and mutable from outside; when false, getListItems hides index 0 and isCanSetDistrib
	 * depends only on allowedArray being non-empty.
	 */
	public static boolean canTurnOffDistrib = true; // возможность отключить распределение
	/**
	 * Stays null until setAllowedArray is called; a null or empty array makes
	 * isCanSetNotSystemDistrib false, which hides every collection above index 1 in getListItems.
	 */
	private static DistribOrdersParamsMisc.DistribOrdersParam[] allowedArray = null; // массив разрешенных пользовательских настроек
	
	public static final int AUTO_CALC_TIME = -1; // время "Рассчитывать автоматически
	// пользовательские коллекции
	private static ArrayList<DistribOrdersParamsMisc.DistribCollection> distribOrdersParamsCollections = createDefaultDistribOrdersCollection(null);
	
	// нужно ли использовать время освобождения по умолчанию?
	private static Boolean isUseDefaultReleaseTime()
	{
		// True when distribution cannot be set at all, in which case getCurrentIndex returns 1, or
		// when the dispatcher entry at index 1 is selected; getDriverReleaseTime uses this to
		// decide whether the stored default release time applies.
		return !isCanSetDistrib() || getCurrentIndex() == 1; 
	}
	
	// установить разрешенные настройки распределения
	public static void setAllowedArray(DistribOrdersParamsMisc.DistribOrdersParam[] allowedArray) {
		// Copies into a fresh array so later writes to the caller's array slots do not change the
		// allowed list, then reloads the collections, which also resends the current selection.
		DistribOrdersParamsStorage.allowedArray = new DistribOrdersParamsMisc.DistribOrdersParam[allowedArray.length];
		System.arraycopy(allowedArray, 0, DistribOrdersParamsStorage.allowedArray, 0, allowedArray.length);
		DistribOrdersParamsStorage.load();
	}
	
	// можно ли устанавливать не системное распределение?
	public static boolean isCanSetNotSystemDistrib() {
		// An empty array counts the same as none.
		return allowedArray != null && allowedArray.length > 0;
	}
	
	// можно ли устанавливать не выключенное распределение?
	public static boolean isCanSetDistrib() {
		// When neither condition holds, getCurrentIndex ignores the stored index and returns 1.
		return canTurnOffDistrib || isCanSetNotSystemDistrib();
	}	
	
	
	/*
	 * Текущий индекс. Существует два варианта:
	 * 	Авто (отправляется false) - значит применяются настройки диспетчера
	 * 		(если на сервере нет настроек диспетчера, то применяются настройки водителя (используется в кастомных сборках))
	 * 	Ручной (отправляется true) - значит применяются настройки текущей коллекции 
	 **/
	public static int getCurrentIndex() {
		// проверка при первом запуске или смене водителя
		String login = Preferences.getString("loginDriverSetAutoDistrib", "");
		
		// A login different from the one recorded by setCurrentIndex resets the selection to the
		// dispatcher entry at index 1 and records the current login.
		if (!login.equals(Preferences.getLogin())) {
			setCurrentIndex(1);
		}
		
		// Falls back to 1 when distribution cannot be set, so the stored index is honoured only
		// while isCanSetDistrib holds.
		int index = 1;
		
		// берем из сохраненных настроек, если все в порядке
		if (isCanSetDistrib())
		{
			index = Preferences.getInt("indexDistribOrdersParams", 1);
			
			// Any index outside 0..size-1 is rewritten as 1 and saved back; with the two system
			// entries plus two user collections (size 4), a stored 5 becomes 1.
			if (index <= -1 || distribOrdersParamsCollections == null || index >= distribOrdersParamsCollections.size())
			{
				// если настроика неизвестная, установка "Авто"  
				Preferences.setValue("indexDistribOrdersParams", 1);
				index = 1;
			}
		}
		return index;
	}
	
	// установить индекс коллекции
	public static void setCurrentIndex(int indexDistribOrdersParams) {
		// защита от выхода за границы
		if (indexDistribOrdersParams <= 0 || indexDistribOrdersParams >= distribOrdersParamsCollections.size()) { 
			// Values of 0 or below and values past the end both turn into 0 (off); a valid index
			// of 1 or higher is stored and also remembered as the last choice for
			// onOffDistribOrders.
			indexDistribOrdersParams = 0;
		}
		else
		{
			// запоминаем последний выбранный индекс
			Preferences.setValue("lastIndexDistribOrdersParams", indexDistribOrdersParams);
		}
		
		// Recording the login here is what stops getCurrentIndex from resetting the index on its
		// next call.
		Preferences.setValue("loginDriverSetAutoDistrib", Preferences.getLogin());
		Preferences.setValue("indexDistribOrdersParams", indexDistribOrdersParams);
	}
	
	// последний выбранный индекс
	public static int getLastCurrentIndex() {
		// Returns 0 until a positive index has been stored through setCurrentIndex.
		return Preferences.getInt("lastIndexDistribOrdersParams", 0);
	}
	
	// используется ли пользовательская коллекция
	public static boolean isUseDistribOrdersParams() {
		int curIndex = getCurrentIndex();
		// True for any in-range selection except the off entry at index 0, including the
		// dispatcher entry at 1.
		return curIndex > 0 && distribOrdersParamsCollections != null && curIndex < distribOrdersParamsCollections.size();
	}
	
	// используются ли настройки диспетчера
	public static boolean isUseDefaultDistrib() {
		int curIndex = getCurrentIndex();
		// Index 1 is the dispatcher (Auto) entry.
		return curIndex == 1;
	}
	
	// используются ли настройки водителя
	public static boolean isUseDriverDistribOrdersParams() {
		int curIndex = getCurrentIndex();
		// Because && binds tighter than ||, index 0 on its own counts as driver settings, and
		// otherwise only indexes 2..size-1 do; index 1 (dispatcher) is the one in-range selection
		// that returns false.
		return (curIndex == 0 ) || (curIndex > 1) && distribOrdersParamsCollections != null && curIndex < distribOrdersParamsCollections.size();
	}
	
	// текущая коллекция
	public static DistribCollection getCurrentDistribOrdersParams() {
		// getCurrentIndex is evaluated up to three times, and each call reads Preferences and may
		// reset the stored index; null is returned when the index is out of range.
		return getCurrentIndex() >= 0 && getCurrentIndex() < distribOrdersParamsCollections.size() ? distribOrdersParamsCollections.get(getCurrentIndex()) : null;
	}
	
	// фильтруемые настройки
	public static DistribOrdersParam[] getDistribOrdersParamsAllowedList() {
		// Returns the stored array itself, so callers can change its slots; it is null until
		// setAllowedArray runs.
		return allowedArray;
	}
	
	// время освобождения водителя (в минутах)
	public static int getDriverReleaseTime() {
		int releaseTime = 0;
		
		if (isCanSetDistrib() && isUseDriverDistribOrdersParams()) {
			// The release time is kept inside the collection as a parameter whose type code is
			// Integer.MAX_VALUE - 1.
			int type = DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber();
			
			// Only the first value is read; an empty list gives 0, and 0 is also the fallback
			// passed to str2Int.
			ArrayList<String> values = getCurrentDistribOrdersParams().getDistribOrdersParams(type).values;
			releaseTime = values.isEmpty() ? 0 : Utils.str2Int(values.get(0), 0);
		} else {
			// Outside driver collections the time comes from the preference written by
			// setDriverReleaseTimeDefault, but only when isUseDefaultReleaseTime holds.
			releaseTime =  isUseDefaultReleaseTime() ? Preferences.getInt("defautDriverReleaseTime", 0) : 0;
		}		
		return releaseTime;
	}
	
	// сохранить время освобождения по умолчанию (в минутах)
	public static void setDriverReleaseTimeDefault(int driverReleaseTimeDefault) {
		Preferences.setValue("defautDriverReleaseTime", driverReleaseTimeDefault);
	}
	
	// найти коллекцию параметров заказов по номеру
	public static DistribCollection getDistribOrdersParams(int type) {
		// The parameter is a list index, not a parameter type code; anything outside 0..size-1
		// gives null.
		return (distribOrdersParamsCollections != null && type >= 0 && type < distribOrdersParamsCollections.size()) ? distribOrdersParamsCollections.get(type) : null;
	}
	
	// получить все параметры заказов
	public static ArrayList<DistribCollection> getDistribOrdersParamsCollections() {
		// Returns the live list, so changes made by callers affect what save writes and what
		// getCurrentIndex checks bounds against.
		return distribOrdersParamsCollections;
	}
	
	// количество пользовательских коллекций
	public static int getDistribOrdersParamsCollectionsCount() {
		return distribOrdersParamsCollections != null ? distribOrdersParamsCollections.size() : 0;
	}
	
	// версия системных настроек распределения, считанная при последнем запуске
	public static int getDefaultDistribCollectionsVersion() {
		// -1 is returned when no version has been stored yet.
		return Preferences.getInt("defaultDistribCollectionsVersion", -1);
	}
	
	// сохранить версию системных настроек распределения
	public static void setDefaultDistribCollectionsVersion(int version) {
		Preferences.setValue("defaultDistribCollectionsVersion", version);
	}
	
	// список коллекций распределения заказов для выбора
	public static ArrayList<ListItem> getListItems()
	{
		ArrayList<ListItem> result = new ArrayList<ListItem>();
		
		for (int i = 0; i < distribOrdersParamsCollections.size(); i++) {
			// Index 0 is listed only when turning off is allowed, index 1 always, and later
			// indexes only when allowedArray is non-empty; ids keep the real list index, so the
			// listed ids can start at 1 or stop there.
			if (i == 0 && canTurnOffDistrib || i == 1 || i > 1 && isCanSetNotSystemDistrib()) {
	    		ListItem listItem = new ListItem();
	    		listItem.id = i;
	    		// Marks the selected entry; getCurrentIndex is called again for each listed item.
	    		listItem.enabled = i == getCurrentIndex();
	    		listItem.name = distribOrdersParamsCollections.get(i).getName();
	    		// The highlighted flag, the description text and the tag all come from the
	    		// CollectionType decoded from systemType.
	    		CollectionType collectionType = CollectionType.value(distribOrdersParamsCollections.get(i).systemType);
	    		listItem.highlighted  = collectionType.isDefault();
	    		listItem.description = collectionType.toString();
	    		listItem.tag = collectionType;
	    		result.add(listItem);
			}
		}
		
		return result;
	}
	
	// добавить коллекции распределения заказов от сервера
	public static void setDefaultDistribCollections(ArrayList<DistribCollection> newDefaultDistribCollections, int version) {
		// Set only when the selected collection is an unchanged server Default collection, so a
		// same-named replacement can be reselected afterwards.
		String oldCurName = null;

		// Если редактировали настройки и выбрали распределение с сервера
		if (isUseDistribOrdersParams() && isUseDriverDistribOrdersParams()) {
			// The two checks above hold together only for indexes 2..size-1, so the off and
			// dispatcher entries never reach this branch.
			DistribCollection currentDistrib = getCurrentDistribOrdersParams();
			if (currentDistrib != null) {
				// если не изменена системная настройка
				if (currentDistrib.systemType == CollectionType.Default.getNumber()) {
					oldCurName = currentDistrib.getName();
				}
				// иначе настройка сохранена как пользовательская
				else {
					// настройка, с которой работаем сейчас
					int index = getCurrentIndex();
					// Example: list [off, Auto, Default A, Default B, user X] with X selected at
					// 4; two Default entries precede it, so the index becomes 2, which is where X
					// sits after the removal below.
					int count = 0;

					// считаем коллекции стандартных настроек
					for (int i = 0; i < index; i++) {
						if (distribOrdersParamsCollections.get(i).systemType == CollectionType.Default.getNumber()) {
							count++;
						}
					}

					// старые системные настройки присутствуют
					if (count > 0) {
						// сдвигаем индекс с учетом удаляемых системных коллекций
						setCurrentIndex(index - count);
					}
				}
			}
		}
			
		// Removes every Default-type entry; the i-- keeps the loop from skipping the element that
		// shifts into the freed slot.
		for (int i = 0; i < distribOrdersParamsCollections.size(); i++) {
			if (distribOrdersParamsCollections.get(i).systemType == CollectionType.Default.getNumber()) {
				distribOrdersParamsCollections.remove(i);
				i--;
			}
		}
			
		for (DistribOrdersParamsMisc.DistribCollection newItem : newDefaultDistribCollections) {
			// New server collections go after all kept collections, so user collection indexes are
			// stable once the shift above has been applied.
			distribOrdersParamsCollections.add(newItem);
		}
		
		// если имя коллекции совпадает с настройкой, которую изменил пользователь, установим ту, которую менял
		if (oldCurName != null && oldCurName.length() > 0) {
			// Starts from off, so if no Default collection with the old name arrives, distribution
			// ends up off; otherwise the first matching name is selected.
			setCurrentIndex(0);
			for (int i = 0; i < distribOrdersParamsCollections.size(); i++) {
				DistribCollection distrib = distribOrdersParamsCollections.get(i);
				if (distrib.systemType == CollectionType.Default.getNumber() && distrib.getName().equals(oldCurName)) {
					setCurrentIndex(i);
					break;
				}
			}
		}

		// The version, the file and the server are updated only after the list is final, so the
		// sent parameters match the saved list.
		setDefaultDistribCollectionsVersion(version);
		save();
		sendCurrentDistribCollection();
	}
	
	// Вкл-откл распределение заказов 
	public static void onOffDistribOrders() {
		// Any selection above 0 switches to off; from off it returns to the last chosen index when
		// user collections are allowed, else to the dispatcher entry 1. setCurrentIndex turns a
		// stale last index that is out of range into 0.
		setCurrentIndex( isUseDistribOrdersParams() ? 0 : (isCanSetNotSystemDistrib() ? getLastCurrentIndex() : 1));
		sendCurrentDistribCollection();
	}
	
	
	// пересоздание пользовательских настроек распределения, берем настройки из сохранения
	public static void reCreateDefaultDistribOrdersCollection() {
		// Passing the current list keeps its user entries and only renames or inserts the two
		// system entries at the front.
		distribOrdersParamsCollections = createDefaultDistribOrdersCollection(distribOrdersParamsCollections);
	}
	
	// создание коллекции с автоматическими настройками
	private static ArrayList<DistribCollection> createDefaultDistribOrdersCollection(ArrayList<DistribCollection> list) {
		if (list == null) {
			list = new ArrayList<DistribCollection>();
		}
		
		// Position 0 must hold the off entry: an existing system entry there is renamed to the
		// current localized string and forced to System type; otherwise a new one is inserted in
		// front, shifting everything down by one.
		if (list.size() > 0 && list.get(0).isSystem()) {
			list.get(0).setName(Core.getString(R.string.s_off));
			list.get(0).systemType = CollectionType.System.getNumber();
		}
		else {
			DistribCollection defaultDOPC = new DistribCollection(Core.getString(R.string.s_off), CollectionType.System.getNumber());
			list.add(0, defaultDOPC);
		}
		
		// The same check is then made for position 1 and the default entry, so a list of only user
		// collections gains two entries in front, moving user index 0 to 2.
		if (list.size() > 1 && list.get(1).isSystem()) {
			list.get(1).setName(Core.getString(R.string.s_default));
			list.get(1).systemType = CollectionType.System.getNumber();
		}
		else {
			DistribCollection defaultDOPC = new DistribCollection(Core.getString(R.string.s_default), CollectionType.System.getNumber());
			list.add(1, defaultDOPC);
		}
		
		return list;
	}
	
	// Показать форму настройки отдельной колекции распределения заказов
	public static void showDistribSettings(int type) {
		// Index 0 (off) has no settings form and is skipped; any error opening the screen is only
		// logged.
		if (type > 0) {
			try {
				DistribOrdersParamsAct.show(Core.getMainActivity(), type);
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}
	}
	
	// Показать форму работы с коллекциями распределения заказов
	public static void showDistribOrdersParamsCollections() {
		try {
			// Errors opening the screen are logged and not passed on.
			DistribOrdersParamsListAct.show(Core.getMainActivity());
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	// Добавить пользовательскую колекцию распределения заказов
	public static int addDistribOrdersParamsCollection() {
		// The new collection has an empty name and is appended after all others; the list is saved
		// at once and the new index is returned so the caller can open it.
		distribOrdersParamsCollections.add(new DistribCollection(""));
		save();
		return distribOrdersParamsCollections.size() - 1;
	}
	
	// Удалить пользовательскую колекцию распределения заказов
	public static void removeDistribOrdersCollection(int position) {
		
		// если удаляемый элемент - текущий, выключим распределение
		if (position == getCurrentIndex())
		{
			// Removing the selected collection switches distribution off before the list shrinks.
			setCurrentIndex(0);
		}
		// если удаляемый элемент стоит перед текущим, текущий сдвигается на его место
		else if (position < getCurrentIndex())
		{
			// Example: with index 4 selected, removing index 2 moves the selection to 3, which is
			// where the same collection sits after the removal.
			setCurrentIndex(getCurrentIndex() - 1);
		}
		
		// Indexes are adjusted before removing because setCurrentIndex checks against the list
		// size at that moment.
		distribOrdersParamsCollections.remove(position);
		save();
	}
	
	
	/**
	 * Sends two flags and then a parameter list; the first flag is true only for selections above
	 * 0 while distribution can be set, the second for driver collections.
	 */
	public static void sendCurrentDistribCollection() {
		// отправить на сервер факт использования распределения
		Network.getInstance().sendUseDistribOrdersParams(isCanSetDistrib() && isUseDistribOrdersParams(), isUseDriverDistribOrdersParams());
		
		// определяем, что сейчас надо отправить
		if (isCanSetDistrib() && isUseDistribOrdersParams() || isUseDriverDistribOrdersParams()) {
			// Because && binds tighter than ||, driver selections send their list whatever
			// isCanSetDistrib returns, while the dispatcher entry sends it only while distribution
			// can be set.
			DistribCollection distribCollection = getCurrentDistribOrdersParams();
			// A null collection is sent as an empty list rather than skipped.
			Network.getInstance().sendDistribOrdersParams(distribCollection != null ?  distribCollection.getList() : new ArrayList<DistribOrdersParam>());
		}
		else {
			// иначе отправляем пустой список. 
			Network.getInstance().sendDistribOrdersParams(new ArrayList<DistribOrdersParam>());
		}
	}
	
	/**
	 * Migrates the legacy serialized Distribs.dat: returns true only after the old file was read,
	 * converted, deleted and rewritten as XML; a missing file returns false silently, and any
	 * other failure is logged, returns false and leaves the old file in place.
	 */
	public static boolean oldLoad() {
		try {
			
			ObjectInputStream inputStream = new ObjectInputStream(Core.getApplication().openFileInput("Distribs.dat")); 
			
			try {
				UserDistribsOrdersParamsCollection savedDistribOrdersParams = (UserDistribsOrdersParamsCollection) inputStream.readObject();
				ArrayList<DistribCollection> list = new ArrayList<DistribCollection>();
				for (DistribOrdersParamCollection item :  savedDistribOrdersParams.list) {
					DistribCollection dc = new DistribCollection(item.getName());
					// Copies the item list into a new ArrayList rather than keeping the
					// deserialized one.
					dc.list = new ArrayList<DistribOrdersParamsMisc.DistribOrdersParam>(item.list);
					list.add(dc);
				}
				
				// Replaces the whole in-memory list, with the off and default entries ensured at
				// the front.
				distribOrdersParamsCollections = createDefaultDistribOrdersCollection(list);

			} finally {
				inputStream.close();
			}
			// сохраняем в новом формате
			Core.getApplication().deleteFile("Distribs.dat");
			// The old file is deleted only after the stream is closed and conversion succeeded;
			// save then writes the list in the XML format that load reads next time.
			save();
			return true;
		} catch (FileNotFoundException e) {
			
		} catch (Exception ex) 	{
			Logger.error(ex);
		}
		return false;
	}
	
	/**
	 * Существует два варианта:
	 * 	Авто (отправляется false) - значит применяются настройки диспетчера
	 * 		(если на сервере нет настроек диспетчера, то применяются настройки водителя (используется в кастомных сборках))
	 * 	Ручной (отправляется true) - значит применяются настройки текущей коллекции 
	 **/
	public static void load() {
		// The XML file is read only when no legacy migration took place.
		if (!oldLoad()) {
			try {
				InputStream stream;
				try {
					// A missing file returns early, so nothing is sent to the server in that case.
					stream = Core.getApplication().openFileInput("Distribs1.dat");
				} catch (FileNotFoundException fnfe) {
					// сохраненных настроек нет
					return;
				}
					
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					try {
						// запрет DOCTYPE, чтобы не разбирать внешние сущности
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException pce) {
						// парсер не поддерживает эту настройку
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc;
					try {
						String string = Utils.convertStreamToString(stream);
						string = Utils.XorString(string, "");
						ByteArrayInputStream bis = new ByteArrayInputStream(string.getBytes());
						try {
							// bis and then stream are closed in finally blocks whether or not
							// parsing throws; a parse error then lands in the catch below and
							// leaves the in-memory list unchanged.
							doc = db.parse(bis);	
						} 
						finally {
							bis.close();
						}
					} finally {
						stream.close();
					}
					
					if (doc != null) {
						// Every distrib element under the root is read in document order, which
						// becomes the list order and so the index order.
						NodeList distribsXml = doc.getDocumentElement().getElementsByTagName("distrib");
						ArrayList<DistribCollection> collections = new ArrayList<DistribCollection>();
						
						for (int i = 0; i < distribsXml.getLength(); i++) {
							Element distribXml = (Element) distribsXml.item(i);
							String name = distribXml.getAttribute("name");
							
							DistribCollection collection = new DistribCollection(name);
							// A missing or non-numeric systemType becomes 0, the fallback passed
							// to str2Int.
							collection.systemType = Utils.str2Int(distribXml.getAttribute("systemType"), 0);
							
							// getElementsByTagName searches all descendants, so items are taken
							// from anywhere inside this distrib element.
							NodeList itemsXml = distribXml.getElementsByTagName("item");
							
			                for (int j = 0; j < itemsXml.getLength(); j++) {
			                	Element itemXml = (Element) itemsXml.item(j);
			                	
			                	boolean use = Boolean.parseBoolean(itemXml.getAttribute("use"));
			                	// type is the DistribOrdersParamsEnum number of the parameter; use
			                	// is false when the attribute is absent, since
			                	// Boolean.parseBoolean returns true only for the text true.
			                	int type = Utils.str2Int(itemXml.getAttribute("type"), 0);
	
			                	ArrayList<String> values = new ArrayList<String>();
			                	
			                	NodeList valuesXml = itemXml.getElementsByTagName("value");			                	
			    			    for (int k = 0; k < valuesXml.getLength(); k++) {
			    			    	Element valueXml = (Element) valuesXml.item(k);
			    			    	String value = valueXml.getAttribute("v");
			    			    	values.add(value);
			    			    }
	
				                // Each item overwrites the use flag and values of that type's
				                // parameter in the new collection, so for a repeated type the last
				                // item wins.
				                collection.getDistribOrdersParams(type).use = use;
				                collection.getDistribOrdersParams(type).values = new ArrayList<String>(values);
			                }
							
							collections.add(collection);
						}
						
						// Only a successful parse replaces the in-memory list, and the two system
						// entries are then ensured at positions 0 and 1.
						distribOrdersParamsCollections = createDefaultDistribOrdersCollection(collections);
					}
				} 
				catch (Exception ex) {
					Logger.error(ex);
				}
		
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}	
			
		// если есть сохраненные параметры, вызываем отправку настроек распределения заказов
		if (DistribOrdersParamsStorage.getCurrentIndex() >= 0) {
			// отправить настройки распределения, используемые сейчас
			sendCurrentDistribCollection();
		} 
		
	}

	/**
	 * Writes every collection as hand-built XML to Distribs1.dat; errors are logged, not thrown,
	 * and names and values pass through Utils.textToXml before going into attributes.
	 */
	public static void save() {
		try {
			StringBuilder sb = new StringBuilder();
			// load reads distrib elements below whatever root it finds, so the root tag name
			// itself is never checked.
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><distirbs>");
			
			for (DistribCollection col : distribOrdersParamsCollections) {
				sb.append ("<distrib name=\"").append(Utils.textToXml(col.getName())).append("\"");
				sb.append (" systemType=\"").append(col.systemType).append("\"").append(" >");
				// System entries keep only their name and type; their parameters are not written.
				if (col.systemType != CollectionType.System.getNumber()) {
					for (DistribOrdersParam param : col.list) {
						// Parameters that are unused and have no values are dropped, so on load
						// those types keep whatever state a new collection starts with.
						if (param.use || param.values.size() > 0) {
							sb.append ("<item use=\"").append(param.use).append("\" ");
							sb.append ("type=\"").append(param.type).append("\"").append(" >");
							for (String value : param.values) {
								sb.append("<value v=\"").append(Utils.textToXml(value)).append("\" />");
							}
							sb.append ("</item>");
						}
					}
				}
				sb.append ("</distrib>");
			}
			sb.append ("</distirbs>");
			
			Utils.saveDatFile(Core.getApplication(), "Distribs1.dat", sb);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	/**
	 * Numeric codes of market order classes; getValuesForSettings uses them as item ids and
	 * matches them against stored values by their string form.
	 */
	public enum MarketOrderClassEnum {
		None(0),
		Economy(1),
		Comfort(2),
		Business(3);
		
		private int number;
		
		private MarketOrderClassEnum(int number){
			this.number = number;			
		}
		
		public int getNumber(){
			return number;
		}
		
		/**
		 * Linear search over the constants; an unknown number, for example 7, maps to None.
		 */
		public static MarketOrderClassEnum value(int type) {
			for (MarketOrderClassEnum moce : MarketOrderClassEnum.values()) {
				if(moce.number == type) return moce;
			}
			
			return MarketOrderClassEnum.None;
		}
		
		/**
		 * None shows as an empty string, and the other classes use localized labels.
		 */
		public String toString() {
			switch(value(number)) {
				case Economy:
					return Core.getString(R.string.distrib_market_order_class_economy);
				case Comfort:
					return Core.getString(R.string.distrib_market_order_class_comfort);
				case Business:
					return Core.getString(R.string.distrib_market_order_class_business);
				case None:
					return "";
				default:
					return super.toString();
			}
		}
	}
	
	// Список типов настроект распределения заказов
	public enum DistribOrdersParamsEnum {
		/**
		 * None is also what value() returns for unknown codes.
		 */
		None(0),
		MarketOrderClass(1),
		SourceAddressRadius(2),
		SourceTimeLimit(3),
		OECMarket(4),
		YandexMarket(5),
		CityCountryOrders(6),
		SourceParks(7),
		SourceZones(8),
		DestParks(9),
		DestZones(10),
		/**
		 * Set at 2147483646, well apart from codes 0..10; getDriverReleaseTime reads this
		 * parameter from the current collection.
		 */
		DefaultDriverReleaseTime(Integer.MAX_VALUE - 1),
		;
		
		private int number;
		
		private DistribOrdersParamsEnum(int number){
			this.number = number;
		}
		
		public int getNumber(){
			return number;
		}
		
		public static DistribOrdersParamsEnum value(int type) {
			for (DistribOrdersParamsEnum dope : DistribOrdersParamsEnum.values()) {
				if(dope.number == type) return dope;
			}
			
			return DistribOrdersParamsEnum.None;
		}
		
		public String toString() {
			switch(value(number)) {
				case MarketOrderClass:
					return Core.getString(R.string.distrib_market_class_order);
				case CityCountryOrders:
					// The label is the setting text followed by the city and country words, joined
					// by a comma and a space.
					return Core.getString(R.string.distrib_city_country_orders) +  Core.getString(R.string.order_str_in_city) + ", " + Core.getString(R.string.order_str_country);
				case SourceParks:
					return Core.getString(R.string.distrib_source_parks);
				case DestParks:
					return Core.getString(R.string.distrib_dest_parks);
				case DestZones:
					return Core.getString(R.string.distrib_dest_zones);
				case SourceZones:
					return Core.getString(R.string.distrib_source_zones);
				case OECMarket:
					return Core.getString(R.string.distrib_oec_market);
				case SourceAddressRadius:
					// Passes the metre-or-feet unit string as a format argument to the localized
					// text.
					return Core.getString(R.string.distrib_yandex_source_address_radius, Core.getStringMetrOrFeet());
				case SourceTimeLimit:
					return Core.getString(R.string.distrib_yandex_source_time_limit);
				case YandexMarket:
					return Core.getString(R.string.distrib_yandex_market);
				case DefaultDriverReleaseTime:
					return Core.getString(R.string.distrib_driver_release_time_defaut);
				default:
					// None falls through to here and shows its constant name, None, via
					// Enum.toString.
					return super.toString();
			}
		}
	}
	 
	// получение список значений для настройки распределения
	public static ArrayList<ListItem> getValuesForSettings(DistribOrdersParamsEnum type, ArrayList<String> defautValue) {
		// Builds checkable choices for one parameter type; defautValue holds the stored values as
		// strings, and an item is checked when the string form of its id is in that list, while
		// types without a case return an empty list.
		ArrayList<ListItem> valuesForList = new ArrayList<ListItem>();
		try {
			switch (type) {
			case MarketOrderClass:
				// фильтр класс авто
				valuesForList.add(new ListItem(MarketOrderClassEnum.Economy.getNumber(), Core.getString(R.string.distrib_market_order_class_economy), checkedValueInList(defautValue, MarketOrderClassEnum.Economy.getNumber())));
				valuesForList.add(new ListItem(MarketOrderClassEnum.Comfort.getNumber(), Core.getString(R.string.distrib_market_order_class_comfort), checkedValueInList(defautValue, MarketOrderClassEnum.Comfort.getNumber())));
				valuesForList.add(new ListItem(MarketOrderClassEnum.Business.getNumber(), Core.getString(R.string.distrib_market_order_class_business), checkedValueInList(defautValue, MarketOrderClassEnum.Business.getNumber())));
				break;
			case CityCountryOrders:
				valuesForList.add(new ListItem(CityCountryOrderEnum.City.getNumber(), CityCountryOrderEnum.City.toString(), checkedValueInList(defautValue, CityCountryOrderEnum.City.getNumber())));
				valuesForList.add(new ListItem(CityCountryOrderEnum.Country.getNumber(), CityCountryOrderEnum.Country.toString(), checkedValueInList(defautValue, CityCountryOrderEnum.Country.getNumber())));
				break;
			case SourceParks:
			case DestParks:
				// Without a parking list nothing is added, not even the no-parks entry.
				if (Core.getParkingList() != null) {
					boolean check;
					// Id 0 is the no-parks choice and is checked when "0" is stored.
					valuesForList.add(new ListItem(0, Core.getString(R.string.s_no_parks), defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(0)) > -1));
					List<ParkingItem> infoList = Core.getParkingList();
					for (int i = 0; i < infoList.size(); i++) {
						check = defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(infoList.get(i).id)) > -1;
						valuesForList.add(new ListItem(infoList.get(i).id, infoList.get(i).name, check));
					}
				}
				break;
			case DestZones:
			case SourceZones:
				// Each link in the chain is null-checked; when any of them is missing the list
				// stays empty.
				if (Core.getTMService() != null && Core.getTMService().getZonesStorage() != null && Core.getTMService().getZonesStorage().getZones() != null) {
					boolean check = false;
					valuesForList.add(new ListItem(0, Core.getString(R.string.s_no_zone), defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(0)) > -1));
					ArrayList<Zone> infoList = Core.getTMService().getZonesStorage().getZones();
					for (int i = 0; i < infoList.size(); i++) {
						check = defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(infoList.get(i).id)) > -1;
						valuesForList.add(new ListItem(infoList.get(i).id, infoList.get(i).name, check));
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Errors are logged and the items built so far are returned.
			Logger.error(e);
		}
		return valuesForList;
	}
	
	// отмечено ли значение в списке распределения
	private static boolean checkedValueInList(ArrayList<String> defautValue, int type) {
		// Matching is exact string equality against String.valueOf, so a stored "02" does not
		// check code 2.
		return defautValue != null && !defautValue.isEmpty() && defautValue.indexOf(String.valueOf(type)) > -1;
	}
	
	
}
