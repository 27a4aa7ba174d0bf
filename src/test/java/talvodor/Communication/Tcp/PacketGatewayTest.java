/*
 * Runs ChannelTcpPacketGateway and TcpPacketGateway in-process on ports of their own and plays the
 * host with plain sockets. Each frame holds the body length in its first four bytes, a 1 at byte
 * 4, then the body. Each body a gateway accepts is queued by the listener for the test to poll.
 * The tests cover frames in a row, and a one-byte frame that is echoed and not handed on. They
 * also cover frames split across writes or around a gateway Send, Stop closing the connections,
 * and a dropped send-receive connection closing the others before the gateway listens again.
 */
package talvodor.Communication.Tcp;

import org.junit.jupiter.api.Test;

import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.IDataListener;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class PacketGatewayTest
{
    /**
     * Bodies handed to the listener; each test polls them with a 5-second timeout.
     */
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    /**
     * DataRecieved queues the raw bytes; the connection event is ignored.
     */
    private final IDataListener listener = new IDataListener()
    {
        @Override
        public void DataRecieved(DataReceivedEventObject eventObject)
        {
            received.add(eventObject.GetByteData());
        }

        @Override
        public void ConnectionEstablished()
        {
        }
    };

    // ports of its own, the usual ones moved by base: the server started by the other tests holds the default ones
    private ChannelTcpPacketGateway NioGateway(int base) throws Exception
    {
        // The port fields are set before Listen; e.g. base 10000 puts send-receive on 14444.
        ChannelTcpPacketGateway gateway = new ChannelTcpPacketGateway(listener);
        gateway.__GPIOPort = base + 3333;
        gateway.__SendReceivePort = base + 4444;
        gateway.__LargePort = base + 4445;
        gateway.__NotifyPort = base + 5555;
        gateway.__InformationPort = base + 6666;
        gateway.Listen();
        return gateway;
    }

    @Test
    void NioGatewayReceivesFramedPacketsAndAnswersAPing() throws Exception
    {
        NioGateway(10000);

        try (Socket socket = Connect(14444))
        {
            for (byte[] body : new byte[][] { { 1, 2, 3 }, { 4, 5, 6, 7, 8 } })
            {
                socket.getOutputStream().write(Frame(body));
                // Each body reaches the listener on its own and in the order it was sent.
                assertArrayEquals(body, received.poll(5, TimeUnit.SECONDS));
            }
            socket.getOutputStream().write(Frame(new byte[] { 9 }));   // a ping: echoed, not handed on
            // The echo is the whole 6-byte frame: five header bytes plus the one body byte.
            byte[] echo = new byte[6];
            new DataInputStream(socket.getInputStream()).readFully(echo);
            assertArrayEquals(Frame(new byte[] { 9 }), echo);
            // The queue is still empty, so the ping was not handed to the listener.
            assertTrue(received.isEmpty());
        }
    }

    @Test
    void NioGatewayReadsAHeaderSplitByASendOnItsPort() throws Exception
    {
        ChannelTcpPacketGateway gateway = NioGateway(10010);

        try (Socket socket = Connect(14454))
        {
            byte[] frame = Frame(new byte[] { 1, 2, 3 });
            // Two header bytes go out, then the gateway sends a packet before the rest arrives;
            // the three-byte body must still come through whole.
            WriteInTwo(socket.getOutputStream(), frame, 2, () -> gateway.Send(new byte[] { 4, 5, 6, 7, 8 }));
            assertArrayEquals(new byte[] { 1, 2, 3 }, received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void NioGatewayKeepsAPacketThatAReadCuts() throws Exception
    {
        NioGateway(10020);

        try (Socket socket = Connect(14464))
        {
            // Two 8-byte frames back to back; the split at 12 sends all of the first frame and 4
            // of the second frame's 5 header bytes in the first write.
            byte[] frames = Arrays.copyOf(Frame(new byte[] { 1, 2, 3 }), 16);
            System.arraycopy(Frame(new byte[] { 4, 5, 6 }), 0, frames, 8, 8);
            WriteInTwo(socket.getOutputStream(), frames, 12, () -> { });
            assertArrayEquals(new byte[] { 1, 2, 3 }, received.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(new byte[] { 4, 5, 6 }, received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void NioGatewayStopClosesEveryPort() throws Exception
    {
        ChannelTcpPacketGateway gateway = NioGateway(10030);

        // 14475 and 16696 are base 10030 plus the large and information ports.
        try (Socket large = Connect(14475); Socket information = Connect(16696))
        {
            Thread.sleep(200);      // accepted
            gateway.Stop();
            // read returning -1 means the gateway closed that connection.
            assertEquals(-1, large.getInputStream().read());
            assertEquals(-1, information.getInputStream().read());
        }
    }

    @Test
    void NioGatewayLosingItsHostClosesTheOtherPortsAndListensAgain() throws Exception
    {
        NioGateway(10050);

        // 15605 is the notify port and 14494 the send-receive port for base 10050; closing
        // send-receive must close notify, and a new send-receive connection must then be accepted.
        try (Socket notify = Connect(15605))
        {
            Thread.sleep(200);      // accepted
            Connect(14494).close();
            assertEquals(-1, notify.getInputStream().read());
        }
        try (Socket socket = Connect(14494))
        {
            socket.getOutputStream().write(Frame(new byte[] { 1, 2, 3 }));
            assertArrayEquals(new byte[] { 1, 2, 3 }, received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void GatewayReadsAHeaderSplitByASendOnItsPort() throws Exception
    {
        // The blocking gateway's ports are the usual ones moved by 10040, a base that no
        // NioGateway call here uses.
        TcpPacketGateway gateway = new TcpPacketGateway(listener);
        gateway.__GPIOPort = 13373;
        gateway.__SendReceivePort = 14484;
        gateway.__LargePort = 14485;
        gateway.__NotifyPort = 15595;
        gateway.__InformationPort = 16706;
        gateway.Listen();

        try (Socket socket = Connect(14484))
        {
            WriteInTwo(socket.getOutputStream(), Frame(new byte[] { 1, 2, 3 }), 2, () -> gateway.Send(new byte[] { 4, 5, 6, 7, 8 }));
            assertArrayEquals(new byte[] { 1, 2, 3 }, received.poll(5, TimeUnit.SECONDS));
        }
    }

    /**
     * Lets the step between the two writes throw checked exceptions, which Runnable cannot.
     */
    interface Step
    {
        void Run() throws Exception;
    }

    // the frame's first bytes, a pause in which the step runs, then the rest
    static void WriteInTwo(OutputStream out, byte[] frame, int split, Step between) throws Exception
    {
        out.write(frame, 0, split);
        // The 200 ms pause gives the gateway time to take the first part as a separate read before
        // the step runs.
        Thread.sleep(200);
        between.Run();
        out.write(frame, split, frame.length - split);
    }

    static byte[] Frame(byte[] body)
    {
        byte[] frame = new byte[body.length + 5];
        // Only the low length byte is set, enough for bodies under 256 bytes; e.g. body 1,2,3
        // gives 3,0,0,0,1,1,2,3.
        frame[0] = (byte) body.length;
        frame[4] = 1;
        System.arraycopy(body, 0, frame, 5, body.length);
        return frame;
    }

    static Socket Connect(int port) throws Exception
    {
        // Tries up to 51 times, 100 ms apart, because the gateway may not be accepting yet; the
        // 5-second read timeout keeps a missing reply from hanging the test.
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(5000);
                return socket;
            }
            catch (ConnectException ex)
            {
                if (attempt == 50)
                    throw ex;
                Thread.sleep(100);
            }
        }
    }
}
