/*
 * Funnels runnables posted to a Handler so that at most one is in flight and at most one waits.
 * run() is the entry point: it takes pendingRunnable and posts it wrapped when the running slot is
 * free, or hands it to the mode policy otherwise. The wrapper calls onFinished, which promotes the
 * waiting slot to running and posts it. All slot changes happen under a lock on runnableSlots,
 * since run() and onFinished can be called on different threads.
 */
package com.prirarix.whistle.common.base;

import android.os.Handler;

import com.prirarix.whistle.common.utils.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于处理一个Handler Post的Runnable，
 * 由两个Runnable Slot组成，一个用于正在进行的Runnable，一个用于下一个的Runnable；
 * 使用策略来决定一个正在运行的情况下如何来处理逻辑。
 */
public final class RunnableController implements Runnable {

    /**
     * 如果一个runnable进入后，发现当前完全没有runnable在执行，会直接执行，并把RunnableSlot[1]设置成pendingRunnable。
     * 如果在runnableSlots[1]被释放之前，又有一个runnable进入，则
     * 如果mode == ignore : 如果runnableSlot[0] == null， 则会把pendingRunnable放到Slot[0]里去，否则会设置成ignore这个runnable。（也就是runnableSlot[0]必须为null）
     * 如果mode == replace: 把pendingRunnable放到Slot[0]里去，相当于Slot[0]的runnable被取代。
     */
    public enum MODE {
        IGNORE,
        REPLACE
    }

    private static final Map<String, int[]> sizeCache = new HashMap<>();


    /**
     * Index 1 holds the runnable posted or running and index 0 the one waiting; null means the
     * slot is free.
     */
    private Runnable[] runnableSlots = new Runnable[2];

    private Runnable pendingRunnable;

    private Handler worker;

    protected String tag;

    private MODE mode;


    @Override
    public void run() {
        synchronized (runnableSlots) {
            if (runnableSlots[1] == null) {
                AppLogger.info(tag, "run()  : Need to Post a Runnable to Worker.");
                // Whatever pendingRunnable holds when run() is called is what gets scheduled.
                runnableSlots[1] = pendingRunnable;
                if (worker != null) {
                    AppLogger.info(tag, "run()  : post an Runnable to Worker");
                    worker.post(wrap(runnableSlots[1]));
                } else {
                    AppLogger.info(tag, "run()  : but Worker is null");
                }
            } else { // There was an Runnable running
                switch (mode) {
                    case IGNORE:
                        ignoreMode();
                        break;
                    case REPLACE:
                        replaceMode();
                        break;
                    default:
                        break;
                }
            }

        }

    }

    private Runnable wrap(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    onFinished();
                }
            }
        };
    }

    private void onFinished() {
        synchronized (runnableSlots) {
            // Example: A runs, B arrives and waits in slot 0; when A finishes, B moves to slot 1
            // and is posted. If nothing waited, slot 1 becomes null and the next run() posts at
            // once.
            runnableSlots[1] = runnableSlots[0];
            runnableSlots[0] = null;
            if (runnableSlots[1] != null && worker != null) {
                worker.post(wrap(runnableSlots[1]));
            }
        }
    }

    private void ignoreMode() {
        if (runnableSlots[0] == null) {
            AppLogger.info(tag, "ignoreMode()  : An Runnable is on-going, we can put a new Runnable as waiting state");
            runnableSlots[0] = pendingRunnable;
        } else {
            AppLogger.info(tag, "ignoreMode()  : An Runnable is on-going and another Runnable is waiting, " +
                    "we will ignore this onUpdate");
        }
    }

    private void replaceMode() {
        if (runnableSlots[0] == null) {
            AppLogger.info(tag, "replaceMode()  : An Runnable is on-going, we can put a new Runnable as waiting state");
            runnableSlots[0] = pendingRunnable;
        } else {
            // With A running and B waiting, REPLACE lets a newer C overwrite B, while IGNORE drops
            // C and keeps B.
            runnableSlots[0] = pendingRunnable;
            AppLogger.info(tag, "replaceMode()  : An Runnable is on-going and another Runnable is waiting, " +
                    "we will replace this waiting runnable");
        }
    }
}
