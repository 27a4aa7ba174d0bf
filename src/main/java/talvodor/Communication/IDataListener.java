/*
 * Callbacks for a raw data event and for an established connection.
 */
package talvodor.Communication;

public interface IDataListener
{
    void DataRecieved(DataReceivedEventObject eventObject);
    void ConnectionEstablished();
}
