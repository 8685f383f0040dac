package download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Worker thread for downloads and disk writes, plus the shared pool that queued work runs on.
 * The pool is sized by the first initThreadPool call; later calls keep it.
 */
public class DownloadThread extends Thread {
    private static final int DEFAULT_POOL_SIZE = 4;

    private static ExecutorService threadPool;

    public DownloadThread(Runnable runnable) {
        super(runnable, "DownloadThread");
    }

    public static synchronized void initThreadPool(int size) {
        if (threadPool == null || threadPool.isShutdown()) {
            threadPool = Executors.newFixedThreadPool(size);
        }
    }

    /**
     * Creates a pool of the default size when initThreadPool has not run yet.
     */
    public static synchronized ExecutorService getThreadPool() {
        if (threadPool == null || threadPool.isShutdown()) {
            initThreadPool(DEFAULT_POOL_SIZE);
        }
        return threadPool;
    }
}
