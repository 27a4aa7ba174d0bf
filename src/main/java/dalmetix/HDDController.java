package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;

import java.io.IOException;

// A controller of hard disks (the SATA controller, the USB IDE bridge).
public class HDDController extends ATAController
{
    private static final int IDENTIFY_TIMEOUT = 20000; // ms

    public HDDController(String name, String friendlyName)
    {
        super(name, friendlyName);
    }

    // The disk on the master of the first channel, or null when none is detected.
    public ATADisk FindSourceDisk() throws IOException
    {
        ATAChannel channel = Channels().get(0);
        ATAIdentifyStatusWithData identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, IDENTIFY_TIMEOUT);
        if (identifyData.Status() != ATAIdentifyStatus.idsDiskDetected)
            return null;

        return new ATADisk(channel, ATADeviceLocation.dlMaster, channel.Devices()[0].OSDeviceId(),
                           identifyData.DeviceInfo());
    }
}
