/*
 * Checked exception that carries only a message string.
 */
package talvodor.Common;

public class TalvodorTimeoutException extends Exception 
{
    public TalvodorTimeoutException(String message)
    {
        super(message);
    }
}
