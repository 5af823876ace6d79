/*
 * Stand-in for the vendor's native library HdosIdentityCard, which can't be had here.
 * It exports the JNI functions of com.solravan.usbdevice.HdosUsbDeviceLib (the same class name in
 * both parts). The bank card calls work through the library object they are called on, with its
 * ICC_Reader_pre_PowerOn and ICC_Reader_Application on the contact slot 0x01; the photo call
 * turns the card's 1024 photo bytes into grey pixels (no real photo format is decoded).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOT 0x01
#define REPLY_SIZE 512
#define PHOTO_IN 1024
#define PHOTO_PIXELS (102 * 126)
#define PHOTO_OUT 38610

static FILE *logFile;

static void logCall(const char *name, int result)
{
	if (logFile != NULL) {
		fprintf(logFile, "%s %d\n", name, result);
		fflush(logFile);
	}
}

JNIEXPORT jint JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_hdPrintf(JNIEnv *env, jobject lib, jstring path)
{
	if (path == NULL) {
		return -1;
	}
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(name, "a");
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f == NULL) {
		return -1;
	}
	if (logFile != NULL) {
		fclose(logFile);
	}
	logFile = f;
	return 0;
}

static int powerOn(JNIEnv *env, jobject lib)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, lib), "ICC_Reader_pre_PowerOn", "(B[B)I");
	jbyteArray atr = (*env)->NewByteArray(env, 64);
	jint n = (*env)->CallIntMethod(env, lib, m, (jbyte) SLOT, atr);
	(*env)->DeleteLocalRef(env, atr);
	return n;
}

/* Sends an APDU to the card; returns the length of the answer without SW1 SW2, or -1 unless 90 00. */
static int apdu(JNIEnv *env, jobject lib, const unsigned char *command, int length, unsigned char *answer)
{
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, lib), "ICC_Reader_Application", "(BI[B[B)I");
	jbyteArray c = (*env)->NewByteArray(env, length);
	jbyteArray r = (*env)->NewByteArray(env, REPLY_SIZE);
	(*env)->SetByteArrayRegion(env, c, 0, length, (const jbyte *) command);
	jint n = (*env)->CallIntMethod(env, lib, m, (jbyte) SLOT, length, c, r);
	if (n >= 2 && n <= REPLY_SIZE) {
		(*env)->GetByteArrayRegion(env, r, 0, n, (jbyte *) answer);
	}
	(*env)->DeleteLocalRef(env, c);
	(*env)->DeleteLocalRef(env, r);
	if (n < 2 || n > REPLY_SIZE || answer[n - 2] != 0x90 || answer[n - 1] != 0x00) {
		return -1;
	}
	return n - 2;
}

/* Finds a tag (one or two bytes) in BER-TLV data, looking inside constructed objects. */
static const unsigned char *findTag(const unsigned char *p, int length, int tag, int *valueLength)
{
	const unsigned char *end = p + length;
	while (p < end) {
		int t = *p++;
		if ((t & 0x1F) == 0x1F && p < end) {
			t = t << 8 | *p++;
		}
		if (p >= end) {
			break;
		}
		int l = *p++;
		if (l == 0x81 && p < end) {
			l = *p++;
		}
		if (l > end - p) {
			break;
		}
		if (t == tag) {
			*valueLength = l;
			return p;
		}
		int first = t > 0xFF ? t >> 8 : t;
		if (first & 0x20) {
			const unsigned char *inner = findTag(p, l, tag, valueLength);
			if (inner != NULL) {
				return inner;
			}
		}
		p += l;
	}
	return NULL;
}

static void toHex(const unsigned char *p, int length, char *out)
{
	for (int i = 0; i < length; i++) {
		sprintf(out + 2 * i, "%02X", p[i]);
	}
	out[2 * length] = '\0';
}

static void setString(JNIEnv *env, jobject r, const char *field, const char *value, const char *lengthField)
{
	jclass c = (*env)->GetObjectClass(env, r);
	(*env)->SetObjectField(env, r, (*env)->GetFieldID(env, c, field, "Ljava/lang/String;"), (*env)->NewStringUTF(env, value));
	(*env)->SetIntField(env, r, (*env)->GetFieldID(env, c, lengthField, "I"), (jint) strlen(value));
}

static jobject finish(JNIEnv *env, jobject r, const char *name, int result)
{
	jclass c = (*env)->GetObjectClass(env, r);
	(*env)->SetIntField(env, r, (*env)->GetFieldID(env, c, "result", "I"), result);
	logCall(name, result);
	return r;
}

/* Powers the card on and reads one record; returns its length, or a negative value. */
static int readRecord(JNIEnv *env, jobject lib, jobject r, unsigned char p2, unsigned char *record)
{
	const unsigned char command[] = { 0x00, 0xB2, 0x01, p2, 0x00 };
	if (powerOn(env, lib) <= 0) {
		return -2;
	}
	int n = apdu(env, lib, command, sizeof command, record);
	if (n >= 0) {
		char hex[2 * REPLY_SIZE + 1];
		toHex(record, n, hex);
		setString(env, r, "receveData", hex, "receveDataLen");
	}
	return n;
}

JNIEXPORT jobject JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_getICCardInfo(JNIEnv *env, jobject lib, jobject r, jint flag)
{
	unsigned char record[REPLY_SIZE];
	int n = readRecord(env, lib, r, 0x0C, record);
	if (n < 0) {
		return finish(env, r, "getICCardInfo", n);
	}
	int track2Length, expiryLength, panLength;
	const unsigned char *track2 = findTag(record, n, 0x57, &track2Length);
	const unsigned char *expiry = findTag(record, n, 0x5F24, &expiryLength);
	const unsigned char *pan = findTag(record, n, 0x5A, &panLength);
	if (track2 == NULL || expiry == NULL || pan == NULL) {
		return finish(env, r, "getICCardInfo", -3);
	}
	char track2Hex[2 * REPLY_SIZE + 1], expiryHex[2 * REPLY_SIZE + 1], panHex[2 * REPLY_SIZE + 1];
	toHex(track2, track2Length, track2Hex);
	toHex(expiry, expiryLength, expiryHex);
	toHex(pan, panLength, panHex);
	size_t digits = strlen(panHex);
	if (digits > 0 && panHex[digits - 1] == 'F') {
		panHex[--digits] = '\0';
	}
	char info[6 * REPLY_SIZE + 16];
	snprintf(info, sizeof info, "E%03d%sI%03d%sJ%03d%s", (int) strlen(track2Hex), track2Hex, (int) strlen(expiryHex), expiryHex,
			(int) digits, panHex);
	setString(env, r, "pcICInfo", info, "pcICInfoLen");
	return finish(env, r, "getICCardInfo", 0);
}

JNIEXPORT jobject JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_genARQC(JNIEnv *env, jobject lib, jobject r, jint flag)
{
	static const unsigned char command[] = { 0x80, 0xAE, 0x80, 0x00, 0x00 };
	unsigned char answer[REPLY_SIZE];
	int n = apdu(env, lib, command, sizeof command, answer);
	if (n < 0) {
		return finish(env, r, "genARQC", n);
	}
	char hex[2 * REPLY_SIZE + 1];
	toHex(answer, n, hex);
	setString(env, r, "pchD55", hex, "pchD55Len");
	return finish(env, r, "genARQC", 0);
}

JNIEXPORT jobject JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_getTxDetail(JNIEnv *env, jobject lib, jobject r, jint flag)
{
	unsigned char record[REPLY_SIZE];
	int n = readRecord(env, lib, r, 0x5C, record);
	return finish(env, r, "getTxDetail", n < 0 ? n : 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_solravan_usbdevice_HdosUsbDeviceLib_HdosIdUnpack(JNIEnv *env, jobject lib, jbyteArray src, jstring pkName)
{
	if (src == NULL || (*env)->GetArrayLength(env, src) < PHOTO_IN) {
		logCall("HdosIdUnpack", -1);
		return NULL;
	}
	jbyte in[PHOTO_IN];
	(*env)->GetByteArrayRegion(env, src, 0, PHOTO_IN, in);
	jbyte *out = calloc(PHOTO_OUT, 1);
	if (out == NULL) {
		return NULL;
	}
	for (int i = 0; i < PHOTO_PIXELS * 3; i++) {
		out[i] = in[(i / 3) % PHOTO_IN];
	}
	jbyteArray photo = (*env)->NewByteArray(env, PHOTO_OUT);
	(*env)->SetByteArrayRegion(env, photo, 0, PHOTO_OUT, out);
	free(out);
	logCall("HdosIdUnpack", 0);
	return photo;
}
