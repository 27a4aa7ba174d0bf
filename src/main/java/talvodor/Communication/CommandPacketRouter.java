/*
 * Receives commands from the TCP layer and runs them by reflection against the DrivesMediator.
 * Route turns a DataPacket into a CommandPacket and finds a public method with the same name and
 * parameter count. It then replies with the result, or sends a CopyBuffer result as a quick
 * command. Quick commands are handled only when the other router overrides them, and their replies
 * go to the GPIO channel. SetLargeDataSender must be called before a PlanReadingInCache command
 * arrives, or that command receives a null listener.
 */
package talvodor.Communication;

import dalmetix.CopyBuffer;
import dalmetix.DrivesMediator;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Communication.Tcp.TcpPacketManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Runs each received command as the DrivesMediator method of that name and parameter count, and answers on the
 * command's port with the result (or the exception's text). GPIO commands go to the other router as quick commands.
 */
public class CommandPacketRouter implements ICommandListener {

    private static final String PLAN_READING_IN_CACHE = "PlanReadingInCache";
    /**
     * The listener is the ninth argument of PlanReadingInCache.
     */
    private static final int PLAN_READING_LISTENER_INDEX = 8;

    private final DrivesMediator __Target;
    private final IOtherCommandPacketRouter __OtherRouter;
    private final QuickCommandSerializer __Serializer;
    /**
     * Not final, and null until SetLargeDataSender is called.
     */
    private IBlockReceivedListener __LargeDataSender;

    public CommandPacketRouter(DrivesMediator target, IOtherCommandPacketRouter otherRouter) {
        if (target == null)
            throw new IllegalArgumentException("target");
        if (otherRouter == null)
            throw new IllegalArgumentException("otherRouter");

        __Target = target;
        __OtherRouter = otherRouter;
        __Serializer = new QuickCommandSerializer(new BinaryDataFormatter());
    }

    /** The listener given to PlanReadingInCache: it pushes the blocks read to the large port. */
    public void SetLargeDataSender(IBlockReceivedListener largeDataSender) {
        __LargeDataSender = largeDataSender;
    }

    @Override
    public void CommandReceived(CommandReceivedEventObject eventObject) {
        Route(eventObject.DataPacket(), false);
    }

    @Override
    public void InformationRequestReceived(CommandReceivedEventObject eventObject) {
        Route(eventObject.DataPacket(), true);
    }

    @Override
    public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject) {
        String commandName = eventObject.Command();
        // Returning false tells the caller that this router did not handle the command.
        if (!__OtherRouter.IsCommandOverriden(commandName))
            return false;

        Object result;
        try {
            result = __OtherRouter.Route(__OtherRouter.QuickCommandDeserialize(commandName, eventObject.ByteData()));
        } catch (RuntimeException ex) {
            TalvodorLogger.WriteError(ex);
            // The error reply is a DataPacket flagged as an exception, with the exception text as
            // its only value.
            TcpPacketManager.Instance().SendToGPIO(new DataPacket(commandName, (byte) 0, (byte) 0, (byte) 0, true,
                    new DataValue[] { new DataValue(String.class, "Exception", ex.toString()) }));
            return true;
        }
        // The result is the only parameter. A null result is skipped by the serializer, so then
        // only the name is sent.
        TcpPacketManager.Instance().SendQuickCommandToGPIO(
                __Serializer.Serialize(new CommandPacket(commandName, new Object[] { result })));
        return true;
    }

    @Override
    public boolean IsGPIOCommand(String commandName) {
        return __OtherRouter.IsCommandOverriden(commandName);
    }

    @Override
    public boolean IsNotifyCommand(String commandName) {
        // Only these two command names are answered through Notify.
        return "AbortOperation".equals(commandName) || "CancelAbortOperation".equals(commandName);
    }

    @Override
    public void ConnectionEstablished() {
        __Target.OnConnectionEstablished();
    }

    public void SendToLargeChannel(CommandPacket command) {
        TcpPacketManager.Instance().SendQuickCommandToLarge(__Serializer.Serialize(command));
    }

    private void Route(DataPacket dataPacket, boolean isInformationRequest) {
        if (dataPacket == null)
            return;     // not deserialized; TcpPacketManager has logged why

        DataValue[] values = dataPacket.DataValues();
        Object[] parameters = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            parameters[i] = values[i].GetValue();
        CommandPacket command = new CommandPacket(dataPacket.CommandName(), dataPacket.ControllerIndex(),
                dataPacket.ChannelIndex(), dataPacket.DeviceIndex(), parameters);

        DataValue[] resultValues;
        boolean isException = false;
        try {
            Object[] invokeParameters = ParametersOf(command);
            // Parameter types are not compared. If two public overloads have the same count, the
            // one getMethods lists first is used, and that order is unspecified.
            Method method = FindMethod(command.CommandName(), invokeParameters.length);
            // Arguments of the wrong type make invoke throw IllegalArgumentException, which the
            // catch below turns into an Exception reply.
            Object result = method.invoke(__Target, invokeParameters);
            if (result instanceof CopyBuffer) {
                // A CopyBuffer result goes out as a quick command, so no DataPacket reply is sent.
                SendCopyBuffer(command.CommandName(), (CopyBuffer) result);
                return;
            }
            // A void method gives an empty reply. Otherwise the declared return type, not the
            // runtime class, types the single Result value, and a null result is still sent.
            resultValues = method.getReturnType() == void.class ? new DataValue[0]
                    : new DataValue[] { new DataValue(method.getReturnType(), "Result", result) };
        } catch (Exception ex) {
            // InvocationTargetException wraps what the invoked method threw, so the cause is
            // unwrapped and its own text is reported.
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            TalvodorLogger.WriteError(cause);
            isException = true;
            resultValues = new DataValue[] { new DataValue(String.class, "Exception", cause.toString()) };
        }

        DataPacket reply = new DataPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
                command.DeviceIndex(), isException, resultValues);
        // The notify check comes first, so AbortOperation goes through Notify even when it arrives
        // as an information request.
        if (IsNotifyCommand(command.CommandName()))
            TcpPacketManager.Instance().Notify(reply);
        else if (isInformationRequest)
            TcpPacketManager.Instance().SendInformation(reply);
        else
            TcpPacketManager.Instance().Send(reply);
    }

    private Object[] ParametersOf(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (PLAN_READING_IN_CACHE.equals(command.CommandName())) {
            // a listener cannot cross the wire: the blocks go to the large port
            parameters = Arrays.copyOf(parameters, PLAN_READING_LISTENER_INDEX + 1);
            parameters[PLAN_READING_LISTENER_INDEX] = __LargeDataSender;
        }
        return parameters;
    }

    private Method FindMethod(String commandName, int parameterCount) throws NoSuchMethodException {
        // getMethods lists only public methods, including inherited ones.
        for (Method method : __Target.getClass().getMethods()) {
            if (method.getName().equals(commandName) && method.getParameterCount() == parameterCount)
                return method;
        }
        // Caught in Route and returned to the client as an Exception value.
        throw new NoSuchMethodException(commandName + " with " + parameterCount + " parameters");
    }

    /** Sent like SLD: result ordinal, long result, status and error registers, then the buffer's data. */
    private void SendCopyBuffer(String commandName, CopyBuffer buffer) {
        SCSIResultWithData result = buffer.Result();
        // The buffer is the last parameter, so the serializer links it instead of copying its
        // bytes. The result's ordinal is narrowed to one byte.
        TcpPacketManager.Instance().SendQuickCommand(__Serializer.Serialize(new CommandPacket(commandName,
                new Object[] { (byte) result.SCSIResult().ordinal(), result.LongResult(), result.StatusRegister(),
                        result.ErrorRegister(), buffer })));
    }
}
