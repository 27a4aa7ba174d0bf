/*
 * Checked exception for communication errors, e.g. a duplicated class mapping name.
 */
package talvodor.Communication;

public class CommunicationException extends Exception {

    public CommunicationException() {
        super();
    }

    public CommunicationException(String msg) {
        super(msg);
    }
}
