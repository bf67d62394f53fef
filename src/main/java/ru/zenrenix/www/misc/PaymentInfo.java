/*
 * Holds the data of one cashless card payment: order id, amount, client phone, authorization code,
 * card data and the signature-sent flag. Most members only read or write a field. Two getters fill
 * a missing value on first read and store it: getCashlessSum takes the taximeter sum when the
 * amount is zero, and getPhoneClient takes the current order's phone when the phone is empty.
 * Because those values are written back, later calls return them even after the sources change,
 * until clear() or a setter resets the field.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.utils.Logger;

/**
 * Holds the details of one card payment; clear() resets every field except orderId, description,
 * date, kind and currency.
 */
public class PaymentInfo implements Serializable {
    private int orderId;
    private String confirmTrack;
    public float amount;
    public String phone;
    public String approval;
    public String payment;
    public String pan;
    public int cardType;
    private boolean isSendSign = false;
    private String description = "";
	public int date;
    // kind of the payment and currency code, as sent to the server
    public byte kind;
    public int currency;

    public PaymentInfo() {
        // Running clear() here makes the string fields start as empty strings rather than null,
        // which the emptiness check in getPhoneClient relies on.
        clear();
    }

    public int getId() {
        return orderId;
    }

    public void setId(int orderId) {
        this.orderId = orderId;
    }

    public String getConfirmTrack() {
        return confirmTrack;
    }

    public void setConfirmTrack(String confirmTrack) {
        this.confirmTrack = confirmTrack;
    }

    public int getCashlessSum() {
        // Falls back to the current taximeter sum when no amount was set
        if (0 == this.amount)
            this.amount = Math.round(Float.parseFloat(Core.getTaximeterData().getSumStr()));
        // The cast drops any fraction, so a value of 99.9 written directly to the public field is
        // returned as 99.
        return (int) this.amount;
    }

    public void setCashLessSum(int cashlessSum) {
        this.amount = cashlessSum;
    }

    public String getPhoneClient() {
        String s = "";
        try {
            // Falls back to the phone of the current order when none was set
            if (phone.equals(""))
                this.phone = Orders.getCurrentOrder().clientPhone;
            s = phone;
        } catch (Exception e) {
            Logger.error("PaymentInfo: getPhoneClient() " + e.toString());
        }
        return s;
    }

    public void setPhoneClient(String phoneClient) {
        this.phone = phoneClient;
    }

    public String getAuthCode() {
        return approval;
    }

    public void setAuthCode(String authCode) {
        this.approval = authCode;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getCardInfo() {
        return pan;
    }

    public void setCardInfo(String cardInfo) {
        this.pan = cardInfo;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public boolean isSendSign() {
        return isSendSign;
    }

    public void setSendSign(boolean isSendSign) {
        this.isSendSign = isSendSign;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void clear() {
        this.confirmTrack = "";
        this.amount = 0;
        this.phone = "";
        this.approval = "";
        this.payment = "";
        this.pan = "";
        // Unlike the other numeric fields, cardType is reset to 100 rather than 0.
        this.cardType = 100;
        isSendSign = false;
    }
}
