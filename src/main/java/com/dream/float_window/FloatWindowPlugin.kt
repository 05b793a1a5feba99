/*
 * Exposes the overlay helper to Dart over the "float_window" method channel, mapping each method
 * name to one FloatWindowHelper call and replying on the result.
 */
package com.dream.float_window

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** 悬浮窗插件 */
class FloatWindowPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var context: Context

    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context outlives any activity and is what every helper call receives;
        // the channel name must match the Dart side.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "float_window")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "hasFloatPerms") {
            result.success(FloatWindowHelper.checkFloatWindowPermission(context))
        } else if (call.method == "showFloatWindow") {
            FloatWindowHelper.showFloatWindow(context)
            result.success(null)
        } else if (call.method == "dismissFloatWindow") {
            FloatWindowHelper.hideFloatWindow(context)
            result.success(null)
        } else if (call.method == "goGetFloatWindowPermission") {
            FloatWindowHelper.goGetFloatWindowPermission(context)
            result.success(null)
        } else if (call.method == "setAppHomed") {
            // A non-Boolean argument is ignored, yet the call still replies success.
            val appHomed = call.arguments
            if (appHomed is Boolean){
                FloatWindowHelper.setAppHomed(appHomed)
            }
            result.success(null)
        } else if (call.method == "pullApp2Front") {
            FloatWindowHelper.pullApp2Front(context)
            result.success(null)
        } else {
            // Any other method name answers notImplemented, so the Dart caller gets an error
            // instead of waiting for a reply.
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler so a detached engine no longer routes calls here.
        channel.setMethodCallHandler(null)
    }
}
