package com.eltatia.tunnel.procode.core.vpnutils;

import android.content.Context;
import android.preference.PreferenceManager;

import com.eltatia.tunnel.procode.service.OpenVPNService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A native helper run as a process on its own thread; interrupt() ends it. The helper's path is
 * the "<name>_path" setting, by default the app's native library lib<name>.so.
 */
abstract class NativeProcess extends Thread {
    protected final Context context;
    private Process process;

    NativeProcess(Context context, String name) {
        super(name);
        this.context = context;
    }

    String binary() {
        String name = getName();
        String def = new File(context.getApplicationInfo().nativeLibraryDir, "lib" + name + ".so").getPath();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(name + "_path", def);
    }

    abstract List<String> command() throws Exception;

    abstract void started();

    abstract void stopped();

    @Override
    public void run() {
        try {
            process = new ProcessBuilder(command()).redirectErrorStream(true).start();
            started();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = out.readLine()) != null; )
                OpenVPNService.addLog(getName() + ": " + line);
            process.waitFor();
        } catch (Exception e) {
            OpenVPNService.addLog(getName() + ": " + e.getMessage());
        } finally {
            if (process != null)
                process.destroy();
            stopped();
        }
    }

    @Override
    public void interrupt() {
        if (process != null)
            process.destroy();
        super.interrupt();
    }
}
