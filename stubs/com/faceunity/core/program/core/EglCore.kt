// Stand-in for the beauty SDK's EGL helpers: the stand-in renderer works on plain arrays, so there
// is no EGL context to create or make current.
package com.faceunity.core.program.core

class EglCore

class OffscreenSurface(eglCore: EglCore, width: Int, height: Int) {
  fun makeCurrent() {}
}
