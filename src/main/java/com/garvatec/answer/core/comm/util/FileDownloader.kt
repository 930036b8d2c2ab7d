/*
 * Downloads a URL to a file path on a background task and reports progress, success or failure
 * through a DownloadCallback. download opens a GET connection and handles redirects itself. A 2xx
 * answer streams the body through writeToFile, which appends it to the file and passes each
 * chunk's byte count to reportProgress. A 3xx answer is resolved by resolveRedirect and leads to a
 * new download call with a higher redirect count. Each write gets its own ProgressInfo holding the
 * byte counts and throttling state, and every callback runs on the background thread.
 */
package com.garvatec.answer.core.comm.util

import android.content.Context
import android.text.TextUtils

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import javax.net.ssl.SSLHandshakeException

import org.jetbrains.anko.doAsync
import org.json.JSONException

/**
 * 文件下载
 */
object FileDownloader {

    /***************************
     * 文件下载
     * @param context 上下文
     * @param downUrl 文件Url
     * @param cachePath 文件全路径
     */
    fun download(context: Context, downUrl: String, cachePath: String, callback: DownloadCallback, redirectCount: Int = 0) {
        // Everything runs off the caller's thread; a redirect starts a new doAsync task, while
        // this task's finally still disconnects its own connection.
        doAsync {
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            try {
                // 创建缓存目录
                FileUtil.prepareFile(cachePath, false)
                connection = URL(downUrl).openConnection() as HttpURLConnection
                connection.useCaches = false
                // With automatic redirects off, 3xx answers reach the branch below, which counts
                // them and rejects loops.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                // Identity encoding asks for an uncompressed body, so a sent Content-Length
                // matches the bytes read and the completeness check in writeToFile can compare
                // them.
                connection.addRequestProperty("Accept-Encoding", "identity")
                connection.addRequestProperty("Connection", "close")
                connection.addRequestProperty("User-Agent", SystemHelper.resolveUserAgent(context))
                connection.connectTimeout = 20 * 1000
                // The 2-second limit applies to each blocking read, not to the whole transfer; a
                // longer stall throws SocketTimeoutException.
                connection.readTimeout = 2 * 1000
                // This catch takes any Throwable from the response code, the body copy and
                // writeToFile, including read timeouts and the incomplete-body IOException, so all
                // of them are reported as a response-code failure; the outer typed catches only
                // see errors from file preparation and connection setup.
                try {
                    // 获取返回码
                    val responseCode = connection.responseCode
                    if (200 <= responseCode && 299 >= responseCode) {
                        val contentLength = connection.getHeaderField("Content-Length")
                        // A missing or non-numeric Content-Length, as with a chunked answer, gives
                        // -1: the length is unknown and no progress is reported.
                        val length = contentLength?.toLongOrNull() ?: -1
                        inputStream = connection.inputStream
                        writeToFile(cachePath, inputStream, length, callback)
                    } else if (300 <= responseCode && 399 >= responseCode) {
                        // 处理重定向逻辑
                        if (redirectCount > 6) {
                            // Counts 0 to 6 may still redirect, so at most seven hops are followed
                            // and the eighth 3xx answer ends here.
                            Logger.logError("<下载>下载文件[$downUrl]失败, 重定向次数[$redirectCount]已超过指定次数")
                            callback.onError("重定向次数[$redirectCount]已超过指定次数")
                            return@doAsync
                        }
                        // The target is the connection URL when it differs, otherwise the Location
                        // header, resolved against downUrl when relative.
                        val targetUrl = resolveRedirect(downUrl, connection)
                        // 两个Url一样, 则终止下载
                        if (targetUrl == downUrl) {
                            // An identical target would loop, so it fails at once instead of using
                            // up the redirect budget.
                            val msg = "重定向前后Url[$targetUrl]一致"
                            Logger.logError("<下载>下载文件失败, $msg.")
                            callback.onError(msg)
                            return@doAsync
                        }
                        // Same path and callback; only the redirect count grows.
                        download(context, targetUrl, cachePath, callback, redirectCount + 1)
                    } else {
                        Logger.logError("<下载>下载文件[$downUrl]失败, 返回码错误:[$responseCode]")
                        callback.onError("下载文件[$downUrl]失败, 返回码错误:[$responseCode]")
                    }
                } catch (e: Throwable) {
                    Logger.logErrorWithThrowable("<下载>下载文件[$downUrl]失败, 获取响应码异常", e)
                    callback.onError("下载文件[$downUrl]失败, 获取响应码异常")
                }
            } catch (oom: OutOfMemoryError) {
                // 内存溢出
                Logger.logErrorWithThrowable("<下载>下载文件[$downUrl]异常, 内存溢出.", oom)
                callback.onError("下载文件[$downUrl]异常, 内存溢出")
                System.gc()
            } catch (timeout: SocketTimeoutException) {
                // 请求过期
                Logger.logErrorWithThrowable("<下载>下载文件[$downUrl]异常, Socket超时.", timeout)
                callback.onError("下载文件[$downUrl]异常, Socket超时")
            } catch (handshakeError: SSLHandshakeException) {
                // SSL握手失败
                Logger.logErrorWithThrowable("<下载>下载文件[$downUrl]异常, 缺少安全证书.", handshakeError)
                callback.onError("下载文件[$downUrl]异常,  缺少安全证书")
            } catch (e: Throwable) {
                Logger.logErrorWithThrowable("<下载>下载文件[$downUrl]异常.", e)
                callback.onError("下载文件[$downUrl]异常")
            } finally {
                FileUtil.closeQuietly(inputStream)
                connection?.disconnect()
            }
        }
    }

    /**
     * 解析重定向Url
     */
    private fun resolveRedirect(baseUrl: String, connection: HttpURLConnection?): String {
        if (connection == null) {
            return baseUrl
        }
        // A connection URL that differs from baseUrl wins; otherwise the Location header decides.
        var targetUrl = StringTrimmer.trim(connection.url)
        if (!TextUtils.isEmpty(targetUrl) && targetUrl != baseUrl) {
            return targetUrl
        }
        try {
            targetUrl = connection.getHeaderField("Location")
            targetUrl = if (TextUtils.isEmpty(targetUrl)) {
                // The lookup is repeated with a lowercase name when the first one returns nothing.
                connection.getHeaderField("location")
            } else {
                targetUrl
            }
            // A relative location such as /x is resolved against baseUrl and keeps that base's
            // scheme and host.
            if (!TextUtils.isEmpty(baseUrl) && !targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
                targetUrl = URL(URL(baseUrl), targetUrl).toString()
            }
            return targetUrl
        } catch (e: Throwable) {
            Logger.logErrorWithThrowable("<HTTP>请求Http失败, 通过请求链接[" + baseUrl + "]获取重定向链接["
                    + targetUrl + "]异常.", e)
            return targetUrl
        }

    }

    /**
     * 向目标路径写文件
     */
    private fun writeToFile(dstPath: String, stream: InputStream, contentLength: Long, callback: DownloadCallback) {
        var os: FileOutputStream? = null
        // A new instance per write, so throttling state never carries over between downloads or
        // redirects.
        val progressInfo = ProgressInfo()
        progressInfo.totalBytes = contentLength
        // An unknown length of -1 also lands here: its step becomes 0, but totalBytes is not
        // positive, so nothing is reported. A 5 000-byte file gets a step of 500 and a 100 ms
        // interval, and larger files keep 1024 bytes and 500 ms.
        if (contentLength < 10 * 1024) {
            // 如果小于10KB的 每1/10总大小更新一次进度
            progressInfo.reportStep = (contentLength / 10).toInt()
            // 进度更新间隔时间
            progressInfo.reportInterval = 100
        }
        try {
            val buffer = ByteArray(4 * 1024)
            while (true) {
                val len = stream.read(buffer)
                if (len <= 0) {
                    break
                }
                // The file is opened lazily in append mode, so an empty body opens no stream and
                // new bytes go after whatever the file already holds.
                if (os == null) {
                    os = FileOutputStream(dstPath, true)
                }
                os.write(buffer, 0, len)
                progressInfo.downloadedBytes += len.toLong()
                reportProgress(progressInfo, callback)
                if (len <= 0) {
                    break
                }
            }
            // A body that ends before its Content-Length is a failed download, not a success.
            if (contentLength >= 0 && progressInfo.downloadedBytes != contentLength) {
                // The throw leaves writeToFile before onSuccess and reaches download's inner
                // catch.
                throw IOException("下载文件不完整[${progressInfo.downloadedBytes}/$contentLength]")
            }
            // 通知下载完成; a failure inside the callback is not reported as a failed download
            try {
                // Only JSONException is swallowed here; any other exception from the callback
                // propagates to download, which then also calls onError.
                callback.onSuccess(dstPath)
            } catch (e: JSONException) {
                Logger.printThrowable(e)
            }
            // This runs after onSuccess; the finally closes os on every path, including the
            // incomplete-body throw.
            os?.flush()
        } finally {
            FileUtil.closeQuietly(os)
        }
    }

    /**
     * 报告当前下载进度
     */
    private fun reportProgress(progressInfo: ProgressInfo, callback: DownloadCallback) {
        // lastReportTime starts at 0, so the first chunk passes the time test, and Math.abs still
        // measures the gap if the clock is set back.
        val curTime = System.currentTimeMillis()
        try {
            // 汇报下载进度, 同时满足>进度步长 + 与上次更新时间大于指定间隔
            if (progressInfo.totalBytes > 0
                    && progressInfo.downloadedBytes - progressInfo.lastReportedBytes > progressInfo.reportStep
                    && Math.abs(curTime - progressInfo.lastReportTime) > progressInfo.reportInterval) {
                progressInfo.lastReportedBytes = progressInfo.downloadedBytes
                progressInfo.lastReportTime = curTime
                // Example: 5 000 of 20 000 bytes gives 25.
                callback.onProgress(Math.round(
                        progressInfo.downloadedBytes.toFloat() / progressInfo.totalBytes * 100))
            }
        } catch (e: Throwable) {
            // Errors here, including those thrown by onProgress, are logged and never stop the
            // copy.
            Logger.printThrowable(e)
        }

    }

    /**
     * 下载回调
     */
    interface DownloadCallback {

        /**
         * 进度
         */
        fun onProgress(progress: Int)

        /**
         * 下载成功
         */
        @Throws(JSONException::class)
        fun onSuccess(path: String)

        /**
         * 下载失败
         */
        fun onError(msg: String?)
    }

    /**
     * 下载进度
     */
    class ProgressInfo {

        /**
         * 文件总字节数
         */
        var totalBytes: Long = 0

        /**
         * 已下载的字节数
         */
        var downloadedBytes: Long = 0

        /**
         * 已汇报的字节数
         */
        var lastReportedBytes: Long = 0

        /**
         * 上次汇报时间
         */
        var lastReportTime: Long = 0

        /**
         * 最少汇报的下载字节步长
         */
        var reportStep = 1024

        /**
         * 最少汇报进度时间间隔 单位(毫秒)
         */
        var reportInterval = 500
    }
}
