package talvodor.Communication.Tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

// The 5-byte packet header (little-endian length, check byte) that TcpPacketGateway writes and reads back.
class TcpPacketHeaderTest
{
    private static byte[] Body(int length, int seed)
    {
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++)
            body[i] = (byte)(i * 7 + seed);
        return body;
    }

    private static void WritePacket(TcpPacketGateway gateway, ByteArrayOutputStream out, byte[] body) throws Exception
    {
        gateway.SendHeader(out, new byte[TcpPacketHeader.Size()], body);
        gateway.SendData(out, body);
    }

    @Test
    void PacketsArrivingTogetherAreSplitByTheirHeaders() throws Exception
    {
        TcpPacketGateway gateway = new TcpPacketGateway(null);
        byte[] first = Body(70000, 2);
        byte[] second = Body(20, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritePacket(gateway, out, first);
        WritePacket(gateway, out, second);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        byte[] headerBuffer = new byte[TcpPacketHeader.Size()];
        TcpPacketHeader header = gateway.ReceiveHeader(in, headerBuffer);
        ArrayList<byte[]> packets = gateway.ReceiveData(in, header, headerBuffer, new byte[8192]);

        assertEquals(2, packets.size());
        assertArrayEquals(first, packets.get(0));
        assertArrayEquals(second, packets.get(1));
    }
}
