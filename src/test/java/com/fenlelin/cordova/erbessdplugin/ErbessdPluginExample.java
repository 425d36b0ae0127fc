/*
 * Drives ErbessdPlugin the way a Cordova host would. load wires the plugin to a Robolectric
 * activity and a page. attachIntent builds the USB attach intent that the system would deliver.
 * pass lets the plugin's worker thread and the main looper catch up. The run test calls each
 * action in turn, and ErbessdPluginTest reuses load, attachIntent and pass.
 */
package com.fenlelin.cordova.erbessdplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: plays the Cordova host under Robolectric and prints each result as "callbackId status message". */
@RunWith(RobolectricTestRunner.class)
public class ErbessdPluginExample {

  /**
   * Both getActivity and getContext return the same activity, the one the test later broadcasts
   * the detach through.
   */
  static ErbessdPlugin load(Activity activity, CordovaWebView webView) {
    ErbessdPlugin plugin = new ErbessdPlugin();
    plugin.initialize(new CordovaInterface() {
      @Override
      public Activity getActivity() {
        return activity;
      }

      @Override
      public Context getContext() {
        return activity;
      }
    }, webView);
    return plugin;
  }

  static Intent attachIntent(String productName) {
    // Builds three interfaces, each with one isochronous IN endpoint. USB_DIR_IN (0x80) or'd with
    // i + 1 gives addresses 0x81, 0x82 and 0x83. Each endpoint's max packet size is 400 bytes, the
    // packet size the tests name for devices other than the ei-wiser.
    UsbInterface[] interfaces = new UsbInterface[3];
    for (int i = 0; i < interfaces.length; i++) {
      interfaces[i] = new UsbInterface(i, 0, "interface " + i, UsbConstants.USB_CLASS_AUDIO, 0, 0);
      interfaces[i].setEndpoints(new UsbEndpoint[] {
          new UsbEndpoint(UsbConstants.USB_DIR_IN | (i + 1), UsbConstants.USB_ENDPOINT_XFER_ISOC, 400, 1)});
    }
    UsbConfiguration configuration = new UsbConfiguration(1, "sensor", 0, 50);
    configuration.setInterfaces(interfaces);
    // The product name is the only field a caller varies, and the tests pick the channel count by
    // it: "EI-Wiser" streams two channels and "gx-400" streams four.
    UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "sensor maker",
        productName, "1.0", new UsbConfiguration[] {configuration}, "1", false, true, false, false, false)
        .build(new IUsbSerialReader.Default());
    // The device rides as EXTRA_DEVICE on an attach intent, which the callers hand to onNewIntent
    // directly instead of broadcasting it.
    return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
  }

  /** Lets the worker run for a while, then hands what it posted to the main looper on. */
  static void pass(int millis) throws InterruptedException {
    Thread.sleep(millis);
    // idle runs the tasks queued on Robolectric's main looper; without it, results the worker
    // posts there never reach the page.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // PluginResult's message is JSON text, so a string result prints with its quotes.
    CordovaWebView page = (result, callbackId) ->
        System.out.println(callbackId + " " + result.getStatus() + " " + result.getMessage());
    ErbessdPlugin plugin = load(activity, page);

    // initialize keeps its callback as the listener, which answers again on attach and detach, as
    // listenerHearsAttachAndDetach checks.
    plugin.execute("initialize", new JSONArray(), new CallbackContext("listener", page));
    plugin.execute("getDeviceModelInfo", new JSONArray(), new CallbackContext("modelInfo", page));
    plugin.execute("checkIfDeviceConnected", new JSONArray(), new CallbackContext("connected", page));
    // Set the system property device to try another product name; the default streams as the
    // two-channel ei-wiser.
    plugin.onNewIntent(attachIntent(System.getProperty("device", "ei-wiser")));

    // start answers NO_RESULT first and then one OK result per batch on the same callback; the
    // three 20 ms passes give the worker time to send some.
    plugin.execute("start", new JSONArray(), new CallbackContext("samples", page));
    for (int i = 0; i < 3; i++) {
      pass(20);
    }
    plugin.execute("stop", new JSONArray(), new CallbackContext("stop", page));
    // The 100 ms gives the worker time to see the stop and end before the detach below.
    pass(100);

    // Unlike the attach, the detach goes out as a broadcast; pass(0) only runs what was posted to
    // the main looper.
    activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    pass(0);
  }
}
