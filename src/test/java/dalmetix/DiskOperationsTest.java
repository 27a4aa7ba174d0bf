/*
 * Tests DrivesMediator's bulk operations on the two disk images: erase with each FillType, the
 * background fill eraser, disk-to-disk copy with MD5 or SHA-256 hashing and resume from a saved
 * hash state, block comparison, and the signature finder. A copy calls
 * InitializeDiskToDiskCopyMode on the target and then on the source, reads source blocks with the
 * last argument true, then selects the target and polls FlushDiskToDiskCopyModeState until every
 * block has a result. Image contents are set and checked through Standin. After each test
 * StopCopying disables the signature finder, ends copy mode on all drives and clears the source's
 * bad sectors.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IOMode;
import dalmetix.Enums.SCSIResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

// Erase, fill eraser, disk-to-disk copy, compare, signatures: on the stand-in disks
class DiskOperationsTest
{
	private static final int SOURCE = 0;
	private static final int TARGET = 1;
	/**
	 * Sectors per operation and per copied block: 16 × 512 = 8192 bytes.
	 */
	private static final int BLOCK = 16;
	/**
	 * Limit in milliseconds for every polling loop, so a stuck operation fails the test instead of
	 * hanging it.
	 */
	private static final long DEADLINE_MS = 20000;

	@AfterEach
	void StopCopying()
	{
		DrivesMediator mediator = Select(TARGET);
		mediator.DisableSignatureFinder();
		mediator.StopDiskToDiskCopyModeForAllDrives();
		Standin.SetBadSectors("source");
	}

	// Selects the disk on a SATA channel, identifying it when it is not known yet
	private static DrivesMediator Select(int channel)
	{
		DrivesMediator mediator = Standin.Mediator();
		byte controller = (byte)Arrays.asList(mediator.GetControllers()).indexOf(mediator.__SATAController);
		mediator.SelectDevice(controller, (byte)channel, (byte)0);
		if (!(mediator.__CurrentDevice instanceof ATADisk))
		{
			mediator.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
			mediator.SelectDevice(controller, (byte)channel, (byte)0);
		}
		// Unlike the helper in DevicesTest, this one fails at once when no ATADisk is found.
		assertTrue(mediator.__CurrentDevice instanceof ATADisk);
		return mediator;
	}

	private static byte[] Filled(int LBCount, int value)
	{
		byte[] data = new byte[LBCount * 512];
		Arrays.fill(data, (byte)value);
		return data;
	}

	private static byte[] RandomData(int LBCount, long seed)
	{
		byte[] data = new byte[LBCount * 512];
		new Random(seed).nextBytes(data);
		return data;
	}

	@Test
	void EraseWithPatternFillsEachFillType() throws Exception
	{
		DrivesMediator mediator = Select(TARGET);
		// The fill buffer starts empty here, so a fill kept from an earlier test cannot stand in
		// for this test's pattern.
		mediator.ClearFillOrEraseBuffer();
		long LBA = 1000;

		// The 0x11 fill shows that the erase really writes each sector.
		Standin.WriteImage("target", LBA, Filled(BLOCK, 0x11));
		assertEquals(SCSIResult.scsiOk, mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, BLOCK, 512,
			FillType.Pattern, "A5").SCSIResult());
		assertArrayEquals(Filled(BLOCK, 0xA5), Standin.ReadImage("target", LBA, BLOCK));

		// once cleared, the buffer is filled again for the same pattern
		Standin.WriteImage("target", LBA, Filled(BLOCK, 0x11));
		mediator.ClearFillOrEraseBuffer();
		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, BLOCK, 512, FillType.Pattern, "A5");
		assertArrayEquals(Filled(BLOCK, 0xA5), Standin.ReadImage("target", LBA, BLOCK));

		// a longer erase after a shorter one with the same pattern fills all of its sectors
		Standin.WriteImage("target", LBA, Filled(4 * BLOCK, 0x11));
		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, 4 * BLOCK, 512, FillType.Pattern, "A5");
		assertArrayEquals(Filled(4 * BLOCK, 0xA5), Standin.ReadImage("target", LBA, 4 * BLOCK));

		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, BLOCK, 512, FillType.NIST, "");
		// NIST with an empty pattern writes zeros; DoD3 below writes the given "FF" pattern.
		assertArrayEquals(Filled(BLOCK, 0), Standin.ReadImage("target", LBA, BLOCK));

		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, BLOCK, 512, FillType.DoD3, "FF");
		assertArrayEquals(Filled(BLOCK, 0xFF), Standin.ReadImage("target", LBA, BLOCK));

		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, BLOCK, 512, FillType.DoD7, "");
		byte[] random = Standin.ReadImage("target", LBA, BLOCK);
		// DoD7 writes random data: the first two sectors differ, and the first is not the earlier
		// 0xFF fill.
		assertFalse(Arrays.equals(Arrays.copyOfRange(random, 0, 512), Arrays.copyOfRange(random, 512, 1024)));
		assertFalse(Arrays.equals(Filled(1, 0xFF), Arrays.copyOfRange(random, 0, 512)));

		// the random fill is not taken for the pattern it replaced
		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, BLOCK, 512, FillType.DoD3, "FF");
		assertArrayEquals(Filled(BLOCK, 0xFF), Standin.ReadImage("target", LBA, BLOCK));

		// one LBA number session, a short block then a longer one: each sector holds its LBA in decimal, then zeros
		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA, BLOCK, 512, FillType.LBANumber, "");
		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA + BLOCK, 3 * BLOCK, 512, FillType.LBANumber, "");
		byte[] numbered = Standin.ReadImage("target", LBA, 4 * BLOCK);
		for (int i = 0; i < 4 * BLOCK; i++)
		{
			// For example LBA 1000 gives the 4 ASCII bytes "1000", followed by 508 zero bytes.
			byte[] digits = Long.toString(LBA + i).getBytes(StandardCharsets.US_ASCII);
			assertArrayEquals(digits, Arrays.copyOfRange(numbered, i * 512, i * 512 + digits.length));
			assertArrayEquals(new byte[512 - digits.length], Arrays.copyOfRange(numbered, i * 512 + digits.length, (i + 1) * 512));
		}

		// with 4096-byte logical blocks each block starts with its LBA
		ByteBuffer blocks = ByteBuffer.allocate(2 * 4096);
		mediator.FillByteBufferWithLBANumber(blocks, LBA, 2, 4096);
		// Block 1 starts at byte 4096 and holds LBA 1001, whose first digit is '1'.
		assertEquals('1', blocks.get(4096));
	}

	@Test
	void FillEraserErasesRangeInBlocksAndStops() throws Exception
	{
		DrivesMediator mediator = Select(TARGET);
		// The range 2000 to 4999 is 3000 sectors, both ends included.
		long start = 2000, end = 4999;
		Standin.WriteImage("target", start, Filled(BLOCK, 0x11));
		// The 0x22 sector just past the end must survive, showing the eraser stops at the end LBA.
		Standin.WriteImage("target", end + 1, Filled(1, 0x22));

		mediator.StartFillEraser(start, end, FillType.Pattern, "5A");
		ArrayList<SCSIResultWithData> results = new ArrayList<>();
		long deadline = System.currentTimeMillis() + DEADLINE_MS;
		while (results.size() < 3 && System.currentTimeMillis() < deadline)
		{
			results.addAll(Arrays.asList(mediator.FlushFillEraserResults()));
			Thread.sleep(10);
		}
		mediator.StopFillEraser();
		assertEquals(3, results.size());
		// Results come in steps of 1280 sectors: 1280 + 1280 + 440 = 3000.
		int[] sizes = { 1280 * 512, 1280 * 512, 440 * 512 };
		for (int i = 0; i < 3; i++)
		{
			assertEquals(SCSIResult.scsiOk, results.get(i).SCSIResult());
			assertEquals(sizes[i], results.get(i).BytesProcessed());
		}
		assertArrayEquals(Filled(3000, 0x5A), Standin.ReadImage("target", start, 3000));
		assertArrayEquals(Filled(1, 0x22), Standin.ReadImage("target", end + 1, 1));

		// stopped long before the end of a large range
		Standin.WriteImage("target", 131071, Filled(1, 0x33));
		// 100000 to 131071 is 31072 sectors, which needs 25 steps of 1280; fewer results and an
		// untouched last sector show the stop took effect.
		mediator.StartFillEraser(100000L, 131071L, FillType.DoD7, "");
		mediator.StopFillEraser();
		assertTrue(mediator.FlushFillEraserResults().length < 25);
		assertArrayEquals(Filled(1, 0x33), Standin.ReadImage("target", 131071, 1));
	}

	// The host's copy sequence: both disks in copy mode, source blocks read, the target's writing state flushed
	private static DrivesMediator StartCopying(String unreadablePattern, boolean hash, HashType hashType)
	{
		DrivesMediator mediator = Select(TARGET);
		// Only the target gets the hash flag; the source joins copy mode with hashing off.
		mediator.InitializeDiskToDiskCopyMode(unreadablePattern, hash, hashType);
		mediator = Select(SOURCE);
		mediator.InitializeDiskToDiskCopyMode(unreadablePattern, false, hashType);
		// The returned mediator comes from the second Select, with the source selected.
		return mediator;
	}

	private static void Copy(DrivesMediator mediator, long LBA, int blocks) throws Exception
	{
		Select(SOURCE);
		for (int i = 0; i < blocks; i++)
			mediator.ReadSectorsTimeout(ATADeviceLocation.dlMaster, LBA + i * BLOCK, BLOCK, 512, IOMode.DMA, 20000, true);
		Select(TARGET);
		ArrayList<SCSIResultWithData> written = new ArrayList<>();
		long deadline = System.currentTimeMillis() + DEADLINE_MS;
		SCSIWritingResultSet state;
		do
		{
			// Results are gathered across several flushes; polling goes on while the target is
			// still writing or fewer results than blocks have come in.
			state = mediator.FlushDiskToDiskCopyModeState();
			written.addAll(Arrays.asList(state.__Results));
		}
		while ((state.__IsWritingNow || written.size() < blocks) && System.currentTimeMillis() < deadline);
		assertEquals(blocks, written.size());
		for (SCSIResultWithData result : written)
			assertEquals(SCSIResult.scsiOk, result.SCSIResult());
	}

	private static String Hex(byte[] checksum, int stateSize)
	{
		// The checksum array starts with stateSize bytes of state, and the ASCII hex digest
		// follows; it is lowercased to match Expected.
		return new String(checksum, stateSize, checksum.length - stateSize, StandardCharsets.US_ASCII).toLowerCase();
	}

	private static String Expected(String algorithm, byte[] data) throws Exception
	{
		StringBuilder result = new StringBuilder();
		// Lowercase hex of the digest, two digits per byte.
		for (byte b : MessageDigest.getInstance(algorithm).digest(data))
			result.append(String.format("%02x", b));
		return result.toString();
	}

	@Test
	void DiskToDiskCopyWritesTargetAndHashesWithMD5() throws Exception
	{
		long LBA = 20000;
		byte[] source = RandomData(4 * BLOCK, 12);
		Standin.WriteImage("source", LBA, source);
		DrivesMediator mediator = StartCopying("00", true, HashType.htMD5);

		Copy(mediator, LBA, 2);
		// The state saved after the first two blocks is used below to resume a new session.
		byte[] saved = mediator.GetChecksumCalculationState();
		Copy(mediator, LBA + 2 * BLOCK, 2);
		byte[] checksum = mediator.StopDiskToDiskCopyMode();
		// The state before the digest is 16 + 16 bytes for MD5; the digest covers all 64 copied
		// sectors.
		assertEquals(Expected("MD5", source), Hex(checksum, 16 + 16));
		assertArrayEquals(source, Standin.ReadImage("target", LBA, 4 * BLOCK));

		// resumed from the saved state, the same last blocks give the same hash
		mediator = StartCopying("00", true, HashType.htMD5);
		Select(TARGET);
		// The saved state is loaded on the target, so only the last two blocks are copied again
		// and the result must equal the full run's checksum.
		mediator.UpdateChecksumCalculationState(saved);
		Copy(mediator, LBA + 2 * BLOCK, 2);
		assertArrayEquals(checksum, mediator.StopDiskToDiskCopyMode());
	}

	@Test
	void DiskToDiskCopyWritesUnreadableBlockWithPatternAndHashesWithSHA256() throws Exception
	{
		long LBA = 21000;
		byte[] source = RandomData(3 * BLOCK, 13);
		Standin.WriteImage("source", LBA, source);
		// The bad sector is sector 5 of the second block, sectors 16 to 31 of this copy.
		Standin.SetBadSectors("source", LBA + BLOCK + 5);
		DrivesMediator mediator = StartCopying("EE", true, HashType.htSHA256);

		Copy(mediator, LBA, 1);
		mediator.CalculateChecksumAfterNextReadError(true);
		Copy(mediator, LBA + BLOCK, 2);
		byte[] expected = source.clone();
		// The whole failed block, bytes 8192 to 16383, is written and hashed as the "EE" pattern.
		Arrays.fill(expected, BLOCK * 512, 2 * BLOCK * 512, (byte)0xEE);
		assertArrayEquals(expected, Standin.ReadImage("target", LBA, 3 * BLOCK));
		// With SHA-256 the state before the digest is 32 + 16 bytes.
		assertEquals(Expected("SHA-256", expected), Hex(mediator.StopDiskToDiskCopyMode(), 32 + 16));
	}

	@Test
	void StopForAllDrivesStopsTheBridgeDiskToo() throws Exception
	{
		Path image = Standin.Dir().resolve("bridge.img");
		try
		{
			// A 4096-sector zero image for the bridge disk.
			Files.write(image, new byte[4096 * 512]);
			DrivesMediator mediator = new DrivesMediator();   // the bridge's source disk is current
			ATADisk disk = (ATADisk)mediator.__CurrentDevice;
			mediator.InitializeDiskToDiskCopyMode("00", false, HashType.htMD5);
			mediator.StopDiskToDiskCopyModeForAllDrives();
			assertFalse(disk.IsInDiskToDiskCopyMode());
			// The disk is stopped before the finally block deletes its image file.
			disk.Stop();
		}
		finally
		{
			Files.deleteIfExists(image);
		}
	}

	@Test
	void CompareBlocksReportsChangedSectorsAndPatternMismatch() throws Exception
	{
		long LBA = 30000;
		byte[] data = RandomData(BLOCK, 14);
		Standin.WriteImage("source", LBA, data);
		Standin.WriteImage("target", LBA, data);
		// Sectors LBA+5 and LBA+6 are changed on the target only.
		Standin.WriteImage("target", LBA + 5, Filled(2, 0x77));
		DrivesMediator mediator = Select(SOURCE);
		// The array lists the two differing LBAs and ends with 0.
		assertArrayEquals(new long[] { LBA + 5, LBA + 6, 0 }, mediator.CompareBlocks(LBA, BLOCK));

		Standin.WriteImage("target", LBA + 5, Arrays.copyOfRange(data, 5 * 512, 7 * 512));
		// Once the data is the same again, the result is an empty array.
		assertArrayEquals(new long[0], mediator.CompareBlocks(LBA, BLOCK));

		mediator = Select(TARGET);
		mediator.EraseWithPattern(ATADeviceLocation.dlMaster, LBA + 100, BLOCK, 512, FillType.Pattern, "C3");
		// -1 means every sector matches the pattern; otherwise the first mismatching LBA comes
		// back, here LBA+103.
		assertEquals(-1, mediator.CompareBlockWithPattern(LBA + 100, BLOCK, 512, "C3"));
		Standin.WriteImage("target", LBA + 103, Filled(1, 0));
		assertEquals(LBA + 103, mediator.CompareBlockWithPattern(LBA + 100, BLOCK, 512, "C3"));
	}

	// A Continue node of the signature tree: position, size, data, then the OnSuccess and OnFail subtrees
	private static void Continue(ByteBuffer tree, int position, String data)
	{
		// Node type 2; the ints use the byte order set on the buffer by the caller, little-endian
		// in this test.
		tree.put((byte)2).putInt(position).putInt(data.length()).put(data.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	void SignatureFinderFindsSignaturesInCopiedBlock() throws Exception
	{
		long LBA = 22000;
		ByteBuffer tree = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		// Matching "MZ" at offset 0 gives the value 5; otherwise "PDF" at offset 1 gives the value
		// 7. Type 0 bytes close the branches that find nothing.
		Continue(tree, 0, "MZ");
		tree.put((byte)1).putInt(5);
		Continue(tree, 1, "PDF");
		tree.put((byte)1).putInt(7);
		tree.put((byte)0);
		tree.put((byte)0);
		// The tree is cut to the bytes actually written: 35 bytes here.
		byte[] treeBytes = Arrays.copyOf(tree.array(), tree.position());

		byte[] source = new byte[BLOCK * 512];
		System.arraycopy("MZ".getBytes(StandardCharsets.US_ASCII), 0, source, 512, 2);
		System.arraycopy("%PDF".getBytes(StandardCharsets.US_ASCII), 0, source, 3 * 512, 4);
		// "%PDX" matches neither signature, and the zeroed sectors match nothing, so only LBA+1
		// and LBA+3 appear in the results.
		System.arraycopy("%PDX".getBytes(StandardCharsets.US_ASCII), 0, source, 4 * 512, 4);
		Standin.WriteImage("source", LBA, source);

		DrivesMediator mediator = StartCopying("00", false, HashType.htMD5);
		Select(TARGET);
		// A tree cut to 9 bytes ends inside the first node's data and is rejected.
		assertThrows(IllegalArgumentException.class, () -> mediator.EnableSignatureFinder(Arrays.copyOf(treeBytes, 9)));
		mediator.EnableSignatureFinder(treeBytes);
		Copy(mediator, LBA, 1);

		HashMap<BlockOfSectors, Integer> expected = new HashMap<>();
		expected.put(new BlockOfSectors(LBA + 1, 1), 5);
		expected.put(new BlockOfSectors(LBA + 3, 1), 7);
		// Each key is a one-sector BlockOfSectors, mapped to the value from the leaf that matched
		// it.
		assertEquals(expected, mediator.FlushSignatureFinderResults());
	}
}
