/*
 * Builds a contact social-security card from an application name and records in files EF05 and
 * EF06. It checks the map that readSocialSecurityCard returns, where every value is a string.
 */
package com.solravan.usbdevice;

import static org.junit.Assert.assertEquals;

import com.solravan.usbdevice.stubs.CardReader;
import com.solravan.usbdevice.stubs.CpuCard;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialSecurityCardTest {

	private static final byte[] APPLICATION = { 0x73, 0x78, 0x31, 0x2E, 0x73, 0x68, 0x2E, (byte) 0xC9, (byte) 0xE7, (byte) 0xBB, (byte) 0xE1,
			(byte) 0xB1, (byte) 0xA3, (byte) 0xD5, (byte) 0xCF };

	private static byte[] field(int tag, byte[] value) {
		// Tag, then a one-byte length, then the value, so a value can be at most 255 bytes.
		byte[] record = new byte[2 + value.length];
		record[0] = (byte) tag;
		record[1] = (byte) value.length;
		System.arraycopy(value, 0, record, 2, value.length);
		return record;
	}

	@Test
	public void readsTheCardHoldersDataAndMinus1WithNoCard() {
		CardReader reader = Readers.attach(true);
		// The name is GBK padded with zeros to 30 bytes, and the padding must not reach the
		// result. Sex code 2, nation byte 0x05 and the BCD birth date 19 90 01 23 are expected
		// back below as words and as 1990年01月23日.
		reader.contact = new CpuCard(new byte[0], new byte[] { 0x3B, 0x02, 0x14, 0x50 }).application(APPLICATION)
				.record(0xEF05, 5, 7, field(0x07, "D15678329".getBytes()))
				.record(0xEF06, 6, 8, field(0x08, "11010119900101123X".getBytes()))
				.record(0xEF06, 6, 9, field(0x09, Arrays.copyOf("张三".getBytes(Charset.forName("GBK")), 30)))
				.record(0xEF06, 6, 10, field(0x0A, "2".getBytes()))
				.record(0xEF06, 6, 11, field(0x0B, new byte[] { 0x05 }))
				.record(0xEF06, 6, 13, field(0x0D, new byte[] { 0x19, (byte) 0x90, 0x01, 0x23 }));
		HdosUsbDeviceLib lib = Readers.open();

		Map<?, ?> card = lib.readSocialSecurityCard();
		assertEquals("0", card.get("result"));
		assertEquals("D15678329", card.get("cardNo"));
		assertEquals("11010119900101123X", card.get("SocialSecurityCardNo"));
		assertEquals("张三", card.get("cardName"));
		assertEquals("女", card.get("cardSex"));
		assertEquals("维吾尔", card.get("nation"));
		assertEquals("1990年01月23日", card.get("birthday"));

		reader.contact = null;
		// With the card removed, result is -1.
		assertEquals("-1", lib.readSocialSecurityCard().get("result"));
	}
}
