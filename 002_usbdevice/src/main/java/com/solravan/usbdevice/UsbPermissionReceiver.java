/*
 * Answers the USB permission request broadcast: when permission is granted and the intent names a
 * device, it opens the device held by lib, claims lib's interface and stores the connection back
 * into lib. It then calls demoBeepOn.
 */
package com.solravan.usbdevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

//USB权限请求的广播接收器
final class UsbPermissionReceiver extends BroadcastReceiver {
	
	private HdosUsbDeviceLib lib = null;
	
	UsbPermissionReceiver(HdosUsbDeviceLib lib){
		this.lib = lib;
	}

	public final void onReceive(Context context, Intent intent){
		String action =  intent.getAction();
		// Other broadcast actions are ignored.
		if ("com.solravan.usbdevice.UsbDeviceLib.USB_PERMISSION".equals(action)) {
			synchronized (this) {
				//收到广播以后，检查用户是否授予权限
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					if (usbDevice != null) {
						//取得用户授权，就可以打开设备了	
						UsbDeviceConnection conn = null;
						try {
							
							// Opens lib.usbDevice, not the device from the intent.
							conn = lib.usbManager.openDevice(lib.usbDevice);
							
							// The true flag forces the claim. The connection is kept only if the
							// claim succeeds; otherwise it is closed.
							if (conn.claimInterface(lib.usbInterface, true)) {
								lib.usbConnection = conn;
							} else {
								conn.close();
							}
						} catch (Exception e) {
							Log.e("OPEN", "打开设备出现错误", e);
						}
						// Runs even when opening or claiming failed.
						lib.demoBeepOn();
						Log.d("com.solravan.usbdevice.HdosUsbDeviceLib", "permission request get"+usbDevice);
					}
				} else {
					//用户不授权
					Log.d("com.solravan.usbdevice.HdosUsbDeviceLib", "permission denied for device " + usbDevice);
				}
			}
		}
	};
	
}
