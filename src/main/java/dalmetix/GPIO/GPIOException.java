/*
 * A checked exception with no members beyond its serial version.
 */
package dalmetix.GPIO;

public class GPIOException extends Exception {
    private static final long serialVersionUID = 1L;
}
