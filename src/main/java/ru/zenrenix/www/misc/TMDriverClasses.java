package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Small data classes shared by the network layer, the storages and the screens. Those that are
 * written to files with object streams are Serializable.
 */
public class TMDriverClasses {

	/**
	 * Точка на карте
	 */
	public static class MapPoint implements Serializable {
		/**
		 * Coordinates are floats, as in RoutePoint.
		 */
		public float lat, lon;
	}

	/**
	 * A crew on a park: from the park info (id, name, online) or from the park queue (priority,
	 * state).
	 */
	public static class CarListItem {
		public int id;
		public String name;
		public boolean online;
		public int priority;
		public int state;

		/**
		 * The two constructors fill separate fields. The fields one of them does not set stay 0,
		 * null or false.
		 */
		public CarListItem(int id, String name, boolean online) {
			this.id = id;
			this.name = name;
			this.online = online;
		}

		public CarListItem(int priority, int state) {
			this.priority = priority;
			this.state = state;
		}
	}

	public static class ListItem {

		/**
		 * -1 means no id, and TariffButton's list items always carry -1.
		 */
		public int id = -1;
		public String name;
		// the item is checked (selected)
		public boolean enabled;
		public boolean highlighted;
		public String description;
		public Object tag;
		// value handed back to the caller when the item is picked
		public String codeReturn;

		public ListItem() {

		}

		public ListItem(int ID, String name) {
			this.id = ID;
			this.name = name;
		}

		public ListItem(int ID, String name, boolean enabled) {
			this(ID, name);
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			// Gives the name, which is null when the no-argument constructor was used.
			return name;
		}
	}

	/**
	 * Зона
	 *
	 */
	public static class Zone implements Serializable
	{
	    public int id;
	    public String name;
	    public float inCost;
	    public float outCost;
	    public float stopCost;
	    public ArrayList<MapPoint> coords = new ArrayList<MapPoint>();
	}

	/**
	 * Путь между зонами
	 *
	 */
	public static class ZonePath implements Serializable
	{
	    public int id;
	    public int fromZone;
	    public int toZone;
	    public float cost;
	    public int groupId;
	}

	/**
	 * Zones and zone paths with their versions, as stored in one file.
	 */
	public static class PreservingClassZones implements Serializable {
		/**
		 * Each version is kept next to its list, so the two lists can be updated separately.
		 */
		public int zonesVersion;
		public ArrayList<Zone> zones;
		public int zonePathsVersion;
		public ArrayList<ZonePath> zonePaths;

		public PreservingClassZones(int zonesVersion, ArrayList<Zone> zones, int zonePathsVersion, ArrayList<ZonePath> zonePaths) {
			this.zonesVersion = zonesVersion;
			this.zones = zones;
			this.zonePathsVersion = zonePathsVersion;
			this.zonePaths = zonePaths;
		}
	}

	/**
	 * A tariff: its script is exec.
	 */
	public static class Tariff implements Serializable {
		public int id;
		public String name;
		/**
		 * Held as raw bytes, exactly as stored in the file.
		 */
		public byte[] exec;
	}

	/**
	 * Tariffs with their version, as stored in one file.
	 */
	public static class PreservingClassTariffs implements Serializable {
		public int version;
		public ArrayList<Tariff> tariffsList;

		public PreservingClassTariffs(int version, ArrayList<Tariff> tariffsList) {
			this.version = version;
			this.tariffsList = tariffsList;
		}
	}

	/**
	 * An order parameter (service) with its extra sum and percent.
	 */
	public static class OrderParam {
		public int id;
		public String name;
		public float sum;
		public float percent;
	}

	/**
	 * One order filter. Filters are equal when their types are equal, so a user filter finds the
	 * server's filter of the same type.
	 */
	public static class OrderFilter implements Serializable {
		public Enums.OrderFiltersEnum type;
		public boolean use;
		public ArrayList<String> values = new ArrayList<String>();

		@Override
		public boolean equals(Object o) {
			// Only type is compared; use and values are ignored. So contains and indexOf find the
			// filter of that type whatever its values.
			return o instanceof OrderFilter && ((OrderFilter) o).type == type;
		}

		@Override
		public int hashCode() {
			// Consistent with equals: only type is hashed.
			return type == null ? 0 : type.hashCode();
		}
	}

	/**
	 * A named set of order filters made by the user.
	 */
	public static class OrderFiltersCollection implements Serializable {
		/**
		 * The collection's name shown to the user. It is changed only through setName.
		 */
		private String name;
		public ArrayList<OrderFilter> filters = new ArrayList<OrderFilter>();

		public OrderFiltersCollection(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * All order filter collections of the user, as stored in one file.
	 */
	public static class UserCollectionOrderFilters implements Serializable {
		public ArrayList<OrderFiltersCollection> listFilters;

		public UserCollectionOrderFilters(ArrayList<OrderFiltersCollection> listFilters) {
			this.listFilters = listFilters;
		}
	}

	/**
	 * A message template: from the server (System) or made by the user (User).
	 */
	public static class Template {
		public String text;
		public Enums.TemplateType type;

		public Template(String text, Enums.TemplateType type) {
			this.text = text;
			this.type = type;
		}
	}
}
