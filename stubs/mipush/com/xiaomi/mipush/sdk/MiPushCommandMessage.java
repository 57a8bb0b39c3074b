// Stands in for the Xiaomi push SDK's command result (com.xiaomi.mipush.sdk, not served): a command,
// its arguments (for "register" the reg id), a result code (0 is success) and a reason.
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiPushCommandMessage {
  private final String command;
  private final List<String> arguments;
  private final long resultCode;
  private final String reason;

  MiPushCommandMessage(String command, List<String> arguments, long resultCode, String reason) {
    this.command = command;
    this.arguments = arguments;
    this.resultCode = resultCode;
    this.reason = reason;
  }

  public String getCommand() {
    return command;
  }

  public List<String> getCommandArguments() {
    return arguments;
  }

  public long getResultCode() {
    return resultCode;
  }

  public String getReason() {
    return reason;
  }

  String toJson() {
    try {
      return new JSONObject().put("command", command).put("arguments", new JSONArray(arguments))
          .put("resultCode", resultCode).putOpt("reason", reason).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  static MiPushCommandMessage fromJson(String json) throws JSONException {
    JSONObject o = new JSONObject(json);
    List<String> arguments = new ArrayList<>();
    JSONArray array = o.optJSONArray("arguments");
    for (int i = 0; array != null && i < array.length(); i++) {
      arguments.add(array.getString(i));
    }
    return new MiPushCommandMessage(o.getString("command"), arguments, o.optLong("resultCode"),
        o.has("reason") ? o.getString("reason") : null);
  }
}
