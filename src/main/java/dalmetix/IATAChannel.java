/*
 * Operations of an ATA channel: whole commands (IdentifyDevice, ProcessATACommand), register
 * access through ReadB, ReadW, WriteB and WriteW, PIO sector transfer through ReadSectorDirect and
 * WriteSectorDirect, status reads and reset, several taking the master or slave location.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;

public interface IATAChannel
{
    ATAStatus GetStatusForMonitor(ATADeviceLocation location);

    ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout);

    ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, DataDirection direction,
                                        int rdyTimeout, int transferSize);

    byte ReadB(IDERegister reg);

    ATAResultWithData ReadSectorDirect();

    ATAStatus ReadStatus(ATADeviceLocation location);

    ATAStatus ReadStatusImmediate(ATADeviceLocation location);

    short ReadW(IDERegister reg, ATADeviceLocation location);

    void Reset(ATADeviceLocation location);

    void WriteB(IDERegister reg, byte value);

    int WriteSectorDirect(byte[] data);

    void WriteW(IDERegister reg, short value);
}
