/*
 * Declares a checked exception that carries only a message text.
 */
package talvodor.Common;

public class CopyBufferAllocationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CopyBufferAllocationException(String message)
    {
        super(message);
    }
}
