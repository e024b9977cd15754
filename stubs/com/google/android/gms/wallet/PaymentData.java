// Stand-in for Google Pay's wallet API (play-services-wallet, not served here): see Wallet.
package com.google.android.gms.wallet;

import android.content.Intent;

/** The Google Pay API's JSON, kept as it is. */
public class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData fromJson(String json) {
        return new PaymentData(json);
    }

    public String toJson() {
        return json;
    }

    /** The payment data that AutoResolveHelper put into the payment sheet's result, else null. */
    public static PaymentData getFromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(AutoResolveHelper.EXTRA_PAYMENT_DATA);
        return json == null ? null : fromJson(json);
    }
}
