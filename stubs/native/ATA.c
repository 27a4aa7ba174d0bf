/* STAND-IN for the SATA disks and Linux's SCSI disk driver (library ATA), on the image files of $STANDIN_DIR:
 * - dalmetix.ATADisk's OpenDevice / CloseDevice / ReadPassThrough / ScsiWrite on /dev/sdX (a link to <name>.img),
 *   with pread/pwrite. ReadPassThrough answers ATA status | error << 8 (0x50 ok; ERR with UNC on a bad sector),
 *   or a negative errno when the disk is off; ScsiWrite answers 0 ok, 2 error, or a negative errno.
 * - dalmetix.HDDChannel's PassThrough: the ATA command of a task file on SCSI host 0 (source), 1 (target) or
 *   2 (bridge): IDENTIFY DEVICE (made from <name>.id lines model=, serial=, firmware= and the image size), READ /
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
#include <sys/stat.h>
#include <unistd.h>

#define STATUS_OK 0x50
#define STATUS_ERR 0x51
#define ERROR_UNC 0x40
#define ERROR_IDNF 0x10
#define ERROR_ABRT 0x04
#define DONE 0
#define NO_DEVICE (-1)
#define MAX_FDS 4096

static const char *HOSTS[] = { "source", "target", "bridge" };
static char fd_names[MAX_FDS][16];

static void file_path(char *path, const char *name, const char *suffix)
{
    const char *dir = getenv("STANDIN_DIR");
    snprintf(path, PATH_MAX, "%s/%s%s", dir ? dir : "target/standin", name, suffix);
}

static int powered(const char *name)
{
    char path[PATH_MAX], c = '1';
    file_path(path, name, ".power");
    FILE *f = fopen(path, "r");
    if (f) {
        if (fread(&c, 1, 1, f) != 1)
            c = '1';
        fclose(f);
    }
    return c != '0';
}

/* the first bad LBA in [lba, lba + count), or -1 */
static int64_t first_bad(const char *name, uint64_t lba, uint64_t count)
{
    char path[PATH_MAX], line[64];
    int64_t result = -1;
    file_path(path, name, ".bad");
    FILE *f = fopen(path, "r");
    if (!f)
        return -1;
    while (fgets(line, sizeof line, f)) {
        char *end;
        uint64_t bad = strtoull(line, &end, 10);
        if (end != line && bad >= lba && bad < lba + count && (result < 0 || bad < (uint64_t)result))
            result = (int64_t)bad;
    }
    fclose(f);
    return result;
}

static uint64_t sector_count(const char *name)
{
    char path[PATH_MAX];
    struct stat st;
    file_path(path, name, ".img");
    return stat(path, &st) == 0 ? (uint64_t)st.st_size / 512 : 0;
}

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
    if ((uint64_t)lba + count > sector_count(fd_names[fd]))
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
    if (!data || bytesPerLB != 512 || (uint64_t)lba + count > sector_count(fd_names[fd]))
        return 2;
    return pwrite(fd, data, (size_t)count * 512, lba * 512) == (ssize_t)count * 512 ? 0 : 2;
}

/* ---- HDDChannel: ATA commands on the SATA port ---- */

enum { TF_FEATURES_ERROR, TF_COUNT, TF_LBA_LOW, TF_LBA_MID, TF_LBA_HIGH, TF_DEVICE, TF_COMMAND_STATUS, TF_CONTROL,
       TF_PREVIOUS };

static void put_word(uint8_t *id, int word, unsigned value)
{
    id[2 * word] = value & 0xFF;
    id[2 * word + 1] = (value >> 8) & 0xFF;
}

/* an ATA string: space padded, the two characters of each word swapped */
static void put_string(uint8_t *id, int word, int words, const char *text)
{
    for (int i = 0; i < 2 * words; i++) {
        size_t length = strlen(text);
        id[2 * word + (i ^ 1)] = (size_t)i < length ? text[i] : ' ';
    }
}

static void identify(const char *name, uint8_t *id)
{
    char path[PATH_MAX], line[128], model[41] = "STANDIN DISK", serial[21] = "SI0000", firmware[9] = "SI01";
    uint64_t sectors = sector_count(name);
    file_path(path, name, ".id");
    FILE *f = fopen(path, "r");
    while (f && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!strncmp(line, "model=", 6))
            snprintf(model, sizeof model, "%.40s", line + 6);
        else if (!strncmp(line, "serial=", 7))
            snprintf(serial, sizeof serial, "%.20s", line + 7);
        else if (!strncmp(line, "firmware=", 9))
            snprintf(firmware, sizeof firmware, "%.8s", line + 9);
    }
    if (f)
        fclose(f);

    memset(id, 0, 512);
    uint64_t cylinders = sectors / (16 * 63);
    put_word(id, 0, 0x0040);                                   /* fixed disk */
    put_word(id, 1, cylinders > 16383 ? 16383 : cylinders);
    put_word(id, 3, 16);
    put_word(id, 6, 63);
    put_string(id, 10, 10, serial);
    put_string(id, 23, 4, firmware);
    put_string(id, 27, 20, model);
    put_word(id, 47, 0x8010);
    put_word(id, 49, 0x0300);                                  /* LBA, DMA */
    put_word(id, 53, 0x0006);
    uint64_t lba28 = sectors > 0x0FFFFFFF ? 0x0FFFFFFF : sectors;
    put_word(id, 60, lba28 & 0xFFFF);
    put_word(id, 61, lba28 >> 16);
    put_word(id, 63, 0x0007);
    put_word(id, 64, 0x0003);
    put_word(id, 80, 0x01F0);                                  /* ATA/ATAPI-4 to -8 */
    put_word(id, 83, 0x4400);                                  /* 48-bit address feature set */
    put_word(id, 84, 0x4000);
    put_word(id, 86, 0x0400);
    put_word(id, 87, 0x4000);
    put_word(id, 88, 0x007F);
    for (int i = 0; i < 4; i++)
        put_word(id, 100 + i, (sectors >> (16 * i)) & 0xFFFF);
    id[510] = 0xA5;                                            /* integrity word: signature and checksum */
    uint8_t sum = 0;
    for (int i = 0; i < 511; i++)
        sum += id[i];
    id[511] = (uint8_t)-sum;
}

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
    if (lba + count > sector_count(name)) {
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
    if (host < 0 || host > 2 || (*env)->GetArrayLength(env, taskFile) < (jsize)sizeof tf)
        return NO_DEVICE;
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
            identify(name, id);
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
