/*
 * Turns a DataPacket into bytes and back, with a type code before every value so the reader knows
 * how to parse it. Serialize walks the values through WritePayload, which recurses into arrays,
 * maps and the listed object classes; Deserialize mirrors it through TakePayload, TakeArray and
 * TakeObject, all advancing one shared cursor. DeserializeCommandName resets that cursor, so it,
 * or Deserialize, must come before any Take* call on a new packet, and one instance cannot parse
 * two packets at once. Class names cross in client form and are mapped to local classes through
 * CommunicationClassMapping.
 */
package talvodor.Communication;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static talvodor.Communication.CommunicationConstants.*;

/**
 * Little-endian binary form of a DataPacket (like .NET's BinaryWriter): the encoded command name, the controller,
 * channel and device index bytes, the IsException flag, the value count, then each value as type code, name and
 * payload. Take* methods read raw values at the deserialization cursor.
 */
public class BinaryDataFormatter {

    // objects sent as class name + fields; any other object crosses as its text
    private static final List<String> OBJECT_CLASSES = Arrays.asList("dalmetix.ATAStatus", "dalmetix.ATARegisters",
            "dalmetix.SCSIResultWithData", "dalmetix.ATAResultWithData", "dalmetix.ATAIdentifyStatusWithData",
            "dalmetix.SCSIWritingResultSet", "dalmetix.BlockOfSectors");

    /**
     * Class.forName cannot load primitive names such as "int", so array element classes resolve
     * here first.
     */
    private static final Map<String, Class<?>> PRIMITIVES = Map.of("byte", byte.class, "short", short.class,
            "int", int.class, "long", long.class, "boolean", boolean.class, "char", char.class,
            "double", double.class, "float", float.class);

    // objects are made without running a constructor (as Java serialization does), then their fields are set
    private static final Object UNSAFE;
    private static final Method ALLOCATE_INSTANCE;

    static {
        // Reads the Unsafe singleton by reflection; if that fails the class cannot be used at all.
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field field = unsafeClass.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = field.get(null);
            ALLOCATE_INSTANCE = unsafeClass.getMethod("allocateInstance", Class.class);
        } catch (ReflectiveOperationException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Index of the next byte to read; Serialize never touches it.
     */
    private int __Cursor;

    public BinaryDataFormatter() {
        __Cursor = 0;
    }

    public byte[] Serialize(DataPacket dataPacket) {
        if (dataPacket == null)
            throw new IllegalArgumentException("dataPacket");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WriteString(out, Crypter.Encode(dataPacket.CommandName()));
        // Each index goes as its low byte, and TakeByte reads it back signed.
        out.write(dataPacket.ControllerIndex());
        out.write(dataPacket.ChannelIndex());
        out.write(dataPacket.DeviceIndex());
        out.write(dataPacket.IsException() ? 1 : 0);
        // Four little-endian bytes, as WriteNumber writes them.
        WriteNumber(out, dataPacket.DataValues().length, 4);
        for (DataValue value : dataPacket.DataValues()) {
            out.write(TypeCode(value.GetValue()));
            WriteString(out, value.GetName());
            WritePayload(out, value.GetValue());
        }
        return out.toByteArray();
    }

    /** Reads the command name from the start of a packet; the cursor stays after it. */
    public String DeserializeCommandName(byte[] data) {
        if (data == null)
            throw new IllegalArgumentException("data");

        // Each packet is parsed from its first byte.
        __Cursor = 0;
        return Crypter.Decode(TakeString(data));
    }

    public DataPacket Deserialize(byte[] data) throws ClassNotFoundException {
        String commandName = DeserializeCommandName(data);
        byte controllerIndex = TakeByte(data);
        byte channelIndex = TakeByte(data);
        byte deviceIndex = TakeByte(data);
        boolean isException = TakeByte(data) != 0;
        DataValue[] values = new DataValue[TakeIntegerBytes(data)];
        for (int i = 0; i < values.length; i++) {
            byte typeCode = TakeByte(data);
            String name = TakeString(data);
            Object value = TakePayload(data, typeCode);
            // The value's runtime class becomes its type, so numbers come back boxed, Integer
            // rather than int; null gets Object.
            values[i] = new DataValue(value == null ? Object.class : value.getClass(), name, value);
        }
        return new DataPacket(commandName, controllerIndex, channelIndex, deviceIndex, isException, values);
    }

    public void Reinitialize() {
        __Cursor = 0;
    }

    /**
     * Moves the cursor forward without reading, for callers that skip raw fields between Take*
     * calls.
     */
    public void IncreaseDeserializationCursor(int count) {
        __Cursor += count;
    }

    public byte TakeByte(byte[] data) {
        // A cursor past the end throws ArrayIndexOutOfBoundsException.
        return data[__Cursor++];
    }

    public short TakeShortBytes(byte[] data) {
        return (short) TakeNumber(data, 2);
    }

    public int TakeIntegerBytes(byte[] data) {
        return (int) TakeNumber(data, 4);
    }

    public long TakeLongBytes(byte[] data) {
        return TakeNumber(data, 8);
    }

    /**
     * Little-endian: byte i is shifted by 8*i after masking off its sign. Example: 0x34, 0x12 with
     * size 2 gives 0x1234; TakeShortBytes and TakeIntegerBytes then truncate the long.
     */
    private long TakeNumber(byte[] data, int size) {
        long result = 0;
        for (int i = 0; i < size; i++)
            result |= (long) (data[__Cursor + i] & 0xFF) << (8 * i);
        __Cursor += size;
        return result;
    }

    /**
     * The length prefix has 7 bits per byte, low group first, the high bit meaning another byte
     * follows, then that many UTF-8 bytes. Example: 0xAC 0x02 gives 44 + (2 << 7) = 300.
     */
    private String TakeString(byte[] data) {
        int length = 0;
        int shift = 0;
        byte b;
        do {
            b = TakeByte(data);
            length |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        String result = new String(data, __Cursor, length, StandardCharsets.UTF_8);
        __Cursor += length;
        return result;
    }

    private Object TakePayload(byte[] data, byte typeCode) throws ClassNotFoundException {
        // Signed and unsigned codes of the same width share one reader, so an unsigned 32-bit
        // value above Integer.MAX_VALUE comes back negative; TypeCode only ever writes the signed
        // codes.
        switch (typeCode) {
            case DATAFIELD_TYPE_STRING:
                return TakeString(data);
            case DATAFIELD_TYPE_CHAR:
                return (char) TakeShortBytes(data);
            case DATAFIELD_TYPE_INT32:
            case DATAFIELD_TYPE_UINT32:
                return TakeIntegerBytes(data);
            case DATAFIELD_TYPE_BYTE:
            case DATAFIELD_TYPE_SBYTE:
                return TakeByte(data);
            case DATAFIELD_TYPE_INT16:
            case DATAFIELD_TYPE_UINT16:
                return TakeShortBytes(data);
            case DATAFIELD_TYPE_INT64:
            case DATAFIELD_TYPE_UINT64:
                return TakeLongBytes(data);
            case DATAFIELD_TYPE_BOOLEAN:
                return TakeByte(data) != 0;
            case DATAFIELD_TYPE_DATETIME:
                return new Date(TakeLongBytes(data));
            case DATAFIELD_TYPE_DECIMAL:
                return new BigDecimal(TakeString(data));
            case DATAFIELD_TYPE_DOUBLE:
                return Double.longBitsToDouble(TakeLongBytes(data));
            case DATAFIELD_TYPE_SINGLE:
                return Float.intBitsToFloat(TakeIntegerBytes(data));
            case DATAFIELD_TYPE_ENUM:
                Class<?> enumClass = ServerClass(TakeString(data));
                // The ordinal indexes the local constants, so both sides must declare them in the
                // same order.
                return enumClass.getEnumConstants()[TakeIntegerBytes(data)];
            case DATAFIELD_TYPE_ARRAY:
                return TakeArray(data);
            case DATAFIELD_TYPE_OBJECT:
                return TakeObject(data);
            default:
                throw new IllegalArgumentException("typeCode: " + typeCode);
        }
    }

    /**
     * Mirrors WriteArray: element class name, length, then raw bytes for byte[]; otherwise each
     * element's payload, preceded by its own type code only for non-primitive elements.
     */
    private Object TakeArray(byte[] data) throws ClassNotFoundException {
        Class<?> elementClass = ServerClass(TakeString(data));
        int length = TakeIntegerBytes(data);
        Object result = Array.newInstance(elementClass, length);
        if (elementClass == byte.class) {
            System.arraycopy(data, __Cursor, result, 0, length);
            __Cursor += length;
            return result;
        }
        for (int i = 0; i < length; i++) {
            // Primitive elements carry no code on the wire, so it is derived from the class.
            byte typeCode = elementClass.isPrimitive() ? PrimitiveTypeCode(elementClass) : TakeByte(data);
            Array.set(result, i, TakePayload(data, typeCode));
        }
        return result;
    }

    private Object TakeObject(byte[] data) throws ClassNotFoundException {
        String className = TakeString(data);
        // WriteObject writes an empty class name for null.
        if (className.isEmpty())
            return null;

        Class<?> serverClass = ServerClass(className);
        // Only the listed classes may be built, checked after mapping to the local name.
        if (!OBJECT_CLASSES.contains(serverClass.getName()))
            throw new ClassNotFoundException(className);
        Object result;
        try {
            result = ALLOCATE_INSTANCE.invoke(UNSAFE, serverClass);
        } catch (ReflectiveOperationException ex) {
            throw new ClassNotFoundException(className, ex);
        }
        HashMap<String, Field> fields = new HashMap<String, Field>();
        // Fields lists the subclass first, so where a superclass declares the same name, its
        // field, put later, is the one set.
        for (Field field : Fields(serverClass))
            fields.put(field.getName(), field);

        int count = TakeIntegerBytes(data);
        for (int i = 0; i < count; i++) {
            byte typeCode = TakeByte(data);
            String name = TakeString(data);
            Field field = fields.get(name);
            Object value = TakePayload(data, typeCode);
            if (field == null)
                throw new ClassNotFoundException(className + "." + name);
            try {
                // A payload of the wrong type, such as a Long for an int field, fails here and
                // becomes ClassNotFoundException.
                field.set(result, value);
            } catch (IllegalAccessException | IllegalArgumentException ex) {
                throw new ClassNotFoundException(className + "." + field.getName(), ex);
            }
        }
        return result;
    }

    /**
     * Loads without running static initializers. A name the mapping knows is accepted as mapped;
     * an unmapped name must be one of the object classes, an enum or Object, else
     * ClassNotFoundException.
     */
    private static Class<?> ServerClass(String clientClassName) throws ClassNotFoundException {
        Class<?> primitive = PRIMITIVES.get(clientClassName);
        if (primitive != null)
            return primitive;

        String serverClassName = CommunicationClassMapping.GetServerClassName(clientClassName);
        // only the classes the protocol carries: simple and mapped ones, the objects above, enums, Object (map pairs)
        Class<?> result = Class.forName(serverClassName == null ? clientClassName : serverClassName, false,
                BinaryDataFormatter.class.getClassLoader());
        if (serverClassName == null && !OBJECT_CLASSES.contains(result.getName()) && !result.isEnum()
                && result != Object.class)
            throw new ClassNotFoundException(clientClassName);
        return result;
    }

    /**
     * The mapping in reverse; unmapped classes keep their Java name.
     */
    private static String ClientClassName(Class<?> serverClass) {
        String clientClassName = CommunicationClassMapping.GetClientClassName(serverClass.getName());
        return clientClassName == null ? serverClass.getName() : clientClassName;
    }

    /**
     * Instance fields that are neither static, transient nor synthetic, from the class up to
     * Object, made accessible so private ones can be read and set. Their order sets the wire
     * order, but TakeObject matches by name.
     */
    private static ArrayList<Field> Fields(Class<?> type) {
        ArrayList<Field> result = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || field.isSynthetic())
                    continue;
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    private static byte PrimitiveTypeCode(Class<?> primitive) {
        // Boxes the default of a one-element array, so int gives Integer 0 and INT32, boolean
        // gives Boolean and BOOLEAN.
        return TypeCode(Array.get(Array.newInstance(primitive, 1), 0));
    }

    static byte TypeCode(Object value) {
        // null is sent as an object, which WriteObject writes as an empty class name.
        if (value == null)
            return DATAFIELD_TYPE_OBJECT;
        if (value instanceof Character)
            return DATAFIELD_TYPE_CHAR;
        if (value instanceof Integer)
            return DATAFIELD_TYPE_INT32;
        if (value instanceof Byte)
            return DATAFIELD_TYPE_BYTE;
        if (value instanceof Short)
            return DATAFIELD_TYPE_INT16;
        if (value instanceof Long)
            return DATAFIELD_TYPE_INT64;
        if (value instanceof Boolean)
            return DATAFIELD_TYPE_BOOLEAN;
        if (value instanceof Date)
            return DATAFIELD_TYPE_DATETIME;
        if (value instanceof BigDecimal)
            return DATAFIELD_TYPE_DECIMAL;
        if (value instanceof Double)
            return DATAFIELD_TYPE_DOUBLE;
        if (value instanceof Float)
            return DATAFIELD_TYPE_SINGLE;
        if (value instanceof Enum)
            return DATAFIELD_TYPE_ENUM;
        // Maps share the array code and come back as an array of key, value pairs.
        if (value.getClass().isArray() || value instanceof Map)
            return DATAFIELD_TYPE_ARRAY;
        if (OBJECT_CLASSES.contains(value.getClass().getName()))
            return DATAFIELD_TYPE_OBJECT;
        return DATAFIELD_TYPE_STRING;   // String, a Throwable's text, any other object's text
    }

    /** The value's payload alone: a raw number, flag or string for the simple types. */
    static void WritePayload(ByteArrayOutputStream out, Object value) {
        // DECIMAL goes as its text, read back with new BigDecimal; the default covers OBJECT, null
        // included.
        switch (TypeCode(value)) {
            case DATAFIELD_TYPE_STRING:
            case DATAFIELD_TYPE_DECIMAL:
                WriteString(out, value.toString());
                break;
            case DATAFIELD_TYPE_CHAR:
                WriteNumber(out, (Character) value, 2);
                break;
            case DATAFIELD_TYPE_INT32:
                WriteNumber(out, (Integer) value, 4);
                break;
            case DATAFIELD_TYPE_BYTE:
                out.write((Byte) value);
                break;
            case DATAFIELD_TYPE_INT16:
                WriteNumber(out, (Short) value, 2);
                break;
            case DATAFIELD_TYPE_INT64:
                WriteNumber(out, (Long) value, 8);
                break;
            case DATAFIELD_TYPE_BOOLEAN:
                out.write((Boolean) value ? 1 : 0);
                break;
            case DATAFIELD_TYPE_DATETIME:
                WriteNumber(out, ((Date) value).getTime(), 8);
                break;
            case DATAFIELD_TYPE_DOUBLE:
                WriteNumber(out, Double.doubleToLongBits((Double) value), 8);
                break;
            case DATAFIELD_TYPE_SINGLE:
                WriteNumber(out, Float.floatToIntBits((Float) value), 4);
                break;
            case DATAFIELD_TYPE_ENUM:
                // Client class name then ordinal, which TakePayload indexes into the constants.
                WriteString(out, ClientClassName(((Enum) value).getDeclaringClass()));
                WriteNumber(out, ((Enum) value).ordinal(), 4);
                break;
            case DATAFIELD_TYPE_ARRAY:
                WriteArray(out, value);
                break;
            default:
                WriteObject(out, value);
        }
    }

    private static void WriteArray(ByteArrayOutputStream out, Object array) {
        if (array instanceof Map) {
            // a map goes as an array of its keys and values: key, value, key, value...
            ArrayList<Object> pairs = new ArrayList<Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) array).entrySet()) {
                pairs.add(entry.getKey());
                pairs.add(entry.getValue());
            }
            // The result is an Object[], so its element class name is Object's and every key and
            // value carries its own type code; {a=1} goes as "a", 1.
            array = pairs.toArray();
        }
        Class<?> elementClass = array.getClass().getComponentType();
        int length = Array.getLength(array);
        WriteString(out, ClientClassName(elementClass));
        WriteNumber(out, length, 4);
        // byte[] goes raw after its length, with no type codes.
        if (elementClass == byte.class) {
            out.write((byte[]) array, 0, length);
            return;
        }
        for (int i = 0; i < length; i++) {
            Object element = Array.get(array, i);
            // Primitive arrays skip per-element codes, since TakeArray derives them from the
            // element class.
            if (!elementClass.isPrimitive())
                out.write(TypeCode(element));
            WritePayload(out, element);
        }
    }

    private static void WriteObject(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            WriteString(out, "");
            return;
        }
        // Class name, field count, then per field its type code, name and payload; nested objects
        // recurse through WritePayload.
        ArrayList<Field> fields = Fields(value.getClass());
        WriteString(out, ClientClassName(value.getClass()));
        WriteNumber(out, fields.size(), 4);
        for (Field field : fields) {
            Object fieldValue;
            try {
                fieldValue = field.get(value);
            } catch (IllegalAccessException ex) {
                // Fields has made every field accessible; a failure here is turned into an
                // unchecked exception.
                throw new IllegalStateException(ex);
            }
            out.write(TypeCode(fieldValue));
            WriteString(out, field.getName());
            WritePayload(out, fieldValue);
        }
    }

    static void WriteNumber(ByteArrayOutputStream out, long value, int size) {
        // Little-endian; ByteArrayOutputStream.write keeps the low 8 bits. Example: 0x1234 with
        // size 4 gives 34 12 00 00.
        for (int i = 0; i < size; i++)
            out.write((int) (value >>> (8 * i)));
    }

    static void WriteString(ByteArrayOutputStream out, String text) {
        // The length counts UTF-8 bytes, not chars, so "é" has length 2. Example for 300: 300 |
        // 0x80 writes low byte 0xAC, the shift leaves 2, written as 0x02.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        while (length >= 0x80) {
            out.write(length | 0x80);
            length >>>= 7;
        }
        out.write(length);
        out.write(bytes, 0, bytes.length);
    }
}
