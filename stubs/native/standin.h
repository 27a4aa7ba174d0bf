/* Shared code of the stand-in natives in stubs/native (not product code): the files of a stand-in disk <name> in
 * $STANDIN_DIR (<name>.img, .power, .bad, .id) and its IDENTIFY DEVICE data. */
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static inline void file_path(char *path, const char *name, const char *suffix)
{
    const char *dir = getenv("STANDIN_DIR");
    snprintf(path, PATH_MAX, "%s/%s%s", dir ? dir : "target/standin", name, suffix);
}

static inline int powered(const char *name)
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
static inline int64_t first_bad(const char *name, uint64_t lba, uint64_t count)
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

/* the sectors of <name>.img, or missing when there is none */
static inline int64_t sector_count(const char *name, int64_t missing)
{
    char path[PATH_MAX];
    struct stat st;
    file_path(path, name, ".img");
    return stat(path, &st) == 0 ? st.st_size / 512 : missing;
}

static inline void put_word(uint8_t *id, int word, unsigned value)
{
    id[2 * word] = value & 0xFF;
    id[2 * word + 1] = (value >> 8) & 0xFF;
}

/* an ATA string: space padded, the two characters of each word swapped */
static inline void put_string(uint8_t *id, int word, int words, const char *text)
{
    for (int i = 0; i < 2 * words; i++) {
        size_t length = strlen(text);
        id[2 * word + (i ^ 1)] = (size_t)i < length ? text[i] : ' ';
    }
}

/* IDENTIFY DEVICE of <name>: <name>.id lines model=, serial=, firmware= and the sectors given; pata: the PATA
 * disk behind the USB bridge (its own model and serial, fixed cylinders, ATA-1 to -6, no integrity word) */
static inline void identify(const char *name, uint64_t sectors, int pata, uint8_t *id)
{
    char path[PATH_MAX], line[128], model[41], serial[21], firmware[9] = "SI01";
    snprintf(model, sizeof model, "%s", pata ? "STANDIN PATA DISK" : "STANDIN DISK");
    snprintf(serial, sizeof serial, "%s", pata ? "SI-BRIDGE-0001" : "SI0000");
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
    put_word(id, 1, pata || cylinders > 16383 ? 16383 : cylinders);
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
    if (pata) {
        put_word(id, 80, 0x007E);                              /* ATA-1 to ATA/ATAPI-6 */
        put_word(id, 83, 0x7400);
        put_word(id, 86, 0x3400);
        put_word(id, 88, 0x003F);
    } else {
        put_word(id, 63, 0x0007);
        put_word(id, 64, 0x0003);
        put_word(id, 80, 0x01F0);                              /* ATA/ATAPI-4 to -8 */
        put_word(id, 83, 0x4400);                              /* 48-bit address feature set */
        put_word(id, 84, 0x4000);
        put_word(id, 86, 0x0400);
        put_word(id, 87, 0x4000);
        put_word(id, 88, 0x007F);
    }
    for (int i = 0; i < 4; i++)
        put_word(id, 100 + i, (sectors >> (16 * i)) & 0xFFFF);
    if (pata)
        return;
    id[510] = 0xA5;                                            /* integrity word: signature and checksum */
    uint8_t sum = 0;
    for (int i = 0; i < 511; i++)
        sum += id[i];
    id[511] = (uint8_t)-sum;
}
