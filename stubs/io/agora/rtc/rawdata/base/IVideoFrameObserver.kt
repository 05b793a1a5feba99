// Stand-in for the video raw-data plugin's frame observer, with the video engine's side of it:
// the observers registered for each engine handle, and the hand-over of each captured frame.
package io.agora.rtc.rawdata.base

abstract class IVideoFrameObserver(private val engineHandle: Long) {
  abstract fun onCaptureVideoFrame(sourceType: Int, videoFrame: VideoFrame): Boolean

  abstract fun onRenderVideoFrame(uid: Int, videoFrame: VideoFrame): Boolean

  abstract fun getVideoFormatPreference(): VideoFrame.VideoFrameType

  fun registerVideoFrameObserver() {
    observers.getOrPut(engineHandle) { ArrayList() }.add(this)
  }

  fun unregisterVideoFrameObserver() {
    observers[engineHandle]?.remove(this)
  }

  companion object {
    private val observers = HashMap<Long, MutableList<IVideoFrameObserver>>()

    /** The engine captured a frame: each observer of that engine gets it before it goes on. */
    @JvmStatic
    fun captureVideoFrame(engineHandle: Long, videoFrame: VideoFrame) {
      observers[engineHandle]?.toList()?.forEach { it.onCaptureVideoFrame(0, videoFrame) }
    }
  }
}
