/*
 * Downloads one of three files chosen by an integer type (2 is the client APK, 3 the game archive,
 * 5 the client archive), then installs the APK or unpacks the 7z archive. startCdnCheck runs a
 * HEAD probe on a worker thread; probeCdn records the remote size in totalBytes and posts
 * startDownloadChecked to the main thread. That method clears old downloads, checks free space and
 * starts a FileDownloader task whose listener drives a notification and the callback. On
 * completion the listener hands off to installApk or to UnpackTask. setCallback must run before
 * progress arrives, because the listener and UnpackTask call downloaderInterface without checking
 * that it is initialized.
 */
package ru.alrivio.launcher.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.hzy.libp7zip.P7ZipApi
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadSampleListener
import com.liulishuo.filedownloader.FileDownloader

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.ini4j.Wini

import app.build.AppResources
import app.config.AppConfig
import ru.alrivio.launcher.App
import ru.alrivio.launcher.activity.HomeActivity

class GameDownloader(val activity: Activity?) {

    /**
     * Status codes sent by the shown code are 0 for installed, 1 for failure, 4 or 6 when
     * unpacking starts and 5 when a non-client archive has unpacked. onProgress receives the
     * percent, the bytes so far and the effective total.
     */
    interface DownloaderInterface {
        fun onStatus(status: Int)
        fun onProgress(progress: Int, downloaded: Int, total: Long)
    }

    /**
     * Left unset until setCallback; showErrorAndExit checks isInitialized, but the progress
     * listener and UnpackTask use it directly.
     */
    lateinit var downloaderInterface: DownloaderInterface

    /**
     * Holds the id returned by start() on the FileDownloader task.
     */
    var downloadId: Int = 0
    var downloadType: Int = 0
    /**
     * Starts at -1 so the first progress callback always posts a notification, even at 0%.
     */
    private var lastPercent = -1

    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var intent: Intent? = null
    private var pendingIntent: PendingIntent? = null

    /**
     * Content-Length from the HEAD probe, used when the download itself reports no total.
     */
    private var totalBytes = 0L

    fun setCallback(callback: DownloaderInterface) {
        this.downloaderInterface = callback
    }

    /**
     * The network probe runs on a plain thread because HttpURLConnection must not block the main
     * thread.
     */
    fun startCdnCheck(downloadType: Int) {
        this.downloadType = downloadType
        Thread { probeCdn(downloadType, this) }.start()
    }

    /**
     * Maps the type to the same URLs as createDownloadTask; any other type yields null and ends in
     * logError.
     */
    private fun probeCdn(downloadType: Int, gd: GameDownloader) {
        val app = App.getInstance()
        val cdn = when (downloadType) {
            2 -> app.clientApkUrl
            3 -> app.gameArchiveUrl
            5 -> app.clientArchiveUrl
            else -> null
        }

        if (cdn.isNullOrBlank()) {
            gd.logError("CDN URL пустой")
            return
        }

        var connection: HttpURLConnection? = null

        try {
            val url = URL(cdn)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "HEAD"
            connection.connect()

            val responseCode = connection.responseCode
            // Any 2xx or 3xx answer counts as reachable; anything else aborts before a download
            // task exists.
            if (responseCode !in 200..399) {
                gd.logError("CDN недоступен (HTTP $responseCode)")
                return
            }

            // contentLengthLong is -1 when the header is missing, so it is clamped to 0. For
            // example, 524288000 bytes gives 500 MB, while an unknown size falls back to 2500 MB.
            val remoteSize = connection.contentLengthLong.coerceAtLeast(0L)
            gd.totalBytes = remoteSize

            // даже если Content-Length неизвестен, берём консервативную оценку
            val needMb = if (remoteSize > 0L) remoteSize / (1024 * 1024) else 2500L

            // Posted to the main looper because startDownloadChecked shows toasts and uses the
            // activity.
            Handler(Looper.getMainLooper()).post {
                startDownloadChecked(downloadType, needMb, gd)
            }
        } catch (e: Exception) {
            LauncherHelper.logToLogcatAndFile(
                gd.activity, 'e',
                "CDN connect: ${e.message}"
            )
            gd.logError(e.message ?: "connect failed")
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Any exception here, including the IllegalStateException from createDownloadTask for an
     * unknown type, ends in showErrorAndExit.
     */
    private fun startDownloadChecked(downloadType: Int, needMb: Long, gd: GameDownloader) {
        var effectiveNeedMb = needMb
        try {
            // Archives left from an earlier install are removed first, so their space counts as free.
            UnpackTask.deleteOldFiles()
            val freeMb = LauncherHelper.getAvailableStorageMb()

            // для архива игры без имеющихся игровых данных закладываем больший запас места
            val reserveMb = if (downloadType == 3 &&
                !LauncherHelper.hasGameDataDirs()) {
                // The game archive needs room for both the archive and its unpacked data. For
                // example, needMb 1000 becomes 1000 + 1500 = 2500, and the 200 MB reserve gives a
                // margin of 2700 MB. Integer division rounds down, so 1001 adds 1501.
                effectiveNeedMb += effectiveNeedMb * 3 / 2
                200L
            } else {
                100L
            }

            val marginMb = effectiveNeedMb + reserveMb
            // The toast reports the shortfall, margin minus free. With 2700 needed and 2000 free
            // it shows 700.
            if (freeMb < marginMb) {
                Toasty.error(
                    gd.activity!!,
                    gd.activity!!.getString(
                        AppResources.Strings.notEnoughSpace,
                        (marginMb - freeMb).toInt()
                    ),
                    Toast.LENGTH_LONG
                ).show()
                gd.showErrorAndExit("мало памяти")
                return
            }

            // setup must run before getImpl is used inside createDownloadTask.
            FileDownloader.setup(gd.activity)
            gd.downloadId = gd.createDownloadTask(downloadType).start()
        } catch (e: Exception) {
            LauncherHelper.logToLogcatAndFile(
                gd.activity,
                'e',
                "Ошибка startDownload: ${e.message}"
            )
            gd.showErrorAndExit(e.message ?: "startDownload")
        }
    }

    /**
     * May be called from the probe thread, so it logs immediately and posts the UI part to the
     * main thread.
     */
    private fun logError(message: String) {
        LauncherHelper.logToLogcatAndFile(activity, 'e', message)
        Handler(Looper.getMainLooper()).post { showErrorOnMain(this, message) }
    }

    private fun handleError(gd: GameDownloader, message: String) {
        gd.showErrorAndExit(message)
    }

    private fun showErrorOnMain(gd: GameDownloader, message: String) {
        gd.showErrorAndExit(message)
    }

    /**
     * Paths are built by plain concatenation, so DOWNLOADS_DIR is expected to end with a
     * separator. UnpackTask and deleteOldFiles rely on the same three file names.
     */
    private fun createDownloadTask(type: Int): BaseDownloadTask {
        val urlToDownload: String
        val filePath: String

        when (type) {
            2 -> {
                urlToDownload = App.getInstance().clientApkUrl
                filePath = AppConfig.DOWNLOADS_DIR + "client.apk"
            }
            3 -> {
                urlToDownload = App.getInstance().gameArchiveUrl
                filePath = AppConfig.DOWNLOADS_DIR + "game.7z"
            }
            5 -> {
                urlToDownload = App.getInstance().clientArchiveUrl
                filePath = AppConfig.DOWNLOADS_DIR + "client.7z"
            }
            else -> throw IllegalStateException("Unexpected value: $type")
        }

        downloadType = type
        // Resetting lastPercent makes a new task post its first notification even if the last task
        // stopped at the same percent.
        lastPercent = -1

        // The path is treated as a file rather than a directory. The listener receives at most 300
        // progress callbacks and a speed sample every 400 ms.
        return FileDownloader.getImpl().create(urlToDownload)
            .setPath(filePath, false)
            .setCallbackProgressTimes(300)
            .setMinIntervalUpdateSpeed(400)
            .setListener(object : FileDownloadSampleListener() {
                // cancelAll removes the progress notification, which is posted as ongoing. Type 2
                // goes to the installer, and archive types are unpacked with the type set in
                // createDownloadTask.
                override fun completed(task: BaseDownloadTask) {
                    super.completed(task)
                    (activity!!.getSystemService("notification") as NotificationManager)
                        .cancelAll()
                    when (type) {
                        2 -> openInstaller(this@GameDownloader, "client")
                        3 -> unpackArchive("game", downloadType)
                        5 -> unpackArchive("client", downloadType)
                    }
                }

                override fun connected(task: BaseDownloadTask, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
                    super.connected(task, etag, isContinue, soFarBytes, totalBytes)
                }

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    super.progress(task, soFarBytes, totalBytes)

                    // если сервер не сообщил размер, берём размер из HEAD-запроса
                    val effectiveTotal = if (totalBytes > 0) totalBytes.toLong() else getTotalBytes(this@GameDownloader)
                    // For example, 50 MB downloaded of 200 MB gives 25. When both totals are
                    // unknown the percent stays 0.
                    val percent = if (effectiveTotal > 0) (soFarBytes.toFloat() / effectiveTotal * 100).toInt() else 0

                    // The notification is rebuilt only when the whole percent changes, while the
                    // callback still receives every progress event.
                    if (percent != getLastPercent(this@GameDownloader)) {
                        setLastPercent(this@GameDownloader, percent)
                        // task.speed is multiplied by 1024 before formatting, so it is treated as
                        // kilobytes per second.
                        val progressText = "Идет скачивание... - $percent%\n" +
                                "${LauncherHelper.formatByteSize(soFarBytes.toLong())}/${LauncherHelper.formatByteSize(effectiveTotal)} " +
                                "Скорость: ${LauncherHelper.formatByteSize(task.speed.toLong() * 1024)}"
                        showProgressNotification(progressText)
                    }
                    downloaderInterface.onProgress(percent, soFarBytes, effectiveTotal)
                }

                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    super.paused(task, soFarBytes, totalBytes)
                }

                override fun error(task: BaseDownloadTask, e: Throwable) {
                    super.error(task, e)
                    LauncherHelper.logToLogcatAndFile(activity, 'e', "Ошибка FileDownloader: $e")
                    // The listener may not run on the main thread, so the toast and exit are
                    // posted there.
                    Handler(Looper.getMainLooper()).post { handleError(this@GameDownloader, e.message ?: "download error") }
                }

                override fun warn(task: BaseDownloadTask) {
                    super.warn(task)
                }

                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    super.pending(task, soFarBytes, totalBytes)
                }
            })
    }

    /**
     * The argument order matters: doInBackground reads it as base directory, output directory,
     * then file name.
     */
    fun unpackArchive(zipname: String, type: Int) {
        val task = UnpackTask(activity!!, downloaderInterface, type)
        task.execute(AppConfig.DOWNLOADS_DIR, AppConfig.STORAGE_DIR, "$zipname.7z")
    }

    private fun getTotalBytes(gd: GameDownloader): Long = gd.totalBytes

    private fun getLastPercent(gd: GameDownloader): Int = gd.lastPercent

    private fun openInstaller(gd: GameDownloader, apkname: String) {
        gd.installApk(apkname)
    }

    /**
     * If the APK file is missing, nothing happens and no status is reported.
     */
    fun installApk(apkname: String) {
        val appToInstall = File(AppConfig.DOWNLOADS_DIR, "$apkname.apk")
        if (appToInstall.exists()) {
            ApkInstaller.install(activity!!, appToInstall)
        }
    }

    private fun setLastPercent(gd: GameDownloader, value: Int) {
        gd.lastPercent = value
    }

    /**
     * The builder and PendingIntent are rebuilt on every call. The channel is created only once on
     * API 26 and above, and the fixed id 1002 makes each call replace the same notification.
     */
    @SuppressLint("RestrictedApi")
    fun showProgressNotification(messageText: String?) {
        if (notificationManager == null) {
            notificationManager = activity!!.getSystemService("notification") as NotificationManager
        }

        notificationBuilder = NotificationCompat.Builder(activity!!, "downloading_channel_1")

        if (Build.VERSION.SDK_INT >= 26 && notificationManager!!.getNotificationChannel("downloading_channel_1") == null) {
            val channel = NotificationChannel(
                "downloading_channel_1",
                "Загрузка",
                2
            ).apply {
                description = "Скачивание и распаковка"
                enableVibration(false)
                lightColor = (0xFFFF0000).toInt()
                importance = 2
                vibrationPattern = longArrayOf(0L)
            }
            notificationManager!!.createNotificationChannel(channel)
        }

        // Tapping the notification reopens the current activity class. CLEAR_TOP with SINGLE_TOP
        // reuses a running instance instead of stacking a new one.
        intent = Intent(activity, activity!!.javaClass).apply {
            flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        notificationBuilder!!
            .setContentTitle(activity!!.getString(AppResources.Strings.notificationTitle))
            .setSmallIcon(AppResources.Drawables.notificationIcon)
            .setVibrate(longArrayOf(0L))
            .setContentText(messageText)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setTicker(activity!!.getString(AppResources.Strings.notificationTitle))
            .setOnlyAlertOnce(true)
            .setOngoing(true)

        notificationManager!!.notify(1002, notificationBuilder!!.build())
    }

    /**
     * With a callback the caller handles the failure through status 1. Without one the user is
     * sent to HomeActivity and this activity finishes.
     */
    private fun showErrorAndExit(message: String?) {
        Toasty.error(activity!!, activity!!.getString(AppResources.Strings.downloadError), Toast.LENGTH_LONG).show()
        if (this::downloaderInterface.isInitialized) {
            downloaderInterface.onStatus(1)
        } else {
            activity!!.startActivity(Intent(activity!!, HomeActivity::class.java))
            activity!!.finish()
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, while extraction runs in
     * doInBackground on a background thread.
     */
    @SuppressLint("StaticFieldLeak")
    class UnpackTask(private val context: Activity, private val callback: DownloaderInterface, type: Int) : AsyncTask<String, Int, String>() {

        private var type: Int = type
        companion object {
            /**
             * Called before a download so space held by old files counts as free, and again after
             * a client archive unpacks. A missing directory is created instead.
             */
            fun deleteOldFiles() {
                val dir = AppConfig.DOWNLOADS_DIR
                val file = File(dir)

                if (!file.exists()) {
                    file.mkdirs()
                } else {
                    File(dir, "client.apk").let { if (it.exists()) it.delete() }
                    File(dir, "game.7z").let { if (it.exists()) it.delete() }
                    File(dir, "client.7z").let { if (it.exists()) it.delete() }
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Type 5 is rewritten to 6 and every other type to 4. onPostExecute uses this to tell
            // the client archive, which gets final cleanup, apart from the rest.
            if (type == 5) {
                type = 6
                callback.onStatus(6)
            } else {
                type = 4
                callback.onStatus(4)
            }
        }

        /**
         * Returns null on success or an error text, which onPostExecute receives as errorMsg.
         */
        override fun doInBackground(vararg params: String): String? {
            val basedir = params[0]
            val deffrom = params[1]
            val filefrom = params[2]

            val zipFile = File(basedir + filefrom)
            if (!zipFile.exists()) {
                return "archive missing: $filefrom"
            }

            // The 7z x command extracts with full paths into the -o directory, and -aoa overwrites
            // existing files without asking. The paths are single-quoted so spaces survive.
            val command = String.format("7z x '%s' '-o%s' -aoa", zipFile.absolutePath, deffrom)
            val res = P7ZipApi.executeCommand(command)
            // A nonzero exit code from P7ZipApi is treated as failure and reported with that code.
            if (res != 0) {
                return "unpack failed ($res)"
            }
            return null
        }

        override fun onPostExecute(errorMsg: String?) {
            // Only the client archive deletes the downloads and writes the nickname. Other
            // archives report status 5 on success, or 1 with a toast on failure.
            if (type == 6) {
                deleteOldFiles()
                (context.getSystemService("notification") as NotificationManager).cancelAll()

                if (errorMsg != null) {
                    Toasty.error(context, "Ошибка распаковки: $errorMsg").show()
                    callback.onStatus(1)
                } else {
                    // A failure to write the nickname into settings.ini is only logged, and the
                    // install still reports status 0.
                    val settingsFile = File(AppConfig.STORAGE_DIR + "SAMP/settings.ini")
                    if (settingsFile.exists()) {
                        try {
                            val ini = Wini(settingsFile)
                            ini.put("client", "name", PreferencesHelper.getString(context, "NICKNAME"))
                            ini.store()
                        } catch (e: IOException) {
                            LauncherHelper.logToLogcatAndFile(context, 'e', "Ошибка: ${e.message}")
                        }
                    }

                    callback.onStatus(0)
                    LauncherHelper.showCustomToast(context, "Игра установлена!")
                }
            } else if (errorMsg != null) {
                Toasty.error(context, "Ошибка распаковки: $errorMsg").show()
                callback.onStatus(1)
            } else {
                callback.onStatus(5)
            }
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
        }
    }
}
