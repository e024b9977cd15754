// Stand-in for Google Pay's wallet API (play-services-wallet, not served here): a billing service
// that answers unpaid. Only the members that GooglePayPlugin calls, and the clients hook for tests.
package com.google.android.gms.wallet;

import android.app.Activity;

import java.util.function.Function;

public final class Wallet {
    /** Makes every payments client. The stand-in's answer unpaid; only tests swap in another. */
    public static Function<WalletOptions, PaymentsClient> clients = options -> new PaymentsClient();

    private Wallet() {}

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return clients.apply(options);
    }

    public static final class WalletOptions {
        public final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
