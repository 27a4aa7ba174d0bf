/*
 * Background thread that writes one queued SCSI write command at a time to an ATADisk, then feeds
 * the written data to an optional signature finder and checksum calculator. A caller stores the
 * command with SetCommand, calls SetWritingAllowed and notifies the shared writing monitor; the
 * thread also rechecks every 5 seconds. The allowed flag is cleared in finally, so IsWritingNow
 * turns false even after a failure. Checksum readers wait for that flag to drop, for at most the
 * timeout, before taking the digest state. Each command's copy buffer is either handed to the
 * calculator or returned to the disk's pool.
 */
package dalmetix;

import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.HashType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.Helper;
import talvodor.Common.TalvodorLogger;
import talvodor.Crypting.ChecksumCalculator;
import talvodor.Crypting.Digest;
import talvodor.Crypting.DigestState;
import talvodor.DataMining.SignatureFinder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

class ATADiskWritingThread extends Thread {
	private final ATADisk __Disk;
	private final Object __WritingMonitor;
	private final int __Timeout;
	private volatile boolean __Stopped;
	private volatile boolean __IsWritingAllowed;
	private volatile ScsiWriteSectorsCommand __Command;
	private volatile ChecksumCalculator __Calculator;
	private final Object __CalculatorMonitor;
	private volatile SignatureFinder __SignatureFinder;

	ATADiskWritingThread(ATADisk disk, Object writingMonitor, int timeoutMs) {
		super("ATADiskWriting - " + disk.OSDeviceId());
		if (writingMonitor == null)
			throw new IllegalArgumentException("writingMonitor");

		__Disk = disk;
		__WritingMonitor = writingMonitor;
		__Timeout = timeoutMs;
		__CalculatorMonitor = new Object();
	}

	@Override
	public void run() {
		while (!__Stopped) {
			try {
				synchronized (__WritingMonitor) {
					// The 5-second bound lets the loop see Stop() even when nobody notifies the
					// monitor.
					while (!__IsWritingAllowed && !__Stopped) {
						__WritingMonitor.wait(5000);
					}
				}
			} catch (InterruptedException ex) {
				// An interrupt ends the thread without writing a pending command.
				return;
			}
			if (__Stopped)
				return;

			try {
				// Write does nothing for a null command, which is what Clear() leaves when no
				// write was allowed.
				Write(__Command);
			} catch (Exception ex) {
				TalvodorLogger.WriteError(ex);
			} finally {
				// Clearing the flag in finally lets WaitForWriting and IsWritingNow see the end of
				// the write even after an exception.
				__IsWritingAllowed = false;
			}
		}
	}

	private void Write(ScsiWriteSectorsCommand command) {
		if (command == null)
			return;

		CopyBuffer copyBuffer = command.CopyBuffer();
		// Writing mode is on only while the command runs and is turned off in finally, before any
		// searching or hashing.
		__Disk.SetWritingMode(true);
		try {
			command.run();
		} finally {
			__Disk.SetWritingMode(false);
		}

		SCSIResultWithData result = (SCSIResultWithData)command.Result();
		// the command writes an unreadable block only when unreadable sectors must be written
		boolean isRead = copyBuffer.Result() == null || copyBuffer.Result().SCSIResult() == SCSIResult.scsiOk;
		// A block the source could not read counts as written only if the disk writes unreadable
		// sectors; with that setting off, a read error gives isWritten false, and the block is
		// neither searched nor hashed.
		boolean isWritten = result.SCSIResult() == SCSIResult.scsiOk && (isRead || __Disk.MustUnreadableSectorsBeWritten());

		SignatureFinder finder = __SignatureFinder;
		// Only data that were both read and written are searched. The wait finishes the finder's
		// work on the buffer before the buffer is hashed or freed below.
		if (isWritten && isRead && finder != null) {
			finder.Find(copyBuffer, command.LBA());
			finder.WaitWhileProcessing();
		}

		ChecksumCalculator calculator = __Calculator;
		// The hashed length is sectors times bytes per sector, e.g. 128 × 512 = 65536. Waiting
		// first keeps a single block in the calculator, and NotifyCalculator wakes it on the
		// calculator monitor.
		if (isWritten && calculator != null) {
			// the calculator frees the buffer once hashed
			calculator.WaitForHashCalculation();
			calculator.Update(copyBuffer, command.LBCount() * command.BytesPerLB());
			NotifyCalculator();
		} else {
			// Blocks that were not written, and every block when no hash is kept, go straight back
			// to the pool.
			ATADisk.CopyBufferManager().Free(copyBuffer);
		}
		// Called for every command, whatever its result.
		__Disk.AddWrittenSectorToCache(result, command.LBA());
	}

	private void NotifyCalculator() {
		synchronized (__CalculatorMonitor) {
			__CalculatorMonitor.notify();
		}
	}

	void SetCommand(ScsiWriteSectorsCommand command) {
		if (command == null)
			throw new IllegalArgumentException("command");

		__Command = command;
	}

	/**
	 * The last command stays stored after it is written, so SetCommand has to come before each new
	 * SetWritingAllowed.
	 */
	void SetWritingAllowed() {
		__IsWritingAllowed = true;
	}

	boolean IsWritingNow() {
		return __IsWritingAllowed;
	}

	// Drops a command that is not being written
	void Clear() {
		// Only a command not yet allowed is dropped; one being written is kept until the thread is
		// done with it.
		if (!__IsWritingAllowed)
			__Command = null;
	}

	void Stop() {
		// The run loop exits at its next check of the flag, while the calculator and finder are
		// stopped at once.
		__Stopped = true;
		StopChecksumCalculator();
		DisableSignatureFinder();
	}

	void CreateCalculator(HashType hashType) {
		if (hashType == null)
			throw new IllegalArgumentException("hashType");

		// Any earlier calculator is stopped first, so at most one runs for this thread.
		StopChecksumCalculator();
		// hash object 0 is Digest's default; each disk gets its own
		ChecksumCalculator calculator = new ChecksumCalculator(__Disk.OSDeviceId() + 1, hashType, __CalculatorMonitor);
		calculator.start();
		__Calculator = calculator;
	}

	boolean IsChecksumBeingCalculated() {
		return __Calculator != null;
	}

	// Takes back the state part of GetChecksum()
	void UpdateChecksumCalculationState(byte[] checksumState) {
		if (checksumState == null)
			throw new IllegalArgumentException("checksumState");

		ChecksumCalculator calculator = __Calculator;
		if (calculator == null) {
			TalvodorLogger.WriteWarning("UpdateChecksumCalculationState(): no checksum is being calculated");
			return;
		}
		// Lets the running write finish and its block be hashed before the state is replaced. The
		// state length is the digest size plus Digest.ADDITIONAL_STATE_BYTES.
		WaitForWriting();
		calculator.WaitForHashCalculation();
		calculator.SetState(new DigestState(calculator.DigestSize() + Digest.ADDITIONAL_STATE_BYTES, checksumState));
	}

	// The digest state (DigestSize() + 16 bytes) followed by the hex text of the final digest; empty without a hash
	byte[] GetChecksum() {
		ChecksumCalculator calculator = __Calculator;
		if (calculator == null)
			return new byte[0];

		WaitForWriting();
		calculator.WaitForHashCalculation();
		byte[] state = calculator.GetState().Bytes();
		byte[] checksum = calculator.GetChecksum().getBytes(StandardCharsets.US_ASCII);
		// For example, a 32-byte digest with 16 extra bytes gives 48 bytes of state followed by 64
		// hex characters, 112 bytes in all.
		byte[] result = new byte[state.length + checksum.length];
		System.arraycopy(state, 0, result, 0, state.length);
		System.arraycopy(checksum, 0, result, state.length, checksum.length);
		return result;
	}

	void StopChecksumCalculator() {
		ChecksumCalculator calculator = __Calculator;
		// The field is cleared before Stop(). Every method here reads it once into a local, so
		// each later call sees null.
		__Calculator = null;
		if (calculator != null)
			calculator.Stop();
	}

	// Hashes the data of a write done outside disk-to-disk copying
	void UpdateHashCalculation(ScsiWriteSectorsCommand command) {
		if (command == null)
			throw new IllegalArgumentException("command");

		ChecksumCalculator calculator = __Calculator;
		SCSIResultWithData result = (SCSIResultWithData)command.Result();
		if (calculator == null || result.SCSIResult() != SCSIResult.scsiOk)
			return;

		// Waiting both before and after means the call returns only once this command's data are
		// hashed.
		calculator.WaitForHashCalculation();
		calculator.Update(command.ByteData(), command.LBCount() * command.BytesPerLB());
		NotifyCalculator();
		calculator.WaitForHashCalculation();
	}

	void EnableSignatureFinder(byte[] signatureTree) {
		if (signatureTree == null)
			throw new IllegalArgumentException("signatureTree");

		DisableSignatureFinder();
		SignatureFinder finder = new SignatureFinder(signatureTree, new Object());
		finder.start();
		__SignatureFinder = finder;
	}

	void DisableSignatureFinder() {
		SignatureFinder finder = __SignatureFinder;
		__SignatureFinder = null;
		if (finder != null)
			finder.Stop();
	}

	HashMap<BlockOfSectors, Integer> FlushSignatureFinderResults() {
		SignatureFinder finder = __SignatureFinder;
		// Without a finder, an empty map is returned, not null.
		if (finder == null)
			return new HashMap<BlockOfSectors, Integer>();

		return finder.FlushResults();
	}

	// Waits, at most the timeout, for the block being written
	private void WaitForWriting() {
		// Polls every millisecond and returns after the timeout or on Stop(), even if the write is
		// still going.
		long deadline = System.nanoTime() + __Timeout * 1000000L;
		while (__IsWritingAllowed && !__Stopped && System.nanoTime() < deadline) {
			Helper.ThreadSleep(1);
		}
	}
}
