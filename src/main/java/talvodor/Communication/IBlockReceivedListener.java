/*
 * Callback for a received CopyBuffer together with its BlockOfSectors.
 */
package talvodor.Communication;

import dalmetix.BlockOfSectors;
import dalmetix.CopyBuffer;

public interface IBlockReceivedListener
{
    void Received(CopyBuffer copyBuffer, BlockOfSectors blockOfSectors);
}
