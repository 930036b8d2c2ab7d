/*
 * Checks in the background for a newer app version, then downloads, verifies and offers to install
 * it. checkUpgrade gets upgrade info from the server through fetchUpgradeInfo, which two stored
 * timestamps throttle, or else falls back to the copy saved in PropertyStore. It then looks for a
 * package downloaded earlier and picks a path from the update type, that cached file and Wi-Fi.
 * startDownload's callback checks the file with verifyApk and renames it to a name that includes
 * the version. It then either opens the installer or passes a status JSON to AnswerManager; one
 * lazily created instance holds the dialog fields these steps share.
 */
package com.garvatec.answer.core.upgrade

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.widget.Toast
import com.garvatec.answer.R
import com.garvatec.answer.core.AnswerManager
import com.garvatec.answer.core.domain.DomainChecker
import com.garvatec.answer.core.comm.TimeSpans
import com.garvatec.answer.core.comm.net.HttpRequester
import com.garvatec.answer.core.comm.util.DeviceInfo
import com.garvatec.answer.core.comm.util.FileDownloader
import com.garvatec.answer.core.comm.util.FileHasher
import com.garvatec.answer.core.comm.util.FileUtil
import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.StringTrimmer
import com.garvatec.answer.core.comm.util.SystemHelper
import com.garvatec.answer.core.comm.util.TimeUtils
import com.garvatec.answer.properties.PropertyStore
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.File

class UpgradeMgr {
    companion object {
        /**
         * One shared instance, so upgradeDialog and progressDialog are the same fields for every
         * checkUpgrade call and every download callback.
         */
        private val instance by lazy { UpgradeMgr() }

        fun checkUpgrade(context: Context) {
            doAsync {
                // Runs off the main thread; if the app's own package info cannot be read, there is
                // nothing to compare against and the check ends silently.
                val packageInfo = SystemHelper.getPackageInfo(context, context.packageName) ?: return@doAsync
                var upgradeInfo = instance.fetchUpgradeInfo(context, packageInfo)
                // A null result (throttled, offline or failed) or a reply without a download URL
                // both fall back to the JSON stored by the last successful fetch, so an offer seen
                // earlier is still acted on between pulls.
                upgradeInfo = if (upgradeInfo == null) {
                    UpgradeInfo.parse(PropertyStore.getString("upgrade_info"))
                } else {
                    if (upgradeInfo.downloadUrl.isNullOrBlank()) {
                        UpgradeInfo.parse(PropertyStore.getString("upgrade_info"))
                    } else {
                        upgradeInfo
                    }
                }

                if (upgradeInfo == null || upgradeInfo.downloadUrl.isNullOrBlank()) {
                    Logger.logInfo("<升级>本地无更新信息.")
                    return@doAsync
                }

                if (upgradeInfo.versionCode <= packageInfo.versionCode) {
                    Logger.logDebug("<升级>本地已为最新版本[${packageInfo.versionCode}, ${packageInfo.versionName}], 不需要进行升级处理.")
                    // Clearing the stored info once the installed version has caught up stops the
                    // fallback above from offering the same update again.
                    PropertyStore.putString("upgrade_info", "")
                    return@doAsync
                }

                // The file name comes from the URL's hashCode, so the same URL always maps to the
                // same download path and an earlier download can be found again.
                val downloadApkPath = FileUtil.getApkPath(context, upgradeInfo.downloadUrl.hashCode().toString())
                val apkPathKey = instance.buildKey(downloadApkPath, upgradeInfo.versionName)
                var apkVerified = false
                // A cached file counts as ready only if it parses as a package with a higher
                // versionCode than the installed one; its hash is not checked again here.
                val archiveInfo = SystemHelper.getArchiveInfo(context, apkPathKey)
                if (archiveInfo != null) {
                    apkVerified = (archiveInfo.versionCode > packageInfo.versionCode)
                }

                // Anything else at the keyed path, such as a stale or broken file, is deleted so a
                // fresh download cannot collide with it.
                if (!apkVerified) {
                    FileUtil.deleteRecursively(File(apkPathKey))
                }

                // 忙碌时最多等待 8 秒
                var elapsedTime = 0
                while (AnswerManager.isIdle() && elapsedTime < 8000) {
                    try {
                        Thread.sleep(500)
                    } catch (t : Throwable) {
                        Logger.printThrowable(t)
                    }
                    elapsedTime += 500
                }

                // updateType 为 1 时为强制升级
                if (upgradeInfo.updateType == 1) {
                    // A forced update gets the blocking install dialog; it receives the cached
                    // path only when that file passed the check above, otherwise null, so the
                    // dialog downloads first.
                    instance.showInstallDialog(context, upgradeInfo, if(apkVerified) apkPathKey else null)
                } else {
                    if (apkVerified) {
                        Logger.logDebug("<升级>升级包[${apkPathKey}]已下载完成, 直接进行安装")
                        SystemHelper.openApkInstaller(context, apkPathKey)
                    } else {
                        // Off Wi-Fi the user is asked before downloading; on Wi-Fi the download
                        // starts silently with no progress dialog, so onSuccess later takes the
                        // status-JSON route unless the update is forced.
                        if (!DeviceInfo.isWifiConnected(context)) {
                            instance.showUpgradeDialog(context, upgradeInfo)
                        } else {
                            instance.startDownload(context, upgradeInfo)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when offline, throttled, on a failed or empty response, on a non-zero status,
     * or on any exception, and each of these sends checkUpgrade to the stored fallback. Example: a
     * pull that succeeded 5 hours ago has not yet reached the eight-hour interval, so no request
     * is made.
     */
    private fun fetchUpgradeInfo(context: Context, packageInfo: PackageInfo): UpgradeInfo? {
        try {
            if (!DeviceInfo.isNetworkConnected(context)){
                return null
            }

            // 距离上次拉取成功未达到时间间隔，则返回
            val lastPullTime = PropertyStore.getLong("pull_upgrade_info_time", 0)
            if (!TimeUtils.isIntervalElapsed(lastPullTime, TimeSpans.getEightHours())) {
                Logger.logInfo(
                    "<升级>未达到拉取更新信息(距离上次拉取成功)时间间隔:" + TimeUtils.formatTime(
                        lastPullTime
                    )
                )
                return null
            }

            // 距离上次检查未达到时间间隔，则返回
            val lastCheckTime = PropertyStore.getLong("check_upgrade_time", 0)
            if (!TimeUtils.isIntervalElapsed(lastCheckTime, TimeSpans.getFourHours())) {
                Logger.logInfo(
                    "<升级>未达到检查更新(距离上次拉取)时间间隔:" + TimeUtils.formatTime(
                        lastCheckTime
                    )
                )
                return null
            }

            // The check time is saved before the request, so even a request that fails blocks
            // another attempt until four hours have passed.
            PropertyStore.putLong("check_upgrade_time", TimeUtils.currentTime())
            val url = DomainChecker.buildUrl("/api/v1/app/update?") + "channel_id=XS_YYB&" +
                    "version_code=${packageInfo.versionCode}&version_name=${packageInfo.versionName}&pkg_name=${context.packageName}"
            val httpResult = HttpRequester.get(context, url)

            // An error body with an empty body is logged as a failure; an empty body alone is
            // logged as an empty reply, and both return null.
            if (!httpResult.errorBody.isNullOrBlank() && httpResult.body.isNullOrBlank()) {
                Logger.logError("<升级>通过链接[${url}]请求最新版本信息失败: ${httpResult.errorBody}, ${httpResult.statusCode}")
                return null
            } else if (httpResult.body.isNullOrBlank()) {
                Logger.logError("<升级>通过链接[${url}]请求最新版本信息完成, 响应信息为空: ${httpResult.body}, ${httpResult.statusCode}")
                return null
            } else {
                Logger.logError("<升级>通过链接[${url}]请求到最新版本信息: ${httpResult.body}")
                // The pull time is saved as soon as a non-blank body arrives, before parsing, so a
                // body that fails to parse or carries a non-zero status still starts the
                // eight-hour wait.
                PropertyStore.putLong("pull_upgrade_info_time", TimeUtils.currentTime())
                try {
                    val jsonObj = JSONObject(httpResult.body)

                    if (jsonObj.optInt("status") != 0){
                        return null
                    }

                    val responseData = jsonObj.optJSONObject("data").toString()
                    // Only a status-0 reply overwrites the stored upgrade info that checkUpgrade
                    // falls back on.
                    PropertyStore.putString("upgrade_info", responseData)
                    return UpgradeInfo.parse(responseData)
                } catch (t: Throwable) {
                    Logger.logErrorWithThrowable("<升级>解析从服务器获取的升级信息异常.", t)
                    return null
                }
            }
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<升级>从服务器拉取更新信息异常.", t)
            return null
        }
    }

    /**
     * Both dialogs are replaced on every show and read by the download callbacks to decide whether
     * the user is watching the download.
     */
    private var upgradeDialog: AlertDialog? = null
    private var progressDialog: ProgressDialog? = null

    private fun startDownload(context: Context, upgradeInfo: UpgradeInfo) {
        // The target path is the same one checkUpgrade derives, so a later check can find the
        // renamed file.
        FileDownloader.download(
            context,
            upgradeInfo.downloadUrl,
            FileUtil.getApkPath(context, upgradeInfo.downloadUrl.hashCode().toString()),
            object : FileDownloader.DownloadCallback {
                override fun onSuccess(apkPath: String) {
                    Logger.logInfo("<升级>升级包下载完成, 文件保存路径: $apkPath")

                    var isDialogOnTopOfUi = false
                    // A progress dialog still on screen means the user chose to download from a
                    // dialog and is waiting, so the install opens right away instead of being
                    // deferred.
                    if (progressDialog != null && progressDialog!!.isShowing) {
                        isDialogOnTopOfUi = true
                        progressDialog?.dismiss()
                    }

                    // A file whose hash or version fails the check is removed at once, so
                    // checkUpgrade never treats it as a cached package.
                    if (!verifyApk(context, upgradeInfo, apkPath)) {
                        // verification failed
                        FileUtil.deleteRecursively(File(apkPath))
                        return
                    }

                    // If the rename fails, the original path is used for everything that follows.
                    val apkPathKey = buildKey(apkPath, upgradeInfo.versionName)
                    val apkRenamed = FileUtil.renameFile(apkPath, apkPathKey)
                    Logger.logDebug("<升级>修改已下载Apk文件名[$apkPathKey]${if (apkRenamed) "成功" else "失败"}")

                    // A forced update shows the blocking dialog again over the installer, so
                    // dismissing the installer still leaves the user unable to continue without
                    // upgrading.
                    if (upgradeInfo.updateType == 1 || isDialogOnTopOfUi) {
                        if (upgradeInfo.updateType == 1) {
                            showInstallDialog(context, upgradeInfo, if (apkRenamed) apkPathKey else apkPath)
                        }
                        SystemHelper.openApkInstaller(context, if (!apkRenamed)apkPath else apkPathKey)
                        return
                    }

                    // Otherwise the finished path is handed to AnswerManager.checkIdleState as
                    // JSON with type 101 instead of interrupting the user.
                    val statusJsonObj = JSONObject()
                    statusJsonObj.put("type", 101)
                    statusJsonObj.put("apkPath", if (!apkRenamed) apkPath else apkPathKey)

                    AnswerManager.checkIdleState(StringTrimmer.trim(statusJsonObj))
                }

                override fun onError(errMsg: String?) {
                    doAsync {
                        uiThread {
                            // The failure toast appears only if a progress dialog was showing, so
                            // silent Wi-Fi downloads fail quietly.
                            if (progressDialog != null && progressDialog!!.isShowing) {
                                progressDialog?.dismiss()
                                Toast.makeText(context, "下载更新包失败.", Toast.LENGTH_LONG).show()
                            }

                            // A forced update that cannot be downloaded ends the process, because
                            // the app may not be used on the old version.
                            if (upgradeInfo.updateType == 1){
                                System.exit(0)
                            }
                        }
                    }
                }

                override fun onProgress(progress: Int) {
                    Logger.logInfo("<升级>升级包下载中, 下载进度: $progress")
                    // No progress dialog exists for silent downloads, so progress is then only
                    // logged; the bar's max is 100, so the values are read as percentages.
                    if (progressDialog != null && progressDialog!!.isShowing) {
                        progressDialog?.progress = progress
                    }
                }
            })
    }

    /**
     * Example: path "a/b" and version "2.1" give "a/b_2.1"; a null version gives "a/b_null"
     * through the string template.
     */
    private fun buildKey(downloadApkPath: String?, versionName: String?) = "${downloadApkPath}_${versionName}"

    private fun verifyApk(
        context: Context,
        upgradeInfo: UpgradeInfo,
        downloadApkPath: String
    ): Boolean {
        try {
            val apkHash = FileHasher.computeSha256(File(downloadApkPath))
            if (apkHash.isNullOrBlank() || apkHash != upgradeInfo.sha256) {
                Logger.logError("<升级>校验升级包失败, 下载文件MD5[$apkHash]与升级信息MD5[${upgradeInfo.sha256}]不一致.")
                return false
            }

            // If the installed package info cannot be read, a matching hash alone accepts the
            // file.
            val packageInfo = SystemHelper.getPackageInfo(context, context.packageName)
            if (null == packageInfo) {
                Logger.logError("<升级>校验升级包, 通过包名[${context.packageName}]获取PackageInfo为空, 忽略, 继续升级")
                return true
            }

            val apkArchiveInfo = SystemHelper.getArchiveInfo(context, downloadApkPath)
            // A package whose versionCode is equal to or lower than the installed one is rejected
            // even if its hash matches.
            if (packageInfo.versionCode >= apkArchiveInfo!!.versionCode) {
                Logger.logError(
                    "<升级>校验升级包失败, 本地版本[${packageInfo.versionCode}, ${packageInfo.versionName}]已为最新版本, Apk版本[${apkArchiveInfo.versionCode}, ${apkArchiveInfo.versionName}]."
                )
                return false
            }

            return true
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<升级>校验升级包异常", t)
        }

        // Reached only when an exception was caught, so any error during the check rejects the
        // file.
        return false
    }

    /**
     * Posts to the UI thread because checkUpgrade calls it from a background thread; a dialog
     * already showing is dismissed first, so only one upgrade dialog is open at a time.
     */
    private fun showUpgradeDialog(context: Context, upgradeInfo: UpgradeInfo) {
        doAsync {
            uiThread {
                if (upgradeDialog != null && upgradeDialog!!.isShowing) {
                    upgradeDialog?.dismiss()
                }

                val builder = AlertDialog.Builder(context)
                builder.setTitle("升级版本")
                builder.setMessage(
                    if (upgradeInfo.releaseNotes.isNullOrBlank()) {
                        "检测到新版本, 是否更新？"
                    } else {
                        upgradeInfo.releaseNotes
                    }
                )
                builder.setPositiveButton( "升级") { _, _ ->
                    upgradeDialog?.dismiss()
                    // For an optional update the progress dialog can be cancelled. Cancelling it
                    // does not stop the download, but then onSuccess will not start the install.
                    // It is shown before the download starts, so a quick download still finds it.
                    showProgressDialog(context, true)
                    startDownload(context, upgradeInfo)
                }
                builder.setNegativeButton( "取消") { _, _ ->
                    upgradeDialog?.dismiss()
                }
                upgradeDialog = builder.show()
            }
        }
    }

    /**
     * The dialog cannot be cancelled and has no cancel button, so the only way out is to upgrade.
     */
    private fun showInstallDialog(
        context: Context,
        upgradeInfo: UpgradeInfo,
        downloadApkPath: String?
    ) {
        doAsync {
            uiThread {
                if (upgradeDialog != null && upgradeDialog!!.isShowing) {
                    upgradeDialog?.dismiss()
                }
                val builder = AlertDialog.Builder(context)
                builder.setCancelable(false)
                builder.setTitle("升级版本")
                builder.setMessage("需要更新到新版本才能正常使用")
                // 点击处理在下面替换, 使对话框点击后不自动关闭
                builder.setPositiveButton("升级") { _, _ -> }
                upgradeDialog = builder.show()
                // With a verified path, each click opens the installer again while the dialog
                // stays up, so backing out of the installer still leaves the user blocked.
                upgradeDialog?.getButton(DialogInterface.BUTTON_POSITIVE)
                    ?.setOnClickListener {
                        // Without a verified file the package is downloaded first, behind a
                        // progress dialog that cannot be cancelled. It is shown before the
                        // download starts, so a quick download still finds and dismisses it.
                        if (downloadApkPath.isNullOrBlank()) {
                            upgradeDialog?.dismiss()
                            showProgressDialog(context, false)
                            startDownload(context, upgradeInfo)
                        } else {
                            Logger.logDebug("<升级>升级包[${downloadApkPath}]已下载完成, 直接进行安装")
                            SystemHelper.openApkInstaller(context, downloadApkPath)
                        }
                    }

            }
        }
    }

    /**
     * Must run on the UI thread; it is called only from dialog button click handlers. It replaces
     * any earlier progressDialog, and the download callbacks dismiss whichever one is current.
     */
    private fun showProgressDialog(context: Context, cancelable: Boolean) {
        progressDialog = ProgressDialog(context)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setCancelable(cancelable)
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.setIcon(R.mipmap.ic_launcher)
        progressDialog!!.setTitle("下载提醒")
        progressDialog!!.max = 100
        progressDialog!!.progress = 0
        progressDialog!!.setMessage("更新包下载中, 请稍等...")
        progressDialog!!.show()
    }
}
