/*
 * Runs a one-thread NTP responder on a free loopback port for the whole class and points
 * deleo.ntp.host at it. The test then checks that the application's start stores the responder's
 * fixed time. awaitSync and storedTime are shared with the other tests, which use them to wait for
 * and read the sync's result.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start's time sync against a small NTP responder on 127.0.0.1 that gives a fixed time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

  static final long SERVER_TIME = 1_600_000_000_000L;
  private static DatagramSocket server;
  private static String hostSetting;

  @BeforeClass
  public static void startResponder() throws Exception {
    // Port 0 lets the system pick a free port, so no fixed port has to be free.
    server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    // setProperty returns the earlier value, which is kept so that stopResponder can put it back.
    hostSetting = System.setProperty("deleo.ntp.host", "127.0.0.1:" + server.getLocalPort());
    Thread responder = new Thread(() -> {
      try {
        while (true) {
          DatagramPacket request = new DatagramPacket(new byte[48], 48);
          server.receive(request);
          NtpV3Packet reply = new NtpV3Impl();
          reply.setMode(NtpV3Packet.MODE_SERVER);
          reply.setVersion(NtpV3Packet.VERSION_3);
          reply.setStratum(1);
          NtpV3Packet received = new NtpV3Impl();
          received.setDatagramPacket(request);
          // Echoes the request's transmit time as the originate time, as an NTP server reply does,
          // so the client can pair the reply with its request.
          reply.setOriginateTimeStamp(received.getTransmitTimeStamp());
          reply.setTransmitTime(TimeStamp.getNtpTime(SERVER_TIME));
          DatagramPacket answer = reply.getDatagramPacket();
          // The reply goes back to whatever address and port the request came from.
          answer.setSocketAddress(request.getSocketAddress());
          server.send(answer);
        }
      } catch (Exception closed) {
        // The class is done.
      }
    });
    // A daemon thread cannot keep the JVM alive; the loop itself ends when closing the socket
    // makes receive throw.
    responder.setDaemon(true);
    responder.start();
  }

  @AfterClass
  public static void stopResponder() {
    server.close();
    System.setProperty("deleo.ntp.host", hostSetting);
  }

  /** Waits until the sync task, queued on AsyncTask's serial executor, has run. */
  static void awaitSync() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // The serial executor runs its tasks one at a time in order, so this countdown runs only after
    // any sync task queued before it.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    // The wait ends after ten seconds even if the latch never reaches zero, and its outcome is not
    // checked.
    done.await(10, TimeUnit.SECONDS);
  }

  static long storedTime() {
    // Reads the same truetime preferences file and ntp_time key that the sync writes.
    return RuntimeEnvironment.getApplication()
      .getSharedPreferences("truetime", Context.MODE_PRIVATE).getLong("ntp_time", -1);
  }

  @Test
  public void startStoresTheServersTime() throws Exception {
    assertSame(RuntimeEnvironment.getApplication(), DeleoApplication.getInstance());
    awaitSync();
    assertEquals(SERVER_TIME, storedTime());
  }
}
