/*
 * Stand-in for libusb and the USB sensor behind it, built as the library "usb1.0" with only the calls that
 * unrooted_android.c makes. The sensor can't be had here: the device is the file that the environment
 * variable USB_DEVICE_STREAM names, raw interleaved little-endian 16-bit samples as the sensor sends them.
 * While interface 2 is at alternate setting 1, each isochronous packet gets up to its length of the file's
 * next bytes, about one packet a millisecond, the file starting over at its end; otherwise packets are empty.
 */
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>
#include <libusb-1.0/libusb.h>

struct libusb_context {
  struct libusb_transfer *pending;
};

struct libusb_device_handle {
  libusb_context *ctx;
  int fd;
  int streaming;
};

int LIBUSB_CALL libusb_set_option(libusb_context *ctx, enum libusb_option option, ...) {
  return LIBUSB_SUCCESS;
}

int LIBUSB_CALL libusb_init(libusb_context **ctx) {
  *ctx = calloc(1, sizeof(libusb_context));
  return LIBUSB_SUCCESS;
}

void LIBUSB_CALL libusb_exit(libusb_context *ctx) {
  free(ctx);
}

int LIBUSB_CALL libusb_wrap_sys_device(libusb_context *ctx, intptr_t sys_dev, libusb_device_handle **dev_handle) {
  const char *path = getenv("USB_DEVICE_STREAM");
  int fd = path ? open(path, O_RDONLY) : -1;
  if (fd < 0) {
    return LIBUSB_ERROR_NO_DEVICE;
  }
  *dev_handle = calloc(1, sizeof(libusb_device_handle));
  (*dev_handle)->ctx = ctx;
  (*dev_handle)->fd = fd;
  return LIBUSB_SUCCESS;
}

void LIBUSB_CALL libusb_close(libusb_device_handle *dev_handle) {
  close(dev_handle->fd);
  free(dev_handle);
}

int LIBUSB_CALL libusb_set_interface_alt_setting(libusb_device_handle *dev_handle, int interface_number,
                                                 int alternate_setting) {
  if (interface_number == 2) {
    dev_handle->streaming = alternate_setting == 1;
  }
  return LIBUSB_SUCCESS;
}

struct libusb_transfer *LIBUSB_CALL libusb_alloc_transfer(int iso_packets) {
  return calloc(1, sizeof(struct libusb_transfer) + iso_packets * sizeof(struct libusb_iso_packet_descriptor));
}

void LIBUSB_CALL libusb_free_transfer(struct libusb_transfer *transfer) {
  if (transfer->flags & LIBUSB_TRANSFER_FREE_BUFFER) {
    free(transfer->buffer);
  }
  free(transfer);
}

int LIBUSB_CALL libusb_submit_transfer(struct libusb_transfer *transfer) {
  libusb_context *ctx = transfer->dev_handle->ctx;
  if (ctx->pending) {
    return LIBUSB_ERROR_BUSY;
  }
  ctx->pending = transfer;
  return LIBUSB_SUCCESS;
}

static int nextBytes(int fd, unsigned char *packet, int length) {
  int n = read(fd, packet, length);
  if (n == 0 && lseek(fd, 0, SEEK_SET) == 0) {
    n = read(fd, packet, length);
  }
  return n < 0 ? 0 : n;
}

int LIBUSB_CALL libusb_handle_events_completed(libusb_context *ctx, int *completed) {
  struct libusb_transfer *transfer = ctx->pending;
  if (!transfer) {
    return LIBUSB_SUCCESS;
  }
  for (int i = 0; i < transfer->num_iso_packets; i++) {
    struct libusb_iso_packet_descriptor *packet = &transfer->iso_packet_desc[i];
    usleep(1000);
    packet->actual_length = transfer->dev_handle->streaming
        ? nextBytes(transfer->dev_handle->fd, libusb_get_iso_packet_buffer_simple(transfer, i), packet->length)
        : 0;
    packet->status = LIBUSB_TRANSFER_COMPLETED;
  }
  transfer->status = LIBUSB_TRANSFER_COMPLETED;
  ctx->pending = NULL;
  transfer->callback(transfer);
  return LIBUSB_SUCCESS;
}
