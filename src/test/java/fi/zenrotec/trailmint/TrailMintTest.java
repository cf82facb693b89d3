/*
 * Robolectric tests for the TrailLocation plugin and TrailLocationService. Plugin methods are
 * called by posting the page's bridge message, and each reply is read back from the last
 * JavaScript the WebView evaluated. Service starts are checked through the intents the app queued,
 * while the service itself is driven directly against a shadow GPS provider. The walk_track.json
 * file in the app's files directory is seeded with a session and read back to check what was
 * stored. Each test begins with a freshly launched MainActivity, and `calls` numbers the callback
 * ids across one test.
 */
package fi.zenrotec.trailmint;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TrailMintTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The stored track that the service and plugin share; tests write it to seed a state and read it
   * to check one.
   */
  private final File track = new File(app.getFilesDir(), "walk_track.json");
  /**
   * Shadow of the system LocationManager, used to switch the GPS provider on or off and to see
   * which listeners it holds.
   */
  private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
  private MainActivity activity;
  private Bridge bridge;
  /**
   * Counter behind callbackId, so each message in a test gets a distinct id starting at 1.
   */
  private int calls;

  @Before public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
  }

  /** Sends the page's message for a TrailLocation method through the bridge and returns the reply. */
  private JSONObject call(String method) throws Exception {
    // The page reaches native code through the JavaScript interface registered as androidBridge,
    // so posting here follows the same path a button press takes.
    MessageHandler page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    page.postMessage("{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"TrailLocation\",\"methodName\":\"" + method + "\",\"options\":{}}");
    return reply();
  }

  private JSONObject reply() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // The latch only opens once this task has run on the bridge's executor, which gives work
    // queued before it a chance to finish first.
    bridge.execute(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // Replies are evaluated on the main looper, so it must be idled before the last evaluated
    // JavaScript can be read.
    shadowOf(Looper.getMainLooper()).idle();
    String reply = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    // Strips the wrapper, so "window.Capacitor.fromNative({...})" becomes "{...}". Null means
    // nothing was evaluated, which tests read as a call still pending.
    return reply == null ? null : new JSONObject(reply.substring("window.Capacitor.fromNative(".length(), reply.length() - 1));
  }

  private String error(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").getString("message");
  }

  private Intent started(String action) {
    // Each read takes the next queued start intent, so repeated checks see intents in the order
    // they were started.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(TrailLocationService.class.getName(), intent.getComponent().getClassName());
    assertEquals(action, intent.getAction());
    return intent;
  }

  private TrailLocationService start(boolean gpsOn) {
    gps.setProviderEnabled(GPS_PROVIDER, gpsOn);
    Intent intent = new Intent(app, TrailLocationService.class).setAction(TrailLocationService.ACTION_START);
    // Delivers the start intent with flags 0 and startId 1, the way the system would after
    // creation.
    return Robolectric.buildService(TrailLocationService.class, intent).create().startCommand(0, 1).get();
  }

  private TrailLocationService recording() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    return start(true);
  }

  private JSONObject stored() throws Exception {
    return new JSONObject(new String(Files.readAllBytes(track.toPath()), "UTF-8"));
  }

  /**
   * The seeded session always has sessionId "s1" and no startedAt; `points` is spliced in as raw
   * JSON.
   */
  private void store(boolean tracking, String points) throws Exception {
    Files.write(track.toPath(), ("{\"tracking\":" + tracking + ",\"sessionId\":\"s1\",\"points\":" + points + "}").getBytes("UTF-8"));
  }

  private Location fix(long time, float accuracy) {
    Location location = new Location(GPS_PROVIDER);
    location.setTime(time);
    // An accuracy of 0 leaves the accuracy unset, which produces a fix without any accuracy.
    if (accuracy > 0) location.setAccuracy(accuracy);
    return location;
  }

  @Test public void launchHoldsTrailLocationAndLoadsThePageWithItsButtons() throws Exception {
    assertNotNull(bridge.getPlugin("TrailLocation"));
    assertEquals("TrailMint", activity.getString(R.string.app_name));
    assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    String page = new Scanner(activity.getAssets().open("public/index.html"), "UTF-8").useDelimiter("\\A").next();
    // Each string is the end of a button's handler naming the plugin method, followed by the start
    // of its label.
    for (String button : new String[] {"'start')\">Start", "'stop')\">Stop", "'getTrack')\">Show track", "'clear')\">Clear"}) {
      assertTrue(button, page.contains(button));
    }
  }

  @Test public void startWithPermissionStartsTheService() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    assertTrue(call("start").getBoolean("success"));
    started(TrailLocationService.ACTION_START);
  }

  @Test public void startWithoutPermissionPromptsAndGoesOnWithTheAnswer() throws Exception {
    // Runs a denied prompt first and then a granted one, relaunching the activity each time so the
    // bridge and prompt are new.
    for (boolean grant : new boolean[] {false, true}) {
      launch();
      // Without the permission there is no reply yet, because the call waits on the prompt.
      assertNull(call("start"));
      ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
      assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, prompt.requestedPermissions);
      assertNull(shadowOf(app).peekNextStartedService());
      if (grant) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
      // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
      activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {grant ? 0 : -1});
      // Answering the prompt resumes the saved call, so its reply only appears now.
      JSONObject answer = reply();
      if (grant) {
        assertTrue(answer.getBoolean("success"));
        started(TrailLocationService.ACTION_START);
      } else {
        assertEquals("Location permission denied", error(answer));
      }
    }
  }

  @Test public void recordingStartsASessionInTheForegroundAndKeepsFixes() throws Exception {
    TrailLocationService service = recording();
    JSONObject session = stored();
    assertTrue(session.getBoolean("tracking"));
    assertFalse(session.getString("sessionId").isEmpty());
    assertTrue(session.getLong("startedAt") > 0);
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertTrue(gps.getLocationUpdateListeners(GPS_PROVIDER).contains(service));
    long now = System.currentTimeMillis();
    service.onLocationChanged(fix(now, 12f));
    assertEquals(now, stored().getJSONArray("points").getJSONObject(0).getLong("timestamp"));
  }

  @Test public void onLocationChangedDropsTheFixesItsRulesRefuse() throws Exception {
    TrailLocationService service = recording();
    long now = System.currentTimeMillis();
    service.onLocationChanged(fix(now, 10f));
    Location mock = fix(now + 2, 10f);
    mock.setMock(true);
    // Each of these is refused: no accuracy, accuracy 80.5, a mock fix, a time no newer than the
    // kept fix, and a time 61 000 ms past the clock.
    for (Location dropped : new Location[] {fix(now + 1, 0), fix(now + 1, 80.5f), mock, fix(now, 10f), fix(now + 61_000, 10f)}) {
      service.onLocationChanged(dropped);
    }
    assertEquals(1, stored().getJSONArray("points").length());
    // Accuracy 80 at a newer time is kept, so 80 itself is within the limit.
    service.onLocationChanged(fix(now + 1, 80f));
    assertEquals(2, stored().getJSONArray("points").length());
  }

  // startForegroundService requires startForeground before the service stops, or the app crashes.
  private void stoppedAfterEnteringTheForeground(TrailLocationService service) {
    assertNotNull(shadowOf(service).getLastForegroundNotification());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void noSessionStartsWithoutGpsOrPermissionOrOverAStoredTrack() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // With GPS off the service stops before any track file is written.
    stoppedAfterEnteringTheForeground(start(false));
    assertFalse(track.exists());
    // A stored track that is not tracking blocks a new session; the session id stays "s1".
    store(false, "[{\"timestamp\":1}]");
    stoppedAfterEnteringTheForeground(start(true));
    assertEquals("s1", stored().getString("sessionId"));
    track.delete();
    // Without the permission the service still writes a file, but it holds a stopped, empty
    // session.
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
    assertTrue(shadowOf(start(true)).isStoppedBySelf());
    assertFalse(stored().getBoolean("tracking"));
    assertEquals("", stored().getString("sessionId"));
  }

  @Test public void stopEndsTheSessionAndRemovesTheNotification() throws Exception {
    TrailLocationService service = recording();
    // The plugin only queues ACTION_STOP, so the test passes that intent to the running service
    // itself, with startId 2.
    assertTrue(call("stop").getBoolean("success"));
    service.onStartCommand(started(TrailLocationService.ACTION_STOP), 0, 2);
    assertFalse(stored().getBoolean("tracking"));
    assertEquals("", stored().getString("sessionId"));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(gps.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
  }

  @Test public void getTrackRepliesWithTheStoredTrackOrEmpty() throws Exception {
    // With no file the reply's data is an empty object.
    assertEquals(0, call("getTrack").getJSONObject("data").length());
    store(false, "[{\"timestamp\":7}]");
    assertEquals(7, call("getTrack").getJSONObject("data").getJSONArray("points").getJSONObject(0).getLong("timestamp"));
  }

  @Test public void clearIsRefusedWhileTrackingAndOtherwiseDeletesTheTrack() throws Exception {
    store(true, "[]");
    // The refusal leaves the file untouched.
    assertEquals("Stop tracking before clearing", error(call("clear")));
    assertTrue(track.exists());
    store(false, "[{\"timestamp\":1}]");
    assertTrue(call("clear").getBoolean("success"));
    assertFalse(track.exists());
  }

  @Test public void restartRestoresTheTrackAsStopped() throws Exception {
    store(true, "[{\"timestamp\":1},{\"timestamp\":2}]");
    // Creating the service without a start command is enough: the session is marked stopped and
    // its points are kept.
    Robolectric.buildService(TrailLocationService.class).create();
    assertFalse(stored().getBoolean("tracking"));
    assertEquals(2, stored().getJSONArray("points").length());
  }

  @Test public void notificationOpensMainActivity() {
    // Resolves the notification's PendingIntent back to the Intent it wraps, so the test can check
    // which activity it opens.
    Intent open = shadowOf(shadowOf(recording()).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }
}
