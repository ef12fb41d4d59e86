/*
 * Keeps a short list of news posts from the CDN, held in memory and in a JSON file, with one
 * downloaded image per post. refresh downloads the index and filters it through sanitizeItems. It
 * then fetches missing images into cacheDir/news, deletes images no longer listed, swaps the
 * in-memory list and rewrites the cache file. buildNewsJson loads the disk cache lazily through
 * loadCache before reading the list, but openPost does not, so openPost finds nothing until one of
 * the other two has run. Read status is a single last-seen id in preferences, compared with the
 * first item.
 */
package ru.alrivio.launcher.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.config.AppConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object NewsCache {
    private const val MAX_ITEMS = 3
    private const val SEEN_ID_KEY = "news_seen_id"
    private val CDN_URL = AppConfig.CDN_BASE_URL.trimEnd('/')
    /**
     * Ids are 1 to 64 letters, digits, underscores or hyphens, so an id can hold no slash or dot
     * and "$id.jpg" always stays inside the image directory.
     */
    private val ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val POST_URL_PATTERN = Regex("^https://t\\.me/([A-Za-z0-9_]{4,64})/(\\d{1,10})/?$")

    // @Volatile страхует видимость между потоками
    @Volatile private var items = JSONArray()
    /**
     * Set once and never reset, so the disk file is read at most once per process.
     */
    @Volatile private var loaded = false

    private fun getCacheFile(context: Context): File = File(context.filesDir, "news_cache.json")

    private fun getImageDir(context: Context): File {
        val dir = File(context.cacheDir, "news")
        dir.mkdirs()
        return dir
    }

    /**
     * Takes the name with or without ".jpg" and returns null when the id fails ID_PATTERN or the
     * image has not been downloaded.
     */
    fun getImageFile(ctx: Context, name: String): File? {
        val id = name.removeSuffix(".jpg")
        if (!ID_PATTERN.matches(id)) return null
        val file = File(getImageDir(ctx), "$id.jpg")
        return if (file.isFile) file else null
    }

    @Synchronized
    private fun loadCache(context: Context) {
        if (loaded) return
        // Set before reading, so a broken or missing file is not retried on later calls.
        loaded = true
        try {
            val file = getCacheFile(context)
            if (!file.isFile) return
            // Entries from disk pass the same filter as freshly downloaded ones.
            items = sanitizeItems(JSONObject(file.readText()).optJSONArray("items"))
        } catch (e: Exception) {
            // Битый кэш — остаёмся с пустым списком до следующего обновления
        }
    }

    // Пропускаем только проверенные поля: id строго по паттерну, url — только https,
    // не больше MAX_ITEMS записей
    private fun sanitizeItems(array: JSONArray?): JSONArray {
        val clean = JSONArray()
        if (array == null) return clean
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optString("id")
            val title = item.optString("title").trim()
            val url = item.optString("url")
            // A bad entry is skipped on its own rather than rejecting the whole list.
            if (!ID_PATTERN.matches(id) || title.isEmpty() || !url.startsWith("https://")) continue
            clean.put(JSONObject().apply {
                put("id", id)
                // Title is capped at 120 characters and date at 40; the image path is not checked
                // here, refresh checks it before using it.
                put("title", title.take(120))
                put("date", item.optString("date").take(40))
                put("image", item.optString("image"))
                put("url", url)
            })
            // Counts accepted entries only, so an index with 10 valid entries keeps the first 3.
            if (clean.length() >= MAX_ITEMS) break
        }
        return clean
    }

    // Собирает JSON новостей с путями к закэшированным картинкам и флагом непрочитанного
    fun buildNewsJson(ctx: Context): String {
        loadCache(ctx)
        // One read of the reference, so a concurrent refresh that swaps items cannot mix two lists
        // in this loop.
        val current = items
        val out = JSONArray()
        for (i in 0 until current.length()) {
            val item = current.getJSONObject(i)
            val id = item.getString("id")
            // The path is relative to cacheDir, matching getImageDir, and is empty when no image
            // file exists.
            val img = if (getImageFile(ctx, id) != null) "news/$id.jpg" else ""
            out.put(JSONObject().apply {
                put("id", id)
                put("title", item.getString("title"))
                put("date", item.optString("date"))
                put("img", img)
                put("url", item.getString("url"))
            })
        }
        // Only the first item decides unseen: true when it exists and its id differs from the
        // stored one, so an empty list is never unseen.
        val latestId = if (out.length() > 0) out.getJSONObject(0).getString("id") else ""
        val seenId = PreferencesHelper.getStringOrDefault(ctx, SEEN_ID_KEY, "")
        return JSONObject()
            .put("items", out)
            .put("unseen", latestId.isNotEmpty() && latestId != seenId)
            .toString()
    }

    fun markSeen(ctx: Context, id: String) {
        // Invalid ids leave the stored value unchanged.
        if (!ID_PATTERN.matches(id)) return
        PreferencesHelper.putString(ctx, SEEN_ID_KEY, id)
    }

    // Пост ищем в своём кэше по id
    fun openPost(activity: Activity, id: String) {
        // Without loadCache here, items stays empty until buildNewsJson or refresh has run. If an
        // id appears twice, the loop keeps the last url.
        val current = items
        var postUrl: String? = null
        for (i in 0 until current.length()) {
            val item = current.getJSONObject(i)
            if (item.getString("id") == id) {
                postUrl = item.getString("url")
            }
        }
        val url = postUrl ?: return
        // Ссылки на посты t.me пробуем открыть сразу в Telegram
        val match = POST_URL_PATTERN.matchEntire(url)
        if (match != null) {
            try {
                val deeplink = Uri.parse("tg://resolve?domain=${match.groupValues[1]}&post=${match.groupValues[2]}")
                activity.startActivity(Intent(Intent.ACTION_VIEW, deeplink))
                return
            } catch (e: Exception) {
                // Telegram не установлен — открываем обычную ссылку на пост
            }
        }
        // Reached for urls that are not t.me posts and when the deep link could not be started.
        LauncherHelper.openUrl(activity, url)
    }

    // Скачивает свежий список новостей и картинки к ним, удаляет устаревшие картинки
    fun refresh(ctx: Context) {
        loadCache(ctx)
        // The query changes once a minute, so caches keyed on the URL see a new address each
        // minute.
        val minute = System.currentTimeMillis() / 60000
        // Index is limited to 64 KiB; on failure the old list and images are left untouched.
        val indexBytes = downloadBytes("$CDN_URL/news.json?t=$minute", 64 * 1024) ?: return
        val newItems = try {
            val raw = JSONObject(indexBytes.toString(Charsets.UTF_8)).optJSONArray("items")
            sanitizeItems(raw)
        } catch (e: Exception) {
            return // CDN отдал не JSON — оставляем старый кэш целиком
        }
        val dir = getImageDir(ctx)
        val keep = HashSet<String>()
        for (i in 0 until newItems.length()) {
            val item = newItems.getJSONObject(i)
            val id = item.getString("id")
            val image = item.optString("image")
            val target = File(dir, "$id.jpg")
            // Every listed id is kept even if its image is missing, so the cleanup below only
            // removes images of posts that left the list.
            keep.add(target.name)
            // Images already on disk are never downloaded again, so a changed image under the same
            // id is not picked up.
            if (target.isFile) continue
            // image — путь относительно mobile/, отсекаем выход из каталога и внешние адреса
            if (image.isEmpty() || image.contains("..") || image.contains("://")) continue
            val bytes = downloadBytes("$CDN_URL/$image", 512 * 1024) ?: continue
            val part = File(dir, "$id.part")
            // Written to a .part file and renamed, so a .jpg only appears complete; a leftover
            // .part is not in keep and is deleted by the cleanup below.
            part.writeBytes(bytes)
            part.renameTo(target) // скачали целиком — или картинка есть, или её нет
        }
        // Чистим кэш от картинок, которых больше нет в новостях
        dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
        // Memory is updated even when the file write below fails.
        items = newItems
        try {
            getCacheFile(ctx).writeText(JSONObject().put("items", newItems).toString())
        } catch (e: Exception) {
            // Не записали кэш — на следующем обновлении скачаем заново
        }
    }

    /**
     * Returns the body only for HTTP 200 and at most maxSize bytes; any other status, an oversized
     * body, a timeout or an exception gives null, and the connection is disconnected in every
     * case.
     */
    private fun downloadBytes(url: String, maxSize: Int): ByteArray? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 10000
            // Together with the no-cache header, this asks HTTP caches not to serve a stored copy.
            connection.useCaches = false
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != 200) return null
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16384)
                var read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                while (read >= 0) {
                    output.write(buffer, 0, read)
                    // Прерываем сразу, как перевалили лимит, а не качаем файл целиком
                    if (output.size() > maxSize) return null
                    read = input.read(buffer)
                }
                output.toByteArray()
            }
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}
