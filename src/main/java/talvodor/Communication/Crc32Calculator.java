/*
 * Computes the standard reflected CRC-32 of a byte range, using a 256-entry lookup table built
 * once at class load. The result is an unsigned 32-bit value held in a long.
 */
package talvodor.Communication;

public final class Crc32Calculator {

    private static final long TABLE_POLYNOM = 0xEDB88320L;
    private static final long CRC_SEED = 0xFFFFFFFFL;
    private static long[] __Table = null;

    static {
        // Entry i is the remainder for byte i after eight shift-and-XOR rounds; entry 0 stays 0.
        __Table = new long[256];
        for (int tableIndex = 0; tableIndex < __Table.length; tableIndex++) {
            long accum = (long) tableIndex;
            for (int cycleLoop = 8; cycleLoop > 0; cycleLoop--) {
                if ((accum & 1) != 0) {
                    accum = (accum >> 1) ^ TABLE_POLYNOM;
                } else {
                    accum >>= 1;
                }
            }
            __Table[tableIndex] = accum;
        }
    }

    public static long Process(byte[] buffer) {
        return Process(buffer, 0, buffer.length);
    }

// precondition: 0 <= startIndex <= buffer.length, length >= 0, startIndex + length <= buffer.length
    public static long Process(byte[] buffer, int startIndex,
            int length) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer");
        }

        if (startIndex < 0 || startIndex > buffer.length) {
            throw new IllegalArgumentException("startIndex");
        }

        if (length < 0 || startIndex + length > buffer.length) {
            throw new IllegalArgumentException("length");
        }

        // A seed of all ones plus a final XOR with the same value gives the common CRC-32 variant.
        // The ASCII bytes "123456789" yield 0xCBF43926, and an empty range yields 0.
        long checksum = 0L;
        checksum ^= CRC_SEED;

        long tableValue;
        int unsignedByte;

        // Each byte XORs into the low eight bits of the running value to pick a table entry, then
        // the value shifts right by eight. The long stays non-negative, so >> brings in zeros.
        for (int index = startIndex; index < startIndex + length; index++) {
            unsignedByte = buffer[index] & 0xFF;
            int tableKey = (int) ((checksum ^ unsignedByte) & 0xFF);
            tableValue = __Table[tableKey];
            checksum = tableValue ^ (checksum >> 8);
        }

        checksum ^= CRC_SEED;

        return checksum;
    }

    public static final int ProcessSimpleSum(byte[] buffer) {
        return 1;
    }
}
