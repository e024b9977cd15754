// Stand-in for Google Pay's wallet API (play-services-wallet, not served here): see Wallet.
package com.google.android.gms.wallet;

/** The Google Pay API's JSON, kept as it is. */
public class IsReadyToPayRequest {
    private final String json;

    private IsReadyToPayRequest(String json) {
        this.json = json;
    }

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest(json);
    }

    public String toJson() {
        return json;
    }
}
