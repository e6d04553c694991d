// Stand-in for the game's Util: clock, background I/O pool and file-name timestamps.
package net.minecraft;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
    }
}
