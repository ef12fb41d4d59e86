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
        public static final int permissionRationale = R.string.permission_rationale;
        public static final int permissionDenied = R.string.permission_denied;
        public static final int gameFilesUrlMissing = R.string.game_files_url_missing;
        public static final int notEnoughSpace = R.string.not_enough_space;
        public static final int notificationTitle = R.string.notification_title;
        public static final int downloadError = R.string.download_error;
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
        public static final int TOAST_COLOR = R.color.toast_color;
    }

    public static final class AnimRes {
        public static final int CLICK_ANIM = R.anim.click;
        public static final int enterAnim = R.anim.enter;
        public static final int exitAnim = R.anim.exit;
    }

    public static final class DrawableRes {
        public static final int TOAST_ICON = R.drawable.toast_icon;
    }

    public static final class Drawables {
        public static final int notificationIcon = R.drawable.notification_icon;
    }
}
