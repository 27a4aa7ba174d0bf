/*
 * Event passing a received quick command's name, payload and chosen serializer to a listener. The
 * payload is held either as a byte array or as a ByteArrayList, depending on the constructor, and
 * the other accessor returns null. A null payload, a null or empty command, or a null serializer
 * is rejected with IllegalArgumentException.
 */
package talvodor.Communication;

import talvodor.Common.ByteArrayList;

import java.util.EventObject;

public final class QuickCommandReceivedEventObject extends EventObject {

    private static final long serialVersionUID = 5516075349620613482L;

    private final byte[] __ByteData;
    private final ByteArrayList __ByteList;
    private final String __Command;
    private final QuickCommandSerializer __Serializer;

    public QuickCommandReceivedEventObject(Object source, String command, byte[] byteData, QuickCommandSerializer formatter) {
        super(source);

        if (byteData == null)
            throw new IllegalArgumentException("byteData");

        if (command == null || command.length() == 0)
            throw new IllegalArgumentException("command");

        if (formatter == null)
            throw new IllegalArgumentException("formatter");

        __Command = command;
        __ByteData = byteData;
        __ByteList = null;

        __Serializer = formatter;
    }

    /**
     * The boolean only tells this overload apart from the byte-array one and is not stored.
     */
    public QuickCommandReceivedEventObject(Object source, String command, ByteArrayList byteList, QuickCommandSerializer formatter, boolean dummy) {
        super(source);

        if (byteList == null)
            throw new IllegalArgumentException("byteList");

        if (command == null || command.length() == 0)
            throw new IllegalArgumentException("command");

        if (formatter == null)
            throw new IllegalArgumentException("formatter");

        __Command = command;
        __ByteData = null;
        __ByteList = byteList;

        __Serializer = formatter;
    }

    /**
     * Null when the event was built from a ByteArrayList.
     */
    public final byte[] ByteData() {
        return __ByteData;
    }

    public final ByteArrayList ByteList() {
        return __ByteList;
    }
    
    public final QuickCommandSerializer Serializer() {
        return __Serializer;
    }

    public final String Command() {
        return __Command;
    }
}
