/*
 * Starts the whole app under Robolectric and prints what a user first sees. That is the two
 * settings items' titles and subtitles, the close button's label, whether the application holds
 * the bound service, and the restart alarm's period. It asserts nothing; it only prints.
 */
package br.com.syriren.slaptoclean;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start in its host: Robolectric creates the application from the manifest, which starts
 * and binds the service; the settings screen opens and what it shows is printed. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        SlapToCleanApplication application = (SlapToCleanApplication) RuntimeEnvironment.getApplication();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of main-looper time lets the posted service connection and any delayed screen
        // updates run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Slap to Clean is open");
        print(screen.findViewById(R.id.sis_forca));
        print(screen.findViewById(R.id.sit_memoria));
        // The close button is the third child of the parent that holds the sensitivity item.
        Button close = (Button) ((android.view.ViewGroup) screen.findViewById(R.id.sis_forca).getParent()).getChildAt(2);
        System.out.println("[" + close.getText() + "]");
        System.out.println("Service bound: " + (application.getInterfaceService() != null));
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // The interval is in milliseconds, so integer division by 1000 prints whole seconds; for
        // example, 5000 ms prints as 5.
        System.out.println("Restart alarm every "
                + shadowOf(alarms).getNextScheduledAlarm().getIntervalMs() / 1000 + " s");
    }

    private static void print(View item) {
        TextView title = item.findViewById(R.id.tv_item_seek_title);
        TextView subtitle = item.findViewById(R.id.tv_item_seek_subtitle);
        System.out.println(title.getText() + ": " + subtitle.getText());
    }
}
