/*
 * Drives a USB HID card reader through control transfers: contact cards by slot, contactless type
 * A and type B cards, key-protected block reads and writes, a fixed-layout identity record with
 * photo, and magnetic track reads. The constructor registers a permission receiver, and openDevice
 * must run next: it finds the device by vendor and product ID, picks its HID interface and claims
 * it, and most public commands then check isOpen before talking to the reader. Each command builds
 * a frame in a byte array, appends an XOR check byte, sends it with HidD_SetFeature and reads the
 * reply with HidD_GetFeature; both shift by one byte, so index 0 never goes on the wire. Replies
 * longer than one 32-byte report are put back together by the HDRead_* helpers, Rcard1,
 * ICC_PassCheck1 and PICC_Reader_ID_Read. Native methods supply the IC-card data parsed by
 * paymentInterface and unpack the photo, and closeDevice unregisters the receiver and closes the
 * connection.
 */
package com.solravan.usbdevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class HdosUsbDeviceLib {

	private UsbDevice myUsbDevice;
	private UsbDeviceConnection myDeviceConnection;
	private UsbInterface myInterface;
	private UsbManager myUsbManager;
	/**
	 * Scratch buffers used only by demoBeepOn: SendBuffer holds the 8-byte frame from deviceOnCmd
	 * and RecvBuffer takes the reply report.
	 */
	byte[] RecvBuffer = new byte[32];
	byte[] SendBuffer = new byte[32];
	/**
	 * One-element arrays; demoBeepOn stores the frame length returned by deviceOnCmd in
	 * SendLength[0].
	 */
	int[] SendLength = new int[1];
	int[] RecvLength = new int[1];
	public static final int IFD_OK = 0;
	private static final String TAG = "com.solravan.usbdevice." + HdosUsbDeviceLib.class.getSimpleName();
	private static final String ACTION_USB_PERMISSION = "com.solravan.usbdevice.UsbDeviceLib.USB_PERMISSION";
	/**
	 * Static, so the PendingIntent built by the most recent constructor is the one every instance
	 * passes to requestPermission.
	 */
	private static PendingIntent mPendingIntent;
	private Context MainActivityContext;
	/**
	 * openDevice accepts only a device whose vendor and product IDs equal both of these values.
	 */
	private static final int VendorID = 0x072F;
	private static final int ProductID = 0x90D5;
	/**
	 * Every request frame carries CardCommandT1 (0x02) at index 1 and CardCommandT3 (0x08) at
	 * index 2. The simple commands accept a reply only if bytes 1 and 2 both read 0x02, which is
	 * what the CardCommandT1/CardCommandT4 checks test.
	 */
	private static final byte CardCommandT1 = 0x02;
	private static final byte CardCommandT3 = 0x08;
	private static final byte CardCommandT4 = 0x02;
	private static final byte Reader_Application = 0x72;
	/**
	 * -126 is the signed form of 0x82. Placed at index 1, it marks a report that more reports of
	 * the same frame follow, both when HDRead_Write splits a request and when the readers rebuild
	 * a reply. The other negative byte constants are likewise values of 0x80 or above; for
	 * example, -121 is 0x87.
	 */
	private static final byte CPUOVERFLOWTITLE1 = -126;
	private static final int IFD_CheckSumError = -15;
	private static final byte Reader_SetType = -121;
	private static final byte Reader_SetTypeA = 0x41;
	private static final byte Reader_Request = 0x41;
	private static final byte Reader_anticoll = 0x42;
	private static final byte PowerOnTypeA = -123;
	private static final byte Reader_LoadKey = 0x4c;
	private static final byte Reader_Authentication = 0x44;
	private static final byte Reader_Authentication_Pass = 0x44;
	private static final byte Reader_Read = 0x46;

	private static final byte Reader_Write = 0x47;
	private static final byte Reader_SetTypeB = 0x42;
	private static final byte PowerOnTypeB = -120;
	private static final int IFD_ICC_NoExist = -2;
	private static final int IFD_ICC_NoResponse = -4;
	private static final byte ID_READ = -76;
	private static final byte Reader_Mag = 0x30;
	private static final byte GetTimeOut = -77;
	private static final int IFD_UnConnected = -12;
	private static final byte Reader_Application1 = -122;
	private static final byte Reader_pre_PowerOn = 0x74;
	private static final byte SetCpuETU = 0x7a;
	private static final int IFD_ICC_TypeError = -1;
	private static final byte Reader_PowerOff = 0x73;
	// USB recipient "interface": the request types come out 0x21 (out) and 0xA1 (in).
	private static final int USB_RECIP_INTERFACE = 0x01;
	/**
	 * Static switch: while true, ICC_Reader_pre_PowerOn goes on to parse the power-on reply and
	 * may run a PPS exchange or set the ETU.
	 */
	private static boolean _bpps = true;
	/**
	 * Set by PICC_Reader_Select: 1 when it sent the 0x43 command, 2 when it sent 0x8a.
	 */
	private int _cardtype = 0;
	/**
	 * Flipped between 0 and 1 by each PICC_Reader_Application call.
	 */
	private byte _FLAG = 0x00;
	/**
	 * Static: HDRead_PICCReader sets it to 1 before calling PICC_Reader_Application again, which
	 * then sends the two saved longtimedata bytes instead of an APDU and resets it to 0. Being
	 * static, it is shared by all instances.
	 */
	private static int flagLong = 0;
	private byte[] longtimedata = new byte[3]; // 暂存需要续传的响应的前两个字节

	static {
		// Runs once when the class loads, so the native methods below can be called from any
		// instance.
		System.loadLibrary("HdosIdentityCard"); // 加载本地共享库
	}

	/**
	 * paymentInterface passes a fresh JniReturnData here and then reads result and pcICInfo from
	 * the returned object; a negative result counts as failure.
	 */
	public native JniReturnData getICCardInfo(JniReturnData resultMsg, int emvFlag);

	public native JniReturnData genARQC(JniReturnData resultMsg, int emvFlag);

	public native JniReturnData getTxDetail(JniReturnData resultMsg, int emvFlag);

	public native int hdPrintf(String pcLogFile);

	public native byte[] HdosIdUnpack(byte[] I_Src, String pkName);

	/**
	 * Registers the permission receiver at once, so that the grant asked for later by openDevice's
	 * requestPermission is delivered; closeDevice holds the matching unregister.
	 */
	public HdosUsbDeviceLib(Context context) {
		this.MainActivityContext = context;

		// The fixed action string makes this broadcast match the IntentFilter registered on the
		// next lines.
		this.mPendingIntent = PendingIntent.getBroadcast(this.MainActivityContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		this.MainActivityContext.registerReceiver(mUsbReceiver, filter);
	}

	/**
	 * Finishes the open that openDevice could not complete for lack of permission. On a grant it
	 * opens myUsbDevice through myUsbManager, and openDevice sets both, so openDevice must already
	 * have run on this instance.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							UsbDeviceConnection connection = null;
							try {
								connection = myUsbManager.openDevice(myUsbDevice);
								// Passing true forces the claim, disconnecting a kernel driver
								// from the interface if needed. On failure the connection is
								// closed and myDeviceConnection keeps its previous value.
								if (connection.claimInterface(myInterface, true)) {
									myDeviceConnection = connection;
								} else {
									connection.close();
								}
							} catch (Exception e) {
								Log.e("OPEN", "打开设备出现错误", e);
							}
							// demoBeepOn checks isOpen, so the reader only gets its command if the
							// claim above stored a connection.
							demoBeepOn();
							Log.d(TAG, "permission request get" + device);
						}
					} else
						Log.d(TAG, "permission denied for device " + device);
				}
			}
		}
	};

	/**
	 * Returns true only when a matching device and interface are found, permission is already
	 * held, and the claim leaves isOpen true (the result of demoBeepOn). Without permission it
	 * asks for it and returns false; the receiver then opens the device when the grant arrives.
	 */
	public boolean openDevice() {
		myUsbManager = (UsbManager) this.MainActivityContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
		if (deviceList.size() <= 0) {
			return false;
		}
		if (!deviceList.isEmpty()) {
			// The loop does not stop at a match, so with several matching devices the last one
			// iterated is kept. requestPermission returns at once, and the answer reaches
			// mUsbReceiver later.
			for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext();) {
				UsbDevice device = deviceIterator.next();
				Log.d(TAG, "DeviceInfo: " + device.getVendorId() + " , " + device.getProductId());
				Log.d(TAG, "interface count: " + device.getInterfaceCount());
				if ((device.getVendorId() == VendorID) && (device.getProductId() == ProductID)) {
					myUsbDevice = device;
					if (!myUsbManager.hasPermission(myUsbDevice)) {
						myUsbManager.requestPermission(myUsbDevice, mPendingIntent);
						demoBeepOn();
					}
				}
			}
		}
		if (myUsbDevice != null) {
			Log.d(TAG, "interfaceCounts : " + myUsbDevice.getInterfaceCount());
			for (int i = 0; i < myUsbDevice.getInterfaceCount(); ++i) {
				UsbInterface intf = myUsbDevice.getInterface(i);
				Log.d(TAG, "interface class =" + intf.getInterfaceClass() + " ;InterfaceSubclass=" + intf.getInterfaceSubclass() + " ;InterfaceProtocol="
						+ intf.getInterfaceProtocol());
				// Only the first interface of class HID with subclass 0 and protocol 0 is taken;
				// if there is none, myInterface keeps its earlier value, which is null on a first
				// call, and the method returns false.
				if ((UsbConstants.USB_CLASS_HID == intf.getInterfaceClass()) && (0 == intf.getInterfaceSubclass()) && (0 == intf.getInterfaceProtocol())) {
					myInterface = intf;
					break;
				}
			}
		}
		if (myInterface != null) {
			UsbDeviceConnection connection = null;
			if (myUsbManager.hasPermission(myUsbDevice)) {
				Log.d(TAG, "has permission");
				// A null connection ends the method with false before any claim.
				connection = myUsbManager.openDevice(myUsbDevice);
				if (connection == null) {
					return false;
				}
				if (connection.claimInterface(myInterface, true)) {
					myDeviceConnection = connection;
				} else {
					connection.close();
				}
				// The beep doubles as the success test: demoBeepOn returns false unless every
				// isOpen condition holds.
				return demoBeepOn();
			} else {
				Log.d(TAG, "no permission");
				return false;
			}

		}
		return false;
	}

	/**
	 * True only if the manager, device, interface and connection are all set and permission is
	 * still held; it sends nothing to the device.
	 */
	public boolean isOpen() {
		if ((myUsbManager != null) && (myUsbDevice != null) && (myInterface != null) && (myDeviceConnection != null) && (myUsbManager.hasPermission(myUsbDevice))) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * IC卡数据获取接口
	 */
	public JniReturnData paymentInterface(int iIcFlag) {
		// Two native calls in order: getICCardInfo supplies the tagged text parsed below, then
		// genARQC, given the same rec, supplies pchD55. result becomes -1 if the first call fails
		// and -2 if the second fails; in the -2 case the card fields are already filled in.
		JniReturnData returnData = new JniReturnData();
		JniReturnData rec = new JniReturnData();
		returnData.result = 0;
		rec = getICCardInfo(rec, iIcFlag);
		if (rec.result < 0) {
			returnData.result = -1;
			return returnData;
		}

		// Each field is found by the first occurrence of its tag letter, which is followed by a
		// three-digit decimal length and then that many characters.
		int e = rec.pcICInfo.indexOf("E");
		int i = rec.pcICInfo.indexOf("I");
		int j = rec.pcICInfo.indexOf("J");

		// 48 is the code of '0', so each char minus 48 is its digit. For example, "E037" at e
		// gives eLen = 0*100 + 3*10 + 7 = 37, and the field is the 37 characters at e+4 through
		// e+40.
		int eLen = (rec.pcICInfo.charAt(e + 1) - 48) * 100 + (rec.pcICInfo.charAt(e + 2) - 48) * 10 + (rec.pcICInfo.charAt(e + 3) - 48);
		returnData.secondTrackinformation = rec.pcICInfo.substring(e + 4, e + eLen + 4);

		int iLen = (rec.pcICInfo.charAt(i + 1) - 48) * 100 + (rec.pcICInfo.charAt(i + 2) - 48) * 10 + (rec.pcICInfo.charAt(i + 3) - 48);
		returnData.effectiveDate = rec.pcICInfo.substring(i + 4, i + iLen + 4);

		int jLen = (rec.pcICInfo.charAt(j + 1) - 48) * 100 + (rec.pcICInfo.charAt(j + 2) - 48) * 10 + (rec.pcICInfo.charAt(j + 3) - 48);
		returnData.ICCardNumber = rec.pcICInfo.substring(j + 4, j + jLen + 4);

		rec = genARQC(rec, iIcFlag);
		if (rec.result < 0) {
			returnData.result = -2;
			return returnData;
		}
		returnData.pchD55 = rec.pchD55;
		return returnData;
	}

	/**
	 * Unregisters the receiver from the constructor, so it can run only once per instance:
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	public void closeDevice() {
		this.MainActivityContext.unregisterReceiver(mUsbReceiver);
		if (myDeviceConnection != null)
			myDeviceConnection.close();
	}

	/**
	 * Sends the fixed deviceOnCmd frame and reads one reply report. The transfer results are not
	 * checked, so it returns true whenever isOpen holds.
	 */
	public boolean demoBeepOn() {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return false;
		}
		SendLength[0] = deviceOnCmd(SendBuffer);
		//	send command;
		myDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE, 0x09, 0x20, 0,
				SendBuffer, SendLength[0], 0);
		//	receive command data
		myDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE, 0x01, 0x20, 0, RecvBuffer,
				RecvBuffer.length, 0);

		Log.i(TAG, "beepOn");
		return true;

	}

	/**
	 * Writes the frame from index 0, unlike the other commands, because demoBeepOn passes
	 * SendBuffer to controlTransfer directly and not through HidD_SetFeature, which would drop
	 * index 0. Returns -1 for a buffer shorter than 8 bytes.
	 */
	private int deviceOnCmd(byte[] SendBuffer) {

		if (SendBuffer.length < 8)
			return -1;
		SendBuffer[0] = 0x02; // command head.
		SendBuffer[1] = 0x08;
		SendBuffer[2] = 0x00;
		SendBuffer[3] = 0x02; // length low
		SendBuffer[4] = 0x00;
		SendBuffer[5] = (byte) 0xb2;
		SendBuffer[6] = 0x14;
		// The check byte is the XOR of bytes 1 to 6: 08^00^02^00 = 0A, 0A^B2 = B8, B8^14 = AC.
		SendBuffer[7] = (byte) 0xac; // check bit

		return 8;
	}

	/**
	 * Runs the type A selection sequence, and the UID from anticollision lands in Response. Each
	 * failing step has its own code (-1 set type, -2 request, -3 anticollision, -4 select), and 0
	 * means success.
	 */
	public int requestM1(byte[] Response) {
		int reval = this.PICC_Reader_SetTypeA();
		if (reval != IFD_OK)
			return -1;
		reval = this.PICC_Reader_Request();
		if (reval != IFD_OK)
			return -2;
		reval = this.PICC_Reader_anticoll(Response);
		if (reval != IFD_OK)
			return -3;
		// Reader_Request (0x41) makes PICC_Reader_Select send its 0x43 command and set _cardtype
		// to 1.
		reval = this.PICC_Reader_Select(Reader_Request);
		if (reval != IFD_OK)
			return -4;

		return reval;
	}

	/**
	 * Same steps as requestM1 plus PowerOnTypeA, whose reply overwrites Response from index 0 and
	 * so replaces the UID. Returns the number of reply bytes, or -5 if that number is zero or
	 * negative.
	 */
	public int PICC_Reader_pre_PowerOn(byte[] Response) {
		int m = 0;
		int reval = this.PICC_Reader_SetTypeA();
		if (reval != IFD_OK)
			return -1;
		reval = this.PICC_Reader_Request();
		if (reval != IFD_OK)
			return -2;
		reval = this.PICC_Reader_anticoll(Response);
		if (reval != IFD_OK)
			return -3;
		reval = this.PICC_Reader_Select(Reader_Request);
		if (reval != IFD_OK)
			return -4;
		m = this.PICC_Reader_PowerOnTypeA(Response);
		if (m <= 0)
			return -5;
		return m;
	}

	/**
	 * Loads the key, authenticates, then writes one 16-byte block; -1, -2 or -3 tells which step
	 * failed, and 0 means all three passed. The same mode and secNr go to both the key load and
	 * the authentication.
	 */
	public int writeMifareCard(byte mode, byte addr, byte secNr, byte[] key, byte[] mifareData) {
		int re = PICC_Reader_LoadKey(mode, secNr, key);
		if (re != 0) {
			return -1;
		}
		re = PICC_Reader_Authentication(mode, secNr);
		if (re != 0) {
			return -2;
		}
		re = PICC_Reader_Write(addr, mifareData);
		if (re != 0) {
			return -3;
		}
		return 0;
	}

	/**
	 * Same sequence as writeMifareCard, but it ends with a 16-byte read into resp.
	 */
	public int readMifareCard(byte mode, byte addr, byte secNr, byte[] key, byte[] resp) {
		int re = PICC_Reader_LoadKey(mode, secNr, key);
		if (re != 0) {
			return -1;
		}
		re = PICC_Reader_Authentication(mode, secNr);
		if (re != 0) {
			return -2;
		}
		re = PICC_Reader_Read(addr, resp);
		if (re != 0) {
			return -3;
		}
		return 0;
	}

	/**
	 * Frame layout shared by the simple commands: [1] 0x02, [2] 0x08, [3] 0x00, [4] and [5] the
	 * count of bytes from the command byte at [6] through the last parameter (low byte first),
	 * then the parameters and the XOR check byte. Here the count is 9 (command, Mode, SecNr and
	 * six key bytes), so the check byte sits at index 15.
	 */
	public int PICC_Reader_LoadKey(byte Mode, byte SecNr, byte[] Key) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x09;
		temp[5] = 0x00;
		temp[6] = Reader_LoadKey;

		temp[7] = Mode;
		temp[8] = SecNr;
		// Key must hold at least six bytes, and only the first six are sent.
		for (int i = 0; i < 6; i++) {
			temp[9 + i] = Key[i];
		}
		int length = 6 + 9;
		byte xorbuffer = 0x00;
		// The check byte is the XOR of indices 2 through length-1. It covers the 0x08 byte, the
		// zero at index 3, the count bytes, the command and its parameters, but not the 0x02 at
		// index 1.
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		// 33 is the index-0 slot plus 32 frame bytes. HidD_SetFeature drops index 0 and sends
		// indices 1 to 32, and HidD_GetFeature fills OutReport[1..32], so reply offsets line up
		// with request offsets.
		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		// Reply byte 3 is the status, and 0 means success. Here a wrong header gives -1 and any
		// positive status is reported as -20.
		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return (-20);
		}
		return IFD_OK;

	}

	public int PICC_Reader_Authentication(byte Mode, byte SecNr) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		// Count 3: command, Mode and SecNr; the check byte goes to index 9.
		temp[4] = 0x03;
		temp[5] = 0x00;
		temp[6] = Reader_Authentication;

		temp[7] = Mode;
		temp[8] = SecNr;
		int length = 3 + 6;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return (-20);
		}
		return IFD_OK;
	}

	public int PICC_Reader_Read(byte Addr, byte[] resp) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		// Count 2: command and Addr; the check byte goes to index 8.
		temp[4] = 0x02;
		temp[5] = 0x00;
		temp[6] = Reader_Read;

		temp[7] = Addr;

		int length = 2 + 6;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return (-20);
		}
		// The block data starts at reply index 5; resp must hold at least 16 bytes.
		for (int i = 0; i < 16; i++) {
			resp[i] = OutReport[5 + i];
		}
		return IFD_OK;

	}

	public int PICC_Reader_Write(byte Addr, byte[] data) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		// 0x12 is 18: the command, Addr and 16 data bytes taken from data, which must hold at
		// least 16; the check byte goes to index 24.
		temp[4] = 0x12;
		temp[5] = 0x00;
		temp[6] = Reader_Write;

		temp[7] = Addr;

		for (int i = 0; i < 16; i++) {
			temp[8 + i] = data[i];
		}

		int length = 18 + 6;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return (-20);
		}
		return IFD_OK;

	}

	/**
	 * Powers up the card in the given slot, copies OutReport[4] reply bytes from index 5 into
	 * Response and returns that count, or returns IFD_ICC_NoResponse on a positive status. While
	 * _bpps is on, it reads the reply as an ISO/IEC 7816-3 answer to reset and may adjust the
	 * reader's timing for the card.
	 */
	public int ICC_Reader_pre_PowerOn(byte ICC_Slot_No, byte[] Response) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		int index = 0;
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x03;
		temp[5] = 0x00;
		temp[6] = Reader_pre_PowerOn;

		// Slot numbers map to reader codes: 0x01 to 0x0c, and 0x11 to 0x14 to 0x0d to 0x10. Any
		// other slot leaves byte 7 at 0. The same mapping appears in the other ICC_ commands.
		if (ICC_Slot_No == 0x01) {
			temp[7] = 0x0c;

		} else if (ICC_Slot_No == 0x11) {
			temp[7] = 0x0d;

		} else if (ICC_Slot_No == 0x12) {
			temp[7] = 0x0e;

		} else if (ICC_Slot_No == 0x13) {
			temp[7] = 0x0f;

		} else if (ICC_Slot_No == 0x14) {
			temp[7] = 0x10;

		}
		temp[8] = 0x13;

		// Same XOR rule as the loops used elsewhere, written out for indices 2 to 8.
		temp[9] = (byte) (temp[2] ^ temp[3] ^ temp[4] ^ temp[5] ^ temp[6] ^ temp[7] ^ temp[8]);

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0) {
			return IFD_ICC_NoResponse;

		} else {
			// Response must be at least returnlen bytes long.
			int returnlen = OutReport[4];
			for (int k = 0; k < returnlen; k++) {
				Response[index] = OutReport[5 + k];
				index++;
			}

			if (_bpps) {
				// Byte 6 of the report is the second answer byte, T0: its low nibble counts the
				// historical bytes, and its high bits flag which interface bytes follow. With no
				// historical bytes the method returns without negotiating.
				byte his = (byte) (OutReport[5 + 1] & 0x0F);
				if (his <= 0)
					return returnlen;

				int k = 0;

				byte n = OutReport[6];

				// Bit 0x10 of T0 means TA1 is present at index 7; only then is anything
				// negotiated.
				k = (byte) (n & 0x10);
				if (k == 0x10) {
					// 按 TA1 组 PPS 请求
					byte[] PPScom1 = { (byte) 0xff, 0x10, 0x12, (byte) 0xfd };

					int f = 0;

					byte[] res = new byte[20];

					byte ta1 = OutReport[7];

					PPScom1[2] = ta1;

					// PCK makes the four bytes XOR to zero: with TA1 = 0x13, FF^10 = EF and EF^13
					// = FC.
					PPScom1[3] = (byte) (PPScom1[0] ^ PPScom1[1] ^ PPScom1[2]);

					// Bit 0x80 of T0 means TD1 is present. TB1 (bit 0x20) and TC1 (bit 0x40) sit
					// between TA1 and TD1, so f counts them to find TD1 at index 8+f; with T0 =
					// 0x95 only TA1 and TD1 are present, f stays 0 and TD1 is OutReport[8].
					k = (byte) (n & 0x80);

					if (k == 0x80) {
						f = 0;

						k = (byte) (n & 0x40);
						if (k == 0x40)
							f++;
						k = (byte) (n & 0x20);
						if (k == 0x20)
							f++;
						byte td1 = OutReport[8 + f];
						f++;
						// Bit 0x10 of TD1 means TA2 follows. When TA2 is present with its bit 0x10
						// clear, no PPS is sent, and the ETU is set from TA1 directly, but only
						// when TA1's high nibble is 1 or 9.
						k = (byte) (td1 & 0x10);
						if (k == 0x10) {
							byte ta2 = OutReport[8 + f];
							k = (byte) (ta2 & 0x10);
							if (k != 0x10) {
								k = ta1 & 0xf0;
								if (k == 0x10 || k == 0x90) {
									ICC_SetCpuETU(ICC_Slot_No, (byte) 0, ta1);
								}
							}
						} else {
							// Without TA2 the PPS request goes to the card through
							// ICC_Reader_Application. For TA1 low nibbles 2, 3, 4 and 8 the reply
							// is checked, and -1 comes back only when its first byte differs from
							// FF and also its second byte's low nibble differs from PPS0's. Every
							// path that does not return then sets the ETU from TA1.
							ICC_Reader_Application(ICC_Slot_No, 4, PPScom1, res);
							k = (byte) (ta1 & 0x0f);
							if (k == 0x02) {
								if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
									return -1;
							}
							k = (byte) (ta1 & 0x0f);
							if (k == 0x03) {
								if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
									return -1;
							}
							k = (byte) (ta1 & 0x0f);
							if (k == 0x04) {
								if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
									return -1;
							}
							k = (byte) (ta1 & 0x0f);
							if (k == 0x08) {
								if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
									return -1;
							}
							ICC_SetCpuETU(ICC_Slot_No, (byte) 0, ta1);
						}

					} else {
						// No TD1: the same PPS exchange, reply check and ETU update as in the
						// branch without TA2.
						ICC_Reader_Application(ICC_Slot_No, 4, PPScom1, res);
						k = (byte) (ta1 & 0x0f);
						if (k == 0x02) {
							if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
								return -1;
						}
						k = (byte) (ta1 & 0x0f);
						if (k == 0x03) {
							if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
								return -1;
						}
						k = (byte) (ta1 & 0x0f);
						if (k == 0x04) {
							if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
								return -1;
						}
						k = (byte) (ta1 & 0x0f);
						if (k == 0x08) {
							if (res[0] != PPScom1[0] && (res[1] & 0x0f) != (PPScom1[1] & 0x0f))
								return -1;
						}
						ICC_SetCpuETU(ICC_Slot_No, (byte) 0, ta1);
					}

				}
			}
			// The returned count is that of the power-on reply, whether or not a PPS exchange ran.
			return returnlen;

		}
	}

	/**
	 * Sends the slot code, cpupro and cpuetu without checking isOpen or reading a reply, and
	 * always returns IFD_OK; the callers here pass cpupro 0 and TA1.
	 */
	private int ICC_SetCpuETU(byte ICC_Slot_No, byte cpupro, byte cpuetu) {
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x04;
		temp[5] = 0x00;
		temp[6] = SetCpuETU;
		if (ICC_Slot_No == 0x01) {
			temp[7] = 0x0c;

		} else if (ICC_Slot_No == 0x11) {
			temp[7] = 0x0d;

		} else if (ICC_Slot_No == 0x12) {
			temp[7] = 0x0e;

		} else if (ICC_Slot_No == 0x13) {
			temp[7] = 0x0f;

		} else if (ICC_Slot_No == 0x14) {
			temp[7] = 0x10;

		}
		temp[8] = cpupro;
		temp[9] = cpuetu;

		int length = 8 + 2;
		byte xorbuffer = 0x00;

		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);

		return IFD_OK;

	}

	/**
	 * Takes the slot as an int but maps it with the same slot codes. Count 2 (command and slot
	 * code), so the check byte goes to index 8.
	 */
	public int ICC_Reader_PowerOff(int ICC_Slot_No) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x02;
		temp[5] = 0x00;
		temp[6] = Reader_PowerOff;

		if (ICC_Slot_No == 0x01) {
			temp[7] = 0x0c;

		} else if (ICC_Slot_No == 0x11) {
			temp[7] = 0x0d;

		} else if (ICC_Slot_No == 0x12) {
			temp[7] = 0x0e;

		} else if (ICC_Slot_No == 0x13) {
			temp[7] = 0x0f;

		} else if (ICC_Slot_No == 0x14) {
			temp[7] = 0x10;

		}

		int length = 6 + 2;
		byte xorbuffer = 0x00;
		// A positive status is returned as is, not mapped to -20.
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return OutReport[3];
		}
		return IFD_OK;
	}

	/**
	 * Sends a command APDU to the card in a slot and returns the number of response bytes written
	 * to Response_APDU, or a negative code from HDRead_Write or HDRead_Reader. Both the request
	 * and the reply may span several reports.
	 */
	public int ICC_Reader_Application(byte ICC_Slot_No, int Lenth_of_Command_APDU, byte[] Command_APDU, byte[] Response_APDU) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		// The count covers the command byte, the slot code, the zero at index 8 and the APDU, so
		// it is 3 + n, split into low byte then high byte; for n = 20 it is 23, giving 0x17 and
		// 0x00.
		temp[4] = (byte) ((3 + Lenth_of_Command_APDU) % 256);
		temp[5] = (byte) ((3 + Lenth_of_Command_APDU) / 256);
		temp[6] = Reader_Application;

		if (ICC_Slot_No == 0x01) {
			temp[7] = 0x0c;

		} else if (ICC_Slot_No == 0x11) {
			temp[7] = 0x0d;

		} else if (ICC_Slot_No == 0x12) {
			temp[7] = 0x0e;

		} else if (ICC_Slot_No == 0x13) {
			temp[7] = 0x0f;

		} else if (ICC_Slot_No == 0x14) {
			temp[7] = 0x10;

		}
		temp[8] = 0x00;

		// APDU bytes start at index 9, right after the zero byte; Command_APDU must hold at least
		// n bytes.
		for (int j = 9; j < 9 + Lenth_of_Command_APDU; j++) {
			temp[j] = Command_APDU[j - 9];
		}

		int length = 9 + Lenth_of_Command_APDU;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;
		// Frame length including the unused index 0 is count + 7 (six bytes before the command,
		// plus the check byte). For n = 20 that is 30, which fits one report; for n = 40 it is 50,
		// so HDRead_Write splits it.
		int sendLen = (temp[4] & 0xFF) + ((temp[5] & 0xFF) * 256) + 6 + 1;
		int ret = HDRead_Write(temp, sendLen);
		if (ret < 0) {
			return ret;
		}
		int[] getLen = new int[1];
		try {
			ret = HDRead_Reader(Response_APDU, getLen);
		} catch (InterruptedException e) {
			// Restores the thread's interrupt flag and reports the interruption as
			// IFD_ICC_NoResponse.
			Thread.currentThread().interrupt();
			ret = IFD_ICC_NoResponse;
		}
		if (ret < 0) {
			return ret;
		} else {
			return getLen[0];
		}
	}

	/**
	 * Sends a frame of sendLen bytes, counting index 0. Up to 33 bytes go in one report. A longer
	 * frame gets 0x82 at index 1 of the caller's buffer: its first 33 bytes go out, then reports
	 * with 0x82 at index 1 carrying 31 frame bytes from index 2 each, then a last report marked
	 * 0x02 with the rest. A transfer result of 0 or less gives IFD_CheckSumError.
	 */
	private int HDRead_Write(byte[] sendBuffer, int sendLen) {
		byte[] temp = new byte[300];
		int index = 0;
		Arrays.fill(temp, (byte) 0);
		if (sendLen > 33) {
			sendBuffer[1] = CPUOVERFLOWTITLE1;
			for (int k = 0; k < 33; k++) {
				temp[k] = sendBuffer[index++];
			}
			int ret = HidD_SetFeature(temp, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			// For sendLen 70: the first report takes bytes 0 to 32 and 37 remain, one 31-byte
			// report takes bytes 33 to 63, and the last report carries the final 6.
			sendLen -= 33;
			while (sendLen > 31) {
				temp[1] = CPUOVERFLOWTITLE1;
				for (int k = 0; k < 31; k++) {
					temp[2 + k] = sendBuffer[index++];
				}
				ret = HidD_SetFeature(temp, 33);
				if (ret <= 0) {
					return IFD_CheckSumError;
				}
				sendLen -= 31;
			}
			// The 0x02 marker tells the reader that this is the last report of the frame.
			temp[1] = CardCommandT1;
			for (int k = 0; k < sendLen; k++) {
				temp[2 + k] = sendBuffer[index++];
			}
			ret = HidD_SetFeature(temp, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
		} else {
			for (int i = 0; i < sendLen; i++) {
				temp[i] = sendBuffer[i];
			}
			int ret = HidD_SetFeature(temp, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
		}
		return IFD_OK;
	}

	/**
	 * Waits 100 ms, then reads the reply. While the status at index 3 is 0x16 it reads again every
	 * 200 ms, and any other positive status gives -20. On success the data length goes to
	 * getLen[0] and the data to getBuffer.
	 */
	private int HDRead_Reader(byte[] getBuffer, int[] getLen) throws InterruptedException {
		int index = 0;
		byte[] OutReport = new byte[512];
		Arrays.fill(OutReport, (byte) 0);
		Thread.sleep(100);
		int ret = HidD_GetFeature(OutReport, 33);
		while (OutReport[3] == 0x16) {
			Thread.sleep(200);
			HidD_GetFeature(OutReport, 33);
		}
		if (OutReport[3] > 0) {
			return -20;
		}
		int returnlen;
		// A single report (marker 0x02) takes its length from byte 4 alone; a split reply adds
		// byte 5 as the high byte. Adding 256 to a negative byte makes, for example, 0xC8 count as
		// 200.
		if (CardCommandT1 == OutReport[1]) {
			returnlen = (OutReport[4] >= 0) ? OutReport[4] : (OutReport[4] + 256);
		} else {
			int len1 = (OutReport[4] >= 0) ? OutReport[4] : (OutReport[4] + 256);
			int len2 = (OutReport[5] >= 0) ? OutReport[5] : (OutReport[5] + 256);
			returnlen = len1 + len2 * 256;
		}
		getLen[0] = returnlen;
		// Data begins at index 6 in the first report.
		if (CardCommandT1 == OutReport[1]) {
			for (int l = 0; l < returnlen; l++) {
				getBuffer[index] = OutReport[6 + l];
				index++;
			}
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			// Split reply: 27 bytes come from the first report (indices 6 to 32), then 31 bytes
			// from index 2 of each further report, then the rest from one last report. For 100
			// bytes: 27, then 73 left, two reads of 31, and 11 from the last.
			for (int l = 0; l < 27; l++) {
				getBuffer[index] = OutReport[6 + l];
				index++;
			}
			returnlen -= 27;
			while (returnlen > 31) {
				ret = HidD_GetFeature(OutReport, 33);
				for (int i = 0; i < 31; i++) {
					getBuffer[index++] = OutReport[2 + i];
				}
				returnlen -= 31;
			}
			ret = HidD_GetFeature(OutReport, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			for (int i = 0; i < returnlen; i++) {
				getBuffer[index] = OutReport[2 + i];
				index++;
			}
		}
		printByteArrray(getBuffer, getLen[0]);
		return IFD_OK;
	}

	/**
	 * Puts the reader in type A mode. Returns a positive reader status unchanged, -1 for a wrong
	 * header, and 0 on success.
	 */
	public int PICC_Reader_SetTypeA() {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);

		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x02;
		temp[5] = 0x00;
		temp[6] = Reader_SetType;

		temp[7] = Reader_SetTypeA;

		// Check byte for this frame: 08^00^02^00^87^41 = CC.
		int length = 8;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return OutReport[3];
		}
		return IFD_OK;
	}

	/**
	 * Request step of the type A sequence: count 1 (the command alone), so the check byte goes to
	 * index 7; a wrong header gives -100 here.
	 */
	public int PICC_Reader_Request() {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		temp[6] = Reader_Request;

		int length = 7;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -100;
		}
		if (OutReport[3] > 0) {
			return OutReport[3];
		}
		return IFD_OK;

	}

	/**
	 * On success uid[0] gets the UID length from reply byte 4 and uid[1..] gets the UID bytes from
	 * index 5, so a 4-byte UID fills uid[0..4] as 4, u0, u1, u2, u3.
	 */
	public int PICC_Reader_anticoll(byte[] uid) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		temp[6] = Reader_anticoll;

		int length = 7;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -100;
		}
		if (OutReport[3] > 0) {
			return OutReport[3];
		} else {
			int len = OutReport[4];
			uid[0] = (byte) len;
			for (int i = 0; i < len; i++) {
				uid[i + 1] = OutReport[5 + i];
			}

			return IFD_OK;
		}
	}

	/**
	 * Any cardtype other than Reader_Request sends 0x8a instead of 0x43, and _cardtype records
	 * which was sent.
	 */
	public int PICC_Reader_Select(byte cardtype) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		if (cardtype == Reader_Request) {
			temp[6] = (byte) 0x43;
			_cardtype = 1;
		} else {
			temp[6] = (byte) 0x8a;
			_cardtype = 2;
		}

		int length = 7;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -100;
		}
		if (OutReport[3] > 0) {
			return OutReport[3];
		}
		return IFD_OK;
	}

	/**
	 * Returns the count of reply bytes copied into Response from index 5, -20 for a positive
	 * status, and -1 for a wrong header.
	 */
	public int PICC_Reader_PowerOnTypeA(byte[] Response) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		temp[6] = PowerOnTypeA;

		int length = 6 + 1;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return -20;
		} else {
			int len = OutReport[4];
			for (int i = 0; i < len; i++) {
				Response[i] = OutReport[5 + i];
			}

			return len;
		}

	}

	/**
	 * Same frame as PICC_Reader_SetTypeA with type byte 0x42; here a wrong header gives
	 * IFD_ICC_TypeError.
	 */
	public int PICC_Reader_SetTypeB() {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x02;
		temp[5] = 0x00;
		temp[6] = Reader_SetType;

		temp[7] = Reader_SetTypeB;

		int length = 8;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return IFD_ICC_TypeError;
		}
		if (OutReport[3] > 0) {
			return OutReport[3];
		}
		return IFD_OK;
	}

	/**
	 * Type B counterpart of PICC_Reader_PowerOnTypeA, sending PowerOnTypeB (0x88), with the same
	 * return rules.
	 */
	public int PICC_Reader_PowerOnTypeB(byte[] Response) {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		temp[6] = PowerOnTypeB;

		int length = 6 + 1;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if ((OutReport[1] != CardCommandT1) || (OutReport[2] != CardCommandT4)) {
			return -1;
		}
		if (OutReport[3] > 0) {
			return -20;
		} else {
			int len = OutReport[4];
			for (int i = 0; i < len; i++) {
				Response[i] = OutReport[5 + i];
			}
			return len;
		}

	}

	/**
	 * Requests, selects and reads the card, then cuts the reply into text fields and the photo.
	 * Every output array is written from index 0 and must be large enough: 32 bytes for pName and
	 * pDepartment, 72 for pAddress, 38610 for pBmpFile. Returns -2 if the request fails and -4 if
	 * select or read fails (the first two also put error text in pErrMsg), otherwise IFD_OK.
	 */
	public int PICC_Reader_ReadIDMsg(byte[] pBmpFile, byte[] pName, byte[] pSex, byte[] pNation, byte[] pBirth, byte[] pAddress, byte[] pIDNo, byte[] pDepartment,
			byte[] pEffectDate, byte[] pExpireDate, byte[] pErrMsg, String pkName)
			throws UnsupportedEncodingException, InterruptedException {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		// The fields below reach up to index 1279, and the read copies as many bytes as the reader
		// reports.
		byte[] Response = new byte[1300];
		int re = PICC_Reader_ID_Request();
		if (re != IFD_OK) {
			// Error text is encoded with the "Unicode" charset name, the same encoding used below
			// for fields built from Java strings.
			byte[] errMsg = "无卡".getBytes("Unicode");
			System.arraycopy(errMsg, 0, pErrMsg, 0, errMsg.length);
			return -2;
		}
		re = PICC_Reader_ID_Select();
		if (re != IFD_OK) {
			byte[] errMsg = "选卡失败".getBytes("Unicode");
			System.arraycopy(errMsg, 0, pErrMsg, 0, errMsg.length);
			return -4;
		}
		// Only a negative read result fails here; the returned length is not used further.
		re = (int) PICC_Reader_ID_Read(Response);
		if (re < IFD_OK) {
			return -4;
		}
		byte[] name = new byte[32];
		name[0] = (byte) 0xff;
		name[1] = (byte) 0xfe;
		// Response is read as fixed fields: name 0-29, sex 30, nation 32-35, birth 36-51, address
		// 52-121, ID number 122-157, department 158-187, EffectDate 188-203, ExpireDate 204-219,
		// and photo 256-1279. Fields copied raw get an FF FE prefix, the UTF-16LE byte order mark.
		System.arraycopy(Response, 0, name, 2, 30);
		System.arraycopy(name, 0, pName, 0, 32);

		System.out.println(Response[0] + " ");
		System.out.println(Response[1] + " ");
		System.out.println(Response[2] + " ");
		System.out.println(Response[3] + " ");
		System.out.println(Response[28] + " ");
		System.out.println(Response[29] + " ");

		byte[] sex = new byte[2];
		System.arraycopy(Response, 30, sex, 0, 2);
		byte[] sexout = null;
		// The code is the first byte of its two-byte field: '1' (0x31) and '2' (0x32) map to the
		// two named values, and anything else maps to "其他".
		if (sex[0] == 0x31)
			sexout = "男".getBytes("Unicode");
		else if (sex[0] == 0x32)
			sexout = "女".getBytes("Unicode");
		else
			sexout = "其他".getBytes("Unicode");
		System.arraycopy(sexout, 0, pSex, 0, sexout.length);

		byte[] nation = new byte[4];
		byte[] nationasc = new byte[2];
		byte[] nationout = null;
		System.arraycopy(Response, 28 + 4, nation, 0, nation.length);
		// Digits sit in the low byte of each UTF-16LE unit, so every other byte is taken. For
		// example, 30 00 31 00 gives "01" and na = 1. A code that is no number, or none of 1 to 56,
		// gives "其他".
		for (int i = 0; i < nationasc.length; i++) {
			nationasc[i] = nation[2 * i];
		}
		int na;
		try {
			na = Integer.parseInt(new String(nationasc));
		} catch (NumberFormatException e) {
			na = 0;
		}
		String m_nation = null;
		switch (na) {
		case 1:
			m_nation = "汉";
			break;
		case 2:
			m_nation = "蒙古";
			break;
		case 3:
			m_nation = "回";
			break;
		case 4:
			m_nation = "藏";
			break;
		case 5:
			m_nation = "维吾尔";
			break;
		case 6:
			m_nation = "苗";
			break;
		case 7:
			m_nation = "彝";
			break;
		case 8:
			m_nation = "壮";
			break;
		case 9:
			m_nation = "布依";
			break;
		case 10:
			m_nation = "朝鲜";
			break;
		case 11:
			m_nation = "满";
			break;
		case 12:
			m_nation = "侗";
			break;
		case 13:
			m_nation = "瑶";
			break;
		case 14:
			m_nation = "白";
			break;
		case 15:
			m_nation = "土家";
			break;
		case 16:
			m_nation = "哈尼";
			break;
		case 17:
			m_nation = "哈萨克";
			break;
		case 18:
			m_nation = "傣";
			break;
		case 19:
			m_nation = "黎";
			break;
		case 20:
			m_nation = "傈僳";
			break;
		case 21:
			m_nation = "佤";
			break;
		case 22:
			m_nation = "畲";
			break;
		case 23:
			m_nation = "高山";
			break;
		case 24:
			m_nation = "拉祜";
			break;
		case 25:
			m_nation = "水";
			break;
		case 26:
			m_nation = "东乡";
			break;
		case 27:
			m_nation = "纳西";
			break;
		case 28:
			m_nation = "景颇";
			break;
		case 29:
			m_nation = "柯尔克孜";
			break;
		case 30:
			m_nation = "土";
			break;
		case 31:
			m_nation = "达斡尔";
			break;
		case 32:
			m_nation = "仫佬";
			break;
		case 33:
			m_nation = "羌";
			break;
		case 34:
			m_nation = "布朗";
			break;
		case 35:
			m_nation = "撒拉";
			break;
		case 36:
			m_nation = "毛南";
			break;
		case 37:
			m_nation = "仡佬";
			break;
		case 38:
			m_nation = "锡伯";
			break;
		case 39:
			m_nation = "阿昌";
			break;
		case 40:
			m_nation = "普米";
			break;
		case 41:
			m_nation = "塔吉克";
			break;
		case 42:
			m_nation = "怒";
			break;
		case 43:
			m_nation = "乌孜别克";
			break;
		case 44:
			m_nation = "俄罗斯";
			break;
		case 45:
			m_nation = "鄂温克";
			break;
		case 46:
			m_nation = "德昂";
			break;
		case 47:
			m_nation = "保安";
			break;
		case 48:
			m_nation = "裕固";
			break;
		case 49:
			m_nation = "京";
			break;
		case 50:
			m_nation = "塔塔尔";
			break;
		case 51:
			m_nation = "独龙";
			break;
		case 52:
			m_nation = "鄂伦春";
			break;
		case 53:
			m_nation = "赫哲";
			break;
		case 54:
			m_nation = "门巴";
			break;
		case 55:
			m_nation = "珞巴";
			break;
		case 56:
			m_nation = "基诺";
			break;
		default:
			m_nation = "其他";
			break;

		}
		nationout = m_nation.getBytes("Unicode");
		System.arraycopy(nationout, 0, pNation, 0, nationout.length);

		byte[] birth = new byte[16];
		byte[] birthasc = new byte[8];
		byte[] birthout = null;
		// Birth date: 16 bytes at index 36 give 8 ASCII characters by taking every even-indexed
		// byte, which are then re-encoded from a Java string. The ID number (36 bytes to 18
		// characters) and both dates (16 bytes to 8 characters) below follow the same steps.
		System.arraycopy(Response, 28 + 8, birth, 0, birth.length);
		for (int i = 0; i < birthasc.length; i++) {
			birthasc[i] = birth[2 * i];
		}
		birthout = new String(birthasc).getBytes("Unicode");
		System.arraycopy(birthout, 0, pBirth, 0, birthout.length);

		// 72 bytes: the two marker bytes, then 70 raw bytes from indices 52 to 121.
		byte[] address = new byte[72];
		address[0] = (byte) 0xff;
		address[1] = (byte) 0xfe;
		System.arraycopy(Response, 52, address, 2, address.length - 2);
		System.arraycopy(address, 0, pAddress, 0, address.length);

		byte[] IDNo = new byte[36];
		byte[] IDNoasc = new byte[18];
		byte[] IDNoout = null;
		System.arraycopy(Response, 122, IDNo, 0, IDNo.length);
		for (int i = 0; i < IDNoasc.length; i++) {
			IDNoasc[i] = IDNo[2 * i];
		}
		IDNoout = new String(IDNoasc).getBytes("Unicode");
		System.arraycopy(IDNoout, 0, pIDNo, 0, IDNoout.length);

		byte[] Department = new byte[32];
		Department[0] = (byte) 0xff;
		Department[1] = (byte) 0xfe;
		System.arraycopy(Response, 158, Department, 2, Department.length - 2);
		System.arraycopy(Department, 0, pDepartment, 0, Department.length);

		byte[] EffectDate = new byte[16];
		byte[] EffectDateasc = new byte[8];
		byte[] EffectDateout = null;
		System.arraycopy(Response, 188, EffectDate, 0, EffectDate.length);
		for (int i = 0; i < EffectDateasc.length; i++) {
			EffectDateasc[i] = EffectDate[2 * i];
		}
		EffectDateout = new String(EffectDateasc).getBytes("Unicode");
		System.arraycopy(EffectDateout, 0, pEffectDate, 0, EffectDateout.length);

		byte[] ExpireDate = new byte[16];
		byte[] ExpireDateasc = new byte[8];
		byte[] ExpireDateout = null;
		System.arraycopy(Response, 204, ExpireDate, 0, ExpireDate.length);
		for (int i = 0; i < ExpireDateasc.length; i++) {
			ExpireDateasc[i] = ExpireDate[2 * i];
		}
		ExpireDateout = new String(ExpireDateasc).getBytes("Unicode");
		System.arraycopy(ExpireDateout, 0, pExpireDate, 0, ExpireDateout.length);
		// 1025 bytes: the 1024 photo bytes followed by one zero byte. HdosIdUnpack gets this and
		// pkName, and a null result skips the photo without failing the call.
		byte[] tupian = new byte[1025];
		byte[] tupianShow = null;
		Arrays.fill(tupian, (byte) 0);
		System.arraycopy(Response, 256, tupian, 0, 1024);
		tupianShow = HdosIdUnpack(tupian, pkName);
		if (tupianShow != null) {
			// 19278 swaps reverse bytes 0 to 38555, that is 102 x 126 x 3 = 38556 bytes.
			for (int i = 0; i < 19278; i++) {
				byte tmp = tupianShow[i];
				tupianShow[i] = tupianShow[38555 - i];
				tupianShow[38555 - i] = tmp;
			}
			// Each 306-byte row (102 x 3) is then reversed in place. Together the two passes keep
			// every row's bytes in their order but reverse the order of the 126 rows, so row 0
			// ends up holding what was row 125.
			for (int row = 0; row < 126; row++) {
				for (int col = 0; col < 153; col++) {
					byte tmp = tupianShow[col + row * 102 * 3];
					tupianShow[col + row * 102 * 3] = tupianShow[305 - col + row * 102 * 3];
					tupianShow[305 - col + row * 102 * 3] = tmp;
				}
			}

			// Copies 38610 bytes (38556 + 54) from the start of the unpacked buffer into pBmpFile.
			System.arraycopy(tupianShow, 0, pBmpFile, 0, 102 * 126 * 3 + 54);
		}
		return IFD_OK;

	}

	/**
	 * Card request with command 0xb0. Like PICC_Reader_ID_Select (0xb1), it skips the isOpen and
	 * header checks and returns IFD_ICC_NoExist on any positive status.
	 */
	private int PICC_Reader_ID_Request() {
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		temp[6] = (byte) 0xb0;

		temp[7] = (byte) (temp[2] ^ temp[3] ^ temp[4] ^ temp[5] ^ temp[6]);

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0) {
			return IFD_ICC_NoExist;
		}
		return IFD_OK;

	}

	/**
	 * Sends the read command, waits one second, then gathers the reply into Response and returns
	 * its total length, or -20 on a positive status.
	 */
	private long PICC_Reader_ID_Read(byte[] Response) throws InterruptedException {
		int index = 0;
		byte[] temp = new byte[255];

		byte[] OutReport = new byte[2048];
		OutReport[0] = 0;
		temp[1] = CardCommandT1;
		temp[2] = CardCommandT3;
		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		temp[6] = ID_READ;

		temp[7] = (byte) (temp[2] ^ temp[3] ^ temp[4] ^ temp[5] ^ temp[6]);
		HidD_SetFeature(temp, 33);
		Thread.sleep(1000);
		HidD_GetFeature(OutReport, 33);
		if (OutReport[3] > 0) {
			return (-20);
		}
		int returnlen = OutReport[4];
		int len = returnlen;
		if (CardCommandT1 == OutReport[1]) {
			for (int l = 0; l < returnlen; l++) {
				Response[index] = OutReport[6 + l];
				index++;
			}
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			int getTime = 0;
			int iData = 0;

			// Split reply: byte 5 supplies the high byte of the length. 27 bytes come from the
			// first report, then getTime further reports follow, each full one carrying 31 bytes
			// and the last one the remainder.
			returnlen += OutReport[5] << 8;
			len = returnlen;
			for (int l = 0; l < 27; l++) {
				Response[index] = OutReport[6 + l];
				index++;
			}
			returnlen -= 27;
			// getTime rounds remaining/31 up: for a length of 1295, 1268 remain, getTime is
			// 1267/31 + 1 = 41, so there are 40 reads of 31 bytes (1240) and a last one of 28.
			if (returnlen == 0)
				getTime = 0;
			else
				getTime = ((returnlen - 1) / 31) + 1;
			while (getTime >= 1) {
				if (getTime != 1) {
					HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < 31; i++) {
						Response[index] = OutReport[2 + i];
						index++;
						iData++;
					}
					getTime--;

				} else {
					int ltimelen = returnlen - iData;
					HidD_GetFeature(OutReport, 33);
					for (int i = 0; i < ltimelen; i++) {
						Response[index] = OutReport[2 + i];
						index++;
					}
					getTime--;
				}
			}

		}

		return len;

	}

	private int PICC_Reader_ID_Select() {
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x01;
		temp[5] = 0x00;
		temp[6] = (byte) 0xb1;

		temp[7] = (byte) (temp[2] ^ temp[3] ^ temp[4] ^ temp[5] ^ temp[6]);

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0) {
			return IFD_ICC_NoExist;
		}
		return IFD_OK;

	}

	/**
	 * Starts a track read with Rcard1. If that does not return IFD_OK, it polls ICC_PassCheck1
	 * every 200 ms: 0 means success, -1 ends at once, and -2 takes 200 from a budget of ctime*1000
	 * (ctime 10 gives 50 polls). When the budget runs out it sends ICC_GetTimeOut(2) and returns
	 * the last code.
	 */
	public int Rcard(int ctime, int track, int[] rlen, byte[] getdata) throws InterruptedException {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		} else {
			int re = Rcard1(ctime, track, rlen, getdata);

			if (re != IFD_OK) {
				int i = ctime * 1000;
				while (i > 0) {
					Thread.sleep(200);
					re = ICC_PassCheck1(rlen, getdata);
					if (re == 0) {
						return IFD_OK;
					}
					if (re == -1) {
						return -1;
					}
					if (re == -2) {
						i -= 200;
					}
				}
				ICC_GetTimeOut((byte) 2);
				return re;
			} else {
				return IFD_OK;
			}
		}
	}

	/**
	 * Sends Reader_Mag with track and ctime and reads one reply. A track outside 1 to 3 returns -4
	 * before anything is sent. Status 0x16 gives IFD_ICC_NoResponse and any other positive status
	 * gives IFD_ICC_TypeError; status 0 puts the data in getdata and its length in rlen[0].
	 */
	int Rcard1(int ctime, int track, int[] rlen, byte[] getdata) throws InterruptedException {

		if ((track < 1) || (track > 3))
			return -4;
		int index = 0;
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x02;
		temp[5] = 0x00;
		temp[6] = Reader_Mag;

		temp[7] = (byte) track;
		// ctime goes out as a single byte, so only its low 8 bits reach the reader.
		temp[8] = (byte) ctime;
		int length = 7 + 2;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0)
		{
			if ((OutReport[3]) == 0x16) {
				return IFD_ICC_NoResponse;
			}
			return IFD_ICC_TypeError;
		} else {
			long returnlen = OutReport[4] & 0xFF;
			rlen[0] = (int) returnlen;
			if (CardCommandT1 == OutReport[1]) {
				for (int l = 0; l < returnlen; l++) {
					getdata[index] = OutReport[6 + l];
					System.out.println("--------0--------");
					System.out.println("getdata[" + index + "]" + Integer.toHexString(getdata[index] & 0xFF));
					index++;
				}
				return IFD_OK;
			} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
				int getTime = 0;
				int iData = 0;

				// Split reply: the length is byte 4 + 256 * byte 5; 27 bytes come from the first
				// report, then getTime further reports follow.
				returnlen += (OutReport[5] & 0xFF) << 8;
				rlen[0] = (int) returnlen;
				for (int l = 0; l < 27; l++) {
					getdata[index] = OutReport[6 + l];
					System.out.println("--------1--------");
					System.out.println("getdata[" + index + "]" + Integer.toHexString(getdata[index] & 0xFF));
					index++;
				}
				returnlen -= 27;
				// getTime is remaining/31 + 1: for length 100, 73 remain and getTime is 3, giving
				// two 31-byte reads and a last read of 11. When the remainder is an exact multiple
				// of 31, the last read copies nothing.
				getTime = (int) ((returnlen / 31) + 1);
				while (getTime >= 1) {
					if (getTime != 1) {
						HidD_GetFeature(OutReport, 33);
						for (int i = 0; i < 31; i++) {
							getdata[index] = OutReport[2 + i];
							System.out.println("--------2--------");
							System.out.println("getdata[" + index + "]" + Integer.toHexString(getdata[index] & 0xFF));
							index++;
							iData++;
						}
						getTime--;

					} else {
						int ltimelen = (int) (returnlen - iData);
						HidD_GetFeature(OutReport, 33);
						for (int i = 0; i < ltimelen; i++) {
							getdata[index] = OutReport[2 + i];
							System.out.println("--------3--------");
							System.out.println("getdata[" + index + "]" + Integer.toHexString(getdata[index] & 0xFF));
							index++;
						}
						getTime--;
					}
				}
				return IFD_OK;
			} else {
				return IFD_OK;
			}
		}
	}

	/**
	 * Reads one pending report without sending anything. Returns IFD_ICC_TypeError if the transfer
	 * fails or the status is 1. Returns -2 with rlen[0] = 0 for any other non-zero status, and -2
	 * for an unknown marker; in both cases Rcard keeps waiting. Returns IFD_OK with the data in
	 * cpass when the status is 0.
	 */
	private int ICC_PassCheck1(int[] rlen, byte[] cpass) {
		int index = 0;
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		OutReport[0] = 0;

		int ret = HidD_GetFeature(OutReport, 33);
		if (ret <= 0) {
			return IFD_ICC_TypeError;
		} else {

			if (OutReport[3] == 1) {
				return IFD_ICC_TypeError;
			} else if (OutReport[3] != 0) {
				rlen[0] = 0;
				return -2;
			} else {

				if ((OutReport[1] == CardCommandT1) || (OutReport[1] == CPUOVERFLOWTITLE1)) {
					// For both markers the length is byte 4 plus 256 times byte 5; the split case
					// then follows the same 27 plus 31-per-report pattern as Rcard1.
					rlen[0] = (OutReport[4] & 0xFF) + ((OutReport[5] & 0xFF) * 256);
					int len = rlen[0];
					if (CardCommandT1 == OutReport[1]) {
						for (int l = 0; l < rlen[0]; l++) {
							cpass[index] = OutReport[6 + l];
							System.out.println("--------9--------");
							System.out.println("getdata[" + index + "]" + Integer.toHexString(cpass[index] & 0xFF));
							index++;
						}
						return IFD_OK;
					} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
						int getTime = 0;
						int iData = 0;
						for (int l = 0; l < 27; l++) {
							cpass[index] = OutReport[6 + l];
							System.out.println("--------8--------");
							System.out.println("getdata[" + index + "]" + Integer.toHexString(cpass[index] & 0xFF));
							index++;
						}
						len = len - 27;
						getTime = (len / 31) + 1;
						while (getTime >= 1) {
							if (getTime != 1) {
								HidD_GetFeature(OutReport, 33);
								for (int i = 0; i < 31; i++) {
									cpass[index] = OutReport[2 + i];
									System.out.println("--------6--------");
									System.out.println("getdata[" + index + "]" + Integer.toHexString(cpass[index] & 0xFF));
									index++;
									iData++;
								}
								getTime--;

							} else {
								int ltimelen = len - iData;
								HidD_GetFeature(OutReport, 33);
								for (int i = 0; i < ltimelen; i++) {
									cpass[index] = OutReport[2 + i];
									System.out.println("--------7--------");
									System.out.println("getdata[" + index + "]" + Integer.toHexString(cpass[index] & 0xFF));
									index++;
								}
								getTime--;
							}
						}
						return IFD_OK;
					} else {
						return IFD_OK;
					}
				} else {
					return -2;
				}
			}
		}
	}

	/**
	 * Sends GetTimeOut (0xB3) with one flag byte; Rcard sends flag 2 when its wait runs out. A
	 * positive status gives IFD_ICC_NoExist.
	 */
	public int ICC_GetTimeOut(byte flag) {
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;

		temp[2] = CardCommandT3;

		temp[3] = 0x00;
		temp[4] = 0x02;
		temp[5] = 0x00;
		temp[6] = GetTimeOut;

		temp[7] = flag;
		int length = 8;
		byte xorbuffer = 0x00;
		for (int i = 2; i < length; i++) {
			xorbuffer ^= temp[i];
		}
		temp[length] = xorbuffer;

		HidD_SetFeature(temp, 33);
		HidD_GetFeature(OutReport, 33);

		if (OutReport[3] > 0) {

			return IFD_ICC_NoExist;

		}
		return IFD_OK;

	}

	/**
	 * Sends an APDU to the contactless card and returns the response length minus 2, or a negative
	 * code. When flagLong is 1 it ignores the APDU arguments and resends the two saved
	 * longtimedata bytes instead, the path HDRead_PICCReader takes when the card asks for more
	 * time.
	 */
	public int PICC_Reader_Application(int Lenth_of_Command_APDU, byte[] Command_APDU, byte[] Response_APDU)
			throws InterruptedException {
		if (!isOpen()) {
			Log.i(TAG, "Device not open");
			return IFD_UnConnected;
		}
		byte[] temp = new byte[255];
		byte[] OutReport = new byte[255];
		Arrays.fill(temp, (byte) 0);
		OutReport[0] = 0;
		temp[1] = CardCommandT1;
		temp[2] = CardCommandT3;
		temp[3] = 0x00;
		temp[4] = (byte) ((3 + Lenth_of_Command_APDU) % 256);
		temp[5] = (byte) ((3 + Lenth_of_Command_APDU) / 256);
		temp[6] = Reader_Application1;
		// temp[7] ends up 0x00 whichever value _FLAG takes.
		_FLAG ^= 1;
		if (_FLAG == 1) {
			temp[7] = 0x00;
		} else if (_FLAG == 0) {
			temp[7] = 0x00;
		}
		if (flagLong == 1) {
			temp[8] = longtimedata[0];
			temp[9] = longtimedata[1];
			// The count is still 3 + Lenth_of_Command_APDU. The recursive call passes 1, so the
			// count is 4 (command, byte 7 and the two saved bytes) and the check byte lands at
			// index 10, matching length 10 here.
			int length = 10;
			byte xorbuffer = 0x00;
			for (int i = 2; i < length; i++) {
				xorbuffer ^= temp[i];
			}
			temp[length] = xorbuffer;
			flagLong = 0;
		} else {
			temp[8] = 0x00;

			for (int j = 9; j < 9 + Lenth_of_Command_APDU; j++) {
				temp[j] = Command_APDU[j - 9];
			}

			int length = 9 + Lenth_of_Command_APDU;
			byte xorbuffer = 0x00;
			for (int i = 2; i < length; i++) {
				xorbuffer ^= temp[i];
			}
			temp[length] = xorbuffer;
		}

		// Frame length including index 0, as in ICC_Reader_Application: count + 7.
		int sendLen = (temp[4] & 0xFF) + ((temp[5] & 0xFF) * 256) + 6 + 1;
		int ret = HDRead_Write(temp, sendLen);

		if (ret < 0) {
			return ret;
		}

		int[] getLen = new int[1];
		ret = HDRead_PICCReader(Response_APDU, getLen);

		if (ret < 0) {
			return ret;
		} else {
			// Returns getLen[0] - 2. HDRead_PICCReader's delay path stores re + 2, so a recursive
			// result passes through unchanged.
			return getLen[0] - 2;
		}
	}

	/**
	 * Reads a contactless reply. It polls every 200 ms while the status is 0x16, gives -20 on any
	 * other positive status, and gives IFD_CheckSumError when a transfer returns 0 or less. Data
	 * starts at index 8, so the first report of a split reply carries 25 bytes, and each later
	 * report carries 31.
	 */
	int HDRead_PICCReader(byte[] getBuffer, int[] getLen) throws InterruptedException {
		int index = 0;
		byte[] OutReport = new byte[300];
		Arrays.fill(OutReport, (byte) 0);
		int ret = HidD_GetFeature(OutReport, 33);
		if (ret <= 0) {
			return IFD_CheckSumError;
		}
		while (OutReport[3] == 0x16) {
			Thread.sleep(200);
			HidD_GetFeature(OutReport, 33);
		}
		printByteArrray(OutReport, ret);
		if (OutReport[3] > 0) {
			return -20;
		}

		// 卡片要求延时，带上返回的前两个字节重新发送
		if (((OutReport[7] & 0xFF) >> 4) == 15) {
			flagLong = 1;
			longtimedata[0] = OutReport[7];
			longtimedata[1] = OutReport[8];
			// The resend runs a full exchange, and its reply fills getBuffer. An upper nibble of
			// 0xF at byte 7, for example 0xF2, triggers it, and the resend nests again if the next
			// reply asks the same.
			int re = this.PICC_Reader_Application(1, null, getBuffer);
			getLen[0] = re + 2;
			return re;
		}

		// The length is byte 4 plus 256 times byte 5, with negative bytes moved up by 256.
		int leng1 = (OutReport[4] < 0) ? (OutReport[4] + 256) : OutReport[4];
		int leng2 = (OutReport[5] < 0) ? (OutReport[5] + 256) : OutReport[5];
		long returnlen = leng1 + (leng2 * 256);
		getLen[0] = (int) returnlen;
		if (CardCommandT1 == OutReport[1]) {
			for (int l = 0; l < returnlen; l++) {
				getBuffer[index] = OutReport[8 + l];
				index++;
			}
		} else if (CPUOVERFLOWTITLE1 == OutReport[1]) {
			// For 100 bytes: 25 from the first report and 75 left, then two 31-byte reads, and a
			// last read of 13.
			for (int l = 0; l < 25; l++) {
				getBuffer[index] = OutReport[8 + l];
				index++;
			}
			returnlen -= 25;
			while (returnlen > 31) {
				ret = HidD_GetFeature(OutReport, 33);
				if (ret <= 0) {
					return IFD_CheckSumError;
				}
				for (int i = 0; i < 31; i++) {
					getBuffer[index] = OutReport[2 + i];
					index++;
				}
				returnlen -= 31;
			}
			ret = HidD_GetFeature(OutReport, 33);
			if (ret <= 0) {
				return IFD_CheckSumError;
			}
			for (int i = 0; i < returnlen; i++) {
				getBuffer[index] = OutReport[2 + i];
				index++;
			}
		}
		return IFD_OK;
	}

	/**
	 * Sends sendbuffer[1..sendlength-1] as one HID SET_REPORT (class request 0x09 to the
	 * interface, value 0x20, index 0) and returns controlTransfer's result, the byte count or a
	 * negative value on failure. Index 0 of sendbuffer is never sent.
	 */
	public int HidD_SetFeature(byte[] sendbuffer, int sendlength) {
		byte[] sendbufferoffset = new byte[256];
		Arrays.fill(sendbufferoffset, (byte) 0);
		for (int i = 0; i < sendlength - 1; i++) {
			sendbufferoffset[i] = sendbuffer[i + 1];
		}
		return myDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE, 0x09, 0x20, 0,
				sendbufferoffset, sendlength - 1, 0);
	}

	/**
	 * Reads recvlength-1 bytes with HID GET_REPORT (request 0x01) into recvbuffer from index 1 and
	 * sets index 0 to 0, so reply offsets match the request layout. Returns controlTransfer's
	 * result; the copy happens whatever that result is.
	 */
	public int HidD_GetFeature(byte[] recvbuffer, int recvlength) {
		byte[] recvbufferoffset = new byte[256];
		Arrays.fill(recvbufferoffset, (byte) 0);
		int rev = myDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | USB_RECIP_INTERFACE, 0x01, 0x20, 0,
				recvbufferoffset, recvlength - 1, 0);
		recvbuffer[0] = 0;
		for (int i = 0; i < recvlength - 1; i++) {
			recvbuffer[i + 1] = recvbufferoffset[i];
		}
		return rev;
	}

	public void printByteArrray(byte[] ByteArray, int length) {
	}

	/**
	 * Logs each element as two hex digits. & 0xFF keeps only the low byte, so 0x1234 prints as 34.
	 */
	public void printShortArrray(Short[] ByteArray, int length) {
		String logOut = new String();
		int i;
		for (i = 0; i < length; i++)
			logOut = logOut + String.format("%02x ", ByteArray[i] & 0xFF);
		Log.i(TAG, logOut);
	}

	/**
	 * Turns packed RGB bytes into opaque ARGB ints, one per 3 bytes. An incomplete trailing group
	 * of 1 or 2 bytes becomes one extra black pixel, so 7 bytes give 3 colors, and empty input
	 * returns null.
	 */
	public int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		int arg = 0;
		if (size % 3 != 0) {
			arg = 1;
		}

		// 每3个字节一个像素，不足3字节的余数另占一个像素
		int[] color = new int[size / 3 + arg];
		int red, green, blue;

		if (arg == 0) {
			for (int i = 0; i < color.length; ++i) {
				// 下面对 byte 类型转换成 int 类型。  
				// & 0x000000FF，是为了保证结果int类型的高24位不受byte类型符号位影响  
				red = data[i * 3] << 16 & 0x00FF0000;
				green = data[i * 3 + 1] << 8 & 0x0000FF00;
				blue = data[i * 3 + 2] & 0x000000FF;

				// For bytes 12 34 56 the color is 0xFF123456; alpha is always FF.
				color[i] = 0xFF000000 | red | green | blue;
			}
		} else {
			for (int i = 0; i < color.length - 1; ++i) {
				red = data[i * 3] << 16 & 0x00FF0000;
				green = data[i * 3 + 1] << 8 & 0x0000FF00;
				blue = data[i * 3 + 2] & 0x000000FF;

				color[i] = 0xFF000000 | red | green | blue;
			}

			// 最后一个不完整的像素置为黑色
			color[color.length - 1] = 0xFF000000;
		}

		return color;
	}

}
