/*
 * Logs the given value at info level under the Echo tag and returns it unchanged.
 */
package com.elvovia.googlepay;

import android.util.Log;

public class GooglePayImplementation {

  public String echo(String value) {
    Log.i("Echo", value);
    return value;
  }
}
