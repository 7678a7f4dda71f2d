package com.evlevan.ahmed;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils
{
  private NetworkUtils()
  {
  }

  /**
   * @return Whether a network interface other than the loopback one is up.
   */
  public static boolean isConnected()
  {
    try
    {
      // An error while listing interfaces is treated as no connection.
      for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
      {
        // Loopback is always up, so only another interface that is up counts.
        if (networkInterface.isUp() && !networkInterface.isLoopback())
          return true;
      }
    }
    catch (SocketException e)
    {
      e.printStackTrace();
    }
    return false;
  }
}
