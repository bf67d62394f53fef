/*
 * Maps the payment_system field of a JSON object to a constant by exact, case-sensitive comparison
 * with each constant's value. A null object, a missing key, a JSON null or a string that no
 * constant carries all give None.
 */
package ru.zenrenix.www.Storage.BankCard;

import org.json.JSONException;
import org.json.JSONObject;

public enum PaymentSystem {
    None(""),
    Paymaster("paymaster"),
    Bisys("bisys"),
    StripPG("stripe_pg");

    private static final String API_PAYMENT_SYSTEM = "payment_system";

    private String value;

    PaymentSystem(String value) {
        this.value = value;
    }

    public static PaymentSystem parseOf(JSONObject jsonPaymentSystem) throws JSONException {
        PaymentSystem result = None;
        if (jsonPaymentSystem != null && !jsonPaymentSystem.isNull(API_PAYMENT_SYSTEM)) {
            String stringPaymentSystem = jsonPaymentSystem.getString(API_PAYMENT_SYSTEM);
            PaymentSystem[] values = PaymentSystem.values();
            for (PaymentSystem value : values) {
                if (value.value.equals(stringPaymentSystem)) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }
}
