package app.shop;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class DonateScreen {

    public static final int[] levelPrices;
    public static final Map<Integer, Integer> objectModels;

    public static class Offer {
        public String id;
        public String category;
        public String title;
        public String description;
        public String icon;
        public int price;
        public boolean enabled;

        public Offer() {}
    }

    public static class ServiceItem {
        public int itemId;
        public String title;
        public String subtitle;
        public String buttonText;
        public boolean enabled;
        public boolean visible;
        public boolean highlighted;
        public int count;
        public Runnable action;
        public String label = "";

        public ServiceItem() {}
    }

    /**
     * Bound to the main looper, so anything posted through it, such as hideRunnable, runs on the
     * UI thread where views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SAMP client;
    public FrameLayout avatarFrame;
    public TextView titleView;
    public TextView subtitleView;
    public LinearLayout bodyLayout;
    public LinearLayout contentLayout;
    public JSONObject profile;
    public boolean busy;
    public boolean shown = false;
    public DonUiFactory ui;
    public String nickname;
    public JSONArray itemList = new JSONArray();
    public JSONArray cars = new JSONArray();
    public final Map<Integer, String> labels = new HashMap<>();
    public final Map<String, String> formValues = new HashMap<>();
    public String currentTab = "shop";
    public final ArrayDeque<String> history = new ArrayDeque<>();
    public long lastTime = 0L;
    /**
     * Hides the notice layout if it exists and does nothing otherwise.
     */
    public final Runnable hideRunnable = new Runnable() { @Override public void run() { if (getNoticeLayout(DonateScreen.this) != null) getNoticeLayout(DonateScreen.this).setVisibility(View.GONE); } };

    public final void buildGoldPanel(LinearLayout bodyLayout) {
        // Any missing, zero or negative "x" becomes 1, so the package amounts below never drop to
        // zero or go negative. With x = 3, a 500 ₽ card shows 1500 grams.
        int multiplier = Math.max(1, profile.optInt("x", 0));

        LinearLayout header = ui.createHorizontalRow();
        header.setGravity(16);
        header.addView(this.ui.createSingleLineText("Пополнение счёта", (float) 24, -1250068, this.ui.regularTypeface), ui.createWeightedParams(1.0f, -2));

        View closeBtn = ui.createIconView("close", -7500392, 26.0f);
        closeBtn.setOnClickListener(v -> onDismissClick(v));
        header.addView(closeBtn);
        bodyLayout.addView(header, ui.createLinearParams(-1, -2));

        // The promo banner appears only when a real multiplier (above 1) is active.
        if (multiplier > 1) {
            TextView promoBanner = ui.createTextView("X" + multiplier + " - сегодня золота придёт в " + multiplier + " раза больше оплаченного", (float) 16, -15395553, ui.boldTypeface);
            promoBanner.setBackground(ui.createGradientBackground(12.0f));
            promoBanner.setPadding(ui.scaled(14.0f), ui.scaled(10.0f), ui.scaled(14.0f), ui.scaled(10.0f));
            LinearLayout.LayoutParams bannerParams = ui.createLinearParams(-1, -2);
            bannerParams.topMargin = ui.scaled(14.0f);
            bodyLayout.addView(promoBanner, bannerParams);
        }

        String nickname = profile.optString("n", "");
        String[][] steps = {
            {"Откройте сайт", "game-site.example - раздел «Магазин»"},
            {"Укажите ник", nickname.isEmpty() ? "тот, под которым вы в игре" : nickname},
            {"Оплатите", "золото придёт на счёт само"}
        };

        for (int i = 0; i < 3; i++) {
            LinearLayout stepRow = ui.createHorizontalRow();
            stepRow.setGravity(16);
            TextView stepCircle = ui.createSingleLineText(String.valueOf(i + 1), (float) 17, -15395553, ui.regularTypeface);
            stepCircle.setGravity(17);
            stepCircle.setBackground(ui.createGradientBackground(17.0f));
            stepRow.addView(stepCircle, ui.createLinearParams(ui.scaled(34.0f), ui.scaled(34.0f)));

            ViewGroup textColumn = ui.createVerticalColumn();
            textColumn.addView(ui.createSingleLineText(steps[i][0], (float) 17, -1250068, ui.boldTypeface));
            LinearLayout.LayoutParams textParams = ui.createLinearParams(-2, -2);
            textParams.topMargin = ui.scaled(3.0f);
            // The second step's detail takes the accent colour only when it holds the player's
            // actual nickname, not the generic hint.
            textColumn.addView(ui.createSingleLineText(steps[i][1], (float) 15, (i == 1 && !nickname.isEmpty()) ? -28672 : -7500392, ui.boldTypeface), textParams);

            LinearLayout.LayoutParams columnParams = ui.createWeightedParams(1.0f, -2);
            columnParams.leftMargin = ui.scaled(14.0f);
            stepRow.addView(textColumn, columnParams);

            LinearLayout.LayoutParams stepParams = ui.createLinearParams(-1, -2);
            stepParams.topMargin = ui.scaled(16.0f);
            bodyLayout.addView(stepRow, stepParams);
        }

        ViewGroup packageRow = ui.createHorizontalRow();
        // Package cards share the row width equally by weight, with an 8-unit gap before every
        // card but the first.
        for (int i = 0; i < levelPrices.length; i++) {
            LinearLayout packageCard = ui.createVerticalColumn();
            packageCard.setGravity(17);
            packageCard.setBackground(ui.createSolidBackground(184549375, 12.0f));

            int price = levelPrices[i];
            packageCard.addView(ui.createSingleLineText(DonUiFactory.formatThousands(price) + " ₽", (float) 14, -7500392, ui.boldTypeface), ui.createLinearParams(-2, -2));

            LinearLayout.LayoutParams gramsParams = ui.createLinearParams(-2, -2);
            gramsParams.topMargin = ui.scaled(4.0f);
            // The price is widened to long before multiplying, so a large price times the
            // multiplier cannot overflow int.
            packageCard.addView(ui.createSingleLineText(DonUiFactory.formatGrams((long) price * multiplier), (float) 15, -28672, ui.regularTypeface), gramsParams);

            LinearLayout.LayoutParams cardParams = ui.createWeightedParams(1.0f, ui.scaled(64.0f));
            if (i > 0) {
                cardParams.leftMargin = ui.scaled(8.0f);
            }
            packageRow.addView(packageCard, cardParams);
        }

        LinearLayout.LayoutParams packageParams = ui.createLinearParams(-1, -2);
        packageParams.topMargin = ui.scaled(20.0f);
        bodyLayout.addView(packageRow, packageParams);

        // When the site button is shown it is the single primary button. "Получить золото" then
        // drops to secondary style, and the action row sits closer (12 instead of 20).
        boolean linked = isAvailable();
        if (linked) {
            LinearLayout.LayoutParams openSiteParams = ui.createLinearParams(-1, ui.scaled(54.0f));
            openSiteParams.topMargin = ui.scaled(20.0f);
            bodyLayout.addView(ui.createButton("Открыть магазин на сайте", 54.0f, 18.0f, v -> onTabClick(nickname, v)), openSiteParams);
        }

        ViewGroup actionRow = ui.createHorizontalRow();
        View.OnClickListener dngetClick = v -> onDnGetClick(v);

        TextView dngetBtn = linked ? ui.createSecondaryButton("Получить золото", 54.0f, 18.0f, dngetClick) : ui.createButton("Получить золото", 54.0f, 18.0f, dngetClick);
        actionRow.addView(dngetBtn, ui.createWeightedParams(1.0f, ui.scaled(54.0f)));

        LinearLayout.LayoutParams stockParams = ui.createWeightedParams(1.0f, ui.scaled(54.0f));
        stockParams.leftMargin = ui.scaled(12.0f);
        actionRow.addView(ui.createSecondaryButton("Биржа золота", 54.0f, 18.0f, v -> onGoldTradeClick(v)), stockParams);

        LinearLayout.LayoutParams actionParams = ui.createLinearParams(-1, -2);
        actionParams.topMargin = ui.scaled(linked ? 12.0f : 20.0f);
        bodyLayout.addView(actionRow, actionParams);

        TextView helpText = ui.createTextView("Оплатили на сайте, а золото ещё не пришло, - нажмите «Получить золото».", (float) 14, -7500392, ui.boldTypeface);
        helpText.setGravity(17);
        LinearLayout.LayoutParams helpParams = ui.createLinearParams(-1, -2);
        helpParams.topMargin = ui.scaled(14.0f);
        bodyLayout.addView(helpText, helpParams);
    }

    /**
     * The busy flag is cleared first, then the screen is closed, then the trade command is queued.
     */
    public final void onGoldTradeClick(View view) {
        this.busy = false;
        closeScreen(false);
        pushHistory("go goldtrade");
    }

    /**
     * Lays the services out four per row, each row 330 high. For example, 6 entries give two rows,
     * the second holding 2 cards. A new row is created whenever column is 0, so row is never null
     * when a card is added.
     */
    public final View buildOfferGrid() {
        ViewGroup grid = ui.createVerticalColumn();
        ViewGroup row = null;

        int index = 0;
        for (; index < nameServices.length; index++) {
            int column = index % 4;
            if (column == 0) {
                row = ui.createHorizontalRow();
                LinearLayout.LayoutParams rowParams = ui.createLinearParams(-1, ui.scaled(330.0f));
                if (index > 0) {
                    rowParams.topMargin = ui.scaled(12.0f);
                }
                grid.addView(row, rowParams);
            }

            String[] item = nameServices[index];
            ServiceItem offer = buildMenuItem(item[0]);

            LinearLayout card = ui.createVerticalColumn();
            card.setBackground(ui.createOutlineBackground(20.0f));
            card.setPadding(ui.scaled(20.0f), ui.scaled(20.0f), ui.scaled(20.0f), ui.scaled(20.0f));

            FrameLayout badge = ui.createIconBadge(item[2], offer.enabled, 46.0f);
            card.addView(badge, ui.createLinearParams(ui.scaled(46.0f), ui.scaled(46.0f)));

            LinearLayout.LayoutParams titleParams = ui.createLinearParams(-1, -2);
            titleParams.topMargin = ui.scaled(16.0f);
            TextView titleView = ui.createTextView(item[1], 19.0f, -1250068, ui.regularTypeface);
            titleView.setMaxLines(2);
            card.addView(titleView, titleParams);

            LinearLayout.LayoutParams descParams = ui.createLinearParams(-1, -2);
            descParams.topMargin = ui.scaled(8.0f);
            TextView descView = ui.createTextView(item[3], 14.0f, -7500392, ui.boldTypeface);
            descView.setLineSpacing(0.0f, 1.3f);
            descView.setMaxLines(3);
            card.addView(descView, descParams);

            // The input field exists only for entries with a subtitle. The "ph" subtitle is passed
            // on as a flag.
            if (offer.subtitle != null) {
                LinearLayout.LayoutParams inputParams = ui.createLinearParams(-1, ui.scaled(50.0f));
                inputParams.topMargin = ui.scaled(10.0f);
                card.addView(createInputField(offer.subtitle, offer.buttonText, offer.count, "ph".equals(offer.subtitle), offer.action), inputParams);
            }

            card.addView(ui.createSpacer());

            if (!offer.label.isEmpty()) {
                TextView rightTitle = ui.createTextView(offer.label, 13.0f, offer.enabled ? -10724250 : -7500392, ui.boldTypeface);
                rightTitle.setMaxLines(2);
                LinearLayout.LayoutParams labelParams = ui.createLinearParams(-1, -2);
                labelParams.bottomMargin = ui.scaled(8.0f);
                card.addView(rightTitle, labelParams);
            }

            // The action is copied into a local variable so the click lambdas can capture it.
            Runnable action = offer.action;
            // A real button needs both a title and an action. Visible entries get the secondary
            // style routed through runClickAction, others the primary style through runTapAction.
            // Otherwise an inert chip shows "Готово", the "mu" text, a positive itemId formatted
            // as grams, or "Сейчас нечего", in that priority.
            TextView centerActionBtn = (offer.title != null && action != null)
                ? (offer.visible ? ui.createSecondaryButton(offer.title, 50.0f, 17.0f, v -> runClickAction(action, v)) : ui.createButton(offer.title, 50.0f, 17.0f, v -> runTapAction(action, v)))
                : ui.createChipView(offer.highlighted ? "Готово" : ("mu".equals(item[0]) ? "Мута нет" : (offer.itemId > 0 ? DonUiFactory.formatGrams(offer.itemId) : "Сейчас нечего")), 50.0f, 17.0f);

            card.addView(centerActionBtn, ui.createLinearParams(-1, ui.scaled(50.0f)));

            LinearLayout.LayoutParams cardParams = ui.createWeightedParams(1.0f, -1);
            if (column > 0) {
                cardParams.leftMargin = ui.scaled(12.0f);
            }
            row.addView(card, cardParams);
        }

        return grid;
    }

    /**
     * Returns null when the profile has no "ab" array or no entry at slotIndex. Each entry holds
     * the name at 0 and the current level at 1.
     */
    public final Offer abilityItem(int slotIndex) {
        JSONArray abilities = profile.optJSONArray("ab");
        JSONArray skill = abilities != null ? abilities.optJSONArray(slotIndex) : null;
        if (skill == null) {
            return null;
        }

        Offer entry = new Offer();
        entry.id = "dnab " + slotIndex;
        entry.title = DonUiFactory.stripColorTags(skill.optString(0)) + ": +1 уровень";
        // Every ability step uses the same price, at index 10, so parseLevelPrices() must return
        // at least 11 values.
        entry.price = parseLevelPrices()[10];
        entry.category = "star";
        entry.description = "Сейчас уровень " + skill.optInt(1) + " из 10";
        return entry;
    }

    public final void onObjectSelected(int objectId, View view) {
        showOffer(objectItem(objectId));
    }

    public final View buildVipPanel() {
        int[] prices = parseLevelPrices();
        // A missing, zero or negative "pvd" falls back to 30 days.
        int extraDays = profile.optInt("pvd", 0) > 0 ? profile.optInt("pvd") : 30;
        int vipTier = profile.optInt("vr", 0);
        long vipExpiresAt = profile.optLong("vipt", 0L);

        List<String[]> features = parseFeatureLines();
        // With no feature lines yet, a text request is sent and a loading label stands in for the
        // rows.
        if (features == null) {
            requestShopText(0);
        }

        LinearLayout panel = ui.createVerticalColumn();
        panel.setBackground(ui.createOutlineBackground(20.0f));
        panel.setClipToOutline(true);

        ViewGroup headerRow = ui.createHorizontalRow();
        headerRow.addView(ui.createSpacer());
        headerRow.addView(createVipHeader("Временная", false), ui.createLinearParams(ui.scaled(230.0f), ui.scaled(132.0f)));
        headerRow.addView(createVipHeader("Platinum", true), ui.createLinearParams(ui.scaled(230.0f), ui.scaled(132.0f)));
        panel.addView(headerRow, ui.createLinearParams(-1, ui.scaled(132.0f)));

        if (features == null) {
            TextView loadingText = ui.createTextView("Загрузка…", (float) 16, -7500392, ui.boldTypeface);
            loadingText.setPadding(ui.scaled(24.0f), ui.scaled(20.0f), 0, 0);
            panel.addView(loadingText);
        } else {
            for (String[] feature : features) {
                // The divider is kept at least 1 px tall, so it stays visible even if scaling
                // rounds it to 0.
                panel.addView(createDivider(), ui.createLinearParams(-1, Math.max(1, ui.scaled(1.0f))));

                LinearLayout row = ui.createHorizontalRow();
                row.setGravity(16);

                SpannableStringBuilder title = new SpannableStringBuilder(feature[0]);
                // The optional second part is appended after two spaces in the accent colour. Flag
                // 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                if (!feature[1].isEmpty()) {
                    int start = title.length();
                    title.append("  ").append(feature[1]);
                    title.setSpan(new ForegroundColorSpan(-28672), start, title.length(), 33);
                }

                TextView titleView = ui.createTextView(title, (float) 17, -3158058, ui.boldTypeface);
                titleView.setPadding(ui.scaled(24.0f), ui.scaled(8.0f), ui.scaled(12.0f), ui.scaled(8.0f));
                row.addView(titleView, ui.createWeightedParams(1.0f, -2));

                // Each feature needs at least three fields. "1" in the third leaves the temporary
                // column with a null indicator, and the Platinum column always gets TRUE.
                row.addView(createIndicator("1".equals(feature[2]) ? null : Boolean.TRUE, false), ui.createLinearParams(ui.scaled(230.0f), -1));
                row.addView(createIndicator(Boolean.TRUE, true), ui.createLinearParams(ui.scaled(230.0f), -1));

                LinearLayout.LayoutParams rowParams = ui.createLinearParams(-1, -2);
                row.setMinimumHeight(ui.scaled(52.0f));
                panel.addView(row, rowParams);
            }
        }

        ViewGroup spacerRow = ui.createHorizontalRow();
        spacerRow.addView(ui.createSpacer());

        View tempBg = new View(client);
        spacerRow.addView(tempBg, ui.createLinearParams(ui.scaled(230.0f), -1));

        View highlightBg = new View(client);
        highlightBg.setBackground(buildSeparatorDrawable());
        spacerRow.addView(highlightBg, ui.createLinearParams(ui.scaled(230.0f), -1));

        // Zero height with weight 1 makes this row take whatever height remains, extending both
        // column backgrounds down to the price row. The weight is set after addView because
        // addView attaches the params being cast here.
        panel.addView(spacerRow, ui.createLinearParams(-1, 0));
        ((LinearLayout.LayoutParams) spacerRow.getLayoutParams()).weight = 1.0f;

        ViewGroup priceRow = ui.createHorizontalRow();
        priceRow.addView(ui.createSpacer());

        // Left price area
        ViewGroup leftPrice = createCenteredLayout(false);
        // Tier 3 and above replaces the daily price and its button with a status chip.
        if (vipTier >= 3) {
            TextView currentBtn = ui.createChipView("У вас Platinum", 50.0f, 16.0f);
            leftPrice.addView(currentBtn, ui.createLinearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        } else {
            leftPrice.addView(createPriceLabel(DonUiFactory.formatGrams(prices[0]), " / день"));
            leftPrice.addView(ui.createSecondaryButton("Выбрать", 50.0f, 18.0f, v -> onSelectExtra(v)), ui.createLinearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        }
        priceRow.addView(leftPrice, ui.createLinearParams(ui.scaled(230.0f), -1));

        // Right price area
        ViewGroup rightPrice = createCenteredLayout(true);
        rightPrice.addView(createPriceLabel(DonUiFactory.formatGrams(prices[1]), " / " + extraDays + " дней"));

        // The right column shows "Уже ваша" only for tier 3+ with no expiry time. A tier 3+ with
        // an expiry can renew, and anyone else chooses.
        if (vipTier >= 3 && vipExpiresAt <= 0L) {
            TextView ownedBtn = ui.createChipView("Уже ваша", 50.0f, 16.0f);
            rightPrice.addView(ownedBtn, ui.createLinearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        } else {
            TextView rightActionBtn = ui.createButton((vipTier >= 3) ? "Продлить" : "Выбрать", 50.0f, 18.0f, v -> onSelectAlt(v));
            rightPrice.addView(rightActionBtn, ui.createLinearParams(ui.scaled(200.0f), ui.scaled(50.0f)));
        }

        priceRow.addView(rightPrice, ui.createLinearParams(ui.scaled(230.0f), -1));

        panel.addView(priceRow, ui.createLinearParams(-1, ui.scaled(118.0f)));

        // The panel is wrapped at a fixed height of 744.
        return wrapViewWithHeight(panel, 744.0f);
    }

    /**
     * Linear search in which the first car with a matching code at index 0 wins, and a missing
     * code gives null. Fields are title at 1, detail at 2 and price at 3.
     */
    public final Offer vehicleItem(int vehicleCode) {
        for (int index = 0; index < cars.length(); index++) {
            JSONArray car = cars.optJSONArray(index);
            if (car != null && car.optInt(0) == vehicleCode) {
                Offer entry = new Offer();
                entry.id = "dncar " + vehicleCode;
                entry.title = car.optString(1);
                entry.price = car.optInt(3);
                entry.icon = "veh_" + vehicleCode + ".webp";
                entry.description = car.optString(2) + " · только в донате · встанет в свободный слот, нет слота - в инвентарь";
                return entry;
            }
        }
        return null;
    }

    public final void onOutfitClick(int skinId, View view) {
        pushHistory("dnco " + skinId);
    }

    /**
     * The first layer fills the whole view. The second is narrowed to at least 1 px and placed
     * with START | FILL_VERTICAL (8388723), drawing a vertical line along the start edge.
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
     * Returns null when findSlot finds nothing. Slot fields used are title at 1 and price at 2.
     */
    public final Offer objectItem(int slotIndex) {
        JSONArray slot = findSlot(slotIndex);
        if (slot == null) {
            return null;
        }

        Offer entry = new Offer();
        entry.id = "dncs " + slotIndex;
        entry.title = slot.optString(1);
        entry.price = slot.optInt(2);
        entry.icon = "obj_" + objectModels.get(slotIndex) + ".webp";
        entry.description = "Ляжет в инвентарь - открыть можно там или здесь";
        return entry;
    }

    // Remembers the value only when its view gains focus.
    public final void setNickname(String value, View view, boolean hasFocus) {
        if (hasFocus) {
            this.nickname = value;
        }
    }

    public final FrameLayout.LayoutParams buildMarginParams(int width, int height, float leftMarginDp, float topMarginDp) {
        // Gravity START | TOP (8388659) makes the scaled margins count from the top-start corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, 8388659);
        params.leftMargin = ui.scaled(leftMarginDp);
        params.topMargin = ui.scaled(topMarginDp);
        return params;
    }
}
