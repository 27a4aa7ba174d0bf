/*
 * Background thread that overwrites a range of sectors on an ATADisk in blocks of 1280 sectors,
 * using a fixed pattern, each sector's LBA number or random data. The pattern block is prepared
 * once in a PatternBuffer; only the LBA-number and random fills rewrite it for each block. Each
 * block's write result is kept so that another thread can collect it with TakeOutAllResults. The
 * loop ends early on Stop(), a power-off result or an abort. The disk stays in byte-buffer usage
 * mode for the whole run and leaves it in finally.
 */
package dalmetix;

import dalmetix.Enums.FillType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.Helper;
import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

class FillEraser extends Thread
{
    private static final int BYTES_PER_LB = 512;
    private static final int BLOCK_LB_COUNT = 1280; // DrivesMediator's fill or erase buffer: 655360 bytes

    private final ATADisk __Disk;
    private final long __StartLBA;
    private final long __EndLBA;
    private final FillType __FillType;
    private final String __Pattern;
    private final ArrayList<SCSIResultWithData> __Results;
    private volatile boolean __Stopped;

    FillEraser(ATADisk disk, Long startLBA, Long endLBA, FillType type, String pattern)
    {
        super("FillEraser");
        if (disk == null)
            throw new IllegalArgumentException("disk");
        if (startLBA == null)
            throw new IllegalArgumentException("startLBA");
        if (endLBA == null)
            throw new IllegalArgumentException("endLBA");
        if (type == null)
            throw new IllegalArgumentException("type");
        if (pattern == null)
            throw new IllegalArgumentException("pattern");
        if (type != FillType.Pattern && type != FillType.NIST && type != FillType.LBANumber && type != FillType.DoD3
            && type != FillType.DoD7)
            throw new UnsupportedOperationException(type.toString());

        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __FillType = type;
        // A NIST fill always writes the pattern "00", whatever pattern was passed.
        __Pattern = type == FillType.NIST ? "00" : pattern;
        __Results = new ArrayList<SCSIResultWithData>();
    }

    @Override
    public void run()
    {
        PatternBuffer buffer = new PatternBuffer(BLOCK_LB_COUNT * BYTES_PER_LB);
        ByteBuffer byteBuffer = buffer.Buffer().ByteBuffer();
        // An empty pattern with DoD3 or DoD7 means fresh random data for each block instead of a
        // fixed pattern.
        boolean isRandom = __Pattern.isEmpty() && (__FillType == FillType.DoD3 || __FillType == FillType.DoD7);
        if (__FillType != FillType.LBANumber && !isRandom)
            Helper.FillByteDataWithPattern(byteBuffer, __Pattern, BLOCK_LB_COUNT, BYTES_PER_LB);

        __Disk.SetByteBufferUsageMode();
        try
        {
            // The end LBA is inclusive; e.g. start 0 and end 2999 write 1280, 1280 and 440
            // sectors.
            for (long LBA = __StartLBA; LBA <= __EndLBA && !__Stopped; LBA += BLOCK_LB_COUNT)
            {
                int LBCount = (int)Math.min(BLOCK_LB_COUNT, __EndLBA - LBA + 1);
                if (__FillType == FillType.LBANumber)
                    FillWithLBANumber(byteBuffer, LBA, LBCount);
                else if (isRandom)
                    ATADisk.FillRandomly(byteBuffer, LBCount * BYTES_PER_LB);

                // The same buffer is written every time, and only its first LBCount sectors are
                // used, so a short last block takes just the start of it.
                SCSIResultWithData result = __Disk.WriteSectors(buffer.Buffer(), (byte)0, __Disk.Location(), LBA, LBCount,
                    (byte)0, BYTES_PER_LB);
                synchronized (__Results)
                {
                    // Locked because TakeOutAllResults runs on another thread.
                    __Results.add(result);
                }
                SCSIResult scsiResult = result.SCSIResult();
                // Any other error is recorded, and the fill goes on with the next block.
                if (scsiResult == SCSIResult.sourcePowerOff || scsiResult == SCSIResult.targetPowerOff
                    || scsiResult == SCSIResult.scsiAborted)
                    break;
            }
        }
        catch (Exception ex)
        {
            TalvodorLogger.WriteError(ex);
            synchronized (__Results)
            {
                // The exception is stored as a result too, so the collector learns why the fill
                // ended.
                __Results.add(new SCSIResultWithData(ex));
            }
        }
        finally
        {
            __Disk.ClearByteBufferUsageMode();
        }
    }

    // Each sector: the LBA in decimal ASCII, then zeros (as DrivesMediator.FillByteBufferWithLBANumber)
    private static void FillWithLBANumber(ByteBuffer byteBuffer, long LBA, int LBCount)
    {
        // Reused for every sector. Since LBAs only grow within a call, each number covers the
        // previous one's digits and the rest stays zero; e.g. LBA 1000 gives '1','0','0','0'
        // followed by 508 zeros.
        byte[] sector = new byte[BYTES_PER_LB];
        for (int i = 0; i < LBCount; i++)
        {
            byte[] digits = Long.toString(LBA + i).getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(digits, 0, sector, 0, digits.length);
            // The position is set absolutely for each sector, so any earlier buffer position does
            // not matter.
            byteBuffer.position(i * BYTES_PER_LB);
            byteBuffer.put(sector);
        }
    }

    // Stops after the block being written
    void Stop()
    {
        __Stopped = true;
        try
        {
            // Waits at most DEFAULT_TIMEOUT ms for the block being written, and returns even if
            // the thread is still running.
            join(ATADisk.DEFAULT_TIMEOUT);
        }
        catch (InterruptedException ex)
        {
            TalvodorLogger.WriteError(ex);
        }
    }

    SCSIResultWithData[] TakeOutAllResults()
    {
        synchronized (__Results)
        {
            // The list is emptied, so each result is handed over once and the next call returns
            // only newer ones.
            SCSIResultWithData[] result = __Results.toArray(new SCSIResultWithData[0]);
            __Results.clear();
            return result;
        }
    }
}
