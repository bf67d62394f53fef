package ru.zenrenix.www.service;

import android.content.Context;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Bill;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TariffButton;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.printer.Check;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TaximeterData {
    private Context context;

    private boolean autoStartTaximeter = false;
    private int autoStartTaximeterSpeed = 5;
    private int autoStartTaximeterAfterInsideTimeMSec = 0;
    private boolean autoStartTaximeterAfterAtPlace = false;
    private int autoStartTaximeterAfterAtPlaceSpeed = 1;
    private int autoStartTaximeterAfterAtPlaceTimeMSec = 0;
    private boolean autoStartTaximeterOnStop = false;
    private int autoStartTaximeterOnStopSpeed = 1;
    private int autoStartTaximeterOnStopTimeMSec = 0;

    private long waitTimeSec;
    private double movingDistance;

    private int movingTimeSec;

    public void setAutoStartTaximeter(boolean value) {
        this.autoStartTaximeter = value;
    }

    public void setAutoStartTaximeterSpeed(int value) {
        this.autoStartTaximeterSpeed = value;
    }

    public void setAutoStartTaximeterTime(int value) {
        // The setting arrives in seconds and is stored in milliseconds, for example 30 becomes
        // 30000. The two time setters below convert the same way.
        this.autoStartTaximeterAfterInsideTimeMSec = value * 1000;
    }

    public void setAutoStartTaximeterAfterAtPlace(boolean value) {
        this.autoStartTaximeterAfterAtPlace = value;
    }

    public void setAutoStartTaximeterAfterAtPlaceSpeed(int value) {
        this.autoStartTaximeterAfterAtPlaceSpeed = value;
    }

    public void setAutoStartTaximeterAfterAtPlaceTime(int value) {
        this.autoStartTaximeterAfterAtPlaceTimeMSec = value * 1000;
    }

    public void setAutoStartTaximeterOnStop(boolean value) {
        this.autoStartTaximeterOnStop = value;
    }

    public void setAutoStartTaximeterOnStopSpeed(int value) {
        this.autoStartTaximeterOnStopSpeed = value;
    }

    public void setAutoStartTaximeterOnStopTime(int value) {
        this.autoStartTaximeterOnStopTimeMSec = value * 1000;
    }

    private float sum = 0.0F;
    private float totalSum = 0.0F;
    private boolean useTotalSum = false;
    private String sumStr = "0";
    private float bankCardSum = 0.0f;
    private float fastAutoPaymentBankCardSum = 0.0f;
    private float orderBankCardSum = 0.0f;
    private float yandexBankCardSum = 0.0f;
    private ArrayList<PaymentInfo> paymentCashless = new ArrayList<PaymentInfo>();

    public float getSum() {
        return this.sum;
    }

    public void setSum(float value) {
        this.sum = value;
    }

    /**
     * A hand-entered sum overrides everything. Otherwise totalSum is used only after setTotalSum
     * has been called once, and until then the running sum is returned.
     */
    public float getTotalSum() {
        if (getOrderData().handSum) {
            return getCurHandSum();
        }

        return this.useTotalSum ? this.totalSum : this.sum;
    }

    /**
     * This sets useTotalSum and never clears it here, so later calls to getTotalSum return this
     * value rather than sum. The sum parts are recalculated from the new total straight away.
     */
    public void setTotalSum(float value) {
        this.totalSum = value;
        this.useTotalSum = true;
        orderRecalcSumParts(this.totalSum);
    }

    public String getSumStr() {
        return this.sumStr;
    }

    public void setSumStr(String value) {
        this.sumStr = value;
    }

    /**
     * A Yandex card payment replaces the other card amounts rather than adding to them. Otherwise
     * the result is the sum of the three local card sums.
     */
    public float getBankCardSum() {
        if (getOrderData().yandexCreditCardPayment) {
            return this.yandexBankCardSum;
        }
        return this.bankCardSum + this.orderBankCardSum + this.fastAutoPaymentBankCardSum;
    }

    public boolean isVisibleCashRow() {
        return !getOrderData().isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    /**
     * The card row is shown when the reader is enabled, the payment is by Yandex card, or a card
     * amount exists. It is hidden in cost-for-driver and combined orders.
     */
    public boolean isVisibleBankCardRow() {
        return (Preferences.useMPosReader() || getOrderData().yandexCreditCardPayment || getBankCardSum() > 0.0F) && !getOrderData().isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    public boolean isVisibleBonusRow() {
        return (getOrderData().clientUseBonus || getOrderData().bonusSum > 0.0F) && !getOrderData().isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    public boolean isVisibleCashlessButton() {
        return Preferences.useMPosReader() && !this.orderData.isUseCostForDriver() && !getOrderData().isCombinedOrders;
    }

    public boolean isEnableCashlessButton() {
        // Cashless payment is offered only while a cash amount remains and the order is not paid
        // by Yandex card.
        return !getOrderData().yandexCreditCardPayment && getOrderData().isCashSumNotNull();
    }

    /**
     * Each call adds a separate "CASH_LESS" row to the bill and saves straight away, so calling it
     * twice for one payment would bill it twice.
     */
    private void addBankCardSum(float value) {
        this.bankCardSum += value;
        this.bill.addRow("CASH_LESS", this.context.getString(R.string.bill_info_card_payment), value);
        save();
    }

    /**
     * A payment is counted at most once, with duplicates detected through the list's contains
     * check. The card sum and bill row are added before the payment is stored. A null payment is
     * ignored, and any exception is logged and swallowed, so the caller never sees a failure.
     */
    public void addPaymentInfo(PaymentInfo paymentInfo) {
        try {
            if ((paymentInfo != null) && (!this.paymentCashless.contains(paymentInfo))) {
                addBankCardSum(paymentInfo.amount);
                this.paymentCashless.add(paymentInfo);
                orderRecalcSumParts();
                save();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private ArrayList<PaymentInfo> getPaymentInfo() {
        return this.paymentCashless;
    }

    private String caption = "";
    private ArrayList<TempString> tempStrings = new ArrayList<TempString>();
    private ArrayList<TempInteger> tempIntegers = new ArrayList<TempInteger>();
    private ArrayList<TempFloat> tempFloats = new ArrayList<TempFloat>();
    private ArrayList<ExtConstString> extConstStrings = new ArrayList<ExtConstString>();
    private ArrayList<ExtConstInteger> extConstIntegers = new ArrayList<ExtConstInteger>();
    private ArrayList<ExtConstFloat> extConstFloats = new ArrayList<ExtConstFloat>();

    public String getCaption() {
        // An empty caption is returned as a single space.
        return "".equals(caption) ? " " : this.caption;
    }

    public void setCaption(String value) {
        this.caption = value;
    }

    /**
     * Names are matched case-insensitively and the first match wins. A missing name gives an empty
     * string, and the integer and float variants below return 0.
     */
    public String getTempString(String name) {
        for (int i = 0; i < this.tempStrings.size(); i++) {
            if (this.tempStrings.get(i).name.equalsIgnoreCase(name)) return this.tempStrings.get(i).value;
        }
        return "";
    }

    /**
     * An existing entry with the same case-insensitive name is overwritten. Otherwise a new entry
     * is appended, so each name appears at most once.
     */
    public void setTempString(String name, String value) {
        for (int i = 0; i < this.tempStrings.size(); i++) {
            if (this.tempStrings.get(i).name.equalsIgnoreCase(name)) {
                this.tempStrings.get(i).value = value;
                return;
            }
        }
        TempString tmpStr = new TempString();
        tmpStr.name = name;
        tmpStr.value = value;
        this.tempStrings.add(tmpStr);
    }

    public int getTempInteger(String name) {
        for (int i = 0; i < this.tempIntegers.size(); i++) {
            if (this.tempIntegers.get(i).name.equalsIgnoreCase(name)) return this.tempIntegers.get(i).value;
        }
        return 0;
    }

    public void setTempInteger(String name, int value) {
        for (int i = 0; i < this.tempIntegers.size(); i++) {
            if (this.tempIntegers.get(i).name.equalsIgnoreCase(name)) {
                this.tempIntegers.get(i).value = value;
                return;
            }
        }
        TempInteger tmpInt = new TempInteger();
        tmpInt.name = name;
        tmpInt.value = value;
        this.tempIntegers.add(tmpInt);
    }

    public float getTempFloat(String name) {
        for (int i = 0; i < this.tempFloats.size(); i++) {
            if (this.tempFloats.get(i).name.equalsIgnoreCase(name)) return this.tempFloats.get(i).value;
        }
        return 0.0F;
    }

    public void setTempFloat(String name, float value) {
        for (int i = 0; i < this.tempFloats.size(); i++) {
            if (this.tempFloats.get(i).name.equalsIgnoreCase(name)) {
                this.tempFloats.get(i).value = value;
                return;
            }
        }
        TempFloat tmpFlt = new TempFloat();
        tmpFlt.name = name;
        tmpFlt.value = value;
        this.tempFloats.add(tmpFlt);
    }

    /**
     * These are read-only here, and lookups follow the same case-insensitive, first-match rules as
     * the temp values.
     */
    public String getExtConstString(String name) {
        for (int i = 0; i < this.extConstStrings.size(); i++) {
            if (this.extConstStrings.get(i).name.equalsIgnoreCase(name)) return this.extConstStrings.get(i).value;
        }
        return "";
    }

    public int getExtConstInteger(String name) {
        for (int i = 0; i < this.extConstIntegers.size(); i++) {
            if (this.extConstIntegers.get(i).name.equalsIgnoreCase(name)) return this.extConstIntegers.get(i).value;
        }
        return 0;
    }

    public float getExtConstFloat(String name) {
        for (int i = 0; i < this.extConstFloats.size(); i++) {
            if (this.extConstFloats.get(i).name.equalsIgnoreCase(name)) return this.extConstFloats.get(i).value;
        }
        return 0.0F;
    }

    private Map<String, String> taximeterExtraStrings = new HashMap<>();

    /**
     * A missing key and an empty value both yield an empty string.
     */
    public String getTaxmExtraString(String key) {
        if (!this.taximeterExtraStrings.isEmpty() && !TextUtils.isEmpty(this.taximeterExtraStrings.get(key))) {
            return this.taximeterExtraStrings.get(key);
        }
        return "";
    }

    /**
     * Text that does not parse falls back to 0 through str2Float's default. The integer variant
     * below does the same with str2Int.
     */
    public float getTaxmExtraFloat(String key) {
        if (!this.taximeterExtraStrings.isEmpty() && !TextUtils.isEmpty(this.taximeterExtraStrings.get(key))) {
            return Utils.str2Float(this.taximeterExtraStrings.get(key), 0.0f);
        }
        return 0.0f;
    }

    public Integer getTaxmExtraInt(String key) {
        if (!this.taximeterExtraStrings.isEmpty() && !TextUtils.isEmpty(this.taximeterExtraStrings.get(key))) {
            return Utils.str2Int(this.taximeterExtraStrings.get(key), 0);
        }
        return 0;
    }

    private double tripDistance;

    public double getTripDistance() {
        return tripDistance;
    }

    public long getWaitTimeSec() {
        return waitTimeSec;
    }

    public double getMovingDistance() {
        return movingDistance;
    }

    public int getMovingTimeSec() {
        return movingTimeSec;
    }

    private int tripTimeSec;

    public int getTripTimeSec() {
        return tripTimeSec;
    }

    public String getTripTimeSecInStr() {
        return Utils.sec2String(getTripTimeSec());
    }

    private Bill bill = new Bill();
    private OrderData orderData = new OrderData();

    /**
     * In cost-for-driver mode a separate bill is built on every call, and the stored bill is left
     * untouched.
     */
    public Bill getBill() {

        if (getOrderData().isUseCostForDriver()) {
            return configureCostForDriverBill(context);
        }

        return bill;
    }

    public OrderData getOrderData() {
        return orderData;
    }

    public int getTariffId() {
        return orderData.tariffID;
    }

    private ArrayList<MoreString> moreStrings = new ArrayList<>();
    private float curHandSum = 0.0F;

    private boolean cityRangesExists = false;
    private boolean useTaximeter = true;
    private Enums.AmountModify amountModify = Enums.AmountModify.Never;
    private Enums.OrderState orderState = Enums.OrderState.None;
    private Tariff tariff = null;
    private DriverInfo drvInfo = new DriverInfo();

    /**
     * A missing index returns a single space rather than an empty string.
     */
    public String getMoreString(int index) {
        for (int i = 0; i < this.moreStrings.size(); i++) {
            if (this.moreStrings.get(i).index == index) return this.moreStrings.get(i).text;
        }
        return " ";
    }

    /**
     * Entries are keyed by index, and each index holds at most one entry.
     */
    public void setMoreString(int index, String value) {
        for (int i = 0; i < this.moreStrings.size(); i++) {
            if (this.moreStrings.get(i).index == index) {
                this.moreStrings.get(i).text = value;
                return;
            }
        }
        MoreString mStr = new MoreString();
        mStr.index = index;
        mStr.text = value;
        this.moreStrings.add(mStr);
    }

    /**
     * A zero hand sum means none has been entered, so the order's minimum hand sum is shown
     * instead. For example, with curHandSum 0 and minHandSum 150, 150 is returned.
     */
    public float getCurHandSum() {
        return this.curHandSum == 0 ? orderData.minHandSum : this.curHandSum;
    }

    public void setCurHandSum(float value) {
        this.curHandSum = value;
    }

    public boolean getCityRangesExists() {
        return this.cityRangesExists;
    }

    private Check check;

    /**
     * The check is filled with phone, email and sums before the "PrintCheck" script runs, so the
     * script sees these values and can change them through getCheck. The previous check is
     * replaced on every call.
     */
    public Check createCheck() {
        this.check = new Check(this.drvInfo);
        this.check.setPhone(this.orderData.phone);
        this.check.setEmail(this.orderData.clientEmail);
        this.check.setCashSum(this.orderData.cashSum);
        this.check.setBankCardSum(getBankCardSum());
        this.check.setTotalSum(getTotalSum());
        this.check.setFiscal(isFiscal());
        getScriptManager().runVM("PrintCheck");

        return this.check;
    }

    /**
     * Created lazily so scripts can reach a check even when createCheck has not run.
     */
    public Check getCheck() {
        if (this.check == null) {
            this.check = new Check(this.drvInfo);
        }

        return this.check;
    }

    public boolean isNotUseTaximeter() {
        return !this.useTaximeter;
    }

    public void setUseTaximeter(boolean value) {
        this.useTaximeter = value;
    }

    public Enums.AmountModify getAmountModify() {
        return this.amountModify;
    }

    /**
     * && binds tighter than ||, so this reads as (IfZero and a nonzero sum) or Never or taximeter
     * off. For example, IfZero with orderSum 0 and the taximeter on gives false.
     */
    public boolean canNotAmountModifyOrUseTaximeter(float orderSum) {
        return getAmountModify().isIfZero() && orderSum != 0.0F || getAmountModify().isNever() || isNotUseTaximeter();
    }

    public void setAmountModify(Enums.AmountModify value) {
        this.amountModify = value;
    }

    /**
     * A null state is normalised to None so callers can always call methods on the result.
     */
    public Enums.OrderState getOrderState() {
        if (this.orderState == null) {
            this.orderState = Enums.OrderState.None;
        }

        return this.orderState;
    }

    /**
     * An order counts as existing only while its state is not None and the taximeter has not
     * finished.
     */
    public boolean isExistOrder() {
        return getOrderState() != Enums.OrderState.None && getState() != TaximeterState.Finish;
    }

    /**
     * Like isExistOrder(), but it also requires the current order's id to match.
     */
    private boolean isExistOrder(int orderId) {
        return getOrderState() != Enums.OrderState.None && getState() != TaximeterState.Finish && getOrderData() != null && orderId == getOrderData().id;
    }

    public int getOrderId() {
        return getOrderData().id;
    }

    /**
     * The floating taximeter is shown only for Inside, AtPlace or Border orders while the
     * taximeter is started or stopped.
     */
    public boolean isNeedShowStandOutTaximeter() {
        return (getOrderState().isInside() || getOrderState().isAtPlace() || getOrderState().isBorder()) && (getState().isStarted() || getState().isStoped());
    }

    /**
     * The order matters here. The timer starts only on a real change. The sound plays only when
     * leaving None for a state that is neither None nor Border. The log line is written before
     * assignment, so it still shows the old state.
     */
    public void setOrderState(Enums.OrderState value) {
        Logger.info("setOrderState " + this.orderState + ">>>" + value);
        if (this.orderState != value) {
            Orders.startTimerByOrderState(value);
        }

        if (this.orderState.isNone() && !value.isNone() && !value.isBorder() && this.orderState != value) {
            SoundWrapper.getInstance().playEvent(SoundEvents.IncomingOrder);
        }

        if (isUseSystemLog()) {
            addLog("TaximeterData.setOrderState(): new " + value + ", old " + this.orderState, false);
        }

        // Everything below works on the new state. Leaving Inside/Border deletes files. Accepted
        // resets the taximeter and puts it in Moving. Only the listed states are persisted.
        this.orderState = value;
        if (this.orderState.isNewOrder() && Core.isApplicationBroughtToBackground()) {
            StandOutWrapper.showNewOrder(false);
        } else {
            StandOutWrapper.closeNewOrder();
        }

        if (!this.orderState.isInsideOrBorder()) {
            deleteFiles(false);
        }

        if (this.orderState == Enums.OrderState.Accepted) {
            reset();
            setState(TaximeterState.Moving);
        }

        if (this.orderState == Enums.OrderState.Border || this.orderState == Enums.OrderState.Inside || this.orderState == Enums.OrderState.AtPlace || this.orderState == Enums.OrderState.Accepted || this.orderState == Enums.OrderState.Confirmed) {
            save();
        }
    }

    public Tariff getTariff() {
        return tariff;
    }

    public DriverInfo getDrvInfo() {
        if (this.drvInfo == null) this.drvInfo = new DriverInfo();
        return this.drvInfo;
    }

    /**
     * Only the car and group fields are copied into the existing instance. The other fields keep
     * their current values, and the passed object is not retained.
     */
    public void setDrvInfo(DriverInfo drvInfo) {
        this.drvInfo.drvCarMark = drvInfo.drvCarMark;
        this.drvInfo.drvCarModel = drvInfo.drvCarModel;
        this.drvInfo.drvCarColor = drvInfo.drvCarColor;
        this.drvInfo.drvCarGosnumber = drvInfo.drvCarGosnumber;
        this.drvInfo.drvGroupId = drvInfo.drvGroupId;
        this.drvInfo.drvGroupName = drvInfo.drvGroupName;
    }

    public void setClientEmail(String value) {
        if (this.orderData != null) this.orderData.clientEmail = value;
    }

    private int satellitesCount = 0;

    public int getSatellitesCount() {
        return this.satellitesCount;
    }

    public void setSatellitesCount(int value) {
        this.satellitesCount = value;
    }

    private int indexLastSelectButton = -1;
    private int indexLastClickButton = -1;
    private ArrayList<TariffButton> tariffButtons = new ArrayList<>();
    private boolean tariffButtonsChanged = false;

    /**
     * If no button code matches, the index stays 0, so the first button becomes selected rather
     * than none.
     */
    public void setLastSelectButton(String btn) {
        this.indexLastSelectButton = 0;
        for (int i = 0; i < this.tariffButtons.size(); i++) {
            if (this.tariffButtons.get(i).getCode().equalsIgnoreCase(btn)) {
                this.indexLastSelectButton = i;
                return;
            }
        }
    }

    public String getCodeLastClickButton() {
        if (this.indexLastClickButton >= 0 && this.indexLastClickButton < this.tariffButtons.size()) {
            return this.tariffButtons.get(this.indexLastClickButton).getCode();
        }
        return "";
    }

    public ArrayList<TMDriverClasses.ListItem> getScriptBtnsList() {
        ArrayList<TMDriverClasses.ListItem> items = new ArrayList<>();

        for (int i = 0; i < this.tariffButtons.size(); i++) {
            if (this.tariffButtons.get(i).isVisible()) {
                TMDriverClasses.ListItem item = this.tariffButtons.get(i).configureListItem();
                // codeReturn holds the index in the full button list, not in the filtered list.
                // This lets hidden buttons be skipped while the index still points at the right
                // button.
                item.codeReturn = i + "";
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Returns null when the index is out of range, for example -1 before any selection or after
     * the button list shrinks.
     */
    public TariffButton getLastSelectButton() {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            return this.tariffButtons.get(this.indexLastSelectButton);
        }

        return null;
    }

    /**
     * This and the setters below do nothing when the selected index is out of range. On success
     * they set the changed flag so the UI can redraw.
     */
    public void setTextLastSelectButton(String code) {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setText(code);
            setTariffButtonsChanged(true);
        }
    }

    public void setEnableLastSelectButton(boolean value) {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setEnabled(value);
            setTariffButtonsChanged(true);
        }
    }

    public void setVisibleLastSelectButton(boolean value) {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setVisible(value);
            setTariffButtonsChanged(true);
        }
    }

    public void setLongClickLastSelectButton(boolean value) {
        if (this.tariffButtons != null
                && (this.indexLastSelectButton >= 0 && this.indexLastSelectButton < this.tariffButtons.size())) {
            this.tariffButtons.get(this.indexLastSelectButton).setLongClick(value);
            setTariffButtonsChanged(true);
        }
    }

    public boolean getTariffButtonsChanged() {
        return this.tariffButtonsChanged;
    }

    public void setTariffButtonsChanged(boolean value) {
        this.tariffButtonsChanged = value;
    }

    private ArrayList<RoutePoint> coords = new ArrayList<>();

    public ArrayList<RoutePoint> getCoords() {
        return this.coords;
    }

    /**
     * A null or empty list is ignored and the current coordinates are kept. Otherwise the contents
     * are replaced by copying into this list, so the reference from getCoords stays valid.
     */
    private void setCoords(ArrayList<RoutePoint> coords) {
        if (coords != null && coords.size() > 0) {
            this.clearCoords();

            this.coords.addAll(coords);
        }
    }

    /**
     * Recreates the list if it is null so addAll never meets a null list.
     */
    private void clearCoords() {
        if (this.coords == null) {
            this.coords = new ArrayList<>();
        } else {
            this.coords.clear();
        }
    }

    private boolean handSumLessRestrict = false;

    public void setHandSumLessRestrict(boolean value) {
        this.handSumLessRestrict = value;
    }

    public boolean getHandSumLessRestrict() {
        return this.handSumLessRestrict;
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

    private class MoreString {
        int index;
        String text;
    }
}
