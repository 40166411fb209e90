package BridaNo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Listens on the stop port (on this machine only); when a client connects, stops
 * the web server and ends the process.
 */
public class RSPWebStopThread extends Thread
{
   private int stopPort;

   RSPWebStopThread(int stopPort)
   {
      this.stopPort = stopPort;
      setDaemon(true);
      start();
   }

   public void run()
   {
      ServerSocket socket;
      try
      {
         // Binds to the loopback address with a backlog of 1, so only local clients can connect.
         // If binding fails, the server keeps running with no stop port.
         socket = new ServerSocket(stopPort, 1, InetAddress.getByName("127.0.0.1"));
      }
      catch (IOException e)
      {
         System.err.println("Unable to listen on stop port " + stopPort + ": " + e.getMessage());
         return;
      }

      try
      {
         socket.accept().close();
         socket.close();
         if (RSPWeb.server != null)
            RSPWeb.server.stop();
      }
      catch (Exception e)
      {
         System.err.println(e.toString());
      }
      // Reached even when stopping the server threw.
      System.exit(0);
   }
}
