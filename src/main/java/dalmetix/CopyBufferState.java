/*
 * Whether a pooled copy buffer is available or handed out.
 */
package dalmetix;

public enum CopyBufferState
{
    Free,
    Allocated
}
