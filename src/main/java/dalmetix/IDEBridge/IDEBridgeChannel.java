/*
 * Reaches a disk behind a bridge by wrapping ATA commands in 16-byte ATA PASS-THROUGH CDBs that
 * __MSCBOTDevice.BotCommand sends. PassThroughIn builds the PIO data-in CDB used by both
 * IdentifyDevice and ReadSectors, and ConfigureBridge only checks readiness with TEST UNIT READY.
 * Status is never read from the device here: the status methods return the cached value that
 * SetStatus replaces.
 */
package dalmetix.IDEBridge;

import dalmetix.ATAChannel;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATAResultWithData;
import dalmetix.ATAStatus;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;

import java.nio.ByteBuffer;

public class IDEBridgeChannel extends ATAChannel {

    private static final byte ATA_PASS_THROUGH_16 = (byte) 0x85;
    private static final byte TEST_UNIT_READY = 0x00;
    /**
     * Protocol 4 in bits 4 to 1 of CDB byte 1, so 0x08; EXTEND sets bit 0 for 48-bit commands.
     */
    private static final byte PROTOCOL_PIO_DATA_IN = 4 << 1;
    private static final byte EXTEND = 1;
    // T_DIR = from the device, BYT_BLOK = in blocks, T_LENGTH = the sector count field
    private static final byte TRANSFER_IN_SECTORS = 0x0E;
    private static final byte DEVICE_LBA = (byte) 0xE0;
    private static final byte DEVICE_SLAVE = 0x10;
    private static final byte IDENTIFY_DEVICE = (byte) 0xEC;
    private static final byte READ_SECTORS = 0x20;
    private static final byte READ_SECTORS_EXT = 0x24;
    private static final int SECTOR_SIZE = 512;
    private static final int COMMAND_TIMEOUT = 10000;

    private final MSCBOTDevice __MSCBOTDevice;
    /**
     * Replaced whole by SetStatus and read without locking, so volatile makes a new status and
     * error visible together to other threads.
     */
    private volatile ATAStatus __Status;

    public IDEBridgeChannel(int deviceId) {
        super(deviceId);
        __MSCBOTDevice = new MSCBOTDevice();
        __Status = new ATAStatus(MSCBOTDevice.ATA_STATUS_OK, (byte) 0);
    }

    public MSCBOTDevice MSCBOTDevice() {
        return __MSCBOTDevice;
    }

    void SetStatus(byte statusByte, byte errorByte) {
        __Status = new ATAStatus(statusByte, errorByte);
    }

    private BotCommandResultWithData PassThroughIn(ATADeviceLocation location, byte command, long LBA,
            int LBCount, boolean LBA48, ByteBuffer data, int timeout) {
        byte[] cdb = new byte[16];
        cdb[0] = ATA_PASS_THROUGH_16;
        cdb[1] = (byte) (PROTOCOL_PIO_DATA_IN | (LBA48 ? EXTEND : 0));
        cdb[2] = TRANSFER_IN_SECTORS;
        // Each count or LBA pair puts the previous (high) byte first: LBA 0x123456 gives bytes 8,
        // 10 and 12 of 0x56, 0x34 and 0x12, with bits 24 to 47 in bytes 7, 9 and 11.
        cdb[5] = (byte) (LBCount >> 8);
        cdb[6] = (byte) LBCount;
        cdb[7] = (byte) (LBA >> 24);
        cdb[8] = (byte) LBA;
        cdb[9] = (byte) (LBA >> 32);
        cdb[10] = (byte) (LBA >> 8);
        cdb[11] = (byte) (LBA >> 40);
        cdb[12] = (byte) (LBA >> 16);
        // In 28-bit mode LBA bits 24 to 27 also go into the device byte's low nibble.
        cdb[13] = (byte) (DEVICE_LBA | (location == ATADeviceLocation.dlSlave ? DEVICE_SLAVE : 0)
                | (LBA48 ? 0 : (LBA >> 24) & 0x0F));
        cdb[14] = command;
        // The expected length is LBCount × 512 bytes, for example 8 sectors give 4096.
        return __MSCBOTDevice.BotCommand(this, cdb, MSCBOTDevice.DATA_IN, (byte) 0, LBCount * SECTOR_SIZE,
                COMMAND_TIMEOUT, timeout, data, null);
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }
        // Direct buffer of one sector; the absolute get below copies it without moving its
        // position.
        ByteBuffer data = ByteBuffer.allocateDirect(SECTOR_SIZE);
        BotCommandResultWithData result = PassThroughIn(location, IDENTIFY_DEVICE, 0, 1, false, data, timeout);
        byte[] deviceInfo = new byte[SECTOR_SIZE];
        // Failures still return a zero-filled 512-byte array; bcError counts as no device, timeout
        // and abort as timeout-or-abort.
        switch (result.Result()) {
            case bcOk:
                data.get(0, deviceInfo);
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, deviceInfo);
            case bcError:
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, deviceInfo);
            default:
                return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeoutOrAbort, deviceInfo);
        }
    }

    ATAResultWithData ReadSectors(IDEBridgeDisk disk, long LBA, int LBCount, byte[] buffer, int timeout) {
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }
        // The buffer must hold LBCount × 512 bytes; the 48-bit EXT read is used when the disk
        // supports it.
        if (buffer == null || buffer.length < LBCount * SECTOR_SIZE) {
            throw new IllegalArgumentException("buffer");
        }
        boolean LBA48 = disk.LBA48Supported();
        ByteBuffer data = ByteBuffer.allocateDirect(LBCount * SECTOR_SIZE);
        BotCommandResultWithData result = PassThroughIn(disk.Location(), LBA48 ? READ_SECTORS_EXT : READ_SECTORS,
                LBA, LBCount, LBA48, data, timeout);
        ATAResult ataResult = ATAResult.ataERR;
        // Only a complete transfer copies data; a timeout maps to ataRDYTimeout and every other
        // outcome, including a short transfer, to ataERR.
        if (result.Result() == BotCommandResult.bcOk && result.DataResidue() == 0) {
            data.get(0, buffer, 0, LBCount * SECTOR_SIZE);
            ataResult = ATAResult.ataOk;
        } else if (result.Result() == BotCommandResult.bcTimeout) {
            ataResult = ATAResult.ataRDYTimeout;
        }
        // Reports expected minus residue: 4 sectors with residue 512 give 1536 bytes under ataERR;
        // the cached status is attached.
        ATAResultWithData res = new ATAResultWithData(ataResult, LBCount * SECTOR_SIZE - result.DataResidue());
        res.SetStatus(__Status);
        return res;
    }

    void ConfigureBridge(ATADeviceLocation location, IDEBridgeDisk disk) throws MSCBOTDeviceException {
        if (location == null) {
            throw new IllegalArgumentException("location");
        }
        if (disk == null) {
            throw new IllegalArgumentException("disk");
        }
        // A six-byte TEST UNIT READY with no data; location and disk are only checked for null.
        byte[] cdb = new byte[6];
        cdb[0] = TEST_UNIT_READY;
        BotCommandResultWithData result = __MSCBOTDevice.BotCommand(this, cdb, (byte) 0, (byte) 0, 0,
                COMMAND_TIMEOUT, COMMAND_TIMEOUT, null, null);
        if (result.Result() != BotCommandResult.bcOk) {
            throw new MSCBOTDeviceException("The IDE bridge is not ready: " + result.Result());
        }
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        return __Status;
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation location) {
        return __Status;
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
        return __Status;
    }
}
