/*
 * Listens on a multicast group for 12-byte discovery requests and answers each sender with a
 * unicast datagram carrying the local IPv4 address numerically closest to the sender's. The
 * constructor collects the IPv4 addresses of the named interface, then tries up to three times to
 * open and join the group socket; errors are logged rather than thrown, leaving the socket null so
 * that run returns at once. run polls the socket with a 100 ms timeout, adds the sender of each
 * valid request to a reply list and arms a countdown of PING_TIMES reply rounds, one round every
 * PING_TIMES loop passes. Stop interrupts the thread, clears the running flag and waits for run to
 * return.
 */
package talvodor.Communication;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;

public class MulticastServerThread extends Thread {

    public static boolean DEBUGGING_ON_WINDOWS = false;

    private final Random rand = new Random();
    /**
     * Candidate source addresses for replies: the named interface's IPv4 addresses, plus loopback
     * in debug mode; FindSuitableIP picks one of these.
     */
    private ArrayList<InetAddress> __LocalAddresses;

    public static final String DEFAULT_GROUP_ADDRESS = "224.2.0.4";
    public static final int DEFAULT_GROUP_PORT = 8300;
    public static final int DEFAULT_RESPONSE_PORT = 8301;

    /**
     * Stays null if no interface with the given name has an IPv4 address.
     */
    private NetworkInterface __NetworkInterface;
    private final String __NetworkInterfaceName;
    private final String __GroupAddress;
    private int __GroupPort = DEFAULT_GROUP_PORT;
    private int __ResponsePort = DEFAULT_RESPONSE_PORT;

    private MulticastSocket __Socket;
    private InetAddress __Group;
    private boolean __Running;


    /**
     * Serves both as the number of reply rounds after the latest request and as the number of loop
     * passes between rounds.
     */
    public static final int PING_TIMES = 10;

    public MulticastServerThread(String networkInterfaceName, String groupAddress, int groupPort, int responsePort) throws IOException {
        super("MulticastServerThread");

        __NetworkInterfaceName = networkInterfaceName;
        __GroupAddress = groupAddress;

        __GroupPort = groupPort;
        __ResponsePort = responsePort;

        __LocalAddresses = new ArrayList<InetAddress>();

        try {
            FindNetworkInterfaces();

            // Only SocketException is retried; the partly set up socket is closed before the next
            // attempt so its port is released, and after three failures __Socket stays null.
            int maxTry = 3;
            int currentTry = 0;
            boolean ok = false;
            while (!ok && currentTry < maxTry) {
                try {
                    CreateSocket();
                    ok = true;
                } catch (SocketException ex) {
                    if (__Socket != null)
                        __Socket.close();
                    __Socket = null;
                    ++currentTry;
                }
            }

        } catch (Exception ex) {
            // Interface lookup errors and non-socket errors are logged, so the object is still
            // built, possibly with no socket.
            TalvodorLogger.WriteError(ex);
        }
    }

    public MulticastServerThread(String networkInterface) throws IOException {
        this(networkInterface, DEFAULT_GROUP_ADDRESS, DEFAULT_GROUP_PORT, DEFAULT_RESPONSE_PORT);
    }

    private void CreateSocket() throws IOException {
        __Group = InetAddress.getByName(__GroupAddress);

        __Socket = new MulticastSocket(__GroupPort);
        if (!DEBUGGING_ON_WINDOWS) {
            // Setting the interface before joinGroup makes the join, and outgoing multicast, use
            // that interface.
            __Socket.setNetworkInterface(__NetworkInterface);
        }
        __Socket.joinGroup(__Group);

        if (DEBUGGING_ON_WINDOWS) {
            __LocalAddresses.add(InetAddress.getByName("127.0.0.1"));
        }

        // Limits outgoing multicast datagrams from this socket to 15 router hops.
        __Socket.setTimeToLive(15);
    }

    private void FindNetworkInterfaces() throws SocketException {
        InetAddress ip = null;
        Enumeration<NetworkInterface> netInterfaces = null;
        netInterfaces = NetworkInterface.getNetworkInterfaces();
        while (netInterfaces.hasMoreElements()) {
            NetworkInterface ni = netInterfaces.nextElement();
            // Interfaces are matched by exact name, for example "eth0".
            if (!ni.getName().equals(__NetworkInterfaceName)) {
                continue;
            }
            try {
                Enumeration<InetAddress> e = ni.getInetAddresses();
                while (e.hasMoreElements()) {
                    ip = e.nextElement();
                    String hostAddress = ip.getHostAddress();
                    // Only IPv4 addresses are collected
                    if (hostAddress.contains(".") && !hostAddress.contains(":")) {

                        // With several IPv4 addresses on the interface, each is collected and the
                        // field is reassigned to the same interface each time.
                        __NetworkInterface = ni;
                        __LocalAddresses.add(ip);
                    }
                }
            } catch (NoSuchElementException ex) {

            }
        }
    }
    
    /**
     * Packs up to four bytes big-endian into the low 32 bits of a long, masking each to unsigned:
     * {192,168,1,10} gives 0xC0A8010A = 3232235786. A shorter array fills only the high-order
     * bytes and bytes past the fourth are ignored.
     */
    private static long IPToLongReverse(byte[] ip) {

	if (ip == null)
            throw new IllegalArgumentException("bytes");

	long res = 0;

	if (ip.length > 0)
            res = res | (((long) (ip[0] & 0xFF)) << 24);
	if (ip.length > 1)
            res = res | (((long) (ip[1] & 0xFF)) << 16);
	if (ip.length > 2)
            res = res | (((long) (ip[2] & 0xFF)) << 8);
	if (ip.length > 3)
            res = res | (((long) (ip[3] & 0xFF)));

	return res;
    }

    /**
     * Reverses IPToLongReverse for the low 32 bits: 3232235786 gives {192,168,1,10}, with 192
     * stored as the signed byte -64.
     */
    private static byte[] LongToIPReverse(long ip) {
        byte[] b = new byte[4];
        b[0] = (byte) (ip >> 24 & 0xFF);
        b[1] = (byte) (ip >> 16 & 0xFF);
        b[2] = (byte) (ip >> 8 & 0xFF);
        b[3] = (byte) (ip & 0xFF);

        return b;
    }

    private byte[] FindSuitableIP(InetAddress remote) {
        String pingResponse;

        // The remote is pinged once with a one-second wait; an empty result from the shell command
        // means no reply is sent.
        pingResponse = Helper.RunShellCommand("ping -c 1 -W 1 " + remote.getHostAddress());
        if (pingResponse.isEmpty())
            return null;

        long remoteIP = IPToLongReverse(remote.getAddress());

        // Pick the local address numerically closest to the remote one
        long localIP = 0;
        for (InetAddress addr : __LocalAddresses) {
            long ip = IPToLongReverse(addr.getAddress());
            if (Math.abs(remoteIP - localIP) > Math.abs(remoteIP - ip)) {
                localIP = ip;
            }
        }
        // 0 means nothing was picked, which includes an empty address list.
        if (localIP != 0)
            return LongToIPReverse(localIP);

        return null;
    }

    public void SendResponse(InetAddress remote) throws IOException {
        byte[] answerIP = FindSuitableIP(remote);
        if (answerIP != null) {
            // Bytes 2, 3 and 5 to 7 are left at zero.
            byte[] sendData = new byte[12];

            // Reply: marker 0xFE 0x0A, type 1, local IPv4 address in bytes 8..11
            sendData[0] = (byte) 0xFE;
            sendData[1] = 10;
            sendData[4] = 1;
            sendData[8] = answerIP[0];
            sendData[9] = answerIP[1];
            sendData[10] = answerIP[2];
            sendData[11] = answerIP[3];

            // Binding to the chosen local address makes the reply leave from it, on a random port
            // from 45109 to 47108; if binding fails the IOException reaches the caller.
            DatagramSocket sendSocket = new DatagramSocket(45109 + rand.nextInt(2000), Inet4Address.getByAddress(answerIP));

            // The reply goes to the requester's address but on the response port, not the port the
            // request came from.
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, remote, __ResponsePort);
            try {
                sendSocket.send(sendPacket);
            } finally {
                sendSocket.close();
            }
        }
    }

    @Override
    public void run() {
        __Running = true;

        try {

            // Null when the constructor could not create the socket.
            if (__Socket == null) {
                TalvodorLogger.WriteError("Multicast socket is not created");

                return;
            }

            int blockSize = 12;
            byte[] buf = new byte[blockSize];
            DatagramPacket recv = new DatagramPacket(buf, buf.length);

            // The timeout keeps the loop turning, so replies go out and the stop flag is checked
            // even when no datagrams arrive.
            __Socket.setSoTimeout(100);

            int pingTimes = 0;
            int counter = 0;

            ArrayList<InetAddress> respondeTo = new ArrayList<InetAddress>();
            while (!MulticastServerThread.interrupted() && __Running) {
                try {

                    // After a request sets pingTimes to 10 and counter to 0, the next pass sends
                    // round one (counter 0) and every tenth pass after that sends another, ten
                    // rounds in all, unless a new request restarts the countdown.
                    if (pingTimes > 0 && !respondeTo.isEmpty()) {
                        if (counter % PING_TIMES == 0) {
                            for (InetAddress addr : respondeTo) {
                                try {
                                    SendResponse(addr);
                                } catch (IOException e) {
                                    TalvodorLogger.Write(e);
                                }
                            }
                            --pingTimes;
                        }

                        ++counter;
                    }

                    __Socket.receive(recv);
                    // Request: marker 0xFE 0x0A, type 0
                    if (recv.getLength() == blockSize && recv.getData()[0] == (byte) 0xFE && recv.getData()[1] == 10 && recv.getData()[4] == 0) {
                        pingTimes = PING_TIMES;
                        counter = 0;
                        InetAddress addr = recv.getAddress();
                        if (!respondeTo.contains(addr))
                            respondeTo.add(addr);
                    }

                } catch (SocketTimeoutException e) {

                    // The sender list is cleared only on a timeout after the countdown ends, so
                    // every listed sender keeps getting replies while any of them keeps asking.
                    if (pingTimes == 0)
                        respondeTo.clear();
                }
            }
            System.out.print("Thread exits\n");
            // Reached only when the loop ends without an exception; the finally block closes the
            // socket in either case.
            __Socket.leaveGroup(__Group);

        } catch (IOException ex) {
            TalvodorLogger.Write(ex);
        } finally {
            if (__Socket != null)
                __Socket.close();
        }
    }

    /**
     * Blocks until run returns, normally within about one receive timeout; if the thread was never
     * started, join returns at once.
     */
    public void Stop() {
        try {
            this.interrupt();
            __Running = false;
            this.join();
        } catch (InterruptedException ex) {
            TalvodorLogger.Write(ex);
        }
    }
}
