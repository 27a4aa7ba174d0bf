/*
 * One named, typed value for a packet, with an integer reference id that stays 0 unless the
 * four-argument constructor sets it. A value may itself be a DataValue array. equals and hashCode
 * handle such arrays element by element, so nested structures compare by content.
 */
package talvodor.Communication;

import java.util.Arrays;

public final class DataValue {

    private final Class __Type;
    private final String __Name;
    private final Object __Value;
    /**
     * Not final because only the four-argument constructor assigns it, after delegating to the
     * three-argument one.
     */
    private int __ReferenceId;

    public DataValue(Class type, String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("name");
        }
        if (type == null) {
            throw new IllegalArgumentException("aclass");
        }

        __Type = type;
        __Name = name;
        __Value = value;
    }

    public DataValue(Class type, String name, Object value, int referenceId) {
        this(type, name, value);
        __ReferenceId = referenceId;
    }

    public Class GetType() {
        return __Type;
    }

    public String GetName() {
        return __Name;
    }

    public Object GetValue() {
        return __Value;
    }

    public int GetReferenceId() {
        return __ReferenceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataValue other = (DataValue) obj;
        if (this.__Type != other.__Type && (this.__Type == null || !this.__Type.equals(other.__Type))) {
            return false;
        }
        if (this.__Name == null ? other.__Name != null : !this.__Name.equals(other.__Name)) {
            return false;
        }
        // Only DataValue[] gets a content comparison; other arrays, such as byte[], fall back to
        // Object.equals and match only when they are the same array.
        if (__Value instanceof DataValue[] && other.__Value instanceof DataValue[]) {
            DataValue[] valuesA = (DataValue[]) this.__Value;
            DataValue[] valuesB = (DataValue[]) other.__Value;
            if (valuesA.length != valuesB.length) {
                return false;
            }
            for (int i = 0; i < valuesA.length; i++) {
                if (!valuesA[i].equals(valuesB[i])) {
                    return false;
                }
            }
        } else {
            if (this.__Value != other.__Value && (this.__Value == null || !this.__Value.equals(other.__Value))) {
                return false;
            }
        }
        // The reference id counts toward equality but not toward hashCode, which still gives equal
        // values equal hashes.
        if (this.__ReferenceId != other.__ReferenceId) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 43 * hash + (this.__Type != null ? this.__Type.hashCode() : 0);
        hash = 43 * hash + (this.__Name != null ? this.__Name.hashCode() : 0);
        // Arrays.hashCode calls each element's hashCode, consistent with the element-wise equals.
        hash = 43 * hash + (this.__Value instanceof DataValue[] ? Arrays.hashCode((DataValue[]) this.__Value)
                : this.__Value != null ? this.__Value.hashCode() : 0);
        return hash;
    }
}
