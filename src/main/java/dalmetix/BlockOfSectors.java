package dalmetix;

public class BlockOfSectors
{
    protected long __LBA;
    protected int __LBCount;
    protected long __Time;

    public BlockOfSectors(long LBA, int LBCount)
    {
        this(LBA, LBCount, 0);
    }

    public BlockOfSectors(long LBA, int LBCount, long time)
    {
        if (LBCount < 0)
            throw new IllegalArgumentException("LBCount");

        __LBA = LBA;
        __LBCount = LBCount;
        __Time = time;
    }

    public long LBA()
    {
        return __LBA;
    }

    public int LBCount()
    {
        return __LBCount;
    }

    // the first LBA after the block
    private long EndLBA()
    {
        return __LBA + __LBCount;
    }

    // The union of two overlapping or adjacent blocks; null when there is a gap between them.
    public static BlockOfSectors Merge(BlockOfSectors a, BlockOfSectors b)
    {
        if (a == null)
            throw new IllegalArgumentException("a");
        if (b == null)
            throw new IllegalArgumentException("b");

        if (a.__LBA > b.EndLBA() || b.__LBA > a.EndLBA())
            return null;

        long start = Math.min(a.__LBA, b.__LBA);
        long end = Math.max(a.EndLBA(), b.EndLBA());
        return new BlockOfSectors(start, (int)(end - start));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof BlockOfSectors))
            return false;

        BlockOfSectors other = (BlockOfSectors)obj;
        // not the time: blocks stored with a time are looked up without one
        return __LBA == other.__LBA && __LBCount == other.__LBCount;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(__LBA) * 31 + __LBCount;
    }

    @Override
    public String toString()
    {
        return "Block (" + __LBA + ", " + __LBCount + ")";
    }
}
