/*
 * Keeps an in-memory list of every log line and pushes each new line to the registered listeners.
 * Storing and delivery both happen on the main thread, so listeners can update views directly.
 */
package com.eltatia.tunnel.procode.logger;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogManager {
    public interface Listener {
        void onLogLine(String line);
    }

    /**
     * Guarded by its own monitor, because getLines may run on another thread while the main thread
     * appends.
     */
    private static final List<String> lines = new ArrayList<>();
    /**
     * Copy-on-write lets listeners be added or removed while the main thread iterates.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    // kept and handed on in one step on the main thread, so a screen that opens meanwhile gets it once
    public static void log(String line) {
        main.post(() -> {
            synchronized (lines) {
                lines.add(line);
            }
            for (Listener l : listeners)
                l.onLogLine(line);
        });
    }

    public static List<String> getLines() {
        synchronized (lines) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<>(lines);
        }
    }

    public static void addListener(Listener listener) {
        // Duplicate registration is ignored, so repeated onResume calls add a listener only once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
