/* STAND-IN for the USB IDE bridge (a USB mass-storage bulk-only-transport device with a PATA disk behind it):
 * the natives of dalmetix.IDEBridge.MSCBOTDevice, in place of libusb and the real bridge.
 * The bridge is plugged in only while $STANDIN_DIR/bridge.img exists. It takes CBWs on endpoint 0x02, moves data on
 * 0x81/0x02 and answers CSWs on 0x81. Commands: TEST UNIT READY, REQUEST SENSE, READ(10), WRITE(10) on bridge.img,
 * and ATA PASS-THROUGH(16) with IDENTIFY DEVICE (made from bridge.id lines model=, serial=, firmware= and the
 * image size) and PIO READ SECTORS (EXT) on the master (on the slave while bridge.slave exists); the other is
 * aborted. LBAs listed in bridge.bad fail (READ(10): MEDIUM ERROR; pass-through: ERR with UNC). Results are
 * libusb's: bytes moved, or -4 no device, -7 timeout, -9 pipe (stall). */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "standin.h"

#define NO_DEVICE (-4)
#define TIMEOUT (-7)
#define PIPE (-9)

enum { ST_CBW, ST_DATA_IN, ST_DATA_OUT, ST_CSW };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int state = ST_CBW;
static uint32_t tag, length, done, residue;
static uint8_t cdb[16], status;
static uint8_t *data;
static uint8_t sense[32];

static int image_io(int write, uint8_t *buf, long long lba, long long count)
{
    char p[PATH_MAX];
    file_path(p, "bridge", ".img");
    int fd = open(p, write ? O_WRONLY : O_RDONLY);
    if (fd < 0) return -1;
    ssize_t n = write ? pwrite(fd, buf, count * 512, lba * 512) : pread(fd, buf, count * 512, lba * 512);
    close(fd);
    return n == count * 512 ? 0 : -1;
}

static void reset(void)
{
    free(data);
    data = NULL;
    state = ST_CBW;
}

static void fixed_sense(uint8_t key, uint8_t asc)
{
    memset(sense, 0, sizeof sense);
    sense[0] = 0x70; sense[2] = key; sense[7] = 10; sense[12] = asc;
    status = 1;
}

/* descriptor sense with the ATA Status Return descriptor (SAT) */
static void ata_sense(uint8_t ataStatus, uint8_t error)
{
    memset(sense, 0, sizeof sense);
    sense[0] = 0x72; sense[1] = error ? 0x0B : 0x01; sense[3] = 0x1D; sense[7] = 14;
    sense[8] = 0x09; sense[9] = 0x0C; sense[11] = error; sense[21] = ataStatus;
    status = 1;
}

static void read_sectors(long long lba, long long count, long long total, int ata)
{
    if (lba + count > total || count * 512 > length) {
        if (ata) ata_sense(0x51, 0x10); else fixed_sense(0x05, 0x21);
        return;
    }
    long long bad = first_bad("bridge", lba, count);
    image_io(0, data, lba, bad < 0 ? count : bad - lba);
    if (bad >= 0) {
        if (ata) ata_sense(0x51, 0x40); else fixed_sense(0x03, 0x11);
    }
}

static void ata_pass_through(long long total)
{
    uint8_t command = cdb[14], device = cdb[13];
    int extend = cdb[1] & 1;
    long long count = cdb[6] | (extend ? cdb[5] << 8 : 0);
    long long lba = cdb[8] | cdb[10] << 8 | cdb[12] << 16;
    lba |= extend ? (long long)cdb[7] << 24 | (long long)cdb[9] << 32 | (long long)cdb[11] << 40
                  : (long long)(device & 0x0F) << 24;
    char p[PATH_MAX];
    file_path(p, "bridge", ".slave");
    if (!(device & 0x10) != (access(p, F_OK) != 0)) {   /* no disk at that position */
        ata_sense(0x51, 0x04);
        return;
    }
    if (command == 0xEC && length >= 512) {
        identify("bridge", total, 1, data);
    } else if (command == 0x20 || command == 0x24) {
        if (count == 0) count = command == 0x24 ? 65536 : 256;
        read_sectors(lba, count, total, 1);
    }
}

static void execute(long long total)
{
    long long lba = (long long)cdb[2] << 24 | cdb[3] << 16 | cdb[4] << 8 | cdb[5];
    long long count = cdb[7] << 8 | cdb[8];
    switch (cdb[0]) {
    case 0x00:
        break;
    case 0x03:
        memcpy(data, sense, length < sizeof sense ? length : sizeof sense);
        memset(sense, 0, sizeof sense);
        sense[0] = 0x70; sense[7] = 10;
        break;
    case 0x28:
        read_sectors(lba, count, total, 0);
        break;
    case 0x2A:
        if (lba + count > total || count * 512 > length) fixed_sense(0x05, 0x21);
        else if (image_io(1, data, lba, count) != 0) fixed_sense(0x03, 0x0C);
        break;
    case 0x85:
        ata_pass_through(total);
        break;
    }
    residue = status ? length : 0;
    state = ST_CSW;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_MSCBOTDevice_Initialize(JNIEnv *env, jobject self, jint productId, jint vendorId)
{
    pthread_mutex_lock(&lock);
    reset();
    pthread_mutex_unlock(&lock);
    return sector_count("bridge", -1) < 0 ? NO_DEVICE : 0;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_MSCBOTDevice_ResetRecovery(JNIEnv *env, jobject self, jint productId)
{
    pthread_mutex_lock(&lock);
    reset();
    pthread_mutex_unlock(&lock);
    return sector_count("bridge", -1) < 0 ? NO_DEVICE : 0;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_MSCBOTDevice_BulkTransfer(JNIEnv *env, jobject self, jint productId,
        jint endPoint, jobject buffer, jint size, jint timeOut)
{
    uint8_t *buf = (*env)->GetDirectBufferAddress(env, buffer);
    long long total = sector_count("bridge", -1);
    int result = PIPE;
    if (total < 0) {   /* unplugged */
        pthread_mutex_lock(&lock);
        reset();
        pthread_mutex_unlock(&lock);
        return NO_DEVICE;
    }
    pthread_mutex_lock(&lock);
    if (!(endPoint & 0x80)) {
        if (state == ST_CBW && size == 31 && !memcmp(buf, "USBC", 4)) {
            memcpy(&tag, buf + 4, 4);
            memcpy(&length, buf + 8, 4);
            memset(cdb, 0, sizeof cdb);
            memcpy(cdb, buf + 15, buf[14] > 16 ? 16 : buf[14]);
            free(data);
            data = calloc(length ? length : 1, 1);
            done = 0;
            status = 0;
            if (length == 0 || (buf[12] & 0x80)) {   /* data-in: the answer is ready before it is sent */
                execute(total);
                if (length) state = ST_DATA_IN;
            } else {
                state = ST_DATA_OUT;
            }
            result = 31;
        } else if (state == ST_DATA_OUT) {
            result = size < (int)(length - done) ? size : (int)(length - done);
            memcpy(data + done, buf, result);
            done += result;
            if (done == length) execute(total);
        }
    } else if (state == ST_DATA_IN) {
        result = size < (int)(length - done) ? size : (int)(length - done);
        memcpy(buf, data + done, result);
        done += result;
        if (done == length) state = ST_CSW;
    } else if (state == ST_CSW && size >= 13) {
        memcpy(buf, "USBS", 4);
        memcpy(buf + 4, &tag, 4);
        memcpy(buf + 8, &residue, 4);
        buf[12] = status;
        reset();
        result = 13;
    } else if (state == ST_CBW) {
        result = TIMEOUT;
    }
    pthread_mutex_unlock(&lock);
    return result;
}
