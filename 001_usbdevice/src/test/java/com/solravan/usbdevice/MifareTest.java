package com.solravan.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solravan.usbdevice.stubs.CardReader;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MifareTest {

	private static final byte[] UID = { 0x11, 0x22, 0x33, 0x44 };
	private static final byte[] KEY0 = { 0, 0, 0, 0, 0, 0 };
	private static final byte[] KEY1 = { (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5 };

	@Test
	public void requestM1GivesTheCardNumberAndMinus2WithNoCard() {
		CardReader reader = Readers.attach(true);
		reader.mifare = new CardReader.MifareCard(UID, KEY0);
		HdosUsbDeviceLib lib = Readers.open();
		byte[] response = new byte[16];
		assertEquals(0, lib.requestM1(response));
		// The first byte is the UID length, and the UID follows from [1].
		assertEquals(4, response[0]);
		assertArrayEquals(UID, Arrays.copyOfRange(response, 1, 5));
		reader.mifare = null;
		assertEquals(-2, lib.requestM1(response));
	}

	@Test
	public void aWrittenBlockReadsBackWithTheSectorKeyAndAWrongKeyFails() {
		CardReader reader = Readers.attach(true);
		reader.mifare = new CardReader.MifareCard(UID, KEY0, KEY1);
		HdosUsbDeviceLib lib = Readers.open();
		byte[] data = "sixteen bytes!!!".getBytes();
		// Block 5 lies in sector 5/4 = 1, so KEY1, the card's second key, is the one that
		// authenticates it.
		assertEquals(0, lib.writeMifareCard((byte) 0x60, (byte) 5, (byte) 1, KEY1, data));
		byte[] read = new byte[16];
		assertEquals(0, lib.readMifareCard((byte) 0x60, (byte) 5, (byte) 1, KEY1, read));
		assertArrayEquals(data, read);
		// KEY0 belongs to sector 0, so authentication fails and -2 comes back.
		assertEquals(-2, lib.readMifareCard((byte) 0x60, (byte) 5, (byte) 1, KEY0, read));
		// Block 8 would be in sector 2, which is past this card's two sectors and outside the
		// authenticated sector 1; the failure here is -3, not -2.
		assertEquals(-3, lib.readMifareCard((byte) 0x60, (byte) 8, (byte) 1, KEY1, read));
	}
}
