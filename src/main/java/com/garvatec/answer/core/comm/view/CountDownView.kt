/*
 * Draws a countdown as a ring that shrinks counterclockwise from the top, with the remaining whole
 * seconds shown in its centre. startCountDown runs a linear animator from 0 to 100 over
 * countDownTime seconds. Each update turns that value into sweepAngle and redraws, and onDraw
 * derives both the arc and the number from that one field. onLayout must set ringRect before
 * onDraw runs. The view stays unclickable while counting and is made clickable again after
 * countDownListener is told.
 */
package com.garvatec.answer.core.comm.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.garvatec.answer.core.comm.util.ScreenScaler

class CountDownView : View {

    private var sweepAngle: Float = 0f //用于定义的圆弧的角度

    var ringWidth: Float = 0f //圆环的宽度

    private var viewWidth: Int = 0// 控件宽度

    private var viewHeight: Int = 0// 控件高度

    private var ringRect: RectF? = null // 用于定义的圆弧的形状和大小的界限

    var ringProgressTextSize = 0//字体大小

    var progressTextColor = 0//字体颜色

    var countDownTime = 0//倒计时时间

    var ringColor = Color.parseColor("#F75000") //圆环颜色
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG) //画圆环的画笔
    var countDownListener: CountDownListener? = null

    //通过自定义的 CountDownListener 来发出完成的信息
    interface CountDownListener {
        /**
         * Called when the animator ends.
         */
        fun onFinish()
    }

    /**
     * 为进度设置动画
     * @param duration 动画时长（毫秒）
     */
    // 创建值动画
    private fun createAnimator(duration: Long): ValueAnimator {
        // 设置值动画作用的范围
        val valueAnimator = ValueAnimator.ofFloat(0F, 100F)
        // 设置值动画作用的时间
        valueAnimator.setDuration(duration)
        // 设置值动画插入器
        valueAnimator.setInterpolator(LinearInterpolator())
        // 设置改变值的次数
        valueAnimator.repeatCount = 0
        return valueAnimator
    }

    /**
     * 开始倒计时
     */
    fun startCountDown() {
        isClickable = false
        // countDownTime is read here in seconds, so 5 gives a 5000 ms animation; set it before
        // calling.
        val valueAnimator = createAnimator((countDownTime * 1000).toLong())
        valueAnimator.addUpdateListener { animation ->
                //animation.animatedValue 为当前 Float 的值,所以 (Float)animation.animatedValue / 100 就是百分比了
                val angle = animation.animatedValue.toString().toFloat()
                //根据自己需求匹配
                sweepAngle = (angle / 100 * 360).toInt().toFloat()
                invalidate()
            }

        valueAnimator.start()
        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                countDownListener?.onFinish()
                // Restores the clickable state turned off when the run began.
                isClickable = true
            }

        })
    }

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    init {
        // These defaults apply whichever constructor is used.
        ringWidth = ScreenScaler.scale(context,5).toFloat()
        ringProgressTextSize = ScreenScaler.scale(context,30)
        progressTextColor = Color.parseColor("#000000")
        countDownTime = 5
        ringPaint.isAntiAlias = true //去锯齿
        // Clears the will-not-draw flag so the base View calls onDraw.
        setWillNotDraw(false)
    }
    /**
     * 确定圆环的绘制区域
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewWidth = measuredWidth // 控件宽度
        // With a 100 px wide view and ringWidth 5, the rect spans 2.5 to 97.5 horizontally.
        viewHeight = measuredHeight // 控件高度
        // ringWidth / 2 是防止圆环画出了边界
        ringRect = RectF(
            0 + ringWidth / 2, 0 + ringWidth / 2,
            viewWidth - ringWidth / 2, viewHeight - ringWidth / 2
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        /*** 画圆环  ***/
        ringPaint.color = ringColor // 设置绘画的颜色
        ringPaint.style = Paint.Style.STROKE // 设置空心,也可以说成是设置风格
        // The sweep sweepAngle - 360 is negative, so the arc runs counterclockwise from the top,
        // going from a full ring at 0 to nothing at 360.
        ringPaint.strokeWidth = ringWidth // 设置线宽
        // 绘画用于定义的圆弧的形状和大小的界限的范围
        canvas.drawArc(
            ringRect,
            // 开始寸取的位置
            -90f,
            sweepAngle - 360,
            false, ringPaint
        )
        /*** 画进度 ***/
        val paint = Paint()
        paint.isAntiAlias = true
        paint.textAlign = Paint.Align.CENTER
        //计算得到的值
        val str = (countDownTime - (sweepAngle / 360 * countDownTime).toInt()).toString()
        paint.textSize = ringProgressTextSize.toFloat()
        paint.color = progressTextColor
        val fm = paint.fontMetricsInt
        // Summing the rect's top and bottom, subtracting the font's top and bottom, then halving,
        // centres the text vertically in the ring.
        var y = (0.0f+((ringRect?.bottom?:0.0f) + (ringRect?.top?:0.0f) ) - fm.bottom - fm.top) / 2
        // ringRect is non-null only after onLayout has run.
        canvas.drawText(str, ringRect!!.centerX(), y, paint)
    }
}
