/*
 * Android helpers for package metadata, launching the APK installer, finding a user-agent string
 * and running a command. Most failures are logged or swallowed and come back as null, false or
 * empty strings. The user agent is cached in a volatile field, filled from PropertyStore or,
 * failing that, from a WebView on the UI thread that then writes it back to PropertyStore. Until
 * that UI-thread read finishes, callers get the system http.agent value instead.
 */
package com.garvatec.answer.core.comm.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import com.garvatec.answer.properties.PropertyStore
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

object SystemHelper {
    @Volatile
    private var userAgent: String? = null

    fun getPackageInfo(context: Context, packageName: String): PackageInfo? {
        var packageInfo: PackageInfo? = null
        if (packageName.isNotEmpty()) {
            try {
                // Flags 0 asks only for basic info; a package that isn't installed throws, which
                // becomes null.
                packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            } catch (th: Throwable) {
                packageInfo = null
            }
        }
        return packageInfo
    }

    fun getArchiveInfo(context: Context?, apkFilePath: String): PackageInfo? {
        if (context == null || apkFilePath.isEmpty()) {
            Logger.logError("<工具>获取Apk文件信息失败, Context[$context]或Apk文件路径[$apkFilePath]为空.")
            return null
        }
        return try {
            context.packageManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES)?.apply {
                // The APK isn't installed anywhere, so the application's source paths are pointed
                // at the file itself.
                applicationInfo?.apply {
                    sourceDir = apkFilePath
                    publicSourceDir = apkFilePath
                }
            }
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<工具>*****解析未安装的apk出现异常 *****", t)
            null
        }
    }
    fun openApkInstaller(context: Context, apkPath: String): Boolean {
        if (apkPath.isEmpty()) {
            return false
        }
        val file = File(apkPath)
        if (!file.exists()) {
            return false
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // Required because the context passed in may not be an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            context.startActivity(intent)
            return true
        } catch (e: Throwable) {
            Logger.printThrowable(e)
            return false
        }
    }
    fun resolveUserAgent(context: Context): String? {
        val userAgent = loadUserAgent(context)
        // A blank value, as on a first call before the WebView read completes, falls back to the
        // JVM's http.agent property.
        if (userAgent.isNullOrBlank()) {
            return System.getProperty("http.agent")
        }
        return userAgent
    }

    /**
     * Once the field holds a non-empty value it is returned straight away, without touching
     * PropertyStore or creating a WebView.
     */
    @Synchronized
    private fun loadUserAgent(ctx: Context): String? {
        if (userAgent.isNullOrEmpty()) {
            try {
                userAgent = PropertyStore.getString("user_agent")
                if (!userAgent.isNullOrEmpty()) {
                    return userAgent
                }
            } catch (t: Throwable) {
                Logger.printThrowable(t)
            }
            // The WebView has to be created on the UI thread
            doAsync {
                uiThread {
                    try {
                        userAgent = WebView(ctx).settings.userAgentString
                    } catch (t: Throwable) {
                        Logger.printThrowable(t)
                    }
                    // Only a non-blank value is stored, so a later load finds it in PropertyStore
                    // and skips the WebView.
                    if (!userAgent.isNullOrBlank()) {
                        try {
                            PropertyStore.putString("user_agent", userAgent!!)
                        } catch (t: Throwable) {
                            Logger.printThrowable(t)
                        }
                    }
                }
            }
        }
        return userAgent
    }

    /**
     * Runtime.exec splits cmd on whitespace without a shell. The result is [stdout, stderr]
     * decoded as UTF-8, and any entry not yet read when an error occurs stays empty.
     */
    fun runShellCommand(cmd: String): Array<String> {
        val result = arrayOf("", "")
        try {
            val process = Runtime.getRuntime().exec(cmd)
            var inputStream: InputStream? = null
            var errorStream: InputStream? = null
            var outputStream: ByteArrayOutputStream? = null
            try {
                inputStream = process.inputStream
                errorStream = process.errorStream
                outputStream = ByteArrayOutputStream()
                inputStream.use { input ->
                    outputStream.use { output ->
                        while (true) {
                            val read = input.read()
                            if (read == -1) {
                                break
                            }
                            output.write(read)
                        }
                    }
                }
                outputStream.flush()
                result[0] = String(outputStream.toByteArray(), Charsets.UTF_8)
                // Clears stdout so stderr isn't appended to it; the earlier use block closed the
                // buffer, but closing a ByteArrayOutputStream has no effect.
                outputStream.reset()
                errorStream.use { input ->
                    outputStream.use { output ->
                        while (true) {
                            val read = input.read()
                            if (read == -1) {
                                break
                            }
                            output.write(read)
                        }
                    }
                }
                result[1] = String(outputStream.toByteArray(), Charsets.UTF_8)
            } finally {
                FileUtil.closeQuietly(inputStream)
                FileUtil.closeQuietly(errorStream)
                FileUtil.closeQuietly(outputStream)
            }
            return result
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<工具>执行Linux指令异常:$cmd", t)
        }
        return result
    }
}
