/*
 * Maps card brand strings to constants and constants to icons. parseOf needs an exact,
 * case-sensitive match. A null or unknown string gives None, because equals(null) is false for
 * every value. getDrawable returns a specific icon for Visa and MasterCard, and a generic card
 * icon for None.
 */
package ru.zenrenix.www.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ru.zenrenix.www.R;

public enum CardBrand {
    None(""),
    Visa("visa"),
    MasterCard("master_card");


    private String value;

    CardBrand(String brand) {
        this.value = brand;
    }

    public static CardBrand parseOf(String value) {
        CardBrand result = None;
        CardBrand[] values = CardBrand.values();
        for (CardBrand cardType : values) {
            if (cardType.value.equals(value)) {
                result = cardType;
                break;
            }
        }
        return result;
    }

    public Drawable getDrawable(Context context) {
        Drawable drawable;
        switch (this) {
            case Visa:
                drawable = context.getResources().getDrawable(R.drawable.visa);
                break;
            case MasterCard:
                drawable = context.getResources().getDrawable(R.drawable.master_card);
                break;
            default:
                drawable = context.getResources().getDrawable(R.drawable.credit_card);
                break;
        }
        return drawable;
    }
}
