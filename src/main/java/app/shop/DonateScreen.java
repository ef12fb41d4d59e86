/*
 * Runs an in-game donation shop as a full-screen Android overlay on top of the client's content.
 * The host feeds it menu events through handleMenuAction, which opens the screen, stores catalog
 * and profile JSON, joins texts that arrive in parts and shows notices. Catalog, profile and text
 * updates then rebuild the visible page through refreshScreen. Taps build an Offer and show it in
 * a centred dialog through openOffer and refreshPanel, or switch that dialog to a top-up panel,
 * and confirming queues a short command string. Queued commands wait in the history deque, and
 * flushSendQueue sends them one at a time through the client, at least SEND_INTERVAL_MS apart.
 * buildLayout must run before any refresh, because it creates the view factory and the views that
 * the refresh methods fill in.
 */
package app.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class DonateScreen {
    public static final String TAG = "DonateScreen";
    public static final int TAB_COUNT = 4;
    /**
     * How long a notice from showMessage stays visible before hideRunnable hides the bar. A new
     * notice removes the pending hide and starts the full wait again.
     */
    public static final long NOTICE_DURATION_MS = 4500L;
    /**
     * Minimum gap in milliseconds between two commands sent by flushSendQueue. Commands queued
     * faster than this wait in history until refreshTask runs.
     */
    public static final long SEND_INTERVAL_MS = 200L;
    public static final int MAX_LENGTH = 500;
    public static final float PANEL_WIDTH = 744.0F;
    /**
     * Base address opened by openStore. A nickname that passes its pattern check is appended as an
     * encoded query parameter.
     */
    public static final String STORE_URL = "https://shop.example/store";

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
     * Has the same five fields as a CATEGORIES row. refreshScreen uses it instead of a category
     * lookup whenever the cases tab is active, and its id "cases" routes getTabView to
     * buildCaseList.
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
     * Maps the service ids whose purchase command takes the generic "dnsv <number>" form to that
     * number. buildActionEntry uses membership in this map to choose between that form and its own
     * per-key commands. The static block fills it.
     */
    public static final Map<String, Integer> SERVICE_CODES = new HashMap<>();
    // Language rows: skill id, title, country code
    public static final Object[][] LANGUAGES;
    /**
     * Preset day counts drawn as quick buttons in the temporary VIP dialog. The preset equal to
     * the typed day count is drawn as selected.
     */
    public static final int[] VIP_DAYS;
    /**
     * Payment amounts shown as package cards in the top-up panel. Each card also shows the amount
     * multiplied by the profile's "x" multiplier.
     */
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

    public LinearLayout containerContent;
    public TextView contentBalance;
    public TextView offerTitle;
    public TextView offerDescription;
    public TextView offerPrice;
    public FrameLayout mainFrame;
    /**
     * Full-size backdrop that holds the purchase dialog or the top-up panel. refreshPanel empties
     * and refills it and toggles its visibility.
     */
    public FrameLayout bottomPanel;
    /**
     * Scroll container of the page body. refreshScreen reads its offset before a rebuild and
     * restores it afterwards, and page and tab switches reset it to the top.
     */
    public ScrollView scrollView;
    /**
     * Notice bar built once in buildLayout and reused by showMessage. It is null until the first
     * layout, which is why both showMessage and hideRunnable test it first.
     */
    public LinearLayout balanceBar;
    public TextView balanceText;
    /**
     * Icon at the start of the notice bar. showMessage swaps its drawable and its tint for each
     * notice, depending on success.
     */
    public ImageView checkIcon;
    public TextView caseTitle;
    public TextView caseDescription;
    public TextView statusText;
    public TextView hintText;
    public TextView footerText;
    /**
     * Row inside the header that holds the two tab buttons. buildHeader creates it, and
     * refreshScreen clears and refills it through addTab on every refresh.
     */
    public LinearLayout headerLayout;
    /**
     * Category list on the left. refreshScreen hides it on the cases tab and otherwise rebuilds it
     * through renderSidebar.
     */
    public LinearLayout sidebar;
    /**
     * Holds the page title row and the scrolling body. refreshScreen changes its left margin so
     * the content clears the sidebar on the shop tab and uses the full width on the cases tab.
     */
    public FrameLayout contentFrame;
    public LinearLayout panelLayout;
    /**
     * Column inside the scroll view. refreshScreen empties it and adds the newly built page view.
     */
    public LinearLayout bodyLayout;
    public LinearLayout contentLayout;
    public TextView nameView;
    /**
     * Text next to the page title. On the VIP page it shows the player's VIP status instead of the
     * category subtitle.
     */
    public TextView durationView;
    public TextView goldView;
    /**
     * Header badge for a top-up multiplier or a sale. It stays hidden while neither is set, and
     * tapping it opens the top-up panel.
     */
    public TextView bonusBadge;
    public TextView hintView;
    public TextView statusView;
    public TextView balanceMoney;
    /**
     * offerNameView, costView, balanceValueView, remainderView and actionButton belong to the open
     * purchase dialog. addOfferCard replaces them each time it builds a dialog, and
     * updateOfferView rewrites them in place when the typed day count changes.
     */
    public TextView offerNameView;
    public TextView costView;
    public TextView balanceValueView;
    public TextView remainderView;
    public TextView actionButton;
    public TextView dialogLabel;
    /**
     * Factory for styled and scaled views, created by buildLayout for the current overlay height.
     * closeScreen sets it to null, and refreshScreen does nothing while it is null.
     */
    public DonUiFactory ui;
    /**
     * Player profile from the last "pmenu:don" payload without "c" = 1. show resets it to null.
     * Until it arrives the page shows a loading message and openOffer and openPaymentInfo do
     * nothing.
     */
    public JSONObject profile;
    /**
     * Offer shown in the purchase dialog, or null when no offer dialog is open.
     */
    public Offer pendingItem;
    // True while the top-up panel is shown in the dialog instead of an offer
    public boolean topUpShown;
    // Tag of the input that last had focus; restoreFocus gives it the focus back after a redraw
    public String focusTag;
    /**
     * Bound to the main looper, so the send timer and the notice auto-hide run on the UI thread,
     * like the view code they touch.
     */
    public final Handler handler;
    // True while the shop is open
    public boolean shown;
    /**
     * Kit rows from the catalog. applyCatalog replaces a missing array with an empty one, so
     * builders can call length() without a null check.
     */
    public JSONArray itemList;
    public JSONArray cars;
    public JSONArray cases;
    /**
     * Complete shop texts keyed by 500 plus the text id. A key mapped to null means the text was
     * requested but has not arrived, which stops requestShopText from asking twice.
     * buildDescription shows a loading line for that null.
     */
    public final Map<Integer, String> labels;
    /**
     * Parts of a text that is still arriving, keyed like labels, with one slot per expected part.
     * applyTextPart removes the entry once every slot is filled.
     */
    public final Map<Integer, String[]> choices;
    /**
     * Current text of each input field, keyed by the field tag: days, nm, rs, ph or fam. Fields
     * write here on every edit and read from here when they are rebuilt, so typed text survives
     * page refreshes.
     */
    public final Map<String, String> formValues;
    /**
     * Either "shop" or "cases". It decides whether the sidebar is shown, which tab is drawn as
     * active and whether the page comes from CASES_CATEGORY.
     */
    public String currentTab;
    public String currentPage;
    /**
     * Kit picked on the kits page. The start value -1, and any index out of range, selects the
     * last kit.
     */
    public int selectedIndex;
    /**
     * Family number picked in the slot grid. buildFamilyPage moves it to the first free number
     * when the current value is not among the free ones.
     */
    public int familyNumber;
    /**
     * FIFO queue of outgoing command strings. flushSendQueue sends from the head, and closeScreen
     * clears it.
     */
    public final ArrayDeque<String> history;
    /**
     * Uptime in milliseconds of the last send. The starting value 0 lets the first command go out
     * at once.
     */
    public long lastUpdate;
    /**
     * True while refreshTask is posted. It stops flushSendQueue from posting the task a second
     * time or sending out of turn.
     */
    public boolean pending;
    public final Runnable refreshTask;
    public final Runnable hideRunnable;
    public final SAMP client;
    /**
     * Full-screen overlay root. The constructor attaches it once, and later show and close calls
     * only change its visibility and its children.
     */
    public final FrameLayout container;

    /**
     * Purchase shown in the dialog. command is queued when the player confirms, price is compared
     * with the gold balance "g", and image or icon fills the top of the card. hasDays marks an
     * offer whose price depends on the typed day count.
     */
    public static class Offer {
        public String command;
        public String title;
        public String description;
        public String image;
        public String icon;
        public int price;
        public boolean hasDays;
    }

    /**
     * Describes how one service card renders. button is the caption above the action, status is
     * the text of the action button, and onClick is its action. A real button appears only when
     * status and onClick are both set, otherwise a chip shows. dimmed greys the icon and caption,
     * danger picks the secondary style, and a non-null inputKey adds a text field.
     */
    public static class ServiceEntry {
        public int price;
        public String status;
        public String inputKey;
        public String inputHint;
        public boolean dimmed;
        public boolean danger;
        public boolean enabled;
        public int inputMaxLength;
        public Runnable onClick;
        /**
         * Starts empty so buildOfferGrid can call isEmpty without a null check. Branches that
         * never set it, such as "rs", get no caption.
         */
        public String button = "";

        public ServiceEntry() {}
    }

    static {
        // Built before the other city rows but placed last in CITY_GOODS. The Integer in each city
        // row (4 to 7) is a shop text id, so the city descriptions live under labels keys 504 to
        // 507.
        Object[] business = {"\u0411\u0438\u0437\u043d\u0435\u0441", "city", 7};
        // Each number becomes the argument of the "dnsv" command in buildActionEntry. Example:
        // "ban" sends "dnsv 10".
        SERVICE_CODES.put("gw", 7);
        SERVICE_CODES.put("ban", 10);
        SERVICE_CODES.put("mu", 11);
        SERVICE_CODES.put("sl", 13);
        // buildLanguageItem sends each row's id as "dnsv <id>", while buildProfileView matches the
        // row's position, not its id, against the profile's "ln" flags. Example: the fourth row
        // has position 3 and id 19.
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
        // The order here is the left-to-right order of the cards on the city page.
        CITY_GOODS = new Object[][]{clothes, transport, house, business};
        CASE_OBJECTS = new HashMap<>();
        CASE_COLORS = new HashMap<>();
        CASE_DESCRIPTIONS = new HashMap<>();
        // Case id to the object model id that forms the image name "obj_<model>.webp" on case
        // cards, in buyable case offers and in kit detail cards.
        CASE_OBJECTS.put(1, 12450);
        CASE_OBJECTS.put(2, 12303);
        CASE_OBJECTS.put(3, 12735);
        CASE_OBJECTS.put(4, 13965);
        CASE_OBJECTS.put(5, 13966);
        // Glow colour per case id. Callers check containsKey and use their own default colour for
        // ids that are not listed.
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
     * Sets the start tab and page, creates the two posted tasks and attaches the hidden overlay to
     * the client's content. Finally it fills the form defaults, so show only has to reset state
     * and build views.
     */
    public DonateScreen(SAMP client) {
        this.handler = new Handler(Looper.getMainLooper());
        this.shown = false;
        this.itemList = new JSONArray();
        this.cars = new JSONArray();
        this.cases = new JSONArray();
        this.labels = new HashMap<>();
        this.choices = new HashMap<>();
        this.formValues = new HashMap<>();
        this.currentTab = "shop";
        this.currentPage = "main";
        this.selectedIndex = -1;
        this.familyNumber = 0;
        this.history = new ArrayDeque<>();
        this.lastUpdate = 0L;
        this.pending = false;
        // Clears pending before flushing, so flushSendQueue may send the next command or post this
        // task again.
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
                // The bar may not exist when no layout was ever built, so the task checks before
                // hiding it.
                if (balanceBar != null) {
                    balanceBar.setVisibility(View.GONE);
                }
            }
        };
        this.client = client;
        this.container = new FrameLayout(client);
        this.container.setVisibility(View.GONE);
        // Clickable, so taps on empty parts of the overlay are consumed here instead of reaching
        // views underneath.
        this.container.setClickable(true);
        // -1 is MATCH_PARENT for both sides, so the overlay covers the whole content area.
        client.addContentView(this.container, new ViewGroup.LayoutParams(-1, -1));
        // Gives every form key a non-null value before any input field or offer builder reads it.
        resetForm();
    }

    /**
     * Listener adapter for secondary-style (danger) service buttons. It only runs the card's
     * action, and the view is ignored. runTapAction does the same for primary-style buttons.
     */
    public static void runClickAction(Runnable runnable, View view) {
        runnable.run();
    }

    // Icon of the service with the given id, or the family icon if there is none
    public static String iconFor(String id) {
        for (String[] service : SERVICES) {
            if (service[0].equals(id)) {
                return service[2];
            }
        }
        // Reached by keys with no SERVICES row, such as "fam". buildActionEntry sets that key's
        // icon again explicitly.
        return "family";
    }

    public static void runTapAction(Runnable runnable, View view) {
        runnable.run();
    }

    // Formats a number of seconds as days and hours, hours and minutes, or minutes
    public static String formatRemaining(long seconds) {
        // Negative input counts as zero. Example: 90061 s gives 1 day, 90061 % 86400 = 3661 / 3600
        // = 1 hour and 1 minute, so the day branch returns only days and hours. 3700 s gives 1
        // hour and 1 minute, and 59 s gives 0 minutes.
        long max = Math.max(0L, seconds);
        long days = max / 86400L;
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

    // Category row with the given id, or the first category if there is none
    public static String[] categoryById(String id) {
        for (String[] category : CATEGORIES) {
            if (category[0].equals(id)) {
                return category;
            }
        }
        // Unknown ids fall back to the first row instead of failing. This includes "cases", which
        // refreshScreen handles with CASES_CATEGORY.
        return CATEGORIES[0];
    }

    /**
     * Frame with the factory's outline background. Clipping to the outline keeps full-size
     * children, such as the gradients and images added by callers, inside the rounded corners.
     */
    public final FrameLayout createRoundedFrame(float radius) {
        FrameLayout layout = new FrameLayout(client);
        layout.setBackground(ui.outlineDrawable(radius));
        layout.setClipToOutline(true);
        return layout;
    }

    /**
     * Car card handler. The id is the car model code, which vehicleItem matches against field [0]
     * of each car row, not a list index.
     */
    public final void onBuildOfferClick(int id, View view) {
        openOffer(vehicleItem(id));
    }

    /**
     * Queues a command and tries to send at once. If the last send was less than SEND_INTERVAL_MS
     * ago, or a timer is already posted, the command waits for refreshTask.
     */
    public final void pushHistory(String command) {
        history.add(command);
        flushSendQueue();
    }

    // Buy button and, if the player owns cases of this kind, an open button
    public final View caseButtons(JSONArray array, boolean horizontal) {
        // Case row fields used here: [0] is the id and [2] the price shown on the buy button.
        int caseId = array.optInt(0);
        int count = caseCount(caseId);
        ViewGroup group;
        if (horizontal) {
            group = ui.createHorizontalRow();
        } else {
            group = ui.createVerticalColumn();
        }
        TextView buyButton = ui.primaryButton(DonUiFactory.formatGrams(array.optInt(2)), 50.0F, 18.0F,
                view -> onCaseBuyClick(caseId, view));
        int height = ui.scaled(50.0F);
        group.addView(buyButton, horizontal ? ui.weightParams(1.0F, height) : ui.linearParams(-1, height));
        // count comes from the profile's owned-case list, so the open button appears only for
        // cases the player holds, and its label shows how many.
        if (count > 0) {
            TextView openButton = ui.createSecondaryButton("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u00b7 " + count, 50.0F, 17.0F,
                    view -> onCaseOpenClick(caseId, view));
            int openHeight = ui.scaled(50.0F);
            LinearLayout.LayoutParams params;
            if (horizontal) {
                params = ui.weightParams(1.0F, openHeight);
            } else {
                params = ui.linearParams(-1, openHeight);
            }
            // In a row the second button sits beside the first with a left margin, and in a column
            // it sits below with a top margin. Both share the same 50 unit height.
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
        openOffer(abilityItem(id));
    }

    /**
     * Shows a notice in the bar at the bottom centre and hides it after NOTICE_DURATION_MS. A
     * successful notice also empties the name, reserve, phone and family values, so those fields
     * start empty when they are next built.
     */
    public final void showMessage(String text, boolean success) {
        // The bar exists only after buildLayout, so notices before the first layout are dropped.
        // This also skips clearing the form.
        if (balanceBar == null) {
            return;
        }
        if (success) {
            formValues.put("nm", "");
            formValues.put("rs", "");
            formValues.put("ph", "");
            formValues.put("fam", "");
        }
        balanceText.setText(DonUiFactory.colorize(text));
        // The icon is looked up by resource name in the client's package. getIdentifier returns 0
        // when no drawable has that name.
        checkIcon.setImageResource(client.getResources()
                .getIdentifier(success ? "dn_ic_check" : "dn_ic_close", "drawable", client.getPackageName()));
        checkIcon.setColorFilter(success ? -9446289 : -38310);
        balanceBar.setBackground(ui.solidDrawable(-267119592, success ? -2140152721 : -2130744742, 1.0F, 16.0F));
        balanceBar.setVisibility(View.VISIBLE);
        // bottomPanel is added after the bar in buildLayout and would cover it while a dialog is
        // open. bringToFront moves the bar above it.
        balanceBar.bringToFront();
        // Removing the pending hide first restarts the timer, so back-to-back notices each get the
        // full duration.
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
        // Example: caseId 3 with "cs" = [0, 2, 5] reads index 2 and returns 5. caseId 0 or 4
        // returns 0, as does a missing profile or list.
        return counts != null && caseId >= 1 && caseId <= counts.length() ? counts.optInt(caseId - 1, 0) : 0;
    }

    public final void onPowerClick(View view) {
        openOffer(buildPowerItem());
    }

    /**
     * Large case card on the main page. It stacks a glow, the object image at the top, title and
     * description at fixed offsets, and a price row whose buy button opens the case offer. Unlike
     * caseButtons, it has no open button.
     */
    public final View caseCard(JSONArray array) {
        int caseId = array.optInt(0);
        FrameLayout card = createRoundedFrame(20.0F);
        card.addView(ui.createGradientView(CASE_COLORS.containsKey(caseId) ? CASE_COLORS.get(caseId) : 872386560,
                0.5F, 0.3F, 0.6F), new FrameLayout.LayoutParams(-1, -1));
        ImageView image = ui.createScaledImage("obj_" + CASE_OBJECTS.get(caseId) + ".webp",
                ImageView.ScaleType.FIT_CENTER);
        // 48 is Gravity.TOP. The image fills the width inside 20 unit side margins, 20 units below
        // the top edge.
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(-1, ui.scaled(220.0F), 48);
        imageParams.topMargin = ui.scaled(20.0F);
        imageParams.leftMargin = imageParams.rightMargin = ui.scaled(20.0F);
        card.addView(image, imageParams);
        ViewGroup texts = ui.createVerticalColumn();
        texts.addView(ui.text(array.optString(1), 22.0F, -1250068, ui.nunitoSansBold));
        LinearLayout.LayoutParams descParams = ui.linearParams(-2, -2);
        descParams.topMargin = ui.scaled(10.0F);
        texts.addView(ui.text(CASE_DESCRIPTIONS.containsKey(caseId) ? CASE_DESCRIPTIONS.get(caseId) : "", 15.0F,
                -7500392, ui.nunitoSans), descParams);
        FrameLayout.LayoutParams textsParams = new FrameLayout.LayoutParams(-1, -2, 48);
        textsParams.leftMargin = textsParams.rightMargin = ui.scaled(20.0F);
        // A fixed offset places the texts under the image: a top margin of 20 plus an image height
        // of 220 is 240, and 18 more gives 258.
        textsParams.topMargin = ui.scaled(258.0F);
        card.addView(texts, textsParams);
        card.addView(buildActionButton(array.optInt(2), "\u041a\u0443\u043f\u0438\u0442\u044c",
                view -> onObjectSelected(caseId, view)), createBottomParams());
        return card;
    }

    /**
     * Each of these handlers builds an offer from the index it was bound with and hands it to
     * openOffer; the View argument is ignored.
     */
    public final void onCaseBuyClick(int caseId, View v) {
        openOffer(this.objectItem(caseId));
    }

    public final void onLanguageClick(int languageId, View v) {
        openOffer(this.buildLanguageItem(languageId));
    }

    public final void onSkillClick(int skillIndex, View v) {
        openOffer(this.abilityItem(skillIndex));
    }

    public final void onTemporaryVipClick(View v) {
        openOffer(this.buildCrownItem());
    }

    public final void onPlatinumClick(View v) {
        openOffer(this.buildPlatinumItem());
    }

    public final void onKitBuyClick(int kitIndex, View v) {
        openOffer(this.buildKitItem(kitIndex));
    }

    // Adds at most five non-empty lines of the text as bullet rows, dropping a leading "-".
    public final void addBulletLines(LinearLayout list, String text) {
        int added = 0;
        // Colour tags are removed first, then the text is split into lines.
        String[] paragraphs = DonUiFactory.stripColorTags(text).split("\n");
        for (String paragraph : paragraphs) {
            // Example: "  - Rare pet " becomes "Rare pet". Only one leading dash with its
            // surrounding spaces is dropped, and blank results are skipped without counting.
            String line = paragraph.replaceFirst("^\\s*-\\s*", "").trim();
            if (line.isEmpty()) continue;
            View row = this.buildBulletRow(line);
            ((TextView)((LinearLayout)row).getChildAt(1)).setTextSize(0, this.ui.scaled(15.0f));
            list.addView(row);
            ++added;
            if (added >= 5) break;
        }
    }

    /**
     * Row made of a small round dot and wrapping text. The row sets its own layout params with a
     * top margin, so callers can add it without passing params.
     */
    public final View buildBulletRow(String text) {
        LinearLayout row = this.ui.createHorizontalRow();
        View dot = new View(this.client);
        GradientDrawable ball = new GradientDrawable();
        // Shape 1 is GradientDrawable.OVAL.
        ball.setShape(1);
        ball.setColor(-28672);
        dot.setBackground(ball);
        LinearLayout.LayoutParams dotParams = this.ui.linearParams(this.ui.scaled(8.0f), this.ui.scaled(8.0f));
        // Moves the dot down so it lines up with the first line of text rather than the top of the
        // row.
        dotParams.topMargin = this.ui.scaled(6.0f);
        row.addView(dot, dotParams);
        TextView view = this.ui.text(text, 16.0f, -3158058, this.ui.nunitoSansBold);
        view.setLineSpacing(0.0f, 1.2f);
        LinearLayout.LayoutParams params = this.ui.weightParams(1.0f, -2);
        params.leftMargin = this.ui.scaled(10.0f);
        row.addView(view, params);
        LinearLayout.LayoutParams rowParams = this.ui.linearParams(-1, -2);
        rowParams.topMargin = this.ui.scaled(10.0f);
        row.setLayoutParams(rowParams);
        return row;
    }

    /**
     * Adds a label and value row and returns the value view, so the caller can change its text
     * later.
     */
    public final TextView addInfoValue(LinearLayout list, String label, String value, int valueColor) {
        return (TextView) this.addInfoRow(list, label, value, valueColor).getChildAt(1);
    }

    /**
     * Rounded pill with a thin outline, used for the money and gold counters in the header.
     * Math.max keeps the stroke at least 1 px when scaling rounds it down.
     */
    public final LinearLayout createStrokedBox() {
        LinearLayout box = this.ui.createHorizontalRow();
        box.setGravity(16);
        box.setPadding(this.ui.scaled(10.0f), 0, this.ui.scaled(6.0f), 0);
        GradientDrawable back = this.ui.solidDrawable(-14869209, 23.0f);
        back.setStroke(Math.max(1, this.ui.scaled(1.0f)), 318767103);
        box.setBackground(back);
        return box;
    }

    /**
     * The label on the left takes the spare width through weight 1, and the value sits at the
     * right. Each row is a fixed 40 units tall. Callers rely on the label being child 0 and the
     * value child 1.
     */
    public final LinearLayout addInfoRow(LinearLayout list, String label, String value, int valueColor) {
        LinearLayout row = this.ui.createHorizontalRow();
        row.setGravity(16);
        row.addView(this.ui.singleLineText(label, 16.0f, -7500392, this.ui.nunitoSansBold), this.ui.weightParams(1.0f, -2));
        row.addView(this.ui.singleLineText(value, 18.0f, valueColor, this.ui.nunitoSans));
        list.addView(row, this.ui.linearParams(-1, this.ui.scaled(40.0f)));
        return row;
    }

    /**
     * Closes whichever dialog is open, offer or top-up, and rebuilds the backdrop. Hiding the
     * keyboard also clears focusTag, so no field takes the focus back.
     */
    public final void clearSelection() {
        this.hideKeyboard();
        this.pendingItem = null;
        this.topUpShown = false;
        this.refreshPanel();
    }

    /**
     * refreshScreen posts this after rebuilding the body, so the scroll runs once the new content
     * has a layout to scroll.
     */
    public final void scrollToY(int y) {
        this.scrollView.scrollTo(0, y);
    }

    /**
     * Sidebar handler. The page id comes from field [0] of the captured category row. It drops a
     * pending offer and returns to the top of the page, while topUpShown keeps its value.
     */
    public final void onPageChanged(String[] targetPage, View v) {
        this.currentPage = targetPage[0];
        this.pendingItem = null;
        this.hideKeyboard();
        this.scrollView.scrollTo(0, 0);
        this.refreshScreen();
    }

    /**
     * Cell of the VIP comparison table. Any non-null value draws a dot, since only null is tested,
     * and null draws a dash. divider adds the separator background used for the Platinum column.
     */
    public final View createIndicator(Boolean value, boolean divider) {
        FrameLayout cell = new FrameLayout(this.client);
        if (divider) {
            cell.setBackground(this.buildSeparatorDrawable());
        }
        if (value != null) {
            View dot = new View(this.client);
            GradientDrawable state = new GradientDrawable();
            state.setShape(1);
            state.setColor(-28672);
            dot.setBackground(state);
            cell.addView(dot, new FrameLayout.LayoutParams(this.ui.scaled(12.0f), this.ui.scaled(12.0f), 17));
        } else {
            cell.addView(this.ui.singleLineText("-", 18.0f, -10724250, this.ui.nunitoSansBold), new FrameLayout.LayoutParams(-2, -2, 17));
        }
        return cell;
    }

    /**
     * Thin line view in a fixed colour. Callers set its height, usually at least 1 px.
     */
    public final View createDivider() {
        View line = new View(this.client);
        line.setBackgroundColor(318767103);
        return line;
    }

    /**
     * Compact card for one part of a kit: image, a title of up to two lines and a caption of up to
     * two lines. vertical gives a narrow, tall 60 by 120 image box for skins, otherwise the box is
     * 120 by 96.
     */
    public final View buildCard(String image, String title, String price, boolean vertical) {
        LinearLayout row = this.ui.createHorizontalRow();
        row.setGravity(16);
        row.setBackground(this.ui.solidDrawable(184549375, 318767103, 1.0f, 16.0f));
        row.setPadding(this.ui.scaled(12.0f), 0, this.ui.scaled(12.0f), 0);
        ImageView preview = this.ui.createScaledImage(image, ImageView.ScaleType.FIT_CENTER);
        row.addView(preview, this.ui.linearParams(this.ui.scaled(vertical ? 60.0f : 120.0f), this.ui.scaled(vertical ? 120.0f : 96.0f)));
        ViewGroup column = this.ui.createVerticalColumn();
        TextView itemTitle = this.ui.text(title, 17.0f, -1250068, this.ui.nunitoSans);
        itemTitle.setMaxLines(2);
        itemTitle.setLineSpacing(0.0f, 1.15f);
        column.addView(itemTitle);
        LinearLayout.LayoutParams priceParams = this.ui.linearParams(-2, -2);
        priceParams.topMargin = this.ui.scaled(6.0f);
        TextView itemPrice = this.ui.text(price, 14.0f, -7500392, this.ui.nunitoSansBold);
        itemPrice.setMaxLines(2);
        column.addView(itemPrice, priceParams);
        LinearLayout.LayoutParams columnParams = this.ui.weightParams(1.0f, -2);
        columnParams.leftMargin = this.ui.scaled(14.0f);
        row.addView(column, columnParams);
        return row;
    }

    /**
     * Round letter badge, such as the $ and G marks in the header. The caller sets its size
     * through layout params.
     */
    public final TextView createBadge(String labelText, int badgeColor) {
        TextView badge = this.ui.text(labelText, 15.0f, -15395553, this.ui.nunitoSansBold);
        badge.setGravity(17);
        GradientDrawable back = new GradientDrawable();
        back.setShape(1);
        back.setColor(badgeColor);
        badge.setBackground(back);
        return badge;
    }

    /**
     * Card for the kit at offset in itemList. It uses the kit's vehicle model [3] for the image,
     * title [1], its summary line and price [9], and its buy button opens the kit offer through
     * onKitBuyClick.
     */
    public final View buildVehicleCard(int offset) {
        JSONArray entry = this.itemList.optJSONArray(offset);
        FrameLayout card = this.createRoundedFrame(20.0f);
        card.addView(this.ui.createGradientView(704614400, 0.5f, 0.3f, 0.6f), new FrameLayout.LayoutParams(-1, -1));
        ImageView preview = this.ui.createScaledImage("veh_" + entry.optInt(3) + ".webp", ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-1, this.ui.scaled(200.0f), 48);
        previewParams.topMargin = this.ui.scaled(40.0f);
        previewParams.leftMargin = previewParams.rightMargin = this.ui.scaled(16.0f);
        card.addView(preview, previewParams);
        // The badge appears only when the parts are worth more than the kit's price.
        int discount = this.calcDiscountPercent(entry);
        if (discount > 0) {
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
            badgeParams.topMargin = this.ui.scaled(26.0f);
            card.addView(this.ui.createDiscountBadge(discount, 22.0f), badgeParams);
        }
        ViewGroup content = this.ui.createVerticalColumn();
        content.addView(this.ui.singleLineText(entry.optString(1), 22.0f, -1250068, this.ui.nunitoSans));
        LinearLayout.LayoutParams priceParams = this.ui.linearParams(-1, -2);
        priceParams.topMargin = this.ui.scaled(10.0f);
        content.addView(this.ui.text(this.formatItemTitle(entry, true), 15.0f, -7500392, this.ui.nunitoSansBold), priceParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -2, 48);
        contentParams.leftMargin = contentParams.rightMargin = this.ui.scaled(20.0f);
        // Same kind of offset as caseCard: a top margin of 40 plus an image height of 200 is 240,
        // and 18 more gives 258.
        contentParams.topMargin = this.ui.scaled(258.0f);
        card.addView(content, contentParams);
        card.addView(this.buildActionButton(entry.optInt(9), "\u041a\u0443\u043f\u0438\u0442\u044c", v -> onKitBuyClick(offset, v)), this.createBottomParams());
        return card;
    }

    /**
     * Falls back to a generic title when the case id is not in the catalog, so kit summaries still
     * read correctly.
     */
    public final String getCaseTitle(int caseId) {
        JSONArray box = this.findSlot(caseId);
        return box != null ? box.optString(1, "\u041a\u0435\u0439\u0441") : "\u041a\u0435\u0439\u0441";
    }

    // Validates the typed value of a service form before turning it into an offer.
    public final void validateAndSubmit(String key) {
        // Hiding the keyboard also clears focusTag, so a later refresh does not put the focus back
        // into the field.
        this.hideKeyboard();
        if ("nm".equals(key) || "rs".equals(key)) {
            // Whitespace is removed and written back, so the field shows the cleaned value when it
            // is next built. Example: "Ab c " becomes "Abc". A missing key would throw here, but
            // resetForm fills every key.
            String value = this.formValues.get(key).replaceAll("\\s+", "");
            this.formValues.put(key, value);
            if (value.isEmpty()) {
                this.showMessage("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 Vasya_Pupkin", false);
                return;
            }
            // "nm" sends its own command and returns here. "rs" falls through to openOffer
            // below.
            if ("nm".equals(key)) {
                this.pushHistory("dnnm " + value);
                return;
            }
        }
        if ("ph".equals(key)) {
            long number = 0L;
            try {
                // Non-digits are dropped before parsing. Example: "12 345" gives 12345, which
                // passes, while "999" fails. An empty field throws, leaving 0, which also fails
                // the range check.
                number = Long.parseLong(this.formValues.get("ph").replaceAll("\\D+", ""));
            } catch (NumberFormatException ignored) {
                // an unparsable number fails the range check below
            }
            if (number < 10000L || number > 9000000L) {
                this.showMessage("\u041d\u043e\u043c\u0435\u0440 - \u043e\u0442 10 000 \u0434\u043e 9 000 000", false);
                return;
            }
        }
        if ("fam".equals(key)) {
            // Length is counted after trimming. Example: "  ab  " counts 2 and fails, while a
            // 30-character name passes.
            int length = this.formValues.get("fam").trim().length();
            if (length < 3 || length > 30) {
                this.showMessage("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 - \u043e\u0442 3 \u0434\u043e 30 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", false);
                return;
            }
        }
        // Reached for "rs", "ph" and "fam" once their checks pass. buildActionEntry reads the
        // stored value from formValues again to build the command.
        openOffer(this.buildActionEntry(key));
    }

    /**
     * Price field [2] of the case row, or 0 when the case is not in the catalog. calcItemPrice
     * adds it to a kit's separate worth.
     */
    public final int getCaseValue(int caseId) {
        JSONArray box = this.findSlot(caseId);
        return box != null ? box.optInt(2, 0) : 0;
    }

    /**
     * Linear search of the catalog cases by the id in field [0]. Null entries are skipped, and the
     * first match wins when ids repeat.
     */
    public final JSONArray findSlot(int id) {
        for (int i = 0; i < this.cases.length(); ++i) {
            JSONArray entry = this.cases.optJSONArray(i);
            if (entry == null || entry.optInt(0) != id) continue;
            return entry;
        }
        return null;
    }

    /**
     * Derives the state of one service card from the profile and the price table. Each branch sets
     * the caption and whether the card is dimmed. When the service can be bought now, it also sets
     * the status text and the click action. profile must be non-null.
     */
    public final ServiceEntry buildMenuItem(String entryId) {
        int[] prices = this.parseLevelPrices();
        ServiceEntry item = new ServiceEntry();
        // The default branch serves every id without its own case. Among the SERVICES ids that is
        // "rp", whose action opens the repair offer.
        switch (entryId) {
            default: {
                // A nonzero "car"[0] means the player is in a vehicle. A nonzero [1] blocks the
                // service with a second message. Both blocked states keep the price for the chip.
                JSONArray car = this.profile.optJSONArray("car");
                item.price = prices[13];
                if (car == null || car.optInt(0) == 0) {
                    item.button = "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u044f\u0434\u044c\u0442\u0435 \u0432 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442";
                    item.dimmed = true;
                    break;
                }
                if (car.optInt(1) != 0) {
                    item.button = "\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u043e\u0433\u043e\u043d\u0438";
                    item.dimmed = true;
                    break;
                }
                item.button = "\u0412\u044b \u0432 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0435";
                item.status = DonUiFactory.formatGrams(prices[13]);
                item.onClick = () -> openRepairOffer();
                break;
            }
            case "gw": {
                JSONArray gw = this.profile.optJSONArray("gw");
                // "gw" holds [0] warnings, [1] a second counter and [2] cooldown seconds. The card
                // is buyable when warnings are positive or the second counter is nonzero, and the
                // cooldown is not positive.
                int warnings = gw != null ? gw.optInt(0) : 0;
                int penalty = gw != null ? gw.optInt(1) : 0;
                long cooldown = gw != null ? gw.optLong(2) : 0L;
                if (warnings <= 0 && penalty == 0) {
                    item.button = "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0439 \u043d\u0435\u0442";
                    item.dimmed = true;
                    item.price = prices[6];
                    break;
                }
                if (cooldown > 0L) {
                    item.button = "\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435 - \u0447\u0435\u0440\u0435\u0437 " + DonateScreen.formatRemaining(cooldown);
                    item.dimmed = true;
                    item.price = prices[6];
                    break;
                }
                item.price = prices[6];
                item.button = "\u0421\u0435\u0439\u0447\u0430\u0441: " + warnings + " GunWarn";
                item.status = DonUiFactory.formatGrams(prices[6]);
                item.onClick = () -> openGunWarnOffer();
                break;
            }
            case "ban": {
                // "ban" is a count. Zero or a missing value dims the card, and the chip still
                // shows the price.
                int bans = this.profile.optInt("ban", 0);
                if (bans > 0) {
                    item.price = prices[7];
                    item.button = "\u0411\u0430\u043d\u043e\u0432 \u043d\u0430 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0435: " + bans;
                    item.status = DonUiFactory.formatGrams(prices[7]);
                    item.onClick = () -> openBanOffer();
                    break;
                }
                item.button = "\u0411\u0430\u043d\u043e\u0432 \u043d\u0435\u0442";
                item.dimmed = true;
                item.price = prices[7];
                break;
            }
            case "mu": {
                JSONArray mute = this.profile.optJSONArray("mu");
                // "mu" holds [0] seconds of mute left and [1] the price to lift it, so this price
                // comes from the profile, not from the price table.
                long secondsLeft = mute != null ? mute.optLong(0) : 0L;
                if (secondsLeft > 0L) {
                    item.price = mute.optInt(1);
                    // Minutes round up. Example: 61 s gives (61 + 59) / 60 = 2, and 60 s gives 1.
                    // prices[8] is shown as the per-minute rate.
                    item.button = "\u0415\u0449\u0451 " + (secondsLeft + 59L) / 60L + " \u043c\u0438\u043d. \u00b7 " + DonUiFactory.formatGrams(prices[8]) + " \u0437\u0430 \u043c\u0438\u043d\u0443\u0442\u0443";
                    item.status = DonUiFactory.formatGrams(item.price);
                    item.onClick = () -> openMuteOffer();
                    break;
                }
                item.button = DonUiFactory.formatGrams(prices[8]) + " \u0437\u0430 \u043c\u0438\u043d\u0443\u0442\u0443 \u043c\u0443\u0442\u0430";
                item.status = null;
                item.dimmed = true;
                // A price of -1 with a null status makes buildOfferGrid show its mute-specific
                // chip instead of a price.
                item.price = -1;
                break;
            }
            case "sl": {
                JSONArray slots = this.profile.optJSONArray("sl");
                int open = slots != null ? slots.optInt(0) : 0;
                int total = slots != null ? slots.optInt(1) : 0;
                // "sl" holds [0] open slots and [1] the total. When all are open the card shows
                // the done chip, and price stays 0. Missing data gives 0 >= 0, the same done
                // state.
                if (open >= total) {
                    item.button = "\u041e\u0442\u043a\u0440\u044b\u0442\u044b \u0432\u0441\u0435 " + total;
                    item.enabled = true;
                    break;
                }
                item.price = prices[9];
                item.button = "\u041e\u0442\u043a\u0440\u044b\u0442\u043e " + open + " \u0438\u0437 " + total;
                item.status = DonUiFactory.formatGrams(item.price);
                item.onClick = () -> openSlotOffer();
                break;
            }
            case "ph": {
                JSONArray phone = this.profile.optJSONArray("ph");
                int number = phone != null ? phone.optInt(0) : 0;
                int state = phone != null ? phone.optInt(1) : 0;
                // "ph" holds [0] the current number and [1] a state. Only state 1 enables the
                // input and action. State 2 and every other state give two different dimmed
                // captions.
                if (state == 1) {
                    item.price = prices[5];
                    item.button = number > 0 ? "\u0421\u0435\u0439\u0447\u0430\u0441: " + number : "\u041d\u043e\u043c\u0435\u0440\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442";
                    item.status = DonUiFactory.formatGrams(item.price);
                    item.inputKey = "ph";
                    item.inputHint = "\u041d\u043e\u0432\u044b\u0439 \u043d\u043e\u043c\u0435\u0440";
                    // Seven digits cover the upper bound of 9000000 checked in validateAndSubmit.
                    item.inputMaxLength = 7;
                    item.onClick = () -> requestPhoneChange();
                    break;
                }
                item.button = state == 2 ? "\u0421\u043c\u0430\u0440\u0442\u0444\u043e\u043d \u0441\u043b\u043e\u043c\u0430\u043d" : "\u041d\u0443\u0436\u0435\u043d \u0441\u043c\u0430\u0440\u0442\u0444\u043e\u043d";
                item.dimmed = true;
                item.price = prices[5];
                break;
            }
            case "nm": {
                JSONArray custom = this.profile.optJSONArray("nm");
                // "nm" holds [0] a pending flag, [1] the requested name and [2] cooldown seconds.
                // A pending request turns the card into a cancel action in the danger style, with
                // no price.
                int pending = custom != null ? custom.optInt(0) : 0;
                long cooldown = custom != null ? custom.optLong(2) : 0L;
                if (pending == 1) {
                    // Colour tags are removed and underscores are shown as spaces in the caption.
                    String name = custom != null ? DonUiFactory.stripColorTags(custom.optString(1)).replace('_', ' ') : "";
                    item.button = "\u0417\u0430\u044f\u0432\u043a\u0430 \u043d\u0430 " + name + " \u0436\u0434\u0451\u0442";
                    item.status = "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443";
                    item.danger = true;
                    item.onClick = () -> onCancelRequest();
                    break;
                }
                if (cooldown > 0L) {
                    item.button = "\u041d\u043e\u0432\u0430\u044f \u0437\u0430\u044f\u0432\u043a\u0430 - \u0447\u0435\u0440\u0435\u0437 " + DonateScreen.formatRemaining(cooldown);
                    item.dimmed = true;
                    item.price = prices[3];
                    break;
                }
                item.price = prices[3];
                // At level 2 or lower, both the caption and the status text change, and the status
                // shows a free text instead of the price. The "lvl" value is read separately for
                // each.
                item.button = this.profile.optInt("lvl", 0) <= 2 ? "\u0414\u043e 3 \u0443\u0440\u043e\u0432\u043d\u044f - \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e" : "\u0417\u043e\u043b\u043e\u0442\u043e \u0441\u043f\u0438\u0448\u0435\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043e\u0434\u043e\u0431\u0440\u0435\u043d\u0438\u044f";
                item.status = (this.profile.optInt("lvl", 0) <= 2 ? "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e" : DonUiFactory.formatGrams(item.price)) + " \u00b7 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
                item.inputKey = "nm";
                item.inputHint = "Vasya_Pupkin";
                item.inputMaxLength = 20;
                item.onClick = () -> requestNameChange();
                break;
            }
            case "rs": {
                // "rs" reads no profile state and can always be bought. Since it never sets
                // button, its card has no caption.
                item.price = prices[4];
                item.status = DonUiFactory.formatGrams(item.price);
                item.inputKey = "rs";
                item.inputHint = "Vasya_Pupkin";
                item.inputMaxLength = 20;
                item.onClick = () -> requestNameReserve();
                break;
            }
        }
        return item;
    }

    /**
     * Only enabled offers are shown here. fillVipOffer runs before the price is read, so the
     * totals use the prepared offer.
     */
    public final void updateOfferView() {
        // Runs on every edit of the days field, and does nothing unless a days-based dialog has
        // been built. actionButton stays null until the first dialog.
        if (this.pendingItem == null || !this.pendingItem.hasDays || this.actionButton == null) {
            return;
        }
        // Recomputes the command, title and price for the typed day count. It then rewrites the
        // dialog's views in place rather than rebuilding it, so the field being typed into is not
        // replaced.
        this.fillVipOffer(this.pendingItem);
        long balance = this.profile.optLong("g", 0L);
        // Example: balance 500 with a price of 7 × 50 = 350 leaves 150, so the label shows the
        // remainder and the button buys. At 14 days the price is 700, so the 200 shortfall is
        // shown in the warning colour and the button opens the top-up panel.
        long extra = balance - this.pendingItem.price;
        this.offerNameView.setText(this.pendingItem.title);
        this.costView.setText(DonUiFactory.formatGrams(this.pendingItem.price));
        this.balanceValueView.setText(extra >= 0L ? "\u041e\u0441\u0442\u0430\u043d\u0435\u0442\u0441\u044f" : "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442");
        this.remainderView.setText(DonUiFactory.formatGrams(Math.abs(extra)));
        this.remainderView.setTextColor(extra >= 0L ? -1250068 : -38310);
        this.actionButton.setText(extra >= 0L ? "\u041a\u0443\u043f\u0438\u0442\u044c" : "\u041f\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0441\u0447\u0451\u0442");
        if (extra >= 0L) {
            DonateScreen owner = this;
            this.actionButton.setOnClickListener(v -> owner.onBackClick(v));
        } else {
            DonateScreen owner = this;
            this.actionButton.setOnClickListener(v -> owner.onPayClick(v));
        }
        // Zero days disables the button and halves its opacity. submitSelected refuses zero days
        // as well.
        boolean enabled = this.getDaysValue() > 0;
        this.actionButton.setEnabled(enabled);
        this.actionButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Confirms the open offer: it closes the dialog, then queues the offer's command. The offer is
     * held in a local because pendingItem is cleared before refreshPanel runs.
     */
    public final void submitSelected() {
        Offer chosen = this.pendingItem;
        if (chosen == null) {
            return;
        }
        if (chosen.hasDays && this.getDaysValue() == 0) {
            return;
        }
        this.pendingItem = null;
        this.refreshPanel();
        this.pushHistory(chosen.command);
    }

    // Day count typed by the user, clamped to 0..200.
    public final int getDaysValue() {
        int days = 0;
        try {
            // Example: "30" gives 30, "2 5" gives 25 and "450" gives 200. An empty or digit-free
            // value throws and stays 0, and so does a digit run too long for an int.
            days = Math.max(0, Math.min(200, Integer.parseInt(this.formValues.get("days").replaceAll("\\D+", ""))));
        }
        catch (NumberFormatException number) {
        }
        return days;
    }

    /**
     * Centred grey text pushed 120 units down, used for loading, empty and error states.
     */
    public final View createEmptyMessage(String text) {
        TextView empty = this.ui.text(text, 17.0f, -7500392, this.ui.nunitoSansBold);
        empty.setGravity(17);
        empty.setPadding(0, this.ui.scaled(120.0f), 0, 0);
        return empty;
    }

    /**
     * Queues the withdrawal of a pending name request at once, with no confirmation dialog.
     */
    public final void onCancelRequest() {
        this.pushHistory("dnnx");
    }

    public final LinearLayout createCenteredLayout(boolean withDivider) {
        LinearLayout container = ui.createVerticalColumn();
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        if (withDivider)
            container.setBackground(buildSeparatorDrawable());
        return container;
    }

    /**
     * Builds a single-line field bound to formValues[key]. The view's tag is the key, so
     * restoreFocus can find the field after a rebuild. Every edit is written back, so a rebuilt
     * field shows what was typed. action runs on the keyboard's done key.
     */
    public final EditText createInputField(final String key, String hint, int maxLength, boolean numericOnly, final Runnable action) {
        EditText input = new EditText(client);
        input.setTag(key);
        input.setSingleLine(true);
        input.setText(formValues.get(key));
        input.setHint(hint);
        input.setHintTextColor(0xFF6F6F78);
        input.setTextColor(0xFFECECEC);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.scaled(17f));
        input.setBackground(ui.solidDrawable(0x4D000000, 0x1AFFFFFF, 1f, 13f));
        input.setPadding(ui.scaled(16f), 0, ui.scaled(16f), 0);
        // The length filter caps typing. Example: the days field takes 3 digits and the phone
        // field 7.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // Numeric fields get the number keyboard. Text fields use the visible-password variation
        // together with the no-suggestions flag, which keeps the keyboard from offering
        // completions.
        input.setInputType(numericOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTypeface(ui.nunitoSansBold);
        // Done action. The two flags keep the keyboard out of its full-screen extracted editing
        // mode.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                formValues.put(key, s.toString());
                // Only the days field updates the open dialog live. Other fields just store their
                // text.
                if ("days".equals(key)) updateOfferView();
            }
        });
        input.setOnFocusChangeListener((v, has) -> rememberFocus(key, v, has));
        input.setOnEditorActionListener((v, action2, e) -> onEditorAction(action, v, action2, e));
        // Puts the cursor after any restored text.
        input.setSelection(input.getText().length());
        return input;
    }

    public final void requestNameChange() { validateAndSubmit("nm"); }

    /**
     * Column header of the VIP table. active marks the Platinum column, which gets the separator
     * background, a highlighted crown and an extra badge.
     */
    public final View createVipHeader(String text, boolean active) {
        LinearLayout section = ui.createVerticalColumn();
        section.setGravity(Gravity.CENTER_HORIZONTAL);
        section.setPadding(0, ui.scaled(18f), 0, 0);
        if (active) {
            section.setBackground(buildSeparatorDrawable());
        }
        section.addView(ui.iconImageView("crown", active ? 0xFFFF9000 : 0xFFE6E6EA, 48f));
        LinearLayout.LayoutParams labelParams = ui.linearParams(-2, -2);
        labelParams.topMargin = ui.scaled(8f);
        TextView label = ui.singleLineText(text, 18f, 0xFFECECEC, ui.nunitoSans);
        section.addView(label, labelParams);

        if (active) {
            TextView badge = ui.singleLineText("ВЫГОДНЕЕ", 12f, 0xFF15151F, ui.nunitoSansBold);
            badge.setBackground(ui.solidDrawable(0xFFFF9000, 7f));
            badge.setPadding(ui.scaled(10f), ui.scaled(3f), ui.scaled(10f), ui.scaled(3f));
            LinearLayout.LayoutParams badgeParams = ui.linearParams(-2, -2);
            badgeParams.topMargin = ui.scaled(6f);
            section.addView(badge, badgeParams);
        }
        return section;
    }

    /**
     * Fills the temporary VIP offer for the typed day count. The command is "dnvt <days>" and the
     * price is the daily price in slot 0 times days. Example: daily 50 and 7 days give 350, and 0
     * days gives a price of 0, which the buy button blocks.
     */
    public final void fillVipOffer(Offer offer) {
        int days = getDaysValue();
        offer.command = "dnvt " + days;
        offer.title = "Временная VIP на " + days + " дн.";
        offer.price = parseLevelPrices()[0] * days;
        offer.description = "Если VIP уже есть, дни прибавятся";
    }

    public final void requestNameReserve() { validateAndSubmit("rs"); }

    /**
     * Subtitle for the VIP page. A "vr" of 3 or more means Platinum, with the remaining time when
     * "vipt" is positive and a permanent text otherwise. "vip" equal to 1 means temporary VIP with
     * its remaining time, and anyone else gets the line promoting Platinum.
     */
    public final String buildVipStatusText() {
        int vipLevel = profile.optInt("vr", 0);
        int vip = profile.optInt("vip", 0);
        long remaining = profile.optLong("vipt", 0);
        if (vipLevel >= 3)
            return remaining > 0 ? "у вас Platinum VIP · ещё " + formatRemaining(remaining) : "у вас бессрочная Platinum VIP";
        if (vip == 1)
            return "у вас временная VIP · ещё " + formatRemaining(remaining);
        return "Platinum - всё, что во временной, и ещё две возможности";
    }

    /**
     * Sends at most one queued command per call, keeping sends at least SEND_INTERVAL_MS apart.
     * Example: a last send at uptime 1000 and a call at 1050 give a 150 ms delay, so refreshTask
     * is posted and pending blocks further posts until it runs.
     */
    public final void flushSendQueue() {
        // While refreshTask is posted, new commands just wait in the queue, and the posted run
        // picks them up in order.
        if (pending || history.isEmpty()) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - lastUpdate;
        long delay = SEND_INTERVAL_MS - elapsed;
        if (delay > 0) {
            pending = true;
            handler.postDelayed(refreshTask, delay);
            return;
        }
        // The send time is recorded before sending, so the next spacing starts from this send.
        lastUpdate = SystemClock.uptimeMillis();
        // The command goes out through the client under the event name "dnPhone", with the command
        // string as the payload.
        client.sendUiEventSafe("dnPhone", history.poll());
        // If more commands are waiting, the next send is scheduled a full interval later.
        if (!history.isEmpty()) {
            pending = true;
            handler.postDelayed(refreshTask, SEND_INTERVAL_MS);
        }
    }

    public final void requestPhoneChange() { validateAndSubmit("ph"); }

    /**
     * Turns the VIP text (labels key 500, shop text id 0) into comparison rows of name, duration
     * and a Platinum-only flag. It returns null while that text has not arrived, which
     * buildVipPanel uses to request it and show a loading line.
     */
    public final List<String[]> parseFeatureLines() {
        String text = labels.get(500);
        if (text == null) return null;
        String[] lines = text.split("\n");
        int start = -1;
        for (int i = 0; i < lines.length; i++) {
            String l = DonUiFactory.stripColorTags(lines[i]);
            if (l.contains("Какие возможности")) { start = i; break; }
        }
        List<String[]> result = new ArrayList<>();
        for (int i = start + 1; i < lines.length; i++) {
            String line = DonUiFactory.stripColorTags(lines[i]).trim();
            // Only lines starting with a dash become rows. Headings and plain text are skipped.
            if (!line.startsWith("-")) continue;
            // The Platinum-only marker may sit anywhere in the line. It is removed before the
            // duration is looked for, so it cannot hide a trailing bracket.
            boolean only = line.contains("Только Platinum VIP");
            line = line.replace("Только Platinum VIP", "").replaceFirst("^-\\s*", "").trim();
            String dur = "";
            // A trailing bracketed part becomes the duration. Example: "- Double pay [x2]" gives
            // the name "Double pay", duration "x2" and flag "0". A bracket at index 0 is not split
            // off, because b must be positive.
            int b = line.lastIndexOf('[');
            if (b > 0 && line.endsWith("]")) { dur = line.substring(b + 1, line.length() - 1).trim(); line = line.substring(0, b).trim(); }
            result.add(new String[]{line, dur, only ? "1" : "0"});
        }
        return result;
    }

    /**
     * Adds the collected paragraph as one text view and empties the builder, so the same builder
     * can collect the next paragraph. An empty builder adds nothing.
     */
    public final void flushTextBlock(LinearLayout body, StringBuilder text) {
        if (text.length() == 0) return;
        TextView tv = ui.text(text.toString(), 16f, 0xFFCFCFD6, ui.nunitoSansBold);
        tv.setLineSpacing(0f, 1.4f);
        LinearLayout.LayoutParams p = ui.linearParams(-1, -2);
        p.topMargin = ui.scaled(14f);
        body.addView(tv, p);
        text.setLength(0);
    }

    public final void openGunWarnOffer() { openOffer(buildActionEntry("gw")); }

    /**
     * Centred one-line label in which only the appended part, for example " / день" after a price,
     * is recoloured grey.
     */
    public final View createPriceLabel(String baseText, String priceText) {
        SpannableStringBuilder builder = new SpannableStringBuilder(baseText);
        int start = builder.length();
        builder.append(priceText);
        builder.setSpan(new ForegroundColorSpan(0xFF8D8D98),
                start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView label = ui.singleLineText(builder, 19f, 0xFFECECEC, ui.nunitoSans);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = ui.linearParams(-2, -2);
        params.topMargin = ui.scaled(14f);
        params.bottomMargin = ui.scaled(12f);
        label.setLayoutParams(params);
        return label;
    }

    /**
     * Renders a shop text as paragraphs and highlighted hint boxes. Lines are trimmed, and
     * consecutive lines are joined into one paragraph. A blank line or a hint ends the paragraph.
     * A null text shows a loading line instead.
     */
    public final void buildDescription(LinearLayout body, String rawText) {
        // Текст ещё не получен — показываем строку загрузки.
        if (rawText == null) {
            LinearLayout.LayoutParams p = ui.linearParams(-1, -2);
            p.topMargin = ui.scaled(14f);
            body.addView(ui.text("Загрузка…", 16f, 0xFF8D8D98, ui.nunitoSansBold), p);
            return;
        }
        StringBuilder paragraph = new StringBuilder();
        for (String rawLine : DonUiFactory.stripColorTags(rawText).split("\n")) {
            String line = rawLine.trim();
            // A hint is either a whole line in square brackets, shown without them, or a line
            // starting with "Y >>" or "GPS >>", kept whole.
            String hint = line.startsWith("[") && line.endsWith("]")
                    ? line.substring(1, line.length() - 1).trim()
                    : line.matches("^(Y|GPS)\\s*>>.*") ? line : null;
            if (hint != null || line.isEmpty()) {
                flushTextBlock(body, paragraph);
                if (hint != null) {
                    // Example: "GPS >> Shops>>Cars" becomes "GPS » Shops » Cars".
                    hint = hint.replaceAll("\\s*>>\\s*", " » ");
                    TextView hintView = ui.text(hint, 15f, 0xFFFF9000, ui.nunitoSansBold);
                    hintView.setLineSpacing(0f, 1.3f);
                    hintView.setBackground(ui.solidDrawable(0x1AFF9000, 10f));
                    hintView.setPadding(ui.scaled(12f), ui.scaled(10f), ui.scaled(12f), ui.scaled(10f));
                    LinearLayout.LayoutParams p = ui.linearParams(-1, -2);
                    p.topMargin = ui.scaled(14f);
                    body.addView(hintView, p);
                }
                continue;
            }
            if (paragraph.length() > 0) {
                char last = paragraph.charAt(paragraph.length() - 1);
                // Joining rule: when the next line starts with a capital and the paragraph does
                // not end in . ! ? : ; or a comma, a period is added. Example: "Buy a house" and
                // "Move in" give "Buy a house. Move in", while "Buy a house," and "Move in" give
                // "Buy a house, Move in".
                paragraph.append(Character.isUpperCase(line.charAt(0)) && ".!?:;,".indexOf(last) < 0 ? ". " : " ");
            }
            paragraph.append(line);
        }
        flushTextBlock(body, paragraph);
    }

    public final void openBanOffer() { openOffer(buildActionEntry("ban")); }

    /**
     * Wraps a page in a column of fixed scaled height, so pages whose children use MATCH_PARENT or
     * weights get a definite height inside the scroll view.
     */
    public final View wrapViewWithHeight(View view, float heightDp) {
        LinearLayout wrapper = ui.createVerticalColumn();
        wrapper.addView(view, ui.linearParams(-1, ui.scaled(heightDp)));
        return wrapper;
    }

    /**
     * True when any price in slots 1 to 5 is positive. Needs a loaded profile, because
     * parseLevelPrices reads it.
     */
    public final boolean hasAnyVipLevel() {
        for (int i = 1; i <= 5; i++)
            if (parseLevelPrices()[i] > 0) return true;
        return false;
    }

    public final void openMuteOffer() { openOffer(buildActionEntry("mu")); }

    /**
     * Tears the overlay down: it hides the overlay, drops its views and the factory, and clears
     * the command queue. With sendCloseEvent, "close" is queued after the clear, so it is the only
     * command left. The client is then told that screen 4 is hidden, matching the true sent by
     * show.
     */
    public final void closeScreen(boolean sendCloseEvent) {
        // A second close does nothing, so no extra "close" command is queued.
        if (!shown)
            return;
        shown = false;
        hideKeyboard();
        // Removes any posted hide of the notice bar whose views are about to be dropped.
        handler.removeCallbacks(hideRunnable);
        container.setVisibility(View.GONE);
        container.removeAllViews();
        // Releases cached bitmaps before the factory is dropped. refreshScreen then does nothing
        // until show builds a new layout.
        if (ui != null) ui.clearBitmapCache();
        ui = null;
        history.clear();
        if (sendCloseEvent)
            pushHistory("close");
        client.setUiScreenVisibleSafe(4, false);
    }

    public final void openSlotOffer() { openOffer(buildActionEntry("sl")); }

    /**
     * Besides hiding the keyboard, this also resets focusTag. Every caller that hides the keyboard
     * therefore clears it.
     */
    public final void hideKeyboard() {
        // Any failure while hiding the keyboard is ignored, and focusTag is cleared either way.
        try {
            InputMethodManager imm = (InputMethodManager) client.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        } catch (Exception ignore) {
        }
        focusTag = null;
    }

    public final void openRepairOffer() { openOffer(buildActionEntry("rp")); }

    public boolean isVisible() {
        return shown;
    }

    /**
     * Buy action set by updateOfferView when the balance covers the price. It confirms the open
     * offer through submitSelected.
     */
    public final void onBackClick(View v) {
        submitSelected();
    }

    /**
     * What a kit's parts cost separately: fields [10] and [11] plus the catalog price of the kit's
     * case [8]. Example: 400 + 300 + a case price of 300 = 1000. Missing fields count as 0.
     */
    public final int calcItemPrice(JSONArray item) {
        return item.optInt(10, 0) + item.optInt(11, 0) + getCaseValue(item.optInt(8, 0));
    }

    /**
     * Action set by updateOfferView when gold is short. It switches the dialog to the top-up
     * panel.
     */
    public final void onPayClick(View v) {
        openPaymentInfo();
    }

    /**
     * Kit summary made of the vehicle name [4], the skin with its number [6] unless isAuto is set,
     * the case title, and the money [2] with thousands separators.
     */
    public final String formatItemTitle(JSONArray item, boolean isAuto) {
        return item.optString(4) + " · " + (isAuto ? "скин" : "скин №" + item.optInt(6)) + " · " + getCaseTitle(item.optInt(8)) + " · " + DonUiFactory.formatThousands(item.optLong(2)) + " $";
    }

    /**
     * Share saved against the separate worth, rounded. Example: a worth of 1000 and a kit price
     * [9] of 700 give round(300 × 100 / 1000) = 30. Returns 0 when the kit costs as much or more,
     * or the worth is 0, which also avoids dividing by zero.
     */
    public final int calcDiscountPercent(JSONArray item) {
        int price = calcItemPrice(item);
        int basePrice = item.optInt(9, 0);
        return price > basePrice && price > 0 ? Math.round((price - basePrice) * 100f / price) : 0;
    }

    /**
     * Stores a "pmenu:don" payload. With "c" = 1, only the catalog arrays present in the payload
     * are replaced, and keys left out keep their old rows. Any other payload replaces the whole
     * profile. The page is rebuilt if the screen is open and laid out.
     */
    public final void applyCatalog(JSONObject json) {
        // c=1 → каталог (kits/cars/cases), иначе → профиль.
        if (json.optInt("c", 0) == 1) {
            if (json.has("kits")) itemList = json.optJSONArray("kits");
            if (json.has("cars")) cars = json.optJSONArray("cars");
            if (json.has("cases")) cases = json.optJSONArray("cases");
            // optJSONArray returns null when the value is not an array. These lines keep every
            // list non-null, so the builders can call length() freely.
            if (itemList == null) itemList = new JSONArray();
            if (cars == null) cars = new JSONArray();
            if (cases == null) cases = new JSONArray();
        } else {
            profile = json;
        }
        if (shown && ui != null) {
            refreshScreen();
        }
    }

    /**
     * Small, letter-spaced caption above a form section, with its own top margin.
     */
    public final View createSubtitle(String text) {
        TextView line = ui.singleLineText(text, 13f, 0xFF8D8D98, ui.nunitoSans);
        line.setLetterSpacing(0.1f);
        LinearLayout.LayoutParams p = ui.linearParams(-2, -2);
        p.topMargin = ui.scaled(26f);
        line.setLayoutParams(p);
        return line;
    }

    /**
     * Entry point for menu events from the host. Unknown actions are ignored. Bad JSON and any
     * exception thrown while handling an action are caught and logged with the action name, so the
     * caller never sees them.
     */
    public void handleMenuAction(String action, String payloadJson) {
        try {
            switch (action) {
                case "pmenu:page":
                    // Only the page named "donate" opens this screen.
                    if ("donate".equals(new JSONObject(payloadJson).optString("p"))) show();
                    break;
                case "pmenu:close":
                    // A close requested by the host sends no "close" command back.
                    closeScreen(false);
                    break;
                case "pmenu:don":
                    applyCatalog(new JSONObject(payloadJson));
                    break;
                case "pmenu:text":
                    applyTextPart(new JSONObject(payloadJson));
                    break;
                case "pmenu:note":
                    // Notices for a closed screen are dropped. "k" = 1 marks success, which also
                    // clears the form values.
                    if (!shown) break;
                    JSONObject note = new JSONObject(payloadJson);
                    showMessage(note.optString("t", ""), note.optInt("k", 0) == 1);
                    break;
            }
        } catch (Exception error) {
            Log.e(TAG, action + ": " + error.getMessage());
        }
    }

    /**
     * Tab handler that switches between the shop and cases tabs and closes both dialog modes.
     * currentPage is kept, so going back to the shop tab shows the same category.
     */
    public final void switchSection(String section, View anchor) {
        currentTab = section;
        pendingItem = null;
        topUpShown = false;
        hideKeyboard();
        scrollView.scrollTo(0, 0);
        refreshScreen();
    }

    /**
     * Joins a text sent in "n" parts, with part index "p", under key "k" from 500 to 599. Parts
     * are stored until every slot is filled, then joined in index order into labels. Example: n =
     * 3 with parts arriving as 2, 0, 1 completes on the third message.
     */
    public final void applyTextPart(JSONObject json) {
        int key = json.optInt("k", 0);
        int total = Math.max(1, json.optInt("n", 1));
        int part = json.optInt("p", 0);
        // Keys and part indexes outside their ranges are ignored. An "n" below 1 counts as 1.
        if (key < 500 || key >= 600 || part < 0 || part >= total) return;

        String[] chunks = choices.get(key);
        // A part whose "n" differs from the stored buffer's length starts a fresh buffer, dropping
        // any parts collected before.
        if (chunks == null || chunks.length != total) {
            chunks = new String[total];
            choices.put(key, chunks);
        }
        chunks[part] = json.optString("t", "");
        StringBuilder full = new StringBuilder();
        for (String chunk : chunks) {
            // A missing part stops the join here, and the buffer stays in choices for the next
            // message.
            if (chunk == null) return;
            full.append(chunk);
        }
        choices.remove(key);
        labels.put(key, full.toString());
        // Only the VIP and city pages show these texts, so other pages are not rebuilt.
        if (shown && ui != null && ("vip".equals(currentPage) || "city".equals(currentPage)))
            refreshScreen();
    }

    public final void onTopUpClick(View v) {
        openPaymentInfo();
    }

    /**
     * Opens the screen with fresh state: main page, no dialog, no profile or texts, and default
     * form values. It then queues "dn". Calling it while already shown only queues "dn" again,
     * without any reset.
     */
    public final void show() {
        if (shown) {
            pushHistory("dn");
            return;
        }
        shown = true;
        currentTab = "shop";
        currentPage = "main";
        selectedIndex = -1;
        pendingItem = null;
        topUpShown = false;
        // Clearing the profile makes the page show a loading message and blocks offers until the
        // next profile payload.
        profile = null;
        labels.clear();
        choices.clear();
        resetForm();
        container.setVisibility(View.VISIBLE);
        // Screen id 4 is the same id closeScreen reports as hidden.
        client.setUiScreenVisibleSafe(4, true);
        // Layout is built after the container is attached. The shown check covers a close that
        // happens before this runs.
        container.post(new Runnable() {
            @Override public void run() {
                if (!shown) return;
                buildLayout();
                refreshScreen();
            }
        });
        // The same command a repeated show sends. It goes through the send queue like every other
        // command.
        pushHistory("dn");
    }

    /**
     * Taps on the dim area around the dialog close it.
     */
    public final void onBackdropClick(View v) {
        clearSelection();
    }

    /**
     * Shows an offer in the dialog. A null offer, as returned when a kit, car, case, skill or
     * language is not found, is ignored. Nothing opens before the profile arrives.
     */
    public final void openOffer(Offer offer) {
        if (offer == null || profile == null)
            return;
        hideKeyboard();
        pendingItem = offer;
        topUpShown = false;
        refreshPanel();
    }

    /**
     * Preset day button. It stores the days as text so the days field and getDaysValue agree,
     * updates the offer, and rebuilds the dialog to move the highlight.
     */
    public final void onDaysSelected(int days, Offer offer, View v) {
        formValues.put("days", String.valueOf(days));
        fillVipOffer(offer);
        refreshPanel();
    }

    /**
     * Opens the web store after closing the screen with a "close" command. Only nicknames of 3 to
     * 24 letters, digits or underscores are appended, URL-encoded, and any other nickname opens
     * the plain address.
     */
    public final void openStore(String nickname) {
        String url = STORE_URL;
        if (nickname != null && nickname.matches("[A-Za-z0-9_]{3,24}"))
            url += "?nick=" + Uri.encode(nickname);
        topUpShown = false;
        closeScreen(true);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            client.startActivity(intent);
        } catch (Throwable error) {
            // A missing handler for the link, or any other failure, is logged with the error's
            // class name only and not rethrown.
            Log.w(TAG, "store link: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Adds one tab to the header row. The active tab gets the gradient background and dark text.
     * The notification dot appears only on an inactive tab.
     */
    public final void addTab(String title, boolean active, boolean hasNotification, String tabId) {
        LinearLayout row = ui.createHorizontalRow();
        row.setGravity(Gravity.CENTER);
        row.setPadding(ui.scaled(24f), 0, ui.scaled(24f), 0);
        if (active)
            row.setBackground(ui.buttonGradient(23f));

        TextView text = ui.singleLineText(title, 19f, active ? 0xFF15151F : 0xFF8D8D98, ui.nunitoSansBold);
        row.addView(text);

        if (hasNotification && !active) {
            View dot = new View(client);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(0xFFFF9000);
            dot.setBackground(background);
            LinearLayout.LayoutParams dotParams = ui.linearParams(ui.scaled(8f), ui.scaled(8f));
            dotParams.leftMargin = ui.scaled(8f);
            row.addView(dot, dotParams);
        }

        row.setOnClickListener(v -> switchSection(tabId, v));
        headerLayout.addView(row, ui.linearParams(-2, -1));
    }

    /**
     * Done key of the days field. It hides the keyboard, then rebuilds the dialog for the typed
     * day count.
     */
    public final void onDaysChanged(Offer offer) {
        hideKeyboard();
        fillVipOffer(offer);
        refreshPanel();
    }

    /**
     * Switches the dialog to the top-up panel and drops any pending offer. It is ignored until the
     * profile is loaded, since the panel reads it.
     */
    public final void openPaymentInfo() {
        if (profile == null)
            return;
        hideKeyboard();
        pendingItem = null;
        topUpShown = true;
        refreshPanel();
    }

    /**
     * Requests a shop text id only once. A null placeholder under 500 + id makes later calls
     * return early, even before the answer arrives. Example: id 4 uses key 504 and queues "dntx
     * 4". show clears labels, so each opening asks again.
     */
    public final void requestShopText(int id) {
        if (labels.containsKey(500 + id))
            return;
        labels.put(500 + id, null);
        pushHistory("dntx " + id);
    }

    public final void onRefreshClick(View v) {
        submitSelected();
    }

    /**
     * Copies the profile's "p" list into a fixed 32-slot array. Missing entries, non-numeric
     * entries and slots past the list stay 0, and entries past slot 31 are ignored. Slot use here:
     * 0 daily VIP, 1 Platinum, 2 family, 3 rename, 4 reserve, 5 phone, 6 GunWarn, 7 ban, 8 mute
     * per minute, 9 slot, 10 level, 11 language, 13 repair.
     */
    public final int[] parseLevelPrices() {
        JSONArray prices = profile.optJSONArray("p");
        int[] result = new int[32];
        if (prices != null)
            for (int i = 0; i < prices.length() && i < result.length; i++)
                result[i] = prices.optInt(i, 0);
        return result;
    }

    /**
     * Line under a buy button. Example: a balance of 300 and a price of 500 give -200, so it shows
     * the 200 shortfall with an underlined link. The whole label, not just the link, opens the
     * top-up panel.
     */
    public final View createBalanceLabel(int price) {
        long balance = profile.optLong("g", 0) - price;
        TextView label;

        if (balance >= 0) {
            label = ui.text("После покупки на счёте останется " + DonUiFactory.formatGrams(balance), 14f, 0xFF8D8D98, ui.nunitoSansBold);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder("Не хватает " + DonUiFactory.formatGrams(-balance) + " - ");
            int start = builder.length();
            builder.append("пополнить счёт");
            builder.setSpan(new UnderlineSpan(), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label = ui.text(builder, 14f, 0xFFFF9000, ui.nunitoSansBold);
            label.setOnClickListener(v -> onTopUpClick(v));
        }

        label.setGravity(Gravity.CENTER);
        return label;
    }

    public final void onAccountClick(View v) {
        openPaymentInfo();
    }

    /**
     * Grid of donation cars, four per fixed-height row. Each card opens the offer for its model id
     * [0]. Row fields used: [1] name, [2] subtitle, [3] price.
     */
    public final View buildVehicleList() {
        if (cars.length() == 0) return createEmptyMessage("\u041c\u0430\u0448\u0438\u043d \u043f\u043e\u043a\u0430 \u043d\u0435\u0442");
        ViewGroup wrapper = ui.createVerticalColumn(); ViewGroup currentRow = null;
        for (int i = 0; i < cars.length(); i++) {
            // A new row starts at every fourth car, and rows after the first get a top margin.
            if (i % 4 == 0) { currentRow = ui.createHorizontalRow(); LinearLayout.LayoutParams rowParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.scaled(236f)); if (i > 0) rowParams.topMargin = ui.scaled(14f); wrapper.addView(currentRow, rowParams); }
            JSONArray carArray = cars.optJSONArray(i); int modelId = carArray.optInt(0); FrameLayout card = createRoundedFrame(18f);
            ImageView carImage = ui.createScaledImage("veh_" + modelId + ".webp", ImageView.ScaleType.FIT_CENTER); FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.scaled(140f), Gravity.TOP); imageParams.topMargin = ui.scaled(16f); imageParams.leftMargin = imageParams.rightMargin = ui.scaled(12f); card.addView(carImage, imageParams);
            LinearLayout info = ui.createVerticalColumn(); info.addView(ui.singleLineText(carArray.optString(1), 17f, 0xFFECECEC, ui.nunitoSansBold)); LinearLayout.LayoutParams bodyParams = ui.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bodyParams.topMargin = ui.scaled(6f); info.addView(ui.singleLineText(carArray.optString(2), 14f, 0xFF8D8D98, ui.nunitoSans), bodyParams); LinearLayout.LayoutParams priceParams = ui.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); priceParams.topMargin = ui.scaled(8f); info.addView(makeTextView(carArray.optInt(3), 18f), priceParams);
            FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM); infoParams.leftMargin = infoParams.rightMargin = ui.scaled(16f); infoParams.bottomMargin = ui.scaled(14f); card.addView(info, infoParams);
            card.setOnClickListener(v -> onBuildOfferClick(modelId, v)); LinearLayout.LayoutParams cardParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i % 4 > 0) cardParams.leftMargin = ui.scaled(14f); currentRow.addView(card, cardParams);
        }
        // pad the last row with empty cells so the cards keep equal width
        int missing = cars.length() % 4; if (missing > 0) for (int j = missing; j < 4; j++) { LinearLayout.LayoutParams spacerParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); spacerParams.leftMargin = ui.scaled(14f); currentRow.addView(new View(client), spacerParams); }
        return wrapper;
    }

    /**
     * Largest kit discount, shown as a badge on the kits row of the sidebar. It is 0 when there
     * are no kits, which hides the badge.
     */
    public final int maxKitDiscount() { int maximum = 0; for (int i = 0; i < itemList.length(); i++) { JSONArray item = itemList.optJSONArray(i); if (item != null) maximum = Math.max(maximum, calcDiscountPercent(item)); } return maximum; }

    public final void onRefreshClick2(View view) { clearSelection(); }

    /**
     * Cases tab. Only catalog cases whose [6] is 0 are listed. The first three get tall cards in
     * one row, the fourth and fifth get wide cards in a second row, and later entries are not
     * drawn. Each card lists up to five lines of case text [5] and has buy and, for owned cases,
     * open buttons.
     */
    public final View buildCaseList() {
        List<JSONArray> usableCases = new ArrayList<>(); for (int i = 0; i < cases.length(); i++) { JSONArray caseEntry = cases.optJSONArray(i); if (caseEntry != null && caseEntry.optInt(6, 0) == 0) usableCases.add(caseEntry); }
        if (usableCases.isEmpty()) return createEmptyMessage("\u041a\u0435\u0439\u0441\u043e\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442");
        ViewGroup listContainer = ui.createVerticalColumn(); ViewGroup firstRow = ui.createHorizontalRow();
        for (int i = 0; i < Math.min(3, usableCases.size()); i++) {
            // Cases with no entry in CASE_COLORS fall back to a faint orange glow.
            JSONArray caseEntry = usableCases.get(i); int caseId = caseEntry.optInt(0); FrameLayout card = createRoundedFrame(20f); card.addView(ui.createGradientView(CASE_COLORS.containsKey(caseId) ? CASE_COLORS.get(caseId) : 0x33FF9000, 0.5f, 0.25f, 0.7f), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView caseImage = ui.createScaledImage("obj_" + CASE_OBJECTS.get(caseId) + ".webp", ImageView.ScaleType.FIT_CENTER); FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ui.scaled(240f), ui.scaled(180f), Gravity.TOP | Gravity.CENTER_HORIZONTAL); imageParams.topMargin = ui.scaled(20f); card.addView(caseImage, imageParams);
            LinearLayout caseInfo = ui.createVerticalColumn(); TextView title = ui.singleLineText(caseEntry.optString(1), 23f, 0xFFECECEC, ui.nunitoSansBold); title.setGravity(Gravity.CENTER); caseInfo.addView(title, ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); addBulletLines(caseInfo, caseEntry.optString(5));
            FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP); infoParams.leftMargin = infoParams.rightMargin = ui.scaled(26f); infoParams.topMargin = ui.scaled(216f); card.addView(caseInfo, infoParams);
            card.addView(caseButtons(caseEntry, true), createBottomParams());
            LinearLayout.LayoutParams params = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i > 0) params.leftMargin = ui.scaled(14f); firstRow.addView(card, params);
        }
        // The first row has a fixed height, and its cards split the width evenly through their
        // weights.
        listContainer.addView(firstRow, ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.scaled(506f)));
        // Second-row cards put the image at the left, the text in the middle and the button column
        // at the bottom right. Margins of 190 and 170 keep the text clear of the image (18 + 150)
        // and the buttons (150 + 20).
        if (usableCases.size() > 3) { ViewGroup secondRow = ui.createHorizontalRow(); for (int i = 3; i < usableCases.size() && i < 5; i++) { JSONArray caseEntry = usableCases.get(i); int caseId = caseEntry.optInt(0); FrameLayout card = createRoundedFrame(20f); card.addView(ui.createGradientView(CASE_COLORS.containsKey(caseId) ? CASE_COLORS.get(caseId) : 0x33FF9000, 0.12f, 0.5f, 0.35f), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); ImageView itemImage = ui.createScaledImage("obj_" + CASE_OBJECTS.get(caseId) + ".webp", ImageView.ScaleType.FIT_CENTER); card.addView(itemImage, buildMarginParams(ui.scaled(150f), ui.scaled(120f), 18f, 24f));
                LinearLayout info = ui.createVerticalColumn(); info.addView(ui.singleLineText(caseEntry.optString(1), 21f, 0xFFECECEC, ui.nunitoSansBold)); addBulletLines(info, caseEntry.optString(5)); FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP); infoParams.leftMargin = ui.scaled(190f); infoParams.rightMargin = ui.scaled(170f); infoParams.topMargin = ui.scaled(22f); card.addView(info, infoParams);
                card.addView(caseButtons(caseEntry, false), cornerParams(ui.scaled(150f), ViewGroup.LayoutParams.WRAP_CONTENT, 20f, 20f));
                LinearLayout.LayoutParams params = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i > 3) params.leftMargin = ui.scaled(14f); secondRow.addView(card, params); }
            LinearLayout.LayoutParams params = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.scaled(172f)); params.topMargin = ui.scaled(14f); listContainer.addView(secondRow, params); }
        return listContainer;
    }

    /**
     * Price on the left, a spacer, and a 130 unit button on the right. Used at the bottom of case
     * and kit cards.
     */
    public final View buildActionButton(int amount, String buttonText, View.OnClickListener listener) {
        LinearLayout row = ui.createHorizontalRow(); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(makeTextView(amount, 22f)); row.addView(ui.createSpacer()); TextView button = ui.primaryButton(buttonText, 50f, 18f, listener); row.addView(button, ui.linearParams(ui.scaled(130f), ui.scaled(50f))); return row;
    }

    public final void onBonusClick(View view) { openPaymentInfo(); }

    public final View buildCatalog() {
        // Each CITY_GOODS entry is title (String), icon name (String) and an Integer id. The text
        // for each id is requested before its card is built.
        ViewGroup row = ui.createHorizontalRow(); for (int i = 0; i < CITY_GOODS.length; i++) { requestShopText((Integer) CITY_GOODS[i][2]); FrameLayout card = createRoundedFrame(20f); ImageView icon = ui.iconImageView((String) CITY_GOODS[i][1], 0x14FF9000, 220f); FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ui.scaled(220f), ui.scaled(220f), Gravity.BOTTOM | Gravity.END); iconParams.rightMargin = -ui.scaled(20f); iconParams.bottomMargin = -ui.scaled(20f); card.addView(icon, iconParams);
            // The description reads labels at id + 500. Until that text arrives, buildDescription
            // shows a loading line, and applyTextPart rebuilds the city page when it does.
            LinearLayout content = ui.createVerticalColumn(); content.setPadding(ui.scaled(24f), ui.scaled(24f), ui.scaled(24f), ui.scaled(24f)); FrameLayout avatar = ui.createIconBadge((String) CITY_GOODS[i][1], false, 46f); content.addView(avatar, ui.linearParams(ui.scaled(46f), ui.scaled(46f))); LinearLayout.LayoutParams titleParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); titleParams.topMargin = ui.scaled(22f); content.addView(ui.singleLineText((String) CITY_GOODS[i][0], 24f, 0xFFECECEC, ui.nunitoSansBold), titleParams); buildDescription(content, labels.get(((Integer) CITY_GOODS[i][2]) + 500)); card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i > 0) params.leftMargin = ui.scaled(12f); row.addView(card, params); }
        // 744 is the fixed page height used by the other full pages as well.
        return wrapViewWithHeight(row, 744f);
    }

    /**
     * Full-width, bottom-aligned params with a 20 unit margin at the sides and bottom, used for
     * card action rows.
     */
    public final FrameLayout.LayoutParams createBottomParams() { FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM); int padding = ui.scaled(20f); params.bottomMargin = padding; params.rightMargin = padding; params.leftMargin = padding; return params; }

    public final void onGoldClick(View view) { openPaymentInfo(); }

    /**
     * Family page with a creation card on the left and six perk cards on the right. The creation
     * card shows either a notice or a number picker with a name form. Its button and the field's
     * done key both check the name through validateAndSubmit("fam").
     */
    public final View buildFamilyPage() {
        // "fm"[0] positive marks an existing family, and "fn" lists the family numbers still free.
        int[] prices = parseLevelPrices(); JSONArray familyMembers = profile.optJSONArray("fm"); JSONArray availableSlots = profile.optJSONArray("fn"); ViewGroup row = ui.createHorizontalRow();
        FrameLayout card = createRoundedFrame(20f); card.addView(ui.createGradientView(0x33FF9000, 0.8f, 1f, 0.8f), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = ui.createVerticalColumn(); content.setPadding(ui.scaled(34f), ui.scaled(34f), ui.scaled(34f), ui.scaled(30f)); TextView title = ui.text("\u0421\u043e\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u043c\u0435\u0441\u0442\u0435\n\u0432\u0441\u0435\u0445 \u0441\u0432\u043e\u0438\u0445 \u0434\u0440\u0443\u0437\u0435\u0439", 30f, 0xFFECECEC, ui.nunitoSansBold); title.setLineSpacing(0, 1.15f); content.addView(title); TextView description = ui.text("\u0421\u0432\u043e\u044f \u0441\u0435\u043c\u044c\u044f - \u044d\u0442\u043e \u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0447\u0430\u0442, \u043c\u0435\u0441\u0442\u043e \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u044f, \u0431\u0430\u043d\u043a\u043e\u0432\u0441\u043a\u0438\u0439 \u0441\u0447\u0451\u0442, \u0440\u0430\u043d\u0433\u0438 \u0438 \u0437\u0432\u0430\u043d\u0438\u044f, \u0441\u043f\u0438\u0441\u043e\u043a \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432 \u0438 \u043c\u043d\u043e\u0433\u043e\u0435 \u0434\u0440\u0443\u0433\u043e\u0435.", 15f, 0xFF8D8D98, ui.nunitoSans); description.setLineSpacing(0, 1.4f); LinearLayout.LayoutParams descriptionParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); descriptionParams.topMargin = ui.scaled(16f); content.addView(description, descriptionParams);
        // There are three outcomes. A positive first value in "fm" means the player already has a
        // family. An absent or empty "fn" means no free numbers. Otherwise the slot picker and
        // name form are shown, and familyNumber is first moved to a listed slot if needed.
        if (familyMembers != null && familyMembers.optInt(0) > 0) { LinearLayout.LayoutParams infoParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); infoParams.topMargin = ui.scaled(30f); content.addView(ui.text("\u0423 \u0432\u0430\u0441 \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u0441\u0435\u043c\u044c\u044f. \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 - /fmenu", 18f, 0xFF6FDC6F, ui.nunitoSans), infoParams); }
        else if (availableSlots == null || availableSlots.length() == 0) { LinearLayout.LayoutParams infoParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); infoParams.topMargin = ui.scaled(30f); content.addView(ui.text("\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0445 \u043d\u043e\u043c\u0435\u0440\u043e\u0432 \u043d\u0435\u0442: \u0441\u0435\u043c\u0435\u0439 \u0443\u0436\u0435 500.", 18f, 0xFF8D8D98, ui.nunitoSans), infoParams); }
        else { boolean slotAvailable = false; for (int i = 0; i < availableSlots.length(); i++) if (availableSlots.optInt(i) == familyNumber) slotAvailable = true; if (!slotAvailable) familyNumber = availableSlots.optInt(0); content.addView(createSubtitle("\u041d\u041e\u041c\u0415\u0420 \u0421\u0415\u041c\u042c\u0418")); ViewGroup slotRow = null; for (int i = 0; i < availableSlots.length(); i++) { if (i % 8 == 0) { slotRow = ui.createHorizontalRow(); LinearLayout.LayoutParams slotParams = ui.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.scaled(52f)); slotParams.topMargin = ui.scaled(i == 0 ? 12f : 10f); content.addView(slotRow, slotParams); }
                // Eight numbers per row, and the picked number gets a filled, thicker ring.
                // Example: "fn" = [3, 7, 12] with familyNumber 0 moves the pick to 3 before
                // drawing. Tapping a number stores it and rebuilds the page.
                int slotNumber = availableSlots.optInt(i); TextView slotView = ui.singleLineText(String.valueOf(slotNumber), 17f, 0xFFECECEC, ui.nunitoSansBold); slotView.setGravity(Gravity.CENTER); GradientDrawable slotBackground = new GradientDrawable(); slotBackground.setShape(GradientDrawable.OVAL); slotBackground.setColor(slotNumber == familyNumber ? 0x24FF9000 : Color.TRANSPARENT); slotBackground.setStroke(slotNumber == familyNumber ? Math.max(2, ui.scaled(2f)) : Math.max(1, ui.scaled(1f)), slotNumber == familyNumber ? 0xFFFF9000 : 0x24FFFFFF); slotView.setBackground(slotBackground); slotView.setOnClickListener(v -> onFamilyNumberClick(slotNumber, v)); LinearLayout.LayoutParams slotParams = ui.linearParams(ui.scaled(52f), ui.scaled(52f)); if (i % 8 > 0) slotParams.leftMargin = ui.scaled(10f); slotRow.addView(slotView, slotParams); }
            // The price shown is prices[2], the same slot the family offer charges.
            content.addView(createSubtitle("\u041d\u0410\u0417\u0412\u0410\u041d\u0418\u0415")); LinearLayout.LayoutParams fieldParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.scaled(50f)); fieldParams.topMargin = ui.scaled(12f); content.addView(createInputField("fam", "\u043e\u0442 3 \u0434\u043e 30 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", 30, false, this::submitFamily), fieldParams); content.addView(ui.createSpacer()); LinearLayout actionRow = ui.createHorizontalRow(); actionRow.setGravity(Gravity.CENTER_VERTICAL); actionRow.addView(makeTextView(prices[2], 36f)); LinearLayout.LayoutParams buttonParams = ui.weightParams(1f, ui.scaled(56f)); buttonParams.leftMargin = ui.scaled(20f); actionRow.addView(ui.primaryButton("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0441\u0435\u043c\u044c\u044e", 56f, 19f, v -> onFamilyClick(v)), buttonParams); content.addView(actionRow, ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
        card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(card, ui.weightParams(1.1f, ViewGroup.LayoutParams.MATCH_PARENT));
        // Benefits are drawn as a 3x2 grid, so FAMILY_PERKS needs at least six entries. Each entry
        // must hold icon, title and subtitle at indices 0 to 2.
        LinearLayout benefitsColumn = ui.createVerticalColumn(); for (int i = 0; i < 3; i++) { ViewGroup benefitsRow = ui.createHorizontalRow(); for (int j = 0; j < 2; j++) { int index = i * 2 + j; String[] benefit = FAMILY_PERKS[index]; LinearLayout benefitCard = ui.createVerticalColumn(); benefitCard.setBackground(ui.outlineDrawable(20f)); benefitCard.setPadding(ui.scaled(22f), ui.scaled(22f), ui.scaled(22f), ui.scaled(22f)); FrameLayout icon = ui.createIconBadge(benefit[0], false, 46f); benefitCard.addView(icon, ui.linearParams(ui.scaled(46f), ui.scaled(46f))); LinearLayout.LayoutParams itemParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); itemParams.topMargin = ui.scaled(18f); TextView benefitTitle = ui.text(benefit[1], 19f, 0xFFECECEC, ui.nunitoSansBold); benefitTitle.setMaxLines(2); benefitCard.addView(benefitTitle, itemParams); LinearLayout.LayoutParams subtitleParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); subtitleParams.topMargin = ui.scaled(6f); benefitCard.addView(ui.text(benefit[2], 14f, 0xFF8D8D98, ui.nunitoSans), subtitleParams); LinearLayout.LayoutParams rowParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (j > 0) rowParams.leftMargin = ui.scaled(12f); benefitsRow.addView(benefitCard, rowParams); }
            // Rows share the column height equally, using weight 1 on a zero height.
            LinearLayout.LayoutParams rowParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 0); rowParams.weight = 1f; if (i > 0) rowParams.topMargin = ui.scaled(12f); benefitsColumn.addView(benefitsRow, rowParams); }
        LinearLayout.LayoutParams columnParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); columnParams.leftMargin = ui.scaled(14f); row.addView(benefitsColumn, columnParams); return wrapViewWithHeight(row, 744f);
    }

    /**
     * Builds the whole overlay from scratch: a new factory scaled to the overlay height, the
     * layered background, then the header, sidebar, content column, notice bar and dialog backdrop
     * in that order. Views added later draw over earlier ones. show posts it, so the container has
     * been attached and measured.
     */
    public final void buildLayout() {
        this.container.removeAllViews();
        if (this.ui != null) {
            this.ui.clearBitmapCache();
        }
        // Before the first layout pass the container height is 0, so the display height is used
        // instead.
        int screenHeight = this.container.getHeight() > 0 ? this.container.getHeight() : this.client.getResources().getDisplayMetrics().heightPixels;
        this.ui = new DonUiFactory(this.client, screenHeight);
        GradientDrawable background = new GradientDrawable();
        background.setColor(-15856109);
        GradientDrawable radial = new GradientDrawable();
        radial.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Two radial glows, at the top right and the bottom left, are stacked over the base
        // colour.
        radial.setColors(new int[]{452956160, 16748544});
        radial.setGradientCenter(0.85f, 0f);
        radial.setGradientRadius(0.9f * screenHeight);
        GradientDrawable gradientDrawableBottom = new GradientDrawable();
        gradientDrawableBottom.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradientDrawableBottom.setColors(new int[]{268397056, 16738816});
        gradientDrawableBottom.setGradientCenter(0.0f, 1.0f);
        gradientDrawableBottom.setGradientRadius(0.8f * screenHeight);
        this.container.setBackground(new LayerDrawable(new GradientDrawable[]{background, radial, gradientDrawableBottom}));
        this.container.addView(buildHeader(), new FrameLayout.LayoutParams(-1, this.ui.scaled(76.0f), 48));
        this.sidebar = this.ui.createVerticalColumn();
        // 8388659 is Gravity.START | TOP. The sidebar sits below the 76 unit header, with its own
        // margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.ui.scaled(228.0f), -1, 8388659);
        layoutParams.leftMargin = this.ui.scaled(16.0f);
        layoutParams.topMargin = this.ui.scaled(88.0f);
        layoutParams.bottomMargin = this.ui.scaled(16.0f);
        this.container.addView(this.sidebar, layoutParams);
        this.contentFrame = new FrameLayout(this.client);
        LinearLayout column2 = this.ui.createVerticalColumn();
        LinearLayout titleRow = this.ui.createHorizontalRow();
        titleRow.setGravity(80);
        this.nameView = this.ui.singleLineText("", 22.0f, -1250068, this.ui.nunitoSans);
        this.durationView = this.ui.singleLineText("", 15, -7500392, this.ui.nunitoSansBold);
        titleRow.addView(this.nameView);
        LinearLayout.LayoutParams durParams = ui.linearParams(-2, -2);
        durParams.leftMargin = ui.scaled(14);
        titleRow.addView(this.durationView, durParams);
        LinearLayout.LayoutParams headerParams = ui.linearParams(-1, -2);
        headerParams.leftMargin = ui.scaled(4);
        headerParams.topMargin = ui.scaled(4);
        headerParams.bottomMargin = ui.scaled(14);
        column2.addView(titleRow, headerParams);
        this.scrollView = new ScrollView(this.client);
        this.scrollView.setVerticalScrollBarEnabled(false);
        // 2 is OVER_SCROLL_NEVER.
        this.scrollView.setOverScrollMode(2);
        this.bodyLayout = this.ui.createVerticalColumn();
        this.scrollView.addView(this.bodyLayout, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll view take whatever height the title row
        // leaves.
        column2.addView(this.scrollView, this.ui.linearParams(-1, 0));
        ((LinearLayout.LayoutParams) this.scrollView.getLayoutParams()).weight = 1.0f;
        this.contentFrame.addView(column2, new FrameLayout.LayoutParams(-1, -1));
        this.container.addView(this.contentFrame, new FrameLayout.LayoutParams(-1, -1));
        this.balanceBar = this.ui.createHorizontalRow();
        this.balanceBar.setGravity(16);
        this.balanceBar.setPadding(this.ui.scaled(18), this.ui.scaled(12), this.ui.scaled(22), this.ui.scaled(12));
        this.checkIcon = this.ui.iconImageView("check", -28672, 22);
        this.balanceText = this.ui.text("", 17, -1250068, this.ui.nunitoSansBold);
        this.balanceBar.addView(this.checkIcon);
        LinearLayout.LayoutParams balanceTextParams = this.ui.linearParams(-2, -2);
        balanceTextParams.leftMargin = this.ui.scaled(10);
        this.balanceBar.addView(this.balanceText, balanceTextParams);
        this.balanceBar.setVisibility(8);
        // 81 is BOTTOM | CENTER_HORIZONTAL, and the notice bar is hidden until showMessage.
        FrameLayout.LayoutParams balanceParams = new FrameLayout.LayoutParams(-2, -2, 81);
        balanceParams.bottomMargin = this.ui.scaled(28);
        this.container.addView(this.balanceBar, balanceParams);
        this.bottomPanel = new FrameLayout(this.client);
        this.bottomPanel.setBackgroundColor(-1291845632);
        // The clickable, full-size backdrop takes every tap outside the dialog while it is
        // visible, and its listener closes the dialog.
        this.bottomPanel.setClickable(true);
        this.bottomPanel.setVisibility(8);
        this.bottomPanel.setOnClickListener(view_ -> DonateScreen.this.onBackdropClick(view_));
        this.container.addView(this.bottomPanel, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Header close button. It closes the screen and queues a "close" command for the host.
     */
    public final void onCloseClick(View view_) {
        closeScreen(true);
    }

    /**
     * Fills the purchase dialog: image or icon, title, description, a day picker for days-based
     * offers, a box with cost, balance and remainder, and a buy or top-up button beside cancel. It
     * stores the views that updateOfferView rewrites later.
     */
    public final void addOfferCard(LinearLayout linearLayout, Offer offer) {
        FrameLayout imageContainer = new FrameLayout(this.client);
        imageContainer.addView(this.ui.createGradientView(1207930880, 0.5f, 0.5f, 0.55f), new FrameLayout.LayoutParams(-1, -1));
        ImageView icon;
        // An image fills a taller 190 unit area and an icon sits centred in a 130 unit one. With
        // neither, only the gradient remains.
        if (offer.image != null) {
            icon = this.ui.createScaledImage(offer.image, ImageView.ScaleType.FIT_CENTER);
            imageContainer.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        } else if (offer.icon != null) {
            icon = this.ui.iconImageView(offer.icon, -28672, 90);
            imageContainer.addView(icon, new FrameLayout.LayoutParams(this.ui.scaled(90), this.ui.scaled(90), 17));
        }
        LinearLayout.LayoutParams imgParams = this.ui.linearParams(-1, this.ui.scaled(offer.image != null ? 190 : 130));
        linearLayout.addView(imageContainer, imgParams);
        this.offerNameView = this.ui.text(offer.title, 24, -1250068, this.ui.nunitoSans);
        this.offerNameView.setGravity(17);
        LinearLayout.LayoutParams nameParams = this.ui.linearParams(-1, -2);
        nameParams.topMargin = this.ui.scaled(10);
        linearLayout.addView(this.offerNameView, nameParams);
        if (offer.description != null && !offer.description.isEmpty()) {
            TextView descView = this.ui.text(offer.description, 15, -7500392, this.ui.nunitoSansBold);
            descView.setGravity(17);
            descView.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams descParams = this.ui.linearParams(-1, -2);
            descParams.topMargin = this.ui.scaled(8);
            linearLayout.addView(descView, descParams);
        }
        if (offer.hasDays) {
            LinearLayout daysRow = this.ui.createHorizontalRow();
            daysRow.setGravity(17);
            int selectedDays = getDaysValue();
            for (int dayOption : VIP_DAYS) {
                // The preset equal to the typed days is drawn as selected. Example: a typed 7
                // highlights the 7-day button, while 10 highlights none.
                TextView dayButton = this.ui.singleLineText(dayOption + " дн.", 16, dayOption == selectedDays ? -15395553 : -1250068, this.ui.nunitoSansBold);
                dayButton.setGravity(17);
                dayButton.setBackground(dayOption == selectedDays ? this.ui.buttonGradient(12) : this.ui.solidDrawable(184549375, 620756991, 1, 12));
                dayButton.setOnClickListener(view_ -> DonateScreen.this.onDaysSelected(dayOption, offer, view_));
                LinearLayout.LayoutParams dayParams = this.ui.linearParams(this.ui.scaled(86), this.ui.scaled(46));
                dayParams.rightMargin = this.ui.scaled(8);
                daysRow.addView(dayButton, dayParams);
            }
            // Three-digit numeric field. Typing updates the dialog live, and the done key rebuilds
            // it.
            EditText daysInput = createInputField("days", "дней", 3, true, () -> DonateScreen.this.onDaysChanged(offer));
            daysRow.addView(daysInput, this.ui.linearParams(this.ui.scaled(90), this.ui.scaled(46)));
            LinearLayout.LayoutParams daysParams = this.ui.linearParams(-1, -2);
            daysParams.topMargin = this.ui.scaled(18);
            linearLayout.addView(daysRow, daysParams);
        }
        long balance = this.profile.optLong("g", 0L);
        // Same sign test as updateOfferView. A non-negative difference shows the remainder and a
        // buy button, and a negative one shows the shortfall and a top-up button.
        long diff = balance - offer.price;
        LinearLayout priceBox = this.ui.createVerticalColumn();
        priceBox.setBackground(this.ui.solidDrawable(184549375, 14));
        priceBox.setPadding(this.ui.scaled(18), this.ui.scaled(10), this.ui.scaled(18), this.ui.scaled(10));
        this.costView = this.addInfoValue(priceBox, "Стоимость", DonUiFactory.formatGrams(offer.price), -28672);
        this.addInfoValue(priceBox, "На счёте", DonUiFactory.formatGrams(balance), -1250068);
        ViewGroup balanceLabelView = this.addInfoRow(priceBox, diff >= 0 ? "Останется" : "Не хватает", DonUiFactory.formatGrams(Math.abs(diff)), diff >= 0 ? -1250068 : -38310);
        // This relies on addInfoRow returning a group whose first two children are TextViews, in
        // this order.
        this.balanceValueView = (TextView) balanceLabelView.getChildAt(0);
        this.remainderView = (TextView) balanceLabelView.getChildAt(1);
        LinearLayout.LayoutParams priceParams = this.ui.linearParams(-1, -2);
        priceParams.topMargin = this.ui.scaled(18);
        linearLayout.addView(priceBox, priceParams);
        LinearLayout buttonRow = this.ui.createHorizontalRow();
        if (diff >= 0) {
            this.actionButton = this.ui.primaryButton("Купить", 54, 19, view_ -> DonateScreen.this.onRefreshClick(view_));
        } else {
            this.actionButton = this.ui.primaryButton("Пополнить счёт", 54, 19, view_ -> DonateScreen.this.onAccountClick(view_));
        }
        // A zero day count disables buying until a day count is entered.
        if (offer.hasDays && this.getDaysValue() == 0) {
            this.actionButton.setEnabled(false);
            this.actionButton.setAlpha(0.5f);
        }
        buttonRow.addView(this.actionButton, this.ui.weightParams(1.0f, this.ui.scaled(54)));
        LinearLayout.LayoutParams cancelParams = this.ui.weightParams(1.0f, this.ui.scaled(54));
        cancelParams.leftMargin = this.ui.scaled(12);
        buttonRow.addView(this.ui.createSecondaryButton("Отмена", 54, 19, view_ -> DonateScreen.this.onDismissClick(view_)), cancelParams);
        LinearLayout.LayoutParams rowParams = this.ui.linearParams(-1, -2);
        rowParams.topMargin = this.ui.scaled(20);
        linearLayout.addView(buttonRow, rowParams);
    }

    public final void onDismissClick(View view_) {
        this.clearSelection();
    }

    /**
     * Kits page: a row of small kit cards, then a detail panel for the selected kit with its four
     * parts and a price panel. Tapping a card only selects it and rebuilds the page. Buying goes
     * through the panel's button.
     */
    public final View buildKitsView() {
        if (this.itemList.length() == 0) {
            return this.createEmptyMessage("Наборов пока нет");
        }
        // Example: with 3 kits and selectedIndex -1, the start state, kit 2, the last one, is
        // shown.
        int selectedKit = this.selectedIndex >= 0 && this.selectedIndex < this.itemList.length() ? this.selectedIndex : this.itemList.length() - 1;
        LinearLayout contentColumn = this.ui.createVerticalColumn();
        LinearLayout cardsRow = this.ui.createHorizontalRow();
        for (int i = 0; i < this.itemList.length(); i++) {
            final int kitIndex = i;
            JSONArray kit = this.itemList.optJSONArray(kitIndex);
            FrameLayout kitCard = new FrameLayout(this.client);
            kitCard.setBackground(kitIndex == selectedKit ? this.ui.bannerDrawable(18) : this.ui.outlineDrawable(18));
            kitCard.setClipToOutline(true);
            ImageView kitImage = this.ui.createScaledImage("veh_" + kit.optInt(3) + ".webp", ImageView.ScaleType.FIT_CENTER);
            // 8388693 is END | BOTTOM. The negative right margin lets the image run past the card
            // edge, where the outline clipping cuts it.
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(this.ui.scaled(150), this.ui.scaled(94), 8388693);
            imgParams.rightMargin = -this.ui.scaled(6);
            imgParams.bottomMargin = this.ui.scaled(4);
            kitCard.addView(kitImage, imgParams);
            // Two-digit card number: kit 0 shows "01" and kit 11 shows "12".
            kitCard.addView(this.ui.singleLineText(String.format("%02d", kitIndex + 1), 14, -28672, this.ui.nunitoSans), this.buildMarginParams(-2, -2, 16.0f, 14.0f));
            TextView kitTitle = this.ui.text(kit.optString(1), 15, -1250068, this.ui.nunitoSans);
            kitTitle.setMaxLines(2);
            kitTitle.setLineSpacing(0f, 1.15f);
            kitCard.addView(kitTitle, this.buildMarginParams(this.ui.scaled(170), -2, 16.0f, 38.0f));
            FrameLayout.LayoutParams priceParams = new FrameLayout.LayoutParams(-2, -2, 8388691);
            priceParams.leftMargin = this.ui.scaled(16);
            priceParams.bottomMargin = this.ui.scaled(14);
            kitCard.addView(this.makeTextView(kit.optInt(9), 18), priceParams);
            int discount = this.calcDiscountPercent(kit);
            if (discount > 0) {
                FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
                badgeParams.topMargin = this.ui.scaled(12);
                kitCard.addView(this.ui.createDiscountBadge(discount, 14), badgeParams);
            }
            kitCard.setOnClickListener(view_ -> DonateScreen.this.onOptionClick(kitIndex, view_));
            LinearLayout.LayoutParams cardParams = this.ui.weightParams(1.0f, this.ui.scaled(150));
            if (kitIndex > 0) {
                cardParams.leftMargin = this.ui.scaled(12);
            }
            cardsRow.addView(kitCard, cardParams);
        }
        contentColumn.addView(cardsRow, this.ui.linearParams(-1, this.ui.scaled(150)));
        JSONArray selectedKitData = this.itemList.optJSONArray(selectedKit);
        LinearLayout detailRow = this.ui.createHorizontalRow();
        LinearLayout kitHeroPanel = this.ui.createVerticalColumn();
        kitHeroPanel.setBackground(this.ui.outlineDrawable(20));
        kitHeroPanel.setPadding(this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(24));
        kitHeroPanel.addView(this.ui.createTagView("НАБОР " + (selectedKit + 1) + " ИЗ " + this.itemList.length()), this.ui.linearParams(-2, -2));
        LinearLayout.LayoutParams heroTitleParams = this.ui.linearParams(-1, -2);
        heroTitleParams.topMargin = this.ui.scaled(16);
        kitHeroPanel.addView(this.ui.singleLineText(selectedKitData.optString(1), 26, -1250068, this.ui.nunitoSans), heroTitleParams);
        ViewGroup topInfoCards = this.ui.createHorizontalRow();
        ViewGroup bottomInfoCards = this.ui.createHorizontalRow();
        // Parts of the kit: [2] money, [3], [4] and [5] the vehicle model, name and value, [6] and
        // [7] the skin id and value, and [8] the case id.
        View moneyCard = this.buildCard("obj_1212.webp", DonUiFactory.formatThousands(selectedKitData.optLong(2)) + " $", "деньги на руки", false);
        topInfoCards.addView(moneyCard, this.ui.weightParams(1.0f, this.ui.scaled(140)));
        topInfoCards.addView(this.ui.createSizedView(12, 1));
        View vehicleCard = this.buildCard("veh_" + selectedKitData.optInt(3) + ".webp", selectedKitData.optString(4), "в салоне " + DonUiFactory.formatThousands(selectedKitData.optLong(5)) + " $", false);
        topInfoCards.addView(vehicleCard, this.ui.weightParams(1.0f, this.ui.scaled(140)));
        View skinCard = this.buildCard("skin_" + selectedKitData.optInt(6) + ".webp", "Скин №" + selectedKitData.optInt(6), "в магазине " + DonUiFactory.formatThousands(selectedKitData.optLong(7)) + " $", true);
        bottomInfoCards.addView(skinCard, this.ui.weightParams(1.0f, this.ui.scaled(140)));
        bottomInfoCards.addView(this.ui.createSizedView(12, 1));
        View caseCard = this.buildCard("obj_" + CASE_OBJECTS.get(selectedKitData.optInt(8)) + ".webp", getCaseTitle(selectedKitData.optInt(8)), "ляжет в инвентарь", false);
        bottomInfoCards.addView(caseCard, this.ui.weightParams(1.0f, this.ui.scaled(140)));
        LinearLayout.LayoutParams topCardsParams = this.ui.linearParams(-1, this.ui.scaled(140));
        topCardsParams.topMargin = this.ui.scaled(20);
        kitHeroPanel.addView(topInfoCards, topCardsParams);
        LinearLayout.LayoutParams bottomCardsParams = this.ui.linearParams(-1, this.ui.scaled(140));
        bottomCardsParams.topMargin = this.ui.scaled(12);
        kitHeroPanel.addView(bottomInfoCards, bottomCardsParams);
        detailRow.addView(kitHeroPanel, this.ui.weightParams(1.35f, -1));
        LinearLayout kitActionPanel = this.ui.createVerticalColumn();
        kitActionPanel.setBackground(this.ui.outlineDrawable(20));
        kitActionPanel.setPadding(this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(22));
        TextView priceLabel = this.ui.singleLineText("СТОИМОСТЬ НАБОРА", 13, -7500392, this.ui.nunitoSans);
        priceLabel.setLetterSpacing(0.1f);
        kitActionPanel.addView(priceLabel);
        int originalPrice = this.calcItemPrice(selectedKitData);
        int discountedPrice = selectedKitData.optInt(9);
        // The crossed-out separate worth appears only when it is above the kit price [9].
        if (originalPrice > discountedPrice) {
            LinearLayout oldPriceRow = this.ui.createHorizontalRow();
            oldPriceRow.setGravity(16);
            TextView oldPrice = this.ui.singleLineText(DonUiFactory.formatGrams(originalPrice), 16, -10724250, this.ui.nunitoSans);
            DonUiFactory.strikeThrough(oldPrice);
            oldPriceRow.addView(oldPrice);
            LinearLayout.LayoutParams hintParams = this.ui.linearParams(-2, -2);
            hintParams.leftMargin = this.ui.scaled(10);
            oldPriceRow.addView(this.ui.singleLineText("если покупать отдельно", 14, -7500392, this.ui.nunitoSansBold), hintParams);
            LinearLayout.LayoutParams oldPriceRowParams = this.ui.linearParams(-2, -2);
            oldPriceRowParams.topMargin = this.ui.scaled(14);
            kitActionPanel.addView(oldPriceRow, oldPriceRowParams);
        }
        LinearLayout.LayoutParams rubyPriceParams = this.ui.linearParams(-2, -2);
        rubyPriceParams.topMargin = this.ui.scaled(10);
        kitActionPanel.addView(this.makeTextView(discountedPrice, 48), rubyPriceParams);
        LinearLayout detailsRow = this.ui.createHorizontalRow();
        detailsRow.addView(this.ui.singleLineText("В игре всё это стоит", 15, -7500392, this.ui.nunitoSansBold), this.ui.weightParams(1.0f, -2));
        // In-game worth is [2] + [5] + [7]. Example: 100000 + 50000 + 20000 gives 170000 with
        // separators.
        detailsRow.addView(this.ui.singleLineText(DonUiFactory.formatThousands(selectedKitData.optLong(2) + selectedKitData.optLong(5) + selectedKitData.optLong(7)) + " $", 17, -1250068, this.ui.nunitoSans));
        LinearLayout.LayoutParams detailsRowParams = this.ui.linearParams(-1, -2);
        detailsRowParams.topMargin = this.ui.scaled(18);
        kitActionPanel.addView(detailsRow, detailsRowParams);
        kitActionPanel.addView(this.buildBulletRow("Деньги - сразу на руки"));
        kitActionPanel.addView(this.buildBulletRow(selectedKitData.optString(4) + " - в свободный слот транспорта, нет слота - в инвентарь"));
        kitActionPanel.addView(this.buildBulletRow("Скин и кейс - в инвентарь"));
        kitActionPanel.addView(this.ui.createSpacer());
        TextView buyButton = this.ui.primaryButton("Купить набор", 56, 20, view_ -> DonateScreen.this.onKitClick(selectedKit, view_));
        kitActionPanel.addView(buyButton, this.ui.linearParams(-1, this.ui.scaled(56)));
        LinearLayout.LayoutParams kitIconParams = this.ui.linearParams(-1, -2);
        kitIconParams.topMargin = this.ui.scaled(12);
        kitActionPanel.addView(this.createBalanceLabel(discountedPrice), kitIconParams);
        LinearLayout.LayoutParams actionPanelParams = this.ui.weightParams(1.0f, -1);
        actionPanelParams.leftMargin = this.ui.scaled(14);
        detailRow.addView(kitActionPanel, actionPanelParams);
        LinearLayout.LayoutParams detailRowParams = this.ui.linearParams(-1, this.ui.scaled(580));
        detailRowParams.topMargin = this.ui.scaled(14);
        contentColumn.addView(detailRow, detailRowParams);
        return contentColumn;
    }

    /**
     * Maps a page id to its builder, and "main" or any unknown id falls to the main shop view.
     * Exceptions from a builder propagate to refreshScreen, which logs them and shows an error
     * message.
     */
    public final View getTabView(String tab) throws Exception {
        switch (tab) {
            case "fam":
                return this.buildFamilyPage();
            case "srv":
                return this.buildOfferGrid();
            case "vip":
                return this.buildVipPanel();
            case "cars":
                return this.buildVehicleList();
            case "city":
                return this.buildCatalog();
            case "kits":
                return this.buildKitsView();
            case "cases":
                return this.buildCaseList();
            case "skill":
                return this.buildProfileView();
            default:
                return this.buildShopView();
        }
    }

    /**
     * The clicked view is ignored. Only the nickname matters.
     */
    public final void onStoreClick(String nickname, View view_) {
        this.openStore(nickname);
    }

    /**
     * Main page with a large card for the last kit on the left. On the right are the last car,
     * then a case card beside a card for kit 0. The case card uses case id 2, or the first case
     * when id 2 is not listed. Weights 560 and 584 split the width.
     */
    public final View buildShopView() {
        LinearLayout root = ui.createHorizontalRow();

        // Shows a loading message until the catalog has any kit or car. Cases alone do not end it.
        if (itemList.length() == 0 && cars.length() == 0) {
            return createEmptyMessage("Витрина загружается…");
        }

        JSONArray topItem = itemList.length() > 0 ? itemList.optJSONArray(itemList.length() - 1) : null;
        ViewGroup offerCard = createRoundedFrame(20f);
        offerCard.addView(ui.createGradientView(0x47FF9000, 0.55f, 0.45f, 0.70f), new FrameLayout.LayoutParams(-1,-1));
        if (topItem != null) {
            // The tag shows the kit's position, which for the last kit equals the count. Example:
            // 5 kits give "5 of 5".
            offerCard.addView(ui.createTagView("НАБОР " + itemList.length() + " ИЗ " + itemList.length()), buildMarginParams(-2,-2,20,18));
            int discount = calcDiscountPercent(topItem);
            if (discount > 0) {
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2,-2, Gravity.TOP | Gravity.END);
                p.topMargin = ui.scaled(18);
                offerCard.addView(ui.createDiscountBadge(discount, 22), p);
            }
            ImageView item = ui.createScaledImage("veh_" + topItem.optInt(3) + ".webp", ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams iparam = new FrameLayout.LayoutParams(-1, ui.scaled(312), Gravity.TOP);
            iparam.leftMargin = iparam.rightMargin = ui.scaled(30);
            iparam.topMargin = ui.scaled(70);
            offerCard.addView(item, iparam);
            LinearLayout info = ui.createVerticalColumn();
            info.addView(ui.singleLineText(topItem.optString(1), 30f, 0xFFECECEC, ui.nunitoSans));
            TextView items = ui.text(formatItemTitle(topItem, false), 15f, 0xFF8D8D98, ui.nunitoSansBold);
            items.setLineSpacing(0,1.4f);
            LinearLayout.LayoutParams itemsParam = ui.linearParams(-1,-2);itemsParam.topMargin=ui.scaled(12);info.addView(items,itemsParam);
            info.addView(ui.singleLineText("в игре всё это стоит " + DonUiFactory.formatThousands(topItem.optLong(2) + topItem.optLong(5) + topItem.optLong(7)) + " $", 15f, 0xFF8D8D98, ui.nunitoSansBold));
            LinearLayout priceRow=ui.createHorizontalRow();priceRow.setGravity(Gravity.BOTTOM);
            priceRow.addView(makeTextView(topItem.optInt(9),38));
            if (calcItemPrice(topItem) > topItem.optInt(9)) {
                TextView old = ui.singleLineText(DonUiFactory.formatGrams(calcItemPrice(topItem)), 20f, 0xFF5C5C66, ui.nunitoSansBold);
                DonUiFactory.strikeThrough(old);
                LinearLayout.LayoutParams oldParam=ui.linearParams(-2,-2);oldParam.leftMargin=ui.scaled(12);priceRow.addView(old,oldParam);
            }
            LinearLayout.LayoutParams prParam=ui.linearParams(-2,-2);prParam.topMargin=ui.scaled(22);info.addView(priceRow,prParam);
            FrameLayout.LayoutParams infoParam = new FrameLayout.LayoutParams(-1,-2, Gravity.TOP);
            infoParam.leftMargin = infoParam.rightMargin = ui.scaled(20);
            infoParam.topMargin = ui.scaled(392);
            offerCard.addView(info, infoParam);
            // Index of the last kit, captured for the buy button so it matches the content shown
            // on the card.
            final int itemIndex = itemList.length()-1;
            offerCard.addView(ui.primaryButton("Купить набор", 58,21, v->onKitClick(itemIndex,v)), cornerParams(ui.scaled(220),ui.scaled(58),20,20));
        }
        root.addView(offerCard, ui.weightParams(560, ui.scaled(744)));

        ViewGroup rightCol = ui.createVerticalColumn();
        JSONArray topCar = cars.length() > 0 ? cars.optJSONArray(cars.length() - 1) : null;
        ViewGroup carCard = createRoundedFrame(20f);
        carCard.addView(ui.createGradientView(0x33FF9000, 0.75f, 0.5f, 0.55f), new FrameLayout.LayoutParams(-1,-1));
        if (topCar != null) {
            ImageView ci = ui.createScaledImage("veh_" + topCar.optInt(0) + ".webp", ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams civ = new FrameLayout.LayoutParams(ui.scaled(300),ui.scaled(200), Gravity.CENTER_VERTICAL | Gravity.END);
            civ.rightMargin = ui.scaled(14);civ.topMargin = ui.scaled(20);
            carCard.addView(ci, civ);
            carCard.addView(ui.createTagView("ТОЛЬКО В ДОНАТЕ"), buildMarginParams(-2,-2,20,18));
            LinearLayout carInfo = ui.createVerticalColumn();
            carInfo.addView(ui.singleLineText(topCar.optString(1), 28f, 0xFFECECEC, ui.nunitoSans));
            LinearLayout.LayoutParams carNameParam=ui.linearParams(-2,-2);carNameParam.topMargin=ui.scaled(8);
            carInfo.addView(ui.singleLineText(topCar.optString(2), 15f, 0xFF8D8D98, ui.nunitoSansBold),carNameParam);
            LinearLayout.LayoutParams priceP=ui.linearParams(-2,-2);priceP.topMargin=ui.scaled(26);
            carInfo.addView(makeTextView(topCar.optInt(3),32),priceP);
            // The model id, not the list index, is what vehicleItem searches for.
            final int carIndex=topCar.optInt(0);
            LinearLayout.LayoutParams buyP=ui.linearParams(ui.scaled(180),ui.scaled(52));buyP.topMargin=ui.scaled(18);
            carInfo.addView(ui.primaryButton("Купить",52,19, v->onBuildOfferClick(carIndex,v)), buyP);
            FrameLayout.LayoutParams carInfoParam = buildMarginParams(ui.scaled(300), -2, 20, 62);
            carCard.addView(carInfo, carInfoParam);
        }
        rightCol.addView(carCard, ui.linearParams(-1, ui.scaled(300)));

        LinearLayout lowRow = ui.createHorizontalRow();
        JSONArray bundle = findSlot(2);
        if (bundle == null && cases.length() > 0) bundle = cases.optJSONArray(0);
        lowRow.addView(bundle != null ? caseCard(bundle) : new View(client), ui.weightParams(1, -1));
        lowRow.addView(ui.createSizedView(16,1));
        lowRow.addView(itemList.length() > 0 ? buildVehicleCard(0) : new View(client), ui.weightParams(1, -1));
        LinearLayout.LayoutParams rowParam = ui.linearParams(-1, ui.scaled(428));rowParam.topMargin=ui.scaled(16);
        rightCol.addView(lowRow, rowParam);

        LinearLayout.LayoutParams rightParam=ui.weightParams(584, ui.scaled(744));rightParam.leftMargin=ui.scaled(16);
        root.addView(rightCol,rightParam);
        return root;
    }

    /**
     * Each call creates new header views and replaces the headerLayout, bonusBadge, balanceMoney
     * and goldView references with them.
     */
    public final View buildHeader() {
        LinearLayout header = ui.createHorizontalRow();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.scaled(24), 0, ui.scaled(20), 0);

        // The logo is optional, and a null bitmap leaves it out.
        Bitmap logo = ui.loadBitmap("logo.png");
        if (logo != null) {
            ImageView iv = new ImageView(client);iv.setImageBitmap(logo);iv.setAdjustViewBounds(true);
            // Width keeps the logo's aspect ratio at height 34. Example: a 200 by 100 bitmap gets
            // a width of 68 before scaling.
            header.addView(iv, ui.linearParams(ui.scaled(logo.getWidth()*34f/logo.getHeight()), ui.scaled(34)));
        }
        TextView magazine=ui.singleLineText("МАГАЗИН",15f,0xFFFF9000,ui.nunitoSans);magazine.setLetterSpacing(0.2f);
        LinearLayout.LayoutParams magP=ui.linearParams(-2,-2);magP.leftMargin=ui.scaled(12);magP.rightMargin=ui.scaled(18);
        header.addView(magazine,magP);

        headerLayout = ui.createHorizontalRow();
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(headerLayout, ui.linearParams(-2, ui.scaled(46)));

        // The spacer pushes the bonus badge, the counters and the close button to the right end.
        header.addView(ui.createSpacer());

        bonusBadge = ui.singleLineText("", 15f, 0xFF15151F, ui.nunitoSans);bonusBadge.setGravity(Gravity.CENTER);
        // Starts hidden, and refreshScreen shows it for a top-up multiplier or a sale.
        bonusBadge.setBackground(ui.buttonGradient(23));bonusBadge.setPadding(ui.scaled(16),0,ui.scaled(16),0);bonusBadge.setVisibility(View.GONE);
        bonusBadge.setOnClickListener(v->onBonusClick(v));
        LinearLayout.LayoutParams subP=ui.linearParams(-2,ui.scaled(46));subP.rightMargin=ui.scaled(10);header.addView(bonusBadge,subP);

        LinearLayout cash = createStrokedBox();
        TextView ci = createBadge("$",0xFF6FDC6F);
        cash.addView(ci,ui.linearParams(ui.scaled(26),ui.scaled(26)));
        balanceMoney = ui.singleLineText("…", 17f, 0xFFECECEC, ui.nunitoSans);
        LinearLayout.LayoutParams moneyP=ui.linearParams(-2,-2);moneyP.leftMargin=ui.scaled(10);moneyP.rightMargin=ui.scaled(12);
        cash.addView(balanceMoney,moneyP);
        LinearLayout.LayoutParams cashP=ui.linearParams(-2,ui.scaled(46));cashP.rightMargin=ui.scaled(10);header.addView(cash,cashP);

        LinearLayout donates = createStrokedBox();
        TextView di=createBadge("G",0xFFFFCC00);
        donates.addView(di,ui.linearParams(ui.scaled(26),ui.scaled(26)));
        goldView = ui.singleLineText("…", 17f, 0xFFECECEC, ui.nunitoSans);
        LinearLayout.LayoutParams titleP=ui.linearParams(-2,-2);titleP.leftMargin=titleP.rightMargin=ui.scaled(10);
        donates.addView(goldView,titleP);
        FrameLayout plus=new FrameLayout(client);GradientDrawable od=new GradientDrawable();od.setShape(GradientDrawable.OVAL);od.setColor(0xFFFF9000);plus.setBackground(od);plus.addView(ui.iconImageView("plus",0xFF15151F,20),new FrameLayout.LayoutParams(ui.scaled(20),ui.scaled(20),Gravity.CENTER));donates.addView(plus,ui.linearParams(ui.scaled(36),ui.scaled(36)));
        // Tapping the gold counter opens the top-up panel.
        donates.setOnClickListener(v->onGoldClick(v));
        LinearLayout.LayoutParams donP=ui.linearParams(-2,ui.scaled(46));header.addView(donates,donP);

        FrameLayout close=new FrameLayout(client);GradientDrawable cd=new GradientDrawable();cd.setShape(GradientDrawable.OVAL);cd.setColor(0xFF1D1D27);cd.setStroke(Math.max(1,ui.scaled(1)),0x12FFFFFF);close.setBackground(cd);close.addView(ui.iconImageView("close",0xFF8D8D98,22),new FrameLayout.LayoutParams(ui.scaled(22),ui.scaled(22),Gravity.CENTER));close.setOnClickListener(v->onCloseClick(v));
        close.addView(ui.singleLineText("\u00d7", 22f, 0xFF15151F, ui.nunitoSansBold), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        LinearLayout.LayoutParams closeP=ui.linearParams(ui.scaled(46),ui.scaled(46));closeP.leftMargin=ui.scaled(14);header.addView(close,closeP);
        return header;
    }

    /**
     * Queues "dnget", the action of the claim-gold button in the top-up panel.
     */
    public final void onDnGetClick(View v) { pushHistory("dnget"); }

    // Profile page: power and languages on the left, character skills on the right
    public final View buildProfileView() {
        int[] prices = parseLevelPrices();
        // "st" holds [0] the power level and [1] a max flag. "ln" has one flag per LANGUAGES
        // position. "ab" holds rows of skill name and level.
        JSONArray power = profile.optJSONArray("st");
        JSONArray languages = profile.optJSONArray("ln");
        JSONArray skills = profile.optJSONArray("ab");

        LinearLayout row = ui.createHorizontalRow();

        // ---- left column: power level + languages ----
        LinearLayout leftCol = ui.createVerticalColumn();

        LinearLayout powerRow = ui.createHorizontalRow();
        powerRow.setGravity(Gravity.CENTER_VERTICAL);
        powerRow.setBackground(ui.outlineDrawable(20));
        powerRow.setPadding(ui.scaled(20), 0, ui.scaled(20), 0);

        FrameLayout badge = ui.createIconBadge("power", false, 50);
        powerRow.addView(badge, ui.linearParams(ui.scaled(50), ui.scaled(50)));

        LinearLayout powerTexts = ui.createVerticalColumn();
        powerTexts.addView(ui.singleLineText("Сила", 22f, 0xFFECECEC, ui.nunitoSans));
        LinearLayout.LayoutParams levelLabelParams = ui.linearParams(-2, -2);
        levelLabelParams.topMargin = ui.scaled(6);
        powerTexts.addView(ui.singleLineText("Уровень " + (power != null ? power.optInt(0) : 0), 14f, 0xFF8D8D98, ui.nunitoSansBold),
                levelLabelParams);
        LinearLayout.LayoutParams powerTextsParams = ui.weightParams(1, -2);
        powerTextsParams.leftMargin = ui.scaled(16);
        powerRow.addView(powerTexts, powerTextsParams);

        // A nonzero max flag replaces the +1 button with a chip.
        if (power != null && power.optInt(1) != 0) {
            powerRow.addView(ui.createChipView("максимум", 46, 16), ui.linearParams(-2, ui.scaled(46)));
        } else {
            powerRow.addView(ui.primaryButton("+1 · " + DonUiFactory.formatGrams(prices[10]), 46, 17, v -> onPowerClick(v)), ui.linearParams(-2, ui.scaled(46)));
        }
        leftCol.addView(powerRow, ui.linearParams(-1, ui.scaled(110)));

        LinearLayout learnPanel = ui.createVerticalColumn();
        learnPanel.setBackground(ui.outlineDrawable(20));
        learnPanel.setPadding(ui.scaled(20), ui.scaled(20), ui.scaled(20), ui.scaled(20));

        int knownCount = 0;
        // Counts every nonzero flag in "ln" for the "known X of N" line, where N is the number of
        // LANGUAGES rows.
        for (int i = 0; languages != null && i < languages.length(); i++) {
            if (languages.optInt(i) != 0) knownCount++;
        }
        LinearLayout previewHeader = ui.createHorizontalRow();
        previewHeader.setGravity(Gravity.BOTTOM);
        previewHeader.addView(ui.singleLineText("Языки", 20f, 0xFFECECEC, ui.nunitoSans), ui.weightParams(1, -2));
        previewHeader.addView(ui.singleLineText("знаете " + knownCount + " из " + LANGUAGES.length, 13f, 0xFF8D8D98, ui.nunitoSansBold));
        learnPanel.addView(previewHeader);

        // The grid is fixed at 3 rows by 2 columns, so LANGUAGES needs at least six rows. The "ln"
        // entry with the same index decides whether a tile counts as known.
        for (int i = 0; i < 3; i++) {
            LinearLayout rowLayout = ui.createHorizontalRow();
            for (int k = 0; k < 2; k++) {
                int index = i * 2 + k;
                // Each LANGUAGES row must hold an Integer language id at [0] and Strings at [1] and [2]. A
                // wrong type throws ClassCastException, and a null id fails on unboxing.
                int languageId = (Integer) LANGUAGES[index][0];
                boolean known = languages != null && languages.optInt(index) != 0;

                LinearLayout tile = ui.createHorizontalRow();
                tile.setGravity(Gravity.CENTER_VERTICAL);
                tile.setBackground(ui.solidDrawable(0x0AFFFFFF, 14));
                tile.setPadding(ui.scaled(12), 0, ui.scaled(12), 0);

                TextView icon = ui.singleLineText((String) LANGUAGES[index][2], 15f, known ? 0xFF6FDC6F : 0xFFFF9000, ui.nunitoSans);
                icon.setGravity(Gravity.CENTER);
                icon.setBackground(ui.solidDrawable(known ? 0x246FDC6F : 0x24FF9000, 11));
                tile.addView(icon, ui.linearParams(ui.scaled(44), ui.scaled(44)));

                LinearLayout info = ui.createVerticalColumn();
                info.addView(ui.singleLineText((String) LANGUAGES[index][1], 15f, 0xFFECECEC, ui.nunitoSansBold));

                LinearLayout.LayoutParams statusParams = ui.linearParams(-2, -2);
                statusParams.topMargin = ui.scaled(4);
                if (known) {
                    info.addView(ui.singleLineText("знаете", 13f, 0xFF6FDC6F, ui.nunitoSansBold), statusParams);
                } else {
                    TextView price = ui.singleLineText(DonUiFactory.formatGrams(prices[11]), 14f, 0xFF15151F, ui.nunitoSans);
                    price.setBackground(ui.solidDrawable(0xFFFF9000, 9));
                    price.setPadding(ui.scaled(10), ui.scaled(3), ui.scaled(10), ui.scaled(3));
                    info.addView(price, statusParams);
                    // Only unknown tiles get a click listener; known tiles do nothing when tapped.
                    // The handler receives the language id from LANGUAGES, not the grid index.
                    tile.setOnClickListener(v -> onLanguageClick(languageId, v));
                }

                LinearLayout.LayoutParams infoParams = ui.weightParams(1, -2);
                infoParams.leftMargin = ui.scaled(12);
                tile.addView(info, infoParams);

                LinearLayout.LayoutParams tileParams = ui.weightParams(1, -1);
                if (k > 0) tileParams.leftMargin = ui.scaled(10);
                rowLayout.addView(tile, tileParams);
            }
            LinearLayout.LayoutParams rowParams = ui.linearParams(-1, ui.scaled(76));
            rowParams.topMargin = ui.scaled(i == 0 ? 14 : 10);
            learnPanel.addView(rowLayout, rowParams);
        }
        LinearLayout.LayoutParams learnPanelParams = ui.linearParams(-1, 0);
        learnPanelParams.weight = 1;
        learnPanelParams.topMargin = ui.scaled(14);
        leftCol.addView(learnPanel, learnPanelParams);
        LinearLayout.LayoutParams leftColParams = ui.linearParams(ui.scaled(440), -1);
        row.addView(leftCol, leftColParams);

        // ---- right column: skills ----
        LinearLayout skillsPanel = ui.createVerticalColumn();
        skillsPanel.setBackground(ui.outlineDrawable(20));
        skillsPanel.setPadding(ui.scaled(24), ui.scaled(22), ui.scaled(24), ui.scaled(10));

        LinearLayout skillHeader = ui.createHorizontalRow();
        skillHeader.setGravity(Gravity.BOTTOM);
        skillHeader.addView(ui.singleLineText("Навыки персонажа", 20f, 0xFFECECEC, ui.nunitoSans), ui.weightParams(1, -2));
        skillHeader.addView(ui.singleLineText("+1 уровень за " + DonUiFactory.formatGrams(prices[10]), 13f, 0xFF8D8D98, ui.nunitoSansBold));
        LinearLayout.LayoutParams skillHeaderParams = ui.linearParams(-1, -2);
        skillHeaderParams.bottomMargin = ui.scaled(10);
        skillsPanel.addView(skillHeader, skillHeaderParams);

        for (int i = 0; skills != null && i < skills.length(); i++) {
            JSONArray skill = skills.optJSONArray(i);
            if (skill == null) continue;
            // Levels are clamped to 0 to 10 for the ten bars. Example: 12 fills all ten bars,
            // reads "10/10" and gets the max chip.
            int level = Math.max(0, Math.min(10, skill.optInt(1)));

            LinearLayout rowLayout = ui.createHorizontalRow();
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            // Colour tags and a leading "Навык " word, matched in any case, are removed from the
            // name.
            String name = DonUiFactory.stripColorTags(skill.optString(0)).replaceFirst("^(?i)Навык\\s+", "");
            rowLayout.addView(ui.singleLineText(name, 17f, 0xFFECECEC, ui.nunitoSansBold), ui.linearParams(ui.scaled(210), -2));

            LinearLayout barsRow = ui.createHorizontalRow();
            for (int j = 1; j <= 10; j++) {
                View bar = new View(client);
                bar.setBackground(ui.solidDrawable(j <= level ? 0xFFFF9000 : 0x14FFFFFF, 4));
                LinearLayout.LayoutParams barParams = ui.weightParams(1, ui.scaled(8));
                if (j > 1) barParams.leftMargin = ui.scaled(4);
                barsRow.addView(bar, barParams);
            }
            rowLayout.addView(barsRow, ui.weightParams(1, ui.scaled(8)));

            TextView levelText = ui.singleLineText(level + "/10", 15f, 0xFF8D8D98, ui.nunitoSansBold);
            levelText.setGravity(Gravity.END);
            rowLayout.addView(levelText, ui.linearParams(ui.scaled(64), -2));

            LinearLayout.LayoutParams actionParams = ui.linearParams(ui.scaled(64), ui.scaled(40));
            actionParams.leftMargin = ui.scaled(16);
            if (level >= 10) {
                rowLayout.addView(ui.createChipView("макс", 40, 14), actionParams);
            } else {
                // The index is the row's position in "ab", which abilityItem uses again to find
                // the skill.
                final int skillIndex = i;
                rowLayout.addView(ui.primaryButton("+1", 40, 17, v -> onSkillClick(skillIndex, v)), actionParams);
            }

            LinearLayout.LayoutParams rowParams = ui.linearParams(-1, 0);
            rowParams.weight = 1;
            // Rows share the panel height by weight but never shrink below 48 units.
            rowLayout.setMinimumHeight(ui.scaled(48));
            skillsPanel.addView(rowLayout, rowParams);
        }

        LinearLayout.LayoutParams rightColParams = ui.weightParams(1, -1);
        rightColParams.leftMargin = ui.scaled(14);
        row.addView(skillsPanel, rightColParams);

        return wrapViewWithHeight(row, 744);
    }

    /**
     * Top-up panel with a heading and close button, an optional multiplier banner, three payment
     * steps with the player's nickname, and packages scaled by the multiplier. Below them are
     * buttons for the web store, claiming gold and the gold exchange.
     */
    public final void buildGoldPanel(LinearLayout bodyLayout) {
        // A missing "x" or a value below 1 counts as 1, so packages show their plain amounts and
        // no banner appears.
        int multiplier = Math.max(1, profile.optInt("x", 0));

        LinearLayout header = ui.createHorizontalRow();
        header.setGravity(16);
        header.addView(this.ui.singleLineText("Пополнение счёта", 24f, -1250068, this.ui.nunitoSans), ui.weightParams(1.0f, -2));

        View closeBtn = ui.iconImageView("close", -7500392, 26.0f);
        closeBtn.setOnClickListener(v -> onDismissClick(v));
        FrameLayout closeBox = new FrameLayout(client);
        closeBox.addView(closeBtn);
        closeBox.addView(ui.singleLineText("\u00d7", 20f, 0xFF15151F, ui.nunitoSansBold), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        header.addView(closeBox);
        bodyLayout.addView(header, ui.linearParams(-1, -2));

        if (multiplier > 1) {
            TextView promoBanner = ui.text("X" + multiplier + " - сегодня золота придёт в " + multiplier + " раза больше оплаченного", 16f, -15395553, ui.nunitoSansBold);
            promoBanner.setBackground(ui.buttonGradient(12.0f));
            promoBanner.setPadding(ui.scaled(14.0f), ui.scaled(10.0f), ui.scaled(14.0f), ui.scaled(10.0f));
            LinearLayout.LayoutParams bannerParams = ui.linearParams(-1, -2);
            bannerParams.topMargin = ui.scaled(14.0f);
            bodyLayout.addView(promoBanner, bannerParams);
        }

        // The second step shows the profile nickname, highlighted, or a fallback text when "n" is
        // empty.
        String nickname = profile.optString("n", "");
        String[][] steps = {
            {"Откройте сайт", "game-site.example - раздел «Магазин»"},
            {"Укажите ник", nickname.isEmpty() ? "тот, под которым вы в игре" : nickname},
            {"Оплатите", "золото придёт на счёт само"}
        };

        for (int i = 0; i < 3; i++) {
            LinearLayout stepRow = ui.createHorizontalRow();
            stepRow.setGravity(16);
            TextView stepCircle = ui.singleLineText(String.valueOf(i + 1), 17f, -15395553, ui.nunitoSans);
            stepCircle.setGravity(17);
            stepCircle.setBackground(ui.buttonGradient(17.0f));
            stepRow.addView(stepCircle, ui.linearParams(ui.scaled(34.0f), ui.scaled(34.0f)));

            ViewGroup textColumn = ui.createVerticalColumn();
            textColumn.addView(ui.singleLineText(steps[i][0], 17f, -1250068, ui.nunitoSansBold));
            LinearLayout.LayoutParams textParams = ui.linearParams(-2, -2);
            textParams.topMargin = ui.scaled(3.0f);
            textColumn.addView(ui.singleLineText(steps[i][1], 15f, (i == 1 && !nickname.isEmpty()) ? -28672 : -7500392, ui.nunitoSansBold), textParams);

            LinearLayout.LayoutParams columnParams = ui.weightParams(1.0f, -2);
            columnParams.leftMargin = ui.scaled(14.0f);
            stepRow.addView(textColumn, columnParams);

            LinearLayout.LayoutParams stepParams = ui.linearParams(-1, -2);
            stepParams.topMargin = ui.scaled(16.0f);
            bodyLayout.addView(stepRow, stepParams);
        }

        ViewGroup packageRow = ui.createHorizontalRow();
        for (int i = 0; i < AMOUNTS.length; i++) {
            LinearLayout packageCard = ui.createVerticalColumn();
            packageCard.setGravity(17);
            packageCard.setBackground(ui.solidDrawable(184549375, 12.0f));

            int price = AMOUNTS[i];
            packageCard.addView(ui.singleLineText(DonUiFactory.formatThousands(price) + " ₽", 14f, -7500392, ui.nunitoSansBold), ui.linearParams(-2, -2));

            LinearLayout.LayoutParams gramsParams = ui.linearParams(-2, -2);
            gramsParams.topMargin = ui.scaled(4.0f);
            // Widened to long before multiplying. Example: 500 with X2 shows 1000.
            packageCard.addView(ui.singleLineText(DonUiFactory.formatGrams((long) price * multiplier), 15f, -28672, ui.nunitoSans), gramsParams);

            LinearLayout.LayoutParams cardParams = ui.weightParams(1.0f, ui.scaled(64.0f));
            if (i > 0) {
                cardParams.leftMargin = ui.scaled(8.0f);
            }
            packageRow.addView(packageCard, cardParams);
        }

        LinearLayout.LayoutParams packageParams = ui.linearParams(-1, -2);
        packageParams.topMargin = ui.scaled(20.0f);
        bodyLayout.addView(packageRow, packageParams);

        // Decides whether the store button appears and which style the claim button takes.
        boolean linked = isAvailable();
        if (linked) {
            LinearLayout.LayoutParams openSiteParams = ui.linearParams(-1, ui.scaled(54.0f));
            openSiteParams.topMargin = ui.scaled(20.0f);
            bodyLayout.addView(ui.primaryButton("Открыть магазин на сайте", 54.0f, 18.0f, v -> onStoreClick(nickname, v)), openSiteParams);
        }

        ViewGroup actionRow = ui.createHorizontalRow();
        View.OnClickListener dngetClick = v -> onDnGetClick(v);

        // With the store button present, the claim button drops to the secondary style.
        TextView dngetBtn = linked ? ui.createSecondaryButton("Получить золото", 54.0f, 18.0f, dngetClick) : ui.primaryButton("Получить золото", 54.0f, 18.0f, dngetClick);
        actionRow.addView(dngetBtn, ui.weightParams(1.0f, ui.scaled(54.0f)));

        LinearLayout.LayoutParams stockParams = ui.weightParams(1.0f, ui.scaled(54.0f));
        stockParams.leftMargin = ui.scaled(12.0f);
        actionRow.addView(ui.createSecondaryButton("Биржа золота", 54.0f, 18.0f, v -> onGoldTradeClick(v)), stockParams);

        LinearLayout.LayoutParams actionParams = ui.linearParams(-1, -2);
        actionParams.topMargin = ui.scaled(linked ? 12.0f : 20.0f);
        bodyLayout.addView(actionRow, actionParams);

        TextView helpText = ui.text("Оплатили на сайте, а золото ещё не пришло, - нажмите «Получить золото».", 14f, -7500392, ui.nunitoSansBold);
        helpText.setGravity(17);
        LinearLayout.LayoutParams helpParams = ui.linearParams(-1, -2);
        helpParams.topMargin = ui.scaled(14.0f);
        bodyLayout.addView(helpText, helpParams);
    }

    /**
     * The top-up panel flag is cleared first, then the screen is closed, then the trade command is queued.
     */
    public final void onGoldTradeClick(View view) {
        this.topUpShown = false;
        closeScreen(false);
        pushHistory("go goldtrade");
    }

    /**
     * Service grid with one card per SERVICES row, four to a fixed-height row. Each card's state
     * comes from buildMenuItem, so the grid reflects the current profile.
     */
    public final View buildOfferGrid() {
        ViewGroup grid = ui.createVerticalColumn();
        ViewGroup row = null;

        int index = 0;
        for (; index < SERVICES.length; index++) {
            int column = index % 4;
            if (column == 0) {
                row = ui.createHorizontalRow();
                LinearLayout.LayoutParams rowParams = ui.linearParams(-1, ui.scaled(330.0f));
                if (index > 0) {
                    rowParams.topMargin = ui.scaled(12.0f);
                }
                grid.addView(row, rowParams);
            }

            String[] item = SERVICES[index];
            ServiceEntry offer = buildMenuItem(item[0]);

            LinearLayout card = ui.createVerticalColumn();
            card.setBackground(ui.outlineDrawable(20.0f));
            card.setPadding(ui.scaled(20.0f), ui.scaled(20.0f), ui.scaled(20.0f), ui.scaled(20.0f));

            FrameLayout badge = ui.createIconBadge(item[2], offer.dimmed, 46.0f);
            card.addView(badge, ui.linearParams(ui.scaled(46.0f), ui.scaled(46.0f)));

            LinearLayout.LayoutParams titleParams = ui.linearParams(-1, -2);
            titleParams.topMargin = ui.scaled(16.0f);
            TextView titleView = ui.text(item[1], 19.0f, -1250068, ui.nunitoSans);
            titleView.setMaxLines(2);
            card.addView(titleView, titleParams);

            LinearLayout.LayoutParams descParams = ui.linearParams(-1, -2);
            descParams.topMargin = ui.scaled(8.0f);
            TextView descView = ui.text(item[3], 14.0f, -7500392, ui.nunitoSansBold);
            descView.setLineSpacing(0.0f, 1.3f);
            descView.setMaxLines(3);
            card.addView(descView, descParams);

            // The input field exists only for entries with an input key. The "ph" key makes the field
            // numeric.
            if (offer.inputKey != null) {
                LinearLayout.LayoutParams inputParams = ui.linearParams(-1, ui.scaled(50.0f));
                inputParams.topMargin = ui.scaled(10.0f);
                // The field's done key runs the same action as the card's button. Only "ph" gets a
                // numeric field.
                card.addView(createInputField(offer.inputKey, offer.inputHint, offer.inputMaxLength, "ph".equals(offer.inputKey), offer.onClick), inputParams);
            }

            card.addView(ui.createSpacer());

            if (!offer.button.isEmpty()) {
                TextView rightTitle = ui.text(offer.button, 13.0f, offer.dimmed ? -10724250 : -7500392, ui.nunitoSansBold);
                rightTitle.setMaxLines(2);
                LinearLayout.LayoutParams labelParams = ui.linearParams(-1, -2);
                labelParams.bottomMargin = ui.scaled(8.0f);
                card.addView(rightTitle, labelParams);
            }

            Runnable action = offer.onClick;
            // Status and action together give a live button, in the secondary style when danger is
            // set. Otherwise a chip shows, in this order: done for fully open slots, the mute text
            // for "mu", the price when positive, or a nothing-to-do text.
            TextView centerActionBtn = (offer.status != null && action != null)
                ? (offer.danger ? ui.createSecondaryButton(offer.status, 50.0f, 17.0f, v -> runClickAction(action, v)) : ui.primaryButton(offer.status, 50.0f, 17.0f, v -> runTapAction(action, v)))
                : ui.createChipView(offer.enabled ? "Готово" : ("mu".equals(item[0]) ? "Мута нет" : (offer.price > 0 ? DonUiFactory.formatGrams(offer.price) : "Сейчас нечего")), 50.0f, 17.0f);

            card.addView(centerActionBtn, ui.linearParams(-1, ui.scaled(50.0f)));

            LinearLayout.LayoutParams cardParams = ui.weightParams(1.0f, -1);
            if (column > 0) {
                cardParams.leftMargin = ui.scaled(12.0f);
            }
            row.addView(card, cardParams);
        }

        return grid;
    }

    /**
     * Offer for one level more of the skill at this index in "ab", or null when the index has no
     * row. The command carries the index, and the price is slot 10.
     */
    public final Offer abilityItem(int slotIndex) {
        JSONArray abilities = profile.optJSONArray("ab");
        JSONArray skill = abilities != null ? abilities.optJSONArray(slotIndex) : null;
        if (skill == null) {
            return null;
        }

        Offer entry = new Offer();
        entry.command = "dnab " + slotIndex;
        entry.title = DonUiFactory.stripColorTags(skill.optString(0)) + ": +1 уровень";
        entry.price = parseLevelPrices()[10];
        entry.icon = "star";
        entry.description = "Сейчас уровень " + skill.optInt(1) + " из 10";
        return entry;
    }

    public final void onObjectSelected(int objectId, View view) {
        openOffer(objectItem(objectId));
    }

    /**
     * VIP page: a comparison table of features in two columns, temporary and Platinum, with prices
     * and buttons at the bottom. Features come from shop text 0. Until that text arrives, a
     * loading line is shown and the text is requested.
     */
    public final View buildVipPanel() {
        int[] prices = parseLevelPrices();
        // "pvd" is Platinum's day count, and 0 or a missing value means 30, as in
        // buildPlatinumItem.
        int extraDays = profile.optInt("pvd", 0) > 0 ? profile.optInt("pvd") : 30;
        int vipTier = profile.optInt("vr", 0);
        long vipExpiresAt = profile.optLong("vipt", 0L);

        List<String[]> features = parseFeatureLines();
        if (features == null) {
            requestShopText(0);
        }

        LinearLayout panel = ui.createVerticalColumn();
        panel.setBackground(ui.outlineDrawable(20.0f));
        panel.setClipToOutline(true);

        ViewGroup headerRow = ui.createHorizontalRow();
        headerRow.addView(ui.createSpacer());
        headerRow.addView(createVipHeader("Временная", false), ui.linearParams(ui.scaled(230.0f), ui.scaled(132.0f)));
        headerRow.addView(createVipHeader("Platinum", true), ui.linearParams(ui.scaled(230.0f), ui.scaled(132.0f)));
        panel.addView(headerRow, ui.linearParams(-1, ui.scaled(132.0f)));

        if (features == null) {
            TextView loadingText = ui.text("Загрузка…", 16f, -7500392, ui.nunitoSansBold);
            loadingText.setPadding(ui.scaled(24.0f), ui.scaled(20.0f), 0, 0);
            panel.addView(loadingText);
        } else {
            for (String[] feature : features) {
                panel.addView(createDivider(), ui.linearParams(-1, Math.max(1, ui.scaled(1.0f))));

                LinearLayout row = ui.createHorizontalRow();
                row.setGravity(16);

                SpannableStringBuilder title = new SpannableStringBuilder(feature[0]);
                if (!feature[1].isEmpty()) {
                    int start = title.length();
                    title.append("  ").append(feature[1]);
                    title.setSpan(new ForegroundColorSpan(-28672), start, title.length(), 33);
                }

                TextView titleView = ui.text(title, 17f, -3158058, ui.nunitoSansBold);
                titleView.setPadding(ui.scaled(24.0f), ui.scaled(8.0f), ui.scaled(12.0f), ui.scaled(8.0f));
                row.addView(titleView, ui.weightParams(1.0f, -2));

                // Platinum-only features get a dash in the temporary column. The Platinum column
                // always gets a dot.
                row.addView(createIndicator("1".equals(feature[2]) ? null : Boolean.TRUE, false), ui.linearParams(ui.scaled(230.0f), -1));
                row.addView(createIndicator(Boolean.TRUE, true), ui.linearParams(ui.scaled(230.0f), -1));

                LinearLayout.LayoutParams rowParams = ui.linearParams(-1, -2);
                row.setMinimumHeight(ui.scaled(52.0f));
                panel.addView(row, rowParams);
            }
        }

        ViewGroup spacerRow = ui.createHorizontalRow();
        spacerRow.addView(ui.createSpacer());

        View tempBg = new View(client);
        spacerRow.addView(tempBg, ui.linearParams(ui.scaled(230.0f), -1));

        View highlightBg = new View(client);
        highlightBg.setBackground(buildSeparatorDrawable());
        spacerRow.addView(highlightBg, ui.linearParams(ui.scaled(230.0f), -1));

        // Weighted filler that carries the column backgrounds down to the price row.
        panel.addView(spacerRow, ui.linearParams(-1, 0));
        ((LinearLayout.LayoutParams) spacerRow.getLayoutParams()).weight = 1.0f;

        ViewGroup priceRow = ui.createHorizontalRow();
        priceRow.addView(ui.createSpacer());

        // Left price area
        ViewGroup leftPrice = createCenteredLayout(false);
        // A Platinum holder sees a chip instead of the temporary price and button.
        if (vipTier >= 3) {
            TextView currentBtn = ui.createChipView("У вас Platinum", 50.0f, 16.0f);
            leftPrice.addView(currentBtn, ui.linearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        } else {
            leftPrice.addView(createPriceLabel(DonUiFactory.formatGrams(prices[0]), " / день"));
            leftPrice.addView(ui.createSecondaryButton("Выбрать", 50.0f, 18.0f, v -> onTemporaryVipClick(v)), ui.linearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        }
        priceRow.addView(leftPrice, ui.linearParams(ui.scaled(230.0f), -1));

        // Right price area
        ViewGroup rightPrice = createCenteredLayout(true);
        rightPrice.addView(createPriceLabel(DonUiFactory.formatGrams(prices[1]), " / " + extraDays + " дней"));

        // Permanent Platinum, meaning "vr" of 3 or more with no expiry time, shows an owned chip.
        // Timed Platinum gets an extend button.
        if (vipTier >= 3 && vipExpiresAt <= 0L) {
            TextView ownedBtn = ui.createChipView("Уже ваша", 50.0f, 16.0f);
            rightPrice.addView(ownedBtn, ui.linearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        } else {
            TextView rightActionBtn = ui.primaryButton((vipTier >= 3) ? "Продлить" : "Выбрать", 50.0f, 18.0f, v -> onPlatinumClick(v));
            rightPrice.addView(rightActionBtn, ui.linearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        }

        priceRow.addView(rightPrice, ui.linearParams(ui.scaled(230.0f), -1));

        panel.addView(priceRow, ui.linearParams(-1, ui.scaled(118.0f)));

        return wrapViewWithHeight(panel, 744.0f);
    }

    /**
     * Offer for the catalog car with this model id, sending "dncar <id>". Returns null when no row
     * matches.
     */
    public final Offer vehicleItem(int vehicleCode) {
        for (int index = 0; index < cars.length(); index++) {
            JSONArray car = cars.optJSONArray(index);
            if (car != null && car.optInt(0) == vehicleCode) {
                Offer entry = new Offer();
                entry.command = "dncar " + vehicleCode;
                entry.title = car.optString(1);
                entry.price = car.optInt(3);
                entry.image = "veh_" + vehicleCode + ".webp";
                entry.description = car.optString(2) + " · только в донате · встанет в свободный слот, нет слота - в инвентарь";
                return entry;
            }
        }
        return null;
    }

    /**
     * Queues "dnco <id>" at once, with no dialog.
     */
    public final void onCaseOpenClick(int caseId, View view) {
        pushHistory("dnco " + caseId);
    }

    /**
     * A tint over the whole cell plus a stripe on the start edge at least 1 px wide. 8388723 is
     * START | FILL_VERTICAL, so the stripe runs the full height.
     */
    public final LayerDrawable buildSeparatorDrawable() {
        GradientDrawable line = new GradientDrawable();
        line.setColor(352292864);

        GradientDrawable line2 = new GradientDrawable();
        line2.setColor(1509920768);

        LayerDrawable separator = new LayerDrawable(new GradientDrawable[]{line, line2});
        separator.setLayerWidth(1, Math.max(1, ui.scaled(1.0f)));
        separator.setLayerGravity(1, 8388723);
        return separator;
    }

    /**
     * Offer to buy the catalog case with this id, sending "dncs <id>". Returns null when the case
     * is not listed.
     */
    public final Offer objectItem(int slotIndex) {
        JSONArray slot = findSlot(slotIndex);
        if (slot == null) {
            return null;
        }

        Offer entry = new Offer();
        entry.command = "dncs " + slotIndex;
        entry.title = slot.optString(1);
        entry.price = slot.optInt(2);
        entry.image = "obj_" + CASE_OBJECTS.get(slotIndex) + ".webp";
        entry.description = "Ляжет в инвентарь - открыть можно там или здесь";
        return entry;
    }

    // Remembers the value only when its view gains focus.
    public final void rememberFocus(String value, View view, boolean hasFocus) {
        if (hasFocus) {
            this.focusTag = value;
        }
    }

    /**
     * START | TOP params offset by scaled left and top margins.
     */
    public final FrameLayout.LayoutParams buildMarginParams(int width, int height, float leftMarginDp, float topMarginDp) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, 8388659);
        params.leftMargin = ui.scaled(leftMarginDp);
        params.topMargin = ui.scaled(topMarginDp);
        return params;
    }

    /**
     * Offer for the kit at this list index. The command carries the kit's own id [0], not the
     * index.
     */
    public final Offer buildKitItem(int index) {
        JSONArray array = itemList.optJSONArray(index);
        if (array == null) {
            return null;
        }
        Offer item = new Offer();
        item.command = "dnkit " + array.optInt(0);
        item.title = array.optString(1);
        item.price = array.optInt(9);
        item.image = "veh_" + array.optInt(3) + ".webp";
        item.description = formatItemTitle(array, false);
        return item;
    }

    public final boolean onEditorAction(Runnable action, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // With no action given, "done" falls back to hideKeyboard. Returning true consumes the key
            // event.
            if (action != null) {
                action.run();
            } else {
                hideKeyboard();
            }
            return true;
        }
        // Other actions return false, so the field's default handling still runs.
        return false;
    }

    /**
     * END | BOTTOM params with scaled right and bottom margins.
     */
    public final FrameLayout.LayoutParams cornerParams(int width, int height, float right, float bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, 8388693);
        params.rightMargin = ui.scaled(right);
        params.bottomMargin = ui.scaled(bottom);
        return params;
    }

    /**
     * Finds the LANGUAGES row by id, not by position, and builds its offer with price slot 11.
     * Returns null for unknown ids.
     */
    public final Offer buildLanguageItem(int id) {
        for (Object[] language : DonateScreen.LANGUAGES) {
            // The Integer is unboxed before the compare, so this compares values.
            if ((Integer) language[0] != id) {
                continue;
            }
            Offer item = new Offer();
            item.command = "dnsv " + id;
            item.title = language[1] + " \u044f\u0437\u044b\u043a";
            item.price = parseLevelPrices()[11];
            item.icon = "chat";
            item.description = "\u0421\u0440\u0430\u0437\u0443 \u0432 \u0441\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u0441\u0442\u0432\u0435";
            return item;
        }
        return null;
    }

    public final void onOfferClick(int index, View view) {
        openOffer(buildKitItem(index));
    }

    /**
     * Price text formatted by formatGrams in bold, in the accent colour.
     */
    public final TextView makeTextView(int price, float size) {
        return ui.text(DonUiFactory.formatGrams(price), size, -28672, ui.nunitoSansBold);
    }

    /**
     * Power +1 offer. The current level comes from "st"[0], and is 0 when the list is missing.
     */
    public final Offer buildPowerItem() {
        Offer item = new Offer();
        JSONArray array = profile.optJSONArray("st");
        item.command = "dnsv 14";
        item.title = "\u0421\u0438\u043b\u0430: +1 \u0443\u0440\u043e\u0432\u0435\u043d\u044c";
        item.price = parseLevelPrices()[10];
        item.icon = "power";
        item.description = new StringBuilder()
                .append("\u0421\u0435\u0439\u0447\u0430\u0441 \u0443\u0440\u043e\u0432\u0435\u043d\u044c ")
                .append(array != null ? array.optInt(0) : 0).toString();
        return item;
    }

    /**
     * Stores the picked number and rebuilds. The name field keeps its text through formValues and
     * gets the focus back through restoreFocus if it had it.
     */
    public final void onFamilyNumberClick(int familyNumber, View view) {
        this.familyNumber = familyNumber;
        refreshScreen();
    }

    /**
     * Rebuilds everything that depends on state: tabs, header counters, bonus badge, sidebar,
     * content margins, page title and body, then the dialog and the focus. Returns early until
     * buildLayout has created the factory.
     */
    public final void refreshScreen() {
        if (ui == null) {
            return;
        }
        boolean casesTab = "cases".equals(currentTab);
        headerLayout.removeAllViews();
        addTab("\u041c\u0430\u0433\u0430\u0437\u0438\u043d", !casesTab, false, "shop");
        addTab("\u041a\u0435\u0439\u0441\u044b", casesTab, hasNewCases(), "cases");
        // The counters show an ellipsis until a profile arrives. "m" fills the $ counter and "g"
        // the gold counter.
        balanceMoney.setText(profile != null ? DonUiFactory.formatThousands(profile.optLong("m", 0L)) : "\u2026");
        goldView.setText(profile != null ? DonUiFactory.formatThousands(profile.optLong("g", 0L)) : "\u2026");
        int multiplier = profile != null ? profile.optInt("x", 0) : 0;
        int sale = profile != null ? profile.optInt("sale", 0) : 0;
        // A multiplier above 1 takes precedence over a sale.
        if (multiplier > 1) {
            bonusBadge.setText("X" + multiplier + " \u043d\u0430 \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435");
            bonusBadge.setVisibility(0);
        } else if (sale > 0) {
            bonusBadge.setText("-" + sale + "% \u0441\u0435\u0433\u043e\u0434\u043d\u044f");
            bonusBadge.setVisibility(0);
        } else {
            bonusBadge.setVisibility(8);
        }
        sidebar.setVisibility(!casesTab ? 0 : 8);
        if (!casesTab) {
            renderSidebar();
        }
        // the sidebar takes the left side of the shop tab, cases use the full width
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
        layoutParams.leftMargin = ui.scaled(casesTab ? 20.0F : 260.0F);
        layoutParams.rightMargin = ui.scaled(20.0F);
        layoutParams.topMargin = ui.scaled(88.0F);
        layoutParams.bottomMargin = ui.scaled(16.0F);
        contentFrame.setLayoutParams(layoutParams);
        String[] page;
        if (casesTab) {
            page = CASES_CATEGORY;
        } else {
            page = categoryById(currentPage);
        }
        nameView.setText(page[3]);
        // On the VIP page with a profile, the subtitle becomes the status text.
        durationView.setText("vip".equals(page[0]) && profile != null ? buildVipStatusText() : page[4]);
        // The scroll offset is read before the body is cleared and restored after layout, so data
        // updates keep the position. Page and tab switches reset it to 0 first, so they start at
        // the top.
        int scrollY = scrollView.getScrollY();
        bodyLayout.removeAllViews();
        View content;
        if (profile == null) {
            content = createEmptyMessage("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026");
        } else {
            // A failing page builder is logged and replaced by an error message, so the refresh
            // still completes.
            try {
                content = getTabView(page[0]);
            } catch (Exception exception) {
                Log.e(TAG, "page " + page[0] + ": " + exception);
                content = createEmptyMessage("\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0440\u0430\u0437\u0434\u0435\u043b");
            }
        }
        bodyLayout.addView(content, ui.linearParams(-1, -2));
        scrollView.post(() -> scrollToY(scrollY));
        // The dialog is rebuilt as well, so its balance lines use the new profile.
        refreshPanel();
        restoreFocus();
    }

    /**
     * Turns a service key into a dialog offer. The icon comes from iconFor unless a branch sets
     * its own.
     */
    public final Offer buildActionEntry(String key) {
        int[] prices = parseLevelPrices();
        Offer item = new Offer();
        // Keys in SERVICE_CODES get price and description from buildMenuItem; other keys go through
        // the switch below.
        if (SERVICE_CODES.containsKey(key)) {
            ServiceEntry price = buildMenuItem(key);
            JSONArray array = profile.optJSONArray("sl");
            item.command = "dnsv " + SERVICE_CODES.get(key);
            // The slot title uses the next slot number. Example: "sl"[0] = 2 open slots gives slot
            // 3.
            item.title = "gw".equals(key)
                    ? "\u0421\u043d\u044f\u0442\u044c \u043e\u0434\u043d\u043e \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435 GunWarn"
                    : "ban".equals(key) ? "\u0421\u043d\u044f\u0442\u044c \u043e\u0434\u0438\u043d \u0431\u0430\u043d"
                    : "mu".equals(key) ? "\u0421\u043d\u044f\u0442\u044c \u043c\u0443\u0442"
                    : new StringBuilder()
                    .append("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043b\u043e\u0442 \u2116 ")
                    .append((array != null ? array.optInt(0) : 0) + 1).toString();
            item.price = price.price;
            // The card's caption from buildMenuItem becomes the dialog description.
            item.description = price.button;
            item.icon = iconFor(key);
            return item;
        }
        item.icon = iconFor(key);
        switch (key) {
            case "ph": {
                // Digits only, the same value validateAndSubmit checked.
                String number = formValues.get("ph").replaceAll("\\D+", "");
                JSONArray array = profile.optJSONArray("ph");
                item.command = "dnph " + number;
                item.title = "\u041d\u043e\u043c\u0435\u0440 " + number;
                item.price = prices[5];
                item.description = array != null && array.optInt(0) > 0
                        ? "\u0421\u0435\u0439\u0447\u0430\u0441: " + array.optInt(0) : "";
                return item;
            }
            case "rp":
                item.command = "dnrp";
                item.title = "\u041e\u0442\u0440\u0435\u043c\u043e\u043d\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442";
                item.price = prices[13];
                item.description = "\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442, \u0432 \u043a\u043e\u0442\u043e\u0440\u043e\u043c \u0432\u044b \u0441\u0438\u0434\u0438\u0442\u0435";
                return item;
            case "rs":
                item.command = "dnrs " + formValues.get("rs");
                item.title = "\u0417\u0430\u043d\u044f\u0442\u044c \u0438\u043c\u044f " + formValues.get("rs").replace('_', ' ');
                item.price = prices[4];
                item.description = "\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043d\u044f\u0442\u044b\u0445 - /rname";
                return item;
            case "fam": {
                String name = formValues.get("fam").trim();
                // Example: number 7 and the name "Wolves" send "dnfm 7 Wolves".
                item.command = "dnfm " + familyNumber + " " + name;
                item.title = "\u0421\u0435\u043c\u044c\u044f \u00ab" + name + "\u00bb";
                item.price = prices[2];
                item.icon = "family";
                item.description = "\u041d\u043e\u043c\u0435\u0440 " + familyNumber
                        + " \u00b7 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 - /fmenu";
                return item;
            }
            default:
                // Unknown keys give null, which openOffer ignores.
                return null;
        }
    }

    public final void submitFamily() {
        validateAndSubmit("fam");
    }

    /**
     * Rebuilds the backdrop's content from pendingItem and topUpShown. When topUpShown is set the
     * top-up panel is shown, otherwise the offer card.
     */
    public final void refreshPanel() {
        ViewGroup group = bottomPanel;
        if (group == null) {
            return;
        }
        group.removeAllViews();
        dialogLabel = null;
        // This reads as (nothing pending and no top-up panel) or profile not loaded. Either case
        // hides the frame.
        if (pendingItem == null && !topUpShown || profile == null) {
            bottomPanel.setVisibility(8);
            return;
        }
        LinearLayout layout = ui.createVerticalColumn();
        // Clickable, so taps inside the dialog are consumed and do not reach the backdrop's close
        // listener.
        layout.setClickable(true);
        layout.setBackground(ui.solidDrawable(-99150049, 536870911, 1.0F, 24.0F));
        layout.setPadding(ui.scaled(30.0F), ui.scaled(26.0F), ui.scaled(30.0F), ui.scaled(26.0F));
        layout.setGravity(1);
        if (topUpShown) {
            buildGoldPanel(layout);
        } else {
            addOfferCard(layout, pendingItem);
        }
        // The top-up panel is wider than the purchase dialog. Gravity 17 centres it in the frame.
        bottomPanel.addView(layout, new FrameLayout.LayoutParams(ui.scaled(topUpShown ? 640.0F : 580.0F), -2, 17));
        bottomPanel.setVisibility(0);
    }

    /**
     * Temporary VIP offer. hasDays makes the dialog show the day picker and keep the price in step
     * with it.
     */
    public final Offer buildCrownItem() {
        Offer item = new Offer();
        item.hasDays = true;
        item.icon = "crown";
        fillVipOffer(item);
        return item;
    }

    public final void onFamilyClick(View view) {
        validateAndSubmit("fam");
    }

    /**
     * Rebuilds the category list. The current page gets a highlighted background with an accent
     * bar, the kits row shows the largest kit discount when positive, and the main row shows a
     * dot.
     */
    public final void renderSidebar() {
        sidebar.removeAllViews();
        int discount = maxKitDiscount();
        for (String[] page : CATEGORIES) {
            boolean selected = page[0].equals(currentPage);
            LinearLayout layout = ui.createHorizontalRow();
            layout.setGravity(16);
            layout.setPadding(ui.scaled(16.0F), 0, ui.scaled(16.0F), 0);
            if (selected) {
                // highlighted background with an accent bar on the left edge
                GradientDrawable background = ui.solidDrawable(570396672, 14.0F);
                GradientDrawable bar = ui.solidDrawable(-28672, 2.0F);
                LayerDrawable layers = new LayerDrawable(new GradientDrawable[]{background, bar});
                // The bar is 4 by 36 units with 12 unit top and bottom insets. 8388627 is START |
                // CENTER_VERTICAL, so it sits centred at the start edge.
                layers.setLayerInset(1, 0, ui.scaled(12.0F), 0, ui.scaled(12.0F));
                layers.setLayerSize(1, ui.scaled(4.0F), ui.scaled(36.0F));
                layers.setLayerGravity(1, 8388627);
                layout.setBackground(layers);
            }
            layout.addView(ui.iconImageView(page[2], selected ? -28672 : -6645084, 24.0F));
            LinearLayout.LayoutParams params = ui.weightParams(1.0F, -2);
            params.leftMargin = ui.scaled(14.0F);
            layout.addView(ui.text(page[1], 19.0F, selected ? -1 : -3881780, ui.nunitoSansBold), params);
            if ("kits".equals(page[0]) && discount > 0) {
                TextView badge = ui.text("-" + discount + "%", 13.0F, -1, ui.nunitoSansBold);
                badge.setBackground(ui.solidDrawable(-38400, 8.0F));
                badge.setPadding(ui.scaled(8.0F), ui.scaled(3.0F), ui.scaled(8.0F), ui.scaled(3.0F));
                layout.addView(badge);
            } else if ("main".equals(page[0])) {
                View dot = new View(client);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(1);
                drawable.setColor(-28672);
                dot.setBackground(drawable);
                layout.addView(dot, ui.linearParams(ui.scaled(9.0F), ui.scaled(9.0F)));
            }
            layout.setOnClickListener(view -> onPageChanged(page, view));
            LinearLayout.LayoutParams rowParams = ui.linearParams(-1, ui.scaled(60.0F));
            rowParams.bottomMargin = ui.scaled(4.0F);
            sidebar.addView(layout, rowParams);
        }
    }

    /**
     * Platinum offer at price slot 1 for "pvd" days, 30 by default. Its description depends on
     * whether temporary VIP is active.
     */
    public final Offer buildPlatinumItem() {
        Offer item = new Offer();
        int days = profile.optInt("pvd", 0) > 0 ? profile.optInt("pvd") : 30;
        item.command = "dnsv 1";
        item.title = "Platinum VIP \u043d\u0430 " + days + " \u0434\u043d.";
        item.price = parseLevelPrices()[1];
        item.icon = "crown";
        item.description = profile.optInt("vip", 0) == 1
                ? "\u041e\u0441\u0442\u0430\u0432\u0448\u0438\u0435\u0441\u044f \u0434\u043d\u0438 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0439 VIP \u043f\u0435\u0440\u0435\u0439\u0434\u0443\u0442 \u0432 Platinum"
                : "\u0415\u0441\u043b\u0438 \u043e\u043d\u0430 \u0443\u0436\u0435 \u0435\u0441\u0442\u044c, \u0441\u0440\u043e\u043a \u043f\u0440\u043e\u0434\u043b\u0438\u0442\u0441\u044f";
        return item;
    }

    /**
     * Kit card tap that selects the kit and rebuilds, so the detail panel shows it.
     */
    public final void onOptionClick(int selectedOption, View view) {
        this.selectedIndex = selectedOption;
        refreshScreen();
    }

    /**
     * Every form key is given a non-null value, because buildActionEntry calls replaceAll and trim
     * on these values without checking.
     */
    public final void resetForm() {
        // The VIP dialog opens with 30 days.
        formValues.put("days", "30");
        formValues.put("nm", "");
        formValues.put("rs", "");
        formValues.put("ph", "");
        formValues.put("fam", "");
    }

    public final boolean isAvailable() {
        return true;
    }

    public final void onKitClick(int index, View view) {
        openOffer(buildKitItem(index));
    }

    /**
     * Gives the focus back to the field whose tag had it last and puts the cursor at the end.
     * Nothing happens when hideKeyboard has cleared the tag or the rebuilt page has no field with
     * that tag.
     */
    public final void restoreFocus() {
        String tag = this.focusTag;
        if (tag != null) {
            View container = this.container;
            if (container != null) {
                View view = container.findViewWithTag(tag);
                if (view instanceof EditText) {
                    view.requestFocus();
                    EditText text = (EditText) view;
                    text.setSelection(text.getText().length());
                }
            }
        }
    }

    // True when the profile lists an owned case, which puts a dot on the Кейсы tab
    public final boolean hasNewCases() {
        // Any positive count in "cs" lights the dot. A missing profile or list means no dot.
        JSONArray counts = profile != null ? profile.optJSONArray("cs") : null;
        for (int i = 0; counts != null && i < counts.length(); i++) {
            if (counts.optInt(i) > 0) return true;
        }
        return false;
    }
}
