/*
 * Keeps the app's tariff state in static fields: the execution tariffs with their version, the
 * taxi-market tariff catalogue, the driver's own tariff id and the shift-script id. Execution
 * tariffs are stored with Java serialization in Tariffs.dat. The market catalogue is written as
 * hand-built XML, passed through Utils.XorString, saved to MarketTariffs.dat and parsed back with
 * DOM. prepareTariff decides which tariff applies to an order, sometimes by running the shift
 * script through getTariffShifts, and loadTariff turns that choice into a Tariff carrying a name
 * and exec bytes. The setters replace the in-memory lists and save them at once, while
 * getMarketTariffs loads the catalogue on first use.
 */
package ru.zenrenix.www;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TariffStorage {
    /**
     * Stays -1 until setTariffs or loadTariff sets it; saveTariff writes it together with
     * tariffsList.
     */
    private static int version = -1;
    /**
     * Stays null until loadMarketTariffs creates it; parseMarketTariffParamsValues and loadTariff
     * do not load it themselves, they return null when it is null.
     */
    private static ArrayList<TaxiMarketTariffs> fullMarketTariffsList;

    /**
     * loadTariff clears this at the start of each call, so it stays empty after a failed lookup
     * but keeps the found name when only the exec bytes are missing.
     */
    private static String tariffName = "";
    /**
     * Script id passed to TariffShifts.loadShiftAndRun; prepareTariff runs the script only when
     * this is greater than 0.
     */
    private static int sTariffShiftId = -1;

    /**
     * Result slot that the shift script fills through setTariffByShift; -1 means the script picked
     * no tariff.
     */
    private static int tariffByShift;

    public static int getVersion() {
        return TariffStorage.version;
    }

    public static String getTariffName() {
        return TariffStorage.tariffName;
    }

    // Список исполнений тарифов
    public static ArrayList<TMDriverClasses.Tariff> tariffsList = new ArrayList<TMDriverClasses.Tariff>();
    /**
     * The driver's own tariff, used whenever neither the order nor the shift script names one.
     */
    private static int myTariffId = -1;

    /**
     * Copies the given tariffs into tariffsList, records the version and saves both to
     * Tariffs.dat; a failed save is only logged.
     */
    public static void setTariffs(ArrayList<TMDriverClasses.Tariff> t, int version) {
        tariffsList.clear();

        for (TMDriverClasses.Tariff tariff : t) {
            tariffsList.add(tariff);
        }

        TariffStorage.version = version;

        saveTariff();
    }

    /**
     * Replaces the catalogue contents and writes the whole catalogue to file at once; the list is
     * cleared, not created, so it must already have been set up by loadMarketTariffs.
     */
    public static void setFullMarketTariffsList(ArrayList<TaxiMarketTariffs> newFullMarketTariffsList) {
        fullMarketTariffsList.clear();

        for (TaxiMarketTariffs tmt : newFullMarketTariffsList) {
            fullMarketTariffsList.add(tmt);
        }

        saveMarketTariffs();
    }

    public static ArrayList<TaxiMarketTariffs> getMarketTariffs() {
        // Lazy load: after the first call the list is non-null (possibly empty), so the file is
        // not read again.
        if (fullMarketTariffsList == null) {
            TariffStorage.loadMarketTariffs(Core.getMainContext());
        }

        return fullMarketTariffsList;
    }

    /**
     * получить Тариф (исполнение) по идентификатору
     */
    public static TMDriverClasses.Tariff getTariffById(int tariffId) {
        // Linear search; the first tariff with a matching id wins, and null is returned when there
        // is none.
        for (int i = 0; i < tariffsList.size(); i++) {
            if (tariffsList.get(i).id == tariffId) {
                return tariffsList.get(i);
            }
        }

        return null;
    }

    public static int getMyTariffId() {
        return TariffStorage.myTariffId;
    }

    public static TMDriverClasses.Tariff getMyTariff() {
        // Null unless tariffsList holds a tariff whose id equals myTariffId.
        return getTariffById(myTariffId);
    }

    // тариф исполнения по смене, без заказа
    public static int getTariffShiftsId() {
        // Runs the shift script with no order, so any order-dependent conditions in the script see
        // null.
        return getTariffShifts(null);
    }

    public static void setMyTariffId(int id) {
        TariffStorage.myTariffId = id;
    }

    public static void setMyTariffShiftId(int id) {
        TariffStorage.sTariffShiftId = id;
    }

    public static int getMyTariffShiftId() {
        return TariffStorage.sTariffShiftId;
    }

    public static void setTariffByShift(int t) {
        tariffByShift = t;
    }

    // в зависимости от заказа определяем тариф исполнения
    public static int getTariffShifts(OrderListItem oli) {
        // установили заказ для условия
        TariffShifts.orderForSelectTariff = oli;

        // Reset before the script runs so that a value left over from an earlier run cannot leak
        // into this result.
        tariffByShift = -1;

        // загрузка и выполнение скрипта настройки тарифов
        TariffShifts.loadShiftAndRun(sTariffShiftId);

        // Example: the script calls setTariffByShift(7) and 7 is returned; if the script sets
        // nothing, the value stays -1 and myTariffId is returned.
        return (tariffByShift != -1) ? tariffByShift : myTariffId;
    }

    // загрузить исполнения тарифов
    public static void loadTariff() {
        try {
            // Any failure, such as a missing file or a class mismatch, is logged and leaves
            // version and tariffsList unchanged.
            ObjectInputStream streamReader = new ObjectInputStream(Core.getMainContext().openFileInput("Tariffs.dat"));

            try {
                TMDriverClasses.PreservingClassTariffs saved = (TMDriverClasses.PreservingClassTariffs) streamReader.readObject();
                TariffStorage.version = saved.version;
                // Replaces the list object itself, so references to tariffsList taken earlier
                // still point at the old list.
                TariffStorage.tariffsList = saved.tariffsList;

            } finally {
                if (streamReader != null) {
                    streamReader.close();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    // сохранить исполнения тарифов
    public static void saveTariff() {
        try {
            // MODE_PRIVATE overwrites the previous file on each save.
            ObjectOutputStream streamWriter = new ObjectOutputStream(Core.getMainContext().openFileOutput("Tariffs.dat", Context.MODE_PRIVATE));

            try {
                // Version and list go into one object so that loadTariff restores them together.
                TMDriverClasses.PreservingClassTariffs tl = new TMDriverClasses.PreservingClassTariffs(version, tariffsList);
                streamWriter.writeObject(tl);

                streamWriter.flush();

            } finally {
                if (streamWriter != null) {
                    streamWriter.close();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Reads MarketTariffs.dat, undoes the XorString transform and rebuilds the catalogue from the
     * DOM; the layout it expects is the one saveMarketTariffs writes.
     */
    public static void loadMarketTariffs(Context context) {
        if (TariffStorage.fullMarketTariffsList == null) {
            // Created even if the file is missing, so getMarketTariffs sees a non-null list and
            // does not try to load it again.
            TariffStorage.fullMarketTariffsList = new ArrayList<>();
        }

        InputStream fis = null;
        try {
            // With no file, fis stays null, parsing is skipped and the list keeps its current
            // contents.
            fis = context.openFileInput("MarketTariffs.dat");
        } catch (FileNotFoundException ex) {
            //TODO: Записать исключение в лог
        }

        if(fis != null) {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

                String content = Utils.convertStreamToString(fis);
                // Applies the same Utils.XorString call with the same key argument that
                // saveMarketTariffs uses, so the saved text comes back as XML.
                content = Utils.XorString(content, "");

                InputStream is = new ByteArrayInputStream(content.getBytes());
                Document doc = builder.parse(is);

                if (doc != null) {
                    if (TariffStorage.fullMarketTariffsList != null) {
                        // Cleared before filling, so a reload replaces the catalogue instead of
                        // appending to it.
                        TariffStorage.fullMarketTariffsList.clear();
                    } else {
                        TariffStorage.fullMarketTariffsList = new ArrayList<>();
                    }

                    Node elem;
                    TaxiMarketTariffs tmt;

                    NodeList list = doc.getElementsByTagName("TaxiMarket");

                    for (int i = 0; i < list.getLength(); i++) {
                        elem = list.item(i);

                        if (elem.getNodeType() == Node.ELEMENT_NODE) {
                            tmt = new TaxiMarketTariffs();
                            // Utils.str2Int falls back to 0 when the text is missing or not a
                            // number.
                            tmt.taxiMarketId = Utils.str2Int(Utils.readElementByTag(elem, "TaxiMarketId"), 0);
                            tmt.marketTariffsVersion = Utils.str2Int(Utils.readElementByTag(elem, "MarketTariffVersion"), 0);

                            NodeList listMarketTariff = ((Element) elem).getElementsByTagName("MarketTariffs");
                            // Only the first MarketTariffs section is used; if it is missing, the
                            // exception reaches the outer catch, parsing stops, and the markets
                            // read so far stay in the list.
                            listMarketTariff = ((Element)listMarketTariff.item(0)).getElementsByTagName("MarketTariff");

                            for (int j = 0; j < listMarketTariff.getLength(); j++) {
                                elem = listMarketTariff.item(j);
                                MarketTariff mt = new MarketTariff();

                                mt.id = Utils.str2Int(Utils.readElementByTag(elem, "TariffId"), 0);
                                mt.name = Utils.readElementByTag(elem, "Name");

                                try {
                                    String s = Utils.readElementByTag(elem, "Exec");
                                    // Hex pairs are decoded into bytes, e.g. "0A1F" gives len 2
                                    // with bytes from chars 0–1 and 2–3; an odd trailing char is
                                    // dropped. Any failure here is swallowed so the tariff still
                                    // loads.
                                    int len = s.length() / 2;

                                    mt.exec = new byte[len];

                                    for (int m = 0; m < len; m++) {
                                        mt.exec[m] = Utils.hexChars2Byte(s.charAt(m * 2), s.charAt(m * 2 + 1));
                                    }
                                } catch (Exception e) {
                                }

                                NodeList listParam = ((Element) elem).getElementsByTagName("Params");
                                // As with MarketTariffs, a missing Params or Cities section throws
                                // and ends the load through the outer catch.
                                listParam = ((Element)listParam.item(0)).getElementsByTagName("Param");

                                for (int k = 0; k < listParam.getLength(); k++) {
                                    MarketTariffParam mtp = new MarketTariffParam();
                                    mtp.code = Utils.readElementByTag(listParam.item(k), "Code");
                                    mtp.descr = Utils.readElementByTag(listParam.item(k), "Descr");

                                    String typeStr = Utils.readElementByTag(listParam.item(k), "Type");

                                    // Type text is matched case-insensitively against the names
                                    // saveMarketTariffs writes; any other text becomes Unknown.
                                    if (typeStr.equalsIgnoreCase("Currency")) {
                                        mtp.type = MarketTariffParamType.Currency;
                                    } else if(typeStr.equalsIgnoreCase("Boolean")) {
                                        mtp.type = MarketTariffParamType.Boolean;
                                    } else if(typeStr.equalsIgnoreCase("Integer")) {
                                        mtp.type = MarketTariffParamType.Integer;
                                    } else  if(typeStr.equalsIgnoreCase("Float")) {
                                        mtp.type = MarketTariffParamType.Float;
                                    } else if(typeStr.equalsIgnoreCase("String")) {
                                        mtp.type = MarketTariffParamType.String;
                                    } else if(typeStr.equalsIgnoreCase("ZonesPathsGroup")) {
                                        mtp.type = MarketTariffParamType.ZonesPathsGroup;
                                    } else {
                                        mtp.type = MarketTariffParamType.Unknown;
                                    }

                                    mtp.defaultValue = Utils.readElementByTag(listParam.item(k), "DefaultValue");
                                    mt.tariffParams.add(mtp);
                                }

                                listParam = ((Element) elem).getElementsByTagName("Cities");
                                listParam = ((Element)listParam.item(0)).getElementsByTagName("City");

                                for (int k = 0; k < listParam.getLength(); k++) {
                                    City city = new City();
                                    city.id = Utils.str2Int(Utils.readElementByTag(listParam.item(k), ""), 0);
                                    city.name = Utils.readElementByTag(listParam.item(k), "Name");

                                    NodeList listRanges = ((Element) listParam.item(k)).getElementsByTagName("Ranges");
                                    listRanges = ((Element)listRanges.item(0)).getElementsByTagName("Point");
                                    for(int m = 0; m < listRanges.getLength(); m++) {
                                        Element elemRanges = (Element)listRanges.item(m);

                                        TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                                        // A missing or non-numeric attribute makes Float.valueOf
                                        // throw, which ends the load through the outer catch.
                                        mp.lat = Float.valueOf(elemRanges.getAttribute("lat"));
                                        mp.lon = Float.valueOf(elemRanges.getAttribute("lon"));

                                        city.points.add(mp);
                                    }

                                    mt.cities.add(city);
                                }

                                tmt.marketTariffs.add(mt);
                            }

                            TariffStorage.fullMarketTariffsList.add(tmt);
                        }
                    }
                }

                if(fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Builds the whole XML document in memory, mirroring the nesting that loadMarketTariffs reads:
     * TaxiMarket, MarketTariffs, MarketTariff, Params/Cities, Point.
     */
    public static void saveMarketTariffs() {
        OutputStreamWriter streamWriter = null;

        try  {
            StringBuilder writer = new StringBuilder();
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            writer.append("<TMDriverAndroid>");

            for(int i = 0; i < TariffStorage.fullMarketTariffsList.size(); i++) {
                TaxiMarketTariffs tmt = TariffStorage.fullMarketTariffsList.get(i);

                writer.append("<TaxiMarket>");
                // Numbers are appended as they are; only free text goes through Utils.textToXml.
                writer.append("<TaxiMarketId>" + tmt.taxiMarketId + "</TaxiMarketId>");
                writer.append("<MarketTariffVersion>" + tmt.marketTariffsVersion + "</MarketTariffVersion>");
                writer.append("<MarketTariffs>");

                for(int j = 0; j < tmt.marketTariffs.size(); j++) {
                    MarketTariff mt = tmt.marketTariffs.get(j);

                    writer.append("<MarketTariff>");
                    writer.append("<TariffId>" + mt.id + "</TariffId>");
                    writer.append("<Name>" + Utils.textToXml(mt.name) + "</Name>");
                    // Utils.exec2String output must be hex pairs, because loadMarketTariffs
                    // decodes Exec two chars per byte.
                    writer.append("<Exec>" + Utils.exec2String(mt.exec) + "</Exec>");
                    writer.append("<Params>");

                    for(int k = 0; k < mt.tariffParams.size(); k++) {
                        MarketTariffParam mtp = mt.tariffParams.get(k);

                        writer.append("<Param>");
                        writer.append("<Code>" + Utils.textToXml(mtp.code) + "</Code>");
                        writer.append("<Descr>" + Utils.textToXml(mtp.descr) + "</Descr>");

                        // The spellings here must match the strings loadMarketTariffs compares
                        // against, or the type reads back as Unknown.
                        switch (mtp.type) {
                            case Currency:
                                writer.append("<Type>Currency</Type>");
                                break;
                            case Boolean:
                                writer.append("<Type>Boolean</Type>");
                                break;
                            case Integer:
                                writer.append("<Type>Integer</Type>");
                                break;
                            case Float:
                                writer.append("<Type>Float</Type>");
                                break;
                            case String:
                                writer.append("<Type>String</Type>");
                                break;
                            case ZonesPathsGroup:
                                writer.append("<Type>ZonesPathsGroup</Type>");
                                break;
                            default:
                                writer.append("<Type>Unknown</Type>");
                                break;
                        }

                        writer.append("<DefaultValue>" + Utils.textToXml(mtp.defaultValue) + "</DefaultValue>");
                        writer.append("</Param>");
                    }

                    writer.append("</Params>");
                    writer.append("<Cities>");

                    for(int k = 0; k < mt.cities.size(); k++) {
                        City city = mt.cities.get(k);

                        writer.append("<City>");
                        // The city id is written as bare text inside City, ahead of Name.
                        writer.append(city.id + "");
                        writer.append("<Name>" + Utils.textToXml(city.name) + "</Name>");
                        writer.append("<Ranges>");

                        for(int m = 0; m < city.points.size(); m++) {
                            // Coordinates are stored as attributes and read back with
                            // Float.valueOf.
                            writer.append("<Point lat=\"" + city.points.get(m).lat + "\" lon=\"" + city.points.get(m).lon + "\"/>");
                        }
                        writer.append("</Ranges>");
                        writer.append("</City>");
                    }
                    writer.append("</Cities>");
                    writer.append("</MarketTariff>");
                }
                writer.append("</MarketTariffs>");
                writer.append("</TaxiMarket>");
            }

            writer.append("</TMDriverAndroid>");

            // The file is opened only after the XML is fully built, so an exception while building
            // leaves the old file untouched.
            streamWriter = new OutputStreamWriter(Core.getMainContext().openFileOutput("MarketTariffs.dat", Context.MODE_PRIVATE));
            streamWriter.write(Utils.XorString(writer.toString(), ""));
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            try {
                if (streamWriter != null) {
                    streamWriter.close();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Разбор значений параметров рыночного тарифа
     */
    public static MarketTariff parseMarketTariffParamsValues(int taxiMarketId, int marketTariffId, String marketTariffParams) {
        // Finds the catalogue tariff by market id and then by tariff id, logging and returning
        // null if either is missing. It returns a new MarketTariff whose params start at their
        // defaults and are then overridden from the marketTariffParams XML; the catalogue itself
        // is not changed.
        TaxiMarketTariffs taxiMarketTariffs = null;
        if(fullMarketTariffsList == null) {
            Logger.append("parseMarketTariffParamsValues: fullMarketTariffsList = null");

            return null;
        }

        for (int i = 0; i < fullMarketTariffsList.size(); i++) {
            if (fullMarketTariffsList.get(i).taxiMarketId == taxiMarketId) {
                taxiMarketTariffs = fullMarketTariffsList.get(i);
                break;
            }
        }

        if (taxiMarketTariffs == null) {
            Logger.append("parseMarketTariffParamsValues Taxi market id=" + String.valueOf(taxiMarketId) + " not found");
            return null;
        }


        MarketTariff marketTariff = null;
        for (int i = 0; i < taxiMarketTariffs.marketTariffs.size(); i++) {
            if (taxiMarketTariffs.marketTariffs.get(i).id == marketTariffId) {
                marketTariff = taxiMarketTariffs.marketTariffs.get(i);
                break;
            }
        }

        if (marketTariff == null) {
            Logger.append("parseMarketTariffParamsValues Market tariff id=" + String.valueOf(marketTariffId) + " for taxi market id=" + String.valueOf(taxiMarketId) + " not found");
            return null;
        }



        MarketTariff newTariff = new MarketTariff();
        newTariff.id = marketTariff.id;
        newTariff.name = marketTariff.name;
        // The exec array is shared by reference with the catalogue entry.
        newTariff.exec = marketTariff.exec;

        newTariff.tariffParams.clear();

        // создадим список параметров
        for (int i = 0; i < marketTariff.tariffParams.size(); i++) {
            MarketTariffParam param = new MarketTariffParam();

            param.code = marketTariff.tariffParams.get(i).code;
            param.descr = marketTariff.tariffParams.get(i).descr;
            param.type = marketTariff.tariffParams.get(i).type;
            param.defaultValue = marketTariff.tariffParams.get(i).defaultValue;
            // Starting from the default means that params missing from the XML keep their default
            // value.
            param.value = param.defaultValue;

            newTariff.tariffParams.add(param);
        }

        // A parse failure is logged and the copy is returned with defaults plus any values applied
        // before the failure.
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            InputStream is = new ByteArrayInputStream(marketTariffParams.getBytes());
            Document doc = builder.parse(is);

            Node elem;

            // Expects Param elements with Code and Value children, e.g.
            // <Param><Code>x</Code><Value>5</Value></Param>, anywhere under the root.
            NodeList list = doc.getDocumentElement().getElementsByTagName("Param");

            for (int i = 0; i < list.getLength(); i++) {
                elem = list.item(i);

                if (elem.getNodeType() == Node.ELEMENT_NODE) {
                    NodeList xmlTaglist = ((Element) elem).getElementsByTagName("Code");
                    // Uses the first text child; an empty Code or Value element throws, and the
                    // outer catch stops processing further params.
                    String code = ((Element)xmlTaglist.item(0)).getChildNodes().item(0).getNodeValue();

                    xmlTaglist = ((Element) elem).getElementsByTagName("Value");
                    String value = ((Element)xmlTaglist.item(0)).getChildNodes().item(0).getNodeValue();

                    for(int j = 0; j < newTariff.tariffParams.size(); j++) {
                        // Codes match case-insensitively and only the first matching param is
                        // updated before the loop breaks.
                        if(newTariff.tariffParams.get(j).code.equalsIgnoreCase(code)) {
                            switch (newTariff.tariffParams.get(j).type) {
                                case Boolean:
                                    // Boolean values are normalised to lowercase; any other text
                                    // is ignored and the default is kept.
                                    if (value.equalsIgnoreCase("true")) {
                                        newTariff.tariffParams.get(j).value = "true";
                                    } else if (value.equalsIgnoreCase("false")) {
                                        newTariff.tariffParams.get(j).value = "false";
                                    }
                                    break;

                                case Integer:
                                    try {
                                        // Numeric types are stored as the raw string with no
                                        // conversion here.
                                        newTariff.tariffParams.get(j).value = value;
                                    } catch (NumberFormatException ex) {
                                        Logger.error("parse Integer");
                                    }
                                    break;
                                case Currency:
                                case Float:
                                    try {
                                        newTariff.tariffParams.get(j).value = value;
                                    } catch (NumberFormatException ex) {
                                        Logger.error("parse Float");
                                    }
                                    break;
                                default:
                                    newTariff.tariffParams.get(j).value = value;
                                    break;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return newTariff;
    }

    /**
     * Picks the tariff for an order in priority order: a market tariff on the current order, then
     * the current order's tariffID, then a market tariff in orderData, then orderData's tariff id,
     * then the shift script. If none of these applies, the driver's own tariff is used.
     */
    public static TMDriverClasses.Tariff prepareTariff(OrderData orderData) {
        // идентификатор тарифа для установки
        int tariff = -1;
        int taxiMarketId = -1;
        int marketTariffId = -1;

        // в ОЧЕРЕДИ:
        // из принятого или текущего заказа определяем тариф
        // из полученного сообщения с таксометра
        if ((Orders.getCurrentOrder() != null) && (Orders.getCurrentOrder().creatorTaxiMarketId > 0) && (Orders.getCurrentOrder().marketTariffId > 0)) {
            taxiMarketId = Orders.getCurrentOrder().creatorTaxiMarketId;
            marketTariffId = Orders.getCurrentOrder().marketTariffId;

        } else if ((Orders.getCurrentOrder() != null) && (Orders.getCurrentOrder().tariffID > 0)) {
            tariff = Orders.getCurrentOrder().tariffID;

        } else if((orderData.getCreatorTaxiMarketId() > 0) && (orderData.getMarketTariffId() > 0)) {
            taxiMarketId = orderData.getCreatorTaxiMarketId();
            marketTariffId = orderData.getMarketTariffId();

        } else if(orderData.getTariffId() > 0) {
            tariff = orderData.getTariffId();

        } else if (TariffStorage.getMyTariffShiftId() > 0) {
            tariff = getTariffShifts(null);
        }

        // Market ids are always set in pairs, so this fallback runs only when no source above gave
        // any tariff.
        if((tariff <= 0) && ((taxiMarketId <= 0) && (marketTariffId <= 0))) {
            tariff = getMyTariffId();
        }

        // When a market tariff was chosen, tariff is still -1, and that -1 is written into
        // orderData.
        orderData.setTariffId(tariff);

        return loadTariff(tariff, taxiMarketId, marketTariffId);
    }


    /**
     * Resolves either a market tariff (both market ids greater than 0) or an execution tariff by
     * id into a new Tariff; it shows a toast and returns null when the catalogue, the tariff or
     * its exec bytes are missing.
     */
    public static TMDriverClasses.Tariff loadTariff(int tariffId, int taxiMarketId, int marketTariffId) {
        byte[] exec;

        tariffName = "";

        // Очистим информацию менеджера скриптов
        Core.getTMService().getScriptManager().clearInfo();

        if((taxiMarketId > 0) && (marketTariffId > 0)) {
            MarketTariff mt = null;
            if(fullMarketTariffsList == null) {
                Core.showToast(R.string.warn_missing_market_tariff);
                return null;
            }

            // Only the first market with a matching id is searched; the break at the end stops the
            // outer loop even when that market lacks the tariff.
            for (int i = 0; i < fullMarketTariffsList.size(); i++) {
                if (fullMarketTariffsList.get(i).taxiMarketId == taxiMarketId) {
                    for(int j = 0; j < fullMarketTariffsList.get(i).marketTariffs.size(); j++) {
                        if(fullMarketTariffsList.get(i).marketTariffs.get(j).id == marketTariffId) {
                            mt = fullMarketTariffsList.get(i).marketTariffs.get(j);
                            break;
                        }
                    }
                    break;
                }
            }

            if(mt == null) {
                Core.showToast(R.string.warn_not_find_market_tariff);
                return null;
            }

            tariffName = mt.name;
            exec = mt.exec;
        }
        else {
            TMDriverClasses.Tariff t = TariffStorage.getTariffById(tariffId);

            if (t == null) {
                // An unknown execution tariff id returns null with no toast, unlike the market
                // branch.
                return null;
            }

            tariffName = t.name;
            exec = t.exec;
        }

        // An empty exec array is handled the same as a missing one.
        if ((exec == null) || (exec.length == 0)) {
            Core.showToast(R.string.warn_not_exec_tariff);
            return null;
        }

        TMDriverClasses.Tariff t = new TMDriverClasses.Tariff();
        // For a market tariff this is the tariffId passed in, which is -1 when the call comes from
        // prepareTariff.
        t.id = tariffId;
        t.name = tariffName;
        t.exec = exec;
        return t;
    }

    /**
     * The constant names match the <Type> text used in the saved XML.
     */
    public enum MarketTariffParamType {
        Unknown,
        Currency,
        Boolean,
        Integer,
        Float,
        String,
        ZonesPathsGroup
    }
}
