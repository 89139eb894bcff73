/*
 * Appends the stack trace of each uncaught exception to crash.log in the files directory, then
 * hands the crash on to the handler that was the default before this one.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        // The application context is kept, so the handler does not hold on to an activity.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // a later onCreate replaces the handler: the platform's stays the one that is handed on
        this.previous = before instanceof CrashHandler ? ((CrashHandler) before).previous : before;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Opened in append mode, so each crash adds to earlier traces; try-with-resources flushes
        // and closes the file before the crash is handed on.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true))) {
            error.printStackTrace(out);
        } catch (Exception e) {
            // A write failure is only logged, so the chain still continues.
            Log.e("CrashHandler", "cannot write crash.log", e);
        }
        // With no earlier handler the call just returns.
        if (previous != null)
            previous.uncaughtException(thread, error);
    }
}
