/*
 * Robolectric tests drive HomeActivity through the object the page calls as AlrivioBridge and
 * check what reaches the host: state JSON, started intents, toasts, the settings ini, preferences
 * and WebView traffic. One CDN server and one game server from StandIns serve the whole class;
 * servers() starts them and stop() closes them. open() builds a new HomeActivity for each test and
 * looks up its WebView and bridge. Results made in the background are waited for with
 * StandIns.await, and main-thread posts are run by idling the main Looper. The status() helpers
 * call the private onServerStatus directly, so the ping-status rules are checked without waiting
 * on the network.
 */
package ru.alrivio.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.alrivio.launcher.StandIns.await;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.ini4j.Wini;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import app.build.AppResources;
import app.config.AppConfig;
import app.webview.LauncherWebView;
import app.webview.WebBridge;
import kotlin.jvm.functions.Function0;
import ru.alrivio.launcher.activity.HomeActivity;
import ru.alrivio.launcher.network.SampQuery;
import ru.alrivio.launcher.network.Server;
import ru.alrivio.launcher.utils.PreferencesHelper;
import ru.alrivio.launcher.utils.VoiceSettingsStore;
import ru.alrivio.mobile.R;

/** Home (issue 3): the page's bridge calls reach the host; status, nickname, play, news, voice settings. */
@RunWith(AppRunner.class)
public class HomeTest {
    /**
     * Shared by all tests of the class: servers() sets both before the first test and stop()
     * closes both after the last.
     */
    static StandIns cdn;
    static StandIns game;

    /**
     * Set anew by open() for each test, so no test sees another test's activity.
     */
    HomeActivity home;
    WebView web;
    WebBridge bridge;

    @BeforeClass
    public static void servers() throws Exception {
        cdn = StandIns.cdn(Paths.get("stubs/cdn"));
        // The tests expect this server to report 12 players online of 500 and to ask for a
        // password when joining.
        game = StandIns.game("12", "500", "secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        cdn.stop();
        game.stop();
    }

    @Before
    public void open() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The WebView is found by its tag under the launcher container, and the bridge by its
        // JavaScript interface name; renaming either breaks every test here.
        web = home.findViewById(AppResources.Ids.launcherContainer).findViewWithTag("launcherWebView");
        bridge = (WebBridge) shadowOf(web).getJavascriptInterface("AlrivioBridge");
    }

    JSONObject state() throws Exception {
        // Parses the bridge's current state JSON; keys such as online appear only once the
        // activity has filled them in.
        return new JSONObject(bridge.getState());
    }

    String started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call sees a given start
        // only once. A link or news intent yields its data URI, any other intent its component
        // class name, and no start yields null.
        return next == null ? null : next.getDataString() != null ? next.getDataString() : next.getComponent().getClassName();
    }

    @Test
    public void serverStatusFromTheStandIn() throws Exception {
        // Waits until the state holds an online count, then reads the counts reported by the game
        // server.
        await(() -> bridge.getState().contains("\"online\""));
        JSONObject s = state();
        assertEquals(12, s.getInt("online"));
        assertEquals(500, s.getInt("max"));
        assertTrue(s.getInt("ping") >= 1);
        // The label follows the measured ping: 250 ms or more gives poor, less gives ok, the same
        // thresholds statusThresholds checks exactly.
        assertEquals(s.getInt("ping") >= 250 ? "poor" : "ok", s.getString("netStatus"));
        // The state is pushed to the page as well.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("LauncherUI.update(JSON.parse("));
    }

    @Test
    public void openExternalStartsTheLinksUrl() {
        App app = App.getInstance();
        // Each pair is a key the page passes to openExternal and the URL the started intent must
        // carry; the last two are written out here instead of read from App.
        String[][] links = {{"site", app.siteUrl}, {"support", app.discordInviteUrl}, {"telegram", app.telegramUrl},
                {"vk", app.vkUrl}, {"discord", app.discordUrl}, {"forum", app.forumUrl},
                {"privacy", "https://launcher.example/privacy"}, {"delete_account", "https://launcher.example/delete-account"}};
        for (String[] link : links) {
            bridge.openExternal(link[0]);
            // The intent is started from a post to the main thread, so the Looper is idled before
            // the start is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The key is the assertion message, so a failure names the link that went wrong.
            assertEquals(link[0], link[1], started());
        }
        // An unknown key starts nothing and shows the link-unavailable toast instead.
        bridge.openExternal("unknown");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started());
        assertEquals(home.getString(R.string.toast_link_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nicknameRules() throws Exception {
        // Input is trimmed before the checks: a blank nick asks for one, fewer than 3 characters
        // is too short, more than 20 too long.
        assertEquals("Введите ник для игры на сервере", bridge.setNick("  "));
        assertEquals("Слишком короткий ник — минимум 3 символа", bridge.setNick("Jo"));
        assertEquals("Слишком длинный ник — максимум 20 символов", bridge.setNick("John_Walkerrrrrrrrrrr"));
        // Each of these fails the format check and gets the hint text from getNickFormatHint,
        // while nova and the three-part name below pass.
        for (String bad : new String[]{"john_walker", "John_walker", "J_Walker", "John", "John_Walker1", "Ab_Cd_Ef_Gh"}) {
            assertEquals(bad, home.getNickFormatHint(), bridge.setNick(bad));
        }
        assertEquals("ok|nova", bridge.setNick("nova"));
        // Success returns ok| plus the trimmed name. It is saved in three places: the NICKNAME
        // preference, the client name in the settings ini and the bridge state.
        assertEquals("ok|John_Walker_Jr", bridge.setNick(" John_Walker_Jr "));
        assertEquals("John_Walker_Jr", PreferencesHelper.getString(home, "NICKNAME"));
        assertEquals("John_Walker_Jr", new Wini(new File(AppConfig.SETTINGS_FILE_PATH)).get("client", "name"));
        assertEquals("John_Walker_Jr", state().getString("nick"));
        // A refused nickname leaves the saved one.
        bridge.setNick("x_y");
        assertEquals("John_Walker_Jr", state().getString("nick"));
    }

    /** The status a ping result gives, as the ping thread hands it to the main thread. */
    String status(SampQuery.Result result, boolean network) throws Exception {
        return status(result, network, 0);
    }

    /** The same, for the ping issued that many pings before the last one. */
    String status(SampQuery.Result result, boolean network, int pingsSince) throws Exception {
        // pingSequence is read so the call can pose as the latest ping, or as an older one by
        // subtracting pingsSince.
        Field sequence = HomeActivity.class.getDeclaredField("pingSequence");
        sequence.setAccessible(true);
        Method m = HomeActivity.class.getDeclaredMethod("onServerStatus", Function0.class, SampQuery.Result.class,
                int.class, Server.class, TextView.class, TextView.class, boolean.class);
        m.setAccessible(true);
        // Null is passed for the callback and both text views, and the first server in the list is
        // used; network says whether the device reports a connection.
        m.invoke(home, null, result, sequence.getInt(home) - pingsSince, home.getServers().get(0), null, null, network);
        return netStatus();
    }

    @Test
    public void statusThresholds() throws Exception {
        // 249 ms is the highest ping still shown as ok, and 250 ms the lowest shown as poor.
        assertEquals("ok", status(new SampQuery.Result(7, 100, 249, false), true));
        assertEquals("poor", status(new SampQuery.Result(7, 100, 250, false), true));
        // A null result is a failed ping: five failures in a row still show checking, and the
        // sixth turns the status to unreachable.
        for (int fail = 1; fail <= 5; fail++) assertEquals("checking", status(null, true));
        assertEquals("unreachable", status(null, true));
        // The last known counts stay in the state.
        assertEquals(7, state().getInt("online"));
        assertEquals(250, state().getInt("ping"));
        // A success starts the count again.
        assertEquals("ok", status(new SampQuery.Result(8, 100, 40, false), true));
        // After a success a single failure is back to checking. With no network, a failure gives
        // offline at once.
        assertEquals("checking", status(null, true));
        assertEquals("offline", status(null, false));
        // A silent server's query (3 tries of 3 s) outlasts the 8 s period, so a newer ping is already
        // queued when each failure arrives: the failures count all the same.
        Field issued = HomeActivity.class.getDeclaredField("pingSequence");
        issued.setAccessible(true);
        assertEquals("ok", status(new SampQuery.Result(8, 100, 40, false), true));
        for (int fail = 1; fail <= 6; fail++) {
            // Each round raises pingSequence by one and reports the failure as one ping old, so
            // every failure arrives with a newer ping already issued; the sixth still reaches
            // unreachable.
            issued.setInt(home, issued.getInt(home) + 1);
            assertEquals(fail > 5 ? "unreachable" : "checking", status(null, true, 1));
        }
        // A failure from a ping issued before the last success is dropped.
        assertEquals("ok", status(new SampQuery.Result(8, 100, 40, false), true));
        // This failure comes from a ping issued one before the success just recorded, so it is
        // ignored and ok stays.
        assertEquals("ok", status(null, true, 1));
    }

    @Test
    public void queryNeedsTheWholeInfoReply() throws Exception {
        // Held in an array so the answering thread, which can capture only effectively final
        // variables, sees the reply swapped in below.
        byte[][] reply = {{1, 0x2C, 0x01, (byte) 0xF4}};
        // Port 0 lets the system pick a free loopback port. Closing the socket at the end of the
        // try makes receive throw, which ends the answering thread.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread answering = new Thread(() -> {
                try {
                    for (byte[] buf = new byte[64]; ; ) {
                        DatagramPacket in = new DatagramPacket(buf, buf.length);
                        server.receive(in);
                        // The answer repeats the first 11 bytes of the received request and
                        // appends the reply bytes; 11 plus 4 gives the 15 bytes noted below.
                        byte[] out = Arrays.copyOf(buf, 11 + reply[0].length);
                        System.arraycopy(reply[0], 0, out, 11, reply[0].length);
                        server.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                } catch (Exception closed) {
                }
            });
            answering.start();
            // 15 bytes: the max players count is cut off.
            assertNull(SampQuery.INSTANCE.query("127.0.0.1", server.getLocalPort(), 300));
            // A fifth byte completes the max-players count, so the same server now yields 300
            // players of 500 with the password flag set.
            reply[0] = new byte[]{1, 0x2C, 0x01, (byte) 0xF4, 0x01};
            SampQuery.Result r = SampQuery.INSTANCE.query("127.0.0.1", server.getLocalPort(), 300);
            assertEquals(300, r.getPlayers());
            assertEquals(500, r.getMaxPlayers());
            assertTrue(r.getPassworded());
        }
    }

    String netStatus() throws Exception {
        // Reads the netStatus string from a freshly parsed state.
        return state().getString("netStatus");
    }

    @Test
    public void networkChangesRecheck() throws Exception {
        await(() -> bridge.getState().contains("\"online\""));
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Loss is simulated by clearing the active network info and calling onLost on every
        // registered callback, directly from the test thread.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        await(() -> bridge.getState().contains("\"netStatus\":\"offline\""));
        shadowOf(cm).setActiveNetworkInfo(info);
        // Restoring the info and calling onAvailable must first show checking rather than a
        // result; a fresh ping must then bring ok or poor.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        await(() -> !bridge.getState().contains("\"netStatus\":\"offline\""));
        assertEquals("checking", netStatus());
        await(() -> bridge.getState().matches(".*\"netStatus\":\"(ok|poor)\".*"));
    }

    /** Game files in place and as the CDN lists them, so the file plan has nothing to do. */
    static void installedGame(Context context) throws Exception {
        // Creates the five game folders in the app's external files dir.
        for (String dir : new String[]{"anim", "audio", "data", "models", "texdb"}) {
            new File(context.getExternalFilesDir(null), dir).mkdirs();
        }
        Path files = Paths.get("stubs/cdn/mobile/files");
        try (Stream<Path> all = Files.walk(files)) {
            // Copies every file under stubs/cdn/mobile/files into the storage dir at the same
            // relative path, replacing what is there.
            for (Path p : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                Path dst = Paths.get(AppConfig.STORAGE_DIR, files.relativize(p).toString());
                Files.createDirectories(dst.getParent());
                Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The CDN manifest becomes the local list, so local and remote lists agree and the file
        // plan finds nothing to fetch.
        Files.copy(Paths.get("stubs/cdn/mobile/manifest.json"), Paths.get(AppConfig.STORAGE_DIR, "wl_files.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void playAsksThePasswordJoinsAndStopsAtTheSessionGate() throws Exception {
        // Without a nickname, play shows the invalid-nickname toast and goes no further.
        bridge.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.invalid_nickname_error), ShadowToast.getTextOfLatestToast());

        installedGame(home);
        bridge.setNick("John_Walker");
        bridge.play();
        // The stand-in has a password: the page is asked for it.
        await(() -> shadowOf(web).getLastEvaluatedJavascript().contains("LauncherUI.askPassword(\"\")"));
        // A password with a space fails the format rule, a blank one asks for input, and only a
        // valid one returns ok.
        assertEquals("Пароль — латиница, цифры и знаки, без пробелов, до 32 символов", bridge.playWithPassword("my pass"));
        assertEquals("Введите пароль", bridge.playWithPassword(" "));
        assertEquals("ok", bridge.playWithPassword("s3cret!"));
        // After the main Looper is idled, the client section of the ini holds the name, host, port
        // and password of the chosen server.
        shadowOf(Looper.getMainLooper()).idle();
        Wini ini = new Wini(new File(AppConfig.SETTINGS_FILE_PATH));
        assertEquals("John_Walker", ini.get("client", "name"));
        assertEquals("127.0.0.1", ini.get("client", "host"));
        assertEquals("17777", ini.get("client", "port"));
        assertEquals("s3cret!", ini.get("client", "password"));
        // Files up to date: the session gate is asked, refuses, and nothing starts the game.
        await(() -> "Нет связи с сервером. Проверьте интернет.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started());
    }

    @Test
    public void newsFromTheStandIn() throws Exception {
        // Waits until the news JSON names n2.jpg before reading it.
        await(() -> bridge.getNews().contains("n2.jpg"));
        JSONObject news = new JSONObject(bridge.getNews());
        // n2 is expected first and n1 second, with image paths relative to the page's virtual
        // host.
        assertEquals("n2", news.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals("news/n1.jpg", news.getJSONArray("items").getJSONObject(1).getString("img"));
        // unseen stays true until the first item's id is passed to newsSeen.
        assertTrue(news.getBoolean("unseen"));
        // The page gets the cached images from the virtual host, under news/.
        WebResourceRequest get = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(LauncherWebView.BASE_URL + "news/n2.jpg"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // The WebViewClient answers the request itself, with the same bytes as the stub image and
        // the type image/jpeg.
        WebResourceResponse image = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get);
        assertEquals("image/jpeg", image.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cdn/mobile/news/n2.jpg")), image.getData().readAllBytes());
        bridge.newsSeen("n2");
        assertFalse(new JSONObject(bridge.getNews()).getBoolean("unseen"));
        // A t.me post opens in Telegram, others in the browser.
        bridge.openNews("n2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tg://resolve?domain=examplegroup&post=42", started());
        bridge.openNews("n1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://game.example/news/1", started());
    }

    @Test
    public void voiceSettingsInPreferencesAndSettingsIni() throws Exception {
        // Out-of-range and loosely typed values are corrected: volume 150 is capped to 100, the
        // string true counts as true, and timeoutSec 5 comes back as 10.
        assertEquals("ok", bridge.setVoiceSettings("{\"enable\":false,\"volume\":150,\"micro\":20,\"noTimeout\":\"true\",\"timeoutSec\":5}"));
        JSONObject v = new JSONObject(bridge.getVoiceSettings());
        assertFalse(v.getBoolean("enable"));
        assertEquals(100, v.getInt("volume"));
        assertEquals(20, v.getInt("micro"));
        assertTrue(v.getBoolean("noTimeout"));
        assertEquals(10, v.getInt("timeoutSec"));
        // The volume is stored both in the preferences file named preferences and in the gui
        // section of the game's settings ini.
        assertEquals(100, home.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt(VoiceSettingsStore.KEY_VOLUME, 0));
        Wini ini = new Wini(VoiceSettingsStore.INSTANCE.getSettingsFile(home));
        // Booleans are written as 0 or 1. VoiceDistance was not in the input, yet it holds 7 after
        // saving.
        assertEquals("0", ini.get("gui", "VoiceChatEnable"));
        assertEquals("100", ini.get("gui", "VoiceVolume"));
        assertEquals("1", ini.get("gui", "VoiceNoTimeout"));
        assertEquals("7", ini.get("gui", "VoiceDistance"));
        // Reset returns ok and restores the VoiceSettingsStore defaults, both in the bridge output
        // and in the ini, where the volume becomes 55.
        assertEquals("ok", bridge.resetVoiceSettings());
        assertEquals(VoiceSettingsStore.INSTANCE.defaults().toJson(), bridge.getVoiceSettings());
        assertEquals("55", new Wini(VoiceSettingsStore.INSTANCE.getSettingsFile(home)).get("gui", "VoiceVolume"));
    }
}
