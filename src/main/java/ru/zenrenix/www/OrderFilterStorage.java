/*
 * Holds the filters the server allows, the user's named filter collections and the index of the
 * selected collection, where -1 means none is selected. Collections are serialized to the private
 * file OrderFilter.dat, and the index is kept in Preferences under orderFiltersCollectionIndex.
 * setAllowedOrderFilters stores the allowed array and then calls load, which restores both and,
 * when a collection is selected, sends its filters through Network. The add, remove, select and
 * sort methods change the collections and persist them, and the show methods open FilterAct or
 * FilterListAct.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TMDriverClasses.ListItem;
import ru.zenrenix.www.misc.TMDriverClasses.OrderFilter;
import ru.zenrenix.www.misc.TMDriverClasses.OrderFiltersCollection;
import ru.zenrenix.www.misc.TMDriverClasses.UserCollectionOrderFilters;
import ru.zenrenix.www.ui.FilterAct;
import ru.zenrenix.www.ui.FilterListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class OrderFilterStorage {

	private static int orderFiltersCollectionIndex = -1;
	private static OrderFilter[] allowedOrderFilters = null;
	private static ArrayList<OrderFiltersCollection> orderFiltersCollections = new ArrayList<OrderFiltersCollection>();

	/**
	 * Orders collections by name, ignoring case; sort() uses it.
	 */
	private static Comparator<OrderFiltersCollection> sortFilterComparator = new Comparator<OrderFiltersCollection> () {

		@Override
		public int compare(OrderFiltersCollection o1, OrderFiltersCollection o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	};

	/**
	 * Compares distance strings by their numeric value from Utils.str2Int, ascending. For example,
	 * "5" comes before "10", although "10" is smaller as plain text.
	 */
	private static Comparator<String> sortDistanceComparator = new Comparator<String> () {

		@Override
		public int compare(String o1, String o2) {
			int value2 = Utils.str2Int(o2, 0);
			int dist = 0;
			int value1 = Utils.str2Int(o1, 0);
			if (value1 < value2) {
				dist = -1;
			} else if (value1 > value2) {
				dist = 1;
			}
			return dist;
		}
	};

	// Устанавливаем допустимые фильтры.
	public static void setAllowedOrderFilters(OrderFilter[] list) {
		// Copies the references into a new array, so later changes to the caller's array do not
		// affect it, though the filter objects stay shared. load runs only after the copy exists,
		// since its send path checks allowedOrderFilters.
		allowedOrderFilters = new OrderFilter[list.length];
		for (int i = 0; i < list.length; i++) {
			allowedOrderFilters[i] = list[i];
		}
		load();
	}

	// Выбор текущего фильтра
	public static void setCollectionIndex(int index) {
		// Picking the selected index again clears the selection, and an index past the end is
		// clamped to the last one. Example with 3 collections and index 1 selected: 1 gives -1, 5
		// gives 2, 0 gives 0. Negative values below the size are stored as given, and an empty
		// list clamps to -1.
		if (orderFiltersCollectionIndex == index) {
			orderFiltersCollectionIndex = -1;
		} else if (index < orderFiltersCollections.size()) {
			orderFiltersCollectionIndex = index;
		} else {
			orderFiltersCollectionIndex = orderFiltersCollections.size() - 1;
		}
 
		// Сохранить индкекс текущей коллекции фильтров в базе
		Preferences.setValue("orderFiltersCollectionIndex", orderFiltersCollectionIndex);
	}

	public static int getOrderFiltersCollectionIndex() {
		return orderFiltersCollectionIndex;
	}

	public static boolean isExsistOrderFilters() {
		return allowedOrderFilters != null && allowedOrderFilters.length > 0;
	}

	public static boolean isOrderFiltersCollectionChecked() {
		// True only when the index points into the list. getCurrentOrderFilter uses the same
		// bounds and returns null otherwise.
		return orderFiltersCollectionIndex > -1 && orderFiltersCollections != null && orderFiltersCollectionIndex < orderFiltersCollections.size();
	}

	public static OrderFiltersCollection getCurrentOrderFilter() {
		return orderFiltersCollections != null && orderFiltersCollections.size() > 0 && orderFiltersCollectionIndex > -1 && (orderFiltersCollectionIndex < orderFiltersCollections.size()) ? orderFiltersCollections.get(orderFiltersCollectionIndex) : null;
	}

	public static ArrayList<OrderFiltersCollection> getOrderFiltersCollections() {
		return orderFiltersCollections;
	}

	public static OrderFilter[] getFiltersAllowedList() {
		return allowedOrderFilters;
	}

	public static void showOrderFilterSettings(int index) {
		try {
			Intent intent = new Intent(Core.getMainContext(), FilterAct.class);
			intent.putExtra("index", index);
			Core.getMainContext().startActivity(intent);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static void showOrderFiltersCollections() {
		try {
			Intent intent = new Intent(Core.getMainContext(), FilterListAct.class);
			Core.getMainContext().startActivity(intent);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static int addOrderFiltersCollection() {
		//создаём объект в глобальном списке коллекций фильтров заказов
		OrderFiltersCollection newOFColl = new OrderFiltersCollection("");
		// New collections start with an empty name and are saved at once. The returned index is
		// the new last position, and the selection is left unchanged.
		orderFiltersCollections.add(newOFColl);

		save();

		return orderFiltersCollections.size() - 1;
	}
	
	// Удаление коллекции фильтров
	public static void removeOrderFiltersCollection(){
		
		// Удалить текущий фильтр, если выбрана хотя бы одна коллекция фильтров
		if (isOrderFiltersCollectionChecked()) {
			// Removes the collection at the selected index. setCollectionIndex(-1) then always
			// ends at -1: an old index of -1 toggles to -1, and any other old index stores -1
			// because it is below the size.
			orderFiltersCollections.remove(orderFiltersCollectionIndex);
		}
		
		setCollectionIndex(-1);
		save();
	}

	// Проверка возможности использования фильтра
	public static boolean checkAvailability(OrderFilter pOrderFilter){
		// Needs setAllowedOrderFilters to have run, since the loop reads allowedOrderFilters
		// directly. Returns the use flag of the first equal allowed filter, or false when none
		// matches.
		boolean available = false;
		
		for(OrderFilter of : allowedOrderFilters) {
			if (of.equals(pOrderFilter)) {
				available = of.use;
				break;
			}
		}
		
		return available;
	}
	
	// Отправить фильтры на сервер
	public static void setUserOrderFiltersCollection() {
		// Without a selected collection or without allowed filters, an empty list is sent instead
		// of skipping the call.
		if (isOrderFiltersCollectionChecked() && isExsistOrderFilters()) {
			Network.getInstance().sendOrderFilters(getCurrentOrderFilter().filters);
		} else {
			Network.getInstance().sendOrderFilters(new ArrayList<OrderFilter>());
		}
	}

	//загрузка фильтров из файла
	public static void load() {
		// A missing file is caught inside, so the collections, the stored index and the send all
		// stay untouched. The stream is closed before the index is read and the current filters
		// are sent.
		try {
			try {
				ObjectInputStream obj_in = new ObjectInputStream(Core.getMainContext().openFileInput("OrderFilter.dat"));
				try {
					UserCollectionOrderFilters ucof = (UserCollectionOrderFilters)obj_in.readObject();
					// The deserialized list replaces the in-memory one entirely, including any
					// collection added before load.
					orderFiltersCollections = ucof.listFilters;
				} finally {
					if (obj_in != null) obj_in.close();
				}

				// Загрузить индкекс текущей коллекции фильтров из базы
				orderFiltersCollectionIndex = Preferences.getInt("orderFiltersCollectionIndex", -1);

				// Если какой-либо фильтр был выбран, то отправить его на сервер
				if (isOrderFiltersCollectionChecked()){
					setUserOrderFiltersCollection();
				}

			} catch (FileNotFoundException ex) { }
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	//сохранение фильтров
	public static void save() {
		// Wraps the list in UserCollectionOrderFilters and writes it with Java serialization;
		// MODE_PRIVATE replaces the old file each time.
		try {
			ObjectOutputStream obj_out = new ObjectOutputStream(Core.getMainContext().openFileOutput("OrderFilter.dat", Context.MODE_PRIVATE));
			try {
				UserCollectionOrderFilters ucof = new UserCollectionOrderFilters(orderFiltersCollections);
				obj_out.writeObject(ucof);
				obj_out.flush();
			} finally {
				if (obj_out != null) obj_out.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// Получаем список дескрипторов с указанием что выбрано
	public static ArrayList<ListItem> getValuesForSettings(Enums.OrderFiltersEnum type, ArrayList<String> defautValue){
		// Builds checkable items for zone or park filters: an entry with id 0 comes first, then
		// each zone or park. An item is checked when defautValue holds its id as a decimal string.
		// Example: defautValue ["0", "7"] checks the id 0 entry and the one with id 7. Other
		// filter types, or a missing source list, give an empty list.
		ArrayList<ListItem> valuesForList = new ArrayList<ListItem>();
		boolean checked = false;
		
		try {
			//формируем лист от Core
			switch (type) {
			// Список зон
			case SourceZones:
			case DestZones:
				if (Core.getTMService() != null && Core.getTMService().getZonesStorage() != null && Core.getTMService().getZonesStorage().getZones() != null) {
					checked = (defautValue != null && !defautValue.isEmpty() && (defautValue.indexOf(String.valueOf(0)) > -1));
					valuesForList.add(new ListItem(0, Core.getString(R.string.s_no_zone), checked));

					ArrayList<TMDriverClasses.Zone> zones = Core.getTMService().getZonesStorage().getZones();
					for (int i = 0; i < zones.size(); i++) {
						checked = (defautValue != null && !defautValue.isEmpty() && (defautValue.indexOf(String.valueOf(zones.get(i).id)) > -1));
						valuesForList.add(new ListItem(zones.get(i).id, zones.get(i).name, checked));
					}
				}
				break;
				// Список парков
			case SourceParks:
			case DestParks:
				if (Core.getParkingList() != null) {
					checked = (defautValue != null && !defautValue.isEmpty() && (defautValue.indexOf(String.valueOf(0)) > -1));
					valuesForList.add(new ListItem(0, Core.getString(R.string.s_no_parks), checked));

					List<ParkingItem> parks = Core.getParkingList();
					for (int i = 0; i < parks.size(); i++) {
						checked = (defautValue != null && !defautValue.isEmpty() && (defautValue.indexOf(String.valueOf(parks.get(i).id)) > -1));
						valuesForList.add(new ListItem(parks.get(i).id, parks.get(i).name, checked));
					}
				}
				break;
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		return valuesForList;
	}
	
	// Сортировка фильтров
	public static void sort() {
		// The selected collection is remembered by reference before sorting and found again by
		// identity afterwards, so the stored index follows it. Example: names b, A, c with b
		// selected at index 0 sort to A, b, c, and the index becomes 1.
		try {
			OrderFiltersCollection current = getCurrentOrderFilter();
			Collections.sort(orderFiltersCollections, sortFilterComparator);
			if (current != null) {
				for (int i = 0; i < orderFiltersCollections.size(); i++) {
					if (orderFiltersCollections.get(i) == current) {
						orderFiltersCollectionIndex = i;
						break;
					}
				}
				Preferences.setValue("orderFiltersCollectionIndex", orderFiltersCollectionIndex);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	// Сортировка списка расстояний
	public static ArrayList<String> sortDistance(ArrayList<String> inList){
		// Sorts the given list in place by ascending numeric value and returns that same object.
		// If the sort throws, the exception is logged and the list is returned as it stands.
		try {
			// Сортировка полученного списка
			Collections.sort(inList, sortDistanceComparator);
		} catch (Exception ex) {
			Logger.error(ex);
		}
			
		return inList;
	}
}
