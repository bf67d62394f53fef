package ru.zenrenix.www.misc;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Utils;

/**
 * The bill of an order: its lines in order. The tariff script builds it line by line: a new line
 * by its code, then the text, value and sum of that last line.
 */
public class Bill extends ArrayList<BillRow> {

	public void addRow(String code, String text, float sum) {
		// The value is empty, not null, so getBillExtra can escape it.
		addRow(code, text, "", sum);
	}

	public void addRow(String code, String text, String value) {
		BillRow row = new BillRow(code);
		row.text = text;
		row.value = value;
		add(row);
	}

	public void addRow(String code, String text, String value, float sum) {
		BillRow row = new BillRow(code);
		row.text = text;
		row.value = value;
		row.sum = Utils.amnt2Str(sum);
		add(row);
	}

	public void setText(String text) {
		// With no rows the call does nothing; only the last row added changes.
		if (size() > 0)
			get(size() - 1).text = text;
	}

	public void setValue(String value) {
		if (size() > 0)
			get(size() - 1).value = value;
	}

	public void setSum(String sum) {
		if (size() > 0)
			get(size() - 1).sum = sum;
	}

	/**
	 * The bill as sent to the server: "code=text=value=sum" lines joined by '|', with '=' and '|'
	 * inside the fields escaped as "!=" and "!|".
	 */
	public String getBillExtra() {
		String extra = "";
		for (int i = 0; i < size(); i++)
			extra += "|" + get(i).code.replace("=", "!=").replace("|", "!|") + "=" +
					get(i).text.replace("=", "!=").replace("|", "!|") + "=" +
					get(i).value.replace("=", "!=").replace("|", "!|") + "=" +
					get(i).sum.replace("=", "!=").replace("|", "!|");
		// Drops the leading '|', e.g. two rows give "a=b=c=1|d=e=f=2"; an empty bill gives "".
		if (extra.length() > 0) extra = extra.substring(1, extra.length());
		return extra;
	}
}
