package app.phone;

import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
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

    public static final class PendingAction {
        public String title;
        public String subtitle;
        public Runnable action;
        public boolean enabled;

        public PendingAction() {}
    }

    public static final class ChatThread {
        public int unreadCount; public int flags; public long lastTime;
        public final List<Object[]> messages = new ArrayList<>();
        public final int id; public String label;
        /**
         * A null label becomes "", so later string operations on label need no null check.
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
    public static final int ITEM_MARGIN_DP = 20;
    public static final int HOURS_PER_DAY = 24;
    public static final float BUTTON_SIZE_DP = 34f;
    public static final float BUTTON_SIZE_DP2 = 70f;
    public static final float DIM_ALPHA = 0.55f;
    /**
     * Each entry holds four strings: a key, a visible label, a name and a hex colour.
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
    public static final String[][] CALL_ITEMS = {
            {"calls", "Телефон", "call", "#2fc77a"},
            {"contacts", "Контакты", "book", "#4d7fe6"},
            {"sms", "SMS", "chat", "#2aa3e6"},
            {"taxi", "Такси", "taxi", "#f0b21a"},
    };
    public static final Object[][] EMERGENCY_CALLS = {
            {4, "Такси", "taxi", "#f0b21a", "Приедет туда, где вы стоите"},
            {1, "Полиция", "badge", "#4d7fe6", "Приедет патруль"},
            {2, "Скорая помощь", "cross", "#f0524a", "Приедут медики"},
    };
    /**
     * Values are ARGB with full alpha (0xff prefix).
     */
    public static final Map<String, Integer> ICON_COLORS = new HashMap<>();
    /**
     * Missed calls reuse the incoming call's second value.
     */
    public static final String[][] CALL_DIRECTIONS = {
            {"Исходящий", "outcall"}, {"Входящий", "incall"}, {"Пропущенный", "incall"}
    };
    /**
     * Starts with Sunday so that index = Calendar.DAY_OF_WEEK - 1.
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
     * Keys match the ids in EMERGENCY_CALLS: 4, 1 and 2. Each value holds a confirmation prompt, a
     * button label and the service name in the genitive.
     */
    public static final Map<Integer, String[]> COMMAND_MAP = new HashMap<>();

    static {
        COMMAND_MAP.put(4, new String[]{"Вызвать такси? Дождитесь водителя после того, как он примет заказ", "Вызвать такси", "такси"});
        COMMAND_MAP.put(1, new String[]{"Вызвать полицию? За ложный вызов придётся заплатить штраф", "Вызвать полицию", "полиции"});
        COMMAND_MAP.put(2, new String[]{"Вызвать скорую помощь? За ложный вызов придётся заплатить штраф", "Вызвать скорую", "скорой помощи"});
    }

    public final SAMP context;
    public final FrameLayout root;
    /**
     * Anything posted here runs on the main thread, where the views can be touched.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public ViewFactory ui;
    public boolean visible = false;

    public final Map<Integer, ChatThread> threads = new HashMap<>();
    public final Set<Integer> seenIds = new HashSet<>();
    public final List<Object[]> pendingEvents = new ArrayList<>();
    public JSONArray musicList = null, pinList = null;
    public int callIndex = 0, callState = 0, pendingCount, extraCount, callerCount, counter = 0, balance;
    public String callerName = "", defaultAction = "r";
    public long startTime = 0; public String currentTab = null;
    public String mode = "", activeSection = "keys", cacheKey = "c", searchText = "";
    public String playState = "", playAction = "stop";
    public String currentTrack = "";
    public int currentTrackIndex = -1, activeCallId;
    public int refreshSeconds = 60, activeChatId = 0, activeMessageId = 0, selectedId = -1;
    public PendingAction activeCall = null;
    public int volume = 70, lastMusicFlag = 0;
    public JSONObject currentObject = null;
    public final Map<String, JSONObject> cachedObjects = new HashMap<>();
    public final Map<String, JSONArray> arraysById = new HashMap<>();
    public final List<String> gpsIds = new ArrayList<>();
    public String activeKey = "";
    // имя и дистанция цели GPS-маршрута (-1 — дистанция неизвестна)
    public String gpsName = null;
    public double distance = -1;
    public final Map<String, String> fieldValues = new HashMap<>(); public int selectedIndex = -1;
    public final Map<String, TextView> fieldViews = new HashMap<>();
    public SliderWidgets.LoadingDots callDialog;
    public boolean musicPlaying = false, musicLoaded = false;
    public MediaPlayer player;
    public final ArrayDeque<String> commandQueue = new ArrayDeque<>();
    public long lastSeen = 0; public boolean closing = false;
    public int chatIndex = 0, imeHeight = 0, bottomOffset = 0;
    public long animStart = 0;
    public final List<ValueAnimator> animators = new ArrayList<>();
    // пока плеер в режиме "p" и играет, обновляет его состояние раз в полсекунды
    public final Runnable musicProgressTask = new Runnable() { @Override public void run() { PhoneScreen.tickState(PhoneScreen.this); if ("p".equals(getPlayState(PhoneScreen.this)) && "play".equals(getPlayAction(PhoneScreen.this))) getHandler(PhoneScreen.this).postDelayed(this, 500); } };
    public final Runnable animTask = () -> hideStatus();
    public final Runnable sendTickTask = () -> onSendTick();
    public final Runnable pollTask = () -> onPollTick();
    public JSONArray contacts = null, blacklist = null, messages = null;
    public LinearLayout bottomBar, buttonRow, callRow, callsLayout, musicLayout;
    public TextView headerLabel, nameView, dateView, durationLabel, dialText, clockView, positionLabel;
    public final List<TextView> tabViews = new ArrayList<>();
    public FrameLayout callPanel, chatPanel, centerFrame, dimLayer, inputPanel, callBanner, fabLayout;
    public SliderWidgets.SliderView bottomBarLeft, bottomBarRight;
    /**
     * Stops when the screen is not visible and reposts itself every second otherwise. clockView
     * receives the date text, not the time.
     */
    public final Runnable clockTask = new Runnable() {
        @Override public void run() {
            if (!isClockRunning(PhoneScreen.this)) return;
            String time = getTimeText();
            for (TextView tv : (List<TextView>) getTabViews(PhoneScreen.this)) tv.setText(time);
            if (getClockView(PhoneScreen.this) != null) getClockView(PhoneScreen.this).setText(getDateText());
            if (getNowPlayingView(PhoneScreen.this) != null) getNowPlayingView(PhoneScreen.this).setText(getTitleText(PhoneScreen.this));
            getHandler(PhoneScreen.this).postDelayed(this, 1000);
        }
    };

    public PhoneScreen(SAMP ctx) {
        context = ctx;
        // Making root clickable keeps taps from reaching the views underneath it.
        root = new FrameLayout(ctx); root.setVisibility(View.GONE); root.setClickable(true);
        root.setOnClickListener(v -> handleBack(v));
        ctx.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> onApplyInsets(v, insets));
        // Volume is clamped to 0..100 with a default of 70. If reading preferences fails, the
        // current value is kept.
        resetFields(); try { volume = Math.max(0, Math.min(100, getPhonePreferences().getInt("vol", 70))); } catch (Exception ignored) {}
    }

    public static TextView getClockView(PhoneScreen screen) { return screen.clockView; }

    // Часовой пояс московский (GMT+3) задан явно, чтобы «сегодня/вчера» не зависели
    // от таймзоны телефона. Calendar не потокобезопасен, поэтому свежий на каждый вызов.
    public static Calendar toCalendar(long timeMs) { Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+03:00"), Locale.ROOT); c.setTimeInMillis(timeMs); return c; }

    public static Handler getHandler(PhoneScreen screen) { return screen.uiHandler; }

    public static String getPlayState(PhoneScreen screen) { return screen.playState; }

    // Дистанция в метрах или километрах; для отрицательной или NaN — пустая строка.
    public static String formatDistance(double meters) {
        // The negated comparison also rejects NaN, which fails every comparison, so NaN and
        // negative distances both give an empty string.
        if (!(meters >= 0.0)) return "";
        // Rounds to whole tens with a floor of 10: 3 m gives "10 м" and 347 m gives "350 м". 996 m
        // rounds to "1000 м" because the branch is chosen before rounding.
        if (meters < 1000.0) return Math.max(10L, Math.round(meters / 10.0) * 10L) + " м";
        // Below 10 km it keeps one decimal, and above that it shows whole kilometres: 1234 m gives
        // "1,2 км" and 12600 m gives "13 км". Locale.ROOT always yields a dot, which is then
        // swapped for a comma.
        return (meters < 10000.0 ? String.format(Locale.ROOT, "%.1f", meters / 1000.0)
                : String.valueOf(Math.round(meters / 1000.0))).replace('.', ',') + " км";
    }

    public static String getPlayAction(PhoneScreen screen) { return screen.playAction; }

    public static FrameLayout getRoot(PhoneScreen screen) { return screen.root; }

    public static boolean isClockRunning(PhoneScreen screen) { return screen.visible; }

    public static void requestRefresh(PhoneScreen screen) { screen.refreshView(); }

    public static void tickState(PhoneScreen screen) { screen.updatePlayback(); }

    // Полная дата по времени в секундах: «5 марта 2024, 09:07».
    public static String formatFullDate(long timeSec) {
        Calendar c = toCalendar(timeSec * 1000L);
        // Calendar.MONTH is zero-based, so it indexes MONTH_NAMES directly.
        return c.get(Calendar.DAY_OF_MONTH) + " " + MONTH_NAMES[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR) + ", "
                + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    public static void postAction(PhoneScreen screen, String first, String second) { screen.sendAction(first, second); }

    public static String getTitleText(PhoneScreen screen) { return screen.buildTitleText(); }

    public static String getTimeText() { return currentTimeText(); }

    public static String getDateText() { return currentDateText(); }

    /**
     * Element 2 of each entry must be a Long. Any other type throws during the sort.
     */
    public static int compareByTime(Object[] first, Object[] second) { return Long.compare((Long) first[2], (Long) second[2]); }

    public static String getInitials(String name) {
        String[] parts = stripColorTags(name).split("\\s+"); List<String> words = new ArrayList<>();
        for (String p : parts) if (!p.isEmpty()) words.add(p);
        if (words.isEmpty()) return "";
        // A single word of up to four characters is kept whole, and a longer one is cut to two.
        // Underscores are not separators here, so "John_Smith" gives "Jo".
        if (words.size() == 1) return words.get(0).length() <= 4 ? words.get(0) : words.get(0).substring(0, 2);
        return words.get(0).substring(0, 1) + words.get(1).substring(0, 1);
    }

    /**
     * The group must be a ScrollView, or the cast throws.
     */
    public static void scrollToBottom(ViewGroup group) { ((ScrollView) group).fullScroll(View.FOCUS_DOWN); }

    // Расходящийся круг: растёт до 1.4 и гаснет за первые 70% анимации.
    public static void applyPulse(View view, ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        // progress reaches 1 at value 0.7. For value 0.35, progress is 0.5, scale is 1.2 and alpha
        // is 0.5. From 0.7 on, scale stays at 1.4 and alpha stays at 0.
        float progress = value / 0.7f;
        float scale = Math.min(1f, progress) * 0.4f + 1f;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setAlpha(value < 0.7f ? 1f - progress : 0f);
    }

    // Стабильный оттенок (0..359) по имени.
    public static int getNameHue(String name) {
        String clean = cleanName(name);
        int hue = 0;
        // Taking the modulo on every step keeps hue in 0..359 and the intermediate value well
        // inside int range. For "ab": 97, then (97*31+98)%360 = 225.
        for (int i = 0; i < clean.length(); i++) hue = (hue * 31 + clean.charAt(i)) % 360;
        return hue;
    }

    // Число с разделением разрядов пробелами.
    public static String formatNumber(long value) {
        String digits = String.valueOf(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before each digit whose remaining count is a multiple of three: 1234567
            // gives "1 234 567".
            if (i > 0 && (digits.length() - i) % 3 == 0) sb.append(' ');
            sb.append(digits.charAt(i));
        }
        // The sign is added after grouping so that '-' is not counted as a digit.
        return (value < 0 ? "-" : "") + sb;
    }

    public static long startOfToday() {
        // This is midnight in the fixed GMT+3 zone, in milliseconds, so "today" matches
        // formatShortTime.
        Calendar c = toCalendar(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String avatarInitials(String name) {
        String[] parts = cleanName(name).split("\\s+"); List<String> words = new ArrayList<>();
        for (String p : parts) if (!p.isEmpty()) words.add(p);
        if (words.isEmpty()) return "?";
        // Unlike getInitials, this goes through cleanName, so underscores split words. An empty
        // name gives "?", and a one-letter word gives one letter.
        if (words.size() == 1) return words.get(0).substring(0, Math.min(2, words.get(0).length()));
        return words.get(0).substring(0, 1) + words.get(1).substring(0, 1);
    }

    /**
     * Click adapters that ignore the clicked view.
     */
    public static void acceptOnClick(Consumer consumer, String value, View view) { consumer.accept(value); }

    public static String twoDigits(int v) { return (v < 10 ? "0" : "") + v; }

    // Сначала избранные (флаг в поле 3), затем по имени.
    public static int compareContacts(Collator collator, JSONArray first, JSONArray second) {
        // A contact counts as a favourite when field 3 is non-zero, and favourites sort before
        // everyone else.
        boolean firstFavorite = first.optInt(3) != 0;
        if (firstFavorite != (second.optInt(3) != 0)) return firstFavorite ? -1 : 1;
        // Names are compared without colour tags and underscores, so markup does not affect the
        // order.
        return collator.compare(cleanName(first.optString(1)), cleanName(second.optString(1)));
    }

    public static void runAction(Runnable runnable, View view) { runnable.run(); }

    public static void runCallback(Runnable runnable, View view) { runnable.run(); }

    /**
     * The arguments are swapped, so the newest thread comes first.
     */
    public static int compareThreadsByTime(ChatThread first, ChatThread second) { return Long.compare(second.lastTime, first.lastTime); }

    // Время за сегодня, «вчера» или дата дд.мм; время в секундах.
    public static String formatShortTime(long timeSec) {
        // Input is in seconds and is converted to milliseconds before it is compared with
        // startOfToday.
        long timeMs = timeSec * 1000L;
        Calendar c = toCalendar(timeMs);
        long today = startOfToday();
        // Anything from today's midnight onward shows as hh:mm, including times later than now.
        if (timeMs >= today) return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
        // "Yesterday" is exactly the 24 hours before today's midnight.
        if (timeMs >= today - 86400000L) return "вчера";
        // Calendar.MONTH is zero-based, hence the +1. For example, 5 March gives "05.03".
        return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1);
    }

    public static String cleanName(String name) { return stripColorTags(name).replace('_', ' ').trim(); }

    // Убирает цветовые теги вида {RRGGBB}.
    public static String stripColorTags(String text) { return text != null ? text.replaceAll("\\{[0-9a-fA-F]{6}\\}", "") : ""; }

    public static String currentTimeText() {
        Calendar c = toCalendar(System.currentTimeMillis());
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

}
