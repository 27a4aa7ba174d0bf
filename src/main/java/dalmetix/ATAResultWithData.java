/*
 * Result of an ATA command: the outcome, an integer whose meaning depends on the caller
 * (ReadVerify puts the elapsed microseconds there), an optional long, data bytes and the status
 * registers.
 */
package dalmetix;

import dalmetix.Enums.ATAResult;

public class ATAResultWithData
{
    protected ATAResult __AtaResult;
    protected int __IntegerResult;
    protected long __LongResult;
    protected byte[] __ByteData;
    protected ATAStatus __Status;

    public ATAResultWithData(ATAResult result, int integerResult)
    {
        // The data default to an empty array, so ByteData() never returns null.
        this(result, integerResult, new byte[0]);
    }

    public ATAResultWithData(ATAResult result, int integerResult, byte[] byteData)
    {
        if (result == null)
            throw new IllegalArgumentException("result");
        if (byteData == null)
            throw new IllegalArgumentException("byteData");

        __AtaResult = result;
        __IntegerResult = integerResult;
        __ByteData = byteData;
        // Starts with zero status and error bytes, so error is false until SetStatus replaces it.
        __Status = new ATAStatus((byte)0, (byte)0);
    }

    public ATAResult AtaResult()
    {
        return __AtaResult;
    }

    public int IntegerResult()
    {
        return __IntegerResult;
    }

    public void SetLongResult(long value)
    {
        __LongResult = value;
    }

    public byte[] ByteData()
    {
        return __ByteData;
    }

    // the status and error registers after the command
    public ATAStatus Status()
    {
        return __Status;
    }

    public void SetStatus(ATAStatus status)
    {
        if (status == null)
            throw new IllegalArgumentException("status");

        __Status = status;
    }
}
