package dalmetix;

import talvodor.Common.CopyBufferAllocationException;

import java.util.ArrayList;

public class CopyBufferManager
{
    // one read-cache block and one common-thread read per disk (source, target, IDE bridge),
    // the block being written and the one being hashed by the writing thread,
    // and one in flight per server port
    protected static final int DISK_COUNT = 3;
    protected static final int WRITING_THREAD_BUFFERS = 2;
    protected static final int PORT_COUNT = 5;
    protected static final int BUFFER_COUNT = DISK_COUNT * 2 + WRITING_THREAD_BUFFERS + PORT_COUNT;

    private final int __CopyBufferSize;
    private final ArrayList<CopyBuffer> __Buffers;

    public CopyBufferManager(int copyBufferSize)
    {
        if (copyBufferSize <= 0)
            throw new IllegalArgumentException("copyBufferSize");

        __CopyBufferSize = copyBufferSize;
        __Buffers = new ArrayList<>(BUFFER_COUNT);
    }

    public synchronized CopyBuffer Allocate() throws CopyBufferAllocationException
    {
        CopyBuffer result = null;
        for (CopyBuffer buffer : __Buffers)
        {
            if (buffer.IsFree())
            {
                result = buffer;
                break;
            }
        }
        if (result == null)
        {
            if (__Buffers.size() >= BUFFER_COUNT)
                throw new CopyBufferAllocationException("All " + BUFFER_COUNT + " copy buffers are in use");

            result = new CopyBuffer(__CopyBufferSize);
            __Buffers.add(result);
        }
        result.Allocate();
        result.SetStaticByteBufferType();
        return result;
    }

    // null, or a buffer that is not from this pool (a result-only or pattern buffer), is left alone
    public synchronized void Free(CopyBuffer buffer)
    {
        for (CopyBuffer pooled : __Buffers)
        {
            if (pooled == buffer)
            {
                buffer.SetState(CopyBufferState.Free);
                return;
            }
        }
    }

    public synchronized void FreeAll()
    {
        for (CopyBuffer buffer : __Buffers)
            buffer.SetState(CopyBufferState.Free);
    }
}
