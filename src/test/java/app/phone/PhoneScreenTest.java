/*
 * Drives the phone UI inside a Robolectric SAMP activity whose engine calls ShadowSAMP records in
 * CALLS. Events go in through onUiEvent as UTF-8 name and value, and after each one the main
 * looper runs for 300 ms so posted work and queued sends finish. sent() keeps only the phone
 * commands and clears CALLS, so each check sees what happened since the previous one. Views are
 * found by a walk over visible views that prefers the topmost match, and taps climb to the nearest
 * clickable ancestor. The static formatters and the contact comparator are tested directly.
 */
package app.phone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.alrivio.launcher.AppRunner;
import ru.alrivio.mobile.core.SAMP;
import ru.alrivio.mobile.core.ShadowSAMP;

/** The phone as the engine drives it: phone: events in through SAMP, taps, what it shows and what it sends. */
@RunWith(AppRunner.class)
@Config(instrumentedPackages = "ru.alrivio.mobile.core", shadows = {ShadowSAMP.class, ShadowSAMP.ShadowAttachEdit.class})
public class PhoneScreenTest {
    // Rebuilt for each test in start(); musicSeekAndVolumeSaved also replaces it partway through.
    SAMP samp;
    // Epoch seconds, the unit of the 't' times the tests put into events.
    long now = System.currentTimeMillis() / 1000;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume. The idle lets start-up work
        // run, and CALLS is cleared so each test sees only its own calls.
        samp = Robolectric.buildActivity(SAMP.class).setup().get();
        idle();
        ShadowSAMP.CALLS.clear();
    }

    // 300 ms is longer than the 200 ms gap the send queue keeps, so a queued command can go out
    // within one idle.
    void idle() { ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); }

    /** An engine event; single quotes stand for the JSON's double quotes. */
    void ev(String name, String value) { samp.onUiEvent(name.getBytes(UTF_8), value.replace('\'', '"').getBytes(UTF_8)); idle(); }

    // Clears CALLS so the opening's own calls do not appear in the next sent().
    void open() { ev("phone:open", "{'n':5551234,'b':1500}"); ShadowSAMP.CALLS.clear(); }

    /** Commands sent to the engine since the last look. */
    List<String> sent() {
        List<String> out = new ArrayList<>();
        // "sendUiEvent phone " is 18 characters long, so substring(18) leaves only the command,
        // such as dial 555123.
        for (String c : ShadowSAMP.CALLS) if (c.startsWith("sendUiEvent phone ")) out.add(c.substring(18));
        ShadowSAMP.CALLS.clear();
        return out;
    }

    View root() { return samp.getWindow().getDecorView(); }

    // Pre-order walk: a hidden view is skipped together with all its children, and a parent's text
    // comes before its children's.
    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The visible texts in screen order, each closed by '|'. */
    String shown() { StringBuilder sb = new StringBuilder("|"); texts(root(), sb); return sb.toString(); }

    // Plain substring checks: a part framed by '|' matches whole texts only, and neighbouring
    // texts in a part must be adjacent in visible order.
    void assertShows(String... parts) { String s = shown(); for (String p : parts) assertTrue(p + " in " + s, s.contains(p)); }

    /** The topmost visible view that matches. */
    static View find(View v, Predicate<View> p) {
        // Children are tried last to first, so the one drawn on top wins. A parent is tested only
        // when none of its children match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return p.test(v) ? v : null;
    }

    /** As a touch goes: to the view, or the nearest clickable one around it. */
    void tap(View v) { while (!v.isClickable()) v = (View) v.getParent(); v.performClick(); idle(); }

    void tap(String text) {
        // Matches the whole text exactly; on a miss the failure message lists everything shown.
        View v = find(root(), x -> x instanceof TextView && text.equals(String.valueOf(((TextView) x).getText())));
        assertNotNull(text + " in " + shown(), v);
        tap(v);
    }

    /** Taps the button that shows only the placeholder drawable of that name. */
    void tapIcon(String drawable) {
        // getIdentifier returns 0 for an unknown name. shadowOf gives the resource id each
        // ImageView's drawable was created from.
        int id = samp.getResources().getIdentifier(drawable, "drawable", samp.getPackageName());
        View v = find(root(), x -> x instanceof ImageView && ((ImageView) x).getDrawable() != null
                && shadowOf(((ImageView) x).getDrawable()).getCreatedFromResId() == id);
        assertNotNull(drawable + " in " + shown(), v);
        tap(v);
    }

    /** The call banner's round buttons carry their word below them. */
    void tapAbove(String label) {
        // Goes from the label to its parent and taps the parent's first child, the round button.
        // tap() then climbs from there to a clickable view.
        tap(((ViewGroup) find(root(), x -> x instanceof TextView && label.contentEquals(((TextView) x).getText())).getParent()).getChildAt(0));
    }

    // Fields are found by the tag in: followed by the name. The idle lets the screen react to the
    // new text.
    void type(String field, String text) { ((EditText) root().findViewWithTag("in:" + field)).setText(text); idle(); }

    // Back goes through the activity's onKeyDown, the same path as the hardware key.
    void back() { samp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); idle(); }

    @Test
    public void homeGridAndDock() {
        // phone:on is answered with hello even before the phone is opened.
        ev("phone:on", "");
        assertEquals(List.of("hello"), sent());
        ev("phone:open", "{'n':5551234,'b':1500,'sim':1,'u':3}");
        assertTrue(ShadowSAMP.CALLS.contains("setUiScreenVisible true"));
        // Number, balance and SIM cards; the grid; the dock with the unread SMS count from "u".
        assertShows("|5551234|1 500 $|SIM выключена|Транспорт|Жильё|", "|Помощь|Меню|", "|Телефон|Контакты|3|SMS|Такси|");
        // Drains the commands from the opening so the next check sees only the tap's command.
        sent();
        tap("Помощь");
        // Помощь sends app help. Контакты sends con and shows Загрузка… until phone:con arrives.
        assertEquals(List.of("app help"), sent());
        tap("Контакты");
        assertEquals(List.of("con"), sent());
        assertShows("|Контакты|", "|Загрузка…|");
    }

    @Test
    public void keypadDialsAndSaysWhenEmpty() {
        open();
        tap("Телефон");
        // With nothing dialled, the call icon shows a hint and sends nothing.
        tapIcon("ph_icf_call");
        assertShows("|Наберите номер|");
        for (String d : "55512345".split("")) tap(d);
        tapIcon("ph_ic_backspace");
        // Eight digits minus one backspace leave 555123; the balance line also shows the 1 $ call
        // price.
        assertShows("|555123|", "|Счёт 1 500 $ · звонок 1 $|");
        tapIcon("ph_icf_call");
        assertEquals(List.of("dial 555123"), sent());
        assertShows("|Номер телефона|");
    }

    @Test
    public void recentCallsKeepTheMissedCountAndRedial() {
        open();
        // A call with k 2 is listed as missed, and its colour code and underscore are dropped from
        // the name.
        ev("phone:recadd", "{'k':2,'f':'{FF0000}Ivan_Petrov','n':777,'t':" + (now - 60) + "}");
        // Slip: a call's "n" (the other side's number) no longer overwrites the missed-call count.
        ev("phone:call", "{'s':1,'f':'Boris','n':888}");
        // A call that starts and ends, with s 1 and then s 0, leaves the missed count at 1.
        ev("phone:call", "{'s':0}");
        ev("phone:state", "{}");
        // The dock shows the missed count 1 just before Телефон.
        assertShows("|1|Телефон|");
        tap("Телефон");
        // A missed call opens the app on the recent calls.
        assertShows("|Ivan Petrov|Пропущенный · ");
        tap("Ivan Petrov");
        // Tapping a recent call redials its number.
        assertEquals(List.of("dial 777"), sent());
    }

    @Test
    public void serviceCallsAskFirstAndCanBeCancelled() {
        open();
        tap("Такси");
        assertShows("|Вызвать такси? Дождитесь водителя после того, как он примет заказ|Вызвать такси|Отмена|");
        // Отмена closes the taxi prompt; neither this nor the navigation taps that follow send
        // anything.
        tap("Отмена");
        assertFalse(shown().contains("Вызвать такси?"));
        tap("Телефон");
        tap("Службы");
        tap("Полиция");
        tap("Вызвать полицию");
        assertEquals(List.of("svc 1"), sent());
        // phone:state with s 1 marks the police call as active, so the service card offers
        // Отменить.
        ev("phone:state", "{'s':1}");
        assertShows("|Полиция|Вызов отправлен - ждите на месте|Отменить|");
        tap("Полиция");
        tap("Отменить вызов");
        // Cancelling sends the same svc 1 command as the call did.
        assertEquals(List.of("svc 1"), sent());
    }

    // Each contact is [id, name, account number, last field]. The one with 1 in the last field is
    // listed first and shown в сети. bl holds the blacklist and max gives the 50 shown as the
    // limit.
    static final String CONTACTS = "{'c':[[1,'Boris',999,0],[2,'{FF0000}Anna_K',888,0],[3,'Ivan_Petrov',777,1]],'bl':[[9,'Bad_Guy',555]],'max':50}";

    @Test
    public void contactsSearchCardCallSmsRenameDelete() {
        open();
        tap("Контакты");
        ev("phone:con", CONTACTS);
        // Colour codes and underscores are removed from names. Initials are the first letters of
        // two name parts, so Ivan_Petrov gives IP, while a one-word name takes its first two
        // letters, so Boris gives BO.
        assertShows("|Чёрный список|1 человек|Контакты · 3 из 50|IP|Ivan Petrov|в сети|AK|Anna K|аккаунт № 888|BO|Boris|");
        // Search ignores case: ann keeps Anna K and drops Boris.
        type("q", "ann");
        assertFalse(shown().contains("Boris"));
        type("q", "zz");
        assertShows("|Никого не нашлось|");
        type("q", "");
        sent();
        tap("Anna K");
        assertShows("|Anna K|не в сети · аккаунт № 888|Позвонить|SMS|Имя|Удалить из контактов|");
        tap("Позвонить");
        // The call uses the contact's id 2, not the number 888.
        assertEquals(List.of("ccall 2"), sent());
        tap("Имя");
        assertEquals("Anna K", ((EditText) root().findViewWithTag("in:ren")).getText().toString());
        // The double space is collapsed to one in the cren command.
        type("ren", "Анна  Кей");
        tap("Сохранить");
        assertEquals(List.of("cren 2 Анна Кей"), sent());
        tap("Удалить из контактов");
        assertShows("|Удалить Anna K из контактов?|Удалить|Отмена|");
        tap("Удалить");
        assertEquals(List.of("cdel 2"), sent());
        // The tap by itself does not change the list: the header still reads 3 из 50.
        assertShows("|Контакты · 3 из 50|");
        tap("Anna K");
        tap("SMS");
        // SMS on the card asks the engine for the list and opens an empty chat with Anna K.
        assertEquals(List.of("sms"), sent());
        assertShows("|Anna K|", "|Напишите первое сообщение|");
        // The list asked for arrives while the chat is open: the chat shows it.
        ev("phone:sms", "{'l':[[10,0,'Anna'," + now + ",0,'привет от Анны',888]]}");
        assertShows("|привет от Анны|");
    }

    @Test
    public void contactsAddAndBlacklist() {
        open();
        tap("Контакты");
        ev("phone:con", CONTACTS);
        sent();
        tapIcon("ph_ic_plus");
        tap("Добавить в контакты");
        assertShows("|Введите ID, ник или номер|");
        // Spaces become single underscores, so John  Smith goes out as John_Smith.
        type("add", "John  Smith");
        tap("Добавить в контакты");
        assertEquals(List.of("cadd John_Smith"), sent());
        tap("Чёрный список");
        assertShows("|Bad Guy|аккаунт № 555|Убрать|");
        tap("Убрать");
        assertShows("|Убрать Bad Guy из чёрного списка?|");
        // The Убрать in the prompt sends bldel with the entry's id, 9.
        tap("Убрать");
        assertEquals(List.of("bldel 9"), sent());
        tapIcon("ph_ic_plus");
        type("bladd", "Bad Two");
        tap("Добавить в чёрный список");
        // The same rule holds for the blacklist: Bad Two goes out as Bad_Two.
        assertEquals(List.of("bladd Bad_Two"), sent());
    }

    @Test
    public void messagesThreadsChatReplyAndIncoming() {
        open();
        tap("SMS");
        // Opening SMS asks for both the message list and the contacts.
        assertEquals(List.of("sms", "con"), sent());
        ev("phone:sms", "{'l':[[10,0,'Ivan',"+ (now - 100) + ",0,'привет',777],[11,1,'Банк'," + (now - 50) + ",0,'Начисление {00FF00}500$',0]]}");
        assertShows("|Ivan|привет|", "|1|", "|Переписки хранятся до выхода из игры|");
        tap("Ivan");
        // Opening a thread marks it seen by number: smsseen 777.
        assertEquals(List.of("smsseen 777"), sent());
        assertShows("|Сегодня|привет|");
        type("reply", "ответ");
        tapIcon("ph_ic_send");
        // The reply goes out as smsk with the number and the text. The engine's phone:smsadd with
        // d 1 then adds it to the chat.
        assertEquals(List.of("smsk 777 ответ"), sent());
        ev("phone:smsadd", "{'k':777,'d':1,'x':'ответ','t':" + now + "}");
        assertShows("|привет|", "|ответ|");
        type("reply", "ответ Ивану");
        back();
        // Two Backs leave the chat and then the messages app, so the next message arrives over the
        // home screen.
        back();
        // A message for a chat that is not open pops up over the home screen and opens that chat.
        ev("phone:smsadd", "{'k':555,'f':'Olga','x':'Привет!','t':" + now + "}");
        // A message timed at now is shown as сейчас.
        assertShows("|Olga|Привет!|сейчас|");
        tap("Olga");
        assertShows("|Olga|", "|Привет!|");
        // A reply typed in another chat is not carried over.
        assertEquals("", ((EditText) root().findViewWithTag("in:reply")).getText().toString());
    }

    @Test
    public void notificationsAndMarkAllRead() {
        open();
        tap("SMS");
        ev("phone:sms", "{'l':[[11,1,'Банк'," + (now - 50) + ",0,'Начисление {00FF00}500$',0]]}");
        sent();
        tap("Уведомления");
        // The Банк entry is listed here with its colour code stripped.
        assertShows("|Отметить все прочитанными|", "|Банк|Начисление 500$|");
        tap("Отметить все прочитанными");
        // Slip: "mark all read" reaches its own handler, markAllRead.
        assertEquals(List.of("smsall"), sent());
        // After smsall, the mark-all button is gone.
        assertFalse(shown().contains("Отметить все прочитанными"));
        tap("Банк");
        // The notification opens under the heading Уведомление, showing its text.
        assertShows("|Банк|", "|Уведомление|Начисление 500$|");
    }

    @Test
    public void newMessageSuggestsContactsAndSendsTheText() {
        open();
        tap("SMS");
        ev("phone:con", CONTACTS);
        ev("phone:sms", "{'l':[]}");
        tapIcon("ph_ic_pen");
        type("to", "iv");
        // iv matches Ivan Petrov, who is suggested under Из контактов.
        assertShows("|Из контактов|IP|Ivan Petrov|");
        tap("Ivan Petrov");
        type("text", "hi");
        sent();
        tap("Отправить");
        // A picked contact is sent to by number, 777, and the chat with him opens.
        assertEquals(List.of("smsk 777 hi"), sent());
        assertShows("|Ivan Petrov|", "|Напишите первое сообщение|");
        back();
        tapIcon("ph_ic_pen");
        tap("Отправить");
        // Отправить with no recipient shows a hint and sends nothing.
        assertShows("|Укажите, кому отправить|");
        // Slip: the new message's Send button sends the typed text, not "mark all read".
        type("to", "Some One");
        type("text", "hello");
        tap("Отправить");
        // A recipient who is not a contact goes by name, with spaces turned into underscores.
        assertEquals(List.of("smsto Some_One hello"), sent());
    }

    @Test
    public void gpsGridListSectionsNumberMarkAndOff() {
        open();
        tap("GPS");
        // Opening GPS asks the engine with gps.
        assertEquals(List.of("gps"), sent());
        // Slips: entry 0 of the grid is not a place (the grid used to index by i % 3 and fail), and 996 m is 1,0 km.
        ev("phone:gps", "{'q':['x',['b1','Банк','bank',996,'#33aaff'],['s2','Заправка','fuel',40,''],['s3','Мэрия','gov',2500,''],"
                + "['s4','Порт','port',12600,'']],'l':[['sec1','Дома','Номера домов',1],['num1','Дом по номеру','Введите номер дома',2],"
                + "['p1','Больница','',0,347]],'m':['Банк',996]}");
        // Distances: 996 m is shown as 1,0 km, 2500 as 2,5 km and 12600 as 13 km, while the list's
        // 347 is shown as 350 м.
        assertShows("|Банк|Метка на карте · 1,0 км|Сбросить|", "|Банк|1,0 км|Заправка|40 м|Мэрия|2,5 км|Порт|13 км|",
                "|Дома|Номера домов|", "|Больница|350 м|");
        View port = find(root(), v -> v instanceof TextView && "Порт".contentEquals(((TextView) v).getText()));
        // The row holding Порт, the fourth place, still has three children.
        assertEquals(3, ((ViewGroup) port.getParent().getParent()).getChildCount());
        tap("Заправка");
        tap("Больница");
        tap("Сбросить");
        // Tapping a place sends gps with its id, and Сбросить sends gpsoff.
        assertEquals(List.of("gps s2", "gps p1", "gpsoff"), sent());
        // An empty mark name removes the mark card.
        ev("phone:gpsmark", "{'n':''}");
        assertFalse(shown().contains("Сбросить"));
        tap("Дома");
        // A section asks for its contents with gps and its id, and shows Загрузка… until phone:gps
        // with s sec1 arrives.
        assertEquals(List.of("gps sec1"), sent());
        assertShows("|Дома|", "|Загрузка…|");
        ev("phone:gps", "{'s':'sec1','t':'Дома','l':[['h1','Дом 1','',0,120]]}");
        assertShows("|Дом 1|120 м|");
        back();
        tap("Дом по номеру");
        tap("Отметить на карте");
        // Without a number, Отметить на карте shows a hint and sends nothing.
        assertShows("|Дом по номеру|", "|Введите номер дома|", "|Введите номер цифрами|");
        type("gnum", "12");
        tap("Отметить на карте");
        // With 12 typed, it sends gpsnum with the entry id and the number.
        assertEquals(List.of("gpsnum num1 12"), sent());
        ev("phone:gpsmark", "{'n':'Дом 12','d':347}");
        back();
        // After Back, the GPS page shows the new mark, with its 347 m given as 350 м.
        assertShows("|Дом 12|Метка на карте · 350 м|Сбросить|");
    }

    // Radios are [name, genre, url, colour] and tracks are [title, artist, url, seconds]; the 185
    // s shows as 3:05.
    static final String MUSIC = "{'r':[['Radio One','Поп','http://127.0.0.1/r1','#ff0000']],"
            + "'p':[['Song','Artist','http://127.0.0.1/s1',185],['Song 2','Artist 2','http://127.0.0.1/s2',60]]}";

    void media() {
        // Each URL is registered with ShadowMediaPlayer with a duration of 185000 ms and a 10 ms
        // preparation delay, so it can be prepared without a network.
        for (String s : new String[]{"r1", "s1", "s2"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/" + s), new ShadowMediaPlayer.MediaInfo(185000, 10));
        open();
        tap("Музыка");
        assertEquals(List.of("muslist"), sent());
        ev("phone:music", MUSIC);
    }

    @Test
    public void musicRadioAndPlaylistControls() {
        media();
        assertShows("|Radio One|Поп|", "|Ничего не играет|Радио и свой плейлист|Выберите станцию или трек|");
        tap("Radio One");
        assertShows("|В эфире · Поп|Прямой эфир|");
        tapIcon("ph_icf_pause");
        assertShows("|Пауза · Поп|");
        // Starting the radio sends mus 1 and pausing it sends mus 0.
        assertEquals(List.of("mus 1", "mus 0"), sent());
        tap("Плейлист");
        tap("Song");
        assertShows("|Song|Artist|0:00|3:05|");
        tapIcon("ph_icf_next");
        assertShows("|Song 2|Artist 2|");
        tapIcon("ph_icf_prev");
        tapIcon("ph_icf_pause");
        assertShows("|Song|Пауза · Artist|");
        tapIcon("ph_icf_play");
        assertShows("|Song|Artist|");
        back();
        // The home screen carries the mini player while a track plays.
        assertShows("|Song|Artist|");
        tapIcon("ph_icf_stop");
        assertFalse(shown().contains("Song"));
        assertEquals(List.of("mus 1", "mus 0", "mus 1", "mus 0"), sent());
    }

    // The two sliders are told apart by thumbColor: the volume slider has a non-zero thumb colour
    // and the seek slider zero. Only sliders with a listener count.
    static boolean slider(View v, boolean volume) {
        return v instanceof SliderWidgets.SliderView && ((SliderWidgets.SliderView) v).listener != null
                && (((SliderWidgets.SliderView) v).thumbColor != 0) == volume;
    }

    void drag(boolean volume, float part) {
        SliderWidgets.SliderView s = (SliderWidgets.SliderView) find(root(), v -> slider(v, volume));
        // The x position is inset by half the horizontal padding on each side, so part 0.5 lands
        // in the middle of the track. A lone ACTION_UP is enough for the slider to report.
        float inset = s.horizontalPadding / 2, t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain((long) t, (long) t, MotionEvent.ACTION_UP, inset + (s.getWidth() - 2 * inset) * part, 1, 0));
        idle();
    }

    @Test
    public void musicSeekAndVolumeSaved() {
        media();
        tap("Плейлист");
        tap("Song");
        drag(false, 0.5f);
        // Half of 185 s is about 92 s, which shows as 1:32, hence the 1:3 prefix. The 600 ms lets
        // the position text update.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertShows("|1:3", "|3:05|");
        drag(true, 0.4f);
        // A volume of 0.4 is stored as 40 under vol in the phone preferences.
        assertEquals(40, samp.getSharedPreferences("phone", 0).getInt("vol", -1));
        samp = Robolectric.buildActivity(SAMP.class).setup().get();
        media();
        // A new activity reads the saved volume back, so the volume slider starts at 0.4.
        assertEquals(0.4f, ((SliderWidgets.SliderView) find(root(), v -> slider(v, true))).progress, 0.01f);
    }

    @Test
    public void callBannerPicksUpHangsUpAndTimes() throws Exception {
        open();
        ev("phone:call", "{'s':2,'f':'Anna_K','n':888}");
        // s 2 is an incoming call: the banner shows the cleaned name, the number and both buttons.
        assertShows("|Anna K|номер 888|Входящий вызов|", "|Ответить|", "|Отклонить|");
        tapAbove("Ответить");
        assertEquals(List.of("pickup"), sent());
        // s 3 with t 65 is a call in progress for 65 s, so the timer reads 01:05, or a few seconds
        // more.
        ev("phone:call", "{'s':3,'f':'Anna_K','n':888,'t':65}");
        // The call started 65 s ago; the timer under the name ticks each second.
        String timer = shown().split("\\|номер 888\\|")[1].split("\\|")[0];
        assertTrue(timer, timer.matches("01:0[5-9]"));
        // A real second and a looper second both pass, so the text has to change whichever clock
        // drives the timer.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(timer, shown().split("\\|номер 888\\|")[1].split("\\|")[0]);
        assertShows("|Завершить|");
        tapAbove("Завершить");
        assertEquals(List.of("hangup"), sent());
        ev("phone:call", "{'s':0}");
        // s 0 ends the call and removes the banner.
        assertFalse(shown().contains("Anna K"));
    }

    @Test
    public void statusNotesShowAWhileOnlyWhenOpen() {
        open();
        // The note is shown with its colour code stripped and is gone within 4 s.
        ev("phone:note", "{'t':'{FF0000}Готово','k':1}");
        assertShows("|Готово|");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(shown().contains("Готово"));
        ev("phone:close", "");
        ev("phone:note", "{'t':'Скрыто','k':1}");
        // After phone:close, a note is not shown.
        assertFalse(shown().contains("Скрыто"));
    }

    @Test
    public void backStepsOutThenCloses() {
        open();
        tap("Контакты");
        sent();
        // Back from an app returns to home; from home it closes the phone and sends close.
        back();
        assertShows("|Транспорт|");
        back();
        assertEquals(List.of("close"), sent());
        assertFalse(shown().contains("Транспорт"));
        // During a call Back closes the phone at once; the engine's phone:close closes without answering.
        open();
        tap("Контакты");
        ev("phone:call", "{'s':1,'f':'Anna'}");
        sent();
        back();
        assertEquals(List.of("close"), sent());
        open();
        ev("phone:close", "");
        assertFalse(shown().contains("Транспорт"));
        assertEquals(List.of("setUiScreenVisible false"), ShadowSAMP.CALLS);
    }

    @Test
    public void sendQueueKeeps200msBetweenCommands() {
        // Three hellos are queued at once. The first goes out immediately and the rest follow at
        // 200 ms intervals: at 199 ms nothing more has gone, at 200 ms one more goes.
        for (int i = 0; i < 3; i++) samp.onUiEvent("phone:on".getBytes(UTF_8), new byte[0]);
        assertEquals(1, sent().size());
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        assertEquals(0, sent().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, sent().size());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(1, sent().size());
    }

    @Test
    public void distanceDateAndPluralRules() {
        // Below 1 km, distances round to 10 m, with 10 м as the least (3 becomes 10 м). 996 rounds
        // to 1000 and so is shown in km, 12600 becomes a whole 13 км, and negative values or NaN
        // give an empty text.
        assertEquals(Arrays.asList("10 м", "350 м", "990 м", "1,0 км", "1,2 км", "13 км", "", ""), Arrays.asList(
                PhoneScreen.formatDistance(3), PhoneScreen.formatDistance(347), PhoneScreen.formatDistance(994),
                PhoneScreen.formatDistance(996), PhoneScreen.formatDistance(1234), PhoneScreen.formatDistance(12600),
                PhoneScreen.formatDistance(-1), PhoneScreen.formatDistance(Double.NaN)));
        // startOfToday is in milliseconds, so it is divided to get the epoch seconds the
        // formatters take.
        long today = PhoneScreen.startOfToday() / 1000;
        assertEquals("09:07", PhoneScreen.formatShortTime(today + 9 * 3600 + 7 * 60));
        // One second before today's start is вчера in short form and Вчера as a relative date.
        assertEquals("вчера", PhoneScreen.formatShortTime(today - 1));
        assertEquals("Вчера", PhoneScreen.formatRelativeDate(today - 1));
        // 2024-03-05 06:07 UTC is 09:07 in the game's fixed GMT+3.
        assertEquals("05.03", PhoneScreen.formatShortTime(1709618820L));
        assertEquals("5 марта", PhoneScreen.formatRelativeDate(1709618820L));
        assertEquals("5 марта 2024, 09:07", PhoneScreen.formatFullDate(1709618820L));
        // 125 s is 2:05; the minutes are not zero-padded.
        assertEquals("2:05", PhoneScreen.formatDuration(125));
        StringBuilder forms = new StringBuilder();
        for (int n : new int[]{1, 2, 5, 11, 12, 21, 22, 111}) forms.append(PhoneScreen.pluralize(n, "один", "два", "пять")).append(' ');
        // 1 and 21 take the first form, 2 and 22 the second, and 5, 11, 12 and 111 the third,
        // because a number ending in 11 to 14 always takes the third.
        assertEquals("один два пять пять пять один два пять ", forms.toString());
    }

    @Test
    public void contactsSortFavouritesFirstThenByCleanName() throws Exception {
        List<JSONArray> list = new ArrayList<>();
        for (String c : new String[]{"[1,'{FF0000}Яна',1,0]", "[2,'Ёжик_Петров',2,0]", "[3,'Борис',3,1]", "[4,'Алла',4,0]"})
            list.add(new JSONArray(c.replace('\'', '"')));
        Collator collator = Collator.getInstance(new Locale("ru"));
        list.sort((a, b) -> PhoneScreen.compareContacts(collator, a, b));
        StringBuilder names = new StringBuilder();
        for (JSONArray c : list) names.append(c.getInt(0));
        // Борис, with 1 in the last field, comes first. Алла, Ёжик_Петров and Яна follow by
        // Russian collation, with Яна's colour code not affecting its place.
        assertEquals("3421", names.toString());
    }
}
