/*
 * A daemon worker that executes one IMethodInvoker at a time on its own thread and hands back what
 * it returns. SetAction stores the action and raises the allowed flag under the action monitor,
 * and Notify wakes run(). run() executes the action outside any lock, then publishes the result
 * and lowers the flag under the result monitor. Stop ends the loop the next time the stopped flag
 * is checked.
 */
package talvodor.Common;

// Runs one action at a time for its owner: SetAction + Notify start it, the owner waits on the
// result monitor while IsActionAllowed() is true, then reads Result().
public class CommonThread extends Thread
{
    /**
     * Both monitors come from the owner, so the owner can wait and notify on the same objects this
     * thread uses.
     */
    private final Object __ActionMonitor;
    private final Object __ResultMonitor;
    private volatile IMethodInvoker __Action;
    private volatile boolean __IsActionAllowed;
    private volatile boolean __Stopped;
    private volatile Object __Result;

    public CommonThread(Object actionMonitor, Object resultMonitor)
    {
        if (actionMonitor == null)
            throw new IllegalArgumentException("actionMonitor");
        if (resultMonitor == null)
            throw new IllegalArgumentException("resultMonitor");

        __ActionMonitor = actionMonitor;
        __ResultMonitor = resultMonitor;
        __IsActionAllowed = false;
        __Stopped = false;
        // As a daemon, the thread does not keep the JVM alive once the other threads have ended.
        setDaemon(true);
    }

    // The flag is set here, synchronously: the owner polls IsActionAllowed() right after Notify().
    public void SetAction(IMethodInvoker action)
    {
        if (action == null)
            throw new IllegalArgumentException("action");

        synchronized (__ActionMonitor)
        {
            __Action = action;
            __Result = null;
            __IsActionAllowed = true;
        }
    }

    public void Notify()
    {
        synchronized (__ActionMonitor)
        {
            __ActionMonitor.notifyAll();
        }
    }

    public boolean IsActionAllowed()
    {
        return __IsActionAllowed;
    }

    public boolean Stopped()
    {
        return __Stopped;
    }

    public Object Result()
    {
        return __Result;
    }

    public void Stop()
    {
        __Stopped = true;
    }

    @Override
    public void run()
    {
        while (!__Stopped)
        {
            IMethodInvoker action;
            synchronized (__ActionMonitor)
            {
                while (!__IsActionAllowed && !__Stopped)
                {
                    try
                    {
                        // The one-second timeout makes the loop re-check both flags even when a
                        // Notify call came before this wait began.
                        __ActionMonitor.wait(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt ends the thread, and nothing here starts it again.
                        return;
                    }
                }
                if (__Stopped)
                    return;
                action = __Action;
            }

            // Stays null when the action throws, so after a failure the owner reads a null Result.
            Object result = null;
            try
            {
                result = action.Run();
            }
            catch (Exception ex)
            {
                TalvodorLogger.WriteError(ex);
            }
            finally
            {
                // Done in finally so that the flag is lowered and waiters are woken even when the
                // action throws.
                synchronized (__ResultMonitor)
                {
                    __Result = result;
                    __IsActionAllowed = false;
                    __ResultMonitor.notifyAll();
                }
            }
        }
    }
}
