/*
 * Fixed millisecond durations, each built as a multiple of one hour.
 */
package com.garvatec.answer.core.comm

/**
 * 时间间隔(毫秒)
 */
object TimeSpans {
    private const val ONE_HOUR = 60 * 60 * 1000L

    fun getOneDay(): Long = 24 * ONE_HOUR

    fun getEightHours(): Long = 8 * ONE_HOUR

    fun getFourHours(): Long = 4 * ONE_HOUR
}
