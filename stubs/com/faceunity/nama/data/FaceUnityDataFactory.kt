// Stand-in for the beauty SDK's integration data: binds a face-beauty object with its defaults.
package com.faceunity.nama.data

import com.faceunity.core.faceunity.FURenderKit
import com.faceunity.core.faceunity.FaceBeauty

class FaceUnityDataFactory(index: Int) {
  fun bindCurrentRenderer() {
    FURenderKit.getInstance().faceBeauty = FaceBeauty()
  }
}
