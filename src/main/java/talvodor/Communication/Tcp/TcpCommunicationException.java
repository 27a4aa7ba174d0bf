/*
 * Signals TCP communication failures and adds nothing to CommunicationException.
 */
package talvodor.Communication.Tcp;

import talvodor.Communication.CommunicationException;

public class TcpCommunicationException extends CommunicationException
{

    public TcpCommunicationException()
    {
        super();
    }

    public TcpCommunicationException(String message)
    {
        super(message);
    }
}
