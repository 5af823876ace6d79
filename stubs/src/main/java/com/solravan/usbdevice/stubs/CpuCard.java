package com.solravan.usbdevice.stubs;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a CPU card put into the {@link CardReader} (contactless type A, or in the contact
 * slot): its UID, its power-on reply (ATS or ATR), applications and ISO 7816-4 record files. It
 * answers SELECT by name and by file id, READ RECORD and GENERATE AC.
 */
public final class CpuCard {

	final byte[] uid;
	final byte[] atr;
	/** How many "more time" blocks a contactless card sends before each answer. */
	public int moreTime;
	private final List<byte[]> applications = new ArrayList<>();
	private final Map<Integer, RecordFile> files = new TreeMap<>();
	private RecordFile current;
	private int transactionCounter;

	public CpuCard(byte[] uid, byte[] atr) {
		this.uid = uid;
		this.atr = atr;
	}

	public CpuCard application(byte[] name) {
		applications.add(name);
		return this;
	}

	/** Puts a record into the file with this id and short file id (0: reached by SELECT only). */
	public CpuCard record(int fileId, int sfi, int number, byte[] content) {
		files.computeIfAbsent(fileId, id -> new RecordFile(sfi)).records.put(number, content);
		return this;
	}

	byte[] apdu(byte[] c) {
		int ins = c[1] & 0xFF;
		int p1 = c[2] & 0xFF;
		int p2 = c[3] & 0xFF;
		if (ins == 0xA4 && p1 == 0x04) {
			byte[] name = Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF));
			for (byte[] application : applications) {
				if (Arrays.equals(application, name)) {
					return answer(tlv(0x6F, tlv(0x84, name)));
				}
			}
			return sw(0x6A82);
		}
		if (ins == 0xA4 && p1 == 0x02) {
			RecordFile file = files.get((c[5] & 0xFF) << 8 | c[6] & 0xFF);
			if (file == null) {
				return sw(0x6A82);
			}
			current = file;
			return sw(0x9000);
		}
		if (ins == 0xB2) {
			RecordFile file = current;
			if (p2 >> 3 != 0) {
				file = null;
				for (RecordFile f : files.values()) {
					file = f.sfi == p2 >> 3 ? f : file;
				}
			}
			if (file == null) {
				return sw(0x6A82);
			}
			byte[] record = file.records.get(p1);
			if (record == null) {
				return sw(0x6A83);
			}
			int le = c.length > 4 ? c[4] & 0xFF : 0;
			return answer(le == 0 || le > record.length ? record : Arrays.copyOf(record, le));
		}
		if ((c[0] & 0xFF) == 0x80 && ins == 0xAE) {
			transactionCounter++;
			byte[] counter = { (byte) (transactionCounter >> 8), (byte) transactionCounter };
			return answer(tlv(0x77, tlv(0x9F27, new byte[] { (byte) 0x80 }), tlv(0x9F36, counter), tlv(0x9F26, cryptogram(counter))));
		}
		return sw(0x6D00);
	}

	/** Eight bytes computed from all the card's records and the transaction counter. */
	private byte[] cryptogram(byte[] counter) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (RecordFile file : files.values()) {
				for (byte[] record : file.records.values()) {
					digest.update(record);
				}
			}
			return Arrays.copyOf(digest.digest(counter), 8);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A BER-TLV object (tags of one or two bytes, lengths under 128). */
	public static byte[] tlv(int tag, byte[]... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag);
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] v : values) {
			value.writeBytes(v);
		}
		out.write(value.size());
		out.writeBytes(value.toByteArray());
		return out.toByteArray();
	}

	private static byte[] answer(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static final class RecordFile {
		final int sfi;
		final Map<Integer, byte[]> records = new TreeMap<>();

		RecordFile(int sfi) {
			this.sfi = sfi;
		}
	}
}
