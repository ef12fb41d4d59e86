package app.shop;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class DonateScreen {
    public static final int[] dayOptions;
    public static final Map<Integer, Integer> objectModels;
    public static final Map<Integer, Integer> colors;
    public final SAMP client;
    public final FrameLayout container;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This runs on the main looper. The null check covers the case where the toast layout has not
     * been built yet.
     */
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (DonateScreen.getToastLayout(DonateScreen.this) != null) {
                DonateScreen.getToastLayout(DonateScreen.this).setVisibility(8);
            }
        }
    };
    public JSONObject profile;
    public JSONArray itemList = new JSONArray();
    public JSONArray cases = new JSONArray();
    public final Map<Integer, String> labels = new HashMap<>();
    public final Map<Integer, String[]> choices = new HashMap<>();
    public final Map<String, String> formValues = new HashMap<>();
    public int selectedIndex = -1;
    public String currentTab = "shop";
    public long lastUpdate = 0L;
    public boolean pending = false;
    public DonUiFactory ui;

    public FrameLayout avatarFrame;
    public LinearLayout panelLayout;
    public LinearLayout sidebarLayout;
    public TextView nameView;
    public TextView durationView;
    public LinearLayout bodyLayout;
    public ScrollView scrollView;
    public FrameLayout bottomPanel;
    public LinearLayout balanceBar;
    public ImageView checkIcon;
    public TextView balanceText;

    public TextView titleView;
    public TextView subtitleView;
    public TextView hintView;
    public TextView balanceMoney;
    public TextView offerNameView;
    public TextView costView;
    public TextView balanceValueView;

    public TextView actionButton;

    public boolean loading;
    public boolean busy = false;
    public String selectedKey;

    /** An item shown on the purchase card. */
    public static class Offer {
        public String id;
        public String title;
        public String description;
        public String image;
        public String icon;
        public int price;
        public boolean hasDays;
    }

    public static class ActionEntry {
        public int id;
        public String value = "";
        public String title;
        public String subtitle;
        public String icon;
        public boolean enabled;
        public boolean selected;
        public boolean highlighted;
        public int count;
        public Runnable action;
    }

    public final void buildLayout() {
        // Every view is dropped first, so calling this again rebuilds the screen instead of
        // stacking a second copy.
        this.container.removeAllViews();
        // The previous factory's bitmaps are released before it is replaced, so a rebuild does not
        // keep both sets alive.
        if (this.ui != null) {
            this.ui.clearBitmapCache();
        }
        // Before the first layout pass, getHeight() is 0, so the display height is used instead.
        // All scaling in the factory derives from this value.
        int screenHeight = this.container.getHeight() > 0 ? this.container.getHeight() : this.client.getResources().getDisplayMetrics().heightPixels;
        this.ui = new DonUiFactory(this.client, screenHeight);
        GradientDrawable background = new GradientDrawable();
        background.setColor(-15856109);
        GradientDrawable radial = new GradientDrawable();
        radial.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        radial.setColors(new int[]{452956160, 16748544});
        radial.setGradientCenter(0.85f, 0f);
        radial.setGradientRadius(0.9f * screenHeight);
        GradientDrawable gradientDrawableBottom = new GradientDrawable();
        gradientDrawableBottom.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradientDrawableBottom.setColors(new int[]{268397056, 16738816});
        gradientDrawableBottom.setGradientCenter(0.0f, 1.0f);
        gradientDrawableBottom.setGradientRadius(0.8f * screenHeight);
        // Layers draw in array order, so both radial glows sit over the solid base. Their radii
        // scale with screen height, so the look stays the same across devices.
        this.container.setBackground(new LayerDrawable(new GradientDrawable[]{background, radial, gradientDrawableBottom}));
        this.container.addView(buildHeader(), new FrameLayout.LayoutParams(-1, this.ui.scaled(76.0f), 48));
        this.sidebarLayout = this.ui.createVerticalColumn();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.ui.scaled(228.0f), -1, 8388659);
        layoutParams.leftMargin = this.ui.scaled(16.0f);
        // 88 is the 76-unit header plus a 12-unit gap, so the sidebar starts just below the
        // header.
        layoutParams.topMargin = this.ui.scaled(88.0f);
        layoutParams.bottomMargin = this.ui.scaled(16.0f);
        this.container.addView(this.sidebarLayout, layoutParams);
        this.avatarFrame = new FrameLayout(this.client);
        LinearLayout column2 = this.ui.createVerticalColumn();
        LinearLayout titleRow = this.ui.createHorizontalRow();
        titleRow.setGravity(80);
        this.nameView = this.ui.createSingleLineText("", 22.0f, -1250068, this.ui.regularTypeface);
        this.durationView = this.ui.createSingleLineText("", 15, -7500392, this.ui.boldTypeface);
        titleRow.addView(this.nameView);
        LinearLayout.LayoutParams durParams = ui.createLinearParams(-2, -2);
        durParams.leftMargin = ui.scaled(14);
        titleRow.addView(this.durationView, durParams);
        LinearLayout.LayoutParams headerParams = ui.createLinearParams(-1, -2);
        headerParams.leftMargin = ui.scaled(4);
        headerParams.topMargin = ui.scaled(4);
        headerParams.bottomMargin = ui.scaled(14);
        column2.addView(titleRow, headerParams);
        this.scrollView = new ScrollView(this.client);
        this.scrollView.setVerticalScrollBarEnabled(false);
        this.scrollView.setOverScrollMode(2);
        this.bodyLayout = this.ui.createVerticalColumn();
        this.scrollView.addView(this.bodyLayout, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1, set right after this, makes the scroll view take whatever
        // height the title row leaves in the column.
        column2.addView(this.scrollView, this.ui.createLinearParams(-1, 0));
        ((LinearLayout.LayoutParams) this.scrollView.getLayoutParams()).weight = 1.0f;
        this.avatarFrame.addView(column2, new FrameLayout.LayoutParams(-1, -1));
        this.container.addView(this.avatarFrame, new FrameLayout.LayoutParams(-1, -1));
        this.balanceBar = this.ui.createHorizontalRow();
        this.balanceBar.setGravity(16);
        this.balanceBar.setPadding(this.ui.scaled(18), this.ui.scaled(12), this.ui.scaled(22), this.ui.scaled(12));
        this.checkIcon = this.ui.createIconView("check", -28672, 22);
        this.balanceText = this.ui.createTextView("", 17, -1250068, this.ui.boldTypeface);
        this.balanceBar.addView(this.checkIcon);
        LinearLayout.LayoutParams balanceTextParams = this.ui.createLinearParams(-2, -2);
        balanceTextParams.leftMargin = this.ui.scaled(10);
        this.balanceBar.addView(this.balanceText, balanceTextParams);
        // This bar starts hidden (GONE) and is anchored bottom-centre, 28 units above the edge.
        this.balanceBar.setVisibility(8);
        FrameLayout.LayoutParams balanceParams = new FrameLayout.LayoutParams(-2, -2, 81);
        balanceParams.bottomMargin = this.ui.scaled(28);
        this.container.addView(this.balanceBar, balanceParams);
        // This panel is added last, so it covers every other view when shown. Being clickable, it
        // swallows taps that would otherwise reach the views beneath it.
        this.bottomPanel = new FrameLayout(this.client);
        this.bottomPanel.setBackgroundColor(-1291845632);
        this.bottomPanel.setClickable(true);
        this.bottomPanel.setVisibility(8);
        this.bottomPanel.setOnClickListener(view_ -> DonateScreen.this.onDetailsClick(view_));
        this.container.addView(this.bottomPanel, new FrameLayout.LayoutParams(-1, -1));
    }

    public final void onBackClick(View view_) {
        closeScreen(true);
    }

    public final void addOfferCard(LinearLayout linearLayout, Offer offer) {
        FrameLayout imageContainer = new FrameLayout(this.client);
        imageContainer.addView(this.ui.createGradientView(1207930880, 0.5f, 0.5f, 0.55f), new FrameLayout.LayoutParams(-1, -1));
        ImageView icon;
        // When both image and icon are null, the block shows only the gradient.
        if (offer.image != null) {
            icon = this.ui.createScaledImage(offer.image, ImageView.ScaleType.FIT_CENTER);
            imageContainer.addView(icon, new FrameLayout.LayoutParams(-1, -1));
        } else if (offer.icon != null) {
            icon = this.ui.createIconView(offer.icon, -28672, 90);
            imageContainer.addView(icon, new FrameLayout.LayoutParams(this.ui.scaled(90), this.ui.scaled(90), 17));
        }
        // The tall size is used only for a full image. An icon, or neither image nor icon, gets
        // the shorter block.
        LinearLayout.LayoutParams imgParams = this.ui.createLinearParams(-1, this.ui.scaled(offer.image != null ? 190 : 130));
        linearLayout.addView(imageContainer, imgParams);
        this.offerNameView = this.ui.createTextView(offer.title, 24, -1250068, this.ui.regularTypeface);
        this.offerNameView.setGravity(17);
        LinearLayout.LayoutParams nameParams = this.ui.createLinearParams(-1, -2);
        nameParams.topMargin = this.ui.scaled(10);
        linearLayout.addView(this.offerNameView, nameParams);
        if (offer.description != null && !offer.description.isEmpty()) {
            TextView descView = this.ui.createTextView(offer.description, 15, -7500392, this.ui.boldTypeface);
            descView.setGravity(17);
            descView.setLineSpacing(0f, 1.3f);
            LinearLayout.LayoutParams descParams = this.ui.createLinearParams(-1, -2);
            descParams.topMargin = this.ui.scaled(8);
            linearLayout.addView(descView, descParams);
        }
        if (offer.hasDays) {
            LinearLayout daysRow = this.ui.createHorizontalRow();
            daysRow.setGravity(17);
            // The stored day count decides which preset is drawn as selected. A value matching no
            // preset leaves all presets unselected.
            int selectedDays = getDaysValue();
            for (int dayOption : dayOptions) {
                TextView dayButton = this.ui.createSingleLineText(dayOption + " дн.", 16, dayOption == selectedDays ? -15395553 : -1250068, this.ui.boldTypeface);
                dayButton.setGravity(17);
                dayButton.setBackground(dayOption == selectedDays ? this.ui.createAccentBackground(12) : this.ui.createStrokedBackground(184549375, 620756991, 1, 12));
                dayButton.setOnClickListener(view_ -> DonateScreen.this.onDaySelected(dayOption, offer, view_));
                LinearLayout.LayoutParams dayParams = this.ui.createLinearParams(this.ui.scaled(86), this.ui.scaled(46));
                dayParams.rightMargin = this.ui.scaled(8);
                daysRow.addView(dayButton, dayParams);
            }
            // The input accepts at most 3 characters. Editing it re-evaluates this offer through
            // onDaysChanged.
            EditText daysInput = createInputField("days", "дней", 3, true, () -> DonateScreen.this.onDaysChanged(offer));
            daysRow.addView(daysInput, this.ui.createLinearParams(this.ui.scaled(90), this.ui.scaled(46)));
            LinearLayout.LayoutParams daysParams = this.ui.createLinearParams(-1, -2);
            daysParams.topMargin = this.ui.scaled(18);
            linearLayout.addView(daysRow, daysParams);
        }
        // profile must already be set here. The balance is read from key "g" and counts as 0 when
        // the key is absent.
        long balance = this.profile.optLong("g", 0L);
        // This is computed in long, so an int price cannot overflow against a large balance. For
        // example, balance 300 and price 500 give diff -200, shown as "Не хватает 200".
        long diff = balance - offer.price;
        LinearLayout priceBox = this.ui.createVerticalColumn();
        priceBox.setBackground(this.ui.createSolidBackground(184549375, 14));
        priceBox.setPadding(this.ui.scaled(18), this.ui.scaled(10), this.ui.scaled(18), this.ui.scaled(10));
        // These fields are overwritten on every call, so they always refer to the most recently
        // built card.
        this.costView = this.addValueText(priceBox, "Стоимость", DonUiFactory.formatGrams(offer.price), -28672);
        this.addValueText(priceBox, "На счёте", DonUiFactory.formatGrams(balance), -1250068);
        // The caption and colour switch on the sign of diff, while the amount is always shown as a
        // magnitude.
        ViewGroup balanceLabelView = this.addLabelRow(priceBox, diff >= 0 ? "Останется" : "Не хватает", DonUiFactory.formatGrams(Math.abs(diff)), diff >= 0 ? -1250068 : -38310);
        // This relies on addLabelRow returning a group whose first two children are TextViews, in
        // this order.
        this.balanceValueView = (TextView) balanceLabelView.getChildAt(0);
        this.balanceMoney = (TextView) balanceLabelView.getChildAt(1);
        LinearLayout.LayoutParams priceParams = this.ui.createLinearParams(-1, -2);
        priceParams.topMargin = this.ui.scaled(18);
        linearLayout.addView(priceBox, priceParams);
        LinearLayout buttonRow = this.ui.createHorizontalRow();
        if (diff >= 0) {
            this.actionButton = this.ui.createButton("Купить", 54, 19, view_ -> DonateScreen.this.onRefreshClick(view_));
        } else {
            this.actionButton = this.ui.createButton("Пополнить счёт", 54, 19, view_ -> DonateScreen.this.onAccountClick(view_));
        }
        // With a day count of 0, a days-based offer cannot be bought or topped up, whichever
        // button was chosen above.
        if (offer.hasDays && this.getDaysValue() == 0) {
            this.actionButton.setEnabled(false);
            this.actionButton.setAlpha(0.5f);
        }
        buttonRow.addView(this.actionButton, this.ui.createWeightedParams(1.0f, this.ui.scaled(54)));
        LinearLayout.LayoutParams cancelParams = this.ui.createWeightedParams(1.0f, this.ui.scaled(54));
        cancelParams.leftMargin = this.ui.scaled(12);
        buttonRow.addView(this.ui.createSecondaryButton("Отмена", 54, 19, view_ -> DonateScreen.this.onCancelClick(view_)), cancelParams);
        LinearLayout.LayoutParams rowParams = this.ui.createLinearParams(-1, -2);
        rowParams.topMargin = this.ui.scaled(20);
        linearLayout.addView(buttonRow, rowParams);
    }

    public final void onDismissClick(View view_) {
        this.resetSelection();
    }

    /**
     * An empty kit list shows a message instead of cards. Everything below assumes at least one
     * kit.
     */
    public final View buildKitsView() {
        if (this.itemList.length() == 0) {
            return this.createEmptyMessage("Наборов пока нет");
        }
        // An out-of-range selectedIndex, including the initial -1, falls back to the last kit, so
        // a kit is always highlighted and shown in detail.
        int selectedKit = this.selectedIndex >= 0 && this.selectedIndex < this.itemList.length() ? this.selectedIndex : this.itemList.length() - 1;
        LinearLayout contentColumn = this.ui.createVerticalColumn();
        LinearLayout cardsRow = this.ui.createHorizontalRow();
        for (int i = 0; i < this.itemList.length(); i++) {
            // This is a per-iteration copy, because the click lambda below needs an effectively
            // final value.
            final int kitIndex = i;
            // Kits are positional arrays. In this method, 1 holds the title, 2 money, 3 vehicle
            // model, 4 vehicle name, 5 vehicle price, 6 skin number, 7 skin price, 8 case id, and
            // 9 the kit price.
            JSONArray kit = this.itemList.optJSONArray(kitIndex);
            FrameLayout kitCard = new FrameLayout(this.client);
            kitCard.setBackground(kitIndex == selectedKit ? this.ui.createThickOutlineBackground(18) : this.ui.createOutlineBackground(18));
            kitCard.setClipToOutline(true);
            ImageView kitImage = this.ui.createScaledImage("veh_" + kit.optInt(3) + ".webp", ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(this.ui.scaled(150), this.ui.scaled(94), 8388693);
            // The negative margin lets the picture overhang the card edge. Clip-to-outline then
            // trims it to the rounded background.
            imgParams.rightMargin = -this.ui.scaled(6);
            imgParams.bottomMargin = this.ui.scaled(4);
            kitCard.addView(kitImage, imgParams);
            // The label is 1-based and zero-padded, so index 0 shows "01".
            kitCard.addView(this.ui.createSingleLineText(String.format("%02d", kitIndex + 1), 14, -28672, this.ui.regularTypeface), this.buildMarginParams(-2, -2, 16.0f, 14.0f));
            TextView kitTitle = this.ui.createTextView(kit.optString(1), 15, -1250068, this.ui.regularTypeface);
            kitTitle.setMaxLines(2);
            kitTitle.setLineSpacing(0f, 1.15f);
            kitCard.addView(kitTitle, this.buildMarginParams(this.ui.scaled(170), -2, 16.0f, 38.0f));
            FrameLayout.LayoutParams priceParams = new FrameLayout.LayoutParams(-2, -2, 8388691);
            priceParams.leftMargin = this.ui.scaled(16);
            priceParams.bottomMargin = this.ui.scaled(14);
            kitCard.addView(this.makeTextView(kit.optInt(9), 18), priceParams);
            int discount = this.calcDiscountPercent(kit);
            // The badge appears only for a positive discount. Zero or negative results draw
            // nothing.
            if (discount > 0) {
                FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
                badgeParams.topMargin = this.ui.scaled(12);
                kitCard.addView(this.ui.createDiscountBadge(discount, 14), badgeParams);
            }
            kitCard.setOnClickListener(view_ -> DonateScreen.this.onIndexSelected(kitIndex, view_));
            // Equal weights split the row width evenly among all kits.
            LinearLayout.LayoutParams cardParams = this.ui.createWeightedParams(1.0f, this.ui.scaled(150));
            // The gap goes only before the second and later cards, so the first card sits flush
            // with the row start.
            if (kitIndex > 0) {
                cardParams.leftMargin = this.ui.scaled(12);
            }
            cardsRow.addView(kitCard, cardParams);
        }
        contentColumn.addView(cardsRow, this.ui.createLinearParams(-1, this.ui.scaled(150)));
        JSONArray selectedKitData = this.itemList.optJSONArray(selectedKit);
        LinearLayout detailRow = this.ui.createHorizontalRow();
        LinearLayout kitHeroPanel = this.ui.createVerticalColumn();
        kitHeroPanel.setBackground(this.ui.createOutlineBackground(20));
        kitHeroPanel.setPadding(this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(24));
        kitHeroPanel.addView(this.ui.createTagView("НАБОР " + (selectedKit + 1) + " ИЗ " + this.itemList.length()), this.ui.createLinearParams(-2, -2));
        LinearLayout.LayoutParams heroTitleParams = this.ui.createLinearParams(-1, -2);
        heroTitleParams.topMargin = this.ui.scaled(16);
        kitHeroPanel.addView(this.ui.createSingleLineText(selectedKitData.optString(1), 26, -1250068, this.ui.regularTypeface), heroTitleParams);
        ViewGroup topInfoCards = this.ui.createHorizontalRow();
        ViewGroup bottomInfoCards = this.ui.createHorizontalRow();
        View moneyCard = this.buildCard("obj_1212.webp", DonUiFactory.formatThousands(selectedKitData.optLong(2)) + " $", "деньги на руки", false);
        topInfoCards.addView(moneyCard, this.ui.createWeightedParams(1.0f, this.ui.scaled(140)));
        topInfoCards.addView(this.ui.createSizedView(12, 1));
        View vehicleCard = this.buildCard("veh_" + selectedKitData.optInt(3) + ".webp", selectedKitData.optString(4), "в салоне " + DonUiFactory.formatThousands(selectedKitData.optLong(5)) + " $", false);
        topInfoCards.addView(vehicleCard, this.ui.createWeightedParams(1.0f, this.ui.scaled(140)));
        View skinCard = this.buildCard("skin_" + selectedKitData.optInt(6) + ".webp", "Скин №" + selectedKitData.optInt(6), "в магазине " + DonUiFactory.formatThousands(selectedKitData.optLong(7)) + " $", true);
        bottomInfoCards.addView(skinCard, this.ui.createWeightedParams(1.0f, this.ui.scaled(140)));
        bottomInfoCards.addView(this.ui.createSizedView(12, 1));
        View caseCard = this.buildCard("obj_" + String.valueOf(objectModels.get(Integer.valueOf(selectedKitData.optInt(8)))) + ".webp", getCaseTitle(selectedKitData.optInt(8)), "ляжет в инвентарь", false);
        bottomInfoCards.addView(caseCard, this.ui.createWeightedParams(1.0f, this.ui.scaled(140)));
        LinearLayout.LayoutParams topCardsParams = this.ui.createLinearParams(-1, this.ui.scaled(140));
        topCardsParams.topMargin = this.ui.scaled(20);
        kitHeroPanel.addView(topInfoCards, topCardsParams);
        LinearLayout.LayoutParams bottomCardsParams = this.ui.createLinearParams(-1, this.ui.scaled(140));
        bottomCardsParams.topMargin = this.ui.scaled(12);
        kitHeroPanel.addView(bottomInfoCards, bottomCardsParams);
        // Against the action panel's weight of 1, a weight of 1.35 gives the hero panel about 57%
        // of the row width (1.35 / 2.35).
        detailRow.addView(kitHeroPanel, this.ui.createWeightedParams(1.35f, -1));
        LinearLayout kitActionPanel = this.ui.createVerticalColumn();
        kitActionPanel.setBackground(this.ui.createOutlineBackground(20));
        kitActionPanel.setPadding(this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(24), this.ui.scaled(22));
        TextView priceLabel = this.ui.createSingleLineText("СТОИМОСТЬ НАБОРА", 13, -7500392, this.ui.regularTypeface);
        priceLabel.setLetterSpacing(0.1f);
        kitActionPanel.addView(priceLabel);
        int originalPrice = this.calcItemPrice(selectedKitData);
        int discountedPrice = selectedKitData.optInt(9);
        // The struck-through "buy separately" price appears only when it exceeds the kit price, so
        // no false saving is shown.
        if (originalPrice > discountedPrice) {
            LinearLayout oldPriceRow = this.ui.createHorizontalRow();
            oldPriceRow.setGravity(16);
            TextView oldPrice = this.ui.createSingleLineText(DonUiFactory.formatGrams(originalPrice), 16, -10724250, this.ui.regularTypeface);
            DonUiFactory.strikeThrough(oldPrice);
            oldPriceRow.addView(oldPrice);
            LinearLayout.LayoutParams hintParams = this.ui.createLinearParams(-2, -2);
            hintParams.leftMargin = this.ui.scaled(10);
            oldPriceRow.addView(this.ui.createSingleLineText("если покупать отдельно", 14, -7500392, this.ui.boldTypeface), hintParams);
            LinearLayout.LayoutParams oldPriceRowParams = this.ui.createLinearParams(-2, -2);
            oldPriceRowParams.topMargin = this.ui.scaled(14);
            kitActionPanel.addView(oldPriceRow, oldPriceRowParams);
        }
        LinearLayout.LayoutParams rubyPriceParams = this.ui.createLinearParams(-2, -2);
        rubyPriceParams.topMargin = this.ui.scaled(10);
        kitActionPanel.addView(this.makeTextView(discountedPrice, 48), rubyPriceParams);
        LinearLayout detailsRow = this.ui.createHorizontalRow();
        detailsRow.addView(this.ui.createSingleLineText("В игре всё это стоит", 15, -7500392, this.ui.boldTypeface), this.ui.createWeightedParams(1.0f, -2));
        // Summed in long from fields 2, 5 and 7. For example, 100000 + 500000 + 20000 shows "620
        // 000 $"-style output, depending on formatThousands.
        detailsRow.addView(this.ui.createSingleLineText(DonUiFactory.formatThousands(selectedKitData.optLong(2) + selectedKitData.optLong(5) + selectedKitData.optLong(7)) + " $", 17, -1250068, this.ui.regularTypeface));
        LinearLayout.LayoutParams detailsRowParams = this.ui.createLinearParams(-1, -2);
        detailsRowParams.topMargin = this.ui.scaled(18);
        kitActionPanel.addView(detailsRow, detailsRowParams);
        kitActionPanel.addView(this.buildBulletRow("Деньги - сразу на руки"));
        kitActionPanel.addView(this.buildBulletRow(selectedKitData.optString(4) + " - в свободный слот транспорта, нет слота - в инвентарь"));
        kitActionPanel.addView(this.buildBulletRow("Скин и кейс - в инвентарь"));
        kitActionPanel.addView(this.ui.createSpacer());
        // selectedKit is captured here, so the button buys the kit shown in detail, not whichever
        // card was tapped last.
        TextView buyButton = this.ui.createButton("Купить набор", 56, 20, view_ -> DonateScreen.this.onVehicleClick(selectedKit, view_));
        kitActionPanel.addView(buyButton, this.ui.createLinearParams(-1, this.ui.scaled(56)));
        LinearLayout.LayoutParams kitIconParams = this.ui.createLinearParams(-1, -2);
        kitIconParams.topMargin = this.ui.scaled(12);
        kitActionPanel.addView(this.buildKitIcon(discountedPrice), kitIconParams);
        LinearLayout.LayoutParams actionPanelParams = this.ui.createWeightedParams(1.0f, -1);
        actionPanelParams.leftMargin = this.ui.scaled(14);
        detailRow.addView(kitActionPanel, actionPanelParams);
        LinearLayout.LayoutParams detailRowParams = this.ui.createLinearParams(-1, this.ui.scaled(580));
        detailRowParams.topMargin = this.ui.scaled(14);
        contentColumn.addView(detailRow, detailRowParams);
        return contentColumn;
    }

    /**
     * Declared to throw because some of the page builders it calls can throw.
     */
    public final View getTabView(String tab) throws Exception {
        // Any unknown tab, including the initial "shop", falls through to the shop view.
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
     * The clicked view is ignored. Only the tab key matters.
     */
    public final void onTabClick(String tab, View view_) {
        this.openStore(tab);
    }
}
