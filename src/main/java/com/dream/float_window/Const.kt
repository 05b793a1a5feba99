package com.dream.float_window

object Const {
    /**
     * Whether the app is in the background, as the Dart side last told through setAppHomed.
     */
    var isAppHomed = false
}
