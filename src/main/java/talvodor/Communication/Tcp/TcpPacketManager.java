/*
 * Singleton linking a TcpPacketGateway to an ICommandListener. Outgoing DataPackets are serialized
 * with a formatter for their channel and passed to the gateway's normal, information, GPIO or
 * notify send; errors are logged, not thrown. Incoming bytes arrive in DataRecieved, which reads
 * the command name, picks a serializer by channel, offers the command to the listener as a quick
 * command and, if refused, deserializes it and dispatches it as a command or information request.
 * Initialize must run before any send or receive, because it sets the listener and the gateway.
 */
package talvodor.Communication.Tcp;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandReceivedEventObject;
import talvodor.Communication.DataPacket;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.ICommandListener;
import talvodor.Communication.IDataListener;
import talvodor.Communication.QuickCommandReceivedEventObject;
import talvodor.Communication.QuickCommandSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TcpPacketManager implements IDataListener {


    /**
     * Each channel gets its own formatter and serializer instance, so channels never share one
     * formatter object.
     */
    protected TcpPacketManager() {
        __NotifyFormatter = new BinaryDataFormatter();
        __NotifyQuickSerializer = new QuickCommandSerializer(__NotifyFormatter);

        __GPIOFormatter = new BinaryDataFormatter();
        __GPIOQuickSerializer = new QuickCommandSerializer(__GPIOFormatter);

        __CommandNameFormatter = new BinaryDataFormatter();
        
        __GPIODataPacketToBytesCache = new HashMap<DataPacket, byte[]>();

        __InformationFormatter = new BinaryDataFormatter();
        __InformationQuickSerializer = new QuickCommandSerializer(__InformationFormatter);
    }

    public static final TcpPacketManager Instance() {
        return __Instance;
    }

    /**
     * Stores the listener in the singleton, builds the gateway with the singleton as its data
     * listener, and starts listening; an IOException is logged as critical and rethrown as
     * TcpCommunicationException.
     */
    public static void Initialize(ICommandListener commandListener) throws TcpCommunicationException {

        try {
            if (commandListener == null)
                throw new IllegalArgumentException("commandListener");

            __Instance.__CommandListener = commandListener;

            __TcpPacketGateway = new TcpPacketGateway(__Instance);
            __TcpPacketGateway.Listen();

        } catch (IOException ex) {
            TalvodorLogger.WriteCritical(ex);
            throw new TcpCommunicationException(ex.getMessage());
        }
    }

    public void Send(DataPacket dataPacket) {
        byte[] byteData = __SendReceiveFormatter.Serialize(dataPacket);
        try {
            __TcpPacketGateway.Send(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    public void SendInformation(DataPacket dataPacket) {
        byte[] byteData = __InformationFormatter.Serialize(dataPacket);
        try {
            __TcpPacketGateway.SendInformation(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    /**
     * The bytes first built for a packet are kept in a map keyed by the packet and reused on later
     * calls, so lookup relies on DataPacket's equals and hashCode; entries are never removed.
     */
    public void SendToGPIO(DataPacket dataPacket) {
        byte[] byteData = __GPIODataPacketToBytesCache.get(dataPacket);
        if (byteData == null) {
            byteData = __SendReceiveFormatter.Serialize(dataPacket);
            __GPIODataPacketToBytesCache.put(dataPacket, byteData);
        }
        try {
            __TcpPacketGateway.SendToGPIO(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    public void Notify(DataPacket dataPacket) {
        if (dataPacket == null)
            throw new IllegalArgumentException("dataPacket");

        byte[] byteData = __NotifyFormatter.Serialize(dataPacket);
        try {
            __TcpPacketGateway.Notify(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    /**
     * Quick-command bytes are already serialized and go straight to the gateway.
     */
    public void SendQuickCommand(ByteArrayList byteData) {
        if (byteData == null)
            throw new IllegalArgumentException("responseData");

        try {
            __TcpPacketGateway.Send(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    public void SendQuickCommandToLarge(ByteArrayList byteData) {
        if (byteData == null)
            throw new IllegalArgumentException("responseData");

        try {
            __TcpPacketGateway.SendLarge(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    public void SendQuickCommandToGPIO(ByteArrayList byteData) {
        if (byteData == null)
            throw new IllegalArgumentException("responseData");

        try {
            __TcpPacketGateway.SendToGPIO(byteData);
        } catch (TcpCommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    /**
     * Does nothing before Initialize; any exception while stopping is logged.
     */
    public void Stop() {
        try {
            if (__TcpPacketGateway != null) {
                __TcpPacketGateway.Stop();
            }
        } catch (Exception ex) {
            TalvodorLogger.WriteError(ex);
        }
    }

    @Override
    public void DataRecieved(DataReceivedEventObject eventObject) {
        if (eventObject == null)
            throw new IllegalArgumentException("eventObject");
        if (eventObject.GetByteData() == null)
            throw new IllegalArgumentException("eventObject.GetByteData()");

        byte[] byteData = eventObject.GetByteData();

        DataPacket dataPacket = null;

        try {
            QuickCommandSerializer serializer;
            String commandName;
            // The command-name formatter is shared and reset after each read, so the lock keeps
            // concurrent receives from interleaving a read with another's reset; __LastCommand is
            // written under the same lock.
            synchronized (__CommandNameFormatter) {
                commandName = __CommandNameFormatter.DeserializeCommandName(byteData);
                __LastCommand = commandName;
                __CommandNameFormatter.Reinitialize();
            }

            // Order sets priority: GPIO beats notify, and notify beats the information flag, so a
            // GPIO command sent as an information request still uses the GPIO serializer.
            if (__CommandListener.IsGPIOCommand(commandName)) {
                serializer = __GPIOQuickSerializer;
            } else if (__CommandListener.IsNotifyCommand(commandName)) {
                serializer = __NotifyQuickSerializer;
            } else if (eventObject.IsInformationRequest()) {
                serializer = __InformationQuickSerializer;
            } else {
                serializer = __SendReceiveQuickSerializer;
            }

            // A true result means the listener handled it as a quick command, so no DataPacket is
            // built or dispatched.
            boolean isQuickCommand = __CommandListener.QuickCommandReceived(new QuickCommandReceivedEventObject(this,
                    commandName, byteData, serializer));
            if (isQuickCommand)
                return;

            dataPacket = serializer.Formatter().Deserialize(byteData);

        } catch (ClassNotFoundException ex) {
            TalvodorLogger.WriteError(ex);
        }

        // Routing goes by the event's flag, not by which serializer was chosen above.
        if (eventObject.IsInformationRequest()) {
            __CommandListener.InformationRequestReceived(new CommandReceivedEventObject(this, dataPacket));
        } else {
            __CommandListener.CommandReceived(new CommandReceivedEventObject(this, dataPacket));
        }
    }

    public String LastCommand() {
        return __LastCommand;
    }
    
    public String GetConnectedUserIP() {
        return __TcpPacketGateway.GetRemoteIP();
    }

    @Override
    public void ConnectionEstablished() {
        __CommandListener.ConnectionEstablished();
    }

    private ICommandListener __CommandListener;

    private BinaryDataFormatter __SendReceiveFormatter = new BinaryDataFormatter();

    private BinaryDataFormatter __InformationFormatter;
    
    private BinaryDataFormatter __NotifyFormatter;

    private BinaryDataFormatter __GPIOFormatter;

    private BinaryDataFormatter __CommandNameFormatter;

    /**
     * Field initializers run before the constructor body, in declaration order, so
     * __SendReceiveFormatter already exists when this serializer is built.
     */
    private QuickCommandSerializer __SendReceiveQuickSerializer = new QuickCommandSerializer(__SendReceiveFormatter);
    
    private QuickCommandSerializer __NotifyQuickSerializer;

    private QuickCommandSerializer __GPIOQuickSerializer;

    private QuickCommandSerializer __InformationQuickSerializer;

    private Map<DataPacket, byte[]> __GPIODataPacketToBytesCache;

    private String __LastCommand;

    /**
     * Created when the class loads, so Instance never returns null, but the listener and gateway
     * stay unset until Initialize.
     */
    private static final TcpPacketManager __Instance = new TcpPacketManager();

    /**
     * Static, so Initialize sets the single gateway that every send and Stop uses.
     */
    private static TcpPacketGateway __TcpPacketGateway;
}
