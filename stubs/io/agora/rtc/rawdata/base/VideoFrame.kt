// Stand-in for the video raw-data plugin's frame: its size and its Y, U and V planes.
package io.agora.rtc.rawdata.base

class VideoFrame(
  val type: VideoFrameType,
  val width: Int,
  val height: Int,
  val yBuffer: ByteArray,
  val uBuffer: ByteArray,
  val vBuffer: ByteArray
) {
  enum class VideoFrameType { YUV420 }
}
