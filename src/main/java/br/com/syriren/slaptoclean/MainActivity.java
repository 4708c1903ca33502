/*
 * Shows a sensitivity slider and a running total of freed memory, loads a banner ad, and asks for
 * fine location before starting HISourceKit recording. Releasing the slider turns its percent into
 * the service's speed threshold, saves it under KEY_SENSITIVITY and, if the application has
 * already bound the service, pushes it live. While the activity is started it listens for the
 * service's complete and incomplete broadcasts, refreshing the memory total or showing a toast.
 */
package br.com.syriren.slaptoclean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.minimize.com.seek_bar_compat.SeekBarCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.huq.sourcekit.HISourceKit;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = "MainActivity";
    public static final String KEY_SENSITIVITY = "KEY_SENSITIVITY";
    private static final int REQUEST_PERMISSIONS_CODE = 128;
    /**
     * Kept as a field so setRamTotal can refresh it whenever the service reports a completed slap.
     */
    TextView tvMemoriaSubtitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View viewForca = findViewById(R.id.sis_forca);
        viewForca.setClickable(false);
        TextView tvTitleForca = (TextView) viewForca.findViewById(R.id.tv_item_seek_title);
        tvTitleForca.setText(getResources().getString(R.string.sensibilidade));
        final TextView tvSubtitleForca = (TextView) viewForca.findViewById(R.id.tv_item_seek_subtitle);

        final SeekBarCompat sbcSensitivity = (SeekBarCompat) viewForca.findViewById(R.id.sbc_item_seekbar);
        // Progress is read as a percent; a higher percent gives a lower speed threshold, so a
        // softer slap counts.
        sbcSensitivity.setMax(100);
        sbcSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only relabels while dragging; nothing is saved or sent to the service until the
                // touch ends.
                tvSubtitleForca.setText(String.format("%d", progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // NO-OP
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Maps 100 percent to a threshold of 500 and 0 percent to 5000, in steps of 45;
                // for example, 80 gives 20*45+500 = 1400, the service's default.
                int sensibility = (100 - seekBar.getProgress()) * 45 + 500;
                Log.i(TAG, "New sensibility: " + sensibility);
                // The service may not be bound yet
                InterfaceService interfaceService = ((SlapToCleanApplication) getApplication()).getInterfaceService();
                if (interfaceService != null) {
                    interfaceService.setSensibility(sensibility);
                }

                tvSubtitleForca.setText(String.format("%d", seekBar.getProgress()) + "%");
                // The stored value is the threshold, not the percent; the service reads it back in
                // its own onCreate.
                SharedPreferencesHelper.saveSharedPreference(MainActivity.this, KEY_SENSITIVITY, sensibility);
            }
        });

        int sensibilidade = SharedPreferencesHelper.getInt(this, KEY_SENSITIVITY);
        // A stored 0 is treated as unset and replaced by 1500.
        sensibilidade = (sensibilidade == 0) ? 1500 : sensibilidade;
        final int finalSensibilidade = sensibilidade;
        // Applies the saved threshold to the slider one second after onCreate, through a Handler
        // on this thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Inverts the save formula with integer division, so values off the 45-unit grid
                // round: 1500 gives 100 - 1000/45 = 100 - 22 = 78, and 1400 gives 80. Clamping
                // covers thresholds outside 500..5000. Setting progress in code fires
                // onProgressChanged, which relabels, but not onStopTrackingTouch, so nothing is
                // saved again.
                int progress = 100 - (finalSensibilidade - 500) / 45;
                progress = (progress < 0) ? 0 : progress;
                progress = (progress > 100) ? 100 : progress;
                sbcSensitivity.setProgress(progress);

            }
        }, 1000);

        View viewMemoria = findViewById(R.id.sit_memoria);
        viewMemoria.setClickable(false);
        TextView tvMemoriaTitle = (TextView) viewMemoria.findViewById(R.id.tv_item_seek_title);
        tvMemoriaTitle.setText(getString(R.string.item_memoria_total));
        tvMemoriaSubtitle = (TextView) viewMemoria.findViewById(R.id.tv_item_seek_subtitle);
        // Shows the total already kept in preferences, before any broadcast arrives.
        setRamTotal();


        // Mobile Ads
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // HUQ
        callHuq();
    }

    /**
     * Gets only the two service actions from updateIntentFilter, and only between onStart and
     * onStop; the last branch just logs anything else.
     */
    private final BroadcastReceiver updateService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(SlapToCleanService.ACTION_SLAP_INCOMPLETE)) {
                Toast.makeText(MainActivity.this, R.string.slap_incompleto, Toast.LENGTH_LONG).show();
            } else if (action.equals(SlapToCleanService.ACTION_SLAP_COMPLETE)) {
                // The service saves the new total under KEY_RAM before it broadcasts completion,
                // so rereading preferences here shows the updated sum.
                setRamTotal();
            } else {
                Log.e(TAG, "Action n\u00e3o tratada");
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so broadcasts sent while the activity is stopped
        // are missed, including the toast for an incomplete slap.
        registerReceiver(updateService, updateIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must follow the matching registration in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(updateService);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE: {
                // grantResults runs parallel to permissions, so each entry is checked by index; a
                // denial or a cancelled request leaves recording off.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equalsIgnoreCase(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // Permissão concedida
                        setHuq();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only finishes the activity; the service, started and bound by the application, is not
     * stopped here.
     */
    public void cleanClick(View v) {
        Log.i(TAG, "close");
        finish();
    }

    /**
     * Reads the accumulated freed megabytes; the null guard covers a call made before the label
     * has been looked up.
     */
    private void setRamTotal() {
        long ramTotal = SharedPreferencesHelper.getLong(this, SharedPreferencesHelper.KEY_RAM);
        if (tvMemoriaSubtitle != null) {
            tvMemoriaSubtitle.setText(ramTotal + " Mb");
        }
    }

    /**
     * Matches only the two actions the service sends as plain broadcasts.
     */
    private static IntentFilter updateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SlapToCleanService.ACTION_SLAP_INCOMPLETE);
        intentFilter.addAction(SlapToCleanService.ACTION_SLAP_COMPLETE);
        return intentFilter;
    }

    /**
     * Ok repeats the request with the same code, so the answer reaches onRequestPermissionsResult;
     * Cancel just closes the dialog and leaves recording off.
     */
    private void callDialog(String message, final String[] permissions) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Permiss\u00e3o localiza\u00e7\u00e3o")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                permissions,
                                REQUEST_PERMISSIONS_CODE);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        dialog.show();
    }

    /**
     * If the permission is already granted, recording starts now. If a rationale is due,
     * callDialog comes first; otherwise the system prompt appears directly. Both request paths
     * report back under REQUEST_PERMISSIONS_CODE.
     */
    private void callHuq() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                callDialog(getString(R.string.content_permission_dialog), new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_CODE);
            }
        } else {
            setHuq();
        }
    }

    /**
     * Reached only once fine location is known to be granted; passes the application context.
     */
    private void setHuq() {
        // HUQ
        HISourceKit.getInstance().recordWithAPIKey("YOUR_HUQ_API_KEY",
                getApplication());
    }
}
