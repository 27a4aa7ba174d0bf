/*
 * Starts the server: a router built from DrivesMediator and GPIOCommandPacketRouter gets a
 * LargeDataSender thread before TCP handling starts, then a multicast thread is given args[0], so
 * one argument is required.
 */
package dalmetix;

import dalmetix.GPIO.GPIOCommandPacketRouter;

import talvodor.Communication.CommandPacketRouter;
import talvodor.Communication.MulticastServerThread;
import talvodor.Communication.Tcp.TcpPacketManager;

public class Server
{
    public static void main(String[] args) throws Exception
    {
        CommandPacketRouter router = new CommandPacketRouter(new DrivesMediator(), new GPIOCommandPacketRouter());
        LargeDataSender largeDataSender = new LargeDataSender(router);
        router.SetLargeDataSender(largeDataSender);
        largeDataSender.start();
        TcpPacketManager.Initialize(router);
        new MulticastServerThread(args[0]).start();
    }
}
