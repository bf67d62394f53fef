package ru.zenrenix.www.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import java.util.ArrayList;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.Storage.Zone.Zones;
import ru.zenrenix.www.TariffExtReadWriter;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.BillRow;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.printer.FiscalOperation;
import ru.zenrenix.www.printer.PrinterManager;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Class which contain taxometer data
 */
public class TaximeterData {
	private static String FILE_NAME_TARIFF_SCRIPT = "CurrentTariff.script";

	private double lon = 0;
	private double lat = 0;
	private float bankCardSum = 0;
	private float fastAutoPaymentBankCardSum = 0;
	private float orderBankCardSum = 0;
	private float yandexBankCardSum = 0;

	private Bill bill = new Bill();
	private OrderData orderData = new OrderData();

	private ArrayList<City> cities = null;
	private Zones zones = null;

	private Tariff tariff = null;
	private int indexLastSelectButton = -1;
	private int indexLastClickButton = -1;

	private ArrayList<TariffButton> tariffButtons = new ArrayList<TariffButton>();

	private boolean fastAutoPaymentEnabled = false;

	private RouteFromTM routeFromTM = new RouteFromTM();
	private Context context;
	private int getFiscalInfoTimerCounter = 0;
	public boolean fiscalInfoReceived = false;
	public boolean waitingForFiscOperation = false;
	private boolean isShowingPrintAct = false;
	private FiscalOperation fiscalOperationInfo;
	private int isPrintFiscalCheckId;

	private void loadTariffFile() {
		tariff = (Tariff) Utils.loadFileBySerializable(FILE_NAME_TARIFF_SCRIPT);
		// A saved tariff belonging to another tariff id is dropped, so restore never runs a stale
		// script.
		if (tariff != null && tariff.id != orderData.tariffID) {
			tariff = null;
		}
	}

	private void loadFiscalInfoFile() {
		fiscalOperationInfo = (FiscalOperation) Utils.loadFileBySerializable("fiscal_oper.dat");
		// Saved fiscal info from another order is cleared; only a match with the current order id
		// counts as received.
		if (fiscalOperationInfo != null && fiscalOperationInfo.orderId != orderData.getId())
			fiscalOperationInfo.clearFiscalInfo();
		else if(fiscalOperationInfo != null)
			fiscalInfoReceived = true;
		
	}	

	public void restoreTaximeter() {
		
		try {
			
			// A border order with an id but no GUID cannot be finished on the server, so it is
			// switched off rather than restored.
			if (orderData.isBorderOrder) {
				if (orderData.getId() != -1 && orderData.borderGUID.length() <= 0) {
					off();
				} else {
					setOrderState(Enums.OrderState.Border);
					if (tariff != null) {
						loadTariff(orderData.tariffID, tariff.name, tariff.exec);
					}
					timer.start();
				}
			} else if (getOrderState().isInsideOrAtPlaceOrAccepted()) {
				if (tariff != null) {
					loadTariff(orderData.tariffID, tariff.name, tariff.exec);
				}
				timer.start();
			}
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param text
	 *            Код
	 */
	public void addBillCode(String text) {
		bill.add(new BillRow(text));
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param text
	 *            Текст
	 */
	public void addBillText(String text) {
		bill.setText(text);
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param value
	 *            Значение
	 */
	public void addBillValue(String value) {
		bill.setValue(value);
	}

	/**
	 * Формирование строки в свойства From_script
	 * 
	 * @param sum
	 *            Сумма
	 */
	public void addBillSum(String sum) {
		bill.setSum(sum);
	}

	private Zone getZoneByCoords(Double lon, Double lat) {
		if (zones != null)
			return zones.getByCoords(lon, lat);
		return null;
	}

	private City getCityByCoords(double lon, double lat) {
		if (cities == null)
			return null;
		for (City city : cities) {
			if (Utils.isPointInPolygon(city.points, lon, lat)) {
				return city;
			}
		}
		return null;
	}


	public void newButton(String text) {
		TariffButton tariffButton = new TariffButton(text);
		tariffButtons.add(tariffButton);
		indexLastSelectButton = tariffButtons.size() - 1;
		setTariffButtonsChanged(true);
	}

	public void onClickTariffButton(int index) {
		if (tariffButtons == null || index < 0 || index >= tariffButtons.size() || !tariffButtons.get(index).isEnabled()|| !tariffButtons.get(index).isVisible())
			return;
		indexLastClickButton = index;
		getScriptManager().runVM("ButtonClick");
	}


	public void orderRecalcSumParts() {
		orderRecalcSumParts(getTotalSum());
	}

	/**
	 * Splits newOrderSum into bonus, cashless, card and cash parts stored in orderData; whatever
	 * is left after the other parts becomes cashSum, so the parts add back up to newOrderSum.
	 * Example: sum 500, card 100, bonus balance 50, cash order: bonus 50, cash 350.
	 */
	public void orderRecalcSumParts(float newOrderSum) {
		OrderListItem order = Orders.getCurrentOrder();
		// Payment fields are copied from the current order only while inside or at place; in other
		// states the values already in orderData are reused.
		if (order != null && getOrderState().isInsideOrAtPlace()) {
			orderData.canUseBonus = order.canUseBonus;
			orderData.cashSum = order.cashSum;
			orderData.cashlessSum = order.cashlessSum;
			orderData.cashless = order.cashless;
			orderData.bonusSum = order.bonusSum;
			orderData.clientUseBonus = order.clientUseBonus;
			orderData.clientBonusBalance = order.clientBonusBalance;
			orderData.clientBalance = order.clientBalance;
			orderData.clientMinBalance = order.clientMinBalance;
			orderData.clientUseMinBalance = order.clientUseMinBalance;
			orderData.useMaxBonusSum = order.useMaxBonusSum;
			orderData.maxBonusSum = order.maxBonusSum;
			orderData.marketChannel = order.marketChannel;
			orderData.marketBonusSum = order.marketBonusSum;
			orderData.yandexCreditCardPayment = order.yandexCreditCardPayment;
			orderBankCardSum = order.bankCardSum;
		}	
			
		// A Yandex card payment takes the whole sum, so every other part is zeroed and the split
		// stops here.
		if(orderData.yandexCreditCardPayment) {
			yandexBankCardSum = newOrderSum;
			orderData.cashlessSum = 0;
			orderData.bonusSum = 0;
			orderData.cashSum = 0;
			return;
		}		
		boolean useBonus = orderData.clientUseBonus;
		boolean canUseBonus = orderData.isCanUseBonus();

		float bonusSum = orderData.clientBonusBalance;
		// если заказ из маркета, то списывать бонусы маркета
		if (orderData.isMarketOrder() && orderData.marketBonusSum > 0) {
			bonusSum = orderData.marketBonusSum;
			useBonus = true;
		} else {
			if (orderData.useMaxBonusSum) {
				bonusSum = Math.min(bonusSum, orderData.maxBonusSum);
			}
		}

		// Card amounts are taken off first; bonus and cashless parts are worked out only from what
		// remains.
		float sum = newOrderSum - bankCardSum - orderBankCardSum;

		// Bonus on a non-cashless order is capped so that bonus plus the cashless part already set
		// never goes beyond the sum. Example: sum 300, cashless 100, balance 250 gives bonus 200.
		if (useBonus && !orderData.cashless && canUseBonus) {		
			bonusSum = Math.min(bonusSum, sum - orderData.cashlessSum);
			orderData.bonusSum = bonusSum;

			if (orderData.bonusSum < 0)
				orderData.bonusSum = 0;

			// When the cashless part alone is larger than the sum, it is cut to the sum and the
			// bonus is dropped.
			if (orderData.cashlessSum > sum) {
				orderData.cashlessSum = sum;
				orderData.bonusSum = 0;
			}
			sum = sum - orderData.bonusSum - orderData.cashlessSum;
		} else {
			if (canUseBonus) {
				if (useBonus) {
					bonusSum = Math.min(bonusSum, sum);
					orderData.bonusSum = bonusSum;

					if (orderData.bonusSum < 0)
						orderData.bonusSum = 0;
				} else {
					// The bonus is not requested, but an earlier bonus value is kept and only
					// reduced if the sum has shrunk below it, never below zero.
					if (orderData.bonusSum > sum) {
						orderData.bonusSum = Math.max(sum, 0);
					}
				}
				sum -= orderData.bonusSum;
			} else {
				orderData.bonusSum = 0;
			}

			if (orderData.cashless) {
				// The wallet may only be spent down to clientMinBalance. Example: balance 200,
				// minimum 50, sum 300 gives cashless 150 and leaves 150 for later parts.
				if (orderData.clientUseMinBalance) {
					float canUseWallet = orderData.clientBalance - orderData.clientMinBalance;
					if (canUseWallet < 0)
						canUseWallet = 0;
					orderData.cashlessSum = Math.min(canUseWallet, sum);
				} else {
					orderData.cashlessSum = sum;
				}
				sum -= orderData.cashlessSum;
			} else {
				if (orderData.cashlessSum > sum) {
					orderData.cashlessSum = Math.max(sum, 0);
				}
				sum -= orderData.cashlessSum;
			}
		}
		// Fast auto payment moves the whole remainder onto the card, so cashSum ends up zero.
		if (fastAutoPaymentEnabled) {
			fastAutoPaymentBankCardSum = sum;
			sum = 0;
		} else {
			fastAutoPaymentBankCardSum = 0;
		}
		orderData.cashSum = sum;
	}

	/**
	 * Формируем и получаем заказ для отправки на сервер Диспетчерской
	 */
	private OrderBox getOrderBox(boolean isOrderSuccess) {
		OrderBox orderBox = new OrderBox();

		// -1 as the sum tells the server that no taximeter sum is sent; it is used when
		// useOnlyOperSum() holds, except for border orders.
		float orderSum = -1;
		float totalSum = 0;
		if (getOrderData().handSum) {
			orderSum = getCurHandSum();
		} else {
			orderSum = getSum();
		}
		totalSum = getTotalSum();
		
		if (getOrderState() == Enums.OrderState.Border) {
			orderBox.setBorderTariffType(getBorderTariffType());
		} else {
			if (useOnlyOperSum())
				orderSum = -1;
		}	
		orderBox.setOrderId(getOrderData().getId());
		orderBox.setCashSum(getOrderData().cashSum);
		orderBox.setCashlessSum(getOrderData().cashlessSum);
		orderBox.setBonusSum(getOrderData().bonusSum);
		orderBox.setBankCardSum(getBankCardSum());
		orderBox.setBorderAspect(getOrderState() == Enums.OrderState.Border);
		orderBox.setSum(orderSum);
		orderBox.setTotalSum(totalSum);
		orderBox.setCostForDriver(getOrderData().costForDriver);
		orderBox.setOrderBillExtra(bill.getBillExtra());
		orderBox.setOrderTripDistance(getTripDistance());
		orderBox.setOrderTripTime(getTripTimeSec());
		orderBox.setStartTime(getOrderData().startTime);
		orderBox.setFinishTime(Core.getServerCurrentTimeMillis());
		orderBox.setTariffId(getOrderData().tariffID);
		orderBox.setCashlessPayment(getPaymentInfo());
		orderBox.setSource(getOrderData().factSourceAddress);
		orderBox.setStops(getOrderData().factStops);
		orderBox.setDestination(getOrderData().factDestAddress);
		orderBox.setOrderSuccess(isOrderSuccess);
		orderBox.setUseOnlyOperSum(useOnlyOperSum());
		orderBox.setTaximeterLog(loadLog());
		orderBox.setBorderGuid(getOrderData().borderGUID);

		return orderBox;
	};

	public void terminateOrder(boolean isOrderSuccess) {
		if (getOrderState().isNone())
			return;
		// A hand-entered sum has no destination from the route, so the current position becomes
		// the fact destination and is geocoded in the background.
		if (getOrderData().handSum && (getLat() != 0 || getLon() != 0)) {
			getOrderData().factDestAddress = new RoutePoint(getLat(), getLon(), Core.getServerCurrentTimeMillis());
			findDestAddressByGeoPoint(getOrderData().getId(), getOrderData().factDestAddress);
		}
		if (isUseSystemLog())
			addLog("TaximeterData.terminateOrder(): Finish", false);
		if (isOrderSuccess) {
			// The auto-close timer is stopped so the window cannot close while the print act is on
			// screen.
			if (ServerSettings.usePrintAct()) {
				if (timerAutoClose.isLaunched())
					timerAutoClose.stop();
				isShowingPrintAct = true;
				updateBillAct();
			}
			if (needWaitingForFiscalInfo()) {
				// операция уже завершена - запрашиваем данные по ней, иначе создаем новую
				if (getFiscalStatus().isCompleted() && !fiscalInfoReceived) {
					Network.getInstance().sendGetFiscalOperationInfo(getOrderId());
				} else {
					waitingForFiscOperation = true;
					Network.getInstance().sendCreateFiscalOperation(getOrderBox(true));
				}
				getFiscalInfoTimerCounter = 0;
				timerGetFiscalInfo.startNow();
			}
		}
	}

	private boolean isNeedWaitForDest(boolean isBorder) {
		// Ждем адреса куда ехали, если:
		return ((!isBorder && ServerSettings.isIdentifyAddressOnCoords()) || (isBorder && ServerSettings.isIdentifyAddressOnCoordsForBorder())) && Utils.isEmpty(getOrderData().destAddress)
				|| (!isBorder && ServerSettings.isIdentifyAddressOnCoords()) && Utils.isEmpty(getOrderData().sourceAddress);
	}

	/**
	 * Sets Finish at once but builds and sends the order after a delay of 3 s when an address
	 * still has to be found, so geocoding results can fill it in first. The taximeter is switched
	 * off only after sending.
	 */
	public void sendOrder(final boolean isOrderSuccess, final boolean isBorder) {
		setState(TaximeterState.Finish);
		long timeWaitForSend = 0;
		if (isNeedWaitForDest(isBorder)) {
			timeWaitForSend = 3000; // 3sec.
		}

		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				OrderBox order = getOrderBox(isOrderSuccess);

				if (isBorder) {
					// A border order may be sent with no id as long as it has a border GUID.
					if (order.getOrderId() > 0 || (!order.getBorderGuid().isEmpty())) {
						Network.getInstance().sendTerminateBorder(order);
					}
				} else {
					if (order.getOrderId() > 0)
						Network.getInstance().sendTerminateOrder(order);
				}
				off();
				if (isNeedWaitForDest(isBorder) && !Network.getInstance().isConnectionServer())
					Core.refreshParkingsAct();
			}
		}.sendEmptyMessageDelayed(0, timeWaitForSend);
	}

	/**
	 * Play sound resource file by index
	 * @param soundIndex
	 */
	public void playSoundById(int soundIndex)
	{		
		SoundWrapper.getInstance().playResFile(String.valueOf(soundIndex) + ".s");
	}
	
	private void initSoundPlayRule(int ruleId) {
		try {
			ru.zenrenix.www.SoundStorage.SoundPlayRule rul = SoundStorage.getSoundPlayRuleById(ruleId);
			// A rule with no exec is turned into an exception so it ends up in the same log path
			// as script failures.
			if (rul == null || rul.exec == null || rul.exec.length <= 0) {
				throw new NullPointerException("not Sound Play Rule or exec");
			}

			ScriptManager scriptManager = new ScriptManager();
			scriptManager.loadScript(rul.exec, ServerSettings.getScriptCharsetName());
			scriptManager.setExtReadWriter(new TariffExtReadWriter(this));

			// The current sound is stopped before the rule script runs, so its sounds do not
			// overlap.
			SoundWrapper.getInstance().stop();
			scriptManager.runVM("Execute");
		} catch (Exception e) {
			Logger.error(e);
		}
	}
		
	private void findSourceAddressByGeoPoint(final RoutePoint routePoint) {
		ApiWrapper.forwardGeoCode(context, new GeoPoint(routePoint.lat, routePoint.lon), new ApiWrapper.IAddressListener() {
			@Override
			public void onResult(String address) {
				// The geocoder answers later; the result is dropped if the order has ended or left
				// inside/border state, and an address already set is never overwritten.
				if (isExistOrder() && getOrderState().isInsideOrBorder()) {
					if (Utils.isEmpty(getOrderData().sourceAddress))
						getOrderData().sourceAddress = address;
					routePoint.name = address;
				}
			}
		});
	}
	
	private void findStopsAddressByGeoPoint(final int orderId, final RoutePoint routePoint) {	
		ApiWrapper.forwardGeoCode(context, new GeoPoint(routePoint.lat, routePoint.lon), new ApiWrapper.IAddressListener() {
			@Override
			public void onResult(String address) {
				if (getOrderData().factStops != null && isExistOrder(orderId) && getOrderState().isInsideOrBorder()) {
					routePoint.name = address;
				}
			}
		});
	}	
	
	private void findDestAddressByGeoPoint(final int orderId, final RoutePoint routePoint) {
		ApiWrapper.forwardGeoCode(context, new GeoPoint(routePoint.lat, routePoint.lon), new ApiWrapper.IAddressListener() {
			@Override
			public void onResult(String address) {
				if (isExistOrder(orderId) && getOrderState().isInsideOrBorder()) {
					if (Utils.isEmpty(getOrderData().destAddress))
						getOrderData().destAddress = address;
					routePoint.name = address;
				}
			}
		});
	}	
	
	/**
	 * Старт заказа границы / зоны
	 * @param isHourlyBorder
	 * @param isCountryBorder
	 */
	public void startBorder(boolean isHourlyBorder, boolean isCountryBorder) { 	
		// The Border state is set before reset and init, and the GUID is sent before the start
		// request, so the server already has the GUID when the border order starts.
		setOrderState(Enums.OrderState.Border);
		resetAsBorder(isHourlyBorder, isCountryBorder);
		init();
		Network.getInstance().sendBorderGuid(createBorderGuid());
		Network.getInstance().sendStartBorderOrder(getBorderTariffType(), orderData.tariffID, orderData.startTime);;				
	}
	
	public boolean isBorder() {
		return getOrderState().isBorder();
	}
	
	private String createBorderGuid() {
		orderData.borderGUID = UUID.randomUUID().toString();
		return orderData.borderGUID;
	}
	
	public boolean needWaitingForFiscalInfo() {
		// With bank-card fiscalization on and no card sum, no fiscal info is waited for, whatever
		// the other conditions say.
		if (ServerSettings.useBankCardFiscal() && getBankCardSum() <= 0) {
			return false;
		} else {
			return (getOrderData().useFiscalization || isBorder()) && ServerSettings.needGetFiscalInfoFromTM() && !fiscalInfoReceived && getBankCardAndCashSum() > 0;
		}
	}
	
	public boolean isVisibleTariffButton() {
		if (tariffButtons != null) {
			for (TariffButton button: tariffButtons) {
				if (button.isVisible())
					return true;
			}			
		}
		return false;
	}
	
	/**
	 * Запрос расчета маршрута по фактическим точкам заказа (если у всех точек есть координаты - возвращаем true; иначе false)
	 */
	public boolean calcRouteInTM(boolean calcToCurrentAddress) {
		// A route is requested only when the source and every stop have coordinates, and, unless
		// calcToCurrentAddress, the current position does too. Otherwise nothing is sent and false
		// is returned.
		boolean needCalcRoute = true;
		ArrayList<RoutePoint> routePoints = new ArrayList<RoutePoint>();
		RoutePoint curPoint = new RoutePoint();		
		curPoint.lon = getLon();
		curPoint.lat = getLat();
		if (!calcToCurrentAddress) {
			if (curPoint.isEmptyCoords())	
				needCalcRoute = false;
		}
		if (getOrderData().factStops != null) {
			for (int i = 0; i < getOrderData().factStops.size(); i++) {
				if (getOrderData().factStops.get(i).isEmptyCoords()) {
					needCalcRoute = false;
					break;
				}
			}
		}
		if (getOrderData().factSourceAddress == null || getOrderData().factSourceAddress.isEmptyCoords())
			needCalcRoute = false;
		if (needCalcRoute) {
			// reqId goes up with each request sent.
			routeFromTM.reqId++;
			routePoints.add(getOrderData().factSourceAddress);
			if (getOrderData().factStops != null)
				routePoints.addAll(getOrderData().factStops);
			if (!calcToCurrentAddress)
				routePoints.add(curPoint);
			Network.getInstance().sendCalcRoute(routeFromTM.reqId, routePoints);
			return true;
		}
		return false;
	}
	
	public void updateRouteFromTM(boolean success, float totalDist, float cityDist, float countryDist) {
		routeFromTM.success = success;
		routeFromTM.totalDist = totalDist;
		routeFromTM.cityDist = cityDist;
		routeFromTM.countryDist = countryDist;
	}
	
	public boolean isFiscal() {
		// isPrintFiscalCheckId stops a second fiscal check from being printed for the same order
		// id.
		return (getBankCardAndCashSum() > 0 && PrinterManager.isFiscal() && isPrintFiscalCheckId != getOrderId() && ServerSettings.hasOwnFiscalBox());
	}

	public void setFiscalStatus(int value) {
		orderData.fiscalStatus = Enums.FiscalOperationStatusEnum.value(value);
	}

	private float getBankCardAndCashSum() {		
		return (getBankCardSum() + orderData.cashSum);
	}
}
