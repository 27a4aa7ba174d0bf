/*
 * Controls a drive behind an IDE bridge. Finding the source disk uses the first channel and that
 * channel's first device id. The master position is probed first, then the slave. A connection
 * event triggers nothing.
 */
package dalmetix.IDEBridge;

import dalmetix.ATADisk;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.HDDController;

import java.io.IOException;

public class IDEBridgeController extends HDDController {

    public IDEBridgeController() {
        super("IDE Bridge Controller", "IDE Bridge Controller");
    }

    /**
     * Returns null when neither the master nor the slave identify reply reports idsDiskDetected.
     * Otherwise the disk is built with whichever location answered and with that reply's device
     * info.
     */
    @Override
    public IDEBridgeDisk FindSourceDisk() throws IOException {
        IDEBridgeChannel channel = (IDEBridgeChannel) Channels().get(0);
        int deviceId = channel.Devices()[0].OSDeviceId();
        ATADeviceLocation location = ATADeviceLocation.dlMaster;
        ATAIdentifyStatusWithData identifyData =
                channel.IdentifyDevice(location, ATADisk.DEFAULT_TIMEOUT);
        if (!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)) {
            location = ATADeviceLocation.dlSlave;
            identifyData = channel.IdentifyDevice(location, ATADisk.DEFAULT_TIMEOUT);
            if (!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)) {
                return null;
            }
        }
        return new IDEBridgeDisk(
                channel,
                location,
                deviceId,
                identifyData.DeviceInfo());
    }

    @Override
    public void OnConnectionEstablished() {
    }
}
