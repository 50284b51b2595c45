/*
 * Holds one shared set of three executors: a general pool, a scheduled pool and a separate pool
 * for HTTP work. init must run before use; until then, and after shutDown, every submit or
 * schedule returns null and the task is dropped. All pools discard rejected work rather than
 * throwing. shutDown interrupts running tasks, and a later init builds new pools.
 */
package com.ralvalor.poc.sdk.record.fdfs;

import com.ralvalor.poc.common.utils.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理
 */
public class ThreadPoolManager {
    private static final String TAG = ThreadPoolManager.class.getSimpleName();

    /**
     * Core and maximum sizes are equal for both fixed pools, so this keep-alive does not shrink
     * them.
     */
    private static final int KEEP_ALIVE_TIME = 1;           // 1分钟
    /**
     * Example: with 4 processors the general pool has 9 threads, the HTTP pool 5 and the scheduled
     * pool 4.
     */
    private static final int MAX_EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors() * 2 + 1;
    private static final int MAX_HTTP_THREADS = Runtime.getRuntime().availableProcessors() + 1;
    private static final int MAX_SCHEDULED_THREADS = Runtime.getRuntime().availableProcessors();

    /**
     * Created eagerly when the class loads; the pools themselves are made only in init.
     */
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    private ExecutorService executorService;
    private ScheduledExecutorService scheduledExecutorService;
    private ExecutorService httpRequestExecutorService;
    /**
     * Guards init and shutDown so that each runs its body once per cycle; checkInvalidBeforeExec
     * also reads it.
     */
    private boolean init;

    public void init() {
        if (init) {
            LogUtils.DLog(TAG, "init: already init. " + this);
            return;
        }
        init = true;
        LogUtils.DLog(TAG, "init: " + this);
        // The queues are unbounded, so tasks beyond the thread count wait in line instead of being
        // rejected.
        executorService = new ThreadPoolExecutor(MAX_EXECUTOR_THREADS, MAX_EXECUTOR_THREADS,
                KEEP_ALIVE_TIME, TimeUnit.MINUTES, new LinkedBlockingQueue(),
                new ThreadPoolExecutor.DiscardPolicy());
        scheduledExecutorService = new ScheduledThreadPoolExecutor(MAX_SCHEDULED_THREADS,
                new ThreadPoolExecutor.DiscardPolicy());
        httpRequestExecutorService = new ThreadPoolExecutor(MAX_HTTP_THREADS, MAX_HTTP_THREADS,
                KEEP_ALIVE_TIME, TimeUnit.MINUTES, new LinkedBlockingQueue(),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * http 请求使用单独的线程池
     *
     * @return
     */
    public ExecutorService getHttpRequestExecutorService() {
        // Returns null before the first init.
        return httpRequestExecutorService;
    }

    /**
     * 线程中处理一个任务
     * @param task
     */
    public void execute(final Runnable task) {
        // The Future is thrown away, so a task's exception is logged here (ELog also reaches the
        // exception listeners). A task dropped by checkInvalidBeforeExec leaves no trace for the
        // caller.
        submit(task == null ? null : (Runnable) () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LogUtils.ELog(e);
            }
        });
    }

    /**
     * 提交一个请求,一个线程执行
     * @param task
     * @param <T>
     */
    public <T> Future<T> submit(Callable<T> task) {
        // A null result means the task was null, the manager was not initialised, or the general
        // pool was shut down.
        if (checkInvalidBeforeExec(task)) {
            return null;
        }
        return executorService.submit(task);
    }

    /**
     * 线程执行一个任务(Runnable对象)
     * @param task
     * @return
     */
    public Future<?> submit(Runnable task) {
        // The Runnable overload applies the same checks, and a null result means the same.
        if (checkInvalidBeforeExec(task)) {
            return null;
        }
        return executorService.submit(task);
    }

    /**
     * 延迟 delay 时间后执行一个任务
     * @param command
     * @param delay
     * @param unit
     * @return
     */
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // Only the general pool's shutdown state is checked, even though the task goes to the
        // scheduled pool.
        if (checkInvalidBeforeExec(command)) {
            return null;
        }
        return scheduledExecutorService.schedule(command, delay, unit);
    }

    /**
     * Returns true when a task must be dropped.
     */
    private boolean checkInvalidBeforeExec(Object task) {
        if (task == null) {
            return true;
        }
        if (!init) {
            LogUtils.ELog(TAG, "checkInvalidBeforeExec: not init");
            return true;
        }
        if (executorService.isShutdown()) {
            LogUtils.ELog(TAG, "checkInvalidBeforeExec: executorService is shutdown");
            return true;
        }
        return false;
    }

    /**
     * Clears the flag first, so later submissions are refused until init runs again.
     */
    public void shutDown() {
        if (!init) {
            LogUtils.DLog(TAG, "shutDown: already init. " + this);
            return;
        }
        init = false;
        LogUtils.DLog(TAG, "shutDown: " + this);
        // shutdownNow interrupts running tasks, so an UploadTask waiting for a permit ends with
        // UPLOAD_E_INTERRUPTED; queued tasks are not run.
        executorService.shutdownNow();//尝试中断进行中的任务
        scheduledExecutorService.shutdownNow();
        httpRequestExecutorService.shutdownNow();
    }

}
