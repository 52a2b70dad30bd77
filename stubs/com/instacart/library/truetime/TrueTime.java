/*
 * Stand-in for the TrueTime Android library, which no reachable registry serves. It holds only
 * what DeleoApplication calls. initialize() asks the NTP host for the time through commons-net and
 * keeps the answer in the given SharedPreferences. The system property deleo.ntp.host
 * ("host" or "host:port") points it at another host than the one the code names.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.net.DefaultDatagramSocketFactory;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;

public class TrueTime {

  private SharedPreferences preferences;
  private String ntpHost;
  private boolean logging;
  private int timeoutMillis;

  /**
   * Returns a new object on every call, unlike TrueTime, whose build() gives one shared instance.
   */
  public static TrueTime build() {
    return new TrueTime();
  }

  public TrueTime withSharedPreferences(Context context) {
    preferences = context.getSharedPreferences("truetime", Context.MODE_PRIVATE);
    return this;
  }

  public TrueTime withNtpHost(String host) {
    ntpHost = host;
    return this;
  }

  public TrueTime withLoggingEnabled(boolean enabled) {
    logging = enabled;
    return this;
  }

  public TrueTime withConnectionTimeout(int millis) {
    timeoutMillis = millis;
    return this;
  }

  /**
   * Stores the server's time (ntp_time, in epoch milliseconds) and the device uptime it was
   * taken at (uptime, SystemClock.elapsedRealtime).
   *
   * @throws IOException when the host gives no answer within the timeout.
   */
  public void initialize() throws IOException {
    String[] target = System.getProperty("deleo.ntp.host", ntpHost).split(":");
    InetAddress address = InetAddress.getByName(target[0]);
    int port = target.length > 1 ? Integer.parseInt(target[1]) : 123;

    NTPUDPClient client = new NTPUDPClient();
    client.setDefaultTimeout(Duration.ofMillis(timeoutMillis));
    // A connected socket hears at once that nothing listens at the port.
    client.setDatagramSocketFactory(new DefaultDatagramSocketFactory() {
      @Override
      public DatagramSocket createDatagramSocket() throws SocketException {
        DatagramSocket socket = super.createDatagramSocket();
        socket.connect(address, port);
        return socket;
      }
    });
    try {
      client.open();
      TimeInfo info = client.getTime(address, port);
      long serverTime = info.getMessage().getTransmitTimeStamp().getTime();
      preferences.edit()
        .putLong("ntp_time", serverTime)
        .putLong("uptime", SystemClock.elapsedRealtime())
        .commit();
      if (logging) {
        Log.i("TrueTime", target[0] + " gave " + serverTime);
      }
    } finally {
      client.close();
    }
  }
}
