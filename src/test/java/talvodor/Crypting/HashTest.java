/*
 * Checks the hash classes against java.security.MessageDigest on a fixed 4096-byte input.
 * ChecksumCalculator threads are tested for each HashType, including saving state and resuming it
 * in a new calculator. Native Digest objects must reject a wrong-sized state and stay separate
 * when updated from two threads, and a failed block must surface from GetChecksum. The Java
 * SHA512Digest and SHA384Digest classes are checked on their own. A calculator thread hashes only
 * after Hash hands it data and wakes it on its monitor.
 */
package talvodor.Crypting;

import dalmetix.Enums.HashType;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

// The native hashes of each HashType and the Java SHA-384/512 digests, with state saved and resumed
class HashTest
{
	/**
	 * These names are indexed by HashType ordinal, so their order must follow HashType's
	 * declaration order.
	 */
	private static final String[] ALGORITHMS = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
	private static final byte[] DATA = new byte[8 * 512];

	static
	{
		new Random(19).nextBytes(DATA);
	}

	private static String Hex(byte[] bytes)
	{
		StringBuilder result = new StringBuilder();
		for (byte b : bytes)
			result.append(String.format("%02x", b));
		return result.toString();
	}

	private static String Expected(String algorithm, byte[] data) throws Exception
	{
		return Hex(MessageDigest.getInstance(algorithm).digest(data));
	}

	private static ChecksumCalculator StartCalculator(int index, HashType type, Object monitor)
	{
		ChecksumCalculator calculator = new ChecksumCalculator(index, type, monitor);
		calculator.start();
		return calculator;
	}

	private static void Hash(ChecksumCalculator calculator, Object monitor, byte[] data)
	{
		// Data is handed over with Update, the calculator's thread is woken through the shared
		// monitor, and WaitForHashCalculation blocks until that data is hashed.
		calculator.Update(data, data.length);
		synchronized (monitor)
		{
			monitor.notify();
		}
		calculator.WaitForHashCalculation();
	}

	@Test
	void EachHashTypeMatchesMessageDigestAndResumesFromSavedState() throws Exception
	{
		byte[] first = Arrays.copyOf(DATA, 3 * 512);
		byte[] rest = Arrays.copyOfRange(DATA, 3 * 512, DATA.length);
		// These are internal state sizes by ordinal: SHA-224 keeps the 32-byte SHA-256 state and
		// SHA-384 the 64-byte SHA-512 state, so SHA-1's saved state is 20 + ADDITIONAL_STATE_BYTES
		// bytes.
		int[] stateSizes = { 16, 20, 32, 32, 64, 64 };
		for (HashType type : HashType.values())
		{
			String algorithm = ALGORITHMS[type.ordinal()];
			Object monitor = new Object();
			ChecksumCalculator calculator = StartCalculator(10, type, monitor);
			Hash(calculator, monitor, first);
			DigestState state = calculator.GetState();
			assertEquals(stateSizes[type.ordinal()] + Digest.ADDITIONAL_STATE_BYTES, state.Bytes().length, algorithm);
			// GetChecksum returns the digest of the first 1536 bytes yet leaves the hash running,
			// as the next check expects the digest of all of DATA.
			assertEquals(Expected(algorithm, first), calculator.GetChecksum().toLowerCase(), algorithm);
			Hash(calculator, monitor, rest);
			assertEquals(Expected(algorithm, DATA), calculator.GetChecksum().toLowerCase(), algorithm);
			calculator.Stop();

			// another hash object resumed from the saved state, as DigestState(int, byte[]) takes it back
			Object otherMonitor = new Object();
			ChecksumCalculator resumed = StartCalculator(11, type, otherMonitor);
			resumed.SetState(new DigestState(state.Bytes().length, state.Bytes()));
			// Only the last 2560 bytes are hashed here, so matching the full-data digest shows the
			// first 1536 were carried in the state.
			Hash(resumed, otherMonitor, rest);
			assertEquals(Expected(algorithm, DATA), resumed.GetChecksum().toLowerCase(), algorithm);
			resumed.Stop();
		}
	}

	@Test
	void NativeHashRejectsWrongState()
	{
		Digest digest = new Digest(12, HashType.htSHA256);
		// A 20-byte state has SHA-1's size, not SHA-256's 32 bytes plus ADDITIONAL_STATE_BYTES, so
		// Resume must refuse it.
		assertThrows(IllegalArgumentException.class, () -> digest.Resume(new DigestState(new byte[20], 20)));
	}

	@Test
	void DigestsUpdatedFromTwoThreadsAtOnceHashTheirOwnData() throws Exception
	{
		byte[][] data = { Arrays.copyOf(DATA, 2048), Arrays.copyOfRange(DATA, 2048, 4096) };
		Digest[] digests = { new Digest(13, HashType.htSHA1), new Digest(14, HashType.htSHA1) };
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++)
		{
			int i = t;
			// Each thread feeds its own digest its own 2048-byte half 20000 times; if the digests
			// shared state, their results would mix.
			threads[i] = new Thread(() -> { for (int n = 0; n < 20000; n++) digests[i].Update(data[i], data[i].length); });
			threads[i].start();
		}
		for (int i = 0; i < 2; i++)
		{
			threads[i].join();
			MessageDigest expected = MessageDigest.getInstance("SHA-1");
			for (int n = 0; n < 20000; n++)
				expected.update(data[i]);
			assertEquals(Hex(expected.digest()), digests[i].GetFinalDigest().toLowerCase());
		}
	}

	@Test
	void FailedBlockIsReportedByChecksum()
	{
		Object monitor = new Object();
		ChecksumCalculator calculator = StartCalculator(15, HashType.htMD5, monitor);
		// A 3 MiB block of zeros makes the hash fail, and GetChecksum reports this by throwing.
		Hash(calculator, monitor, new byte[3 * 1024 * 1024]);
		assertThrows(IllegalStateException.class, calculator::GetChecksum);
		calculator.Stop();
	}

	private static byte[] Final(IDigest digest, int length)
	{
		byte[] result = new byte[length];
		// DoFinal writes the digest at offset 0, so length must be the digest size, 64 or 48 here.
		digest.DoFinal(result, 0);
		return result;
	}

	@Test
	void JavaSHA384AndSHA512GiveKnownDigestsAndResume() throws Exception
	{
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		SHA512Digest sha512 = new SHA512Digest();
		sha512.Update(abc, 0, abc.length);
		assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
			+ "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", Hex(Final(sha512, 64)));
		SHA384Digest sha384 = new SHA384Digest();
		for (byte b : abc)
			sha384.Update(b);
		assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
			+ "8086072ba1e7cc2358baeca134c825a7", Hex(Final(sha384, sha384.DigestSize())));

		// lengths around the padding boundary (111, 112 bytes) and several blocks
		for (int length : new int[] { 0, 111, 112, 128, 1000 })
		{
			byte[] data = Arrays.copyOf(DATA, length);
			// The same digests are reused after Final, so DoFinal must reset them; length 0 checks
			// the digest of empty input.
			sha512.Update(data, 0, length);
			assertEquals(Expected("SHA-512", data), Hex(Final(sha512, 64)), "SHA-512 of " + length);
			sha384.Update(data, 0, length);
			assertEquals(Expected("SHA-384", data), Hex(Final(sha384, 48)), "SHA-384 of " + length);
		}

		// state saved after whole blocks, resumed in a new digest
		sha512.Update(DATA, 0, 1024);
		SHA512Digest resumed512 = new SHA512Digest();
		resumed512.SetState(sha512.GetState());
		resumed512.Update(DATA, 1024, 3000);
		assertEquals(Expected("SHA-512", Arrays.copyOf(DATA, 4024)), Hex(Final(resumed512, 64)));
		// 256 bytes are two blocks, and 100 more give the digest of 356 bytes.
		sha384.Update(DATA, 0, 256);
		SHA384Digest resumed384 = new SHA384Digest();
		resumed384.SetState(sha384.GetState());
		resumed384.Update(DATA, 256, 100);
		assertEquals(Expected("SHA-384", Arrays.copyOf(DATA, 356)), Hex(Final(resumed384, 48)));
	}
}
