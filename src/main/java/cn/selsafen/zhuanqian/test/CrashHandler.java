/*
 * Keeps reports of uncaught exceptions across process deaths. register() records the crash
 * directory on every call but wraps the earlier default handler only once per process. On a crash,
 * the stack trace is written as UTF-8 to a file named with a timestamp, and then the earlier
 * handler gets the exception. readonefile() empties the directory one file per call, deleting each
 * report it reads.
 */
package cn.selsafen.zhuanqian.test;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saves the trace of an uncaught exception under files/crash; the next start uploads one saved
 * report at a time through readonefile().
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static File sDir;
    private final Thread.UncaughtExceptionHandler mDefault;

    private CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        mDefault = defaultHandler;
    }

    public static synchronized void register(Context context) {
        sDir = new File(context.getApplicationContext().getFilesDir(), "crash");
        // Screens call register on every create, so this check stops the handler from wrapping
        // itself. Without it, one crash would be written once per wrap.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        try {
            sDir.mkdirs();
            // A millisecond timestamp names the file; try-with-resources closes the stream even if
            // the write fails.
            try (FileOutputStream out = new FileOutputStream(new File(sDir, "crash-" + System.currentTimeMillis() + ".log"))) {
                out.write(trace.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.e("CrashHandler", "save failed", e);
        }
        // Passing the exception on lets the handler that was in place before register keep its
        // usual behaviour.
        if (mDefault != null)
            mDefault.uncaughtException(thread, ex);
    }

    /**
     * One saved report, removed once read so that it is sent only once; null when none.
     */
    public static synchronized String readonefile() {
        // Returns null when register has not run yet, or when listFiles gives null because the
        // directory does not exist.
        File[] files = sDir == null ? null : sDir.listFiles();
        if (files == null || files.length == 0)
            return null;
        try {
            // listFiles returns files in no fixed order, so it is not defined which saved report
            // goes out first.
            String content = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
            // The file is deleted only after a successful read; if the read throws, the file stays
            // for a later call.
            files[0].delete();
            return content;
        } catch (IOException e) {
            return null;
        }
    }
}
