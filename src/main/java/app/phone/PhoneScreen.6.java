package app.phone;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class PhoneScreen {

    public static final long    DELAY_MS            = 5000L;
    public static final int     ITEM_MARGIN_DP      = 20;
    public static final float   PHONE_HEIGHT_UNITS  = 70.0F;
    public static final float   SECONDARY_ALPHA     = 0.55F;
    public static final String[] LABELS;
    public static final String[] ALT_LABELS;
    public static final Map<Integer, String[]> LABELS_BY_ID;

    public final SAMP          context;
    public final FrameLayout   root;
    public final Handler       uiHandler           = new Handler(Looper.getMainLooper());

    public boolean             visible             = false;

    public final Map<Integer, ChatThread>  threads     = new HashMap<>();
    public final List<Object[]>            pendingEvents = new ArrayList<>();

    public int callIndex = 0;
    public int callState = 0;

    public String currentTab   = null;
    public String mode         = "";
    public String activeSection = "keys";
    public String cacheKey     = "c";
    public String searchText   = "";
    public JSONArray  contacts = null;
    public JSONArray  messages = null;

    public int  activeChatId = 0;
    public int  selectedId   = -1;

    public PendingAction   activeCall     = null;
    public JSONObject      currentObject  = null;

    public final Map<String, JSONObject>   cachedObjects = new HashMap<>();
    public final Map<String, JSONArray>    arraysById    = new HashMap<>();
    public final List<String>              gpsIds        = new ArrayList<>();
    public String  activeKey  = "";
    public final List<TextView> tabViews;

    public ViewFactory    ui;
    public FrameLayout    fabLayout;
    public FrameLayout    chatPanel;
    public FrameLayout    inputPanel;
    public FrameLayout    callBanner;
    public TextView       nameView;
    public FrameLayout    callPanel;
    public FrameLayout    centerFrame;
    public int            primaryValue;
    public int            secondaryValue;
    public int            tertiaryValue;
    public int            chatIndex;
    public int            bottomOffset;
    public LinearLayout   musicLayout;
    public JSONArray      musicList;
    public JSONArray      pinList;

    public final Holder buildPanel() {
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

        // Each "q" item is an array: index 1 name, 2 tab, 3 distance, 4 color hex.
        JSONArray nearby = currentObject.optJSONArray("q");
        if (nearby != null) {
            LinearLayout row = null;
            for (int i = 0; i < nearby.length(); i++) {
                JSONArray item = nearby.optJSONArray(i);
                if (item == null) continue;

                // three cards per row
                int col = i % 3;
                // A new row starts at every third index. Only rows after the first get a top gap.
                if (col == 0) {
                    row = ui.createHorizontalRow();
                    row.setGravity(Gravity.TOP);
                    column.addView(row, ui.setMarginsDp(ViewFactory.linearParams(-1, -2),
                            i == 0 ? 0.0f : 0.7f, 0.0f, 0.0f, 0.0f));
                }

                LinearLayout card = ui.createVerticalLayout();
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                ui.setPaddingDp(card, 1.2f, 0.4f, 1.0f, 0.4f);
                card.setBackground(ui.createStrokedDrawable(301989887, 184549375, 0.1f, 1.8f));

                String colorHex = item.optString(4, "");
                String tab      = item.optString(2);
                // An empty color string uses the default orange. The fallback -28672 is the same
                // value, 0xFFFF9000, and is used if parsing fails.
                int tabColor    = ViewFactory.parseColor(colorHex.isEmpty() ? "#ff9000" : colorHex, -28672);

                card.addView(createTabButton(tab, tabColor, 4.4f, 1.3f, 2.2f, 0, false));

                TextView name = ui.createEllipsizedText(item.optString(1), 1.22f, -726047, ui.fontSemiBold);
                name.setGravity(Gravity.CENTER);
                card.addView(name, ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.45f, 0.0f, 0.0f, 0.0f));

                // A missing distance reads as -1. An empty formatted result shows a dash instead.
                String dist = formatDistance(item.optDouble(3, -1.0));
                card.addView(ui.createText(dist.isEmpty() ? "—" : dist, 1.2f, -19647, ui.fontMedium),
                        ui.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.45f, 0.0f, 0.0f, 0.0f));

                card.setOnClickListener(v -> onContactClick(item, v));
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

        // Each entry is {Boolean mine, String text, Long seconds, Boolean failed}. Any other
        // element type throws on the casts below.
        for (Object[] entry : thread.messages) {
            boolean mine    = (Boolean) entry[0];
            boolean failed  = (Boolean) entry[3];
            long ts         = (Long) entry[2];

            String date = formatRelativeDate(ts);
            // A separator is added whenever the formatted date changes from the previous message.
            // The list must be in time order, or the same date label repeats.
            if (!date.equals(prevDate)) {
                TextView sep = ui.createText(date, 1.15f, -1795888159, ui.fontRegular);
                sep.setGravity(Gravity.CENTER);
                // The first separator gets a smaller top margin (0.2) than later ones (1.2), since
                // nothing sits above it.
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

            // Radii come in pairs: top-left, top-right, bottom-right, bottom-left. Own bubbles get
            // the small corner at bottom-right and others get it at bottom-left, pointing each
            // bubble toward its side.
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

            // ts is in seconds and Calendar needs milliseconds. Fields 11 and 12 are HOUR_OF_DAY
            // and MINUTE.
            Calendar cal = toCalendar(ts * 1000L);
            String status = failed ? (mine ? "не в сети" : "пока вас не было") : "";
            TextView time = ui.createText(
                    twoDigits(cal.get(11)) + ":" + twoDigits(cal.get(12))
                            + (failed ? " · " + status : ""),
                    1.05f, mine ? -14872571 : -726047, ui.fontBold);
            time.setAlpha(0.55f);
            time.setGravity(Gravity.END);
            bubble.addView(time, ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.3f, 0.0f, 0.0f, 0.0f));

            LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(-2, -2);
            bubbleParams.gravity = mine ? Gravity.END : Gravity.START;
            bubbleParams.topMargin = ui.toPixelSize(0.55f);
            container.addView(bubble, bubbleParams);

            first = false;
        }
    }

    /**
     * Back resolves one layer per press, in this order: an open notice first, then an open tab
     * (only while callState is 0), and otherwise the speaker call.
     */
    public final void onBackClick(View v) {
        if (activeCall != null) {
            activeCall = null;
            refreshNotice();
        } else if (currentTab != null && callState == 0) {
            currentTab = null;
            refreshScreen();
        } else {
            enableSpeaker();
        }
    }

    public final void confirmRemove(JSONArray contact, View anchor) {
        showDialog("Убрать " + cleanText(contact.optString(1)) + " из чёрного списка?", "Убрать",
                () -> sendBlacklistDelete(contact), false);
    }

    /**
     * A missing "r" or "p" becomes an empty array, so later readers never see null.
     */
    public final void applyLists(JSONObject data) {
        musicList = data.optJSONArray("r");
        pinList   = data.optJSONArray("p");
        if (musicList == null)
            musicList = new JSONArray();
        if (pinList == null)
            pinList = new JSONArray();

        // The music list is redrawn in place only while it is on screen. Otherwise the new data is
        // picked up on the next build.
        if (visible && "music".equals(currentTab) && musicLayout != null) {
            musicLayout.removeAllViews();
            addPlaylistItems(musicLayout);
        }
    }

    public final Holder buildNumberPanel() {
        Holder holder = new Holder();
        JSONArray contact = arraysById.get(activeKey);
        // If no entry exists for activeKey, a generic title is shown and the subtitle is left
        // empty.
        holder.title = contact != null ? stripColorTags(contact.optString(1)) : "По номеру";

        LinearLayout column = ui.createVerticalLayout();
        column.addView(createInputField("gnum", "Номер", 5, 1, true, true),
                ViewFactory.linearParams(-1, ui.toPixelSize(4.8f)));
        column.addView(createLabel2(contact != null ? stripColorTags(contact.optString(2)) : ""),
                ui.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.9f, 0.3f, 1.8f, 0.3f));
        column.addView(createActionButton("Отметить на карте", "pin", 0, v -> onGroupNumberClick(v)));

        holder.bodyView = column;
        return holder;
    }

    public static final class ChatThread {
        public int    unreadCount;
        public int    flags;
        public long   lastTime;
        public final List<Object[]> messages  = new ArrayList<>();
        public final int    id;
        public String label;

        public ChatThread(int id, String label) {
            this.id    = id;
            // A null label is stored as an empty string, so readers never need a null check.
            this.label = label != null ? label : "";
        }
    }

    /**
     * Rebuilds the whole view tree. Views, animators and tab references are cleared first, so
     * repeated calls do not stack duplicates.
     */
    public final void buildLayout() {
        root.removeAllViews();
        cancelAnimators();
        tabViews.clear();

        // Before the first layout pass the root reports size 0, so the full display size stands
        // in.
        int containerH  = root.getHeight() > 0 ? root.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        int containerW  = root.getWidth()  > 0 ? root.getWidth()  : context.getResources().getDisplayMetrics().widthPixels;
        boolean isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;

        // Layout unit = 1% of container height times the scale. For a height of 1000 px, one unit
        // is about 13.14 px on a phone and 9.5 px on a tablet (smallest width of 600 dp or more).
        float scaleBase = isTablet ? 0.95f : 1.3142858f;
        ui = new ViewFactory(context, (float) containerH / 100.0f * scaleBase);

        float bottomFrac = isTablet ? 0.09f : 0.04f;
        // For a height of 1000 px this gives 40 px on a phone and 90 px on a tablet.
        bottomOffset     = Math.round(bottomFrac * (float) containerH);

        int buttonW  = ui.toPixelSize(34.0f);
        int buttonH  = ui.toPixelSize(70.0f);
        int fabInset = ui.toPixelSize(0.5f);
        // The frame is widened by an inset on each side. Together with disabled child clipping,
        // this lets the dividers added below sit just outside the phone border.
        int fabInsetX = fabInset * 2;

        fabLayout = new FrameLayout(context);
        fabLayout.setClickable(true);
        fabLayout.setClipChildren(false);

        FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(
                buttonW + fabInsetX, buttonH, Gravity.END | Gravity.BOTTOM);
        // The margin is 5.8% of the height minus the inset, never negative.
        fabParams.rightMargin  = Math.max(0, Math.round((float) containerH * 0.058f) - fabInset);
        fabParams.bottomMargin = bottomOffset;
        // center horizontally when the panel does not fit
        if (fabParams.rightMargin + buttonW + fabInsetX > containerW)
            fabParams.rightMargin = Math.max(0, (containerW - buttonW - fabInsetX) / 2);
        root.addView(fabLayout, fabParams);

        addDivider(fabInset - ui.toPixelSize(0.38f), 10.6f, 7.9f, true);
        addDivider(fabInset - ui.toPixelSize(0.38f), 15.0f, 8.0f, true);
        addDivider(fabInset + buttonW - ui.toPixelSize(0.07f), 19.0f, 10.0f, false);

        FrameLayout border = new FrameLayout(context);
        border.setBackground(ui.createBackgroundBuilder(5.6f)
                .setColor(-15460321)
                .setGradient(145.0f,
                        new int[]{-1627417048, 1075058719, -183232481, 1090491944},
                        new float[]{0.0f, 0.3f, 0.7f, 1.0f})
                .setStroke(1644146778, ui.scaleFloat(0.14f)));
        ui.setPaddingDp(border, 0.55f, 0.55f, 0.55f, 0.55f);
        fabLayout.addView(border, new FrameLayout.LayoutParams(buttonW, buttonH, Gravity.START | Gravity.TOP) {{
            leftMargin = fabInset;
        }});

        FrameLayout inner = new FrameLayout(context);
        inner.setBackground(ui.createRoundedDrawable(-16513785, 5.1f));
        ui.setPaddingDp(inner, 0.5f, 0.5f, 0.5f, 0.5f);
        border.addView(inner, new FrameLayout.LayoutParams(-1, -1));

        chatPanel = new FrameLayout(context);
        chatPanel.setBackgroundColor(-16050912);
        applyRoundOutline(chatPanel, 4.6f);
        // Clips every child to the rounded outline, so the overlays added below follow the screen
        // corners.
        chatPanel.setClipToOutline(true);
        inner.addView(chatPanel, new FrameLayout.LayoutParams(-1, -1));

        View glossOverlay = new View(context);
        glossOverlay.setBackground(ui.createBackgroundBuilder(0.0f)
                .setGradient(165.0f,
                        new int[]{-13886962, -15523532, -16183013},
                        new float[]{0.0f, 0.5f, 1.0f})
                .addShadow(80.0f,  40.0f,  50.0f,  105.0f, 956262912, 0.6f)
                .addShadow(90.0f,  55.0f,  100.0f, 24.0f,  859356664, 0.52f)
                .addShadow(120.0f, 70.0f,  12.0f,  0.0f,   1979682816, 0.55f));
        // Child order is draw and touch order. Each later addition sits above the earlier ones.
        chatPanel.addView(glossOverlay, new FrameLayout.LayoutParams(-1, -1));

        inputPanel = new FrameLayout(context);
        chatPanel.addView(inputPanel, new FrameLayout.LayoutParams(-1, -1));

        callBanner = new FrameLayout(context);
        callBanner.setVisibility(8);
        callBanner.setClickable(true);
        chatPanel.addView(callBanner, new FrameLayout.LayoutParams(-1, -1));

        // The clickable dim layer absorbs taps meant for the panels beneath it. A tap on it clears
        // the active call notice.
        centerFrame = new FrameLayout(context);
        centerFrame.setVisibility(8);
        centerFrame.setBackgroundColor(1929379840);
        centerFrame.setClickable(true);
        centerFrame.setOnClickListener(v -> onOverlayClick(v));
        chatPanel.addView(centerFrame, new FrameLayout.LayoutParams(-1, -1));

        chatPanel.addView(createProgressBar(),
                new FrameLayout.LayoutParams(-1, ui.toPixelSize(5.1f), Gravity.TOP));

        chatPanel.addView(buildHeader(),
                ViewFactory.frameParams(ui.toPixelSize(10.0f), ui.toPixelSize(2.9f), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The header is the child just added, so the last index finds it. Any view inserted
        // between these two lines would break this.
        View headerView = chatPanel.getChildAt(chatPanel.getChildCount() - 1);
        ((FrameLayout.LayoutParams) headerView.getLayoutParams()).topMargin = ui.toPixelSize(1.15f);

        callPanel = new FrameLayout(context);
        callPanel.setVisibility(8);
        callPanel.setOnClickListener(v -> onHintClick(v));
        FrameLayout.LayoutParams callPanelParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.TOP);
        callPanelParams.setMargins(ui.toPixelSize(1.2f), ui.toPixelSize(5.3f), ui.toPixelSize(1.2f), 0);
        chatPanel.addView(callPanel, callPanelParams);

        nameView = ui.createText("", 1.3f, -726047, ui.fontSemiBold);
        nameView.setGravity(Gravity.CENTER);
        nameView.setLineSpacing(0.0f, 1.3f);
        nameView.setVisibility(8);
        ui.setPaddingDp(nameView, 1.0f, 1.6f, 1.0f, 1.6f);
        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        nameParams.setMargins(ui.toPixelSize(1.6f), ui.toPixelSize(5.4f), ui.toPixelSize(1.6f), 0);
        chatPanel.addView(nameView, nameParams);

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

    public final void onOverlayClick(View v) {
        activeCall = null;
        refreshNotice();
    }

    public final void setFilter(String section) {
        activeSection = section;
        refreshScreen();
    }

    /**
     * Records one incoming event from a JSON payload whose keys are "k" kind, "f" name, "t"
     * timestamp in seconds and "n" number, then refreshes the screen only if the change is on
     * view.
     */
    public final void addCall(JSONObject data) {
        int    kind = data.optInt("k", 0);
        String name = stripColorTags(data.optString("f", ""));
        long   ts   = data.optLong("t", 0L);
        // Newest first: inserting at index 0 keeps the list in reverse arrival order, so the trim
        // below drops the oldest entry.
        pendingEvents.add(0, new Object[]{
                name.isEmpty() ? "Неизвестный" : name,
                data.optInt("n", 0),
                kind,
                ts > 0L ? ts : System.currentTimeMillis() / 1000L
        });

        // Caps the list at 50 entries. One add can exceed the cap by at most one, so a single
        // removal is enough.
        if (pendingEvents.size() > 50)
            pendingEvents.remove(pendingEvents.size() - 1);

        boolean onCallsTab = visible && "calls".equals(currentTab) && "rec".equals(activeSection);
        // Kind 2 bumps the counter only when the user is not already looking at the calls tab with
        // the "rec" section open.
        if (kind == 2 && !onCallsTab)
            callIndex++;

        // The list and counter are updated even while hidden, so they stay current for the next
        // open. Only the redraw is skipped.
        if (!visible)
            return;

        if (onCallsTab || currentTab == null)
            refreshScreen();
    }

    public final Holder buildSectionPanel() {
        Holder holder = new Holder();
        // The last entry of gpsIds is the section currently open.
        String key    = gpsIds.isEmpty() ? "" : gpsIds.get(gpsIds.size() - 1);
        JSONObject data = cachedObjects.get(key);
        JSONArray meta  = arraysById.get(key);

        // Until the data for the key arrives, a loading label is shown under the best available
        // title.
        if (data == null) {
            holder.title = meta != null ? stripColorTags(meta.optString(1)) : "GPS";
            holder.bodyView = createLoadingLabel();
            return holder;
        }

        String title = data.optString("t", "");
        // Title precedence: the data's own "t", then the cached entry's name, then "GPS".
        holder.title = !title.isEmpty()
                ? stripColorTags(title)
                : meta != null ? stripColorTags(meta.optString(1)) : "GPS";

        LinearLayout column = ui.createVerticalLayout();
        addPinInfo(column);
        column.addView(buildList(data.optJSONArray("l")), ViewFactory.linearParams(-1, -2));
        holder.bodyView = column;
        return holder;
    }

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

    public final void onHintClick(View v) {
        // Hides the panel before opening the chat, so it does not stay over the chat view.
        callPanel.setVisibility(8);
        openChat(chatIndex, "");
    }

    public final void openCallTab() {
        onContactAction("call");
    }

    public static final class PendingAction {
        public String   title;
        public String   subtitle;
        public Runnable action;
        public boolean  enabled;

        public PendingAction() {}
    }

    public static final class Holder {
        public View header;
        public View bodyView;
        public View footer;
        public int  columns;
        public String title   = "";

        public Holder() {}
    }
}
