package talvodor.Communication.Tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dalmetix.CopyBuffer;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.ByteArrayList;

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
    void WrittenPacketIsReadBackWithItsLength() throws Exception
    {
        TcpPacketGateway gateway = new TcpPacketGateway(null);
        byte[] body = Body(300, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritePacket(gateway, out, body);

        byte[] wire = out.toByteArray();
        assertEquals(5 + 300, wire.length);
        assertArrayEquals(new byte[] { 44, 1, 0, 0 }, java.util.Arrays.copyOf(wire, 4)); // 300, little-endian

        ByteArrayInputStream in = new ByteArrayInputStream(wire);
        byte[] headerBuffer = new byte[TcpPacketHeader.Size()];
        TcpPacketHeader header = gateway.ReceiveHeader(in, headerBuffer);
        assertEquals(300, header.Length());

        ArrayList<byte[]> packets = gateway.ReceiveData(in, header, headerBuffer, new byte[128]);
        assertEquals(1, packets.size());
        assertArrayEquals(body, packets.get(0));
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

    @Test
    void HeaderOfQuickCommandCountsItsLinkedBuffer() throws Exception
    {
        TcpPacketGateway gateway = new TcpPacketGateway(null);
        ByteArrayList list = new ByteArrayList(16, false);
        list.Add(Body(10, 4), 0, 10);
        CopyBuffer linked = new CopyBuffer(4096);
        linked.Allocate();
        linked.FillStaticByteBuffer(new SCSIResultWithData(SCSIResult.scsiOk, 1024), 1024);
        list.SetLinkedBuffer(linked);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        gateway.SendHeader(out, new byte[TcpPacketHeader.Size()], list);

        TcpPacketHeader header = gateway.ReceiveHeader(new ByteArrayInputStream(out.toByteArray()), new byte[TcpPacketHeader.Size()]);
        assertEquals(10 + 1024, header.Length());
    }
}
