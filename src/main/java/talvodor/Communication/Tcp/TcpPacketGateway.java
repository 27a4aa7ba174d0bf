/*
 * Serves one TCP client across five fixed ports. Each port has its own ClientDataExchanger thread,
 * which accepts a single connection, stores its socket, streams and buffers in the gateway's
 * fields for that port, then loops reading framed packets. A packet is a header, holding a length
 * and, at index 4, one checksum byte, followed by that many payload bytes. ReceiveHeader,
 * ReceiveData, PacketsEnd and ParseMultiplePackets rebuild whole packets from the stream, hand
 * them to the IDataListener and echo one-byte packets back. The Send, SendLarge, SendToGPIO,
 * Notify and SendInformation methods write header and payload under a lock on the port's socket,
 * so they need Listen to have run and that port's client to have connected.
 */
package talvodor.Communication.Tcp;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;
import talvodor.Communication.Crc32Calculator;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.IDataListener;
import talvodor.Communication.IPacketGateway;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class TcpPacketGateway implements IPacketGateway
{
    /**
     * Upper bound for a packet length accepted by CreateTcpPacketHeader. It is also the data
     * buffer size on the send/receive and large ports, the socket buffer size asked for on those
     * ports, and the largest chunk SendBytes writes at once.
     */
    protected static final int MAX_BUFFER_SIZE = 2098152;
    
    /**
     * Read-buffer size for the notify, GPIO and information ports and the initial capacity of
     * __GPIOCache. One read on those ports returns at most this many bytes, and ReceiveData keeps
     * reading until the packet is whole.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 8192;
    protected static final long MAX_TIME_TO_WAIT_STOPPING_THREAD = 500;    
    protected static final int GPIO_SOCKET_TIMEOUT = (1000*20);

    /**
     * Port numbers set by the public constructor; each ClientDataExchanger compares its own port
     * with these to choose which group of per-port fields it fills.
     */
    protected int __GPIOPort;
    protected int __SendReceivePort;
    protected int __LargePort;
    protected int __NotifyPort;
    protected int __InformationPort;
    
    protected ClientDataExchanger __SendReceiveThread;
    protected ClientDataExchanger __LargeThread;
    protected ClientDataExchanger __NotifyThread;
    protected ClientDataExchanger __GPIOThread;
    protected ClientDataExchanger __InformationThread;

    protected WritableByteChannel __LargeByteChannel;
    protected WritableByteChannel __NotifyByteChannel;
    protected WritableByteChannel __GPIOByteChannel;
    protected WritableByteChannel __SendReceiveByteChannel;
    protected WritableByteChannel __InformationByteChannel;
    
    /**
     * Each port's socket, stream, channel, buffer and header fields are written by that port's
     * exchanger thread in InitializeSocket and read by the Send methods on caller threads. They
     * stay null until that port's client connects.
     */
    protected Socket __SendReceiveSocket;
    protected Socket __LargeSocket;
    protected Socket __NotifySocket;
    protected Socket __GPIOSocket;
    protected Socket __InformationSocket;
           
    protected byte[] __SendReceiveBuffer;
    protected byte[] __SendReceiveHeader;
    protected byte[] __LargeBuffer;
    protected byte[] __LargeHeader;
    protected byte[] __NotifyBuffer;
    protected byte[] __NotifyHeader;
    protected byte[] __GPIOHeader;
    protected byte[] __GPIOBuffer;
    protected byte[] __InformationBuffer;
    protected byte[] __InformationHeader;

    /**
     * Reused by the GPIO thread for every ReceiveData call and cleared at its start, so its
     * contents hold only until that thread's next receive.
     */
    protected ByteArrayList __GPIOCache;
    
    protected OutputStream __SendReceiveOutputStream;
    protected OutputStream __LargeOutputStream;
    protected OutputStream __NotifyOutputStream;    
    protected OutputStream __GPIOOutputStream;    
    protected OutputStream __InformationOutputStream;    
    
    protected InputStream __SendReceiveInputStream;
    protected InputStream __LargeInputStream;
    protected InputStream __NotifyInputStream;    
    protected InputStream __GPIOInputStream;
    protected InputStream __InformationInputStream;
    
    /**
     * A single flag shared by every exchanger. Ping sets it. It is cleared when ReceiveHeader
     * takes a lone byte as the answer, when a socket timeout arrives while it is set, when Ping's
     * write fails, or when the notify port connects.
     */
    protected boolean __AnswerOnPingExpected;

    /**
     * For each receiving thread, a header parsed at the very end of the data read whose payload
     * has not been consumed; RecieveDataFromClient uses it instead of reading a new header. The
     * map is synchronized because all five exchanger threads touch it.
     */
    protected Map<Thread, TcpPacketHeader> __ThreadToLastHeaderInData;

    protected IDataListener __DataListener;
    
    /**
     * Serializes multi-line log entries from the exchanger threads so the lines about one socket
     * stay together.
     */
    protected final Object __LogLock;
    
    /**
     * Thread serving one port: accepts a client, publishes its socket and streams into the
     * gateway's fields for that port, reads packets until the connection drops or StopListening is
     * called, and listens again after a drop.
     */
    protected class ClientDataExchanger extends Thread
    {
        protected static final int PINGER_PERIOD = (1000*30);
        
        protected int __Port;
        protected ServerSocket __ServerSocket;
        protected Socket __Socket;
        protected BufferedOutputStream __OutputStream;
        protected WritableByteChannel __OutputByteChannel;
        protected InputStream __InputStream;
        protected boolean __StopListening;
        protected byte[] __DataBuffer;
        protected byte[] __HeaderBuffer;

        /**
         * Listen passes the port's current socket field, which InitializeSocket overwrites with
         * the accepted socket.
         */
        public ClientDataExchanger(int port, Socket socket)
        {
            super("ClientDataExchanger: " + port);

            __Port = port;
            __Socket = socket;
        }

        /**
         * Opens a server socket, blocks in ListenInternal until one client connects, then
         * allocates buffers and copies the socket, streams and buffers into the fields of the
         * matching port. If accepting fails, ListenInternal returns null and nothing else is set,
         * so fields from any earlier connection stay in place.
         */
        protected void InitializeSocket() throws IOException
        {
            __ServerSocket = new ServerSocket(__Port);
            
            // Ranks bandwidth above latency and latency above connection time; the large receive
            // buffer is set on the server socket so that accepted sockets take it over.
            __ServerSocket.setPerformancePreferences(0, 1, 2);
            __ServerSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
            
            // ListenInternal closes the server socket after a single accept, so each connection
            // round creates a new one.
            __Socket = ListenInternal(__ServerSocket, __Port == __SendReceivePort);

            if (__Socket == null)
                return;

            __InputStream = __Socket.getInputStream();
            // Writes go through a buffer and reach the network only on flush, which SendData does
            // after each packet. The channel wraps the same buffered stream, so bytes written
            // through either keep their order.
            __OutputStream = new BufferedOutputStream(__Socket.getOutputStream());
            __OutputByteChannel = Channels.newChannel(__OutputStream);
            
            __HeaderBuffer = new byte[TcpPacketHeader.Size()];

            // Only the send/receive and large ports get MAX_BUFFER_SIZE data buffers and explicit
            // socket buffer sizes; the other ports read with DEFAULT_BUFFER_SIZE.
            if (__Port == __SendReceivePort)
            {
                __SendReceiveSocket = __Socket;
                __SendReceiveSocket.setSendBufferSize(MAX_BUFFER_SIZE);
                __SendReceiveSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
                __SendReceiveInputStream = __InputStream;
                __SendReceiveOutputStream = __OutputStream;
                __SendReceiveByteChannel = __OutputByteChannel;
                
                __DataBuffer = new byte[MAX_BUFFER_SIZE];
                __SendReceiveBuffer = __DataBuffer;
                __SendReceiveHeader = new byte[TcpPacketHeader.Size()];   // sends have their own: the thread reads into __HeaderBuffer
            }
            else if (__Port == __LargePort)
            {
                __LargeSocket = __Socket;
                __LargeSocket.setSendBufferSize(MAX_BUFFER_SIZE);
                __LargeSocket.setReceiveBufferSize(MAX_BUFFER_SIZE);
                __LargeInputStream = __InputStream;
                __LargeOutputStream = __OutputStream;
                __LargeByteChannel = __OutputByteChannel;

                __DataBuffer = new byte[MAX_BUFFER_SIZE];
                __LargeBuffer = __DataBuffer;
                __LargeHeader = new byte[TcpPacketHeader.Size()];
            }
            else if (__Port == __NotifyPort)
            {
                __NotifySocket = __Socket;
                __NotifyInputStream = __InputStream;
                __NotifyOutputStream = __OutputStream;
                __NotifyByteChannel = __OutputByteChannel;

                __DataBuffer = new byte[DEFAULT_BUFFER_SIZE];
                __NotifyBuffer = __DataBuffer;
                __NotifyHeader = new byte[TcpPacketHeader.Size()];
                // A new notify connection discards any pending ping answer, since the flag is
                // shared by all ports.
                __AnswerOnPingExpected = false;
            }
            else if (__Port == __GPIOPort)
            {
                __GPIOSocket = __Socket;
                __GPIOInputStream = __InputStream;
                __GPIOOutputStream = __OutputStream;
                __GPIOByteChannel = __OutputByteChannel;

                __DataBuffer = new byte[DEFAULT_BUFFER_SIZE];
                __GPIOBuffer = __DataBuffer;
                __GPIOHeader = new byte[TcpPacketHeader.Size()];
            }
            else if (__Port == __InformationPort)
            {
                __InformationSocket = __Socket;
                __InformationInputStream = __InputStream;
                __InformationOutputStream = __OutputStream;
                __InformationByteChannel = __OutputByteChannel;

                __DataBuffer = new byte[DEFAULT_BUFFER_SIZE];
                __InformationBuffer = __DataBuffer;
                __InformationHeader = new byte[TcpPacketHeader.Size()];
            }
        }

        protected void InitializePinging()
        {
            TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    Ping();                
                }
            };     
        }
        
        /**
         * Writes one byte and marks an answer as expected. The lock on the socket is the same one
         * SendInternal takes, so the byte cannot land inside a packet being sent. Returns false
         * and clears the flag if the write throws.
         */
        protected boolean Ping()
        {
            boolean result = true;

            try
            {
                synchronized(__Socket)
                {
                    __AnswerOnPingExpected = true;
                    // single ping byte
                    __OutputStream.write(new byte[] { 4 });
                }
            }
            catch (Exception ex)
            {
                result = false;
            }

            if (!result)
                __AnswerOnPingExpected = false;
            
            return result;
        }

        /**
         * Closes this thread's streams, socket and server socket. Only the send/receive, large and
         * notify fields are cleared afterwards; the GPIO and information fields keep pointing at
         * the closed socket and streams.
         */
        protected void FinalizeSocket() throws IOException
        {
            CloseStreams(__InputStream, __OutputStream);
            ShutdownSocket(__Socket);
            __ServerSocket.close();

            if (__Port == __SendReceivePort)
            {
                __SendReceiveSocket = null;
                __SendReceiveInputStream = null;
                __SendReceiveOutputStream = null;
            }
            else if (__Port == __LargePort)
            {
                __LargeSocket = null;
                __LargeInputStream = null;
                __LargeOutputStream = null;
            }
            else if (__Port == __NotifyPort)
            {
                __NotifySocket = null;
                __NotifyInputStream = null;
                __NotifyOutputStream = null;
            }
        }

        /**
         * Only sets the flag, which run checks between packets. A thread blocked in a read stays
         * there until data arrives or the socket fails.
         */
        protected void StopListening()
        {
            __StopListening = true;
        }

        /**
         * Each round accepts a client and reads packets until RecieveDataFromClient reports a lost
         * connection or a stop is requested. A stop request ends the thread with isSocketConnected
         * still true, while a lost connection starts another round. Any exception escaping a round
         * is logged and ends the thread.
         */
        public void run()
        {
            boolean isSocketConnected;

            try
            {
                do
                {
                    System.gc();

                    InitializeSocket();
                    
                    isSocketConnected = true;
                    
                    // The large and information ports take no part in IsConnected or in raising
                    // ConnectionEstablished. Any of the send/receive, notify and GPIO threads
                    // raises it if it finds all three connected after its accept, so more than one
                    // thread can raise it.
                    if (IsConnected() && __Port != __LargePort && __Port != __InformationPort)
                    {
                        __DataListener.ConnectionEstablished();
                    }
                    
                    while (!__StopListening && isSocketConnected)
                    {
                        isSocketConnected = RecieveDataFromClient(__Socket, __InputStream, __OutputStream, __HeaderBuffer, __DataBuffer);
                    }

                    if (!isSocketConnected)
                    {
                        // A drop on any port except the information port closes the send/receive,
                        // notify, GPIO and large sockets. Their threads then fail in their reads,
                        // come here and listen again; the information connection is left open.
                        if (__Socket != __InformationSocket)
                        {
                            ShutdownSockets();
                        }
                    }
                }
                while (!isSocketConnected);
            }
            catch (Exception ex)
            {
                TalvodorLogger.WriteError(ex);
            }
        }
    }
    
    /**
     * Ports are fixed here; no socket is opened until Listen starts the threads.
     */
    public TcpPacketGateway(IDataListener dataListener)
    {
        __DataListener = dataListener;

        __GPIOPort = 3333;
        __SendReceivePort = 4444;
        __LargePort = 4445;
        __NotifyPort = 5555;
        __InformationPort = 6666;
                
        __GPIOCache = new ByteArrayList(DEFAULT_BUFFER_SIZE, false);

        // Keyed by Thread, so each exchanger sees only the header it parked itself.
        __ThreadToLastHeaderInData = Collections.synchronizedMap(new HashMap<Thread, TcpPacketHeader>());
        __LogLock = new Object();
    }
    
    /**
     * Leaves the ports, the GPIO cache and the header map unset. RecieveDataFromClient uses the
     * map on every call, so a subclass using this constructor must supply it before receiving.
     */
    protected TcpPacketGateway()
    {
        __LogLock = new Object();
    }

    protected void CloseStreams(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        if (inputStream != null)
            inputStream.close();

        if (outputStream != null)
            outputStream.close();
    }
    
    /**
     * Returns at once for a null or closed socket, which lets ShutdownSockets run again and again
     * as threads fail one after another.
     */
    protected void ShutdownSocket(Socket socket) throws IOException
    {
        if (socket == null || socket.isClosed())
            return;

        socket.shutdownInput();
        socket.shutdownOutput();         
        socket.close();
    }

    /**
     * Closes four of the five connections and leaves the information port alone; it is called by
     * whichever thread saw its own connection drop.
     */
    protected void ShutdownSockets() throws IOException
    {
        CloseStreams(__SendReceiveInputStream, __SendReceiveOutputStream);
        ShutdownSocket(__SendReceiveSocket);
        CloseStreams(__NotifyInputStream, __NotifyOutputStream);
        ShutdownSocket(__NotifySocket);
        CloseStreams(__GPIOInputStream, __GPIOOutputStream);
        ShutdownSocket(__GPIOSocket);
        CloseStreams(__LargeInputStream, __LargeOutputStream);
        ShutdownSocket(__LargeSocket);
    }
    
    /**
     * Throws when the checksum recomputed over the payload differs from the header's checksum
     * byte; none of the packets from that read reach the listener.
     */
    protected static final void CheckAcceptedData(byte[] byteData, TcpPacketHeader header) throws TcpCommunicationException
    {
        int computedCrc32 = Crc32Calculator.ProcessSimpleSum(byteData);

        if (computedCrc32 != header.Crc32())
            throw new TcpCommunicationException("computedCrc32 != header.GetCrc32()");
    }

    /**
     * Fills headerBuffer with the payload length followed by the lowest 8 bits of the checksum;
     * for a sum of 0x1234 the stored byte is 0x34.
     */
    protected static final void CreateHeader(byte[] data, byte[] headerBuffer)
    {
        // расчитываем CRC32
        int crc32 = Crc32Calculator.ProcessSimpleSum(data);
        int length = data.length;

        // the size of the integer can be stored in 4 bytes only
        byte[] lengthBytes = Helper.ConvertToBytes(length);

        // первые четыре байта - собственно длина пакета
        System.arraycopy(lengthBytes, 0, headerBuffer, 0, lengthBytes.length);

        // следующий байт - сам Crc32
        headerBuffer[lengthBytes.length] = (byte)crc32;
    }

    /**
     * The length counts both the array part and the linked buffer's DataSize bytes, so the
     * receiver reads them as one packet; the checksum is taken over the array part alone.
     */
    protected static final void CreateHeader(ByteArrayList data, byte[] headerBuffer)
    {
        int length = data.Size();

        if (data.LinkedBuffer() != null)
            length += data.LinkedBuffer().DataSize();
        
        Helper.ConvertToBytes(length, headerBuffer);
        // расчитываем CRC32
        int crc32 = Crc32Calculator.ProcessSimpleSum(data.IsFixed() ? data.FixedCache() : data.AsArray());
        headerBuffer[headerBuffer.length-1] = (byte)crc32;
    }

    /**
     * Parses a received header: the length from the leading bytes via Helper.ConvertToInt and the
     * checksum byte from index 4. The range check keeps a corrupt header from making ReceiveData
     * wait for an impossible payload, and the IOException makes the caller treat the connection as
     * lost.
     */
    protected static final TcpPacketHeader CreateTcpPacketHeader(byte[] headerBytes) throws IOException
    {
        // первые четыре байта - собственно длина пакета
        int length = Helper.ConvertToInt(headerBytes);

        // no packet is longer than the buffers: the stream cannot be framed any more
        if (length < 0 || length > MAX_BUFFER_SIZE)
            throw new IOException("Wrong packet length: " + length);
        // пятый байт - CRC32
        int crc32 = Helper.ToUByte(headerBytes[4]);

        return new TcpPacketHeader(length, crc32);
    }

    /**
     * Splits data holding several packets back to back. The first packet uses the header already
     * read, and each later packet's header is copied out of the data into headerBuffer. Each
     * payload is added to parsedPackets before it is checked, so a checksum failure throws after
     * that packet was added. An ArrayIndexOutOfBoundsException during parsing is logged and leaves
     * the packets parsed so far.
     */
    protected void ParseMultiplePackets(TcpPacketHeader header, byte[] headerBuffer, byte[] bytes, ArrayList<byte[]> parsedPackets) throws TcpCommunicationException, IOException
    {
        TcpPacketHeader currentHeader = header;
        int index = 0;

        try
        {
            do
            {
                if (currentHeader == null)
                {
                    System.arraycopy(bytes, index, headerBuffer, 0, headerBuffer.length);

                    index += headerBuffer.length;
                    currentHeader = CreateTcpPacketHeader(headerBuffer);

                    // A header that ends the data has no payload read yet. It is parked for this
                    // thread, so the next RecieveDataFromClient call reads its payload instead of
                    // a fresh header. Because ReceiveData stops reading only where a packet ends,
                    // this is reached for a header whose length is zero.
                    if (index == bytes.length)
                    {
                        __ThreadToLastHeaderInData.put(Thread.currentThread(), currentHeader);
                        break;
                    }
                    else if (index > bytes.length)
                        throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
                }

                // Example with a 5-byte header, a 10-byte first packet and a 10-byte second
                // packet, 25 bytes in all: the first pass copies bytes 0 to 9, the next header is
                // read from 10 to 14, its payload from 15 to 24, and index reaches 25, ending the
                // loop.
                byte[] onePacket = new byte[currentHeader.Length()];
                System.arraycopy(bytes, index, onePacket, 0, onePacket.length);
                index += onePacket.length;

                if (index > bytes.length)
                    throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");

                parsedPackets.add(onePacket);
                CheckAcceptedData(onePacket, currentHeader);

                currentHeader = null;
            }
            while (index < bytes.length);
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            TalvodorLogger.WriteCritical(ex);
        }
    }

    /**
     * Builds the header for data in the port's header buffer and writes it. The caller holds the
     * socket lock, so header and payload are not interleaved with another send.
     */
    protected void SendHeader(OutputStream outputStream, byte[] headerBuffer, byte[] data) throws IOException
    {
        if (outputStream == null)
            throw new IllegalArgumentException("outputStream");

        CreateHeader(data, headerBuffer);

        try
        {
            outputStream.write(headerBuffer);
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteCritical(ex);
            throw ex;
        }
    }

    /**
     * Same as the array form, with the length and checksum taken from the list as CreateHeader
     * describes.
     */
    protected final void SendHeader(OutputStream outputStream, byte[] headerBuffer, ByteArrayList data) throws IOException
    {
        if (outputStream == null)
            throw new IllegalArgumentException("outputStream");

        CreateHeader(data, headerBuffer);

        try
        {
            outputStream.write(headerBuffer);
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteCritical(ex);
            throw ex;
        }
    }

    /**
     * Reads one header. It returns TcpPacketHeader.Empty() when a lone byte is taken as a ping
     * answer or nothing was read, which makes RecieveDataFromClient try again. A lone byte counts
     * as a ping answer only while __AnswerOnPingExpected is set; otherwise the loop below waits
     * for the rest of the header.
     */
    protected TcpPacketHeader ReceiveHeader(InputStream inputStream, byte[] headerBytes) throws IOException
    {
        if (inputStream == null)
            throw new IllegalArgumentException("inputStream");

        TcpPacketHeader result = TcpPacketHeader.Empty();
        int readBytes = inputStream.read(headerBytes);

        if (readBytes == 0)     // nothing was read
        {
            return result;
        }
        else if (readBytes == 1 && __AnswerOnPingExpected)    // PING RESPONSE, JUST SKIPS >>>>
        {
            __AnswerOnPingExpected = false;

            return result;
        }
        else if (readBytes == -1)
        {
            throw new IOException("Connection with client was lost");
        }

        // TCP may split the header: reads the rest of it
        while (readBytes < headerBytes.length)
        {
            // Asks only for the missing part: a first read of 2 bytes into a 5-byte buffer asks
            // for 3 more at offset 2.
            int nextBytesRead = inputStream.read(headerBytes, readBytes, headerBytes.length - readBytes);

            if (nextBytesRead < 0)
                throw new IOException("Connection with client was lost");

            readBytes += nextBytesRead;
        }

        result = CreateTcpPacketHeader(headerBytes);
        return result;
    }

    /**
     * Writes dataSize bytes from the start of bytesToSend in chunks of at most MAX_BUFFER_SIZE; a
     * payload 2.5 times that size goes out as two full chunks and one half chunk. With dataSize 0
     * a single empty write is made.
     */
    private void SendBytes(int dataSize, OutputStream outputStream, byte[] bytesToSend) throws IOException
    {
        int sentBytes = 0;

        do
        {
            int bytesCount = (dataSize - sentBytes);
            int size = (bytesCount > MAX_BUFFER_SIZE ? MAX_BUFFER_SIZE : bytesCount);

            outputStream.write(bytesToSend, sentBytes, size);
            sentBytes += size;
        }
        while (sentBytes < dataSize);
    }

    /**
     * Writes the payload after the header already sitting in the buffered stream. The flush in
     * finally pushes header and payload out together, even when a write fails.
     */
    protected void SendData(OutputStream outputStream, byte[] data) throws TcpCommunicationException, IOException
    {
        try
        {
            int dataSize = data.length;
            SendBytes(dataSize, outputStream, data);
        }
        catch (IOException ex)
        {
            throw ex;
        }
        finally
        {
            outputStream.flush();
        }
    }

    /**
     * Sends the array part, then the linked buffer's first DataSize bytes through the channel that
     * wraps the same buffered stream. The linked buffer is handed back to ATADisk's
     * CopyBufferManager in finally whether or not the send succeeds, so the caller must not use it
     * after this call.
     */
    protected void SendData(OutputStream outputStream, WritableByteChannel byteChannel, ByteArrayList data) throws TcpCommunicationException, IOException
    {
        CopyBuffer linkedBuffer = data.LinkedBuffer();

        try
        {
            byte[] bytesToSend = (data.IsFixed() ? data.FixedCache() : data.AsArray());
            int dataSize = data.Size();

            // отсылаем массив байтов...
            SendBytes(dataSize, outputStream, bytesToSend);

            // и, если есть, отсылаем байтбуфер
            if (linkedBuffer == null)
                return;

            ByteBuffer byteBuffer = linkedBuffer.ByteBuffer();

            if (byteBuffer == null)
                return;

            // Position 0 and limit DataSize select exactly the valid bytes. A channel write may
            // take only part of them, hence the loop on hasRemaining. The limit and position are
            // restored afterwards so the whole buffer is available to its next user.
            byteBuffer.position(0);

            int limit = byteBuffer.capacity();

            byteBuffer.limit(linkedBuffer.DataSize());

            // fully writes the content of the buffer to the channel
            do
            {
                byteChannel.write(byteBuffer);
            }
            while (byteBuffer.hasRemaining());

            byteBuffer.limit(limit);
            byteBuffer.rewind();
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (UnsupportedOperationException uoEx)
        {
            // Logged and swallowed; the finally block still flushes and frees the buffer.
            TalvodorLogger.WriteCritical(uoEx);
        }
        finally
        {
            outputStream.flush();

            if (linkedBuffer != null)
                ATADisk.CopyBufferManager().Free(linkedBuffer);
        }
    }

    protected void LogListeningSocket(ServerSocket serverSocket)
    {
        synchronized(__LogLock)
        {
            TalvodorLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
        }
    }
    
    protected void LogSocketException(Socket socket, Exception ex)
    {
        synchronized(__LogLock)
        {
            if (socket != null)
                TalvodorLogger.WriteInfo("Port: " + socket.getLocalPort());
            // Logs the last command from TcpPacketManager alongside the port before the exception
            // itself.
            TalvodorLogger.WriteInfo("Last command: " + TcpPacketManager.Instance().LastCommand());
            TalvodorLogger.WriteError(ex);
        }
    }
    
    /**
     * Returns up to dataBuffer.length bytes, or -1 once the client has closed the stream; it
     * blocks until at least one byte arrives.
     */
    private int ReadInputStream(InputStream inputStream, byte[] dataBuffer) throws IOException
    {
        return inputStream.read(dataBuffer);
    }

    // where the bytes read must end: after the last packet, or the last header, begun in them
    static int PacketsEnd(ByteArrayList bytes, int length) throws IOException
    {
        // Starts at the end of the first payload, whose header was already consumed, and steps
        // over each further header and payload found in bytes. With a 5-byte header and length 10:
        // 10 bytes read gives 10 and reading stops; 12 bytes gives 15, since a header has begun;
        // 17 bytes whose header at 10 announces 4 gives 19. ReceiveData stops only when the result
        // equals what was read, which is a packet boundary.
        int end = length;

        while (end < bytes.Size())
        {
            if (bytes.Size() - end < TcpPacketHeader.Size())
                return end + TcpPacketHeader.Size();

            end += TcpPacketHeader.Size() + CreateTcpPacketHeader(Arrays.copyOfRange(bytes.FixedCache(), end, end + TcpPacketHeader.Size())).Length();
        }

        return end;
    }
    
    /**
     * Reads the payload for header plus any packets that follow in the same reads, and returns
     * them split into packets. The GPIO thread collects into __GPIOCache and takes its bytes with
     * ToArray; other threads get a new list sized to the first packet.
     */
    protected ArrayList<byte[]> ReceiveData(InputStream inputStream, TcpPacketHeader header, byte[] headerBuffer, byte[] dataBuffer) throws TcpCommunicationException, IOException
    {
        if (TcpPacketHeader.Empty().equals(header))
            throw new IllegalArgumentException("header");
        if (inputStream == null)
            throw new IllegalArgumentException("inputStream");

        // Recognises the GPIO thread by its input stream, which relies on InitializeSocket having
        // set __GPIOInputStream before the first read.
        boolean isGPIOThread = inputStream.equals(__GPIOInputStream);
        ByteArrayList allBytes;

        // реально, для __GPIOThread нужно всегда оперировать одним экземпляром
        if (isGPIOThread)
        {
            __GPIOCache.Clear();
            allBytes = __GPIOCache;
        }
        else
        {
            allBytes = new ByteArrayList(header.Length(), false);
        }

        ArrayList<byte[]> result = new ArrayList<byte[]>(1);
        int bytesRead = 0;

        try
        {
            do
            {
                int nextBytesRead = ReadInputStream(inputStream, dataBuffer);

                // -1 means the client closed the connection; the IOException is logged, rethrown,
                // and makes RecieveDataFromClient report the connection as lost.
                if (nextBytesRead < 0)
                    throw new IOException("Connection with client was lost");
                
                bytesRead += nextBytesRead;
                allBytes.Add(dataBuffer, 0, nextBytesRead);
            }
            // a read may end inside a following packet or header: reads on until it is whole
            while (bytesRead < PacketsEnd(allBytes, header.Length()));
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteError(ex);
            throw ex;
        }

        byte[] bytes = (isGPIOThread ? allBytes.ToArray() : allBytes.AsArray());

        // Data longer than the first packet means more packets followed; equal length is the
        // single-packet case.
        if (bytes.length > header.Length())
        {
            ParseMultiplePackets(header, headerBuffer, bytes, result);
        }
        else
        {
            result.add(bytes);
            CheckAcceptedData(bytes, header);
        }

        return result;
    }

    /**
     * Blocks until one client connects, then closes the server socket in finally so no second
     * client is accepted on it. Returns null if accept fails; a failure after accept is logged and
     * the accepted socket is still returned.
     */
    protected Socket ListenInternal(ServerSocket serverSocket, boolean isSendRecievePort) throws IOException
    {
        Socket socket = null;
        
        try
        {
            LogListeningSocket(serverSocket);
            socket = serverSocket.accept();
            TalvodorLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());
            
            SetSocketOptions(socket);
            
            TalvodorLogger.WriteInfo(" Client '" + socket.getInetAddress().toString() + "' connected to port " + socket.getLocalPort());
        }
        catch (SocketException exSocket)
        {
            LogSocketException(socket, exSocket);                
        }
        catch (Exception ex)
        {
            LogSocketException(socket, ex);
        }
        finally
        {
            serverSocket.close();
            serverSocket = null;
        }
        
        return socket;
    }
    
    /**
     * Logs prefix followed by each byte as a signed decimal and a space; bytes 1 and -1 give
     * prefix followed by "1 -1 ".
     */
    protected void Dump(String prefix, byte[] bytes)
    {
        String s = prefix;
        
        for (byte b : bytes)
            s = s + b + " ";
        
        TalvodorLogger.Write(s);
    }
    
    /**
     * Handles one header and the packets it starts, returning false when the connection must be
     * treated as lost and true to keep reading. A header parked for this thread is used first;
     * otherwise headers are read until one is not empty, so ping answers are skipped here.
     */
    protected boolean RecieveDataFromClient(Socket socket, InputStream inputStream, OutputStream outputStream, byte[] headerBuffer, byte[] dataBuffer) throws IOException, TcpCommunicationException
    {
        TcpPacketHeader header = TcpPacketHeader.Empty();

        // On its first call, this registers the thread with no parked header.
        if (!__ThreadToLastHeaderInData.containsKey(Thread.currentThread()))
            __ThreadToLastHeaderInData.put(Thread.currentThread(), null);
        
        try
        {
            if (outputStream == null)
                throw new IllegalArgumentException("outputStream");
            if (inputStream == null)
                throw new IllegalArgumentException("inputStream");
            if (socket == null)
                throw new IllegalArgumentException("socket");

            TcpPacketHeader lastHeaderInData = __ThreadToLastHeaderInData.get(Thread.currentThread());

            while (TcpPacketHeader.Empty().equals(header))
            {
                if (lastHeaderInData == null)
                {
                    header = ReceiveHeader(inputStream, headerBuffer);
                }
                else
                {
                    header = lastHeaderInData;
                    __ThreadToLastHeaderInData.put(Thread.currentThread(), null);
                }
            }
        }
        catch (SocketTimeoutException exSocketTimeout)
        {
            // if ping
            if (__AnswerOnPingExpected)
            {
                // A timeout while a ping answer is pending closes both streams, so the next read
                // fails and the connection is then treated as lost.
                __AnswerOnPingExpected = false;
                
                try
                {
                    outputStream.close();
                    inputStream.close();
                }
                catch (IOException ioEx)
                {
                    TalvodorLogger.WriteWarning(ioEx);
                }
            }
            
            LogSocketException(socket, exSocketTimeout);
            
            // On other ports a timeout alone keeps the connection; on the GPIO port it drops it.
            if (socket == __GPIOSocket)
                return false;
        }
        catch (SocketException exSocket)
        {
            // This handler must follow the SocketTimeoutException one, since
            // SocketTimeoutException extends SocketException.
            LogSocketException(socket, exSocket);
            return false;
        }
        catch (IOException exSocket)
        {
            LogSocketException(socket, exSocket);
            return false;
        }
        catch (java.lang.ThreadDeath exThread)
        {
            // ThreadDeath comes from StopClientThread calling stop on this thread and is swallowed
            // here. StopListening was called first, so run leaves its loop once this call returns
            // true.
            TalvodorLogger.WriteInfo("Port: " + socket.getLocalPort());
            TalvodorLogger.WriteInfo(exThread.getMessage());
        }
        catch (Exception ex)
        {
            LogSocketException(socket, ex);
        }

        // An empty header here means a ping answer was skipped, a timeout was tolerated or an
        // unexpected exception was logged; returning true makes run call again.
        if (TcpPacketHeader.Empty().equals(header))
            return true;
        
        try
        {
            ArrayList<byte[]> bytePackets = ReceiveData(inputStream, header, headerBuffer, dataBuffer);

            for (int i = 0; i < bytePackets.size(); ++i)
            {
                byte[] byteData = bytePackets.get(i);

                if (byteData.length > 0)
                {
                    // A one-byte packet is a ping request and is echoed back unchanged, with a new
                    // header, under the same socket lock as other sends.
                    if (byteData.length == 1)   // PING request
                    {
                        SendInternal(socket, outputStream, headerBuffer, byteData);
                    }
                    else if (__DataListener != null)
                    {
                        // Packets from the information port are marked as information requests in
                        // the event.
                        boolean isInformationRequest = (socket == __InformationSocket);
                        DataReceivedEventObject eventObject = new DataReceivedEventObject(this, byteData, isInformationRequest);
                        
                        __DataListener.DataRecieved(eventObject);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            LogSocketException(socket, ex);
            return false;
        }
        catch (Exception ex)
        {
            // Exceptions other than IOException are logged and the connection kept; no packet
            // after the failure is delivered.
            TalvodorLogger.WriteError(ex);
        }

        return true;
    }
    
    /**
     * Header and payload are written under the socket's lock so concurrent senders and the ping
     * echo cannot interleave bytes on one connection. A null socket, before that port's client has
     * connected, makes synchronized throw NullPointerException. IOException is logged and rethrown
     * as TcpCommunicationException.
     */
    protected void SendInternal(Socket socket, OutputStream outputStream, byte[] headerBuffer, byte[] data) throws TcpCommunicationException
    {
        try
        {
            synchronized (socket)
            {
                SendHeader(outputStream, headerBuffer, data);
                SendData(outputStream, data);
            }
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteError(ex);
            throw new TcpCommunicationException(ex.getMessage());
        }
    }

    protected void SendInternal(Socket socket, OutputStream outputStream, WritableByteChannel byteChannel, byte[] headerBuffer, ByteArrayList data) throws TcpCommunicationException
    {
        try
        {
            synchronized (socket)
            {
                SendHeader(outputStream, headerBuffer, data);
                SendData(outputStream, byteChannel, data);
            }
        }
        catch (IOException ex)
        {
            TalvodorLogger.WriteError(ex);
            throw new TcpCommunicationException(ex.getMessage());
        }
    }

    /**
     * Sets the stop flag, stops the thread with Thread.stop unless it is the calling thread, then
     * closes its sockets. Setting the flag first lets a thread that catches ThreadDeath still
     * leave its loop.
     */
    protected void StopClientThread(ClientDataExchanger thread) throws InterruptedException, IOException
    {
        if (thread != null)
        {
            thread.StopListening();

            if (Thread.currentThread() != thread)
            {
                thread.stop();
            }

            thread.FinalizeSocket();
            thread = null;
        }
    }
    
    /**
     * TCP_NODELAY sends small writes such as the ping byte or a header without waiting to combine
     * them; the preferences rank latency and bandwidth equally, above connection time.
     */
    protected void SetSocketOptions(Socket socket) throws SocketException
    {
        // disables Nagle's algorithm
        socket.setTcpNoDelay(true);
                                     
        socket.setPerformancePreferences(0, 2, 2);
    }

    /**
     * Stops the threads in this order; each StopClientThread also closes that thread's socket,
     * streams and server socket.
     */
    void Stop() throws InterruptedException, IOException
    {
        StopClientThread(__SendReceiveThread);
        StopClientThread(__NotifyThread);
        StopClientThread(__GPIOThread);
        StopClientThread(__InformationThread);
        StopClientThread(__LargeThread);
    }

    /**
     * Sends on the send/receive port using its send-only header buffer, so it does not overwrite
     * the header the receiving thread reads into.
     */
    void Send(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SendInternal(__SendReceiveSocket, __SendReceiveOutputStream, __SendReceiveHeader, data);
    }

    void Send(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");
        
        SendInternal(__SendReceiveSocket, __SendReceiveOutputStream, __SendReceiveByteChannel, __SendReceiveHeader, data);
    }

    /**
     * Same framing on the large port, whose socket and data buffers are sized to MAX_BUFFER_SIZE.
     */
    void SendLarge(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SendInternal(__LargeSocket, __LargeOutputStream, __LargeHeader, data);
    }

    void SendLarge(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");
        
        SendInternal(__LargeSocket, __LargeOutputStream, __LargeByteChannel, __LargeHeader, data);
    }

    void SendToGPIO(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SendInternal(__GPIOSocket, __GPIOOutputStream, __GPIOHeader, data);
    }

    void SendToGPIO(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");
        
        SendInternal(__GPIOSocket, __GPIOOutputStream, __GPIOByteChannel, __GPIOHeader, data);
    }

    /**
     * Notify has only an array form; the notify socket keeps its default buffer sizes.
     */
    void Notify(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SendInternal(__NotifySocket, __NotifyOutputStream, __NotifyHeader, data);
    }

    void SendInformation(byte[] data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SendInternal(__InformationSocket, __InformationOutputStream, __InformationHeader, data);
    }
    
    void SendInformation(ByteArrayList data) throws TcpCommunicationException
    {
        if (data == null)
            throw new IllegalArgumentException("data");

        SendInternal(__InformationSocket, __InformationOutputStream, __InformationByteChannel, __InformationHeader, data);
    }

    /**
     * Throws NullPointerException until the send/receive client has connected; GetRemoteIP below
     * checks IsConnected first and returns an empty string instead.
     */
    final String GetIP()
    {
        return __SendReceiveSocket.getLocalAddress().getHostAddress();
    }

    final String GetRemoteIP()
    {
        return (IsConnected() ? __SendReceiveSocket.getInetAddress().getHostAddress() : "");
    }

    /**
     * Socket.isConnected stays true after a socket is closed, so a port counts as connected until
     * its field is set back to null. FinalizeSocket does that for send/receive and notify but not
     * for GPIO.
     */
    public boolean IsConnected()
    {
        return __GPIOSocket != null && __SendReceiveSocket != null && __NotifySocket != null &&
               __GPIOSocket.isConnected() && __SendReceiveSocket.isConnected() && __NotifySocket.isConnected();
    }
    
    /**
     * Starts one non-daemon exchanger per port, so the JVM keeps running while they listen. The
     * call returns at once; each thread blocks on its own accept, and the connection is signalled
     * later through ConnectionEstablished.
     */
    public void Listen() throws TcpCommunicationException, IOException
    {
        __SendReceiveThread = new ClientDataExchanger(__SendReceivePort, __SendReceiveSocket);
        __SendReceiveThread.setDaemon(false);
        // Send/receive runs at NORM_PRIORITY + 3 and GPIO at 3; the other threads keep the
        // priority inherited from the calling thread.
        __SendReceiveThread.setPriority(Thread.NORM_PRIORITY + 3);
        __SendReceiveThread.start();
        
        __LargeThread = new ClientDataExchanger(__LargePort, __LargeSocket);
        __LargeThread.setDaemon(false);
        __LargeThread.start();

        __NotifyThread = new ClientDataExchanger(__NotifyPort, __NotifySocket);
        __NotifyThread.setDaemon(false);
        __NotifyThread.start();

        __GPIOThread = new ClientDataExchanger(__GPIOPort, __GPIOSocket);
        __GPIOThread.setDaemon(false);
        __GPIOThread.setPriority(3);
        __GPIOThread.start();

        __InformationThread = new ClientDataExchanger(__InformationPort, __InformationSocket);
        __InformationThread.setDaemon(false);
        __InformationThread.start();
    }
}
