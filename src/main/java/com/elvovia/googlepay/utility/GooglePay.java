package com.elvovia.googlepay.utility;

import android.util.Log;

import com.getcapacitor.JSArray;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Pay API's JSON requests (API version 2.0), built from the caller's arguments. Each
 * returns null when no request can be built from them.
 */
public class GooglePay {
  private static final String TAG = "GooglePay";

  private static JSONObject getBaseRequest() throws JSONException {
    return new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0);
  }

  public static JSONObject getIsReadyToPayRequest(JSArray allowedPaymentMethods) {
    if (allowedPaymentMethods == null) {
      return null;
    }
    try {
      return getBaseRequest().put("allowedPaymentMethods", new JSONArray(allowedPaymentMethods.toString()));
    } catch (JSONException e) {
      Log.e(TAG, "isReadyToPay request", e);
      return null;
    }
  }

  /**
   * The card methods are tokenized by the gateway for the merchant; the total is charged as the
   * final price in the given currency.
   */
  public static JSONObject getPaymentDataRequest(String gateway, String merchantId, Double total, String currency, JSArray allowedPaymentMethods) {
    if (allowedPaymentMethods == null || total == null) {
      return null;
    }
    try {
      JSONObject tokenizationSpecification = new JSONObject()
        .put("type", "PAYMENT_GATEWAY")
        .put("parameters", new JSONObject().put("gateway", gateway).put("gatewayMerchantId", merchantId));
      JSONArray methods = new JSONArray(allowedPaymentMethods.toString());
      for (int i = 0; i < methods.length(); i++) {
        methods.getJSONObject(i).put("tokenizationSpecification", tokenizationSpecification);
      }
      JSONObject transactionInfo = new JSONObject()
        .put("totalPrice", BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP).toPlainString())
        .put("totalPriceStatus", "FINAL")
        .put("currencyCode", currency);
      return getBaseRequest().put("allowedPaymentMethods", methods).put("transactionInfo", transactionInfo);
    } catch (JSONException e) {
      Log.e(TAG, "paymentData request", e);
      return null;
    }
  }
}
