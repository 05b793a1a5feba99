// The example host: does the Flutter engine's part for both plugins under Robolectric, then runs a
// calls file, one step a line, and prints each reply and what a person would see change:
//   mvn test -Dtest=ExampleHost -Dcalls=example/calls.txt
// Steps: CHANNEL METHOD [JSON arguments] | grant | tap | drag DX DY | frame HANDLE WIDTH HEIGHT FILL | wait MS
package example

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import com.dream.float_window.FloatViewHolder
import com.dream.float_window.FloatWindowPlugin
import com.meldatra.beauty.beauty.BeautyPlugin
import io.agora.rtc.rawdata.base.IVideoFrameObserver
import io.agora.rtc.rawdata.base.VideoFrame
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = Host(RuntimeEnvironment.getApplication())
    File(System.getProperty("calls")).forEachLine { line ->
      if (line.isNotBlank() && !line.startsWith("#")) {
        println("> $line")
        host.step(line)
      }
    }
    host.detach()
  }
}

object NotImplemented {
  override fun toString() = "notImplemented"
}

class Host(private val app: Application) {
  private val binding = FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger())
  private val plugins = listOf<FlutterPlugin>(FloatWindowPlugin(), BeautyPlugin())
  private var shown = "floating view gone"
  private var toastsSeen = 0

  init {
    // The app's own launcher activity, as every app that uses these plugins has one.
    val launcher = ComponentName(app, "${app.packageName}.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    plugins.forEach { it.onAttachedToEngine(binding) }
  }

  /** A Dart call: returns the value given to success, an error's text, or NotImplemented. */
  fun call(channel: String, method: String, arguments: Any? = null): Any? {
    var reply: Any? = null
    binding.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode: $errorMessage" }
      override fun notImplemented() { reply = NotImplemented }
    })
    return reply
  }

  fun detach() = plugins.forEach { it.onDetachedFromEngine(binding) }

  fun floatView() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
    .views.filterIsInstance<FloatViewHolder>().lastOrNull()

  /** The user touches the floating view: a tap, or a drag by (dx, dy). */
  fun touch(dx: Float, dy: Float) {
    val view = floatView() ?: return println("no floating view to touch")
    val now = SystemClock.uptimeMillis()
    for ((action, d) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20 + dx * d, 20 + dy * d, 0))
    }
  }

  /** The video engine captures a YUV420 frame and hands it to its observers. */
  fun frame(handle: Long, width: Int, height: Int, fill: Int): VideoFrame {
    val chroma = (width / 2) * (height / 2)
    val frame = VideoFrame(VideoFrame.VideoFrameType.YUV420, width, height,
      ByteArray(width * height) { fill.toByte() }, ByteArray(chroma) { fill.toByte() }, ByteArray(chroma) { fill.toByte() })
    IVideoFrameObserver.captureVideoFrame(handle, frame)
    return frame
  }

  fun step(line: String) {
    val words = line.trim().split(Regex("\\s+"), 3)
    when (words[0]) {
      "grant" -> ShadowSettings.setCanDrawOverlays(true).also { println("overlay permission granted") }
      "tap" -> touch(0f, 0f).also { println("floating view tapped") }
      "drag" -> touch(words[1].toFloat(), words[2].toFloat())
      "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
      "frame" -> {
        val n = line.trim().split(Regex("\\s+")).drop(1).map { it.toInt() }
        val frame = frame(n[0].toLong(), n[1], n[2], n[3])
        println("frame: Y ${planeText(frame.yBuffer)} | U ${planeText(frame.uBuffer)} | V ${planeText(frame.vBuffer)}")
      }
      else -> println("reply: " + call(words[0], words[1], words.getOrNull(2)?.let { codec(JSONTokener(it).nextValue()) }))
    }
    shadowOf(Looper.getMainLooper()).idle()
    report()
  }

  private fun planeText(plane: ByteArray) = plane.joinToString(" ") { (it.toInt() and 0xff).toString() }

  /** Arguments as Flutter's standard codec hands them to Kotlin. */
  private fun codec(json: Any?): Any? = when (json) {
    JSONObject.NULL -> null
    is JSONArray -> ArrayList((0 until json.length()).map { codec(json.get(it)) })
    is JSONObject -> HashMap(json.keys().asSequence().associateWith { codec(json.get(it)) })
    is Long -> if (json in Int.MIN_VALUE..Int.MAX_VALUE) json.toInt() else json
    else -> json
  }

  private fun report() {
    val view = floatView()
    val now = view?.let {
      val params = it.layoutParams as WindowManager.LayoutParams
      "floating view shown at x=${params.x}, y=${params.y}, ${if (it.isRightSide) "right" else "left"} side"
    } ?: "floating view gone"
    if (now != shown) println(now)
    shown = now
    val toasts = shadowOf(app).shownToasts
    // Every toast that the float window shows has the same text.
    repeat(toasts.size - toastsSeen) { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
    toastsSeen = toasts.size
    generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity started: ${it.action} ${it.data ?: it.component}") }
  }
}
