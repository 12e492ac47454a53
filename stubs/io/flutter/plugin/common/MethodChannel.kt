// Stand-in for the Flutter engine's method channels.
package io.flutter.plugin.common

// Holds each channel's handler under the channel's name.
class BinaryMessenger {
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(val method: String, val arguments: Any?) {
  // Reads a key of a map argument.
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<String, Any?>)[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun interface Result {
    fun success(result: Any?)
  }
}

interface PluginRegistry {
  interface Registrar
}
