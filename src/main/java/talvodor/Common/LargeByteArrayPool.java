package talvodor.Common;

// Large byte arrays are handed back here once their contents were copied into a direct buffer.
// Nothing allocates from the pool, so there is nothing to keep: the arrays are left to the
// garbage collector (an array may still be owned by its CopyBuffer, which reuses it).
public final class LargeByteArrayPool
{
    public static void Free(byte[] bytes)
    {
    }
}
