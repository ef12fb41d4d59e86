/*
 * These tests drive the donate shop inside the SAMP activity: engine messages go in through
 * onUiEvent, the shop's views are clicked or typed into, and the tests check what is shown and
 * what goes back to the engine. The two SAMP shadows record outgoing calls as strings in the
 * static ShadowSAMP.CALLS list, and sent() keeps only the shop's commands. The tests read the
 * private mDonate and mMenu fields by reflection and find views by their exact text. openShop
 * sends the page, catalog and profile messages in that order and then clears the log, so each
 * test's sent() list holds only its own commands.
 */
package app.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.phone.MenuPanel;
import ru.alrivio.launcher.AppRunner;
import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ShadowSAMP;

/** The donate shop inside the game activity: engine events in through SAMP, taps, what is shown and sent. */
@RunWith(AppRunner.class)
@Config(instrumentedPackages = "ru.alrivio.mobile.core", shadows = {ShadowSAMP.class, ShadowSAMP.ShadowAttachEdit.class})
public class DonateScreenTest {
    // A non-breaking space and G end every gold price, both in the offer rows and on the buttons.
    static final String G = "\u00a0G";
    // Two kits, one car and two cases. The main page's "Купить набор" offer costs 900 and buys kit
    // 13, as offerShowsCostBalanceAndRemainder and shopPagesBuyTheirOffers check.
    static final String CATALOG = "{\"c\":1,\"kits\":[[12,\"Старт\",100000,411,\"Infernus\",500000,7,20000,2,300,200,100],"
            + "[13,\"Про\",200000,560,\"Sultan\",800000,9,30000,1,900,500,500]],"
            + "\"cars\":[[560,\"Sultan\",\"спорт\",800]],\"cases\":[[1,\"Малый\",50,0,0,\"- шапки\",0],[2,\"Большой\",150,0,0,\"- машины\",0]]}";
    // Its g value of 1000 becomes the "На счёте" gold in every offer, and its m value fills the
    // money balance. servicesCheckTheirFormsAndBuy swaps the nm triple to show a pending name
    // request.
    static final String PROFILE = "{\"g\":1000,\"m\":50000,\"n\":\"Vasya_Pupkin\",\"p\":[20,900,300,100,200,150,80,90,5,120,40,60,0,70],"
            + "\"cs\":[0,2],\"ab\":[[\"Навык Стрельба\",3]],\"st\":[2,0],\"ln\":[1,0,0,0,0,0],\"fn\":[7,8],\"car\":[411,0],\"gw\":[1,0,0],"
            + "\"ban\":1,\"mu\":[90,30],\"sl\":[1,3],\"ph\":[0,1],\"nm\":[0,\"\",0],\"lvl\":5}";

    SAMP samp;
    DonateScreen shop;
    MenuPanel menu;

    // CALLS is static, so it is cleared before the build to drop what earlier tests left. It is
    // cleared again after setup to drop the calls the activity made while starting.
    @Before
    public void open() throws Exception {
        ShadowSAMP.CALLS.clear();
        samp = Robolectric.buildActivity(SAMP.class).setup().get();
        shop = (DonateScreen) field("mDonate");
        menu = (MenuPanel) field("mMenu");
        ShadowSAMP.CALLS.clear();
    }

    // Throws NoSuchFieldException if SAMP has no field of that name.
    Object field(String name) throws Exception {
        Field f = SAMP.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(samp);
    }

    // onUiEvent takes raw bytes, so both strings are encoded as UTF-8 to keep the Cyrillic intact.
    // Idling 300 ms runs posted UI work and lets one queued command go out.
    void event(String name, String value) {
        samp.onUiEvent(name.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    void openShop() {
        event("pmenu:page", "{\"p\":\"donate\"}");
        event("pmenu:don", CATALOG);
        event("pmenu:don", PROFILE);
        ShadowSAMP.CALLS.clear();
    }

    /** What went to the engine as "dnPhone" commands. */
    static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (String call : ShadowSAMP.CALLS) {
            // "sendUiEvent dnPhone " is 20 characters, so substring(20) leaves the command and its
            // arguments, e.g. "dnkit 13".
            if (call.startsWith("sendUiEvent dnPhone ")) out.add(call.substring(20));
        }
        return out;
    }

    // Depth-first and pre-order, matching the whole text exactly. The list is therefore in
    // view-tree order, which lets tests pick the second match with get(1).
    static List<TextView> all(View root, String text, List<TextView> out) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) out.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), text, out);
        }
        return out;
    }

    static TextView find(View root, String text) {
        List<TextView> found = all(root, text, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the first view showing text (or the row that holds it) and lets the send queue drain. */
    static void tap(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    // Relies on the screen reacting to setText, e.g. the offer name changing when days are typed.
    void type(String tag, String text) {
        ((EditText) shop.container.findViewWithTag(tag)).setText(text);
    }

    /** The label-value rows of the open offer: Стоимость, На счёте, Останется / Не хватает. */
    String rows() {
        StringBuilder out = new StringBuilder();
        for (String label : new String[]{"Стоимость", "На счёте", "Останется", "Не хватает"}) {
            TextView v = find(shop.bottomPanel, label);
            // Each row holds the label at index 0 and its value at index 1. A missing label is
            // skipped, so only one of "Останется" and "Не хватает" appears.
            if (v != null) out.append(label).append(' ').append(((TextView) ((ViewGroup) v.getParent()).getChildAt(1)).getText()).append("; ");
        }
        return out.toString();
    }

    @Test
    public void donatePageOpensTheShopAndOtherPagesTheMenuPanel() throws Exception {
        event("pmenu:page", "{\"p\":\"car\"}");
        assertEquals(View.GONE, shop.container.getVisibility());
        assertEquals("Транспорт", menu.titleView.getText().toString());
        event("pmenu:page", "{\"p\":\"donate\"}");
        assertEquals(View.VISIBLE, shop.container.getVisibility());
        assertTrue(menu.isOpen);
        // While the shop is open the screen mask combines 4 with the menu panel's own id. Closing
        // resets it to 0, and the close event sends nothing beyond the first "dn".
        assertEquals(4 | MenuPanel.SCREEN_ID, field("mUiScreens"));
        assertEquals(Arrays.asList("dn"), sent());
        assertNotNull(find(shop.bodyLayout, "Загрузка…"));
        event("pmenu:close", "");
        assertEquals(View.GONE, shop.container.getVisibility());
        assertFalse(menu.isOpen);
        assertEquals(0, field("mUiScreens"));
        assertEquals(Arrays.asList("dn"), sent());
    }

    @Test
    public void donFillsCatalogAndProfile() {
        event("pmenu:page", "{\"p\":\"donate\"}");
        event("pmenu:don", CATALOG);
        // A catalog alone keeps the loading text; the page is built only after a profile arrives.
        assertNotNull(find(shop.bodyLayout, "Загрузка…"));
        event("pmenu:don", PROFILE);
        // Thousands are grouped with a non-breaking space, so 1000 shows as "1 000".
        assertEquals("1\u00a0000", shop.goldView.getText().toString());
        assertEquals("50\u00a0000", shop.balanceMoney.getText().toString());
        assertNotNull(find(shop.bodyLayout, "Старт"));
        assertNotNull(find(shop.bodyLayout, "Sultan"));
        // the kit costs 200 + 100 + its case (150) apart: 300 is 33 % less
        assertNotNull(find(shop.sidebar, "-33%"));
        // a second profile replaces the first, the catalog stays
        event("pmenu:don", "{\"g\":5,\"p\":[]}");
        assertEquals("5", shop.goldView.getText().toString());
        assertNotNull(find(shop.bodyLayout, "Старт"));
    }

    @Test
    public void textChunksAreJoinedIntoTheVipListAndCityCards() {
        openShop();
        tap(shop.sidebar, "VIP");
        // Opening VIP asks for text 0, and the replies come back keyed 500.
        assertEquals(Arrays.asList("dntx 0"), sent());
        assertNotNull(find(shop.bodyLayout, "Загрузка…"));
        event("pmenu:text", "{\"k\":500,\"n\":2,\"p\":1,\"t\":\"- Гараж [30 дн.]\"}");
        event("pmenu:text", "{\"k\":500,\"n\":2,\"p\":2,\"t\":\"- лишнее\"}");
        // Chunks 1 and 2 of 2+1 pieces are held until chunk 0 arrives. Then the joined text is
        // parsed: the colour code is dropped, and "[30 дн.]" is shown as "  30 дн.".
        assertNotNull(find(shop.bodyLayout, "Загрузка…"));
        event("pmenu:text", "{\"k\":500,\"n\":2,\"p\":0,\"t\":\"{FF9000}Какие возможности:\\n- Сейф Только Platinum VIP\\n\"}");
        assertNull(find(shop.bodyLayout, "Загрузка…"));
        assertNotNull(find(shop.bodyLayout, "Сейф"));
        assertNotNull(find(shop.bodyLayout, "Гараж  30 дн."));
        ShadowSAMP.CALLS.clear();
        tap(shop.sidebar, "В городе");
        // The four requests leave one per 200 ms, so the looper needs a full second to send them
        // all.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("dntx 4", "dntx 5", "dntx 6", "dntx 7"), sent());
        // a chunk count that changes starts the text again
        event("pmenu:text", "{\"k\":504,\"n\":2,\"p\":0,\"t\":\"старое\"}");
        event("pmenu:text", "{\"k\":504,\"n\":1,\"p\":0,\"t\":\"Одежда в магазинах\\n[Y >> Магазин]\"}");
        assertNotNull(find(shop.bodyLayout, "Одежда в магазинах"));
        assertNotNull(find(shop.bodyLayout, "Y » Магазин"));
        // Texts 5 to 7 were never answered, so their three cards still show the loading text.
        assertEquals(3, all(shop.bodyLayout, "Загрузка…", new ArrayList<>()).size());
    }

    @Test
    public void noteShowsTheNoticeAndSuccessClearsTheForms() {
        openShop();
        tap(shop.sidebar, "Услуги");
        type("ph", "12345");
        // k 0 shows the notice without its colour code and keeps typed form values. k 1 clears
        // them, and a later profile refresh shows the cleared field. The bar hides again within
        // five seconds.
        event("pmenu:note", "{\"t\":\"{FF0000}Ошибка\",\"k\":0}");
        assertEquals(View.VISIBLE, shop.balanceBar.getVisibility());
        assertEquals("Ошибка", shop.balanceText.getText().toString());
        assertEquals("12345", shop.formValues.get("ph"));
        event("pmenu:note", "{\"t\":\"Готово\",\"k\":1}");
        assertEquals("", shop.formValues.get("ph"));
        event("pmenu:don", PROFILE);
        assertEquals("", ((EditText) shop.container.findViewWithTag("ph")).getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, shop.balanceBar.getVisibility());
    }

    @Test
    public void closeXHidesTheShopAndSendsClose() {
        openShop();
        tap(shop.container, "\u00d7");
        assertEquals(View.GONE, shop.container.getVisibility());
        assertEquals(Arrays.asList("close"), sent());
        // Besides sending "close", the shop tells the engine to hide its UI screen.
        assertTrue(ShadowSAMP.CALLS.contains("setUiScreenVisible false"));
    }

    @Test
    public void sidebarCategoriesAndTheCasesTabShowTheirPages() {
        openShop();
        // Each row gives the sidebar label, the title it should set, and a text that must appear
        // on that page.
        String[][] pages = {{"Главное", "Доступно сейчас", "Купить набор"}, {"Наборы", "Наборы", "СТОИМОСТЬ НАБОРА"},
                {"Транспорт", "Транспорт", "спорт"}, {"VIP", "VIP", "Platinum"}, {"Услуги", "Услуги", "Снять бан"},
                {"Семья", "Семья", "НОМЕР СЕМЬИ"}, {"Навыки", "Навыки", "Навыки персонажа"}, {"В городе", "В городе", "Бизнес"}};
        for (String[] page : pages) {
            tap(shop.sidebar, page[0]);
            assertEquals(page[1], shop.nameView.getText().toString());
            assertNotNull(page[2], find(shop.bodyLayout, page[2]));
        }
        tap(shop.headerLayout, "Кейсы");
        assertEquals("Кейсы", shop.nameView.getText().toString());
        // The active tab's dark text stands on the shop's orange.
        GradientDrawable tab = (GradientDrawable) ((View) find(shop.headerLayout, "Кейсы").getParent()).getBackground();
        assertEquals(DonUiFactory.COLOR_ORANGE, tab.getColors()[1]);
        // The cases tab hides the sidebar. Returning to "Магазин" restores the last category, "В
        // городе".
        assertEquals(View.GONE, shop.sidebar.getVisibility());
        assertNotNull(find(shop.bodyLayout, "Открыть · 2"));
        tap(shop.headerLayout, "Магазин");
        assertEquals("В городе", shop.nameView.getText().toString());
    }

    @Test
    public void offerShowsCostBalanceAndRemainder() {
        openShop();
        tap(shop.bodyLayout, "Купить набор");
        // 1000 gold minus the 900 cost leaves 100.
        assertEquals("Стоимость 900" + G + "; На счёте 1\u00a0000" + G + "; Останется 100" + G + "; ", rows());
        tap(shop.bottomPanel, "Отмена");
        assertEquals(View.GONE, shop.bottomPanel.getVisibility());
        tap(shop.sidebar, "VIP");
        tap(shop.bodyLayout, "Выбрать");
        // VIP costs the day price times the days, typed days are capped at 200
        assertEquals("Стоимость 600" + G + "; На счёте 1\u00a0000" + G + "; Останется 400" + G + "; ", rows());
        // 30 days cost 600, so the day price is 20. 250 is capped to 200, giving 200 × 20 = 4000
        // against 1000 on account, which shows "Не хватает 3 000". Zero days disables the action
        // button.
        type("days", "250");
        assertEquals("Временная VIP на 200 дн.", shop.offerNameView.getText().toString());
        assertEquals("Стоимость 4\u00a0000" + G + "; На счёте 1\u00a0000" + G + "; Не хватает 3\u00a0000" + G + "; ", rows());
        type("days", "0");
        assertFalse(shop.actionButton.isEnabled());
        tap(shop.bottomPanel, "90 дн.");
        tap(shop.bottomPanel, "Пополнить счёт");
        assertNotNull(find(shop.bottomPanel, "Пополнение счёта"));
        // A click on the panel itself closes it. The only command sent is the VIP page's text
        // request, so nothing was bought.
        shop.bottomPanel.performClick();
        assertEquals(View.GONE, shop.bottomPanel.getVisibility());
        assertEquals(Arrays.asList("dntx 0"), sent());
    }

    // Selects an offer, then confirms it in the bottom panel.
    void buy(View root, String text) {
        tap(root, text);
        tap(shop.bottomPanel, "Купить");
    }

    @Test
    public void shopPagesBuyTheirOffers() {
        openShop();
        buy(shop.bodyLayout, "Купить набор");
        // The second "Купить" here buys case 2. "Открыть · 2" sends dnco 2 from a plain tap with
        // no confirmation.
        buy(shop.bodyLayout, "Купить");
        all(shop.bodyLayout, "Купить", new ArrayList<>()).get(1).performClick();
        tap(shop.bottomPanel, "Купить");
        tap(shop.sidebar, "Наборы");
        tap(shop.bodyLayout, "01");
        buy(shop.bodyLayout, "Купить набор");
        tap(shop.headerLayout, "Кейсы");
        tap(shop.bodyLayout, "Открыть · 2");
        tap(shop.headerLayout, "Магазин");
        tap(shop.sidebar, "VIP");
        buy(shop.bodyLayout, "Выбрать");
        all(shop.bodyLayout, "Выбрать", new ArrayList<>()).get(1).performClick();
        tap(shop.bottomPanel, "Купить");
        tap(shop.sidebar, "Навыки");
        buy(shop.bodyLayout, "+1 · 40" + G);
        buy(shop.bodyLayout, "+1");
        buy(shop.bodyLayout, "Японский");
        tap(shop.sidebar, "Семья");
        // " ab " is trimmed to two characters and refused with the length notice, sending nothing.
        // Trimmed "Стая" is accepted and sent with the chosen number 8.
        tap(shop.bodyLayout, "8");
        type("fam", " ab ");
        tap(shop.bodyLayout, "Создать семью");
        assertEquals("Название - от 3 до 30 символов", shop.balanceText.getText().toString());
        type("fam", " Стая ");
        buy(shop.bodyLayout, "Создать семью");
        // One entry per purchase, in order. "dntx 0" comes from opening VIP, not from a purchase.
        assertEquals(Arrays.asList("dnkit 13", "dncar 560", "dncs 2", "dnkit 12", "dnco 2", "dntx 0", "dnvt 30", "dnsv 1",
                "dnsv 14", "dnab 0", "dnsv 17", "dnfm 8 Стая"), sent());
    }

    @Test
    public void servicesCheckTheirFormsAndBuy() {
        openShop();
        tap(shop.sidebar, "Услуги");
        // These five service prices send dnsv 7, 10, 11 and 13, then dnrp.
        for (String price : new String[]{"80", "90", "30", "120", "70"}) buy(shop.bodyLayout, price + G);
        type("ph", "9999");
        tap(shop.bodyLayout, "150" + G);
        // 9999 is below 10 000, so the notice appears. 9000001 is just above the upper bound, so
        // no confirmation panel opens.
        assertEquals("Номер - от 10 000 до 9 000 000", shop.balanceText.getText().toString());
        type("ph", "9000001");
        tap(shop.bodyLayout, "150" + G);
        assertEquals(View.GONE, shop.bottomPanel.getVisibility());
        type("ph", "9000000");
        ((EditText) shop.container.findViewWithTag("ph")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        tap(shop.bottomPanel, "Купить");
        // The typed space is removed before sending, as the expected "dnrs" argument shows.
        type("rs", "Ivan Ivanov");
        buy(shop.bodyLayout, "200" + G);
        type("nm", "Petr_Petrov");
        tap(shop.bodyLayout, "100" + G + " · отправить");
        // A profile with a pending name request shows "Отменить заявку", which sends dnnx
        // directly.
        event("pmenu:don", PROFILE.replace("\"nm\":[0,\"\",0]", "\"nm\":[1,\"Petr_Petrov\",0]"));
        tap(shop.bodyLayout, "Отменить заявку");
        assertEquals(Arrays.asList("dnsv 7", "dnsv 10", "dnsv 11", "dnsv 13", "dnrp", "dnph 9000000", "dnrs IvanIvanov",
                "dnnm Petr_Petrov", "dnnx"), sent());
    }

    @Test
    public void topUpPanelSendsItsCommandsOnePer200msAndOpensTheStore() {
        openShop();
        tap(shop.container, "1\u00a0000");
        assertNotNull(find(shop.bottomPanel, "Пополнение счёта"));
        TextView x = find(shop.bottomPanel, "\u00d7");
        ((ViewGroup) x.getParent()).getChildAt(0).performClick();
        assertEquals(View.GONE, shop.bottomPanel.getVisibility());
        tap(shop.container, "1\u00a0000");
        View get = find(shop.bottomPanel, "Получить золото");
        // Both clicks are queued. The first goes out at once and the second only after 200 ms, so
        // 199 ms still leaves one.
        get.performClick();
        get.performClick();
        assertEquals(Arrays.asList("dnget"), sent());
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(1, sent().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(2, sent().size());
        // The gold exchange closes the shop and sends "go goldtrade" after the two queued gets.
        tap(shop.bottomPanel, "Биржа золота");
        assertEquals(View.GONE, shop.container.getVisibility());
        assertEquals(Arrays.asList("dnget", "dnget", "go goldtrade"), sent());

        openShop();
        tap(shop.container, "1\u00a0000");
        tap(shop.bottomPanel, "Открыть магазин на сайте");
        // The website option starts a browser intent that carries the profile's nick. It also
        // closes the shop and sends "close".
        Intent started = Shadows.shadowOf(samp).getNextStartedActivity();
        assertEquals("https://shop.example/store?nick=Vasya_Pupkin", started.getDataString());
        assertEquals(View.GONE, shop.container.getVisibility());
        assertEquals(Arrays.asList("close"), sent());
    }
}
