/*
 * Base for commands run against an ATADisk. It holds the result, a timeout and a new flag, and it
 * hands out 2 MiB direct byte buffers, one for each thread. The buffers sit in a weak map keyed by
 * thread, so a buffer can be collected once its thread is; RemoveBuffers drops a buffer earlier.
 * Subclasses implement run().
 */
package dalmetix.Commands;

import dalmetix.ATADisk;

import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ATADiskCommand implements Runnable {
	public static final String THREAD_THAT_USES_COMMON_BUFFERS = "ATADiskCommand - common buffers";
	/**
	 * 2 × 1024 × 1024 = 2097152 bytes for each buffer.
	 */
	protected static final int BYTE_BUFFER_SIZE = 2 * 1024 * 1024;

	// one direct buffer per thread; the short-lived threads named THREAD_THAT_USES_COMMON_BUFFERS share one
	private static final Map<Thread, ByteBuffer> __ThreadBuffers = new WeakHashMap<Thread, ByteBuffer>();
	private static ByteBuffer __CommonBuffer;

	protected ATADisk __Disk;
	protected volatile Object __Result;
	protected int __Timeout;
	protected volatile boolean __IsNew;
	protected long __StartTime;

	protected ATADiskCommand(ATADisk device) {
		if (device == null) {
			throw new IllegalArgumentException("device");
		}
		__Disk = device;
		__Result = null;
		// Commands start with ATADisk.DEFAULT_TIMEOUT until SetTimeout changes it.
		__Timeout = ATADisk.DEFAULT_TIMEOUT;
		__IsNew = false;
	}

	public Object Result() {
		return __Result;
	}

	public boolean IsNew() {
		return __IsNew;
	}

	public void MakeOld() {
		__IsNew = false;
	}

	public void SetTimeout(int timeoutMs) {
		__Timeout = timeoutMs;
	}

	public int Timeout() {
		return __Timeout;
	}

	// microseconds since startNanoTime (a System.nanoTime() value)
	public static long CalculateCommandTime(long startNanoTime) {
		// For example, 2500000 ns elapsed gives 2500 µs.
		return (System.nanoTime() - startNanoTime) / 1000;
	}

	public static void RemoveBuffers(Thread thread) {
		if (thread == null) {
			throw new IllegalArgumentException("thread");
		}
		synchronized (__ThreadBuffers) {
			__ThreadBuffers.remove(thread);
		}
	}

	// a direct buffer of BYTE_BUFFER_SIZE bytes owned by the calling thread
	protected ByteBuffer GetByteBuffer() {
		Thread thread = Thread.currentThread();
		synchronized (__ThreadBuffers) {
			// Every thread with exactly this name gets the same buffer, so no two such threads may
			// use it at the same time.
			if (THREAD_THAT_USES_COMMON_BUFFERS.equals(thread.getName())) {
				if (__CommonBuffer == null) {
					__CommonBuffer = ByteBuffer.allocateDirect(BYTE_BUFFER_SIZE);
				}
				return __CommonBuffer;
			}
			// The lock also guards the lazy creation, so two calls from one thread get the same
			// buffer.
			ByteBuffer buffer = __ThreadBuffers.get(thread);
			if (buffer == null) {
				buffer = ByteBuffer.allocateDirect(BYTE_BUFFER_SIZE);
				__ThreadBuffers.put(thread, buffer);
			}
			return buffer;
		}
	}

	protected int OpenDevice(boolean readMode, boolean writeMode) {
		return __Disk.OpenDevice(readMode, writeMode);
	}

	// the command ended with a device error (the error registers are already in the channel's task file)
	protected void SetErrorStatus() {
		TalvodorLogger.WriteWarning(getClass().getSimpleName() + ": device error on disk " + __Disk.OSDeviceId());
	}

	public abstract void run();
}
