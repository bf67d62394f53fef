package ru.zenrenix.www.reader;

import ru.zenrenix.www.Orders;
import ru.zenrenix.www.TaximeterData;
import ru.zenrenix.www.utils.Logger;

/**
 * Holds the details of one card payment; clear() resets every field except orderId, description
 * and date.
 */
public class PaymentInfo {
    private int orderId;
    private String confirmTrack;
    private int cashlessSum;
    private String phoneClient;
    private String authCode;
    private String payment;
    private String cardInfo;
    private int cardType;
    private boolean isSendSign = false;
    private String description = "";
	private int date;

    public PaymentInfo() {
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
        if (0 == this.cashlessSum)
            this.cashlessSum = Integer.valueOf(TaximeterData.getSumStr());
        return this.cashlessSum;
    }

    public void setCashLessSum(int cashlessSum) {
        this.cashlessSum = cashlessSum;
    }

    public String getPhoneClient() {
        String s = "";
        try {
            // Falls back to the phone of the current order when none was set
            if (phoneClient.equals(""))
                this.phoneClient = Orders.getCurrentOrder().clientPhone;
            s = phoneClient;
        } catch (Exception e) {
            Logger.error("PaymentInfo: getPhoneClient() " + e.toString());
        }
        return s;
    }

    public void setPhoneClient(String phoneClient) {
        this.phoneClient = phoneClient;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(String cardInfo) {
        this.cardInfo = cardInfo;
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

    /**
     * The constructor calls this, so a new instance starts with empty strings rather than nulls in
     * these fields.
     */
    public void clear() {
        this.confirmTrack = "";
        this.cashlessSum = 0;
        this.phoneClient = "";
        this.authCode = "";
        this.payment = "";
        this.cardInfo = "";
        // 100 is the card type a fresh or cleared payment starts with.
        this.cardType = 100;
        isSendSign = false;
    }
}
