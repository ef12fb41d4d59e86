package ru.alrivio.launcher.utils

import android.net.Uri
import android.os.StatFs
import app.config.AppConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import org.json.JSONObject

/**
 * Стримовый апдейтер контента.
 * Файлы качаются в 3 потока.
 *
 * Протокол:
 * 1) качаем CDN-манифест: { "base": "...", "files": [ [path,size,md5], ... ] }
 * 2) файлы, чей размер не совпал с манифестом, качаем; у совпавших по размеру
 *    сверяем md5 из локального списка, по запросу пересчитываем md5 с диска
 * 3) недостающее/изменившееся качаем в 3 потока напрямую на диск с HTTP Range-докачкой,
 *    затем проверяем md5
 * 4) удаляем файлы, которых нет в новом манифесте, перезаписываем wl_files.json
 */
object FileUpdater {

    private val MANIFEST_URL = AppConfig.MANIFEST_URL
    const val LIST_FILE_NAME = "wl_files.json"
    const val PART_SUFFIX = ".wlpart"
    const val DOWNLOAD_THREADS = 3
    const val RETRY_LIMIT = 4
    const val SPACE_MARGIN = 64L * 1024 * 1024

    /** Целевой файл на диске. path уже проверен через isSafePath. */
    class FileEntry(val path: String, val size: Long, val md5: String)

    /** base — абсолютная или относительная (от URL манифеста) база скачивания файлов. */
    class FileManifest(val base: String, val files: List<FileEntry>)

    /**
     * plan — что делать. need = скачать (нет файла/не тот размер/не сошёлся md5),
     * suspect = размер сошёлся, но md5 в локальном списке другой.
     */
    class UpdatePlan(
        val base: String,
        val raw: String,
        val need: List<FileEntry>,
        val suspect: List<FileEntry>,
        val remove: List<String>
    ) {
        fun getTotalSize(): Long = need.sumOf { it.size }
        fun isUpToDate(): Boolean = need.isEmpty() && suspect.isEmpty() && remove.isEmpty()
    }

    /**
     * Строит план по сети. null — манифест недоступен, битый или пуст.
     * @param checkHashes true — пересчитать md5 совпавших по размеру подозрительных файлов.
     * @param onScan прогресс пересчёта (done, total) в байтах.
     */
    fun buildPlan(checkHashes: Boolean, onScan: ((Long, Long) -> Unit)? = null): UpdatePlan? {
        val text = fetchUrl(MANIFEST_URL) ?: return null
        val mf = parseManifest(text, MANIFEST_URL) ?: return null
        if (mf.files.isEmpty()) return null
        val local = readLocalHashes() // локальный md5 по нашему списку — БЕЗ обхода дерева
        val need = ArrayList<FileEntry>()
        val suspect = ArrayList<FileEntry>()
        val manifestPaths = java.util.HashSet<String>()
        for (e in mf.files) {
            manifestPaths.add(e.path)
            val f = File(AppConfig.STORAGE_DIR, e.path)
            if (!f.isFile || f.length() != e.size) need.add(e)
            else if (local[e.path] != e.md5) suspect.add(e) // подозреваемый — проверяем ниже
        }
        // файлы, которых больше нет в манифесте
        val remove = ArrayList<String>()
        for (path in local.keys) {
            if (!manifestPaths.contains(path) && File(AppConfig.STORAGE_DIR, path).exists()) {
                remove.add(path)
            }
        }
        if (checkHashes && suspect.isNotEmpty()) {
            // on-demand: сверяем md5 совпавших по размеру файлов
            val total = suspect.sumOf { it.size }
            var done = 0L
            for (e in suspect) {
                val actual = try {
                    computeMd5(File(AppConfig.STORAGE_DIR, e.path))
                } catch (ex: Exception) { "" }
                if (actual != e.md5) need.add(e)
                done += e.size
                onScan?.invoke(done, total)
            }
            suspect.clear()
        }
        return UpdatePlan(mf.base, text, need, suspect, remove)
    }

    /** Локальный md5 из последнего скачанного манифеста. */
    private fun readLocalHashes(): Map<String, String> {
        val f = File(AppConfig.STORAGE_DIR, LIST_FILE_NAME)
        if (!f.isFile) return emptyMap()
        return try {
            parseManifest(f.readText(Charsets.UTF_8), null)?.files
                ?.associate { it.path to it.md5 } ?: emptyMap()
        } catch (e: Exception) { emptyMap() }
    }

    /** Качает и применяет план. Возвращает null при успехе, иначе код ошибки. */
    fun applyPlan(plan: UpdatePlan, onProgress: (done: Long, total: Long) -> Unit): String? {
        val total = plan.getTotalSize()
        LauncherHelper.logToLogcatAndFile(null, 'i',
            "FileUpdater: скачать ${plan.need.size} (${total shr 20} МБ), " +
                    "удалить ${plan.remove.size}: " +
                    plan.need.take(15).joinToString(", ") { it.path })

        // --- проверка места (с учётом уже скачанных .part файлов) ---
        if (total > 0) {
            var have = 0L
            for (e in plan.need) {
                val part = File(AppConfig.STORAGE_DIR, e.path + PART_SUFFIX)
                if (part.isFile) have += min(part.length(), e.size)
            }
            val free = try { StatFs(AppConfig.STORAGE_DIR).availableBytes } catch (_: Exception) { Long.MAX_VALUE }
            val needFree = total - have + SPACE_MARGIN
            if (free < needFree) return "space:" + ((needFree - free shr 20) + 1)
        }

        // --- стрим в 3 потока ---
        if (plan.need.isNotEmpty()) {
            val done = AtomicLong(0)
            val fail = AtomicReference<String?>(null)
            val pool = Executors.newFixedThreadPool(DOWNLOAD_THREADS)
            for (e in plan.need.sortedByDescending { it.size }) {
                pool.execute(PollingTask(fail, plan, e, onProgress, done, total))
            }
            pool.shutdown()
            pool.awaitTermination(12L, TimeUnit.HOURS)
            fail.get()?.let { return it }
        }

        // --- удаление лишнего + сохранение нового списка ---
        for (path in plan.remove) File(AppConfig.STORAGE_DIR, path).delete()
        if (!writeManifest(plan.raw)) return "write:$LIST_FILE_NAME"
        return null
    }

    /** Задача пула (PollingTask): качает файл, пока никто не упал; первая ошибка остаётся в fail. */
    @JvmStatic
    fun runDownload(fail: AtomicReference<String?>, plan: UpdatePlan, e: FileEntry,
                    onProgress: (Long, Long) -> Unit, done: AtomicLong, total: Long) {
        if (fail.get() == null) {
            val err = downloadFile(plan.base, e) { n ->
                val d = done.addAndGet(n)
                onProgress(d, total)
            }
            if (err != null) fail.compareAndSet(null, err)
        }
    }

    /**
     * Качает один файл напрямую на диск, с HTTP Range-докачкой из .part.
     * progress получает дельты байт. При несовпадении md5 — частичный файл
     * удаляется (progress вернётся в 0) и считается сетевой ошибкой для ретрая.
     */
    private fun downloadFile(base: String, e: FileEntry, progress: (Long) -> Unit): String? {
        val dest = File(AppConfig.STORAGE_DIR, e.path)
        dest.parentFile?.mkdirs()
        if (e.size == 0L) {
            return try { FileOutputStream(dest).close(); null } catch (ex: Exception) { "write:${e.path}" }
        }
        val part = File(dest.path + PART_SUFFIX)
        val url = base + e.path.split('/').joinToString("/") { Uri.encode(it) } + "?" + e.md5
        var notified = 0L // сколько байт уже учтено в done (для отката на ретрае)
        for (attempt in 1..RETRY_LIMIT) {
            try {
                var got = if (part.isFile) part.length() else 0L
                if (got > e.size) { part.delete(); got = 0L } // мусорный хвост
                // синхронизировать done с реальным размером .part
                if (got != notified) { progress(got - notified); notified = got }
                if (got < e.size) {
                    // .part неполон — докачиваем через Range, если сервер это поддерживает
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 8000
                        conn.readTimeout = 20000
                        conn.useCaches = false
                        conn.setRequestProperty("Accept-Encoding", "identity")
                        if (got > 0) conn.setRequestProperty("Range", "bytes=$got-")
                        val code = conn.responseCode
                        val append = got > 0 && code == 206
                        if (!append && code != 200) throw IOException("HTTP $code")
                        if (!append && notified != 0L) { // полная качка — сброс счётчика
                            progress(-notified); notified = 0L
                        }
                        conn.inputStream.use { input ->
                            FileOutputStream(part, append).use { out ->
                                val buf = ByteArray(65536)
                                var n: Int
                                while (input.read(buf).also { n = it } >= 0) {
                                    out.write(buf, 0, n)
                                    notified += n
                                    progress(n.toLong())
                                }
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }
                }
                if (part.length() == e.size && computeMd5(part) == e.md5) {
                    if (!part.renameTo(dest)) {
                        dest.delete()
                        if (!part.renameTo(dest)) return "write:${e.path}"
                    }
                    return null
                }
                // размер или хэш битые — на повторную попытку начинаем с нуля
                part.delete()
                progress(-notified)
                notified = 0
                throw IOException("size/md5 mismatch")
            } catch (ex: Exception) {
                LauncherHelper.logToLogcatAndFile(null, 'e', "FileUpdater ${e.path} #$attempt: ${ex.message}")
                if (attempt < RETRY_LIMIT) {
                    try { Thread.sleep(attempt * 1500L) }
                    catch (ie: InterruptedException) { break }
                }
            }
        }
        return "net:${e.path}"
    }

    private const val HEX = "0123456789abcdef"

    /** Скачивает JSON как UTF-8 текст. */
    private fun fetchUrl(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) null
            else conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: Exception) {
            LauncherHelper.logToLogcatAndFile(null, 'e', "FileUpdater manifest: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    fun computeMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { stream ->
            val buf = ByteArray(262144)
            var n: Int
            while (stream.read(buf).also { n = it } >= 0) digest.update(buf, 0, n)
        }
        val hash = digest.digest()
        val out = StringBuilder(32)
        for (b in hash) {
            val v = b.toInt() and 0xFF
            out.append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
        return out.toString()
    }

    // ---- манифест ----

    fun parseManifest(json: String, manifestUrl: String?): FileManifest? {
        return try {
            val root = JSONObject(json)
            val arr = root.getJSONArray("files")
            val entries = ArrayList<FileEntry>(arr.length())
            for (i in 0 until arr.length()) {
                val row = arr.getJSONArray(i)
                val path = row.getString(0)
                val size = row.getLong(1)
                val md5 = row.getString(2).lowercase()
                if (!isSafePath(path) || size < 0 || md5.length != 32) throw IOException("bad entry: $path")
                entries.add(FileEntry(path, size, md5))
            }
            var base = root.optString("base", "files/")
            if (manifestUrl != null) base = URL(URL(manifestUrl), base).toString()
            FileManifest(base, entries)
        } catch (e: Exception) {
            LauncherHelper.logToLogcatAndFile(null, 'e', "FileUpdater parse: ${e.message}")
            null
        }
    }

    /** Проверяет относительный путь из манифеста перед записью внутрь STORAGE_DIR. */
    private fun isSafePath(p: String): Boolean {
        if (p.isEmpty() || p.startsWith("/") || p.contains('\\') || p.contains('\u0000')) return false
        if (p == LIST_FILE_NAME || p.endsWith(PART_SUFFIX)) return false
        return p.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
    }

    private fun writeManifest(json: String): Boolean {
        return try {
            val file = File(AppConfig.STORAGE_DIR, LIST_FILE_NAME)
            val tmp = File(AppConfig.STORAGE_DIR, LIST_FILE_NAME + ".tmp")
            tmp.writeText(json, Charsets.UTF_8)
            if (!tmp.renameTo(file)) { if (!file.delete()) return false; if (!tmp.renameTo(file)) return false }
            true
        } catch (e: Exception) { false }
    }
}
