/*
 * Interface without members; it only marks the types that implement it.
 */
package talvodor.Communication;

public interface IPacketGateway 
{
}
