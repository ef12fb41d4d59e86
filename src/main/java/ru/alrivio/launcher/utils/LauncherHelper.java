/*
 * Static helpers for a launcher: MD5 hashing of a file and checking it against a supplied hash,
 * readable byte sizes, free-storage and network checks, a check that the game data folders exist,
 * delayed click handling, opening links, toasts, and plain-text file and log writing. The MD5
 * methods report failures through writeLogFile, which adds timestamped lines to logs.txt under
 * AppConfig.GAME_DATA_DIR. logException instead overwrites log.txt in the same directory. Nothing
 * here keeps state between calls.
 */
package ru.alrivio.launcher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import es.dmoral.toasty.Toasty;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import app.build.AppResources;
import app.config.AppConfig;
import ru.alrivio.launcher.App;

/**
 * The helpers are static and need no instance; the class extends AppCompatActivity, so
 * CONNECTIVITY_SERVICE below resolves to the constant inherited from Context.
 */
public class LauncherHelper extends AppCompatActivity {

    /**
     * Reads the file in 8 KB chunks into an MD5 digest and returns 32 lowercase hex characters. It
     * returns null, after logging, when MD5 is unavailable or the file cannot be opened. A read
     * error is thrown as a RuntimeException instead.
     */
    public static String computeFileMd5(Context context, File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            writeLogFile(context, 'e', "Exception while getting digest: " + e.getMessage());
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            writeLogFile(context, 'e', "Exception while getting FileInputStream: " + e.getMessage());
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the number non-negative, so toString(16) gives unsigned hex, but
            // leading zero digits are lost: a digest whose first byte is 0x0A yields only 31
            // characters.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Left-pads with spaces to width 32, then turns spaces into zeros, so the 31-character
            // example becomes "0a…" with full length restored.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                writeLogFile(context, 'e', "Exception on closing MD5 input stream: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true only when the computed digest equals remoteHash ignoring case, so an uppercase
     * remote hash still matches. An empty or null hash, a null file, or a null digest gives false.
     * A read error from computeFileMd5 propagates as a RuntimeException.
     */
    public static boolean verifyFileMd5(Context context, String remoteHash, File file) {
        if (TextUtils.isEmpty(remoteHash) || file == null) {
            writeLogFile(context, 'e', "MD5 string empty or updateFile null");
            return false;
        }

        String calculatedDigest = computeFileMd5(context, file);
        if (calculatedDigest == null) {
            writeLogFile(context, 'e', "calculatedDigest null");
            return false;
        }

        // Both values are logged before comparing, so a mismatch can be checked in logs.txt.
        writeLogFile(context, 'i', "Calculated digest: " + calculatedDigest);
        writeLogFile(context, 'i', "Provided digest: " + remoteHash);

        return calculatedDigest.equalsIgnoreCase(remoteHash);
    }

    public static String readStreamAsString(InputStream in) {
        // "\A" matches only at the start of input, so next() returns the whole stream as one
        // token. Each comma then gets a newline after it, and an empty stream gives "". The stream
        // is not closed here.
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next().replace(",", ",\n") : "";
    }

    /**
     * Divides by 1024 per step and picks the largest unit whose value is strictly above 1, with
     * two decimals and a Russian unit suffix. For example, 1536 gives kb = 1.5, so "1.50 КБ".
     * Exactly 1024 gives kb = 1.0, which fails the test and falls through to "1024.00 Байтов". The
     * decimal separator follows the default locale.
     */
    public static String formatByteSize(long bytes) {
        double kb = (double) bytes / 1024;
        double mb = kb / 1024;
        double gb = mb / 1024;
        double tb = gb / 1024;

        DecimalFormat df = new DecimalFormat("0.00");

        if (tb > 1) {
            return df.format(tb).concat(" ТБ");
        } else if (gb > 1) {
            return df.format(gb).concat(" ГБ");
        } else if (mb > 1) {
            return df.format(mb).concat(" МБ");
        } else if (kb > 1) {
            return df.format(kb).concat(" КБ");
        } else {
            return df.format(bytes).concat(" Байтов");
        }
    }

    /**
     * Free space on the external storage volume in whole megabytes. Any exception returns
     * 0x0FFFFFFF, a large value, rather than zero.
     */
    public static long getAvailableStorageMb() {
        try {
            final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Multiplying blocks by block size before dividing keeps precision; the two integer
            // divisions truncate, so 1.9 MB reports as 1.
            return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / 1024 / 1024;
        } catch (Exception e) {
            return 0x0FFFFFFF;
        }

    }

    /**
     * True only when all five of anim, audio, data, models and texdb exist. exists() is also true
     * for a plain file of that name.
     */
    public static boolean hasGameDataDirs() {
        File externalDir = App.getContext().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; then
        // AppConfig.STORAGE_DIR is checked instead.
        if (externalDir != null) {
            File anim = new File(externalDir, "anim");
            File audio = new File(externalDir, "audio");
            File data = new File(externalDir, "data");
            File models = new File(externalDir, "models");
            File texdb = new File(externalDir, "texdb");

            return anim.exists() && audio.exists() && data.exists() && models.exists() && texdb.exists();
        } else {
            // No external files dir: fall back to the configured storage directory
            File animDir = new File(AppConfig.STORAGE_DIR + "/anim/");
            File audioDir = new File(AppConfig.STORAGE_DIR + "/audio/");
            File dataDir = new File(AppConfig.STORAGE_DIR + "/data/");
            File modelsDir = new File(AppConfig.STORAGE_DIR + "/models/");
            File texDbDir = new File(AppConfig.STORAGE_DIR + "/texdb/");

            return animDir.exists() && audioDir.exists() && dataDir.exists() && modelsDir.exists() && texDbDir.exists();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // With no active network the info is null and the result is false; a connection still
        // being set up counts as available.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The listener runs only when the click animation ends, so the action is delayed by the
     * animation's length and the user sees the press first.
     */
    public static void animateClickListener(final View view, final View.OnClickListener listener) {
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), AppResources.AnimRes.CLICK_ANIM);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onClick(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    public static void openUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK,
                // or startActivity throws.
                if (!(context instanceof Activity)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(i);
            } catch (Exception e) {
                Toasty.error(context, "Cannot open link", Toast.LENGTH_SHORT).show();
                Log.e("LOG", "openUrl: " + e.getMessage());
            }
        } else {
            Toasty.error(context, "Link unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Long toast with the app's icon and colour, shown at the top of the screen.
     */
    public static void showCustomToast(Context context, String msg) {
        Toast toast = Toasty.custom(context, msg, AppResources.DrawableRes.TOAST_ICON, AppResources.ColorRes.TOAST_COLOR, Toast.LENGTH_LONG, true, true);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Replaces the file's contents with data (append is false). Errors are printed to the stack
     * trace and never reach the caller.
     */
    public static void writeTextFile(String filename, String data) {
        File file = new File(filename);
        try {
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
        } catch (IOException ez) {
            ez.printStackTrace();
        }

        FileWriter writer = null;
        try {
            writer = new FileWriter(filename, false);
            writer.write(data);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Writes the same log lines as writeLogFile. When logs.txt already exists, it also echoes the
     * message to Logcat at the matching level. A newly created file gets the message only on disk.
     */
    public static void logToLogcatAndFile(Activity activity, char type, String message) {
        File logFile = new File(AppConfig.GAME_DATA_DIR + "/logs.txt");
        try {
            Date currentTime = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            // true to set append to file flag
            if (logFile.exists()) {
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                if (type == 'e') {
                    Log.e("LOG", message);
                    // Entries after the first start with a newline, so each stays on its own line
                    // and the file has no trailing newline. An unknown type writes no level
                    // prefix.
                    buf.write("\nERROR: ");
                } else if (type == 'i') {
                    Log.i("LOG", message);
                    buf.write("\nINFO: ");
                } else if (type == 'w') {
                    Log.w("LOG", message);
                    buf.write("\nWARNING: ");
                }
                buf.write(simpleDateFormat.format(currentTime) + " - " + message);
                buf.flush();
                buf.close();
            } else {
                // If the file existed but createNewFile lost a race and returns false, this
                // message is dropped.
                boolean created = logFile.createNewFile();
                if (created) {
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, false));
                    if (type == 'e') {
                        buf.write("ERROR: ");
                    } else if (type == 'i') {
                        buf.write("INFO: ");
                    } else if (type == 'w') {
                        buf.write("WARNING: ");
                    }
                    buf.write(simpleDateFormat.format(currentTime) + " - " + message);
                    buf.flush();
                    buf.close();

                }
            }
        } catch (IOException e) {
            // Logging failures go only to Logcat and are not rethrown, so callers such as
            // computeFileMd5 are never interrupted by them.
            Log.e("LOG", e.toString());
            return;
        }
    }

    /**
     * Appends "LEVEL: dd.MM.yyyy HH:mm:ss - message" to logs.txt. The level is 'e', 'i' or 'w'.
     * The first entry creates the file, with no leading newline.
     */
    public static void writeLogFile(Context context, char type, String message) {
        File logFile = new File(AppConfig.GAME_DATA_DIR + "/logs.txt");
        try {
            Date currentTime = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            // true to set append to file flag
            if (logFile.exists()) {
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                if (type == 'e') {
                    buf.write("\nERROR: ");
                } else if (type == 'i') {
                    buf.write("\nINFO: ");
                } else if (type == 'w') {
                    buf.write("\nWARNING: ");
                }
                buf.write(simpleDateFormat.format(currentTime) + " - " + message);
                buf.flush();
                buf.close();
            } else {
                boolean created = logFile.createNewFile();
                if (created) {
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, false));
                    if (type == 'e') {
                        buf.write("ERROR: ");
                    } else if (type == 'i') {
                        buf.write("INFO: ");
                    } else if (type == 'w') {
                        buf.write("WARNING: ");
                    }
                    buf.write(simpleDateFormat.format(currentTime) + " - " + message);
                    buf.flush();
                    buf.close();

                }
            }
        } catch (IOException e) {
            Log.e("LOG", e.toString());
            return;
        }
    }

    /**
     * Writes the full stack trace to log.txt through writeTextFile, which overwrites the file, so
     * only the latest exception is kept.
     */
    public static void logException(Exception e) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        String s = writer.toString();
        writeTextFile(AppConfig.GAME_DATA_DIR + "/log.txt", s);

    }

    @Override
    public void onCreate(Bundle bundle) {
        // Adds nothing to the AppCompatActivity behaviour.
        super.onCreate(bundle);
    }

}
