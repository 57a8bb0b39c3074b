// Stands in for the Xiaomi push SDK's message (com.xiaomi.mipush.sdk, not served): what the Mi push
// service delivers, read from the JSON it sends: {messageId, title, content, extra: {..}, notified}.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only id, title, content, extra and notified; the real message also carries description,
 * topic, alias and notify fields.
 */
public class MiPushMessage implements Serializable {
  private String messageId;
  private String title;
  private String content;
  private boolean notified;
  private final HashMap<String, String> extra = new HashMap<>();

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public Map<String, String> getExtra() {
    return extra;
  }

  public boolean isNotified() {
    return notified;
  }

  @Override
  public String toString() {
    return "messageId={" + messageId + "},title={" + title + "},content={" + content + "},extra={" + extra + "}";
  }

  static MiPushMessage fromJson(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    MiPushMessage message = new MiPushMessage();
    message.messageId = o.optString("messageId", null);
    message.title = o.optString("title", null);
    message.content = o.optString("content", null);
    message.notified = o.optBoolean("notified");
    JSONObject extra = o.optJSONObject("extra");
    for (Iterator<String> keys = extra != null ? extra.keys() : null; keys != null && keys.hasNext(); ) {
      String key = keys.next();
      message.extra.put(key, extra.getString(key));
    }
    return message;
  }
}
