package ru.alrivio.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;



import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.alrivio.mobile.core.ShadowSAMP;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (the host here): the manifest's Application, then its launcher
 * activity, as Android starts them. Prints what the screen shows, then takes one action a line from
 * standard input (type "help"), printing the screen after each. Only the host's part is here.
 */
public final class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        // The stand-ins of stubs/servers on this machine, unless set otherwise.
        if (System.getProperty("alrivio.cdn") == null) System.setProperty("alrivio.cdn", "http://127.0.0.1:8080/mobile/");
        if (System.getProperty("alrivio.server") == null) System.setProperty("alrivio.server", "127.0.0.1:7777");
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** WebView shadow that also prints each script the app evaluates in the page. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("  [page script] " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    @RunWith(AppRunner.class)
    // A phone held sideways, as the game is played.
    @Config(qualifiers = "w731dp-h411dp-land", instrumentedPackages = "ru.alrivio.mobile.core",
            shadows = {PrintingWebView.class, ShadowSAMP.class, ShadowSAMP.ShadowAttachEdit.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        private int toastsSeen;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Host.start();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
            open(new Intent(main).setClassName(app, launcher.activityInfo.name));
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("quit")) break;
                System.out.println("> " + line);
                try {
                    act(line);
                } catch (Exception e) {
                    System.out.println("  ! " + e);
                }
                settle();
                print();
            }
        }

        private void act(String line) throws Exception {
            String[] w = line.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "tap": find(arg).performClick(); break;
                case "type": {
                    String[] p = arg.split(" ", 2);
                    ((EditText) find(p[0])).setText(p.length > 1 ? p[1] : "");
                    break;
                }
                case "back": current().onBackPressed(); break;
                case "wait": waitFor(Double.parseDouble(arg)); break;
                case "allow": case "deny": answerPermissions(w[0].equals("allow")); break;
                case "bridge": bridge(arg); break;
                case "start": open(new Intent().setClassName(current(), arg)); break;
                case "shot": shot(arg); break;
                case "event": event(arg); break;
                default:
                    System.out.println("  tap ID|TEXT, type ID|TEXT TEXT, back, wait SECONDS, allow, deny,"
                            + " bridge METHOD [ARG], start ACTIVITY_CLASS, event NAME VALUE, shot FILE.png, quit");
            }
        }

        private Activity current() {
            return stack.get(stack.size() - 1).get();
        }

        private void open(Intent intent) throws Exception {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        }

        /** Runs the main looper while background work goes on in real time. */
        private void waitFor(double seconds) throws Exception {
            for (long t = 0; t < seconds * 1000; t += 100) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                settle();
            }
        }

        /** Does what Android would: starts the activities asked for, drops the finished ones. */
        private void settle() throws Exception {
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) removeFinished();
                    open(next);
                } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    System.out.println("  [system] " + next);
                }
            }
            removeFinished();
        }

        private void removeFinished() {
            for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                if (stack.get(i).get().isFinishing()) stack.remove(i).pause().stop().destroy();
            }
        }

        private void answerPermissions(boolean allow) {
            ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
            if (request == null) return;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /** Feeds one engine event (or "hideloading") to the game activity through its ui_mock.txt replay broadcast. */
        private void event(String arg) throws Exception {
            String[] p = arg.split(" ", 2);
            Activity a = current();
            try (FileOutputStream out = new FileOutputStream(new java.io.File(a.getExternalFilesDir(null), "ui_mock.txt"))) {
                out.write((p.length > 1 ? p[0] + "\t" + p[1] + "\n" : p[0] + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            a.sendBroadcast(new Intent(a.getPackageName() + ".UI_MOCK"));
        }

        /** Calls a bridge method as the page would, and prints its result. */
        private void bridge(String arg) throws Exception {
            String[] p = arg.split(" ", 2);
            WebView web = findWebView(current().getWindow().getDecorView());
            if (web == null) throw new IllegalStateException("no web page on this screen");
            Object bridge = shadowOf(web).getJavascriptInterface("AlrivioBridge");
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(p[0]) && m.getParameterCount() == (p.length > 1 ? 1 : 0)) {
                    Object r = p.length > 1 ? m.invoke(bridge, p[1]) : m.invoke(bridge);
                    System.out.println("  = " + r);
                    return;
                }
            }
            System.out.println("  no bridge method " + arg);
        }

        private void shot(String file) throws Exception {
            View root = current().getWindow().getDecorView();
            // Lay the views out now, as the next frame would.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }

        private View find(String key) {
            View v = find(current().getWindow().getDecorView(), key);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (v == null && dialog != null && dialog.isShowing()) v = find(dialog.getWindow().getDecorView(), key);
            if (v == null) throw new IllegalArgumentException("no view " + key);
            return v;
        }

        private View find(View v, String key) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof ViewGroup) {
                for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                    View found = find(((ViewGroup) v).getChildAt(i), key);
                    if (found != null) return found;
                }
            }
            boolean match = key.equals(idName(v)) || (v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()).trim()));
            if (!match) return null;
            // A text inside a clickable row taps the row.
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }

        private static String idName(View v) {
            try {
                return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return null;
            }
        }

        private static WebView findWebView(View v) {
            if (v instanceof WebView) return (WebView) v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                    if (w != null) return w;
                }
            }
            return null;
        }

        private void print() {
            // The engine's stand-in: each call the game activity made into the engine.
            for (String call : ShadowSAMP.CALLS) System.out.println("  [engine] " + call);
            ShadowSAMP.CALLS.clear();
            Activity a = current();
            System.out.println("[" + a.getClass().getSimpleName() + (a.isFinishing() ? ", finished" : "") + "]");
            dump(a.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  [dialog]");
                dump(dialog.getWindow().getDecorView(), "    ");
            }
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            if (toastsSeen < toasts.size()) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            toastsSeen = toasts.size();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            if (request != null && !a.isFinishing() && a.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("  [permission request " + request.requestCode + "] " + String.join(", ", request.requestedPermissions) + " (allow / deny)");
            }
        }

        private void dump(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            String id = idName(v);
            if (v instanceof WebView) {
                ShadowWebView web = shadowOf((WebView) v);
                String page = web.getLastLoadDataWithBaseURL() != null
                        ? "page: " + web.getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style.*?</style>|<[^>]+>", " ").replaceAll("\\s+", " ").trim()
                        : "url: " + web.getLastLoadedUrl();
                System.out.println(indent + "[web] " + page);
            } else if (v instanceof TextView) {
                CharSequence text = ((TextView) v).getText();
                if (text.length() == 0 && v instanceof EditText) text = "(" + ((EditText) v).getHint() + ")";
                if (text != null && text.length() > 0 || id != null) {
                    System.out.println(indent + (v instanceof EditText ? "[field" : v.isClickable() ? "[button" : "[text")
                            + (id != null ? " " + id : "") + "] " + (text == null ? "" : text.toString().replace('\n', ' ')));
                }
            }
            if (v instanceof ViewGroup && !(v instanceof WebView)) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
