/*
 * libCrypto: the natives of talvodor.Crypting.Digest. Hashing is done by OpenSSL's libcrypto (low-level contexts).
 *
 * A hash object is addressed by its index. Its state, as GetState gives it and Resume takes it back, is the chaining
 * words (Digest.DigestSize() bytes: MD5 words little-endian, SHA words big-endian) followed by 16 bytes holding the
 * count of bytes hashed (128-bit, little-endian). Data is hashed in whole sectors, so a state never holds a partial block.
 * The type is the ordinal of dalmetix.Enums.HashType.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <string.h>
#include <stdint.h>
#include <openssl/md5.h>
#include <openssl/sha.h>

enum { htMD5, htSHA1, htSHA224, htSHA256, htSHA384, htSHA512, HASH_TYPE_COUNT };

#define MAX_HASH_OBJECTS 16
#define COUNT_BYTES 16

typedef union
{
	MD5_CTX md5;
	SHA_CTX sha1;
	SHA256_CTX sha256;
	SHA512_CTX sha512;
} HashContext;

typedef struct
{
	int type;
	HashContext context;
} HashObject;

static HashObject hashObjects[MAX_HASH_OBJECTS];

/* Size of the chaining words, as Digest.DigestSize() gives it */
static const int STATE_SIZES[HASH_TYPE_COUNT] = { 16, 20, 32, 32, 64, 64 };
static const int DIGEST_LENGTHS[HASH_TYPE_COUNT] = { 16, 20, 28, 32, 48, 64 };

static void ThrowIllegalArgument(JNIEnv *env, const char *message)
{
	jclass exceptionClass = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
	if (exceptionClass != NULL)
		(*env)->ThrowNew(env, exceptionClass, message);
}

static HashObject *GetHashObject(JNIEnv *env, jint index)
{
	if (index < 0 || index >= MAX_HASH_OBJECTS)
	{
		ThrowIllegalArgument(env, "hashObjectIndex");
		return NULL;
	}
	return &hashObjects[index];
}

static void InitContext(HashObject *object, jint type)
{
	switch (type)
	{
		case htMD5: MD5_Init(&object->context.md5); break;
		case htSHA1: SHA1_Init(&object->context.sha1); break;
		case htSHA224: SHA224_Init(&object->context.sha256); break;
		case htSHA256: SHA256_Init(&object->context.sha256); break;
		case htSHA384: SHA384_Init(&object->context.sha512); break;
		case htSHA512: SHA512_Init(&object->context.sha512); break;
	}
	object->type = type;
}

static void StoreBigEndian(uint64_t value, unsigned char *out, int size)
{
	for (int i = size - 1; i >= 0; i--, value >>= 8)
		out[i] = (unsigned char)value;
}

static uint64_t LoadBigEndian(const unsigned char *in, int size)
{
	uint64_t value = 0;
	for (int i = 0; i < size; i++)
		value = (value << 8) | in[i];
	return value;
}

static void StoreLittleEndian(uint64_t value, unsigned char *out, int size)
{
	for (int i = 0; i < size; i++, value >>= 8)
		out[i] = (unsigned char)value;
}

static uint64_t LoadLittleEndian(const unsigned char *in, int size)
{
	uint64_t value = 0;
	for (int i = size - 1; i >= 0; i--)
		value = (value << 8) | in[i];
	return value;
}

/* Writes the chaining words and the byte count of the object into state (STATE_SIZES[type] + COUNT_BYTES bytes) */
static void SaveState(const HashObject *object, unsigned char *state)
{
	const HashContext *c = &object->context;
	uint64_t countLow, countHigh = 0;
	unsigned char *count = state + STATE_SIZES[object->type];
	switch (object->type)
	{
		case htMD5:
			StoreLittleEndian(c->md5.A, state, 4);
			StoreLittleEndian(c->md5.B, state + 4, 4);
			StoreLittleEndian(c->md5.C, state + 8, 4);
			StoreLittleEndian(c->md5.D, state + 12, 4);
			countLow = (((uint64_t)c->md5.Nh << 32) | c->md5.Nl) >> 3;
			break;
		case htSHA1:
			StoreBigEndian(c->sha1.h0, state, 4);
			StoreBigEndian(c->sha1.h1, state + 4, 4);
			StoreBigEndian(c->sha1.h2, state + 8, 4);
			StoreBigEndian(c->sha1.h3, state + 12, 4);
			StoreBigEndian(c->sha1.h4, state + 16, 4);
			countLow = (((uint64_t)c->sha1.Nh << 32) | c->sha1.Nl) >> 3;
			break;
		case htSHA224:
		case htSHA256:
			for (int i = 0; i < 8; i++)
				StoreBigEndian(c->sha256.h[i], state + 4 * i, 4);
			countLow = (((uint64_t)c->sha256.Nh << 32) | c->sha256.Nl) >> 3;
			break;
		default: /* SHA-384, SHA-512: 128-bit count of bits in Nh:Nl */
			for (int i = 0; i < 8; i++)
				StoreBigEndian(c->sha512.h[i], state + 8 * i, 8);
			countLow = (c->sha512.Nl >> 3) | (c->sha512.Nh << 61);
			countHigh = c->sha512.Nh >> 3;
			break;
	}
	StoreLittleEndian(countLow, count, 8);
	StoreLittleEndian(countHigh, count + 8, 8);
}

/* Sets the chaining words and the byte count of a freshly initialised object from state */
static void LoadState(HashObject *object, const unsigned char *state)
{
	HashContext *c = &object->context;
	const unsigned char *count = state + STATE_SIZES[object->type];
	uint64_t countLow = LoadLittleEndian(count, 8);
	uint64_t countHigh = LoadLittleEndian(count + 8, 8);
	uint64_t bits = countLow << 3;
	switch (object->type)
	{
		case htMD5:
			c->md5.A = (MD5_LONG)LoadLittleEndian(state, 4);
			c->md5.B = (MD5_LONG)LoadLittleEndian(state + 4, 4);
			c->md5.C = (MD5_LONG)LoadLittleEndian(state + 8, 4);
			c->md5.D = (MD5_LONG)LoadLittleEndian(state + 12, 4);
			c->md5.Nl = (MD5_LONG)bits;
			c->md5.Nh = (MD5_LONG)(bits >> 32);
			c->md5.num = 0;
			break;
		case htSHA1:
			c->sha1.h0 = (SHA_LONG)LoadBigEndian(state, 4);
			c->sha1.h1 = (SHA_LONG)LoadBigEndian(state + 4, 4);
			c->sha1.h2 = (SHA_LONG)LoadBigEndian(state + 8, 4);
			c->sha1.h3 = (SHA_LONG)LoadBigEndian(state + 12, 4);
			c->sha1.h4 = (SHA_LONG)LoadBigEndian(state + 16, 4);
			c->sha1.Nl = (SHA_LONG)bits;
			c->sha1.Nh = (SHA_LONG)(bits >> 32);
			c->sha1.num = 0;
			break;
		case htSHA224:
		case htSHA256:
			for (int i = 0; i < 8; i++)
				c->sha256.h[i] = (SHA_LONG)LoadBigEndian(state + 4 * i, 4);
			c->sha256.Nl = (SHA_LONG)bits;
			c->sha256.Nh = (SHA_LONG)(bits >> 32);
			c->sha256.num = 0;
			break;
		default:
			for (int i = 0; i < 8; i++)
				c->sha512.h[i] = LoadBigEndian(state + 8 * i, 8);
			c->sha512.Nl = bits;
			c->sha512.Nh = (countHigh << 3) | (countLow >> 61);
			c->sha512.num = 0;
			break;
	}
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Create(JNIEnv *env, jobject self, jint index, jint type)
{
	HashObject *object = GetHashObject(env, index);
	if (object == NULL)
		return -1;
	InitContext(object, type);
	return 0;
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Update(JNIEnv *env, jobject self, jint index, jobject byteBuffer,
	jint size)
{
	HashObject *object = GetHashObject(env, index);
	if (object == NULL)
		return -1;
	unsigned char *data = (*env)->GetDirectBufferAddress(env, byteBuffer);
	if (data == NULL || size < 0 || size > (*env)->GetDirectBufferCapacity(env, byteBuffer))
	{
		ThrowIllegalArgument(env, "byteBuffer");
		return -1;
	}
	HashContext *c = &object->context;
	switch (object->type)
	{
		case htMD5: MD5_Update(&c->md5, data, size); break;
		case htSHA1: SHA1_Update(&c->sha1, data, size); break;
		case htSHA224: SHA224_Update(&c->sha256, data, size); break;
		case htSHA256: SHA256_Update(&c->sha256, data, size); break;
		case htSHA384: SHA384_Update(&c->sha512, data, size); break;
		default: SHA512_Update(&c->sha512, data, size); break;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Resume(JNIEnv *env, jobject self, jint index, jint type,
	jbyteArray state, jint stateSize)
{
	HashObject *object = GetHashObject(env, index);
	if (object == NULL)
		return -1;
	int size = STATE_SIZES[type] + COUNT_BYTES;
	if (state == NULL || stateSize < size || (*env)->GetArrayLength(env, state) < size)
	{
		ThrowIllegalArgument(env, "state");
		return -1;
	}
	unsigned char bytes[64 + COUNT_BYTES];
	(*env)->GetByteArrayRegion(env, state, 0, size, (jbyte *)bytes);
	InitContext(object, type);
	LoadState(object, bytes);
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_talvodor_Crypting_Digest_GetState(JNIEnv *env, jobject self, jint index, jint type,
	jint size)
{
	HashObject *object = GetHashObject(env, index);
	if (object == NULL)
		return NULL;
	if (type != object->type || size != STATE_SIZES[type] + COUNT_BYTES)
	{
		ThrowIllegalArgument(env, "size");
		return NULL;
	}
	unsigned char bytes[64 + COUNT_BYTES];
	SaveState(object, bytes);
	jbyteArray result = (*env)->NewByteArray(env, size);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *)bytes);
	return result;
}

/* The final digest of a copy of the context, so the object can go on hashing */
JNIEXPORT jbyteArray JNICALL Java_talvodor_Crypting_Digest_GetFinalResult(JNIEnv *env, jobject self, jint index)
{
	HashObject *object = GetHashObject(env, index);
	if (object == NULL)
		return NULL;
	HashContext c = object->context;
	unsigned char digest[64];
	switch (object->type)
	{
		case htMD5: MD5_Final(digest, &c.md5); break;
		case htSHA1: SHA1_Final(digest, &c.sha1); break;
		case htSHA224: SHA224_Final(digest, &c.sha256); break;
		case htSHA256: SHA256_Final(digest, &c.sha256); break;
		case htSHA384: SHA384_Final(digest, &c.sha512); break;
		default: SHA512_Final(digest, &c.sha512); break;
	}
	int length = DIGEST_LENGTHS[object->type];
	jbyteArray result = (*env)->NewByteArray(env, length);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *)digest);
	return result;
}
