/*
 * Scales pixel values laid out for a 720-wide portrait screen to the device's shorter screen side,
 * caching the factors in the object after the first successful read.
 */
package com.garvatec.answer.core.comm.util

import android.content.Context

/***************************
 * 屏幕缩放工具类
 */
object ScreenScaler {
    private var widthScale: Float = 0f
    private var heightScale: Float = 0f

    private fun updateScale(context: Context) {
        // This is retried on every call until both factors are positive, so while the screen size
        // is unknown, scale returns the value unchanged.
        if (widthScale <= 0 || heightScale <= 0) {
            val screenSize = DeviceInfo.getScreenSize(context)
            val realWidth = Math.min(screenSize[0], screenSize[1])
            val realHeight = Math.max(screenSize[0], screenSize[1])
            if (realWidth > 0 && realHeight > 0) {
                widthScale = realWidth.toFloat() / 720
                heightScale = realHeight.toFloat() / 1280
            }
        }
    }

    fun scale(context: Context, value: Int): Int {
        updateScale(context)
        if (widthScale > 0) {
            // For example, a 1080×1920 screen gives widthScale 1.5, so 100 becomes 150; fractions
            // are truncated.
            return (widthScale * value).toInt()
        }
        return value
    }
}
