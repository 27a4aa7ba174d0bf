/*
 * Serves a framed TCP protocol on five fixed ports, with one ClientDataExchanger thread per port.
 * Each thread accepts one client, allocates its read buffers and publishes the channel, with
 * separate send buffers, in shared per-port fields that the send methods write through. It then
 * loops in RecieveDataFromClient, where ReceiveHeader, ReceiveData and ParseMultiplePackets frame
 * the stream and carry a trailing header to the next call through a per-thread map. One-byte
 * packets are echoed back and longer ones go to the IDataListener. Losing any connection but the
 * information one closes the other channels, so their threads listen again. Sending needs Listen
 * and a connected client first.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Server side of a TCP packet protocol. Clients connect to several listening ports.
 * 'Packetization' is achieved by sending a 'header' before sending the data portion of the packet. This header holds the length of the packet
 * (encoded as a 32-bit integer) followed by a checksum byte.
 */
public class ChannelTcpPacketGateway  implements IPacketGateway{

	/**
	 * Applied to the listening socket's receive buffer, and to both buffers of an accepted
	 * send/receive connection in ListenInternal.
	 */
	protected static final int SEND_RECIEVE_SOCKET_BUFFER_SIZE = 2097252;
	protected static final long MAX_TIME_TO_WAIT_STOPPING_THREAD = 500;
	/**
	 * In milliseconds; set as SO_TIMEOUT on the GPIO connection only, in InitializeSocket.
	 */
	protected static final int GPIO_SOCKET_TIMEOUT = 20000;

	/**
	 * Fixed by the public constructor; InitializeSocket compares a thread's port against these to
	 * decide which shared fields it fills.
	 */
	protected int __GPIOPort;
	protected int __SendReceivePort;
	protected int __NotifyPort;
	protected int __InformationPort;
	protected int __LargePort;

	/**
	 * One thread per port, created by Listen and stopped by Stop.
	 */
	protected ClientDataExchanger __SendReceiveThread;
	protected ClientDataExchanger __LargeThread;
	protected ClientDataExchanger __NotifyThread;
	protected ClientDataExchanger __GPIOThread;
	protected ClientDataExchanger __InformationThread;
	/**
	 * Stay null until that port's client connects; FinalizeSocket nulls only the send/receive,
	 * notify and large ones again.
	 */
	protected SocketChannel __SendReceiveSocket;
	protected SocketChannel __NotifySocket;
	protected SocketChannel __GPIOSocket;
	protected SocketChannel __InformationSocket;
	protected SocketChannel __LargeSocket;
	/**
	 * Send-side buffers are kept apart from each thread's read buffers, so a send from another
	 * thread does not move the position of a buffer being read into.
	 */
	protected ByteBuffer __SendReceiveBuffer;
	protected ByteBuffer __SendReceiveHeader;
	protected ByteBuffer __NotifyBuffer;
	protected ByteBuffer __NotifyHeader;
	protected ByteBuffer __GPIOHeader;
	protected ByteBuffer __GPIOBuffer;
	protected ByteBuffer __InformationBuffer;
	protected ByteBuffer __InformationHeader;
	protected ByteBuffer __LargeBuffer;
	protected ByteBuffer __LargeHeader;
	/**
	 * Shared by all threads for one-byte echoes, so every use is synchronized on it.
	 */
	protected ByteBuffer __OneByteBuffer;
	/**
	 * Reused for every GPIO read: ReceiveData clears it first, instead of allocating a list for
	 * each packet.
	 */
	protected ByteArrayList __GPIOCache;
	/**
	 * While set, a lone byte read where a header should start is taken as a ping answer and
	 * dropped; the shown code only ever clears it.
	 */
	protected boolean __AnswerOnPingExpected;
	/**
	 * Maps each reading thread to a header that ended one read exactly; null means the next header
	 * must come from the socket. Synchronized because all five threads share it.
	 */
	protected Map<Thread, TcpPacketHeader> __ThreadToLastHeaderInData;
	protected IDataListener __DataListener;

	/**
	 * Owns one port: accepts a single client, reads packets until the connection is lost, then
	 * listens again on the same port.
	 */
	protected class ClientDataExchanger  extends Thread{
		protected static final int PINGER_PERIOD = 1000 * 30;

		protected int __Port;
		protected ServerSocketChannel __ServerSocket;
		protected SocketChannel __Socket;
		protected boolean __StopListening;
		protected ByteBuffer __DataBuffer;
		protected ByteBuffer __HeaderBuffer;

		/**
		 * The channel passed in is replaced by the one InitializeSocket accepts.
		 */
		public ClientDataExchanger(int port, SocketChannel socket) {
			super("ClientDataExchanger: " + port);
			__Port = port;
			__Socket = socket;
		}

		/**
		 * Blocks in ListenInternal until a client connects. If the accept fails it returns with
		 * __Socket null and no buffers allocated.
		 */
		protected void InitializeSocket() throws IOException {
			__ServerSocket = ServerSocketChannel.open();
			__ServerSocket.socket().bind(new InetSocketAddress(__Port));
			// Relative weights: connection time is ignored, while latency and bandwidth are
			// weighted equally.
			__ServerSocket.socket().setPerformancePreferences(0, 2, 2);
			__ServerSocket.socket().setReceiveBufferSize(SEND_RECIEVE_SOCKET_BUFFER_SIZE);
			// ListenInternal closes the listening channel after one accept, so each pass serves
			// exactly one client.
			__Socket = ListenInternal(__ServerSocket, __Port == __SendReceivePort);
			if(__Socket == null) return;
			// Send/receive and large ports read up to MAX_BUFFER_SIZE per packet; the other ports
			// use DEFAULT_BUFFER_SIZE.
			if(__Port == __SendReceivePort || __Port == __LargePort){
				__DataBuffer = ByteBuffer.allocateDirect(TcpPacketGateway.MAX_BUFFER_SIZE);
			}else{
				__DataBuffer = ByteBuffer.allocateDirect(TcpPacketGateway.DEFAULT_BUFFER_SIZE);
			}
			__HeaderBuffer = ByteBuffer.allocateDirect(TcpPacketHeader.Size());
			//Sends have buffers of their own: this thread reads into __DataBuffer and __HeaderBuffer
			if(__Port == __SendReceivePort){
				__SendReceiveSocket = __Socket;
				// Sized like the read buffer, so Send's capacity check allows the same sizes the
				// reader accepts.
				__SendReceiveBuffer = ByteBuffer.allocateDirect(__DataBuffer.capacity());
				__SendReceiveHeader = ByteBuffer.allocateDirect(TcpPacketHeader.Size());
			}else if( __Port == __LargePort){
				__LargeSocket = __Socket;
				__LargeBuffer = ByteBuffer.allocateDirect(__DataBuffer.capacity());
				__LargeHeader = ByteBuffer.allocateDirect(TcpPacketHeader.Size());
				__AnswerOnPingExpected = false;
			}else if( __Port == __NotifyPort){
				__NotifySocket = __Socket;
				__NotifyBuffer = ByteBuffer.allocateDirect(__DataBuffer.capacity());
				__NotifyHeader = ByteBuffer.allocateDirect(TcpPacketHeader.Size());
				__AnswerOnPingExpected = false;
			}else if( __Port == __GPIOPort){
				__GPIOSocket = __Socket;
				// A blocked read that passes this limit raises SocketTimeoutException, which
				// RecieveDataFromClient turns into a lost GPIO connection.
				__GPIOSocket.socket().setSoTimeout(GPIO_SOCKET_TIMEOUT);
				__GPIOBuffer = ByteBuffer.allocateDirect(__DataBuffer.capacity());
				__GPIOHeader = ByteBuffer.allocateDirect(TcpPacketHeader.Size());
			}else if( __Port == __InformationPort){
				__InformationSocket = __Socket;
				__InformationBuffer = ByteBuffer.allocateDirect(__DataBuffer.capacity());
				__InformationHeader = ByteBuffer.allocateDirect(TcpPacketHeader.Size());
			}
		}

		/**
		 * Closes this thread's client channel and listening channel. Nulling the send/receive or
		 * notify field makes IsConnected report false.
		 */
		protected void FinalizeSocket() throws IOException{
			ShutdownSocket(__Socket);
			// ListenInternal already closed this channel, and closing a closed channel has no
			// effect.
			__ServerSocket.close();
			if(__Port == __SendReceivePort){
				__SendReceiveSocket = null;
			}else if(__Port == __NotifyPort){
				__NotifySocket = null;
			}else if(__Port == __LargePort){
				__LargeSocket = null;
			}
		}

		/**
		 * Checked by run only between packets, so a thread blocked in a read does not see it until
		 * that read returns.
		 */
		protected void StopListening() {
			__StopListening = true;
		}

		public void run() {
			try {
				boolean isSocketConnected = true;
				//Re-listen on the port whenever the client connection is lost
				do {
					System.gc();
					InitializeSocket();
					// Keeps receiving until RecieveDataFromClient reports the connection lost or a
					// stop is requested. A stop leaves isSocketConnected true, which also ends the
					// outer loop.
					for(isSocketConnected = true; !__StopListening && isSocketConnected; isSocketConnected = RecieveDataFromClient(__Socket, __HeaderBuffer, __DataBuffer));
					// Closing the other channels makes their threads' reads fail, so those clients
					// must reconnect too. Losing the information connection only makes its own
					// thread listen again.
					if (!isSocketConnected && __Socket != __InformationSocket)
						FinalizeAllSockets();
				}while(!isSocketConnected);
			} catch (Exception ex) {
				//This is a simplest approach. We need to look into error 
				//management here! How can we notify the originator if this
				//command that an exception has occurred and therefore it has not completed?
				//This is important for collections, which may be expecting a sequence of data.
				TalvodorLogger.WriteError(ex);
			}
		}
	}

	/**
	 * The channels stay null until Listen starts the threads and each port's client connects.
	 */
	public ChannelTcpPacketGateway( IDataListener dataListener) {
		__DataListener = dataListener;
		__GPIOPort = 3333;
		__SendReceivePort = 4444;
		__NotifyPort = 5555;
		__InformationPort = 6666;	
		__LargePort = 4445;
		__GPIOCache = new ByteArrayList(TcpPacketGateway.DEFAULT_BUFFER_SIZE, false);
		__ThreadToLastHeaderInData = Collections.synchronizedMap(new HashMap<Thread, TcpPacketHeader>());		
		__OneByteBuffer = ByteBuffer.allocateDirect(1);
	}

	/**
	 * Leaves the ports at 0 and the listener, GPIO cache and header map unset.
	 * RecieveDataFromClient and ReceiveData use those, so a subclass must set them before Listen.
	 */
	protected ChannelTcpPacketGateway( ) {
		__OneByteBuffer = ByteBuffer.allocateDirect(1);
	}

	/**
	 * Writes from index 0 and leaves the position at data.length, which SendData relies on. A
	 * buffer shorter than data makes put throw BufferOverflowException.
	 */
	private void FillByteBuffer(ByteBuffer byteBuffer, byte[] data) {
		byteBuffer.position(0);
		byteBuffer.put(data, 0, data.length);
	}

	/**
	 * Copies only the first Size() bytes of whichever array the list exposes. The position ends at
	 * Size(), as with the byte[] overload.
	 */
	private void FillByteBuffer(ByteBuffer buffer, ByteArrayList byteList) {
		buffer.position(0);
		if(byteList.IsFixed()){
			buffer.put(byteList.FixedCache(), 0, byteList.Size());	
		}else{
			buffer.put(byteList.AsArray(), 0, byteList.Size());
		}
	}

	/**
	 * Called after read failures, to log which port failed and the last command TcpPacketManager
	 * handled.
	 */
	protected void AddToLogMoreInfo(SocketChannel socket){
		TalvodorLogger.WriteInfo("Port: " + socket.socket().getLocalPort());
		TalvodorLogger.WriteInfo("Last command: " + TcpPacketManager.Instance().LastCommand());		
	}

	protected void CloseStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
		if(inputStream != null) inputStream.close();
		if(outputStream != null) outputStream.close();
	}

	protected void ShutdownSocket(SocketChannel socket) throws IOException {
		// A null or already closed channel is a no-op, so several threads may call
		// FinalizeAllSockets one after another.
		if ((socket == null) || socket.socket().isClosed()) return;
		socket.close();
	}

	/**
	 * The information channel is left open, and the fields keep their now-closed channels.
	 */
	protected void FinalizeAllSockets() throws IOException {
		ShutdownSocket(__SendReceiveSocket);
		ShutdownSocket(__NotifySocket);
		ShutdownSocket(__GPIOSocket);
		ShutdownSocket(__LargeSocket);
	}

	/**
	 * header.Crc32() holds the unsigned byte from the wire, 0 to 255. On a mismatch the exception
	 * leaves ReceiveData, so none of that read's packets reach the listener.
	 */
	protected static final void CheckAcceptedData(byte[] byteData, TcpPacketHeader header) throws TcpCommunicationException {
		int computedCrc32 = Crc32Calculator.ProcessSimpleSum(byteData);
		if (computedCrc32 != header.Crc32()) {
		 throw new TcpCommunicationException("computedCrc32 != header.GetCrc32()");
		}
	}

	/**
	 * Builds the header from index 0: the length, then the low 8 bits of the sum. dataBuffer is
	 * read with an absolute get, so its position is not moved and SendData still sees the filled
	 * length.
	 */
	protected static final void CreateHeader(ByteBuffer headerBuffer, ByteBuffer dataBuffer, int dataLength) {
		headerBuffer.position(0);
		Helper.ConvertToByteBuffer(dataLength, headerBuffer);
		//The checksum byte is computed over the packet contents.
		byte[] data = new byte[dataLength];
		// Copies the first dataLength bytes for the sum; a new array is allocated on every send.
		dataBuffer.get(0, data);
		int crc32 = Crc32Calculator.ProcessSimpleSum(data);
		headerBuffer.put((byte)crc32);
	}

	protected static final TcpPacketHeader CreateTcpPacketHeader(ByteBuffer headerBuffer) throws IOException {
		if (headerBuffer == null) {
			throw new IllegalArgumentException("headerBuffer");
		}
		headerBuffer.position(0);
		// The length is read from index 0 and the checksum from absolute index 4, so a header is
		// at least five bytes.
		int length = Helper.ConvertToInt(headerBuffer);
		//No packet is longer than the buffers: the stream cannot be framed any more
		if (length < 0 || length > TcpPacketGateway.MAX_BUFFER_SIZE) {
			// An IOException here makes RecieveDataFromClient drop the connection, and with it the
			// other channels.
			throw new IOException("Wrong packet length: " + length);
		}
		int crc32 = Helper.ToUByte(headerBuffer.get(4));
		return new TcpPacketHeader(length, crc32);
	}

	/**
	 * Runs when one read returned more bytes than the header announced. It cuts packets out of
	 * bytes in order, alternating data and header.
	 */
	protected void ParseMultiplePackets(TcpPacketHeader header, ByteBuffer headerBuffer, byte[] bytes,
			ArrayList<byte[]> parsedPackets) throws TcpCommunicationException, IOException {
		//This case occurs when the accepted bytes array is greater then header length, in this case we must split the array 
		//into the required packages and set the last Header if there are any bytes remaining in the array.
		TcpPacketHeader currentHeader = header;
		// With an H-byte header and a header length of 3, a read of 3 + H bytes gives one packet
		// at index 0..2, then a header that ends exactly at the end and is stored for the thread.
		int index = 0;
		try{
			do {
				if (currentHeader == null) {
					byte[] headerBytes = new byte[headerBuffer.capacity()];
					// If fewer than H bytes remain, arraycopy throws
					// ArrayIndexOutOfBoundsException. The catch below logs it and keeps the
					// packets parsed so far, dropping the partial header.
					System.arraycopy(bytes, index, headerBytes, 0, headerBytes.length);
					headerBuffer.position(0);
					headerBuffer.put(headerBytes);
					index += headerBuffer.capacity();
					currentHeader = CreateTcpPacketHeader(headerBuffer);

					if (index == bytes.length) {
						// RecieveDataFromClient will use this header next, instead of reading one
						// from the socket, because its data has not arrived yet.
						__ThreadToLastHeaderInData.put(Thread.currentThread(), currentHeader);
						return;
					}else if(index > bytes.length){
						throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
					}
				} 

				byte[] onePacket = new byte[currentHeader.Length()];
				System.arraycopy(bytes, index, onePacket, 0, onePacket.length);
				index += onePacket.length;
				if(index > bytes.length){
					throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
				}
				// The packet is added before its checksum is checked, but a mismatch throws out of
				// ReceiveData, discarding the whole list.
				parsedPackets.add(onePacket);
				CheckAcceptedData(onePacket, currentHeader);
				// Null makes the next iteration take a header from bytes.
				currentHeader = null;
			} while (index < bytes.length);
		}catch(ArrayIndexOutOfBoundsException ex){
			TalvodorLogger.WriteCritical(ex);
		}
	}

	protected void SendHeader(SocketChannel channel, ByteBuffer headerBuffer, ByteBuffer dataBuffer, int dataLength) throws IOException {
		if(channel == null){
			throw new IllegalArgumentException("channel");
		}

		// The caller must have filled dataBuffer from index 0 with dataLength bytes.
		CreateHeader(headerBuffer, dataBuffer, dataLength);
		try{
			// flip limits the write to the bytes CreateHeader just put. A single write is issued,
			// with no loop for a partial write.
			headerBuffer.flip();
			channel.write(headerBuffer);
		}catch(IOException ex){
			TalvodorLogger.WriteCritical(ex);
			throw ex;
		}finally{
			//Reset Zero position
			headerBuffer.rewind();			
		}
	}


	/**
	 * Returns TcpPacketHeader.Empty() when no header was read, which the caller treats as "try
	 * again". It throws when the client closes the stream.
	 */
	protected TcpPacketHeader ReceiveHeader(SocketChannel channel, ByteBuffer headerBuffer ) throws IOException {
		if(channel == null){
			throw new IllegalArgumentException("channel");
		}
		if(headerBuffer == null){
			throw new IllegalArgumentException("headerBytes");
		}

		TcpPacketHeader result = TcpPacketHeader.Empty();

		// Resets position and limit so the read fills at most one header, never bytes of the data
		// that follows.
		headerBuffer.clear();
		int readBytes = channel.read(headerBuffer); 
		if(readBytes == 0){
			return result;
		}else if(readBytes == 1 && __AnswerOnPingExpected){
			__AnswerOnPingExpected = false;
			return result;
		}else if(readBytes == -1){
			throw new IOException("Connection with client was lost");
		}
		//TCP may split the header: read the rest of it
		while(headerBuffer.hasRemaining()){
			// A header split across TCP segments is completed here. Reaching end of stream midway
			// counts as a lost connection.
			if(channel.read(headerBuffer) < 0){
				throw new IOException("Connection with client was lost");
			}
		}
		result =  CreateTcpPacketHeader(headerBuffer);
		return result;
	}

	/**
	 * Expects the position to be at dataLength, as FillByteBuffer leaves it. limit and then flip
	 * give position 0 and limit dataLength for the first write.
	 */
	protected void SendData(SocketChannel channel, ByteBuffer dataBuffer, int dataLength) throws TcpCommunicationException, IOException {
		int initialCapacity = dataBuffer.capacity();		
		try{
			dataBuffer.limit(dataLength);
			do{
				dataBuffer.flip();
				channel.write(dataBuffer);
			}while(dataBuffer.hasRemaining());
		}catch(IOException ex){
			throw ex;
		}finally{
			//Return buffer to its original state
			dataBuffer.limit(initialCapacity);
			//Reset Zero position
			dataBuffer.rewind();			
		}
	}

	/**
	 * Reads the data for header and returns one or more complete packets. Several come back when
	 * the reads ran past the announced length into later packets.
	 */
	protected ArrayList<byte[]>  ReceiveData(SocketChannel channel, TcpPacketHeader header, ByteBuffer headerBuffer, ByteBuffer dataBuffer) throws TcpCommunicationException, IOException {
		if (TcpPacketHeader.Empty().equals(header)) {
			throw new IllegalArgumentException("header");
		}

		if(channel == null){
			throw new IllegalArgumentException("inputStream");
		}

		// The GPIO channel is recognised by identity with the shared field, and only its thread
		// reads from it.
		boolean isGPIOThread = channel.equals(__GPIOSocket);

		ByteArrayList allBytes = null;
		if(isGPIOThread){
			__GPIOCache.Clear();
			allBytes = __GPIOCache;
		}else{
			// Pre-sized to the announced length, the usual size of a single-packet read.
			allBytes = new ByteArrayList(header.Length(), false);
		}

		ArrayList<byte[]> result = new ArrayList<byte[]>(1);
		int index = 0;
		// Set once: later reads continue after the bytes already in the buffer.
		dataBuffer.position(0);
		try{
			//The packet may arrive in several reads, and a read may end inside a following packet or header,
			//so keep reading until the last packet begun is whole.
			int numBytesAccepted = 0;
			do {
				numBytesAccepted = channel.read(dataBuffer);
				// A read of -1 means the client closed the connection.
				if (numBytesAccepted < 0) {
					throw new IOException("Connection with client was lost");
				}
				index += numBytesAccepted;

				allBytes.Add(dataBuffer, numBytesAccepted);
			
			}while(index < TcpPacketGateway.PacketsEnd(allBytes, header.Length()));

		}catch(IOException ex){
			TalvodorLogger.WriteError(ex);
			throw ex;
		}
		
		byte[] bytes = allBytes.ToArray();
		// More bytes than announced means later packets, or a later header, came in the same
		// reads.
		if (bytes.length > header.Length()) {
			ParseMultiplePackets(header, headerBuffer, bytes, result);			
		}else{
			result.add(bytes);
			CheckAcceptedData(bytes, header);
		}

		return result;
	}

	/**
	 * Accepts one client, then closes the listening channel in every case. Any failure is logged
	 * and yields null.
	 */
	protected SocketChannel ListenInternal(ServerSocketChannel serverSocket, boolean isSendRecievePort) throws IOException{
		SocketChannel channel = null;
		try {
			TalvodorLogger.WriteInfo("Listening: " + serverSocket.socket().getLocalPort());
			channel = serverSocket.accept();
			TalvodorLogger.WriteInfo("Connected: " + serverSocket.socket().getLocalPort());
			//Disables Nagle's algorithm so small chunks of data are sent without delay.
			channel.socket().setTcpNoDelay(true);
			// Only the send/receive connection gets the larger socket buffers.
			if(isSendRecievePort){
				channel.socket().setSendBufferSize(SEND_RECIEVE_SOCKET_BUFFER_SIZE);
				channel.socket().setReceiveBufferSize(SEND_RECIEVE_SOCKET_BUFFER_SIZE);
			}
			channel.socket().setPerformancePreferences(0, 2, 2);
			TalvodorLogger.WriteInfo(" Client '" + channel.socket().getInetAddress().toString() + "' connected to port " + channel.socket().getLocalPort());
		} catch (SocketException e) {
			TalvodorLogger.WriteError(e);
		} catch (Exception e) {
			TalvodorLogger.WriteError(e);			
		}finally{
			serverSocket.close();			
			// Only clears the parameter; the caller's field still refers to the closed channel.
			serverSocket = null;	
		}
		return channel;
	}

	/**
	 * Logs bytes as signed decimals, each followed by a space. For example, prefix "x: " and bytes
	 * {1, -1} give "x: 1 -1 ".
	 */
	protected void Dump(String prefix, byte[] bytes){
		String s = prefix;
		for (byte b : bytes) {
			s += (b + " ");
		}
		TalvodorLogger.Write(s);
	}

	/**
	 * Handles one packet round. It returns false when the connection is lost, making run finalize
	 * and listen again, and true to keep reading.
	 */
	protected boolean RecieveDataFromClient(SocketChannel channel, ByteBuffer headerBuffer, ByteBuffer dataBuffer) throws IOException, TcpCommunicationException {
		TcpPacketHeader header = TcpPacketHeader.Empty();	

		// Registers the thread with null, meaning "read the next header from the socket".
		if(!__ThreadToLastHeaderInData.containsKey(Thread.currentThread())){
			__ThreadToLastHeaderInData.put(Thread.currentThread(), null);
		}

		try {
			if(channel == null){
				throw new IllegalArgumentException("socket");
			}
			// A stored header is used once and then reset to null, so the following header comes
			// from the socket again.
			TcpPacketHeader lastHeaderInData = __ThreadToLastHeaderInData.get(Thread.currentThread());
			//Try reading the header until we have a valid value
			while (TcpPacketHeader.Empty().equals(header)) {
				// This repeats while ReceiveHeader returns Empty, after a zero-byte read or a
				// consumed ping answer.
				if (lastHeaderInData == null) {
					header = ReceiveHeader(channel, headerBuffer);
				}else{						
					header = lastHeaderInData;
					__ThreadToLastHeaderInData.put(Thread.currentThread(), null);
				}
			}
		}catch(SocketTimeoutException ex){	
			// Reached on the GPIO timeout. Other channels fall through with an Empty header and
			// keep their connection.
			if(__AnswerOnPingExpected){
				__AnswerOnPingExpected = false;
				try {
					channel.close();
				} catch (IOException warn) {
					TalvodorLogger.WriteWarning(warn);
				}
			}
			if(channel == __GPIOSocket){
				return false;
			}
		}catch(SocketException ex){
			TalvodorLogger.WriteWarning(ex);
			AddToLogMoreInfo(channel);
			return false;
		}catch(IOException ex){
			TalvodorLogger.WriteWarning(ex);
			AddToLogMoreInfo(channel);
			return false;
		}catch(java.lang.ThreadDeath ex){
			TalvodorLogger.WriteInfo(ex.getMessage());
			AddToLogMoreInfo(channel);						
		}catch(Exception ex){
			TalvodorLogger.WriteError(ex);
			AddToLogMoreInfo(channel);						
		}

		// Also reached after the exceptions that were only logged above.
		if (TcpPacketHeader.Empty().equals(header)) {
			//No header was read; keep the connection and try again.
			return true;
		}
		try{
			ArrayList<byte[]> bytePackets = ReceiveData(channel, header, headerBuffer, dataBuffer);
			for (int i=0; i < bytePackets.size(); i++) {
				byte[] byteData = bytePackets.get(i);
				if (byteData.length > 0) {
					// The byte is sent back to the same client as a framed one-byte packet. Its
					// header is built in this thread's header buffer, which is free once the
					// incoming header is parsed.
					if (byteData.length == 1) {
						//Echo single-byte packets back to the client; the threads share the buffer
						synchronized(__OneByteBuffer){
							FillByteBuffer(__OneByteBuffer, byteData);
							SendInternal(channel, headerBuffer, __OneByteBuffer, 1);
						}
					} else {
						if (__DataListener != null) {
							// Lets the listener tell information requests apart from commands on
							// the other ports.
							boolean isInformationRequest = channel == __InformationSocket;
							DataReceivedEventObject eventObject = new DataReceivedEventObject(this, byteData, isInformationRequest);
							__DataListener.DataRecieved(eventObject);
						}
					}
				}
			}
		}catch(IOException ex){
			// IOException means the connection is lost. Other failures are logged and the
			// connection is kept.
			TalvodorLogger.WriteWarning(ex);
			AddToLogMoreInfo(channel);
			return false;
		}catch(Exception ex){
			TalvodorLogger.WriteError(ex);
		}	
		return true;
	}

	/**
	 * Holds the channel's lock for header and data, so two threads sending on one channel cannot
	 * interleave their frames. IOException is rethrown as TcpCommunicationException.
	 */
	protected void SendInternal(SocketChannel socket, ByteBuffer headerBuffer, ByteBuffer dataBuffer, int dataLength) throws TcpCommunicationException {
		try{
			synchronized(socket){
				SendHeader(socket, headerBuffer, dataBuffer, dataLength);            // Send header information to client side
				SendData(socket, dataBuffer, dataLength);
			}
		}catch (IOException ex) {
			TalvodorLogger.WriteError(ex);
			throw new TcpCommunicationException(ex.getMessage());
		}
	}

	/**
	 * Sets the stop flag before stopping the thread, so the loop in run ends even if the stop is
	 * caught. A thread stopping itself only finalizes its sockets.
	 */
	protected void StopClientThread(ClientDataExchanger thread) throws InterruptedException, IOException {
		if (thread != null) {
			thread.StopListening();
			if(Thread.currentThread() != thread){
				thread.stop();
			}
			thread.FinalizeSocket();
			// Only clears the parameter; the field passed in keeps the thread.
			thread = null;
		}
	}

	/**
	 * Applies the same options that ListenInternal sets on accepted channels.
	 */
	protected void SetSocketOptions(Socket socket) throws SocketException {
		socket.setTcpNoDelay(true);
		socket.setPerformancePreferences(0, 2, 2);
	}

	/**
	 * Stops listening for incoming requests on clients
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	void Stop() throws InterruptedException, IOException{
		// Closes each port's connection in turn. A thread that never started is skipped because
		// its field is null.
		StopClientThread(__SendReceiveThread);
		StopClientThread(__NotifyThread);
		StopClientThread(__GPIOThread);
		StopClientThread(__InformationThread);
		StopClientThread(__LargeThread);
	}


	/**
	 * Sends a binary packet to the client
	 * @param data
	 * @throws TcpCommunicationException 
	 */
	void Send(byte[] data) throws TcpCommunicationException {
		if(data == null){
			throw new IllegalArgumentException("data");
		}

		// Checked before filling, so data larger than the buffer never reaches the socket.
		if(data.length > __SendReceiveBuffer.capacity()){
			throw new UnsupportedOperationException("data.length > __SendReceiveBuffer.capacity(): " + data.length);
		}

		FillByteBuffer(__SendReceiveBuffer, data);

		SendInternal(__SendReceiveSocket, __SendReceiveHeader, __SendReceiveBuffer, data.length);
	}

	/**
	 * Sends a binary packet to the client
	 * @param byteList
	 * @throws TcpCommunicationException 
	 */
	void Send(ByteArrayList byteList) throws TcpCommunicationException {
		if(byteList == null){
			throw new IllegalArgumentException("byteList");
		}

		if(byteList.Size() > __SendReceiveBuffer.capacity()){
			throw new UnsupportedOperationException("byteList.Size() > __SendReceiveBuffer.capacity(): " + byteList.Size());
		}

		FillByteBuffer(__SendReceiveBuffer, byteList);

		SendInternal(__SendReceiveSocket, __SendReceiveHeader, __SendReceiveBuffer, byteList.Size());
	}

	/**
	 * Sends a binary packet to the client over the large data channel
	 * @param byteList
	 * @throws TcpCommunicationException 
	 */
	void SendLarge(ByteArrayList byteList) throws TcpCommunicationException {
		if(byteList == null){
			throw new IllegalArgumentException("byteList");
		}

		if(byteList.Size() > __LargeBuffer.capacity()){
			throw new UnsupportedOperationException("byteList.Size() > __SendReceiveBuffer.capacity(): " + byteList.Size());
		}

		FillByteBuffer(__LargeBuffer, byteList);

		SendInternal(__LargeSocket, __LargeHeader, __LargeBuffer, byteList.Size());
	}


	/**
	 * Sends a binary packet to the client
	 * @param copyBuffer
	 * @throws TcpCommunicationException 
	 */
	void Send(CopyBuffer copyBuffer) throws TcpCommunicationException {
		if(copyBuffer == null){
			throw new IllegalArgumentException("copyBuffer");
		}

		try{
			if(copyBuffer.IsStaticByteBuffer()){
				// A static buffer is written directly, so it must already hold DataSize() bytes
				// from index 0 with its position at DataSize().
				SendInternal(__SendReceiveSocket, __SendReceiveHeader, copyBuffer.ByteBuffer(), copyBuffer.DataSize());		
			}else{
				//If this is not a static byte buffer send classic way
				Send(copyBuffer.ByteData());
			}
		}finally{
			// The buffer is returned to the manager even when sending fails, so the caller must
			// not use it afterwards.
			ATADisk.CopyBufferManager().Free(copyBuffer);
		}
	}

	/**
	 * Sends a binary packet to the client's GPIO channel
	 * @param data
	 * @throws TcpCommunicationException 
	 */
	void SendToGPIO(byte[] data) throws TcpCommunicationException {
		if(data == null){
			throw new IllegalArgumentException("data");
		}

		// There is no size check here: data longer than the GPIO buffer makes put throw
		// BufferOverflowException.
		FillByteBuffer(__GPIOBuffer, data);

		SendInternal(__GPIOSocket, __GPIOHeader, __GPIOBuffer, data.length);
	}


	/**
	 * Sends a binary packet to the client's GPIO channel
	 * @param byteList
	 * @throws TcpCommunicationException 
	 */
	void SendToGPIO(ByteArrayList byteList) throws TcpCommunicationException {
		if(byteList == null){
			throw new IllegalArgumentException("data");
		}

		FillByteBuffer(__GPIOBuffer, byteList);

		SendInternal(__GPIOSocket, __GPIOHeader, __GPIOBuffer, byteList.Size());
	}


	/**
	 * Sends a binary notification packet to the client
	 * @param data
	 * @throws TcpCommunicationException 
	 */
	void Notify(byte[] data) throws TcpCommunicationException {
		if(data == null){
			throw new IllegalArgumentException("data");
		}

		// Goes out on the notify channel, which is written to but whose reads come through its own
		// thread.
		FillByteBuffer(__NotifyBuffer, data);

		SendInternal(__NotifySocket, __NotifyHeader, __NotifyBuffer, data.length);
	}


	/**
	 * Sends an information packet to the client
	 * @param data
	 * @throws TcpCommunicationException 
	 */
	void SendInformation(byte[] data) throws TcpCommunicationException {
		if(data == null){
			throw new IllegalArgumentException("data");
		}

		// Information packets use the information channel, the one whose loss does not close the
		// others.
		FillByteBuffer(__InformationBuffer, data);

		SendInternal(__InformationSocket, __InformationHeader, __InformationBuffer, data.length);
	}


	/**
	 * Sends an information packet to the client
	 * @param byteList
	 * @throws TcpCommunicationException 
	 */
	void SendInformation(ByteArrayList byteList) throws TcpCommunicationException {
		if(byteList == null){
			throw new IllegalArgumentException("byteList");
		}

		FillByteBuffer(__InformationBuffer, byteList);

		SendInternal(__InformationSocket, __InformationHeader, __InformationBuffer, byteList.Size());
	}


	final String GetIP() {
		// Local address of the send/receive connection, which needs a connected client.
		return __SendReceiveSocket.socket().getLocalAddress().getHostAddress();
	}

	final String GetRemoteIP() {
		// Gives the empty string unless the GPIO, send/receive and notify connections are all up.
		return (IsConnected()) ? __SendReceiveSocket.socket().getInetAddress().getHostAddress() : "";
	}

	public boolean IsConnected() {
		// The large and information connections are not part of this check.
		return (__GPIOSocket != null && __SendReceiveSocket != null && __NotifySocket != null &&
			__GPIOSocket.isConnected() && __SendReceiveSocket.isConnected() && __NotifySocket.isConnected());
	}

	/**
	 * Starts the five non-daemon threads, which keep the JVM alive. Each blocks in accept, so this
	 * returns before any client connects.
	 */
	public void Listen() throws TcpCommunicationException, IOException {
		//Start listening threads on ports.
		__SendReceiveThread = new ClientDataExchanger(__SendReceivePort, __SendReceiveSocket);
		__SendReceiveThread.setDaemon(false);
		// Priority NORM_PRIORITY + 3, that is 8, puts the send/receive reader above the others.
		// The GPIO thread below gets MIN_PRIORITY + 2, that is 3.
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
		__GPIOThread.setPriority(Thread.MIN_PRIORITY + 2);
		__GPIOThread.start();

		__InformationThread = new ClientDataExchanger(__InformationPort, __InformationSocket);
		__InformationThread.setDaemon(false);
		__InformationThread.start();			
	}
}
