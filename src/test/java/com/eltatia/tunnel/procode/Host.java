/*
 * Lets tests act as the Android system around the client. launch() resets state that earlier tests
 * left in static fields, binds the VPN service class to a real created instance and builds the
 * activity. run() then pumps the main looper while turning start and stop requests into service
 * lifecycle calls. config() writes Servers.js into the app's files directory. Services are created
 * once per class and kept in a map until they are stopped.
 */
package com.eltatia.tunnel.procode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.eltatia.tunnel.procode.activities.ClientActivity;
import com.eltatia.tunnel.procode.activities.OpenVPNClient;
import com.eltatia.tunnel.procode.service.InjectorService;
import com.eltatia.tunnel.procode.service.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.VpnSettings;

// does the host's part under Robolectric: binds and starts the app's services as Android would
public final class Host {
    /**
     * Keyed by class name, so there is at most one controller, and so one service instance, per
     * service class until it is destroyed and removed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(ComponentName name) throws Exception {
        ServiceController<? extends Service> c = services.get(name.getClassName());
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName())).create();
            services.put(name.getClassName(), c);
        }
        return c;
    }

    public void config(String servers, String networks) throws Exception {
        // Callers pass comma-joined JSON objects, and an empty string gives an empty array.
        // Version "1.0" matches the default stored config version.
        Files.write(new File(app.getFilesDir(), "Servers.js").toPath(),
                ("{\"Version\":\"1.0\",\"Notes\":\"n\",\"Servers\":[" + servers + "],\"Networks\":[" + networks + "]}").getBytes());
    }

    public <T extends Service> T service(Class<T> type) throws Exception {
        return type.cast(service(new ComponentName(app, type)).get());
    }

    public ActivityController<OpenVPNClient> launch(Intent intent) throws Exception {
        InjectorService.callbacks.clear(); // a new process: no screen of an earlier test is registered,
        if (ClientActivity.currentService != null)
            ClientActivity.currentService.stop(); // no injector of an earlier test listens,
        Field settings = VpnSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null); // and the settings are read from this test's app
        ShadowVpnService.setPrepareResult(null); // the user has already allowed this app's VPN
        ComponentName vpn = new ComponentName(app, OpenVPNService.class);
        // Binding to the VPN service now hands out the binder of a real created service, so the
        // activity talks to that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(vpn, service(vpn).get().onBind(new Intent()));
        ActivityController<OpenVPNClient> c = Robolectric.buildActivity(OpenVPNClient.class, intent).setup();
        run();
        return c;
    }

    public void run() throws Exception {
        // Each of the 50 rounds idles the main looper, delivers at most one start and one stop
        // request, and sleeps 20 ms when neither came, which gives background threads time to
        // post. A quiet run therefore takes about a second.
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            Intent start = shadowOf(app).getNextStartedService();
            Intent stop = shadowOf(app).getNextStoppedService();
            if (start != null)
                service(start.getComponent()).withIntent(start).startCommand(0, round);
            // Stops for services that were never started here are ignored.
            if (stop != null && services.containsKey(stop.getComponent().getClassName()))
                services.remove(stop.getComponent().getClassName()).destroy();
            // a service that stopped itself is destroyed, as Android does once nothing binds it
            services.values().removeIf(c -> shadowOf(c.get()).isStoppedBySelf() && c.destroy() != null);
            if (start == null && stop == null)
                Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    public void runUntil(BooleanSupplier condition) throws Exception {
        // Makes at most ten run() calls and returns quietly on timeout, leaving the caller's
        // assertions to fail.
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++)
            run();
    }
}
