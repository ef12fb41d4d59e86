package app.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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

    public static final Object[][] OFFER_TABLE;
    public static final int[] VALUE_TABLE;
    public static final String[][] TEXT_TABLE;
    public static final Object[][] EXTRA_OFFER_TABLE;
    public static final Map<Integer, Integer> PRIMARY_INDEX;
    public static final Map<Integer, Integer> SECONDARY_INDEX;

    public static class Offer {
        public String id;
        public String title;
        public String description;
        public String icon;
        public String category;
        public int price;
        public boolean enabled;

        public Offer() {}
    }

    public static class MenuEntry {
        public int id;
        public String title;
        public String subtitle;
        public String icon;
        public boolean selected;
        public boolean highlighted;
        public boolean disabled;
        public int count;
        public Runnable action;
        public String badge = "";

        public MenuEntry() {}
    }

    public final SAMP client;
    public final FrameLayout container;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean busy = false;
    public DonUiFactory ui;

    public JSONObject profile;
    public JSONArray itemList = new JSONArray();
    public JSONArray cars = new JSONArray();
    public JSONArray cases = new JSONArray();
    public final Map<Integer, String> labels = new HashMap<>();
    public final Map<Integer, String[]> choices = new HashMap<>();
    public final Map<String, String> formValues = new HashMap<>();

    public String currentTab = "shop";
    public String currentPage = "main";
    public int selectedIndex = -1;
    public Offer pendingItem;
    public boolean loading;

    public String category;
    public TextView subtitleView;
    public TextView durationView;
    public ScrollView scrollView;
    public LinearLayout headerLayout;
    public LinearLayout bodyLayout;
    public LinearLayout contentLayout;

    public final ArrayDeque<String> history = new ArrayDeque<>();
    public long lastUpdate = 0L;
    public boolean pending = false;

    public final Runnable refreshTask = new Runnable() {
        @Override public void run() {
            setPending(DonateScreen.this, false);
            runSendQueue(DonateScreen.this);
        }
    };

    public final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            if (getNoticeLayout(DonateScreen.this) != null) getNoticeLayout(DonateScreen.this).setVisibility(View.GONE);
        }
    };

    public final LinearLayout createCenteredLayout(boolean add_divider_line) {
        LinearLayout container = ui.createVerticalColumn();
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        if (add_divider_line)
            container.setBackground(buildSeparatorDrawable());
        return container;
    }

    /**
     * The field starts from the saved form value. Each edit is written back under the same key.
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
        input.setBackground(ui.createStrokedBackground(0x4D000000, 0x1AFFFFFF, 1f, 13f));
        input.setPadding(ui.scaled(16f), 0, ui.scaled(16f), 0);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        // The visible-password variation together with NO_SUGGESTIONS keeps the keyboard from
        // offering suggestions for text fields.
        input.setInputType(numericOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTypeface(ui.boldTypeface);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                getNameFields(DonateScreen.this).put(key, s.toString());
                // Changing days re-renders the tabs so the shown VIP price follows the input.
                if ("days".equals(key)) renderTabs(DonateScreen.this);
            }
        });
        input.setOnFocusChangeListener((v, has) -> setNickname(key, v, has));
        input.setOnEditorActionListener((v, action2, e) -> onEditorDone(action, v, action2, e));
        // Puts the cursor after any prefilled text.
        input.setSelection(input.getText().length());
        return input;
    }

    public final void requestNickChange() { validateAndSubmit("nm"); }

    /**
     * The active variant adds the separator background, an orange crown and the "ВЫГОДНЕЕ" badge.
     */
    public final View createVipHeader(String text, boolean active) {
        LinearLayout section = ui.createVerticalColumn();
        section.setGravity(Gravity.CENTER_HORIZONTAL);
        section.setPadding(0, ui.scaled(18f), 0, 0);
        if (active) {
            section.setBackground(buildSeparatorDrawable());
        }
        section.addView(ui.createIconView("crown", active ? 0xFFFF9000 : 0xFFE6E6EA, 48f));
        LinearLayout.LayoutParams labelParams = ui.createLinearParams(-2, -2);
        labelParams.topMargin = ui.scaled(8f);
        TextView label = ui.createSingleLineText(text, 18f, 0xFFECECEC, ui.regularTypeface);
        section.addView(label, labelParams);

        if (active) {
            TextView badge = ui.createSingleLineText("ВЫГОДНЕЕ", 12f, 0xFF15151F, ui.boldTypeface);
            badge.setBackground(ui.createSolidBackground(0xFFFF9000, 7f));
            badge.setPadding(ui.scaled(10f), ui.scaled(3f), ui.scaled(10f), ui.scaled(3f));
            LinearLayout.LayoutParams badgeParams = ui.createLinearParams(-2, -2);
            badgeParams.topMargin = ui.scaled(6f);
            section.addView(badge, badgeParams);
        }
        return section;
    }

    /**
     * The price is the level-0 price per day times the number of days. For example, 30 days at 50
     * gives 1500, and the id becomes "dnvt 30".
     */
    public final void fillVipOffer(Offer offer) {
        int days = getDaysValue();
        offer.id = "dnvt " + days;
        offer.title = "Временная VIP на " + days + " дн.";
        offer.price = parseLevelPrices()[0] * days;
        offer.description = "Если VIP уже есть, дни прибавятся";
    }

    public final void requestSystemRestart() { validateAndSubmit("rs"); }

    /**
     * vr of 3 or more means Platinum. A remaining time of 0 or less is shown as unlimited. profile
     * must not be null.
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
     * Sends at most one queued "dnPhone" event every 200 ms. For example, if the last send was 150
     * ms ago, the next one is posted with a 50 ms delay.
     */
    public final void flushSendQueue() {
        // The pending flag keeps more than one refreshTask from being posted at once. refreshTask
        // clears the flag before calling back in here.
        if (pending || history.isEmpty()) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - lastUpdate;
        long delay = 200L - elapsed;
        if (delay > 0) {
            pending = true;
            handler.postDelayed(refreshTask, delay);
            return;
        }
        lastUpdate = SystemClock.uptimeMillis();
        client.sendUiEventSafe("dnPhone", history.poll());
        // Further entries are not sent now. They get another 200 ms gap, so a burst of entries
        // drains one at a time.
        if (!history.isEmpty()) {
            pending = true;
            handler.postDelayed(refreshTask, 200L);
        }
    }

    public final void requestPhoneChange() { validateAndSubmit("ph"); }

    /**
     * Returns null until text 500 has arrived. Each row is {text, duration, "1" if Platinum-only
     * else "0"}.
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
            if (!line.startsWith("-")) continue;
            boolean only = line.contains("Только Platinum VIP");
            line = line.replace("Только Platinum VIP", "").replaceFirst("^-\\s*", "").trim();
            String dur = "";
            int b = line.lastIndexOf('[');
            // b > 0 keeps a line that starts with '[' as plain text. For example, "- Foo [30 дн.]"
            // gives {"Foo", "30 дн.", "0"}.
            if (b > 0 && line.endsWith("]")) { dur = line.substring(b + 1, line.length() - 1).trim(); line = line.substring(0, b).trim(); }
            result.add(new String[]{line, dur, only ? "1" : "0"});
        }
        return result;
    }

    /**
     * Empties the builder after adding it, so the next paragraph starts fresh. Does nothing when
     * the builder is empty.
     */
    public final void flushTextBlock(LinearLayout body, StringBuilder text) {
        if (text.length() == 0) return;
        TextView tv = ui.createTextView(text.toString(), 16f, 0xFFCFCFD6, ui.boldTypeface);
        tv.setLineSpacing(0f, 1.4f);
        LinearLayout.LayoutParams p = ui.createLinearParams(-1, -2);
        p.topMargin = ui.scaled(14f);
        body.addView(tv, p);
        text.setLength(0);
    }

    public final void openGiftOffer() { openOffer(buildActionEntry("gw")); }

    public final View createPriceLabel(String baseText, String priceText) {
        SpannableStringBuilder builder = new SpannableStringBuilder(baseText);
        int start = builder.length();
        builder.append(priceText);
        builder.setSpan(new ForegroundColorSpan(0xFF8D8D98),
                start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView label = ui.createSingleLineText(builder, 19f, 0xFFECECEC, ui.regularTypeface);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = ui.createLinearParams(-2, -2);
        params.topMargin = ui.scaled(14f);
        params.bottomMargin = ui.scaled(12f);
        label.setLayoutParams(params);
        return label;
    }

    public final void buildDescription(LinearLayout body, String rawText) {
        // Текст ещё не получен — показываем строку загрузки.
        if (rawText == null) {
            LinearLayout.LayoutParams p = ui.createLinearParams(-1, -2);
            p.topMargin = ui.scaled(14f);
            body.addView(ui.createTextView("Загрузка…", 16f, 0xFF8D8D98, ui.boldTypeface), p);
            return;
        }
        // Blank lines and hint lines end the current paragraph. Other lines are joined into it.
        StringBuilder paragraph = new StringBuilder();
        for (String rawLine : DonUiFactory.stripColorTags(rawText).split("\n")) {
            String line = rawLine.trim();
            // A hint is a whole line in square brackets, or a line starting "Y >>" or "GPS >>".
            // Each hint becomes its own highlighted block.
            String hint = line.startsWith("[") && line.endsWith("]")
                    ? line.substring(1, line.length() - 1).trim()
                    : line.matches("^(Y|GPS)\\s*>>.*") ? line : null;
            if (hint != null || line.isEmpty()) {
                flushTextBlock(body, paragraph);
                if (hint != null) {
                    hint = hint.replaceAll("\\s*>>\\s*", " » ");
                    TextView hintView = ui.createTextView(hint, 15f, 0xFFFF9000, ui.boldTypeface);
                    hintView.setLineSpacing(0f, 1.3f);
                    hintView.setBackground(ui.createSolidBackground(0x1AFF9000, 10f));
                    hintView.setPadding(ui.scaled(12f), ui.scaled(10f), ui.scaled(12f), ui.scaled(10f));
                    LinearLayout.LayoutParams p = ui.createLinearParams(-1, -2);
                    p.topMargin = ui.scaled(14f);
                    body.addView(hintView, p);
                }
                continue;
            }
            // line is never empty here, because empty lines were handled above. If a line starts
            // with a capital and the text so far has no closing punctuation, ". " is added: "Go" +
            // "Now" gives "Go. Now".
            if (paragraph.length() > 0) {
                char last = paragraph.charAt(paragraph.length() - 1);
                paragraph.append(Character.isUpperCase(line.charAt(0)) && ".!?:;,".indexOf(last) < 0 ? ". " : " ");
            }
            paragraph.append(line);
        }
        flushTextBlock(body, paragraph);
    }

    public final void openBanOffer() { openOffer(buildActionEntry("ban")); }

    public final View wrapViewWithHeight(View view, float heightDp) {
        LinearLayout wrapper = ui.createVerticalColumn();
        wrapper.addView(view, ui.createLinearParams(-1, ui.scaled(heightDp)));
        return wrapper;
    }

    /**
     * True if any of levels 1 to 5 has a price above 0.
     */
    public final boolean hasAnyVipLevel() {
        for (int i = 1; i <= 5; i++)
            if (getPriceFor(i) > 0) return true;
        return false;
    }

    public final void openMuteOffer() { openOffer(buildActionEntry("mu")); }

    /**
     * Does nothing if the screen is already closed, so it is safe to call twice.
     */
    public final void closeScreen(boolean sendCloseEvent) {
        if (!busy)
            return;
        busy = false;
        hideKeyboard();
        handler.removeCallbacks(hideRunnable);
        container.setVisibility(View.GONE);
        container.removeAllViews();
        if (ui != null) ui.clearBitmapCache();
        // applyCatalog and applyTextPart check ui for null, so updates that arrive after closing
        // do not redraw.
        ui = null;
        // Entries still queued are dropped before the optional "close" is pushed.
        history.clear();
        if (sendCloseEvent)
            pushHistory("close");
        client.setUiScreenVisibleSafe(4, false);
    }

    public final void openSlotOffer() { openOffer(buildActionEntry("sl")); }

    /**
     * Besides hiding the keyboard, this also resets category. Every caller that hides the keyboard
     * therefore clears it.
     */
    public final void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) client.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
        } catch (Exception ignore) {
        }
        category = null;
    }

    public final void openRepairOffer() { openOffer(buildActionEntry("rp")); }

    public boolean isVisible() {
        return busy;
    }

    public final void onBackClick(View v) {
        submitSelected();
    }

    /**
     * Adds fields 10 and 11 and the value of the case whose id is in field 8.
     */
    public final int calcItemPrice(JSONArray item) {
        return item.optInt(10, 0) + item.optInt(11, 0) + getCaseValue(item.optInt(8, 0));
    }

    public final void onPayClick(View v) {
        openPaymentInfo();
    }

    public final String formatItemTitle(JSONArray item, boolean isAuto) {
        return item.optString(4) + " · " + (isAuto ? "скин" : "скин №" + item.optInt(6)) + " · " + getCaseTitle(item.optInt(8)) + " · " + DonUiFactory.formatThousands(item.optLong(2)) + " $";
    }

    /**
     * Percent that the base price (index 9) is below the summed price. For example, 1000 against
     * 800 gives 20. Returns 0 when nothing is saved or the price is 0.
     */
    public final int calcDiscountPercent(JSONArray item) {
        int price = calcItemPrice(item);
        int basePrice = item.optInt(9, 0);
        return price > basePrice && price > 0 ? Math.round((price - basePrice) * 100f / price) : 0;
    }

    /**
     * c=1 merges catalog arrays. Keys that are absent keep their earlier arrays, and a value that
     * is not an array becomes empty. Any other message replaces the whole profile.
     */
    public final void applyCatalog(JSONObject json) {
        // c=1 → каталог (kits/cars/cases), иначе → профиль.
        if (json.optInt("c", 0) == 1) {
            if (json.has("kits")) itemList = json.optJSONArray("kits");
            if (json.has("cars")) cars = json.optJSONArray("cars");
            if (json.has("cases")) cases = json.optJSONArray("cases");
            if (itemList == null) itemList = new JSONArray();
            if (cars == null) cars = new JSONArray();
            if (cases == null) cases = new JSONArray();
        } else {
            profile = json;
        }
        if (busy && ui != null) {
            refreshScreen();
        }
    }

    public final View createSubtitle(String text) {
        TextView line = ui.createSingleLineText(text, 13f, 0xFF8D8D98, ui.regularTypeface);
        line.setLetterSpacing(0.1f);
        LinearLayout.LayoutParams p = ui.createLinearParams(-2, -2);
        p.topMargin = ui.scaled(26f);
        line.setLayoutParams(p);
        return line;
    }

    /**
     * Parse errors and other failures are logged under the action name and are never thrown to the
     * caller.
     */
    public void handleMenuAction(String action, String payloadJson) {
        try {
            switch (action) {
                case "pmenu:page":
                    if ("donate".equals(new JSONObject(payloadJson).optString("p"))) show();
                    break;
                case "pmenu:close":
                    closeScreen(false);
                    break;
                case "pmenu:don":
                    applyCatalog(new JSONObject(payloadJson));
                    break;
                case "pmenu:text":
                    applyTextPart(new JSONObject(payloadJson));
                    break;
                // Notices are ignored while the screen is hidden.
                case "pmenu:note":
                    if (!busy) break;
                    JSONObject note = new JSONObject(payloadJson);
                    showNotice(note.optString("t", ""), note.optInt("k", 0) == 1);
                    break;
            }
        } catch (Exception error) {
            Log.e("DonateScreen", action + ": " + error.getMessage());
        }
    }

    /**
     * Changing tabs drops any open offer or payment panel and scrolls back to the top.
     */
    public final void switchSection(String section, View anchor) {
        currentTab = section;
        pendingItem = null;
        loading = false;
        hideKeyboard();
        scrollView.scrollTo(0, 0);
        refreshScreen();
    }

    /**
     * Puts together text that arrives in parts for keys 500 to 599. Part p of n is stored at index
     * p. Anything out of range is dropped without notice.
     */
    public final void applyTextPart(JSONObject json) {
        int key = json.optInt("k", 0);
        int total = Math.max(1, json.optInt("n", 1));
        int part = json.optInt("p", 0);
        if (key < 500 || key >= 600 || part < 0 || part >= total) return;

        String[] chunks = choices.get(key);
        // A different part count for the same key starts a fresh buffer, and any parts already
        // received are dropped.
        if (chunks == null || chunks.length != total) {
            chunks = new String[total];
            choices.put(key, chunks);
        }
        // A repeated part overwrites the earlier one.
        chunks[part] = json.optString("t", "");
        StringBuilder full = new StringBuilder();
        for (String chunk : chunks) {
            // Returns while any part is still missing. The label is only stored once every index
            // is filled.
            if (chunk == null) return;
            full.append(chunk);
        }
        // The buffer is removed so a later send of the same key builds again from scratch.
        choices.remove(key);
        labels.put(key, full.toString());
        if (busy && ui != null && ("vip".equals(currentPage) || "city".equals(currentPage)))
            refreshScreen();
    }

    public final void onTopUpClick(View v) {
        openPaymentInfo();
    }

    /**
     * When the screen is already open, only "dn" is pushed again and the state is kept.
     */
    public final void show() {
        if (busy) {
            pushHistory("dn");
            return;
        }
        busy = true;
        currentTab = "shop";
        currentPage = "main";
        selectedIndex = -1;
        pendingItem = null;
        loading = false;
        // profile is cleared, so openOffer and openPaymentInfo do nothing until a new profile
        // arrives.
        profile = null;
        labels.clear();
        choices.clear();
        resetForm();
        container.setVisibility(View.VISIBLE);
        client.setUiScreenVisibleSafe(4, true);
        // Layout is built after the container is attached. The busy check covers a close that
        // happens before this runs.
        container.post(new Runnable() {
            @Override public void run() {
                if (!isBusy(DonateScreen.this)) return;
                loadSections(DonateScreen.this);
                updateLayout(DonateScreen.this);
            }
        });
        pushHistory("dn");
    }

    public final void onDetailsClick(View v) {
        resetSelection();
    }

    public final void openOffer(Offer offer) {
        if (offer == null || profile == null)
            return;
        hideKeyboard();
        pendingItem = offer;
        loading = false;
        refreshPanel();
    }

    public final void onDaysSelected(int days, Offer offer, View v) {
        formValues.put("days", String.valueOf(days));
        fillVipOffer(offer);
        refreshPanel();
    }

    /**
     * The nickname is added only when it is 3 to 24 letters, digits or underscores. Otherwise the
     * plain store link opens.
     */
    public final void openStore(String nickname) {
        String url = "https://shop.example/store";
        if (nickname != null && nickname.matches("[A-Za-z0-9_]{3,24}"))
            url += "?nick=" + Uri.encode(nickname);
        loading = false;
        // The screen is closed before the browser starts, and a "close" event is pushed.
        closeScreen(true);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the start work from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            client.startActivity(intent);
        } catch (Throwable error) {
            // Only the exception class is logged. A failure to open the link leaves the screen
            // closed.
            Log.w("DonateScreen", "store link: " + error.getClass().getSimpleName());
        }
    }

    public final void addSectionRow(String title, boolean active, boolean hasNotification, String tabId) {
        LinearLayout row = ui.createHorizontalRow();
        row.setGravity(Gravity.CENTER);
        row.setPadding(ui.scaled(24f), 0, ui.scaled(24f), 0);
        if (active)
            row.setBackground(ui.createOutlineBackground(23f));

        TextView text = ui.createSingleLineText(title, 19f, active ? 0xFF15151F : 0xFF8D8D98, ui.boldTypeface);
        row.addView(text);

        // The notification dot is shown only on a tab that is not the active one.
        if (hasNotification && !active) {
            View dot = new View(client);
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(0xFFFF9000);
            dot.setBackground(background);
            LinearLayout.LayoutParams dotParams = ui.createLinearParams(ui.scaled(8f), ui.scaled(8f));
            dotParams.leftMargin = ui.scaled(8f);
            row.addView(dot, dotParams);
        }

        row.setOnClickListener(v -> switchSection(tabId, v));
        headerLayout.addView(row, ui.createLinearParams(-2, -1));
    }

    public final void selectOffer(Offer offer) {
        hideKeyboard();
        fillVipOffer(offer);
        refreshPanel();
    }

    public final void openPaymentInfo() {
        if (profile == null)
            return;
        hideKeyboard();
        pendingItem = null;
        loading = true;
        refreshPanel();
    }

    /**
     * A null placeholder marks the text as requested, so each id is asked for only once.
     * buildDescription shows the loading line for that null.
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
     * Always returns 32 slots. Missing entries are 0 and extra ones are ignored. profile must not
     * be null.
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
     * Shows the balance left after buying. If that would be negative, it shows the shortfall as a
     * positive amount with a top-up link: g=1000 and price 1500 shows 500. profile must not be
     * null.
     */
    public final View createBalanceLabel(int price) {
        long balance = profile.optLong("g", 0) - price;
        TextView label;

        if (balance >= 0) {
            label = ui.createTextView("После покупки на счёте останется " + DonUiFactory.formatGrams(balance), 14f, 0xFF8D8D98, ui.boldTypeface);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder("Не хватает " + DonUiFactory.formatGrams(-balance) + " - ");
            int start = builder.length();
            builder.append("пополнить счёт");
            builder.setSpan(new UnderlineSpan(), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label = ui.createTextView(builder, 14f, 0xFFFF9000, ui.boldTypeface);
            label.setOnClickListener(v -> onTopUpClick(v));
        }

        label.setGravity(Gravity.CENTER);
        return label;
    }

    public final void onAccountClick(View v) {
        openPaymentInfo();
    }

}
