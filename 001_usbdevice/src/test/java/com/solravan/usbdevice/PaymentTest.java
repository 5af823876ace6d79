package com.solravan.usbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravan.usbdevice.stubs.CardReader;
import com.solravan.usbdevice.stubs.CpuCard;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// Two hex digits per byte; an odd last digit is ignored because the length is halved
			// first.
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static final String TRACK2 = "6222020200112233445D49121200000000000F";
	private static final String LOG = "9A032612169F02060000000123005F2A020156";

	private static HdosUsbDeviceLib libWithBankCard() {
		CardReader reader = Readers.attach(true);
		// Tags 57 (track-2 data), 5F24 (expiry date) and 5A (card number) sit inside a 70
		// template. The number's trailing F pads it to whole bytes and is dropped in ICCardNumber.
		byte[] record = CpuCard.tlv(0x70, CpuCard.tlv(0x57, bytes(TRACK2)), CpuCard.tlv(0x5F24, bytes("491231")),
				CpuCard.tlv(0x5A, bytes("6222020200112233445F")));
		reader.contact = new CpuCard(new byte[0], bytes("3B021450")).record(0x0101, 1, 1, record).record(0x010B, 11, 1, bytes(LOG));
		return Readers.open();
	}

	@Test
	public void paymentInterfaceGivesTheCardDataAndField55AndMinus1WithNoCard() {
		HdosUsbDeviceLib lib = libWithBankCard();
		JniReturnData data = lib.paymentInterface(0);
		assertEquals(0, data.result);
		assertEquals(TRACK2, data.secondTrackinformation);
		assertEquals("491231", data.effectiveDate);
		assertEquals("6222020200112233445", data.ICCardNumber);
		// Field 55 is template 77 of 0x14 = 20 bytes. That is 9F27 01 80 (4 bytes), 9F36 02 0001
		// (5 bytes) and 9F26 08 with an 8-byte cryptogram (11 bytes). The cryptogram varies, so
		// only its form is checked.
		assertTrue(data.pchD55, data.pchD55.matches("77149F2701809F360200019F2608[0-9A-F]{16}"));

		// A fresh reader with no card replaces the one holding the bank card.
		Readers.attach(true);
		assertEquals(-1, Readers.open().paymentInterface(0).result);
	}

	@Test
	public void getTxDetailReadsTheTransactionLog() {
		JniReturnData data = libWithBankCard().getTxDetail(new JniReturnData(), 0);
		assertEquals(0, data.result);
		assertEquals(LOG, data.receveData);
		assertEquals(LOG.length(), data.receveDataLen);
	}

	@Test
	public void hdPrintfLogsEachLaterNativeCall() throws Exception {
		HdosUsbDeviceLib lib = libWithBankCard();
		File log = folder.newFile("native.log");
		assertEquals(0, lib.hdPrintf(log.getPath()));
		lib.paymentInterface(0);
		// One line per call, giving the name and then the result, in call order.
		assertEquals(Arrays.asList("getICCardInfo 0", "genARQC 0"), Files.readAllLines(log.toPath()));
		assertEquals(-1, lib.hdPrintf(new File(folder.getRoot(), "no/such/folder/log").getPath()));
	}
}
