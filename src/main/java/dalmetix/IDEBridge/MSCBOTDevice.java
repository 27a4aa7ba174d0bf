/*
 * Sends SCSI commands to a USB bridge over USB Mass Storage Bulk-Only Transport through native
 * calls. BotCommand checks its arguments and, under one lock, runs Transport: command wrapper out,
 * optional data, status wrapper in. A passed status sets an OK ATA status on the channel, a failed
 * one runs RequestSense to turn sense data into ATA status and error, and a transport error
 * triggers reset recovery. The wrapper, status and sense buffers, the tag and the initialized flag
 * are shared by all commands.
 */
package dalmetix.IDEBridge;

import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MSCBOTDevice {

    protected static final String C_LIBRARY_NAME = "MSCBOT";
    protected static final int BRIDGE_VENDOR_ID = 0x152D;
    protected static final int BRIDGE_PRODUCT_ID = 0x2338;
    protected static final int READ_ENDPOINT = 0x81;
    protected static final int WRITE_ENDPOINT = 0x02;
    protected static final int CBW_SIGNATURE = 0x43425355;
    protected static final int CSW_SIGNATURE = 0x53425355;
    protected static final int CBW_SIZE = 31;
    protected static final int CSW_SIZE = 13;
    protected static final int CDB_MAX_SIZE = 16;
    protected static final byte CSW_PASSED = 0;
    protected static final byte CSW_FAILED = 1;
    protected static final byte DATA_IN = (byte) 0x80;
    protected static final byte REQUEST_SENSE = 0x03;
    protected static final int SENSE_SIZE = 32;
    protected static final byte MEDIUM_ERROR = 0x03;
    protected static final byte ATA_STATUS_RETURN_DESCRIPTOR = 0x09;
    protected static final int USB_ERROR_IO = -1;
    protected static final int USB_ERROR_TIMEOUT = -7;
    protected static final byte ATA_STATUS_OK = 0x50;
    protected static final byte ATA_STATUS_ERROR = 0x51;
    protected static final byte ATA_ERROR_ABRT = 0x04;
    protected static final byte ATA_ERROR_UNC = 0x40;

    /**
     * Opens the bridge; 0 means success, as Initialize() reads it.
     */
    protected native int Initialize(int productId, int vendorId);

    /**
     * Returns the bytes moved, or a negative USB error code such as USB_ERROR_TIMEOUT, as
     * Transport reads it.
     */
    protected native int BulkTransfer(int productId, int endPoint, ByteBuffer buffer, int size, int timeOut);

    protected native int ResetRecovery(int productId);

    /**
     * Wrapper fields are little-endian under Bulk-Only Transport.
     */
    private final ByteBuffer __CBW = ByteBuffer.allocateDirect(CBW_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    private final ByteBuffer __CSW = ByteBuffer.allocateDirect(CSW_SIZE);
    private final ByteBuffer __Sense = ByteBuffer.allocateDirect(SENSE_SIZE);
    private final Object __OperationLock = new Object();
    private boolean __IsInitialized;
    private int __Tag;

    static {
        System.loadLibrary(C_LIBRARY_NAME);
    }

    public MSCBOTDevice() {
        Initialize();
    }

    private void Initialize() {
        __IsInitialized = Initialize(BRIDGE_PRODUCT_ID, BRIDGE_VENDOR_ID) == 0;
    }

    public boolean IsInitialized() {
        return __IsInitialized;
    }

    /**
     * The opcode's top three bits, the SCSI group code, fix the CDB length: REQUEST SENSE (0x03)
     * is group 0, so 6 bytes; 0x28 is group 1, so 10; other groups fall back to 16.
     */
    private static int CDBLength(byte operationCode) {
        switch ((operationCode >> 5) & 0x07) {
            case 0:
                return 6;
            case 1:
            case 2:
                return 10;
            case 5:
                return 12;
            default:
                return CDB_MAX_SIZE;
        }
    }

    /**
     * Returns 0 when all phases end with a valid status wrapper, passed or failed; otherwise a
     * negative USB code or USB_ERROR_IO.
     */
    private int Transport(byte[] cdb, byte flags, byte lun, int dataTransferLength,
            int commandTimeout, int dataTimeout, ByteBuffer data) {
        int tag = ++__Tag;
        __CBW.clear();
        __CBW.putInt(CBW_SIGNATURE).putInt(tag).putInt(dataTransferLength).put(flags).put(lun);
        // The header takes 15 of the 31 bytes, so cdb may hold at most 16.
        __CBW.put((byte) CDBLength(cdb[0])).put(cdb);
        while (__CBW.hasRemaining()) {
            __CBW.put((byte) 0);
        }
        int result = BulkTransfer(BRIDGE_PRODUCT_ID, WRITE_ENDPOINT, __CBW, CBW_SIZE, commandTimeout);
        // A short wrapper write counts as USB_ERROR_IO; negative codes pass through.
        if (result != CBW_SIZE) {
            return result < 0 ? result : USB_ERROR_IO;
        }
        if (dataTransferLength > 0) {
            // The DATA_IN bit picks the read endpoint. A short data phase is not an error here;
            // the status wrapper's residue reports it.
            int endPoint = (flags & DATA_IN) != 0 ? READ_ENDPOINT : WRITE_ENDPOINT;
            result = BulkTransfer(BRIDGE_PRODUCT_ID, endPoint, data, dataTransferLength, dataTimeout);
            if (result < 0) {
                return result;
            }
        }
        result = BulkTransfer(BRIDGE_PRODUCT_ID, READ_ENDPOINT, __CSW, CSW_SIZE, dataTimeout);
        if (result < 0) {
            return result;
        }
        BotResponse response = BotResponse.Deserialize(__CSW, 0);
        // It must be full length with the right signature and this command's tag; a status above
        // failed counts as an I/O error.
        if (result != CSW_SIZE || response.Signature() != CSW_SIGNATURE || response.Tag() != tag
                || response.CSWStatus() > CSW_FAILED) {
            return USB_ERROR_IO;
        }
        return 0;
    }

    private void RequestSense(IDEBridgeChannel channel, byte lun, int timeout) {
        byte[] cdb = new byte[6];
        cdb[0] = REQUEST_SENSE;
        cdb[4] = SENSE_SIZE;
        int result = Transport(cdb, DATA_IN, lun, SENSE_SIZE, timeout, timeout, __Sense);
        // __CSW now holds the sense command's own status; a failure resets the bridge and reports
        // an abort.
        if (result < 0 || BotResponse.Deserialize(__CSW, 0).CSWStatus() != CSW_PASSED) {
            __IsInitialized = ResetRecovery(BRIDGE_PRODUCT_ID) == 0;
            channel.SetStatus(ATA_STATUS_ERROR, ATA_ERROR_ABRT);
            return;
        }
        byte[] sense = new byte[SENSE_SIZE];
        __Sense.get(0, sense);
        // Descriptor format: descriptors start at byte 8, byte 7 gives their total length and each
        // descriptor's second byte its own; error sits at offset 3, status at 13. Example:
        // sense[7] = 14 gives end 22; the descriptor at 8 fits as 21 < 22, so status is byte 21
        // and error byte 11.
        if ((sense[0] & 0x7F) == 0x72) {
            // descriptor format: the ATA Status Return descriptor holds the task file
            int end = Math.min(SENSE_SIZE, 8 + (sense[7] & 0xFF));
            for (int i = 8; i + 13 < end; i += 2 + (sense[i + 1] & 0xFF)) {
                if (sense[i] == ATA_STATUS_RETURN_DESCRIPTOR) {
                    channel.SetStatus(sense[i + 13], sense[i + 3]);
                    return;
                }
            }
        }
        // Only fixed-format sense with sense key MEDIUM ERROR maps to UNC; anything else,
        // descriptor format included, is an abort.
        boolean mediumError = (sense[0] & 0x7F) == 0x70 && (sense[2] & 0x0F) == MEDIUM_ERROR;
        channel.SetStatus(ATA_STATUS_ERROR, mediumError ? ATA_ERROR_UNC : ATA_ERROR_ABRT);
    }

    /**
     * The residue is the status wrapper's after a completed transport, or the whole
     * dataTransferLength when aborted or on a transport error.
     */
    BotCommandResultWithData BotCommand(IDEBridgeChannel channel, byte[] cdb, byte flags, byte lun,
            int dataTransferLength, int commandTimeout, int dataTimeout, ByteBuffer data, byte[] senseData) {
        if (channel == null) {
            throw new IllegalArgumentException("channel");
        }
        if (cdb == null || cdb.length == 0) {
            throw new IllegalArgumentException("cdb");
        }
        if (dataTransferLength > 0 && (data == null || !data.isDirect() || data.capacity() < dataTransferLength)) {
            throw new IllegalArgumentException("data");
        }
        synchronized (__OperationLock) {
            if (channel.IsAborted()) {
                return new BotCommandResultWithData(BotCommandResult.bcAborted, dataTransferLength);
            }
            // Re-opens after a failed open or failed reset recovery.
            if (!__IsInitialized) {
                Initialize();
            }
            int result = Transport(cdb, flags, lun, dataTransferLength, commandTimeout, dataTimeout, data);
            if (result < 0) {
                TalvodorLogger.WriteWarning("MSCBOTDevice.BotCommand: transport error " + result);
                // Its success decides whether the next command re-opens first; -7 becomes
                // bcTimeout, other codes bcError.
                __IsInitialized = ResetRecovery(BRIDGE_PRODUCT_ID) == 0;
                channel.SetStatus(ATA_STATUS_ERROR, ATA_ERROR_ABRT);
                BotCommandResult botResult = result == USB_ERROR_TIMEOUT
                        ? BotCommandResult.bcTimeout : BotCommandResult.bcError;
                return new BotCommandResultWithData(botResult, dataTransferLength);
            }
            BotResponse response = BotResponse.Deserialize(__CSW, 0);
            if (response.CSWStatus() == CSW_PASSED) {
                channel.SetStatus(ATA_STATUS_OK, (byte) 0);
                return new BotCommandResultWithData(BotCommandResult.bcOk, response.DataResidue());
            }
            RequestSense(channel, lun, commandTimeout);
            return new BotCommandResultWithData(BotCommandResult.bcError, response.DataResidue());
        }
    }
}
