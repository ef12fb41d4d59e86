package app.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import app.build.AppResources
import ru.alrivio.launcher.utils.NewsCache
import ru.alrivio.mobile.core.SessionGate
import ru.alrivio.mobile.core.WlkDecryptor
import java.io.ByteArrayInputStream

/**
 * WebView hosting for the web launcher.
 *
 * Every request to the virtual host is answered locally: news images come
 * from the news cache, everything else from the APK assets (encrypted assets
 * are decrypted with the session key). Requests for other hosts go to the
 * optional delegate client.
 */
object LauncherWebView {

    /** Virtual host whose requests are answered locally. */
    const val HOST = "launcher.northfield.example"
    const val BASE_URL = "https://$HOST/"
    /**
     * navigate loads this URL with a hash route appended.
     */
    const val INDEX_URL = "https://$HOST/index.html"
    /**
     * Only the offline page links here. shouldOverrideUrlLoading catches it before any load
     * happens.
     */
    const val RETRY_URL = "wlretry://go"

    /**
     * Calling this again returns the same WebView for the container. Without launcherContainer, it
     * falls back to the activity content view.
     */
    fun getWebView(activity: Activity): WebView {
        val container = activity.findViewById<ViewGroup>(AppResources.Ids.launcherContainer)
            ?: activity.findViewById<View>(android.R.id.content) as ViewGroup
        // Reuse the WebView already added to this container.
        (container.findViewWithTag<View>("launcherWebView") as WebView?)?.let { return it }
        val webView = WebView(activity).apply {
            tag = "launcherWebView"
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
        container.addView(webView)
        return webView
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(webView: WebView, bridge: Any, client: WebViewClient? = null) {
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Together with the no-store headers on local responses, this means each load reads
            // the assets again.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            mediaPlaybackRequiresUserGesture = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }
        webView.setBackgroundColor(0xFF05070C.toInt())
        // Page scripts reach the bridge as window.AlrivioBridge.
        webView.addJavascriptInterface(bridge, "AlrivioBridge")
        // The caller's client is wrapped, so virtual-host interception and the retry link are
        // handled before the delegate sees a request.
        webView.webViewClient = LocalAssetClient(client)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
    }

    /** Evaluate a script on the WebView (marshalled to the UI thread). */
    fun evaluateScript(webView: WebView, script: String) {
        // Callers may be on the bridge thread, and post moves the evaluation to the UI thread.
        webView.post { webView.evaluateJavascript(script, null) }
    }

    /**
     * Loads the given hash route once the session gate allows it; otherwise
     * shows the offline page.
     */
    fun navigate(webView: WebView, route: String) {
        // "home" becomes "#/home", while "#/news" is kept as given.
        val r = if (route.startsWith("#")) route else "#/$route"
        // Remember the route so the offline page's retry link returns to it.
        webView.setTag(AppResources.Ids.launcherContainer, r)
        SessionGate.requestSession { ok ->
            if (ok) webView.loadUrl(INDEX_URL + r) else showOfflinePage(webView)
        }
    }

    /**
     * Offline page: a modified-copy notice when the session gate reports a
     * modified copy, otherwise a connection error with a retry link.
     */
    fun showOfflinePage(view: WebView) {
        val copyModified = SessionGate.isCopyModified()
        val msg = if (copyModified)
            "Эта копия игры изменена. Скачайте Northfield на сайте northfield.example"
        else
            "Нет связи с сервером Northfield. Проверьте интернет."
        // A modified copy gets no retry link, so the page has no way back.
        val retryLink = if (copyModified) ""
            else "<a href=\"$RETRY_URL\">Повторить</a>"
        val html = """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{height:100%;margin:0;background:#05070c;color:#e8ecf3;font-family:sans-serif}
body{display:flex;align-items:center;justify-content:center;text-align:center}
p{font-size:18px;line-height:1.4;max-width:560px;margin:0 24px 24px}
a{display:inline-block;padding:12px 32px;border-radius:12px;background:#ff8a1f;color:#111;font-weight:700;text-decoration:none}</style>
</head><body><div><p>$msg</p>$retryLink</div></body></html>"""
        // With a null base URL this page is not on the virtual host. Its only navigation is the
        // retry link.
        view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    /**
     * Serves the virtual host from the assets and the news cache, decrypting
     * encrypted assets; other requests go to the delegate.
     */
    class LocalAssetClient(
        val delegate: WebViewClient?
    ) : WebViewClient() {

        /** Empty 404 response. */
        fun notFoundResponse(): WebResourceResponse = WebResourceResponse(
            "text/plain", "utf-8", 404, "Not Found", null, ByteArrayInputStream(ByteArray(0))
        )

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Retry link of the offline page: run the session gate again for
            // the remembered route.
            if (request.url.toString().startsWith(RETRY_URL)) {
                // A missing or non-String tag falls back to "#/home".
                val route = view.getTag(AppResources.Ids.launcherContainer) as? String ?: "#/home"
                navigate(view, route)
                return true
            }
            // Without a delegate, returning false lets the WebView load the URL itself.
            return delegate?.shouldOverrideUrlLoading(view, request) ?: false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            delegate?.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            delegate?.onPageFinished(view, url)
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            // A null result, including when there is no delegate, lets the WebView fetch the
            // request normally.
            if (url.host != HOST) return delegate?.shouldInterceptRequest(view, request)
            val path = url.path?.trimStart('/') ?: ""
            val assetPath = path.ifEmpty { "index.html" }
            // Any path containing "..", even a name like "a..b.js", gets a 404.
            if (assetPath.contains("..")) {
                return notFoundResponse()
            }
            // News images are always typed image/jpeg. A missing or unreadable file gets a 404.
            if (assetPath.startsWith("news/")) {
                val name = assetPath.removePrefix("news/")
                val file = NewsCache.getImageFile(view.context, name)
                    ?: return notFoundResponse()
                return try {
                    WebResourceResponse("image/jpeg", null, ByteArrayInputStream(file.readBytes()))
                        .apply { responseHeaders = mapOf("Cache-Control" to "no-store") }
                } catch (e: Exception) {
                    notFoundResponse()
                }
            }
            val bytes = try {
                // Assets live under launcher/ in the APK, so "index.html" is read from
                // "launcher/index.html".
                view.context.assets.open("launcher/$assetPath").use { it.readBytes() }
            } catch (e: Exception) {
                return notFoundResponse()
            }
            val mime = resolveMimeType(assetPath)
            // Encryption is detected from the content header, not the file name. The MIME type
            // still comes from the asset path.
            val finalBytes = if (WlkDecryptor.isWlkHeader(bytes)) {
                // Without a cached key the request gets a 404, and the encrypted bytes are never
                // served.
                val key = SessionGate.getCachedKey() ?: return notFoundResponse()
                val decrypted = WlkDecryptor.decryptWlk(bytes, key)
                // Wipe this copy of the key once it has been used.
                key.fill(0)
                decrypted ?: return notFoundResponse()
            } else {
                bytes
            }
            // Only text-like types get a utf-8 charset. JSON and JavaScript count as text, but
            // "image/svg+xml" does not.
            val isText = mime.startsWith("text/") ||
                    mime.endsWith("javascript") || mime.endsWith("json")
            return WebResourceResponse(mime, if (isText) "utf-8" else null, ByteArrayInputStream(finalBytes))
                .apply {
                    responseHeaders = mapOf("Cache-Control" to "no-store")
                }
        }
    }


    fun resolveMimeType(assetPath: String): String {
        // The extension is the part after the last dot, lowercased. "Index.HTML" maps to
        // text/html, and a name with no dot such as "LICENSE" maps to application/octet-stream.
        return when (assetPath.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js" -> "application/javascript"
            "css" -> "text/css"
            "json" -> "application/json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            "ttf" -> "font/ttf"
            "otf" -> "font/otf"
            else -> "application/octet-stream"
        }
    }
}
