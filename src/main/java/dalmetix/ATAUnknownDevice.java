/*
 * Placeholder device with empty IDENTIFY data, so it reports no LBA48 and zero sectors.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;

public class ATAUnknownDevice extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId)
    {
        super(channel, location, deviceId, new byte[0]);
    }
}
