/*
 * Holds a versioned list of tariffs, each an id, a name and a byte script, and persists it to the
 * private file tariffs.xml. setTariffs replaces the list and writes it out, load rebuilds it from
 * that file, and loadTariff picks a tariff by id, records its name and hands its script to
 * ScriptManager. load or setTariffs has to run before loadTariff; otherwise the list is empty and
 * only the name is reset.
 */
package ru.zenrenix.www;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.content.Context;

import ru.zenrenix.www.utils.Utils;

public class Tariffs {

    static public class Tariff {
        public int id;
        public String name = "";
        public byte[] exec;
    }

    static private int version;

    static private ArrayList<Tariff> tariffsList = new ArrayList<Tariff>();

    public static int getVersion()
    {
        return version;
    }

    public static void setTariffs(ArrayList<Tariff> list, int ver)
    {
        version = ver;
        // Keeps the caller's list object itself, so later changes by the caller, and the clear()
        // at the start of load, affect both.
        tariffsList = list;
        save();
    }

    private static void save()
    {
        try {
            Context mainContext = Core.getMainContext();
            OutputStreamWriter out = new OutputStreamWriter(mainContext.openFileOutput("tariffs.xml", Context.MODE_PRIVATE));
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
            sb.append("<tariffsList version=\"" + String.valueOf(version) + "\">");

            for (int i = 0; i < tariffsList.size(); ++i) {
                Tariff t = tariffsList.get(i);
                // exec goes out through Utils.exec2String, and load reads it back as two hex
                // characters per byte, so the two formats must agree.
                sb.append("<tariff id=\"" + String.valueOf(t.id) + "\" name=\"" + Utils.textToXml(t.name) + "\" exec=\"" + Utils.exec2String(t.exec) + "\" />");
            }

            sb.append("</tariffsList>");

            out.write(sb.toString());
            out.close();
        }
        catch(Exception e) {e.printStackTrace();}
    }

    public static void load()
    {
        // Cleared first, so a missing tariffs.xml leaves an empty list while version keeps its
        // previous value.
        tariffsList.clear();
        Element elem;
        NodeList list;
        InputStream fis = null;

        try {
            try { fis = Core.getMainContext().openFileInput("tariffs.xml"); } catch (FileNotFoundException e) {;}
            if (fis != null) {
                Document doc;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(fis, null);

                try { version = Integer.parseInt(doc.getDocumentElement().getAttribute("version")); } catch (NumberFormatException e) {;}

                list = doc.getElementsByTagName("tariff");
                for (int i = 0; i < list.getLength(); ++i) {
                    elem = (Element) list.item(i);
                    Tariff t = new Tariff();
                    try {
                        t.id = Integer.parseInt(elem.getAttribute("id"));
                        t.name = elem.getAttribute("name");
                        String s = elem.getAttribute("exec");
                        // An odd length drops the last character: a 7-character string gives 3
                        // bytes.
                        int len = s.length() / 2;
                        t.exec = new byte[len];
                        for (int j = 0; j < len; ++j) {
                            t.exec[j] = Utils.hexChars2Byte(s.charAt(j * 2), s.charAt(j * 2 + 1));
                        }
                    } catch (NumberFormatException e) {;}
                    tariffsList.add(t);
                }
                fis.close();
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    private static String tariffName = "";

    public static String getTariffName() { return tariffName; }

    public static void loadTariff(int id)
    {
        tariffName = "";
        Tariff t = null;
        // There is no break, so with duplicate ids the last match wins.
        for (int i = 0; i < tariffsList.size(); ++i) {
            if (tariffsList.get(i).id == id) {
                t = tariffsList.get(i);
            }
        }

        if (t != null)
        {
            tariffName = t.name;
            // An empty script shows a toast and loads nothing.
            if (t.exec.length == 0) {
                Core.showToast("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u043a\u0440\u0438\u043f\u0442 \u0442\u0430\u0440\u0438\u0444\u0430");
            } else {
                ScriptManager.loadScript(t.exec);
                ScriptManager.SetExtReadWriter(extReadWriter);
            }
        }
    }

    /**
     * A single instance is created at class initialization, so it exists before any static method
     * here runs, and the same object is reattached after every script load.
     */
    private static TariffExtReadWriter extReadWriter = new TariffExtReadWriter();
}
