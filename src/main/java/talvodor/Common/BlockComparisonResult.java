/*
 * Records which ranges of sectors did not match when a block was compared, keeping the compared
 * block next to a list of unmatched blocks. Merge folds another result's list into this one,
 * joining each incoming block with any existing entry for which BlockOfSectors.Merge returns a
 * combined block. AddError wraps a single block into a result and merges it the same way. IsOK,
 * DifferenceCount and IntervalCount summarise the list.
 */
package talvodor.Common;

import dalmetix.BlockOfSectors;

import java.util.ArrayList;

public final class BlockComparisonResult
{
    /**
     * Locked on its own monitor in Merge and DifferenceCount; the constructor keeps the list it is
     * given, and getUnmatchedBlocks returns that same list.
     */
    private final ArrayList<BlockOfSectors> __UnmatchedBlocks;        
    private final BlockOfSectors __BlockCompared;   
    
    //**** Constructors **** BEGIN    
    
    public BlockComparisonResult(BlockOfSectors blockCompared, ArrayList<BlockOfSectors> unmatchedBlocks)
    {
        if (blockCompared == null)
            throw new IllegalArgumentException("blockCompared");
        if (unmatchedBlocks == null)
            throw new IllegalArgumentException("unmatchedBlocks");
        
        __BlockCompared = blockCompared;
        __UnmatchedBlocks = unmatchedBlocks;
    }
    

    /**
     * Result for a block with no mismatches; unlike the other constructor it does not reject a
     * null block.
     */
    public BlockComparisonResult(BlockOfSectors blockCompared)
    {
        __BlockCompared = blockCompared;
        __UnmatchedBlocks = new ArrayList<>();
    }
    
    //**** Constructors **** END
    
    
    public boolean IsOK()
    {
        return __UnmatchedBlocks.isEmpty();
    }
    
    
    // Merges the unmatched blocks of another result into this one
    public void Merge(BlockComparisonResult comparisonResult)
    {
        if (comparisonResult == null)
            throw new IllegalArgumentException("comparisonResult");
        
        // Locks only this result's list; the other result's list is read without its lock.
        synchronized (__UnmatchedBlocks)
        {
            // With nothing to join against, the other list is copied in unchanged.
            if (__UnmatchedBlocks.isEmpty())
            {    
                __UnmatchedBlocks.addAll(comparisonResult.__UnmatchedBlocks);
                return;
            }

            for (BlockOfSectors otherBlock : comparisonResult.__UnmatchedBlocks)
            {
                for (int i = 0; i < __UnmatchedBlocks.size(); i++)
                {
                    BlockOfSectors thisBlock = __UnmatchedBlocks.get(i);

                    // Merge returns null when the two blocks cannot be combined. Otherwise the
                    // combined block replaces thisBlock and the scan restarts, because the larger
                    // block may now join entries already passed. Example: with [A, B] and incoming
                    // X, if X joins B into XB, then XB is tested again from A.
                    BlockOfSectors mergedBlock = BlockOfSectors.Merge(thisBlock, otherBlock);
                    
                    if (mergedBlock != null)
                    {
                        __UnmatchedBlocks.remove(i);
                        otherBlock = mergedBlock;
                        // Restart the scan from the first block
                        i = -1;
                    }
                }

                // The incoming block, possibly grown by merges, is added once no remaining entry
                // joins it.
                __UnmatchedBlocks.add(otherBlock);
            }
        }
    }
    
    
    /**
     * Sum of LBCount over all unmatched blocks, kept as a long.
     */
    public long DifferenceCount()
    {
        long result = 0;
        synchronized (__UnmatchedBlocks)
        {
            for (BlockOfSectors block : __UnmatchedBlocks)
            {
                result += block.LBCount();
            }
        }

        return result;
    }
    
    public void AddError(BlockOfSectors block)
    {
        // Passes the block through Merge, so it can join existing errors instead of standing as a
        // separate interval.
        ArrayList<BlockOfSectors> list = new ArrayList<>();
        list.add(block);
        BlockComparisonResult result = new BlockComparisonResult(block, list);
        Merge(result);
    }
    
    public BlockOfSectors BlockCompared()
    {
        return __BlockCompared;
    }
    
 
    public int IntervalCount()
    {
        return __UnmatchedBlocks.size();
    }
    
    public BlockOfSectors[] UnmatchedBlocks()
    {
        return Helper.ConvertToArray(__UnmatchedBlocks, BlockOfSectors.class);
    }
    
    public ArrayList<BlockOfSectors> getUnmatchedBlocks()
    {
        return __UnmatchedBlocks;
    }
}
