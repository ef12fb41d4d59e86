package app.shop;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class DonateScreen {
    public static final Object[][] ITEMS;
    public final SAMP client;
    /**
     * Bound to the main looper, so runnables posted here run on the UI thread where views may be
     * touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DonUiFactory ui;
    public LinearLayout noticeLayout;

    public JSONArray itemList = new JSONArray();
    public JSONArray cars = new JSONArray();
    public JSONArray cases = new JSONArray();

    public final Map<Integer, String[]> choices = new HashMap<>();
    public final Map<String, String> labels = new HashMap<>();

    public JSONObject profile;
    public String currentTab = "shop";
    public String currentPage = "main";
    public int selectedIndex = -1;
    public String statusText;
    public final ArrayDeque<String> history = new ArrayDeque<>();

    public LinearLayout headerLayout;
    public TextView subtitleView;
    public TextView balanceMoney;
    public TextView titleView;
    public TextView statusView;
    public FrameLayout avatarFrame;
    public LinearLayout bodyLayout;
    public long lastUpdate = 0;
    public boolean loading;
    public boolean pending = false;

    /**
     * The refreshing flag is cleared before the view is rebuilt, so the redraw sees the finished
     * state.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            setRefreshing(DonateScreen.this, false);
            refreshView(DonateScreen.this);
        }
    };
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The notice layout may not exist yet, so a missing one is skipped rather than hidden.
            if (getNoticeLayout(DonateScreen.this) != null) {
                getNoticeLayout(DonateScreen.this).setVisibility(View.GONE);
            }
        }
    };

    public static class Offer2 {
        public int category;
        public String title, sub, btn;
        public boolean extra, hit, featured;
        public int price;
        public Runnable click;
        public String img = "";

        public Offer2() {}
    }

    public final View buildShopView() {
        LinearLayout root = ui.createHorizontalRow();

        // Only itemList and cars decide the placeholder; cases alone still shows "loading".
        if (itemList.length() == 0 && cars.length() == 0) {
            return createEmptyMessage("Витрина загружается…");
        }

        // The featured set is the last entry of itemList. Its fields are used by position: 1 is
        // the name, 3 the vehicle model for the image, 9 the sale price, and 2, 5 and 7 the
        // in-game values that are summed.
        JSONArray topItem = itemList.length() > 0 ? itemList.optJSONArray(itemList.length() - 1) : null;
        ViewGroup offerCard = createRoundedFrame(20f);
        offerCard.addView(ui.createGradientView(0x47FF9000, 0.55f, 0.45f, 0.70f), new FrameLayout.LayoutParams(-1,-1));
        if (topItem != null) {
            offerCard.addView(ui.createTagView("НАБОР " + itemList.length() + " ИЗ " + itemList.length()), buildMarginParams(-2,-2,20,18));
            int discount = calcDiscountPercent(topItem);
            if (discount > 0) {
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2,-2, Gravity.TOP | Gravity.END);
                p.topMargin = ui.scaled(18);
                offerCard.addView(ui.createDiscountBadge(discount, 22), p);
            }
            // The image file name comes from the model number; for example, model 411 loads
            // "veh_411.webp".
            ImageView item = ui.createScaledImage("veh_" + topItem.optInt(3) + ".webp", ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams iparam = new FrameLayout.LayoutParams(-1, ui.scaled(312), Gravity.TOP);
            iparam.leftMargin = iparam.rightMargin = ui.scaled(30);
            iparam.topMargin = ui.scaled(70);
            offerCard.addView(item, iparam);
            LinearLayout info = ui.createVerticalColumn();
            info.addView(ui.createSingleLineText(topItem.optString(1), 30f, 0xFFECECEC, ui.regularTypeface));
            TextView items = ui.createTextView(formatItemTitle(topItem, false), 15f, 0xFF8D8D98, ui.boldTypeface);
            items.setLineSpacing(0,1.4f);
            LinearLayout.LayoutParams itemsParam = ui.createLinearParams(-1,-2);itemsParam.topMargin=ui.scaled(12);info.addView(items,itemsParam);
            // optLong yields 0 for missing fields, so an absent value adds nothing. For example,
            // 100000 + 50000 + a missing field gives 150000 before formatting.
            info.addView(ui.createSingleLineText("в игре всё это стоит " + DonUiFactory.formatThousands(topItem.optLong(2) + topItem.optLong(5) + topItem.optLong(7)) + " $", 15f, 0xFF8D8D98, ui.boldTypeface));
            LinearLayout priceRow=ui.createHorizontalRow();priceRow.setGravity(Gravity.BOTTOM);
            priceRow.addView(makeTextView(topItem.optInt(9),38));
            // The struck-through old price appears only when the computed price exceeds the sale
            // price in field 9; an equal or lower value shows the sale price alone.
            if (calcItemPrice(topItem) > topItem.optInt(9)) {
                TextView old = ui.createSingleLineText(DonUiFactory.formatGrams(calcItemPrice(topItem)), 20f, 0xFF5C5C66, ui.boldTypeface);
                DonUiFactory.strikeThrough(old);
                LinearLayout.LayoutParams oldParam=ui.createLinearParams(-2,-2);oldParam.leftMargin=ui.scaled(12);priceRow.addView(old,oldParam);
            }
            LinearLayout.LayoutParams prParam=ui.createLinearParams(-2,-2);prParam.topMargin=ui.scaled(22);info.addView(priceRow,prParam);
            FrameLayout.LayoutParams infoParam = new FrameLayout.LayoutParams(-1,-2, Gravity.TOP);
            infoParam.leftMargin = infoParam.rightMargin = ui.scaled(20);
            infoParam.topMargin = ui.scaled(392);
            offerCard.addView(info, infoParam);
            // This is the same last position that topItem came from, captured as final for the
            // lambda.
            final int itemIndex = itemList.length()-1;
            offerCard.addView(ui.createButton("Купить набор", 58,21, v->selectItemAt(itemIndex,v)), makeCornerParams(ui.scaled(220),ui.scaled(58),20,20));
        }
        root.addView(offerCard, ui.createWeightedParams(560, ui.scaled(744)));

        ViewGroup rightCol = ui.createVerticalColumn();
        // The car card uses the last entry of cars. Field 0 is the model id, 1 the name, 2 the
        // subtitle and 3 the price.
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
            carInfo.addView(ui.createSingleLineText(topCar.optString(1), 28f, 0xFFECECEC, ui.regularTypeface));
            LinearLayout.LayoutParams carNameParam=ui.createLinearParams(-2,-2);carNameParam.topMargin=ui.scaled(8);
            carInfo.addView(ui.createSingleLineText(topCar.optString(2), 15f, 0xFF8D8D98, ui.boldTypeface),carNameParam);
            LinearLayout.LayoutParams priceP=ui.createLinearParams(-2,-2);priceP.topMargin=ui.scaled(26);
            carInfo.addView(makeTextView(topCar.optInt(3),32),priceP);
            // Unlike the featured set's itemIndex, this is the car's model id from field 0, not
            // its position in cars, so the buy handler receives an id.
            final int carIndex=topCar.optInt(0);
            LinearLayout.LayoutParams buyP=ui.createLinearParams(ui.scaled(180),ui.scaled(52));buyP.topMargin=ui.scaled(18);
            carInfo.addView(ui.createButton("Купить",52,19, v->selectDefaultAt(carIndex,v)), buyP);
            FrameLayout.LayoutParams carInfoParam = buildMarginParams(ui.scaled(300), -2, 20, 62);
            carCard.addView(carInfo, carInfoParam);
        }
        rightCol.addView(carCard, ui.createLinearParams(-1, ui.scaled(300)));

        LinearLayout lowRow = ui.createHorizontalRow();
        // Slot 2 is preferred, with the first case as fallback. If neither exists, an empty View
        // still takes weight 1, so the vehicle card keeps half the row.
        JSONArray bundle = findSlot(2);
        if (bundle == null && cases.length() > 0) bundle = cases.optJSONArray(0);
        lowRow.addView(bundle != null ? buildDetailPage(bundle) : new View(client), ui.createWeightedParams(1, -1));
        lowRow.addView(ui.createSizedView(16,1));
        // The lower card uses the first item while the featured card uses the last, so a
        // single-item list shows the same set twice.
        lowRow.addView(itemList.length() > 0 ? buildVehicleCard(0) : new View(client), ui.createWeightedParams(1, -1));
        LinearLayout.LayoutParams rowParam = ui.createLinearParams(-1, ui.scaled(428));rowParam.topMargin=ui.scaled(16);
        rightCol.addView(lowRow, rowParam);

        // Weights 560 and 584 split the width between the two columns, and both are 744 tall so
        // their bottoms line up.
        LinearLayout.LayoutParams rightParam=ui.createWeightedParams(584, ui.scaled(744));rightParam.leftMargin=ui.scaled(16);
        root.addView(rightCol,rightParam);
        return root;
    }

    /**
     * Each call creates new header views and replaces the headerLayout, subtitleView, balanceMoney
     * and titleView references with them.
     */
    public final View buildHeader() {
        LinearLayout header = ui.createHorizontalRow();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.scaled(24), 0, ui.scaled(20), 0);

        Bitmap logo = ui.loadBitmap("logo.png");
        if (logo != null) {
            ImageView iv = new ImageView(client);iv.setImageBitmap(logo);iv.setAdjustViewBounds(true);
            // The width keeps the logo's aspect ratio at a height of 34. For example, a 200x50
            // bitmap gives 200*34/50 = 136 before scaling. A missing bitmap leaves no logo view.
            header.addView(iv, ui.createLinearParams(ui.scaled(logo.getWidth()*34f/logo.getHeight()), ui.scaled(34)));
        }
        TextView magazine=ui.createSingleLineText("МАГАЗИН",15f,0xFFFF9000,ui.regularTypeface);magazine.setLetterSpacing(0.2f);
        LinearLayout.LayoutParams magP=ui.createLinearParams(-2,-2);magP.leftMargin=ui.scaled(12);magP.rightMargin=ui.scaled(18);
        header.addView(magazine,magP);

        headerLayout = ui.createHorizontalRow();
        headerLayout.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(headerLayout, ui.createLinearParams(-2, ui.scaled(46)));

        header.addView(ui.createSpacer());

        subtitleView = ui.createSingleLineText("", 15f, 0xFF15151F, ui.regularTypeface);subtitleView.setGravity(Gravity.CENTER);
        // The subtitle pill starts hidden with empty text.
        subtitleView.setBackground(ui.createGradientBackground(23));subtitleView.setPadding(ui.scaled(16),0,ui.scaled(16),0);subtitleView.setVisibility(View.GONE);
        subtitleView.setOnClickListener(v->onConfirmClick(v));
        LinearLayout.LayoutParams subP=ui.createLinearParams(-2,ui.scaled(46));subP.rightMargin=ui.scaled(10);header.addView(subtitleView,subP);

        LinearLayout cash = createStrokedBox();
        TextView ci = createBadge("$",0xFF6FDC6F);
        cash.addView(ci,ui.createLinearParams(ui.scaled(26),ui.scaled(26)));
        balanceMoney = ui.createSingleLineText("…", 17f, 0xFFECECEC, ui.regularTypeface);
        LinearLayout.LayoutParams moneyP=ui.createLinearParams(-2,-2);moneyP.leftMargin=ui.scaled(10);moneyP.rightMargin=ui.scaled(12);
        cash.addView(balanceMoney,moneyP);
        LinearLayout.LayoutParams cashP=ui.createLinearParams(-2,ui.scaled(46));cashP.rightMargin=ui.scaled(10);header.addView(cash,cashP);

        LinearLayout donates = createStrokedBox();
        TextView di=createBadge("G",0xFFFFCC00);
        donates.addView(di,ui.createLinearParams(ui.scaled(26),ui.scaled(26)));
        titleView = ui.createSingleLineText("…", 17f, 0xFFECECEC, ui.regularTypeface);
        LinearLayout.LayoutParams titleP=ui.createLinearParams(-2,-2);titleP.leftMargin=titleP.rightMargin=ui.scaled(10);
        donates.addView(titleView,titleP);
        FrameLayout plus=new FrameLayout(client);GradientDrawable od=new GradientDrawable();od.setShape(GradientDrawable.OVAL);od.setColor(0xFFFF9000);plus.setBackground(od);plus.addView(ui.createIconView("plus",0xFF15151F,20),new FrameLayout.LayoutParams(ui.scaled(20),ui.scaled(20),Gravity.CENTER));donates.addView(plus,ui.createLinearParams(ui.scaled(36),ui.scaled(36)));
        // The whole gold box, including the plus circle, is the tap target.
        donates.setOnClickListener(v->onCancelClick(v));
        LinearLayout.LayoutParams donP=ui.createLinearParams(-2,ui.scaled(46));header.addView(donates,donP);

        // The stroke is at least 1 px, so the ring still shows when scaling rounds 1 down to 0.
        FrameLayout close=new FrameLayout(client);GradientDrawable cd=new GradientDrawable();cd.setShape(GradientDrawable.OVAL);cd.setColor(0xFF1D1D27);cd.setStroke(Math.max(1,ui.scaled(1)),0x12FFFFFF);close.setBackground(cd);close.addView(ui.createIconView("close",0xFF8D8D98,22),new FrameLayout.LayoutParams(ui.scaled(22),ui.scaled(22),Gravity.CENTER));close.setOnClickListener(v->onBackClick2(v));
        LinearLayout.LayoutParams closeP=ui.createLinearParams(ui.scaled(46),ui.scaled(46));closeP.leftMargin=ui.scaled(14);header.addView(close,closeP);
        return header;
    }

    public final void onDnGetClick(View v) { pushHistory("dnget"); }

    // Profile page: power and languages on the left, character skills on the right
    public final View buildProfileView() {
        // profile is dereferenced directly, so it must be set before this runs. The "st", "ln" and
        // "ab" arrays may each be absent and are null-checked. The prices array is read at [10]
        // and [11], so it needs at least twelve entries.
        int[] prices = parseLevelPrices();
        JSONArray ranks = profile.optJSONArray("st");
        JSONArray weapons = profile.optJSONArray("ln");
        JSONArray drugs = profile.optJSONArray("ab");

        LinearLayout row = ui.createHorizontalRow();

        // ---- left column: power level + languages ----
        LinearLayout leftCol = ui.createVerticalColumn();

        LinearLayout powerRow = ui.createHorizontalRow();
        powerRow.setGravity(Gravity.CENTER_VERTICAL);
        powerRow.setBackground(ui.createOutlineBackground(20));
        powerRow.setPadding(ui.scaled(20), 0, ui.scaled(20), 0);

        FrameLayout badge = ui.createIconBadge("power", false, 50);
        powerRow.addView(badge, ui.createLinearParams(ui.scaled(50), ui.scaled(50)));

        LinearLayout powerTexts = ui.createVerticalColumn();
        powerTexts.addView(ui.createSingleLineText("Сила", 22f, 0xFFECECEC, ui.regularTypeface));
        LinearLayout.LayoutParams levelLabelParams = ui.createLinearParams(-2, -2);
        levelLabelParams.topMargin = ui.scaled(6);
        powerTexts.addView(ui.createSingleLineText("Уровень " + (ranks != null ? ranks.optInt(0) : 0), 14f, 0xFF8D8D98, ui.boldTypeface),
                levelLabelParams);
        LinearLayout.LayoutParams powerTextsParams = ui.createWeightedParams(1, -2);
        powerTextsParams.leftMargin = ui.scaled(16);
        powerRow.addView(powerTexts, powerTextsParams);

        // A nonzero second "st" value means the level is capped, which shows a chip instead of the
        // +1 buy button. The button price is prices[10], the same per-level price shown in the
        // skills header.
        if (ranks != null && ranks.optInt(1) != 0) {
            powerRow.addView(ui.createChipView("максимум", 46, 16), ui.createLinearParams(-2, ui.scaled(46)));
        } else {
            powerRow.addView(ui.createButton("+1 · " + DonUiFactory.formatGrams(prices[10]), 46, 17, v -> selectCurrent(v)), ui.createLinearParams(-2, ui.scaled(46)));
        }
        leftCol.addView(powerRow, ui.createLinearParams(-1, ui.scaled(110)));

        LinearLayout learnPanel = ui.createVerticalColumn();
        learnPanel.setBackground(ui.createOutlineBackground(20));
        learnPanel.setPadding(ui.scaled(20), ui.scaled(20), ui.scaled(20), ui.scaled(20));

        int knownCount = 0;
        // Every nonzero "ln" entry counts as known; a missing array gives 0.
        for (int i = 0; weapons != null && i < weapons.length(); i++) {
            if (weapons.optInt(i) != 0) knownCount++;
        }
        LinearLayout previewHeader = ui.createHorizontalRow();
        previewHeader.setGravity(Gravity.BOTTOM);
        previewHeader.addView(ui.createSingleLineText("Языки", 20f, 0xFFECECEC, ui.regularTypeface), ui.createWeightedParams(1, -2));
        previewHeader.addView(ui.createSingleLineText("знаете " + knownCount + " из " + ITEMS.length, 13f, 0xFF8D8D98, ui.boldTypeface));
        learnPanel.addView(previewHeader);

        // The grid is fixed at 3 rows by 2 columns, so ITEMS needs at least six rows. The "ln"
        // entry with the same index decides whether a tile counts as known.
        for (int i = 0; i < 3; i++) {
            LinearLayout rowLayout = ui.createHorizontalRow();
            for (int k = 0; k < 2; k++) {
                int index = i * 2 + k;
                // Each ITEMS row must hold an Integer unit id at [0] and Strings at [1] and [2]. A
                // wrong type throws ClassCastException, and a null id fails on unboxing.
                int unitId = (Integer) ITEMS[index][0];
                boolean known = weapons != null && weapons.optInt(index) != 0;

                LinearLayout tile = ui.createHorizontalRow();
                tile.setGravity(Gravity.CENTER_VERTICAL);
                tile.setBackground(ui.createSolidBackground(0x0AFFFFFF, 14));
                tile.setPadding(ui.scaled(12), 0, ui.scaled(12), 0);

                TextView icon = ui.createSingleLineText((String) ITEMS[index][2], 15f, known ? 0xFF6FDC6F : 0xFFFF9000, ui.regularTypeface);
                icon.setGravity(Gravity.CENTER);
                icon.setBackground(ui.createSolidBackground(known ? 0x246FDC6F : 0x24FF9000, 11));
                tile.addView(icon, ui.createLinearParams(ui.scaled(44), ui.scaled(44)));

                LinearLayout info = ui.createVerticalColumn();
                info.addView(ui.createSingleLineText((String) ITEMS[index][1], 15f, 0xFFECECEC, ui.boldTypeface));

                LinearLayout.LayoutParams statusParams = ui.createLinearParams(-2, -2);
                statusParams.topMargin = ui.scaled(4);
                if (known) {
                    info.addView(ui.createSingleLineText("знаете", 13f, 0xFF6FDC6F, ui.boldTypeface), statusParams);
                } else {
                    TextView price = ui.createSingleLineText(DonUiFactory.formatGrams(prices[11]), 14f, 0xFF15151F, ui.regularTypeface);
                    price.setBackground(ui.createSolidBackground(0xFFFF9000, 9));
                    price.setPadding(ui.scaled(10), ui.scaled(3), ui.scaled(10), ui.scaled(3));
                    info.addView(price, statusParams);
                    // Only unknown tiles get a click listener; known tiles do nothing when tapped.
                    // The handler receives the ITEMS unit id, not the grid index.
                    tile.setOnClickListener(v -> onSelectUnit(unitId, v));
                }

                LinearLayout.LayoutParams infoParams = ui.createWeightedParams(1, -2);
                infoParams.leftMargin = ui.scaled(12);
                tile.addView(info, infoParams);

                LinearLayout.LayoutParams tileParams = ui.createWeightedParams(1, -1);
                // Only the second tile gets a left margin, giving a 10-unit gap between the two.
                if (k > 0) tileParams.leftMargin = ui.scaled(10);
                rowLayout.addView(tile, tileParams);
            }
            LinearLayout.LayoutParams rowParams = ui.createLinearParams(-1, ui.scaled(76));
            // The first row gets extra top margin to separate it from the header line.
            rowParams.topMargin = ui.scaled(i == 0 ? 14 : 10);
            learnPanel.addView(rowLayout, rowParams);
        }
        // Zero height with weight 1 lets the language panel fill whatever the 110-high power row
        // leaves in the column.
        LinearLayout.LayoutParams learnPanelParams = ui.createLinearParams(-1, 0);
        learnPanelParams.weight = 1;
        learnPanelParams.topMargin = ui.scaled(14);
        leftCol.addView(learnPanel, learnPanelParams);
        LinearLayout.LayoutParams leftColParams = ui.createLinearParams(ui.scaled(440), -1);
        row.addView(leftCol, leftColParams);

        // ---- right column: skills ----
        LinearLayout skillsPanel = ui.createVerticalColumn();
        skillsPanel.setBackground(ui.createOutlineBackground(20));
        skillsPanel.setPadding(ui.scaled(24), ui.scaled(22), ui.scaled(24), ui.scaled(10));

        LinearLayout skillHeader = ui.createHorizontalRow();
        skillHeader.setGravity(Gravity.BOTTOM);
        skillHeader.addView(ui.createSingleLineText("Навыки персонажа", 20f, 0xFFECECEC, ui.regularTypeface), ui.createWeightedParams(1, -2));
        skillHeader.addView(ui.createSingleLineText("+1 уровень за " + DonUiFactory.formatGrams(prices[10]), 13f, 0xFF8D8D98, ui.boldTypeface));
        LinearLayout.LayoutParams skillHeaderParams = ui.createLinearParams(-1, -2);
        skillHeaderParams.bottomMargin = ui.scaled(10);
        skillsPanel.addView(skillHeader, skillHeaderParams);

        for (int i = 0; drugs != null && i < drugs.length(); i++) {
            JSONArray skill = drugs.optJSONArray(i);
            // Non-array entries are skipped, but i still advances, so skillIndex stays equal to
            // the entry's position in "ab", not to the row number on screen.
            if (skill == null) continue;
            // Clamped to 0..10 because the row draws exactly ten bars and prints "/10". For
            // example, 12 shows as 10/10 with "макс", and -3 shows as 0/10.
            int level = Math.max(0, Math.min(10, skill.optInt(1)));

            LinearLayout rowLayout = ui.createHorizontalRow();
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            // Colour tags are stripped first, so the leading "Навык" word and its whitespace can
            // be matched case-insensitively. For example, "Навык Стрельба" becomes "Стрельба".
            String name = DonUiFactory.stripColorTags(skill.optString(0)).replaceFirst("^(?i)Навык\\s+", "");
            rowLayout.addView(ui.createSingleLineText(name, 17f, 0xFFECECEC, ui.boldTypeface), ui.createLinearParams(ui.scaled(210), -2));

            LinearLayout barsRow = ui.createHorizontalRow();
            for (int j = 1; j <= 10; j++) {
                View bar = new View(client);
                bar.setBackground(ui.createSolidBackground(j <= level ? 0xFFFF9000 : 0x14FFFFFF, 4));
                LinearLayout.LayoutParams barParams = ui.createWeightedParams(1, ui.scaled(8));
                if (j > 1) barParams.leftMargin = ui.scaled(4);
                barsRow.addView(bar, barParams);
            }
            rowLayout.addView(barsRow, ui.createWeightedParams(1, ui.scaled(8)));

            TextView levelText = ui.createSingleLineText(level + "/10", 15f, 0xFF8D8D98, ui.boldTypeface);
            levelText.setGravity(Gravity.END);
            rowLayout.addView(levelText, ui.createLinearParams(ui.scaled(64), -2));

            LinearLayout.LayoutParams actionParams = ui.createLinearParams(ui.scaled(64), ui.scaled(40));
            actionParams.leftMargin = ui.scaled(16);
            if (level >= 10) {
                rowLayout.addView(ui.createChipView("макс", 40, 14), actionParams);
            } else {
                final int skillIndex = i;
                rowLayout.addView(ui.createButton("+1", 40, 17, v -> onSelectQuest(skillIndex, v)), actionParams);
            }

            // Skill rows share the panel height equally but never drop below 48 units.
            LinearLayout.LayoutParams rowParams = ui.createLinearParams(-1, 0);
            rowParams.weight = 1;
            rowLayout.setMinimumHeight(ui.scaled(48));
            skillsPanel.addView(rowLayout, rowParams);
        }

        LinearLayout.LayoutParams rightColParams = ui.createWeightedParams(1, -1);
        rightColParams.leftMargin = ui.scaled(14);
        row.addView(skillsPanel, rightColParams);

        // The profile page is 744 tall, the same height as the shop layout.
        return wrapViewWithHeight(row, 744);
    }

}
