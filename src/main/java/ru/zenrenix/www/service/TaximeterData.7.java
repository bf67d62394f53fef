package ru.zenrenix.www.service;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.BillRow;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.script.VMListRepository;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TaximeterData {
    private int isPrintFiscalCheckId;
    private double movingDistance;
    private int movingTimeSec;
    private double tripDistance;
    private int tripTimeSec;
    private long waitTimeSec;

    public boolean taximeterLogIsUsed = false;
    private boolean stoppingMode = false;

    private float sum = 0;
    private float totalSum = 0;
    private boolean useTotalSum = false;

    /**
     * Cумма в виде строки
     */
    private String sumStr = "0";

    private float bankCardSum = 0; // Сумма оплаты банковской картой
    private float fastAutoPaymentBankCardSum = 0; // Сумма оплаты в приложении
    private float orderBankCardSum = 0; // Сумма оплаты банковской картой для заказа

    private ArrayList<PaymentInfo> paymentCashless = new ArrayList<PaymentInfo>();
    private String caption = "";// Заголовок таксометра

    // Списки строк и чисел для скрипта
    private ArrayList<TempString> tempStrings = new ArrayList<TempString>();
    private ArrayList<TempInteger> tempIntegers = new ArrayList<TempInteger>();
    private ArrayList<TempFloat> tempFloats = new ArrayList<TempFloat>();
    private ArrayList<ExtConstString> extConstStrings = new ArrayList<ExtConstString>();
    private ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<ExtConstInteger>();
    private ArrayList<ExtConstFloat> extConstFloats = new ArrayList<ExtConstFloat>();

    private String taximeterExtraInfo = ""; // дополнительные значения таксометра

    private Bill bill = new Bill();                    // Список строк счета
    private OrderData orderData = new OrderData();                // Данные заказа
    private ArrayList<MoreString> moreStrings = new ArrayList<MoreString>(); // Список строк детализации
    private float curHandSum = 0;                // Текущая (последняя) введенная пользователем в окне таксометра сумма
    private boolean useTaximeter = true;     // Использовать таксометр
    private Enums.AmountModify amountModify = Enums.AmountModify.Never;        // Разрешение на изменение значения пользователем
    private Enums.OrderState orderState = Enums.OrderState.None;

    private DriverInfo drvInfo = new DriverInfo();

    // Настройки для TM-таксометра
    private int indexLastSelectButton = -1;//индекс нажатой кнопки
    private ArrayList<TariffButton> tariffButtons = new ArrayList<TariffButton>();//Список кнопок

    private boolean handSumLessRestrict = false;//управление ограничением значения введеной руками суммы
    private boolean showPausingBtn = false;          //показывать(активировать) кнопку перерыва
    private boolean showStopingBtn = false;          //показывать(активировать) кнопку остановки-работы

    // звуки
    private int startTaximeterSoundPlayRule = 0;
    private int finishTaximeterSoundPlayRule = 0;

    //Путь зон/стоянок
    private int zonesPathGroupId = 0;
    //телефон создателя такси
    private String creatorTaxiPhone = "";

    private boolean useAutoPayment = false;       //автоматическое списание(налит. по безналу)
    private byte autoPaymentStatus = -1;       //признак успешности списаниея (налит. по безналу)

    private boolean useCalcTMRoute = false;       //признак использования расчета ТМ
    private int calcTMRoutePeriodSec = 0;       //период расчета ТМ
    private int calcTMRouteFinishTimeout = 15;      //время(сек) таймаута ожидания окончания маршрута

    private VMListRepository listRep;

    private Context context;

    private ScriptManager scriptManager;

    public void addLog(String message, boolean isSystemMessage) {
        Logger.info("addLog " + message);
        try {
            if (isSystemMessage && !taximeterLogIsUsed) taximeterLogIsUsed = true;
            String path = context.getFilesDir().getPath();
            FileWriter fw = new FileWriter(path + "/taximeter.log", true);
            if (!isSystemMessage) {
                fw.append(DateFormat.format("yyyy-MM-dd kk:mm:ss ", System.currentTimeMillis()));

            }
            fw.append(message).append("\r\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    private String loadLog() {
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        try {
            FileInputStream fIS = context.openFileInput("taximeter.log");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fIS));
            String str;
            while ((str = reader.readLine()) != null) {
                sb.append(str).append("\r\n");
                found = true;
            }
        } catch (FileNotFoundException fnf) {
        } catch (Exception e) {
            Logger.error(e);
        }
        if (found && !taximeterLogIsUsed && scriptManager.isUseTaximeterLog()) taximeterLogIsUsed = true;
        return found ? sb.toString() : "";
    }


    public void load() {
        if (orderData == null) {
            if (isUseSystemLog()) addLog("TaximeterData.load(): new OrderData()", false);
            orderData = new OrderData();
        }
        FileInputStream inputStream;
        try {
            try {
                inputStream = context.openFileInput("taximeter.dat");

            } catch (FileNotFoundException e) {
                // файл не найден
                inputStream = null;
            }

            if (inputStream == null) return;

            // Изготовим построитель документов
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = null;
            try {
                String str = Utils.convertStreamToString(inputStream);
                String xmlData = Utils.XorString(str, "");
                InputStream isData = new ByteArrayInputStream(xmlData.getBytes());
                try {
                    // Построим по нему документ
                    doc = builder.parse(isData);
                } catch (Exception e) {
                    Logger.error(e);
                }
                isData.close();
            } catch (Exception e2) {
                Logger.error(e2);
            }
            inputStream.close();
            if (doc == null) return;

            //Позаказные данные
            NodeList ndList = doc.getDocumentElement().getElementsByTagName("order");//Позаказные данные
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);

                //определение нового заказа
                orderData = new OrderData();
                orderData.marketCity = null;
                orderData.attributes = new int[0];
                orderData.stops = new String[0];
                orderData.stopZones = new int[0];

                orderData.id = Utils.str2Int(el.getAttribute(""), -1);
                orderData.tariffID = Utils.str2Int(el.getAttribute("tariffId"), 0);
                orderData.blockAmount = Utils.str2Bool(el.getAttribute("blockAmount"), false);
                orderData.handSum = Utils.str2Bool(el.getAttribute("handSum"), false);
                orderData.minHandSum = Utils.str2Float(el.getAttribute("minHandSum"), 0);
                orderData.operSum = Utils.str2Float(el.getAttribute("operSum"), 0);
                orderData.orderParamName = el.getAttribute("serviceName");
                orderData.customer = el.getAttribute("customer");
                orderData.clientName = el.getAttribute("clientName");
                orderData.phone = el.getAttribute("phone");
                orderData.clientGroupName = el.getAttribute("clientGroupName");
                orderData.clientNumber = el.getAttribute("clientNumber");

                orderData.passenger = el.getAttribute("passenger");
                orderData.udsName = el.getAttribute("");
                orderData.discountCardName = el.getAttribute("discountCardName");
                orderData.sourceAddress = el.getAttribute("sourceAddress");
                orderData.destAddress = el.getAttribute("destAddress");
                creatorTaxiPhone = el.getAttribute("creatorTaxiPhone");
                orderData.sourceZoneId = Utils.str2Int(el.getAttribute("sourceZoneId"), -1);
                orderData.destZoneId = Utils.str2Int(el.getAttribute("destZoneId"), -1);
                orderData.discountId = Utils.str2Int(el.getAttribute("discountId"), -1);
                orderData.discountName = el.getAttribute("discountName");
                orderData.borderGUID = el.getAttribute("borderGuid");
                orderData.useFiscalization = Utils.str2Bool(el.getAttribute("useFiscalization"), false);
                isPrintFiscalCheckId = Utils.str2Int(el.getAttribute("isPrintFiscalCheckId"), 0);

                try {
                    orderData.clientType = Byte.valueOf(el.getAttribute("clientType"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.creatorTaxiMarketId = Integer.parseInt(el.getAttribute("creatorTaxiMarketId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.creatorTaxiMarketType = Integer.parseInt(el.getAttribute("creatorTaxiMarketType"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketTariffId = Integer.parseInt(el.getAttribute("marketTariffId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketDiscountSum = Float.parseFloat(el.getAttribute("marketDiscountSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketDiscountPercent = Float.parseFloat(el.getAttribute("marketDiscountPercent"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.orderParamSum = Float.parseFloat(el.getAttribute("serviceSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.orderParamPercent = Float.parseFloat(el.getAttribute("servicePercent"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.sourceDistCountry = Float.parseFloat(el.getAttribute("sourceDistCountry"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.taxmZonesSum = Float.parseFloat(el.getAttribute("taxmZonesSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.yandexCreditCardPayment = Boolean.parseBoolean(el.getAttribute("yandexCreditCardPayment"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.taxmTotalDiscSum = Float.parseFloat(el.getAttribute("taxmTotalDiscSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.taxmTotalDiscPercent = Float.parseFloat(el.getAttribute("taxmTotalDiscPercent"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.backFree = Boolean.parseBoolean(el.getAttribute("backFree"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isHourly = Boolean.parseBoolean(el.getAttribute("isHourly"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isCountry = Boolean.parseBoolean(el.getAttribute("isCountry"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isPrizeOrder = Boolean.parseBoolean(el.getAttribute("isPrize"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isBorderOrder = Boolean.parseBoolean(el.getAttribute("isBorder"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isPrior = Boolean.parseBoolean(el.getAttribute("isPrior"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.isPersonalOrder = Boolean.parseBoolean(el.getAttribute("isPersonal"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientId = Integer.parseInt(el.getAttribute("clientId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientGroupId = Utils.str2Int(el.getAttribute("clientGroupId"), 0);
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.creationWay = Enums.OrderCreationWayEnum.valueOf(el.getAttribute("creationWay"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    orderData.cashless = Boolean.parseBoolean(el.getAttribute("cashless"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.udsId = Integer.parseInt(el.getAttribute(""));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.canUseBonus = Boolean.parseBoolean(el.getAttribute("useCashBonusAndCashless"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.cashSum = Float.parseFloat(el.getAttribute("cashSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.cashlessSum = Float.parseFloat(el.getAttribute("cashlessSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.bonusSum = Float.parseFloat(el.getAttribute("bonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientUseBonus = Boolean.parseBoolean(el.getAttribute("clientUseBonus"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientBonusBalance = Float.parseFloat(el.getAttribute("clientBonusBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientBalance = Float.parseFloat(el.getAttribute("clientBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientMinBalance = Float.parseFloat(el.getAttribute("clientMinBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.clientUseMinBalance = Boolean.parseBoolean(el.getAttribute("clientUseMinBalance"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.useMaxBonusSum = Boolean.parseBoolean(el.getAttribute("useMaxBonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.tpOrderAndUseBonusOrBankCard = Boolean.parseBoolean(el.getAttribute("taxiCallerOrderAndUseBonus"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.maxBonusSum = Float.parseFloat(el.getAttribute("maxBonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.marketChannel = Integer.parseInt(el.getAttribute("marketChannel"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.marketBonusSum = Float.parseFloat(el.getAttribute("marketBonusSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    orderData.startTime = Long.parseLong(el.getAttribute("startTimeMinuteOfDay"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    curHandSum = Float.parseFloat(el.getAttribute("curHandSum"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.costForDriver = Float.parseFloat(el.getAttribute("costForDriver"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }
                try {
                    orderData.fiscalStatus = Enums.FiscalOperationStatusEnum.valueOf(el.getAttribute("fiscalStatus"));
                } catch (Exception e) {
                    Logger.error(e);
                }
                try {
                    zonesPathGroupId = Integer.parseInt(el.getAttribute("zonesPathGroupId"));
                } catch (NumberFormatException nfe) {
                    Logger.error(nfe);
                }

                try {
                    useAutoPayment = Boolean.parseBoolean(el.getAttribute("useAutoPayment"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    autoPaymentStatus = Byte.parseByte(el.getAttribute("autoPaymentStatus"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    useCalcTMRoute = Boolean.parseBoolean(el.getAttribute("useCalcTMRoute"));
                } catch (Exception e) {
                    Logger.error(e);
                }
                try {
                    calcTMRoutePeriodSec = Integer.parseInt(el.getAttribute("calcTMRoutePeriodSec"));
                } catch (Exception e) {
                    Logger.error(e);
                }

                try {
                    calcTMRouteFinishTimeout = Integer.parseInt(el.getAttribute("calcTMRouteFinishTimeout"));
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("taximeterExtraInfo");
            ndList = ndList.item(0).getChildNodes();
            if (ndList.getLength() > 0) {
                taximeterExtraInfo = ndList.item(0).getNodeValue();
                fillTaximeterExtraInfoMap();
            }

            ndList = doc.getDocumentElement().getElementsByTagName("zoneStops");//Остановки по зонам
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("zoneStop");
                orderData.stopZones = new int[ndList.getLength()];
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    orderData.stopZones[i] = Utils.str2Int(el.getAttribute(""), -1);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("services");//Services для order
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("service");
                orderData.attributes = new int[ndList.getLength()];
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    orderData.attributes[i] = Utils.str2Int(el.getAttribute(""), -1);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("stops");
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("stop");
                orderData.stops = new String[ndList.getLength()];
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    try {
                        orderData.stops[i] = el.getAttribute("addr");
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("coords");
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                ndList = el.getElementsByTagName("");
                ArrayList<RoutePoint> coordList = new ArrayList<RoutePoint>();
                for (int i = 0; i < ndList.getLength(); i++) {
                    el = (Element) ndList.item(i);
                    RoutePoint rp = new RoutePoint();
                    rp.name = el.getAttribute("name");
                    rp.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                    rp.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                    coordList.add(rp);
                }
                setCoords(coordList);
            }
            ndList = doc.getDocumentElement().getElementsByTagName("fact_route");
            if (ndList.getLength() > 0) {
                try {
                    Element elMain = (Element) ndList.item(0);
                    NodeList ndListSub = elMain.getElementsByTagName("source");
                    if (ndListSub.getLength() > 0) {
                        Element el = (Element) ndListSub.item(0);
                        RoutePoint rp = new RoutePoint();
                        rp.name = el.getAttribute("name");
                        rp.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                        rp.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                        getOrderData().factSourceAddress = rp;
                    }
                    elMain = (Element) ndList.item(0);
                    ndListSub = elMain.getElementsByTagName("");
                    RoutePoints stopsList = new RoutePoints();
                    for (int i = 0; i < ndListSub.getLength(); i++) {
                        Element el = (Element) ndListSub.item(i);
                        RoutePoint rp = new RoutePoint();
                        rp.name = el.getAttribute("name");
                        rp.time = Long.parseLong(el.getAttribute("time"));
                        rp.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                        rp.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                        stopsList.add(rp);
                    }
                    getOrderData().factStops = stopsList;
                } catch (NullPointerException nue){
                    Logger.error(nue);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("marketCity");
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                orderData.marketCity = new City();
                orderData.marketCity.id = Utils.str2Int(el.getAttribute(""), -1);
                orderData.marketCity.name = el.getAttribute("name");
                orderData.marketCity.points.clear();
                ndList = doc.getDocumentElement().getElementsByTagName("Points");
                if (ndList.getLength() > 0){
                    Element elm = (Element) ndList.item(0);
                    ndList = elm.getElementsByTagName("");
                    for (int i = 0; i < ndList.getLength(); i++) {
                        el = (Element) ndList.item(i);
                        TMDriverClasses.MapPoint mapPoint = new TMDriverClasses.MapPoint();
                        mapPoint.lat = Utils.str2Float(el.getAttribute("lat"), 0);
                        mapPoint.lon = Utils.str2Float(el.getAttribute("lon"), 0);
                        orderData.marketCity.points.add(mapPoint);
                    }
                }

            }

            //General data

            //Данные для работы таксометра
            ndList = doc.getDocumentElement().getElementsByTagName("taxm");//Основные данные
            if (ndList.getLength() > 0) {
                Element el = (Element) ndList.item(0);
                setState(TaximeterState.parse(el.getAttribute("state")));
                stoppingMode = Utils.str2Bool(el.getAttribute("stoppingMode"), false);
                tripDistance = Utils.str2Double(el.getAttribute("tripDistance"), 0);
                tripTimeSec = Utils.str2Int(el.getAttribute("tripTimeSec"), 0);
                movingDistance = Utils.str2Int(el.getAttribute("movingDistance"), 0);
                movingTimeSec = Utils.str2Int(el.getAttribute("movingTimeSec"), 0);
                waitTimeSec = Utils.str2Int(el.getAttribute("waitTimeSec"), 0);

                sumStr = el.getAttribute("sumStr");
                bankCardSum = Utils.str2Float(el.getAttribute("bankCardSum"), 0);//заплатил картой
                orderBankCardSum = Utils.str2Float(el.getAttribute("orderBankCardSum"), 0);//заплатил картой (промежуточное значение)
                fastAutoPaymentBankCardSum = Utils.str2Float(el.getAttribute("fastAutoPaymentBankCardSum"), 0);//заплатил в приложении
                caption = el.getAttribute("caption");
                sum = Utils.str2Float(el.getAttribute("sum"), 0);
                totalSum = Utils.str2Float(el.getAttribute("totalSum"), 0);
                useTotalSum = Utils.str2Bool(el.getAttribute("useTotalSum"), false);
            }

            ndList = doc.getDocumentElement().getElementsByTagName("tempIntegers");//int-s Данные
            if (ndList.getLength() > 0) {
                tempIntegers.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TempInteger tempInt = new TempInteger();
                    tempInt.name = el.getAttribute("");
                    tempInt.value = Utils.str2Int(el.getAttribute(""), 0);
                    tempIntegers.add(tempInt);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("tempFloats");//float-s Данные
            if (ndList.getLength() > 0) {
                tempFloats.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TempFloat tempFlt = new TempFloat();
                    tempFlt.name = el.getAttribute("");
                    tempFlt.value = Utils.str2Float(el.getAttribute(""), 0);
                    tempFloats.add(tempFlt);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("tempStrings");//String-s Данные
            if (ndList.getLength() > 0) {
                tempStrings.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TempString tempStr = new TempString();
                    tempStr.name = el.getAttribute("");
                    tempStr.value = el.getAttribute("");
                    tempStrings.add(tempStr);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("extConstIntegers");//ExtConstInt-s Данные
            if (ndList.getLength() > 0) {
                extConstIntegers.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    ExtConstInteger extConstInt = new ExtConstInteger();
                    extConstInt.name = el.getAttribute("");
                    extConstInt.value = Utils.str2Int(el.getAttribute(""), 0);
                    extConstIntegers.add(extConstInt);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("extConstFloats");//ExtConstFlt-s Данные
            if (ndList.getLength() > 0) {
                extConstFloats.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    ExtConstFloat extConstFlt = new ExtConstFloat();
                    extConstFlt.name = el.getAttribute("");
                    extConstFlt.value = Utils.str2Float(el.getAttribute(""), 0);
                    extConstFloats.add(extConstFlt);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("extConstStrings");//ExtConstStr-s Данные
            if (ndList.getLength() > 0) {
                extConstStrings.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    ExtConstString extConstStr = new ExtConstString();
                    extConstStr.name = el.getAttribute("");
                    extConstStr.value = el.getAttribute("");
                    extConstStrings.add(extConstStr);
                }
            }
            ndList = doc.getDocumentElement().getElementsByTagName("bill");//BillRow-s Данные. Позиции для выставления счета.
            if (ndList.getLength() > 0) {
                bill.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    BillRow billRow = new BillRow();
                    billRow.code = el.getAttribute("");
                    billRow.text = el.getAttribute("");
                    billRow.value = el.getAttribute("");
                    billRow.sum = el.getAttribute("");
                    bill.add(billRow);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("moreStrings");//строки детализации
            if (ndList.getLength() > 0) {
                moreStrings.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    MoreString moreStr = new MoreString();
                    moreStr.index = Utils.str2Int(el.getAttribute(""), 0);
                    moreStr.text = el.getAttribute("");
                    moreStrings.add(moreStr);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("cashLessPay");//безналичная оплата таксометра
            if (ndList.getLength() > 0) {
                paymentCashless.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("PaymentInfo");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    PaymentInfo cashLessPay = new PaymentInfo();
                    try {
                        cashLessPay.amount = Integer.parseInt(el.getAttribute("cashLessSum"));
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    cashLessPay.phone = el.getAttribute("phoneClient");
                    cashLessPay.approval = el.getAttribute("approval");
                    try {
                        cashLessPay.payment = el.getAttribute("payment");
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    cashLessPay.pan = el.getAttribute("cardInfo");
                    try {
                        cashLessPay.cardType = Integer.parseInt(el.getAttribute("cardType"));
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    try {
                        cashLessPay.date = Integer.parseInt(el.getAttribute("date"));
                    } catch (NumberFormatException nfe) {
                        Logger.error(nfe);
                    }
                    paymentCashless.add(cashLessPay);
                }
            }

            ndList = doc.getDocumentElement().getElementsByTagName("properties");//Свойства: разрешение на изменение значения пользователем
            if (ndList.getLength() > 0) {
                amountModify = Enums.AmountModify.Always;
                orderState = Enums.OrderState.None;
                Element el = (Element) ndList.item(0);
                useTaximeter = Utils.str2Bool(el.getAttribute("useTaximeter"), true);
                amountModify = Enums.AmountModify.valueOf(el.getAttribute("amountModify"));
                orderState = Enums.OrderState.valueOf(el.getAttribute("currentOrderState"));

                handSumLessRestrict = Utils.str2Bool(el.getAttribute("handSumLessRestrict"), false);
                showPausingBtn = Utils.str2Bool(el.getAttribute("showPausingBtn"), false);
                showStopingBtn = Utils.str2Bool(el.getAttribute("showStopingBtn"), false);

                startTaximeterSoundPlayRule = Utils.str2Int(el.getAttribute("startTaximeterSoundPlayRules"), -1);
                finishTaximeterSoundPlayRule = Utils.str2Int(el.getAttribute("finishTaximeterSoundPlayRules"), -1);
            }
            ndList = doc.getDocumentElement().getElementsByTagName("DriverInfo");//Данные водителя
            if (ndList.getLength() > 0) {
                drvInfo = new DriverInfo();
                Element el = (Element) ndList.item(0);
                try {
                    drvInfo.drvName = el.getAttribute("");
                    drvInfo.drvCrewCode = el.getAttribute("drvCrewCode");
                    drvInfo.drvCarMark = el.getAttribute("");
                    drvInfo.drvCarModel = el.getAttribute("");
                    drvInfo.drvCarColor = el.getAttribute("");
                    drvInfo.drvCarGosnumber = el.getAttribute("drvCarGosnumber");
                    drvInfo.drvGroupId = Integer.parseInt(el.getAttribute(""));
                    drvInfo.drvGroupName = el.getAttribute("drvGroupName");
                } catch (Exception e) {
                    Logger.error(e);
                }

            }
            ndList = doc.getDocumentElement().getElementsByTagName("tariffButtons");//Данные кнопок
            if (ndList.getLength() > 0) {
                tariffButtons.clear();

                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    TariffButton tb = new TariffButton(el.getAttribute("code"));
                    tb.setText(el.getAttribute("text"));
                    tb.setEnabled(Utils.str2Bool(el.getAttribute("enabled"), true));
                    tb.setVisible(Utils.str2Bool(el.getAttribute("visible"), true));
                    tb.setLongClick(Utils.str2Bool(el.getAttribute("longClick"), false));
                    tariffButtons.add(tb);
                }

                if (tariffButtons.size() > 0) indexLastSelectButton = 0;
            }

            ndList = doc.getDocumentElement().getElementsByTagName("combinedOrders");
            if (ndList.getLength() > 0) {
                orderData.combinedOrders.clear();
                Element el = (Element) ndList.item(0);
                NodeList ndListSub = el.getElementsByTagName("combinedOrder");
                for (int i = 0; i < ndListSub.getLength(); i++) {
                    el = (Element) ndListSub.item(i);
                    OrderListItem combinedOrder = new OrderListItem();
                    combinedOrder.id = Utils.str2Int(el.getAttribute(""), -1);
                    combinedOrder.clientGroupId = Utils.str2Int(el.getAttribute("clientGroupId"), 0);
                    combinedOrder.callBackToClientState = Utils.str2Int(el.getAttribute("callBackToClientState"), -1);
                    combinedOrder.clientSmsStatus = Utils.str2Int(el.getAttribute("clientSmsStatus"), -1);
                    combinedOrder.sourceTime = Utils.str2Int(el.getAttribute("sourceTime"), 0);
                    combinedOrder.gprsState = Enums.GPRSOrderStateEnum.value(Utils.str2Int(el.getAttribute(""), 1));
                    combinedOrder.clientNumber = el.getAttribute("clientNumber");
                    combinedOrder.clientPhone = el.getAttribute("clientPhone");
                    combinedOrder.clientName = el.getAttribute("clientName");
                    combinedOrder.customer = el.getAttribute("customer");
                    combinedOrder.passenger = el.getAttribute("passenger");
                    combinedOrder.clientGroupName = el.getAttribute("clientGroupName");
                    combinedOrder.comments = el.getAttribute("comments");
                    combinedOrder.sourceAddress = el.getAttribute("sourceAddress");
                    combinedOrder.source = combinedOrder.sourceAddress;
                    combinedOrder.destAddress = el.getAttribute("destAddress");
                    {
                        NodeList elList = el.getElementsByTagName("combinedStop");
                        combinedOrder.stops = new String[elList.getLength()];
                        for (int i2 = 0; i2 < elList.getLength(); i2++) {
                            combinedOrder.stops[i2] = ((Element) elList.item(i2)).getAttribute("addr");
                        }
                    }
                    {
                        NodeList elList = el.getElementsByTagName("combinedPoint");
                        combinedOrder.route = new RoutePoints(elList.getLength());
                        for (int i2 = 0; i2 < elList.getLength(); i2++) {
                            Element el2 = (Element) elList.item(i2);
                            RoutePoint rp = new RoutePoint();
                            rp.name = el2.getAttribute("name");
                            rp.lat = Utils.str2Float(el2.getAttribute("lat"), 0);
                            rp.lon = Utils.str2Float(el2.getAttribute("lon"), 0);
                            combinedOrder.route.add(rp);
                        }
                    }
                    orderData.combinedOrders.add(combinedOrder);
                }
            }

            // дополнительные таксометры
            loadTariffFile();
            // фискалы
            loadFiscalInfoFile();

            // инициализация репозитория
            if (listRep == null) listRep = new VMListRepository();
            listRep.load();
            prepareCitiesAndZones();
            restoreTaximeter();

            if (orderData.isBorderOrder && Core.getMainActivity() != null) {
                Core.showTaximeter();
                try {
                    Network.getInstance().sendStartBorderOrder(getBorderTariffType(), orderData.tariffID, orderData.startTime);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private class TempString {
        String name;
        String value;
    }

    private class TempInteger {
        String name;
        int value;
    }

    private class TempFloat {
        String name;
        float value;
    }

    private class ExtConstString {
        String name;
        String value;
    }

    private class ExtConstInteger {
        String name;
        int value;
    }

    private class ExtConstFloat {
        String name;
        float value;
    }

    private class MoreString {
        int index;
        String text;
    }


}
