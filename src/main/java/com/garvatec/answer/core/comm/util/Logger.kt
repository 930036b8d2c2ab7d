/*
 * Gates Android log output behind the enabled flag and writes every message under the tag "<Core>"
 * at debug, info or error level.
 */
package com.garvatec.answer.core.comm.util

import android.util.Log

object Logger {

    /**
     * Starts false; while false every log call does nothing, but printThrowable still prints.
     */
    private var enabled = false

    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * 输出Debug日志.
     *
     * @param messageStr 日志信息
     */
    fun logDebug(messageStr: String) {
        if (enabled) {
            Log.d("<Core>", messageStr)
        }
    }

    /**
     * 输出Info日志.
     *
     * @param messageStr 日志信息
     */
    fun logInfo(messageStr: String) {
        if (enabled) {
            Log.i("<Core>", messageStr)
        }
    }

    /**
     * 输出Error日志.
     *
     * @param messageStr 日志信息
     */
    fun logError(messageStr: String) {
        if (enabled) {
            Log.e("<Core>", messageStr)
        }
    }

    /**
     * 输出Error日志及异常.
     *
     * @param messageStr 日志信息
     */
    fun logErrorWithThrowable(messageStr: String, throwable: Throwable) {
        if (enabled) {
            Log.e("<Core>", messageStr, throwable)
        }
    }

    /**
     * 打印异常堆栈.
     *
     * @param throwable 异常
     */
    fun printThrowable(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
