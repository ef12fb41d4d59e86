package ru.alrivio.mobile.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Stand-in for the app's session and copy check. The real gate asks the project's session server
 * for a 32-byte session key that opens the encrypted web assets and the game; that server can't be
 * had here. Like a licence server's stand-in, this one always refuses: no key is ever made or
 * cached, so the launcher shows its offline page and the game is not started.
 */
public final class SessionGate {
    public interface Callback {
        void onResult(boolean ok);
    }

    private SessionGate() {}

    /** Answers on the main thread: always refused. */
    public static void requestSession(Callback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(false));
    }

    /** No copy check runs without the server, so no modified copy is reported. */
    public static boolean isCopyModified() {
        return false;
    }

    /** A copy of the cached key, or null: never a key here. */
    public static byte[] getCachedKey() {
        return null;
    }

    /** The cached key, handed over once: never a key here. */
    public static byte[] takeCachedKey() {
        return null;
    }

    /** Runs block once a session is open; refused here, so the user is told and nothing starts. */
    public static void ensureSession(Activity activity, Runnable block) {
        requestSession(ok -> {
            if (ok) block.run();
            else Toast.makeText(activity, "Нет связи с сервером. Проверьте интернет.", Toast.LENGTH_LONG).show();
        });
    }

    public static void wipe(byte[] bytes) {
        if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
    }
}
