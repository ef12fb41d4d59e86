/*
 * Opens the app's own page in the store that installed it: RuStore when the installer is RuStore,
 * Google Play otherwise. getInstallerStore picks the store. openStorePage builds a deep link to
 * that store app and falls back to a web link through LauncherHelper. The object also stores two
 * minimum version codes for other code, and isSupported always returns false.
 */
package ru.alrivio.launcher.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlin.jvm.JvmStatic

object StoreInstaller {
    const val PLAY_STORE = "play"
    const val RUSTORE_STORE = "rustore"
    private const val PLAY_PACKAGE = "com.android.vending"
    private const val RUSTORE_PACKAGE = "ru.vk.store"

    @Volatile
    private var storeMinVersionCode: Int = 0
    @Volatile
    private var rustoreMinVersionCode: Int = 0

    @JvmStatic
    fun isSupported(ctx: Context): Boolean = false
    @JvmStatic
    fun getStoreMinVersionCode(): Int = storeMinVersionCode
    @JvmStatic
    fun setStoreMinVersionCode(versionCode: Int) {
        storeMinVersionCode = versionCode
    }
    @JvmStatic
    fun getRustoreMinVersionCode(): Int = rustoreMinVersionCode
    @JvmStatic
    fun setRustoreMinVersionCode(versionCode: Int) {
        rustoreMinVersionCode = versionCode
    }

    @JvmStatic
    fun openStorePage(activity: Activity) {
        val packageName = activity.packageName
        val isRuStore = getInstallerStore(activity) == RUSTORE_STORE

        val storePackage = if (isRuStore) RUSTORE_PACKAGE else PLAY_PACKAGE
        val storeScheme = if (isRuStore) "rustore://apps.rustore.ru/app/" else "market://details?id="
        val storeDeepLink = storeScheme + packageName
        val storeWebLink = if (isRuStore)
            "https://www.rustore.ru/catalog/app/$packageName"
        else
            "https://play.google.com/store/apps/details?id=$packageName"
        try {
            // setPackage limits the intent to the store app, so if that app is absent
            // startActivity throws and the web link is opened instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeDeepLink))
                .setPackage(storePackage))
        } catch (e: Exception) {
            LauncherHelper.openUrl(activity, storeWebLink)
        }
    }

    @JvmStatic
    fun getInstallerStore(ctx: Context): String {
        val installerPackage = try {
            // API 30 and later use getInstallSourceInfo; older versions use the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getInstallerPackageName(ctx.packageName)
            }
        } catch (e: Exception) {
            // A failed lookup is treated as an unknown installer.
            null
        }
        // Any other installer, including null for apps installed outside a store, maps to
        // PLAY_STORE.
        return if (installerPackage == RUSTORE_PACKAGE) RUSTORE_STORE else PLAY_STORE
    }
}
