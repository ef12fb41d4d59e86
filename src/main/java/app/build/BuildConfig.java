package app.build;

/**
 * Конфигурация сборки приложения.
 */
public final class BuildConfig {

    /** Режим отладки. */
    public static final boolean DEBUG = false;

    /** ID приложения. */
    public static final String APPLICATION_ID = "ru.alrivio.mobile";

    /** Тип сборки. */
    public static final String BUILD_TYPE = "release";

    /** Флейвор сборки. */
    public static final String FLAVOR = "site";

    /** Код версии. */
    public static final int VERSION_CODE = 249;

    /** Версия приложения. */
    public static final String VERSION_NAME = "1.0.149";

    /** Продакшн-сборка. */
    public static final boolean IS_PRODUCTION = true;

}
