/*
 * Checks that the restart alarm and the boot broadcast each make the receiver start the service,
 * and that another action starts nothing. Setup lets the application's own start finish and then
 * clears the services it started, so only starts caused by the test are counted.
 */
package br.com.syriren.slaptoclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SlapToCleanReceiverTest {

    private Application application;
    private ShadowApplication host;

    @Before
    public void startApp() {
        application = RuntimeEnvironment.getApplication();
        host = shadowOf(application);
        shadowOf(Looper.getMainLooper()).idle();
        host.clearStartedServices();
    }

    @Test
    public void restartAlarmAndBootStartTheService() throws Exception {
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent delivers its broadcast, and idling the main looper
        // lets the receiver handle it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(host.getNextStartedService());

        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(host.getNextStartedService());
    }

    @Test
    public void otherActionStartsNothing() {
        // onReceive is called directly, so no broadcast registration is involved.
        new SlapToCleanReceiver().onReceive(application, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(host.getNextStartedService());
    }

    private static void assertStarted(Intent started) {
        // A start counts only if its intent names the service class as its component.
        assertEquals(SlapToCleanService.class.getName(), started.getComponent().getClassName());
    }
}
