/*
 * Computes SHA-512 on LongDigest's 64-bit-word machinery, supplying the starting words, the
 * 64-byte output length and state export. DoFinal finishes the message, writes all eight chaining
 * words and resets for the next message. GetState and SetState carry the eight words and the byte
 * count through a 64-byte DigestState, so a partial hash can be saved and resumed later.
 */
package talvodor.Crypting;

import talvodor.Common.Helper;

@SuppressWarnings("unused")
public class SHA512Digest
	extends LongDigest
{
	private static final int DIGEST_LENGTH = 64;

	public SHA512Digest()
	{
	}

	/**
	 * Copy constructor.  This will copy the state of the provided
	 * message digest.
	 *
	 * @param t SHA512Digest
	 */
	public SHA512Digest(SHA512Digest t)
	{
		super(t);
	}

	@Override
	public String AlgorithmName()
	{
		return "SHA-512";
	}

	@Override
	public int DigestSize()
	{
		return DIGEST_LENGTH;
	}

	@Override
	public int DoFinal(byte[] out, int outOff)
	{
		finish();

		// Eight words at offsets 0, 8, ..., 56 fill exactly the 64 bytes that DIGEST_LENGTH
		// reports.
		unpackWord(H1, out, outOff);
		unpackWord(H2, out, outOff + 8);
		unpackWord(H3, out, outOff + 16);
		unpackWord(H4, out, outOff + 24);
		unpackWord(H5, out, outOff + 32);
		unpackWord(H6, out, outOff + 40);
		unpackWord(H7, out, outOff + 48);
		unpackWord(H8, out, outOff + 56);

		// Resetting after output lets the same instance hash another message without an explicit
		// Reset.
		Reset();

		return DIGEST_LENGTH;
	}

	/**
	 * reset the chaining variables
	 */
	@Override
	public void Reset()
	{
		super.Reset();

		/*
		 * initial hash values - use long values to avoid sign problems.
		 */
		H1 = 0x6a09e667f3bcc908L;
		H2 = 0xbb67ae8584caa73bL;
		H3 = 0x3c6ef372fe94f82bL;
		H4 = 0xa54ff53a5f1d36f1L;
		H5 = 0x510e527fade682d1L;
		H6 = 0x9b05688c2b3e6c1fL;
		H7 = 0x1f83d9abfb41bd6bL;
		H8 = 0x5be0cd19137e2179L;
	}

	@Override
	public DigestState GetState()
	{
		byte[] h1Bytes = Helper.ConvertToBytes(H1);
		byte[] h2Bytes = Helper.ConvertToBytes(H2);
		byte[] h3Bytes = Helper.ConvertToBytes(H3);
		byte[] h4Bytes = Helper.ConvertToBytes(H4);
		byte[] h5Bytes = Helper.ConvertToBytes(H5);
		byte[] h6Bytes = Helper.ConvertToBytes(H6);
		byte[] h7Bytes = Helper.ConvertToBytes(H7);
		byte[] h8Bytes = Helper.ConvertToBytes(H8);

		// Each word takes 8 bytes: H1 at offset 0, H2 at 8, up to H8 at 56.
		final int SIZE = Long.SIZE / Byte.SIZE;
		byte[] bytes = new byte[64];
		System.arraycopy(h1Bytes, 0, bytes, 0, SIZE);
		System.arraycopy(h2Bytes, 0, bytes, SIZE, SIZE);
		System.arraycopy(h3Bytes, 0, bytes, 2 * SIZE, SIZE);
		System.arraycopy(h4Bytes, 0, bytes, 3 * SIZE, SIZE);
		System.arraycopy(h5Bytes, 0, bytes, 4 * SIZE, SIZE);
		System.arraycopy(h6Bytes, 0, bytes, 5 * SIZE, SIZE);
		System.arraycopy(h7Bytes, 0, bytes, 6 * SIZE, SIZE);
		System.arraycopy(h8Bytes, 0, bytes, 7 * SIZE, SIZE);
		// The LongDigest byte count is stored beside the words so SetState can restore it.
		return new DigestState(bytes, __BytesCount);
	}

	@Override
	public void SetState(DigestState state)
	{
		if (state == null)
			throw new IllegalArgumentException("state");
		// DIGEST_LENGTH is 64, matching the eight 8-byte words GetState writes, so its output
		// always passes this check.
		if (state.Bytes().length != DIGEST_LENGTH)
			throw new IllegalArgumentException("state.State().length != DIGEST_LENGTH");

		__BytesCount = state.BytesCount();

		final int SIZE = Long.SIZE / Byte.SIZE;
		byte[] h1Bytes = new byte[SIZE];
		byte[] h2Bytes = new byte[SIZE];
		byte[] h3Bytes = new byte[SIZE];
		byte[] h4Bytes = new byte[SIZE];
		byte[] h5Bytes = new byte[SIZE];
		byte[] h6Bytes = new byte[SIZE];
		byte[] h7Bytes = new byte[SIZE];
		byte[] h8Bytes = new byte[SIZE];

		// Slices are taken in the same order GetState wrote them, so word n comes from offset 8n.
		byte[] bytes = state.Bytes();
		System.arraycopy(bytes, 0, h1Bytes, 0, SIZE);
		System.arraycopy(bytes, SIZE, h2Bytes, 0, SIZE);
		System.arraycopy(bytes, 2 * SIZE, h3Bytes, 0, SIZE);
		System.arraycopy(bytes, 3 * SIZE, h4Bytes, 0, SIZE);
		System.arraycopy(bytes, 4 * SIZE, h5Bytes, 0, SIZE);
		System.arraycopy(bytes, 5 * SIZE, h6Bytes, 0, SIZE);
		System.arraycopy(bytes, 6 * SIZE, h7Bytes, 0, SIZE);
		System.arraycopy(bytes, 7 * SIZE, h8Bytes, 0, SIZE);

		H1 = Helper.ConvertToLong(h1Bytes);
		H2 = Helper.ConvertToLong(h2Bytes);
		H3 = Helper.ConvertToLong(h3Bytes);
		H4 = Helper.ConvertToLong(h4Bytes);
		H5 = Helper.ConvertToLong(h5Bytes);
		H6 = Helper.ConvertToLong(h6Bytes);
		H7 = Helper.ConvertToLong(h7Bytes);
		H8 = Helper.ConvertToLong(h8Bytes);
	}
}
