/*
 * Runs a full-screen inventory overlay inside the host activity. JSON messages arrive through
 * onUiEvent and are stored in public fields; refresh then rebuilds the whole view tree from those
 * fields. Most taps do not change state here: they become short text commands that sendEvent
 * passes to the host on the "inv" channel, and the host replies with new state messages. A few
 * things are handled locally before the refresh: personal bag paging, the bag/backpack mode, the
 * dialog row choice and closing the info overlay. openScreen and onLayoutReady create the scale
 * helper, fonts, bitmap cache and a single image thread, and hide releases them, so every builder
 * must run only while the screen is visible.
 */
package app.phone;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.build.AppResources;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ui.UiAssets;

/**
 * State lives in public mutable fields that the builders read during each refresh. A change to a
 * field only shows on screen after refresh runs again.
 */
public class InventoryScreen {
    public static final String TAG = "InventoryScreen";
    
    /**
     * Passed to host.setUiScreenVisibleSafe with true in openScreen and false in hide, so the host
     * knows when this screen covers the game view.
     */
    public static final int UI_ID = 32;
    
    /**
     * How long a note from showMessage stays visible. Each new message cancels the pending
     * hideMessageTask and starts this delay again.
     */
    public static final long MESSAGE_MS = 3800L;
    
    /**
     * Cells per page of the personal bag grid; with five columns that is three rows. For a
     * capacity of 40, buildBagPanel computes (40 + 14) / 15 = 3 pages, and the last page has 10
     * real cells followed by 5 locked ones.
     */
    public static final int PAGE_SIZE = 15;
    /**
     * Size values in these constants go through layoutHelper, which is built with the
     * screen-derived scale from initResources, so they are relative units rather than raw pixels.
     */
    public static final float GRID_CELL_DP = 6.3f;
    public static final float GAP_DP = 0.5f;
    public static final float PAD_DP = 2.2f;
    public static final float INSET_DP = 2.2f;
    public static final float TITLE_DP = 26f;
    public static final float PANEL_WIDTH_DP = 53.9f;
    public static final float SIDE_WIDTH_DP = 33.5f;
    /**
     * ARGB colours shared by all builders; COLOR_HIGHLIGHT marks selections, active tabs, low
     * meters and primary buttons.
     */
    public static final int COLOR_TEXT_LIGHT = 0xFFDEDEDE;
    public static final int COLOR_TEXT_GRAY = 0xFF85888C;
    public static final int COLOR_TEXT_DARK = 0xFF5D5F63;
    public static final int COLOR_TEXT_MUTED = 0xFFABADB0;
    public static final int COLOR_DISABLED = 0xFF3F4145;
    public static final int COLOR_HIGHLIGHT = 0xFFFF9000;
    public static final int COLOR_LIGHT_GREEN = 0xFF99FF66;
    public static final int COLOR_WARN = 0xFFFFCC66;
    public static final int COLOR_RED = 0xFFFF6347;
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    /**
     * Indexed by element 0 of an item array and clamped into range, so an out-of-range category
     * such as 9 still shows the last label.
     */
    public static final String[] ITEM_CATEGORY_NAMES = {
        "Предмет", "Оружие", "Аксессуар", "Одежда", "Мебель", "Транспорт", "Питомец"
    };
    /**
     * Indexed by element 3 of an item array. Entry 0 is empty because 0 means "not a container".
     * buildItemPanel uses a fixed fallback label for any value past the end.
     */
    public static final String[] CONTAINER_NAMES = {
        "", "Подарок", "Ящик", "Мешок", "Запечатанный ящик"
    };
    /**
     * One label per hand slot, 0 to 5, matching the 2x3 weapon grid; makeSlotCell shows it when
     * that slot holds nothing.
     */
    public static final String[] WEAPON_NAMES = {
        "Ближний бой", "Пистолет-пулемёт", "Пистолет", "Дробовик", "Автомат", "Винтовка"
    };
    /**
     * Parallel to ITEM_CATEGORY_NAMES. makeIcon turns each key into a drawable named "inv_ic_"
     * plus the key when an item has no listed image.
     */
    public static final String[] ITEM_ICON_KEYS = {
        "item", "gun", "acc", "shirt", "sofa", "car", "paw"
    };
    /**
     * Parallel to CONTAINER_NAMES; bindItemIcon uses "case" for container types past the end of
     * this array.
     */
    public static final String[] CONTAINER_ICON_KEYS = {
        "", "gift", "box", "sack", "lock"
    };
    /**
     * Side-panel "t" values that switch the detail panel to the crafting view. setSelected keeps
     * the craft state only while the selected side has one of these types.
     */
    public static final Set<Integer> CRAFT_TYPES = new HashSet<>();
    static {
        int[] craftIds = {10, 11, 12, 13, 17};
        for (int id : craftIds) CRAFT_TYPES.add(id);
    }
    /**
     * Side types whose list entries carry a per-slot number; buildDetailPanel passes these numbers
     * to makeCell, which shows them as a "$" badge.
     */
    public static final Set<Integer> STACKABLE_TYPES = new HashSet<>();
    static {
        STACKABLE_TYPES.add(1);
        STACKABLE_TYPES.add(6);
    }
    /**
     * Crafting instructions keyed by craft type, written with <b> tags that highlightHtml
     * recolours. A type with no entry gets an empty hint in buildCraftPanel.
     */
    public static final Map<Integer, String> CRAFT_HINTS = new HashMap<>();
    static {
        CRAFT_HINTS.put(10, "Выберите <b>рем. комплект</b> в инвентаре и нажмите <b>«Начать ремонт»</b>. Жмите кнопку, когда полоса на <b>зелёной</b> зоне");
        CRAFT_HINTS.put(11, "Нажмите на круг и выберите, что создать. Положите детали в ячейки: одинаковые - <b>в одну ячейку</b> (до 10 шт.)");
        CRAFT_HINTS.put(12, "Нажмите на круг и выберите блюдо. Положите ингредиенты в ячейки: одинаковые - <b>в одну ячейку</b> (до 10 шт.)");
        CRAFT_HINTS.put(13, "Нажмите на круг и выберите, что создать. Положите вещества в ячейки: одинаковые - <b>в одну ячейку</b> (до 10 шт.)");
        CRAFT_HINTS.put(17, "Нажмите на круг и выберите, что сшить. Положите материалы в ячейки: одинаковые - <b>в одну ячейку</b> (до 10 шт.)");
    }
    // --- состояние ---
    public final SAMP host;
    /**
     * Created once in the constructor and kept for the life of this object. While the screen is
     * built, child 0 is the dim backdrop and child 1 is the wrapper that updateKeyboardOffset
     * moves up.
     */
    public final FrameLayout root;
    /**
     * Main-looper handler used both for the message timeout and for posting decoded bitmaps back
     * from the image thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single fixed instance, so removeCallbacks in showMessage and hide can cancel the exact
     * hide that was queued earlier.
     */
    public final Runnable hideMessageTask = this::hideMessage;
    /**
     * Gates every event except open, close and "on", and every builder; hide and openScreen are
     * the only places that set it.
     */
    public boolean visible = false;
    public FrameLayout panel;
    public TextView messageView;
    public View progressView;
    /**
     * Ticks once per frame while a craft run is active. stopProgress clears it before each rebuild
     * so an animator never outlives its bar.
     */
    public ValueAnimator progressAnimator;
    /**
     * Either "own" or "frisk"; applyState maps any other incoming value to "own". Frisk mode hides
     * the detail panel, the action buttons and the clothing controls.
     */
    public String viewerMode = "own";
    public String targetName = "";
    public int skin = 0;
    public int adminFlag = 0;
    /**
     * Default slot count; applyState and openScreen fall back to 40 when the host sends none or a
     * non-positive value.
     */
    public int bagCapacity = 40;
    public int petCapacity = 0;
    /**
     * Page of the personal bag grid. It may exceed the real page count after capacity shrinks,
     * because buildBagPanel clamps it only when drawing.
     */
    public int page = 0;
    /**
     * Maps slot index to item array. As the builders read it, an item holds category at 0,
     * quantity at 2, container type at 3, image token at 4 and display name at 5.
     */
    public Map<Integer, JSONArray> bagItems = new HashMap<>();
    /**
     * Null means the player has no backpack. Tab "p", the backpack mode button and backpack cell
     * updates are then all ignored.
     */
    public Map<Integer, JSONArray> petItems = null;
    /**
     * Indexed by worn slot 0 to 4. updateCell writes 0 into emptied slots so optJSONArray returns
     * null and the cell shows its placeholder.
     */
    public JSONArray equippedItems = new JSONArray();
    /**
     * Indexed by hand slot 0 to 5. Entries here use a different layout from bag items: weapon id
     * at 0, ammo at 1, name at 2.
     */
    public JSONArray handItems = new JSONArray();
    public String tab = "b";
    /**
     * Elements 0 to 2 feed the three meters, and a non-zero element 3 switches the first meter's
     * label.
     */
    public JSONArray needs = new JSONArray();
    /**
     * Taken from element 0 of the "t" array; non-zero adds the trade button and the goods tab.
     */
    public int tradeMode = 0;
    public String sideName = "";
    /**
     * The container shown in the right panel. buildDetailPanel reads its keys "t" type, "n" name,
     * "sub", "l" slot list, "c" capacity, "pg"/"pgs" paging and "act" buttons.
     */
    public JSONObject selected = null;
    /**
     * Crafting state with "t", "run", "rec", "pick", "parts" and "hp". It only renders while
     * selected has a craft type.
     */
    public JSONObject craft = null;
    /**
     * Wall-clock time in milliseconds at which the current run began, worked out in setCraft from
     * the elapsed time the host reports.
     */
    public long runStart = 0L;
    public ViewFactory layoutHelper;
    public Typeface regularFont;
    public Typeface boldFont;
    public LruCache<String, Bitmap> bitmapCache;
    public ExecutorService imageExecutor;
    public int imeHeight = 0;
    /**
     * Zone letter of the current selection: "b" bag, "p" backpack, "a" worn, "g" hands, "r" side
     * container, or empty for none. It drives highlighting, the enabled buttons and the hint text.
     */
    public String section = "";
    public int selectedSlot = -1;
    public JSONArray selectedItem = null;
    /**
     * When non-empty, buildHintText returns this text as it is, ahead of every built-in hint.
     */
    public String customHint = "";
    public int selectedPrice = 0;
    public String infoTitle = null;
    /**
     * Non-null means the info overlay is shown; every way of closing it sets this back to null and
     * refreshes.
     */
    public String infoText = null;
    /**
     * Copied from pendingItem when an info message arrives, so the overlay shows the item that was
     * asked about.
     */
    public JSONArray infoIcon = null;
    /**
     * Set only when "thing" is sent and cleared by any other event, so it names the item a later
     * info reply belongs to.
     */
    public JSONArray pendingItem = null;
    /**
     * Current host dialog; it must contain "t" to be kept, and it is drawn above everything else
     * in the panel.
     */
    public JSONObject dialog = null;
    /**
     * Highlighted row of a list dialog. Tapping the same row again confirms it with code 1.
     */
    public int dialogChoice = 0;
    /**
     * Mirrors the dialog's text field on each edit, so a rebuild can restore the text and
     * closeDialog can send it.
     */
    public String dialogInput = "";
    /**
     * Filled once with every file under the four asset folders. resolveAssetPath returns only
     * paths listed here, and anything else falls back to a drawable icon.
     */
    public final Set<String> assetPaths = new HashSet<>();

    /**
     * Only the root container is built here; fonts, scale and caches wait until the first open,
     * when real root dimensions are known.
     */
    public InventoryScreen(SAMP host) {
        this.host = host;
        root = new FrameLayout(host);
        root.setVisibility(View.GONE);
        root.setClickable(true);
        host.addContentView(root, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        
        // при смене высоты клавиатуры сдвигаем панель
        ViewCompat.setOnApplyWindowInsetsListener(root, (v2, insets2) -> {
            // Reads the keyboard's bottom inset, re-applies the panel offset at once, and asks for
            // another layout 400 ms later only when the height actually changed.
            int bottom = insets2.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            boolean changed = bottom != imeHeight;
            imeHeight = bottom;
            updateKeyboardOffset();
            if (changed) root.postDelayed(root::requestLayout, 400L);
            // The insets are returned as they came, so other listeners and views still receive
            // them.
            return insets2;
        });
    }

    /**
     * Draws one orange corner bracket: leftSide runs up the left edge and across the top,
     * otherwise it runs down the right edge and along the bottom. Its constructor reads
     * layoutHelper, so it can only be made during a refresh.
     */
    public final class CornerBorder extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final boolean leftSide;

        public CornerBorder(boolean leftSide) {
            super(host);
            this.leftSide = leftSide;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x8CFF9000);
            paint.setStrokeWidth(layoutHelper.scaleFloat(0.2f));
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The path is inset by half the stroke width because a stroke is centred on its path;
            // without the inset, half the line would be cut off at the view edge.
            float strokeHalf = paint.getStrokeWidth() / 2f;
            float width = getWidth();
            float height = getHeight();
            float radius = layoutHelper.scaleFloat(0.6f);
            Path path = new Path();
            if (leftSide) {
                path.moveTo(strokeHalf, height);
                path.lineTo(strokeHalf, strokeHalf + radius);
                // A quarter arc from 180° sweeping 90° turns from the left edge onto the top edge,
                // using a circle of the scaled radius.
                path.arcTo(new RectF(strokeHalf, strokeHalf, strokeHalf + radius * 2f, strokeHalf + radius * 2f), 180f, 90f);
                path.lineTo(width, strokeHalf);
            } else {
                path.moveTo(width - strokeHalf, 0);
                path.lineTo(width - strokeHalf, height - strokeHalf - radius);
                // A quarter arc from 0° sweeping 90° turns from the right edge onto the bottom
                // edge at the opposite corner.
                path.arcTo(new RectF(width - strokeHalf - radius * 2f, height - strokeHalf - radius * 2f, width - strokeHalf, height - strokeHalf), 0f, 90f);
                path.lineTo(0, height - strokeHalf);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Closes layers in order: an open dialog is cancelled with code 0, then the info overlay is
     * dropped, and only then is the whole screen hidden with a close event. It returns false while
     * hidden so the host handles back itself.
     */
    public boolean onBackPressed() {
        if (!visible) return false;
        if (dialog != null) {
            closeDialog(0);
        } else if (infoText != null) {
            infoText = null;
            refresh();
        } else {
            hide(true);
        }
        return true;
    }

    /**
     * The keyboard is hidden first, while root still holds the focused view and its window token.
     * The cache is emptied and set to null and the executor is stopped, so putBitmap drops any
     * result that finishes later. sendClose is false when the host itself asked to close.
     */
    public final void hide(boolean sendClose) {
        if (!visible) return;
        visible = false;
        hideKeyboard();
        handler.removeCallbacks(hideMessageTask);
        stopProgress();
        root.setVisibility(View.GONE);
        root.removeAllViews();
        panel = null;
        messageView = null;
        progressView = null;
        if (bitmapCache != null) bitmapCache.evictAll();
        bitmapCache = null;
        if (imageExecutor != null) imageExecutor.shutdownNow();
        imageExecutor = null;
        layoutHelper = null;
        if (sendClose) sendEvent("close");
        host.setUiScreenVisibleSafe(UI_ID, false);
    }

    /**
     * Throws away and rebuilds every view from the current fields. It does nothing before
     * onLayoutReady has created layoutHelper. It first notes whether a text field had focus so the
     * new dialog field can take focus back.
     */
    public final void refresh() {
        if (!visible || layoutHelper == null) return;
        boolean editingDialog = root.findFocus() instanceof EditText;
        // The animator and the old bar reference are cleared before the old tree is removed;
        // buildCraftPanel assigns a new bar only when a craft panel is built in this pass.
        stopProgress();
        progressView = null;
        root.removeAllViews();
        boolean frisk = "frisk".equals(viewerMode);
        // Full-size backdrop added first, so every later view sits above it. Tapping it hides the
        // screen and sends "close".
        View dim = new View(host);
        dim.setBackgroundColor(0x66060608);
        dim.setOnClickListener(v -> onBackdropClick(v));
        root.addView(dim, new FrameLayout.LayoutParams(-1, -1));
        // FrameLayout обертка
        FrameLayout wrap = new FrameLayout(host);
        wrap.setClipChildren(false);
        // The wrapper is 122.2 units wide in normal mode and 86.5 in frisk mode, because the frisk
        // layout leaves out the right-hand detail panel.
        float side = (frisk ? 0f : 35.7f) + 86.5f;
        root.addView(wrap, new FrameLayout.LayoutParams(layoutHelper.toPixelSize(side), -2, Gravity.CENTER));
        // Children may draw outside their bounds so the corner brackets, with their negative
        // margins, and the message strip below the panel are not clipped.
        root.setClipChildren(false);
        panel = new FrameLayout(host);
        panel.setClickable(true);
        // The panel is clickable so taps inside it are consumed here and never reach the
        // backdrop's close handler.
        panel.setBackground(layoutHelper.createStrokedDrawable(0xED101013, 0x0FFFFFFF, 0.1f, 1.6f));
        LinearLayout core = layoutHelper.createVerticalLayout();
        core.addView(makeTitleBar(frisk), ViewFactory.linearParams(-1, layoutHelper.toPixelSize(6.4f)));
        LinearLayout body = layoutHelper.createHorizontalRow();
        body.setGravity(Gravity.TOP);
        layoutHelper.setPaddingDp(body, 1.8f, PAD_DP, PAD_DP, PAD_DP);
        body.addView(buildCharacterPanel(frisk), ViewFactory.linearParams(layoutHelper.toPixelSize(TITLE_DP), -2));
        View bagPanel = buildBagPanel(frisk);
        body.addView(bagPanel, layoutHelper.setMarginsDp(ViewFactory.linearParams(layoutHelper.toPixelSize(PANEL_WIDTH_DP), -2), 0f, 0f, 0f, INSET_DP));
        if (!frisk) {
            View detailPanel = buildDetailPanel();
            body.addView(detailPanel, layoutHelper.setMarginsDp(ViewFactory.linearParams(layoutHelper.toPixelSize(SIDE_WIDTH_DP), -2), 0f, 0f, 0f, INSET_DP));
        }
        core.addView(body, ViewFactory.linearParams(-1, -2));
        panel.addView(core, new FrameLayout.LayoutParams(-1, -2));
        wrap.addView(panel, new FrameLayout.LayoutParams(-1, -2));
        wrap.addView(new CornerBorder(true), makeCornerParams(true));
        wrap.addView(new CornerBorder(false), makeCornerParams(false));
        // The overlays are added after the main content so they cover it, and a dialog goes on top
        // of an info card.
        if (infoText != null) panel.addView(buildInfoPanel(), new FrameLayout.LayoutParams(-1, -1));
        if (dialog != null) panel.addView(buildDialogPanel(), new FrameLayout.LayoutParams(-1, -1));
        TextView shownMessage = messageView; // a note still showing outlives the rebuild until hideMessageTask
        // A new message view is built on every refresh; the lines below copy the old one's text,
        // colour and visibility into it.
        messageView = makeText("", 1.35f, COLOR_TEXT_LIGHT, false);
        messageView.setVisibility(View.GONE);
        if (shownMessage != null) { messageView.setText(shownMessage.getText()); messageView.setTextColor(shownMessage.getTextColors()); messageView.setVisibility(shownMessage.getVisibility()); }
        messageView.setSingleLine(true);
        messageView.setBackground(layoutHelper.createStrokedDrawable(0xF5101013, 0x0FFFFFFF, 0.1f, 1.0f));
        messageView.setPadding(layoutHelper.toPixelSize(1.8f), layoutHelper.toPixelSize(1f), layoutHelper.toPixelSize(1.8f), layoutHelper.toPixelSize(1f));
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // A negative bottom margin places the message strip just below the panel's lower edge.
        mp.bottomMargin = -layoutHelper.toPixelSize(5.6f);
        wrap.addView(messageView, mp);
        // Runs after the tree is built because the animation needs the progressView that
        // buildCraftPanel has just created.
        startProgress();
        // Focus is restored only to the view tagged "dlginput", which is the text field
        // buildDialogPanel creates for input dialogs.
        if (editingDialog) {
            View edit = root.findViewWithTag("dlginput");
            if (edit != null) edit.requestFocus();
        }
        // The focused field may now be at a different height, so the keyboard offset is worked out
        // again from the new tree.
        updateKeyboardOffset();
    }

    /**
     * Makes a 3.2-unit square at top-start for the left bracket or bottom-end for the right one,
     * pushed 1.2 units outward by negative margins so it sits outside the panel edge.
     */
    public final FrameLayout.LayoutParams makeCornerParams(boolean left) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                layoutHelper.toPixelSize(3.2f), layoutHelper.toPixelSize(3.2f),
                left ? Gravity.TOP | Gravity.START : Gravity.BOTTOM | Gravity.END);
        int outset = -layoutHelper.toPixelSize(1.2f);
        if (left) {
            params.leftMargin = outset;
            params.topMargin = outset;
        } else {
            params.rightMargin = outset;
            params.bottomMargin = outset;
        }
        return params;
    }

    /**
     * Builds the left column: a header, then the five worn slots (plus a gear button when not
     * frisking) beside the character figure, then the 2x3 weapon grid and the three need meters.
     */
    public final View buildCharacterPanel(boolean frisk) {
        LinearLayout col = layoutHelper.createVerticalLayout();
        col.addView(makeHeader("Персонаж"), layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 1f, 0f));
        LinearLayout row = layoutHelper.createHorizontalRow();
        row.setGravity(Gravity.TOP);
        LinearLayout equipment = layoutHelper.createVerticalLayout();
        for (int i = 0; i < 5; i++) {
            JSONArray item = equippedItems.optJSONArray(i);
            // Worn cells use zone "a", so a tap sends "a <slot>". An empty slot shows the "acc"
            // placeholder icon.
            FrameLayout cell = makeCell("a", i, item, false, 0, layoutHelper.toPixelSize(4.9f), layoutHelper.toPixelSize(4.9f), 0.8f, false, item == null ? "acc" : null);
            equipment.addView(cell, layoutHelper.setMarginsDp(ViewFactory.linearParams(layoutHelper.toPixelSize(4.9f), layoutHelper.toPixelSize(4.9f)), i == 0 ? 0f : GAP_DP, 0f, 0f, 0f));
        }
        if (!frisk) {
            FrameLayout modAdd = new FrameLayout(host);
            modAdd.setBackground(layoutHelper.createStrokedDrawable(0xFF18181B, 0x0FFFFFFF, 0.1f, 0.8f));
            // The gear icon is 52% of the 4.9-unit cell, the same ratio makeCell uses for empty
            // placeholders.
            int modAddIconSz = Math.round(layoutHelper.scaleFloat(4.9f) * 0.52f);
            modAdd.addView(makeIcon("gear", 0x1AFFFFFF, 1.0f, 1.6f), new FrameLayout.LayoutParams(modAddIconSz, modAddIconSz, Gravity.CENTER));
            modAdd.setOnClickListener(v -> onAkSetClick(v));
            View modAddButton = ViewFactory.withPressFeedback(modAdd);
            equipment.addView(modAddButton,
                layoutHelper.setMarginsDp(ViewFactory.linearParams(layoutHelper.toPixelSize(4.9f), layoutHelper.toPixelSize(4.9f)), GAP_DP, 0f, 0f, 0f));
        }
        row.addView(equipment, ViewFactory.linearParams(layoutHelper.toPixelSize(4.9f), -2));
        FrameLayout fig = new FrameLayout(host);
        fig.setBackground(layoutHelper.createBackgroundBuilder(1.2f)
            .addLinearGradient(180f, 0xD91B1A1A, 0xD9141415)
            .addRadialGradient(79.60199f, 56.25f, 50f, 42f, 0x33FF9000, 1f));
        View shd = new View(host);
        shd.setBackground(layoutHelper.createBackgroundBuilder(0f)
            .setOval().addRadialGradient(50f, 50f, 50f, 50f, 0x99000000, 1f));
        fig.addView(shd, new FrameLayout.LayoutParams(layoutHelper.toPixelSize(12f), layoutHelper.toPixelSize(1.8f), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) {{
            bottomMargin = layoutHelper.toPixelSize(3.6f);
        }});
        // The skin is drawn only when "skins/<skin>.webp" appears in assetPaths; skin 0, for
        // example, becomes token "s0".
        String skinPath = resolveAssetPath("s" + skin);
        if (skinPath != null) {
            ImageView charSkin = new ImageView(host);
            charSkin.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int charSkinH = layoutHelper.toPixelSize(26f);
            // 40% of the height is passed only as the decode target and cache key for
            // loadIconInto; the view itself is laid out 20 units wide.
            int charSkinW = Math.round(charSkinH * 0.4f);
            fig.addView(charSkin,
                new FrameLayout.LayoutParams(layoutHelper.toPixelSize(20f), charSkinH, Gravity.TOP | Gravity.CENTER_HORIZONTAL) {{
                topMargin = layoutHelper.toPixelSize(1.6f);
            }});
            loadIconInto(charSkin, skinPath, charSkinW, charSkinH);
        }
        if (!frisk) {
            TextView removeCloth = makeLabel("Снять одежду", 1.2f, COLOR_TEXT_MUTED, true);
            removeCloth.setGravity(Gravity.CENTER);
            removeCloth.setBackground(layoutHelper.createRoundedDrawable(0x0FFFFFFF, 0.7f));
            removeCloth.setOnClickListener(v -> onRemoveClick(v));
            FrameLayout.LayoutParams removeParams =
            new FrameLayout.LayoutParams(-1, layoutHelper.toPixelSize(2.8f), Gravity.BOTTOM);
            removeParams.setMargins(layoutHelper.toPixelSize(0.8f), 0, layoutHelper.toPixelSize(0.8f), layoutHelper.toPixelSize(0.8f));
            fig.addView(ViewFactory.withPressFeedback(removeCloth), removeParams);
        }
        row.addView(fig, layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(32f), 1f), 0f, 0f, 0f, 1f));
        col.addView(row, ViewFactory.linearParams(-1, layoutHelper.toPixelSize(32f)));
        LinearLayout weapons = layoutHelper.createVerticalLayout();
        for (int r = 0; r < 2; r++) {
            LinearLayout wRow = layoutHelper.createHorizontalRow();
            for (int s = 0; s < 3; s++) {
                // index = r * 3 + s numbers the hand slots 0 to 5 across rows, which matches the
                // order of WEAPON_NAMES.
                int index = r * 3 + s;
                View slotView = makeSlotCell(index, handItems.optJSONArray(index));
                wRow.addView(slotView, layoutHelper.setMarginsDp(ViewFactory.linearParams(layoutHelper.toPixelSize(8.333333f), layoutHelper.toPixelSize(5.4f)), 0f, 0f, 0f, s == 0 ? 0f : GAP_DP));
            }
            weapons.addView(wRow, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), r == 0 ? 0f : GAP_DP, 0f, 0f, 0f));
        }
        col.addView(weapons, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.6f, 0f, 0f, 0f));
        LinearLayout meters = layoutHelper.createVerticalLayout();
        View dividerLine = new View(host);
        dividerLine.setBackgroundColor(0x12FFFFFF);
        meters.addView(dividerLine, ViewFactory.linearParams(-1, layoutHelper.strokeWidth(0.1f)));
        // A non-zero element 3 of needs replaces the first meter's label "Сытость" with "Жажда".
        String[] labels = {needs.optInt(3, 0) != 0 ? "Жажда" : "Сытость", "Бодрость", "Гигиена"};
        for (int i = 0; i < 3; i++) {
            // Each value is clamped to 0..100, and a missing value counts as 100.
            int value = Math.max(0, Math.min(100, needs.optInt(i, 100)));
            // A meter becomes clickable, sending "need <i>", only with the admin flag set, outside
            // frisk mode and when the value is below 100.
            boolean warn = adminFlag != 0 && !"frisk".equals(viewerMode) && value < 100;
            View meter = makeMeter(labels[i], value, 100, String.valueOf(value), 8.4f, 3.0f, warn, i);
            meters.addView(meter, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, layoutHelper.toPixelSize(2.5f)), i == 0 ? 1.2f : 0f, 0f, 0f, 0f));
        }
        col.addView(meters, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.6f, 0f, 0f, 0f));
        return col;
    }

    /**
     * Builds the middle column: a header with the used/total count, one page of the bag or
     * backpack grid, a pager, the selected-item panel and, outside frisk mode, the action buttons.
     */
    public final View buildBagPanel(boolean frisk) {
        LinearLayout col = layoutHelper.createVerticalLayout();
        // The backpack is shown only when the tab is "p" and backpack data exists, so a stale tab
        // value falls back to the bag.
        int tabs = "p".equals(tab) && petItems != null ? 1 : 0;
        LinearLayout header = layoutHelper.createHorizontalRow();
        header.addView(makeHeader(tabs != 0 ? "Рюкзак" : frisk ? "Инвентарь игрока" : "Инвентарь"), ViewFactory.weightedParams(1f));
        header.addView(makeText(tabs != 0 ? countItems(petItems) + " / " + petCapacity : countItems(bagItems) + " / " + bagCapacity, 1.25f, COLOR_TEXT_GRAY, true));
        col.addView(header, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 1f, 0f));
        String zone = tabs != 0 ? "p" : "b";
        Map<Integer, JSONArray> items = tabs != 0 ? petItems : bagItems;
        int capacity = tabs != 0 ? petCapacity : bagCapacity;
        // Ceiling division with a minimum of 1. Capacity 0 still gives one page, and capacity 40
        // with page 5 clamps to page 2, starting at slot 30 with min(15, 10) = 10 real cells.
        int pageCount = Math.max(1, (capacity + PAGE_SIZE - 1) / PAGE_SIZE);
        int currentPage = Math.min(page, pageCount - 1);
        int start = currentPage * PAGE_SIZE;
        // Five columns, padded with locked cells up to PAGE_SIZE. full=true selects the tall cell
        // layout that shows the item name.
        col.addView(buildGrid(zone, items, Math.max(0, Math.min(PAGE_SIZE, capacity - start)), start, 5, PAGE_SIZE, null, 10.14f, 10.4f, 0.8f, 1f, true), ViewFactory.linearParams(-1, -2));
        col.addView(buildPager(currentPage, pageCount, true), layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1f, 0f, 0f, 0f));
        col.addView(buildItemPanel(frisk), layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.6f, 0f, 0f, 0f));
        if (!frisk) {
            // Give and sell are enabled only when the selection is in the bag or the backpack.
            boolean bagHands = "b".equals(section) || "p".equals(section);
            boolean hasSection = !section.isEmpty();
            LinearLayout actions = layoutHelper.createHorizontalRow();
            actions.addView(makeButton("Передать", bagHands, false, 3.8f, 1.3f, v -> onGiveClick(v)), new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.8f), 1f));
            actions.addView(makeButton("Продать", bagHands, false, 3.8f, 1.3f, v -> onSellClick(v)), layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.8f), 1f), 0f, 0f, 0f, 0.6f));
            // Drop is enabled for any selection except worn or held items, so side-container slots
            // can be dropped too.
            actions.addView(makeButton("Выбросить", hasSection && !"a".equals(section) && !"g".equals(section), false, 3.8f, 1.3f, v -> onDropClick(v)), layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.8f), 1f), 0f, 0f, 0f, 0.6f));
            if (tradeMode != 0) actions.addView(makeButton("Торговля", true, false, 3.8f, 1.3f, v -> onShopClick(v)), layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.8f), 1f), 0f, 0f, 0f, 0.6f));
            // Details are enabled for bag, backpack and side-container selections; the tap sends
            // "thing", and sendEvent then remembers the item.
            actions.addView(makeButton("Подробнее", bagHands || "r".equals(section), false, 3.8f, 1.3f, v -> onThingClick(v)), layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.8f), 1f), 0f, 0f, 0f, 0.6f));
            col.addView(actions, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1f, 0f, 0f, 0f));
        }
        return col;
    }

    /**
     * Builds the right column. Tabs pick goods, nearby or the named side container. Below them
     * comes an empty hint, the crafting view, or a grid of the selected container's slots with
     * optional pager and action buttons.
     */
    public final View buildDetailPanel() {
        LinearLayout col = layoutHelper.createVerticalLayout();
        // Type 6 highlights the goods tab, 7 the nearby tab, and any other non-zero type the named
        // side tab.
        int detailType = selected != null ? selected.optInt("t") : 0;
        LinearLayout tabs = layoutHelper.createHorizontalRow();
        layoutHelper.setPaddingDp(tabs, 0.4f, 0.4f, 0.4f, 0.4f);
        tabs.setBackground(layoutHelper.createRoundedDrawable(0x0AFFFFFF, 1f));
        if (tradeMode != 0) tabs.addView(makeTab("goods", "Мои товары", detailType == 6, true),
                new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.4f), 1f));
        tabs.addView(makeTab("near", "Рядом", detailType == 7, true),
                layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.4f), 1f), 0f, 0f, 0f, tradeMode != 0 ? 0.4f : 0f));
        // With no side name the tab shows a dash and is drawn disabled without a click listener.
        tabs.addView(makeTab("side", sideName.isEmpty() ? "—" : sideName, detailType != 0 && detailType != 6 && detailType != 7, !sideName.isEmpty()),
                layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(3.4f), 1f), 0f, 0f, 0f, 0.4f));
        col.addView(tabs, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 1f, 0f));
        if (selected == null) {
            LinearLayout empty = layoutHelper.createVerticalLayout();
            empty.setGravity(Gravity.CENTER);
            layoutHelper.setPaddingDp(empty, 2f, 2f, 2f, 2f);
            empty.setBackground(makeBorderDrawable(0x12FFFFFF, 1.2f));
            empty.setMinimumHeight(layoutHelper.toPixelSize(26f));
            empty.addView(makeIcon("bag", COLOR_DISABLED, 4.4f, 1.4f));
            TextView txt = makeText(highlightHtml("Подойдите к <b>багажнику</b>, шкафу дома, складу или верстаку - здесь откроется их содержимое.<br><br>"
                    + "«Рядом» - вещи, выброшенные поблизости"), 1.3f, COLOR_TEXT_DARK, false);
            txt.setGravity(Gravity.CENTER);
            txt.setLineSpacing(0f, 1.3f);
            empty.addView(txt, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1f, 0f, 0f, 0f));
            col.addView(empty, ViewFactory.linearParams(-1, -2));
            return col;
        }
        // The crafting view replaces the slot grid only when the side type is a craft type and
        // craft state has arrived.
        if (CRAFT_TYPES.contains(detailType) && craft != null) {
            col.addView(buildCraftPanel(), ViewFactory.linearParams(-1, -2));
            return col;
        }
        LinearLayout head = layoutHelper.createHorizontalRow();
        head.setGravity(Gravity.BOTTOM);
        head.addView(makeLabel(selected.optString("n", ""), 1.6f, COLOR_WHITE, true), ViewFactory.weightedParams(1f));
        if (!selected.optString("sub", "").isEmpty())
            head.addView(makeText(selected.optString("sub"), 1.2f, COLOR_TEXT_GRAY, false), layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, 1f));
        col.addView(head, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 1f, 0f));
        Map<Integer, JSONArray> stacks = new HashMap<>();
        Map<Integer, Integer> counts = new HashMap<>();
        JSONArray listArr = selected.optJSONArray("l");
        // Each list entry is [slot, item, price]. Entries without an item array are skipped, and a
        // price is recorded only when it is positive.
        if (listArr != null) for (int i = 0; i < listArr.length(); i++) {
            JSONArray entry = listArr.optJSONArray(i);
            if (entry == null || entry.optJSONArray(1) == null) continue;
            stacks.put(entry.optInt(0), entry.optJSONArray(1));
            if (entry.optInt(2, 0) > 0) counts.put(entry.optInt(0), entry.optInt(2));
        }
        // A capacity of 0 or less falls back to 20. With c = 20 and pg = 2 the grid shows slots 40
        // to 59.
        int cap = selected.optInt("c", 20) > 0 ? selected.optInt("c", 20) : 20;
        int pg = selected.optInt("pg", 0);
        // minCells 0 means no locked padding, and prices are passed only for stackable side types.
        col.addView(buildGrid("r", stacks, cap, pg * cap, 5, 0,
             STACKABLE_TYPES.contains(detailType) ? counts : null,
                GRID_CELL_DP, GRID_CELL_DP, GAP_DP, 0.8f, false),
            ViewFactory.linearParams(-1, -2));
        // Side paging belongs to the host: buildPager gets personal=false here, so its arrows send
        // "pg <n>" instead of changing the local page.
        if (selected.optInt("pgs", 0) > 1) {
            col.addView(buildPager(pg, selected.optInt("pgs"), false), layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1f, 0f, 0f, 0f));
        }
        JSONArray acts = selected.optJSONArray("act");
        if (acts != null && acts.length() > 0) {
            LinearLayout actRow = layoutHelper.createHorizontalRow();
            for (int a = 0; a < acts.length(); a++) {
                JSONArray act = acts.optJSONArray(a);
                if (act == null) continue;
                // Each action is [id, label], and its button sends "act <id>".
                actRow.addView(makeButton(act.optString(1), true, false, 3.4f, 1.2f, v -> onActionClick(act, v)), layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0,
                     layoutHelper.toPixelSize(3.4f), 1f), 0f, 0f, 0f, a == 0 ? 0f : 0.6f));
            }
            col.addView(actRow, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1f, 0f, 0f, 0f));
        }
        return col;
    }

    /**
     * Places cells row by row into rows of cols cells. The first cells positions show items from
     * start + i, and the rest up to minCells are locked. For cells = 10 and minCells = 15 this
     * gives two full rows and a third row of five locked cells.
     */
    public final LinearLayout buildGrid(String zone, Map<Integer, JSONArray> items, int cells, int start, int cols, int minCells, Map<Integer, Integer> counts, float cellWidth, float cellHeight, float gap, float radius, boolean full) {
        LinearLayout grid = layoutHelper.createVerticalLayout();
        int count = Math.max(cells, minCells);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            int col = i % cols;
            if (col == 0) {
                row = layoutHelper.createHorizontalRow();
                // Each new row gets the gap as a top margin, except the first.
                grid.addView(row, layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), i == 0 ? 0f : gap, 0f, 0f, 0f));
            }
            View cell;
            if (i < cells) {
                int index = start + i;
                cell = makeCell(zone, index, items != null ? items.get(index) : null, full, counts != null && counts.containsKey(index) ? counts.get(index) : 0, layoutHelper.toPixelSize(cellWidth), layoutHelper.toPixelSize(cellHeight), radius, false, null);
            } else {
                cell = makeCell(null, -1, null, false, 0, layoutHelper.toPixelSize(cellWidth), layoutHelper.toPixelSize(cellHeight), radius, true, null);
            }
            // Reuses the LinearLayout params makeCell attached and adds the gap on the left for
            // every column after the first.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cell.getLayoutParams();
            if (col > 0) lp.leftMargin = layoutHelper.toPixelSize(gap);
            row.addView(cell, lp);
        }
        return grid;
    }

    /**
     * Builds one slot: its background shows whether it is locked, selected or plain, the item icon
     * is bound, and price or quantity badges are added. Unlocked cells with a zone send their slot
     * command when tapped.
     */
    public final FrameLayout makeCell(String zone, int index, JSONArray item, boolean vertical, int count, int width, int height, float radius, boolean locked, String emptyFallback) {
        FrameLayout cell = new FrameLayout(host);
        // A cell is highlighted only when both its zone and its index match the current selection.
        boolean fit = zone != null && zone.equals(section) && index == selectedSlot;
        if (locked) {
            cell.setBackground(makeBorderDrawable(0x0DFFFFFF, radius));
        } else if (fit) {
            cell.setBackground(layoutHelper.createStrokedDrawable(0xFF281D11, COLOR_HIGHLIGHT, 0.2f, radius));
        } else {
            cell.setBackground(layoutHelper.createStrokedDrawable(0xFF18181B, 0x0FFFFFFF, 0.1f, radius));
        }
        if (item != null) {
            bindItemIcon(cell, item, width, height, vertical ? 1 : 0, false);
            // count carries a side-container price here, shown as a "$" badge in the top-left
            // corner.
            if (count > 0) {
                TextView price = makeText(count + "$", 1.05f, COLOR_LIGHT_GREEN, true);
                price.setBackground(layoutHelper.createRoundedDrawable(0xA6000000, 0.4f));
                price.setPadding(layoutHelper.toPixelSize(0.4f), 0, layoutHelper.toPixelSize(0.4f), 0);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
                lp.setMargins(layoutHelper.toPixelSize(0.3f), layoutHelper.toPixelSize(0.3f), 0, 0);
                cell.addView(price, lp);
            }
            // Containers never show a quantity, even when element 2 is above 1.
            boolean container = item.optInt(3, 0) != 0;
            if (vertical) {
                if (!container && item.optLong(2, 0) > 1) {
                    // Tall cells prefix the quantity with "x" except for category 1; 5 becomes
                    // "x5" and 250000 becomes "x250к".
                    TextView qty = makeText((item.optInt(0) == 1 ? "" : "x") + formatCount(item.optLong(2)), 1.2f, COLOR_TEXT_LIGHT, true);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
                    lp.setMargins(0, layoutHelper.toPixelSize(0.6f), layoutHelper.toPixelSize(0.8f), 0);
                    cell.addView(qty, lp);
                }
                TextView label = makeLabel(item.optString(5, ""), 1.12f, COLOR_TEXT_MUTED, true);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
                lp.setMargins(layoutHelper.toPixelSize(0.9f), 0, layoutHelper.toPixelSize(0.9f), layoutHelper.toPixelSize(0.7f));
                cell.addView(label, lp);
            } else if (!container && item.optLong(2, 0) > 1) {
                TextView qty = makeText(formatCount(item.optLong(2)), 1.15f, COLOR_WHITE, true);
                qty.setShadowLayer(layoutHelper.scaleFloat(0.3f), 0, layoutHelper.scaleFloat(0.1f), 0xFF000000);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
                lp.setMargins(0, 0, layoutHelper.toPixelSize(0.4f), layoutHelper.toPixelSize(0.2f));
                cell.addView(qty, lp);
            }
        } else if (emptyFallback != null) {
            int size = Math.round(Math.min(width, height) * 0.52f);
            cell.addView(makeIcon(emptyFallback, 0x1AFFFFFF, 1f, 1.6f), new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
        if (!locked && zone != null) {
            // Worn slots send "a <index>"; every other zone sends "c <zone> <index>", so bag slot
            // 17 sends "c b 17".
            String command = ("a".equals(zone) ? "a " : "c " + zone + " ") + index;
            cell.setOnClickListener(v -> sendAction(command, v));
            ViewFactory.withPressFeedback(cell);
        }
        // LinearLayout params are set here so buildGrid can read and adjust them before adding the
        // cell.
        cell.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        return cell;
    }

    /**
     * Builds a hand slot: the weapon image comes from token "w<id>", ammo shows in the corner and
     * the name along the bottom. An empty slot shows the slot's label, and any tap sends "g
     * <index>".
     */
    public final View makeSlotCell(int index, JSONArray item) {
        FrameLayout cell = new FrameLayout(host);
        cell.setBackground("g".equals(section) && selectedSlot == index
                ? layoutHelper.createStrokedDrawable(0xFF17171A, COLOR_HIGHLIGHT, 0.2f, 0.8f)
                : layoutHelper.createStrokedDrawable(0xFF17171A, 0x0FFFFFFF, 0.1f, 0.8f));
        int width = layoutHelper.toPixelSize(8.333333f);
        int height = layoutHelper.toPixelSize(5.4f);
        if (item != null) {
            String path = resolveAssetPath("w" + item.optInt(0));
            if (path != null) {
                ImageView icon = new ImageView(host);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int iconWidth = width - layoutHelper.toPixelSize(1f);
                int iconHeight = height - layoutHelper.toPixelSize(2.2f);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconWidth, iconHeight, Gravity.TOP | Gravity.START);
                lp.setMargins(layoutHelper.toPixelSize(0.5f), layoutHelper.toPixelSize(0.5f), 0, 0);
                cell.addView(icon, lp);
                loadIconInto(icon, path, iconWidth, iconHeight);
            }
            // Slot 0 never shows an ammo count; other slots show element 1 when it is positive.
            if (index > 0 && item.optInt(1, 0) > 0) {
                TextView ammo = makeText(String.valueOf(item.optInt(1)), 1.1f, COLOR_TEXT_LIGHT, true);
                ammo.setShadowLayer(layoutHelper.scaleFloat(0.3f), 0, layoutHelper.scaleFloat(0.1f), 0xFF000000);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
                lp.setMargins(0, layoutHelper.toPixelSize(0.3f), layoutHelper.toPixelSize(0.5f), 0);
                cell.addView(ammo, lp);
            }
            // Hand items keep their name at element 2, unlike bag items, which use element 5.
            TextView name = makeLabel(item.optString(2, ""), 1.0f, COLOR_TEXT_DARK, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            lp.setMargins(layoutHelper.toPixelSize(0.6f), 0, layoutHelper.toPixelSize(0.6f), layoutHelper.toPixelSize(0.3f));
            cell.addView(name, lp);
        } else {
            TextView name = makeText(WEAPON_NAMES[index], 1.0f, COLOR_TEXT_DARK, false);
            name.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
            lp.setMargins(layoutHelper.toPixelSize(0.6f), 0, layoutHelper.toPixelSize(0.6f), 0);
            cell.addView(name, lp);
        }
        cell.setOnClickListener(v -> onWeaponSlotClick(index, v));
        return ViewFactory.withPressFeedback(cell);
    }

    /**
     * Needs craft to be non-null; refresh only calls it when craft is set. Type 10 shows a repair
     * view with an engine meter, and other types show a recipe circle with five part slots. Both
     * end with the timing lane, the go button and the hint.
     */
    public final View buildCraftPanel() {
        JSONObject rec = craft;
        int action = rec.optInt("t");
        boolean active = rec.optJSONObject("run") != null;
        
        LinearLayout panel = layoutHelper.createVerticalLayout();
        
        LinearLayout head = layoutHelper.createHorizontalRow();
        head.setGravity(Gravity.BOTTOM);
        head.addView(makeLabel(rec.optString("n", ""), 1.6f, COLOR_WHITE, true), ViewFactory.weightedParams(1f));
        if (action == 10 && !rec.optString("vn", "").isEmpty()) {
            head.addView(makeText(rec.optString("vn"), 1.2f, COLOR_TEXT_GRAY, false),
                layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, 1f));
        }
        panel.addView(head, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 1f, 0f));
        
        LinearLayout body = layoutHelper.createVerticalLayout();
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        
        String pick = rec.optString("pick", "");
        JSONArray options = rec.optJSONArray("rec");
        JSONArray recipe = null;
        // Options are [id, result item, count, materials]. The one whose id equals "pick" is
        // chosen, and when ids repeat the last match wins.
        if (!pick.isEmpty() && options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONArray option = options.optJSONArray(i);
                if (option != null && pick.equals(option.optString(0))) recipe = option;
            }
        }
        
        // Большой круг кнопки
        FrameLayout blob = new FrameLayout(host);
        int diam = layoutHelper.toPixelSize(15f);
        // The ring is solid once something can be made and dashed while nothing is chosen.
        boolean filled = action == 10 || recipe != null;
        GradientDrawable dg = new GradientDrawable();
        dg.setShape(GradientDrawable.OVAL);
        dg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        dg.setColors(new int[]{0x1FFF9000, 0x00FF9000});
        dg.setGradientRadius(diam / 2f);
        if (filled) dg.setStroke(layoutHelper.strokeWidth(0.2f), 0x8CFF9000);
        else dg.setStroke(layoutHelper.strokeWidth(0.2f), 0x59FF9000, layoutHelper.scaleFloat(0.8f), layoutHelper.scaleFloat(0.5f));
        blob.setBackground(dg);
        if (action == 10) {
            blob.addView(makeIcon("engine", COLOR_HIGHLIGHT, 9f, 1.2f),
                new FrameLayout.LayoutParams(layoutHelper.toPixelSize(9f), layoutHelper.toPixelSize(9f), Gravity.CENTER));
        } else if (recipe != null) {
            // Mode 3 gives the large-circle icon layout with wider insets in bindItemIcon.
            bindItemIcon(blob, recipe.optJSONArray(1), diam, diam, 3, false);
            if (recipe.optInt(2, 1) > 1) {
                TextView cnt = makeText("×" + recipe.optInt(2), 1.2f, 0xFF101013, true);
                cnt.setBackground(layoutHelper.createRoundedDrawable(COLOR_HIGHLIGHT, 0.6f));
                cnt.setPadding(layoutHelper.toPixelSize(0.7f), layoutHelper.toPixelSize(0.2f), layoutHelper.toPixelSize(0.7f), layoutHelper.toPixelSize(0.2f));
                FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
                cp.setMargins(0, 0, layoutHelper.toPixelSize(1.6f), layoutHelper.toPixelSize(1.6f));
                blob.addView(cnt, cp);
            }
        } else {
            blob.addView(makeIcon("plus", 0x99FF9000, 5f, 1.4f),
                new FrameLayout.LayoutParams(layoutHelper.toPixelSize(5f), layoutHelper.toPixelSize(5f), Gravity.CENTER));
        }
        blob.setOnClickListener(v -> onCraftMakeClick(v));
        body.addView(ViewFactory.withPressFeedback(blob), layoutHelper.setMarginsDp(ViewFactory.linearParams(diam, diam), 0.4f, 0f, 0f, 0f));
        
        if (action == 10) {
            JSONArray hp = rec.optJSONArray("hp");
            int cur = hp != null ? hp.optInt(0, 0) : 0;
            // hp is [current, max]; max is kept at 1 or more, and missing hp reads as 0/1000.
            int max = hp != null ? Math.max(1, hp.optInt(1, 1000)) : 1000;
            View meter = makeMeter("Двигатель", cur, max, cur + "/" + max, 9.0f, 5.4f, false, 0);
            body.addView(meter,
                layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, layoutHelper.toPixelSize(2.5f)), 1.2f, 0f, 0f, 0f));
        } else if (recipe != null) {
            body.addView(makeLabel(recipe.optJSONArray(1) != null ? recipe.optJSONArray(1).optString(5) : "", 1.5f, COLOR_WHITE, true), layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 1f, 0f, 0f, 0f));
            // Materials are [item, count] pairs joined into one line, for example "Name 2 · Other
            // 3".
            StringBuilder mats = new StringBuilder();
            JSONArray need = recipe.optJSONArray(3);
            if (need != null) for (int i = 0; i < need.length(); i++) {
                JSONArray material = need.optJSONArray(i);
                if (material == null) continue;
                if (mats.length() > 0) mats.append(" · ");
                mats.append(material.optJSONArray(0) != null ? material.optJSONArray(0).optString(5) : "");
                mats.append(' ');
                mats.append(material.optInt(1));
            }
            TextView needTxt = makeText("Нужно: " + mats, 1.2f, COLOR_TEXT_GRAY, false);
            needTxt.setGravity(Gravity.CENTER);
            needTxt.setLineSpacing(0f, 1.2f);
            body.addView(needTxt, layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.3f, 0f, 0f, 0f));
        } else {
            body.addView(makeLabel("Выберите, что создать", 1.5f, COLOR_WHITE, true), layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 1f, 0f, 0f, 0f));
            body.addView(makeText("Нажмите на круг", 1.2f, COLOR_TEXT_GRAY, false),
                layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.3f, 0f, 0f, 0f));
        }
        
        // Five part slots for every type except repair. Each part is [item, need, have]. A slot
        // without an item is locked, and a part with nothing collected is drawn faded. The counter
        // is green when complete, amber when partial and dark when empty: have 1 of need 3 shows
        // "1 / 3" in amber.
        if (action != 10) {
            LinearLayout parts = layoutHelper.createHorizontalRow();
            JSONArray mats = rec.optJSONArray("parts");
            for (int i = 0; i < 5; i++) {
                JSONArray material = mats != null ? mats.optJSONArray(i) : null;
                LinearLayout cellCol = layoutHelper.createVerticalLayout();
                cellCol.setGravity(Gravity.CENTER_HORIZONTAL);
                JSONArray result = material != null ? material.optJSONArray(0) : null;
                if (result == null) {
                    FrameLayout cell = makeCell(null, -1, null, false, 0, layoutHelper.toPixelSize(GRID_CELL_DP), layoutHelper.toPixelSize(GRID_CELL_DP), 0.8f, true, null);
                    cellCol.addView(cell);
                    cellCol.addView(makeText("", 1.15f, COLOR_TEXT_DARK, true),
                        layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.4f, 0f, 0f, 0f));
                } else {
                    int have = material.optInt(2, 0);
                    // need is at least 1 so an empty or zero need never shows as already met.
                    int need = Math.max(1, material.optInt(1, 1));
                    FrameLayout cell = new FrameLayout(host);
                    cell.setBackground(layoutHelper.createStrokedDrawable(0xFF18181B, 0x0FFFFFFF, 0.1f, 0.8f));
                    bindItemIcon(cell, result, layoutHelper.toPixelSize(GRID_CELL_DP), layoutHelper.toPixelSize(GRID_CELL_DP), 0, have == 0);
                    final int partIdx = i;
                    cell.setOnClickListener(v -> onCraftPartClick(partIdx, v));
                    cellCol.addView(ViewFactory.withPressFeedback(cell), ViewFactory.linearParams(layoutHelper.toPixelSize(GRID_CELL_DP), layoutHelper.toPixelSize(GRID_CELL_DP)));
                    cellCol.addView(makeText(have + " / " + need, 1.15f, have >= need ? COLOR_LIGHT_GREEN : have > 0 ? COLOR_WARN : COLOR_TEXT_DARK, true),
                        layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.4f, 0f, 0f, 0f));
                }
                parts.addView(cellCol, layoutHelper.setMarginsDp(ViewFactory.linearParams(layoutHelper.toPixelSize(GRID_CELL_DP), -2), 0f, 0f, 0f, i == 0 ? 0f : GAP_DP));
            }
            body.addView(parts, layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 1.6f, 0f, 0f, 0f));
        }
        
        // Three target zones are stored as fractions of the lane width. When no run is active, or
        // a pair is missing, the default zones are used.
        JSONObject runInfo = rec.optJSONObject("run");
        FrameLayout lane = new FrameLayout(host);
        lane.setBackground(layoutHelper.createRoundedDrawable(0x12FFFFFF, 0.8f));
        lane.setClipToOutline(true);
        float[][] sweet = new float[3][2];
        JSONArray zArr = active ? runInfo.optJSONArray("z") : null;
        float[][] zDef = {{0.22f, 0.32f}, {0.50f, 0.60f}, {0.78f, 0.88f}};
        for (int i = 0; i < 3; i++) {
            JSONArray zPair = zArr != null ? zArr.optJSONArray(i) : null;
            sweet[i][0] = zPair != null ? (float) zPair.optDouble(0, zDef[i][0]) : zDef[i][0];
            sweet[i][1] = zPair != null ? (float) zPair.optDouble(1, zDef[i][1]) : zDef[i][1];
        }
        JSONArray okArr = active ? runInfo.optJSONArray("ok") : null;
        progressView = new View(host);
        progressView.setBackground(layoutHelper.createBackgroundBuilder(0f).addLinearGradient(90f, 0x80FF9000, COLOR_HIGHLIGHT));
        // The bar starts at zero width; onProgressUpdate sets its real width on every animation
        // tick.
        lane.addView(progressView, new FrameLayout.LayoutParams(0, -1));
        
        View[] sweetViews = new View[3];
        for (int i = 0; i < 3; i++) {
            boolean tickOk = active && okArr != null && okArr.optInt(i, 0) != 0;
            sweetViews[i] = new View(host);
            sweetViews[i].setBackground(layoutHelper.createStrokedDrawable(
                tickOk ? 0xBF99FF66 : 0x5999FF66, 0x8C99FF66, 0.1f, 0f));
            lane.addView(sweetViews[i], new FrameLayout.LayoutParams(0, -1));
        }
        // Zone positions depend on the lane's measured width, so they are set in a layout listener
        // rather than here.
        lane.addOnLayoutChangeListener((v2, l2, t2, r2, b2, ol, ot, or, ob) -> layoutBars(sweetViews, sweet, v2, l2, t2, r2, b2, ol, ot, or, ob));
        
        LinearLayout progressCol = layoutHelper.createVerticalLayout();
        progressCol.addView(lane, ViewFactory.linearParams(-1, layoutHelper.toPixelSize(1.6f)));
        LinearLayout markers = layoutHelper.createHorizontalRow();
        markers.setGravity(Gravity.CENTER);
        // lim marks the first zone not yet hit during a run. With ok [1,0,0], dot 1 is green, dot
        // 2 orange and dot 3 dim.
        int lim = -1;
        for (int i = 0; i < 3; i++) {
            boolean tickOk = active && okArr != null && okArr.optInt(i, 0) != 0;
            if (active && !tickOk && lim < 0) lim = i;
            LinearLayout cell = layoutHelper.createHorizontalRow();
            View dot = new View(host);
            dot.setBackground(layoutHelper.createSolidDrawable(tickOk ? COLOR_LIGHT_GREEN : lim == i ? COLOR_HIGHLIGHT : 0x1AFFFFFF));
            cell.addView(dot, ViewFactory.linearParams(layoutHelper.toPixelSize(1.1f), layoutHelper.toPixelSize(1.1f)));
            cell.addView(makeText(String.valueOf(i + 1), 1.2f, tickOk ? COLOR_LIGHT_GREEN : COLOR_TEXT_DARK, false),
                layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, 0.4f));
            markers.addView(cell, layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, i == 0 ? 0f : 1.4f));
        }
        progressCol.addView(markers, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.8f, 0f, 0f, 0f));
        body.addView(progressCol, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1.8f, 0f, 0f, 0f));
        
        // One button changes label with the state. It is enabled for repair, once a recipe is
        // picked, or while a run is active, and every tap sends "cr go".
        TextView go = makeButton(active ? "Жми, когда полоса на зелёной зоне" : action == 10 ? "Начать ремонт" : action == 12 ? "Готовить" : "Создать",
            action == 10 || recipe != null || active, true, 4.6f, 1.5f, v -> onCraftGoClick(v));
        body.addView(go, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, layoutHelper.toPixelSize(4.6f)), 1.4f, 0f, 0f, 0f));
        String tipText = CRAFT_HINTS.containsKey(action) ? CRAFT_HINTS.get(action) : "";
        TextView tip = makeText(highlightHtml(tipText), 1.2f, COLOR_TEXT_DARK, false);
        tip.setGravity(Gravity.CENTER);
        tip.setLineSpacing(0f, 1.3f);
        body.addView(tip, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1f, 0f, 0f, 0f));
        panel.addView(body, ViewFactory.linearParams(-1, -2));
        return panel;
    }

    /**
     * Turns each zone's start and end fractions into a left margin and width in pixels, with the
     * width at least 1. On a 300-pixel lane, zone 0.22–0.32 becomes margin 66 and width 30. The
     * layout request is posted, not issued inside the current pass, and only when a value changed.
     */
    public static void layoutBars(View[] sweet,float[][] z,View v,int l,int t,int r,int b,int oldLeft, int oldTop,int oldRight,int oldBottom){
        int w=r-l;
        for(int i=0;i<3;i++){FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) sweet[i].getLayoutParams();
            int ml=Math.round(z[i][0] * w),wd=Math.max(1,Math.round((z[i][1] - z[i][0]) * w));
            if(lp.leftMargin != ml ||lp.width != wd){lp.leftMargin=ml;lp.width=wd;sweet[i].post(sweet[i]::requestLayout);}}}

    /**
     * Handles a null animator, so callers can use it before any run has started.
     */
    public final void stopProgress() {
        if (progressAnimator != null)
        progressAnimator.cancel();
        progressAnimator=null;
    }

    /**
     * The animator's own value is never read: it repeats one-second cycles forever only to get a
     * per-frame callback. The run length "ms" is kept at 1 or more so the division in
     * onProgressUpdate never divides by zero.
     */
    public final void startProgress() {
        stopProgress();
        if (craft != null && craft.optJSONObject("run") != null && progressView != null) {
            long duration = Math.max(1L, craft.optJSONObject("run").optLong("ms", 1L));
            View bar = progressView;
            progressAnimator = ValueAnimator.ofFloat(0f, 1f);
            progressAnimator.setDuration(1000L);
            progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            progressAnimator.addUpdateListener(animator -> onProgressUpdate(bar, duration, animator));
            progressAnimator.start();
        }
    }

    /**
     * The bar fraction comes from the wall clock, not the animator. With ms 5000 and 2500 ms since
     * runStart, it is 0.5, so the bar fills half the lane. A detached bar is skipped, and the
     * width is written only when it changes.
     */
    public final void onProgressUpdate(View bar, long duration, ValueAnimator animator) {
        View parent = (View) bar.getParent();
        if (parent == null) return;
        // доля прошедшего времени от начала крафта
        float fraction = Math.min(1f, (float) (System.currentTimeMillis() - runStart) / duration);
        int width = Math.round(parent.getWidth() * fraction);
        if (bar.getLayoutParams().width != width) {
            bar.getLayoutParams().width = width;
            bar.requestLayout();
        }
    }


    // === Рисование интерфейса ===
    public final View buildItemPanel(boolean frisk) {
        // Shows the selected item's picture, name, chips and hint; with no selection it shows only
        // a centred hint, which in frisk mode names the target player.
        LinearLayout panel = layoutHelper.createHorizontalRow();
        layoutHelper.setPaddingDp(panel, 1.4f, 1.4f, 1.4f, 1.4f);
        panel.setBackground(layoutHelper.createRoundedDrawable(0x08FFFFFF, 1.2f));
        panel.setMinimumHeight(layoutHelper.toPixelSize(12.4f));
        if (selectedItem == null) {
            panel.setGravity(Gravity.CENTER);
            // The target name is HTML-escaped so markup in a player name is shown as text rather
            // than read as tags.
            TextView hint = makeText(highlightHtml(frisk ? "Инвентарь игрока <b>" + TextUtils.htmlEncode(targetName) + "</b> - только просмотр.<br>" + buildHintText() : "Выберите вещь, чтобы увидеть её здесь. <b>Два нажатия</b> - использовать"), 1.25f, COLOR_TEXT_GRAY, false);
            hint.setGravity(Gravity.CENTER); hint.setLineSpacing(0f, 1.3f);
            panel.addView(hint, ViewFactory.linearParams(-1, -2));
            return panel;
        }
        panel.setGravity(Gravity.TOP);
        FrameLayout pic = new FrameLayout(host);
        pic.setBackground(layoutHelper.createBackgroundBuilder(1f)
            .setSolidColor(0x08FFFFFF)
            .addRadialGradient(60f, 60f, 50f, 45f, 0x24FF9000, 1f)
        );
        int picSize = layoutHelper.toPixelSize(9.6f);
        bindItemIcon(pic, selectedItem, picSize, picSize, 2, false);
        panel.addView(pic, ViewFactory.linearParams(picSize, picSize));
        LinearLayout meta = layoutHelper.createVerticalLayout();
        meta.addView(makeText(selectedItem.optString(5, ""), 1.9f, COLOR_WHITE, true), ViewFactory.linearParams(-2, -2));
        FlowLayout chips = new FlowLayout(host, layoutHelper.toPixelSize(0.5f), layoutHelper.toPixelSize(0.5f), false);
        int category = selectedItem.optInt(3, 0);
        // Containers take their label from CONTAINER_NAMES, or "Шкатулка" past its end, for
        // example type 7. Other items use the clamped category label, so category 9 shows the last
        // entry.
        String typeLabel = category != 0 ? (category < CONTAINER_NAMES.length ? CONTAINER_NAMES[category] : "Шкатулка") : ITEM_CATEGORY_NAMES[Math.max(0, Math.min(ITEM_CATEGORY_NAMES.length - 1, selectedItem.optInt(0)))];
        chips.addView(makeChip(typeLabel, category == 0 ? 0 : 1));
        if (selectedItem.optLong(2, 0) > 1) chips.addView(makeChip(selectedItem.optLong(2) + " шт.", 0));
        if (selectedPrice > 0) chips.addView(makeChip(selectedPrice + "$ за шт.", 2));
        // The zone chip names where the item is; for side-container selections it shows the
        // container's own name instead.
        String zoneLabel = "b".equals(section) ? "В инвентаре" : "p".equals(section) ? "В рюкзаке" : "a".equals(section) ? "Надето" : "g".equals(section) ? "В руках" : null;
        if ("r".equals(section) && selected != null) zoneLabel = selected.optString("n");
        if (zoneLabel != null && !zoneLabel.isEmpty()) chips.addView(makeChip(zoneLabel, 0));
        meta.addView(chips, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.6f, 0f, 0f, 0f));
        TextView hint = makeText(highlightHtml(buildHintText()), 1.25f, COLOR_TEXT_GRAY, false);
        hint.setLineSpacing(0f, 1.3f);
        meta.addView(hint, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 1f, 0f, 0f, 0f));
        panel.addView(meta, layoutHelper.setMarginsDp(ViewFactory.weightedParams(1f), 0f, 0f, 0f, 1.6f));
        return panel;
    }

    /**
     * Tone 0 is muted grey, 1 orange and 2 green; the background tint follows the same tone.
     */
    public final TextView makeChip(String text, int tone) {
        TextView chip = makeText(text, 1.15f, tone == 1 ? COLOR_HIGHLIGHT : tone == 2 ? COLOR_LIGHT_GREEN : COLOR_TEXT_MUTED, false);
        chip.setBackground(layoutHelper.createRoundedDrawable(
            tone == 1 ? 0x24FF9000 : tone == 2 ? 0x1A99FF66 : 0x0FFFFFFF, 0.5f));
        chip.setPadding(layoutHelper.toPixelSize(0.8f), layoutHelper.toPixelSize(0.25f), layoutHelper.toPixelSize(0.8f), layoutHelper.toPixelSize(0.25f));
        return chip;
    }

    /**
     * The first source that applies is used: customHint, then the fixed frisk text, then a text
     * chosen by section. Only bag and backpack selections continue past the section check, so only
     * they get the side-container and crafting suffixes. No selection gives an empty string.
     */
    public final String buildHintText() {
        if (!customHint.isEmpty()) return customHint;
        JSONObject sub = selected != null && !CRAFT_TYPES.contains(selected.optInt("t")) ? selected : null;
        if ("frisk".equals(viewerMode)) return "Изъять: <b>/take</b> - предметы, <b>/takeguns</b> - оружие, <b>/takedrugs</b> - вещества";
        String primary;
        if ("b".equals(section) || "p".equals(section))
            primary = "<b>Нажмите ещё раз</b>, чтобы использовать. Пустая ячейка - переложить"
                + (sub != null
                  && sub.optInt("t") != 7
                  && sub.optInt("t") != 1 ? ", ячейка справа - положить в «"
                + TextUtils.htmlEncode(sub.optString("n")) + "»" : "");
        else if ("r".equals(section))
            return sub != null && sub.optInt("t") == 1
                    ? "Нажмите на <b>ячейку инвентаря</b>, чтобы купить"
                    : sub != null && sub.optInt("t") == 6
                        ? "Нажмите на <b>ячейку инвентаря</b>, чтобы снять с продажи. Цена - кнопка «Цена»"
                        : "Нажмите на <b>ячейку инвентаря</b>, чтобы забрать";
        else if ("a".equals(section))
            return "<b>Нажмите ещё раз</b>, чтобы снять в инвентарь";
        else if ("g".equals(section))
            return "<b>Нажмите ещё раз</b>, чтобы убрать в инвентарь";
        else
            return "";
        if (craft != null && CRAFT_TYPES.contains(craft.optInt("t")) && craft.optInt("t") != 10) {
             primary = primary + ", ячейка крафта - положить деталь";
        }
        if (craft != null && craft.optInt("t") == 10) {
            primary = primary + ", «Начать ремонт» справа - ремонт этим комплектом";
        }
        return primary;
    }

    /**
     * Info card with an optional item picture, a title stripped of colour tags, and a
     * colour-parsed scrolling body. Tapping the backdrop, the confirm button or the × clears
     * infoText and refreshes without sending anything to the host.
     */
    public final View buildInfoPanel() {
        FrameLayout overlay = (FrameLayout) makeOverlay();
        overlay.setOnClickListener(v -> onInfoDismiss(v));
        LinearLayout card = layoutHelper.createHorizontalRow();
        card.setGravity(Gravity.TOP);
        card.setClickable(true);
        layoutHelper.setPaddingDp(card, 2.6f, 2.8f, 2.4f, 2.8f);
        card.setBackground(layoutHelper.createStrokedDrawable(0xFF17171A, 0x14FFFFFF, 0.1f, 1.4f));
        JSONArray icon = infoIcon;
        if (icon != null) {
            FrameLayout picture = new FrameLayout(host);
            picture.setBackground(layoutHelper.createBackgroundBuilder(1.0f)
                .setSolidColor(0x08FFFFFF)
                .addRadialGradient(60f, 60f, 50f, 45f, 0x24FF9000, 1f));
            int iconSize = layoutHelper.toPixelSize(11f);
            bindItemIcon(picture, icon, iconSize, iconSize, 2, false);
            card.addView(picture, layoutHelper.setMarginsDp(ViewFactory.linearParams(iconSize, iconSize), 0f, 2.2f, 0f, 0f));
        }
        LinearLayout text = layoutHelper.createVerticalLayout();
        String title = stripColorTags(infoTitle).trim();
        TextView head = makeText(title.isEmpty() ? "Подробнее" : title, 1.2f, COLOR_TEXT_DARK, true);
        head.setAllCaps(true); head.setLetterSpacing(0.066f);
        text.addView(head, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 3f, 1f, 0f));
        ScrollView scroll = new ScrollView(host);
        TextView body = makeText(parseColorTags(infoText), 1.45f, 0xFFCCCCCC, false);
        body.setLineSpacing(0f, 1.4f); scroll.addView(body);
        text.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        TextView ok = makeButton("Понятно", true, true, 3.8f, 1.3f, v -> onInfoAck(v));
        ok.setMinWidth(layoutHelper.toPixelSize(15f));
        
        LinearLayout buttonRow = layoutHelper.createHorizontalRow(); buttonRow.setGravity(Gravity.END);
        buttonRow.addView(ok, ViewFactory.linearParams(-2, layoutHelper.toPixelSize(3.8f)));
        text.addView(buttonRow, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 2f, 0f, 0f, 0f));
        card.addView(text, ViewFactory.weightedParams(1f));
        overlay.addView(card, new FrameLayout.LayoutParams(layoutHelper.toPixelSize(64f), -2, Gravity.CENTER));
        TextView close = makeText("×", 2.0f, COLOR_TEXT_GRAY, false);
        close.setGravity(Gravity.CENTER);
        close.setBackground(layoutHelper.createRoundedDrawable(0x0DFFFFFF, 0.9f));
        close.setOnClickListener(v -> onInfoClose(v));
        FrameLayout closeHolder = new FrameLayout(host);
        closeHolder.addView(ViewFactory.withPressFeedback(close), new FrameLayout.LayoutParams(layoutHelper.toPixelSize(3.6f), layoutHelper.toPixelSize(3.6f), Gravity.TOP | Gravity.END));
        card.addView(closeHolder, ViewFactory.linearParams(-2, -2));
        return overlay;
    }

    /**
     * Styles 2, 4 and 5 are list dialogs, and style 5 also has a header row. buildDialogPanel
     * treats 1 and 3 as text input, with 3 masked, and every other style as a plain message.
     */
    public static boolean isTextDialog(JSONObject arguments) {
        int style = arguments.optInt("s", 0);
        return style == 2 || style == 4 || style == 5;
    }

    /**
     * Builds the host dialog card: a title, then either a table of tab-separated rows or a message
     * body with an optional input field, then the confirm button and an optional cancel button.
     */
    public final View buildDialogPanel() {
        JSONObject arguments = dialog;
        FrameLayout overlay = (FrameLayout) makeOverlay();
        LinearLayout card = layoutHelper.createVerticalLayout();
        card.setClickable(true);
        layoutHelper.setPaddingDp(card, 2.6f, 2.8f, 2.4f, 2.8f);
        card.setBackground(layoutHelper.createStrokedDrawable(0xFF17171A, 0x14FFFFFF, 0.1f, 1.4f));
        CharSequence title = parseColorTags(arguments.optString("c", ""));
        card.addView(makeText(title.length() > 0 ? title : "Окно", 2.0f, COLOR_WHITE, true),
            layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0f, 0f, 1.4f, 0f));
        if (isTextDialog(arguments)) {
            String[] heads = new String[]{null};
            String[] rows = splitDialogText(arguments, heads);
            // The column count is the largest number of tab-separated fields in any row, so short
            // rows are padded: rows "a\tb" and "c" give 2 columns, and the second row gets an
            // empty cell.
            int cols = heads[0] != null ? heads[0].split("\t", -1).length : 1;
            for (String row : rows) cols = Math.max(cols, row.split("\t", -1).length);
            ScrollView scroll = new ScrollView(host);
            LinearLayout table = layoutHelper.createVerticalLayout();
            if (heads[0] != null) table.addView(makeTableRow(heads[0], -1, cols, true));
            for (int i = 0; i < rows.length; i++) {
                table.addView(makeTableRow(rows[i], i, cols, false), layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 0.3f, 0f, 0f, 0f));
            }
            scroll.addView(table);
            int maxH = layoutHelper.toPixelSize(48f);
            card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            // The table grows with its content up to 48 units, then clampScrollHeight fixes the
            // height so it scrolls.
            scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> clampScrollHeight(maxH, scroll, v, l, t, r, b, ol, ot, or, ob));
            // The choice is captured now so the posted scroll uses the value at build time, after
            // the rows have been laid out.
            int pick = dialogChoice;
            scroll.post(() -> scrollToChild(table, pick, heads, scroll));
        } else {
            TextView body = makeText(parseColorTags(arguments.optString("t", "")), 1.45f, 0xFFCCCCCC, false);
            body.setLineSpacing(0f, 1.4f);
            ScrollView scroll = new ScrollView(host);
            scroll.addView(body);
            card.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            int style = arguments.optInt("s", 0);
            if (style == 1 || style == 3) {
                EditText edit = new EditText(host);
                edit.setTag("dlginput");
                edit.setSingleLine(true);
                edit.setText(dialogInput);
                edit.setTextColor(COLOR_WHITE);
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutHelper.scaleFloat(1.5f));
                // 128 characters matches the cap closeDialog applies before sending the result.
                edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
                // Style 3 masks the input; style 1 shows plain text while asking the keyboard not
                // to offer suggestions.
                edit.setInputType(style == 3
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                edit.setTypeface(regularFont);
                edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                edit.setBackground(layoutHelper.createStrokedDrawable(0x0AFFFFFF, 0x1FFFFFFF, 0.1f, 0.9f));
                edit.setPadding(layoutHelper.toPixelSize(1.4f), 0, layoutHelper.toPixelSize(1.4f), 0);
                // Each edit is copied into dialogInput so the text survives a refresh and is the
                // value closeDialog sends.
                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) { dialogInput = s.toString(); }

                    @Override
                    public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

                    @Override
                    public void onTextChanged(CharSequence s, int a, int b, int c) {}
                });
                edit.setOnFocusChangeListener((v, focused) -> onDialogFocusChange(v, focused));
                edit.setOnEditorActionListener((v, id, ev) -> onEditorAction(v, id, ev));
                edit.setSelection(edit.getText().length());
                card.addView(edit,
                    layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, layoutHelper.toPixelSize(4.4f)), 1.6f, 0f, 0f, 0f));
                // The keyboard is requested in a post so the field is attached to the window
                // first.
                edit.post(() -> showKeyboard(edit));
            }
        }
        LinearLayout buttons = layoutHelper.createHorizontalRow();
        buttons.setGravity(Gravity.END);
        // b2 adds an optional cancel button on the left; an empty b1, or "*", turns the confirm
        // label into "Закрыть".
        String leftLabel = stripColorTags(arguments.optString("b1", "")).trim();
        String rightLabel = stripColorTags(arguments.optString("b2", "")).trim();
        if (!rightLabel.isEmpty()) {
            TextView btn = makeButton(rightLabel, true, false, 3.8f, 1.3f,
                v -> onDialogCancel(v));
            btn.setMinWidth(layoutHelper.toPixelSize(14f));
            btn.setPadding(layoutHelper.toPixelSize(1.8f), 0, layoutHelper.toPixelSize(1.8f), 0);
            buttons.addView(btn, ViewFactory.linearParams(-2, layoutHelper.toPixelSize(3.8f)));
        }
        TextView main = makeButton(leftLabel.isEmpty() || "*".equals(leftLabel) ? "Закрыть" : leftLabel, true, true, 3.8f, 1.3f,
                v -> onDialogConfirm(v));
        main.setMinWidth(layoutHelper.toPixelSize(14f));
        main.setPadding(layoutHelper.toPixelSize(1.8f), 0, layoutHelper.toPixelSize(1.8f), 0);
        buttons.addView(main,
            layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, layoutHelper.toPixelSize(3.8f)),
            0f, 0f, 0f, rightLabel.isEmpty() ? 0f : 0.8f));
        card.addView(buttons, layoutHelper.setMarginsDp(ViewFactory.linearParams(-1, -2), 2f, 0f, 0f, 0f));
        overlay.addView(card, new FrameLayout.LayoutParams(layoutHelper.toPixelSize(70f), -2, Gravity.CENTER));
        return overlay;
    }
    
    /**
     * Sends "dlg <code> <row> <text>". List dialogs send the clamped row index and that row's
     * text, with tags removed and tabs turned into spaces; input dialogs send row -1 with the
     * typed text; message dialogs send row -1 with an empty text. Confirming row 2 gives "dlg 1 2
     * Row text". The dialog is cleared and the screen rebuilt before the event goes out.
     */
    public final void closeDialog(int code) {
        JSONObject arguments = dialog; if (arguments == null) return;
        String result = ""; int item = -1;
        if (isTextDialog(arguments)) {
            String[] heads = new String[]{null};
            String[] rows = splitDialogText(arguments, heads);
            if (rows.length > 0){ item = Math.max(0, Math.min(rows.length - 1, dialogChoice));
             result = stripColorTags(rows[item]).replace('\t', ' ').trim();}
        }
        else if (arguments.optInt("s", 0) == 1 || arguments.optInt("s", 0) == 3) result = dialogInput;
        // Line breaks become spaces and the result is cut to 128 characters, so the event stays
        // one line of bounded length.
        result = result.replaceAll("[\r\n]", " ");
        if (result.length() > 128) result = result.substring(0, 128);
        dialog = null; hideKeyboard();
        refresh(); sendEvent("dlg " + code + " " + item + " " + result);
    }

    /**
     * Header rows get index -1, no background and no click. Body rows are highlighted when their
     * index equals dialogChoice, and every cell gets an equal share of the width.
     */
    public final View makeTableRow(String text, int index, int cols, boolean head) {
        LinearLayout row = layoutHelper.createHorizontalRow();
        row.setPadding(layoutHelper.toPixelSize(1.2f), layoutHelper.toPixelSize(0.7f), layoutHelper.toPixelSize(1.2f), layoutHelper.toPixelSize(0.7f));
        row.setMinimumHeight(layoutHelper.toPixelSize(head ? 2.6f : 3.8f));
        if (!head) row.setBackground(index == dialogChoice
            ? layoutHelper.createStrokedDrawable(0x29FF9000, 0x99FF9000, 0.1f, 0.8f)
            : layoutHelper.createRoundedDrawable(0x09FFFFFF, 0.8f));
        String[] cellValues = text.split("\t", -1);
        for (int i = 0; i < cols; i++) {
            String value = i < cellValues.length ? cellValues[i] : "";
            TextView cell = head
                ? makeText(stripColorTags(value), 1.15f, COLOR_TEXT_DARK, true)
                : makeText(parseColorTags(value), 1.4f, 0xFFCCCCCC, false);
            if (head) { cell.setAllCaps(true); cell.setLetterSpacing(0.05f); }
            cell.setLineSpacing(0f, 1.2f);
            row.addView(cell, layoutHelper.setMarginsDp(ViewFactory.weightedParams(1f),
            0f, 0f, 0f, i == 0 ? 0f : 1.6f));
        }
        if (!head) row.setOnClickListener(v -> onSlotClick(index, v));
        return row;
    }

    /**
     * The first tap only moves the highlight; a second tap on the row already chosen confirms it
     * with code 1.
     */
    public final void onSlotClick(int index, View v) {
        if (dialogChoice == index){ closeDialog(1); return;}
        dialogChoice = index; refresh();
     }

     public final void onInfoDismiss(View v){
         infoText = null;
         refresh();
     }

    // === События и обновление ===
    public final void onActionClick(JSONArray a, View v) {
        // Forwards the action id from element 0 of the button's [id, label] pair.
        sendEvent("act " + a.optString(0));
    }
    public final void onCraftPartClick(int i, View v) {
        sendEvent("cr part " + i);
    }
    public final void onCraftGoClick(View v) {
        sendEvent("cr go");
    }
    public final void onCraftMakeClick(View v) {
        sendEvent("cr make");
    }
    public final void onAkSetClick(View v){
        sendEvent("akset");
    }

    /**
     * Sends the tab key, "goods", "near" or "side"; the host answers with a new side container.
     */
    public final void onTabClick(String mode, View v) { sendEvent("tab " + mode); }
    public final void onWeaponSlotClick(int i, View v) { sendEvent("g " + i); }
    public final void onCloseClick(View v) { hide(true); }
    public final void sendAction(String command, View v) { sendEvent(command); }
    public final void onGiveClick(View v) { sendEvent("give"); }
    public final void onSellClick(View v) { sendEvent("sell"); }
    public final void onShopClick(View v) { sendEvent("shop"); }
    public final void onRemoveClick(View v){ sendEvent("undress"); }
    public final void onThingClick(View v) { sendEvent("thing"); }
    public final void onDropClick(View v) { sendEvent("drop"); }
    /**
     * Reads "w" zone, "s" slot, "i" item, "h" hint and "pr" price. An empty zone clears the slot
     * and item, so nothing stays highlighted.
     */
    public final void applySelection(JSONObject arguments) {
        section = arguments.optString("w", "");
        selectedSlot = !section.isEmpty() ? arguments.optInt("s", -1) : -1;
        JSONArray item = arguments.optJSONArray("i"); selectedItem = section.isEmpty() || item == null ? null : item;
        customHint = arguments.optString("h", ""); selectedPrice = arguments.optInt("pr", 0); refresh();
    }
    public final void onNeedClick(int i, View v) { sendEvent("need " + i); }
    /**
     * Picking the mode already shown does nothing. Otherwise page goes back to 0 and the screen is
     * redrawn before the host is told with "v <mode>".
     */
    public final void onModeClick(String mode, View v) { if (mode.equals(tab)) return; tab = mode; page = 0; refresh(); sendEvent("v " + mode); }
    public final void onPrevPage(boolean personal, int current) { changePage(personal, current - 1); }
    public final void onNextPage(boolean personal, int current) { changePage(personal, current + 1); }
    public final void onBackdropClick(View v) { hide(true); }
    public final void onInfoClose(View v) { infoText = null; refresh(); }
    public final void onInfoAck(View v) { infoText = null; refresh(); }
    public final void onDialogFocusChange(View v, boolean focused) { updateKeyboardOffset(); }
    /**
     * The keyboard's Done key confirms the dialog just like the main button; other editor actions
     * are left to the default handling.
     */
    public final boolean onEditorAction(TextView v, int id, KeyEvent ev) {
        if (id == EditorInfo.IME_ACTION_DONE){ closeDialog(1); return true;}
        return false;
    }
    public final void onDialogCancel(View v) { closeDialog(0); }
    public final void onDialogConfirm(View v) { closeDialog(1); }
    public final void hideMessage() {
        if (messageView != null) messageView.setVisibility(View.GONE);
    }

    /**
     * Only a "thing" request keeps the selected item; any later event clears it, and inv:info uses
     * whatever is left as the overlay icon.
     */
    public final void sendEvent(String data) {
        // запоминаем предмет, для которого запрошено описание
        pendingItem = "thing".equals(data) ? selectedItem : null; host.sendUiEventSafe("inv", data);
    }

    /**
     * Only keys present in the message change state, so the host can send partial updates. "b" and
     * "p" replace their maps while "bx" and "px" merge into them, and "p" set to null removes the
     * backpack. "v" is read after "p" so it can fall back to the bag. "side" is applied before
     * "craft" so craft state in the same message survives the clearing done by setSelected.
     */
    public final void applyState(JSONObject state) {
        if (state.has("m")) viewerMode = "frisk".equals(state.optString("m")) ? "frisk" : "own";
        if (state.has("who")) targetName = state.optString("who", "");
        if (state.has("skin")) skin = state.optInt("skin", 0);
        if (state.has("adm")) adminFlag = state.optInt("adm", 0) != 0 ? 1 : 0;
        if (state.has("b")) bagItems = toItemMap(state.optJSONArray("b"));
        if (state.has("bx")) fillItemMap(bagItems, state.optJSONArray("bx"));
        // A capacity of 0 or less resets the bag to 40 slots; backpack capacity is taken as it is.
        if (state.has("bc")) bagCapacity = state.optInt("bc", 40) > 0 ? state.optInt("bc", 40) : 40;
        if (state.has("p")) petItems = state.optJSONArray("p") != null
            ? toItemMap(state.optJSONArray("p")) : null;
        if (state.has("px") && petItems != null) fillItemMap(petItems, state.optJSONArray("px"));
        if (state.has("pc")) petCapacity = state.optInt("pc", 0);
        if (state.has("v")) tab = "p".equals(state.optString("v")) && petItems != null ? "p" : "b";
        if (state.has("a") && state.optJSONArray("a") != null) equippedItems = state.optJSONArray("a");
        if (state.has("g") && state.optJSONArray("g") != null) handItems = state.optJSONArray("g");
        if (state.has("n") && state.optJSONArray("n") != null) needs = state.optJSONArray("n");
        // "t" is [trade mode, side name]; both fields are set only when the array is present.
        if (state.has("t") && state.optJSONArray("t") != null) tradeMode = state.optJSONArray("t").optInt(0, 0);
        if (state.has("t") && state.optJSONArray("t") != null) sideName = state.optJSONArray("t").optString(1, "");
        if (state.has("side")) setSelected(state.optJSONObject("side"));
        if (state.has("craft")) setCraft(state.optJSONObject("craft"));
    }

    /**
     * Craft state is dropped unless the new side container has a craft type, so a non-craft
     * container never shows an old craft view.
     */
    public final void setSelected(JSONObject selectedBox){
        this.selected = selectedBox;
        if (selectedBox == null || !CRAFT_TYPES.contains(selectedBox.optInt("t")))
        craft = null;
    }

    /**
     * The host reports elapsed run time in "t". With t = 1200, runStart is set 1.2 s before now,
     * so the bar resumes at the right width.
     */
    public final void setCraft(JSONObject newCraft){ craft = newCraft;
        if (craft != null && craft.optJSONObject("run") != null) runStart = System.currentTimeMillis() - craft.optJSONObject("run").optLong("t", 0);
    }

    /**
     * Changes one slot and redraws. Worn and hand slots get the item or 0 written at the index.
     * Side slots have their [slot, item, price] entry replaced or removed. Bag and backpack maps
     * get a put or a remove. A backpack update with no backpack returns without a refresh; unknown
     * zones still refresh.
     */
    public final void updateCell(JSONObject update) throws Exception {
        String zone = update.optString("w", "");
        Object empty = 0;
        int slot = update.optInt("s", 0);
        JSONArray item = update.optJSONArray("i");
        if (!"b".equals(zone) && !"p".equals(zone)) {
            if ("a".equals(zone)) {
                equippedItems.put(slot, item != null ? item : empty);
            } else if ("g".equals(zone)) {
                handItems.put(slot, item != null ? item : empty);
            } else if ("r".equals(zone)) {
                if (selected != null) {
                    JSONArray list = selected.optJSONArray("l");
                    JSONArray rebuilt = new JSONArray();
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONArray entry = list.optJSONArray(i);
                            // The list is rebuilt without any entry for this slot, and the new
                            // entry is appended only when an item came with the update, which also
                            // removes duplicates for that slot.
                            if (entry != null && entry.optInt(0) != slot) {
                                rebuilt.put(entry);
                            }
                        }
                    }
                    if (item != null) {
                        rebuilt.put(new JSONArray().put(slot).put(item).put(update.optInt("pr", 0)));
                    }
                    selected.put("l", rebuilt);
                }
            }
        } else {
            Map<Integer, JSONArray> target = "b".equals(zone) ? bagItems : petItems;
            if (target == null) return;
            if (item != null) {
                target.put(slot, item);
            } else {
                target.remove(slot);
            }
        }
        refresh();
    }

    /**
     * Dispatches host messages. Only "on", "open" and "close" act while the screen is hidden; the
     * rest need it visible. Parse errors are logged with the event name and swallowed, so one bad
     * payload leaves the screen as it was.
     */
    public void onUiEvent(String event, String payload) {
        try {
            switch (event) {
                case "inv:on":
                    // Replies "hello" to the host's "on" signal, so the host knows the screen is
                    // ready to receive.
                    sendEvent("hello");
                    break;
                case "inv:open":
                    openScreen(new JSONObject(payload));
                    break;
                case "inv:data":
                    if (visible) {
                        applyState(new JSONObject(payload));
                        refresh();
                    }
                    break;
                case "inv:cell":
                    if (visible) updateCell(new JSONObject(payload));
                    break;
                case "inv:sel":
                    if (visible) applySelection(new JSONObject(payload));
                    break;
                case "inv:side":
                    if (visible) {
                        // A payload of the literal "null" clears the side container instead of
                        // being parsed as JSON.
                        setSelected(!payload.trim().equals("null") ? new JSONObject(payload) : null);
                        refresh();
                    }
                    break;
                case "inv:craft":
                    if (visible) {
                        setCraft(!payload.trim().equals("null") ? new JSONObject(payload) : null);
                        refresh();
                    }
                    break;
                case "inv:note":
                    if (visible) {
                        JSONObject note = new JSONObject(payload);
                        // The note kind is split into two flags for showMessage; kind 0 or any
                        // unknown kind sets neither.
                        int kind = note.optInt("k", 0);
                        showMessage(note.optString("t", ""), kind == 1, kind == 2);
                    }
                    break;
                case "inv:info":
                    if (visible) {
                        JSONObject info = new JSONObject(payload);
                        infoTitle = info.optString("c", "");
                        infoText = info.optString("t", "");
                        infoIcon = pendingItem;
                        refresh();
                    }
                    break;
                case "inv:dlg":
                    if (visible) {
                        JSONObject arguments = payload.trim().equals("null") ? null : new JSONObject(payload);
                        // A dialog without "t" is treated as a close. A new dialog always starts
                        // on row 0 with empty input.
                        dialog = arguments != null && arguments.has("t") ? arguments : null;
                        dialogChoice = 0;
                        dialogInput = "";
                        refresh();
                    }
                    break;
                case "inv:close":
                    // The host asked to close, so hide is told not to send "close" back.
                    hide(false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, event + ": " + e.getMessage());
        }
    }

    // === Текстовые хелперы ===

    public static String[] splitDialogText(JSONObject arguments,String[] head) {
        // Splits on newlines keeping empty lines, drops one trailing empty line, and for style 5
        // moves the first line into head[0]. "H\nA\nB\n" with style 5 gives header "H" and rows A
        // and B.
        String[] rows = arguments.optString("t", "").split("\n", -1);
        List<String> list = new ArrayList<>(Arrays.asList(rows));
        if (!list.isEmpty() && list.get(list.size()-1).isEmpty()) list.remove(list.size() - 1);
        if (arguments.optInt("s", 0) == 5 && !list.isEmpty()) head[0] = list.remove(0);
        return list.toArray(new String[0]);
    }

    /**
     * Every <b> span is wrapped in an amber font tag (#ffcc66) so bold hint words also stand out
     * in colour; null is treated as empty.
     */
    public static CharSequence highlightHtml(String html) {
        return Html.fromHtml((html == null ? "" : html).replace("<b>", "<font color=\"#ffcc66\"><b>")
                .replace("</b>", "</b></font>"), Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * A {RRGGBB} tag colours the text that follows, up to the next tag. Text before the first tag
     * keeps the view's colour. Leading whitespace is dropped and tabs become em spaces. A colour
     * whose weighted brightness is below 110 is replaced with grey: {202020} scores 32 and turns
     * grey, while {FFCC00} scores about 197 and is kept.
     */
    public static CharSequence parseColorTags(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        String source = text != null ? text.replaceAll("^\\s+", "") : "";
        Matcher m = Pattern.compile("\\{([0-9a-fA-F]{6})\\}").matcher(source);
        int at = 0, color = 0;
        while (true) {
            boolean match = m.find();
            int end = match ? m.start() : source.length();
            if (end > at) {
                int start = out.length(); out.append(source.substring(at, end).replace("\t", "\u2003"));
                if (color != 0) out.setSpan(new ForegroundColorSpan(color), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!match) break;
            int code = Integer.parseInt(m.group(1), 16);
            // слишком тёмные цвета заменяем серым
            color = ((code >> 16) & 255) * 0.3 + ((code >> 8) & 255) * 0.59 + (code & 255) * 0.11 < 110
            ? COLOR_TEXT_GRAY : 0xFF000000 | code;
            at = m.end();
        }
        return out;
    }

    /**
     * Every plain text view goes through here so the loaded regular or bold typeface is applied in
     * one place.
     */
    public final TextView makeText(CharSequence text, float size, int color, boolean bold) {
        return layoutHelper.createText(text, size, color, bold ? boldFont : regularFont);
    }

    /**
     * 1 or less gives an empty string. Below 100000 the number is printed as it is. Below a
     * million it is cut to whole thousands with "к", so 250000 gives "250к". Above that it is cut
     * to one decimal of millions with "кк", so 1234567 gives "1.2кк".
     */
    public static String formatCount(long value) {
        if (value <= 1) return ""; if (value < 100000) return String.valueOf(value);
        if (value < 1000000) return value / 1000 + "к"; return (Math.floor(value / 100000.0) / 10) + "кк";
    }

    /**
     * Removes {RRGGBB} tags and returns an empty string for null, so callers can trim the result
     * directly.
     */
    public static String stripColorTags(String text) { return text != null ? text.replaceAll("\\{[0-9a-fA-F]{6}\\}", "") : ""; }
    /**
     * Entries are [slot, item]; entries that are not arrays, or have no item array, are skipped,
     * and a later entry for the same slot overwrites an earlier one.
     */
    public static void fillItemMap(Map<Integer, JSONArray> target, JSONArray arguments) {
        if (arguments == null) return;
        for (int i = 0; i < arguments.length(); i++) { JSONArray entry = arguments.optJSONArray(i);
            JSONArray item = entry != null ? entry.optJSONArray(1) : null; if (item != null) target.put(entry.optInt(0), item); }
    }
    public static Map<Integer, JSONArray> toItemMap(JSONArray arguments) {
        HashMap<Integer, JSONArray> m = new HashMap<>(); fillItemMap(m, arguments); return m;
    }
    /**
     * Counts occupied slots, since empty slots are never stored in the map.
     */
    public static int countItems(Map<Integer, JSONArray> m) { return m == null ? 0 : m.size(); }

    // === Иконки ===
    public final void bindItemIcon(FrameLayout holder, JSONArray item, int w, int h, int vertical, boolean faded) {
        // mode 0 is a compact grid cell, 1 a tall bag cell, 2 a detail or info picture and 3 the
        // craft circle. The image comes from the token at element 4. With no listed image, a
        // tinted drawable is picked by container type or by category instead.
        int type = item.optInt(3, 0);
        String path = resolveAssetPath(item.optString(4, ""));
        boolean splitUpper = item.optString(4, "").startsWith("s");
        if (path == null) {
            String key; if (type >= 1) key = type < CONTAINER_ICON_KEYS.length ? CONTAINER_ICON_KEYS[type] : "case";
            else key = ITEM_ICON_KEYS[Math.max(0, Math.min(ITEM_ICON_KEYS.length - 1, item.optInt(0)))];
            // A non-container item whose token has no file shows the generic "item" icon in tall
            // cells and its name as text in compact cells.
            if (!item.optString(4, "").isEmpty() && type < 1) {
                if (vertical == 1) key = "item"; else if (vertical == 0) {
                    TextView t = layoutHelper.createText(item.optString(5, ""), 0.95f, COLOR_TEXT_GRAY, regularFont);
                    t.setGravity(Gravity.CENTER); t.setLineSpacing(0f, 1.05f);
                    FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-1, -1);
                    tp.setMargins(layoutHelper.toPixelSize(0.5f), layoutHelper.toPixelSize(0.5f), layoutHelper.toPixelSize(0.5f), layoutHelper.toPixelSize(0.5f));
                    holder.addView(t, tp); return;
                }
            }
            // Placeholder icons are 36%, 46% or 52% of the smaller side depending on mode.
            float size = vertical == 1 ? 0.36f : vertical == 2 ? 0.46f : 0.52f;
            int px = Math.round(Math.min(w, h) * size);
            ImageView iv = makeIcon(key, vertical == 1 ? COLOR_TEXT_MUTED : vertical == 2 ? 0x24FFFFFF : COLOR_TEXT_LIGHT, 1f, 1.6f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // In tall cells the icon sits above the centre, leaving room for the name label along
            // the bottom.
            lp.topMargin = vertical == 1 ? Math.round(h * 0.5f - layoutHelper.scaleFloat(1.1f) - px / 2f) : (h - px) / 2; holder.addView(iv, lp); return;
        }
        ImageView iv = new ImageView(host);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad, top, fw, fh;
        // Tokens starting with "s" get a larger frame. In a 100-pixel-wide tall cell the frame is
        // 76 pixels instead of 70, with a smaller bottom allowance.
        if (vertical == 1) {
            fw = Math.round(w * (splitUpper ? 0.76f : 0.70f));
            fh = h - layoutHelper.toPixelSize(splitUpper ? 3.2f : 4.2f);
            pad = (w - fw) / 2;
            top = layoutHelper.toPixelSize(!splitUpper ? 1.1f : 0.5f);
        } else {
            float inset = vertical == 2 ? (splitUpper ? 0.4f : 0.8f)
            : vertical == 3 ? (splitUpper ? 1.4f : 2.4f) : splitUpper ? 0.2f : 0.45f;
            float side = vertical == 3 && splitUpper ? 2.0f : splitUpper && vertical != 3 ? 0f : inset;
            pad = layoutHelper.toPixelSize(side);
            top = layoutHelper.toPixelSize(inset);
            // Skin images in modes other than 3 have no bottom inset, so the figure reaches the
            // bottom of its holder.
            fh = h - top - (!splitUpper || vertical == 3 ? top : 0);
            fw = w - pad * 2;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, fw),
                Math.max(1, fh), Gravity.TOP | Gravity.START);
        lp.leftMargin = pad; lp.topMargin = top;
        // Faded icons, used for craft parts not yet collected, are drawn in greyscale at 28%
        // opacity.
        if (faded) { ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0);
                    iv.setColorFilter(new ColorMatrixColorFilter(cm)); iv.setAlpha(0.28f); }
        holder.addView(iv, lp); loadIconInto(iv, path, Math.max(1, fw), Math.max(1, fh));
    }

    /**
     * A disabled button gets no listener and is drawn at 35% opacity; style true makes an orange
     * primary button with dark text.
     */
    public final TextView makeButton(String text, boolean enabled, boolean style, float height, float size, View.OnClickListener c) {
        TextView button = makeLabel(text, size, style ? 0xFF101013 : COLOR_TEXT_LIGHT, true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(layoutHelper.createRoundedDrawable(style ? COLOR_HIGHLIGHT : 0x0FFFFFFF, 0.8f));
        button.setPadding(layoutHelper.toPixelSize(0.6f), 0, layoutHelper.toPixelSize(0.6f), 0);
        button.setMinHeight(layoutHelper.toPixelSize(height));
        
        if (enabled) { button.setOnClickListener(c); ViewFactory.withPressFeedback(button); }
        else button.setAlpha(0.35f); return button;
    }

    /**
     * The cache key joins the path and the target size. The view is tagged with that key so a late
     * result is applied only if the view still wants the same image. A cache hit is set at once;
     * otherwise the image is decoded on the image thread, and nothing happens once hide has
     * cleared the executor.
     */
    public final void loadIconInto(ImageView view, String path, int w, int h) {
        String key = path + "@" + w + "x" + h; view.setTag(key);
        Bitmap cached = bitmapCache != null ? bitmapCache.get(key) : null;
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The cache is captured now so the result can be matched against the cache that was
        // current when the request was made.
        Executor ex = imageExecutor; if (ex == null) return; LruCache<String, Bitmap> cache = bitmapCache;
        ex.execute(() -> loadIconAsync(path, w, h, cache, key, view));
    }

    /**
     * Runs on the image thread; a failed decode returns quietly, and the view keeps whatever it
     * showed before.
     */
    public final void loadIconAsync(String path, int w, int h, LruCache<String, Bitmap> cache, String key, ImageView view) {
        Bitmap b = decodeIcon(path, w, h);
        if (b == null) return;
        handler.post(() -> putBitmap(cache, key, b, view));
    }

    /**
     * Runs on the main thread. Besides checking the cache, it applies the bitmap only when the
     * view's tag still equals this request's key.
     */
    public final void putBitmap(LruCache<String, Bitmap> cache, String key, Bitmap b, ImageView view) {
        // кэш мог смениться после закрытия экрана
        if (cache != bitmapCache || bitmapCache == null) return;
        bitmapCache.put(key, b);
        if (key.equals(view.getTag())) view.setImageBitmap(b);
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels at a power-of-two sample size.
     * Any error returns null.
     */
    public final Bitmap decodeIcon(String path, int w, int h) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = UiAssets.openStream(host, "inv/" + path)) {
                 BitmapFactory.decodeStream(in, null, o);
                }
            // The sample size doubles while halving again would still cover the target. A 512x512
            // image for a 100x100 slot stops at s = 4, which decodes 128x128.
            int s = 1;
            while (o.outWidth / (s * 2) >= w && o.outHeight / (s * 2) >= h) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            try (InputStream in = UiAssets.openStream(host, "inv/" + path))
                 { return BitmapFactory.decodeStream(in, null, o2); }
        } catch (Exception e)
            { return null; }
    }

    /**
     * Looks up the drawable "inv_ic_<key>" by name; a missing drawable leaves the view empty. The
     * SRC_IN tint recolours everything it draws while keeping its alpha.
     */
    public final ImageView makeIcon(String key, int tint, float size, float pad) {
        ImageView v = new ImageView(host);
        int resId = host.getResources().getIdentifier("inv_ic_" + key, "drawable", host.getPackageName());
        if (resId != 0) v.setImageDrawable(host.getResources().getDrawable(resId, null));
        v.setColorFilter(tint, PorterDuff.Mode.SRC_IN); v.setLayoutParams(new FrameLayout.LayoutParams(layoutHelper.toPixelSize(size), layoutHelper.toPixelSize(size))); return v;
    }

    /**
     * A tab with on=false is grey and not clickable. An active tab gets an orange label and
     * background, and a tap sends "tab <key>".
     */
    public final View makeTab(String key, String label, boolean active, boolean on) {
        TextView t = makeLabel(label, 1.25f, !on ? COLOR_DISABLED :
        active ? COLOR_HIGHLIGHT : COLOR_TEXT_GRAY, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(layoutHelper.toPixelSize(0.6f), 0, layoutHelper.toPixelSize(0.6f), 0);
        if (active) t.setBackground(layoutHelper.createRoundedDrawable(0x24FF9000, 0.7f));
        if (on){ t.setOnClickListener(v -> onTabClick(key, v)); ViewFactory.withPressFeedback(t); }
        return t;
        }

     /**
      * Draws back and forward arrows around a "current / count" label and one dot per page. The
      * arrows are disabled at the first and last page.
      */
     public final View buildPager(int current, int count, boolean personal) {
        LinearLayout pager = layoutHelper.createHorizontalRow(); pager.setGravity(Gravity.CENTER);
        pager.addView(makeIconButton("left", current > 0, () -> onPrevPage(personal, current)));
        LinearLayout info = layoutHelper.createVerticalLayout(); info.setGravity(Gravity.CENTER_HORIZONTAL); info.setMinimumWidth(layoutHelper.toPixelSize(4.6f));
        info.addView(makeText((current + 1) + " / " + count, 1.45f, COLOR_WHITE, true), ViewFactory.linearParams(-2, -2));
        LinearLayout dots = layoutHelper.createHorizontalRow();
        for (int i = 0; i < count; i++) { View dot = new View(host); dot.setBackground(layoutHelper.createSolidDrawable(i == current ? COLOR_HIGHLIGHT : 0x2EFFFFFF));
            LinearLayout.LayoutParams lp = ViewFactory.linearParams(layoutHelper.toPixelSize(0.55f), layoutHelper.toPixelSize(0.55f));
            if (i > 0) lp.leftMargin = layoutHelper.toPixelSize(0.5f); dots.addView(dot, lp); }
        info.addView(dots, layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0.4f, 0f, 0f, 0f));
        pager.addView(info, layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 1.8f, 0f, 1.8f));
        pager.addView(makeIconButton("right", current < count - 1, () -> onNextPage(personal, current))); return pager;
    }

    /**
     * Frisk mode shows "Обыск" followed by the target name in orange. Normal mode shows the title
     * with the bag and backpack mode switch. Both end with a close button and a thin bottom line.
     */
    public final View makeTitleBar(boolean frisk) {
        LinearLayout bar = layoutHelper.createHorizontalRow();
        bar.setPadding(layoutHelper.toPixelSize(2.6f), 0, layoutHelper.toPixelSize(1.6f), 0);
        if (frisk) {
            SpannableStringBuilder title = new SpannableStringBuilder("Обыск");
            int start = title.length();
            title.append("  ").append(targetName);
            title.setSpan(new ForegroundColorSpan(COLOR_HIGHLIGHT), start, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bar.addView(makeText(title, 2.2f, COLOR_WHITE, true));
        } else {
            bar.addView(makeText("Инвентарь", 2.2f, COLOR_WHITE, true));
            LinearLayout modes = layoutHelper.createHorizontalRow();
            layoutHelper.setPaddingDp(modes, 0.4f, 0.4f, 0.4f, 0.4f);
            modes.setBackground(layoutHelper.createRoundedDrawable(0x0AFFFFFF, 1f));
            modes.addView(makeModeRow("b", "Инвентарь", countItems(bagItems) + "/" + bagCapacity));
            if (petItems != null) {
                modes.addView(makeModeRow("p", "Рюкзак", countItems(petItems) + "/" + petCapacity),
                        layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, 0.4f));
            }
            bar.addView(modes, layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, 2.8f));
        }
        bar.addView(layoutHelper.createFlexSpacer());
        TextView close = makeText("×", 2.0f, COLOR_TEXT_GRAY, false);
        close.setGravity(Gravity.CENTER);
        close.setBackground(layoutHelper.createRoundedDrawable(0x0DFFFFFF, 0.9f));
        close.setOnClickListener(v -> onCloseClick(v));
        bar.addView(ViewFactory.withPressFeedback(close), ViewFactory.linearParams(layoutHelper.toPixelSize(3.6f), layoutHelper.toPixelSize(3.6f)));
        FrameLayout holder = new FrameLayout(host);
        holder.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        View line = new View(host);
        line.setBackgroundColor(0x0FFFFFFF);
        holder.addView(line, new FrameLayout.LayoutParams(-1, layoutHelper.strokeWidth(0.1f), Gravity.BOTTOM));
        return holder;
    }

    /**
     * The bag row also counts as active whenever the tab is not "p", so exactly one mode looks
     * selected even if the tab holds an unexpected value.
     */
    public final View makeModeRow(String key, String title, String count) {
        boolean active = key.equals(tab) || ("b".equals(key) && !"p".equals(tab));
        LinearLayout row = layoutHelper.createHorizontalRow(); row.setPadding(layoutHelper.toPixelSize(1.4f), 0, layoutHelper.toPixelSize(1.4f), 0);
        row.setMinimumHeight(layoutHelper.toPixelSize(3.4f));
        if (active) row.setBackground(layoutHelper.createRoundedDrawable(0x24FF9000, 0.7f));
        row.addView(makeText(title, 1.35f, active ? COLOR_HIGHLIGHT : COLOR_TEXT_GRAY, true));
        row.addView(makeText(count, 1.35f, active ? 0xB3FF9000 : COLOR_TEXT_DARK, true), layoutHelper.setMarginsDp(ViewFactory.linearParams(-2, -2), 0f, 0f, 0f, 0.7f));
        row.setOnClickListener(v -> onModeClick(key, v)); return ViewFactory.withPressFeedback(row);
    }

    /**
     * A disabled button is drawn at 30% opacity and gets no listener; the callback runs through
     * runAction to match the click listener's signature.
     */
    public final View makeIconButton(String direction, boolean enabled, Runnable callback) {
        FrameLayout button = new FrameLayout(host);
        button.setBackground(layoutHelper.createRoundedDrawable(0x0DFFFFFF, 0.9f));
        button.addView(makeIcon(direction, COLOR_TEXT_LIGHT, 1.7f, 2.2f), new FrameLayout.LayoutParams(layoutHelper.toPixelSize(1.7f), layoutHelper.toPixelSize(1.7f), Gravity.CENTER));
        if (enabled) { button.setOnClickListener(v -> runAction(callback, v)); ViewFactory.withPressFeedback(button); } else button.setAlpha(0.3f);
        button.setLayoutParams(new LinearLayout.LayoutParams(layoutHelper.toPixelSize(5.4f), layoutHelper.toPixelSize(3.4f))); return button;
    }

    /**
     * Adapts a Runnable to a click handler; the view argument is ignored.
     */
    public static void runAction(Runnable callback, View view) { callback.run(); }

    /**
     * Same as makeText but uses layoutHelper's ellipsized text, for labels that must stay within
     * their cell.
     */
    public final TextView makeLabel(CharSequence text, float size, int color, boolean bold) {
        return layoutHelper.createEllipsizedText(text, size, color, bold ? boldFont : regularFont);
    }

    /**
     * Section headers use small dark bold capitals with added letter spacing.
     */
    public final TextView makeHeader(String text) {
        TextView label = makeText(text, 1.25f, COLOR_TEXT_DARK, true);
        label.setAllCaps(true); label.setLetterSpacing(0.064f); return label;
    }

    /**
     * Dashed outline with no fill, used for locked grid cells and the empty side-panel box.
     */
    public final GradientDrawable makeBorderDrawable(int color, float radius) {
        GradientDrawable fix = new GradientDrawable();
        fix.setCornerRadius(layoutHelper.scaleFloat(radius));
        fix.setStroke(layoutHelper.strokeWidth(0.1f), color, layoutHelper.scaleFloat(0.5f), layoutHelper.scaleFloat(0.35f));
        return fix;
    }
    
    // === Инициализация и окружение ===
    public final void initResources() {
        // Screen dimensions come from root once it has been laid out, otherwise from the display.
        // Tablets (smallest width 600 or more) scale by height/100, phones by min(height/72,
        // width/126), and both are capped at width/126. A 2340x1080 landscape phone gets min(15,
        // 18.57) = 15.
        int screenHeight = root.getHeight() > 0 ? root.getHeight()
                            : host.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = root.getWidth() > 0 ? root.getWidth()
                            : host.getResources().getDisplayMetrics().widthPixels;
        boolean tablet = host.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        float scale = Math.min(tablet ? screenHeight / 100f : Math.min(screenHeight / 72f, screenWidth / 126f), screenWidth / 126f);
        layoutHelper = new ViewFactory(host, scale);
        regularFont = loadFont(AppResources.FontFamily.regular, Typeface.DEFAULT);
        boldFont = loadFont(AppResources.FontFamily.bold, Typeface.DEFAULT_BOLD);
        // The cache holds one eighth of the maximum heap but never more than 32 MiB, and it counts
        // each bitmap by its byte size.
        bitmapCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8L, 33554432L)) {
            @Override public int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
        };
        // One thread, so icons decode one at a time in request order.
        imageExecutor = Executors.newSingleThreadExecutor();
        // The folders are listed only while the set is empty; hide does not clear it, so the
        // listing is kept across openings of this screen.
        if (assetPaths.isEmpty()) {try {
        for (String folder : new String[]{"obj", "skins", "veh", "weapons"}) {
            String[] assets = UiAssets.listFiles(host, "inv/" + folder); if (assets != null)
            for (String a : assets) assetPaths.add(folder + "/" + a); } }
            catch (Exception e) {Log.e(TAG, "assets: " + e.getMessage()); }
        }
    }

    /**
     * Personal paging only moves the local page, never below 0; side-container paging asks the
     * host with "pg <n>".
     */
    public final void changePage(boolean personal, int target) {
        if (personal) { page = Math.max(0, target); refresh(); } else sendEvent("pg " + target);
    }

    /**
     * Dimmed, rounded, clickable layer that covers the panel and stops taps reaching the controls
     * beneath.
     */
    public final View makeOverlay() {
        FrameLayout overlay = new FrameLayout(host);
        overlay.setBackground(layoutHelper.createRoundedDrawable(0x9908090A, 1.6f));
        overlay.setClickable(true);
        return overlay;
    }

    /**
     * Does nothing before a refresh has made the message view. Each call restarts the MESSAGE_MS
     * timer, so a new note always gets its full display time.
     */
    public final void showMessage(String text, boolean disabled, boolean warn) {
        if (messageView == null) return;
        messageView.setText(text);
        // Kind 2 shows light text, kind 1 shows COLOR_LIGHT_GREEN, and anything else shows red.
        messageView.setTextColor(warn ? COLOR_TEXT_LIGHT : disabled ?
        COLOR_LIGHT_GREEN : COLOR_RED);
        messageView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideMessageTask);
        handler.postDelayed(hideMessageTask, MESSAGE_MS);
        }

    /**
     * The first character picks the folder and extension, so "v411" becomes "veh/411.webp". A
     * token shorter than 2, an unknown prefix or a file missing from assetPaths gives null.
     */
    public final String resolveAssetPath(String token) {
        if (token == null || token.length() < 2) return null;
        String key = token.substring(1), path;
        switch (token.charAt(0)) {
            case 'v': path = "veh/" + key + ".webp"; break;
            case 'o': path = "obj/" + key + ".webp"; break;
            case 'w': path = "weapons/" + key + ".png"; break;
            case 's': path = "skins/" + key + ".webp"; break;
            default: return null;
        }
        return assetPaths.contains(path) ? path : null;
    }

    /**
     * When a text field has focus and the keyboard is up, the wrapper moves up just enough that
     * the field's bottom sits 2 units above the keyboard; otherwise it returns to 0. The current
     * translation is added back, so repeated calls give the same target. With root height 1000,
     * keyboard 400 and a 30-pixel margin, a field ending at 700 gives target -130.
     */
    public final void updateKeyboardOffset() {
        if (!visible || layoutHelper == null || root.getChildCount() < 2) return;
        View wrap = root.getChildAt(1);
        View fc = root.findFocus();
        // поднимаем панель, чтобы поле ввода не закрывалось клавиатурой
        float target;
        if (fc instanceof EditText && imeHeight > 0) {
            int[] location = new int[2];
            fc.getLocationOnScreen(location);
            target = -Math.max(0, location[1] + fc.getHeight()
                - Math.round(wrap.getTranslationY()) - (root.getHeight() - imeHeight - layoutHelper.toPixelSize(2f)));
        } else {
            target = 0f;
        }
        if (wrap.getTranslationY() == target) return;
        wrap.animate().translationY(target).setDuration(180).withEndAction(root::requestLayout).start();
    }

    /**
     * Hides the keyboard for root's window and clears focus; any exception is ignored because the
     * views may already be detached.
     */
    public final void hideKeyboard() {
        try { View fc = root.findFocus();
              InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
              if (imm != null) imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
              if (fc != null) fc.clearFocus(); } catch (Exception ignored) {}
    }

    /**
     * Focus is requested first because the input service only shows the keyboard for the view that
     * has focus.
     */
    public final void showKeyboard(EditText edit) {
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT); }

    /**
     * Returns the given fallback typeface when the font resource cannot be loaded, and logs the
     * reason.
     */
    public final Typeface loadFont(int id, Typeface fallback) { try { Typeface tf = ResourcesCompat.getFont(host, id); if (tf != null) return tf; } catch (Exception e) { Log.e(TAG, "font: " + e.getMessage()); } return fallback; }

    /**
     * Once the content is taller than maxH, the scroll view's height is fixed to maxH and a new
     * layout is posted.
     */
    public static void clampScrollHeight(int maxH,ScrollView s,View v,int l,int t,int r,int b,int ol,int ot,int or,int ob){if(b-t>maxH){s.getLayoutParams().height=maxH;s.post(s::requestLayout);}}
    /**
     * The child index skips the header row when there is one. The view scrolls only when the
     * chosen row's bottom is below the visible area, and then it brings that bottom to the lower
     * edge.
     */
    public static void scrollToChild(LinearLayout t,int p,String[] h,ScrollView s){View v=t.getChildAt(p+(h[0]!=null?1:0));if(v!=null&&v.getBottom()>s.getHeight())s.scrollTo(0,v.getBottom()-s.getHeight());}

    /**
     * Sets the fill to pct percent of the track's new width, posting the layout only when the
     * width actually changes.
     */
    public static void setBarWidth(int pct, View v, View pv, int l, int t, int r, int b, int ol, int ot, int or, int ob){int w=Math.round((r-l)*pct/100f);if(v.getLayoutParams().width!=w){v.getLayoutParams().width=w;v.post(v::requestLayout);}}
    // === UI event ===

    public final void openScreen(JSONObject args) {
        // With the "re" flag, a screen that was hidden reopens on its previous page; every other
        // open starts at page 0. All other state is reset before the new state is applied.
        int prevPage = args.optInt("re", 0) != 0 && !visible ? page : 0;
        viewerMode = "own"; targetName = ""; tab = "b"; skin = 0;
        adminFlag = 0; bagCapacity = 40; petCapacity = 0; bagItems = new HashMap<>();
        petItems = null; equippedItems = new JSONArray(); handItems = new JSONArray(); needs = new JSONArray();
        tradeMode = 0;  sideName = ""; selected = null; craft = null; section = "";
        selectedSlot = -1; selectedItem = null; customHint = ""; selectedPrice = 0;
        infoText = null; infoTitle = null; infoIcon = null; dialog = null; dialogChoice = 0; dialogInput = ""; this.page = prevPage;
        applyState(args);
        boolean wasVisible = visible;
        visible = true;
        root.setVisibility(View.VISIBLE);
        host.setUiScreenVisibleSafe(UI_ID, true);
        // Building waits until root has a size, because initResources derives the scale from
        // root's dimensions.
        Runnable ready = () -> onLayoutReady(wasVisible);
        if (root.getHeight() > 0)
        ready.run(); else root.post(ready);
    }
    
    /**
     * Resources are created only on a fresh open or when they are missing. Insets are requested
     * again so imeHeight is correct for the new tree.
     */
    public final void onLayoutReady(boolean wasVisible) {
        if (!visible) return;
        if (!wasVisible || layoutHelper == null) initResources();
        refresh();
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * The percent is current divided by max, clamped to 0..100. A 100-point meter is low below 30,
     * any other meter below 40%: repair at 350/1000 is 35% and shows orange. A meter made with
     * warning set sends "need <index>" when tapped.
     */
    public final View makeMeter(String labelText, int current, int maxValue, String valueText, float labelWidth, float percentWidth, boolean warning, int statIndex) {
        int percent = Math.max(0, Math.min(100, maxValue > 0 ? Math.round(current * 100f / maxValue) : current));
        boolean low = maxValue == 100 ? current < 30 : percent < 40;
        LinearLayout row = layoutHelper.createHorizontalRow();
        row.addView(makeText(labelText, 1.25f, COLOR_TEXT_MUTED, false), ViewFactory.linearParams(layoutHelper.toPixelSize(labelWidth), -2));
        FrameLayout trackHolder = new FrameLayout(host);
        trackHolder.setBackground(layoutHelper.createRoundedDrawable(0x14FFFFFF, 0.5f));
        View fill = new View(host);
        fill.setBackground(layoutHelper.createRoundedDrawable(low ? COLOR_HIGHLIGHT : 0xFFCFCFCF, 0.5f));
        trackHolder.addView(fill, new FrameLayout.LayoutParams(0, -1));
        // The track's width is known only after layout, so the fill width is applied from a layout
        // listener through setBarWidth.
        trackHolder.addOnLayoutChangeListener((view,l,t,r,b,ol,ot,or,ob) -> setBarWidth(percent,fill,view,l,t,r,b,ol,ot,or,ob));
        row.addView(trackHolder, layoutHelper.setMarginsDp(new LinearLayout.LayoutParams(0, layoutHelper.toPixelSize(0.5f), 1f), 0f, 1f, 0f, 1f));
        TextView valueView = makeText(valueText, 1.25f, !low ? COLOR_TEXT_LIGHT : COLOR_HIGHLIGHT, true);
        valueView.setGravity(Gravity.END);
        row.addView(valueView, ViewFactory.linearParams(layoutHelper.toPixelSize(percentWidth), -2));
        row.setMinimumHeight(layoutHelper.toPixelSize(2.5f));
        
        if (warning) {
            row.setOnClickListener(v -> onNeedClick(statIndex, v));
            ViewFactory.withPressFeedback(row);
        }
        return row;
    }

}
