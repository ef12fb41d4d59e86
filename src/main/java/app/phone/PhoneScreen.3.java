package app.phone;
import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import ru.alrivio.mobile.core.SAMP;

// Экран телефона: приложения, сообщения, музыка и вызовы.
public class PhoneScreen {
    public static final long SHORT_DELAY_MS = 3500L;
    public static final long LONG_DELAY_MS = 5000L;
    public static final long FADE_MS = 200L;
    public static final int DAYS_PER_WEEK = 7;
    public static final int MAX_TEXT_LENGTH = 100;
    public static final int ITEM_MARGIN_DP = 20;
    public static final float DIM_ALPHA = 0.55f;
    public static final Object[][] CALL_BUTTONS;
    // Быстрый доступ к приложению по короткому имени
    public static final Map<String, Integer> APP_IDS;
    public static final String[] TAB_NAMES;
    public static final Map<Integer, String[]> APPS_BY_ID;
    public PhoneViews.Panel actionSheet;
    public PhoneViews.Panel bottomBarRight;
    public TextView positionLabel;
    public TextView durationLabel;
    public TextView dialText;
    public LinearLayout buttonRow;
    public FrameLayout fabLayout;
    public FrameLayout chatPanel;
    public FrameLayout inputPanel;
    public FrameLayout callBanner;
    public FrameLayout centerFrame;
    public FrameLayout callPanel;
    public TextView nameView;
    public TextView headerLabel;
    public TextView dateView;
    public TextView clockView;
    public UiFactory ui;
    public LinearLayout bottomBar;
    public LinearLayout callsLayout;
    public int callerCount;
    public int balance;
    public int pendingCount;
    public int statusValue;
    public int activeCallId;
    public MediaPlayer player;
    public LinearLayout callRow;
    public LinearLayout musicLayout;
    public FrameLayout dimLayer;
    public PhoneViews.StatusIcon callDialog;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean visible = false;
    public final Map<Integer, ChatThread> chatThreads = new HashMap<>();
    public int counter = 0;
    public String currentTab = null;
    public String pendingText = "";
    public String listMode = "keys";
    public String listFilter = "c";
    public String searchQuery = "";
    public JSONArray contacts = null;
    public JSONArray messages = null;
    public int activeChatId = 0;
    public int selectedId = -1;
    public PendingAction activeCall = null;
    public String activeKey = "";
    public final Map<String, String> fieldValues = new HashMap<>();
    public int selectedIndex = -1;
    public final List<TextView> tabViews;
    public final Map<String, TextView> fieldViews;
    public final List<ValueAnimator> animators;
    public String defaultAction;
    public String callType;
    public String playState;
    public String currentTrack;
    public int currentTrackIndex;
    public int lastMusicFlag;
    public boolean musicLoaded;
    public boolean musicPanelReady;
    public final Runnable animTask;
    public final Runnable statusTask;
    public final Runnable hideChatRunnable;
    public final Runnable clockTask;
    public final SAMP context;
    public final FrameLayout root;

    // Несколько чатов держим отдельно, не смешивая разные диалоги.
    public static final class ChatThread {
        public final int id;
        public final List<Object[]> messages = new ArrayList<>();
        public String label;
        public int unreadCount;
        public int flags;
        public long lastTime;

        public ChatThread(int identifier, String name) {
            id = identifier;
            // A null name is stored as "", so label is never null.
            label = name == null ? "" : name;
        }
    }

    public final void showScreen(boolean reuseLayout, String appId, String text) {
        // Does nothing while the phone is closed, so a closed panel is never rebuilt by this call.
        if (!visible) return;
        // The layout is rebuilt when reuse is not requested or after closePanel has set ui to
        // null.
        if (!reuseLayout || ui == null) {
            buildLayout();
        }
        nameView.setVisibility(View.GONE);
        callPanel.setVisibility(View.GONE);
        // Removing before posting keeps only one clockTask queued when the screen is shown again.
        uiHandler.removeCallbacks(clockTask);
        uiHandler.post(clockTask);
        if (APP_IDS.containsKey(appId)) {
            openApp(appId);
            // For "gps" the text must not be null, since isEmpty is called on it directly.
            if ("gps".equals(appId) && !text.isEmpty()) addGps(text);
        } else {
            refreshScreen();
        }
        refreshCallBanner();
        ViewCompat.requestApplyInsets(root);
    }

    // Полная остановка воспроизведения с очисткой подписи трека.
    public final void resetPlayback() {
        stopPlayback();
        playState = "stop";
        currentTrack = "";
        sendMusicState();
        updateMusicUi();
    }

    public final void cancelAnimators() {
        // Each animator is cancelled before the list is cleared, and the list is empty afterward.
        for (ValueAnimator animator : animators) {
            animator.cancel();
        }
        animators.clear();
    }

    public final void addCaption(LinearLayout target, String text) {
        target.addView(createCaptionLabel(text), ui.setMarginsDp(UiFactory.linearParams(-2, -2), 1.8f, 0.4f, 0.8f, 0.4f));
    }

    public final void closePanel(boolean notify) {
        if (!visible) return;
        // Cleared first so that a second call, or showScreen, returns early from here on.
        visible = false;
        // Runs before removeAllViews, while the focused view and window token still belong to
        // root.
        hideKeyboard();
        // Queued tasks are removed before the view fields are nulled, so none of them runs against
        // a null view.
        uiHandler.removeCallbacks(clockTask);
        uiHandler.removeCallbacks(statusTask);
        uiHandler.removeCallbacks(hideChatRunnable);
        // Останавливаем все анимации
        cancelAnimators();
        activeCall = null;
        root.setVisibility(View.GONE);
        root.removeAllViews();
        // Обнуляем ссылки на UI-объекты для освобождения памяти
        ui = null;
        callPanel = centerFrame = callBanner = inputPanel = chatPanel = fabLayout = null;
        dialText = clockView = dateView = headerLabel = nameView = null;
        buttonRow = callsLayout = bottomBar = null;
        musicLayout = callRow = null;
        dimLayer = null;
        callDialog = null;
        bottomBarRight = null;
        actionSheet = null;
        durationLabel = positionLabel = null;
        // tabViews holds the clock added in buildCallScreen, so it must be emptied along with the
        // views.
        tabViews.clear();
        fieldViews.clear();
        if (notify) enqueueEvent("close");
        context.setUiScreenVisibleSafe(16, false);
    }

    // ---------- Номера ----------

    public final void dialNumber(int number, View view) {
        enqueueEvent("dial " + number);
    }

    // ---------- Строковые помощники ----------

    public final String statusText(JSONArray track) {
        // Checks run in priority order: an explicit track label, no track, loading, paused, then
        // the plain or "r" form.
        if (!currentTrack.isEmpty()) return currentTrack;
        if (track == null) return "Радио и свой плейлист";
        if ("load".equals(playState)) return "Подключение…";
        if ("pause".equals(playState)) return "Пауза · " + track.optString(1);
        return "r".equals(callType) ? "В эфире · " + track.optString(1) : track.optString(1);
    }

    // Обработчик отправки полей ввода.
    public final void handleAction(String action) {
        // Runs of whitespace become one space and the ends are trimmed; a field with no entry
        // gives "".
        String value = fieldValues.containsKey(action) ? fieldValues.get(action).replaceAll("\\s+", " ").trim() : "";
        if ("add".equals(action) || "bladd".equals(action)) {
            if (value.isEmpty()) { showStatus("Введите ID, ник или номер", false, false); return; }
            // Spaces become underscores, so "John   Smith" is sent as "cadd John_Smith".
            enqueueEvent(("add".equals(action) ? "cadd " : "bladd ") + value.replaceAll("\\s+", "_"));
            fieldValues.put(action, "");
            setMode("add".equals(action) ? "" : "bl");
            return;
        }
        if ("gnum".equals(action)) {
            int number = 0;
            // Unparsable input leaves 0, which the next check rejects together with negative
            // numbers.
            try { number = Integer.parseInt(value); } catch (Exception ignored) {}
            if (number <= 0) { showStatus("Введите номер цифрами", false, false); return; }
            enqueueEvent("gpsnum " + activeKey + " " + number);
            return;
        }
        if ("ren".equals(action)) {
            // The limit of 1 to 20 characters applies after whitespace has been collapsed.
            if (value.isEmpty() || value.length() > 20) { showStatus("Имя - от 1 до 20 символов", false, false); return; }
            enqueueEvent("cren " + selectedId + " " + value);
            setMode("card");
            return;
        }
        // Both message kinds are cut to MAX_TEXT_LENGTH, so 130 characters are sent as the first
        // 100.
        if (("reply".equals(action) || "text".equals(action)) && value.length() > MAX_TEXT_LENGTH) value = value.substring(0, MAX_TEXT_LENGTH);
        if ("reply".equals(action)) {
            // An empty reply or no open chat (id 0) is ignored without a status message.
            if (!value.isEmpty() && activeChatId != 0) {
                enqueueEvent("smsk " + activeChatId + " " + value);
                fieldValues.put(action, "");
                refreshScreen();
            }
            return;
        }
        if ("to".equals(action)) {
            View text = inputPanel.findViewWithTag("in:text");
            if (text != null) text.requestFocus();
            return;
        }
        if ("text".equals(action)) {
            // Expects an entry under "to" in fieldValues.
            String to = fieldValues.get("to").trim().replaceAll("\\s+", "_");
            // A selected contact takes priority over the typed recipient.
            JSONArray contact = selectedIndex >= 0 ? findContactById(selectedIndex) : null;
            if (contact == null && to.isEmpty()) { showStatus("Укажите, кому отправить", false, false); return; }
            if (value.isEmpty()) { showStatus("Введите текст сообщения", false, false); return; }
            fieldValues.put("text", "");
            fieldValues.put("to", "");
            selectedIndex = -1;
            // Element 2 of the contact is used as the chat id both for sending and for opening the
            // chat.
            if (contact != null) { enqueueEvent("smsk " + contact.optInt(2) + " " + value); openChat(contact.optInt(2), ""); }
            else { enqueueEvent("smsto " + to + " " + value); setMode(""); }
        }
    }

    // Строка уведомления.
    public final View buildCallRow(JSONArray contact) {
        // A nonzero element 4 turns off the two flags passed to the row.
        boolean hidden = contact.optInt(4) != 0;
        String number = contact.optString(2, "");
        FrameLayout icon = makeIconCircle("bell", 2, 4.3f);
        LinearLayout row = createPlayerRow(icon,
            number.isEmpty() ? "Уведомление" : cleanText(number), stripColorTags(contact.optString(5)), !hidden,
            formatRelativeTime(contact.optLong(3)), 0, !hidden);
        row.setOnClickListener(view -> onCallItemClick(contact, view));
        return UiFactory.withPressFeedback(row);
    }

    public final void hideKeyboard() {
        // Any failure while hiding the keyboard is ignored so that closing continues.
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
        int playing = isPlaying() ? 1 : 0;
        // Only changes are reported. Two calls while playing send "mus 1" once, and since the flag
        // starts at 0, a stopped state is not sent at startup.
        if (playing == lastMusicFlag) return;
        lastMusicFlag = playing;
        enqueueEvent("mus " + playing);
    }

    public final void addContactSuggestions(LinearLayout target) {
        if (contacts == null) return;
        // Expects an entry under "to". Matching ignores case using Locale.ROOT.
        String query = fieldValues.get("to").trim().toLowerCase(Locale.ROOT);
        List<JSONArray> matches = new ArrayList<>();
        for (JSONArray item : sortedItems()) {
            // An empty query takes the first entries in sortedItems order.
            if (query.isEmpty() || cleanText(item.optString(1)).toLowerCase(Locale.ROOT).contains(query)) matches.add(item);
            // At most 6 suggestions are shown.
            if (matches.size() >= 6) break;
        }
        // With no matches, neither the caption nor the flow is added.
        if (matches.isEmpty()) return;
        target.addView(createCaptionLabel("Из контактов"),
            ui.setMarginsDp(UiFactory.linearParams(-2, -2), 1.8f, 0.4f, 0.8f, 0.4f));
        FlowLayout flow = new FlowLayout(context, ui.toPixelSize(0.6f), ui.toPixelSize(0.6f), false);
        for (JSONArray item : matches) {
            LinearLayout card = ui.createHorizontalRow();
            card.setPadding(ui.toPixelSize(0.45f), ui.toPixelSize(0.45f), ui.toPixelSize(1.1f), ui.toPixelSize(0.45f));
            card.setBackground(ui.createRoundedDrawable(0x11FFFFFF, 2f));
            card.addView(makeAvatar(item.optString(1), item.optInt(3) != 0, 3f));
            card.addView(ui.createEllipsizedText(cleanText(item.optString(1)), 1.3f, 0xFFF4EBE1, ui.fontSemiBold),
                ui.setMarginsDp(UiFactory.linearParams(-2, -2), 0f, 0f, 0f, 0.6f));
            card.setOnClickListener(view -> onSelectRow(item, view));
            flow.addView(UiFactory.withPressFeedback(card));
        }
        target.addView(flow, UiFactory.linearParams(-1, -2));
    }

    public final List<JSONArray> getActiveCalls() {
        List<JSONArray> result = new ArrayList<>();
        // Never returns null; with no messages the list is empty.
        if (messages == null) return result;
        for (int i = 0; i < messages.length(); i++) {
            JSONArray call = messages.optJSONArray(i);
            // Only array entries whose element 1 equals 1 are kept; other entries are skipped.
            if (call != null && call.optInt(1) == 1) result.add(call);
        }
        return result;
    }

    public final TextView createHintText(String text) {
        TextView label = ui.createText(text, 1.22f, 0x94F4EBE1, ui.fontRegular);
        label.setLineSpacing(0f, 1.3f);
        return label;
    }

    public final void onHangup(View view) {
        enqueueEvent("hangup");
    }

    // ---------- Бар плеера ----------

    public final void togglePlayback() {
        if (isPlaying()) {
            // The player is paused only when it is loaded and actually running; errors are
            // ignored.
            try { if (player != null && musicLoaded && player.isPlaying()) player.pause(); } catch (Exception ignored) {}
            // Свой плейлист ставится на паузу локально, остальное останавливается.
            if (!"p".equals(callType)) stopPlayback();
            playState = "pause";
        } else if ("pause".equals(playState) && "p".equals(callType) && player != null && musicLoaded) {
            // Возобновляем уже подготовленный трек.
            try {
                player.start();
                playState = "play";
            } catch (Exception ignored) {
                // If start fails, the track is started over from its index.
                playTrack(callType, currentTrackIndex);
                return;
            }
        } else {
            // Новый старт — текущий трек, если он есть, иначе трек по умолчанию.
            if (getCurrentTracks() != null) playTrack(callType, currentTrackIndex);
            else playTrack(defaultAction, 0);
            return;
        }
        sendMusicState();
        updateMusicUi();
    }

    public final void addCallButtons(LinearLayout target) {
        LinearLayout row = newRow();
        for (Object[] button : CALL_BUTTONS) {
            // Each entry is read as [Integer id, title, icon, color string, description]; other
            // types fail the casts.
            int serviceId = (Integer) button[0];
            // The card that matches activeCallId is drawn highlighted and offers cancellation.
            boolean active = activeCallId == serviceId;
            int color = UiFactory.parseColor((String) button[3], 0xFFFF9000);
            LinearLayout card = ui.createHorizontalRow();
            ui.setPaddingDp(card, 1.3f, 1.2f, 1.3f, 1.2f);
            card.setBackground(active ? ui.createStrokedDrawable(0x1AFF9000, 0x66FF9000, 0.12f, 2f)
                : ui.createStrokedDrawable(0x11FFFFFF, 0x0AFFFFFF, 0.1f, 2f));
            FrameLayout icon = new FrameLayout(context);
            icon.setBackground(ui.createBackgroundBuilder(1.4f).color(color)
                .gradient(160f, new int[]{0x5CFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.46f}).stroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            icon.addView(ui.createIcon((String) button[2], -1, 2.5f), UiFactory.frameParams(ui.toPixelSize(2.5f), ui.toPixelSize(2.5f), Gravity.CENTER));
            card.addView(icon, new LinearLayout.LayoutParams(ui.toPixelSize(4.8f), ui.toPixelSize(4.8f)));
            LinearLayout text = ui.createVerticalLayout();
            text.addView(ui.createEllipsizedText((String) button[1], 1.5f, 0xFFF4EBE1, ui.fontSemiBold));
            TextView description = ui.createText(active ? "Вызов отправлен - ждите на месте" : (String) button[4],
                1.22f, active ? 0xFFFFC27A : 0x94F4EBE1, ui.fontRegular);
            description.setLineSpacing(0f, 1.25f);
            text.addView(description, ui.setMarginsDp(UiFactory.linearParams(-2, -2), 0.25f, 0f, 0f, 0f));
            card.addView(text, ui.setMarginsDp(UiFactory.weightedParams(1f), 0f, 1.1f, 0f, 1.1f));
            TextView action = ui.createText(active ? "Отменить" : "Вызвать", 1.25f, active ? 0xFFFF9D96 : 0xFFF4EBE1,
                ui.fontMedium);
            ui.setPaddingDp(action, 0.75f, 1.3f, 0.75f, 1.3f);
            action.setBackground(ui.createRoundedDrawable(active ? 0x2EFF6159 : 0x1AFFFFFF, 1.4f));
            card.addView(action);
            card.setOnClickListener(view -> onCommandClicked(serviceId, view));
            addRow(row, UiFactory.withPressFeedback(card));
        }
        target.addView(row, UiFactory.linearParams(-1, -2));
    }

    public final View buildMenuItem(String[] item, boolean compact) {
        LinearLayout app = ui.createVerticalLayout();
        app.setGravity(Gravity.CENTER_HORIZONTAL);
        app.addView(createTabButton(item[2], UiFactory.parseColor(item[3], 0xFFFF9000), 5.7f,
            1.65f, 2.8f, appIndex(item[0]), compact));
        // Compact items, used in the dock, show only the icon without a label.
        if (!compact) {
            // Подпись под иконкой, по центру
            TextView label = applyShadow(ui.createEllipsizedText(item[1], 1.2f, 0xFFF4EBE1, ui.fontBold));
            label.setGravity(Gravity.CENTER);
            app.addView(label, ui.setMarginsDp(UiFactory.linearParams(-2, -2), 0.65f, 0f, 0f, 0f));
        }
        app.setOnClickListener(view -> onSelectItem(item, view));
        return UiFactory.withPressFeedback(app);
    }

    public final View buildCallScreen() {
        LinearLayout root = ui.createVerticalLayout();
        ui.setPaddingDp(root, 6.4f, 1.8f, 3f, 1.8f);

        // The flag sizes the clock and spacing and decides whether the mini-player container
        // exists.
        boolean playing = hasCurrentTrack();
        LinearLayout info = ui.createVerticalLayout();
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        dateView = applyShadow(ui.createText(formatTodayDate(), 1.45f,
            UiFactory.withAlpha(0xFFF4EBE1, 0.8f), ui.fontBold));
        info.addView(dateView, UiFactory.linearParams(-2, -2));
        TextView clock = UiFactory.withTabularNumbers(applyShadow(ui.createText(formatNowTime(), playing ? 5.8f : 7.6f, 0xFFF4EBE1, ui.fontLight)));
        clock.setLetterSpacing(-0.02f);
        tabViews.add(clock);
        info.addView(clock, ui.setMarginsDp(UiFactory.linearParams(-2, -2), 0.3f, 0f, 0f, 0f));
        FlowLayout cards = new FlowLayout(context, ui.toPixelSize(0.7f), ui.toPixelSize(0.7f), true);
        cards.addView(callerCount != 0
            ? createInfoCard("call", String.valueOf(callerCount), false)
            : createInfoCard("call", "Нет номера", true));
        cards.addView(createInfoCard("wallet", formatWithSpaces(balance) + " $", false));
        if (pendingCount != 0) cards.addView(createInfoCard(null, "SIM выключена", true));
        info.addView(cards, ui.setMarginsDp(UiFactory.linearParams(-1, -2), playing ? 1f : 1.5f, 0f, 0f, 0f));
        root.addView(info, ui.setMarginsDp(UiFactory.linearParams(-1, -2), playing ? 0.4f : 1.4f, 0f, playing ? 1.6f : 3f, 0f));

        if (playing) {
            // Контейнер мини-плеера, заполняется в renderPlayer.
            dimLayer = new FrameLayout(context);
            renderPlayer();
            root.addView(dimLayer, ui.setMarginsDp(UiFactory.linearParams(-1, -2), 0f, 0f, 2f, 0f));
        }

        // Only full rows of four are laid out, so with 10 items, 2 rows show 8.
        for (int rowIndex = 0; rowIndex < MENU_ITEMS.length / 4; rowIndex++) {
            LinearLayout row = ui.createHorizontalRow();
            row.setGravity(Gravity.TOP);
            for (int column = 0; column < 4; column++) row.addView(buildMenuItem(MENU_ITEMS[rowIndex * 4 + column], false), UiFactory.weightedParams(1f));
            root.addView(row, ui.setMarginsDp(UiFactory.linearParams(-1, -2), rowIndex == 0 ? 0f : playing ? 1.6f : 2.2f, 0f, 0f, 0f));
        }

        // The weighted spacer takes the free height and pushes the dock to the bottom.
        root.addView(ui.createFlexSpacer(), new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout dock = ui.createHorizontalRow();
        dock.setGravity(Gravity.BOTTOM);
        ui.setPaddingDp(dock, 0.59999996f, 0.6f, 1.15f, 0.6f);
        dock.setBackground(ui.createBackgroundBuilder(3.2f).linearGradient(180f, 0x8F10141B, 0x800A0D12)
            .stroke(0x14FFFFFF, ui.scaleFloat(0.1f)));
        for (String[] item : CALL_ITEMS) dock.addView(buildMenuItem(item, true), UiFactory.weightedParams(1f));
        root.addView(dock, UiFactory.linearParams(-1, -2));
        return root;
    }

    public final void onPickup(View view) {
        enqueueEvent("pickup");
    }

    public final void updateMusicUi() {
        // Always removed first; it is posted again only while playlist "p" is playing, so at most
        // one is queued.
        uiHandler.removeCallbacks(animTask);
        if ("p".equals(callType) && "play".equals(playState)) uiHandler.post(animTask);
        if (callDialog != null) callDialog.setVisibility(isPlaying() ? View.VISIBLE : View.INVISIBLE);
        if (!visible || ui == null) return;
        // On the home screen a change in track presence means a rebuild; otherwise only the
        // mini-player is refreshed.
        if (currentTab == null) {
            boolean shouldBePlaying = dimLayer != null;
            if (shouldBePlaying != hasCurrentTrack()) refreshScreen();
            else renderPlayer();
            return;
        }
        if (!"music".equals(currentTab)) return;
        // The music panel is built once, and after that only the playlist rows are refilled.
        if (!musicPanelReady) buildPlayerPanel();
        if (musicLayout != null) { musicLayout.removeAllViews(); addPlaylistItems(musicLayout); }
    }
}
