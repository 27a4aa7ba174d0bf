/*
 * Event carrying raw received bytes and a flag for whether they came as an information request;
 * IDataListener.DataRecieved takes it.
 */
package talvodor.Communication;

import java.util.EventObject;

public class DataReceivedEventObject extends EventObject
{

    /**
     * For serialization
     */
    private static final long serialVersionUID = 5516075349620653482L;
    private final byte[] __ByteData;
    private final boolean __IsInformationRequest;

    public DataReceivedEventObject(Object source, byte[] byteData, boolean isInformationRequest)
    {
        super(source);
        // The array is stored as given, and GetByteData returns that same array.
        this.__ByteData = byteData;
        this.__IsInformationRequest = isInformationRequest;
    }

    public byte[] GetByteData()
    {
        return __ByteData;
    }

    public boolean IsInformationRequest()
    {
        return __IsInformationRequest;
    }
}
