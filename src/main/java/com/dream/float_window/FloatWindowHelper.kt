/*
 * Puts one overlay view above other apps and brings the host app back to the foreground when it is
 * clicked. showFloatWindow inflates the view once, adds it with overlay parameters built from the
 * saved or default position, then snaps it to a side; hideFloatWindow removes and forgets it. A
 * click runs pullApp2Front, which retries moving the app task to the front while Const.isAppHomed
 * stays true, then falls back to the launch intent and a toast.
 */
package com.dream.float_window

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 悬浮窗助手类
 */
object FloatWindowHelper {

    const val TAG = "FloatWindowHelper"

    /**
     * The single overlay shared by show and hide; null means not yet inflated or already removed.
     */
    private var floatView: FloatViewHolder? = null

    const val POS_SP = "pos.sp"

    /**
     * Keys in the POS_SP preferences for the saved overlay position; getFloatLayoutParam uses
     * defaults when they are absent.
     */
    const val FLOAT_VIEW_X = "FLOAT_VIEW_X"

    const val FLOAT_VIEW_Y = "FLOAT_VIEW_Y"

    fun setAppHomed(appHomed: Boolean) {
        Const.isAppHomed = appHomed
    }

    fun getPosSp(context: Context): SharedPreferences {
        return context.getSharedPreferences(POS_SP, Context.MODE_PRIVATE)
    }

    fun checkFloatWindowPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun goGetFloatWindowPermission(context: Context) {
        try {
            val packageURI = Uri.parse("package:" + context.packageName)
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            intent.data = packageURI
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (ex: Exception) {
            Log.e(TAG, "goGetFloatWindowPermission==>" + ex.message)

        }

    }

    @SuppressLint("InflateParams")
    fun showFloatWindow(context: Context) {
        // Adding an overlay window without the overlay permission fails, so without it this
        // returns silently.
        if (!checkFloatWindowPermission(context)) {
            return
        }
        try {
            if (floatView == null) {
                // A layout root that is not a FloatViewHolder makes this cast throw, which the
                // catch below logs.
                floatView = View.inflate(context, R.layout.float_view, null) as FloatViewHolder
                floatView?.onMoveHolderClickListener = floatClick
            }
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                ?: return
            // A view with a parent is already attached, and adding it again would throw, so
            // repeated calls add it only once.
            if (floatView?.parent == null) {
                wm.addView(floatView, getFloatLayoutParam(context))
                MainScope().launch {
                    //等待布局完成后贴边
                    delay(500)
                    val view = floatView ?: return@launch
                    // Snaps to the chosen side: with a 1080 px wide screen and a 200 px view
                    // marked isRightSide, an x of 700 is below 880, so goRightSide runs; a
                    // left-side view moves only when its x is above 0.
                    val screenWidth = view.resources.displayMetrics.widthPixels
                    val x = (view.layoutParams as? WindowManager.LayoutParams)?.x ?: 0
                    if (view.isRightSide) {
                        val viewWidth = view.measuredWidth
                        if (x < screenWidth - viewWidth) {
                            view.goRightSide(view.context)
                        }
                    } else {
                        if (x > 0) {
                            view.goLeftSide(view.context)
                        }
                    }
                }
            }

        } catch (ex: Exception) {
            Log.e(TAG, "showFloatWindow==>" + ex.message)
        }

    }

    fun hideFloatWindow(context: Context) {
        try {
            if (floatView == null) {
                return
            }
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                ?: return
            // Nulling after removal makes the next showFloatWindow inflate and position a new
            // view.
            wm.removeView(floatView)
            floatView = null
        } catch (ex: Exception) {
            Log.e(TAG, "hideFloatWindow==>" + ex.message)
        }

    }

    fun pullApp2Front(context: Context) {
        MainScope().launch {
            // Tries at most five times, 100 ms apart, and stops early once Const.isAppHomed reads
            // false, which setAppHomed can set from the channel.
            for (i in 0 until 5) {
                moveAppToFront(context)
                delay(100)
                if (!Const.isAppHomed) {
                    break
                }
            }

            //5次置顶失败则强制跳转
            if (Const.isAppHomed) {
                val intent = getStartAppIntent(context)
                context.startActivity(intent)
            }

            //5s后仍在后台则提示开启后台弹出页面权限
            delay(5000)
            if (Const.isAppHomed) {
                Toast.makeText(
                    context,
                    "Please grant permission to the App background pop-up page in the system settings.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }

    private fun getFloatLayoutParam(context: Context): WindowManager.LayoutParams {
        val params = WindowManager.LayoutParams()
        // Overlay windows must use TYPE_APPLICATION_OVERLAY from Android O on, with TYPE_PHONE
        // before; from P the window may also extend into the cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE
        }
        params.packageName = context.packageName
        //硬件加速
        params.flags =
            params.flags or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED

        //位置大小设置
        params.width =  WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT

        // 设置flag
        params.flags =
            params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        // 布局铺满屏幕
        params.flags =
            params.flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR


        //显示效果
        params.format = PixelFormat.TRANSPARENT
        //默认显示位置
        params.x = getPosSp(context).getInt(FLOAT_VIEW_X, (getScreenSize(context)[0] * 1.0f / 2 * 2 / 3).toInt())
        params.y = getPosSp(context).getInt(FLOAT_VIEW_Y, (getScreenSize(context)[1] * 1.0f / 2 * 1 / 2).toInt())
        return params
    }

    internal val floatClick =
        object : FloatViewHolder.OnMoveHolderClickListener {
            override fun onClick(context: Context) {
                pullApp2Front(context)
            }
        }

    private fun getScreenSize(context: Context): IntArray {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val wh = IntArray(2)
        val dm = DisplayMetrics()
        display.getMetrics(dm)
        //取屏幕的宽
        wh[0] = dm.widthPixels
        //取屏幕的高
        wh[1] = dm.heightPixels
        return wh
    }

    private fun getStartAppIntent(context: Context): Intent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        return intent
    }

    private fun moveAppToFront(context: Context) {
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Scans up to 100 running tasks and moves the first whose top activity is in this
            // package to the front along with home; Q and later read taskId, earlier releases the
            // id field.
            val recentTaskInfoList = activityManager.getRunningTasks(100)
            for (taskInfo in recentTaskInfoList) {
                if (taskInfo.topActivity?.packageName == context.packageName) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Log.i(TAG, "taskInfo.taskId==>${taskInfo.taskId}")
                        activityManager.moveTaskToFront(taskInfo.taskId, ActivityManager.MOVE_TASK_WITH_HOME)
                    } else {
                        Log.i(TAG, "taskInfo.id==>${taskInfo.id}")
                        activityManager.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME)
                    }
                    break
                }
            }
        } catch (e: Exception) {
            Toast.makeText(
                context,
                "Please grant permission to the App background pop-up page in the system settings.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
