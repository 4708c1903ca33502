/*
 * Feeds accelerometer samples to the running service and checks what a slap sequence leads to. A
 * lone slap should bring an incomplete broadcast and toast. A double slap should clean non-system
 * apps, vibrate for 500 ms, show a freed-memory toast, update the saved total and send a complete
 * broadcast. The static helpers for samples, real-time waiting, broadcasts and logs are shared
 * with MainActivityTest. Available memory before and after a clean is set through the shadowed
 * ActivityManager.
 */
package br.com.syriren.slaptoclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Samples go to the listener of the service that the application started. Its 100 ms sample rule
 * and its Timer run in real time, so samples are sent 150 ms apart and a second slap comes 400 ms
 * after the first, in the middle of the 300..500 ms window.
 */
@RunWith(RobolectricTestRunner.class)
public class SlapToCleanServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void lonelySlapEndsIncompleteOnTheOpenScreen() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        firstSlap();
        // Waiting 800 ms lets the window for a second slap pass, so the slap is reported
        // incomplete and nothing vibrates.
        waitIdling(800);

        assertEquals(application.getString(R.string.slap_incompleto), ShadowToast.getTextOfLatestToast());
        assertEquals(0, vibrator().getMilliseconds());
    }

    @Test
    public void earlyWeakOrTooFrequentSlapsDoNotClean() throws Exception {
        firstSlap();
        waitIdling(150);
        sample(0);                 // before tick 3: ignored
        waitIdling(250);
        sample(0.1f);              // in the window, but too weak
        // Sleeping without idling keeps the next sample about 30 ms after this one, inside the 100
        // ms rule.
        Thread.sleep(30);
        sample(100);               // strong, but within 100 ms of the last sample
        waitIdling(600);

        assertEquals(0, vibrator().getMilliseconds());
        assertTrue(sent(SlapToCleanService.ACTION_SLAP_INCOMPLETE));
    }

    @Test
    public void doubleSlapCleansOtherAppsAndReportsFreedMemory() throws Exception {
        install("app.user", 0);
        // One user package and one flagged as a system package; only the user package is expected
        // to be cleaned.
        install("zz.system", ApplicationInfo.FLAG_SYSTEM);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferencesHelper.saveSharedPreference(application, SharedPreferencesHelper.KEY_RAM, 10L);

        // Available memory goes from 100 to 350 MB, so 250 MB is reported freed and the saved
        // total goes from 10 to 260.
        clean(100, 350, () -> !logged("HISourceKit", "logCustomEventWithTags").isEmpty()
                && "app.user".equals(shadowOf(activityManager()).getBackgroundPackage()));

        assertEquals(List.of("app.user"), logged("SlapToCleanService", "clean: "));
        assertEquals("app.user", shadowOf(activityManager()).getBackgroundPackage());
        assertEquals(500, vibrator().getMilliseconds());
        assertEquals(freed("250"), ShadowToast.getTextOfLatestToast());
        assertEquals(260L, SharedPreferencesHelper.getLong(application, SharedPreferencesHelper.KEY_RAM));
        assertTrue(sent(SlapToCleanService.ACTION_SLAP_COMPLETE));
        // An empty prefix returns every message under the tag, so this checks that exactly one
        // event was logged.
        assertEquals(List.of("logCustomEventWithTags: [User slap to clean]"), logged("HISourceKit", ""));

        firstSlap();               // armed again: a lonely slap ends incomplete
        waitIdling(800);
        assertTrue(sent(SlapToCleanService.ACTION_SLAP_INCOMPLETE));
    }

    @Test
    public void cleanWithoutLocationLogsNoHuqEventAndNeverLowersTheTotal() throws Exception {
        // Memory falls from 300 to 200 MB; the toast shows 0 freed and the saved total stays at 0
        // instead of dropping.
        clean(300, 200, () -> true);

        assertEquals(freed("0"), ShadowToast.getTextOfLatestToast());
        assertEquals(0L, SharedPreferencesHelper.getLong(application, SharedPreferencesHelper.KEY_RAM));
        // Without the location permission, no HISourceKit call is logged at all.
        assertTrue(logged("HISourceKit", "").isEmpty());
    }

    @Test
    public void restartedServiceUsesTheSavedSensitivity() throws Exception {
        SharedPreferencesHelper.saveSharedPreference(application, MainActivity.KEY_SENSITIVITY, 500);
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            sensors.unregisterListener(listener);   // the old service is gone with its process
        }
        // A service created here reads its threshold from preferences, so it is expected to use
        // the saved 500.
        Robolectric.buildService(SlapToCleanService.class).create();

        sample(0);
        waitIdling(150);
        sample(6);                 // about 1200: over the saved 500, under the default 1400
        waitIdling(800);
        assertTrue(sent(SlapToCleanService.ACTION_SLAP_INCOMPLETE));
    }

    /** Two slaps with this much memory available before, and this much one second later. */
    private void clean(long beforeMb, long afterMb, java.util.function.BooleanSupplier done) throws Exception {
        availableMemory(beforeMb);
        // The before value is in place when the first slap arms; the after value is set only after
        // the second slap at about 400 ms.
        firstSlap();
        waitIdling(400);
        sample(0);
        availableMemory(afterMb);
        // Polls every 10 ms for up to 500 rounds, about 5 s, until the vibrator has run and the
        // caller's condition holds; then one second of main-looper time runs what the service
        // posted.
        for (int i = 0; i < 500 && !(vibrator().getMilliseconds() > 0 && done.getAsBoolean()); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String freed(String megabytes) {
        // Builds the expected toast text: the message string, a space, the number, then the MB
        // suffix string.
        return application.getString(R.string.mensagem) + " " + megabytes + application.getString(R.string.MB_limpo);
    }

    /** A still sample, then 150 ms later a strong one that arms detection. */
    static void firstSlap() throws InterruptedException {
        sample(0);
        waitIdling(150);
        sample(100);
    }

    /** Sends an accelerometer sample with each axis at this value. */
    static void sample(float value) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Puts the same value on all three axes: sample(0) is a still reading and a larger value a
        // stronger one.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{value, value, value}).build());
    }

    /** Lets real time pass while the main looper runs what the service's Timer posts. */
    static void waitIdling(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once, even for 0 ms, and can overrun the wait by about one
        // 10 ms sleep.
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    static boolean sent(String action) {
        // Every broadcast recorded since the test began is searched, so an earlier send of the
        // action also counts.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The messages logged under this tag that start with this prefix, less the prefix. */
    static List<String> logged(String tag, String prefix) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        // The shadowed package manager then lists this package among the installed ones, with
        // these flags.
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    private void availableMemory(long megabytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // There are 1048576 bytes per MB, so 100 MB sets availMem to 104857600.
        info.availMem = megabytes * 1048576L;
        shadowOf(activityManager()).setMemoryInfo(info);
    }

    private ActivityManager activityManager() {
        return (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE));
    }
}
