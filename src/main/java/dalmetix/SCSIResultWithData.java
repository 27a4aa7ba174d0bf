/*
 * Carries the outcome of a SCSI-level command: a result code, a byte count, optional long and
 * integer results, the ATA status and error register bytes, returned data and any exception.
 * Constructors chain through the private one, so byte data starts as an empty array. Constructors
 * taking a code reject a null code, while the integer-only constructor leaves the code null.
 */
package dalmetix;

import dalmetix.Enums.SCSIResult;

public class SCSIResultWithData
{

    protected SCSIResult  __SCSIResult;
    protected long        __LongResult;
    protected int         __IntegerResult;
    protected int         __BytesProcessed;
    protected byte        __StatusRegister;
    protected byte        __ErrorRegister;
    /**
     * Starts as an empty array instead of null. Only the byte-data constructors replace it, and
     * they reject null.
     */
    protected byte[]      __ByteData         = new byte[0];
    protected Exception   __Exception;

    private SCSIResultWithData()
    {

    }

    /**
     * Marks the result as scsiError with no bytes processed and keeps the exception for the
     * caller.
     */
    public SCSIResultWithData(Exception exception)
    {
        this();

        if (exception == null)
        {
            throw new IllegalArgumentException("exception");
        }

        this.__Exception = exception;
        this.__SCSIResult = SCSIResult.scsiError;
        this.__BytesProcessed = 0;
    }

    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed)
    {
        this();

        if (scsiResult == null)
        {
            throw new IllegalArgumentException("scsiResult");
        }

        this.__SCSIResult = scsiResult;
        this.__BytesProcessed = bytesProcessed;
    }

    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData, int bytesProcessed)
    {
        this(scsiResult, bytesProcessed);

        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }

        this.__ByteData = byteData;
    }

    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData, int bytesProcessed, long longResult)
    {
        this(scsiResult, byteData, bytesProcessed);
        this.__LongResult = longResult;
    }

    public SCSIResultWithData(int integerResult, int bytesProcessed)
    {
        this();
        this.__IntegerResult = integerResult;
        this.__BytesProcessed = bytesProcessed;
    }

    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed, long longResult, int integerResult)
    {
        this(scsiResult, bytesProcessed);
        this.__LongResult = longResult;
        this.__IntegerResult = integerResult;
    }

    /**
     * Package-private, so from outside the package the integer result can be set only through the
     * constructors.
     */
    void SetIntegerSubresult(int value)
    {
        this.__IntegerResult = value;
    }

    public final int BytesProcessed()
    {
        return this.__BytesProcessed;
    }

    public final long LongResult()
    {
        return this.__LongResult;
    }

    public final int IntegerSubresult()
    {
        return this.__IntegerResult;
    }

    public final byte[] ByteData()
    {
        return this.__ByteData;
    }

    public final SCSIResult SCSIResult()
    {
        return this.__SCSIResult;
    }

    public final Exception Exception()
    {
        return this.__Exception;
    }

    public final void SetLongResult(long longResult)
    {
        this.__LongResult = longResult;
    }

    public byte StatusRegister()
    {
        return this.__StatusRegister;
    }

    public byte ErrorRegister()
    {
        return this.__ErrorRegister;
    }

    /**
     * Copies both register bytes out of the status; the status object itself is not kept.
     */
    public final void SetStatus(ATAStatus status)
    {
        if (status == null)
        {
            throw new IllegalArgumentException("status");
        }

        this.__StatusRegister = status.StatusByte();
        this.__ErrorRegister = status.ErrorByte();
    }

    @Override
    public String toString()
    {
        return this.__SCSIResult.name();
    }

    /**
     * Copies the code, byte count, long result and both registers, but gives an empty data array
     * and leaves the integer result and the exception unset.
     */
    public SCSIResultWithData CloneWithoutData()
    {
        SCSIResultWithData result = new SCSIResultWithData(this.__SCSIResult, new byte[0], this.__BytesProcessed, this.__LongResult);
        result.SetStatus(new ATAStatus(this.__StatusRegister, this.__ErrorRegister));

        return result;
    }
}
