/*
 * Checks the framing of TcpPacketGateway. Packets are written into a byte stream with SendHeader
 * and then SendData, and read back with ReceiveHeader and ReceiveData. The reader must split
 * back-to-back packets, gather a header cut across reads, refuse a negative length and stop once a
 * body is complete. Every gateway is built with a null argument, so only these stream methods are
 * exercised.
 */
package talvodor.Communication.Tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

// The 5-byte packet header (little-endian length, check byte) that TcpPacketGateway writes and reads back.
class TcpPacketHeaderTest
{
    private static byte[] Body(int length, int seed)
    {
        // The body is a fixed pattern, so a misplaced byte shows up; with seed 2 it starts 2, 9,
        // 16, and the cast wraps values past 127.
        byte[] body = new byte[length];
        for (int i = 0; i < length; i++)
            body[i] = (byte)(i * 7 + seed);
        return body;
    }

    private static void WritePacket(TcpPacketGateway gateway, ByteArrayOutputStream out, byte[] body) throws Exception
    {
        // The header is built from the body into a fresh buffer of TcpPacketHeader.Size() bytes,
        // and the body follows it in the same stream.
        gateway.SendHeader(out, new byte[TcpPacketHeader.Size()], body);
        gateway.SendData(out, body);
    }

    @Test
    void PacketsArrivingTogetherAreSplitByTheirHeaders() throws Exception
    {
        TcpPacketGateway gateway = new TcpPacketGateway(null);
        // 70000 bytes is larger than the 8192-byte receive buffer and above 65535, so its length
        // needs a third byte.
        byte[] first = Body(70000, 2);
        byte[] second = Body(20, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritePacket(gateway, out, first);
        WritePacket(gateway, out, second);

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        byte[] headerBuffer = new byte[TcpPacketHeader.Size()];
        TcpPacketHeader header = gateway.ReceiveHeader(in, headerBuffer);
        // One ReceiveData call returns both bodies, since the second header lies in the stream
        // right after the first body.
        ArrayList<byte[]> packets = gateway.ReceiveData(in, header, headerBuffer, new byte[8192]);

        assertEquals(2, packets.size());
        assertArrayEquals(first, packets.get(0));
        assertArrayEquals(second, packets.get(1));
    }

    // each part arrives in one read, as a TCP segment; a read past them fails, where a socket's would wait
    private static InputStream Segments(byte[]... parts)
    {
        Vector<InputStream> streams = new Vector<>();
        for (byte[] part : parts)
            streams.add(new ByteArrayInputStream(part));
        streams.add(new InputStream() { public int read() { throw new AssertionError("read past the data sent"); } });
        // SequenceInputStream's array read takes bytes only from the current sub-stream, so no
        // read spans two parts.
        return new SequenceInputStream(streams.elements());
    }

    @Test
    void HeaderSplitAcrossSegmentsIsReadWhole() throws Exception
    {
        byte[] header = new byte[TcpPacketHeader.Size()];
        TcpPacketGateway.CreateHeader(Body(70000, 1), header);
        // The header is cut after two bytes, so ReceiveHeader must keep reading to get all five.
        InputStream in = Segments(Arrays.copyOf(header, 2), Arrays.copyOfRange(header, 2, 5));
        assertEquals(70000, new TcpPacketGateway(null).ReceiveHeader(in, new byte[TcpPacketHeader.Size()]).Length());
    }

    @Test
    void HeaderWithNegativeLengthIsRefused()
    {
        // Four 0xFF bytes read as a little-endian int give -1.
        InputStream in = new ByteArrayInputStream(new byte[] { -1, -1, -1, -1, 1 });
        assertThrows(IOException.class, () -> new TcpPacketGateway(null).ReceiveHeader(in, new byte[TcpPacketHeader.Size()]));
    }

    @Test
    void PacketEndingASegmentWithNextOneCutIsKeptWhole() throws Exception
    {
        TcpPacketGateway gateway = new TcpPacketGateway(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Body(20, 3));
        WritePacket(gateway, out, Body(30, 4));
        byte[] bytes = out.toByteArray();
        // The stream holds a headerless 20-byte body, then a 5-byte header and a 30-byte body;
        // cutting at 35 = 20 + 5 + 10 leaves 20 bytes of the second body for the next read.
        InputStream in = Segments(Arrays.copyOf(bytes, 35), Arrays.copyOfRange(bytes, 35, bytes.length));
        ArrayList<byte[]> packets = gateway.ReceiveData(in, new TcpPacketHeader(20, 1), new byte[TcpPacketHeader.Size()], new byte[8192]);

        assertEquals(2, packets.size());
        assertArrayEquals(Body(30, 4), packets.get(1));
    }

    @Test
    void PacketFillingTheBufferExactlyIsNotHeldForMore() throws Exception
    {
        // The body fills the 8192-byte buffer exactly, and any further read hits the failing end
        // of Segments, so ReceiveData must return once the length is reached.
        ArrayList<byte[]> packets = new TcpPacketGateway(null).ReceiveData(Segments(Body(8192, 5)), new TcpPacketHeader(8192, 1),
                new byte[TcpPacketHeader.Size()], new byte[8192]);
        assertArrayEquals(Body(8192, 5), packets.get(0));
    }
}
