/*
 * Drives the settings screen through Robolectric and checks what it shows, saves, broadcasts or
 * logs, and which permission requests or dialogs it raises. Each test opens a fresh screen with
 * open(), which also runs one second of main-looper time. The sensor, broadcast and log helpers of
 * SlapToCleanServiceTest reach the service the application started. Preferences start empty in
 * each test, so saved values come only from the test or the screen.
 */
package br.com.syriren.slaptoclean;

import static br.com.syriren.slaptoclean.SlapToCleanServiceTest.logged;
import static br.com.syriren.slaptoclean.SlapToCleanServiceTest.sample;
import static br.com.syriren.slaptoclean.SlapToCleanServiceTest.sent;
import static br.com.syriren.slaptoclean.SlapToCleanServiceTest.waitIdling;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final SlapToCleanApplication application = (SlapToCleanApplication) RuntimeEnvironment.getApplication();

    @Test
    public void sliderShowsPercentAndReleaseHandsThresholdToServiceAndSavesIt() throws Exception {
        SeekBar slider = slider(open().get());
        slider.setProgress(37);
        assertEquals("37%", subtitle(slider));

        slider.setProgress(0);
        // Calling setProgress does not fire onStopTrackingTouch, so the test fires it itself; at
        // progress 0 the saved threshold is expected to be 5000.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertEquals(5000, SharedPreferencesHelper.getInt(application, MainActivity.KEY_SENSITIVITY));

        sample(0);                 // a shake of about 4000, over the default threshold, no longer arms
        waitIdling(150);
        // 150 ms after the still sample, a sample of 20 on each axis must stay under the new 5000
        // threshold, so no incomplete slap is sent within 700 ms. A sample of 200 does arm, and
        // 700 ms later the incomplete broadcast has gone out.
        sample(20);
        waitIdling(700);
        assertFalse(sent(SlapToCleanService.ACTION_SLAP_INCOMPLETE));
        sample(200);
        waitIdling(700);
        assertTrue(sent(SlapToCleanService.ACTION_SLAP_INCOMPLETE));
    }

    @Test
    public void savedThresholdComesBackAsPercentAfterOneSecond() {
        // With nothing saved the slider comes back at 78, and a saved 9000 comes back as 0.
        assertEquals(78, restoredPercent());
        SharedPreferencesHelper.saveSharedPreference(application, MainActivity.KEY_SENSITIVITY, 9000);
        assertEquals(0, restoredPercent());
    }

    @Test
    public void memoryTotalShowsOnOpeningAndRefreshesOnlyWhileStarted() {
        // Saving before opening means the total shown at start is the one read on opening,
        // formatted as 42 Mb.
        SharedPreferencesHelper.saveSharedPreference(application, SharedPreferencesHelper.KEY_RAM, 42L);
        ActivityController<MainActivity> controller = open();
        TextView total = (TextView) controller.get().findViewById(R.id.sit_memoria).findViewById(R.id.tv_item_seek_subtitle);
        assertEquals("42 Mb", total.getText().toString());

        // A complete broadcast makes the started screen show the new total; after pause and stop,
        // a later broadcast leaves the text at 100 Mb.
        slapComplete(100L);
        assertEquals("100 Mb", total.getText().toString());
        controller.pause().stop();
        slapComplete(200L);
        assertEquals("100 Mb", total.getText().toString());
    }

    @Test
    public void openingLoadsTheAdBanner() {
        assertTrue(((AdView) open().get().findViewById(R.id.adView)).isLoading());
    }

    @Test
    public void withoutLocationTheScreenAsksAndOnlyAGrantStartsHuq() {
        MainActivity screen = open().get();
        // Without the fine location permission, opening asks for exactly that one permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE}, request.requestedPermissions);

        // With the request's own code, a denial leaves no recordWithAPIKey log from HISourceKit,
        // and only the later grant logs it once.
        screen.onRequestPermissionsResult(request.requestCode, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(logged("HISourceKit", "recordWithAPIKey").isEmpty());
        screen.onRequestPermissionsResult(request.requestCode, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, logged("HISourceKit", "recordWithAPIKey").size());
    }

    @Test
    public void rationaleDialogOkAsksAndCancelDoesNot() {
        // When a rationale should be shown, opening raises a dialog instead of asking; Cancel
        // leaves no request and OK asks for the permission.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        MainActivity cancelled = open().get();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(cancelled).getLastRequestedPermission());

        MainActivity asked = open().get();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{FINE}, shadowOf(asked).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void heldLocationStartsHuqOnOpening() {
        // With the permission granted beforehand, opening asks nothing and records once.
        shadowOf(application).grantPermissions(FINE);
        MainActivity screen = open().get();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertEquals(1, logged("HISourceKit", "recordWithAPIKey").size());
    }

    @Test
    public void closeButtonFinishesTheScreenAndTheServiceKeepsRunning() {
        MainActivity screen = open().get();
        ((ViewGroup) screen.findViewById(R.id.sis_forca).getParent()).getChildAt(2).performClick();
        // Closing finishes the screen without stopping the service: no stopService is recorded and
        // the application still holds the running instance.
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(application).getNextStoppedService());
        assertSame(ServiceHostShadow.runningService(SlapToCleanService.class), application.getInterfaceService());
    }

    private static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // This second of main-looper time lets the screen's delayed work, such as restoring the
        // slider, run before a test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    private int restoredPercent() {
        return slider(open().get()).getProgress();
    }

    private static SeekBar slider(MainActivity screen) {
        return (SeekBar) screen.findViewById(R.id.sis_forca).findViewById(R.id.sbc_item_seekbar);
    }

    private static String subtitle(SeekBar slider) {
        return ((TextView) ((ViewGroup) slider.getParent()).findViewById(R.id.tv_item_seek_subtitle)).getText().toString();
    }

    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void slapComplete(long total) {
        // The total is saved before the broadcast so the screen can read the new value when the
        // broadcast reaches it.
        SharedPreferencesHelper.saveSharedPreference(application, SharedPreferencesHelper.KEY_RAM, total);
        application.sendBroadcast(new Intent(SlapToCleanService.ACTION_SLAP_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
