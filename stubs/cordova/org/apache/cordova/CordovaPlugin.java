// Stand-in for the Cordova host's plug-in base class: only the members that ErbessdPlugin uses.
package org.apache.cordova;

import android.content.Intent;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
  public CordovaInterface cordova;
  public CordovaWebView webView;

  /**
   * Stores both, unlike Cordova's empty initialize.
   */
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    this.cordova = cordova;
    this.webView = webView;
  }

  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    return false;
  }

  public void onNewIntent(Intent intent) {
  }

  public void onDestroy() {
  }
}
