/*
 * Stand-in for the vendor's native library HdosIdentityCard, which can't be had here.
 * It exports the JNI functions of com.solravan.usbdevice.HdosUsbDeviceLib (the same class name in
 * both parts).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_hdPrintf(JNIEnv *env, jobject lib, jstring path)
{
	return 0;
}

JNIEXPORT jobject JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_getICCardInfo(JNIEnv *env, jobject lib, jobject r, jint flag)
{
	return r;
}

JNIEXPORT jobject JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_genARQC(JNIEnv *env, jobject lib, jobject r, jint flag)
{
	return r;
}

JNIEXPORT jobject JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_getTxDetail(JNIEnv *env, jobject lib, jobject r, jint flag)
{
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_HdosIdUnpack(JNIEnv *env, jobject lib, jbyteArray src, jstring pkName)
{
	return NULL;
}
