/*
 * Keeps the market list and its version in static state and mirrors both to the private file
 * Markets.dat as XML. setMarkets replaces the list and saves it at once, and loadMarkets reads the
 * file back into the same list. Lookups by market id scan the list in order. Tariff, zone and
 * zone-path lookups forward to TariffStorage and the TM service's zones storage.
 */
package ru.zenrenix.www;

import android.content.Context;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.Storage.Zone.Zones;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class MarketsStorage { 
	
	/**
	 * -1 means no version is known; setMarkets keeps the current version when it is passed -1.
	 */
	private static int version = -1; 
	private static ArrayList<Market> marketsList = new ArrayList<Market>();

	public static int getVersion() {
		return  version;
	}
	
	/**
	 * Copies the elements into the shared list, so later changes to the data list itself do not
	 * reach it; the file is rewritten on every call.
	 */
	public static void setMarkets(ArrayList<Market> data, int version){
		marketsList.clear();
		for (Market m : data) {
			marketsList.add(m);
		}
		if(version != -1)
			MarketsStorage.version = version; 
		saveMarket();
	}
	
	/**
	 * Returns the first market with this id, or null when none matches.
	 */
	public static Market getMarketById(int id){
		for (int i = 0; i < marketsList.size(); i++) 
			if(marketsList.get(i).id == id)
				return marketsList.get(i);
		return null; 
	}
	
	/**
	 * Returns the live shared list, so a caller's edits change the stored state until the next
	 * save or load.
	 */
	public ArrayList<Market> getMarkets(){
		return marketsList;
	}

	/**
	 * The market's tariff as stored, without the order's parameter values.
	 */
	public static MarketTariff getMarketTariff(int taxiMarketId, int marketTariffId){
		// Walks each taxi market's tariffs; returns null when tariffs are not loaded or no id pair
		// matches.
		ArrayList<TaxiMarketTariffs> list = TariffStorage.getMarketTariffs();
		if (list != null)
			for (TaxiMarketTariffs tmt : list)
				if (tmt.taxiMarketId == taxiMarketId)
					for (MarketTariff mt : tmt.marketTariffs)
						if (mt.id == marketTariffId)
							return mt;
		return null;
	}

	/**
	 * Zones of a market order: the server sends one set of zones (global ids), kept by the service.
	 */
	public static Zones getZonesByMarketId(int marketId){
		// Falls back to an empty Zones, never null, when the service or its zones storage is
		// absent.
		if (Core.getTMService() != null && Core.getTMService().getZonesStorage() != null)
			return Core.getTMService().getZonesStorage().getZones();
		return new Zones();
	}

	/**
	 * Zone paths of the group the market tariff names.
	 */
	public static ArrayList<TMDriverClasses.ZonePath> getZonesPathsById(int marketId, int groupId){
		// The result is an empty list, never null, when nothing matches or the service is absent;
		// marketId plays no part in the filter.
		ArrayList<TMDriverClasses.ZonePath> paths = new ArrayList<TMDriverClasses.ZonePath>();
		if (Core.getTMService() != null && Core.getTMService().getZonesStorage() != null)
			for (TMDriverClasses.ZonePath zp : Core.getTMService().getZonesStorage().getZonePaths())
				if (zp.groupId == groupId)
					paths.add(zp);
		return paths;
	}
	
	public static void loadMarkets() {
		
		if(marketsList == null)
			marketsList = new ArrayList<Market>();
		InputStream fis = null;
		
		// A missing file is only logged, which leaves fis null, so the list and the version stay
		// as they were.
		try {
			fis = Core.getMainContext().openFileInput("Markets.dat");
		} catch (FileNotFoundException e1) {
			Logger.error(e1.toString());
		}
		
		if (fis != null) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				String result = Utils.convertStreamToString(fis);
				// The text goes through the same Utils.XorString call that saveMarket applies
				// before writing.
				result = Utils.XorString(result, "");
				InputStream stream = new ByteArrayInputStream(result.getBytes());
				Document dom = db.parse(stream);
				stream.close();

				if (dom != null) {

					NodeList nodes = dom.getElementsByTagName("MarketsVersion");
					Element element;
					// A bad version value is logged, keeping the previous version, and the markets
					// are still read.
					if (nodes.getLength() > 0) {
						element = (org.w3c.dom.Element) nodes.item(0);
						try{
							version = Integer.parseInt(element.getAttribute("value"));
						}
						catch (NumberFormatException e) {
							Logger.error("loadMarketTariffs: NumberFormatException version" + e.toString());
							e.getStackTrace();
						}
					}
					
					nodes = dom.getElementsByTagName("Markets");
					if (nodes.getLength() > 0) {
						// The list is cleared only when a Markets element exists, so a file
						// without one keeps the current markets.
						marketsList.clear();
						element = (org.w3c.dom.Element) nodes.item(0);
						nodes = element.getElementsByTagName("Market");
						Market m;
						for (int i = 0; i < nodes.getLength(); i++) {
							element = (org.w3c.dom.Element) nodes.item(i);
							m = new Market();
							// A non-numeric id or type throws to the outer catch, leaving the list
							// with only the markets read so far.
							m.id = Integer.parseInt(element.getAttribute("id"));
							m.name = (element.getAttribute("name"));
							m.type = Integer.parseInt(element.getAttribute("type"));
							// Boolean.parseBoolean gives false for a missing or unrecognised
							// attribute.
							m.showCreatorTaxiName = Boolean.parseBoolean(element.getAttribute("showCreatorTaxiName"));
							m.canPutOrdersInQueue = Boolean.parseBoolean(element.getAttribute("canPutOrdersInQueue"));
							m.canConnectClientAndDriver = Boolean.parseBoolean(element.getAttribute("canConnectClientAndDriver"));
							marketsList.add(m);
						}
					}
				}
				if(fis != null)
					fis.close();
			} catch (Exception e) {
				Logger.error(e.toString());
				e.printStackTrace();
			} 
		}

	}

	/**
	 * Rebuilds the whole document from the list each time and replaces the earlier file contents.
	 */
	public static void saveMarket() {
		OutputStreamWriter streamWriter = null;
		try {
			StringBuilder writer = new StringBuilder();
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			writer.append("<TMDriverAndroid>");

			writer.append("<MarketsVersion value=\"" + version + "\"/>");

			writer.append("<Markets>");

			Market m;
			for (int i = 0; i < marketsList.size(); i++) {
				m = marketsList.get(i);
				// Only the name is escaped with textToXml; the other attributes are numbers or
				// booleans.
				writer.append("<Market id=\"" + m.id + "\" " + "name=\"" + Utils.textToXml(m.name) + "\" type=\"" + m.type + "\" " + "showCreatorTaxiName=\"" + m.showCreatorTaxiName  + "\" " + "canPutOrdersInQueue=\"" + m.canPutOrdersInQueue  + "\" " + "canConnectClientAndDriver=\"" + m.canConnectClientAndDriver + "\"/>");
			}
			writer.append("</Markets>");

			writer.append("</TMDriverAndroid>");

			// Errors while writing are logged and not rethrown, so callers of setMarkets are not
			// told when the save fails.
			streamWriter = new OutputStreamWriter(Core.getMainContext().openFileOutput("Markets.dat", Context.MODE_PRIVATE));
			streamWriter.write(Utils.XorString(writer.toString(), ""));

		} catch (Exception e) {
			Logger.error(e.toString());
			e.printStackTrace();
		} finally {
			try {
				if (streamWriter != null)
					streamWriter.close();
			} catch (Exception e) {
				Logger.error(e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Orders of an unknown market are not put in the queue.
	 */
	public static boolean isCanPutOrdersInQueueByMarketId(int id) {
		Market m = getMarketById(id);
		return m != null && m.canPutOrdersInQueue;
	}

	/**
	 * The market tariff of an order with the values of its parameters (TariffStorage keeps the
	 * markets' tariffs).
	 */
	public static MarketTariff parseMarketTariffParamsValues(int marketId, int marketTariffId, String marketTariffParams) {
		return TariffStorage.parseMarketTariffParamsValues(marketId, marketTariffId, marketTariffParams);
	}

	/**
	 * The server sends the zones paths groups as ids only (Network.recvZonePathsGroups), so a
	 * group is named by its id.
	 */
	public static String getZonesPathsGroupNameById(int marketId, int groupId) {
		// marketId is not read, and the result is the decimal id; for example, group 7 gives "7".
		return String.valueOf(groupId);
	}

	/**
	 * Plain data holder filled by loadMarkets or by callers of setMarkets; each field maps to one
	 * attribute of the Market element.
	 */
	public static class Market {
		public int id;
		public String name;
		public int type;
		public boolean showCreatorTaxiName;
		public boolean canPutOrdersInQueue; 
		public boolean canConnectClientAndDriver;
	}
}
