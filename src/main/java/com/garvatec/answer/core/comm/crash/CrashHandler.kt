/*
 * Installs a process-wide uncaught-exception handler. It sends each crash's stack trace to
 * AnswerManager.reportCrash, then hands the crash to whatever default handler was set before
 * install.
 */
package com.garvatec.answer.core.comm.crash

import android.content.Context
import android.util.Log
import com.garvatec.answer.core.AnswerManager

/**
 * Crash处理: 把未捕获异常的堆栈上报给页面, 再交给原有的处理器
 */
class CrashHandler private constructor(private val previous: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            AnswerManager.reportCrash(Log.getStackTraceString(throwable))
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        fun install(context: Context) {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(Thread.getDefaultUncaughtExceptionHandler()))
        }
    }
}
