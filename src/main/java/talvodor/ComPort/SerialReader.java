/*
 * Background thread that reads characters from the mediator's input stream into a shared buffer
 * and tells the mediator when new data has arrived. The reading loop appends each chunk under a
 * lock and raises a flag. A timer started at the beginning of run polls that flag every few
 * milliseconds; when it is set, the timer clears it and calls the mediator's DataReceived, so a
 * burst of input yields one notification per tick. The mediator drains the buffer through Read,
 * and cancelling the timer doubles as the stop signal alongside the mediator's own stop flag.
 */
package talvodor.ComPort;

import talvodor.Common.TalvodorLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class SerialReader extends Thread
{
    /**
     * Timer period in milliseconds, so notifications come at most once every 3 ms.
     */
    private static final int DATA_RECEIVED_TIMER_PERIOD = 3;
    
    /**
     * Replaced, not cleared, by Read; guarded by __LockObject.
     */
    private StringBuilder __Buffer;
    private SerialPortMediator __Mediator;
    private volatile boolean __DataReceived;  // Set from reading cycle when data received
    /**
     * Null before run starts the timer and after Stop; IsStopped treats null as stopped.
     */
    private volatile Timer __Timer;
    private Object __LockObject;
    
    private BufferedReader __BufferedReader;
    private InputStreamReader __InputStreamReader;
    
    public SerialReader(SerialPortMediator mediator)
    {
        super("SerialPortReader");
        
        if (mediator == null)
            throw new IllegalArgumentException("mediator");

        __Buffer = new StringBuilder();
        __Mediator = mediator;
        __LockObject = new Object();
    }
    
    
    private void StartTimer()
    {
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                if (__DataReceived)
                {
                    __DataReceived = false;
                    __Mediator.DataReceived();
                }
            }
        };
        __Timer = new Timer("SerialReaderTimer");
        // Delay 0 with period 3 checks at once and then every 3 ms, on the timer's own thread.
        __Timer.schedule(timerTask, 0, DATA_RECEIVED_TIMER_PERIOD);
    }
    
    private boolean IsStopped()
    {
        // Before run calls StartTimer this also reports true.
        return __Timer == null || __Mediator.IsStopped(); 
    }
    
    /**
     * Synchronized so the mediator's call and the call in run's finally block cannot both cancel
     * the same timer; the null check makes a second call do nothing.
     */
    synchronized void Stop()
    {
        if (__Timer != null)
        {
            __Timer.cancel();
            __Timer.purge();
            __Timer = null;
        }
    }
    
    //**** Public Methods **** BEGIN
    
    public String Read()
    {
        String result;
        // Swapping in a new builder under the lock means each character is returned by exactly one
        // Read, and none is lost while run appends.
        synchronized (__LockObject)
        {
            result = __Buffer.toString();
            __Buffer = new StringBuilder();
        }
        return result;
    }

    //**** Public Methods **** END
    
    @Override 
    public void run()
    {
        // The timer must exist before the loop, because IsStopped treats a null timer as a stop
        // request.
        StartTimer();
        
        try
        {
            __InputStreamReader = new InputStreamReader(__Mediator.InputStream());
            __BufferedReader = new BufferedReader(__InputStreamReader);
            
            char[] chars = new char[8000];
            int charCount = 0;
            while (!IsStopped() && charCount >= 0)
            {
                // Reads until end of stream or a stop request; the outer condition then ends the
                // thread, since charCount is negative or IsStopped is true.
                while (true)
                {
                    charCount = __BufferedReader.read(chars);
                    // A zero-length read is retried without touching the buffer.
                    if (charCount == 0)
                        continue;
                    
                    if (charCount < 0 || IsStopped() == true)
                        break;
                    
                    synchronized (__LockObject)
                    {
                        __Buffer.append(chars, 0, charCount);
                    }
                    // Raised after the append, so the timer never signals before the data is in
                    // the buffer.
                    __DataReceived = true;
                }
            }
            
            __BufferedReader.close();
            __InputStreamReader.close();
        }
        catch (Exception ex)
        {
            TalvodorLogger.WriteCritical("COM port reading error. " + ex.toString());
        }
        finally
        {
            // Cancels the timer on every exit path, including errors, so no further notifications
            // follow.
            Stop();
        }
    }    
}
