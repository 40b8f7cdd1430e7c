// Stand-in for a USB device answering reads on its IN endpoint, such as the MagTek swiper that
// CardReaderPeripheral reads with bulkTransfer. Robolectric's ShadowUsbDeviceConnection only sends
// with bulkTransfer (the bytes go to its outgoing data and the full length is returned at once), and
// gives incoming data only to a UsbRequest. With this shadow (@Config(shadows = ...)), bytes given
// with shadowOf(connection).writeIncomingData while no UsbRequest is set up are what the next
// bulkTransfer on an IN endpoint reads; with none it waits for its timeout and returns -1, as a
// swiper does until a card is swiped.
package com.garbevia.bestring.host;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowBulkInConnection extends ShadowUsbDeviceConnection {

	private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();

	///A device with one interface whose endpoint 0 is an interrupt IN endpoint (address 0x81).
	public static UsbDevice device(String name, int vendorId, int productId) {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(
				new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
			return super.bulkTransfer(endpoint, buffer, length, timeout);
		}
		try {
			byte[] data = incoming.poll(timeout, TimeUnit.MILLISECONDS);
			if (data == null) {
				return -1;
			}
			int count = Math.min(length, data.length);
			System.arraycopy(data, 0, buffer, 0, count);
			return count;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	@Override
	public void writeIncomingData(byte[] data) {
		try {
			super.writeIncomingData(data);
		} catch (IllegalStateException noUsbRequest) {
			incoming.add(data);
		}
	}
}
