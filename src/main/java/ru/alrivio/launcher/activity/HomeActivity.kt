/*
 * Hosts the launcher's web UI: the page calls back into the BridgeHost members, and the activity
 * sends state, news, toasts and prompts to the page by running LauncherUI scripts in the WebView.
 * Server status comes from SAMP queries run on a single-thread ping executor. Each result is
 * posted to the main-thread handler, which updates the first server, the status string and the
 * failure count, and schedules retries. Play runs in this order: startLogin queries the server,
 * then the password prompt or joinServer, which writes the ini settings, then the file check, then
 * the download screen or the game. onResume starts the 8-second periodic task and onPause stops
 * it; onDestroy also unregisters the network callback and shuts down all three executors.
 */
package ru.alrivio.launcher.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.config.AppConfig
import databinding.ActivityHomeBinding
import es.dmoral.toasty.Toasty
import org.ini4j.Wini
import org.json.JSONException
import org.json.JSONObject
import ru.alrivio.mobile.R
import ru.alrivio.launcher.App
import ru.alrivio.launcher.network.SampQuery
import ru.alrivio.launcher.network.Server
import ru.alrivio.launcher.utils.ActivityTracker
import ru.alrivio.launcher.utils.FileUpdater
import ru.alrivio.launcher.utils.LauncherHelper
import ru.alrivio.launcher.utils.NewsCache
import ru.alrivio.launcher.utils.PreferencesHelper
import ru.alrivio.launcher.utils.ScreenRouter
import ru.alrivio.launcher.utils.StoreInstaller
import ru.alrivio.launcher.utils.VoiceSettingsStore
import ru.alrivio.mobile.core.SAMP
import ru.alrivio.mobile.core.SessionGate
import app.webview.LauncherWebView
import app.webview.WebBridge
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HomeActivity : AppCompatActivity(), WebBridge.BridgeHost {

    /**
     * Server and nickname waiting for a password. onLoginQueried sets it and applyPasswordAndLogin
     * takes and clears it, so a second password submission without a new query does nothing.
     */
    @Volatile private var pendingLogin: Pair<Server, String>? = null

    private lateinit var binding: ActivityHomeBinding
    /**
     * Obtained in onCreate; pushServerInfo, pushNews and playIdleAnimation check isInitialized and
     * return early before it is set.
     */
    private lateinit var webView: WebView

    /**
     * Non-null only while a callback is registered. This stops a second registration and lets
     * unregisterNetworkCallback act once.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The number of the last successful ping (pingSequence is raised by every pingServer call). A
     * successful result from any ping is applied and sets this to that ping's number, so a failure
     * from a ping issued before that success is ignored; later failures count even while newer
     * pings are queued behind a slow one.
     */
    private var lastSuccessSequence = 0
    /**
     * Compared with lastSuccessSequence in onServerStatus to drop stale failures.
     */
    private var pingSequence = 0
    /**
     * Single-threaded, so pings run one at a time in the order they were issued.
     */
    private val pingExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from pingExecutor so a login query does not wait behind queued pings.
     */
    private val queryExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Executor results are posted here, so their handling and the UI updates run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // One of "ok", "poor", "checking", "unreachable", "offline"; shown by the web UI.
    @Volatile private var status: String = "ok"
    /**
     * Counts failures since the last successful ping. A success resets it, and so does onLost when
     * no network remains; above 5 the status becomes "unreachable" and automatic retries stop.
     */
    private var failCount = 0

    /**
     * Used for delayed retries. Callers remove it before posting it again, so at most one retry is
     * pending.
     */
    private val refreshRunnable = Runnable { refreshUnforced() }
    /**
     * Set by startLogin and cleared in onLoginQueried; while set, further play taps are ignored.
     */
    private var queryPending = false
    /**
     * Set by startFileUpdate and cleared in onUpdatePlanReady, so only one file check runs at a
     * time.
     */
    private var updateInProgress = false

    private fun refreshUnforced() = refreshServerStatus(forceChecking = false)

    companion object {
        // A ping of 250 ms or more marks the status "poor": 250 gives "poor", 249 gives "ok".
        const val POOR_PING_MS = 250
        // Allows 1 to 32 characters: ASCII letters, digits and the listed symbols, with no spaces.
        // "abc 1" fails, and so does a 33-character string.
        val passwordPattern = Regex("^[A-Za-z0-9!#$%&*+\\-./:;=?@^_~]{1,32}$")
    }

    // Every 8 s: push the current state to the web UI and ping the first server.
    private val periodicTask = object : Runnable {
        override fun run() {
            pushServerInfo()
            servers.firstOrNull()?.let { pingServer(it) }
            // The task reposts itself, so it repeats until onPause or onDestroy removes it.
            // onResume removes it before posting so that only one chain runs.
            handler.postDelayed(this, 8000)
        }
    }

    // Only the first server of the list is used.
    var servers: ArrayList<Server> = ArrayList()

    // The setting alrivio.server ("host:port") points the launcher at another game server.
    private fun getDefaultServerAddress(): Pair<String, Int> =
        System.getProperty("alrivio.server", "203.0.113.10:7777")!!.split(':').let { it[0] to it[1].toInt() }

    /**
     * Returned by setNick and shown by play when isValidNickname rejects the nickname.
     */
    val nickFormatHint: String = "Ник — в формате Имя_Фамилия латиницей, например John_Walker"

    /**
     * Replaces the server list with a single server built from the configured address, stores
     * index 0, and starts the first ping. It then writes the client section of the settings ini,
     * creating the file and its parent folders if needed. The stored password is reset to empty on
     * every start, and any file error is ignored.
     */
    private fun initDefaultServer() {
        val (ip, port) = getDefaultServerAddress()
        val server = Server("Redwood", ip, port)
        servers.clear()
        servers.add(server)
        PreferencesHelper.putInt(this, "SERVER", 0)
        pingServer(server)

        try {
            val settingsFile = File(AppConfig.SETTINGS_FILE_PATH)
            if (!settingsFile.exists()) {
                settingsFile.parentFile?.mkdirs()
                settingsFile.createNewFile()
            }
            val ini = Wini(settingsFile)
            ini.put("client", "server", 0)
            ini.put("client", "host", server.ip)
            ini.put("client", "port", server.port)
            ini.put("client", "password", "")
            ini.store()
        } catch (_: Exception) {

        }
    }

    private fun showServerDialog(server: Server, nickname: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_choose_server)
        dialog.setCancelable(true)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.bottom_dialog_background)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val dc_onlineTxt = dialog.findViewById<TextView>(R.id.dc_onlineTxt)
        val dc_pingTxt = dialog.findViewById<TextView>(R.id.dc_pingTxt)
        dialog.findViewById<TextView>(R.id.dc_serverNameTxt).text = server.name
        dialog.findViewById<TextView>(R.id.dc_nicknameTxt).text = nickname

        // If any of the three values is still null, both fields show the "unknown" text.
        if (server.numplayers == null || server.maxplayers == null || server.ping == null) {
            dc_onlineTxt.text = getString(R.string.text_unknown)
            dc_pingTxt.text = getString(R.string.text_unknown)
        } else {
            dc_onlineTxt.text = "${server.numplayers}/${server.maxplayers}"
            dc_pingTxt.text = "${server.ping} ms"
        }

        dialog.findViewById<LinearLayout>(R.id.dc_dismissBtn).setOnClickListener { LauncherHelper.animateClickListener(it) { dialog.dismiss() } }
        dialog.findViewById<ImageView>(R.id.dc_closeBtn).setOnClickListener { LauncherHelper.animateClickListener(it) { dialog.dismiss() } }
        dialog.findViewById<LinearLayout>(R.id.dc_joinBtn).setOnClickListener { LauncherHelper.animateClickListener(it) { dialog.dismiss(); joinServer(server, nickname) } }

        dialog.show()
        // Pinging after show lets the result fill this dialog's fields. The isActive lambda turns
        // false once the dialog is dismissed, so onServerStatus returns early and leaves the views
        // alone.
        pingServer(server, dc_onlineTxt, dc_pingTxt) { dialog.isShowing }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityTracker.track(this)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ActivityTracker.track(this)
        // Obtained before initDefaultServer, so the ping result posted from there can push state
        // into this view.
        webView = LauncherWebView.getWebView(this)

        initDefaultServer()

        try {
            // Load voice settings early; a failure here is ignored.
            VoiceSettingsStore.load(this)
        } catch (_: Exception) {
        }

        val bridge = WebBridge(this)
        // Pushing once the page has loaded gives it state and news it may have missed. Earlier
        // scripts do nothing while window.LauncherUI is undefined.
        val client = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                pushServerInfo()
                pushNews()
            }
        }
        LauncherWebView.configureWebView(webView, bridge, client)
        LauncherWebView.navigate(webView, "home")
        registerNetworkCallback()
        // Новости загружаем в фоне, не блокируя UI.
        Thread { loadNewsInBackground() }.start()
    }


    /**
     * Runs on a plain thread. The news is handed to the page on the main thread, and only if the
     * activity is still alive.
     */
    private fun loadNewsInBackground() {
        NewsCache.refresh(applicationContext)
        handler.post { if (!isFinishing && !isDestroyed) pushNews() }
    }

    /**
     * Removes pending runnables, stops listening for network changes and stops the executors.
     * Results already posted still run; onLoginQueried and onUpdatePlanReady check isDestroyed for
     * that case.
     */
    override fun onDestroy() {
        handler.removeCallbacks(periodicTask)
        handler.removeCallbacks(refreshRunnable)
        unregisterNetworkCallback()
        pingExecutor.shutdownNow()
        queryExecutor.shutdownNow()
        updateExecutor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Stops the periodic pings and pending retries while the activity is in the background.
     */
    override fun onPause() {
        handler.removeCallbacks(periodicTask)
        handler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    /**
     * refreshServerStatus pings first, then the posted periodicTask runs at once and pushes state
     * and pings again, so a resume issues two pings.
     */
    override fun onResume() {
        super.onResume()
        ActivityTracker.track(this)
        handler.removeCallbacks(periodicTask)
        refreshServerStatus(forceChecking = false)
        handler.post(periodicTask)
        pushServerInfo()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) ActivityTracker.track(this)
    }

    // ---- WebBridge.BridgeHost ----

    override val state: String
        get() {
            // online, max and ping are null when there is no server or no successful query yet.
            // netStatus is the current status string.
            val server = servers.firstOrNull()
            val nickname = PreferencesHelper.getStringOrDefault(this, "NICKNAME", "")
            return WebBridge.buildState(
                nick = nickname,
                online = server?.numplayers,
                max = server?.maxplayers,
                ping = server?.ping,
                hasUpdate = AppConfig.isEnabled(),
                gameInstalled = LauncherHelper.hasGameDataDirs(),
                netStatus = status,
                appVersion = "v1.0.149",
                forceUpdate = StoreInstaller.isSupported(this) || AppConfig.isEnabled(),
                store = "site"
            )
        }

    override val activity: HomeActivity get() = this

    /**
     * One fixed name is accepted in any case. Otherwise the name must split on '_' into 2 or 3
     * parts, each at least 2 characters: one ASCII capital followed by ASCII lowercase letters.
     * "John_Walker" passes, "john_walker" fails on case, and "A_Bc" fails because "A" is one
     * character.
     */
    private fun isValidNickname(nick: String): Boolean {
        if (nick.equals("Nova", ignoreCase = true)) return true
        val parts = nick.split('_')
        if (parts.size !in 2..3) return false
        return parts.all { p -> p.length >= 2 && p[0] in 'A'..'Z' && p.substring(1).all { it in 'a'..'z' } }
    }

    // Returns "ok|<nick>" on success; otherwise a user-facing error message.
    override fun setNick(nick: String): String {
        val trimmed = nick.trim()

        if (trimmed.isEmpty()) {
            return "Введите ник для игры на сервере"
        }

        if (trimmed.length < 3) {
            return "Слишком короткий ник — минимум 3 символа"
        }

        if (trimmed.length > 20) {
            return "Слишком длинный ник — максимум 20 символов"
        }

        if (!isValidNickname(trimmed)) {
            return nickFormatHint
        }

        PreferencesHelper.putString(this, "NICKNAME", trimmed)

        try {
            val settingsFile = File(AppConfig.SETTINGS_FILE_PATH)
            if (!settingsFile.exists()) {
                settingsFile.parentFile?.mkdirs()
                settingsFile.createNewFile()
            }

            val ini = Wini(settingsFile)
            ini.put("client", "name", trimmed)
            ini.store()
        } catch (_: Exception) {
        }

        // Reading the preference back confirms the save; a mismatch is reported as a failure.
        val saved = PreferencesHelper.getStringOrDefault(this, "NICKNAME", "")

        if (saved != trimmed) {
            return "Не удалось сохранить ник"
        }

        // runOnUiThread keeps the WebView script on the main thread, whichever thread called
        // setNick.
        runOnUiThread { pushServerInfo() }

        return "ok|$trimmed"
    }

    /**
     * With an archive URL, tells the page and opens the download screen with type 3. Without one,
     * it shows a native "link unavailable" toast.
     */
    override fun reinstallGame() {
        val updateUrl = App.instance.gameArchiveUrl
        if (!updateUrl.isNullOrBlank()) {
            sendToastToWeb("Начался процесс переустановки игры!")
            val bundle = Bundle().apply { putInt("type", 3) }
            ScreenRouter.getInstance().launch(this, ScreenRouter.Screen.DOWNLOAD, bundle, true)
            return
        }
        LauncherHelper.showCustomToast(this, getString(R.string.toast_link_unavailable))
    }

    override fun exitApp() {
        finishAffinity()
    }

    /**
     * Checked in order: when StoreInstaller is supported, play only resets the animation and
     * pushes state; when AppConfig is enabled, it opens the client link; otherwise it validates
     * the stored nickname and starts a login on the first server.
     */
    override fun play() {
        if (StoreInstaller.isSupported(this)) {
            playIdleAnimation()
            pushServerInfo()
            return
        }

        if (AppConfig.isEnabled()) {
            playIdleAnimation()
            openPrimaryLink()
            return
        }

        if (servers.isEmpty()) {
            // No servers defined.
            playIdleAnimation()
            LauncherHelper.showCustomToast(this, getString(R.string.toast_playable_servers_unavailable))
        } else {
            // Always play on the first server.
            PreferencesHelper.putInt(this, "SERVER", 0)

            val nickname = PreferencesHelper.getString(this, "NICKNAME")!!

            if (nickname.isEmpty()) {
                playIdleAnimation()
                Toasty.error(this, getString(R.string.invalid_nickname_error)).show()
            } else if (!isValidNickname(nickname)) {
                playIdleAnimation()
                Toasty.error(this, nickFormatHint, Toast.LENGTH_LONG).show()
            } else {
                startLogin(servers[0], nickname)
            }
        }
    }

    /**
     * The password is saved so the next askPassword prompt is prefilled. "ok" is returned after
     * validation even when no login is pending.
     */
    override fun playWithPassword(password: String): String {
        val trimmed = password.trim()
        if (trimmed.isEmpty()) return "Введите пароль"
        if (!passwordPattern.matches(trimmed)) return "Пароль — латиница, цифры и знаки, без пробелов, до 32 символов"

        PreferencesHelper.putString(this, "SERVER_PASSWORD", trimmed)
        runOnUiThread { applyPasswordAndLogin(trimmed) }

        return "ok"
    }

    /**
     * Takes the pending login once; with nothing pending it returns without joining.
     */
    private fun applyPasswordAndLogin(password: String) {
        val pending = pendingLogin ?: return
        pendingLogin = null
        joinServer(pending.first, pending.second, password)
    }

    override fun openStore() {
        openPrimaryLink()
    }

    override fun openSupport() = openExternal("support")

    /**
     * An unknown key, or a key whose URL is null or blank, shows the "link unavailable" toast
     * instead of opening anything.
     */
    override fun openExternal(key: String) {
        val app = App.instance
        val url = when (key) {
            "site" -> app.siteUrl
            "support" -> app.discordInviteUrl
            "telegram" -> app.telegramUrl
            "vk" -> app.vkUrl
            "discord" -> app.discordUrl
            "youtube" -> app.youtubeUrl
            "forum" -> app.forumUrl
            "donate" -> app.donateUrl
            "privacy" -> "https://launcher.example/privacy"
            "delete_account" -> "https://launcher.example/delete-account"
            else -> null
        }
        if (url.isNullOrBlank()) {
            LauncherHelper.showCustomToast(this, getString(R.string.toast_link_unavailable))
        } else {
            LauncherHelper.openUrl(this, url)
        }
    }

    override fun refreshNet() {
        // Forced, so a status other than "ok" is shown as "checking" right away.
        runOnUiThread { refreshServerStatus(forceChecking = true) }
    }

    override fun newsSeen(id: String) {
        NewsCache.markSeen(this, id)
    }

    override fun getNews(): String = NewsCache.buildNewsJson(this)

    override fun openNews(id: String) {
        NewsCache.openPost(this, id)
    }

    override fun toast(message: String) {
        sendToastToWeb(message)
    }

    /**
     * A JSONException from building the JSON is passed on to the caller.
     */
    @Throws(JSONException::class)
    override fun getVoiceSettings(): String {
        return VoiceSettingsStore.load(this).toJson()
    }

    override fun setVoiceSettings(json: String): String {
        return VoiceSettingsStore.importJson(this, json)
    }

    override fun resetVoiceSettings(): String {
        return VoiceSettingsStore.resetDefaults(this)
    }

    // ---- Helpers ----

    private fun openPrimaryLink() {
        // Shows an info toast and opens the client APK URL, or the "link unavailable" toast when
        // it is null or blank.
        val link = App.instance.clientApkUrl
        if (link.isNullOrBlank()) {
            LauncherHelper.showCustomToast(this, getString(R.string.toast_link_unavailable))
        } else {
            Toasty.info(this, getString(R.string.toast_starting_install), Toast.LENGTH_LONG).show()
            LauncherHelper.openUrl(this, link)
        }
    }

    private fun playIdleAnimation() {
        if (!::webView.isInitialized) return
        // The guards make the script do nothing if the page lacks LauncherUI or playIdle.
        LauncherWebView.evaluateScript(webView, "window.LauncherUI&&LauncherUI.playIdle&&LauncherUI.playIdle()")
    }

    private fun sendToastToWeb(message: String) {
        // JSONObject.quote makes a JS string literal, so quotes or line breaks in the message
        // cannot break the script.
        val js = "window.LauncherUI&&LauncherUI.toast(" + JSONObject.quote(message) + ")"
        LauncherWebView.evaluateScript(webView, js)
    }

    private fun pushServerInfo() {
        if (!::webView.isInitialized) return
        // state is quoted as a string and parsed in the page: {"a":1} travels as "{\"a\":1}" and
        // JSON.parse turns it back into an object.
        val js = "window.LauncherUI&&LauncherUI.update(JSON.parse(${JSONObject.quote(state)}))"
        LauncherWebView.evaluateScript(webView, js)
    }
    private fun pushNews() {
        if (!::webView.isInitialized) return
        val js = "window.LauncherUI&&LauncherUI.setNews&&LauncherUI.setNews(JSON.parse(${JSONObject.quote(NewsCache.buildNewsJson(this))}))"
        LauncherWebView.evaluateScript(webView, js)
    }

    /**
     * Runs the file check off the main thread; onDestroy shuts it down along with the other two
     * executors.
     */
    private val updateExecutor: ExecutorService = Executors.newSingleThreadExecutor()


    private fun startLogin(server: Server, nickname: String) {
        // Ignore repeated taps while the server query is running.
        if (queryPending) return
        queryPending = true

        // The query runs on queryExecutor, so the main thread is not blocked.
        queryExecutor.execute { queryForLogin(server, nickname) }
    }

    private fun queryForLogin(server: Server, nickname: String) {
        // Without a network the result is null and no query is sent; a null port falls back to
        // 7777.
        val result = if (!isNetworkAvailable()) null else SampQuery.query(
            server.ip, server.port ?: 7777, 1500
        )
        handler.post { onLoginQueried(result, server, nickname) }
    }

    private fun onLoginQueried(result: SampQuery.Result?, server: Server, nickname: String) {
        // Cleared before the liveness check, so the flag is reset even if the activity is closing.
        queryPending = false
        if (isFinishing || isDestroyed) return

        playIdleAnimation()

        // A null result means the query failed or there was no network; that case also joins, with
        // an empty password.
        if (result != null && result.passworded) {
            // The server needs a password: ask the web UI. The answer comes
            // back through playWithPassword(), which calls joinServer.
            pendingLogin = server to nickname
            val pass = PreferencesHelper.getStringOrDefault(this, "SERVER_PASSWORD", "")
            LauncherWebView.evaluateScript(webView, "window.LauncherUI&&LauncherUI.askPassword(${JSONObject.quote(pass)})")
        } else {
            // No password needed, or the query failed.
            joinServer(server, nickname)
        }
    }

    /**
     * Without game data it opens the download screen, or shows an error when no archive URL
     * exists. Otherwise it writes the name, host, port and password to the ini and saves the voice
     * settings again. It starts the file check even if the write failed, since the error is only
     * logged.
     */
    private fun joinServer(server: Server, nickname: String, password: String = "") {
        // Without game files, open the download flow instead of writing the launch config.
        if (!LauncherHelper.hasGameDataDirs()) {
            if (App.instance.gameArchiveUrl.isNullOrBlank()) {
                Toasty.error(this, getString(R.string.toast_update_url_missing), Toast.LENGTH_LONG).show()
            } else {
                val bundle = Bundle().apply { putInt("type", 3) }
                ScreenRouter.getInstance().launch(this, ScreenRouter.Screen.DOWNLOAD, bundle, false)
            }
            return
        }

        // Write the launch target for the game client.
        try {
            val settingsFile = File(AppConfig.SETTINGS_FILE_PATH)
            if (!settingsFile.exists()) {
                settingsFile.parentFile?.mkdirs()
                settingsFile.createNewFile()
            }

            val ini = Wini(settingsFile)

            ini.put("client", "name", nickname)
            ini.put("client", "host", server.ip)
            ini.put("client", "port", server.port.toString())
            ini.put("client", "password", password)

            ini.store()

            // Re-save the voice settings as well.
            VoiceSettingsStore.save(this, VoiceSettingsStore.load(this))

        } catch (e: Exception) {
            LauncherHelper.logToLogcatAndFile(this, 'e', e.message)
        }

        startFileUpdate()
    }

    // Each ping gets a sequence number; a failed result from a ping older than the last success is ignored.
    fun pingServer(
        server: Server,
        onlineView: TextView? = null,
        pingView: TextView? = null,
        isActive: (() -> Boolean)? = null
    ) {
        // The number is taken on the calling thread before queuing, so numbers follow the order of
        // the calls.
        val sequence = ++pingSequence
        pingExecutor.execute { queryServerStatus(server, isActive, sequence, onlineView, pingView) }
    }

    private fun queryServerStatus(
        server: Server,
        isActive: (() -> Boolean)?,
        sequence: Int,
        onlineView: TextView?,
        pingView: TextView?
    ) {
        // Captured here and passed along, so onServerStatus can tell "offline" from a failed
        // query.
        val networkAvailable = isNetworkAvailable()
        val result = if (networkAvailable) SampQuery.query(server.ip, server.port ?: 7777) else null
        handler.post { onServerStatus(isActive, result, sequence, server, onlineView, pingView, networkAvailable) }
    }

    private fun onServerStatus(
        isActive: (() -> Boolean)?,
        result: SampQuery.Result?,
        sequence: Int,
        server: Server,
        onlineView: TextView?,
        pingView: TextView?,
        networkAvailable: Boolean
    ) {
        if (isActive != null && !isActive()) return

        // A success resets failCount, cancels any pending retry and records its sequence. Its
        // numbers go into the server, the optional views and the page.
        if (result != null) {
            failCount = 0
            handler.removeCallbacks(refreshRunnable)
            lastSuccessSequence = sequence
            server.numplayers = result.players
            server.maxplayers = result.maxPlayers
            server.ping = result.pingMs
            server.online = true
            status = if (result.pingMs >= POOR_PING_MS) "poor" else "ok"
            onlineView?.text = "${result.players}/${result.maxPlayers}"
            pingView?.text = "${result.pingMs} ms"
            pushServerInfo()
            return
        }

        if (sequence < lastSuccessSequence) return

        val fails = ++failCount
        // With the network up, failures 1 to 5 give "checking" and the 6th gives "unreachable".
        // Without a network the status is "offline" whatever the count.
        status = if (!networkAvailable) "offline" else if (fails > 5) "unreachable" else "checking"

        val numplayers = server.numplayers
        val maxplayers = server.maxplayers
        // After a failure, the last known values stay on screen; if any is missing, both views
        // show "no data".
        if (numplayers != null && maxplayers != null && server.ping != null) {
            onlineView?.text = "$numplayers/$maxplayers"
            pingView?.text = "${server.ping} ms"
        } else {
            onlineView?.text = getString(R.string.text_no_data)
            pingView?.text = getString(R.string.text_no_data)
        }
        pushServerInfo()

        // Retry soon while the network is up and the server has not failed too often.
        if (networkAvailable && failCount <= 5) {
            // Retries 2.5 s later, only while failCount is 5 or less. After that only the 8-second
            // periodic task pings.
            handler.removeCallbacks(refreshRunnable)
            handler.postDelayed(refreshRunnable, 2500)
        }
    }

    /**
     * Does nothing without a server. Without a network it marks "offline" and skips the ping. A
     * forced refresh shows "checking" for any status except "ok", "poor" included.
     */
    private fun refreshServerStatus(forceChecking: Boolean) {
        val server = servers.firstOrNull() ?: return
        if (!isNetworkAvailable()) {
            status = "offline"
            pushServerInfo()
            return
        }
        if (forceChecking && status != "ok") {
            status = "checking"
            pushServerInfo()
        }
        pingServer(server)
    }

    private fun isNetworkAvailable(): Boolean {
        // A missing ConnectivityManager counts as available; no active network or no capabilities
        // counts as unavailable. Any one of the listed capabilities or transports is enough.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val activeNetwork = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    // Re-checks the server status when the network comes up, changes or goes away.
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Cancels a pending retry, checks at once with "checking" shown, and schedules another
            // check 2 s later.
            override fun onAvailable(network: Network) {
                handler.post {
                    handler.removeCallbacks(refreshRunnable)
                    refreshServerStatus(forceChecking = true)
                    handler.postDelayed(refreshRunnable, 2000)
                }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // Only reacts once the network is validated. It forces "checking" unless the
                // status is already "ok".
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    handler.post {
                        handler.removeCallbacks(refreshRunnable)
                        refreshServerStatus(forceChecking = status != "ok")
                    }
                }
            }

            override fun onLost(network: Network) {
                handler.post {
                    handler.removeCallbacks(refreshRunnable)
                    // Another network may still be up, so the status becomes "offline" only if
                    // none remains. Resetting failCount makes checks after reconnecting start
                    // again from zero.
                    if (!isNetworkAvailable()) {
                        failCount = 0
                        status = "offline"
                        pushServerInfo()
                    }
                }
            }
        }
        networkCallback = callback

        // Only networks with the internet capability trigger this callback.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            manager.registerNetworkCallback(request, callback)
        } catch (_: Exception) {
            // Left null on failure, so unregisterNetworkCallback does nothing.
            networkCallback = null
        }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        // Cleared before unregistering, so a second call returns at once.
        networkCallback = null
        try {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            manager?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }

    private fun startFileUpdate() {
        if (updateInProgress) return
        updateInProgress = true
        updateExecutor.execute { checkFilesInBackground() }
    }

    private fun checkFilesInBackground() {
        // An exception is logged and gives a null plan.
        val plan = try {
            FileUpdater.buildPlan(false)
        } catch (e: Exception) {
            LauncherHelper.logToLogcatAndFile(this, 'e', "FileUpdater: ${e.message}")
            null
        }
        handler.post { onUpdatePlanReady(plan) }
    }

    private fun onUpdatePlanReady(plan: FileUpdater.UpdatePlan?) {
        updateInProgress = false
        if (isFinishing || isDestroyed) return
        // A null plan takes the else branch, the same as up-to-date files, and goes on to the
        // session gate.
        if (plan != null && !plan.isUpToDate()) {
            // Files are out of date – route to the download/update activity.
            val bundle = Bundle().apply {
                putBoolean("update_files", true)
            }
            ScreenRouter.getInstance().launch(this, ScreenRouter.Screen.DOWNLOAD, bundle, false)
        } else {
            // Files are up to date – launch the game once the session gate allows it.
            SessionGate.ensureSession(this) {
                launchGame()
            }
        }
    }

    private fun launchGame() {
        // Starts the SAMP activity; this activity is not finished and stays in the back stack.
        startActivity(Intent(this, SAMP::class.java))
    }
}
