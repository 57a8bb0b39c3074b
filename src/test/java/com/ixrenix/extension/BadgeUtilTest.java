/*
 * Checks that on a VIVO-branded device the SDK's badge calls and BadgeUtil's auto-count go out as
 * launcher broadcasts carrying the count and the start activity's class name. The test flips
 * static switches on BadgeUtil and PushConfig2, so the @After method puts them back before the
 * next test sees them.
 */
package com.ixrenix.extension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.v4.PushConfig2;
import com.melrefen.app.MainActivity;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgeUtilTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Saved so disable() can restore the brand this test overwrites.
   */
  private final String brand = PushConfig2.badgeClass;

  /**
   * Keeps only the launcher badge broadcasts, in send order, so each count the code sent can be
   * read back.
   */
  private List<Intent> badges() {
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM".equals(i.getAction()))
        .collect(Collectors.toList());
  }

  private Notification autoCount() {
    // Each call posts nothing; it only builds a notification whose number is the auto-count after
    // this call.
    return BadgeUtil.setAutoCountBadge(app, new Notification.Builder(app, "push").setContentTitle("t"));
  }

  @After
  public void disable() {
    // Both switches are static and outlive the test, so they are cleared here.
    BadgeUtil.badgeEnable = false;
    BadgeUtil.autoCountEnable = false;
    PushConfig2.badgeClass = brand;
  }

  @Test
  public void vivoBadgeFollowsTheSdkCallsAndCountsNotifications() {
    PushConfig2.badgeClass = "VIVO"; // the brand init takes from a vivo device
    IPushClient.setBadge(app, 4); // badges are off until enabled
    IPushClient.setBadgeEnable(app, true);
    IPushClient.setBadge(app, 4);
    IPushClient.setBadge(app, -2);
    BadgeUtil.autoCountEnable = true;
    autoCount();
    Notification second = autoCount();
    BadgeUtil.clearBadge(app);
    Notification afterClear = autoCount();

    // Traced: setBadge(4) before enabling sends nothing; then 4, -2 is sent as 0, two auto-counts
    // give 1 and 2, clearBadge sends 0, and the next auto-count restarts at 1.
    assertEquals(Arrays.asList(4, 0, 1, 2, 0, 1),
        badges().stream().map(i -> i.getIntExtra("notificationNum", -1)).collect(Collectors.toList()));
    assertEquals(MainActivity.class.getName(), badges().get(0).getStringExtra("className"));
    assertEquals(2, second.number);
    assertEquals(1, afterClear.number);
  }
}
