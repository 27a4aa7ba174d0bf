/*
 * Declares the SCSI-level operations on an ATA device: inquiry, capacity query, sector writes and
 * sector reads. Each is addressed by a device location and can fail with ATADeviceException.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.IOMode;

public interface ISCSI
{
    byte[] Inquiry(byte LUN, ATADeviceLocation deviceLocation, byte pageCode, short allocationLength, byte control)
    throws ATADeviceException;

    SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation deviceLocation, byte PMI, long LBA)
    throws ATADeviceException;
    
    SCSIResultWithData WriteSectors(byte[] buffer, ATADeviceLocation deviceLocation, long lbaBeg, int lbCount, int	bytesPerLB)
    throws ATADeviceException;
    
    /**
     * Unlike the other calls, a read hands back its data in a CopyBuffer, and the caller picks the
     * IO mode and a timeout in seconds.
     */
    CopyBuffer ReadSectors(ATADeviceLocation deviceLocation, long lbaBeg, int lbCount, int lbLen, IOMode ioMode, int timeOutSec)
    throws ATADeviceException;
}
