// Sustituto del motor de Flutter (ver FlutterActivity): solo su mensajero hacia el lado Dart.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Unlike Flutter's engine, it needs no Context.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor { val binaryMessenger = BinaryMessenger() }
}
