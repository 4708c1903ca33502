package br.com.syriren.slaptoclean;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSensor;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: a Robolectric shadow of the context that does the part of Android which runs the
 * app's services. Robolectric itself only records startService and bindService. Here, as on a
 * device, startService creates the named service once (on a device that has an accelerometer) and
 * delivers each start command to it, and bindService hands the connection the running service's
 * onBind binder on the main looper. Intents without a component go on to Robolectric.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ServiceHostShadow extends ShadowContextImpl {

    private static Application host;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /** The running service of this class in the current application, or null. */
    public static <T extends Service> T runningService(Class<T> serviceClass) {
        ServiceController<? extends Service> controller =
                host == RuntimeEnvironment.getApplication() ? services.get(serviceClass.getName()) : null;
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        if (service.getComponent() != null) {
            running(service).withIntent(service).startCommand(0, ++startId);
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        final ComponentName component = service.getComponent();
        if (component == null) {
            return super.bindService(service, connection, flags);
        }
        final IBinder binder = running(service).get().onBind(service);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(component, binder));
        return true;
    }

    private static ServiceController<? extends Service> running(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        if (host != application) {
            host = application;
            services.clear();
            startId = 0;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
                Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            }
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + name, e);
            }
            services.put(name, controller);
        }
        return controller;
    }
}
