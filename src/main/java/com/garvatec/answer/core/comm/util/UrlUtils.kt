/*
 * Small URL and intent checks: whether any activity can handle an intent, and whether a string is
 * something other than an http or https URL.
 */
package com.garvatec.answer.core.comm.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

object UrlUtils {

    /**
     * 测试参数Intent是否能被可被解析
     */
    fun canResolveIntent(context: Context, intent: Intent): Boolean {
        try {
            // Any failure of the package query counts as unresolvable.
            val activities = context.packageManager.queryIntentActivities(intent, 0)
            return !activities.isEmpty()
        } catch (error: Throwable) {
            Logger.printThrowable(error)
        }
        return false
    }

    fun isNonHttpUrl(url: String): Boolean {
        return !isHttpUrl(url)
    }

    private fun isHttpUrl(url: String): Boolean {
        var flag = false
        if (!TextUtils.isEmpty(url)) {
            val uri = Uri.parse(url)
            val scheme = uri.scheme
            // The scheme match ignores case, so HTTPS passes; an empty string or a URL without a
            // scheme counts as non-http.
            flag = "http".equals(scheme, true) || "https".equals(scheme, true)
        }
        return flag
    }

}
