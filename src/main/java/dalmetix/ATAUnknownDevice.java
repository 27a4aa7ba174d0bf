package dalmetix;

import dalmetix.Enums.ATADeviceLocation;

// A device that is not (or not yet) identified as a disk: nothing detected, or an ATAPI device.
public class ATAUnknownDevice extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId)
    {
        super(channel, location, deviceId, new byte[0]);
    }
}
