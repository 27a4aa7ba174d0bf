package dalmetix;

// The results written since the last flush of disk-to-disk copy mode, and whether writing goes on.
public class SCSIWritingResultSet
{
    protected SCSIResultWithData[] __Results;
    protected boolean __IsWritingNow;

    public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow)
    {
        if (results == null)
            throw new IllegalArgumentException("results");

        __Results = results;
        __IsWritingNow = isWritingNow;
    }
}
