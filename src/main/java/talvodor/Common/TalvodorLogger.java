/*
 * Static logger that writes timestamped lines to a daily file under a shared-memory folder and can
 * echo them to a console writer. The static initializer creates the folder, picks the first part
 * file for today that is not over the size limit (creating it if missing), and redirects
 * System.out and System.err into it. Every write reopens the file in append mode under one lock,
 * which also guards the methods that return the tail or the whole of the current file. The level
 * helpers only add a prefix and pass through Write.
 */
package talvodor.Common;

import dalmetix.BlockOfSectors;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TalvodorLogger 
{
    private static final String LOGS_FOLDER_NAME = "/dev/shm/Talvodor/Logs"; 
    /**
     * Part files over this size are skipped at startup; a file can grow past it while the process
     * runs, because the name is chosen only once.
     */
    private static final int MAX_FILE_LENGTH = 10000000; // 10 MBytes
    
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yy-MM-dd");
    /**
     * Used only inside methods locked on __FileLock, so calls from different threads do not share
     * the formatter at the same time.
     */
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Chosen once in the static block, so a process running past midnight keeps writing to the
     * previous day's file.
     */
    private static String __CurrentLogFileName;
    /**
     * Null until SetConsoleWriter is called; until then lines go only to the file.
     */
    private static BufferedWriter __ConsolerWriter;
    
    private static final Object __FileLock = new Object();
    
    static
    {
        // Create log folder
        File directory = new File("/dev/shm/Talvodor");
        if (directory.exists() == false)
            directory.mkdir();

        directory = new File(LOGS_FOLDER_NAME);
        if (directory.exists() == false)
            directory.mkdir();
        
        // Init file writing
        int partIndex = 0;
        
        // Example: if part 0 is over the limit and part 1 does not exist, part 1 is created and
        // the loop sees it again as an existing small file, then routes output there.
        while (true)
        {
            __CurrentLogFileName = CreateLogFileName(partIndex);

            String logFileName = GetCurrentLogFileName();
            File currentLogFile = new File(logFileName);
            if (!currentLogFile.exists())
            {
                try
                {
                    currentLogFile.createNewFile();
                } catch (IOException ex)
                {
                    // If creation fails the loop stops without redirecting output, but the chosen
                    // name stays set and Write still appends to that path.
                    System.out.printf(ex.toString());
                    break;
                }
                continue;
            }                    
            else if (currentLogFile.length() <= MAX_FILE_LENGTH)
            {
                RouteOutputAndErrorStreamToLogFile();
                break;
            }
            partIndex += 1;
        }
    }
    
    /**
     * The name is the current date as yy-MM-dd, a space, the part index and ".log".
     */
    private static String CreateLogFileName(int partIndex)
    {
        Date date = new Date();
        return DATE_FORMAT.format(date) + " " + partIndex + ".log";
    }
    
    /**
     * Skips fileSize - sizeToRead characters and reads the rest with one read call; e.g. a
     * 50000-byte file with symbolsToRead 30000 skips 20000 and reads 30000.
     */
    private static String ReadLastPartOfFile(File file, long symbolsToRead) throws IOException, FileNotFoundException
    {
        long fileSize = file.length();
        
        FileReader reader = new FileReader(file);
        
        // Reads at most symbolsToRead last chars and returns them as String
        long sizeToRead;
        if (fileSize > symbolsToRead)
            sizeToRead = symbolsToRead;
        else
            sizeToRead = fileSize;

        String result;
        try
        {
            try
            {
                reader.skip(fileSize - sizeToRead);            
            }
            catch (java.io.IOException ex)
            {
                TalvodorLogger.WriteError(ex);
                String s = "ReadLastPartOfFile(): Error when trying to skip symbols";
            }

            char[] buffer = new char[(int)sizeToRead];
            reader.read(buffer);

            result = new String(buffer);
        }
        finally
        {
            // The reader is closed even if read throws.
            reader.close();
        }
        
        return result;
    }
    
    private static void RouteOutputAndErrorStreamToLogFile()
    {
        try
        {
            String logFileName = GetCurrentLogFileName();
            // Appends, so a restart on the same day continues the existing part file; out and err
            // share one PrintStream.
            PrintStream st = new PrintStream(new FileOutputStream(logFileName, true));
            System.setErr(st);
            System.setOut(st);
        }
        catch (FileNotFoundException ex)
        {
            System.out.printf(ex.toString());
        }        
    }
    
    public static String GetCurrentLogFileName()
    {
        return LOGS_FOLDER_NAME + "/" + __CurrentLogFileName;
    }
    
    
    /**
     * Prefixes hour:minute:second.millis from Calendar without zero padding, e.g. 9:5:3.7; Write
     * then adds its own bracketed time.
     */
    public static void WriteWithTime(String message)
    {
        if (message == null)
            throw new IllegalArgumentException("message");
        
        Calendar c = Calendar.getInstance();
        String time = String.format("%d:%d:%d.%d", c.get(Calendar.HOUR), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        Write(time + " - " + message);
    }
    
    public static void Write(String message)
    {
        // The same lock covers the console writer and the log readers, so lines from different
        // threads never interleave and a read never sees a half-written line.
        synchronized (__FileLock)
        {
            FileWriter writer = null;
            File file = new File(GetCurrentLogFileName());
            
            String line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);
            try
            {
                // The file is opened and closed for each line, so the line is flushed before the
                // call returns.
                writer = new FileWriter(file, true);
                writer.append(line);
                writer.close();

                // The console gets the line only after the file write succeeded; an IOException
                // there skips the echo.
                if (__ConsolerWriter != null)
                {
                    __ConsolerWriter.write(line);
                    __ConsolerWriter.flush();
                }
            } catch (IOException e)
            {
                System.out.printf(e.toString());
            }
        }
    }

    public static void WriteToConsole(String message)
    {
        // Same line format as Write but sent only to the console writer; with none set it does
        // nothing.
        synchronized (__FileLock)
        {
            String line = String.format("[%s] %s%s", TIME_FORMAT.format(new Date()), message, CommonConstants.NEW_LINE);
            try
            {
                if (__ConsolerWriter != null)
                {
                    __ConsolerWriter.write(line);
                    __ConsolerWriter.flush();
                }
            } catch (IOException e)
            {
                System.out.printf(e.toString());
            }
        }
    }
    
    public static void Write(String prefix, Throwable e)
    {
        if (e == null)
            throw new IllegalArgumentException("e");
        if (prefix == null)
            throw new IllegalArgumentException("prefix");
        
        // The message is the prefix, the exception's toString and one stack frame per line; causes
        // are not included.
        StringBuilder sb = new StringBuilder(e.toString() + CommonConstants.NEW_LINE);
        for (StackTraceElement stackTraceElement : e.getStackTrace())
        {
            sb.append(stackTraceElement.toString() + CommonConstants.NEW_LINE);
        }

        TalvodorLogger.Write(prefix + sb.toString());
    }
    
    public static void Write(Throwable e)
    {
        if (e == null)
            throw new IllegalArgumentException("e");
        
        TalvodorLogger.Write("", e);
    }
    
    public static void Write(boolean logIt, BlockOfSectors block, String message)
    {
        // With logIt false it returns before any check, so a null block throws only when logging
        // is on.
        if (!logIt)
            return;
        
        if (block == null)
            throw new IllegalArgumentException("block");
        
        TalvodorLogger.Write(block.toString() + ". " + (message == null ? "" : message));
    }

    public static void Write(boolean logIt, long LBA, int LBCount, String message)
    {
        if (!logIt)
            return;
        
        // Same shape as the block message but built from raw values; e.g. (true, 100, 8, "x")
        // writes "Block (100, 8). x".
        TalvodorLogger.Write("Block (" + LBA + ", " + LBCount + ")" + ". " + (message == null ? "" : message));
    }

    public static void WriteCritical(String message)
    {
        if (message == null)
            throw new IllegalArgumentException("message");
        
        TalvodorLogger.Write("CRITICAL! " + message);
    }

    public static void WriteError(String message)
    {
        if (message == null)
            throw new IllegalArgumentException("message");
        
        TalvodorLogger.Write("ERROR! " + message);
    }

    public static void WriteWarning(String message)
    {
        if (message == null)
            throw new IllegalArgumentException("message");
        
        TalvodorLogger.Write("WARNING! " + message);
    }
    
    public static void WriteCritical(Throwable ex)
    {
        TalvodorLogger.Write("CRITICAL! ", ex);
    }

    public static void WriteError(Throwable ex)
    {
        TalvodorLogger.Write("ERROR! ", ex);
    }

    public static void WriteWarning(Throwable ex)
    {
        TalvodorLogger.Write("WARNING! ", ex);
    }

    public static void WriteInfo(String message)
    {
        // A null message is logged as "INFO: null" instead of being rejected.
        TalvodorLogger.Write("INFO: " + message);
    }
    
    /**
     * All writing to log file is blocked while log is read. This is needed to avoid collision when several threads use log
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String GetLastRecordsOfLog() throws FileNotFoundException, IOException
    {
        synchronized (__FileLock)
        {
            File file = new File(GetCurrentLogFileName());
            if (!file.exists())
            {
                return "GetLastRecordsOfLog(): Log file wasn't found";
            }

            String result = "";

            // Returns at most the last 30000 characters, followed by a separator line of
            // asterisks.
            int symbolsToRead = 30000;
            result = ReadLastPartOfFile(file, symbolsToRead);

            result += "\n\n ******** \n\n";

            return result;
        }
    }
    
    public static String GetAllRecordsOfLog() throws IOException
    {
        // Reads the whole current file under the lock, so no write lands partway through the read.
        synchronized (__FileLock)
        {
             File file = new File(GetCurrentLogFileName());
            if (!file.exists())
            {
                return "GetAllRecordsOfLog(): Log file wasn't found";
            }

            String result = "";

            long symbolsToRead = file.length();
            result = ReadLastPartOfFile(file, symbolsToRead);

            return result;
        }
    }        

    
    public static void SetConsoleWriter(BufferedWriter consoleWriter)
    {
        if (consoleWriter == null)
            throw new IllegalArgumentException("consoleWriter");
        
        // Replaces any earlier console writer; Write and WriteToConsole flush it after each line.
        __ConsolerWriter = consoleWriter;
    }            
    
    public static void WriteUnexpected(Throwable ex)
    {
        TalvodorLogger.Write("UNEXPECTED! ", ex);
    }
}
