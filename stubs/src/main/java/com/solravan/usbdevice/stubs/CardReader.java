package com.solravan.usbdevice.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the USB HID card reader, a device that can't be had here. It takes the library's
 * out reports (joining the reports of a long frame), answers each command from the cards put into
 * it and from what the library sent, and hands the reply out report by report on the in
 * transfers. One reader is attached at a time; {@link ShadowReaderConnection} passes it the
 * transfers.
 */
public final class CardReader {

	/** Status byte of a reply: busy, or nothing yet. */
	public static final int BUSY = 0x16;
	/** Status byte of a failing reply. */
	public static final int FAIL = 0x01;
	private static final int REPORT = 32;

	static CardReader current;

	public final UsbDevice device;
	/** The connection that last claimed the reader's interface. */
	public ShadowReaderConnection connection;
	/** Every complete frame that reached the reader, as on the wire (head first). */
	public final List<byte[]> frames = new ArrayList<>();

	/** Cards in the field (contactless), in the contact slot (0x0C) and on the stripe. */
	public MifareCard mifare;
	public CpuCard cpuA;
	public byte[] typeB;
	public CpuCard contact;
	public byte[] idCard;
	private byte[] track;
	private int pollsBeforeSwipe;

	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
	private ByteArrayOutputStream partial;
	private int type;
	private byte[] loadedKey;
	private int authSector = -1;
	private boolean contactPowered;
	private boolean waitingForSwipe;
	private byte[] pendingApdu;
	private int moreTimeLeft;
	private int block;

	private CardReader(UsbDevice device) {
		this.device = device;
	}

	/**
	 * Builds a reader with one HID interface (class 3, subclass 0, protocol 0) and adds it to
	 * Robolectric's UsbManager, with or without permission.
	 */
	public static CardReader attach(Context context, int vendorId, int productId, boolean permission) {
		UsbInterface hid = new UsbInterface(0, 0, "HID", 3, 0, 0);
		hid.setEndpoints(new UsbEndpoint[0]);
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { hid });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "maker", "reader", "1.0",
				new UsbConfiguration[] { configuration }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		current = new CardReader(device);
		Shadows.shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permission);
		return current;
	}

	/** Plays the user granting the permission dialog: grants it and sends the broadcast. */
	public void grantPermission(Context context) {
		usbManager(context).grantPermission(device);
		Intent intent = new Intent("com.solravan.usbdevice.UsbDeviceLib.USB_PERMISSION");
		intent.putExtra(UsbManager.EXTRA_DEVICE, device);
		intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		context.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private static UsbManager usbManager(Context context) {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/** Puts a resident ID card in the field: 256 bytes of text and 1024 of photo data. */
	public void putIdCard(byte[] text, byte[] photo) {
		idCard = new byte[1280];
		System.arraycopy(text, 0, idCard, 0, 256);
		System.arraycopy(photo, 0, idCard, 256, 1024);
	}

	/** Swipes a magnetic track, before the library asks (0) or after that many of its polls. */
	public void swipe(byte[] track, int afterPolls) {
		this.track = track;
		this.pollsBeforeSwipe = afterPolls;
	}

	/** Whether a frame with this command reached the reader. */
	public boolean received(int command) {
		return indexOf(command, 0) >= 0;
	}

	/** The index in {@link #frames} of the first frame with this command from the given one on, or -1. */
	public int indexOf(int command, int from) {
		for (int i = from; i < frames.size(); i++) {
			if ((frames.get(i)[5] & 0xFF) == command) {
				return i;
			}
		}
		return -1;
	}

	int transfer(int requestType, byte[] buffer, int length) {
		if ((requestType & 0x80) == 0) {
			take(buffer, length);
			return length;
		}
		byte[] report = replies.poll();
		if (report == null && waitingForSwipe) {
			report = poll();
		}
		if (report == null) {
			return -1;
		}
		int n = Math.min(length, REPORT);
		System.arraycopy(report, 0, buffer, 0, n);
		return n;
	}

	private void take(byte[] report, int length) {
		if (partial == null) {
			partial = new ByteArrayOutputStream();
			partial.write(report, 0, length);
		} else {
			partial.write(report, 1, length - 1);
		}
		if ((report[0] & 0xFF) == 0x82) {
			return;
		}
		byte[] f = partial.toByteArray();
		partial = null;
		int count = (f[3] & 0xFF) | (f[4] & 0xFF) << 8;
		frames.add(Arrays.copyOf(f, 6 + count));
		replies.clear();
		command(f[5] & 0xFF, Arrays.copyOfRange(f, 6, 5 + count));
	}

	private void command(int command, byte[] p) {
		switch (command) {
		case 0xB2: // beep
			ok(true, null);
			break;
		case 0x4C: // load key: p[0] mode, p[1] sector, then the key
			loadedKey = Arrays.copyOfRange(p, 2, 8);
			ok(true, null);
			break;
		case 0x43: // select
		case 0x8A:
			ok(typeAUid() != null, null);
			break;
		case 0x87: // set type
			type = p[0];
			ok(true, null);
			break;
		case 0x41: // request
			ok(type == 0x41 && typeAUid() != null, null);
			break;
		case 0x42: // anticollision
			ok(type == 0x41 && typeAUid() != null, typeAUid());
			break;
		case 0x85: // power on type A
			block = 0;
			ok(type == 0x41 && cpuA != null, cpuA == null ? null : cpuA.atr);
			break;
		case 0x88: // power on type B
			ok(type == 0x42 && typeB != null, typeB);
			break;
		case 0x44: // authenticate
			authSector = mifare != null && (p[1] & 0xFF) < mifare.keys.length && Arrays.equals(mifare.keys[p[1] & 0xFF], loadedKey) ? p[1] & 0xFF : -1;
			ok(authSector >= 0, null);
			break;
		case 0x46: // read block
			ok(mayUse(p[0]), mayUse(p[0]) ? mifare.blocks[p[0] & 0xFF] : null);
			break;
		case 0x47: // write block
			if (mayUse(p[0])) {
				mifare.blocks[p[0] & 0xFF] = Arrays.copyOfRange(p, 1, 17);
			}
			ok(mayUse(p[0]), null);
			break;
		case 0x74: // contact power on
			contactPowered = contact != null && p[0] == 0x0C;
			ok(contactPowered, contactPowered ? contact.atr : null);
			break;
		case 0x72: // contact APDU: p[0] slot, p[1] 0, then the APDU; a PPS (PPSS 0xFF) is echoed
			if (!contactPowered || p[0] != 0x0C) {
				ok(false, null);
			} else {
				byte[] apdu = Arrays.copyOfRange(p, 2, p.length);
				lengthReply(apdu.length == 4 && apdu[0] == (byte) 0xFF ? apdu : contact.apdu(apdu));
			}
			break;
		case 0x73: // contact power off
			ok(contactPowered, null);
			contactPowered = false;
			break;
		case 0x86: // contactless APDU; p[1] with high nibble 0xF sends the more-time block back
			if (cpuA != null && (p[1] & 0xF0) != 0xF0) {
				pendingApdu = Arrays.copyOfRange(p, 2, p.length);
				moreTimeLeft = cpuA.moreTime;
			}
			answerContactless();
			break;
		case 0xB0: // ID card request and select
		case 0xB1:
			ok(idCard != null, null);
			break;
		case 0xB4: // ID card read
			if (idCard == null) {
				ok(false, null);
			} else {
				lengthReply(idCard);
			}
			break;
		case 0x30: // magnetic track: p[0] track, p[1] wait in seconds
			if (track != null && pollsBeforeSwipe == 0) {
				swiped();
			} else {
				waitingForSwipe = true;
				status(BUSY);
			}
			break;
		case 0xB3: // end of wait
			waitingForSwipe = false;
			ok(true, null);
			break;
		case 0x7A: // set ETU: no reply
			break;
		default:
			ok(false, null);
		}
	}

	private byte[] typeAUid() {
		return mifare != null ? mifare.uid : cpuA != null ? cpuA.uid : null;
	}

	private boolean mayUse(byte address) {
		return mifare != null && authSector >= 0 && (address & 0xFF) / 4 == authSector && (address & 0xFF) < mifare.blocks.length;
	}

	private void answerContactless() {
		if (pendingApdu == null || cpuA == null) {
			ok(false, null);
		} else if (moreTimeLeft > 0) {
			moreTimeLeft--;
			reply(new byte[] { 0, 0, 0, (byte) 0xF2, 0x01 }, new byte[0]);
		} else {
			byte[] answer = cpuA.apdu(pendingApdu);
			pendingApdu = null;
			block ^= 1;
			reply(new byte[] { (byte) answer.length, (byte) (answer.length >> 8), 0, (byte) (0x02 | block) }, answer);
		}
	}

	private byte[] poll() {
		if (track == null || pollsBeforeSwipe-- > 0) {
			status(BUSY);
		} else {
			swiped();
		}
		return replies.poll();
	}

	private void swiped() {
		waitingForSwipe = false;
		lengthReply(track);
		track = null;
	}

	/** A short reply: status, then [4] length and data from [5]; no data for a failing one. */
	private void ok(boolean ok, byte[] data) {
		if (!ok) {
			status(FAIL);
			return;
		}
		byte[] d = data == null ? new byte[0] : data;
		byte[] r = new byte[3 + d.length];
		r[0] = 0x02;
		r[2] = (byte) d.length;
		System.arraycopy(d, 0, r, 3, d.length);
		replies.add(report(0x02, r));
	}

	private void status(int status) {
		replies.add(report(0x02, new byte[] { 0x02, (byte) status }));
	}

	/** A reply whose data follows its two-byte length at [4..5]. */
	private void lengthReply(byte[] data) {
		reply(new byte[] { (byte) data.length, (byte) (data.length >> 8) }, data);
	}

	/**
	 * A reply of status 0 whose header (length, block bytes) stands after the status, with the data
	 * following it; a long one goes out over several reports, 31 data bytes in each after the first.
	 */
	private void reply(byte[] header, byte[] data) {
		byte[] body = new byte[2 + header.length + data.length];
		body[0] = 0x02;
		System.arraycopy(header, 0, body, 2, header.length);
		System.arraycopy(data, 0, body, 2 + header.length, data.length);
		for (int at = 0; at < body.length; at += REPORT - 1) {
			int end = Math.min(body.length, at + REPORT - 1);
			replies.add(report(end == body.length ? 0x02 : 0x82, Arrays.copyOfRange(body, at, end)));
		}
	}

	private static byte[] report(int head, byte[] body) {
		byte[] r = new byte[REPORT];
		r[0] = (byte) head;
		System.arraycopy(body, 0, r, 1, Math.min(body.length, REPORT - 1));
		return r;
	}

	/** A Mifare card: its UID, a key per sector (four 16-byte blocks each). */
	public static final class MifareCard {
		final byte[] uid;
		final byte[][] keys;
		final byte[][] blocks;

		public MifareCard(byte[] uid, byte[]... keys) {
			this.uid = uid;
			this.keys = keys;
			this.blocks = new byte[keys.length * 4][16];
		}

		public MifareCard block(int address, byte[] data) {
			blocks[address] = data;
			return this;
		}
	}
}
