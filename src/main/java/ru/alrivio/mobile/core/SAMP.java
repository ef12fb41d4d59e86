/*
 * Hosts the game activity and connects its native code with the Java UI screens. Methods such as
 * showDialog and onUiEvent take UTF-8 byte arrays, decode them on the calling thread and post the
 * work to the UI thread. The Java-to-native calls are wrapped so that an UnsatisfiedLinkError is
 * logged instead of thrown. onCreate builds the keyboards, screens, dialog manager and overlays,
 * publishes the instance and then starts native init. Back presses go through the screens in a
 * fixed priority order, and the native handler gets them only when no screen takes the press.
 */
package ru.alrivio.mobile.core;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import app.auth.AuthScreen;
import app.caseroll.CaseRollScreen;
import app.circuit.CircuitScreen;
import app.circuit.WiringScreen;
import app.ixrario.FishSellScreen;
import app.ixrario.IxraRioScreen;
import app.garden.GardenScreen;
import graffiti.GraffitiScreen;
import app.keyboard.ChatKeyboard;
import app.market.MarketScreen;
import ui.npc.NpcTalkScreen;
import app.phone.InventoryScreen;
import app.phone.MenuPanel;
import app.phone.PhoneScreen;
import app.shop.DonateScreen;
import ui.spawn.SpawnScreen;
import app.ui.CommandInputPanel;
import app.ui.OverlayPanel;

import ru.alrivio.mobile.core.ui.AttachEdit;
import ru.alrivio.mobile.core.ui.dialog.DialogManager;

/**
 * Implements InputListener through OnInputEnd and HeightListener through onHeightChanged, whose
 * body is empty.
 */
public class SAMP extends GTASA implements CommandInputPanel.InputListener, KeyboardHeightPopup.HeightListener {
    private static final String TAG = "SAMP";
    /**
     * Set at the end of onCreate, after every screen field is built. onDestroy clears it only
     * while it still points to the activity being destroyed, so a newer activity's reference is
     * left in place.
     */
    private static SAMP instance = null;
    /**
     * Bitmask of screens that are open, one bit per screen; the one-argument
     * setUiScreenVisibleSafe uses bit 1.
     */
    private int mUiScreens = 0;

    private CommandInputPanel mKeyboard;
    private ChatKeyboard mChatKb;
    private KeyboardHeightPopup mHeightProvider;
    private SpawnScreen mSpawn;
    private PhoneScreen mPhone;
    private DonateScreen mDonate;
    private CaseRollScreen mRoll;
    private GardenScreen mGarden;
    private WiringScreen mWiring;
    private CircuitScreen mCircuit;
    private IxraRioScreen mIxraRio;
    private FishSellScreen mFishSell;
    private MarketScreen mMarket;
    private GraffitiScreen mGraffiti;
    private InventoryScreen mInv;
    private AuthScreen mAuth;
    private NpcTalkScreen mNpc;
    private MenuPanel mMenu;
    private DialogManager mDialog;
    private AttachEdit mAttachEdit;
    private OverlayPanel mLoadingScreen;

    /**
     * These static accessors take the activity explicitly and are what the anonymous Runnables
     * below use to reach the private fields.
     */
    public static AttachEdit getAttachEdit(SAMP samp) {
        return samp.mAttachEdit;
    }

    public static DialogManager getDialogManager(SAMP samp) {
        return samp.mDialog;
    }

    public static CommandInputPanel getSoftKeyboard(SAMP samp) {
        return samp.mKeyboard;
    }

    public static OverlayPanel getLoadingScreen(SAMP samp) {
        return samp.mLoadingScreen;
    }

    public static void cancelChatKeyboard(SAMP samp) {
        samp.onChatKeyboardCancel();
    }

    public static SAMP getInstance() {
        return instance;
    }

    /**
     * The null check runs inside the posted Runnable, so a call made before onCreate has built the
     * chat keyboard does nothing.
     */
    private void hideChatKeyboard() {
        Log.i("AXL", "[kb] hideChatKeyboard (java)");
        runOnUiThread(() -> {
            if (mChatKb != null) mChatKb.hidePanel();
        });
    }

    /**
     * No null check here: it depends on onCreate having built mAttachEdit before this runs.
     */
    private void hideEditObject() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SAMP.getAttachEdit(SAMP.this).collapse();
            }
        });
    }

    private void hideKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SAMP.getSoftKeyboard(SAMP.this).reset();
            }
        });
    }

    private void showChatKeyboard() {
        Log.i("AXL", "[kb] showChatKeyboard (java), kb " + (mChatKb != null));
        runOnUiThread(() -> {
            if (mChatKb != null) mChatKb.show();
        });
    }

    private void showEditObject() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SAMP.getAttachEdit(SAMP.this).expand();
            }
        });
    }

    private void showKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AXL", "showKeyboard()");
                SAMP.getSoftKeyboard(SAMP.this).show();
            }
        });
    }

    /**
     * A missing native symbol is only logged, so onPause and onResume still reach their super
     * calls.
     */
    private void notifyForeground(boolean foreground) {
        try {
            setForeground(foreground);
        } catch (UnsatisfiedLinkError e) {
            Log.e("SAMP", "setForeground: " + e.getMessage());
        }
    }

    private void openScreenshot(File file) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(file), "image/*");
        startActivity(intent);
    }

    /**
     * Saves a full-quality JPEG of the window into the app's external files directory. The file
     * name is the formatted date, and any failure is only printed.
     */
    private void takeScreenshot() {
        Date date = new Date();
        // The pattern gives a name of date and time joined by a dash, underscore and colons, so
        // screenshots taken within the same second share one name and the later one overwrites the
        // earlier.
        CharSequence name = DateFormat.format("yyyy-MM-dd_HH:mm:ss", date);
        try {
            String path = getExternalFilesDir(null) + "/" + name + ".jpg";
            View rootView = getWindow().getDecorView().getRootView();
            // getDrawingCache returns the rendered window only while the cache is on. The copy is
            // taken before the cache is turned off again, because turning it off destroys the
            // cached bitmap.
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);
            File file = new File(path);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. The catch below also covers a missing
            // external files directory, which makes the path start with "null".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void OnInputEnd(String text) {
        // Chat and command text goes to native code as windows-1251 bytes. Characters that charset
        // lacks become the replacement byte from getBytes. If the charset were unsupported, bytes
        // would stay null and null would be passed on.
        byte[] bytes = null;
        try {
            bytes = text.getBytes("windows-1251");
        } catch (UnsupportedEncodingException ignored) {
        }
        try {
            onInputEnd(bytes);
        } catch (UnsatisfiedLinkError e) {
            Log.e("SAMP", e.getMessage());
        }
    }

    private native void onChatKeyboardCancel();

    // Records a native hang as a non-fatal Crashlytics event, using the
    // given native frame names as the stack trace. Must never throw.
    public static void reportHang(String reason, String[] frames) {
        try {
            RuntimeException e = new RuntimeException(reason);
            // A null frames array gives an empty stack trace rather than an exception.
            int n = (frames != null) ? frames.length : 0;
            StackTraceElement[] elements = new StackTraceElement[n];
            for (int i = 0; i < n; i++) {
                // Class and file are both "native" and the line is 0, so only the method slot
                // carries the frame name.
                elements[i] = new StackTraceElement("native", frames[i], "native", 0);
            }
            e.setStackTrace(elements);
            // recordException logs a non-fatal event. The surrounding catch of Throwable keeps a
            // Crashlytics failure from reaching the caller.
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Throwable error) {
            Log.e("SAMP", "reportHang: " + error);
        }
    }

    public void clearTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void exitGame() {
        // The key is set first so that a report sent during shutdown carries the exiting flag.
        FirebaseCrashlytics.getInstance().setCustomKey("exiting", true);
        finishAndRemoveTask();
        // Ends the process at once after the task is removed, so later lifecycle callbacks may not
        // run.
        System.exit(0);
    }

    public void hideLoadingScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SAMP.getLoadingScreen(SAMP.this).hide();
            }
        });
    }

    public void hideTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While a dialog is showing, back is swallowed entirely and no screen sees it.
        DialogManager dialogManager = this.mDialog;
        if (dialogManager != null && dialogManager.isShowing) {
            return;
        }
        ChatKeyboard chatKeyboard = this.mChatKb;
        // Each handler is offered the press in turn, and the first one that returns true consumes
        // it. The chat keyboard comes first and the menu panel last. Only when all decline, or are
        // null, does the native handler run. super.onBackPressed is not called on any path, so
        // back does not finish the activity from here.
        if (chatKeyboard == null || !chatKeyboard.onBackPressed()) {
            AuthScreen authScreen = this.mAuth;
            if (authScreen == null || !authScreen.handleBack()) {
                PhoneScreen phoneScreen = this.mPhone;
                if (phoneScreen == null || !phoneScreen.onBackPressed()) {
                    GardenScreen gardenScreen = this.mGarden;
                    if (gardenScreen == null || !gardenScreen.handleBack()) {
                        WiringScreen wiringScreen = this.mWiring;
                        if (wiringScreen == null || !wiringScreen.handleBack()) {
                            CircuitScreen circuitScreen = this.mCircuit;
                            if (circuitScreen == null || !circuitScreen.hideIfVisible()) {
                                IxraRioScreen ixraRioScreen = this.mIxraRio;
                                if (ixraRioScreen == null || !ixraRioScreen.handleBackPressed()) {
                                    FishSellScreen fishSellScreen = this.mFishSell;
                                    if (fishSellScreen == null || !fishSellScreen.handleBack()) {
                                        MarketScreen marketScreen = this.mMarket;
                                        if (marketScreen == null || !marketScreen.handleBackPressed()) {
                                            GraffitiScreen graffitiScreen = this.mGraffiti;
                                            if (graffitiScreen == null || !graffitiScreen.onBackPressed()) {
                                                InventoryScreen inventoryScreen = this.mInv;
                                                if (inventoryScreen == null || !inventoryScreen.onBackPressed()) {
                                                    MenuPanel menuPanel = this.mMenu;
                                                    if (menuPanel == null || !menuPanel.handleBack()) {
                                                        onEventBackPressed();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private native void onInputEnd(byte[] bytes);

    @Override
    public void onCreate(Bundle bundle) {
        Log.i("SAMP", "**** onCreate");
        // Hand the cached session key to native code before the activity starts, then wipe it.
        byte[] sessionKey = SessionGate.takeCachedKey();
        if (sessionKey != null) {
            try {
                // The catch does not return, so the key is wiped even when the native method is
                // missing.
                prepareSession(sessionKey);
            } catch (UnsatisfiedLinkError e) {
                Log.e("SAMP", "prepareSession: " + e.getMessage());
            }
            SessionGate.wipe(sessionKey);
        }
        // The screens are created after super.onCreate, so the activity they receive has completed
        // the base setup.
        super.onCreate(bundle);
        this.mKeyboard = new CommandInputPanel(this);
        this.mChatKb = new ChatKeyboard(this, new ChatKeyboard.KeyboardListener() {
            @Override
            public void onSubmit(String text) {
                // Submitted chat text goes through the same windows-1251 path as the command input
                // panel.
                SAMP.this.OnInputEnd(text);
            }

            @Override
            public void onCancel() {
                // Goes through the static helper because onChatKeyboardCancel is private native. A
                // missing native symbol is logged rather than crashing the keyboard.
                try { SAMP.cancelChatKeyboard(SAMP.this); }
                catch (UnsatisfiedLinkError e) { Log.e("SAMP", "chat keyboard cancel: " + e.getMessage()); }
            }
        });
        this.mSpawn = new SpawnScreen(this);
        this.mNpc = new NpcTalkScreen(this);
        this.mMenu = new MenuPanel(this);
        this.mInv = new InventoryScreen(this);
        this.mPhone = new PhoneScreen(this);
        this.mDonate = new DonateScreen(this);
        this.mRoll = new CaseRollScreen(this);
        this.mGarden = new GardenScreen(this);
        this.mWiring = new WiringScreen(this);
        this.mCircuit = new CircuitScreen(this);
        this.mIxraRio = new IxraRioScreen(this);
        this.mFishSell = new FishSellScreen(this);
        this.mMarket = new MarketScreen(this);
        this.mGraffiti = new GraffitiScreen(this);
        this.mAuth = new AuthScreen(this);
        this.mDialog = new DialogManager(this);
        this.mAttachEdit = new AttachEdit(this);
        this.mLoadingScreen = new OverlayPanel(this);
        // Published only after all screens exist, so getInstance does not expose an activity with
        // unbuilt screen fields from this point on.
        instance = this;
        try {
            // Native init runs after instance is set, so native code can reach the activity
            // through getInstance.
            initializeSAMP();
        } catch (UnsatisfiedLinkError e) {
            Log.e("SAMP", e.getMessage());
        }
        registerUiMock();
    }

    @Override
    public void onDestroy() {
        Log.i("SAMP", "**** onDestroy");
        // The guard keeps a destroyed older activity from clearing the reference to a newer one.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public native void onEventBackPressed();

    @Override
    public void onHeightChanged(int height, int orientation) {
    }

    /**
     * Same priority order as onBackPressed, the chat keyboard included. BACK
     * returns true on every path, so it never reaches the default Activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Other keys fall through to the base implementation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogManager dialogManager = this.mDialog;
            if (dialogManager != null && dialogManager.isShowing) return true;
            ChatKeyboard chatKeyboard = this.mChatKb;
            if (chatKeyboard != null && chatKeyboard.onBackPressed()) return true;
            AuthScreen authScreen = this.mAuth;
            if (authScreen != null && authScreen.handleBack()) return true;
            PhoneScreen phoneScreen = this.mPhone;
            if (phoneScreen != null && phoneScreen.onBackPressed()) return true;
            GardenScreen gardenScreen = this.mGarden;
            if (gardenScreen != null && gardenScreen.handleBack()) return true;
            WiringScreen wiringScreen = this.mWiring;
            if (wiringScreen != null && wiringScreen.handleBack()) return true;
            CircuitScreen circuitScreen = this.mCircuit;
            if (circuitScreen != null && circuitScreen.hideIfVisible()) return true;
            IxraRioScreen ixraRioScreen = this.mIxraRio;
            if (ixraRioScreen != null && ixraRioScreen.handleBackPressed()) return true;
            FishSellScreen fishSellScreen = this.mFishSell;
            if (fishSellScreen != null && fishSellScreen.handleBack()) return true;
            MarketScreen marketScreen = this.mMarket;
            if (marketScreen != null && marketScreen.handleBackPressed()) return true;
            GraffitiScreen graffitiScreen = this.mGraffiti;
            if (graffitiScreen != null && graffitiScreen.onBackPressed()) return true;
            InventoryScreen inventoryScreen = this.mInv;
            if (inventoryScreen != null && inventoryScreen.onBackPressed()) return true;
            MenuPanel menuPanel = this.mMenu;
            if (menuPanel != null && menuPanel.handleBack()) return true;
            // Reached only when no screen consumed the key. The method still returns true
            // afterwards.
            onEventBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        Log.i("SAMP", "**** onPause");
        // Native code is told the app left the foreground before the phone screen stops playback
        // and before super.onPause.
        notifyForeground(false);
        PhoneScreen phoneScreen = this.mPhone;
        if (phoneScreen != null) {
            phoneScreen.pausePlayback();
        }
        super.onPause();
    }

    @Override
    public void onRestart() {
        Log.i("SAMP", "**** onRestart");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.i("SAMP", "**** onResume");
        super.onResume();
        // Called after super.onResume, the reverse of the order in onPause.
        notifyForeground(true);
    }

    @Override
    public void onStart() {
        Log.i("SAMP", "**** onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("SAMP", "**** onStop");
        super.onStop();
    }

    public void onUiEvent(byte[] nameBytes, byte[] valueBytes) {
        // Both strings are decoded before posting, so the Runnable captures Strings rather than
        // the byte arrays.
        String name = new String(nameBytes, StandardCharsets.UTF_8);
        String value = new String(valueBytes, StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            // Routing is by name prefix, colon included, and the first match returns. For example,
            // "phone:open" goes to mPhone.handlePhoneCommand. A name like "phone" with no colon, a
            // prefix that has no branch, or a screen that is still null all drop the event without
            // a trace.
            if (mSpawn != null && name.startsWith("spawn:")) { mSpawn.handleMessage(name, value); return; }
            if (mAuth != null && name.startsWith("auth:")) { mAuth.onServerEvent(name, value); return; }
            if (mNpc != null && name.startsWith("npc:")) { mNpc.onNpcEvent(name, value); return; }
            // "pmenu:" events are not exclusive: both the donate screen and the menu panel receive
            // them, donate first.
            if (name.startsWith("pmenu:")) {
                if (mDonate != null) mDonate.handleMenuAction(name, value);
                if (mMenu != null) mMenu.onMenuEvent(name, value);
                return;
            }
            if (mRoll != null && name.startsWith("caseroll:")) { mRoll.onEvent(name, value); return; }
            if (mPhone != null && name.startsWith("phone:")) { mPhone.handlePhoneCommand(name, value); return; }
            if (mInv != null && name.startsWith("inv:")) { mInv.onUiEvent(name, value); return; }
            if (mGarden != null && name.startsWith("garden:")) { mGarden.onMessage(name, value); return; }
            if (mWiring != null && name.startsWith("wiring:")) { mWiring.handleCommand(name, value); return; }
            if (mCircuit != null && name.startsWith("circuit:")) { mCircuit.handleUiEvent(name, value); return; }
            if (mIxraRio != null && name.startsWith("ixrario:")) { mIxraRio.onUiEvent(name, value); return; }
            if (mFishSell != null && name.startsWith("fishsell:")) { mFishSell.onUiEvent(name, value); return; }
            if (mMarket != null && name.startsWith("market:")) { mMarket.onMarketEvent(name, value); return; }
            if (mGraffiti != null && name.startsWith("graffiti:")) { mGraffiti.handleEvent(name, value); return; }
        });
    }

    public native void sendDialogResponse(int dialogId, int button, int listItem, byte[] inputBytes);

    public native void sendUiEvent(byte[] nameBytes, byte[] valueBytes);

    /**
     * Java-to-native counterpart of onUiEvent, using the same UTF-8 encoding for name and value.
     */
    public void sendUiEventSafe(String name, String value) {
        try {
            sendUiEvent(name.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
        } catch (UnsatisfiedLinkError e) {
            Log.e("SAMP", "sendUiEvent: " + e.getMessage());
        }
    }

    public void openUrl(final String url) {
        runOnUiThread(() -> {
            try {
                // A null or empty URL is ignored without feedback. Other failures, such as no app
                // to handle the intent or a bad URI, are logged and shown to the user as a short
                // toast.
                if (url != null && !url.isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } catch (Exception e) {
                Log.e("SAMP", "openUrl: " + e.getMessage());
                Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void setAuthScreenVisibleSafe(boolean visible) {
        try {
            setAuthScreenVisible(visible);
        } catch (UnsatisfiedLinkError e) {
            Log.e("SAMP", "setAuthScreenVisible: " + e.getMessage());
        }
    }

    public void setUiScreenVisibleSafe(boolean visible) {
        // Bit 1 is the default screen slot in the mUiScreens mask.
        setUiScreenVisibleSafe(1, visible);
    }

    @Override
    public void setPauseState(boolean paused) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pausing hides both the dialog and the attached-object editor layout. On resume
                // each is restored only if its own flag says it was showing or expanded, so closed
                // panels stay closed.
                if (paused) {
                    SAMP.getDialogManager(SAMP.this).pause();
                    SAMP.getAttachEdit(SAMP.this).hideLayout();
                    return;
                }
                if (SAMP.getDialogManager(SAMP.this).isShowing) {
                    SAMP.getDialogManager(SAMP.this).resume();
                }
                if (SAMP.getAttachEdit(SAMP.this).expanded) {
                    SAMP.getAttachEdit(SAMP.this).showLayout();
                }
            }
        });
    }

    public void setTab(int index, String text, int firstValue, int secondValue) {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    // Each screen is one bit; the native UI screen stays visible while any bit is set.
    public void setUiScreenVisibleSafe(int screen, boolean visible) {
        // Example: with mask 1, showing screen 4 gives 5; hiding 1 leaves 4, still nonzero, so
        // native keeps the UI visible; hiding 4 gives 0 and sends false. A value with several bits
        // set or clears all of them at once.
        this.mUiScreens = visible ? this.mUiScreens | screen : this.mUiScreens & (~screen);
        boolean anyModal = (this.mUiScreens != 0);
        try {
            setUiScreenVisible(anyModal);
        } catch (UnsatisfiedLinkError e) {
            Log.e("SAMP", "setUiScreenVisible: " + e.getMessage());
        }
    }

    public void showDialog(int dialogId, int style, byte[] titleBytes, byte[] bodyBytes, byte[] leftBytes, byte[] rightBytes) {
        // A negative dialog id is a hide request, and the byte arrays are not read in that case.
        if (dialogId < 0) {
            runOnUiThread(() -> mDialog.hide());
            return;
        }
        // All four texts are decoded on the calling thread, and then a single Runnable shows the
        // dialog with them.
        String title = new String(titleBytes, StandardCharsets.UTF_8);
        String body = new String(bodyBytes, StandardCharsets.UTF_8);
        String left = new String(leftBytes, StandardCharsets.UTF_8);
        String right = new String(rightBytes, StandardCharsets.UTF_8);
        runOnUiThread(() -> mDialog.show(dialogId, style, title, body, left, right));
    }

    public void showLoadingScreen() {
        runOnUiThread(new Runnable() {
            public void run() {
                SAMP.getLoadingScreen(SAMP.this).show();
            }
        });
    }

    public void showTab() {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    private native void prepareSession(byte[] sessionKey);

    private native void setForeground(boolean foreground);

    public native void setUiScreenVisible(boolean visible);

    public native void setAuthScreenVisible(boolean visible);

    // `am broadcast -a <package>.UI_MOCK` replays ui_mock.txt through UiMockReceiver.
    private void registerUiMock() {
        // The receiver is exported, so a broadcast sent from outside the app, such as from the
        // shell, reaches it. The action name is built from the package name.
        ContextCompat.registerReceiver(this, new UiMockReceiver(this), new IntentFilter(getPackageName() + ".UI_MOCK"), ContextCompat.RECEIVER_EXPORTED);
    }

    private native void initializeSAMP();
}
