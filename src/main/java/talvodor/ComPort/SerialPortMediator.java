/*
 * Drives a serial device at a fixed path through its device file. The constructor checks that the
 * file exists. Open opens input and output streams on it and starts a SerialReader thread that
 * fills a buffer, and Write sends text straight to the output stream. Baud rate is read and set by
 * running stty shell commands on the same path, not through the streams. The reader's timer calls
 * DataReceived, which sets a flag and forwards the event to the constructor's handler; Read then
 * drains the reader's buffer and clears that flag.
 */
package talvodor.ComPort;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Common.IDataReceivedHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SerialPortMediator
{
    /**
     * Device path used for the existence check, both streams and every stty command; the name
     * returned by PortName is separate from it.
     */
    static final String DEFAULT_PORT = "/dev/ttyUSB0";
    
    /**
     * The %s receives the device path; the output must contain "speed N baud" for BaudRate to
     * parse it.
     */
    private final static String GET_BAUD_RATE_COMMAND = "stty -F %s";
    
    /**
     * %1$s is the device path and %2$s the baud rate, used for both input and output speed; the
     * flags set eight data bits and two stop bits and turn off echo, canonical input, flow control
     * and output processing.
     */
    private final static String SET_BAUD_RATE_COMMAND = "stty -F %1$s clocal cstopb cs8 -echo -echoe -echoctl -echoke -echok -icanon -icrnl -ignpar -inlcr -iexten -isig -ixon -hupcl nl0 cr0 tab0 bs0 vt0 ff0 -parity -opost -ocrnl -onlcr ispeed %2$s ospeed %2$s";

    /**
     * Markers that bracket the number in stty output, e.g. "speed 9600 baud;" yields 9600.
     */
    private final static String SPEED_WORD = "speed";
    private final static String BAUD_WORD = "baud";
    
    /**
     * Set only in the constructor, to a fixed display name.
     */
    private String __PortName;
    private final IDataReceivedHandler __DataRecievedHandler;    
    private SerialReader __Reader;
    /**
     * Set by Stop and read by the reader thread through IsStopped, hence volatile; once set it
     * stays set for this instance.
     */
    private volatile boolean __IsStopped;    
    /**
     * Set when the reader reports new data and cleared when Read drains the buffer; volatile
     * because the reader's timer thread writes it.
     */
    private volatile boolean __DataReceived; 
    private FileInputStream __InputStream;
    private FileOutputStream __OutputStream;
    
    /**
     * Fails with SerialPortException if the device file is missing, before any stream is opened; a
     * null handler is rejected because DataReceived calls it without a check.
     */
    public SerialPortMediator(IDataReceivedHandler dataReceivedHandler) throws SerialPortException
    {
        if (dataReceivedHandler == null)
            throw new IllegalArgumentException("dataReceivedHandler");
        
        File portFile = new File(DEFAULT_PORT);
        if (portFile.exists() == false)
            throw new SerialPortException("Device '" + DEFAULT_PORT + "' does not exist");
        
        __PortName = "DS Ethernet COM Port";
        __DataRecievedHandler = dataReceivedHandler;
        __IsStopped = false;
        __DataReceived = false;
    }
    
    // Called from the reader's timer after new data was received
    void DataReceived()
    {
        // Runs on the reader's timer thread, so the handler is invoked there too.
        __DataReceived = true;
        __DataRecievedHandler.DataReceived();
    }
    
    //--- Properties --- BEGIN
    public String PortName()
    {
        return __PortName;
    }
    
    public void SetPortName(String portName)
    {
    }

    /**
     * Runs stty and parses the text between the first "speed" and the first "baud"; e.g. "speed
     * 115200 baud; line = 0;" gives 115200. Throws UnsupportedOperationException if either word is
     * missing or they are out of order, and NumberFormatException if the text between them is not
     * an integer.
     */
    public int BaudRate()
    {
        int result = 0;
        
        String shellCommand = String.format(GET_BAUD_RATE_COMMAND, DEFAULT_PORT);
        String commandResult = Helper.RunShellCommand(shellCommand);
        
        int speedWordIndex = commandResult.indexOf(SPEED_WORD);
        int baudWordIndex = commandResult.indexOf(BAUD_WORD);

        if (baudWordIndex >= 0 && speedWordIndex >= 0 && baudWordIndex > speedWordIndex)
        {
            String baudRateText = commandResult.substring(speedWordIndex + SPEED_WORD.length(), baudWordIndex);
            baudRateText = baudRateText.trim();
            
            result = Integer.parseInt(baudRateText);
        }
        else
            throw new UnsupportedOperationException("GET_BAUD_RATE_COMMAND failed. Command result: " + commandResult);
        
        return result;
    }

    public void SetBaudRate(int value)
    {
        // Applies the raw-mode settings together with the given speed.
        String shellCommand = String.format(SET_BAUD_RATE_COMMAND, DEFAULT_PORT, value);
        String commandResult = Helper.RunShellCommand(shellCommand);
        
        // Only non-empty command output is logged, and only as info, not as an error.
        if (commandResult.length() > 0)
            TalvodorLogger.WriteInfo(commandResult);
    }
    
    public int ReceiveThreshold()
    {
        // Always 1, whatever is passed to the setter.
        return 1;
    }
    
    public void SetReceiveThreshold(int value)
    {
    }

    /**
     * Open reports failure only through this: it catches a missing-file error and closes both
     * streams instead of throwing.
     */
    public boolean IsOpen()
    {
        return __InputStream != null && __OutputStream != null;
    }
    
    //--- Properties --- END
    
    public void Open()
    {
        try
        {
            // Closing first releases the streams and stops any reader left by an earlier Open, so
            // a repeated Open does not keep old handles.
            Close();
            __InputStream = new FileInputStream(DEFAULT_PORT);
            __OutputStream = new FileOutputStream(DEFAULT_PORT);
            StopSerialReaderIfRunning();
            
            // The new reader reads from InputStream(), so it must be created after the input
            // stream is assigned.
            __Reader = new SerialReader(this);
            __Reader.start();        
        }
        catch (FileNotFoundException ex)
        {
            TalvodorLogger.WriteError(ex);
            // Leaves both streams null, so IsOpen returns false after a failed open.
            Close();
        }
    }
    
    public void Close()
    {
        try
        {
            // Each stream is set to null right after closing, so a second Close skips it; an
            // IOException from the input stream skips the remaining steps and is only logged.
            if (__InputStream != null)
            {
                __InputStream.close();
                __InputStream = null;
            }
            if (__OutputStream != null)
            {
                __OutputStream.close();
                __OutputStream = null;
            }
            
            StopSerialReaderIfRunning();
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteError(ex);
        }
    }
       
    
    public String Read()
    {
        // Returns everything buffered since the last call and empties the buffer; it returns an
        // empty string when nothing arrived.
        String result = __Reader.Read();
        __DataReceived = false;
        
        return result;
    }


    /**
     * Sends the text encoded with the platform default charset; write errors are logged, not
     * thrown. Open must have run, since the output stream is null until then.
     */
    public void Write(String data)
    {
        if (data == null)
            throw new IllegalArgumentException("data");
        
        try
        {
            byte[] byteData = data.getBytes();
            String s = "";
            for (byte b : byteData)
            {
                s += Integer.toHexString(b);
            }
            
            __OutputStream.write(data.getBytes());
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteError(ex);
        }
    }
    
    public void Stop()
    {
        // Signals the reader loop to end; unlike Close it leaves the streams open.
        __IsStopped = true;
    }
    
    public boolean IsStopped()
    {
        return __IsStopped;
    }
    
    public FileInputStream InputStream()
    {
        return __InputStream;
    }

    private void StopSerialReaderIfRunning()
    {
        // Stop cancels the reader's timer, which its loop treats as a stop signal; the interrupt
        // is sent as well.
        if (__Reader != null && __Reader.isAlive())
        {
            __Reader.Stop();
            __Reader.interrupt();
        }
    }
}
