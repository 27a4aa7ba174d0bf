package talvodor.Communication;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATADiskMode;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/// The host side for the tests: starts the real server once per test JVM (a child process inside the same
/// stand-in), keeps one connection per port, and speaks the 5-byte framing with the project's BinaryDataFormatter.
public final class HostClient
{
    /**
     * The server's ports. Each one gets exactly one socket.
     */
    public static final int GPIO = 3333, SEND_RECEIVE = 4444, LARGE = 4445, NOTIFY = 5555, INFORMATION = 6666;

    private static HostClient __Instance;

    private final HashMap<Integer, Socket> __Sockets = new HashMap<>();
    private final BinaryDataFormatter __Formatter = new BinaryDataFormatter();

    public record SectorsReply(SCSIResult Result, byte[] Data) { }

    public static synchronized HostClient Instance() throws Exception
    {
        if (__Instance == null)
        {
            // The child uses this JVM's java and paths relative to the working directory, so tests
            // must run from the project root.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                    "dalmetix.Server", "standin0").redirectErrorStream(true)
                    .redirectOutput(new File("target/server.out")).start();
            // The server is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            HostClient client = new HostClient();
            // 4444 first: the server accepts once per port, so the wait for it is the connection itself
            for (int port : new int[] { SEND_RECEIVE, LARGE, NOTIFY, GPIO, INFORMATION })
                client.Connect(port, server);
            __Instance = client;
        }
        return __Instance;
    }

    private void Connect(int port, Process server) throws Exception
    {
        long deadline = System.currentTimeMillis() + 30000;
        while (true)
        {
            try
            {
                Socket socket = new Socket("127.0.0.1", port);
                // A 20-second read timeout makes a missing reply fail instead of hanging.
                socket.setSoTimeout(20000);
                __Sockets.put(port, socket);
                return;
            }
            catch (ConnectException ex)
            {
                // Retrying stops when the server has died or 30 seconds have passed. The last
                // ConnectException is then rethrown.
                if (!server.isAlive() || System.currentTimeMillis() > deadline)
                    throw ex;
                Thread.sleep(100);
            }
        }
    }

    public void Send(int port, byte[] body) throws IOException
    {
        // The frame is a 4-byte little-endian body length, then a byte 1, then the body. For
        // example, a 300-byte body starts 2C 01 00 00 01.
        byte[] frame = new byte[body.length + 5];
        for (int i = 0; i < 4; i++)
            frame[i] = (byte) (body.length >>> (8 * i));
        frame[4] = 1;
        System.arraycopy(body, 0, frame, 5, body.length);
        __Sockets.get(port).getOutputStream().write(frame);
    }

    public byte[] Receive(int port) throws IOException
    {
        // DataInputStream does not buffer, so a new wrapper per call holds back no bytes of the
        // next frame. Header byte 4 is ignored.
        DataInputStream input = new DataInputStream(__Sockets.get(port).getInputStream());
        byte[] header = new byte[5];
        input.readFully(header);
        int length = 0;
        for (int i = 0; i < 4; i++)
            length |= (header[i] & 0xFF) << (8 * i);
        byte[] body = new byte[length];
        input.readFully(body);
        return body;
    }

    /// Sends the command as a DataPacket and returns the raw reply body.
    public byte[] CallForBody(int port, String command, Object... parameters) throws IOException
    {
        DataValue[] values = new DataValue[parameters.length];
        for (int i = 0; i < values.length; i++)
            values[i] = new DataValue(parameters[i].getClass(), "p" + i, parameters[i]);
        Send(port, __Formatter.Serialize(new DataPacket(command, (byte) 0, (byte) 0, (byte) 0, false, values)));
        return Receive(port);
    }

    public DataPacket Call(int port, String command, Object... parameters) throws Exception
    {
        DataPacket reply = __Formatter.Deserialize(CallForBody(port, command, parameters));
        assertEquals(command, reply.CommandName());
        return reply;
    }

    /// The result of a command that must not throw.
    public Object Result(int port, String command, Object... parameters) throws Exception
    {
        DataPacket reply = Call(port, command, parameters);
        // On failure, the message shows the reply's first value.
        assertFalse(reply.IsException(), () -> String.valueOf(reply.DataValues()[0].GetValue()));
        // A reply with no values gives null.
        return reply.DataValues().length == 0 ? null : reply.DataValues()[0].GetValue();
    }

    /// Sends a quick command (name and raw values) and returns the raw reply body.
    public byte[] CallQuick(int port, String command, Object... parameters) throws IOException
    {
        Send(port, new QuickCommandSerializer(__Formatter).Serialize(new CommandPacket(command, parameters)).ToArray());
        return Receive(port);
    }

    /// Selects the source disk (identified, so an ATADisk) and puts it in the given mode.
    public void SelectSource(ATADiskMode mode) throws Exception
    {
        Result(SEND_RECEIVE, "SelectDevice", (byte) 0, (byte) 0, (byte) 0);
        Result(SEND_RECEIVE, "IdentifyDevice", ATADeviceLocation.dlMaster, 5000);
        // Selected again after identifying, so the current device is the identified ATADisk.
        Result(SEND_RECEIVE, "SelectDevice", (byte) 0, (byte) 0, (byte) 0);
        Result(SEND_RECEIVE, "ChangeDiskMode", mode);
    }

    /// ReadSectorsTimeout on the selected disk, answered as a quick command: result, long result, status, error, data.
    public SectorsReply ReadSectors(long LBA, int LBCount) throws IOException
    {
        String command = "ReadSectorsTimeout";
        byte[] body = CallForBody(SEND_RECEIVE, command, ATADeviceLocation.dlMaster, LBA, LBCount, 512, IOMode.DMA,
                5000, false);
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        assertEquals(command, formatter.DeserializeCommandName(body));
        SCSIResult result = SCSIResult.values()[formatter.TakeByte(body)];
        // With the 18-character command name, the sector data starts at 1 + 18 + 11 = 30.
        return new SectorsReply(result, Arrays.copyOfRange(body, 1 + command.length() + 11, body.length));
    }
}
