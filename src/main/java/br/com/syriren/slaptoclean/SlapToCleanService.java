/*
 * Runs in the background, detecting two accelerometer slaps within a short window and then
 * stopping other apps' background processes. A slap is a jump in the summed axis readings whose
 * scaled rate exceeds sensibility. The first slap sets f_clap and starts a 100 ms tick that counts
 * t; a second slap once t reaches 3 cancels the tick and calls clean. If t reaches 5 first, the
 * attempt resets and ACTION_SLAP_INCOMPLETE is broadcast. clean reports the freed megabytes after
 * one second, adds them to the KEY_RAM total, clears f_clap and broadcasts ACTION_SLAP_COMPLETE.
 */
package br.com.syriren.slaptoclean;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import io.huq.sourcekit.HISourceKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlapToCleanService extends Service implements InterfaceService {

    private static final String TAG = "SlapToCleanService";
    /**
     * Set from the first slap of a pair until the tick runs out or clean's delayed step finishes.
     */
    boolean f_clap;
    long lastUpdate;
    private SensorManager sensorManager;
    float last_x, last_y, last_z;
    float x, y, z;
    private TimerTask task;
    /**
     * Ticks since the first slap, in 100 ms steps; decides whether a second slap completes the
     * pair or is too early.
     */
    private int t;
    private Timer timerAtual = new Timer();
    private final Handler timer_handler = new Handler();
    private static final String USER_SLAP_TO_CLEAN = "User slap to clean";
    public static final String ACTION_SLAP_INCOMPLETE = "br.com.syriren.slaptoclean.ACTION_SLAP_INCOMPLETE";
    public static final String ACTION_SLAP_COMPLETE = "br.com.syriren.slaptoclean.ACTION_SLAP_COMPLETE";
    /**
     * Speed threshold in the units computed in onSensorChanged. onCreate loads the threshold saved
     * by the activity, and the activity sends values between 500 and 5000 through setSensibility.
     */
    private int sensibility = 1400;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service onCreate");
        // A saved 0 means the slider was never released, so the default stays.
        int savedSensibility = SharedPreferencesHelper.getInt(this, MainActivity.KEY_SENSITIVITY);
        sensibility = (savedSensibility == 0) ? sensibility : savedSensibility;
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(new SensorListener() {

            @Override
            public void onSensorChanged(int sensor, float[] values) {
                if (sensor != SensorManager.SENSOR_ACCELEROMETER) {
                    return;
                }
                long curTime = System.currentTimeMillis();
                // only allow one update every 100ms.
                if ((curTime - lastUpdate) > 100) {
                    // lastUpdate starts at 0, so the first reading gets a huge diffTime and a
                    // near-zero speed and only seeds last_x, last_y and last_z.
                    long diffTime = (curTime - lastUpdate);
                    lastUpdate = curTime;
                    x = values[SensorManager.DATA_X];
                    y = values[SensorManager.DATA_Y];
                    z = values[SensorManager.DATA_Z];
                    // The three axes are added before differencing, so opposite changes on two
                    // axes cancel. Example: a jump of 15.4 in the sum over 110 ms gives 15.4 / 110
                    // * 10000 = 1400, exactly the default threshold, which must be exceeded.
                    float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
                    if (speed > sensibility) {
                        Log.d(TAG, "shake detected w/ speed: " + speed);
                        if (!f_clap) {
                            f_clap = true;
                            t = 0;
                            ativaTimer();
                        } else {
                            // A second slap before t reaches 3, under about 300 ms after the
                            // first, is ignored and the tick keeps running.
                            if (t >= 3) {
                                desativaTimer();
                                // With the tick stopped and t at 0, further slaps before clean's
                                // delayed step clears f_clap neither restart the tick nor clean
                                // again.
                                t = 0;
                                clean();
                            }
                        }
                    }
                    // Saved whether or not the threshold was crossed, so each speed compares
                    // adjacent accepted readings.
                    last_x = x;
                    last_y = y;
                    last_z = z;
                }
            }

            @Override
            public void onAccuracyChanged(int arg0, int arg1) {
            }

        }, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "TASK REMOVED");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void clean() {
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Bytes to whole megabytes, truncated.
        final long ramDisponivelAntes = mi.availMem / 1048576L;

        // Mata
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
                ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                for (ApplicationInfo packageInfo : packages) {
                    // Skips system apps; this package is skipped below.
                    if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    }
                    if (packageInfo.packageName.equals("br.com.syriren.slaptoclean")) {
                        continue;
                    }
                    mActivityManager.killBackgroundProcesses(packageInfo.packageName);
                    Log.i(TAG, "clean: " + packageInfo.packageName);
                }

                // These collection calls affect only this process.
                System.runFinalization();
                Runtime.getRuntime().gc();
                System.gc();
            }
        }).start();

        // Vibra
        new Thread(new Runnable() {
            @Override
            public void run() {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }
        }).start();

        // Mensagens
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Rereads free memory one second later on the main looper, whether or not the kill
                // thread has finished. Example: 800 MB free before and 850 after gives 50; a drop
                // is clamped to 0, so the saved total never shrinks.
                activityManager.getMemoryInfo(mi);
                long availableMegs = mi.availMem / 1048576L;
                availableMegs -= ramDisponivelAntes;
                availableMegs = (availableMegs < 0) ? 0 : availableMegs;
                String mensagem = getResources().getString(R.string.mensagem) + " " + availableMegs + getResources().getString(R.string.MB_limpo);
                Log.i(TAG, mensagem);
                Toast.makeText(SlapToCleanService.this, mensagem, Toast.LENGTH_LONG).show();

                long totalRam = SharedPreferencesHelper.getLong(SlapToCleanService.this, SharedPreferencesHelper.KEY_RAM);
                totalRam = totalRam + availableMegs;
                // The activity rereads this running total when ACTION_SLAP_COMPLETE arrives.
                SharedPreferencesHelper.saveSharedPreference(SlapToCleanService.this, SharedPreferencesHelper.KEY_RAM, totalRam);

                // Because f_clap is cleared only here, a new attempt can start no sooner than this
                // step.
                f_clap = false;
                broadcastUpdate(SlapToCleanService.ACTION_SLAP_COMPLETE);
            }
        }, 1000);

        // Huq
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Logs the tagged event only when fine location is granted, the same check the
                // activity makes before starting recording.
                if (ContextCompat.checkSelfPermission(SlapToCleanService.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    List<String> myTags = new ArrayList<>();
                    myTags.add(SlapToCleanService.USER_SLAP_TO_CLEAN);
                    HISourceKit.getInstance().logCustomEventWithTags(myTags);
                }
            }
        }).start();
    }

    private void broadcastUpdate(final String action) {
        // Plain implicit broadcast with no extras; receivers filter on the action alone.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    //TIMER
    public void ativaTimer() {
        // The Timer thread only posts to timer_handler, so int_timer1 changes t and f_clap on the
        // thread that created the service.
        task = new TimerTask() {
            public void run() {
                timer_handler.post(new Runnable() {
                    public void run() {
                        int_timer1();
                    }
                });
            }
        };
        // First tick after 100 ms, then every 100 ms; each call builds a new task, and f_clap
        // keeps it from starting twice per attempt.
        this.timerAtual.schedule(task, 100, 100);
    }

    public void desativaTimer() {

        if (task != null) {
            // Cancels only the current task; the Timer itself stays usable for the next
            // ativaTimer.
            task.cancel();
        }

    }

    private void int_timer1() {
        t = t + 1;

        // The fifth tick comes about 500 ms after the first slap; no second slap arrived in time,
        // so the attempt is abandoned.
        if (t >= 5) {
            t = 0;
            f_clap = false;
            desativaTimer();

            broadcastUpdate(ACTION_SLAP_INCOMPLETE);
        }
    }

    @Override
    public void setSensibility(int sensibility) {
        // Takes effect on the next accepted accelerometer reading; saving the value is left to the
        // caller.
        this.sensibility = sensibility;
    }

    // Classe Service Binder
    public class ServiceBinder extends Binder {
        /**
         * Hands back the service itself, which the application casts in its connection callback.
         */
        public InterfaceService getInterface() {
            return SlapToCleanService.this;
        }
    }
}
