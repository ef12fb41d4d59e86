/*
 * Opens and lists UI files, preferring a ui directory under the app's external files directory, or
 * the internal one when external storage is unavailable. When a file is not on disk, it falls back
 * to the packaged assets. Files found on disk are read in full by native code and returned as
 * in-memory streams.
 */
package ru.alrivio.mobile.core.ui;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Файлы UI: сначала из каталога ui в файлах приложения (читаются нативным кодом), иначе из assets. */
public final class UiAssets {
    public static final String DIR_NAME = "ui";

    /**
     * Resolved once by getCacheDirectory and then reused. volatile makes the value set on one
     * thread visible to others, and a race only recomputes the same path.
     */
    public static volatile File cacheDir;

    public static InputStream openStream(Context ctx, String uiRelative) throws IOException {
        File cached = new File(getCacheDirectory(ctx), uiRelative);
        // If a file exists on disk but the native read throws or returns null, a
        // FileNotFoundException is raised and assets are not tried.
        if (cached.isFile()) {
            byte[] data = null;
            try {
                data = nativeRead(cached.getAbsolutePath());
            } catch (Throwable ignored) {
                data = null;
            }
            if (data == null) {
                throw new FileNotFoundException(uiRelative);
            }
            return new ByteArrayInputStream(data);
        }
        return ctx.getAssets().open(uiRelative);
    }

    public static String[] listFiles(Context ctx, String dirRel) {
        String[] fromCache = new File(getCacheDirectory(ctx), dirRel).list();
        // An empty or missing directory on disk falls through to assets, and the result is never
        // null.
        if (fromCache != null && fromCache.length > 0) {
            return fromCache;
        }
        try {
            String[] fromAssets = ctx.getAssets().list(dirRel);
            return fromAssets == null ? new String[0] : fromAssets;
        } catch (IOException e) {
            return new String[0];
        }
    }

    public static File getCacheDirectory(Context ctx) {
        File dir = cacheDir;
        if (dir != null) {
            return dir;
        }
        // getExternalFilesDir returns null when shared storage is not available.
        File externalRoot = ctx.getExternalFilesDir(null);
        File base = externalRoot != null ? externalRoot : ctx.getFilesDir();
        dir = new File(base, DIR_NAME);
        cacheDir = dir;
        return dir;
    }

    private static native byte[] nativeRead(String path);
}
