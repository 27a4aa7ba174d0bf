package dalmetix;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CopyBuffer
{
    protected final int __Size;
    protected ByteBuffer __ByteBuffer;
    protected byte[] __ByteData;
    protected volatile SCSIResultWithData __Result;
    protected volatile int __DataSize;
    protected volatile boolean __IsStaticByteBuffer;
    protected volatile CopyBufferState __State;

    public CopyBuffer(int size)
    {
        if (size < 0)
            throw new IllegalArgumentException("size");

        __Size = size;
        __State = CopyBufferState.Free;
    }

    public CopyBuffer(SCSIResultWithData result)
    {
        __Size = 0;
        __Result = result;
        __State = CopyBufferState.Allocated;
    }

    // allocates the data (once) and resets the result
    public void Allocate()
    {
        if (__ByteBuffer == null)
        {
            __ByteBuffer = ByteBuffer.allocateDirect(__Size);
            __ByteData = new byte[__Size];
        }
        __Result = null;
        __DataSize = 0;
        __IsStaticByteBuffer = false;
        __State = CopyBufferState.Allocated;
    }

    void SetState(CopyBufferState state)
    {
        __State = state;
    }

    public CopyBufferState State()
    {
        return __State;
    }

    public boolean IsFree()
    {
        return __State == CopyBufferState.Free;
    }

    // sets the result and the data size; where the data are (IsStaticByteBuffer) does not change
    public void Fill(SCSIResultWithData result, int dataSize)
    {
        __Result = result;
        __DataSize = dataSize;
    }

    // the data are in ByteBuffer()
    public void FillStaticByteBuffer(SCSIResultWithData result, int dataSize)
    {
        Fill(result, dataSize);
        __IsStaticByteBuffer = true;
    }

    // the data are in ByteData()
    public void FillByteArray(SCSIResultWithData result, int dataSize)
    {
        Fill(result, dataSize);
        __IsStaticByteBuffer = false;
    }

    // sets length bytes from offset to value, in both the buffer and the byte array
    public void Fill(int offset, int length, byte value)
    {
        Arrays.fill(__ByteData, offset, offset + length, value);

        byte[] values = new byte[length];
        Arrays.fill(values, value);
        ByteBuffer view = __ByteBuffer.duplicate();
        view.clear();
        view.position(offset);
        view.put(values);
    }

    public void SetStaticByteBufferType()
    {
        __IsStaticByteBuffer = true;
    }

    public boolean IsStaticByteBuffer()
    {
        return __IsStaticByteBuffer;
    }

    public SCSIResultWithData Result()
    {
        return __Result;
    }

    // direct; null for a result-only buffer
    public ByteBuffer ByteBuffer()
    {
        return __ByteBuffer;
    }

    public byte[] ByteData()
    {
        return __ByteData;
    }

    public int DataSize()
    {
        return __DataSize;
    }
}
