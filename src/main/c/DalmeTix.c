/*
 * libDalmeTix: ATADisk's FillRandomly and CompareByteBuffers, SignatureFinder's Initialize and MatchSignature.
 * (ATADisk's ScsiRead, ScsiVerify and CompressBuffer are called by nothing and are not implemented.)
 *
 * The signature tree mirrors talvodor.DataMining.ParseNode: one action byte (CompareActionResult ordinal);
 * for Continue the compare position (int), size (int) and that many data bytes, then the OnSuccess and OnFail subtrees;
 * for FinishedFound the signature id (int); nothing more for FinishedNotFound. Ints are little-endian, like the
 * protocol's BinaryDataFormatter.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <stdio.h>
#include <time.h>
#include <pthread.h>

#define SECTOR_SIZE 512

enum { FinishedNotFound, FinishedFound, Continue };

static void ThrowIllegalArgument(JNIEnv *env, const char *message)
{
	jclass exceptionClass = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
	if (exceptionClass != NULL)
		(*env)->ThrowNew(env, exceptionClass, message);
}

/* Address of a direct buffer holding at least size bytes, or NULL with an IllegalArgumentException thrown */
static unsigned char *BufferAddress(JNIEnv *env, jobject buffer, jlong size, const char *name)
{
	unsigned char *address = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
	if (address == NULL || size < 0 || size > (*env)->GetDirectBufferCapacity(env, buffer))
	{
		ThrowIllegalArgument(env, name);
		return NULL;
	}
	return address;
}

JNIEXPORT jboolean JNICALL Java_dalmetix_ATADisk_CompareByteBuffers(JNIEnv *env, jclass cls, jobject first,
	jobject second, jint offset, jint length)
{
	unsigned char *a = BufferAddress(env, first, (jlong)offset + length, "first");
	if (a == NULL)
		return JNI_FALSE;
	unsigned char *b = BufferAddress(env, second, (jlong)offset + length, "second");
	if (b == NULL)
		return JNI_FALSE;
	return memcmp(a + offset, b + offset, length) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* xorshift64*, seeded from /dev/urandom once */
static uint64_t randomState;
static pthread_mutex_t randomLock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_dalmetix_ATADisk_FillRandomly(JNIEnv *env, jclass cls, jobject buffer, jint length)
{
	unsigned char *data = BufferAddress(env, buffer, length, "buffer");
	if (data == NULL)
		return;
	pthread_mutex_lock(&randomLock);
	if (randomState == 0)
	{
		FILE *source = fopen("/dev/urandom", "rb");
		if (source == NULL || fread(&randomState, sizeof(randomState), 1, source) != 1)
			randomState = (uint64_t)time(NULL);
		if (source != NULL)
			fclose(source);
		randomState |= 1;
	}
	uint64_t x = randomState;
	for (jint i = 0; i < length; i += 8)
	{
		x ^= x >> 12;
		x ^= x << 25;
		x ^= x >> 27;
		uint64_t value = x * 0x2545F4914F6CDD1DULL;
		int count = length - i < 8 ? length - i : 8;
		memcpy(data + i, &value, count);
	}
	randomState = x;
	pthread_mutex_unlock(&randomLock);
}

typedef struct ParseNode
{
	int action;
	int position;
	int size;
	unsigned char *data;
	int foundSignatureId;
	struct ParseNode *onSuccess;
	struct ParseNode *onFail;
} ParseNode;

static ParseNode *signatureTree;
static unsigned char *lastBuffer;

static void FreeTree(ParseNode *node)
{
	if (node == NULL)
		return;
	FreeTree(node->onSuccess);
	FreeTree(node->onFail);
	free(node->data);
	free(node);
}

static int ReadInt(const unsigned char *bytes, size_t length, size_t *cursor, int *value)
{
	if (length - *cursor < 4)
		return 0;
	const unsigned char *p = bytes + *cursor;
	*value = (int)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
	*cursor += 4;
	return 1;
}

/* Parses one node and its subtrees at *cursor; NULL when the bytes are not a well-formed tree */
static ParseNode *ParseNodeAt(const unsigned char *bytes, size_t length, size_t *cursor)
{
	if (*cursor >= length)
		return NULL;
	ParseNode *node = calloc(1, sizeof(ParseNode));
	if (node == NULL)
		return NULL;
	node->action = bytes[(*cursor)++];
	switch (node->action)
	{
		case FinishedNotFound:
			return node;
		case FinishedFound:
			if (ReadInt(bytes, length, cursor, &node->foundSignatureId))
				return node;
			break;
		case Continue:
			if (!ReadInt(bytes, length, cursor, &node->position) || !ReadInt(bytes, length, cursor, &node->size)
				|| node->position < 0 || node->size <= 0 || (size_t)node->size > length - *cursor)
				break;
			node->data = malloc(node->size);
			if (node->data == NULL)
				break;
			memcpy(node->data, bytes + *cursor, node->size);
			*cursor += node->size;
			node->onSuccess = ParseNodeAt(bytes, length, cursor);
			if (node->onSuccess == NULL)
				break;
			node->onFail = ParseNodeAt(bytes, length, cursor);
			if (node->onFail == NULL)
				break;
			return node;
	}
	FreeTree(node);
	return NULL;
}

JNIEXPORT void JNICALL Java_talvodor_DataMining_SignatureFinder_Initialize(JNIEnv *env, jobject self, jbyteArray tree)
{
	jsize length = (*env)->GetArrayLength(env, tree);
	unsigned char *bytes = malloc(length > 0 ? length : 1);
	if (bytes == NULL)
		return;
	(*env)->GetByteArrayRegion(env, tree, 0, length, (jbyte *)bytes);
	size_t cursor = 0;
	ParseNode *root = ParseNodeAt(bytes, length, &cursor);
	free(bytes);
	if (root == NULL)
	{
		ThrowIllegalArgument(env, "signatureTree");
		return;
	}
	FreeTree(signatureTree);
	signatureTree = root;
	lastBuffer = NULL;
}

/* Walks the tree over the sector at offset; a null buffer means the one last given (with offset 0) */
JNIEXPORT jint JNICALL Java_talvodor_DataMining_SignatureFinder_MatchSignature(JNIEnv *env, jobject self,
	jobject byteBuffer, jint offset)
{
	if (byteBuffer != NULL)
		lastBuffer = BufferAddress(env, byteBuffer, 0, "byteBuffer");
	if (lastBuffer == NULL)
		return -1;
	const unsigned char *sector = lastBuffer + offset;
	const ParseNode *node = signatureTree;
	while (node != NULL && node->action == Continue)
	{
		int matched = (jlong)node->position + node->size <= SECTOR_SIZE
			&& memcmp(sector + node->position, node->data, node->size) == 0;
		node = matched ? node->onSuccess : node->onFail;
	}
	return (node != NULL && node->action == FinishedFound) ? node->foundSignatureId : -1;
}
