package talvodor.Common;

import dalmetix.CopyBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

// A growable byte array; optionally a CopyBuffer is linked to it and sent after its bytes.
public final class ByteArrayList
{
    private byte[] __Data;
    private int __Size;
    private final boolean __IsFixed;
    private CopyBuffer __LinkedBuffer;

    public ByteArrayList(int initialCapacity, boolean isFixed)
    {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("initialCapacity");

        __Data = new byte[initialCapacity];
        __Size = 0;
        __IsFixed = isFixed;
        __LinkedBuffer = null;
    }

    public void Clear()
    {
        __Size = 0;
        __LinkedBuffer = null;
    }

    private void EnsureCapacity(int capacity)
    {
        if (capacity <= __Data.length)
            return;

        __Data = Arrays.copyOf(__Data, Math.max(capacity, 2 * __Data.length));
    }

    public void Add(byte[] data, int offset, int count)
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        EnsureCapacity(__Size + count);
        System.arraycopy(data, offset, __Data, __Size, count);
        __Size += count;
    }

    // adds the count bytes just read into the buffer, i.e. [position - count, position),
    // and rewinds the buffer to position 0 for the next read
    public void Add(ByteBuffer buffer, int count)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer");

        EnsureCapacity(__Size + count);
        buffer.position(buffer.position() - count);
        buffer.get(__Data, __Size, count);
        __Size += count;
        buffer.position(0);
    }

    public int Size()
    {
        return __Size;
    }

    // an exact-length copy
    public byte[] ToArray()
    {
        return Arrays.copyOf(__Data, __Size);
    }

    // the internal array, trimmed to Size() once if it is longer (so its length is the data length)
    public byte[] AsArray()
    {
        if (__Data.length != __Size)
            __Data = Arrays.copyOf(__Data, __Size);

        return __Data;
    }

    public boolean IsFixed()
    {
        return __IsFixed;
    }

    // the data are its first Size() bytes
    public byte[] FixedCache()
    {
        return __Data;
    }

    public CopyBuffer LinkedBuffer()
    {
        return __LinkedBuffer;
    }

    public void SetLinkedBuffer(CopyBuffer buffer)
    {
        __LinkedBuffer = buffer;
    }
}
