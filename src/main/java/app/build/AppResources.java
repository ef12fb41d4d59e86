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

    /** Шрифты: обычный, жирный и тонкий; каждое имя, под которым их читают экраны. */
    public static final class FontFamily {
        public static final int regular = R.font.regular;
        public static final int REGULAR = R.font.regular;
        public static final int secondary = R.font.regular;
        public static final int keyFontRes = R.font.regular;
        public static final int labelFontRes = R.font.regular;
        public static final int symbolFontRes = R.font.regular;
        public static final int bold = R.font.bold;
        public static final int BOLD = R.font.bold;
        public static final int primary = R.font.bold;
        public static final int semiBold = R.font.bold;
        public static final int medium = R.font.bold;
        public static final int light = R.font.light;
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
