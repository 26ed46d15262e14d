/*
 * Covers app behaviour outside the page. The boot broadcast must start MainActivity. The default
 * uncaught-exception handler must schedule a restart alarm and kill the process. The page gets
 * system and debug info JSON from the bridge, and its orientation requests must reach the
 * activity. Robolectric's shadows of the application, AlarmManager and Process record what was
 * started, scheduled or killed, and the tests read them back.
 */
package media.topaz.player;

import static media.topaz.player.AppHost.android;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import media.topaz.core.core.WebAppInterface;
import stubhost.PageWebViewShadow;

/** Start on boot, restart after a crash, system info, debug info, screen orientation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class SystemTest {

    @Test
    public void bootStartsMainActivityInNewTask() {
        Application application = RuntimeEnvironment.getApplication();

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast receivers run on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed because the start comes from outside an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void uncaughtExceptionSchedulesRestartAndEndsProcess() {
        Application application = RuntimeEnvironment.getApplication();

        // No activity has started, so the default handler must already be installed by the
        // application itself.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm's PendingIntent wraps the restart intent, which the shadow exposes.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void systemInfoDescribesAppAndDevice() {
        MainActivity activity = AppHost.start().get();

        JsonObject info = JsonParser.parseString(android(activity).systemGetInfo()).getAsJsonObject();

        assertEquals("1.0 (07.05.18 19:48)", info.get("appVersion").getAsString());
        assertEquals("Android", info.get("os").getAsString());
        assertEquals(android.os.Build.VERSION.RELEASE, info.get("osVersion").getAsString());
        assertEquals(android.os.Build.MODEL, info.get("deviceModel").getAsString());
        // Both resolutions are "WIDTHxHEIGHT" strings of digits, the form DisplayStats builds.
        assertTrue(info.get("screenResolution").getAsString().matches("\\d+x\\d+"));
        assertTrue(info.get("screenPhysicalResolution").getAsString().matches("\\d+x\\d+"));
        assertTrue(info.getAsJsonObject("capabilities").get("codecs").isJsonArray());
        // Without qualifiers the test display is taller than wide, so DisplayStats reports
        // vertical.
        assertEquals("vertical", info.get("screenOrientation").getAsString());
        assertEquals(false, info.get("showDebugInformation").getAsBoolean());
    }

    @Test
    @Config(qualifiers = "land")
    public void wideDisplayIsHorizontal() {
        MainActivity activity = AppHost.start().get();

        JsonObject info = JsonParser.parseString(android(activity).systemGetInfo()).getAsJsonObject();

        assertEquals("horizontal", info.get("screenOrientation").getAsString());
    }

    @Test
    public void debugInfoGivesTelemetryThenDeviceLog() {
        MainActivity activity = AppHost.start().get();

        String debugInfo = android(activity).systemGetDebugInfo();

        // No video has played, so the telemetry part is the not-initialised message, followed by a
        // blank line and then the device log.
        assertTrue(debugInfo, debugInfo.startsWith("Telemetry collector is not initialized\n\n"));
        // The device-log part is expected to hold MainActivity's lifecycle entries.
        assertTrue(debugInfo, debugInfo.contains("MainActivity lifecycle: create"));
    }

    @Test
    public void orientationFollowsPage() {
        MainActivity activity = AppHost.start().get();
        WebAppInterface android = android(activity);

        // Each page orientation name maps to one requested-orientation constant.
        android.systemSetOrientation("vertical");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        android.systemSetOrientation("reverseVertical");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        android.systemSetOrientation("horizontal");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
