/*
 * Application subclass that, in the main process, turns on Crashlytics collection, fills the link
 * fields and creates the external files and downloads directories. It then removes an old
 * splash.png, copies the GUI button images from assets and starts a background logcat in the game
 * data directory. Other code reaches this object and its fields through the static instance.
 * Before a new logcat starts, killOldLogcats scans /proc, with readFile and readUid, to stop
 * earlier logcat processes of the same user id. Failures in the splash, asset and logcat steps are
 * caught and written to the log through LauncherHelper.
 */
package ru.alrivio.launcher;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dmoral.toasty.Toasty;

import app.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.alrivio.launcher.utils.LauncherHelper;

public class App extends MultiDexApplication {
    public static App instance;
    public static App getInstance() { return instance; }
    public static App getContext() { return instance; }

    public Integer versionCode;

    public String CDN_URL = "";
    public String clientApkUrl = "";
    public String filesDataUrl = "";
    public String vkUrl = "";
    public String siteUrl = "";
    public String discordUrl = "";
    public String SITE_ROOT_URL = "";
    public String discordInviteUrl = "";
    public String forumUrl = "";
    public String SITE_ROOT_URL_ALT = "";
    public String donateUrl = "";

    /** Ссылки и версия, которые SplashActivity получает из API (или запасные). */
    public int targetClientVersion;
    public String helpUrl = "";
    public String serversUrl = "";
    public String gameArchiveUrl = "";
    public String clientArchiveUrl = "";
    public String youtubeUrl = "";

    public String forumUrlAlt = "";
    public String siteUrlAlt;

    public String newsUrl = "";

    public String telegramUrl = "";

    @Override
    public void onCreate() {
        super.onCreate();

        // Secondary processes only publish the instance and return, so they skip Crashlytics, the
        // directories, the asset copy and logcat.
        if (!isMainProcess()) {
            instance = this;
            return;
        }

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Set before the calls below, because their error paths log through App.getInstance().
        instance = this;

        siteUrl = "https://site.example";
        forumUrl = "https://forum.site.example";
        SITE_ROOT_URL = "https://site.example";
        discordUrl = "https://chat.example/invite";
        vkUrl = "https://social.example/group";
        telegramUrl = "https://messenger.example/channel";

        discordInviteUrl = "https://chat.example/invite";
        siteUrlAlt = "https://site.example";
        forumUrlAlt = "https://forum.site.example";
        SITE_ROOT_URL_ALT = "https://site.example";

        File externalFilesPath = new File(getExternalFilesDir(null).getPath());
        if(!externalFilesPath.exists()) externalFilesPath.mkdirs();
        File downloadsPath = new File(AppConfig.DOWNLOADS_DIR);
        if(!downloadsPath.exists()) downloadsPath.mkdirs();


        // Each of these catches its own exceptions, so a failure in one does not stop the next.
        deleteOldSplash();
        copyGuiAssets();
        initLogger();
    }

    public final boolean isMainProcess() {
        String processName = null;

        // API 28 added Application.getProcessName(); older releases read /proc/self/cmdline, whose
        // first NUL-terminated field is the process name.
        if (Build.VERSION.SDK_INT >= 28) {
            processName = Application.getProcessName();
        } else {
            try (FileInputStream f = new FileInputStream("/proc/self/cmdline")) {
                byte[] buf = new byte[256];
                int n = f.read(buf);
                int end = 0;
                // end ends up just past the last byte before the first NUL, so "ru.x:svc\0" gives
                // end 8. If read returns -1 or the first byte is NUL, end stays 0 and the name
                // stays null.
                for (int i = 0; i < n && buf[i] != 0; i++) end = i + 1;
                if (end > 0) processName = new String(buf, 0, end, "UTF-8");
            } catch (Exception ignored) {}
        }

        // An unknown name counts as the main process, while a suffixed name such as package:remote
        // differs from getPackageName() and gives false.
        return processName == null || processName.equals(getPackageName());
    }

    public final void copyGuiAssets() {
        try {
            File guiDir = new File(getExternalFilesDir(null), "gui");
            if (!guiDir.exists()) guiDir.mkdirs();

            // The five images are rewritten on every call, since FileOutputStream truncates an
            // existing file.
            String[] files = {
                    "btn_microphone.png",
                    "btn_microphone_active.png",
                    "btn_interact.png",
                    "btn_interact_active.png",
                    "btn_passenger.png"
            };

            for (String fname : files) {
                File dst = new File(guiDir, fname);
                try (InputStream in = getAssets().open("gui/" + fname);
                     OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            // One missing asset or failed write ends the loop, so the remaining files are not
            // copied.
            LauncherHelper.writeLogFile(App.getInstance(), 'e', "copyGuiAssets: " + e.getMessage());
        }
    }

    public final void deleteOldSplash() {
        try {
            File oldSplash = new File(getExternalFilesDir(null), "splash.png");
            if (oldSplash.exists() && !oldSplash.delete()) {
                LauncherHelper.writeLogFile(App.getInstance(), 'e', "deleteOldSplash: not deleted");
            }
        } catch (Exception e) {
            LauncherHelper.writeLogFile(App.getInstance(), 'e', "deleteOldSplash: " + e.getMessage());
        }
    }

    public final void initLogger() {
        Runtime mRuntime = Runtime.getRuntime();
        try {
            File dataDir = new File(AppConfig.GAME_DATA_DIR);
            if (!dataDir.exists()) dataDir.mkdirs();

            // Runs first so that no leftover logcat of this user id keeps writing into logcat.txt
            // while it is recreated.
            killOldLogcats();

            File logFile = new File(AppConfig.GAME_DATA_DIR + "/logcat.txt");
            if (logFile.exists()) logFile.delete();

            // logcat.txt.1 is the single rotated copy that -n 1 keeps, so deleting both files
            // starts each session with an empty log.
            File oldLogFile = new File(AppConfig.GAME_DATA_DIR + "/logcat.txt.1");
            if (oldLogFile.exists()) oldLogFile.delete();

            logFile.createNewFile();

            // -f sets the output file, -r 4096 rotates it after 4096 KB and -n 1 keeps one rotated
            // copy, so the log stays near 8 MB.
            String[] logcatProg = new String[]{
                    "logcat",
                    "-f",
                    logFile.getAbsolutePath(),
                    "-r",
                    "4096",
                    "-n",
                    "1",
            };

            // The process is not waited on; it keeps running and is what killOldLogcats looks for
            // on a later call.
            mRuntime.exec(logcatProg);
        } catch (Exception e) {
            LauncherHelper.writeLogFile(App.getInstance(), 'e', "InitLogger error: " + e.getMessage());
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.setNetworkPreference(ConnectivityManager.DEFAULT_NETWORK_PREFERENCE);
        } catch (Exception ignored) {
        }
    }

    // завершаем оставшиеся процессы logcat этого приложения
    public static void killOldLogcats() {
        File proc = new File("/proc");
        File[] entries = proc.listFiles();
        if (entries == null) return;

        int ourPid = android.os.Process.myPid();
        int ourUid = android.os.Process.myUid();
        int killed = 0;

        for (File entry : entries) {
            String name = entry.getName();
            if (name.isEmpty() || !Character.isDigit(name.charAt(0))) continue;
            int pid;
            try { pid = Integer.parseInt(name); } catch (Exception e) { continue; }
            if (pid == ourPid) continue;

            String cmdline;
            try {
                cmdline = readFile(new File(entry, "cmdline"));
            } catch (Exception e) { continue; }

            // cmdline separates arguments with NUL bytes, so cutting at the first keeps the
            // program: "logcat\0-f\0..." becomes "logcat", and "/system/bin/logcat" passes the
            // suffix test.
            int nul = cmdline.indexOf('\0');
            if (nul >= 0) cmdline = cmdline.substring(0, nul);
            if (!(cmdline.equals("logcat") || cmdline.endsWith("/logcat"))) continue;

            try {
                // Only processes under our own uid are killed; any entry whose status can't be
                // read is skipped.
                if (readUid(entry) != ourUid) continue;

                android.os.Process.killProcess(pid);
                killed++;
            } catch (Exception e) { continue; }
        }

        Log.i("WLLogcat", "old logcat processes killed: " + killed);
        if (killed > 0)
            LauncherHelper.writeLogFile(App.getInstance(), 'i', "killOldLogcats: " + killed);
    }

    /**
     * The Uid: line lists real, effective, saved and filesystem ids, and the first is returned:
     * "Uid:\t10123\t10123\t10123\t10123" gives 10123. A missing line gives -1.
     */
    public static int readUid(File procEntry) throws IOException {
        String status = readFile(new File(procEntry, "status"));
        for (String line : status.split("\n")) {
            if (line.startsWith("Uid:")) {
                String[] parts = line.substring(4).trim().split("\\s+");
                return parts.length > 0 ? Integer.parseInt(parts[0]) : -1;
            }
        }
        return -1;
    }

    /**
     * Makes one read of up to 4096 bytes, so later content is not returned; an empty file gives
     * "".
     */
    public static String readFile(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, "UTF-8") : "";
        }
    }

    /**
     * getExternalFilesDir returns null when storage is unavailable, and the getAbsolutePath call
     * then throws, which becomes an error toast and false.
     */
    public static boolean checkStorageAccess(Activity activity) {
        try {
            File path = activity.getExternalFilesDir(null);
            path.getAbsolutePath();
            return true;
        } catch (Exception e) {
            Toasty.error(activity, "нет доступа к хранилищу!",Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
