/*
 * Checks that starting the application alone leaves its service running and bound. It also checks
 * that a repeating alarm is scheduled every 5000 ms, whose intent carries the receiver's restart
 * action.
 */
package br.com.syriren.slaptoclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SlapToCleanApplicationTest {

    @Test
    public void startBindsTheRunningServiceAndSetsTheRestartAlarm() {
        SlapToCleanApplication application = (SlapToCleanApplication) RuntimeEnvironment.getApplication();
        // ServiceHostShadow posts onServiceConnected to the main looper, so the application holds
        // the service only after this idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        SlapToCleanService service = ServiceHostShadow.runningService(SlapToCleanService.class);
        assertNotNull(service);
        assertSame(service, application.getInterfaceService());

        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(5000, alarm.getIntervalMs());
        // The alarm's PendingIntent keeps the intent it will fire, so its action can be read
        // without waiting for the alarm.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SlapToCleanReceiver.ACTION_RESTART_SERVICE, fired.getAction());
    }
}
