// Stand-in for Cordova's callback of one call from the page. A result that doesn't keep the callback
// finishes it; later results are dropped.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
  private final String callbackId;
  private final CordovaWebView webView;
  private boolean finished;

  public CallbackContext(String callbackId, CordovaWebView webView) {
    this.callbackId = callbackId;
    this.webView = webView;
  }

  public synchronized void sendPluginResult(PluginResult pluginResult) {
    if (finished) {
      return;
    }
    finished = !pluginResult.getKeepCallback();
    webView.sendPluginResult(pluginResult, callbackId);
  }

  public void success(String message) {
    sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
  }

  public void success(JSONObject message) {
    sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
  }

  public void error(String message) {
    sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
  }
}
