/*
 * Stringifies any value, null as empty, trimming characters up to space.
 */
package com.garvatec.answer.core.comm.util

object StringTrimmer {
    fun trim(o: Any?): String {
        return (o?.toString() ?: "").trim { it <= ' ' }
    }
}
