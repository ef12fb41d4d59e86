package ru.alrivio.launcher.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the launcher activity that is in front (created, resumed or focused last).
 */
public final class ActivityTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    public static void track(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
