/*
 * Connects two Flutter method channels to a native beauty pipeline for captured video frames.
 * Attaching creates a PreprocessorFaceUnity and binds the renderer data.
 * "registerVideoFrameObserver" then installs an observer on the engine handle sent from Dart, and
 * that observer's capture callback blocks on SimpleGLThread.ins.beauty for each frame.
 * "faceBeauty" writes intensities onto FURenderKit's face beauty object. Detaching unregisters the
 * observer and releases the preprocessor and renderer.
 */
package com.meldatra.beauty.beauty

import com.faceunity.core.faceunity.FURenderKit
import com.faceunity.nama.FURenderer
import com.faceunity.nama.data.FaceUnityDataFactory
import io.agora.rtc.rawdata.base.IVideoFrameObserver
import io.agora.rtc.rawdata.base.VideoFrame
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking

class BeautyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * Set on attach and cleared on detach; the observer reads it on every frame, so frames after
   * detach pass null.
   */
  private var preprocessor: PreprocessorFaceUnity? = null

  /// The MethodChannel that will handle the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel
  private lateinit var channelRawData: MethodChannel

  /**
   * Kept so unregister and detach can reach the observer; null when none is registered.
   */
  private var videoObserver: IVideoFrameObserver? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "beauty")
    channel.setMethodCallHandler(this)
    // Both channels share this handler, so calls from either channel are matched by method name in
    // one when.
    channelRawData = MethodChannel(flutterPluginBinding.binaryMessenger, "agora_rtc_rawdata")
    channelRawData.setMethodCallHandler(this)
    preprocessor = PreprocessorFaceUnity()
    FaceUnityDataFactory(-1).bindCurrentRenderer()
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "registerVideoFrameObserver" -> {
		// Dart sends the native engine handle; taking it as Number accepts both Int and Long.
		val engineHandle = (call.arguments as Number).toLong()
		videoObserver = object : IVideoFrameObserver(engineHandle) {
		  override fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame): Boolean {
			// runBlocking holds the capture callback until the GL thread finishes or
			// SimpleGLThread skips the frame, and the engine receives that Boolean.
			return runBlocking { SimpleGLThread.ins.beauty(videoFrame, preprocessor) }
		  }

		  override fun onRenderVideoFrame(uid: Int, videoFrame: VideoFrame): Boolean {
		    // Remote frames are left untouched.
		    return true
		  }

		  override fun getVideoFormatPreference(): VideoFrame.VideoFrameType {
			// Asks for YUV420 frames, which are the frames processBeauty receives.
			return VideoFrame.VideoFrameType.YUV420
		  }

		}
		// A failed registration is logged and reported to Dart as an error.
		try {
		  videoObserver!!.registerVideoFrameObserver()
		} catch (e: Exception) {
		  e.printStackTrace()
		  result.error("registerVideoFrameObserver", e.message, null)
		  return
		}
		result.success(null)
	  }

      "unregisterVideoFrameObserver" -> {
		if (videoObserver != null) {
		  try {
			videoObserver!!.unregisterVideoFrameObserver()
		  } catch (e: Exception) {
			e.printStackTrace()
		  }
		  videoObserver = null
		}
		result.success(null)
	  }

      "faceBeauty" -> {
		val faceBeauty = FURenderKit.getInstance().faceBeauty

		// Each entry sets one property, so a later entry with the same type overrides an earlier
		// one.
		for (map in call.arguments as ArrayList<Map<String, Any>>) {
		  // A value that is not a boxed Double becomes 0.0, so an integer 1 sent from Dart sets
		  // the intensity to 0.0.
		  val value = map["pro"] as? Double ?: 0.0
		  val filter = map["filter"] as? String ?: "ziran1"
		  // Unknown types are ignored, and a null faceBeauty turns every assignment into a no-op.
		  when (map["type"] as Int) {
			// Scaled by 6, so a pro of 0.5 gives a blur of 3.0.
			0 -> faceBeauty?.blurIntensity = 6 * value
			1 -> faceBeauty?.colorIntensity = value
			2 -> faceBeauty?.redIntensity = value
			3 ->{
			  faceBeauty?.eyeBrightIntensity = value
			}
			4 -> {
			  faceBeauty?.toothIntensity = value
			}
			5 -> {
			  faceBeauty?.removeLawPatternIntensity = value
			}
			6 -> {
			  faceBeauty?.eyeEnlargingIntensity = value
			}
			7 -> {
			  // Doubled, so a pro of 0.5 gives 1.0.
			  faceBeauty?.cheekThinningIntensity = value * 2
			}
			8 -> {
			  // Halved, so a pro of 0.5 gives 0.25.
			  faceBeauty?.chinIntensity = value * 0.5
			}
			9 -> {
			  faceBeauty?.forHeadIntensity = value * 0.5
			}
			10 -> faceBeauty?.noseIntensity = value
			11 -> faceBeauty?.mouthIntensity = value * 0.5
			12 ->{
			  // The filter name is read only for type 12.
			  faceBeauty?.filterName = filter
			}
		  }
		}
		// Reports true even when faceBeauty was null and nothing changed.
		result.success(true)
	}
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    channelRawData.setMethodCallHandler(null)
    try {
      videoObserver?.unregisterVideoFrameObserver()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    videoObserver = null

    // Rendering is disabled before the preprocessor is released, and then the shared FURenderer
    // instance is released.
    preprocessor?.setRenderEnable(false)
    preprocessor?.releaseFURender()
    preprocessor = null
    FURenderer.getInstance().release()
  }

  companion object {
	init {
	  // Runs during BeautyPlugin's class initialization, so the native library is loaded before
	  // any plugin method runs.
	  System.loadLibrary("cpp")
	}
  }
}
