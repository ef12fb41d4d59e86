/*
 * Runs the app interactively under Robolectric from a plain main method: main sets system
 * properties and runs Session through JUnit. Session's one test opens the launcher activity, then
 * reads commands from standard input until end of input or "quit". act turns each command into a
 * tap, text, touch, Back press, permission answer, bridge or engine call, UI event or screenshot.
 * Then settle opens the activities the app started and drops finished ones, and print shows the
 * current screen, any dialog, new toasts, pending permission requests and recorded engine calls.
 * Session's controller stack supplies the screen every command works on.
 */
package ru.alrivio.launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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
        // Robolectric reads these properties when its runner starts, so they have to be set before
        // JUnit runs Session.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.bindRealServices", "true");
        // The stand-ins of stubs/servers on this machine, unless set otherwise.
        if (System.getProperty("alrivio.cdn") == null) System.setProperty("alrivio.cdn", "http://127.0.0.1:8080/mobile/");
        if (System.getProperty("alrivio.server") == null) System.setProperty("alrivio.server", "127.0.0.1:7777");
        // Session runs as a JUnit test so that AppRunner and its @Config set up the application;
        // each failure's trace is printed and turned into exit code 1.
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** WebView shadow that also prints each script the app evaluates in the page. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Prints each script with a "[page script]" prefix, then hands it to the normal shadow, so
         * that shadow's own handling is kept.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("  [page script] " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Adds the printing WebView shadow and the engine shadows; the ru.alrivio.mobile.core package
     * is instrumented so ShadowSAMP can stand in for its classes. NATIVE graphics draws real
     * pixels, which the shot command saves.
     */
    @RunWith(AppRunner.class)
    // A phone held sideways, as the game is played.
    @Config(qualifiers = "w731dp-h411dp-land-420dpi", instrumentedPackages = "ru.alrivio.mobile.core",
            shadows = {PrintingWebView.class, ShadowSAMP.class, ShadowSAMP.ShadowAttachEdit.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        // Controllers of the activities opened and not yet dropped, oldest first; the last entry
        // is the current screen. removeFinished never shrinks it below one entry.
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        // Number of toasts already shown at the last print, so print announces a toast only when a
        // new one has appeared.
        private int toastsSeen;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Host.start();
            // The phone's radio and tracks: Robolectric's media player plays any address as 3:05 of silence.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 10));
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
            // Opens the first resolved launcher activity with its component set, as the system
            // would start it.
            open(new Intent(main).setClassName(app, launcher.activityInfo.name));
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Reads until end of input or "quit"; blank lines are skipped and nothing is printed
            // for them.
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.equals("quit")) break;
                System.out.println("> " + line);
                // A failing command only prints its exception, so the session goes on, and settle
                // and print still run after it.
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
            // Splits the line into the command word and the rest, kept whole, so arguments may
            // contain spaces.
            String[] w = line.split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "tap": find(arg).performClick(); break;
                case "type": {
                    // The field key ends at the first space, searched after the closing bracket
                    // when the key is a bracketed hint. E.g. "(Name here) Bob" gives cut 11, key
                    // "(Name here)" and text "Bob"; "login" gives -1, so the whole line is the key
                    // and the text is empty.
                    int cut = arg.indexOf(' ', arg.startsWith("(") ? arg.indexOf(')') : 0);
                    if (cut < 0) cut = arg.length();
                    ((EditText) find(arg.substring(0, cut))).setText(arg.substring(Math.min(cut + 1, arg.length())));
                    break;
                }
                case "back": {
                    // As on a device, the focused view gets Back first (before the keyboard), then the activity.
                    View window = current().getWindow().getDecorView();
                    // The non-short-circuit | dispatches the up event even if the down event was
                    // consumed; onBackPressed runs only when the view hierarchy consumed neither.
                    if (!(window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                            | window.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))) current().onBackPressed();
                    break;
                }
                case "wait": waitFor(Double.parseDouble(arg)); break;
                case "allow": case "deny": answerPermissions(w[0].equals("allow")); break;
                case "bridge": bridge(arg); break;
                // The argument is a fully qualified class name in the app's package; it is opened
                // on top of the stack without going through settle.
                case "start": open(new Intent().setClassName(current(), arg)); break;
                case "shot": shot(arg); break;
                case "event": event(arg); break;
                case "engine": engine(arg); break;
                case "enter": {
                    EditText field = (EditText) find(arg);
                    // The masked IME action, such as IME_ACTION_DONE, is what the keyboard's
                    // action key would send; a field with no action set gives 0.
                    field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    break;
                }
                case "touch": case "drag": {
                    String[] p = arg.split(" ");
                    float[] dp = new float[p.length];
                    // Two numbers make a tap and four a drag; any count is parsed, and the first
                    // two and last two are used as start and end.
                    for (int i = 0; i < p.length; i++) dp[i] = Float.parseFloat(p[i]);
                    touch(dp);
                    break;
                }
                default:
                    System.out.println("  tap ID|TEXT|IMAGE[#N], type ID|TEXT TEXT, enter FIELD, touch X Y, drag X1 Y1 X2 Y2, back,"
                            + " wait SECONDS, allow, deny, bridge METHOD [ARG], start ACTIVITY_CLASS, event NAME VALUE,"
                            + " engine METHOD [ARG|ARG...], shot FILE.png, quit");
            }
        }

        private Activity current() {
            return stack.get(stack.size() - 1).get();
        }

        // Builds and sets up the activity named by the intent's explicit component; an intent
        // without a component throws NullPointerException here, which the command loop prints.
        private void open(Intent intent) throws Exception {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        }

        /** Runs the main looper while background work goes on in real time. */
        private void waitFor(double seconds) throws Exception {
            // Works in 100 ms slices: the real sleep lets background threads run, the looper's
            // clock moves by the same amount, and settle after each slice opens activities started
            // mid-wait. E.g. 2.5 seconds gives 25 slices, and 0.05 still gives one because 0 < 50.
            for (long t = 0; t < seconds * 1000; t += 100) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                settle();
            }
        }

        /** Does what Android would: starts the activities asked for, drops the finished ones. */
        private void settle() throws Exception {
            // Pending work runs first, so the starts it makes are queued before the loop reads
            // them.
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            // Drains every queued start: intents for the app's own package are opened,
            // permission-request intents are skipped because allow and deny answer them, and any
            // other intent is only printed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    // Finished activities are dropped before the new one is pushed.
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) removeFinished();
                    open(next);
                } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    System.out.println("  [system] " + next);
                }
            }
            // Also drops activities that finished without starting another.
            removeFinished();
        }

        private void removeFinished() {
            // Walks from the top down and stops once one entry is left, so a current screen
            // remains even if it has finished; print then marks it as finished.
            for (int i = stack.size() - 1; i >= 0 && stack.size() > 1; i--) {
                // Each dropped controller is paused, stopped and destroyed, in that order.
                if (stack.get(i).get().isFinishing()) stack.remove(i).pause().stop().destroy();
            }
        }

        private void answerPermissions(boolean allow) {
            ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
            // Nothing to answer when the current screen has asked for no permissions.
            if (request == null) return;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Granting in the shadow application makes later checkSelfPermission calls, including
            // the one in print, report the permissions as granted.
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /** Feeds one engine event (or "hideloading") to the game activity through its ui_mock.txt replay broadcast. */
        private void event(String arg) throws Exception {
            // Writes one line, with name and value separated by a tab or the name alone, then
            // sends the package name plus ".UI_MOCK" as a broadcast. E.g. "event hideloading"
            // writes "hideloading\n".
            String[] p = arg.split(" ", 2);
            Activity a = current();
            // The file is overwritten, so it holds only this event.
            try (FileOutputStream out = new FileOutputStream(new java.io.File(a.getExternalFilesDir(null), "ui_mock.txt"))) {
                out.write((p.length > 1 ? p[0] + "\t" + p[1] + "\n" : p[0] + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            a.sendBroadcast(new Intent(a.getPackageName() + ".UI_MOCK"));
        }

        /**
         * Calls a method of the game activity as the engine does through JNI (private ones too). Each byte[]
         * the game activity takes from the engine (showDialog, onUiEvent) is decoded as UTF-8.
         */
        private void engine(String arg) throws Exception {
            String[] p = arg.split(" ", 2);
            // Typed \n and \t become a newline and a tab, and the arguments are split on |, with
            // -1 keeping trailing empty ones; e.g. "m 5|true|" gives "5", "true" and "".
            String[] args = p.length > 1 ? p[1].replace("\\n", "\n").replace("\\t", "\t").split("\\|", -1) : new String[0];
            // Searches the class and then its superclasses, so methods declared in a base activity
            // are found; the first declared method with that name and argument count is invoked.
            for (Class<?> c = current().getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals(p[0]) || m.getParameterCount() != args.length) continue;
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = m.getParameterTypes()[i];
                        // Converts each argument by its parameter type: int and boolean are parsed
                        // (anything but "true" is false), byte[] gets the UTF-8 bytes, and any
                        // other parameter receives the String, so invoke fails for types a String
                        // cannot fill.
                        values[i] = type == int.class ? Integer.parseInt(args[i]) : type == boolean.class ? Boolean.parseBoolean(args[i])
                                : type == byte[].class ? args[i].getBytes(StandardCharsets.UTF_8) : args[i];
                    }
                    // Needed so that private methods can be invoked.
                    m.setAccessible(true);
                    m.invoke(current(), values);
                    return;
                }
            }
            System.out.println("  no method " + arg);
        }

        /** A finger on the topmost window at dp from its top-left corner: down, moves along the way (a drag), up. */
        private void touch(float... dp) {
            View root = window();
            // Laying out first gives the root and its children their bounds before the events are
            // dispatched.
            layOut(root);
            float density = root.getResources().getDisplayMetrics().density;
            // Converts dp to pixels by the screen density; with two numbers, start and end are the
            // same point.
            float x1 = dp[0] * density, y1 = dp[1] * density, x2 = dp[dp.length - 2] * density, y2 = dp[dp.length - 1] * density;
            // A drag gets 10 moves and a tap none. E.g. at density 2.625 (420dpi), "drag 0 0 100
            // 0" sends down at x 0, moves at 26.25, 52.5 … 262.5, then up at 262.5.
            int steps = dp.length > 2 ? 10 : 0;
            long t = SystemClock.uptimeMillis();
            for (int i = 0; i <= steps + 1; i++) {
                float f = Math.min(1f, i / (float) Math.max(steps, 1));
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // The events share one down time and are 10 ms apart, so they form one gesture.
                MotionEvent event = MotionEvent.obtain(t, t + i * 10L, action, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0);
                root.dispatchTouchEvent(event);
                event.recycle();
            }
        }

        /** Calls a bridge method as the page would, and prints its result. */
        private void bridge(String arg) throws Exception {
            String[] p = arg.split(" ", 2);
            WebView web = findWebView(current().getWindow().getDecorView());
            if (web == null) throw new IllegalStateException("no web page on this screen");
            Object bridge = shadowOf(web).getJavascriptInterface("AlrivioBridge");
            // getMethods lists the public methods, inherited ones included; the first one with the
            // name and with one parameter if an argument was given (none if not) is called, the
            // argument passed as a String.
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
            layOut(root);
            // Each side is at least 1 pixel because createBitmap rejects zero sizes.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  wrote " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }

        /** Lays the views out now, as the next frame would. */
        private static void layOut(View root) {
            // EXACTLY specs at the current size keep the root's size as it is, while its children
            // are measured and laid out again.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
        }

        /** The topmost window: the dialog if one is shown, else the activity's. */
        private View window() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that is no longer showing is ignored, and the activity's window is used.
            return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        }

        /** The topmost view of that id name, text or image name; with "#N", the N-th (from 1) in the printed order. */
        private View find(String key) {
            // Splits off a trailing "#N" only when N is all digits at the end; e.g. "Save#2" gives
            // key "Save" and index 2, while "a#b" stays whole.
            String[] k = key.split("#(?=\\d+$)");
            List<View> found = new ArrayList<>();
            find(current().getWindow().getDecorView(), k[0], found);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog is searched only when the activity has no match or an index was given, so
            // its matches are numbered after the activity's.
            if ((found.isEmpty() || k.length > 1) && dialog != null && dialog.isShowing()) find(dialog.getWindow().getDecorView(), k[0], found);
            // Without #N the last match is taken; e.g. three matches give the third. With #N the
            // N-th is taken, and anything out of range throws.
            int n = k.length > 1 ? Integer.parseInt(k[1]) : found.size();
            if (n < 1 || n > found.size()) throw new IllegalArgumentException("no view " + key);
            return found.get(n - 1);
        }

        private void find(View v, String key, List<View> found) {
            // Hidden views are skipped together with their subtrees, as in the printout.
            if (v.getVisibility() != View.VISIBLE) return;
            if (key.equals(idName(v)) || key.equals(imageName(v)) || (v instanceof TextView && key.equals(label((TextView) v).trim()))) {
                // The nearest clickable ancestor is recorded, so a row that holds a matching text
                // is what gets tapped; a row with two matching children is recorded twice.
                found.add(clickable(v));
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), key, found);
            }
        }

        /** The drawable's resource name of an image that is a clickable view, or all of one (no text in it); none for no picture. */
        private static String imageName(View v) {
            Drawable image = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
            // No name for a missing drawable or for a bitmap drawable without a bitmap.
            if (image == null || image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() == null) return null;
            int id = shadowOf(image).getCreatedFromResId();
            View button = clickable(v);
            // Only a drawable created from a resource, inside a clickable view that holds no text,
            // gets a name; an image in a labelled button is found by its label instead.
            return id == 0 || !button.isClickable() || hasText(button) ? null : v.getResources().getResourceEntryName(id);
        }

        /** The view if it is clickable, else the nearest clickable one around it: a text inside a clickable row taps the row. */
        private static View clickable(View v) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            // If no ancestor is clickable, the topmost view of the tree is returned.
            return v;
        }

        private static boolean hasText(View v) {
            // A text view counts only if it holds at least one character; a group counts if any
            // descendant does.
            if (v instanceof TextView) return ((TextView) v).length() > 0;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i))) return true;
            }
            return false;
        }

        private static String idName(View v) {
            try {
                // getResourceEntryName throws for ids that are not resource ids, and such views
                // are treated as having no id name.
                return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return null;
            }
        }

        /** A text view's text as printed: an empty field shows its hint in brackets. */
        private static String label(TextView v) {
            // E.g. an empty field with the hint "Login" prints and matches as "(Login)"; a null
            // hint gives "(null)".
            return v.length() == 0 && v instanceof EditText ? "(" + ((EditText) v).getHint() + ")" : String.valueOf(v.getText());
        }

        private static WebView findWebView(View v) {
            // Depth-first in child order: the first WebView found is returned, null if there is
            // none.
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
            // Cleared once printed, so each call is listed only once.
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
            // Only the latest toast's text is printed, even if several appeared since the last
            // print.
            if (toastsSeen < toasts.size()) System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            toastsSeen = toasts.size();
            ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            // Shown only while the first requested permission is still not granted and the
            // activity is not finishing, so a request that has been allowed is not offered again.
            if (request != null && !a.isFinishing() && a.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                System.out.println("  [permission request " + request.requestCode + "] " + String.join(", ", request.requestedPermissions) + " (allow / deny)");
            }
        }

        private void dump(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) return;
            String id = idName(v), image = imageName(v);
            if (v instanceof WebView) {
                ShadowWebView web = shadowOf((WebView) v);
                // Style blocks and tags become spaces and runs of whitespace collapse, leaving the
                // page's text on one line; a page loaded from an address prints that address
                // instead.
                String page = web.getLastLoadDataWithBaseURL() != null
                        ? "page: " + web.getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style.*?</style>|<[^>]+>", " ").replaceAll("\\s+", " ").trim()
                        : "url: " + web.getLastLoadedUrl();
                System.out.println(indent + "[web] " + page);
            } else if (v instanceof TextView) {
                CharSequence text = label((TextView) v);
                // A text view is printed if it has text or an id name, as a field, as a button
                // when clickable, or else as text.
                if (text != null && text.length() > 0 || id != null) {
                    System.out.println(indent + (v instanceof EditText ? "[field" : v.isClickable() ? "[button" : "[text")
                            + (id != null ? " " + id : "") + "] " + (text == null ? "" : text.toString().replace('\n', ' ')));
                }
            } else if (image != null) {
                System.out.println(indent + "[button " + image + "]");
            }
            // A WebView's children are not walked because its page text stands for them; children
            // keep their parent's indent, so the tree prints flat.
            if (v instanceof ViewGroup && !(v instanceof WebView)) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
