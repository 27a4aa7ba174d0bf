/*
 * Checked exception with a message; ConfigureBridge throws it when TEST UNIT READY fails.
 */
package dalmetix.IDEBridge;

public class MSCBOTDeviceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MSCBOTDeviceException(String message) {
        super(message);
    }
}
