/*
 * Checked exception for serial port failures, built empty, from a message or from a wrapped
 * exception.
 */
package talvodor.ComPort;

public class SerialPortException extends Exception 
{
    public SerialPortException()
    {
        super();
    }
    
    public SerialPortException(String msg)
    {
        super(msg);
    }

    public SerialPortException(Exception e)
    {
        super (e);
    }
}
