package ru.zenrenix.www.misc;

/**
 * A line of the bill: its code, text, value (e.g. "5 km") and sum.
 */
public class BillRow {
	/**
	 * Each field starts as an empty string rather than null.
	 */
	public String code = "";
	public String text = "";
	public String value = "";
	public String sum = "";

	public BillRow() {
	}

	public BillRow(String code) {
		this.code = code;
	}
}
