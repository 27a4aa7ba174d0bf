/*
 * Checked exception raised by device operations, carrying another exception as its cause.
 */
package dalmetix;

public class ATADeviceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ATADeviceException(Exception cause)
    {
        super(cause);
    }
}
