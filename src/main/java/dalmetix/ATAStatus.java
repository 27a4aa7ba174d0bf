/*
 * Snapshot of the status and error registers, with the ERR bit decoded once at construction; e.g.
 * status 0x51 sets error.
 */
package dalmetix;

public class ATAStatus
{
    protected byte __StatusByte;
    protected byte __ErrorByte;
    // ERR, bit 0 of the status register
    public boolean error;

    public ATAStatus(byte statusByte, byte errorByte)
    {
        __StatusByte = statusByte;
        __ErrorByte = errorByte;
        error = (statusByte & 0x01) != 0;
    }

    public byte StatusByte()
    {
        return __StatusByte;
    }

    public byte ErrorByte()
    {
        return __ErrorByte;
    }
}
