package dalmetix;

import dalmetix.Enums.ATAIdentifyStatus;

// The outcome of IDENTIFY DEVICE and the 512 bytes of identify data (empty when none).
public class ATAIdentifyStatusWithData
{
    protected ATAIdentifyStatus __Status;
    protected byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        if (status == null)
            throw new IllegalArgumentException("status");

        __Status = status;
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status()
    {
        return __Status;
    }

    public byte[] DeviceInfo()
    {
        return __DeviceInfo;
    }
}
