/*
 * Holds one command with fields fixed at construction: its name, three byte indexes, an exception
 * flag and the DataValue arguments. equals and hashCode cover every field, and the values are
 * compared element by element through DataValue.equals.
 */
package talvodor.Communication;

import java.util.Arrays;

public final class DataPacket {

    private final String __CommandName;
    private final byte __ControllerIndex;
    private final byte __ChannelIndex;
    private final byte __DeviceIndex;
    private final DataValue[] __DataValues;
    private final boolean __IsException;

    public DataPacket(String commandName,
            byte controllerIndex, byte channelIndex, byte deviceIndex,
            boolean isException,
            DataValue[] dataValues) {
        // Both checks run before any field is set, so a packet always has a non-null name and
        // array; the array may be empty.
        if (dataValues == null) {
            throw new IllegalArgumentException("dataValues");
        }

        if (commandName == null) {
            throw new IllegalArgumentException("commandName");
        }

        __CommandName = commandName;
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        __IsException = isException;
        // The array is kept by reference, and DataValues returns that same array. Changing its
        // elements after construction therefore changes what equals and hashCode see.
        __DataValues = dataValues;
    }

    public final String CommandName() {
        return __CommandName;
    }

    public final byte ControllerIndex() {
        return __ControllerIndex;
    }

    public final byte ChannelIndex() {
        return __ChannelIndex;
    }

    public final byte DeviceIndex() {
        return __DeviceIndex;
    }

    public final DataValue[] DataValues() {
        return __DataValues;
    }

    public final boolean IsException() {
        return __IsException;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataPacket other = (DataPacket) obj;
        if (this.__CommandName == null ? other.__CommandName != null : !this.__CommandName.equals(other.__CommandName)) {
            return false;
        }

        if (this.__ControllerIndex != other.__ControllerIndex || this.__ChannelIndex != other.__ChannelIndex
                || this.__DeviceIndex != other.__DeviceIndex) {
            return false;
        }

        if (this.__DataValues.length != other.__DataValues.length) {
            return false;
        }

        // Values are matched by position, so the same values in another order make two packets
        // unequal.
        for (int i = 0; i < this.__DataValues.length; i++) {
            DataValue dataValueA = this.__DataValues[i];
            DataValue dataValueB = other.__DataValues[i];
            if (!dataValueA.equals(dataValueB)) {
                return false;
            }
        }

        if (this.__IsException != other.__IsException) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 41 * hash + (this.__CommandName != null ? this.__CommandName.hashCode() : 0);
        hash = 41 * hash + this.__ControllerIndex;
        hash = 41 * hash + this.__ChannelIndex;
        hash = 41 * hash + this.__DeviceIndex;
        // deepHashCode calls each DataValue.hashCode, which matches the element-wise test in
        // equals.
        hash = 41 * hash + Arrays.deepHashCode(this.__DataValues);
        hash = 41 * hash + (this.__IsException ? 1 : 0);
        return hash;
    }
}
