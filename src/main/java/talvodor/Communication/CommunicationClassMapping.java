/*
 * Translates type names between the server's naming and the client's naming so that values can be
 * described by name across the link. Three static tables are built at class load, in textual
 * order: the list of simple type names, the server/client mapping pairs, and a lookup from
 * primitive names to their Class objects. Simple types and single-level arrays of them pass
 * through unchanged. Other names go through the mapping list, which carries a trailing "[]" over
 * to the result. GetServerClass combines these steps to turn a client name into a loadable
 * server-side Class.
 */
package talvodor.Communication;

import talvodor.Common.TalvodorLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class CommunicationClassMapping {
    /**
     * Pairs registered by AddClassMapping; searched linearly, and the first match wins.
     */
    private static ArrayList<ClassMapping> __classMappings;
    /**
     * Names are in Class.getName form, e.g. "int", "java.lang.Integer", "java.util.Date"; a plain
     * "String" or "Date" would not match.
     */
    private static ArrayList<String> __simpleTypes;
    private static final String MAPPING_ERROR_MESSAGE = "Error: Name duplication of class mapping";
    public static final String ARRAY_BRACKETS = "[]";
    private static int __ForNameCounter = 0;
    /**
     * Needed because Class.forName cannot resolve primitive names such as "int".
     */
    private static Hashtable<String, Class> __NameToClassMap;

    static {
        __simpleTypes = new ArrayList<String>();
        __simpleTypes.add(String.class.getName());
        __simpleTypes.add(long.class.getName());
        __simpleTypes.add(short.class.getName());
        __simpleTypes.add(int.class.getName());
        __simpleTypes.add(byte.class.getName());
        __simpleTypes.add(double.class.getName());
        __simpleTypes.add(float.class.getName());
        __simpleTypes.add(Date.class.getName());
        __simpleTypes.add(BigDecimal.class.getName());
        __simpleTypes.add(char.class.getName());
        __simpleTypes.add(boolean.class.getName());
        __simpleTypes.add(Long.class.getName());
        __simpleTypes.add(Short.class.getName());
        __simpleTypes.add(Integer.class.getName());
        __simpleTypes.add(Byte.class.getName());
        __simpleTypes.add(Double.class.getName());
        __simpleTypes.add(Float.class.getName());
        __simpleTypes.add(Character.class.getName());
        __simpleTypes.add(Boolean.class.getName());
    }

    static {
        // Must be created before the calls below, which iterate over it and append to it. One try
        // covers all the calls, so a duplicate name logs the error and skips every mapping after
        // it, while the class still loads.
        __classMappings = new ArrayList<ClassMapping>();
        try {
            CommunicationClassMapping.AddClassMapping("dalmetix.ATAStatus", "DalmeTix.ATAStatus");
            CommunicationClassMapping.AddClassMapping("dalmetix.ATARegisters", "DalmeTix.ATARegisters");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.IDERegister", "DalmeTix.IDERegister");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.ATADeviceLocation", "DalmeTix.ATADeviceLocation");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.DataDirection", "DalmeTix.DataDirection");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.ATAResult", "DalmeTix.ATAResult");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.FillType", "DalmeTix.FillType");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.HashType", "NetFSTools.HashType");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.MediaScanType", "DalmeTix.MediaScanType");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.IOMode", "DalmeTix.IOMode");
            CommunicationClassMapping.AddClassMapping("dalmetix.Enums.ATADiskMode", "DalmeTix.ATADiskMode");
        } catch (CommunicationException ex) {
            TalvodorLogger.WriteError(ex);
        }

    }

    static {
        __NameToClassMap = new Hashtable<String, Class>();
        for (Class type : new Class[] { long.class, short.class, int.class, byte.class, double.class, float.class,
                char.class, boolean.class })
            __NameToClassMap.put(type.getName(), type);
    }

    /**
     * Rejects a name already present on either side of any pair, so each name is unique across
     * both columns and lookups in both directions are unambiguous. Example: after ("a.X", "B.X"),
     * adding ("B.X", "c.Y") fails because "B.X" is already a client name.
     */
    public static void AddClassMapping(String serverName, String clientName) throws CommunicationException {
        for (ClassMapping classMapping : __classMappings) {
            if (classMapping.HostName().equals(serverName) || classMapping.RemoteName().equals(serverName))
                throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - \'" + serverName + "\'");

            if (classMapping.RemoteName().equals(clientName) || classMapping.HostName().equals(clientName))
                throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - \'" + clientName + "\'");
        }

        ClassMapping newMapping = new ClassMapping(serverName, clientName);
        __classMappings.add(newMapping);
    }

    /**
     * Returns the name unchanged for simple types and their arrays. A mapped client name gives its
     * server name, and a mapped name with one "[]" gives the server name plus "[]"; anything else
     * gives null. Example: "DalmeTix.ATAStatus[]" yields "dalmetix.ATAStatus[]", while
     * "DalmeTix.ATAStatus[][]" yields null because only one bracket pair is appended.
     */
    public static String GetServerClassName(String clientClassName) {
        if ((clientClassName == null) || (clientClassName.length() == 0))
            throw new IllegalArgumentException("clientClassName");

        String result = null;
        if (IsSimpleType(clientClassName) || IsArrayOfSimpleType(clientClassName)) {
            result = clientClassName;
            return result;
        }

        for (ClassMapping classMapping : __classMappings) {
            if (classMapping.RemoteName().equals(clientClassName)) {
                result = classMapping.HostName();
                break;
            }
            String arrayClassName = classMapping.RemoteName() + ARRAY_BRACKETS;
            if (arrayClassName.equals(clientClassName)) {
                result = classMapping.HostName() + ARRAY_BRACKETS;
                break;
            }
        }

        return result;
    }

    /**
     * Mirror of GetServerClassName: "dalmetix.Enums.IOMode" yields "DalmeTix.IOMode", and an
     * unknown name yields null.
     */
    public static String GetClientClassName(String serverClassName) {
        if ((serverClassName == null) || (serverClassName.length() == 0))
            throw new IllegalArgumentException("serverClassName");

        String result = null;

        if (IsArrayOfSimpleType(serverClassName) || IsSimpleType(serverClassName)) {
            result = serverClassName;
            return result;
        }

        for (ClassMapping classMapping : __classMappings) {
            if (classMapping.HostName().equals(serverClassName)) {
                result = classMapping.RemoteName();
                break;
            }
            String arrayClassName = classMapping.HostName() + ARRAY_BRACKETS;
            if (arrayClassName.equals(serverClassName)) {
                result = classMapping.RemoteName() + ARRAY_BRACKETS;
                break;
            }
        }

        return result;
    }

    /**
     * True exactly when GetServerClassName would return a non-null name.
     */
    public static boolean HasClientClassName(String clientClassName) {
        if ((clientClassName == null) || (clientClassName.length() == 0))
            throw new IllegalArgumentException("clientClassName");

        if (IsSimpleType(clientClassName) || IsArrayOfSimpleType(clientClassName))
            return true;

        for (ClassMapping classMapping : __classMappings) {
            String arrayClassMapping = classMapping.RemoteName() + ARRAY_BRACKETS;
            if (classMapping.RemoteName().equals(clientClassName)
                    || arrayClassMapping.equals(clientClassName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True exactly when GetClientClassName would return a non-null name.
     */
    public static boolean HasServerClassName(String serverClassName) {
        if ((serverClassName == null) || (serverClassName.length() == 0))
            throw new IllegalArgumentException("serverClassName");

        if (IsSimpleType(serverClassName) || IsArrayOfSimpleType(serverClassName))
            return true;

        for (ClassMapping classMapping : __classMappings) {
            String arrayClassMapping = classMapping.HostName() + ARRAY_BRACKETS;
            if (classMapping.HostName().equals(serverClassName)
                    || arrayClassMapping.equals(serverClassName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for subclasses of Number, such as Integer or BigDecimal. Primitive classes like
     * int.class, and String, Date, Boolean and Character, give false, unlike the name-based
     * overload.
     */
    public static boolean IsSimpleType(Class type) {
        if (type == null)
            throw new IllegalArgumentException("type");

        return Number.class.isAssignableFrom(type);

    }

    public static boolean IsSimpleType(String typeName) {
        if ((typeName == null) || (typeName.length() == 0))
            throw new IllegalArgumentException("typeName");

        return __simpleTypes.contains(typeName);
    }

    /**
     * Works on bracket notation only; Class.getName of an int array is "[I", which returns false
     * here. Example: "double[]" loses its last two characters to become "double", which is in the
     * list.
     */
    public static boolean IsArrayOfSimpleType(String typeName) {
        if ((typeName == null) || (typeName.length() == 0))
            throw new IllegalArgumentException("typeName");

        if (!typeName.endsWith(ARRAY_BRACKETS))
            return false;
        typeName = typeName.substring(0, typeName.length() - 2);
        return IsSimpleType(typeName);
    }

    /**
     * Primitive classes fail the first test because Object is not assignable from them. So true
     * means a non-array reference type that is not a listed simple type, String or an enum.
     */
    public static boolean IsObjectType(Class type) {
        if (type == null)
            throw new IllegalArgumentException("type");
        return Object.class.isAssignableFrom(type)
                && !type.isArray()
                && !IsSimpleType(type.getName())
                && !String.class.isAssignableFrom(type)
                && !Enum.class.isAssignableFrom(type);
    }

    /**
     * Returns the element class even for array names, because one "[]" is stripped first. Unmapped
     * names are used as they are, primitive names come from __NameToClassMap, and anything else
     * goes to Class.forName, which throws ClassNotFoundException if it cannot load it. Example:
     * "DalmeTix.IOMode[]" becomes "DalmeTix.IOMode", maps to "dalmetix.Enums.IOMode" and is loaded
     * by name; "int[]" gives int.class.
     */
    public static Class GetServerClass(String clientClassName) throws ClassNotFoundException {
        if ((clientClassName == null) || (clientClassName.length() == 0))
            throw new IllegalArgumentException("clientClassName");
        Class result = null;

        if (clientClassName != null && clientClassName.endsWith(ARRAY_BRACKETS))
            clientClassName = clientClassName.substring(0, clientClassName.length() - 2);

        String className = GetServerClassName(clientClassName);
        if (className == null)
            className = clientClassName;
        result = __NameToClassMap.get(className);
        if (result == null)
            result = Class.forName(className);
        return result;
    }

}
