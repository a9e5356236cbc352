/*
 * Shows the user's current subscription as a card with a title, a subtitle and a status label over
 * a background chosen from the purchase's first product ID. Callers pass a Purchase to
 * setPurchasedSubscription, which stores it and redraws at once; null gives the free card. For the
 * weekly, monthly and yearly IDs, a platinum account takes priority over a serial-number purchase,
 * which takes priority over the Google Play auto-renew state. onMeasure derives the height from
 * the width, so the card keeps a fixed ratio at any width.
 */
package com.obtazo.nmh.streamingapp.widget.googlebilling;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.billing.SerialNumberManager;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.oauth.AccountApplication;

public class GoogleSubscriptionInfoView extends LinearLayout {
    private final Context mContext;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mStatus;

    /**
     * The purchase last passed to setPurchasedSubscription; null selects the free card in
     * refreshUI.
     */
    private Purchase mPurchase;

    /**
     * Only the quotient of these two values is used, in onMeasure, so their units do not matter.
     */
    private final int WIDTH_DEFAULT = 343;
    private final int HEIGHT_DEFAULT = 81;

    public GoogleSubscriptionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }


    /**
     * Inflates with this view as the root, so the three TextViews become its children; refreshUI
     * dereferences them, so this must run first, which the constructor ensures.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.controller_google_subscription_info, this);
        mTitle = (TextView) findViewById(R.id.title_sub_info);
        mSubtitle = (TextView) findViewById(R.id.subtitle_sub_info);
        mStatus = (TextView) findViewById(R.id.tvProfile);
    }

    /**
     * refreshUI changes views directly rather than posting to a Handler, so call this on the main
     * thread.
     */
    public void setPurchasedSubscription(Purchase purchase) {
        mPurchase = purchase;

        refreshUI();
    }

    private void refreshUI() {
        // The params object is edited in place and then set back with setLayoutParams, so the new
        // top margin triggers a layout pass.
        LinearLayout.LayoutParams titleParam = (LinearLayout.LayoutParams) mTitle.getLayoutParams();
        // Free state: uses the free-card title margin, clears the subtitle and status, and
        // switches to the ad-free background.
        if (mPurchase == null) {
            mTitle.setText(mContext.getString(R.string.Professional));
            titleParam.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.google_subscription_info_title_margin_top_free);
            mTitle.setLayoutParams(titleParam);

            mSubtitle.setText("");
            mStatus.setText("");
            setBackgroundResource(R.drawable.ad_free_bg);
        } else {
            mTitle.setText("VIP");
            titleParam.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.google_subscription_info_title_margin_top_normal);
            mTitle.setLayoutParams(titleParam);

            // Only the first product ID of the purchase decides the card, and an empty ID list
            // throws here. An ID with no matching case sets the VIP title but keeps the subtitle,
            // status and background from the previous call.
            switch (mPurchase.getSkus().get(0)) {
                case "vip_weekly_nsp":
                    // A platinum account shows the expiration-date label followed by the platinum
                    // text, with an empty status.
                    if (AccountApplication.getInstance().isPlatinumAccount()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + mContext.getString(R.string.platinum_subscription));
                        setBackgroundResource(R.mipmap.week_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#04A9A9"));
                    } else if (!InAppBillingStateManager.getInstance().boughtFromGoogleStore() && InAppBillingStateManager.getInstance().boughtFromSerialNumber()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + SerialNumberManager.getInstance().expirationDate());
                        setBackgroundResource(R.mipmap.week_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#04A9A9"));
                    } else {
                        mSubtitle.setText(mContext.getString(R.string.Auto_renew_weekly));
                        // An auto-renewing purchase keeps the period's background and label; a
                        // non-renewing one gets the disabled background, the Cancelled label and
                        // the shared cancelled text colour.
                        if (mPurchase.isAutoRenewing()) {
                            setBackgroundResource(R.mipmap.week_bg);

                            mStatus.setText(R.string.weekly);
                            mStatus.setTextColor(Color.parseColor("#04A9A9"));
                        } else {
                            setBackgroundResource(R.mipmap.subs_disable_bg);
                            mStatus.setText(R.string.Cancelled);
                            mStatus.setTextColor(Color.parseColor("#333333"));
                        }
                    }
                    break;

                // Both monthly IDs share this branch, which has the same three-way priority as the
                // weekly one but uses the monthly resources.
                case "vip_monthly_nsp":
                case "vip_monthly_nsp_spe":
                    if (AccountApplication.getInstance().isPlatinumAccount()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + mContext.getString(R.string.platinum_subscription));
                        setBackgroundResource(R.mipmap.month_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#6B14A0"));
                    } else if (!InAppBillingStateManager.getInstance().boughtFromGoogleStore() && InAppBillingStateManager.getInstance().boughtFromSerialNumber()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + SerialNumberManager.getInstance().expirationDate());
                        setBackgroundResource(R.mipmap.month_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#6B14A0"));
                    } else {
                        mSubtitle.setText(mContext.getString(R.string.Auto_renew_monthly));
                        if (mPurchase.isAutoRenewing()) {
                            setBackgroundResource(R.mipmap.month_bg);
                            mStatus.setText(R.string.Monthly);
                            mStatus.setTextColor(Color.parseColor("#6B14A0"));
                        } else {
                            setBackgroundResource(R.mipmap.subs_disable_bg);
                            mStatus.setText(R.string.Cancelled);
                            mStatus.setTextColor(Color.parseColor("#333333"));
                        }
                    }
                    break;

                // Yearly branch, with the same priority order as the weekly one.
                case "vip_yearly_nsp":
                    if (AccountApplication.getInstance().isPlatinumAccount()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + mContext.getString(R.string.platinum_subscription));
                        setBackgroundResource(R.mipmap.year_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#735C0F"));
                    } else if (!InAppBillingStateManager.getInstance().boughtFromGoogleStore() && InAppBillingStateManager.getInstance().boughtFromSerialNumber()) {
                        mSubtitle.setText(mContext.getString(R.string.Expiration_date) + " " + SerialNumberManager.getInstance().expirationDate());
                        setBackgroundResource(R.mipmap.year_bg);
                        mStatus.setText("");
                        mStatus.setTextColor(Color.parseColor("#735C0F"));
                    } else {
                        mSubtitle.setText(mContext.getString(R.string.Auto_renew_yearly));
                        if (mPurchase.isAutoRenewing()) {
                            setBackgroundResource(R.mipmap.year_bg);
                            mStatus.setText(R.string.Yearly);
                            mStatus.setTextColor(Color.parseColor("#735C0F"));
                        } else {
                            setBackgroundResource(R.mipmap.subs_disable_bg);
                            mStatus.setText(R.string.Cancelled);
                            mStatus.setTextColor(Color.parseColor("#333333"));
                        }
                    }
                    break;

                // Lifetime and festival IDs set only the background and status, so the subtitle
                // keeps whatever text it had before.
                case "vip_lifetime_nsp":
                case "vip_festival_nsp":
                    setBackgroundResource(R.mipmap.lifetime_bg);

                    mStatus.setText(R.string.lifetime);
                    mStatus.setTextColor(Color.parseColor("#9D3B02"));

                    break;
            }
        }
    }

    /**
     * Keeps the 343x81 aspect ratio: the height follows the measured width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // This first pass records the offered width so getMeasuredWidth can read it; under an
        // UNSPECIFIED width spec getDefaultSize returns 0, which leads to a height of 0 too.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        // Integer arithmetic truncates: a width of 700 px gives 700 * 81 / 343 = 56700 / 343 =
        // 165.3, so the height is 165 px.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec) * HEIGHT_DEFAULT / WIDTH_DEFAULT, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

}
