package talvodor.Common;

// Called from the serial reader's thread when new serial data has arrived.
public interface IDataReceivedHandler
{
    void DataReceived();
}
