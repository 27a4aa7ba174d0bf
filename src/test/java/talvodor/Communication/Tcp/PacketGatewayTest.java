package talvodor.Communication.Tcp;

import org.junit.jupiter.api.Test;

import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.IDataListener;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class PacketGatewayTest
{
    @Test
    void NioGatewayReceivesFramedPacketsAndAnswersAPing() throws Exception
    {
        LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        ChannelTcpPacketGateway gateway = new ChannelTcpPacketGateway(new IDataListener()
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
        });
        // ports of its own: the server started by the other tests holds the default ones
        gateway.__GPIOPort = 13333;
        gateway.__SendReceivePort = 14444;
        gateway.__LargePort = 14445;
        gateway.__NotifyPort = 15555;
        gateway.__InformationPort = 16666;
        gateway.Listen();

        try (Socket socket = Connect(14444))
        {
            for (byte[] body : new byte[][] { { 1, 2, 3 }, { 4, 5, 6, 7, 8 } })
            {
                socket.getOutputStream().write(Frame(body));
                assertArrayEquals(body, received.poll(5, TimeUnit.SECONDS));
            }
            socket.getOutputStream().write(Frame(new byte[] { 9 }));   // a ping: echoed, not handed on
            byte[] echo = new byte[6];
            new DataInputStream(socket.getInputStream()).readFully(echo);
            assertArrayEquals(Frame(new byte[] { 9 }), echo);
            assertTrue(received.isEmpty());
        }
    }

    private static byte[] Frame(byte[] body)
    {
        byte[] frame = new byte[body.length + 5];
        frame[0] = (byte) body.length;
        frame[4] = 1;
        System.arraycopy(body, 0, frame, 5, body.length);
        return frame;
    }

    private static Socket Connect(int port) throws Exception
    {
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
