/*
 * Keeps the whole taximeter session as static state: the meter state machine, the GPS position and
 * the distance built from it, trip and waiting time, sums, bill rows, script scratch variables and
 * a snapshot of the current order. A once-per-second timer advances the counters in the Waiting
 * and Started states and runs named routines through ScriptManager.runVM. Those routines read and
 * write the sums, bill, temp and ext-const values through the public accessors below.
 * updateLocation feeds GPS fixes, adding distance that the next tick consumes, and it can start
 * the meter on its own. reset or resetAsBorder builds a fresh session, and every entry point calls
 * reset first while the state is None. save writes everything to the private file taximeter.dat,
 * and load plus restoreIfNeedSavedTaximeter rebuild it after a restart.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;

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

import ru.zenrenix.www.CityRanges.City;
import ru.zenrenix.www.Core.OrderState;
import ru.zenrenix.www.SoundManager.SoundEvents;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.reader.PaymentInfo;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.utils.Utils.MapPoint;

public class TaximeterData {
	/**
	 * Drives all time-based accounting. Each tick adds one second to the counter of the current
	 * state, runs the matching script unless the amount is fixed (blockAmount) or entered by hand
	 * (handSum), and saves periodically.
	 */
	private static EverySecTimer timer = new EverySecTimer() {
		@Override
		public void onTick() {
			// Only Waiting and Started have cases. In every other state a tick changes no counter
			// and only notifies the handler, which is why the timer can keep running in Inited or
			// Reseted without side effects.
			switch (state) {
			case Waiting:
				waitTimeSec++;
				if (!orderData.blockAmount && !orderData.handSum)
					ScriptManager.runVM("WaitCalc");
				// Saving on multiples of ten seconds (10, 20, 30…) limits file writes to one every
				// ten ticks, so after a crash at most about nine seconds of waiting are lost.
				if(waitTimeSec % 10 == 0)
					save();
				break;
			case Started:
				// Distance gathered by updateLocation since the previous tick is folded in before
				// the step scripts run, so they see the updated tripDistance and can still read
				// the one-second increment through getDistDelta.
				tripDistance += accumIncDistanceKm;
				tripTimeSec++;
				// stoppingMode picks the script: StepCalcStop while a stop is open, StepCalc
				// otherwise. Neither runs for a fixed or hand-entered amount, though time and
				// distance still accumulate.
				if (!stoppingMode && !orderData.blockAmount && !orderData.handSum)
					ScriptManager.runVM("StepCalc");
				else if (stoppingMode && !orderData.blockAmount && !orderData.handSum)
					ScriptManager.runVM("StepCalcStop");

				// Cleared only after the scripts ran, so each GPS increment is added to
				// tripDistance exactly once and getDistDelta reads zero between ticks.
				accumIncDistanceKm = 0.0;

				// Same ten-second save cadence as waiting, keyed on trip time.
				if(tripTimeSec % 10 == 0)
					save();
				break;
			}
			// Message 0 asks the screen to refresh once per tick. updateLocation sends message 1
			// after an automatic start.
			if (updateTaximeterHandler!=null) updateTaximeterHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * UI handler; null means no screen is attached. setUpdateTaximeterHandler also uses it to
	 * decide whether the timer may run.
	 */
	private static Handler updateTaximeterHandler = null;
	
	/**
	 * Called for each new location fix. It stores the fix, adds trip distance while Started,
	 * refreshes city and zone membership, may start the meter, and mirrors the coordinates into
	 * Core.
	 */
	public static void updateLocation(Location last, Location cur) {
		if (cur != null) {
			lon = cur.getLongitude();
			lat = cur.getLatitude();
			// Location speed is in m/s; multiplying by 3.6 gives km/h, for example 10 m/s becomes
			// 36 km/h.
			speed = cur.getSpeed() * 3.6;
			accuracy = cur.getAccuracy();
				
			if (last != null && state == TaximeterState.Started) {
				// Distance comes from the current fix's speed times the time since the previous
				// fix, not from the gap between coordinates. For 10 m/s and 2000 ms: 10 * 2000 /
				// 1000 / 1000 = 0.02 km. The result is then scaled by koefGPSWayCorrection, which
				// defaults to 1.
				long timeDiff = cur.getTime() - last.getTime(); // ms
				double distDiff = cur.getSpeed() * (float) timeDiff / 1000 / 1000; // km
				if (state == TaximeterState.Started)
					accumIncDistanceKm += distDiff * koefGPSWayCorrection;
			}
			
			// checkInCity does its own throttling, so calling it on every fix is cheap.
			checkInCity();
			
			// The meter starts on its own only if the option is on, the current order is Border or
			// Inside, and the meter is Stoped or Inited. In Reseted, Waiting or Started nothing
			// happens. The speed must then exceed 5 km/h.
			if(autoStartTaximeter && (Orders.getCurrentOrderState() == OrderState.Border || Orders.getCurrentOrderState() == OrderState.Inside)
					&& (state == TaximeterState.Stoped || state == TaximeterState.Inited)) {
				if(speed > 5) {
					start();
					if (updateTaximeterHandler!=null)
						updateTaximeterHandler.sendEmptyMessage(1);
				}
			}
		} else {
			// A null fix zeroes position, speed and accuracy, so Core below also receives 0,0 as
			// the last coordinates.
			lon = 0;
			lat = 0;
			speed = 0;
			accuracy = 0;
		}
		// Core's copy is updated on every call, including after a null fix.
		Core.getInstance().lastLon = (float) lon;
		Core.getInstance().lastLat = (float) lat;
	}
	
	/**
	 * Attaching a handler always starts the timer. Detaching stops it only in Stoped or
	 * Terminated, so a meter that is waiting or running keeps counting with no screen attached,
	 * and other states leave the timer as it was.
	 */
	public static void setUpdateTaximeterHandler(Handler updateTaximeterHandler) {
		TaximeterData.updateTaximeterHandler = updateTaximeterHandler;
		if (updateTaximeterHandler != null)
			timer.start();
		else if (state == TaximeterState.Stoped || state == TaximeterState.Terminated)
			timer.stop();
	}
	
	/**
	 * Seconds counted while in Waiting; kept across stopWaiting and cleared only by reset,
	 * resetAsBorder or load.
	 */
	private static long waitTimeSec;
	/**
	 * Kilometres travelled while Started, including the GPS correction factor.
	 */
	private static double tripDistance;
	private static long tripTimeSec;
	/**
	 * Kilometres from fixes received since the last tick, waiting to be added to tripDistance.
	 */
	private static double accumIncDistanceKm;

	/**
	 * SystemClock.uptimeMillis value of the last city check, used for the ten-second throttle.
	 */
	private static long lastCheckInCityTime = 0;

	/**
	 * Defaults to true so a session counts as in-city until a check says otherwise.
	 */
	private static boolean inCity = true;
	private static int cityId = 0;
	private static String cityName = "";

	private static int zoneId = 0;
	private static String zoneName = "";
	
	/**
	 * Recomputes city and zone membership for the current lat/lon at most once per 10000 ms of
	 * uptime. The timestamp is set only in the city-ranges branch, so without ranges the check
	 * runs on every location update.
	 */
	private static void checkInCity() {
		long curTime = SystemClock.uptimeMillis();
		if (curTime - lastCheckInCityTime > 10000) {
			// Without city ranges, membership comes from the order's isCountry flag, and cityId
			// and cityName keep whatever they held before.
			if (!cityRangesExists)
				inCity = !orderData.isCountry;
			else {
				// Cleared before the lookup so a point outside every city yields inCity false, id
				// 0 and an empty name.
				inCity = false;
				cityId = 0;
				cityName = "";
				final CityRanges.City CurCity = CityRanges.pointInCity(lat, lon, cities);
				if (CurCity != null) {
					inCity = true;
					cityId = CurCity.id;
					cityName = CurCity.name;
				}
				lastCheckInCityTime = curTime;
			}

			// Zone fields are cleared and looked up again on each check that passes the throttle,
			// whether or not city ranges exist.
			zoneId = 0;
			zoneName = "";
			final Zone CurZone = ZonesStorage.checkPointInZone(lat, lon);
			if (CurZone != null) {
				zoneId = CurZone.id;
				zoneName = CurZone.name;
			}
		}
	}
	
	public static boolean getInCity() {
		return inCity;
	}

	public static int getCityId() {
		return cityId;
	}

	public static String getCityName() {
		return cityName;
	}

	public static int getZoneId() {
		return zoneId;
	}

	public static String getZoneName() {
		return zoneName;
	}
	
	/**
	 * Turns the meter fully off: state None makes the next init, start or waiting call run reset.
	 * The saved session file is removed, script info is cleared and the timer halted.
	 */
	public static void off() {
		state = TaximeterState.None;
		deleteSave();
		ScriptManager.clearInfo();
		timer.stop();
	}

	/**
	 * Starts a fresh session for the current order. It clears every counter, sum, bill row,
	 * scratch and ext-const list, then rebuilds orderData from Orders.getCurrentOrder. handSum
	 * defaults to true when Core reports the taximeter as unused.
	 */
	public static void reset() {
		state = TaximeterState.Reseted;
		timer.stop();

		sum = 0;
		sumStr = "0";
		cashlessSum = 0;
		tempStrings.clear();
		tempIntegers.clear();
		tempFloats.clear();
		extConstStrings.clear();
		extConstIntegers.clear();
		extConstFloats.clear();
		moreStrings.clear();
		waitTimeSec = 0;
		tripDistance = 0;
		tripTimeSec = 0;
		bill.clear();
		paymentCashLess.clear();
		printCheckData = "";
		caption = "";
		orderData = new OrderData();
		orderData.id = -1;
		orderData.tariffId = 0;
		orderData.creatorTaxiMarketId = 0;
		orderData.marketTariffId = 0;
		orderData.marketDiscountSum = 0;
		orderData.marketDiscountPercent = 0;
		orderData.marketCity = null;
		orderData.blockAmount = false;
		orderData.handSum = !Core.getUseTaximeter();
		orderData.minHandSum = 0;
		orderData.operSum = 0;
		curHandSum = 0;

		// The amount policy is chosen in order. A market order with a fixed sum locks that sum. A
		// market order with a tariff is calculated by scripts. Otherwise, with AmountModify Never,
		// or IfZero and a non-zero operator amount, the operator amount is locked and hand entry
		// is turned off. In all other cases the operator amount becomes the minimum hand sum.
		// Example: IfZero with amount 0 reaches the last branch, so minHandSum becomes 0.
		OrderListItem order = Orders.getCurrentOrder();
		if (order != null) {
			orderData.operSum = order.amount;
			if (order.creatorTaxiMarketId > 0 && order.marketFixedSum > 0) {
				sum = order.marketFixedSum;
				sumStr = Utils.convFloatToString(sum);
				orderData.blockAmount = true;
			} else if (order.creatorTaxiMarketId > 0 && order.marketTariffId > 0) {
				orderData.blockAmount = false;
			} else if ((Core.getInstance().amountModify == AmountModify.IfZero && orderData.operSum != 0) || Core.getInstance().amountModify == AmountModify.Never) {
				sum = orderData.operSum;
				sumStr = Utils.convFloatToString(sum);
				orderData.blockAmount = true;
				orderData.handSum = false;
			} else
				orderData.minHandSum = orderData.operSum;

			orderData.id = order.id;
			orderData.tariffId = order.tariffID;
			orderData.creatorTaxiMarketId = order.creatorTaxiMarketId;
			orderData.marketTariffId = order.marketTariffId;
			orderData.marketCity = order.marketCity;
			orderData.marketDiscountSum = order.marketDiscountSum;
			orderData.marketDiscountPercent = order.marketDiscountPercent;
			orderData.serviceName = order.serviceName;
			orderData.serviceSum = order.serviceSum;
			orderData.servicePercent = order.servicePercent;
			orderData.sourceDistCountry = order.sourceOutOfCity;
			orderData.taxmZonesSum = order.taximeterZonesSum;
			orderData.taxmTotalDiscSum = order.totalAbsDisc;
			orderData.taxmTotalDiscPercent = order.totalRelDisc;
			orderData.backFree = order.backWay;
			orderData.isHourly = order.isHourly;
			orderData.isCountry = order.isCountry;
			orderData.isPrize = order.isPrizeOrder;
			orderData.isBorder = (Orders.getCurrentOrderState() == OrderState.Border);
			orderData.isPrior = order.isPrior;
			orderData.isPersonal = order.isPersonalOrder;
			orderData.phone = order.clientPhone;
			orderData.clientId = order.clientId;
			orderData.clientName = order.clientName;
			orderData.clientNumber = order.clientNumber;
			orderData.cashless = order.cashless;
			orderData.passenger = order.passenger;
			orderData.udsId = order.udsId;
			orderData.udsName = order.udsName;
			orderData.discountCardName = order.discountCardName;
			orderData.sourceAddress = order.sourceAddress;
			orderData.destAddress = order.destAddress;
			// The start time is expressed on the server's clock by subtracting Core's server time
			// delta.
			orderData.startTime = System.currentTimeMillis() - Core.getServerTimeDelta();
			orderData.services = order.services;
			orderData.stops = order.stops;
			orderData.coords = order.coords;
			// Ext consts are refilled only when an order exists. Without one they stay empty from
			// the clears above.
			initExtConsts(order);
		}
		
		// Tariff and city preparation and the ResetCalc script are skipped for a locked amount,
		// since no calculation runs in that case.
		if (!orderData.blockAmount) {
			TariffStorage.prepareTariff();
			prepareCities();
			ScriptManager.runVM("ResetCalc");
		}
	}

	/**
	 * Starts a fresh session that has no dispatched order behind it, with the hourly and country
	 * flags given by the caller. Market ids of -1 fail the greater-than-zero tests in
	 * prepareCities, so the global city ranges are used. Unlike reset, it leaves the ext-const
	 * lists and printCheckData as they were.
	 */
	public static void resetAsBorder(boolean pHourly, boolean pCountry) {
		state = TaximeterState.Reseted;
		timer.stop();

		sum = 0;
		sumStr = "0";
		cashlessSum = 0;
		tempStrings.clear();
		tempIntegers.clear();
		tempFloats.clear();
		moreStrings.clear();
		waitTimeSec = 0;
		tripDistance = 0;
		tripTimeSec = 0;
		bill.clear();
		paymentCashLess.clear();
		caption = "";
		orderData = new OrderData();
		orderData.id = -1;
		// blockAmount is always false here, so the preparation block at the end always runs.
		orderData.blockAmount = false;
		orderData.creatorTaxiMarketId = -1; 
		orderData.marketTariffId = -1;
		orderData.marketCity = null;
		orderData.marketDiscountSum = 0;
		orderData.marketDiscountPercent = 0;
		orderData.handSum = !Core.getUseTaximeter(); 
		orderData.minHandSum = 0;
		orderData.operSum = 0;
		curHandSum = 0;
		orderData.isHourly = pHourly;
		orderData.isCountry = pCountry;
		orderData.isBorder = true;
		orderData.phone = "";
		orderData.clientId = 0;
		orderData.clientName = "";
		orderData.clientNumber = "";
		orderData.cashless = false;
		orderData.passenger = "";
		orderData.udsId = 0;
		orderData.udsName = "";
		orderData.discountCardName = "";
		orderData.sourceAddress = "";
		orderData.destAddress = "";
		orderData.startTime = System.currentTimeMillis() + Core.getServerTimeDelta();
		// Empty arrays rather than null, so save writes empty sections and callers can iterate
		// without null checks.
		orderData.services = new int[0];
		orderData.stops = new String[0];
		orderData.coords = new MapPoint[0];

		if (!orderData.blockAmount) {
			TariffStorage.prepareTariff();
			prepareCities();
			ScriptManager.runVM("ResetCalc");
		}
	}
	
	/**
	 * Maps the border order flags to a tariff kind: 1 for country only, 2 for hourly only, and 0
	 * when neither or both are set. Example: isHourly and isCountry both true give 0.
	 */
	public static int getBorderOrderTariff() {
		int res = 0;
		if (orderData.isHourly || orderData.isCountry) {
			if (!orderData.isHourly && orderData.isCountry)
				res = 1;
			else if (orderData.isHourly && !orderData.isCountry)
				res = 2;
		}
		return res;
	}

	/**
	 * Moves the meter to Inited, resetting first if it was off, runs InitCalc when scripts are
	 * active, and saves. It does not start the timer; that happens through a handler or
	 * start/startWaiting.
	 */
	public static void init() {
		if (state == TaximeterState.None)
			reset();
		state = TaximeterState.Inited;

		if (!orderData.blockAmount && !orderData.handSum)
			ScriptManager.runVM("InitCalc");

		save();
		// A prize order announces itself with a sound each time init runs, including the automatic
		// init after loading a border session.
		if (orderData.isPrize)
			SoundManager.playEvent(SoundEvents.PrizeOrder);
	}

	public static TaximeterState getState() {
		return state;
	}

	/**
	 * Begins counting waiting seconds. No save happens here; the first save comes after ten ticks.
	 */
	public static void startWaiting() {
		if (state == TaximeterState.None)
			reset();
		state = TaximeterState.Waiting;
		timer.start();
	}

	/**
	 * Ends waiting by moving to Reseted while keeping waitTimeSec. The timer is stopped only when
	 * no screen is attached; otherwise it keeps ticking harmlessly in Reseted.
	 */
	public static void stopWaiting() {
		if (state == TaximeterState.None)
			reset();
		state = TaximeterState.Reseted;
		if (updateTaximeterHandler == null) timer.stop();
	}

	/**
	 * Begins or resumes the trip. Counters are not reset, so a start after stop continues from the
	 * previous distance and time. The state is reported to the network before the timer starts and
	 * the session is saved.
	 */
	public static void start() {
		if (state == TaximeterState.None)
			reset();
		state = TaximeterState.Started;
		Network.getInstance().sendTaximeterState(state);
		timer.start();
		save();
	}

	/**
	 * Pauses the trip and reports it. The timer keeps running while a screen is attached, but
	 * ticks in Stoped add nothing.
	 */
	public static void stop() {
		if (state == TaximeterState.None)
			reset();
		state = TaximeterState.Stoped;
		Network.getInstance().sendTaximeterState(state);
		if (updateTaximeterHandler == null) timer.stop();
		save();
	}

	/**
	 * Values from the latest fix: degrees, km/h, and the Location accuracy figure.
	 */
	private static double lon = 0, lat = 0, speed = 0, accuracy = 0;

	public static double getLon() {
		return lon;
	}

	public static double getLat() {
		return lat;
	}

	public static double getSpeedKmH() {
		return speed;
	}

	public static double getAccur() {
		return accuracy;
	}
	
	/**
	 * Flattens the bill for transport: rows are joined with "|" and the four fields of each row
	 * with "=". Any "=" or "|" inside a field is prefixed with "!". Example: code "A", text "x=1",
	 * value "", sum "5" gives "A=x!=1==5", and two rows give "row1|row2". The leading separator is
	 * stripped, and an empty bill yields an empty string.
	 */
	public static String billToBillExtra() {
		String extra = "";
		for (int i=0; i<bill.size(); i++)
			extra += "|" + bill.get(i).code.replace("=", "!=").replace("|", "!|") + "=" + 
									bill.get(i).text.replace("=", "!=").replace("|", "!|") + "=" +
									bill.get(i).value.replace("=", "!=").replace("|", "!|") + "=" +
									bill.get(i).sum.replace("=", "!=").replace("|", "!|"); 
		if (extra.length() > 0) extra = extra.substring(1, extra.length());
		return extra;
	}

	/**
	 * Starts as None, so the first call to any entry point builds a session through reset.
	 */
	private static TaximeterState state = TaximeterState.None;

	/**
	 * Filled by scripts. addBillCode opens a row and the addBill* setters fill the last row.
	 */
	private static ArrayList<BillRow> bill = new ArrayList<BillRow>();
	/**
	 * True while a stop is open during a trip; it selects StepCalcStop on each tick. Change it
	 * through start/endStoppingMode so the StartStop and EndStop scripts run.
	 */
	public static boolean stoppingMode = false;
	private static boolean showBill = true;
	private static boolean autoStartTaximeter = false;
	/**
	 * Multiplier applied to every GPS distance increment.
	 */
	private static float koefGPSWayCorrection = 1; 
	
	public static void setShowBill(boolean showBill) {
		TaximeterData.showBill = showBill;
	}
	
	public static boolean getShowBill() {
		return showBill;
	}

	/**
	 * Finishes the session. A meter that is not already Stoped goes through stop(), which reports
	 * and saves. Any open stop is closed (EndStop runs before TermCalc), the timer is halted even
	 * with a screen attached, the final script runs, and the result is saved.
	 */
	public static void terminate() {
		if (state == TaximeterState.None)
			reset();
		else if (state != TaximeterState.Stoped) {
			stop();
		}
		endStoppingMode();
		state = TaximeterState.Terminated;
		timer.stop();

		if (!orderData.blockAmount && !orderData.handSum)
			ScriptManager.runVM("TermCalc");

		save();
	}

	/**
	 * The flag is cleared and EndStop run only when scripts are active. For a locked or
	 * hand-entered amount the flag is left unchanged.
	 */
	public static void endStoppingMode() {
		if (stoppingMode)
			if (!orderData.blockAmount && !orderData.handSum) {
				stoppingMode = false;
				ScriptManager.runVM("EndStop");
			}
	}

	/**
	 * Opens a stop once. Repeated calls do nothing while a stop is already open, and nothing
	 * happens for a locked or hand-entered amount.
	 */
	public static void startStoppingMode() {
		if (!stoppingMode)
			if (!orderData.blockAmount && !orderData.handSum) {
				stoppingMode = true;
				ScriptManager.runVM("StartStop");
			}
	}
	
	public static void setAutoStartTaximeter(boolean auto) {
		autoStartTaximeter = auto; 
	}

	public static void setKoefGPSWayCorrection(float corr) {
		koefGPSWayCorrection = corr;
	}

	/**
	 * Set when load parsed a file; restoreIfNeedSavedTaximeter consumes it once and clears it.
	 */
	private static boolean hasSavedTaximeter = false;

	/**
	 * Removes the session file from the app's private storage. load is then left with only the
	 * older file name to try.
	 */
	public static void deleteSave() {
		Core.getMainContext().deleteFile("taximeter.dat");
	}

	/**
	 * Serialises the order snapshot, meter counters, scratch lists, ext consts, bill, extra
	 * strings and card payments as one XML document. Text fields pass through Utils.textToXml, and
	 * the state is written by its enum name. The result is written to taximeter.dat in private
	 * mode, replacing the previous content. Any exception is printed and swallowed, so callers
	 * never see a save failure.
	 */
	public static void save() {
		try {
			OutputStreamWriter out = new OutputStreamWriter(Core.getMainContext().openFileOutput("taximeter.dat", Context.MODE_PRIVATE));

			StringBuilder data = new StringBuilder();
			data.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			data.append("<taximeter>");

			data.append("<order id=\"" + orderData.id + "\""
										+ " tariffId=\"" + orderData.tariffId + "\""
										+ " creatorTaxiMarketId=\"" + orderData.creatorTaxiMarketId + "\""
										+ " marketTariffId=\"" + orderData.marketTariffId + "\""
										+ " marketDiscountSum=\"" + orderData.marketDiscountSum + "\""
										+ " marketDiscountPercent=\"" + orderData.marketDiscountPercent + "\""
										+ " serviceName=\"" + Utils.textToXml(orderData.serviceName) + "\""
										+ " serviceSum=\"" + orderData.serviceSum + "\""
										+ " servicePercent=\"" + orderData.servicePercent + "\""
										+ " sourceDistCountry=\"" + orderData.sourceDistCountry + "\""
										+ " taxmZonesSum=\"" + orderData.taxmZonesSum + "\""
										+ " taxmTotalDiscSum=\"" + orderData.taxmTotalDiscSum + "\""
										+ " taxmTotalDiscPercent=\"" + orderData.taxmTotalDiscPercent + "\""
										+ " backFree=\"" + orderData.backFree + "\""
										+ " isHourly=\"" + orderData.isHourly + "\""
										+ " isCountry=\"" + orderData.isCountry + "\""
										+ " isPrize=\"" + orderData.isPrize + "\""
										+ " isBorder=\"" + orderData.isBorder + "\""
										+ " isPrior=\"" + orderData.isPrior + "\""
										+ " isPersonal=\"" + orderData.isPersonal + "\""
										+ " blockAmount=\"" + orderData.blockAmount + "\""
										+ " handSum=\"" + orderData.handSum + "\""
										+ " operSum=\"" + orderData.operSum + "\""
										+ " minHandSum=\"" + orderData.minHandSum + "\""
										+ " phone=\"" + Utils.textToXml(orderData.phone) + "\""
										+ " clientId=\"" + orderData.clientId + "\""
										+ " clientName=\"" + Utils.textToXml(orderData.clientName) + "\""
										+ " clientNumber=\"" + Utils.textToXml(orderData.clientNumber) + "\""
										+ " cashless=\"" + orderData.cashless + "\""
										+ " passenger=\"" + Utils.textToXml(orderData.passenger) + ""+ orderData.udsId + "" + orderData.udsName + "\""
										+ " discountCardName=\"" + orderData.discountCardName + "\""
										+ " sourceAddress=\"" + Utils.textToXml(orderData.sourceAddress) + "\""
										+ " destAddress=\"" + Utils.textToXml(orderData.destAddress) + "\""
										+ " startTime=\"" + orderData.startTime + "");
			// Null arrays are simply omitted; on load the order section then leaves them as empty
			// arrays.
			if (orderData.services != null) {
				data.append("<services>");
				data.append("<count>" + orderData.services.length + "</count>");
				for (int i=0; i<orderData.services.length; i++) {
					data.append("<service  id=\"" + orderData.services[i] + ""); 
				}
				data.append("</services>");
			}
			if (orderData.stops != null) {
				data.append("<stops>");
				data.append("<count>" + orderData.stops.length + "</count>");
				for (int i=0; i<orderData.stops.length; i++) {
					data.append("<stop  addr=\"" + Utils.textToXml(orderData.stops[i]) + ""); 
				}
				data.append("</stops>");
			}
			if (orderData.coords != null) {
				data.append("<coords>");
				data.append("<count>" + orderData.coords.length + "</count>");
				for (int i=0; i<orderData.coords.length; i++) {
					data.append("<p  lat=\"" + orderData.coords[i].lat + "\"  lon=\"" + orderData.coords[i].lon + ""); 
				}
				data.append("</coords>");
			}
			// The market city and its boundary points are written only when the order carries one.
			if (orderData.marketCity != null) {
				data.append("<marketCity id=\"" + orderData.marketCity.id + "\" name=\"" + Utils.textToXml(orderData.marketCity.name) + "");
				data.append("<Points>");
				for (int i=0; i<orderData.marketCity.points.size(); i++) {
					data.append("<p  lat=\"" + String.valueOf(orderData.marketCity.points.get(i).lat) + "\"  lon=\"" + String.valueOf(orderData.marketCity.points.get(i).lon) + "");
				}
				data.append("</Points>");
			}
			// The enum name of state is written so load can turn it back with
			// TaximeterState.valueOf.
			data.append("<taxm state=\"" + state + "\"" 
									+ " stoppingMode=\"" + stoppingMode + "\"" 
									+ " tripDistance=\"" + tripDistance + "\"" 
									+ " tripTimeSec=\"" + tripTimeSec + "\""
									+ " waitTimeSec=\"" + waitTimeSec + "\""
									+ " sumStr=\"" + Utils.textToXml(sumStr) + "\""
									+ " cashLessSum=\"" + cashlessSum + "\""
									+ " caption=\"" + Utils.textToXml(caption) + "\""
									+ " sum=\"" + sum + "");

			data.append("<tempIntegers>");
			for (int i=0; i<tempIntegers.size(); i++) {
				data.append("" + Utils.textToXml(tempIntegers.get(i).name) + "" + tempIntegers.get(i).value + "");
			}
			data.append("</tempIntegers>");

			data.append("<tempFloats>");
			for (int i=0; i<tempFloats.size(); i++) {
				data.append("" + Utils.textToXml(tempFloats.get(i).name) + "" + tempFloats.get(i).value + "");
			}
			data.append("</tempFloats>");

			data.append("<tempStrings>");
			for (int i=0; i<tempStrings.size(); i++) {
				data.append("" + Utils.textToXml(tempStrings.get(i).name) + "" + Utils.textToXml(tempStrings.get(i).value) + "");
			}
			data.append("</tempStrings>");

			data.append("<extConstIntegers>");
			for (int i=0; i<extConstIntegers.size(); i++) {
				data.append("" + Utils.textToXml(extConstIntegers.get(i).name) + "" + extConstIntegers.get(i).value + "");
			}
			data.append("</extConstIntegers>");

			data.append("<extConstFloats>");
			for (int i=0; i<extConstFloats.size(); i++) {
				data.append("" + Utils.textToXml(extConstFloats.get(i).name) + "" + extConstFloats.get(i).value + "");
			}
			data.append("</extConstFloats>");

			data.append("<extConstStrings>");
			for (int i=0; i<extConstStrings.size(); i++) {
				data.append("" + Utils.textToXml(extConstStrings.get(i).name) + "" + Utils.textToXml(extConstStrings.get(i).value) + "");
			}
			data.append("</extConstStrings>");

			data.append("<bill>");
			for (int i=0; i<bill.size(); i++) {
				data.append("" + Utils.textToXml(bill.get(i).code) + "" + Utils.textToXml(bill.get(i).text) + "" + Utils.textToXml(bill.get(i).value) + "" + Utils.textToXml(bill.get(i).sum) + "");
			}
			data.append("</bill>");

			data.append("<moreStrings>");
			for (int i=0; i<moreStrings.size(); i++) {
				data.append("" + moreStrings.get(i).index + "" + Utils.textToXml(moreStrings.get(i).text) + "");
			}
			data.append("</moreStrings>");

			data.append("<cashLessPay>");
			for (int i=0; i<paymentCashLess.size(); i++) {
				data.append("<PaymentInfo" 
						+ " cashLessSum=\"" + paymentCashLess.get(i).getCashlessSum() + "\""
						+ " phoneClient=\"" + paymentCashLess.get(i).getPhoneClient() + "\""
						+ " authCode=\"" + paymentCashLess.get(i).getAuthCode() + "\""
						+ " payment=\"" + paymentCashLess.get(i).getPayment() + "\""
						+ " cardInfo=\"" + paymentCashLess.get(i).getCardInfo() + "\""
						+ " cardType=\"" + paymentCashLess.get(i).getCardType() + "");
			}
			data.append("</cashLessPay>");

			data.append("</taximeter>");

			// The document passes through Utils.XorString before writing; load applies the same
			// call to the file content before parsing.
			out.write(Utils.XorString(data.toString(),""));

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the session from disk. It tries taximeter.dat first and falls back to
	 * taximeter.xml, which is plain XML and is migrated afterwards. Each section found replaces
	 * its part of the state, while absent sections leave the current values. Bad numbers inside a
	 * section quietly fall back to defaults. Any other exception is printed and stops the rest of
	 * the restore, leaving hasSavedTaximeter false.
	 */
	public static void load() {
		// Guarantees a non-null orderData even when no file exists, since the sections below
		// dereference it.
		if(orderData == null)
			orderData = new OrderData();
		hasSavedTaximeter = false;
		boolean isOldFile = false;

		InputStream fis = null;
		try {
			try { 
				fis = Core.getMainContext().openFileInput("taximeter.dat");
			} catch (FileNotFoundException e1) {
				try {
					fis = Core.getMainContext().openFileInput("taximeter.xml");
					isOldFile = true;
				} catch (FileNotFoundException e2) {
					// With neither file present this only logs, fis stays null, and the state is
					// left untouched.
					Logger.error("loadTaxometr: " + e2.toString());
				}
			}
			if(fis != null) 
			{
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document dom;
				
				// The current file format must be decoded into a string before parsing, while the
				// older file is parsed straight from the stream.
				if(!isOldFile) {
					String xmlContent = Utils.convertStreamToString(fis);
					xmlContent = Utils.XorString(xmlContent, "");
					InputStream is = new ByteArrayInputStream(xmlContent.getBytes());
					dom = db.parse(is);
					is.close();
				} else {
					dom = db.parse(fis, null);  
				}
				fis.close();
	
				if (dom != null) {

					// -------------------- order
					NodeList els = dom.getDocumentElement().getElementsByTagName("order");
					if (els.getLength() > 0) {
						// Defaults are set before parsing so any attribute that is missing or
						// fails to parse keeps these values, for example id -1 and empty arrays.
						orderData = new OrderData();
						orderData.id = -1;
						orderData.tariffId = 0;
						orderData.blockAmount = false;
						orderData.handSum = false;
						orderData.minHandSum = 0;
						orderData.operSum  = 0;
						orderData.marketCity = null;
						orderData.services = new int[0];
						orderData.stops = new String[0];
						orderData.coords = new MapPoint[0];
	
						Element el = (Element) els.item(0);
						try {
							orderData.id = Integer.parseInt(el.getAttribute(""));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.tariffId = Integer.parseInt(el.getAttribute("tariffId"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.creatorTaxiMarketId = Integer.parseInt(el.getAttribute("creatorTaxiMarketId"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.marketTariffId = Integer.parseInt(el.getAttribute("marketTariffId"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.marketDiscountSum = Float.parseFloat(el.getAttribute("marketDiscountSum"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.marketDiscountPercent = Float.parseFloat(el.getAttribute("marketDiscountPercent"));
						} catch (NumberFormatException e) {
						}
						orderData.serviceName = el.getAttribute("serviceName"); 
						try {
							orderData.serviceSum = Float.parseFloat(el.getAttribute("serviceSum"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.servicePercent = Float.parseFloat(el.getAttribute("servicePercent"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.sourceDistCountry = Float.parseFloat(el.getAttribute("sourceDistCountry"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.taxmZonesSum = Float.parseFloat(el.getAttribute("taxmZonesSum"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.taxmTotalDiscSum = Float.parseFloat(el.getAttribute("taxmTotalDiscSum"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.taxmTotalDiscPercent = Float.parseFloat(el.getAttribute("taxmTotalDiscPercent"));
						} catch (NumberFormatException e) {
						}
						try {
							// Boolean.parseBoolean never throws. Any value other than "true"
							// (ignoring case), including a missing attribute, gives false, so the
							// catch here never fires.
							orderData.backFree = Boolean.parseBoolean(el.getAttribute("backFree"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.isHourly = Boolean.parseBoolean(el.getAttribute("isHourly"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.isCountry = Boolean.parseBoolean(el.getAttribute("isCountry"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.isPrize = Boolean.parseBoolean(el.getAttribute("isPrize"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.isBorder = Boolean.parseBoolean(el.getAttribute("isBorder"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.isPrior = Boolean.parseBoolean(el.getAttribute("isPrior"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.isPersonal = Boolean.parseBoolean(el.getAttribute("isPersonal"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.blockAmount = Boolean.parseBoolean(el.getAttribute("blockAmount"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.handSum = Boolean.parseBoolean(el.getAttribute("handSum"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.minHandSum = Float.parseFloat(el.getAttribute("minHandSum"));
						} catch (NumberFormatException e) {
						}
						try {
							orderData.operSum = Float.parseFloat(el.getAttribute("operSum"));
						} catch (NumberFormatException e) {
						}
						orderData.phone = el.getAttribute("phone");
						try {
							orderData.clientId = Integer.parseInt(el.getAttribute("clientId"));
						} catch (NumberFormatException e) {
						}
						orderData.clientName = el.getAttribute("clientName");
						orderData.clientNumber = el.getAttribute("clientNumber");
						try {
							orderData.cashless = Boolean.parseBoolean(el.getAttribute("cashless"));
						} catch (NumberFormatException e) {
						}
						orderData.passenger = el.getAttribute("passenger");
						try {
							orderData.udsId = Integer.parseInt(el.getAttribute(""));
						} catch (NumberFormatException e) {
						}
						orderData.udsName = el.getAttribute("");
						orderData.discountCardName = el.getAttribute("discountCardName");
						orderData.sourceAddress = el.getAttribute("sourceAddress");
						orderData.destAddress = el.getAttribute("destAddress");
						try {
							orderData.startTime = Long.parseLong(el.getAttribute("startTime"));
						} catch (NumberFormatException e) {
						}
					} 

					// -------------------- services
					els = dom.getDocumentElement().getElementsByTagName("services");
					// The array length comes from the stored count element. A missing or
					// unparsable count gives an empty array, and failures on single entries are
					// swallowed.
					if (els.getLength() > 0) {
						Element el = (Element) els.item(0);
						int count=0;
						try {
							count = Integer.parseInt(Utils.readElementByTag(el, "count"));
						} catch (NumberFormatException e) {
						}
						orderData.services = new int[count];						
						
						els = ((Element) els.item(0)).getElementsByTagName("service");
						for (int i = 0; i < els.getLength(); i++) {
							el = (Element) els.item(i);
							try {
								orderData.services[i] = Integer.parseInt(el.getAttribute(""));
							} catch (Exception e) {
							}
						}
					} 

					// -------------------- stops
					els = dom.getDocumentElement().getElementsByTagName("stops");
					if (els.getLength() > 0) {
						Element el = (Element) els.item(0);
						int count=0;
						try {
							count = Integer.parseInt(Utils.readElementByTag(el, "count"));
						} catch (NumberFormatException e) {
						}
						orderData.stops = new String[count];						
						
						els = ((Element) els.item(0)).getElementsByTagName("stop");
						for (int i = 0; i < els.getLength(); i++) {
							el = (Element) els.item(i);
							try {
								orderData.stops[i] = el.getAttribute("addr");
							} catch (Exception e) {
							}
						}
					} 
					
					// -------------------- coords
					els = dom.getDocumentElement().getElementsByTagName("coords");
					if (els.getLength() > 0) {
						Element el = (Element) els.item(0);
						int count=0;
						try {
							count = Integer.parseInt(Utils.readElementByTag(el, "count"));
						} catch (NumberFormatException e) {
						}
						orderData.coords = new MapPoint[count];						
						
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							el = (Element) els.item(i);
							orderData.coords[i] = new MapPoint();
							try {
								orderData.coords[i].lat= Float.parseFloat(el.getAttribute("lat"));
							} catch (Exception e) {
							}
							try {
								orderData.coords[i].lon = Float.parseFloat(el.getAttribute("lon"));
							} catch (Exception e) {
							}
						}
					} 
					
					// -------------------- marketCity
					els = dom.getDocumentElement().getElementsByTagName("marketCity");
					// A restored market city replaces any current one, starting from id 0, an
					// empty name and no points before the saved values are read.
					if (els.getLength() > 0) {
						orderData.marketCity = new CityRanges.City();
						orderData.marketCity.id = 0;
						orderData.marketCity.name = "";
						orderData.marketCity.points.clear();

						Element el = (Element) els.item(0);
						orderData.marketCity.id = Integer.parseInt(el.getAttribute(""));
						orderData.marketCity.name = el.getAttribute("name");
						
						// -------------------- Points 
						els = dom.getDocumentElement().getElementsByTagName("Points");
						if (els.getLength() > 0) {
							els = ((Element) els.item(0)).getElementsByTagName("");
							for (int i = 0; i < els.getLength(); i++) {
								el = (Element) els.item(i);

								MapPoint m = new MapPoint(); 

								try {
									m.lat = Float.parseFloat(el.getAttribute("lat"));
								} catch (NumberFormatException nfe) {
								}

								try {
									m.lon = Float.parseFloat(el.getAttribute("lon"));
								} catch (NumberFormatException nfe) {
								}
								orderData.marketCity.points.add(m);
							}
						}
					} 

					// -------------------- taxm
					els = dom.getDocumentElement().getElementsByTagName("taxm");
					if (els.getLength() > 0) {
						// Counters and sums are zeroed first so any unparsable attribute restores
						// as 0 rather than keeping the previous session's value.
						state = TaximeterState.None;
						sum = 0;
						sumStr = "0";
						cashlessSum = 0;
						waitTimeSec = 0;
						tripDistance = 0;
						tripTimeSec = 0;

						Element el = (Element) els.item(0);
						state = TaximeterState.valueOf(el.getAttribute("state"));
						stoppingMode = Boolean.valueOf(el.getAttribute("stoppingMode"));
						try {
							tripDistance = Float.parseFloat(el.getAttribute("tripDistance"));
						} catch (NumberFormatException e) {
						}
						try {
							tripTimeSec = Integer.parseInt(el.getAttribute("tripTimeSec"));
						} catch (NumberFormatException e) {
						}
						try {
							waitTimeSec = Integer.parseInt(el.getAttribute("waitTimeSec"));
						} catch (NumberFormatException e) {
						}
						sumStr = el.getAttribute("sumStr");
						try {
							cashlessSum = Integer.parseInt(el.getAttribute("cashLessSum"));
						} catch (NumberFormatException e) {
						}
						caption = el.getAttribute("caption");
						try {
							sum = Float.parseFloat(el.getAttribute("sum"));
						} catch (NumberFormatException e) {
						}
					}

					// -------------------- tempIntegers
					els = dom.getDocumentElement().getElementsByTagName("tempIntegers");
					// Each scratch list is cleared only when its section exists in the file, then
					// refilled in file order.
					if (els.getLength() > 0) {
						tempIntegers.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							TempInteger ti = new TempInteger();
							ti.name = el.getAttribute("");
							try {
								ti.value = Integer.parseInt(el.getAttribute(""));
							} catch (NumberFormatException e) {
							}
							tempIntegers.add(ti);
						}
					}

					// -------------------- tempFloats
					els = dom.getDocumentElement().getElementsByTagName("tempFloats");
					if (els.getLength() > 0) {
						tempFloats.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							TempFloat tf = new TempFloat();
							tf.name = el.getAttribute("");
							try {
								tf.value = Float.parseFloat(el.getAttribute(""));
							} catch (NumberFormatException e) {
							}
							tempFloats.add(tf);
						}
					}

					// -------------------- tempStrings
					els = dom.getDocumentElement().getElementsByTagName("tempStrings");
					if (els.getLength() > 0) {
						tempStrings.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							TempString ts = new TempString();
							ts.name = el.getAttribute("");
							ts.value = el.getAttribute("");
							tempStrings.add(ts);
						}
					}

					// -------------------- extConstIntegers
					els = dom.getDocumentElement().getElementsByTagName("extConstIntegers");
					if (els.getLength() > 0) {
						extConstIntegers.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							ExtConstInteger eci = new ExtConstInteger();
							eci.name = el.getAttribute("");
							try {
								eci.value = Integer.parseInt(el.getAttribute(""));
							} catch (NumberFormatException e) {
							}
							extConstIntegers.add(eci);
						}
					}

					// -------------------- extConstFloats
					els = dom.getDocumentElement().getElementsByTagName("extConstFloats");
					if (els.getLength() > 0) {
						extConstFloats.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							ExtConstFloat ecf = new ExtConstFloat();
							ecf.name = el.getAttribute("");
							try {
								ecf.value = Float.parseFloat(el.getAttribute(""));
							} catch (NumberFormatException e) {
							}
							extConstFloats.add(ecf);
						}
					}

					// -------------------- extConstStrings
					els = dom.getDocumentElement().getElementsByTagName("extConstStrings");
					if (els.getLength() > 0) {
						extConstStrings.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							ExtConstString ecs = new ExtConstString();
							ecs.name = el.getAttribute("");
							ecs.value = el.getAttribute("");
							extConstStrings.add(ecs);
						}
					}

					// -------------------- bill
					els = dom.getDocumentElement().getElementsByTagName("bill");
					if (els.getLength() > 0) {
						bill.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							BillRow br = new BillRow();
							br.code = el.getAttribute("");
							br.text = el.getAttribute("");
							br.value = el.getAttribute("");
							br.sum = el.getAttribute("");
							bill.add(br);
						}
					}

					// -------------------- moreStrings
					els = dom.getDocumentElement().getElementsByTagName("moreStrings");
					if (els.getLength() > 0) {
						moreStrings.clear();
						els = ((Element) els.item(0)).getElementsByTagName("");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							MoreString ms = new MoreString();
							try {
								ms.index = Integer.parseInt(el.getAttribute(""));
							} catch (NumberFormatException e) {
							}
							ms.text = el.getAttribute("");
							moreStrings.add(ms);
						}
					}

					// -------------------- cashLessPay
					els = dom.getDocumentElement().getElementsByTagName("cashLessPay");
					if (els.getLength() > 0) {
						// Card payments are rebuilt as PaymentInfo objects. An unparsable sum or
						// card type leaves that setter uncalled.
						paymentCashLess.clear();
						els = ((Element) els.item(0)).getElementsByTagName("PaymentInfo");
						for (int i = 0; i < els.getLength(); i++) {
							Element el = (Element) els.item(i);
							PaymentInfo pi = new PaymentInfo();
							try {
								pi.setCashLessSum(Integer.parseInt(el.getAttribute("cashLessSum")));
							} catch (NumberFormatException e) {
							}
							pi.setPhoneClient(el.getAttribute("phoneClient"));
							pi.setAuthCode(el.getAttribute("authCode"));
							try {
								pi.setPayment(el.getAttribute("payment"));
							} catch (NumberFormatException e) {
							}
							pi.setCardInfo(el.getAttribute("cardInfo"));
							try {
								pi.setCardType(Integer.parseInt(el.getAttribute("cardType")));
							} catch (NumberFormatException e) {
							}								
							paymentCashLess.add(pi);
						}
					}

					// The flag is raised only after every section parsed without an uncaught
					// exception.
					hasSavedTaximeter = true;						
					// An old-format file is immediately re-saved in the current format, then
					// deleted. A failed delete is only logged.
					if(isOldFile) {
						save();
						File oldFile = new File(Core.getMainContext().getFilesDir(), "taximeter.xml");
						if(oldFile.exists())
							if(!oldFile.delete())
								Logger.error("Could not delete file: " + "taximeter.xml");									
					}
					fis.close(); 
					
					// The city list depends on the restored market ids and market city, so it must
					// be rebuilt after the order section has been read.
					prepareCities();
					
					// A border session resumes at once. The order state is set to Border, and
					// init() moves the meter to Inited (replacing the restored state, running
					// InitCalc when active, and saving). The taximeter screen is shown and the
					// server is told the tariff kind: 2 for hourly, otherwise 1.
					if(orderData.isBorder) {
						Orders.setCurrentOrderState(OrderState.Border);
						init();
						Core.showTaximeter();
						if (orderData.isHourly)
							Network.getInstance().sendStartBorderOrder(2);
						else if (orderData.isCountry)
							Network.getInstance().sendStartBorderOrder(1);
						else
							Network.getInstance().sendStartBorderOrder(1);
					} 
				} 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One-shot check after load against the current order state. In Border, a saved session with
	 * no order id (-1) keeps its state and gets its tariff prepared, while a saved dispatched
	 * order is dropped by setting None (the file is kept). In Inside, the session survives only if
	 * its id matches the current order; otherwise it is turned off and the file deleted. Other
	 * order states change nothing.
	 */
	public static void restoreIfNeedSavedTaximeter() {
		if (hasSavedTaximeter) {
			hasSavedTaximeter = false;

			if (Orders.getCurrentOrderState() == OrderState.Border) {
				if (orderData.id == -1)
					TariffStorage.prepareTariff();
				else
					state = TaximeterState.None;
			} else if (Orders.getCurrentOrderState() == OrderState.Inside) {
				OrderListItem orderItem = Orders.getCurrentOrder();
				if (orderItem != null) {
					if (orderItem.id == orderData.id)
						TariffStorage.prepareTariff();
					else {
						state = TaximeterState.None;
						deleteSave();
					}
				} else {
					state = TaximeterState.None;
					deleteSave();
				}
			}
		}
	}
	
	/**
	 * Ext consts hold the market tariff parameters of the order, built by initExtConsts and read
	 * by scripts through the getExtConst* lookups.
	 */
	private static class ExtConstString {
		String name;
		String value;
	}

	private static class ExtConstInteger {
		String name;
		int value;
	}
	
	private static class ExtConstFloat {
		String name;
		float value;
	}
	
	private static ArrayList<ExtConstString> extConstStrings = new ArrayList<ExtConstString>();
	private static ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<ExtConstInteger>();
	private static ArrayList<ExtConstFloat> extConstFloats = new ArrayList<ExtConstFloat>();
	
	/**
	 * Lookups match names ignoring case and return the first hit. A miss returns the empty string,
	 * and the numeric variants below return 0.
	 */
	public static String getExtConstString(String extConstName) {
		for (int i=0; i<extConstStrings.size(); i++)
			if (extConstStrings.get(i).name.equalsIgnoreCase(extConstName))
				return extConstStrings.get(i).value;
		return "";
	}
	public static int getExtConstInteger(String extConstName) {
		for (int i=0; i<extConstIntegers.size(); i++)
			if (extConstIntegers.get(i).name.equalsIgnoreCase(extConstName))
				return extConstIntegers.get(i).value;
		return 0;
	}

	public static float getExtConstFloat(String extConstName) {
		for (int i=0; i<extConstFloats.size(); i++)
			if (extConstFloats.get(i).name.equalsIgnoreCase(extConstName))
				return extConstFloats.get(i).value;
		return 0;
	}
	
	/**
	 * Turns the market tariff parameters of an order into typed constants. Boolean becomes an
	 * integer (1 for "true" in any case, otherwise 0), Integer is parsed with 0 on failure, Float
	 * and Currency become floats with 0 on failure, and every other type stays a string.
	 */
	private static void initExtConsts(OrderListItem order) {
		extConstStrings.clear();
		extConstIntegers.clear();
		extConstFloats.clear();
		
		// Only market orders that carry a non-empty parameter string are parsed. For all others
		// the lists are just left cleared.
		if (order.creatorTaxiMarketId > 0 && order.marketTariffId > 0 && order.marketTariffParams.length() != 0) {
			MarketTariff marketTariff = TariffStorage.parseMarketTariffParamsValues(order.creatorTaxiMarketId, order.marketTariffId, order.marketTariffParams);
			// If the tariff cannot be resolved, the lists stay empty and every lookup returns its
			// default.
			if (marketTariff == null) {
				Logger.error("initExtConsts: Not found Tariff");
			} else {
				for (int i=0; i<marketTariff.tariffParams.size(); i++)
					switch(marketTariff.tariffParams.get(i).type) {
					case Boolean:
						ExtConstInteger b = new ExtConstInteger();
						b.name = marketTariff.tariffParams.get(i).code;
						b.value = marketTariff.tariffParams.get(i).value.equalsIgnoreCase("true") ? 1 : 0;
						extConstIntegers.add(b);
						break;
					case Integer:
						ExtConstInteger ci= new ExtConstInteger();
						ci.name = marketTariff.tariffParams.get(i).code;
						try {
							ci.value = Integer.parseInt(marketTariff.tariffParams.get(i).value);
						} catch (NumberFormatException e) {
							Logger.error("initExtConsts: parseInt");
							ci.value = 0;
						}
						extConstIntegers.add(ci);
						break;
					case Float:
					case Currency:
						ExtConstFloat cf= new ExtConstFloat();
						cf.name = marketTariff.tariffParams.get(i).code;
						try {
							cf.value = Float.parseFloat(marketTariff.tariffParams.get(i).value);
						} catch (NumberFormatException e) {
							Logger.error("initExtConsts: parseFloat");
							cf.value = 0;
						}
						extConstFloats.add(cf);
						break;
					default: {
						ExtConstString cs = new ExtConstString();
						cs.name = marketTariff.tariffParams.get(i).code;
						cs.value = marketTariff.tariffParams.get(i).value;
						extConstStrings.add(cs);
					}
				}
			}
		}
	}
	

	/**
	 * None means off and makes the next entry point call reset. Only Waiting and Started are
	 * counted by the timer, and Terminated lets a detached screen stop the timer.
	 */
	public static enum TaximeterState {
		None, Reseted, Waiting, Inited, Started, Stoped, Terminated
	};

	/**
	 * One bill line made of four text columns. They default to empty so billToBillExtra and save
	 * can read rows whose later fields were never set.
	 */
	public static class BillRow {
		String code = "";
		String text = "";
		String value = "";
		String sum = "";
	}
	
	/**
	 * Snapshot of the order taken by reset, resetAsBorder or load. The fields are private but
	 * written directly by the enclosing class; outside code goes through the accessors.
	 */
	public static class OrderData {
		private int id;
		private int tariffId;
		private int creatorTaxiMarketId;
		private int marketTariffId;
		private float marketDiscountSum;
		private float marketDiscountPercent;
		private String serviceName = "";
		private float serviceSum;
		private float servicePercent;
		private float sourceDistCountry;
		private float taxmZonesSum;
		private float taxmTotalDiscSum;
		private float taxmTotalDiscPercent;
		private boolean backFree;
		private boolean isHourly;
		private boolean isCountry;
		private boolean isPrize;
		private boolean isBorder;
		private boolean isPrior;
		private boolean isPersonal;
		private boolean blockAmount;
		private boolean handSum;
		private float operSum;
		private float minHandSum;
		private String phone;
		private int clientId;
		private String clientName;
		private String clientNumber;
		private boolean cashless;
		private String passenger;
		private int udsId;
		private String udsName;
		private String discountCardName;
		private String sourceAddress;
		private String destAddress;
		private long startTime;
		private int[] services;
		private String[] stops; 
		private MapPoint[] coords;
		private CityRanges.City marketCity;

		public int getId() {
			return id;
		}

		public int getTariffId() {
			return tariffId;
		}

		public int getCreatorTaxiMarketId() {
			return creatorTaxiMarketId;
		}

		public int getMarketTariffId() {
			return marketTariffId;
		}

		public void setTariffId(int pTariffId) {
			tariffId = pTariffId; 
		}

		public float getMarketDiscountSum() {
			return marketDiscountSum;
		}

		public void setMarketDiscountSum(float pMarketDiscountSum) {
			marketDiscountSum = pMarketDiscountSum; 
		}

		public float getMarketDiscountPercent() {
			return marketDiscountPercent;
		}

		public void setMarketDiscountPercent(float pMarketDiscountPercent) {
			marketDiscountPercent = pMarketDiscountPercent; 
		}

		public String getServiceName() {
			return serviceName;
		}

		public void setServiceName(String pServiceName) {
			serviceName = pServiceName;
		}

		public float getServiceSum() {
			return serviceSum;
		}

		public void setServiceSum(float pServiceSum) {
			serviceSum = pServiceSum;
		}

		public float getServicePercent() {
			return servicePercent;
		}

		public void setServecePercent(float pServicePercent) {
			servicePercent = pServicePercent;
		}

		public float getSourceDistCountry() {
			return sourceDistCountry;
		}

		public float getTaxmZonesSum() {
			return taxmZonesSum;
		}

		public float getTaxmTotalDiscSum() {
			return taxmTotalDiscSum;
		}

		public void setTaxmTotalDiscSum(float pTaxmTotalDiscSum) {
			taxmTotalDiscSum = pTaxmTotalDiscSum;
		}

		public float getTaxmTotalDiscPercent() {
			return taxmTotalDiscPercent;
		}

		public void setTaxmTotalDiscPercent(float pTaxmTotalDiscPercent) {
			taxmTotalDiscPercent = pTaxmTotalDiscPercent;
		}

		public void setTaxmZonesSum(float pTaxmZonesSum) {
			taxmZonesSum = pTaxmZonesSum;
		}

		public boolean getBackFree() {
			return backFree;
		}

		public boolean getIsHourly() {
			return isHourly;
		}
		
		public boolean getIsCountry() {
			return isCountry;
		}
		
		public boolean getIsPrize() {
			return isPrize;
		}

	    public boolean getIsBorder() {
			return isBorder;
		}

	    public boolean getIsPrior() {
			return isPrior;
		}
	    
	    public boolean getIsPersonal() {
			return isPersonal;
		}
	    
	    public boolean getBlockAmount() {
	    	return blockAmount;
	    }
	    
	    public boolean getHandSum() {
	    	return handSum;
	    }

	    public float getMinHandSum() {
	    	return minHandSum;
	    } 
	    
	    public float getOperSum() {
	    	return operSum;
	    }

		public void setOperSum(float pOperSum) {
	    	operSum = pOperSum;
	    }

		/**
		 * Returns and stores the City object itself, including its boundary points.
		 */
		public CityRanges.City getMarketCityId() {
			return marketCity;
		}

		public void setMarketCityId(CityRanges.City pCity) {
			marketCity = pCity;
		}
		
		public String getPhone() {
			return phone;
		}
		
		public void setPhone(String phone) {
			this.phone = phone;
		}
		
		public int getClientId() {
			return clientId; 
		}

		public void setClientId(int clientId) {
			this.clientId = clientId;
		}

		public String getClientName() {
			return clientName;
		}
		
		public void setClientName(String clientName) {
			this.clientName = clientName;
		}

		public String getClientNumber() {
			return clientNumber;
		}

		public void setClientNumber(String clientNumber) {
			this.clientNumber = clientNumber;
		}

		public boolean isCashless() {
			return cashless;
		}

		public void setCashless(boolean cashless) {
			this.cashless = cashless;
		}

		public String getPassenger() {
			return passenger;
		}

		public void setPassenger(String passenger) {
			this.passenger = passenger;
		}

		public int getUdsId() {
			return udsId;
		}

		public void setUdsId(int udsId) {
			this.udsId = udsId;
		}

		public String getUdsName() {
			return udsName;
		}

		public void setUdsName(String udsName) {
			this.udsName = udsName;
		}

		public String getDiscountCardName() {
			return discountCardName;
		}

		public void setDiscountCardName(String discountCardName) {
			this.discountCardName = discountCardName;
		}

		public String getSourceAddress() {
			return sourceAddress;
		}

		public void setSourceAddress(String sourceAddress) {
			this.sourceAddress = sourceAddress;
		}

		public String getDestAddress() {
			return destAddress;
		}

		public void setDestAddress(String destAddress) {
			this.destAddress = destAddress;
		}

	    public int[] getServices() {
	    	return services;
	    }

		public void setServices(int[] services) {
			this.services = services;
		}

	    public String[] getStops() {
	    	return stops;
	    }

	    public void setStops(String[] stops) {
			this.stops = stops;
		}

	    public MapPoint[] getCoords() {
	    	return coords;
	    }

	    public void setCoords(MapPoint[] coords) {
			this.coords = coords;
		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}


	}
	/**
	 * An extra display line keyed by an integer index; setMoreString keeps at most one entry per
	 * index.
	 */
	public static class MoreString {
		int index;
		String text;
	}

	/**
	 * Kilometres gathered since the last tick. It reads zero right after each tick's scripts
	 * finish.
	 */
	public static float getDistDelta() {
		return (float) accumIncDistanceKm;
	}

	public static double getTripDistance() {
		return tripDistance;
	}

	public static long getWaitTimeSec() {
		return waitTimeSec;
	}

	public static long getTripTimeSec() {
		return tripTimeSec;
	}

	public static ArrayList<BillRow> getBill() {
		return bill;
	}
	/**
	 * Opens a new bill row with the given code. The three setters below fill the last row and do
	 * nothing while the bill is empty, so a code must be added first.
	 */
	public static void addBillCode(String code) {
		BillRow br = new BillRow();
		br.code = code;
		bill.add(br);
	}
	public static void addBillText(String text) {
		if (bill.size() > 0)
			bill.get(bill.size() - 1).text= text;
	}
	public static void addBillValue(String value) {
		if (bill.size() > 0)
			bill.get(bill.size() - 1).value = value;
	}
	public static void addBillSum(String sum) {
		if (bill.size() > 0)
			bill.get(bill.size() - 1).sum = sum;
	}

	/**
	 * Script scratch variables: named values that scripts set and read between calls. They are
	 * saved with the session and cleared by reset and resetAsBorder.
	 */
	private static class TempInteger {
		String name;
		int value;
	}

	private static class TempFloat {
		String name;
		float value;
	}

	private static class TempString {
		String name;
		String value;
	}

	/**
	 * Current fare as a number, with sumStr as its display text. Scripts set both, and reset fills
	 * them from a locked amount.
	 */
	private static float sum = 0;
	private static String sumStr = "0";
	/**
	 * Total card payments in whole units, accumulated by setCashlessSum.
	 */
	private static int cashlessSum = 0;
	private static ArrayList<PaymentInfo> paymentCashLess = new ArrayList<PaymentInfo>();
	private static String caption = "";
	
	private static ArrayList<TempString> tempStrings = new ArrayList<TempString>();
	private static ArrayList<TempInteger> tempIntegers = new ArrayList<TempInteger>();
	private static ArrayList<TempFloat> tempFloats = new ArrayList<TempFloat>();

	private static OrderData orderData = new OrderData();
	
	private static ArrayList<MoreString> moreStrings = new ArrayList<MoreString>();

	private static float curHandSum = 0;
	
	public static float getSum() {
		return sum;
	}
	
	public static void setSum(float sum) {
		TaximeterData.sum = sum;
	}
	
	public static String getSumStr() {
		return sumStr;
	}
	
	public static void setSumStr(String sumStr) {
		TaximeterData.sumStr = sumStr;
	}
	
	public static int getCashlessSum() {
		return cashlessSum;
	}
	
	/**
	 * Adds to the total instead of replacing it, appends a CASH_LESS bill row whose sum is this
	 * payment alone, and saves. Example: calls with 300 and 200 give a total of 500 and two rows
	 * showing "300" and "200".
	 */
	public static void setCashlessSum(int cashlessSum) {
		TaximeterData.cashlessSum += cashlessSum;
		TaximeterData.addBillCode("CASH_LESS");
		TaximeterData.addBillText(Core.getMainContext().getResources().getString(R.string.bill_info_card_payment));
		TaximeterData.addBillSum(String.valueOf(cashlessSum));
		save();
	}

	public static void addPaymentInfo(PaymentInfo paymentInfo) {
		TaximeterData.paymentCashLess.add(paymentInfo);
	}

	public static ArrayList<PaymentInfo> getPaymentInfo() {
		return TaximeterData.paymentCashLess;
	}
	
	/**
	 * An empty caption is returned as a single space, so the display always gets non-empty text.
	 */
	public static String getCaption() {
		return "".equals(caption) ? " " : caption;
	}
	
	public static void setCaption(String caption) {
		TaximeterData.caption = caption;
	}
	
	public static String getTempString(String name) {
		for (int i=0; i<tempStrings.size(); i++)
			if (tempStrings.get(i).name.equalsIgnoreCase(name))
				return tempStrings.get(i).value;
		return "";
	}
	/**
	 * Updates the first entry whose name matches ignoring case, or appends a new one, so names
	 * never repeat regardless of case. The integer and float setters below work the same way.
	 */
	public static void setTempString(String name, String value) {
		for (int i=0; i<tempStrings.size(); i++)
			if (tempStrings.get(i).name.equalsIgnoreCase(name)) {
				tempStrings.get(i).value = value;
				return;
			}
		TempString ts = new TempString();
		ts.name = name;
		ts.value = value;
		tempStrings.add(ts);
	}
	
	public static int getTempInteger(String name) {
		for (int i=0; i<tempIntegers.size(); i++)
			if (tempIntegers.get(i).name.equalsIgnoreCase(name))
				return tempIntegers.get(i).value;
		return 0;
	}
	public static void setTempInteger(String name, int value) {
		for (int i=0; i<tempIntegers.size(); i++)
			if (tempIntegers.get(i).name.equalsIgnoreCase(name)) {
				tempIntegers.get(i).value = value;
				return;
			}
		TempInteger ts = new TempInteger();
		ts.name = name;
		ts.value = value;
		tempIntegers.add(ts);
	}

	public static float getTempFloat(String name) {
		for (int i=0; i<tempFloats.size(); i++)
			if (tempFloats.get(i).name.equalsIgnoreCase(name))
				return tempFloats.get(i).value;
		return 0;
	}
	public static void setTempFloat(String name, float value) {
		for (int i=0; i<tempFloats.size(); i++)
			if (tempFloats.get(i).name.equalsIgnoreCase(name)) {
				tempFloats.get(i).value = value;
				return;
			}
		TempFloat ts = new TempFloat();
		ts.name = name;
		ts.value = value;
		tempFloats.add(ts);
	}
	
	public static OrderData getOrderData() {
		return orderData;
	}

	public static void setMoreString(int index, String text) {
		for (int i=0; i<moreStrings.size(); i++)
			if (moreStrings.get(i).index == index) {
				moreStrings.get(i).text = text;
				return;
			}
		MoreString ms = new MoreString();
		ms.index = index;
		ms.text = text;
		moreStrings.add(ms);
	}

	/**
	 * A missing index returns a single space rather than null or empty text.
	 */
	public static String getMoreString(int index) {
		for (int i=0; i<moreStrings.size(); i++)
			if (moreStrings.get(i).index == index) 
				return moreStrings.get(i).text;
		return " ";
	}
	
	/**
	 * Zero means no hand sum has been entered, so the order's minimum is returned. Example: with
	 * minHandSum 500, curHandSum 0 gives 500 and curHandSum 700 gives 700.
	 */
	public static float getCurHandSum() {
		return curHandSum == 0 ? orderData.minHandSum : curHandSum ; 
	}

	public static void setCurHandSum(float curHandSum) {
		TaximeterData.curHandSum = curHandSum; 
	}
	
	/**
	 * City polygons used by checkInCity, chosen by prepareCities for the current order.
	 */
	private static ArrayList<City> cities = null;
	private static boolean cityRangesExists = false;

	public static ArrayList<City> getCities() {
		return cities;
	}

	public static boolean getCityRangesExists() {
		return cityRangesExists;
	}
	
	
	/**
	 * Picks the city list for the order. For a market order it first uses the matching market
	 * tariff's own city list, then the order's saved market city when its id is positive. If
	 * neither applies, it falls back to the global CityRanges. cityRangesExists is assigned on
	 * every path.
	 */
	private static void prepareCities() {
		cities = null;
		if (orderData.creatorTaxiMarketId > 0 && orderData.marketTariffId > 0) {
			ArrayList<TaxiMarketTariffs> taxiMarketTariffs = TariffStorage.getMarketTariffs();
			for (int i=0; i<taxiMarketTariffs.size(); i++) 
				if (taxiMarketTariffs.get(i).taxiMarketId == orderData.creatorTaxiMarketId) {
					for (int j=0; j<taxiMarketTariffs.get(i).marketTariffs.size(); j++) {
						if (taxiMarketTariffs.get(i).marketTariffs.get(j).id == orderData.marketTariffId) {
							if (taxiMarketTariffs.get(i).marketTariffs.get(j).cities.size() > 0) {
								cities = taxiMarketTariffs.get(i).marketTariffs.get(j).cities;
								cityRangesExists = true;
							}
							// Stops at the first matching tariff id within this market entry, even
							// when that tariff has no cities. Further entries with the same market
							// id are still scanned.
							break;
						}
					}
				}
			
			if (cities == null && orderData.marketCity != null && orderData.marketCity.id > 0) {
				cities = new ArrayList<City>();
				cities.add(orderData.marketCity);
				cityRangesExists = true;
			}
		}
		if (cities == null) {
			cities = CityRanges.getCityRanges();
			cityRangesExists = CityRanges.hasCities();
		}
	}
	 
    /**
     * Receipt text built up by the PrintCheck script through addPrintCheckData.
     */
    private static String printCheckData = "";

    public static String getPrintCheckData() {
    	return printCheckData;
    }
    
    public static void addPrintCheckData(String data) {
    	printCheckData += data;
    }
    
    /**
     * Clears the previous receipt before running the script, so each call produces a complete new
     * receipt rather than appending to the last one.
     */
    public static void preparePrintCheck() {
    	printCheckData = "";
    	ScriptManager.runVM("PrintCheck");
    }

}
