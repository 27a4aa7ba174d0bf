/*
 * Compares two byte buffers sector by sector over one block and reports each run of consecutive
 * differing sectors as an unmatched block, with LBAs offset by the block's starting LBA.
 */
package talvodor.Common;

import dalmetix.BlockOfSectors;

import java.util.ArrayList;

public class ByteArrayComparer extends BlockComparer
{    
    public BlockComparisonResult Compare(byte[] arrayA, byte[] arrayB, BlockOfSectors block)
    {
        if (arrayA == null)
            throw new IllegalArgumentException("arrayA");
        if (arrayB == null)
            throw new IllegalArgumentException("arrayB");
        
        ArrayList<BlockOfSectors> unmatchedBlocks = new ArrayList<>();
        
        int sectorSize = 512;
        // Bytes to scan, with sectors fixed at 512 bytes, so both arrays must hold at least this
        // many; e.g. LBCount 8 gives 4096.
        long lastIndex = block.LBCount() * sectorSize;
        // -1 means no mismatch run is open; otherwise it holds the LBA where the current run
        // began.
        long firstWrongLBA = -1;

        for (int offset = 0; offset < lastIndex; offset += sectorSize)
        {
            boolean areEqualSectors = true;
            for (int i = offset; i < offset + sectorSize; i++)
            {
                if (arrayA[i] != arrayB[i])
                {
                    areEqualSectors = false;
                    break;
                }
            }
            if (areEqualSectors)
            {
                // A matching sector closes the open run, whose length reaches up to this sector.
                // Example: with block LBA 100, sectors 2 and 3 differ and sector 4 matches, so the
                // run starts at 102 and gives block (102, 2).
                if (firstWrongLBA >= 0)
                {
                    long lastLBA = block.LBA() + offset / sectorSize;
                    unmatchedBlocks.add(new BlockOfSectors(firstWrongLBA, (int)(lastLBA - firstWrongLBA)));
                    firstWrongLBA = -1;
                }
            }
            else // sectors are not equal
            {
                if (firstWrongLBA < 0)
                    firstWrongLBA = block.LBA() + offset / sectorSize;
            }
        }
        
        // If at the end of scan firstWrongLBA >= 0, then block is last (it was not added to list at the end of loop) 
        if (firstWrongLBA >= 0)
        {
            unmatchedBlocks.add(new BlockOfSectors(firstWrongLBA, (int)(block.LBA() + block.LBCount() - firstWrongLBA)));
        }
        
        // A result without unmatched blocks comes from the one-argument constructor, so its IsOK
        // is true.
        return unmatchedBlocks.size() > 0 ? new BlockComparisonResult(block, unmatchedBlocks) : new BlockComparisonResult(block);
    }
}
