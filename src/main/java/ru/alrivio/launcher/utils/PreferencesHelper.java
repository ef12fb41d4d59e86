/*
 * Reads and writes values in one private SharedPreferences file named by PREFERENCES, which each
 * method opens afresh. Simple types are stored directly. Maps, lists and arbitrary objects are
 * stored as Gson JSON strings and read back by decoding that string with the matching type. Writes
 * go through apply asynchronously, except a NICKNAME string, which is committed synchronously.
 */
package ru.alrivio.launcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class PreferencesHelper {

    /**
     * File name used by every method; the key constants below name entries in this one file.
     */
    public static final String PREFERENCES = "preferences";
    public static final String NICKNAME = "NICKNAME";
    public static final String LAST_NICKNAME = "LAST_NICKNAME";
    public static final String LAST_PASSWORD = "LAST_PASSWORD";
    public static final String SERVER_PASSWORD = "SERVER_PASSWORD";
    public static final String SERVER = "SERVER";
    public static final String FIRST_START = "FIRST_START";
    public static final String USER_FCM_REG_KEY = "USER_FCM_REG_KEY";

    public static void putBoolean(@NonNull Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putString(@NonNull Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit blocks until the value is written, so NICKNAME is stored even if the process ends
        // right after. Other keys use apply, which returns at once and writes in the background.
        if (NICKNAME.equals(key)) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void putStringMap(@NonNull Context context, String key, @NonNull HashMap<String, String> map) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // Pretty printing only adds whitespace; getStringMap reads the result back with a plain
        // Gson instance.
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting()
                .create();
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        editor.putString(key, gson.toJson(map, type));
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * toJson(list) serialises each element by its runtime class; getList decodes it into an
     * element type the caller names.
     */
    public static <T> void putList(@NonNull Context context, String key, @NonNull ArrayList<T> list) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(list));
        editor.apply();
    }

    public static <T> void putObject(@NonNull Context context, String key, T object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        Gson gson = new Gson();
        editor.putString(key, gson.toJson(object));
        editor.apply();
    }

    public static void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().remove(key).apply();
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean defaultVal) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultVal);
    }

    public static String getString(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing key gives an empty string rather than null; contains tells absence apart from
        // a stored empty value.
        return preferences.getString(key, "");
    }

    public static String getStringOrDefault(Context context, String key, String defaultVal) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultVal);
    }

    public static int getIntOrDefault(Context context, String key, int defaultVal) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultVal);
    }

    public static <T> T getObject(@NonNull Context context, String key, Class<T> classOfT) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing key gives null. A value stored under the key that is not a String makes
        // getString throw ClassCastException.
        if (preferences.contains(key)) {
            return new Gson().fromJson(preferences.getString(key, ""), classOfT);
        } else {
            return null;
        }
    }

    /**
     * Always returns a new map, empty when the key is absent, so callers need no null check.
     */
    @NonNull
    public static HashMap<String, String> getStringMap(@NonNull Context context, String key) {
        HashMap<String, String> result = new HashMap<>();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, String>>() {
            }.getType();
            result.putAll(gson.fromJson(preferences.getString(key, ""), type));
        }
        return result;
    }

    /**
     * Fills the caller's list instead of returning one. The list is cleared and refilled only when
     * the key exists, so an absent key leaves its contents unchanged.
     */
    public static <T> void getList(@NonNull Context context, String key, @NonNull ArrayList<T> result,
                                   @NonNull Class<T> resultClassOfT) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.contains(key)) {
            result.clear();
            // getParameterized builds ArrayList<T>, so elements decode as T rather than as Gson's
            // generic maps.
            result.addAll(new Gson().fromJson(preferences.getString(key, ""), TypeToken.getParameterized
                    (ArrayList.class, resultClassOfT).getType()));
        }
    }
}
