/*
 * Empty abstract base type with no members, extended by ByteArrayComparer.
 */
package talvodor.Common;

public abstract class BlockComparer 
{
}
