/*
 * Compares HnaResponse's envelopes as exact JSON text, so field order, the success flag, errorCode
 * defaults and the optional data field are all pinned; systime is checked on its own because it
 * follows the clock.
 */
package app.hna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Arrays;
import org.junit.Test;

public class HnaResponseTest {
  /** The envelope without its systime, which must be the clock's time when it was made. */
  private static String envelope(String json, long before) {
    JsonObject object = JsonParser.parseString(json).getAsJsonObject();
    // remove takes systime out of the object and returns it, so the text below no longer holds it.
    long systime = object.remove("systime").getAsLong();
    assertTrue(systime >= before && systime <= System.currentTimeMillis());
    // Gson keeps members in insertion order, so the remaining text also shows the order the
    // envelope was written in.
    return object.toString();
  }

  @Test
  public void envelopesKeepTheirFieldsAndDefaults() {
    long now = System.currentTimeMillis();
    assertEquals("{\"success\":true,\"errorCode\":\"0000\",\"data\":{\"a\":[1,2]}}",
        envelope(HnaResponse.successJson(java.util.Collections.singletonMap("a", Arrays.asList(1, 2))), now));
    // Without a given code the error envelope still carries errorCode, as an empty string.
    assertEquals("{\"success\":false,\"errorCode\":\"\",\"errorMessage\":\"bad\"}", envelope(HnaResponse.errorJson("bad"), now));
    assertEquals("{\"success\":false,\"errorCode\":\"E1\",\"errorMessage\":\"bad\"}",
        envelope(HnaResponse.errorJsonWithCode("E1", "bad"), now));
    assertEquals("{\"success\":false,\"errorCode\":\"\",\"errorMessage\":\"bad\",\"data\":7}",
        envelope(HnaResponse.errorJsonWithData("bad", 7), now));
    assertEquals("{\"success\":false,\"errorCode\":\"E2\",\"errorMessage\":\"bad\",\"data\":\"d\"}",
        envelope(HnaResponse.errorJsonWithCodeAndData("E2", "bad", "d"), now));
    assertEquals("{\"success\":false,\"errorCode\":\"CDV0001\",\"errorMessage\":\"bad\"}",
        envelope(HnaResponse.defaultErrorJson("bad"), now));
  }
}
