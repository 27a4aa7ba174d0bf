/*
 * Represents an ATA disk reached through an IDE bridge channel. Reads and writes are sent as SCSI
 * READ(10) and WRITE(10) blocks through the channel's MSCBOTDevice, and the bulk-only outcome is
 * mapped to an int status. A non-DMA read goes through the channel's ReadSectors instead.
 * Registration only configures the bridge and sets a flag. Opening, closing and the drive letter
 * are fixed stubs, since no OS device is used.
 */
package dalmetix.IDEBridge;

import dalmetix.ATAChannel;
import dalmetix.ATADisk;
import dalmetix.ATAResultWithData;
import dalmetix.ATAStatus;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

public class IDEBridgeDisk extends ATADisk {

    public IDEBridgeDisk(
            ATAChannel channel,
            ATADeviceLocation location,
            int deviceId,
            byte[] identifyData) {
        super(channel, location, deviceId, identifyData);
    }

    IDEBridgeDisk(
            ATAChannel channel,
            ATADeviceLocation location,
            int deviceId,
            byte[] identifyData,
            boolean notUsedParameter) {
        super(channel, location, deviceId, identifyData, notUsedParameter);
    }

    /**
     * The disk counts as registered only when ConfigureBridge returns normally; a
     * MSCBOTDeviceException is logged and leaves the flag unchanged.
     */
    @Override
    public void RegisterInLinux() {
        IDEBridgeChannel channel = (IDEBridgeChannel) __Channel;
        try {
            channel.ConfigureBridge(Location(), this);
            __IsRegistered = true;
        } catch (MSCBOTDeviceException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    @Override
    public void UnregisterFromLinux() {
        __IsRegistered = false;
    }

    @Override
    public boolean IsRegisteredInOS() {
        return __IsRegistered;
    }

    /**
     * Returns a constant id; no device is opened, and the close methods below do nothing.
     */
    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        return 99999999;
    }

    @Override
    public int OpenDevice(char driveLetter, boolean readMode, boolean writeMode) {
        return 99999999;
    }

    @Override
    public void CloseDevice(int deviceId) {
    }

    @Override
    public void Close(int deviceId) {
    }

    @Override
    public char DeviceLetter() {
        return '#';
    }

    /**
     * Returns 80 on success and 81 on failure. An abort, whether before the transfer or during it,
     * returns 1105. A timeout returns 65536 | 81 = 65617. A bulk-only error returns the ATA status
     * byte with the error byte shifted into bits 8 to 15.
     */
    @Override
    public int DoReadSectors(
            ByteBuffer buffer,
            int deviceId,
            boolean LBA48Supported,
            boolean useDMA,
            long LBA,
            int LBCount,
            int bytesPerLB,
            int timeout) {
        int okStatus = 80;
        int errorStatus = 81;
        IDEBridgeChannel channel = (IDEBridgeChannel) __Channel;
        if (channel.IsAborted()) {
            return 1105;
        }
        if (useDMA) {
            byte[] CBW = new byte[16];
            CBW[0] = (byte) 0x28; // READ(10) command
            CBW[1] = (byte) 0; // flags
            // Only the low 32 bits of LBA and the low 16 bits of LBCount fit the 10-byte block.
            // For LBA 0x01020304 and 8 blocks, bytes 2 to 5 are 01 02 03 04 and bytes 7 and 8 are
            // 00 08.
            CBW[2] = (byte) (LBA >> 24);
            CBW[3] = (byte) ((LBA >> 16) & 0xFF);
            CBW[4] = (byte) ((LBA >> 8) & 0xFF);
            CBW[5] = (byte) (LBA & 0xFF);
            CBW[6] = (byte) 0; // grouping number
            CBW[7] = (byte) (LBCount >> 8); // transfer length in blocks
            CBW[8] = (byte) (LBCount & 0xFF);
            CBW[9] = (byte) 0; // control byte
            // The transfer length is LBCount * bytesPerLB; for 8 blocks of 512 bytes, that is 4096
            // bytes read into buffer.
            BotCommandResultWithData res =
                    channel.MSCBOTDevice().
                    BotCommand(channel, CBW, MSCBOTDevice.DATA_IN, (byte) 0x00, LBCount * bytesPerLB, 10000, timeout,
                            buffer, null);
            if (res.Result() == BotCommandResult.bcError) {
                // The device state is read right after the failure, so the returned code reflects
                // that error.
                ATAStatus status = ReadStatusImmediate();
                return status.StatusByte() | (status.ErrorByte() << 8);
            } else if (res.Result() == BotCommandResult.bcTimeout) {
                final int timeoutBit = 65536;
                return timeoutBit | errorStatus;
            } else if (res.Result() == BotCommandResult.bcAborted) {
                return 1105;
            }
            return okStatus;
        } else {
            // The buffer is copied to an array for ReadSectors. On success, LBCount * 0x200 bytes
            // are written back from position 0, which is 512 bytes per block whatever bytesPerLB
            // is.
            byte[] bytes = Helper.GetBytesFromByteBuffer(buffer);
            ATAResultWithData result = channel.ReadSectors(this, LBA, LBCount, bytes, timeout);
            if (result.AtaResult() == ATAResult.ataOk) {
                buffer.position(0);
                buffer.put(bytes, 0, LBCount * 0x200);
                return okStatus;
            } else {
                return errorStatus;
            }
        }

    }

    /**
     * Always takes the bulk-only path with the same block layout and result codes as
     * DoReadSectors. The direction byte is 0x00 rather than DATA_IN, and the fixed 40000 is passed
     * where the read passes the caller's timeout.
     */
    @Override
    public int DoWriteSectors(
            ByteBuffer buffer,
            int deviceId,
            boolean LBA48Supported,
            long LBA,
            int LBCount,
            int bytesPerLB) {
        IDEBridgeChannel channel = (IDEBridgeChannel) __Channel;
        boolean useDMA = true;
        int okStatus = 80;
        int errorStatus = 81;
        if (useDMA) {
            byte[] CBW = new byte[16];
            CBW[0] = (byte) 0x2A; // Write(10) command
            CBW[1] = (byte) 0; // flags
            CBW[2] = (byte) (LBA >> 24);
            CBW[3] = (byte) ((LBA >> 16) & 0xFF);
            CBW[4] = (byte) ((LBA >> 8) & 0xFF);
            CBW[5] = (byte) (LBA & 0xFF);
            CBW[6] = (byte) 0; // grouping number
            CBW[7] = (byte) (LBCount >> 8); // transfer length in blocks
            CBW[8] = (byte) (LBCount & 0xFF);
            CBW[9] = (byte) 0; // control byte
            BotCommandResultWithData res =
                    channel.MSCBOTDevice().BotCommand(channel, CBW, (byte) 0x00,
                    (byte) 0x00, LBCount * bytesPerLB, 10000, 40000,
                    buffer, null);
            if (res.Result() == BotCommandResult.bcError) {
                ATAStatus status = ReadStatusImmediate();
                return status.StatusByte() | (status.ErrorByte() << 8);
            } else if (res.Result() == BotCommandResult.bcTimeout) {
                final int timeoutBit = 65536;
                return timeoutBit | errorStatus;
            } else if (res.Result() == BotCommandResult.bcAborted) {
                return 1105;
            }
            return okStatus;

        } else {
            throw new UnsupportedOperationException("Writing in PIO mode is not supported");
        }
    }
    /**
     * Set by RegisterInLinux after a successful bridge configuration and cleared by
     * UnregisterFromLinux.
     */
    private boolean __IsRegistered;
}
