// Stand-in for Google Pay's wallet API (play-services-wallet, not served here): see Wallet.
package com.google.android.gms.wallet;

/** The Google Pay API's JSON, kept as it is. */
public class PaymentDataRequest {
    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }

    public String toJson() {
        return json;
    }
}
