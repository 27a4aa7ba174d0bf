package dalmetix.IDEBridge;

import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.HDDController;

import java.io.IOException;

public class IDEBridgeController extends HDDController {

    public IDEBridgeController() {
        super("IDE Bridge Controller", "IDE Bridge Controller");
    }

    @Override
    public IDEBridgeDisk FindSourceDisk() throws IOException {
        IDEBridgeDisk result = null;
        IDEBridgeChannel channel = (IDEBridgeChannel) Channels().get(0);
        int deviceId = channel.Devices()[0].OSDeviceId();
        ATAIdentifyStatusWithData identifyData =
                channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
        if (!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)) {
            identifyData = channel.IdentifyDevice(ATADeviceLocation.dlSlave, 20000);
            if (!identifyData.Status().equals(ATAIdentifyStatus.idsDiskDetected)) {
                return null;
            }
        }
        result = new IDEBridgeDisk(
                channel,
                ATADeviceLocation.dlMaster,
                deviceId,
                identifyData.DeviceInfo());
        return result;
    }

    @Override
    public void OnConnectionEstablished() {
    }
}
