/*
 * An immutable holder for a command name, three byte indexes and a parameter array. The router
 * builds it from received packets and for replies, and QuickCommandSerializer writes it out.
 */
package talvodor.Communication;

/** A command: its name, the controller, channel and device indexes, and its parameters. */
public final class CommandPacket {

    private final String __CommandName;
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;
    private final Object[] __Parameters;

    public CommandPacket(String commandName, Object[] parameters) {
        // All three indexes are zero, as used for quick-command replies that carry no device
        // address.
        this(commandName, (byte) 0, (byte) 0, (byte) 0, parameters);
    }

    public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex,
            Object[] parameters) {
        if (commandName == null)
            throw new IllegalArgumentException("commandName");
        // An empty array is accepted; only null is rejected.
        if (parameters == null)
            throw new IllegalArgumentException("parameters");

        __CommandName = commandName;
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        // The array is stored without a copy, so Parameters() returns the same array the caller
        // passed in.
        __Parameters = parameters;
    }

    public final String CommandName() {
        return __CommandName;
    }

    public final byte ControllerIndex() {
        return __ControllerIndex;
    }

    public final byte ChannelIndex() {
        return __ChannelIndex;
    }

    public final byte DeviceIndex() {
        return __DeviceIndex;
    }

    public final Object[] Parameters() {
        return __Parameters;
    }
}
