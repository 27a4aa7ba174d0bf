/*
 * Lets command packets call GPIOMediator methods by reflection. A command name is routable when
 * GPIOMediator declares a public instance method of that name that returns void or boolean and
 * takes only boolean parameters. QuickCommandDeserialize turns packet bytes into one boolean per
 * parameter of that method, and Route invokes it on GPIOMediator.Instance() with them.
 */
package dalmetix.GPIO;

import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.IOtherCommandPacketRouter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class GPIOCommandPacketRouter implements IOtherCommandPacketRouter {
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    /**
     * Returns the first routable declared method with that name in getDeclaredMethods order, or
     * null; overloads are not told apart.
     */
    private static Method FindMethod(String commandName) {
        for (Method method : GPIOMediator.class.getDeclaredMethods()) {
            if (method.getName().equals(commandName) && IsRoutable(method))
                return method;
        }
        return null;
    }

    private static boolean IsRoutable(Method method) {
        if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers()))
            return false;
        if (method.getReturnType() != void.class && method.getReturnType() != boolean.class)
            return false;
        for (Class<?> type : method.getParameterTypes()) {
            if (type != boolean.class)
                return false;
        }
        return true;
    }

    @Override
    public boolean IsCommandOverriden(String commandName) {
        return FindMethod(commandName) != null;
    }

    @Override
    public CommandPacket QuickCommandDeserialize(String commandName, byte[] data) {
        Object[] parameters = new Object[FindMethod(commandName).getParameterCount()];
        // The shared formatter keeps read state between calls, so its use is serialized and
        // Reinitialize runs before release; each parameter is one byte, nonzero meaning true.
        synchronized (__Formatter) {
            __Formatter.DeserializeCommandName(data);
            for (int i = 0; i < parameters.length; i++)
                parameters[i] = __Formatter.TakeByte(data) != 0;
            __Formatter.Reinitialize();
        }
        return new CommandPacket(commandName, parameters);
    }

    @Override
    public Object Route(CommandPacket packet) {
        try {
            return FindMethod(packet.CommandName()).invoke(GPIOMediator.Instance(), packet.Parameters());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex.getCause() != null ? ex.getCause() : ex);
        }
    }
}
