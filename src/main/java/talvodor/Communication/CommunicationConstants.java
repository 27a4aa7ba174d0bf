/*
 * Fixed port numbers, timeouts and one-byte field tags for the communication code. The
 * DATAFIELD_TYPE values name the kind of value a data field holds.
 */
package talvodor.Communication;

public final class CommunicationConstants {

    /**
     * Default port set; the COSSACK_ ports below form a second set with the same roles, except
     * that there is no large port.
     */
    public static final int DEFAULT_GPIO_PORT = 3333;
    public static final int DEFAULT_SEND_RECEIVE_PORT = 4444;
    public static final int DEFAULT_LARGE_PORT = 4445;
    public static final int DEFAULT_NOTIFY_PORT = 5555;
    public static final int DEFAULT_INFORMATION_PORT = 6666;
    public static final int COSSACK_GPIO_PORT = 3773;
    public static final int COSSACK_SEND_RECEIVE_PORT = 4774;
    public static final int COSSACK_NOTIFY_PORT = 5775;
    /**
     * Both timeouts share one value; their unit depends on the code that applies them.
     */
    public static final int SERVER_RECEIVE_TIMEOUT = 60000;
    public static final int SERVER_SEND_TIMEOUT = 60000;
    /**
     * Each tag is a single byte between 0 and 20, and each name has its own value.
     */
    public final static byte DATAFIELD_TYPE_OBJECT = 0;
    public final static byte DATAFIELD_TYPE_ARRAY = 1;
    public final static byte DATAFIELD_TYPE_STRING = 2;
    public final static byte DATAFIELD_TYPE_CHAR = 3;
    public final static byte DATAFIELD_TYPE_INT32 = 4;
    public final static byte DATAFIELD_TYPE_BYTE = 5;
    public final static byte DATAFIELD_TYPE_SBYTE = 6;
    public final static byte DATAFIELD_TYPE_INT16 = 7;
    public final static byte DATAFIELD_TYPE_UINT16 = 8;
    public final static byte DATAFIELD_TYPE_UINT32 = 9;
    public final static byte DATAFIELD_TYPE_INT64 = 10;
    public final static byte DATAFIELD_TYPE_UINT64 = 11;
    public final static byte DATAFIELD_TYPE_BOOLEAN = 13;
    public final static byte DATAFIELD_TYPE_DATETIME = 14;
    public final static byte DATAFIELD_TYPE_DECIMAL = 15;
    public final static byte DATAFIELD_TYPE_DOUBLE = 16;
    public final static byte DATAFIELD_TYPE_GUID = 17;
    public final static byte DATAFIELD_TYPE_SINGLE = 18;
    public final static byte DATAFIELD_TYPE_TIMESPAN = 19;
    public final static byte DATAFIELD_TYPE_ENUM = 20;

}
