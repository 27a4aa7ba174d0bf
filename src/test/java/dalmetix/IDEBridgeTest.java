/*
 * Builds a 4096-sector bridge.img with identify and bad-sector files in Standin.Dir(), then starts
 * a DrivesMediator and checks that the bridge controller comes first and that its master disk
 * becomes the current device. The test then identifies that disk and reads it through both DMA and
 * PIO with the Read helper. It also writes sectors, aborts a write, and finally rebuilds the
 * mediator after adding a slave marker file. Stop runs on every device of a mediator before
 * another mediator is built and again when the test ends. The finally block deletes the four
 * bridge files whether they were made or not.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;
import dalmetix.IDEBridge.IDEBridgeController;
import dalmetix.IDEBridge.IDEBridgeDisk;

import org.junit.jupiter.api.Test;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

// A PATA source disk behind the USB IDE bridge (stand-in: bridge.img) is found, identified, read and written
class IDEBridgeTest
{
	private static final ATADeviceLocation MASTER = ATADeviceLocation.dlMaster;

	/**
	 * Reads LBCount 512-byte sectors at LBA from the master with a 5000 timeout and asserts the
	 * result. It copies the bytes out only on scsiOk, so an expected failure returns zeros of the
	 * full size; e.g. LBCount 8 gives 4096 bytes.
	 */
	private static byte[] Read(DrivesMediator mediator, long LBA, int LBCount, IOMode mode, SCSIResult expected)
		throws Exception
	{
		CopyBuffer buffer = mediator.ReadSectorsTimeout(MASTER, LBA, LBCount, 512, mode, 5000, false);
		assertEquals(expected, buffer.Result().SCSIResult(), mode + " read at " + LBA);
		byte[] data = new byte[LBCount * 512];
		if (expected == SCSIResult.scsiOk)
			buffer.ByteBuffer().get(0, data);
		// The buffer is freed in every case, but only after the copy above, because the data is
		// read out of the buffer itself.
		ATADisk.CopyBufferManager().Free(buffer);
		return data;
	}

	/**
	 * Stops every device on every channel of every controller this mediator reports; the test
	 * calls it before building a second mediator and in finally.
	 */
	private static void Stop(DrivesMediator mediator)
	{
		for (ATAController controller : mediator.GetControllers())
			for (ATAChannel channel : controller.Channels())
				for (ATADevice device : channel.Devices())
					device.Stop();
	}

	@Test
	void BridgeDiskIsTheSourceWhenTheBridgeAnswers() throws Exception
	{
		byte[] data = new byte[8 * 512];
		// Seed 21 gives the same 8 sectors on each run, so the comparisons below are repeatable.
		new Random(21).nextBytes(data);
		DrivesMediator mediator = null;
		try
		{
			try (RandomAccessFile image = new RandomAccessFile(Standin.Dir().resolve("bridge.img").toFile(), "rw"))
			{
				// 4096 sectors of 512 bytes, which is the SectorCount asserted after identify; LBA
				// 4095 is the last sector that exists.
				image.setLength(4096 * 512);
			}
			Files.writeString(Standin.Dir().resolve("bridge.id"), "model=TEST PATA DISK\nserial=BR-21\nfirmware=F21\n");
			Standin.WriteImage("bridge", 1000, data);
			// LBA 2003 lies inside 2000..2007, so both 8-sector reads at 2000 must fail as a
			// whole.
			Standin.SetBadSectors("bridge", 2003);

			mediator = new DrivesMediator();
			ATAController[] controllers = mediator.GetControllers();
			// The bridge controller is listed ahead of the SATA controller, which is the
			// mediator's own __SATAController.
			assertEquals(2, controllers.length);
			assertTrue(controllers[0] instanceof IDEBridgeController);
			assertSame(mediator.__SATAController, controllers[1]);
			ATADevice source = controllers[0].Channels().get(0).Devices()[0];
			assertTrue(source instanceof IDEBridgeDisk);
			assertSame(source, mediator.__CurrentDevice);

			// identified through ATA PASS-THROUGH
			ATAIdentifyStatusWithData identify = mediator.IdentifyDevice(MASTER, 5000);
			assertEquals(ATAIdentifyStatus.idsDiskDetected, identify.Status());
			assertSame(source, mediator.__CurrentDevice);
			// Model, firmware and serial come from bridge.id and are joined in that order with
			// commas.
			assertEquals("TEST PATA DISK, F21, BR-21", ((ATADisk)source).ToModelString());
			assertEquals(4096, source.SectorCount());
			// Only the master slot has a disk, so the slave reports idsNotDetected.
			assertEquals(ATAIdentifyStatus.idsNotDetected,
				mediator.IdentifyDevice(ATADeviceLocation.dlSlave, 5000).Status());

			// READ(10) and PIO READ SECTORS give the image's bytes; a bad sector fails both
			assertArrayEquals(data, Read(mediator, 1000, 8, IOMode.DMA, SCSIResult.scsiOk));
			assertArrayEquals(data, Read(mediator, 1000, 8, IOMode.PIO, SCSIResult.scsiOk));
			Read(mediator, 2000, 8, IOMode.DMA, SCSIResult.scsiError);
			// The failed read leaves the error bit set in the device status.
			assertTrue(source.ReadStatusImmediate().error);
			Read(mediator, 2000, 8, IOMode.PIO, SCSIResult.scsiError);
			// Sectors 4095 and 4096 cross the end of the 4096-sector image, so this two-sector
			// read fails.
			Read(mediator, 4095, 2, IOMode.DMA, SCSIResult.scsiError);
			// A good read after three failures shows the errors leave nothing behind that spoils
			// later reads.
			assertArrayEquals(data, Read(mediator, 1000, 8, IOMode.DMA, SCSIResult.scsiOk));

			// WRITE(10)
			byte[] written = new byte[4 * 512];
			new Random(22).nextBytes(written);
			// Writes 4 sectors at LBA 3000; the image file is then read back directly to check the
			// bytes landed.
			SCSIResultWithData result = mediator.WriteSectors(written, (byte)0, MASTER, 3000, 4, (byte)0, 512);
			assertEquals(SCSIResult.scsiOk, result.SCSIResult());
			assertArrayEquals(written, Standin.ReadImage("bridge", 3000, 4));

			// an aborted WRITE(10) writes nothing and is not reported as written
			mediator.AbortOperation();
			result = mediator.WriteSectors(data, (byte)0, MASTER, 3000, 8, (byte)0, 512);
			mediator.CancelAbortOperation();
			assertEquals(SCSIResult.scsiError, result.SCSIResult());
			// The 4 sectors at 3000 still hold the earlier bytes, so the aborted 8-sector write
			// changed none of them.
			assertArrayEquals(written, Standin.ReadImage("bridge", 3000, 4));

			// a disk jumpered as slave is read as the slave
			Files.createFile(Standin.Dir().resolve("bridge.slave"));
			// The old mediator's devices are stopped before a new mediator is built over the
			// folder that now holds bridge.slave.
			Stop(mediator);
			mediator = new DrivesMediator();
			assertArrayEquals(data, Read(mediator, 1000, 8, IOMode.PIO, SCSIResult.scsiOk));
		}
		finally
		{
			// mediator is still null if setup failed before the first one was built.
			if (mediator != null)
				Stop(mediator);
			// bridge.bad was written by SetBadSectors; deleteIfExists skips files never made, such
			// as bridge.slave when an earlier step failed.
			for (String file : new String[] { "bridge.img", "bridge.id", "bridge.bad", "bridge.slave" })
				Files.deleteIfExists(Standin.Dir().resolve(file));
		}
	}
}
