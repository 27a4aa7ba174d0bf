/*
 * Holds a 2 MiB static byte buffer together with a fill type and a pattern string. Fill writes
 * bytes at a given position, and CopyByteDataToByteBuffer copies the buffer's byte array into its
 * ByteBuffer from offset 0. Clear zeroes the buffer and resets the fill settings.
 */
package dalmetix;

import dalmetix.Enums.FillType;

public final class PatternBuffer
{
    private final CopyBuffer __Buffer;

    private FillType __FillType;
    private String __Pattern;

    public PatternBuffer(int bufferSize)
    {
        this.__Buffer = new CopyBuffer(2097152);
        this.__Buffer.Allocate();
        this.__Buffer.SetStaticByteBufferType();

        this.__FillType = null;
        this.__Pattern = "";
    }

    public final void SetPatternType(FillType type, String pattern)
    {
        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }

        this.__FillType = type;
        this.__Pattern = pattern;
    }

    public final void Fill(int position, byte[] bytes)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes");
        }

        // position throws if the offset exceeds the limit. put advances the position by
        // bytes.length and throws BufferOverflowException if the bytes do not fit.
        this.__Buffer.ByteBuffer().position(position);
        this.__Buffer.ByteBuffer().put(bytes);
    }

    public final CopyBuffer Buffer()
    {
        return this.__Buffer;
    }

    public final FillType FillType()
    {
        return this.__FillType;
    }

    public String Pattern()
    {
        return this.__Pattern;
    }

    public void CopyByteDataToByteBuffer()
    {
        this.__Buffer.ByteBuffer().position(0);
        this.__Buffer.ByteBuffer().put(this.__Buffer.ByteData());
    }

    public void Clear()
    {
        this.__Buffer.ByteBuffer().clear();
        // clear only resets the position and limit; the zero fill is what erases the old content.
        this.__Buffer.Fill(0, 2097152, (byte)0);
        this.__FillType = null;
        this.__Pattern = "";
    }
}
