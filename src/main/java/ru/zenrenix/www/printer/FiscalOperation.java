/*
 * Holds the fiscal data of one order's receipt as plain public fields. Implementing Serializable
 * lets it be written and read back with object streams. clearFiscalInfo puts every field back to
 * an empty state so one instance can be reused.
 */
package ru.zenrenix.www.printer;

import java.io.Serializable;

/**
 * The fiscal data of an order's receipt, as the fiscal box reports it (kept in a file until the
 * order is closed).
 */
public class FiscalOperation implements Serializable {
	public int orderId;
	public boolean fiscSuccess;
	public String kind;
	public long completeTime;
	public String organizationVatin;
	public String organizationName;
	public String organizationAddress;
	public String ofdVatin;
	public String ofdName;
	public String fnsUrl;
	public String taxRate;
	public String operatorName;
	public String registrationNumber;
	public String fiscalNumber;
	public String serialNumber;
	public String shiftNumber;
	public String checkNumber;
	public String fiscalDocumentSign;
	public String fiscalDocumentNumber;
	public String taxSum;
	public String taxation;
	public String clientEmail;
	public String clientPhone;
	public String commodityName;

	/**
	 * Sets each field to 0, false or an empty string rather than null. After this call, readers of
	 * the text fields get "" where a new instance still holds null.
	 */
	public void clearFiscalInfo() {
		orderId = 0;
		fiscSuccess = false;
		kind = "";
		completeTime = 0;
		organizationVatin = "";
		organizationName = "";
		organizationAddress = "";
		ofdVatin = "";
		ofdName = "";
		fnsUrl = "";
		taxRate = "";
		operatorName = "";
		registrationNumber = "";
		fiscalNumber = "";
		serialNumber = "";
		shiftNumber = "";
		checkNumber = "";
		fiscalDocumentSign = "";
		fiscalDocumentNumber = "";
		taxSum = "";
		taxation = "";
		clientEmail = "";
		clientPhone = "";
		commodityName = "";
	}
}
