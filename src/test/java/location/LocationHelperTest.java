/*
 * Tests LocationHelper.getGeoAddress using Robolectric's location manager and a Geocoder shadow
 * that knows only the places a test adds. Each answer is captured in a CompletableFuture through a
 * MethodChannel.Result adapter. The helper answers on the main looper, so runUntil keeps idling
 * that looper. The tests check that the newest fresh fix is used, that a fix older than two hours
 * waits for a live update, that no fix in time gives an empty map, and that location off or an
 * unknown address also gives an empty map.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationHelperTest.ShadowPlaces.class)
public class LocationHelperTest {
  /** A geocoder over the places the test names: the address at a point, or none. */
  @Implements(Geocoder.class)
  public static class ShadowPlaces {
    /**
     * Static because the shadow is created by Robolectric; setUp clears it because it outlives
     * each test.
     */
    static final Map<String, Address> places = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
      // Keys are the coordinates joined by a comma, so 31.23 and 121.47 become "31.23,121.47"; a
      // fix must carry exactly the registered numbers.
      Address a = places.get(lat + "," + lng);
      // No known place gives an empty list, which the helper answers with an empty map.
      return a == null ? Collections.emptyList() : Collections.singletonList(a);
    }
  }

  private Context context;
  private ShadowLocationManager locations;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    locations.setLocationEnabled(true);
    // Both providers start enabled; a test turns one off to force a single provider.
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    ShadowPlaces.places.clear();
  }

  /**
   * Every field comes from the locality, so two places never compare equal. Shanghai, with 8
   * letters, gets postal code 20008 and phone 021-8.
   */
  private static Address place(double lat, double lng, String locality) {
    Address a = new Address(Locale.CHINA);
    a.setLatitude(lat);
    a.setLongitude(lng);
    a.setCountryCode("CN");
    a.setCountryName("China");
    a.setLocality(locality);
    a.setSubLocality(locality + " district");
    a.setPremises(locality + " tower");
    a.setPostalCode("2000" + locality.length());
    a.setPhone("021-" + locality.length());
    a.setUrl("https://" + locality.toLowerCase(Locale.ROOT) + ".example");
    ShadowPlaces.places.put(lat + "," + lng, a);
    return a;
  }

  private static Location fix(String provider, double lat, double lng, long time) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setTime(time);
    // Stamped with the current elapsed-realtime clock, so advancing the looper clock ages the fix.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  private CompletableFuture<Object> ask() {
    CompletableFuture<Object> answer = new CompletableFuture<>();
    new LocationHelper(context).getGeoAddress(new MethodChannel.Result() {
      @Override public void success(Object result) { answer.complete(result); }
      // An error and notImplemented also complete the future, so a wrong path shows up as a value
      // in the assertion instead of a timeout.
      @Override public void error(String code, String message, Object details) { answer.complete(code); }
      @Override public void notImplemented() { answer.complete("notImplemented"); }
    });
    return answer;
  }

  /** Runs the main looper until the answer comes or the condition holds (at most 5 s). */
  private static void runUntil(CompletableFuture<Object> answer, BooleanSupplier also) throws Exception {
    // Stops after 500 × 10 ms (5 s), when the answer arrives, or when the extra condition holds,
    // such as the helper having registered for updates.
    for (int i = 0; i < 500 && !answer.isDone() && !also.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  private static Object await(CompletableFuture<Object> answer) throws Exception {
    runUntil(answer, () -> false);
    // Null if no answer came within the time limit.
    return answer.getNow(null);
  }

  /**
   * The map the helper is expected to answer with, using the helper's key names.
   */
  private static Map<String, Object> asMap(Address a) {
    Map<String, Object> m = new HashMap<>();
    m.put("latitude", a.getLatitude());
    m.put("longitude", a.getLongitude());
    m.put("countryCode", a.getCountryCode());
    m.put("countryName", a.getCountryName());
    m.put("locality", a.getLocality());
    m.put("subLocality", a.getSubLocality());
    m.put("premises", a.getPremises());
    m.put("postalCode", a.getPostalCode());
    m.put("phoneNumber", a.getPhone());
    m.put("addressUrl", a.getUrl());
    return m;
  }

  @Test
  public void answersTheAddressOfTheNewestRecentFix() throws Exception {
    place(31.23, 121.47, "Shanghai");
    Address gps = place(39.9, 116.4, "Beijing");
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.23, 121.47, 1000));
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 39.9, 116.4, 2000));

    // Both fixes are fresh, and the GPS fix has the later time (2000 over 1000), so the answer is
    // Beijing.
    assertEquals(asMap(gps), await(ask()));
  }

  @Test
  public void aFixOlderThanTwoHoursIsAnsweredFromTheNextFix() throws Exception {
    place(31.23, 121.47, "Shanghai");
    Address next = place(30.27, 120.15, "Hangzhou");
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.23, 121.47, 1000));
    // Advancing the clock by 2 h 1 min makes the network fix older than the two-hour limit, so it
    // is not used.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));

    CompletableFuture<Object> answer = ask();
    // The helper asks for a live update instead of answering; the loop waits until it has
    // registered for one.
    runUntil(answer, () -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    assertFalse("no answer before a new fix", answer.isDone());
    locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 30.27, 120.15, 9000));

    assertEquals(asMap(next), await(answer));
    // After answering, the helper must have removed its update listener.
    assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
  }

  @Test
  public void answersAnEmptyMapWhenTheOnlyProviderGivesNoFixInTime() throws Exception {
    // Only GPS is left, and it never gets a fix.
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    CompletableFuture<Object> answer = ask();
    runUntil(answer, () -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    assertFalse("no answer before a new fix", answer.isDone());

    // The answer comes only after the helper's timeout; 5 s is added as slack.
    assertEquals(Collections.emptyMap(), answer.get(LocationHelper.Companion.getLocationTimeoutMillis() + 5000, TimeUnit.MILLISECONDS));
    // Runs the work still queued on the main looper, so the listener removal has happened before
    // the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
  }

  @Test
  public void answersAnEmptyMapWhenLocationIsOffOrNoAddressIsFound() throws Exception {
    place(31.23, 121.47, "Shanghai");
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.23, 121.47, 1000));
    // With location off, even a known place is not answered.
    locations.setLocationEnabled(false);
    assertEquals(Collections.emptyMap(), await(ask()));

    locations.setLocationEnabled(true);
    // The point 10.0,10.0 has no registered place, so the geocoder finds nothing.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10.0, 10.0, 3000));
    assertEquals(Collections.emptyMap(), await(ask()));
  }
}
