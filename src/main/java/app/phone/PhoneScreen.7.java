package app.phone;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class PhoneScreen {

    // ============================================================
    //  Константы
    // ============================================================
    public static final String[] TAB_NAMES;
    // Приложения, которые открываются на самом телефоне.
    public static final Map<String, Integer> APP_IDS;

    public static final String[] ACTION_LABELS;

    public static final long SHORT_DELAY_MS = 3500L;

    public static final Map<Integer, String[]> COMMAND_MAP;

    public static final long LONG_DELAY_MS = 5000L;

    public static final long FADE_MS = 200L;

    public static final int PADDING_DP = 16;
    public static final int DAYS_PER_WEEK = 7;
    public static final float BUTTON_SIZE_DP = 34.0f;

    // ============================================================
    //  Поля состояния
    // ============================================================
    public final SAMP context;
    public final FrameLayout root;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public ViewFactory ui;

    public LinearLayout buttonRow, callRow, musicLayout, callsLayout;
    public FrameLayout inputPanel;
    public boolean visible = false;

    // Сообщения
    public final Map<Integer, ChatThread> threads = new HashMap<>();
    public final Set<Integer> seenIds = new HashSet<>();
    public String currentTab = null, mode = "", activeSection = "keys", cacheKey = "c";
    public String searchText = "", defaultAction;
    public JSONArray contacts = null, blacklist = null, musicList, messages = null;
    public int refreshSeconds = 60;
    public int activeChatId = 0, activeMessageId = 0, selectedId = -1;
    public PendingAction activeCall = null;

    public JSONObject currentObject = null;
    public final Map<String, JSONObject> cachedObjects = new HashMap<>();
    public final Map<String, JSONArray> arraysById = new HashMap<>();
    public final List<String> gpsIds = new ArrayList<>();
    public String activeKey = "", gpsName = null;
    public int callIndex = 0, callerCount = 0, selectedIndex = -1;
    public int counter, balance, pendingCount, extraCount, activeCallId;

    /** Содержимое экрана: заголовок, кнопка в шапке, тело и нижняя панель. */
    public static final class Holder {
        public String title = "";
        public View header, bodyView, footer;
        public int columns;

        public Holder() {}
    }

    /** Обрабатывает список сообщений и группирует SMS по отправителю. */
    public final void applyThreadList(JSONObject payload) throws Exception {
        JSONArray list = payload.optJSONArray("l");
        if (list == null) {
            list = new JSONArray();
        }
        // Appending needs an existing list. If "a" is set but no list exists yet, the payload
        // simply becomes the list.
        boolean append = payload.optInt("a", 0) != 0 && messages != null;
        if (append) {
            for (int i = 0; i < list.length(); i++) {
                messages.put(list.get(i));
            }
        } else {
            // Replacing the list leaves threads and seenIds untouched, so threads built from
            // earlier loads stay and their entries are not added again.
            messages = list;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONArray message = list.optJSONArray(i);
            // Only entries whose second field is 0 are grouped into threads. seenIds stops the
            // same id from being added twice when a list is loaded again or appended.
            if (message == null || message.optInt(1) != 0
                    || seenIds.contains(message.optInt(0))) {
                continue;
            }
            // The id is marked seen before the thread check, so an entry with thread 0 is skipped
            // on every later load too, not only this one.
            seenIds.add(message.optInt(0));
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
            // The thread is re-sorted after every entry, so its entries stay in compareByTime
            // order even when the payload is unordered.
            Collections.sort(thread.messages, PhoneScreen::compareByTime);
            thread.lastTime = Math.max(thread.lastTime, message.optLong(3));
            // An entry whose field 4 is 0 counts toward both unreadCount and flags. Later, flags
            // is what makes onNewSms send "smsseen".
            if (message.optInt(4) == 0) {
                thread.unreadCount++;
                thread.flags++;
            }
        }
        if (visible) {
            String activeTab = currentTab;
            if (activeTab == null || "sms".equals(activeTab) && mode.isEmpty()) {
                refreshScreen();
            }
        }
    }

    public final Holder buildNotificationPanel() {
        Holder panel = new Holder();
        JSONArray message = null;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONArray item = messages.optJSONArray(i);
            // There is no break, so with duplicate ids the last matching entry is shown.
            if (item != null && item.optInt(0) == activeMessageId) {
                message = item;
            }
        }
        // Until the entry is found, for example before the list arrives, a loading label is shown.
        if (message == null) {
            panel.title = "Уведомление";
            panel.bodyView = createLoadingLabel();
            return panel;
        }

        String title = message.optString(2, "");
        panel.title = title.isEmpty() ? "Уведомление" : cleanText(title);
        LinearLayout content = ui.createVerticalLayout();
        TextView date = ui.createText(formatDateTime(message.optLong(3)), 1.15f,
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

    public final FrameLayout makeFrame(String name, boolean sample, float sizeDp) {
        return sample ? makeAvatar(name, false, sizeDp)
                : makeIconCircle("user", 0, sizeDp);
    }

    /** Обновляет счётчики и сумму счёта на экране звонков. */
    public final void onBalanceUpdate(JSONObject payload) {
        // Counters are stored even while the phone is hidden, so they are current when it opens.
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
        if (!"keys".equals(activeSection)) {
            refreshScreen();
            return;
        }
        // On the keypad section only the text tagged "cost" changes, and the panel is not rebuilt.
        View summary = inputPanel.findViewWithTag("cost");
        if (summary instanceof TextView) {
            ((TextView) summary).setText("Счёт " + formatWithSpaces(balance)
                    + " $ · звонок 1 $");
        }
    }

    public final Holder buildNewMessagePanel() {
        Holder panel = new Holder();
        panel.title = "Новое сообщение";
        LinearLayout content = ui.createVerticalLayout();
        addHeader(content, "Кому");
        // A non-negative selectedIndex with a found contact shows that recipient as a chip with a
        // close button. Otherwise the free input with suggestions is shown.
        JSONArray target = selectedIndex >= 0 ? findContactById(selectedIndex) : null;
        if (target != null) {
            LinearLayout chip = ui.createHorizontalRow();
            chip.setPadding(ui.toPixelSize(0.45f), ui.toPixelSize(0.45f),
                    ui.toPixelSize(0.45f), ui.toPixelSize(0.45f));
            chip.setBackground(ui.createStrokedDrawable(0x24FF9000, 0x4DFF9000, 0.1f, 2f));
            chip.addView(makeAvatar(target.optString(1), target.optInt(3) != 0, 3f));
            TextView chipName = ui.createEllipsizedText(cleanText(target.optString(1)), 1.3f,
                    0xFFFFD29A, ui.fontSemiBold);
            chip.addView(chipName, ui.setMarginsDp(ViewFactory.linearParams(-2, -2),
                    0f, 0f, 0f, 0.6f));
            FrameLayout closeBox = new FrameLayout(context);
            closeBox.setBackground(ui.createSolidDrawable(0x1AFFFFFF));
            closeBox.addView(ui.createIcon("close", 0xFFF4EBE1, 1.3f),
                    ViewFactory.frameParams(ui.toPixelSize(1.3f), ui.toPixelSize(1.3f),
                            Gravity.CENTER));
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
            // callsLayout is replaced on each build, so it always points at the suggestion list
            // now on screen.
            callsLayout = ui.createVerticalLayout();
            addContactSuggestions(callsLayout);
            content.addView(callsLayout, ViewFactory.linearParams(-1, -2));
        }
        addHeader(content, "Сообщение");
        EditText message = createInputField("text", "Текст SMS", 100, 4, false, false);
        message.setPadding(ui.toPixelSize(1.3f), ui.toPixelSize(1.1f), ui.toPixelSize(1.3f),
                ui.toPixelSize(1.1f));
        content.addView(message, ViewFactory.linearParams(-1, ui.toPixelSize(12f)));
        content.addView(createCounterView("text"), ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                0.6f, 0.3f, 1.4f, 0.3f));
        panel.bodyView = content;
        panel.footer = createActionButton("Отправить", "send", 0, this::sendSmsToAll);
        return panel;
    }

    /** Переписки с сообщениями, отсортированные для списка. */
    public final List<ChatThread> sortedThreads() {
        List<ChatThread> list = new ArrayList<>();
        for (ChatThread thread : threads.values()) {
            if (!thread.messages.isEmpty()) {
                list.add(thread);
            }
        }
        Collections.sort(list, PhoneScreen::compareThreads);
        return list;
    }

    public final void onThreadClick(ChatThread thread, View view) {
        openChat(thread.id, "");
    }

    public final void onDeleteClick(View view) { onContactAction("del"); }

    public final void openSms() { onContactAction("sms"); }

    /** Добавляет новое SMS в переписку и обновляет открытый экран. */
    public final void onNewSms(JSONObject payload) {
        int threadId = payload.optInt("k", 0);
        // Thread id 0 means no thread, and the message is dropped before any state changes.
        if (threadId == 0) {
            return;
        }

        ChatThread thread = threads.get(threadId);
        if (thread == null) {
            thread = new ChatThread(threadId, payload.optString("f", ""));
            threads.put(threadId, thread);
        }
        // The label is only overwritten by a non-empty "f", so a known name is kept.
        if (!payload.optString("f", "").isEmpty()) {
            thread.label = payload.optString("f");
        }

        long time = payload.optLong("t", 0L);
        // A missing or non-positive time falls back to the current time in whole seconds, e.g.
        // 12345678 ms gives 12345.
        if (time <= 0) {
            time = System.currentTimeMillis() / 1000L;
        }

        boolean mine = payload.optInt("d", 0) != 0;
        thread.messages.add(new Object[]{mine, stripColorTags(payload.optString("x", "")),
                time, payload.optInt("o", 0) != 0});
        // В переписке хранится не больше 200 сообщений.
        if (thread.messages.size() > 200) {
            thread.messages.remove(0);
        }
        thread.lastTime = Math.max(thread.lastTime, time);

        // A message for the chat that is open right now is never counted as unread.
        boolean openThread = visible && "sms".equals(currentTab) && "chat".equals(mode)
                && activeChatId == threadId;
        if (!mine && !openThread) {
            thread.unreadCount++;
        }
        // Sending a message clears the unread count. The server is told the thread is seen only
        // while flags from a list load are pending, and then flags is cleared so this happens
        // once.
        if (mine) {
            thread.unreadCount = 0;
            if (thread.flags > 0) {
                enqueueEvent("smsseen " + threadId);
                thread.flags = 0;
            }
        }
        // Threads and counters above are updated even while the phone is hidden; only the redraw
        // is skipped.
        if (!visible) {
            return;
        }

        // Открытая переписка перерисовывается сразу и прокручивается вниз.
        if (openThread) {
            if (buttonRow != null) {
                buttonRow.removeAllViews();
                renderMessages(buttonRow, thread);
                ViewGroup parent = (ViewGroup) buttonRow.getParent();
                if (parent instanceof ScrollView) {
                    // The scroll is posted so it runs after the new rows are laid out. Run at
                    // once, it would use the old content height.
                    parent.post(() -> scrollToBottom(parent));
                }
            }
            return;
        }
        if (!mine) {
            // An incoming message for another chat is also passed to showChat before the list
            // refresh.
            showChat(threadId, threadTitle(thread), stripColorTags(payload.optString("x", "")));
        }
        String tab = currentTab;
        // Only the home screen or the plain SMS list is refreshed, so open sub-pages such as a new
        // message are not rebuilt.
        if (tab == null || "sms".equals(tab) && mode.isEmpty()) {
            refreshScreen();
        }
    }

    public final Holder buildMusicPanel() {
        Holder panel = new Holder();
        panel.title = "Музыка";
        LinearLayout content = ui.createVerticalLayout();
        content.addView(createOptionGroup(new String[][]{{"r", "Радио"},
                {"p", "Плейлист"}}, defaultAction, null, this::setSearchQuery));
        musicLayout = newRow();
        addPlaylistItems(musicLayout);
        content.addView(musicLayout, ViewFactory.linearParams(-1, -2));
        panel.bodyView = content;
        // callRow is replaced before buildPlayerPanel runs, and that same layout becomes the
        // footer.
        callRow = ui.createVerticalLayout();
        buildPlayerPanel();
        panel.footer = callRow;
        return panel;
    }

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

    public static final class ChatThread {
        public final int id;
        /**
         * Each entry is {sent by me, text, time in seconds as Long, flag}. List loads set the flag
         * to true; new messages take it from "o".
         */
        public final List<Object[]> messages = new ArrayList<>();
        public String label;
        public int unreadCount, flags;
        public long lastTime;

        public ChatThread(int id, String label) {
            this.id = id;
            // A null label becomes "", so label is never null.
            this.label = label == null ? "" : label;
        }
    }

    // ============================================================
    //  SMS-приложение
    // ============================================================

    public final Holder buildMessagesPanel() {
        // mode picks a sub-page; any other value, including "", shows the list.
        if ("chat".equals(mode)) {
            return buildChatPage();
        }
        if ("msg".equals(mode)) {
            return buildNotificationPanel();
        }
        if ("new".equals(mode)) {
            return buildNewMessagePanel();
        }
        Holder panel = new Holder();
        panel.title = "Сообщения";
        panel.header = createIconButton("pen", this::openNewMessage);
        LinearLayout content = ui.createVerticalLayout();
        List<JSONArray> notifications = getActiveCalls();
        int unread = 0;
        for (JSONArray notification : notifications) {
            if (notification.optInt(4) == 0) {
                unread++;
            }
        }
        // The second option is flagged only when at least one notification has field 4 equal to 0.
        content.addView(createOptionGroup(new String[][]{{"c", "Переписки"},
                {"n", "Уведомления"}}, cacheKey,
                new boolean[]{false, unread > 0}, this::setViewMode));
        // cacheKey "c" shows threads, and any other value shows notifications.
        if ("c".equals(cacheKey)) {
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
                // A null list means it is still loading; an empty thread set with a loaded list
                // shows the empty tile.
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
                allRead.setOnClickListener(this::onMarkAllReadClick);
                LinearLayout right = ui.createHorizontalRow();
                right.setGravity(Gravity.END);
                right.addView(ViewFactory.withPressFeedback(allRead));
                content.addView(right, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                        0f, 0.3f, 1.1f, 0f));
            }
            LinearLayout list = newRow();
            for (JSONArray notification : notifications) {
                addRow(list, buildCallRow(notification));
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
        // A contact matches when its third field equals the thread id, and the first match wins.
        // With no match and an empty label, thread 42 is titled "Аккаунт № 42".
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONArray contact = contacts.optJSONArray(i);
            if (contact != null && contact.optInt(2) == thread.id) {
                return cleanText(contact.optString(1));
            }
        }
        String label = cleanText(thread.label);
        return label.isEmpty() ? "Аккаунт № " + thread.id : label;
    }

    public final void onCardClick(JSONArray data, View anchor) {
        selectedId = data.optInt(0);
        setMode("card");
    }

    public final void callContact(JSONArray contact) {
        enqueueEvent("ccall " + contact.optInt(0));
    }

    /** Открывает приложение телефона; неизвестные отправляются на сервер. */
    public final void openApp(String app) {
        // Taxi goes through launchApp and never changes the current tab or mode.
        if ("taxi".equals(app)) {
            launchApp(4);
            return;
        }
        // Apps not in APP_IDS are not opened here; only an "app <name>" request is queued.
        if (!APP_IDS.containsKey(app)) {
            enqueueEvent("app " + app);
            return;
        }
        currentTab = app;
        mode = "";
        activeCall = null;
        if ("calls".equals(app)) {
            // A positive callIndex opens the calls app on the "rec" section. It is then reset, so
            // the next opening starts on the keypad.
            activeSection = callIndex > 0 ? "rec" : "keys";
            callIndex = 0;
        }
        if ("contacts".equals(app)) {
            enqueueEvent("con");
        }
        if ("sms".equals(app)) {
            enqueueEvent("sms");
            // Contacts are requested together with SMS only when not yet loaded, since thread
            // titles look names up in them.
            if (contacts == null) {
                enqueueEvent("con");
            }
        }
        if ("gps".equals(app)) {
            // Earlier GPS results are cleared before the new request, so the list is built from
            // the reply alone.
            gpsIds.clear();
            cachedObjects.clear();
            enqueueEvent("gps");
        }
        // The music list is requested only while none is loaded.
        if ("music".equals(app) && musicList == null) {
            enqueueEvent("muslist");
        }
        refreshScreen();
    }

    /** Сбрасывает состояние и показывает экран телефона. */
    public final void openScreen(JSONObject payload) {
        // This is read before visible is set below, so showScreen can tell a reopen of an already
        // visible phone from a first opening.
        boolean refreshingOpenScreen = visible;
        String appearance = payload.optString("a", "");
        String activeObject = payload.optString("g", "");

        // threads and seenIds are not reset here, so conversations survive closing and reopening
        // the phone.
        currentTab = null; mode = ""; activeSection = "keys";
        cacheKey = "c"; searchText = "";
        contacts = null; blacklist = null; messages = null;
        refreshSeconds = 60;
        activeChatId = 0; activeMessageId = 0; selectedId = -1;
        activeCall = null; currentObject = null;
        cachedObjects.clear(); arraysById.clear(); gpsIds.clear();
        activeKey = ""; gpsName = null; resetFields();
        activeCallId = 0; pendingCount = 0; extraCount = 0;
        balance = 0; counter = 0;

        // This is read after the reset, so values in the payload replace the zeros set above.
        readCounters(payload);
        visible = true;
        root.setVisibility(View.VISIBLE);
        context.setUiScreenVisibleSafe(16, true);
        // Построение экрана ждёт, пока корневой контейнер получит размеры.
        Runnable build = () -> showScreen(refreshingOpenScreen, appearance, activeObject);
        // A height of 0 means the root has not been laid out yet, so the build is posted to run
        // after layout.
        if (root.getHeight() > 0) {
            build.run();
        } else {
            root.post(build);
        }
    }

    public final View buildThreadRow(ChatThread thread) {
        // This takes the last entry, so the thread must have at least one; sortedThreads only
        // returns non-empty threads. Element 0 must be a Boolean and element 2 a Long, as both
        // adders store them, or the casts throw.
        Object[] message = thread.messages.get(thread.messages.size() - 1);
        String title = threadTitle(thread);
        String prefix = (boolean) message[0] ? "Вы: " : "";
        View row = createPlayerRow(makeAvatar(title, false, 4.3f), title,
                prefix + message[1], thread.unreadCount > 0,
                formatRelativeTime((long) message[2]), thread.unreadCount, false);
        row.setOnClickListener(v -> onThreadClick(thread, v));
        return ViewFactory.withPressFeedback(row);
    }

    public final void onInputFocusChange(View view, boolean hasFocus) {
        updateInputState();
    }

    public final void onReplyClick(View view) {
        showInput("reply");
    }
}
