package com.garbevia.bestring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.dorrolor.tools.devices.BounceDeviceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

///Test helper: USB readers attached through Robolectric's USB shadows. Robolectric's connection only sends
///on bulkTransfer and gives incoming data to a UsbRequest alone; with the BulkIn shadow
///(@Config(shadows = UsbReaders.BulkIn.class)), data written with writeIncomingData while no UsbRequest waits
///is what the next bulkTransfer on an IN endpoint reads, as a MagTek swiper's connection gives a swipe.
public final class UsbReaders {

	/**
	 * Set by the last IN bulkTransfer; swipe takes and clears it. Volatile: the reader's thread
	 * sets it while the test thread polls.
	 */
	private static volatile BulkIn sLastReader;

	/**
	 * Set by the last OUT transfer; presentCard answers through it and never clears it.
	 */
	private static volatile BulkIn sLastSender;

	///The screens created since a reader was attached, whose readers stopReaders() stops.
	private static final List<Activity> SCREENS = new CopyOnWriteArrayList<Activity>();

	/**
	 * Compared with the current application so callbacks are registered once per application.
	 */
	private static Application sWatched;

	private UsbReaders() {
	}

	@Implements(UsbDeviceConnection.class)
	public static class BulkIn extends ShadowUsbDeviceConnection {

		private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
				sLastSender = this;
				return super.bulkTransfer(endpoint, buffer, length, timeout);
			}
			sLastReader = this;
			try {
				// Waits at most the timeout, 0 not at all; nothing queued or an interrupt returns
				// -1.
				byte[] data = incoming.poll(timeout, TimeUnit.MILLISECONDS);
				if (data == null) {
					return -1;
				}
				// Excess is dropped: 100 queued bytes into a 64-byte read return 64, losing 36.
				int count = Math.min(length, data.length);
				System.arraycopy(data, 0, buffer, 0, count);
				return count;
			} catch (InterruptedException e) {
				return -1;
			}
		}

		@Override
		public void writeIncomingData(byte[] data) {
			// Data is queued only when Robolectric's delivery throws IllegalStateException.
			try {
				super.writeIncomingData(data);
			} catch (IllegalStateException noUsbRequest) {
				incoming.add(data);
			}
		}
	}

	///Attaches the MagTek swiper (vendor 2049, product 2) with permission granted.
	public static UsbDevice attachSwiper() {
		return attach(2049, 2, UsbConstants.USB_CLASS_HID);
	}

	///Hands one swipe's track data to the swiper that read last (after the previous swipe).
	public static void swipe(String tracks) throws Exception {
		AppFlow.waitFor(() -> sLastReader != null);
		BulkIn reader = sLastReader;
		// Cleared first, so the next swipe waits for a new read.
		sLastReader = null;
		reader.writeIncomingData(tracks.getBytes());
	}

	///Presents a wristband to the ACS reader: the CCID reply to its last command carries the UID, then 90 00.
	public static void presentCard(byte[] uid) throws Exception {
		AppFlow.waitFor(() -> sLastSender != null);
		// Header 10, UID, status 2: a 4-byte UID gives 16 bytes, byte 1 = 6. Byte 1 alone holds
		// the length, wrapping past 253 UID bytes.
		byte[] frame = new byte[10 + uid.length + 2];
		frame[0] = (byte) 0x80;
		frame[1] = (byte) (uid.length + 2);
		System.arraycopy(uid, 0, frame, 10, uid.length);
		frame[frame.length - 2] = (byte) 0x90;
		sLastSender.writeIncomingData(frame);
	}

	///Stops the readers of the screens created since a reader was attached, as their onPause would: Robolectric
	///leaves a screen running when its test ends, and a reader left reading holds a thread of the shared pool.
	public static void stopReaders() throws IllegalAccessException {
		for (Activity screen : SCREENS) {
			// Superclasses too, so a private field in a base screen is found.
			for (Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (field.getType() == BounceDeviceManager.class) {
						field.setAccessible(true);
						BounceDeviceManager devices = (BounceDeviceManager) field.get(screen);
						if (devices != null) {
							devices.stopCardReader();
							devices.stopRfidReader();
						}
					}
				}
			}
		}
		SCREENS.clear();
	}

	///Attaches a USB device whose interface 0 has a bulk-in (endpoint 0) and a bulk-out endpoint.
	public static UsbDevice attach(int vendorId, int productId, int interfaceClass) {
		// Cleared so swipe and presentCard wait for this device's connection.
		sLastReader = null;
		sLastSender = null;
		if (sWatched != AppFlow.app()) {
			sWatched = AppFlow.app();
			sWatched.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					SCREENS.add(activity);
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
				}

				@Override
				public void onActivityPaused(Activity activity) {
				}

				@Override
				public void onActivityStopped(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
				}
			});
		}
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", interfaceClass, 0, 0);
		// 0x81 is IN endpoint 1, 0x02 OUT endpoint 2; IN stays at index 0.
		usbInterface.setEndpoints(new android.os.Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
		configuration.setInterfaces(new android.os.Parcelable[] {usbInterface});
		// Name depends on productId alone: 2 gives /dev/bus/usb/001/002.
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
