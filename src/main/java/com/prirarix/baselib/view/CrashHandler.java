package com.prirarix.baselib.view;

import android.content.Context;

import com.prirarix.baselib.util.LogPaths;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an uncaught exception to a file of the app's crash folder, which the welcome screen
 * counts, then hands it to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The crash folder sits beside the log file, in the same parent folder.
        File dir = new File(new File(LogPaths.getLogPath()).getParentFile(), "crash");
        dir.mkdirs();
        // One file per crash, named by the time in milliseconds.
        try (PrintWriter writer = new PrintWriter(new File(dir, System.currentTimeMillis() + ".log"))) {
            writer.println(thread.getName());
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Handing on keeps the normal crash behaviour. With no earlier handler, nothing follows
        // writing the file.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
