/*
 * Computes SHA-384 on the 64-bit-word machinery of LongDigest, supplying its own starting words,
 * output length and state export. DoFinal finishes the message, writes six of the eight chaining
 * words as the 48-byte result and resets, so one instance can hash messages one after another.
 * GetState and SetState move all eight words and the byte count through a 64-byte DigestState,
 * letting a partial hash be saved and later resumed.
 */
package talvodor.Crypting;

import talvodor.Common.Helper;

public class SHA384Digest
	extends LongDigest
{
	private static final int DIGEST_LENGTH = 48;

	public SHA384Digest()
	{
	}

	/**
	 * Copy constructor.  This will copy the state of the provided message
	 * digest.
	 *
	 * @param t SHA384Digest
	 */
	public SHA384Digest(SHA384Digest t)
	{
		super(t);
	}

	@Override
	public String AlgorithmName()
	{
		return "SHA-384";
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

		// Six words of 8 bytes each, at offsets 0 through 40, make the 48 bytes; H7 and H8 are
		// computed but not written.
		unpackWord(H1, out, outOff);
		unpackWord(H2, out, outOff + 8);
		unpackWord(H3, out, outOff + 16);
		unpackWord(H4, out, outOff + 24);
		unpackWord(H5, out, outOff + 32);
		unpackWord(H6, out, outOff + 40);

		// Resetting here means the next Update starts a new message without an explicit Reset
		// call.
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
		H1 = 0xcbbb9d5dc1059ed8L;
		H2 = 0x629a292a367cd507L;
		H3 = 0x9159015a3070dd17L;
		H4 = 0x152fecd8f70e5939L;
		H5 = 0x67332667ffc00b31L;
		H6 = 0x8eb44a8768581511L;
		H7 = 0xdb0c2e0d64f98fa7L;
		H8 = 0x47b5481dbefa4fa4L;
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

		// Long.SIZE / Byte.SIZE is 64 / 8 = 8, so word n lands at offset 8n and eight words fill
		// the 64-byte array.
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
		// The byte count from LongDigest is saved beside the words, and SetState restores it.
		return new DigestState(bytes, __BytesCount);
	}

	@Override
	public void SetState(DigestState state)
	{
		if (state == null)
			throw new IllegalArgumentException("state");
		// All eight words are carried, so the state is 64 bytes even though the digest itself is
		// 48.
		if (state.Bytes().length != 64)
			throw new IllegalArgumentException("state.State().length != 64");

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

		byte[] Bytes = state.Bytes();
		System.arraycopy(Bytes, 0, h1Bytes, 0, SIZE);
		System.arraycopy(Bytes, SIZE, h2Bytes, 0, SIZE);
		System.arraycopy(Bytes, 2 * SIZE, h3Bytes, 0, SIZE);
		System.arraycopy(Bytes, 3 * SIZE, h4Bytes, 0, SIZE);
		System.arraycopy(Bytes, 4 * SIZE, h5Bytes, 0, SIZE);
		System.arraycopy(Bytes, 5 * SIZE, h6Bytes, 0, SIZE);
		System.arraycopy(Bytes, 6 * SIZE, h7Bytes, 0, SIZE);
		System.arraycopy(Bytes, 7 * SIZE, h8Bytes, 0, SIZE);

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
