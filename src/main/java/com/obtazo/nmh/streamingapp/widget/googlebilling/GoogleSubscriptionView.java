/*
 * Renders one purchasable plan as a selectable card: a title, the store price, a struck-through
 * reference price when that is higher, an optional savings line and a trial badge. UISubscription
 * wraps ProductDetails and an optional Purchase, and on construction reduces the product's offers
 * to a single price, currency code, micros amount and offer token. It prefers a three-day trial
 * offer only when no offer has a weekly phase. updateUISubscription stores the wrapper and the
 * savings amount, then posts refreshUI to the main looper. setSelected mirrors the view's selected
 * state into the wrapper.
 */
package com.obtazo.nmh.streamingapp.widget.googlebilling;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.ProductDetailData;
import com.obtazo.nmh.streamingapp.R;

import java.text.NumberFormat;
import java.util.Currency;

public class GoogleSubscriptionView extends LinearLayout {
    private final Context mContext;
    public TextView mUITitle;
    public TextView mUIPriceFixed;
    public TextView mUIPriceDynamic;
    public TextView mUIMoneySaved;
    public TextView mUIDiscountInfo;
    public TextView mUIThreeDayTrail;

    private UISubscription mUISubscription;
    /**
     * A single main-looper Handler shared by every instance, so posted refreshes always run on the
     * UI thread.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in micros; refreshUI divides it by 1,000,000 before formatting it.
     */
    private double mMoneySaved;
    private final double YearlyOriginalPrice = 2.899E07;/* Micros */
    private final double MonthlyOriginalPrice = 6.99E06;/* Micros */
    private final double WeeklyOriginalPrice = 1.99E06;/* Micros */

    /**
     * True once a wrapper has been supplied; passing null to updateUISubscription makes it false
     * again.
     */
    public boolean isValid() {
        return mUISubscription != null;
    }

    public UISubscription getUISubscription() {
        return mUISubscription;
    }

    public static final class UISubscription {
        private final ProductDetails mSkuDetails;
        private Purchase mPurchase;
        private final ProductDetailData mProductDetailData;

        private boolean mSelected = false;

        /**
         * A null purchase means the plan is not bought, and isPurchased reports exactly that.
         */
        public UISubscription(ProductDetails skuDetails, Purchase purchase) {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SKU subscription MUST not be NULL");
            }
            mSkuDetails = skuDetails;
            mPurchase = purchase;
            mProductDetailData = fillSkuDetailData(mSkuDetails);
        }

        public String getSku() {
            return (mSkuDetails != null) ? mSkuDetails.getProductId() : "Unknown";
        }

        public String getPrice() {
            return (mProductDetailData != null) ? mProductDetailData.price : "";
        }

        /**
         * The amount is in micros, so a price of 4.99 is returned as 4,990,000.
         */
        public long getPriceAmountMicros() {
            return (mProductDetailData != null) ? mProductDetailData.originalPrice : -1;
        }

        public ProductDetails getSkuDetails() {
            return mSkuDetails;
        }

        public String getPriceCurrencyCode() {
            return (mProductDetailData != null) ? mProductDetailData.currency : "";
        }


        public Purchase getPurchase() {
            return mPurchase;
        }

        /**
         * Always empty, so the monthly case in refreshUI always takes its non-introductory path.
         */
        public String getIntroductoryPrice() {
            return "";
        }

        /**
         * The token of the last paid offer scanned, or the trial offer's token when
         * fillSkuDetailData switched to it.
         */
        public String getOfferToken()
        {
            return mProductDetailData.offerToken;
        }

        public void setPurchase(Purchase purchase) {
            mPurchase = purchase;
        }

        public boolean isPurchased() {
            return mPurchase != null;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        /**
         * Each non-trial phase of each offer overwrites all four price fields, so the last such
         * phase in iteration order wins. Example: offers [trial: P3D, P1Y] and [base: P1Y] leave
         * the price and token from the base P1Y phase; the trial token then replaces the token,
         * because no P1W phase appeared.
         */
        private ProductDetailData fillSkuDetailData(ProductDetails skuDetails) {
            ProductDetailData productDetailData = new ProductDetailData();
            if (skuDetails != null) {
                // A "P3D" pricing phase marks the free-trial offer; it is not used when a weekly phase exists.
                if (skuDetails.getProductType().equals("subs") && skuDetails.getSubscriptionOfferDetails() != null && skuDetails.getSubscriptionOfferDetails().size() > 0) {
                    String offerTokenWith3DayFreeTrail = "";
                    boolean isCompatibleWith3DayFreeTrail = true;
                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : skuDetails.getSubscriptionOfferDetails()) {
                        for(ProductDetails.PricingPhase pricingPhase: subscriptionOfferDetails.getPricingPhases().getPricingPhaseList())
                        {
                            if(pricingPhase.getBillingPeriod().equalsIgnoreCase("P1W"))
                            {
                                isCompatibleWith3DayFreeTrail = false;
                            }
                            if(!pricingPhase.getBillingPeriod().equalsIgnoreCase("P3D"))
                            {
                                productDetailData.price = pricingPhase.getFormattedPrice();
                                productDetailData.currency = pricingPhase.getPriceCurrencyCode();
                                productDetailData.originalPrice = pricingPhase.getPriceAmountMicros();
                                productDetailData.offerToken = subscriptionOfferDetails.getOfferToken();
                            }
                            else
                            {
                                offerTokenWith3DayFreeTrail = subscriptionOfferDetails.getOfferToken();
                            }
                        }
                    }
                    // Only the token and the hasTrail flag change here; the price, currency and
                    // micros keep the values of the last paid phase.
                    if(!offerTokenWith3DayFreeTrail.isEmpty() && isCompatibleWith3DayFreeTrail)
                    {
                        productDetailData.offerToken = offerTokenWith3DayFreeTrail;
                        productDetailData.hasTrail = true;
                    }
                }
                else if (skuDetails.getProductType().equals("inapp")) {
                    productDetailData.price = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    productDetailData.currency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    productDetailData.originalPrice = skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                }
            }
            return productDetailData;
        }


    }


    public GoogleSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }


    /**
     * setSelected runs before any wrapper exists, so at this point it only resets the view's own
     * state.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.controller_google_subscription, this);
        mUITitle = (TextView) findViewById(R.id.txtTitle);
        mUIPriceFixed = (TextView) findViewById(R.id.txtPrice_Fixed);
        mUIPriceDynamic = (TextView) findViewById(R.id.txtPrice_Dynamic);
        mUIMoneySaved = (TextView) findViewById(R.id.btnMoneySaved);
        mUIDiscountInfo = (TextView) findViewById(R.id.txtDiscount);
        mUIThreeDayTrail = (TextView) findViewById(R.id.txtThreeDayTrail);

        setSelected(false);
    }

    /**
     * The fields are written now but read later on the main thread, so if two calls happen before
     * the post runs, both refreshes see the newer values.
     */
    public void updateUISubscription(UISubscription uiSubscription, double moneySaved) {
        mUISubscription = uiSubscription;
        mMoneySaved = moneySaved;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshUI();
            }
        });
    }

    private void refreshUI() {
        if (mUISubscription == null) {
            return;
        }

        // In whole currency units: the check below multiplies it by 1e6, and it is formatted as is.
        Double fixedPrice = .0d;
        String sku = mUISubscription.getSku();
        // Weekly, monthly and yearly look up a reference price in PriceConstants by currency code;
        // a missing entry gives null, which skips the strike-through. Lifetime uses 1.2 times its
        // own price, so 10,000,000 micros gives 12.0. Unmatched IDs keep 0.0 and change no labels.
        switch (sku) {
            case "vip_weekly_nsp":
                fixedPrice = PriceConstants.sWeeklyPrice.get(mUISubscription.getPriceCurrencyCode());
                mUIPriceDynamic.setText(mUISubscription.getPrice());
                mUITitle.setText(R.string.weekly);
                mUIThreeDayTrail.setVisibility(View.GONE);
                break;
            case "vip_monthly_nsp":
                String monthlyIntroductoryPrice = mUISubscription.getIntroductoryPrice();
                if(TextUtils.isEmpty(monthlyIntroductoryPrice)) {
                    fixedPrice = PriceConstants.sMonthlyPrice.get(mUISubscription.getPriceCurrencyCode());
                    mUIPriceDynamic.setText(mUISubscription.getPrice());
                    mUIDiscountInfo.setVisibility(View.GONE);
                } else {
                    mUIPriceDynamic.setText(monthlyIntroductoryPrice);
                    String subsequentPeriod = getResources().getString(R.string.subscription_monthly_2nd_discount) + mUISubscription.getPrice();
                    mUIDiscountInfo.setText(subsequentPeriod);
                }
                mUITitle.setText(R.string.Monthly);
                mUIMoneySaved.setVisibility(View.GONE);
                // The trial badge is only ever hidden here, never shown, so it appears only if the
                // layout starts it visible and no earlier refresh hid it.
                if(!mUISubscription.mProductDetailData.hasTrail)
                {
                    mUIThreeDayTrail.setVisibility(View.GONE);
                }
                break;
            case "vip_yearly_nsp":
                fixedPrice = PriceConstants.sYearlyPrice.get(mUISubscription.getPriceCurrencyCode());
                mUIPriceDynamic.setText(mUISubscription.getPrice());
                mUITitle.setText(R.string.Yearly);
                if(!mUISubscription.mProductDetailData.hasTrail)
                {
                    mUIThreeDayTrail.setVisibility(View.GONE);
                }
                break;

            case "vip_lifetime_nsp":
                fixedPrice = mUISubscription.getPriceAmountMicros() * 1.2 / 1000000;
                mUIPriceDynamic.setText(mUISubscription.getPrice());
                mUITitle.setText(R.string.lifetime);
                mUIThreeDayTrail.setVisibility(View.GONE);
                break;

        }

        // setPaintFlags replaces every paint flag with strike-through alone; it does not add to
        // the existing flags.
        mUIPriceFixed.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        // Currency.getInstance throws IllegalArgumentException for a code it does not recognise.
        // The currency comes from the product, while the symbol position and grouping follow the
        // device's default locale.
        Currency currency = Currency.getInstance(mUISubscription.getPriceCurrencyCode());
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);
        // The comparison is in micros: a yearly price of 19,990,000 against a reference of 28.99
        // (28,990,000) shows the struck-through label. Once that label is made visible it is not
        // hidden again on later refreshes.
        if (fixedPrice != null && mUISubscription.getPriceAmountMicros() < fixedPrice * 1000000) {
            String priceFixedString = numberFormat.format(fixedPrice);
            mUIPriceFixed.setVisibility(View.VISIBLE);
            mUIPriceFixed.setText(priceFixedString);
        }

        // For example, 5,000,000 saved is formatted as 5.00 in the product currency. INVISIBLE
        // keeps the label's space, and the monthly card, already GONE, only gets its text set.
        if (mMoneySaved > 0 && !TextUtils.isEmpty(mUISubscription.getPriceCurrencyCode())) {
            String priceSaved = numberFormat.format(mMoneySaved / 1000000);
            mUIMoneySaved.setText(getResources().getString(R.string.Saved) + " " + priceSaved);
        } else {
            mUIMoneySaved.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This also runs from init before any wrapper exists, which is why the null check is needed.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (mUISubscription != null) {
            mUISubscription.setSelected(selected);
        }
    }
}
