package dalmetix;

import java.io.IOException;

public class HDDController extends ATAController
{
    public HDDController(String name, String friendlyName)
    {
        super(name, friendlyName);
    }

    // Overridden by the IDE bridge controller, the only one asked for its source disk; the SATA controller's disks
    // are put in place by IdentifyDevice.
    public ATADisk FindSourceDisk() throws IOException
    {
        return null;
    }
}
