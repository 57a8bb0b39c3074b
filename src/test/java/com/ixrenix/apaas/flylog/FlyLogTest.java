/*
 * Checks FlyLog against its log folder under the app's files. Construction writes an init record,
 * and log calls and probes append one JSON record per line carrying the account and install
 * fields. A changed client version brings a new install id. It also round-trips FlyLogServer's
 * compression and posts JSON through HttpClient to a JDK HttpServer. Records are polled because
 * most are written by a background worker.
 */
package com.ixrenix.apaas.flylog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import com.ixrenix.apaas.flylog.probe.AccountProbe;
import com.ixrenix.apaas.flylog.probe.LogProbe;
import com.ixrenix.apaas.flylog.utils.httpclient.HttpClient;
import com.ixrenix.apaas.flylog.utils.httpclient.Result;
import com.ixrenix.apaas.flylogserver.FlyLogServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlyLogTest {

  /** The records under the log dir, once there are at least {@code count}. */
  private static List<JSONObject> records(File dir, int count) throws Exception {
    List<JSONObject> records = new ArrayList<>();
    // Rereads every file from scratch on each pass, every 20 ms for up to five seconds, so on
    // timeout it returns whatever it found; a missing folder counts as empty, and each line must
    // parse as one JSON object.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      records.clear();
      File[] files = dir.listFiles();
      for (File file : files == null ? new File[0] : files) {
        for (String line : Files.readAllLines(file.toPath())) {
          records.add(new JSONObject(line));
        }
      }
      if (records.size() >= count) {
        break;
      }
    }
    return records;
  }

  @Test
  public void writesInitProbeLogLinesAndProbesWithTheAccountFields() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    FlyLog log = new FlyLog(app, "http://127.0.0.1:1/", "logs", "device-1");
    AccountProbe account = new AccountProbe();
    account.set("username", "u42");
    log.setAccountProbe(account);
    log.d("tag", "debug line");
    // The null tag reads back as an empty string through optString below, giving ":info line".
    log.i(null, "info line");
    log.e("tag", "error line");
    log.sendProbe(() -> new LogProbe(null, "sync", "probe"));
    log.sendProbeAsync(() -> new LogProbe(null, "async", "probe"));

    // Six records: the init record, three log lines and two probes.
    List<JSONObject> records = records(new File(app.getFilesDir(), "logs"), 6);
    assertEquals(6, records.size());
    JSONObject init = records.get(0);
    assertEquals("init", init.getString("types"));
    assertEquals("device-1", init.getString("anonymousid"));
    assertEquals(app.getPackageName(), init.getString("appid"));
    // properties is a JSON string inside the record, so it is parsed a second time.
    assertTrue(new JSONObject(init.getString("properties")).getBoolean("firstinstall"));
    List<String> messages = new ArrayList<>();
    // Every record after init carries the probe's username and the same installid as init.
    for (JSONObject record : records.subList(1, 6)) {
      assertEquals("u42", record.getString("username"));
      assertEquals(init.getString("installid"), record.getString("installid"));
      JSONObject properties = new JSONObject(record.getString("properties"));
      messages.add(properties.optString("tag") + ":" + properties.getString("message"));
    }
    // sendProbe writes at once, the others go through the worker in their order
    assertTrue(messages.remove("sync:probe"));
    assertEquals(List.of("tag:debug line", ":info line", "tag:error line", "async:probe"), messages);
  }

  @Test
  public void newClientVersionMakesANewInstallId() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // commit writes synchronously, so the constructor below already sees the stored old version
    // and id.
    app.getSharedPreferences("flylog", Context.MODE_PRIVATE).edit()
        .putString("clientVer", "old").putString("installId", "old-id").commit();
    new FlyLog(app, "http://127.0.0.1:1/", "reinstall");
    JSONObject init = records(new File(app.getFilesDir(), "reinstall"), 1).get(0);
    assertNotEquals("old-id", init.getString("installid"));
    // The new id is also what is now stored under installId.
    assertEquals(init.getString("installid"), app.getSharedPreferences("flylog", Context.MODE_PRIVATE).getString("installId", ""));
  }

  @Test
  public void compressThenDecompressGivesTheInput() {
    FlyLogServer server = new FlyLogServer();
    // 500 copies of one phrase are highly repetitive, so compression must shrink them and still
    // restore every byte.
    byte[] input = String.join(",", Collections.nCopies(500, "flylog record")).getBytes(StandardCharsets.UTF_8);
    byte[] packed = server.compress(input);
    assertTrue(packed.length < input.length);
    assertArrayEquals(input, server.decompress(packed));
  }

  @Test
  public void httpClientPostsJsonAndReadsTheAnswer() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler answers data as n doubled, with status 500 for /fail and 200 otherwise; a body
    // that is not JSON gets 400 and, as -1 means, no body.
    server.createContext("/", exchange -> {
      try {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] answer = new JSONObject().put("result", true).put("data", body.getInt("n") * 2).toString().getBytes();
        exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
        exchange.getResponseBody().write(answer);
      } catch (Exception e) {
        exchange.sendResponseHeaders(400, -1);
      }
      exchange.close();
    });
    server.start();
    try {
      HttpClient.start("http://127.0.0.1:" + server.getAddress().getPort());
      Result result = HttpClient.post("/probe", Collections.singletonMap("n", 21));
      assertTrue(result.result());
      // 21 doubled by the handler gives 42.
      assertEquals(42, result.data());
      try {
        HttpClient.post("/fail", Collections.singletonMap("n", 1));
        fail();
      } catch (Exception e) {
        // A 500 answer surfaces as an exception whose message ends with the status code.
        assertTrue(e.getMessage().endsWith("500"));
      }
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }
}
