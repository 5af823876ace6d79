package com.solravan.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravan.usbdevice.stubs.CardReader;
import com.solravan.usbdevice.stubs.CpuCard;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuCardTest {

	/**
	 * READ RECORD of record 1 in SFI 1. P2 0x0C is the SFI shifted left by three with 4 added to
	 * mean "record number in P1", and Le 0 asks for the whole record.
	 */
	private static final byte[] READ_RECORD_1_SFI_1 = { 0x00, (byte) 0xB2, 0x01, 0x0C, 0x00 };

	private static byte[] record(int length) {
		byte[] record = new byte[length];
		for (int i = 0; i < length; i++) {
			// 7 is odd, so the values don't repeat within 256 bytes, and a copy shifted by any
			// offset fails to match.
			record[i] = (byte) (i * 7 + 1);
		}
		return record;
	}

	/** An APDU of 130 bytes, so that the frame's length byte is above 127. */
	private static byte[] longApdu() {
		byte[] apdu = record(130);
		// INS 0xDA and Lc 125 make an APDU whose 5-byte header plus 125 data bytes fills exactly
		// the 130 bytes.
		apdu[1] = (byte) 0xDA;
		apdu[4] = 125;
		return apdu;
	}

	private static byte[] lastApduSent(CardReader reader, int length) {
		// The APDU starts at [8] of the frame: head, length and command fill [0..5], and two
		// parameter bytes come before it.
		return Arrays.copyOfRange(reader.frames.get(reader.frames.size() - 1), 8, 8 + length);
	}

	@Test
	public void typeACardActivatesAndExchangesLongApdusAlsoAfterAskingForMoreTime() throws Exception {
		CardReader reader = Readers.attach(true);
		byte[] ats = { 0x05, 0x78, (byte) 0x80, 0x70, 0x02 };
		byte[] record = record(100);
		reader.cpuA = new CpuCard(new byte[] { 1, 2, 3, 4 }, ats).record(0x0001, 1, 1, record);
		HdosUsbDeviceLib lib = Readers.open();
		byte[] response = new byte[64];
		assertEquals(ats.length, lib.PICC_Reader_pre_PowerOn(response));
		assertArrayEquals(ats, Arrays.copyOf(response, ats.length));

		byte[] reply = new byte[300];
		// The count covers the record alone; the status word is still written after it, as
		// reply[100] shows below.
		assertEquals(100, lib.PICC_Reader_Application(5, READ_RECORD_1_SFI_1, reply));
		assertArrayEquals(record, Arrays.copyOf(reply, 100));
		byte[] apdu = longApdu();
		assertEquals(0, lib.PICC_Reader_Application(apdu.length, apdu, reply));
		assertArrayEquals(apdu, lastApduSent(reader, apdu.length));
		// The card now asks once for more time, so the library must send the more-time block back
		// before the reader answers, and the same record must still arrive.
		reader.cpuA.moreTime = 1;
		Arrays.fill(reply, (byte) 0);
		assertEquals(100, lib.PICC_Reader_Application(5, READ_RECORD_1_SFI_1, reply));
		assertArrayEquals(record, Arrays.copyOf(reply, 100));
		assertEquals((byte) 0x90, reply[100]);
	}

	@Test
	public void typeBCardPowersOn() {
		CardReader reader = Readers.attach(true);
		reader.typeB = new byte[] { 0x50, 0x12, 0x34, 0x56, 0x78, 0x00, 0x00, 0x00, 0x00, 0x00, 0x71, 0x71 };
		HdosUsbDeviceLib lib = Readers.open();
		assertEquals(0, lib.PICC_Reader_SetTypeB());
		byte[] response = new byte[64];
		assertEquals(reader.typeB.length, lib.PICC_Reader_PowerOnTypeB(response));
		assertArrayEquals(reader.typeB, Arrays.copyOf(response, reader.typeB.length));
	}

	@Test
	public void contactCardPowersOnWithPpsExchangesLongApdusAndPowersOff() {
		CardReader reader = Readers.attach(true);
		byte[] atr = { 0x3B, 0x13, 0x13, 0x41, 0x42, 0x43 };
		byte[] record = record(80);
		reader.contact = new CpuCard(new byte[0], atr).record(0x0001, 1, 1, record);
		HdosUsbDeviceLib lib = Readers.open();
		byte[] response = new byte[64];
		assertEquals(atr.length, lib.ICC_Reader_pre_PowerOn((byte) 0x01, response));
		assertArrayEquals(atr, Arrays.copyOf(response, atr.length));
		int pps = reader.indexOf(0x72, 0);
		// PPSS 0xFF, then PPS0 0x10 announcing PPS1, then PPS1 0x13 taken from the ATR's TA1, then
		// PCK 0xFC, which is the XOR of the other three.
		assertArrayEquals(new byte[] { (byte) 0xFF, 0x10, 0x13, (byte) 0xFC }, Arrays.copyOfRange(reader.frames.get(pps), 8, 12));
		// The ETU change must come after the PPS frame.
		assertTrue(reader.indexOf(0x7A, pps) > pps);

		byte[] reply = new byte[300];
		// The contact count, 82, includes the two status bytes after the 80-byte record, unlike
		// the contactless count above.
		assertEquals(82, lib.ICC_Reader_Application((byte) 0x01, 5, READ_RECORD_1_SFI_1, reply));
		assertArrayEquals(record, Arrays.copyOf(reply, 80));
		byte[] apdu = longApdu();
		assertEquals(2, lib.ICC_Reader_Application((byte) 0x01, apdu.length, apdu, reply));
		assertArrayEquals(apdu, lastApduSent(reader, apdu.length));
		assertEquals(0, lib.ICC_Reader_PowerOff(0x01));
		byte[] powerOff = reader.frames.get(reader.frames.size() - 1);
		byte checksum = 0;
		for (int i = 1; i < powerOff.length - 1; i++) {
			checksum ^= powerOff[i];
		}
		assertEquals("the checksum leaves out the head", checksum, powerOff[powerOff.length - 1]);

		reader.contact = null;
		assertEquals(-4, lib.ICC_Reader_pre_PowerOn((byte) 0x01, response));
	}
}
