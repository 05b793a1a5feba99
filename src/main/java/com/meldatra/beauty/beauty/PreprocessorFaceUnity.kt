/*
 * Renders each frame in place. The three planes are joined into one I420 array and rendered, then
 * the result is split back by plane sizes; while rendering is disabled, frames pass untouched.
 */
package com.meldatra.beauty.beauty

import com.faceunity.core.faceunity.FURenderKit
import io.agora.rtc.rawdata.base.VideoFrame

/**
 * Runs captured frames through the beauty renderer; called on the GL thread.
 */
class PreprocessorFaceUnity {
  private var renderEnable = true

  fun processBeauty(videoFrame: VideoFrame) {
	if (!renderEnable) return
	val y = videoFrame.yBuffer
	val u = videoFrame.uBuffer
	val v = videoFrame.vBuffer
	val out = FURenderKit.getInstance().renderI420(y + u + v, videoFrame.width, videoFrame.height)
	// 结果写回原帧
	out.copyInto(y, 0, 0, y.size)
	// For a 4×2 frame, Y is 8 bytes and U and V are 2 each, so U takes out[8..10) and V takes
	// out[10..12).
	out.copyInto(u, 0, y.size, y.size + u.size)
	out.copyInto(v, 0, y.size + u.size, out.size)
  }

  fun setRenderEnable(enable: Boolean) {
	renderEnable = enable
  }

  fun releaseFURender() {
	FURenderKit.getInstance().release()
  }
}
