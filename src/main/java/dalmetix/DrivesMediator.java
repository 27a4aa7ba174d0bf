package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATADiskMode;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.IDEBridge.IDEBridgeChannel;
import dalmetix.IDEBridge.IDEBridgeDisk;
import dalmetix.System.DeviceRecognizer;
import dalmetix.System.IRecognizer;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.BlockComparisonResult;
import talvodor.Common.CopyBufferComparer;
import talvodor.Common.CopyBufferWithoutResultComparer;
import talvodor.Common.Helper;
import talvodor.Common.IVarLogMessagesParser;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.IBlockReceivedListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Routes ATA and SCSI requests to the current device or its channel. In disk-to-disk copy mode it
 * passes each block read from the source on to the target, the master of channel 1 on the SATA
 * controller. It also keeps one shared fill-or-erase buffer and, per device, the LBA where the
 * last LBA-number fill ended.
 */
public class DrivesMediator implements IATAChannel, IVarLogMessagesParser
{
    /**
     * 655360 bytes hold 1280 blocks of 512 bytes. Pattern fills cover the whole capacity, capacity
     * / bytesPerLB blocks.
     */
    private static final int FILL_OR_ERASE_BUFFER_SIZE = 655360;

    protected DeviceRecognizer __DeviceRecognizer;
    protected ATAController[] __Controllers;
    protected ATAController __SATAController;
    protected ATADevice __CurrentDevice;
    protected CopyBufferComparer __BlockComparer;
    protected CopyBufferWithoutResultComparer __BlockComparerWithoutResult;
    protected BinaryDataFormatter __Formatter;
    private PatternBuffer __FillOrEraseBuffer;
    /**
     * Maps each device to the LBA right after its last LBA-number fill. It decides whether a new
     * fill continues the same run.
     */
    private Hashtable<ATADevice, Long> __DiskToLastErasedLBA;
	  /**
	   * Set through CalculateChecksumAfterNextReadError and cleared after the next block forwarded
	   * in copy mode.
	   */
	  private boolean __CalculateChecksumAfterNextReadError;
	  
    public DrivesMediator()
    {
        __DeviceRecognizer = new DeviceRecognizer();
        __Controllers = __DeviceRecognizer.Find();
        __CurrentDevice = null;

        // The current device is chosen before the SATA check, so it may sit on another controller.
        SetFirstDeviceAsCurrent();
        __SATAController = GetSATAController();
        if (__SATAController == null)
        {
            TalvodorLogger.WriteCritical("SATA Controller is not found.");
            throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");
        }

        // TargetDisk reads channel index 1, so at least two channels are required.
        if (__SATAController.Channels().size() <= 1)
        {
            TalvodorLogger.WriteCritical("SATA Controller has no channels.");
            throw new UnsupportedOperationException("DrivesMediator(): __SATAController.Channels().size() < 1");
        }

        __BlockComparer = new CopyBufferComparer();
		    __BlockComparerWithoutResult = new CopyBufferWithoutResultComparer();
        __FillOrEraseBuffer = new PatternBuffer(FILL_OR_ERASE_BUFFER_SIZE);
        __Formatter = new BinaryDataFormatter();
        __DiskToLastErasedLBA = new Hashtable<ATADevice, Long>();
		    ClearCalculateChecksumFlag();
    }

    protected DrivesMediator(IRecognizer recognizer)
    {
        if (recognizer == null)
            throw new IllegalArgumentException("recognizer");

        // Only the recognizer and controller list are set here; every other field keeps its
        // default.
        __DeviceRecognizer = new DeviceRecognizer(recognizer);
        __Controllers = __DeviceRecognizer.Find();
    }

	  private void ClearCalculateChecksumFlag()
    {
		    __CalculateChecksumAfterNextReadError = false;
    }
   
    private ATADisk CreateDetectedDisk(ATAChannel channel, ATADeviceLocation location,
                                       ATADevice oldDevice, ATAIdentifyStatusWithData result)
    {
        ATADisk res;

        if (channel instanceof IDEBridgeChannel)
        {
            // The new disk keeps the OS device id of the device it replaces. Only IDE bridge and
            // HDD channels can hold a detected disk.
            res = new IDEBridgeDisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
        }
        else if (channel instanceof HDDChannel)
        {
            res = new ATADisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
        }
        else
            throw new UnsupportedOperationException("CreateDetectedDisk is not supported for channel - " + channel.toString());

        return res;
    }

    /// <summary>
    /// Assumes that current device is disk
    /// </summary>
    private ATADisk SourceDisk()
    {
        // A current device that is not an ATADisk throws ClassCastException, and null is returned
        // as null.
        return (ATADisk)__CurrentDevice;
    }

    /// <summary>
    /// Assumes that Target is SATA ATADisk
    /// </summary>
    private ATADisk TargetDisk()
    {
        return (ATADisk)__SATAController.Channels().get(1).Devices()[0];
    }

    private void FillPatternBufferForDoD(FillType fillType, String pattern, int LBCount, int bytesPerLB)
    {
        // An empty pattern gives random bytes for just the blocks being written, regenerated on
        // every call. Other patterns fill the whole buffer once and are reused while type and
        // pattern stay the same.
        if (pattern.isEmpty())
        {
            ATADisk.FillRandomly(__FillOrEraseBuffer.Buffer().ByteBuffer(), bytesPerLB * LBCount);
            __FillOrEraseBuffer.SetPatternType(fillType, pattern);
        }
        else
        {
            if (fillType.equals(__FillOrEraseBuffer.FillType()) && pattern.equals(__FillOrEraseBuffer.Pattern()))
                return;

            __FillOrEraseBuffer.SetPatternType(fillType, pattern);
            // Fills capacity / bytesPerLB blocks, e.g. 655360 / 512 = 1280.
            Helper.FillByteDataWithPattern(__FillOrEraseBuffer.Buffer().ByteBuffer(), pattern, __FillOrEraseBuffer.Buffer().ByteBuffer().capacity() / bytesPerLB, bytesPerLB);
        }
    }

    private ATAChannel FindChannelByDeviceId(int deviceId)
    {
        // Returns the channel of the first device with this OS id, or null when none matches.
        for (ATAController controller : __Controllers)
        {
            for (ATAChannel channel : controller.Channels())
            {
                for (ATADevice device : channel.Devices())
                {
                    if (device.OSDeviceId() == deviceId)
                    {
                        return device.Channel();
                    }
                }
            }
        }

        return null;
    }

    protected ATAChannel Channel()
    {
        if (__CurrentDevice == null)
            return null;

        return __CurrentDevice.Channel();
    }

    /**
     * A run continues only when this device already has a recorded end LBA and the new LBA is not
     * below it. Example: a fill of 1000..1127 records 1128. A call at 1128 or 1200 continues, and
     * a call at 0 starts a new run.
     */
    private boolean IsNewEraseSession(long LBA, int LBCount)
    {
        Long lastLBA = __DiskToLastErasedLBA.get(__CurrentDevice);
        return (lastLBA == null) || LBA < lastLBA;
    }

    protected ATAController GetSATAController()
    {
        for (ATAController controller : __Controllers)
        {
            // Needs more than one channel and a friendly name containing "SATA", compared
            // case-sensitively. The first match wins.
            if ((controller.Channels().size() > 1) &&
                (controller.FriendlyName().contains("SATA")))
            {
                return controller;
            }
        }
        return null;
    }

    protected ATADisk GetTargetDisk()
    {
        // Master device, index 0, of channel 1 on the SATA controller. It throws
        // ClassCastException when that device is not an ATADisk, which
        // WriteSectorsToTargetDiskIfNeeded turns into scsiError.
        return (ATADisk)__SATAController.Channels().get(1).Devices()[0];
    }

    protected void FillByteDataWithLBANumber(byte[] byteData, long LBA, int LBCount, int bytesPerLB)
    {
        // Writes the decimal LBA of each block as ASCII at the start of the block and leaves the
        // rest of the block as it was. Records LBA + LBCount as the end of this run.
        for (int i = 0; i < LBCount; i++)
        {
            int offset = bytesPerLB * i;

            String stringLBA = Long.toString(LBA + i);
            stringLBA.getBytes(0, stringLBA.length(), byteData, offset);
        }

        __DiskToLastErasedLBA.put(__CurrentDevice, LBA + LBCount);
    }
	    
    protected final void FillByteBufferWithLBANumber(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        // A 512-byte scratch array is reused. LBAs only grow, so each number has at least as many
        // digits as the previous one and fully overwrites its digits. The remaining bytes of the
        // 512 written stay zero.
        byte[] byteData = new byte[512];
        for (int i = 0; i < LBCount; i++)
        {
            String stringLBA = Long.toString(LBA + i);
            stringLBA.getBytes(0, stringLBA.length(), byteData, 0);

            // Leaves the buffer position after the last block written.
            byteBuffer.position(i * bytesPerLB);
            byteBuffer.put(byteData);
        }

        __DiskToLastErasedLBA.put(__CurrentDevice, LBA + LBCount);
    }
	    
    /**
     * Incremental LBA stamping for a run that continues the previous one. Only the first block and
     * blocks whose LBA ends in 0 are converted in full. For the others only the last ASCII digit
     * is bumped, which relies on the digits being written from index 0 of byteData. Example: LBA
     * 98 with LBCount 5 sizes byteData for 3 digits (103). 98 is converted, 99 bumps '8' to '9',
     * 100 is converted again, 101 and 102 are bumped, and the map then holds 103.
     */
    private final void FillByteBufferWithLBANumberOnly(ByteBuffer byteBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
        byte[] byteData = new byte[maxBytesCount];
        for (int i = 0; i < LBCount; i++)
        {
            // lastByte is the numeric last digit, not a character. A 0 means the previous number
            // ended in 9, so the carry may change several digits and the number is converted in
            // full. The digit count only grows at a power of ten, which always ends in 0, so
            // bumping never needs a new digit.
            byte lastByte = (byte)(LBA % 10);
            if ((i == 0) || (lastByte == 0))
            {
                Helper.ConvertLongToStringBytes(LBA, byteData);
            }
            else
            {
                // Only the last digit changes, so increment it in place
                int bytesCount = Helper.CalculateNumberCount(LBA);
                byteData[bytesCount - 1]++;
            }

            byteBuffer.position(i * bytesPerLB);
            // All byteData.length bytes go into every block, so each block gets the width of the
            // largest number in the run.
            byteBuffer.put(byteData, 0, byteData.length);

            LBA++;
        }
        __DiskToLastErasedLBA.put(__CurrentDevice, LBA);
    }

    protected final void FillByteBufferWithLBANumber(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        byte[] byteData = new byte[512];
        for (int i = 0; i < LBCount; i++)
        {
            String stringLBA = Long.toString(LBA + i);
            stringLBA.getBytes(0, stringLBA.length(), byteData, 0);

            // The digits go into the byte array first and are copied to the byte buffer in one
            // step afterwards.
            System.arraycopy(byteData, 0, patternBuffer.Buffer().ByteData(), i * bytesPerLB,
                byteData.length);
        }

        patternBuffer.CopyByteDataToByteBuffer();

        __DiskToLastErasedLBA.put(__CurrentDevice, LBA + LBCount);
    }
	    
	    private final void FillByteBufferWithLBANumberOnly(PatternBuffer patternBuffer, long LBA, int LBCount, int bytesPerLB)
    {
        // Every LBA is converted in full. maxBytesCount is the digit count of LBA + LBCount, e.g.
        // LBA 995 with LBCount 10 gives 4 digits for 1005.
        int maxBytesCount = Helper.CalculateNumberCount(LBA + LBCount);
        byte[] byteData = new byte[maxBytesCount];

        byte[] targetByteArray = patternBuffer.Buffer().ByteData();
        for (int i = 0; i < LBCount; i++)
        {
            Helper.ConvertLongToStringBytes(LBA, byteData);

            System.arraycopy(byteData, 0, targetByteArray, i * bytesPerLB, maxBytesCount);
            
            LBA++;
        }
        patternBuffer.CopyByteDataToByteBuffer();
        __DiskToLastErasedLBA.put(__CurrentDevice, LBA);
    }

    protected final void SetFirstDeviceAsCurrent()
    {
        // Leaves the current device unchanged when there is no controller, no channel, or no
        // master on the first channel.
        if ((__Controllers.length > 0) && (__Controllers[0].Channels().size() > 0))
        {
            ATAChannel firstChannel = __Controllers[0].Channels().get(0);
            ATADevice device = firstChannel.MasterDevice();
            if (device != null)
                __CurrentDevice = device;
        }
    }

    /**
     * Passes a block read from the source on to the target, but only in disk-to-disk copy mode. A
     * target that is not an ATADisk yields scsiError. The block is written when the read
     * succeeded, when the target computes no checksum, or when CalculateChecksumAfterNextReadError
     * was set. Otherwise the failed block is removed from the target's sectors to write and the
     * read result is returned.
     */
    protected SCSIResultWithData WriteSectorsToTargetDiskIfNeeded(SCSIResult readingResult, ATADisk sourceDisk,
                                                                  long LBA, int LBCount, int bytesPerLB)
            throws ATADeviceException
    {
        if (!sourceDisk.IsInDiskToDiskCopyMode())
            return new SCSIResultWithData(readingResult, 0);

        ATADisk targetDisk = null;
        try
        {
            targetDisk = GetTargetDisk();
        }
        catch (ClassCastException e)
        {
            return new SCSIResultWithData(SCSIResult.scsiError, 0);
        }

        boolean isChecksumCalculated = targetDisk.IsChecksumBeingCalculated();
        boolean blockMustNotBeWritten = isChecksumCalculated && (!__CalculateChecksumAfterNextReadError);
       
        // The flag is one-shot. It is cleared on every call in copy mode, before either branch, so
        // it covers only the next block.
        ClearCalculateChecksumFlag();
	      if (readingResult.equals(SCSIResult.scsiOk) || !blockMustNotBeWritten)
	      {
            // No data bytes are handed over here. In copy mode ReadSectorsTimeout has already
            // dropped the read data and passes only the result.
            return targetDisk.WriteSectors(new byte[0], ATADeviceLocation.dlMaster, LBA, LBCount, bytesPerLB);
	      }
	      else
	      {
            // Ask the target disk to drop the corresponding block from its sectors to write
            targetDisk.RemoveBlockFromSectorsToWrite(LBA, LBCount);
	      }
	      return new SCSIResultWithData(readingResult, 0);
    }

    /// <summary>
    /// Set identified device if needed
    /// </summary>
    /// <param name="location"></param>
    /// <param name="channel"></param>
    /// <param name="result"></param>
    /// <exception cref="UnsupportedOperationException">thrown when the identify status is not supported</exception>
    protected void SetIdentifiedDeviceIfNew(ATADeviceLocation location, ATAChannel channel, ATAIdentifyStatusWithData result)
            throws UnsupportedOperationException
    {
        // The device currently at the given location is the one compared and possibly replaced.
        ATADevice oldDevice = location.equals(ATADeviceLocation.dlMaster) ?
                channel.MasterDevice() : channel.SlaveDevice();

        //To improve performance
        if (Arrays.equals(oldDevice.IdentifyData(), result.DeviceInfo()))
            return;

        ATADevice newDevice = null;

        // Disk detection and non-detection stop the old device before replacing it. A CD-ROM
        // becomes an ATAUnknownDevice without stopping the old device, and a timeout or abort
        // keeps the old device.
        switch (result.Status())
        {
            case idsDiskDetected:
                oldDevice.Stop();
                newDevice = CreateDetectedDisk(channel, location, oldDevice, result);

                ATADisk newDisk = (ATADisk) newDevice;
                // A disk found in place of one in copy mode gets copy mode again, with pattern
                // "00" and no checksum. The earlier pattern and checksum settings are not carried
                // over.
                if (oldDevice.IsInDiskToDiskCopyMode())
                {
                    boolean calculateChecksum = false;
                    String unreadableSectorsPattern = "00";
                    HashType checksumAlgorithm = HashType.htMD5;
                    newDevice.InitializeDiskToDiskCopying(unreadableSectorsPattern, calculateChecksum, checksumAlgorithm);
                }
                String diskPortString = "Source";
                // The log names the disk Target when its channel is the target channel, Source
                // otherwise.
                if (channel.IsTarget())
                {
                    diskPortString = "Target";
                }
                TalvodorLogger.WriteInfo(diskPortString + " disk identified: " + newDisk.ToModelString());
                break;
            case idsCDROMDetected:
                newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
                Throwable t = new Throwable("ATAUnknownDevice was set");
                TalvodorLogger.WriteWarning(t);
                
		            break;
            case idsTimeoutOrAbort:
                // do nothing...
                break;
            case idsNotDetected:
		            // Write warning to log.
                if (ATADisk.class.equals(oldDevice.getClass()))
                {
			              // The class test is exact, so subclasses of ATADisk raise no warning. t
			              // is the variable declared in the idsCDROMDetected case, since all cases
			              // share one scope.
			              t = new Throwable("ATAUnknownDevice set after ATADisk.");
                    TalvodorLogger.WriteWarning(t);
                }

                oldDevice.Stop();
                newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());

                break;
            default:
                TalvodorLogger.WriteCritical("Unsupported value  of ATAIdentifyStatus: " + result.Status().toString());
                throw new UnsupportedOperationException(result.Status().toString());
        }

        // Only a timeout or abort leaves newDevice null, which keeps the old device.
        if (newDevice == null)
            return;

        // With identical IDENTIFY data the old object stays and only its data is refreshed; the
        // new object is not installed. Otherwise the new device takes the slot and the old one is
        // uninstalled after the swap.
        if (!Arrays.equals(oldDevice.IdentifyData(), newDevice.IdentifyData()))
        {
            if (location.equals(ATADeviceLocation.dlMaster))
            {
                channel.SetMasterDevice(newDevice);
            }
            else
            {
                channel.SetSlaveDevice(newDevice);
            }
            oldDevice.Uninstall();
        }
        else
        {
            oldDevice.UpdateIdentifyData(newDevice.IdentifyData());
        }
    }

    /// <summary>
    /// Selection of the device on the given channel.
    /// </summary>
    /// <param name="controllerIndex"></param>
    /// <param name="channelIndex"></param>
    /// <param name="deviceIndex"></param>
    /// <exception cref="IllegalArgumentException">thrown when 
    /// channelIndex or deviceIndex exceeds the number of channels or devices on channel</exception>
    public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex)
    {
        ArrayList<ATAChannel> channels = __Controllers[controllerIndex].Channels();
        // The indexes are checked against the channel and device counts of the chosen controller.
        if (channelIndex >= channels.size())
            throw new IllegalArgumentException("Wrong selection of channel: Channel=" + channelIndex);

        ATAChannel selectedChannel = channels.get(channelIndex);
        if (deviceIndex >= selectedChannel.Devices().length)
            throw new IllegalArgumentException("Wrong selection of device:  Device=" + deviceIndex);

        __CurrentDevice = selectedChannel.__Devices[deviceIndex];
    }

    public ATAController[] GetControllers()
    {
        return __Controllers;
    }

    public void AbortOperation()
    {
        __CurrentDevice.AbortCurrentOperation();
    }

    public void CancelAbortOperation()
    {
        __CurrentDevice.CancelAbortCurrentOperation();
    }

    /// <summary>
    /// Gets drive status to be displayed in the status monitors.
    /// </summary>
    /// <param name="location"></param>
    /// <returns></returns>
    /// <exception cref="IllegalArgumentException">thrown when location == null</exception>
    /// <exception cref="IllegalArgumentException">thrown when Channel is null</exception>
    @Override
    public final ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        return channel.GetStatusForMonitor(location);
    }

    /// <summary>
    /// Performs IDENTIFY DEVICE on the current channel and replaces
    /// the device on the channel if a different one was identified.
    /// </summary>
    /// <param name="location">Master or slave?</param>
    /// <param name="timeout">Time in milliseconds</param>
    /// <exception cref="IllegalArgumentException">Thrown when location == null</exception>
    /// <exception cref="IllegalArgumentException">Thrown when Channel
    /// is not identified in the mediator</exception>
    /// <returns>Status with identified device information</returns>
    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);
        SetIdentifiedDeviceIfNew(location, channel, result);

        return result;
    }

    /// <summary>
    /// Processes an ATA command on the current channel.
    /// byteData must be != null when direction is DataDirection.ddOut. 
    /// Otherwise this method throws IllegalArgumentException
    /// </summary>
    /// <param name="regs"></param>
    /// <param name="byteData"></param>
    /// <param name="direction"></param>
    /// <param name="rdyTimeout">Timeout to wait ready status</param>
    /// <param name="transferSize">size of transferred data</param>
    /// <exception cref="System.IllegalArgumentException">Thrown when
    /// direction == null or direction.equals(DataDirection.ddOut) 
    /// && byteData == null or regs == null or current channel is not identified</exception>
    /// <returns>Result of operation</returns>
    @Override
    public final ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData,
                                                    DataDirection direction, int rdyTimeout,
                                                    int transferSize)
    {
        if (direction == null)
            throw new IllegalArgumentException("direction");

        if(direction.equals(DataDirection.ddOut) && byteData == null)
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");

        if(regs == null)
            throw new IllegalArgumentException("regs");

        ATAChannel channel = Channel();
        if(channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        return channel.ProcessATACommand(regs, byteData, direction, rdyTimeout, transferSize);
    }

    /// <summary>
    /// Reads value from the register.
    /// </summary>
    /// <param name="reg">Constant form the List of registers (IDERegister values)</param>
    /// <exception cref="System.IllegalArgumentException">thrown when reg == null or current channel is not identified</exception>
    /// <returns>Value of the register</returns>
    @Override
    public final byte ReadB(IDERegister reg)
    {
        if ( reg == null )
            throw new IllegalArgumentException("reg");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        return channel.ReadB(reg);
    }

    /// <summary>
    /// Reads a sector immediately from the drive.
    /// </summary>
    /// <exception cref="System.IllegalArgumentException">thrown when current channel is not identified</exception>
    /// <returns>Result of operation</returns>
    @Override
    public final ATAResultWithData ReadSectorDirect()
    {
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        return channel.ReadSectorDirect();
    }
    
    /// <summary>
    /// Reads drive status.
    /// </summary>
    /// <param name="location"></param>
    /// <exception cref="System.IllegalArgumentException">thrown when location == null or current channel is not identified</exception>
    /// <returns>Drive status.</returns>
    @Override
    public final ATAStatus ReadStatus(ATADeviceLocation location)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        return channel.ReadStatus(location);
    }

    /// <summary>
    /// Reads drive status immediately.
    /// </summary>
    /// <param name="location"></param>
    /// <exception cref="System.IllegalArgumentException">thrown when location == null or current channel is not identified</exception>
    /// <returns>Drive status.</returns>
    @Override
    public final ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        if (location == null)
            throw new IllegalArgumentException("location");
                
        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        return channel.ReadStatusImmediate(location);
    }

    /// <summary>
    /// Reads 16 bit value from the port.
    /// </summary>
    /// <param name="reg"></param>
    /// <exception cref="System.IllegalArgumentException">thrown when location == null or reg == null or current channel is not identified</exception>
    /// <returns>Value of the register</returns>
    @Override
    public final short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        if (location == null)
            throw new IllegalArgumentException("location");
        
        if (reg == null)
            throw new IllegalArgumentException("reg");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }
        
        return channel.ReadW(reg, location);
    }

    /// <summary>
     /// Resets channel.
     /// </summary>
    /// <exception cref="System.IllegalArgumentException">thrown when location == null or current channel is not identified</exception>
    @Override
    public final void Reset(ATADeviceLocation location)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        channel.Reset(location);
    }

    /// <summary>
    /// Writes value to the register.
    /// </summary>
    /// <param name="reg"></param>
    /// <param name="value"></param>
    /// <exception cref="System.IllegalArgumentException">thrown when reg == null or current channel is not identified</exception>
    @Override
    public final void WriteB(IDERegister reg, byte value)
    {
        if (reg == null)
            throw new IllegalArgumentException("reg");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        channel.WriteB(reg, value);
    }

    /// <summary>
    /// Writes data immediately to the drive.
    /// </summary>
    /// <param name="data">data to write</param>
    /// <exception cref="System.IllegalArgumentException">thrown when data == null or current channel is not identified</exception>
    /// <returns>Result of operation.</returns>
    @Override
    public final int WriteSectorDirect(byte[] data)
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        ATAChannel channel = Channel();
        if(channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        return channel.WriteSectorDirect(data);
    }

    /// <summary>
    /// Writes 16 bit value to the register.
    /// </summary>
    /// <param name="reg"></param>
    /// <param name="value"></param>
    /// <exception cref="System.IllegalArgumentException">thrown when reg == null or current channel is not identified</exception>
    @Override
    public final void WriteW(IDERegister reg, short value)
    {
        if (reg == null)
            throw new IllegalArgumentException("reg");

        ATAChannel channel = Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        channel.WriteW(reg, value);
    }

    /// <summary>
    /// Performs Inquiry command
    /// </summary>
    /// <param name="LUN"></param>
    /// <param name="location"></param>
    /// <param name="pageCode"></param>
    /// <param name="allocationLength"></param>
    /// <param name="control"></param>
    /// <exception cref="System.IllegalArgumentException">thrown when location == null or current device is not identified</exception>
    /// <returns>SCSI Inquiry data</returns>
    public final byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode,
                                short allocationLength, byte control)
            throws ATADeviceException
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        // Casting null yields null, so the check below catches a missing device. A device that is
        // not ISCSI throws ClassCastException instead.
        ISCSI scsi = (ISCSI)__CurrentDevice;
        if (scsi == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }

        return scsi.Inquiry(LUN, location, pageCode, allocationLength, control);
    }

    /// <summary>
    /// Performs ReadCapacity command 
    /// </summary>
    /// <param name="location"></param>
    /// <param name="control"></param>
    /// <param name="LBA"></param>
    /// <exception cref="System.IllegalArgumentException">thrown when location == null or current device is not identified</exception>
    /// <returns>Result and returned SCSI data.</returns>
    public final SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA)
            throws ATADeviceException
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        ISCSI scsi = (ISCSI)__CurrentDevice;
        if (scsi == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }

        return scsi.ReadCapacity(LUN, location, control, LBA);
    }

  	public void CalculateChecksumAfterNextReadError(boolean value)
    {
        __CalculateChecksumAfterNextReadError = value;
    }
    
    /// <summary>
    /// Reads sector within specified timeout
    /// </summary>
    /// <param name="location">device location</param>
    /// <param name="LBA"></param>
    /// <param name="LBCount"></param>
    /// <param name="bytesPerLB">Count of bytes per logical block</param>
    /// <param name="mode">Used transfer mode</param>
    /// <param name="timeOut">Timeout of reading command</param>
    /// <param name="runRecoveryIfTimeout">If true, then performs recovery if timeout</param>
    /// <exception cref="System.IllegalArgumentException">Thrown when location == null or mode == null 
    /// or current device is not identified</exception>
    /// <returns>Result of reading and data from the drive</returns>
    public final CopyBuffer ReadSectorsTimeout(ATADeviceLocation location, long LBA, int LBCount,
                                               int bytesPerLB, IOMode mode, int timeOut,
                                               boolean runRecoveryIfTimeout)
        throws ATADeviceException
    {
        if (mode == null)
            throw new IllegalArgumentException("mode");

        if (location == null)
            throw new IllegalArgumentException("location");

        // Same as above: a null device passes the cast, and a device that is not an ATADisk throws
        // ClassCastException.
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        
        CopyBuffer result = disk.ReadSectors(location, LBA, LBCount, bytesPerLB, mode, timeOut, runRecoveryIfTimeout);
        
        // In disk to disk copy mode only the result is passed on, without data
        if (disk.IsInDiskToDiskCopyMode())
            result = new CopyBuffer(result.Result());
        
        // A missing result is reported as success with no data, and nothing is forwarded to the
        // target.
        if (result.Result() == null)
            return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiOk, 0));

        // Only a power-off of either disk replaces the read result. Other write outcomes are not
        // reported to the caller.
        SCSIResultWithData writingResult = WriteSectorsToTargetDiskIfNeeded(result.Result().SCSIResult(), disk,
                                                                            LBA, LBCount, bytesPerLB);
        if (writingResult.SCSIResult() == SCSIResult.sourcePowerOff
            || writingResult.SCSIResult() == SCSIResult.targetPowerOff)
        {
            return new CopyBuffer(writingResult);
        }

        return result;
    }

    public final void EnableSignatureFinder(byte[] signatureTree)
    {
        if (!(__CurrentDevice instanceof ATADisk))
            return;

        final ATADisk disk = (ATADisk)__CurrentDevice;

        disk.EnableSignatureFinder(signatureTree);
    }

    public final void DisableSignatureFinder()
    {
        if (!(__CurrentDevice instanceof ATADisk))
            return;

        final ATADisk disk = (ATADisk)__CurrentDevice;

        disk.DisableSignatureFinder();
    }


    /// <summary>
    /// Plans reading of the block into the read cache of the current disk.
    /// </summary>
    /// <param name="runImmediately"></param>
    /// <param name="location">device location</param>
    /// <param name="LBA"></param>
    /// <param name="LBCount"></param>
    /// <param name="bytesPerLB">Count of bytes per logical block</param>
    /// <param name="mode">Used transfer mode</param>
    /// <param name="timeout">Timeout of reading command</param>
    /// <param name="runRecoveryIfTimeout">If true, then performs recovery if timeout</param>
    /// <param name="listener">If PlanReadingInCache is called in Copy mode, then specified listener is ignored</param>
    /// <returns>Result of planning returned by the disk</returns>
    public final boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location,
                                            long LBA, int LBCount, int bytesPerLB,
                                            IOMode mode, int timeout, boolean runRecoveryIfTimeout,
                                            IBlockReceivedListener listener)
    {
        final ATADisk ataDisk = (ATADisk) __CurrentDevice;
        // The listener is set only once per disk and never in copy mode. A different listener in a
        // later call is ignored.
        if (ataDisk.BlockReadInCacheListener() == null && !ataDisk.IsInDiskToDiskCopyMode())
        {
            ataDisk.SetBlockReadInCacheListener(listener);
        }

        return ataDisk.PlanReadingInCache(runImmediately, location, LBA, LBCount, bytesPerLB,
                                          mode, timeout, runRecoveryIfTimeout);
    }

    /// <summary>   Verifies sectors.</summary>
    /// <exception cref="System.IllegalArgumentException">Thrown when null == location.</exception>
    /// <param name="location">     Device location</param>
    /// <param name="LBA">          Began logical block address.</param>
    /// <param name="LBCount">      The block count.</param>
    /// <returns>   a result of execution with data.</returns>
    public final ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount)
            throws ATADeviceException
    {
        if (null == location)
        {
            throw new IllegalArgumentException("location");
        }

        long start = System.nanoTime();
        ATAResultWithData result = __CurrentDevice.VerifySectors(location, LBA, LBCount);
        long end = System.nanoTime();
        // Elapsed time in microseconds as an int. 2147483647 microseconds is about 35.8 minutes.
        int time = (int)((end - start) / 1000);
        result.SetLongResult(time);
        return result;
    }

    /// <summary>
    /// Writes sectors
    /// </summary>
    /// <param name="LUN"></param>
    /// <param name="location"></param>
    /// <param name="LBA"></param>
    /// <param name="LBCount"></param>
    /// <param name="control"></param>
    /// <exception cref="System.IllegalArgumentException">Thrown when location == null or 
    /// or current device is not identified</exception>
    /// <returns></returns>
    public final SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location,
                                                 long LBA, int LBCount, byte control, int bytesPerLB)
            throws ATADeviceException
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        ISCSI scsi = (ISCSI)__CurrentDevice;
        if (scsi == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
          
        return scsi.WriteSectors(byteData, location, LBA, LBCount, bytesPerLB);
    }

    /// <summary>
    /// Erases giving number of sectors.
    /// </summary>
    /// <param name="location"></param>
    /// <param name="LBA"></param>
    /// <param name="LBCount"></param>
    /// <param name="fillType"></param>
    /// <param name="pattern">In case of Pattern and DoD this contains a pattern</param>
    /// <exception cref="System.IllegalArgumentException">thrown when fillType == null</exception>
    /// <returns></returns>
    public final SCSIResultWithData EraseWithPattern(ATADeviceLocation location, long LBA,
                                                     int LBCount, int bytesPerLB, FillType fillType,
                                                     String pattern)
            throws ATADeviceException
    {
        if (fillType == null)
            throw new IllegalArgumentException("fillType");

        final ATADisk disk = (ATADisk)__CurrentDevice;
        SCSIResultWithData result = null;

        try
        {
            // Byte buffer mode is entered before filling and always left in the finally block,
            // also when an unsupported fill type throws.
            disk.SetByteBufferUsageMode();
            if (fillType.equals(FillType.Pattern) || fillType.equals(FillType.NIST))
            {
                // NIST always writes the "00" pattern, whatever pattern was passed in.
                if (fillType == FillType.NIST)
                    pattern = "00";

                // A pattern fill covers the whole buffer, so it is redone only when the type or
                // pattern changes. A repeated call reuses the bytes already there.
                if (!fillType.equals(__FillOrEraseBuffer.FillType()) || !pattern.equals(__FillOrEraseBuffer.Pattern()))
                {
                    __FillOrEraseBuffer.SetPatternType(fillType, pattern);
                    Helper.FillByteDataWithPattern(__FillOrEraseBuffer.Buffer().ByteBuffer(), pattern, __FillOrEraseBuffer.Buffer().ByteBuffer().capacity() / bytesPerLB, bytesPerLB);
                }
            }
            else if (fillType.equals(FillType.LBANumber))
            {
                // The incremental writer only overwrites the number bytes. It is used only while
                // the buffer still holds LBA stamps from the same run. Otherwise the buffer is
                // cleared first, so no bytes from an earlier pattern remain around the numbers.
                if (fillType.equals(__FillOrEraseBuffer.FillType()) && !IsNewEraseSession(LBA, LBCount))
                {
                    FillByteBufferWithLBANumberOnly(__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
                }
                else
                {
                    __FillOrEraseBuffer.Clear();
                    __FillOrEraseBuffer.SetPatternType(fillType, pattern);
                    FillByteBufferWithLBANumber(__FillOrEraseBuffer.Buffer().ByteBuffer(), LBA, LBCount, bytesPerLB);
                }
            }
            else if (fillType.equals(FillType.DoD3) || fillType.equals(FillType.DoD7))
            {
                FillPatternBufferForDoD(fillType, pattern, LBCount, bytesPerLB);
            }
            else
                throw new UnsupportedOperationException(fillType.toString());

            result = disk.WriteSectors(__FillOrEraseBuffer.Buffer(), (byte)0, location, LBA, LBCount, (byte)0, bytesPerLB);
        }
        finally
        {
            disk.ClearByteBufferUsageMode();
        }
        
        return result;
    }

    /// <summary>
    /// Returns true if the current device is registered in the OS.
    /// </summary>
    public final boolean IsRegisteredInOs()
    {
        return __CurrentDevice.IsRegisteredInOS();
    }

    /// <summary>
    /// Registers the current device in Linux.
    /// </summary>
    public final void   RegisterInOs()
    {
        __CurrentDevice.RegisterInLinux();
    }

    /// <summary>
    /// Unregisters the current device from Linux.
    /// </summary>
    public final void   UnregisterFromOs()
    {
        __CurrentDevice.UnregisterFromLinux();
    }

    /// <summary>
    /// Initializes disk to disk copying on the current device
    /// </summary>
    public void InitializeDiskToDiskCopyMode(String unreadableSectorsPattern,
                                             boolean calculateChecksum,
                                             HashType hashType)
    {
        __CurrentDevice.InitializeDiskToDiskCopying(unreadableSectorsPattern, calculateChecksum, hashType);
    }

    /// <summary>
    /// Stops disk to disk copying on the current device and returns the hash result
    /// </summary>
    public byte[] StopDiskToDiskCopyMode()
    {
        return __CurrentDevice.StopDiskToDiskCopying();
    }

    public void UpdateChecksumCalculationState(byte[] checksumState)
    {
        if (checksumState == null)
            throw new IllegalArgumentException("checksumState");

        __CurrentDevice.UpdateChecksumCalculationState(checksumState);
    }

    public byte[] GetChecksumCalculationState()
    {
        return __CurrentDevice.GetChecksumCalculationState();
    }

    /// <summary>
    /// Stops disk to disk copying on all disks of all controllers
    /// </summary>
    public void  StopDiskToDiskCopyModeForAllDrives()
    {
        for (ATAController controller : __Controllers)
        {
            for (ATAChannel channel : controller.Channels())
            {
                for (ATADevice device : channel.Devices())
                {
                    if (device instanceof ATADisk)
                    {
                        try
                        {
                            ((ATADisk)device).StopDiskToDiskCopying();
                        }
                        catch (IllegalStateException ex)
                        {
                            // a failed hash: the disk is stopped all the same, and the others must be too
                            TalvodorLogger.WriteError(ex);
                        }
                    }
                }
            }
        }
    }

    public SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        return __CurrentDevice.FlushDiskToDiskCopyModeState();
    }

    ///<summary> Get result from MediaScan Read</summary>
    ///<param name="LBA">Requested lba number to perform media scan read</param>
    ///<exception cref="System.IllegalArgumentException">
    ///Thrown when current device is not identified</exception>
    public ATAResultWithData MediaScanRead(Long LBA)
    {
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        return disk.MediaScanRead(LBA);
    }

    ///<summary> Get all missed results from MediaScan Read</summary>
    ///<exception cref="System.IllegalArgumentException">
    ///Thrown when current device is not identified</exception>
    public ATAResultWithData[] MediaScanFlushResults()
    {
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        return disk.MediaScanFlushResults();
    }

    ///<summary> Starts MediaScan</summary>
    ///<param name="startLBA">A LBA from which MediaScan will start work.</param>
    ///<param name="endLBA">A LBA where MediaScan will finish work.</param>
    ///<param name="mediaScanType">A type of MediaScan.</param>
    ///<param name="timeout">A timeout of MediaScan command.</param>
    ///<exception cref="System.IllegalArgumentException">
    ///Thrown when current device is not identified or mediaScanType == null</exception>
    public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout)
    {
        if (mediaScanType == null)
            throw new IllegalArgumentException("mediaScanType");
        
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        disk.MediaScanStart(startLBA, endLBA, mediaScanType, timeout);
    }

    ///<summary> Ends MediaScan</summary>
    ///<exception cref="System.IllegalArgumentException">
    ///Thrown when current device is not identified</exception>
    public void MediaScanEnd()
    {
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        disk.MediaScanEnd();
    }

    /// <summary>
    /// Compare two blocks of sectors from source and target disks. Blocks must exist on both disks
    /// </summary>
    /// <param name="startSector">The start block.</param>
    /// <param name="lbCount">Number of sectors to compare</param>
    /// <returns>Sectors numbers of not equals blocks</returns>
    public long[] CompareBlocks(long startSector, long lbCount)
            throws ATADeviceException
    {
        // fake result if error occurs
        long[] result = new long[]
                             {
                                startSector, startSector + lbCount - 1, 1
                             };
        
        // The result is a flat array of triples: first LBA, last LBA, flag. Flag 1 means the range
        // could not be compared and covers the whole request, e.g. startSector 100 with lbCount 8
        // gives [100, 107, 1]. Flag 0 marks a range whose sectors differ. An empty array means
        // every sector matched.
        CopyBuffer sourceCopyBuffer = null;
        CopyBuffer targetCopyBuffer = null;
        BlockOfSectors comparedBlock = new BlockOfSectors(startSector, (int)lbCount);
        BlockComparisonResult comparisonResult;
        try
        {
            // Both reads are planned and started before any waiting, so source and target read at
            // the same time. Sector size is fixed at 512 bytes, in DMA mode.
            SourceDisk().SetByteBufferUsageMode();
            SourceDisk().PlanReadingInCache(false, ATADeviceLocation.dlMaster, startSector, (int)lbCount,
                                            512, IOMode.DMA, ATADisk.DEFAULT_TIMEOUT, true);
            SourceDisk().PerformReadingInCache(ATADisk.DEFAULT_TIMEOUT);

            TargetDisk().SetByteBufferUsageMode();
            TargetDisk().PlanReadingInCache(false, ATADeviceLocation.dlMaster, startSector, (int)lbCount,
                                            512, IOMode.DMA, ATADisk.DEFAULT_TIMEOUT, true);
            TargetDisk().PerformReadingInCache(ATADisk.DEFAULT_TIMEOUT);

            // Spins until one pass sees both disks report false. While the source still reports
            // true, the target is not polled in that pass.
            while (SourceDisk().WaitReadingWithRarePowerChecks() || TargetDisk().WaitReadingWithRarePowerChecks())
            {
            }

            sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);
            targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);

            // If either block is missing or either read failed, the initial whole-range result
            // with flag 1 is returned.
            if ((sourceCopyBuffer != null) && (targetCopyBuffer != null)
                && sourceCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)
                && targetCopyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk))
            {
                comparisonResult = __BlockComparer.Compare(sourceCopyBuffer, targetCopyBuffer,
                    new BlockOfSectors(startSector, (int)lbCount));

                // matrix: [startSector, endSectors, 1 or 0]
                //field UnmatchedBlocks contains not equals sectors
                result = new long[comparisonResult.UnmatchedBlocks().length * 3];
                int index = 0;
                for (BlockOfSectors block : comparisonResult.UnmatchedBlocks())
                {
                    result[index] = block.LBA();
                    result[index + 1] = block.LBA() + block.LBCount() - 1;
                    result[index + 2] = 0;
                    index += 3;
                }
            }
        }
        finally
        {
            
            // After an exception the blocks may still sit in the read caches. They are taken out
            // here so both copy buffers go back to the manager.
            if (sourceCopyBuffer == null)
                sourceCopyBuffer = SourceDisk().TakeBlockFromReadCache(comparedBlock);

            if (targetCopyBuffer == null)
                targetCopyBuffer = TargetDisk().TakeBlockFromReadCache(comparedBlock);

            if (sourceCopyBuffer != null)
                ATADisk.CopyBufferManager().Free(sourceCopyBuffer);

            if (targetCopyBuffer != null)
                ATADisk.CopyBufferManager().Free(targetCopyBuffer);

            // Usage mode is cleared on both disks even when reading or comparing threw.
            SourceDisk().ClearByteBufferUsageMode();
            TargetDisk().ClearByteBufferUsageMode();
        }

        return result;
    }

    @Override
    public void Parse(String stringToParse)
    {
        if (stringToParse == null)
            throw new IllegalArgumentException("stringToParse");

        int deviceId = 0; //TODO: Where to get?
        FindChannelByDeviceId(deviceId);
    }

    public void ChangeDiskMode(ATADiskMode mode)
    {
        if (!(__CurrentDevice instanceof ATADisk))
            return;

        ATADisk disk = (ATADisk)__CurrentDevice;
        disk.ChangeDiskMode(mode);
    }

    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern)
    {
        if (pattern == null)
            throw new IllegalArgumentException("pattern");
        if (!(__CurrentDevice instanceof ATADisk))
            return;

        ATADisk disk = (ATADisk)__CurrentDevice;
        disk.ChangeDiskToDiskCopyUnreadablePattern(pattern);
    }

    public long CompareBlockWithPattern(long startSector, long lbCount,
                                        int sectorSize, String pattern)
            throws ATADeviceException
    {
        // Returns -1 when every sector equals the fill-or-erase buffer, the first unmatched LBA
        // otherwise, and startSector when the read failed. The comparison uses whatever the buffer
        // holds now, so it is only meaningful after a fill with the same pattern and sector size.
        long result = -1;

        CopyBuffer copyBuffer = null;

        final ATADisk disk = (ATADisk)__CurrentDevice;
        try
        {
            disk.SetByteBufferUsageMode();
            disk.ReadSectors(ATADeviceLocation.dlMaster, startSector, (int)lbCount,
                                            sectorSize, IOMode.DMA, ATADisk.DEFAULT_TIMEOUT, true);

            // The read data is taken from ATADisk's static __ReadBufferToBeSent; the ReadSectors
            // return value is not used.
            copyBuffer = ATADisk.__ReadBufferToBeSent;

            if ((copyBuffer != null) && (copyBuffer.Result() != null)
                && copyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk))
            {
                BlockComparisonResult cmpResult = __BlockComparerWithoutResult.Compare(copyBuffer, 
                                                                                  __FillOrEraseBuffer.Buffer(),
                                                                                  new BlockOfSectors(startSector, (int)lbCount));
                if (cmpResult.UnmatchedBlocks().length > 0)
                    result = cmpResult.UnmatchedBlocks()[0].LBA();
            }
            else
            {
            	  if (copyBuffer == null)
                    TalvodorLogger.WriteWarning("CompareBlockWithPattern(): copyBuffer == null.   startSector = " + startSector);
                else if (copyBuffer.Result() == null)
                    TalvodorLogger.WriteWarning("CompareBlockWithPattern(): copyBuffer.SCSIResultWithData(). == null.   startSector = " + startSector);
            	else 
				          TalvodorLogger.WriteWarning("CompareBlockWithPattern(): SCSIResult == " + copyBuffer.Result().SCSIResult() + "    startSector = " + startSector);
                result = startSector;
            }
        }
        finally
        {
            // The buffer taken from ATADisk is freed whether or not the comparison ran.
            if(copyBuffer != null)
                ATADisk.CopyBufferManager().Free(copyBuffer);
            disk.ClearByteBufferUsageMode();
        }
        
        return result;
    }

    ///<summary> Get all missed results from Fill Eraser operations </summary>
    ///<exception cref="System.IllegalArgumentException">
    ///Thrown when current device is not identified</exception>
    public SCSIResultWithData[] FlushFillEraserResults()
    {
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        return disk.FlushFillEraserResults();
    }

    /// <summary>
    /// Flushes the SignatureFinder results.
    /// </summary>
    /// <exception cref="System.IllegalArgumentException">thrown when current device is not identified</exception>
    public HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults()
    {
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        return disk.FlushSignatureFinderResults();
    }

    /// <summary>
    /// Starts the fill eraser loop
    /// </summary>
    /// <exception cref="System.IllegalArgumentException">Thrown when current device is not identified</exception>
    public void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern)
    {
        ATADisk disk = (ATADisk)__CurrentDevice;

        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }

        disk.StartFillEraser(startLBA, endLBA, type, pattern);
    }

    ///<summary>Stops the fill eraser.
    ///</summary>
    ///<exception cref="System.IllegalArgumentException">
    ///Thrown when current device is not identified</exception>
    public void StopFillEraser()
    {
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null)
        {
            throw new IllegalArgumentException("Current device is not identified");
        }
        disk.StopFillEraser();
    }

    public void HardReset()
    {
        // The cast throws ClassCastException for a channel that is not an HDDChannel. A null
        // channel passes the cast and is caught below.
        HDDChannel channel = (HDDChannel)Channel();
        if (channel == null)
        {
            throw new IllegalArgumentException("Current channel is not identified");
        }

        channel.HardReset();
    }
    
    public void OnConnectionEstablished()
    {
        for (ATAController controller : __Controllers)
        {
            controller.OnConnectionEstablished();
        }
    }
    
    /// <summary>
    /// Clears the fill or erase buffer
    /// </summary>
    public void ClearFillOrEraseBuffer()
    {
        __FillOrEraseBuffer.Clear();
    }

    public void FreeAllCopyBuffers()
    {
        if (!(__CurrentDevice instanceof ATADisk))
            return;

        ATADisk disk =(ATADisk)__CurrentDevice;

        disk.FreeAllCopyBuffers();
    }

}
