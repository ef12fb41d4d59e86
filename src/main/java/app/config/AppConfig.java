package app.config;

import android.os.Build;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;

import ru.alrivio.launcher.App;

/**
 * Глобальная конфигурация приложения.
 */
public final class AppConfig {

    /** Стандартный лимит. */
    public static final int DEFAULT_LIMIT = 300;

    /** Стандартное состояние. */
    public static final int DEFAULT_STATE = 0;

    /** Состояние 1. */
    public static final int STATE_1 = 1;
    /** Состояние 2. */
    public static final int STATE_2 = 2;
    /** Состояние 3. */
    public static final int STATE_3 = 3;
    /** Состояние 4. */
    public static final int STATE_4 = 4;
    /** Состояние 5. */
    public static final int STATE_5 = 5;
    /** Состояние 6. */
    public static final int STATE_6 = 6;

    /**
     * A plain static flag with no synchronization. It reads false until setEnabled is called, and
     * it is not persisted across process restarts.
     */
    public static boolean enabled;

    /** Корневой URL для CDN (API ссылок, новости, файлы); настройка alrivio.cdn направляет его на другую машину. */
    @NotNull
    public static final String CDN_BASE_URL = System.getProperty("alrivio.cdn", "https://cdn.game-project.example/mobile/");

    /** URL APK клиента. */
    @NotNull
    public static final String CLIENT_APK_URL = CDN_BASE_URL + "client.apk";

    /** URL архива игры. */
    @NotNull
    public static final String GAME_ARCHIVE_URL = CDN_BASE_URL + "game.7z";

    /** URL архива клиента. */
    @NotNull
    public static final String CLIENT_ARCHIVE_URL = CDN_BASE_URL + "client.7z";

    /** URL списка файлов. */
    @NotNull
    public static final String FILES_DATA_URL = CDN_BASE_URL + "files_data.json";

    /** URL манифеста. */
    @NotNull
    public static final String MANIFEST_URL = CDN_BASE_URL + "manifest.json";

    /** Удаление аккаунта. */
    @NotNull
    public static final String DELETE_ACCOUNT_URL = "https://game-project.example/delete-account";

    /** Политика конфиденциальности. */
    @NotNull
    public static final String PRIVACY_URL = "https://game-project.example/privacy";

    /** URL сайта. */
    @NotNull
    public static final String SITE_URL = "https://game-project.example";

    /** Форум сайта. */
    @NotNull
    public static final String FORUM_URL = "https://forum.game-project.example";

    /** Основной сайт проекта. */
    @NotNull
    public static final String SITE_ROOT_URL = "https://game-project.example";

    /** Дискорд. */
    @NotNull
    public static final String DISCORD_URL = "https://discord.gg/exampleinvite";

    /** ВК. */
    @NotNull
    public static final String VK_URL = "https://vk.ru/exampleproject";

    /** Телеграм. */
    @NotNull
    public static final String TELEGRAM_URL = "https://t.me/exampleproject";

    /** Дискорд URL. */
    @NotNull
    public static final String DISCORD_INVITE_URL = "https://discord.gg/exampleinvite";

    /** Site Main URL. */
    @NotNull
    public static final String SITE_MAIN_URL = "https://game-project.example";

    /**
     * Forum Url.
     */
    @NotNull
    public static final String FORUM_LINK_URL = "https://forum.game-project.example";

    /**
     * Ссылка на главную страницу сайта проекта.
     */
    @NotNull
    public static final String SITE_LINK_URL = "https://game-project.example";

    /**
     *  Корень данных приложения: /storage/emulated/0/Android/data/<package>/files/.
     */
    @JvmField
    @NotNull
    public static final String GAME_DATA_DIR = App.getContext().getExternalFilesDir(null).getPath() + "/";

    /**
     * Папка загрузок клиента.
     */
    @JvmField
    @NotNull
    public static final String DOWNLOADS_DIR = GAME_DATA_DIR + "downloads/";

    /**
     * Путь к основному хранилищу.
     */
    @JvmField
    @NotNull
    public static final String STORAGE_DIR = GAME_DATA_DIR;

    /**
     * Путь к файлу настроек SA-MP.
     */
    @JvmField
    @NotNull
    public static final String SETTINGS_FILE_PATH = STORAGE_DIR + "SAMP/settings.ini";

    /**
     * Список обязательных разрешений для Android 13+ (API 33) и ниже.
     */
    @NotNull
    public static final String[] REQUIRED_PERMISSIONS = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ? new String[]{
            "android.permission.RECORD_AUDIO",
            "android.permission.POST_NOTIFICATIONS"
    } : new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"
    };

    /**
     * Обязательные разрешения.
     */
    @NotNull
    public static final String[] getRequiredPermissions() {
        // REQUIRED_PERMISSIONS is chosen once, when the class loads. On API 33 and above it holds
        // 2 entries, below that 3. The same array instance is returned every time, so writing into
        // it changes the list for all callers.
        return REQUIRED_PERMISSIONS;
    }

    /**
     * Reads the shared flag, so the value is whatever the last setEnabled call stored, from any
     * thread.
     */
    public static final boolean isEnabled() {
        return AppConfig.enabled;
    }

    /**
     * Overwrites the flag for the whole process; there is no per-instance state.
     */
    public static final void setEnabled(boolean enabled) {
        AppConfig.enabled = enabled;
    }
}
