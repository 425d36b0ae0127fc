/*
 * Bridges a web app to a USB audio device through native code. Cordova calls execute with an
 * action name. The "initialize" action keeps a callback that later receives the device's product
 * name, or "none", on each attach and detach. The "start" action runs a worker thread that pulls
 * sample blocks from the native layer and posts each one to the caller's callback on the main
 * thread, until "stop" sets a shared volatile flag. Attach intents open and claim the device and
 * hand its file descriptor to the native code, while detach events arrive through a receiver
 * registered in initialize and removed in onDestroy.
 */
package com.fenlelin.cordova.erbessdplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErbessdPlugin extends CordovaPlugin {
  /**
   * Callback kept from the "initialize" action; onNewIntent sends the product name to it on attach
   * and detach, and it stays null until that action runs.
   */
  CallbackContext callbackContextUSBAudioChanged;

  /**
   * Product name of the attached device, or "none" before any attach and after a detach; the
   * "initialize" action reports it at once.
   */
  String currentDeviceName = "none";
  /**
   * Read by the worker thread and written by execute; volatile makes a write from "stop" or
   * "start" visible to the loop at its next check.
   */
  volatile boolean stop = false;
  Thread worker;
  /**
   * Connection held between attaches; a new attach closes the previous one before opening the new
   * device.
   */
  UsbDeviceConnection conn;
  BroadcastReceiver usbReceiver;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    // Both libraries are loaded here, before any of the native methods declared at the end of the
    // class can be called.
    System.loadLibrary("usb1.0");
    System.loadLibrary("unrooted_android");

    // Forward device detach events to onNewIntent
    usbReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Only detach reaches this receiver, because the filter below lists just that action.
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
        {
          ErbessdPlugin.this.onNewIntent(intent);
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    cordova.getActivity().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
	if (action.equals("initialize")) {
	  // Keeping this callback lets later attach and detach reports reach the same caller;
	  // setKeepCallback stops Cordova from releasing it after this first result.
	  callbackContextUSBAudioChanged =  callbackContext;
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, currentDeviceName);
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);

	  return true;
    }
    if (action.equals("start")) {
      final Handler mainHandler = new Handler(cordova.getContext().getMainLooper());
      // A stream that is still running ends first, so only one thread reads the device.
      stop = true;
      // Joining waits for the old loop to see the flag, leave its loop and call stopAudio before
      // the flag is cleared for the new thread.
      if (worker != null) {
        try { worker.join(); } catch (InterruptedException e) { }
      }
      stop = false;
      worker = new Thread(new Runnable() {
        public void run() {
          startAudio();
          // Each pass takes one array of sample arrays from usbLoop, and the flag is checked only
          // between calls.
          while (!stop ) {
            final short[][] samples = usbLoop();
            {
              // Results are posted to the main looper so each callback is sent from the main
              // thread; keeping the callback lets the caller receive a stream of arrays rather
              // than a single one.
              mainHandler.post(new Runnable() {
                @Override
                public void run() {
                  PluginResult pluginResult = null;
                  try {
                    pluginResult = new PluginResult(PluginResult.Status.OK, new JSONArray(samples));
                    pluginResult.setKeepCallback(true);
                  } catch (Exception e) { }
                  callbackContext.sendPluginResult(pluginResult);
                }
              });
            }
          }
          // Runs after the loop exits, so each worker calls startAudio and stopAudio once.
          stopAudio();

        }
      });
      worker.start();
      // NO_RESULT with keepCallback leaves the JavaScript side waiting for the sample results that
      // the worker posts.
      PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);

      return true;
    }
    if (action.equals("stop")) {
      // Only sets the flag; the worker ends after its current usbLoop call returns, and success is
      // sent without waiting for it.
      stop = true;
      callbackContext.success("result");
      return true;
    }
    if (action.equals("checkIfDeviceConnected")) {
      this.checkIfDeviceConnected(callbackContext);
      return true;
    }
    if (action.equals("getDeviceModelInfo")) {
      this.getDeviceModelInfo(callbackContext);
      return true;
    }
    // Returning false makes Cordova report an unknown action to the caller.
    return false;

  }

  /*
   *  Handles USB device attach and detach intents
   */
  @Override
  public void onNewIntent(Intent data) {
    if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(data.getAction())) {
      if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(data.getAction())) {
        System.loadLibrary("usb1.0");
        System.loadLibrary("unrooted_android");

        UsbDevice device = data.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        UsbManager usbManager = (UsbManager) cordova.getContext().getSystemService(Context.USB_SERVICE);
        currentDeviceName = device.getProductName();

        // ask the system for permission to use this device
        PendingIntent mPermissionIntent;
        mPermissionIntent = PendingIntent
                .getBroadcast(cordova.getContext(), 0, new Intent("WiserVibe"), PendingIntent.FLAG_IMMUTABLE);
		usbManager.requestPermission(device, mPermissionIntent);

        if (conn != null) {
          conn.close();
        }
        // Closing first means only the most recently attached device keeps an open connection.
        conn = usbManager.openDevice(device);


        // print interfaces
        int intf = 0;
        int intf_cnt = device.getInterfaceCount();
        Log.v("WISERVIBEUSB", "Interface count=" + intf_cnt);
        // Logs every endpoint address of every interface; the loop changes no state.
        while (intf < intf_cnt) {
          UsbInterface usbif = device.getInterface(intf);
          int endpoint = 0;
          int end_cnt = usbif.getEndpointCount();
          Log.v("WISERVIBEUSB", "Interface  end point count=" + end_cnt);
          while (endpoint < end_cnt) {
            UsbEndpoint usb_ep = usbif.getEndpoint(endpoint);
            Log.v("WISERVIBEUSB", "endpoint addr =" + usb_ep.getAddress());
            endpoint++;
          }
          intf++;
        }

        // claim interface 2 for audio streaming
        UsbInterface usbif = device.getInterface(2);
        // Passing true asks the system to detach any kernel driver bound to the interface so this
        // connection can claim it.
        conn.claimInterface(usbif, true);   // force claim

        // and send this to the native code
        int fd = conn.getFileDescriptor();
        // Under the USB standard, addresses with the high bit set, such as 0x82 and 0x81, are IN
        // endpoints that carry data from device to host.
        int endpoint = 0x82;
        int mtu = 192;
        int numOfChannel = 2;

        // assuming there's no fragmentation, MTU should be (Sampling size(16) / 8) * numOfChannel * Samplerate / 1000

        if ( currentDeviceName != null && currentDeviceName.toLowerCase(Locale.ROOT).equals("ei-wiser")) {
          endpoint = 0x82;
          mtu = 192;
          numOfChannel = 2;
        } else {
          // gx-400 and any other device
          endpoint = 0x81;
          mtu = 400;
          numOfChannel = 4;
        }

        // Hands the descriptor of the connection opened above, along with the chosen channel
        // count, endpoint and packet size, to the native layer.
        initUSBDevice(fd, numOfChannel, endpoint, mtu);

        if ( callbackContextUSBAudioChanged != null ) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, currentDeviceName);
            pluginResult.setKeepCallback(true);
            callbackContextUSBAudioChanged.sendPluginResult(pluginResult);
        }
      }
    }
    else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(data.getAction()))
    {
      // Detach resets the name, so a later "initialize" reports "none".
      currentDeviceName = "none";
      if ( callbackContextUSBAudioChanged != null ) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, currentDeviceName);
        pluginResult.setKeepCallback(true);
        callbackContextUSBAudioChanged.sendPluginResult(pluginResult);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Pairs with the registration made in initialize.
    cordova.getActivity().unregisterReceiver(usbReceiver);
  }

  private void checkIfDeviceConnected(CallbackContext callbackContext) {
    // Always succeeds with the same text, without querying the USB manager.
    callbackContext.success("USB Device");
  }

  private void getDeviceModelInfo(CallbackContext callbackContext) {
    JSONObject info = new JSONObject();
    try {
      info.put("platform", "android");
      // Null Build fields become empty strings so the JSON always holds text; the hardware
      // identifier and both phone flags are fixed values on this platform.
      info.put("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
      info.put("model", Build.MODEL != null ? Build.MODEL : "");
      info.put("hardwareIdentifier", "");
      info.put("isIPhone", false);
      info.put("isIPhone16OrNewer", false);
      callbackContext.success(info);
    } catch (JSONException ex) {
      callbackContext.error("Unable to resolve device model info");
    }
  }

  /**
   * Implemented in the libraries loaded in initialize; each usbLoop result becomes one JSON array
   * sent by the worker.
   */
  public native int initUSBDevice(int fd, int numOfChannel, int endpoint, int mtu);
  public native short[][] usbLoop();
  public native int startAudio();
  public native int stopAudio();
}
