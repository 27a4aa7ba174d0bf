package talvodor.Crypting;

/**
 * Interface that a message digest conforms to.
 */
public interface IDigest
{
	/**
	 * Return the name of the algorithm the digest implements.
	 *
	 * @return the name of the algorithm the digest implements.
	 */
	String AlgorithmName();

	/**
	 * Return the size, in bytes, of the digest produced by this message digest.
	 *
	 * @return the size, in bytes, of the digest produced by this message digest.
	 */
	int DigestSize();

	/**
	 * Update the message digest with a single byte.
	 *
	 * @param in the input byte to be entered.
	 */
	void Update(byte in);

	/**
	 * Update the message digest with a block of bytes.
	 *
	 * @param in the byte array containing the data.
	 * @param inOff the offset into the byte array where the data starts.
	 * @param len the length of the data.
	 */
	void Update(byte[] in, int inOff, int len);

	/**
	 * Close the digest, producing the final digest value. The doFinal
	 * call leaves the digest reset.
	 *
	 * @param out the array the digest is to be copied into.
	 * @param outOff the offset into the out array the digest is to start at.
	 * @return int
	 */
	int DoFinal(byte[] out, int outOff );

	/**
	 * Reset the digest back to its initial state.
	 */
	void Reset();

	/**
	 * Digest bytes length, for SHA-1, MD5 etc should be 64 bytes.
	 *
	 * @return int
	 */
	int ByteLength();


	/**
	 * Snapshot of the chaining words and processed byte count, used to pause hashing and resume it
	 * later.
	 */
	DigestState GetState();
	/**
	 * Restores a snapshot taken by GetState. The shown implementations reject null and arrays of
	 * the wrong length.
	 */
	void SetState(DigestState state);
}
