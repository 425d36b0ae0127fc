/*
 * Checks ErbessdPlugin's actions against exact page output. Before each test, load writes 768
 * known little-endian 16-bit samples to the file named by USB_DEVICE_STREAM, and the stream
 * assertions expect these samples back. It also records every result in page, keyed by callback
 * id. stream runs start and stop and returns the batches. assertSamples then checks that the
 * batches are split into two channels for the ei-wiser and four for other products.
 */
package com.fenlelin.cordova.erbessdplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenlelin.cordova.erbessdplugin.ErbessdPluginExample.pass;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErbessdPluginTest {
  // 8 packets of the ei-wiser's MTU (192 bytes): one batch
  private static final short[] SAMPLES = new short[768];

  /**
   * Holds the results for each callback id, each as "STATUS message", in arrival order; the tests
   * compare whole lists.
   */
  private final Map<String, List<String>> page = new HashMap<>();
  private Activity activity;
  private ErbessdPlugin plugin;

  @Before
  public void load() throws Exception {
    // Little-endian shorts at two bytes each make 1536 bytes in all.
    ByteBuffer bytes = ByteBuffer.allocate(2 * SAMPLES.length).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < SAMPLES.length; i++) {
      // Values climb by 85 from -32000: i = 0 gives -32000, and i = 767 gives 33195, which the
      // short cast wraps to -32341.
      SAMPLES[i] = (short) (i * 85 - 32000);
      bytes.putShort(SAMPLES[i]);
    }
    // USB_DEVICE_STREAM must be set, or FileOutputStream gets a null name and throws, failing
    // every test.
    try (FileOutputStream stream = new FileOutputStream(System.getenv("USB_DEVICE_STREAM"))) {
      stream.write(bytes.array());
    }
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin = ErbessdPluginExample.load(activity, (result, callbackId) -> page
        .computeIfAbsent(callbackId, id -> new ArrayList<>()).add(result.getStatus() + " " + result.getMessage()));
  }

  private boolean call(String action, String callbackId) throws Exception {
    // Results go through the plugin's own webView and so land in page; returns execute's answer,
    // which is false for an unknown action.
    return plugin.execute(action, new JSONArray(), new CallbackContext(callbackId, plugin.webView));
  }

  /** Streams until two batches have reached the page, then stops and lets the worker end. */
  private List<String> stream() throws Exception {
    assertTrue(call("start", "samples"));
    // The list already exists here because start's NO_RESULT reached page synchronously; otherwise
    // results would be null.
    List<String> results = page.get("samples");
    // Waits up to 100 passes of 10 ms for NO_RESULT plus two batches.
    for (int i = 0; i < 100 && results.size() < 3; i++) {
      pass(10);
    }
    assertTrue(call("stop", "stop"));
    // Gives the worker 200 ms to stop; the stop callback must then hold exactly one OK "result".
    pass(200);
    assertEquals(List.of("OK \"result\""), page.get("stop"));
    assertEquals("NO_RESULT null", results.get(0));
    assertTrue(results.size() >= 3);
    // Drops the leading NO_RESULT, so only batches remain.
    return results.subList(1, results.size());
  }

  /** Each batch holds the test's samples, from their start and over again, split into the channels. */
  private static void assertSamples(List<String> batches, int channels) throws Exception {
    for (String result : batches) {
      // Strips the status to parse the JSON array of channels.
      JSONArray batch = new JSONArray(result.substring("OK ".length()));
      assertEquals(channels, batch.length());
      for (int c = 0; c < channels; c++) {
        JSONArray channel = batch.getJSONArray(c);
        // 8 packets: 8 * 192 bytes for the ei-wiser, the 1536 bytes twice in 400-byte packets for the rest
        assertEquals(384, channel.length());
        for (int frame = 0; frame < channel.length(); frame++) {
          // Frames are interleaved. With 2 channels, frame 5 of channel 1 is SAMPLES[11] and the
          // 768 values are used once. With 4 channels the index reaches 1535, and % wraps it into
          // a second pass over SAMPLES.
          assertEquals(SAMPLES[(channels * frame + c) % SAMPLES.length], channel.getInt(frame));
        }
      }
    }
  }

  @Test
  public void listenerHearsAttachAndDetach() throws Exception {
    assertTrue(call("initialize", "listener"));
    plugin.onNewIntent(ErbessdPluginExample.attachIntent("gx-400"));
    activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    pass(0);
    // initialize answers "none" at once, then the product name on attach and "none" again on
    // detach.
    assertEquals(List.of("OK \"none\"", "OK \"gx-400\"", "OK \"none\""), page.get("listener"));
  }

  @Test
  public void eiWiserInAnyCaseStreamsTwoChannels() throws Exception {
    // Mixed case still counts as the ei-wiser.
    plugin.onNewIntent(ErbessdPluginExample.attachIntent("EI-Wiser"));
    assertSamples(stream(), 2);
  }

  @Test
  public void otherDevicesStreamFourChannels() throws Exception {
    plugin.onNewIntent(ErbessdPluginExample.attachIntent("gx-400"));
    assertSamples(stream(), 4);
  }

  @Test
  public void stopRightAfterStartEndsTheStream() throws Exception {
    plugin.onNewIntent(ErbessdPluginExample.attachIntent("ei-wiser"));
    call("start", "samples");
    call("stop", "stop");
    pass(100);
    // Counts what arrived 100 ms after stop, then checks that nothing more arrives in the next 100
    // ms.
    int delivered = page.get("samples").size();
    pass(100);
    assertEquals(delivered, page.get("samples").size());
  }

  @Test
  public void checkIfDeviceConnectedAlwaysAnswersUsbDevice() throws Exception {
    assertTrue(call("checkIfDeviceConnected", "connected"));
    assertEquals(List.of("OK \"USB Device\""), page.get("connected"));
  }

  @Test
  public void getDeviceModelInfoAnswersTheBuild() throws Exception {
    assertTrue(call("getDeviceModelInfo", "modelInfo"));
    // On Android, hardwareIdentifier is empty and both iPhone flags are false; manufacturer and
    // model are whatever Robolectric's Build reports.
    assertEquals(List.of("OK {\"platform\":\"android\",\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"model\":\""
        + Build.MODEL + "\",\"hardwareIdentifier\":\"\",\"isIPhone\":false,\"isIPhone16OrNewer\":false}"),
        page.get("modelInfo"));
  }

  @Test
  public void unknownActionIsNotHandled() throws Exception {
    // false marks the action as unknown, and no result is sent on its callback.
    assertFalse(call("record", "record"));
    assertFalse(page.containsKey("record"));
  }
}
