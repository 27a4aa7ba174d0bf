/*
 * Runs DrivesMediator against two SATA disks whose contents, identity data and bad sectors are set
 * through Standin's image files, checking identify, raw register commands, sector reads and
 * writes, verify, media scan, OS registration and source power. Each test first calls Select,
 * which picks the channel's master disk and identifies it if the channel does not yet hold an
 * ATADisk. The Read helpers copy the data out of the mediator's CopyBuffer and free it.
 * RestoreDisks runs after every test: it clears both bad-sector lists and powers the source back
 * on, so one test's faults cannot reach the next.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOMediator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

// Identify, registers, read, write, verify, media scan, unregister / register, power off:
// on the stand-in SATA disks through the program's DrivesMediator
class DevicesTest
{
    /**
     * Channel numbers passed to SelectDevice: source disk on 0, target disk on 1.
     */
    private static final int SOURCE = 0;
    private static final int TARGET = 1;
    private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;
    /**
     * Error register value the tests expect after a read or verify hits a bad sector.
     */
    private static final byte UNC = 0x40;

    @AfterEach
    void RestoreDisks()
    {
        // Called with no LBAs, SetBadSectors empties the list, as the passing read after the same
        // call in the bad-sector test shows.
        Standin.SetBadSectors("source");
        Standin.SetBadSectors("target");
        GPIOMediator.Instance().SetSourceDevicePower(true);
    }

    private static DrivesMediator Select(int channel)
    {
        DrivesMediator mediator = Standin.Mediator();
        // The controller number is the SATA controller's position in the GetControllers array.
        byte controller = (byte)Arrays.asList(mediator.GetControllers()).indexOf(mediator.__SATAController);
        mediator.SelectDevice(controller, (byte)channel, (byte)0);
        if (!(mediator.__CurrentDevice instanceof ATADisk))
        {
            // IdentifyDevice puts a new device object on the channel, so the device is selected
            // again to make __CurrentDevice the identified ATADisk.
            mediator.IdentifyDevice(MASTER, 20000);
            mediator.SelectDevice(controller, (byte)channel, (byte)0);
        }
        return mediator;
    }

    private static ATADisk Disk(DrivesMediator mediator)
    {
        return (ATADisk)mediator.__CurrentDevice;
    }

    private static byte[] RandomData(int LBCount, long seed)
    {
        // 512 bytes per logical block; a fixed seed always gives the same bytes, so a test's data
        // can be made again.
        byte[] data = new byte[LBCount * 512];
        new Random(seed).nextBytes(data);
        return data;
    }

    // reads through ReadSectorsTimeout; returns the data, or null with the result in result[0]
    private static byte[] Read(DrivesMediator mediator, long LBA, int LBCount, SCSIResult[] result) throws Exception
    {
        CopyBuffer buffer = mediator.ReadSectorsTimeout(MASTER, LBA, LBCount, 512, IOMode.DMA, 20000, false);
        try
        {
            result[0] = buffer.Result().SCSIResult();
            if (result[0] != SCSIResult.scsiOk)
                return null;
            byte[] data = new byte[LBCount * 512];
            // The duplicate has its own position, so reading from position 0 does not move the
            // buffer's own position.
            ByteBuffer view = buffer.ByteBuffer().duplicate();
            view.position(0);
            view.get(data);
            return data;
        }
        finally
        {
            // The buffer goes back to the manager in every case: success, a failed result, or an
            // exception.
            ATADisk.CopyBufferManager().Free(buffer);
        }
    }

    private static byte[] Read(DrivesMediator mediator, long LBA, int LBCount) throws Exception
    {
        SCSIResult[] result = new SCSIResult[1];
        byte[] data = Read(mediator, LBA, LBCount, result);
        // This overload fails the test unless the read succeeds.
        assertEquals(SCSIResult.scsiOk, result[0]);
        return data;
    }

    @Test
    void IdentifyDeviceGivesTheImagesDiskAndReplacesItWhenChanged() throws Exception
    {
        DrivesMediator mediator = Select(SOURCE);
        assertEquals(ATAIdentifyStatus.idsDiskDetected, mediator.IdentifyDevice(MASTER, 20000).Status());
        ATADisk source = Disk(Select(SOURCE));
        assertEquals("STANDIN SOURCE DISK", source.Model());
        assertEquals("SI-SOURCE-0001", source.SerialNumber());
        assertEquals("SI01", source.FirmwareRevision());
        // 131072 sectors of 512 bytes each is a 64 MiB image.
        assertEquals(131072, source.SectorCount());
        assertTrue(source.LBA48Supported());

        assertEquals(ATAIdentifyStatus.idsNotDetected, mediator.IdentifyDevice(ATADeviceLocation.dlSlave, 20000).Status());
        // A slave that is not detected leaves an ATAUnknownDevice on the channel.
        assertTrue(source.Channel().SlaveDevice() instanceof ATAUnknownDevice);

        Path id = Standin.Dir().resolve("target.id");
        String original = Files.readString(id);
        mediator = Select(TARGET);
        ATADisk oldTarget = Disk(mediator);
        try
        {
            // The id file holds key=value lines; a new identity must give a new disk object on
            // re-identify.
            Files.writeString(id, "model=OTHER DISK\nserial=SN-2\nfirmware=F2\n");
            assertEquals(ATAIdentifyStatus.idsDiskDetected, mediator.IdentifyDevice(MASTER, 20000).Status());
            ATADisk newTarget = (ATADisk)oldTarget.Channel().MasterDevice();
            assertNotSame(oldTarget, newTarget);
            // ToModelString joins model, firmware and serial with ", ".
            assertEquals("OTHER DISK, F2, SN-2", newTarget.ToModelString());
        }
        finally
        {
            // The file is restored and the disk identified again, so later tests see the original
            // target disk.
            Files.writeString(id, original);
            mediator.IdentifyDevice(MASTER, 20000);
        }
        assertEquals("SI-TARGET-0001", Disk(Select(TARGET)).SerialNumber());
    }

    @Test
    void RegistersRunCommandsAndGiveTheirStatusAndError()
    {
        DrivesMediator mediator = Select(SOURCE);
        byte[] sector = RandomData(1, 5);
        Standin.WriteImage("source", 300, sector);

        // READ SECTORS through the registers, data through the Data register
        byte[] task = { 1, (byte)300, (byte)(300 >> 8), 0, 0x40 };
        IDERegister[] registers = { IDERegister.SectorCount, IDERegister.LBALow, IDERegister.LBAMid,
                                    IDERegister.LBAHigh, IDERegister.Device };
        for (int i = 0; i < task.length; i++)
            mediator.WriteB(registers[i], task[i]);
        mediator.WriteB(IDERegister.StatusCommand, (byte)0x20);
        // 0x58 has DRQ set on top of 0x50, so a sector is waiting; after ReadSectorDirect the
        // status drops back to 0x50.
        assertEquals(0x58, mediator.ReadStatus(MASTER).StatusByte());
        ATAResultWithData read = mediator.ReadSectorDirect();
        assertEquals(ATAResult.ataOk, read.AtaResult());
        assertArrayEquals(sector, read.ByteData());
        assertEquals(0x50, mediator.ReadStatusImmediate(MASTER).StatusByte());

        // WRITE SECTORS: the command waits for its data
        byte[] written = RandomData(1, 6);
        for (int i = 0; i < task.length; i++)
            mediator.WriteB(registers[i], task[i]);
        mediator.WriteB(IDERegister.StatusCommand, (byte)0x30);
        // DRQ is set here too: the disk waits for 512 bytes before WriteSectorDirect stores them.
        assertEquals(0x58, mediator.GetStatusForMonitor(MASTER).StatusByte());
        assertEquals(512, mediator.WriteSectorDirect(written));
        assertArrayEquals(written, Standin.ReadImage("source", 300, 1));

        // READ VERIFY over a bad sector: ERR with UNC, the failing LBA in the registers
        Standin.SetBadSectors("source", 302);
        ATARegisters regs = new ATARegisters();
        regs.__SectorCount = 4;
        regs.__LBALow = (byte)300;
        regs.__LBAMid = (byte)(300 >> 8);
        regs.__Device = 0x40;
        regs.__Command = 0x40;
        ATAResultWithData verify = mediator.ProcessATACommand(regs, null, DataDirection.ddNone, 20000, 0);
        assertEquals(ATAResult.ataERR, verify.AtaResult());
        assertEquals(UNC, verify.Status().ErrorByte());
        assertEquals(UNC, mediator.ReadB(IDERegister.ErrorFeatures));
        // The failed sector's low LBA byte: (byte)302 = 46.
        assertEquals((byte)302, mediator.ReadB(IDERegister.LBALow));

        regs.__Command = (byte)0xE7; // not supported by the disk: aborted
        // 0x04 in the Error register marks an aborted command.
        assertEquals(0x04, mediator.ProcessATACommand(regs, null, DataDirection.ddNone, 20000, 0).Status().ErrorByte());

        // a reset gives the device's signature
        mediator.Reset(MASTER);
        // After a reset the disk shows status 0x50, error 0x01 and sector count 1.
        assertEquals(0x50, mediator.ReadStatus(MASTER).StatusByte());
        assertEquals(0x01, mediator.ReadStatus(MASTER).ErrorByte());
        assertEquals(1, mediator.ReadW(IDERegister.SectorCount, MASTER));

        // The unsupported command sets ERR again, so the test can check that HardReset clears it.
        mediator.ProcessATACommand(regs, null, DataDirection.ddNone, 20000, 0);
        assertTrue(mediator.ReadStatus(MASTER).error);
        mediator.HardReset();
        assertFalse(mediator.ReadStatus(MASTER).error);
        assertEquals(0x01, mediator.ReadStatus(MASTER).ErrorByte());
    }

    @Test
    void ReadSectorsGivesTheImageDataAndScsiErrorOnABadSector() throws Exception
    {
        DrivesMediator mediator = Select(SOURCE);
        byte[] data = RandomData(16, 1);
        Standin.WriteImage("source", 5000, data);
        assertArrayEquals(data, Read(mediator, 5000, 16));

        Standin.SetBadSectors("source", 6003);
        SCSIResult[] result = new SCSIResult[1];
        // Bad sector 6003 lies in the eight-sector read 6000 to 6007, so the whole read fails and
        // returns null.
        assertNull(Read(mediator, 6000, 8, result));
        assertEquals(SCSIResult.scsiError, result[0]);
        assertEquals(UNC, mediator.ReadStatus(MASTER).ErrorByte());

        Standin.SetBadSectors("source");
        Read(mediator, 6000, 8);
    }

    @Test
    void WrittenSectorsReadBack() throws Exception
    {
        DrivesMediator mediator = Select(TARGET);
        byte[] data = RandomData(8, 2);
        SCSIResultWithData result = mediator.WriteSectors(data, (byte)0, MASTER, 7000, 8, (byte)0, 512);
        assertEquals(SCSIResult.scsiOk, result.SCSIResult());
        assertArrayEquals(data, Standin.ReadImage("target", 7000, 8));
        // The write is checked twice: in the image file and through a read on the mediator.
        assertArrayEquals(data, Read(mediator, 7000, 8));
    }

    @Test
    void VerifySectorsFindsABadSector() throws Exception
    {
        DrivesMediator mediator = Select(SOURCE);
        assertEquals(ATAResult.ataOk, mediator.VerifySectors(MASTER, 100, (short)2048).AtaResult());

        Standin.SetBadSectors("source", 2000);
        // The 2048 verified sectors run from 100 to 2147, so bad sector 2000 is among them.
        ATAResultWithData result = mediator.VerifySectors(MASTER, 100, (short)2048);
        assertEquals(ATAResult.ataERR, result.AtaResult());
        assertEquals(UNC, result.Status().ErrorByte());
    }

    // results per block of 2048 sectors over LBAs 0-8191, the block of 2100 bad; end is the scan's last result
    private static void Scan(MediaScanType type, long[] okBlocks, long end)
    {
        // Sector 2100 falls in the block 2048 to 4095, which is why MediaScanRead(2048) must give
        // ERR.
        DrivesMediator mediator = Select(SOURCE);
        Standin.SetBadSectors("source", 2100);
        mediator.MediaScanStart(0L, 8191L, type, 20000);
        try
        {
            for (long LBA : okBlocks)
                assertEquals(ATAResult.ataOk, mediator.MediaScanRead(LBA).AtaResult(), type + " at " + LBA);
            assertEquals(ATAResult.ataERR, mediator.MediaScanRead(2048L).AtaResult(), type.toString());
            assertEquals(ATAResult.ataOk, mediator.MediaScanRead(end).AtaResult(), type + " end");
        }
        finally
        {
            // The scan is ended even when an assertion fails, so the next Scan call starts a new
            // scan.
            mediator.MediaScanEnd();
        }
    }

    @Test
    void MediaScanReportsEachBlockAndTheBadOne()
    {
        Scan(MediaScanType.Linear, new long[] { 0, 4096, 6144, 8191 }, 8192);
        // A Backward scan reports the blocks in falling order and ends at -1.
        Scan(MediaScanType.Backward, new long[] { 6144, 4096, 0 }, -1);
        Scan(MediaScanType.Fast, new long[] { 0, 4161, 8191 }, 8192);   // 4161: after a skip of 131072 / 2000
    }

    @Test
    void UnregisteredDiskComesBackWhenRegistered() throws Exception
    {
        DrivesMediator mediator = Select(TARGET);
        assertTrue(mediator.IsRegisteredInOs());
        mediator.UnregisterFromOs();
        // While unregistered, the target's /dev/sdb node is gone.
        assertFalse(new File("/dev/sdb").exists());
        assertFalse(mediator.IsRegisteredInOs());

        mediator.RegisterInOs();
        // The test waits up to 5 s for IsRegisteredInOs before it checks the device node again.
        long deadline = System.currentTimeMillis() + 5000;
        while (!mediator.IsRegisteredInOs() && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue(new File("/dev/sdb").exists());
        // A read after registration shows the disk can be used again.
        Read(mediator, 0, 1);
    }

    @Test
    void PoweredOffSourceAnswersPowerOffAndNoDevice() throws Exception
    {
        DrivesMediator mediator = Select(SOURCE);
        mediator.RegisterInOs(); // closes the disk, so the read opens it again
        GPIOMediator.Instance().SetSourceDevicePower(false);

        SCSIResult[] result = new SCSIResult[1];
        assertNull(Read(mediator, 0, 8, result));
        // With the source powered off, a read fails with sourcePowerOff rather than a general SCSI
        // error.
        assertEquals(SCSIResult.sourcePowerOff, result[0]);
        assertEquals(ATAIdentifyStatus.idsNotDetected, mediator.IdentifyDevice(MASTER, 20000).Status());

        GPIOMediator.Instance().SetSourceDevicePower(true);
        // After the failed identify the channel may hold no ATADisk, so Select identifies the disk
        // again before the read.
        Read(Select(SOURCE), 0, 8);
    }
}
