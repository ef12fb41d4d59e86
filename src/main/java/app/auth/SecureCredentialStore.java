/*
 * Keeps per-login passwords in a private SharedPreferences file, encrypted with AES-GCM under one
 * 256-bit AES key held in the Android Keystore. saveCredential encrypts with an IV chosen by the
 * cipher and stores "base64(iv):base64(ciphertext)" under a key built from the lowercased login.
 * loadCredential splits that blob and decrypts it; on any failure it deletes the entry and returns
 * null. getOrCreateSecretKey runs on every save and load and creates the key on first use. A
 * separate "remember" flag sits in the same preferences file and defaults to true.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM через Android Keystore — любое число аккаунтов.
 */
public final class SecureCredentialStore {
    public static final String PREFS_NAME = "wl_auth";
    public static final String KEY_ALIAS = "wl_auth_v1";
    public static final String KEY_REMEMBER = "remember";

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lookup is case-insensitive: "Alice" and "alice" both map to "p:alice". A null login maps to
     * "p:", the same key as an empty login, and the "p:" prefix keeps these keys apart from the
     * "remember" flag.
     */
    public static String prefKey(String login) {
        return "p:" + (login == null ? "" : login.toLowerCase(Locale.ROOT));
    }

    public static boolean isRemembered(Context context) {
        try {
            // The default of true applies both when the flag was never written and when reading
            // fails.
            return getPrefs(context).getBoolean(KEY_REMEMBER, true);
        } catch (Exception ignored) {
            return true;
        }
    }

    public static void setRemembered(Context context, boolean remembered) {
        try {
            getPrefs(context).edit().putBoolean(KEY_REMEMBER, remembered).apply();
        } catch (Exception ignored) {
        }
    }

    public static void saveCredential(Context context, String login, String password) {
        // Null or empty input is ignored, so any password stored earlier for this login stays in
        // place.
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
            // The cipher picks the IV during init, and decryption needs the same IV, so it is
            // stored in front of the ciphertext; doFinal's output also carries the GCM tag.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            String blob = Base64.encodeToString(iv, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            getPrefs(context).edit()
                    .putString(prefKey(login), blob)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    public static String loadCredential(Context context, String login) {
        try {
            String blob = getPrefs(context).getString(prefKey(login), null);
            if (blob == null) {
                return null;
            }
            int sep = blob.indexOf(':');
            // sep <= 0 rejects a blob with no colon or with an empty IV part; such an entry
            // returns null but is left stored.
            if (sep <= 0) {
                return null;
            }
            byte[] iv = Base64.decode(blob.substring(0, sep), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(blob.substring(sep + 1), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A different key, altered bytes or a wrong IV all make doFinal throw, which leads to
            // the catch below.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Every failure deletes the entry, including decode errors and a replaced Keystore
            // key, so later loads for this login return null at once.
            removeCredential(context, login);
            return null;
        }
    }

    public static void removeCredential(Context context, String login) {
        try {
            getPrefs(context).edit().remove(prefKey(login)).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * If the alias holds something other than a secret key, it is deleted and a new key is
     * generated; blobs saved under the old key then fail in loadCredential, which removes them one
     * by one.
     */
    public static SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            keyStore.deleteEntry(KEY_ALIAS);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM mode with no padding, matching the "AES/GCM/NoPadding"
        // transformation used by both save and load.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        generator.init(spec);
        return generator.generateKey();
    }
}
