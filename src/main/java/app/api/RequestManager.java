/*
 * Holds the state shared by the request classes in this package: the application context and error
 * strings set by init, a shared Gson and JsonParser, a main-thread Handler that delivers
 * callbacks, and two thread pools built from one low-priority thread factory. init must run before
 * any request, because subclasses read appContext and the error messages. A network-speed
 * broadcast triggers updatePoolSize, which resizes requestExecutor and makes SearchRequests update
 * its timeout and cache setting. acquireKey and releaseKey serialize work per string key through
 * one-slot queues.
 */
package app.api;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.util.Logger;
import app.util.NetworkMonitor;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.evideodoc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestManager {

    /**
     * Taken from getApplicationContext, so this static field holds no activity.
     */
    @SuppressLint("StaticFieldLeak")
    static Context appContext;
    /**
     * Set once from string resources in init.
     */
    static String fileErrorMsg;
    protected static String parsingErrorMsg;

    /**
     * Starts at 20, the same value updatePoolSize picks for any speed other than 0 or 2;
     * RequestFacade.getPoolLimit reports it.
     */
    private static int maxConcurrency = 20;
    private static int corePoolSize = 4;

    /**
     * Maps each key to a queue of capacity one; a queue holding an element means some thread owns
     * that key. The map is guarded by its own monitor.
     */
    private static final HashMap<String, BlockingQueue<String>> keyQueues = new HashMap<>();

    static final Gson gson = new Gson();
    static final JsonParser jsonParser = new JsonParser();
    /**
     * Callbacks are posted here, so onSuccess and onFailure run on the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static final RequestManager.PriorityThreadFactory threadFactory = new RequestManager.PriorityThreadFactory();

    /**
     * Starts with three threads and an unbounded queue, so extra tasks wait instead of adding
     * threads; updatePoolSize later changes its size.
     */
    static final ThreadPoolExecutor requestExecutor = new ThreadPoolExecutor(
            3, 3, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);

    static final ThreadPoolExecutor backgroundExecutor;
    static {
        requestExecutor.allowCoreThreadTimeOut(false);

        // The background pool gets one thread per processor, up to four: 8 processors give 4
        // threads and 2 give 2. Its idle threads exit after 5 seconds because core timeout is
        // enabled below.
        corePoolSize = Math.min(Runtime.getRuntime().availableProcessors(), 4);
        backgroundExecutor = new ThreadPoolExecutor(corePoolSize, corePoolSize, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory);

        backgroundExecutor.allowCoreThreadTimeOut(true);
    }

    static void onNetworkChanged() {
        updatePoolSize();
    }

    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // With 4 or more processors, CPUs is 4, which gives a pool size of 3 and a task executor
        // of 3 threads; with one processor these become 2 and 1. LIFO order serves the most
        // recently requested images first.
        final int CPUs = Math.min(Runtime.getRuntime().availableProcessors(), 4);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.threadPoolSize(Math.max(2, CPUs - 1));
        config.taskExecutor(DefaultConfigurationFactory.createExecutor(Math.max(CPUs - 1, 1), 5, QueueProcessingType.LIFO));
        config.memoryCacheSizePercentage(25);
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        ImageLoader.getInstance().init(config.build());
        // The disk cache is emptied on every init, so each process start begins without cached
        // image files.
        ImageLoader.getInstance().getDiskCache().clear();
    }

    public static void clearPendingRequests() {
        ApiClient.clearPendingRequests();
    }

    static int getMaxConcurrency() {
        return maxConcurrency;
    }

    static int getCorePoolSize() {
        return corePoolSize;
    }

    static void removeEmptyQueues() {
        synchronized (keyQueues) {
            // Keys are copied first, because removing from the HashMap while iterating its keySet
            // would throw ConcurrentModificationException.
            androidx.collection.ArraySet<String> keys = new androidx.collection.ArraySet<>(keyQueues.keySet());
            for (String key : keys) {
                BlockingQueue<String> queue = keyQueues.get(key);
                // An empty queue means no thread holds the key; a thread that fetched this queue
                // before its removal detects the change in acquireKey and retries.
                if (queue.isEmpty()) {
                    keyQueues.remove(key);
                }
            }
        }
    }

    public static void init(Context context) {

        RequestManager.appContext = context.getApplicationContext();
        RequestManager.parsingErrorMsg = context.getString(R.string.error_parsing_data);
        RequestManager.fileErrorMsg = context.getString(R.string.error_file_created_local);

        initImageLoader(context);

        // The receiver is registered through LocalBroadcastManager, so only in-app broadcasts with
        // this action trigger a pool resize.
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_NETWORK_SPEED");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RequestManager.onNetworkChanged();
            }
        }, filter);
    }

    /**
     * Joins lines with their terminators removed, so 'a\nb' becomes 'ab'; the stream is closed
     * after a full read but not when readLine throws.
     */
    static String readStream(InputStream is, String encoding) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, encoding));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        is.close();
        return total.toString();
    }

    private static void updatePoolSize() {
        // Adjust parallel request processing to the network speed
        int networkSpeed = NetworkMonitor.getNetworkSpeed();
        corePoolSize = Math.min(Runtime.getRuntime().availableProcessors(), 4);
        // Worked values with 8 processors (start 4): speed 0 gives core 3 and limit 6, speed 2
        // gives 6 and 30, and any other value gives 5 and 20. With 2 processors the cores are 3, 4
        // and 3, because the Math.max floor of 3 applies only outside speed 2.
        switch (networkSpeed) {
            case 0:
                corePoolSize -= 1;
                corePoolSize = Math.max(corePoolSize, 3);
                maxConcurrency = 6;
                break;
            case 2:
                corePoolSize += 2;
                maxConcurrency = 30;
                break;
            default:
                corePoolSize += 1;
                corePoolSize = Math.max(corePoolSize, 3);
                maxConcurrency = 20;
                break;
        }

        // Raising the maximum first keeps core at or below maximum during the change, since
        // ThreadPoolExecutor.setCorePoolSize rejects a core above the maximum with
        // IllegalArgumentException; the maximum is then lowered to match, leaving a fixed-size
        // pool.
        requestExecutor.setMaximumPoolSize(Math.max(corePoolSize, requestExecutor.getMaximumPoolSize()));
        requestExecutor.setCorePoolSize(corePoolSize);
        requestExecutor.setMaximumPoolSize(corePoolSize);

        // SearchRequests reads the network speed again and sets its own timeout and cache flag.
        SearchRequests.updateNetworkSettings();
    }

    /*************************************************
     * Block the thread when the same operations with the same key
     * is executed concurrently more than once.
     *
     * Typical workflow is following:
     * acquireKey(key) {
     *      Expensive blocking operation: network request, data parsing etc
     * } releaseKey(key);
     *
     * @param key identification key for operation
     **************************************************/
    static void acquireKey(String key) {
        BlockingQueue<String> queue;
        while (true) {
            synchronized (keyQueues) {
                if (keyQueues.containsKey(key)) {
                    queue = keyQueues.get(key);
                } else {
                    // Capacity one makes a second put block until releaseKey takes the element:
                    // thread A puts and returns, while thread B waits in put until A releases.
                    queue = new LinkedBlockingQueue<>(1);
                    keyQueues.put(key, queue);
                }
            }
            try {
                /* Block current thread and wait until previous key
                 * operation will be completed */
                queue.put(key);
            } catch (InterruptedException e) {
                // An interrupt while waiting is only logged, and the wait starts again.
                Logger.log("RequestBase", e.getMessage());
                continue;
            }
            synchronized (keyQueues) {
                // The queue may have been removed before the put; if so, start again.
                if (keyQueues.get(key) == queue) {
                    return;
                }
                // Clearing frees the slot this thread just filled in the orphaned queue, so
                // threads still blocked on it can proceed before the loop fetches the current
                // queue.
                queue.clear();
            }
        }
    }

    static void releaseKey(String key) {
        synchronized (keyQueues) {
            // A key with no queue is ignored; taking the element lets one thread blocked in
            // acquireKey complete its put.
            if (keyQueues.containsKey(key)) {
                BlockingQueue<String> queue = keyQueues.get(key);
                try {
                    /* Unblock next thread for same key */
                    queue.take();
                } catch (InterruptedException e) {
                    Logger.log("RequestBase", e.getMessage());
                }
            }
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Priority 4 is one below Thread.NORM_PRIORITY, so threads of all three executors that
            // use this factory are scheduled below normal-priority threads such as the main
            // thread.
            thread.setPriority(4);
            return thread;
        }
    }
}
