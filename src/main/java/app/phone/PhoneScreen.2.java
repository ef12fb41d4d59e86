package app.phone;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;

import ru.alrivio.mobile.core.SAMP;

public class PhoneScreen {
    public final SAMP context;
    public ViewFactory ui;
    public final FrameLayout root;
    public FrameLayout fabLayout;
    public FrameLayout callPanel;
    public FrameLayout playerCard;
    public TextView statusView;
    public TextView dateView;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public boolean visible = false;
    public final Map<Integer, ChatThread> threads = new HashMap<>();
    public final Set<Integer> seenIds = new HashSet<>();
    public final List<Object[]> pendingEvents = new ArrayList<>();
    public int callIndex = 0;
    public int callState = 0;
    public int counter = 0;
    public String callerName = "";
    public String currentTab = null;
    public String mode = "";
    public String activeSection = "keys";
    public String searchText = "";
    public JSONArray messages = null;
    public int activeChatId = 0;
    public int chatIndex;
    public int selectedId = -1;
    public final Map<String, String> fieldValues = new HashMap<>();
    public final ArrayDeque<String> commandQueue = new ArrayDeque<>();
    public long lastSendTime = 0L;
    public boolean sendPending = false;
    public final Runnable sendTask;
    public static final int ITEM_MARGIN_DP = 20;
    public static final Map<String, Integer> APP_IDS;
    public static final String[] WEEKDAYS;
    public static final String[] MONTHS;
    public static final Map<Integer, String[]> LABELS_BY_ID;
    public int viewWidth;
    public int viewHeight;
    public int viewPadding;
    public final List<TextView> labelViews;
    public Widgets.Indicator indicator;

    public MediaPlayer player;
    public String sourceType;
    public JSONArray musicList;
    public JSONArray playlist;
    public String playState;
    public String statusMessage;
    public int currentTrackIndex;
    public int volume;
    public boolean playerReady;
    public Widgets.SliderView progressSlider;
    public final Runnable hideStatusTask;
    public final Runnable hideChatRunnable;

    public final View createHolderView(Holder holder) {
        // An unknown or null tab falls back to a fixed glow color.
        int app = APP_IDS.containsKey(currentTab) ? APP_IDS.get(currentTab) : -0x7000;
        var root = ui.createVerticalLayout();
        root.setClickable(true);
        root.setBackground(ui.createBackgroundBuilder(0f)
                .gradientStops(180f, new int[]{0xFF17131A, 0xFF0D1117, 0xFF0A0E14}, new float[]{0f, 0.52f, 1f})
                .glow(95, 42f, 50f, -6f, ViewFactory.withAlpha(app, 0.34f), 0.62f));
        var row = ui.createHorizontalRow();
        ui.setPaddingDp(row, 5.6f, 1.5f, 1.1f, 1.5f);
        var back = createBadge("back", 0xFFF4EBE1, 0x14FFFFFF);
        back.setOnClickListener(v -> onBackClick(v));
        row.addView(back);
        var title = ui.createEllipsizedText(holder.title, 1.9f, 0xFFF4EBE1, ui.fontMedium);
        // 17 is Gravity.CENTER.
        title.setGravity(17);
        row.addView(title, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 0.6f, 0, 0.6f));
        if (holder.header != null) {
            row.addView(holder.header);
        } else {
            row.addView(ui.createSpacer(3.8f, 3.8f));
        }
        root.addView(row, ViewFactory.linearParams(-1, -2));
        // Mode 1 gives the body the weighted space directly, with no ScrollView. Any other mode
        // wraps the body in a scroll view.
        if (holder.scrollMode == 1) {
            ui.setPaddingDp(holder.bodyView, 0.3f, 1.6f, 3.4f, 1.6f);
            // Height 0 with weight 1 makes the body fill whatever the title row and footer leave.
            root.addView(holder.bodyView, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            var scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(true);
            scroll.setFillViewport(true);
            ui.setPaddingDp(holder.bodyView, 0.3f, 1.6f, 3.4f, 1.6f);
            scroll.addView(holder.bodyView, new FrameLayout.LayoutParams(-1, -2));
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            if (holder.scrollMode == 2) {
                // Posted so the scroll runs after layout, when the content height is known. Mode 2
                // opens at the bottom, and other modes open at the top.
                scroll.post(() -> scrollToBottom(scroll));
            }
        }
        if (holder.footer != null) {
            var footer = ui.createVerticalLayout();
            ui.setPaddingDp(footer, 1f, 1.4f, 3.2f, 1.4f);
            footer.setBackground(ui.createBackgroundBuilder(0f)
                    .gradientStops(180f, new int[]{0x000A0E14, 0xE60A0E14, 0xE60A0E14}, new float[]{0f, 0.3f, 1f}));
            footer.addView(holder.footer, ViewFactory.linearParams(-1, -2));
            root.addView(footer, ViewFactory.linearParams(-1, -2));
        }
        return root;
    }

    public final Holder buildPanel(String placeholder, String tag, String value, String actionText, String helperText, int inputType) {
        var holder = new Holder();
        holder.title = placeholder;
        var body = ui.createVerticalLayout();
        // The contact header appears only for the "ren" tag, and only when selectedId matches a
        // contact.
        JSONArray contact = "ren".equals(tag) ? findContactById(selectedId) : null;
        if (contact != null) {
            var row = ui.createHorizontalRow();
            row.addView(makeAvatar(contact.optString(1), false, 3));
            row.addView(ui.createEllipsizedText(cleanText(contact.optString(1)), 1.4f, 0x94F4EBE1, ui.fontSemiBold), ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0, 0, 0, 0.8f));
            body.addView(row, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0, 0, 1.2f, 0));
        }
        body.addView(createInputField(tag, value, inputType, 1, true, false), ViewFactory.linearParams(-1, ui.toPixelSize(4.8f)));
        body.addView(createHintLabel(helperText), ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.9f, 0.3f, 1.8f, 0.3f));
        body.addView(createActionButton(actionText, null, 0, v -> onSendClick(tag, v)));
        holder.bodyView = body;
        return holder;
    }

    public final void showStatus(String text, boolean success, boolean animate) {
        if (statusView == null) {
            return;
        }
        statusView.setText(stripColorTags(text));
        // animate takes precedence over success. A success on the "gps" tab gets its own accent
        // and a thicker stroke.
        var color = animate ? 0x66B8C6D4 : (success ? ("gps".equals(currentTab) ? 0xD9FF9000 : 0x733DD68C) : 0x80FF6159);
        statusView.setTextColor(success || animate ? 0xFFF4EBE1 : 0xFFFFC9C4);
        statusView.setBackground(ui.createStrokedDrawable(0xF0161A21, color, success && "gps".equals(currentTab) ? 0.16f : 0.12f, 2));
        statusView.setMaxWidth(ui.toPixelSize(28.599998f));
        statusView.setVisibility(View.VISIBLE);
        statusView.setTranslationY(-ui.scaleFloat(3));
        statusView.setAlpha(0);
        statusView.animate().translationY(0).alpha(1).setDuration(350).start();
        // The pending hide is cancelled before reposting, so repeated calls keep the status
        // visible for 3.5 s after the last one.
        uiHandler.removeCallbacks(hideStatusTask);
        uiHandler.postDelayed(hideStatusTask, 3500);
    }

    public final void hideStatus() {
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
    }

    public final void showChat(int id, String title, String subtitle) {
        if (callPanel == null) {
            return;
        }
        chatIndex = id;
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
        // 48 is Gravity.TOP, so the time label aligns with the title rather than being centered.
        params.gravity = 48;
        row.addView(now, params);
        callPanel.addView(row, new FrameLayout.LayoutParams(-1, -2));
        callPanel.setVisibility(View.VISIBLE);
        callPanel.setTranslationY(-ui.scaleFloat(3));
        callPanel.setAlpha(0);
        callPanel.animate().translationY(0).alpha(1).setDuration(400).start();
        // Same restart rule as for status: the panel hides 5 s after the most recent showChat.
        uiHandler.removeCallbacks(hideChatRunnable);
        uiHandler.postDelayed(hideChatRunnable, 5000);
    }

    public final void hideChat() {
        if (callPanel != null) {
            callPanel.setVisibility(View.GONE);
        }
    }

    public final boolean isPlaying() {
        // "load" counts as playing, so the control shows pause while buffering.
        return "play".equals(playState) || "load".equals(playState);
    }

    public final boolean hasCurrentTrack() {
        return !"stop".equals(playState) && getCurrentTrack() != null;
    }

    public final float getProgress() {
        var duration = 0;
        if (player != null && playerReady) {
            try {
                duration = player.getDuration();
                // Example: position 30000 ms of 120000 ms gives 0.25. A duration of 0 or below
                // yields 0, and the result is capped at 1. Player state exceptions also yield 0.
                return duration > 0 ? Math.min(1f, (float) player.getCurrentPosition() / duration) : 0f;
            } catch (Exception ignored) {
                return 0f;
            }
        }
        return 0f;
    }

    public final JSONArray getCurrentTrack() {
        var tracks = getTracksFor(sourceType);
        // A negative index gives null, and optJSONArray also returns null past the end of the
        // list.
        return tracks != null && currentTrackIndex >= 0 ? tracks.optJSONArray(currentTrackIndex) : null;
    }

    public final JSONArray getTracksFor(String tag) {
        // "r" maps to musicList and "p" to playlist. Any other tag, including null, has no tracks.
        if ("r".equals(tag)) {
            return musicList;
        }
        return "p".equals(tag) ? playlist : null;
    }

    public final void renderPlayer() {
        if (playerCard == null) {
            return;
        }
        playerCard.removeAllViews();
        playerCard.setBackground(ui.createBackgroundBuilder(2.4f)
                .gradient(135f, 0xA30C0E14, 0x8A0C0E14)
                .stroke(0x17FFFFFF, ui.scaleFloat(0.1f)));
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
        info.setOnClickListener(this::onMusicClick);
        row.addView(info, ui.setMarginsDp(ViewFactory.weightedParams(1), 0, 0.4f, 0, 0));
        row.addView(createMediaButton(isPlaying() ? "pause" : "play", 3.3f, 1.75f, 0x1FFFFFFF, 0xFFF4EBE1, this::togglePlayback));
        row.addView(createMediaButton("next", 3.3f, 1.75f, 0, 0xFFF4EBE1, this::onNextClick));
        row.addView(createMediaButton("stop", 3.3f, 1.75f, 0, 0xFFF4EBE1, this::stopPlayback));
        playerCard.addView(row, new FrameLayout.LayoutParams(-1, -2));
        // The progress bar exists only for playlist tracks and is recreated on every render.
        if ("p".equals(sourceType)) {
            progressSlider = new Widgets.SliderView(context, ui.scaleFloat(0.3f), 0f, 0x14FFFFFF, 0xFFB06CF0, 0xFFE0B0FF, 0);
            progressSlider.setProgress(getProgress());
            // 80 is Gravity.BOTTOM, which pins the thin progress bar to the card's lower edge.
            playerCard.addView(progressSlider, new FrameLayout.LayoutParams(-1, ui.toPixelSize(0.3f), 80));
        }
    }

    /**
     * Callbacks from a player that has since been replaced are ignored, so a late prepare cannot
     * start stale audio.
     */
    public final void onPlayerPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // Marked ready even when not loading, so getProgress can read position and duration.
        // Playback only starts if the state is still "load", which means the user has not paused
        // or stopped while preparing.
        playerReady = true;
        if (!"load".equals(playState)) {
            return;
        }
        mediaPlayer.start();
        playState = "play";
        refreshPlayerViews();
        notifyPlaybackState();
    }

    /**
     * Sends at most one queued event per call. sendPending stops a second delayed send from being
     * scheduled while one is waiting, so the queue drains one item per 200 ms window.
     */
    public final void sendNextEvent() {
        if (!sendPending && !commandQueue.isEmpty()) {
            // events are sent at most once every 200 ms
            long delay = 200L - (SystemClock.uptimeMillis() - lastSendTime);
            // Example: last send at 1000 ms and now at 1150 ms gives a delay of 50, so the send is
            // postponed by 50 ms instead of dropped.
            if (delay > 0L) {
                sendPending = true;
                uiHandler.postDelayed(sendTask, delay);
                return;
            }
            // The timestamp is taken before sending, so the next window counts from this send.
            lastSendTime = SystemClock.uptimeMillis();
            context.sendUiEventSafe("phone", commandQueue.poll());
            // Any remaining events are chained with a full 200 ms gap. A new enqueue in the
            // meantime returns early because sendPending is set.
            if (!commandQueue.isEmpty()) {
                sendPending = true;
                uiHandler.postDelayed(sendTask, 200L);
            }
        }
    }

    public final boolean onPlayerInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != player) {
            return false;
        }
        // 701 / 702: buffering started / ended
        if (what == 701 && "play".equals(playState)) {
            playState = "load";
            notifyPlaybackState();
        } else if (what == 702 && "load".equals(playState)) {
            playState = "play";
            notifyPlaybackState();
        }
        // Returning false leaves the info event unhandled for any other listener.
        return false;
    }

    public final void enqueueEvent(String event) {
        commandQueue.add(event);
        sendNextEvent();
    }

    public final void onPlayerCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // A finished playlist track advances to the next one. For any other source, reaching the
        // end is treated as a failure, like a dropped stream.
        if ("p".equals(sourceType)) {
            moveTrack(1);
        } else {
            onPlaybackFailed();
        }
    }

    public final FrameLayout createCover(String tag, JSONArray track, float size, float cornerRadius, float textSize) {
        var cover = new FrameLayout(context);
        var gradient = new int[]{0x57FFFFFF, 0x00FFFFFF};
        int hue;
        // Radio covers use the track's color at index 3, falling back to purple when it is empty
        // or unparseable. Other tracks derive a hue from the title, with the second stop 50
        // degrees further on.
        if (track != null && "r".equals(tag)) {
            var color = track.optString(3, "");
            int fill = ViewFactory.parseColor(color.isEmpty() ? "#b06cf0" : color, 0xFFB06CF0);
            cover.setBackground(ui.createBackgroundBuilder(cornerRadius)
                    .fill(fill)
                    .gradientStops(150, gradient, new float[]{0, 0.5f})
                    .stroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            var initials = ui.createText(getInitials(track.optString(0)), textSize, 0xFFFFFFFF, ui.fontLight);
            initials.setLetterSpacing(-0.02f);
            initials.setShadowLayer(ui.scaleFloat(0.2f), 0, ui.scaleFloat(0.1f), 0x4D000000);
            cover.addView(initials, ViewFactory.frameParams(-2, -2, 17));
        } else if (track != null) {
            hue = colorHueFor(track.optString(0));
            cover.setBackground(ui.createBackgroundBuilder(cornerRadius)
                    .gradient(145, ViewFactory.hsvToColor(hue, 0.72f, 0.56f), ViewFactory.hsvToColor(hue + 50, 0.62f, 0.34f))
                    .glow(70, 70, 30, 25, 0x4DFFFFFF, 0.6f)
                    .stroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            cover.addView(ui.createIcon("music", 0xFFFFFFFF, 2), ViewFactory.frameParams(ui.toPixelSize(2), ui.toPixelSize(2), 17));
        } else {
            cover.setBackground(ui.createBackgroundBuilder(cornerRadius)
                    .fill(0xFFB06CF0)
                    .gradientStops(150, gradient, new float[]{0, 0.5f})
                    .stroke(0x24FFFFFF, ui.scaleFloat(0.1f)));
            cover.addView(ui.createIcon("music", 0xFFFFFFFF, 2), ViewFactory.frameParams(ui.toPixelSize(2), ui.toPixelSize(2), 17));
        }
        cover.setLayoutParams(new LinearLayout.LayoutParams(ui.toPixelSize(size), ui.toPixelSize(size)));
        return cover;
    }

    public final void setDialText(String text) {
        fieldValues.put("dial", text);
        updateDialDisplay();
    }

    // key of the focused input field, taken from its "in:" tag
    public final String getFocusedInputKey() {
        View view = root.findFocus();
        if (view instanceof EditText && view.getTag() instanceof String && ((String) view.getTag()).startsWith("in:")) {
            // Example: a tag "in:dial" yields "dial".
            return ((String) view.getTag()).substring(3);
        }
        return null;
    }

    public final boolean onPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            onPlaybackFailed();
        }
        // Returns true even for a stale player. This tells MediaPlayer the error was handled, so
        // the completion listener is not also called.
        return true;
    }

    /**
     * Does nothing once stopped. Otherwise the player is released and the state becomes "pause",
     * not "stop", so hasCurrentTrack stays true and the track remains shown.
     */
    public final void onPlaybackFailed() {
        if ("stop".equals(playState)) {
            return;
        }
        releasePlayer();
        playState = "pause";
        statusMessage = "r".equals(sourceType)
                ? "Станция не отвечает"
                : "Трек не загрузился";
        refreshPlayerViews();
        notifyPlaybackState();
        if (visible) {
            showStatus(statusMessage + " - попробуйте другую", false, false);
        }
    }

    public final void setVolume(int value) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0. The player then gets the value
        // as a fraction: 40 becomes 0.4.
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
            // The volume is saved even when no player exists, so it applies to the next one.
            // Failures here are swallowed.
            getPrefs().edit().putInt("vol", volume).apply();
        } catch (Exception ignored) {
        }
    }

    public final void onTrackClick(String type, int index, View view) {
        // Tapping the current track while it is not stopped toggles it. Any other tap starts that
        // track afresh.
        if (type.equals(sourceType) && currentTrackIndex == index && !"stop".equals(playState)) {
            togglePlayback();
        } else {
            startTrack(type, index);
        }
    }

    public final void runQueuedSend() {
        // The flag must be cleared first, or sendNextEvent would see a pending send and do
        // nothing, leaving the queue stuck.
        sendPending = false;
        sendNextEvent();
    }

    public final void addDividerLine(int leftMargin, float topDp, float heightDp, boolean isLast) {
        View line = new View(context);
        line.setBackground(ui.createBackgroundBuilder(0.3f).gradient(90f, 0xFF2A2F38, 0xFF12161C));
        // 8388659 is Gravity.START | Gravity.TOP, so the margins place the line from the top-left.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ui.toPixelSize(0.45f), ui.toPixelSize(heightDp), 8388659);
        params.leftMargin = leftMargin;
        params.topMargin = ui.toPixelSize(topDp);
        fabLayout.addView(line, params);
    }

    // Russian plural form: one / few / many
    public static String pluralize(int count, String one, String few, String many) {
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

    public static String formatTodayDate() {
        var date = toCalendar(System.currentTimeMillis());
        // The weekday field is treated as 1-based, so 1 is subtracted to index WEEKDAYS. The month
        // field is used directly as a 0-based index.
        var day = WEEKDAYS[date.get(7) - 1];
        day = Character.toUpperCase(day.charAt(0)) + day.substring(1);
        return day + ", " + date.get(5) + " " + MONTHS[date.get(2)];
    }

    public static String formatRelativeDate(long seconds) {
        var startOfToday = todayStartMillis();
        // Input is in seconds. Anything at or after midnight today, including future times, reads
        // as "Сегодня".
        var time = seconds * 1000L;
        if (time >= startOfToday) {
            return "Сегодня";
        }
        // "Вчера" covers the 24 hours before today's midnight. Older dates show day and month.
        if (time >= startOfToday - 86400000L) {
            return "Вчера";
        }
        var date = toCalendar(time);
        return date.get(5) + " " + MONTHS[date.get(2)];
    }

    public static String formatDuration(long seconds) {
        // Example: 125 gives "2:05". Negative values clamp to "0:00".
        seconds = Math.max(0, seconds);
        return seconds / 60 + ":" + twoDigits((int) (seconds % 60));
    }

    public static void scrollToBottom(ScrollView scroll) {
        // 130 is View.FOCUS_DOWN.
        scroll.fullScroll(130);
    }

    public static void runAction(Runnable runnable, View view) {
        runnable.run();
    }

    public final TextView createLabel(String text) {
        var label = ui.createText(text, 1.15f, 0x94F4EBE1, ui.fontRegular);
        label.setGravity(17);
        return label;
    }

    public final View createOptionGroup(String[][] options, String current, boolean[] dots, Consumer<String> callback) {
        var group = ui.createHorizontalRow();
        ui.setPaddingDp(group, 0.35f, 0.35f, 0.35f, 0.35f);
        group.setBackground(ui.createRoundedDrawable(0x0FFFFFFF, 1.5f));
        // Each option is a {value, label} pair. A non-null dots array must be at least as long as
        // options.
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
            option.setOnClickListener(v -> acceptString(callback, value, v));
            // Width 0 with weight 1 gives every option an equal share of the row.
            var params = new LinearLayout.LayoutParams(0, ui.toPixelSize(3.4f), 1);
            if (i > 0) {
                params.leftMargin = ui.toPixelSize(0.3f);
            }
            group.addView(option, params);
        }
        group.setLayoutParams(ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0, 0, 1.4f, 0));
        return group;
    }

    public final TextView applyShadow(TextView view) {
        view.setShadowLayer(ui.scaleFloat(0.6f), 0, ui.scaleFloat(0.2f), 0x59000000);
        return view;
    }

    public static final class ChatThread {
        public final int id;
        public String label;
        public int flags;
        public final List<Object[]> messages;
        public long lastTime;
        public int unreadCount;

        public ChatThread(int id, String label) {
            this.messages = new ArrayList<>();
            this.id = id;
            // A null label is stored as an empty string.
            this.label = label != null ? label : "";
        }
    }

    public static final class Holder {
        public String title = "";
        public View bodyView;
        public View header;
        public View footer;
        public int scrollMode;
    }

    public static final class PendingAction {
        public String title;
        public String subtitle;
        public Runnable action;
        public boolean enabled;

        public PendingAction() {
        }
    }
}
