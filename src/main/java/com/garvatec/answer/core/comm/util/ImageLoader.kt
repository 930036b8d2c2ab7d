/*
 * Turns bitmaps into size-bounded byte arrays and loads images for display, reading a local file
 * first and downloading over HTTP only when that yields nothing. loadBitmap is the entry point: it
 * calls loadLocalBitmap, then downloadBitmap, which checks connectivity through DeviceInfo, may
 * save the response through FileUtil and decodes it with BitmapFactory. Most failures are logged
 * through Logger and reported as a null result.
 */
package com.garvatec.answer.core.comm.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLHandshakeException

object ImageLoader {

    /**
     * 压缩 Bitmap
     *
     * @param bitmap bitmap 数据源
     * @param maxLen 最大值
     * @param needRecycle 是否需要回收 Bitmap
     *
     * @return 压缩后的数据
     */
    fun compressBitmap(bitmap:Bitmap?,maxLen:Int, needRecycle:Boolean): ByteArray? {
        if (bitmap == null) {
            return null
        }
        // Next JPEG quality to try; it drops by 10 after each attempt.
        var compressRatio: Int = 100
        val baos = ByteArrayOutputStream()
        var result: ByteArray? = null
        try {
            // Starts with a PNG encode, which ignores quality, then re-encodes as JPEG at 100, 90
            // and so on down to 20 while the output is larger than maxLen. After quality 20 the
            // ratio reaches 10 and the loop breaks, so the returned bytes can still exceed maxLen.
            bitmap.compress(Bitmap.CompressFormat.PNG,100,baos)
            while (baos.toByteArray().size > maxLen) {
                if (compressRatio != 10) {
                    baos.reset() // 重置ByteArrayOutputStream即清空ByteArrayOutputStream
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressRatio, baos) // 这里压缩compressRatio%，把压缩后的数据存放到baos中
                    compressRatio -= 10
                } else {
                    break
                }
            }
            // Recycling waits until every encode pass is done, since each pass reads the bitmap.
            if (needRecycle) {
                recycleBitmap(bitmap)
            }
            result = baos.toByteArray()
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<工具>压缩Bitmap异常", t)
            result = null
        } finally {
            FileUtil.closeQuietly(baos)
        }
        return result
    }

    /**
     * 加载网络图片
     *
     * @param context 上下文
     * @param imageUrl 图片URL
     * @param imagePath 保存图片路径
     * @return 图片
     */
    fun loadBitmap(context: Context, imageUrl: String, imagePath: String): Bitmap? {
        var bitmap: Bitmap? = null
        // An empty URL returns null without looking at imagePath, even if that file exists.
        if (!TextUtils.isEmpty(imageUrl)) {

            // 优先加载本地图
            if (!TextUtils.isEmpty(imagePath)) {
                bitmap = loadLocalBitmap(imagePath)
            }
            if (bitmap != null) {
                Logger.logDebug("<图片>从本地加载图片[$imageUrl]成功, 文件路径[${imagePath}]")
            } else {
                // 下载网络图
                bitmap = downloadBitmap(context, imageUrl, imagePath)
            }
        }
        return bitmap
    }

    /**
     * 加载本地图片
     *
     * @param imagePath 图片文件路径
     * @return 加载成功返回该图片, 加载失败返回NULL
     */
    private fun loadLocalBitmap(imagePath: String?): Bitmap? {
        var bitmap: Bitmap? = null
        if (!imagePath.isNullOrBlank()) {
            val imageFile = File(imagePath)
            if (imageFile.exists() && imageFile.isFile) {
                try {
                    bitmap = BitmapFactory.decodeFile(imagePath)
                } catch (e: OutOfMemoryError) {
                    // On OutOfMemoryError a GC is requested and the decode is retried once; a
                    // second failure gives null.
                    Logger.printThrowable(e)
                    System.gc()
                    try {
                        bitmap = BitmapFactory.decodeFile(imagePath)
                    } catch (e2: OutOfMemoryError) {
                        Logger.printThrowable(e)
                        bitmap = null
                    }
                }
            }
        }
        return bitmap
    }

    /**
     * 下载网络图片
     *
     * @param context 上下文对象
     * @param url 图片URL
     * @param imagePath 图片保存路径
     * @return 下载成功返回Bitmap, 下载失败返回null
     */
    private fun downloadBitmap(context: Context, url: String, imagePath: String): Bitmap? {
        Logger.logDebug("<图片>开始下载网络图片[$url], 保存路径[${imagePath}]")
        var bitmap: Bitmap? = null
        // Without a connection no request is made and null is returned.
        if (DeviceInfo.isNetworkConnected(context)) {
            // 未指定保存路径时按URL生成路径
            var imagePath: String = if (imagePath.isBlank()) FileUtil.getImagePath(context, StringTrimmer.trim(url.hashCode())) else imagePath
            var connection: HttpURLConnection? = null
            var stream: InputStream? = null
            try {
                // Only opening the connection and stream is guarded: connect timeout 15 s, read
                // timeout 30 s, and any exception or OutOfMemoryError here disconnects and returns
                // null.
                connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15 * 1000
                connection.readTimeout = 30 * 1000
                stream = connection.inputStream
            } catch (e: OutOfMemoryError) {
                Logger.logErrorWithThrowable("<图片>下载网络图片[$url]异常, 内存溢出.", e)
                System.gc()
                connection?.disconnect()
                return null
            } catch (e: SocketTimeoutException) {
                Logger.logErrorWithThrowable("<图片>下载网络图片[$url]异常, Socket超时.", e)
                connection?.disconnect()
                return null
            } catch (e: SSLHandshakeException) {
                Logger.logErrorWithThrowable("<图片>下载网络图片[$url]异常, 缺少安全证书.", e)
                connection?.disconnect()
                return null
            } catch (e: Exception) {
                Logger.logErrorWithThrowable("<图片>下载网络图片[$url]异常.", e)
                connection?.disconnect()
                return null
            }
            // Decodes straight from the stream when there is no path or external storage isn't
            // mounted; otherwise it writes the file and decodes from disk, so a later
            // loadLocalBitmap can find it. Errors in this block are not caught and reach the
            // caller after the stream is closed and the connection dropped.
            if (stream != null) {
                try {
                    // 如果保存路径为空，只返回Bitmap
                    if (TextUtils.isEmpty(imagePath) || !DeviceInfo.isExternalStorageMounted()) {
                        bitmap = BitmapFactory.decodeStream(stream)
                    } else {
                        FileUtil.writeStreamToFile(imagePath, stream)
                        bitmap = BitmapFactory.decodeFile(imagePath)
                    }
                } finally {
                    FileUtil.closeQuietly(stream)
                    connection?.disconnect()
                }
            }
        }
        return bitmap
    }

    /**
     * 回收图片
     *
     * @param bitmap Bitmap对象
     */
    fun recycleBitmap(bitmap: Bitmap?) {
        // Null is ignored, and a failure from recycle is only printed.
        if (bitmap != null) {
            try {
                bitmap.recycle()
            } catch (throwable: Throwable) {
                Logger.printThrowable(throwable)
            }
        }
    }
}
