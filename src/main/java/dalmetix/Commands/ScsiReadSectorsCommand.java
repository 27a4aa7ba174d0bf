/*
 * Reads a run of logical blocks from an ATA disk into a pooled CopyBuffer, and leaves a
 * SCSIResultWithData in that buffer on every path past allocation. run holds the channel's Linux
 * operation lock, opens the device, calls the native read, and maps its packed int result to ok,
 * error, timeout or disabled. The finally block replaces failures with a power-off result on IDE
 * bridge disks and records the disk's last read result. It may also trigger auto-recovery on a
 * timeout, and it stamps elapsed time on completed reads. Set and IncreaseLBA let one instance be
 * rerun.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.ATAStatus;
import dalmetix.CopyBuffer;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;
import dalmetix.IDEBridge.IDEBridgeDisk;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CopyBufferAllocationException;

import java.nio.ByteBuffer;

public class ScsiReadSectorsCommand extends ATADiskCommand {

	protected static final int DEFAULT_TIMEOUT = 20000;
	protected long __LBA;
	protected int	__LBCount;
	protected int	__BytesPerLB;
	protected IOMode    __Mode;
	/**
	 * When true, a timeout result makes the finally block in run call the disk's auto-recovery.
	 */
	protected boolean __RunRecoveryIfTimeout;
	
	public ScsiReadSectorsCommand(ATADisk device, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeout){
		this(device, LBA, LBCount, bytesPerLB, mode, timeout, false);
	}
	
	public ScsiReadSectorsCommand(ATADisk device, long LBA, int LBCount, int bytesPerLB, IOMode mode)
	{
		this(device, LBA, LBCount, bytesPerLB, mode, DEFAULT_TIMEOUT);
	}
	public ScsiReadSectorsCommand(ATADisk device, long LBA, int LBCount, int bytesPerLB, IOMode mode,
			int timeOut, boolean runRecoveryIfTimeout) {
		super(device);
		if(mode == null){
			throw new IllegalArgumentException("mode");
		}
		
		Set(LBA, LBCount, bytesPerLB, mode, timeOut, runRecoveryIfTimeout);
	}

	/**
	 * Rearms the command for a new read by clearing the previous result and marking it new.
	 * LBCount must be non-negative, while bytesPerLB is not checked.
	 */
	public void Set(long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut, boolean runRecoveryIfTimeout) {
		if(mode == null){
			throw new IllegalArgumentException("mode");
		}
		// reset result
		__Result = null;
		if(LBCount < 0){
			throw new IllegalArgumentException("ScsiReadSectorsCommand: LBCount < 0");
		}
		__LBA = LBA;
		__LBCount = LBCount;
		__BytesPerLB = bytesPerLB;
		__Timeout = timeOut;
		__IsNew = true;
		__Mode = mode;
		__RunRecoveryIfTimeout = runRecoveryIfTimeout;
	}
	
	/**
	 * Moves the start forward by a block count so the next run reads the following range; for
	 * example, LBA 1000 with 256 gives 1256.
	 */
	public void IncreaseLBA(int LBCount){
		__LBA = __LBA + LBCount;
	}
	
	public void run() {
		
		CopyBuffer copyBuffer = null;
		try {
			// If the retry inside GetCopyBuffer also fails, run logs the failure and returns with
			// __Result left unchanged.
			copyBuffer = GetCopyBuffer();
		} catch (CopyBufferAllocationException ex) {
			TalvodorLogger.WriteCritical(ex);
			return;
		}
		
		__Result = copyBuffer;
		
		SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
		
		copyBuffer.Fill(res, 0); // fill with error result in anycase, if it's not ok - will return error result 
		boolean isOperationCompleted = false;
		long time = 0;
		
		int deviceId = -1;
		
		ATAStatus status = new ATAStatus((byte)0, (byte)0);
		// lock linux device operation
		synchronized (__Disk.Channel().LinuxOperationLock()) {
			try{
				// open device
				try {
					deviceId = OpenDevice(true, false);
				} catch (Exception e) {
					// set error result
					TalvodorLogger.WriteError(e);
					
					// check is it was power off
					SCSIResult powerRes = __Disk.GetPowerOnChannel();			
					// A failed open is reported as power-off when the channel shows either side
					// unpowered, and otherwise as device disabled.
					if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff){
						res = new SCSIResultWithData(powerRes, 0);
					}
					else{
						res = new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0);
					}
					
					if( __Disk.IsInDiskToDiskCopyMode() || __Disk.IsInByteBufferUsageMode()){
						copyBuffer.FillStaticByteBuffer(res, 0);
					}
					else 
						copyBuffer.Fill(res, 0);
					
					__Result = copyBuffer;
					return;
				}
				// Bytes to transfer; for example, 256 blocks of 512 bytes is 131072. This must fit
				// the copy buffer's capacity, or the outer catch reports an exception result.
				int transferSize = __LBCount * __BytesPerLB;
				ByteBuffer byteBuffer = copyBuffer.ByteBuffer();
				// rewind
				byteBuffer.position(0);
				
				if(transferSize > byteBuffer.capacity()){
					throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
				}
				
				// turn on IRQ
				__Disk.Channel().TurnOnIRQ();

				// set start time
				__StartTime = System.nanoTime();
				boolean useDMA = __Mode.equals(IOMode.DMA);
					
				
				int result = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __BytesPerLB,  __Timeout);
				// read status from result
				status = new ATAStatus((byte)(result & 0xFF), (byte)(result >> 8));
				int timeoutBit = 0x00010000;
				// Negative results are tested first because a negative int such as -1 also has the
				// timeout bit set.
				if(result < 0){
					
					res = SetZeroDataResult(copyBuffer, SCSIResult.scsiLinuxDeviceDisabled, result, status);
					return ;
				}
				// Bit 16 marks a timeout; for example, 0x00010050 is a timeout with status bytes
				// 0x50 and 0x00.
				if( (result & timeoutBit) == timeoutBit ){ 
					res = SetZeroDataResult(copyBuffer, SCSIResult.scsiTimeout, result, status);
					return;
				}
				
				// Only reads that reach this point get their elapsed time stamped in the finally
				// block.
				isOperationCompleted = true;
				// get time
				time = CalculateCommandTime(__StartTime);

				// if error occured
				if(status.error) {
					// A device error returns no data, passes the error byte to the channel's
					// EmulateError, and sets the command's error status.
					res = SetZeroDataResult(copyBuffer, SCSIResult.scsiError, result, status);
					__Disk.Channel().EmulateError(status.ErrorByte());
					SetErrorStatus();
					return;					
				}
				// On success the result points at the buffer's byte array with length
				// transferSize.
				res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), transferSize);
				res.SetStatus(status);
				// fill the buffer
				copyBuffer.FillStaticByteBuffer(res, transferSize);
				__Result = copyBuffer;
			}
			catch(Exception e){
				TalvodorLogger.WriteError(e);
				
				res = new SCSIResultWithData(e);		
				copyBuffer.Fill(res, 0);
				__Result = copyBuffer;
			}
			finally{	
				// check power state
				if(__Disk instanceof IDEBridgeDisk){		
					// Any failed read on an IDE bridge disk is rechecked for power loss, and a
					// power-off result takes precedence over the original one.
					if(res.SCSIResult() != SCSIResult.scsiOk){
						SCSIResult powerRes = __Disk.GetPowerOnChannel();				
						if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff){
							res = new SCSIResultWithData(powerRes, 0);
							copyBuffer.FillStaticByteBuffer(res, 0);												
						}
					}
				}
				
				__Disk.SetLastReadResult(res.SCSIResult());
				
				if(copyBuffer == null){					
					return;
				}				
				
				// Checks the result stored in the buffer, so a timeout recorded by
				// SetZeroDataResult triggers recovery only when the flag requests it.
				if(copyBuffer.Result() != null && copyBuffer.Result().SCSIResult() == SCSIResult.scsiTimeout 
						&& __RunRecoveryIfTimeout){									
					__Disk.RunAutoRecoveryIfTimeout();					
				}
				
				if(SCSIResult.scsiLinuxDeviceDisabled.equals(copyBuffer.Result().SCSIResult())){				
					
					TalvodorLogger.Write(true, __LBA, __LBCount, "Read with result "+SCSIResult.scsiLinuxDeviceDisabled.name());
				}
				
				// set the used actual time
				if(isOperationCompleted){
					if(copyBuffer.Result() == null){
						throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");
					}
					copyBuffer.Result().SetLongResult(time);
				}
			}												
		}	// lock
	}

	/**
	 * Copies transferSize bytes from byteBuffer's current position into the copy buffer's byte
	 * array, advancing the position, then records res with that length.
	 */
	protected void FillByteArrayFromByteBuffer(ByteBuffer byteBuffer,
			CopyBuffer copyBuffer, int transferSize, SCSIResultWithData res) {
		byteBuffer.get(copyBuffer.ByteData(), 0, transferSize );
		copyBuffer.FillByteArray(res, transferSize);				
	}

	/**
	 * Builds a result with zero data length that carries the raw native result and the status. It
	 * stores this through the static byte buffer and makes the copy buffer this command's result.
	 */
	protected SCSIResultWithData SetZeroDataResult(CopyBuffer copyBuffer,
			SCSIResult scsiResult, int readCommandResult, ATAStatus status) {
		SCSIResultWithData res;
		res = new SCSIResultWithData(scsiResult, 0, readCommandResult, 0);			
		res.SetStatus(status);
		copyBuffer.FillStaticByteBuffer(res, 0);
		__Result = copyBuffer;	
		
		return res;
	}
	
	/**
	 * A failure on the second attempt is not caught here; it reaches run, which logs it and gives
	 * up.
	 */
	protected CopyBuffer GetCopyBuffer() throws CopyBufferAllocationException{
		CopyBuffer buffer = null;
		try{
			buffer = ATADisk.CopyBufferManager().Allocate();
		} 
		// on allocation failure clear caches, free all copy buffers and retry once
		catch(CopyBufferAllocationException e){
			__Disk.ClearCaches();
			// free all
			ATADisk.CopyBufferManager().FreeAll();
			// second attempt to allocate the buffer
			buffer = ATADisk.CopyBufferManager().Allocate();		
		}
		return buffer;
	}

	public long LBA() {
		return __LBA;
	}


	public int LBCount() {
		return __LBCount;
	}


	public int BytesPerLB() {
		return __BytesPerLB;
	}

}
