/*
 * Covers when the library opens the reader and what closing undoes. It opens on a matching vendor
 * and product with permission, stays shut without a matching device, and opens later once
 * permission is granted.
 */
package com.solravan.usbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.solravan.usbdevice.stubs.CardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class OpenCloseTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void opensTheReaderWhenPermissionIsHeldAndBeeps() {
		CardReader reader = Readers.attach(true);
		HdosUsbDeviceLib lib = Readers.open();
		assertTrue(lib.isOpen());
		assertTrue(reader.received(0xB2));
	}

	@Test
	public void withNoReaderOfThisPartNothingOpensAndCardCallsReturnMinus12() throws Exception {
		HdosUsbDeviceLib lib = new HdosUsbDeviceLib(app);
		assertFalse(lib.openDevice());
		// A reader whose vendor id differs from VENDOR is not opened, and card calls then return
		// -12.
		CardReader.attach(app, Readers.VENDOR ^ 0x0038, Readers.PRODUCT, true);
		assertFalse(lib.openDevice());
		assertFalse(lib.isOpen());
		assertEquals(-12, lib.PICC_Reader_Request());
		assertEquals(-12, lib.ICC_Reader_pre_PowerOn((byte) 0x01, new byte[64]));
		assertEquals(-12, lib.Rcard(1, 2, new int[1], new byte[64]));
	}

	@Test
	public void opensOnceTheUserGrantsPermission() {
		CardReader reader = Readers.attach(false);
		HdosUsbDeviceLib lib = new HdosUsbDeviceLib(app);
		// Without permission openDevice returns false. The permission broadcast alone then opens
		// the reader and sends the beep, with no second openDevice call.
		assertFalse(lib.openDevice());
		assertFalse(lib.isOpen());
		reader.grantPermission(app);
		assertTrue(lib.isOpen());
		assertTrue(reader.received(0xB2));
	}

	@Test
	public void closeClosesTheConnectionAndUnregistersTheReceiver() {
		CardReader reader = Readers.attach(true);
		reader.mifare = new CardReader.MifareCard(new byte[] { 1, 2, 3, 4 }, new byte[6]);
		HdosUsbDeviceLib lib = Readers.open();
		// The library listens for this action while open; closeDevice has to unregister it.
		Intent permission = new Intent("com.solravan.usbdevice.UsbDeviceLib.USB_PERMISSION");
		assertTrue(Shadows.shadowOf(app).hasReceiverForIntent(permission));
		lib.closeDevice();
		assertTrue(reader.connection.isClosed());
		assertFalse(Shadows.shadowOf(app).hasReceiverForIntent(permission));
		// After close, calls return -1 rather than the -12 of never having opened.
		assertEquals(-1, lib.PICC_Reader_SetTypeA());
	}
}
