/*
 * Exercises the server child process that HostClient.Instance starts once, through its
 * send-receive, large, notify, GPIO and information ports and through multicast discovery. It also
 * checks a few pieces in-process: packet equality, class-name mapping, refusal of an object of an
 * unlisted class, LargeDataSender stopping while it waits, and logger startup on a read-only
 * folder. All tests share the one server and its selected device, so tests that use a disk select
 * it first. Tests that change the disk mode or the target power restore them in finally.
 */
package talvodor.Communication;

import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATAStatus;
import dalmetix.LargeDataSender;
import dalmetix.SCSIResultWithData;
import dalmetix.Standin;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATADiskMode;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOCommandPacketRouter;
import talvodor.Common.TalvodorLogger;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static talvodor.Communication.HostClient.*;

/// The server (dalmetix.Server, a child process in the stand-in) driven through its ports as the host does.
class ServerTest
{
    @Test
    void ServerStartsWithBothSataChannels() throws Exception
    {
        HostClient client = HostClient.Instance();
        // The middle SelectDevice byte steps through 0 and 1; each selection must report a disk
        // with 512 bytes of identify data.
        for (byte channel = 0; channel < 2; channel++)
        {
            client.Result(SEND_RECEIVE, "SelectDevice", (byte) 0, channel, (byte) 0);
            ATAIdentifyStatusWithData identify = (ATAIdentifyStatusWithData) client.Result(SEND_RECEIVE,
                    "IdentifyDevice", ATADeviceLocation.dlMaster, 5000);
            assertEquals(ATAIdentifyStatus.idsDiskDetected, identify.Status());
            assertEquals(512, identify.DeviceInfo().length);
        }
    }

    /**
     * The child exits 0 only if writing through TalvodorLogger did not throw during setup.
     */
    public static void main(String[] args)     // the child of LoggerStartsWhenItsFolderCannotBeWritten
    {
        TalvodorLogger.WriteToConsole("started");
    }

    @Test
    void LoggerStartsWhenItsFolderCannotBeWritten() throws Exception
    {
        // unshare -m gives the child its own mount namespace, so the read-only tmpfs hides
        // /dev/shm for this child alone; exec then replaces the shell with a JVM running main
        // above.
        Process child = new ProcessBuilder("unshare", "-m", "sh", "-c", "mount -t tmpfs -o ro tmpfs /dev/shm && exec "
                + System.getProperty("java.home") + "/bin/java -cp " + System.getProperty("java.class.path") + " "
                + ServerTest.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        boolean ended = child.waitFor(10, TimeUnit.SECONDS);
        // Ends the child if the wait timed out, so no process is left running after the test.
        child.destroyForcibly();
        assertTrue(ended);
        assertEquals(0, child.exitValue());
    }

    @Test
    void DiscoveryRequestIsAnsweredWithTheServerAddress() throws Exception
    {
        // Called only to make sure the server is started; the client itself is not used.
        HostClient.Instance();
        // A 12-byte request in which only the first two bytes are set and the rest stay zero.
        byte[] request = new byte[12];
        request[0] = (byte) 0xFE;
        request[1] = 0x0A;
        // The reply comes back on DEFAULT_RESPONSE_PORT, so this socket binds that port before any
        // request goes out.
        try (DatagramSocket responses = new DatagramSocket(MulticastServerThread.DEFAULT_RESPONSE_PORT);
             MulticastSocket sender = new MulticastSocket())
        {
            // Requests go out on standin0, the interface name the server was started with.
            sender.setNetworkInterface(NetworkInterface.getByName("standin0"));
            responses.setSoTimeout(1000);
            DatagramPacket reply = new DatagramPacket(new byte[12], 12);
            // Up to 11 sends, each waiting 1 second for a reply; the eleventh timeout is rethrown.
            for (int attempt = 0; ; attempt++)     // the discovery thread starts just after the ports
            {
                sender.send(new DatagramPacket(request, 12, InetAddress.getByName("224.2.0.4"), 8300));
                try
                {
                    responses.receive(reply);
                    break;
                }
                catch (SocketTimeoutException ex)
                {
                    if (attempt == 10)
                        throw ex;
                }
            }
            assertEquals(12, reply.getLength());
            assertEquals((byte) 0xFE, reply.getData()[0]);
            assertEquals(1, reply.getData()[4]);
            assertArrayEquals(new byte[] { 10, 77, 0, 1 }, Arrays.copyOfRange(reply.getData(), 8, 12));
        }
    }

    @Test
    void CommandIsAnsweredAndAFailingOneAsAnExceptionPacket() throws Exception
    {
        HostClient client = HostClient.Instance();
        // A valid selection is answered with no values and no exception flag.
        DataPacket reply = client.Call(SEND_RECEIVE, "SelectDevice", (byte) 0, (byte) 1, (byte) 0);
        assertFalse(reply.IsException());
        assertEquals(0, reply.DataValues().length);

        // Channel 7 is refused with an exception packet whose first value is the message text, and
        // the same connection still answers the next call.
        reply = client.Call(SEND_RECEIVE, "SelectDevice", (byte) 0, (byte) 7, (byte) 0);
        assertTrue(reply.IsException());
        assertTrue(((String) reply.DataValues()[0].GetValue()).contains("Wrong selection of channel"));

        // An unknown command name fails in the server's method lookup, so the message carries
        // NoSuchMethodException.
        reply = client.Call(SEND_RECEIVE, "NoSuchCommand", 1);
        assertTrue(reply.IsException());
        assertTrue(((String) reply.DataValues()[0].GetValue()).contains("NoSuchMethodException"));
    }

    @Test
    void PacketsOfOtherDevicesDifferAndClassNamesResolve() throws Exception
    {
        // Packets that differ only in the middle selection byte must not be equal.
        assertNotEquals(new DataPacket("SelectDevice", (byte) 0, (byte) 0, (byte) 0, false, new DataValue[0]),
                new DataPacket("SelectDevice", (byte) 0, (byte) 1, (byte) 0, false, new DataValue[0]));
        // Array and primitive names map as they are, and a dalmetix class name maps to the
        // server's own class.
        assertEquals("byte[]", CommunicationClassMapping.GetServerClassName("byte[]"));
        assertEquals(int.class, CommunicationClassMapping.GetServerClass("int"));
        assertEquals(SCSIResultWithData.class, CommunicationClassMapping.GetServerClass("dalmetix.SCSIResultWithData"));
    }

    @Test
    void ObjectOfAClassTheProtocolDoesNotCarryIsRefused()
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        BinaryDataFormatter.WriteString(body, Crypter.Encode("SelectDevice"));
        BinaryDataFormatter.WriteNumber(body, 0, 4);    // indexes, IsException
        BinaryDataFormatter.WriteNumber(body, 1, 4);
        // The single value is an object field named p0 whose class name is CommandPacket;
        // Deserialize must refuse it with ClassNotFoundException.
        body.write(CommunicationConstants.DATAFIELD_TYPE_OBJECT);
        BinaryDataFormatter.WriteString(body, "p0");
        BinaryDataFormatter.WriteString(body, CommandPacket.class.getName());
        BinaryDataFormatter.WriteNumber(body, 0, 4);
        assertThrows(ClassNotFoundException.class, () -> new BinaryDataFormatter().Deserialize(body.toByteArray()));
    }

    @Test
    void PlannedReadingInImagingModeIsPushedAsSldPacketsOnTheLargePort() throws Exception
    {
        byte[] image = new byte[8 * 512];
        new Random(13).nextBytes(image);
        // Eight random sectors at LBA 1000 of the source image are what the SLD packet must carry.
        Standin.WriteImage("source", 1000, image);
        HostClient client = HostClient.Instance();
        // Imaging mode is set on the selected source; finally returns it to Standard so later
        // tests on the shared server see a normal disk.
        client.SelectSource(ATADiskMode.ImagingSourceToHost);
        try
        {
            // The 8 sectors at 992 end at 999, just before the planned start at 1000.
            assertEquals(SCSIResult.scsiOk, client.ReadSectors(992, 8).Result());  // the last read must be ok
            // Plans 8 sectors from LBA 1000; the data does not come in this reply but is pushed
            // later on the LARGE port.
            client.Result(SEND_RECEIVE, "PlanReadingInCache", true, ATADeviceLocation.dlMaster, 1000L, 8, 512,
                    IOMode.DMA, 5000, false);

            // Blocks until the pushed packet arrives, bounded by the 20-second socket timeout set
            // in HostClient.
            byte[] body = client.Receive(LARGE);
            BinaryDataFormatter formatter = new BinaryDataFormatter();
            assertEquals("SLD", formatter.DeserializeCommandName(body));
            // After the name, the Take calls read the fields in order: result byte, start LBA,
            // sector count.
            assertEquals(SCSIResult.scsiOk.ordinal(), formatter.TakeByte(body));
            assertEquals(1000L, formatter.TakeLongBytes(body));
            assertEquals(8, formatter.TakeIntegerBytes(body));
            // The data starts after the 4+1+8+4+8+1+1 bytes that come before it, so everything
            // from there to the end must equal the image.
            assertArrayEquals(image, Arrays.copyOfRange(body, 4 + 1 + 8 + 4 + 8 + 1 + 1, body.length));
        }
        finally
        {
            client.Result(SEND_RECEIVE, "ChangeDiskMode", ATADiskMode.Standard);
        }
    }

    @Test
    void LargeDataSenderStopsWhileWaitingForABlock() throws Exception
    {
        // Built in-process over the shared Standin mediator, not through the child server.
        LargeDataSender sender = new LargeDataSender(new CommandPacketRouter(Standin.Mediator(), new GPIOCommandPacketRouter()));
        sender.start();
        // Polls for up to about 5 seconds until the thread is parked waiting for a block, so Stop
        // is tested in that state.
        for (int i = 0; i < 5000 && sender.getState() != Thread.State.WAITING; i++)
            Thread.sleep(1);
        sender.Stop();
        // The join timeout lets the assertion report a sender that ignored Stop instead of hanging
        // the test.
        sender.join(5000);
        assertFalse(sender.isAlive());
    }

    @Test
    void AbortOnTheNotifyPortAbortsTheNextReadUnlessCancelled() throws Exception
    {
        HostClient client = HostClient.Instance();
        client.SelectSource(ATADiskMode.Standard);

        // The abort is sent on NOTIFY but takes effect on the next read on SEND_RECEIVE, which
        // reports scsiAborted.
        client.Result(NOTIFY, "AbortOperation");
        assertEquals(SCSIResult.scsiAborted, client.ReadSectors(0, 8).Result());

        client.Result(NOTIFY, "AbortOperation");
        // A cancel after the abort clears it, so the read succeeds and returns the source image's
        // first 8 sectors.
        client.Result(NOTIFY, "CancelAbortOperation");
        HostClient.SectorsReply reply = client.ReadSectors(0, 8);
        assertEquals(SCSIResult.scsiOk, reply.Result());
        assertArrayEquals(Standin.ReadImage("source", 0, 8), reply.Data());
    }

    @Test
    void GpioPowerIsQueriedAndSwitchedOnTheGpioPort() throws Exception
    {
        HostClient client = HostClient.Instance();
        // target.power in Standin.Dir() holds the power state as 0 or 1.
        Path power = Standin.Dir().resolve("target.power");
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        try
        {
            for (boolean on : new boolean[] { false, true })
            {
                assertEquals("SetTargetDevicePower",
                        formatter.DeserializeCommandName(client.CallQuick(GPIO, "SetTargetDevicePower", on)));
                assertEquals(on ? "1" : "0", Files.readString(power).trim());

                byte[] reply = client.CallQuick(GPIO, "TargetDevicePower");
                assertEquals("TargetDevicePower", formatter.DeserializeCommandName(reply));
                // The query reply carries the state as one byte after the name, 1 for on and 0 for
                // off.
                assertEquals(on ? 1 : 0, formatter.TakeByte(reply));
            }
        }
        finally
        {
            // Restores power on even if an assertion failed partway through the loop.
            Files.writeString(power, "1\n");
        }
    }

    @Test
    void InformationRequestIsAnsweredOnTheInformationPort() throws Exception
    {
        HostClient client = HostClient.Instance();
        // A device is selected first; GetStatusForMonitor on INFORMATION must answer with an
        // ATAStatus.
        client.Result(SEND_RECEIVE, "SelectDevice", (byte) 0, (byte) 0, (byte) 0);
        assertInstanceOf(ATAStatus.class,
                client.Result(INFORMATION, "GetStatusForMonitor", ATADeviceLocation.dlMaster));
    }
}
