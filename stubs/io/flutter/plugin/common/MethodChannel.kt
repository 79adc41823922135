// Sustituto de los canales de métodos de Flutter (ver FlutterActivity). Por BinaryMessenger se
// hace la parte del lado Dart: call entrega una llamada al handler del canal y devuelve su
// respuesta; sent guarda las llamadas que el código nativo hizo con invokeMethod.
package io.flutter.plugin.common

/**
 * In Flutter this is an interface; here it is a class whose call runs the handler synchronously.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sent = ArrayList<MethodCall>()

    fun call(channel: String, method: String, arguments: Any? = null) = Reply().also {
        // Como en el motor de Flutter, una excepción del handler vuelve como respuesta de error.
        try { handlers[channel]!!.onMethodCall(MethodCall(method, arguments), it) }
        catch (e: RuntimeException) { it.error("error", e.toString(), null) }
    }

    /** success con su valor, error con su código y mensaje, o notImplemented. */
    class Reply : MethodChannel.Result {
        var kind = ""
        var value: Any? = null
        override fun success(result: Any?) { kind = "success"; value = result }
        override fun error(code: String, message: String?, details: Any?) { kind = "error"; value = "$code: $message" }
        override fun notImplemented() { kind = "notImplemented" }
        override fun toString() = if (value == null) kind else "$kind $value"
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }

    /**
     * Unlike Flutter's, this sends nothing to Dart; it only records the call in sent.
     */
    fun invokeMethod(method: String, arguments: Any?) { messenger.sent += MethodCall(method, arguments) }

    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(code: String, message: String?, details: Any?)
        fun notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, *>?)?.get(key) as T?

    override fun toString() = "$method $arguments"
}
