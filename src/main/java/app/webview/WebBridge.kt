/*
 * WebBridge exposes BridgeHost calls to page scripts through @JavascriptInterface methods, which
 * WebView invokes on a background thread rather than the UI thread. Void actions are posted to the
 * host activity with runOnUiThread and return to the script at once, while methods returning
 * strings call the host on the calling thread and hand its result back. The companion builds the
 * launcher state JSON.
 */
package app.webview

import android.app.Activity
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * JavaScript bridge exposed to the web launcher UI.
 */
class WebBridge(public val host: BridgeHost) {

    /**
     * Members with bodies are optional for implementers. play, refreshNet, state, the
     * voice-setting methods, setNick, openExternal and activity have no default and must be
     * supplied.
     */
    interface BridgeHost {
        fun saveSettings(json: String) {}
        fun play()
        fun exitApp() {}
        fun refreshNet()
        val state: String
        @Throws(JSONException::class)
        fun getVoiceSettings(): String
        fun setVoiceSettings(json: String): String
        fun resetVoiceSettings(): String
        fun setNick(nick: String): String
        fun openStore() {}
        fun openExternal(key: String)
        fun openNews(id: String) {}
        fun newsSeen(id: String) {}
        fun getNews(): String = "{\"items\":[],\"unseen\":false}"
        fun openSupport() {}
        val activity: Activity
        fun reinstallGame() {}
        fun playWithPassword(password: String): String = "ok"
        fun toast(message: String) {}
    }

    /**
     * runOnUiThread queues the host call if the current thread is not the UI thread, so the script
     * gets no result or exception from it.
     */
    @JavascriptInterface fun play() { host.activity.runOnUiThread { host.play() } }
    @JavascriptInterface fun exitApp() { host.activity.runOnUiThread { host.exitApp() } }
    @JavascriptInterface fun refreshNet() { host.activity.runOnUiThread { host.refreshNet() } }
    /**
     * host.state is read on the bridge thread, so its getter runs off the UI thread.
     */
    @JavascriptInterface fun getState(): String = host.state
    @JavascriptInterface @Throws(JSONException::class) fun getVoiceSettings(): String = host.getVoiceSettings()
    @JavascriptInterface fun setVoiceSettings(json: String): String = host.setVoiceSettings(json)
    @JavascriptInterface fun resetVoiceSettings(): String = host.resetVoiceSettings()
    @JavascriptInterface fun setNick(nick: String): String = host.setNick(nick)
    @JavascriptInterface fun openStore() { host.activity.runOnUiThread { host.openStore() } }
    @JavascriptInterface fun openExternal(key: String) { host.activity.runOnUiThread { host.openExternal(key) } }
    @JavascriptInterface fun playWithPassword(password: String): String = host.playWithPassword(password)
    @JavascriptInterface fun openNews(id: String) { host.activity.runOnUiThread { host.openNews(id) } }
    /**
     * Unlike openNews, newsSeen is not posted to the UI thread and runs on the bridge thread.
     */
    @JavascriptInterface fun newsSeen(id: String) { host.newsSeen(id) }
    @JavascriptInterface fun getNews(): String = host.getNews()
    @JavascriptInterface fun openSupport() { host.activity.runOnUiThread { host.openSupport() } }
    @JavascriptInterface fun reinstallGame() { host.activity.runOnUiThread { host.reinstallGame() } }

    companion object {
        /** Builds the launcher state JSON handed to the web UI. */
        fun buildState(
            nick: String, online: Int?, max: Int?, ping: Int?,
            hasUpdate: Boolean, gameInstalled: Boolean,
            netStatus: String = "ok", appVersion: String = "",
            forceUpdate: Boolean = false,
            store: String = "play"
        ): String {
            val obj = JSONObject()
            obj.put("nick", nick)
            // A null count is left out of the object rather than written as null. For example,
            // online = null with max = 100 yields a "max" key and no "online" key.
            if (online != null) obj.put("online", online)
            if (max != null) obj.put("max", max)
            if (ping != null) obj.put("ping", ping)
            obj.put("hasUpdate", hasUpdate)
            obj.put("gameInstalled", gameInstalled)
            obj.put("netStatus", netStatus)
            obj.put("appVersion", appVersion)
            obj.put("forceUpdate", forceUpdate)
            obj.put("store", store)
            return obj.toString()
        }
    }
}
