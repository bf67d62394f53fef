package ru.zenrenix.www.service;

import android.text.format.DateFormat;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.printer.FiscalOperation;
import ru.zenrenix.www.utils.Utils;

public class TaximeterData {
	private class TempString
	{
		String name;
		String value;
	}
	private class TempInteger
	{
		String name;
		int value;
	}
	private class TempFloat
	{
		String name;
		float value;
	}
	
	private class MoreString
	{
		String text;
		int index;
	}
	
	private class ExtConstString
	{
		String name;
		String value;
	}
	
	private class ExtConstInteger
	{
		String name;
		int value;
	}
	
	private class ExtConstFloat
	{
		String name;
		float value;
	}
	public boolean orderTerminateByDriver = false;
	private OrderData orderData = new OrderData();

	
	private FiscalOperation fiscalOperationInfo;

	private boolean fastAutoPaymentEnabled = false;

	private int getFiscalInfoTimerCounter = 0;

	public boolean fiscalInfoReceived = false;
	public boolean waitingForFiscOperation = false;

	private boolean isShowingPrintAct = false;

	/**
	 * Copies each field into the existing fiscalOperationInfo instead of replacing the reference,
	 * then stamps the current order id; this field is not created anywhere in the shown code, so
	 * it must be non-null before this call.
	 */
	public void setFiscalOperationInfo(FiscalOperation fiscalOperationInfo) {
		this.fiscalOperationInfo.fiscSuccess = fiscalOperationInfo.fiscSuccess;
		this.fiscalOperationInfo.kind = fiscalOperationInfo.kind;
		this.fiscalOperationInfo.completeTime = fiscalOperationInfo.completeTime;
		this.fiscalOperationInfo.organizationVatin = fiscalOperationInfo.organizationVatin;
		this.fiscalOperationInfo.organizationName = fiscalOperationInfo.organizationName;
		this.fiscalOperationInfo.organizationAddress = fiscalOperationInfo.organizationAddress;
		this.fiscalOperationInfo.ofdVatin = fiscalOperationInfo.ofdVatin;
		this.fiscalOperationInfo.ofdName = fiscalOperationInfo.ofdName;
		this.fiscalOperationInfo.fnsUrl = fiscalOperationInfo.fnsUrl;
		this.fiscalOperationInfo.taxRate = fiscalOperationInfo.taxRate;
		this.fiscalOperationInfo.operatorName = fiscalOperationInfo.operatorName;
		this.fiscalOperationInfo.registrationNumber = fiscalOperationInfo.registrationNumber;
		this.fiscalOperationInfo.fiscalNumber = fiscalOperationInfo.fiscalNumber;
		this.fiscalOperationInfo.serialNumber = fiscalOperationInfo.serialNumber;
		this.fiscalOperationInfo.shiftNumber = fiscalOperationInfo.shiftNumber;
		this.fiscalOperationInfo.checkNumber = fiscalOperationInfo.checkNumber;
		this.fiscalOperationInfo.fiscalDocumentSign = fiscalOperationInfo.fiscalDocumentSign;
		this.fiscalOperationInfo.fiscalDocumentNumber = fiscalOperationInfo.fiscalDocumentNumber;
		this.fiscalOperationInfo.taxSum = fiscalOperationInfo.taxSum;
		this.fiscalOperationInfo.taxation = fiscalOperationInfo.taxation;
		this.fiscalOperationInfo.clientEmail = fiscalOperationInfo.clientEmail;
		this.fiscalOperationInfo.clientPhone = fiscalOperationInfo.clientPhone;
		this.fiscalOperationInfo.commodityName = fiscalOperationInfo.commodityName;
		this.fiscalOperationInfo.orderId = getOrderId();

		// Persists the merged record to "fiscal_oper.dat" before fiscalInfoReceived is raised, so
		// the flag is only set once the save call has returned.
		Utils.saveFileBySerializable("fiscal_oper.dat", this.fiscalOperationInfo);
		fiscalInfoReceived = true;
	}

	/**
	 * When nothing has been stored, returns a fresh cleared FiscalOperation instead of null; it is
	 * not kept, so every such call builds a new one.
	 */
	public FiscalOperation getFiscalOperationInfo() {
		if (fiscalOperationInfo == null) {
			FiscalOperation fiscalOperationInfo = new FiscalOperation();
			fiscalOperationInfo.clearFiscalInfo();
			return fiscalOperationInfo;
		} else
			return fiscalOperationInfo;
	}

	public boolean isFiscalOperationSuccessful() {
		return getFiscalOperationInfo().fiscSuccess;
	}

	/**
	 * Stops waiting when data arrived and the order's fiscal status completed, when that status is
	 * an error, or when the timer counter reaches the server timeout; an error or a timeout ends
	 * the wait even with no data received.
	 */
	public boolean waitingFiscalDataIsOver() {
		return fiscalInfoReceived && orderData.fiscalStatus.isCompleted()
				|| orderData.fiscalStatus.isError()
				|| getFiscalInfoTimerCounter >= ServerSettings.waitFiscalDataTimeout();
	}

	public String getQrCode() {
		String qrCode;
		// Receipt QR payload: t=<yyyyMMddTkkmm>&s=<sum>&fn=<fn>&i=<doc>&fp=<sign>&n=1

		CharSequence dateTime = DateFormat.format("yyyy-MM-dd kk:mm",
				ru.zenrenix.www.utils.Utils.unixTime2Date(fiscalOperationInfo.completeTime));

		// Turns "2024-05-01 13:07" into "20240501T1307" by swapping the space for T and dropping
		// dashes and colons; "kk" gives hours 1 to 24, so midnight prints as 24.
		qrCode = "t=" + ((String) dateTime).replace(" ", "T").replaceAll("-", "").replace(":", "");
		// The sum is the bank card and cash total, not the full order cost.
		qrCode += "&s=" + Utils.convertFloatToString(getBankCardAndCashSum());
		qrCode += "&fn=" + fiscalOperationInfo.fiscalNumber;
		qrCode += "&i=" + fiscalOperationInfo.fiscalDocumentNumber;
		qrCode += "&fp=" + fiscalOperationInfo.fiscalDocumentSign;
		qrCode += "&n=1";

		return qrCode;
	}

	/**
	 * Safe to call before the timer exists or after it has stopped.
	 */
	public void stopTimerGetFiscalInfo() {
		if (timerGetFiscalInfo != null)
			timerGetFiscalInfo.stop();
	}

	public void setWaitingForFiscOperation(boolean isWaiting) {
		waitingForFiscOperation = isWaiting;
	}

	public boolean isWaitingForFiscOperation() {
		return waitingForFiscOperation;
	}
	
	public boolean getShowingPrintAct() {
		return isShowingPrintAct;
	}
	
	public void setOrderTerminateByDriver(boolean value) {
		orderTerminateByDriver = value;
	}
	
	public boolean getFastAutoPaymentEnabled() {
		return fastAutoPaymentEnabled;
	}
}
