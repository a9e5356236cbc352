/*
 * A plain data holder filled field by field, with every text field starting empty instead of null,
 * so a card that reads it before it is filled gets empty text.
 */
package com.obtazo.nmh.billing;

/**
 * The price data of one product as the subscription cards show it.
 */
public class ProductDetailData {
    /** The store's formatted price. */
    public String price = "";
    /** ISO 4217 currency code. */
    public String currency = "";
    /** The price in micros. */
    public long originalPrice;
    /** The offer to buy; a subscription's free-trial offer when hasTrail. */
    public String offerToken = "";
    public boolean hasTrail;
}
