package com.obtazo.nmh.streamingapp.widget.googlebilling;

import java.util.HashMap;
import java.util.Map;

/**
 * Former prices of the plans, in whole units of the currency, by ISO 4217 currency code. A
 * currency that is not listed has no former price.
 */
public final class PriceConstants {
    public static final Map<String, Double> sWeeklyPrice = new HashMap<>();
    public static final Map<String, Double> sMonthlyPrice = new HashMap<>();
    public static final Map<String, Double> sYearlyPrice = new HashMap<>();

    static {
        // Yen prices are whole numbers, as the yen has no minor unit, but they are stored as
        // doubles like the rest.
        sWeeklyPrice.put("USD", 2.99);
        sWeeklyPrice.put("EUR", 2.99);
        sWeeklyPrice.put("GBP", 2.49);
        sWeeklyPrice.put("JPY", 400.0);

        sMonthlyPrice.put("USD", 6.99);
        sMonthlyPrice.put("EUR", 6.99);
        sMonthlyPrice.put("GBP", 5.99);
        sMonthlyPrice.put("JPY", 980.0);

        sYearlyPrice.put("USD", 39.99);
        sYearlyPrice.put("EUR", 39.99);
        sYearlyPrice.put("GBP", 34.99);
        sYearlyPrice.put("JPY", 5800.0);
    }

    private PriceConstants() {
    }
}
