package ru.zenrenix.www.service;

import android.content.Context;
import java.util.ArrayList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.BillRow;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.script.VMListRepository;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TaximeterData  {

	/**
	 * Состояние работы таксометра
	 */
	private TaximeterState state = TaximeterState.None;
	
	/**
	 * Таксометер в режиме ожидания
	 */
	private boolean stoppingMode = false;
	
	/**
	 * Промежуточная сумма
	 */
	private float sum = 0;

	/**
	 * Итоговая сумма
	 */
	private float totalSum = 0;
	private boolean useTotalSum = false;
	
	/**
	 * Сумма, которая  уже была взята с банковской карты
	 */
	private float bankCardSum = 0;
	
	/**
	 *  Сумма на которую была совершена оплата банковской картой
	 *  с помощью автоматической предавторизации
	 */
	private float fastAutoPaymentBankCardSum = 0;

	/**
	 * Сумма на которую была совершена оплата банковской картой
	 */
	private float orderBankCardSum = 0;
	
	/**
	 * Данные о безналичной оплате картами по заказу
	 */
	private ArrayList<PaymentInfo> paymentCashless = new ArrayList<PaymentInfo>();
	
	/**
	 * Пройденная дистанция
	 */
	private double tripDistance;
	
	/**
	 * Дистанция в движении
	 */
	private double movingDistance;
	
	/**
	 * Строковое представление текущей суммы
	 */
	private String sumStr = "0";
	
	
	/**
	 * Время в пути в сек
	 */
	private int tripTimeSec;
	
	/**
	 * Время в движении в сек
	 */
	private int movingTimeSec;
	
	/**
	 * Время ожидания. Это время - то на которое таксометр был переведен в режим ожидания
	 */
	private long waitTimeSec;
	
	/**
	 * Надпись в диалоге таксометра
	 */
	private String caption = "";
	
	/**
	 * Временные строковые переменные из сценария
	 */
	private ArrayList<TempString> tempStrings = new ArrayList<TempString>();
	
	/**
	 * Временные целочисленные переменные из сценария
	 */
	private ArrayList<TempInteger> tempIntegers = new ArrayList<TempInteger>();
	
	/**
	 * Временные вещественные переменные из сценария
	 */
	private ArrayList<TempFloat> tempFloats = new ArrayList<TempFloat>();
	
	/**
	 * Внешние постоянные строковые переменные из сценария
	 */
	private ArrayList<ExtConstString> extConstStrings = new ArrayList<ExtConstString>();
	
	/**
	 * Внешние  постоянные целочисленные переменные из сценария
	 */
	private ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<ExtConstInteger>();
	
	/**
	 * Внешние  постоянные вещественные переменные из сценария
	 */
	private ArrayList<ExtConstFloat> extConstFloats = new ArrayList<ExtConstFloat>();
	
	/**
	 * Дополнительные сведения, которые заносятся в переменную taximeterExtraInfo в сценарии
	 */
	private String taximeterExtraInfo = "";
	
	/**
	 * Счет
	 */
	private Bill bill = new Bill();
	
	/**
	 * Данные заказа
	 */
	private OrderData orderData = new OrderData();
	
	/**
	 * Переменные more0, more1, ...
	 */
	private ArrayList<MoreString> moreStrings = new ArrayList<MoreString>();
	
	/**
	 * Сумма введенная вручную
	 */
	private float curHandSum = 0;
	
	/**
	 * Используется ли таксометр
	 */
	private boolean useTaximeter = true;
	
	/**
	 * Может ли таксометр изменить сумму и статус
	 */
	private Enums.AmountModify amountModify = Enums.AmountModify.Never;
	
	/**
	 * Текущий статус заказа в таксометре
	 */
	private Enums.OrderState orderState = Enums.OrderState.None;
	
	/**
	 * Данные водителя 
	 */
	private DriverInfo drvInfo = new DriverInfo();
	
	/**
	 * Кнопки секции "Тариф"
	 */
	private ArrayList<TariffButton> tariffButtons = new ArrayList<TariffButton>();
	
	/**
	 * Можно ли ввести сумму, измерть которой будет ниже минимальной, заранее установленной в диалоге
	 */
	private boolean handSumLessRestrict = false;
	
	/**
	 * Отображать кнопку "пауза" в текущем диалоге таксометра 
	 */
	private boolean showPausingBtn = false;
	
	/**
	 * Отображать кнопку "Остановить" в текущем диалоге таксометра 
	 */
	private boolean showStopingBtn = false;
	
	/**
	 * Правило проигрывания звука при старте таксометра
	 */
	private int startTaximeterSoundPlayRule = 0;
	
	/**
	 * Правило проигрывания звука при завершении таксометра
	 */
	private int finishTaximeterSoundPlayRule = 0;
	
	/**
	 * ID пути между зонами
	 */
	private int zonesPathGroupId = 0;
	
	/**
	 * Телефон такси, создавшего заказ
	 */
	private String creatorTaxiPhone = "";
	
	/**
	 * Можно ли использовать автоплатеж по заказу
	 */
	private boolean useAutoPayment = false;
	
	/**
	 * Текущий статус автоплатежа
	 */
	private byte autoPaymentStatus = -1;
	
	/**
	 * Использовать ли функцию пересчетах ссумы по точкам (с tracker-а)
	 */
	private boolean useCalcTMRoute = false;
	
	/**
	 * Частота запросов данных, если функция пересчета по точкам используется
	 */
	private int calcTMRoutePeriodSec = 0;
	
	/**
	 * Время ожидания в секундах перед остановом работы функции calcTMRoute, если ничего не произошло
	 */
	private int calcTMRouteFinishTimeout = 15;
		
	/**
	 * Есть ли повторная печать чека
	 */
	private int isPrintFiscalCheckId;
	
	/**
	 * Репозиторий списков сценария
	 */
	private VMListRepository listRep;
	
	/**
	 * Контекст для работы с файлами
	 */
	private Context context;
	
	/**
	 * Сохранить состояние таксометра в файл
	 */
	public void save() {
		// Any exception while building the XML or writing it is logged and swallowed, so a failed
		// save leaves the previous taximeter.dat in place and the caller is never told.
		try {
			
			// The whole state is built in memory as one string and written with a single call at
			// the end, so the file gets either the complete document or nothing from this run.
			StringBuilder sb = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>").append("<taximeter>");	

			// Attribute names here are the keys the file is read back by, and some differ from the
			// field names: taxiCallerOrderAndUseBonus holds tpOrderAndUseBonusOrBankCard,
			// startTimeMinuteOfDay holds startTime, isPrize and isBorder hold isPrizeOrder and
			// isBorderOrder. Renaming a key breaks files saved by the running app.
			sb.append("<order ").append("id=\"").append(orderData.getId()).append("\" ").
			append("tariffId=\"").append(orderData.tariffID).append("\" ").
			append("creatorTaxiMarketId=\"").append(orderData.creatorTaxiMarketId).append("\" ").
			append("creatorTaxiMarketType=\"").append(orderData.creatorTaxiMarketType).append("\" ").
			append("marketTariffId=\"").append(orderData.marketTariffId).append("\" ").
			append("marketDiscountSum=\"").append(orderData.marketDiscountSum).append("\" ").
			append("marketDiscountPercent=\"").append(orderData.marketDiscountPercent).append("\" ").
			append("serviceName=\"").append(Utils.textToXml(orderData.orderParamName)).append("\" ").
			append("serviceSum=\"").append(orderData.orderParamSum).append("\" ").
			append("servicePercent=\"").append(orderData.orderParamPercent).append("\" ");
				// zonesPathGroupId, creatorTaxiPhone, the auto payment fields, the calcTMRoute
				// fields and isPrintFiscalCheckId live in this class but are written into the
				// order element, so they must be read back from there.
				sb.append("sourceDistCountry=\"").append(orderData.sourceDistCountry).append("\" ").
			append("taxmZonesSum=\"").append(orderData.taxmZonesSum).append("\" ").
			append("yandexCreditCardPayment=\"").append(orderData.yandexCreditCardPayment).append("\" ").
			append("taxmTotalDiscSum=\"").append(orderData.taxmTotalDiscSum).append("\" ").
			append("taxmTotalDiscPercent=\"").append(orderData.taxmTotalDiscPercent).append("\" ").
			append("backFree=\"").append(orderData.backFree).append("\" ").
			append("isHourly=\"").append(orderData.isHourly).append("\" ").
			append("isCountry=\"").append(orderData.isCountry).append("\" ").
			append("isPrize=\"").append(orderData.isPrizeOrder).append("\" ").
			append("isBorder=\"").append(orderData.isBorderOrder).append("\" ").
			append("isPrior=\"").append(orderData.isPrior).append("\" ").
			append("isPersonal=\"").append(orderData.isPersonalOrder).append("\" ").
			append("blockAmount=\"").append(orderData.blockAmount).append("\" ").
			append("handSum=\"").append(orderData.handSum).append("\" ").
			append("operSum=\"").append(orderData.operSum).append("\" ").
			append("minHandSum=\"").append(orderData.minHandSum).append("\" ").
			append("phone=\"").append(xmlAttr(orderData.phone)).append("\" ").
			append("clientId=\"").append(orderData.clientId).append("\" ").
			append("customer=\"").append(xmlAttr(orderData.customer)).append("\" ").
			append("clientName=\"").append(xmlAttr(orderData.clientName)).append("\" ").
			append("clientType=\"").append(orderData.clientType).append("\" ").
			append("clientGroupId=\"").append(orderData.clientGroupId).append("\" ").
			append("clientGroupName=\"").append(xmlAttr(orderData.clientGroupName)).append("\" ").
			append("creationWay=\"").append(orderData.creationWay).append("\" ").
			append("clientNumber=\"").append(xmlAttr(orderData.clientNumber)).append("\" ").
			append("cashless=\"").append(orderData.cashless).append("\" ").
			append("passenger=\"").append(xmlAttr(orderData.passenger)).append("\" ").
			append("udsId=\"").append(orderData.udsId).append("\" ").
			append("udsName=\"").append(xmlAttr(orderData.udsName)).append("\" ").
			append("discountCardName=\"").append(xmlAttr(orderData.discountCardName)).append("\" ").
			append("canUseBonus=\"").append(orderData.canUseBonus).append("\" ").
			append("cashSum=\"").append(orderData.cashSum).append("\" ").
			append("cashlessSum=\"").append(orderData.cashlessSum).append("\" ").
			append("bonusSum=\"").append(orderData.bonusSum).append("\" ").
			append("clientUseBonus=\"").append(orderData.clientUseBonus).append("\" ").
			append("clientBonusBalance=\"").append(orderData.clientBonusBalance).append("\" ").
			append("clientBalance=\"").append(orderData.clientBalance).append("\" ").
			append("clientMinBalance=\"").append(orderData.clientMinBalance).append("\" ").
			append("clientUseMinBalance=\"").append(orderData.clientUseMinBalance).append("\" ").
			append("useMaxBonusSum=\"").append(orderData.useMaxBonusSum).append("\" ").
			append("taxiCallerOrderAndUseBonus=\"").append(orderData.tpOrderAndUseBonusOrBankCard).append("\" ").
			append("maxBonusSum=\"").append(orderData.maxBonusSum).append("\" ").
			append("marketChannel=\"").append(orderData.marketChannel).append("\" ").
			append("marketBonusSum=\"").append(orderData.marketBonusSum).append("\" ").
			append("sourceAddress=\"").append(xmlAttr(orderData.sourceAddress)).append("\" ").
			append("destAddress=\"").append(xmlAttr(orderData.destAddress)).append("\" ").
			append("startTimeMinuteOfDay=\"").append(orderData.startTime).append("\" ").
			append("zonesPathGroupId=\"").append(zonesPathGroupId).append("\" ").
			append("sourceZoneId=\"").append(orderData.sourceZoneId).append("\" ").
			append("destZoneId=\"").append(orderData.destZoneId).append("\" ").
			append("discountId=\"").append(orderData.discountId).append("\" ").
			append("discountName=\"").append(xmlAttr(orderData.discountName)).append("\" ").
			append("creatorTaxiPhone=\"").append(xmlAttr(creatorTaxiPhone)).append("\" ").
			append("useAutoPayment=\"").append(useAutoPayment).append("\" ").
			append("autoPaymentStatus=\"").append(autoPaymentStatus).append("\" ").
			append("useCalcTMRoute=\"").append(useCalcTMRoute).append("\" ").
			append("calcTMRoutePeriodSec=\"").append(calcTMRoutePeriodSec).append("\" ").
			append("calcTMRouteFinishTimeout=\"").append(calcTMRouteFinishTimeout).append("\" ").
			append("costForDriver=\"").append(orderData.costForDriver).append("\" ").
			append("isPrintFiscalCheckId=\"").append(isPrintFiscalCheckId).append("\" ").
			append("fiscalStatus=\"").append(orderData.fiscalStatus).append("\" ").
			append("borderGuid=\"").append(xmlAttr(orderData.borderGUID)).append("\" ").
			append("useFiscalization=\"").append(orderData.useFiscalization).append("\" ").
			append("curHandSum=\"").append(curHandSum).append("\" />");

			sb.append("<taximeterExtraInfo>").append(Utils.textToXml(taximeterExtraInfo)).append("</taximeterExtraInfo>");
			
			// Null arrays give no element at all, while empty arrays give an empty wrapper
			// element; readers must handle both.
			if (orderData.stopZones != null) {
				sb.append("<zoneStops>");
				for (int zoneId: orderData.stopZones) {
					sb.append("<zoneStop ")
					.append(" id=\"").append(zoneId).append("\" />");
				}
				sb.append("</zoneStops>");
			}
			
			if (orderData.attributes != null) {
				sb.append("<services>");
				for (int attr: orderData.attributes) {
					sb.append("<service ")
					.append(" id=\"").append(attr).append("\" />");
				}
				sb.append("</services>");
			}
			
	        if (orderData.stops != null) {
	            sb.append("<stops>");
	            for (int i = 0; i < orderData.stops.length; i++) {
	                sb.append("<stop")
	                        .append(" addr=\"")
	                        .append(xmlAttr(orderData.stops[i]))
	                        .append("\" />");
	            }
	            sb.append("</stops>");
	        }
			
	        // точки собираются отдельно, чтобы при ошибке в файл не попал незакрытый блок
	        try {
	            // Coords are built in their own builder and appended only once the loop finishes,
	            // so a NullPointerException mid-loop leaves no half-open <coords> block in the
	            // file; the whole section is dropped and the rest of the save still goes on.
	            if (getCoords() != null) {
	                StringBuilder coordsSb = new StringBuilder();
	                coordsSb.append("<coords>");
	                for (RoutePoint p : getCoords()) {
	                	coordsSb.append("<p ")
	                	.append("name=\"")
	                	.append(xmlAttr(p.name))
	                	.append("\" ")
	                	.append(" lat=\"")
	                	.append(p.lat)
	                	.append("\" ")
	                	.append(" lon=\"")
	                	.append(p.lon)
	                	.append("\" />");
	                }
	                sb.append(coordsSb.toString());
	                sb.append("</coords>");
	            }     
	        } catch (NullPointerException ex) {
                Logger.error(ex);	
	        }	

	        try {
	        	// The fact_route block is written only when getCoords() is not null, even though
	        	// it holds factSourceAddress and factStops; if there are no planned coords, the
	        	// actual route is not saved either.
	        	if (getCoords() != null) {
	        		StringBuilder factSb = new StringBuilder();
	        		factSb.append("<fact_route>");

	        		// фактический адрес посадки
	        		if (orderData.factSourceAddress != null) {
	        			RoutePoint point = orderData.factSourceAddress;
	        			factSb.append("<source ")
	                    .append("name=\"")
	                    .append(xmlAttr(point.name))
	                    .append("\" ")
	                    .append(" lat=\"")
	                    .append(point.lat)
	                    .append("\" ")
	                    .append(" lon=\"")
	                    .append(point.lon)
	                    .append("\" />");
	        		}
	        		
	        		if (orderData.factStops != null) {
	        			for (int i = 0; i < getOrderData().factStops.size(); i++) {
	        				RoutePoint point = getOrderData().factStops.get(i);
	        				factSb.append("<p ")
	        				.append("name=\"")
	        				.append(xmlAttr(point.name))
	        				.append("\" ")
	        				.append(" time=\"")
	        				.append(point.time)
	        				.append("\" ")
	        				.append(" lat=\"")
	        				.append(point.lat)
	        				.append("\" ")
	        				.append(" lon=\"")
	        				.append(point.lon)
	        				.append("\" />");
	        			}
	        		}

	        		// Same rule as for coords: factSb is appended only after every point is built,
	        		// so a null inside factStops drops the whole fact_route block rather than
	        		// leaving an unclosed tag.
	        		sb.append(factSb.toString());
	                sb.append("</fact_route>");
	            }     
	        } catch (NullPointerException ex) {
                Logger.error(ex);	
	        }	
			        
	        
			// marketCity.points is looped over without a null check; a null array throws, and the
			// outer catch then drops the whole save.
			if (orderData.marketCity != null) {
				sb.append("<marketCity ").append("id=\"").
				   append(orderData.marketCity.id).append("\" ").
				   append("name=\"").
				   append(Utils.textToXml(orderData.marketCity.name)).append("\" />");

				sb.append("<Points>");

				TMDriverClasses.MapPoint[] points = orderData.marketCity.points;

				for (TMDriverClasses.MapPoint point : points) {
					sb.append("<p ").append("lat=\"").
					append(String.valueOf(point.lat)).append("\" ").
					append(" lon=\"").append(String.valueOf(point.lon)).
					append("\" />");
				}

				sb.append("</Points>");
			}
			
			// Numbers are written with Java's default float and double text, e.g. a sum of 150.5
			// is stored as "150.5" and a large value may use exponent form like "1.0E7"; the
			// reader must parse that form.
			sb.append("<taxm ").
				append("state=\"").append(state).append("\" ").
				append("stoppingMode=\"").append(stoppingMode).append("\" ").
				append("tripDistance=\"").append(tripDistance).append("\" ").
				append("tripTimeSec=\"").append(tripTimeSec).append("\" ").
				append("movingDistance=\"").append(movingDistance).append("\" ").
				append("movingTimeSec=\"").append(movingTimeSec).append("\" ").
				append("waitTimeSec=\"").append(waitTimeSec).append("\" ").
				append("sumStr=\"").append(Utils.textToXml(sumStr)).append("\" ").
				append("bankCardSum=\"").append(bankCardSum).append("\" ").
				append("orderBankCardSum=\"").append(orderBankCardSum).append("\" ").
				append("fastAutoPaymentBankCardSum=\"").append(fastAutoPaymentBankCardSum).append("\" ").
				append("caption=\"").append(Utils.textToXml(caption)).append("\" ").
				append("totalSum=\"").append(totalSum).append("\" ").
				append("useTotalSum=\"").append(useTotalSum).append("\" ").
				append("sum=\"").append(sum).append("\" />");
			
			// Script variables are saved as name and value pairs in list order; the t and e tag
			// names are short keys the reader expects, so they must not change.
			sb.append("<tempIntegers>");
			for (int i = 0; i < tempIntegers.size(); i++) {
				sb.append("<t ").
				append("n=\"").append(Utils.textToXml(tempIntegers.get(i).name)).append("\" ").
				append("v=\"").append(tempIntegers.get(i).value).append("\" />");
			}
			sb.append("</tempIntegers>");

			sb.append("<tempFloats>");
			for (int i = 0; i < tempFloats.size(); i++) {
				sb.append("<t ").
				append("n=\"").append(Utils.textToXml(tempFloats.get(i).name)).append("\" ").
				append("v=\"").append(tempFloats.get(i).value).append("\" />");
			}
			sb.append("</tempFloats>");

			sb.append("<tempStrings>");
			for (int i = 0; i < tempStrings.size(); i++) {
				sb.append("<t ").
				append("n=\"").append(Utils.textToXml(tempStrings.get(i).name)).append("\" ").
				append("v=\"").append(Utils.textToXml(tempStrings.get(i).value)).append("\" />");
			}
			sb.append("</tempStrings>");
			
			sb.append("<extConstIntegers>");
			for (int i = 0; i < extConstIntegers.size(); i++) {
				sb.append("<e ").
				append("n=\"").append(Utils.textToXml(extConstIntegers.get(i).name)).append("\" ").
				append("v=\"").append(extConstIntegers.get(i).value).append("\" />");
			}
			sb.append("</extConstIntegers>");

			sb.append("<extConstFloats>");
			for (int i = 0; i < extConstFloats.size(); i++) {
				sb.append("<e ").
				append("n=\"").append(Utils.textToXml(extConstFloats.get(i).name)).append("\" ").
				append("v=\"").append(extConstFloats.get(i).value).append("\" />");
			}
			sb.append("</extConstFloats>");

			sb.append("<extConstStrings>");
			for (int i = 0; i < extConstStrings.size(); i++) {
				sb.append("<e ").
				append("n=\"").append(Utils.textToXml(extConstStrings.get(i).name)).append("\" ").
				append("v=\"").append(Utils.textToXml(extConstStrings.get(i).value)).append("\" />");
			}
			sb.append("</extConstStrings>");


			sb.append("<bill>");
			// Bill rows keep their order in the file, and every column is escaped as text,
			// including value and sum.
			for (BillRow row: bill) {
				sb.append("<b ")
				.append("c=\"").append(Utils.textToXml(row.code)).append("\" ")
				.append("t=\"").append(Utils.textToXml(row.text)).append("\" ")
				.append("v=\"").append(Utils.textToXml(row.value)).append("\" ")
				.append("s=\"").append(Utils.textToXml(row.sum)).append("\" />");
			}
			sb.append("</bill>");

			sb.append("<moreStrings>");
			for (MoreString ms: moreStrings) {
				sb.append("<m ")
				.append("i=\"").append(ms.index).append("\" ")
				.append("t=\"").append(Utils.textToXml(ms.text)).append("\" />");
			}
			sb.append("</moreStrings>");
			
			// Cashless payment info is written only when the list holds at least one entry, so an
			// empty list and a null list give the same file.
			if (paymentCashless != null && paymentCashless.size() > 0) {
				sb.append("<cashLessPay>");
				for (PaymentInfo row: paymentCashless) {
					sb
					.append("<PaymentInfo ")
					.append("cashLessSum=\"").append(row.amount).append("\" ")
					.append("phoneClient=\"").append(xmlAttr(row.phone)).append("\" ")
					.append("approval=\"").append(xmlAttr(row.approval)).append("\" ")
					.append("payment=\"").append(xmlAttr(row.payment)).append("\" ")
					.append("cardInfo=\"").append(xmlAttr(row.pan)).append("\" ")
					.append("date=\"").append(xmlAttr(row.date)).append("\" ")
					.append("cardType=\"").append(xmlAttr(row.cardType)).append("\" />");
				}
				sb.append("</cashLessPay>");
			}

			sb.append("<properties ").
			append("useTaximeter=\"").append(useTaximeter).append("\" ").
			append("amountModify=\"").append(amountModify).append("\" ").
			append("currentOrderState=\"").append(orderState).append("\" ").
			append("handSumLessRestrict=\"").append(handSumLessRestrict).append("\" ").
			append("showPausingBtn=\"").append(showPausingBtn).append("\" ").
			append("startTaximeterSoundPlayRules=\"").append(startTaximeterSoundPlayRule).append("\" ").
			append("finishTaximeterSoundPlayRules=\"").append(finishTaximeterSoundPlayRule).append("\" ").
			append("showStopingBtn=\"").append(showStopingBtn).append("\" />");
			
			sb.append("<DriverInfo ").
				append("drvName=\"").append(Utils.textToXml(drvInfo.drvName)).append("\" ").
				append("drvCrewCode=\"").append(Utils.textToXml(drvInfo.drvCrewCode)).append("\" ").
				append("drvCarMark=\"").append(Utils.textToXml(drvInfo.drvCarMark)).append("\" ").
				append("drvCarModel=\"").append(Utils.textToXml(drvInfo.drvCarModel)).append("\" ").
				append("drvCarColor=\"").append(Utils.textToXml(drvInfo.drvCarColor)).append("\" ").
				append("drvCarGosnumber=\"").append(Utils.textToXml(drvInfo.drvCarGosnumber)).append("\" ").
				append("drvGroupId=\"").append(drvInfo.drvGroupId).append("\" ").
				append("drvGroupName=\"").append(Utils.textToXml(drvInfo.drvGroupName)).append("\" />");
			
			// Tariff buttons follow the same rule: no element at all when the list is empty or
			// null.
			if (tariffButtons != null && tariffButtons.size() > 0) {
				sb.append("<tariffButtons>");
				for (TariffButton tb : tariffButtons) {
					sb.append("<tb ")
						.append("code=\"").append(xmlAttr(tb.getCode())).append("\" ")
						.append("text=\"").append(xmlAttr(tb.getText())).append("\" ")
						.append("visible=\"").append(tb.isVisible()).append("\" ")
						.append("enabled=\"").append(tb.isEnabled()).append("\" ")
						.append("longClick=\"").append(tb.isLongClick()).append("\" />");
				}
				sb.append("</tariffButtons>");
			}
			
			// combinedOrders is used without a null check, so it must never be null here or the
			// whole save is lost.
			if (!orderData.combinedOrders.isEmpty()) {
				sb.append("<combinedOrders>");
				for (OrderListItem order : orderData.combinedOrders.getList()) {
					sb.append("<combinedOrder ")
					.append("id=\"").append(order.id).append("\" ")
					.append("clientGroupId=\"").append(order.clientGroupId).append("\" ")
					.append("callBackToClientState=\"").append(order.callBackToClientState).append("\" ")
					.append("clientSmsStatus=\"").append(order.clientSmsStatus).append("\" ")
					.append("sourceTime=\"").append(order.sourceTime).append("\" ")
					.append("gprsState=\"").append(order.gprsState.getNumber()).append("\" ")
					.append("clientNumber=\"").append(Utils.textToXml(order.clientNumber)).append("\" ")
					.append("clientPhone=\"").append(Utils.textToXml(order.clientPhone)).append("\" ")
					.append("clientName=\"").append(Utils.textToXml(order.clientName)).append("\" ")
					.append("customer=\"").append(Utils.textToXml(order.customer)).append("\" ")
					.append("passenger=\"").append(Utils.textToXml(order.passenger)).append("\" ")
					.append("clientGroupName=\"").append(Utils.textToXml(order.clientGroupName)).append("\" ")
					.append("comments=\"").append(Utils.textToXml(order.comments)).append("\" ")
					.append("sourceAddress=\"").append(Utils.textToXml(order.sourceAddress)).append("\" ")
					.append("destAddress=\"").append(Utils.textToXml(order.destAddress)).append("\">");
					
					// Stops and route points are nested inside each combinedOrder element, which
					// is why that opening tag ends with ">" instead of "/>", and why the closing
					// tag must come after them.
					if (order.stops != null) {
						for (int i = 0; i < order.stops.length; i++) {
							sb.append("<combinedStop ")
							.append("addr=\"").append(Utils.textToXml(order.stops[i])).append("\" />");
						}
					}
					
			        if (order.route != null) {
		                for (RoutePoint p : order.route) {
		                	sb.append("<combinedPoint ")
		                	.append("name=\"")
		                	.append(xmlAttr(p.name))
		                	.append("\" ")
		                	.append(" lat=\"")
		                	.append(p.lat)
		                	.append("\" ")
		                	.append(" lon=\"")
		                	.append(p.lon)
		                	.append("\" />");
		                }
			        }
			        
					sb.append("</combinedOrder>");
				}
				sb.append("</combinedOrders>");
			}

			sb.append("</taximeter>");
			
			
			// The file is written only after the full document is built; the script list
			// repository is saved after it, so if this write throws, the lists are not saved
			// either.
			Utils.saveDatFile(context, "taximeter.dat", sb);
			
			// The repository is created on demand, so a save before it has been set still stores
			// the script lists.
			if (listRep == null) {
				listRep = new VMListRepository();
			}
			listRep.save();
		} catch (Exception ex) {
            Logger.error(ex);
		}
	}

	
	/**
	 * String.valueOf turns a null into the text "null" before escaping, so fields written through
	 * this helper never fail on null; fields passed straight to Utils.textToXml do not get this
	 * conversion.
	 */
	private static String xmlAttr(Object value) {
		return Utils.textToXml(String.valueOf(value));
	}

	/**
	 * Holds one moreN variable: index is the number after "more" and text is its value, saved as i
	 * and t.
	 */
	private class MoreString {
		int index;
		String text;
	}
}
