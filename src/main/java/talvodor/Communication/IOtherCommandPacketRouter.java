/*
 * Hooks for routing a CommandPacket, deserializing quick commands and overriding command names.
 */
package talvodor.Communication;

public interface IOtherCommandPacketRouter {

    public Object Route(CommandPacket packet);
    public CommandPacket QuickCommandDeserialize(String commandName, byte[] data);
    public boolean IsCommandOverriden(String commandName);
}
