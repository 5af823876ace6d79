package com.solravan.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solravan.usbdevice.stubs.CardReader;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagneticStripeTest {

	private static final byte[] TRACK = ";6222020200112233445=49121200000000000?".getBytes();

	@Test
	public void rcardReadsShortAndLongTracksSwipedBeforeOrWhileItPolls() throws Exception {
		CardReader reader = Readers.attach(true);
		HdosUsbDeviceLib lib = Readers.open();
		int[] length = new int[1];
		byte[] data = new byte[256];
		reader.swipe(TRACK, 0);
		assertEquals(0, lib.Rcard(2, 2, length, data));
		assertEquals(TRACK.length, length[0]);
		assertArrayEquals(TRACK, Arrays.copyOf(data, TRACK.length));

		byte[] later = "%B6222020200112233445^CARD/HOLDER^4912?".getBytes();
		// Three busy replies come before the track, so the library has to keep polling rather than
		// fail on the first one.
		reader.swipe(later, 3);
		assertEquals(0, lib.Rcard(2, 1, length, data));
		assertEquals(later.length, length[0]);
		assertArrayEquals(later, Arrays.copyOf(data, later.length));

		byte[] longTrack = new byte[130];
		for (int i = 0; i < longTrack.length; i++) {
			longTrack[i] = (byte) ('0' + i % 10);
		}
		// 130 bytes need several reports, whether the track is ready at once or only after two
		// busy polls.
		for (int polls : new int[] { 0, 2 }) {
			reader.swipe(longTrack, polls);
			assertEquals(0, lib.Rcard(2, 3, length, data));
			assertEquals(longTrack.length, length[0]);
			assertArrayEquals(longTrack, Arrays.copyOf(data, longTrack.length));
		}
		assertFalse(reader.received(0xB3));
	}

	@Test
	public void withNoSwipeTheWaitEndsWithEndOfWait() throws Exception {
		CardReader reader = Readers.attach(true);
		HdosUsbDeviceLib lib = Readers.open();
		assertNotEquals(0, lib.Rcard(1, 2, new int[1], new byte[128]));
		assertTrue(reader.received(0xB3));
	}
}
