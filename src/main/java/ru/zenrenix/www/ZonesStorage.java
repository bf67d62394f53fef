/*
 * Holds zones, paths between zones and a separate version for each in static fields shared across
 * the process, and stores them in the private file Zones.dat. load reads the file through
 * Utils.XorString, parses it as XML and fills both lists and versions; save writes them back the
 * same way. The setters only replace fields in memory and do not save, so save must follow them
 * for the file to change. Lookups scan the lists in memory: getZoneById by id, getZonePathCost by
 * the from-to pair, and checkPointInZone by testing each zone's polygon with
 * Utils.isPointInPolygon.
 */
package ru.zenrenix.www;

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

import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Хранилище списка зон
 *
 */
public class ZonesStorage
{
    /**
     * Both versions start at -1 and change only through their setters or load; a missing or
     * unparsable version element leaves the old value.
     */
    private static int zonesVersion = -1;
    private static int zonePathsVersion = -1;
    /**
     * The getters return these live lists; load clears and refills them in place, while setZones
     * and setZonePaths swap in the caller's objects without copying.
     */
    private static ArrayList<Zone> zones = new ArrayList<Zone>();
    private static ArrayList<ZonePath> zonePaths = new ArrayList<ZonePath>();

    /**
     * Получить версию зон.
     *
     * @return Версия зон.
     */
    public static int getZonesVersion()
    {
        return zonesVersion;
    }

    /**
     * Установить версию зон.
     *
     * @param pVersion Версия зон.
     */
    public static void setZonesVersion(int pVersion)
    {
        // Changes memory only; Zones.dat reflects it after the next save.
        zonesVersion = pVersion;
    }

    /**
     * Получить версию путей зон.
     *
     * @return Версия путей зон.
     */
    public static int getZonePathsVersion()
    {
        return zonePathsVersion;
    }

    /**
     * Установить версию путей зон.
     *
     * @param pVersion Версия путей зон.
     */
    public static void setZonePathsVersion(int pVersion)
    {
        zonePathsVersion = pVersion;
    }

    /**
     * Получить список зон.
     *
     * @return Список зон.
     */
    public static ArrayList<Zone> getZones()
    {
        return zones;
    }

    /**
     * Установить список зон.
     *
     * @param pZones Список зон.
     */
    public static void setZones(ArrayList<Zone> pZones)
    {
        // Takes the caller's list as is; a null list makes the lookups return null and save skip
        // writing.
        zones = pZones;
    }

    /**
     * Получить список путей зон.
     *
     * @return Список путей зон.
     */
    public static ArrayList<ZonePath> getZonePaths()
    {
        return zonePaths;
    }

    /**
     * Установить список путей зон.
     *
     * @param pZonePaths Список путей зон.
     */
    public static void setZonePaths(ArrayList<ZonePath> pZonePaths)
    {
        zonePaths = pZonePaths;
    }

    /**
     * Получить зону по его идентификатору.
     *
     * @param id Идентификатор зоны.
     * @return Зона с указанным идентификатором зоны, либо null, если не найден.
     */
    public static Zone getZoneById(int id) {
        // Returns the first zone whose id matches, or null when none matches or the list is null;
        // with repeated ids later zones are never returned.
        if (zones != null) {
            for (int i = 0; i < zones.size(); i++) {
                if (zones.get(i).id == id) {
                    return zones.get(i);
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Получить стоимость пути между двумя зонами.
     *
     * @param fromZone Откуда.
     * @param toZone   Куда.
     * @return Стоимость пути между двумя зонами.
     */
    public static float getZonePathCost(int fromZone, int toZone) {
        // Direction matters: a path stored from 1 to 2 is not found for fromZone 2 and toZone 1.
        // The result is 0 both when no path matches and when the matching path costs 0, so callers
        // cannot tell these apart.
        float cost = 0;
        if (zones != null) {
            for (int i = 0; i < zonePaths.size(); i++) {
                ZonePath zp = zonePaths.get(i);
                if ((zp.fromZone == fromZone) && (zp.toZone == toZone)) {
                    cost = zp.cost;
                    break;
                }
            }
        }
        return cost;
    }

    /**
     * Проверить находится ли точка в зоне.
     *
     * @param lat Широта.
     * @param lon Долгота.
     * @return Зона, в которой находится точка в случае, если какая-либо найдена, иначе - null.
     */
    public static Zone checkPointInZone(Double lat, Double lon) {
        // Zones are tested in list order and the first whose polygon contains the point is
        // returned, so where zones overlap the earlier one wins; null means no zone contains the
        // point.
        if (zones != null) {
            for (int i = 0; i < zones.size(); i++) {
                Zone z = zones.get(i);
                if (Utils.isPointInPolygon(z.coords, lat, lon)) {
                    return z;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Загрузить список зон
     */
    public static void load()
    {
        // The zone list is emptied before the file is opened, so a missing or unreadable file
        // leaves no zones, while the path list is only cleared once a ZonePaths element is found.
        if (zones == null)
            zones = new ArrayList<Zone>();
        else
            zones.clear();

        InputStream streamReader = null;
        try {
            // A missing file is logged and leaves streamReader null, so nothing is read and the
            // versions and paths keep their old values.
            streamReader = Core.getMainContext().openFileInput("Zones.dat");
        }
        catch (FileNotFoundException ex) {
            Logger.error("loadZones: FileNotFoundException " + ex.toString());
        }

        if (streamReader != null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The text is only XML after this Utils.XorString call, which mirrors the one in
                // save.
                String content = Utils.XorString(Utils.convertStreamToString(streamReader), "");
                InputStream is = new ByteArrayInputStream(content.getBytes());
                Document doc = builder.parse(is);
                is.close();
                streamReader.close();

                if (doc == null)
                    return;

                // The zone fields are parsed without their own try blocks, so one bad value aborts
                // the load through the outer catch; zones added before it remain, and the version
                // and path sections read later in this method are skipped.
                NodeList list = doc.getDocumentElement().getElementsByTagName("Zones");
                if (list.getLength() > 0) {
                    zones.clear();
                    list = ((Element)list.item(0)).getElementsByTagName("Zone");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element elem = (Element) list.item(i);
                        Zone z = new Zone();
                        z.id = Integer.parseInt(Utils.readElementByTag(elem, ""));
                        z.name = Utils.readElementByTag(elem, "Name");
                        z.inCost = Float.parseFloat(Utils.readElementByTag(elem,"InCost"));
                        z.outCost = Float.parseFloat(Utils.readElementByTag(elem,"OutCost"));
                        z.stopCost = Float.parseFloat(Utils.readElementByTag(elem,"StopCost"));

                        // Only the first Coords element is used; if a zone has none, item(0) is
                        // null and the next call throws, ending the load.
                        Element elemCoords = (Element) elem.getElementsByTagName("Coords").item(0);
                        NodeList listCoords = elemCoords.getElementsByTagName("Coord");
                        for (int j = 0; j < listCoords.getLength(); j++) {
                            Utils.MapPoint mp = new Utils.MapPoint();
                            Element elem1 = (Element) listCoords.item(j);
                            // Vertices are added in document order, so the polygon keeps the
                            // vertex order of the file.
                            mp.lat = Float.parseFloat(elem1.getAttribute("lat"));
                            mp.lon = Float.parseFloat(elem1.getAttribute("lon"));
                            z.coords.add(mp);
                        }

                        zones.add(z);
                    }
                }

                // Read after the zones, so it is reached only if every zone parsed; a bad value
                // here is ignored and the old version stays.
                list = doc.getDocumentElement().getElementsByTagName("ZonesVersion");
                if (list.getLength() > 0) {
                    Element element = (Element) list.item(0);
                    try {
                        zonesVersion = Integer.parseInt(element.getAttribute("value"));
                    } catch (Exception ignored) {
                    }
                }

                list = doc.getDocumentElement().getElementsByTagName("ZonePaths");
                if (list.getLength() > 0) {
                    // Paths are replaced only when a ZonePaths element exists; without one the
                    // paths already in memory stay.
                    zonePaths.clear();
                    list = ((Element)list.item(0)).getElementsByTagName("ZonePath");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element elem = (Element) list.item(i);
                        ZonePath zp = new ZonePath();
                        // All four attributes are parsed without a local try, so one bad path ends
                        // the load with the paths read so far and leaves zonePathsVersion unread.
                        zp.id = Integer.parseInt(elem.getAttribute(""));
                        zp.fromZone = Integer.parseInt(elem.getAttribute("fromZone"));
                        zp.toZone = Integer.parseInt(elem.getAttribute("toZone"));
                        zp.cost = Float.parseFloat(elem.getAttribute("cost"));
                        zonePaths.add(zp);
                    }
                }

                list = doc.getDocumentElement().getElementsByTagName("ZonePathsVersion");
                if (list.getLength() > 0) {
                    Element element = (Element) list.item(0);
                    try {
                        zonePathsVersion = Integer.parseInt(element.getAttribute("value"));
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ex) {
                // Every parse failure ends here with a log entry; whatever was added before it
                // stays in memory.
                Logger.error("LoadZones: " + ex.toString());
            }
        }
    }

    /**
     * Сохранить список зон
     */
    public static void save()
    {
        // Write failures are only logged, so callers cannot tell whether the file changed.
        try
        {
            // A null zone list skips the whole write, paths included, leaving the previous file.
            if (zones != null)
            {
                StringBuilder writer = new StringBuilder();
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                writer.append("<TMDriverAndroid>");

                writer.append("<Zones>");
                for (int i = 0; i < zones.size(); i++)
                {
                    writer.append("<Zone>");
                    Zone z = zones.get(i);
                    writer.append("" + z.id +
                            "");
                    writer.append("<Name>" + z.name + "</Name>");
                    writer.append("<InCost>" + z.inCost + "</InCost>");
                    writer.append("<OutCost>" + z.outCost + "</OutCost>");
                    writer.append("<StopCost>" + z.stopCost + "</StopCost>");

                    writer.append("<Coords>");
                    // Each vertex uses Float's default string form, which load reads back with
                    // Float.parseFloat.
                    for (int j = 0; j < z.coords.size(); j++)
                    {
                        writer.append("<Coord" +
                                  " lat=\"" + z.coords.get(j).lat + "\"" +
                                  " lon=\"" + z.coords.get(j).lon +
                                "" );
                    }
                    writer.append("</Coords>");
                    writer.append("</Zone>");
                }
                writer.append("</Zones>");
                writer.append("<ZonesVersion value=\"" + zonesVersion +
                            "" );

                writer.append("<ZonePaths>");
                // Paths are written in list order, and an empty list still writes the ZonePaths
                // element.
                for (int i = 0; i < zonePaths.size(); i++)
                {
                    writer.append("<ZonePath" +
                                  " id=\"" + zonePaths.get(i).id + "\"" +
                                  " fromZone=\"" + zonePaths.get(i).fromZone + "\"" +
                                  " toZone=\"" + zonePaths.get(i).toZone + "\"" +
                                  " cost=\"" + zonePaths.get(i).cost +
                                "" );
                }
                writer.append("</ZonePaths>");
                writer.append("<ZonePathsVersion value=\"" + zonePathsVersion +
                        "" );

                writer.append("</TMDriverAndroid>");

                // Mode 0 is Context.MODE_PRIVATE, so the file is replaced on each save.
                OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("Zones.dat", 0));
                out.write(Utils.XorString(writer.toString(), ""));
                out.close();
            }
        }
        catch (Exception ex)
        {
            Logger.error("SaveZones: " + ex.toString());
        }
    }
}
