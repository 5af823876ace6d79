package com.solravan.usbdevice.example;

import android.content.Context;

import com.solravan.usbdevice.HdosUsbDeviceLib;
import com.solravan.usbdevice.stubs.CardReader;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the library: it opens the reader, reads a Mifare card's number and one block and
 * a resident ID card's name and number, prints them and closes the reader. Robolectric stands in
 * for the phone here, and the reader stand-in (stubs/) for the reader with the two cards in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	private static final byte[] KEY = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	@Test
	public void readCards() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		putCardsOnTheReader(context);

		HdosUsbDeviceLib lib = new HdosUsbDeviceLib(context);
		if (!lib.openDevice()) {
			System.out.println("No reader, or the user is asked for permission");
			return;
		}
		byte[] uid = new byte[16];
		if (lib.requestM1(uid) == 0) {
			StringBuilder number = new StringBuilder();
			for (int i = 1; i <= uid[0]; i++) {
				number.append(String.format("%02X", uid[i]));
			}
			System.out.println("Mifare card number: " + number);
		}
		byte[] block = new byte[16];
		if (lib.readMifareCard((byte) 0x60, (byte) 4, (byte) 1, KEY, block) == 0) {
			System.out.println("Mifare block 4: " + new String(block, StandardCharsets.US_ASCII));
		}
		byte[] name = new byte[32], idNumber = new byte[38];
		if (lib.PICC_Reader_ReadIDMsg(new byte[38610], name, new byte[8], new byte[16], new byte[18], new byte[72], idNumber, new byte[32],
				new byte[18], new byte[18], new byte[64], context.getPackageName()) == 0) {
			System.out.println("ID card name: " + new String(name, StandardCharsets.UTF_16).trim());
			System.out.println("ID card number: " + new String(idNumber, StandardCharsets.UTF_16));
		}
		lib.closeDevice();
	}

	/** What the user does on a phone: plugs in the reader and puts the cards on it. */
	private static void putCardsOnTheReader(Context context) {
		CardReader reader = CardReader.attach(context, Integer.decode(System.getProperty("reader.vendor")), 0x90D5, true);
		reader.mifare = new CardReader.MifareCard(new byte[] { 0x3A, 0x5C, 0x71, 0x0E }, KEY, KEY).block(4, "MEMBER 000123   ".getBytes());
		String[] fields = { "李四", "2", "01", "19851203", "上海市黄浦区人民大道200号", "310101198512030021", "上海市公安局黄浦分局", "20150601", "20350601" };
		int[] widths = { 15, 1, 2, 8, 35, 18, 15, 8, 8 };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			text.append(String.format("%-" + widths[i] + "s", fields[i]));
		}
		reader.putIdCard(String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE), new byte[1024]);
	}
}
