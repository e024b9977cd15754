/*
 * Connects a Capacitor web layer to Google Pay on Android. load creates a production
 * PaymentsClient. checkNativeGooglePay may replace it with a test-environment client, asks it
 * whether the user can pay, and stores the answer in payable. makePaymentRequest requires that
 * flag before it builds a payment request and opens the wallet sheet. The pending call is saved
 * with the bridge and its id kept in callId, so handleOnActivityResult can fetch it when the
 * activity result arrives and pass it to a success or failure handler, which settle the call and
 * release it from the bridge.
 */
package com.elvovia.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.elvovia.googlepay.utility.GooglePay;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listing the request code here lets the plugin receive the activity result for the wallet sheet.
 */
@CapacitorPlugin(
    name = "GooglePay",
		requestCodes = { GooglePayPlugin.LOAD_PAYMENT_DATA_REQUEST_CODE }
)
public class GooglePayPlugin extends Plugin {

	private static String TAG = "AcmeGooglePayPlugin";
  private GooglePayImplementation implementation = new GooglePayImplementation();

  // Passed to resolveTask and matched again in handleOnActivityResult, so both places must use
  // this same value.
  static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 142;
  private PaymentsClient mPaymentsClient;
  private Activity mActivity;
  private View mGooglePayButton;
  // Starts false and changes only when the readiness task in checkNativeGooglePay succeeds.
  private boolean payable;
	// Callback id of the makePaymentRequest call waiting for the wallet result; empty when no call
	// is pending.
	private String callId = "";

  @Override
  public void load() {
    super.load();
    this.mActivity = getActivity();
    Log.d(TAG, "AcmeGooglePayPlugin load");
    // The null check in setMPaymentsClient means this first client stays until
    // checkNativeGooglePay replaces it.
    setMPaymentsClient(true);
  }

  @PluginMethod
  public void echo(PluginCall call) {
    String value = call.getString("value");

    JSObject ret = new JSObject();
    ret.put("value", implementation.echo(value));
    call.resolve(ret);
  }

  // Builds a client only when none exists, so calling it again never changes the environment of an
  // existing client.
  private void setMPaymentsClient(Boolean isProduction) {
    if (mPaymentsClient == null) {
      mPaymentsClient = Wallet.getPaymentsClient(mActivity,
        new Wallet.WalletOptions.Builder()
          .setEnvironment(isProduction ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST)
          .build());
    }
  }

  @PluginMethod
  public void makePaymentRequest(final PluginCall call){
    Log.d(TAG, "google makePaymentRequest");
    // Rejects until a readiness check has returned true.
    if(payable == false){
      call.reject("Google Pay is unpayable, Please call: checkNativeGooglePay first?");
      return;
    }

    // Missing arguments fall back to a total of 1.0, gateway "mpgs" and currency "HKD", so a call
    // without a total charges 1.0.
    Double transactionTotal = call.getDouble("total", 1.0);
    String googleMerchantId = call.getString("merchantId", "");
    String gateway = call.getString("gateway", "mpgs");
    String currencyCode = call.getString("currency", "HKD");
    JSArray allowedPaymentMethods = call.getArray("allowedPaymentMethods");

    // A zero or negative total skips the request and is rejected.
    if (transactionTotal > 0) {
      Log.d(TAG, "charging: " + transactionTotal);
      JSONObject paymentDataRequestJson = GooglePay.getPaymentDataRequest(gateway, googleMerchantId, transactionTotal, currencyCode, allowedPaymentMethods);

      if (paymentDataRequestJson == null) {
        call.reject("paymentDataRequestJson is null");
        return;
      }

      PaymentDataRequest request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());

      if (request != null) {
        // The call is saved before the sheet opens because its result arrives later through
        // handleOnActivityResult, which finds the call by this id.
        this.callId = call.getCallbackId();
        bridge.saveCall(call);
        AutoResolveHelper.resolveTask(
          this.mPaymentsClient.loadPaymentData(request), this.mActivity, LOAD_PAYMENT_DATA_REQUEST_CODE);
      } else {
        call.reject("PaymentDataRequest is null");
      }

    } else {
      call.reject("The total is 0 ");
    }
  }

  @PluginMethod
  public void checkNativeGooglePay(final PluginCall call) {
    JSArray allowedPaymentMethods = call.getArray("allowedPaymentMethods");
    // Only an explicit false replaces the client with a test-environment one. A true value, or no
    // value, keeps the client that already exists.
    Boolean isProduction = call.getBoolean("ENVIRONMENT_PRODUCTION", true);

    if(isProduction == false) {
      this.mPaymentsClient = null;
      this.mPaymentsClient = Wallet.getPaymentsClient(mActivity,
        new Wallet.WalletOptions.Builder()
          .setEnvironment(isProduction ? WalletConstants.ENVIRONMENT_PRODUCTION : WalletConstants.ENVIRONMENT_TEST)
          .build());
    }
    
    Log.d(TAG, "checkNativeGooglePay");

    JSONObject isReadyToPayJson = GooglePay.getIsReadyToPayRequest(allowedPaymentMethods);
    if (isReadyToPayJson == null) {
      call.reject("isReadyToPayJson is null");
      return;
    }

    IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
    if (request == null) {
      call.reject("IsReadyToPayRequest is null");
      return;
    }

    Task<Boolean> task = this.mPaymentsClient.isReadyToPay(request);
    // The listener runs when the task completes. getResult throws ApiException on failure, and
    // that exception becomes a rejection.
    task.addOnCompleteListener(
      new OnCompleteListener<Boolean>() {
        @Override
        public void onComplete(Task<Boolean> task) {
          try {
            boolean result = task.getResult(ApiException.class);
            // A false answer is stored too, so makePaymentRequest keeps rejecting.
            payable = result;
            JSObject ret = new JSObject();
            try {
              ret.put("result", result);
            } catch (Exception e) {
              e.printStackTrace();
            }
            call.resolve(ret);
          } catch (ApiException exception) {
            call.reject(exception.toString());
          }
        }
      });
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.handleOnActivityResult(requestCode, resultCode, data);
    Log.d(TAG, "handleOnActivityResult" + requestCode + "-" + resultCode);

		// The saved call is looked up before the request code is checked, using the id stored by
		// makePaymentRequest.
		PluginCall call = bridge.getSavedCall(this.callId);
    if(requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE){
      switch (resultCode) {
        // Payment data successfully loaded
        case Activity.RESULT_OK:
          PaymentData paymentData = PaymentData.getFromIntent(data);
          Log.d(TAG, "pay success");
          this.handlePaymentSuccess(paymentData, call);
          break;
        // Payment cancelled
        case Activity.RESULT_CANCELED:
          Log.d(TAG, "pay cancelled");
          this.handleFail("cancelled", 0, call);
          break;
        // Problem with obtaining payment data
        case AutoResolveHelper.RESULT_ERROR:
          Status status = AutoResolveHelper.getStatusFromIntent(data);
          Log.d(TAG, "pay failed:" + status.getStatusCode());
          // The status code becomes the rejection's code, for example "8" for status code 8.
          this.handleFail("failed", status.getStatusCode(), call);
          break;
      }
    }
  }

  private void handlePaymentSuccess(PaymentData paymentData, PluginCall call) {
    // The full response is parsed, but only its paymentMethodData object is returned to the web
    // layer.
    String paymentInfo = paymentData.toJson();

    try {
      JSObject paymentMethodData = new JSObject(paymentInfo);
      call.resolve(paymentMethodData.getJSObject("paymentMethodData"));
			bridge.releaseCall(call);
      callId = "";
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  private void handleFail(String result, int error, PluginCall call) {
		// The message is "cancelled" or "failed", and the code is the error as a string, "0" for a
		// cancellation.
		call.reject(result, String.valueOf(error));
		bridge.releaseCall(call);
    callId = "";
  }

}
