/*
 * Wall-clock millisecond helpers for formatting and interval checks.
 */
package com.garvatec.answer.core.comm.util

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs

object TimeUtils {
    // 获取当前系统时间
    fun currentTime():Long{
        return System.currentTimeMillis()
    }

    // 格式化时间,使用指定格式
    fun formatTime(time: Long, dateFormat: String = "yyyy-MM-dd HH:mm:ss"): String {
        return if (time <= 0L) ""
        else SimpleDateFormat(dateFormat).format(Date(time))
    }
    // 判断系统时间是否超过指定指定的间隔Interval
    fun isIntervalElapsed(time: Long, interval: Long): Boolean {
        // Non-positive inputs count as elapsed; abs means a future time also counts, once it is
        // far enough ahead.
        return time <= 0L || interval <= 0L || abs(System.currentTimeMillis() - time) >= interval
    }

}
