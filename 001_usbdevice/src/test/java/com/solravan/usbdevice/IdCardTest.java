package com.solravan.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solravan.usbdevice.stubs.CardReader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdCardTest {

	private static void put(byte[] text, int from, int to, String value) {
		// Pads the value with spaces to (to-from+1)/2 characters, so its UTF-16LE bytes fill the
		// range exactly; for 0..29 that is 15 characters, or 30 bytes.
		byte[] bytes = String.format("%-" + (to - from + 1) / 2 + "s", value).getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(bytes, 0, text, from, to - from + 1);
	}

	private static String unicode(byte[] field) {
		// UTF_16 reads the FF FE mark as little-endian, which is why the mark itself is checked
		// separately; NUL padding and spaces are dropped.
		return new String(field, StandardCharsets.UTF_16).replace("\0", "").trim();
	}

	@Test
	public void readsTheTextFieldsAndThePhotoOtherForAnUnlistedNationAndMinus2WithNoCard() throws Exception {
		byte[] text = new byte[256];
		put(text, 0, 29, "张三");
		put(text, 30, 31, "1");
		put(text, 32, 35, "01");
		put(text, 36, 51, "19900101");
		put(text, 52, 121, "北京市东城区正义路1号");
		put(text, 122, 157, "11010119900101123X");
		put(text, 158, 187, "北京市公安局东城分局");
		put(text, 188, 203, "20200101");
		put(text, 204, 219, "20400101");
		byte[] photo = new byte[1024];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) (i * 5);
		}
		CardReader reader = Readers.attach(true);
		reader.putIdCard(text, photo);
		HdosUsbDeviceLib lib = Readers.open();

		byte[] bmp = new byte[38610];
		byte[] name = new byte[32], sex = new byte[8], nation = new byte[16], birth = new byte[18], address = new byte[72];
		byte[] id = new byte[38], office = new byte[32], from = new byte[18], to = new byte[18];
		assertEquals(0, lib.PICC_Reader_ReadIDMsg(bmp, name, sex, nation, birth, address, id, office, from, to, new byte[64], "pk"));
		assertEquals((byte) 0xFF, name[0]);
		assertEquals((byte) 0xFE, name[1]);
		assertEquals("张三", unicode(name));
		assertEquals("男", unicode(sex));
		assertEquals("汉", unicode(nation));
		assertEquals("19900101", unicode(birth));
		assertEquals("北京市东城区正义路1号", unicode(address));
		assertEquals("11010119900101123X", unicode(id));
		assertEquals("北京市公安局东城分局", unicode(office));
		assertEquals("20200101", unicode(from));
		assertEquals("20400101", unicode(to));

		// rows of 102 grey pixels, one per photo byte in turn, come out bottom row first
		byte[] expected = new byte[102 * 126 * 3];
		for (int row = 0; row < 126; row++) {
			for (int col = 0; col < 306; col++) {
				// Each pixel's three bytes repeat one photo byte, and the photo wraps every 1024
				// pixels. For example, output row 0, column 0 is pixel 125*102 = 12750, so it
				// holds photo[12750 % 1024] = photo[462].
				expected[row * 306 + col] = photo[((125 - row) * 306 + col) / 3 % 1024];
			}
		}
		assertArrayEquals(expected, Arrays.copyOf(bmp, expected.length));

		// Only the nation code changes. putIdCard must be called again because it copies the text
		// into a new array.
		put(text, 32, 35, "97");
		reader.putIdCard(text, photo);
		assertEquals(0, lib.PICC_Reader_ReadIDMsg(bmp, name, sex, nation, birth, address, id, office, from, to, new byte[64], "pk"));
		assertEquals("其他", unicode(nation));

		reader.idCard = null;
		assertEquals(-2, lib.PICC_Reader_ReadIDMsg(bmp, name, sex, nation, birth, address, id, office, from, to, new byte[64], "pk"));
	}
}
