package talvodor.Communication.Tcp;

import dalmetix.CopyBuffer;
import dalmetix.CopyBufferState;
import dalmetix.DrivesMediator;
import dalmetix.Standin;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATADiskMode;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;

import org.junit.jupiter.api.Test;

import talvodor.Common.ByteArrayList;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandPacket;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.HostClient;
import talvodor.Communication.IDataListener;
import talvodor.Communication.QuickCommandSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class PacketGatewayTest
{
    @Test
    void SectorsReadOnTheSendReceivePortEqualTheImageAndTheirBufferIsFreedAfterSending() throws Exception
    {
        byte[] image = new byte[8 * 512];
        new Random(7).nextBytes(image);
        Standin.WriteImage("source", 200, image);

        HostClient client = HostClient.Instance();
        client.SelectSource(ATADiskMode.Standard);
        HostClient.SectorsReply reply = client.ReadSectors(200, 8);
        assertEquals(SCSIResult.scsiOk, reply.Result());
        assertArrayEquals(image, reply.Data());

        // the same reply path in this JVM: the pooled buffer, linked by the quick serializer, is freed once sent
        DrivesMediator mediator = Standin.Mediator();
        mediator.SelectDevice((byte) 0, (byte) 0, (byte) 0);
        mediator.IdentifyDevice(ATADeviceLocation.dlMaster, 5000);
        mediator.SelectDevice((byte) 0, (byte) 0, (byte) 0);
        CopyBuffer buffer = mediator.ReadSectorsTimeout(ATADeviceLocation.dlMaster, 200, 8, 512, IOMode.DMA, 5000, false);
        assertEquals(CopyBufferState.Allocated, buffer.State());
        ByteArrayList bytes = new QuickCommandSerializer(new BinaryDataFormatter()).Serialize(
                new CommandPacket("ReadSectorsTimeout", new Object[] { (byte) 0, 0L, (byte) 0, (byte) 0, buffer }));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        new TcpPacketGateway(null).SendData(sent, Channels.newChannel(sent), bytes);
        assertEquals(CopyBufferState.Free, buffer.State());
        assertArrayEquals(image, Arrays.copyOfRange(sent.toByteArray(), bytes.Size(), sent.size()));
    }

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
