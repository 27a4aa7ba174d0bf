/*
 * Carries a received DataPacket to ICommandListener callbacks; the packet may be null, and
 * CommandPacketRouter.Route ignores a null packet.
 */
package talvodor.Communication;

import java.util.EventObject;

public final class CommandReceivedEventObject extends EventObject {

    private static final long serialVersionUID = 5516075349620613483L;

    // null when the packet could not be deserialized
    private final DataPacket __DataPacket;

    public CommandReceivedEventObject(Object source, DataPacket dataPacket) {
        super(source);

        __DataPacket = dataPacket;
    }

    public final DataPacket DataPacket() {
        return __DataPacket;
    }
}
