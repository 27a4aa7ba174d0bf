/*
 * Drives a SerialPortMediator on /dev/ttyUSB0, with the test acting as the far end through
 * ttyUSB0.peer in Standin.Dir(). One test writes through the port and reads it at the peer. It
 * then writes at the peer, waits for the mediator's data callback and polls Read until the text is
 * complete. The other test makes an empty read count as end of stream and checks that the reader
 * thread started by Open exits. Both tests close the port in finally.
 */
package dalmetix;

import talvodor.ComPort.SerialPortMediator;
import talvodor.Common.Helper;

import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

// The serial port /dev/ttyUSB0, its other end being the stand-in's ttyUSB0.peer
class SerialPortTest
{
    @Test
    void PortWritesReceivesAndReads() throws Exception
    {
        CountDownLatch received = new CountDownLatch(1);
        // The callback counts the latch down when data arrives, so the test can wait for it with a
        // timeout.
        SerialPortMediator port = new SerialPortMediator(received::countDown);
        port.Open();
        try (FileInputStream peerIn = new FileInputStream(Standin.Dir().resolve("ttyUSB0.peer").toFile());
             FileOutputStream peerOut = new FileOutputStream(Standin.Dir().resolve("ttyUSB0.peer").toFile()))
        {
            assertTrue(port.IsOpen());
            port.SetBaudRate(19200);
            assertEquals(19200, port.BaudRate());

            port.Write("ping");
            byte[] written = new byte[4];
            // assertTimeoutPreemptively runs the blocking peer read on another thread and fails
            // after 5 seconds if "ping" never arrives.
            int size = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> peerIn.read(written));
            assertEquals("ping", new String(written, 0, size, StandardCharsets.US_ASCII));

            peerOut.write("pong".getBytes(StandardCharsets.US_ASCII));
            peerOut.flush();
            // The callback may fire before all four bytes are readable, so Read is polled until
            // four characters arrive or 5 seconds pass.
            assertTrue(received.await(5, TimeUnit.SECONDS));
            StringBuilder text = new StringBuilder();
            long deadline = System.currentTimeMillis() + 5000;
            while (text.length() < 4 && System.currentTimeMillis() < deadline)
            {
                text.append(port.Read());
                // The short sleep keeps the polling loop from spinning.
                Thread.sleep(5);
            }
            assertEquals("pong", text.toString());
        }
        finally
        {
            port.Close();
        }
        assertFalse(port.IsOpen());
    }

    /**
     * True when a thread named SerialPortReader exists that was not in the earlier snapshot, so
     * readers left by previous ports are ignored.
     */
    private static boolean NewReaderAlive(Set<Thread> before)
    {
        return Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> thread.getName().equals("SerialPortReader") && !before.contains(thread));
    }

    @Test
    void ReaderEndsAtEndOfStream() throws Exception
    {
        Helper.RunShellCommand("stty -F /dev/ttyUSB0 min 0"); // a read with no data waiting is the end of the stream
        try (FileOutputStream peerOut = new FileOutputStream(Standin.Dir().resolve("ttyUSB0.peer").toFile()))
        {
            peerOut.write(0); // taken by a reader still blocked in read on a port closed before
        }
        SerialPortMediator port = new SerialPortMediator(() -> { });
        // The snapshot is taken before Open, so the reader that Open starts is the only new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        port.Open();
        try
        {
            long deadline = System.currentTimeMillis() + 5000;
            // Waits up to 5 seconds for the new reader to end on the empty read, then asserts that
            // it has gone.
            while (NewReaderAlive(before) && System.currentTimeMillis() < deadline)
                Thread.sleep(10);
            assertFalse(NewReaderAlive(before));
        }
        finally
        {
            port.Close();
            // Restores min 1 so that later opens of the port block in read until a byte arrives.
            Helper.RunShellCommand("stty -F /dev/ttyUSB0 min 1");
        }
    }
}
