/*
 * Hashes data blocks on a worker thread. A caller posts one block with Update and notifies the
 * shared monitor; the run loop then feeds the block to a native-backed Digest and clears the
 * pending references. Clearing them makes IsRunning false, which is what WaitForHashCalculation
 * polls for before the next block is posted. Hashing failures are kept and rethrown by
 * GetChecksum.
 */
package talvodor.Crypting;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;
import dalmetix.Enums.HashType;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

public final class ChecksumCalculator extends Thread
{
	@Override
	public void run()
	{
		while (!__Stopped)
		{
			try
			{
				synchronized (__Monitor)
				{
					// The loop re-checks after each wakeup, so a notify without a posted block
					// just waits again unless Stop was called.
					while(!IsRunning())
					{
						if (__Stopped)
							return;
						__Monitor.wait();
						if (__Stopped)
							return;
					}
				}
			}
			catch (Exception ex)
			{
				TalvodorLogger.WriteError(ex);
			}
			try
			{
				if (__CurrentByteBuffer != null)
				{
					__Digest.UpdateByteBuffer(__CurrentByteBuffer, __CurrentSize);
					// The CopyBuffer goes back to its manager only after its bytes have been
					// hashed.
					ATADisk.CopyBufferManager().Free(__CopyBuffer);
				}
				else
				{
					__Digest.Update(__CurrentBytes, __CurrentSize);
				}
			}
			catch (Exception ex)
			{
				TalvodorLogger.WriteError(ex);
				__HashingError = ex;
			}
			finally
			{
				// This runs even on failure, so IsRunning turns false and a waiting poller is
				// released.
				__CopyBuffer = null;
				__CurrentBytes = null;
				__CurrentByteBuffer = null;
			}
		}
	}

	public ChecksumCalculator(int hashObjectIndex, HashType hashType, Object monitor)
	{
		super("ChecksumCalculator " + hashObjectIndex);
		if (hashType == null)
			throw new IllegalArgumentException("hashType");
		__CurrentBytes = null;
		__CurrentByteBuffer = null;
		__Monitor = monitor;
		__Digest = new Digest(hashObjectIndex, hashType);
	}

	public DigestState GetState()
	{
		return __Digest.GetState();
	}

	public String GetChecksum()
	{
		// The error is never cleared, so after one failed block every later call throws.
		if (__HashingError != null)
			throw new IllegalStateException("Hashing of a block failed", __HashingError);
		return __Digest.GetFinalDigest();
	}

	public int DigestSize()
	{
		return __Digest.DigestSize();
	}

	public void SetState(DigestState state)
	{
		if (state == null)
			throw new IllegalArgumentException("state");
		__Digest.Resume(state);
	}

	public void Update(byte[] bytes, int size)
	{
		if (bytes == null)
			throw new IllegalArgumentException("bytes");
		__CurrentSize = size;
		__CurrentBytes = bytes;
	}

	public void Update(CopyBuffer copyBuffer, int size)
	{
		if (copyBuffer == null)
			throw new IllegalArgumentException("copyBuffer");
		// Only one CopyBuffer block may be pending; posting another before the thread consumes it
		// throws.
		if (__CurrentByteBuffer != null)
			throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");
		__CopyBuffer = copyBuffer;
		__CurrentSize = size;
		__CurrentByteBuffer = copyBuffer.ByteBuffer();
	}

	public boolean IsRunning()
	{
		return ((__CurrentBytes != null) || (__CurrentByteBuffer != null));
	}

	public void Stop()
	{
		// Clearing the pending references ends any WaitForHashCalculation poll, and the notify
		// wakes the thread so it sees the flag and returns.
		__Stopped = true;
		__CurrentBytes = null;
		__CurrentByteBuffer = null;
		synchronized (__Monitor)
		{
			__Monitor.notify();
		}
	}

	public void WaitForHashCalculation()
	{
		while(IsRunning())
		{
			Helper.ThreadSleep(0,100);
		}
	}

	private Digest __Digest;
	private volatile byte[] __CurrentBytes;
	private CopyBuffer __CopyBuffer;
	private volatile ByteBuffer __CurrentByteBuffer;

	private long __LBA;
	private int __CurrentSize;
	private volatile boolean __Stopped;
	private volatile Exception __HashingError;
	private final Object __Monitor;
}
