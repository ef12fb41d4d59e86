/*
 * Wraps the arguments of one FileUpdater.runDownload call in a Runnable so the call can be handed
 * to a thread or executor. run forwards the six stored values unchanged. fail and done are atomic
 * holders, so the same instances can be passed to several tasks that run at once.
 */
package ru.alrivio.launcher.utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function2;

public final class PollingTask implements Runnable {
    public final AtomicReference fail;
    public final FileUpdater.UpdatePlan plan;
    public final FileUpdater.FileEntry entry;
    public final Function2 onProgress;
    public final AtomicLong done;
    public final long total;

    public PollingTask(AtomicReference fail, FileUpdater.UpdatePlan plan, FileUpdater.FileEntry entry, Function2
            onProgress, AtomicLong done, long total) {
        this.fail = fail;
        this.plan = plan;
        this.entry = entry;
        this.onProgress = onProgress;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        FileUpdater.runDownload(this.fail, this.plan, this.entry, this.onProgress, this.done, this.total);
    }
}
