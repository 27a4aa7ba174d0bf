/*
 * Mutable length and CRC-32 pair of a TCP packet header, compared by value. Size returns a fixed 5
 * and Empty returns one shared zero-valued instance.
 */
package talvodor.Communication.Tcp;

public final class TcpPacketHeader {

    private int __Length;
    private int __Crc32;

    private static final int __Size = 5;

    /**
     * Shared by every caller of Empty; since the setters work on it too, changing it changes what
     * all of them see.
     */
    private static final TcpPacketHeader __Empty = new TcpPacketHeader();

    public TcpPacketHeader() {
        __Length = 0;
        __Crc32 = 0;
    }

    public TcpPacketHeader(int length, int crc32) {
        __Length = length;
        __Crc32 = crc32;
    }

    public static final TcpPacketHeader Empty() {
        return __Empty;
    }

    public static final int Size() {
        return __Size;
    }

    public final int Length() {
        return __Length;
    }

    /**
     * The int is widened with its sign, so a CRC with the top bit set comes back negative, not as
     * an unsigned value.
     */
    public final long Crc32() {
        return __Crc32;
    }
    public final void SetCrc32(int value) {
        __Crc32 = value;
    }
    public final void SetLength(int value) {
        __Length = value;
    }

    /**
     * Equal only to an object of exactly this class with the same length and CRC.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        final TcpPacketHeader other = (TcpPacketHeader) obj;

        if (this.__Length != other.__Length)
            return false;

        if (this.__Crc32 != other.__Crc32)
            return false;

        return true;
    }
}
