package talvodor.Common;

// Compares a read buffer with a pattern buffer (a CopyBuffer that carries no Result()):
// the comparison looks at the data only, never at the buffers' results.
public class CopyBufferWithoutResultComparer extends CopyBufferComparer
{
}
