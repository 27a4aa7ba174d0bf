package talvodor.Common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalmetix.BlockOfSectors;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Comparator;

// The unmatched sector ranges that CompareBlocks / CompareBlockWithPattern report.
class BlockComparisonTest
{
    private static long[] Ranges(BlockComparisonResult result)
    {
        BlockOfSectors[] blocks = result.UnmatchedBlocks();
        Arrays.sort(blocks, Comparator.comparingLong(BlockOfSectors::LBA));
        long[] ranges = new long[blocks.length * 2];
        for (int i = 0; i < blocks.length; i++)
        {
            ranges[2 * i] = blocks[i].LBA();
            ranges[2 * i + 1] = blocks[i].LBCount();
        }
        return ranges;
    }

    @Test
    void ByteArrayComparerReportsRunsOfDifferingSectors()
    {
        byte[] a = new byte[8 * 512];
        byte[] b = a.clone();
        BlockOfSectors block = new BlockOfSectors(1000, 8);
        assertTrue(new ByteArrayComparer().Compare(a, b, block).IsOK());

        b[512 + 7] = 1;        // sector 1
        b[2 * 512 + 511] = 1;  // sector 2 (its last byte)
        b[4 * 512] = 1;        // sector 4 (its first byte)
        b[7 * 512 + 100] = 1;  // sector 7, the last one
        BlockComparisonResult result = new ByteArrayComparer().Compare(a, b, block);

        assertArrayEquals(new long[] { 1001, 2, 1004, 1, 1007, 1 }, Ranges(result));
        assertEquals(4, result.DifferenceCount());
    }

    @Test
    void MergingJoinsOverlappingAndAdjacentRangesButKeepsGaps()
    {
        BlockComparisonResult result = new BlockComparisonResult(new BlockOfSectors(0, 100));
        result.AddError(new BlockOfSectors(10, 5));   // 10..14
        result.AddError(new BlockOfSectors(30, 2));   // 30..31
        result.AddError(new BlockOfSectors(15, 3));   // adjacent: 10..17
        result.AddError(new BlockOfSectors(12, 2));   // inside: unchanged
        result.AddError(new BlockOfSectors(40, 1));
        result.AddError(new BlockOfSectors(42, 1));   // one-sector gap: stays apart
        assertArrayEquals(new long[] { 10, 8, 30, 2, 40, 1, 42, 1 }, Ranges(result));

        // 16..29 bridges 10..17 and 30..31 into one range
        result.AddError(new BlockOfSectors(16, 14));
        assertArrayEquals(new long[] { 10, 22, 40, 1, 42, 1 }, Ranges(result));

        // merging a whole result: 41 fills the gap, 5..9 extends the front
        BlockComparisonResult other = new BlockComparisonResult(new BlockOfSectors(0, 100));
        other.AddError(new BlockOfSectors(41, 1));
        other.AddError(new BlockOfSectors(5, 5));
        result.Merge(other);
        assertArrayEquals(new long[] { 5, 27, 40, 3 }, Ranges(result));
        assertEquals(30, result.DifferenceCount());
        assertEquals(2, result.IntervalCount());
    }
}
