/*
 * Wraps one native hash object, addressed by an index, behind a Java API. Data reaches it either
 * by being copied into a reusable direct buffer or as a caller's buffer, and its intermediate
 * state can be exported and resumed. GetFinalDigest combines these: it snapshots the state before
 * finalizing and restores it afterward.
 */
package talvodor.Crypting;

import dalmetix.Enums.HashType;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

public class Digest
{
	private static final String C_LIBRARY_NAME = "Crypto";

	/**
	 * The library is loaded once when the class initializes; the native methods below cannot be
	 * called without it.
	 */
	static
	{
		System.loadLibrary(C_LIBRARY_NAME);
	}

	public Digest(HashType type)
	{
		this(0, type);
	}

	@SuppressWarnings("WeakerAccess")
	public Digest(int hashObjectIndex, HashType type)
	{
		if (hashObjectIndex < 0)
			throw new IllegalArgumentException("hashObjectIndex");
		if (type == null)
			throw new IllegalArgumentException("type");
		__HashObjectIndex = hashObjectIndex;
		__Type = type;
		// 2097152 bytes is 2 MiB, the largest block Update(byte[], int) can copy; a larger size
		// makes put throw BufferOverflowException.
		__UpdateBuffer = ByteBuffer.allocateDirect(2097152);
		Create(__HashObjectIndex, TypeAsInt());
	}

	// Native hash object operations, addressed by hash object index
	private native int Create(int hashObjectIndex, int type);
	private native int Update(int hashObjectIndex, ByteBuffer byteBuffer, int size);
	private native int Resume(int hashObjectIndex, int type, byte[] state, int stateSize);
	private native byte[] GetState(int hashObjectIndex, int type, int size);
	private native byte[] GetFinalResult(int hashObjectIndex);

	private int TypeAsInt()
	{
		// The enum ordinal is the type code sent to native code, so reordering HashType constants
		// changes the codes sent.
		return __Type.ordinal();
	}

	void Update(byte[] currentBytes, int currentSize)
	{
		if (currentBytes == null)
			throw new IllegalArgumentException("currentBytes");
		// Rewinding before each copy lets the same buffer hold every block, overwriting the
		// previous one.
		__UpdateBuffer.position(0);
		__UpdateBuffer.put(currentBytes, 0, currentSize);
		Update(__HashObjectIndex, __UpdateBuffer, currentSize);
	}

	void UpdateByteBuffer(ByteBuffer byteBuffer, int currentSize)
	{
		if (byteBuffer == null)
			throw new IllegalArgumentException("byteBuffer");
		byteBuffer.position(0);
		// Size and direct-buffer problems are only logged; the native update runs regardless.
		if (byteBuffer.capacity() < currentSize)
			TalvodorLogger.WriteWarning("UpdateByteBuffer: byteBuffer.capacity() < currentSize    " + byteBuffer.capacity() +
				" < " + currentSize);
		if (!byteBuffer.isDirect())
			TalvodorLogger.WriteWarning("UpdateByteBuffer: !byteBuffer.isDirect()");
		Update(__HashObjectIndex, byteBuffer, currentSize);
	}

	void Resume(DigestState state)
	{
		byte[] byteData = state.Bytes();
		if (byteData.length < state.BytesCount())
			TalvodorLogger.WriteWarning("Resume: byteData.length < state.BytesCount()    " + byteData.length + " < " + state.BytesCount());
		Resume(__HashObjectIndex, TypeAsInt(), byteData, (int)state.BytesCount());
	}

	int DigestSize()
	{
		switch (__Type)
		{
			case htSHA256:
			case htSHA224:
				return 32;

			case htSHA1:
				return 20;

			case htSHA512:
			case htSHA384:
				return 64;

			case htMD5:
				return 16;

			default:
				throw new UnsupportedOperationException(__Type.toString());
		}
	}

	DigestState GetState()
	{
		// For example, SHA-256 requests 32 + 16 = 48 bytes of state.
		int size = DigestSize() + ADDITIONAL_STATE_BYTES;
		byte []byteState = GetState(__HashObjectIndex, TypeAsInt(), size);
		return new DigestState(byteState, size);
	}

	String GetFinalDigest()
	{
		DigestState StateBeforeFinalDigest = GetState();
		byte[] finalDigest = GetFinalResult(__HashObjectIndex);
		// Restoring the pre-final snapshot leaves the object ready for more Update calls on the
		// same stream.
		Resume(StateBeforeFinalDigest);
		return Helper.ConvertBytesToHexString(finalDigest);
	}

	private int __HashObjectIndex;

	private HashType __Type;
	private ByteBuffer __UpdateBuffer;
	public static final int ADDITIONAL_STATE_BYTES = 16;
}
