package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;

public abstract class ATAChannel implements IATAChannel
{
    ATADevice[] __Devices;
    volatile boolean __Aborted;
    private final Object __LinuxOperationLock = new Object();

    // Both devices start unknown, with the channel's SCSI host number as their OS device id.
    protected ATAChannel(int deviceId)
    {
        __Devices = new ATADevice[] {
            new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, deviceId),
            new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, deviceId)
        };
        __Aborted = false;
    }

    public ATADevice[] Devices()
    {
        return __Devices;
    }

    ATADevice MasterDevice()
    {
        return __Devices[0];
    }

    ATADevice SlaveDevice()
    {
        return __Devices[1];
    }

    void SetMasterDevice(ATADevice device)
    {
        if (device == null)
            throw new IllegalArgumentException("device");
        __Devices[0] = device;
    }

    void SetSlaveDevice(ATADevice device)
    {
        if (device == null)
            throw new IllegalArgumentException("device");
        __Devices[1] = device;
    }

    // true for the target port
    boolean IsTarget()
    {
        return false;
    }

    public boolean IsAborted()
    {
        return __Aborted;
    }

    void ClearAborted()
    {
        __Aborted = false;
    }

    // held while Linux works on the channel's disk (open, read, write, register, unregister)
    public Object LinuxOperationLock()
    {
        return __LinuxOperationLock;
    }

    // Hands the channel to the Linux driver before its commands; nothing to do without a task file.
    public void TurnOnIRQ()
    {
    }

    // Puts the error of a failed Linux command into the registers; nothing to do without a task file.
    public void EmulateError(byte errorByte)
    {
    }

    // An LBA command without data (READ VERIFY SECTORS (EXT)) on the device at location.
    ATAResultWithData ProcessLBACommand(ATADeviceLocation location, byte command, boolean LBA48, long LBA,
                                        int LBCount, int timeout)
    {
        throw Unsupported("ATA commands");
    }

    protected UnsupportedOperationException Unsupported(String what)
    {
        return new UnsupportedOperationException(what + " not supported by " + getClass().getSimpleName());
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction,
                                               int rdyTimeout, int transferSize)
    {
        throw Unsupported("ATA commands");
    }

    @Override
    public byte ReadB(IDERegister reg)
    {
        throw Unsupported("Register access");
    }

    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        throw Unsupported("Register access");
    }

    @Override
    public void WriteB(IDERegister reg, byte value)
    {
        throw Unsupported("Register access");
    }

    @Override
    public void WriteW(IDERegister reg, short value)
    {
        throw Unsupported("Register access");
    }

    @Override
    public ATAResultWithData ReadSectorDirect()
    {
        throw Unsupported("Register access");
    }

    @Override
    public int WriteSectorDirect(byte[] data)
    {
        throw Unsupported("Register access");
    }

    @Override
    public void Reset(ATADeviceLocation location)
    {
        throw Unsupported("Reset");
    }
}
