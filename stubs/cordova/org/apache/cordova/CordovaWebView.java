// Stand-in for the Cordova host's web view: where plug-in results go to the page; the host implements it.
package org.apache.cordova;

public interface CordovaWebView {
  void sendPluginResult(PluginResult result, String callbackId);
}
