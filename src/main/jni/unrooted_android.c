/*
 * Native side of ErbessdPlugin: streams the sensor's isochronous audio packets over libusb, on the file
 * descriptor of the connection that Java opened (an unrooted app can't scan the bus itself).
 */
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>
#include <libusb-1.0/libusb.h>

#define NUM_PACKETS 8
#define STREAM_INTERFACE 2

static libusb_context *ctx;
static libusb_device_handle *handle;
static struct libusb_transfer *transfer;
static int numOfChannel = 2, endpoint = 0x82, mtu = 192;
static int completed;

static void LIBUSB_CALL transferDone(struct libusb_transfer *done) {
  completed = 1;
}

JNIEXPORT jint JNICALL Java_com_fenlelin_cordova_erbessdplugin_ErbessdPlugin_initUSBDevice(
    JNIEnv *env, jobject plugin, jint fd, jint channels, jint endpointAddress, jint packetSize) {
  if (handle) {
    libusb_close(handle);
    handle = NULL;
  }
  if (ctx) {
    libusb_exit(ctx);
    ctx = NULL;
  }
  numOfChannel = channels;
  endpoint = endpointAddress;
  mtu = packetSize;
  libusb_set_option(NULL, LIBUSB_OPTION_NO_DEVICE_DISCOVERY);
  int r = libusb_init(&ctx);
  return r ? r : libusb_wrap_sys_device(ctx, (intptr_t) fd, &handle);
}

JNIEXPORT jint JNICALL Java_com_fenlelin_cordova_erbessdplugin_ErbessdPlugin_startAudio(JNIEnv *env, jobject plugin) {
  if (!handle) {
    return LIBUSB_ERROR_NO_DEVICE;
  }
  int r = libusb_set_interface_alt_setting(handle, STREAM_INTERFACE, 1);
  if (r) {
    return r;
  }
  transfer = libusb_alloc_transfer(NUM_PACKETS);
  libusb_fill_iso_transfer(transfer, handle, endpoint, malloc(NUM_PACKETS * mtu), NUM_PACKETS * mtu, NUM_PACKETS,
                           transferDone, NULL, 1000);
  libusb_set_iso_packet_lengths(transfer, mtu);
  transfer->flags = LIBUSB_TRANSFER_FREE_BUFFER;
  return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_fenlelin_cordova_erbessdplugin_ErbessdPlugin_usbLoop(JNIEnv *env, jobject plugin) {
  int frameSize = 2 * numOfChannel, frames = 0;
  jshort samples[numOfChannel][NUM_PACKETS * mtu / frameSize + 1];

  completed = 0;
  int r = transfer ? libusb_submit_transfer(transfer) : LIBUSB_ERROR_NO_DEVICE;
  while (r == 0 && !completed) {
    r = libusb_handle_events_completed(ctx, &completed);
  }
  if (r == 0 && transfer->status == LIBUSB_TRANSFER_COMPLETED) {
    for (int i = 0; i < NUM_PACKETS; i++) {
      unsigned char *packet = libusb_get_iso_packet_buffer_simple(transfer, i);
      for (int f = 0; f < (int) transfer->iso_packet_desc[i].actual_length / frameSize; f++, frames++) {
        for (int c = 0; c < numOfChannel; c++) {
          unsigned char *sample = packet + f * frameSize + 2 * c;
          samples[c][frames] = (jshort) (sample[0] | sample[1] << 8);
        }
      }
    }
  } else {
    usleep(NUM_PACKETS * 1000);
  }

  jobjectArray result = (*env)->NewObjectArray(env, numOfChannel, (*env)->FindClass(env, "[S"), NULL);
  for (int c = 0; c < numOfChannel; c++) {
    jshortArray channel = (*env)->NewShortArray(env, frames);
    (*env)->SetShortArrayRegion(env, channel, 0, frames, samples[c]);
    (*env)->SetObjectArrayElement(env, result, c, channel);
    (*env)->DeleteLocalRef(env, channel);
  }
  return result;
}

JNIEXPORT jint JNICALL Java_com_fenlelin_cordova_erbessdplugin_ErbessdPlugin_stopAudio(JNIEnv *env, jobject plugin) {
  if (transfer) {
    libusb_free_transfer(transfer);
    transfer = NULL;
  }
  return handle ? libusb_set_interface_alt_setting(handle, STREAM_INTERFACE, 0) : LIBUSB_ERROR_NO_DEVICE;
}
