/*
 * Builds a modal sell window entirely in code, attaches it over the host activity, and lets the
 * server drive it through onUiEvent, while card taps, the slider, the buttons and the back key
 * feed user actions back through the host. The JSON payload kept in data is what the item grid,
 * the header chips and the sell panel all read. Selection state (selectedIndex, quantity,
 * baseQuantity) ties a card tap to the slider, the payout and the sale request. Sizes are set only
 * by applyLayout, which openScreen runs before the window becomes visible, because the panel is
 * created with zero size.
 */
package app.ixrario;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.build.AppResources;
import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ui.UiAssets;

/**
 * "Скупка морепродуктов" - native fish sell screen.
 *
 *   • left  - title, "Как заработать?" button, bonus/cash chips and the
 *             item grid (two cards per row).
 *   • right - fish illustration, "РЫБАЦКАЯ БУХТА" heading, selected item,
 *             quantity slider, payout, sell and exit buttons.
 *   • guide panel over the whole window - "Как заработать".
 *
 * Server → client events
 *   fishsell:open  -> show the window with data
 *   fishsell:data  -> refresh data (items, cash, bonus)
 *   fishsell:note  -> status message by code
 *   fishsell:close -> hide the window
 *
 * Client → server events
 *   fsellSell <idx> <amount>
 *   fsellClose ok
 */
public class FishSellScreen {
    /**
     * Log tag for JSON event errors, missing item images and font load failures.
     */
    public static final String TAG = "FishSellScreen";
    /**
     * Identifier passed to the host on every show and hide, so both calls report the same screen.
     */
    public static final int SCREEN_ID = 2048;
    public static final int ZERO_INDEX = 0;
    /**
     * Lowest fish amount in grams (formatQuantity divides by 1000 to show kilograms);
     * configureQuantity and setQuantity use the same literal and lower it to the item's maximum
     * when less is available.
     */
    public static final int FISH_MIN_AMOUNT = 100;
    public static final int FISH_STEP = 100;
    /**
     * Shared ARGB palette: main text, secondary chips, field labels, and the accent used for the
     * picked card border, its badge and the guide number discs.
     */
    public static final int COLOR_TEXT = 0xFFE4EDF4;
    public static final int COLOR_MUTED = 0xFF93A7B8;
    public static final int COLOR_LABEL = 0xFF7F94A6;
    public static final int COLOR_ACCENT = 0xFF58A6C9;
    /**
     * Display name and description per item index; the row position must match the "i" field in
     * the payload, and index 0 is the one weighed in grams. Indices outside this table get a
     * generated name on cards and "—" on the sell panel.
     */
    public static final String[][] ITEMS = {{"Рыба", "Улов из залива, с моря и с причалов"},
                                             {"Морские звёзды", "Собираются на дне залива"},
                                             {"Ракушки", "Собираются на дне залива"},
                                             {"Сундук с сокровищами", "Находка со дна, три раза в день"}};
    /**
     * Status texts looked up by note code; entry 0 is never shown because showNote accepts only 1
     * to length-1, and selectItem reuses codes 1 and 2 locally.
     */
    public static final String[] MESSAGES = {"", "Этого у вас нет", "Рыба испорчена - её уже не примут",
                                              "В казне нет денег на выплату", "Не удалось забрать товар из инвентаря",
                                              "Столько за раз не примут", "Продано"};
    /**
     * Guide content: each entry is {{number, title}, {steps}}, laid out two per row by buildGuide,
     * with the number string drawn inside a filled disc.
     */
    public static final String[][][] GUIDE_CARDS = {
        {{"1", "Рыбалка"},
         {"Купите удочку и наживку в рыболовном магазине",
          "Купите или арендуйте лодку и отправляйтесь в залив",
          "Достаньте удочку из инвентаря и просто начните рыбачить",
          "Продайте сюда пойманную рыбу",
          "Чем тяжелее рыба, тем быстрее растёт навык моряка",
          "Удочка держит вес до предела, дальше рвётся леска — /fish"}},
        {{"2", "Ловец акул"},
         {"Купите ловушку для акул в рыболовном магазине",
          "Арендуйте катер Reefer или используйте личный",
          "Отправляйтесь в залив подальше от берега",
          "Достаньте ловушку из инвентаря и установите",
          "Дождитесь, когда акула попадётся, доставьте её в бухту и продайте"}},
        {{"3", "Собиратель"},
         {"Спуститесь к воде и собирайте вдоль берега ракушки или морские звёзды",
          "Продавайте сюда собранных морских обитателей",
          "Для удобства используйте лодку и карту моряка"}},
        {{"4", "Сундук с сокровищами"},
         {"Три раза в день, в 10:00, 15:00 и 20:00, радары находят сундук",
          "Купите карту моряка в рыболовном магазине — с ней удобнее",
          "Плавайте на лодке по рекам и заливам штата и ищите сундук",
          "Подплывёте к нему на 200 метров — карта об этом сообщит"}}};

    /**
     * Main-thread handler used only for the three-second note fade; showNote and hide both clear
     * all of its pending callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decoded item images by index, including null for images that failed to load, so a missing
     * asset is not retried each time the grid is rebuilt.
     */
    public final Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    /**
     * Full-screen dimmed container added to the activity; its visibility is the window's
     * visibility.
     */
    public final FrameLayout root;
    public final SAMP host;
    /**
     * Centered card holding the two columns and the guide overlay; its size is set by applyLayout.
     */
    public final FrameLayout panel;
    public final LinearLayout guidePanel;
    public final LinearLayout infoColumn;
    public final TextView titleView;
    public final TextView howToEarnButton;
    public final TextView bonusView;
    public final TextView cashView;
    /**
     * Emptied and refilled by refreshItemList on every data change.
     */
    public final LinearLayout itemsContainer;
    public final TextView noteView;
    public final LinearLayout sellColumn;
    public final TextView selectedNameView;
    public final SeekBar quantitySeekBar;
    public final TextView quantityView;
    public final TextView stockView;
    public final TextView payoutView;
    public final TextView sellButton;
    public final TextView exitButton;
    public final Typeface boldFont;
    public final Typeface regularFont;
    /**
     * Latest server payload with "items", "cash" and "bonus"; replaced whole on each open and data
     * event.
     */
    public JSONObject data;
    /**
     * Pixels per one percent of the screen's short side; every scaled size and text size
     * multiplies by it, so it stays zero until applyLayout runs.
     */
    public float scale;
    /**
     * Gates data and note events and keeps show and hide from notifying the host twice in a row.
     */
    public boolean visible = false;
    /**
     * The "i" value of the item chosen for sale, or -1 when nothing is selected.
     */
    public int selectedIndex = -1;
    /**
     * Amount to sell: grams for index 0, pieces otherwise.
     */
    public int quantity = 0;
    /**
     * Lowest amount the slider can reach; seek bar progress is quantity minus this value, so
     * progress 0 means the minimum.
     */
    public int baseQuantity = 0;
    public int maxQuantity = 0;
    /**
     * True while code moves the seek bar, so the listener does not act on that change.
     */
    public boolean updatingSeekBar = false;

    /**
     * The view tree is built once in a fixed order: applyLayout later finds the header row as the
     * info column's first child and the fish icon, heading and subtitle as the sell column's first
     * three children, so inserting views ahead of them shifts those lookups. The root starts
     * hidden and is attached to the activity at the end.
     */
    public FishSellScreen(SAMP game) {
        host = game;
        boldFont = loadFont(AppResources.FontFamily.BOLD);
        regularFont = loadFont(AppResources.FontFamily.REGULAR);
        root = new FrameLayout(game);
        root.setVisibility(View.GONE);
        // A clickable root consumes touches on the backdrop so they do not reach the game views
        // underneath.
        root.setClickable(true);
        root.setBackgroundColor(0x66000000); // dim backdrop, game stays visible

        panel = new FrameLayout(game);
        panel.setClickable(true); // swallow touches - panel does not close on its own
        // Zero size until applyLayout sets it from the screen metrics.
        root.addView(panel, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));

        LinearLayout body = new LinearLayout(game);
        body.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(body, new FrameLayout.LayoutParams(-1, -1));

        //  LEFT SECTION: catalog of items
        infoColumn = new LinearLayout(game);
        infoColumn.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the catalog take all the width the fixed-width sell column leaves.
        body.addView(infoColumn, new LinearLayout.LayoutParams(0, -1, 1));

        LinearLayout head = row();
        titleView = text("Скупка морепродуктов", boldFont, COLOR_TEXT);
        howToEarnButton = text("Как заработать?", boldFont, 0xFFA8D5EA);
        bonusView = text("", regularFont, COLOR_MUTED);
        cashView = text("", regularFont, COLOR_MUTED);
        head.addView(titleView);
        head.addView(howToEarnButton);
        head.addView(bonusView);
        View headSpacer = new View(game);
        // Zero-width weighted spacer pushes the cash chip to the right end of the header row.
        head.addView(headSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        head.addView(cashView);
        infoColumn.addView(head);

        ScrollView scroll = new ScrollView(game);
        itemsContainer = new LinearLayout(game);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(itemsContainer);
        // Height 0 with weight 1 gives the scroll area whatever height the header and note leave,
        // keeping the note at the bottom.
        infoColumn.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        noteView = text("", regularFont, 0xFFFFB14D);
        // Hidden by alpha rather than visibility, so its space stays reserved and the grid does
        // not jump when a note appears.
        noteView.setAlpha(0);
        infoColumn.addView(noteView);

        //  RIGHT SECTION: sell panel
        sellColumn = new LinearLayout(game);
        sellColumn.setOrientation(LinearLayout.VERTICAL);
        sellColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        // Width 0 and no weight here; applyLayout gives the column its real width.
        body.addView(sellColumn, new LinearLayout.LayoutParams(0, -1));

        FishIconView fishIcon = new FishIconView(game);
        sellColumn.addView(fishIcon);

        TextView sellHeading = text("РЫБАЦКАЯ БУХТА", boldFont, COLOR_TEXT);
        sellColumn.addView(sellHeading);

        TextView sellSubtitle = text("свежий улов принимаем круглые сутки", regularFont, COLOR_LABEL);
        sellColumn.addView(sellSubtitle);

        sellColumn.addView(text("Выбрано:", regularFont, COLOR_LABEL));
        selectedNameView = text("—", boldFont, COLOR_TEXT);
        sellColumn.addView(selectedNameView);

        sellColumn.addView(text("Количество:", regularFont, COLOR_LABEL));
        LinearLayout slideRow = row();
        quantitySeekBar = new SeekBar(game);
        quantityView = text("0", boldFont, COLOR_TEXT);
        quantityView.setGravity(Gravity.CENTER);
        slideRow.addView(quantitySeekBar, new LinearLayout.LayoutParams(0, -2, 1));
        slideRow.addView(quantityView);
        sellColumn.addView(slideRow);

        stockView = text("", regularFont, COLOR_LABEL);
        sellColumn.addView(stockView);

        sellColumn.addView(text("Сумма выплаты:", regularFont, COLOR_LABEL));
        payoutView = text("$0", boldFont, 0xFFFFFFFF);
        sellColumn.addView(payoutView);

        sellButton = text("Продать", boldFont, 0xFF06202B);
        sellButton.setGravity(Gravity.CENTER);
        sellColumn.addView(sellButton);

        View pushBottom = new View(game);
        // Weighted spacer pushes the exit button to the bottom of the column.
        sellColumn.addView(pushBottom, new LinearLayout.LayoutParams(1, 0, 1));
        exitButton = text("Выход", boldFont, 0xFFFFFFFF);
        exitButton.setGravity(Gravity.CENTER);
        sellColumn.addView(exitButton);

        //  Full-screen guide panel over the whole window (hidden by default)
        guidePanel = new LinearLayout(game);
        guidePanel.setOrientation(LinearLayout.VERTICAL);
        guidePanel.setVisibility(View.GONE);
        guidePanel.setClickable(true);
        // Added after body, so it stacks over both columns when shown; clickable so taps do not
        // fall through to the cards beneath.
        panel.addView(guidePanel, new FrameLayout.LayoutParams(-1, -1));

        quantitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is an offset from baseQuantity: for fish with base 100, progress 537
                // asks setQuantity for 637 grams, which it snaps to 600.
                if (fromUser && !updatingSeekBar) {
                    setQuantity(baseQuantity + progress);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        sellButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { sendSale(); }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { closeScreen(true); }
        });
        howToEarnButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { showGuide(true); }
        });

        // Attached once; later shows and hides only toggle visibility.
        game.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Every size comes from the short screen side: scale = short / 100, so scaled(x) is x% of it.
     * On a 2400×1080 screen scale is 10.8, the panel asks for scaled(104)=1123 by scaled(62)=670,
     * and the 94% caps (2256 and 1015) do not bind. Runs on every open, creating fresh backgrounds
     * and rebuilding the guide.
     */
    public final void applyLayout() {
        DisplayMetrics metrics = host.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int panelWidth = Math.round(longSide * 0.94f);
        int panelHeight = Math.round(shortSide * 0.94f);
        scale = shortSide / 100f;

        FrameLayout.LayoutParams panelLp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        panelLp.width = Math.min(scaled(104), panelWidth);
        panelLp.height = Math.min(scaled(62), panelHeight);
        panel.setLayoutParams(panelLp);
        GradientDrawable panelBack = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF1E3243, 0xFF16242F, 0xFF121D26});
        panelBack.setCornerRadius(scaled(1.4f));
        panel.setBackground(panelBack);
        // Clips children to the rounded background outline so the sell column's fill does not show
        // past the corners.
        panel.setClipToOutline(true);

        infoColumn.setPadding(scaled(2.0f), scaled(2.0f), scaled(2.0f), scaled(1.2f));
        // Relies on the header row being the first child added in the constructor.
        LinearLayout head = (LinearLayout) infoColumn.getChildAt(0);
        head.setPadding(0, 0, 0, scaled(1.6f));
        scaleText(titleView, 1.9f);
        scaleText(howToEarnButton, 1.25f);
        howToEarnButton.setPadding(scaled(1.2f), scaled(0.55f), scaled(1.2f), scaled(0.55f));
        GradientDrawable sellerHintBack = new GradientDrawable();
        sellerHintBack.setColor(0x2958A6C9);
        sellerHintBack.setCornerRadius(scaled(2.0f));
        // At least one pixel, so the border stays visible where scaled(0.1) rounds to 0.
        sellerHintBack.setStroke(Math.max(1, scaled(0.1f)), 0x808CC8E6);
        howToEarnButton.setBackground(sellerHintBack);
        ((LinearLayout.LayoutParams) howToEarnButton.getLayoutParams()).leftMargin = scaled(1.2f);
        scaleText(bonusView, 1.25f);
        bonusView.setPadding(scaled(1.1f), scaled(0.5f), scaled(1.1f), scaled(0.5f));
        ((LinearLayout.LayoutParams) bonusView.getLayoutParams()).leftMargin = scaled(1.2f);
        scaleText(cashView, 1.35f);
        scaleText(noteView, 1.35f);
        noteView.setPadding(0, scaled(1.2f), 0, 0);

        // Scale and paint right sell panel
        LinearLayout.LayoutParams sellParams = (LinearLayout.LayoutParams) sellColumn.getLayoutParams();
        sellParams.width = scaled(30);
        sellColumn.setPadding(scaled(2.0f), scaled(2.4f), scaled(2.0f), scaled(2.4f));
        GradientDrawable sellBg = new GradientDrawable();
        sellBg.setColor(0x38000000);
        sellColumn.setBackground(sellBg);

        // Children 0 to 2 are the icon, heading and subtitle in constructor order.
        View fish = sellColumn.getChildAt(0);
        // 11 by 5 units roughly keeps the icon's 96:44 drawing ratio.
        LinearLayout.LayoutParams fishParams = new LinearLayout.LayoutParams(scaled(11), scaled(5));
        fishParams.bottomMargin = scaled(0.8f);
        fish.setLayoutParams(fishParams);

        TextView headerSecond = (TextView) sellColumn.getChildAt(1);
        TextView headerThird = (TextView) sellColumn.getChildAt(2);
        scaleText(headerSecond, 1.8f);
        headerSecond.setLetterSpacing(0.07f);
        scaleText(headerThird, 1.05f);
        ((LinearLayout.LayoutParams) headerThird.getLayoutParams()).topMargin = scaled(0.4f);
        ((LinearLayout.LayoutParams) headerThird.getLayoutParams()).bottomMargin = scaled(1.4f);

        // Starting after the subtitle, this reaches only the three plain labels; the named views
        // are sized separately below, and the slider row and the spacer are not TextViews.
        for (int i = 3; i < sellColumn.getChildCount(); i++) {
            View child = sellColumn.getChildAt(i);
            if (child instanceof TextView && child != selectedNameView && child != payoutView && child != sellButton
                && child != exitButton && child != stockView) {
                scaleText((TextView) child, 1.2f);
                ((LinearLayout.LayoutParams) child.getLayoutParams()).topMargin = scaled(1.4f);
            }
        }
        scaleText(selectedNameView, 2.1f);
        selectedNameView.setSingleLine(true);
        selectedNameView.setEllipsize(TextUtils.TruncateAt.END);
        ((LinearLayout.LayoutParams) selectedNameView.getLayoutParams()).topMargin = scaled(0.4f);

        LinearLayout slideParent = (LinearLayout) quantitySeekBar.getParent();
        LinearLayout.LayoutParams slideParentParams = (LinearLayout.LayoutParams) slideParent.getLayoutParams();
        // -1 is MATCH_PARENT, so the slider row spans the column and the weighted seek bar takes
        // what the quantity box leaves.
        slideParentParams.width = -1;
        slideParentParams.topMargin = scaled(0.6f);
        scaleText(quantityView, 1.35f);
        quantityView.setMinWidth(scaled(8));
        quantityView.setPadding(scaled(0.8f), scaled(0.5f), scaled(0.8f), scaled(0.5f));
        GradientDrawable quantityBg = new GradientDrawable();
        quantityBg.setColor(0x0FFFFFFF);
        quantityBg.setCornerRadius(scaled(0.6f));
        quantityBg.setStroke(Math.max(1, scaled(0.1f)), 0x24FFFFFF);
        quantityView.setBackground(quantityBg);
        ((LinearLayout.LayoutParams) quantityView.getLayoutParams()).leftMargin = scaled(1.0f);
        scaleText(stockView, 1.15f);
        ((LinearLayout.LayoutParams) stockView.getLayoutParams()).topMargin = scaled(0.6f);
        scaleText(payoutView, 2.6f);
        ((LinearLayout.LayoutParams) payoutView.getLayoutParams()).topMargin = scaled(0.4f);

        TextView[] buttons = {sellButton, exitButton};
        for (TextView btn : buttons) {
            scaleText(btn, 1.45f);
            btn.setPadding(0, scaled(1.1f), 0, scaled(1.1f));
            LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
            // Both buttons fill the column width; only the sell button gets a top gap, since the
            // exit button already sits under the weighted spacer.
            btnParams.width = -1;
            if (btn == sellButton) {
                btnParams.topMargin = scaled(1.6f);
            }
        }
        GradientDrawable sellBack = new GradientDrawable();
        sellBack.setColor(0xFF4A9EC4);
        sellBack.setCornerRadius(scaled(0.8f));
        sellButton.setBackground(sellBack);
        GradientDrawable exitBack = new GradientDrawable();
        exitBack.setColor(0xFFC0392B);
        exitBack.setCornerRadius(scaled(0.8f));
        exitButton.setBackground(exitBack);

        // Rebuilt here so the guide's sizes follow the current scale.
        buildGuide();
    }

    /**
     * Rounds to whole pixels: 1.4 at scale 10.8 is 15.12, giving 15.
     */
    public final int scaled(float value) { return Math.round(value * scale); }

    // ----- Server -> client events -----

    public void onUiEvent(String eventName, String argsJson) {
        // Parse errors and other exceptions are logged with the event name and are not rethrown.
        try {
            // Open is handled even while visible; it reloads the data and resets the selection.
            if (eventName.equals("fishsell:open")) {
                openScreen(new JSONObject(argsJson));
            } else if (eventName.equals("fishsell:data")) {
                // Data and note events that arrive while hidden are dropped; an open carries its
                // own payload.
                if (visible) {
                    updateData(new JSONObject(argsJson));
                }
            } else if (eventName.equals("fishsell:note")) {
                if (visible) {
                    // A missing "c" gives code 0, which showNote ignores.
                    showNote(new JSONObject(argsJson).optInt("c", 0));
                }
            } else if (eventName.equals("fishsell:close")) {
                hide();
            }
        } catch (Exception ex) {
            Log.e(TAG, eventName + ": " + ex.getMessage());
        }
    }

    /** Shows the window with the given data and selects the first sellable item. */
    public final void openScreen(JSONObject payload) {
        // Layout comes first because scale is set there, and the cards built by refreshItemList
        // read it.
        applyLayout();
        data = payload;
        // Cleared before the grid is built so no card from an earlier session shows as picked.
        selectedIndex = -1;
        quantity = 0;
        // hide cancels the fade callback, so a note shown just before a close could still be at
        // full alpha.
        noteView.setAlpha(0);
        showGuide(false);
        refreshItemList();
        refreshHeader();
        refreshSellPanel();
        if (!visible) {
            visible = true;
            root.setVisibility(View.VISIBLE);
            root.bringToFront();
            // The host is told only on the hidden-to-visible transition, matching the single
            // notify in hide.
            host.setUiScreenVisibleSafe(SCREEN_ID, true);
        }
        JSONArray list = payload.optJSONArray("items");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Needs a positive "m" and "b" other than 1, the same test selectItem applies; if
                // no item passes, the panel stays at "—".
                if (item != null && item.optInt("m") > 0 && item.optInt("b") != 1) {
                    selectItem(item.optInt("i"));
                    return;
                }
            }
        }
    }

    /**
     * Keeps the current selection when the new data still offers it and clears it otherwise.
     * Example: fish selected at 800 g, new "m" 500: the slider becomes 100..500 and quantity is
     * clamped to 500.
     */
    public final void updateData(JSONObject payload) {
        data = payload;
        refreshItemList();
        refreshHeader();
        // An item that vanished from the new list is handled like one with nothing left to sell.
        JSONObject picked = selectedIndex >= 0 ? findItem(selectedIndex) : null;
        if (picked == null || picked.optInt("m") <= 0) {
            selectedIndex = -1;
            quantity = 0;
            // Second rebuild: the first ran while selectedIndex still pointed at the old item, so
            // its card would still look picked.
            refreshItemList();
            refreshSellPanel();
        } else {
            configureQuantity(picked);
            // Keeps the amount the user chose when it still fits, otherwise drops to the new
            // maximum.
            setQuantity(Math.min(quantity, picked.optInt("m")));
        }
    }

    /**
     * Only codes 1 through MESSAGES.length-1 are shown; 0, negatives and larger codes are ignored.
     */
    public final void showNote(int code) {
        if (code > 0 && code < MESSAGES.length) {
            noteView.setText(MESSAGES[code]);
            // Code 6 gets its own colour; every other code shares one.
            noteView.setTextColor(code == 6 ? 0xFF7FD7A5 : 0xFFFFB14D);
            noteView.setAlpha(1);
            // Clearing pending callbacks restarts the three-second timer, so an earlier note's
            // fade cannot hide this one early.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override public void run() { noteView.setAlpha(0); }
            }, 3000);
        }
    }

    /** Back handling: closes the guide if open, otherwise closes the window and notifies the server. */
    public boolean handleBack() {
        // Returns false while hidden so the caller handles back itself; true means the press was
        // consumed.
        if (!visible) {
            return false;
        }
        if (guidePanel.getVisibility() == View.VISIBLE) {
            showGuide(false);
        } else {
            closeScreen(true);
        }
        return true;
    }

    // ----- Catalog of items -----

    public final void refreshHeader() {
        // Nothing to show without a payload; a missing "cash" shows $0 and a missing or
        // non-positive "bonus" shows the standard rate.
        if (data == null) return;
        cashView.setText(Html.fromHtml("Наличные <b><font color='#E4EDF4'>" + formatMoney(data.optLong("cash")) + "</font></b>"));
        int bonus = data.optInt("bonus");
        // The bonus chip's text, colour and background all switch on the same bonus > 0 test.
        bonusView.setText(bonus > 0 ? "Повышенная оплата +" + bonus + "%" : "Стандартная оплата");
        bonusView.setTextColor(bonus > 0 ? 0xFF7FD7A5 : COLOR_MUTED);
        bonusView.setBackground(roundedBackground(bonus > 0 ? 0x2958C88C : 0x12FFFFFF, scaled(2.0f), 0, 0));
    }

    public final void refreshItemList() {
        // Rebuilt from scratch each call, so the picked highlight and stock state come only from
        // the current data and selectedIndex.
        itemsContainer.removeAllViews();
        JSONArray list = data != null ? data.optJSONArray("items") : null;
        if (list == null) return;
        LinearLayout gridRow = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            // Even positions start a new row and odd positions join it with a left gap; rows after
            // the first get a top gap.
            if (i % 2 == 0) {
                gridRow = row();
                gridRow.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                if (i > 0) {
                    rowParams.topMargin = scaled(1.4f);
                }
                itemsContainer.addView(gridRow, rowParams);
            }
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
            if (i % 2 == 1) {
                cardParams.leftMargin = scaled(1.4f);
            }
            gridRow.addView(createItemCard(item), cardParams);
        }
        // A lone last card gets an empty weighted partner so it keeps half width: with 3 items,
        // row 1 holds two cards and row 2 one card plus the spacer.
        if (gridRow != null && list.length() % 2 == 1) {
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
            spacerParams.leftMargin = scaled(1.4f);
            gridRow.addView(new View(host), spacerParams);
        }
    }

    /**
     * Builds one card from the item's "i", "q", "p" and "b" fields; zero-stock or spoiled cards
     * are dimmed, and that dim look wins over the picked colours.
     */
    public final View createItemCard(final JSONObject item) {
        int index = item.optInt("i");
        String[] meta = (index >= 0 && index < ITEMS.length) ? ITEMS[index] : new String[]{"Товар " + index, ""};
        long available = item.optLong("q");
        boolean broken = item.optInt("b") == 1;
        // Card state uses "q" while selection checks "m", so the two can disagree.
        boolean empty = available <= 0;
        boolean picked = selectedIndex == index;

        FrameLayout card = new FrameLayout(host);
        card.setBackground(roundedBackground(
            empty || broken ? 0x38000000 : picked ? 0x3858A6C9 : 0x13FFFFFF,
            scaled(1.0f), Math.max(1, scaled(0.1f)),
            empty || broken ? 0x0FFFFFFF : picked ? COLOR_ACCENT : 0x1AFFFFFF));

        LinearLayout cardContent = new LinearLayout(host);
        cardContent.setOrientation(LinearLayout.VERTICAL);
        cardContent.setPadding(scaled(1.3f), scaled(1.2f), scaled(1.3f), scaled(1.3f));
        card.addView(cardContent);

        FrameLayout imageFrame = new FrameLayout(host);
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bitmap = loadItemBitmap(index);
        if (bitmap != null) image.setImageBitmap(bitmap);
        if (empty || broken) image.setAlpha(0.5f);
        imageFrame.addView(image, new FrameLayout.LayoutParams(scaled(8), scaled(8), Gravity.CENTER));
        cardContent.addView(imageFrame, new LinearLayout.LayoutParams(-1, scaled(9)));

        TextView nameView = text(meta[0], boldFont, COLOR_TEXT);
        scaleText(nameView, 1.5f);
        if (empty || broken) nameView.setAlpha(0.5f);
        cardContent.addView(nameView);

        TextView subView = text(meta[1], regularFont, 0xFF8BA0B1);
        scaleText(subView, 1.15f);
        subView.setMaxLines(2);
        // Fixed height for the two-line description keeps cards in one row aligned whatever the
        // text length.
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, scaled(3.2f));
        subParams.topMargin = scaled(0.3f);
        cardContent.addView(subView, subParams);

        String[][] rows = {
            {"Цена за 1 " + (index == 0 ? "кг" : "шт") + ":", formatMoney(item.optLong("p"))},
            {"В инвентаре:", formatQuantity(index, available)}
        };
        for (int r = 0; r < rows.length; r++) {
            LinearLayout line = row();
            TextView key = text(rows[r][0], regularFont, COLOR_LABEL);
            scaleText(key, 1.2f);
            TextView value = text(rows[r][1], boldFont, COLOR_TEXT);
            scaleText(value, 1.2f);
            line.addView(key, new LinearLayout.LayoutParams(0, -2, 1));
            line.addView(value);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, -2);
            lineParams.topMargin = scaled(r == 0 ? 0.8f : 0.35f);
            cardContent.addView(line, lineParams);
        }

        // Status badge (top-right)
        TextView badge = text(broken ? "Испорчена" : empty ? "Пусто" : "Есть с собой",
            picked ? boldFont : regularFont,
            broken ? 0xFFE58B80 : picked ? 0xFF08202B : COLOR_MUTED);
        // Text checks spoiled, then empty; colours check spoiled, then picked, so an empty but
        // picked card shows "Пусто" in the picked colours.
        scaleText(badge, 1.1f);
        badge.setPadding(scaled(0.8f), scaled(0.3f), scaled(0.8f), scaled(0.3f));
        badge.setBackground(roundedBackground(
            broken ? 0x40C85046 : picked ? COLOR_ACCENT : 0x66000000,
            scaled(0.5f), 0, 0));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        badgeParams.topMargin = scaled(1.0f);
        badgeParams.rightMargin = scaled(1.0f);
        card.addView(badge, badgeParams);

        card.setOnClickListener(new View.OnClickListener() {
            // selectItem looks the index up again in the current data, so a card left over from
            // older data cannot select an item that is gone.
            @Override public void onClick(View view) { selectItem(item.optInt("i")); }
        });
        return card;
    }

    /**
     * Refuses items with nothing sellable ("m" ≤ 0) or spoiled ("b" == 1), showing note 2 for
     * spoiled and 1 otherwise, and leaves the previous selection untouched.
     */
    public final void selectItem(int index) {
        JSONObject item = findItem(index);
        if (item == null) return;
        if (item.optInt("m") <= 0 || item.optInt("b") == 1) {
            showNote(item.optInt("b") == 1 ? 2 : 1);
            return;
        }
        // Must be set before configureQuantity, which reads it to choose the gram minimum.
        selectedIndex = index;
        configureQuantity(item);
        // A new selection starts at the full sellable amount.
        setQuantity(item.optInt("m"));
        // Rebuilt so the new card shows as picked and the old one does not.
        refreshItemList();
    }

    // ----- Right sell panel -----

    public final void configureQuantity(JSONObject item) {
        // The slider range is max − min: fish with "m" 1230 gives base 100 and seek bar max 1130,
        // and pieces with "m" 5 give base 1 and max 4. When max is below the minimum, min drops to
        // max and the range becomes 0.
        int max = item.optInt("m");
        int min = selectedIndex == 0 ? FISH_MIN_AMOUNT : 1; // fish is counted in grams, at least 100
        if (min > max) min = max;
        baseQuantity = min;
        maxQuantity = max;
        // setMax can move the current progress, so the flag keeps that change away from the
        // listener.
        updatingSeekBar = true;
        quantitySeekBar.setMax(Math.max(0, max - min));
        updatingSeekBar = false;
    }

    /**
     * Clamps and snaps any requested amount, then pushes it to the slider, the number box and the
     * panel. Fish with "m" 1230: 637 becomes 600; 1185 lies within 50 g of the maximum and becomes
     * 1230; 30 rounds to 0 and is raised to the 100 minimum.
     */
    public final void setQuantity(int value) {
        // Without a selection there is nothing to set.
        if (selectedIndex < 0) return;
        JSONObject item = findItem(selectedIndex);
        int max = item != null ? item.optInt("m") : 0;
        int min = selectedIndex == 0 ? FISH_MIN_AMOUNT : 1; // fish is counted in grams, at least 100
        if (selectedIndex == 0) {
            // The top 50 g jump to the full amount, so a maximum that is not a multiple of 100
            // stays reachable.
            if (value >= max - 50) value = max;
            else value = Math.round(value / 100f) * 100; // snap to 100 g steps
        }
        if (min > max) min = max;
        if (value < min) value = min;
        if (value > max) value = max;
        quantity = value;
        updatingSeekBar = true;
        // Progress is the offset from baseQuantity, so configureQuantity must already have run for
        // this item.
        quantitySeekBar.setProgress(Math.max(0, value - baseQuantity));
        updatingSeekBar = false;
        // Fish shows kilograms (600 becomes "0.60 кг"); pieces show the bare number.
        quantityView.setText(selectedIndex == 0 ? formatQuantity(selectedIndex, value) : String.valueOf(value));
        refreshSellPanel();
    }

    /**
     * Redraws the right column from selectedIndex and quantity; with no selection it shows "—", no
     * stock line, $0, and a disabled, faded slider and sell button.
     */
    public final void refreshSellPanel() {
        boolean picked = selectedIndex >= 0;
        JSONObject item = picked ? findItem(selectedIndex) : null;
        selectedNameView.setText(picked && selectedIndex < ITEMS.length ? ITEMS[selectedIndex][0] : "—");
        stockView.setText(picked && item != null
            ? "Всего у вас " + formatQuantity(selectedIndex, item.optLong("q")) : "");
        payoutView.setText(formatMoney(picked ? computePayout(selectedIndex, quantity) : 0));
        quantitySeekBar.setEnabled(picked);
        quantitySeekBar.setAlpha(picked ? 1.0f : 0.4f);
        if (!picked) quantityView.setText("0");
        // A quantity of 0 disables selling even with an item picked.
        boolean sellable = picked && quantity >= 1;
        sellButton.setEnabled(sellable);
        sellButton.setAlpha(sellable ? 1.0f : 0.4f);
        sellButton.setText(selectedIndex == 0 ? "Продать рыбу" : "Продать");
    }

    /**
     * Multiplies count by the price "p"; for fish, 1230 g at p 50 gives 61500 / 1000 = 61 before
     * any bonus. Returns 0 when the item is not in the data.
     */
    public final long computePayout(int index, long count) {
        JSONObject item = findItem(index);
        if (item == null) return 0;
        long base = count * item.optLong("p");
        if (index == 0) base /= 1000; // count is in grams, price is per kg
        if (data != null && data.optInt("bonus") > 0) {
            // Adds the bonus percentage shown in the header. It also truncates: $26 at +25 %
            // becomes 26 + 6 = $32. Because the bonus comes after
            // the per-kilogram division, the two truncations are applied in that order.
            base += base * data.optInt("bonus") / 100;
        }
        return base;
    }

    // ----- Guide "Как заработать" -----

    public final void buildGuide() {
        // Cleared first because applyLayout calls this on every open.
        guidePanel.removeAllViews();
        GradientDrawable guideBack = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF1E3243, 0xFF16242F, 0xFF121D26});
        guidePanel.setBackground(guideBack);
        guidePanel.setPadding(scaled(2.4f), scaled(2.0f), scaled(2.4f), scaled(2.0f));

        LinearLayout header = row();
        TextView guideTitle = text("Как заработать в Рыбацкой Бухте", boldFont, COLOR_TEXT);
        scaleText(guideTitle, 1.9f);
        header.addView(guideTitle, new LinearLayout.LayoutParams(0, -2, 1));
        TextView back = text("Назад", regularFont, 0xFFCFDDE7);
        scaleText(back, 1.3f);
        back.setPadding(scaled(1.4f), scaled(0.7f), scaled(1.4f), scaled(0.7f));
        back.setBackground(roundedBackground(0, scaled(0.7f), Math.max(1, scaled(0.1f)), 0x29FFFFFF));
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { showGuide(false); }
        });
        header.addView(back);
        header.setPadding(0, 0, 0, scaled(1.4f));
        guidePanel.addView(header);

        ScrollView scroll = new ScrollView(host);
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = scaled(1.6f);
        guidePanel.addView(scroll, scrollParams);

        LinearLayout gridRow = null;
        // Same two-per-row scheme as the item grid; with four cards there are two full rows, so no
        // spacer is added.
        for (int c = 0; c < GUIDE_CARDS.length; c++) {
            if (c % 2 == 0) {
                gridRow = row();
                gridRow.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                if (c > 0) {
                    rowParams.topMargin = scaled(1.4f);
                }
                body.addView(gridRow, rowParams);
            }
            LinearLayout card = new LinearLayout(host);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(scaled(1.5f), scaled(1.3f), scaled(1.5f), scaled(1.5f));
            card.setBackground(roundedBackground(0x0DFFFFFF, scaled(1.0f), Math.max(1, scaled(0.1f)), 0x1AFFFFFF));

            LinearLayout cardHead = row();
            TextView number = text(GUIDE_CARDS[c][0][0], boldFont, 0xFF06202B);
            number.setGravity(Gravity.CENTER);
            scaleText(number, 1.4f);
            number.setBackground(roundedBackground(COLOR_ACCENT, scaled(1.3f), 0, 0));
            // 2.6 by 2.6 units with corner radius 1.3, half the side, turns the number background
            // into a circle.
            cardHead.addView(number, new LinearLayout.LayoutParams(scaled(2.6f), scaled(2.6f)));
            TextView cardTitle = text(GUIDE_CARDS[c][0][1], boldFont, COLOR_TEXT);
            scaleText(cardTitle, 1.6f);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
            titleParams.leftMargin = scaled(0.9f);
            cardHead.addView(cardTitle, titleParams);
            card.addView(cardHead);

            for (int s = 0; s < GUIDE_CARDS[c][1].length; s++) {
                TextView step = text("•  " + GUIDE_CARDS[c][1][s], regularFont, 0xFFB3C6D4);
                scaleText(step, 1.25f);
                step.setLineSpacing(0, 1.3f);
                LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(-1, -2);
                // The first step gets a larger gap to separate it from the card head.
                stepParams.topMargin = scaled(s == 0 ? 1.0f : 0.55f);
                card.addView(step, stepParams);
            }

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
            if (c % 2 == 1) {
                cardParams.leftMargin = scaled(1.4f);
            }
            gridRow.addView(card, cardParams);
        }
    }

    public final void showGuide(boolean show) {
        // Raised on show so it stays above both columns inside the panel.
        guidePanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            guidePanel.bringToFront();
        }
    }

    // ----- Actions -----

    public final void sendSale() {
        // Sends "<index> <amount>" separated by a space, the amount in grams for fish; nothing
        // local changes here, so any update to the window comes from later events.
        if (selectedIndex >= 0 && quantity >= 1) {
            host.sendUiEventSafe("fsellSell", selectedIndex + " " + quantity);
        }
    }

    /**
     * Does nothing when already hidden, so repeated exit taps or back presses send only one close.
     */
    public final void closeScreen(boolean notifyServer) {
        if (!visible) return;
        hide();
        if (notifyServer) {
            host.sendUiEventSafe("fsellClose", "ok");
        }
    }

    /**
     * Returns early if already hidden; otherwise it also cancels the pending note fade.
     * Server-driven closes call this directly, so no close event is sent back.
     */
    public final void hide() {
        if (!visible) return;
        visible = false;
        root.setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        host.setUiScreenVisibleSafe(SCREEN_ID, false);
    }

    /**
     * Opens "fishsell/<index>.png"; on failure it logs and caches null, and the card is then built
     * without an image.
     */
    public final Bitmap loadItemBitmap(int index) {
        if (bitmapCache.containsKey(index)) {
            return bitmapCache.get(index);
        }
        Bitmap bitmap = null;
        try (InputStream stream = UiAssets.openStream(host, "fishsell/" + index + ".png")) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception ex) {
            Log.e(TAG, "no pic " + index + ": " + ex.getMessage());
        }
        bitmapCache.put(index, bitmap);
        return bitmap;
    }

    /**
     * Matches on the "i" field, not the array position, and returns the first match; null when
     * there is no payload, no "items" array or no match.
     */
    public final JSONObject findItem(int index) {
        JSONArray list = data != null ? data.optJSONArray("items") : null;
        if (list == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.optInt("i") == index) {
                return item;
            }
        }
        return null;
    }

    /**
     * Horizontal row with vertically centered children, used for headers, grid rows and key/value
     * lines.
     */
    public final LinearLayout row() {
        LinearLayout line = new LinearLayout(host);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        return line;
    }

    /**
     * Font padding is off so text height follows the size set by scaleText without extra top and
     * bottom space.
     */
    public final TextView text(String value, Typeface font, int color) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTypeface(font);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * A stroke width of 0 or less means no border.
     */
    public final GradientDrawable roundedBackground(int fill, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(radius);
        if (strokeWidth > 0) shape.setStroke(strokeWidth, strokeColor);
        return shape;
    }

    /**
     * sizePx is in scale units, not pixels: 1.9 at scale 10.8 gives 20.52 px.
     */
    public final void scaleText(TextView view, float sizePx) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * scale);
    }

    /**
     * Falls back to the default bold typeface when the resource is missing or fails to load, for
     * the regular font as well.
     */
    public final Typeface loadFont(int id) {
        try {
            Typeface tf = ResourcesCompat.getFont(host, id);
            if (tf != null) return tf;
        } catch (Exception ex) {
            Log.e(TAG, "font: " + ex.getMessage());
        }
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * Groups digits in threes from the right with spaces: 1234567 becomes "$1 234 567", 999 stays
     * "$999".
     */
    public static String formatMoney(long value) {
        String raw = String.valueOf(value);
        StringBuilder out = new StringBuilder("$");
        for (int i = 0; i < raw.length(); i++) {
            if (i > 0 && (raw.length() - i) % 3 == 0) {
                out.append(' ');
            }
            out.append(raw.charAt(i));
        }
        return out.toString();
    }

    /**
     * Index 0 values are grams shown as kilograms with two truncated decimals: 1234 gives "1.23
     * кг", 1005 gives "1.00 кг", 50 gives "0.05 кг"; other indices give "N шт.".
     */
    public static String formatQuantity(int index, long value) {
        if (index != 0) {
            return value + " шт.";
        }
        long kg = value / 1000;
        long hundredths = (value % 1000) / 10;
        return kg + "." + (hundredths < 10 ? "0" + hundredths : hundredths) + " кг";
    }

    /** Fish silhouette drawn with paths, scaled to fit the view. */
    public final class FishIconView extends View {
        /**
         * One paint is reused for each draw, switching colour between body and eye.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public FishIconView(Context context) { super(context); }

        /**
         * Draws in a 96×44 design box scaled uniformly and centered: a 110×50 view gives ratio
         * min(1.146, 1.136) = 1.136, an x offset of about 0.45 and a y offset of 0.
         */
        @Override public void onDraw(Canvas canvas) {
            float ratio = Math.min(getWidth() / 96f, getHeight() / 44f);
            float cx = (getWidth() - 96f * ratio) / 2f;
            float cy = (getHeight() - 44f * ratio) / 2f;

            // Body and tail are two closed subpaths of one path, filled together; they meet at
            // design point (78, 26).
            Path body = new Path();
            body.moveTo(cx + 4 * ratio, cy + 22 * ratio);
            body.cubicTo(cx + 16 * ratio, cy + 6 * ratio, cx + 36 * ratio, cy + 2 * ratio, cx + 52 * ratio, cy + 8 * ratio);
            body.cubicTo(cx + 66 * ratio, cy + 13 * ratio, cx + 74 * ratio, cy + 20 * ratio, cx + 78 * ratio, cy + 26 * ratio);
            body.cubicTo(cx + 74 * ratio, cy + 32 * ratio, cx + 66 * ratio, cy + 37 * ratio, cx + 52 * ratio, cy + 40 * ratio);
            body.cubicTo(cx + 36 * ratio, cy + 45 * ratio, cx + 16 * ratio, cy + 38 * ratio, cx + 4 * ratio, cy + 22 * ratio);
            body.close();
            body.moveTo(cx + 78 * ratio, cy + 26 * ratio);
            body.cubicTo(cx + 82 * ratio, cy + 20 * ratio, cx + 88 * ratio, cy + 12 * ratio, cx + 93 * ratio, cy + 8 * ratio);
            body.cubicTo(cx + 90 * ratio, cy + 18 * ratio, cx + 90 * ratio, cy + 30 * ratio, cx + 93 * ratio, cy + 40 * ratio);
            body.cubicTo(cx + 88 * ratio, cy + 36 * ratio, cx + 82 * ratio, cy + 31 * ratio, cx + 78 * ratio, cy + 26 * ratio);
            body.close();

            paint.setColor(0xFFCFE3EE);
            canvas.drawPath(body, paint);
            paint.setColor(0xFF16242F);
            // The eye is drawn after the body, so it appears on top of the filled shape.
            canvas.drawCircle(cx + 18 * ratio, cy + 19 * ratio, 3.2f * ratio, paint);
        }
    }
}
