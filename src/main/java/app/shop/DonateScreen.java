package app.shop;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class DonateScreen {
    public static final String TAG = "DonateScreen";
    public static final int TAB_COUNT = 4;
    public static final long NOTICE_DURATION_MS = 4500L;
    public static final long SEND_INTERVAL_MS = 200L;
    public static final int MAX_LENGTH = 500;
    public static final float PANEL_WIDTH = 744.0F;
    public static final String STORE_URL = "https://store.example/store";

    // Category rows: id, tab title, icon, header title, header subtitle
    public static final String[][] CATEGORIES = {{"main", "\u0413\u043b\u0430\u0432\u043d\u043e\u0435", "fire",
            "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u0441\u0435\u0439\u0447\u0430\u0441",
            "\u043d\u0430\u0431\u043e\u0440\u044b, \u043d\u043e\u0432\u0438\u043d\u043a\u0438 \u0438 \u0432\u044b\u0433\u043e\u0434\u043d\u044b\u0435 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0435\u043d\u0438\u044f"},
            {"kits", "\u041d\u0430\u0431\u043e\u0440\u044b", "gift", "\u041d\u0430\u0431\u043e\u0440\u044b",
            "\u0432\u0441\u0451 \u0441\u0440\u0430\u0437\u0443 \u0438 \u0434\u0435\u0448\u0435\u0432\u043b\u0435, \u0447\u0435\u043c \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u044c \u043f\u043e \u043e\u0442\u0434\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u0438"},
            {"cars", "\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442", "car",
            "\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442",
            "\u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0434\u043e\u043d\u0430\u0442\u0435 \u00b7 \u0432\u0441\u0442\u0430\u043d\u0435\u0442 \u0432 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0439 \u0441\u043b\u043e\u0442, \u0435\u0441\u043b\u0438 \u0441\u043b\u043e\u0442\u0430 \u043d\u0435\u0442 - \u043b\u044f\u0436\u0435\u0442 \u0432 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c"},
            {"vip", "VIP", "crown", "VIP", ""},
            {"srv", "\u0423\u0441\u043b\u0443\u0433\u0438", "wrench", "\u0423\u0441\u043b\u0443\u0433\u0438",
            "\u0434\u043b\u044f \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 \u0438 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430"},
            {"fam", "\u0421\u0435\u043c\u044c\u044f", "family", "\u0421\u0435\u043c\u044c\u044f",
            "\u0441\u0432\u043e\u0439 \u0447\u0430\u0442, \u0441\u043f\u0430\u0432\u043d, \u0441\u0447\u0451\u0442 \u0438 \u0437\u0432\u0430\u043d\u0438\u044f"},
            {"skill", "\u041d\u0430\u0432\u044b\u043a\u0438", "power", "\u041d\u0430\u0432\u044b\u043a\u0438",
            "+1 \u0443\u0440\u043e\u0432\u0435\u043d\u044c \u0437\u0430 \u0437\u043e\u043b\u043e\u0442\u043e, \u044f\u0437\u044b\u043a - \u0441\u0440\u0430\u0437\u0443 \u0432 \u0441\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u0441\u0442\u0432\u0435"},
            {"city", "\u0412 \u0433\u043e\u0440\u043e\u0434\u0435", "city",
            "\u0412 \u0433\u043e\u0440\u043e\u0434\u0435",
            "\u0447\u0442\u043e \u0435\u0449\u0451 \u043c\u043e\u0436\u043d\u043e \u043a\u0443\u043f\u0438\u0442\u044c \u0437\u0430 Gold"}};
    /**
     * Uses the same column layout as CATEGORIES but is kept outside that table, so categoryById
     * never returns it.
     */
    public static final String[] CASES_CATEGORY = {"cases", "\u041a\u0435\u0439\u0441\u044b", "box",
            "\u041a\u0435\u0439\u0441\u044b",
            "\u0447\u0442\u043e \u043c\u043e\u0436\u0435\u0442 \u0432\u044b\u043f\u0430\u0441\u0442\u044c - \u0432\u0438\u0434\u043d\u043e \u0434\u043e \u043f\u043e\u043a\u0443\u043f\u043a\u0438"};
    // Service rows: id, title, icon, description
    public static final String[][] SERVICES = {{"nm", "\u0421\u043c\u0435\u043d\u0438\u0442\u044c \u0438\u043c\u044f", "tag",
            "\u041d\u043e\u0432\u043e\u0435 \u0438\u043c\u044f \u043f\u043e\u0441\u043b\u0435 \u043e\u0434\u043e\u0431\u0440\u0435\u043d\u0438\u044f \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438, \u043f\u043e\u043a\u0430 \u0432\u044b \u0432 \u0438\u0433\u0440\u0435."},
            {"rs", "\u0417\u0430\u043d\u044f\u0442\u044c \u0438\u043c\u044f", "lock",
            "\u0418\u043c\u044f \u0437\u0430\u043a\u0440\u0435\u043f\u0438\u0442\u0441\u044f \u0437\u0430 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u043c - \u043d\u0438\u043a\u0442\u043e \u0434\u0440\u0443\u0433\u043e\u0439 \u0435\u0433\u043e \u043d\u0435 \u0432\u043e\u0437\u044c\u043c\u0451\u0442."},
            {"ph", "\u041d\u043e\u043c\u0435\u0440 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430", "phone",
            "\u041a\u0440\u0430\u0441\u0438\u0432\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 - \u043e\u0442 10 000 \u0434\u043e 9 000 000."},
            {"gw", "\u0421\u043d\u044f\u0442\u044c GunWarn", "shield",
            "\u0421\u043d\u0438\u043c\u0430\u0435\u0442 \u043e\u0434\u043d\u043e \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435. \u041c\u043e\u0436\u043d\u043e \u0440\u0430\u0437 \u0432 7 \u0434\u043d\u0435\u0439."},
            {"ban", "\u0421\u043d\u044f\u0442\u044c \u0431\u0430\u043d", "ban",
            "\u0421\u043d\u0438\u043c\u0430\u0435\u0442 \u043e\u0434\u0438\u043d \u0431\u0430\u043d \u0441 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430."},
            {"mu", "\u0421\u043d\u044f\u0442\u044c \u043c\u0443\u0442", "mute",
            "\u0427\u0430\u0442 \u0441\u043d\u043e\u0432\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0441\u0440\u0430\u0437\u0443."},
            {"sl", "\u0421\u043b\u043e\u0442 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430", "slot",
            "\u0415\u0449\u0451 \u043e\u0434\u043d\u043e \u043c\u0435\u0441\u0442\u043e \u0434\u043b\u044f \u043b\u0438\u0447\u043d\u043e\u0433\u043e \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430."},
            {"rp", "\u0420\u0435\u043c\u043e\u043d\u0442 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0430",
            "wrench",
            "\u041f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e \u0447\u0438\u043d\u0438\u0442 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442, \u0432 \u043a\u043e\u0442\u043e\u0440\u043e\u043c \u0432\u044b \u0441\u0438\u0434\u0438\u0442\u0435."}};
    /**
     * Only these four services have a numeric code. A lookup for any other service id returns null
     * from the map.
     */
    public static final Map<String, Integer> SERVICE_CODES = new HashMap<>();
    // Language rows: skill id, title, country code
    public static final Object[][] LANGUAGES;
    public static final int[] VIP_DAYS;
    public static final int[] AMOUNTS;
    // Family perk rows: icon, title, description
    public static final String[][] FAMILY_PERKS;
    // City goods rows: title, icon, id
    public static final Object[][] CITY_GOODS;
    // Case id -> object model id shown on the case card
    public static final Map<Integer, Integer> CASE_OBJECTS;
    // Case id -> glow color of the case card
    public static final Map<Integer, Integer> CASE_COLORS;
    // Case id -> short description of the case contents
    public static final Map<Integer, String> CASE_DESCRIPTIONS;

    public LinearLayout contentFrame;
    public LinearLayout containerContent;
    public LinearLayout tabBar;
    public TextView contentBalance;
    public TextView offerTitle;
    public TextView offerDescription;
    public TextView offerPrice;
    public TextView pageTitle;
    public FrameLayout mainFrame;
    public FrameLayout bottomPanel;
    public ScrollView scrollView;
    public LinearLayout balanceBar;
    public TextView balanceText;
    public ImageView checkIcon;
    public TextView caseTitle;
    public TextView caseDescription;
    public TextView statusText;
    public TextView hintText;
    public TextView footerText;
    public DonUiFactory ui;
    public JSONObject profile;
    public Offer pendingItem;
    public boolean ready;
    public String selectedCode;
    public final Handler handler;
    public boolean busy;
    public JSONArray itemList;
    public JSONArray cars;
    public JSONArray cases;
    public final Map<Integer, String> labels;
    public final Map<Integer, String[]> choices;
    public final Map<String, String> formValues;
    public String currentTab;
    public String currentPage;
    public int selectedIndex;
    public int familySlot;
    public final ArrayDeque<String> history;
    public long lastUpdate;
    public boolean pending;
    public final Runnable refreshTask;
    public final Runnable hideRunnable;
    public final SAMP client;
    public final FrameLayout container;

    public static class Offer {
        public String id;
        public String title;
        public String desc;
        public String icon;
        public String req;
        public int type;
        public boolean framed;
    }

    public static class Offer2 {
        public int id;
        public String title = "";
        public String icon;
        public String price;
        public String subtitle;
        public boolean available;
        public boolean tinted;
        public boolean selected;
        public int color;
        public Runnable action;
    }

    static {
        // Declared first but placed last in CITY_GOODS. Row order there follows the ids 4, 5, 6,
        // 7.
        Object[] business = {"\u0411\u0438\u0437\u043d\u0435\u0441", "city", 7};
        SERVICE_CODES.put("gw", 7);
        SERVICE_CODES.put("ban", 10);
        SERVICE_CODES.put("mu", 11);
        SERVICE_CODES.put("sl", 13);
        LANGUAGES = new Object[][]{{16, "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "RU"},
                {17, "\u042f\u043f\u043e\u043d\u0441\u043a\u0438\u0439", "JP"},
                {18, "\u0418\u0442\u0430\u043b\u044c\u044f\u043d\u0441\u043a\u0438\u0439", "IT"},
                {19, "\u041a\u0438\u0442\u0430\u0439\u0441\u043a\u0438\u0439", "CN"},
                {20, "\u0418\u0441\u043f\u0430\u043d\u0441\u043a\u0438\u0439", "ES"},
                {22, "\u0410\u0440\u0430\u0431\u0441\u043a\u0438\u0439", "AR"}};
        VIP_DAYS = new int[]{1, 7, 30, 90};
        AMOUNTS = new int[]{100, 300, 500, 1000, 3000};
        FAMILY_PERKS = new String[][]{{"chat", "\u0427\u0430\u0442 \u0441\u0435\u043c\u044c\u0438",
                "\u0441\u0432\u043e\u044f \u0440\u0430\u0446\u0438\u044f - /fam"},
                {"pin", "\u041c\u0435\u0441\u0442\u043e \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u044f",
                "\u0441\u0432\u043e\u0439 \u0441\u043f\u0430\u0432\u043d \u0434\u043b\u044f \u0432\u0441\u0435\u0445"},
                {"bank", "\u0411\u0430\u043d\u043a\u043e\u0432\u0441\u043a\u0438\u0439 \u0441\u0447\u0451\u0442",
                "\u043e\u0431\u0449\u0438\u0439 \u0434\u043b\u044f \u0441\u0435\u043c\u044c\u0438"},
                {"medal", "\u0420\u0430\u043d\u0433\u0438 \u0438 \u0437\u0432\u0430\u043d\u0438\u044f",
                "\u0441\u0432\u043e\u0438 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f"},
                {"family", "\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438",
                "\u0441\u043f\u0438\u0441\u043e\u043a \u0438 \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0435\u043d\u0438\u044f"},
                {"gear", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
                "\u0432\u0441\u0451 \u0432 /fmenu"}};
        Object[] clothes = {"\u041e\u0434\u0435\u0436\u0434\u0430", "shirt", 4};
        Object[] transport = {"\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442", "car", 5};
        Object[] house = {"\u0414\u043e\u043c", "house", 6};
        CITY_GOODS = new Object[][]{clothes, transport, house, business};
        // These three maps share the case ids 1 to 5 as keys. A new case needs an entry in each.
        CASE_OBJECTS = new HashMap<>();
        CASE_COLORS = new HashMap<>();
        CASE_DESCRIPTIONS = new HashMap<>();
        CASE_OBJECTS.put(1, 12450);
        CASE_OBJECTS.put(2, 12303);
        CASE_OBJECTS.put(3, 12735);
        CASE_OBJECTS.put(4, 13965);
        CASE_OBJECTS.put(5, 13966);
        CASE_COLORS.put(1, 1077725439);
        CASE_COLORS.put(2, 1308607488);
        CASE_COLORS.put(3, 1080090736);
        CASE_COLORS.put(4, 1087955696);
        CASE_COLORS.put(5, 1302877695);
        CASE_DESCRIPTIONS.put(1,
                "\u0430\u043a\u0441\u0435\u0441\u0441\u0443\u0430\u0440\u044b \u0441\u043e \u0441\u0442\u0430\u043d\u043a\u0430");
        CASE_DESCRIPTIONS.put(2,
                "\u043c\u0430\u0448\u0438\u043d\u044b, \u0441\u043a\u0438\u043d\u044b, \u0430\u043a\u0441\u0435\u0441\u0441\u0443\u0430\u0440\u044b");
        CASE_DESCRIPTIONS.put(3, "\u0440\u0435\u0434\u043a\u0438\u0435 \u043f\u0438\u0442\u043e\u043c\u0446\u044b");
        CASE_DESCRIPTIONS.put(4,
                "\u0434\u0435\u043d\u044c\u0433\u0438, \u043e\u0434\u0435\u0436\u0434\u0430, \u043c\u0430\u0448\u0438\u043d\u044b");
        CASE_DESCRIPTIONS.put(5,
                "\u0434\u043e\u0440\u043e\u0433\u0438\u0435 \u043c\u0430\u0448\u0438\u043d\u044b \u0438 \u043e\u0434\u0435\u0436\u0434\u0430");
    }

    /**
     * Creates and attaches views, so it has to be called on the UI thread.
     */
    public DonateScreen(SAMP client) {
        // Bound to the main looper, so the hide and refresh runnables always run on the UI thread,
        // whichever thread posts them.
        this.handler = new Handler(Looper.getMainLooper());
        this.busy = false;
        this.itemList = new JSONArray();
        this.cars = new JSONArray();
        this.cases = new JSONArray();
        this.labels = new HashMap<>();
        this.choices = new HashMap<>();
        this.formValues = new HashMap<>();
        this.currentTab = "shop";
        this.currentPage = "main";
        this.selectedIndex = -1;
        this.familySlot = 0;
        this.history = new ArrayDeque<>();
        this.lastUpdate = 0L;
        this.pending = false;
        // Clears pending before flushing, so the flag is already false while flushSendQueue runs.
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                DonateScreen.this.pending = false;
                DonateScreen.this.flushSendQueue();
            }
        };
        this.hideRunnable = new Runnable() {
            @Override
            public void run() {
                // balanceBar is null until the panel is built. A hide that fires before then does
                // nothing.
                if (balanceBar != null) {
                    balanceBar.setVisibility(View.GONE);
                }
            }
        };
        this.client = client;
        this.container = new FrameLayout(client);
        this.container.setVisibility(View.GONE);
        // Being clickable lets the overlay consume touches, so taps do not reach the views
        // underneath while it is shown. It starts GONE.
        this.container.setClickable(true);
        // -1, -1 are MATCH_PARENT, so the container covers the whole content area.
        client.addContentView(this.container, new ViewGroup.LayoutParams(-1, -1));
        resetForm();
    }

    /**
     * The view argument is ignored. It exists only so the method fits a click-listener shape.
     */
    public static void runClickAction(Runnable runnable, View view) {
        runnable.run();
    }

    // Icon of the service with the given id, or the family icon if there is none
    public static String serviceIcon(String id) {
        for (String[] service : SERVICES) {
            if (service[0].equals(id)) {
                return service[2];
            }
        }
        return "family";
    }

    public static void runTapAction(Runnable runnable, View view) {
        runnable.run();
    }

    public static Map formValuesOf(DonateScreen screen) {
        return screen.formValues;
    }

    public static LinearLayout balanceBarOf(DonateScreen screen) {
        return screen.balanceBar;
    }

    // Formats a number of seconds as days and hours, hours and minutes, or minutes
    public static String formatDuration(long seconds) {
        long max = Math.max(0L, seconds);
        long days = max / 86400L;
        // Hours come from what is left after whole days, and minutes from what is left after whole
        // hours. Neither value can reach the next unit.
        long hours = max % 86400L / 3600L;
        long minutes = max % 3600L / 60L;
        if (days > 0L) {
            return days + " \u0434\u043d. " + hours + " \u0447.";
        }
        if (hours > 0L) {
            return hours + " \u0447. " + minutes + " \u043c\u0438\u043d.";
        }
        return minutes + " \u043c\u0438\u043d.";
    }

    public static boolean busyOf(DonateScreen screen) {
        return screen.busy;
    }

    public static void setPendingOf(DonateScreen screen, boolean pending) {
        screen.pending = pending;
    }

    public static void clearContentOf(DonateScreen screen) {
        screen.clearContent();
    }

    public static void flushSendQueueOf(DonateScreen screen) {
        screen.flushSendQueue();
    }

    public static void renderContentOf(DonateScreen screen) {
        screen.renderContent();
    }

    public static void renderPageOf(DonateScreen screen) {
        screen.renderPage();
    }

    // Category row with the given id, or the first category if there is none
    public static String[] categoryById(String id) {
        for (String[] category : CATEGORIES) {
            if (category[0].equals(id)) {
                return category;
            }
        }
        return CATEGORIES[0];
    }

    /**
     * Clipping to the outline keeps children inside the rounded corners of the card background. ui
     * must be set before this is called.
     */
    public final FrameLayout roundedFrame(float radius) {
        FrameLayout layout = new FrameLayout(client);
        layout.setBackground(ui.cardBackground(radius));
        layout.setClipToOutline(true);
        return layout;
    }

    public final void onBuildOfferClick(int id, View view) {
        showOffer(buildOffer(id));
    }

    /**
     * Appends the command at the tail and flushes at once. ArrayDeque rejects null, so a null
     * command throws here.
     */
    public final void enqueue(String command) {
        history.add(command);
        flushSendQueue();
    }

    // Buy button and, if the player owns cases of this kind, an open button
    public final View caseButtons(JSONArray array, boolean horizontal) {
        int caseId = array.optInt(0);
        int count = caseCount(caseId);
        ViewGroup group;
        if (horizontal) {
            group = ui.horizontalLayout();
        } else {
            group = ui.verticalLayout();
        }
        TextView buyButton = ui.primaryButton(DonUiFactory.formatPrice(array.optInt(2)), 50.0F, 18.0F,
                view -> onCaseBuyClick(caseId, view));
        int height = ui.scaled(50.0F);
        group.addView(buyButton, horizontal ? ui.weightParams(1.0F, height) : ui.linearParams(-1, height));
        if (count > 0) {
            TextView openButton = ui.secondaryButton("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u00b7 " + count, 50.0F, 17.0F,
                    view -> onCaseOpenClick(caseId, view));
            int openHeight = ui.scaled(50.0F);
            LinearLayout.LayoutParams params;
            // In a row, the two buttons share the width by weight and are separated by a left
            // margin. In a column, they fill the width and are separated by a top margin.
            if (horizontal) {
                params = ui.weightParams(1.0F, openHeight);
            } else {
                params = ui.linearParams(-1, openHeight);
            }
            if (horizontal) {
                params.leftMargin = ui.scaled(10.0F);
            } else {
                params.topMargin = ui.scaled(8.0F);
            }
            group.addView(openButton, params);
        }
        return group;
    }

    public final void onSkillOfferClick(int id, View view) {
        showOffer(buildSkillOffer(id));
    }

    /**
     * Shows the notice bar, which hides itself after NOTICE_DURATION_MS. If balanceBar has not
     * been built yet, this returns before doing anything, so a success notice at that point does
     * not clear the form values either.
     */
    public final void showNotice(String text, boolean success) {
        if (balanceBar == null) {
            return;
        }
        // A success clears the typed inputs for the name, reserve, phone and family forms, so the
        // next purchase starts empty.
        if (success) {
            formValues.put("nm", "");
            formValues.put("rs", "");
            formValues.put("ph", "");
            formValues.put("fam", "");
        }
        balanceText.setText(DonUiFactory.colorize(text));
        checkIcon.setImageResource(client.getResources()
                .getIdentifier(success ? "dn_ic_check" : "dn_ic_close", "drawable", client.getPackageName()));
        checkIcon.setColorFilter(success ? -9446289 : -38310);
        balanceBar.setBackground(ui.strokedBackground(-267119592, success ? -2140152721 : -2130744742, 1.0F, 16.0F));
        balanceBar.setVisibility(View.VISIBLE);
        // Raises the bar above content added after it, so a later render cannot cover the notice.
        balanceBar.bringToFront();
        // Removes any pending hide before posting a new one. A notice shown while another is
        // visible then gets the full 4500 ms instead of vanishing on the older timer.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, NOTICE_DURATION_MS);
    }

    // Number of owned cases with the given 1-based id, taken from the profile's "cs" list
    public final int caseCount(int caseId) {
        JSONArray counts;
        if (profile != null) {
            counts = profile.optJSONArray("cs");
        } else {
            counts = null;
        }
        return counts != null && caseId >= 1 && caseId <= counts.length() ? counts.optInt(caseId - 1, 0) : 0;
    }

    public final void onFamilyOfferClick(View view) {
        showOffer(buildFamilyOffer());
    }

    /**
     * Entry layout: index 0 is the case id, 1 is the title, 2 is the price. The glow color and the
     * description fall back when the id is not in the CASE_ maps.
     */
    public final View caseCard(JSONArray array) {
        int caseId = array.optInt(0);
        FrameLayout card = roundedFrame(20.0F);
        card.addView(ui.glowView(CASE_COLORS.containsKey(caseId) ? CASE_COLORS.get(caseId) : 872386560,
                0.5F, 0.3F, 0.6F), new FrameLayout.LayoutParams(-1, -1));
        ImageView image = ui.assetImage("obj_" + String.valueOf(CASE_OBJECTS.get(caseId)) + ".webp",
                ImageView.ScaleType.FIT_CENTER);
        // 48 is Gravity.TOP. The image and the text block are placed by top margins inside the
        // card.
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, ui.scaled(220.0F), 48);
        imageParams.topMargin = ui.scaled(20.0F);
        imageParams.leftMargin = imageParams.rightMargin = ui.scaled(20.0F);
        card.addView(image, imageParams);
        ViewGroup texts = ui.verticalLayout();
        texts.addView(ui.label(array.optString(1), 22.0F, -1250068, ui.fontBold));
        LinearLayout.LayoutParams descParams = ui.linearParams(-2, -2);
        descParams.topMargin = ui.scaled(10.0F);
        texts.addView(ui.label(CASE_DESCRIPTIONS.containsKey(caseId) ? CASE_DESCRIPTIONS.get(caseId) : "", 15.0F,
                -7500392, ui.fontRegular), descParams);
        FrameLayout.LayoutParams textsParams = new FrameLayout.LayoutParams(-1, -2, 48);
        textsParams.leftMargin = textsParams.rightMargin = ui.scaled(20.0F);
        // 258 = 20 top margin + 220 image height + 18 gap, which places the text block just below
        // the image. Changing either image value means changing this one too.
        textsParams.topMargin = ui.scaled(258.0F);
        card.addView(texts, textsParams);
        card.addView(buyButton(array.optInt(2), "\u041a\u0443\u043f\u0438\u0442\u044c",
                view -> onCaseCardBuyClick(caseId, view)), bottomButtonParams());
        return card;
    }
}
