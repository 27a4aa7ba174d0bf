package dalmetix.IDEBridge;

/**
 * The USB IDE bridge did not answer as a mass-storage bulk-only device should.
 */
public class MSCBOTDeviceException extends Exception {

    private static final long serialVersionUID = 1L;

    public MSCBOTDeviceException(String message) {
        super(message);
    }
}
