/*
 * Turns a sector-by-sector comparison of two buffers into a list of runs of differing sectors,
 * each given as a starting LBA and a count. For block LBA 100 with 5 sectors, where sectors 1, 2
 * and 4 differ, the result holds (101, 2) and (104, 1).
 */
package talvodor.Common;

import dalmetix.ATADisk;
import dalmetix.BlockOfSectors;
import dalmetix.CopyBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

// Compares the direct buffers of two CopyBuffers sector by sector (512 bytes), like ByteArrayComparer.
public class CopyBufferComparer extends BlockComparer
{
    protected static final int SECTOR_SIZE = 512;

    public BlockComparisonResult Compare(CopyBuffer source, CopyBuffer target, BlockOfSectors block)
    {
        if (source == null)
            throw new IllegalArgumentException("source");
        if (target == null)
            throw new IllegalArgumentException("target");
        if (block == null)
            throw new IllegalArgumentException("block");

        ByteBuffer first = source.ByteBuffer();
        ByteBuffer second = target.ByteBuffer();

        ArrayList<BlockOfSectors> unmatchedBlocks = new ArrayList<>();
        // -1 means no run of differing sectors is open.
        long firstWrongLBA = -1;

        for (int sector = 0; sector < block.LBCount(); sector++)
        {
            long LBA = block.LBA() + sector;
            // sector * SECTOR_SIZE is the byte offset of this sector in both buffers, so each
            // buffer's data starts with the block's first sector.
            boolean areEqualSectors = ATADisk.CompareByteBuffers(first, second, sector * SECTOR_SIZE, SECTOR_SIZE);

            // An equal sector closes the open run. In the example, sector 3 (LBA 103) closes the
            // run that began at 101, giving a count of 2.
            if (areEqualSectors && firstWrongLBA >= 0)
            {
                unmatchedBlocks.add(new BlockOfSectors(firstWrongLBA, (int)(LBA - firstWrongLBA)));
                firstWrongLBA = -1;
            }
            else if (!areEqualSectors && firstWrongLBA < 0)
            {
                firstWrongLBA = LBA;
            }
        }

        // A run that reaches the block's end is closed here: 100 + 5 - 104 gives the count of 1
        // for LBA 104.
        if (firstWrongLBA >= 0)
            unmatchedBlocks.add(new BlockOfSectors(firstWrongLBA, (int)(block.LBA() + block.LBCount() - firstWrongLBA)));

        // An empty list means every sector matched, so the result is built from the block alone.
        return unmatchedBlocks.isEmpty() ? new BlockComparisonResult(block) : new BlockComparisonResult(block, unmatchedBlocks);
    }
}
