/*
 * Keeps the list of extra services (OrderParam entries) and its version number, and stores them in
 * the app file "Services.dat" as XML. The constructor loads the file at once. setOrderParam
 * replaces the list and the version and then saves. load reads the elements ServicesVersion and
 * Services/Service that save writes, so the two must stay in step.
 */
package ru.zenrenix.www.service;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * <p>
 * Класс для хранения и сериализации доп. услуг
 * </p>
 * 
 */
public class ServicesStorage {
	private Context context = null;
	/**
	 * Stays -1 until a version is read from the file or passed to setOrderParam.
	 */
	private int orderParamVersion = -1;
	private ArrayList<TMDriverClasses.OrderParam> orderParam= new ArrayList<TMDriverClasses.OrderParam>();
	
	/**
	 * Конструктор класса
	 * @param acontext Контекст
	 */
	public ServicesStorage(Context acontext) {
		context = acontext; 
		load();
	}

	/**
	 * The storage the service keeps (the order attributes are these services); null without the service.
	 */
	public static ServicesStorage getInstance() {
		// Returns null while no service is running. Callers must check for null before use.
		return Core.getTMService() == null ? null : Core.getTMService().getServicesStorage();
	}

	/**
	 * Получить версию списка доп. услуг
	 */
	public int getOrderParamVersion() {
		return orderParamVersion;
	}
	
	/**
	 * Получить данные по доп. услугам по идентфикатору
	 * @param aid идентфикатор доп. услуги
	 */
	public TMDriverClasses.OrderParam  getOrderParamById(int aid) {
		// Linear scan that returns the first entry with a matching id, or null if none matches.
		for (int i = 0; i < orderParam.size(); i++) {
			if (orderParam.get(i).id == aid) {
				return orderParam.get(i);
			}
		}
		return null;
	}

	/**
	 * Получить список доп. услуг
	 * @return массиив доп. услуг
	 */
	public ArrayList<TMDriverClasses.OrderParam> getOrderParam() {
		// Returns the stored list itself, so changes made by a caller alter this storage without
		// saving.
		return orderParam;
	}
	
	/**
	 * Установить список доп. услуг
	 * @param version версия списка доп. услуг
	 * @param orderParam массив доп. услуг
	 */
	public void setOrderParam(int version, ArrayList<TMDriverClasses.OrderParam> orderParam) {
		// Entries are copied into the existing list rather than replacing the list object, so
		// references handed out by getOrderParam still see the new data.
		this.orderParam .clear();
		for (TMDriverClasses.OrderParam s : orderParam) {
			this.orderParam .add(s);
		}
		orderParamVersion = version;
		// Saves on every update, so the file always holds the latest list and version.
		save();
	}

	/**
	 * Загрузить список доп. услуг из файла
	 */
	public void load() {
		if (orderParam == null) {
			orderParam = new ArrayList<TMDriverClasses.OrderParam>();
		} else {
			orderParam.clear();
		}
		// A missing file leaves the list empty and the version unchanged, for example -1 on first
		// run.
		InputStream streamReader = null;
		try {
			streamReader = context.openFileInput("Services.dat");
		} catch (FileNotFoundException e) {}
		if (streamReader != null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// The file text passes through Utils.XorString before it is parsed as XML.
				String content = Utils.XorString(Utils.convertStreamToString(streamReader), "");
				InputStream is = new ByteArrayInputStream(content.getBytes()); 
				Document doc = builder.parse(is);
				is.close();
				streamReader.close();
				if (doc != null) {
					// версия
					NodeList list = doc.getDocumentElement().getElementsByTagName("ServicesVersion");
					if (list.getLength() > 0) {
						Element element = (Element)list.item(0);
						// A missing or non-numeric value keeps the previous version.
						try { orderParamVersion = Integer.parseInt(element.getAttribute("value")); } catch (Exception e) {}
					}
					
					// доп. услуги
					list = doc.getDocumentElement().getElementsByTagName("Services");
					if (list.getLength() > 0) {
						list = ((Element)list.item(0)).getElementsByTagName("Service");
						for (int i=0; i<list.getLength(); i++) {
							Element elem = (Element)list.item(i);
							TMDriverClasses.OrderParam s = new TMDriverClasses.OrderParam();
							// A bad or missing id becomes 0. A bad sum or percent leaves the
							// OrderParam default.
							s.id = Utils.str2Int((elem.getAttribute("id")), 0);
							s.name = elem.getAttribute("name");
							try { s.sum = Float.parseFloat(elem.getAttribute("sum")); } catch (Exception e) {}
							try { s.percent = Float.parseFloat(elem.getAttribute("percent")); } catch (Exception e) {}
							orderParam.add(s);
						}
					}
				}
			} catch (Exception e) {
			    // Any parse error is logged. Services added before the error stay in the list.
			    Logger.error(e);
			}
		}
	}

	/**
	 * Сохранить список доп. услуг в файл
	 */
	public void save() {
		try {
			if (orderParam != null) {
				StringBuilder writer = new StringBuilder();
				writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				writer.append("<TMDriverAndroid>");
				writer.append("<ServicesVersion value=\""+orderParamVersion+"\"/>");
				writer.append("<Services>");
				for (int i=0; i<orderParam.size(); i++) {
					TMDriverClasses.OrderParam s = orderParam.get(i);
					// The name is escaped with Utils.textToXml so quotes and markup in it keep the
					// attribute valid. The numbers are written as Java formats them, which
					// Float.parseFloat in load reads back.
					writer.append("<Service id=\""+s.id+"\" name=\""+Utils.textToXml(s.name)+"\" sum=\""+s.sum+"\" percent=\""+s.percent+"\"/>");
				}
				writer.append("</Services>");
				writer.append("</TMDriverAndroid>");
				Utils.saveDatFile(context, "Services.dat", writer);
			}
		} catch (Exception e) {
            Logger.error(e);
		}
	}

}
