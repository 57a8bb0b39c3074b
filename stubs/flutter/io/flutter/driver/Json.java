// Part of the Flutter stand-in: turns the driver's JSON into the values the standard codec hands
// over (maps, lists, strings, numbers, booleans, null), and those values back into JSON text.
package io.flutter.driver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Json {
  private Json() {}

  public static Object decode(String text) throws JSONException {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    return toValue(new JSONTokener(text.trim()).nextValue());
  }

  private static Object toValue(Object json) throws JSONException {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toValue(object.get(key)));
      }
      return map;
    } else if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(toValue(array.get(i)));
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }

  public static String encode(Object value) {
    if (value == null) {
      return "null";
    }
    if (value instanceof String) {
      return JSONObject.quote((String) value);
    }
    Object wrapped = JSONObject.wrap(value);
    return wrapped == null ? JSONObject.quote(value.toString()) : wrapped.toString();
  }
}
