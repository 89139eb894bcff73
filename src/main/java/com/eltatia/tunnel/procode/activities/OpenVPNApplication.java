/*
 * Application subclass that keeps itself in a static field for global access and initializes
 * ServiceState once at process start; getInstance returns null until onCreate has run.
 */
package com.eltatia.tunnel.procode.activities;

import android.app.Application;

import unnamed.ServiceState;

public class OpenVPNApplication extends Application {
    private static OpenVPNApplication instance;

    public static OpenVPNApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServiceState.init();
    }
}
