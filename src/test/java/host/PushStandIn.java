/*
 * Starts, at most once per JVM, a mosquitto broker on a free loopback port and a PushServer
 * connected to it. All tests and script runs then share them through get(). send() turns a
 * script's push command into a server send, addressed by reg id, by alias or to all.
 */
package host;

import com.ixrenix.ipush.core.v4.PushConfig2;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import pushserver.PushServer;

/**
 * The push service for runs and tests: Debian's mosquitto on a free port of 127.0.0.1 and the push
 * server stand-in (stubs/pushserver) on it, started once and stopped when the JVM ends. Sets the
 * system property push.bridge to the bridge address the app is configured with.
 */
public final class PushStandIn {
  /** The app's id and key, as its manifest meta-data names them. */
  public static final String APP_ID = "melrefen";
  public static final String APP_KEY = "melrefen-ipush-key";
  /**
   * Null until the first get(); synchronized get() guarantees only one broker is started.
   */
  private static PushStandIn instance;

  public final String bridge;
  public final PushServer server;

  private PushStandIn(String bridge, PushServer server) {
    this.bridge = bridge;
    this.server = server;
  }

  public static synchronized PushStandIn get() throws Exception {
    if (instance == null) {
      int port;
      // Port 0 lets the OS pick a free port. The socket is closed again before mosquitto binds, so
      // the port is reserved only briefly.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        port = socket.getLocalPort();
      }
      File conf = File.createTempFile("mosquitto", ".conf");
      conf.deleteOnExit();
      try (FileWriter out = new FileWriter(conf)) {
        out.write("listener " + port + " 127.0.0.1\nallow_anonymous true\n");
      }
      // The broker's output is discarded, and its startup is checked only by the probe below.
      Process broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // Stops the broker when the JVM ends, since nothing else stops it.
      Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
      // Probes up to 101 times, 50 ms apart (about 5 s), until the broker accepts a connection,
      // then rethrows the last connect error.
      for (int i = 0; ; i++) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
          break;
        } catch (Exception e) {
          if (i == 100) {
            throw e;
          }
          Thread.sleep(50);
        }
      }
      instance = new PushStandIn("127.0.0.1:" + port, new PushServer("tcp://127.0.0.1:" + port, APP_ID, APP_KEY));
      System.setProperty("push.bridge", instance.bridge);
    }
    return instance;
  }

  /** "regid <json>" (this device's reg id), "alias <name> <json>" or "all <json>". */
  public String send(String request) throws Exception {
    // The limit of three keeps the alias JSON whole as the third word. regid and all take
    // everything after their keyword, so their JSON may contain spaces.
    String[] words = request.split("\\s+", 3);
    switch (words[0]) {
      case "regid":
        // Always sends to the current device, using the xw reg id from the last registration.
        return server.sendToRegId(PushConfig2.xwRegId, request.substring(5).trim());
      case "alias":
        return server.sendToAlias(words[1], words[2]);
      case "all":
        return server.sendToAll(request.substring(3).trim());
      default:
        throw new IllegalArgumentException("push to what: " + words[0]);
    }
  }
}
