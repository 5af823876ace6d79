/*
 * Checks how raw bytes become ARGB ints: each three bytes make one pixel, with alpha forced to
 * 0xFF.
 */
package com.solravan.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConvertByteToColorTest {

	@Test
	public void threeBytesMakeOneOpaquePixelAndARemainderABlackOne() {
		HdosUsbDeviceLib lib = new HdosUsbDeviceLib(RuntimeEnvironment.getApplication());
		assertArrayEquals(new int[] { 0xFF12AB56 }, lib.convertByteToColor(new byte[] { 0x12, (byte) 0xAB, 0x56 }));
		// Four bytes give two pixels. 12 34 56 fill the first, the leftover 0x78 does not show,
		// and the second pixel is opaque black. No bytes at all give null rather than an empty
		// array.
		assertArrayEquals(new int[] { 0xFF123456, 0xFF000000 }, lib.convertByteToColor(new byte[] { 0x12, 0x34, 0x56, 0x78 }));
		assertNull(lib.convertByteToColor(new byte[0]));
	}
}
