/* STAND-IN for the SATA disks and Linux's SCSI disk driver (library ATA), on the image files of $STANDIN_DIR:
 * - dalmetix.ATADisk's OpenDevice / CloseDevice / ReadPassThrough / ScsiWrite on /dev/sdX (a link to <name>.img),
 *   with pread/pwrite. ReadPassThrough answers ATA status | error << 8 (0x50 ok; ERR with UNC on a bad sector),
 *   or a negative errno when the disk is off; ScsiWrite answers 0 ok, 2 error, or a negative errno.
 * - dalmetix.HDDChannel's PassThrough: the ATA command of a task file on SCSI host 0 (source) or 1 (target):
 *   IDENTIFY DEVICE (made from <name>.id lines model=, serial=, firmware= and the image size), READ /
 *   WRITE SECTORS and DMA (EXT), READ VERIFY SECTORS (EXT) and a software reset; others are aborted.
 * LBAs listed in <name>.bad (one decimal a line) fail with ERR and UNC; <name>.power holding 0 means powered off,
 * and a powered-off port (or the slave, SATA has none) answers "no device". Files are re-read at each call. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "standin.h"

#define STATUS_OK 0x50
#define STATUS_ERR 0x51
#define ERROR_UNC 0x40
#define ERROR_IDNF 0x10
#define ERROR_ABRT 0x04
#define DONE 0
#define NO_DEVICE (-1)
#define MAX_FDS 4096

static const char *HOSTS[] = { "source", "target" };
static char fd_names[MAX_FDS][16];

/* ---- ATADisk: the disk as Linux's /dev/sdX ---- */

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_OpenDevice(JNIEnv *env, jobject self, jchar letter, jboolean readMode,
                                                        jboolean writeMode)
{
    char path[32], real[PATH_MAX];
    snprintf(path, sizeof path, "/dev/sd%c", (char)letter);
    if (!realpath(path, real))
        return -errno;
    char *name = strrchr(real, '/') + 1, *dot = strrchr(name, '.');
    if (dot)
        *dot = 0;
    if (!powered(name))
        return -ENXIO;
    int fd = open(path, O_RDWR);
    if (fd < 0)
        return -errno;
    if (fd >= MAX_FDS) {
        close(fd);
        return -EMFILE;
    }
    snprintf(fd_names[fd], sizeof fd_names[fd], "%s", name);
    return fd;
}

JNIEXPORT void JNICALL Java_dalmetix_ATADisk_CloseDevice(JNIEnv *env, jobject self, jint fd)
{
    if (fd >= 0 && fd < MAX_FDS && fd_names[fd][0]) {
        fd_names[fd][0] = 0;
        close(fd);
    }
}

static void *buffer_address(JNIEnv *env, jobject buffer, jlong size)
{
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    return address && (*env)->GetDirectBufferCapacity(env, buffer) >= size ? address : NULL;
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ReadPassThrough(JNIEnv *env, jobject self, jobject buffer, jint fd,
                                                             jboolean lba48, jboolean useDMA, jlong lba,
                                                             jint count, jint bytesPerLB, jint timeout)
{
    if (fd < 0 || fd >= MAX_FDS || !fd_names[fd][0])
        return -EBADF;
    if (!powered(fd_names[fd]))
        return -ENXIO;
    char *data = buffer_address(env, buffer, (jlong)count * bytesPerLB);
    if (!data || bytesPerLB != 512)
        return STATUS_ERR | ERROR_ABRT << 8;
    if ((uint64_t)lba + count > (uint64_t)sector_count(fd_names[fd], 0))
        return STATUS_ERR | ERROR_IDNF << 8;
    int64_t bad = first_bad(fd_names[fd], lba, count);
    uint64_t good = bad < 0 ? (uint64_t)count : (uint64_t)bad - lba;
    if (pread(fd, data, good * 512, lba * 512) != (ssize_t)(good * 512))
        return -EIO;
    return bad < 0 ? STATUS_OK : STATUS_ERR | ERROR_UNC << 8;
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ScsiWrite(JNIEnv *env, jobject self, jint fd, jboolean lba48,
                                                       jobject buffer, jlong lba, jint count, jint bytesPerLB)
{
    if (fd < 0 || fd >= MAX_FDS || !fd_names[fd][0])
        return -EBADF;
    if (!powered(fd_names[fd]))
        return -ENXIO;
    char *data = buffer_address(env, buffer, (jlong)count * bytesPerLB);
    if (!data || bytesPerLB != 512 || (uint64_t)lba + count > (uint64_t)sector_count(fd_names[fd], 0))
        return 2;
    return pwrite(fd, data, (size_t)count * 512, lba * 512) == (ssize_t)count * 512 ? 0 : 2;
}

/* ---- HDDChannel: ATA commands on the SATA port ---- */

enum { TF_FEATURES_ERROR, TF_COUNT, TF_LBA_LOW, TF_LBA_MID, TF_LBA_HIGH, TF_DEVICE, TF_COMMAND_STATUS, TF_CONTROL,
       TF_PREVIOUS };

static int is_ext(uint8_t command)
{
    return command == 0x24 || command == 0x25 || command == 0x34 || command == 0x35 || command == 0x42;
}

static void answer(uint8_t *tf, uint8_t status, uint8_t error)
{
    tf[TF_COMMAND_STATUS] = status;
    tf[TF_FEATURES_ERROR] = error;
}

/* the LBA registers after an error: the failing LBA */
static void answer_lba(uint8_t *tf, uint64_t lba, int ext)
{
    tf[TF_LBA_LOW] = lba;
    tf[TF_LBA_MID] = lba >> 8;
    tf[TF_LBA_HIGH] = lba >> 16;
    if (!ext)
        tf[TF_DEVICE] = (tf[TF_DEVICE] & 0xF0) | ((lba >> 24) & 0x0F);
}

static int sector_io(JNIEnv *env, const char *name, uint8_t *tf, jbyteArray data, int in, int verify)
{
    uint8_t command = tf[TF_COMMAND_STATUS];
    int ext = is_ext(command);
    uint64_t lba = tf[TF_LBA_LOW] | tf[TF_LBA_MID] << 8 | (uint64_t)tf[TF_LBA_HIGH] << 16;
    uint64_t count = tf[TF_COUNT];
    if (ext) {
        lba |= (uint64_t)tf[TF_PREVIOUS + TF_LBA_LOW] << 24 | (uint64_t)tf[TF_PREVIOUS + TF_LBA_MID] << 32
               | (uint64_t)tf[TF_PREVIOUS + TF_LBA_HIGH] << 40;
        count |= (uint64_t)tf[TF_PREVIOUS + TF_COUNT] << 8;
        count = count ? count : 65536;
    } else {
        lba |= (uint64_t)(tf[TF_DEVICE] & 0x0F) << 24;
        count = count ? count : 256;
    }
    jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
    if (!(tf[TF_DEVICE] & 0x40) || (!verify && (uint64_t)length < count * 512)) {
        answer(tf, STATUS_ERR, ERROR_ABRT);
        return DONE;
    }
    if (lba + count > (uint64_t)sector_count(name, 0)) {
        answer_lba(tf, lba, ext);
        answer(tf, STATUS_ERR, ERROR_IDNF);
        return DONE;
    }

    char path[PATH_MAX];
    file_path(path, name, ".img");
    int fd = open(path, in ? O_RDONLY : O_RDWR);
    if (fd < 0) {
        answer(tf, STATUS_ERR, ERROR_ABRT);
        return DONE;
    }
    int64_t bad = in ? first_bad(name, lba, count) : -1;
    uint64_t good = bad < 0 ? count : (uint64_t)bad - lba;
    int ok = 1;
    if (!verify && good > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        ssize_t size = (ssize_t)(good * 512);
        ok = (in ? pread(fd, bytes, size, lba * 512) : pwrite(fd, bytes, size, lba * 512)) == size;
        (*env)->ReleaseByteArrayElements(env, data, bytes, in ? 0 : JNI_ABORT);
    }
    close(fd);
    if (bad >= 0) {
        answer_lba(tf, (uint64_t)bad, ext);
        answer(tf, STATUS_ERR, ERROR_UNC);
    } else {
        answer(tf, ok ? STATUS_OK : STATUS_ERR, ok ? 0 : ERROR_ABRT);
    }
    return DONE;
}

JNIEXPORT jint JNICALL Java_dalmetix_HDDChannel_PassThrough(JNIEnv *env, jclass cls, jint host,
                                                           jbyteArray taskFile, jbyteArray data, jint timeout)
{
    uint8_t tf[TF_PREVIOUS + 5];
    const char *name = HOSTS[host];
    char path[PATH_MAX];
    file_path(path, name, ".img");
    if (access(path, F_OK) != 0 || !powered(name))
        return NO_DEVICE;
    (*env)->GetByteArrayRegion(env, taskFile, 0, sizeof tf, (jbyte *)tf);

    if (tf[TF_CONTROL] & 0x04) {                               /* SRST: the ATA signature */
        uint8_t signature[] = { 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, STATUS_OK };
        memcpy(tf, signature, sizeof signature);
    } else if (tf[TF_DEVICE] & 0x10) {                         /* no slave on a SATA port */
        return NO_DEVICE;
    } else {
        uint8_t command = tf[TF_COMMAND_STATUS];
        switch (command) {
        case 0xEC: {
            uint8_t id[512];
            if (!data || (*env)->GetArrayLength(env, data) < 512) {
                answer(tf, STATUS_ERR, ERROR_ABRT);
                break;
            }
            identify(name, sector_count(name, 0), 0, id);
            (*env)->SetByteArrayRegion(env, data, 0, 512, (jbyte *)id);
            answer(tf, STATUS_OK, 0);
            break;
        }
        case 0x20: case 0x24: case 0xC8: case 0x25:
            sector_io(env, name, tf, data, 1, 0);
            break;
        case 0x30: case 0x34: case 0xCA: case 0x35:
            sector_io(env, name, tf, data, 0, 0);
            break;
        case 0x40: case 0x42:
            sector_io(env, name, tf, data, 1, 1);
            break;
        default:
            answer(tf, STATUS_ERR, ERROR_ABRT);
        }
    }
    (*env)->SetByteArrayRegion(env, taskFile, 0, sizeof tf, (jbyte *)tf);
    return DONE;
}
