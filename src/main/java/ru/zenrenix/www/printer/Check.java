/*
 * Accumulates receipt content for a printer and converts it to bytes or to a string. Plain content
 * is encoded as text. Content starting with '#' is read as groups of three characters such as
 * "#41", each decoded to one byte. The object also carries the VAT code, the formatted total, the
 * driver info and fiscal data (phone, e-mail, cash and card sums, fiscal flag).
 */
package ru.zenrenix.www.printer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.IllegalFormatCodePointException;
import java.util.Locale;

import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Check implements Serializable {

    /**
     * The only thing that changes bill is addData, which appends; nothing clears it.
     */
    private String bill = "";
    private String totalSum = "0.00";
    private String VAT = "A";
    /**
     * Used by getStringForPrinter, decodeCheckToStr and setTotalSum. The plain-text branch of
     * getDataForPrinter encodes with windows-1251 directly.
     */
    private String charsetName = "windows-1251";
    private DriverInfo driverInfo;
    // data for a fiscal check
    private String phone = "";
    private String email = "";
    private float cashSum;
    private float bankCardSum;
    private boolean fiscal;

    public Check(DriverInfo driverInfo) {
        this.driverInfo = driverInfo;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public String getBill() {
        return bill;
    }

    public void addData(String data) {
        bill += data;
    }

    public String getCharsetName() {
        return this.charsetName;
    }

    // Установка типа кодировки, по умолчанию windows-1251.
    public void setCharsetName(String value) {
        this.charsetName = value;
    }

    // Налоговая ставка для чека
    public String getVAT() {
        return this.VAT;
    }

    // Установка налоговой ставки, по умолчанию "A"
    public void setVAT(String value) {
        this.VAT = value;
    }

    // Установка общей суммы рубли.копейки
    public void setTotalSum(float sum) {
        // Locale.ENGLISH forces a dot separator and two decimals, so 12.5f becomes "12.50". The
        // later round trip uses whatever charsetName is set at the time of the call.
        String totalSumStr = String.format(Locale.ENGLISH, "%.2f", sum);
        totalSum = decodeUtf8ToCharsetName(totalSumStr);
    }

    // Получение значения общей суммы рубли.копейки
    public String getTotalSum() {
        return totalSum;
    }

    // Client phone for a fiscal check
    public void setPhone(String phone) {
        this.phone = phone;
    }

    // Client e-mail for a fiscal check
    public void setEmail(String email) {
        this.email = email;
    }

    // Sum paid in cash
    public void setCashSum(float sum) {
        this.cashSum = sum;
    }

    // Sum paid by bank card
    public void setBankCardSum(float sum) {
        this.bankCardSum = sum;
    }

    // Whether the check is printed as a fiscal one
    public void setFiscal(boolean fiscal) {
        this.fiscal = fiscal;
    }

    public byte[] getDataForPrinter() throws IllegalFormatCodePointException, UnsupportedEncodingException, NullPointerException {
        // When Utils.isEmpty reports the bill empty, the method throws a NullPointerException
        // rather than returning no data.
        if (Utils.isEmpty(bill)) {
            throw new NullPointerException();
        }

        byte[] bytes;
        // A leading '#' selects hex mode. Its length must be a multiple of 3, otherwise an
        // unchecked IllegalArgumentException is thrown. For example, "#41#42" has length 6 and
        // yields two bytes, 0x41 and 0x42.
        if (!(bill.indexOf("#") == 0)) {
            bytes = bill.getBytes("windows-1251");
        } else {
            if (!(bill.length() % 3 == 0)) {
                throw new IllegalArgumentException();
            }

            bytes = decodeCheckToData(bill);
        }
        return bytes;
    }


    public String getStringForPrinter() throws IllegalFormatCodePointException, UnsupportedEncodingException, NullPointerException {
        if (Utils.isEmpty(bill)) {
            throw new NullPointerException();
        }
        String stringChecke = "";
        // Plain text is encoded and decoded with the same charset, so characters it cannot
        // represent come back replaced.
        if (!(bill.indexOf("#") == 0)) {
            stringChecke = new String(bill.getBytes(charsetName), charsetName);

        } else {
            if (!(bill.length() % 3 == 0)) {
                throw new IllegalArgumentException();
            }

            stringChecke = decodeCheckToStr(bill);
        }

        return stringChecke;
    }

    /**
     * Each three-character group has '#' replaced by "0x" and is read with Integer.decode, so
     * "#41" becomes "0x41", which is 65. Values above 255 are logged and skipped. Any parse or
     * range failure is rethrown as UnsupportedEncodingException.
     */
    private byte[] decodeCheckToData(String billStr) throws UnsupportedEncodingException {
        try {
            byte[] billData = new byte[billStr.length() / 3];
            String codeStr;
            int i = 0;
            int index = 0;
            while (i < billStr.length()) {
                codeStr = billStr.substring(i, i + 3);
                codeStr = codeStr.replaceAll("#", "0x");
                Integer code = Integer.decode(codeStr);

                if (code <= 255) {
                    billData[index] = code.byteValue();
                    index++;
                } else {
                    Logger.error("ALARM Code " + code + " i = " + i);
                }
                i += 3;
            }
            return billData;

        } catch (Exception exc) {
            throw new UnsupportedEncodingException();
        }
    }

    /**
     * A decoding failure is logged and turned into an empty string, not thrown.
     */
    private String decodeCheckToStr(String billStr) {
        String result = "";
        try {
            byte[] data = decodeCheckToData(billStr);
            result = new String(data, charsetName);

        } catch (Exception exc) {
            Logger.error(exc);
        }
        return result;
    }

    /**
     * Passes the string through charsetName and back. If the charset is unsupported, the failure
     * is logged and the input is returned unchanged.
     */
    private String decodeUtf8ToCharsetName(String str) {
        String result;
        try {
            result = new String(str.getBytes(charsetName), charsetName);

        } catch (Exception exc) {
            Logger.error(exc);
            result = str;
        }
        return result;
    }

}
