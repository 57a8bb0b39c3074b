// Stand-in for the push service's back end behind the MQTT bridge (the broker is Debian's mosquitto).
// On the Paho MQTT 5 client it answers every request the SDK (PushClient2) sends, in PushClient2's wire
// format (README "Push server"): it makes reg ids, keeps device data, aliases, topic subscriptions,
// muted message types, clicks, arrivals and command acks, and the history of what it sent; it sends a
// message to a reg id, an alias or everyone, and a command to a reg id, on command.
package pushserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

public class PushServer implements MqttCallback, AutoCloseable {
  public static final int SUCCESS = 1000;
  public static final int ERROR = 1001;

  /** What the server keeps of one registered device. */
  public static class Device {
    public final String regId;
    public final String deviceId;
    /** The last submits of the self channel and of a vendor channel (request 2). */
    public JsonObject info;
    public JsonObject manuInfo;
    public final Set<String> topics = new LinkedHashSet<>();
    public final Set<String> muted = new LinkedHashSet<>();

    Device(String regId, String deviceId) {
      this.regId = regId;
      this.deviceId = deviceId;
    }
  }

  private final Gson gson = new Gson();
  private final MqttClient client;
  private final String appId;
  private final String appKey;
  public final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<>());
  public final Map<String, Set<String>> aliases = Collections.synchronizedMap(new HashMap<>());
  /** Every message sent: msgId, the reg ids it went to, the alias (if any) and the message. */
  public final List<Map<String, Object>> history = Collections.synchronizedList(new ArrayList<>());
  public final List<String> clicks = Collections.synchronizedList(new ArrayList<>());
  public final List<String> arrivals = Collections.synchronizedList(new ArrayList<>());
  public final List<String> acks = Collections.synchronizedList(new ArrayList<>());

  public PushServer(String brokerUrl, String appId, String appKey) throws MqttException {
    this.appId = appId;
    this.appKey = appKey;
    client = new MqttClient(brokerUrl, "ipush-server-" + UUID.randomUUID(), new MemoryPersistence());
    client.setCallback(this);
    client.connect(new MqttConnectionOptions());
    client.subscribe(new String[] {"ipush/mo/request/" + appId, "ipush/mo/stateReport/" + appId}, new int[] {1, 1});
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    JsonObject body = JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject();
    if (topic.startsWith("ipush/mo/stateReport/")) {
      arrivals.add(body.get("msgId").getAsString());
      return;
    }
    String type = body.get("type").getAsString();
    JsonObject data = JsonParser.parseString(body.get("data").getAsString()).getAsJsonObject();
    Map<String, Object> reply = new HashMap<>();
    reply.put("type", type);
    reply.put("token", body.get("token").getAsString());
    try {
      reply.put("data", answer(type, data));
      reply.put("status", SUCCESS);
    } catch (IllegalArgumentException e) {
      reply.put("status", ERROR);
      reply.put("msg", e.getMessage());
    }
    MqttMessage answer = new MqttMessage(gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    answer.setQos(1);
    // Answering from the callback thread would wait on this client's own delivery; publish off it.
    String replyTopic = message.getProperties().getResponseTopic();
    new Thread(() -> publish(replyTopic, answer)).start();
  }

  private void publish(String topic, MqttMessage message) {
    try {
      client.publish(topic, message);
    } catch (MqttException e) {
      e.printStackTrace();
    }
  }

  private static String text(JsonObject data, String key) {
    return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : "";
  }

  /** The answer's data (JSON text) to a request, or IllegalArgumentException with the error message. */
  private String answer(String type, JsonObject data) {
    if (!appId.equals(text(data, "appId")) || !appKey.equals(text(data, "appKey"))) {
      throw new IllegalArgumentException("unknown app or wrong key");
    }
    if (type.equals("1")) {
      String deviceId = text(data, "deviceId");
      synchronized (devices) {
        for (Device device : devices.values()) {
          if (device.deviceId.equals(deviceId)) {
            return gson.toJson(device.regId);
          }
        }
        Device device = new Device(UUID.randomUUID().toString().replace("-", "").substring(0, 20), deviceId);
        devices.put(device.regId, device);
        return gson.toJson(device.regId);
      }
    }
    Device device = devices.get(text(data, "xwRegId"));
    if (device == null) {
      throw new IllegalArgumentException("unknown reg id");
    }
    String alias = text(data, "alias");
    switch (type) {
      case "2":
        if (text(data, "manuRegId").isEmpty()) {
          device.info = data;
        } else {
          device.manuInfo = data;
        }
        return "";
      case "3":
        if (data.get("operationType").getAsInt() == 1) {
          device.topics.add(text(data, "msgType"));
        } else {
          device.topics.remove(text(data, "msgType"));
        }
        return gson.toJson(device.topics);
      case "4":
        acks.add(text(data, "msgId"));
        return "";
      case "5":
        clicks.add(text(data, "msgId"));
        return "";
      case "6":
        if (alias.isEmpty()) {
          throw new IllegalArgumentException("empty alias");
        }
        aliases.computeIfAbsent(alias, a -> Collections.synchronizedSet(new LinkedHashSet<>())).add(device.regId);
        return "";
      case "7":
        if (!aliases.getOrDefault(alias, Collections.emptySet()).remove(device.regId)) {
          throw new IllegalArgumentException("alias not bound: " + alias);
        }
        return "";
      case "8":
        if (data.get("mute").getAsBoolean()) {
          device.muted.add(text(data, "msgType"));
        } else {
          device.muted.remove(text(data, "msgType"));
        }
        return gson.toJson(device.muted);
      case "9":
        Map<String, Integer> box = new LinkedHashMap<>();
        for (Map<String, Object> sent : sentTo(device.regId, "", "")) {
          box.merge(String.valueOf(((Map<?, ?>) sent.get("message")).get("msgBoxCatCode")), 1, Integer::sum);
        }
        return gson.toJson(box);
      case "10":
        List<Object> messages = new ArrayList<>();
        for (Map<String, Object> sent : sentTo(device.regId, text(data, "msgBoxCatCode"), text(data, "customCode"))) {
          messages.add(sent.get("message"));
        }
        return gson.toJson(messages);
      default:
        throw new IllegalArgumentException("unknown request type " + type);
    }
  }

  /** What went to regId, of the box category and alias when these are given. */
  private List<Map<String, Object>> sentTo(String regId, String msgBoxCatCode, String alias) {
    List<Map<String, Object>> found = new ArrayList<>();
    synchronized (history) {
      for (Map<String, Object> sent : history) {
        Object category = ((Map<?, ?>) sent.get("message")).get("msgBoxCatCode");
        if (((List<?>) sent.get("regIds")).contains(regId)
            && (msgBoxCatCode.isEmpty() || msgBoxCatCode.equals(category))
            && (alias.isEmpty() || alias.equals(sent.get("alias")))) {
          found.add(sent);
        }
      }
    }
    return found;
  }

  /** Sends message (an IPushCustomMsg as JSON; a msgId is added when it has none) to regIds. */
  private String send(List<String> regIds, String alias, String message, boolean broadcast) throws MqttException {
    @SuppressWarnings("unchecked")
    Map<String, Object> msg = gson.fromJson(message, Map.class);
    msg.putIfAbsent("msgId", UUID.randomUUID().toString().replace("-", ""));
    List<String> to = new ArrayList<>();
    for (String regId : regIds) {
      Device device = devices.get(regId);
      if (device != null && !device.muted.contains(String.valueOf(msg.get("msgType")))) {
        to.add(regId);
      }
    }
    Map<String, Object> sent = new HashMap<>();
    sent.put("msgId", msg.get("msgId"));
    sent.put("regIds", to);
    sent.put("alias", alias);
    sent.put("message", msg);
    history.add(sent);
    byte[] payload = gson.toJson(msg).getBytes(StandardCharsets.UTF_8);
    if (broadcast) {
      client.publish("ipush/mt/broadcast/" + appId, payload, 1, false);
    } else {
      for (String regId : to) {
        client.publish("ipush/mt/msg/" + appId + "/" + regId, payload, 1, false);
      }
    }
    return (String) msg.get("msgId");
  }

  public String sendToRegId(String regId, String message) throws MqttException {
    return send(Collections.singletonList(regId), null, message, false);
  }

  public String sendToAlias(String alias, String message) throws MqttException {
    return send(new ArrayList<>(aliases.getOrDefault(alias, Collections.emptySet())), alias, message, false);
  }

  public String sendToAll(String message) throws MqttException {
    return send(new ArrayList<>(devices.keySet()), null, message, true);
  }

  /** Sends a command (code, content) to regId's operation topic; returns its msgId. */
  public String sendCommand(String regId, String code, String content) throws MqttException {
    Map<String, Object> command = new HashMap<>();
    command.put("msgId", UUID.randomUUID().toString().replace("-", ""));
    command.put("code", code);
    command.put("content", content);
    client.publish("ipush/mt/operation/" + appId + "/" + regId, gson.toJson(command).getBytes(StandardCharsets.UTF_8), 1, false);
    return (String) command.get("msgId");
  }

  @Override
  public void close() throws MqttException {
    client.disconnect();
    client.close();
  }

  @Override
  public void disconnected(MqttDisconnectResponse response) {
  }

  @Override
  public void mqttErrorOccurred(MqttException exception) {
  }

  @Override
  public void deliveryComplete(IMqttToken token) {
  }

  @Override
  public void connectComplete(boolean reconnect, String serverURI) {
  }

  @Override
  public void authPacketArrived(int reasonCode, MqttProperties properties) {
  }

  /**
   * Runs the server on its own: PushServer <brokerUrl> <appId> <appKey>, then one command a line on
   * stdin: "regid <regId> <json>", "alias <alias> <json>", "all <json>", "command <regId> <code> <content>".
   */
  public static void main(String[] args) throws Exception {
    try (PushServer server = new PushServer(args[0], args[1], args[2])) {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
          case "regid":
            System.out.println("sent " + server.sendToRegId(words[1], words[2]));
            break;
          case "alias":
            System.out.println("sent " + server.sendToAlias(words[1], words[2]));
            break;
          case "all":
            System.out.println("sent " + server.sendToAll(line.trim().substring(3).trim()));
            break;
          case "command":
            String[] rest = words[2].split("\\s+", 2);
            System.out.println("sent " + server.sendCommand(words[1], rest[0], rest.length > 1 ? rest[1] : ""));
            break;
          default:
            System.out.println("unknown command " + words[0]);
        }
      }
    }
  }
}
