/*
 * Saves the application context in AppContext when the process starts, then installs the crash
 * handler with that same context.
 */
package com.garvatec.answer

import android.app.Application
import com.garvatec.answer.core.AppContext
import com.garvatec.answer.core.comm.crash.CrashHandler

class AnswerApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContext.setContext(applicationContext)

        // Crash Handler
        CrashHandler.install(applicationContext)
    }

}
