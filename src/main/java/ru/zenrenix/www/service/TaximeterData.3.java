package ru.zenrenix.www.service;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Zone.Zone;
import ru.zenrenix.www.Storage.Zone.ZonePath;
import ru.zenrenix.www.Storage.Zone.Zones;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.DistDetermination;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TaximeterData {

    private OrderData orderData = new OrderData();
    private long lastCheckInCityTime = 0;
    private boolean inCity = true;
    private int cityId = 0;
    private String cityName = "";
    private ArrayList<City> cities = null;
    private boolean cityRangesExists = false;
    private TaximeterState state = TaximeterState.None;
    private double lon;
    private double lat;
    private double oldSpeed;
    private double speed;
    private long lastDistTime;
    private long lastSpeedTime;
    private long lastLocationTime;
    private Enums.OrderState orderState = Enums.OrderState.None;
    private boolean autoStartTaximeter = false;
    private int  autoStartTaximeterSpeed = 5;
    private int  autoStartTaximeterAfterInsideTimeMSec = 0;
    private long overSpeedTimeAfterInside = 0;
    private boolean autoStartTaximeterAfterAtPlace = false;
    private int  autoStartTaximeterAfterAtPlaceSpeed = 1;
    private int  autoStartTaximeterAfterAtPlaceTimeMSec = 0;
    private long overSpeedTimeAfterAtPlace = 0;
    private boolean autoStartTaximeterOnStop = false;
    private int  autoStartTaximeterOnStopSpeed = 1;
    private int  autoStartTaximeterOnStopTimeMSec = 0;
    private long overSpeedTimeOnStop = 0;
    private boolean showPausingBtn = false;
    private boolean showStopingBtn = false;
    private String  taximeterExtraInfo = "";
    private Map<String, String>  taximeterExtraStrings = new HashMap<>();
    private int     startTaximeterSoundPlayRule = 0;
    private int     finishTaximeterSoundPlayRule = 0;
    private boolean buttonClientAbsentEnabled = false;
    private Tariff tariff = null;
    private int zonesPathGroupId = 0;
    private Zones zones = null;
    private boolean useFreeWaitingTime = false;
    private long freeWaitingTimeSec = 0;
    private String creatorTaxiPhone = "";
    private boolean useAutoPayment = false;
    private byte autoPaymentStatus = -1;
    private boolean fastAutoPaymentEnabled = false;
    private boolean isPayTypeDefinedTPOrder = false; //Оплата успешно совершена по заказу маркета "Тариф + бонусы или безналичные"
    private double accumIncDistance; //В милях или км
    private boolean useCalcTMRoute = false;
    private int calcTMRoutePeriodSec = 0;
    private int calcTMRouteFinishTimeout = 15;
    private static boolean isLastRouteCalculated = false;
    private long routeSendTime = 0;
    private long routeReceiveTime = 0;
    private RouteFromTM routeFromTM = new RouteFromTM();
    private boolean isLastRouteWaiting = false;
    private Handler updateTaximeterHandler;
    private static UpdateListener updateBillActTaximeterHandler;

    public boolean getVisibilityStopingBtn() {
        return showStopingBtn;
    }

    public void setVisibilityStopingBtn(boolean visibilityStopingBtn) {
        showStopingBtn = visibilityStopingBtn;
    }

    public boolean getVisibilityPausingBtn() {
        return showPausingBtn;
    }

    public void setVisibilityPausingBtn(boolean visibilityPausingBtn) {
        showPausingBtn = visibilityPausingBtn;
    }

    private int getStartTaximeterSoundPlayRule() {
        return startTaximeterSoundPlayRule;
    }

    public void setStartTaximeterSoundPlayRule(int startTaximeterSoundPlayRule) {
        this.startTaximeterSoundPlayRule = startTaximeterSoundPlayRule;
    }

    private int getFinishTaximeterSoundPlayRule() {
        return finishTaximeterSoundPlayRule;
    }

    public void setFinishTaximeterSoundPlayRule(int finishTaximeterSoundPlayRule) {
        this.finishTaximeterSoundPlayRule = finishTaximeterSoundPlayRule;
    }

    public boolean isButtonClientAbsentEnabled() {
        return buttonClientAbsentEnabled;
    }

    public void setButtonClientAbsentEnabled(boolean buttonClientAbsentEnabled) {
        this.buttonClientAbsentEnabled = buttonClientAbsentEnabled;
    }

    public boolean isUseSystemLog() {
        return tariff != null;
    }

    private int getZonesPathGroupId() {
        return zonesPathGroupId;
    }

    public void setZonesPathGroupId(int zonesPathGroupId) {
        this.zonesPathGroupId = zonesPathGroupId;
    }

    public void setFreeWaingTime(int waitingTimeSec) {
        // The stored value is the wall-clock time in ms when free waiting ends, not a duration,
        // despite the name; e.g. 300 s set at time T gives T + 300000.
        freeWaitingTimeSec = waitingTimeSec * 1000 + System.currentTimeMillis();
        useFreeWaitingTime = true;
    }

    public boolean isUseFreeWaitingTime() {
        return useFreeWaitingTime;
    }

    public long getFreeWaitingTime() {
        return freeWaitingTimeSec;
    }

    public Zone getZoneById(int id) {
        return zones.getById(id);
    }

    public String getCityNameById(int id) {
        for (City city : cities) {
            if (city.id == id) return city.name;
        }

        return "";
    }

    public float getZonePathCost(int fromZoneGlobalId, int toZoneGlobalId) {
        // Market orders with a market tariff take path costs from the market's paths, with 0 when
        // no pair matches; other orders use the local zone storage.
        if (getOrderData().creatorTaxiMarketId > 0 && getOrderData().marketTariffId > 0) {
            ArrayList<ZonePath> zonePaths = MarketsStorage.getZonesPathsById(getOrderData().creatorTaxiMarketId, getZonesPathGroupId());
            if (zonePaths != null)
                for (ZonePath zonePath : zonePaths)
                    if (zonePath.fromZone == fromZoneGlobalId && zonePath.toZone == toZoneGlobalId)
                        return zonePath.cost;
            return 0;
        } else {
            return getZonesStorage().getZonePathCost(fromZoneGlobalId, toZoneGlobalId, getZonesPathGroupId());
        }
    }

    public void setCreatorTaxiPhone(String creatorTaxiPhone) {
        this.creatorTaxiPhone = creatorTaxiPhone;
    }

    public void setTaximeterExtraInfo(String taximeterExtraInfo) {
        this.taximeterExtraInfo = taximeterExtraInfo;
        // The map is rebuilt only while the taximeter runs; otherwise the text is just stored.
        if (state.isTaximeterStarted())
            fillTaximeterExtraInfoMap();
    }

    /**
     * Rebuilds the extra-info map from XML holding item elements with name and value children; the
     * map is cleared first, so empty or unparsable input leaves it empty.
     */
    private void fillTaximeterExtraInfoMap() {
        taximeterExtraStrings.clear();
        String info = taximeterExtraInfo;
        if (Utils.isEmpty(info)) return;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Forbidding DOCTYPE and entity expansion keeps the server XML from pulling in
                // external entities.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // the platform parser may not support this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder db = factory.newDocumentBuilder();
            InputStream inStream = new ByteArrayInputStream(info.getBytes());
            Document doc = null;
            try {
                doc = db.parse(inStream);
            } catch (Exception e) {
                Logger.error(e);
            }
            inStream.close();
            if (doc == null) return;

            Element element = doc.getDocumentElement();
            NodeList items = element.getElementsByTagName("item");
            if (items.getLength() > 0) {
                for (int a = 0; a < items.getLength(); a++) {
                    Element e = (Element) items.item(a);
                    try {
                        if (e.getNodeType() == Node.ELEMENT_NODE) {
                            // An item without a name or value text throws here and is skipped
                            // alone; the other items are still read.
                            String name = e.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue();
                            String value = e.getElementsByTagName("value").item(0).getChildNodes().item(0).getNodeValue();
                            // A repeated name keeps the last value.
                            taximeterExtraStrings.put(name, value);
                        }

                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public String getCreatorTaxiPhone() {
        return creatorTaxiPhone;
    }

    public boolean isCanCallCreatorTaxiPhone() {
        return !Utils.isEmpty(creatorTaxiPhone) && (orderState == Enums.OrderState.Accepted && Orders.getCurrentOrder() != null && Orders.getCurrentOrder().isOECOrder() ||
                !Utils.isEmpty(creatorTaxiPhone) && getOrderData().isOECOrder());
    }

    /**
     * Paid means either the market payment succeeded or the whole total was covered by bank card;
     * the sums are compared exactly.
     */
    private boolean orderWasPaidByClient() {
        return isPayTypeDefinedTPOrder || getTotalSum() == getBankCardSum();
    }

    private boolean orderWasPaidWithAutoPayment() {
        Enums.AutoPayStatusEnum startAutoPayStatus = getAutoPaymentStatus();
        // Auto-payment counts as done once a result came back, when no status exists but bonuses
        // cover the whole total, or when fast auto-payment is on.
        return startAutoPayStatus.isReceivedPaymentResult() ||
                (startAutoPayStatus.isNone() && getOrderData().bonusSum == getTotalSum()) ||
                fastAutoPaymentEnabled;
    }

    public boolean tpOrderWasPaid() {
        return getOrderData().tpOrderAndUseBonusOrBankCard && orderWasPaidByClient();
    }

    private boolean isWaitingForPayTypeDefined() {
        return getOrderData().tpOrderAndUseBonusOrBankCard && !orderWasPaidByClient();
    }

    /**
     * The close dialog appears only while payment is awaited and auto-payment has not settled it.
     */
    public boolean needShowCloseDialog() {
        return isWaitingForPayTypeDefined() && !orderWasPaidWithAutoPayment();
    }

    public void setAutoPaymentStatus(boolean useAutoPayment, byte autoPaymentStatus, boolean fastAutoPaymentEnabled) {
        this.useAutoPayment = useAutoPayment;
        this.autoPaymentStatus = autoPaymentStatus;
        this.fastAutoPaymentEnabled = fastAutoPaymentEnabled;
        // Sum parts are recalculated before the bill view is told to refresh, so it shows the new
        // split.
        orderRecalcSumParts();
        updateBillAct();
    }

    public void setUseCalcTMRoute(boolean useCalcTMRoute) {
        this.useCalcTMRoute = useCalcTMRoute;
    }

    public boolean getUseCalcTMRoute() {
        return useCalcTMRoute;
    }

    public void setCalcTMRouteFinishTimeout(int calcTMRouteFinishTimeout) {
        this.calcTMRouteFinishTimeout = calcTMRouteFinishTimeout;
    }

    public int getCalcTMRouteFinishTimeout() {
        return calcTMRouteFinishTimeout;
    }

    public void setCalcTMRoutePeriodSec(int calcTMRoutePeriodSec) {
        this.calcTMRoutePeriodSec = calcTMRoutePeriodSec;
    }

    public boolean getIsLastRouteCalculated() {
        return isLastRouteCalculated;
    }

    public void setIsLastRouteCalculated(boolean isLastRouteCalculated) {
        TaximeterData.isLastRouteCalculated = isLastRouteCalculated;
    }

    public void setIsLastRouteWaiting(boolean isLastRouteWaiting) {
        this.isLastRouteWaiting = isLastRouteWaiting;
    }

    public boolean getIsLastRouteWaiting() {
        return this.isLastRouteWaiting;
    }

    public void setRouteReceiveTime(long routeReceiveTime) {
        this.routeReceiveTime = routeReceiveTime;
    }

    public long getRouteReceiveTime() {
        return routeReceiveTime;
    }

    public void setRouteSendTime(long routeSendTime) {
        this.routeSendTime = routeSendTime;
    }

    public long getRouteSendTime() {
        return routeSendTime;
    }

    public int getLastTMRouteReqId() {
        return routeFromTM.reqId;
    }

    public float getTMRouteDistance() {
        return routeFromTM.totalDist;
    }

    public float getTMRouteCityDistance() {
        return routeFromTM.cityDist;
    }

    public float getTMRouteCountryDistance() {
        return routeFromTM.countryDist;
    }

    public boolean isUseAutoPayment() {
        return useAutoPayment;
    }

    public Enums.AutoPayStatusEnum getAutoPaymentStatus() {
        return Enums.AutoPayStatusEnum.value(autoPaymentStatus);
    }

    private boolean isUseAutoCloseForTPTime() {
        return getOrderData().tpOrderAndUseBonusOrBankCard && getTotalSum() == getBankCardSum();
    }

    private boolean isNoFreshCoords() {
        // Coordinates older than 5 s by server time let on-board speed take over.
        return Core.getServerCurrentTimeMillis() - lastLocationTime > 1000 * 5;
    }

    private boolean isNoFreshOnBoardSpeed() {
        return Core.getServerCurrentTimeMillis() - lastSpeedTime > 1000 * 5;
    }

    public Enums.FiscalOperationStatusEnum getFiscalStatus() {
        return this.orderData.fiscalStatus;
    }

    public void updateLocation(Location prevLocation, Location currentLocation) {
        if (currentLocation != null) {
            this.lon = currentLocation.getLongitude();
            this.lat = currentLocation.getLatitude();
            DistDetermination distDetermination = ServerSettings.getDistDetermination();
            // GPS drives speed and distance when it is the primary source, or when it is the
            // fallback and on-board speed is more than 5 s old; otherwise updateSpeedAndCalcDist
            // does this work.
            if (distDetermination.isFirstGPS() ||
                (distDetermination.isFirstOnBoardLaterGPS() && isNoFreshOnBoardSpeed())) {
                // Location speed is m/s; times 3.6 gives km/h before conversion to the display
                // unit, e.g. 10 m/s is 36 km/h.
                double speed = Core.getSpeedKmHOrMileH(currentLocation.getSpeed() * 3.6);
                this.speed = speed;
                if (prevLocation != null && state.isCalcDistance())
                    this.accumIncDistance += calcDistanceByLocation(prevLocation, currentLocation); //получаем в милях или км
                // oldSpeed holds km/h in both paths, unlike the m/s passed to the distance
                // calculation.
                this.oldSpeed = currentLocation.getSpeed() * 3.6;
            }
            checkInCityAndZone();
            this.lastLocationTime = Core.getServerCurrentTimeMillis();
        } else {
            lon = 0;
            lat = 0;
            this.speed = 0;
            this.lastCheckInCityTime = 0;
        }
        // Runs even without a fix, so a zero speed clears any pending auto-start timers.
        checkAutoStartTaximeter();
    }

    private double calcDistanceByLocation(Location prevLocation, Location currentLocation) {
        double dist = 0;
        // Below 5 km/h GPS coordinates drift too much to trust, so the distance comes from
        // averaged speed over elapsed time instead.
        if (currentLocation.getSpeed() * 3.6 >= 5) {//считаем, что двигаемся, если скорость >= 5 км/час
            long tm = Core.getServerCurrentTimeMillis() - this.lastDistTime;
            // lastDistTime is shared with calcDistanceBySpeed, so both GPS and on-board paths
            // measure from whichever sample came last; it is reset even when the segment is
            // rejected.
            this.lastDistTime = Core.getServerCurrentTimeMillis();
            double distm = Utils.accurateCalcSegmentLength(currentLocation.getLongitude(), currentLocation.getLatitude(),
                    prevLocation.getLongitude(), prevLocation.getLatitude());
            double km = distm / 1000;
            // A GPS segment counts only if the implied speed is under 250 km/h and time has passed
            // since the last sample; a jump such as 1 km in 10 s (360 km/h) is dropped as a
            // position glitch.
            dist = tm > 0 && ((distm / tm * 3.6) * 1000) < 250 ? km : 0;
            dist = Core.getDistKmOrMile(dist);
        } else {
            dist = calcDistanceBySpeed(prevLocation.getSpeed(), currentLocation.getSpeed());
        }
        return dist > 0 ? dist : 0;
    }

    private void updateSpeedAndCalcDist(double speed) {
        DistDetermination distDetermination = ServerSettings.getDistDetermination();
        // Mirror of the rule in updateLocation: on-board speed is used when it is primary, or when
        // it is the fallback and the last GPS fix is more than 5 s old.
        if (distDetermination.isFirstOnBoard() ||
            (distDetermination.isFirstGPSLaterOnBoard() && isNoFreshCoords())) {
            if (speed >= 0 && state.isCalcDistance()) {
                // Speeds are divided by 3.6 to reach m/s, the unit calcDistanceBySpeed expects.
                this.accumIncDistance += calcDistanceBySpeed(this.oldSpeed / 3.6, (speed) / 3.6);
            }
            this.oldSpeed = speed;
            this.speed = Core.getSpeedKmHOrMileH(speed);
            this.lastSpeedTime = Core.getServerCurrentTimeMillis();
        }
    }

    private double calcDistanceBySpeed(double prevSpeed, double speed) {
        long tm = Core.getServerCurrentTimeMillis() - this.lastDistTime;
        this.lastDistTime = Core.getServerCurrentTimeMillis();
        double dist = 0;
        double smedSpeed = (prevSpeed + speed) / 2;
        if (smedSpeed > 0 && tm > 0) {
            // Speeds arrive in m/s, so m/s times ms divided by 1,000,000 gives km; 10 m/s over
            // 1000 ms gives 0.01.
            dist = smedSpeed * tm / 1000000; //получаем в милях или км
        }
        // A single step longer than 0.01 km (or its mile equivalent) is discarded, which keeps a
        // long gap between samples from adding a burst of distance.
        if (dist > Core.getDistKmOrMile(0.01)) dist = 0;
        dist = dist > 0 ? Core.getDistKmOrMile(dist) : 0;

        return dist;
    }

    /**
     * Each auto-start rule needs speed to stay above its threshold for longer than its delay; the
     * first tick above the threshold starts the timer, and any tick matching no rule clears all
     * timers.
     */
    private void checkAutoStartTaximeter() {
        if (isNeedAutoStartAfterInside()) {
            if (overSpeedTimeAfterInside == 0)
                overSpeedTimeAfterInside = System.currentTimeMillis();
            // With a delay of 0 the taximeter starts on the second qualifying tick, because the
            // first one only records the start time.
            if (System.currentTimeMillis() - overSpeedTimeAfterInside > autoStartTaximeterAfterInsideTimeMSec) {
                startTaximeterByAutoStart();
            }
        } else if (isNeedAutoStartAfterAtPlace()) {
            if (overSpeedTimeAfterAtPlace == 0)
                overSpeedTimeAfterAtPlace = System.currentTimeMillis();
            if (System.currentTimeMillis() - overSpeedTimeAfterAtPlace > autoStartTaximeterAfterAtPlaceTimeMSec) {
                // The order is moved to the inside state before the taximeter is started.
                Core.insideOrder(getOrderData().isCombinedOrders);
                startTaximeterByAutoStart();
            }
        } else if (isNeedAutoStartOnStop()) {
            if (overSpeedTimeOnStop == 0)
                overSpeedTimeOnStop = System.currentTimeMillis();
            if (System.currentTimeMillis() - overSpeedTimeOnStop > autoStartTaximeterOnStopTimeMSec) {
                // Stopping mode is ended and saved before the start, so the restarted taximeter is
                // not still in stopping mode.
                Core.getTaximeterData().endStoppingMode();
                Core.getTaximeterData().save();
                startTaximeterByAutoStart();
            }
        } else {
            clearOverSpeedTimers();
        }
    }

    /**
     * Проверка, если включение таксометра после подачи
     * @return false - если не надо
     */
    private boolean isNeedAutoStartAfterInside() {
        // Auto-start after arriving needs the order at the border or inside and the taximeter
        // stopped or only inited, so a running taximeter is never restarted.
        return autoStartTaximeter &&
                (getOrderState().isBorder() || getOrderState().isInside()) &&
                (state.isStoped() || state.isInited()) &&
                speed > autoStartTaximeterSpeed;
    }

    /**
     * Проверка, если включение таксометра после смены состояния на на месте
     * @return false - если не надо
     */
    private boolean isNeedAutoStartAfterAtPlace() {
        return autoStartTaximeterAfterAtPlace && getOrderState().isAtPlace() &&
                speed > autoStartTaximeterAfterAtPlaceSpeed;
    }

    /**
     * Проверка, если включение таксометра после окончания стоянки
     * @return false - если не надо
     */
    private boolean isNeedAutoStartOnStop() {
        return autoStartTaximeterOnStop && Core.getTaximeterData().getStoppingMode() &&
                speed > autoStartTaximeterOnStopSpeed;
    }

    private void startTaximeterByAutoStart() {
        start();
        if (updateTaximeterHandler != null)
            updateTaximeterHandler.sendEmptyMessage(1);
        // Timers are cleared after starting so the next qualifying tick does not trigger another
        // start at once.
        clearOverSpeedTimers();
    }

    private void clearOverSpeedTimers() {
        overSpeedTimeAfterInside = 0;
        overSpeedTimeAfterAtPlace = 0;
        overSpeedTimeOnStop = 0;
    }

    private void checkCity() {
        if (cities == null)
            prepareCitiesAndZones();

        // Without configured city ranges, in-city status follows the order's country flag rather
        // than coordinates.
        if (!cityRangesExists) {
            inCity = !orderData.isCountry;
            cityId = 0;
            cityName = "";
        } else {
            City city = getCityByCoords(lat, lon);
            if (city != null) {
                inCity = true;
                cityId = city.id;
                cityName = city.name;
            } else {
                inCity = false;
                cityId = 0;
                cityName = "";
            }
        }
    }

    private Zone currentZone = null;

    private void checkZone() {
        if (zones == null)
            prepareCitiesAndZones();
        this.currentZone = getZoneByCoords(lat, lon);
    }

    private void checkInCityAndZone() {
        long now = SystemClock.uptimeMillis();
        // City and zone lookups run at most once every 10 s on the uptime clock, which does not
        // jump when wall time changes.
        if ((now - lastCheckInCityTime) > 10 * 1000) {
            checkCity();
            checkZone();
            lastCheckInCityTime = now;
        }
    }

    private Zone getCurrentZone() {
        if (currentZone == null)
            currentZone = getZoneByCoords(lat, lon);
        return currentZone;
    }

    private void updateBillAct() {
        // The auto-close check runs only if its timer is not already running, so repeated bill
        // updates do not restart it.
        if (!timerBlockTerm.isLaunched())
            execTimerAutoCloseIfNeed();
        if (updateBillActTaximeterHandler != null)
            updateBillActTaximeterHandler.update();
    }

    /**
     * Определять адрес по координатам
     */
    private boolean defineFactAddresses() {
        return !getOrderState().isBorder() && ServerSettings.isIdentifyAddressOnCoords();
    }

    /**
     * Определять адрес по координатам на подаче
     */
    private boolean defineFactAddressesForBorder() {
        return getOrderState().isBorder() && ServerSettings.isIdentifyAddressOnCoordsForBorder();
    }

}
