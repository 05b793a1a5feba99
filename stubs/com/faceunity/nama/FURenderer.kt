// Stand-in for the beauty SDK's integration module: releasing it unbinds what was bound to the renderer.
package com.faceunity.nama

import com.faceunity.core.faceunity.FURenderKit

class FURenderer private constructor() {
  fun release() {
    FURenderKit.getInstance().release()
  }

  companion object {
    private val instance = FURenderer()

    @JvmStatic
    fun getInstance() = instance
  }
}
