package app.shop;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrivio.mobile.core.SAMP;

public class DonateScreen {
  public static final Map<String, Integer> actionIds = new HashMap<>();
  public static final Object[][] chatLanguages;
  public static final int[] basePrices;
  public static final Object[][] extraItems;
  public LinearLayout pageContent;
  public TextView moneyView;
  public TextView goldView;
  public TextView pageTitle;
  public TextView pageSubtitle;
  public TextView bonusBadge;
  public FrameLayout contentFrame;
  public FrameLayout dialogFrame;
  public ScrollView scrollView;
  public TextView dialogLabel;
  public DonUiFactory ui;
  public JSONObject profile;
  public Offer pendingItem;
  public boolean specialDialog;
  public String focusTag;
  public LinearLayout tabBar;
  public LinearLayout sidebar;
  /**
   * Bound to the main looper, so posted runnables such as hideHint touch views on the UI thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public boolean shown = false;
  public JSONArray kits = new JSONArray();
  public final Map<String, String> formValues = new HashMap<>();
  public String currentTab = "shop";
  public String currentPage = "main";
  public int selectedOption = -1;
  public int familyNumber = 0;
  public final Runnable hideHint = new Runnable() {
    @Override
    public void run() {
      // The hint view is looked up again on each run, and nothing happens if it is not there.
      if (DonateScreen.hintLayout(DonateScreen.this) != null) {
        DonateScreen.hintLayout(DonateScreen.this).setVisibility(8);
      }
    }
  };
  public final SAMP samp;
  public final FrameLayout root;

  public final Offer buildKitItem(int index) {
    JSONArray array = kits.optJSONArray(index);
    if (array == null) {
      return null;
    }
    Offer item = new Offer();
    // Kit rows are positional arrays: index 0 is the id sent in the command, 1 the title, 3 the
    // vehicle model used in the image name, 9 the price. For example, [12, "A", _, 411, ...] gives
    // "dnkit 12" and "veh_411.webp". Returns null when the row is missing or is not an array.
    item.command = "dnkit " + array.optInt(0);
    item.title = array.optString(1);
    item.price = array.optInt(9);
    item.image = "veh_" + array.optInt(3) + ".webp";
    item.description = describeKit(array, false);
    return item;
  }

  public final boolean onEditorAction(Runnable action, TextView view, int actionId, KeyEvent event) {
    // 6 is the IME "done" action
    if (actionId == 6) {
      // With no action given, "done" falls back to onInputDone. Returning true consumes the key
      // event.
      if (action != null) {
        action.run();
      } else {
        onInputDone();
      }
      return true;
    }
    return false;
  }

  public final FrameLayout.LayoutParams cornerParams(int width, int height, float right, float bottom) {
    // 8388693 is bottom|end gravity. The margins are given in dp and converted here.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, 8388693);
    params.rightMargin = ui.dp(right);
    params.bottomMargin = ui.dp(bottom);
    return params;
  }

  public final Offer buildLanguageItem(int id) {
    // The first entry whose id matches wins. If none matches, the result is null. Entry 0 must be
    // an Integer, or the cast throws.
    for (Object[] language : DonateScreen.chatLanguages) {
      if (((Integer) language[0]).intValue() != id) {
        continue;
      }
      Offer item = new Offer();
      item.command = "dnsv " + id;
      item.title = language[1] + " \u044f\u0437\u044b\u043a";
      item.price = parseLevelPrices()[11];
      item.icon = "chat";
      item.description = "\u0421\u0440\u0430\u0437\u0443 \u0432 \u0441\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u0441\u0442\u0432\u0435";
      return item;
    }
    return null;
  }

  public final void onOfferClick(int index, View view) {
    selectItem(offerAt(index));
  }

  public final TextView priceText(int price, float size) {
    return ui.text(DonUiFactory.formatCount(price), size, -28672, ui.accentFont);
  }

  public final Offer buildPowerItem() {
    Offer item = new Offer();
    // With no "st" array, the current level is shown as 0.
    JSONArray array = profile.optJSONArray("st");
    item.command = "dnsv 14";
    item.title = "\u0421\u0438\u043b\u0430: +1 \u0443\u0440\u043e\u0432\u0435\u043d\u044c";
    item.price = parseLevelPrices()[10];
    item.icon = "power";
    item.description = new StringBuilder()
        .append("\u0421\u0435\u0439\u0447\u0430\u0441 \u0443\u0440\u043e\u0432\u0435\u043d\u044c ")
        .append(array != null ? array.optInt(0) : 0).toString();
    return item;
  }

  public final void onFamilyNumberClick(int familyNumber, View view) {
    this.familyNumber = familyNumber;
    render();
  }

  public final void render() {
    if (ui == null) {
      return;
    }
    boolean cases = "cases".equals(currentTab);
    tabBar.removeAllViews();
    addTab("\u041c\u0430\u0433\u0430\u0437\u0438\u043d", !cases, false, "shop");
    addTab("\u041a\u0435\u0439\u0441\u044b", cases, hasNewCases(), "cases");
    moneyView.setText(profile != null ? DonUiFactory.formatMoney(profile.optLong("m", 0L)) : "\u2026");
    goldView.setText(profile != null ? DonUiFactory.formatMoney(profile.optLong("g", 0L)) : "\u2026");
    int multiplier = profile != null ? profile.optInt("x", 0) : 0;
    int sale = profile != null ? profile.optInt("sale", 0) : 0;
    // The top-up multiplier takes precedence over a sale. A multiplier of 1 or less counts as no
    // bonus.
    if (multiplier > 1) {
      bonusBadge.setText("X" + multiplier + " \u043d\u0430 \u043f\u043e\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u0435");
      bonusBadge.setVisibility(0);
    } else if (sale > 0) {
      bonusBadge.setText("-" + sale + "% \u0441\u0435\u0433\u043e\u0434\u043d\u044f");
      bonusBadge.setVisibility(0);
    } else {
      bonusBadge.setVisibility(8);
    }
    sidebar.setVisibility(!cases ? 0 : 8);
    if (!cases) {
      renderSidebar();
    }
    // the sidebar takes the left side of the shop tab, cases use the full width
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
    layoutParams.leftMargin = ui.dp(cases ? 20.0F : 260.0F);
    layoutParams.rightMargin = ui.dp(20.0F);
    layoutParams.topMargin = ui.dp(88.0F);
    layoutParams.bottomMargin = ui.dp(16.0F);
    contentFrame.setLayoutParams(layoutParams);
    String[] page;
    if (cases) {
      page = CASES_PAGE;
    } else {
      page = pageInfo(currentPage);
    }
    pageTitle.setText(page[3]);
    pageSubtitle.setText("vip".equals(page[0]) && profile != null ? vipSubtitle() : page[4]);
    // Read the scroll position before clearing the content, because removing the views resets it.
    // It is restored in a post so it runs after the new content has been laid out.
    int scrollY = scrollView.getScrollY();
    pageContent.removeAllViews();
    View content;
    if (profile == null) {
      content = messageView("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026");
    } else {
      // A failing page builder shows a message instead of breaking the whole screen.
      try {
        content = buildPage(page[0]);
      } catch (Exception exception) {
        Log.e("DonateScreen", "page " + page[0] + ": " + exception);
        content = messageView("\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0440\u0430\u0437\u0434\u0435\u043b");
      }
    }
    pageContent.addView(content, ui.params(-1, -2));
    scrollView.post(() -> restoreScroll(scrollY));
    // The dialog and the focus are re-applied after the rebuild, because the views they refer to
    // were just recreated.
    renderDialog();
    restoreFocus();
  }

  public final Offer buildServiceItem(String key) {
    int[] prices = parseLevelPrices();
    Offer item = new Offer();
    // Keys in actionIds take their price and description from priceFor. All other keys go through
    // the switch below.
    if (actionIds.containsKey(key)) {
      PriceInfo price = priceFor(key);
      JSONArray array = profile.optJSONArray("sl");
      item.command = "dnsv " + actionIds.get(key);
      item.title = "gw".equals(key)
          ? "\u0421\u043d\u044f\u0442\u044c \u043e\u0434\u043d\u043e \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435 GunWarn"
          : "ban".equals(key) ? "\u0421\u043d\u044f\u0442\u044c \u043e\u0434\u0438\u043d \u0431\u0430\u043d"
          : "mu".equals(key) ? "\u0421\u043d\u044f\u0442\u044c \u043c\u0443\u0442"
          : new StringBuilder()
          .append("\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043b\u043e\u0442 \u2116 ")
          .append((array != null ? array.optInt(0) : 0) + 1).toString();
      item.price = price.price;
      item.description = price.description;
      item.icon = iconFor(key);
      return item;
    }
    item.icon = iconFor(key);
    switch (key) {
      case "ph": {
        // resetForm must have run first, so that the key exists and is not null. Every non-digit
        // is stripped, so "12-34 5" becomes "12345".
        String number = formValues.get("ph").replaceAll("\\D+", "");
        JSONArray array = profile.optJSONArray("ph");
        item.command = "dnph " + number;
        item.title = "\u041d\u043e\u043c\u0435\u0440 " + number;
        item.price = prices[5];
        item.description = array != null && array.optInt(0) > 0
            ? "\u0421\u0435\u0439\u0447\u0430\u0441: " + array.optInt(0) : "";
        return item;
      }
      case "rp":
        item.command = "dnrp";
        item.title = "\u041e\u0442\u0440\u0435\u043c\u043e\u043d\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442";
        item.price = prices[13];
        item.description = "\u0422\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442, \u0432 \u043a\u043e\u0442\u043e\u0440\u043e\u043c \u0432\u044b \u0441\u0438\u0434\u0438\u0442\u0435";
        return item;
      case "rs":
        // The raw field value goes into the command. Underscores become spaces only in the title.
        item.command = "dnrs " + formValues.get("rs");
        item.title = "\u0417\u0430\u043d\u044f\u0442\u044c \u0438\u043c\u044f " + formValues.get("rs").replace('_', ' ');
        item.price = prices[4];
        item.description = "\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u043d\u044f\u0442\u044b\u0445 - /rname";
        return item;
      case "fam": {
        // The name is trimmed for both the command and the title. The number comes from the last
        // onFamilyNumberClick.
        String name = formValues.get("fam").trim();
        item.command = "dnfm " + familyNumber + " " + name;
        item.title = "\u0421\u0435\u043c\u044c\u044f \u00ab" + name + "\u00bb";
        item.price = prices[2];
        item.icon = "family";
        item.description = "\u041d\u043e\u043c\u0435\u0440 " + familyNumber
            + " \u00b7 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 - /fmenu";
        return item;
      }
      default:
        return null;
    }
  }

  public final void submitFamily() {
    submit("fam");
  }

  public final void renderDialog() {
    ViewGroup group = dialogFrame;
    if (group == null) {
      return;
    }
    group.removeAllViews();
    // The old label view was just removed, so the reference is cleared until a fill method sets it
    // again.
    dialogLabel = null;
    // This reads as (nothing pending and no special dialog) or profile not loaded. Either case
    // hides the frame.
    if (pendingItem == null && !specialDialog || profile == null) {
      dialogFrame.setVisibility(8);
      return;
    }
    LinearLayout layout = ui.vertical();
    // A clickable card consumes taps, so they do not reach the views behind the dialog.
    layout.setClickable(true);
    layout.setBackground(ui.strokeBackground(-99150049, 536870911, 1.0F, 24.0F));
    layout.setPadding(ui.dp(30.0F), ui.dp(26.0F), ui.dp(30.0F), ui.dp(26.0F));
    layout.setGravity(1);
    if (specialDialog) {
      fillSpecialDialog(layout);
    } else {
      fillPurchaseDialog(layout, pendingItem);
    }
    // The special dialog is wider than the purchase dialog. Gravity 17 centres it in the frame.
    dialogFrame.addView(layout, new FrameLayout.LayoutParams(ui.dp(specialDialog ? 640.0F : 580.0F), -2, 17));
    dialogFrame.setVisibility(0);
  }

  public final Offer buildCrownItem() {
    Offer item = new Offer();
    item.custom = true;
    item.icon = "crown";
    fillCrownFields(item);
    return item;
  }

  public final void onFamilyClick(View view) {
    submit("fam");
  }

  public final void renderSidebar() {
    sidebar.removeAllViews();
    int discount = kitsDiscount();
    for (String[] page : PAGES) {
      boolean selected = page[0].equals(currentPage);
      LinearLayout layout = ui.horizontal();
      layout.setGravity(16);
      layout.setPadding(ui.dp(16.0F), 0, ui.dp(16.0F), 0);
      if (selected) {
        // highlighted background with an accent bar on the left edge
        GradientDrawable background = ui.rounded(570396672, 14.0F);
        GradientDrawable bar = ui.rounded(-28672, 2.0F);
        LayerDrawable layers = new LayerDrawable(new GradientDrawable[]{background, bar});
        // The accent bar is 4x36 dp, inset 12 dp from top and bottom, and pinned to the start
        // edge, centred vertically.
        layers.setLayerInset(1, 0, ui.dp(12.0F), 0, ui.dp(12.0F));
        layers.setLayerSize(1, ui.dp(4.0F), ui.dp(36.0F));
        layers.setLayerGravity(1, 8388627);
        layout.setBackground(layers);
      }
      layout.addView(ui.icon(page[2], selected ? -28672 : -6645084, 24.0F));
      LinearLayout.LayoutParams params = ui.weightParams(1.0F, -2);
      params.leftMargin = ui.dp(14.0F);
      layout.addView(ui.text(page[1], 19.0F, selected ? -1 : -3881780, ui.boldFont), params);
      // Only the kits row can show a discount badge, and only when the discount is above zero. The
      // main row gets a dot instead.
      if ("kits".equals(page[0]) && discount > 0) {
        TextView badge = ui.text("-" + discount + "%", 13.0F, -1, ui.boldFont);
        badge.setBackground(ui.rounded(-38400, 8.0F));
        badge.setPadding(ui.dp(8.0F), ui.dp(3.0F), ui.dp(8.0F), ui.dp(3.0F));
        layout.addView(badge);
      } else if ("main".equals(page[0])) {
        View dot = new View(samp);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(1);
        drawable.setColor(-28672);
        dot.setBackground(drawable);
        layout.addView(dot, ui.params(ui.dp(9.0F), ui.dp(9.0F)));
      }
      layout.setOnClickListener(view -> onPageClick(page, view));
      LinearLayout.LayoutParams rowParams = ui.params(-1, ui.dp(60.0F));
      rowParams.bottomMargin = ui.dp(4.0F);
      sidebar.addView(layout, rowParams);
    }
  }

  public final Offer buildPlatinumItem() {
    Offer item = new Offer();
    // When "pvd" is missing or not positive, the duration falls back to 30 days.
    int days = profile.optInt("pvd", 0) > 0 ? profile.optInt("pvd") : 30;
    item.command = "dnsv 1";
    item.title = "Platinum VIP \u043d\u0430 " + days + " \u0434\u043d.";
    item.price = parseLevelPrices()[1];
    item.icon = "crown";
    item.description = profile.optInt("vip", 0) == 1
        ? "\u041e\u0441\u0442\u0430\u0432\u0448\u0438\u0435\u0441\u044f \u0434\u043d\u0438 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e\u0439 VIP \u043f\u0435\u0440\u0435\u0439\u0434\u0443\u0442 \u0432 Platinum"
        : "\u0415\u0441\u043b\u0438 \u043e\u043d\u0430 \u0443\u0436\u0435 \u0435\u0441\u0442\u044c, \u0441\u0440\u043e\u043a \u043f\u0440\u043e\u0434\u043b\u0438\u0442\u0441\u044f";
    return item;
  }

  public final void onOptionClick(int selectedOption, View view) {
    this.selectedOption = selectedOption;
    render();
  }

  /**
   * Every form key is given a non-null value, because buildServiceItem calls replaceAll and trim
   * on these values without checking.
   */
  public final void resetForm() {
    formValues.put("days", "30");
    formValues.put("nm", "");
    formValues.put("rs", "");
    formValues.put("ph", "");
    formValues.put("fam", "");
  }

  public final boolean isAvailable() {
    return true;
  }

  public final void onKitClick(int index, View view) {
    selectItem(buildKitItem(index));
  }

  public final void restoreFocus() {
    // After render rebuilds the inputs, the field with the remembered tag gets focus back, with
    // the cursor at the end of its text.
    String tag = this.focusTag;
    if (tag != null) {
      View container = root;
      if (container != null) {
        View view = container.findViewWithTag(tag);
        if (view instanceof EditText) {
          view.requestFocus();
          EditText text = (EditText) view;
          text.setSelection(text.getText().length());
        }
      }
    }
  }

  /**
   * One purchasable entry. command is the text sent on purchase, and image or icon chooses its
   * artwork.
   */
  public static class Offer {
    public String command;
    public String title;
    public String description;
    public String image;
    public String icon;
    public int price;
    public boolean custom;
  }

  public static class PriceInfo {
    public int price;
    public String title;
    public String subtitle;
    public String icon;
    public boolean enabled;
    public boolean selected;
    public boolean highlighted;
    public int count;
    public Runnable action;
    /**
     * Starts empty, not null, so it can be displayed without a null check.
     */
    public String description = "";
  }
}
