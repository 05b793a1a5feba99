/*
 * Drags an overlay window with the finger and, on release, snaps it flush to the nearer screen
 * edge and saves its position in the float-window preferences. A gesture that never passes the
 * touch slop counts as a tap for onMoveHolderClickListener instead. Each gesture measures from the
 * raw pointer and window positions recorded at ACTION_DOWN.
 */
package com.dream.float_window

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 悬浮窗视图: drags its overlay window, settles on the nearer side on release, and reports a tap.
 */
class FloatViewHolder(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface OnMoveHolderClickListener {
        fun onClick(context: Context)
    }

    /** Whether the window stands nearer the right edge than the left. */
    val isRightSide: Boolean
        get() = ((layoutParams as? WindowManager.LayoutParams)?.x ?: 0) + measuredWidth / 2 >
            resources.displayMetrics.widthPixels / 2

    var onMoveHolderClickListener: OnMoveHolderClickListener? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downRawX = 0f
    private var downRawY = 0f
    private var downX = 0
    private var downY = 0
    private var moved = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a view added as a window has WindowManager.LayoutParams; for any other view the
        // event is left unconsumed.
        val params = layoutParams as? WindowManager.LayoutParams ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY
                downX = params.x
                downY = params.y
                moved = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Once the slop is passed, moved stays true, so later small moves still track the
                // finger and the release counts as a drag, not a tap.
                if (moved || abs(dx) > touchSlop || abs(dy) > touchSlop) {
                    moved = true
                    // Offsets are taken from the DOWN positions rather than the previous MOVE, so
                    // truncating each delta to Int never adds up over a drag.
                    params.x = downX + dx.toInt()
                    params.y = downY + dy.toInt()
                    windowManager(context).updateViewLayout(this, params)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!moved) {
                    onMoveHolderClickListener?.onClick(context)
                } else if (isRightSide) {
                    // isRightSide compares the window centre with the screen middle: on a
                    // 320-pixel display a 56-pixel view at x=150 has centre 178, past 160, so it
                    // goes to x=264.
                    goRightSide(context)
                } else {
                    goLeftSide(context)
                }
            }
        }
        // Consuming ACTION_DOWN is what makes Android deliver the MOVE and UP events of the same
        // gesture.
        return true
    }

    fun goLeftSide(context: Context) {
        goSide(context, false)
    }

    fun goRightSide(context: Context) {
        goSide(context, true)
    }

    /**
     * Puts the window on that edge and saves its position, so that the next show opens there.
     */
    private fun goSide(context: Context, right: Boolean) {
        val params = layoutParams as? WindowManager.LayoutParams ?: return
        // Only x snaps, and y keeps where the drag left it; measuredWidth must already be set for
        // the right edge to land flush.
        params.x = if (right) resources.displayMetrics.widthPixels - measuredWidth else 0
        windowManager(context).updateViewLayout(this, params)
        FloatWindowHelper.getPosSp(context).edit()
            .putInt(FloatWindowHelper.FLOAT_VIEW_X, params.x)
            .putInt(FloatWindowHelper.FLOAT_VIEW_Y, params.y)
            .apply()
    }

    private fun windowManager(context: Context) =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}
