package app.shop;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Screen state for the donate shop: the view references, the profile and list data it renders, and
 * the offer the user has picked but not yet submitted.
 */
public class DonateScreen {
    public static final String STORE_URL = "https://shop.example/store";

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

    public static class ServiceEntry {
        public int price;
        public String status;
        public String title;
        public String description;
        public boolean dimmed;
        public boolean danger;
        public boolean enabled;
        public int calendarDays;
        public Runnable onClick;
        public String button = "";

        public ServiceEntry() {}
    }

    public TextView subtitleView;
    public TextView balanceMoney;
    public ScrollView scrollView;
    public TextView actionButton;
    public TextView balanceValueView;
    public TextView remainderView;
    public TextView costView;
    public TextView offerNameView;
    public DonUiFactory ui;
    public JSONObject profile;
    public Offer pendingItem;
    public boolean loading;
    public LinearLayout bodyLayout;
    /**
     * The handler is bound to the main looper, so tasks posted through it run on the UI thread and
     * may touch the views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean busy = false;
    public JSONArray itemList = new JSONArray();
    public JSONArray vehicleList = new JSONArray();
    public JSONArray boxList = new JSONArray();
    public final Map<Integer, String> labels = new HashMap<>();
    public final Map<Integer, String[]> choices = new HashMap<>();
    public final Map<String, String> formValues = new HashMap<>();
    public String currentPage = "main";
    public boolean pending = false;

    /**
     * The refreshing flag is cleared before the view is rebuilt, so the rebuild already sees the
     * finished state.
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
            // The notice layout can be absent, so it is checked before hiding; 8 is View.GONE,
            // which also releases its layout space.
            if (getNoticeLayout(DonateScreen.this) != null) {
                getNoticeLayout(DonateScreen.this).setVisibility(8);
            }
        }
    };

    public final SAMP client;
    public final FrameLayout container;

    /**
     * Each onSelect handler builds an offer from the index it was bound with and hands it to
     * selectOffer; the View argument is ignored.
     */
    public final void onSelectSpecial(int specialItem, View v) {
        selectOffer(this.objectItem(specialItem));
    }

    public final void onSelectUnit(int columnCount, View v) {
        selectOffer(this.abilityItem(columnCount));
    }

    public final void onSelectQuest(int questItem, View v) {
        selectOffer(this.questItem(questItem));
    }

    public final void onSelectExtra(View v) {
        selectOffer(this.buildCrownItem());
    }

    public final void onSelectAlt(View v) {
        selectOffer(this.buildVipItem());
    }

    public final void onSelectBuy(int packItem, View v) {
        selectOffer(this.buildVehicleItem(packItem));
    }

    // Adds at most five non-empty lines of the text as bullet rows, dropping a leading "-".
    public final void addBulletLines(LinearLayout list, String text) {
        int added = 0;
        String[] paragraphs = DonUiFactory.stripColorTags(text).split("\n");
        for (String paragraph : paragraphs) {
            // Only one leading dash and its surrounding spaces are dropped, e.g. "  - Fast
            // delivery" becomes "Fast delivery"; dashes inside the line stay.
            String line = paragraph.replaceFirst("^\\s*-\\s*", "").trim();
            if (line.isEmpty()) continue;
            View row = this.buildBulletRow(line);
            ((TextView)((LinearLayout)row).getChildAt(1)).setTextSize(0, this.ui.scaled(15.0f));
            list.addView(row);
            ++added;
            // Only rows actually added count toward the limit of five, so blank lines never use up
            // a slot.
            if (added >= 5) break;
        }
    }

    public final View buildBulletRow(String text) {
        LinearLayout row = this.ui.createHorizontalRow();
        View dot = new View(this.client);
        GradientDrawable ball = new GradientDrawable();
        // Shape 1 is GradientDrawable.OVAL, which makes the square 8x8 view a round dot.
        ball.setShape(1);
        ball.setColor(-28672);
        dot.setBackground(ball);
        LinearLayout.LayoutParams dotParams = this.ui.createLinearParams(this.ui.scaled(8.0f), this.ui.scaled(8.0f));
        dotParams.topMargin = this.ui.scaled(6.0f);
        row.addView(dot, dotParams);
        TextView view = this.ui.createTextView(text, 16.0f, -3158058, this.ui.boldTypeface);
        view.setLineSpacing(0.0f, 1.2f);
        LinearLayout.LayoutParams params = this.ui.createWeightedParams(1.0f, -2);
        params.leftMargin = this.ui.scaled(10.0f);
        row.addView(view, params);
        LinearLayout.LayoutParams rowParams = this.ui.createLinearParams(-1, -2);
        rowParams.topMargin = this.ui.scaled(10.0f);
        row.setLayoutParams(rowParams);
        return row;
    }

    public final TextView addInfoValue(LinearLayout list, String label, String value, int valueColor) {
        // This relies on addInfoRow adding the label first and the value second, so index 1 is
        // always the value text.
        return (TextView) this.addInfoRow(list, label, value, valueColor).getChildAt(1);
    }

    public final LinearLayout createStrokedBox() {
        LinearLayout box = this.ui.createHorizontalRow();
        box.setGravity(16);
        box.setPadding(this.ui.scaled(10.0f), 0, this.ui.scaled(6.0f), 0);
        GradientDrawable back = this.ui.createSolidBackground(-14869209, 23.0f);
        // The stroke is kept at one pixel or more, even if the scaled width rounds down to zero.
        back.setStroke(Math.max(1, this.ui.scaled(1.0f)), 318767103);
        box.setBackground(back);
        return box;
    }

    public final LinearLayout addInfoRow(LinearLayout list, String label, String value, int valueColor) {
        LinearLayout row = this.ui.createHorizontalRow();
        row.setGravity(16);
        row.addView(this.ui.createSingleLineText(label, 16.0f, -7500392, this.ui.boldTypeface), this.ui.createWeightedParams(1.0f, -2));
        row.addView(this.ui.createSingleLineText(value, 18.0f, valueColor, this.ui.regularTypeface));
        // Every info row is full width with a fixed scaled height of 40, whatever the text size.
        list.addView(row, this.ui.createLinearParams(-1, this.ui.scaled(40.0f)));
        return row;
    }

    /**
     * The selection is reset and the pending offer dropped before refreshPanel, so the redraw
     * shows no offer.
     */
    public final void clearSelection() {
        this.resetSelection();
        this.pendingItem = null;
        this.loading = false;
        this.refreshPanel();
    }

    public final void scrollToY(int y) {
        this.scrollView.scrollTo(0, y);
    }

    /**
     * Only the first array element is read, so the array must have at least one entry. The offer
     * is cleared and the scroll reset before the new page is drawn.
     */
    public final void onPageChanged(String[] targetPage, View v) {
        this.currentPage = targetPage[0];
        this.pendingItem = null;
        this.resetSelection();
        this.scrollView.scrollTo(0, 0);
        this.refreshScreen();
    }

    /**
     * A null value draws a dash. Any non-null value, true or false alike, draws the same dot.
     */
    public final View createIndicator(Boolean value, boolean divider) {
        FrameLayout cell = new FrameLayout(this.client);
        if (divider) {
            cell.setBackground(this.buildSeparatorDrawable());
        }
        if (value != null) {
            View dot = new View(this.client);
            GradientDrawable state = new GradientDrawable();
            state.setShape(1);
            state.setColor(-28672);
            dot.setBackground(state);
            cell.addView(dot, new FrameLayout.LayoutParams(this.ui.scaled(12.0f), this.ui.scaled(12.0f), 17));
        } else {
            cell.addView(this.ui.createSingleLineText("-", 18.0f, -10724250, this.ui.boldTypeface), new FrameLayout.LayoutParams(-2, -2, 17));
        }
        return cell;
    }

    public final View createDivider() {
        View line = new View(this.client);
        line.setBackgroundColor(318767103);
        return line;
    }

    public final View buildCard(String image, String title, String price, boolean vertical) {
        LinearLayout row = this.ui.createHorizontalRow();
        row.setGravity(16);
        row.setBackground(this.ui.createStrokedBackground(184549375, 318767103, 1.0f, 16.0f));
        row.setPadding(this.ui.scaled(12.0f), 0, this.ui.scaled(12.0f), 0);
        ImageView preview = this.ui.createScaledImage(image, ImageView.ScaleType.FIT_CENTER);
        // Vertical images get a 60x120 slot and others a 120x96 slot, both scaled.
        row.addView(preview, this.ui.createLinearParams(this.ui.scaled(vertical ? 60.0f : 120.0f), this.ui.scaled(vertical ? 120.0f : 96.0f)));
        ViewGroup column = this.ui.createVerticalColumn();
        TextView itemTitle = this.ui.createTextView(title, 17.0f, -1250068, this.ui.regularTypeface);
        itemTitle.setMaxLines(2);
        itemTitle.setLineSpacing(0.0f, 1.15f);
        column.addView(itemTitle);
        LinearLayout.LayoutParams priceParams = this.ui.createLinearParams(-2, -2);
        priceParams.topMargin = this.ui.scaled(6.0f);
        TextView itemPrice = this.ui.createTextView(price, 14.0f, -7500392, this.ui.boldTypeface);
        itemPrice.setMaxLines(2);
        column.addView(itemPrice, priceParams);
        LinearLayout.LayoutParams columnParams = this.ui.createWeightedParams(1.0f, -2);
        columnParams.leftMargin = this.ui.scaled(14.0f);
        row.addView(column, columnParams);
        return row;
    }

    public final TextView createBadge(String labelText, int badgeColor) {
        TextView badge = this.ui.createTextView(labelText, 15.0f, -15395553, this.ui.boldTypeface);
        badge.setGravity(17);
        GradientDrawable back = new GradientDrawable();
        back.setShape(1);
        back.setColor(badgeColor);
        badge.setBackground(back);
        return badge;
    }

    /**
     * offset must point at a JSONArray in itemList. optJSONArray returns null otherwise, and the
     * first optInt call on it throws. Index 3 names the image, index 1 is the title and index 9
     * goes to the action button.
     */
    public final View buildVehicleCard(int offset) {
        JSONArray entry = this.itemList.optJSONArray(offset);
        FrameLayout card = this.createRoundedFrame(20.0f);
        card.addView(this.ui.createGradientView(704614400, 0.5f, 0.3f, 0.6f), new FrameLayout.LayoutParams(-1, -1));
        ImageView preview = this.ui.createScaledImage("veh_" + entry.optInt(3) + ".webp", ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-1, this.ui.scaled(200.0f), 48);
        previewParams.topMargin = this.ui.scaled(40.0f);
        previewParams.leftMargin = previewParams.rightMargin = this.ui.scaled(16.0f);
        card.addView(preview, previewParams);
        int discount = this.calcDiscountPercent(entry);
        // The discount badge is added only for a positive percentage. Zero and negative values
        // show no badge.
        if (discount > 0) {
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
            badgeParams.topMargin = this.ui.scaled(26.0f);
            card.addView(this.ui.createDiscountBadge(discount, 22.0f), badgeParams);
        }
        ViewGroup content = this.ui.createVerticalColumn();
        content.addView(this.ui.createSingleLineText(entry.optString(1), 22.0f, -1250068, this.ui.regularTypeface));
        LinearLayout.LayoutParams priceParams = this.ui.createLinearParams(-1, -2);
        priceParams.topMargin = this.ui.scaled(10.0f);
        content.addView(this.ui.createTextView(this.formatItemTitle(entry, true), 15.0f, -7500392, this.ui.boldTypeface), priceParams);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -2, 48);
        contentParams.leftMargin = contentParams.rightMargin = this.ui.scaled(20.0f);
        // 258 is the preview's top margin of 40, plus its height of 200, plus an 18 gap, so the
        // text starts just below the image.
        contentParams.topMargin = this.ui.scaled(258.0f);
        card.addView(content, contentParams);
        DonateScreen owner = this;
        card.addView(this.buildActionButton(entry.optInt(9), "\u041a\u0443\u043f\u0438\u0442\u044c", v -> owner.onSelectBuy(offset, v)), this.createBottomParams());
        return card;
    }

    public final String getCaseTitle(int caseId) {
        JSONArray box = this.findSlot(caseId);
        // A fixed fallback title is used when no box has this id, or when the box has no entry at
        // index 1.
        return box != null ? box.optString(1, "\u041a\u0435\u0439\u0441") : "\u041a\u0435\u0439\u0441";
    }

    // Validates the typed value of a service form before turning it into an offer.
    public final void submitServiceInput(String key) {
        this.resetSelection();
        if ("nm".equals(key) || "rs".equals(key)) {
            // formValues must hold this key, or get returns null and replaceAll throws. All
            // whitespace is removed and stored back, e.g. "Ab c" becomes "Abc".
            String value = this.formValues.get(key).replaceAll("\\s+", "");
            this.formValues.put(key, value);
            if (value.isEmpty()) {
                this.showMessage("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0438\u043c\u044f, \u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440 Vasya_Pupkin", false);
                return;
            }
            // "nm" sends its own command and returns here. "rs" falls through to selectOffer
            // below.
            if ("nm".equals(key)) {
                this.pushHistory("dnnm " + value);
                return;
            }
        }
        if ("ph".equals(key)) {
            long number = 0L;
            try {
                // Non-digits are stripped first, e.g. "12-345" parses as 12345. No digits at all,
                // or more than a long can hold, throws and leaves 0.
                number = Long.parseLong(this.formValues.get("ph").replaceAll("\\D+", ""));
            } catch (NumberFormatException ignored) {
                // an unparsable number fails the range check below
            }
            // The bounds are inclusive: 10000 and 9000000 pass.
            if (number < 10000L || number > 9000000L) {
                this.showMessage("\u041d\u043e\u043c\u0435\u0440 - \u043e\u0442 10 000 \u0434\u043e 9 000 000", false);
                return;
            }
        }
        if ("fam".equals(key)) {
            // The trimmed length must be 3 to 30 characters inclusive. Surrounding spaces do not
            // count.
            int length = this.formValues.get("fam").trim().length();
            if (length < 3 || length > 30) {
                this.showMessage("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 - \u043e\u0442 3 \u0434\u043e 30 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", false);
                return;
            }
        }
        selectOffer(this.serviceOffer(key));
    }

    public final int getCaseValue(int caseId) {
        JSONArray box = this.findSlot(caseId);
        return box != null ? box.optInt(2, 0) : 0;
    }

    /**
     * Returns the first entry whose element 0 equals id, skipping non-array entries, or null when
     * none matches.
     */
    public final JSONArray findSlot(int id) {
        for (int i = 0; i < this.boxList.length(); ++i) {
            JSONArray entry = this.boxList.optJSONArray(i);
            if (entry == null || entry.optInt(0) != id) continue;
            return entry;
        }
        return null;
    }

    /**
     * Reads prices up to index 13, so parseLevelPrices must return at least 14 entries. A String
     * switch throws on a null entryId, and any unlisted id falls into the default vehicle branch.
     */
    public final ServiceEntry buildMenuItem(String entryId) {
        int[] prices = this.parseLevelPrices();
        ServiceEntry item = new ServiceEntry();
        switch (entryId) {
            default: {
                JSONArray car = this.profile.optJSONArray("car");
                item.price = prices[13];
                if (car == null || car.optInt(0) == 0) {
                    item.button = "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0441\u044f\u0434\u044c\u0442\u0435 \u0432 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442";
                    item.dimmed = true;
                    break;
                }
                if (car.optInt(1) != 0) {
                    item.button = "\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u043e\u0433\u043e\u043d\u0438";
                    item.dimmed = true;
                    break;
                }
                item.button = "\u0412\u044b \u0432 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0435";
                item.status = DonUiFactory.formatGrams(prices[13]);
                DonateScreen owner = this;
                item.onClick = () -> owner.openRepairOffer();
                break;
            }
            case "gw": {
                JSONArray gw = this.profile.optJSONArray("gw");
                // A missing "gw" array counts as no warnings, no penalty and no cooldown.
                int warnings = gw != null ? gw.optInt(0) : 0;
                int penalty = gw != null ? gw.optInt(1) : 0;
                long cooldown = gw != null ? gw.optLong(2) : 0L;
                if (warnings <= 0 && penalty == 0) {
                    item.button = "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0439 \u043d\u0435\u0442";
                    item.dimmed = true;
                    item.price = prices[6];
                    break;
                }
                // The cooldown is checked only after confirming there is something to clear.
                if (cooldown > 0L) {
                    item.button = "\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0435\u0435 - \u0447\u0435\u0440\u0435\u0437 " + DonateScreen.formatRemaining(cooldown);
                    item.dimmed = true;
                    item.price = prices[6];
                    break;
                }
                item.price = prices[6];
                item.button = "\u0421\u0435\u0439\u0447\u0430\u0441: " + warnings + " GunWarn";
                item.status = DonUiFactory.formatGrams(prices[6]);
                DonateScreen owner = this;
                item.onClick = () -> owner.openGunWarnOffer();
                break;
            }
            case "ban": {
                int bans = this.profile.optInt("ban", 0);
                if (bans > 0) {
                    item.price = prices[7];
                    item.button = "\u0411\u0430\u043d\u043e\u0432 \u043d\u0430 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0435: " + bans;
                    item.status = DonUiFactory.formatGrams(prices[7]);
                    DonateScreen owner = this;
                    item.onClick = () -> owner.openBanOffer();
                    break;
                }
                item.button = "\u0411\u0430\u043d\u043e\u0432 \u043d\u0435\u0442";
                item.dimmed = true;
                item.price = prices[7];
                break;
            }
            case "mu": {
                JSONArray mute = this.profile.optJSONArray("mu");
                long secondsLeft = mute != null ? mute.optLong(0) : 0L;
                if (secondsLeft > 0L) {
                    // The active mute price comes from the profile array itself, not from the
                    // price table. Minutes round up, e.g. 61 seconds left shows 2.
                    item.price = mute.optInt(1);
                    item.button = "\u0415\u0449\u0451 " + (secondsLeft + 59L) / 60L + " \u043c\u0438\u043d. \u00b7 " + DonUiFactory.formatGrams(prices[8]) + " \u0437\u0430 \u043c\u0438\u043d\u0443\u0442\u0443";
                    item.status = DonUiFactory.formatGrams(item.price);
                    DonateScreen owner = this;
                    item.onClick = () -> owner.openMuteOffer();
                    break;
                }
                item.button = DonUiFactory.formatGrams(prices[8]) + " \u0437\u0430 \u043c\u0438\u043d\u0443\u0442\u0443 \u043c\u0443\u0442\u0430";
                item.status = null;
                item.dimmed = true;
                // A price of -1 marks "no active mute". The per-minute rate still appears in the
                // button text.
                item.price = -1;
                break;
            }
            case "sl": {
                JSONArray slots = this.profile.optJSONArray("sl");
                int open = slots != null ? slots.optInt(0) : 0;
                int total = slots != null ? slots.optInt(1) : 0;
                // A missing "sl" array gives 0 and 0, which lands in the all-open branch. That
                // branch sets enabled but no click handler, and price stays 0.
                if (open >= total) {
                    item.button = "\u041e\u0442\u043a\u0440\u044b\u0442\u044b \u0432\u0441\u0435 " + total;
                    item.enabled = true;
                    break;
                }
                item.price = prices[9];
                item.button = "\u041e\u0442\u043a\u0440\u044b\u0442\u043e " + open + " \u0438\u0437 " + total;
                item.status = DonUiFactory.formatGrams(item.price);
                DonateScreen owner = this;
                item.onClick = () -> owner.openSlotOffer();
                break;
            }
            case "ph": {
                JSONArray phone = this.profile.optJSONArray("ph");
                int number = phone != null ? phone.optInt(0) : 0;
                int state = phone != null ? phone.optInt(1) : 0;
                // Only state 1 offers the change. State 2 and every other state are shown dimmed
                // with different text.
                if (state == 1) {
                    item.price = prices[5];
                    item.button = number > 0 ? "\u0421\u0435\u0439\u0447\u0430\u0441: " + number : "\u041d\u043e\u043c\u0435\u0440\u0430 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442";
                    item.status = DonUiFactory.formatGrams(item.price);
                    item.title = "ph";
                    item.description = "\u041d\u043e\u0432\u044b\u0439 \u043d\u043e\u043c\u0435\u0440";
                    item.calendarDays = 7;
                    DonateScreen owner = this;
                    item.onClick = () -> owner.requestPhoneChange();
                    break;
                }
                item.button = state == 2 ? "\u0421\u043c\u0430\u0440\u0442\u0444\u043e\u043d \u0441\u043b\u043e\u043c\u0430\u043d" : "\u041d\u0443\u0436\u0435\u043d \u0441\u043c\u0430\u0440\u0442\u0444\u043e\u043d";
                item.dimmed = true;
                item.price = prices[5];
                break;
            }
            case "nm": {
                JSONArray custom = this.profile.optJSONArray("nm");
                int pending = custom != null ? custom.optInt(0) : 0;
                long cooldown = custom != null ? custom.optLong(2) : 0L;
                // A waiting request swaps the action for cancelling it. Price is left at 0 and the
                // entry is styled as danger.
                if (pending == 1) {
                    String name = custom != null ? DonUiFactory.stripColorTags(custom.optString(1)).replace('_', ' ') : "";
                    item.button = "\u0417\u0430\u044f\u0432\u043a\u0430 \u043d\u0430 " + name + " \u0436\u0434\u0451\u0442";
                    item.status = "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443";
                    item.danger = true;
                    DonateScreen owner = this;
                    item.onClick = () -> owner.onCancelRequest();
                    break;
                }
                if (cooldown > 0L) {
                    item.button = "\u041d\u043e\u0432\u0430\u044f \u0437\u0430\u044f\u0432\u043a\u0430 - \u0447\u0435\u0440\u0435\u0437 " + DonateScreen.formatRemaining(cooldown);
                    item.dimmed = true;
                    item.price = prices[3];
                    break;
                }
                item.price = prices[3];
                // A missing "lvl" counts as 0, so it gets the free label. The stored price is
                // prices[3] either way.
                item.button = this.profile.optInt("lvl", 0) <= 2 ? "\u0414\u043e 3 \u0443\u0440\u043e\u0432\u043d\u044f - \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e" : "\u0417\u043e\u043b\u043e\u0442\u043e \u0441\u043f\u0438\u0448\u0435\u0442\u0441\u044f \u043f\u043e\u0441\u043b\u0435 \u043e\u0434\u043e\u0431\u0440\u0435\u043d\u0438\u044f";
                item.status = (this.profile.optInt("lvl", 0) <= 2 ? "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e" : DonUiFactory.formatGrams(item.price)) + " \u00b7 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c";
                item.title = "nm";
                item.description = "Vasya_Pupkin";
                item.calendarDays = 20;
                DonateScreen owner = this;
                item.onClick = () -> owner.requestNameChange();
                break;
            }
            case "rs": {
                item.price = prices[4];
                item.status = DonUiFactory.formatGrams(item.price);
                item.title = "rs";
                item.description = "Vasya_Pupkin";
                item.calendarDays = 20;
                DonateScreen owner = this;
                item.onClick = () -> owner.requestResetSettings();
                break;
            }
        }
        return item;
    }

    /**
     * Only enabled offers are shown here. prepareOffer runs before the price is read, so the
     * totals use the prepared offer.
     */
    public final void updateOfferView() {
        if (this.pendingItem == null || !this.pendingItem.enabled || this.actionButton == null) {
            return;
        }
        this.prepareOffer(this.pendingItem);
        long balance = this.profile.optLong("g", 0L);
        // Example: a balance of 100 and a price of 150 give extra = -50. The remainder shows 50,
        // in the shortfall color, with the top-up action.
        long extra = balance - this.pendingItem.price;
        this.offerNameView.setText(this.pendingItem.title);
        this.costView.setText(DonUiFactory.formatGrams(this.pendingItem.price));
        this.balanceValueView.setText(extra >= 0L ? "\u041e\u0441\u0442\u0430\u043d\u0435\u0442\u0441\u044f" : "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442");
        this.remainderView.setText(DonUiFactory.formatGrams(Math.abs(extra)));
        this.remainderView.setTextColor(extra >= 0L ? -1250068 : -38310);
        this.actionButton.setText(extra >= 0L ? "\u041a\u0443\u043f\u0438\u0442\u044c" : "\u041f\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u0441\u0447\u0451\u0442");
        if (extra >= 0L) {
            DonateScreen owner = this;
            this.actionButton.setOnClickListener(v -> owner.onBackClick(v));
        } else {
            DonateScreen owner = this;
            this.actionButton.setOnClickListener(v -> owner.onPayClick(v));
        }
        // The button stays disabled, and drawn at half alpha, until a day count above zero is
        // entered.
        boolean enabled = this.getDaysValue() > 0;
        this.actionButton.setEnabled(enabled);
        this.actionButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public final void submitSelected() {
        Offer chosen = this.pendingItem;
        if (chosen == null) {
            return;
        }
        // Enabled offers need a non-zero day count. Other offers submit without one.
        if (chosen.enabled && this.getDaysValue() == 0) {
            return;
        }
        // The offer is taken into a local first, so it can be cleared and the panel redrawn before
        // its id is sent.
        this.pendingItem = null;
        this.refreshPanel();
        this.pushHistory(chosen.id);
    }

    // Day count typed by the user, clamped to 0..200.
    public final int getDaysValue() {
        int days = 0;
        try {
            // Non-digits are stripped and the result clamped, e.g. "12 days" gives 12 and "250"
            // gives 200. No digits, or a number too large for int, throws and leaves 0. A missing
            // "days" key throws outside the catch.
            days = Math.max(0, Math.min(200, Integer.parseInt(this.formValues.get("days").replaceAll("\\D+", ""))));
        }
        catch (NumberFormatException number) {
        }
        return days;
    }

    public final View createEmptyMessage(String text) {
        TextView empty = this.ui.createTextView(text, 17.0f, -7500392, this.ui.boldTypeface);
        empty.setGravity(17);
        // The scaled top padding of 120 pushes the message down into the empty content area.
        empty.setPadding(0, this.ui.scaled(120.0f), 0, 0);
        return empty;
    }

    public final void onCancelRequest() {
        this.pushHistory("dnnx");
    }

}
