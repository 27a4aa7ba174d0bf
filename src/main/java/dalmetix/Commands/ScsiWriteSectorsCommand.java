package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.ATAStatus;
import dalmetix.CopyBuffer;
import dalmetix.CopyBufferState;
import dalmetix.Enums.SCSIResult;
import dalmetix.IDEBridge.IDEBridgeDisk;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.LargeByteArrayPool;

import java.nio.ByteBuffer;

/**
 * One ATA write from a byte array or a CopyBuffer. The result always records LBA and count unless
 * an exception occurred.
 */
public class ScsiWriteSectorsCommand extends ATADiskCommand {
	
	protected long __LBA;
	protected int	__LBCount;
	protected int   __BytesPerLB;
	protected byte[] __ByteData;
	protected CopyBuffer __CopyBuffer;
	
	public ScsiWriteSectorsCommand(ATADisk device, byte[] byteData, long LBA, int LBCount, int bytesPerLB){
		super(device);
		__ByteData = byteData;
		__CopyBuffer = null;
		SetStandardValues(LBA, LBCount, bytesPerLB);
	}
	
	public ScsiWriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB){
		super(device);
		__ByteData = copyBuffer.ByteData();
		__CopyBuffer = copyBuffer;
		SetStandardValues(LBA, LBCount, bytesPerLB);
	}
	
	private void SetStandardValues(long LBA, int LBCount, int bytesPerLB){
		// Stays an error until run() finishes.
		__Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
		__LBA = LBA;
		__LBCount = LBCount;
		__BytesPerLB = bytesPerLB;
		__IsNew = true;		
		
	}

	private SCSIResult UpdateResultIfLostPowerForIdeBridgeDisk(SCSIResult res){
		if(__Disk instanceof IDEBridgeDisk && res != SCSIResult.scsiOk){
			SCSIResult powerRes = __Disk.GetPowerOnChannel();				
			if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff){
				res = powerRes;				
			}
		}
		
		return res;
	}
	
	public void run(){
		
		// determine transferSize
		int transferSize = __LBCount * __BytesPerLB;
		SCSIResult scsiResult = SCSIResult.scsiError;
		
		// initialize the result
		__Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
		int deviceId = -1;
		// lock linux operations
		synchronized (__Disk.Channel().LinuxOperationLock()) {
			try{	
				// open device
				try{
					deviceId = OpenDevice(false, true);
				}
				catch(Exception e){
					TalvodorLogger.WriteError(e);
					// set error result
					
					// check is it was power off
					SCSIResult powerRes = __Disk.GetPowerOnChannel();			
					if(powerRes == SCSIResult.sourcePowerOff || powerRes == SCSIResult.targetPowerOff){
						scsiResult = powerRes;
					}
					else{
						scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
					}
					
					__Result = new SCSIResultWithData(scsiResult, 0);
					return;
				}
				
				ByteBuffer byteBuffer;
				
				// in case the Disk-To-Disk and ByteBuffer mode do not copy the date to array of bytes again but use copybuffer byte buffer
				if(!__Disk.IsInDiskToDiskCopyMode() && !__Disk.IsInByteBufferUsageMode()){
					// allocate byte buffer from a buffer
					byteBuffer = GetByteBuffer();
										
					
					if(transferSize > byteBuffer.capacity()){
						throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
					}
					
					// rewind
					byteBuffer.position(0);
									
					// fill up the allocated byte buffer with copy of origin data
					byte[] byteData = __CopyBuffer == null ? __ByteData : __CopyBuffer.ByteData();
					
					// Copies transferSize bytes, e.g. 8 × 512 = 4096; a shorter array throws.
					byteBuffer.put(byteData, 0, transferSize);
					
					// return the byte data to the pool
					LargeByteArrayPool.Free(byteData);
				}
				else{				
					// use the byte buffer from copy buffer					
					byteBuffer = __CopyBuffer.ByteBuffer();
					
					if(transferSize > byteBuffer.capacity()){
						throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
					}
					byteBuffer.position(0);
				}
				
				
				// turn on IRQ
				__Disk.Channel().TurnOnIRQ();
				
				// sectors whose source read failed are not written unless the disk requires it;
				// the result then stays 0
				int jniResult = 0;
				
				// copy buffer already freed: do not write
				if(__CopyBuffer != null && __CopyBuffer.State().equals(CopyBufferState.Free)){
					// Leaves scsiResult as scsiError, which finally stores.
					return;
				}
				
				if(__CopyBuffer == null || __CopyBuffer.Result() == null ||
				   __CopyBuffer.Result().SCSIResult() == SCSIResult.scsiOk || __Disk.MustUnreadableSectorsBeWritten()){				
					// Result codes: 0 means check the status register, 1 means timeout, anything
					// else is an error.
					jniResult = __Disk.DoWriteSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), __LBA, __LBCount, __BytesPerLB);				
				}	
							
				// update the result differently for IDE bridges
				if(__Disk instanceof IDEBridgeDisk){
					// Reduces a bridge's packed result to 0, 1 or the raw value.
					jniResult = ExtractResultForIDEBridge(jniResult);
				}
				
				if(jniResult == 0){
						
					// check was the result successful or error by reading status registers
					ATAStatus status = __Disk.ReadStatusImmediate();
					
					scsiResult = status.error ? SCSIResult.scsiError : SCSIResult.scsiOk;
				}
				else if(jniResult == 1) 
					scsiResult = SCSIResult.scsiTimeout;
				else{
					scsiResult = SCSIResult.scsiError;
					SetErrorStatus();
				}
			}
			catch(Exception e){
				TalvodorLogger.WriteError(e);
				
				__Result = new SCSIResultWithData(e);				
				return;
			}
			finally{			
				// check power state
				scsiResult = UpdateResultIfLostPowerForIdeBridgeDisk(scsiResult);
				
				// An exception result from catch is kept. Any other result, including a failed
				// open, is rebuilt with transferSize, LBA and count.
				if(((SCSIResultWithData)__Result).Exception() == null){
					__Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
				}
				
				if(scsiResult == SCSIResult.scsiTimeout){
					// Unlike reads, this runs without a caller flag.
					__Disk.RunAutoRecoveryIfTimeout();
				}
			}								
		} // lock
	}

	public long LBA() {
		return __LBA;
	}


	public int LBCount() {
		return __LBCount;
	}


	public byte[] ByteData() {
		return (__ByteData == null && __CopyBuffer!=null) ? __CopyBuffer.ByteData() : __ByteData;
	}


	public int BytesPerLB() {
		return __BytesPerLB;
	}

	public void Set(byte[] byteData, long LBA,
			int LBCount, int bytesPerLB) {
		if(byteData == null){
			throw new IllegalArgumentException("byteData");
		}
		__ByteData = byteData;
		__CopyBuffer = null;
		SetStandardValues(LBA, LBCount, bytesPerLB);		
	}

	public void Set(CopyBuffer copyBuffer,
			long LBA, int LBCount, int bytesPerLB) {
		if(copyBuffer == null){
			throw new IllegalArgumentException("copyBuffer");
		}
		__ByteData = copyBuffer.ByteData();
		__CopyBuffer = copyBuffer;
		SetStandardValues(LBA, LBCount, bytesPerLB);
	}

	public CopyBuffer CopyBuffer() {
		return __CopyBuffer;
	}

	public int ExtractResultForIDEBridge(int jniResult) {
		
		ATAStatus tempStatus = new ATAStatus((byte)(jniResult & 0xFF), (byte)(jniResult >> 8));
		
		int result;
		
		// Timeout wins over the error bit, e.g. 0x00010000 gives 1.
		if( ((jniResult >> 16) & 1)  == 1  ){ // timeout bit set
			result = 1; // 1 - means timeout
		}		
		else if(tempStatus.error){
			// Error results keep the raw value so the status and error bytes are not lost.
			result = jniResult;
		}
		else{
			result = 0; // means 'okResult'
		}
		return result;
	}

}
