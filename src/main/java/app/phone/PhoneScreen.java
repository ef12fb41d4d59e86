/*
 * Drives a phone overlay drawn on top of the host screen, with a home grid, calls, contacts, SMS,
 * notifications, GPS places and a music player. Server events enter through handlePhoneCommand and
 * update shared fields such as contacts, threads, recentCalls, the GPS caches and the counters. A
 * page is redrawn only when it is on screen, and every page is rebuilt from those fields by
 * refreshScreen. User actions leave through enqueueEvent, which sends at most one command every
 * 200 ms. openScreen must run before any page is built, because it sets visible and leads to
 * buildLayout, which creates ui and the containers the builders fill; closePanel drops those views
 * again. One MediaPlayer at a time plays radio streams or playlist tracks, and its callbacks
 * ignore any player that is no longer the current one.
 */
package app.phone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;
// Экран «телефон»: сетка приложений, звонки, контакты, сообщения, GPS и плеер.
public class PhoneScreen {

    /**
     * A confirmation waiting on the user, held in activeCall and drawn by refreshNotice. title is
     * the question, subtitle is the text of the confirm button, action runs on confirm, and
     * enabled selects the red button style used for destructive actions.
     */
    public static final class PendingAction {
        public String title;
        public String subtitle;
        public Runnable action;
        public boolean enabled;

        public PendingAction() {}
    }

    /**
     * Conversation keyed by the other side's account number (id). Each message is an Object[] of
     * {mine Boolean, text String, time Long in seconds, flag Boolean}. unreadCount feeds the
     * badges, flags counts unread messages from list loads that have not yet been reported with
     * "smsseen", and lastTime orders the thread list.
     */
    public static final class ChatThread {
        public int unreadCount; public int flags; public long lastTime;
        public final List<Object[]> messages = new ArrayList<>();
        public final int id; public String label;
        /**
         * label is never stored as null; threadTitle falls back to the account number when the
         * cleaned label is empty.
         */
        public ChatThread(int id, String label) { this.id = id; this.label = label == null ? "" : label; }
    }

    public static final String TAG = "PhoneScreen";
    public static final int PADDING_DP = 16;
    public static final long SHORT_DELAY_MS = 3500;
    public static final long LONG_DELAY_MS = 5000;
    public static final long FADE_MS = 200;
    public static final int DAYS_PER_WEEK = 7;
    public static final int MAX_TEXT_LENGTH = 100;
    public static final int MAX_DIAL_LENGTH = 7;
    public static final int ITEM_MARGIN_DP = 20;
    public static final int HOURS_PER_DAY = 24;
    public static final float BUTTON_SIZE_DP = 34f;
    public static final float BUTTON_SIZE_DP2 = 70f;
    public static final float DIM_ALPHA = 0.55f;
    /**
     * Each row is {key passed to openApp, caption, icon name, accent colour}. buildHomeScreen lays
     * them out four to a row.
     */
    public static final String[][] MENU_ITEMS = {
            {"car", "Транспорт", "car", "#f0a02a"},
            {"house", "Жильё", "house", "#e8894c"},
            {"fam", "Семья", "family", "#ec5f9e"},
            {"org", "Фракция", "shield", "#8f73f0"},
            {"gps", "GPS", "pin", "#2fbf86"},
            {"quest", "Квесты", "quest", "#2fa6e0"},
            {"bp", "Пропуск", "ticket", "#f07c1a"},
            {"music", "Музыка", "music", "#b06cf0"},
            {"pets", "Питомцы", "paw", "#f0626f"},
            {"donate", "Донат", "gem", "#f0b21a"},
            {"help", "Помощь", "help", "#7d8aa0"},
            {"menu", "Меню", "sliders", "#5a667a"},
    };
    /**
     * Same row shape as MENU_ITEMS, drawn in the dock at the bottom of the home screen. "taxi"
     * opens the service confirmation instead of a tab.
     */
    public static final String[][] CALL_ITEMS = {
            {"calls", "Телефон", "call", "#2fc77a"},
            {"contacts", "Контакты", "book", "#4d7fe6"},
            {"sms", "SMS", "chat", "#2aa3e6"},
            {"taxi", "Такси", "taxi", "#f0b21a"},
    };
    /**
     * Rows are {service id, caption, icon, colour, description}. The id is the COMMAND_MAP key and
     * the number sent with "svc".
     */
    public static final Object[][] EMERGENCY_CALLS = {
            {4, "Такси", "taxi", "#f0b21a", "Приедет туда, где вы стоите"},
            {1, "Полиция", "badge", "#4d7fe6", "Приедет патруль"},
            {2, "Скорая помощь", "cross", "#f0524a", "Приедут медики"},
    };
    /**
     * The keys are the apps that openApp opens inside the phone; any other key is forwarded to the
     * server as "app <key>". The values tint the page background in createHolderView.
     */
    public static final Map<String, Integer> ICON_COLORS = new HashMap<>();
    /**
     * Indexed by the call kind 0..2 stored in recentCalls: {caption, icon name}.
     */
    public static final String[][] CALL_DIRECTIONS = {
            {"Исходящий", "outcall"}, {"Входящий", "incall"}, {"Пропущенный", "incall"}
    };
    /**
     * Index 0 is Sunday; formatTodayDate looks the names up here.
     */
    public static final String[] WEEKDAY_NAMES = {"воскресенье", "понедельник", "вторник",
            "среда", "четверг", "пятница", "суббота"};

    // Названия месяцев в родительном падеже для полной даты.
    public static final String[] MONTH_NAMES = {"января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};

    static {
        ICON_COLORS.put("calls", 0xff2fc77a);
        ICON_COLORS.put("contacts", 0xff4d7fe6);
        ICON_COLORS.put("sms", 0xff2aa3e6);
        ICON_COLORS.put("music", 0xffb06cf0);
        ICON_COLORS.put("gps", 0xffff9000);
    }

    /**
     * Service id to {confirmation question, confirm button caption, service name used in the
     * cancel question}. confirmServiceCall reads this map for both dialogs.
     */
    public static final Map<Integer, String[]> COMMAND_MAP = new HashMap<>();

    static {
        COMMAND_MAP.put(4, new String[]{"Вызвать такси? Дождитесь водителя после того, как он примет заказ", "Вызвать такси", "такси"});
        COMMAND_MAP.put(1, new String[]{"Вызвать полицию? За ложный вызов придётся заплатить штраф", "Вызвать полицию", "полиции"});
        COMMAND_MAP.put(2, new String[]{"Вызвать скорую помощь? За ложный вызов придётся заплатить штраф", "Вызвать скорую", "скорой помощи"});
    }

    /**
     * Host the root view is added to; system services, preferences and the outgoing event channel
     * (sendUiEventSafe) all go through it.
     */
    public final SAMP context;
    /**
     * Full-screen container that stays hidden until openScreen. A tap on its empty area around the
     * phone goes through onBackClick.
     */
    public final FrameLayout root;
    /**
     * Every delayed task (clock, status, send throttle, music progress, banners) is posted on the
     * main thread through this handler, so removeCallbacks on it cancels them.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * null while the phone is closed; buildLayout creates it from the screen height, and every
     * builder calls it, so builders run only while visible.
     */
    public ViewFactory ui;
    public boolean visible = false;

    /**
     * Keyed by account number. Threads survive closing and reopening the phone and are cleared
     * only by "phone:reset".
     */
    public final Map<Integer, ChatThread> threads = new HashMap<>();
    /**
     * Ids of list-loaded SMS already folded into threads, so a repeated or appended list does not
     * add the same message twice.
     */
    public final Set<Integer> seenIds = new HashSet<>();
    /**
     * Newest first, at most 50 entries of {name String, number Integer, kind Integer, time Long in
     * seconds}.
     */
    public final List<Object[]> recentCalls = new ArrayList<>();
    /**
     * null until "phone:music" arrives; applyLists then makes both non-null, which also stops
     * openApp from asking again.
     */
    public JSONArray musicList = null, playlist = null;
    /**
     * callState 0 means no call. calledServiceId is the id of a service already called, 0 for
     * none, and comes from "s" in readCounters.
     */
    public int missedCalls = 0, callState = 0, simOff, callerNumber, phoneNumber, calledServiceId = 0, balance;
    public String callerName = "", musicSource = "r";
    /**
     * startTime is the call start in milliseconds; currentTab null means the home screen is shown.
     */
    public long startTime = 0; public String currentTab = null;
    /**
     * mode picks a sub-page inside the current tab and is empty for the main page. activeSection
     * is "keys", "rec" or "svc" on the calls tab, and smsView is "c" or "n" on the SMS tab.
     */
    public String mode = "", activeSection = "keys", smsView = "c", searchText = "";
    /**
     * playState is one of "stop", "load", "play" or "pause". sourceType is the list ("r" radio,
     * "p" playlist) of the item in the player, which can differ from musicSource, the list shown
     * on the tab.
     */
    public String playState = "stop", sourceType = "";
    public String playerError = "";
    /**
     * currentTrackIndex is -1 when no item has been chosen.
     */
    public int currentTrackIndex = -1, activeCallId;
    /**
     * selectedId is the contact id shown on the contact card, activeChatId the account number of
     * the open chat, and activeMessageId the id of the open notification.
     */
    public int maxContacts = 60, activeChatId = 0, activeMessageId = 0, selectedId = -1;
    /**
     * The confirmation dialog on screen, or null. Back, the dim layer and the cancel button all
     * clear it.
     */
    public PendingAction activeCall = null;
    /**
     * volume is 0..100 and kept in preferences. lastMusicFlag is the last value sent with "mus",
     * so the server hears only changes.
     */
    public int volume = 70, lastMusicFlag = 0;
    /**
     * Root GPS payload from "phone:gps" without "s"; null until it arrives, and the GPS page shows
     * a loading label meanwhile.
     */
    public JSONObject currentObject = null;
    /**
     * GPS section payloads keyed by section id, cleared each time the GPS app is opened.
     */
    public final Map<String, JSONObject> cachedObjects = new HashMap<>();
    /**
     * Every GPS list item seen by buildList, keyed by its id, so later pages can show its name and
     * hint.
     */
    public final Map<String, JSONArray> arraysById = new HashMap<>();
    /**
     * Path of opened GPS sections; the last id is the one on screen and goBack pops it.
     */
    public final List<String> gpsIds = new ArrayList<>();
    /**
     * Id of the GPS item whose number page is open.
     */
    public String activeKey = "";
    // имя и дистанция цели GPS-маршрута (-1 — дистанция неизвестна)
    public String gpsName = null;
    public double distance = -1;
    /**
     * Text of every input, keyed by field name. resetFields seeds each key with "", and many
     * readers call get(...) and then trim or measure the result without a null check.
     * selectedIndex holds the contact id picked as SMS recipient, -1 for none.
     */
    public final Map<String, String> fieldValues = new HashMap<>(); public int selectedIndex = -1;
    /**
     * Character counters by field key, refreshed on every keystroke by onFieldChanged.
     */
    public final Map<String, TextView> fieldViews = new HashMap<>();
    /**
     * Loading-dots indicator in the phone header, visible while music plays or loads.
     */
    public SliderWidgets.LoadingDots callDialog;
    /**
     * musicLoaded is true only between onPlayerPrepared and releasePlayer; every call into player
     * that needs a prepared state checks it first.
     */
    public boolean musicPlaying = false, musicLoaded = false;
    public MediaPlayer player;
    /**
     * Outgoing commands, first in first out, drained by sendNextEvent.
     */
    public final ArrayDeque<String> commandQueue = new ArrayDeque<>();
    /**
     * lastSendTime is in uptime milliseconds. sendPending is true while a sendTickTask is posted,
     * so at most one tick waits at a time.
     */
    public long lastSendTime = 0; public boolean sendPending = false;
    /**
     * bannerChatId is the chat opened by tapping the SMS banner. imeHeight is the keyboard height
     * in pixels, and bottomOffset the phone's distance from the bottom edge.
     */
    public int bannerChatId = 0, imeHeight = 0, bottomOffset = 0;
    public long animStart = 0;
    /**
     * Only the ringing pulse animators are kept here; refreshCallBanner, buildLayout and
     * closePanel cancel them.
     */
    public final List<ValueAnimator> animators = new ArrayList<>();
    // пока плеер в режиме "p" и играет, обновляет его состояние раз в полсекунды
    public final Runnable musicProgressTask = new Runnable() { @Override public void run() { updatePlayback(); if ("p".equals(sourceType) && "play".equals(playState)) uiHandler.postDelayed(this, 500); } };
    public final Runnable hideStatusTask = () -> hideStatus();
    public final Runnable sendTickTask = () -> runQueuedSend();
    public final Runnable hideChatTask = () -> hideChat();
    /**
     * Each is null until its first load from the server, and null is what the pages treat as
     * "loading". messages holds SMS (type 0) and notifications (type 1) together.
     */
    public JSONArray contacts = null, blacklist = null, messages = null;
    public LinearLayout contactList;
    /**
     * Unread total sent by the server as "u", used by unreadSmsCount until the message list is
     * loaded.
     */
    public int unreadTotal;
    /**
     * While false, updateMusicUi rebuilds the player panel on each music change.
     */
    public boolean musicPanelReady;
    public LinearLayout bottomBar, messageList, playerPanel, recipientList, musicLayout;
    /**
     * callStatusLabel is rewritten every second by clockTask; dialText is the number display on
     * the keypad.
     */
    public TextView callStatusLabel, statusView, dateView, durationLabel, dialText, positionLabel;
    /**
     * Index 0 is the status-bar clock added by buildLayout; later entries belong to the page on
     * screen.
     */
    public final List<TextView> clockViews = new ArrayList<>();
    /**
     * Containers created by buildLayout and nulled by closePanel; inputPanel holds the current
     * page, centerFrame the dialog, callBanner the call screen and callPanel the SMS banner.
     */
    public FrameLayout callPanel, chatPanel, centerFrame, playerCard, inputPanel, callBanner, phoneLayout;
    public SliderWidgets.SliderView progressSlider;
    /**
     * Stops when the screen is not visible and reposts itself every second otherwise. dateView
     * receives the date text, not the time.
     */
    public final Runnable clockTask = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            String time = currentTimeText();
            for (TextView tv : clockViews) tv.setText(time);
            if (dateView != null) dateView.setText(formatTodayDate());
            if (callStatusLabel != null) callStatusLabel.setText(buildTitleText());
            // Reposting from inside run keeps a single chain; showScreen removes any pending run
            // before posting, so chains never stack.
            uiHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds only the hidden root; the phone itself is drawn later by buildLayout. The insets
     * listener keeps imeHeight current for keyboard handling, and the saved volume is read back
     * clamped to 0..100, staying 70 when reading preferences fails.
     */
    public PhoneScreen(SAMP ctx) {
        context = ctx;
        // Taps on the empty area around the phone land on root and go back; phoneLayout is
        // clickable as well, so taps inside the phone stop there.
        root = new FrameLayout(ctx); root.setVisibility(View.GONE); root.setClickable(true);
        root.setOnClickListener(v -> onBackClick(v));
        ctx.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> onApplyInsets(v, insets));
        resetFields(); try { volume = Math.max(0, Math.min(100, getPhonePreferences().getInt("vol", 70))); } catch (Exception ignored) {}
    }

    // Часовой пояс московский (GMT+3) задан явно, чтобы «сегодня/вчера» не зависели
    // от таймзоны телефона. Calendar не потокобезопасен, поэтому свежий на каждый вызов.
    public static Calendar toCalendar(long timeMs) { Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00"), Locale.ROOT); c.setTimeInMillis(timeMs); return c; }

    // Дистанция в метрах или километрах; для отрицательной или NaN — пустая строка.
    public static String formatDistance(double meters) {
        if (!(meters >= 0.0)) return "";
        // Rounds to whole tens with a floor of 10: 3 m gives "10 м" and 347 m gives "350 м". From
        // 995 m on the rounding would reach 1000, so those distances take the kilometre branch.
        if (meters < 995.0) return Math.max(10L, Math.round(meters / 10.0) * 10L) + " м";
        // For 1234 m this gives "1,2 км" and for 12 345 m "12 км"; the decimal point is replaced
        // by a comma.
        return (meters < 10000.0 ? String.format(Locale.ROOT, "%.1f", meters / 1000.0)
                : String.valueOf(Math.round(meters / 1000.0))).replace('.', ',') + " км";
    }

    // Полная дата по времени в секундах: «5 марта 2024, 09:07».
    public static String formatFullDate(long timeSec) {
        Calendar c = toCalendar(timeSec * 1000L);
        return c.get(Calendar.DAY_OF_MONTH) + " " + MONTH_NAMES[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR) + ", "
                + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    /**
     * Orders chat messages by element 2, their time in seconds, oldest first; every message array
     * must hold a Long there.
     */
    public static int compareByTime(Object[] first, Object[] second) { return Long.compare((Long) first[2], (Long) second[2]); }

    /**
     * Cover text for radio stations. After colour tags are removed, one word of up to four
     * characters is kept whole ("Jazz"), a longer single word gives its first two characters
     * ("Europa" gives "Eu"), and two or more words give the first letter of each of the first two
     * ("Rock FM" gives "RF"). Empty input gives "".
     */
    public static String getInitials(String name) {
        String[] parts = stripColorTags(name).split("\\s+"); List<String> words = new ArrayList<>();
        for (String p : parts) if (!p.isEmpty()) words.add(p);
        if (words.isEmpty()) return "";
        if (words.size() == 1) return words.get(0).length() <= 4 ? words.get(0) : words.get(0).substring(0, 2);
        return words.get(0).substring(0, 1) + words.get(1).substring(0, 1);
    }

    /**
     * Picked by overload resolution when the argument is typed as ViewGroup, as in onNewSms; the
     * group must be a ScrollView for the cast.
     */
    public static void scrollToBottom(ViewGroup group) { ((ScrollView) group).fullScroll(View.FOCUS_DOWN); }

    // Расходящийся круг: растёт до 1.4 и гаснет за первые 70% анимации.
    public static void applyPulse(View view, ValueAnimator animator) {
        // Example: at value 0.35, progress is 0.5, so the circle is scaled to 1.2 and half
        // transparent; from 0.7 on it stays at 1.4 and invisible until the animation repeats.
        float value = (Float) animator.getAnimatedValue();
        float progress = value / 0.7f;
        float scale = Math.min(1f, progress) * 0.4f + 1f;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(value < 0.7f ? 1f - progress : 0f);
    }

    // Стабильный оттенок (0..359) по имени.
    public static int colorHueFor(String name) {
        // The running value is reduced modulo 360 at each step, so it never overflows. For "Ab":
        // 65, then (65 * 31 + 98) % 360 = 313. Underscores and colour tags are removed first, so
        // "Ivan_Ivanov" and "Ivan Ivanov" get the same hue; an empty name gives 0.
        String clean = cleanName(name);
        int hue = 0;
        for (int i = 0; i < clean.length(); i++) hue = (hue * 31 + clean.charAt(i)) % 360;
        return hue;
    }

    // Число с разделением разрядов пробелами.
    public static String formatWithSpaces(long value) {
        // Works on the absolute value and adds the sign back at the end: 1234567 gives "1 234 567"
        // and -1500 gives "-1 500".
        String digits = String.valueOf(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before each digit whose distance from the end is a multiple of three,
            // except the first digit.
            if (i > 0 && (digits.length() - i) % 3 == 0) sb.append(' ');
            sb.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + sb;
    }

    /**
     * Midnight of the current day in the fixed GMT+3 zone, in milliseconds; formatShortTime and
     * formatRelativeDate compare against it.
     */
    public static long startOfToday() {
        Calendar c = toCalendar(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Letters for contact avatars; underscores count as spaces. "Ivan_Ivanov" gives "II", "Ivan"
     * gives "Iv", and an empty or blank name gives "?". makeAvatar upper-cases the result.
     */
    public static String avatarInitials(String name) {
        String[] parts = cleanName(name).split("\\s+"); List<String> words = new ArrayList<>();
        for (String p : parts) if (!p.isEmpty()) words.add(p);
        if (words.isEmpty()) return "?";
        if (words.size() == 1) return words.get(0).substring(0, Math.min(2, words.get(0).length()));
        return words.get(0).substring(0, 1) + words.get(1).substring(0, 1);
    }

    /**
     * Adapts a click to an option callback: the chosen option key goes to the consumer and the
     * view is ignored.
     */
    public static void acceptOnClick(Consumer consumer, String value, View view) { consumer.accept(value); }

    /**
     * Pads to two digits: 7 gives "07" and 12 gives "12"; values of 100 or more keep all their
     * digits.
     */
    public static String twoDigits(int v) { return (v < 10 ? "0" : "") + v; }

    // Сначала избранные (флаг в поле 3), затем по имени.
    public static int compareContacts(Collator collator, JSONArray first, JSONArray second) {
        boolean firstFavorite = first.optInt(3) != 0;
        if (firstFavorite != (second.optInt(3) != 0)) return firstFavorite ? -1 : 1;
        return collator.compare(cleanName(first.optString(1)), cleanName(second.optString(1)));
    }

    /**
     * Adapts a click listener to a plain Runnable; the clicked view is ignored.
     */
    public static void runAction(Runnable runnable, View view) { runnable.run(); }

    /**
     * Arguments are compared in reverse, so the thread with the newest message comes first.
     */
    public static int compareThreadsByTime(ChatThread first, ChatThread second) { return Long.compare(second.lastTime, first.lastTime); }

    // Время за сегодня, «вчера» или дата дд.мм; время в секундах.
    public static String formatShortTime(long timeSec) {
        long timeMs = timeSec * 1000L;
        Calendar c = toCalendar(timeMs);
        // The "yesterday" branch covers the 24 hours before midnight in GMT+3, not the phone's own
        // zone.
        long today = startOfToday();
        if (timeMs >= today) return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
        if (timeMs >= today - 86400000L) return "вчера";
        return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1);
    }

    /**
     * Display form of a name: "{FF0000}Ivan_Ivanov " becomes "Ivan Ivanov". null becomes ""
     * through stripColorTags.
     */
    public static String cleanName(String name) { return stripColorTags(name).replace('_', ' ').trim(); }

    // Убирает цветовые теги вида {RRGGBB}.
    public static String stripColorTags(String text) { return text != null ? text.replaceAll("\\{[0-9a-fA-F]{6}\\}", "") : ""; }

    /**
     * Hours and minutes in GMT+3, used for every clock label.
     */
    public static String currentTimeText() {
        Calendar c = toCalendar(System.currentTimeMillis());
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }


    /**
     * Wraps a Holder into a full page: a header row with the back badge, the centred title and
     * either holder.header or a spacer of the badge's size, so the title stays centred; then the
     * body; then the optional footer with a fading background. columns 1 gives a fixed body, any
     * other value a ScrollView, and 2 also scrolls to the bottom once laid out.
     */
    public final View createHolderView(Holder holder) {
        // The page glow uses the current app's ICON_COLORS colour; tabs without an entry get the
        // fallback.
        int app = ICON_COLORS.containsKey(currentTab) ? ICON_COLORS.get(currentTab) : -0x7000;
        var root = ui.createVerticalLayout();
        root.setClickable(true);
        root.setBackground(ui.createBackgroundBuilder(0f)
                .addLinearStop(180f, new int[]{0xFF17131A, 0xFF0D1117, 0xFF0A0E14}, new float[]{0f, 0.52f, 1f})
                .addRadialGradient(95, 42f, 50f, -6f, ViewFactory.withAlpha(app, 0.34f), 0.62f));
        var row = ui.createHorizontalRow();
        ui.setPaddingDp(row, 5.6f, 1.5f, 1.1f, 1.5f);
        var back = createBadge("back", 0xFFF4EBE1, 0x14FFFFFF);
        // The back badge uses onBackClick, which returns straight to the home screen from any page
        // of a tab.
        back.setOnClickListener(v -> onBackClick(v));
        row.addView(back);
        var title = ui.createEllipsizedText(holder.title, 1.9f, 0xFFF4EBE1, ui.fontMedium);
        title.setGravity(17);
        row.addView(title, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 0.6f, 0, 0.6f));
        if (holder.header != null) {
            row.addView(holder.header);
        } else {
            row.addView(ui.createSpacer(3.8f, 3.8f));
        }
        root.addView(row, ViewFactory.linearParams(-1, -2));
        if (holder.columns == 1) {
            ui.setPaddingDp(holder.bodyView, 0.3f, 1.6f, 3.4f, 1.6f);
            root.addView(holder.bodyView, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            var scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(true);
            scroll.setFillViewport(true);
            ui.setPaddingDp(holder.bodyView, 0.3f, 1.6f, 3.4f, 1.6f);
            scroll.addView(holder.bodyView, new FrameLayout.LayoutParams(-1, -2));
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            // Posted because fullScroll needs the measured content height, which exists only after
            // layout; chat pages use this to open at the newest message.
            if (holder.columns == 2) {
                scroll.post(() -> scrollToBottom(scroll));
            }
        }
        if (holder.footer != null) {
            var footer = ui.createVerticalLayout();
            ui.setPaddingDp(footer, 1f, 1.4f, 3.2f, 1.4f);
            footer.setBackground(ui.createBackgroundBuilder(0f)
                    .addLinearStop(180f, new int[]{0x000A0E14, 0xE60A0E14, 0xE60A0E14}, new float[]{0f, 0.3f, 1f}));
            footer.addView(holder.footer, ViewFactory.linearParams(-1, -2));
            root.addView(footer, ViewFactory.linearParams(-1, -2));
        }
        return root;
    }


    /**
     * One-field form page. The first argument becomes the page title, value becomes the field
     * hint, and the last argument becomes the field's maximum length in createInputField. The
     * button sends tag to handleAction, which also runs from the keyboard's Done key.
     */
    public final Holder buildPanel(String placeholder, String tag, String value, String actionText, String helperText, int inputType) {
        var holder = new Holder();
        holder.title = placeholder;
        var body = ui.createVerticalLayout();
        // The rename page shows which contact is being renamed; selectedId must point at a loaded
        // contact for the row to appear.
        JSONArray contact = "ren".equals(tag) ? findContactById(selectedId) : null;
        if (contact != null) {
            var row = ui.createHorizontalRow();
            row.addView(makeAvatar(contact.optString(1), false, 3));
            row.addView(ui.createEllipsizedText(cleanName(contact.optString(1)), 1.4f, 0x94F4EBE1, ui.fontSemiBold), ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0, 0, 0, 0.8f));
            body.addView(row, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0, 0, 1.2f, 0));
        }
        body.addView(createInputField(tag, value, inputType, 1, true, false), ViewFactory.linearParams(-1, ui.toPixelSize(4.8f)));
        body.addView(createHintText(helperText), ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.9f, 0.3f, 1.8f, 0.3f));
        body.addView(createActionButton(actionText, null, 0, v -> handleAction(tag)));
        holder.bodyView = body;
        return holder;
    }


    /**
     * Shows a short message as a toast inside the phone. animate selects the neutral style,
     * success the success style (with a different accent on the GPS tab), and anything else the
     * error style. The message does nothing while statusView is null, that is while the phone is
     * closed.
     */
    public final void showStatus(String text, boolean success, boolean animate) {
        if (statusView == null) {
            return;
        }
        statusView.setText(stripColorTags(text));
        var color = animate ? 0x66B8C6D4 : (success ? ("gps".equals(currentTab) ? 0xD9FF9000 : 0x733DD68C) : 0x80FF6159);
        statusView.setTextColor(success || animate ? 0xFFF4EBE1 : 0xFFFFC9C4);
        statusView.setBackground(ui.createStrokedDrawable(0xF0161A21, color, success && "gps".equals(currentTab) ? 0.16f : 0.12f, 2));
        statusView.setMaxWidth(ui.toPixelSize(28.599998f));
        statusView.setVisibility(View.VISIBLE);
        statusView.setTranslationY(-ui.scaleFloat(3));
        statusView.setAlpha(0);
        statusView.animate().translationY(0).alpha(1).setDuration(350).start();
        // Removing the pending hide first restarts the timer, so each new message stays for the
        // full SHORT_DELAY_MS.
        uiHandler.removeCallbacks(hideStatusTask);
        uiHandler.postDelayed(hideStatusTask, SHORT_DELAY_MS);
    }


    public final void hideStatus() {
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
    }


    /**
     * Drops a banner for an incoming SMS at the top of the phone. bannerChatId remembers which
     * chat a tap on the banner opens through onChatBannerClick, and the banner hides itself after
     * LONG_DELAY_MS unless a newer one restarts the timer.
     */
    public final void showChat(int id, String title, String subtitle) {
        if (callPanel == null) {
            return;
        }
        bannerChatId = id;
        callPanel.removeAllViews();
        var row = ui.createHorizontalRow();
        ui.setPaddingDp(row, 1.1f, 1.3f, 1.1f, 1.1f);
        row.setBackground(ui.createStrokedDrawable(0xEB1E222A, 0x14FFFFFF, 0.1f, 2.3f));
        row.addView(createTabButton("chat", 0xFF2AA3E6, 3.8f, 1.1f, 2, 0, false));
        var texts = ui.createVerticalLayout();
        texts.addView(ui.createEllipsizedText(title, 1.5f, 0xFFF4EBE1, ui.fontSemiBold));
        texts.addView(ui.createEllipsizedText(subtitle, 1.22f, 0x94F4EBE1, ui.fontRegular), ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        row.addView(texts, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 1, 0, 1));
        var now = ui.createText("сейчас", 1.1f, 0x94F4EBE1, ui.fontRegular);
        var params = ViewFactory.linearParams(-2, -2);
        params.gravity = 48;
        row.addView(now, params);
        callPanel.addView(row, new FrameLayout.LayoutParams(-1, -2));
        callPanel.setVisibility(View.VISIBLE);
        callPanel.setTranslationY(-ui.scaleFloat(3));
        callPanel.setAlpha(0);
        callPanel.animate().translationY(0).alpha(1).setDuration(400).start();
        uiHandler.removeCallbacks(hideChatTask);
        uiHandler.postDelayed(hideChatTask, LONG_DELAY_MS);
    }


    public final void hideChat() {
        if (callPanel != null) {
            callPanel.setVisibility(View.GONE);
        }
    }


    /**
     * "load" counts as playing, so buttons show pause and "mus 1" is sent while a stream is still
     * connecting.
     */
    public final boolean isPlaying() {
        return "play".equals(playState) || "load".equals(playState);
    }


    /**
     * Needs both a non-stopped state and a resolvable item; buildHomeScreen uses this to decide
     * whether the mini player card is shown.
     */
    public final boolean hasCurrentTrack() {
        return !"stop".equals(playState) && getCurrentTrack() != null;
    }


    /**
     * Fraction of the track played, 0..1. It is 0 before the player is prepared, when the duration
     * is unknown (0 or less) or when the player throws; 30 000 ms of 120 000 ms gives 0.25.
     */
    public final float getProgress() {
        var duration = 0;
        if (player != null && musicLoaded) {
            try {
                duration = player.getDuration();
                return duration > 0 ? Math.min(1f, (float) player.getCurrentPosition() / duration) : 0f;
            } catch (Exception ignored) {
                return 0f;
            }
        }
        return 0f;
    }


    /**
     * Item in the player's list (sourceType), not the list shown on the tab; null when nothing is
     * chosen or the list has not loaded.
     */
    public final JSONArray getCurrentTrack() {
        var tracks = getTracksFor(sourceType);
        return tracks != null && currentTrackIndex >= 0 ? tracks.optJSONArray(currentTrackIndex) : null;
    }


    /**
     * "r" maps to the radio list and "p" to the playlist; any other tag, including "", gives null.
     */
    public final JSONArray getTracksFor(String tag) {
        if ("r".equals(tag)) {
            return musicList;
        }
        return "p".equals(tag) ? playlist : null;
    }


    /**
     * Redraws the mini player card on the home screen from the current item. The slider created
     * here replaces progressSlider, so updatePlayback moves this bar while the home screen is
     * shown.
     */
    public final void renderPlayer() {
        if (playerCard == null) {
            return;
        }
        playerCard.removeAllViews();
        playerCard.setBackground(ui.createBackgroundBuilder(2.4f)
                .addLinearGradient(135f, 0xA30C0E14, 0x8A0C0E14)
                .setStroke(0x17FFFFFF, ui.scaleFloat(0.1f)));
        applyRoundOutline(playerCard, 2.4f);
        playerCard.setClipToOutline(true);
        var track = getCurrentTrack();
        var row = ui.createHorizontalRow();
        ui.setPaddingDp(row, 0.9f, 0.8f, 0.9f, 0.9f);
        var info = ui.createHorizontalRow();
        info.addView(createCover(sourceType, track, 4, 1.1f, 1.15f));
        var labels = ui.createVerticalLayout();
        labels.addView(ui.createEllipsizedText(track != null ? track.optString(0) : "", 1.4f, 0xFFF4EBE1, ui.fontSemiBold));
        labels.addView(ui.createEllipsizedText(buildStatusText(track), 1.12f, 0x94F4EBE1, ui.fontRegular), ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        info.addView(labels, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 0, 0, 0.9f));
        info.setOnClickListener(v -> openApp("music"));
        row.addView(info, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 0.4f, 0, 0));
        // The first button shows pause while playing or loading and play otherwise, both going
        // through togglePlayback.
        row.addView(createMediaButton(isPlaying() ? "pause" : "play", 3.3f, 1.75f, 0x1FFFFFFF, 0xFFF4EBE1, this::togglePlayback));
        row.addView(createMediaButton("next", 3.3f, 1.75f, 0, 0xFFF4EBE1, () -> moveTrack(1)));
        row.addView(createMediaButton("stop", 3.3f, 1.75f, 0, 0xFFF4EBE1, this::resetPlayback));
        playerCard.addView(row, new FrameLayout.LayoutParams(-1, -2));
        // Only playlist tracks have a known length; radio streams get no progress bar.
        if ("p".equals(sourceType)) {
            progressSlider = new SliderWidgets.SliderView(context, ui.scaleFloat(0.3f), 0f, 0x14FFFFFF, 0xFFB06CF0, 0xFFE0B0FF, 0);
            progressSlider.setProgress(getProgress());
            playerCard.addView(progressSlider, new FrameLayout.LayoutParams(-1, ui.toPixelSize(0.3f), 80));
        }
    }


    /**
     * Callbacks from a released player are dropped by the identity check. If the user paused while
     * the item was loading, the player stays prepared but is not started, and musicLoaded lets
     * togglePlayback resume it later.
     */
    public final void onPlayerPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        musicLoaded = true;
        if (!"load".equals(playState)) {
            return;
        }
        mediaPlayer.start();
        playState = "play";
        updateMusicUi();
        sendMusicState();
    }


    /**
     * Sends the head of the queue when the last send is at least 200 ms old, otherwise posts
     * sendTickTask for the rest of the gap. Example: sent at 1000 ms, called at 1050 ms, so the
     * tick fires after 150 ms. After a send, a further tick is posted if more commands wait, so a
     * burst leaves at one per 200 ms.
     */
    public final void sendNextEvent() {
        if (!sendPending && !commandQueue.isEmpty()) {
            // events are sent at most once every 200 ms
            long delay = 200L - (SystemClock.uptimeMillis() - lastSendTime);
            // sendPending blocks further posts until runQueuedSend clears it, so a second tick
            // never waits alongside the first.
            if (delay > 0L) {
                sendPending = true;
                uiHandler.postDelayed(sendTickTask, delay);
                return;
            }
            lastSendTime = SystemClock.uptimeMillis();
            context.sendUiEventSafe("phone", commandQueue.poll());
            if (!commandQueue.isEmpty()) {
                sendPending = true;
                uiHandler.postDelayed(sendTickTask, 200L);
            }
        }
    }


    /**
     * Only moves between "play" and "load", and reports the change through sendMusicState;
     * returning false reports the info as not handled.
     */
    public final boolean onPlayerInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != player) {
            return false;
        }
        // 701 / 702: buffering started / ended
        if (what == 701 && "play".equals(playState)) {
            playState = "load";
            sendMusicState();
        } else if (what == 702 && "load".equals(playState)) {
            playState = "play";
            sendMusicState();
        }
        return false;
    }


    /**
     * Every outgoing command passes through here, so the 200 ms spacing in sendNextEvent covers
     * them all.
     */
    public final void enqueueEvent(String event) {
        commandQueue.add(event);
        sendNextEvent();
    }


    /**
     * A finished playlist track moves to the next one, wrapping to the first; a radio stream that
     * ends is treated as a failed station.
     */
    public final void onPlayerCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if ("p".equals(sourceType)) {
            moveTrack(1);
        } else {
            onPlaybackFailed();
        }
    }


    /**
     * Square cover for a list item. A radio station uses its own colour (item field 3, with a
     * default) and initials; a playlist track gets a gradient whose hue comes from its name
     * through colorHueFor; no item gives a plain default tile with a music icon. size is set as
     * LinearLayout params, so the parent must be a LinearLayout.
     */
    public final FrameLayout createCover(String tag, JSONArray track, float size, float cornerRadius, float textSize) {
        var cover = new FrameLayout(context);
        var gradient = new int[]{0x57FFFFFF, 0x00FFFFFF};
        int hue;
        if (track != null && "r".equals(tag)) {
            var color = track.optString(3, "");
            int fill = ViewFactory.parseColor(color.isEmpty() ? "#b06cf0" : color, 0xFFB06CF0);
            cover.setBackground(ui.createBackgroundBuilder(cornerRadius)
                    .setSolidColor(fill)
                    .addLinearStop(150, gradient, new float[]{0, 0.5f})
                    .setStroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            var initials = ui.createText(getInitials(track.optString(0)), textSize, 0xFFFFFFFF, ui.fontLight);
            initials.setLetterSpacing(-0.02f);
            initials.setShadowLayer(ui.scaleFloat(0.2f), 0, ui.scaleFloat(0.1f), 0x4D000000);
            cover.addView(initials, ViewFactory.frameParams(-2, -2, 17));
        } else if (track != null) {
            hue = colorHueFor(track.optString(0));
            cover.setBackground(ui.createBackgroundBuilder(cornerRadius)
                    .addLinearGradient(145, ViewFactory.hslToColor(hue, 0.72f, 0.56f), ViewFactory.hslToColor(hue + 50, 0.62f, 0.34f))
                    .addRadialGradient(70, 70, 30, 25, 0x4DFFFFFF, 0.6f)
                    .setStroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            cover.addView(ui.createIcon("music", 0xFFFFFFFF, 2), ViewFactory.frameParams(ui.toPixelSize(2), ui.toPixelSize(2), 17));
        } else {
            cover.setBackground(ui.createBackgroundBuilder(cornerRadius)
                    .setSolidColor(0xFFB06CF0)
                    .addLinearStop(150, gradient, new float[]{0, 0.5f})
                    .setStroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            cover.addView(ui.createIcon("music", 0xFFFFFFFF, 2), ViewFactory.frameParams(ui.toPixelSize(2), ui.toPixelSize(2), 17));
        }
        cover.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(size), ui.toPixelSize(size)));
        return cover;
    }


    /**
     * The only writer of the "dial" value; every change goes through here so the display follows.
     */
    public final void setDialNumber(String text) {
        fieldValues.put("dial", text);
        updateDialDisplay();
    }


    // key of the focused input field, taken from its "in:" tag
    public final String getFocusedInputKey() {
        View view = root.findFocus();
        if (view instanceof EditText && view.getTag() instanceof String && ((String) view.getTag()).startsWith("in:")) {
            return ((String) view.getTag()).substring(3);
        }
        return null;
    }


    /**
     * Errors from a released player are ignored. Returning true tells MediaPlayer the error is
     * handled, so it does not go on to call the completion listener.
     */
    public final boolean onPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            onPlaybackFailed();
        }
        return true;
    }


    /**
     * Ends in "pause" rather than "stop", so the item stays chosen and pressing play again
     * restarts it through playTrack. An already stopped player is left alone, and the status toast
     * appears only while the phone is on screen.
     */
    public final void onPlaybackFailed() {
        if ("stop".equals(playState)) {
            return;
        }
        releasePlayer();
        playState = "pause";
        playerError = "r".equals(sourceType)
                ? "Станция не отвечает"
                : "Трек не загрузился";
        updateMusicUi();
        sendMusicState();
        if (visible) {
            showStatus(playerError + " - попробуйте другую", false, false);
        }
    }


    /**
     * Clamps, applies and saves the level: 130 becomes 100 and -5 becomes 0. The player takes it
     * as a fraction, so 70 becomes 0.7 for both channels. Both calls swallow failures, so a broken
     * player or preferences store never stops the change.
     */
    public final void setVolume(int value) {
        int max = Math.max(0, Math.min(100, value));
        volume = max;
        MediaPlayer player = this.player;
        if (player != null) {
            float level = max / 100.0F;
            try {
                player.setVolume(level, level);
            } catch (Exception ignored) {
            }
        }
        try {
            getPhonePreferences().edit().putInt("vol", volume).apply();
        } catch (Exception ignored) {
        }
    }


    /**
     * Tapping the item already in the player toggles pause, and any other item, or a stopped one,
     * starts playing.
     */
    public final void onTrackClick(String type, int index, View view) {
        if (type.equals(sourceType) && currentTrackIndex == index && !"stop".equals(playState)) {
            togglePlayback();
        } else {
            playTrack(type, index);
        }
    }


    /**
     * Clears the pending flag before retrying, otherwise sendNextEvent would see the old flag and
     * never send again.
     */
    public final void runQueuedSend() {
        sendPending = false;
        sendNextEvent();
    }


    /**
     * Thin strip placed in phoneLayout at leftMargin and topDp; buildLayout uses three of them
     * beside the frame. Added before the frame, it is drawn behind it.
     */
    public final void addDivider(int leftMargin, float topDp, float heightDp, boolean isLast) {
        View line = new View(context);
        line.setBackground(ui.createBackgroundBuilder(0.3f).addLinearGradient(90f, 0xFF2A2F38, 0xFF12161C));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ui.toPixelSize(0.45f), ui.toPixelSize(heightDp), 8388659);
        params.leftMargin = leftMargin;
        params.topMargin = ui.toPixelSize(topDp);
        phoneLayout.addView(line, params);
    }


    // Russian plural form: one / few / many
    public static String pluralize(int count, String one, String few, String many) {
        // Examples: 1 and 21 give one; 2, 3, 4, 22 give few; 0, 5, 11, 12, 13, 111 give many.
        // Negative counts keep their sign under %, so they fall through to many.
        var mod10 = count % 10;
        var mod100 = count % 100;
        if (mod10 == 1 && mod100 != 11) {
            return one;
        }
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 10 || mod100 >= 20)) {
            return few;
        }
        return many;
    }


    /**
     * Weekday with a capital first letter, then day and month in the genitive, all in GMT+3, as
     * shown under the home-screen clock.
     */
    public static String formatTodayDate() {
        var date = toCalendar(System.currentTimeMillis());
        // The weekday field is treated as 1-based, so 1 is subtracted to index WEEKDAY_NAMES. The month
        // field is used directly as a 0-based index.
        var day = WEEKDAY_NAMES[date.get(7) - 1];
        day = Character.toUpperCase(day.charAt(0)) + day.substring(1);
        return day + ", " + date.get(5) + " " + MONTH_NAMES[date.get(2)];
    }


    /**
     * Takes seconds. Gives "Сегодня" from midnight in GMT+3, "Вчера" for the 24 hours before, and
     * otherwise day and month without the year; renderMessages uses it for date separators.
     */
    public static String formatRelativeDate(long seconds) {
        var startOfToday = startOfToday();
        var time = seconds * 1000L;
        if (time >= startOfToday) {
            return "Сегодня";
        }
        if (time >= startOfToday - 86400000L) {
            return "Вчера";
        }
        var date = toCalendar(time);
        return date.get(5) + " " + MONTH_NAMES[date.get(2)];
    }


    /**
     * Seconds as m:ss with unbounded minutes: 125 gives "2:05" and 3700 gives "61:40"; negative
     * input counts as 0.
     */
    public static String formatDuration(long seconds) {
        seconds = Math.max(0, seconds);
        return seconds / 60 + ":" + twoDigits((int) (seconds % 60));
    }


    /**
     * Picked when the argument is typed as ScrollView, as in createHolderView's post.
     */
    public static void scrollToBottom(ScrollView scroll) {
        scroll.fullScroll(130);
    }


    /**
     * Centred small grey caption, used under the thread list.
     */
    public final TextView createLabel(String text) {
        var label = ui.createText(text, 1.15f, 0x94F4EBE1, ui.fontRegular);
        label.setGravity(17);
        return label;
    }


    /**
     * Segmented control: one equal-width option per row of options, each {key, caption}. The
     * option whose key equals current is highlighted, and a tap passes its key to callback. dots,
     * when given, must have at least as many entries as options and marks options with an orange
     * dot.
     */
    public final View createOptionGroup(String[][] options, String current, boolean[] dots, Consumer<String> callback) {
        var group = ui.createHorizontalRow();
        ui.setPaddingDp(group, 0.35f, 0.35f, 0.35f, 0.35f);
        group.setBackground(ui.createRoundedDrawable(0x0FFFFFFF, 1.5f));
        for (int i = 0; i < options.length; i++) {
            final String value = options[i][0];
            boolean selected = value.equals(current);
            var option = ui.createHorizontalRow();
            option.setGravity(17);
            if (selected) {
                option.setBackground(ui.createRoundedDrawable(0x21FFFFFF, 1.2f));
            }
            option.addView(ui.createText(options[i][1], 1.35f, selected ? 0xFFF4EBE1 : 0x94F4EBE1, ui.fontSemiBold));
            if (dots != null && dots[i]) {
                var dot = createDot(0.8f);
                option.addView(dot, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(0.8f), ui.toPixelSize(0.8f)), 0, 0, 0, 0.5f));
            }
            option.setOnClickListener(v -> acceptOnClick(callback, value, v));
            var params = new LinearLayout.LayoutParams(0, ui.toPixelSize(3.4f), 1);
            // Only options after the first get a gap, so the group stays flush with its padding.
            if (i > 0) {
                params.leftMargin = ui.toPixelSize(0.3f);
            }
            group.addView(option, params);
        }
        group.setLayoutParams(ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0, 0, 1.4f, 0));
        return group;
    }


    /**
     * Shadow for text drawn straight over the wallpaper gradient.
     */
    public final TextView applyShadow(TextView view) {
        view.setShadowLayer(ui.scaleFloat(0.6f), 0, ui.scaleFloat(0.2f), 0x59000000);
        return view;
    }


    /**
     * Builds the opened phone once the root has a size. reuseLayout is true when the phone was
     * already open; then the existing layout is kept if ui still exists. appId opens one of the
     * ICON_COLORS apps directly, and text is a GPS section opened inside it.
     */
    public final void showScreen(boolean reuseLayout, String appId, String text) {
        // openScreen may post this; if the phone was closed before the post ran, nothing is built.
        if (!visible) return;
        if (!reuseLayout || ui == null) {
            buildLayout();
        }
        // With a reused layout, old toasts and SMS banners are hidden so they do not carry over
        // into the new session.
        statusView.setVisibility(View.GONE);
        callPanel.setVisibility(View.GONE);
        // Removing first keeps a single clock chain when the screen is shown again while still
        // open.
        uiHandler.removeCallbacks(clockTask);
        uiHandler.post(clockTask);
        if (ICON_COLORS.containsKey(appId)) {
            openApp(appId);
            if ("gps".equals(appId) && !text.isEmpty()) addGps(text);
        } else {
            refreshScreen();
        }
        refreshCallBanner();
        ViewCompat.requestApplyInsets(root);
    }


    // Полная остановка воспроизведения с очисткой подписи трека.
    public final void resetPlayback() {
        releasePlayer();
        playState = "stop";
        playerError = "";
        sendMusicState();
        updateMusicUi();
    }


    /**
     * Cancels every running pulse and forgets them, so no listener keeps touching views that are
     * about to be dropped.
     */
    public final void cancelAnimators() {
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
    }


    /**
     * Small uppercase section caption with the standard list margins.
     */
    public final void addHeader(LinearLayout target, String text) {
        target.addView(createCaptionLabel(text), ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 1.8f, 0.4f, 0.8f, 0.4f));
    }


    /**
     * Hides the phone and releases its views while keeping data such as threads, recentCalls and
     * the music state, so playback goes on after closing. notify is false when the server itself
     * closed the phone ("phone:close"), so no "close" is echoed back.
     */
    public final void closePanel(boolean notify) {
        if (!visible) return;
        visible = false;
        hideKeyboard();
        uiHandler.removeCallbacks(clockTask);
        uiHandler.removeCallbacks(hideStatusTask);
        uiHandler.removeCallbacks(hideChatTask);
        // Останавливаем все анимации
        cancelAnimators();
        activeCall = null;
        root.setVisibility(View.GONE);
        root.removeAllViews();
        // Обнуляем ссылки на UI-объекты для освобождения памяти
        ui = null;
        callPanel = centerFrame = callBanner = inputPanel = chatPanel = phoneLayout = null;
        dialText = dateView = callStatusLabel = statusView = null;
        messageList = recipientList = bottomBar = null;
        musicLayout = playerPanel = null;
        playerCard = null;
        callDialog = null;
        progressSlider = null;
        durationLabel = positionLabel = null;
        // clockViews holds the clock added in buildHomeScreen, so it must be emptied along with the
        // views.
        clockViews.clear();
        fieldViews.clear();
        if (notify) enqueueEvent("close");
        context.setUiScreenVisibleSafe(16, false);
    }


    // ---------- Номера ----------

    public final void dialNumber(int number, View view) {
        // Dials a number from the recent calls list at once, without going through the keypad
        // display.
        enqueueEvent("dial " + number);
    }


    // ---------- Строковые помощники ----------

    public final String buildStatusText(JSONArray track) {
        // Priority order: a player error, then the empty hint, then loading, then pause, then the
        // subtitle with a "live" prefix for radio.
        if (!playerError.isEmpty()) return playerError;
        if (track == null) return "Радио и свой плейлист";
        if ("load".equals(playState)) return "Подключение…";
        if ("pause".equals(playState)) return "Пауза · " + track.optString(1);
        return "r".equals(sourceType) ? "В эфире · " + track.optString(1) : track.optString(1);
    }


    // Обработчик отправки полей ввода.
    public final void handleAction(String action) {
        // Input is normalized first: runs of whitespace become one space and the ends are trimmed,
        // so "  Ivan   Ivanov " becomes "Ivan Ivanov". A key never written gives "".
        String value = fieldValues.containsKey(action) ? fieldValues.get(action).replaceAll("\\s+", " ").trim() : "";
        if ("add".equals(action) || "bladd".equals(action)) {
            if (value.isEmpty()) { showStatus("Введите ID, ник или номер", false, false); return; }
            // Spaces become underscores to match nick format: "Ivan Ivanov" is sent as "cadd
            // Ivan_Ivanov".
            enqueueEvent(("add".equals(action) ? "cadd " : "bladd ") + value.replaceAll("\\s+", "_"));
            fieldValues.put(action, "");
            // Adding a contact returns to the contact list, and adding to the blacklist returns to
            // the blacklist page.
            setMode("add".equals(action) ? "" : "bl");
            return;
        }
        if ("gnum".equals(action)) {
            int number = 0;
            // Anything that is not a positive whole number, "abc" or "0" for example, ends at the
            // error below.
            try { number = Integer.parseInt(value); } catch (Exception ignored) {}
            if (number <= 0) { showStatus("Введите номер цифрами", false, false); return; }
            enqueueEvent("gpsnum " + activeKey + " " + number);
            return;
        }
        if ("ren".equals(action)) {
            // The length is checked after whitespace collapsing, so padding does not count toward
            // the 20 characters.
            if (value.isEmpty() || value.length() > 20) { showStatus("Имя - от 1 до 20 символов", false, false); return; }
            enqueueEvent("cren " + selectedId + " " + value);
            setMode("card");
            return;
        }
        // Cuts message text to MAX_TEXT_LENGTH characters even though the field already limits
        // input, so text from any source stays within it.
        if (("reply".equals(action) || "text".equals(action)) && value.length() > MAX_TEXT_LENGTH) value = value.substring(0, MAX_TEXT_LENGTH);
        if ("reply".equals(action)) {
            // An empty reply or no open chat is ignored without a message.
            if (!value.isEmpty() && activeChatId != 0) {
                enqueueEvent("smsk " + activeChatId + " " + value);
                fieldValues.put(action, "");
                refreshScreen();
            }
            return;
        }
        // Done on the recipient field only moves focus on to the message text.
        if ("to".equals(action)) {
            View text = inputPanel.findViewWithTag("in:text");
            if (text != null) text.requestFocus();
            return;
        }
        if ("text".equals(action)) {
            // A typed recipient has whitespace turned into underscores, as for contacts.
            String to = fieldValues.get("to").trim().replaceAll("\\s+", "_");
            JSONArray contact = selectedIndex >= 0 ? findContactById(selectedIndex) : null;
            if (contact == null && to.isEmpty()) { showStatus("Укажите, кому отправить", false, false); return; }
            if (value.isEmpty()) { showStatus("Введите текст сообщения", false, false); return; }
            fieldValues.put("text", "");
            fieldValues.put("to", "");
            selectedIndex = -1;
            // A chosen contact is messaged by account number (field 2) and its chat opens; a typed
            // nick or id is sent with "smsto" and the list page returns.
            if (contact != null) { enqueueEvent("smsk " + contact.optInt(2) + " " + value); openChat(contact.optInt(2), ""); }
            else { enqueueEvent("smsto " + to + " " + value); setMode(""); }
        }
    }


    // Строка уведомления.
    public final View buildNotificationRow(JSONArray contact) {
        // Row for one notification entry: field 2 is the title, 5 the text, 3 the time in seconds
        // and 4 the read flag. Unread rows get bright text and a dot, and a tap opens the
        // notification page.
        boolean hidden = contact.optInt(4) != 0;
        String number = contact.optString(2, "");
        FrameLayout icon = makeIconCircle("bell", 2, 4.3f);
        LinearLayout row = createListRow(icon,
            number.isEmpty() ? "Уведомление" : cleanName(number), stripColorTags(contact.optString(5)), !hidden,
            formatShortTime(contact.optLong(3)), 0, !hidden);
        row.setOnClickListener(view -> onNotificationClick(contact, view));
        return ViewFactory.withPressFeedback(row);
    }


    /**
     * Hides the soft keyboard for the root window and clears focus. The focus listener then runs
     * adjustForKeyboard, which lets the phone slide back down. Failures are swallowed because this
     * is also called while views are being torn down.
     */
    public final void hideKeyboard() {
        try {
            View focus = root.findFocus();
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService("input_method");
            if (inputManager != null) inputManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
            if (focus != null) focus.clearFocus();
        } catch (Exception ignored) {
        }
    }


    // ---------- Передача состояния музыки ----------

    public final void sendMusicState() {
        // Example: going from "load" to "play" keeps the flag at 1, so nothing is sent; only a
        // change between playing and not playing sends "mus".
        int playing = isPlaying() ? 1 : 0;
        if (playing == lastMusicFlag) return;
        lastMusicFlag = playing;
        enqueueEvent("mus " + playing);
    }


    /**
     * Up to six contacts, in sortedItems order, whose cleaned name contains the typed recipient
     * text; an empty query shows the first six. Tapping one makes it the recipient through
     * onSelectRow.
     */
    public final void addContactSuggestions(LinearLayout target) {
        if (contacts == null) return;
        String query = fieldValues.get("to").trim().toLowerCase(Locale.ROOT);
        List<JSONArray> matches = new ArrayList<>();
        for (JSONArray item : sortedItems()) {
            if (query.isEmpty() || cleanName(item.optString(1)).toLowerCase(Locale.ROOT).contains(query)) matches.add(item);
            // The match is added before the count is checked, so the list stops at exactly six.
            if (matches.size() >= 6) break;
        }
        if (matches.isEmpty()) return;
        target.addView(createCaptionLabel("Из контактов"),
            ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 1.8f, 0.4f, 0.8f, 0.4f));
        FlowLayout flow = new FlowLayout(context, ui.toPixelSize(0.6f), ui.toPixelSize(0.6f), false);
        for (JSONArray item : matches) {
            LinearLayout card = ui.createHorizontalRow();
            card.setPadding(ui.toPixelSize(0.45f), ui.toPixelSize(0.45f), ui.toPixelSize(1.1f), ui.toPixelSize(0.45f));
            card.setBackground(ui.createRoundedDrawable(0x11FFFFFF, 2f));
            card.addView(makeAvatar(item.optString(1), item.optInt(3) != 0, 3f));
            card.addView(ui.createEllipsizedText(cleanName(item.optString(1)), 1.3f, 0xFFF4EBE1, ui.fontSemiBold),
                ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, 0.6f));
            // The suggestion card becomes the recipient chip on the next rebuild.
            card.setOnClickListener(view -> onSelectRow(item, view));
            flow.addView(ViewFactory.withPressFeedback(card));
        }
        target.addView(flow, ViewFactory.linearParams(-1, -2));
    }


    /**
     * Entries of type 1 (field 1) from the message list, in list order; empty while the list is
     * not loaded.
     */
    public final List<JSONArray> getNotifications() {
        List<JSONArray> result = new ArrayList<>();
        if (messages == null) return result;
        for (int i = 0; i < messages.length(); i++) {
            JSONArray call = messages.optJSONArray(i);
            if (call != null && call.optInt(1) == 1) result.add(call);
        }
        return result;
    }


    /**
     * Grey helper text under a form field, with extra line spacing for wrapped lines.
     */
    public final TextView createHintText(String text) {
        TextView label = ui.createText(text, 1.22f, 0x94F4EBE1, ui.fontRegular);
        label.setLineSpacing(0f, 1.3f);
        return label;
    }


    /**
     * Ends or declines the current call; the server confirms by sending a new call state.
     */
    public final void onHangup(View view) {
        enqueueEvent("hangup");
    }


    // ---------- Бар плеера ----------

    public final void togglePlayback() {
        // Three branches. While playing, the player is paused, and a radio stream is also
        // released, since a stream cannot resume where it stopped. A paused, prepared playlist
        // track resumes in place. Anything else starts the current item, or item 0 of the list
        // shown on the tab when none is chosen.
        if (isPlaying()) {
            try { if (player != null && musicLoaded && player.isPlaying()) player.pause(); } catch (Exception ignored) {}
            // Свой плейлист ставится на паузу локально, остальное останавливается.
            if (!"p".equals(sourceType)) releasePlayer();
            playState = "pause";
        } else if ("pause".equals(playState) && "p".equals(sourceType) && player != null && musicLoaded) {
            // Возобновляем уже подготовленный трек.
            try {
                player.start();
                playState = "play";
            } catch (Exception ignored) {
                // If resuming throws, the track is started again from the beginning instead.
                playTrack(sourceType, currentTrackIndex);
                return;
            }
        } else {
            // Новый старт — текущий трек, если он есть, иначе трек по умолчанию.
            if (getCurrentTrack() != null) playTrack(sourceType, currentTrackIndex);
            else playTrack(musicSource, 0);
            return;
        }
        sendMusicState();
        updateMusicUi();
    }


    /**
     * One card per EMERGENCY_CALLS row. A tap goes through confirmServiceCall, which asks to call
     * or to cancel depending on calledServiceId.
     */
    public final void addCallButtons(LinearLayout target) {
        LinearLayout row = newRow();
        for (Object[] button : EMERGENCY_CALLS) {
            int serviceId = (Integer) button[0];
            // The card that matches calledServiceId is drawn highlighted and offers cancellation.
            boolean active = calledServiceId == serviceId;
            int color = ViewFactory.parseColor((String) button[3], 0xFFFF9000);
            LinearLayout card = ui.createHorizontalRow();
            ui.setPaddingDp(card, 1.3f, 1.2f, 1.3f, 1.2f);
            card.setBackground(active ? ui.createStrokedDrawable(0x1AFF9000, 0x66FF9000, 0.12f, 2f)
                : ui.createStrokedDrawable(0x11FFFFFF, 0x0AFFFFFF, 0.1f, 2f));
            FrameLayout icon = new FrameLayout(context);
            icon.setBackground(ui.createBackgroundBuilder(1.4f).setSolidColor(color)
                .addLinearStop(160f, new int[]{0x5CFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.46f}).setStroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            icon.addView(ui.createIcon((String) button[2], -1, 2.5f), ViewFactory.frameParams(ui.toPixelSize(2.5f), ui.toPixelSize(2.5f), Gravity.CENTER));
            card.addView(icon, new LinearLayout.LayoutParams(ui.toPixelSize(4.8f), ui.toPixelSize(4.8f)));
            LinearLayout text = ui.createVerticalLayout();
            text.addView(ui.createEllipsizedText((String) button[1], 1.5f, 0xFFF4EBE1, ui.fontSemiBold));
            TextView description = ui.createText(active ? "Вызов отправлен - ждите на месте" : (String) button[4],
                1.22f, active ? 0xFFFFC27A : 0x94F4EBE1, ui.fontRegular);
            description.setLineSpacing(0f, 1.25f);
            text.addView(description, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0f, 0f, 0f));
            card.addView(text, ui.setMarginsDp(ViewFactory.weightedParams(1f), 0f, 1.1f, 0f, 1.1f));
            TextView action = ui.createText(active ? "Отменить" : "Вызвать", 1.25f, active ? 0xFFFF9D96 : 0xFFF4EBE1,
                ui.fontMedium);
            ui.setPaddingDp(action, 0.75f, 1.3f, 0.75f, 1.3f);
            action.setBackground(ui.createRoundedDrawable(active ? 0x2EFF6159 : 0x1AFFFFFF, 1.4f));
            card.addView(action);
            card.setOnClickListener(view -> onServiceClick(serviceId, view));
            addRow(row, ViewFactory.withPressFeedback(card));
        }
        target.addView(row, ViewFactory.linearParams(-1, -2));
    }


    /**
     * App icon with its caption. compact is passed to createTabButton as active, so badge counts
     * appear only on the dock icons; in the grid the caption is larger and shadowed.
     */
    public final View buildMenuItem(String[] item, boolean compact) {
        LinearLayout app = ui.createVerticalLayout();
        app.setGravity(Gravity.CENTER_HORIZONTAL);
        app.addView(createTabButton(item[2], ViewFactory.parseColor(item[3], 0xFFFF9000), 5.7f,
            1.65f, 2.8f, badgeCount(item[0]), compact));
        if (!compact) {
            // Подпись под иконкой, по центру
            TextView label = applyShadow(ui.createEllipsizedText(item[1], 1.2f, 0xFFF4EBE1, ui.fontBold));
            label.setGravity(Gravity.CENTER);
            app.addView(label, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.65f, 0f, 0f, 0f));
        }
        // Значки дока пока заглушки одной формы, поэтому под ними мелкое название.
        if (compact) app.addView(ui.createText(item[1], 0.95f, 0x94F4EBE1, ui.fontSemiBold));
        app.setOnClickListener(view -> onTabClick(item, view));
        return ViewFactory.withPressFeedback(app);
    }


    /**
     * Home page: date, clock, info chips for number, balance and SIM, then the mini player when
     * something is chosen, then the app grid, and the dock pinned to the bottom. While a track is
     * chosen the clock and gaps shrink to make room for the player card.
     */
    public final View buildHomeScreen() {
        LinearLayout root = ui.createVerticalLayout();
        ui.setPaddingDp(root, 6.4f, 1.8f, 3f, 1.8f);

        boolean playing = hasCurrentTrack();
        LinearLayout info = ui.createVerticalLayout();
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        dateView = applyShadow(ui.createText(formatTodayDate(), 1.45f,
            ViewFactory.withAlpha(0xFFF4EBE1, 0.8f), ui.fontBold));
        info.addView(dateView, ViewFactory.linearParams(-2, -2));
        TextView clock = ViewFactory.withTabularNumbers(applyShadow(ui.createText(currentTimeText(), playing ? 5.8f : 7.6f, 0xFFF4EBE1, ui.fontLight)));
        clock.setLetterSpacing(-0.02f);
        // Registered so clockTask updates it; refreshScreen trims entries after index 0 before
        // each rebuild.
        clockViews.add(clock);
        info.addView(clock, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.3f, 0f, 0f, 0f));
        FlowLayout cards = new FlowLayout(context, ui.toPixelSize(0.7f), ui.toPixelSize(0.7f), true);
        cards.addView(phoneNumber != 0
            ? createInfoCard("call", String.valueOf(phoneNumber), false)
            : createInfoCard("call", "Нет номера", true));
        cards.addView(createInfoCard("wallet", formatWithSpaces(balance) + " $", false));
        if (simOff != 0) cards.addView(createInfoCard(null, "SIM выключена", true));
        info.addView(cards, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), playing ? 1f : 1.5f, 0f, 0f, 0f));
        root.addView(info, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), playing ? 0.4f : 1.4f, 0f, playing ? 1.6f : 3f, 0f));

        if (playing) {
            // Контейнер мини-плеера, заполняется в renderPlayer.
            playerCard = new FrameLayout(context);
            renderPlayer();
            root.addView(playerCard, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 2f, 0f));
        }

        // Only full rows of four are drawn; with 12 items that is three rows, and items past the
        // last full row would not appear.
        for (int rowIndex = 0; rowIndex < MENU_ITEMS.length / 4; rowIndex++) {
            LinearLayout row = ui.createHorizontalRow();
            row.setGravity(Gravity.TOP);
            for (int column = 0; column < 4; column++) row.addView(buildMenuItem(MENU_ITEMS[rowIndex * 4 + column], false), ViewFactory.weightedParams(1f));
            root.addView(row, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), rowIndex == 0 ? 0f : playing ? 1.6f : 2.2f, 0f, 0f, 0f));
        }

        // The weighted spacer takes the leftover height, pushing the dock to the bottom edge.
        root.addView(ui.createFlexSpacer(), new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout dock = ui.createHorizontalRow();
        dock.setGravity(Gravity.BOTTOM);
        ui.setPaddingDp(dock, 0.59999996f, 0.6f, 1.15f, 0.6f);
        dock.setBackground(ui.createBackgroundBuilder(3.2f).addLinearGradient(180f, 0x8F10141B, 0x800A0D12)
            .setStroke(0x14FFFFFF, ui.scaleFloat(0.1f)));
        for (String[] item : CALL_ITEMS) dock.addView(buildMenuItem(item, true), ViewFactory.weightedParams(1f));
        root.addView(dock, ViewFactory.linearParams(-1, -2));
        return root;
    }


    /**
     * Answers the incoming call; the call screen changes only when the server sends the new state.
     */
    public final void onPickup(View view) {
        enqueueEvent("pickup");
    }


    /**
     * Brings everything that depends on playback up to date after a state change. The progress
     * task restarts only for a playing playlist track. The header dots follow isPlaying even when
     * no page is shown. On the home screen the page is rebuilt only when the mini player has to
     * appear or disappear, and otherwise just the card is redrawn; on the music tab the list is
     * redrawn so the current item is highlighted.
     */
    public final void updateMusicUi() {
        // Removing first keeps a single progress chain however often this runs.
        uiHandler.removeCallbacks(musicProgressTask);
        if ("p".equals(sourceType) && "play".equals(playState)) uiHandler.post(musicProgressTask);
        if (callDialog != null) callDialog.setVisibility(isPlaying() ? View.VISIBLE : View.INVISIBLE);
        if (!visible || ui == null) return;
        if (currentTab == null) {
            // playerCard is non-null exactly when the home page was built with a mini player.
            boolean shouldBePlaying = playerCard != null;
            if (shouldBePlaying != hasCurrentTrack()) refreshScreen();
            else renderPlayer();
            return;
        }
        if (!"music".equals(currentTab)) return;
        if (!musicPanelReady) buildPlayerPanel();
        if (musicLayout != null) { musicLayout.removeAllViews(); addPlaylistItems(musicLayout); }
    }


    /**
     * Description of one tab page for createHolderView: title, optional header control, body and
     * optional footer. columns 0 scrolls the body, 1 gives a fixed body, and 2 scrolls and starts
     * at the bottom.
     */
    public static final class Holder {
        public View header;
        public View bodyView;
        public View footer;
        public int columns;
        public String title = "";

        public Holder() {}
    }


    /**
     * Paints a filled oval with a ring on the given view; makeAvatar uses it for the small status
     * dot.
     */
    public static final class BorderStyles {
        public static void applyBorder( View target, ViewFactory ui, float scale, float typeScale ) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape( GradientDrawable.OVAL );
            ring.setColor( -12724596 );
            ring.setStroke( ui.strokeWidth( typeScale ), -15591907 );
            target.setBackground( ring );
        }
    }


    public final void confirmServiceCall( int id ) {
        String[] entry = COMMAND_MAP.get( id );
        if ( entry == null ) return;
        // calledServiceId holds the id of the service already called, set from "s" in readCounters.
        // Picking that same service offers a cancel dialog instead of a second request. Ids
        // missing from COMMAND_MAP do nothing.
        if ( calledServiceId == id ) {
            showDialog( "Отменить вызов " + entry[2] + "?", "Отменить вызов",
                    () -> cancelCall( id ), true );
        } else {
            showDialog( entry[0], entry[1], () -> sendServiceCommand( id ), false );
        }
    }


    /**
     * App icon: a rounded tile of the given colour with a white icon, placed bottom-centre inside
     * a slightly larger box. With active set the box gains room at the top and sides, and a count
     * above 0 is drawn as a badge at the top corner, showing "99+" beyond 99.
     */
    public final FrameLayout createTabButton( String name, int color, float outer, float radius, float iconSize, int count, boolean active ) {
        FrameLayout box = new FrameLayout( context );

        FrameLayout btn = new FrameLayout( context );
        btn.setBackground(
                ui.createBackgroundBuilder( radius ).setSolidColor( color )
                        .addLinearStop( 160f, new int[]{ 1560281087, 16777215 }, new float[]{ 0f, 0.46f } )
                        .setStroke( 620756991, ui.scaleFloat( 0.1f ) )
        );
        btn.addView( ui.createIcon( name, -1, iconSize ),
                ViewFactory.frameParams( ui.toPixelSize( iconSize ), ui.toPixelSize( iconSize ), Gravity.CENTER ) );
        box.addView( btn,
                ViewFactory.frameParams( ui.toPixelSize( outer ), ui.toPixelSize( outer ), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL ) );

        // room for the badge around the button
        int badge = active ? ui.toPixelSize( 0.55f ) : 0;
        // Example: with outer 5.7 and a badge gap g, the box is 5.7 + 2g wide and 5.7 + g tall, so
        // the badge can overhang the tile without being clipped.
        box.setLayoutParams( new LinearLayout.LayoutParams(
                ui.toPixelSize( outer ) + badge * 2,
                ui.toPixelSize( outer ) + badge
        ) );

        if ( count > 0 && active ) {
            String text = count > 99 ? "99+" : String.valueOf( count );
            TextView dot = ui.createText( text, 1.15f, -1, ui.fontMedium );
            dot.setGravity( Gravity.CENTER );
            dot.setMinWidth( ui.toPixelSize( 2.2f ) );
            dot.setPadding( ui.toPixelSize( 0.55f ), 0, ui.toPixelSize( 0.55f ), 0 );
            dot.setBackground( ui.createStrokedDrawable( -50384, -435417066, 0.22f, 1.1f ) );
            box.addView( dot, ViewFactory.frameParams( -2, ui.toPixelSize( 2.2f ), Gravity.TOP | Gravity.END ) );
        }
        return box;
    }


    /**
     * The dialog is cleared before the action runs, so an action that opens a new dialog through
     * showDialog is not hidden again afterwards.
     */
    public final void onPendingConfirmed( PendingAction action, View ignored ) {
        activeCall = null;
        refreshNotice();
        Runnable run = action.action;
        if ( run != null ) run.run();
    }


    // Elapsed call time as mm:ss.
    public final String formatCallDuration() {
        long now = System.currentTimeMillis();
        long start = this.startTime;
        // A start of 0 or less counts as now and shows "00:00". 125 seconds gives "02:05", and
        // past 99 minutes the minutes show three digits.
        long seconds = Math.max( 0L, ( now - ( start <= 0L ? System.currentTimeMillis() : start ) ) / 1000L );
        return twoDigits( (int) ( seconds / 60L ) ) + ":" + twoDigits( (int) ( seconds % 60L ) );
    }


    /**
     * Picks the page builder for the current tab; any tab without its own branch gets the SMS
     * pages.
     */
    public final Holder buildTab() {
        if ( "calls".equals( currentTab ) ) return buildPhoneTab();
        if ( "contacts".equals( currentTab ) ) return contactsPage();
        if ( "gps".equals( currentTab ) ) return buildGpsPanel();
        if ( "music".equals( currentTab ) ) return buildMusicPanel();
        return buildMessagesPanel();
    }


    /**
     * Round icon. tone 1 and 2 are two accent styles and any other tone is neutral; outer is the
     * size in ui units.
     */
    public final FrameLayout makeIconCircle( String name, int tone, float outer ) {
        FrameLayout box = new FrameLayout( context );

        int fill = tone == 1 ? 704602457 : ( tone == 2 ? 788500480 : 452984831 );

        int iconColor = tone == 1 ? -30080 : ( tone == 2 ? -19647 : -726047 );

        box.setBackground( ui.createSolidDrawable( fill ) );
        box.addView( ui.createIcon( name, iconColor, 2.1f ), ViewFactory.frameParams( ui.toPixelSize( 2.1f ), ui.toPixelSize( 2.1f ), Gravity.CENTER ) );
        box.setLayoutParams( new LinearLayout.LayoutParams( ui.toPixelSize( outer ), ui.toPixelSize( outer ) ) );
        return box;
    }


    /**
     * Dismisses the dialog without running its action.
     */
    public final void onCancelAction( View ignored ) {
        activeCall = null;
        refreshNotice();
    }


    /**
     * Acts on the contact shown on the card (selectedId) and does nothing if it is gone. "call"
     * sends the contact id (field 0); "sms" opens the chat under its account number (field 2),
     * first asking for the message list if it has not loaded; "ren" prefills the rename field;
     * "del" asks for confirmation.
     */
    public final void onContactAction( String action ) {
        JSONArray contact = findContactById( selectedId );
        if ( contact == null ) return;
        if ( "call".equals( action ) ) {
            enqueueEvent( "ccall " + contact.optInt( 0 ) );
        } else if ( "sms".equals( action ) ) {
            if ( messages == null ) enqueueEvent( "sms" );
            openChat( contact.optInt( 2 ), "" );
        } else if ( "ren".equals( action ) ) {
            fieldValues.put( "ren", cleanName( contact.optString( 1 ) ) );
            setMode( "ren" );
        } else if ( "del".equals( action ) ) {
            showDialog( "Удалить " + cleanName( contact.optString( 1 ) ) + " из контактов?",
                    "Удалить", () -> deleteContact( contact ), true );
        }
    }


    /**
     * Only keys present in the payload overwrite a counter, so a partial update leaves the others
     * as they were.
     */
    public final void readCounters( JSONObject json ) {
        if ( json.has( "n" ) ) phoneNumber = json.optInt( "n", 0 );
        if ( json.has( "b" ) ) balance = json.optInt( "b", 0 );
        if ( json.has( "sim" ) ) simOff = json.optInt( "sim", 0 );
        if ( json.has( "u" ) ) unreadTotal = json.optInt( "u", 0 );
        if ( json.has( "s" ) ) calledServiceId = json.optInt( "s", 0 );
    }


    /**
     * Pauses through the same path as the pause button, so radio is released and "mus 0" is sent;
     * does nothing when already stopped or paused.
     */
    public void pausePlayback() {
        if ( isPlaying() ) togglePlayback();
    }


    /**
     * Replaces any dialog already open and hides the keyboard so the dialog is not covered. danger
     * selects the red confirm button.
     */
    public final void showDialog( String text, String action, Runnable onConfirm, boolean danger ) {
        PendingAction pa = new PendingAction();
        activeCall = pa;
        pa.title = text;
        pa.subtitle = action;
        pa.action = onConfirm;
        pa.enabled = danger;
        hideKeyboard();
        refreshNotice();
    }


    public boolean isActive() { return visible; }


    /**
     * Hardware back entry point.
     */
    public boolean onBackPressed() {
        if ( !visible ) return false;
        // During a call with no dialog open, back closes the phone instead of navigating. The
        // method returns false only when the screen is hidden, so the caller handles back itself
        // then.
        if ( callState != 0 && activeCall == null ) closePanel(true);
        else goBack();
        return true;
    }


    /**
     * Shows the grey placeholder when no digits are typed and the digits in a large thin font
     * otherwise; anything that is not a digit is removed from the display.
     */
    public final void updateDialDisplay() {
        if ( dialText == null ) return;
        String dial = fieldValues.get( "dial" );
        if ( dial.isEmpty() ) {
            dialText.setText( "Номер телефона" );
            dialText.setTypeface( ui.fontBold );
            dialText.setTextSize( TypedValue.COMPLEX_UNIT_PX, ui.scaleFloat( 1.7f ) );
            dialText.setTextColor( -1795888159 );
            dialText.setLetterSpacing( 0f );
        } else {
            dialText.setText( dial.replaceAll( "\\D", "" ) );
            dialText.setTypeface( ui.fontLight );
            dialText.setTextSize( TypedValue.COMPLEX_UNIT_PX, ui.scaleFloat( 3.5f ) );
            dialText.setTextColor( -726047 );
            dialText.setLetterSpacing( 0.03f );
        }
    }


    /**
     * After a sub-page change, puts the cursor in that page's main field, or hides the keyboard on
     * pages without one. "num" maps to the GPS number field, and "new" to the message text when a
     * recipient is already chosen, otherwise to the recipient field.
     */
    public final void focusModeInput() {
        String key = "add".equals( mode ) || "ren".equals( mode ) || "bladd".equals( mode ) ? mode : null;
        if ( "num".equals( mode ) ) key = "gnum";
        if ( "new".equals( mode ) ) key = ( selectedIndex >= 0 ) ? "text" : "to";
        if ( key == null ) { hideKeyboard(); return; }
        View view = inputPanel.findViewWithTag( "in:" + key );
        if ( !( view instanceof EditText ) ) return;
        // Delayed by 120 ms so the rebuilt field is attached and laid out before it asks for focus
        // and the keyboard.
        uiHandler.postDelayed( () -> focusInput( view ), 120L );
    }


    /**
     * Pill at the top of the screen with a camera-like dot on the right and the music dots on the
     * left; callDialog is replaced here on every layout build.
     */
    public final View buildHeader() {
        FrameLayout header = new FrameLayout( context );
        header.setBackground( ui.createRoundedDrawable( -16777216, 2.0f ) );

        View mic = new View( context );
        mic.setBackground( ui.createBackgroundBuilder( 0f ).setOval()
                .setSolidColor( -16447475 )
                .addRadialGradient( 60f, 60f, 32f, 30f, -11834481, 1f ) );
        FrameLayout.LayoutParams micLp = ViewFactory.frameParams(
                ui.toPixelSize( 1.1f ), ui.toPixelSize( 1.1f ), Gravity.END | Gravity.CENTER_VERTICAL );
        micLp.rightMargin = ui.toPixelSize( 1.1f );
        header.addView( mic, micLp );

        callDialog = new SliderWidgets.LoadingDots( context, 3,
                ui.scaleFloat( 0.24f ), ui.scaleFloat( 0.22f ), -19647 );
        FrameLayout.LayoutParams dotsLp = ViewFactory.frameParams(
                callDialog.totalWidth(), ui.toPixelSize( 1.2f ), Gravity.START | Gravity.CENTER_VERTICAL );
        dotsLp.leftMargin = ui.toPixelSize( 1.1f );
        header.addView( callDialog, dotsLp );
        callDialog.setVisibility( isPlaying() ? View.VISIBLE : View.INVISIBLE );

        return header;
    }


    /**
     * Picks a contact as SMS recipient by id (field 0); the rebuilt page shows it as a chip
     * instead of the recipient field.
     */
    public final void onSelectRow( JSONArray row, View v ) {
        selectedIndex = row.optInt( 0 );
        searchText = "";
        refreshScreen();
    }


    /**
     * "s" is the call state, "f" the caller name and "t" the seconds already talked. startTime is
     * moved back by "t", so a call reported at 65 seconds starts its display at "01:05". The
     * keyboard is hidden when a call starts, so it does not cover the call screen.
     */
    public final void applyState( JSONObject json ) {
        int previous = callState;
        callState = json.optInt( "s", 0 );
        callerName = json.optString( "f", "" );
        // "n" is the other side's number; missedCalls keeps the missed-call count.
        callerNumber = json.optInt( "n", 0 );
        startTime = System.currentTimeMillis() - json.optLong( "t", 0L ) * 1000L;
        if ( callState != 0 && previous == 0 ) hideKeyboard();
        if ( visible ) refreshCallBanner();
    }


    /**
     * Blacklist page: loading while the list is null, an empty tile for an empty list, and
     * otherwise one card per entry with its name, account number (field 2) and a remove button
     * that asks first.
     */
    public final Holder buildBlacklistPage() {
        Holder page = new Holder();
        page.title = "Чёрный список";
        page.header = headerButton( "plus", () -> openBlacklistAdd() );
        if ( blacklist == null ) {
            page.bodyView = createLoadingLabel();
        } else if ( blacklist.length() == 0 ) {
            page.bodyView = createTile( "ban", "Чёрный список пуст",
                    "Кто в нём, не дозвонится вам и не напишет SMS" );
        } else {
            LinearLayout column = newRow();
            for ( int i = 0; i < blacklist.length(); i++ ) {
                JSONArray entry = blacklist.optJSONArray( i );
                if ( entry == null ) continue;
                TextView remove = createTextButton( "Убрать", v -> confirmRemove( entry, v ) );
                addRow( column, createInfoCard( makeAvatar( entry.optString( 1 ), false, 4.3f ), cleanName( entry.optString( 1 ) ), -726047,
                        "аккаунт № " + entry.optInt( 2 ),
                        -1795888159, remove ) );
            }
            page.bodyView = column;
        }
        return page;
    }


    /**
     * Round letter avatar whose colour comes from the name. The font steps with size: 13 and up
     * gives 4.4, 9 to 13 gives 3.4, 3 and below 1.1, and the rest 1.5; 4.3 gives 1.5. active adds
     * a status dot at the bottom corner, and clipping is turned off so it may overhang.
     */
    public final FrameLayout makeAvatar( String name, boolean active, float size ) {

        float fontSize = size >= 13f ? 4.4f : ( size >= 9f ? 3.4f : ( size <= 3f ? 1.1f : 1.5f ) );

        FrameLayout box = new FrameLayout( context );

        int hue = colorHueFor( name );
        View circle = new View( context );
        circle.setBackground(
                ui.createBackgroundBuilder( 0f ).setOval().addLinearGradient( 160f,
                                ViewFactory.hslToColor( hue, 0.62f, 0.6f ),
                                ViewFactory.hslToColor( hue, 0.52f, 0.36f ) )
                        .setStroke( 704643071, ui.scaleFloat( size >= 9f ? 0.15f : 0.1f ) ) );
        box.addView( circle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );

        TextView letter = ui.createText( avatarInitials( name ).toUpperCase( Locale.ROOT ), fontSize, -1, ui.fontMedium );
        letter.setShadowLayer( ui.scaleFloat( 0.2f ), 0, ui.scaleFloat( 0.1f ), 1291845632 );
        box.addView( letter, ViewFactory.frameParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );

        if ( active ) {
            float ring = size >= 9f ? 1.9f : ( size <= 3f ? 0.9f : 1.2f );
            float wall = size >= 9f ? 0.35f : ( size <= 3f ? 0.2f : 0.25f );
            View halo = new View( context );
            BorderStyles.applyBorder( halo, ui, ring, wall );
            FrameLayout.LayoutParams hp = ViewFactory.frameParams(
                    ui.toPixelSize( ring + wall * 2f ), ui.toPixelSize( ring + wall * 2f ),
                    Gravity.BOTTOM | Gravity.END );
            // Large avatars pull the dot inward by 0.4 units; smaller ones let it overhang the
            // edge slightly.
            float shift = ( size >= 9f ? 0.4f : -0.05f ) - wall;
            hp.rightMargin = ui.toPixelSize( shift );
            hp.bottomMargin = ui.toPixelSize( shift );
            box.addView( halo, hp );
            box.setClipChildren( false );
        }

        box.setLayoutParams( new LinearLayout.LayoutParams( ui.toPixelSize( size ), ui.toPixelSize( size ) ) );
        return box;
    }


    /**
     * Keypad page: the number display, the balance and cost line, a 4 by 3 grid of keys and the
     * green dial button. dialText is replaced here, so updateDialDisplay writes to this page.
     */
    public final void buildKeypad( LinearLayout column ) {

        dialText = ui.createText( "", 3.5f, -726047, ui.fontLight );
        dialText.setGravity( Gravity.CENTER );
        dialText.setLetterSpacing( 0.03f );
        ViewFactory.withTabularNumbers( dialText );

        dialText.setMinHeight( ui.toPixelSize( 5.6f ) );
        updateDialDisplay();
        column.addView( dialText, ViewFactory.linearParams( -1, ui.toPixelSize( 5.6f ) ) );

        TextView hint = ui.createText( "Счёт " + formatWithSpaces( balance ) + " $ · звонок 1 $", 1.22f, -1795888159, ui.fontRegular );
        hint.setGravity( Gravity.CENTER );
        // Tagged so onBalanceUpdate can update the balance text without rebuilding the page.
        hint.setTag( "cost" );
        column.addView( hint, ui.setMarginsDp( ViewFactory.linearParams( -1, -2 ), 0.1f, 0f, 1.8f, 0f ) );

        // The blank string at position 9 becomes an empty cell, which keeps 0 in the middle column
        // of the last row.
        String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "del" };
        for ( int row = 0; row < 4; row++ ) {

            LinearLayout keyRow = ui.createHorizontalRow();
            keyRow.setGravity( Gravity.CENTER );
            for ( int col = 0; col < 3; col++ ) {
                String key = keys[row * 3 + col];
                View cell;
                if ( key.isEmpty() ) {
                    cell = new View( context );
                } else if ( "del".equals( key ) ) {
                    FrameLayout del = new FrameLayout( context );
                    del.addView( ui.createIcon( "backspace", -1795888159, 2.6f ), ViewFactory.frameParams( ui.toPixelSize( 2.6f ), ui.toPixelSize( 2.6f ), Gravity.CENTER ) );
                    del.setOnClickListener( v -> deleteDigit( v ) );
                    cell = ViewFactory.withPressFeedback( del );
                } else {
                    TextView digit = ui.createText( key, 2.6f, -726047, ui.fontLight );
                    digit.setGravity( Gravity.CENTER );
                    digit.setBackground( ui.createBackgroundBuilder( 0f ).setOval()
                            .setSolidColor( 402653183 )
                            .setStroke( 268435455, ui.scaleFloat( 0.1f ) ) );
                    digit.setOnClickListener( v -> appendDigit( key, v ) );
                    cell = ViewFactory.withPressFeedback( digit );
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ui.toPixelSize( 6.6f ), ui.toPixelSize( 6.6f ) );
                if ( col > 0 ) lp.leftMargin = ui.toPixelSize( 2.4f );
                keyRow.addView( cell, lp );
            }
            column.addView( keyRow, ui.setMarginsDp( ViewFactory.linearParams( -1, -2 ), row != 0 ? 1.2f : 0f, 0f, 0f, 0f ) );
        }
        LinearLayout actions = ui.createHorizontalRow();
        actions.setGravity( Gravity.CENTER );

        View dial = createCallButton( true, 6.6f );
        dial.setOnClickListener( v -> onDialClick( v ) );
        actions.addView( dial );
        column.addView( actions, ui.setMarginsDp( ViewFactory.linearParams( -1, -2 ), 1.6f, 0f, 0f, 0f ) );
    }


    /**
     * Click adapter for the service cards.
     */
    public final void onServiceClick( int id, View view ) {
        confirmServiceCall( id );
    }


    /**
     * "c" is the contact list and "a" marks an appended page. The append is ignored while no list
     * exists yet, and then the payload replaces the list and the blacklist instead. The open
     * contacts or SMS tab is redrawn, since both use the contacts.
     */
    public final void applyContacts( JSONObject json ) throws Exception {
        JSONArray list = json.optJSONArray( "c" );
        if ( list == null ) list = new JSONArray();
        // The blacklist is replaced only on a full load, never by an appended page.
        if ( json.optInt( "a", 0 ) != 0 && contacts != null ) {
            for ( int i = 0; i < list.length(); i++ ) contacts.put( list.get( i ) );
        } else {
            contacts = list;
            JSONArray bl = json.optJSONArray( "bl" );
            blacklist = ( bl != null ) ? bl : new JSONArray();
        }
        // Only a positive "max" changes maxContacts, so 0 or a missing key keeps the previous
        // value.
        if ( json.optInt( "max", 0 ) > 0 ) maxContacts = json.optInt( "max" );
        if ( visible && ( "contacts".equals( currentTab ) || "sms".equals( currentTab ) ) ) refreshScreen();
    }


    /**
     * Calls tab with its three sections. The "Службы" option gets a dot while a service call is
     * active.
     */
    public final Holder buildPhoneTab() {
        Holder page = new Holder();
        page.title = "Телефон";
        LinearLayout column = ui.createVerticalLayout();
        column.addView( createOptionGroup(
                new String[][]{ { "keys", "Клавиши" }, { "rec", "Недавние" }, { "svc", "Службы" } },
                activeSection, new boolean[]{ false, false, calledServiceId != 0 },
                section -> setFilter( section ) ) );
        if ( "keys".equals( activeSection ) ) {
            buildKeypad( column );
            // Only the keypad uses a fixed body; the other sections scroll.
            page.columns = 1;
        } else if ( "rec".equals( activeSection ) ) {
            fillCallsList( column );
        } else {
            addCallButtons( column );
        }
        page.bodyView = column;
        return page;
    }


    /**
     * Hardware back: each press undoes one layer, in this order: the dialog, the GPS number page
     * and section path, the contact sub-pages, any other sub-page, then the tab itself; on the
     * home screen it closes the phone.
     */
    public final void goBack() {
        if ( activeCall != null ) {
            activeCall = null;
            refreshNotice();
            return;
        }
        if ( currentTab == null ) { closePanel(true); return; }
        if ( "contacts".equals( currentTab ) && "ren".equals( mode ) ) { setMode( "card" ); return; }
        if ( "contacts".equals( currentTab ) && "bladd".equals( mode ) ) { setMode( "bl" ); return; }
        if ( "gps".equals( currentTab ) ) {
            // Leaving the number page clears the typed number and returns to the section list when
            // a section path exists, otherwise to the GPS root.
            if ( "num".equals( mode ) ) { fieldValues.put( "gnum", "" ); setMode( !gpsIds.isEmpty() ? "sec" : "" ); return; }
            // Pops one section level; the parent is redrawn from cachedObjects without asking the
            // server again.
            if ( "sec".equals( mode ) && gpsIds.size() > 1 ) { gpsIds.remove( gpsIds.size() - 1 ); searchText = ""; setMode( "sec" ); return; }
            if ( "sec".equals( mode ) ) { gpsIds.clear(); setMode( "" ); return; }
        }
        if ( !mode.isEmpty() ) {
            // Leaving an SMS sub-page while the list never loaded asks for it again.
            if ( "sms".equals( currentTab ) && messages == null ) enqueueEvent( "sms" );
            setMode( "" );
        } else {
            currentTab = null;
            refreshScreen();
        }
    }


    /**
     * Sends the same "svc" command as sendServiceCommand; only the dialog text differs.
     */
    public final void cancelCall( int i ) {
        enqueueEvent( "svc " + i );
    }


    /** События телефона от сервера: имя события и JSON с данными. */
    public void handlePhoneCommand(String event, String payload) {
        // Any parse or handler failure is logged with the event name and the event is dropped; the
        // phone keeps its previous state.
        try {
            switch (event) {
                case "phone:on":
                    enqueueEvent("hello");
                    break;
                case "phone:open":
                    openScreen(new JSONObject(payload));
                    break;
                case "phone:state":
                    onBalanceUpdate(new JSONObject(payload));
                    break;
                case "phone:con":
                    applyContacts(new JSONObject(payload));
                    break;
                case "phone:recadd":
                    addCall(new JSONObject(payload));
                    break;
                case "phone:sms":
                    applyThreadList(new JSONObject(payload));
                    break;
                case "phone:smsadd":
                    onNewSms(new JSONObject(payload));
                    break;
                // Drops data kept across sessions. lastMusicFlag returns to 0, so a later play
                // sends "mus 1" again.
                case "phone:reset":
                    threads.clear();
                    seenIds.clear();
                    recentCalls.clear();
                    missedCalls = 0;
                    lastMusicFlag = 0;
                    refreshScreen();
                    break;
                case "phone:music":
                    applyLists(new JSONObject(payload));
                    break;
                case "phone:call":
                    applyState(new JSONObject(payload));
                    break;
                case "phone:gps":
                    onGps(new JSONObject(payload));
                    break;
                case "phone:gpsmark":
                    onGpsMark(new JSONObject(payload));
                    break;
                // "k" 1 shows the success style, 2 the neutral one, and anything else the error
                // style; notes arriving while the phone is closed are dropped.
                case "phone:note":
                    if (visible) {
                        JSONObject object = new JSONObject(payload);
                        int kind = object.optInt("k", 0);
                        showStatus(object.optString("t", ""), kind == 1, kind == 2);
                    }
                    break;
                case "phone:close":
                    closePanel(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            Log.e("PhoneScreen", event + ": " + e1.getMessage());
        }
    }


    /**
     * Contact card for selectedId: a big avatar, the name, the online state with the account
     * number, buttons to call, text and rename, and a delete row. While contacts are loading it
     * shows a loading label, and for a contact that is no longer in the list a "deleted" tile.
     */
    public final Holder contactCardPage() {
        Holder page = new Holder();
        JSONArray array = findContactById(selectedId);
        if (array == null) {
            page.title = "\u041a\u043e\u043d\u0442\u0430\u043a\u0442";
            page.bodyView = contacts == null ? createLoadingLabel()
                    : createTile("book", "\u041a\u043e\u043d\u0442\u0430\u043a\u0442 \u0443\u0434\u0430\u043b\u0451\u043d", "");
            return page;
        }
        LinearLayout layout = ui.createVerticalLayout();
        layout.setGravity(1);
        // Field 3 marks the contact as online here, and the same flag sorts it first in
        // compareContacts.
        boolean online = array.optInt(3) != 0;
        FrameLayout avatarView = makeAvatar(array.optString(1), online, 9.6F);
        layout.addView(avatarView, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(9.6F), ui.toPixelSize(9.6F)), 1.0F, 0.0F, 1.5F, 0.0F));
        TextView nameView = ui.createText(cleanName(array.optString(1)), 2.3F, -726047, ui.fontBold);
        nameView.setGravity(17);
        layout.addView(nameView);
        TextView statusView = ui.createText("", 1.3F, -1795888159, ui.fontRegular);
        statusView.setGravity(17);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (online) {
            builder.append("\u0432 \u0441\u0435\u0442\u0438");
            builder.setSpan(new ForegroundColorSpan(-12724596), 0, builder.length(), 0);
        } else {
            builder.append("\u043d\u0435 \u0432 \u0441\u0435\u0442\u0438");
        }
        builder.append(" \u00b7 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u2116 ")
                .append(String.valueOf(array.optInt(2)));
        statusView.setText(builder);
        layout.addView(statusView, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.4F, 0.0F, 0.0F, 0.0F));
        ViewGroup group = ui.createHorizontalRow();
        group.addView(buildMenuItem("call", "\u041f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c", -12724596, () -> callSelectedContact()),
                ViewFactory.weightedParams(1.0F));
        group.addView(buildMenuItem("chat", "SMS", -11549697, () -> openSms()),
                ui.setMarginsDp(ViewFactory.weightedParams(1.0F), 0.0F, 0.0F, 0.0F, 0.8F));
        group.addView(buildMenuItem("pen", "\u0418\u043c\u044f", -19647, () -> openRename()),
                ui.setMarginsDp(ViewFactory.weightedParams(1.0F), 0.0F, 0.0F, 0.0F, 0.8F));
        layout.addView(group, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 2.2F, 0.0F, 0.0F, 0.0F));
        View deleteRow = createInfoCard(makeIconCircle("trash", 1, 4.3F),
                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u0437 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432",
                -19282, null, -1795888159, null);
        deleteRow.setOnClickListener(v -> onDeleteClick(v));
        layout.addView(ViewFactory.withPressFeedback(deleteRow), ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.0F, 0.0F, 0.0F, 0.0F));
        page.bodyView = layout;
        return page;
    }


    public final int badgeCount(String tab) {
        // The calls tab shows missedCalls and the sms tab shows the unread count. Every other tab
        // shows 0.
        if ("calls".equals(tab)) {
            return missedCalls;
        }
        if ("sms".equals(tab)) {
            return unreadSmsCount();
        }
        return 0;
    }


    /**
     * Click adapter that opens the contact card.
     */
    public final void onContactRowClick(JSONArray array, View view) {
        onCardClick(array, view);
    }


    /**
     * Asks the server for the service; the "s" counter then reports it as called.
     */
    public final void sendServiceCommand(int id) {
        enqueueEvent("svc " + id);
    }


    /**
     * A payload without "s" is the root page and replaces currentObject along with the route mark
     * "m" {name, distance}; a payload with "s" is cached under that section id for
     * buildSectionPanel. The GPS tab is redrawn only when it is on screen.
     */
    public final void onGps(JSONObject object) {
        String section = object.optString("s", "");
        if (section.isEmpty()) {
            currentObject = object;
            JSONArray mark = object.optJSONArray("m");
            if (mark != null) {
                gpsName = mark.optString(0);
                // A missing distance stays -1, which formatDistance turns into an empty string.
                distance = mark.optDouble(1, -1.0);
            } else {
                gpsName = null;
            }
        } else {
            cachedObjects.put(section, object);
        }
        if (visible && "gps".equals(currentTab)) {
            refreshScreen();
        }
    }


    public final Holder chatPage() {
        Holder page = new Holder();
        ChatThread thread = threads.get(activeChatId);
        if (thread == null) {
            page.title = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f";
            page.bodyView = createTile("chat",
                    "\u041f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430",
                    "");
            return page;
        }
        page.title = threadTitle(thread);
        // A call button appears only when the thread belongs to a saved contact.
        JSONArray array = findContactByPeer(thread.id);
        if (array != null) {
            page.header = headerButton("call", () -> callContact(array));
        }
        // messageList is reassigned on every build so later updates go to the list currently on
        // screen.
        LinearLayout layout = messageList = ui.createVerticalLayout();
        ui.setPaddingDp(layout, 0.0F, 0.0F, 0.4F, 0.0F);
        renderMessages(messageList, thread);
        page.bodyView = messageList;
        page.columns = 2;
        ViewGroup group = ui.createVerticalLayout();
        LinearLayout inputRow = ui.createHorizontalRow();
        inputRow.setGravity(80);
        // Field limit is MAX_TEXT_LENGTH, the number of lines is 2, and the text is grown to a
        // capped height with its own scrollbar.
        EditText text = createInputField("reply", "SMS", MAX_TEXT_LENGTH, 2, false, false);
        text.setMinLines(2);
        text.setMaxHeight(ui.toPixelSize(10.6F));
        text.setVerticalScrollBarEnabled(true);
        inputRow.addView(text, ViewFactory.weightedParams(1.0F));
        FrameLayout sendButton = new FrameLayout(context);
        sendButton.setBackground(ui.createBackgroundBuilder(0.0F).setOval().addLinearGradient(135.0F, -19647, -38400));
        sendButton.addView(ui.createIcon("send", -14872571, 1.9F), ViewFactory.frameParams(ui.toPixelSize(1.9F), ui.toPixelSize(1.9F), 17));
        sendButton.setOnClickListener(v -> handleAction("reply"));
        View view = ViewFactory.withPressFeedback(sendButton);
        inputRow.addView(view, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(4.0F), ui.toPixelSize(4.0F)), 0.0F, 0.0F, 0.0F, 0.7F));
        group.addView(inputRow, ViewFactory.linearParams(-1, -2));
        group.addView(createCounterView("reply"), ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.6F, 0.3F, 0.0F, 0.3F));
        page.footer = group;
        return page;
    }


    /**
     * Blacklist entry by id (field 0); null when the list has not loaded or has no such entry.
     */
    public final JSONArray findBlacklisted(int id) {
        if (blacklist == null) {
            return null;
        }
        for (int index = 0; index < blacklist.length(); index++) {
            JSONArray array = blacklist.optJSONArray(index);
            if (array != null && array.optInt(0) == id) {
                return array;
            }
        }
        return null;
    }


    public final void onTabClick(String[] tab, View view) {
        // Element 0 of the tab entry is the key passed to openApp.
        openApp(tab[0]);
    }


    /**
     * Opens the add-to-blacklist form.
     */
    public final void openBlacklistAdd() {
        setMode("bladd");
    }


    /**
     * An empty "n" clears the route mark; otherwise the name and distance "d" replace it.
     */
    public final void onGpsMark(JSONObject object) {
        String name = object.optString("n", "");
        if (name.isEmpty()) {
            gpsName = null;
        } else {
            gpsName = name;
            distance = object.optDouble("d", -1.0);
        }
        // The number page is left untouched so typing there is not interrupted.
        if (visible && "gps".equals(currentTab) && !"num".equals(mode)) {
            refreshScreen();
        }
    }


    /**
     * Routes the contacts tab by mode: card, add form, rename form, blacklist or blacklist form;
     * any other mode shows the list page with search, the blacklist row and the contacts.
     */
    public final Holder contactsPage() {
        if ("card".equals(mode)) {
            return contactCardPage();
        }
        if ("add".equals(mode)) {
            return buildPanel("\u041d\u043e\u0432\u044b\u0439 \u043a\u043e\u043d\u0442\u0430\u043a\u0442", "add",
                    "ID, \u043d\u0438\u043a \u0438\u043b\u0438 \u043d\u043e\u043c\u0435\u0440",
                    "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b",
                    "ID - \u0435\u0441\u043b\u0438 \u0438\u0433\u0440\u043e\u043a \u0432 \u0441\u0435\u0442\u0438, \u043d\u0438\u043a - \u043a\u0430\u043a Ivan_Ivanov, \u043d\u043e\u043c\u0435\u0440 - \u0446\u0438\u0444\u0440\u0430\u043c\u0438",
                    24);
        }
        if ("ren".equals(mode)) {
            return buildPanel("\u0418\u043c\u044f \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0430", "ren",
                    "\u0418\u043c\u044f", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c",
                    "\u041a\u0430\u043a \u043a\u043e\u043d\u0442\u0430\u043a\u0442 \u0431\u0443\u0434\u0435\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d \u0443 \u0432\u0430\u0441: \u043e\u0442 1 \u0434\u043e 20 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432",
                    20);
        }
        if ("bl".equals(mode)) {
            return buildBlacklistPage();
        }
        if ("bladd".equals(mode)) {
            return buildPanel("\u0412 \u0447\u0451\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a", "bladd",
                    "ID, \u043d\u0438\u043a \u0438\u043b\u0438 \u043d\u043e\u043c\u0435\u0440",
                    "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u0447\u0451\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a",
                    "\u041a\u0442\u043e \u0432 \u0447\u0451\u0440\u043d\u043e\u043c \u0441\u043f\u0438\u0441\u043a\u0435, \u043d\u0435 \u0434\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u0441\u044f \u0432\u0430\u043c \u0438 \u043d\u0435 \u043d\u0430\u043f\u0438\u0448\u0435\u0442 SMS",
                    24);
        }
        Holder page = new Holder();
        page.title = "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b";
        page.header = headerButton("plus", () -> setMode("add"));
        LinearLayout layout = ui.createVerticalLayout();
        ViewGroup searchBox = new FrameLayout(context);
        View searchField = createInputField("q", "\u041f\u043e\u0438\u0441\u043a \u043f\u043e \u0438\u043c\u0435\u043d\u0438", 24, 1, false,
                false);
        int padLeft = ui.toPixelSize(3.8F);
        int padRight = ui.toPixelSize(1.3F);
        int blacklistSize = 0;
        searchField.setPadding(padLeft, 0, padRight, 0);
        searchBox.addView(searchField, new FrameLayout.LayoutParams(-1, ui.toPixelSize(4.0F)));
        ImageView searchIcon = ui.createIcon("search", -1795888159, 1.8F);
        FrameLayout.LayoutParams params = ViewFactory.frameParams(ui.toPixelSize(1.8F), ui.toPixelSize(1.8F), 8388627);
        params.leftMargin = ui.toPixelSize(1.2F);
        searchBox.addView(searchIcon, params);
        layout.addView(searchBox, ViewFactory.linearParams(-1, ui.toPixelSize(4.0F)));
        JSONArray list = this.blacklist;
        if (list != null) {
            blacklistSize = list.length();
        }
        // The blacklist summary reads "…" while loading, "пусто" for an empty list, and otherwise
        // a count with the matching plural: 3 gives "3 человека", 5 gives "5 человек".
        View blacklistRow = createInfoCard(makeIconCircle("ban", 1, 4.3F), "\u0427\u0451\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a",
                -726047,
                this.blacklist == null ? "\u2026"
                : blacklistSize > 0
                ? blacklistSize + " " + pluralize(blacklistSize, "\u0447\u0435\u043b\u043e\u0432\u0435\u043a",
                "\u0447\u0435\u043b\u043e\u0432\u0435\u043a\u0430", "\u0447\u0435\u043b\u043e\u0432\u0435\u043a")
                : "\u043f\u0443\u0441\u0442\u043e", -1795888159, chevron());
        blacklistRow.setOnClickListener(v -> setMode("bl"));
        layout.addView(ViewFactory.withPressFeedback(blacklistRow), ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.0F, 0.0F, 0.0F, 0.0F));
        addHeader(layout, "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b"
                + (contacts != null ? " \u00b7 " + contacts.length() + " \u0438\u0437 " + maxContacts : ""));
        // contactList is kept so onFieldChanged can refill it as the search text changes.
        fillContacts(contactList = newRow());
        layout.addView(contactList, ViewFactory.linearParams(-1, -2));
        page.bodyView = layout;
        return page;
    }


    /** Кнопка во всю ширину: style 1 - красная, 2 - прозрачная, иначе оранжевая. */
    public final View createActionButton(String text, String icon, int style, View.OnClickListener listener) {
        LinearLayout layout = ui.createHorizontalRow();
        layout.setGravity(17);
        int color;
        if (style == 1) {
            color = -1;
        } else if (style == 2) {
            color = -726047;
        } else {
            color = -14872571;
        }
        if (style == 1) {
            layout.setBackground(ui.createBackgroundBuilder(1.6F).addLinearGradient(135.0F, -34192, -1955810));
        } else if (style == 2) {
            layout.setBackground(ui.createRoundedDrawable(352321535, 1.6F));
        } else {
            layout.setBackground(ui.createBackgroundBuilder(1.6F).addLinearGradient(135.0F, -19647, -38400).setStroke(352321535, ui.scaleFloat(0.05F)));
        }
        if (icon != null) {
            layout.addView(ui.createIcon(icon, color, 1.9F));
            layout.addView(ui.createSpacer(0.7F, 0.0F));
        }
        layout.addView(ui.createText(text, 1.5F, color, ui.fontBold));
        layout.setOnClickListener(listener);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.toPixelSize(4.6F)));
        return ViewFactory.withPressFeedback(layout);
    }


    /**
     * Focuses the field with the cursor at the end and asks for the keyboard. It does nothing once
     * the phone is closed or the field is detached, because this runs after a delay.
     */
    public final void focusInput(View view) {
        if (visible && view.getParent() != null) {
            view.requestFocus();
            EditText text = (EditText) view;
            text.setSelection(text.getText().length());
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService("input_method");
            if (inputManager != null) {
                inputManager.showSoftInput(view, 1);
            }
        }
    }


    /**
     * Asks the server to unblock the entry by its id (field 0).
     */
    public final void removeFromBlacklist(JSONArray array) {
        enqueueEvent("bldel " + array.optInt(0));
    }


    /**
     * Keeps fieldValues in step with the typing. The search and recipient lists are refilled in
     * place rather than through refreshScreen, so the field being typed in keeps its focus. The
     * field's counter, if any, is updated too.
     */
    public final void onFieldChanged(String key, String value) {
        fieldValues.put(key, value);
        if ("q".equals(key)) {
            ViewGroup list = this.contactList;
            if (list != null) {
                list.removeAllViews();
                fillContacts(this.contactList);
            }
        }
        if ("to".equals(key)) {
            ViewGroup list = this.recipientList;
            if (list != null) {
                list.removeAllViews();
                addContactSuggestions(this.recipientList);
            }
        }
        TextView view = fieldViews.get(key);
        if (view != null) {
            view.setText(counterText(value.length()));
        }
    }


    /**
     * GPS tab: the number and section pages by mode, otherwise the root page with the route mark,
     * nearby places as cards three to a row, and the full list. Loading shows until the first root
     * payload arrives.
     */
    public final Holder buildGpsPanel() {
        if ("num".equals(mode))
            return buildNumberPanel();
        if ("sec".equals(mode))
            return buildSectionPanel();

        Holder holder = new Holder();
        holder.title = "GPS";

        if (currentObject == null) {
            holder.bodyView = createLoadingLabel();
            return holder;
        }

        LinearLayout column = ui.createVerticalLayout();
        addPinInfo(column);

        addHeader(column, "Рядом с вами");

        JSONArray nearby = currentObject.optJSONArray("q");
        if (nearby != null) {
            LinearLayout row = null;
            int shown = 0;
            for (int i = 0; i < nearby.length(); i++) {
                JSONArray item = nearby.optJSONArray(i);
                if (item == null) continue;

                // three cards per row
                int col = shown++ % 3;
                // A new row starts at every third card. Only rows after the first get a top gap.
                if (col == 0) {
                    row = ui.createHorizontalRow();
                    row.setGravity(Gravity.TOP);
                    column.addView(row, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                            shown == 1 ? 0.0f : 0.7f, 0.0f, 0.0f, 0.0f));
                }

                LinearLayout card = ui.createVerticalLayout();
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                ui.setPaddingDp(card, 1.2f, 0.4f, 1.0f, 0.4f);
                card.setBackground(ui.createStrokedDrawable(301989887, 184549375, 0.1f, 1.8f));

                String colorHex = item.optString(4, "");
                String tab      = item.optString(2);
                int tabColor    = ViewFactory.parseColor(colorHex.isEmpty() ? "#ff9000" : colorHex, -28672);

                // Nearby items are {id, name, icon, distance, colour}; an empty colour uses the
                // default accent.
                card.addView(createTabButton(tab, tabColor, 4.4f, 1.3f, 2.2f, 0, false));

                TextView name = ui.createEllipsizedText(item.optString(1), 1.22f, -726047, ui.fontSemiBold);
                name.setGravity(Gravity.CENTER);
                card.addView(name, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.45f, 0.0f, 0.0f, 0.0f));

                String dist = formatDistance(item.optDouble(3, -1.0));
                card.addView(ui.createText(dist.isEmpty() ? "—" : dist, 1.2f, -19647, ui.fontMedium),
                        ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.45f, 0.0f, 0.0f, 0.0f));

                // Tapping a nearby card asks for a route to that place.
                card.setOnClickListener(v -> showGpsGo(item.optString(0)));
                row.addView(ViewFactory.withPressFeedback(card),
                        ui.setMarginsDp(ViewFactory.weightedParams(1.0f), 0.0f, 0.0f, 0.0f, col == 0 ? 0.0f : 0.7f));
            }

            if (row != null) {
                // fill the last row with empty cells
                while (row.getChildCount() < 3) {
                    row.addView(new View(context),
                            ui.setMarginsDp(new LinearLayout.LayoutParams(0, 0, 1.0f), 0.0f, 0.0f, 0.0f, 0.7f));
                }
            }
        }

        addHeader(column, "Все места");
        column.addView(buildList(currentObject.optJSONArray("l")), ViewFactory.linearParams(-1, -2));
        holder.bodyView = column;
        return holder;
    }


    /**
     * Draws a thread's messages in stored order, with a date separator before the first message of
     * each day. An empty thread shows a hint to write first.
     */
    public final void renderMessages(LinearLayout container, ChatThread thread) {
        if (thread.messages.isEmpty()) {
            TextView hint = ui.createText("Напишите первое сообщение", 1.3f, -1795888159, ui.fontRegular);
            hint.setGravity(Gravity.CENTER);
            ui.setPaddingDp(hint, 3.0f, 0.0f, 3.0f, 0.0f);
            container.addView(hint, ViewFactory.linearParams(-1, -2));
            return;
        }

        String prevDate = "";
        boolean first = true;

        for (Object[] entry : thread.messages) {
            boolean mine    = (Boolean) entry[0];
            boolean failed  = (Boolean) entry[3];
            long ts         = (Long) entry[2];

            String date = formatRelativeDate(ts);
            // Consecutive messages on the same day share one separator, and the first separator
            // gets a smaller top gap.
            if (!date.equals(prevDate)) {
                TextView sep = ui.createText(date, 1.15f, -1795888159, ui.fontRegular);
                sep.setGravity(Gravity.CENTER);
                container.addView(sep, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                        first ? 0.2f : 1.2f, 0.0f, 0.3f, 0.0f));
                prevDate = date;
            }

            LinearLayout bubble = ui.createVerticalLayout();
            ui.setPaddingDp(bubble, 1.2f, 1.4f, 1.2f, 1.4f);

            float corner    = ui.scaleFloat(2.0f);
            float cornerSm  = ui.scaleFloat(0.7f);
            GradientDrawable bubbleBg;

            if (mine) {
                bubbleBg = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR, new int[]{-21171, -34288});
            } else {
                bubbleBg = new GradientDrawable();
                bubbleBg.setColor(402653183);
            }

            // Radii go in pairs, top-left, top-right, bottom-right, bottom-left; own messages get
            // a small bottom-right corner, and others a small bottom-left one.
            float[] radii = mine
                    ? new float[]{corner, corner, corner, corner, cornerSm, cornerSm, corner, corner}
                    : new float[]{corner, corner, corner, corner, corner, corner, cornerSm, cornerSm};
            bubbleBg.setCornerRadii(radii);
            bubble.setBackground(bubbleBg);

            TextView text = ui.createText((String) entry[1], 1.45f,
                    mine ? -14872571 : -726047,
                    mine ? ui.fontBold : ui.fontRegular);
            text.setLineSpacing(0.0f, 1.3f);
            text.setMaxWidth(ui.toPixelSize(22.4f));
            bubble.addView(text);

            Calendar cal = toCalendar(ts * 1000L);
            // The flag is shown as a suffix: for own messages as "не в сети", for others as "пока
            // вас не было", which is how list-loaded messages appear.
            String status = failed ? (mine ? "не в сети" : "пока вас не было") : "";
            TextView time = ui.createText(
                    twoDigits(cal.get(11)) + ":" + twoDigits(cal.get(12))
                            + (failed ? " · " + status : ""),
                    1.05f, mine ? -14872571 : -726047, ui.fontBold);
            time.setAlpha(0.55f);
            time.setGravity(Gravity.END);
            bubble.addView(time, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.3f, 0.0f, 0.0f, 0.0f));

            LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(-2, -2);
            // Own bubbles sit at the end edge and others at the start.
            bubbleParams.gravity = mine ? Gravity.END : Gravity.START;
            bubbleParams.topMargin = ui.toPixelSize(0.55f);
            container.addView(bubble, bubbleParams);

            first = false;
        }
    }


    /**
     * Back resolves one layer per press, in this order: an open notice first, then an open tab
     * (only while callState is 0), and otherwise closing the phone.
     */
    public final void onBackClick(View v) {
        if (activeCall != null) {
            activeCall = null;
            refreshNotice();
        } else if (currentTab != null && callState == 0) {
            currentTab = null;
            refreshScreen();
        } else {
            closePanel(true);
        }
    }


    /**
     * Confirmation before unblocking; the button uses the normal style.
     */
    public final void confirmRemove(JSONArray contact, View anchor) {
        showDialog("Убрать " + cleanName(contact.optString(1)) + " из чёрного списка?", "Убрать",
                () -> removeFromBlacklist(contact), false);
    }


    /**
     * Missing lists become empty arrays, so the tab shows an empty tile instead of loading. The
     * shown list is redrawn in place when the music tab is open.
     */
    public final void applyLists(JSONObject data) {
        musicList = data.optJSONArray("r");
        playlist  = data.optJSONArray("p");
        if (musicList == null)
            musicList = new JSONArray();
        if (playlist == null)
            playlist = new JSONArray();

        if (visible && "music".equals(currentTab) && musicLayout != null) {
            musicLayout.removeAllViews();
            addPlaylistItems(musicLayout);
        }
    }


    /**
     * Number entry for the GPS item activeKey. The title and hint come from that item in
     * arraysById, and the field accepts at most five digits.
     */
    public final Holder buildNumberPanel() {
        Holder holder = new Holder();
        JSONArray contact = arraysById.get(activeKey);
        holder.title = contact != null ? stripColorTags(contact.optString(1)) : "По номеру";

        LinearLayout column = ui.createVerticalLayout();
        column.addView(createInputField("gnum", "Номер", 5, 1, true, true),
                ViewFactory.linearParams(-1, ui.toPixelSize(4.8f)));
        column.addView(createHintText(contact != null ? stripColorTags(contact.optString(2)) : ""),
                ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.9f, 0.3f, 1.8f, 0.3f));
        column.addView(createActionButton("Отметить на карте", "pin", 0, v -> handleAction("gnum")));

        holder.bodyView = column;
        return holder;
    }


    /**
     * Builds the whole phone from nothing: the frame, the screen and its layers, which are later
     * filled by refreshScreen, refreshNotice and refreshCallBanner. Each call drops the previous
     * views, animators and clocks first.
     */
    public final void buildLayout() {
        root.removeAllViews();
        cancelAnimators();
        clockViews.clear();

        // Before the first layout the root has no size, so the display size stands in.
        int containerH  = root.getHeight() > 0 ? root.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        int containerW  = root.getWidth()  > 0 ? root.getWidth()  : context.getResources().getDisplayMetrics().widthPixels;
        boolean isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;

        // The unit handed to ViewFactory is a hundredth of the height times this base: for 1000 px
        // it is 9.5 on tablets and about 13.1 on phones.
        float scaleBase = isTablet ? 0.95f : 1.3142858f;
        ui = new ViewFactory(context, (float) containerH / 100.0f * scaleBase);

        float bottomFrac = isTablet ? 0.09f : 0.04f;
        // Example: 1000 px height gives 40 px on a phone and 90 px on a tablet.
        bottomOffset     = Math.round(bottomFrac * (float) containerH);

        int buttonW  = ui.toPixelSize(34.0f);
        int buttonH  = ui.toPixelSize(70.0f);
        int phoneInset = ui.toPixelSize(0.5f);
        int phoneInsetX = phoneInset * 2;

        phoneLayout = new FrameLayout(context);
        phoneLayout.setClickable(true);
        phoneLayout.setClipChildren(false);

        FrameLayout.LayoutParams phoneParams = new FrameLayout.LayoutParams(
                buttonW + phoneInsetX, buttonH, Gravity.END | Gravity.BOTTOM);
        // The right margin is 5.8% of the height minus the inset, never below 0; 1000 px gives 58
        // px minus the inset.
        phoneParams.rightMargin  = Math.max(0, Math.round((float) containerH * 0.058f) - phoneInset);
        phoneParams.bottomMargin = bottomOffset;
        // center horizontally when the panel does not fit
        if (phoneParams.rightMargin + buttonW + phoneInsetX > containerW)
            phoneParams.rightMargin = Math.max(0, (containerW - buttonW - phoneInsetX) / 2);
        root.addView(phoneLayout, phoneParams);

        // Strips beside the frame, two on the left edge and one on the right; phoneLayout does not
        // clip children, so they may stick out past its edge.
        addDivider(phoneInset - ui.toPixelSize(0.38f), 10.6f, 7.9f, true);
        addDivider(phoneInset - ui.toPixelSize(0.38f), 15.0f, 8.0f, true);
        addDivider(phoneInset + buttonW - ui.toPixelSize(0.07f), 19.0f, 10.0f, false);

        FrameLayout border = new FrameLayout(context);
        border.setBackground(ui.createBackgroundBuilder(5.6f)
                .setSolidColor(-15460321)
                .addLinearStop(145.0f,
                        new int[]{-1627417048, 1075058719, -183232481, 1090491944},
                        new float[]{0.0f, 0.3f, 0.7f, 1.0f})
                .setStroke(1644146778, ui.scaleFloat(0.14f)));
        ui.setPaddingDp(border, 0.55f, 0.55f, 0.55f, 0.55f);
        // The frame sits inset from phoneLayout's left edge by phoneInset, which leaves room for
        // the strips.
        phoneLayout.addView(border, new FrameLayout.LayoutParams(buttonW, buttonH, Gravity.START | Gravity.TOP) {{
            leftMargin = phoneInset;
        }});

        FrameLayout inner = new FrameLayout(context);
        inner.setBackground(ui.createRoundedDrawable(-16513785, 5.1f));
        ui.setPaddingDp(inner, 0.5f, 0.5f, 0.5f, 0.5f);
        border.addView(inner, new FrameLayout.LayoutParams(-1, -1));

        // Screen area with rounded clipping. Children added later draw on top: the wallpaper, the
        // page, the call screen, the dialog layer, the status bar, the header pill, the SMS
        // banner, the toast and the bottom bar.
        chatPanel = new FrameLayout(context);
        chatPanel.setBackgroundColor(-16050912);
        applyRoundOutline(chatPanel, 4.6f);
        chatPanel.setClipToOutline(true);
        inner.addView(chatPanel, new FrameLayout.LayoutParams(-1, -1));

        View glossOverlay = new View(context);
        glossOverlay.setBackground(ui.createBackgroundBuilder(0.0f)
                .addLinearStop(165.0f,
                        new int[]{-13886962, -15523532, -16183013},
                        new float[]{0.0f, 0.5f, 1.0f})
                .addRadialGradient(80.0f,  40.0f,  50.0f,  105.0f, 956262912, 0.6f)
                .addRadialGradient(90.0f,  55.0f,  100.0f, 24.0f,  859356664, 0.52f)
                .addRadialGradient(120.0f, 70.0f,  12.0f,  0.0f,   1979682816, 0.55f));
        chatPanel.addView(glossOverlay, new FrameLayout.LayoutParams(-1, -1));

        // Holds the current page; refreshScreen replaces its only child.
        inputPanel = new FrameLayout(context);
        chatPanel.addView(inputPanel, new FrameLayout.LayoutParams(-1, -1));

        // Added after the page, so an active call covers every page.
        callBanner = new FrameLayout(context);
        callBanner.setVisibility(8);
        callBanner.setClickable(true);
        chatPanel.addView(callBanner, new FrameLayout.LayoutParams(-1, -1));

        // Dim layer for dialogs above the call screen; a tap on it cancels the dialog.
        centerFrame = new FrameLayout(context);
        centerFrame.setVisibility(8);
        centerFrame.setBackgroundColor(1929379840);
        centerFrame.setClickable(true);
        centerFrame.setOnClickListener(v -> onOverlayClick(v));
        chatPanel.addView(centerFrame, new FrameLayout.LayoutParams(-1, -1));

        // The status bar and header come after the call and dialog layers, so they stay visible
        // above both.
        chatPanel.addView(createStatusBar(),
                new FrameLayout.LayoutParams(-1, ui.toPixelSize(5.1f), Gravity.TOP));

        chatPanel.addView(buildHeader(),
                ViewFactory.frameParams(ui.toPixelSize(10.0f), ui.toPixelSize(2.9f), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The header is the last child just added; its margin is set through the same params
        // object before the first layout.
        View headerView = chatPanel.getChildAt(chatPanel.getChildCount() - 1);
        ((FrameLayout.LayoutParams) headerView.getLayoutParams()).topMargin = ui.toPixelSize(1.15f);

        // SMS banner below the status bar; a tap opens the chat from bannerChatId.
        callPanel = new FrameLayout(context);
        callPanel.setVisibility(8);
        callPanel.setOnClickListener(v -> onChatBannerClick(v));
        FrameLayout.LayoutParams callPanelParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.TOP);
        callPanelParams.setMargins(ui.toPixelSize(1.2f), ui.toPixelSize(5.3f), ui.toPixelSize(1.2f), 0);
        chatPanel.addView(callPanel, callPanelParams);

        // Toast view for showStatus, placed below the status bar and above the banner.
        statusView = ui.createText("", 1.3f, -726047, ui.fontSemiBold);
        statusView.setGravity(Gravity.CENTER);
        statusView.setLineSpacing(0.0f, 1.3f);
        statusView.setVisibility(8);
        ui.setPaddingDp(statusView, 1.0f, 1.6f, 1.0f, 1.6f);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        statusParams.setMargins(ui.toPixelSize(1.6f), ui.toPixelSize(5.4f), ui.toPixelSize(1.6f), 0);
        chatPanel.addView(statusView, statusParams);

        // Bottom bar styled like a home indicator; a tap acts like the back badge.
        FrameLayout slider = new FrameLayout(context);
        View sliderTrack = new View(context);
        sliderTrack.setBackground(ui.createRoundedDrawable(-638260255, 0.3f));
        FrameLayout.LayoutParams trackParams = new FrameLayout.LayoutParams(-1, ui.toPixelSize(0.5f), Gravity.CENTER_VERTICAL);
        trackParams.setMargins(ui.toPixelSize(1.0f), 0, ui.toPixelSize(1.0f), 0);
        slider.addView(sliderTrack, trackParams);
        slider.setOnClickListener(v -> onBackClick(v));
        FrameLayout.LayoutParams sliderParams = ViewFactory.frameParams(
                ui.toPixelSize(14.0f), ui.toPixelSize(1.8f), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sliderParams.bottomMargin = ui.toPixelSize(0.5f);
        chatPanel.addView(slider, sliderParams);
    }


    /**
     * Tapping the dim layer outside the card cancels the dialog.
     */
    public final void onOverlayClick(View v) {
        activeCall = null;
        refreshNotice();
    }


    /**
     * Switches the calls tab section and redraws the tab.
     */
    public final void setFilter(String section) {
        activeSection = section;
        refreshScreen();
    }


    /**
     * Records a call from the server: "k" kind, "f" name, "n" number, "t" time in seconds (now
     * when missing). The list keeps the newest 50 calls, and a missed call (kind 2) raises the
     * badge unless the recent list is on screen.
     */
    public final void addCall(JSONObject data) {
        int    kind = data.optInt("k", 0);
        String name = stripColorTags(data.optString("f", ""));
        long   ts   = data.optLong("t", 0L);
        recentCalls.add(0, new Object[]{
                name.isEmpty() ? "Неизвестный" : name,
                data.optInt("n", 0),
                kind,
                ts > 0L ? ts : System.currentTimeMillis() / 1000L
        });

        if (recentCalls.size() > 50)
            recentCalls.remove(recentCalls.size() - 1);

        // Someone looking at the recent list sees the missed call at once, so it is not counted as
        // unseen.
        boolean onCallsTab = visible && "calls".equals(currentTab) && "rec".equals(activeSection);
        if (kind == 2 && !onCallsTab)
            missedCalls++;

        if (!visible)
            return;

        // The home screen is redrawn for its badge, and the recent list to show the new row.
        if (onCallsTab || currentTab == null)
            refreshScreen();
    }


    /**
     * Section page for the last id in gpsIds, showing loading until its payload is cached. The
     * title uses the payload's "t", then the list item's name, then "GPS".
     */
    public final Holder buildSectionPanel() {
        Holder holder = new Holder();
        String key    = gpsIds.isEmpty() ? "" : gpsIds.get(gpsIds.size() - 1);
        JSONObject data = cachedObjects.get(key);
        JSONArray meta  = arraysById.get(key);

        if (data == null) {
            holder.title = meta != null ? stripColorTags(meta.optString(1)) : "GPS";
            holder.bodyView = createLoadingLabel();
            return holder;
        }

        String title = data.optString("t", "");
        holder.title = !title.isEmpty()
                ? stripColorTags(title)
                : meta != null ? stripColorTags(meta.optString(1)) : "GPS";

        LinearLayout column = ui.createVerticalLayout();
        addPinInfo(column);
        column.addView(buildList(data.optJSONArray("l")), ViewFactory.linearParams(-1, -2));
        holder.bodyView = column;
        return holder;
    }


    /**
     * Round call control with a caption underneath, used for answer and hang up on the call
     * screen.
     */
    public final View buildIconButton(boolean active, String label, View.OnClickListener clickListener) {
        LinearLayout column = ui.createVerticalLayout();
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        View icon = createCallButton(active, 7.4f);
        icon.setOnClickListener(clickListener);
        column.addView(icon);

        TextView labelView = ui.createText(label, 1.25f, -726047, ui.fontSemiBold);
        column.addView(labelView, ui.setMarginsDp(
                ViewFactory.linearParams(-2, -2), 0.9f, 0.0f, 0.0f, 0.0f));
        return column;
    }


    /**
     * Hides the banner and opens the chat it announced.
     */
    public final void onChatBannerClick(View v) {
        callPanel.setVisibility(8);
        openChat(bannerChatId, "");
    }


    /**
     * Card button adapter for calling the shown contact.
     */
    public final void callSelectedContact() {
        onContactAction("call");
    }


    /** Обрабатывает список сообщений и группирует SMS по отправителю. */
    public final void applyThreadList(JSONObject payload) throws Exception {
        JSONArray list = payload.optJSONArray("l");
        if (list == null) {
            list = new JSONArray();
        }
        // An appended page is added to the stored list; without a stored list it is treated as a
        // full load.
        boolean append = payload.optInt("a", 0) != 0 && messages != null;
        if (append) {
            for (int i = 0; i < list.length(); i++) {
                messages.put(list.get(i));
            }
        } else {
            messages = list;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONArray message = list.optJSONArray(i);
            // Only SMS (type 0) not yet in seenIds become chat messages, so reloading the same
            // list adds nothing.
            if (message == null || message.optInt(1) != 0
                    || seenIds.contains(message.optInt(0))) {
                continue;
            }
            seenIds.add(message.optInt(0));
            // Messages without a thread id (field 6) are still marked as seen but are not put in
            // any thread.
            int threadId = message.optInt(6, 0);
            if (threadId == 0) {
                continue;
            }
            ChatThread thread = threads.get(threadId);
            if (thread == null) {
                thread = new ChatThread(threadId, message.optString(2));
                threads.put(threadId, thread);
            }
            thread.messages.add(new Object[]{false, stripColorTags(message.optString(5)),
                    message.optLong(3), true});
            // Re-sorted after each insert, so list-loaded and live messages stay in time order
            // within the thread.
            Collections.sort(thread.messages, PhoneScreen::compareByTime);
            thread.lastTime = Math.max(thread.lastTime, message.optLong(3));
            // An unread message (field 4 is 0) counts in the badge and also in flags, which
            // openChat or an outgoing message later reports with "smsseen".
            if (message.optInt(4) == 0) {
                thread.unreadCount++;
                thread.flags++;
            }
        }
        if (visible) {
            String activeTab = currentTab;
            // An open chat is redrawn too: opening one from a contact asks for the list first.
            if (activeTab == null || "sms".equals(activeTab) && (mode.isEmpty() || "chat".equals(mode))) {
                refreshScreen();
            }
        }
    }


    /**
     * Page for the notification with id activeMessageId: its full date and its text on a
     * highlighted card. When no entry matches, loading is shown.
     */
    public final Holder buildNotificationPanel() {
        Holder panel = new Holder();
        JSONArray message = null;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONArray item = messages.optJSONArray(i);
            // The loop does not stop at a match, so with duplicate ids the last matching entry is
            // shown.
            if (item != null && item.optInt(0) == activeMessageId) {
                message = item;
            }
        }
        if (message == null) {
            panel.title = "Уведомление";
            panel.bodyView = createLoadingLabel();
            return panel;
        }

        String title = message.optString(2, "");
        panel.title = title.isEmpty() ? "Уведомление" : cleanName(title);
        LinearLayout content = ui.createVerticalLayout();
        TextView date = ui.createText(formatFullDate(message.optLong(3)), 1.15f,
                0x94F4EBE1, ui.fontRegular);
        date.setGravity(Gravity.CENTER);
        content.addView(date, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                0.6f, 0f, 1.4f, 0f));

        LinearLayout card = ui.createVerticalLayout();
        ui.setPaddingDp(card, 1.2f, 1.4f, 1.2f, 1.4f);
        card.setBackground(ui.createStrokedDrawable(0x1AFF9000, 0x38FF9000, 0.1f, 2f));
        LinearLayout head = ui.createHorizontalRow();
        head.addView(ui.createIcon("bell", 0xFFFFB341, 1.5f));
        TextView badge = ui.createText("Уведомление", 1.15f, 0xFFFFB341, ui.fontSemiBold);
        badge.setAllCaps(true);
        badge.setLetterSpacing(0.08f);
        head.addView(badge, ui.setMarginsDp(ViewFactory.linearParams(-2, -2),
                0f, 0f, 0f, 0.5f));
        card.addView(head, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                0f, 0f, 0.6f, 0f));
        TextView text = ui.createText(stripColorTags(message.optString(5)), 1.45f,
                0xFFF4EBE1, ui.fontRegular);
        text.setLineSpacing(0f, 1.3f);
        card.addView(text);
        content.addView(card, ViewFactory.linearParams(-1, -2));
        panel.bodyView = content;
        return panel;
    }


    /**
     * Callers with a known number get a letter avatar; others get a generic person icon.
     */
    public final FrameLayout makeFrame(String name, boolean sample, float sizeDp) {
        return sample ? makeAvatar(name, false, sizeDp)
                : makeIconCircle("user", 0, sizeDp);
    }


    /** Обновляет счётчики и сумму счёта на экране звонков. */
    public final void onBalanceUpdate(JSONObject payload) {
        readCounters(payload);
        if (!visible || ui == null) {
            return;
        }
        if (currentTab == null) {
            refreshScreen();
            return;
        }
        if (!"calls".equals(currentTab)) {
            return;
        }
        // Only the keypad section shows the balance directly; the other sections are rebuilt.
        if (!"keys".equals(activeSection)) {
            refreshScreen();
            return;
        }
        // Updating the tagged label keeps the keypad page, including its display, in place.
        View summary = inputPanel.findViewWithTag("cost");
        if (summary instanceof TextView) {
            ((TextView) summary).setText("Счёт " + formatWithSpaces(balance)
                    + " $ · звонок 1 $");
        }
    }


    /**
     * New message page: either a chip for the chosen contact with a button that clears it, or a
     * recipient field with live contact suggestions, followed by the text field with its counter
     * and the send button in the footer.
     */
    public final Holder buildNewMessagePanel() {
        Holder panel = new Holder();
        panel.title = "Новое сообщение";
        LinearLayout content = ui.createVerticalLayout();
        addHeader(content, "Кому");
        JSONArray target = selectedIndex >= 0 ? findContactById(selectedIndex) : null;
        if (target != null) {
            LinearLayout chip = ui.createHorizontalRow();
            chip.setPadding(ui.toPixelSize(0.45f), ui.toPixelSize(0.45f),
                    ui.toPixelSize(0.45f), ui.toPixelSize(0.45f));
            chip.setBackground(ui.createStrokedDrawable(0x24FF9000, 0x4DFF9000, 0.1f, 2f));
            chip.addView(makeAvatar(target.optString(1), target.optInt(3) != 0, 3f));
            TextView chipName = ui.createEllipsizedText(cleanName(target.optString(1)), 1.3f,
                    0xFFFFD29A, ui.fontSemiBold);
            chip.addView(chipName, ui.setMarginsDp(ViewFactory.linearParams(-2, -2),
                    0f, 0f, 0f, 0.6f));
            FrameLayout closeBox = new FrameLayout(context);
            closeBox.setBackground(ui.createSolidDrawable(0x1AFFFFFF));
            closeBox.addView(ui.createIcon("close", 0xFFF4EBE1, 1.3f),
                    ViewFactory.frameParams(ui.toPixelSize(1.3f), ui.toPixelSize(1.3f),
                            Gravity.CENTER));
            // Clearing the chip returns the page to the recipient field.
            closeBox.setOnClickListener(this::onClearSearchClick);
            View close = ViewFactory.withPressFeedback(closeBox);
            chip.addView(close, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(2.4f),
                    ui.toPixelSize(2.4f)), 0f, 0f, 0f, 0.9f));
            LinearLayout wrap = ui.createHorizontalRow();
            wrap.addView(chip);
            content.addView(wrap, ViewFactory.linearParams(-1, -2));
        } else {
            content.addView(createInputField("to", "Ник или ID игрока",
                    24, 1, false, false),
                    ViewFactory.linearParams(-1, ui.toPixelSize(4f)));
            // recipientList is replaced on each build, so it always points at the suggestion list
            // now on screen.
            recipientList = ui.createVerticalLayout();
            addContactSuggestions(recipientList);
            content.addView(recipientList, ViewFactory.linearParams(-1, -2));
        }
        addHeader(content, "Сообщение");
        EditText message = createInputField("text", "Текст SMS", MAX_TEXT_LENGTH, 4, false, false);
        message.setPadding(ui.toPixelSize(1.3f), ui.toPixelSize(1.1f), ui.toPixelSize(1.3f),
                ui.toPixelSize(1.1f));
        content.addView(message, ViewFactory.linearParams(-1, ui.toPixelSize(12f)));
        content.addView(createCounterView("text"), ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                0.6f, 0.3f, 1.4f, 0.3f));
        panel.bodyView = content;
        panel.footer = createActionButton("Отправить", "send", 0, v -> handleAction("text"));
        return panel;
    }


    /** Переписки с сообщениями, отсортированные для списка. */
    public final List<ChatThread> sortedThreads() {
        List<ChatThread> list = new ArrayList<>();
        for (ChatThread thread : threads.values()) {
            // Empty threads, such as one opened from a contact that has no messages yet, are left
            // out of the list.
            if (!thread.messages.isEmpty()) {
                list.add(thread);
            }
        }
        Collections.sort(list, PhoneScreen::compareThreadsByTime);
        return list;
    }


    /**
     * Thread row click: opens the chat and clears its unread state.
     */
    public final void onThreadClick(ChatThread thread, View view) {
        openChat(thread.id, "");
    }


    /**
     * Card button adapter: deletion asks for confirmation first.
     */
    public final void onDeleteClick(View view) { onContactAction("del"); }


    /**
     * Card button adapter: opens the SMS chat with the shown contact.
     */
    public final void openSms() { onContactAction("sms"); }


    /** Добавляет новое SMS в переписку и обновляет открытый экран. */
    public final void onNewSms(JSONObject payload) {
        int threadId = payload.optInt("k", 0);
        if (threadId == 0) {
            return;
        }

        ChatThread thread = threads.get(threadId);
        if (thread == null) {
            thread = new ChatThread(threadId, payload.optString("f", ""));
            threads.put(threadId, thread);
        }
        // A non-empty "f" also updates the label of an existing thread.
        if (!payload.optString("f", "").isEmpty()) {
            thread.label = payload.optString("f");
        }

        // A missing or non-positive time is replaced by the current time in seconds.
        long time = payload.optLong("t", 0L);
        if (time <= 0) {
            time = System.currentTimeMillis() / 1000L;
        }

        // "d" marks a message sent by this player, and "o" sets the flag shown as the status
        // suffix.
        boolean mine = payload.optInt("d", 0) != 0;
        thread.messages.add(new Object[]{mine, stripColorTags(payload.optString("x", "")),
                time, payload.optInt("o", 0) != 0});
        // В переписке хранится не больше 200 сообщений.
        if (thread.messages.size() > 200) {
            thread.messages.remove(0);
        }
        thread.lastTime = Math.max(thread.lastTime, time);

        // True only when this exact chat is on screen; an incoming message there counts as read.
        boolean openThread = visible && "sms".equals(currentTab) && "chat".equals(mode)
                && activeChatId == threadId;
        if (!mine && !openThread) {
            thread.unreadCount++;
        }
        // Sending a message counts as having read the thread, so pending list unread messages are
        // reported once.
        if (mine) {
            thread.unreadCount = 0;
            if (thread.flags > 0) {
                enqueueEvent("smsseen " + threadId);
                thread.flags = 0;
            }
        }
        if (!visible) {
            return;
        }

        // Открытая переписка перерисовывается сразу и прокручивается вниз.
        if (openThread) {
            if (messageList != null) {
                messageList.removeAllViews();
                renderMessages(messageList, thread);
                ViewGroup parent = (ViewGroup) messageList.getParent();
                if (parent instanceof ScrollView) {
                    parent.post(() -> scrollToBottom(parent));
                }
            }
            return;
        }
        // Incoming messages outside the open chat get a banner.
        if (!mine) {
            showChat(threadId, threadTitle(thread), stripColorTags(payload.optString("x", "")));
        }
        String tab = currentTab;
        // The home screen (badge) and the thread list are redrawn; other pages keep what the user
        // is doing.
        if (tab == null || "sms".equals(tab) && mode.isEmpty()) {
            refreshScreen();
        }
    }


    /**
     * Music tab: a Radio/Playlist switch for musicSource, the list of that source, and the player
     * panel as the footer.
     */
    public final Holder buildMusicPanel() {
        Holder panel = new Holder();
        panel.title = "Музыка";
        LinearLayout content = ui.createVerticalLayout();
        content.addView(createOptionGroup(new String[][]{{"r", "Радио"},
                {"p", "Плейлист"}}, musicSource, null, this::setMusicSource));
        musicLayout = newRow();
        addPlaylistItems(musicLayout);
        content.addView(musicLayout, ViewFactory.linearParams(-1, -2));
        panel.bodyView = content;
        // playerPanel is replaced before buildPlayerPanel runs, and that same layout becomes the
        // footer.
        playerPanel = ui.createVerticalLayout();
        buildPlayerPanel();
        panel.footer = playerPanel;
        return panel;
    }


    /**
     * Card button with an icon above a caption, used on the contact card.
     */
    public final View buildMenuItem(String icon, String label, int iconColor, Runnable action) {
        LinearLayout item = ui.createVerticalLayout();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.setPaddingDp(item, 1.3f, 0.4f, 1.1f, 0.4f);
        item.setBackground(ui.createRoundedDrawable(0x11FFFFFF, 1.7f));
        item.addView(ui.createIcon(icon, iconColor, 2.4f));
        item.addView(ui.createText(label, 1.22f, 0xFFF4EBE1,
                ui.fontSemiBold), ui.setMarginsDp(ViewFactory.linearParams(-2, -2),
                0.6f, 0f, 0f, 0f));
        item.setOnClickListener(v -> runAction(action, v));
        return ViewFactory.withPressFeedback(item);
    }


    public final void openRename() { onContactAction("ren"); }


    // ============================================================
    //  SMS-приложение
    // ============================================================

    public final Holder buildMessagesPanel() {
        if ("chat".equals(mode)) {
            return chatPage();
        }
        if ("msg".equals(mode)) {
            return buildNotificationPanel();
        }
        if ("new".equals(mode)) {
            return buildNewMessagePanel();
        }
        Holder panel = new Holder();
        panel.title = "Сообщения";
        panel.header = headerButton("pen", () -> setMode("new"));
        LinearLayout content = ui.createVerticalLayout();
        List<JSONArray> notifications = getNotifications();
        // Unread notifications drive the dot on the notifications option and the "mark all read"
        // link.
        int unread = 0;
        for (JSONArray notification : notifications) {
            if (notification.optInt(4) == 0) {
                unread++;
            }
        }
        content.addView(createOptionGroup(new String[][]{{"c", "Переписки"},
                {"n", "Уведомления"}}, smsView,
                new boolean[]{false, unread > 0}, this::setViewMode));
        // smsView "c" shows threads, and any other value shows notifications.
        if ("c".equals(smsView)) {
            List<ChatThread> sortedThreads = sortedThreads();
            if (!sortedThreads.isEmpty()) {
                LinearLayout list = newRow();
                for (ChatThread thread : sortedThreads) {
                    addRow(list, buildThreadRow(thread));
                }
                content.addView(list, ViewFactory.linearParams(-1, -2));
                content.addView(createLabel("Переписки хранятся до выхода из игры"),
                        ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.6f, 0f, 0f, 0f));
            } else {
                content.addView(messages == null ? createLoadingLabel() : createTile(
                        "chat", "Переписок пока нет",
                        "Здесь SMS с момента входа в игру и те, что пришли, пока вас не было"));
            }
        } else if (messages == null) {
            content.addView(createLoadingLabel());
        } else if (notifications.isEmpty()) {
            content.addView(createTile("bell", "Уведомлений нет",
                    "Сюда приходят сообщения о доме, бизнесе и аккаунте"));
        } else {
            if (unread > 0) {
                LinearLayout allRead = ui.createHorizontalRow();
                allRead.addView(ui.createIcon("checks", 0xFFFFB341, 1.7f));
                allRead.addView(ui.createText("Отметить все прочитанными", 1.25f, 0xFFFFB341,
                        ui.fontSemiBold), ui.setMarginsDp(ViewFactory.linearParams(-2, -2),
                        0f, 0f, 0f, 0.6f));
                // Marks every notification read locally and tells the server with "smsall".
                allRead.setOnClickListener(this::markAllRead);
                LinearLayout right = ui.createHorizontalRow();
                right.setGravity(Gravity.END);
                right.addView(ViewFactory.withPressFeedback(allRead));
                content.addView(right, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                        0f, 0.3f, 1.1f, 0f));
            }
            LinearLayout list = newRow();
            for (JSONArray notification : notifications) {
                addRow(list, buildNotificationRow(notification));
            }
            content.addView(list, ViewFactory.linearParams(-1, -2));
        }
        panel.bodyView = content;
        return panel;
    }


    // ============================================================
    //  Строки списков
    // ============================================================

    /** Имя собеседника: из контактов, иначе из подписи переписки. */
    public final String threadTitle(ChatThread thread) {
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONArray contact = contacts.optJSONArray(i);
            if (contact != null && contact.optInt(2) == thread.id) {
                return cleanName(contact.optString(1));
            }
        }
        String label = cleanName(thread.label);
        return label.isEmpty() ? "Аккаунт № " + thread.id : label;
    }


    /**
     * Opens the contact card for the row's contact id (field 0).
     */
    public final void onCardClick(JSONArray data, View anchor) {
        selectedId = data.optInt(0);
        setMode("card");
    }


    /**
     * Calls a saved contact by id (field 0) straight from the chat header.
     */
    public final void callContact(JSONArray contact) {
        enqueueEvent("ccall " + contact.optInt(0));
    }


    /** Открывает приложение телефона; неизвестные отправляются на сервер. */
    public final void openApp(String app) {
        // Taxi goes through confirmServiceCall and never changes the current tab or mode.
        if ("taxi".equals(app)) {
            confirmServiceCall(4);
            return;
        }
        // Apps not in ICON_COLORS are not opened here; only an "app <name>" request is queued.
        if (!ICON_COLORS.containsKey(app)) {
            enqueueEvent("app " + app);
            return;
        }
        currentTab = app;
        mode = "";
        activeCall = null;
        if ("calls".equals(app)) {
            // A positive missedCalls opens the calls app on the "rec" section. It is then reset, so
            // the next opening starts on the keypad.
            activeSection = missedCalls > 0 ? "rec" : "keys";
            missedCalls = 0;
        }
        if ("contacts".equals(app)) {
            // Contacts are requested on every opening, so the list is always fresh.
            enqueueEvent("con");
        }
        if ("sms".equals(app)) {
            enqueueEvent("sms");
            if (contacts == null) {
                enqueueEvent("con");
            }
        }
        // Each opening starts at the root: the section path and cache are cleared and the root is
        // requested again.
        if ("gps".equals(app)) {
            gpsIds.clear();
            cachedObjects.clear();
            enqueueEvent("gps");
        }
        // The music lists are requested once and stay non-null after applyLists.
        if ("music".equals(app) && musicList == null) {
            enqueueEvent("muslist");
        }
        refreshScreen();
    }


    /** Сбрасывает состояние и показывает экран телефона. */
    public final void openScreen(JSONObject payload) {
        // Captured before visible is set, so showScreen can tell a re-open of an open phone from a
        // fresh one.
        boolean refreshingOpenScreen = visible;
        String appearance = payload.optString("a", "");
        String activeObject = payload.optString("g", "");

        // Per-session page state goes back to defaults. threads, recentCalls, missedCalls, the
        // music state and the volume are kept.
        currentTab = null; mode = ""; activeSection = "keys";
        smsView = "c"; searchText = "";
        contacts = null; blacklist = null; messages = null;
        maxContacts = 60;
        activeChatId = 0; activeMessageId = 0; selectedId = -1;
        activeCall = null; currentObject = null;
        cachedObjects.clear(); arraysById.clear(); gpsIds.clear();
        activeKey = ""; gpsName = null; resetFields();
        activeCallId = 0; simOff = 0; callerNumber = 0;
        balance = 0; calledServiceId = 0;

        // Counters from the open payload apply on top of the zeroed values, so keys it leaves out
        // stay 0.
        readCounters(payload);
        visible = true;
        root.setVisibility(View.VISIBLE);
        context.setUiScreenVisibleSafe(16, true);
        // Построение экрана ждёт, пока корневой контейнер получит размеры.
        Runnable build = () -> showScreen(refreshingOpenScreen, appearance, activeObject);
        if (root.getHeight() > 0) {
            build.run();
        } else {
            root.post(build);
        }
    }


    /**
     * Thread row: avatar and title, the last stored message with a "Вы: " prefix for own ones, its
     * time, and the unread count badge. The thread must hold at least one message.
     */
    public final View buildThreadRow(ChatThread thread) {
        Object[] message = thread.messages.get(thread.messages.size() - 1);
        String title = threadTitle(thread);
        String prefix = (boolean) message[0] ? "Вы: " : "";
        View row = createListRow(makeAvatar(title, false, 4.3f), title,
                prefix + message[1], thread.unreadCount > 0,
                formatShortTime((long) message[2]), thread.unreadCount, false);
        row.setOnClickListener(v -> onThreadClick(thread, v));
        return ViewFactory.withPressFeedback(row);
    }


    /**
     * Any focus change may move the keyboard target, so the phone position is recomputed.
     */
    public final void onInputFocusChange(View view, boolean hasFocus) {
        adjustForKeyboard();
    }


    /**
     * Moves the cursor into the reply field without asking for the keyboard.
     */
    public final void onReplyClick(View view) {
        focusInput("reply");
    }


    /**
     * Seeds every field key with "", which readers that call get(...) and then trim or measure
     * rely on, and clears the chosen recipient.
     */
    public final void resetFields() {
        for (String k : new String[]{"dial", "q", "add", "ren", "bladd", "reply", "to", "text", "gnum"}) fieldValues.put(k, "");
        selectedIndex = -1;
    }

    
    /**
     * sign is the list item's kind: 1 opens a section, 2 opens number entry for that item with a
     * cleared field, and anything else asks for a route.
     */
    public final void onGpsItemClick(int sign, String num, View w) {
        if (sign == 1) {
            addGps(num);
        } else if (sign == 2) {
            activeKey = num;
            fieldValues.put("gnum", "");
            setMode("num");
        } else {
            showGpsGo(num);
        }
    }


    // Shifts the phone layout up so that the focused input stays above the keyboard.
    public final void adjustForKeyboard() {
        if (phoneLayout == null || ui == null || !visible) return;
        View focus = root.findFocus();
        float target = 0f;
        if ((focus instanceof EditText) && imeHeight > 0) {
            int[] fp = new int[2], rp = new int[2];
            focus.getLocationInWindow(fp);
            root.getLocationInWindow(rp);
            // Field bottom relative to the root, with the current shift removed so repeated calls
            // do not add up. Example: a bottom at 900 px in a 1000 px root with a 400 px keyboard
            // must rise to just above 600 minus a one-unit gap, so target is about -(300 + gap).
            // Without focus or keyboard, target is 0 and the phone returns.
            int after = fp[1] - rp[1] + focus.getHeight() - Math.round(phoneLayout.getTranslationY());
            int visibleTop = root.getHeight() - imeHeight - ui.toPixelSize(1.0f);
            target = -Math.max(0, after - visibleTop);
        }
        if (phoneLayout.getTranslationY() != target) {
            phoneLayout.animate().translationY(target).setDuration(180).withEndAction(root::requestLayout).start();
        }
    }


    /**
     * Unlike the View overload, this neither checks attachment nor shows the keyboard; it only
     * moves focus and cursor.
     */
    public final void focusInput(String key) {
        if (key == null) return;
        View focus = inputPanel.findViewWithTag("in:" + key);
        if (focus instanceof EditText) {
            focus.requestFocus();
            EditText et = (EditText) focus;
            et.setSelection(et.getText().length());
        }
    }


    public final void markAllRead(View w) {
        for (JSONArray p : getNotifications()) {
            // Index 4 of every notification is set to 1 before the event is sent, so the refresh
            // already shows the new state. A failed put is skipped, so one bad entry cannot stop
            // the loop.
            try { p.put(4, 1); } catch (Exception ignored) {}
        }
        enqueueEvent("smsall");
        refreshScreen();
    }


    public final void appendDigit(String d, View w) { 
        String v = fieldValues.get("dial"); 
        // A digit typed at the limit is dropped.
        if (v.length() < MAX_DIAL_LENGTH) setDialNumber(v + d); 
    }


    /**
     * Removes the last digit; an empty display stays empty.
     */
    public final void deleteDigit(View w) { 
        String v = fieldValues.get("dial"); 
        setDialNumber(v.isEmpty() ? "" : v.substring(0, v.length() - 1)); 
    }


    /**
     * An empty display is filled with the newest positive number from recent calls, so a second
     * press dials it; with none, a hint is shown. Otherwise the typed number is sent and the
     * display cleared.
     */
    public final void dialNumber() {
        String n = fieldValues.get("dial");
        if (n.isEmpty()) {
            for (Object[] c : recentCalls) {
                if ((Integer) c[1] > 0) { setDialNumber(String.valueOf(c[1])); return; }
            }
            showStatus("Наберите номер", false, false);
            return;
        }
        enqueueEvent("dial " + n);
        setDialNumber("");
    }


    /**
     * Asks the server to remove the route mark; the "phone:gpsmark" reply clears gpsName.
     */
    public final void turnGpsOff(View w) {
        enqueueEvent("gpsoff");
    }


    /**
     * Dial button adapter.
     */
    public final void onDialClick(View w) {
        dialNumber();
    }


    /**
     * Vertical list column; addRow spaces its children.
     */
    public final LinearLayout newRow() { return ui.createVerticalLayout(); }


    /**
     * Round call button. true gives the green style with an upright handset, used to dial and
     * answer; false gives the red style with the handset turned 135 degrees, used to end a call.
     */
    public final View createCallButton(boolean end, float dp) {
        FrameLayout b = new FrameLayout(context);
        b.setBackground(ui.createBackgroundBuilder(0)
                .setOval()
                .addLinearGradient(160,
                        end ? 0xFF5BE39A : 0xFFFF7A70,
                        end ? 0xFF19A65A : 0xFFE2281E));
        View ic = ui.createIconView("call", 0xFFFFFFFF, 3, true);
        if (!end) ic.setRotation(135f);
        b.addView(ic, ViewFactory.frameParams(ui.toPixelSize(3), ui.toPixelSize(3), Gravity.CENTER));
        b.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(dp), ui.toPixelSize(dp)));
        return ViewFactory.withPressFeedback(b);
    }


    /**
     * Small orange dot for option groups and unread rows.
     */
    public final View createDot(float dp) {
        View v = new View(context);
        v.setBackground(ui.createSolidDrawable(0xFFFF9000));
        v.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(dp), ui.toPixelSize(dp)));
        return v;
    }


    /**
     * Standard placeholder while a list is still null.
     */
    public final View createLoadingLabel() {
        TextView tv = ui.createText("Загрузка…", 1.3f, 0x94F4EBE1, ui.fontRegular);
        tv.setGravity(Gravity.CENTER);
        ui.setPaddingDp(tv, 3, 0, 3, 0);
        return tv;
    }


    /**
     * The outline reads the view's current size each time it is asked, so the rounding stays right
     * after layout or resizing.
     */
    public final void applyRoundOutline(View v, float radiusDp) {
        final float radius = ui.scaleFloat(radiusDp);
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
    }


    /**
     * Empty-state tile with a faded icon, a title and an optional grey subtitle.
     */
    public final View createTile(String iconKey, String title, String sub) {
        LinearLayout b = ui.createVerticalLayout();
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.setPaddingDp(b, 4.4f, 1.6f, 4.4f, 1.6f);
        View ic = ui.createIcon(iconKey, 0x94F4EBE1, 4.2f);
        ic.setAlpha(0.5f);
        b.addView(ic, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(4.2f), ui.toPixelSize(4.2f)), 0, 0, 1.2f, 0));
        TextView tv = ui.createText(title, 1.5f, 0xFFF4EBE1, ui.fontSemiBold);
        tv.setGravity(Gravity.CENTER);
        b.addView(tv);
        if (sub != null && !sub.isEmpty()) {
            TextView sv = ui.createText(sub, 1.25f, 0x94F4EBE1, ui.fontRegular);
            sv.setGravity(Gravity.CENTER);
            sv.setLineSpacing(0, 1.3f);
            sv.setMaxWidth(ui.toPixelSize(24));
            b.addView(sv, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.6f, 0, 0, 0));
        }
        return b;
    }


    /**
     * Round icon button; bg 0 leaves it without a background.
     */
    public final View createMediaButton(String iconKey, float dp, float icon, int bg, int fg, Runnable action) {
        FrameLayout b = new FrameLayout(context);
        if (bg != 0) b.setBackground(ui.createSolidDrawable(bg));
        b.addView(ui.createIconView(iconKey, fg, icon, true),
                ViewFactory.frameParams(ui.toPixelSize(icon), ui.toPixelSize(icon), Gravity.CENTER));
        b.setOnClickListener(v -> runAction(action, v));
        b.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(dp), ui.toPixelSize(dp)));
        return ViewFactory.withPressFeedback(b);
    }


    /**
     * General list card: optional leading view, a title, an optional description line and an
     * optional trailing view. The text column takes the spare width, and its start margin is
     * dropped when nothing leads.
     */
    public final LinearLayout createInfoCard(View leading, CharSequence title, int titleColor,
                                        CharSequence desc, int descColor, View trailing) {
        LinearLayout card = ui.createHorizontalRow();
        ui.setPaddingDp(card, 1.0f, 1.1f, 1.0f, 1.1f);
        card.setBackground(ui.createStrokedDrawable(0x11FFFFFF, 0x0AFFFFFF, 0.1f, 1.6f));
        if (leading != null) card.addView(leading);

        LinearLayout text = ui.createVerticalLayout();
        text.addView(ui.createEllipsizedText(title, 1.5f, titleColor, ui.fontSemiBold));
        if (desc != null) {
            text.addView(ui.createEllipsizedText(desc, 1.22f, descColor, ui.fontRegular),
                    ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        }
        card.addView(text, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 1.1f, 0, leading != null ? 1.1f : 0));
        if (trailing != null) card.addView(trailing);
        return card;
    }


    /**
     * Styled input tied to fieldValues by key. The tag "in:" + key lets getFocusedInputKey and
     * focusModeInput find it again after a rebuild, and the starting text comes from fieldValues,
     * so typed text survives rebuilds.
     */
    public final EditText createInputField(final String key, String hint, final int maxLen,
                                      final int lines, boolean bigText, boolean numeric) {
        EditText et = new EditText(context);
        et.setTag("in:" + key);
        // Set before the watcher is attached, so filling in the saved text does not count as
        // typing.
        et.setText(fieldValues.get(key));
        et.setHint(hint);
        et.setHintTextColor(0x61F4EBE1);
        et.setTextColor(0xFFF4EBE1);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaleFloat(bigText ? 1.6f : 1.45f));
        et.setBackground(ui.createButtonBackground(1.4f));
        // Hard limit at maxLen characters; input past it is dropped by the filter.
        et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLen) });
        if (numeric) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (lines > 1) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            // The visible-password variation with no-suggestions keeps the keyboard from offering
            // suggestions or autocorrect on short fields such as nicks and ids.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        et.setTypeface(ui.fontBold);
        et.setIncludeFontPadding(false);
        if (lines > 1) {
            et.setSingleLine(false);
            et.setGravity(Gravity.TOP | Gravity.START);
            et.setLineSpacing(0, 1.35f);
            // Suppresses the keyboard's full-screen editor, so the phone itself stays visible
            // while typing.
            et.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            et.setHorizontallyScrolling(false);
            ui.setPaddingDp(et, 0.85f, 1.3f, 0.85f, 1.3f);
        } else {
            et.setSingleLine(true);
            et.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            et.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            ui.setPaddingDp(et, 0, 1.3f, 0, 1.3f);
        }

        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}

            @Override public void afterTextChanged(Editable s) {
                onFieldChanged(key, s.toString());
                if (lines > 1) {
                    // The keyboard adjustment is posted instead of run directly, so it runs after
                    // the EditText has finished dispatching its own text change.
                    root.post(() -> adjustForKeyboard());
                }
            }
        });
        // Focus changes reposition the phone above the keyboard.
        et.setOnFocusChangeListener(this::onInputFocusChange);
        et.setOnEditorActionListener((v, actionId, event) -> onEditorAction(key, v, actionId, event));
        et.setSelection(et.getText().length());
        return et;
    }


    /**
     * Small pill button, used for "remove" and "reset" actions inside cards.
     */
    public final TextView createTextButton(String text, View.OnClickListener click) {
        TextView b = ui.createText(text, 1.2f, 0xFFF4EBE1, ui.fontSemiBold);
        ui.setPaddingDp(b, 0.6f, 1.2f, 0.6f, 1.2f);
        b.setBackground(ui.createRoundedDrawable(0x17FFFFFF, 1.2f));
        b.setOnClickListener(click);
        return (TextView) ViewFactory.withPressFeedback(b);
    }


    /**
     * Like createInfoCard, but with an arbitrary editor view under the caption instead of a
     * description line.
     */
    public final LinearLayout createCaptionCard(View leading, String cap, int capColor,
                                           View editor, View trailing) {
        LinearLayout card = ui.createHorizontalRow();
        ui.setPaddingDp(card, 1.0f, 1.1f, 1.0f, 1.1f);
        card.setBackground(ui.createStrokedDrawable(0x11FFFFFF, 0x0AFFFFFF, 0.1f, 1.6f));
        if (leading != null) card.addView(leading);

        LinearLayout col = ui.createVerticalLayout();
        col.addView(ui.createEllipsizedText(cap, 1.5f, capColor, ui.fontSemiBold));
        col.addView(editor, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        card.addView(col, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 1.1f, 0, 1.1f));
        if (trailing != null) card.addView(trailing);
        return card;
    }


    /**
     * Redraws the music tab's player into playerPanel: cover and status, then a seek bar with
     * times for playlist tracks or a "live" indicator otherwise, the transport buttons, and the
     * volume slider. It does nothing when no panel exists.
     */
    public final void buildPlayerPanel() {
        LinearLayout panel = playerPanel;
        if (panel == null) return;
        panel.removeAllViews();
        ui.setPaddingDp(panel, 1.3f, 1.4f, 1.1f, 1.4f);
        panel.setBackground(ui.createBackgroundBuilder(2.4f)
                .setSolidColor(0x0FFFFFFF)
                .addRadialGradient(80, 90, 0, 0, 0x33B06CF0, 0.6f)
                .setStroke(0x12FFFFFF, ui.scaleFloat(0.1f)));

        JSONArray data = getCurrentTrack();
        boolean playing = isPlaying();

        LinearLayout info = ui.createHorizontalRow();
        info.addView(createCover(sourceType, data, 5.4f, 1.5f, 1.6f));

        LinearLayout meta = ui.createVerticalLayout();
        meta.addView(ui.createEllipsizedText(data != null ? data.optString(0) : "Ничего не играет", 1.6f, 0xFFF4EBE1, ui.fontSemiBold));
        meta.addView(ui.createEllipsizedText(buildStatusText(data), 1.22f, 0x94F4EBE1, ui.fontRegular),
                ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.25f, 0, 0, 0));
        info.addView(meta, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 0, 0, 1.1f));
        panel.addView(info, ViewFactory.linearParams(-1, -2));

        // Only playlist tracks can seek, so only they get the slider and times.
        if ("p".equals(sourceType) && data != null) {
            progressSlider = new SliderWidgets.SliderView(context,
                    ui.scaleFloat(0.7f), 0, 0x1FFFFFFF, 0xFFB06CF0, 0xFFE0B0FF, 0);
            progressSlider.setProgress(getProgress());
            progressSlider.setListener(this::onSeek);
            panel.addView(progressSlider, ui.setMarginsDp(
                    ViewFactory.linearParams(-1, ui.toPixelSize(2.3f)), 0.5f, 0, 0, 0));

            LinearLayout times = ui.createHorizontalRow();
            int pos = 0, dur = 0;
            if (player != null && musicLoaded) {
                try { pos = player.getCurrentPosition() / 1000; dur = player.getDuration() / 1000; } catch (Exception ignored) {}
            }
            positionLabel = ViewFactory.withTabularNumbers(ui.createText(formatDuration(pos), 1.1f, 0x94F4EBE1, ui.fontRegular));
            times.addView(positionLabel, ViewFactory.weightedParams(1));
            // Without a prepared duration, the track's own length in seconds (field 3) is shown,
            // or "-:--" when that is 0 or less.
            durationLabel = ViewFactory.withTabularNumbers(ui.createText(
                    dur > 0 ? formatDuration(dur) : (data.optInt(3, 0) <= 0 ? "-:--" : formatDuration(data.optInt(3))), 1.1f, 0x94F4EBE1, ui.fontRegular));
            times.addView(durationLabel);
            panel.addView(times, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.5f, 0, 0, 0));
        } else {
            LinearLayout live = ui.createHorizontalRow();
            View dot = new View(context);
            dot.setBackground(ui.createSolidDrawable(playing && data != null ? 0xFFFF4D42 : 0x40FFFFFF));
            // The live dot blinks only while a station is actually playing.
            if (playing && data != null) {
                Animation blink = new AlphaAnimation(1, 0.35f);
                blink.setDuration(700);
                blink.setRepeatMode(Animation.REVERSE);
                blink.setRepeatCount(Animation.INFINITE);
                dot.startAnimation(blink);
            }
            live.addView(dot, ViewFactory.linearParams(ui.toPixelSize(0.9f), ui.toPixelSize(0.9f)));
            TextView liveText = ui.createText(data != null ? "Прямой эфир" : "Выберите станцию или трек", 1.15f, playing && data != null ? 0xFFFF9D96 : 0x94F4EBE1, ui.fontSemiBold);
            liveText.setAllCaps(true);
            liveText.setLetterSpacing(0.08f);
            live.addView(liveText, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0, 0, 0, 0.6f));
            panel.addView(live, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.2f, 0, 0, 0));
        }

        LinearLayout bar = ui.createHorizontalRow();
        bar.setGravity(Gravity.CENTER);
        bar.addView(createMediaButton("prev", 4.2f, 2.2f, 0, 0xFFF4EBE1, () -> moveTrack(-1)));
        View play = createMediaButton(playing ? "pause" : "play", 6.0f, 2.8f, 0xFFF4EBE1, 0xFF15111C, this::togglePlayback);
        bar.addView(play, ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(6.0f), ui.toPixelSize(6.0f)), 0, 0, 0, 1.8f));
        bar.addView(createMediaButton("next", 4.2f, 2.2f, 0, 0xFFF4EBE1, () -> moveTrack(1)),
                ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(4.2f), ui.toPixelSize(4.2f)), 0, 0, 0, 1.8f));
        bar.addView(createMediaButton("stop", 4.2f, 2.2f, 0, 0xFFF4EBE1, this::resetPlayback),
                ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(4.2f), ui.toPixelSize(4.2f)), 0, 0, 0, 1.8f));
        panel.addView(bar, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.1f, 0, 0, 0));

        LinearLayout volRow = ui.createHorizontalRow();
        volRow.addView(ui.createIcon("vol", 0x94F4EBE1, 1.8f));
        SliderWidgets.SliderView vol = new SliderWidgets.SliderView(context,
                ui.scaleFloat(0.6f), ui.scaleFloat(1.8f), 0x29FFFFFF, 0, 0, 0xFFF4EBE1);
        vol.setProgress(volume / 100f);
        // Every slider move sets and saves the volume, so the player follows the thumb while it is
        // dragged.
        vol.setListener((value, done) -> setVolume(Math.round(value * 100)));
        volRow.addView(vol, ui.setMarginsDp(new LinearLayout.LayoutParams(0, ui.toPixelSize(2.0f), 1), 0, 0, 0, 1.0f));
        panel.addView(volRow, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.0f, 0, 0, 0));
    }


    /**
     * Uppercase spaced caption for list sections.
     */
    public final TextView createCaptionLabel(String text) {
        TextView tv = ui.createText(text, 1.1f, 0x94F4EBE1, ui.fontSemiBold);
        tv.setAllCaps(true);
        tv.setLetterSpacing(0.12f);
        return tv;
    }

    // ---------- Перерисовка ----------

    // Перестраивает содержимое телефона: главный экран или страницу текущей вкладки.
    public final void refreshScreen() {
        if (!visible || ui == null || inputPanel == null) return;
        // The focused field is found again after the rebuild, so typing goes on where it was.
        String focused = getFocusedInputKey();
        inputPanel.removeAllViews();
        // Index 0 is the status-bar clock from buildLayout; the clocks of earlier pages go.
        while (clockViews.size() > 1) clockViews.remove(clockViews.size() - 1);
        playerCard = null;
        // The home screen when no tab is open, otherwise the current tab's page wrapped by
        // createHolderView.
        inputPanel.addView(currentTab == null ? buildHomeScreen() : createHolderView(buildTab()),
                new FrameLayout.LayoutParams(-1, -1));
        // The dialog layer is rebuilt too, because it uses the new ui and its card must sit above
        // the new page.
        refreshNotice();
        if (focused != null) focusInput(focused);
    }

    // Окно подтверждения для activeCall; enabled у PendingAction означает опасное действие.
    public final void refreshNotice() {
        // Rebuilt from activeCall on each call; null hides the layer.
        if (centerFrame == null) return;
        centerFrame.removeAllViews();
        PendingAction pending = activeCall;
        if (pending == null) {
            centerFrame.setVisibility(View.GONE);
            return;
        }
        LinearLayout card = ui.createVerticalLayout();
        ui.setPaddingDp(card, 2f, 1.8f, 1.8f, 1.8f);
        card.setBackground(ui.createStrokedDrawable(0xF21E222A, 0x14FFFFFF, 0.1f, 2.4f));
        // A clickable card keeps its taps from reaching the dim layer, which cancels.
        card.setClickable(true);
        TextView text = ui.createText(stripColorTags(pending.title), 1.5f, 0xFFF4EBE1, ui.fontSemiBold);
        text.setGravity(Gravity.CENTER);
        text.setLineSpacing(0f, 1.3f);
        card.addView(text, ViewFactory.linearParams(-1, -2));
        // The confirm button clears the dialog and then runs the action.
        card.addView(createActionButton(pending.subtitle, null, pending.enabled ? 1 : 0, v -> onPendingConfirmed(pending, v)),
                ui.setMarginsDp(ViewFactory.linearParams(-1, ui.toPixelSize(4.6f)), 1.8f, 0f, 0f, 0f));
        card.addView(createActionButton("Отмена", null, 2, this::onCancelAction),
                ui.setMarginsDp(ViewFactory.linearParams(-1, ui.toPixelSize(4.6f)), 0.8f, 0f, 0f, 0f));
        FrameLayout.LayoutParams params = ViewFactory.frameParams(-1, -2, Gravity.CENTER);
        params.leftMargin = params.rightMargin = ui.toPixelSize(2f);
        centerFrame.addView(card, params);
        centerFrame.setVisibility(View.VISIBLE);
    }

    // Экран звонка поверх телефона. callState: 1 - исходящий вызов, 2 - входящий, иначе разговор.
    public final void refreshCallBanner() {
        // Draws the call screen over the phone from callState, callerName and callerNumber;
        // callState 0 hides it. Any old pulse is cancelled first, so at most one runs.
        if (callBanner == null) return;
        cancelAnimators();
        callBanner.removeAllViews();
        // Cleared so clockTask stops writing to a label that is being dropped.
        callStatusLabel = null;
        if (callState == 0) {
            callBanner.setVisibility(View.GONE);
            return;
        }
        callBanner.setBackgroundColor(0xF50A0E14);
        LinearLayout column = ui.createVerticalLayout();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setClipChildren(false);
        ui.setPaddingDp(column, 9f, 1.8f, 4f, 1.8f);
        String name = cleanName(callerName);
        FrameLayout avatarBox = new FrameLayout(context);
        avatarBox.setClipChildren(false);
        View pulse = new View(context);
        pulse.setBackground(ui.createSolidDrawable(0x3DFFFFFF));
        avatarBox.addView(pulse, new FrameLayout.LayoutParams(-1, -1));
        avatarBox.addView(makeAvatar(name.isEmpty() ? "?" : name, false, 13f), new FrameLayout.LayoutParams(-1, -1));
        // While the call rings, a circle keeps spreading from the avatar.
        if (callState == 1 || callState == 2) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(1600L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(a -> applyPulse(pulse, a));
            animators.add(animator);
            animator.start();
        }
        column.addView(avatarBox, ViewFactory.linearParams(ui.toPixelSize(13f), ui.toPixelSize(13f)));
        TextView title = ui.createEllipsizedText(name.isEmpty() ? "Неизвестный" : name, 2.3f, 0xFFF4EBE1, ui.fontBold);
        column.addView(title, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 2.2f, 0f, 0f, 0f));
        if (callerNumber > 0) {
            column.addView(ui.createText("номер " + callerNumber, 1.3f, 0x94F4EBE1, ui.fontRegular),
                    ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.4f, 0f, 0f, 0f));
        }
        callStatusLabel = ViewFactory.withTabularNumbers(ui.createText(buildTitleText(), 1.4f, 0xFFFFC27A, ui.fontMedium));
        column.addView(callStatusLabel, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.8f, 0f, 0f, 0f));
        column.addView(ui.createFlexSpacer(), new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout actions = ui.createHorizontalRow();
        actions.setGravity(Gravity.CENTER);
        // Only an incoming call gets an answer button; the other button ends or declines.
        if (callState == 2) actions.addView(buildIconButton(true, "Ответить", this::onPickup), ViewFactory.weightedParams(1f));
        actions.addView(buildIconButton(false, callState == 2 ? "Отклонить" : "Завершить", this::onHangup), ViewFactory.weightedParams(1f));
        column.addView(actions, ViewFactory.linearParams(-1, -2));
        callBanner.addView(column, new FrameLayout.LayoutParams(-1, -1));
        callBanner.setVisibility(View.VISIBLE);
    }

    // Подпись под именем на экране звонка; clockTask обновляет её раз в секунду.
    public final String buildTitleText() {
        // Ringing states show fixed text; an active call shows the running duration.
        if (callState == 1) return "Вызов…";
        if (callState == 2) return "Входящий вызов";
        return formatCallDuration();
    }

    // Переключает страницу внутри вкладки и ставит курсор в её поле ввода.
    public final void setMode(String value) {
        // The mode is stored even while closed; redraw and focus happen only when a page exists.
        mode = value;
        if (!visible || inputPanel == null) return;
        refreshScreen();
        focusModeInput();
    }

    // Открывает переписку; если её ещё нет, заводит пустую, чтобы было куда написать.
    public final void openChat(int id, String label) {
        ChatThread thread = threads.get(id);
        if (thread == null) {
            thread = new ChatThread(id, label);
            threads.put(id, thread);
        }
        // Opening a chat counts as reading it.
        thread.unreadCount = 0;
        // As in onNewSms, the server hears once that the unread messages of a list load are seen.
        if (thread.flags > 0) {
            enqueueEvent("smsseen " + id);
            thread.flags = 0;
        }
        currentTab = "sms";
        activeChatId = id;
        fieldValues.put("reply", "");
        setMode("chat");
    }

    // ---------- Контакты и списки ----------

    // Контакт по id (поле 0); null, если контакты не загружены или такого нет.
    public final JSONArray findContactById(int id) {
        // Linear scan by id (field 0); null while contacts are not loaded or when there is no
        // match.
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONArray contact = contacts.optJSONArray(i);
            if (contact != null && contact.optInt(0) == id) return contact;
        }
        return null;
    }

    // Контакт по номеру аккаунта (поле 2), под которым идёт переписка.
    public final JSONArray findContactByPeer(int peer) {
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONArray contact = contacts.optJSONArray(i);
            if (contact != null && contact.optInt(2) == peer) return contact;
        }
        return null;
    }

    // Контакты в порядке compareContacts: сначала избранные, затем по имени.
    public final List<JSONArray> sortedItems() {
        List<JSONArray> list = new ArrayList<>();
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONArray contact = contacts.optJSONArray(i);
            if (contact != null) list.add(contact);
        }
        // The Russian collator sorts Cyrillic names alphabetically, which plain string comparison
        // does not.
        Collator collator = Collator.getInstance(new Locale("ru"));
        Collections.sort(list, (first, second) -> compareContacts(collator, first, second));
        return list;
    }

    // Строки контактов, отобранные строкой поиска "q".
    public final void fillContacts(LinearLayout target) {
        // Fills the column with contacts whose cleaned name contains the search text,
        // case-insensitive, favourites first; a tap opens the card.
        if (contacts == null) {
            target.addView(createLoadingLabel());
            return;
        }
        String query = fieldValues.get("q").trim().toLowerCase(Locale.ROOT);
        for (JSONArray contact : sortedItems()) {
            String name = cleanName(contact.optString(1));
            if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)) continue;
            boolean online = contact.optInt(3) != 0;
            LinearLayout row = createInfoCard(makeAvatar(contact.optString(1), online, 4.3f), name, 0xFFF4EBE1,
                    online ? "в сети" : "аккаунт № " + contact.optInt(2), 0x94F4EBE1, chevron());
            row.setOnClickListener(v -> onContactRowClick(contact, v));
            addRow(target, ViewFactory.withPressFeedback(row));
        }
        // Nothing matched: an empty list gets "no contacts", a search gets "nobody found".
        if (target.getChildCount() == 0) {
            target.addView(createTile("book", query.isEmpty() ? "Контактов пока нет" : "Никого не нашлось", ""));
        }
    }

    // Недавние звонки {имя, номер, вид, время в секундах}; нажатие набирает номер.
    public final void fillCallsList(LinearLayout target) {
        // One card per recent call with its direction and time; missed calls have a red title.
        if (recentCalls.isEmpty()) {
            target.addView(createTile("call", "Звонков пока не было", ""));
            return;
        }
        LinearLayout list = newRow();
        for (Object[] call : recentCalls) {
            int number = (Integer) call[1];
            // The kind indexes CALL_DIRECTIONS: 0 outgoing, 1 incoming, 2 missed.
            int kind = Math.max(0, Math.min(2, (Integer) call[2]));
            String name = cleanName((String) call[0]);
            LinearLayout row = createInfoCard(makeFrame(name, number > 0, 4.3f), name,
                    kind == 2 ? 0xFFFF6159 : 0xFFF4EBE1, CALL_DIRECTIONS[kind][0] + " · " + formatShortTime((Long) call[3]),
                    0x94F4EBE1, ui.createIcon(CALL_DIRECTIONS[kind][1], 0x94F4EBE1, 1.8f));
            // Calls without a known number (0 or less) are not clickable.
            if (number > 0) row.setOnClickListener(v -> dialNumber(number, v));
            addRow(list, ViewFactory.withPressFeedback(row));
        }
        target.addView(list, ViewFactory.linearParams(-1, -2));
    }

    // Плашка главного экрана: значок и короткий текст; dim - приглушённая (нет номера, SIM выключена).
    public final View createInfoCard(String icon, String text, boolean dim) {
        // Home-screen chip; a null icon gives a text-only chip.
        LinearLayout chip = ui.createHorizontalRow();
        ui.setPaddingDp(chip, 0.5f, 1.1f, 0.5f, 1.1f);
        chip.setBackground(ui.createRoundedDrawable(dim ? 0x14FFFFFF : 0x24FFFFFF, 1.6f));
        int color = dim ? 0x94F4EBE1 : 0xFFF4EBE1;
        if (icon != null) chip.addView(ui.createIcon(icon, color, 1.4f));
        chip.addView(ui.createText(text, 1.2f, color, ui.fontSemiBold),
                ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, icon != null ? 0.5f : 0f));
        return chip;
    }

    // Добавляет строку в столбец списка; между строками небольшой зазор.
    public final void addRow(LinearLayout column, View row) {
        // Rows after the first get a small top gap.
        column.addView(row, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                column.getChildCount() > 0 ? 0.7f : 0f, 0f, 0f, 0f));
    }

    // Удаление контакта: команда движку и возврат к списку.
    public final void deleteContact(JSONArray contact) {
        // The list page returns right away; the server sends the updated contacts.
        enqueueEvent("cdel " + contact.optInt(0));
        setMode("");
    }

    /**
     * Opens the full page for this notification by its id (field 0).
     */
    public final void onNotificationClick(JSONArray notification, View view) {
        activeMessageId = notification.optInt(0);
        setMode("msg");
    }

    /**
     * Clears the chosen recipient and shows the recipient field again.
     */
    public final void onClearSearchClick(View view) {
        selectedIndex = -1;
        setMode("new");
    }

    // Переписки ("c") или уведомления ("n") на вкладке SMS.
    public final void setViewMode(String key) {
        // Switches the SMS list between threads and notifications.
        smsView = key;
        refreshScreen();
    }

    // Источник музыки на вкладке: "r" - радио, "p" - плейлист.
    public final void setMusicSource(String source) {
        // Changes only the list shown on the tab; whatever is playing keeps playing.
        musicSource = source;
        refreshScreen();
    }

    // Значок SMS: пока список не загружен, число от сервера ("u"), потом - по перепискам и уведомлениям.
    public final int unreadSmsCount() {
        // Once the list is loaded, the badge is the sum of thread unread counts plus unread
        // notifications.
        if (messages == null) return unreadTotal;
        int count = 0;
        for (ChatThread thread : threads.values()) count += thread.unreadCount;
        for (JSONArray notification : getNotifications()) {
            if (notification.optInt(4) == 0) count++;
        }
        return count;
    }

    // Строка переписки или уведомления: карточка createInfoCard, справа время и число
    // непрочитанных (или точка, если числа нет); highlight выделяет текст непрочитанной строки.
    public final LinearLayout createListRow(View leading, CharSequence title, CharSequence text, boolean highlight,
                                              String time, int count, boolean dot) {
        LinearLayout side = ui.createVerticalLayout();
        side.setGravity(Gravity.END);
        side.addView(ui.createText(time, 1.1f, 0x94F4EBE1, ui.fontRegular));
        // Counts above 99 show as "99+"; a row with no count can show a dot instead.
        if (count > 0) {
            TextView badge = ui.createText(count > 99 ? "99+" : String.valueOf(count), 1.1f, -1, ui.fontMedium);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(ui.toPixelSize(2.2f));
            badge.setPadding(ui.toPixelSize(0.55f), 0, ui.toPixelSize(0.55f), 0);
            badge.setBackground(ui.createRoundedDrawable(0xFFFF3B30, 1.1f));
            side.addView(badge, ui.setMarginsDp(ViewFactory.linearParams(-2, ui.toPixelSize(2.2f)), 0.4f, 0f, 0f, 0f));
        } else if (dot) {
            side.addView(createDot(0.8f), ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(0.8f), ui.toPixelSize(0.8f)), 0.6f, 0f, 0f, 0f));
        }
        return createInfoCard(leading, title, 0xFFF4EBE1, text, highlight ? 0xFFF4EBE1 : 0x94F4EBE1, side);
    }

    // Счётчик символов под полем; onFieldChanged находит его в fieldViews по ключу поля.
    public final TextView createCounterView(String key) {
        // The newest counter for a key replaces the older one in fieldViews, so only the visible
        // page's counter is updated.
        TextView view = ui.createText(counterText(fieldValues.get(key).length()), 1.1f, 0x94F4EBE1, ui.fontRegular);
        view.setGravity(Gravity.END);
        fieldViews.put(key, view);
        return view;
    }

    /**
     * Example: 37 typed characters give "37 / 100".
     */
    public final String counterText(int length) { return length + " / " + MAX_TEXT_LENGTH; }

    // Круглая кнопка со значком в шапке страницы.
    public final View headerButton(String icon, Runnable action) {
        // Round header control that runs action on tap.
        FrameLayout button = createBadge(icon, 0xFFF4EBE1, 0x14FFFFFF);
        button.setOnClickListener(v -> runAction(action, v));
        return button;
    }

    /**
     * Round icon badge sized 3.8 units, the same as the spacer in createHolderView.
     */
    public final FrameLayout createBadge(String icon, int color, int background) {
        FrameLayout box = new FrameLayout(context);
        box.setBackground(ui.createSolidDrawable(background));
        box.addView(ui.createIcon(icon, color, 1.9f), ViewFactory.frameParams(ui.toPixelSize(1.9f), ui.toPixelSize(1.9f), Gravity.CENTER));
        box.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(3.8f), ui.toPixelSize(3.8f)));
        return ViewFactory.withPressFeedback(box);
    }

    // Строка состояния телефона: часы слева (в clockViews), значки сети и батареи справа.
    public final View createStatusBar() {
        // Status bar; its clock is added to clockViews right after buildLayout clears the list, so
        // it is always index 0.
        LinearLayout bar = ui.createHorizontalRow();
        ui.setPaddingDp(bar, 1.3f, 2.6f, 0f, 2.8f);
        bar.setGravity(Gravity.TOP);
        TextView time = ViewFactory.withTabularNumbers(ui.createText(currentTimeText(), 1.3f, 0xFFF4EBE1, ui.fontSemiBold));
        clockViews.add(time);
        bar.addView(time, ViewFactory.weightedParams(1f));
        bar.addView(ui.createIcon("signal", 0xFFF4EBE1, 1.5f));
        bar.addView(ui.createIcon("battery", 0xFFF4EBE1, 1.5f),
                ui.setMarginsDp(ViewFactory.linearParams(ui.toPixelSize(1.5f), ui.toPixelSize(1.5f)), 0f, 0f, 0f, 0.5f));
        return bar;
    }

    public final View chevron() { return ui.createIcon("chevron", 0x61F4EBE1, 1.6f); }

    // Кнопка клавиатуры «Готово»/«Отправить» делает то же, что кнопка под полем; в поиске
    // она только прячет клавиатуру.
    public final boolean onEditorAction(String key, TextView view, int actionId, KeyEvent event) {
        // Returning true consumes the keyboard action, so the field does not also move focus by
        // itself.
        if ("q".equals(key)) hideKeyboard();
        else handleAction(key);
        return true;
    }

    // ---------- GPS ----------

    // Открывает раздел: путь копится в gpsIds, данные приходят событием phone:gps с "s" = id.
    public final void addGps(String id) {
        // Pushes the section on the path, clears the search, asks for its payload and shows the
        // section page, which stays on loading until the payload is cached.
        gpsIds.add(id);
        searchText = "";
        enqueueEvent("gps " + id);
        setMode("sec");
    }

    // Маршрут к месту: та же команда gps, но с id места, а не раздела; метку сервер пришлёт
    // событием phone:gpsmark.
    public final void showGpsGo(String id) {
        // The same "gps" command as for sections; here the id names a place.
        enqueueEvent("gps " + id);
    }

    // Текущая метка: название, расстояние и кнопка сброса.
    public final void addPinInfo(LinearLayout column) {
        // Draws nothing without a route mark; the reset button sends "gpsoff".
        if (gpsName == null) return;
        String dist = formatDistance(distance);
        TextView off = createTextButton("Сбросить", this::turnGpsOff);
        column.addView(createInfoCard(makeIconCircle("pin", 2, 4.3f), stripColorTags(gpsName), 0xFFF4EBE1,
                dist.isEmpty() ? "Метка на карте" : "Метка на карте · " + dist, 0xFFFFC27A, off),
                ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 1.4f, 0f));
    }

    // Список мест. Элемент: {id, название, описание, вид, расстояние в метрах}; вид 1 - раздел,
    // 2 - ввод номера, иначе место (как в onGpsItemClick).
    public final View buildList(JSONArray list) {
        LinearLayout column = newRow();
        if (list == null || list.length() == 0) {
            column.addView(createTile("pin", "Здесь пока ничего нет", ""));
            return column;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONArray item = list.optJSONArray(i);
            if (item == null) continue;
            String id = item.optString(0);
            int kind = item.optInt(3);
            // Kept by id, so the section and number pages can show the entry's name and hint.
            arraysById.put(id, item);
            String description = stripColorTags(item.optString(2));
            // Sections and number entries get a chevron, and places their distance; an unknown
            // distance gives an empty label.
            View trailing = kind == 1 || kind == 2 ? chevron()
                    : ui.createText(formatDistance(item.optDouble(4, -1.0)), 1.2f, -19647, ui.fontMedium);
            LinearLayout row = createInfoCard(makeIconCircle(kind == 1 ? "folder" : kind == 2 ? "hash" : "pin", kind == 1 ? 0 : 2, 4.3f),
                    stripColorTags(item.optString(1)), 0xFFF4EBE1, description.isEmpty() ? null : description, 0x94F4EBE1, trailing);
            row.setOnClickListener(v -> onGpsItemClick(kind, id, v));
            addRow(column, ViewFactory.withPressFeedback(row));
        }
        return column;
    }

    // ---------- Музыка ----------

    // Станции или треки источника, выбранного на вкладке (musicSource).
    public final void addPlaylistItems(LinearLayout target) {
        // Lists the source chosen on the tab. The item now in the player is highlighted with a
        // play or pause mark, and a tap plays it or toggles it through onTrackClick.
        String type = musicSource;
        JSONArray tracks = getTracksFor(type);
        if (tracks == null) {
            target.addView(createLoadingLabel());
            return;
        }
        if (tracks.length() == 0) {
            target.addView(createTile("music", "r".equals(type) ? "Станций нет" : "Плейлист пуст", ""));
            return;
        }
        for (int i = 0; i < tracks.length(); i++) {
            JSONArray track = tracks.optJSONArray(i);
            if (track == null) continue;
            int index = i;
            // Only an item from the same source at the same index, and not stopped, counts as
            // current.
            boolean current = type.equals(sourceType) && currentTrackIndex == i && !"stop".equals(playState);
            LinearLayout row = createInfoCard(createCover(type, track, 4.3f, 1.1f, 1.15f), track.optString(0),
                    current ? 0xFFE0B0FF : 0xFFF4EBE1, track.optString(1), 0x94F4EBE1,
                    current ? ui.createIcon(isPlaying() ? "pause" : "play", 0xFFB06CF0, 1.8f) : null);
            row.setOnClickListener(v -> onTrackClick(type, index, v));
            addRow(target, ViewFactory.withPressFeedback(row));
        }
    }

    // Запускает элемент списка {название, подпись, адрес потока, цвет станции или длительность трека}.
    public final void playTrack(String type, int index) {
        // The old player is released first, so its late callbacks fail the identity checks. An
        // index with no item leaves the state "stop".
        releasePlayer();
        sourceType = type;
        currentTrackIndex = index;
        playerError = "";
        JSONArray track = getCurrentTrack();
        if (track == null) {
            playState = "stop";
        } else {
            playState = "load";
            MediaPlayer media = new MediaPlayer();
            player = media;
            media.setOnPreparedListener(this::onPlayerPrepared);
            media.setOnCompletionListener(this::onPlayerCompletion);
            media.setOnErrorListener(this::onPlayerError);
            media.setOnInfoListener(this::onPlayerInfo);
            try {
                media.setVolume(volume / 100f, volume / 100f);
                // The stream address is item field 2; prepareAsync returns at once and
                // onPlayerPrepared starts playback.
                media.setDataSource(track.optString(2));
                media.prepareAsync();
            } catch (Exception e) {
                // A bad address or a player failure goes to the failure path and shows the error.
                onPlaybackFailed();
                return;
            }
        }
        sendMusicState();
        updateMusicUi();
    }

    // Освобождает плеер; запоздалые колбэки старого плеера отсекает проверка mediaPlayer != player.
    public final void releasePlayer() {
        // player is cleared before release, so callbacks that arrive during or after release see a
        // different player and stop.
        MediaPlayer media = player;
        player = null;
        musicLoaded = false;
        if (media == null) return;
        try { media.release(); } catch (Exception ignored) {}
    }

    // Соседний элемент того же источника, по кругу.
    public final void moveTrack(int step) {
        JSONArray tracks = getTracksFor(sourceType);
        if (tracks == null || tracks.length() == 0) return;
        // Wraps around: with five items, index 0 and step -1 give 4, and index 4 and step 1 give
        // 0. From index -1, step 1 gives 0.
        playTrack(sourceType, Math.floorMod(currentTrackIndex + step, tracks.length()));
    }

    // Перемотка, когда палец отпущен; пока его ведут, движется только ползунок.
    public final void onSeek(float value, boolean finished) {
        // Example: releasing at 0.5 on a 180 000 ms track seeks to 90 000 ms. Moves in progress
        // and unprepared players are ignored.
        if (!finished || player == null || !musicLoaded) return;
        try { player.seekTo(Math.round(value * player.getDuration())); } catch (Exception ignored) {}
    }

    // Раз в полсекунды, пока играет плейлист (musicProgressTask): ползунок и прошедшее время.
    public final void updatePlayback() {
        // The bar moves on any page that has one; the position text needs a prepared player.
        if (progressSlider != null) progressSlider.setProgress(getProgress());
        if (positionLabel == null || player == null || !musicLoaded) return;
        try { positionLabel.setText(formatDuration(player.getCurrentPosition() / 1000)); } catch (Exception ignored) {}
    }

    // ---------- Окно ----------

    // Высота клавиатуры из отступов окна; по ней adjustForKeyboard поднимает телефон.
    public final WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        // Keyboard height from the window insets; every change re-runs adjustForKeyboard. The
        // insets are returned unchanged.
        imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        adjustForKeyboard();
        return insets;
    }

    /**
     * Private preferences store "phone", where the volume is kept under "vol".
     */
    public final SharedPreferences getPhonePreferences() { return context.getSharedPreferences("phone", Context.MODE_PRIVATE); }
}
