/*
 * Base for one device at the master or slave position of an ATAChannel, holding its IDENTIFY bytes
 * and the OS device id. The IDENTIFY bytes are read as little-endian 16-bit words to find LBA48
 * support and the sector count. Readiness polling and READ VERIFY both go through the channel, so
 * they work only on a channel whose status reads and ProcessLBACommand are implemented; the base
 * ATAChannel's ProcessLBACommand throws. The abort flag lives on the channel and is shared by both
 * of its devices. The disk-to-disk copy members throw here.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.HashType;

import talvodor.Common.TalvodorLogger;

import java.io.File;

public abstract class ATADevice
{
    protected static final int DEFAULT_VERIFY_TIMEOUT = 20000; // ms
    protected static final byte READ_VERIFY_SECTORS = 0x40;
    protected static final byte READ_VERIFY_SECTORS_EXT = 0x42;
    protected static final int LBA28_MAX_SECTORS = 256;
    /**
     * Status register bits tested by WaitRDY.
     */
    private static final int STATUS_BSY = 0x80;
    private static final int STATUS_DRDY = 0x40;

    /**
     * Runs once when the class is first used; if a library cannot be loaded, an
     * UnsatisfiedLinkError is thrown there and the class fails to initialize.
     */
    static
    {
        // ATADisk's natives: the device pass-through (ATA, also HDDChannel's, whose constructor makes its devices
        // first) and the buffer helpers (DalmeTix)
        System.loadLibrary("ATA");
        System.loadLibrary("DalmeTix");
    }

    protected final ATAChannel __Channel;
    protected final ATADeviceLocation __Location;
    protected final int __OSDeviceId;
    protected byte[] __IdentifyData;

    protected ATADevice(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData)
    {
        if (channel == null)
            throw new IllegalArgumentException("channel");
        if (location == null)
            throw new IllegalArgumentException("location");
        if (identifyData == null)
            throw new IllegalArgumentException("identifyData");

        __Channel = channel;
        __Location = location;
        __OSDeviceId = deviceId;
        __IdentifyData = identifyData;
    }

    public ATAChannel Channel()
    {
        return __Channel;
    }

    public ATADeviceLocation Location()
    {
        return __Location;
    }

    public int OSDeviceId()
    {
        return __OSDeviceId;
    }

    byte[] IdentifyData()
    {
        return __IdentifyData;
    }

    void UpdateIdentifyData(byte[] identifyData)
    {
        if (identifyData == null)
            throw new IllegalArgumentException("identifyData");
        __IdentifyData = identifyData;
    }

    /**
     * Returns IDENTIFY word index, low byte first, or 0 when the data are too short. An
     * ATAUnknownDevice's empty array therefore reports no LBA48 support and zero sectors.
     */
    private int IdentifyWord(int index)
    {
        if (__IdentifyData.length < 2 * index + 2)
            return 0;
        return (__IdentifyData[2 * index] & 0xFF) | ((__IdentifyData[2 * index + 1] & 0xFF) << 8);
    }

    // IDENTIFY word 83 bit 10: the 48-bit address feature set
    public boolean LBA48Supported()
    {
        return (IdentifyWord(83) & 0x0400) != 0;
    }

    // words 100-103 with LBA48, else words 60-61
    long SectorCount()
    {
        if (LBA48Supported())
        {
            long result = 0;
            // Word 100 is the least significant, so the loop starts at 103 and shifts each lower
            // word in; e.g. word 101 = 0x0001 with the others 0 gives 0x10000 = 65536 sectors.
            for (int word = 103; word >= 100; word--)
                result = (result << 16) | IdentifyWord(word);
            return result;
        }
        // The cast to long comes before the shift, so a word 61 with bit 15 set does not turn
        // negative; e.g. word 61 = 0x0010 and word 60 = 0 give 1048576 sectors.
        return ((long)IdentifyWord(61) << 16) | IdentifyWord(60);
    }

    public ATAStatus ReadStatusImmediate()
    {
        return __Channel.ReadStatusImmediate(__Location);
    }

    // Waits until the device is ready: BSY clear and DRDY set.
    ATAResult WaitRDY(int timeoutMs)
    {
        // Multiplying by 1000000L works in long, so large millisecond timeouts do not overflow
        // int; the status is then polled about every millisecond.
        long deadline = System.nanoTime() + timeoutMs * 1000000L;
        while (true)
        {
            int status = __Channel.ReadStatus(__Location).StatusByte() & 0xFF;
            if ((status & STATUS_BSY) == 0 && (status & STATUS_DRDY) != 0)
                return ATAResult.ataOk;
            if (System.nanoTime() >= deadline)
                return ATAResult.ataRDYTimeout;
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException ex)
            {
                // An interrupt is reported the same way as a passed deadline.
                return ATAResult.ataRDYTimeout;
            }
        }
    }

    // READ VERIFY SECTORS (EXT) on the channel (none for no sectors); the integer result is the time in microseconds.
    ATAResultWithData ReadVerify(ATADeviceLocation location, long LBA, short LBCount, int timeoutMs)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        // The short count is read unsigned, so (short)0xFFFF means 65535, while 0 skips the loop
        // and returns ataOk.
        int count = LBCount & 0xFFFF;
        boolean LBA48 = LBA48Supported();
        long start = System.nanoTime();
        ATAResultWithData result = new ATAResultWithData(ATAResult.ataOk, 0);
        while (count > 0 && result.AtaResult() == ATAResult.ataOk)
        {
            // Without LBA48 each command covers at most 256 sectors, e.g. 600 go as 256, 256 and
            // 88. With LBA48 the whole count goes in one command. The loop stops at the first
            // result that is not ataOk.
            int chunk = LBA48 ? count : Math.min(count, LBA28_MAX_SECTORS);
            result = __Channel.ProcessLBACommand(location, LBA48 ? READ_VERIFY_SECTORS_EXT : READ_VERIFY_SECTORS,
                                                 LBA48, LBA, chunk, timeoutMs);
            LBA += chunk;
            count -= chunk;
        }

        // The elapsed time covers every chunk, in microseconds; an int holds up to about 35
        // minutes of it.
        ATAResultWithData timed = new ATAResultWithData(result.AtaResult(), (int)((System.nanoTime() - start) / 1000));
        // Keeps the registers of the last command sent, which is the failing one when the loop
        // stopped early.
        timed.SetStatus(result.Status());
        return timed;
    }

    ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
    {
        return ReadVerify(location, LBA, LBCount, DEFAULT_VERIFY_TIMEOUT);
    }

    public void AbortCurrentOperation()
    {
        // Sets the channel's flag, so the abort holds for both devices on that channel until
        // CancelAbortCurrentOperation clears it.
        __Channel.__Aborted = true;
    }

    void CancelAbortCurrentOperation()
    {
        __Channel.ClearAborted();
    }

    public void RegisterInLinux()
    {
        TalvodorLogger.WriteInfo("Registering in Linux: host " + __OSDeviceId + ", " + __Location);
    }

    public void UnregisterFromLinux()
    {
        TalvodorLogger.WriteInfo("Unregistering from Linux: host " + __OSDeviceId + ", " + __Location);
    }

    // true when Linux has the SCSI device of this location
    public boolean IsRegisteredInOS()
    {
        // The sysfs name is host:channel:target:lun, with the OS device id as the host; the master
        // is target 0 and the slave is target 1.
        String suffix = __Location == ATADeviceLocation.dlMaster ? ":0:0:0" : ":0:1:0";
        return new File("/sys/class/scsi_device/" + __OSDeviceId + suffix).exists();
    }

    public boolean IsInDiskToDiskCopyMode()
    {
        return false;
    }

    public void InitializeDiskToDiskCopying(String unreadableSectorsPattern, boolean calculateHash, HashType hashType)
    {
        throw new UnsupportedOperationException("Disk to disk copying needs a disk");
    }

    public byte[] StopDiskToDiskCopying()
    {
        throw new UnsupportedOperationException("Disk to disk copying needs a disk");
    }

    void UpdateChecksumCalculationState(byte[] checksumState)
    {
        throw new UnsupportedOperationException("Disk to disk copying needs a disk");
    }

    byte[] GetChecksumCalculationState()
    {
        throw new UnsupportedOperationException("Disk to disk copying needs a disk");
    }

    SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        throw new UnsupportedOperationException("Disk to disk copying needs a disk");
    }

    // Stops the device's own threads; nothing to stop here.
    void Stop()
    {
    }

    // Releases what the device holds when it is replaced on its channel; nothing here.
    void Uninstall()
    {
    }
}
