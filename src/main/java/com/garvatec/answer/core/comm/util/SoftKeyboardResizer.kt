/*
 * Shrinks the activity's first content view to the visible window area while the soft keyboard is
 * up, and restores it to the full root height once the keyboard is gone. install creates an
 * instance whose global layout listener stays registered on the view tree, and each layout pass
 * calls adjustContentHeight.
 */
package com.garvatec.answer.core.comm.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * 软键盘大小调整器
 * 当Content未铺满全屏的情况下,解决拉起键盘时空白区域不能被键盘弥补的问题.
 *
 */
class SoftKeyboardResizer private constructor(activity: Activity) {
    private var previousVisibleBottom: Int = 0
    private val contentChild: View
    private val contentLayoutParams: FrameLayout.LayoutParams

    private val visibleBottom: Int
        get() {
            val r = Rect()
            contentChild.getWindowVisibleDisplayFrame(r)
            return r.bottom
        }

    init {
        // setContentView must already have run, because the content frame needs a child at index
        // 0.
        val content = activity.findViewById(android.R.id.content) as FrameLayout
        contentChild = content.getChildAt(0)
        // The listener captures this instance, which keeps it alive as long as the view tree is.
        contentChild.viewTreeObserver.addOnGlobalLayoutListener { adjustContentHeight() }
        contentLayoutParams = contentChild.layoutParams as FrameLayout.LayoutParams
    }

    private fun adjustContentHeight() {
        val newBottom = visibleBottom
        // Acting only on a changed bottom keeps the requestLayout below from triggering this
        // adjustment again and again.
        if (newBottom != previousVisibleBottom) {
            val rootView = contentChild.rootView
            val totalHeight = rootView.height
            val keyboardHeight = totalHeight - newBottom
            // A hidden area larger than a quarter of the root counts as a keyboard: with a root of
            // 1920 and a visible bottom of 1100, 820 > 480, so the height becomes 1100.
            if (keyboardHeight > totalHeight / 4) {
                contentLayoutParams.height = totalHeight - keyboardHeight
            } else {
                contentLayoutParams.height = totalHeight
            }
            contentChild.requestLayout()
            previousVisibleBottom = newBottom
        }
    }

    companion object {
        fun install(activity: Activity) {
            SoftKeyboardResizer(activity)
        }
    }
}
