// Stand-in for the Flutter engine's MethodCall: a method name and its decoded arguments.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
