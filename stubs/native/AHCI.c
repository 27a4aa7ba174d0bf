/* STAND-IN for the AHCI controller's memory-mapped registers (the ABAR that stubs/bin/lspci shows for 00:1f.2):
 * the WriteRegister native of dalmetix.AHCI.AHCIHelper. A register file of two ports, wired as AHCIHelper writes them:
 * port 0 = target, port 1 = source. A COMRESET (PxSCTL.DET written 1, then 0) clears the port's error state:
 * PxSERR = 0, PxTFD = 0x50 (ready), PxSIG = the disk signature, PxSSTS = link up when the port's disk has power
 * ($STANDIN_DIR/<target|source>.power). Accesses outside the ABAR answer -1. */
#include <jni.h>
#include <stdint.h>
#include "standin.h"

#define ABAR 0xF7E10000L
#define SIZE 0x200
#define PORT(p) (0x100 + 0x80 * (p))
#define PX_TFD 0x20
#define PX_SIG 0x24
#define PX_SSTS 0x28
#define PX_SCTL 0x2C
#define PX_SERR 0x30
#define LINK_UP 0x123 /* device present, Gen2, active */

static uint32_t registers[SIZE / 4];
static int initialized;

static uint32_t *reg(jlong offset)
{
    return &registers[offset / 4];
}

static void comreset_done(int port)
{
    *reg(PORT(port) + PX_SERR) = 0;
    *reg(PORT(port) + PX_TFD) = 0x50;
    *reg(PORT(port) + PX_SIG) = 0x00000101;
    *reg(PORT(port) + PX_SSTS) = powered(port == 0 ? "target" : "source") ? LINK_UP : 0;
}

static int valid(jlong base, jlong offset)
{
    if (!initialized) {
        comreset_done(0);
        comreset_done(1);
        initialized = 1;
    }
    return base == ABAR && offset >= 0 && offset < SIZE && offset % 4 == 0;
}

JNIEXPORT jlong JNICALL Java_dalmetix_AHCI_AHCIHelper_WriteRegister(JNIEnv *env, jobject self, jlong base,
                                                                   jlong offset, jlong value)
{
    if (!valid(base, offset))
        return -1;
    for (int port = 0; port < 2; port++) {
        if (offset == PORT(port) + PX_SCTL) {
            int wasReset = (*reg(offset) & 0xF) == 1;
            if ((value & 0xF) == 1)
                *reg(PORT(port) + PX_SSTS) = 0;            /* COMRESET asserted: no link */
            else if (wasReset)
                comreset_done(port);
        }
    }
    *reg(offset) = (uint32_t)value;
    return value;
}
