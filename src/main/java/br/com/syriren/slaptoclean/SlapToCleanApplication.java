/*
 * Starts the slap service and binds to it when the process starts, keeping the InterfaceService it
 * returns so the activity can change the sensitivity live. A repeating alarm also broadcasts a
 * restart action to SlapToCleanReceiver, which starts the service again. The interface is null
 * until onServiceConnected runs and again after a disconnect, so callers must check it.
 */
package br.com.syriren.slaptoclean;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SlapToCleanApplication extends Application {

    private static final String TAG = "SlapToCleanApplication";
    private TimerTask task;
    private int t;
    private Timer timerAtual = new Timer();
    private final Handler timer_handler = new Handler();
    private InterfaceService interfaceService;


    // Executado quando a aplicação é instanciada
    @Override
    public void onCreate() {
        super.onCreate();
        bindService();

        // ******** START *********
        // Alarme que reinicia o serviço caso ele pare
        Intent it = new Intent(this, SlapToCleanReceiver.class);
        it.setAction(SlapToCleanReceiver.ACTION_RESTART_SERVICE);
        // Request code 0 and flags 0 yield the same PendingIntent on each start, so the alarm
        // below replaces any earlier one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, it, 0);

        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // TIMER 1000 == 1segundo | Classe AlarmManager
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 500, 5000, pendingIntent);
        // ******** END *********
    }

    // Executado quando a aplicação é removida da memória
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "Terminate");
        unbindService(conexao);
    }

    private ServiceConnection conexao = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because onBind returns a ServiceBinder from a service in this
            // process.
            SlapToCleanService.ServiceBinder binder = (SlapToCleanService.ServiceBinder) service;
            interfaceService = binder.getInterface();
            Log.i(TAG, "Service conectado");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            interfaceService = null;
            Log.i(TAG, "Service desconectado");
        }
    };

    public void bindService() {
        Intent intent = new Intent(this, SlapToCleanService.class);
        // Starting before binding keeps the service alive after the binding ends.
        startService(intent);
        bindService(intent, conexao, Context.BIND_AUTO_CREATE);
    }

    public InterfaceService getInterfaceService() {
        return interfaceService;
    }
}
