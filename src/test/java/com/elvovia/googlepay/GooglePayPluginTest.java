/*
 * Robolectric tests of the GooglePay bridge plugin, driven through Host.call on a started
 * MainActivity. Before each test, Wallet.clients is replaced by a factory that records every
 * WalletOptions and the JSON of every request. The client it returns answers with the ready and
 * sheet fields when a test sets them, and otherwise with the base PaymentsClient's own answer. The
 * tests pin down the order of calls: makePaymentRequest is refused before any check and after a
 * check that answered false, so payAfterReadyCheck makes a passing check first. After each test
 * the factory goes back to a plain PaymentsClient.
 */
package com.elvovia.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.vallaro.app.Host;
import com.vallaro.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayPluginTest {
    /**
     * A JSON member and not a whole object, so callers wrap it in braces or splice it into
     * PAYMENT.
     */
    private static final String METHODS = "\"allowedPaymentMethods\": [{\"type\": \"CARD\", \"parameters\": "
        + "{\"allowedAuthMethods\": [\"PAN_ONLY\"], \"allowedCardNetworks\": [\"VISA\"]}}]";
    /**
     * A total of 12.5 is expected to reach the wallet as the text 12.50.
     */
    private static final String PAYMENT = "{\"total\": 12.5, \"merchantId\": \"m-1\", \"gateway\": \"mpgs\", "
        + "\"currency\": \"HKD\", " + METHODS + "}";

    // What the wallet answers; null leaves the stand-in's own unpaid answer. Only these tests set them.
    private Task<Boolean> ready;
    private Task<PaymentData> sheet;
    /**
     * One entry per client the plugin asks for, in order. Tests read each entry's environment.
     */
    private final List<Wallet.WalletOptions> clients = new ArrayList<>();
    /**
     * Each isReadyToPay and loadPaymentData request in call order. After payAfterReadyCheck, index
     * 0 is the check and index 1 is the payment.
     */
    private final List<JSONObject> requests = new ArrayList<>();
    private BridgeActivity activity;

    @Before
    public void start() {
        // Set before Host.start, so a client made while the plugin loads is recorded too. That is
        // why one check outside production leaves two clients.
        Wallet.clients = options -> {
            clients.add(options);
            return new PaymentsClient() {
                @Override
                public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
                    requests.add(json(request.toJson()));
                    // With ready unset, the base client's answer is used, which these tests see as
                    // not ready.
                    return ready != null ? ready : super.isReadyToPay(request);
                }

                @Override
                public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
                    requests.add(json(request.toJson()));
                    // With sheet unset, the base client's answer is what the plugin reports as a
                    // cancelled sheet.
                    return sheet != null ? sheet : super.loadPaymentData(request);
                }
            };
        };
        activity = Host.start(MainActivity.class).get();
    }

    @After
    public void standIn() {
        // Puts back a non-recording factory so that nothing from this test's lists or answers
        // reaches a later test.
        Wallet.clients = options -> new PaymentsClient();
    }

    /**
     * The PaymentsClient overrides cannot throw checked exceptions, so a JSON that fails to parse
     * fails the test as an AssertionError instead.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject call(String method, String options) throws Exception {
        return Host.call(activity, "GooglePay", method, options);
    }

    private JSONObject payAfterReadyCheck(String payment) throws Exception {
        // Must be set before the check, because the check is what lets the later payment through.
        ready = Tasks.forResult(true);
        assertTrue(call("checkNativeGooglePay", "{" + METHODS + "}").getJSONObject("data").getBoolean("result"));
        return call("makePaymentRequest", payment);
    }

    @Test
    public void echoAnswersTheValue() throws Exception {
        assertEquals("hi", call("echo", "{\"value\": \"hi\"}").getJSONObject("data").getString("value"));
    }

    @Test
    public void standInIsNotReadySoPaymentIsRefused() throws Exception {
        // The plugin's refusal text, matched word for word.
        String refused = "Google Pay is unpayable, Please call: checkNativeGooglePay first?";
        assertEquals(refused, call("makePaymentRequest", PAYMENT).getJSONObject("error").getString("message"));

        JSONObject check = call("checkNativeGooglePay", "{" + METHODS + "}");
        assertFalse(check.getJSONObject("data").getBoolean("result"));
        // The refused payment recorded no request, so the first entry is the check.
        JSONObject request = requests.get(0);
        assertEquals(2, request.getInt("apiVersion"));
        assertEquals("VISA", request.getJSONArray("allowedPaymentMethods").getJSONObject(0)
            .getJSONObject("parameters").getJSONArray("allowedCardNetworks").getString(0));
        // With no ENVIRONMENT_PRODUCTION option the client is made for production.
        assertEquals(WalletConstants.ENVIRONMENT_PRODUCTION, clients.get(0).environment);

        assertEquals(refused, call("makePaymentRequest", PAYMENT).getJSONObject("error").getString("message"));
    }

    @Test
    public void checkOutsideProductionUsesATestClient() throws Exception {
        call("checkNativeGooglePay", "{\"ENVIRONMENT_PRODUCTION\": false, " + METHODS + "}");
        // The client from start plus one for this check, which asked for the test environment.
        assertEquals(2, clients.size());
        assertEquals(WalletConstants.ENVIRONMENT_TEST, clients.get(1).environment);
    }

    @Test
    public void failedCheckRejects() throws Exception {
        // A failed task. The plugin rejects, and its message carries the exception's class name.
        ready = Tasks.forException(new ApiException(new Status(7)));
        JSONObject answer = call("checkNativeGooglePay", "{" + METHODS + "}");
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message").contains("ApiException"));
    }

    @Test
    public void paidSheetResolvesThePaymentMethodData() throws Exception {
        sheet = Tasks.forResult(PaymentData.fromJson(
            "{\"apiVersion\": 2, \"paymentMethodData\": {\"type\": \"CARD\", \"tokenizationData\": {\"token\": \"t-1\"}}}"));
        // The answer's data is the paymentMethodData object of the PaymentData.
        JSONObject answer = payAfterReadyCheck(PAYMENT);

        assertEquals("t-1", answer.getJSONObject("data").getJSONObject("tokenizationData").getString("token"));
        // Index 1, since index 0 is the check made by payAfterReadyCheck.
        JSONObject request = requests.get(1);
        JSONObject transaction = request.getJSONObject("transactionInfo");
        // GooglePay.getPaymentDataRequest rounds to two places with HALF_UP and writes plain text,
        // so 12.5 becomes 12.50.
        assertEquals("12.50", transaction.getString("totalPrice"));
        assertEquals("FINAL", transaction.getString("totalPriceStatus"));
        assertEquals("HKD", transaction.getString("currencyCode"));
        JSONObject card = request.getJSONArray("allowedPaymentMethods").getJSONObject(0);
        assertEquals("CARD", card.getString("type"));
        JSONObject tokenization = card.getJSONObject("tokenizationSpecification");
        assertEquals("PAYMENT_GATEWAY", tokenization.getString("type"));
        assertEquals("mpgs", tokenization.getJSONObject("parameters").getString("gateway"));
        assertEquals("m-1", tokenization.getJSONObject("parameters").getString("gatewayMerchantId"));
    }

    @Test
    public void totalOfZeroIsRefused() throws Exception {
        // Only total and methods are given. A zero total is refused before any payment request is
        // built.
        JSONObject answer = payAfterReadyCheck("{\"total\": 0, " + METHODS + "}");
        assertEquals("The total is 0 ", answer.getJSONObject("error").getString("message"));
        // The single request is the ready check, so no payment sheet was asked for.
        assertEquals(1, requests.size());
    }

    @Test
    public void cancelledSheetRejectsCancelled() throws Exception {
        // With sheet unset, the base loadPaymentData answer comes back as the cancelled error,
        // with code 0.
        JSONObject error = payAfterReadyCheck(PAYMENT).getJSONObject("error");
        assertEquals("cancelled", error.getString("message"));
        assertEquals("0", error.getString("code"));
    }

    @Test
    public void failedSheetRejectsWithTheStatusCode() throws Exception {
        // The status code of the failure comes back as the error code, as the text 409.
        sheet = Tasks.forException(new ApiException(new Status(409)));
        JSONObject error = payAfterReadyCheck(PAYMENT).getJSONObject("error");
        assertEquals("failed", error.getString("message"));
        assertEquals("409", error.getString("code"));
    }
}
