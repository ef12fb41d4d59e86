/*
 * Shows a splash page in a WebView, asks for the required permissions, then loads links from the
 * server and routes the user onward. onCreate either requests permissions or calls init directly,
 * and onPermissionsGranted also calls init. init registers for a push token on first start and
 * then calls requestLinks. requestLinks writes built-in defaults into the App singleton, starts an
 * asynchronous fetch that may overwrite them, and schedules navigateNext separately from that
 * fetch. navigateNext picks the home screen or InstallActivity from local game data and version
 * state, and the BridgeHost members give the splash page fixed or empty answers.
 */
package ru.alrivio.launcher.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import ui.binding.ActivitySplashBinding
import app.build.AppResources
import app.build.BuildConfig
import app.config.AppConfig
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import es.dmoral.toasty.Toasty
import pub.devrel.easypermissions.EasyPermissions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.alrivio.launcher.App
import ru.alrivio.launcher.network.ApiService
import ru.alrivio.launcher.network.Links
import ru.alrivio.launcher.utils.ActivityTracker
import ru.alrivio.launcher.utils.LauncherHelper
import ru.alrivio.launcher.utils.PreferencesHelper
import ru.alrivio.launcher.utils.ScreenRouter
import ru.alrivio.launcher.utils.StoreInstaller
import app.webview.LauncherWebView
import app.webview.WebBridge

class SplashActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks, WebBridge.BridgeHost {
    private lateinit var binding: ActivitySplashBinding
    private lateinit var webView: WebView
    /**
     * Set in onCreate before the page loads; scheduleNavigation measures the minimum splash time
     * from it on the monotonic elapsedRealtime clock, so wall-clock changes have no effect.
     */
    private var startTime = 0L
    /**
     * Guards navigateNext, so any call after the first routing does nothing.
     */
    private var navigated = false
    /**
     * Main-looper handler that holds the delayed navigation callback; onDestroy clears it so the
     * callback cannot run on a destroyed activity.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityTracker.track(this)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ActivityTracker.track(this)
        webView = LauncherWebView.getWebView(this)
        startTime = SystemClock.elapsedRealtime()
        LauncherWebView.configureWebView(webView, WebBridge(this), SplashWebViewClient())
        LauncherWebView.navigate(webView, "splash")
        // Without every required permission, init waits for onPermissionsGranted, and a denial
        // finishes the activity instead; 300 is the request code that both callbacks check.
        if (!EasyPermissions.hasPermissions(this, *AppConfig.getRequiredPermissions())) {
            EasyPermissions.requestPermissions(this, getString(AppResources.Strings.permissionRationale), 300, *AppConfig.getRequiredPermissions())
        } else {
            init()
        }
    }

    private fun init() {
        // FIRST_START reads as false until it is written, so the token request runs once per
        // install. The flag is written at once, before the token result arrives, so a failed
        // request is not repeated on a later launch.
        if (!PreferencesHelper.getBoolean(this, "FIRST_START")) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { this.onFcmTokenResult(it) }
            PreferencesHelper.putBoolean(this, "FIRST_START", true)
        }
        requestLinks()
    }

    /**
     * On success stores the token under USER_FCM_REG_KEY in the App-wide preferences; on failure
     * it only logs the exception.
     */
    private fun onFcmTokenResult(task: Task<String>) {
        if (!task.isSuccessful) {
            LauncherHelper.logToLogcatAndFile(this, 'e', "FCM Reg failed: " + task.exception)
        } else {
            PreferencesHelper.putString(App.getInstance(), "USER_FCM_REG_KEY", task.result)
            LauncherHelper.logToLogcatAndFile(this, 'i', "FCM reg success!")
        }
    }

    private fun requestLinks() {
        // Defaults go in first, so App holds usable values even if the request fails or has not
        // answered when navigation fires.
        applyFallbackUrls()
        ApiService.getInstance().apiService.links
            .enqueue(object : Callback<Links?> {
                override fun onResponse(call: Call<Links?>, response: Response<Links?>) {
                    if (response.isSuccessful && response.body() != null) {
                        applyLinks(response.body()!!)
                        // A server version above this build's version code switches AppConfig on.
                        // For example, server 12 against build 10 enables it, while 10 against 10
                        // leaves it unchanged.
                        if (App.getInstance().targetClientVersion > BuildConfig.VERSION_CODE) {
                            AppConfig.setEnabled(true)
                        }
                    } else {
                        LauncherHelper.logToLogcatAndFile(this@SplashActivity, 'e', "API response failed, keeping fallback: " + response.code())
                    }
                }

                override fun onFailure(call: Call<Links?>, t: Throwable) {
                    LauncherHelper.logToLogcatAndFile(this@SplashActivity, 'e', "API unreachable, keeping fallback: " + t.message)
                }
            })
        // Scheduled right after enqueue rather than in the callbacks, so navigation fires on time
        // whether or not the response has arrived.
        scheduleNavigation()
    }

    private fun applyFallbackUrls() {
        App.getInstance().apply {
            // This build's version code is the baseline. The checks against it enable AppConfig
            // only when the server reports a higher version.
            targetClientVersion = BuildConfig.VERSION_CODE
            helpUrl = "https://forum.game.example"
            serversUrl = ""
            newsUrl = "https://game.example"
            filesDataUrl = "https://cdn.game.example/mobile/files_data.json"
            clientApkUrl = "https://cdn.game.example/mobile/client.apk"
            gameArchiveUrl = "https://cdn.game.example/mobile/game.7z"
            clientArchiveUrl = "https://cdn.game.example/mobile/client.7z"
            forumUrl = "https://forum.game.example"
            donateUrl = "https://game.example"
            vkUrl = "https://vk.ru/examplegroup"
            youtubeUrl = "https://game.example"
            telegramUrl = "https://t.me/examplegroup"
            discordUrl = "https://discord.gg/exampleinvite"
            siteUrl = "https://game.example"
            discordInviteUrl = "https://discord.gg/exampleinvite"
        }
    }

    // Missing or blank values from the server fall back to the built-in defaults.
    private fun applyLinks(links: Links) {
        App.getInstance().apply {
            // targetClientVersion is copied with no fallback, and the two store minimum version
            // codes become 0 when null.
            targetClientVersion = links.targetClientVersion
            StoreInstaller.setStoreMinVersionCode(links.storeMinVersionCode ?: 0)
            StoreInstaller.setRustoreMinVersionCode(links.rustoreMinVersionCode ?: 0)
            helpUrl = links.urlHelp?.takeIf { it.isNotBlank() } ?: "https://forum.game.example"
            // Unlike the other fields, a blank serversUrl is kept as is; only null becomes empty.
            serversUrl = links.urlServers ?: ""
            newsUrl = links.urlNews?.takeIf { it.isNotBlank() } ?: "https://game.example"
            filesDataUrl = links.urlFilesData?.takeIf { it.isNotBlank() } ?: "https://cdn.game.example/mobile/files_data.json"
            clientApkUrl = links.urlClient?.takeIf { it.isNotBlank() } ?: "https://cdn.game.example/mobile/client.apk"
            gameArchiveUrl = links.urlFiles?.takeIf { it.isNotBlank() } ?: "https://cdn.game.example/mobile/game.7z"
            clientArchiveUrl = links.urlFiles1?.takeIf { it.isNotBlank() } ?: "https://cdn.game.example/mobile/client.7z"
            forumUrl = links.urlForum?.takeIf { it.isNotBlank() } ?: "https://forum.game.example"
            donateUrl = links.urlDonate?.takeIf { it.isNotBlank() } ?: "https://game.example"
            vkUrl = links.urlVKontakte?.takeIf { it.isNotBlank() } ?: "https://vk.ru/examplegroup"
            youtubeUrl = links.urlYoutube?.takeIf { it.isNotBlank() } ?: "https://game.example"
            telegramUrl = links.urlTelegram?.takeIf { it.isNotBlank() } ?: "https://t.me/examplegroup"
            discordUrl = links.urlDiscord?.takeIf { it.isNotBlank() } ?: "https://discord.gg/exampleinvite"
            siteUrl = links.URL_SITE?.takeIf { it.isNotBlank() } ?: "https://game.example"
            discordInviteUrl = links.URL_TECH_SUPPORT?.takeIf { it.isNotBlank() } ?: "https://discord.gg/exampleinvite"
        }
    }

    // Keeps the splash screen visible for at least SPLASH_DELAY_MS since creation.
    private fun scheduleNavigation() {
        val elapsed = SystemClock.elapsedRealtime() - startTime
        // Elapsed time includes any time spent on the permission dialog. At 1,200 ms the delay is
        // 3,800 ms; at 7,000 ms coerceAtLeast clamps it to 0, so the callback is posted at once.
        val delay = (SPLASH_DELAY_MS - elapsed).coerceAtLeast(0)
        handler.postDelayed({ this.onDelayElapsed() }, delay)
    }

    private fun onDelayElapsed() {
        navigateNext()
    }

    private fun navigateNext() {
        // isFinishing skips routing when the activity is already closing.
        if (!navigated && !isFinishing) {
            navigated = true
            // Rechecks against whatever targetClientVersion App holds now. If no response has been
            // applied, that is the build's own version, and AppConfig is left unchanged.
            if (App.getInstance().targetClientVersion > BuildConfig.VERSION_CODE) {
                AppConfig.setEnabled(true)
            }
            // Without game data dirs, HOME is chosen when StoreInstaller supports this device or
            // AppConfig is enabled. Otherwise the archive URL decides between InstallActivity and
            // HOME, and with game data present it always goes to HOME.
            if (!LauncherHelper.hasGameDataDirs() && (StoreInstaller.isSupported(this) || AppConfig.isEnabled())) {
                ScreenRouter.getInstance().openAndMaybeFinish(this, ScreenRouter.Screen.HOME, true)
            } else if (!LauncherHelper.hasGameDataDirs()) {
                val archiveUrl = App.getInstance().gameArchiveUrl
                if (!archiveUrl.isNullOrBlank()) {
                    val intent = Intent(this, InstallActivity::class.java)
                    val extras = Bundle()
                    // InstallActivity gets only this type extra; finish removes the splash from
                    // the back stack.
                    extras.putInt("type", 3)
                    intent.putExtras(extras)
                    startActivity(intent)
                    finish()
                } else {
                    // Warns and continues to HOME instead of starting an install with no archive
                    // URL.
                    Toasty.warning(this, getString(AppResources.Strings.gameFilesUrlMissing), Toast.LENGTH_LONG).show()
                    ScreenRouter.getInstance().openAndMaybeFinish(this, ScreenRouter.Screen.HOME, true)
                }
            } else {
                ScreenRouter.getInstance().openAndMaybeFinish(this, ScreenRouter.Screen.HOME, true)
            }
        }
    }

    /**
     * Gives WebBridge this activity as its host.
     */
    override val activity: SplashActivity
        get() = this

    override fun onDestroy() {
        // Drops the pending navigation so it cannot start screens after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String?>) {
        if (requestCode == 300) {
            // A denial finishes the splash, so the app never continues without the permissions.
            Toasty.error(this, getString(AppResources.Strings.permissionDenied)).show()
            finish()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String?>) {
        if (requestCode == 300) {
            init()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        // Tracked again on each resume and focus gain, not only at creation.
        ActivityTracker.track(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ActivityTracker.track(this)
        }
    }

    /**
     * Plain WebViewClient with no overrides, passed to configureWebView in onCreate.
     */
    class SplashWebViewClient : WebViewClient()

    companion object {
        /**
         * Minimum splash time in milliseconds, counted from onCreate.
         */
        const val SPLASH_DELAY_MS = 5_000L
    }

    override val state: String
        get() = WebBridge.buildState("", null, null, null, false, false)
    override fun getVoiceSettings(): String {
        // Returns the same fixed voice settings JSON on every call; setVoiceSettings and
        // resetVoiceSettings below do not change it.
        return "{\"enable\":true,\"volume\":55,\"micro\":65,\"noTimeout\":false,\"timeoutSec\":10}"
    }
    /**
     * The remaining bridge actions do nothing here, and those that return a String answer "ok"
     * without storing anything.
     */
    override fun play() {}
    override fun setNick(nick: String): String {
        return "ok"
    }
    override fun openExternal(key: String) {}
    override fun openSupport() {}
    override fun reinstallGame() {}
    override fun refreshNet() {}
    override fun saveSettings(message: String) {}
    override fun setVoiceSettings(json: String): String {
        return "ok"
    }
    override fun resetVoiceSettings(): String {
        return "ok"
    }
}
