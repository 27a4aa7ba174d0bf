/*
 * Pairs the outcome of detecting a device with the device information returned. The status may not
 * be null, but the information may be.
 */
package dalmetix;

import dalmetix.Enums.ATAIdentifyStatus;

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
