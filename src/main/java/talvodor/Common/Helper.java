/*
 * Static helpers used across the program. They run shell commands and collect their output, and
 * sleep while keeping the interrupt flag. They convert ints as little-endian bytes and longs as
 * big-endian bytes, format bytes as hex, and fill or copy buffers using byte patterns. Argument
 * checks throw IllegalArgumentException with the parameter name.
 */
package talvodor.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;

public final class Helper
{
    /**
     * Uppercase digits indexed by a 4-bit value.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Runs the command through /bin/sh and returns its output (stdout and stderr);
    // "" when the command fails or exits with a non-zero code. Never returns null.
    public static String RunShellCommand(String command)
    {
        if (command == null)
            throw new IllegalArgumentException("command");

        try
        {
            // The shell's -c lets the command use pipes, redirections and other shell syntax.
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
            // stderr is merged into stdout, so one stream holds all the output and only that
            // stream has to be drained.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            // Closing the child's stdin gives it end of input at once, so a command that reads
            // input does not wait forever.
            process.getOutputStream().close();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream inputStream = process.getInputStream())
            {
                // All output is read before waitFor, so a child that fills its output pipe cannot
                // block while this thread waits for it to exit.
                inputStream.transferTo(output);
            }
            int exitCode = process.waitFor();
            String result = output.toString();

            if (exitCode != 0)
            {
                TalvodorLogger.WriteWarning("RunShellCommand('" + command + "') exit code " + exitCode + ": " + result);
                return "";
            }
            return result;
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteError(ex);
            return "";
        }
        catch (InterruptedException ex)
        {
            // The interrupt flag is set again so that callers can still see the interrupt.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    public static void ThreadSleep(long millis)
    {
        try
        {
            // An interrupt ends the sleep early; the exception is swallowed but the flag is
            // restored.
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static void ThreadSleep(long millis, int nanos)
    {
        try
        {
            Thread.sleep(millis, nanos);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    // little-endian, like the TCP packet header and BinaryDataFormatter
    public static byte[] ConvertToBytes(int value)
    {
        // Example: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        byte[] result = new byte[Integer.BYTES];
        ConvertToBytes(value, result);
        return result;
    }

    public static void ConvertToBytes(int value, byte[] destination)
    {
        if (destination == null)
            throw new IllegalArgumentException("destination");

        // Only the first 4 bytes of destination are written, so it must have at least 4.
        for (int i = 0; i < Integer.BYTES; i++)
            destination[i] = (byte)(value >>> (8 * i));
    }

    public static void ConvertToByteBuffer(int value, ByteBuffer destination)
    {
        if (destination == null)
            throw new IllegalArgumentException("destination");

        // Each relative put writes one byte, so the loop sets the byte order, not the buffer's
        // order setting. The position moves forward by 4.
        for (int i = 0; i < Integer.BYTES; i++)
            destination.put((byte)(value >>> (8 * i)));
    }

    public static int ConvertToInt(byte[] bytes)
    {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");

        int result = 0;
        for (int i = 0; i < Integer.BYTES; i++)
            result |= (bytes[i] & 0xFF) << (8 * i);
        return result;
    }

    public static int ConvertToInt(ByteBuffer buffer)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer");

        int result = 0;
        // Reads 4 bytes from the current position and moves the position past them.
        for (int i = 0; i < Integer.BYTES; i++)
            result |= (buffer.get() & 0xFF) << (8 * i);
        return result;
    }

    public static int ToUByte(byte value)
    {
        // Example: (byte)-1 gives 255.
        return value & 0xFF;
    }

    // big-endian (the byte order of SHA-384/512 words); the inverse of ConvertToLong
    public static byte[] ConvertToBytes(long value)
    {
        byte[] result = new byte[Long.BYTES];
        // Example: 0x0102030405060708L becomes {01, 02, 03, 04, 05, 06, 07, 08}.
        for (int i = 0; i < Long.BYTES; i++)
            result[i] = (byte)(value >>> (8 * (Long.BYTES - 1 - i)));
        return result;
    }

    public static long ConvertToLong(byte[] bytes)
    {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");

        long result = 0;
        for (int i = 0; i < Long.BYTES; i++)
            result = (result << 8) | (bytes[i] & 0xFF);
        return result;
    }

    public static String ConvertBytesToHexString(byte[] bytes)
    {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");

        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // The mask after the shift removes sign extension, so byte 0xAB gives "AB" and not an
            // index below zero.
            result.append(HEX_DIGITS[(b >> 4) & 0x0F]);
            result.append(HEX_DIGITS[b & 0x0F]);
        }
        return result.toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(List<T> list, Class<T> type)
    {
        if (list == null)
            throw new IllegalArgumentException("list");
        if (type == null)
            throw new IllegalArgumentException("type");

        // Array.newInstance creates an array of the runtime element type and the exact size, so
        // toArray fills it instead of allocating another.
        return list.toArray((T[])Array.newInstance(type, list.size()));
    }

    // java.library.path cannot be changed at run time on JDK 17: the native libraries are found
    // through LD_LIBRARY_PATH (or -Djava.library.path), so this does nothing.
    public static void AddLibraryDirectory(String dir) throws IOException
    {
        if (dir == null)
            throw new IllegalArgumentException("dir");
    }

    public static void SwapWordBytes(byte[] bytes)
    {
        if (bytes == null)
            throw new IllegalArgumentException("bytes");

        // i + 1 < length leaves an odd last byte unchanged: {1, 2, 3} becomes {2, 1, 3}.
        for (int i = 0; i + 1 < bytes.length; i += 2)
        {
            byte b = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = b;
        }
    }

    // pattern: hex digits ("00", "0", "DEADBEEF"); an odd count gets a leading 0
    private static byte[] ParsePattern(String pattern)
    {
        if (pattern == null)
            throw new IllegalArgumentException("pattern");

        String hex = pattern;
        if (hex.isEmpty())
            throw new IllegalArgumentException("pattern");
        // Example: "ABC" becomes "0ABC", which parses to {0x0A, 0xBC}. A non-hex character makes
        // parseInt throw NumberFormatException.
        if (hex.length() % 2 != 0)
            hex = "0" + hex;

        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    public static void FillByteDataWithPattern(ByteBuffer buffer, String pattern, int LBCount, int bytesPerLB)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer");

        // The pattern is built in a temporary array of LBCount * bytesPerLB bytes and then copied.
        byte[] bytes = new byte[LBCount * bytesPerLB];
        FillByteDataWithPattern(bytes, pattern, LBCount, bytesPerLB);
        // The duplicate shares the content but has its own position and limit, so the caller's
        // buffer position stays as it was. clear() makes the write start at index 0, and more
        // bytes than the capacity cause BufferOverflowException.
        ByteBuffer view = buffer.duplicate();
        view.clear();
        view.put(bytes);
    }

    public static void FillByteDataWithPattern(byte[] buffer, String pattern, int LBCount, int bytesPerLB)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer");

        byte[] patternBytes = ParsePattern(pattern);
        int size = LBCount * bytesPerLB;
        // The pattern repeats cyclically: "AB12" over 5 bytes gives AB 12 AB 12 AB.
        for (int i = 0; i < size; i++)
            buffer[i] = patternBytes[i % patternBytes.length];
    }

    public static int CalculateNumberCount(long value)
    {
        // A minus sign counts as a character: -42 gives 3.
        return Long.toString(value).length();
    }

    // writes the ASCII decimal digits of value from index 0 and zeroes the rest
    public static void ConvertLongToStringBytes(long value, byte[] destination)
    {
        if (destination == null)
            throw new IllegalArgumentException("destination");

        // Digits that do not fit are dropped. Example: 123 into 5 bytes gives '1', '2', '3', 0, 0.
        String digits = Long.toString(value);
        for (int i = 0; i < destination.length; i++)
            destination[i] = (i < digits.length() ? (byte)digits.charAt(i) : 0);
    }

    // a copy of the whole buffer (capacity bytes), the buffer's position unchanged
    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer)
    {
        if (buffer == null)
            throw new IllegalArgumentException("buffer");

        byte[] result = new byte[buffer.capacity()];
        ByteBuffer view = buffer.duplicate();
        view.clear();
        view.get(result);
        return result;
    }
}
