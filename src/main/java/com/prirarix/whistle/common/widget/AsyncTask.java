/*
 * Runs a background computation and posts its result to a handler thread. execute marks the task
 * RUNNING, stores the params on worker.params (doInBackground takes none) and submits the
 * FutureTask to defaultExecutor. The worker runs doInBackground at background priority and sends a
 * result message. The shared handler calls onPostExecute unless the task's cancelled flag is set,
 * then marks the task FINISHED. FutureTask.done only posts when the worker never started or threw,
 * so a task that runs yields one result message.
 */
package com.prirarix.whistle.common.widget;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;

import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步任务. 在工作线程中执行doInBackground()，
 * 结果通过{@link Handler}投递到主线程后调用onPostExecute()
 */
@SuppressWarnings("unchecked")
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * 表示该任务的当前状态
     */
    public static enum Status {
        /**
         * 表示该任务刚刚创建，尚未执行
         */
        PENDING,
        /**
         * 表示该任务已经开始执行，但是尚未执行完成
         */
        RUNNING,
        /**
         * 表示该任务已经执行完成
         */
        FINISHED,
    }

    /**
     * 线程池线程创建工厂
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        // Numbers the pool threads from 1 in creation order.
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {

            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * 任务等待队列
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(10);

    /**
     * 5 core threads, up to 128 threads, idle extras dropped after 1 s. Threads beyond 5 are only
     * added once the 10-slot queue is full. When 128 threads are busy and the queue is full, the
     * oldest queued runnable is discarded. A discarded task never runs, never posts, and stays
     * RUNNING.
     */
    public final static Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, POOL_WORK_QUEUE,
            THREAD_FACTORY, new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Runs commands one at a time on THREAD_POOL_EXECUTOR. Each command is wrapped so its finally
     * block starts the next one.
     */
    @TargetApi(11)
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        @Override
        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                @Override public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // active is null only while idle, so only a command arriving then starts the chain.
            // Later commands wait for the running one's scheduleNext.
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Synchronized with execute so that polling and setting active cannot interleave with an
         * offer.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);

            }
        }
    }

    /**
     * Both choices run one task at a time: the SerialExecutor on Honeycomb or later, a single pool
     * thread otherwise.
     */
    public static final Executor SERIAL_EXECUTOR = CommonUtils.isHoneycombOrLater() ? new SerialExecutor() : Executors.newSingleThreadExecutor(THREAD_FACTORY);

    /**
     * At most two tasks run at once here.
     */
    public static final Executor FIXED_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, THREAD_FACTORY);

    /**
     * 默认为顺序执行.
     *
     */
    public static volatile Executor defaultExecutor = SERIAL_EXECUTOR;


    private static final int MESSAGE_POST_RESULT = 0x1;

    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that first initialises
     * this class. That thread must have a looper, normally the main thread, or the constructor
     * throws.
     */
    private static final InternalHandler internalHandler = new InternalHandler();

    /**
     * Volatile because execute writes it on the caller's thread and the handler writes FINISHED on
     * its own thread.
     */
    public volatile Status status = Status.PENDING;

    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Set as the worker starts, so done() knows whether call() already posted.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            TaskResultMessage result = (TaskResultMessage) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    if (!result.task.cancelled.get()) result.task.onPostExecute();
                    // FINISHED is set even when onPostExecute is skipped.
                    result.task.status = Status.FINISHED;
                    break;
                case MESSAGE_POST_PROGRESS:
                    // Static no-op; the message's task is not used.
                    onProgressUpdate();
                    break;
            }
        }
    }

    /**
     * Pairs a task with its varargs payload; a result message carries a one-element array.
     */
    private static final class TaskResultMessage<Data> {
        final AsyncTask task;
        final Data[] data;

        TaskResultMessage(AsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        public Params[] params;
    }

    public final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        @Override
        public Result call() throws Exception {
            taskInvoked.set(true);
            // Pool threads are reused, so the lowered priority stays on the thread for later
            // tasks.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return postResult(doInBackground());
        }
    };

    public final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            try {
                // done() also runs after a normal call(); taskInvoked is then true and nothing is
                // posted twice.
                if (!taskInvoked.get()) postResult(get());
            } catch (InterruptedException e) {
                AppLogger.warn("AsyncTask", e);
            } catch (ExecutionException e) {
                AppLogger.warn("AsyncTask", e);
                // doInBackground threw, so call() never posted. Posting null still lets the
                // handler set FINISHED.
                postResult(null);
            } catch (CancellationException e) {
                // Cancelled before call() started; if call() had started, it posts itself.
                if (!taskInvoked.get()) postResult(null);
            }
        }
    };

    private Result postResult(Result result) {
        // Built on the worker thread and enqueued to internalHandler, so handling happens on the
        // handler's looper thread.
        Message message = internalHandler.obtainMessage(MESSAGE_POST_RESULT, new TaskResultMessage(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Invoked on the UI thread when a progress message is handled.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected static void onProgressUpdate() {
    }

    /**
     * Runs on the handler thread with no result argument; subclasses override it.
     */
    protected void onPostExecute() {
    }

    /**
     * Override this method to perform a computation on a background thread.
     *
     * @return A result, defined by the subclass of this task.
     * @see #onPostExecute
     */
    protected abstract Result doInBackground();

    /**
     * Runs doInBackground on defaultExecutor, then onPostExecute on the main thread.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        // Set before submitting. A second execute resubmits the same FutureTask, which runs its
        // worker at most once.
        status = Status.RUNNING;
        worker.params = params;
        defaultExecutor.execute(future);
        return this;
    }


}
