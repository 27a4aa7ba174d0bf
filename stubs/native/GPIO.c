/* STAND-IN for the DiskSense USB GPIO board (VID 0xA71A, PID 0xF320): the natives of dalmetix.GPIO.GPIOMediator.
 * The board takes 16-byte commands on endpoint 0x01: 'G','C', -, 0x01, GET (0x03) or SET (0x04), the feature,
 * the value; it answers on endpoint 0x81 with the command, byte 6 holding the feature's value. Features, kept in
 * $STANDIN_DIR: power 0x00 = source.power, power2 0x09 = target.power (1 or 0; on when missing),
 * buttons 0x04 = buttons (read only: a decimal bit mask, 1 power-on, 2 power-off, 4 cancel; 0 when missing),
 * unit ready 0x0E = unitready (1 or 0). BulkRead answers [int size][size bytes][int result], little-endian. */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include "standin.h"

#define VENDOR_ID 0xA71A
#define PRODUCT_ID 0xF320
#define COMMAND_SIZE 16
#define USB_ERROR_IO (-1)
#define USB_ERROR_NO_DEVICE (-4)
#define GET_FEATURE 0x03
#define SET_FEATURE 0x04

static int opened;
static __thread unsigned char last[COMMAND_SIZE]; /* the command written, answered by the next read */

static const char *feature_file(int feature)
{
    switch (feature) {
    case 0x00: return "source.power";
    case 0x09: return "target.power";
    case 0x04: return "buttons";
    default: return "unitready";
    }
}

static int get_feature(int feature)
{
    char path[PATH_MAX];
    int value = feature == 0x00 || feature == 0x09; /* power is on unless switched off */
    file_path(path, feature_file(feature), "");
    FILE *f = fopen(path, "r");
    if (f) {
        if (fscanf(f, "%d", &value) != 1)
            value = 0;
        fclose(f);
    }
    return value;
}

static void set_feature(int feature, int value)
{
    char path[PATH_MAX];
    file_path(path, feature_file(feature), "");
    FILE *f = fopen(path, "w");
    if (f) {
        fprintf(f, "%d\n", value ? 1 : 0);
        fclose(f);
    }
}

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_Initialize(JNIEnv *env, jobject self, jint productId,
                                                                  jint vendorId)
{
    opened = productId == PRODUCT_ID && vendorId == VENDOR_ID;
    return opened ? 0 : USB_ERROR_NO_DEVICE;
}

JNIEXPORT void JNICALL Java_dalmetix_GPIO_GPIOMediator_Close(JNIEnv *env, jobject self, jint productId)
{
    opened = 0;
}

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkWrite(JNIEnv *env, jobject self, jint productId,
                                                                 jint endPoint, jbyteArray bytes, jint size,
                                                                 jint timeOut)
{
    if (!opened || productId != PRODUCT_ID)
        return USB_ERROR_NO_DEVICE;
    if (size < COMMAND_SIZE || (*env)->GetArrayLength(env, bytes) < COMMAND_SIZE)
        return USB_ERROR_IO;
    (*env)->GetByteArrayRegion(env, bytes, 0, COMMAND_SIZE, (jbyte *)last);
    if (last[0] == 'G' && last[1] == 'C' && last[4] == SET_FEATURE)
        set_feature(last[5], last[6]);
    return COMMAND_SIZE;
}

static void put_int(unsigned char *to, int value)
{
    for (int i = 0; i < 4; i++)
        to[i] = (unsigned char)(value >> (8 * i));
}

JNIEXPORT jbyteArray JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkRead(JNIEnv *env, jobject self, jint productId,
                                                                      jint endPoint, jbyteArray bytes, jint size,
                                                                      jint timeOut)
{
    unsigned char reply[4 + COMMAND_SIZE + 4];
    int ok = opened && productId == PRODUCT_ID && size >= COMMAND_SIZE
             && last[0] == 'G' && last[1] == 'C';
    int length = ok ? COMMAND_SIZE : 0;
    put_int(reply, length);
    memcpy(reply + 4, last, length);
    if (ok && last[4] == GET_FEATURE)
        reply[4 + 6] = (unsigned char)get_feature(last[5]);
    put_int(reply + 4 + length, ok ? COMMAND_SIZE : USB_ERROR_IO);
    memset(last, 0, sizeof last);
    jbyteArray result = (*env)->NewByteArray(env, 8 + length);
    (*env)->SetByteArrayRegion(env, result, 0, 8 + length, (jbyte *)reply);
    return result;
}
