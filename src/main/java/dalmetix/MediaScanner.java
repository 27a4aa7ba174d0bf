/*
 * Runs a read-verify scan over an ATA disk's LBA range on its own thread. Each verify result is
 * queued in a hashtable under its start LBA for a consumer to drain. run picks ScanFast for the
 * Fast type and ScanLinearOrBackward otherwise. Both scans verify in chunks of at most BLOCK_SIZE
 * sectors, reset the channel after a ready timeout, and stop if the disk stays unready. The
 * consumer must call TakeOutResult or TakeOutAllResults regularly: each call refreshes the
 * take-out time, and a scan that sees no take-out for 40 seconds stops itself.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.util.ArrayList;
import java.util.Hashtable;

public class MediaScanner extends Thread
{

    /**
     * Largest number of sectors per read-verify command; SetVerifiedBlockChange caps every step at
     * this size.
     */
    private static final int                              BLOCK_SIZE                       = 2048;

    /**
     * In Fast mode the disk's sector count divided by this gives the jump between sampled regions;
     * a 4,000,000-sector disk jumps 2000 sectors.
     */
    private static final long                             SKIP_SECTORS_DIVIDER             = 2000;

    /**
     * In milliseconds. It is both the WaitRDY timeout after a ready timeout and the longest
     * allowed gap between take-outs before the scan stops.
     */
    private final static int                              MEDIA_SCAN_TAKEOUT_TIMEOUT       = 40000;
    /**
     * Queue cap. PutResultToCache waits while this many results are pending, and TakeOutAllResults
     * returns at most this many per call.
     */
    private static final int                              MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT = 1000;
    private final long                                    __StartLBA;
    private final long                                    __EndLBA;
    private final int                                     __Timeout;
    private final MediaScanType                           __Type;
    private final ATADisk                                 __Disk;
    /**
     * Set by Stop, which the scan itself calls on a hang-up or a take-out timeout. The scan loops
     * check it around each device call, and PutResultToCache gives up waiting once it is set.
     */
    private boolean                                       __Stopped;
    private final Hashtable<Long, ATAResultWithData>      __LBAToVerifyResultMap;

    /**
     * System.nanoTime of the latest take-out, or of the scan start; it is compared in milliseconds
     * against MEDIA_SCAN_TAKEOUT_TIMEOUT.
     */
    private long                                          __LastTakeOutTime;

    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type, int timeout)
    {
        super("MediaScanner");

        if (endLBA < startLBA)
        {
            throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
        }

        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }

        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Timeout = timeout;
        __Type = type;
        __Stopped = false;
        __LBAToVerifyResultMap = new Hashtable<Long, ATAResultWithData>();
    }

    /**
     * Polls every millisecond while the queue is full and drops the result if Stop is called
     * meanwhile. An LBA already queued has its entry overwritten.
     */
    private void PutResultToCache(long currentLBA, ATAResultWithData ataResult)
    {
        while (__LBAToVerifyResultMap.size() >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
        {
            if (__Stopped)
            {
                return;
            }

            Helper.ThreadSleep(1);
        }

        synchronized (__LBAToVerifyResultMap)
        {
            __LBAToVerifyResultMap.put(currentLBA, ataResult);
        }
    }

    /**
     * Forward types end once currentLBA passes endLBA, Backward once it drops below startLBA. Any
     * other type throws.
     */
    private boolean IsEndReached(long currentLBA)
    {
        boolean endReached;

        if ((__Type == MediaScanType.Linear) || (__Type == MediaScanType.Fast))
        {
            endReached = (currentLBA > __EndLBA);
        }
        else if (__Type == MediaScanType.Backward)
        {
            endReached = (currentLBA < __StartLBA);
        }
        else
        {
            throw new UnsupportedOperationException("MediaScanType: " + __Type);
        }

        return endReached;
    }

    /**
     * Returns the signed step toward lastLBA: the remaining distance capped at BLOCK_SIZE, negated
     * for Backward. Forward from 1000 to 2500 gives 1500, and from 0 to 10000 gives 2048; Backward
     * from 10000 to 0 gives -2048. Zero means currentLBA has reached lastLBA.
     */
    private long SetVerifiedBlockChange(long currentLBA, long lastLBA)
    {
        long lbaDifference;

        if (__Type.equals(MediaScanType.Backward))
        {
            lbaDifference = (currentLBA - lastLBA);
        }
        else
        {
            lbaDifference = (lastLBA - currentLBA);
        }

        long size = (lbaDifference < BLOCK_SIZE) ? lbaDifference : BLOCK_SIZE;
        return (__Type.equals(MediaScanType.Backward)) ? -size : size;
    }

    /**
     * ataOk maps to scsiOk, ataERR to scsiError and every other ATA result to scsiTimeout. The ATA
     * integer result is carried over as the long result.
     */
    private SCSIResultWithData ConvertATAResultToSCSIResult(ATAResultWithData ataResult)
    {
        SCSIResultWithData scsiResult;

        switch (ataResult.AtaResult())
        {
            case ataOk:
                scsiResult = new SCSIResultWithData(SCSIResult.scsiOk, 0);
                break;
            case ataERR:
                scsiResult = new SCSIResultWithData(SCSIResult.scsiError, 0);
                break;
            default:
                scsiResult = new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
                break;
        }

        scsiResult.SetLongResult(ataResult.IntegerResult());
        return scsiResult;
    }

    private void ScanLinearOrBackward(ATADeviceLocation location)
    {
        long currentLBA = (__Type.equals(MediaScanType.Backward)) ? __EndLBA : __StartLBA;
        long lastLBA = (__Type.equals(MediaScanType.Backward)) ? __StartLBA : __EndLBA;
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
        if (__Type.equals(MediaScanType.Backward))
        {
            currentLBA += verifyChange;

            // A full downward chunk from endLBA lands one below where that chunk must start, so
            // one is added: with endLBA 10000 the first verify covers 7953 through 10000. When the
            // first step is shorter than a chunk, the one-sector widening at verify time reaches
            // endLBA instead.
            if ((currentLBA > BLOCK_SIZE - 1) && (Math.abs(verifyChange) == BLOCK_SIZE))
            {
                currentLBA++;
            }
        }

        __LastTakeOutTime = System.nanoTime();
        boolean isDiskHangUp = false;

        int time;
        try
        {
            do
            {
                if (IsEndReached(currentLBA))
                {
                    return;
                }

                if (__Stopped)
                {
                    return;
                }

                long verifySize = Math.abs(verifyChange);
                // A step shorter than BLOCK_SIZE marks a last chunk that ends at the limit, so one
                // sector is added to include it: forward from 8192 with endLBA 10000 the step is
                // 1808, and 1809 sectors (8192 through 10000) are verified. A backward scan
                // landing on LBA 0 gets no extra sector, because 0 through size-1 already meets
                // the chunk above. The exception is an endLBA below BLOCK_SIZE, where 0 through
                // endLBA is the whole range.
                if ((verifySize < BLOCK_SIZE) && (currentLBA != 0 || __EndLBA < BLOCK_SIZE))
                {
                    verifySize++;
                }

                __Disk.ReadStatusImmediate();
                if (__Stopped)
                {
                    return;
                }

                ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, __Timeout);
                // The result is queued before the timeout handling, so the consumer also sees
                // failed verifies.
                PutResultToCache(currentLBA, res);

                // After a ready timeout the channel is reset and the disk gets up to 40 seconds to
                // become ready. If it does not, Stop discards pending results and the finally
                // block queues an ataHangUp marker in their place.
                if (res.AtaResult() == ATAResult.ataRDYTimeout)
                {
                    __Disk.Channel().Reset(__Disk.Location());

                    ATAResult waitResult = __Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT);
                    if (waitResult != ATAResult.ataOk)
                    {
                        isDiskHangUp = true;
                        this.Stop();

                        return;
                    }
                }

                if (__Stopped)
                {
                    return;
                }

                // Linear advances before the step is recomputed and Backward after, because a
                // backward step is measured from the chunk's lower end. A zero step means the last
                // sector was just verified; moving one more past the limit makes IsEndReached true
                // on the next pass.
                if (__Type == MediaScanType.Linear)
                {
                    currentLBA += verifyChange;
                    if (verifyChange == 0)
                    {
                        currentLBA += 1;
                    }
                }

                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                if (__Type == MediaScanType.Backward)
                {
                    currentLBA += verifyChange;
                    if (verifyChange == 0)
                    {
                        currentLBA -= 1;
                    }
                }

                long currentTakeOutTime = System.nanoTime();
                time = (int)(((currentTakeOutTime - __LastTakeOutTime) / 1000000));
            }
            while (time < MEDIA_SCAN_TAKEOUT_TIMEOUT);

            // Nobody has taken out results for too long
            this.Stop();
        }
        finally
        {
            // Runs on every exit, including Stop and exceptions. It queues ataHangUp at the
            // current LBA when the disk stayed unready, and an ataOk completion marker at the
            // current LBA otherwise.
            if (isDiskHangUp)
            {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            }
            else
            {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }
    }

    /**
     * Samples the range instead of reading all of it. Each pass verifies up to two chunks, jumps
     * skipChange sectors ahead, then verifies up to three more chunks. Chunks are not widened by
     * one here. The loop also ends when a jump passes endLBA or leaves a zero step.
     */
    private void ScanFast(ATADeviceLocation location)
    {
        long currentLBA = __StartLBA;
        long lastLBA = __EndLBA;
        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

        __LastTakeOutTime = System.nanoTime();

        long skipChange = 0;
        if (__Type.equals(MediaScanType.Fast))
        {
            skipChange = __Disk.SectorCount() / SKIP_SECTORS_DIVIDER;
        }

        boolean isDiskHangUp = false;

        try
        {
            while (!IsEndReached(currentLBA))
            {
                if (__Stopped)
                {
                    return;
                }

                for (int i = 0; i < 2; i++)
                {
                    long verifySize = Math.abs(verifyChange);

                    __Disk.ReadStatusImmediate();
                    if (__Stopped)
                    {
                        return;
                    }

                    ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, __Timeout);
                    PutResultToCache(currentLBA, res);

                    if (res.AtaResult() == ATAResult.ataRDYTimeout)
                    {
                        __Disk.Channel().Reset(__Disk.Location());

                        ATAResult waitResult = __Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT);
                        if (waitResult != ATAResult.ataOk)
                        {
                            isDiskHangUp = true;
                            this.Stop();

                            return;
                        }
                    }

                    if (__Stopped)
                    {
                        return;
                    }

                    currentLBA = currentLBA + verifyChange;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                    if (verifyChange == 0)
                    {
                        break;
                    }
                }

                currentLBA = currentLBA + skipChange;

                if (currentLBA > lastLBA)
                {
                    break;
                }

                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                if (verifyChange == 0)
                {
                    break;
                }

                for (int i = 0; i < 3; i++)
                {
                    long verifySize = Math.abs(verifyChange);

                    __Disk.ReadStatusImmediate();
                    if (__Stopped)
                    {
                        return;
                    }

                    ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize, __Timeout);
                    PutResultToCache(currentLBA, res);

                    if (res.AtaResult() == ATAResult.ataRDYTimeout)
                    {
                        __Disk.Channel().Reset(__Disk.Location());

                        ATAResult waitResult = __Disk.WaitRDY(MEDIA_SCAN_TAKEOUT_TIMEOUT);
                        if (waitResult != ATAResult.ataOk)
                        {
                            isDiskHangUp = true;
                            this.Stop();

                            return;
                        }
                    }

                    if (__Stopped)
                    {
                        return;
                    }

                    currentLBA = currentLBA + verifyChange;
                    verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

                    if (verifyChange == 0)
                    {
                        break;
                    }
                }

                long currentTakeOutTime = System.nanoTime();
                int time = (int)(((currentTakeOutTime - __LastTakeOutTime) / 1000000));

                // Unlike the linear scan, the take-out gap is checked once per pass, after both
                // verify groups.
                if (time >= MEDIA_SCAN_TAKEOUT_TIMEOUT)
                {
                    this.Stop();
                    return;
                }
            }
        }
        finally
        {
            if (isDiskHangUp)
            {
                PutResultToCache(currentLBA, new ATAResultWithData(ATAResult.ataHangUp, 0));
            }
            else
            {
                // A normal end is queued at endLBA + 1, one past the range, rather than at the
                // current LBA.
                PutResultToCache(__EndLBA + 1, new ATAResultWithData(ATAResult.ataOk, 0));
            }
        }
    }

    /**
     * Exceptions from either scan are logged and end the thread; the scan's finally block has
     * already queued its marker by then.
     */
    @Override
    public void run()
    {
        try
        {
            ATADeviceLocation location = __Disk.Location();
            if (__Type.equals(MediaScanType.Fast))
            {
                ScanFast(location);
            }
            else
            {
                ScanLinearOrBackward(location);
            }
        }
        catch (Exception e)
        {
            TalvodorLogger.WriteError(e);
        }
    }

    /**
     * Sets the stop flag and discards every pending result. The scan thread sees the flag at its
     * next check.
     */
    public void Stop()
    {
        __Stopped = true;
        __LBAToVerifyResultMap.clear();
    }

    /**
     * Removes and returns the result whose verify began at exactly this LBA, or null if none is
     * queued. Each call also refreshes the take-out time that keeps the scan alive.
     */
    public ATAResultWithData TakeOutResult(long LBA)
    {
        __LastTakeOutTime = System.nanoTime();
        ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);

        if (result != null)
        {
            __LBAToVerifyResultMap.remove(LBA);
        }

        return result;
    }

    /**
     * Drains up to MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT results in hashtable key order, which is
     * not LBA order. Each result is stamped with its LBA as the long result, so callers can still
     * place it once the key is removed.
     */
    public ATAResultWithData[] TakeOutAllResults()
    {
        __LastTakeOutTime = System.nanoTime();
        int currentResultCount = 0;

        ArrayList<ATAResultWithData> result;
        // Holding the table's lock keeps PutResultToCache from inserting while keys are read and
        // removed.
        synchronized (__LBAToVerifyResultMap)
        {
            Object[] LBAs = __LBAToVerifyResultMap.keySet().toArray();
            result = new ArrayList<ATAResultWithData>(LBAs.length);

            for (int i = 0; i < LBAs.length; i++)
            {
                Long LBA = (Long)LBAs[i];

                ATAResultWithData ataRes = __LBAToVerifyResultMap.get(LBA);
                ataRes.SetLongResult(LBA);

                result.add(ataRes);

                ++currentResultCount;
                __LBAToVerifyResultMap.remove(LBA);

                if (currentResultCount >= MEDIA_SCAN_TAKEOUT_MAX_RESULT_COUNT)
                {
                    break;
                }
            }
        }
        return Helper.ConvertToArray(result, ATAResultWithData.class);
    }
}
