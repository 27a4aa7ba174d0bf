/*
 * Forwards received sector blocks to a router's large channel from a dedicated thread. Received
 * stores one buffer/block pair in volatile fields and wakes the thread through a shared monitor.
 * run sends the pair as an "SLD" command packet, clears the fields and waits again. Only one pair
 * is held at a time, so Received polls until the previous pair has been sent. Stop sets the flag
 * and wakes the thread so run can leave its loop.
 */
package dalmetix;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.CommandPacketRouter;
import talvodor.Communication.IBlockReceivedListener;

public class LargeDataSender extends Thread implements IBlockReceivedListener
{
    private final CommandPacketRouter __Router;
    private volatile boolean __Stopped = false;
    private volatile CopyBuffer __BufferToSend;
    private volatile BlockOfSectors __BlockToSend;
    
    private final Object __SendMonitor;

    public LargeDataSender(CommandPacketRouter router)
    {
        if (router == null)
        {
            throw new IllegalArgumentException("router");
        }

        this.setName("LargeDataSender");
        this.setPriority(9);

        this.__Router = router;

        this.__BlockToSend = null;
        this.__BufferToSend = null;

        __SendMonitor = new Object();
    }

    /**
     * Packs the SCSI result ordinal as a byte, the block's LBA and count, the long result, the
     * status and error registers, and the buffer itself into one command. A buffer without a
     * result is rejected before anything is sent.
     */
    private void Send(CopyBuffer buffer, BlockOfSectors block)
    {
        SCSIResultWithData ar = buffer.Result(); 
        if (ar == null) throw new UnsupportedOperationException("CopyBuffer.Result() == null");
        
        CommandPacket command = new CommandPacket("SLD",
                new Object[] { 
                    (byte)ar.SCSIResult().ordinal(), 
                    block.LBA(), 
                    block.LBCount(), 
                    ar.LongResult(), 
                    ar.StatusRegister(), 
                    ar.ErrorRegister(),
                    buffer
                });

        this.__Router.SendToLargeChannel(command);
    }

    @Override
    public void run()
    {
        while (__Stopped == false)
        {
            // Both fields must be set. Clearing them after sending is what releases a caller
            // spinning in Received.
            if ((this.__BufferToSend != null) && (__BlockToSend != null)) 
            {
                Send(this.__BufferToSend, this.__BlockToSend);
                this.__BlockToSend = null;
                this.__BufferToSend = null;
            }
            
            synchronized (this.__SendMonitor)
            {
                try
                {
                    // Re-checking inside the monitor skips the wait when a new pair arrived or
                    // Stop was called after the check above.
                    if ((this.__BufferToSend == null) && (__Stopped == false))
                        this.__SendMonitor.wait();
                }
                catch (InterruptedException e)
                {
                    TalvodorLogger.WriteError(e);
                }
            }
        }
    }

    public void Stop()
    {
        this.__Stopped = true;

        synchronized (__SendMonitor)
        {
            this.__SendMonitor.notify();
        }
    }

    @Override
    public void Received(CopyBuffer buffer, BlockOfSectors block)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }

        // Wait until the sender thread has sent the previous block
        while (this.__BufferToSend != null)
        {
            Helper.ThreadSleep(0, 100);
        }

        this.__BufferToSend = buffer;
        this.__BlockToSend = block;

        synchronized (__SendMonitor)
        {
            this.__SendMonitor.notify();
        }
    }
}
