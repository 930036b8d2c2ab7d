/*
 * Sends blocking GET requests and UTF-8 form POSTs over HttpURLConnection, and turns every outcome
 * into an HttpResult instead of throwing. Both get and post go through request, which picks the
 * method by whether a form string is given. A 2xx answer fills body, any other status fills
 * errorBody, and any thrown error gives status -1 with the error text. The connection is
 * disconnected in every case.
 */
package com.garvatec.answer.core.comm.net

import android.content.Context
import com.garvatec.answer.core.comm.util.FileUtil
import com.garvatec.answer.core.comm.util.Logger
import com.garvatec.answer.core.comm.util.SystemHelper
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Http请求
 */
object HttpRequester {

    /**
     * 请求结果
     */
    class HttpResult(val statusCode: Int, val body: String?, val errorBody: String?)

    fun get(context: Context, url: String): HttpResult = request(context, url, null)

    /**
     * 以表单方式提交参数
     */
    fun post(context: Context, url: String, params: Map<String, String>): HttpResult {
        /**
         * Each key and value is URL-encoded separately, so {a: "x y"} becomes a=x+y. An empty map
         * gives an empty form rather than null, so the request is still sent as a POST.
         */
        val form = params.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return request(context, url, form)
    }

    private fun request(context: Context, url: String, form: String?): HttpResult {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 20 * 1000
            connection.readTimeout = 20 * 1000
            connection.addRequestProperty("User-Agent", SystemHelper.resolveUserAgent(context))
            if (form != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            } else {
                connection.requestMethod = "GET"
            }
            val statusCode = connection.responseCode
            return if (statusCode in 200..299) {
                HttpResult(statusCode, read(connection.inputStream), null)
            } else {
                // When the server sends no error body, the text falls back to "HTTP" and the
                // status, for example HTTP 404.
                HttpResult(statusCode, null, read(connection.errorStream) ?: "HTTP $statusCode")
            }
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("<HTTP>请求[$url]异常.", t)
            return HttpResult(-1, null, t.toString())
        } finally {
            connection?.disconnect()
        }
    }

    private fun read(stream: InputStream?): String? =
            if (stream == null) null else FileUtil.readStreamAsString(stream)
}
