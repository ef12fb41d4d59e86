package app.build;

import ru.alrivio.mobile.R;

/**
 * Идентификаторы ресурсов приложения: каждое имя указывает на ресурс в сгенерированном R.
 */
public final class AppResources {

    public static final class Ids {
        public static final int launcherContainer = R.id.launcherContainer;
    }

    public static final class Layouts {
    }

    public static final class Strings {
    }

    public static final class FontFamily {
    }

    public static final class ColorRes {
    }

    public static final class AnimRes {
    }

    public static final class DrawableRes {
    }

    public static final class Drawables {
    }
}
