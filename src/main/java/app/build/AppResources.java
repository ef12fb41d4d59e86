package app.build;

import ru.alrivio.mobile.R;

/**
 * Идентификаторы ресурсов приложения: каждое имя указывает на ресурс в сгенерированном R.
 */
public final class AppResources {

    public static final class Ids {
        public static final int launcherContainer = R.id.launcherContainer;
        // Игровая активность: редактор прикреплений, панель команд, строка списка диалога
        public static final int root_layout = R.id.root_layout;
        public static final int cancel_button = R.id.cancel_button;
        public static final int confirm_button = R.id.confirm_button;
        public static final int save_button = R.id.save_button;
        public static final int exit_button = R.id.exit_button;
        public static final int card_0 = R.id.card_0;
        public static final int card_1 = R.id.card_1;
        public static final int card_2 = R.id.card_2;
        public static final int card_3 = R.id.card_3;
        public static final int card_4 = R.id.card_4;
        public static final int card_5 = R.id.card_5;
        public static final int card_6 = R.id.card_6;
        public static final int command_panel = R.id.command_panel;
        public static final int command_input_field = R.id.command_input_field;
        public static final int command_slash_button = R.id.command_slash_button;
        public static final int command_prev_button = R.id.command_prev_button;
        public static final int command_next_button = R.id.command_next_button;
        public static final int selected_icon = R.id.selected_icon;
        public static final int column_1 = R.id.column_1;
        public static final int column_2 = R.id.column_2;
        public static final int column_3 = R.id.column_3;
        public static final int column_4 = R.id.column_4;
        public static final int expand_label = R.id.expand_label;
        // ui/binding
        public static final int firstButton = R.id.firstButton;
        public static final int secondButton = R.id.secondButton;
        public static final int thirdButton = R.id.thirdButton;
        public static final int inputField = R.id.inputField;
        public static final int buttonBar = R.id.buttonBar;
        public static final int header = R.id.header;
        public static final int detailsIcon = R.id.detailsIcon;
        public static final int leftColumn = R.id.leftColumn;
        public static final int middleColumn = R.id.middleColumn;
        public static final int rightColumn = R.id.rightColumn;
        public static final int title = R.id.title;
        public static final int footer = R.id.footer;
        public static final int subtitle = R.id.subtitle;
        public static final int value = R.id.value;
        public static final int caption = R.id.caption;
        public static final int hint = R.id.hint;
        public static final int optionalContainer = R.id.optionalContainer;
        public static final int input = R.id.input;
        public static final int actionIcon = R.id.actionIcon;
        public static final int actionContainer = R.id.actionContainer;
        public static final int image = R.id.image;
        public static final int description = R.id.description;
        public static final int progress = R.id.progress;
        public static final int topSection = R.id.topSection;
        public static final int middleSection = R.id.middleSection;
        public static final int bottomSection = R.id.bottomSection;
        public static final int panelIcon = R.id.panelIcon;
        public static final int leftSection = R.id.leftSection;
        public static final int rightSection = R.id.rightSection;
        public static final int extraSection = R.id.extraSection;
        public static final int content = R.id.content;
        public static final int leftSeekBar = R.id.leftSeekBar;
        public static final int rightSeekBar = R.id.rightSeekBar;
        public static final int toggleSwitch = R.id.toggleSwitch;
        public static final int settingsSection = R.id.settingsSection;
        public static final int label = R.id.label;
        public static final int valueLabel = R.id.valueLabel;
        public static final int settingsFooter = R.id.settingsFooter;
        public static final int surface = R.id.surface;
        public static final int overlay = R.id.overlay;
    }

    public static final class Layouts {
        public static final int attach_edit = R.layout.attach_edit;
        public static final int command_input = R.layout.command_input;
        public static final int overlay = R.layout.overlay;
        public static final int column_list_row = R.layout.column_list_row;
        public static final int buttonBar = R.layout.button_bar;
        public static final int detailsLayout = R.layout.details_layout;
        public static final int editText = R.layout.edit_text;
        public static final int imageText = R.layout.image_text;
        public static final int progress = R.layout.progress;
        public static final int scrollPanel = R.layout.scroll_panel;
        public static final int settingsScroll = R.layout.settings_scroll;
        public static final int surfaceFrame = R.layout.surface_frame;
        public static final int textTriple = R.layout.text_triple;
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
        public static final int card_selected = R.color.card_selected;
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
