package app.shop;

import android.graphics.Color;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class DonateScreen {

    public final SAMP client;
    public DonUiFactory ui;
    public LinearLayout bodyLayout;
    public TextView titleView, subtitleView;
    public FrameLayout avatarFrame;
    /**
     * Posting to the main looper keeps hideRunnable's view changes on the UI thread whichever
     * thread schedules it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean loading;
    public JSONObject profile;
    /**
     * These start as empty arrays, not null, so the list builders can call length() before any
     * data has been assigned.
     */
    public JSONArray itemList = new JSONArray(), cars = new JSONArray(), cases = new JSONArray();
    public final Map<Integer, String> labels = new HashMap<>();
    public final Map<Integer, String[]> choices = new HashMap<>();
    public String currentTab = "shop";
    public String currentPage = "main";
    /**
     * Stays 0 until a slot is picked; buildFamilyPage replaces it with the first free slot
     * whenever the current value is not among the free ones.
     */
    public int familySlot = 0;

    public static final String[][] donateCards;
    public static final Map<Integer, Integer> objectModels;
    public static final Map<Integer, Integer> colors;
    public static final Map<Integer, String> descriptions;
    public static final Object[][] carCatalog;
    public boolean pending = false;
    public static final String STORE_URL = "https://shop.example/store";
    public final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            // 8 is View.GONE, so the notice also stops taking layout space. Nothing happens when
            // there is no notice layout.
            if (getNoticeLayout(DonateScreen.this) != null) getNoticeLayout(DonateScreen.this).setVisibility(8);
        }
    };

    public static class PopupOptions {
        public int id;
        public String title;
        public String message;
        public String buttonText;
        public boolean cancelable;
        public boolean showInput;
        public boolean highlighted;
        public int amount;
        public Runnable onConfirm;
        public String subtitle = "";

        public PopupOptions() {}
    }

    public final View buildVehicleList() {
        // Each car entry is an array of model id, name, second line and price, read by index
        // below.
        if (cars.length() == 0) return createEmptyMessage("\u041c\u0430\u0448\u0438\u043d \u043f\u043e\u043a\u0430 \u043d\u0435\u0442");
        ViewGroup wrapper = ui.createColumn(); ViewGroup currentRow = null;
        for (int i = 0; i < cars.length(); i++) {
            // Four cards per row, each row 236dp tall. Only rows after the first get the 14dp top
            // gap.
            if (i % 4 == 0) { currentRow = ui.createRow(); LinearLayout.LayoutParams rowParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(236f)); if (i > 0) rowParams.topMargin = ui.dp(14f); wrapper.addView(currentRow, rowParams); }
            JSONArray carArray = cars.optJSONArray(i); int modelId = carArray.optInt(0); FrameLayout card = createRoundedFrame(18f);
            ImageView carImage = ui.createImage("veh_" + modelId + ".webp", ImageView.ScaleType.FIT_CENTER); FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(140f), Gravity.TOP); imageParams.topMargin = ui.dp(16f); imageParams.leftMargin = imageParams.rightMargin = ui.dp(12f); card.addView(carImage, imageParams);
            LinearLayout info = ui.createColumn(); info.addView(ui.createText(carArray.optString(1), 17f, 0xFFECECEC, ui.boldFont)); LinearLayout.LayoutParams bodyParams = ui.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); bodyParams.topMargin = ui.dp(6f); info.addView(ui.createText(carArray.optString(2), 14f, 0xFF8D8D98, ui.regularFont), bodyParams); LinearLayout.LayoutParams priceParams = ui.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); priceParams.topMargin = ui.dp(8f); info.addView(makeTextView(carArray.optInt(3), 18f), priceParams);
            FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM); infoParams.leftMargin = infoParams.rightMargin = ui.dp(16f); infoParams.bottomMargin = ui.dp(14f); card.addView(info, infoParams);
            // Only cards after the first in a row get a left margin, so gaps appear between cards
            // and not at the row edge.
            card.setOnClickListener(v -> onSlotClick(modelId, v)); LinearLayout.LayoutParams cardParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i % 4 > 0) cardParams.leftMargin = ui.dp(14f); currentRow.addView(card, cardParams);
        }
        // pad the last row with empty cells so the cards keep equal width
        int missing = cars.length() % 4; if (missing > 0) for (int j = missing; j < 4; j++) { LinearLayout.LayoutParams spacerParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); spacerParams.leftMargin = ui.dp(14f); currentRow.addView(new View(client), spacerParams); }
        return wrapper;
    }

    /**
     * Returns the largest calcDiscountPercent over itemList. Null entries are skipped, and an
     * empty list gives 0.
     */
    public final int getMaxRowWidth() { int maximum = 0; for (int i = 0; i < itemList.length(); i++) { JSONArray item = itemList.optJSONArray(i); if (item != null) maximum = Math.max(maximum, calcDiscountPercent(item)); } return maximum; }

    public final void onRefreshClick2(View view) { resetSelection(); }

    public final View buildCaseList() {
        // A case is listed only when index 6 is 0, and a missing index 6 also counts as 0. Index 0
        // is the id, 1 the name and 5 the bullet text.
        List<JSONArray> usableCases = new ArrayList<>(); for (int i = 0; i < cases.length(); i++) { JSONArray caseEntry = cases.optJSONArray(i); if (caseEntry != null && caseEntry.optInt(6, 0) == 0) usableCases.add(caseEntry); }
        if (usableCases.isEmpty()) return createEmptyMessage("\u041a\u0435\u0439\u0441\u043e\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442");
        ViewGroup listContainer = ui.createColumn(); ViewGroup firstRow = ui.createRow();
        // The first row holds at most three large cards, 506dp tall.
        for (int i = 0; i < Math.min(3, usableCases.size()); i++) {
            // Cases with no entry in colors fall back to a faint orange glow.
            JSONArray caseEntry = usableCases.get(i); int caseId = caseEntry.optInt(0); FrameLayout card = createRoundedFrame(20f); card.addView(ui.createGlow(colors.containsKey(caseId) ? colors.get(caseId) : 0x33FF9000, 0.5f, 0.25f, 0.7f), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView caseImage = ui.createImage("obj_" + objectModels.get(caseId) + ".webp", ImageView.ScaleType.FIT_CENTER); FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ui.dp(240f), ui.dp(180f), Gravity.TOP | Gravity.CENTER_HORIZONTAL); imageParams.topMargin = ui.dp(20f); card.addView(caseImage, imageParams);
            LinearLayout caseInfo = ui.createColumn(); TextView title = ui.createText(caseEntry.optString(1), 23f, 0xFFECECEC, ui.boldFont); title.setGravity(Gravity.CENTER); caseInfo.addView(title, ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); addBulletLines(caseInfo, caseEntry.optString(5));
            FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP); infoParams.leftMargin = infoParams.rightMargin = ui.dp(26f); infoParams.topMargin = ui.dp(216f); card.addView(caseInfo, infoParams);
            card.addView(buildCard(caseEntry, true), createBottomParams());
            LinearLayout.LayoutParams params = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i > 0) params.leftMargin = ui.dp(14f); firstRow.addView(card, params);
        }
        listContainer.addView(firstRow, ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(506f)));
        // The second row takes only the fourth and fifth usable cases. With 7 usable cases, 3 go
        // in the first row, 2 in the second and the last 2 are not shown.
        if (usableCases.size() > 3) { ViewGroup secondRow = ui.createRow(); for (int i = 3; i < usableCases.size() && i < 5; i++) { JSONArray caseEntry = usableCases.get(i); int caseId = caseEntry.optInt(0); FrameLayout card = createRoundedFrame(20f); card.addView(ui.createGlow(colors.containsKey(caseId) ? colors.get(caseId) : 0x33FF9000, 0.12f, 0.5f, 0.35f), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); ImageView itemImage = ui.createImage("obj_" + objectModels.get(caseId) + ".webp", ImageView.ScaleType.FIT_CENTER); card.addView(itemImage, buildMarginParams(ui.dp(150f), ui.dp(120f), 18f, 24f));
                LinearLayout info = ui.createColumn(); info.addView(ui.createText(caseEntry.optString(1), 21f, 0xFFECECEC, ui.boldFont)); addBulletLines(info, caseEntry.optString(5)); FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP); infoParams.leftMargin = ui.dp(190f); infoParams.rightMargin = ui.dp(170f); infoParams.topMargin = ui.dp(22f); card.addView(info, infoParams);
                card.addView(buildCard(caseEntry, false), makeCornerParams(ui.dp(150f), ViewGroup.LayoutParams.WRAP_CONTENT, 20f, 20f));
                // i starts at 3 here, so i > 3 gives the margin to the second card of this row
                // only.
                LinearLayout.LayoutParams params = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i > 3) params.leftMargin = ui.dp(14f); secondRow.addView(card, params); }
            LinearLayout.LayoutParams params = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(172f)); params.topMargin = ui.dp(14f); listContainer.addView(secondRow, params); }
        return listContainer;
    }

    public final View buildActionButton(int amount, String buttonText, View.OnClickListener listener) {
        // The spacer takes up the free width, pushing the 130x50dp button to the row's far end.
        LinearLayout row = ui.createRow(); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(makeTextView(amount, 22f)); row.addView(ui.createSpacer()); TextView button = ui.createButton(buttonText, 50f, 18f, listener); row.addView(button, ui.linearParams(ui.dp(130f), ui.dp(50f))); return row;
    }

    public final void onConfirmClick(View view) { openPaymentInfo(); }

    public final View buildCatalog() {
        // Each carCatalog entry is title (String), icon name (String) and an Integer id. The text
        // for each id is requested before its card is built.
        ViewGroup row = ui.createRow(); for (int i = 0; i < carCatalog.length; i++) { requestShopText((Integer) carCatalog[i][2]); FrameLayout card = createRoundedFrame(20f); ImageView icon = ui.createIconImage((String) carCatalog[i][1], 0x14FF9000, 220f); FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(ui.dp(220f), ui.dp(220f), Gravity.BOTTOM | Gravity.END); iconParams.rightMargin = -ui.dp(20f); iconParams.bottomMargin = -ui.dp(20f); card.addView(icon, iconParams);
            // The description is looked up under id + 500, so id 3 reads label 503.
            LinearLayout content = ui.createColumn(); content.setPadding(ui.dp(24f), ui.dp(24f), ui.dp(24f), ui.dp(24f)); FrameLayout avatar = ui.createIconBadge((String) carCatalog[i][1], false, 46f); content.addView(avatar, ui.linearParams(ui.dp(46f), ui.dp(46f))); LinearLayout.LayoutParams titleParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); titleParams.topMargin = ui.dp(22f); content.addView(ui.createText((String) carCatalog[i][0], 24f, 0xFFECECEC, ui.boldFont), titleParams); buildDescription(content, labels.get(((Integer) carCatalog[i][2]) + 500)); card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (i > 0) params.leftMargin = ui.dp(12f); row.addView(card, params); }
        // All catalog cards share one row of fixed 744dp height.
        return wrapViewWithHeight(row, 744f);
    }

    /**
     * Bottom, left and right margins of 20dp pin the child to the card's bottom edge. There is no
     * top margin.
     */
    public final FrameLayout.LayoutParams createBottomParams() { FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM); int padding = ui.dp(20f); params.bottomMargin = padding; params.rightMargin = padding; params.leftMargin = padding; return params; }

    public final void onCancelClick(View view) { openPaymentInfo(); }

    public final View buildFamilyPage() {
        // profile must be set before this runs because it is read without a null check. prices
        // needs at least three entries, since prices[2] is the creation cost shown below.
        int[] prices = parseLevelPrices(); JSONArray familyMembers = profile.optJSONArray("fm"); JSONArray availableSlots = profile.optJSONArray("fn"); ViewGroup row = ui.createRow();
        FrameLayout card = createRoundedFrame(20f); card.addView(ui.createGlow(0x33FF9000, 0.8f, 1f, 0.8f), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout content = ui.createColumn(); content.setPadding(ui.dp(34f), ui.dp(34f), ui.dp(34f), ui.dp(30f)); TextView title = ui.createWrappedText("\u0421\u043e\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u043c\u0435\u0441\u0442\u0435\n\u0432\u0441\u0435\u0445 \u0441\u0432\u043e\u0438\u0445 \u0434\u0440\u0443\u0437\u0435\u0439", 30f, 0xFFECECEC, ui.boldFont); title.setLineSpacing(0, 1.15f); content.addView(title); TextView description = ui.createWrappedText("\u0421\u0432\u043e\u044f \u0441\u0435\u043c\u044c\u044f - \u044d\u0442\u043e \u0441\u043e\u0431\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0447\u0430\u0442, \u043c\u0435\u0441\u0442\u043e \u043f\u043e\u044f\u0432\u043b\u0435\u043d\u0438\u044f, \u0431\u0430\u043d\u043a\u043e\u0432\u0441\u043a\u0438\u0439 \u0441\u0447\u0451\u0442, \u0440\u0430\u043d\u0433\u0438 \u0438 \u0437\u0432\u0430\u043d\u0438\u044f, \u0441\u043f\u0438\u0441\u043e\u043a \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u043e\u0432 \u0438 \u043c\u043d\u043e\u0433\u043e\u0435 \u0434\u0440\u0443\u0433\u043e\u0435.", 15f, 0xFF8D8D98, ui.regularFont); description.setLineSpacing(0, 1.4f); LinearLayout.LayoutParams descriptionParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); descriptionParams.topMargin = ui.dp(16f); content.addView(description, descriptionParams);
        // There are three outcomes. A positive first value in "fm" means the player already has a
        // family. An absent or empty "fn" means no free numbers. Otherwise the slot picker and
        // name form are shown, and familySlot is first moved to a listed slot if needed.
        if (familyMembers != null && familyMembers.optInt(0) > 0) { LinearLayout.LayoutParams infoParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); infoParams.topMargin = ui.dp(30f); content.addView(ui.createWrappedText("\u0423 \u0432\u0430\u0441 \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u0441\u0435\u043c\u044c\u044f. \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 - /fmenu", 18f, 0xFF6FDC6F, ui.regularFont), infoParams); }
        else if (availableSlots == null || availableSlots.length() == 0) { LinearLayout.LayoutParams infoParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); infoParams.topMargin = ui.dp(30f); content.addView(ui.createWrappedText("\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0445 \u043d\u043e\u043c\u0435\u0440\u043e\u0432 \u043d\u0435\u0442: \u0441\u0435\u043c\u0435\u0439 \u0443\u0436\u0435 500.", 18f, 0xFF8D8D98, ui.regularFont), infoParams); }
        else { boolean slotAvailable = false; for (int i = 0; i < availableSlots.length(); i++) if (availableSlots.optInt(i) == familySlot) slotAvailable = true; if (!slotAvailable) familySlot = availableSlots.optInt(0); content.addView(createSubtitle("\u041d\u041e\u041c\u0415\u0420 \u0421\u0415\u041c\u042c\u0418")); ViewGroup slotRow = null; for (int i = 0; i < availableSlots.length(); i++) { if (i % 8 == 0) { slotRow = ui.createRow(); LinearLayout.LayoutParams slotParams = ui.linearParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(52f)); slotParams.topMargin = ui.dp(i == 0 ? 12f : 10f); content.addView(slotRow, slotParams); }
                // Eight slots fit in each row. The selected slot gets a tinted fill and a
                // 2px-minimum stroke, and the others get a 1px-minimum stroke, so the ring stays
                // visible even where the dp value rounds to 0.
                int slotNumber = availableSlots.optInt(i); TextView slotView = ui.createText(String.valueOf(slotNumber), 17f, 0xFFECECEC, ui.boldFont); slotView.setGravity(Gravity.CENTER); GradientDrawable slotBackground = new GradientDrawable(); slotBackground.setShape(GradientDrawable.OVAL); slotBackground.setColor(slotNumber == familySlot ? 0x24FF9000 : Color.TRANSPARENT); slotBackground.setStroke(slotNumber == familySlot ? Math.max(2, ui.dp(2f)) : Math.max(1, ui.dp(1f)), slotNumber == familySlot ? 0xFFFF9000 : 0x24FFFFFF); slotView.setBackground(slotBackground); slotView.setOnClickListener(v -> onFamilySlotSelected(slotNumber, v)); LinearLayout.LayoutParams slotParams = ui.linearParams(ui.dp(52f), ui.dp(52f)); if (i % 8 > 0) slotParams.leftMargin = ui.dp(10f); slotRow.addView(slotView, slotParams); }
            // The name field takes at most 30 characters. The button price comes from prices[2].
            content.addView(createSubtitle("\u041d\u0410\u0417\u0412\u0410\u041d\u0418\u0415")); LinearLayout.LayoutParams fieldParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(50f)); fieldParams.topMargin = ui.dp(12f); content.addView(createInputField("fam", "\u043e\u0442 3 \u0434\u043e 30 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", 30, false, this::openFamilyMenu), fieldParams); content.addView(ui.createSpacer()); LinearLayout actionRow = ui.createRow(); actionRow.setGravity(Gravity.CENTER_VERTICAL); actionRow.addView(makeTextView(prices[2], 36f)); LinearLayout.LayoutParams buttonParams = ui.weightParams(1f, ui.dp(56f)); buttonParams.leftMargin = ui.dp(20f); actionRow.addView(ui.createButton("\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0441\u0435\u043c\u044c\u044e", 56f, 19f, v -> onFamilyMenuClick(v)), buttonParams); content.addView(actionRow, ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
        card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(card, ui.weightParams(1.1f, ViewGroup.LayoutParams.MATCH_PARENT));
        // Benefits are drawn as a 3x2 grid, so donateCards needs at least six entries. Each entry
        // must hold icon, title and subtitle at indices 0 to 2.
        LinearLayout benefitsColumn = ui.createColumn(); for (int i = 0; i < 3; i++) { ViewGroup benefitsRow = ui.createRow(); for (int j = 0; j < 2; j++) { int index = i * 2 + j; String[] benefit = donateCards[index]; LinearLayout benefitCard = ui.createColumn(); benefitCard.setBackground(ui.createCardBackground(20f)); benefitCard.setPadding(ui.dp(22f), ui.dp(22f), ui.dp(22f), ui.dp(22f)); FrameLayout icon = ui.createIconBadge(benefit[0], false, 46f); benefitCard.addView(icon, ui.linearParams(ui.dp(46f), ui.dp(46f))); LinearLayout.LayoutParams itemParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); itemParams.topMargin = ui.dp(18f); TextView benefitTitle = ui.createWrappedText(benefit[1], 19f, 0xFFECECEC, ui.boldFont); benefitTitle.setMaxLines(2); benefitCard.addView(benefitTitle, itemParams); LinearLayout.LayoutParams subtitleParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); subtitleParams.topMargin = ui.dp(6f); benefitCard.addView(ui.createWrappedText(benefit[2], 14f, 0xFF8D8D98, ui.regularFont), subtitleParams); LinearLayout.LayoutParams rowParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); if (j > 0) rowParams.leftMargin = ui.dp(12f); benefitsRow.addView(benefitCard, rowParams); }
            // A zero height with weight 1 splits the column height equally among the three rows.
            LinearLayout.LayoutParams rowParams = ui.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 0); rowParams.weight = 1f; if (i > 0) rowParams.topMargin = ui.dp(12f); benefitsColumn.addView(benefitsRow, rowParams); }
        // The form card is weighted 1.1 against 1 for the benefits column, so it is slightly
        // wider. The page uses the same 744dp height as the catalog.
        LinearLayout.LayoutParams columnParams = ui.weightParams(1f, ViewGroup.LayoutParams.MATCH_PARENT); columnParams.leftMargin = ui.dp(14f); row.addView(benefitsColumn, columnParams); return wrapViewWithHeight(row, 744f);
    }
}
