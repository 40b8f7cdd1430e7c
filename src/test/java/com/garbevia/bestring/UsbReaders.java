package com.garbevia.bestring;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

///Test helper: USB readers attached through Robolectric's USB shadows. Robolectric's connection only
///sends on bulkTransfer; the Swiper shadow (use @Config(shadows = UsbReaders.Swiper.class)) feeds the
///reads of a bulk-in endpoint from swipe(), as a MagTek swiper's connection would, and keeps the
///connection an ACS reader last sent a command on, for presentCard().
public final class UsbReaders {

	private static final BlockingQueue<byte[]> SWIPES = new LinkedBlockingQueue<>();

	private static volatile Swiper sLastSender;

	private UsbReaders() {
	}

	@Implements(UsbDeviceConnection.class)
	public static class Swiper extends ShadowUsbDeviceConnection {
		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
				sLastSender = this;
				return super.bulkTransfer(endpoint, buffer, length, timeout);
			}
			try {
				byte[] data = SWIPES.poll(timeout, TimeUnit.MILLISECONDS);
				if (data == null) {
					return -1;
				}
				System.arraycopy(data, 0, buffer, 0, Math.min(length, data.length));
				return Math.min(length, data.length);
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	///Attaches the MagTek swiper (vendor 2049, product 2) with permission granted.
	public static UsbDevice attachSwiper() {
		SWIPES.clear();
		return attach(2049, 2, 0x03);
	}

	///Hands the swiper's connection one swipe's track data.
	public static void swipe(String tracks) {
		SWIPES.add(tracks.getBytes());
	}

	///Presents a wristband to the ACS reader: its reply to the reader's last command carries the UID.
	public static void presentCard(byte[] uid) throws Exception {
		AppFlow.waitFor(() -> sLastSender != null);
		byte[] frame = new byte[10 + uid.length + 2];
		frame[0] = (byte) 0x80;
		frame[1] = (byte) (uid.length + 2);
		System.arraycopy(uid, 0, frame, 10, uid.length);
		frame[frame.length - 2] = (byte) 0x90;
		sLastSender.writeIncomingData(frame);
	}

	///Attaches a USB device whose interface 0 has a bulk-in and a bulk-out endpoint.
	public static UsbDevice attach(int vendorId, int productId, int interfaceClass) {
		sLastSender = null;
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", interfaceClass, 0, 0);
		usbInterface.setEndpoints(new android.os.Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new android.os.Parcelable[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, vendorId, productId, 0, 0, 0,
				"maker", "reader", "1.0", new UsbConfiguration[] {configuration}, "S" + vendorId, false, false, false,
				false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "S1";
					}
				});
		UsbManager usbManager = (UsbManager) AppFlow.app().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		return device;
	}
}
