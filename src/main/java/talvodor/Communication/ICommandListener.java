/*
 * Callbacks for received commands, information requests and quick commands, plus per-name tests
 * for GPIO or notify commands, and a connection notice.
 */
package talvodor.Communication;

public interface ICommandListener 
{
    void CommandReceived(CommandReceivedEventObject eventObject);
    void InformationRequestReceived(CommandReceivedEventObject eventObject);
    boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject);
    boolean IsGPIOCommand(String commandName);
    boolean IsNotifyCommand(String commandName);
    void ConnectionEstablished();
}
