package com.solravan.usbdevice;

import static org.junit.Assert.assertTrue;

import com.solravan.usbdevice.stubs.CardReader;

import org.robolectric.RuntimeEnvironment;

/** The reader of this part (its vendor id comes from the build) and a library opened on it. */
final class Readers {

	static final int VENDOR = Integer.decode(System.getProperty("reader.vendor"));
	static final int PRODUCT = 0x90D5;

	static CardReader attach(boolean permission) {
		return CardReader.attach(RuntimeEnvironment.getApplication(), VENDOR, PRODUCT, permission);
	}

	static HdosUsbDeviceLib open() {
		HdosUsbDeviceLib lib = new HdosUsbDeviceLib(RuntimeEnvironment.getApplication());
		assertTrue(lib.openDevice());
		return lib;
	}
}
