/*
 * Holds a non-null array of SCSI results and a flag for writing now, both in protected fields.
 */
package dalmetix;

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
