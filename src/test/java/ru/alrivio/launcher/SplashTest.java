package ru.alrivio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;

import app.build.AppResources;
import app.webview.WebBridge;
import ru.alrivio.launcher.activity.HomeActivity;
import ru.alrivio.launcher.activity.InstallActivity;

/** The launcher's start (issue 2) and the splash screen's jobs (issue 3): permissions, links, the hand-over. */
@RunWith(AppRunner.class)
public class SplashTest {
    /**
     * Shared by every test in the class: set once before the first test and stopped once after the
     * last.
     */
    static StandIns cdn;

    @BeforeClass
    public static void servers() throws Exception {
        // Serves the stubs/cdn folder on port 18080; the links test below expects the archive link
        // to switch to this server once it answers.
        cdn = StandIns.cdn(Paths.get("stubs/cdn"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Destroys the process and waits for it to exit.
        cdn.stop();
    }

    /** Started as Android starts it: the manifest's MAIN/LAUNCHER activity. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Requires that the package manager resolves at least one launcher activity; an empty list
        // throws IndexOutOfBoundsException here.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // activity returned is already on screen.
        return Robolectric.buildActivity(cls, new Intent(main).setClassName(app, info.activityInfo.name)).setup().get();
    }

    /**
     * Replies to the splash's last permission request. On allow the permissions are granted in the
     * shadow application and the results array keeps its zeros, which equal PERMISSION_GRANTED; on
     * deny every result is PERMISSION_DENIED.
     */
    static void answer(Activity splash, boolean allow) {
        // Requires that the activity has requested permissions; a null request throws on the next
        // line.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Drops the starts queued so far, such as the permission-request intent, so later
        // getNextStartedActivity calls see only the hand-over.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void launcherShowsSplashBehindTheGateAndAsksPermissions() throws Exception {
        Activity splash = launch();
        assertEquals("SplashActivity", splash.getClass().getSimpleName());
        WebView web = splash.findViewById(AppResources.Ids.launcherContainer).findViewWithTag("launcherWebView");
        // Runs the main-thread work that is pending, including any posted page load, before the
        // page is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The session gate refuses here, so the page is the offline page with its retry link.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The page itself is the failure message, so a mismatch shows what was loaded.
        assertTrue(page, page.contains("Нет связи с сервером") && page.contains("wlretry://go"));
        // Its bridge's fixed state: counters not known yet are left out.
        JSONObject state = new JSONObject(((WebBridge) shadowOf(web).getJavascriptInterface("AlrivioBridge")).getState());
        assertFalse(state.has("online") || state.has("max") || state.has("ping"));
        assertEquals("ok", state.getString("netStatus"));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(300, request.requestCode);
    }

    @Test
    public void refusedPermissionsToastAndFinish() throws Exception {
        Activity splash = launch();
        answer(splash, false);
        // A refusal finishes the splash at once, without waiting for any timer.
        assertTrue(splash.isFinishing());
        assertEquals(splash.getString(AppResources.Strings.permissionDenied), ShadowToast.getTextOfLatestToast());
        // Six seconds is past the five-second hand-over, so a null next start shows that nothing
        // is started after a refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutGameFilesLinksThenOneHandOverToInstall() throws Exception {
        // Read before launch, so the five-second window below is measured from creation or a
        // little earlier.
        long created = SystemClock.elapsedRealtime();
        Activity splash = launch();
        answer(splash, true);
        App app = App.getInstance();
        // Fallback links first, so every link is set before the request answers.
        assertEquals("https://cdn.game.example/mobile/game.7z", app.gameArchiveUrl);
        // Polls at most 50 times at 100 ms, about 5 s of real time, while the link is still the
        // https fallback, idling the looper each time so the server's answer can be delivered to
        // it.
        for (int i = 0; i < 50 && app.gameArchiveUrl.startsWith("https:"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("http://127.0.0.1:18080/mobile/game.7z", app.gameArchiveUrl);
        assertEquals("https://game.example/support", app.discordInviteUrl);
        // Moves the clock to 1 ms before five seconds after creation, minus the real time the
        // polling used; e.g. created 1000 and now 3000 gives 2999 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 4999 - SystemClock.elapsedRealtime()));
        assertNull("not before 5 s", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // 200 ms more crosses the five-second mark, so the hand-over fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), next.getComponent().getClassName());
        // The extra "type" must be 3; 0 is what comes back when it is absent.
        assertEquals(3, next.getIntExtra("type", 0));
        assertTrue(splash.isFinishing());
        assertNull("exactly one hand-over", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withGameFilesHandOverToHome() throws Exception {
        // With these five folders under the external files directory, the splash hands over to
        // HomeActivity rather than InstallActivity.
        for (String dir : new String[]{"anim", "audio", "data", "models", "texdb"}) {
            new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), dir).mkdirs();
        }
        Activity splash = launch();
        answer(splash, true);
        // Five seconds of looper time reaches the hand-over; this test does not wait for the links
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
