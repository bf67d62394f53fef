/*
 * Keeps a chosen tariff id and tariff-shift id in the private file myTariffs.xml. load reads both
 * back, and each setter changes one value and then rewrites the whole file. getBorderTariff runs
 * the stored shift through TariffShifts and prefers any tariff reported through setTariffByShift
 * during that call over the stored tariff id. prepareTariff loads the script for the current
 * order's tariff.
 */
package ru.zenrenix.www;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.content.Context;

public class TariffManager {

    /**
     * -1 means not chosen. It stays -1 until a setter or load supplies a value, and every failure
     * inside load is swallowed.
     */
    private static int myTariffId = -1;
    private static int myTariffShiftId = -1;

    public static void load()
    {
        try {
            InputStream fis = null;

            try { fis = Core.getMainContext().openFileInput("myTariffs.xml"); } catch (FileNotFoundException e) {;}
            if (fis != null) {

                Document doc;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(fis, null);

                NodeList list;
                Element element;
                list = doc.getElementsByTagName("myTariffId");
                if (list.getLength() > 0) {
                    element = (Element) list.item(0);
                    // An absent or non-numeric v attribute makes parseInt throw, and the catch
                    // keeps the previous value.
                    try {
                        myTariffId = Integer.parseInt(element.getAttribute("v"));
                    } catch (NumberFormatException e) {;}
                }
                list = doc.getElementsByTagName("myTariffShiftId");
                if (list.getLength() > 0) {
                    element = (Element) list.item(0);
                    try {
                        myTariffShiftId = Integer.parseInt(element.getAttribute("v"));
                    } catch (NumberFormatException e) {;}
                }
                fis.close();
            }
        }
        catch(Exception e) {;}
    }

    private static void save()
    {
        try {
            Context mainContext = Core.getMainContext();
            OutputStreamWriter out;
            String buffer = "";
            String s, s1;

            out = new OutputStreamWriter(mainContext.openFileOutput("myTariffs.xml", Context.MODE_PRIVATE));

            // The tag names and the v attribute must match what load looks up.
            s = "<myTariffId v=\"" + String.valueOf(myTariffId) + "\" />";
            s1 = "<myTariffShiftId v=\"" + String.valueOf(myTariffShiftId) + "\" />";

            buffer = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><myTariffs>" + s + s1 + "</myTariffs>";

            out.write(buffer);
            out.close();
        } catch (Exception e) {;}
    }

    public static void setMyTariffId(int id)
    {
        myTariffId = id;
        save();
    }

    public static void setMyTariffShiftId(int id)
    {
        myTariffShiftId = id;
        save();
    }

    public static void prepareTariff()
    {
        Tariffs.loadTariff(TaximeterData.getOrderData().getTariffId());
    }

    private static int tariffByShift;

    public static void setTariffByShift(int t)
    {
        tariffByShift = t;
    }

    public static int getBorderTariff() {
        // Reset first so a value left from an earlier call is not reused. If nothing sets it
        // during loadShiftAndRun, the result falls back to myTariffId, for example 12 when
        // myTariffId is 12.
        tariffByShift = -1;
        TariffShifts.loadShiftAndRun(myTariffShiftId);
        return tariffByShift != -1 ? tariffByShift : myTariffId;
    }
}
