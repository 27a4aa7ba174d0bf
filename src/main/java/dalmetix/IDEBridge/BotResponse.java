/*
 * Holds the four fields of a USB mass-storage bulk-only command status wrapper: signature, tag,
 * data residue and status byte. Each field is immutable once built. Two Deserialize paths read the
 * same 13-byte little-endian layout from startIndex: one from a byte array through a shared
 * BinaryDataFormatter, the other from a ByteBuffer by absolute reads.
 */
package dalmetix.IDEBridge;

import talvodor.Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BotResponse {

    private final int __Signature;
    private final int __Tag;
    private final int __DataResidue;
    private final byte __CSWStatus;

    public BotResponse(int signature, int tag, int dataResidue, byte cswStatus) {
        __Signature = signature;
        __Tag = tag;
        __DataResidue = dataResidue;
        __CSWStatus = cswStatus;
    }

    public byte CSWStatus() {
        return __CSWStatus;
    }

    public int DataResidue() {
        return __DataResidue;
    }

    public int Signature() {
        return __Signature;
    }

    public int Tag() {
        return __Tag;
    }

    /**
     * Reinitialize clears any earlier cursor, and the cursor is then advanced to startIndex before
     * three ints and one byte are taken. The formatter is left positioned just after the status
     * byte.
     */
    public static BotResponse Deserialize(
            byte[] data,
            int startIndex,
            BinaryDataFormatter formatter) {
        if (formatter == null) {
            throw new IllegalArgumentException("formatter");
        }
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        if (startIndex >= data.length) {
            throw new IllegalArgumentException("startIndex >= data.length");
        }
        formatter.Reinitialize();
        formatter.IncreaseDeserializationCursor(startIndex);
        int signature = formatter.TakeIntegerBytes(data);
        int tag = formatter.TakeIntegerBytes(data);
        int dataResidue = formatter.TakeIntegerBytes(data);
        byte cswStatus = formatter.TakeByte(data);
        return new BotResponse(signature, tag, dataResidue, cswStatus);
    }

    /**
     * Absolute getInt and get calls leave the buffer position unchanged. The byte order is forced
     * to little-endian and restored before returning. With startIndex 0, the fields are read at
     * offsets 0, 4, 8 and 12.
     */
    static BotResponse Deserialize(ByteBuffer buffer, int startIndex) {
        ByteOrder oldOrder = buffer.order();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }
        if (startIndex >= buffer.capacity()) {
            throw new IllegalArgumentException("startIndex >= buffer.capacity()");
        }
        int signature = buffer.getInt(startIndex);
        startIndex += 4;
        int tag = buffer.getInt(startIndex);
        startIndex += 4;
        int dataResidue = buffer.getInt(startIndex);
        startIndex += 4;
        byte cswStatus = buffer.get(startIndex);
        buffer.order(oldOrder);
        return new BotResponse(signature, tag, dataResidue, cswStatus);
    }
}
