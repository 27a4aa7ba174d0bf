package dalmetix.GPIO;

// A failure of the GPIO board.
public class GPIOException extends Exception
{
    private static final long serialVersionUID = 1L;
}
