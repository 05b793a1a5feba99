// Stand-in for the beauty SDK's renderer: holds the bound face-beauty settings, and its render
// only lightens the Y plane by colorIntensity, so that a processed frame shows it went through it.
package com.faceunity.core.faceunity

class FURenderKit private constructor() {
  var faceBeauty: FaceBeauty? = null

  /** Renders an I420 image (Y, then U, then V) and returns the result in a new array. */
  fun renderI420(data: ByteArray, width: Int, height: Int): ByteArray {
    val out = data.copyOf()
    val intensity = faceBeauty?.colorIntensity ?: return out
    for (i in 0 until width * height) {
      val y = out[i].toInt() and 0xff
      out[i] = (y + (255 - y) * intensity.coerceIn(0.0, 1.0)).toInt().toByte()
    }
    return out
  }

  fun release() {
    faceBeauty = null
  }

  companion object {
    private val instance = FURenderKit()

    @JvmStatic
    fun getInstance() = instance
  }
}

/** The face-beauty settings that the plugin writes. */
class FaceBeauty {
  var blurIntensity = 0.0
  var colorIntensity = 0.0
  var redIntensity = 0.0
  var eyeBrightIntensity = 0.0
  var toothIntensity = 0.0
  var removeLawPatternIntensity = 0.0
  var eyeEnlargingIntensity = 0.0
  var cheekThinningIntensity = 0.0
  var chinIntensity = 0.0
  var forHeadIntensity = 0.0
  var noseIntensity = 0.0
  var mouthIntensity = 0.0
  var filterName = "ziran1"
}
