/*
 * Bytes are gathered into 8-byte words. Each complete word is stored big-endian in the schedule
 * array, and 16 words make a 128-byte block that ProcessBlock expands to 80 words and mixes into
 * H1 to H8. finish() pads the message and appends its bit length. A subclass seeds H1 to H8 in its
 * Reset and writes them out with unpackWord after finish().
 */
package talvodor.Crypting;

/**
 * Base of the SHA-384 and SHA-512 digests (FIPS 180-4, 64-bit words, 128-byte blocks).
 * The subclasses set the initial chaining values in Reset() and produce the output in DoFinal().
 */
public abstract class LongDigest
	implements IDigest
{
	private static final int BYTE_LENGTH = 128;

	/**
	 * Holds the bytes of a word that is not yet complete.
	 */
	private final byte[] __WordBuffer = new byte[8];
	private int __WordBufferOffset;
	/**
	 * 16 message words plus 64 words expanded from them.
	 */
	private final long[] __W = new long[80];
	private int __WOffset;

	/**
	 * The total number of bytes fed in, later turned into the bit length for the padding.
	 */
	protected long __BytesCount;
	protected long H1, H2, H3, H4, H5, H6, H7, H8;

	protected LongDigest()
	{
		Reset();
	}

	/**
	 * Copy constructor.
	 *
	 * @param t the digest whose state is copied
	 */
	protected LongDigest(LongDigest t)
	{
		if (t == null)
			throw new IllegalArgumentException("t");

		// The arrays are copied, not shared, so the copy and the original can be updated
		// separately.
		System.arraycopy(t.__WordBuffer, 0, __WordBuffer, 0, __WordBuffer.length);
		__WordBufferOffset = t.__WordBufferOffset;
		System.arraycopy(t.__W, 0, __W, 0, __W.length);
		__WOffset = t.__WOffset;
		__BytesCount = t.__BytesCount;

		H1 = t.H1;
		H2 = t.H2;
		H3 = t.H3;
		H4 = t.H4;
		H5 = t.H5;
		H6 = t.H6;
		H7 = t.H7;
		H8 = t.H8;
	}

	@Override
	public void Update(byte in)
	{
		__WordBuffer[__WordBufferOffset++] = in;
		if (__WordBufferOffset == __WordBuffer.length)
		{
			ProcessWord(__WordBuffer, 0);
			__WordBufferOffset = 0;
		}
		__BytesCount++;
	}

	@Override
	public void Update(byte[] in, int inOff, int len)
	{
		if (in == null)
			throw new IllegalArgumentException("in");

		// fill the current word
		while ((__WordBufferOffset != 0) && (len > 0))
		{
			Update(in[inOff]);
			inOff++;
			len--;
		}

		// whole words
		while (len >= __WordBuffer.length)
		{
			// Whole words are read straight from the input, without going through the word buffer.
			ProcessWord(in, inOff);
			inOff += __WordBuffer.length;
			len -= __WordBuffer.length;
			// ProcessWord does not count bytes, so the count is kept here.
			__BytesCount += __WordBuffer.length;
		}

		// the rest
		while (len > 0)
		{
			Update(in[inOff]);
			inOff++;
			len--;
		}
	}

	/**
	 * Pads the message and processes its length (in bits, 128-bit) before the output is taken.
	 */
	protected void finish()
	{
		long lowBits = __BytesCount << 3;
		// highBits keeps the top 3 bits that the shift drops: 2^61 bytes give lowBits 0 and
		// highBits 1.
		long highBits = __BytesCount >>> 61;

		// 0x80 appends a single 1 bit after the message.
		Update((byte)0x80);
		// Zero bytes complete the word, which sends it to the schedule array.
		while (__WordBufferOffset != 0)
		{
			Update((byte)0);
		}

		// Words 14 and 15 hold the length. With a 112-byte message the padding word is the 15th,
		// so the block is processed with zeros first and the length goes into a fresh block.
		if (__WOffset > 14)
		{
			ProcessBlock();
		}
		// The slots below index 14 that hold no data are zero, because ProcessBlock clears the
		// first 16 words.
		__W[14] = highBits;
		__W[15] = lowBits;
		ProcessBlock();
	}

	@Override
	public void Reset()
	{
		// The chaining values are not touched here; subclasses set them.
		__BytesCount = 0;
		__WordBufferOffset = 0;
		for (int i = 0; i < __WordBuffer.length; i++)
		{
			__WordBuffer[i] = 0;
		}
		__WOffset = 0;
		for (int i = 0; i < __W.length; i++)
		{
			__W[i] = 0;
		}
	}

	@Override
	public int ByteLength()
	{
		return BYTE_LENGTH;
	}

	/**
	 * Stores a word big-endian into 8 bytes.
	 */
	protected void unpackWord(long word, byte[] out, int outOff)
	{
		// Example: 0x0102030405060708 puts 01 at outOff and 08 at outOff + 7.
		for (int i = 7; i >= 0; i--)
		{
			out[outOff + i] = (byte)word;
			word >>>= 8;
		}
	}

	private void ProcessWord(byte[] in, int inOff)
	{
		long word = 0;
		for (int i = 0; i < 8; i++)
		{
			// The & 0xffL stops a byte's sign from spreading into the higher bits.
			word = (word << 8) | (in[inOff + i] & 0xffL);
		}
		__W[__WOffset] = word;
		// 16 words make one 128-byte block.
		if (++__WOffset == 16)
		{
			ProcessBlock();
		}
	}

	private void ProcessBlock()
	{
		// expand 16 words into 80
		for (int t = 16; t < 80; t++)
		{
			// Long additions wrap modulo 2^64, which is the arithmetic the algorithm uses.
			__W[t] = Sigma1(__W[t - 2]) + __W[t - 7] + Sigma0(__W[t - 15]) + __W[t - 16];
		}

		long a = H1;
		long b = H2;
		long c = H3;
		long d = H4;
		long e = H5;
		long f = H6;
		long g = H7;
		long h = H8;

		// Each of the 80 rounds uses one schedule word and one constant.
		for (int t = 0; t < 80; t++)
		{
			long t1 = h + Sum1(e) + Ch(e, f, g) + K[t] + __W[t];
			long t2 = Sum0(a) + Maj(a, b, c);
			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}

		// The round output is added to the previous chaining values, which carries state from
		// block to block.
		H1 += a;
		H2 += b;
		H3 += c;
		H4 += d;
		H5 += e;
		H6 += f;
		H7 += g;
		H8 += h;

		__WOffset = 0;
		// Clearing the first 16 words lets finish() rely on zeros in slots it does not fill.
		for (int i = 0; i < 16; i++)
		{
			__W[i] = 0;
		}
	}

	private static long Ch(long x, long y, long z)
	{
		// For each bit, takes y where x is 1 and z where x is 0.
		return (x & y) ^ (~x & z);
	}

	private static long Maj(long x, long y, long z)
	{
		// Each result bit is set when at least two of the three inputs have that bit set.
		return (x & y) ^ (x & z) ^ (y & z);
	}

	private static long Sum0(long x)
	{
		return Long.rotateRight(x, 28) ^ Long.rotateRight(x, 34) ^ Long.rotateRight(x, 39);
	}

	private static long Sum1(long x)
	{
		return Long.rotateRight(x, 14) ^ Long.rotateRight(x, 18) ^ Long.rotateRight(x, 41);
	}

	private static long Sigma0(long x)
	{
		// The schedule functions use a plain shift as their third term, while Sum0 and Sum1 use
		// only rotations.
		return Long.rotateRight(x, 1) ^ Long.rotateRight(x, 8) ^ (x >>> 7);
	}

	private static long Sigma1(long x)
	{
		return Long.rotateRight(x, 19) ^ Long.rotateRight(x, 61) ^ (x >>> 6);
	}

	// SHA-384 and SHA-512 constants: the first 64 bits of the fractional parts of the cube roots of the first 80 primes
	private static final long[] K = {
		0x428a2f98d728ae22L, 0x7137449123ef65cdL, 0xb5c0fbcfec4d3b2fL, 0xe9b5dba58189dbbcL,
		0x3956c25bf348b538L, 0x59f111f1b605d019L, 0x923f82a4af194f9bL, 0xab1c5ed5da6d8118L,
		0xd807aa98a3030242L, 0x12835b0145706fbeL, 0x243185be4ee4b28cL, 0x550c7dc3d5ffb4e2L,
		0x72be5d74f27b896fL, 0x80deb1fe3b1696b1L, 0x9bdc06a725c71235L, 0xc19bf174cf692694L,
		0xe49b69c19ef14ad2L, 0xefbe4786384f25e3L, 0x0fc19dc68b8cd5b5L, 0x240ca1cc77ac9c65L,
		0x2de92c6f592b0275L, 0x4a7484aa6ea6e483L, 0x5cb0a9dcbd41fbd4L, 0x76f988da831153b5L,
		0x983e5152ee66dfabL, 0xa831c66d2db43210L, 0xb00327c898fb213fL, 0xbf597fc7beef0ee4L,
		0xc6e00bf33da88fc2L, 0xd5a79147930aa725L, 0x06ca6351e003826fL, 0x142929670a0e6e70L,
		0x27b70a8546d22ffcL, 0x2e1b21385c26c926L, 0x4d2c6dfc5ac42aedL, 0x53380d139d95b3dfL,
		0x650a73548baf63deL, 0x766a0abb3c77b2a8L, 0x81c2c92e47edaee6L, 0x92722c851482353bL,
		0xa2bfe8a14cf10364L, 0xa81a664bbc423001L, 0xc24b8b70d0f89791L, 0xc76c51a30654be30L,
		0xd192e819d6ef5218L, 0xd69906245565a910L, 0xf40e35855771202aL, 0x106aa07032bbd1b8L,
		0x19a4c116b8d2d0c8L, 0x1e376c085141ab53L, 0x2748774cdf8eeb99L, 0x34b0bcb5e19b48a8L,
		0x391c0cb3c5c95a63L, 0x4ed8aa4ae3418acbL, 0x5b9cca4f7763e373L, 0x682e6ff3d6b2b8a3L,
		0x748f82ee5defb2fcL, 0x78a5636f43172f60L, 0x84c87814a1f0ab72L, 0x8cc702081a6439ecL,
		0x90befffa23631e28L, 0xa4506cebde82bde9L, 0xbef9a3f7b2c67915L, 0xc67178f2e372532bL,
		0xca273eceea26619cL, 0xd186b8c721c0c207L, 0xeada7dd6cde0eb1eL, 0xf57d4f7fee6ed178L,
		0x06f067aa72176fbaL, 0x0a637dc5a2c898a6L, 0x113f9804bef90daeL, 0x1b710b35131c471bL,
		0x28db77f523047d84L, 0x32caab7b40c72493L, 0x3c9ebe0a15c9bebcL, 0x431d67c49c100d4cL,
		0x4cc5d4becb3e42b6L, 0x597f299cfc657e2aL, 0x5fcb6fab3ad6faecL, 0x6c44198c4a475817L
	};
}
