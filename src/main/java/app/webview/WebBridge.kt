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
     * Methods with a default body are optional for a host. Methods without one must be
     * implemented.
     */
    interface BridgeHost {
        fun saveSettings(json: String)
        fun play2()
        fun exitApp2()
        fun refreshNet2()
        fun getState2(): String
        @Throws(JSONException::class)
        fun getVoiceSettings2(): String
        fun setVoiceSettings2(json: String): String
        fun resetVoiceSettings2(): String
        fun setNick2(nick: String): String
        fun openStore2()
        fun openExternal2(key: String)
        fun openNews2(id: String) {}
        fun newsSeen2(id: String) {}
        /**
         * The default reports an empty news list with nothing unseen.
         */
        fun getNews2(): String = "{\"items\":[],\"unseen\":false}"
        fun openSupport2() {}
        fun getActivity(): Activity
        fun reinstallGame2() {}
        fun playWithPassword2(password: String): String = "ok"
    }

    /**
     * Bridge calls arrive on a WebView background thread. Actions that touch the activity are
     * posted to the UI thread, so these return to JavaScript before the action has run.
     */
    @JavascriptInterface fun play() { host.getActivity().runOnUiThread { host.play2() } }
    @JavascriptInterface fun exitApp() { host.getActivity().runOnUiThread { host.exitApp2() } }
    @JavascriptInterface fun refreshNet() { host.getActivity().runOnUiThread { host.refreshNet2() } }
    /**
     * These call the host directly on the bridge thread so the string result reaches JavaScript
     * synchronously. Host implementations of them therefore run off the UI thread.
     */
    @JavascriptInterface fun getState(): String = host.getState2()
    @JavascriptInterface @Throws(JSONException::class) fun getVoiceSettings(): String = host.getVoiceSettings2()
    @JavascriptInterface fun setVoiceSettings(json: String): String = host.setVoiceSettings2(json)
    @JavascriptInterface fun resetVoiceSettings(): String = host.resetVoiceSettings2()
    @JavascriptInterface fun setNick(nick: String): String = host.setNick2(nick)
    @JavascriptInterface fun openStore() { host.getActivity().runOnUiThread { host.openStore2() } }
    @JavascriptInterface fun openExternal(key: String) { host.getActivity().runOnUiThread { host.openExternal2(key) } }
    @JavascriptInterface fun playWithPassword(password: String): String = host.playWithPassword2(password)
    @JavascriptInterface fun openNews(id: String) { host.getActivity().runOnUiThread { host.openNews2(id) } }
    /**
     * Unlike openNews, this calls the host on the bridge thread.
     */
    @JavascriptInterface fun newsSeen(id: String) { host.newsSeen2(id) }
    @JavascriptInterface fun getNews(): String = host.getNews2()
    @JavascriptInterface fun openSupport() { host.getActivity().runOnUiThread { host.openSupport2() } }
    @JavascriptInterface fun reinstallGame() { host.getActivity().runOnUiThread { host.reinstallGame2() } }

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
            // Null counters are left out of the JSON, not written as null. For example,
            // buildState("a", null, 100, null, false, true) has "max":100 but no "online" or
            // "ping" key.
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
