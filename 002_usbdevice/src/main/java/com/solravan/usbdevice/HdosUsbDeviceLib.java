/*
 * Drives a USB HID card reader from Android: it finds, claims and opens the reader, then sends
 * every command as HID feature reports over control transfers. Each command is built in a 255-byte
 * buffer. Byte 0 is dropped on send. Bytes 1 to 5 hold report id 0x02, type 0x08, subtype 0 and a
 * little-endian length. Byte 6 is the command code, followed by parameters and an XOR checksum
 * over bytes 2 onward. HidD_SetFeature sends the buffer, and HidD_GetFeature reads the reply back
 * into the same indexing with the status at byte 3. The higher flows chain these commands and map
 * each failed step to a negative code: contact and contactless power-on and APDU exchange, Mifare
 * block access, ID card reading, magnetic track reading and social security card reading.
 * openDevice must succeed first, because commands check isOpen or use usbConnection directly.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * usb device complete class
 * 
 */

public final class HdosUsbDeviceLib {

	/***
	 * jni interface function
	 */
	public final native
			int hdPrintf(String jstring);
	/**
	 * Native call that fills a JniReturnData; paymentInterface reads its result and pcICInfo
	 * fields.
	 */
	public final native JniReturnData
			getICCardInfo(JniReturnData s,int cardType);
	/**
	 * Native call given the object that getICCardInfo returned; paymentInterface reads its result
	 * and pchD55.
	 */
	public final native JniReturnData
			genARQC(JniReturnData s,int cardType);
	public final native JniReturnData
			getTxDetail(JniReturnData s,int cardType);
	/**
	 * Native call that turns the 1024-byte photo block plus a package name into image bytes;
	 * PICC_Reader_ReadIDMsg skips all photo output when it returns null.
	 */
	public final native byte[]
			HdosIdUnpack(byte[] jba,String jstring);


	/***
	 * static member
	 */
	private static PendingIntent permissionIntent;
	static{
		// The library loads when the class initialises, so every native method above is linked
		// before any instance exists; if loading fails, class initialisation throws.
		System.loadLibrary("HdosIdentityCard");
	}
	private Context context;
	/**
	 * Scratch buffer used only by demoBeepOn to receive the reply to the beep packet.
	 */
	private byte recvBuffer[] = new byte[32];
	/**
	 * Always 32 bytes long, so demoBeepOn's length guard always takes the branch that builds the
	 * 8-byte packet.
	 */
	private byte sendBuffer[] = new byte[32];
	/**
	 * One-element holder for the beep packet length that demoBeepOn passes to controlTransfer.
	 */
	private int  sendLength[] = new int[1];
    /**
     * Static switch shared by all instances; when true, ICC_Reader_pre_PowerOn runs the extra
     * activation exchange after power-on.
     */
    private static boolean enabled = true;//是否执行激活流程
	/**
	 * Success code returned by every command method; a failed step returns a negative value, and a
	 * few methods return the device's positive status byte instead.
	 */
	public  static final int IFD_OK = 0x0000;     // No errors
	/**
	 * Returned by command methods whose isOpen check fails, before they build any buffer.
	 */
	private static final int IFD_CLOSE_FAIL = -12; // device not open
	/**
	 * Flipped between 0 and 1 on each PICC_Reader_Application call; both states currently write
	 * 0x00 into byte 7 of that command.
	 */
	private byte toggleBit = '\0';
	/**
	 * Static and so shared across instances: set to 1 when a contactless reply's byte 7 has high
	 * nibble 0xF, then cleared by the next PICC_Reader_Application call, which sends pendingBytes
	 * instead of an APDU.
	 */
	private static int pendingFlag = 0;
	/**
	 * Holds reply bytes 7 and 8 of a pending contactless reply; they are sent back as bytes 8 and
	 * 9 of the follow-up command.
	 */
	private byte[] pendingBytes = new byte[3];
	
	// usb device object
	UsbManager usbManager;
	/**
	 * Set by openDevice to the matching device; it is kept across calls, so a later openDevice can
	 * reuse it even when no new match is found.
	 */
	UsbDevice usbDevice;
	/**
	 * The first HID interface on the device whose subclass and protocol are both 0.
	 */
	UsbInterface usbInterface;
	/**
	 * Assigned only after claimInterface succeeds, so a non-null value means the interface is
	 * claimed; isOpen and every transfer depend on it.
	 */
	UsbDeviceConnection usbConnection;

    /**
     * Registered in the constructor and unregistered in closeDevice, so each instance must be
     * closed exactly once.
     */
    private final BroadcastReceiver usbPermissionReceiver = new UsbPermissionReceiver(this);

	// Initial Construction
	public HdosUsbDeviceLib(Context context) {
		// The constructor builds the permission PendingIntent and registers the receiver for the
		// same custom action, so the answer to openDevice's permission request reaches
		// usbPermissionReceiver. permissionIntent is static, so each new instance replaces the
		// intent used by all of them.
		this.context = context;
		//register broadcast receiver
        permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.solravan.usbdevice.UsbDeviceLib.USB_PERMISSION"), 0);
        // The filter action must match the PendingIntent's action string exactly, or permission
        // results will not be delivered.
        IntentFilter usbPermissionFilter = new IntentFilter("com.solravan.usbdevice.UsbDeviceLib.USB_PERMISSION");
        this.context.registerReceiver(usbPermissionReceiver, usbPermissionFilter);
	}

	// find & open device
	public boolean openDevice()
	{
		// Scans attached devices for vendor 0x0717 and product 0x90D5, asks for permission when it
		// is missing, and picks the HID interface. It then opens the device, claims the interface
		// and finishes with a beep. It returns false when no device, no interface or no permission
		// is found, or when the device cannot be opened. Because the permission request is
		// asynchronous, the first call usually returns false and must be repeated after the user
		// grants access.
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		// An empty device list returns here, so the isEmpty test below always passes.
		if(deviceList.size() <= 0) return false;
		// find the HDOS device
		if (!deviceList.isEmpty()) {
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice usbDeviceTemp = deviceIterator.next();
				Log.d(TAG, "DeviceInfo: " + usbDeviceTemp.getVendorId() + " , " + usbDeviceTemp.getProductId());
				Log.d(TAG, "interface count: " + usbDeviceTemp.getInterfaceCount() );
				// Every matching device overwrites usbDevice, so when several match, the last one
				// in map iteration order is used.
				if(0x0717 == usbDeviceTemp.getVendorId() && 0x90D5 == usbDeviceTemp.getProductId())
				{
					System.out.println("zhaodao le "   );
					usbDevice = usbDeviceTemp;
					if(!usbManager.hasPermission(usbDevice))
					{
						usbManager.requestPermission(usbDevice, permissionIntent);
						// With no connection yet, isOpen fails and this beep only logs and returns
						// false.
						demoBeepOn();
					}
				}
			}
		}

		if(usbDevice != null) {
			Log.d(TAG, "interfaceCounts : "+usbDevice.getInterfaceCount());
			for(int i=0 ; i < usbDevice.getInterfaceCount(); i++) {
				UsbInterface usbIf = usbDevice.getInterface(i);
				Log.d(TAG, "interface class =" +usbIf.getInterfaceClass()
						+" ;InterfaceSubclass=" + usbIf.getInterfaceSubclass()
						+" ;InterfaceProtocol=" + usbIf.getInterfaceProtocol());
				// Only a HID-class interface with subclass 0 and protocol 0 is accepted; the loop
				// stops at the first one.
				if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
						&& usbIf.getInterfaceSubclass() == 0
						&& usbIf.getInterfaceProtocol() == 0) {
					usbInterface = usbIf;
					break;
				}
			}
		}

		if(usbInterface != null)
		{
			if (usbManager.hasPermission(usbDevice)) {
				Log.d(TAG, "has permission");
				// Claim Device
				UsbDeviceConnection usbConnectionTemp =  usbManager.openDevice(usbDevice);
				// openDevice returns null when the device cannot be opened; this returns false
				// without touching usbConnection.
				if(usbConnectionTemp == null)		return false;
				if (usbConnectionTemp.claimInterface(usbInterface, true)) {
					usbConnection = usbConnectionTemp;
				} else {
					// On claim failure the temporary connection is closed and usbConnection keeps
					// its earlier value, so on a first call demoBeepOn then returns false.
					usbConnectionTemp.close();
				}
			}else
			{
				Log.d(TAG, "no permission");
				return false;
			}
			// and beep prompt
			return demoBeepOn();
		}
		return false;
	}
	//isOpen
	public boolean isOpen()
	{
		// All four fields must be set, and permission is checked again on each call because it can
		// be lost after openDevice.
		if(usbManager == null || usbDevice == null  || usbInterface == null || usbConnection == null) return false;
		if (usbManager.hasPermission(usbDevice))
		    return true;
		else
		    return false;

	}
	// payment flow start
	public JniReturnData paymentInterface( int cardType)
	{
		// Reads card data through the native getICCardInfo, cuts three tagged fields out of
		// pcICInfo, then calls the native genARQC for the pchD55 field. result is 0 on success, -1
		// when reading card info fails and -2 when genARQC fails. Each field is a marker letter,
		// three ASCII decimal digits of length, then the value. For example, "E005ABCDE" gives
		// tempLen = 0*100 + 0*10 + 5 = 5, so the value is substring(indexIC1+4, indexIC1+9) =
		// "ABCDE".
		int  tempLen;
		JniReturnData jniReturnData = new JniReturnData();
		JniReturnData jniCardInfo = new JniReturnData();
		jniReturnData.result = 0;
		//getICCardInfo
		jniCardInfo = this.getICCardInfo(jniCardInfo, cardType);
		if(jniCardInfo.result< 0)
		{
			jniReturnData.result = -1;
			return jniReturnData;
		}
		//field marker index
		int indexIC1 = jniCardInfo.pcICInfo.indexOf("E");
		int indexIC2 = jniCardInfo.pcICInfo.indexOf("I");
		int indexIC3 = jniCardInfo.pcICInfo.indexOf("J");
		//E
		tempLen = (jniCardInfo.pcICInfo.charAt(indexIC1+1)-'0')*100 + (jniCardInfo.pcICInfo.charAt(indexIC1+2)-'0')*10 + (jniCardInfo.pcICInfo.charAt(indexIC1+3)-'0');
		jniReturnData.secondTrackinformation = jniCardInfo.pcICInfo.substring(indexIC1 + 4, indexIC1 + tempLen+4);
		//I
		tempLen = (jniCardInfo.pcICInfo.charAt(indexIC2+1)-'0')*100 + (jniCardInfo.pcICInfo.charAt(indexIC2+2)-'0')*10 + (jniCardInfo.pcICInfo.charAt(indexIC2+3)-'0');
		jniReturnData.effectiveDate = jniCardInfo.pcICInfo.substring(indexIC2 + 4, indexIC2 + tempLen + 4);
		//J
		tempLen = (jniCardInfo.pcICInfo.charAt(indexIC3+1)-'0')*100 + (jniCardInfo.pcICInfo.charAt(indexIC3+2)-'0')*10 + (jniCardInfo.pcICInfo.charAt(indexIC3+3)-'0');
		jniReturnData.ICCardNumber	 = jniCardInfo.pcICInfo.substring(indexIC3 + 4, indexIC3 + tempLen + 4);
		//genARQC
		jniCardInfo = this.genARQC(jniCardInfo, cardType);
		if(jniCardInfo.result<0)
		{
			jniReturnData.result = -2;
			return jniReturnData;
		}
		jniReturnData.pchD55 = jniCardInfo.pchD55;

		return jniReturnData;
	}

	/**
	 * encapsulation
	 */
// beepOn
	public boolean demoBeepOn()
	{
		// Sends a fixed 8-byte packet straight through controlTransfer and reads the reply into
		// recvBuffer. Unlike HidD_SetFeature, the buffer is not shifted, so sendBuffer[0] here
		// plays the role of byte 1 in the command buffers built elsewhere. Request type 0x21 with
		// request 9 is the HID class SET_REPORT, and 0xA1 with request 1 is GET_REPORT. A timeout
		// of 0 waits without limit. It returns true whenever the device is open, whatever either
		// transfer returns.
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return false;
		}
		// build the LED/beep control packet
		if (sendBuffer.length < 8) {
			sendLength[0] = -1;
		} else {
			sendBuffer[0] = 0x02;
			sendBuffer[1] = 0x08;
			sendBuffer[2] = 0x00;
			sendBuffer[3] = 0x02;
			sendBuffer[4] = 0x00;
			sendBuffer[5] = (byte) 0xB2;
			sendBuffer[6] = 0x14;
			sendBuffer[7] = (byte) 0xAC;
			sendLength[0] = 8;
		}
		usbConnection.controlTransfer(0x21,9,0x2000,0,sendBuffer,sendLength[0],0);
		usbConnection.controlTransfer(0xA1,1,0x2000,0,recvBuffer,recvBuffer.length,0);
		Log.i(TAG, "beepOn");
		return true;
	}

    /**
     * api interface
     */
	public int requestM1(byte[] Response) {
		// Runs the type A card selection sequence: SetTypeA, Request, anticoll and Select(0x41).
		// Steps one to four map to -1 through -4. On success Response holds the UID length byte
		// followed by the UID bytes.
		int rtn = PICC_Reader_SetTypeA();
		if(rtn != IFD_OK) {
			return -1;
		}
		rtn = PICC_Reader_Request();
		if(rtn != IFD_OK) {
			return -2;
		}
		rtn =  PICC_Reader_anticoll(Response);
		if(rtn != IFD_OK) {
			return -3;
		}

		rtn = PICC_Reader_Select((byte)0x41);
		if(rtn != IFD_OK){
			return -4;
		}
		return rtn;
	}
	// pre_powerOn
	public int PICC_Reader_pre_PowerOn(byte[] Response) {
		// Runs the same four steps as requestM1, then PICC_Reader_PowerOnTypeA, which overwrites
		// Response from index 0 with the power-on reply. It returns that reply's length, or -5
		// when the length is 0 or negative or the power-on fails.
		int rtn = PICC_Reader_SetTypeA();
		if(rtn != IFD_OK) {
			return -1;
		}
		rtn = PICC_Reader_Request();
		if(rtn != IFD_OK){
			return -2;
		}
		rtn = PICC_Reader_anticoll(Response);
		if(rtn != IFD_OK){
			return -3;
		}

		rtn = PICC_Reader_Select((byte)0x41);
		if(rtn != IFD_OK){
			return -4;
		}

		rtn = PICC_Reader_PowerOnTypeA(Response);
		if(rtn <=0){
			return -5;
		}
		return rtn;
	}

	// writeMifareCard
	public int writeMifareCard(byte Mode,byte Addr,byte SecNr,byte[] Key,byte[] mifareData){
		// Loads the 6-byte key into the reader, authenticates the sector and writes 16 bytes to
		// the block at Addr. The steps fail with -1, -2 and -3, so a card must already be
		// selected, for example by requestM1.
		int rtn;
		rtn = PICC_Reader_LoadKey(Mode,SecNr,Key);
		if(rtn != IFD_OK) {
			return -1;
		}
		rtn = PICC_Reader_Authentication(Mode, SecNr);
		if(rtn != IFD_OK) {
			return -2;
		}
		rtn = PICC_Reader_Write(Addr,mifareData);
		if(rtn != IFD_OK) {
			return -3;
		}
		return IFD_OK;
	}

	// readMifareCard
	public int readMifareCard(byte Mode,byte Addr,byte SecNr,byte[] Key,byte[] Response){
		// Same key-load and authenticate steps as writeMifareCard, then reads 16 bytes of block
		// Addr into Response; the steps fail with -1, -2 and -3.
		int rtn;
		rtn = PICC_Reader_LoadKey(Mode,SecNr,Key);
		if(rtn != IFD_OK) {
			return -1;
		}
		rtn = PICC_Reader_Authentication(Mode, SecNr);
		if(rtn != IFD_OK) {
			return -2;
		}
		rtn = PICC_Reader_Read(Addr,Response);
		if(rtn != IFD_OK) {
			return -3;
		}
		return IFD_OK;
	}

	//write mifare
	public int PICC_Reader_LoadKey(byte Mode, byte SecNr, byte[] Key) {
		// The length field 0x0009 counts the bytes from the command code through the data: code,
		// Mode, SecNr and the 6 key bytes. This rule holds for every command: length = 1 +
		// parameter count. The checksum loop XORs bytes 2 to 14 and stores the result at 15, just
		// after the last key byte. Key must have at least 6 bytes. A reply is accepted only when
		// bytes 1 and 2 are both 0x02, and a positive status byte gives -20.
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x09;
		puchCommand[5] = 0x00;
		puchCommand[6] = 0x4C;
		puchCommand[7] = Mode;
		puchCommand[8] = SecNr;
		for (int i = 0; i < 6; i++) {
			puchCommand[9 + i] = Key[i];
		}
		// crc6
		byte ucChkXor = 0; // checksum
		for (int i = 2; i < 2 + 6  + 7; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[15] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {
			return -20;
		}
		return IFD_OK;
	}

	/**
	 * Frame is code 0x44, Mode and SecNr, with length 3. The checksum covers bytes 2 to 9, and
	 * byte 9 is still 0 when it is XORed, so the result is unchanged.
	 */
	public int PICC_Reader_Authentication(byte Mode, byte SecNr) {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x03;
		puchCommand[5] = 0x00;
		puchCommand[6] = 0x44;
		puchCommand[7] = Mode;
		puchCommand[8] = SecNr;
		// crc6
		byte ucChkXor = 0; // checksum
		for (int i = 2; i < 7 + 3; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[9] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {
			return -20;
		}
		return IFD_OK;
	}

	/**
	 * The reply carries a length at byte 4 and data from byte 5. Exactly 16 bytes are copied, so
	 * Response must hold at least 16.
	 */
	public int PICC_Reader_Read(byte Addr, byte[] Response) {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x02;
		puchCommand[5] = 0x00;
		puchCommand[6] = 0x46;
		puchCommand[7] = Addr;
		// crc6
		byte ucChkXor = 0; // checksum
		for (int i = 2; i < 6 + 2; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[8] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {
			return -20;
		}
		for (int i = 0; i < 16; i++) {
			Response[i] = pbtOutBuf[5 + i];
		}
		return IFD_OK;
	}

	/**
	 * Length 0x12 = 18 covers code 0x47, Addr and the 16 data bytes at offsets 8 to 23. The
	 * checksum loop runs to byte 29, but bytes 24 to 29 are still zero from Arrays.fill, so the
	 * result stored at 24 covers only the real frame. mifareData must hold 16 bytes.
	 */
	public int PICC_Reader_Write(byte Addr, byte[] mifareData) {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x12;
		puchCommand[5] = 0x00;
		puchCommand[6] = 0x47;
		puchCommand[7] = Addr;
		for (int i = 0; i < 16; i++) {
			puchCommand[8 + i] = mifareData[i];
		}
		//  crc6
		byte ucChkXor = 0; // checksum
		for (int i = 2; i < 24 + 6; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[24] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {
			return -20;
		}
		return IFD_OK;

	}

	// icc preposition
	public int ICC_Reader_pre_PowerOn( byte ICC_Slot_No,  byte[] Response) {
		// Powers on the contact slot with code 0x74 and returns the reply length, after copying
		// that many bytes from reply offset 5 into Response. Slot 0x01 maps to 0x0C and slots 0x11
		// to 0x14 map to 0x0D to 0x10. Any other slot leaves byte 7 at 0. A positive status gives
		// -4. Because pbtOutBuf[4] is read as a signed byte, only lengths 0 to 127 are copied.
		// When enabled is set, the reply bits can trigger the extra exchange below before the
		// length is returned.
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		int index = 0;
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;//report id
		puchCommand[2] = 0x08;//pack head mode/type
		puchCommand[3] = 0x00;//subtype
		puchCommand[4] = 0x03;//len l
		puchCommand[5] = 0x00;//len h
		puchCommand[6] = 0x74;
		if(0x01 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0C;
		}else if(0x11 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0D;
		}else if(0x12 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0E;
		}else if(0x13 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0F;
		}else if(0x14 == ICC_Slot_No)
		{
			puchCommand[7] = 0x10;
		}
		
		puchCommand[8] = 0x13;

		// crc6
		puchCommand[9] = (byte) (puchCommand[2] ^ puchCommand[3] ^ puchCommand[4] ^ puchCommand[5] ^ puchCommand[6]^ puchCommand[7] ^ puchCommand[8]);

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);
		if(pbtOutBuf[3] > 0)
			return -4;

		long ucLength = pbtOutBuf[4];

		for(int i = 0 ; i < ucLength ; i++)
		{
			Response[index++] = pbtOutBuf[4 + 1+i];
		}
		// The activation path runs only when reply byte 6 has a nonzero low nibble and bit 0x10
		// set; otherwise the method returns the length untouched.
		boolean actEnabled = enabled;//是否激活
		if(actEnabled){
			byte ucStatByte;
			byte actStatus;
			if((ucStatByte= (byte) (pbtOutBuf[6] & 0x0f)) > 0 )
			{
				if((actStatus = (byte) (pbtOutBuf[6] & 0x10)) == 0x10)
				{
					/**
					 * 开始激活
					 */
					byte[] ppsCommand = new byte[]{(byte) 0xFF, 0x10, 0x12, (byte) 0xFD};
					byte[] ppsResponse = new byte[20];
					// Byte 2 of the 4-byte command is taken from reply byte 7, and byte 3 is the
					// XOR of bytes 0 to 2.
					ppsCommand[2] = pbtOutBuf[7];
					ppsCommand[3] = (byte) (ppsCommand[0] ^ ppsCommand[1] ^ ppsCommand[2]);
					// When bit 0x80 of byte 6 is set, bits 0x40 and 0x20 each add 1 to len, which
					// moves the tested byte to offset 8+len. For example, byte 6 = 0xD5 sets 0x40
					// but not 0x20, so len = 1 and bytes 9 and 10 are examined.
					if((ucStatByte= (byte) (pbtOutBuf[6] & 0x80)) == 0x80)
					{
						int len = 0;
						if((pbtOutBuf[6] & 0x40) == 0x40)
						{
							len++;
						}
						if((pbtOutBuf[6] & 0x20) == 0x20)
						{
							len++;
						}
						if((pbtOutBuf[8+len] & 0x10) == 0x10)
						{
							// In this branch the 4-byte exchange is skipped. The slot command is
							// sent only when the next byte lacks bit 0x10 and the high nibble of
							// reply byte 7 is 0x1 or 0x9.
							if((pbtOutBuf[8+1+len] & 0x10) != 0x10 && ((pbtOutBuf[7] & 0xf0) == 0x10||(pbtOutBuf[7] & 0xf0)==0x90))
							{
								sendSlotCommand(ICC_Slot_No, (byte) 0, pbtOutBuf[7]);
							}
						}
						else
						{
							ICC_Reader_Application(ICC_Slot_No, 4, ppsCommand, ppsResponse);
							// The four checks differ only in the low nibble of reply byte 7.
							// Together they return -1 when that nibble is 2, 3, 4 or 8, the echoed
							// first byte differs, and the low nibble of the second byte differs.
							// In every other case the code goes on to sendSlotCommand.
							if(((pbtOutBuf[7] & 0xf) == 2) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
							{
								return -1;
							}
							if(((pbtOutBuf[7] & 0xf) == 3) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
							{
								return -1;
							}
							if(((pbtOutBuf[7] & 0xf) == 4) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
							{
								return -1;
							}
							if(((pbtOutBuf[7] & 0xf) == 8) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
							{
								return -1;
							}
							sendSlotCommand(ICC_Slot_No, (byte) 0, pbtOutBuf[7]);
						}
					}
					else
					{
						ICC_Reader_Application(ICC_Slot_No, 4, ppsCommand, ppsResponse);
						if(((pbtOutBuf[7] & 0xf) == 2) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
						{
							return -1;
						}
						if(((pbtOutBuf[7] & 0xf) == 3) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
						{
							return -1;
						}
						if(((pbtOutBuf[7] & 0xf) == 4) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
						{
							return -1;
						}
						if(((pbtOutBuf[7] & 0xf) == 8) && (ppsResponse[0] != ppsCommand[0]) && ((ppsResponse[1] & 0xf) != (ppsCommand[1] & 0xf)) )
						{
							return -1;
						}
						sendSlotCommand(ICC_Slot_No, (byte) 0, pbtOutBuf[7]);
					}
				}
			}
		}
		// The power-on length is returned even when activation ran, so success is not an
		// indication that the extra exchange took place.
		return (int)ucLength;
	}
	/**
	 * Sends code 0x7A with the mapped slot, a zero byte and flag, with length 4. The checksum
	 * covers bytes 2 to 9 and is stored at 10. It has no isOpen check and reads no reply, so it
	 * always returns IFD_OK and relies on its caller having an open connection.
	 */
	private int sendSlotCommand(byte ICC_Slot_No, byte Operation, byte flag){
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;//report id
		puchCommand[2] = 0x08;//pack head mode/type
		puchCommand[3] = 0x00;//subtype
		puchCommand[4] = 0x04;//len l
		puchCommand[5] = 0x00;//len h
		puchCommand[6] = 0x7A;
		if (0x01 == ICC_Slot_No) {
			puchCommand[7] = 0x0C;
		} else if (0x11 == ICC_Slot_No) {
			puchCommand[7] = 0x0D;
		} else if (0x12 == ICC_Slot_No) {
			puchCommand[7] = 0x0E;
		} else if (0x13 == ICC_Slot_No) {
			puchCommand[7] = 0x0F;
		} else if (0x14 == ICC_Slot_No) {
			puchCommand[7] = 0x10;
		}

		puchCommand[8] = 0x00;

		puchCommand[9] = flag;
        // crc6
		byte ucChkXor = 0;
		for (int i = 2; i < 8 + 2; i++) {
			ucChkXor ^= puchCommand[i];
		}//check sum
		puchCommand[10] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		return IFD_OK;
	}
	// icc poweroff
	public int ICC_Reader_PowerOff(int ICC_Slot_No) {
		// Powers off the contact slot with code 0x73. The slot mapping matches
		// ICC_Reader_pre_PowerOn. On a device error it returns the positive status byte itself,
		// not a fixed negative code.
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x02;
		puchCommand[5] = 0x00;
		puchCommand[6] = 0x73;

		
		if(0x01 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0C;
		}else if(0x11 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0D;
		}else if(0x12 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0E;
		}else if(0x13 == ICC_Slot_No)
		{
			puchCommand[7] = 0x0F;
		}else if(0x14 == ICC_Slot_No)
		{
			puchCommand[7] = 0x10;
		}
		//  crc6
		byte ucChkXor = 0; // checksum
		for (int i = 2; i < 6 + 2; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[8] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {
			return pbtOutBuf[3];
		}
		return IFD_OK;
	}

	// icc deal
	
    public int ICC_Reader_Application(byte ICC_Slot_No, int Lenth_of_Command_APDU, byte [] Command_APDU_Str, byte[] Response_APDU_Str) {
        // Sends an APDU to a contact slot with code 0x72. The length field is
        // Lenth_of_Command_APDU + 3, covering code, slot, a zero byte and the APDU, split
        // little-endian over bytes 4 and 5. For a 5-byte APDU the field is 8, so sendFrames gets 8
        // + 7 = 15 bytes: index 0, header 1 to 5, code 6, slot 7, zero 8, APDU 9 to 13 and
        // checksum 14. It returns the response length, -20 on device status, or -15 when a
        // transfer fails.
        if (isOpen() == false) {
            Log.i(TAG, "Device not open");
            return IFD_CLOSE_FAIL;
        }
        byte puchCommand[] = new byte[255];
        byte pbtOutBuf[] = new byte[512];
        Arrays.fill(puchCommand, (byte) 0);
        pbtOutBuf[0] = '\0';
        puchCommand[1] = 0x02;
        puchCommand[2] = 0x08;
        puchCommand[3] = 0x00;
        puchCommand[4] = (byte) ((Lenth_of_Command_APDU + 3) % 256);
        puchCommand[5] = (byte) ((Lenth_of_Command_APDU + 3) / 256);
        puchCommand[6] = 0x72;
        if (0x01 == ICC_Slot_No) {
            puchCommand[7] = 0x0C;
        } else if (0x11 == ICC_Slot_No) {
            puchCommand[7] = 0x0D;
        } else if (0x12 == ICC_Slot_No) {
            puchCommand[7] = 0x0E;
        } else if (0x13 == ICC_Slot_No) {
            puchCommand[7] = 0x0F;
        } else if (0x14 == ICC_Slot_No) {
            puchCommand[7] = 0x10;
        }
        puchCommand[8] = 0x0;

        for (int i = 0; i < Lenth_of_Command_APDU; i++) {
            puchCommand[9 + i] = Command_APDU_Str[i];
        }
        //crc
        byte ucChkXor = 0;
        for (int i = 2; i < 7 + 2 + Lenth_of_Command_APDU; i++) {
            ucChkXor ^= puchCommand[i];
        }
        puchCommand[7 + 2 + 0 + Lenth_of_Command_APDU] = ucChkXor; // sum check

        // sendFrames splits the frame when it exceeds one 33-byte report; its negative code is
        // returned unchanged.
        int res = sendFrames(puchCommand, ((puchCommand[4] & 0xff) + ((puchCommand[5] & 0xff) << 8) + 7));
        if (res < 0) {
            return res;
        }

        int[] RcvLen = new int[1];
        try {
            int recvLen = 0;
            Arrays.fill(pbtOutBuf, (byte) 0);
            // The first read comes after 100 ms. While the status byte is 0x16 the reader is
            // polled again every 200 ms, with no count limit.
            Thread.sleep(100);
            HidD_GetFeature(pbtOutBuf, 33);
            while (pbtOutBuf[3] == 0x16) {
                Thread.sleep(200);
                HidD_GetFeature(pbtOutBuf, 33);
            }

			if (pbtOutBuf[3] > 0) {
				res = -20;
			} else {
				res = 0;
				// Byte 1 equal to 2 marks a single report with a one-byte length at offset 4.
				// Otherwise the length is two bytes, little-endian, at offsets 4 and 5. Data
				// always starts at offset 6.
				if (2 == pbtOutBuf[1]) {
					RcvLen[0] = pbtOutBuf[4] < 0 ? pbtOutBuf[4] + 256 : pbtOutBuf[4];
				}
				else {
					RcvLen[0] = (pbtOutBuf[4] < 0 ? pbtOutBuf[4] + 256 : pbtOutBuf[4]) + ((pbtOutBuf[5] < 0 ? pbtOutBuf[5] + 256 : pbtOutBuf[5]) << 8);
				}
				if (2 == pbtOutBuf[1]) {
					for (int i = 0; i < RcvLen[0]; i++) {
						Response_APDU_Str[recvLen++] = pbtOutBuf[6 + i];
					}
				} else if (-126 == pbtOutBuf[1]) {
					// The first report carries 27 data bytes, at offsets 6 to 32, and each later
					// report carries 31, at offsets 2 to 32. For RcvLen = 100: 27 are copied, 73
					// remain, two full reports bring that to 11, and the final read copies those
					// 11.
					for (int i = 0; i < 27; i++) {
						Response_APDU_Str[recvLen++] = pbtOutBuf[6 + i];
					}
					int remainLen = RcvLen[0] - 27;
					while (remainLen>31) {
						HidD_GetFeature(pbtOutBuf, 33);
						for (int i = 0; i < 31; i++) {
							Response_APDU_Str[recvLen++] = pbtOutBuf[2 + i];
						}
						remainLen = remainLen - 31;
					}
					if (HidD_GetFeature(pbtOutBuf, 33) > 0) {
						for (int i = 0; i < remainLen; i++) {
							Response_APDU_Str[recvLen++] = pbtOutBuf[2 + i];
						}
					} else {
						res = -15;
					}
				}

			}
		} catch (InterruptedException e) {
			// sneakyThrow lets the checked InterruptedException escape without a throws clause;
			// the thread's interrupt flag is not restored here.
			throw sneakyThrow(e);
		}

		if (res < 0) {
			return res;
		} else {
			return RcvLen[0];
		}

	}
	
	/**
	 * Frames of up to 33 bytes are sent as one report. Longer frames go out in pieces. First, the
	 * frame's first 33 bytes are sent with byte 1 set to 0x82; this changes the caller's array.
	 * Next, full 31-byte chunks are sent at offset 2 with marker 0x82, and the last chunk is sent
	 * with marker 2. Because HidD_SetFeature drops index 0, the first report carries 32 frame
	 * bytes. For sendLen = 70: 33 are sent, 37 remain, one 31-byte chunk leaves 6, and the final
	 * report carries 6. Any transfer returning 0 or less gives -15.
	 */
	private int sendFrames(byte[] sendData, int sendLen) {
        int ret = 0;
        byte[] tmpBuff = new byte[300];
        Arrays.fill(tmpBuff, (byte) 0);
        int index = 0;
        if (sendLen > 33) {
            sendData[1] = -126;
            for (int i = 0; i < 33; i++) {
                tmpBuff[i] = sendData[index++];
            }
            ret = HidD_SetFeature(tmpBuff, 33);
            if (ret > 0) {
                sendLen = sendLen - 33;
            } else {
                return -15;
            }
			while (sendLen > 31) {
				tmpBuff[1] = -126;
				for (int i = 0; i < 31; i++) {
					tmpBuff[2 + i] = sendData[index++];
				}
				ret = HidD_SetFeature(tmpBuff, 33);
				if (ret > 0) {
					sendLen = sendLen - 31;
				} else {
					return -15;
				}

			}
			tmpBuff[1] = 2;
			for (int i = 0; i < sendLen; i++) {
				tmpBuff[2 + i] = sendData[index++];
			}
			ret = HidD_SetFeature(tmpBuff, 33);
			if (ret <= 0) {
				return -15;
			}
		} else {
			for (int i = 0; i < sendLen; i++) {
				tmpBuff[i] = sendData[i];
			}
			ret = HidD_SetFeature(tmpBuff, 33);
			if (ret <= 0) {
				return -15;
			}
		}
		return IFD_OK;
	}

	//mifare
	public int PICC_Reader_SetTypeA() {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x02;
		puchCommand[5] = 0x00;
		puchCommand[6] = (byte) 0x87;
		puchCommand[7] = 0x41;
		// crc6
		byte ucChkXor = 0; // checksum
		for (int i = 2; i < 8; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[8] = ucChkXor;
		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {
			return pbtOutBuf[3];
		} else {
			return IFD_OK;
		}
	}

	/**
	 * Code 0x41, length 1. A malformed reply header gives -100 rather than -1, and a positive
	 * status is returned as is.
	 */
	public int PICC_Reader_Request() {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x01;
		puchCommand[5] = 0x00;
		puchCommand[6] = 0x41;
		// crc6
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 5 + 2; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[7] = ucChkXor;
		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature(pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -100;
		if (pbtOutBuf[3] > 0) {
			return pbtOutBuf[3];
		} else {
			return IFD_OK;
		}
	}

	/**
	 * Code 0x42. On success UID[0] gets the length from reply byte 4, and that many bytes from
	 * offset 5 follow, so UID needs room for length + 1 bytes.
	 */
	public int PICC_Reader_anticoll(byte[] UID) {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x01;
		puchCommand[5] = 0x00;
		puchCommand[6] = 0x42;
		// crc6
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 5 + 2; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[7] = ucChkXor;
		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -100;
		if (pbtOutBuf[3] > 0) {
			return pbtOutBuf[3];
		} else {
			long ulLen = pbtOutBuf[4];
			UID[0] = (byte) ulLen;
			for (int i = 0; i < ulLen; i++) {
				UID[1 + i] = pbtOutBuf[1 + 4 + i];
			}
			return IFD_OK;
		}
	}

	/**
	 * Card type 0x41 sends code 0x43; any other value sends 0x8A.
	 */
	public int PICC_Reader_Select(byte ucCardType) {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x01;
		puchCommand[5] = 0x00;
		if (ucCardType == 0x41) {
			puchCommand[6] = 0x43;
		} else {
			puchCommand[6] = (byte) 0x8a;
		}
		// crc6
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 5 + 2; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[7] = ucChkXor;
		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature(pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -100;
		if (pbtOutBuf[3] > 0) {
			return pbtOutBuf[3];
		} else {
			return IFD_OK;
		}
	}

	/**
	 * Code 0x85. The reply's byte 4 gives the count of bytes copied from offset 5 into Response,
	 * starting at index 0, and that count is returned; a positive status gives -20.
	 */
	public int PICC_Reader_PowerOnTypeA( byte [] Response) {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x01;
		puchCommand[5] = 0x00;
		puchCommand[6] = (byte) 0x85;
		// crc6
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 5 + 2; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[7] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {
			return -20;
		} else {
			long ulLen = pbtOutBuf[4];
			for (int i = 0; i < ulLen; i++) {
				Response[i] = pbtOutBuf[1 + 4 + i];
			}

			return (int) ulLen;
		}
	}

	/**
	 * Same frame as PICC_Reader_SetTypeA but with parameter 0x42; the header test is written
	 * inverted and gives the same results.
	 */
	public int PICC_Reader_SetTypeB() {
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x02;
		puchCommand[5] = 0x00;
		puchCommand[6] = (byte) 0x87;
		puchCommand[7] = 0x42;
		// crc6
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 8; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[8] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if ((pbtOutBuf[1] == 0x02) && (pbtOutBuf[2] == 0x02)) {
			if (pbtOutBuf[3] > 0) {

				return pbtOutBuf[3];
			} else {
				return IFD_OK;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Code 0x88, handled like PICC_Reader_PowerOnTypeA: the reply length is returned and that many
	 * bytes from offset 5 are copied into Response.
	 */
	public int PICC_Reader_PowerOnTypeB( byte [] Response)
	{
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x01;
		puchCommand[5] = 0x00;
		puchCommand[6] = (byte) 0x88;
		// crc6
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 5 +2; i++)
			ucChkXor ^= puchCommand[i];
		puchCommand[7] = ucChkXor;
		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if (pbtOutBuf[1] != 0x02 || pbtOutBuf[2] != 0x02)
			return -1;
		if (pbtOutBuf[3] > 0) {  
			return (-20);
		} else {
			long ulLen = pbtOutBuf[4];
			for (int i = 0; i < ulLen; i++) {
				Response[i] = pbtOutBuf[1 + 4 + i];
			}
			return (int) ulLen;
		}
	}

	/**
	 * Reads an ID card in three steps: code 0xB0 (failure gives -2), code 0xB1 (failure gives -4),
	 * then code 0xB4, whose reply may span many reports. The collected bytes are cut at fixed
	 * offsets: name at 0, sex at 30, nation at 32, birth at 36, address at 52, number at 122,
	 * issuer at 158, start date at 188, end date at 204 and photo at 256. Text fields are copied
	 * raw behind an FF FE byte-order mark, which is UTF-16 little-endian. Digit fields keep every
	 * second byte and are re-encoded with Java's "Unicode" charset, which writes UTF-16 with a
	 * big-endian FE FF mark. Each output array must be large enough for its copy.
	 */
	public int PICC_Reader_ReadIDMsg( byte[] pBmpFile,byte[] pName,byte[] pSex,byte[] pNation,byte[] pBirth,byte[] pAddress,byte[] pIDNo,byte[] pDepartment,byte[] pEffectDate,byte[] pExpireDate,byte[] sAppendsfz,String pkName) {
		try {

		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		long startTicks, endTicks;
		startTicks = System.currentTimeMillis();

		int rc = 0;

		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x01;
		puchCommand[5] = 0x00;
		puchCommand[6] = (byte) 0xB0;

		// crc6
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 5 +2; i++)
			ucChkXor ^= puchCommand[i];
		puchCommand[5 +2] = ucChkXor;
		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature( pbtOutBuf, 33);

		if(pbtOutBuf[3]>0){
			rc=-2;
		}
		else {
			rc =0;
		}
		if(rc!=0){
			return -2;
		}
		//选卡
		byte  sendSfzCard[] = new byte[255];
		byte recv[] = new byte[255];

		Arrays.fill(sendSfzCard, (byte) 0);
		recv[0] = '\0';
		sendSfzCard[1] = 0x02;
		sendSfzCard[2] = 0x08;
		sendSfzCard[3] = 0x00;
		sendSfzCard[4] = 0x01;
		sendSfzCard[5] = 0x00;
		sendSfzCard[6] = (byte) 0xB1;
		// crc6
		byte crcres = 0;
		for (int i = 2; i < 5 + 2; i++) {
			crcres ^= sendSfzCard[i];
		}
		sendSfzCard[5 + 2] = crcres;
		HidD_SetFeature(sendSfzCard, 33);
		HidD_GetFeature(recv, 33);

		if (recv[3] > 0) {
			rc =-2;
		}
		else {
			rc = 0;
		}

		if (rc != 0) {
			return -4;
		}
		//读取身份证信息
		byte idInfo[] = new byte[1300];
		int nLen=0;

		byte sendCard2[] = new byte[255];
		byte recv2[] = new byte[2048];
		Arrays.fill(sendCard2, (byte) 0);
		recv2[0] = '\0';
		sendCard2[1] = 0x02;
		sendCard2[2] = 0x08;
		sendCard2[3] = 0x00;
		sendCard2[4] = 0x01;
		sendCard2[5] = 0x00;
		sendCard2[6] = (byte) 0xB4;
		// CRC6
		byte crc6 = 0;
		for (int i = 2; i < 5 + 2; i++) {
			crc6 ^= sendCard2[i];
		}
		sendCard2[5 + 2] = crc6;
		HidD_SetFeature(sendCard2, 33);
		HidD_GetFeature(recv2, 33);
		long ulLen;
		// A positive status stores -20 in ulLen, which later makes the method return -4.
		if (recv2[3] > 0) {
			ulLen = -20;
		}
		else{
			ulLen = recv2[4];
			if (0x02 == recv2[1]) {
				for (int i = 0; i < ulLen; i++) {
					idInfo[nLen++] = recv2[1 + 5 + i];
				}
			}
			else if (-126 == recv2[1]) {
				int recvLen = 0;
				// In a multi-report reply the high length byte at offset 5 is added. The first
				// report supplies 27 bytes, and nBlocks = ceil(remaining / 31). For ulLen = 1295:
				// 1268 remain, nBlocks = 1267/31 + 1 = 41, forty full blocks give 1240 bytes, and
				// the last block copies 28, for 1295 in total within the 1300-byte idInfo.
				ulLen += recv2[5]<<8;
				for (int i = 0; i < 27; i++) {
					idInfo[nLen++] = recv2[1 + 5 + i];
				}
				long remainLen = ulLen - 27;
				int nBlocks = 0;
				if (remainLen == 0) {
					nBlocks = 0;
				}
				else {
					nBlocks = (int) ((remainLen - 1) / 31 + 1);
				}
				while (nBlocks > 0) {
					if (nBlocks != 1) {
						HidD_GetFeature( recv2, 33);
						for (int i = 0; i < 31; i++) {
							idInfo[nLen++] = recv2[1 + 1 + i];
							recvLen++;
						}
					}
					else {
						int temLen = (int) (remainLen - recvLen);
						HidD_GetFeature( recv2, 33);
						for (int i = 0; i < temLen; i++) {
							idInfo[nLen++] = recv2[1 + 1 + i];
						}
					}
					nBlocks--;
				}
			}
		}

		int rt = (int)ulLen;
		endTicks = System.currentTimeMillis();

		long msTime = endTicks - startTicks;
		// Only a timing printout; it has no effect on the result.
		System.out.println("读取身份证耗时:  " + msTime / 1000 + "." + msTime % 1000 + " s");

		if (rt < 0) {
			return -4;
		}

		//身份信息输出

		//姓名

		byte[] bytePrefix = {(byte)0xff, (byte)0xfe};
		byte[] pNametmp = new byte[32];
		pNametmp[0] = bytePrefix[0];
		pNametmp[1] = bytePrefix[1];
		// The name is 30 bytes of UTF-16 text behind the 2-byte mark, so pName receives 32 bytes.
		System.arraycopy(idInfo, 0, pNametmp, 2, 30);

		System.arraycopy(pNametmp, 0, pName, 0, pNametmp.length);

		//性别
		byte[] sexField = new byte[2];
		System.arraycopy(idInfo, 30, sexField, 0, sexField.length);
		byte[] text = null;
		// An ASCII '1' or '2' in the first byte picks one of the two labels; any other value gives
		// the catch-all label.
		if(sexField[0] == '1')
		{
			text="男".getBytes("Unicode");
		}
		else if(sexField[0] == '2')
		{
			text="女".getBytes("Unicode");
		}
		else
		{
			text="其他".getBytes("Unicode");
		}
		System.arraycopy(text, 0, pSex, 0, text.length);


		//民族
		byte[] nationField = new byte[4];
		byte[] nationAsc = new byte[2];
		System.arraycopy(idInfo, 32, nationField, 0, nationField.length);

		// Each field character is two bytes, so taking every even index keeps the low byte of
		// each. Two ASCII digits then parse as the nation number.
		for(int i = 0;i<nationAsc.length; i++){
			nationAsc[i] = nationField[i*2];
		}

		String nationCode = new String(nationAsc);
		String nationCodeStr=null;
		int nationNo;
		try {
			nationNo = Integer.parseInt(nationCode);
		} catch (NumberFormatException e) {
			// Non-numeric input becomes 0, which falls to the default label in the switch.
			nationNo = 0;
		}

		switch (nationNo){
			case 1:	nationCodeStr="汉";
				break;

			case 2:nationCodeStr="蒙古";
				break;

			case 3:nationCodeStr="回";
				break;

			case 4:nationCodeStr="藏";
				break;

			case 5:nationCodeStr="维吾尔";
				break;

			case 6:nationCodeStr="苗";
				break;

			case 7:nationCodeStr="彝";
				break;

			case 8:nationCodeStr="壮";
				break;

			case 9:nationCodeStr="布依";
				break;

			case 10:nationCodeStr="朝鲜";
				break;

			case 11:nationCodeStr="满";
				break;

			case 12:nationCodeStr="侗";
				break;

			case 13:nationCodeStr="瑶";
				break;

			case 14:nationCodeStr="白";
				break;

			case 15:nationCodeStr="土家";
				break;

			case 16:nationCodeStr="哈尼";
				break;

			case 17:nationCodeStr="哈萨克";
				break;

			case 18:nationCodeStr="傣";
				break;

			case 19:nationCodeStr="黎";
				break;

			case 20:nationCodeStr="傈僳";
				break;

			case 21:nationCodeStr="佤";
				break;

			case 22:nationCodeStr="畲";
				break;

			case 23:nationCodeStr="高山";
				break;

			case 24:nationCodeStr="拉祜";
				break;

			case 25:nationCodeStr="水";
				break;

			case 26:nationCodeStr="东乡";
				break;

			case 27:nationCodeStr="纳西";
				break;

			case 28:nationCodeStr="景颇";
				break;

			case 29:nationCodeStr="柯尔克孜";
				break;

			case 30:nationCodeStr="土";
				break;

			case 31:nationCodeStr="达斡尔";
				break;

			case 32:nationCodeStr="仫佬";
				break;

			case 33:nationCodeStr="羌";
				break;

			case 34:nationCodeStr="布朗";
				break;

			case 35:nationCodeStr="撒拉";
				break;

			case 36:nationCodeStr="毛南";
				break;

			case 37:nationCodeStr="仡佬";
				break;

			case 38:nationCodeStr="锡伯";
				break;

			case 39:nationCodeStr="阿昌";
				break;

			case 40:nationCodeStr="普米";
				break;

			case 41:nationCodeStr="塔吉克";
				break;

			case 42:nationCodeStr="怒";
				break;

			case 43:nationCodeStr="乌孜别克";
				break;

			case 44:nationCodeStr="俄罗斯";
				break;

			case 45:nationCodeStr="鄂温克";
				break;

			case 46:nationCodeStr="德昂";
				break;

			case 47:nationCodeStr="保安";
				break;

			case 48:nationCodeStr="裕固";
				break;

			case 49:nationCodeStr="京";
				break;

			case 50:nationCodeStr="塔塔尔";
				break;

			case 51:nationCodeStr="独龙";
				break;

			case 52:nationCodeStr="鄂伦春";
				break;

			case 53:nationCodeStr="赫哲";
				break;

			case 54:nationCodeStr="门巴";
				break;

			case 55:nationCodeStr="珞巴";
				break;

			case 56:nationCodeStr="基诺";
				break;

			default:nationCodeStr="其他";
				break;
		}

		// The chosen label is encoded as UTF-16 with a leading FE FF mark, so pNation needs 2
		// bytes plus 2 per character.
		text=nationCodeStr.getBytes("Unicode");
		System.arraycopy(text, 0, pNation, 0, text.length);
		//出生日期
		byte[] birthField = new byte[16];
		byte[] birthAsc = new byte[8];
		System.arraycopy(idInfo, 36, birthField, 0, birthField.length);
		for(int i = 0;i<birthAsc.length; i++){
			birthAsc[i] = birthField[i*2];
		}
		String birthday = new String(birthAsc);
		text=birthday.getBytes("Unicode");
		System.arraycopy(text, 0, pBirth, 0, text.length);
		//住址
		byte[] addrBytePrefix = {(byte)0xff, (byte)0xfe};
		byte[] address = new byte[72];
		address[0] = addrBytePrefix[0];
		address[1] = addrBytePrefix[1];
		// The address is 70 raw bytes from offset 52; with the mark, 72 bytes go into pAddress.
		System.arraycopy(idInfo, 52, address, 2, address.length-2);

		System.arraycopy(address, 0, pAddress, 0, address.length);
		//公民身份号码
		byte[] idNoField = new byte[36];
		byte[] idNoAsc = new byte[18];
		// The 36-byte field holds 18 two-byte characters; their low bytes form the 18-character
		// number.
		System.arraycopy(idInfo, 122, idNoField, 0, idNoField.length);
		for(int i = 0;i<idNoAsc.length; i++){
			idNoAsc[i] = idNoField[i*2];
		}
		String no = new String(idNoAsc);
		text=no.getBytes("Unicode");
		System.arraycopy(text, 0, pIDNo, 0, text.length);
		//签发机关
		byte[] addrBytePrefix2 = {(byte)0xff, (byte)0xfe};
		byte[] department = new byte[32];
		department[0] = addrBytePrefix2[0];
		department[1] = addrBytePrefix2[1];
		// The issuer is 30 raw bytes from offset 158, stored behind the mark in 32 bytes.
		System.arraycopy(idInfo, 158, department, 2, department.length-2);

		System.arraycopy(department, 0, pDepartment, 0, department.length);
		//有效期限
		//起始日期
		byte[] effectDateField = new byte[16];
		byte[] effectDateAsc = new byte[8];
		System.arraycopy(idInfo, 188, effectDateField, 0, effectDateField.length);
		for(int i = 0;i<effectDateAsc.length; i++){
			effectDateAsc[i] = effectDateField[i*2];
		}
		String effectDate = new String(effectDateAsc);
		text=effectDate.getBytes("Unicode");
		System.arraycopy(text, 0, pEffectDate, 0, text.length);

		//结束日期
		byte[] expireDateField = new byte[16];
		byte[] expireDateAsc = new byte[8];
		byte[] expire = new byte[18];

		expire[0] = addrBytePrefix2[0];
		expire[1] = addrBytePrefix2[1];
		System.arraycopy(idInfo, 204, expireDateField, 0, expireDateField.length);
		// A zero second byte means the first character's high byte is 0, so the field is treated
		// as 8 ASCII digits. Otherwise the raw 16 bytes are kept as UTF-16 text behind the mark,
		// 18 bytes in all.
		if (0 == expireDateField[1]){
			for(int i = 0;i<expireDateAsc.length; i++){
				expireDateAsc[i] = expireDateField[i*2];
			}
			String expireDate = new String(expireDateAsc);
			text=expireDate.getBytes("Unicode");
			System.arraycopy(text, 0, pExpireDate, 0, text.length);
		}
		else
		{
			System.arraycopy(expireDateField, 0, expire, 2, expireDateField.length);
			System.arraycopy(expire, 0, pExpireDate, 0, expire.length);
		}

		//照片数据
		byte[] srcImage = new byte[1025];
		Arrays.fill(srcImage, (byte)0);
		// The 1024 photo bytes are copied into a 1025-byte zeroed buffer, so the last byte passed
		// to the native unpacker is 0. The raw block is also written to the app's files directory;
		// write errors are only printed.
		System.arraycopy(idInfo, 256, srcImage, 0, 1024);
		try {
			File filesDir = context.getFilesDir();
			String fileAddrSrc1024= filesDir.getPath()+"/转换前的1024字节.txt";
			FileOutputStream fout2 = new FileOutputStream(fileAddrSrc1024);
			fout2.write(srcImage);
			fout2.flush();
			fout2.close();
		}catch (Exception e){
			e.printStackTrace();
		}

		byte dstImagetemp[];

		// When unpacking returns null, pBmpFile is left untouched and the method still returns
		// IFD_OK.
		if ( null!= (dstImagetemp = HdosIdUnpack(srcImage,pkName))){

			try {
				File filesDir = context.getFilesDir();
				String fileAddrDst = filesDir.getPath()+"/转换后的38556字节.txt";
				FileOutputStream fout2 = new FileOutputStream(fileAddrDst);
				fout2.write(dstImagetemp);
				fout2.flush();
				fout2.close();
			}catch (Exception e){
				e.printStackTrace();
			}
			// headLen is half of 38556, so this loop reverses the whole buffer end to end.
			final int headLen = 19278;
			for(int nCnt = 0;nCnt < headLen;nCnt++){

				byte mid = dstImagetemp[nCnt];
				dstImagetemp[nCnt] = dstImagetemp[(headLen*2)-nCnt-1];
				dstImagetemp[(headLen*2)-nCnt-1] = mid;
			}

			// The 38556 bytes form 126 rows of 102*3 = 306 bytes, and swapping bytes nmCnt and 305
			// - nmCnt for 153 pairs reverses each row. After the full reversal above, the net
			// effect is that the row order is flipped while the bytes inside each row return to
			// their original order.
			for(int nCnt = 0;nCnt < 126;nCnt++){
				for(int nmCnt = 0;nmCnt < 153;nmCnt++){

					byte mid = dstImagetemp[nmCnt+nCnt*102*3];
					dstImagetemp[nmCnt+nCnt*102*3] = dstImagetemp[305-nmCnt+nCnt*102*3];
					dstImagetemp[305-nmCnt+nCnt*102*3] = mid;
				}
			}
			System.arraycopy(dstImagetemp, 0, pBmpFile, 0, 38556);

		}

		return IFD_OK;
		} catch (UnsupportedEncodingException e) {
			// getBytes("Unicode") declares UnsupportedEncodingException; it is rethrown unchecked.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reads magnetic track data with code 0x30, the track number (1 to 3) and ctime. An immediate
	 * reply fills getdata and rlen and returns IFD_OK. Status 0x16, any other positive status, or
	 * an out-of-range track makes it poll receiveFrames every 200 ms for up to ctime seconds. It
	 * returns 0 as soon as data arrives and -1 on a transfer failure. Otherwise it sends
	 * ICC_GetTimeOut(0x02) and returns the last poll code.
	 */
	public int Rcard(int ctime, int track, int[] rlen, byte[] getdata) {
		if (isOpen() == false) {
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		int rc = 0;
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		int recvLen = 0;
		if (track > 0) {
			if (track <= 3) {

				Arrays.fill(puchCommand, (byte) 0);
				pbtOutBuf[0] = '\0';
				puchCommand[1] = 0x02;
				puchCommand[2] = 0x08;
				puchCommand[3] = 0x00;
				puchCommand[4] = 0x02;
				puchCommand[5] = 0x00;
				puchCommand[6] = 0x30;

				puchCommand[7] = (byte) track;
				puchCommand[7 + 1 ] = (byte) ctime;
				// crc6
				byte ucChkXor = 0; // 校验和
				for (int i = 2; i < 8 + 1 + 1; i++) {
					ucChkXor ^= puchCommand[i];
				}
				puchCommand[7 + 1 + 1] = ucChkXor;

				HidD_SetFeature(puchCommand, 33);
				HidD_GetFeature( pbtOutBuf, 33);

				if (pbtOutBuf[3] > 0) {
					if (pbtOutBuf[3] == 0x16) {
						rc = -4;
					}
					else {
						rc = -1;
					}
				} else {
					// Masking with 0xff keeps lengths 128 to 255 positive here, unlike the
					// unmasked reads in other methods.
					long trackLen = pbtOutBuf[4] & 0xff;
					rlen[0] = (int) trackLen;
					if (0x02 == pbtOutBuf[1]) {
						for (int i = 0; i < trackLen; i++) {
							getdata[recvLen++] = pbtOutBuf[6 + i];
							System.out.println("--------0--------");
							System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
						}
					}
					else if (-126 == pbtOutBuf[1]) {
						trackLen += ((pbtOutBuf[5]&0xff)<<8);
						rlen[0] =(int) trackLen;
						for (int i = 0; i < 27; i++) {
							getdata[recvLen++] = pbtOutBuf[6 + i];
							System.out.println("--------1--------");
							System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
						}
						long remainLen = trackLen - 27;
						// nBlocks = remaining/31 + 1, rounded down, and the last block copies
						// whatever is left. For trackLen = 100: 73 remain, nBlocks = 3, two full
						// blocks give 62 and the last copies 11. An exact multiple of 31 ends with
						// a zero-byte final read.
						int nBlocks = (int) (remainLen / 31 + 1);
						int blockLen = 0;
						int temLen;
						while (nBlocks > 0) {
							if (nBlocks != 1) {
								HidD_GetFeature(pbtOutBuf, 33);
								for (int i = 0; i < 31; i++) {
									getdata[recvLen++] = pbtOutBuf[2 + i];
									System.out.println("--------2--------");
									System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
									blockLen++;
								}
							} else {
								temLen = (int) (remainLen - blockLen);
								HidD_GetFeature(pbtOutBuf, 33);
								for (int i = 0; i < temLen; i++) {
									getdata[recvLen++] = pbtOutBuf[2 + i];
									System.out.println("--------3--------");
									System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
								}
							}
							nBlocks--;
						}
					}
				}
			} else {

				rc = -4;
			}
		} else {

			rc = -4;
		}
		if (rc != 0) {

			// ctime seconds become ctime*5 polls of 200 ms; for ctime = 3 that is 15 polls over
			// about 3 seconds.
			long delaytime = ctime * 1000;
			for (int i = 0; i < delaytime; i += 200) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw sneakyThrow(e);
				}
				rc = receiveFrames(rlen, getdata);

				if (rc == 0) {
					return IFD_OK;
				} else if (rc == -1) {
					return -1;
				}

			}
			// Sent only after every poll ends without data; its result is not used.
			ICC_GetTimeOut((byte) 0x02);

		} else {
			return IFD_OK;
		}
		return rc;
	}

	/**
	 * Reads one pending track reply. A transfer of 0 or less, or status 1, gives -1. Any other
	 * nonzero status clears rlen and gives -2, as does an unknown byte 1. Otherwise the two-byte
	 * little-endian length at offsets 4 and 5 is stored in rlen, and the data from offset 6 is
	 * copied using the same 27-then-31 layout as Rcard.
	 */
	private int receiveFrames(int[] rlen, byte[] getdata) {
		int recvLen = 0;

		byte pbtOutBuf[] = new byte[255];
		pbtOutBuf[0] = '\0';

		if (HidD_GetFeature(pbtOutBuf, 33) <= 0) {
			return -1;
		}
		if (pbtOutBuf[3] == 1) {
			return -1;
		}

		else if (pbtOutBuf[3] != 0) {
			rlen[0] = 0;
			return -2;
		}

		if (pbtOutBuf[1] != 0x02 && pbtOutBuf[1] != -126) {
			return -2;
		}

		long trackLen = (pbtOutBuf[4] & 0xff) + ((pbtOutBuf[5] & 0xff) << 8);
		rlen[0] = (int) trackLen;
		if (0x02 == pbtOutBuf[1]) {
			for (int i = 0; i < rlen[0]; i++) {
				getdata[recvLen++] = pbtOutBuf[6 + i];
				System.out.println("--------9--------");
				System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
			}

		}   else if (-126 == pbtOutBuf[1]) {

			for (int i = 0; i < 27; i++) {
				getdata[recvLen++] = pbtOutBuf[6 + i];
				System.out.println("--------8--------");
				System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
			}
			trackLen -= 27;

			int nBlocks = (int) (trackLen / 31 + 1);

			int temLen1;
			while (nBlocks > 0) {
				if (nBlocks != 1) {
					HidD_GetFeature( pbtOutBuf, 33);
					for (int i = 0; i < 31; i++) {
						getdata[recvLen++] = pbtOutBuf[2 + i];
						System.out.println("--------6--------");
						System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
					}
				} else {
					// trackLen already excludes the first 27 bytes, so adding 27 back gives the
					// bytes still missing. For a total of 100: trackLen = 73, after two full
					// blocks recvLen = 89, and 73 - 89 + 27 = 11.
					temLen1 = (int) (trackLen - recvLen + 27);
					HidD_GetFeature( pbtOutBuf, 33);
					for (int i = 0; i < temLen1; i++) {
						getdata[recvLen++] = pbtOutBuf[2 + i];
						System.out.println("--------7--------");
						System.out.println("getdata[" + (recvLen - 1) + "]" + Integer.toHexString(getdata[recvLen - 1] & 0xff));
					}

				}
				nBlocks--;
			}
		}
		return IFD_OK;
	}

	/**
	 * Sends code 0xB3 with the mode byte and returns -2 on a positive status. It has no isOpen
	 * check, so the connection must already be open.
	 */
	public int ICC_GetTimeOut(byte ucMode) {
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[255];
		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = 0x02;
		puchCommand[5] = 0x00;
		puchCommand[6] = (byte) 0xB3;

		puchCommand[7] = ucMode;

		// CRC
		byte ucChkXor = 0; // Checksum
		for (int i = 2; i < 8 + 1; i++) {
			ucChkXor ^= puchCommand[i];
		}
		puchCommand[7 + 1] = ucChkXor;

		HidD_SetFeature(puchCommand, 33);
		HidD_GetFeature(pbtOutBuf, 33);

		if (pbtOutBuf[3] > 0) {
			return -2;
		}
		return IFD_OK;
	}

	/**
	 * Sends an APDU to the contactless card with code 0x86. The length field Lenth_of_Command_APDU
	 * + 3 covers the code, byte 7, byte 8 and the APDU, and the checksum sits at 9 + length. It
	 * returns RcvLen - 2, while all RcvLen bytes from reply offset 8 are copied into
	 * Response_APDU_Str. A positive status gives -20 and a failed transfer gives -15.
	 */
	public int PICC_Reader_Application(
			int Lenth_of_Command_APDU, byte [] Command_APDU_Str,byte[] Response_APDU_Str)
	{
		if(isOpen() == false)
		{
			Log.i(TAG, "Device not open");
			return IFD_CLOSE_FAIL;
		}
		byte puchCommand[] = new byte[255];
		byte pbtOutBuf[] = new byte[300];

		Arrays.fill(puchCommand, (byte) 0);
		pbtOutBuf[0] = '\0';
		puchCommand[1] = 0x02;
		puchCommand[2] = 0x08;
		puchCommand[3] = 0x00;
		puchCommand[4] = (byte) ((Lenth_of_Command_APDU + 3 ) % 256);
		puchCommand[5] = (byte) ((Lenth_of_Command_APDU + 3 ) / 256);
		puchCommand[6] = (byte) 0x86;
		if(toggleBit==0x00) toggleBit=0x01;
		else toggleBit=0x00;
		if(toggleBit==0x01){
			puchCommand[7] = 0x00;
		}else if(toggleBit==0x00){
			puchCommand[7] = 0x00;
		}

		// Pending mode ignores Command_APDU_Str. Bytes 8 and 9 carry the saved reply bytes and the
		// checksum goes at 10, which matches the length 1 passed by the recursive call: 1 + 3 = 4
		// bytes after the header. The flag is cleared here so that the next call sends a normal
		// APDU.
		if(pendingFlag==1){//Pending处理
			puchCommand[7+1] = pendingBytes[0];
			puchCommand[8+1] = pendingBytes[1];
			//crc
			byte ucChkXor = 0;				//Checksum
			for (int i = 2; i < 8+2; i++)
			{
				ucChkXor ^= puchCommand[i];
			}
			puchCommand[8+2] = ucChkXor;
			pendingFlag = 0;
		}else{
			puchCommand[7+1] = 0x00;
			for (int i = 0; i < Lenth_of_Command_APDU; i++) {
				puchCommand[8+1 + i] = Command_APDU_Str[i];
			}
			//crc
			byte ucChkXor = 0;				//Checksum
			for (int i = 2; i < 8+1 + Lenth_of_Command_APDU ; i++)
			{
				ucChkXor ^= puchCommand[i];
			}
			puchCommand[8+1 + Lenth_of_Command_APDU ] = ucChkXor;
		}

		int res = sendFrames(puchCommand, ((puchCommand[4]&0xff)+((puchCommand[5]&0xff)<<8)+6+1));
		if (res < 0) {
			return res;
		}

		int []RcvLen= new int[1];
		int dataLen=0;
		Arrays.fill(pbtOutBuf, (byte) 0);


		// Unlike ICC_Reader_Application, there is no initial delay, and a failed first read
		// returns -15.
		res = HidD_GetFeature(pbtOutBuf, 33);
		if (res > 0) {
			while (pbtOutBuf[3] == 0x16) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw sneakyThrow(e);
				}
				HidD_GetFeature(pbtOutBuf, 33);
			}

			if (pbtOutBuf[3] > 0) {
				res = -20;
			} else if(((pbtOutBuf[7] & 0xff)>>4) == 0x0F){
				pendingFlag = 1;
				pendingBytes[0] = pbtOutBuf[7];
				pendingBytes[1] = pbtOutBuf[8];
				res = PICC_Reader_Application( 1,null,Response_APDU_Str);
				RcvLen[0] = res + 2;
			} else {
				RcvLen[0] = (pbtOutBuf[4] < 0 ? pbtOutBuf[4] + 256 : pbtOutBuf[4]) + ((pbtOutBuf[5]<0?pbtOutBuf[5] + 256:pbtOutBuf[5])<<8);

				if (0x02 == pbtOutBuf[1]) {
					for (int i = 0; i < RcvLen[0]; i++) {
						Response_APDU_Str[dataLen++] = pbtOutBuf[8 + i];
					}
				} else if (-126 == pbtOutBuf[1]) {

					// Contactless replies start data at offset 8, two bytes later than contact
					// replies, so the first report holds 25 data bytes and later reports hold 31.
					for (int i = 0; i < 25; i++) {
						Response_APDU_Str[dataLen++] = pbtOutBuf[8 + i];
					}
					int remainLen = RcvLen[0] - 25;
					while (remainLen>31){
						if (HidD_GetFeature(pbtOutBuf, 33) > 0) {
							for (int i = 0; i < 31; i++) {
								Response_APDU_Str[dataLen++] = pbtOutBuf[2 + i];
							}
							remainLen = remainLen - 31;
						} else {
							res = -15;
							break;
						}

					}
					// The final partial read is skipped once a continuation read has failed.
					if(res != -15)
					{
						res = HidD_GetFeature(pbtOutBuf, 33);
						if (res > 0) {
							for (int i = 0; i < remainLen; i++) {
								Response_APDU_Str[dataLen++] = pbtOutBuf[2 + i];
							}
						} else {
							res = -15;
						}
					}

				}

			}
		} else {
			res = -15;
		}

		if (res < 0) {
			return res;
		} else {
			return RcvLen[ 0]-2;
		}
	}

    /**
     * function tools
     */
	public byte[] HexString2Bytes(String src){
		// Converts each pair of hex characters into one byte through uniteBytes; a trailing odd
		// character is ignored. For example, "0A4F" gives {0x0A, 0x4F}.
		byte[] ret = new byte[src.length()/2];
		byte[] tmp = src.getBytes();
		for(int i=0; i<src.length()/2; i++){
			ret[i] = uniteBytes(tmp[i*2], tmp[i*2+1]);
		}
		return ret;
	}
	public static byte uniteBytes(byte src0, byte src1) {
		// Byte.decode parses a single hex digit, so a non-hex character throws
		// NumberFormatException.
		byte b0 = Byte.decode(("0x" + new String(new byte[]{src0}))).byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode(("0x" + new String(new byte[]{src1}))).byteValue();
		// The low nibble of b0 is always zero after the shift, so XOR works as OR. For '4' and
		// 'F': 0x40 ^ 0x0F = 0x4F.
		byte ret = (byte) (b0 ^ b1);
		return ret;
	}
	// length of the zero-terminated text starting at offset 2
	private static int findNSpace(byte[] src, int i , int len){
		// The i and len arguments are unused; the scan always starts at index 2 and stops at 28
		// bytes even without a zero.
		int n = 0;
		while((n < 28) && (src[2+n] != 0)){
			n++;
		}
		return n;
	}
	//
	public int ICRunAPDU(String strAPDU, byte[] out){
		// out is cleared first, so bytes beyond a short reply read as 0. The hex APDU goes to
		// contact slot 0x01, and any result of 0 or less becomes -1.
		Arrays.fill(out, (byte) 0);
		byte[] byTemp = HexString2Bytes(strAPDU);

		int rt = ICC_Reader_Application( (byte)0x01,byTemp.length,byTemp,out);
		return rt>0?rt:-1;
	}

	//
	public Map readSocialSecurityCard(){
		// Returns a map with cardNo, SocialSecurityCardNo, cardName, cardSex, nation, birthday and
		// a result string. The power-on result and the two selection APDU results are not checked.
		// Each later record read that fails stores result "-1" and returns the map with only the
		// fields gathered so far. Every value is read from TranData starting at offset 2.
		Map map = new HashMap();

		int rv;

		byte[] TranData=new byte[512];



		rv=ICC_Reader_pre_PowerOn((byte)0x01,TranData );

        //选择应用
		ICRunAPDU("00a404000f7378312e73682ec9e7bbe1b1a3d5cf", TranData);
		ICRunAPDU("00a4020002ef05", TranData);
		//读取卡号
		rv = ICRunAPDU("00b207040B", TranData);
		if(rv >= 0) {
			// The card number is taken as 9 bytes from offset 2, decoded with the platform default
			// charset.
			map.put("cardNo", new String(TranData,2, 9));
		}
		else{
			map.put("result", "-1");
			return map;
		}
        //选择文件
		rv = ICRunAPDU("00a4020002ef06", TranData);
		if(rv < 0){
			map.put("result", "-1");
			return map;
		}
		rv = ICRunAPDU("00B2080014", TranData);
		if(rv >= 0) {
			map.put("SocialSecurityCardNo", new String(TranData,2, 18));
		}
		else{
			map.put("result", "-1");
			return map;
		}
		//读取持卡人姓名
		rv = ICRunAPDU("00B2090020", TranData);
		if(rv >= 0) {
			try {
				// The name is GBK-decoded up to its zero terminator, at most 28 bytes. If GBK is
				// unavailable the exception is swallowed and cardName is left out.
				map.put("cardName", new String(TranData,2, findNSpace(TranData,2,30), "GBK"));
			} catch (UnsupportedEncodingException e) {
			}

		}
		else{
			map.put("result", "-1");
			return map;
		}
		//性别
		rv = ICRunAPDU("00B20A0003", TranData);
		if(rv >= 0) {
			if('1'==(char)TranData[2]){
				map.put("cardSex", "男");
			}
			else if('2'==(char)TranData[2]){
				map.put("cardSex", "女");
			}
			else{
				map.put("cardSex", "其他");
			}
		}
		else{
			map.put("result", "-1");
			return map;
		}
		//民族
		rv = ICRunAPDU("00B20B0003", TranData);
		// The nation byte is packed BCD: high nibble tens, low nibble units, so 0x12 gives 1*10 +
		// 2 = 12. This read's result is not checked, and codes outside 1 to 56 store null under
		// "nation".
		int nationCode = ((TranData[2]&0xff)>>>4)*10 + (TranData[2]&0x0f);
		String nationCodeStr=null;
		switch (nationCode){
			case 1:	nationCodeStr="汉";
				break;

			case 2:nationCodeStr="蒙古";
				break;

			case 3:nationCodeStr="回";
				break;

			case 4:nationCodeStr="藏";
				break;

			case 5:nationCodeStr="维吾尔";
				break;

			case 6:nationCodeStr="苗";
				break;

			case 7:nationCodeStr="彝";
				break;

			case 8:nationCodeStr="壮";
				break;

			case 9:nationCodeStr="布依";
				break;

			case 10:nationCodeStr="朝鲜";
				break;

			case 11:nationCodeStr="满";
				break;

			case 12:nationCodeStr="侗";
				break;

			case 13:nationCodeStr="瑶";
				break;

			case 14:nationCodeStr="白";
				break;

			case 15:nationCodeStr="土家";
				break;

			case 16:nationCodeStr="哈尼";
				break;

			case 17:nationCodeStr="哈萨克";
				break;

			case 18:nationCodeStr="傣";
				break;

			case 19:nationCodeStr="黎";
				break;

			case 20:nationCodeStr="傈僳";
				break;

			case 21:nationCodeStr="佤";
				break;

			case 22:nationCodeStr="畲";
				break;

			case 23:nationCodeStr="高山";
				break;

			case 24:nationCodeStr="拉祜";
				break;

			case 25:nationCodeStr="水";
				break;

			case 26:nationCodeStr="东乡";
				break;

			case 27:nationCodeStr="纳西";
				break;

			case 28:nationCodeStr="景颇";
				break;

			case 29:nationCodeStr="柯尔克孜";
				break;

			case 30:nationCodeStr="土";
				break;

			case 31:nationCodeStr="达斡尔";
				break;

			case 32:nationCodeStr="仫佬";
				break;

			case 33:nationCodeStr="羌";
				break;

			case 34:nationCodeStr="布朗";
				break;

			case 35:nationCodeStr="撒拉";
				break;

			case 36:nationCodeStr="毛南";
				break;

			case 37:nationCodeStr="仡佬";
				break;

			case 38:nationCodeStr="锡伯";
				break;

			case 39:nationCodeStr="阿昌";
				break;

			case 40:nationCodeStr="普米";
				break;

			case 41:nationCodeStr="塔吉克";
				break;

			case 42:nationCodeStr="怒";
				break;

			case 43:nationCodeStr="乌孜别克";
				break;

			case 44:nationCodeStr="俄罗斯";
				break;

			case 45:nationCodeStr="鄂温克";
				break;

			case 46:nationCodeStr="德昂";
				break;

			case 47:nationCodeStr="保安";
				break;

			case 48:nationCodeStr="裕固";
				break;

			case 49:nationCodeStr="京";
				break;

			case 50:nationCodeStr="塔塔尔";
				break;

			case 51:nationCodeStr="独龙";
				break;

			case 52:nationCodeStr="鄂伦春";
				break;

			case 53:nationCodeStr="赫哲";
				break;

			case 54:nationCodeStr="门巴";
				break;

			case 55:nationCodeStr="珞巴";
				break;

			case 56:nationCodeStr="基诺";
				break;

		}
		map.put("nation", nationCodeStr);

		//出生日期
		rv = ICRunAPDU("00B20D0006", TranData);
		if(rv >= 0) {
			byte[] strYear = new byte[4];
			// Each nibble becomes one ASCII digit; for example, byte 0x25 gives '2' and '5'. Bytes
			// 2 and 3 form the year, byte 4 the month and byte 5 the day.
			strYear[0] = (byte) (((TranData[2]&0xff)>>4) +'0');
			strYear[1] = (byte) ((TranData[2]&0xf) +'0');
			strYear[2] = (byte) (((TranData[3]&0xff)>>4) +'0');
			strYear[3] = (byte) ((TranData[3]&0xf) +'0');
			byte[] strMonth = new byte[2];
			strMonth[0] = (byte) (((TranData[4]&0xff)>>4) +'0');
			strMonth[1] = (byte) ((TranData[4]&0xf) +'0');
			byte[] strDay = new byte[2];
			strDay[0] = (byte) (((TranData[5]&0xff)>>4) +'0');
			strDay[1] = (byte) ((TranData[5]&0xf) +'0');
			map.put("birthday", (new String(strYear)+"年"+new String(strMonth)+"月"+new String(strDay)+"日"));
		}
		else{
			map.put("result", "-1");
			return map;
		}

		// The value "0" is stored only when every checked read has succeeded.
		map.put("result", "0");

		return map;
	}

	/**
	 * zidingyihanshu
	 */
	//发送Hid命令底层接口
	public int HidD_SetFeature(byte[] sendbuffer,int sendlength) {
		// Drops index 0 and sends bytes 1 to sendlength-1 as a SET_REPORT: 32 bytes for the usual
		// 33. It returns controlTransfer's result, which is the byte count or a negative value on
		// failure. It needs a non-null usbConnection.
		byte[]tmp = new byte[256];
		Arrays.fill(tmp, (byte) 0);
		for(int i=0; i<(sendlength-1); i++)
		{
			tmp[i] = sendbuffer[i+1];
		}
		return usbConnection.controlTransfer(0x21,9,0x2000,0,tmp,sendlength-1,0);
	}

    //接收Hid命令底层接口
	public int HidD_GetFeature(byte[] recvbuffer,int recvlength) {
		// Reads recvlength-1 bytes into a temporary buffer and shifts them up by one, so that
		// reply indexes line up with the command buffers and index 0 stays 0. The copy runs even
		// when the transfer fails, leaving zeros from the temporary buffer.
		byte[]tmp = new byte[256];
		Arrays.fill(tmp, (byte) 0);
		int len = usbConnection.controlTransfer(0xA1,1,0x2000,0,tmp,recvlength-1,0);
		recvbuffer[0] = 0;
		for(int i=0; i<(recvlength-1); i++)
		{
			recvbuffer[i+1] = tmp[i];
		}
		return len;
	}
//print array
	public void printByteArrray(byte[] ByteArray,int length)
	{
	}
	public void printShortArrray(Short[] ByteArray,int length)
	{
		// Builds one line of two-digit lowercase hex values, keeping only the low byte of each
		// element; for example, 255 prints as "ff ".
		String a = new String();
		for(int i=0  ; i<length ; i++)
		{
			a += String.format("%02x ",ByteArray[i] & 0xff);
		}
		Log.i(TAG, a);
		return;
	}
//To color array
	public int[] convertByteToColor(byte[] data){
		// Packs each three bytes into an opaque ARGB int. Empty input returns null. When the
		// length is not a multiple of 3, the trailing 1 or 2 bytes are dropped and an extra opaque
		// black entry is appended.
		int size = data.length;
		if (size == 0) {
			return null;
		}
		int arg = 0;
		if (size % 3 != 0) {
			arg = 1;
		}
		int color[] = new int[size / 3 + arg];
		int red, green, blue;

		if (arg == 0) {
			for (int i = 0; i < color.length; ++i) {
				// Masking after the shift removes sign extension: byte 0xFF shifts to 0xFFFF0000,
				// and the mask leaves 0x00FF0000. For bytes 0x12, 0x34, 0x56 the result is
				// 0xFF123456.
				red = data[i * 3] << 16 & 0x00FF0000;
				green = data[i * 3 + 1] << 8 & 0x0000FF00;
				blue = data[i * 3 + 2] & 0x000000FF;
				color[i] = 0xFF000000 | red | green | blue;
			}
		} else {
			for (int i = 0; i < color.length - 1; ++i) {
				red = data[i * 3] << 16 & 0x00FF0000;
				green = data[i * 3 + 1] << 8 & 0x0000FF00;
				blue = data[i * 3 + 2] & 0x000000FF;
				color[i] = 0xFF000000 | red | green | blue;
			}
			color[color.length - 1] = 0xFF000000;
		}
		return color;
	}

	//Close Device
	public void closeDevice( ) {
	    // The receiver must still be registered here; on Android, unregistering a receiver that is
	    // not registered throws IllegalArgumentException, so closeDevice must run once per
	    // instance.
	    context.unregisterReceiver(usbPermissionReceiver);

		if (usbConnection != null)
			usbConnection.close();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes the cast unchecked, so the checked exception propagates undeclared.
		// The RuntimeException return type only lets callers write throw, because this method
		// never returns normally.
		throw (T) thrown;
	}

	/**
	 * Log tag used by every Log call in the class.
	 */
	private static final String TAG = "com.solravan.usbdevice.HdosUsbDeviceLib";
};
