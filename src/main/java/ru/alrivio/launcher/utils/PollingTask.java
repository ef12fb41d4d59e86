package ru.alrivio.launcher.utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function2;

/**
 * Captures the arguments of FileUpdater.runDownload, so the call can be handed to anything that
 * runs a Runnable.
 */
public final class PollingTask implements Runnable {
    public final AtomicReference reference;
    public final FileUpdater.UpdatePlan callback;
    public final FileUpdater.FileEntry state;
    public final Function2 function;
    public final AtomicLong counter;
    public final long timeoutMillis;

    public PollingTask(AtomicReference reference, FileUpdater.UpdatePlan callback, FileUpdater.FileEntry state, Function2
            function, AtomicLong counter, long timeoutMillis) {
        this.reference = reference;
        this.callback = callback;
        this.state = state;
        this.function = function;
        this.counter = counter;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        // Arguments are passed through unchanged, in constructor order.
        FileUpdater.runDownload(this.reference, this.callback, this.state, this.function, this.counter, this.timeoutMillis);
    }
}
