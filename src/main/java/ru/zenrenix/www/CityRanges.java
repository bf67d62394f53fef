/*
 * Keeps one process-wide list of city boundary polygons, plus a version number, in static fields
 * and saves them to app-private storage as XML passed through Utils.XorString. loadCities reads
 * "cities.dat". When that file is missing it falls back to a plain "cities.xml", saves the result
 * in the new format and deletes the old file. setCityRanges replaces the list and saves at once,
 * and pointInCity returns the first city whose polygon holds a coordinate. loadCities looks up tag
 * and attribute names from string resources, while saveCities writes literal names, so a saved
 * file reloads only if the two sets match.
 */
package ru.zenrenix.www;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class CityRanges {
	
	/**
	 * The same instance is handed out by getCityRanges and refilled in place, so callers holding
	 * it see later loads and can also change it.
	 */
	private static ArrayList<City> citiesList = new ArrayList<City>();
	/**
	 * Stays 0 until a version is set or parsed; a version attribute that fails to parse leaves the
	 * previous value.
	 */
	private static int version;
	
	public static ArrayList<City> getCityRanges(){
		return citiesList;
	}
	
	public static int getVersion(){
		return version;
	}
	
	/**
	 * A null list is ignored, and the version is kept too. The elements are copied into the
	 * existing list so earlier references stay valid. Example: a 3-city list with ver 5 leaves 3
	 * entries and version 5, written to cities.dat.
	 */
	public static void setCityRanges(ArrayList<City> list, int ver){
		if (list != null)
		{
			version = ver;
			citiesList.clear();
			
			for (int i = 0; i < list.size(); i++) {
				citiesList.add(list.get(i));
			}
			
			saveCities();
		}
	}
	
	/**
	 * Clearing comes first, so a missing or unreadable file leaves an empty list rather than the
	 * old one; the version is not reset.
	 */
	public static void loadCities(){
		if (citiesList != null)
			citiesList.clear();
		else
			citiesList = new ArrayList<City>();

		try {

			InputStream 	fis = null;
			boolean		isOldFile = false;

			// The new-format file wins; the legacy name is tried only when it does not exist.
			try {

				fis = Core.getMainContext().openFileInput("cities.dat");

			} catch (FileNotFoundException fe0) {

				try {

					fis = Core.getMainContext().openFileInput("cities.xml");
					isOldFile = true;

				} catch (FileNotFoundException fe1) {

					// With neither file present, fis stays null, nothing is parsed and the list
					// stays empty.
					Logger.error("loadCities: FileNotFoundException");
				}
			}

			if (fis != null) {

				DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = fact.newDocumentBuilder();
				Document doc = null;

				if (!isOldFile) {

					// saveCities writes the XML through this same call, so reading relies on a
					// second pass undoing the first. getBytes uses the platform default charset.
					String tariffContent = Utils.XorString(Utils.convertStreamToString(fis), "");
					InputStream is = new ByteArrayInputStream(tariffContent.getBytes());
					doc = builder.parse(is);

					is.close();

				} else {

					doc = builder.parse(fis, null);

				}

				if (doc != null) {
					try {
						Element root = doc.getDocumentElement();
						// A missing attribute gives an empty string, which parseInt rejects; the
						// exception is swallowed and the version keeps its old value.
						String ver = root.getAttribute(Core.getMainContext().getString(R.string.attr_version));
						if (ver != null)
							version = Integer.parseInt(ver);
					} catch (NumberFormatException e) {}

					// getElementsByTagName matches at any depth, in document order, and this order
					// becomes the list order that pointInCity searches.
					NodeList cityList = doc.getElementsByTagName(Core.getMainContext().getString(R.string.attr_city));
					for (int i = 0; i < cityList.getLength(); i++) {

						Element cityElem = (Element) cityList.item(i);
						City city = new City();

						try {
							// A missing or non-numeric id leaves the City's default id; the city
							// is still added.
							city.id = Integer.parseInt(cityElem.getAttribute(Core.getMainContext().getString(R.string.attr_id)));
						} catch (NumberFormatException e) {}

						city.name = cityElem.getAttribute(Core.getMainContext().getString(R.string.attr_name));

						NodeList pointList = cityElem.getElementsByTagName(Core.getMainContext().getString(R.string.attr_p));
						for (int j = 0; j < pointList.getLength(); j++) {

							Element pointElem = (Element) pointList.item(j);
							TMDriverClasses.MapPoint point = new TMDriverClasses.MapPoint();
							try {
								// If lon fails, lat is never parsed. If only lat fails, lon is
								// kept. Either way the point is still appended.
								point.lon = Float.parseFloat(pointElem.getAttribute(Core.getMainContext().getString(R.string.attr_lon)));
								point.lat = Float.parseFloat(pointElem.getAttribute(Core.getMainContext().getString(R.string.attr_lat)));
							} catch (NumberFormatException e) {}

							city.points.add(point);

						}

						citiesList.add(city);
					}
				}
				
				// Re-saving under cities.dat before deleting the legacy file makes the next load
				// take the new-format path. A parse error jumps to the catch first, so the old
				// file is kept.
				if (isOldFile) {
					saveCities();
					File oldFile = new File(Core.getMainContext().getFilesDir(), "cities.xml");
					if (oldFile.exists()) {
						boolean deleted = oldFile.delete();
						if (!deleted) {
							Logger.error("Could not delete file: cities.xml");
						}
					}
				}

				fis.close();
			}
		} catch (Exception e) {
			Logger.error("loadCities: "+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites the whole file from the in-memory list. Errors are only printed, so callers cannot
	 * tell that a save failed.
	 */
	private static void saveCities(){
		try {
			if (citiesList != null){
				OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("cities.dat", Context.MODE_PRIVATE));
				
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				sb.append("<citiesList version=\""+version+"\">");
				for (int i = 0; i < citiesList.size(); i++ ){
					City c = citiesList.get(i);
					// Only the name needs escaping; id, lon and lat are numbers.
					sb.append("<city id=\""+c.id+"\" name=\""+escapeXml(c.name)+"\">");
					for (int j = 0; j < citiesList.get(i).points.size(); j++){
						sb.append("<p lon=\""+citiesList.get(i).points.get(j).lon+"\" lat=\""+citiesList.get(i).points.get(j).lat+"\"/>");
					}
					sb.append("</city>");
				}
				sb.append("</citiesList>");
				
				out.write(Utils.XorString(sb.toString(), ""));
	
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// экранирование значения для XML-атрибута
	private static String escapeXml(String s){
		if (s == null)
			return null;
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
	
	/**
	 * Searches the list passed in, not the static one. The first polygon that holds the point
	 * wins, so overlapping cities resolve by list order. A null list is logged and gives null; an
	 * empty list gives null silently. Note the lat-then-lon argument order.
	 */
	public static City pointInCity(double lat,double lon, ArrayList<City> pCitiesList){
		if (pCitiesList != null){
			for (int i = 0; i < pCitiesList.size(); i++){
				if (Utils.isPointInPolygon(pCitiesList.get(i).points, lat, lon)){
					return pCitiesList.get(i);
				}
			}
		}else{
			Logger.error("pointInCity: City not found");
		}
		return null;
	}
	
	public static boolean hasCities(){
		// True only after a load or set that produced at least one city.
		return (citiesList.size() > 0);
	}
}
