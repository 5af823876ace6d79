package com.solravan.usbdevice.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB connection to the card reader, a device that can't be had here: a
 * Robolectric shadow (named under shadows= in robolectric.properties) that hands every control
 * transfer to the attached {@link CardReader}. After close() transfers fail, as on a closed
 * connection.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {

	private boolean closed;

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		if (CardReader.current != null) {
			CardReader.current.connection = this;
		}
		return !closed && super.claimInterface(intf, force);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		if (closed || CardReader.current == null) {
			return -1;
		}
		return CardReader.current.transfer(requestType, buffer, length);
	}

	@Implementation
	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
