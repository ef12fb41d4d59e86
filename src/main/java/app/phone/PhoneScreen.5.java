package app.phone;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class PhoneScreen {
    public static final int PADDING_DP = 16;
    public static final long LONG_DELAY_MS = 5000L;
    public static final float DIM_ALPHA = 0.55F;
    public static final Map<String, Integer> APP_IDS;
    public static final String[][] CALL_DIRECTIONS;
    public static final String[] TAB_NAMES;
    public static final String[] SECTION_NAMES;
    /**
     * Reassigned by chatPage, so this always points at the most recently built chat.
     */
    public LinearLayout chatList;
    public ViewFactory ui;
    public LinearLayout contactList;
    public LinearLayout recipientList;
    public int panelWidth;
    public int panelHeight;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean visible = false;
    /** Диалоги по id собеседника. */
    public final Map<Integer, ChatThread> threads = new HashMap<>();
    public final Set<Integer> seenIds = new HashSet<>();
    /**
     * Cleared by phone:reset together with threads and seenIds.
     */
    public final List<Object[]> pendingEvents = new ArrayList<>();
    public int callIndex = 0;
    public int counter = 0;
    public String currentTab = null;
    /** Внутренняя навигация поверх вкладки. */
    public String mode = "";
    public String cacheKey = "c";
    public String searchText = "";
    public JSONArray contacts = null;
    public JSONArray blacklist = null;
    public JSONArray messages = null;
    public int refreshSeconds = 60;
    public int activeChatId = 0;
    public int selectedId = -1;
    public JSONObject currentObject = null;
    public final Map<String, JSONObject> cachedObjects = new HashMap<>();
    public String gpsName = null;
    public double distance = -1.0;
    /** Значения полей ввода по именам. */
    public final Map<String, String> fieldValues = new HashMap<>();
    /** Счётчики символов полей ввода по именам. */
    public final Map<String, TextView> fieldViews;
    public int lastMusicFlag;
    public final SAMP context;
    public final FrameLayout root;

    public static final class MenuEntry {
        public String title;
        public String subtitle;
        public Runnable action;
        public boolean enabled;

        public MenuEntry() {}
    }

    public static final class ChatThread {
        public int unread;
        public int total;
        public long lastTime;
        public final List<Object[]> messages = new ArrayList<>();
        public final int peerId;
        public String name;

        public ChatThread(int peerId, String name) {
            this.peerId = peerId;
            // A null name is stored as "" so callers can use it without a null check.
            this.name = name == null ? "" : name;
        }
    }

    /** Содержимое экрана: заголовок, кнопка в шапке, тело и нижняя панель. */
    public static final class Page {
        public View headerButton;
        public View content;
        public View footer;
        public int contentMode;
        public String title = "";

        public Page() {}
    }

    /** События телефона от сервера: имя события и JSON с данными. */
    public void onEvent(String event, String payload) {
        // Any exception, including a malformed JSON payload, is caught here and logged with the
        // event name. Only that one event is lost, and the screen keeps its state. Unknown event
        // names fall through and are ignored.
        try {
            switch (event) {
                case "phone:on":
                    sendCommand("hello");
                    break;
                case "phone:open":
                    onOpen(new JSONObject(payload));
                    break;
                case "phone:state":
                    onState(new JSONObject(payload));
                    break;
                case "phone:con":
                    onContacts(new JSONObject(payload));
                    break;
                case "phone:recadd":
                    onRecentAdd(new JSONObject(payload));
                    break;
                case "phone:sms":
                    onSms(new JSONObject(payload));
                    break;
                case "phone:smsadd":
                    onSmsAdd(new JSONObject(payload));
                    break;
                // Reset clears only the conversation, call and music state. Contacts, blacklist,
                // messages and cached GPS objects are kept. The screen is redrawn afterwards so it
                // stops showing the cleared threads.
                case "phone:reset":
                    threads.clear();
                    seenIds.clear();
                    pendingEvents.clear();
                    callIndex = 0;
                    lastMusicFlag = 0;
                    refreshScreen();
                    break;
                case "phone:music":
                    onMusic(new JSONObject(payload));
                    break;
                case "phone:call":
                    onCall(new JSONObject(payload));
                    break;
                case "phone:gps":
                    onGps(new JSONObject(payload));
                    break;
                case "phone:gpsmark":
                    onGpsMark(new JSONObject(payload));
                    break;
                case "phone:note":
                    // Notes that arrive while the phone is hidden are dropped, not queued. Kind 1
                    // and kind 2 set one flag each; any other value, including a missing one (0),
                    // sets neither.
                    if (visible) {
                        JSONObject object = new JSONObject(payload);
                        int kind = object.optInt("k", 0);
                        showNote(object.optString("t", ""), kind == 1, kind == 2);
                    }
                    break;
                case "phone:close":
                    show(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            Log.e("PhoneScreen", event + ": " + e1.getMessage());
        }
    }

    /**
     * Builds the card for selectedId. Contact entries are arrays: index 0 is the id, 1 the name, 2
     * the number shown in the status line, and 3 is non-zero when online.
     */
    public final Page contactCardPage() {
        Page page = new Page();
        JSONArray array = findContact(selectedId);
        // If the contacts are not loaded yet, a loading view is shown. If they are loaded but the
        // id is absent, an empty view is shown instead.
        if (array == null) {
            page.title = "\u041a\u043e\u043d\u0442\u0430\u043a\u0442";
            page.content = contacts == null ? loadingView()
                    : emptyView("book", "\u041a\u043e\u043d\u0442\u0430\u043a\u0442 \u0443\u0434\u0430\u043b\u0451\u043d", "");
            return page;
        }
        LinearLayout layout = ui.vertical();
        layout.setGravity(1);
        // optInt returns 0 for a missing index, so an entry without index 3 counts as offline.
        boolean online = array.optInt(3) != 0;
        FrameLayout avatarView = avatar(array.optString(1), online, 9.6F);
        layout.addView(avatarView, ui.withMargins(ViewFactory.linearParams(ui.px(9.6F), ui.px(9.6F)), 1.0F, 0.0F, 1.5F, 0.0F));
        TextView nameView = ui.text(formatName(array.optString(1)), 2.3F, -726047, ui.boldFont);
        nameView.setGravity(17);
        layout.addView(nameView);
        TextView statusView = ui.text("", 1.3F, -1795888159, ui.regularFont);
        statusView.setGravity(17);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (online) {
            builder.append("\u0432 \u0441\u0435\u0442\u0438");
            // The span is set before the account part is appended. That way it colours only the
            // online text, and the number keeps the default colour.
            builder.setSpan(new ForegroundColorSpan(-12724596), 0, builder.length(), 0);
        } else {
            builder.append("\u043d\u0435 \u0432 \u0441\u0435\u0442\u0438");
        }
        builder.append(" \u00b7 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u2116 ")
                .append(String.valueOf(array.optInt(2)));
        statusView.setText(builder);
        layout.addView(statusView, ui.withMargins(ViewFactory.linearParams(-2, -2), 0.4F, 0.0F, 0.0F, 0.0F));
        ViewGroup group = ui.horizontal();
        group.addView(actionButton("call", "\u041f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c", -12724596, () -> callContact()),
                ViewFactory.weightParams(1.0F));
        group.addView(actionButton("chat", "SMS", -11549697, () -> smsContact()),
                ui.withMargins(ViewFactory.weightParams(1.0F), 0.0F, 0.0F, 0.0F, 0.8F));
        group.addView(actionButton("pen", "\u0418\u043c\u044f", -19647, () -> renameContact()),
                ui.withMargins(ViewFactory.weightParams(1.0F), 0.0F, 0.0F, 0.0F, 0.8F));
        layout.addView(group, ui.withMargins(ViewFactory.linearParams(-1, -2), 2.2F, 0.0F, 0.0F, 0.0F));
        View deleteRow = listRow(iconBadge("trash", 1, 4.3F),
                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0438\u0437 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432",
                -19282, null, -1795888159, null);
        deleteRow.setOnClickListener(v -> onDeleteContactClick(v));
        layout.addView(ViewFactory.clickable(deleteRow), ui.withMargins(ViewFactory.linearParams(-1, -2), 1.0F, 0.0F, 0.0F, 0.0F));
        page.content = layout;
        return page;
    }

    public final int badgeCount(String tab) {
        // The calls tab shows callIndex and the sms tab shows the unread count. Every other tab
        // shows 0.
        if ("calls".equals(tab)) {
            return callIndex;
        }
        if ("sms".equals(tab)) {
            return unreadSmsCount();
        }
        return 0;
    }

    public final void onContactRowClick(JSONArray array, View view) {
        // The row's entry carries the contact id at index 0, and the clicked view is ignored.
        openContact(array.optInt(0));
    }

    public final void sendServiceCommand(int id) {
        sendCommand("svc " + id);
    }

    public final void onGps(JSONObject object) {
        String section = object.optString("s", "");
        // An empty section updates the main GPS object. A non-empty section is stored under its
        // own key and overwrites any earlier object for that key.
        if (section.isEmpty()) {
            currentObject = object;
            JSONArray mark = object.optJSONArray("m");
            if (mark != null) {
                gpsName = mark.optString(0);
                distance = mark.optDouble(1, -1.0);
            } else {
                gpsName = null;
            }
        } else {
            cachedObjects.put(section, object);
        }
        // The redraw runs only while the GPS tab is on screen. Otherwise the data waits until the
        // tab is built again.
        if (visible && "gps".equals(currentTab)) {
            refreshGps();
        }
    }

    public final Page chatPage() {
        Page page = new Page();
        // A missing thread gives an empty page instead of failing.
        ChatThread thread = threads.get(activeChatId);
        if (thread == null) {
            page.title = "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f";
            page.content = emptyView("chat",
                    "\u041f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0430 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430",
                    "");
            return page;
        }
        page.title = threadTitle(thread);
        JSONArray array = findContactByPeer(thread.peerId);
        // The call button appears only when the peer is also in the contacts.
        if (array != null) {
            page.headerButton = headerButton("call", () -> callNumber(array));
        }
        // chatList is reassigned on every build so later updates go to the list currently on
        // screen.
        LinearLayout layout = chatList = ui.vertical();
        ui.padding(layout, 0.0F, 0.0F, 0.4F, 0.0F);
        fillChat(chatList, thread);
        page.content = chatList;
        page.contentMode = 2;
        ViewGroup group = ui.vertical();
        LinearLayout inputRow = ui.horizontal();
        inputRow.setGravity(80);
        EditText text = inputField("reply", "SMS", 100, 2, false, false);
        text.setMinLines(2);
        text.setMaxHeight(ui.px(10.6F));
        text.setVerticalScrollBarEnabled(true);
        inputRow.addView(text, ViewFactory.weightParams(1.0F));
        FrameLayout sendButton = new FrameLayout(context);
        sendButton.setBackground(ui.shape(0.0F).circle().gradient(135.0F, -19647, -38400));
        sendButton.addView(ui.icon("send", -14872571, 1.9F), ViewFactory.frameParams(ui.px(1.9F), ui.px(1.9F), 17));
        sendButton.setOnClickListener(v -> onSendClick(v));
        View view = ViewFactory.clickable(sendButton);
        inputRow.addView(view, ui.withMargins(ViewFactory.linearParams(ui.px(4.0F), ui.px(4.0F)), 0.0F, 0.0F, 0.0F, 0.7F));
        group.addView(inputRow, ViewFactory.linearParams(-1, -2));
        // The counter uses the same "reply" key as the input. onFieldChanged finds it through
        // fieldViews by that key.
        group.addView(counterView("reply"), ui.withMargins(ViewFactory.linearParams(-1, -2), 0.6F, 0.3F, 0.0F, 0.3F));
        page.footer = group;
        return page;
    }

    /**
     * Linear scan over the loaded blacklist. Entries that are not arrays are skipped, and the
     * first entry whose index 0 matches wins. Returns null when the blacklist is not loaded yet.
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
        // Element 0 of the tab entry is the key passed to openTab.
        openTab(tab[0]);
    }

    public final void openBlacklistAdd() {
        navigate("bladd");
    }

    public final void onGpsMark(JSONObject object) {
        String name = object.optString("n", "");
        // An empty name clears the mark but leaves distance unchanged.
        if (name.isEmpty()) {
            gpsName = null;
        } else {
            gpsName = name;
            distance = object.optDouble("d", -1.0);
        }
        // No redraw happens while mode is "num", even on the GPS tab.
        if (visible && "gps".equals(currentTab) && !"num".equals(mode)) {
            refreshGps();
        }
    }

    public final Page contactsPage() {
        // mode selects a sub-page of the contacts tab. Any other value, including "", falls
        // through to the list.
        if ("card".equals(mode)) {
            return contactCardPage();
        }
        if ("add".equals(mode)) {
            return inputPage("\u041d\u043e\u0432\u044b\u0439 \u043a\u043e\u043d\u0442\u0430\u043a\u0442", "add",
                    "ID, \u043d\u0438\u043a \u0438\u043b\u0438 \u043d\u043e\u043c\u0435\u0440",
                    "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b",
                    "ID - \u0435\u0441\u043b\u0438 \u0438\u0433\u0440\u043e\u043a \u0432 \u0441\u0435\u0442\u0438, \u043d\u0438\u043a - \u043a\u0430\u043a Ivan_Ivanov, \u043d\u043e\u043c\u0435\u0440 - \u0446\u0438\u0444\u0440\u0430\u043c\u0438",
                    24);
        }
        if ("ren".equals(mode)) {
            return inputPage("\u0418\u043c\u044f \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u0430", "ren",
                    "\u0418\u043c\u044f", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c",
                    "\u041a\u0430\u043a \u043a\u043e\u043d\u0442\u0430\u043a\u0442 \u0431\u0443\u0434\u0435\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d \u0443 \u0432\u0430\u0441: \u043e\u0442 1 \u0434\u043e 20 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432",
                    20);
        }
        if ("bl".equals(mode)) {
            return blacklistPage();
        }
        if ("bladd".equals(mode)) {
            return inputPage("\u0412 \u0447\u0451\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a", "bladd",
                    "ID, \u043d\u0438\u043a \u0438\u043b\u0438 \u043d\u043e\u043c\u0435\u0440",
                    "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u0447\u0451\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a",
                    "\u041a\u0442\u043e \u0432 \u0447\u0451\u0440\u043d\u043e\u043c \u0441\u043f\u0438\u0441\u043a\u0435, \u043d\u0435 \u0434\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u0441\u044f \u0432\u0430\u043c \u0438 \u043d\u0435 \u043d\u0430\u043f\u0438\u0448\u0435\u0442 SMS",
                    24);
        }
        Page page = new Page();
        page.title = "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b";
        page.headerButton = headerButton("plus", () -> openAddContact());
        LinearLayout layout = ui.vertical();
        ViewGroup searchBox = new FrameLayout(context);
        View searchField = inputField("q", "\u041f\u043e\u0438\u0441\u043a \u043f\u043e \u0438\u043c\u0435\u043d\u0438", 24, 1, false,
                false);
        int padLeft = ui.px(3.8F);
        int padRight = ui.px(1.3F);
        int blacklistSize = 0;
        searchField.setPadding(padLeft, 0, padRight, 0);
        searchBox.addView(searchField, new FrameLayout.LayoutParams(-1, ui.px(4.0F)));
        ImageView searchIcon = ui.icon("search", -1795888159, 1.8F);
        FrameLayout.LayoutParams params = ViewFactory.frameParams(ui.px(1.8F), ui.px(1.8F), 8388627);
        params.leftMargin = ui.px(1.2F);
        searchBox.addView(searchIcon, params);
        layout.addView(searchBox, ViewFactory.linearParams(-1, ui.px(4.0F)));
        JSONArray list = this.blacklist;
        if (list != null) {
            blacklistSize = list.length();
        }
        View blacklistRow = listRow(iconBadge("ban", 1, 4.3F), "\u0427\u0451\u0440\u043d\u044b\u0439 \u0441\u043f\u0438\u0441\u043e\u043a",
                -726047,
                this.blacklist == null ? "\u2026"
                : blacklistSize > 0
                ? blacklistSize + " " + plural(blacklistSize, "\u0447\u0435\u043b\u043e\u0432\u0435\u043a",
                "\u0447\u0435\u043b\u043e\u0432\u0435\u043a\u0430", "\u0447\u0435\u043b\u043e\u0432\u0435\u043a")
                : "\u043f\u0443\u0441\u0442\u043e", -1795888159, chevron());
        blacklistRow.setOnClickListener(v -> onBlacklistClick(v));
        layout.addView(ViewFactory.clickable(blacklistRow), ui.withMargins(ViewFactory.linearParams(-1, -2), 1.0F, 0.0F, 0.0F, 0.0F));
        addSectionTitle(layout, "\u041a\u043e\u043d\u0442\u0430\u043a\u0442\u044b"
                + (contacts != null ? " \u00b7 " + contacts.length() + " \u0438\u0437 " + refreshSeconds : ""));
        // contactList is replaced on each build, so search input refills the list that is actually
        // shown.
        fillContacts(contactList = column());
        layout.addView(contactList, ViewFactory.linearParams(-1, -2));
        page.content = layout;
        return page;
    }

    /** Кнопка во всю ширину: style 1 - красная, 2 - прозрачная, иначе оранжевая. */
    public final View button(String text, String icon, int style, View.OnClickListener listener) {
        LinearLayout layout = ui.horizontal();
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
            layout.setBackground(ui.shape(1.6F).gradient(135.0F, -34192, -1955810));
        } else if (style == 2) {
            layout.setBackground(ui.rounded(352321535, 1.6F));
        } else {
            layout.setBackground(ui.shape(1.6F).gradient(135.0F, -19647, -38400).stroke(352321535, ui.scaled(0.05F)));
        }
        // Without an icon, the spacer is skipped too, so the text stays centred.
        if (icon != null) {
            layout.addView(ui.icon(icon, color, 1.9F));
            layout.addView(ui.spacer(0.7F, 0.0F));
        }
        layout.addView(ui.text(text, 1.5F, color, ui.boldFont));
        layout.setOnClickListener(listener);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, ui.px(4.6F)));
        return ViewFactory.clickable(layout);
    }

    public final void focusInput(View view) {
        // Focus and the keyboard are only requested while the phone is shown and the view is
        // attached. The cast requires the view to be an EditText.
        if (visible && view.getParent() != null) {
            view.requestFocus();
            EditText text = (EditText) view;
            // Puts the cursor after any existing text.
            text.setSelection(text.getText().length());
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService("input_method");
            if (inputManager != null) {
                inputManager.showSoftInput(view, 1);
            }
        }
    }

    public final void removeFromBlacklist(JSONArray array) {
        sendCommand("bldel " + array.optInt(0));
    }

    public final void onFieldChanged(String key, String value) {
        // The value is stored before either list is refilled.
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
                fillRecipients(this.recipientList);
            }
        }
        TextView view = fieldViews.get(key);
        if (view != null) {
            // value must not be null here. Only fields registered in fieldViews get a counter
            // update.
            view.setText(counterText(value.length()));
        }
    }
}
