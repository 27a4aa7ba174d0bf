/*
 * Emulates an IDE channel's registers over the native PassThrough call to a SCSI host. Register
 * writes fill a 13-byte task-file image, and writing Command runs it at once or, for data-out
 * commands, once GiveData has collected all its bytes. Data-in results wait in __DataIn for Data
 * reads or ReadSectorDirect, and Run updates the cached status and error. ProcessATACommand,
 * ProcessLBACommand, IdentifyDevice and Reset load the whole task file and call Run themselves;
 * the methods sharing this state are synchronized on the channel.
 */
package dalmetix;

import dalmetix.AHCI.AHCIHelper;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;

import java.util.Arrays;

public class HDDChannel extends ATAChannel
{
    private static final int DEFAULT_TIMEOUT = 20000; // ms
    private static final int SECTOR_SIZE = 512;

    // PassThrough results
    private static final int PASS_THROUGH_DONE = 0;
    private static final int PASS_THROUGH_TIMEOUT = 1;
    private static final int PASS_THROUGH_NO_DEVICE = -1;

    // task file layout given to PassThrough
    private static final int TF_FEATURES_ERROR = 0;
    private static final int TF_COUNT = 1;
    private static final int TF_LBA_LOW = 2;
    private static final int TF_LBA_MID = 3;
    private static final int TF_LBA_HIGH = 4;
    private static final int TF_DEVICE = 5;
    private static final int TF_COMMAND_STATUS = 6;
    private static final int TF_CONTROL = 7;
    private static final int TF_PREVIOUS = 8; // previous (HOB) values of features, count, LBA low, mid, high
    /**
     * Eight current registers plus five previous ones: slot TF_PREVIOUS + i keeps the earlier
     * value of register i, for i from TF_FEATURES_ERROR to TF_LBA_HIGH, so 8 + 5 = 13.
     */
    private static final int TF_SIZE = 13;

    private static final int STATUS_ERR = 0x01;
    private static final byte STATUS_READY = 0x50;        // DRDY, DSC
    private static final byte STATUS_DATA_REQUEST = 0x58; // DRDY, DSC, DRQ
    /**
     * Run reports this status after a pass-through timeout, and STATUS_NO_DEVICE after any other
     * failed result.
     */
    private static final byte STATUS_BUSY = (byte)0xD0;   // BSY, DRDY, DSC
    private static final byte STATUS_NO_DEVICE = (byte)0xFF;
    private static final int CONTROL_NIEN = 0x02;
    private static final int CONTROL_SRST = 0x04;
    private static final int CONTROL_HOB = 0x80;
    private static final int DEVICE_LBA = 0x40;
    private static final int DEVICE_OBSOLETE = 0xA0;
    private static final int DEVICE_SLAVE = 0x10;
    private static final int ATAPI_SIGNATURE_MID = 0x14;
    private static final int ATAPI_SIGNATURE_HIGH = 0xEB;

    private static final byte IDENTIFY_DEVICE = (byte)0xEC;
    /**
     * CommandWritten gives these commands a read buffer sized by TransferSize and makes it
     * readable through the Data register.
     */
    private static final byte[] DATA_IN_COMMANDS = { 0x20, 0x24, (byte)0xC8, 0x25, IDENTIFY_DEVICE };
    /**
     * These commands do not run when written; the host first supplies TransferSize bytes through
     * the Data register.
     */
    private static final byte[] DATA_OUT_COMMANDS = { 0x30, 0x34, (byte)0xCA, 0x35 };
    /**
     * Their sector count is 16 bits, the previous count register giving the high byte.
     */
    private static final byte[] EXT_COMMANDS = { 0x24, 0x25, 0x34, 0x35 };

    private final int __Index;
    private final int __HostNumber;
    /**
     * After a successful Run it holds the device's answer, except that error and status go to
     * __Error and __Status.
     */
    private final byte[] __TaskFile = new byte[TF_SIZE];
    private byte __Status;
    private byte __Error;
    /**
     * At most one of __DataIn and __DataOut is set at a time, so both share __DataPosition as
     * their next byte.
     */
    private byte[] __DataIn;
    private byte[] __DataOut;
    private int __DataPosition;

    // Runs the command in taskFile on the device of SCSI host `host`, moving data in or out of `data` (null: none).
    // taskFile holds features, sector count, LBA low, mid, high, device, command, device control, then the
    // previous (HOB) features, sector count, LBA low, mid, high; SRST in device control resets the device.
    // On PASS_THROUGH_DONE its first seven bytes hold error, sector count, LBA low, mid, high, device, status.
    // (library ATA, loaded by ATADevice)
    private static native int PassThrough(int host, byte[] taskFile, byte[] data, int timeout);

    public HDDChannel(int hostNumber, int index)
    {
        super(hostNumber);
        __HostNumber = hostNumber;
        __Index = index;
        __Status = STATUS_READY;
        __Error = 0;
    }

    @Override
    boolean IsTarget()
    {
        // HardReset passes this flag to AHCIHelper.HardReset.
        return __Index == 1;
    }

    private static boolean Contains(byte[] commands, byte command)
    {
        for (byte c : commands)
        {
            if (c == command)
                return true;
        }
        return false;
    }

    private static int DeviceBit(ATADeviceLocation location)
    {
        return location == ATADeviceLocation.dlSlave ? DEVICE_SLAVE : 0;
    }

    private ATAStatus Status()
    {
        return new ATAStatus(__Status, __Error);
    }

    private ATAResult Result(int passThroughResult)
    {
        // Every failed pass-through, including no device, is reported as a ready timeout;
        // otherwise the ERR bit of the returned status decides.
        if (passThroughResult != PASS_THROUGH_DONE)
            return ATAResult.ataRDYTimeout;
        return (__Status & STATUS_ERR) != 0 ? ATAResult.ataERR : ATAResult.ataOk;
    }

    // Runs the command of the task file; the registers then hold the device's answer.
    private int Run(byte[] data, int timeout)
    {
        // Any pending PIO transfer ends when a new command runs.
        __DataIn = null;
        __DataOut = null;
        // PassThrough writes the answer into the array it gets, so it works on a copy and the
        // registers change only on PASS_THROUGH_DONE.
        byte[] taskFile = __TaskFile.clone();
        int result = PassThrough(__HostNumber, taskFile, data, timeout);
        if (result == PASS_THROUGH_DONE)
        {
            // Copies five bytes from TF_COUNT: count, LBA low, mid, high and device; the features
            // and command slots keep what was written, since error and status go to their own
            // fields.
            System.arraycopy(taskFile, TF_COUNT, __TaskFile, TF_COUNT, TF_DEVICE);
            __Error = taskFile[TF_FEATURES_ERROR];
            __Status = taskFile[TF_COMMAND_STATUS];
        }
        else
        {
            __Error = 0;
            __Status = result == PASS_THROUGH_TIMEOUT ? STATUS_BUSY : STATUS_NO_DEVICE;
        }
        return result;
    }

    private void SetCommandRegisters(int count, long LBA, int device, byte command, boolean LBA48)
    {
        // Clears the previous registers and Device Control too, so HOB and NIEN are off for the
        // new command.
        Arrays.fill(__TaskFile, 0, TF_SIZE, (byte)0);
        __TaskFile[TF_COMMAND_STATUS] = command;
        for (int i = 0; i < 3; i++)
            __TaskFile[TF_LBA_LOW + i] = (byte)(LBA >> (8 * i));
        __TaskFile[TF_COUNT] = (byte)count;
        // For example LBA 0x01234567 in 28-bit mode gives LBA low 0x67, mid 0x45, high 0x23 and
        // 0x01 in the device's low nibble; in 48-bit mode bits 24 to 47 go to the previous LBA
        // slots and the count's high byte to the previous count.
        if (LBA48)
        {
            __TaskFile[TF_PREVIOUS + TF_COUNT] = (byte)(count >> 8);
            for (int i = 0; i < 3; i++)
                __TaskFile[TF_PREVIOUS + TF_LBA_LOW + i] = (byte)(LBA >> (24 + 8 * i));
            __TaskFile[TF_DEVICE] = (byte)device;
        }
        else
        {
            __TaskFile[TF_DEVICE] = (byte)(device | ((LBA >> 24) & 0x0F));
        }
    }

    // sectors of a data command: the count register(s), 0 meaning the most
    private int TransferSize(byte command)
    {
        // Returns bytes: IDENTIFY DEVICE always moves one 512-byte sector.
        if (command == IDENTIFY_DEVICE)
            return SECTOR_SIZE;
        int count = __TaskFile[TF_COUNT] & 0xFF;
        if (Contains(EXT_COMMANDS, command))
        {
            // WriteB moves the earlier write into the previous slot, so writing count 0x01 then
            // 0x00 gives 0x0100 = 256 sectors, 131072 bytes; both zero means 65536 sectors.
            count |= (__TaskFile[TF_PREVIOUS + TF_COUNT] & 0xFF) << 8;
            return (count == 0 ? 65536 : count) * SECTOR_SIZE;
        }
        // An 8-bit count of 0 means 256 sectors, 131072 bytes.
        return (count == 0 ? 256 : count) * SECTOR_SIZE;
    }

    // The Command register was written: run it now, or when its data-out has come through the Data register.
    private void CommandWritten()
    {
        byte command = __TaskFile[TF_COMMAND_STATUS];
        // No device call yet; status shows DRQ so the host writes the data, and GiveData runs the
        // command once the buffer is full.
        if (Contains(DATA_OUT_COMMANDS, command))
        {
            __DataIn = null;
            __DataOut = new byte[TransferSize(command)];
            __DataPosition = 0;
            __Error = 0;
            __Status = STATUS_DATA_REQUEST;
            return;
        }
        // Non-data commands get no buffer; a data-in command's data becomes readable only when Run
        // reports success without ERR, otherwise the status Run left stays.
        byte[] data = Contains(DATA_IN_COMMANDS, command) ? new byte[TransferSize(command)] : null;
        int passThroughResult = Run(data, DEFAULT_TIMEOUT);
        if (data != null && Result(passThroughResult) == ATAResult.ataOk)
        {
            __DataIn = data;
            __DataPosition = 0;
            __Status = STATUS_DATA_REQUEST;
        }
    }

    /**
     * Copies up to destination.length pending bytes and returns how many, 0 with nothing pending;
     * taking the last byte drops the buffer and sets status back to ready.
     */
    private int TakeData(byte[] destination)
    {
        if (__DataIn == null)
            return 0;
        int size = Math.min(destination.length, __DataIn.length - __DataPosition);
        System.arraycopy(__DataIn, __DataPosition, destination, 0, size);
        __DataPosition += size;
        if (__DataPosition == __DataIn.length)
        {
            __DataIn = null;
            __Status = STATUS_READY;
        }
        return size;
    }

    private int GiveData(byte[] source)
    {
        // No data-out command is waiting, so the bytes are dropped.
        if (__DataOut == null)
            return -1;
        // Bytes beyond what the command still expects are ignored.
        int size = Math.min(source.length, __DataOut.length - __DataPosition);
        System.arraycopy(source, 0, __DataOut, __DataPosition, size);
        __DataPosition += size;
        if (__DataPosition == __DataOut.length)
            Run(__DataOut, DEFAULT_TIMEOUT);
        return size;
    }

    @Override
    public synchronized ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData,
                                                            DataDirection direction, int rdyTimeout,
                                                            int transferSize)
    {
        if (regs == null)
            throw new IllegalArgumentException("regs");
        if (direction == null)
            throw new IllegalArgumentException("direction");

        // Only the seven current registers are loaded; previous registers and Device Control stay
        // zero.
        Arrays.fill(__TaskFile, 0, TF_SIZE, (byte)0);
        byte[] values = { regs.__Features, regs.__SectorCount, regs.__LBALow, regs.__LBAMid, regs.__LBAHigh,
                          regs.__Device, regs.__Command };
        System.arraycopy(values, 0, __TaskFile, 0, values.length);

        byte[] data = null;
        // ddIn reads transferSize bytes into a new buffer, ddOut sends byteData cut or zero-padded
        // to transferSize, and any other direction moves no data.
        if (direction == DataDirection.ddIn)
            data = new byte[transferSize];
        else if (direction == DataDirection.ddOut)
            data = Arrays.copyOf(byteData, transferSize);

        int passThroughResult = Run(data, rdyTimeout);
        ATAResult ataResult = Result(passThroughResult);
        // transferSize counts only on success with a buffer, and data is returned only for ddIn.
        int transferred = ataResult == ATAResult.ataOk && data != null ? transferSize : 0;
        byte[] received = direction == DataDirection.ddIn && ataResult == ATAResult.ataOk ? data : new byte[0];
        ATAResultWithData result = new ATAResultWithData(ataResult, transferred, received);
        result.SetStatus(Status());
        return result;
    }

    @Override
    synchronized ATAResultWithData ProcessLBACommand(ATADeviceLocation location, byte command, boolean LBA48,
                                                     long LBA, int LBCount, int timeout)
    {
        // The pass-through gets no data buffer, so no sector data moves; the device register sets
        // the LBA bit and, for the slave, DEVICE_SLAVE.
        SetCommandRegisters(LBCount, LBA, DEVICE_LBA | DeviceBit(location), command, LBA48);
        ATAResultWithData result = new ATAResultWithData(Result(Run(null, timeout)), 0);
        result.SetStatus(Status());
        return result;
    }

    // IDENTIFY DEVICE: a disk answers with its data, an ATAPI device aborts with its signature.
    @Override
    public synchronized ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        SetCommandRegisters(0, 0, DEVICE_OBSOLETE | DeviceBit(location), IDENTIFY_DEVICE, false);
        byte[] data = new byte[SECTOR_SIZE];
        int passThroughResult = Run(data, timeout);
        // Any other failure code leaves status 0xFF, whose ERR bit is set, and LBA mid and high
        // zeroed by SetCommandRegisters, so it ends as timeout-or-abort below.
        if (passThroughResult == PASS_THROUGH_NO_DEVICE)
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);
        if (passThroughResult == PASS_THROUGH_TIMEOUT)
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeoutOrAbort, new byte[0]);
        if ((__Status & STATUS_ERR) == 0)
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, data);
        // Run copied the device's LBA mid and high back into the task file, which is where the
        // signature is read from.
        if ((__TaskFile[TF_LBA_MID] & 0xFF) == ATAPI_SIGNATURE_MID && (__TaskFile[TF_LBA_HIGH] & 0xFF) == ATAPI_SIGNATURE_HIGH)
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsCDROMDetected, new byte[0]);
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsTimeoutOrAbort, new byte[0]);
    }

    @Override
    public synchronized ATAStatus ReadStatus(ATADeviceLocation location)
    {
        // Cached registers only; the device is not asked and location is ignored.
        return Status();
    }

    @Override
    public synchronized ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        return Status();
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        return ReadStatusImmediate(location);
    }

    // Data: the next byte of PIO data in; Error, Status and AltStatus; the others as written or answered
    // (their previous values while HOB is set in Device Control).
    @Override
    public synchronized byte ReadB(IDERegister reg)
    {
        if (reg == null)
            throw new IllegalArgumentException("reg");
        switch (reg)
        {
            case Data:
                byte[] value = new byte[1];
                // With no data pending nothing is copied and the read gives 0.
                TakeData(value);
                return value[0];
            case ErrorFeatures:
                return __Error;
            case StatusCommand:
            case AltStatusDeviceControl:
                return __Status;
            case Device:
                return __TaskFile[TF_DEVICE];
            default:
                // Maps the register to slot ordinal() - 1, so IDERegister's order must match the
                // TF_ layout; HOB set in Device Control selects the previous value.
                int index = reg.ordinal() - 1;
                boolean hob = (__TaskFile[TF_CONTROL] & CONTROL_HOB) != 0;
                return __TaskFile[hob ? TF_PREVIOUS + index : index];
        }
    }

    // Data: the next word of PIO data in (little-endian); the 8-bit registers as ReadB.
    @Override
    public synchronized short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        if (reg == null)
            throw new IllegalArgumentException("reg");
        // Other registers are zero-extended, so a byte 0xD0 reads as 0x00D0.
        if (reg != IDERegister.Data)
            return (short)(ReadB(reg) & 0xFF);
        byte[] word = new byte[2];
        TakeData(word);
        // Bytes 0x34 then 0x12 give 0x1234.
        return (short)((word[0] & 0xFF) | ((word[1] & 0xFF) << 8));
    }

    // Data: PIO data out; Command runs the command; Device Control with SRST resets; the other registers keep
    // their previous value for 48-bit commands.
    @Override
    public synchronized void WriteB(IDERegister reg, byte value)
    {
        if (reg == null)
            throw new IllegalArgumentException("reg");
        switch (reg)
        {
            case Data:
                GiveData(new byte[] { value });
                break;
            case StatusCommand:
                __TaskFile[TF_COMMAND_STATUS] = value;
                CommandWritten();
                break;
            case AltStatusDeviceControl:
                __TaskFile[TF_CONTROL] = value;
                // Reset zeroes the whole task file, Device Control included, so with SRST the
                // written value does not stay; the master is reset whatever the device register
                // selects.
                if ((value & CONTROL_SRST) != 0)
                    Reset(ATADeviceLocation.dlMaster);
                break;
            case Device:
                __TaskFile[TF_DEVICE] = value;
                break;
            default:
                // Shifting the current value into the previous slot lets two writes form a 48-bit
                // value; clearing HOB makes later reads show the current values.
                int index = reg.ordinal() - 1;
                __TaskFile[TF_PREVIOUS + index] = __TaskFile[index];
                __TaskFile[index] = value;
                __TaskFile[TF_CONTROL] &= ~CONTROL_HOB;
                break;
        }
    }

    @Override
    public synchronized void WriteW(IDERegister reg, short value)
    {
        if (reg == null)
            throw new IllegalArgumentException("reg");
        // Data takes the low byte first, matching ReadW; other registers take only the low byte.
        if (reg == IDERegister.Data)
            GiveData(new byte[] { (byte)value, (byte)(value >> 8) });
        else
            WriteB(reg, (byte)value);
    }

    // The next sector of PIO data in.
    @Override
    public synchronized ATAResultWithData ReadSectorDirect()
    {
        ATAResultWithData result;
        // With no data-in pending this is an error; otherwise up to 512 bytes are taken, fewer at
        // the end of the data, the rest of the sector left zero.
        if (__DataIn == null)
        {
            result = new ATAResultWithData(ATAResult.ataERR, 0);
        }
        else
        {
            byte[] sector = new byte[SECTOR_SIZE];
            int size = TakeData(sector);
            result = new ATAResultWithData(ATAResult.ataOk, size, sector);
        }
        result.SetStatus(Status());
        return result;
    }

    // PIO data out for the command written; returns the bytes taken, or -1 when no data is expected.
    @Override
    public synchronized int WriteSectorDirect(byte[] data)
    {
        if (data == null)
            throw new IllegalArgumentException("data");
        return GiveData(data);
    }

    // Software reset (SRST): the device answers with its signature.
    @Override
    public synchronized void Reset(ATADeviceLocation location)
    {
        Arrays.fill(__TaskFile, 0, TF_SIZE, (byte)0);
        // location is ignored: all registers are cleared and SRST alone is sent; on success Run
        // copies the device's signature into the task file, then SRST is dropped again.
        __TaskFile[TF_CONTROL] = CONTROL_SRST;
        Run(null, DEFAULT_TIMEOUT);
        __TaskFile[TF_CONTROL] = 0;
    }

    // COMRESET of the SATA port, then the device's signature as after a reset.
    synchronized void HardReset()
    {
        new AHCIHelper().HardReset(IsTarget());
        Reset(ATADeviceLocation.dlMaster);
    }

    // The Linux driver takes the channel for its command: interrupts on, registers ready for its result.
    @Override
    public synchronized void TurnOnIRQ()
    {
        // Clearing NIEN enables interrupts; status becomes ready and error 0 so an earlier error
        // is not reported.
        __TaskFile[TF_CONTROL] &= ~CONTROL_NIEN;
        __Status = STATUS_READY;
        __Error = 0;
    }

    @Override
    public synchronized void EmulateError(byte errorByte)
    {
        __Error = errorByte;
        // For example an error byte 0x04 gives error 0x04 and status 0x51, ready with ERR set.
        __Status = STATUS_READY | STATUS_ERR;
    }
}
