// Stand-in for Cordova's result of a plug-in call; the message is the JSON text that the page gets.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
  public enum Status { NO_RESULT, OK, ERROR }

  private final Status status;
  private final String message;
  private boolean keepCallback;

  public PluginResult(Status status) {
    this.status = status;
    this.message = JSONObject.NULL.toString();
  }

  public PluginResult(Status status, String message) {
    this.status = status;
    this.message = JSONObject.quote(message);
  }

  public PluginResult(Status status, JSONArray message) {
    this.status = status;
    this.message = message.toString();
  }

  public PluginResult(Status status, JSONObject message) {
    this.status = status;
    this.message = message.toString();
  }

  public void setKeepCallback(boolean keepCallback) {
    this.keepCallback = keepCallback;
  }

  public boolean getKeepCallback() {
    return keepCallback;
  }

  /**
   * Returns the enum, so results print as "OK"; Cordova's getStatus returns an int instead.
   */
  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
