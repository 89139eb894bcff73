/*
 * Base for helper binaries that run as child processes, each on its own thread named after the
 * binary. run builds the command from the subclass, starts the process with stderr merged into
 * stdout, reports onStart, forwards every output line to the service log, and reports onStop once
 * the process ends or fails. interrupt marks the stop as intended, so the error it causes is not
 * logged.
 */
package com.eltatia.tunnel.procode.core.vpnutils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.eltatia.tunnel.procode.service.OpenVPNService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

abstract class NativeProcess extends Thread {
    public interface Listener {
        void onStart();

        void onStop();
    }

    protected final Context context;
    Listener listener;
    private Process process;
    private volatile boolean stopping;

    NativeProcess(Context context, String name) {
        super(name);
        this.context = context;
    }

    String binary() {
        String name = getName();
        // By default the binary is lib<name>.so in the app's native library folder; a preference
        // named <name>_path overrides it, for example hysteria_path.
        String def = new File(context.getApplicationInfo().nativeLibraryDir, "lib" + name + ".so").getPath();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name + "_path", def);
    }

    abstract List<String> command() throws Exception;

    @Override
    public void run() {
        try {
            process = new ProcessBuilder(command()).redirectErrorStream(true).start();
            if (listener != null)
                listener.onStart();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = out.readLine()) != null; )
                OpenVPNService.addLog(getName() + ": " + line);
            process.waitFor();
        } catch (Exception e) {
            // Errors caused by interrupt destroying the process are expected, so they are not
            // logged.
            if (!stopping)
                OpenVPNService.addLog(getName() + ": " + e.getMessage());
        } finally {
            // finally runs after success or failure, so the process is destroyed and the listener
            // hears onStop even when command() threw before any process started.
            if (process != null)
                process.destroy();
            if (listener != null)
                listener.onStop();
        }
    }

    @Override
    public void interrupt() {
        stopping = true;
        if (process != null)
            process.destroy();
        super.interrupt();
    }
}
