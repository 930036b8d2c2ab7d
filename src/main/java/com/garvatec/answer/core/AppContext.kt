/*
 * Holds one process-wide Context, stored by setContext and null until then.
 */
package com.garvatec.answer.core

import android.content.Context

object AppContext {

    private var context: Context? = null

    fun getContext(): Context? {
        return context
    }

    fun setContext(context: Context) {
        this.context = context
    }

}
