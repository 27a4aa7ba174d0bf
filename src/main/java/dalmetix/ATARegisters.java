/*
 * One byte for each ATA task-file register of a command.
 */
package dalmetix;

public class ATARegisters
{
    protected byte __Features;
    protected byte __SectorCount;
    protected byte __LBALow;
    protected byte __LBAMid;
    protected byte __LBAHigh;
    protected byte __Device;
    protected byte __Command;
}
