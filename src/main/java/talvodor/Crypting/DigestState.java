/*
 * Holds an exported digest state as bytes plus a count.
 */
package talvodor.Crypting;

public final class DigestState
{
	@SuppressWarnings("WeakerAccess")
	public DigestState(byte[] bytes, long bytesCount)
	{
		if (bytes == null)
			throw new IllegalArgumentException("state");
		// Keeps the caller's array itself, not a copy.
		__Bytes = bytes;
		__BytesCount = bytesCount;
	}

	public DigestState(int digestSize, byte[] state)
	{
		if (state == null)
			throw new IllegalArgumentException("state");
		__BytesCount = digestSize;
		__Bytes = new byte[digestSize];
		// Copies only the first digestSize bytes; a shorter state array makes arraycopy throw.
		System.arraycopy(state, 0, __Bytes, 0, digestSize);
	}

	public long BytesCount()
	{
		return __BytesCount;
	}

	public byte[] Bytes()
	{
		return __Bytes;
	}

	public byte[] GetState()
	{
		// Unlike Bytes, this returns a copy that callers may change.
		byte[] result = new byte[__Bytes.length];
		System.arraycopy(__Bytes, 0, result, 0, __Bytes.length);
		return result;
	}

	private final byte[] __Bytes;
	private long __BytesCount;
}
