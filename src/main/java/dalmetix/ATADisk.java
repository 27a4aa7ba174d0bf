/*
 * Wraps an ATA drive that Linux exposes as a SCSI disk (/dev/sdX) and runs its reads and writes on
 * worker threads. A caller's read or write is handed to a CommonThread, and the caller waits on a
 * monitor while polling GPIO power. After a successful read, a planned next read can run ahead on
 * ReadInCacheThread; its result goes into __ReadingCache, or to a listener in ImagingSourceToHost
 * mode. In ImagingSourceToTarget mode, read buffers are parked in the static __SectorsToWrite
 * table, and WriteSectors passes them to ATADiskWritingThread instead of writing the caller's
 * bytes. Linux registration writes to sysfs through bash, and a detected power loss restarts all
 * three worker threads.
 */
package dalmetix;

import dalmetix.Commands.ATADiskCommand;
import dalmetix.Commands.ScsiReadSectorsCommand;
import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATADiskMode;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOMediator;
import dalmetix.IDEBridge.IDEBridgeChannel;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonThread;
import talvodor.Common.CopyBufferAllocationException;
import talvodor.Common.Helper;
import talvodor.Common.IMethodInvoker;
import talvodor.Communication.IBlockReceivedListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class ATADisk extends ATADevice implements ISCSI {
	public static final boolean ENABLE_BLOCK_LOGGING = false;
	/**
	 * Milliseconds UnregisterInOS sleeps after the delete command, while it still holds the
	 * channel's Linux lock.
	 */
	protected static final int DEVICE_REGISTRATION_DELAY = 1500;
	/**
	 * %d is __OSDeviceId and %s is the location suffix. For id 3 as master this gives "echo 1 >
	 * /sys/class/scsi_device/3:0:0:0/device/delete", which asks the kernel to drop that SCSI
	 * device.
	 */
	protected static final String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
	/**
	 * Writing "0 0 0" to a SCSI host's scan file asks the kernel to rescan channel 0, target 0,
	 * LUN 0 of host%d.
	 */
	protected static final String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
	protected static final String BASH_COMMAND = "/bin/bash";
	protected static final String BASH_COMMAND_OPTION = "-c";
	protected static final String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
	protected static final String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
	/**
	 * Master maps to SCSI target 0 and slave to target 1; GetDirectorySuffix picks between the
	 * two.
	 */
	protected static final String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
	public static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
	protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
	protected static final String SCSI_DEVICE_SUBDIRECTORY = "/device";
	protected static final String SCSI_DEVICE_BLOCK_SUBDIRECTORY = SCSI_DEVICE_SUBDIRECTORY + "/block";
	/**
	 * Entry name prefix used by the alternate sysfs layout, where the block entry appears as
	 * "block:sdX".
	 */
	protected static final String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";
	/**
	 * Marks that no /dev/sdX letter is known; it is reset on unregister and before each rescan.
	 */
	protected static final char NO_DEVICE_LETTER = '-';
	public static final int DEFAULT_TIMEOUT = 20000; // ms
	public static final int READ_WRITE_SLEEP_TIME_FOR_GPIO = 1000 * 100;

	/**
	 * Serializes InterruptThreadIfAborted, so only one caller at a time clears the abort flag and
	 * runs recovery.
	 */
	private final Object __LockObject;
	/**
	 * Static, so opening and closing device handles is serialized across every ATADisk instance.
	 */
	private static final Object __OpenCloseDeviceLockObject = new Object();
	/**
	 * Lookups build keys with a time of 0, while the reader thread stamps its keys with the
	 * current time. Hits therefore depend on BlockOfSectors equality ignoring that time argument.
	 */
	private final Hashtable<BlockOfSectors, CopyBuffer> __ReadingCache;
	/**
	 * Write results added by AddWrittenSectorToCache; FlushDiskToDiskCopyModeState drains them
	 * under the same lock.
	 */
	private final ArrayList<SCSIResultWithData> __WritingCache;

	/**
	 * Runs one read ahead of the caller. It sleeps on __ReadInCacheMonitor until
	 * __IsReadingAllowed is set, runs __PlannedCacheReadCommand if that command is new, stores the
	 * buffer and clears the flag.
	 */
	protected class ReadInCacheThread extends Thread {

		private int __Timeout;
		private boolean __Stopped;
		/**
		 * Volatile because caller threads poll it in tight loops through IsReadingNow while this
		 * thread clears it.
		 */
		private volatile boolean __IsReadingAllowed;
		private long __StartTime;

		private ReadInCacheThread(int timeOut) {
			super("ReadInCache - " + __OSDeviceId);
			__Timeout = timeOut;
			__Stopped = false;
			__IsReadingAllowed = false;
		}

		/**
		 * Setting the allowed flag as well lets WaitReadInCacheMonitor leave its loop, so run sees
		 * __Stopped and returns.
		 */
		public void Stop() {
			__Stopped = true;
			__IsReadingAllowed = true;
		}

		/**
		 * Assumes a planned command exists; PerformReadingInCache is the only caller and checks
		 * that first.
		 */
		public void SetTimeout(int timeOut) {
			__Timeout = timeOut;
			__PlannedCacheReadCommand.SetTimeout(timeOut);
		}

		public void SetReadingAllowed() {
			__IsReadingAllowed = true;
		}

		/**
		 * Stays true from SetReadingAllowed until run's finally block, so it covers both a queued
		 * read and a read in progress.
		 */
		public boolean IsReadingNow() {
			return __IsReadingAllowed;
		}

		/**
		 * In ImagingSourceToHost mode the buffer goes to the listener and is never cached; in
		 * other modes it waits in __ReadingCache for ReadSectors.
		 */
		private void PutBlockToReadCache(BlockOfSectors block, CopyBuffer result) {
			if (__Mode == ATADiskMode.ImagingSourceToHost) {
				if (result == null) {
					throw new UnsupportedOperationException("CopyBuffer.Result() == null");
				}
				// Only blocks that PlanReadingInCache announced as Postponed get marked true here,
				// so ReadSectors can tell they were already delivered.
				if (__PostponedReadBlocks.containsKey(block)) {
					__PostponedReadBlocks.put(block, true);
				}
				__BlockReadInCacheListener.Received(result, block);
			} else {
				synchronized (__ReadingCache) {
					__ReadingCache.put(block, result);
				}
			}
		}

		/**
		 * Waits in 5-second slices and rechecks the flag, so a notify sent before this thread
		 * waits is still caught within 5 s.
		 */
		private void WaitReadInCacheMonitor() throws InterruptedException {
			synchronized (__ReadInCacheMonitor) {
				while (!__IsReadingAllowed) {
					__ReadInCacheMonitor.wait(5000);
				}
			}
		}

		/**
		 * Compares the time elapsed since __StartTime, divided by 1000, with the planned command's
		 * timeout.
		 */
		@SuppressWarnings("unused")
		public boolean IsTimeout() {
			long time = ATADiskCommand.CalculateCommandTime(__StartTime) / 1000;
			return time >= __PlannedCacheReadCommand.Timeout();
		}

		@Override
		public void run() {
			while (!__Stopped) {
				try {
					WaitReadInCacheMonitor();
				} catch (InterruptedException ex) {
					return;
				}
				// Stop sets the allowed flag too, so this check keeps a stop from being taken as a
				// read request.
				if (__Stopped) {
					return;
				}
				// IsNew guards against running the same planned command twice; MakeOld in the
				// finally block marks it as consumed.
				if (__PlannedCacheReadCommand != null && __PlannedCacheReadCommand.IsNew()) {
					// The key is built before the run, so it records the LBA range that was
					// requested even if the command is changed later.
					BlockOfSectors blockOfSectors = new BlockOfSectors(__PlannedCacheReadCommand.LBA(), __PlannedCacheReadCommand.LBCount(),
							new Date().getTime());
					try {
						__StartTime = System.nanoTime();
						__PlannedCacheReadCommand.run();
						if (__Stopped) {
							return;
						}
						// InitializeFields (called through RegisterInLinux) can null the planned
						// command during the run; the result is then dropped.
						if (__PlannedCacheReadCommand == null) {
							continue;
						}
						CopyBuffer result = (CopyBuffer) __PlannedCacheReadCommand.Result();
						if (result.Result() == null) {
							throw new UnsupportedOperationException("CopyBuffer.Result() == null");
						}
						PutBlockToReadCache(blockOfSectors, result);
					} catch (Exception e) {
						Object operationResult = __PlannedCacheReadCommand.Result();
						if (operationResult != null) {
							CopyBuffer exceptionBuffer = (CopyBuffer) operationResult;
							exceptionBuffer.Fill(new SCSIResultWithData(e), 0);
							PutBlockToReadCache(blockOfSectors, exceptionBuffer);
						} else {
							try {
								CopyBuffer exceptionBuffer = ATADisk.CopyBufferManager().Allocate();
								exceptionBuffer.Fill(new SCSIResultWithData(SCSIResult.scsiLinuxDeviceDisabled, 0), 0);
								PutBlockToReadCache(blockOfSectors, exceptionBuffer);
							} catch (CopyBufferAllocationException ex) {
								TalvodorLogger.WriteCritical(ex);
							}
						}
					} finally {
						// Clearing the flag last releases the callers spinning in WaitReading,
						// WaitReadingWithRarePowerChecks and TryGetSectorsFromCache.
						if (__PlannedCacheReadCommand != null) {
							__PlannedCacheReadCommand.MakeOld();
						}
						__IsReadingAllowed = false;
					}
				}
			}
		}
	}

	/**
	 * Static, so a buffer read on one disk instance can be picked up by another instance's
	 * WriteSectors for the same LBA range.
	 */
	protected static final Hashtable<BlockOfSectors, CopyBuffer> __SectorsToWrite = new Hashtable<BlockOfSectors, CopyBuffer>();
	/**
	 * The first ATADisk constructor creates it with 2 * 1024 * 1024 = 2,097,152 as the buffer
	 * size. Later sizes are ignored.
	 */
	protected static CopyBufferManager __CopyBufferManager;
	/**
	 * Static holder for the most recent read buffer outside disk-to-disk copy mode.
	 */
	protected static CopyBuffer __ReadBufferToBeSent;
	private ScsiReadSectorsCommand __PlannedCacheReadCommand;
	private ReadInCacheThread __ReadInCacheThread;
	private ATADiskWritingThread __WritingThread;
	private final Object __ReadInCacheMonitor;
	private final Object __WritingMonitor;
	protected String __DeviceBlockFolder;
	protected char __DeviceLetter;
	protected String __UnreadableSectorsPattern;
	protected ATADiskMode __Mode;
	/**
	 * The buffer last given to the writer. It is kept until AddWrittenSectorToCache reports that
	 * all its bytes were written, so a repeated WriteSectors for that block can reuse it.
	 */
	private CopyBuffer __LastNotWrittenData;
	private long __LastNotWrittenLBA;
	private ScsiWriteSectorsCommand __WritingCommand;

	/**
	 * -1 means no handle is open; OpenDevice reuses any handle above 0.
	 */
	private int __DeviceHandle;

	private MediaScanner __MediaScanner;
	/**
	 * Set only while ReadSectors waits on the common thread; IsDiskReading uses it so
	 * GetPowerOnChannel can throttle.
	 */
	private boolean __IsReadingUsingCommonThread;
	protected boolean __IsWritingUsingOtherThreads;
	protected boolean __IsInByteBufferUsageMode;
	private FillEraser __FillEraser;

	private IBlockReceivedListener __BlockReadInCacheListener;

	/**
	 * Null until SetLastReadResult is called. PlanReadingInCache starts a read immediately only
	 * when this is scsiOk.
	 */
	private SCSIResult __LastReadResult;

	/**
	 * false when a block has been announced to the listener as Postponed, true once the reader has
	 * delivered it.
	 */
	private HashMap<BlockOfSectors, Boolean> __PostponedReadBlocks;

	private CommonThread __CommonThread;
	private final Object __CommonActionMonitor;
	private final Object __CommonResultMonitor;

	/**
	 * Order matters here. The shared buffer manager must exist before StartWritingThread frees all
	 * its buffers, and each cache and monitor is created just before the thread that uses it.
	 * StartWritingThread also clears the static __SectorsToWrite.
	 */
	public ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
		super(channel, location, deviceId, identifyData);

		__Mode = ATADiskMode.Standard;
		__IsInByteBufferUsageMode = false;

		CreateCopyBufferManagerIfNotExists(2 * 1024 * 1024);

		__LockObject = new Object();
		__IsReadingUsingCommonThread = false;
		__IsWritingUsingOtherThreads = false;

		Initialize();

		__ReadingCache = new Hashtable<BlockOfSectors, CopyBuffer>();
		__ReadInCacheMonitor = new Object();
		StartReadInCacheThread();

		__WritingCache = new ArrayList<SCSIResultWithData>();
		__WritingMonitor = new Object();
		StartWritingThread();

		__PostponedReadBlocks = new HashMap<BlockOfSectors, Boolean>();

		__CommonActionMonitor = new Object();
		__CommonResultMonitor = new Object();
		StartCommonThread(deviceId);
	}

	protected native void CloseDevice(int deviceId);

	/**
	 * Opens the device; the Java wrapper below treats any negative return as failure and waits 500
	 * ms before retrying only after -1.
	 */
	protected native int OpenDevice(char deviceLetter, boolean readMode, boolean writeMode);

	public native int ReadPassThrough(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int bytesPerLB,
			int timeout);

	public native double ScsiVerify(int deviceId, boolean LBA48Supported, byte LUN, long LBA, int LBCount, byte control);

	public native int ScsiRead(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount, int bytesPerLB);

	public native int ScsiWrite(int deviceId, boolean LBA48Supported, ByteBuffer buffer, long LBA, int LBCount, int bytesPerLB);

	public static native boolean CompareByteBuffers(ByteBuffer first, ByteBuffer second, int offset, int length);

	public static native void FillRandomly(ByteBuffer buffer, int length);

	public static native int CompressBuffer(ByteBuffer source, int length, ByteBuffer destination);

	/**
	 * Builds the same locks and caches but starts no worker threads. The common thread is created
	 * but not started, __Mode is left unset, and no copy buffer manager is created here.
	 */
	protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData, boolean notUsedParameter) {
		super(channel, location, deviceId, identifyData);
		__IsInByteBufferUsageMode = false;
		__LockObject = new Object();
		__ReadingCache = new Hashtable<BlockOfSectors, CopyBuffer>();
		__WritingCache = new ArrayList<SCSIResultWithData>();
		__ReadInCacheMonitor = new Object();
		__WritingMonitor = new Object();
		__PostponedReadBlocks = new HashMap<BlockOfSectors, Boolean>();
		__CommonActionMonitor = new Object();
		__CommonResultMonitor = new Object();
		__CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
		Initialize();
	}

	/**
	 * __OSDeviceId comes from the superclass, so this runs after super(); the default pattern "0"
	 * makes MustUnreadableSectorsBeWritten true.
	 */
	private void Initialize() {
		SetFedoraDeviceBlockFolder();
		__DeviceLetter = NO_DEVICE_LETTER;
		__UnreadableSectorsPattern = "0";
		__DeviceHandle = -1;
	}

	/**
	 * True only for the pending block's own LBA, and only when the writer processed exactly the
	 * buffer's DataSize bytes; a partial write keeps the buffer pending.
	 */
	private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData result) {
		return __LastNotWrittenData != null && __LastNotWrittenLBA == LBA && result.BytesProcessed() == __LastNotWrittenData.DataSize();
	}

	/**
	 * Priority is MAX_PRIORITY - 1, which is 9 on the standard 1–10 scale.
	 */
	private void StartReadInCacheThread() {
		__ReadingCache.clear();
		__ReadBufferToBeSent = null;
		__ReadInCacheThread = new ReadInCacheThread(DEFAULT_TIMEOUT);
		__ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
		__ReadInCacheThread.start();
	}

	private void StartCommonThread(int deviceId) {
		__CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
		__CommonThread.setName("CommonThread - " + deviceId);
		__CommonThread.start();
	}

	/**
	 * Wakes on notify or every 5 s and checks power on every tenth pass. Because time starts at 1,
	 * the first check happens after nine waits, up to about 45 s. On power loss it marks the
	 * channel aborted, restarts the threads and returns the power-off result. An interrupt ends
	 * the wait and returns scsiOk.
	 */
	private SCSIResult WaitCommonThreadResult() {
		int time = 1;

		SCSIResult result = SCSIResult.scsiOk;
		boolean isCommonThreadRestarted = false;
		while (__CommonThread.IsActionAllowed() && !__CommonThread.Stopped()) {
			if (time % 10 == 0) {
				SCSIResult scsiResult = GetPowerOnChannel();
				if (scsiResult != SCSIResult.scsiOk) {
					Channel().__Aborted = true;
					result = scsiResult;
					RestartThreads();
					isCommonThreadRestarted = true;

					break;
				}
			}
			synchronized (__CommonResultMonitor) {
				try {
					__CommonResultMonitor.wait(5000);
				} catch (InterruptedException ex) {
					break;
				}
				time++;
			}
		}
		return result;
	}

	/**
	 * Reuses one command object for every disk-to-disk write, so only one write can be queued at a
	 * time.
	 */
	private void SetWritingCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int bytesPerLB) {
		if (__WritingCommand == null) {
			__WritingCommand = new ScsiWriteSectorsCommand(this, copyBuffer, LBA, LBCount, bytesPerLB);
		} else {
			__WritingCommand.Set(copyBuffer, LBA, LBCount, bytesPerLB);
		}
	}

	private void StartWritingThread() {
		__SectorsToWrite.clear();
		__CopyBufferManager.FreeAll();
		__WritingThread = new ATADiskWritingThread(this, __WritingMonitor, DEFAULT_TIMEOUT);
		__WritingThread.start();
		// The priority is set after start(), so the thread may begin running at the default
		// priority.
		__WritingThread.setPriority(Thread.MAX_PRIORITY - 1);
	}

	/**
	 * For __OSDeviceId 2 as master this gives "/sys/class/scsi_device/2:0:0:0/device/block".
	 */
	protected void SetFedoraDeviceBlockFolder() {
		__DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + this.GetDirectorySuffix() + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
	}

	/**
	 * FreeAll releases every buffer of the shared manager, including buffers parked by other
	 * instances in the static table.
	 */
	private void ClearAllCaches() {
		__SectorsToWrite.clear();
		__ReadingCache.clear();
		__ReadBufferToBeSent = null;
		__WritingCache.clear();
		if (__WritingThread != null) {
			__WritingThread.Clear();
		}
		__PostponedReadBlocks.clear();
		__CopyBufferManager.FreeAll();
	}

	/**
	 * With the planned command null, the next SetReadingCommand builds a fresh
	 * ScsiReadSectorsCommand instead of reusing the old one.
	 */
	protected void InitializeFields() {
		__PlannedCacheReadCommand = null;
		__LastNotWrittenData = null;
	}

	/**
	 * Notifies so the thread leaves its monitor wait, gives it 200 ms, then interrupts it if it is
	 * still alive. It never joins the thread.
	 */
	private void StopThreadUsingMonitor(Thread thread, Object monitor) {
		try {
			synchronized (monitor) {
				monitor.notify();
			}
			Thread.sleep(200);
			if (thread.isAlive()) {
				thread.interrupt();
			}
		} catch (InterruptedException e) {
			TalvodorLogger.WriteError(e);
		}
	}

	/**
	 * Each old thread is stopped, its command buffers are released and it is woken before the
	 * replacements start. StartWritingThread then frees every shared copy buffer.
	 */
	protected void RestartThreads() {
		__ReadInCacheThread.Stop();
		ATADiskCommand.RemoveBuffers(__ReadInCacheThread);
		StopThreadUsingMonitor(__ReadInCacheThread, __ReadInCacheMonitor);

		__WritingThread.Stop();
		ATADiskCommand.RemoveBuffers(__WritingThread);
		StopThreadUsingMonitor(__WritingThread, __WritingMonitor);

		__CommonThread.Stop();
		StopThreadUsingMonitor(__CommonThread, __CommonActionMonitor);
		
		//Allocate resources for all new threads
		StartReadInCacheThread();
		StartWritingThread();
		StartCommonThread(__OSDeviceId);
	}

	/**
	 * Any location other than master or slave throws, so callers building sysfs paths fail fast on
	 * unknown locations.
	 */
	protected String GetDirectorySuffix() {
		String directorySuffix;
		if (__Location.equals(ATADeviceLocation.dlMaster)) {
			directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
		} else {
			if (__Location.equals(ATADeviceLocation.dlSlave)) {
				directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
			} else {
				throw new UnsupportedOperationException(__Location.toString());
			}
		}
		return directorySuffix;
	}

	/**
	 * Unlike SetFedoraDeviceBlockFolder, this path stops at /device, where entries take the
	 * "block:sdX" form.
	 */
	protected String GetCentOsDeviceBlockPath() {
		String directorySuffix = this.GetDirectorySuffix();
		return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix + SCSI_DEVICE_SUBDIRECTORY;
	}

	private boolean IsDiskReading() {
		return __IsReadingUsingCommonThread || __ReadInCacheThread != null && __ReadInCacheThread.IsReadingNow();
	}

	private boolean IsDiskWriting() {
		return __IsWritingUsingOtherThreads || __WritingThread != null && __WritingThread.IsWritingNow();
	}

	/**
	 * Takes the single character after "sd" or "block:sd". For example, entry "sdb" gives
	 * charAt(2) = 'b', and "block:sdc" gives charAt(8) = 'c'. If no entry matches, the letter is
	 * left unchanged.
	 */
	protected void InitializeDeviceLetter(boolean throwException) throws UnsupportedOperationException {
		// Determine the device letter by getting content of use subfolders.
		// Sample output: sdb
		SetFedoraDeviceBlockFolder();
		File deviceBlockFile = new File(__DeviceBlockFolder);
		if (!deviceBlockFile.exists()) {
			// RHEL/Centos OS folder
			__DeviceBlockFolder = GetCentOsDeviceBlockPath();
			deviceBlockFile = new File(__DeviceBlockFolder);
			if (!deviceBlockFile.exists()) {
				if (throwException) {
					throw new UnsupportedOperationException("Disk is not detected as SCSI-device: '" + __DeviceBlockFolder + "' doesn't exist");
				}
				return;
			}
			for (String deviceFile : deviceBlockFile.list()) {
				if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS)) {
					__DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
					TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
					break;
				}
			}
			return;
		}
		for (String deviceFile : deviceBlockFile.list()) {
			if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX)) {
				__DeviceLetter = deviceFile.charAt(2);
				TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
				break;
			}
			// "block:sd" entry naming
			if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS)) {
				__DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
				TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
				break;
			}
		}
	}

	/**
	 * Spins until the reader is idle; the only pause is the 1 ms sleep inside GetPowerOnChannel.
	 * On power loss it restarts the threads and unregisters the disk. The loop only ends with
	 * isReadingNow false, so any normal return is false.
	 */
	boolean WaitReading() {
		boolean isReadingNow = __ReadInCacheThread.IsReadingNow();
		while (isReadingNow) {
			SCSIResult scsiResult = GetPowerOnChannel();
			if (scsiResult != SCSIResult.scsiOk) {
				RestartThreads();
				this.UnregisterFromLinux();
				isReadingNow = false;
				break;
			}

			isReadingNow = __ReadInCacheThread.IsReadingNow();
		}
		return isReadingNow;
	}

	/**
	 * Checks power on iterations 0, 100, 200 and so on, sleeping 1 ms per pass, so roughly every
	 * 100 ms. Unlike WaitReading, it does not unregister the disk on power loss.
	 */
	boolean WaitReadingWithRarePowerChecks() {
		boolean isReadingNow = __ReadInCacheThread.IsReadingNow();
		int time = 0;
		while (isReadingNow) {
			if (time % 100 == 0) {
				SCSIResult scsiResult = GetPowerOnChannel();
				if (scsiResult != SCSIResult.scsiOk) {
					RestartThreads();
					isReadingNow = false;
					break;
				}
			}
			Helper.ThreadSleep(1);
			isReadingNow = __ReadInCacheThread.IsReadingNow();
			time++;
		}
		return isReadingNow;
	}

	/**
	 * A CopyBuffer result maps to its stored SCSIResult, or to scsiError if none is set, and a
	 * SCSIResultWithData maps to its own. Any other type throws. A non-ok wait result, such as a
	 * power loss, is returned without looking at the thread's result.
	 */
	protected SCSIResult RunInCommonThread(final ATADiskCommand command) {
		SCSIResult result = SCSIResult.scsiOk;
		__CommonThread.SetAction(new IMethodInvoker() {
			@Override
			public Object Run(Object... params) {
				command.run();
				return command.Result();
			}
		});
		__CommonThread.Notify();
		SCSIResult threadRes = WaitCommonThreadResult();
		if (threadRes == SCSIResult.scsiOk) {
			if (__CommonThread.Result() instanceof CopyBuffer) {
				CopyBuffer buffer = (CopyBuffer) __CommonThread.Result();
				result = buffer.Result() == null ? SCSIResult.scsiError : buffer.Result().SCSIResult();
			} else if (__CommonThread.Result() instanceof SCSIResultWithData) {
				SCSIResultWithData resWithData = (SCSIResultWithData) __CommonThread.Result();
				result = resWithData.SCSIResult();
			} else {
				throw new UnsupportedOperationException("RunInCommonThread(): unsupported result type");
			}
		} else {
			result = threadRes;
		}
		return result;
	}

	/**
	 * Polls InterruptThreadIfAborted in a tight loop until the thread terminates. The value
	 * returned comes from the last poll before the thread ended.
	 */
	protected SCSIResult RunInThread(ATADiskCommand command) {
		Thread thread = new Thread(command, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
		thread.setDaemon(true);
		thread.setPriority(Thread.MAX_PRIORITY - 1);
		thread.start();
		SCSIResult result = SCSIResult.scsiOk;
		while (IsThreadRunning(thread)) {
			result = InterruptThreadIfAborted(thread);
		}
		return result;
	}

	/**
	 * In disk-to-disk copy mode the buffer is parked for the target's WriteSectors; in other modes
	 * it becomes __ReadBufferToBeSent.
	 */
	protected CopyBuffer ProcessReadingResult(ScsiReadSectorsCommand command, long LBA, int LBCount, int sectorSize) {
		CopyBuffer result = (CopyBuffer) command.Result();
		if (__Mode == ATADiskMode.ImagingSourceToTarget) {
			AddSectorsToWrite(result, LBA, LBCount, sectorSize);
		} else {
			__ReadBufferToBeSent = result;
		}
		return result;
	}

	/**
	 * Returns null at once when the cache is empty. On a miss it spins while a read is in
	 * progress, then looks again. A hit is removed and routed exactly as ProcessReadingResult
	 * routes a fresh read.
	 */
	private CopyBuffer TryGetSectorsFromCache(long LBA, int LBCount, int sectorSize) {
		CopyBuffer result = null;
		if (__ReadingCache.isEmpty()) {
			return null;
		}
		BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);
		result = __ReadingCache.get(blockOfSectors);
		if (result == null) {
			// busy-wait until the background read finishes
			while (result == null && __ReadInCacheThread.IsReadingNow()) {
			}
		}
		result = __ReadingCache.get(blockOfSectors);
		if (result != null) {
			synchronized (__ReadingCache) {
				__ReadingCache.remove(blockOfSectors);
			}
			if (__Mode == ATADiskMode.ImagingSourceToTarget) {
				AddSectorsToWrite(result, LBA, LBCount, sectorSize);
			} else {
				__ReadBufferToBeSent = result;
			}
		}
		return result;

	}

	/**
	 * Get and remove happen under one lock, so a block is handed out at most once; a missing block
	 * yields null.
	 */
	CopyBuffer TakeBlockFromReadCache(BlockOfSectors block) {
		if (block == null) {
			throw new IllegalArgumentException("block");
		}
		CopyBuffer result = null;
		synchronized (__ReadingCache) {
			if (__ReadingCache.isEmpty()) {
				return null;
			}
			result = __ReadingCache.get(block);
			__ReadingCache.remove(block);
			return result;
		}
	}

	/**
	 * The flag is set before the notify, so a reader that wakes from its timed wait without the
	 * notify still sees the request.
	 */
	void PerformReadingInCache(int timeOut) {
		if (__PlannedCacheReadCommand != null && __PlannedCacheReadCommand.IsNew()) {
			__ReadInCacheThread.SetTimeout(timeOut);
			__ReadInCacheThread.SetReadingAllowed();
			synchronized (__ReadInCacheMonitor) {
				__ReadInCacheMonitor.notify();
			}
		}

	}

	/**
	 * Always uses DEFAULT_TIMEOUT; PerformReadingInCache replaces it with the caller's timeout
	 * just before the read is released.
	 */
	private void SetReadingCommand(long LBA, int LBCount, int bytesPerLB, IOMode mode, boolean runRecoveryIfTimeout) {
		if (__PlannedCacheReadCommand == null) {
			__PlannedCacheReadCommand = new ScsiReadSectorsCommand(this, LBA, LBCount, bytesPerLB, mode, DEFAULT_TIMEOUT, runRecoveryIfTimeout);
		} else {
			__PlannedCacheReadCommand.Set(LBA, LBCount, bytesPerLB, mode, DEFAULT_TIMEOUT, runRecoveryIfTimeout);
		}
	}

	/**
	 * Null or free buffers are skipped. The buffer's result is replaced by a data-less clone that
	 * keeps BytesProcessed. After a failed read with a non-empty pattern, LBCount * sectorSize
	 * bytes are overwritten with the pattern, in the direct ByteBuffer or the byte array depending
	 * on the buffer kind.
	 */
	protected void AddSectorsToWrite(CopyBuffer copyBuffer, long LBA, int LBCount, int sectorSize) {
		if (copyBuffer == null || copyBuffer.IsFree()) {
			return;
		}
		SCSIResultWithData scsiResultWithData = copyBuffer.Result().CloneWithoutData();
		copyBuffer.Fill(scsiResultWithData, copyBuffer.Result().BytesProcessed());
		if (!copyBuffer.Result().SCSIResult().equals(SCSIResult.scsiOk)) {
			if (MustUnreadableSectorsBeWritten()) {
				if (copyBuffer.IsStaticByteBuffer()) {
					Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), __UnreadableSectorsPattern, LBCount, sectorSize);
				} else {
					Helper.FillByteDataWithPattern(copyBuffer.ByteData(), __UnreadableSectorsPattern, LBCount, sectorSize);
				}
			}
		}
		BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);
		__SectorsToWrite.put(blockOfSectors, copyBuffer);
	}

	/**
	 * Only the first call creates the manager; later calls with another size keep the existing
	 * one.
	 */
	protected void CreateCopyBufferManagerIfNotExists(int copyBufferSize) {
		if (__CopyBufferManager == null) {
			__CopyBufferManager = new CopyBufferManager(copyBufferSize);
		}
	}

	public static CopyBufferManager CopyBufferManager() {
		return __CopyBufferManager;
	}

	/**
	 * A power loss is turned into an abort. Any pending abort, including one set elsewhere, is
	 * then cleared: the thread is interrupted, the disk is unregistered and recovery runs, which
	 * may register it again. The method then returns scsiAborted.
	 */
	SCSIResult InterruptThreadIfAborted(Thread thread) {
		SCSIResult scsiResult = SCSIResult.scsiOk;
		synchronized (__LockObject) {
			scsiResult = GetPowerOnChannel();
			if (scsiResult != SCSIResult.scsiOk) {
				Channel().__Aborted = true;
			}
			if (Channel().__Aborted) {
				scsiResult = SCSIResult.scsiAborted;
				Channel().ClearAborted();

				thread.interrupt();
				this.UnregisterFromLinux();

				this.RunAutoRecoveryIfTimeout();
			}
		}
		return scsiResult;
	}

	/**
	 * Every state except TERMINATED counts as running, so a thread not yet started (NEW) counts
	 * too.
	 */
	boolean IsThreadRunning(Thread thread) {
		return !thread.getState().equals(Thread.State.TERMINATED);
	}

	/**
	 * Both the sysfs class folder and /dev/sdX must exist; if no letter is known yet, one is
	 * looked up without throwing.
	 */
	@Override
	public boolean IsRegisteredInOS() {
		String directorySuffix = GetDirectorySuffix();
		File classFile = new File(SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix);
		if (DeviceLetter() == NO_DEVICE_LETTER) {
			InitializeDeviceLetter(false);
		}
		File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + DeviceLetter());
		return classFile.exists() && deviceFile.exists();
	}

	public int DeviceHandle() {
		return __DeviceHandle;
	}

	/**
	 * Runs under the channel's Linux lock: it closes the handle, clears the read and write tables
	 * and removes the device. The letter is reset in finally even if the wait is interrupted.
	 */
	public void UnregisterInOS() throws IOException {
		synchronized (__Channel.LinuxOperationLock()) {
			Close(__DeviceHandle);
			__SectorsToWrite.clear();
			__ReadingCache.clear();
			String directorySuffix = GetDirectorySuffix();
			String command = String.format(UNREGISTER_COMMAND_TEMPLATE, __OSDeviceId, directorySuffix);
			Process p = Runtime.getRuntime().exec(new String[] { BASH_COMMAND, BASH_COMMAND_OPTION, command });
			try {
				p.waitFor();
			} catch (InterruptedException ex) {
				TalvodorLogger.WriteError("ATADisk.UnregisterInOS: " + ex.toString());
			} finally {
				__DeviceLetter = NO_DEVICE_LETTER;
			}
			Helper.ThreadSleep(DEVICE_REGISTRATION_DELAY);
		}
	}

	/**
	 * Unlike UnregisterInOS, it neither sleeps nor updates the device letter; RegisterInLinux
	 * looks the letter up again afterwards.
	 */
	void RegisterInOS() throws IOException {
		synchronized (__Channel.LinuxOperationLock()) {
			String command = String.format(REGISTER_COMMAND_TEMPLATE, __OSDeviceId);
			Process p = Runtime.getRuntime().exec(new String[] { BASH_COMMAND, BASH_COMMAND_OPTION, command });
			try {
				p.waitFor();
			} catch (InterruptedException ex) {
				TalvodorLogger.WriteError("ATADisk.RegisterInOS: " + ex.toString());
			} catch (IllegalMonitorStateException ex) {
				TalvodorLogger.WriteWarning("ATADisk.RegisterInOS: Didn't manage to wait till the end of p.wait()");
			}
		}
	}

	/**
	 * Waits for the previous planned read to finish, then plans the next range. It starts at once
	 * only if asked and the last read was scsiOk. Otherwise, in ImagingSourceToHost mode, the
	 * block is announced as Postponed, which needs a listener set by SetBlockReadInCacheListener.
	 * In other modes the planned read waits until ReadSectors succeeds.
	 */
	public boolean PlanReadingInCache(boolean runImmediately, ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeout,
			boolean runRecoveryIfTimeout) {
		boolean result = WaitReading();
		SetReadingCommand(LBA, LBCount, bytesPerLB, mode, runRecoveryIfTimeout);
		if (runImmediately && __LastReadResult == SCSIResult.scsiOk) {
			PerformReadingInCache(timeout);
		} else if (__Mode == ATADiskMode.ImagingSourceToHost) {
			CopyBuffer cb = new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
			BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
			__BlockReadInCacheListener.Received(cb, block);
			__PostponedReadBlocks.put(block, false);
		}
		return result;
	}

	/**
	 * Clearing the caches after switching mode also frees every shared copy buffer before copying
	 * starts.
	 */
	@Override
	public void InitializeDiskToDiskCopying(String unreadableSectorsPattern, boolean calculateHash, HashType hashType) {
		if (unreadableSectorsPattern == null) {
			throw new IllegalArgumentException("unreadableSectorsPattern");
		}
		if (hashType == null) {
			throw new IllegalArgumentException("hashType");
		}
		__UnreadableSectorsPattern = unreadableSectorsPattern;
		ChangeDiskMode(ATADiskMode.ImagingSourceToTarget);
		ClearAllCaches();
		if (calculateHash) {
			__WritingThread.CreateCalculator(hashType);
		}
	}

	/**
	 * A missing block is only logged; a found buffer goes back to the shared manager.
	 */
	void RemoveBlockFromSectorsToWrite(long LBA, int LBCount) {
		BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);
		CopyBuffer copyBuffer = __SectorsToWrite.get(blockOfSectors);
		if (copyBuffer == null) {
			TalvodorLogger.WriteWarning("RemoveBlockFromSectorsToWrite(): CopyBuffer is not found in __SectorsToWrite");
		}
		__SectorsToWrite.remove(blockOfSectors);
		//TODO: does __CopyBufferManager belong to ATADisk? Probably not.
		if (copyBuffer != null) {
			__CopyBufferManager.Free(copyBuffer);
		}
	}

	boolean IsChecksumBeingCalculated() {
		return __WritingThread.IsChecksumBeingCalculated();
	}

	@Override
	void UpdateChecksumCalculationState(byte[] checksumState) {
		if (checksumState == null) {
			throw new IllegalArgumentException("checksumState");
		}
		__WritingThread.UpdateChecksumCalculationState(checksumState);
	}

	@Override
	byte[] GetChecksumCalculationState() {
		return __WritingThread.GetChecksum();
	}

	/**
	 * The checksum is read first; finally still stops the calculator, restores Standard mode and
	 * clears the caches if reading it throws.
	 */
	@Override
	public byte[] StopDiskToDiskCopying() {
		byte[] result;
		try {
			result = __WritingThread.GetChecksum();
		} finally {
			__WritingThread.StopChecksumCalculator();
			ChangeDiskMode(ATADiskMode.Standard);
			ClearAllCaches();
		}
		return result;
	}

	public void ChangeDiskMode(ATADiskMode mode) {
		__Mode = mode;
	}

	/**
	 * Stops only the reader thread; the writer and common threads keep running.
	 */
	@Override
	void Uninstall() {
		if (__ReadInCacheThread != null) {
			__ReadInCacheThread.Stop();
		}
		ClearAllCaches();
	}

	/**
	 * Appends every result, and clears the pending buffer only when it was written in full.
	 */
	void AddWrittenSectorToCache(SCSIResultWithData result, long LBA) {
		if (result == null) {
			throw new IllegalArgumentException("result");
		}
		synchronized (__WritingCache) {
			if (IsLastNotWrittenBlockWasWritten(LBA, result)) {
				__LastNotWrittenLBA = -1;
				__LastNotWrittenData = null;
			}
			__WritingCache.add(result);
		}
	}

	/**
	 * The snapshot and the writer's IsWritingNow flag are taken under the lock that
	 * AddWrittenSectorToCache uses, so no result is lost between copying and clearing.
	 */
	@Override
	SCSIWritingResultSet FlushDiskToDiskCopyModeState() {
		SCSIWritingResultSet result = null;
		synchronized (__WritingCache) {
			SCSIResultWithData[] resultsWithData = Helper.ConvertToArray(__WritingCache, SCSIResultWithData.class);
			result = new SCSIWritingResultSet(resultsWithData, __WritingThread.IsWritingNow());
			__WritingCache.clear();
		}
		return result;
	}

	/**
	 * The superclass runs first; the sysfs delete runs only if the device currently shows up in
	 * the OS.
	 */
	@Override
	public void UnregisterFromLinux() {
		super.UnregisterFromLinux();

		try {
			if (IsRegisteredInOS()) {
				UnregisterInOS();
			}
		} catch (IOException ex) {
			TalvodorLogger.WriteError("ATADisk.UnregisterIfAvailalble: " + ex.toString());
		}
	}

	/**
	 * Looks up the letter, closes any open handle, then forgets the letter and rescans, since the
	 * kernel may assign a different letter. InitializeFields drops the planned read, so the next
	 * PlanReadingInCache builds a new command. Only a handle above 0 is closed.
	 */
	@Override
	public void RegisterInLinux() {
		super.RegisterInLinux();
		try {
			synchronized (__ReadingCache) {
				__ReadingCache.clear();
			}
			if (__DeviceLetter == NO_DEVICE_LETTER) {
				InitializeDeviceLetter(false);
			}
			if (__DeviceHandle > 0) {
				Close(__DeviceHandle);
			}
			__DeviceLetter = NO_DEVICE_LETTER;

			RegisterInOS();
			if (__DeviceLetter == NO_DEVICE_LETTER) {
				InitializeDeviceLetter(false);
			}

			InitializeFields();
		} catch (IOException ex) {
			TalvodorLogger.WriteError("ATADisk.RegisterIfNotAvailable: " + ex.toString());
		}
	}

	/**
	 * Makes up to 10 attempts. After each -1 it sleeps 500 ms (up to 5 s in total), while other
	 * negative values are retried at once. On failure the message says whether the /dev/sdX file
	 * is missing.
	 */
	public int OpenDevice(boolean readMode, boolean writeMode) {
		synchronized (__OpenCloseDeviceLockObject) {
			if (__DeviceHandle > 0) {
				return __DeviceHandle;
			}

			if (__DeviceLetter == NO_DEVICE_LETTER) {
				InitializeDeviceLetter(false);
			}
			if (__DeviceLetter == NO_DEVICE_LETTER) {
				throw new UnsupportedOperationException(
						"Drive letter is not initialized. Disk must be registered by one of InsightHelper methods.");
			}
			int deviceId = -1;
			int tryings = 0;
			while (deviceId < 0 && tryings < 10) {

				deviceId = OpenDevice(__DeviceLetter, readMode, writeMode);
				tryings++;
				if (deviceId == -1) {
					Helper.ThreadSleep(500);
				}
			}// TODO: put this logic into NATIVE

			if (deviceId < 0) {
				File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + __DeviceLetter);
				if (!deviceFile.exists()) {
					throw new UnsupportedOperationException("Unable to open device. Device file 'sd" + __DeviceLetter + "' doesn't exist!");
				}
				throw new UnsupportedOperationException("Unable to open device: deviceId < 0 after OpenDevice()");
			}

			__DeviceHandle = deviceId;

			return deviceId;
		}
	}

	/**
	 * Negative handles are ignored; the handle is reset to -1 whatever the native close does.
	 */
	public void Close(int deviceId) {
		if (deviceId < 0) {
			return;
		}
		synchronized (__OpenCloseDeviceLockObject) {
			CloseDevice(deviceId);
			__DeviceHandle = -1;
		}
	}

	public char DeviceLetter() {
		return __DeviceLetter;
	}

	@Override
	public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control) throws ATADeviceException {
		throw new UnsupportedOperationException("Inquiry");
	}

	@Override
	public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA) throws ATADeviceException {
		throw new UnsupportedOperationException("ReadCapacity");
	}

	/**
	 * In disk-to-disk copy mode byteData is not written: the buffer read for the same LBA range
	 * is. If that buffer is missing, the buffer still pending from the last write is reused, or
	 * scsiTimeout is returned if there is none. The call returns before the write finishes. For
	 * example, 256 sectors of 512 bytes report 131072 bytes, and the real outcome arrives later
	 * through AddWrittenSectorToCache.
	 */
	@Override
	public SCSIResultWithData WriteSectors(byte[] byteData, ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB) throws ATADeviceException {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}
		if (byteData == null) {
			throw new IllegalArgumentException("byteData");
		}
		SCSIResultWithData result;
		if (__Mode == ATADiskMode.ImagingSourceToTarget) {
			BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);
			CopyBuffer readingBuffer = __SectorsToWrite.get(blockOfSectors);
			__SectorsToWrite.remove(blockOfSectors);
			if (readingBuffer == null) {
				TalvodorLogger.WriteWarning(blockOfSectors.toString() + ". "
						+ "WriteSectors(): readingBuffer is null. It wasn't found in __Sectors to write");
				if (__LastNotWrittenData == null) {
					TalvodorLogger.WriteInfo("Block of sectors was not read: LBA - " + LBA + ", LBCount = " + LBCount);
					return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
				}
				readingBuffer = __LastNotWrittenData;
				__LastNotWrittenData = null;
				__LastNotWrittenLBA = -1;
			} else {
				__LastNotWrittenData = readingBuffer;
				__LastNotWrittenLBA = LBA;
			}
			// Only one write can be queued, so this spins until the writer is idle, restarting the
			// threads if power drops.
			while (__WritingThread.IsWritingNow()) {
				SCSIResult scsiResult = GetPowerOnChannel();
				if (scsiResult != SCSIResult.scsiOk) {
					RestartThreads();
					return new SCSIResultWithData(scsiResult, 0);
				}

			}
			SetWritingCommand(readingBuffer, LBA, LBCount, bytesPerLB);

			__WritingThread.SetCommand(__WritingCommand);
			__WritingThread.SetWritingAllowed();
			synchronized (__WritingMonitor) {
				__WritingMonitor.notify();
			}

			result = new SCSIResultWithData(SCSIResult.scsiOk, __WritingCommand.LBCount() * __WritingCommand.BytesPerLB());
		} else {
			ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(this, byteData, LBA, LBCount, bytesPerLB);
			SCSIResult scsiResult = SCSIResult.scsiError;
			try {
				__IsWritingUsingOtherThreads = true;
				scsiResult = RunInCommonThread(command);
			} finally {
				__IsWritingUsingOtherThreads = false;
			}
			// On power loss the command result is not read; a zero-byte result with the power
			// status is returned instead.
			if (scsiResult == SCSIResult.sourcePowerOff || scsiResult == SCSIResult.targetPowerOff) {
				return new SCSIResultWithData(scsiResult, 0);
			} else {
				result = (SCSIResultWithData) command.Result();
				if (__WritingThread.IsChecksumBeingCalculated()) {
					__WritingThread.UpdateHashCalculation(command);
				}
			}
		}
		if (result.Exception() != null) {
			throw new ATADeviceException(result.Exception());
		}
		return result;
	}

	/**
	 * Always writes synchronously through the common thread, whatever the disk mode, and feeds no
	 * hash calculation.
	 */
	public SCSIResultWithData WriteSectors(CopyBuffer copyBuffer, byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)
			throws ATADeviceException {
		if (location == null) {
			throw new IllegalArgumentException("location");
		}
		if (copyBuffer == null) {
			throw new IllegalArgumentException("copyBuffer");
		}

		ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(this, copyBuffer, LBA, LBCount, bytesPerLB);
		SCSIResult scsiResult = SCSIResult.scsiError;
		try {
			__IsWritingUsingOtherThreads = true;
			scsiResult = RunInCommonThread(command);
		} finally {
			__IsWritingUsingOtherThreads = false;
		}
		if (scsiResult == SCSIResult.sourcePowerOff || scsiResult == SCSIResult.targetPowerOff) {
			return new SCSIResultWithData(scsiResult, 0);
		}
		SCSIResultWithData result = (SCSIResultWithData) command.Result();
		if (result.Exception() != null) {
			throw new ATADeviceException(result.Exception());
		}
		return result;
	}

	@Override
	public CopyBuffer ReadSectors(ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut) throws ATADeviceException {
		return ReadSectors(location, LBA, LBCount, bytesPerLB, mode, timeOut, true);
	}

	/**
	 * A pending abort is cleared, recovery runs and scsiAborted is returned. Next the read-ahead
	 * cache is tried, and in ImagingSourceToHost mode a block already delivered to the listener
	 * returns Postponed without a read. Otherwise the common thread reads the range. A successful
	 * read releases the planned read-ahead.
	 */
	public CopyBuffer ReadSectors(ATADeviceLocation location, long LBA, int LBCount, int bytesPerLB, IOMode mode, int timeOut, boolean runRecoveryIfTimeout)
			throws ATADeviceException {

		if (location == null) {
			throw new IllegalArgumentException("location");
		}
		if (mode == null) {
			throw new IllegalArgumentException("mode");
		}

		CopyBuffer copyBuffer = null;
		if (Channel().IsAborted()) {
			Channel().ClearAborted();
			RunAutoRecoveryIfTimeout();
			return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted, 0));
		}

		copyBuffer = TryGetSectorsFromCache(LBA, LBCount, bytesPerLB);
		if (copyBuffer != null) {
			if (copyBuffer.IsFree()) // to avoid NPE
			{
				return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiOk, 0));
			}
			return copyBuffer;
		} else if (__Mode == ATADiskMode.ImagingSourceToHost) {

			BlockOfSectors block = new BlockOfSectors(LBA, LBCount);
			Boolean wasBlockRead = __PostponedReadBlocks.get(block);
			__PostponedReadBlocks.remove(block);
			if (wasBlockRead != null && wasBlockRead) {
				return new CopyBuffer(new SCSIResultWithData(SCSIResult.Postponed, 0));
			}
		}

		ScsiReadSectorsCommand command = new ScsiReadSectorsCommand(this, LBA, LBCount, bytesPerLB, mode, timeOut, runRecoveryIfTimeout);
		try {
			__IsReadingUsingCommonThread = true;
			SCSIResult scsiResult = RunInCommonThread(command);

			// The result is routed before the power check, so even on power loss the buffer may be
			// parked or kept as __ReadBufferToBeSent.
			copyBuffer = ProcessReadingResult(command, LBA, LBCount, bytesPerLB);
			if (scsiResult == SCSIResult.sourcePowerOff || scsiResult == SCSIResult.targetPowerOff || scsiResult == SCSIResult.scsiAborted) {
				return new CopyBuffer(new SCSIResultWithData(scsiResult, 0));
			}
		} finally {
			__IsReadingUsingCommonThread = false;
		}
		if (copyBuffer == null) {
			return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiAborted, 0));
		} else if (copyBuffer.IsFree()) {
			return new CopyBuffer(new SCSIResultWithData(SCSIResult.scsiOk, 0));
		}
		if (copyBuffer.Result().SCSIResult() == SCSIResult.scsiOk) {
			PerformReadingInCache(timeOut);
		}
		if (copyBuffer.Result().Exception() != null) {
			throw new ATADeviceException(copyBuffer.Result().Exception());
		}
		return copyBuffer;
	}

	/**
	 * Any running scan is stopped first, so at most one MediaScanner per disk runs.
	 */
	void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType, int timeout) {
		MediaScanEnd();
		__MediaScanner = new MediaScanner(this, startLBA, endLBA, mediaScanType, timeout);
		__MediaScanner.start();
	}

	void MediaScanEnd() {
		if (__MediaScanner != null) {
			__MediaScanner.Stop();
			__MediaScanner = null;
		}
	}

	/**
	 * Polls every 5 ms, at most 30000 / 5 = 6000 times. An interrupted sleep does not advance the
	 * counter. It returns ataRDYTimeout if no result arrives, and needs a scan started by
	 * MediaScanStart.
	 */
	ATAResultWithData MediaScanRead(Long LBA) {
		ATAResultWithData result = null;
		final int TIMEOUT = 30000;
		int timePassed = 0;
		while (result == null && timePassed < TIMEOUT) {
			result = __MediaScanner.TakeOutResult(LBA);
			try {
				Thread.sleep(5);
				timePassed += 5;
			} catch (InterruptedException ex) {
				TalvodorLogger.WriteError(ex);
			}
		}
		if (result == null) {
			result = new ATAResultWithData(ATAResult.ataRDYTimeout, 0x0);
		}
		return result;
	}

	ATAResultWithData[] MediaScanFlushResults() {
		if (__MediaScanner == null) {
			return new ATAResultWithData[0];
		}
		return __MediaScanner.TakeOutAllResults();
	}

	void StartFillEraser(Long startLBA, Long endLBA, FillType type, String pattern) {
		StopFillEraser();
		__FillEraser = new FillEraser(this, startLBA, endLBA, type, pattern);
		__FillEraser.start();
	}

	/**
	 * The eraser reference is kept after Stop, so FlushFillEraserResults can still drain its
	 * results.
	 */
	void StopFillEraser() {
		if (__FillEraser != null) {
			__FillEraser.Stop();
		}
	}

	SCSIResultWithData[] FlushFillEraserResults() {
		SCSIResultWithData[] result = new SCSIResultWithData[0];
		if (__FillEraser != null) {
			result = __FillEraser.TakeOutAllResults();
		}
		return result;
	}

	HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults() {
		if (__WritingThread != null) {
			return __WritingThread.FlushSignatureFinderResults();
		} else {
			return new HashMap<BlockOfSectors, Integer>();
		}
	}

	void SetBlockReadInCacheListener(IBlockReceivedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener");
		}
		__BlockReadInCacheListener = listener;
	}

	IBlockReceivedListener BlockReadInCacheListener() {
		return __BlockReadInCacheListener;
	}

	void SetWritingMode(boolean value) {
		__IsWritingUsingOtherThreads = value;
	}

	/**
	 * Every worker is stopped and woken through its monitor so it can leave its wait; nothing is
	 * restarted, and the device handle is closed last.
	 */
	@Override
	void Stop() {
		MediaScanEnd();
		StopFillEraser();

		__CommonThread.Stop();

		synchronized (__CommonActionMonitor) {
			__CommonActionMonitor.notify();
		}

		if (__ReadInCacheThread != null) {
			__ReadInCacheThread.Stop();
		}
		if (__WritingThread != null) {
			__WritingThread.Stop();
		}
		synchronized (__ReadInCacheMonitor) {
			__ReadInCacheMonitor.notify();
		}
		synchronized (__WritingMonitor) {
			__WritingMonitor.notify();
		}

		Close(__DeviceHandle);
	}

	public void SetByteBufferUsageMode() {
		__IsInByteBufferUsageMode = true;
	}

	public void ClearByteBufferUsageMode() {
		__IsInByteBufferUsageMode = false;
	}

	public boolean IsInByteBufferUsageMode() {
		return __IsInByteBufferUsageMode;
	}

	public ATADiskMode Mode() {
		return __Mode;
	}

	public boolean IsInAnyImagingMode() {
		return __Mode != ATADiskMode.Standard;
	}

	@Override
	public boolean IsInDiskToDiskCopyMode() {
		return __Mode == ATADiskMode.ImagingSourceToTarget;
	}

	/**
	 * After the superclass abort, fresh worker threads replace the ones that may be stuck in the
	 * aborted command.
	 */
	@Override
	public void AbortCurrentOperation() {
		super.AbortCurrentOperation();
		RestartThreads();
	}

	/**
	 * Reads target or source power over GPIO, depending on the channel, and retries once before
	 * reporting it off. While a read or write is running it sleeps 1 ms, which paces the spin
	 * loops that call it.
	 */
	public SCSIResult GetPowerOnChannel() {
		boolean boolResult = false;
		if (__Channel.IsTarget()) {
			boolResult = GPIOMediator.Instance().TargetDevicePower();
			if (!boolResult) {
				boolResult = GPIOMediator.Instance().TargetDevicePower();
			}
			if (!boolResult) {
				return SCSIResult.targetPowerOff;
			}
		} else {
			boolResult = GPIOMediator.Instance().SourceDevicePower();
			if (!boolResult) {
				boolResult = GPIOMediator.Instance().SourceDevicePower();
			}
			if (!boolResult) {
				return SCSIResult.sourcePowerOff;
			}
		}

		if (IsDiskReading() || IsDiskWriting()) {
			Helper.ThreadSleep(1);
		}

		return SCSIResult.scsiOk;
	}

	/**
	 * ATA IDENTIFY words 10–19 hold the serial number, with the two bytes of each 16-bit word
	 * swapped, so the bytes are swapped back before decoding.
	 */
	public String SerialNumber() {
		byte[] serialNumberBytes = new byte[20]; // 10 words
		System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);
		Helper.SwapWordBytes(serialNumberBytes);
		return new String(serialNumberBytes).trim();
	}

	/**
	 * IDENTIFY words 27–46 hold the model string, byte-swapped per word like the serial number.
	 */
	public String Model() {
		byte[] bytes = new byte[40]; // 20 words
		System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);
		Helper.SwapWordBytes(bytes);
		return new String(bytes).trim();
	}

	/**
	 * IDENTIFY words 23–26 hold the firmware revision as 8 word-swapped bytes.
	 */
	public String FirmwareRevision() {
		byte[] bytes = new byte[8];
		System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);
		Helper.SwapWordBytes(bytes);
		return new String(bytes).trim();
	}

	/**
	 * An empty model string makes the whole label empty, even if the firmware revision and serial
	 * number are present.
	 */
	public String ToModelString() {
		String model = Model();
		if (model == null || model.isEmpty()) {
			return "";
		}
		return model + ", " + FirmwareRevision() + ", " + SerialNumber();
	}

	@Override
	public boolean equals(Object obj) {
		// Disks are equal when their model, firmware and serial strings all match, whatever their
		// channel or location.
		if (!(obj instanceof ATADisk)) {
			return false;
		}

		ATADisk other = (ATADisk) obj;
		boolean result = other.Model().equals(Model()) && other.FirmwareRevision().equals(FirmwareRevision())
				&& other.SerialNumber().equals(SerialNumber());
		return result;
	}

	@Override
	public int hashCode() {
		// Every disk returns the same hash, which stays consistent with equals; hashed collections
		// then keep all disks in one bucket.
		int hash = 7;
		return hash;
	}

	/**
	 * An empty pattern turns off the pattern fill of unreadable sectors in AddSectorsToWrite.
	 */
	public boolean MustUnreadableSectorsBeWritten() {
		return __UnreadableSectorsPattern.length() > 0;
	}

	public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
		if (pattern == null) {
			throw new IllegalArgumentException("pattern");
		}
		__UnreadableSectorsPattern = pattern;
	}

	/**
	 * Clears only the two tables, each under its own lock; no buffer goes back to the copy buffer
	 * manager.
	 */
	public void ClearCaches() {
		synchronized (__ReadingCache) {
			__ReadingCache.clear();
		}
		synchronized (__SectorsToWrite) {
			__SectorsToWrite.clear();
		}
		TalvodorLogger.WriteInfo("ReadInCache and SectorToWrite caches were cleared");
	}

	/**
	 * Uses the native pass-through read, not ScsiRead.
	 */
	public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int bytesPerLB, int timeout) {
		return ReadPassThrough(buffer, deviceId, LBA48Supported, useDMA, LBA, LBCount, bytesPerLB, timeout);
	}

	public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount, int bytesPerLB) {
		return ScsiWrite(deviceId, LBA48Supported, buffer, LBA, LBCount, bytesPerLB);
	}

	public void EnableSignatureFinder(byte[] signatureTree) {
		if (signatureTree == null) {
			throw new IllegalArgumentException("signatureTree");
		}
		// Disabling first replaces any signature tree already loaded in the writer.
		DisableSignatureFinder();
		if (__WritingThread != null) {
			__WritingThread.EnableSignatureFinder(signatureTree);
		}
	}

	public void DisableSignatureFinder() {
		if (__WritingThread != null) {
			__WritingThread.DisableSignatureFinder();
		}
	}

	public void SetLastReadResult(SCSIResult result) {
		if (result == null) {
			throw new IllegalArgumentException("result");
		}
		__LastReadResult = result;
	}

	/**
	 * Skipped for IDEBridgeChannel. Otherwise it resets the device and waits for RDY with 10000.
	 * If identify then finds a disk, it re-registers it with Linux, which also drops the planned
	 * read.
	 */
	public void RunAutoRecoveryIfTimeout() {
		if (Channel() instanceof IDEBridgeChannel) {
			return;
		}
		Channel().Reset(Location());
		ATAResult waitResult = WaitRDY(10000);
		if (waitResult == ATAResult.ataOk) {
			ATAIdentifyStatusWithData idStatus = Channel().IdentifyDevice(Location(), DEFAULT_TIMEOUT);
			if (idStatus.Status() == ATAIdentifyStatus.idsDiskDetected) {
				RegisterInLinux();
			}
		}
	}

	public void FreeAllCopyBuffers() {
		__CopyBufferManager.FreeAll();
	}
}
