/*
 * Runs a worker thread that scans a CopyBuffer of disk data in 512-byte sectors, using a native
 * matcher loaded from a serialized signature tree. A caller hands over one buffer at a time
 * through Find, together with its starting LBA. The worker wakes on the shared monitor, records
 * each matched sector as a one-sector block mapped to its signature id, and then clears the
 * buffer. Results collect under __MapLock until FlushResults takes and empties them; Stop ends the
 * loop.
 */
package talvodor.DataMining;

import dalmetix.BlockOfSectors;
import dalmetix.CopyBuffer;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class SignatureFinder extends Thread {
    public SignatureFinder(byte[] signatureTree, Object monitor) {
        if (monitor == null)
            throw new IllegalArgumentException("monitor");
        if (signatureTree == null)
            throw new IllegalArgumentException("signatureTree");

        this.setName("SignatureFinder");
        this.__Monitor = monitor;
        __Buffer = null;
        this.__BlockToSignatureIdMap = new HashMap<BlockOfSectors, Integer>();
        this.__MapLock = new Object();

        __SignatureStore = new SignatureStore();
        Initialize(signatureTree);
    }


    private native void Initialize(byte[] signatureTree);

    private native int MatchSignature(ByteBuffer byteBuffer, int offset);

    public void Stop() {

        this.__Stopped = true;
        this.__Buffer = null;
        Notify();
    }

    private void Notify() {
        synchronized (__Monitor) {
            __Monitor.notify();
        }
    }

    @Override
    public void run() {
        while (!__Stopped) {
            synchronized (__Monitor) {
                // The buffer is checked again after each wake, because a notify can come from Stop
                // or arrive without a new buffer. An interrupted wait is only logged.
                while (__Buffer == null) {
                    if (__Stopped) {
                        return;
                    }
                    try {
                        __Monitor.wait();
                    } catch (InterruptedException ex) {
                        TalvodorLogger.WriteError(ex);
                    }
                    if (__Stopped) {
                        return;
                    }
                }
            }

            try {
                for (int offset = 0; offset < __Buffer.DataSize(); offset += 512) {

                    // The ByteBuffer is passed only with offset 0; the later sectors of the same
                    // buffer are matched with a null buffer and their offset.
                    ByteBuffer byteBuffer = offset == 0 ?
                            __Buffer.ByteBuffer() : null;
                    int signatureId = MatchSignature(byteBuffer, offset);
                    // A negative result means no signature was found for this sector.
                    if(signatureId>=0)
                    {
                        //synchronize for thread-safe
                        synchronized(__MapLock)
                        {
                            // Each 512-byte step is one sector: with LBA 1000, offset 1536 is
                            // recorded as sector 1003.
                            long currentLBA = __LBA + (offset/512);
                            BlockOfSectors block = new BlockOfSectors(currentLBA,1);
                            __LastAddedBlock = block;
                            __BlockToSignatureIdMap.put(block, signatureId);
                        }
                    }
                }
            } catch (Exception e) {
                TalvodorLogger.WriteError(e);
            } finally{
                // The buffer is cleared even after an exception, and clearing it is what releases
                // the spin loops in Find and WaitWhileProcessing.
                __Buffer = null;
            }
        }
    }

    public void Find(CopyBuffer copyBuffer, long LBA) {
        if (copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");
        if (copyBuffer.ByteBuffer() == null)
            throw new IllegalArgumentException("copyBuffer.ByteBuffer()");

        // Only one buffer is in flight at a time: this loop returns once the worker has cleared
        // the previous buffer.
        while (__Buffer != null)
            Helper.ThreadSleep(0,1000); //wait while current buffer out of processing


        __Buffer = copyBuffer;
        __LBA  = LBA;
        Notify();
    }

    /**
     * Get compare results, and clear it
     */
    public HashMap<BlockOfSectors, Integer> FlushResults()
    {
        HashMap<BlockOfSectors, Integer> result = new HashMap<BlockOfSectors,Integer>();
        //synchronize for thread-safe
        synchronized (__MapLock)
        {
            __LastAddedBlock = null;
            result.putAll(__BlockToSignatureIdMap);
            __BlockToSignatureIdMap.clear();
        }
        return result;
    }

    public void WaitWhileProcessing()
    {
        while(__Buffer !=null)
            Helper.ThreadSleep(0,1000);
    }


    private SignatureStore __SignatureStore;
    private volatile boolean __Stopped;
    private final Object __Monitor;
    private volatile CopyBuffer __Buffer;
    private long __LBA;
    private final HashMap<BlockOfSectors,Integer> __BlockToSignatureIdMap;// map [block]=>signatureId
    private BlockOfSectors __LastAddedBlock;
    private final Object __MapLock;
}
