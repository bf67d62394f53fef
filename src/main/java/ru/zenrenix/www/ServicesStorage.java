/*
 * Keeps the list of services and its version in static fields shared by the whole process, and
 * stores them in the private file Services.dat. load reads the file, passes its text through
 * Utils.XorString, parses the result as XML with DOM and rebuilds the list in place. save turns
 * the current list into XML text, passes it through the same XorString call and overwrites the
 * file. setServices replaces both the version and the list and saves at once. Lookups work on
 * whatever list is current, which stays empty until load or setServices fills it.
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
 * Хранилище списка оказываемых услуг
 *
 */
public class ServicesStorage
{
    /**
     * Starts at -1; load leaves it unchanged when the file is missing or the value attribute does
     * not parse as an int.
     */
    private static int servicesVersion = -1;
    /**
     * getServices returns this very object, so a list a caller holds is emptied when load clears
     * it in place, while setServices swaps in the caller's list instead.
     */
    private static ArrayList<Service> services = new ArrayList<Service>();

    /**
     * Загрузить список сервисов
     */
    public static void load()
    {
        // Reusing the list keeps references from getServices pointing at the data loaded next; it
        // is emptied even if the file then fails to open, so a failed load leaves no services.
        if (services == null)
            services = new ArrayList<Service>();
        else
            services.clear();

        InputStream streamReader = null;
        try
        {
            // A missing private file only logs an error and leaves streamReader null, so the
            // method ends with an empty list and the old version.
            streamReader = Core.getMainContext().openFileInput("Services.dat");
        }
        catch (FileNotFoundException ex)
        {
            Logger.error("loadServices: " + ex.toString());
        }

        if (streamReader != null)
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The whole file is read into one string and put through Utils.XorString before
                // parsing, mirroring the call save makes before writing, so the text is only XML
                // after this step.
                String content = Utils.XorString(Utils.convertStreamToString(streamReader), "");
                InputStream is = new ByteArrayInputStream(content.getBytes());
                Document doc = builder.parse(is);
                is.close();
                streamReader.close();

                if (doc == null)
                    return;

                // getElementsByTagName searches all descendants and only the first match is used;
                // a non-numeric value is ignored and the previous version kept.
                NodeList list = doc.getDocumentElement().getElementsByTagName("ServicesVersion");
                if (list.getLength() > 0)
                {
                    Element element = (Element)list.item(0);
                    try
                    {
                        servicesVersion = Integer.parseInt(element.getAttribute("value"));
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                // Only Service elements under the first Services element are read, each becoming
                // one entry in file order, so with repeated ids getServiceById returns the first.
                list = doc.getDocumentElement().getElementsByTagName("Services");
                if (list.getLength() > 0)
                {
                    list = ((Element)list.item(0)).getElementsByTagName("Service");
                    for (int i = 0; i < list.getLength(); i++)
                    {
                        Element elem = (Element)list.item(i);
                        // Each number is parsed in its own try, so a bad id, sum or percent leaves
                        // that field as a new Service has it and the service is still added; a Sum
                        // text of "abc", for example, still loads name and percent.
                        Service s = new Service();
                        try
                        {
                            s.id = Integer.parseInt(elem.getAttribute(""));
                        }
                        catch (Exception ignored)
                        {
                        }
                        // This read has no try of its own, so if it throws, the outer catch logs
                        // it and the list keeps only the services added before this element.
                        s.name = Utils.readElementByTag(elem, "Name");
                        try
                        {
                            s.sum = Float.parseFloat(Utils.readElementByTag(elem, "Sum"));
                        }
                        catch (Exception ignored)
                        {
                        }
                        try
                        {
                            s.percent = Float.parseFloat(Utils.readElementByTag(elem, "Percent"));
                        }
                        catch (Exception ignored)
                        {
                        }
                        services.add(s);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any parse or I/O failure ends the load here; entries added so far stay and the
                // version keeps its last value.
                Logger.error("LoadServices: " + ex.toString());
            }
        }
    }

    /**
     * Сохранить список сервисов.
     */
    public static void save()
    {
        // Failures such as the file not opening are only logged, so callers cannot tell whether
        // the file was written.
        try
        {
            // A null list skips writing entirely and leaves the old file in place.
            if (services != null)
            {
                StringBuilder writer = new StringBuilder();
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                writer.append("<TMDriverAndroid>");
                writer.append("<ServicesVersion value=\"" + servicesVersion + "" );

                writer.append("<Services>");
                for (int i = 0; i < services.size(); i++)
                {
                    writer.append("<Service>");
                    Service s = services.get(i);
                    writer.append("" + s.id +
                            "");
                    // Only the name goes through Utils.textToXml; sum and percent use Float's
                    // default string form, which Float.parseFloat in load reads back.
                    writer.append("<Name>" + Utils.textToXml(s.name) + "</Name>");
                    writer.append("<Sum>" + s.sum + "</Sum>");
                    writer.append("<Percent>" + s.percent + "</Percent>");
                    writer.append("</Service>");
                }
                writer.append("</Services>");

                writer.append("</TMDriverAndroid>");

                // Mode 0 is Context.MODE_PRIVATE, which replaces the whole file each time.
                OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("Services.dat", 0));
                out.write(Utils.XorString(writer.toString(), ""));
                out.close();
            }
        }
        catch (Exception ex)
        {
            Logger.error("SaveServices: " + ex.toString());
        }
    }

    /**
     * Получить версию хранилища сервисов.
     *
     * @return Версия хранилища сервисов.
     */
    public static int getServiceVersion()
    {
        return servicesVersion;
    }

    /**
     * Получить сервис по его идентификатору.
     *
     * @param id Идентификатор сервиса.
     * @return Сервис с указанным идентификатором.
     */
    public static Service getServiceById(int id)
    {
        // Linear scan returning the first service whose id matches, or null when none does,
        // including on an empty list.
        Service service = null;
        for (int i = 0; i < services.size(); i++)
        {
            if (services.get(i).id == id)
            {
                service = services.get(i);
                break;
            }
        }
        return service;
    }

    /**
     * Получить список сервисов.
     *
     * @return Список сервисов.
     */
    public static ArrayList<Service> getServices()
    {
        // Returns the live list, not a copy, so changes made through it affect later lookups and
        // the next save.
        return services;
    }

    /**
     * Установить список сервисов.
     *
     * @param version Версия списка сервисов.
     * @param serv    Список сервисов.
     */
    public static void setServices(int version, ArrayList<Service> serv)
    {
        // The caller's list becomes the stored one without copying, so later edits to serv show in
        // lookups; a null serv makes save skip writing and getServiceById then throws on size().
        servicesVersion = version;
        services = serv;
        save();
    }
}
